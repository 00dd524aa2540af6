/*
 * Turns per-channel temporary data files into COSMOS-format output files. A formatter thread waits
 * until the data integrator has published data and checks that the cosmos.cfg style file can be
 * opened. It then scans the temp directory every few seconds while new files are flagged, reads
 * each .cdat file's companion .chdr header, and fills a COSMOSDataHolder header from runtime
 * parameters and module config. It writes the result to a working file, renames that to the final
 * name, then calls finalFileProcessing. Broadcasts set RECORDTYPE and recordTypeTimeout, and both
 * sides lock the archiver instance before touching them.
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
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.seismic.COSMOSDataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class COSMOSArchiver extends EvtArchiver {
  /**
   * Passed as the second argument to FileBasedTempDataArray each time a .cdat file is opened.
   */
  static final int RAMSAMPLES = 40000;
  /**
   * Written unchanged into the RECORDERTYPE header field of every output file.
   */
  static final int SMARTS_UNIT_TYPE = 112;

  /**
   * Read from the AlternateNaming config key in onCreate and passed as the last argument to
   * makeFileName.
   */
  int _alternateNaming = 1;
  
  /**
   * Trigger type written into TRIGGERTYPE. It is set by onBroadcast and read by the formatter
   * thread, both while holding the archiver's lock. The thread resets it to SEISMIC once
   * recordTypeTimeout has passed.
   */
  int RECORDTYPE = 0;
  int SEISMIC    = 1;
  int REMOTE     = 2;
  int FT         = 5;
  int SNSCAL     = 10;
  /**
   * Length of the window in which a broadcast trigger type applies: 120000 ms is 2 minutes after
   * the broadcast.
   */
  int TRIGTIME   = 120000;  // ms = 2 min 
  /**
   * Absolute time in milliseconds since the epoch. Until it passes, files formatted get RECORDTYPE
   * instead of SEISMIC; it starts at 0, so SEISMIC applies until the first broadcast.
   */
  long recordTypeTimeout;

  /**
   * Calls the base setup before reading config, so getConfig() is used only after super.onCreate()
   * has run.
   */
  protected void onCreate() {
    super.onCreate();

    _alternateNaming = Misc.atoi(getConfig().getValue("AlternateNaming","1"));
  }

  /**
   * Returned to the base class as the extension prefix for this archiver.
   */
  protected String GetExtensionPrefix() { return(".c"); }
  protected void onSysTriggerInfo(SMARTSData sd) { }
  protected void writeTriggerInfo(BufferedWriter out) { }

  /**
   * Handles two kinds of broadcast: trigger messages that set the record type, and Notify messages
   * that control formatting and pending saves.
   */
  protected void onBroadcast(Parameters bundle) {
    String message = bundle.getValue("Argv0","");
    
    // Holds the same lock the formatter thread takes before reading RECORDTYPE, so the type and
    // its timeout always change together.
    synchronized(this) {
    if( message.equalsIgnoreCase("KBTRI")) {
      // A KBTRI keeps a pending SNSCAL or FT type and otherwise switches to REMOTE. For example,
      // after SNSCAL with Argv1 "1", a KBTRI leaves RECORDTYPE at 10.
      if ( RECORDTYPE == SNSCAL )
        RECORDTYPE = SNSCAL;
      else if ( RECORDTYPE == FT )
        RECORDTYPE = FT;
      else
        RECORDTYPE = REMOTE;
      // The window restarts on every KBTRI, even when the type is kept. A KBTRI 90 s after an
      // SNSCAL therefore stretches the SNSCAL window to 2 minutes after the KBTRI.
      recordTypeTimeout = System.currentTimeMillis() + TRIGTIME;
    }
    // SNSCAL: Argv1 of "0" means FT, anything else means SNSCAL.
    if( message.equalsIgnoreCase("SNSCAL")) {
      // A missing Argv1 defaults to "0", so a bare SNSCAL selects FT.
      if (bundle.getValue("Argv1","0").equals("0")) {
        RECORDTYPE = FT;
        recordTypeTimeout = System.currentTimeMillis() + TRIGTIME;
      } else {
        RECORDTYPE = SNSCAL;
        recordTypeTimeout = System.currentTimeMillis() + TRIGTIME;
      }
    }

    }
    // Notify messages are checked outside the lock; they do not touch RECORDTYPE.
    if( bundle.getValue("Argv0","none").equalsIgnoreCase("Notify") ) {
      if( bundle.getValue("Argv1","none").equalsIgnoreCase("TerminateFormatting") ) {
        UserMsg.info(getName() + ": Notify TerminateFormatting");
        // _Thread is null until onEnable runs, so an early TerminateFormatting is ignored.
        if( _Thread != null ) _Thread.stopFormatting();
      }
      if( bundle.getValue("Argv1","none").equalsIgnoreCase("PowerCycleSave") ) {
        UserMsg.info(getName() + ": Notify PowerCycleSave");
        // Pending work is closed only when the archiver is in power-cycled mode.
        if( _powerCycledMode ) closeAnythingPending(false);
      }
    }
  }

  /**
   * Starts at most one formatter thread. Later calls do nothing while _Thread is set.
   */
  protected void onEnable() {
    if( _Thread == null ) {
      _Thread = new COSMOSFormatterThread(this, getName());
      _Thread.start();
    }
  }

  public String getCategory() { return("Archiver"); }

