package kmi.smarts.module;

import java.util.Enumeration;
import java.util.Hashtable;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Votes a trigger from drift channels and from system blocks. Trigger index 0 is the
 * keyboard/accel level and 1-3 are the drift levels. A detrigger is published once no level
 * remains on.
 */
public class OASISDriftTrigger extends SMARTSModule
{
  /**
   * Millisecond window in which trigger votes must occur to initiate an event.
   * <br><b>Patameter:</b> (TriggerWindowMS)
   * @unit milliseconds
   */
  int _triggerWindow=1000;

  /**
   * Drift levels for the 3 drift alarms (in percent of the inter-story offset).
   * <br><b>Patameters:</b> (DriftLevelN, N=[1,3])
   * @unit percent
   */
  double _driftLevel[];

  /**
   * Number of votes for the 3 drift levels.
   * <br><b>Patameters:</b> (DriftsVotesN, N=[1,3])
   */
  int _driftVotes[];

  /**
   * Last reported state of one key at one trigger level.
   */
  private class TriggerDetails
  {
    boolean triggered;
    long time;
    String key;
    int type;
  }

  /**
   * A hashtable of each trigger level with keys set to
   * trigger tokens, data contains a TriggerDetails reference.
   */
  Hashtable _triggers[];

  /**
   * Per-digitizer arrays, indexed directly by channel number, so they have nDigitizerChannels+1
   * entries.
   */
  private class DigitizerDetails
  {
    int firstDriftChannel;
    int nPhysicalChannels;
    int nDigitizerChannels;
    double interStoryOffset[];

    double cmScaleFactor[];

    /**
     * Array of drift channel parameters [channel number][trigger level].
     * @unit Counts.
     */
    int driftThreshold[][];
  }

  Hashtable _digitizerDetails;

  /**
   * Bit mask of the trigger levels currently on.
   */
  int _triggerMask=0;

  /**
   * Non-zero implies trigger from the keyboard, the value is the time
   * associated with the trigger.
   */
  long _keyboardTrigger=0;          // Non-zero is keyboard trigger

  /** Time the current trigger was asserted. */
  long _triggerTime=0;
  long _latestTime=0;

  /**
   * The seconds duration to sample after KBTRI system command.
   * @unit seconds
   */
  int _kbTriggerSecs=0;

  /** Asserted when KBTRI system commands sets the end of KB sampling. */
  boolean _kbTriggerSetTimes=false;

  /**
   * The larget time covered by KBTRI.
   * @unit relative milliseconds.
   */
  long _kbTriggerEndTime=0;

  /** Total accel votes needed to issue trigger - legacy mode. */
  int _maxAccelVotes=0;

  /**
   * The duration of no triggering after system ready
   * <br><b>Patameters:</b> (TriggerHoldOff)
   * @unit seconds.
   * <br><b>Default:</b> 90
   */
  int _triggerHoldOff=90;

  /**
   * MAX_VALUE means the hold-off count is not yet computed. The next arrival sets it.
   */
  int _triggerCountDown=Integer.MAX_VALUE;

  int alarmType2=1;

  protected void onCreate()
         throws SMARTSException
  {
    super.onCreate();

    // Number of each type of alarm, three types of alarms
    _driftLevel=new double[3];
    _driftVotes=new int[3];
    _triggers=new Hashtable[4];   // Keyboard, then drift levels 1-3.
    _digitizerDetails=new Hashtable();

    _triggerMask=0;

    // The alarm type is also published in runtime parameters as OASISAlarmType2.
    alarmType2=getConfig().getInt("OASISAlarmTypeNew",1);

    RuntimeParams.getParams().setValue("OASISAlarmType2",
                                       alarmType2+"");

    rereadDynamicParameters();

    setReadyForShutdown();
  }

