package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/*
    This class drives an info display showing the current station state.
    The construction of this class consists of the following:
    - An IO worker thread, see IOWorker(), which picks the state to show from the GPIO flags and handles the display buttons
    - A SOH thread, see SOHWorker(), in which trackers are implemented for various parameters (temperature, humidity, battery, voltage, data flow, clock, storage)
    - An onBroadcast() method which records GPIO state changes and handles event and alarm notifications, see checkAndSet() method
    - Initializes the GPIO settings, see initGPIO() method
*/

public class InfoDisplay extends SMARTSModule
{
  static final String AlarmGPIO = "AlarmGPIO";
  static final String TriggerGPIO = "TriggerGPIO";
  static final String EventGPIO = "EventGPIO";
  static final String SOHGPIO = "SOHGPIO";
  static final String On = "On";
  static final String Off = "Off";

  protected String _moduleName = null; // Helper variable for getModuleName()
  private String _comPort = null;
  private String _portParams = null; 
  private int _baudRate = 9600; 
  int _sohLimitTimeQuality = 75; // settings pulled from config
  int _sohLimitDrift = -1;
  int _sohLimitStorage = 95;
  double _sohLimitVoltage = 12.0;
  double _sohLimitBattery = 12.0;
  int _sohLimitDataFlow = 120000; // 120 second limit for DataIntegrator to publish groups
  private int _alarmDuration = 0;
  private int _digCount = 0;

  // Run time flags
  private boolean _alarmState = false; // Alarm state flag
  private boolean _eventState = false; // Event state flag
  private boolean _triggerState = false; // Trigger state flag

  private Parameters _stateParams = new Parameters();

  static final int SOH_TEMPERATURE = 0;
  static final int SOH_HUMIDITY = 1;
  static final int SOH_BATTERY = 2;
  static final int SOH_VOLTAGE = 3;
  static final int SOH_DATAFLOW = 4;
  static final int SOH_CLKQUAL = 5;
  static final int SOH_DRIFT = 6;
  static final int SOH_STORAGE = 7;
  static final int SOH_OK = 8;

  static final int STATE_NONE = -1;
  static final int STATE_IDLE = 0;
  static final int STATE_EVENT = 1;
  static final int STATE_TRIGGER = 2;
  static final int STATE_ALARM = 3;
  static final int STATE_SOH = 4;

  /**
   * Indexed by the STATE_* constants 0..4; STATE_NONE (-1) is never used as an index.
   */
  int _stateTimer[] = new int[5];
  Vector _stateText[] = new Vector[5];

  /**
   * Indexed by the SOH_* constants 0..8.
   */
  long _sohMsgTimes[] = new long[9]; // Holds the time to remove the SOH message
  String _sohMsgText[] = new String[9]; // Holds the text to display for the SOH message

  // Private instance of DisplayBase used for all display output.
  // A 'Type' of 'Debug' in the config file selects 'DebugDisplay'.
  DisplayBase _display = null;

  // Assume local tz is UTC and apply offset only once tz string is provided by GPS
  private String _utcTZ = null;
  private long _utcOffset = 0L; 