/* Formatter thread *****************************************************/

  private static class COSMOSFormatterThread extends EvtArchiver.FormatterThread {
    /**
     * Compared with the Module= line of each .chdr file to decide whether this thread formats that
     * file.
     */
    String _moduleName = "";
    /**
     * Gives the static nested thread access to the archiver's config, shared record type and
     * output settings.
     */
    private final COSMOSArchiver archiver;

    COSMOSFormatterThread(COSMOSArchiver archiver, String moduleName) {
      // The qualified superclass constructor call supplies the enclosing EvtArchiver instance that
      // the inner FormatterThread class needs.
      archiver.super();
      this.archiver = archiver;
      _moduleName = moduleName;
      // The thread name equals the module name, so the getName() calls below build working-file
      // names unique to each archiver module.
      setName(moduleName);
    }

    /**
     * Runs in three stages: wait for published data, check the style file, then poll and format
     * until told to stop.
     */
    public void run() {
      BufferedReader in;

      // Runs one priority step below the thread that started it.
      setPriority(getPriority() - 1);
      _terminate = false;
      // Starting with _newFiles set makes the first loop pass scan the temp directory at once.
      _newFiles = true;
      cleanupTempFiles();
      // Wait until the data integrator has published data,
      // because without it there is nothing to write.
      while(!_terminate && RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished",0) <= 1 ) {
        // Polls once per second until more than one group has been published, or until termination
        // is requested.
        Misc.sleep(1000);
      }

      // Open the style file, falling back to a copy of the default one.
      int retries = 0;
      in = null;
      // The retry counter steps through the attempts. At 0 it opens cosmos.cfg. After a failure it
      // moves to 1, copies defaultcosmos.cfg over cosmos.cfg and opens it again. A second failure
      // moves to 2, which logs and stops. FileNotFoundException is an IOException, so a missing
      // file also advances the counter.
      boolean done = false;
      while(done == false) {
        try {
          switch(retries) {
            case 0: in = new BufferedReader(new FileReader("cosmos.cfg")); done = true; break;  // normal non-error case
            case 1: FileUtil.copy("defaultcosmos.cfg", "cosmos.cfg"); in = new BufferedReader(new FileReader("cosmos.cfg")); done = true; break;
            case 2: done = true; UserMsg.debug("* Unable to open cosmos.cfg style file"); break;
            default: done = true; break;
          }
        } catch(IOException ioe) {
          retries++;
        }
      }

      // The reader serves only to check that the style file opens. COSMOSDataHolder.loadStyle
      // later reads it again by name.
      if(in != null ) {
        try { in.close(); } catch(IOException ioe) { }
        in = null;  // variable is no longer used 
      }

      Misc.sleep(5000);

      // Repeats until termination has been requested and no new-files flag is pending. On a pass
      // after termination, the file loop breaks before formatting any file.
      while(!_terminate || _newFiles) {
        // Reports idle during the sleep; cleared below only while a scan is under way.
        _formattingIsIdle = true;
        Misc.sleep(5000);
        // Resets the FormatterThreadStalls parameter on every pass except the first.
        if(!_formattingLoopFirstPass) archiver.setTransientParam("FormatterThreadStalls","0");
        _formattingLoopFirstPass = false;

        if( _newFiles ) {
          // Config changes are applied only at the start of a scan, so a file is never formatted
          // with a mix of old and new settings.
          if (archiver.isConfigChanged()) archiver.rereadDynamicParameters();
          _newFiles = false;
          _formattingIsIdle = false;

          if( archiver.isDebugMask(1) ) UserMsg.debug(_moduleName + ": Formatting thread looking for files");

          File[] files = (new File(FileUtil.getKMITempDir())).listFiles();          
          for (int ii=0; ii<files.length; ii++) {
            String fn = (String)(files[ii].getAbsolutePath());
            // The match ignores case and needs ".CDAT" after the first character. For example,
            // "/tmp/ch1.cdat" gives k at the dot, and info becomes "/tmp/ch1.chdr".
            int k = fn.toUpperCase().indexOf(".CDAT");
            if (_terminate) break;
            if( k > 0 ) {
              if( archiver.isDebugMask(1) ) UserMsg.debug(_moduleName + ": Formatting " + fn);
              String info = fn.substring(0, k) + ".chdr";
              BufferedReader ifile = null;
              try {
                // A data file with no companion .chdr is skipped and left in place.
                ifile = new BufferedReader(new FileReader(info));
              } catch(FileNotFoundException fne) {
              }
              if(ifile != null ) {
                String line;
    
                //**** Default values that all data should have ****
                int sps=0;
                long start=0,nomStart=0;  
                String module="";
                String staName="";
                String fnetName="";
                int chnum=0;
                String chid="";
                int samples=0;
                
                try {
                  // Each line is key=value. Unknown keys are ignored, and a key that appears twice
                  // keeps its last value.
                  while(( line = ifile.readLine()) != null ) {
                    if( line.startsWith("SPS=") ) sps = Misc.atoi(line.substring(4));
                    if( line.startsWith("Start=")) start = Misc.atol(line.substring(6));
                    if( line.startsWith("NomStart=")) nomStart = Misc.atol(line.substring(9));
                    if( line.startsWith("Module=")) module = line.substring(7);
                    if( line.startsWith("Station=")) staName = line.substring(8);
                    if( line.startsWith("Network=")) fnetName = line.substring(8);
                    if( line.startsWith("Chnum=")) chnum = Misc.atoi(line.substring(6));
                    if( line.startsWith("ChID=")) chid = line.substring(5);
                    if( line.startsWith("Samples=")) samples = Misc.atoi(line.substring(8));
                  }
                  ifile.close();
                  
                  // A header with no Module= line may be formatted by any archiver. A different
                  // module name skips this file, after the header reader has already been closed.
                  if( module.length() > 0 ) {
                    if( !module.equals(_moduleName)) {
                      continue;
                    }
                  }
                } catch( IOException ioe ) {
                }
    
                // A header without a positive Samples= value produces no output. This also keeps
                // the mean below from dividing by zero.
                if( samples > 0 ) {
                  FileBasedTempDataArray data = null;
                  try {
                    // If the data file cannot be opened, data stays null and the file is skipped
                    // without output.
                    data = new FileBasedTempDataArray(fn,RAMSAMPLES,samples, true);
                  } catch( IOException ioe ) {
                  }
                  if( data != null ) {
                    String outfile = null;
                    Parameters bigParams = RuntimeParams.getParams();
                    //Use this in case the primary parameter isn't found.
                    String kmidef = bigParams.getValue(ParamsList.tokenize("$sta$.Name","sta",staName),"KMI");  
                    String outPrefix;
                    COSMOSDataHolder cdh = new COSMOSDataHolder(samples, sps);
                    // When the style cannot be loaded, the error is logged and the data released.
                    // No output file is written and finalFileProcessing is not called for this
                    // file.
                    if( !cdh.loadStyle("cosmos.cfg")) {
                      UserMsg.error("*** " + cdh.error());
                      data.cleanup();
                    } else {
                      //** Default if unknown
                      int unknowntype = cdh.getHeaderInteger("UNKNOWNI");
                      double unknownreal = cdh.getHeaderReal("UNKNOWNR");
                      
                      //** Parameter file entries, or default if unknown
                      double scale = bigParams.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale","sta",staName),"ch",""+chnum),2.5);
                      double lsb = bigParams.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts","sta",staName),"ch",""+chnum),8388608.0);
                      double sensitivity = bigParams.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity","sta",staName),"ch",""+chnum),unknownreal);
                      int sensorSN = bigParams.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorSN","sta",staName),"ch",""+chnum),unknowntype);                    
                      double tz = 0.0;
                      String tzs = bigParams.getValue(ParamsList.tokenize("$sta$.LocalGPSTZString","sta",staName));
                      // The UTC offset is read only when a local time-zone string exists;
                      // otherwise the offset is 0 and the label is "GMT".
                      if( tzs != null ) {
                        tz = bigParams.getDouble(ParamsList.tokenize("$sta$.LocalGPSUTCOffset","sta",staName),0.0);
                      } else {
                        tzs = "GMT";
                      }
                      // Station code falls back to kmidef, network code to the global NetworkId,
                      // and location code to an empty string.
                      String kmi_nic = bigParams.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.StationCode","sta",staName),"ch",""+chnum),kmidef);                                         
                      String network    = bigParams.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NetworkCode","sta",staName),"ch",""+chnum),bigParams.getValue("NetworkId",""));  
                      String location   = bigParams.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode","sta",staName),"ch",""+chnum),"");                    
                                     
                                 
                      //************* COSMOS Header Variables ***************                      
                                                 
                      //** Triggertype, always SEISMIC,
                      //** except shortly after a "KBTRI" or "SNSCAL" broadcast
                      synchronized(archiver) {
                      // Inside the broadcast window the type set by onBroadcast is used. After it,
                      // the shared type is reset to SEISMIC, which a later broadcast can change
                      // again.
                      if(System.currentTimeMillis() < archiver.recordTypeTimeout)
                        cdh.setHeaderInteger( "TRIGGERTYPE",archiver.RECORDTYPE );
                      else {
                        archiver.RECORDTYPE=archiver.SEISMIC;
                        cdh.setHeaderInteger( "TRIGGERTYPE",archiver.RECORDTYPE );
                      }
                      }
                      
                      //** Corner Frequency
                      cdh.setHeaderReal("CORNERFREQ", sps/2);

                      //================================================
                      //       Station and recorder COSMOS fields      
                      //================================================
                      cdh.setHeaderInteger("STATIONNUMBER", Misc.atoi(archiver.getConfig().getValue("StationNum", "-999")));
                      cdh.setHeaderInteger("STATIONTYPE", Misc.atoi(archiver.getConfig().getValue("StationType", "-999")));
                      cdh.setHeaderInteger("NUMRECORDERS", Misc.atoi(archiver.getConfig().getValue("NumRecorders", "-999")));
                      cdh.setHeaderInteger("NUMSTATIONCH", Misc.atoi(archiver.getConfig().getValue("NumChannels", "-999")));
                      cdh.setHeaderReal("DECAYFILTER", Misc.atod(archiver.getConfig().getValue("FilterDecay", "-999")));
 
                      // Fields required by the COSMOS header specification, taken per channel
                      // from comma separated config lists.
                      String coord   = archiver.getConfig().getValue("StationCoord", "").trim();
                      if (!coord.equals("")) {
                        StringTokenizer command = new StringTokenizer(coord, ",");
                        if (command.countTokens() < chnum) cdh.setHeaderInteger("STACOORDREFDAT", -999);
                        else {
                          int i = 0;
                          while (command.hasMoreTokens()) {
                            i = i + 1;
                            String dummy = command.nextToken();
                            if (i == chnum) cdh.setHeaderInteger("STACOORDREFDAT", Misc.atoi(dummy));
                          }
                        }
                      } else {
                        cdh.setHeaderInteger("STACOORDREFDAT", -999);
                      }
                      
                      // Same per-channel list rule as StationCoord, applied to INSTORIENT.
                      String freetri   = archiver.getConfig().getValue("FreeTriaxOrientation", "").trim();
                      if (!freetri.equals("")) {
                        StringTokenizer command = new StringTokenizer(freetri, ",");
                        if (command.countTokens() < chnum) cdh.setHeaderInteger("INSTORIENT", -999);
                        else {
                          int i = 0;
                          while (command.hasMoreTokens()) {
                            i = i + 1;
                            String dummy = command.nextToken();
                            if (i == chnum) cdh.setHeaderInteger("INSTORIENT", Misc.atoi(dummy));
                          }
                        }
                      } else {
                        cdh.setHeaderInteger("INSTORIENT", -999);
                      }
                      
                      // Same per-channel list rule, applied to INSTORIENT2.
                      String structurevalue   = archiver.getConfig().getValue("StructOrientation", "").trim();
                      if (!structurevalue.equals("")) {
                        StringTokenizer command = new StringTokenizer(structurevalue, ",");
                        if (command.countTokens() < chnum) cdh.setHeaderInteger("INSTORIENT2", -999);
                        else {
                          int i = 0;
                          while (command.hasMoreTokens()) {
                            i = i + 1;
                            String dummy = command.nextToken();
                            if (i == chnum) cdh.setHeaderInteger("INSTORIENT2", Misc.atoi(dummy));
                          }
                        }
                      } else {
                        cdh.setHeaderInteger("INSTORIENT2", -999);
                      }
                      
                      // Same per-channel list rule, applied to SENSORAZIMUTH. Whether this value
                      // is empty also decides below whether the channel's Azimuth parameter is
                      // used instead.
                      String northazimuth   = archiver.getConfig().getValue("NorthAzimuth", "").trim();
                      if (!northazimuth.equals("")) {
                        StringTokenizer command = new StringTokenizer(northazimuth, ",");
                        if (command.countTokens() < chnum) cdh.setHeaderInteger("SENSORAZIMUTH", -999);
                        else {
                          int i = 0;
                          while (command.hasMoreTokens()) {
                            i = i + 1;
                            String dummy = command.nextToken();
                            if (i == chnum) cdh.setHeaderInteger("SENSORAZIMUTH", Misc.atoi(dummy));
                          }
                        }
                      } else {
                        cdh.setHeaderInteger("SENSORAZIMUTH", -999);
                      }
                      
                      // Same per-channel list rule, applied to SENSORAZREFORIENT.
                      String referenceazimuth   = archiver.getConfig().getValue("RefAzimuth", "").trim();
                      if (!referenceazimuth.equals("")) {                        
                        StringTokenizer command = new StringTokenizer(referenceazimuth, ","); 
                        if (command.countTokens() < chnum) cdh.setHeaderInteger("SENSORAZREFORIENT", -999);
                        else {
                          int i = 0;
                          while (command.hasMoreTokens()) {
                            i = i + 1;
                            String dummy = command.nextToken();
                            if (i == chnum) cdh.setHeaderInteger("SENSORAZREFORIENT", Misc.atoi(dummy));
                          }
                        }
                      } else {
                        cdh.setHeaderInteger("SENSORAZREFORIENT", -999);
                      } 
                      
                      String startchnum   = archiver.getConfig().getValue("StartingChNum", "").trim();
                      if (!startchnum.equals("")) {
                        // Channels are numbered on from the configured start: StartingChNum 7 and
                        // chnum 3 give 9.
                        cdh.setHeaderInteger("STATIONCHNUM", Misc.atoi(startchnum) + chnum - 1); 
                      } else {
                        cdh.setHeaderInteger("STATIONCHNUM", -999);
                      }
                      cdh.setHeaderInteger("NUMCHANSREC", this.archiver._nChannels);                                            
                      
                      
                      // Calculate the DC mean on the data, then set it as the header value.
                      double dc=0.0;
                      // Reads every sample once through the file-backed array to sum them; the
                      // mean divides by samples, which is positive here.
                      for( int i=0; i<samples; i++) {
                        double x = data.get(i);
                        dc += x;
                      }
                      cdh.setHeaderReal("V1MEAN", dc / samples);
                      // Sensor specs that belong in a COSMOS file header.
                      cdh.setHeaderReal("SENSORNATFREQ", RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NaturalFreq","sta",staName),"ch",""+chnum),0.0D));
                      cdh.setHeaderReal("SENSORDAMPING", RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Damping","sta",staName),"ch",""+chnum),0.0D));
                      // None gives -999, Recorder uses PGAGainViaFrontEnd, and Hardware uses the
                      // channel's Gain parameter. Any other value keeps 1.
                      String gainSource = archiver.getConfig().getValue("GainSource", "None").trim();
                      double sensorGain = 1D;
                      if (gainSource.equals("None")) {
                        sensorGain = -999D;
                      } else if (gainSource.equals("Recorder")) {
                        sensorGain = RuntimeParams.getParams().getDouble("PGAGainViaFrontEnd", 1D);
                      } else if (gainSource.equals("Hardware")) {
                        sensorGain = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain","sta",staName),"ch",""+chnum),1D);
                      }
                      cdh.setHeaderReal("SENSORGAIN", sensorGain);
                      
                      //** Recorder and Station info                      
                      cdh.setHeaderInteger("RECORDERTYPE", SMARTS_UNIT_TYPE);                      
                      cdh.setHeaderString( "RECORDERNAME", "ROCK" );
                      cdh.setHeaderString( "STATIONCODE", kmi_nic );
                      cdh.setHeaderString( "NETWORKCODE", network );
                      // Only the last four digits are kept: serial 123456 gives 3456.
                      cdh.setHeaderInteger("RECORDERSN", (this.archiver._serialNo % 10000));
                      cdh.setHeaderInteger("RECORDERCHANS",this.archiver._nChannels);
                      // Full scale divided by the count range, scaled by 1E06; the inline comment
                      // gives the unit.
                      cdh.setHeaderReal("RECORDERLSB",  scale/lsb*1E06);  //in uvolts
                      cdh.setHeaderReal("RECORDERFULLSCALE",scale);
                      cdh.setHeaderInteger("RECORDERBITS",24);
                      cdh.setHeaderInteger("EFFECTIVEBITS",24);
                      // The integer parameter is cast and widened into a real field; the style's
                      // integer placeholder is the default.
                      cdh.setHeaderReal("PREEVENTSECS",(int)(bigParams.getInt("PreEventSec",unknowntype)));
                      cdh.setHeaderReal("POSTEVENTSECS",(int)(bigParams.getInt("PostEventSec",unknowntype)));

                      //** Start time
                      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                      cal.setTime(new Date(start));
                      // Built as month/day/year hour:minute:second.millis followed by the zone
                      // label, with the month shifted from Calendar's 0-based value.
                      String dateStr = Misc.itoa(cal.get(Calendar.MONTH)+1,2)+"/"+Misc.itoa(cal.get(Calendar.DAY_OF_MONTH),2)+"/"+Misc.itoa(cal.get(Calendar.YEAR),4)+" "+Misc.itoa(cal.get(Calendar.HOUR_OF_DAY),2)+":"+Misc.itoa(cal.get(Calendar.MINUTE),2)+":"+Misc.itoa(cal.get(Calendar.SECOND),2)+"."+Misc.itoa(cal.get(Calendar.MILLISECOND),3)+" "+tzs;
                      
                      cdh.setHeaderReal("UTCOFFSET", tz);
                      cdh.setHeaderString("RECORDSTART", dateStr);
                      cdh.setHeaderInteger("STARTYEAR", cal.get(Calendar.YEAR));
                      cdh.setHeaderInteger("STARTJULIANDAY", cal.get(Calendar.DAY_OF_YEAR));
                      cdh.setHeaderInteger("STARTMONTH", cal.get(Calendar.MONTH)+1);
                      cdh.setHeaderInteger("STARTDAYOFMONTH", cal.get(Calendar.DAY_OF_MONTH));
                      cdh.setHeaderInteger("STARTHOUR", cal.get(Calendar.HOUR_OF_DAY));
                      cdh.setHeaderInteger("STARTMINUTE", cal.get(Calendar.MINUTE));
                      // Seconds within the minute, including milliseconds: a start with start %
                      // 60000 = 23456 gives 23.456.
                      cdh.setHeaderReal("STARTSECOND", start%(60*1000)/1000.0);
                      
                      //** Clock Quality
                      int clockQual = (int) ( bigParams.getDouble(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", staName), 0D));                                       
                      int clockType = bigParams.getInt(ParamsList.tokenize("$sta$.LocalClockSource", "sta", staName), 0);                                                                  
                      int cosmosClockType = 1;
                      int cosmosClockQual = clockQual / 20;
                      if (clockType == 3) cosmosClockType = 5;
                      if (clockType == 5) cosmosClockType = 20;
                      if (cosmosClockQual < 0) cosmosClockQual = 0;
                      if ((cosmosClockType == 5) || (cosmosClockType == 20)) {}
                      else cosmosClockQual = 0;
                      cdh.setHeaderInteger("TIMEQUALITY", cosmosClockQual);
                      cdh.setHeaderInteger("TIMESOURCE", cosmosClockType);
                      
                      //** Lat Long
                      cdh.setHeaderReal("STALATITUDE", bigParams.getDouble(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", staName),unknownreal));
                      cdh.setHeaderReal("STALONGITUDE", bigParams.getDouble(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", staName),unknownreal));
                      cdh.setHeaderReal("STAELEVATION", bigParams.getDouble(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", staName),unknownreal));

      
                      //** Sensor Info
                      cdh.setHeaderReal("SAMPLEINTERVAL",  1.0d/sps);
                      cdh.setHeaderInteger("RECORDERCHNUM",chnum);                      
                      int styp= unknowntype;
                      String sn = "";
                      // Maps the channel's SensorType parameter to a COSMOS sensor code and name.
                      // Types 10 to 16 all map to 4. An unlisted type leaves the style's integer
                      // placeholder and an empty name.
                      switch(bigParams.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorType","sta",staName),"ch",""+chnum),0)) {
                        case 10:                            
                        case 11:
                        case 12:
                        case 13:
                        case 14:                        
                        case 15:  
                        case 16:
                          styp = 4;//"FBA11";
                          sn = "FBA-11";
                          break;
                          

                        case 20:                          
                          styp = 7; sn = "FBA-23";
                          break;
                          
                        case 32:
                          styp = 20;
                          sn = "EpiSnsr";
                          break;
                          
                        case 34:
                          styp = 1301; sn = "MarkL22";
                          break;
                          
                        case 35:
                          styp = 1300; sn = "MarkL4";                          
                          break;
                          
                        case 37:
                          styp = 1202; sn = "CMG3T";
                          break;
                          
                        case 38:
                          styp = 1204; sn = "CMG40T";
                          break;
                          
                        case 39: 
                          styp = 200; sn = "CMG5";
                          break;
                      }
                      cdh.setHeaderString( "SENSORTYPE", sn );
                      cdh.setHeaderInteger("SENSORTYPEI", styp);
                      // Only the remainder modulo 30000 is written: 31234 gives 1234.
                      cdh.setHeaderInteger("SENSORSN", sensorSN % 30000);
                      cdh.setHeaderReal("SENSORSENS", sensitivity);
                      cdh.setHeaderReal("SENSORFSINV", scale);
                      // Full scale divided by sensitivity: 2.5 with sensitivity 1.25 gives 2.0.
                      cdh.setHeaderReal("SENSORFSING", scale / sensitivity);
                      // Used only when NorthAzimuth is not configured. Defaults to 1 when the channel has no Azimuth parameter.
                      if (northazimuth.equals("")) cdh.setHeaderInteger("SENSORAZIMUTH", bigParams.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Azimuth","sta",staName),"ch",""+chnum),1));
                      // Sensor offsets fall back to the style's real placeholder.
                      cdh.setHeaderReal("SENSOROFFSETN", bigParams.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth","sta",staName),"ch",""+chnum),unknownreal));
                      cdh.setHeaderReal("SENSOROFFSETE", bigParams.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetEast","sta",staName),"ch",""+chnum),unknownreal));
                      cdh.setHeaderReal("SENSOROFFSETV", bigParams.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetUp","sta",staName),"ch",""+chnum),unknownreal));
                      
                      // Allows users to add extra fields as NAME:TYPE:VALUE entries (TYPE is I, R or T)
                      String customSet= archiver.getConfig().getValue("CustomSet", "").trim();
                      if (!customSet.equals("")){
                        // Entries are comma-separated, and each must split on ':' into exactly
                        // three parts; others are skipped. For example, "FOO:I:5" sets the integer
                        // field FOO to 5. Name and type are upper-cased, the value is not, and any
                        // type other than I, R or T is ignored. These run after every built-in
                        // field, so they can overwrite one.
                        StringTokenizer commands = new StringTokenizer(customSet, ",");                                 
                        if (commands.countTokens()>0) {
                          while ( commands.hasMoreTokens() ) {
                            StringTokenizer namevals = new StringTokenizer(commands.nextToken(),":");
                            if(namevals.countTokens()==3) {
                              String name = (namevals.nextToken()).toUpperCase();
                              String type = (namevals.nextToken()).toUpperCase();
                              String value = namevals.nextToken();
                              if(type.equals("I")) {
                                cdh.setHeaderInteger( name, Misc.atoi(value));
                              } else if (type.equals("R")) {
                                cdh.setHeaderReal( name, Misc.atod(value));
                              } else if(type.equals("T")) {
                                cdh.setHeaderString( name, value );
                              }                              
                            }
                          }
                        }
                      }      
                      
                      // Attaches the sample data after the header is complete; the holder writes
                      // both in cdh.write.
                      cdh.setData(data);
    
                      int UnProcdFormat = cdh.getHeaderInteger("PROCESSINGSTAGE");
                      
                      int namespec = -1;
                      // The name is built from the start time in whole seconds, the station,
                      // network and location codes, the channel number and ID, the archiver's
                      // julian day and its naming mode.
                      String formatted_fn = cdh.makeFileName(
                        (int)(start / 1000),
                        kmi_nic, 
                        network,
                        location, 
                        chnum, 
                        chid,
                        archiver._julianDay,
                        archiver._alternateNaming
                      );
                      
                      outfile = null;
                      try {
                        // The output directory depends on the nominal start time, not the actual
                        // start, so files of one event fall under the same layout.
                        outPrefix = archiver.modifiedDirectory(archiver._outputDir,archiver._dirLayout,nomStart);                      
                        File outP = new File(outPrefix);
                        if(!outP.isDirectory()) outP.mkdirs();
                        // Write to a working file first, then rename it to the final name.
                        BufferedWriter out = new BufferedWriter(new FileWriter(outPrefix+getName() + "_cosmos_" + "working.tmp"));
                        try {
                          cdh.write(out);
                          out.flush();
                        } finally {
                          out.close();
                        }
                        // A failed rename throws into the catch below. Any IOException there
                        // leaves outfile null, and that null is what finalFileProcessing receives.
                        if(!(new File(outPrefix+getName() + "_cosmos_" + "working.tmp")).renameTo(new File(outPrefix + formatted_fn)))
                          throw new IOException("Cannot rename working file to " + outPrefix + formatted_fn);
                        outfile = outPrefix + formatted_fn;
                      } catch( IOException ioe ) {
                      }
                      // Releases the data array before final processing, whether or not the write
                      // succeeded.
                      data.cleanup();
    
                      // The data file goes into both the first and second lists and the header
                      // file into the third; finalFileProcessing decides what happens to each.
                      ArrayList pl = new ArrayList();
                      pl.add(fn);
                      Vector wl = new Vector();
                      wl.add(fn);
                      Vector hl = new Vector();
                      hl.add(info);
                      finalFileProcessing(outfile, pl, wl, hl);
                    }
                    // Releases the holder on both paths: after a style failure and after a write
                    // attempt.
                    cdh.cleanup();
                  }
                }
              }
            }
          }
        }
      }
      // Left idle once the loop exits, so anything waiting on _formattingIsIdle sees the thread as
      // finished.
      _formattingIsIdle = true;
    }
  }
}
