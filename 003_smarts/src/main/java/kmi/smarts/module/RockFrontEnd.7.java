package kmi.smarts.module;
import java.util.Vector;
import kmi.rock.RockDPktType_Data;
import kmi.rock.RockDPktType_Soh;
import kmi.rock.RockDSPPacket;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
Interfaces to the hardware on a Rock digitizer board.
 */

public class RockFrontEnd extends FrontEndBase
{
  private int _nBFBoards = 0;
  private int _nVChannels = 0;
  private Object _sohSync = new Object();
  private RockDPktType_Soh _sohPkts[] = null;
  private RockIOManifold _ioManifold = null;
  private String _digitizerId = null;
  private VirtualChannelMapper _chMapper = new VirtualChannelMapper();
  private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");

  // Notifications are repeated at most once a day.

  private long _retryTimeTemperature = 0;
  private long _retryTimeBattery = 0;
  private long _retryLostGPS = 0;
  private long _retryLostAC = 0;

  // used to determine which Rock boards are active
  private boolean _bfActive[] = null;


  private long _nextPSOCCOMMsMessage = 0;
  private boolean _psocCommFailure = false;

  private long _percentUsed = 0;
  private long _loadAverage = 0;
  private long _memUsed = 0;
  private Vector _userstat = null;
  private int _userStatus = 0;

  // when set, FEC mode is always reported as active
  private boolean _xscaleBasedCalibration = false;

  // CalCheck/DACCheck/LB states; any nonzero state means FEC is in progress
  private int _calcheckState = 0;
  private int _daccheckState = 0;
  private int _lbState = 0;

  // offset added to packet timestamps, and the clock quality sent with status
  private long _utcOffsetMS = 0;
  private int _timeQuality = 0;

  /* ====================================================================== */

  /**
  Publishes the enabled power supply, SOH and board status values and sends
  notifications for out-of-range conditions.
  */

