package kmi.smarts.module;

import java.util.Calendar;
import java.util.StringTokenizer;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DiskStringQueue;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * ModemPower
 * <P>
 * Modem power control.
 * Turn power on for a modem window and a modem file send window.  Turn it off otherwise.
 *
 <PRE>

 # Duration of modem window.  In minutes.  Zero for no modem window.
 WindowDuration=50

 # Start time for windows.  May have multiple times.  Seperated by spaces.
 #Format is H:M or HH:MM
 CallWindows=22:00

 # The amount of time to warm up the radios before
 # sending the data files.
 AgeDelay=1200

 # maximum amount of time to spend on file send.
 FileDuration=600

 </PRE>
 *
 * @see SMARTSModule
 */
public class ModemPower extends SMARTSModule
{
    private PowerWorker _worker = null;
    private DiskStringQueue _queue = null;
    private String[] _fileExtensions = null;

    private int _modemPowerState = -1;

    protected int _windowCount = 0;
    protected int[] _windowStart = null;
    protected int[] _windowEnd = null;

    protected int _callwindowDuration = 0;

    protected int _fileSendWarmup = 0;
    protected int _fileSendDuration = 0;
    protected int _totalFileDuration = 0;

    protected int _powerOnTimer = 0;
    
    public static final int POWER_ON = 1;
    public static final int POWER_OFF = 0;
    
    // seconds of power granted to a CPPC modem session
    public static final int CPPC_LIMIT=7200;
    
    /**
     * Module initialization
     */
    protected void onCreate() throws SMARTSException
    {
        RuntimeParams rp = RuntimeParams.getParams();
        rp.setValue("ModemPowerModule", "true");

        _worker = new PowerWorker(this);
        _worker.setName(getName());
        _worker.start();
    }

    protected void onInit()
    {
        _queue = new DiskStringQueue(getName() + "Queue.dat");

        // initialize file extension fields
        String scan = getConfig().getValue("FileExtensions", "");  // config file parameter
        StringTokenizer strtok = null;
        strtok = new StringTokenizer(scan, ";");
        int len = strtok.countTokens();

        if (len >= 1)
        {
            _fileExtensions = new String[len];
            for (int i = 0; i < len; i++)
            {
                _fileExtensions[i] = strtok.nextToken().toLowerCase();
            }
        }
        else
        { // no file extensions specified, send all file extensions
            _fileExtensions = new String[1];
            _fileExtensions[0] = "*";
        }

        rereadDynamicParameters();
    }

    /**
     * Re-read the dynamic configuration parameters.
     */
    protected void rereadDynamicParameters()
    {
        _callwindowDuration = getConfig().getInt("WindowDuration", 0);
        _fileSendWarmup = getConfig().getInt("AgeDelay", 0);
        _fileSendDuration = getConfig().getInt("FileDuration", 0);

        if (_callwindowDuration == -1)
        {
            // avoid configuration where we do file transfer but not call window.
            _fileSendDuration = 0;
        }
        else
        {
            // convert minutes to seconds
            _callwindowDuration = _callwindowDuration * 60;
        }

        if (_fileSendDuration <= 0)
        {
            // no possible on time, so don't do a warm up
            _fileSendWarmup = 0;
        }

        // publish the warm-up delay in milliseconds
        long delay = _fileSendWarmup * 1000;
        if(_fileSendWarmup>0)
        {
            RuntimeParams.getParams().setValue("AgeDelay", ""+delay);
        }

        // calculate the total amout of time we want 
        // the moden to be powered for this window
        _totalFileDuration = _fileSendWarmup + _fileSendDuration;

        // rebuild the call windows
        readWindows();
    }

    /** Are my configuration parameters up to date */
    protected void onReconfiguration()
    {
        if (isConfigChanged())
        {
            rereadDynamicParameters();
        }
    }

