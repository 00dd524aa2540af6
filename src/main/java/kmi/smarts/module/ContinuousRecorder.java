package kmi.smarts.module;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.PowerCycleSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * ContinuousRecorder forms waveforms into a continuous file-length record.
 * It republishes each group of channel readings and issues an EOF marker
 * whenever a file of the configured duration is complete.
 */

public class ContinuousRecorder extends SMARTSModule
{
  /**
   * The configured file length, in ready channel groups. _fileDurationSec is the current target
   * and holds the TossFirstData count while startup data is tossed.
   */
  private int _fileDurationParam = 0;
  private int _fileDurationSec = 0;
  private int _nArrivals = 0;         // Number of readings arriving on the input
  private int _nChSubscribedTo = 0;   // Number of input channels
  private int _nChannels = 0;         // Actual number of channels
  private int _tossedData = 0;        // Do we need to toss any data at the startup?
  private boolean _ignoringAtStartup = false;
  /**
   * This is read from config in seconds and holds milliseconds, or zero, after
   * determineDataLineup.
   */
  private int _FileBegins = 0;
  private long _extractTime = 0;
  private SMARTSData[] _chData = null; // Arriving data
  private String[] _chIDs = null;     // Array of Channel IDs
  private boolean _dataInitiallyLinedUp = false; // Set once all channel start times have matched
  private long _oldStartTime = 0;
  private long _oldEndTime = 0;
  private long _newStartTime = 0;
  private long _newEndTime = 0;
  private boolean _powerCycledMode = false; // default to non-continuous mode
  private boolean _firstSlice = true;
  private boolean _oneShot = false; // stop counting once the FileDurationSec is reached
  private boolean _requestCRFlush = false;
  private int _ngroupsPublished = 0;
  private long _lastNoSpaceMsgTime = 0L;

  protected void onCreate() throws SMARTSException
  {
    _ngroupsPublished = 0;
  }

  /**
   * Settings are reread from config on each call, so scaling _FileBegins does not accumulate. A
   * boundary setting overrides ExtractTime.
   */
  protected void determineDataLineup(boolean startFresh)
  {
    _tossedData = getConfig().getInt("TossFirstData", 0);
    _FileBegins = getConfig().getInt("FileBegins", 0);
    _extractTime = getConfig().getLong("ExtractTime", 0L);

    // In power cycled mode any value other than 3600, including 0, becomes 3600. Files then align
    // on 3600 s unless startFresh clears it.
    _FileBegins = adjustDurationForPCyc( _FileBegins );

    if(startFresh == true)
    {
     _tossedData = 0;
     _FileBegins = 0;
     _extractTime = 0;
    }

    _ignoringAtStartup = false;

    // Set FileDurationsec to be TossedData data for now!
    if(_tossedData == 0)
      _fileDurationSec = _fileDurationParam; // Initial state!
    else
    {
      _fileDurationSec = _tossedData;
      _ignoringAtStartup = true;
    }//endif tossed data

    // If Force align on a certain boundary then set extract time to zero!
    if(_FileBegins != 0)
    {
      // For example, 900 becomes 900000, matching nominal start times in milliseconds.
      _FileBegins *= 1000;// For easy calculation
      _extractTime = 0;
      _ignoringAtStartup = true; // till the boundary time is reached for the first time!
    }

    if(_extractTime != 0L)
    {
      _FileBegins = 0;
      _ignoringAtStartup = true;
    }//endif extract time
  }// End of determineDataLineup()

  int adjustDurationForPCyc(int fileDur)
  {
    if(fileDur != 3600 && _powerCycledMode)
      {
      UserMsg.info(getName() + " In Power Cycled mode, duration forced to 3600");
      fileDur = 3600;
      }
  return fileDur;
  }// adjustDurationForPCyc

  protected void onInit()
  {
    _nChannels = getLiveChannels();
    _fileDurationParam = getConfig().getInt("FileDurationSec", 900);
    _nChSubscribedTo = getConfig().getInt("NChSubscribedTo", _nChannels);
    // Either Module indicates that hardware is powercycled
    boolean powerCycledOverride = getHardwareConfig().getBoolean("PowerCycledMode", false);
    _powerCycledMode = getHardwareConfig().getBoolean("PowerCycled", powerCycledOverride);
    _oneShot = getConfig().getBoolean("OneShot", false);

    // Disable power cycled mode if the saved state could not be restored
    if(PowerCycleSupport.stateRestoreError()) _powerCycledMode = false;

    // AgeDelay is configured in minutes and stored in milliseconds
    long ageDelay = getConfig().getLong("AgeDelay", 0L);
    // This converts minutes to milliseconds, e.g. 5 becomes 300000.
    ageDelay *= 1000L;
    ageDelay *= 60L;

    if(ageDelay > 0L)
      RuntimeParams.getParams().setValue("AgeDelay", "" + ageDelay);

    _fileDurationParam = adjustDurationForPCyc( _fileDurationParam );

    // For startup, but no reset between processes set lineup to the
    // recorded start and end times, force first EOF at the end time.
    boolean doRestart = false;
    // Counting resumes from the recorded span, one arrival per 1000 ms. A start of 0 and an end of
    // 59000 count as 60 arrivals already in the file.
    if( _powerCycledMode && _oldStartTime > 0L && _oldEndTime > _oldStartTime )
      {
      // Don't disrupt normal sequence completely
      _nArrivals = (int)((_oldEndTime - _oldStartTime)/1000L) + 1;
      _newStartTime = _oldStartTime;
      _newEndTime = _oldEndTime;
      _FileBegins = 0; // reset the matching boundary filter!
      _tossedData = 0; // reset any tossed data
      _extractTime = 0;
      // Only the module-level PowerCycledMode override starts the lineup fresh, dropping toss,
      // boundary and extract settings.
      if( powerCycledOverride ) doRestart = true;
      }
    determineDataLineup(doRestart);

    // The Channel array must be the number of channels subscribes to rather than
    // the number of channels actually on disk.
    _chData = new SMARTSData[_nChSubscribedTo];
    _chIDs = new String[_nChSubscribedTo];
    clearChData();
    _dataInitiallyLinedUp = false;

    setReadyForShutdown();
  } // End of onInit()

