/*
 * Buffers incoming SMARTSData records per channel in temporary files, then reads them back to
 * publish peak acceleration, peak drift, drift ratio and up to two spectral accelerations as
 * runtime parameters. onArrival starts a session through open() on the first record and gives each
 * unique id a slot. It serializes each record to that slot's file. An EOF marker or onDisable
 * calls close(), which runs finishProcessing to sort the slots, compute the statistics and delete
 * the files. Separately, onBroadcast tracks the highest trigger level seen and publishes its
 * configured text.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import kmi.seismic.PJennSpec;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class OASISStatistics extends SMARTSModule
{
/**
 * Nothing is prepared here; the channel count and level texts are set in onInit.
 */
protected void onCreate() throws SMARTSException
   {
   }

/**
 * The live channel count read here fixes the size of every per-slot array that open() allocates
 * later.
 */
protected void onInit()
   {
   _nChannels = getLiveChannels();
   _level = new String[5];
   // _level must exist before this call, because rereadDynamicParameters fills its five entries.
   rereadDynamicParameters();
   _opened = false;
   RuntimeParams.setParam ("OASISLevelText", _level[0]);
   setReadyForShutdown();
   }

/**
 * Starts a fresh session and returns false only when a shutdown is pending. Per-slot temp paths
 * are built from the module name and slot number, e.g. module "M" slot 2 gives "M_C2.sumtmp" in
 * the KMI temp directory.
 */
private boolean open()
   {
   boolean success = false;
   // Any open session is summarized first, so its temp files are read before the arrays that name
   // them are replaced.
   close();
   if (isShutdownPending())
      return (success);
   if (isConfigChanged())
      rereadDynamicParameters();
   if (isDebugMask (4))
      UserMsg.debug (getName() + ": Opening.");
   _tempFileName = new String[_nChannels];
   _uniqueIds = new String[_nChannels];
   _outStream = new ObjectOutputStream[_nChannels];
   _sdCount = new int[_nChannels];
   _writeFailed = new boolean[_nChannels];
   for (int i = 0; i < _nChannels; i++)
      {
      _tempFileName[i] = FileUtil.getKMITempDir();
      // The separator is added only when missing, so the path never gets a doubled separator.
      if (!(_tempFileName[i].endsWith (File.separator)))
         _tempFileName[i] += File.separator;
      _tempFileName[i] += (getName() + "_C" + i + ".sumtmp");
      _outStream[i] = null;
      _uniqueIds[i] = null;
      _sdCount[i] = 0;
      }
   // These caches are rebuilt per session, so config or sample rates from an earlier session are
   // not reused.
   _nphysChannels = new Hashtable();
   _firstDriftChannel = new Hashtable();
   _sampleRates = new Hashtable();
   _stationNames = new Hashtable();
   _channelNumbers = new Hashtable();
   // Clearing the spectra results keeps a session in which no configured spectra channel arrives
   // from reporting the previous session's values.
   RuntimeParams.setParam ("OASISSA1", null);
   RuntimeParams.setParam ("OASISSA2", null);
   _opened = true;
   return (_opened);
   }

/**
 * Acts only on an open session; _opened is set after allocation in open(), so finishProcessing
 * never sees unallocated arrays.
 */
private void close()
   {
   if (_opened)
      {
      finishProcessing();
      _opened = false;
      if (isDebugMask (4))
         UserMsg.debug (getName() + ": Closing.");
      }
   }

public void onDisable()
   {
   close();
   }

public String getCategory()
   {
   return ("OASISStatistics");
   }

/**
 * Trigger only raises _triggerLevel, so triggers at 2 then 1 leave it at 2; only AlarmReset lowers
 * it to 0. Any OASIS broadcast republishes the level text, indexing the five-entry _level array
 * with the current level.
 */
