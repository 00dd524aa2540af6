package kmi.smarts.module;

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

import kmi.seismic.MatLabL5DataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * The <b>MatLabL5Archiver</b> module collects the digitizer data files
 * waiting in the temporary directory and writes them as MatLab L5 files.
 * <p><b>Configuration Parameters</b><ul>
 * <li><i>SOH: set this to true to archive events on SOH channels</i>
 * <li><i>Separate: set this to true to separate archive
 *        files by digitizer</i>
 * <li><i>Units: set this to Counts, Volts, g, cm, or gal to determine translation
 *     of data from (ADC counts)</i>
 * </ul></p>
 */

public class MatLabL5Archiver extends EvtArchiver  {
	/**
	 * In-memory sample count passed to each FileBasedTempDataArray.
	 */
	static final int RAMSAMPLES = 40000;

	// ------- Begin instance variables -----------
	private boolean			_separateByDigitizer = false;
	/**
	 * Set when a pass defers files, so the next pass runs even with no new arrivals.
	 */
	private boolean			_moreToCome = false;

	private final int		UNIT_COUNTS = 0;
	private final int		UNIT_VOLTS = 1;
	private final int		UNIT_G = 2;
	private final int		UNIT_CM = 3;
	private final int		UNIT_GAL = 4; 
	private final String[]	_unitStr = { "Counts", "Volts", "g", "cm", "gal" };
	private int				_unitIx = UNIT_COUNTS;
	// ------- End instance variables -----------

	protected void writeTriggerInfo(BufferedWriter bw) {
		// We don't write any trigger information
	} // writeTriggerInfo

	/**
	 * System triggers add nothing to the output.
	 */
	protected void onSysTriggerInfo(SMARTSData d) {
		// Don't write anything for SystemTriggers.
	} // onSysTriggerInfo

	protected void onBroadcast(Parameters ps) {
		String inst = ps.getValue("Argv0", "none");

		if(inst.equalsIgnoreCase("Notify")) {
			if(ps.getValue("Argv1", "none").equalsIgnoreCase("TerminateFormatting")) {
				UserMsg.info(getName() + ": Notify TerminateFormatting");
				if(_Thread != null) {
					_Thread.stopFormatting();
				}
			}
			if(ps.getValue("Argv1", "none").equalsIgnoreCase("PowerCycleSave")) {
				UserMsg.info(getName() + ": Notify PowerCycleSave");
				// Pending output is closed only in power-cycled mode.
				if(_powerCycledMode)closeAnythingPending(false);
			}
		}
	} // onBroadcast

	protected String GetExtensionPrefix() { return(".b"); }

	protected void onEnable() {
		// The formatter thread is started once; later enables reuse it.
		if(_Thread == null) {
			_Thread = new MatLabFormatterThread(this, getName());
			_Thread.start();
		}
	} // onEnable

	/**
	 * <b>onArrival</b> drops data from SOH channels unless SOH archiving
	 * is configured, then calls the parent to continue.
	 */

	protected void onArrival(String modSub, SMARTSData d) {
		// When SOH archiving is on, every channel is kept; otherwise data from a channel flagged
		// SOH in the runtime parameters is dropped.
		boolean disposable = false;

		if(!getConfig().getBoolean("SOH", false)) {
			Parameters rp = RuntimeParams.getParams();
			String sohSubstr = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", d.getDigitizerId());
			String chStr = "" + d.getChNumber();
			sohSubstr = ParamsList.tokenize(sohSubstr, "ch", chStr);
			disposable = rp.getBoolean(sohSubstr, false);
		}

		if(!disposable) {super.onArrival(modSub, d);}
	} // onArrival

