/*
 * Turns incoming SMARTS waveform packets into several outputs: per-channel, per-filter vibration
 * RMS values, optional derived structure values, input for the event manager, and continuous
 * miniSEED and RMS text files. A PreEvent/Published broadcast starts arrivalThread and lets
 * onArrival queue packets in onArrivalVector. That thread registers each new channel and waits for
 * a few packets from the first channel. It then sorts and numbers the channels, runs loadConfigs
 * and postMaps, creates the VIMEventManager and calls VIMrun. After that, each packet goes to
 * contDataVector for continuousThread and through RMScalc, which hands every complete scan to the
 * event manager and to continuousRMSData or contStructData for continuousRMSThread; these queues,
 * chInfoVector, chMap and the filter arrays are shared across the threads.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kmi.guiutil.GUI;
import kmi.seismic.IIRFilterImpl1;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.smarts.lib.ChannelInfo;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RMSData;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.VIMEventManager;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Module state is shared by arrivalThread, continuousThread and continuousRMSThread; all array
 * sizes depend on _nChannels, numFilters and numStruct being fixed by loadConfigs before RMScalc
 * or the writer threads touch them.
 */
public class VIM extends SMARTSModule {

	String VERSION = "1.0.0";
	/**
	 * Queue of raw packets, filled by arrivalThread after initialisation and drained from index 0
	 * by continuousThread.
	 */
	Vector contDataVector = new Vector();
	/**
	 * One ChannelInfo per registered channel; after arrivalThread sorts it, position i holds the
	 * channel whose VIM number is i+1, so code indexes it with chNumber-1.
	 */
	Vector chInfoVector = new Vector();
	/**
	 * Set by onBroadcast; until then onArrival discards every packet.
	 */
	boolean preEventPublished = false;
	/**
	 * Complete source scans (arrays of numRMS RMSData) copied out of sourceScan by RMScalc and
	 * consumed by continuousRMSThread.
	 */
	Vector continuousRMSData = new Vector();
	/**
	 * Complete structure scans copied out of structScan by RMScalc and consumed by
	 * continuousRMSThread, one per source scan.
	 */
	Vector contStructData = new Vector();
	/**
	 * Indexed [VIM number-1][filter index]; each channel gets its own filter object so filter
	 * state never mixes between channels.
	 */
	IIRFilterImpl1[][] sourceFilterVector = null;
	/**
	 * One "Freq n ..." corner line per filter file; reused as comment header lines in threshold
	 * templates and compared with numFilters to confirm every filter file had a Corners line.
	 */
	Vector filterValues = new Vector();
	Vector onArrivalVector = new Vector();
	String _smartsID = "";
	
	long _memUsed = 0;
	int preEvent=0;
	int postEvent = 0;
	/**
	 * Decremented once per RMScalc call for that channel and filter, so the count is in packets
	 * rather than individual samples.
	 */
	int[][] filterCooldowns = null;  //set to nSamplesToSettle for each filter.  Decremented on each iteration
	
	/**
	 * Running integral per channel and filter, carried from packet to packet so integration does
	 * not restart at each packet boundary.
	 */
	double[][] _lastOutput = null;
	
	/**
	 * Each entry is an int[] whose element 0 is a physical channel number and whose remaining
	 * elements are the structure numbers mapped to it, in file order.
	 */
	Vector RMSmap = new Vector();

	/**
	 * Overwritten in onCreate by the TriggerHoldOff setting.
	 */
	int nSamplesToSettle = 30;
	
	int ADD = 0;
	int MULTIPLE = 1;
	/**
	 * Chooses how transMap values turn a source RMS into a structure value in RMScalc: added for
	 * ADD, multiplied for MULTIPLE.
	 */
	int transferType = ADD;
	
	boolean debug = true;

	boolean configFilesReady = true;
	
	/**
	 * Slot (VIM number-1)*numFilters + filter index; a scan is complete only when every slot is
	 * non-null.
	 */
	RMSData[] sourceScan = null;
	/**
	 * Slot (structure number-1)*numFilters + filter index.
	 */
	RMSData[] structScan = null;
	String[] structStationNames = null;
	boolean chInfoUpdate = false;
	int singlePass = -1;

	String filterDir = "C:/Rockhound/SMARTS/SMARTSDist/filters/";
	String configFilePath = "";

	VIMEventManager evtManager = null;

	String RMSfname = "";
	String tfName = "TransferFunctions.csv";
	String srcTH = "SourceThresholds.cfg";
	String structTH = "StructureThresholds.cfg";

	int numFilters = 0;
	int numRMS = 0;
	int numStruct = 0;
	double[] sourceThresholds = null;
	double[] structureThresholds = null;

	String outputDir = "";
	String reportDir = "";
	
	/**
	 * Indexed [structure number-1][filter index*_nChannels + VIM number-1], which is filter-major,
	 * unlike the channel-major sourceScan layout.
	 */
	double[][] transMap = null;
	boolean triggered = false;
	
	int filterCount = 0;
	
	static final int MSEED_STEIM2 = 11;
	static final int MSEED_EXP = 9;
	
	String rptFormat = "";
	boolean txtReport = true;
	
	boolean initSuccess = false;
	boolean _cimarron = true;
	
	boolean preReady = false;
	
	/**
	 * Per-channel sample rate and sensitivity, filled from the first nonzero value seen by
	 * continuousThread.
	 */
	int[] SPSarray = null;
	double[] sensArray = null;
	/**
	 * Counted down once per packet from the first-seen channel; processing starts only after it
	 * drops below zero, which takes six such packets from the starting value of 5.
	 */
	int initWait = 5;
	
	/**
	 * Holds several kinds of keys together: each channel unique id mapped to itself as a
	 * registration marker, "Str<n>_..." structure metadata, "Freq n Corners" text and
	 * "S<n>_ChannelName" labels. Structure keys keep the first value written.
	 */
	HashMap chMap = new HashMap();

	/**
	 * Length of a continuous file window in seconds; continuousThread also sizes each channel
	 * buffer at twice this many seconds of samples.
	 */
	int updateSeconds = 300;
	
	/**
	 * Incremented by arrivalThread for each newly registered channel.
	 */
	int _nChannels = 0;
	
	String ContinuousOutputDir = "C:/data/vim/";
	String EventOutputDir = "C:/data/vim/";

	/**
	 * Both paths sit in the user's home directory; localConfig supplies DecimationFactor and
	 * GroupDelay for every filter.
	 */
	String localConfig = System.getProperty("user.home") + File.separatorChar + "VIM Settings.cfg";
	String timeConfig = System.getProperty("user.home") + File.separatorChar + "VIMDataTime.cfg";

	/**
	 * Replaced in onCreate by the Product.VIMStruct registration check; when false, no structure
	 * map, transfer functions or structure thresholds are used.
	 */
	boolean struct = true;
	/**
	 * Set from the first non-SOH packet; every later packet must match it.
	 */
	int SPS = 0;
	int firstChNumber = 0;
	
	/**
	 * Cleared after a sample-rate mismatch, which makes arrivalThread exit.
	 */
	boolean SPSCheck = true;
	
	boolean channelsSetup = false;
	boolean VIMreg = false;

	/**
	 * Has a void return type, so Java treats this as an ordinary method that happens to share the
	 * class name; object creation uses the implicit constructor.
	 */
	public void VIM(){
	}
	
	public void debugMsg(String msg){
		if (debug) {
			System.out.println(msg);
		}
	}
	
	/**
	 * Called once by arrivalThread after configuration loads, because both threads size their
	 * buffers from _nChannels, SPS and numRMS.
	 */
	public void VIMrun() {
		new continuousThread(this).start();
		new continuousRMSThread(this).start();
		
	}

	/**
	 * Packets that arrive before the PreEvent broadcast are dropped rather than queued; the QC
	 * argument is not used.
	 */
	protected final void onArrival(String QC, SMARTSData data) {
		
		if (preEventPublished){
			onArrivalVector.add(data);
		}

	}

	/**
	 * Sends the message to both the log and the GUI.
	 */
	public void errorMsg(String msg){
		UserMsg.error(msg);
		GUI.error(msg);
	}

	/**
	 * For every channel and each structure it maps to, publishes runtime parameter
	 * VIMStructDescr<n> as "S<n>:<channel id>" and records the same text in chMap once. For
	 * example, a channel with id X mapped to structures 2 and 3 yields VIMStructDescr2 = "S2:X"
	 * and VIMStructDescr3 = "S3:X".
	 */
	public void postMaps(){
		for (int i=0; i<chInfoVector.size(); i++){
			ChannelInfo chInfo = (ChannelInfo) chInfoVector.elementAt(i);
			int[] sMaps = chInfo.getStructureMaps();
			for (int j=0; j<sMaps.length; j++){
				RuntimeParams.getParams().setValue("VIMStructDescr" + sMaps[j], "S"+sMaps[j]+":"+chInfo.getChannelId());
				
				if (!chMap.containsKey("S" + sMaps[j] + "_ChannelName")){
					chMap.put("S" + sMaps[j] + "_ChannelName", "S" +sMaps[j]+":"+chInfo.getChannelId()+"");
				}
			}
		}
	}
	