protected void onBroadcast (Parameters params)
   {
   if (params.getValue ("Argv0", "none").equalsIgnoreCase ("OASIS"))
      {
      if (params.getValue ("Argv1", "none").equalsIgnoreCase ("Trigger"))
         {
         int newLevel = Misc.atoi (params.getValue ("Argv2", "none"));
         if (_triggerLevel < newLevel)
            _triggerLevel = newLevel;
         }
      if (params.getValue ("Argv1", "none").equalsIgnoreCase ("AlarmReset"))
         _triggerLevel = 0;
      RuntimeParams.setParam ("OASISLevelText", _level[_triggerLevel]);
      }
   }

protected void onArrival (String originalSourceName, SMARTSData sd)
   {
   // The end-of-stream marker finishes the session, which computes and publishes all statistics.
   if (SDManipulator.isEOFMarker (sd))
      {
      close();
      return;
      }
   // Trigger info is stored even when the module is disabled; finishProcessing clears it at the
   // end of a session.
   if (SDManipulator.isSysTriggerInfo (sd))
      {
      _trigInfo = sd.getParams();
      return;
      }
   if (!isEnabled())
      return;
   // Session state is opened and written under the module's lock.
   synchronized (this)
      {
      if (!_opened)
         if (!open())
            return;
      String dId = sd.getDigitizerId();
      int chNum = sd.getChNumber();
      if (isDebugMask (1))
         UserMsg.debug (getName() + ": Data arrival from " + dId + ", ch" + chNum);
      // Station settings are fetched once per digitizer per session and cached as strings. The
      // defaults are "0" physical channels and a first drift channel of "32000".
      if (_nphysChannels.get (dId) == null)
         _nphysChannels.put (dId, RuntimeParams.getParams().getValue (ParamsList.tokenize ("$sta$.NPhysicalChannels", "sta", dId), "0"));
      if (_firstDriftChannel.get (dId) == null)
         _firstDriftChannel.put (dId, RuntimeParams.getParams().getValue (ParamsList.tokenize ("$sta$.FirstDriftChannel", "sta", dId), "32000"));
      // Rate, station and channel are cached on an id's first arrival only, so later changes
      // within the session are ignored. The station is stored before a slot is claimed, so every
      // filled slot has a station name.
      if (_sampleRates.get(sd.getUniqId()) == null)
         _sampleRates.put (sd.getUniqId(), "" + sd.getSPS());
      if (_stationNames.get(sd.getUniqId()) == null)
         _stationNames.put (sd.getUniqId(), dId);
      if (_channelNumbers.get(sd.getUniqId()) == null)
         _channelNumbers.put (sd.getUniqId(), "" + chNum);
      // Slots fill in order. The first matching slot is reused, otherwise the first empty one is
      // claimed. If every slot holds another id, index stays -1 and the record is dropped.
      int index = -1;
      for (int i = 0; i < _nChannels; i++)
         {
         if (_uniqueIds[i] == null)
            {
            index = i;
            _uniqueIds[i] = sd.getUniqId();
            break;
            }
         if (_uniqueIds[i].equals(sd.getUniqId()))
            {
            index = i;
            break;
            }
         }
      if (index >= 0)
         {
         // The stream opens on a slot's first record. If opening fails it stays null, and the next
         // record retries with the count reset to 0.
         if (_outStream[index] == null)
            {
            try
               {
               _outStream[index] = new ObjectOutputStream (new FileOutputStream (_tempFileName[index]));
               }
            catch (IOException ioe)
               {
               }
            _sdCount[index] = 0;
            }
         if ((_outStream[index] != null) && !_writeFailed[index])
            {
            try
               {
               _outStream[index].writeObject (sd);
               // The count rises only after a successful write, so it equals the number of objects
               // finishProcessing reads back.
               _sdCount[index]++;
               }
            catch (IOException ioe)
               {
               // Later records are not written, so the stored count matches the readable records.
               _writeFailed[index] = true;
               UserMsg.error (getName() + ": Write to " + _tempFileName[index] + " failed, statistics for "
                  + _uniqueIds[index] + " use the first " + _sdCount[index] + " records: " + ioe.getMessage());
               }
            }
         }
      }
   }