	protected void onCreate() {
		super.onCreate();
		
		_separateByDigitizer = getConfig().getBoolean("Separate", false);
		// "Counts", "Volts", "g", "cm", or "gal".
		String u = getConfig().getValue("Units", "Counts");
		_unitIx = UNIT_COUNTS;
		// The loop bound matches the five entries of _unitStr; an unmatched Units value leaves
		// Counts.
		for(int i = 0; i < 5; i ++) {
			if(u.equalsIgnoreCase(_unitStr[i])) {_unitIx =  i; break;}
		}
	} // onCreate

	public String getCategory() {return("Archiver");}

	/** Formatting thread that merges the channel data files into MatLab L5 files */
	private static class MatLabFormatterThread extends EvtArchiver.FormatterThread {
		// Instance fields:
		String			_moduleName = "";
		private final MatLabL5Archiver archiver;

		MatLabFormatterThread(MatLabL5Archiver archiver,String n) {
			archiver.super();
			this.archiver = archiver;
			_moduleName = n; this.setName(n); } // ctor

		public void run() {
			// Formatting runs one step below the priority it inherits, so data collection keeps
			// precedence.
			setPriority(getPriority()-1);
			_terminate = false;
			_newFiles = true;
			archiver._moreToCome = false;
			cleanupTempFiles();

			// Wait until buffers are configured...
			for(;!_terminate;) {
				// Formatting waits until more than one data group has been published, then pauses
				// a further 5 seconds.
				if(RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0L) > 1L) break;
				Misc.sleep(1000);
			}
			Misc.sleep(5000);