    /**
     * Read the windows specified by the "CallWindows" parameter in:
     * <PRE>
     * CallWindows=19:30
     * </PRE>
     *
     * This can potentially be called mid window.
     */
    protected synchronized void readWindows()
    {
        _windowCount = 0;

        if (_callwindowDuration > 0)
        {
            String scan = getConfig().getValue("CallWindows", "");  // config file parameter

            _windowStart = null;
            _windowEnd = null;

            StringTokenizer strTok1 = new StringTokenizer(scan);
            _windowCount = strTok1.countTokens();
            _windowStart = new int[_windowCount];
            _windowEnd = new int[_windowCount];

            for(int i = 0; i < _windowCount; i++)
            {
                int temp;

                // init the window start and end
                _windowStart[i] = -1;
                _windowEnd[i] = -1;

                int hh = 0;
                int mm = 0;
                
                // HH:MM
                // HH
                StringTokenizer strTok2 = new StringTokenizer(strTok1.nextToken(), ":", true);
                if(strTok2.countTokens() > 0)
                {
                    String tok;
                    tok= strTok2.nextToken();
                    if (!tok.equals(":"))
                    {
                        hh = Misc.atoi(tok);
                        if(strTok2.countTokens() > 0) strTok2.nextToken();
                    }
                    if (hh<0||hh>=24) continue;
                    
                    if(strTok2.countTokens() > 0)
                    {
                        mm= Misc.atoi(strTok2.nextToken());
                        if (mm<0||mm>=60) continue;
                    }
                }

                // window start
                _windowStart[i] = hh * 60 + mm;
                // window end in minutes, wrapping past midnight
                temp = (_windowStart[i] + (_callwindowDuration / 60));
                if(temp >= (24*60))
                {
                    temp = temp - (24*60);
                }
                _windowEnd[i] = temp;
            }

            // sort CallWindows from earliest to latest, remember windows are now minutes
            if (_windowCount > 1)
            {
                boolean oopsIsort = true;
                while (oopsIsort)
                {
                    oopsIsort = false;
                    for (int i = 0; i < _windowCount - 1; i++)
                    {
                        if (_windowStart[i] > _windowStart[i + 1])
                        {
                            oopsIsort = true;
                            int temp = _windowStart[i];
                            _windowStart[i] = _windowStart[i + 1];
                            _windowStart[i + 1] = temp;
                            temp = _windowEnd[i];
                            _windowEnd[i] = _windowEnd[i + 1];
                            _windowEnd[i + 1] = temp;
                        }
                    }
                }
            }
        }
    }

    /** Am I in the specified call windows. */
    protected synchronized boolean inWindow()
    {
        boolean ret = false;

        Calendar aCal = Calendar.getInstance();

        int tempTime = aCal.get(Calendar.HOUR_OF_DAY) * 60 + aCal.get(Calendar.MINUTE);

        for (int i = 0; i < _windowCount; i++)
        {
            if (_windowStart[i] < 0)
            {
                continue; // unparsable window entry
            }
            if (_windowStart[i] < _windowEnd[i])
            {
                if (tempTime >= _windowStart[i] && tempTime <= _windowEnd[i])
                {
                    return true;
                }
            }
            else
            {
                if (tempTime >= _windowStart[i] || tempTime <= _windowEnd[i])
                {
                    return true;
                }
            }
        }
        return ret;
    }

    public boolean isAgreeableToShutdown()
    {
        _worker.powerDown();
        return true;
    }

    public boolean isReadyForShutdown()
    {
        return _worker.isPowerDown();
    }

    protected final void onArrival(String s, SMARTSData data)
    {
        UserMsg.error(getName() + " Unexpected call to onArrival()");
    }

