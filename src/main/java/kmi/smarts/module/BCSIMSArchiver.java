/*
 * Runs a background thread that waits until the data integrator has published more than one group,
 * then polls the temp directory for .vdat data files and their .vhdr headers. Each scan orders the
 * files by station and channel and collects those whose header NomStart matches the first usable
 * file's. It writes that group as one BCSIMS file through BCSIMSDataHolder and passes the output
 * name and file lists to finalFileProcessing. The thread and the archiver share _moreToCome, so
 * groups with other start times are picked up on later passes. Notify broadcasts can stop
 * formatting or close pending work in power-cycled mode.
 */
package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.seismic.BCSIMSDataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Archiver that gathers the temporary .vdat data files (with their .vhdr headers) that share
 * one nominal start time and writes them out together as a single BCSIMS file.
 */
public class BCSIMSArchiver extends EvtArchiver
   {
   /**
    * Passed as the second argument each time a temporary data file is opened as a
    * FileBasedTempDataArray.
    */
   static final int
      RAMSAMPLES = 100000;

   /**
    * The thread sets this when a scan sees a file with a different nominal start, so the next pass
    * scans again even if _newFiles stays false; the thread clears it before each scan.
    */
   private boolean
       _moreToCome = false;//set from within FormatterThread
   /**
    * The ".v" prefix matches the .vdat/.vhdr pairs that the formatter thread searches for.
    */
   protected String GetExtensionPrefix()
       {
       return(".v");
       }
   /**
    * Left empty, so system trigger information is ignored.
    */
   protected void onSysTriggerInfo(SMARTSData sge)
       {
       }
    /**
     * Left empty, so no trigger section is written.
     */
    protected void writeTriggerInfo(BufferedWriter eventFileWriter)
        {
        }
    /**
     * Only Notify broadcasts are handled, and the two Argv1 checks are independent, so at most one
     * action runs per message.
     */
    protected void onBroadcast(Parameters dataLine)
        {
        if ( dataLine.getValue("Argv0","none").equalsIgnoreCase("Notify") )
        	{
        	if ( dataLine.getValue("Argv1","none").equalsIgnoreCase("TerminateFormatting") )
        		{
                UserMsg.info(getName()+": Notify TerminateFormatting");
        		// _Thread is created only in onEnable, so a TerminateFormatting notice that
        		// arrives earlier does nothing.
        		if ( _Thread != null ) _Thread.stopFormatting();
        		}
        	if ( dataLine.getValue("Argv1","none").equalsIgnoreCase("PowerCycleSave") )
        		{
                UserMsg.info(getName()+": Notify PowerCycleSave");
        		// Outside power-cycled mode, PowerCycleSave is logged but nothing is closed.
        		if ( _powerCycledMode ) closeAnythingPending(false);
        		}
        	}
        }
    /**
     * Only the first enable creates and starts the thread; later enables find _Thread set and
     * leave it running.
     */
    protected void onEnable()
        {
        if ( _Thread == null )
            {
            _Thread = new BCSIMSFormatterThread(this,getName());//operate as background thread
            _Thread.start();
            }
        }
   protected void onArrival(String channelID, SMARTSData sge)
      {
      // The SOH flag is looked up under a key built from the template with the sample's digitizer
      // id and channel number; the sample is dropped only when that flag is true and the module's
      // own SOH setting is false.
      if ( !getConfig().getBoolean("SOH",false) &&
         RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH","sta",sge.getDigitizerId()),"ch",""+sge.getChNumber()),false) )
         ;//skip state of health channels unless configured
      else
         super.onArrival(channelID,sge);
      }
   protected void onCreate()
      {
      super.onCreate();
      }
   public String getCategory()
      {
      return("Archiver");
      }

/**
 *   Background thread that merges the temporary data files into BCSIMS output files.
 */
private static class BCSIMSFormatterThread extends FormatterThread
   {
   String
      _moduleName;
   private final BCSIMSArchiver
      owner;
   /**
    * FormatterThread is an inner class of the base archiver, so it needs the enclosing instance;
    * owner keeps a typed reference because this nested class is static.
    */
   BCSIMSFormatterThread ( BCSIMSArchiver aParent, String name )
      {
      aParent.super();
      owner = aParent;
      _moduleName = "";
      _moduleName = name;
      setName(name);
      }

   public void run ( )
       {
      // Runs one step below the priority it inherited from the thread that created it.
      setPriority(getPriority()-1);

      // Resetting _newFiles to true forces at least one scan once data starts flowing.
      _terminate = false;
      _newFiles = true;
      owner._moreToCome = false;
      cleanupTempFiles();


      //----------------------------------------------------------------------
      // wait here for data to be present (more than one group published)
      //----------------------------------------------------------------------
      while(!_terminate && (RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished",0L) <= 1L))
         Misc.sleep(1000L);

      // After the published-group count passes one, an extra 5 seconds passes before the first
      // scan.
      Misc.sleep(5000L);
      //----------------------------------------------------------------------
      // run until terminate requested and no new files remain
      //----------------------------------------------------------------------
      while (!_terminate || _newFiles)
         {
         // idle until a file arrives or terminate is requested
         _formattingIsIdle = true;
         // Each pass, including the first, waits 5 seconds, so this is the polling interval.
         Misc.sleep(5000L);
         // From the second pass on, every loop resets the stall counter to "0".
         if ( !_formattingLoopFirstPass )
             {
             owner.setTransientParam("FormatterThreadStalls","0");
             }
         _formattingLoopFirstPass = false;
         // look for files, else go around again
         if ( ! _newFiles && ! owner._moreToCome ) continue;

         // Dynamic parameters are reread before the scan, so per-pass settings such as output
         // directory come from the current config.
         if (owner.isConfigChanged())
             {
            owner.rereadDynamicParameters();
             }

         // Flags are cleared before scanning, so only a setting made after this point causes
         // another pass; the loop also keeps running after termination until _newFiles is false.
         _newFiles = false;
         owner._moreToCome = false;
         _formattingIsIdle = false;

         if(owner.isDebugMask(1))  {UserMsg.debug(_moduleName+": Formatting thread looking for files");}

         long
            /**
             *   nominal start time of the group being assembled
             */
            nomStart = 0L;
         String
            /**
             *   SMARTS id of the group being assembled
             */
            groupId = "";
         int
            /**
             *   number of members of this group
             */
            streamCount = 0;

         // The lock covers the whole scan, write and final processing.
         synchronized(this)
            {
            ArrayList
               dataFiles = new ArrayList(),
               headerFiles = new ArrayList();
            File [] files = new File(FileUtil.getKMITempDir()).listFiles();
            // These arrays run parallel to files and hold sort keys; entries stay null or -1 when
            // the header is missing or lacks the keys.
            String [] stations = new String[files.length];
            int [] chnums = new int[files.length];

            // read station and channel of every data file for sorting
            for (int ii = 0; ii < files.length; ii++)
               {
               stations[ii] = null;
               chnums[ii] = -1;
               String path = files[ii].getAbsolutePath();
               // The match ignores case, and the header name swaps the extension at the match
               // position, e.g. /tmp/A_3.vdat gives /tmp/A_3.vhdr.
               int ext = path.toUpperCase().indexOf(".VDAT");
               if ( ext > 0 )
                  {
                  String hdrFileName = path.substring(0,ext)+".vhdr";
                  BufferedReader reader;
                  try {
                     reader = new BufferedReader(new FileReader(hdrFileName));
                  } catch (FileNotFoundException e) {
                     // A data file with no header keeps null sort keys and stays in its slot
                     // during the sort.
                     continue;
                  }
                  try {
                     String line;
                     while ((line = reader.readLine()) != null)
                        {
                        // The offsets 8 and 6 are the lengths of "Station=" and "Chnum=".
                        if ( line.startsWith("Station=") )
                           stations[ii] = line.substring(8);
                        if ( line.startsWith("Chnum=") )
                           chnums[ii] = Misc.atoi(line.substring(6));
                        }
                     reader.close();
                  } catch (IOException e) {}
                  }
               }

            // sort the files by station, then by channel number
            boolean swapped = true;
            // Each sweep compares every keyed entry with the previous keyed entry, swaps the first
            // out-of-order pair and restarts. Sorting ends after a sweep with no swap. For
            // example, ST02/1 at index 0 and ST01/5 at index 2 are swapped on the first sweep.
            while ( swapped )
               {
               swapped = false;
               boolean havePrev = false;
               int prev = -1;
               for (int ii = 0; ii < files.length; ii++)
                  {
                  if ( stations[ii] != null && stations[ii].length() > 0 && chnums[ii] >= 0 )
                     {
                     if ( !havePrev )
                        {
                        havePrev = true;
                        prev = ii;
                        }
                     else
                        {
                        if ( stations[prev].compareTo(stations[ii]) > 0 )
                           swapped = true;
                        if ( stations[prev].equals(stations[ii]) && chnums[prev] > chnums[ii] )
                           swapped = true;
                        if ( swapped )
                           {
                           File file = files[prev];
                           String station = stations[prev];
                           int chnum = chnums[prev];
                           files[prev] = files[ii];
                           stations[prev] = stations[ii];
                           chnums[prev] = chnums[ii];
                           files[ii] = file;
                           stations[ii] = station;
                           chnums[ii] = chnum;
                           break;
                           }
                        prev = ii;
                        }
                     }
                  }
               }

            // These arrays are indexed by streamCount, not ii, so accepted streams fill them
            // densely from slot 0.
            int [] streamChnums = new int[files.length];
            String [] streamStations = new String[files.length];
            int [] streamSPS = new int[files.length];
            int [] streamSamples = new int[files.length];

            // collect the files belonging to the first nominal start time
            for (int ii = 0; ii < files.length; ii++)
               {
               String path = files[ii].getAbsolutePath();
               int ext = path.toUpperCase().indexOf(".VDAT");
               if ( _terminate )
                  break;
               if ( ext > 0 )
                  {
                  if(owner.isDebugMask(1)) UserMsg.debug(_moduleName+": Verifying "+path);
                  String hdrFileName = path.substring(0,ext)+".vhdr";
                  BufferedReader reader = null;
                  try {
                     reader = new BufferedReader(new FileReader(hdrFileName));
                  } catch (FileNotFoundException e) {}
                  if ( reader != null )
                     {
                     long fileNomStart = 0L;
                     String smartsId = "";
                     String module = "";
                     try {
                        String line;
                        while ((line = reader.readLine()) != null)
                           {
                           // Header values go into slot streamCount before the file is accepted; a
                           // rejected file's values are overwritten by the next file read.
                           if ( line.startsWith("SPS=") )
                              streamSPS[streamCount] = Misc.atoi(line.substring(4));
                           if ( line.startsWith("NomStart=") )
                              fileNomStart = Misc.atol(line.substring(9));
                           if ( line.startsWith("SMARTS=") )
                              smartsId = line.substring(7);
                           if ( line.startsWith("Samples=") )
                              streamSamples[streamCount] = Misc.atoi(line.substring(8));
                           if ( line.startsWith("Module=") )
                              module = line.substring(7);
                           if ( line.startsWith("Station=") )
                              streamStations[streamCount] = line.substring(8);
                           if ( line.startsWith("Chnum=") )
                              streamChnums[streamCount] = Misc.atoi(line.substring(6));
                           }
                        reader.close();
                        // file written for another module
                        if ( module.length() > 0 && !module.equals(_moduleName) )
                           continue;
                     } catch (IOException e) {}

                     // The first accepted file fixes the group's start time and id. Later files
                     // join only on an equal NomStart, so members keep the sorted order. After 999
                     // members, further files are neither added nor flagged.
                     if ( streamCount == 0 )
                        {
                        nomStart = fileNomStart;
                        groupId = smartsId;
                        dataFiles.add(path);
                        headerFiles.add(hdrFileName);
                        streamCount++;
                        }
                     else if ( streamCount < 999 )
                        {
                        if ( nomStart == fileNomStart )
                           {
                           dataFiles.add(path);
                           headerFiles.add(hdrFileName);
                           streamCount++;
                           }
                        else
                           owner._moreToCome = true;//another group is waiting
                        }
                     }
                  }
               }

            if ( dataFiles.size() > 0 )
               {
               // The holder is sized to the member count, which matches dataFiles.size().
               BCSIMSDataHolder
                  bcsims = new BCSIMSDataHolder(streamCount);
               Parameters
                  config = RuntimeParams.getParams();
               bcsims.setStartTime(nomStart);
               bcsims.setStationID(groupId);
               bcsims.setSiteID(config.getValue("SiteId",""));
               bcsims.setComment(config.getValue("Comment",""));

               for (int ii = 0; ii < streamCount; ii++)
                  {
                  // The station number is parsed from the station name after its first three
                  // characters, e.g. "ABC12" gives "12".
                  int stationNumber = Misc.atoi(streamStations[ii].substring(3));
                  int chnum = streamChnums[ii];
                  FileBasedTempDataArray
                     fileData = null;
                  try {
                     // If the file cannot be opened, this stream's slot in the holder is left
                     // unset but the file is still listed for final processing.
                     fileData = new FileBasedTempDataArray((String)dataFiles.get(ii), RAMSAMPLES, streamSamples[ii], true);
                  } catch (IOException e) {}
                  if ( fileData != null )
                     {
                     bcsims.setSampleData(ii,streamSPS[ii],fileData,streamSamples[ii]);
                     // Per-channel settings come from runtime parameters under keys built from the
                     // station and channel. The defaults are 8388608 counts, sensor type 1, full
                     // scale 2.5 and sensitivity 1.25.
                     String chid = config.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id","sta",streamStations[ii]),"ch",""+chnum));
                     bcsims.setChannelCode(ii,stationNumber,streamChnums[ii],chid);
                     bcsims.setFSADC(ii,config.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts","sta",streamStations[ii]),"ch",""+chnum),8388608));
                     bcsims.setChType(ii,config.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorType","sta",streamStations[ii]),"ch",""+chnum),1));
                     bcsims.setFSV(ii,config.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale","sta",streamStations[ii]),"ch",""+chnum),2.5));
                     bcsims.setSensitivity(ii,config.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity","sta",streamStations[ii]),"ch",""+chnum),1.25));
                     }
                  }

               String fileName = bcsims.makeFileName();
               Calendar.getInstance(TimeZone.getTimeZone("GMT")).setTime(new Date(nomStart));
               // The directory depends on the configured output directory, its layout and the
               // group's start time, and it is created if missing.
               String outputDir = owner.modifiedDirectory(owner._outputDir,owner._dirLayout,nomStart);
               File dir = new File(outputDir);
               if ( !dir.isDirectory() )
                  dir.mkdirs();
               // The file name is appended with no separator, so the directory string is expected
               // to end in one.
               String outputFileName = outputDir+fileName;
               DataOutputStream dataFileOutput = null;
               try
                    {
                     dataFileOutput =
                        new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFileName)));
                     bcsims.write(dataFileOutput);
                     dataFileOutput.flush();
                   }
                  catch (IOException ie)
                     {UserMsg.error(getName()+": Error writing "+ie.toString());}
                  finally
                     {
                     try
                        {
                        // The nested finally calls cleanupBeforeExit even when close throws; the
                        // outer catch then logs that failure.
                        try
                           {
                           if ( dataFileOutput != null ) dataFileOutput.close();
                           }
                        finally
                           {
                           // Runs whether or not the write succeeded.
                           bcsims.cleanupBeforeExit();
                           }
                        }
                     catch (IOException ie)
                        {UserMsg.error(getName()+": Error writing "+ie.toString());}
                     }

               // Vector copies are made because finalFileProcessing takes both the ArrayList and
               // the Vector forms.
               Vector
                  dataVector = new Vector(),
                  headerVector = new Vector();
               for (int ii = 0; ii < dataFiles.size(); ii++)
                  {
                  dataVector.add((String)dataFiles.get(ii));
                  headerVector.add((String)headerFiles.get(ii));
                  }
               finalFileProcessing(outputFileName,dataFiles,dataVector,headerVector);
               }
            }//--synchronized(this)--
         }//while (!_terminate || _newFiles)

      // Marks the thread idle on exit, once termination was requested and no new files remained.
      _formattingIsIdle = true;
      }//run()
   }//BCSIMSFormatterThread
   }
