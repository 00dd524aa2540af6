package kmi.smarts.module;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import kmi.jsupport.JSupport;
import kmi.rock.RockDPktType_Soh;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataSet;
import kmi.tools.FileBasedIntArray;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase
{

  //
  // Hardware unique.
  //
  private int _nBFBoards = 0;
  private int _nVChannels = 0;
  private RockDPktType_Soh[] _sohPkts = null;
  private String _digitizerId = null;

  // Status file IO.
  private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");
  private boolean _psUpdateNow = false;
  private int _batteryTest = -1;
  private int _externalChargerTest = -1;
  private int _sensorPower = -1; // On is binary 1, off is 0. Default to "don't change"

  // Timing updates
  private long _blackfinOpsSendTime = 0L;
  private long _sohDebugInfoSendTime = 0L;
  
  //
  // Status update stuff.
  //
  private long _rhPingTime = 0L;
  private int _pollingFrequency = 4;

  //
  // Noise Test vars.
  //
  private boolean _noisetestInternal = false;
  private int _noisetestDuration = 0;
  private double _noisetestLowerLimit = -1.0f;
  private double _noisetestUpperLimit = -1.0f;

  private double _noisetestLowFreq = -1.0f;
  private double _noisetestHighFreq = -1.0f;
  private double _noisetestFreqLimit = -1.0f;

  private int _noisetestState = 0;
  private FileBasedIntArray[] _noisetestDataArray = null;
  private int[] _noisetestSampleCount = null;
  private int[] _noisetestCounts = null;
  private int _noisetestSampleRate = 0;

  // Time quality, 100 means GPS locked.
  private int _timeQuality = 0;

  //
  // State of the recording unit.
  //
  // 0 - Socket only
  // 1 - Socket and recording
  // 2 - Recording stopped
  private int _recordingState = 0;

  //
  // Worker for the status file.
  //
  private static class PSIOWorker extends Thread
  {
    private final int FLAGS_OUTPUT_BIT_ON = 2;
    private final int FLAGS_STATUS_LED_BADTIME = 0;
    private final int FLAGS_STATUS_LED_GOODTIME = 32;

    private final int EVENT_LED_NONE = 0;
    private final int EVENT_LED_STREAMING = 1;
    private final int EVENT_LED_STORING = 2;
    private final int EVENT_LED_STORED = 3;

    private Parameters _psParams = new Parameters();
    private String _filename = null;
    private RandomAccessFile _io = null;
    private int _flagsOutVal = 0;
    private int _eventLEDOutVal = 0;
    private boolean _outputRequired = true;
    private int _lastTimeQuality = -1;
    private int _lastRecordingLEDStatus = -1;
    
    private final RockFrontEnd frontEnd;
    
    public PSIOWorker(RockFrontEnd frontEnd, String filename)
    {
      this.frontEnd = frontEnd;
      _filename = filename;
    }
    
    private void addFlagsVal(int arg)
    {
      setFlagsVal(_flagsOutVal | arg);
    }

    private void subFlagsVal(int arg)
    {
      setFlagsVal(_flagsOutVal & ~arg);
    }

    /**
     * The output flag is set only when the value actually changes. setEventLED sets it
     * unconditionally.
     */
    private void setFlagsVal(int arg)
    {
      if (_flagsOutVal != arg) {
        _flagsOutVal = arg;
        _outputRequired = true;
      }
    }

    private void setEventLED(int arg)
    {
      _eventLEDOutVal = arg;
      _outputRequired = true;
    }

    public void run()
    {
      while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
        try {
          int b = 0;
          _io = new RandomAccessFile(_filename, "rw");
          byte[] tmp = new byte[2048];
          // After reopening, flags are cleared and the LED is reset. setEventLED always sets
          // _outputRequired, so the first pass rewrites the file.
          setFlagsVal(0);
          setEventLED(EVENT_LED_NONE);
          // The first ops command and the first debug SOH line are held off for two minutes after
          // each open. The rh ping file is updated on the first pass.
          frontEnd._blackfinOpsSendTime = System.currentTimeMillis() + 120000L;
          frontEnd._sohDebugInfoSendTime = System.currentTimeMillis() + 120000L;
          frontEnd._rhPingTime = 0L;
          // Main Loop.
          while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
            RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalSystemTime", "sta", frontEnd._digitizerId),"" + System.currentTimeMillis());
            b = _io.read(tmp);
            // A read of 0 bytes or end of file ends the inner loop. The outer loop then reopens
            // the file after 5 s.
            if (b < 1) {
              throw new IOException("Read error.");
            }
            // Every read and write is followed by seek(0), so each access starts at the beginning
            // of the status file.
            _io.seek(0L);
            _psParams.load(new String(tmp, 0, b));
            Misc.sleep(1000L);
            // _lastTimeQuality starts at -1, so the first pass always sets the flag.
            if (frontEnd._timeQuality != _lastTimeQuality) {
              // Set the time quality bit.
              if (frontEnd._timeQuality >= 90) {
                addFlagsVal(FLAGS_STATUS_LED_GOODTIME);
              } else {
                subFlagsVal(FLAGS_STATUS_LED_GOODTIME);
              }
              // If good, store the last lock time.
              if (frontEnd._timeQuality == 100) {
                String val = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", frontEnd._digitizerId));
                if (val != null) {
                  RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockedSince", "sta", frontEnd._digitizerId), val);
                }
                // Otherwise clear it to signify a problem.
              } else {
                RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalGPSLockedSince", "sta", frontEnd._digitizerId), null);
              }
              _lastTimeQuality = frontEnd._timeQuality;
            }

            // Let's do something with the recording LED here.
            int ledStatus = EVENT_LED_NONE;
            switch (frontEnd._recordingState) {
              // Socket only or off.
              case 0:
                if (SMARTSModule.getPersistentConfig().getInt("EventCount", 0) > 0) {
                  ledStatus = EVENT_LED_STORED;
                  frontEnd.eventState(true);
                } else {
                  ledStatus = EVENT_LED_NONE;
                  frontEnd.eventState(false);
                }
                break;
              // Storing
              case 1:
                ledStatus = EVENT_LED_STORING;
                frontEnd.eventState(true);
                break;
              // Storing, but then stopped.
              case 2:
                // State 2 shows the storing LED for one pass, then falls back to 0. The next pass
                // chooses the LED from EventCount.
                ledStatus = EVENT_LED_STORING;
                frontEnd._recordingState = 0;
                frontEnd.eventState(true);
                break;
            }
            // The LED value is written only when it changes.
            if (ledStatus != _lastRecordingLEDStatus) {
              setEventLED(ledStatus);
              _lastRecordingLEDStatus = ledStatus;
            }
            if (_outputRequired) {
              _outputRequired = false;
              String bufOut = "Flags=" + _flagsOutVal + "\n" + "EventLED=" + _eventLEDOutVal + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
            }
            // Battery test results.
            if (frontEnd._batteryTest >= 0) {
              String bufOut = "BattTest=" + frontEnd._batteryTest + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
              frontEnd._batteryTest = -1;
            }
            // External charger test results.
            if (frontEnd._externalChargerTest >= 0) {
              String bufOut = "ExtChgTest=" + frontEnd._externalChargerTest + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
              frontEnd._externalChargerTest = -1;
            }
            // Sensor power.
            if (frontEnd._sensorPower >= 0) {
              String bufOut = "SensorPwr=" + frontEnd._sensorPower + "\n";
              _io.write(bufOut.getBytes());
              _io.seek(0L);
              frontEnd._sensorPower = -1;
            }
            // blackfinOps stuff
            if (System.currentTimeMillis() > frontEnd._blackfinOpsSendTime) {
              // The command is "ops,<temp>,<recording>" followed by 14 zeros, for 16 fields after
              // "ops". An example is "ops,25,1,0,...,0". The temperature is "25" when unset.
              String cmd = "ops," + RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", frontEnd._digitizerId), "25");
              if (frontEnd._recordingState == 1) {
                cmd = cmd + ",1";
              } else {
                cmd = cmd + ",0";
              }
              for (int i = 2; i < 16; i++) {
                cmd = cmd + ",0";
              }
              frontEnd.sendDSPCmd(cmd, -1);
              // The default of 36 channels meets this threshold.
              if (frontEnd.getConfig().getInt("NPhysicalChannels",36) >= 24) {
                System.gc();
              }
              // After the first send, ops is repeated every 10 minutes.
              frontEnd._blackfinOpsSendTime = System.currentTimeMillis() + 600000L;
            }
            // Debug SOH.
            if (frontEnd.isDebugMask(1024)) {
              if (System.currentTimeMillis() > frontEnd._sohDebugInfoSendTime) {

                Parameters tmpParams = RuntimeParams.getParams();
                String message = "" + tmpParams.getValue("DataIntegrator.NArrivals", "N/A") + " ";
                message = message + frontEnd._timeQuality + " ";
                long cpuUsage = 0L;
                String tmp2 = JSupport.getCPULoad();
                if (tmp2 != null) {
                  // The load string is scaled by 100, so "0.37" becomes 37.
                  cpuUsage = (long) (Misc.atod(tmp2) * 100.0D);
                }
                message = message + cpuUsage + " ";
                // Heap in use, in KiB.
                long memUsage = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L;
                message = message + memUsage + " ";
                
                if(frontEnd.isSOHAvailable())
                {
                int tmpInt2 = 0;
                // Only the first SOH packet is reported.
                RockDPktType_Soh soh = frontEnd._sohPkts[0];
                message = message + soh.getTcxoDac() + " ";
                message = message + soh.getTcxoDrift() + " ";
                int gpsSatInViewCount = soh.getGpsSatInView();
                message = message + gpsSatInViewCount + " ";
                tmpInt2 = soh.getGpsSatSNRCount();
                for (int i = 0; i < tmpInt2; i++) {
                  message = message + soh.getGpsSatNum(i) + ":" + Misc.places(soh.getGpsSatSNR(i), 2) + " ";
                }
                }

                UserMsg.debug(message);
                frontEnd._sohDebugInfoSendTime = System.currentTimeMillis() + 120000L;
              }
            }
            // Update the rh ping file.
            if (System.currentTimeMillis() > frontEnd._rhPingTime) {
              RockFrontEnd.updateRHPingFile();
              frontEnd._rhPingTime = System.currentTimeMillis() + 60000L;
            }
            // Sleep until it is time for a poll.
            sleepselect:
            {
              // Waits up to _pollingFrequency seconds on top of the 1 s sleep after the read.
              // Setting _psUpdateNow ends the wait early and is cleared here.
              for (int i = 0; i < frontEnd._pollingFrequency; i++) {
                if (frontEnd._psUpdateNow) {
                  frontEnd._psUpdateNow = false;
                  break sleepselect;
                }
                Misc.sleep(1000L);
              }
            }
            if (frontEnd.isDebugMask(256)) {
              UserMsg.info("Total: " + Runtime.getRuntime().totalMemory() + " Free: " + Runtime.getRuntime().freeMemory());
            }
          } // END MAIN LOOP
        } catch (IOException ioE) {
          UserMsg.error("RockFrontEnd.PSIOWorker: " + ioE.toString());
        }
        // Wait before reopening the file.
        if (frontEnd.isQuit() || SMARTSModule.isShutdownPending()) {
        } else {
          Misc.sleep(5000L);
        }
      } // END RECONNECT LOOP
    }

    public Parameters getPSParams()
    {
      return _psParams;
    }
  } // END PSIOWorker

  //
  // Worker for running NTRs.
  //
  private static class NTRWorker extends Thread
  {
    private final RockFrontEnd frontEnd;
    
    private NTRWorker(RockFrontEnd frontEnd)
    {
      this.frontEnd = frontEnd;
    }
    
    public void run()
    {
      // The first NTR is delayed 30 s after start.
      Misc.sleep(30000L);
      long timeStamp;
      // Starting at 60 makes the first pass run ntpchk. After that, the check runs once every 60
      // passes of about 10 s each. While the clock is unsynced, it runs again on every pass.
      int timeInt = 60;
      while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
        Parameters p = new Parameters();
        // Argc 6 matches Argv0 to Argv5.
        p.setValue("Argc", "6");
        p.setValue("Argv0", "ROCKDSPCMD");
        p.setValue("Argv1", "0");
        p.setValue("Argv2", "ntr");
        boolean isSynced = false;
        String result = "NTPCHK";
        if (timeInt >= 60) {
          try {
            String[] tmpStr = SystemCall.runWithStdIO("ntpchk", null, null);
            if (tmpStr != null) {
              double tmpDbl = Double.parseDouble(tmpStr[0]);
              // The first line of ntpchk output is read as an offset, and only an absolute value
              // below 0.3 counts as synced. A missing line, a parse failure or any exception
              // leaves isSynced false.
              if (Math.abs(tmpDbl) < 0.3D) {
                isSynced = true;
              }
            }
          } catch (Exception E) {
          }
          timeInt = 0;
        } else {
          isSynced = true;
        }
        if (isSynced) {
          String type = "RA";
          try {
            // If reading /proc/kmi1hz fails, the type stays "RA".
            String[] tmpStr = SystemCall.runWithStdIO("cat /proc/kmi1hz", null, null);
            type = tmpStr[0];
          } catch (Exception E) {
          }
          while (true) {
            timeStamp = System.currentTimeMillis();
            long localTime3 = timeStamp % 1000L;
            // The broadcast waits until the millisecond part is between 350 and 650, away from the
            // second boundary. For example, 12345456 ms gives Argv3=12345 and Argv4=456000
            // (microseconds).
            if (localTime3 > 350L && localTime3 < 650L) {
              p.setValue("Argv3", "" + (timeStamp / 1000L));
              p.setValue("Argv4", "" + (timeStamp % 1000L) * 1000L);
              p.setValue("Argv5", type);
              SMARTSModule.broadcast(p);
              break;
            }
            Misc.sleep(50L);
          }
        } else {
          timeInt = 60;
        }
        Misc.sleep(10000L);
        timeInt++;
      }
    }
  } // END NTRWorker

  //
  // Worker for running the noise test.
  //
  private static class NoiseTestWorker extends Thread
  {
    private final RockFrontEnd frontEnd;
    
    private NoiseTestWorker(RockFrontEnd frontEnd)
    {
      this.frontEnd = frontEnd;
    }
    
    public void run()
    {
      boolean isPassed = true;
      double logTen = Math.log(10.0D);
      String failedChannels = null;

      BufferedWriter writer = null;

      frontEnd.gcDebug("NT_SETBACK");

      // Internal noise test: send the setup script command.
      if (frontEnd._noisetestInternal) {
        frontEnd.sendDSPCmdWaitForAck("scr,psc 16 0f", -1, 60000, 4);
      }

      // Runs below the creating thread's priority while processing channels.
      setPriority(getPriority() - 1);

      try {
        // Initialize the file writer.
        if (frontEnd._noisetestUpperLimit > 0.0D) {
          String tmpStr = null;
          writer = new BufferedWriter(new FileWriter("/tmp/noise_results.txt"));
          if (writer != null) {
            // The temperature is the "Temp" value from the status file, 0 when absent.
            tmpStr = "At temperature: " + Misc.places(frontEnd._psWorker.getPSParams().getDouble("Temp", 0.0D), 1) + "C";
            writer.write(tmpStr);
            writer.write("\r\n");
            tmpStr = null;
          }
        }

        // This buffer is shared by all channels and sized duration*rate. Each
        // _noisetestSampleCount entry must not exceed that size. DataSet gets the channel's own
        // count, so leftover values from a longer channel are ignored.
        int[] tmpCounts = new int[frontEnd._noisetestDuration * frontEnd._noisetestSampleRate];

        for (int tmpInt = 0; tmpInt < frontEnd._nVChannels; tmpInt++) {
          for (int tmpInt2 = 0; tmpInt2 < frontEnd._noisetestSampleCount[tmpInt]; tmpInt2++) {
            tmpCounts[tmpInt2] = frontEnd._noisetestDataArray[tmpInt].get(tmpInt2);
          }
          DataSet ds = new DataSet(tmpCounts, frontEnd._noisetestSampleCount[tmpInt]);
          PSDDataSet pds = new PSDDataSet(ds, frontEnd._noisetestSampleRate);
          // Channel keys are 1-based. The defaults are 2.5 full scale and 8388608 counts.
          double FS = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", frontEnd._digitizerId), "ch", "" + (tmpInt + 1)), 2.5D);
          double CS = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", frontEnd._digitizerId), "ch", "" + (tmpInt + 1)), 8388608.0D);
          pds.meanType(2); // Remove mean and trend.
          pds.removeMean();
          double stdDev = pds.rms(); // Calculates standard deviation.
          // The level is reported as |20·log10(rms volts / (FS/√2))|, where FS/√2 is the RMS of a
          // full-scale sine. With FS=2.5, CS=8388608 and stdDev=8.388608 counts, xdb2 is 2.5e-6 V,
          // xdb1 is 1.7678 V, and the result is about 117.0 dB.
          double xdb1 = FS * 2.0D / (2.0D * Math.sqrt(2.0D));
          double xdb2 = stdDev * FS / CS;
          double xdb3 = Math.log(xdb2 / xdb1);
          double xdb4 = 20.0D * xdb3;
          double xdb5 = xdb4 / logTen;
          double result = Math.abs(xdb5);
          Misc.sleep(10L);
          boolean ctPassed = false;
          String displayStr = null;
          // Check dB levels against the limits.
          if (frontEnd._noisetestUpperLimit > 0.0D) {
            // CheckdB levels.
            if ((result >= frontEnd._noisetestLowerLimit) && (result <= frontEnd._noisetestUpperLimit)) {
              displayStr = "Ch" + (tmpInt + 1) + ": " + Misc.places(result, 1) + " dB - Pass";
            } else {
              displayStr = "Ch" + (tmpInt + 1) + ": " + Misc.places(result, 1) + " dB - Fail";
              if (failedChannels == null) {
                failedChannels = "" + (tmpInt + 1);
              } else {
                failedChannels = failedChannels + ", " + (tmpInt + 1);
              }
              // ctPassed marks that this channel is already in failedChannels, so a later
              // frequency-peak failure does not list it twice.
              ctPassed = true;
              isPassed = false;
            }
            frontEnd.displayToConsole(displayStr);
            if (writer != null) {
              writer.write(displayStr);
              writer.write("\r\n");
            }
          } else {
            frontEnd.displayToConsole("Ch" + (tmpInt + 1) + ": " + Misc.places(result, 1) + " dB");
          }

          // The frequency-peak check runs only when a positive limit is set, and it searches
          // between the low and high frequencies.
          if (frontEnd._noisetestFreqLimit > 0.0D) {
            double freqPeak = pds.dominantFreq(frontEnd._noisetestLowFreq, frontEnd._noisetestHighFreq);
            double valPeak = pds.psdValueAtFreq(freqPeak);
            if (valPeak > frontEnd._noisetestFreqLimit) {
              isPassed = false;

              displayStr = "Ch" + (tmpInt + 1) + ": Peak of " + Misc.places(valPeak, 1) + " @ " + Misc.places(freqPeak, 1) + " Hz - Fail";
              if (ctPassed == false) {
                if (failedChannels == null) {
                  failedChannels = "" + (tmpInt + 1);
                } else {
                  failedChannels = failedChannels + ", " + (tmpInt + 1);
                }
              }
              frontEnd.displayToConsole(displayStr);
              if (writer != null) {
                writer.write(displayStr);
                writer.write("\r\n");
              }
            }
            Misc.sleep(10L);
          }
          ds = null;
          frontEnd.gcDebug("NT_CH" + (tmpInt + 1));
          // Each channel's file-backed data is released as soon as that channel is done.
          frontEnd._noisetestDataArray[tmpInt].cleanup();
          frontEnd._noisetestDataArray[tmpInt] = null;
        }
        tmpCounts = null;
        if (frontEnd._noisetestUpperLimit > 0.0D) {
          writer.close();
          writer = null;
          BufferedWriter writer2 = new BufferedWriter(new FileWriter("/tmp/noisetest_result.txt"));
          if (isPassed) {
            writer2.write("PASS");
          } else {
            writer2.write("FAILED Noise test on channels " + failedChannels);
          }
          writer2.newLine();
          writer2.close();
          writer2 = null;
        }
      } catch (IOException ioE) {
        frontEnd.displayToConsole("NoiseTest error: " + ioE.toString());
      }
      // The sensor script runs on every board even after an IOException.
      for (int i = 0; i < frontEnd._nBFBoards; i++) {
        frontEnd.doSensorScript(0, i);
      }
      frontEnd.displayToConsole("NoiseTest complete.");
      frontEnd._noisetestDataArray = null;
      frontEnd._noisetestSampleCount = null;
      frontEnd._noisetestCounts = null;
      frontEnd.gcDebug("NT_DONE");
      // The state returns to 0 only after the arrays are cleared.
      frontEnd._noisetestState = 0;
    }
  } // END NoiseTestWorker

}
