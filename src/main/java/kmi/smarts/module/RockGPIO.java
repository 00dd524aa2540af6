/*
 * Drives digital outputs and external relays from system state on a data logger: event, trigger,
 * alarm, heartbeat, power cycling and state-of-health faults. onCreate reads the configuration and
 * starts worker threads, and onInit counts the digitizers and sets _creationsComplete, which the
 * IO and SOH workers wait for. Broadcasts and worker threads call setGPIOState. It drives outputs
 * 1 to 6 directly through a platform broadcast or the owgpio utility, and relays 7 to 16 by
 * setting bits in _relayMask. RelayWorker waits on _sync for those bit changes and pushes the mask
 * to a relay board over a serial port, a socket or the X600M HTTP interface.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/*====================================================================*/
/**
 *  RockGPIO is used to control and monitor various external devices like
 *  relays and to monitor system state such as whether there is a 
 *  recording event.
 */
public class RockGPIO extends SMARTSModule {
    /**
     * Each tag is both a configuration key holding a GPIO number and the Argv0 name that
     * onBroadcast matches; "Invert" plus the tag names the matching inversion flag.
     */
    static final String AlarmGPIO = "AlarmGPIO";
    static final String TriggerGPIO = "TriggerGPIO";
    static final String EventGPIO = "EventGPIO";
    static final String ModemPwrGPIO = "ModemPwrGPIO";
    static final String RadioPwrGPIO = "RadioPwrGPIO";
    static final String HeartbeatGPIO = "HeartbeatGPIO";
    static final String Always1GPIO = "Always1GPIO";
    static final String Always2GPIO = "Always2GPIO";
    static final String SOHGPIO = "SOHGPIO";
    /**
     * Compared case-insensitively against broadcast arguments, so "ON", "on" and "On" all match.
     */
    static final String On = "On";
    static final String Off = "Off";

    /**
     * Numbers 1 to 6 address on-board outputs; anything below 1 disables that output because
     * setGPIOState returns early.
     */
    static final int LOWEST_GPIO = 1;
    static final int HIGHEST_GPIO = 6;
    /**
     * Numbers 7 to 16 address relays on the external board and map to bits 0 to 9 of _relayMask.
     */
    static final int HIGHEST_RELAY = 16;
    /**
     * Sentinel GPIO number that stands in for EventGPIO when MultiEvent is set; it lies above
     * HIGHEST_RELAY, so it only works through the fan-out branch in setGPIOState.
     */
    static final int MULTI_EVENT_MODE = 99;


    protected String _moduleName = null;
    private String _comPort = null;
    private String _portParams = null;
    private int _baudRate = 9600;
    private int _spacing = 0;
    private String _ipAddress = null;
    private int _ipPort = 2101;
    private String _commandSet = "Standard";

    /**
     * Requested relay states, bit n for relay n+7; written by setGPIOState and read by
     * RelayWorker, both under _sync.
     */
    private int _relayMask = 0; // Let's start with everything off.
    /**
     * Counted in 2 s heartbeat ticks; onCreate sets it to HBInterval / 2.
     */
    private int _hbInterval = 4;
    /**
     * Both power-cycle values are held in milliseconds after onCreate converts them;
     * PowerCycleWorker runs only when both are positive.
     */
    private long _pwrCycle = 0;
    private long _pwrDuration = 0;
    /**
     * Number of the X600M relay reserved for the watchdog; 0 leaves no relay reserved, and any
     * other value keeps that relay out of mask reads and fixed at _wdState on writes.
     */
    private int _wdRelay = 10;
    private int _wdTimer = 120;
    /**
     * Value written to the watchdog relay in every X600M command, as "1" or "0".
     */
    private String _wdState = "1";
    /**
     * Key/value pairs parsed from the last X600M reply; callers replace it with a new table before
     * each command so stale keys never survive.
     */
    private Hashtable _x600MStates = new Hashtable();
    /**
     * Number of relays driven together for events; when 0, EventGPIO behaves as a single output.
     */
    private int _multiEvent = 0;

    int _sohLimitDataFlow = 120000;
    int _sohLimitTimeQuality = 75;
    int _sohLimitDrift = -1;
    int _sohLimitStorage = 95;
    double _sohLimitVoltage = 12.0;
    double _sohLimitBattery = 12.0;

    /**
     * Lock and wake-up channel between setGPIOState and RelayWorker: setters notify on it after
     * changing _relayMask, and RelayWorker waits on it between scans.
     */
    private Object _sync = new Object();

    /**
     * Platform flags from SMARTSUtil; the Rock2, Etna2 and Pebble flags are refreshed again inside
     * setGPIOState before each on-board output change.
     */
    private boolean _iAmARockOrTSA = false;
    private boolean _iAmARock2 = false;
    private boolean _iAmAnEtna2 = false;
    private boolean _iAmAPebble = false;
    private int _alarmDuration = 0;
    private int _digCount = 0;
    private boolean _alarmState = false;
    private boolean _eventState = false;
    private boolean _triggerState = false;

    /**
     * Set once at the end of onInit; IOWorker and SOHWorker poll it so that they do not read the
     * configuration or digitizer count before both startup hooks have run.
     */
    private boolean _creationsComplete = false;

    /*================================================================*/
    /*
     *  Run the given GPIO command and return the exit code/status.
     */
    private synchronized int callGPIOUtil(String commandType) {
       // Starting at 1 makes a thrown exception count as a failure, so the error line below is
       // logged for it too.
       int status = 1;
       try {
          status = SystemCall.run(commandType, true);
       } catch (Exception e) {
          UserMsg.error(e);
       }
       // Any non-zero exit status is only logged; callers do not check the return value.
       if (status != 0) {
          UserMsg.error(getName() + " Failed GPIO cmd: " + commandType);
       }
       return(status);
    }

