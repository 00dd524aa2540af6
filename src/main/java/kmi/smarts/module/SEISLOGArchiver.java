/*
 * Merges per-channel temporary sample files into one archive file per compatible set of channels.
 * A background formatter thread is started once by onEnable. It repeatedly scans the KMI temp
 * directory for .ldat/.lhdr pairs and deletes pairs older than fileTimeout, which onCreate sets
 * from MaxDataAge. It then sorts the remaining pairs by station and channel and groups those that
 * share nominal start, sample rate, packet size and station. Each group is written as a 1060-byte
 * text header followed by interleaved little-endian 32-bit samples, renamed into place and passed
 * to finalFileProcessing, while onBroadcast can stop the thread or close pending work.
 */
package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

//------------------------------------------------------------------------------------------
//Archiver which creates SEISLOG Archive
//------------------------------------------------------------------------------------------
//


public class SEISLOGArchiver 
	extends EvtArchiver {

/**
 * Passed as the second constructor argument of every per-channel FileBasedTempDataArray opened for
 * a group.
 */
static final int RAMSAMPLES = 40000;

/**
 * Set by onCreate from MaxDataAge in minutes, so the default of 15 gives 900000 mS; zero or less
 * disables the stale-pair deletion in run.
 */
long fileTimeout = 0;  // mS until archive temp files deleted if not autocollected
 
/**
 * Only one instance is created per archiver, by onEnable, and it keeps a reference to the module
 * name for filtering headers.
 */
private class SEISLOGFormatterThread extends EvtArchiver.FormatterThread {

String _moduleName = ""; //only headers of this module are formatted
SEISLOGFormatterThread(String name)
	{
	super();
	_moduleName = name;
	setName(name);
	}
////////////////////////////////////
//periodically scans the KMI temp directory for .ldat/.lhdr file pairs
public void run( ) 
	{
	// Runs one priority step below its creator, so formatting yields to the data-collecting
	// threads.
	setPriority(getPriority()-1);
	_terminate = false;
	_newFiles = true;
        //from FormatterThread ...
	cleanupTempFiles();
	//special case when started....
	//wait until more than one group has been published
	while ( _terminate == false 
	    && RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0) <= 1 )    
		{
		Misc.sleep(1000);
		}
	Misc.sleep(5000);
	// Keeps running after _terminate is set as long as the last pass still produced a group, so
	// queued files are drained before the thread exits.
	while ( _terminate == false  
	      || _newFiles
	      )    
		{
		_formattingIsIdle = true;  
		if (_formattingLoopFirstPass == false)
			{
			setTransientParam("FormatterThreadStalls", "0");
			}
		_formattingLoopFirstPass = false;
		// When the previous pass found no group, the thread just idles in 5 s steps until
		// _newFiles becomes true again.
		if (_newFiles == false)
			{
			Misc.sleep(5000);
			continue;
			}
		if (isConfigChanged())
			{
			rereadDynamicParameters();
			}
		// Cleared before the scan and set true again only after a group is written, so a pass that
		// finds nothing leaves the thread idle.
		_newFiles = false;
		_formattingIsIdle = false;
	if ( isDebugMask(1) ) 
		{
		UserMsg.debug(_moduleName+": Formatting thread looking for files");
		}
		String compressedDataOutputFile = null;
		
		//arrays describing a set of .lhdr and associated .ldat files
		//common nominal startTime, commonSTA, commonSPS, commonSamplesPerPacket
		long commonStartTime = 0; //mS GMT
		long commonNomStartTime = 0; //mS GMT
		String commonSTA = "";
		String commonNtwkCode = "";
		int commonSamplesPerPacket = 0; 
		int commonSPS = 0; 

		String commonStationName = "";
		String commonChannelName = "";
		int filesInGroup = 0;
		// The whole scan, write and cleanup run while holding this thread object's lock.
		synchronized (this) 
			{
			ArrayList<FileBasedTempDataArray> dataArrays = new ArrayList<FileBasedTempDataArray>();
			ArrayList<String> dataFiles  = new ArrayList<String>();
			ArrayList<String> headerFiles  = new ArrayList<String>();
			File tmpDir = new File(FileUtil.getKMITempDir());
			File tmpDirFiles[] = tmpDir.listFiles();
			// These two arrays run parallel to tmpDirFiles and are swapped with it during the
			// sort; null station or a channel of -1 marks entries that are not usable pairs.
			String stationList[] = new String[tmpDirFiles.length];
			int channelList[] = new int[tmpDirFiles.length];
			long currentTime = System.currentTimeMillis();
			for (int ii = 0; ii < tmpDirFiles.length; ii++)
			 	{
				stationList[ii] = null;
				channelList[ii] = -1;
				//
				//simple cleanup of stale file pairs
				//
				String lhdrFile = tmpDirFiles[ii].getAbsolutePath();
				// The variable named lhdrFile holds the path of the .ldat file, and the one named
				// ldatFile is built as the matching .lhdr path.
				int pos = lhdrFile.toUpperCase().indexOf(".LDAT");
				if (pos > 0)
					{
					String ldatFile = lhdrFile.substring(0,pos)+".lhdr";
					BufferedReader lhdrReader = null;
					try 
						{
						lhdrReader = new java.io.BufferedReader(new java.io.FileReader(ldatFile));
						}
					catch (FileNotFoundException fnfe)
						{
						continue;
						}
					if (lhdrReader != null)
						{
						String tmpString = null;
						// Defaulting to now means a header without NomStart never looks stale.
						long nomStartTime = currentTime; //default do not delete
						try 
							{
							while ( (tmpString = lhdrReader.readLine()) != null ) 
								{
								if (tmpString.startsWith("Station="))
									stationList[ii] = tmpString.substring(8);
								if (tmpString.startsWith("Chnum="))
									channelList[ii] = Misc.atoi(tmpString.substring(6));
								if (tmpString.startsWith("NomStart="))
									nomStartTime = Misc.atol(tmpString.substring(9));
								}
							lhdrReader.close();
							if (fileTimeout > 0)
								{
								// With the default 15 minutes, a pair whose NomStart is more than
								// 900000 mS in the past is removed. Its entry stays in
								// tmpDirFiles, but the later open of its .lhdr fails and the entry
								// is skipped.
								if (currentTime > nomStartTime+fileTimeout)
									{
									if ( isDebugMask(1) ) 
										{
										UserMsg.debug(_moduleName+": Deleting old file "+lhdrFile);
										}
									File ff = new File(lhdrFile);
									ff.delete();
									if ( isDebugMask(1) ) 
										{
										UserMsg.debug(_moduleName+": Deleting old file "+ldatFile);
										}
									ff = new File(ldatFile);
									ff.delete();
									}
								}
							}
						catch (IOException ioe)
							{
							try { lhdrReader.close(); } catch (IOException e) {}
							}
						}
					}
				}
			// sort files to something resembling a logical order
			boolean refresh = true;
			// Each pass compares every usable entry with the previous usable one and swaps the
			// first out-of-order pair, then restarts. Passes repeat until a full pass makes no
			// swap, giving ascending station and then ascending channel order.
			while (refresh)
				{
				refresh = false;
				boolean gotOne = false;
				int jj = -1;
				for (int ii = 0; ii < tmpDirFiles.length; ii++)
					{
					if (stationList[ii] == null || stationList[ii].length() <= 0)
						continue;
					if (channelList[ii] < 0)
						continue;
					if (gotOne == false)
						{
						gotOne = true;
						jj = ii;
						continue;
						}
					if (stationList[jj].compareTo(stationList[ii]) > 0)
						refresh = true;
					if (stationList[jj].equals(stationList[ii]) && channelList[jj] > channelList[ii])
						refresh = true;

					if (refresh)
						{
						File tmpFile = tmpDirFiles[jj];
						tmpDirFiles[jj] = tmpDirFiles[ii];
						tmpDirFiles[ii] = tmpFile;
						String tmpStation = stationList[jj];
						stationList[jj] = stationList[ii];
						stationList[ii] = tmpStation;
						int tmpChan = channelList[jj];
						channelList[jj] = channelList[ii];
						channelList[ii] = tmpChan;
						gotOne = false;
						break;
						}
					jj = ii;
					}
				}
			
			
			// Walks the sorted files and collects the first usable pair plus every later pair
			// compatible with it. Pairs left out stay on disk for a later pass.
			for (int ii = 0 ; ii < tmpDirFiles.length; ii++)
				{
				String lhdrFile = tmpDirFiles[ii].getAbsolutePath();
				int pos = lhdrFile.toUpperCase().indexOf(".LDAT");
				if (_terminate)
					{
					break;
					}
				if (pos > 0)
					{
					if ( isDebugMask(1) ) 
						{
						UserMsg.debug(_moduleName+": Verifying "+lhdrFile);
						}
					String ldatFile = lhdrFile.substring(0,pos)+".lhdr";
					BufferedReader lhdrReader = null;
					try 
						{
						lhdrReader = new java.io.BufferedReader(new java.io.FileReader(ldatFile));
						}
					catch (FileNotFoundException fnfe)
						{
						continue;
						}
					if (lhdrReader != null)
						{
						String tmpString = null;
						int SPS = 0;
						long startTime = 0; // mS GMT
						long nomStartTime = 0; // mS GMT
						String SMARTS = "";
						int samplesPerPacket = 0;
						String Module = "";
						String STA = "";
						String NtwkCode = "";
						String ChID = "";
						try {
							while ( (tmpString = lhdrReader.readLine()) != null ) 
								{
								if (tmpString.startsWith("SPS="))
									SPS = Misc.atoi(tmpString.substring(4));
								if (tmpString.startsWith("Start="))
									startTime = Misc.atol(tmpString.substring(6));
								if (tmpString.startsWith("NomStart="))
									nomStartTime = Misc.atol(tmpString.substring(9));
								if (tmpString.startsWith("SMARTS="))
									SMARTS = tmpString.substring(7);
								if (tmpString.startsWith("Samples="))
									samplesPerPacket = Misc.atoi(tmpString.substring(8));
								if (tmpString.startsWith("Module="))
									Module = tmpString.substring(7);
								if (tmpString.startsWith("Station="))
									STA = tmpString.substring(8);
								if (tmpString.startsWith("Network="))
									NtwkCode = tmpString.substring(8);
								if (tmpString.startsWith("ChID="))
									ChID = tmpString.substring(5);
								}
						
							lhdrReader.close();
							// Headers naming another module are skipped, while headers without a
							// Module line are accepted by any archiver.
							if (Module.length() > 0)
								{
								if (!Module.equals(_moduleName))
									continue;
								}
							}
						catch (IOException ioe)
							{
							try { lhdrReader.close(); } catch (IOException e) {}
							continue;
							}
						// The first accepted pair fixes the common values that every later pair in
						// this group must match.
						if (filesInGroup == 0)
							{
							commonStartTime = startTime;
							commonNomStartTime = nomStartTime;
							commonSTA = STA;
							commonSamplesPerPacket = samplesPerPacket;
							commonNtwkCode = NtwkCode;
							commonSPS = SPS;
							dataFiles.add(lhdrFile);
							headerFiles.add(ldatFile);
							filesInGroup++;
							}
						else
							{
							//add others that are compatible
							if ( filesInGroup < 999   
							     && commonNomStartTime == nomStartTime
							     && commonSPS == SPS
							     && commonSamplesPerPacket == samplesPerPacket
							     && commonSTA.equals(STA)
							   )
								{
								dataFiles.add(lhdrFile);
								headerFiles.add(ldatFile);
								filesInGroup++;
								}
							}
						}
					}
				}
			//process group of files
			if (dataFiles.size() > 0)
				{
				// phase 1	get buffers
				for (int ii = 0 ; ii < dataFiles.size(); ii++)
					{
					String ldatFile = dataFiles.get(ii);
					String lhdrFile = headerFiles.get(ii);
					BufferedReader lhdrReader = null;
					try {
						lhdrReader = new java.io.BufferedReader(new java.io.FileReader(lhdrFile));
						}
					catch (FileNotFoundException fnfe)
						{
						// Dropped from the group, so the channels written stay in step with it
						dataFiles.remove(ii);
						headerFiles.remove(ii--);
						continue;
						}
					if (lhdrReader != null)
						{
						String tmpString = null;
						int SPS = 0;
						long startTime = 0; // mS GMT
						long nomStartTime = 0; // mS GMT
						String SMARTS = "";
						int samplesPerPacket = 0;
						String Module = "";
						String STA = "";
						String NtwkCode = "";
						String ChID = "";
						int Chnum = -1;
						try {
							while ( (tmpString = lhdrReader.readLine()) != null ) 
								{
								if (tmpString.startsWith("SPS="))
									SPS = Misc.atoi(tmpString.substring(4));
								if (tmpString.startsWith("Start="))
									startTime = Misc.atol(tmpString.substring(6));
								if (tmpString.startsWith("NomStart="))
									nomStartTime = Misc.atol(tmpString.substring(9));
								if (tmpString.startsWith("SMARTS="))
									SMARTS = tmpString.substring(7);
								if (tmpString.startsWith("Samples="))
									samplesPerPacket = Misc.atoi(tmpString.substring(8));
								if (tmpString.startsWith("Module="))
									Module = tmpString.substring(7);
								if (tmpString.startsWith("Station="))
									STA = tmpString.substring(8);
								if (tmpString.startsWith("Network="))
									NtwkCode = tmpString.substring(8);
								if (tmpString.startsWith("Chnum="))
									Chnum = Misc.atoi(tmpString.substring(6));
								if (tmpString.startsWith("ChID="))
									ChID = tmpString.substring(5);
								}
						
							lhdrReader.close();
							}
						catch (IOException ioe)
							{
							try { lhdrReader.close(); } catch (IOException e) {}
							}
						//setup
						if (commonSamplesPerPacket > 0)
							{
							FileBasedTempDataArray fa = null;
							try {
								fa = new FileBasedTempDataArray(ldatFile,RAMSAMPLES,commonSamplesPerPacket, true);
								}
							catch (java.io.IOException ioe )
								{
								}
							if (fa != null)
								dataArrays.add(fa);
							else
								{
								dataFiles.remove(ii);
								headerFiles.remove(ii--);
								}
							}
						}
					}
					
				String networkName = "KMI";
				// The network name comes from the runtime parameter built from the $sta$.Name
				// pattern with commonSTA, falling back to KMI. It names both the output
				// subdirectory and the file suffix.
				networkName = RuntimeParams.getParams().getValue(
				   ParamsList.tokenize("$sta$.Name","sta",commonSTA),networkName);
				// All time fields are taken in GMT from the group's nominal start, not its actual
				// start.
				Calendar commonSTARTcal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				commonSTARTcal.setTime(new Date(commonNomStartTime));
				String yearStr = Misc.itoa(commonSTARTcal.get(Calendar.YEAR),4);
				String YMD = yearStr + Misc.itoa(commonSTARTcal.get(Calendar.MONTH) + 1,2) +
				Misc.itoa(commonSTARTcal.get(Calendar.DAY_OF_MONTH),2);
			        String HMSm = YMD + Misc.itoa(commonSTARTcal.get(Calendar.HOUR_OF_DAY),2) +
				Misc.itoa(commonSTARTcal.get(Calendar.MINUTE),2) +
				Misc.itoa(commonSTARTcal.get(Calendar.SECOND),2) + ".000";
				// The final name is year, month, day, hour, minute and second followed by .000, an
				// underscore and the network name, with .tmp then .dat extensions.
				String tmpFileName = HMSm + "_" + networkName;
				String lisFileName = tmpFileName + ".dat";
				tmpFileName = tmpFileName + ".tmp";
				DataOutputStream dosLIS = null;
				try {
				String tmpOutputFile = _outputDir + networkName + Misc.FILESEP;
				File fileDir = new File(tmpOutputFile);
				if(  !fileDir.isDirectory() )
					fileDir.mkdirs();
				// Samples go first to a fixed working file per archiver, so a partial write never
				// appears under the final name.
				dosLIS =
					new DataOutputStream(
						new BufferedOutputStream(
							new FileOutputStream(
								tmpOutputFile + getName() + "_seislog_" + "working.tmp")));
				// Header columns are the channel count padded to 3 characters, SPS padded to
				// column 8 and samples per packet padded to column 16. For 3 channels at 100 SPS
				// with 6000 samples, the text is "3  100  6000    " before the 18-character
				// timestamp.
				String tmpHdrL = "";
				tmpHdrL = tmpHdrL + dataFiles.size();
				while (tmpHdrL.length() < 3)
					{
					tmpHdrL = tmpHdrL + " ";
					}
			        tmpHdrL = tmpHdrL + commonSPS;
				while (tmpHdrL.length() < 8)
					{
					tmpHdrL = tmpHdrL + " ";
					}
			        tmpHdrL = tmpHdrL + commonSamplesPerPacket;
				while (tmpHdrL.length() < 16)
					{
					tmpHdrL = tmpHdrL + " ";
					}
			        tmpHdrL = tmpHdrL + Misc.itoa(commonSTARTcal.get(Calendar.YEAR),4);
			        tmpHdrL = tmpHdrL + Misc.itoa(commonSTARTcal.get(Calendar.MONTH) + 1,2);
			        tmpHdrL = tmpHdrL + Misc.itoa(commonSTARTcal.get(Calendar.DAY_OF_MONTH),2);
			        tmpHdrL = tmpHdrL + Misc.itoa(commonSTARTcal.get(Calendar.HOUR_OF_DAY),2);
			        tmpHdrL = tmpHdrL + Misc.itoa(commonSTARTcal.get(Calendar.MINUTE),2);
			        tmpHdrL = tmpHdrL + Misc.itoa(commonSTARTcal.get(Calendar.SECOND),2);
			        tmpHdrL = tmpHdrL + ".000";
				// The timestamp ends at character 34, and padding to 35 places the literal 1 at
				// index 35.
				while (tmpHdrL.length() < (13+13+8+1))
					{
					tmpHdrL = tmpHdrL + " ";
					}
			        tmpHdrL = tmpHdrL + 1;
				// header block is padded to a fixed length
				while (tmpHdrL.length() < 1060)
					{
					tmpHdrL = tmpHdrL + " ";
					}
				dosLIS.writeBytes(tmpHdrL);
				int ii = 0;
				int jj = 0;
				// Each outer step covers commonSPS samples, one second of data, and writes that
				// second for every channel in turn. For 6000 samples at 100 SPS over 3 channels
				// this gives 60 blocks of 3 × 100 × 4 = 1200 bytes.
				for (ii = 0; ii < commonSamplesPerPacket; ii+= commonSPS)       // ii is within packet
					{
					for (jj = 0; jj < dataFiles.size(); jj++)  // jj is within chan within ring
						{
						boolean nullSamples = true;
						FileBasedTempDataArray fa = dataArrays.get(jj);
						int kk = 0;
						for (kk = 0; kk < commonSPS; kk++)
							{
							int bufferIdx = ii + kk;
							if (fa.get(bufferIdx) != 0)
								{
								nullSamples = false;
								break;
								}
							}
						// an all-zero second is written as Integer.MAX_VALUE samples
						for (kk = 0; kk < commonSPS; kk++)
							{
							int bufferIdx = ii + kk;
							int ISAMP = Integer.MAX_VALUE;
							if (nullSamples == false)
								{
								ISAMP = fa.get(bufferIdx);
								}
							// Bytes are written lowest first, giving little-endian 32-bit
							// integers; after the 0xff mask, >> and >>> give the same byte.
							dosLIS.write(((ISAMP >> 0) & 0xff));
							dosLIS.write(((ISAMP >> 8) & 0xff) );
							dosLIS.write(((ISAMP >> 16) & 0xff) );
							dosLIS.write(((ISAMP >>> 24)& 0xff) );
							}
						}
					}
				dosLIS.flush();
				dosLIS.close();
				File tmpFile = new File(tmpOutputFile + getName() + "_seislog_" + "working.tmp");
				// Two renames take the working file to the .tmp name and then to the .dat name. If
				// either fails, the IOException is caught below and compressedDataOutputFile stays
				// null.
				if (!tmpFile.renameTo(new File( tmpOutputFile + tmpFileName)))
					throw new IOException("Cannot rename working file to " + tmpOutputFile + tmpFileName);
				tmpFile = new File(tmpOutputFile + tmpFileName);
				if (!tmpFile.renameTo(new File( tmpOutputFile + lisFileName)))
					throw new IOException("Cannot rename " + tmpFileName + " to " + lisFileName);
				compressedDataOutputFile = tmpOutputFile + lisFileName;

				}
				catch(IOException e)
					{
					if (dosLIS != null)
						try { dosLIS.close(); } catch(IOException e2) {}
					}
				// Buffers are cleaned up whether or not the write succeeded.
				for (int ii = 0 ; ii < dataArrays.size(); ii++)
					{
					FileBasedTempDataArray fa = dataArrays.get(ii);
					fa.cleanup();
					}
				ArrayList<String> deleteList  = null;
				//cleanup
				Vector<String> ldatFileList = new Vector<String>();
				Vector<String> lhdrFileList = new Vector<String>();
				for (int ii = 0; ii < dataFiles.size(); ii++)
					{
					ldatFileList.add(dataFiles.get(ii));
					lhdrFileList.add(headerFiles.get(ii));
					}
				// Called even when writing failed, in which case the output path is null.
				finalFileProcessing(compressedDataOutputFile, dataFiles, ldatFileList, lhdrFileList );
				// Forces another pass right away so any pairs left out of this group are handled
				// next.
				_newFiles = true;
				}
			}
		}
	_formattingIsIdle = true;
	}
}