  private void publishStatusInfo()
  {
    Parameters params = new Parameters();
    long curTime = System.currentTimeMillis();

    /* === PS values =================================================== */

    conditionalPSUStatus(params, "Temperature", "Temp",
      "$sta$.LocalTemperature", 1.0F);

    // The temperature is stored in RuntimeParams even when the Temperature flag is off. A missing
    // PS value reads as 0, which falls in the stable range and re-arms the notification.
    float temp = (float)
      (1.0F * _psWorker.getPSParams().getFloat("Temp", 0));

    RuntimeParams.getParams().setValue(
      ParamsList.tokenize("$sta$.LocalTemperature", "sta", _digitizerId),
      temp + "");

    // This is hysteresis. Notification fires at 65 or above, or at -20 or below, and repeats at
    // most once a day while the temperature stays out of range. It is re-armed only after the
    // temperature returns strictly inside -10 to 55. Between those bands the retry time is left
    // unchanged.
    if (temp >= 65.0F || temp <= -20.0F)
    {
      if (curTime > _retryTimeTemperature)
      {
        Parameters notifyParams = new Parameters();
        notifyParams.setValue("Argc", "2");
        notifyParams.setValue("Argv0", "Notify");
        notifyParams.setValue("Argv1", "ExtremeTemperature");

        broadcast(notifyParams);

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in int before it is added to the
        // long.
        _retryTimeTemperature = curTime + 24 * 60 * 60 * 1000;
      }
    }
    else if (temp > -10.0F && temp < 55.0F)
    {
      // Reset so that once temperature reaches stable range, we will
      // signal if it exceeds limits again.

      _retryTimeTemperature = 0;
    }

    if (getConfig().getBoolean("Humidity", false))
    {
      conditionalPSUStatus(params, "Humidity", "Humidity",
        "$sta$.LocalHumidity", 1.0F);
    }

    // With VofV12Batt enabled, supply state is judged from battery against external DC voltage.
    // Otherwise it is judged from system voltage alone.
    if (getConfig().getBoolean("VofV12Batt", false))
    {
      conditionalPSUStatus(params, "VofV12Batt", "VofV12Batt",
        "$sta$.LocalRockBattery", 1.0F);

      float batt = (float)
        (1.0F * _psWorker.getPSParams().getFloat("VofV12Batt", 0));

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalBattery", "sta", _digitizerId),
        batt + "");

      float dcVoltage = (float)
        (1.0F * _psWorker.getPSParams().getFloat("Vof12ExtDC", 0));

      String batteryMessage = "Charging";

      // A battery voltage at or above the external DC voltage is reported as running on battery
      // and counts as lost AC.
      if (batt >= dcVoltage)
      {
        if (curTime > _retryLostAC)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LostAC");

          broadcast(notifyParams);

          _retryLostAC = curTime + 24 * 60 * 60 * 1000;
        }

        batteryMessage = "ON BATTERY";
      }
      else
      {
        _retryLostAC = 0;

        if (batt < 12)
        {
          batteryMessage += " - LOW OR MISSING";
        }
      }

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalBattStatus", "sta", _digitizerId),
        batteryMessage);

      // LowBattery needs both running on battery and below 12 V. It is re-armed only while
      // charging above 12.5 V.
      if (batt >= dcVoltage && batt < 12)
      {
        if (curTime > _retryTimeBattery)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LowBattery");

          broadcast(notifyParams);

          _retryTimeBattery = curTime + 24 * 60 * 60 * 1000;
        }
      }
      else if ((dcVoltage > batt) && (batt > 12.5F))
      {
        // Reset so that the next time the battery drops below this range,
        // we will signal.

        _retryTimeBattery = 0;
      }
    }
    else
    {
      float voltage = (float)
        (1.0F * _psWorker.getPSParams().getFloat("VofSysPwr", 0));

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalVoltage", "sta", _digitizerId),
        voltage + "");

      String voltageMessage = "OK";

      if (voltage < 12)
      {
        if (curTime > _retryLostAC)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LostAC");

          broadcast(notifyParams);

          _retryLostAC = curTime + 24 * 60 * 60 * 1000;
        }

        voltageMessage = "LOW";
      }
      else
      {
        _retryLostAC = 0;
      }

      RuntimeParams.getParams().setValue(
        ParamsList.tokenize("$sta$.LocalVoltStatus", "sta", _digitizerId),
        voltageMessage);
    }

    conditionalPSUStatus(params, "VofSysPwr", "VofSysPwr",
      "$sta$.LocalRockDCVolts", 1.0F);

    conditionalPSUStatus(params, "IofSysPwr", "IofSysPwr",
      "$sta$.LocalRockCurrent", 1000.0F);

    /* === CPU values ================================================== */

    conditionalSOHStatus(params, "LoadAverage", _loadAverage,
      "$sta$.LocalLoadAverage");
    conditionalSOHStatus(params, "PercentUsed", _percentUsed, 
      "$sta$.LocalStoragePercentUsed");
    conditionalSOHStatus(params, "RAMUsed", _memUsed,
      "$sta$.LocalMemoryUsed");
    conditionalSOHStatus(params, "UserStat", _userStatus, 
      "$sta$.LocalUserStatus");

    if (isSOHAvailable())
    {
      conditionalSOHStatus(params, "TimeQual", getSystemTimeQual(),
        "$sta$.LocalClockQuality");

      float qual = (float)getSystemTimeQual();

      // Hysteresis again: notify at 80 or below, re-arm at 90 or above.
      if (qual <= 80)
      {
        if (curTime > _retryLostGPS)
        {
          Parameters notifyParams = new Parameters();
          notifyParams.setValue("Argc", "2");
          notifyParams.setValue("Argv0", "Notify");
          notifyParams.setValue("Argv1", "LostGPS");

          broadcast(notifyParams);

          _retryLostGPS = curTime + 24 * 60 * 60 * 1000;
        }
      }
      else if (qual >= 90)
      {
        _retryLostGPS = 0;
      }
  
      // TCXO values are taken from board 0 only.
      conditionalSOHStatus(params, "TCXODAC", _sohPkts[0].getTcxoDac(),
        "$sta$.LocalTcxoDAC");
  
      conditionalSOHStatus(params, "TCXODrift", _sohPkts[0].getTcxoDrift(),
        "$sta$.LocalTcxoDrift");
    }

    /* === VC values =================================================== */

    for (int i = 0; i < _nBFBoards; i++)
    {
      // A board without a SOH packet is skipped here, unlike publishPSChannels, which skips the
      // whole board group.
      if (_sohPkts[i] == null)
      {
        continue;
      }

      conditionalSOHStatus(params, "ADCSkew", _sohPkts[i].getADCSkew(),
        ParamsList.tokenize("$sta$.bd$bd$.LocalADCSkew", "bd",
        i + "")); 

      for (int j = 0; j < 10; j++)
      {
        // For board 2 and j = 2, the key is "$sta$.bd2.LocalSOHVolts3". $sta$ is resolved later in
        // conditionalSOHStatus.
        conditionalSOHStatus(params, "SOHVolts" + (j + 1), 
          _sohPkts[i].getSOHVolts(j), 
          ParamsList.tokenize("$sta$.bd$bd$.LocalSOHVolts", "bd", 
          i + "") + (j + 1)); 
      }

      for (int j = 0; j < 3; j++)
      {
        conditionalSOHStatus(params, "MassPos" + (j + 1), 
          _sohPkts[i].getMassPos(j), 
          (ParamsList.tokenize("$sta$.bd$bd$.LocalMassPos", "bd", 
          i + "")) + (j + 1)); 
      }
    }

    // Nothing is published when no status flag is enabled.
    if (params.size() > 0)
    {
      SMARTSData md = new SMARTSData(params);
      md.setDigitizerId(_digitizerId);
      publishOutput(md);
    }
  }

  /**
   * Adds the scaled PS value under toKey, with $sta$ replaced by the digitizer id, only when
   * config flag ifpsu is set. A missing PS value reads as 0.
   */
  void conditionalPSUStatus(Parameters params, String ifpsu, 
    String toPS, String toKey, float scale)
  {
    if (getConfig().getBoolean(ifpsu, false))
    {
      float fval = scale *  _psWorker.getPSParams().getFloat(toPS, 0.0F);

      params.setValue(
        ParamsList.tokenize(toKey, "sta", _digitizerId), fval + "");
    }
  }

  /**
   * Adds value under key, with $sta$ replaced by the digitizer id, only when config flag tag is
   * set.
   */
  void conditionalSOHStatus(Parameters params, String tag, 
    float value, String key)
  {
    if (getConfig().getBoolean(tag, false))
    {
      params.setValue(
        ParamsList.tokenize(key, "sta", _digitizerId), value + "");
    }
  }

  /**
  Converts a Rock data packet to SMARTSData. Returns null if the packet's
  channel has no virtual channel mapping.
  */

  private SMARTSData convertToSMARTSData(RockDSPPacket rdp)
  {
    RockDPktType_Data dp = new RockDPktType_Data(rdp);
    SMARTSData sdReturn = null;

    int dataBytes[] = dp.getSamples();

    // Irregular frames are only logged and are still converted with whatever samples they hold.
    if (dataBytes.length != dp.getSPS())
    {
      UserMsg.log(getName() + ": Irregular frame; chIndex=" + 
        dp.getChannelIndex() + ", sps=" + dp.getSPS() + ", nSamples=" +
        dataBytes.length);
    }

    int ch = -1;

    try
    {
      // The packet channel index is 0-based and the mapper takes it 1-based. An Error from the
      // mapper leaves ch at -1, so the packet is handled as unmapped.
      ch = _chMapper.getVirtualChannel(dp.getChannelIndex() + 1, dp.getSPS());
    }
    catch (Error e) {}

    if (ch == -1)
    {
      UserMsg.error(getName() + ": Unmapped channel - ch " + 
        (dp.getChannelIndex() + 1) + ", " + dp.getSPS() + " sps");
    }
    else
    {
      long diffms = _utcOffsetMS;

      // round the nanosecond part to milliseconds
      if (dp.getTimeNanoSec() >= 500000)
      {
        // Example: 600,000 ns gives (600,000 + 500,000) / 1,000,000 = 1 ms, and 1,400,000 ns gives
        // 1 ms. Below 500,000 ns nothing is added, so the part is rounded to the nearest
        // millisecond.
        diffms += (dp.getTimeNanoSec() + 500000) / 1000000;
      }

      sdReturn = new SMARTSData(dataBytes, dp.getTimeSec() * 1000L + diffms,
        dp.getSPS(), ch, getDigitizerId());

      // Status is built only when the packet second is a multiple of 10, and only for the lowest
      // channel index. This gives one status build per ten-second mark instead of one per channel.
      if (dp.getTimeSec() % 10 == 0 &&
        dp.getChannelIndex() == RockDPktType_Data.getLowestChIndex())
      {
        // This is the same lock publishPSChannels holds while it reads the SOH packets and user
        // status. Status publishing and channel publishing therefore never interleave.
        synchronized (_sohSync)
        {
          Parameters params = new Parameters();

          params.setValue("FrontEndStatus", getName());
          params.setValue("FrontEndStatus.ClockQ", _timeQuality + "");
          sdReturn.setParams(params);

          publishStatusInfo();
        }
      }
    }

    return sdReturn;
  }

  /**
   * Publishes one scaled PS value as a single-sample, 1 sps channel.
   */
  private void publishPSDataChannel(String psFrom, float scale, 
    long tm, int chnum)
  {
    int dataBytes[] = new int[1];
    // The cast truncates toward zero. Temp 23.47 with scale 10 gives 234.
    dataBytes[0] = (int)(scale * _psWorker.getPSParams().getFloat(psFrom, 0.0F));

    SMARTSData sd = new SMARTSData(dataBytes, tm, 1, chnum, getDigitizerId());
    publishOutput(sd);
  }

  /**
   * Publishes one SOH value as a single-sample, 1 sps channel.
   */
  private void publishSOHDataChannel(int data, long tm, int chnum)
  {
    int dataBytes[] = new int[1];
    dataBytes[0] = data;

    SMARTSData sd = new SMARTSData(dataBytes, tm, 1, chnum, getDigitizerId());
    publishOutput(sd);
  }

  /**
  Publish the enabled PS and SOH values as SPS = 1 channels, numbered from
  the last virtual channel number + 1, always in the same order.
  */

  private void publishPSChannels(long tm)
  {
    // Channel numbers follow the virtual channels and depend on which PS and SOH entries are
    // enabled. Changing the call order or a config flag renumbers every later channel.
    int chnum = _nVChannels + 1;

    chnum = optPSPublish("Temperature", "Temp", 10.0F, tm, chnum);
    chnum = optPSPublish("Humidity", "Humidity", 10.0F, tm, chnum);
    chnum = optPSPublish("VofV12Batt", "VofV12Batt", 1000.0F, tm, chnum);
    chnum = optPSPublish("VofSysPwr", "VofSysPwr", 1000.0F, 
      tm, chnum);
    chnum = optPSPublish("IofSysPwr", "IofSysPwr", 1000.0F, 
     tm, chnum);

    synchronized (_sohSync)
    {
      if (isSOHAvailable())
      {
        chnum = optSOHPublish("LoadAverage", (int)_loadAverage, tm, chnum);
        chnum = optSOHPublish("PercentUsed", (int)_percentUsed, tm, chnum);
        chnum = optSOHPublish("RAMUsed", (int)_memUsed, tm, chnum);

        // Each call takes one queued user status entry in FIFO order. When the queue is empty, the
        // last value keeps being published.
        if (_userstat != null && _userstat.size() > 0)
        {
          _userStatus = Misc.atoi((String)_userstat.elementAt(0));
          _userstat.removeElementAt(0);

          RuntimeParams.getParams().setValue(
            ParamsList.tokenize("$sta$.LocalUserStatus", "sta", _digitizerId),
            _userStatus + "");
        }

        chnum = optSOHPublish("UserStat", _userStatus, tm, chnum);

        chnum = optSOHPublish("TimeQual", getSystemTimeQual(), tm, chnum);

        chnum = optSOHPublish("TCXODAC", _sohPkts[0].getTcxoDac(), tm, chnum);
        chnum = optSOHPublish("TCXODrift",
          _sohPkts[0].getTcxoDrift(), tm, chnum);

        // Per-board channels, the FEC check and the PSOC check all run only when every active
        // board has a SOH packet. If one is missing, the whole group is skipped instead of being
        // published with gaps.
        boolean allSOHPresent = true;

        for (int i = 0; i < _nBFBoards; i++)
        {
          if (_bfActive[i] && _sohPkts[i] == null)
          {
            allSOHPresent = false;

            break;
          }
        }

        if (allSOHPresent)
        {
          // Channels are grouped by field and then by board. With active boards 0 and 1 the order
          // is ADCSkew bd0, ADCSkew bd1, SOHVolts1 bd0, SOHVolts1 bd1, and so on through MassPos3.
          // Inactive boards take no channel number.
          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("ADCSkew", 
            _sohPkts[i].getADCSkew(), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts1", 
              _sohPkts[i].getSOHVolts(0), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts2", 
              _sohPkts[i].getSOHVolts(1), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts3", 
              _sohPkts[i].getSOHVolts(2), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts4", 
              _sohPkts[i].getSOHVolts(3), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts5", 
              _sohPkts[i].getSOHVolts(4), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts6", 
              _sohPkts[i].getSOHVolts(5), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts7", 
              _sohPkts[i].getSOHVolts(6), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts8", 
              _sohPkts[i].getSOHVolts(7), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts9", 
              _sohPkts[i].getSOHVolts(8), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("SOHVolts10", 
              _sohPkts[i].getSOHVolts(9), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("MassPos1", 
              _sohPkts[i].getMassPos(0), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("MassPos2", 
              _sohPkts[i].getMassPos(1), tm, chnum);
          }

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            chnum = optSOHPublish("MassPos3", 
              _sohPkts[i].getMassPos(2), tm, chnum);
          }

          // Any nonzero check state or the xscale flag forces FEC mode on. A board status bit can
          // only add to it.
          boolean activeFEC = _xscaleBasedCalibration || _calcheckState != 0 ||
            _daccheckState != 0 || _lbState != 0;

          long curTime = System.currentTimeMillis();
          boolean nowCommsBroken = _psocCommFailure;

          /*
          Check each active board for calibration in progress and for
          PSOC COMMs errors.
          */

          for (int i = 0; i < _nBFBoards; i++)
          {
            if (!_bfActive[i])
            {
              continue;
            }

            // calibration in progress status bit
            if ((_sohPkts[i].getBFStatus() & 0x200000)
              != 0)
            {
              activeFEC = true;
            }

            // PSOC COMMs error status bit
            if ((_sohPkts[i].getBFStatus() & 0x20) != 0)
            {
              /*
              Within 10 minutes of the first recorded error, arm the watchdog
              to restart; after that, only report the error every 15 minutes.
              */

              long lastPSRestart = getPersistentConfig().getLong(
                "lastPSOCRestart", 0);

              // lastPSOCRestart is stored in persistent config, so the ten-minute window is
              // measured from the first recorded error even across restarts. Once that window has
              // passed, the error is only logged, at most once every 15 minutes.
              if (lastPSRestart != 0 && lastPSRestart + 10 * 60 * 1000 < curTime)
              {
                if (_nextPSOCCOMMsMessage < curTime)
                {
                  UserMsg.error(getName() + ": PSOC COMMs Error on BF" + i + " - Unable to recover");

                  _nextPSOCCOMMsMessage = curTime + 15 * 60 * 1000;  
                }
              }
              else
              {
                if (lastPSRestart == 0)
                {
                  getPersistentConfig().setValue("lastPSOCRestart", curTime + "");
                }

                // nowCommsBroken is read before the loop. In the first failing pass every failing
                // board logs the reboot message, and later passes log nothing here.
                if (!nowCommsBroken)
                {
                  UserMsg.error(getName() + ": PSOC COMMs Error on BF" + i + " rebooting to attempt fix");
                }

                // The watchdog zone is added once per process. _psocCommFailure is not cleared in
                // this class.
                if (!_psocCommFailure)
                {
                  SWWatchdog.addZone(
                    new WatchdogZone("RockFrontEnd_PSOC_COMMs", 1));

                  _psocCommFailure = true;
                }
              }
            }
          }

          // The FEC mode is written only when it differs from the current runtime value.
          if (RuntimeParams.getParams().getBoolean("FECInProgress", 
            false) != activeFEC)
          {
            setFECMode(activeFEC);
          }
        }
      }
    }
  }

  /**
   * Sets or clears the runtime FECInProgress flag. Clearing stores null, so readers fall back to
   * their default.
   */
  void setFECMode(boolean active)
  {
    if (active)
    {
      RuntimeParams.getParams().setValue("FECInProgress", "true");
    }
    else
    {
      RuntimeParams.getParams().setValue("FECInProgress", null);
    }

    if (isDebugMask(32))
    {
      // In this debug mode, packet debugging is turned off while FEC is active.

      _ioManifold.setDebug(!active);
      RockDPktType_Data.setDebug(!active);
    }
  }

  /**
  Add a virtual channel containing PS data if the indicated PS channel is
  enabled.<br/>
  @return The next channel number: chnum + 1 if a channel was published,
  otherwise chnum.
  */

  int optPSPublish(String ps, String psName, float scale, 
    long tm, int chnum)
  {
    if (getConfig().getBoolean(ps, false))
    {
      // Post-increment publishes on chnum and returns the next free number.
      publishPSDataChannel(psName, scale, tm, chnum++);
    }

    return chnum;
  }

  /**
  Add a virtual channel containing SOH data if the indicated SOH channel is 
  enabled.<br/>
  @return The next channel number: chnum + 1 if a channel was published,
  otherwise chnum.
  */

  int optSOHPublish(String ps, int data, long tm, int chnum)
  {
    if (getConfig().getBoolean(ps, false))
    {
      // Values pass through sampleClip with a limit of 0x7fffff (8,388,607) before publishing.
      publishSOHDataChannel(Misc.sampleClip(data, 0x7fffff), tm, chnum++);
    }

    return chnum;
  }
}