    /*================================================================*/
    /*
     *  Invoke one of the GPIO controls (utility or message).
     */
    private void setGPIOState(int gpio, String state, boolean invert) {
        // Multi-event mode drives one relay per event above the GPIO range.
        if (gpio == MULTI_EVENT_MODE && _multiEvent > 0){
            // Example: with MultiEvent = 3, relays 7, 8 and 9 (mask bits 0, 1 and 2) are all set
            // to the same state through the recursive calls.
            for (int i=0; i<_multiEvent; i++){
                if (isDebugMask(1)) UserMsg.debug(getModuleName() + ": Relay " + (HIGHEST_GPIO + i + 1) + " set " + state);
                setGPIOState(HIGHEST_GPIO + i + 1, state, invert);
            }
            return;
        }
        // Unconfigured or zero GPIO numbers end here. A value of MULTI_EVENT_MODE while
        // _multiEvent is 0 passes this test but falls outside both ranges below, so nothing
        // changes.
        if (gpio < LOWEST_GPIO) {
            return;
        }
        int bitval = 0;
        if (state.equalsIgnoreCase(On)) {
            bitval = 1;
        } else if (state.equalsIgnoreCase(Off)) {
            bitval = 0;
        } else {
            return;
        }

        // Inversion happens after parsing, so "On" with invert true writes 0 to the hardware or
        // relay bit.
        if (invert) {
            bitval = (bitval == 1) ? 0 : 1;
        }
        // On-board outputs take one of three paths. A Rock2 accepts only outputs 1 to 3 through a
        // CommPower broadcast, and an Etna2 accepts only 1 and 2 through a RelayState broadcast.
        // Any other platform runs the owgpio utility for the full range 1 to 6.
        if (gpio <= HIGHEST_GPIO) {
            _iAmARock2 = SMARTSUtil.iAmARock2();
            _iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();
            _iAmAPebble = SMARTSUtil.iAmAPebble();
            // On Rock2, outputs 4 to 6 pass the range test but are dropped silently by this inner
            // check.
            if (_iAmARock2) {
                if (gpio >= LOWEST_GPIO && gpio <= 3) { // I/O 1,2,3
                    Parameters mypar = new Parameters();
                    mypar.setValue("Argc", "3");
                    mypar.setValue("Argv0", "CommPower");
                    mypar.setValue("Argv1", ""+gpio);
                    mypar.setValue("Argv2", ""+bitval);
                    broadcast(mypar);
                }
            } else if (_iAmAnEtna2) {
                if (gpio >= LOWEST_GPIO && gpio <= 2) { // I/O 1-2
                    Parameters mypar = new Parameters();
                    mypar.setValue("Argc", "3");
                    mypar.setValue("Argv0", "RelayState");
                    mypar.setValue("Argv1", ""+gpio);
                    mypar.setValue("Argv2", ""+bitval);
                    broadcast(mypar);
                }
            } else {
                // The command has the form "owgpio W <gpio> <0|1>", for example "owgpio W 2 1" to
                // set output 2 high.
                callGPIOUtil("owgpio W "+gpio+" "+bitval); // Execute
            }
        }
        if (gpio > HIGHEST_GPIO && gpio <= HIGHEST_RELAY) {
            // Example: relay 9 gives 1 << 2 = 0x04, so turning it on with a mask of 0x01 yields
            // 0x05.
            int bitmask = 1 << (gpio-7); // Relay 7 is bit 0
            synchronized(_sync) {
                if (bitval == 0) { // Off
                    _relayMask &= ~bitmask;
                } else {
                    _relayMask |= bitmask;
                }
                // Wakes RelayWorker from its timed wait so the new mask is sent at once instead of
                // after up to 10 s.
                _sync.notify();
            }
        }
    }

    /*================================================================*/
    /*
     *  Initialize the named GPIO device.
     */
    private void initGPIO(String tag, String state) {
        // The configured GPIO number is used as given; setGPIOState drops numbers below
        // LOWEST_GPIO.
        int gpio = Misc.atoi(getConfig().getValue(tag));
        // Redirects the event output to the multi-relay fan-out, matching the same substitution in
        // checkAndSet.
        if (tag.equalsIgnoreCase(EventGPIO) && _multiEvent > 0){
            gpio = MULTI_EVENT_MODE;
        }
        setGPIOState(gpio, state, getConfig().getBoolean("Invert"+tag, false));
    }

    /*================================================================*/
    /*
     *  Set the named GPIO if it matches the broadcast argument.
     */
    private boolean checkAndSet(String argv, String state, String gpio) {
       // Matching is by tag name, case-insensitive. A match returns true even when the tag's
       // configured number is 0 and nothing is switched, so onBroadcast still stops its chain.
       if (argv.equalsIgnoreCase(gpio)) {
          if (isDebugMask(1)) {
              UserMsg.debug(getModuleName() + ": " + gpio + " set " + state);
          }
          int gpionum = Misc.atoi(getConfig().getValue(gpio));
          if (gpio.equalsIgnoreCase(EventGPIO) && _multiEvent > 0){
            gpionum = MULTI_EVENT_MODE;
          }
          setGPIOState(gpionum, state,
             getConfig().getBoolean("Invert" + gpio, false));
          return(true);
       }
       return(false);
    }

