/*
 * Converts raw per-channel sample files into MiniSEED archive files on a background thread, as an
 * EvtArchiver variant whose file extension prefix is ".m". Enabling the module starts one
 * SeedFormatterThread, which waits until the data integrator has published groups. Each pass scans
 * the temp directory for .mdat sample files and reads their .mhdr header files. It then compresses
 * the samples with Steim1 or Steim2, adjusts the start time by a per-channel residual, and writes
 * the records under a directory chosen by modifiedDirectory. The last sample of each station
 * channel is kept in continuousHistory so the next buffer can continue it. Broadcasts can limit or
 * restrict data flow, stop formatting, or close pending files.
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

import kmi.seismic.MiniSeedChannelHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Settings read in onCreate and the continuous-data history are fields of the module, and the
 * formatter thread reads them through its archiver reference while it runs.
 */
public class MiniSeedArchiver extends EvtArchiver {
  	/**
  	 * Passed as the second constructor argument of every MiniSeedChannelHolder built by the
  	 * formatter.
  	 */
  	private static final int DEFAULT_MSEED_EXP = 9;
  	static final int RAMSAMPLES = 40000;
  	
    /**
     * When true, output goes to the station/Data/D-date directory layout, and an existing output
     * file is appended to instead of replaced.
     */
    boolean _cimarron      =  false;
    boolean _cimarronNames =  true;
    int     _alternateNaming =   1;
    boolean _deferFormatting = false;
    /**
     * Maps "station.chN" keys to the last compressed sample value of that channel, so that
     * compression of the next buffer can start from it.
     */
    Parameters continuousHistory = new Parameters();
    
    /**
     * Runs the base setup first and then loads this archiver's options from the module config; a
     * missing AlternateNaming becomes 1 through Misc.atoi of the default "1".
     */
    protected void   onCreate(){
        super.onCreate();
        _cimarron        = getConfig().getBoolean("CimarronFmt", false);
        _cimarronNames   = getConfig().getBoolean("CimarronNames", true);
        _alternateNaming = Misc.atoi(getConfig().getValue("AlternateNaming", "1"));
        _deferFormatting = getConfig().getBoolean("DeferFormatting", false);
    }
    
    protected String GetExtensionPrefix() {
    	return ".m";
    }
    
    /**
     * Trigger information plays no part in this archiver's output, so the hook is left empty.
     */
    protected void onSysTriggerInfo(SMARTSData data){
        // nothing to do
    }
    
    protected void   writeTriggerInfo(BufferedWriter out){
        // nothing to write
    }

    /**
     * Starts the formatter only when no thread exists yet, so enabling the module again does not
     * start a second thread.
     */
    protected void    onEnable(){
        if(_Thread == null){
            _Thread = new SeedFormatterThread(this, getName());	// start thread on Enable
            _Thread.start();
        }
    }

    /**
     * Handles two command groups. "mseed off" restricts all data flow, "mseed eof" clears EOF
     * limiting, and "mseed on N" limits data flow using Argv2, which is 0 when absent. "Notify
     * TerminateFormatting" stops the formatter if it exists, and "Notify PowerCycleSave" closes
     * pending output only in power-cycled mode. Argument matching ignores case, and any other
     * value does nothing.
     */
    protected void   onBroadcast(Parameters args){
        if(args.getValue("Argv0", "none").equalsIgnoreCase("mseed")){
            if(args.getValue("Argv1", "none").equalsIgnoreCase("off")){
                // restrict all data
                restrictAllDataFlow(); 
            } else
            if(args.getValue("Argv1", "none").equalsIgnoreCase("eof")){
                // clear EOF limiting
                _eofsLimited = false; 
            } else 
            if(args.getValue("Argv1", "none").equalsIgnoreCase("on")){
                // limit data flow
                setLimitedDataFlow(args.getInt("Argv2", 0));
            }
        }
        if(args.getValue("Argv0", "none").equalsIgnoreCase("Notify")){
            if(args.getValue("Argv1", "none").equalsIgnoreCase("TerminateFormatting")){
                // stop formatting notification
                UserMsg.info(getName()+": Notify TerminateFormatting");
                if(_Thread != null){
                    _Thread.stopFormatting();
				}
            }
            if(args.getValue("Argv1", "none").equalsIgnoreCase("PowerCycleSave")){
                // power cycle save notification
                UserMsg.info(getName()+": Notify PowerCycleSave");
                // Pending output is closed only in power-cycled mode; in the other mode this
                // notification is just logged.
                if(_powerCycledMode) {
                    closeAnythingPending(false);
                }
            }
        }
    }
    