	/**
	 * Runs in a fixed order: structure map (struct mode only), filter files, scan and filter
	 * arrays, transfer functions, then thresholds. Format errors throw SMARTSException; a missing
	 * file that is replaced by a default template, or incomplete setup, returns false so
	 * arrivalThread stops before starting the pipeline.
	 */
	public boolean loadConfigs() throws SMARTSException{
		if (struct){
		int chIdx = 0;
		String line = "";

		try{
			File checkRMS = new File(RMSfname);
			// Without a map file, writes a template with one line per registered channel,
			// "PhysChN:N", and returns false so the user can edit it and restart.
			if (!checkRMS.exists()){
				UserMsg.info("Source/Structure map file RMSmap.txt not found.  Default map file created in " + 
							 getConfig().getValue("ConfigFilePath","C:/Rockhound/SMARTS/SMARTSDist/") + 
							 "Please configure and restart.");

				BufferedWriter out = new BufferedWriter(new FileWriter(getConfig().getValue("ConfigFilePath","C:/Rockhound/SMARTS/SMARTSDist/")+"RMSmap.txt"));

				for (int i=0; i<_nChannels; i++){
					out.write("PhysCh" + (i+1) + ":" + (i+1));
					out.newLine();
				}

				out.flush();
				out.close();

				return false;
			}

			BufferedReader in = new BufferedReader(new FileReader(RMSfname));

			line = in.readLine();
			// Lines starting with ";" are comments; every other line must be "PhysCh<n>:<structure
			// list>" with exactly one colon.
			while ((line != null) && (line != null)){
				if (line.startsWith(";")){
					line = in.readLine();

				} else{
					StringTokenizer st = new StringTokenizer(line, ":");

					if ((st.countTokens()) < 2 || (st.countTokens() > 2)){
						throw new SMARTSException("Channel map file RMSmap.txt not in proper format.  Please fix and restart.");
					}

					//grab phys ch and strucct maps
					String physCh = st.nextToken();
					// substring(6) strips the six-character "PhysCh" prefix, so "PhysCh3:4,5"
					// gives channel 3 mapped to structures 4 and 5.
					int chNum = Misc.atoi(physCh.substring(6));

					String strMaps = st.nextToken();
					StringTokenizer st1 = new StringTokenizer(strMaps, ",");

					// Element 0 is the channel, followed by the structures in listed order; chNum
					// is also used as a VIM number, so it must lie between 1 and the registered
					// channel count.
					int[] temp = new int[1+st1.countTokens()];
					temp[0] = chNum;

					// Only lines already stored in RMSmap are checked for duplicates, and i is
					// that count.
					int i = RMSmap.size();
					int j = st1.countTokens();
					//grab struct maps
					for (int x=0; x<j; x++){
						int strNum = Misc.atoi(st1.nextToken());
						((ChannelInfo)chInfoVector.elementAt(chNum-1)).addStructureMap(strNum);
						RuntimeParams.getParams().setValue("MappedChannelId"+strNum, ""+((ChannelInfo)chInfoVector.elementAt(chNum-1)).getChannelId());
						// numStruct ends as the highest structure number listed; the coverage
						// check further down requires every number below it to be mapped as well.
						if (strNum > numStruct){
							numStruct = strNum;
						}
						// The first channel mapped to a structure supplies its station, network,
						// channel and location codes; later mappings never overwrite them.
						if (!chMap.containsKey("Str"+strNum+"_StationCode")){
							chMap.put("Str"+strNum+"_StationCode", ""+((ChannelInfo)chInfoVector.elementAt(chNum-1)).getStationName());
						}
						if (!chMap.containsKey("Str"+strNum+"_NetworkCode")){
							chMap.put("Str"+strNum+"_NetworkCode", ""+((ChannelInfo)chInfoVector.elementAt(chNum-1)).getNetworkCode());
						}
						if (!chMap.containsKey("Str"+strNum+"_ChannelID")){
							chMap.put("Str"+strNum+"_ChannelID", ""+((ChannelInfo)chInfoVector.elementAt(chNum-1)).getChannelId());
						}
						if (!chMap.containsKey("Str"+strNum+"_LocationCode")){
							chMap.put("Str"+strNum+"_LocationCode", ""+((ChannelInfo)chInfoVector.elementAt(chNum-1)).getLocationCode());
						}
						//check for repeats in RMS mapping file
						if (i>0){
							for (int k=0; k<i; k++){					//Vector of maps
								int[] test = (int[]) RMSmap.elementAt(k);		//iterate starting at first map
								if (test[0] == chNum){
									throw new SMARTSException("Repeat of channel map in RMSMap.txt.  Please fix and restart");
								}
								for (int q=1; q<test.length; q++){			//iterate thru structure maps
									if (test[q] == strNum){
										throw new SMARTSException("Repeat of Structure map in RMSMap.txt.  Please fix and restart");
									}
								}
							}
						}
						temp[x+1]=strNum;
					}

					RMSmap.add(temp);

					line = in.readLine();
				}
			}
			in.close();
		}catch(Exception e){
			throw new SMARTSException(""+e);
		}

		// unMapped is set to true when some channel maps structure i+1; if none does, the map has
		// a gap. For example, listing only structures 1 and 3 makes numStruct 3 and fails on
		// structure 2.
		boolean unMapped = false;
		for (int i=0; i<numStruct; i++){
			for (int j=0; j<_nChannels; j++){
				int[] temp = ((ChannelInfo) chInfoVector.elementAt(j)).getStructureMaps();
				for (int x=0; x<temp.length; x++){
					if (temp[x] == i+1){
						unMapped = true;
					}
				}
			}
			if (unMapped == false){
				throw new SMARTSException("Structure channel missing in RMSMap.txt.  Please fix and restart");
			} else{
				unMapped = false;
			}
		}
		}
		//filters
		FilenameFilter txtFilter = new FilenameFilter(){
			public boolean accept(File dir, String name){
				return name.toLowerCase().endsWith(".flt");
			}
		};

		// listFiles returns null when the directory does not exist, which is treated here as no
		// filters.
		File[] Ffiles = new File(filterDir).listFiles(txtFilter);
		if (Ffiles == null) Ffiles = new File[0];
		numFilters = Ffiles.length;
		File[] sort = new File[Ffiles.length];
		
		// Orders the files so that sort[i] is the file whose lowercased path contains
		// "filter<i+1>.flt"; files must therefore be numbered filter1.flt to filterN.flt with no
		// gaps.
		for (int i=0; i<numFilters; i++){
			for (int j=0; j<Ffiles.length; j++){
				String temp = Ffiles[j]+"";
				temp = temp.toLowerCase();
				if (temp.contains("filter"+(i+1)+".flt")){
					sort[i] = Ffiles[j];
				}
			}
		}

		// With no filter files there is nothing to compute, so setup stops here.
		if (numFilters <=0){
			throw new SMARTSException("No filters found in /filters.  Please add filter (.flt) files and restart.");
		}
		
		//size storage of RMS values
		numRMS = _nChannels*numFilters;
		sourceScan = new RMSData[numRMS];
		
		for (int i=0; i<sourceScan.length; i++){
			sourceScan[i] = null;
		}
		
		if (struct){
		// One slot per structure and filter, for example 2 structures and 4 filters give 8.
		structScan = new RMSData[numStruct*numFilters];
		for (int i=0; i<structScan.length; i++){
			structScan[i] = null;
		}
		}
		
	
	if (struct){
		//transfer function table
		transMap = new double[numStruct][_nChannels*numFilters];
		for (int x=0; x<transMap.length; x++){
			for (int i=0; i<_nChannels*numFilters; i++){
				transMap[x][i] = 0;
			}
		}
	}
	
		sourceFilterVector = new IIRFilterImpl1[_nChannels][numFilters];
		filterCooldowns = new int[_nChannels][numFilters];
		_lastOutput = new double[_nChannels][numFilters];
		// Each filter index i reads sort[i] and builds one IIR filter per channel with that file's
		// coefficients.
		for (int i=0; i<numFilters; i++){
			String name = "";
			int samplesToSettle = -1;
			int groupDelay = -1, decimationFactor = -1;

			// DecimationFactor and GroupDelay come from localConfig when it exists, otherwise from
			// defaults of 0 set on a fresh ConfigFile; SamplesToSettle is set but never read back,
			// since the filters use nSamplesToSettle.
			if (new File(localConfig).exists()){
				ConfigFile file = new ConfigFile(localConfig);

				try { file.read(); }
				catch (IOException e) {
					throw new SMARTSException("Failed to read config file.  Please correct and restart system."); }

				decimationFactor = file.getInt("DecimationFactor", 0);
				groupDelay = file.getInt("GroupDelay", 0);
	
				name = "" + sort[i];
			}else{
				ConfigFile file = new ConfigFile(localConfig);
				
				file.setValue("SamplesToSettle", "30");
				file.setValue("DecimationFactor", "0");
				file.setValue("GroupDelay", "0");
				
				decimationFactor = file.getInt("DecimationFactor", 0);
				groupDelay = file.getInt("GroupDelay", 0);
	
				name = "" + sort[i];
			}

			// pick up gain and coefficients
			int count=0;
			double gain=0;
			double[] numerator = null;
			double[] denominator = null;

			int gainFound=0;
			try {
				BufferedReader filterFile = new BufferedReader(new FileReader(name));

				while (true) {
					String current = filterFile.readLine();
					if (current == null) break;
					current.trim();
					if (current.startsWith(";")) {
						// On a comment containing "Corners", the text is split on whitespace after
						// the leading ";" and tokens 3 and 4 are published as VIMFreqDescr<i+1>. A
						// space right after ";" yields an empty token 0, which still counts in
						// that numbering.
						if (current.contains("Corners")){
							// Only the first Corners comment per filter is used, because the chMap
							// key guards both the runtime parameter and the filterValues entry.
							if (!chMap.containsKey("Freq "+(i+1)+" Corners")){
								chMap.put("Freq "+(i+1)+" Corners", ""+current.substring(2));
								String[] temp = current.substring(1).split("\\s+");
								RuntimeParams.getParams().setValue("VIMFreqDescr"+(i+1), ""+temp[3]+","+temp[4]);
								filterValues.add("Freq " + (i+1) + current.substring(1));
							}
						}
						continue;
					}
					// The first non-empty, non-comment line is the gain; every later one counts as
					// a coefficient line.
					if (current.length() > 0){
						if (gainFound != 0){
							count++;
						}
						else gainFound = 1;
					}
				}
				filterFile.close();

			}catch(IOException e){
				throw new SMARTSException("Problems reading coefficients file");
			}

			double[] numeratorP = new double[count];
			double[] denominatorP = new double[count];
			
			int k = 0;
			int pos = 0;
			gainFound = 0;
			try {
				BufferedReader filterFile = new BufferedReader(new FileReader(name));

				while (true) {
					String current = filterFile.readLine();
					if (current == null) break;
					if (current.startsWith(";")) continue;
					if (current.length() == 0) continue;
					// Each coefficient line must hold exactly two tokens, denominator then
					// numerator, and the gain line exactly one; any other count throws.
					StringTokenizer st = new StringTokenizer(current, " \r\n\t");
					if (gainFound != 0){
						//gain has been found, read values
						if (st.countTokens() != 2) { filterFile.close(); throw new SMARTSException("Wrong coefficient count"); }
						denominatorP[k] = Misc.atod(st.nextToken());
						numeratorP[k] = Misc.atod(st.nextToken());
						k++;
					}
					else{
						gainFound =1;
						if (st.countTokens () != 1) { filterFile.close(); throw new SMARTSException("Wrong gain count"); }
						gain = Misc.atod(st.nextToken());
					}
				}
				filterFile.close();
				numerator = numeratorP;
				denominator = denominatorP;
			}catch(IOException e){	
				throw new SMARTSException("Problems reading coefficients file");
			}

			// Instantiate the filters
			for (int j = 0; j<_nChannels; j++) {
				IIRFilterImpl1 iirf = new IIRFilterImpl1(nSamplesToSettle);
				iirf.setCoefficients(numerator, denominator, gain, groupDelay, decimationFactor);
				iirf.setSPS(SPS);
				sourceFilterVector[j][i] = iirf;
			}
		}

		// Resetting cooldowns makes RMScalc skip the first nSamplesToSettle packets per channel
		// and filter while the filters settle.
		for (int i=0; i<_nChannels; i++){
			for (int j=0; j<numFilters; j++){
				filterCooldowns[i][j] = nSamplesToSettle;
				_lastOutput[i][j] = 0;
			}
		}

		//check if each freq file has corner values
		if (filterValues.size() != numFilters){
			for (int i=0; i<numFilters; i++){
				if (RuntimeParams.getParams().getValue("VIMFreqDescr"+(i+1)) == null){
					UserMsg.error("Filter file " + (i+1) + " improperly formatted.");
				}
			}
			errorMsg("Problem initializing filters from frequency files.  Please correct and restart.");
			return false;
		}
		
		//load transfer funcitons
		if (struct){
			if (!loadTransferFunctions()){
				return false;
			}
		}
		
		//load thresholds
		if (!loadThresholds()){
			return false;
		}
		
		return true;
	}