    /*================================================================*/
    /*  
     *  Startup GPIO to initialize states and start the worker threads.
     */
    protected void onCreate() throws SMARTSException {
        _comPort = getConfig().getValue("PortName");
        _baudRate = getConfig().getInt("BaudRate", 9600);
        _spacing = getConfig().getInt("Spacing", 20);
        // The default "8N1N" is non-empty, so RelayWorker uses its "8N1U" fallback only when
        // PortParams is set to an empty value.
        _portParams = getConfig().getValue("PortParams", "8N1N");
        _ipAddress = getConfig().getValue("Host");
        _ipPort = getConfig().getInt("Port", 2101);
        _commandSet = getConfig().getValue("CommandSet", "Standard");
        _alarmDuration = getConfig().getInt("Duration", 0);
        _multiEvent = getConfig().getInt("MultiEvent", 0);
        // Configured in hours; for example PWRCycle = 24 gives 24 * 3600 * 1000 = 86,400,000 ms.
        _pwrCycle = getConfig().getLong("PWRCycle", 0) * 3600 * 1000;
        // Configured in minutes; for example PWRDuration = 5 gives 300,000 ms of power-off time.
        _pwrDuration = getConfig().getLong("PWRDuration", 0) * 60 * 1000;
        // Configured in seconds; the default 120 becomes 120,000 ms without new data before a data
        // flow fault.
        _sohLimitDataFlow =
            getConfig().getInt("SOHLimitDataFlow",120)*1000;
        _sohLimitTimeQuality =
            getConfig().getInt("SOHLimitTimeQuality",75);
        _sohLimitDrift =
            getConfig().getInt("SOHLimitDrift",-1);
        _sohLimitStorage =
            getConfig().getInt("SOHLimitStorage",95);
        _sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0);
        _sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0);
        // Halved because IOWorker counts 2 s ticks. The default 8 gives 4 ticks, so the output
        // holds for about 8 s on and 8 s off. A setting of 1 yields 0, which IOWorker raises to 1
        // tick.
        _hbInterval = getConfig().getInt("HBInterval", 8)/2;
        _wdRelay = getConfig().getInt("WDRelay", 10);
        // The inversion flag selects the watchdog relay level directly and defaults to true,
        // giving "1".
        if (getConfig().getBoolean("InvertWDRelay", true)) {
           _wdState = "1";
        } else {
           _wdState = "0";
        }

        _relayMask = 0; // Let's start with everything off.
        _moduleName = getName();
        // IOWorker and RelayWorker always start, though each returns early when it has nothing
        // configured; the SOH and power-cycle workers start only when their settings are present.
        new IOWorker(this).start();
        new RelayWorker(this).start();
        if (Misc.atoi(getConfig().getValue("SOHGPIO")) > 0) {
            new SOHWorker(this).start();
        }
        if (_pwrCycle > 0 && _pwrDuration > 0) {
            new PowerCycleWorker(this).start();
        }
        setReadyForShutdown();
    }

    protected void onInit() {
       // Counts digitizers from dig1.Name upward and stops at the first gap. For example, dig1 and
       // dig2 defined with dig3 missing gives 2, even if dig4 exists.
       _digCount = 0;
       while (RuntimeParams.getParams()
          .getValue("dig"+(_digCount+1)+".Name") != null) _digCount++;
       _iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();
       _iAmARock2 = SMARTSUtil.iAmARock2();
       _iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();
       _iAmAPebble = SMARTSUtil.iAmAPebble();
       // Set only after the digitizer count and platform flags are ready, since the workers that
       // wait on it read both.
       _creationsComplete = true;
       // On a Rock or TSA the event, trigger and alarm states are not derived here: no
       // MonitorWorker runs and NOTIFY broadcasts are ignored.
       if (!_iAmARockOrTSA) new MonitorWorker(this).start();
    }

    /*================================================================*/
    /*
     *  We are not interested in any incoming messages.
     */
    protected final void onArrival(String path, SMARTSData data) {
        UserMsg.error(getName() + " Unexpected call to onArrival()");
    }

    protected String getModuleName() {
        return(_moduleName);
    }

    /*================================================================*/
    /*
     *  On a GPIO broadcast, update all GPIO's to current on/off state.
     */
    protected void onBroadcast(Parameters params) {
        if (!isEnabled()) {
            return;
        }
       String argv0 = params.getValue("Argv0", "");
       String argv1 = params.getValue("Argv1", "");
       // NOTIFY broadcasts are system notifications. They are turned into TriggerGPIO, EventGPIO
       // and AlarmGPIO broadcasts of the form handled by the checkAndSet chain below.
       if (!_iAmARockOrTSA && argv0.equalsIgnoreCase("NOTIFY")) {
          String what = params.getValue("Argv1", "");
          // Event start raises both the event and the trigger, but EVENTEND clears only the
          // trigger; MonitorWorker clears the event once the persistent EventCount drops to 0.
          if (what.equalsIgnoreCase("EVENTSTART")) {
             eventState(true, 0);
             triggerState(true);
          } else if (what.equalsIgnoreCase("EVENTEND")) {
             triggerState(false);
          } else if (what.equalsIgnoreCase("ALARM")) {
             boolean state = false;
             if (params.getValue("Argv2", "OFF")
                .equalsIgnoreCase("ON")) state = true;
             // The alarm state is also recorded as the LocalAlarmState runtime parameter under the
             // dig1 station name.
             RuntimeParams.setParam(
                ParamsList.tokenize("$sta$.LocalAlarmState","sta","dig1"),
                ""+state);
             alarmState(state);
          }
       }
       // From here on only direct On/Off commands are handled, so a NOTIFY broadcast always
       // returns here because its Argv1 is an event or alarm word.
       if (!argv1.equalsIgnoreCase(On) && !argv1.equalsIgnoreCase(Off)) {
          return;
       }
       // The chain stops at the first tag that matches Argv0. SOHGPIO, HeartbeatGPIO and the
       // Always outputs are not in it, so broadcasts cannot switch them.
       if (checkAndSet(argv0, argv1, AlarmGPIO)) return;
       if (checkAndSet(argv0, argv1, TriggerGPIO)) return;
       if (checkAndSet(argv0, argv1, EventGPIO)) return;
       if (checkAndSet(argv0, argv1, ModemPwrGPIO)) return;
       if (checkAndSet(argv0, argv1, RadioPwrGPIO)) return;
    }
    
    public String getCategory() {
       return("Custom");
    }

    /*================================================================*/
    /*
     *  Send a state request to the X600M and record the returned states.
     */
    boolean sendX600MCommand(String cmdString) {
       // The request is a minimal HTTP/1.1 GET to /state.json with the command as its query
       // string, for example "watchdog=120".
       String request = "GET /state.json?" + cmdString + " HTTP/1.1\r\nHOST: "
          + _ipAddress + "\r\n\r\n";
       // Only one read is made into this buffer, so a reply split across several packets is parsed
       // only as far as the first read returned.
       byte result[] = new byte[4096];
 
       int len = 0;
       DataConnection is = null;
       try {
          is = new SimpleSocket(_ipAddress, _ipPort);
          is.connect();
          if (!is.isConnected()) {
             UserMsg.error(getName() + " Could not connect");
             return(false);
          }
          (is.getOutputStream()).write(request.getBytes());
          len = (is.getInputStream()).read(result);
       } catch (IOException e) {
          System.out.println("*1 " + e.toString());
          return(false);
       } catch (Exception e) {
          System.out.println("*2 " + e.toString());
          return(false);
       } finally {
          if (is != null) {
             try { is.disconnect(); } catch (Exception e) { }
          }
       }
 
       StringTokenizer tk;
       if (len > 0) {
          // The reply must contain exactly one "{": the text before it, the HTTP header, is
          // dropped, and the text after it is the JSON body.
          tk = new StringTokenizer(new String(result, 0, len), "{");
          if (tk.countTokens() == 2) {
             tk.nextToken(); // "toss the top"
             String msg = tk.nextToken();
             // Splitting on quotes, colons, commas, spaces and "}" turns the flat JSON body into
             // alternating keys and values. For example {"relay1":1,"watchdog":120} gives relay1
             // -> "1" and watchdog -> "120"; an odd trailing token is ignored.
             tk = new StringTokenizer(msg, "}\", :");
             while (tk.countTokens() >= 2) {
                String activity = tk.nextToken();
                String data = tk.nextToken();
                _x600MStates.put(activity, data);
             }
          }
       }
       if (isDebugMask(1)) {
          UserMsg.debug("Sent: " + request);
       }
       // True means only that the request was sent and the read did not throw; callers decide
       // success by the keys found in _x600MStates.
       return(true);
    }

    /*================================================================*/
    /*
     *  Broadcast a trigger GPIO change.
     */
    private void triggerState(boolean state) {
       // The field holds the last state broadcast, so repeated calls with the same state send
       // nothing; the same scheme is used by eventState and alarmState.
       if (_triggerState != state) {
          _triggerState = state;
          Parameters mypar = new Parameters();
          mypar.setValue("Argc", "2");
          mypar.setValue("Argv0", "TriggerGPIO");
          if (state) mypar.setValue("Argv1", "ON");
             else mypar.setValue("Argv1", "OFF");
          broadcast(mypar);
       }
    }
    
    /*================================================================*/
    /*
     *  Broadcast an event GPIO change.
     */
    private void eventState(boolean state, int src) {
       if (_eventState != state) {
          _eventState = state;
          Parameters mypar = new Parameters();
          mypar.setValue("Argc", "2");
          mypar.setValue("Argv0", "EventGPIO");
          if (state) mypar.setValue("Argv1", "ON");
             else mypar.setValue("Argv1", "OFF");
          broadcast(mypar);
       }
    }
    
    /*================================================================*/
    /*
     *  Broadcast an alarm GPIO change, clearing it after the configured
     *  duration if one is set.
     */
    private void alarmState(boolean state) {
       if (_alarmState != state) {
          _alarmState = state;
          Parameters mypar = new Parameters();
          mypar.setValue("Argc", "2");
          mypar.setValue("Argv0", "AlarmGPIO");
          if (state) mypar.setValue("Argv1", "ON");
             else mypar.setValue("Argv1", "OFF");
          broadcast(mypar);
          // After the configured number of seconds, a separate thread sends the same
          // Notify/Alarm/OFF broadcast form that onBroadcast handles. Each alarm onset starts its
          // own timer thread.
          if (state && _alarmDuration > 0) {
             new Thread(new Runnable() {
                public void run() {
                   Misc.sleep(_alarmDuration * 1000);
                     Parameters mypar = new Parameters();
                     mypar.setValue("Argc", "3");
                     mypar.setValue("Argv0", "Notify");
                     mypar.setValue("Argv1", "Alarm");
                     mypar.setValue("Argv2", "OFF");
                     broadcast(mypar);
                }
             }).start();
          }
       }
    }
    
    /*================================================================*/
    /*================================================================*/
    private static class MonitorWorker extends Thread {
       private final RockGPIO gpio;

       private MonitorWorker(RockGPIO gpio) {
          this.gpio = gpio;
       }

       public void run() {
          // Clear any existing alarm or events!
          gpio._alarmState = true;
          gpio.alarmState(false);
          gpio._eventState = true;
          gpio.eventState(false, 1);
          gpio._triggerState = true;
          gpio.triggerState(false);
          RuntimeParams.setParam(
                ParamsList.tokenize("$sta$.LocalAlarmState","sta","dig1"),
                "false");
          // After a 3 s pause, the event output follows the persistent EventCount, checked every
          // 200 ms; eventState broadcasts only when the result flips.
          Misc.sleep(3000);
          while(!gpio.isQuit() && !isShutdownPending()) {
             if (getPersistentConfig().getInt("EventCount", 0) > 0) {
                gpio.eventState(true, 2);
             } else {
                gpio.eventState(false, 3);
             }
             Misc.sleep(200);
          }
       }
    }

    /*================================================================*/
    /*
     * Handle resetting the logger on a periodic basis after a specified
     * duration.
     */
    private static class PowerCycleWorker extends Thread {
       private final RockGPIO gpio;

       private PowerCycleWorker(RockGPIO gpio) {
          this.gpio = gpio;
       }

       public void run() {
          while(!gpio.isQuit() && !isShutdownPending()) {
             // The full cycle is slept before the first power-off. Example: with 24 h and 5 min,
             // the outputs go off at 24 h, back on at 24 h 5 min, and off again 24 h after that.
             // Quit is checked only at the top of the loop, so shutdown can wait up to a full
             // cycle.
             Misc.sleep(gpio._pwrCycle);
             gpio.initGPIO(Always1GPIO, Off);
             gpio.initGPIO(Always2GPIO, Off);
             Misc.sleep(gpio._pwrDuration);
             gpio.initGPIO(Always1GPIO, On);
             gpio.initGPIO(Always2GPIO, On);
          }
             
       }
 }

   /*================================================================*/
   /*
    * Perfom limit testing on various fundamental parameters and report any 
    * failure back out to an off-board relay (external hardware).
    */
   private static class SOHWorker extends Thread {
      /**
       * The category indexes select slots in msgTimes; SOH_OK is the last index, so the array
       * needs SOH_OK + 1 slots.
       */
      final int SOH_TEMPERATURE = 0;
      final int SOH_HUMIDITY = 1;
      final int SOH_BATTERY = 2;
      final int SOH_VOLTAGE = 3;
      final int SOH_DATAFLOW = 4;
      final int SOH_CLKQUAL = 5;
      final int SOH_DRIFT = 6;
      final int SOH_STORAGE = 7;
      final int SOH_OK = 8;

      /**
       * Earliest time, in milliseconds, at which each category may log again; -1 means report at
       * once.
       */
      long[] msgTimes;
      private final RockGPIO gpio;

      private SOHWorker(RockGPIO gpio) {
          this.gpio = gpio;
      }

      public void run() {
          // Starting at -1 makes the first pass always drive the SOH output, whether it finds a
          // fault or not.
          int sohState, lastSohState=-1;
          double dataFlow, lastDataFlow;
          long lastDataTime;
          lastDataFlow = 0;
          lastDataTime = -1;
          int sohGPIO = Misc.atoi(gpio.getConfig().getValue(SOHGPIO));
          msgTimes = new long[SOH_OK+1];

          if (sohGPIO < LOWEST_GPIO) {
              return;
          }

          for (int i=0; i<=SOH_OK; i++){
              msgTimes[i] = -1;
          }

          //Creations completed?
          while(!gpio._creationsComplete) {
             Misc.sleep(1000);
          }
          
          //Our SOH checking loop
          while(!gpio.isQuit() && !isShutdownPending()) {
             sohState = 0;
             Parameters params = RuntimeParams.getParams();

             // Each digitizer is checked in turn, and any single fault in any category sets
             // sohState to 1 for the whole pass.
             for(int i=0; i<gpio._digCount; i++ ) {
                String key,val;
                String digLabel = "dig" + (i+1);
                String digName = RuntimeParams.getParams()
                   .getValue(digLabel+".Name");
                // On a platform that is not a Rock or TSA, with Republish set, the values are read
                // under the digitizer label plus ".dig1".
                if (!gpio._iAmARockOrTSA && RuntimeParams.getParams()
                   .getBoolean("Republish",false)) {
                   digLabel += ".dig1";
                }
				key = ParamsList.tokenize("$sta$.LocalTemperature","sta",digLabel);
				val = params.getValue(key);
                if (val != null) {
                   double temp = Misc.atod(val);
                   // The allowed temperature range is -20 to 65 C, with both ends inclusive;
                   // humidity faults at 60 % and above.
                   if (temp < -20 || temp > 65) {
                      sohMessage(SOH_TEMPERATURE, "- Temperature fault on " +
                            digName + " (" + temp + "C)");
                      sohState = 1;
                   } 
                } 
				key = ParamsList.tokenize("$sta$.LocalHumidity","sta",digLabel);
				val = params.getValue(key);
                if (val != null) {
                   double humid = Misc.atod(val);
                   if (humid >= 60) {
                      sohMessage(SOH_HUMIDITY, "- Humidity fault on " + digName
                            + " (" + humid + "%)");
                      sohState = 1;
                   } 
                } 
                key = ParamsList.tokenize("$sta$.LocalBattery", "sta", digLabel);
                val = params.getValue(key);
                if (val != null) {
                   double batt = Misc.atod(val);
                   boolean rock = params.getBoolean("dig"+(i+1)+".Rock",false);
                   boolean tsa = params.getBoolean("dig"+(i+1)+".TSA",false);
                   // Battery handling depends on the platform. On a Rock or TSA, or on a digitizer
                   // flagged as Rock or TSA, the reading is compared against SOHLimitBattery.
                   // Otherwise the else branch below reports any value above 0.
                   if (SMARTSUtil.iAmARockOrTSA() || rock || tsa) {
                      if(batt < gpio._sohLimitBattery) {
                         sohMessage(SOH_BATTERY, "- Battery fault on " +
                               digName + " (" + batt + "V)");
                         sohState = 1;
                      }
                   } else if (batt> 0) {
                      sohMessage(SOH_BATTERY, "- Battery fault on " +
                            digName + " (" + batt + "V)");
                      sohState = 1;
                   }
                }
                key = ParamsList.tokenize("$sta$.LocalVoltage", "sta", digLabel);
                val = params.getValue(key);
                if (val != null) {
                   double volt = Misc.atod(val);
                   if (volt < gpio._sohLimitVoltage) {
                      sohMessage(SOH_VOLTAGE, "- Voltage fault on " +
                            digName + " (" + volt + "V)");
                      sohState = 1;
                   }
                }
                // The published-group counter is global, not per digitizer. A fault is raised when
                // it has stayed at the same value for longer than the data flow limit since it
                // last changed. A limit of 0 or less disables this check, because the timer is
                // then refreshed on every pass.
                dataFlow = params.getDouble("DataIntegrator.NGroupsPublished", 0.0);
                if(gpio._sohLimitDataFlow > 0 && dataFlow == lastDataFlow) {
                   if (System.currentTimeMillis() > lastDataTime + gpio._sohLimitDataFlow) {
                      sohMessage(SOH_DATAFLOW, "- Data flow fault");
                      sohState = 1;
                   }
                } else {
                   lastDataTime = System.currentTimeMillis();
                   lastDataFlow = dataFlow;
                }
                key = ParamsList.tokenize("$sta$.LocalClockQuality", "sta", digLabel);
                val = params.getValue(key);
                if (val != null) {
                   double quality = Misc.atod(val);
                   if (quality < gpio._sohLimitTimeQuality) {
                      sohMessage(SOH_CLKQUAL,
                            "- Clock quality fault: on " + digName + " (" + 
                            quality + "%)");
                      sohState = 1;
                   }
                }
                key = ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", digLabel);
                val = params.getValue(key);
                if (val != null) {
                   // Default scaling divides the reading by 1000, reports it in "us" and allows 5.
                   // NTP timing divides by 1,000,000, reports "ms" and allows 10. For example, a
                   // non-NTP reading of 7000 becomes 7.0, which exceeds 5 and raises a fault.
                   double maxDrift = 5.0;
                   double multiplier = 1000.0;
                   String scale = "us";
                   double usDrift = Misc.atod(val);
                   String timing = params.getValue(
                      ParamsList.tokenize("$sta$.LocalTimingType","sta",digLabel));
                   if (timing != null && timing.equalsIgnoreCase("NTP")) {
                      maxDrift= 10.0;
                      multiplier = 1000000.0;
                      scale = "ms";
                   }
                   // A positive SOHLimitDrift replaces the limit for both timing types; the
                   // default -1 keeps the built-in limits.
                   if (gpio._sohLimitDrift > 0) {
                      maxDrift = gpio._sohLimitDrift;
                   }
                   usDrift = usDrift / multiplier;
                   if (Math.abs(usDrift) > maxDrift) {
                      sohMessage(SOH_DRIFT, "- Clock drift fault: on " + 
                            digName + " (" + usDrift + scale + ")");
                      sohState = 1;
                   }
                }
                String dataDir = FileUtil.fixPath(params.getValue("DataDir", ""));
                if (!dataDir.endsWith(File.separator)) dataDir += File.separator;
                long diskSize = JSupport.getDiskKBTotal(dataDir);

                double used = 0;
                if (diskSize != 0) {
                   // The usage is computed with long arithmetic, so the percentage is truncated to
                   // a whole number. Example: 1000 KB total and 40 KB free give 960 * 100 / 1000 =
                   // 96, which is at or above the default 95 and counts as a fault.
                   used = (diskSize-JSupport.getDiskKBAvailable(dataDir))*100 / diskSize;
                }
                if(used >= gpio._sohLimitStorage) {
                   sohMessage(SOH_STORAGE, "- Storage filled fault on " +
                         digName + " (" + used + "%)");
                   sohState = 1;
                }
             } // For each digitizer...
             // The output is switched only when the overall result changes: On signals a fault and
             // Off signals all clear. Reusing checkAndSet applies the SOHGPIO config number and
             // its inversion flag.
             if (lastSohState != sohState) {
                if (sohState != 0) {
                   gpio.checkAndSet(SOHGPIO, On, SOHGPIO);
                } else {
                   sohMessage(8, "OK");
                   gpio.checkAndSet(SOHGPIO, Off, SOHGPIO);
                }
                lastSohState = sohState;
             }
             Misc.sleep(2000);
          } // While !isQuit
      } // run

      /**
       * Allow each check category to report itself every 15 minutes but
       * insure that each time that an OK is produced then the next error would be
       * reported immediately.
       *
       * @param idx int the SOH check category
       * @param title String the text to add to the SOH message
       */
      void sohMessage(int idx, String title) {
          long nowMs = System.currentTimeMillis();
          // Each fault category logs at most once per 15 minutes, while its timer is in the
          // future.
          if(nowMs > msgTimes[idx]) {
              UserMsg.error(gpio._moduleName + ": SOH Check " + title);
             // An OK report clears every fault timer, so the next fault logs at once. It also
             // parks its own timer at Long.MAX_VALUE, so OK is logged only once until a fault
             // resets it.
             if(idx == SOH_OK) {
                 for(int i=SOH_TEMPERATURE; i<SOH_OK; i++) {
                     msgTimes[i] = -1;
                 }
                 msgTimes[SOH_OK] = Long.MAX_VALUE;
             } else {
                 // Any fault re-arms the OK message, so the next return to health is logged again.
                 msgTimes[SOH_OK] = -1;
                 msgTimes[idx] = nowMs+(60*15*1000);
             }
          }
       }
    }

    /*================================================================*/
    /*
     * Drive an external relay board over a serial port or a socket.
     */
    private static class RelayWorker extends Thread {
        /**
         * Command bytes for the relay board. Each command is CMD_MODE followed by one of these,
         * with _spacing milliseconds between bytes, and the board answers CMD_RESPONSE to a
         * successful command.
         */
        static final int CMD_MODE =         0xFE; // 254
        static final int CMD_DEVICE =       0xFC; // 252
        static final int CMD_DEVICE_XR =    0x31; //  49
        static final int CMD_REPORTING =    0x1B; //  27
        static final int CMD_SETRELAYS =    0x28; //  40
        static final int CMD_GETRELAYS =    0x18; //  24
        static final int CMD_COMTEST =      0x21; //  33
        static final int CMD_RESPONSE =     0x55; //  85

        static final int DEVICE0 =          0x00;
        static final int DEVICE0_XR =       0x01;

        // State machine...
        static final int RELAY_INIT = 0;
        /**
         * RELAY_INIT sets up and tests the board, and RELAY_SCAN compares the board's relays with
         * _relayMask and corrects them.
         */
        static final int RELAY_SCAN = 1;
        static final int DELAY_OPENLOOP = 100;
        static final int DELAY_SPACING = 20;
        static final int DELAY_SHORT = 500;
        static final int DELAY_LONG = 10000;
        static final int DELAY_NORMAL = 1*1000;
        static final int STATUS_OFF = 0; 
        /**
         * Counts down consecutive failed reads in RELAY_SCAN; it is reset after a successful init
         * or relay write.
         */
        static final int RECHECK_COUNT = 3;

        private final RockGPIO gpio;

       private RelayWorker(RockGPIO gpio) {
          this.gpio = gpio;
       }


        /*================================================================*/
        /**
         * Thread for controlling an external relay device.<br>
         *
         * Opens the port, initializes the device and then keeps the relay
         * states in line with the requested relay mask. All relays are
         * turned off when the thread terminates.
         */
        public void run () {
           // Neither a serial port nor a host is configured, so there is no relay board to drive.
           if (gpio._comPort == null && gpio._ipAddress == null)
              return;

           int rrstStatus = RELAY_INIT;
           int rsetTimer = 0;

           // The outer loop reopens the connection after any exception; the inner loop below runs
           // the state machine on one open connection.
           while(!gpio.isQuit() && !isShutdownPending()) {
              DataConnection mux = null;
              try {
                 if (gpio._comPort != null) {
                    DataConnection port0 = null;
                    // Uses the configured line settings when present, otherwise the serial default
                    // "8N1U".
                    if (gpio._portParams != null 
                          && gpio._portParams.length() > 0) {
                       port0 = new SimpleSerialPort(gpio._comPort, gpio._baudRate,
                          gpio._portParams);
                    }
                    if (port0 == null) {
                       port0 = new SimpleSerialPort(gpio._comPort, gpio._baudRate, "8N1U");
                    }
                    mux = port0;
                 } else if (gpio._ipAddress != null) {
                     Object downLoader = null;
                     mux = new SimpleSocket(gpio._ipAddress, gpio._ipPort);
                 }
                 // Disconnecting first and pausing 2 s resets any previous session before
                 // connecting; this also paces reconnect attempts after an I/O error.
                 mux.disconnect();
                 Misc.sleep(2000);
                 mux.connect();
                 if (gpio.isDebugMask(8))
                    System.out.println("RockGPIO: Opened");
                 OutputStream cmdOS = mux.getOutputStream();
                 InputStream respIS = mux.getInputStream();

              // After a failed step in either state, the loop retries after DELAY_NORMAL (1 s); a
              // "continue" skips that sleep and loops again at once.
              while(!gpio.isQuit() && !isShutdownPending()) {
                 switch (rrstStatus) {
                 case RELAY_INIT: {
                    if (gpio.isDebugMask(8))
                       System.out.println("RockGPIO: Initializing");
                    // X600M init arms the watchdog, optionally setting the watchdog relay in the
                    // same request. It succeeds only if the reply carries a positive "watchdog"
                    // value; otherwise the state stays RELAY_INIT.
                    if (gpio._commandSet.equalsIgnoreCase("X600M")) {
                       String cmdString = "";

                       if (gpio._wdRelay != 0) {
                          cmdString = "relay" + gpio._wdRelay + "State=" + gpio._wdState + "&";
                       }
                       cmdString += "watchdog=" + gpio._wdTimer;
                       gpio._x600MStates = new Hashtable();
                       if (!gpio.sendX600MCommand(cmdString)) break;
                       String answer = (String)gpio._x600MStates.get("watchdog");
                       if (answer == null || Misc.atoi(answer) <= 0) break;
                       if (gpio.isDebugMask(8))
                          System.out.println("RockGPIO: Initialization complete");
                       rsetTimer = RECHECK_COUNT;
                       rrstStatus =  RELAY_SCAN;
                    } else {
                       // For the byte-protocol boards, init selects the device, switches
                       // reporting, drains stale input, then sends a communications test that must
                       // answer CMD_RESPONSE before scanning starts.
                       cmdOS.write(CMD_MODE); Misc.sleep(gpio._spacing);
                       if (gpio._commandSet.equalsIgnoreCase("ProXR")) {
                          cmdOS.write(CMD_DEVICE_XR); Misc.sleep(gpio._spacing);
                          cmdOS.write(DEVICE0_XR);
                       } else {
                          cmdOS.write(CMD_DEVICE); Misc.sleep(gpio._spacing);
                          cmdOS.write(DEVICE0);
                       }
                       Misc.sleep(DELAY_OPENLOOP);
                       cmdOS.write(CMD_MODE); Misc.sleep(gpio._spacing);
                       cmdOS.write(CMD_REPORTING);

                       purge(respIS);
                       cmdOS.write(CMD_MODE); Misc.sleep(gpio._spacing);
                       cmdOS.write(CMD_COMTEST); Misc.sleep(gpio._spacing);

                       if (getResult(respIS) == CMD_RESPONSE) {
                          if (gpio.isDebugMask(8))
                             System.out.println("RockGPIO: Initialization complete");
                          rsetTimer = RECHECK_COUNT;
                          rrstStatus =  RELAY_SCAN;
                       }
                    }
                 break;
                 } // RELAY_INIT

                 case RELAY_SCAN: {
                    // Stays -1 when the board state could not be read; -1 never equals a valid
                    // mask, so it takes the retry path below.
                    int mask = -1;
                    if (gpio._commandSet.equalsIgnoreCase("X600M")) {
                       String cmdString = "";

                       if (gpio._wdRelay != 0) {
                          cmdString = "relay" + gpio._wdRelay + "State=" + gpio._wdState + "&";
                       }
                       cmdString += "watchdog=" + gpio._wdTimer;
                       gpio._x600MStates = new Hashtable();
                       if (gpio.sendX600MCommand(cmdString)) {
                          int i, k;
                          boolean found = false;
                          // Relay k in the X600M reply maps to mask bit k-1, skipping the watchdog
                          // relay. Example: relay1 = 1 and relay3 = 1 give a mask of 0x05.
                          for (i=0,k=1; k<=10; k++) {
                             if (k != gpio._wdRelay) {
                                String key = "relay"+k;
                                String val = (String)gpio._x600MStates.get(key);
                                if (val != null) {
                                   i = i | (Misc.atoi(val)<<(k-1));
                                   found = true;
                                }
                             }
                          }
                          if (found) mask = i;
                       }
                    } else {
                       // At this point, the communications are ok so verify the 
                       // status of the devices...
                       cmdOS.write(CMD_MODE); Misc.sleep(gpio._spacing);
                       cmdOS.write(CMD_GETRELAYS); Misc.sleep(gpio._spacing);
                       mask = getResult(respIS);
                    }
                    // The comparison and any write run while holding _sync, so setGPIOState waits
                    // until the lock is released by wait or by leaving the block.
                    synchronized(gpio._sync) {
                       if (mask != gpio._relayMask) {
                          if (mask == -1) {
                             // With RECHECK_COUNT at 3, the count runs 3 to 2, 1, 0 and then -1.
                             // The fourth consecutive failed read returns to RELAY_INIT; this
                             // break leaves the switch, not the loop.
                             if (--rsetTimer < 0) {
                                rrstStatus = RELAY_INIT;
                                break;
                             }
                             Misc.sleep(500); // Don't spin too fast
                             continue;
                          }

                          if (gpio.isDebugMask(8)) {
                             System.out.println("RockGPIO: State change " +
                                  Misc.toHex(mask, 2) + " vs " +
                                  Misc.toHex(gpio._relayMask, 2));
                          }

                          // The X600M write sends all ten relays in one request. Each relay except
                          // the watchdog one takes bit i-1 of _relayMask, the watchdog relay
                          // always gets _wdState, and the watchdog timer is refreshed at the end.
                          if (gpio._commandSet.equalsIgnoreCase("X600M")) {
                             String cmdString = "";
                             for (int i=1; i<=10; i++) {
                                if (i != gpio._wdRelay) {
                                   String temp = "relay"+i+"State=";
                                   if ((gpio._relayMask & (1<<(i-1))) == 0) {
                                      temp += "0";
                                   }  else {
                                      temp += "1";
                                   }
                                   if (cmdString.length() == 0) {
                                      cmdString = temp;
                                   } else {
                                      cmdString += "&" + temp;
                                   }
                                } else {
                                   String temp = "relay"+gpio._wdRelay+"State="+gpio._wdState;
                                   if (cmdString.length() == 0) {
                                      cmdString = temp;
                                   } else {
                                      cmdString += "&" + temp;
                                   }
                                }
                             }
                             cmdString += "&watchdog="+gpio._wdTimer;
                             if (!gpio.sendX600MCommand(cmdString)) {
                                Misc.sleep(500); // Don't spin too fast
                                continue;
                             }
                          } else {
                             cmdOS.write(CMD_MODE); 
                             Misc.sleep(gpio._spacing);
                             cmdOS.write(CMD_SETRELAYS); 
                             Misc.sleep(gpio._spacing);
                             // OutputStream.write sends only the low eight bits, so this byte
                             // carries mask bits 0 to 7.
                             cmdOS.write(gpio._relayMask); 
                             Misc.sleep(gpio._spacing);

                             // If the board does not confirm the write, the loop pauses 500 ms and
                             // rescans; the mismatch then triggers another write.
                             if (getResult(respIS) != CMD_RESPONSE) {
                                Misc.sleep(500); // Don't spin too fast
                                continue;
                             }
                          }
                          if (gpio.isDebugMask(8)) {
                             System.out.println("RockGPIO: Waiting");
                          }
                          // The wait releases _sync, letting setGPIOState change the mask and
                          // notify; it returns on that notify or after 10 s, then rescans at once
                          // to verify the write.
                          try { gpio._sync.wait(DELAY_LONG); } catch (InterruptedException ee) {}
                          rsetTimer = RECHECK_COUNT;
                          continue;
                       } // Mask Check
                    }
                    break;
                 } // RELAY_SCAN
                 } // SWCH (rrstStatus)
                 Misc.sleep(DELAY_NORMAL);
              } // !isQuit()
              // Once quit or shutdown is seen, every relay is switched off before the connection
              // closes. X600M leaves the watchdog relay out of this request and sends no watchdog
              // setting.
              if (gpio._commandSet.equalsIgnoreCase("X600M")) {
                 String cmdString = "";
                 for (int i=1; i<=10; i++) {
                    if (i != gpio._wdRelay) {
                       String temp = "relay"+i+"State=0";
                       if (cmdString.length() == 0) {
                          cmdString = temp;
                       } else {
                          cmdString += "&" + temp;
                       }
                    }
                 }
                 gpio.sendX600MCommand(cmdString);
              } else {
                 cmdOS.write(CMD_MODE); Misc.sleep(gpio._spacing);
                 cmdOS.write(CMD_SETRELAYS); Misc.sleep(gpio._spacing);
                 cmdOS.write(0);
              }
           } catch (Exception e) { 
              // Errors are only logged; the finally block closes the connection and the outer loop
              // tries to reconnect unless quitting.
              UserMsg.error("I/O error in RelayWorker thread"); 
           } finally {
              if (mux != null) {
                 try { mux.disconnect(); } catch (Exception ee) { }
              }
           }
        }
      } // run()

      /*================================================================*/
      /*
       * Discard any unread bytes waiting on the stream to clean start.
       */
      void purge(InputStream is) {
         try {
            // The idle counter is not reset when a byte arrives, so draining stops after 21 empty
            // 50 ms polls in total, about 1 s, however many bytes were read in between.
            int idle = 20;
            while (idle >= 0) {
               if (is.available() > 0) {
                  is.read();
                  continue;
               }
               Misc.sleep(50);
               idle--;
            }
         } catch (IOException ie) { }
      }

      /*================================================================*/
      /*
       * Wait about a second max to get a byte and return it or an error.
       */
      int getResult(InputStream is) {
         int result = -1;
         try {
            // Returns the first byte (0 to 255) that arrives within 21 polls of 50 ms, about 1.05
            // s.
            int idle = 20; // One byte at 9600 is 1041.6 us.
            while (idle >= 0) {
               if (is.available() > 0) {
                  return(is.read());
               }
               Misc.sleep(50);
               idle--;
            }
         } catch (IOException ie) { }
         // -1 signals a timeout or read error, which RELAY_SCAN also treats as "no state read".
         return(result);
      }
   }


    /**
     * Sets every configured output to its startup level, then toggles the heartbeat output until
     * the module quits. The SOH output starts On, meaning fault, until the first SOHWorker pass
     * sets it. The Always outputs stay off for 10 s before being switched on.
     */
    private static class IOWorker extends Thread {
       private final RockGPIO gpio;

       private IOWorker(RockGPIO gpio) {
          this.gpio = gpio;
       }

        public void run() {

            //Creations completed?
            while(!gpio._creationsComplete) {
               Misc.sleep(1000);
            }
            
            // First, initialize the non heartbeat GPIO's.
            gpio.initGPIO(Always1GPIO, Off);
            gpio.initGPIO(Always2GPIO, Off);
            gpio.initGPIO(SOHGPIO, On);
            gpio.initGPIO(AlarmGPIO, Off);
            gpio.initGPIO(TriggerGPIO, Off);
            gpio.initGPIO(EventGPIO, Off);
            gpio.initGPIO(ModemPwrGPIO, Off);
            gpio.initGPIO(RadioPwrGPIO, Off);
            gpio.initGPIO(HeartbeatGPIO, Off);
            Misc.sleep(10 * 1000);
            gpio.initGPIO(Always1GPIO, On);

            gpio.initGPIO(Always2GPIO, On);

            // The heartbeat number is passed straight to setGPIOState, so no inversion flag
            // applies to it.
            int gpionum = Misc.atoi(gpio.getConfig()
                .getValue(HeartbeatGPIO));
            if (gpionum < LOWEST_GPIO) {
                return;
            }

            // Then check periodically to see whether it is time for a 
            // heartbeat.
            int hbTimer = 0;
            // "on" starts false, so the first toggle after the first interval turns the heartbeat
            // on.
            boolean on = false;
            while (true) {
                // Quit is checked on every 2 s tick, and each on or off phase lasts _hbInterval
                // ticks, and at least one.
                while (hbTimer < Math.max(1, gpio._hbInterval)) {
                    if (gpio.isQuit() || isShutdownPending()) {
                        return;
                    }
                    Misc.sleep(2000);
                    hbTimer++;
                }
                hbTimer = 0;
                // Flips the phase each time the tick count reaches the interval; with the default
                // interval of 4 ticks, each phase lasts about 8 s.
                on = (on == true) ?  false : true;
                if (on) {
                    gpio.setGPIOState(gpionum, On, false);
                } else {
                    gpio.setGPIOState(gpionum, Off, false);
                }
            }
        }

    }
    
}
