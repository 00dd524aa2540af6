/*
 * Builds MSM-style text event files from waveform segments. onArrival drops records whose channel
 * is flagged SOH in the runtime parameters before handing them to the base archiver. A single
 * formatter thread, started on enable, waits until the data integrator has published more than one
 * group. It then lists .XDAT data files and their matching .xhdr header files in the temp
 * directory. From these it picks a group of up to twelve that agree on sample rate, nominal start
 * and sample count, and fills one MSMDataHolder with their samples and per-channel header fields
 * taken from runtime parameters. It writes the result under a unique numbered name, and broadcast
 * notifications can stop formatting or, in power-cycled mode, close pending output.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import kmi.seismic.MSMDataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.ExtFilenameFilter;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class MSMArchiver extends EvtArchiver {
    /**
     * Passed to FileBasedTempDataArray for every channel the formatter opens.
     */
    static final int RAMSAMPLES = 40000;
    /**
     * Written as the RECORDERTYPE header value of every output file.
     */
    static final int SMARTS_UNIT_TYPE = 112;
    private boolean _separateByDigitizer = false;
    private Hashtable _digitizerChSelect = new Hashtable();    

    protected String GetExtensionPrefix() {
        return ".x";
    }

    protected void onSysTriggerInfo(SMARTSData arrivedData) {
        // Demand records don't get added to the ring.
    }

    protected void writeTriggerInfo(BufferedWriter w) {
        // Demand records don't get to alert the archiver.
    }

    /**
     * Acts only when Argv0 is Notify, compared without case; the two Argv1 checks are independent,
     * and a missing argument reads as none, which matches neither.
     */
    protected void onBroadcast(Parameters args) {        
        if (args.getValue("Argv0", "none").equalsIgnoreCase("Notify")) {
            if (args.getValue("Argv1", "none").equalsIgnoreCase("TerminateFormatting")) {
                UserMsg.info(getName() + ": Notify TerminateFormatting");
                // The formatter thread exists only after onEnable, so an earlier notification is
                // logged and has no other effect.
                if (_Thread != null) {
                    _Thread.stopFormatting();
                }
            }
            if (args.getValue("Argv1", "none").equalsIgnoreCase("PowerCycleSave")) {
                UserMsg.info(getName() + ": Notify PowerCycleSave");
                // Outside power-cycled mode this notification is only logged.
                if (_powerCycledMode) {
                    closeAnythingPending(false);
                }
            }
        }
    }

    /**
     * Starts at most one formatter thread per archiver, and names it after the module so that
     * Module= lines in header files can be matched against it.
     */
    protected void onEnable() {        
        if (_Thread == null) {
          String n = getName();
          _Thread = new MSMFormatterThread(this, n);
          _Thread.start();
        }
    }
    
    public String getCategory() { return "Archiver"; }
    
    /**
     * Declared final, so subclasses cannot override it. EOF markers and system trigger records
     * always reach the base archiver. Any other record is dropped when the boolean parameter built
     * from the $sta$.ch$ch$.SOH template, the digitizer id and the channel number is true; the
     * default is false.
     */
    protected final void onArrival(String sender, SMARTSData arrivedData) {
        int chanFromDigitizer = arrivedData.getChNumber();
        String digitizerSerialNo = arrivedData.getDigitizerId();
        if (!SDManipulator.isEOFMarker(arrivedData) && !SDManipulator.isSysTriggerInfo(arrivedData)) {
            // See if we need to skip it
            Parameters prms = RuntimeParams.getParams();              
            boolean skip = prms.getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", digitizerSerialNo), "ch", "" + chanFromDigitizer), false);
            if (skip) {
                return;                
            }
        } 
        
        // Always call the super _after_ checking things so that it can do the heavy lifting.
        super.onArrival(sender, arrivedData);        
    }

    /**
     * Static nested subclass of the base formatter thread; it reaches its archiver only through
     * the archiver field.
     */
    private static class MSMFormatterThread extends EvtArchiver.FormatterThread {
      String _moduleName = "";
        private final MSMArchiver archiver;

      MSMFormatterThread(MSMArchiver arch, String n) {             
            // FormatterThread is an inner class of EvtArchiver, so its constructor needs an
            // enclosing instance, which arch supplies explicitly because this class is static.
            arch.super();            
            archiver = arch;
            // The module name serves both as the thread name and as the value compared against
            // Module= lines in header files.
            _moduleName = n;
          setName(_moduleName);
      }

      public void run () {
        // Runs one step below the priority it started with, so threads of higher priority get the
        // CPU first.
        setPriority(getPriority() -1);

          _terminate = false;
          // Forces a directory listing on the first idle pass even though no new-file notice has
          // arrived.
          _newFiles = true;  // formatting one time at boot

        cleanupTempFiles(); // Getting rid of any file from a previous session
          
        // Polls once a second until DataIntegrator has published more than one group or
        // termination is requested; an unset counter reads as 0 and keeps the thread waiting.
        while (!_terminate && RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0L) <= 1L) {
           Misc.sleep(1000L);
        }
          
          // Parallel lists: entry i of the header list always names the .xhdr file for entry i of
          // the data list, so every reorder or removal below touches both lists at once.
          Vector v_hdrnames        = new Vector();
          Vector v_mdfnames        = new Vector();
          Vector v_currstart       = new Vector();
          Vector v_currsr          = new Vector(); 
          ExtFilenameFilter mdffilter = new ExtFilenameFilter(".XDAT");
          String tempdir = FileUtil.getKMITempDir();
          
          int attempt = 0;
          
        // Open the style file; the second attempt copies the default one first
        BufferedReader reader = null;
          // At most three attempts. Attempt 0 opens msm.cfg as it is, attempt 1 first copies
          // defaultmsm.cfg over it, and attempt 2 logs and gives up with reader still null. Each
          // failed open advances the attempt.
          while (reader == null) {
           try {
             switch(attempt) {
               case 0: break;
               case 1: 
                 FileUtil.copy("defaultmsm.cfg", "msm.cfg");
                 break;
               default: UserMsg.debug("* Unable to open msm.cfg style file"); 
                 break;                                                  
             }  
             // This check sits after the switch because a break in the default case only leaves
             // the switch, not the loop.
             if (attempt >= 2) break;
             reader = new BufferedReader(new FileReader("msm.cfg"));
           } catch (IOException e) {
             attempt++;
           }
          }
          
          Misc.sleep(5000L);           

          // The reader only proves that the style file opens; it is closed unread, and the style
          // is loaded again for each group further down.
          if (reader != null) {
            try { reader.close(); } catch (IOException e) { }
          }

            // Exits only when termination has been requested and no new-file flag is pending.
            while (!_terminate || _newFiles) {
            // Per-group state: the reference rate, nominal start and sample count of the group's
            // first file, the output slot index nwch, and the counter used to find a free output
            // name.
            int groupedrecs = 0;
            long lnomstart = 0L;
            int lsps = 0;
            int lsamples = 0;
            int nwch = 0;
            int filecounter = 1;
            ArrayList gmdfnames = new ArrayList();
            ArrayList ghdrnames = new ArrayList();

          // The thread idles and relists the temp directory only when nothing is pending;
          // otherwise it works through the files left over from the last listing.
          if (v_mdfnames.size() < 1) {
            _formattingIsIdle = true;
            Misc.sleep(5000L);           

            // The stall counter is reset on each idle pass except while _formattingLoopFirstPass
            // is still set.
            if (!_formattingLoopFirstPass) {              
              archiver.setTransientParam("FormatterThreadStalls", "0");
            }
            _formattingLoopFirstPass = false;
          
            // With no new-file notice the thread keeps sleeping in 5 s steps, and the loop
            // condition lets it leave if termination was requested.
            if (!_newFiles) {
              continue;  // No new files got arrived in
            }

            if (archiver.isConfigChanged()) {
              archiver.rereadDynamicParameters();
            }

            _newFiles = false;
            _formattingIsIdle = false;           
            if (archiver.isDebugMask(1)) UserMsg.debug(_moduleName + ": Formatting thread looking for files");   
            
            String[] filelist;
            // The listing is taken under this thread's monitor, so it cannot overlap other code
            // that synchronizes on the same thread object.
            synchronized (this) {
              filelist = new File(tempdir).list(mdffilter);
            }
          
            if (filelist != null) {
              Arrays.sort(filelist);
              v_hdrnames.clear();
              v_mdfnames.clear();
              for (int i=0; i<filelist.length; i++ ) {
                String mdfname = tempdir + File.separator + filelist[i];
                v_mdfnames.add(mdfname);
                // Drops the last four characters and appends xhdr, e.g. dir/a.XDAT becomes
                // dir/a.xhdr.
                String headername = mdfname.substring(0, mdfname.length() - 4) + "xhdr";
                v_hdrnames.add(headername);
              }
            }
          }
          
          // Bubble sort kept in step across both lists. A fresh listing is already sorted, but the
          // group move below sends non-members to the end, and this restores name order.
          boolean changesmade = true;
          while (changesmade) { 
               changesmade = false;
               // make sure it's ordered
              for (int j1=0; j1< v_mdfnames.size() -1; j1++) {
                   if (((String)v_mdfnames.get(j1)).compareTo((String)v_mdfnames.get(j1+1)) > 0) {          
                      // set returns the element it replaced, so each of these lines swaps two
                      // neighbours in one statement.
                      v_mdfnames.set(j1+1, (String)v_mdfnames.set(j1, (String)v_mdfnames.get(j1+1)));          
                     v_hdrnames.set(j1+1, (String)v_hdrnames.set(j1, (String)v_hdrnames.get(j1+1)));
                   changesmade = true;
                 }
              }            
          }

          MSMDataHolder msmdh = new MSMDataHolder();
          // The style is reloaded for each group. If it fails to load, the group is skipped and
          // the pending list stays as it is until the next try, 5 s later.
          boolean metafileloaded = msmdh.loadStyle("msm.cfg");
          if (!metafileloaded) {
            UserMsg.error("*** " + msmdh.error());
            Misc.sleep(5000L);
            continue; // back to top of the loop
          }
          // Ends as the Start= time of the last group channel that had samples, and that value
          // names the output file.
          long start = 0L;

          // This first pass only chooses the group; no data file is opened here.
          for (int i = 0; i< v_mdfnames.size(); i++) {          
            
            String mdf = (String)v_mdfnames.elementAt(i);
            String mfn = (String)v_hdrnames.elementAt(i); 
            // On termination the scan stops, keeping whatever group has been found so far.
            if (_terminate) break;
            if (archiver.isDebugMask(1)) UserMsg.debug(_moduleName + ": Verifying " + mdf);
            
            BufferedReader metadatafile = null;
            try {
              metadatafile = new BufferedReader(new FileReader(mfn));              
            } catch (FileNotFoundException fe) { metadatafile = null; }
            
            // A data file whose header is not present yet stays pending for a later pass.
            if (metadatafile != null) {  // making sure the corresponding metadata got arrived
              int sr = 0;               
              long filestart = 0L;
              long nomstart = 0L;
              String station="";
              String network="";
              String chid = "";
                String module = "";
              int    schnum = 0;
              int    samples = 0;                  
              String buf;
              try {        
                
                  // Lines are matched by prefix and unknown lines are ignored. A repeated key
                  // keeps its last value, and a missing key keeps its default of 0 or empty.
                  while (((buf = metadatafile.readLine()) != null)) {
                   if (buf.startsWith("SPS="))  {
                     sr = Misc.atoi(buf.substring(4));
                   }
                   if (buf.startsWith("Start=")) {
                     filestart = Misc.atol(buf.substring(6));
                   }
                   if (buf.startsWith("NomStart=")) {
                     nomstart = Misc.atol(buf.substring(9));
                   }
                   if (buf.startsWith("Module=")) {
                       module = buf.substring(7);
                   }
                   if (buf.startsWith("Station=")) {
                       station = buf.substring(8);
                   }
                   if (buf.startsWith("Network=")) {
                     network = buf.substring(8);
                   }
                   if (buf.startsWith("Chnum=")) { 
                     schnum = Misc.atoi(buf.substring(6));
                   }                                    
                   if (buf.startsWith("ChID=")) {
                     chid   = buf.substring(5);
                   }
                   if (buf.startsWith("Samples=")) {
                     samples = Misc.atoi(buf.substring(8));
                   }
                  }
                  
                  metadatafile.close();
                  // if this is not this module's representation....
                    if (module.length() > 0) {
                        if (!module.equals(this._moduleName)) { // skip this data
                          continue;
                   }        
                  }
                } catch (IOException e) { }
              
              // The first accepted file fixes the reference values. Later files join only if their
              // rate, nominal start and sample count all match, up to twelve members, which keeps
              // nwch within the two six-slot banks 0..5 and 6..11.
              if (groupedrecs == 0) {
                lsps = sr;
                lnomstart = nomstart;
                lsamples = samples;                
                gmdfnames.add(mdf);
                ghdrnames.add(mfn);
                groupedrecs++;
              } else {
                // Making sure multiple stream files will pick the one with same nomstart
                if (groupedrecs < 12
                      && sr == lsps && nomstart == lnomstart && samples == lsamples) {
                  gmdfnames.add(mdf);
                  ghdrnames.add(mfn);
                  groupedrecs++;           
                } else if (nomstart == lnomstart) {
                  int xx = 1;
                }              
              }
            }
          }
          // When a group was chosen its files are processed; otherwise the pending lists are
          // emptied.
          if (gmdfnames.size() > 0) {
           // Move the members of the group to the front of v_mdfnames and v_hdrnames
           int found = 0;
           // Repeats until the first gmdfnames.size() entries are all members, because removing at
           // h1 shifts the next entry into h1 unchecked. E.g. [A,B,C,D] with group [B,D]: the
           // first pass sends A and then C to the end, giving [B,D,A,C], and the second pass finds
           // both members and stops.
           while (found < gmdfnames.size()) {
           found = 0;
           for (int h1=0; h1< gmdfnames.size(); h1++) {
             String search = (String)v_mdfnames.get(h1);
             boolean foundone = false; 
             for (int h2=0; h2 < gmdfnames.size(); h2++) {
              if (search.equals((String)gmdfnames.get(h2))) {
                found++;
                foundone = true;
                break;
              }              
             }
             if (!foundone) {
             // Not a member of the group, so it goes to the end
             v_mdfnames.add((String)v_mdfnames.remove(h1));
               v_hdrnames.add((String)v_hdrnames.remove(h1));
             }
           }            
          }         
         
          // Focus on the group 
          for (int i = 0; i < gmdfnames.size(); i++) {
           // The header is read and parsed again because the first pass kept only file names.
           String mdf = (String)gmdfnames.get(i);
           String mfn = (String)ghdrnames.get(i);
           if (archiver.isDebugMask(1)) UserMsg.debug(_moduleName + ": Verifying " + mdf);
           
           BufferedReader metadatafile = null;
           try {
             metadatafile = new BufferedReader(new FileReader(mfn));              
           } catch (FileNotFoundException fe) { metadatafile = null; }
           
           if (metadatafile != null) {  // making sure the corresponding metadata got arrived
             int sr = 0;               
             long filestart = 0L;
             long nomstart = 0L;
             String station="";
             String network="";
             String chid = "";
               String module = "";
             int    schnum = 0;
             int    samples = 0;                  
             String buf;
             try {
               while (((buf = metadatafile.readLine()) != null)) {
                  if (buf.startsWith("SPS="))  {
                    sr = Misc.atoi(buf.substring(4));
                  }                                     
                    
                  if (buf.startsWith("Start=")) {
                    filestart = Misc.atol(buf.substring(6));
                  }
                  if (buf.startsWith("NomStart=")) {
                    nomstart = Misc.atol(buf.substring(9));
                  }
                    if (buf.startsWith("Module=")) {
                        module = buf.substring(7);
                    }
                   if (buf.startsWith("Station=")) {
                     station = buf.substring(8);
                   }
                  if (buf.startsWith("Network=")) {
                    network = buf.substring(8);
                  }
                  if (buf.startsWith("Chnum=")) { 
                    schnum = Misc.atoi(buf.substring(6));
                  }
                  if (buf.startsWith("ChID=")) {
                    chid   = buf.substring(5);
                  }  
                  if (buf.startsWith("Samples=")) {
                    samples = Misc.atoi(buf.substring(8));
                  }  
               }
               
               metadatafile.close();
                 if (module.length() > 0) {
                     if (!module.equals(this._moduleName)) { // skip this data
                       continue;
                }
               }
               
             } catch (IOException e) { }
           
           // A channel with no samples is skipped but still takes a slot, since nwch advances
           // after this block.
           if (samples > 0) {
             msmdh._samplecount = samples;             
			
             // Slots 0..5 feed the strings ending in 1 and slots 6..11 those ending in 2. Each
             // value ends with a slash, e.g. rates 200 and 100 give 200/100/.
             if (nwch < 6)
               msmdh._sps += sr + "/";
             else if (nwch >= 6 && nwch <= 11)           
               msmdh._sps2 += sr + "/";

             start = filestart;
                 
                 FileBasedTempDataArray cwftemp = null;
                 try {
                   cwftemp = new FileBasedTempDataArray(mdf, RAMSAMPLES, samples, true);
                 } catch (IOException onetwo) {}
                 
                 // If the data file cannot be opened the channel adds nothing beyond the
                 // sample-rate entry above, though it still uses up its slot.
                 if (cwftemp != null) {
                 Parameters p = RuntimeParams.getParams();
                  // Station display name comes from $sta$.Name, defaulting to KMI.
                  String sta = p.getValue(ParamsList.tokenize("$sta$.Name", "sta", station), "KMI");
                 
                 msmdh.numchannels++;                 
                 
                 // Values stored under these header names are the defaults for parameters that are
                 // not configured.
                 int headerint = msmdh.getHeaderInteger("UNKNOWNI");
                 double headerreal = msmdh.getHeaderReal("UNKNOWNR");
                 
                 double fs = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", station), "ch", "" + schnum), 2.5);
                 double fsc = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", station), "ch", "" + schnum), 8388608);
                 double sensitivity = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", station), "ch", "" + schnum), headerreal);
                 int sensorsn = p.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorSN", "sta", station), "ch", "" + schnum), headerint);                 
                 double systemoffsethrsfromgmt = 0;
                 // A configured time-zone string enables the configured UTC offset; without one
                 // the zone is reported as GMT with offset 0.
                 String timezonetoreport = p.getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", station));
                 if (timezonetoreport != null) {
                     systemoffsethrsfromgmt = p.getDouble(ParamsList.tokenize("$sta$.LocalGPSUTCOffset", "sta", station), 0.0);
                 } else {
                     timezonetoreport = "GMT";
                 }
                 
                 
                 // These station-wide fields are set again for every channel of the group.
                 msmdh.setHeaderInteger("RECORDERTYPE", SMARTS_UNIT_TYPE);                 
                 msmdh.setHeaderString("RECORDERNAME", "ROCK");
                 
                 msmdh.setHeaderString("SAMPLERATES1", msmdh._sps );
                 msmdh.setHeaderString("SAMPLERATES2", msmdh._sps2 );                 

                 msmdh.setHeaderString("STATIONCODE", sta);
                 // Keeps the last four decimal digits, e.g. serial 123456 gives 3456.
                 msmdh.setHeaderInteger("RECORDERSN", archiver._serialNo % 10000);
                 msmdh.setHeaderInteger("CHANNELCOUNT", msmdh.numchannels);
                 msmdh.setHeaderReal("RECORDERFULLSCALE", fs);
                 msmdh.setHeaderInteger("RECORDERBITS", 24);
                 msmdh.setHeaderInteger("EFFECTIVEBITS", 24);
                 // PreEventSec and PostEventSec are read as integers and stored as reals.
                 msmdh.setHeaderReal("PREEVENTSECS", p.getInt("PreEventSec", headerint));
                 msmdh.setHeaderReal("POSTEVENTSECS", p.getInt("PostEventSec", headerint));
                 
                 // Calendar fields are taken in GMT, whatever zone name is appended to the text.
                 // The text reads MM/DD/YYYY HH:MM:SS.mmm followed by the zone, with the month
                 // shifted from 0-based to 1-based.
                 Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
                 c.setTime(new Date(filestart));                                         
                 String recordstart = "" + Misc.itoa(c.get(Calendar.MONTH) + 1, 2) + "/" + Misc.itoa(c.get(Calendar.DAY_OF_MONTH), 2) 
                                        + "/" + Misc.itoa(c.get(Calendar.YEAR), 4) + " "
                                        + Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + Misc.itoa(c.get(Calendar.MINUTE), 2) + ":" 
                                        + Misc.itoa(c.get(Calendar.SECOND), 2) + "." + Misc.itoa(c.get(Calendar.MILLISECOND), 3) + " " + timezonetoreport;
                      // Start date and time fields come from the first slot only.
                      if (nwch == 0) {
                         msmdh.setHeaderReal("UTCOFFSET", systemoffsethrsfromgmt);                                   
                         msmdh.setHeaderString("RECORDSTART", recordstart );
                          
                         msmdh.setHeaderInteger("STARTYEAR", c.get(Calendar.YEAR));
                         msmdh.setHeaderInteger("STARTJULIANDAY", c.get(Calendar.DAY_OF_YEAR) );
                         msmdh.setHeaderInteger("STARTMONTH", c.get(Calendar.MONTH) + 1);
                         msmdh.setHeaderInteger("STARTDAYOFMONTH", c.get(Calendar.DAY_OF_MONTH));
                         msmdh.setHeaderInteger("STARTHOUR", c.get(Calendar.HOUR_OF_DAY));
                         msmdh.setHeaderInteger("STARTMINUTE", c.get(Calendar.MINUTE));
                         // Milliseconds within the minute divided by 1000, e.g. a Start= value
                         // 12345 ms past the minute gives 12.345.
                         msmdh.setHeaderReal("STARTSECOND", (filestart % 60000) / 1000.0 );
                 }

                  // The quality is truncated to an int before it is divided by 20.
                  int tq = (int)( p.getDouble(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", station), 0.0) );
                  int tsrc = p.getInt(ParamsList.tokenize("$sta$.LocalClockSource", "sta", station), 0);
                  
                  // Map the local clock source to the MSM time source code; the quality
                  // only counts for sources 3 and 5, otherwise it is reported as 0
                  int kmi2kineticstimesrc = 1;
                  int kmi2kineticstimequal = 0;
                  // Integer division. E.g. quality 87 with source 3 gives time source 5 and
                  // quality 4, while any other unmapped source gives time source 1 and quality 0
                  // whatever the quality.
                  int forscalingpct = tq / 20;
                  if (tsrc == 3) kmi2kineticstimesrc = 5;
                  if (tsrc == 5) kmi2kineticstimesrc = 20;
                    
                  if (forscalingpct >= 0) {
                      if (kmi2kineticstimesrc == 5 || kmi2kineticstimesrc == 20) {
                          kmi2kineticstimequal = forscalingpct;
                      }
                  } 
                  msmdh.setHeaderInteger("TIMEQUALITY", kmi2kineticstimequal);
                  msmdh.setHeaderInteger("TIMESOURCE", kmi2kineticstimesrc);
                 
                 // Location falls back to the UNKNOWNR header value when it is not configured.
                 msmdh.setHeaderReal("STALATITUDE", p.getDouble(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", station), headerreal) );
                 msmdh.setHeaderReal("STALONGITUDE", p.getDouble(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", station), headerreal) );
                 msmdh.setHeaderReal("STAELEVATION", p.getDouble(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", station), headerreal) );
                 
                 // Sample interval in seconds, e.g. 200 sps appends 0.005/.
                 if (nwch < 6)            
                     msmdh.intrvl1 += (1.0/sr)+ "/";                
                 else if (nwch >= 6 && nwch <= 11)
                    msmdh.intrvl2 += (1.0/sr)+ "/";   
                 
                 msmdh.setHeaderString("INTERVAL1", msmdh.intrvl1 );  
                 msmdh.setHeaderString("INTERVAL2", msmdh.intrvl2 );
                 
                 msmdh.setHeaderInteger("RECORDERCHNUM", schnum);
                 
                 // Sensor types not listed in the switch keep the UNKNOWNI header value and an
                 // empty name.
                 int st = headerint;
                 String sensorname = "";                  
                 
                 // Map the configured sensor type to the MSM sensor code
                 int sensctl = p.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorType", "sta", station), "ch", "" + schnum), 0);
                 switch( sensctl) {          
                   case 10:
                   case 11:
                   case 12:
                   case 13:
                   case 14:
                   case 15:
                   case 16: st = 4; sensorname = "FBA-11";
                           break;
                   case 20: st = 7; sensorname = "FBA-23";
                           break;
                   case 32: st = 20; sensorname = "EpiSnsr";
                       break;
                   case 34: st = 1301; sensorname = "MarkL22";
                           break;
                   case 35: st = 1300; sensorname = "MarkL4";
                           break;
                   case 37: st = 1202; sensorname = "CMG3T";
                           break;
                   case 38: st = 1204; sensorname = "CMG40T";
                           break;
                   case 39: st = 200; sensorname = "CMG5";
                       break;
                   default:
                       break;
                   }
                      
                msmdh.setHeaderString("SENSORTYPE", sensorname);
                msmdh.setHeaderInteger("SENSORTYPEI", st);
                 
                 double localsensorsensitivity = sensitivity;
                 
                 // The reported sensor serial is kept below 30000 by taking the remainder.
                 msmdh.setHeaderInteger("SENSORSN", sensorsn % 30000);
                 msmdh.setHeaderReal("SENSORSENS", sensitivity);                 
                 
                 // Full scale over sensitivity, e.g. 2.5 / 1.25 = 2.0. This ratio goes into
                 // SENSORFSING and the full-scale strings, while SENSORFSINV gets the raw full
                 // scale.
                 double sc = fs / localsensorsensitivity;                 
                 
                 msmdh.setHeaderReal("SENSORFSINV", fs);
                 msmdh.setHeaderReal("SENSORFSING", sc);  
                 
                 // Read back from the header, so the full-scale string holds exactly the stored
                 // value.
                 double k1 = msmdh.getHeaderReal("SENSORFSING");                 
               
                  if (nwch < 6)            
                      msmdh.fsvals1 +=  (k1)+ "/";                
                  else if (nwch >= 6 && nwch <= 11)
                      msmdh.fsvals2 +=  (k1)+ "/";                 

                    msmdh.setHeaderString("FULLSCALEVALS1", msmdh.fsvals1 );       
                    msmdh.setHeaderString("FULLSCALEVALS2", msmdh.fsvals2 ); 
                    
                 // Gain is read as an int with default 1 and stored as a real; azimuth also
                 // defaults to 1.
                 msmdh.setHeaderReal("SENSORGAIN", p.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", station), "ch", "" + schnum), 1));
                                 
                 msmdh.setHeaderInteger("SENSORAZIMUTH", p.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Azimuth", "sta", station), "ch", "" + schnum), 1));
                 msmdh.setHeaderReal("SENSOROFFSETN", p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth", "sta", station), "ch", "" + schnum), headerreal));
                 msmdh.setHeaderReal("SENSOROFFSETE", p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetEast", "sta", station), "ch", "" + schnum), headerreal));
                 msmdh.setHeaderReal("SENSOROFFSETV", p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetUp", "sta", station), "ch", "" + schnum), headerreal));                                     

                 // Damping and natural frequency fall back to UNKNOWNR and go into the DAMP and
                 // NATFREQ strings of the channel's bank.
                 double k2 = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Damping", "sta", station), "ch", "" + schnum), headerreal);
                 double k3 = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NaturalFreq", "sta", station), "ch", "" + schnum), headerreal);
                 
                  if (nwch < 6) {            
                      msmdh.dmp1 +=  (k2)+ "/"; 
                      msmdh.naturalfreq +=  (k3)+ "/"; 
                  }                 
                 else if (nwch >= 6 && nwch <= 11) {
                     msmdh.dmp2 +=  (k2)+ "/"; 
                     msmdh.naturalfreq2 +=  (k3)+ "/";                 
                 }
                    msmdh.setHeaderString("NATFREQ1", msmdh.naturalfreq );  
                    msmdh.setHeaderString("NATFREQ2", msmdh.naturalfreq2 ); 
                    
                    msmdh.setHeaderString("DAMP1", msmdh.dmp1 ); 
                    msmdh.setHeaderString("DAMP2", msmdh.dmp2 ); 
                 
                    // Duration in whole seconds, because samples/sr is integer division done
                    // before the cast. E.g. 2500 samples at 200 sps gives 12.0, not 12.5, and a
                    // zero rate gives 0.
                    double l1 = (sr != 0) ? (double) (samples/sr) : 0.0;  
                    double l2 = (double) (samples);
                    // Threshold percent of full scale, converted with the same scale ratio times
                    // 981 and then truncated. E.g. 10 with full scale 2.5 and sensitivity 1.25
                    // gives 0.1 * 2.0 * 981 = 196.2, stored as 196.0. The parameter key is built
                    // from the station, the channel and ThresholdTrigger.
                    double l3 = (int) (p.getDouble(ParamsList.tokenize("$mod$.TriggerThreshold", "mod", "_" + station + "_" + schnum + "_" + "ThresholdTrigger"), headerreal)/100 * 
                            (fs/localsensorsensitivity) * 981);
                    
                    // Converts raw counts to the same units: the scale ratio times 981, divided by
                    // the full-scale count. E.g. ratio 2.0 with 8388608 counts gives about
                    // 0.000234 per count.
                    double accelfactor = ((fs / localsensorsensitivity)*981)/fsc;
                    
                // Look for the peak value in the current work area
                    double accel = (double)cwftemp.get(0) * accelfactor;
                    // Finds the largest signed value, not the largest magnitude, and records its
                    // 1-based sample index; a tie keeps the earlier sample. E.g. raw samples 3, 9,
                    // 5 give index 2, and a peak of 1.23456 is rounded to 1.235.
                    int maxpos = 1;
                        for (int l = 1; l < samples; l++) {
                            if (((double)cwftemp.get(l) * accelfactor) > accel) {
                                accel = (double)cwftemp.get(l) * accelfactor;
                           maxpos = l + 1;
                            }
                        }                 
                    // three digits past the point for the rounding off we want to perform
                        double peak = Math.round(accel * 1000) / 1000.0d;  
                        
                 // Only slots 0..11 are recorded, and the group cap keeps nwch inside that range.
                 if (nwch < 6) {            
                     msmdh.smpledur1 += l1 + "/";
                     msmdh.totalsamples += l2 + "/";
                     msmdh.trgrs1 += l3 + "/";
                     msmdh.peaksample1 += peak + "/";
                     msmdh.peakix1 += maxpos + "/";               
                 }
                 if (nwch >= 6 && nwch <= 11) {
                     msmdh.smpledur2 += l1 + "/";
                     msmdh.totalsamples2 += l2 + "/";
                     msmdh.trgrs2 += l3 + "/";
                     msmdh.peaksample2 += peak + "/";
                     msmdh.peakix2 += maxpos + "/";                       
                 } 

                   msmdh.setHeaderString("PEAKACCEL1", msmdh.peaksample1 );
                    msmdh.setHeaderString("PEAKSAMPLE1", msmdh.peakix1 ); 
                    msmdh.setHeaderString("PEAKACCEL2", msmdh.peaksample2 );
                    msmdh.setHeaderString("PEAKSAMPLE2", msmdh.peakix2 ); 
                    
                    msmdh.setHeaderString("THRESHOLD1", msmdh.trgrs1 ); 
                    msmdh.setHeaderString("THRESHOLD2", msmdh.trgrs2 ); 
                    
                    msmdh.setHeaderString("TOTALDUR1", msmdh.smpledur1 ); 
                    msmdh.setHeaderString("TOTALDUR2", msmdh.smpledur2 );
                    
                    msmdh.setHeaderString("TOTALSAMPLES1", msmdh.totalsamples);
                    msmdh.setHeaderString("TOTALSAMPLES2", msmdh.totalsamples2);    
                    
                  // The channel's data goes into slot nwch, and its recorder channel number goes
                  // into chnums at the same index.
                  msmdh.setData(cwftemp, nwch);
                  msmdh.chnums[nwch] = schnum;        
                  
                 int ps = msmdh.getHeaderInteger("PROCESSINGSTAGE");
                 }
             }                 
           }
           // Advances for every group member not skipped by the Module= check, even when its data
           // could not be used.
           nwch++;
         } 
           
           String finalfilename = null;
           // The name is built from the last used Start= time in whole seconds and the archiver's
           // Julian day. FILENAME records the first candidate name, before any counter increase
           // below.
           String realprefix = msmdh.makeFileName((int)(start / 1000), archiver._julianDay);           
           msmdh.setHeaderString("FILENAME", realprefix + filecounter+ ".txt");
           
           try {             
             // The directory layout follows the group's nominal start, which every member shares.
             String outputdir = archiver.modifiedDirectory(archiver._outputDir, archiver._dirLayout, lnomstart);
             
             File od = new File(outputdir);
             if (!od.isDirectory()) { 
               od.mkdirs();
             }         
               
             // The holder is written under a fixed working name and renamed only after the writer
             // is closed.
             BufferedWriter wrtr = new BufferedWriter(new FileWriter(outputdir + getName() + "_msm_" + "working.tmp"));      
             msmdh.write(wrtr);
             msmdh.cleanup();  
             wrtr.flush();        
             wrtr.close();
             
             // Picks the first free counter, e.g. with X1.txt and X2.txt present the file becomes
             // X3.txt.
             File fin = new File(outputdir + realprefix + filecounter+ ".txt" );
             while( fin.exists() ) fin = new File(outputdir + realprefix + (++filecounter)+ ".txt" );
             
             // A failed rename or any write error leaves finalfilename null, and that null is what
             // finalFileProcessing receives.
             if (!(new File(outputdir + getName() + "_msm_" + "working.tmp")).renameTo(new File(outputdir + realprefix + filecounter+ ".txt" )))
               throw new IOException("Cannot rename working file to " + outputdir + realprefix + filecounter + ".txt");
             finalfilename = outputdir + realprefix + filecounter+ ".txt" ;
             
           } catch (IOException ie) {
             // Something wrong in this operation             
           }
           
           // Called for every group, even after a failed write, with the group's file names and
           // both pending lists.
           finalFileProcessing(finalfilename, gmdfnames, v_mdfnames, v_hdrnames);
           
           // The group sits at the front of the lists
           for (int y = 0; y < gmdfnames.size(); y++) {              
               v_mdfnames.removeElementAt(0);
               v_hdrnames.removeElementAt(0);                 
           }                                   
          } else {
           // No group could be formed, e.g. every header was missing or owned by another module.
           // The pending files drop out until the next listing.
           v_mdfnames        = new Vector();
           v_hdrnames        = new Vector();  
          }  
         }   
      
          // Marks the thread idle once the main loop has ended.
          _formattingIsIdle = true;
        }
      }
}