  protected void rereadDynamicParameters()
  {
    _triggerWindow=getConfig().getInt("TriggerWindowMS",1000);

    _triggerHoldOff=getConfig().getInt("TriggerHoldOff",90);

    // Restarts the hold-off after every reread, including one caused by a config change seen in
    // evaluationSweep.
    _triggerCountDown=Integer.MAX_VALUE;

    // Percent is converted to a fraction, so DriftLevel1=0.5 becomes 0.005. A level of 0 is
    // unconfigured.
    _driftLevel[0]=getConfig().getDouble("DriftLevel1",0)/100.0;
    _driftVotes[0]=getConfig().getInt("DriftsVotes1",1);
    _driftLevel[1]=getConfig().getDouble("DriftLevel2",0)/100.0;
    _driftVotes[1]=getConfig().getInt("DriftsVotes2",1);
    _driftLevel[2]=getConfig().getDouble("DriftLevel3",0)/100.0;
    _driftVotes[2]=getConfig().getInt("DriftsVotes3",1);
    _maxAccelVotes=getConfig().getInt("MaxAccelVotes",0);

    // Copy the first drift level votes to the keyboard trigger votes.

    RuntimeParams.setParam("KeyboardTrigger.Votes",
                           ""+_driftVotes[0]);

    // Simple bubble sort, assert lowest drift first.

    boolean changed=true;
    // Sorts levels ascending and keeps each vote count paired with its level. Unconfigured (0)
    // levels move to the front: {0.01,0,0.005} becomes {0,0.005,0.01}. The keyboard votes above
    // were taken before sorting, from DriftLevel1 as configured.
    while (changed)
    {
      changed=false;
      for (int i=0;i<2;i++)
      {
        if (_driftLevel[i]>_driftLevel[i+1])
        {
          double tempDrift=_driftLevel[i];
          int tempVote=_driftVotes[i];

          _driftLevel[i]=_driftLevel[i+1];
          _driftVotes[i]=_driftVotes[i+1];

          _driftLevel[i+1]=tempDrift;
          _driftVotes[i+1]=tempVote;

          changed=true;
          break;
        }
      }
    }

    // Allocate an array of hash tables.  There is a hash table for each
    // configured drift level 1-3.  Entry 0 is keyboard trigger.

    _triggers[0]=new Hashtable();

    // Per-channel thresholds depend on the drift levels, so they are rebuilt after a reread.
    _digitizerDetails.clear();

    // Tables are rebuilt on every reread, which discards stored trigger states. Levels of 0 get no
    // table, and onArrival skips them.
    for (int i=1;i<4;i++)
    {
      if (_driftLevel[i-1]>0)
      {
        _triggers[i]=new Hashtable();
      }
    }
  }