  // Check configuration options and initialize modules.
  protected void onCreate() throws SMARTSException
  {

    //----------------------- New configuration-----------------------//

    _comPort = getConfig().getValue("PortName");
    _baudRate = getConfig().getInt("BaudRate", 9600); 
    _portParams = getConfig().getValue("PortParams", "8N1N"); 
    _alarmDuration = getConfig().getInt("Duration", 0);
    // Configured in seconds and stored in ms: 120 becomes 120000.
    _sohLimitDataFlow = getConfig().getInt("SOHLimitDataFlow", 120) * 1000;
    _sohLimitTimeQuality = getConfig().getInt("SOHLimitTimeQuality", 75);
    _sohLimitDrift = getConfig().getInt("SOHLimitDrift", -1);
    _sohLimitStorage = getConfig().getInt("SOHLimitStorage", 95);
    _sohLimitVoltage = getConfig().getDouble("SOHLimitVoltage", 12.0d);
    _sohLimitBattery = getConfig().getDouble("SOHLimitBattery", 12.0d);

    //----------------------- Existing configuration -----------------------//

    // This line of code has to be set before any subsequent usage of the variable '_display'
    if (getConfig().getValue("Type", "Debug").equalsIgnoreCase("Debug"))
    {
      _display = new DebugDisplay();
    }

    // Defaults
    for (int i = 0; i <= 4; i++)
    {
      _stateTimer[i] = 30;
      _stateText[i] = null;
    }

    String configPath = FileUtil.fixPath(getConfig().getValue("Config"));
    if (configPath != null && new File(configPath).exists())
    {
      int parsingState = STATE_NONE;
      // We have a filename, read it in and store the states.
      BufferedReader br = null;
      try
      {
        br = new BufferedReader(new FileReader(configPath));
        String line;
        while ((line = br.readLine()) != null)
        {
          // Parse the file
          if (line.startsWith(";") || line.length() < 1) // Comment or empty lines
            continue;
          if (line.startsWith(".")) // The start of a new section
          {
            // Prefix matching means ".IDLEXYZ" also opens the IDLE section.
            if (line.startsWith(".IDLE"))
              parsingState = setNewParsingState(line, STATE_IDLE);
            else if (line.startsWith(".EVENT"))
              parsingState = setNewParsingState(line, STATE_EVENT);
            else if (line.startsWith(".TRIGGER"))
              parsingState = setNewParsingState(line, STATE_TRIGGER);
            else if (line.startsWith(".ALARM"))
              parsingState = setNewParsingState(line, STATE_ALARM);
            else if (line.startsWith(".SOH"))
              parsingState = setNewParsingState(line, STATE_SOH);
            else
          {} // Ignore this line
          }
          else
          {
            // Lines before the first recognised header, or under an unrecognised one, are dropped
            // because parsingState keeps its previous value.
            if (parsingState != STATE_NONE)
            {
              if (_stateText[parsingState] == null)
                _stateText[parsingState] = new Vector();
              _stateText[parsingState].add(line);
            }
          }
        }
      }
      catch (IOException e)
      {
        UserMsg.error(getName() + ": " + e.toString());
      }
      finally
      {
        if (br != null)
        {
          try
          {
            br.close();
          }
          catch (IOException e)
          {
          }
        }
      }
    }
    else // Create our default display strings/
    {
      for (int i = 0; i <= 4; i++)
        _stateText[i] = new Vector();
      _stateText[STATE_IDLE].add("System Idle");
      _stateText[STATE_EVENT].add("New Event");
      _stateText[STATE_TRIGGER].add("System Triggered");
      _stateText[STATE_ALARM].add("Alarm On");
      _stateText[STATE_SOH].add("SOH issue");
    }

    // Helper variable.
    _moduleName = getName();

    (new IOWorker(this)).start();
    (new SOHWorker(this)).start();

    // We can shutdown now
    setReadyForShutdown();
  }

