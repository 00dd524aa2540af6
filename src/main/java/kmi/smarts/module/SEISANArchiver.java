/*
 * Builds SEISAN waveform files from the per-channel temporary files that other parts of the
 * program leave in the temp directory. It can also write matching SEISAN reading (S-) files. The
 * archiver reads its options at creation and starts one formatter thread when enabled. It handles
 * broadcast notices that stop formatting or close pending work. The thread polls every five
 * seconds, reads each .wdat file's .whdr header, sorts by station and channel, and groups channels
 * that share a nominal start, rate and length. Each group goes into one SEISANDataHolder, is
 * written, and is passed to finalFileProcessing.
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
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.seismic.SEISANDataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class SEISANArchiver extends EvtArchiver
{
	/**
	 * When true, a channel joins a group only if its header station matches the group's first
	 * channel; the thread rereads it whenever the config changes.
	 */
	private boolean _separateByDigitizer = false;
	/**
	 * Chooses between the modifiedDirectory layout and a fixed wav/rea tree, and turns on S-file
	 * writing.
	 */
	private boolean _directToDB = false;
	/**
	 * Appended after the seconds in the S-file name and after the "0.0" field in the S-file header
	 * line; defaults to "R".
	 */
	private String _distanceIndicator = "R";
	
	/**
	 * Passed as the second argument to every FileBasedTempDataArray the formatter builds.
	 */
	final static int RAMSAMPLES = 40000;
	/**
	 * Matches the ".wdat"/".whdr" pairs the formatter scans for.
	 */
	protected String GetExtensionPrefix()
	{
		return ".w";
	}
	protected void writeTriggerInfo(BufferedWriter fileCntFile) {}
	protected void onBroadcast(Parameters par)
	{
		// Only "Notify" broadcasts are handled, and the two Argv1 values are checked separately.
		// PowerCycleSave closes pending work only when _powerCycledMode is set.
		if(par.getValue("Argv0", "none").equalsIgnoreCase("Notify"))
		{
			if(par.getValue("Argv1", "none").equalsIgnoreCase("TerminateFormatting"))
			{
				UserMsg.info(getName() + ": Notify TerminateFormatting");
				if(_Thread != null)
					_Thread.stopFormatting();	// Stop the formatting thread
			}
			if(par.getValue("Argv1", "none").equalsIgnoreCase("PowerCycleSave"))
			{
				UserMsg.info(getName() + ": Notify PowerCycleSave");
				if(_powerCycledMode) // In power cycle save mode, close whatever is pending
					closeAnythingPending(false);
			}			
		}		
	}
	protected void onEnable()
	{
		// The null check keeps repeated enables from starting a second formatter thread.
		if(_Thread == null)
		{
			_Thread = new SEISANFormatterThread(this, getName());
			_Thread.start(); 					// Start the formatting thread
		}
	}
	protected void onSysTriggerInfo(SMARTSData sd){}
   	protected void onCreate()
	{
		super.onCreate();
		// These defaults match the field initialisers, so a missing key leaves the behaviour
		// unchanged.
		_separateByDigitizer = getConfig().getBoolean("Separate", false);
		_directToDB = getConfig().getBoolean("DirectToDB", false);
		_distanceIndicator = getConfig().getValue("DistanceIndicator", "R");
   	}
   	public String getCategory() { return "Archiver"; }
   	
	/**
	 * Worker that turns grouped temp channel files into one SEISAN waveform file per pass, and
	 * optionally an S-file.
	 */
	private static class SEISANFormatterThread extends FormatterThread
	{   	
		String _moduleName;
		private final SEISANArchiver archiver;
		
		SEISANFormatterThread(SEISANArchiver pModule, String name)
		{
			// Qualified superclass constructor call, needed because FormatterThread is an inner
			// class and needs pModule as its enclosing instance.
			pModule.super();
			archiver = pModule;
			_moduleName = "";
			_moduleName = name;     
			setName(name);
		}
		public void run()
		{
			BufferedReader styleReader = null;
			DataOutputStream outFile = null;

			// Runs one priority step below its creator so formatting yields to acquisition work.
			setPriority(getPriority()-1);
			// Starting with _newFiles true forces a scan of the temp directory on the first pass.
			_terminate = false;
			_newFiles = true;
			cleanupTempFiles();

			// Wait until the data integrator has published more than one group
			while( (_terminate == false) && (RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0) <= 1) )
				Misc.sleep(1000);

			// Open the style file, copying the default one in place on the second attempt
			int attempts = 0;
			// First try opens seisan.cfg directly. After one failure defaultseisan.cfg is copied
			// over it and opened again. A second failure logs and gives up, so at most two
			// attempts are made.
			while(styleReader == null)
			{
				try
				{
					if(attempts == 1)
						FileUtil.copy("defaultseisan.cfg", "seisan.cfg");
					styleReader = new BufferedReader(new FileReader("seisan.cfg"));
				}  catch (IOException ioe) { 
					attempts++;
					if(attempts >= 2)
					{
						UserMsg.debug("* Unable to open seisan.cfg style file");
						break;
					}
				}
			}
			// The reader only proves the style file exists; each group reloads it through
			// loadStyle.
			if(styleReader != null)
				try { styleReader.close(); } catch(IOException ioe) {}
			styleReader = null;

			Misc.sleep(5000);  	// Hang around for a while

			// After _terminate is set the loop still runs while _newFiles is true, so files
			// already flagged get one more pass. The scan itself stops at the first file once
			// _terminate is seen.
			while( (_terminate == false) || (_newFiles == true) )
			{
				_formattingIsIdle = true;
				Misc.sleep(5000);

				// Clear the stall indicator once the loop has run before
				if(_formattingLoopFirstPass == false)        	
					archiver.setTransientParam("FormatterThreadStalls", "0");
				_formattingLoopFirstPass = false;

				// Passes without new files only sleep; _newFiles is set at the start of run and
				// again when a pass leaves files ungrouped.
				if(!_newFiles)
					continue;

				if(archiver.isConfigChanged())  // If config changed re-read dynamic config parameters
				{
					archiver.rereadDynamicParameters();
					archiver._separateByDigitizer = archiver.getConfig().getBoolean("Separate", false);
				}
	
				// Cleared before scanning, so only moreFiles or outside code can request another
				// pass.
				_newFiles = false;
				boolean moreFiles = false;
				_formattingIsIdle = false;

				if(archiver.isDebugMask(1))
				{
					UserMsg.debug(_moduleName + ": Formatting thread looking for files");        				
				}
	
				int sps = 0;
				long cidDTG = 0;
				long nomDTG = 0;
				String stationCode = "";
				String networkCode = "";
				String cid = "";
				int samples = 0;
				int numChannels = 0;
		
				// Holds the thread object's monitor for the whole scan, write and cleanup of one
				// group.
				synchronized(this)
				{
					ArrayList chFileNames = new ArrayList();
					ArrayList tempDataArrays = new ArrayList();
					ArrayList arHdrFNames = new ArrayList();
		
					StringBuffer sb;
		
					File dir = new File(FileUtil.getKMITempDir());
									
					// Read the headers one by one
					File[] filesInDir = dir.listFiles();
					
					// Parallel arrays indexed like filesInDir; a null station or channel -1 marks
					// a file with no usable header, which the sort skips.
					String[] stations = new String[filesInDir.length];
					int[] channels = new int[filesInDir.length];
		            for(int i=0; i < filesInDir.length; i++)
		            {
		            	stations[i] = null;
		            	channels[i] = -1;
		            	
		            	String fNameStr = filesInDir[i].getAbsolutePath();
		    			// Case-insensitive match anywhere in the path. The header name keeps the
		    			// path's original case up to ".wdat" and then adds ".whdr".
		    			int posDat = fNameStr.toUpperCase().indexOf(".WDAT");
						if(posDat > 0)
						{
							sb = new StringBuffer();
							sb.append(fNameStr.substring(0, posDat));
							sb.append(".whdr");
							String hdrFNameStr = sb.toString();                         
							BufferedReader hdrFReader = null;
							try
							{
								hdrFReader = new BufferedReader(new FileReader(hdrFNameStr));
							}
							catch(FileNotFoundException fnf) {
								// The entry keeps its null station, so the sort leaves it in
								// place.
								continue;  	// Header may be missing; skip this file
							}
							if(hdrFReader != null)
							{
								try
								{
									while((fNameStr = hdrFReader.readLine()) != null)
									{
										if(fNameStr.startsWith("Station="))
											stations[i] = fNameStr.substring(8);
										if(fNameStr.startsWith("Chnum="))
											channels[i] = Misc.atoi(fNameStr.substring(6));
									}
									hdrFReader.close(); 
									hdrFReader = null;
								}
								catch(IOException ioe) {
									try { hdrFReader.close(); } catch(IOException e) {}
								}
							}									
						}
		            }
		            
		            // Sort the files by station, then by channel number
		            boolean sorted = false;
		            
		            // Each pass compares each valid entry with the previous valid one. At the
		            // first pair out of order (station first, then channel) it swaps them and
		            // restarts. Example: B/ch1 then A/ch2 swap to A/ch2, B/ch1. Entries with no
		            // header never move.
		            while(! sorted)
		            {
		            	sorted = true;
		            	int saveIndex = -1;
		            	boolean bFound = false;
		            	for(int i=0; i < filesInDir.length; i++)
		            	{
		            		if(stations[i] == null || stations[i].length() <= 0 || channels[i] < 0)
		            			continue;
		            		else
		            		{
		            			if(bFound == false)
		            			{
		            				bFound = true;
		            				saveIndex = i;
		            			}
		            			else
		            			{
		            				if(stations[saveIndex].compareTo(stations[i]) > 0)
		            					sorted = false;
		            				if(stations[saveIndex].equals(stations[i]))
		            				{
		            					if(channels[saveIndex] > channels[i])
		            						sorted = false;	            					
		            				}				            					
		            				
		            				if(sorted == false)
		            				{
		                            	File tFile = filesInDir[saveIndex];
		                            	String tStr = stations[saveIndex];
		                            	int tCh = channels[saveIndex];
		                            	filesInDir[saveIndex] = filesInDir[i];
		                            	stations[saveIndex] = stations[i];
		                            	channels[saveIndex] = channels[i];
		                            	filesInDir[i] = tFile;
		                            	stations[i] = tStr;
		                            	channels[i] = tCh;
		                            	break;
		            				}
		            				saveIndex = i;
		            			}
		            		}
		            	}
		            }
		            
		            
		            // Second scan in sorted order: each header is read in full and the file either
		            // joins the current group or is left for a later pass.
		            for(int i=0; i < filesInDir.length; i++)
		            {
				    	String fNameStr = filesInDir[i].getAbsolutePath();
		    			int posDat = fNameStr.toUpperCase().indexOf(".WDAT");
		
		    			if(_terminate)
		    			{
		    				break;
		    			}
		
		    			if(posDat > 0)
						{
		    				if(archiver.isDebugMask(1))
		    					UserMsg.debug(_moduleName + ": Verifying " + fNameStr);
							sb = new StringBuffer();
							sb.append(fNameStr.substring(0, posDat));
							sb.append(".whdr");
							String hdrFNameStr = sb.toString();
		
							BufferedReader hdrFReader = null;
							try
							{
								hdrFReader = new BufferedReader(new FileReader(hdrFNameStr));
							}
							catch(FileNotFoundException fnf) {
								continue;  	// Header may be missing; skip this file
							}
							if(hdrFReader != null)
							{
								int hdrSps = 0;
								long hdrStart = 0;
								long hdrNomStart = 0;
								int hdrSamples = 0;
								String hdrModule = "";
								String hdrStation = "";
								String hdrNetwork = "";
								try
								{
									String line;
									while((line = hdrFReader.readLine()) != null)
									{
										if(line.startsWith("SPS="))
											hdrSps = Misc.atoi(line.substring(4));
										if(line.startsWith("Start="))
											hdrStart = Misc.atol(line.substring(6));
										if(line.startsWith("NomStart="))
											hdrNomStart = Misc.atol(line.substring(9));
										if(line.startsWith("Samples="))
											hdrSamples = Misc.atoi(line.substring(8));
										if(line.startsWith("Module="))
											hdrModule = (line.substring(7));
										if(line.startsWith("Station="))
											hdrStation = (line.substring(8));
										if(line.startsWith("Network="))
											hdrNetwork = (line.substring(8));
									}
		
									hdrFReader.close(); 
									hdrFReader = null;
		
									// Files whose header names another module are left for that
									// module; an empty Module= is accepted by every instance.
									if(hdrModule.length() > 0 && !hdrModule.equals(_moduleName))
									{
										continue;
									}
								}
								catch(IOException ioe) {
									try { hdrFReader.close(); } catch(IOException e) {}
									continue;
								}

				        		// The first accepted file fixes the group's rate, start, nominal
				        		// start, sample count, station and network.
				        		if(numChannels == 0)
				        		{
				        			// The first channel defines the group
				        			sps = hdrSps;
				        			cidDTG = hdrStart;
				        			nomDTG = hdrNomStart;
				        			samples = hdrSamples;
				        			stationCode = hdrStation;
				        			networkCode = hdrNetwork;
				        			chFileNames.add(fNameStr);
				        			arHdrFNames.add(hdrFNameStr);
				        			numChannels++;
				        		}
				        		else if(numChannels < 999)
				        		{
									// Channels that don't match the group are left for another pass
								    if( nomDTG == hdrNomStart && sps == hdrSps && samples == hdrSamples &&
								    		(!archiver._separateByDigitizer || stationCode.equals(hdrStation)))
								    {
							    		chFileNames.add(fNameStr);
							    		arHdrFNames.add(hdrFNameStr);
							    		numChannels++;
								    }
								    else
								    	moreFiles = true;
				        		}
							}
						}
		            }
		            
					if(chFileNames.size() > 0)
					{
						SEISANDataHolder sdik = null;
						// nomDTG is in milliseconds (it feeds a Date below), so dividing by 1000
						// gives whole seconds for the holder.
						sdik = new SEISANDataHolder((int)(nomDTG/1000), samples, numChannels, sps);
						if( (sdik != null) && !sdik.loadStyle("seisan.cfg") )
						{
							UserMsg.error("*** " + sdik.error());
							// This continue skips the moreFiles check at the end of the block, so
							// _newFiles stays false after a style load failure.
							continue;
						}
							
						// Headers are read again here because the first scan kept only grouping
						// fields, and Station, Chnum and ChID are needed per channel.
						for(int dIdx = 0; dIdx < chFileNames.size(); dIdx++)
						{
							String fileName = (String)chFileNames.get(dIdx);
							BufferedReader hdrFReader = null;

				        	try {
				        		hdrFReader = new BufferedReader(new FileReader((String)arHdrFNames.get(dIdx)));
				        	} catch (FileNotFoundException fnf) {
				        		hdrFReader = null;
				        	}

				        	if(hdrFReader != null)
				        	{
				        		String fNameStr = "";
				        		String chStation = "";
				        		int channelNumber = 0;
				            	try
				            	{
				            		while((fNameStr = hdrFReader.readLine()) != null)
				            		{
				            			if(fNameStr.startsWith("Station="))
				            				chStation = (fNameStr.substring(8));
				            			if(fNameStr.startsWith("Chnum="))
				            				channelNumber = Misc.atoi(fNameStr.substring(6));														
				            			// cid is declared outside this loop, so a header without
				            			// ChID= reuses the previous channel's value.
				            			if(fNameStr.startsWith("ChID="))
				            				cid = (fNameStr.substring(5));													
				            		}		
				            		hdrFReader.close();
				            		hdrFReader = null;
				            	} catch (IOException ioe) {
				            		try { hdrFReader.close(); } catch (IOException e) {}
				            	}
										
				            	FileBasedTempDataArray _arData_1 = null;
								// With zero samples no data array is built and the channel gets no
								// data or channel headers.
								if(samples > 0)
								{							
									try
									{
										_arData_1 = new FileBasedTempDataArray(fileName, RAMSAMPLES, samples, true);
									}
									catch(IOException ioe) {}

									if(_arData_1 != null)
									{
										sdik.setData(dIdx, _arData_1);
										tempDataArrays.add(_arData_1);			
										
										Parameters parameters = RuntimeParams.getParams();
										// The configured "<station>.Name" value, defaulting to
										// "KMI", becomes the station code written for this
										// channel.
										stationCode = parameters.getValue(ParamsList.tokenize("$sta$.Name", "sta", chStation), "KMI");
										sdik.setHeaderString("NETWORKNAME", networkCode);
										// The holder was built from the nominal start, but the
										// time header uses the actual start of the group's first
										// channel.
										sdik.setTime(cidDTG);

										// Create a channel id and allow sdik to assign it to headers
										sb = new StringBuffer();
										// Channel keys are 1-based, so data slot 0 gets header
										// prefix "C#1", slot 1 gets "C#2", and so on.
										sb.append("C#");
										sb.append(dIdx+1);
										String gsid = sb.toString();
										sdik.setHeaderString(gsid + "STATIONCODE", stationCode);
										sdik.setHeaderString(gsid + "COMPONENT", cid);
										
        								// Coordinates and sensitivity are looked up by the
        								// channel's header station; sensitivity defaults to 1.25.
        								double dvalue = parameters.getDouble(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", chStation), 0.0);
        								sdik.setHeaderReal(gsid+"LATITUDE", dvalue);        								
        								dvalue = parameters.getDouble(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", chStation), 0.0);
        								sdik.setHeaderReal(gsid+"LONGITUDE", dvalue);
        								dvalue = parameters.getDouble(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", chStation), 0.0);		
        								sdik.setHeaderReal(gsid+"ELEVATION", dvalue);
        								dvalue = parameters.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", chStation), "ch", "" + channelNumber), 1.25);		
        								sdik.setHeaderReal(gsid+"SENSITIVITY", dvalue);
									}
								}	                
				        	}
						}
																
						// Pads the network code with underscores to at least five characters, e.g.
						// "KM" becomes "KM___". It feeds both the file name and the directory
						// paths.
						while(networkCode.length() < 5)
							networkCode = networkCode + "_";		

						String fileName = null;
						BufferedWriter cf = null;
						String sFileName = null;
						// stationCode is reused here to hold the waveform file name the holder
						// builds.
						stationCode = sdik.makeFileName(networkCode);							

						try
		                {
							// Directory names, the S-file name and the S-file ID all come from the
							// nominal start read as GMT.
							Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
							gc.setTime(new Date(nomDTG));
							String yearDirName = "";
							String readingDirName = "";
							String delReadingDirName = "";
							String delCatDirName = "";
							String delLogDirName = "";
							String catDirName = "";
							String logDirName = "";
							if(archiver._directToDB == false)
							{
								yearDirName = archiver.modifiedDirectory(archiver._outputDir, archiver._dirLayout, nomDTG);
							}
							else
							{
								// Fixed tree <outputDir>wav/<NET>/<YYYY>/<MM>/; the rea paths
								// below mirror it and add delet, cat and log folders.
								yearDirName = archiver._outputDir + "wav" + Misc.FILESEP + networkCode + Misc.FILESEP + Misc.itoa(gc.get(Calendar.YEAR), 4) + Misc.FILESEP + Misc.itoa(gc.get(Calendar.MONTH)+1, 2) + Misc.FILESEP;
								readingDirName = archiver._outputDir + "rea" + Misc.FILESEP + networkCode + Misc.FILESEP + Misc.itoa(gc.get(Calendar.YEAR), 4) + Misc.FILESEP + Misc.itoa(gc.get(Calendar.MONTH)+1, 2) + Misc.FILESEP;
								delReadingDirName = archiver._outputDir + "rea" + Misc.FILESEP + "delet" + Misc.FILESEP + Misc.itoa(gc.get(Calendar.YEAR), 4) + Misc.FILESEP + Misc.itoa(gc.get(Calendar.MONTH)+1, 2) + Misc.FILESEP;
								delCatDirName = archiver._outputDir + "rea" + Misc.FILESEP + "delet" + Misc.FILESEP + "cat" + Misc.FILESEP;
								delLogDirName = archiver._outputDir + "rea" + Misc.FILESEP + "delet" + Misc.FILESEP + "log" + Misc.FILESEP;
								catDirName = archiver._outputDir + "rea" + Misc.FILESEP + networkCode + Misc.FILESEP + "cat" + Misc.FILESEP;
								logDirName = archiver._outputDir + "rea" + Misc.FILESEP + networkCode + Misc.FILESEP + "log" + Misc.FILESEP;
							}
							
							File ydf = new File(yearDirName);
							if(!ydf.isDirectory())
								ydf.mkdirs();

		                   // Writing goes to a per-module working file that is renamed afterwards,
		                   // so the final name appears only once the file is complete.
		                   outFile = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(yearDirName + getName() + "_seisan_" + "working.tmp")));

		                   sdik.write(outFile);
		                   outFile.flush();
		                   outFile.close();
		                   
		                   File f = new File(yearDirName + getName() + "_seisan_" + "working.tmp");
		                   // A failed rename is turned into an IOException so the catch below
		                   // closes the streams and no S-file is kept.
		                   if(!f.renameTo(new File(yearDirName + stationCode)))
		                	   throw new IOException("Cannot rename working file to " + yearDirName + stationCode);

		                   fileName = yearDirName + stationCode;
							
							if(archiver._directToDB)
							{
								File rdf = new File(readingDirName);
								// The delet, cat and log folders are created only when the month's
								// reading folder itself is missing.
								if(!rdf.isDirectory())
								{
									rdf.mkdirs();
									
									rdf = new File(delReadingDirName);
									if(!rdf.isDirectory())
										rdf.mkdirs();
																				
									rdf = new File(delCatDirName);
									if(!rdf.isDirectory())
										rdf.mkdirs();
																				
									rdf = new File(delLogDirName);
									if(!rdf.isDirectory())
										rdf.mkdirs();
																				
									rdf = new File(catDirName);
									if(!rdf.isDirectory())
										rdf.mkdirs();
																				
									rdf = new File(logDirName);
									if(!rdf.isDirectory())
										rdf.mkdirs();
																				
								}													
								
								// Create the reading (S-) file
								StringBuffer fb = new StringBuffer();
								// S-file name is day-hourminute-second, the indicator, ".S", then
								// year and month. For 31 Jan 2002 04:47:31 with "R" this gives
								// "31-0447-31R.S200201".
								fb.append(Misc.itoa(gc.get(Calendar.DAY_OF_MONTH), 2));
								fb.append("-");
								fb.append(Misc.itoa(gc.get(Calendar.HOUR_OF_DAY), 2));
								fb.append(Misc.itoa(gc.get(Calendar.MINUTE), 2));
								fb.append("-");
								fb.append(Misc.itoa(gc.get(Calendar.SECOND), 2));
								fb.append(archiver._distanceIndicator + ".S");
								fb.append(Misc.itoa(gc.get(Calendar.YEAR), 4));
								fb.append(Misc.itoa(gc.get(Calendar.MONTH) + 1, 2));
								sFileName = readingDirName + fb.toString();
								cf = new BufferedWriter(new FileWriter(sFileName));
								
								//1         2         3         4         5         6         7         
								//0123456789012345678901234567890123456789012345678901234567890123456789012345678
								//  2002 0131  4731  5.9 R    ELOCATE                     TEST2   11                  1
								fb = new StringBuffer();
								// Header line: " 2002 0131 0447  0.0 R" fills 22 characters, is
								// padded to 79, and a "1" in column 80 marks its type.
								fb.append(" ");
								fb.append(Misc.itoa(gc.get(Calendar.YEAR), 4));
								fb.append(" ");
								fb.append(Misc.itoa(gc.get(Calendar.MONTH) + 1, 2));
								fb.append(Misc.itoa(gc.get(Calendar.DAY_OF_MONTH), 2));
								fb.append(" ");
								fb.append(Misc.itoa(gc.get(Calendar.HOUR_OF_DAY), 2));
								fb.append(Misc.itoa(gc.get(Calendar.MINUTE), 2));
								fb.append("  0.0 " + archiver._distanceIndicator);
								while(fb.length() < 79)
									fb.append(" ");

								fb.append(1);
								cf.write(fb.toString());
								cf.newLine();
								
								// Now write the action record
								//1         2         3         4         5         6         7         8
								//12345678901234567890123456789012345678901234567890123456789012345678
								//ACTION:RET 97-02-04 03:29 OP:xxx  STATUS:                 ID: 19970204032945 I
								fb = new StringBuffer();
								fb.append(" ACTION:ARG ");
								// The action record's date is the current wall-clock time in GMT,
								// while its ID holds the event's nominal start down to the second.
								Calendar gc2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
								gc2.setTime(new Date(System.currentTimeMillis()));
								fb.append(Misc.itoa(gc2.get(Calendar.YEAR)%100, 2));
								fb.append("-");
								fb.append(Misc.itoa(gc2.get(Calendar.MONTH) + 1, 2));
								fb.append("-");
								fb.append(Misc.itoa(gc2.get(Calendar.DAY_OF_MONTH), 2));
								fb.append(" ");
								fb.append(Misc.itoa(gc2.get(Calendar.HOUR_OF_DAY), 2));
								fb.append(":");
								fb.append(Misc.itoa(gc2.get(Calendar.MINUTE), 2));
								fb.append(" OP:auto STATUS:");
								// STATUS is padded so "ID:" starts at offset 57; with the 14-digit
								// ID and "     I" the line is 80 characters long.
								while(fb.length() < 57)
									fb.append(" ");
								fb.append("ID:");
								fb.append(Misc.itoa(gc.get(Calendar.YEAR), 4));
								fb.append(Misc.itoa(gc.get(Calendar.MONTH) + 1, 2));
								fb.append(Misc.itoa(gc.get(Calendar.DAY_OF_MONTH), 2));
								fb.append(Misc.itoa(gc.get(Calendar.HOUR_OF_DAY), 2));
								fb.append(Misc.itoa(gc.get(Calendar.MINUTE), 2));
								fb.append(Misc.itoa(gc.get(Calendar.SECOND), 2));
								fb.append("     I");
								cf.write(fb.toString());
								cf.newLine();
								
								// Now write the waveform file name record
								//1         2         3         4         5         6         7         8
								//12345678901234567890123456789012345678901234567890123456789012345678
								// 19991010040734RCESSF                                            6
								fb = new StringBuffer();
								// Waveform name line: the file name is padded to 79 characters and
								// a "6" marks column 80. A name of 79 or more characters gets no
								// padding.
								fb.append(" ");
								fb.append(stationCode);
								while(fb.length() < 79)
									fb.append(" ");
								fb.append(6);
								
								cf.write(fb.toString());
								cf.newLine();
								// Now write the reading header
								//1         2         3         4         5         6         7         8
								//12345678901234567890123456789012345678901234567890123456789012345678
								// STAT SP IPHASW D HRMM SECON CODA AMPLIT PERI AZIMU VELO SNR AR TRES W  DIS CAZ7
								//  2   3 4      5 6 7    8    910           1         1         1    1      1
								//                                         1234567890123456789012345678901234567890
								fb = new StringBuffer(" STAT SP IPHASW D HRMM SECON CODA AMPLIT PERI AZIMU VELO SNR AR TRES W  DIS CAZ7");
								cf.write(fb.toString());
								cf.newLine();
								
								cf.close();
							}
		                } catch (java.io.IOException ioe) {
		                	// Closes whatever is open and deletes a partly written S-file.
		                	// Processing then continues to the cleanup, and fileName stays null if
		                	// the waveform was never renamed.
		                	if(outFile != null)
		                		try { outFile.close(); } catch(IOException e) {}
		                	outFile = null;
		                	if(cf != null) {
		                		try { cf.close(); } catch(IOException e) {}
		                		new File(sFileName).delete();
		                	}
		                }

		                // Release the temporary data arrays
		                for(int i=0; i<tempDataArrays.size(); i++)
		                {
		                	// Each channel's temp array is released after the holder has been
		                	// written or the write has failed.
		                	FileBasedTempDataArray _arData_1 = (FileBasedTempDataArray)tempDataArrays.get(i);
		                	_arData_1.cleanup();
		                }

		                sdik.cleanup();
		                
		                // The channel and header paths are copied into Vectors in matching order
		                // for finalFileProcessing.
		                Vector vFNames = new Vector();
		                Vector vHNames = new Vector();
		    		    for(int i=0; i<chFileNames.size(); i++)
		    		    {
		    		    	vFNames.add((String)chFileNames.get(i));
		    		    	vHNames.add((String)arHdrFNames.get(i));
		    		    }
		    		    finalFileProcessing(fileName, chFileNames, vFNames, vHNames);
		    		    
		    		}
					// Files left out of this group make the next pass scan again after its
					// five-second sleep.
					if(moreFiles)
						_newFiles = true;
				}
			} 	// while((_terminate == false) || (_newFiles == true) )
			
			// Marks the thread idle on exit so waiting code does not see it as busy.
			_formattingIsIdle = true;
		}
	}
}