  protected void onArrival(String key,SMARTSData sd)
  {
    // Blocks with nSamples==0 carry triggering information only.

    if (sd.getNSamples()==0)
    {
    }

    if (_triggerCountDown==Integer.MAX_VALUE)
    {
      // Hold-off is counted in arrivals, not seconds. With 90 s and 12 live channels, the first
      // 1080 blocks are ignored for voting.
      _triggerCountDown=_triggerHoldOff*getLiveChannels();
    }

    String sta=sd.getDigitizerId();
    String config=sd.getUniqId();
    int chNum=sd.getChNumber();

    DigitizerDetails details=(DigitizerDetails)_digitizerDetails.get(sta);
    if (details==null)
    {
      details=new DigitizerDetails();

      // The default of 32000 puts the first drift channel past any channel, so no drift arrays are
      // built.
      details.firstDriftChannel=RuntimeParams.getParams().
          getInt(ParamsList.tokenize("$sta$.FirstDriftChannel",
                                     "sta",sta),32000);

      details.nPhysicalChannels=RuntimeParams.getParams().
          getInt(ParamsList.tokenize("$sta$.NPhysicalChannels",
                                     "sta",sta),0);

      details.nDigitizerChannels=RuntimeParams.getParams().
          getInt(sta+"."+"NDigitizerChannels",1);

      // Details are cached only for digitizers with drift channels. Others are looked up again on
      // every block.
      if (details.firstDriftChannel<=details.nDigitizerChannels)
      {
        details.cmScaleFactor=new double[details.nDigitizerChannels+1];
        details.interStoryOffset=new double[details.nDigitizerChannels+1];
        details.driftThreshold=new int[details.nDigitizerChannels+1][3];

        for (int ch=details.firstDriftChannel;ch<=details.nDigitizerChannels;ch++)
        {
          // FullScale / FullScaleADCCounts / Sensitivity per count. Multiplying by 980.665
          // converts g to cm/s^2.
          double fullVoltsPerCount=RuntimeParams.getParams().
              getDouble(ParamsList.tokenize(ParamsList.tokenize(
                  "$sta$.ch$ch$.FullScale",
                  "sta",sta),"ch",ch+""),0)/
              RuntimeParams.getParams().
              getDouble(ParamsList.tokenize(ParamsList.tokenize(
                  "$sta$.ch$ch$.FullScaleADCCounts",
                  "sta",sta),"ch",ch+""),0)/
              RuntimeParams.getParams().
              getDouble(ParamsList.tokenize(ParamsList.tokenize(
                  "$sta$.ch$ch$.Sensitivity",
                  "sta",sta),"ch",ch+""),0);

          double t=1.0/sd.getSPS();

          // This scale factor is the linear accel scale factor.  Some channels
          // may not be accels so this parameter may not be valid.

          details.cmScaleFactor[ch]=fullVoltsPerCount*980.665;

          details.interStoryOffset[ch]=RuntimeParams.getParams().
              getDouble(ParamsList.tokenize(ParamsList.tokenize(
                  "$sta$.ch$ch$.InterStoryOffset",
                  "sta",sta),"ch",ch+""),0);

          // If alternative drift levels are specified for this channel then
          // use them otherwise use the networks level

          String altLevel1=RuntimeParams.getParams().getValue(
              ParamsList.tokenize(ParamsList.tokenize(
                  "$sta$.ch$ch$.AltDriftLevel1",
                  "sta",sta),"ch",ch+""));

          // Threshold in counts is fraction × offset / scale. For example, 0.005 × 300 / 0.01 =
          // 150 counts. A level that is not configured leaves the threshold at 0.
          for (int level=0;level<3;level++)
          {
            if (altLevel1==null)
            {
              if (_driftLevel[level]>0)
              {
                details.driftThreshold[ch][level]=
                    (int)(_driftLevel[level]*
                          details.interStoryOffset[ch]/
                          details.cmScaleFactor[ch]);
              }
            }
            else
            {
              // When AltDriftLevel1 exists, all three levels come from the Alt parameters. They
              // are used as given, without the percent division or the sort.
              double altLevel=RuntimeParams.getParams().
                  getDouble(ParamsList.tokenize(ParamsList.tokenize(
                      "$sta$.ch$ch$.AltDriftLevel"+(level+1),
                      "sta",sta),"ch",ch+""),0);

              if (altLevel>0)
              {
                details.driftThreshold[ch][level]=
                    (int)(altLevel*details.interStoryOffset[ch]/
                          details.cmScaleFactor[ch]);
              }
            }
          }
        }

        _digitizerDetails.put(sta,details);
      }
    }
    // No voting happens until the hold-off reaches zero. The channel details above are still
    // cached meanwhile.
    if (_triggerCountDown>0)
    {
      if (_triggerCountDown==1)
      {
      }
      _triggerCountDown--;
    }
    else
    {
      if (details!=null)
      {
        // System data (keyboard, network) arrives as a block with no samples.

        if ((chNum<=details.nPhysicalChannels)&&(sd.getNSamples()==0))
        {
          // Process keyboard trigger condition - check to see if durations
          // from the keyboard and a station expire and do a keyboard trigger.

          int tempArr[] = new int[1];
          // A one-sample block carrying sd's start time, rate, channel and digitizer. It serves as
          // the time source for these votes.
          SMARTSData dataForVote = new SMARTSData(tempArr,
            sd.getStartTime(),  sd.getSPS(),  sd.getChNumber(),
            sd.getDigitizerId());

          // Accel votes from the trigger state of the system block.

          if (_maxAccelVotes>0)
          {
            final int keyboardLevelIndex=0;

            if (_triggers[keyboardLevelIndex]!=null)
            {
              boolean pValueTriggered=false;

              TriggerDetails details2=(TriggerDetails)
                  _triggers[keyboardLevelIndex].get(config);
              if (details2!=null)
              {
                pValueTriggered=details2.triggered;
              }

              if (SDManipulator.isTriggered(sd))
              {
                evaluationSweep(dataForVote,config,0,keyboardLevelIndex,
                                keyboardLevelIndex,0,true);
              }
              else
              {
                evaluationSweep(dataForVote,config,0,keyboardLevelIndex,
                                keyboardLevelIndex,0,false);
              }
            }
          }

          // Process key board holdoffs

          if (_kbTriggerSetTimes)
          {
            // The KBTRI duration is anchored to the first block after the command. For example, 30
            // s gives this block's start + 30000 ms.
            _kbTriggerEndTime=dataForVote.getNominalStartTime()+
                _kbTriggerSecs*1000;

            // No longer assert setting triggerend time - wait for block
            // arrival.

            _kbTriggerSetTimes=false;
          }

          if (_kbTriggerEndTime!=0)
          {
            boolean pValueTriggered=false;
            config="KeyboardTrigger";

            TriggerDetails details2=(TriggerDetails)
                _triggers[0].get(config);

            if (details2!=null)
            {
              pValueTriggered=details2.triggered;
            }

            // If the end time for the running keyboard event has expired
            // then tell the voter we stopped sampling.

            if (_kbTriggerEndTime>=dataForVote.getNominalStartTime())
            {
              if (!pValueTriggered)
              {
                // Start the keyboard trigger at this block's time.

                _keyboardTrigger=dataForVote.getNominalStartTime();
                // Type and calcWhat of -1 add no accel or drift votes. The trigger relies on
                // _keyboardTrigger being non-zero.
                evaluationSweep(dataForVote,config,-1,0,-1,0,true);
              }
            }
            else
            {
              if (pValueTriggered)
              {
                evaluationSweep(dataForVote,config,-1,0,-1,0,false);
              }
              _kbTriggerEndTime=0;
            }
          }
        }

        // Check the drift levels

        if ((chNum>=details.firstDriftChannel)&&
            (details.interStoryOffset!=null)&&
            (chNum<details.interStoryOffset.length)&&
            (details.interStoryOffset[chNum]>0))
        {
          int smpl[]=sd.getSamples();

          // Loop for each drift level, assert if necessary at each level.

          for (int driftLevel=0;driftLevel<3;driftLevel++)
          {
            if (_triggers[driftLevel+1]!=null)
            {
              boolean triggerStatus=false;
              TriggerDetails details2=(TriggerDetails)
                  _triggers[driftLevel+1].get(config);
              if (details2!=null)
              {
                triggerStatus=details2.triggered;
              }

              // Votes are sent only on state changes within the block. The sample index gives each
              // change its own time.
              for (int t=0;t<sd.getNSamples();t++)
              {
                if (Math.abs(smpl[t])>details.driftThreshold[chNum][driftLevel])
                {
                  if (!triggerStatus)
                  {
                    evaluationSweep(sd,config,3,driftLevel+1,driftLevel+1,t,true);

                    triggerStatus=true;
                  }
                }
                else
                {
                  if (triggerStatus)
                  {
                    evaluationSweep(sd,config,3,driftLevel+1,driftLevel+1,t,false);

                    triggerStatus=false;
                  }
                }
              }
            }
          }

          // Process key board holdoffs

          if (_kbTriggerSetTimes)
          {
            _kbTriggerEndTime=sd.getNominalStartTime()+
                _kbTriggerSecs*1000;

            // No longer assert setting triggerend time - wait for block
            // arrival.

            _kbTriggerSetTimes=false;
          }

          if (_kbTriggerEndTime!=0)
          {
            boolean pValueTriggered=false;
            config="KeyboardTrigger";

            TriggerDetails details2=(TriggerDetails)
                _triggers[0].get(config);
            if (details2!=null)
            {
              pValueTriggered=details2.triggered;
            }

            // If the end time for the running keyboard event has expired
            // then tell the voter we stopped sampling.

            if (_kbTriggerEndTime>=sd.getNominalStartTime())
            {
              if (!pValueTriggered)
              {
                // Start the keyboard trigger at this block's time.

                _keyboardTrigger=sd.getNominalStartTime();
                evaluationSweep(sd,config,-1,0,-1,0,true);
              }
            }
            else
            {
              if (pValueTriggered)
              {
                evaluationSweep(sd,config,-1,0,-1,0,false);
              }
              _kbTriggerEndTime=0;
            }
          }
        }
      }
    }
  }