	/**
	 * Returns false on read errors. When the file is missing it writes a template and returns
	 * true, but also clears configFilesReady, which makes loadThresholds return false, so
	 * loadConfigs still fails.
	 */
	public boolean loadTransferFunctions(){
			String line = "";
			int k=0;
			File checkTF = new File(tfName);
			
			try{
				//check for the transfer function file and create if doesn't exist
					if (!checkTF.exists()){
						UserMsg.info("Transfer Function file not found.  Creating new default file named 'TransferFunctions.csv' in /SMARTSDist.  Please configure and restart.");
						configFilesReady = false;
						BufferedWriter out = new BufferedWriter(new FileWriter(tfName));
						
						for (int i=0; i<numFilters; i++){
							out.write(";Frequency "+(i+1) + " " + (String) chMap.get("Freq "+(i+1)+" Corners"));
							out.newLine();
							String caption = "Structures";
							
							for (int h=0; h<numStruct; h++){
								caption = caption + "," + (h+1);
							}
							out.write(caption);
							out.flush();
							
							for (int x=0; x<_nChannels; x++){
								out.newLine();
								line ="ch"+(x+1);
								for (int j=0; j<numStruct; j++){
									boolean found = false;
									for (int h=0; h<RMSmap.size(); h++){
										int[] temp = (int[]) RMSmap.elementAt(h);
										if (temp[0] == x+1){
											for (int m=1; m<temp.length; m++){
												if (temp[m] == j+1){
													line = line + "," + "0.0";
													found = true;
												}
											}
										}
									}
									if (!found){
										line = line + "," + "-";
									}
								}
								out.write(line);
								out.flush();
							}
						out.newLine();
						}
					out.close();
					}else if (!checkTF.exists()){
					} else if (checkTF.exists()){
				
				k=0;
				int m=0;
				int h=0;
				
				//iterate thru RMS mapping file to assign filter values
				try {
					// Each mapped channel, structure and filter reopens the file, skips to the
					// ";Frequency j+1" line, then to the "ch<physical channel>" row below it, and
					// takes column strNum, because token 0 is the row label.
					for (int x=0; x<RMSmap.size(); x++){
						int[] temp = (int[]) RMSmap.elementAt(x);
						int physCh = temp[0];
						for (int i=1; i<temp.length; i++){
							int strNum = temp[i];
							for (int j=0; j<numFilters; j++){
								BufferedReader in = new BufferedReader(new FileReader(tfName));
								line = in.readLine();
								// If a section or row is absent, readLine eventually returns null
								// and startsWith throws; the catch turns this into an error
								// message and a false result.
								while (!line.startsWith(";Frequency "+(j+1) + "")){
									line = in.readLine();
								}
								while (!line.startsWith("ch"+ physCh + "")){
									line = in.readLine();
								}
								StringTokenizer st = new StringTokenizer(line, ",");
								String token ="";
								for (int k1=0; k1<=strNum; k1++){
									token = st.nextToken();
								}
								//assign value to table
								double transVal = Misc.atod(token);
								// For example, physical channel 2, structure 1 and filter 3 with 4
								// channels store into transMap[0][2*4+1] = transMap[0][9].
								transMap[strNum-1][(j*_nChannels)+(physCh-1)] = transVal;
								token = in.readLine();
								in.close();
								}
								
						}
					}
				} catch (Exception e){
					errorMsg("Problem reading from VIM Transfer Functions file.  Please correct and restart.");	
					return false;
				}
					}
			} catch(Exception e){
				errorMsg("Problem reading from VIM Transfer Functions file.  Please correct and restart.");
				return false;
			}
			return true;
			
			
	}
	
	/**
	 * Fills sourceThresholds in sourceScan order and structureThresholds in structScan order,
	 * reading one non-comment "label:value" line per slot. A value starting with "-" disables that
	 * slot by using Integer.MAX_VALUE, and extra lines are ignored.
	 */
	public boolean loadThresholds(){
		String line = "";
		int k = 0;
		//load source corner thresholds
		sourceThresholds = new double[numRMS];
		if (struct){
			structureThresholds = new double[numStruct*numFilters];
		}

		File checkTH = new File(srcTH);
		if (checkTH.exists()){	
			try{
				BufferedReader in = new BufferedReader(new FileReader(srcTH));

				for (int j=0; j<numRMS; j++){
					line = in.readLine();
					// Comment lines are skipped before every value; running out of lines before
					// all slots are filled is reported and returns false.
					while (line != null && line.startsWith(";")){
						line = in.readLine();
					}
					if (line == null){
						in.close();
						errorMsg("Problem reading threshold file " + srcTH + ". Not enough thresholds specified.  Please correct and restart.");	
						return false;
					}

					// The label before the colon is ignored, so only the order of lines decides
					// which slot a value fills; a line without a colon throws and is reported by
					// the catch.
					StringTokenizer st = new StringTokenizer(line, ":");
					String temp = st.nextToken();	//discard channel info
					temp = st.nextToken();	//grab threshold value
					if (temp.startsWith("-")){
						sourceThresholds[j] = Integer.MAX_VALUE;
					} else {
						sourceThresholds[j] = Misc.atod(temp);
					}
				}
				in.close();
			} catch(Exception e){
				errorMsg("Problem reading threshold file " + srcTH + ". Please correct and restart.");	
				return false;
			}
		} else{

			//error and create file if cant be found
			try{
				// The template writes the filter corner lines as comments, then one disabled line
				// per channel and filter with channel outer and filter inner, the same order the
				// reader expects.
				BufferedWriter out = new BufferedWriter(new FileWriter(srcTH));

				for (int i=0; i < filterValues.size(); i++){
					out.write(";"+(String)filterValues.elementAt(i));
					out.newLine();
				}

				for (int x=0; x<_nChannels; x++){
					for (int i=0; i<numFilters; i++){
						out.write("Ch_" +(x+1)+"_Frequency_"+(i+1)+"_Threshold:"+"-");
						out.newLine();
					}
				}

				out.flush();
				out.close();
				UserMsg.log("Source RMS Threshold file not found.  Created default source threshold file SourceThresholds.cfg" + " in "+configFilePath+ ".  \nPlease configure and restart. ");
				configFilesReady = false;
			} catch(Exception e){
				errorMsg("Problem writing to source threshold file.  File may be missing, corrupted, or in use.");	
				return false;
			}	
			// In struct mode execution continues, so a single start can create both missing
			// threshold templates.
			if (!struct && !configFilesReady){return false;}
		}

		//load structure thresholds
		if (struct){
			k = 0;
			checkTH = new File(structTH);
			if (checkTH.exists()){
				try{
					BufferedReader in1 = new BufferedReader(new FileReader(structTH));

					// Lines are consumed in structure-major, filter-minor order, matching slot
					// (structure-1)*numFilters + filter.
					for (int j=0; j<numStruct*numFilters; j++){
						line = in1.readLine();
						while (line != null && line.startsWith(";")){
							line = in1.readLine();
						}
						if (line == null){
							in1.close();
							errorMsg("Not enough thresholds specified in threshold file " + structTH + ". Please correct and restart.");	
							return false;
						}
						StringTokenizer st1 = new StringTokenizer(line, ":");
						String temp1 = st1.nextToken();	//discard channel info
						temp1 = st1.nextToken();	//grab threshold value
						if (temp1.startsWith("-")){
							structureThresholds[k] = Integer.MAX_VALUE;
							k++;
						} else {
							structureThresholds[k] = Misc.atod(temp1);
							k++;
						}
					}
					in1.close();

				} catch (Exception e){
					errorMsg("Problem reading threshold file " + structTH + ". Please correct and restart.");		
					return false;
				}
			} else {

			// A missing structure threshold file is replaced by a disabled template, and setup
			// reports failure until it is edited.
			try{
				BufferedWriter out1 = new BufferedWriter(new FileWriter(structTH));

				for (int i=0; i < filterValues.size(); i++){
					out1.write(";"+(String)filterValues.elementAt(i));
					out1.newLine();	
				}

				for (int x=0; x<numStruct; x++){
					for (int i=0; i<numFilters; i++){
						out1.write("Structure Ch_" +(x+1)+"_Freqency_"+(i+1)+"_Threshold:"+"-");
						out1.newLine();
					}
				}

				out1.flush();
				out1.close();
			} catch (Exception e){
				errorMsg("Problem writing to threshold file " + structTH + ".  Please correct and restart.");		
				return false;
			}
			UserMsg.info("Structure threshold file not found.  Created default file StructureThresholds.cfg in "+configFilePath+".  Please " +
			"configure and restart.");
			configFilesReady = false;
			return false;
			}
		}

		// Catches templates written earlier in this method or by loadTransferFunctions, so any
		// freshly created file keeps the module from starting.
		if (!configFilesReady){
			return false;
		}

		return true;

	}