			// After termination is requested the loop keeps running while _newFiles is set, so
			// files already announced still get one last pass.
			for(;!_terminate || _newFiles;) {
				_formattingIsIdle = true;
				Misc.sleep(5000);
				// Loop pass indicator so that the stall count isn't zeroed on the first pass.
				if(!_formattingLoopFirstPass) {archiver.setTransientParam("FormatterThreadStalls", "0");}
				_formattingLoopFirstPass = false;
				// A pass runs only when new files arrived or an earlier pass deferred some.
				if(!_newFiles && !archiver._moreToCome) continue;
				if(archiver.isConfigChanged()) {
					archiver.rereadDynamicParameters();
					// Only Separate is re-read on a config change; Units stays as read in
					// onCreate.
					archiver._separateByDigitizer = archiver.getConfig().getBoolean("Separate", false);
				}
				_newFiles = false;
				archiver._moreToCome = false; // set to true in loop below
				_formattingIsIdle = false;

				if(archiver.isDebugMask(1))
					UserMsg.debug(_moduleName + ": Formatting thread looking for files");

				long startTime=0L;
				int activeChannels = 0;
				String stationID = "", stationCode = "", networkCode = "", locationCode = "";
				int utcOffset = 0;

				// The whole pass holds this thread's lock.
				synchronized(this) {
					ArrayList<String> bdatFiles = new ArrayList<String>();
					ArrayList<String> stationFiles = new ArrayList<String>();
					ArrayList<String> bhdrFiles = new ArrayList<String>();

					File wdFile = new File(FileUtil.getKMITempDir());
					File[] files = wdFile.listFiles();

					// Sort the .bdat files:
					// 1. Read the header files, get station and channel number
					String[] stations = new String[files.length];
					int[] chNums = new int[files.length];
					for(int i = 0; i < files.length; i ++) {
						stations[i] = null;
						chNums[i] = -1;
						String fn = files[i].getAbsolutePath();
						int chi = fn.toUpperCase().indexOf(".BDAT");
						// The match is case-insensitive and can sit anywhere in the path, as long
						// as it isn't the first character.
						if(chi > 0) {
							String hfn = fn.substring(0, chi) + ".bhdr";
							BufferedReader br = null;
							// A .bdat file without a readable .bhdr keeps a null station and is
							// left out of sorting.
							try {br = new BufferedReader(new FileReader(hfn)); } catch(FileNotFoundException fnf) {continue;}
							if(br != null){
								String aLine;
								try {
									for(;(aLine = br.readLine()) != null;) {
										if(aLine.startsWith("Station=")) {
											stations[i] = aLine.substring(8);
										}
										if(aLine.startsWith("Chnum=")) {
											chNums[i] = Misc.atoi(aLine.substring(6));
										}
									}
									br.close(); br = null;
								} catch(IOException ie) {if(br != null) {try {br.close();} catch(IOException ce) {;}}}
							}
						}
					}

					// 2. Sort by station, then channel number.
					for(boolean swapped = true; swapped;) {
						// Loop until no pair is out of order
						swapped = false;
						// Find the first entry...
						int iprev = -1;
						boolean first = true;
						for(int i = 0; i < files.length; i++) {
							// skip entries without station or channel
							if(stations[i] == null ||
								stations[i].length() == 0 || chNums[i] < 0) {
								continue;
							}
							if(first) {first = false; iprev = i;}
							else {
								// Compare i, iprev and swap if they're out of order
								if(stations[iprev].compareTo(stations[i]) > 0) {swapped = true;}
								// Stations compare as strings, so "ABC10" sorts before "ABC9";
								// equal stations then order by channel number.
								if(stations[iprev].equals(stations[i]) && chNums[iprev] > chNums[i]) {swapped = true;}
								if(swapped) {
									// tedious element swap.
									File ftmp = files[iprev];
									String stmp = stations[iprev];
									int itmp = chNums[iprev];
									files[iprev] = files[i];
									stations[iprev] = stations[i];
									chNums[iprev] = chNums[i];
									files[i] = ftmp;
									stations[i] = stmp;
									chNums[i] = itmp;
									// Each swap restarts the scan from the start, and entries with
									// no station or channel never move, so the sort ends only when
									// a full scan finds no pair out of order.
									break;
								} else {
									iprev = i;
								}
							}
						} // for each file
					}

					// These arrays are indexed by activeChannels and filled while a header is
					// read, before the file is accepted, so the slot at activeChannels is scratch
					// until the count advances; a skipped or deferred file's values are
					// overwritten by the next accepted one.
					int[] sortedCh = new int[files.length];
					String[] sortedStation = new String[files.length];
					int[] sortedSPS = new int[files.length];
					int[] sortedSampleCount = new int[files.length];

					// All the files we want must have same start time.
					for(int i = 0; i < files.length; i ++) {
						long thisStart = 0, sampleCount = 0L;
						long nomStart = 0L;
						String thisSmarts = "", thisStation = "", thisNetwork = "", thisChID = "";
						int thisSPS = 0;
						int thisChnum = -1;
						boolean notMyModule = false;
						String newFn= files[i].getAbsolutePath();
						int ix = newFn.toUpperCase().indexOf(".BDAT");
						if(_terminate)break;
						if(ix > 0) {
							if(archiver.isDebugMask(1)) {UserMsg.debug(_moduleName + ": Verifying " + newFn);}

							// Parse the header file and see if we can include it in this formatting pass.
							String fn = newFn.substring(0, ix) + ".bhdr";
							BufferedReader br = null;
							String aLine;
							try {
								br = new BufferedReader(new FileReader(fn));
							} catch(FileNotFoundException fnf) {;}
							if(br != null){
								try {
									for(;(aLine = br.readLine()) != null;) {
										if(aLine.startsWith("SPS=")) {
											thisSPS = Misc.atoi(aLine.substring(4));
											sortedSPS[activeChannels] = thisSPS;
										}
										if(aLine.startsWith("Start=")) thisStart =  Misc.atol(aLine.substring(6)); // start time of buffer
										if(aLine.startsWith("NomStart=")) nomStart = Misc.atol(aLine.substring(9)); // nominal start time of event
										if(aLine.startsWith("SMARTS=")) thisSmarts = aLine.substring(7);
										if(aLine.startsWith("Samples=")) {
											sampleCount = Misc.atoi(aLine.substring(8));
											sortedSampleCount[activeChannels] = (int) sampleCount;
										}
										if(aLine.startsWith("Module=")) {
											String targetModName = aLine.substring(7);
											notMyModule = (targetModName.length() > 0 && !targetModName.equals(_moduleName));
										}
										if(aLine.startsWith("Station=")) {
											thisStation = aLine.substring(8);
											sortedStation[activeChannels] = thisStation;
										}
										if(aLine.startsWith("Chnum=")) {
											thisChnum = Misc.atoi(aLine.substring(6));
											sortedCh[activeChannels] = thisChnum;
										}
										if(aLine.startsWith("Network=")) {
											thisNetwork = aLine.substring(8);
										}
										if(aLine.startsWith("ChID=")) {
											thisChID = aLine.substring(5);
										}
									}
									br.close(); br = null;
									// Leaving here skips the increment, so this file's values in
									// the sorted arrays are overwritten by the next accepted file.
									if(notMyModule) continue;
								} catch(IOException ie) {if(br != null) {try {br.close();} catch(IOException ce) {;}} continue;}
								if(activeChannels == 0) {
									// Always take the first.
									startTime = nomStart;
									stationID = thisSmarts;
									stationCode = thisStation;
									networkCode = thisNetwork;
									bdatFiles.add(newFn);
									bhdrFiles.add(fn);
									activeChannels++;
								} else {
									if(activeChannels < 999) {
										// if this is different enough, defer it to another formatting pass.
										if(startTime != nomStart ||
											(archiver._separateByDigitizer &&
										    !stationCode.equals(thisStation))) {
											archiver._moreToCome = true;
										} else {
											bdatFiles.add(newFn);
											bhdrFiles.add(fn);
											activeChannels++;
										}
									}
								}
							}
						} // If a bdat file
					} // for each bdatfile

					if(bdatFiles.size() > 0) {
						MatLabL5DataHolder hbi = new MatLabL5DataHolder(activeChannels, "" + Misc.atod(SMARTSVersion.getSWVersionStr()));
						Parameters params = RuntimeParams.getParams();

						// The UTC offset only applies when the station has a local time zone.
						String k = ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", stationCode);
						// The UTC offset is applied only when the station has a local time zone
						// string; otherwise it stays 0.
						if(params.getValue(k) != null) {
							k = ParamsList.tokenize("$sta$.LocalGPSUTCOffset", "sta", stationCode);
							utcOffset = params.getInt(k, 0);
						}
						hbi.setUTCOffset(utcOffset);

						String stationCodeOverride = null;

						hbi.setStationID(stationID);
						hbi.setNetworkCode(networkCode);
						hbi.setStartTime(startTime);
						for(int i = 0; i < activeChannels; i++) {
							int alchan = sortedCh[i];
							// The station number is read from the characters after the first
							// three, e.g. "XYZ12" gives 12; a station name shorter than three
							// characters throws here.
							int astnum = Misc.atoi(sortedStation[i].substring(3));
							int ktag = sortedCh[i];
							String id_k = ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", sortedStation[i]);
							id_k = ParamsList.tokenize(id_k, "ch", "" + ktag);
							String id_v = params.getValue(id_k);
							hbi.setChannelCode(i, astnum, alchan, id_v);

							String soh_k = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", sortedStation[i]);
							soh_k = ParamsList.tokenize(soh_k, "ch", "" + ktag);
							hbi.setChannelSOH(i, params.getBoolean(soh_k, false));

							String ADC_k = ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", sortedStation[i]);
							ADC_k = ParamsList.tokenize(ADC_k, "ch", "" + ktag);
							// 8388608 is 2^23 counts, used when no full-scale value is configured.
							hbi.setFSADC(i, params.getInt(ADC_k, 8388608));

							String FSV_k = ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", sortedStation[i]);
							FSV_k = ParamsList.tokenize(FSV_k, "ch", "" + ktag);
							hbi.setFSV(i, params.getDouble(FSV_k, 2.5));

							String S_k = ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", sortedStation[i]);
							S_k = ParamsList.tokenize(S_k, "ch", "" + ktag);
							hbi.setSensitivity(i, params.getDouble(S_k, 1.25));

							String G_k = ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", sortedStation[i]);
							G_k = ParamsList.tokenize(G_k, "ch", "" + ktag);
							hbi.setGain(i, params.getInt(G_k, 1));

							String SC_k = ParamsList.tokenize("$sta$.ch$ch$.StationCode", "sta", sortedStation[i]);
							SC_k = ParamsList.tokenize(SC_k, "ch", "" + ktag);
							// Station code falls back to the SMARTSId parameter, then to "KMI".
							hbi.setStationCode(i, params.getValue(SC_k, params.getValue("SMARTSId", "KMI")));

							SC_k = ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", sortedStation[i]);
							SC_k = ParamsList.tokenize(SC_k, "ch", "" + ktag);
							hbi.setNetworkCode(i, params.getValue(SC_k, params.getValue("NetworkId", null)));

							SC_k = ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", sortedStation[i]);
							SC_k = ParamsList.tokenize(SC_k, "ch", "" + ktag);
							hbi.setLocationCode(i, params.getValue(SC_k, null));

							// Now set the raw data.
							FileBasedTempDataArray tda = null;
							// If the data file can't be opened, the channel keeps its header
							// entries but gets no sample data.
							try {tda = new FileBasedTempDataArray(bdatFiles.get(i), RAMSAMPLES, sortedSampleCount[i], true);}
							catch(IOException ioe) {tda = null;}
							if(tda != null) {
								hbi.setSampleData(i, sortedSPS[i], tda, sortedSampleCount[i]);
							}
						} // for each active channel
						String fname = null;
						// Set override if we're separating by digi
						if(archiver._separateByDigitizer) {
							String k4 = ParamsList.tokenize("$sta$.Name", "sta", stationCode);
							stationCodeOverride = params.getValue(k4);
						}

						fname = hbi.makeFileName(stationCodeOverride);

						// Make a full path name
						Calendar gc2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						gc2.setTime(new Date(startTime));
						String dirName = archiver.modifiedDirectory(archiver._outputDir, archiver._dirLayout, startTime);
						File oldDir = new File(dirName);
						if(!oldDir.isDirectory()) oldDir.mkdirs();
						// The file name is appended directly, so the directory string must already
						// end with a separator.
						dirName += fname;

	                    // write the data
						DataOutputStream dos = null;
						try {
							dos = new DataOutputStream(new FileOutputStream(dirName));
							// The unit index picks the translation from ADC counts, matching the
							// order of _unitStr.
							hbi.write(dos, archiver._unitIx);
							dos.flush(); dos.close(); dos = null;
							hbi.cleanupBeforeExit(); hbi = null;
						} catch(IOException ioe) {
	                        UserMsg.error(getName() + ": Error writing " + ioe.toString());
						} finally {
							if(dos != null) {try {dos.close();} catch(IOException ce) {;}}
							if(hbi != null) {try {hbi.cleanupBeforeExit();} catch(Exception ce) {;}}
						}

						// Copy bdat_files into a vector
						Vector<String> srt = new Vector<String>();
						Vector<String> shd = new Vector<String>();
						for(int ix2 = 0; ix2 < bdatFiles.size(); ix2 ++) {srt.add(bdatFiles.get(ix2)); shd.add(bhdrFiles.get(ix2));}

						// Hands over the output path and the consumed .bdat and .bhdr lists in
						// matching order.
						finalFileProcessing(dirName, bdatFiles, srt, shd);

					bdatFiles = null; // so we can release as many resources as possible.
					srt = null;
					shd = null;
					stationFiles = null;
					bhdrFiles = null;
					}
					stations = null;
					files = null;
				} // synchronized
			}
			// Marks the thread idle once it leaves the loop.
			_formattingIsIdle = true;
		} // run
	} // MatLabFormatterThread
} // MatLabL5Archiver