/**
 * Level 0 is always "None", and levels 1 to 4 default to their own key names. Spectra entries are
 * compacted: index advances only for a set channel with a positive period. For example, with
 * SpectraChan1 unset and SpectraChan2 "X", entry 0 becomes "X" and _spectraCount is 1. Damping
 * defaults to 5.0 and is divided by 100 when used.
 */
protected void rereadDynamicParameters()
   {
   _level[0] = "None";
   _level[1] = getConfig().getValue ("Level1", "Level1");
   _level[2] = getConfig().getValue ("Level2", "Level2");
   _level[3] = getConfig().getValue ("Level3", "Level3");
   _level[4] = getConfig().getValue ("Level4", "Level4");
   _spectraChan = new String[2];
   _spectraDamping = new double[2];
   _spectraDamping[0] = 0.0;
   _spectraDamping[1] = 0.0;
   _spectraPeriod = new double[2];
   _spectraPeriod[0] = 1.0;
   _spectraPeriod[1] = 1.0;
   _spectraCount = 0;
   int index = 0;
   _spectraChan[0] = null;
   _spectraChan[1] = null;
   _spectraChan[index] = getConfig().getValue ("SpectraChan1", null);
   if (_spectraChan[index] != null)
      {
      _spectraDamping[index] = getConfig().getDouble ("SpectraDamping1", 5.0);
      _spectraPeriod[index] = getConfig().getDouble ("SpectraPeriod1", 1.0);
      if (_spectraPeriod[index] > 0.0)
         index++;
      }
   _spectraChan[index] = getConfig().getValue ("SpectraChan2", null);
   if (_spectraChan[index] != null)
      {
      _spectraDamping[index] = getConfig().getDouble ("SpectraDamping2", 5.0);
      _spectraPeriod[index] = getConfig().getDouble ("SpectraPeriod2", 1.0);
      if (_spectraPeriod[index] > 0.0)
         index++;
      }
   _spectraCount = index;
   }