	/**
	 * Reads settings only; channel discovery and file loading wait for arrivalThread. All
	 * configuration file names are built from ConfigFilePath, and RMS and miniSEED output share
	 * OutputDir.
	 */
	protected void onCreate() throws SMARTSException {
		UserMsg.info("Vibration Impact Monitor module version: " + VERSION);
		
		outputDir = getConfig().getValue("OutputDir", "C:/data/vim/");
		reportDir = getConfig().getValue("ReportDir", "C:/VIM/");
		ContinuousOutputDir = outputDir;
		RuntimeParams.getParams().setValue("VIMOutputDir", ""+outputDir);
		EventOutputDir = outputDir;
		rptFormat = getConfig().getValue("SpecialReportFormat","OFF");


		filterDir = getConfig().getValue("FilterDirectory","C:/Rockhound/SMARTS/SMARTSDist/filters/");
		configFilePath = getConfig().getValue("ConfigFilePath","C:/Rockhound/SMARTS/SMARTSDist/");

		RMSfname = configFilePath + "RMSmap.txt";
		tfName = configFilePath + "TransferFunctions.csv";
		srcTH = configFilePath + "SourceThresholds.cfg";
		structTH = configFilePath + "StructureThresholds.cfg";


		nSamplesToSettle = getConfig().getInt("TriggerHoldOff", 30);
		preEvent = getConfig().getInt("VIMPreEvent", 30);
		postEvent = getConfig().getInt("VIMPostEvent", 30);
		// Only the exact strings "Addition" and "Multiple" are recognised; any other value keeps
		// the ADD default.
		String tfType = getConfig().getValue("TransferType", "Addition");
		if (tfType.equals("Addition")){
			transferType = ADD;
		}else if (tfType.equals("Multiple")){
			transferType = MULTIPLE;
		}
		struct = SMARTSModuleFactory.stringRegCheck("Product.VIMStruct");
		VIMreg = SMARTSModuleFactory.stringRegCheck("Product.VIM");
		
		// When unregistered, this reports an error and returns; onCreate itself completes without
		// throwing.
		if (!VIMreg){
			errorMsg("Vibration Impact Monitor module not registered.  Please correct and restart.");
			return;
		}
	}

	protected void onInit() {

	}

	protected void onQuit() {

	}

	protected void onDisable() {

	}

	public String getCategory() {
		return "Recorder";
	}

	/**
	 * Each matching broadcast starts its own arrivalThread and sets preReady, which lets that
	 * thread run the one-time setup once enough packets have arrived.
	 */
	protected void onBroadcast(Parameters p) {
		String arg0 = p.getValue("Argv0","");
		String arg1 = p.getValue("Argv1","");
		if (arg0.equalsIgnoreCase("PreEvent")) {
			if (arg1.equalsIgnoreCase("Published")){
				new arrivalThread(this).start();
				preReady = true;
				preEventPublished = true;
				setReadyForShutdown();
			}
		}
	}

	/**
	 * Runs every filter over one packet. After the cooldown, it scales the filter output to
	 * physical units, integrates it with the running sum in _lastOutput and reduces it to one RMS
	 * value per filter. When every channel has reported, complete scans are forwarded; always
	 * returns true.
	 */
	public boolean RMScalc(SMARTSData data){
		Object fftData = null;
		Object rfftData = null;
		Object filteredData = null;
		Object derivativeData = null;
		Object doubleData = null;

		for (int i=0; i<numFilters; i++){
			double _rmsValue = 0.0;
			
			int chNumber = 0;
				// Maps the packet to its VIM number by unique id; the number is then used as a
				// 1-based index into chInfoVector and the filter arrays.
				for (int a=0; a<chInfoVector.size(); a++){ 					
					if (data.getUniqId().equals(""+((ChannelInfo) chInfoVector.elementAt(a)).getUniqueId())){
						chNumber = ((ChannelInfo) chInfoVector.elementAt(a)).getVIMNumber();
						
					}
			}
			
			RMSData rmsData = new RMSData(((ChannelInfo)chInfoVector.elementAt(chNumber-1)).getStationName(), data.getChNumber(), data.getUniqId(), i+1, data.getNominalStartTime(), false);
			
			
				int nSamples = data.getNSamples();

				int[] samples = data.getSamples();
				int filteredSamples[] = new int[nSamples];

				int fc = 0;

				// filter() returns true only when an output sample is ready, so fc can stay below
				// nSamples, for example when decimating.
				for (int j=0; j<nSamples; j++){
					if(sourceFilterVector[chNumber-1][i].filter(samples[j])){
						filteredSamples[fc++] = sourceFilterVector[chNumber-1][i].filtered();
					}
				}

				// While the cooldown is nonzero the filters still run, keeping their state
				// settling, but no RMS value is produced and nothing is integrated.
				if (filterCooldowns[chNumber-1][i] != 0){
					filterCooldowns[chNumber-1][i] = (filterCooldowns[chNumber-1][i] - 1 );

				} else {

					double[] unscaledSamples = new double[filteredSamples.length];

					double scalingFactor = (((ChannelInfo)chInfoVector.elementAt(chNumber-1)).getScalingFactor());
					for(int j=0; j<filteredSamples.length; j++){
						unscaledSamples[j] = filteredSamples[j] * scalingFactor;
					}

					// integrate
					double[] integratedSamples = new double[unscaledSamples.length];
					// Each sample adds value*dt to the running total, for example 0.01 s per
					// sample at 100 SPS.
					double dt = 1.0 / SPS; 
					
					for (int j=0; j<unscaledSamples.length; j++){
						
						_lastOutput[chNumber-1][i] += (unscaledSamples[j]*(dt));
						integratedSamples[j] = _lastOutput[chNumber-1][i];
					}
					
					
					DataSet ds = new DataSet(integratedSamples);
					// DataSet computes the value from the integrated series with a reference of
					// 10^-6.
					_rmsValue = ds.rmsIndBVIM(Math.pow(10, -6));
					
					double peak = ds.minPeak();
					double peak1 = ds.maxPeak();

					// A completely flat segment, where minimum and maximum peaks are equal, is
					// reported as 0.
					if (peak == peak1){
						_rmsValue = 0;
					}

					rmsData.setValue(_rmsValue);
					// The value is truncated to three decimals before storage, so the event
					// manager and files see the same number.
					rmsData.setValue(roundToDecimals(rmsData.getValue(),3));
					sourceScan[((chNumber-1)*numFilters)+i] = rmsData;

					int RMSscanReady = 1;
					
					// A scan is forwarded only when all channel and filter slots have a value; it
					// is copied first because sourceScan is then cleared and refilled by later
					// packets.
					for (int g=0; g<sourceScan.length; g++){
						if (sourceScan[g] == null){
							RMSscanReady = 0;
						}
					}
					
					if ((RMSscanReady == 1)){
							RMSData[] temp = new RMSData[sourceScan.length];
							for (int g=0; g<sourceScan.length; g++){
								temp[g] = sourceScan[g];
							}
							evtManager.newRMS(temp); 
							continuousRMSData.add(temp);
							for (int g=0; g<sourceScan.length; g++){
								sourceScan[g] = null;
							}
						}
					
					// In struct mode, each structure mapped to this channel gets a derived value
					// in its own slot for this filter. For example, RMS 12.345 with table value
					// 1.5 gives 13.845 under ADD and 18.517 under MULTIPLE after truncation.
					if (struct){
					int[] tempMap = ((ChannelInfo)chInfoVector.elementAt(chNumber-1)).getStructureMaps();
					for (int a=0; a<tempMap.length; a++){
						int _a = tempMap[a];
	
						_a--;
						RMSData strData = new RMSData(((ChannelInfo)chInfoVector.elementAt(chNumber-1)).getStationName(), data.getChNumber(), data.getUniqId(), i+1, data.getNominalStartTime(), true);
	
						if (transferType == ADD){
							strData.setValue(rmsData.getValue()+transMap[_a][(i*_nChannels)+(chNumber-1)]);
							strData.setValue(roundToDecimals(strData.getValue(),3));
							
							structScan[(_a*numFilters)+i] = strData;
							
						}else if (transferType == MULTIPLE){
							double multFac = transMap[_a][(i*_nChannels)+(chNumber-1)];
							// Under MULTIPLE a factor of zero or below leaves the source value
							// unchanged instead of scaling it.
							if (multFac <= 0){
								strData.setValue(rmsData.getValue());
								structScan[(_a*numFilters)+i] = strData;
								
								
							} else{
								strData.setValue(rmsData.getValue()*multFac);
								strData.setValue(roundToDecimals(strData.getValue(),3));
								structScan[(_a*numFilters)+i] = strData;
								
							}
						}
						
						int strRMSready = 1;
						
						// The same completeness rule applies: a structure scan is queued and sent
						// only when every structure and filter slot is filled, then the slots are
						// cleared.
						for (int g=0; g<structScan.length; g++){
							if (structScan[g] == null){
								strRMSready = 0;
							}
						}
						
						if (strRMSready == 1){
							RMSData[] temp = new RMSData[structScan.length];
							for (int g=0; g<structScan.length; g++){
								temp[g] = structScan[g];
							}
							contStructData.add(temp);
							evtManager.newStructRMS(temp);
							for (int g=0; g<structScan.length; g++){
								structScan[g] = null;
							}
						}
						
					}
					}

					
				}

		}		
		return true;
	}
	