/**
 * Matches the .ldat and .lhdr temporary files scanned by the formatter thread.
 */
protected String GetExtensionPrefix() 
	{
	return ".l";
	}
protected void onSysTriggerInfo(SMARTSData newData)
        {
        }
protected void writeTriggerInfo(BufferedWriter wr)
	{
	}
/**
 * Reacts only to Notify broadcasts: TerminateFormatting stops the formatter thread if it exists,
 * and PowerCycleSave calls closeAnythingPending only in power-cycled mode.
 */
protected void onBroadcast(Parameters commandLineArgs)
	{
	String command = commandLineArgs.getValue("Argv0","none");
	if (command.equalsIgnoreCase("Notify"))
		{
			{
			String cmd2 = commandLineArgs.getValue("Argv1","none");
			if (cmd2.equalsIgnoreCase("TerminateFormatting") )
			    {
                            UserMsg.info(getName()+": Notify TerminateFormatting");
                            if (_Thread != null)
                                {
                                _Thread.stopFormatting();
                                }
			    }
		        if (cmd2.equalsIgnoreCase("PowerCycleSave") )
		            {
                            UserMsg.info(getName()+": Notify PowerCycleSave");
                            if (_powerCycledMode ) 
                             	{
                              	closeAnythingPending(false);
			        }
			    }
		    }
		}
	}
/**
 * Creates and starts the formatter thread only once; later enables reuse the existing thread.
 */
protected void onEnable()
        {
	    if (_Thread == null)
	    	{
        	_Thread = new SEISLOGFormatterThread(getName());
		_Thread.start();
		}
	}
protected void onCreate()
	{
	super.onCreate();
	// MaxDataAge is in minutes and is converted to milliseconds.
	fileTimeout = (int)(getConfig().getDouble("MaxDataAge",15.)*60.*1000.);
	}
public String getCategory() { return "Archiver";}
}