    /**
     * Formatter loop that turns each .mdat/.mhdr pair in the temp directory into a MiniSEED file.
     * It keeps running until _terminate is set.
     */
    private static class SeedFormatterThread extends FormatterThread {
        String _moduleName = "";
        private final MiniSeedArchiver archiver;

        SeedFormatterThread(MiniSeedArchiver archiver, String name) {
            // FormatterThread is an inner class of the base archiver, so the qualified super call
            // binds this thread to the given archiver instance as its enclosing object.
            archiver.super();
            this.archiver = archiver;
            _moduleName = name;
            this.setName(name);
        }
        
    	public void run() {
            if(archiver.isDebugMask(4)){
                UserMsg.debug(_moduleName+": Formatting thread started");
            }
            
            // wait for data to arrive before starting the formatter
            long lastLoopTS = System.currentTimeMillis();
            
            // Lowered by one step so that compression yields to the threads that acquire data.
            setPriority(getPriority() - 1);				// run at lower priority
            _terminate    = false;
            _newFiles     = true;
            
            // Clears leftover temp files before the first wait for data.
            cleanupTempFiles();
            
            // wait for data
            int countdown = 0;
            // Loops while the published-group count is one or less. With debug mask 4, a status
            // line is printed about every eleven seconds, because countdown must pass 10 before it
            // resets.
            while(!_terminate && 1 >= RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0)){
                Misc.sleep(1000);
                if(archiver.isDebugMask(4)){
                	countdown++;
                    if( countdown > 10){
                        int numChannels = RuntimeParams.getParams().getInt("NChannels", 1);
                        int numOfflineChannels = Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));
                        UserMsg.debug( _moduleName+": Formatting startup waiting: "+RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0L)+" ("+numChannels+","+numOfflineChannels+")");
                        countdown = 0;
                    }
                }
            }
            // data arrived, now wait for buffer to fill up before starting the formatter
            Misc.sleep( 5000L );

            // One iteration is one pass over the temp directory. The pass waits for new files,
            // optionally suspends the data integrator, processes every .mdat found, and then
            // resumes the integrator.
            while(!_terminate){
                if(!_formattingIsIdle){
                    if(archiver.isDebugMask(8)){
                        UserMsg.debug("MSEED formatting completed");
                    }
                    _formattingIsIdle = true;
                }
                if(archiver.isDebugMask(4)){
                    lastLoopTS = System.currentTimeMillis();
                }

                // The stall counter is reset to "0" on every pass after the first, once the flag
                // below has been cleared.
                if(!_formattingLoopFirstPass){
                    archiver.setTransientParam("FormatterThreadStalls", "0");
                }
                _formattingLoopFirstPass = false;
                
                if(archiver.isDebugMask(4)){
                    UserMsg.debug(_moduleName+": Formatter waiting for new files");
                }

                // Each pass starts here, so the directory scan runs only after this call returns.
                waitForNewFiles();
                
                // Re-reading here makes config changes take effect for the files processed in this
                // same pass.
                if(archiver.isConfigChanged()){
                    archiver.rereadDynamicParameters();
                }

                // rearm and switch to active
                _newFiles = false;
                // Marks formatting as active. The next pass logs "completed" and sets the flag
                // back to idle when it starts.
                _formattingIsIdle = false;
                
                if(archiver.isDebugMask(4)){
                    UserMsg.debug(_moduleName+": Formatting idle time: "+(System.currentTimeMillis()-lastLoopTS)+" ms");
                }
                
                // deferred formatting: skip while sample rates are restricted, otherwise suspend DataIntegrator
                if(archiver._deferFormatting){
                    // When only restricted sample rates are allowed, the whole pass is skipped. No
                    // DISuspend is sent in that case, so the DIResume at the end of the pass is
                    // not reached either.
                    if(archiver.anyRestrictedSPSAllowed()){
                        if(archiver.isDebugMask(4)){
                            UserMsg.debug(_moduleName+": Formatter all sample rates restricted");
                        }
                        continue;
                    } else {
                        // suspend our DataIntegrator
                        Parameters parms = new Parameters();
                        parms.setValue("Argc", "1");
                        parms.setValue("Argv0", "DISuspend");
                        SMARTSModule.broadcast(parms);
                    }
                }

                if(archiver.isDebugMask(1)){
                    UserMsg.debug(_moduleName+": Compression thread looking for files");
                }

                File directory = new File(FileUtil.getKMITempDir());
                // Lists every file in the shared temp directory, which may hold files of other
                // modules and types as well as this module's own.
                File[] fileList = directory.listFiles();
                if(archiver.isDebugMask(8)){
                    UserMsg.debug("MSEED temporary files: "+fileList.length);
                }

                int dataFiles = 0;
                int hdrFiles = 0;
                int otherFiles = 0;
                for(int l=0; l<fileList.length && !_terminate; l++){
                    // check this large file list for .mdat files to process
                    String fileName = fileList[l].getAbsolutePath();
                    // The match ignores case and needs ".MDAT" somewhere after the first
                    // character, so a name like "x.mdat" qualifies.
                    if(fileName.toUpperCase().indexOf(".MDAT") > 0){
                        // we'll probably process this file

                        if(archiver.isDebugMask(1)){
                            UserMsg.debug(_moduleName+": Processing "+fileName);
                        }
                        
                        dataFiles++;
                        
                        // open corresponding .mhdr file for details of this .mdat file
                        String hdrFileName = fileName.substring(0, fileName.toUpperCase().indexOf(".MDAT")) + ".mhdr";
                        BufferedReader in = null;
						try {
							in = new BufferedReader(new FileReader(hdrFileName));
						} catch (FileNotFoundException e) {
							UserMsg.error(_moduleName+" FMT1: "+e.getMessage());
						}
                        // A data file with no readable header is skipped. Both files stay in place
                        // and are seen again on the next pass.
                        if(in == null){
                            continue;	// could not open header file
                        }
                        
                        // read header
                        int hdrSPS = 0; 
                        long hdrBuffStartMillis = 0;
                        long hdrBuffStartBoundary = 0;
                        String hdrNetworkCode = "";
                        String hdrStationCode = "";
                        String hdrModuleName = "";
                        int hdrChannelNumber = 0;
                        String hdrChannelName = "";
                        int hdrNumSamples = 0;
                        String hdrLine;
						try {
							// Each line is matched by its key prefix, and the rest of the line
							// after the '=' is taken as the value.
							while((hdrLine = in.readLine()) != null){
							    if(hdrLine.startsWith("SPS=")){
							        hdrSPS = Misc.atoi(hdrLine.substring(4));
							    }
							    if(hdrLine.startsWith("Start=")){
							        hdrBuffStartMillis = Misc.atol(hdrLine.substring(6));
							    }
							    if(hdrLine.startsWith("NomStart=")){
							        hdrBuffStartBoundary = Misc.atol(hdrLine.substring(9));
							    }
							    if(hdrLine.startsWith("Station=")){
							        hdrStationCode = hdrLine.substring(8);
							    }
							    if(hdrLine.startsWith("Network=")){
							        hdrNetworkCode = hdrLine.substring(8);
							    }
							    if(hdrLine.startsWith("Module=")){
							        hdrModuleName = hdrLine.substring(7);
							    }
							    if(hdrLine.startsWith("Chnum=")){
							        hdrChannelNumber = Misc.atoi(hdrLine.substring(6));
							    }
							    if(hdrLine.startsWith("ChID=")){
							        hdrChannelName = hdrLine.substring(5);
							    }
							    if(hdrLine.startsWith("Samples=")){
							        hdrNumSamples = Misc.atoi(hdrLine.substring(8));
							    }
							}
							in.close();	// close the header file
							// A header with no Module= line is processed by any formatter, while a
							// named header is processed only by the module of that name. If an
							// IOException occurs, the fields read so far are used and processing
							// goes on.
							if(hdrModuleName.length() > 0){
							    if(!hdrModuleName.equals(_moduleName)){
							        continue;	// not our file to process
							    }
							}
						} catch (IOException e) {
							UserMsg.error(_moduleName+" FMT2: "+e.getMessage());
						}

                        archiver.conditionalSleep(archiver._deferFormatting);

                        // Buffers with no samples are skipped before the data file is opened.
                        // Their files are not handed to finalFileProcessing.
                        if( hdrNumSamples <= 0 ){
                            continue;
                        }
                        
                        FileBasedTempDataArray tdarray = null;
                        try {
	                        // open .mdat file
	                        try {
								// Opens the sample file with a 40000-sample window and the sample
								// count from the header.
								tdarray = new FileBasedTempDataArray(fileName, 40000, hdrNumSamples, true);
							} catch (IOException e) {
								UserMsg.error(_moduleName+" FMT3: "+e.getMessage());
							}
	                        if(tdarray == null){
	                            continue;	// could not open input data file, skip processing it
	                        }

	                        Parameters rparams = RuntimeParams.getParams();
	                        // Per-station, per-channel overrides come from runtime parameters
	                        // keyed by the header station and channel number. Location defaults to
	                        // an empty code, network falls back to NetworkId, and station falls
	                        // back to SMARTSId and then "KMI".
	                        String locationCode = rparams.getValue(
	                                ParamsList.tokenize(
	                                        ParamsList.tokenize(
	                                                "$sta$.ch$ch$.LocationCode", "sta", hdrStationCode),
	                                                "ch", ""+hdrChannelNumber),
	                                                "");
	                          String networkCode = rparams.getValue(
	                                ParamsList.tokenize(
	                                        ParamsList.tokenize(
	                                                "$sta$.ch$ch$.NetworkCode", "sta", hdrStationCode),
	                                                "ch", ""+hdrChannelNumber),
	                                                rparams.getValue("NetworkId", ""));
	                          String stationCode = rparams.getValue(
	                                ParamsList.tokenize(
	                                        ParamsList.tokenize(
	                                                "$sta$.ch$ch$.StationCode", "sta", hdrStationCode),
	                                                "ch", ""+hdrChannelNumber),
	                                                rparams.getValue("SMARTSId", "KMI"));
	                          // State-of-health channels skip the residual time correction below
	                          // and are flagged to makeFileName.
	                          boolean sohChannel = rparams.getBoolean(
	                                ParamsList.tokenize(
	                                        ParamsList.tokenize(
	                                                "$sta$.ch$ch$.SOH", "sta", hdrStationCode),
	                                                "ch", ""+hdrChannelNumber),
	                                                false);

	                        // One compressor is built per buffer, sized to the header sample count
	                        // at the header sample rate.
	                        MiniSeedChannelHolder compressor = new MiniSeedChannelHolder(hdrNumSamples, MiniSeedArchiver.DEFAULT_MSEED_EXP, hdrSPS);
	                        compressor.setStationName(stationCode.getBytes());
	                        compressor.setNetworkCode(networkCode.getBytes());
	                        compressor.setLocationCode(locationCode.getBytes());
	
	                        // copy data from file
	                        compressor.loadData(tdarray);
	                          
	                        compressor.setChannelName(hdrChannelName.getBytes());
	                        // Start time is split into whole seconds and tenths of a millisecond.
	                        // For example, Start=1700000000123 gives 1700000000 seconds and
	                        // (17000000001230 % 10000) = 1230 tenths of a millisecond.
	                        int bufferStartSeconds = (int) (hdrBuffStartMillis/1000);
	
	                        // store the start time in 1/10 milliseconds
	                        int bufferStartMSec = (int) ((hdrBuffStartMillis*10) % 10000);
	                        
	                        // The residual is converted to tenth-millisecond units by dividing by
	                        // 100, after adding or subtracting 50 so that the truncation rounds.
	                        // For example, 1234 becomes 1284 and then 12, moving the start 1.2 ms
	                        // earlier. Likewise, -1260 becomes -1310 and then -13, moving it 1.3
	                        // ms later. Any result outside 0..9999 borrows from or carries into
	                        // the seconds.
	                        if(!sohChannel){
	                            // Find residual
	                            double residual = rparams.getDouble(
	                                    ParamsList.tokenize(
	                                            ParamsList.tokenize(
	                                            		"$sta$.ch$ch$.Residual", "sta", hdrStationCode), "ch", ""+hdrChannelNumber), 
	                                        0.0);
	                            // round to the nearest unit
	                            if(residual >= 0){
	                                residual += 50.0;
	                            } else {
	                                residual -= 50.0;
	                            }
	                            // Subtracting a positive residual moves the start earlier, and
	                            // subtracting a negative one moves it later.
	                            bufferStartMSec -= (int)(residual/100.0);
	                            if(bufferStartMSec >= 10000){
	                                // handle case where residual is negative, carry into seconds
	                                bufferStartSeconds++;
	                                bufferStartMSec -= 10000;
	                            }
	                            if(bufferStartMSec < 0){
	                                bufferStartSeconds--;
	                                bufferStartMSec += 10000;
	                            }
	                        }
	                        compressor.setTimeX10(bufferStartSeconds, bufferStartMSec);
	
	                        if(archiver.isDebugMask(1)){
	                            UserMsg.debug(_moduleName+": Compressing "+fileName);
	                        }
	                        int frames = 0;
	                        
	                        // continuous data handling
	                        String chStr = "ch"+hdrChannelNumber;
	                        // The previous sample is seeded only for continuous data. The new last
	                        // value is still saved for every channel so the next buffer can use
	                        // it.
	                        int lastVal = archiver.continuousHistory.getInt(hdrStationCode+"."+chStr, 0);
	                        // handle previous residual on first sample
	                        if(archiver._isContinuousData){
	                            compressor.setLastValue(lastVal);
	                        }
	                        if(archiver.isDebugMask(1024)){
	                            UserMsg.debug("ARCH  ch["+hdrChannelNumber+"] passed in lastValue = "+lastVal);
	                        }
	
	                        // compress the channel data
	                        if(archiver.getConfig().getValue("Compression", "Steim1").equalsIgnoreCase("Steim1")){
	                            // Any Compression value other than Steim1 (ignoring case) selects
	                            // Steim2, and Steim1 is also used when the setting is absent.
	                            frames = compressor.compress_steim1(archiver._deferFormatting);
	                        } else {
	                            frames = compressor.compress_steim2(archiver._deferFormatting);
	                        }
	                        
	                        // save the most recent sample
	                        lastVal = compressor.getLastValue();
	                        archiver.continuousHistory.setValue(hdrStationCode+"."+chStr, ""+lastVal);
	                        if(archiver.isDebugMask(1024)){
	                            UserMsg.debug("ARCH  ch["+hdrChannelNumber+"] saved lastValue = "+lastVal);
	                        }
	                        
	                        archiver.conditionalSleep(archiver._deferFormatting);
	                        
	                        String finishedFileName = null;

	                        // The file name and the directory both use the nominal boundary time
	                        // (NomStart), not the actual start time, so buffers of the same period
	                        // map to the same names.
	                        String outFileName = compressor.makeFileName(
	                                (int)(hdrBuffStartBoundary/1000),
	                                stationCode.getBytes(),
	                                networkCode.getBytes(),
	                                locationCode.getBytes(),
	                                hdrChannelNumber,
	                                hdrChannelName.getBytes(),
	                                archiver._julianDay,
	                                archiver._cimarron,
	                                archiver._cimarronNames,
	                                archiver._alternateNaming,
	                                sohChannel);
	                        
	                        DataOutputStream out = null;
	                        try {
	                            String modDir = archiver.modifiedDirectory(archiver._outputDir, archiver._dirLayout, hdrBuffStartBoundary, stationCode);
	                            File outputDir = new File( modDir );
	                            // Creates the dated output directory on first use.
	                            if(!outputDir.isDirectory()){
	                                outputDir.mkdirs();
	                            }
	                            boolean append = false;
	                            // Appending happens only in the Cimarron layout with an existing
	                            // file. In every other case FileOutputStream truncates any old
	                            // file of that name.
	                            if(archiver._cimarron && (new File(modDir+outFileName)).exists()){
	                                if(archiver.isDebugMask(1)){
	                                    UserMsg.debug(_moduleName+": "+modDir+outFileName+" already exists");
	                                }
	                                append = true;
	                            }
	
	                            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(modDir+outFileName, append)));
	
	                            // write data
	                            FileBasedIntArray iarr = compressor.getCompressedData();
	                            // Output size is a whole number of records. For example, 3 frames
	                            // with a 512-byte record length write 3 × 128 = 384 ints.
	                            int intsToWrite = frames * (compressor.getDataRecLen()/4);
	                            // On shutdown, the thread closes its inputs and the just-opened
	                            // output, then returns from run without writing records. This
	                            // leaves the .mdat and .mhdr files in place.
	                            if(SMARTSModule.isShutdownPending()){
	                                tdarray.cleanup();	// close input file
	                                compressor.cleanup();
	                                out.flush();
	                                out.close();
	                                return;
	                            }
	                            for(int k=0; k<intsToWrite; k++){
	                                out.writeInt(iarr.get(k));
	                                // True for k = 255, 511, and so on, so the sleep check runs
	                                // once every 256 ints written.
	                                if(((k & 255) == 255)){
	                                    archiver.conditionalSleep(archiver._deferFormatting);
	                                }
	                            }
	
	                            tdarray.cleanup();	// close input file
	                            compressor.cleanup();
	                            out.flush();
	                            out.close();
	                            // Stays null if writing fails, so finalFileProcessing then
	                            // receives no output name.
	                            finishedFileName = modDir+outFileName;	// will pass full output file name on
	                            // appended continuous data: notify now and skip final processing of the name
	                            if(archiver._isContinuousData && append){
	                               if(archiver.isDebugMask(1)){
	                                  UserMsg.debug(_moduleName+": "+modDir+outFileName+" processing skip");
	                               }
	                               // send notification for the written file now
	                               Parameters parms = new Parameters();
	                               parms.setValue("Argc", "3");
	                               parms.setValue("Argv0", "NewFile");
	                               parms.setValue("Argv1", finishedFileName);
	                               parms.setValue("Argv2", "continuous");
	                               SMARTSModule.broadcast(parms);
	                               finishedFileName = null;
	                            }
	                        } catch(IOException ioe){
	                            UserMsg.error(_moduleName+" FMT4: "+ioe.getMessage());
	                            if(out != null){
	                                try {
	                                    out.close();
	                                } catch(IOException e){
	                                    UserMsg.error(_moduleName+" FMT4: "+e.getMessage());
	                                }
	                            }
	                        }
	                        
	                        // The processed data and header files are always passed on here, even
	                        // when no output name is set.
	                        ArrayList fdgFiles = new ArrayList<String>();
	                        fdgFiles.add(fileName);
	                        Vector processedMDATfiles = new Vector<File>();
	                        processedMDATfiles.add(fileName);
	                        Vector processedMHDRfiles = new Vector<File>();
	                        processedMHDRfiles.add(hdrFileName);
	                        finalFileProcessing( finishedFileName, fdgFiles, processedMDATfiles, processedMHDRfiles);
	                        
                        } finally {
                        	// Closes the input when the loop leaves this file early through
                        	// continue.
                        	if (tdarray != null) tdarray.cleanup();
                        }
                    } else if(fileName.toUpperCase().indexOf(".MHDR") > 0){
                        hdrFiles++;
                    } else {
                        if(archiver.isDebugMask(8)){
                            UserMsg.debug("Other: "+fileName);
                        }
                        otherFiles++;
                    }
                }
                if(archiver.isDebugMask(8)){
                    UserMsg.debug("File types: "+dataFiles+", "+hdrFiles+", "+otherFiles);
                }
                
                // Pairs with the DISuspend sent earlier in this pass, so the data integrator is
                // resumed once the directory scan ends.
                if(archiver._deferFormatting){
                    // resume our DataIntegrator
                    Parameters parms = new Parameters();
                    parms.setValue("Argc", "1");
                    parms.setValue("Argv0", "DIResume");
                    SMARTSModule.broadcast(parms);
                }
            }
            // Reached only when _terminate ends the loop; the shutdown return path skips it.
            _formattingIsIdle = true;
        }
    }

    /**
     * In the Cimarron layout, builds dirBase + station/Data/D followed by the two-digit year (year
     * % 100), the month and the day, all in GMT from the boundary time. The month adds 1 because
     * Calendar months start at 0. Otherwise, the three-argument base layout is used and the
     * station code is ignored.
     */
    public String modifiedDirectory(String dirBase, String dirMode, long boundaryTime, String stationCode) {
    	String outDir = null;
        if(_cimarron){
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(new Date(boundaryTime));
            String modDir = stationCode+Misc.FILESEP
                +"Data"+Misc.FILESEP
                +"D"+Misc.itoa(cal.get(Calendar.YEAR)%100, 2)+Misc.itoa(cal.get(Calendar.MONTH)+1, 2)+Misc.itoa(cal.get(Calendar.DATE), 2);
            outDir = dirBase + modDir + Misc.FILESEP;
        } else {
        	outDir = modifiedDirectory(dirBase, dirMode, boundaryTime);
        }
        return outDir;
    }

    public String getCategory() {
        return "Archiver";
    }

}