    /**
    * True if the name matches one of the extensions or wildcard patterns.
    */
    private boolean isMatchingExt(String name, String[] exts)
    {
        name = name.toLowerCase();
        for (int i = 0; i < exts.length; i++)
        {
            if (exts[i].equals("*"))
            {
                return true;
            }

            if (exts[i].indexOf(".") < 0)  // does a period (.) exist in the extension
            {
                String pattern = "*." + exts[i];
                if (wildcardMatch(pattern, name))
                {
                    return true;
                }
            }
            else
            {
                if (wildcardMatch(exts[i], name))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean wildcardMatch(String pattern, String name)
    {
        if(pattern== null)  {return true;} 
        
        String text = name + '\u0000';
        String p = pattern + '\u0000';
        int m = p.length();
        boolean[] state = new boolean[m + 1];
        boolean[] old = new boolean[m + 1];
        old[0] = true;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            state = new boolean[m + 1]; // initialized to false
            for (int j = 0; j < m; j++)
            {
                char d = p.charAt(j);
                if ((old[j]) && (d == '*'))
                {
                    old[j + 1] = true;
                }
                if ((old[j]) && (d == c))
                {
                    state[j + 1] = true;
                }
                if ((old[j]) && (d == '?'))
                {
                    state[j + 1] = true;
                }
                if ((old[j]) && (d == '*'))
                {
                    state[j] = true;
                }
                if ((old[j]) && (d == '*'))
                {
                    state[j + 1] = true;
                }
            }
            old = state;
        }
        return state[m];
    }

    /**
    * Broadcast message handler
    */
    protected void onBroadcast(Parameters params)
    {
        
        if (params.getValue("Argv0", "none").equalsIgnoreCase("NEWFILE"))
        {
            String fname = params.getValue("Argv1");
            if (fname != null && isMatchingExt(fname, _fileExtensions))
            {
                // append filename to _queue
                _queue.put(fname);
            }
        }
        if (params.getValue("Argv0", "none").equalsIgnoreCase("ModemPowerCPPC"))
        {
            String s = params.getValue("Argv1");
            if(s!=null)
            {
                synchronized (this)
                {
                    if(s.equalsIgnoreCase("ON")) 
                    { 
                        if(CPPC_LIMIT > _powerOnTimer) 
                        {
                            _powerOnTimer= CPPC_LIMIT;  // keep the modem on for the cppc session
                        }
                    }
                    else if(s.equalsIgnoreCase("OFF"))
                    {
                        if(_powerOnTimer > 0)  // power on timer is presently running
                        {
                            _powerOnTimer= 1;  // set to one second (end of run)
                        }
                    }
                }
            }
        }
    }

    /**
    * Broadcast with the presumption of frugality.
    * Dont bother to broadcast if the desired power state
    * is the same as last time.
    */
    private void modemPower(int state)
    {
        if (_callwindowDuration == -1 && !_worker._terminate)  // modem always on, until shutdown
        {
            state = POWER_ON;
        }

        if (_modemPowerState != state)
        {   // we only transmit state changes
            _modemPowerState = state;
            
            Parameters params = new Parameters();
            params.setValue("Argc", "2");
            params.setValue("Argv0", "ModemPwrGPIO");
            if (state == POWER_ON)
            {
                params.setValue("Argv1", "ON");
            }
            else
            {
                params.setValue("Argv1", "OFF");
            }

            broadcast(params); // this might block.
        }
    }
    
    /**
    * Get the category of this module.
    *
    * @return "Custom"
    */
    public String getCategory()
    {
        return "Custom";
    }

    /**
    * Power worker class.
    */
    private static class PowerWorker extends Thread
    {
        protected volatile boolean _terminate;
        protected boolean _powerIsOn;
        protected boolean _wasInWindow;
        private final ModemPower owner;

        /**
        * Constructor.
        */
        private PowerWorker(ModemPower owner)
        {
            this.owner = owner;
            _terminate = false;
            _powerIsOn = false;
            _wasInWindow = false;
        }

        /**
        * Thread run method.
        */
        public void run()
        {
            Misc.sleep(60 * 1000);  // let the CPPC init for a while, then power cut

            owner._modemPowerState = -1;  // force the next power state to be broadcast
            owner.modemPower(POWER_OFF);  // set off at start up to reset if this is a restart

            Misc.sleep(5 * 1000);

            while (owner.isEnabled() && !_terminate)
            {
                // 1. Compute new state from window changes.  inTime
                if (owner.inWindow())
                {
                    if (!_wasInWindow)
                    {  
                        if (owner._callwindowDuration > owner._powerOnTimer)
                        {
                            owner._powerOnTimer = owner._callwindowDuration;
                        }
                        _wasInWindow = true;
                    }
                }
                else
                { // not in window
                    _wasInWindow = false;
                }

                // 2. Compute new state from file arrivals. inFile
                if (owner._queue.hasData())
                {
                    String fname = (String)owner._queue.peek();
                    if (fname == null)
                    {
                        owner._queue.get();  // throw away
                        continue;
                    }
                    else
                    {
                        if (owner._totalFileDuration > owner._powerOnTimer)
                        {
                            owner._powerOnTimer = owner._totalFileDuration;
                        }
                        owner._queue.get();  // remove the fname from the queue
                    }
                }

                // 3. Turn power on or off.
                synchronized (this)
                {
                    if (owner._powerOnTimer > 0 && !_terminate)
                    { // power up
                        owner.modemPower(POWER_ON);
                        synchronized (owner)
                        {
                            owner._powerOnTimer--;
                        }
                    }
                    else
                    {
                        owner.modemPower(POWER_OFF);
                    }
                }

                Misc.sleep(1000);
            }
        }

        public synchronized void powerDown()
        {
            _terminate= true;
            owner.modemPower(POWER_OFF);
        }

        public boolean isPowerDown()
        {
            return owner._modemPowerState != POWER_ON;
        }
    }
}