  /**
   * Records one key's state at a level and tallies that level's votes. calcWhat 0 means accel,
   * above 0 drift, below 0 keyboard only.
   */
  protected void evaluationSweep(SMARTSData sd,String key,int type,int level,
                                 int calcWhat,int t,boolean triggerStatus)
  {
    // where calcWhat == 0 -> accel votes
    // where calcWhat >0 -> drift votes

    if (isConfigChanged())
    {
      rereadDynamicParameters();
    }

    // Process the voting logic by filing the trigger status in a separate
    // trigger bin and tallying votes.

    TriggerDetails details=new TriggerDetails();

    details.time=sd.getSampleTime(t);
    details.key=key;
    details.type=type;
    details.triggered=triggerStatus;

    // Only the newest state per key is kept at each level.
    _triggers[level].put(key,details);

    if (details.time>_latestTime) _latestTime=details.time;

    // Detriggered entries count only within the window. With latest 10000 and window 1000, entries
    // at 9000 or later count.
    long windowTestInterval=_latestTime-_triggerWindow;

    int accelTriggerVotes=0;
    int accelDetriggerVotes=0;

    int votesToTest=0;

    String contributors="";
    long triggerTime=0;

    if (_keyboardTrigger==0)
    {
      if (calcWhat==0)
      {
        Parameters params=RuntimeParams.getParams();

        Enumeration answers=_triggers[level].elements();

        while (answers.hasMoreElements())
        {
          TriggerDetails details2=(TriggerDetails)answers.nextElement();
          String key2=details2.key;

          if (details2.triggered)
          {
            if (details2.type==0)
            {
              // Each key's weight comes from <key>.TriggerVotes, default 1.
              accelTriggerVotes+=params.getInt(key2+".TriggerVotes",1);
            }

            contributors+=key2+"~";

            if (details2.time>triggerTime) triggerTime=details2.time;
          }
          else
          {
            if (details2.time>=windowTestInterval)
            {
              if (details2.type==0)
              {
                accelDetriggerVotes+=params.getInt(key2+".DetriggerVotes",1);
              }

              contributors+=key2+"~";
            }
          }
        }

        // For accel the tally is reduced to a 1/0 verdict against MaxAccelVotes.
        if (accelTriggerVotes>=_maxAccelVotes)
        {
          votesToTest=1;   // a trigger OR keyboard trigger
        }
      }
      else if (calcWhat>0)
      {
        Parameters params=RuntimeParams.getParams();

        Enumeration answers=_triggers[level].elements();

        while (answers.hasMoreElements())
        {
          TriggerDetails details2=(TriggerDetails)answers.nextElement();
          String key2=details2.key;

          if (details2.triggered)
          {
            if (details2.type!=0)
            {
              accelTriggerVotes+=params.getInt(key2+".TriggerVotes",1);
            }

            contributors+=key2+"~";

            if (details2.time>triggerTime) triggerTime=details2.time;
          }
          else
          {
            if (details2.time>=windowTestInterval)
            {
              if (details2.type!=0)
              {
                accelDetriggerVotes+=params.getInt(key2+".DetriggerVotes",1);
              }
              contributors+=key2+"~";
            }
          }
        }

        votesToTest=accelTriggerVotes;
      }
    }

    // Test now for trigger verdict by comparing votes to threshold.

    if (((calcWhat==0)&&(votesToTest>=1))||(_keyboardTrigger!=0))
    {
      boolean keyboardTrigger=false;

      if (_keyboardTrigger!=0)
      {
        keyboardTrigger=true;
        triggerTime=_keyboardTrigger;
        _keyboardTrigger=0;
      }

      // Skip while shutting down or before the pre-event buffer is ready.

      if (isShutdownPending()||
          PowerCycleMgr.isPowerCycledShutdown()||
          (!DataIntegrator.isPreEventBufferReady()))
      {
        return;
      }

      SMARTSData sdSummary=new SMARTSData(null,triggerTime,0,
                                          0,"");
      sdSummary.getParams().setValue("Current.Voter",getName());
      sdSummary.getParams().setValue(getName()+".Contributors",contributors);
      SDManipulator.setTriggered(sdSummary,true);
      SDManipulator.setKbTriggered(sdSummary,keyboardTrigger);
      SDManipulator.setNwTriggered(sdSummary,false);

      // Broadcast only when this level raises the highest trigger. Keyboard (calcWhat -1) never
      // broadcasts. Argv2 is "1" for accel and level+1 for drift.
      if ((highestTrigger()<level)&&(calcWhat>=0))
      {
        Parameters params=new Parameters();
        params.setValue("Argc","4");
        params.setValue("Argv0","OASIS");
        params.setValue("Argv1","Trigger");
        params.setValue("Argv2",""+(calcWhat+1));
        params.setValue("Argv3",contributors);

        broadcast(params);
      }

      // The accel/keyboard path republishes a trigger on every qualifying sweep, even if the level
      // is already on.
      setTriggered(level);

      _triggerTime=triggerTime;

      if (keyboardTrigger)
      {
        UserMsg.info(getName()+": Keyboard triggered" + " at data stream time: " +
                     (new GMTCalendar(_triggerTime)).toString());
      }
      else
      {
        UserMsg.info(getName()+": System triggered (level "+(level+1)+") " + "at data stream time: " +
                     (new GMTCalendar(_triggerTime)).toString());
      }

      publishOutput(sdSummary);
    }

    // Process the drift votes to assert a trigger.

    else if ((calcWhat>0)&&(votesToTest>=_driftVotes[level-1]))
    {
      boolean keyboardTrigger=false;

      if (_keyboardTrigger!=0)
      {
        keyboardTrigger=true;
        triggerTime=_keyboardTrigger;
        _keyboardTrigger=0;
      }

      if ((highestTrigger()<level)&&
          (!isShutdownPending())&&
          (!PowerCycleMgr.isPowerCycledShutdown())&&
          (DataIntegrator.isPreEventBufferReady()))
      {
        setTriggered(level);

        SMARTSData sdSummary=new SMARTSData(null,triggerTime,0,
                                            0,"");
        sdSummary.getParams().setValue("Current.Voter",getName());
        sdSummary.getParams().setValue(getName()+".Contributors",contributors);
        SDManipulator.setTriggered(sdSummary,true);
        SDManipulator.setKbTriggered(sdSummary,keyboardTrigger);
        SDManipulator.setNwTriggered(sdSummary,false);

        if (calcWhat>=0)
        {
          Parameters params=new Parameters();
          params.setValue("Argc","4");
          params.setValue("Argv0","OASIS");
          params.setValue("Argv1","Trigger");
          params.setValue("Argv2",""+(calcWhat+1));
          params.setValue("Argv3",contributors);

          broadcast(params);
        }

        _triggerTime=triggerTime;

        if (keyboardTrigger)
        {
          UserMsg.info(getName()+": Keyboard triggered" + " at data stream time: " +
                       (new GMTCalendar(_triggerTime)).toString());
        }
        else
        {
          UserMsg.info(getName()+": System triggered (level "+(level+1)+") " + "at data stream time: " +
                       (new GMTCalendar(_triggerTime)).toString());
        }

        publishOutput(sdSummary);
      }
    }
    else if (_triggerMask!=0)
    {
      // Any sweep short of a trigger clears its level's bit. The detrigger goes out only once
      // every bit is clear.
      clearTriggered(level);

      if (_triggerMask==0)
      {
        // There is no current trigger on, so deliver the detrigger.

        SMARTSData sdSummary=new SMARTSData(null,_latestTime,sd.getSPS(),
                                            sd.getChNumber(),
                                            sd.getDigitizerId());
        SDManipulator.setTriggered(sdSummary,false);
        // Params remain empty.

        UserMsg.info(getName()+": System detriggered" + " at data stream time: " +
                     (new GMTCalendar(_latestTime)).toString()+
                     ", duration: "+(_latestTime-_triggerTime)+"ms");

        // Zero means no trigger is running. The duration above is measured from _triggerTime.
        _triggerTime=0;

        publishOutput(sdSummary);
      }
    }
  }