  /**
   * The final EOF is skipped in power cycled mode only while both span times are nonzero.
   */
  protected void onQuit()
    {
     // Don't send EOF in power cycled mode, unless there is no data stored
     if( !_powerCycledMode || _newStartTime <= 0L || _newEndTime <= 0L )
        publishEOF();
     }

  protected void onShutdownPending()
   {
    }

  protected void onBroadcast(Parameters p)
  {
    if(p.getValue("Argv0", "none").equalsIgnoreCase("CRFLUSH"))
    {
      // Outside power cycled mode a flush is accepted only after lineup, once startup ignoring has
      // ended and before quit.
      if( _powerCycledMode || ( (_dataInitiallyLinedUp && !_ignoringAtStartup) && !isQuit() ) )
         _requestCRFlush = true;
    }
  }//end of onBroadcast()

  protected void onFirstArrival(String publisherName, SMARTSData data)
  {
  // The arrays are resized from the runtime channel count minus offline channels, replacing the
  // sizes set in onInit.
  _nChannels = RuntimeParams.getParams().getInt("NChannels", 1)
              -Misc.atoi(RuntimeParams.getParam("NOfflineChannels","0"));
  _nChSubscribedTo = _nChannels;

  _chData = new SMARTSData[_nChSubscribedTo];
  _chIDs = new String[_nChSubscribedTo];
  clearChData();

  // Initial marker publish
  SMARTSData d = new SMARTSData();
  // Do not send EOF markers in power cycled mode
  SDManipulator.setContinuousMarker(d);
  // The continuous marker is always set. The same record carries an EOF marker only outside power
  // cycled mode.
  if( !_powerCycledMode )
    SDManipulator.setEOFMarker(d);
  publishOutput(d);
  }