/** Summarize the data received so far into runtime parameters. */
protected void finishProcessing()
   {
   // Close the write streams
   for (int i = 0; i < _nChannels; i++)
      {
      if (_outStream[i] != null)
         {
         try
            {
            // Closing each stream completes the file before it is reopened for reading below.
            _outStream[i].close();
            }
         catch (IOException ioe)
            {
            }
         _outStream[i] = null;
         }
      }
   // Sort the channels based on station name followed by channel number
   String[] sortedIds = new String[_nChannels];
   for (int i = 0; i < _nChannels; i++)
      sortedIds[i] = _uniqueIds[i];
   // A bubble sort that restarts its scan after every swap, e.g. (B,1),(A,3),(A,2) ends as
   // (A,2),(A,3),(B,1). A null station on either side ends the scan, and nulls sit only in the
   // unfilled tail slots.
   boolean changeMade = true;
   while (changeMade)
      {
      changeMade = false;
      for (int i = 0; i < (_nChannels - 1); i++)
         {
         boolean doSwap = false;
         String station1 = (String) _stationNames.get(sortedIds[i]);
         String station2 = (String) _stationNames.get(sortedIds[i + 1]);
         if ((station1 == null) || (station2 == null))
            break;
         int chnum1 = Misc.atoi ((String) _channelNumbers.get(sortedIds[i]));
         int chnum2 = Misc.atoi ((String) _channelNumbers.get(sortedIds[i + 1]));
         if (station1.compareTo(station2) > 0)
            doSwap = true;
         else if ((station1.compareTo(station2) == 0) && (chnum1 > chnum2))
            doSwap = true;
         if (doSwap)
            {
            String temp = sortedIds[i];
            sortedIds[i] = sortedIds[i + 1];
            sortedIds[i + 1] = temp;
            changeMade = true;
            break;
            }
         }
      }
   // For each channel received
   int maxSamples = 0;
   double maxPGA = 0.0;
   double maxDrift = 0.0;
   double maxDriftRatio = 0.0;
   for (int mainIndex = 0; mainIndex < _nChannels; mainIndex++)
      {
      String uid = sortedIds[mainIndex];
      if (uid == null)
         continue;
      int sps = 0;
      String spsStr = (String) _sampleRates.get(uid);
      if (spsStr != null)
         sps = Misc.atoi (spsStr);
      else
         continue;
	   // Maps the sorted id back to its slot to find its temp file and record count.
	   int index = -1;
	   for (int i = 0; i < _nChannels; i++)
	      if (uid.equals(_uniqueIds[i]))
	         {
	         index = i;
	         break;
	         }
	   if (index < 0)
	      continue;
      // Calculate statistics
      if (maxSamples < _sdCount[index])
         maxSamples = _sdCount[index];
      // The buffer holds sps samples per stored record, filled contiguously. Records that cannot
      // be read leave their part zero.
      double[] buffer = new double[sps * _sdCount[index]];
      ObjectInputStream inStream = null;
      try
         {
         inStream = new ObjectInputStream (new FileInputStream (_tempFileName[index]));
		   int offset = 0;
		   for (int i = 0; i < _sdCount[index]; i++)
		      {
		      SMARTSData sd = null;
            try
               {
               sd = (SMARTSData) inStream.readObject ();
               }
            catch (ClassNotFoundException cnfe)
               {
               break;
               }
            catch (IOException ioe)
               {
               break;
               }
		      for (int j = 0; j < sd.getNSamples(); j++)
		         buffer[offset + j] = sd.getSamples()[j];
		      offset += sd.getNSamples();
		      }
		   try
		      {
		      inStream.close ();
		      }
	      catch (IOException ioe)
	         {
	         }
		   DataSet ds = new DataSet (buffer);
		   String station = (String) _stationNames.get(uid);
		   if (station != null)
		      {
		      int chnum = Misc.atoi ((String) _channelNumbers.get(uid));
		      // With the defaults, fact = 2.5 / 8388608 / 1.25 ≈ 2.384e-7 per count. A peak of
		      // 1,000,000 counts then gives a PGA of about 233.8.
		      double countsPerVolt = RuntimeParams.getParams().getDouble (
		         ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.FullScaleADCCounts", "sta", station), "ch", "" + chnum), 8388608.0);
		      double inputVoltage = RuntimeParams.getParams().getDouble (
		         ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.FullScale", "sta", station), "ch", "" + chnum), 2.5);
		      double sensitivity = RuntimeParams.getParams().getDouble (
		         ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Sensitivity", "sta", station), "ch", "" + chnum), 1.25);
		      // Removing the mean first keeps a constant offset from inflating the absolute peak.
		      ds.removeMean();
		      double fact = inputVoltage / countsPerVolt / sensitivity;
		      double delta = 1.0 / sps;
		      // If this is an acceleration channel
		      if (chnum <= Misc.atoi ((String) _nphysChannels.get(station)))
		         {
		         double pga = fact * 980.665 * ds.absPeak();
		         if (maxPGA < pga)
		            maxPGA = pga;
		         RuntimeParams.setParam (uid + ".PGA", Misc.places (pga, 6));
		         String chId = RuntimeParams.getParams().getValue (
		            ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.Id", "sta", station), "ch", "" + chnum), null);
		         for (int i = 0; i < _spectraCount; i++)
		            {
		            // If the configured spectra channel is this channel
		            if ((_spectraChan[i] != null) && (chId != null) && _spectraChan[i].equalsIgnoreCase (chId))
				         {
				         double[] period = new double[1];
				         // The configured period is inverted here. Period 0.5 gives 2.0, and at
				         // 100 sps (delta 0.01) numPad = 100 + 50 = 150 trailing zeros.
				         period[0] = 1.0 / _spectraPeriod[i];
                     double[] damping = new double[1];
                     damping[0] = _spectraDamping[i] / 100.0;
                     int numPad = (int) (2.0 / period[0] / delta) + 50; //add 50 points after the record
				         double[] accArray = new double[buffer.length + numPad];
                     for (int j = 0; j < accArray.length; j++)
                        accArray[j] = 0.0;
                     for (int j = 0; j < buffer.length; j++)
                        accArray[j] = buffer[j] * fact;
                     // Compute spectra
                     double[] peak = new double[1];
                     double[] sdisp = new double[1];
                     double [] sa = new double[1];
                     double [] svel = new double[1];
                     double [] tperiod = new double[1];
                     double [] time_sa = new double[1];
                     double [] sdisp_peak = new double[1];
                     double [] time_sd = new double[1];
				         // Only buffer.length samples are passed as the record length, and the
				         // results come back in one-element arrays. sa[0] is published under the
				         // entry's position, OASISSA1 or OASISSA2.
				         PJennSpec.process (accArray, buffer.length, delta, 20.0, damping, 1, period, 1,
				         	peak, sdisp, sa, svel, tperiod, time_sa, sdisp_peak, time_sd);
		               RuntimeParams.setParam ("OASISSA" + (i + 1), Misc.places (sa[0], 6));
		               }
		            }
		         }
		      // If this is a drift channel
		      if (chnum >= Misc.atoi ((String) _firstDriftChannel.get(station)))
		         {
		         // Same scaling as PGA, but multiplied by delta squared, which is 1e-4 at 100 sps.
		         double drift = fact * 980.665 * delta * delta * ds.absPeak();
		         if (maxDrift < drift)
		            maxDrift = drift;
		         RuntimeParams.setParam (uid + ".PeakDrift", Misc.places (drift, 6));
		         double storyHeight = RuntimeParams.getParams().getDouble (
		            ParamsList.tokenize (ParamsList.tokenize ("$sta$.ch$ch$.InterStoryOffset", "sta", station), "ch", "" + chnum), 0.0);
		         // A ratio is produced only for a positive configured offset. For example, drift
		         // 0.5 over offset 300 gives 0.1667 after the ×100.
		         if (storyHeight > 0.0)
		            {
		            double driftRatio = drift / storyHeight * 100.0;
		            if (maxDriftRatio < driftRatio)
		               maxDriftRatio = driftRatio;
		            RuntimeParams.setParam (uid + ".PeakDriftRatio", Misc.places (driftRatio, 6));
		            }
		         }
		      }
      }
      catch (IOException ioe)
	      {
	      // Skipping to the next channel here also skips the delete, so this slot's temp file
	      // stays on disk.
	      continue;
	      }
		(new File (_tempFileName[index])).delete();
      }
   // The largest record count of any channel is published as the duration, and each maximum stays
   // 0.0 when no channel qualified.
   RuntimeParams.setParam ("OASISDurationSecs", "" + maxSamples);
   RuntimeParams.setParam ("OASISMaxPGA", Misc.places (maxPGA, 6));
   RuntimeParams.setParam ("OASISMaxDrift", Misc.places (maxDrift, 6));
   RuntimeParams.setParam ("OASISMaxDriftRatio", Misc.places (maxDriftRatio, 6));
   _trigInfo = null;
   }

protected long _earliestTime = Long.MAX_VALUE;
protected long _latestTime = Long.MIN_VALUE;
/**
 * Per-slot arrays are all indexed by the slot number chosen in onArrival and reallocated by each
 * open().
 */
protected String[] _tempFileName = null;
protected ObjectOutputStream[] _outStream = null;
protected String[] _uniqueIds = null;
protected int[] _sdCount = null;
protected boolean[] _writeFailed = null;
protected int _nChannels = 0;
protected boolean _opened = false;
protected Parameters _trigInfo = null;
protected String[] _level = null;
/**
 * Kept across sessions; open() does not reset it.
 */
protected int _triggerLevel = 0;
/**
 * Keyed by digitizer id, while the next three maps are keyed by unique id; all values are stored
 * as strings.
 */
protected Hashtable _nphysChannels = null;
protected Hashtable _firstDriftChannel = null;
protected Hashtable _sampleRates = null;
protected Hashtable _stationNames = null;
protected Hashtable _channelNumbers = null;
protected String[] _spectraChan = null;
protected double[] _spectraDamping = null;
protected double[] _spectraPeriod = null;
/**
 * Number of leading valid entries in the three spectra arrays, from 0 to 2.
 */
protected int _spectraCount = 0;
}