  /** Set the high level trigger status. */
  void setTriggered(int level)
  {
    // Bit 0 is the keyboard/accel level. Bits 1-3 are drift levels 1-3 after sorting.
    _triggerMask|=(1<<level);
  }

  /** Clear the high level trigger status. */
  void clearTriggered(int level)
  {
    _triggerMask&=~(1<<level);
  }

  /** Return the highest level trigger that is on, or -1 if none is. */
  int highestTrigger()
  {
    // Scans down from bit 5, above the highest level used, and yields -1 when no bit is set.
    int t=5;
    while ((t>=0)&&((_triggerMask&(1<<t))==0)) t--;
    return t;
  }

  /** Process configuration parameters broadcast. */
  protected void onBroadcast(Parameters config)
  {
    String cmd=config.getValue("Argv0","none");

    if (cmd.equalsIgnoreCase("KBTRI"))
    {
      // KBTRI seconds default to 1, and values below 1 are raised to 1.
      int testCount=config.getInt("Argv1",1);

      if (testCount<1)
      {
        testCount=1;
      }

      _kbTriggerSecs=testCount;
      // The end time is computed on the next qualifying block, not here.
      _kbTriggerSetTimes=true;
    }
  }

  public String getCategory()
  {
    return "OASISDriftTrigger";
  }

  public final boolean requiresRegistration()
  {
    return true;
  }
}