  protected final void onArrival(String publisherName, SMARTSData data)
  {
    if(isQuit())
      return;


    // Store the input into the correct array
    synchronized(this)
    {
    int arrayPos = -1;
    // A new ID claims the first empty slot, so slot order is first-arrival order. The reading is
    // dropped when every slot holds another ID, or when _nChSubscribedTo is 0 after a one-shot
    // EOF.
    for(int n = 0; n < _nChSubscribedTo; n++)
    {
      if( _chIDs[n] == null)
      {
        _chIDs[n] = data.getUniqId();
        arrayPos  = n;
        break;
      }
      else if( _chIDs[n].equals(data.getUniqId()) )
      {
        arrayPos = n;
        break;
      }
    }

    if(arrayPos < 0)
    {
    return;
    }
    else
      _chData[arrayPos] = data;


   // Count this arrival and decide whether to save it
   if(isChDataReady())
     {
     // Space is checked only before the first group of a file. A group arriving below DataCushion
     // is discarded.
     if(_nArrivals == 0
      && JSupport.getDiskKBAvailable(FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir",""))) < RuntimeParams.getParams().getInt("DataCushion", 0) )
       {
       long now = System.currentTimeMillis();
       if(now - _lastNoSpaceMsgTime >= 1800000L)
         {
         UserMsg.error("No space left for new events");
         _lastNoSpaceMsgTime = now;
         }
       clearChData();
       return;
       }

     // Keep or toss the data based on initial setting & lineups
     if(_ignoringAtStartup == true)
     {
       // force aligned check
       if( _tossedData == 0 && _FileBegins !=0 )
       {
         // When the file length equals the boundary, counting starts at once at the position
         // within the current file. A start of 4530000 ms with 900 s gives 30, so the EOF follows
         // the group at 5399000.
         if(_fileDurationSec ==(_FileBegins/1000) )
         {
           _nArrivals = (int)(_chData[0].getNominalStartTime()/1000 % _fileDurationSec);
           _ignoringAtStartup = false;
         }
         else
         {
           // Verifiying on the boundary
           _nArrivals = 0;
           // Otherwise this waits for a start time exactly on the boundary. With 3600 s only
           // 7200000, 10800000, and so on qualify.
           if(_chData[0].getNominalStartTime()%_FileBegins == 0)
           {
             if(isDebugMask(1)) UserMsg.debug(getName() + " Aligned at time " + _chData[0].getNominalStartTime() );
             _ignoringAtStartup = false;
           }
           else if(isDebugMask(1) && !_firstSlice
                   && _chData[0].getNominalStartTime()%_FileBegins <= 30L )
           {
           UserMsg.debug(getName() + " Ignoring at time " + _chData[0].getNominalStartTime() );
           }//end if notDebugging
         }//end if else simplebool
       }// end if tosseed ==  0 && FileBegins !=0

     // A nonzero toss count runs first; this check waits until _tossedData is reset.
     if(_tossedData == 0 && _extractTime != 0L)
     {
       _nArrivals = 0;
       // Start once the data reaches the extract time
       if(_chData[0].getNominalStartTime()>= _extractTime)
       {
        UserMsg.log(getName() + " Aligned at time " + _chData[0].getNominalStartTime() );
        _ignoringAtStartup = false;
       }
     }// if Extract Time Matches data!
    }// end if ignoring at startup

    if(_ignoringAtStartup == false)
     {
       // This is nonzero only until the first stored group after a resumed span.
       if(_oldEndTime > 0L)
       {
         //reset EOF time if data is not continuous
         if(_chData[0].getNominalStartTime() - _oldEndTime > 1000L )
          {
          publishEOF();
          _nArrivals = 0;
          _firstSlice = false;
          determineDataLineup( false );
          if(_ignoringAtStartup)
            {
            clearChData();
            _oldEndTime = 0;
            return;
            }
          }

         //This is a previous record, skip it
         if( _chData[0].getNominalStartTime() <= _oldEndTime )
         {
          clearChData();
          return;
         }

         _oldEndTime = 0L;
         }

       storeChData();

       if( _newStartTime == 0L )
         {
          _newStartTime = _chData[0].getNominalStartTime();
         }
       _newEndTime = _chData[0].getNominalStartTime();
       }

     clearChData();

     // While tossing, the count targets the toss length. TossFirstData 5 discards five ready
     // groups, after which files use FileDurationSec.
     if(++_nArrivals >= _fileDurationSec )
       {
      if(!_ignoringAtStartup)
       {
       publishEOF();
       _firstSlice = false;
       // With a boundary or an extract time set, each new file passes the lineup check again.
       if(_FileBegins != 0)
       { _ignoringAtStartup = true; }
       if(_extractTime != 0)
       {_ignoringAtStartup = true;}
      }
      else  // if actually EOF, start counting again!
      {
       // reset fileDuration & tossed data
        _fileDurationSec = _fileDurationParam;
        _tossedData = 0;
        if( _FileBegins == 0 && _extractTime == 0 )
           _ignoringAtStartup = false;
      }
       _nArrivals = 0;
     }// end endofFile check
     if(_requestCRFlush)
       {
       // With nothing counted, a flush publishes only in power cycled mode. _nArrivals is not
       // reset here.
       if(_nArrivals > 0 || _powerCycledMode )
         {
         publishEOF();
         _firstSlice = false;
        }
       _requestCRFlush = false;
       }
    }// if ChDataisReady
    }// end synch block
  } // End of onArrival()

  /**
   * This clears the span that onQuit checks. It also runs inside onArrival's synchronized block,
   * on the same monitor.
   */
  private synchronized void publishEOF()
    {
    SMARTSData d = new SMARTSData();
    SDManipulator.setEOFMarker(d);
    publishOutput(d);
    _newStartTime = 0L;
    _newEndTime = 0L;
    // After this, onArrival finds no slot, so nothing more is recorded.
    if( _oneShot ) _nChSubscribedTo = 0; // Don't record any more data
    if(isDebugMask(1)) UserMsg.debug(getName() + " EOF marker sent.");
    } // End of publishEOF()

  // Clear the reading store
  private void clearChData()
  {
  for(int n = 0; n < _chData.length; n++)
     _chData[n] = null;
  }

  /**
   * Until one complete group has equal start times on every channel, that group stays buffered and
   * later arrivals overwrite slots. After the first match, start times are no longer compared.
   */
  private boolean isChDataReady()
  {
  for(int n = 0; n < _chData.length; n++)
    {
    if(_chData[n] == null ) return false;
    if(_dataInitiallyLinedUp == false )
    {
    // Verify all the start times are the same before continuing
    if(_chData[0].getNominalStartTime() != _chData[n].getNominalStartTime())
       return false;
    }
    }
   _dataInitiallyLinedUp = true;
  return true;
  }// End of isChDataReady()

  // All channels ready to be saved
  private void storeChData()
  {
  for(int n = 0; n < _chData.length; n++)
     publishOutput(_chData[n]);
  _ngroupsPublished++;
  }// end of storeChData

  public String getCategory()
  {
    return "Recorder";
  }// End of getCategory()
}