	/**
	 * Truncates toward zero rather than rounding: 1.23456 with c=3 becomes (int)1234.56 = 1234,
	 * then 1.234, and -1.23456 becomes -1.234. The int cast caps magnitudes above about 2147483
	 * when c is 3.
	 */
	public static double roundToDecimals(double d, int c) {
		return (int)(d * Math.pow(10,c))/Math.pow(10,c);
	}
	
	/**
	 * Builds baseDir + type/Data/DYYMMDD/ from the GMT date of timeMillis, with year modulo 100,
	 * month and day each passed through Misc.itoa with width 2.
	 */
	public String modifiedDirectory(String baseDir, long timeMillis, String type) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(timeMillis));

		String s = type + Misc.FILESEP + "Data" + Misc.FILESEP + "D"
				+ Misc.itoa(cal.get(Calendar.YEAR) % 100, 2)
				+ Misc.itoa(cal.get(Calendar.MONTH) + 1, 2)
				+ Misc.itoa(cal.get(Calendar.DATE), 2) + Misc.FILESEP;
		return baseDir + s;
	}
	
    /**
     * Each element of vector is one scan written as a comma-separated row of values. A new file
     * first gets ";" header lines describing channels and, when structure is true, structures;
     * append mode adds rows only. Returns false after logging if writing fails.
     */
    public boolean writeToFile(String filePath, Vector vector, boolean append, long curDir, boolean structure){
    	Vector<RMSData[]> data = null;
    	String filename = "";
    	long dirTime = 0;
    	// This local flag, not the struct field, decides whether structure header lines are
    	// written.
    	boolean struct = false;
    	
    	data = vector;
    	filename = filePath;
    	dirTime = curDir;
    	struct = structure;
    	Date date = null;
    	
    try{
    	
    	if(append){
    		BufferedWriter out = new BufferedWriter(new FileWriter(filename, true));
    		try {
    		for (int x=0; x<data.size(); x++){
    			RMSData[] temp = data.elementAt(x);
    			for (int i=0; i<temp.length; i++){
    				out.write(""+temp[i].getValue());
    				if (i != temp.length-1){
    					out.write(",");
    				} 
    			}
    			out.newLine();
    		}
    		// The finally block closes the writer even when a write throws, and the outer catch
    		// then reports the failure.
    		out.flush();
    		} finally {
            out.close();
    		}
    	}
    	else if(!append){
    		BufferedWriter out = new BufferedWriter(new FileWriter(filename));
    		try {
    		out.write(";Time="+dirTime);
    		out.newLine();
    		out.write(";NumberOfChannels=" + _nChannels);
    		out.newLine();
    		if (struct){
    			out.write(";NumberOfStructureChannels=" + numStruct);
    			out.newLine();
    			
    			out.write(";StructureStations=");
    			for (int i=0; i<numStruct; i++){
    				out.write(""+chMap.get("Str"+(i+1)+"_StationCode"));
    				if (i != numStruct-1){
    					out.write(",");
    				}
    			}
    			out.newLine();
    		}
    		// ;Filter Number = #
    		out.write(";NumberOfFilters=" + numFilters);
    		out.newLine();
    		// ;StationCodes= KMI,KMI, ...
    		out.write(";StationCodes=");
    		for (int i=0; i<_nChannels; i++){
    			out.write(""+((ChannelInfo)chInfoVector.elementAt(i)).getStationName());
    			if (i != _nChannels-1){
    				out.write(",");
    			}
    		}
    		out.newLine();
    		out.write(";NetworkCodes=");
    		for (int i=0; i<_nChannels; i++){
    			out.write(""+((ChannelInfo)chInfoVector.elementAt(i)).getNetworkCode());
    			if (i != _nChannels-1){
    				out.write(",");
    			}
    		}
    		out.newLine();
    		//StructureNetworkCodes=<chMap.get("Str1_NetworkCode")>
    		if (struct){
    			out.write(";StructureNetworkCodes=");
    			for (int i=0; i<numStruct; i++){
    				out.write(""+chMap.get("Str"+(i+1)+"_NetworkCode"));
    				if (i != numStruct-1){
    					out.write(",");
    				}
    			}
    			out.newLine();
    		}
    		
    		// ChannelIDs=
    		out.write(";ChannelIDs=");
    		for (int i=0; i<_nChannels; i++){
    			out.write(""+((ChannelInfo)chInfoVector.elementAt(i)).getChannelId());
    			if (i != _nChannels-1){
    				out.write(",");
    			}
    		}
    		out.newLine();
    		
    		//StructureChannelIDs=<chMap.get("Str1_ChannelID")>
    		if (struct){
    			out.write(";StructureChannelIDs=");
    			for (int i=0; i<numStruct; i++){
    				out.write(""+chMap.get("Str"+(i+1)+"_ChannelID"));
    				if (i != numStruct-1){
    					out.write(",");
    				}
    			}
    			out.newLine();
    		}
    		
    		//Location Codes=
    		out.write(";LocationCodes=");
    		for (int i=0; i<_nChannels; i++){
    			out.write(""+((ChannelInfo)chInfoVector.elementAt(i)).getLocationCode());
    			if (i != _nChannels-1){
    				out.write(",");
    			}
    		}
    		out.newLine();
    		
    		//StructureLocationCodes;
    		if (struct){
    			out.write(";StructureLocationCodes=");
    			for (int i=0; i<numStruct; i++){
    				out.write(""+chMap.get("Str"+(i+1)+"_LocationCode"));
    				if (i != numStruct-1){
    					out.write(",");
    				}
    			}
    			out.newLine();
    		}
    		//Clockquality
    		out.write(";ClockQuality=");
    		// Refreshes each channel's clock quality from runtime parameters while writing and
    		// copies it to every structure that channel maps to. It must run before the
    		// StructureClockQuality line, which reads those chMap entries.
    		for (int i=0; i<_nChannels; i++){
    			String tstamp = ParamsList.tokenize("$sta$.LocalClockQuality", "sta", ""+_smartsID);
    			tstamp = ParamsList.tokenize(tstamp, "ch", ""+(i+1));
    			tstamp = RuntimeParams.getParams().getValue(tstamp, "");
    			((ChannelInfo)chInfoVector.elementAt(i)).setClockQuality(Misc.atod(tstamp));
    			
    			if (struct){
    				int[] tstructs = ((ChannelInfo)chInfoVector.elementAt(i)).getStructureMaps();
    				for (int x=0; x<tstructs.length; x++){
    					chMap.put("Str"+tstructs[x]+"_ClockQuality", ""+((ChannelInfo)chInfoVector.elementAt(i)).getClockQuality());
    				}
    			}
    			out.write(""+((ChannelInfo)chInfoVector.elementAt(i)).getClockQuality());
    			if (i != _nChannels-1){
    				out.write(",");
    			}
    		}
    		out.newLine();
    		//StructureClockQuality=
    		if (struct){
    			out.write(";StructureClockQuality=");
    			for (int i=0; i<numStruct; i++){
    				out.write(""+chMap.get("Str"+(i+1)+"_ClockQuality"));
    				if (i != numStruct-1){
    					out.write(",");
    				}
    			}
    			out.newLine();
    		}
    		
    		for (int x=0; x<data.size(); x++){
    			RMSData[] temp = data.elementAt(x);
    			for (int i=0; i<temp.length; i++){
    				out.write(""+temp[i].getValue());
    				if (i != temp.length-1){
    					out.write(",");
    				} 
    			}
    			out.newLine();
    		}
		out.flush();
    		} finally {
        out.close();
    		}
        }
    return true;
    }catch(Exception e){
    	UserMsg.error("Error writing to continuous RMS data file.  Exception: " + e);
    	return false;
    }
 }
  
	  /**
	   * Collects each channel's raw samples in memory and writes them as Steim2-compressed
	   * miniSEED files under cont_1/Data/DYYMMDD/. A flush happens when a packet starts
	   * updateSeconds or more after the window start, or starts exactly on an hour. Data arrives
	   * only through vim.contDataVector.
	   */
	  public static class continuousThread extends Thread{
		  long[] lastUpdateTime = null;
	      int[] samples = null;
	      int chNum = 0;
	      String chName = "";
	      String tempLine = "";
	      int chSPS = 0;
	      static final int MSEED_STEIM2 = 11;
	      static final int MSEED_EXP = 9;
	      int[] chIndex = null;
	      int[] _lastVals = null;
	      BufferedWriter fileWriter = null;
	      int[][] chData = null;
	      private final VIM vim;
	      
	      public continuousThread(VIM vim){
	    	  this.vim = vim;
	    	  this.lastUpdateTime = null;
	    	  this.samples = null;
	    	  this.chNum = 0;
	    	  this.chName = "";
	    	  this.tempLine = "";
	    	  this.chSPS = 0;
	    	  this.chIndex = null;
	    	  this._lastVals = null;
	    	  this.fileWriter = null;
	    	  this.chData = null;
	      }
	      
	      public void continuousThread(){}
		 
		  public void run() {
			  // This local array shadows the lastUpdateTime field; -1 marks a channel whose window
			  // has not started.
			  long[] lastUpdateTime = new long[vim._nChannels];
			  
			  samples = null;
			  chNum = 0;
			  chName = "";
			  tempLine = "";
			  chIndex = new int[vim._nChannels];
			  _lastVals = new int[vim._nChannels];
			  vim.SPSarray = new int[vim._nChannels];
			  vim.sensArray = new double[vim._nChannels];
			  MiniSeedChannelHolder dataRec = null;
			  FileBasedIntArray compressedData = null;
			  // Room for twice the update window, for example 100 SPS × 300 s × 2 = 60000 samples
			  // per channel; vim.SPS must already be set, which holds because VIMrun runs after it
			  // is.
			  chData = new int[vim._nChannels][vim.SPS*vim.updateSeconds*2];
			  
			  for (int i=0; i<vim._nChannels; i++){
				  vim.SPSarray[i] = 0;
				  vim.sensArray[i] = 0.0;
				  lastUpdateTime[i] = -1;
				  chIndex[i] = 0;
				  _lastVals[i] = 0;
			  }
			  
			  while (true) {
					// Polls every 500 ms while the queue is empty.
					if (vim.contDataVector.isEmpty()) {
						Misc.sleep(500);
						continue;
					}

					if (!vim.contDataVector.isEmpty()){
						SMARTSData data1 = (SMARTSData)vim.contDataVector.elementAt(0);
						vim.contDataVector.remove(0);
						  
						int chNumber = 0;
						// Finds the VIM number by unique id, the same way RMScalc does; chNumber-1
						// then indexes every per-channel array.
						for (int a=0; a<vim.chInfoVector.size(); a++){ 		
							int b = ((ChannelInfo) vim.chInfoVector.elementAt(a)).getVIMNumber();
							if (data1.getUniqId().equals(((ChannelInfo) vim.chInfoVector.elementAt(a)).getUniqueId())){
								chNumber = b;
							}
						}
						
						if (lastUpdateTime[chNumber-1] < 0){
							lastUpdateTime[chNumber-1] = data1.getNominalStartTime();
						}
						
						
						// The file covers samples from lastUpdateTime up to but not including this
						// packet; this packet becomes the first sample of the next window.
						if (data1.getNominalStartTime() >= lastUpdateTime[chNumber-1] + (1000 * vim.updateSeconds)){
						//write mseed file, reset chData, lastupdateTime
						long fileTime = lastUpdateTime[chNumber-1];
						try{
							dataRec = new MiniSeedChannelHolder(chIndex[chNumber-1], MSEED_EXP, data1.getSPS());
							
							String mseedSta = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getStationName();
							String mseedNet = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getNetworkCode();
							String mseedLoc = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getLocationCode();
							String chanId = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getChannelId();
							
							dataRec.setStationName(mseedSta.getBytes());
							dataRec.setNetworkCode(mseedNet.getBytes());
							dataRec.setLocationCode(mseedLoc.getBytes());
							// Copies the buffered samples into a temporary array, one per
							// collected sample, for loading into the record holder; cleanup
							// removes the temporary storage afterwards.
							FileBasedTempDataArray tempSamples = new FileBasedTempDataArray("samples",chIndex[chNumber-1],chIndex[chNumber-1]);
						
							for (int i=0; i<chIndex[chNumber-1]; i++){
								tempSamples.set(chData[chNumber-1][i], i);
								tempSamples.setClock((byte) 100, i);
							}
						
							dataRec.loadData(tempSamples);
							tempSamples.cleanup();
							
							dataRec.setChannelName(chanId.getBytes());
							dataRec.setTime((int)(fileTime/1000), (short)(fileTime % 1000));
							// The value left after compressing one record is kept per channel and
							// passed to the next record, so consecutive records of a channel
							// continue from each other.
							dataRec.setLastValue(_lastVals[chNumber-1]);
							int recLen = dataRec.compress_steim2(false);		
							
							_lastVals[chNumber-1] = dataRec.getLastValue();
							
							String fname = dataRec.makeFileName((int)(fileTime/1000), mseedSta.getBytes(), mseedNet.getBytes(), mseedLoc.getBytes(), chNumber, chanId.getBytes(), false, true, true, 0, false);
							
							String dirctL = vim.modifiedDirectory(vim.ContinuousOutputDir, fileTime, "cont" + "_1");
							
							File dirTest = new File(dirctL);
							if (!dirTest.isDirectory()){
								dirTest.mkdirs();
							}
							// Output is written only inside this _cimarron block; an existing file
							// with the same generated name is appended to rather than replaced.
							boolean append1 = false;
							if (vim._cimarron){
								File fileTest = new File(dirctL + fname);
								if (fileTest.exists()){
									append1 = true;
								} 
							
							
							DataOutputStream os =   
							            new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirctL+fname, append1)));
							try {
							compressedData = dataRec.getCompressedData();
							
							// Ints to write = record length in bytes / 4 × recLen, using recLen as
							// returned by compress_steim2.
							int elements = dataRec.getDataRecLen() / 4 * recLen;
							for (int j=0; j<elements; j++){
								int ml = compressedData.get(j);
								os.writeInt(ml);
							}
							
							os.flush();
							} finally {
							os.close();
							}
							compressedData.cleanup();
							compressedData = null;
							dataRec = null;
							}

						}catch (Exception e){
							UserMsg.error("Could not create or write to data record");
							if (dataRec !=null){
								dataRec.cleanup();
								dataRec = null;
							}if (compressedData != null){
								compressedData.cleanup();
								compressedData = null;
							}
						}
						
						// Resets the window start and fill index and zeroes the buffer before this
						// packet's samples are appended.
						lastUpdateTime[chNumber-1] = data1.getNominalStartTime();
						chIndex[chNumber-1] = 0;
						
						for (int i=0; i<vim.SPS*vim.updateSeconds*2; i++){
							chData[chNumber-1][i] = 0;
						}
					}else if (data1.getNominalStartTime()%3600000 == 0){											//write to file when time is on the hour
						//write mseed file, reset chData, lastupdateTime
						long fileTime = lastUpdateTime[chNumber-1];
						try{
							dataRec = new MiniSeedChannelHolder(chIndex[chNumber-1], MSEED_EXP, data1.getSPS());
							
							String mseedSta = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getStationName();
							String mseedNet = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getNetworkCode();
							String mseedLoc = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getLocationCode();
							String chanId = ((ChannelInfo)vim.chInfoVector.elementAt(chNumber-1)).getChannelId();
							
							dataRec.setStationName(mseedSta.getBytes());
							dataRec.setNetworkCode(mseedNet.getBytes());
							dataRec.setLocationCode(mseedLoc.getBytes());
							FileBasedTempDataArray tempSamples = new FileBasedTempDataArray("samples", chIndex[chNumber-1], chIndex[chNumber-1]);
						
							for (int i=0; i<chIndex[chNumber-1]; i++){
								tempSamples.set(chData[chNumber-1][i], i);
								tempSamples.setClock((byte) 100, i);
							}
						
							dataRec.loadData(tempSamples);
							tempSamples.cleanup();
							
							dataRec.setChannelName(chanId.getBytes());
							dataRec.setTime((int)(fileTime/1000), (short)(fileTime % 1000));
							dataRec.setLastValue(_lastVals[chNumber-1]);
							int recLen = dataRec.compress_steim2(false);		
							
							_lastVals[chNumber-1] = dataRec.getLastValue();
							
							String fname = dataRec.makeFileName((int)(fileTime/1000), mseedSta.getBytes(), mseedNet.getBytes(), mseedLoc.getBytes(), chNumber, chanId.getBytes(), false, true, true, 0, false);
							
							String dirctL = vim.modifiedDirectory(vim.ContinuousOutputDir, fileTime, "cont" + "_1");
							
							File dirTest = new File(dirctL);
							if (!dirTest.isDirectory()){
								dirTest.mkdirs();
							}
							boolean append1 = false;
							if (vim._cimarron){
								File fileTest = new File(dirctL + fname);
								if (fileTest.exists()){
									append1 = true;
								} 
							
							
							DataOutputStream os =   
							            new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dirctL+fname, append1)));
							try {
							compressedData = dataRec.getCompressedData();
							
							int elements = dataRec.getDataRecLen() / 4 * recLen;
							for (int j=0; j<elements; j++){
								int ml = compressedData.get(j);
								os.writeInt(ml);
							}
							
							os.flush();
							} finally {
							os.close();
							}
							compressedData.cleanup();
							compressedData = null;
							dataRec = null;
							}

						}catch (Exception e){
							UserMsg.error("Could not create or write to data record");
							if (dataRec !=null){
								dataRec.cleanup();
								dataRec = null;
							}if (compressedData != null){
								compressedData.cleanup();
								compressedData = null;
							}
						}
						
						lastUpdateTime[chNumber-1] = data1.getNominalStartTime();
						chIndex[chNumber-1] = 0;
						
						for (int i=0; i<vim.SPS*vim.updateSeconds*2; i++){
							chData[chNumber-1][i] = 0;
						}
					}
						
						chNum = data1.getChNumber();
						chSPS = data1.getSPS();
						samples = data1.getSamples();
						
						
						// Looks up the digitizer channel's Sensitivity runtime parameter with a
						// default of 1.25; only the first nonzero value per channel is kept in
						// sensArray.
						String chNumTemp = ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", data1.getDigitizerId());
						chNumTemp = ParamsList.tokenize(chNumTemp, "ch",""+chNum);				
						
						double sens = RuntimeParams.getParams().getDouble(chNumTemp, 1.25);
						
						
						//save samples to station array
						int count = 0;
							
							if (vim.SPSarray[chNumber-1] == 0){
								vim.SPSarray[chNumber-1] = chSPS;
							}if (vim.sensArray[chNumber-1] == 0){
								vim.sensArray[chNumber-1] = sens;
							}
							
							// Samples are appended at the channel's fill index; more than twice
							// updateSeconds of samples before a flush would run past the buffer
							// and throw, which nothing in run catches.
							for (int a=0; a<data1.getNSamples(); a++){
								chData[chNumber-1][chIndex[chNumber-1]+a] = samples[a];
								count++;
							}
						
							chIndex[chNumber-1] = chIndex[chNumber-1]+count;
						
						
					}
				}

		  }
	  }
	  
	  /**
	   * Buffers complete source scans and, in struct mode, structure scans. It writes them to
	   * RMS/source and RMS/structure text files named after the start of the current window. At
	   * each exact hour it compresses every .txt in the directory into its own zip and deletes the
	   * text file.
	   */
	  public static class continuousRMSThread extends Thread{
	      ZipOutputStream zipFile = null;
	      private final VIM vim;

		  public continuousRMSThread(VIM vim){
			  this.vim = vim;
	    	  zipFile = null;

	      }

		  public void continuousRMSThread(){}
		 
		  public void run() {
			  long lastSource = 0;
			  long lastStruct = 0;
			  Vector RMSOut = new Vector();
			  Vector RMSStructOut = new Vector();
			  Date date1 = null;
			  Date date2 = null;
			  int checkTime = 0;
			  
			  
			  
			  while (true) {
				 
				 
					// Waits 500 ms at a time for a source scan; each loop pass then handles one
					// source scan and, in struct mode, one structure scan.
					if (vim.continuousRMSData.isEmpty()) {
						Misc.sleep(500);
						continue;
					}

					if (!vim.continuousRMSData.isEmpty()){
						RMSData[] sourceRMS = new RMSData[vim.numRMS];
						
						
						sourceRMS = (RMSData[]) vim.continuousRMSData.elementAt(0);
						vim.continuousRMSData.removeElementAt(0);
						
						// The first scan's start time opens the first window; sourceRMS[0] is the
						// first channel's first filter value.
						if (lastSource == 0){
							lastSource = sourceRMS[0].getStartTime();
						}
						
						long curTime = sourceRMS[0].getStartTime();
						
   							// On an exact hour, scans buffered before this one go to a file named
   							// by lastSource. A new file gets the full header, while an existing
   							// one is appended to.
   							if (curTime % 3600000 == 0){															//write if time matches hour
								//write file
								Date date = new Date(lastSource);
								SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");		
								dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
								dateFormat2.format(date);
										
								String test1 = vim.modifiedDirectory(vim.ContinuousOutputDir, lastSource, "cont" + "_1");
								String fileName = test1 + "RMS/source/";
					    		File file = new File(fileName);
					    		if (!file.isDirectory()){
					    			file.mkdirs();
					    		}
					    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					    		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					    		String txtName = dateFormat.format(date) + ".txt";
					    		File newFile = new File(fileName, txtName);
					    		
					    		try{
						    		if (!newFile.exists()){
						    			boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSOut, false, lastSource, false);
						    			
						    			if (!writeTest) UserMsg.error("Error writing to continuous data file.");
						    		}else{
						    			//append data to existing file
						    			boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSOut, true, lastSource, false);
						    			if (!writeTest) {System.out.println("Error writing to continuous data file"); UserMsg.error("Error writing to continuous data file");}
						    		}
						    	}catch(Exception e){
						    		UserMsg.error("Error writing to continuous data file");
						    	}
    								
						    		
						    	//zip files check
						    		
						    		try{
						    			FilenameFilter zipFilter = new FilenameFilter(){
						    				public boolean accept(File dir, String name){
						    					return name.toLowerCase().endsWith(".txt");
						    				}
						    			};
						    			
						    			File zipCheck1 = new File(""+fileName);
						    			File[] file_list = zipCheck1.listFiles(zipFilter);
						    			
						    			// Each .txt file, including the one just written, becomes
						    			// <name>.txt.zip in the same directory; an existing zip of
						    			// that name is replaced, and the text file is deleted
						    			// after the zip is closed.
						    			for (int i=0; i<file_list.length; i++){
						    				String zipCheck2 = ""+file_list[i];
						    				String zipName = file_list[i].getName() + ".zip";
						    				zipFile =  new ZipOutputStream(new FileOutputStream(fileName+zipName));
						    				try {
						    				zipFile.putNextEntry(new ZipEntry(file_list[i].getName()));
						    				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(zipCheck2));
						    				try {
						    			
						    				byte data[] = new byte[1024*16];
						    				int count;
						    				
						    				while ((count = origin.read(data)) >= 0){
						    					zipFile.write(data,0,count);
						    				}
						    				
						    				zipFile.closeEntry();
						    				} finally {
						    				origin.close();
						    				}
						    				} finally {
						    				zipFile.close();
						    				}
						    				
						    				File fileDelete = new File(zipCheck2);
						    				if (fileDelete.exists()){
						    					fileDelete.delete();
						    				}
						    			}
						    			
						    		}catch(Exception e){
						    			UserMsg.error("Error writing to/creating zip file.  Exception: " + e);
						    		}
								
								// The new window starts at the hourly scan, which is added to the
								// buffer below.
								lastSource = sourceRMS[0].getStartTime();
								RMSOut.clear();
							}else if (curTime > lastSource+(vim.updateSeconds*1000)){						//write every x seconds, check if file exists and trying to append if it does
								Date date = new Date(lastSource);
					    		SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyyMMdd");		
					    		dateFormat3.setTimeZone(TimeZone.getTimeZone("GMT"));
					    		dateFormat3.format(date);
											
								String test1 = vim.modifiedDirectory(vim.ContinuousOutputDir, lastSource, "cont" + "_1");
								String fileName = test1 + "RMS/source/";
					    		File file = new File(fileName);
					    		if (!file.isDirectory()){
					    			file.mkdirs();
					    		}
					    		
					    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					    		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					    		String txtName = dateFormat.format(date) + ".txt";
					    		File newFile = new File(fileName, txtName);
					    		
					    		try{
						    		if (!newFile.exists()){
						    			boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSOut, false, lastSource, false);
						    			
						    			if (!writeTest) UserMsg.error("Error writing to continuous data file");
						    		}else{
						    			//append data to existing file
						    			boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSOut, true, lastSource, false);
						    			if (!writeTest){UserMsg.error("Error writing to continuous data file");}
						    		}
						    	}catch(Exception e){
						    		UserMsg.error("Error writing to continuous data file");
						    	}
								
						    	RMSOut.clear();
							}
   							
   							// The current scan is always buffered after any flush, so it is
   							// written with the next file write.
   							RMSOut.add(sourceRMS);	//add array of rmsdata objects to vector
   							
					}
							
							// Blocks until a structure scan exists, pairing one structure scan
							// with each source scan; RMScalc queues them in step when every
							// channel is mapped.
							if (vim.struct){
								while(vim.contStructData.isEmpty()){
									Misc.sleep(500);
								}
								if (!vim.contStructData.isEmpty()){
									RMSData[] structRMS = new RMSData[vim.numStruct*vim.numFilters];
									
									structRMS = (RMSData[]) vim.contStructData.elementAt(0);
									vim.contStructData.removeElementAt(0);
									
									if (lastStruct == 0){
										lastStruct = structRMS[0].getStartTime();
									}
									
									long curTime = structRMS[0].getStartTime();
									
	   							// Same hourly rule as for source scans, writing to RMS/structure
	   							// with structure headers and zipping that directory's text files.
	   							if (curTime % 3600000 == 0){														//write when time matches the hour
									
	   								Date date = new Date(lastStruct);
											SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");		
											dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
											dateFormat2.format(date);
										
											String test1 = vim.modifiedDirectory(vim.ContinuousOutputDir, lastStruct, "cont" + "_1");
											String fileName = test1 + "RMS/structure/";
											File file = new File(fileName);
									    		if (!file.isDirectory()){
									    			file.mkdirs();
									    		}									    			
											SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
											dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
											String txtName = dateFormat.format(date) + ".txt";
											File newFile = new File(fileName, txtName);

											try{
												if (!newFile.exists()){
													boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSStructOut, false, lastStruct, true);

									    			if (!writeTest) UserMsg.error("Error writing to continuous data file");
									    		}else{
									    			//append data to existing file
									    			boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSStructOut, true, lastStruct, true);
									    			if (!writeTest) UserMsg.error("Error writing to continuous data file");
									    		}
									    	}catch(Exception e){
									    		UserMsg.error("Error writing to continuous data file. Exception: " + e);
									    	}
									    		
									    	//zip files check
								    		
								    		try{
								    			FilenameFilter zipFilter = new FilenameFilter(){
								    				public boolean accept(File dir, String name){
								    					return name.toLowerCase().endsWith(".txt");
								    				}
								    			};
								    			
								    			File zipCheck1 = new File(""+fileName);
								    			File[] file_list = zipCheck1.listFiles(zipFilter);
								    			
								    			for (int i=0; i<file_list.length; i++){
								    				String zipCheck2 = ""+file_list[i];
								    				String zipName = file_list[i].getName() + ".zip";
								    				zipFile =  new ZipOutputStream(new FileOutputStream(fileName+zipName));
								    				try {
								    				zipFile.putNextEntry(new ZipEntry(file_list[i].getName()));
								    				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(zipCheck2));
								    				try {
								    			
								    				byte data[] = new byte[1024*16];
								    				int count;
								    				
								    				while ((count = origin.read(data)) >= 0){
								    					zipFile.write(data,0,count);
								    				}
								    				
								    				zipFile.closeEntry();
								    				} finally {
								    				origin.close();
								    				}
								    				} finally {
								    				zipFile.close();
								    				}
								    				
								    				File fileDelete = new File(zipCheck2);
								    				if (fileDelete.exists()){
								    					fileDelete.delete();
								    				}
								    			}
								    			
								    		}catch(Exception e){
								    			UserMsg.error("Error writing to/creating zip file. Exception: " + e);
								    		}
											
											lastStruct = structRMS[0].getStartTime();
											RMSStructOut.clear();
									}else if (curTime > lastStruct+(vim.updateSeconds*1000)){					//write if interval matches
										Date date = new Date(lastStruct);
							    		SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyyMMdd");		
							    		dateFormat3.setTimeZone(TimeZone.getTimeZone("GMT"));
							    		dateFormat3.format(date);
													
										String test1 = vim.modifiedDirectory(vim.ContinuousOutputDir, lastStruct, "cont" + "_1");
										String fileName = test1 + "RMS/structure/";
										File file = new File(fileName);

								    		if (!file.isDirectory()){
								    			file.mkdirs();
								    		}								    			

							    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
							    		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
										String txtName = dateFormat.format(date) + ".txt";
										File newFile = new File(fileName, txtName);

										try{
											if (!newFile.exists()){
												boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSStructOut, false, lastStruct, true);
								    			if (!writeTest) UserMsg.error("Error writing to continuous data file.");
								    		}else{
								    			//append data to existing file
								    			boolean writeTest = vim.writeToFile(fileName + "/" + txtName, RMSStructOut, true, lastStruct, true);
								    			if (!writeTest) UserMsg.error("Error writing to continuous data file.");
								    		}
								    	}catch(Exception e){
								    		UserMsg.error("Exception: " + e);
								    	}
								    	RMSStructOut.clear();
									}
	   							
	   							// Buffered after any flush, so it goes into the next write.
	   							RMSStructOut.add(structRMS);
	   							
							}
						}
				}

		  }
		  
	  }
	  
	  /**
	   * Drains onArrivalVector, registers channels and drives one-time setup; after setup it feeds
	   * each packet to the event manager, continuousThread and RMScalc. It returns, and stops
	   * processing, on a sample-rate mismatch or a configuration failure.
	   */
	  public static class arrivalThread extends Thread{
		  private final VIM vim;

		  public arrivalThread(VIM vim){
			  this.vim = vim;
		  }
		  
		  public void run(){
			  ConfigFile file = null;
			  long time = 0;
			  boolean firstTime = true;
			  // LastDataTime comes from timeConfig, defaulting to 0, and is kept in the ConfigFile
			  // object as the cutoff below which packets are discarded.
			  if (new File(vim.timeConfig).exists()){
					file = new ConfigFile(vim.timeConfig);

					try { file.read(); }
					catch (Exception e) {
						UserMsg.error("Failed to read config file " + vim.timeConfig); }

					time = Misc.atol(file.getValue("LastDataTime", "0"));
					
				}else{
					file = new ConfigFile(vim.timeConfig);
					file.setValue("LastDataTime", "0");
					time = Misc.atol(file.getValue("LastDataTime", "0"));
				}
			  
			  while(true){
				  if (!vim.onArrivalVector.isEmpty()){
					  SMARTSData temp = (SMARTSData) vim.onArrivalVector.elementAt(0);
					  //if config file data is null, assign
					  if (time == 0){
						  file.setValue("LastDataTime", ""+temp.getNominalStartTime());
					  }
					 // Packets older than the cutoff are dropped without processing.
					 if (temp.getNominalStartTime() < Misc.atol(file.getValue("LastDataTime"))){
						 vim.onArrivalVector.removeElementAt(0);
					 } else if (temp.getNominalStartTime() >= Misc.atol(file.getValue("LastDataTime")) && firstTime){
						 file.setValue("LastDataTime", ""+temp.getNominalStartTime());
						 vim.onArrivalVector.clear();
						 firstTime = false;
					 } else{
						 // The cutoff is advanced only when a packet is at least 300 seconds past
						 // it, so it moves in steps of five minutes or more.
						 if (temp.getNominalStartTime() >= (Misc.atol(file.getValue("LastDataTime")) + (300 * 1000))){
							 file.setValue("LastDataTime", ""+temp.getNominalStartTime());
						 }
						 vim.onArrivalVector.removeElementAt(0);
						 // A true "$sta$.ch$ch$.SOH" runtime flag for this digitizer channel skips
						 // the packet entirely, including channel registration.
						 boolean ND = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", temp.getDigitizerId()), "ch", temp.getChNumber()+""),false);
						 
						 if (!ND){
							 // The first processed packet fixes the module SPS and the channel
							 // whose packets drive the initWait countdown.
							 if (vim.SPS == 0){
								 vim.SPS = temp.getSPS();
								 vim.firstChNumber = temp.getChNumber();
							 }
							 if (vim.initWait>=0 ){
								 if (temp.getChNumber() == vim.firstChNumber){
									 vim.initWait--;
								 }
							 } 
							 if (!vim.SPSCheck){
								 return;
							 }else if (temp.getSPS() != vim.SPS){
								 vim.errorMsg("Samplerate (SPS) Mismatch between channels!  Please fix and restart.");
								 vim.SPSCheck = false;
								 return;
							 } else if (vim.initWait < 0) {
								// One-time setup needs initWait below zero and preReady, which is
								// cleared below so the setup runs only once per broadcast.
								if (vim.preReady) {
									//sort physical channels into vector
									boolean swapped = true;
									// Bubble sort by digitizer number, then channel number. These
									// come from the unique id's first dot-separated token without
									// its first three characters and its second token without its
									// first two, so "xyz2.ch10" sorts as digitizer 2, channel 10.
									while (swapped){
										swapped = false;
										for (int h=0; h<vim.chInfoVector.size()-1; h++){
											String chan1 = ((ChannelInfo)vim.chInfoVector.elementAt(h)).getUniqueId();
											String chan2 = ((ChannelInfo)vim.chInfoVector.elementAt(h+1)).getUniqueId();
											
											StringTokenizer st1 = new StringTokenizer(chan1, ".");
											StringTokenizer st2 = new StringTokenizer(chan2, ".");
											int dig1 = Misc.atoi(st1.nextToken().substring(3));
											int ch1 = Misc.atoi(st1.nextToken().substring(2));
											int dig2 = Misc.atoi(st2.nextToken().substring(3));
											int ch2 = Misc.atoi(st2.nextToken().substring(2));
											if ((dig1>dig2)||((dig1==dig2)&&(ch1>ch2))){
												ChannelInfo tempChan = (ChannelInfo) vim.chInfoVector.elementAt(h);
												vim.chInfoVector.set(h, (ChannelInfo) vim.chInfoVector.elementAt(h+1));
												vim.chInfoVector.set(h+1, tempChan);
												swapped = true;
												break;
											} 
										}
									}
									// VIM numbers follow sorted order, and RMScalc,
									// continuousThread and the RMSmap file all index channels by
									// them.
									for (int x=0; x<vim.chInfoVector.size(); x++){
										((ChannelInfo)vim.chInfoVector.elementAt(x)).setVIMNumber(x+1);
									}

									//reset prepublish flag
									vim.preReady = false;

									try {
										if (!vim.loadConfigs()) return;
										vim.postMaps();
									} catch (SMARTSException e){
										vim.errorMsg("Failed to load VIM configuration.  Exception: " + e);
										return;
									}

									// The event manager gets structure counts and thresholds only
									// in struct mode and must exist before RMScalc forwards scans.
									if (vim.struct){
										vim.evtManager = new VIMEventManager(vim.chMap, vim.chInfoVector, vim._nChannels, vim.numFilters, vim.numStruct, vim.sourceThresholds, vim.structureThresholds, vim.preEvent, vim.postEvent, vim.rptFormat, vim.reportDir, vim._smartsID, vim.outputDir);
										vim.evtManager.start();
									}else{
										vim.evtManager = new VIMEventManager(vim.chMap, vim.chInfoVector, vim._nChannels, vim.numFilters, vim.sourceThresholds, vim.preEvent, vim.postEvent, vim.rptFormat, vim.reportDir, vim._smartsID, vim.outputDir);
										vim.evtManager.start();
									}

									//start continuous data and RMS file threads
									vim.VIMrun();

									vim.initSuccess = true;

								}



								if (vim.initSuccess){
									//data
									SMARTSData waveData = temp;
									//scan data
									SMARTSData qcData = temp;

									// Raw data goes to the event manager only after the first
									// channel's first filter has settled, which is used as the
									// indicator for all channels.
									if (vim.filterCooldowns[0][0] <= 0){
										//filters have settled
										vim.evtManager.addRaw(waveData);
									}

									// The same packet object is queued for continuous files and
									// then run through RMScalc on this thread.
									vim.contDataVector.add(waveData);
									vim.RMScalc(qcData);
								}

							}

							String chUniqId = temp.getUniqId();

							//register channel if not yet known
							if (!vim.chMap.containsKey(""+chUniqId)){
								vim.chMap.put(""+chUniqId, ""+chUniqId);
								ChannelInfo chInfo = new ChannelInfo();

								String fName = "";


								vim._nChannels++;

								double fullScaleCounts = SMARTSModule.getHardwareConfig().getDouble(chUniqId + ".FullScaleADCCounts", 8388608);
								double fullScale = SMARTSModule.getHardwareConfig().getDouble(chUniqId + ".FullScale", 2.5);
								double sensitivity = SMARTSModule.getHardwareConfig().getDouble(chUniqId + ".Sensitivity", 1.25);

								// Converts counts to output units: fullScale / fullScaleCounts /
								// sensitivity × 980.664 / 2.54. With the defaults, 2.5 / 8388608 /
								// 1.25 × 980.664 / 2.54 ≈ 9.205e-5 per count.
								chInfo.setScalingFactor(((1.0 / fullScaleCounts * fullScale) / sensitivity) * 980.664 / 2.54);

								Parameters p = RuntimeParams.getParams();
								int cNumber = temp.getChNumber();
								chInfo.setChNumber(cNumber);

								vim._smartsID = SMARTSModule.getHardwareConfig().getValue("SMARTSId", "Unk");

								// Station, network and location codes come from per-channel
								// runtime parameters, with fallbacks of the SMARTSId parameter or
								// "KMI", the NetworkId parameter, and an empty string.
								String chStation = p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.StationCode", "sta", vim._smartsID),"ch",cNumber+""), p.getValue("SMARTSId","KMI"));
								String chNetwork = p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", vim._smartsID),"ch",cNumber+""), p.getValue("NetworkId",""));
								String chLocation = p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", vim._smartsID),"ch",cNumber+""), "");

								double clockQuality = Misc.atod(p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", vim._smartsID),"ch",cNumber+""), ""));

								String chId = p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", temp.getDigitizerId()),"ch",cNumber+""));
								chInfo.setStationName(chStation);
								chInfo.setNetworkCode(chNetwork);
								chInfo.setLocationCode(chLocation);
								chInfo.setClockQuality(clockQuality);
								chInfo.setChannelId(chId);
								chInfo.setUniqueId(temp.getUniqId());
								vim.chInfoVector.add(chInfo);

							}

						}
					}
				  }else{ Misc.sleep(500);}
			  }
		  }
	  }

}