  protected void onInit()
  {
    // Determine the number of digitizers listed.
    _digCount = 0;
    // Counting stops at the first missing name. For example, dig1, dig2 and dig4 give a count of
    // 2.
    while (RuntimeParams.getParams().getValue("dig" + (_digCount + 1) + ".Name") != null)
      _digCount++;
    _utcTZ = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1"));
    _utcOffset = RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0L);
    // Set in onInit; until then onBroadcast treats this unit as neither Rock nor TSA.
    _iAmARockOrTSA = SMARTSUtil.iAmARockOrTSA();
    if (!_iAmARockOrTSA)
      (new MonitorWorker(this)).start();
  }

  protected final void onArrival(String name, SMARTSData data)
  {
    UserMsg.error(getName() + " Unexpected call to onArrival()");
  }

  protected String getModuleName()
  {
    return _moduleName;
  }

  // Handles event/alarm notifications and records broadcast GPIO state changes.

  private boolean _iAmARockOrTSA = false;
  protected void onBroadcast(Parameters params) // Called on the command thread.
  {
    if(! isEnabled())
        return;
    String code = params.getValue("Argv0", "");
    String argv1 = params.getValue("Argv1", "");

    // Handle event and alarm notifications.
    if (!_iAmARockOrTSA && code.equalsIgnoreCase("NOTIFY"))
    {
      argv1 = params.getValue("Argv1", "");

      if (argv1.equalsIgnoreCase("EVENTSTART"))
      {
        // EVENTSTART raises both event and trigger, but EVENTEND lowers only the trigger. The
        // event GPIO is lowered only by MonitorWorker once EventCount reaches 0.
        eventState(true, STATE_IDLE);
        triggerState(true);
      }
      else if (argv1.equalsIgnoreCase("EVENTEND"))
      {
        triggerState(false);
      }
      else if (argv1.equalsIgnoreCase("ALARM"))
      {
        boolean alarmState = false;
        if (params.getValue("Argv2", "OFF").equalsIgnoreCase("ON"))
          alarmState = true;
        // Stored as the text "true" or "false".
        RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarmState", "sta", "dig1"), "" + alarmState);
        alarmState(alarmState);
      }
    }

    // Check if broadcasted Argv1 is either 'ON' or 'OFF'
    if (!argv1.equalsIgnoreCase(On) && !argv1.equalsIgnoreCase(Off))
    {
      return;
    }

    // Check if broadcast matches the indicated GPIO 
    if (checkAndSet(code, argv1, AlarmGPIO))
    {
      return;
    }
    if (checkAndSet(code, argv1, TriggerGPIO))
    {
      return;
    }
    if (checkAndSet(code, argv1, EventGPIO))
    {
      return;
    }
  }

  

  private boolean checkAndSet(String argv0, String argv1, final String GPIO)
  {
    if (argv0.equalsIgnoreCase(GPIO))
    {
      if (isDebugMask(1))
      {
        UserMsg.debug(getModuleName() + ": " + GPIO + " set " + argv1);
      }
      _stateParams.setValue(GPIO, argv1);
      return true;
    }
    return false;
  }

  public String getCategory()
  {
    return "Custom";
  }

  void checkDisplayUpdates(int timerState)
  {
    _display.clear();
    _display.show(_stateText[timerState]);
  }

  // Update the local run time flag along with setting the GPIO output to corresponding state
  private void triggerState(boolean state)
  {
    // A broadcast is sent only on a change of value, so repeated calls with the same state send
    // nothing.
    if (_triggerState != state)
    {
      _triggerState = state;
      // Set the GPIO to the respective state.
      Parameters params = new Parameters();
      params.setValue("Argc", "2");
      params.setValue("Argv0", "TriggerGPIO");
      if (state)
        params.setValue("Argv1", "ON");
      else
        params.setValue("Argv1", "OFF");
      broadcast(params);
    }
  }

  // Update the local run time flag along with setting the GPIO output to corresponding state
  private void eventState(boolean state, int type)
  {
    if (_eventState != state)
    {
      _eventState = state;
      Parameters params = new Parameters();
      params.setValue("Argc", "2");
      params.setValue("Argv0", "EventGPIO");
      if (state)
        params.setValue("Argv1", "ON");
      else
        params.setValue("Argv1", "OFF");
      broadcast(params);
    }
  }

  // Update the local run time flag along with setting the GPIO output to corresponding state
  private void alarmState(boolean state)
  {
    if (_alarmState != state)
    {
      _alarmState = state;
      Parameters params = new Parameters();
      params.setValue("Argc", "2");
      params.setValue("Argv0", "AlarmGPIO");
      if (state)
        params.setValue("Argv1", "ON");
      else
        params.setValue("Argv1", "OFF");
      broadcast(params);
      
      // Initialize a parallel thread to turn off the alarm after a given time defined in the config file.
      if (state && _alarmDuration > 0)
      {
        new Thread(new Runnable()
        {
          public void run()
          {
            Misc.sleep(1000 * _alarmDuration);
            // Turn off the alarm
            Parameters params = new Parameters();
            params.setValue("Argc", "3");
            params.setValue("Argv0", "Notify");
            params.setValue("Argv1", "Alarm");
            params.setValue("Argv2", "OFF");
            broadcast(params);
          }
        }).start();
      }
    }
  }

  // Just return a formated string.
  protected String formatTimeString(long ms, boolean applyOffset, boolean millis)
  {
    DateFormat df;
    if (millis)
    {
      df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    }
    else
    {
      df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    }
    // The formatter stays in GMT, and the offset is added to the instant, so the local wall time
    // is printed with the GPS zone label. For example, an offset of 3600000 shifts the time by one
    // hour. Without a zone string, the label is GMT and no offset is applied, even when
    // applyOffset is true.
    df.setTimeZone(TimeZone.getTimeZone("GMT")); // Always GMT
    long offset = 0;
    String tz = "GMT";
    if (_utcTZ != null)
    {
      tz = _utcTZ;
      if (applyOffset)
        offset = _utcOffset;
    }

    return (df.format(new Date(ms + offset)) + " " + tz);
  }

  private abstract class DisplayBase
  {
    public static final int BUTTON_NONE = 0;
    public static final int BUTTON_CLREVT = 1;
    public static final int BUTTON_CLRALARM = 2;
    public static final int BUTTON_CLRBOTH = 3;
    public abstract void connect();
    public abstract void disconnect();
    public abstract void clear();
    public abstract void show(Vector vect);
    public abstract int length();
    public abstract int width();
    public abstract int buttonCheck();

    // Change any ^...^ tokens to values; ^SOH^ lines expand to the active SOH messages.
    public Vector tokenizeVector(Vector vect)
    {
      Vector rval = new Vector();
      int vsize = vect.size();
      for (int x = 0; x < vsize; x++)
      {
        String line = (String) vect.get(x);
        // A line containing ^SOH^ is replaced as a whole by the active SOH messages, one line
        // each, and produces nothing when none are active.
        if (line.indexOf("^SOH^") >= 0)
        {
          // Only slots 0..7 are listed, so the "OK" text in SOH_OK never appears through ^SOH^.
          for (int y = 0; y < 8; y++)
          {
            if (_sohMsgTimes[y] > 0)
              rval.add(_sohMsgText[y]);
          }
        }
        else
        {
          rval.add(tokenizeLine(line));
        }
      }
      return rval;
    }

    public String tokenizeLine(String line)
    {
      StringBuffer newLine = new StringBuffer(line + 100); // Larger.
      while (true)
      {
        // Each pass replaces the first ^key^ pair and rescans the new line from its start. For
        // example, "T=^Time^ now" becomes "T=" followed by the formatted time and " now". An
        // unmatched caret leaves the rest as it is.
        int stok = line.indexOf("^"); // Look for a begin token
        if (stok < 0)
          break;
        int etok = line.indexOf("^", stok + 1);
        if (etok > 0)
        {
          String key = line.substring(stok + 1, etok);
          newLine.setLength(0);
          if (stok > 0)
            newLine.append(line.substring(0, stok));
          newLine.append(tokenLookup(key));
          if (etok + 1 < line.length()) // Still have pieces left?
            newLine.append(line.substring(etok + 1));
          line = newLine.toString();

        }
        else // token names are starting but not ending. (ignore them)
        {
          break;
        }
      }
      return line;
    }

    // Look up a specific token.
    private String tokenLookup(String key)
    {
      // Lookup order: runtime params, then this module's config, then "N/A". Only SerialNumber and
      // Time have further fallbacks.
      String rval = RuntimeParams.getParams().getValue(key, "");
      if (rval.length() == 0) // Look at ourself.
      {
        rval = getConfig().getValue(key, "N/A");
      }
      if (key.equals("SerialNumber") && rval.equals("N/A"))
      {
        rval = "0000"; // Default serial number
      }
      if (key.equals("Time") && rval.equals("N/A"))
      {
        rval = formatTimeString(System.currentTimeMillis(), true, false);
      }
      return rval;
    }
  }

  private class DebugDisplay extends DisplayBase 
  {
    private DebugDisplay() { }

    public void connect() { }
    public void disconnect() { }

    public void clear() { System.out.println("--");}

    public void show(Vector vect)
    {
      if (vect != null)
      {
        vect = tokenizeVector(vect);
        // for debugging
        for (int i = 0; i < vect.size(); i++)
        {
          System.out.println((String) vect.get(i));
        }
      }
    }
    public int length() {return 20; }
    public int width() {return 80; }

    public int buttonCheck() { return 0;}
  }

  // Monitors the parameters of all the channels to see if there could be a problem.
  private static class SOHWorker extends Thread
  {
    private final InfoDisplay infoDisplay;

    private SOHWorker(InfoDisplay infoDisplay)
    {
      this.infoDisplay = infoDisplay;
    }

    public void run()
    {
      int oldSOHResult = -1;
      int sohResult = 0;
      double oldDataCount = 0.0;
      long oldDataTime = System.currentTimeMillis();
      long currentTime = 0;

      // Initialize the trackers
      for (int i = 0; i <= SOH_OK; i++)
      {
        infoDisplay._sohMsgTimes[i] = -1L;
        infoDisplay._sohMsgText[i] = null;
      }

      while (!infoDisplay.isQuit() && !isShutdownPending())
      {
        sohResult = 0;

        Parameters p = RuntimeParams.getParams();
        for (int i = 0; i < infoDisplay._digCount; i++)
        {
          String temp = "dig" + (i + 1);
          // Get the name of the digitizer from the Name property.
          String name = RuntimeParams.getParams().getValue(temp + ".Name");
          // If we have been republished then reference the managing Rock's topic.
          if (!infoDisplay._iAmARockOrTSA && RuntimeParams.getParams().getBoolean("Republish", false))
            temp += ".dig1";

          // Check temperature
          String value = p.getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", temp));
          if (value != null)
          {
            double dval = Misc.atod(value);
            // Readings from -20 to 65 C inclusive pass.
            if (dval < -20 || dval > 65)
            {
              sohMessage(SOH_TEMPERATURE, "- Temperature fault on " + name + " (" + dval + "C)");
              sohResult |= 0x0001;
            }
            else if ((sohResult & 0x0001) == 0)
            {
              infoDisplay._sohMsgTimes[SOH_TEMPERATURE] = -1L;
            }
          }

          // Check humidity.
          value = p.getValue(ParamsList.tokenize("$sta$.LocalHumidity", "sta", temp));
          if (value != null)
          {
            double dval = Misc.atod(value);
            // Readings of 60 % or more count as a fault.
            if (dval >= 60.0)
            {
              sohMessage(SOH_HUMIDITY, "- Humidity fault on " + name + " (" + dval + "%)");
              sohResult |= 0x0002;
            }
            else if ((sohResult & 0x0002) == 0)
            {
              infoDisplay._sohMsgTimes[SOH_HUMIDITY] = -1L;
            }
          }

          // Check battery. If we are a Rock or TSA use the minumum voltage value, otherwise 0.
          value = p.getValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", temp));
          if (value != null)
          {
            double dval = Misc.atod(value);

            boolean isRock = p.getBoolean("dig" + (i + 1) + ".Rock", false);
            boolean isTSA = p.getBoolean("dig" + (i + 1) + ".TSA", false);

            if (SMARTSUtil.iAmARockOrTSA() || isRock || isTSA)
            {
              // Rock or TSA
              if (dval < infoDisplay._sohLimitBattery)
              {
                sohMessage(SOH_BATTERY, "- Battery fault on " + name + " (" + dval + "V)");
                sohResult |= 0x0004;
              }
              else if ((sohResult & 0x0004) == 0)
              {
                infoDisplay._sohMsgTimes[SOH_BATTERY] = -1L;
              }
            }
            else // VM
            {
              // For a digitizer that is neither Rock nor TSA, any positive battery reading counts
              // as a fault, and 0 or below clears it.
              if (dval > 0)
              {
                sohMessage(SOH_BATTERY, "- Battery fault on " + name + " (" + dval + "V)");
                sohResult |= 0x0004;
              }
              else if ((sohResult & 0x0004) == 0)
              {
                infoDisplay._sohMsgTimes[SOH_BATTERY] = -1L;
              }
            }
          }

          // Check DC Voltage.
          value = p.getValue(ParamsList.tokenize("$sta$.LocalVoltage", "sta", temp));
          if (value != null)
          {
            double dval = Misc.atod(value);
            if (dval < infoDisplay._sohLimitVoltage)
            {
              sohMessage(SOH_VOLTAGE, "- Voltage fault on " + name + " (" + dval + "V)");
              sohResult |= 0x0008;
            }
            else if ((sohResult & 0x0008) == 0)
            {
              infoDisplay._sohMsgTimes[SOH_VOLTAGE] = -1L;
            }
          }

          // Check data flow
          double tempDouble = p.getDouble("DataIntegrator.NGroupsPublished", 0.0);
          // A limit of 0 or less turns the data-flow check off. Any change in the published-group
          // count restarts the window.
          if (infoDisplay._sohLimitDataFlow > 0 && tempDouble == oldDataCount)
          {
            currentTime = System.currentTimeMillis();
            // With the default limit of 120000 ms, a count unchanged for more than 120 s raises
            // the fault.
            if (currentTime > oldDataTime + infoDisplay._sohLimitDataFlow)
            {
              sohMessage(SOH_DATAFLOW, "- Data flow fault");
              sohResult |= 0x0010;
            }
            else
            {
              infoDisplay._sohMsgTimes[SOH_DATAFLOW] = -1L;
            }
          }
          else
          {
            oldDataTime = System.currentTimeMillis();
            oldDataCount = tempDouble;
            infoDisplay._sohMsgTimes[SOH_DATAFLOW] = -1L;
          }

          // Check clock quality 
          value = p.getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", temp));
          if (value != null)
          {
            double dval = Misc.atod(value);
            if (dval < infoDisplay._sohLimitTimeQuality)
            {
              sohMessage(SOH_CLKQUAL, "- Clock quality fault: on " + name + " (" + dval + "%)");
              sohResult |= 0x0020;
            }
            else if ((sohResult & 0x0020) == 0)
            {
              infoDisplay._sohMsgTimes[SOH_CLKQUAL] = -1L;
            }
          }

          // Check clock drift.
          value = p.getValue(ParamsList.tokenize("$sta$.LocalTcxoDrift", "sta", temp));
          if (value != null)
          {
            double dval = Misc.atod(value);
            // GPS: the raw value / 1000 is compared with 5, labelled "us". NTP: the raw value /
            // 1000000 is compared with 10, labelled "ms". For example, an NTP raw value of
            // 12000000 gives 12.0 > 10, which is a fault.
            double dmod = 1000.0; // Assume usec input
            double dlim = 5.0; // Assume GPS
            String units = "us";

            String lockingType = p.getValue(ParamsList.tokenize("$sta$.LocalTimingType", "sta", temp));

            if (lockingType != null && lockingType.equalsIgnoreCase("NTP"))
            {
              dmod = 1000000.0; // Drift is in nanoseconds.
              dlim = 10.0; // NTP drift limit is 10 ms.
              units = "ms";
            }
            // A positive SOHLimitDrift replaces the limit for both timing types, in the units
            // shown for that type.
            if (infoDisplay._sohLimitDrift > 0) // Override the limit.
              dlim = (double) infoDisplay._sohLimitDrift;
            dval = dval / dmod;

            // Check clock Drift against limit
            if (Math.abs(dval) > dlim)
            {
              sohMessage(SOH_DRIFT, "- Clock drift fault: on " + name + " (" + dval + units + ")");
              sohResult |= 0x0040;
            }
            else if ((sohResult & 0x0040) == 0)
            {
              infoDisplay._sohMsgTimes[SOH_DRIFT] = -1L;
            }
          }

          // Check the disk space.
          String dataDir = FileUtil.fixPath(p.getValue("DataDir", ""));
          // Disk size queries get the directory path with a trailing separator.
          if (!dataDir.endsWith(File.separator))
            dataDir += File.separator;
          long totals = JSupport.getDiskKBTotal(dataDir);
          double usedPercent = 0.0;
          // When total disk size reads 0, usedPercent stays 0.
          if (totals != 0)
          {
            long avail = JSupport.getDiskKBAvailable(dataDir);
            // Long division truncates before the value is stored in the double. For example,
            // totals 1000 and avail 333 give 66, not 66.7.
            usedPercent = (totals - avail) * 100L / totals;
          }
          if (usedPercent >= infoDisplay._sohLimitStorage)
          {
            sohMessage(SOH_STORAGE, "- Storage filled fault on " + name + " (" + usedPercent + "%)");
            sohResult |= 0x0080;
          }
          else
          {
            infoDisplay._sohMsgTimes[SOH_STORAGE] = -1L;
          }

        } // For...

        // State fault check. 
        if (oldSOHResult != sohResult)
        {
          // Check the SOHgood status for the GPIO change. Clear the SOH GPIO if it was set.
          if (sohResult != 0)
          {
            // This updates only the local _stateParams that IOWorker reads; nothing is broadcast
            // for the SOH GPIO.
            infoDisplay.checkAndSet(SOHGPIO, On, SOHGPIO);
          }
          else
          {
            sohMessage(SOH_OK, "OK");
            infoDisplay.checkAndSet(SOHGPIO, Off, SOHGPIO);
          }
          oldSOHResult = sohResult;
        }

        Misc.sleep(2000);
      }
    }

    /**
     * Slot times: -1 means inactive; any positive value marks the slot as shown by ^SOH^. A fault
     * raised past its time re-arms the slot for 30 s; within those 30 s only the text is
     * refreshed. The slot is cleared only when its check passes.
     */
    void sohMessage(int msgID, String message)
    {
      long now = System.currentTimeMillis();
      if (now > infoDisplay._sohMsgTimes[msgID]) // New message
      {
        if (msgID == SOH_OK)
        {

          for (int i = 0; i < 8; i++)
            infoDisplay._sohMsgTimes[i] = -1L;
          // Long.MAX_VALUE keeps later OK calls from passing the "now >" test, so OK is handled
          // once until a fault resets it to -1.
          infoDisplay._sohMsgTimes[SOH_OK] = Long.MAX_VALUE;
        }
        else
        {
          infoDisplay._sohMsgTimes[SOH_OK] = -1L;
          infoDisplay._sohMsgTimes[msgID] = now + (1000L * 30);
          infoDisplay._sohMsgText[msgID] = message;
        }
      }
      else if (msgID != SOH_OK)
      {
        infoDisplay._sohMsgText[msgID] = message;
      }
    }
  }
  private static class MonitorWorker extends Thread
  {
    private final InfoDisplay infoDisplay;

    private MonitorWorker(InfoDisplay infoDisplay)
    {
      this.infoDisplay = infoDisplay;
    }

    public void run()
    {

      // Do a dummy broadcast / display to ensure the hardware is set.
      boolean sendAlarm = true;
      // Each flag is forced true and then set false, so the change check inside alarmState,
      // eventState and triggerState always fires and broadcasts OFF once at start-up, whatever the
      // hardware held before.
      infoDisplay._alarmState = true;
      infoDisplay.alarmState(!sendAlarm);
      infoDisplay._eventState = true;
      infoDisplay.eventState(!sendAlarm, STATE_EVENT);
      infoDisplay._triggerState = true;
      infoDisplay.triggerState(!sendAlarm);
      RuntimeParams.setParam(ParamsList.tokenize("$sta$.LocalAlarmState", "sta", "dig1"), "false");
      Misc.sleep(3000);

      while (!infoDisplay.isQuit() && !isShutdownPending())
      {
        // Keep the event GPIO in line with the persistent event count.
        if (getPersistentConfig().getInt("EventCount", 0) > 0)
        {
          infoDisplay.eventState(sendAlarm, STATE_TRIGGER);
        }
        else
        {
          infoDisplay.eventState(!sendAlarm, STATE_ALARM);
        }
        Misc.sleep(200);

      } // Main loop
    }
  }
  ;

  private static class IOWorker extends Thread
  {
    Parameters p;
    private final InfoDisplay infoDisplay;

    private IOWorker(InfoDisplay infoDisplay)
    {
      this.infoDisplay = infoDisplay;
      p = new Parameters();
    }

    public void run()
    {
      int set;

      // SOH starts On, so the SOH text shows until SOHWorker's first pass finds no faults and sets
      // it Off.
      infoDisplay.initGPIO(SOHGPIO, On); // Turn on SOH by default
      infoDisplay.initGPIO(AlarmGPIO, Off); // Turn off Alarm by default
      infoDisplay.initGPIO(TriggerGPIO, Off); // Turn off Trigger by default
      infoDisplay.initGPIO(EventGPIO, Off); // Turn off Event by default

      int state = STATE_NONE;
      int timer = Integer.MAX_VALUE;

      infoDisplay._display.connect();

      while (!infoDisplay.isQuit() && !isShutdownPending()) // Main loop
      {
        set = STATE_IDLE;

        // Lowest to highest preference; later checks win.
        if (infoDisplay._stateParams.getValue(SOHGPIO).equalsIgnoreCase(On) && infoDisplay._stateText[STATE_SOH] != null)
          set = STATE_SOH;
        if (infoDisplay._stateParams.getValue(AlarmGPIO).equalsIgnoreCase(On) && infoDisplay._stateText[STATE_ALARM] != null)
          set = STATE_ALARM;
        if (infoDisplay._stateParams.getValue(EventGPIO).equalsIgnoreCase(On) && infoDisplay._stateText[STATE_EVENT] != null)
          set = STATE_EVENT;
        if (infoDisplay._stateParams.getValue(TriggerGPIO).equalsIgnoreCase(On) && infoDisplay._stateText[STATE_TRIGGER] != null)
          set = STATE_TRIGGER;

        // Switched state
        if (set != state)
          timer = Integer.MAX_VALUE; // Ensure timer resets
        // The timer counts loop passes of about one second each. With the default 30, the screen
        // is redrawn when timer reaches 31, so about every 31 s. Resetting it to Integer.MAX_VALUE
        // on a state change forces an immediate redraw.
        if (timer > infoDisplay._stateTimer[set])
        {
          infoDisplay.checkDisplayUpdates(set);
          timer = 0;
        }
        state = set;
        timer++;

        switch (infoDisplay._display.buttonCheck())
        {
          case DisplayBase.BUTTON_NONE:
            break;

          case DisplayBase.BUTTON_CLREVT:
            infoDisplay.getPersistentConfig().setValue("EventCount", "0");
            break;

          case DisplayBase.BUTTON_CLRALARM:
            p.setValue("Argc", "3");
            p.setValue("Argv0", "Notify");
            p.setValue("Argv1", "Alarm");
            p.setValue("Argv2", "OFF");
            broadcast(p);
            break;

          case DisplayBase.BUTTON_CLRBOTH:
            infoDisplay.getPersistentConfig().setValue("EventCount", "0");
            p.setValue("Argc", "3");
            p.setValue("Argv0", "Notify");
            p.setValue("Argv1", "Alarm");
            p.setValue("Argv2", "OFF");
            broadcast(p);
            break;
        }

        Misc.sleep(1000);
      }
      infoDisplay._display.disconnect();
    }
  }
  ;

  // Initialize our condition for each GPIO as well as state set up indicated by their corresponding strings.
  private void initGPIO(String gpioName, String gpioStatus)
  {
    checkAndSet(gpioName, gpioStatus, gpioName);
  }

  protected int setNewParsingState(String line, int newParsing)
  {
    StringTokenizer strTok = new StringTokenizer(line, ":");
    // Only "NAME:seconds" with exactly two tokens sets a timer. For example, ".EVENT:10" gives 10;
    // ".EVENT", ".EVENT:0" and ".EVENT:10:x" keep the current value, which defaults to 30.
    if (strTok.countTokens() == 2)
    {
      strTok.nextToken(); // Toss out the first token
      int time = Misc.atoi(strTok.nextToken());
      if (time > 0)
        _stateTimer[newParsing] = time;
    }
    // A section header discards earlier lines for that state, so a repeated section replaces the
    // earlier one instead of appending to it.
    _stateText[newParsing] = null; // Ensure it wont exist
    return newParsing;
  }
}
