/*
 * Turns the per-channel temporary .EDAT data files and their .ehdr headers into Generic Multi
 * Channel EVT files, optionally collected into zip files, on a background formatter thread. The
 * module callbacks read the NoVersions, Separate, AlternateNaming and Prefix settings into fields
 * that the thread and the naming helpers then use. Each pass, the thread groups queued files that
 * share rate, nominal start, sample count and source into one event of at most 18 channels. It
 * fills a GenericEvent from the headers and runtime parameters, writes it through a working file
 * that is then renamed, and removes that group from its queue. Broadcast commands can limit data
 * flow, stop formatting or flush pending data.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kmi.altus.GenericEvent;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.ConfigFile;
import kmi.tools.ExtFilenameFilter;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/*
* Event formatting archiver.  Groups the temporary channel files of a trigger into Generic Multi Channel EVT
* files, optionally packed into zip files.
* Config options read here:
* NoVersions // forces the version of evt files to zero
* Separate // groups channels by digitizer
*/
public class AltusEvtArchiver extends EvtArchiver {
	
	/**
	 * Counter of completed events, starting at 1; the formatter thread increments it once an
	 * event's last file is written, and AltusEVTStyle file and zip names embed it.
	 */
	private int _eventCount = 1;
	/**
	 * Naming mode, NAMING_STANDARD or NAMING_CGS; rereadDynamicParameters sets it from
	 * AlternateNaming on rocks and TSAs, and any other value makes both name builders return null.
	 */
	private int _alternateNaming = 1;
	/**
	 * Optional CGS station prefix, null when unset; when set it replaces the
	 * serial-number-and-unit-letter station code.
	 */
	private String _prefix = null;

	protected String GetExtensionPrefix() { return(".e"); }
	protected int GetMinimumSPS() { return(10); }
	protected static final int RAMSAMPLES = 40000;
	/**
	 * Window in milliseconds around the last SNS calibration time within which an event is flagged
	 * as calibration; PreEventSec, converted to milliseconds, is added to it.
	 */
	protected static final int RECENT_FT_OR_SRT = 10000;
	/**
	 * Stream flag values written into the event: TYPE_FT when SNSCALType is anything but 1,
	 * TYPE_SRT when it is 1.
	 */
	protected static final int TYPE_FT = 1;
	protected static final int TYPE_SRT = 3;
	/**
	 * Accepted values of the AlternateNaming setting.
	 */
	protected static final int NAMING_STANDARD = 1;
	protected static final int NAMING_CGS = 2;
	/**
	 * _noVersions zeroes the application version in the EVT header; _separateByDigitizer lets only
	 * channels from the same Station join one event and takes station ID and serial from that
	 * digitizer.
	 */
	private boolean _noVersions = false;
	private boolean _separateByDigitizer = false;
	
	/**
	 * Latest trigger-info parameters received, null until the first message arrives.
	 */
	private Parameters _trigInfo = null;
	protected void onSysTriggerInfo (SMARTSData pMsg) {
		_trigInfo = pMsg.getParams();
	}
	
	/**
	 * Starts the formatter thread once; while _Thread is non-null, further enables do nothing.
	 */
	protected void onEnable () {
		// Start the thread that formats the EVTs
		if (_Thread == null) {
			_Thread = new EvtFormatterThread (this, getName());
			_Thread.start();
		}
	}
	
	/**
	 * Runs the base setup first, then caches the two boolean options; the formatter thread reads
	 * Separate again whenever the configuration changes.
	 */
	protected void onCreate() {
		// init the same as plain archiver
		super.onCreate ();
		
		_noVersions = getConfig().getBoolean ("NoVersions", false);
		
		// some tweaks for digitizer separation
		_separateByDigitizer = getConfig().getBoolean ("Separate", false);
	}
	/**
	 * Loads naming mode and prefix on top of the base dynamic parameters.
	 */
	protected void onInit () {
		// init the same as plain archiver
		super.onInit ();
		rereadDynamicParameters ();
	}

	/**
	 * Appends one TrigInfo= line with the stored trigger info; nothing is written before trigger
	 * info arrives, and write errors are ignored.
	 */
	protected void writeTriggerInfo (BufferedWriter bw) {
		if (_trigInfo!=null)
			try {	
				bw.write("TrigInfo=" + _trigInfo.toString());
				bw.newLine ();
			} catch (IOException pExc) { }
	}

	// Make file name for the data
	private String makeFileName (int pSeconds, byte[] pKBID, String pChannelName, int pChIdx) {
		// Builds the .evt name for an event whose nominal start is pSeconds since the epoch;
		// pChIdx is the part index of a split event or -1 for an unsplit one, and a null result
		// means the naming mode is neither 1 nor 2.
		String tFileName = null;
		String tDate;
		// continuous data always uses the standard naming
		if (_isContinuousData) {
			// The reset is stored in the fields themselves, so later makeZipFileName calls also
			// see standard naming and no prefix until rereadDynamicParameters reloads them.
			_alternateNaming = NAMING_STANDARD;
			_prefix = null;
		}
		switch (_alternateNaming) {
			case NAMING_STANDARD:
				// Check for alternate naming style
				  if (RuntimeParams.getParams().getBoolean ("AltusEVTStyle", false) && !_isContinuousData) {
					  // at least 3 lowercase letters, base-26 encoding of the startup count
					  int tEvtCount = SMARTSModule.getPersistentConfig().getInt ("NStartups", 1);
					  String tEvtCntName = "";
					  // Letters are prepended from the least significant digit, then padded with
					  // 'a' (zero) to three: NStartups 1 gives "b", then "aab"; 27 gives "bb",
					  // then "abb".
					  while (tEvtCount > 0 || tEvtCntName.length ()<3) {
						  char tC = (char)(97 + tEvtCount % 26);
						  tEvtCntName = tC + tEvtCntName;
						  tEvtCount /= 26;
					  }
					  
					  // add real event counter to name
					  if (pChIdx >= 0)
					        tFileName = "" + tEvtCntName + Misc.itoa (_eventCount, 3) + (char)(97+pChIdx) + ".evt";
					  else
					        tFileName = "" + tEvtCntName + Misc.itoa (_eventCount, 3) + ".evt";
				  } else {
					  // Date fields come from GMT, not local time; pSeconds*1000L widens to long
					  // before multiplying, so the millisecond value does not overflow int.
					  Calendar tCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					  tCal.setTime (new Date(pSeconds*1000L));
					  tDate = Misc.itoa (tCal.get(Calendar.YEAR), 4);
					  // Julian day gives a three-digit day of year after the year, otherwise
					  // two-digit month and day; hour, minute and second follow in both forms.
					  if (_julianDay) {
							tDate += Misc.itoa (tCal.get(Calendar.DAY_OF_YEAR), 3);
					  } else {
						  // Calendar months are zero-based, hence the +1.
						  tDate += Misc.itoa (tCal.get(Calendar.MONTH)+1, 2);
						  tDate += Misc.itoa (tCal.get(Calendar.DAY_OF_MONTH), 2);
					  }
					  tDate += Misc.itoa (tCal.get(Calendar.HOUR_OF_DAY), 2);
					  tDate += Misc.itoa (tCal.get(Calendar.MINUTE), 2);
					  tDate += Misc.itoa (tCal.get(Calendar.SECOND), 2);
					  // Channel name and KBID are joined with dots, then every space in the whole
					  // name becomes an underscore.
					  tDate += "." + pChannelName;
				      tFileName = tDate + "." + new String(pKBID) + ".evt";
					  tFileName = strReplace (tFileName, " ", "_");
				  }
				break;
			case NAMING_CGS:
				String tStation;
				
				// Filename = <Station code 4 digits><unit code><event number>.evt, or <prefix><event number>.evt
				// Station code is the local serial number modulo 10000, padded with leading zeros to 4 characters
				// event number is the event count modulo 1000, padded with leading zeros to 3 characters
				if (_prefix != null) 
					tStation = _prefix;
				else {
					// Example of the station code: serial 123456 gives 3456, serial 12 gives 0012,
					// and a missing serial gives 0000.
					int tUniqueStationID = RuntimeParams.getParams().getInt (ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", "dig1"), 0);
					tUniqueStationID %= 10000;
					String tSerialStr = ""+tUniqueStationID;
					// pad to 4 characters
					while (tSerialStr.length ()<4)
						tSerialStr = "0" + tSerialStr;
					// Get unit code
					int tUnitIdx = 0;
					// Without a prefix the part index shifts the unit letter instead of adding a
					// suffix: Basalt's 'b' with index 2 becomes 'd', while index 0 and -1 keep the
					// base letter.
					if (pChIdx > 0)
						tUnitIdx = pChIdx;
					
					tStation = tSerialStr + unitAbbrev(tUnitIdx);
				} 
				
				// event count - limited to 3 characters
				int tEvtNum = getPersistentConfig().getInt("EventCount", 0);
				tEvtNum %= 1000;
				tDate = ""+tEvtNum;
				while (tDate.length ()<3)
					tDate = "0" + tDate;				
								
				  // The part letter is appended only with a prefix, since otherwise the unit
				  // letter carries the index: prefix ABC, count 7, index 1 gives ABC007b.evt.
				  if (_prefix!=null && pChIdx >= 0)
				        tFileName = tStation + tDate + (char)(97+pChIdx) + ".evt";
				  else
				        tFileName = tStation + tDate + ".evt";
				break;
			default:
				break;
		}
		return (tFileName);
	}
	
	/**
	 * True when any OASIS.Type runtime value exists, whatever its content.
	 */
	private boolean isOASIS() {
		if (RuntimeParams.getParams().getValue("OASIS.Type") != null)
			return true;
		else
			return false;
	}
	/**
	 * Derives the unit model name with rising precedence: default Rockhound, then the rock
	 * variant, then the board-count override, then TSATYPE on TSAs, and OASIS over everything.
	 */
	private String unitName () {
		String tUnitName = "Rockhound";
		if(SMARTSUtil.iAmARock()) {
			// Get the Number of Boards in the unit 
			int numBF = Misc.atoi(System.getProperty("NBFBOARDS"));
			if (numBF < 1)
				numBF = getHardwareConfig().getInt ("NBFBoards", 1);
			
			if(SMARTSUtil.iAmARock2()) {
				tUnitName = "Obsidian";
			}
			else if (SMARTSUtil.iAmAnEtna2()) {
				tUnitName = "Etna2";
				if (SMARTSUtil.iAmAnICOBI3())
					tUnitName = "iCOBI3";
			}
			else if( SMARTSUtil.iAmAPebble()) {
				tUnitName = "Pebble";	
			}
			else {
				tUnitName = "Basalt";
			}

			// more than two boards
			if(numBF >2) {
				if (SMARTSUtil.iAmARock2()) {
					tUnitName = "Obsidian";
				}
				else 
					tUnitName = "Granite";
			}
		}
		// TSAs report their TSATYPE value, defaulting to iCOBI, over the rock result.
		if (SMARTSUtil.iAmATSA())
			tUnitName = RuntimeParams.getParams().getValue("TSATYPE", "iCOBI");
		if (isOASIS())
			tUnitName = "OASIS";
		
		return (tUnitName);
	}
	/**
	 * Returns a one-letter unit code for the unitName model, advanced by pOffset letters; unlisted
	 * names such as Rockhound give 'u'. Each comparison calls unitName again and so re-reads the
	 * runtime state.
	 */
	public String unitAbbrev(int pOffset) {
		byte tUnitAbv = (byte) 'u'; // use u if unavailable

		/**
		 * b - Basalt
		 * g - Granite
		 * n - Obsidian
		 * o - Oasis
		 * c - iCOBI
		 * d - iDAS
		 * t - TSASMA 
		 * e - Etna2
		 * i - iCOBI3
		 * p - Pebble
		 */
		
		if (unitName().equalsIgnoreCase("Basalt")) 	{ tUnitAbv = 'b'; } else
		if (unitName().equalsIgnoreCase("Granite")) { tUnitAbv = 'g'; } else
		if (unitName().equalsIgnoreCase("Obsidian")){ tUnitAbv = 'n'; } else
		if (unitName().equalsIgnoreCase("OASIS")) 	{ tUnitAbv = 'o'; } else
		if (unitName().equalsIgnoreCase("iCOBI")) 	{ tUnitAbv = 'c'; } else
		if (unitName().equalsIgnoreCase("iDAS")) 	{ tUnitAbv = 'd'; } else
		if (unitName().equalsIgnoreCase("TSASMA")) 	{ tUnitAbv = 't'; } else
		if (unitName().equalsIgnoreCase("Etna2")) 	{ tUnitAbv = 'e'; } else
		if (unitName().equalsIgnoreCase("iCOBI3")) 	{ tUnitAbv = 'i'; } else
		if (unitName().equalsIgnoreCase("Pebble")) 	{ tUnitAbv = 'p'; } 
		
		byte[] tAppend = new byte[1];
		// The letter is advanced as a byte, one step per offset: Obsidian's 'n' with offset 1
		// gives 'o'.
		for (int x=0; x<pOffset; x++)
			tUnitAbv++;
		tAppend[0] = tUnitAbv;
		return (new String(tAppend));
	}

	/**
	 * Replaces every occurrence of pOld by searching from the start again after each substitution;
	 * the loop ends once indexOf returns -1. With " " to "_", "a b c" becomes "a_b_c" after two
	 * substitutions.
	 */
	String strReplace (String pStr, String pOld, String pNew) {
		int tPos = 0;
		int tLength = pOld.length();
		
		while (tPos>=0) {
			tPos = pStr.indexOf (pOld);
			if (tPos>=0) {
				pStr = pStr.substring (0,tPos) + pNew + pStr.substring (tPos+tLength);
			}
		}
		
		return (pStr);
	}
	
	// Make file name for the zip
	private String makeZipFileName (int pSeconds, byte[] pKBID, boolean pMultiChannel) {
		// Same rules as makeFileName, except that the standard date form has no channel name, ends
		// in .evt.zip and keeps spaces, and the CGS form never takes a part suffix; the
		// continuous-data reset is not applied here.
		String tFileName = null;
		switch (_alternateNaming) {
			case NAMING_STANDARD:
				// Check for alternate naming style
				  if (RuntimeParams.getParams().getBoolean ("AltusEVTStyle", false) && !_isContinuousData) {
					  // at least 3 lowercase letters, base-26 encoding of the startup count
					  int tEvtCount = SMARTSModule.getPersistentConfig().getInt ("NStartups", 1);
					  String tEvtCntName = "";
					  while (tEvtCount > 0 || tEvtCntName.length ()<3) {
						  char tC = (char)(97 + tEvtCount % 26);
						  tEvtCntName = tC + tEvtCntName;
						  tEvtCount /= 26;
					  }
					  
					  // add real event counter to name
					  tFileName = "" + tEvtCntName + Misc.itoa (_eventCount, 3) + ".zip";
				  } else {
					  Calendar tCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					  tCal.setTime (new Date(pSeconds*1000L));
					  String tDate = Misc.itoa (tCal.get(Calendar.YEAR), 4);
					  if (_julianDay) {
							tDate += Misc.itoa (tCal.get(Calendar.DAY_OF_YEAR), 3);
					  } else {
						  tDate += Misc.itoa (tCal.get(Calendar.MONTH)+1, 2);
						  tDate += Misc.itoa (tCal.get(Calendar.DAY_OF_MONTH), 2);
					  }
					  tDate += Misc.itoa (tCal.get(Calendar.HOUR_OF_DAY), 2);
					  tDate += Misc.itoa (tCal.get(Calendar.MINUTE), 2);
					  tDate += Misc.itoa (tCal.get(Calendar.SECOND), 2);
					  tFileName = tDate + "." + new String (pKBID) + ".evt.zip";
				  }
				break;
			case NAMING_CGS:
				String tStation;
				
				// Filename = <Station code 4 digits><unit code><event number>.zip, or <prefix><event number>.zip
				// Station code is the local serial number modulo 10000, padded with leading zeros to 4 characters
				// event number is the event count modulo 1000, padded with leading zeros to 3 characters
				if (_prefix!=null) 
					tStation = _prefix;
				else {
					int tUniqueStationID = RuntimeParams.getParams().getInt (ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", "dig1"), 0);
					tUniqueStationID %= 10000;
					String tSerialStr = ""+tUniqueStationID;
					// pad to 4 characters
					while (tSerialStr.length ()<4)
						tSerialStr = "0" + tSerialStr;
					// Get unit code
					int tUnitIdx = 0;
					// A split event's zip uses the unit letter advanced by one, so Basalt's 'b'
					// becomes 'c', while a single-file zip keeps the base letter.
					if (pMultiChannel)
						tUnitIdx = 1;
					
					tStation = tSerialStr + unitAbbrev(tUnitIdx);
				} 
				
				// event count - limited to 3 characters
				int tEvtNum = getPersistentConfig().getInt("EventCount", 0);
				tEvtNum %= 1000;
				String tDate = ""+tEvtNum;
				while (tDate.length ()<3)
					tDate = "0" + tDate;				
								
				  tFileName = tStation + tDate + ".zip";
				break;
			default:
				break;
		}
		return (tFileName);

	}

	/**
	 * Evt commands act on Argv1: off restricts all data flow, eof clears _eofsLimited, on limits
	 * data flow to Argv2 (0 when absent); other values are ignored.
	 */
	protected void onBroadcast(Parameters pParams) {
		// Check for Altus specific SMARTS commands
		if (pParams.getValue ("Argv0", "none").equalsIgnoreCase("evt")) {
			if (pParams.getValue ("Argv1", "none").equalsIgnoreCase("off"))
				restrictAllDataFlow ();				
			else if (pParams.getValue ("Argv1", "none").equalsIgnoreCase("eof"))
				_eofsLimited = false;
			else if (pParams.getValue ("Argv1", "none").equalsIgnoreCase("on"))
				setLimitedDataFlow (pParams.getInt ("Argv2", 0));				
		}
	        // TerminateFormatting asks a running formatter thread to stop; PowerCycleSave flushes
	        // pending data only in power-cycled mode.
	        if (pParams.getValue ("Argv0", "none").equalsIgnoreCase("Notify")) {
			if (pParams.getValue ("Argv1", "none").equalsIgnoreCase("TerminateFormatting")) {
				UserMsg.info (getName()+": Notify TerminateFormatting");
				if (_Thread!=null)
					_Thread.stopFormatting ();
			}			
	        	
	        	if (pParams.getValue ("Argv1", "none").equalsIgnoreCase("PowerCycleSave")) {
				UserMsg.info (getName()+": Notify PowerCycleSave");
				if (_powerCycledMode)
					closeAnythingPending (false); 
			}			
	        }
	}
	
	/**
	 * Base parameters are reread first; on other units naming mode and prefix keep their previous
	 * values. A missing Prefix yields null, so CGS names fall back to the serial-number station
	 * code.
	 */
	protected void rereadDynamicParameters () {
		super.rereadDynamicParameters ();
		// naming mode and prefix are only configurable on rocks and TSAs
		if (SMARTSUtil.iAmARockOrTSA()) {
			_alternateNaming = Misc.atoi (getConfig().getValue ("AlternateNaming", "1"));
			_prefix = getConfig().getValue ("Prefix");
		}
	}
	
	public String getCategory () {
		return ("Archiver");
	}
	
	// formatting thread
	static private class EvtFormatterThread extends FormatterThread {
		
		/**
		 * Module name, compared with each header's Module= line to skip data written for other
		 * modules, and used in debug messages.
		 */
		String _moduleName;
		/**
		 * Owning archiver whose fields this thread reads and updates, since a static nested class
		 * has no implicit outer instance.
		 */
		private final AltusEvtArchiver owner;
		
		EvtFormatterThread (AltusEvtArchiver pOwner, String pModName) {
			// FormatterThread needs an enclosing instance, so this qualified super call supplies
			// the owner explicitly.
			pOwner.super();
			owner = pOwner;
			_moduleName = "";
			_moduleName = pModName;
			// Naming the thread after the module makes the getName() calls in run() return the
			// module name, used in the working file name and error messages.
			this.setName(pModName);
		}

		/**
		 * Loops until terminated with no new files; each pass takes one group of same-event
		 * channel files from the front of a sorted queue, writes it as one EVT and possibly a zip
		 * entry, and removes exactly those files from the queue.
		 */
		public void run () {
			_terminate = false;
			_newFiles = true;
			
			cleanupTempFiles (); 
	
			// Wait until the data integrator has published more than one group
			while (!_terminate && RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0)<=1L)
				Misc.sleep (1000);
			// These five seconds pass even when the wait above ended by termination.
			Misc.sleep (5000);
	
			// Only .EDAT files are listed; each header path swaps the last four characters for
			// ehdr, so x.EDAT pairs with x.ehdr.
			ExtFilenameFilter tFilter = new ExtFilenameFilter(".EDAT");
			String kmiTmpDir = FileUtil.getKMITempDir();
			// The two vectors are parallel: index i of each refers to the same channel, and every
			// reorder or removal is applied to both.
			Vector<String> tHdrFilesVector = new Vector<String>();
			Vector<String> tDatFilesVector = new Vector<String>();
			
			// this won't require much CPU, our files should be readily available in memory
			setPriority (getPriority()-1);
			
			// These four values survive across passes, so the parts of a split event share one
			// part counter and one zip file.
			int nForEvt = -1;				// index of the event within a split group, -1 when not split
			long lastPreEventTime = 0L;
			String aSingleECCName = null;	// zip file the events are collected in
			ZipOutputStream kzo = null;		// open zip file the events are collected in
			
			// Keeps running after termination while new files are flagged, but an idle wait that
			// ends in termination breaks out.
			while (!_terminate || _newFiles) {
				// Per-group reference values, taken from the first accepted header and compared
				// against each later one.
				int oldSampleRate = 0;
				long oldStartTime = 0L, oldNomStartTime = 0L;
				String oldSMARTSID = "", serialNumber = "";
				int minEverySamples = 0;
				int nChFiles = 0;
				long idleStartTime = 0L;
				ArrayList<String> tDatFilesArrayList = new ArrayList<String>();
				ArrayList<String> tHeaderFilesArrayList = new ArrayList<String>();
				
				// A fresh listing happens only when the queue is empty, so files left from the
				// previous pass are handled before newly arrived ones.
				if (tDatFilesVector.size()<1) {
					// Nothing queued: wait for new files and list them
					_formattingIsIdle = true;
					RuntimeParams.getParams().setValue("EVTFormattingStatus","0x00");

					if (owner.isDebugMask(4))
						idleStartTime = System.currentTimeMillis();

					// Set Formatter Stalls to 0 because it is not stalled anymore
					if (!_formattingLoopFirstPass)
						owner.setTransientParam("FormatterThreadStalls", "0");
					_formattingLoopFirstPass = false;

					waitForNewFiles ();

					if (owner.isDebugMask(4))
						UserMsg.debug (_moduleName+": Formatting idle time: " + (System.currentTimeMillis() - idleStartTime) + " ms");

					// If we've been terminated we're done.
					if (_terminate)
						break;

					// Separate is reloaded here as well, since the override of
					// rereadDynamicParameters in this class does not read it.
					if (owner.isConfigChanged ()) {
						owner.rereadDynamicParameters();
						owner._separateByDigitizer = owner.getConfig().getBoolean ("Separate", false);
					}

					_formattingIsIdle = false;
					RuntimeParams.getParams().setValue("EVTFormattingStatus","0x02");

					if (owner.isDebugMask(4))
						UserMsg.debug (_moduleName+": EVT Formatter thread looking for files");

					File dir;
					String[] list = null;
					synchronized (this) {
						dir  = new File (kmiTmpDir);
						list = dir.list (tFilter);
					}

					// Add the new list of files to the vector
					if (list != null) {
						// Sorting by name puts the channels of one event together before both
						// vectors are rebuilt from scratch.
						Arrays.sort (list);
						tHdrFilesVector.clear();
						tDatFilesVector.clear();
						for (int i=0; i < list.length; i++) {
							String fname = kmiTmpDir + File.separator + list [i];
							tDatFilesVector.add(fname);
							tHdrFilesVector.add(fname.substring(0, fname.length() - 4) + "ehdr");
						}
					}
				}

				Parameters props = null;

				// Sort the files so that they are in the correct channel order
				boolean swapped = true;
				// Bubble sort on the data names, swapping header names in step; it restores name
				// order after the previous pass moved non-group files to the back.
				while (swapped) {
					swapped = false;
					for (int i=0; i < tDatFilesVector.size() - 1; i++) {
						if (tDatFilesVector.get(i).compareTo(tDatFilesVector.get(i + 1)) > 0) {
							String temp = tDatFilesVector.set(i + 1,tDatFilesVector.get(i));
							tDatFilesVector.set(i, temp);

							temp = tHdrFilesVector.set(i + 1,tHdrFilesVector.get(i));
							tHdrFilesVector.set(i, temp);

							swapped = true;
						}
					}
				}

				// Set when a file with the same nominal start time could not join this group
				int splitFlag = 0;

				// Collect the files that belong to the first group
				for (int x=0; x<tDatFilesVector.size(); x++) {
					// Every queued file is checked, not only adjacent ones, so an event's channels
					// are gathered even with other files between them.
					String dataFileName = tDatFilesVector.elementAt(x);
					String hdrFileName  = tHdrFilesVector.elementAt(x);

					if (_terminate)
						break;

					if (owner.isDebugMask(1))
						UserMsg.debug (_moduleName+": Verifying " + dataFileName);

					BufferedReader inp = null;
					// A missing header leaves inp null and the file is not considered in this
					// pass.
					try { inp = new BufferedReader(new FileReader(hdrFileName)); } catch(FileNotFoundException exc) {}

					if (inp != null) {
						int thisRate  = 0;
						long thisStartTime = 0, nextStartTime = 0;
						String thisSmartsID = "";
						int thisNSamps = 0;
						String thisMoonName = "";
						String thisStationName = "";
						try {
							String line;
							// Each value is the rest of the line after its key; a repeated key
							// keeps the last value and absent keys keep the defaults, so a header
							// without Module= is accepted by any module.
							while ((line = inp.readLine()) != null) {
								if (line.startsWith("SPS="))
									thisRate = Misc.atoi(line.substring(4));
								if (line.startsWith("Start="))
									thisStartTime = Misc.atol(line.substring(6));
								if (line.startsWith("NomStart="))
									nextStartTime = Misc.atol(line.substring(9));
								if (line.startsWith("SMARTS="))
									thisSmartsID = line.substring(7);
								if (line.startsWith("Samples="))
									thisNSamps = Misc.atoi(line.substring(8));
								if (line.startsWith("Module="))
									thisMoonName = line.substring(7);
								if (line.startsWith("Station=")) 
									thisStationName = line.substring(8);
							}
							inp.close();

							// Don't include data written for other modules
							if (thisMoonName.length()>0 && !thisMoonName.equals(_moduleName))
								continue;
						} catch(IOException e) {
							// An unreadable header skips this file, which stays in the queue.
							try { inp.close(); } catch(IOException e2) { }
							continue;
						}

						// Found the first element, so set up the parameters for the whole set
						if (nChFiles == 0) {
							// The first accepted header fixes the group's rate, starts, length,
							// source and station, and its full contents become props, from which
							// recorder, voter and trigger setups are read for the whole event.
							props = new Parameters();
							try {
								BufferedInputStream b = new BufferedInputStream(new FileInputStream(hdrFileName));
								props.append(b);
								b.close();
							} catch(IOException e) { }

							oldSampleRate = thisRate;
							oldStartTime = thisStartTime;
							oldNomStartTime = nextStartTime;
							oldSMARTSID = thisSmartsID;
							minEverySamples = thisNSamps;
							serialNumber = thisStationName;
							tDatFilesArrayList.add(dataFileName);
							tHeaderFilesArrayList.add(hdrFileName);
							nChFiles = 1;
						}
						// Same rate, nominal start, length and source: this channel goes in this group
						else if (nChFiles < 18 && oldSampleRate == thisRate && oldNomStartTime == nextStartTime && minEverySamples == thisNSamps && oldSMARTSID.equals (thisSmartsID)
								&& ((!owner._separateByDigitizer) || (owner._separateByDigitizer && serialNumber.equals(thisStationName)))) {
							// A channel joins while fewer than 18 are in, so a group holds at most
							// 18. Example: 25 matching channels give a group of 18 here, and the
							// other 7 set splitFlag.
							tDatFilesArrayList.add(dataFileName);
							tHeaderFilesArrayList.add(hdrFileName);
							nChFiles++;
						} else if (oldNomStartTime == nextStartTime)
							splitFlag = 1;
					}
				}

				// Create a new .evt file
				if (tDatFilesArrayList.size() > 0) {
					// Move the files of this group to the front of the queue
					int tFoundCount = 0;
					// Moves non-group files to the back until the first n slots hold the group; a
					// removal shifts the next file into slot i, which the pass skips, hence the
					// repeat. [A1,B1,A2] with group A1,A2 becomes [A1,A2,B1].
					while (tFoundCount < tDatFilesArrayList.size()) {
						tFoundCount = 0;
						for (int i=0; i<tDatFilesArrayList.size(); i++) {
							String tName = tDatFilesVector.get(i);
							boolean tFound = false;
							for (int j=0; j<tDatFilesArrayList.size(); j++) {
								if (tName.equals(tDatFilesArrayList.get(j))) {
									tFoundCount++;
									tFound = true;
									break;
								}
							}
							if (!tFound) {
								tDatFilesVector.add(tDatFilesVector.remove(i));
								tHdrFilesVector.add(tHdrFilesVector.remove(i));
							}
						}
					}

					GenericEvent ecc = new GenericEvent();
					// Header version 140 for up to 12 channels, 150 for 13 to 18.
					if (nChFiles <= 12)
						ecc.setHeaderVersion(140);
					else 
						ecc.setHeaderVersion(150);

					ecc.setInstrumentType(30);
					Parameters params = RuntimeParams.getParams();

					// Look up the current recorder and voter
					String recorderStr = props.getValue ("Current.Recorder", "");
					String voterStr = props.getValue ("Current.Voter", "");

					if (owner._separateByDigitizer)
						ecc.setStationID (params.getValue (ParamsList.tokenize("$sta$.Name", "sta", serialNumber), "KMI"));
					else
						ecc.setStationID(oldSMARTSID);

					ecc.setSampleRate(oldSampleRate);
					// The anti-alias filter code comes from a per-rate parameter, e.g.
					// FilterType200 for 200 SPS.
					int filterType = params.getInt ("FilterType" + oldSampleRate, 0);
					ecc.setAntiAliasFilter (filterType);
					// Set sds params to zero so that SDS won't try to process this
					ecc.setSDSSampleRate(0);
					ecc.setSDSTimeout(0);
					ecc.setSDSBufferSize(0);
					ecc.setSdsTxBlockSize(0);
					ecc.setSDSChannelMap(0);
					ecc.setSDSCompression(true);
					// Channel counts, memory and scan count are sized from the group, with every
					// channel holding minEverySamples samples.
					ecc.setUsedChannels(nChFiles);
					ecc.setInstalledChan(nChFiles);
					ecc.setMaxChannels(nChFiles);
					ecc.initialMemoryAlloc(minEverySamples);
					ecc.setNewScanCount(minEverySamples, false);
					ecc.initialChannelIndexes();
					// With Separate on, a positive configured serial of the group's digitizer
					// replaces owner._serialNo and stays there for later events.
					if (owner._separateByDigitizer) {
						int tSerial = params.getInt (ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", serialNumber), -1);
						if (tSerial>0)
							owner._serialNo = tSerial;
					}
					ecc.setSerialNumber(owner._serialNo);

					ecc.setSiteID(params.getValue("SiteId", ""));
					ecc.setComment(params.getValue("Comment", ""));

					// Trigger time is the current recorder's TriggerTime from props, or the data
					// start when absent.
					ecc.setTriggerTime (props.getLong (recorderStr + ".TriggerTime", oldStartTime));
					ecc.setStartTime (oldStartTime);

					ecc.setPreEvent(params.getInt ("PreEventSec", 0));
					ecc.setPostEvent(params.getInt("PostEventSec", 0));
					ecc.setMinRunTime(params.getInt("MinRunTimeSec", 0));
					ecc.setUserCode (0, params.getInt ("UserCode1", 0));
					ecc.setUserCode (1, params.getInt ("UserCode2", 0));
					ecc.setUserCode (2, params.getInt ("UserCode3", 0));
					ecc.setUserCode (3, params.getInt ("UserCode4", 0));

					// Set the station gps locations
					float tLat = params.getFloat (ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", serialNumber), 0F);
					// Position and UTC offset come from the group's Station; the same values fill
					// both the site and GPS fields.
					ecc.setLatitude(tLat);
					ecc.setGpsLatitude(tLat);
					tLat = params.getFloat (ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", serialNumber), 0F);
					ecc.setLongitude(tLat);
					ecc.setGpsLongitude(tLat);
					int nElevation = params.getInt (ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", serialNumber), 0);
					ecc.setElevation(nElevation);
					ecc.setGpsElevation(nElevation);
					ecc.setGpsLocalOffset(params.getDouble (ParamsList.tokenize("$sta$.LocalGPSUTCOffset", "sta", serialNumber), 0.0D));

					// Set boot/dsp version to 0 unless a hardware type is known
					ecc.setBootVersion(0);
					ecc.setDspVersion(0);
					// NoVersions zeroes the app version and leaves boot and DSP versions at 0.
					if (owner._noVersions)
						ecc.setAppVersion(0);
					else {
						// The software version string's numeric value times 100, truncated: 2.5
						// gives 250.
						ecc.setAppVersion((int)(Misc.atof(SMARTSVersion.getSWVersionStr()) * 100.0f));

						// Boot version codes follow the unitName model tests: Rock2 200, Etna2
						// 300, iCOBI3 310, Pebble 350, other rocks 100, and with more than two
						// boards 250 for Rock2 and 150 otherwise.
						if (SMARTSUtil.iAmARock()) {
							int numBF = Misc.atoi(System.getProperty("NBFBOARDS"));
							if (numBF < 1)
								numBF = SMARTSModule.getHardwareConfig().getInt ("NBFBoards", 1);

							if (SMARTSUtil.iAmARock2()) {
								ecc.setBootVersion(200);
							}
							else if (SMARTSUtil.iAmAnEtna2()) {
								ecc.setBootVersion(300);
								if (SMARTSUtil.iAmAnICOBI3())
									ecc.setBootVersion(310);
							}
							else if (SMARTSUtil.iAmAPebble()) {
								ecc.setBootVersion(350);
							}
							else {
								ecc.setBootVersion(100);
							}

							// more than two boards
							if (numBF >2) {
								if (SMARTSUtil.iAmARock2()) {
									ecc.setBootVersion(250);
								} else {
									ecc.setBootVersion(150);
								}
							}
						}
					}
					ecc.setA2DBits(24);

					// GPS status is parsed from hexadecimal text, defaulting to 0.
					int gpsStatus = Misc.htoi (params.getValue (ParamsList.tokenize("$sta$.LocalGPSStatus", "sta", serialNumber), "0"));
					ecc.setGpsStatus(gpsStatus);

					// The stored TCXO DAC value is offset by 0x800, e.g. 5 gives 0x805 (2053).
					int nOffset128 = 0x800 + params.getInt (ParamsList.tokenize("$sta$.LocalTcxoDAC", "sta", serialNumber), 0);
					ecc.setTCXODAC (nOffset128);

					// Calculate Triggerbitmap
					int triggerBitmap = 0;
					// Contributors form a ~ separated list of station.chN names, matched per
					// channel below to set trigger bitmap bits.
					String triggerContributors = props.getValue (voterStr + ".Contributors", "");

					// Flag the event as a calibration event if it lies near the last SNS calibration time
					int streamFlags = 0;
					// Times here are in milliseconds: with PreEventSec 20 the window is 10000 +
					// 20000 = 30000 ms on either side of the nominal start.
					if (Math.abs(params.getLong ("SNSCALTime", 0L) - oldNomStartTime)<RECENT_FT_OR_SRT+params.getInt("PreEventSec", 0)*1000) {
						streamFlags = TYPE_FT;
						if (params.getInt ("SNSCALType", 0) == 1)
							streamFlags = TYPE_SRT;
					}
					ecc.setStreamFlags (streamFlags);

					ecc.clearChannelVotes ();

					ecc.setTriggerVotes(props.getInt (voterStr + ".VotesToTrigger", 0));
					ecc.setDetriggerVotes(props.getInt (voterStr + ".VotesToDetrigger", 0));
					// External votes default to 1 when NetworkTriggerVotes is unset.
					ecc.setExternalVotes(params.getInt ("NetworkTriggerVotes", 1));

					// channelsProcessed is the slot index for per-channel setters and bitmap bits;
					// lowestChannelNumber selects the channel that names the file.
					int channelsProcessed = 0;
					int lowestChannelNumber = java.lang.Integer.MAX_VALUE;
					String lowestChannelName = "";
					int headerChannelBitmap = 0;
					int nTriggerStateCount=0;
					boolean[] bTriggerStates = null;
					long[] lTriggerStateTimes = null;
					// Headers are read a second time for per-channel values; a file whose header
					// cannot be opened still advances the slot index, leaving that slot unfilled.
					for (int x=0; x<tDatFilesArrayList.size(); x++) {
						// Process the relative channels
						String absorbedDataFileName = tDatFilesArrayList.get(x);

						if (owner.isDebugMask(1))
							UserMsg.debug (_moduleName+": Absorbing " + absorbedDataFileName);

						String headerFileName  = tHeaderFilesArrayList.get(x);
						BufferedReader inp = null;
						try { inp = new BufferedReader(new FileReader(headerFileName)); } catch(FileNotFoundException exc) {}

						if (inp != null) {
							int thisChanNum = 1;
							String thisChannelID = "";
							String thisStationName = "";
							int mxV = 0;
							int msgt = 0;
							int mxmnt = 0;
							int mx = 0, mxt = 0, mn = 0, mnt = 0;
							long tSum = 0L;
							try {
								String line;
								// Keys include the = sign, so Max= does not match MaxV= or
								// MaxTime=, and Min= does not match MinTime=.
								while ((line = inp.readLine()) != null) {
									if (line.startsWith("Station="))
										thisStationName = line.substring(8);
									if (line.startsWith("Chnum="))
										thisChanNum = Misc.atoi(line.substring(6));
									if (line.startsWith("ChID="))
										thisChannelID = line.substring(5);
									if (line.startsWith("MaxV="))
										mxV = Misc.atoi(line.substring(5));
									if (line.startsWith("SignedMax="))
										msgt = Misc.atoi(line.substring(10));
									if (line.startsWith("MaxMinTime="))
										mxmnt = Misc.atoi(line.substring(11));
									if (line.startsWith("Max="))
										mx = Misc.atoi(line.substring(4));
									if (line.startsWith("MaxTime="))
										mxt = Misc.atoi(line.substring(8));
									if (line.startsWith("Min="))
										mn = Misc.atoi(line.substring(4));
									if (line.startsWith("MinTime="))
										mnt = Misc.atoi(line.substring(8));
									if (line.startsWith("MeanAccum="))
										tSum = Misc.atol(line.substring(10));
									// trigger states are taken from the first header that has them
									if (line.startsWith("TriggerStateCount=")) {
										// Only the first header carrying TriggerStateCount
										// supplies trigger states; that file is reread as a
										// ConfigFile to fetch TriggerState0..n-1 and
										// TriggerStateTime0..n-1.
										if (nTriggerStateCount == 0 && bTriggerStates == null) {
											nTriggerStateCount = Misc.atoi(line.substring (18));
											bTriggerStates = new boolean[nTriggerStateCount];
											lTriggerStateTimes = new long[nTriggerStateCount];
											ConfigFile cf = new ConfigFile(headerFileName);
											cf.read ();
											for (int xx=0; xx<nTriggerStateCount; xx++) {
												bTriggerStates[xx] = cf.getBoolean("TriggerState"+xx, false);
												lTriggerStateTimes[xx] = cf.getLong("TriggerStateTime"+xx, 0L);
											}
										}
									}
								}
								inp.close();
							} catch(IOException e) {
								try { inp.close(); } catch(IOException e2) { }
								continue;
							}

							// ch names the channel as station.chN, the key for trigger filter,
							// trigger setup and contributor lookups.
							String ch = thisStationName + ".ch" + thisChanNum;
							String aSTALTAName = props.getValue (ch + ".TriggerFilter", "");
							String setupName = props.getValue (ch + ".Trigger", "");

							// With contributors ST.ch1~ST.ch3 and channels ch1, ch2, ch3 in that
							// order, bits 0 and 2 are set, giving 5.
							StringTokenizer strTokenizer = new StringTokenizer(triggerContributors, "~");
							while (strTokenizer.hasMoreTokens()) {
								if (ch.equals(strTokenizer.nextToken())) {
									triggerBitmap |= (1 << channelsProcessed);
								}
							}

							// The lowest channel number present picks the name part, using the
							// station's configured Name when one exists.
							if (thisChanNum < lowestChannelNumber) {
								lowestChannelNumber = thisChanNum;
								lowestChannelName = params.getValue (ParamsList.tokenize("$sta$.Name", "sta", thisStationName), thisStationName) + ".ch" + thisChanNum;
							}

							// Event-wide values such as battery, temperature, clock and GPS times
							// are set for every channel, so the last channel read leaves its
							// station's values.
							double battery = params.getDouble (ParamsList.tokenize("$sta$.LocalBattery", "sta", thisStationName), 0.0);
							// Etna2 and Pebble rocks use LocalVoltage, falling back to
							// LocalBattery; a charging battery is stored negative, e.g. 12.6
							// becomes -12.6.
							if (SMARTSUtil.iAmARock() && (SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble()))
								battery = params.getDouble (ParamsList.tokenize("$sta$.LocalVoltage", "sta", thisStationName), battery);
							if (params.getValue (ParamsList.tokenize("$sta$.LocalBattStatus", "sta", thisStationName), "").equalsIgnoreCase("Charging"))
								battery = -battery;
							ecc.setBatteryVoltage(battery);

							ecc.setTemperature(params.getDouble (ParamsList.tokenize("$sta$.LocalTemperature", "sta", thisStationName), 0.0));

							ecc.setClockSource(params.getInt (ParamsList.tokenize("$sta$.LocalClockSource", "sta", thisStationName), 0));

							// TimeZone offset, only applied when a time zone is known
							long lTZOffset = 0L;
							// The millisecond UTC offset is added to GPS times only when a
							// time-zone string exists; zero timestamps are left unset, and index 1
							// takes the second-receiver keys.
							String tZoneString = params.getValue(ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", thisStationName));
							if (tZoneString!=null)
								lTZOffset = params.getLong(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", thisStationName), 0L);

							long lastLock = params.getLong (ParamsList.tokenize("$sta$.LocalLastGPSLock", "sta", thisStationName), 0L);
							if (lastLock!=0)
								ecc.setGpsLastLock(lastLock+lTZOffset, 0);
							lastLock = params.getLong (ParamsList.tokenize("$sta$.LocalLastGPSLock2", "sta", thisStationName), 0L);
							if (lastLock!=0)
								ecc.setGpsLastLock(lastLock+lTZOffset, 1);

							lastLock = params.getLong (ParamsList.tokenize("$sta$.LocalLastGPSTurnOn", "sta", thisStationName), 0L);
							if (lastLock!=0)
								ecc.setGPSTurnOn(lastLock+lTZOffset, 0);
							lastLock = params.getLong (ParamsList.tokenize("$sta$.LocalLastGPSTurnOn2", "sta", thisStationName), 0L);
							if (lastLock!=0)
								ecc.setGPSTurnOn(lastLock+lTZOffset, 1);

							lastLock = params.getLong (ParamsList.tokenize("$sta$.LocalLastGPSUpdate", "sta", thisStationName), 0L);
							if (lastLock!=0)
								ecc.setGPSUpdate(lastLock+lTZOffset, 0);
							lastLock = params.getLong (ParamsList.tokenize("$sta$.LocalLastGPSUpdate2", "sta", thisStationName), 0L);
							if (lastLock!=0)
								ecc.setGPSUpdate(lastLock+lTZOffset, 1);

							ecc.setGPSRTCUpdates(params.getInt (ParamsList.tokenize("$sta$.LocalGPSUpdateCount", "sta", thisStationName), 0));

							// Per-channel sensor settings use $sta$.ch$ch$ keys with defaults such
							// as sensitivity 1.25, full scale 2.5 and 0x800000 ADC counts.
							headerChannelBitmap |= (1 << channelsProcessed);
							ecc.setSensorType (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorType", "sta", thisStationName), "ch", ""+thisChanNum), 0), channelsProcessed);
							ecc.setSensorSN (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorSN", "sta", thisStationName), "ch", ""+thisChanNum), 0), channelsProcessed);
							ecc.setSensitivity (params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", thisStationName), "ch", ""+thisChanNum), 1.25F), channelsProcessed);
							ecc.setNaturalFrequency (params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NaturalFreq", "sta", thisStationName), "ch", ""+thisChanNum), 0F), channelsProcessed);
							ecc.setDamping (params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Damping", "sta", thisStationName), "ch", ""+thisChanNum), 0F), channelsProcessed);
							ecc.setFullScale (params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", thisStationName), "ch", ""+thisChanNum), 2.5F), channelsProcessed);
							ecc.setFullScaleADC (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", thisStationName), "ch", ""+thisChanNum), 0x800000), channelsProcessed);
							ecc.setChannelID (thisChannelID, channelsProcessed);

							ecc.setSensorGain (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", thisStationName), "ch", ""+thisChanNum), 1), channelsProcessed);
							ecc.setEpiSensorGain (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.EpiGain", "sta", thisStationName), "ch", ""+thisChanNum), 1), channelsProcessed);

							ecc.setSensorRangeCode(params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.EpiRange", "sta", thisStationName), "ch", ""+thisChanNum), 1), channelsProcessed);
							// EpiRange fills both the configured and the sensed range code.
							ecc.setSensorSensedRangeCode(params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.EpiRange", "sta", thisStationName), "ch", ""+thisChanNum), 1), channelsProcessed);
							ecc.setCalCoilSensitivity(params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.EpiCalCoil", "sta", thisStationName), "ch", ""+thisChanNum), 0.05F), channelsProcessed);

							// Channel Values
							int nFilter = 0;
							// Unknown filter names fall back to 0, like IIRAFilter; CSMFilter maps
							// to 1 and IIRCFilter to 2.
							String filterTypeName = props.getValue (aSTALTAName + ".Type", "");
							if (filterTypeName.equals("IIRAFilter"))
								nFilter = 0;
							else if (filterTypeName.equals("IIRCFilter"))
								nFilter = 2;
							else if (filterTypeName.equals("CSMFilter"))
								nFilter = 1;
							ecc.setTriggerFilterType(nFilter, channelsProcessed);

							// Only STALTATrigger maps to 1; any other type gives 0.
							int nTrig = 0;
							String s = props.getValue (setupName + ".Type", "");
							if (s.equals("ThresholdTrigger"))
								nTrig = 0;
							else if (s.equals("STALTATrigger"))
								nTrig = 1;
							ecc.setTriggerType(nTrig, channelsProcessed);
							// Thresholds are stored as percentages and divided by 100, e.g. 10
							// becomes 0.1.
							ecc.setThreshold (props.getFloat (setupName + ".TriggerThreshold", 0f)/100.0f, channelsProcessed);
							ecc.setDetriggerThreshold (props.getFloat (setupName + ".DetriggerThreshold", 0f)/100.0f, channelsProcessed);
							ecc.setAlarmThreshold (props.getFloat (setupName + ".AlarmThreshold", 0f)/100.0f, channelsProcessed);
							ecc.setSTALength (props.getFloat (setupName + ".STALength", 0f), channelsProcessed);
							ecc.setLTALength (props.getInt (setupName + ".LTALength", 0), channelsProcessed);
							ecc.setSTALTATriggerRatio (props.getFloat (setupName + ".TriggerRatio", 0f), channelsProcessed);
							ecc.setSTALTADetriggerPercent (props.getFloat (setupName + ".DetriggerPercent", 0f), channelsProcessed);

							// Footers
							ecc.setSensorOffsetN(Math.round(params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth", "sta", thisStationName), "ch", ""+thisChanNum), 0f)), channelsProcessed);
							// Offsets are rounded to the nearest integer, e.g. 2.5 becomes 3.
							ecc.setSensorOffsetE(Math.round(params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetEast", "sta", thisStationName), "ch", ""+thisChanNum), 0f)), channelsProcessed);
							ecc.setSensorOffsetUp(Math.round(params.getFloat (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetUp", "sta", thisStationName), "ch", ""+thisChanNum), 0f)), channelsProcessed);
							ecc.setSensorAzimuth (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Azimuth", "sta", thisStationName), "ch", ""+thisChanNum), 0), channelsProcessed);
							ecc.setSensorAltitude (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Altitude", "sta", thisStationName), "ch", ""+thisChanNum), 0), channelsProcessed);
							ecc.setChannelLocationCode (params.getValue (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", thisStationName), "ch", ""+thisChanNum), ""), channelsProcessed);
							ecc.setChannelNetworkCode (params.getValue (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", thisStationName), "ch", ""+thisChanNum), ""), channelsProcessed);
							ecc.setChannelVotes (params.getInt (ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.TriggerVotes", "sta", thisStationName), "ch", ""+thisChanNum), 1), channelsProcessed);

							// Set up the file based sampleArray object for this channel's data
							FileBasedTempDataArray fbtda = null;
							try {
								// The second argument is 120000 divided by the channel count, e.g.
								// 20000 for 6 channels; if construction fails the channel gets no
								// sample array.
								fbtda = new FileBasedTempDataArray(absorbedDataFileName, 120000/nChFiles, minEverySamples, true);
							} catch(IOException e) { }

							if (fbtda != null)
								ecc.setSampleArray(channelsProcessed, fbtda);

							// Set the means and maximums for this channel
							ecc.setMeansAndMaxes(channelsProcessed, minEverySamples, mx, mxt, mn, mnt, mxV, msgt, mxmnt, tSum);
						}
						channelsProcessed++;
					}
					ecc.setTriggerBitmap(triggerBitmap);
					ecc.setHeaderChannelBitmap(headerChannelBitmap);

					if (lowestChannelName.length()==0) {
						// No channel header could be read: just release the files
						finalFileProcessing (null, tDatFilesArrayList, tDatFilesVector, tHdrFilesVector);
						// Removing n entries from the front drops exactly this group, because the
						// rotation above placed it there.
						for (int i=0; i<tDatFilesArrayList.size(); i++) {
							tDatFilesVector.removeElementAt(0);
							tHdrFilesVector.removeElementAt(0);
						}
						continue;
					}

					String aNewFilePath = null;
					// A new nominal start time begins a new event
					if (oldNomStartTime != lastPreEventTime) {
						// A split event starts lettered parts at index 0 and, with _zipFiles, a
						// multi-channel zip; an unsplit one opens a single-file zip only with
						// _zipSingleFiles and no zip pending.
						if (splitFlag != 0) {
							if (owner._zipFiles)
								aSingleECCName = owner.makeZipFileName ((int)(oldNomStartTime/1000L), owner._smartsID.getBytes(), true);
							nForEvt = 0;
						} else if (owner._zipSingleFiles && aSingleECCName==null)
							aSingleECCName = owner.makeZipFileName ((int)(oldNomStartTime/1000L), owner._smartsID.getBytes(), false);
					}
					// With 25 channels the first pass names part a and leaves index 1; the second,
					// unsplit pass names part b and resets the index to -1, so the next event is
					// unlettered.
					String aNewFileName = owner.makeFileName ((int)(oldNomStartTime/1000L), owner._smartsID.getBytes(), lowestChannelName, nForEvt);
					if (nForEvt>=0)
						nForEvt++;
					if (splitFlag==0)
						nForEvt = -1;

					// Recorded before writing, so a failed write still counts this nominal start
					// as seen.
					lastPreEventTime = oldNomStartTime;
					ecc.setTriggerStreamTimes (nTriggerStateCount, bTriggerStates, lTriggerStateTimes);

					try {
						// The output directory depends on the configured layout and the nominal
						// start, and is created when missing.
						String dirName = owner.modifiedDirectory(owner._outputDir, owner._dirLayout, oldNomStartTime);
						File cd = new File(dirName);
						if (!cd.isDirectory())
							cd.mkdirs();

						// Write to a working file first, then rename it
						OutputStream outp = new BufferedOutputStream(new FileOutputStream(dirName + getName() + "_evt_" + "working.tmp"));
						try {
							// Peaks are calculated before the header is written; closing in
							// finally releases the stream even when writing fails.
							ecc.calculatePeaks ();
							ecc.writeHeader (outp);
							ecc.writeData (outp, false);
							ecc.cleanupBeforeExit();
						} finally {
							outp.close();
						}
						// The final name appears only after a complete write; a failed rename
						// raises IOException and skips the zip and count steps.
						if (!new File(dirName + getName() + "_evt_" + "working.tmp").renameTo(new File(dirName + aNewFileName)))
							throw new IOException("Cannot rename working file to " + dirName + aNewFileName);
						aNewFilePath = dirName + aNewFileName;

						// Add the event to the zip file
						if (aSingleECCName != null) {
							// The zip is opened on the first part in this event's directory and
							// stays open across the parts of a split event.
							if (kzo == null)
								kzo = new ZipOutputStream(new FileOutputStream(dirName + aSingleECCName));
							kzo.putNextEntry(new ZipEntry(aNewFileName));
							BufferedInputStream tIn = new BufferedInputStream(new FileInputStream(aNewFilePath));
							try {
								// Copies the written EVT into the zip entry in 16 KB chunks.
								byte[] tBuf = new byte[16384];
								int tRead;
								while ((tRead = tIn.read(tBuf)) >= 0)
									kzo.write(tBuf, 0, tRead);
								kzo.closeEntry();
							} finally {
								tIn.close();
							}
						}

						// Only the last or only part of an event closes and announces the zip and
						// advances _eventCount.
						if (splitFlag==0) {
							// The event is complete: close the zip file and announce it
							if (aSingleECCName != null) {
								kzo.close();
								// NewFile announces the zip path and type; NewThumbnail carries
								// placeholder image names.
								Parameters tNewFile = new Parameters();
								tNewFile.setValue("Argc", "3");
								tNewFile.setValue("Argv0", "NewFile");
								tNewFile.setValue("Argv1", dirName + aSingleECCName);
								tNewFile.setValue("Argv2", "zip");
								SMARTSModule.broadcast(tNewFile);
								Parameters tThumbnail = new Parameters();
								tThumbnail.setValue("Argc", "4");
								tThumbnail.setValue("Argv0", "NewThumbnail");
								tThumbnail.setValue("Argv1", dirName + aSingleECCName);
								tThumbnail.setValue("Argv2", "unused.png");
								tThumbnail.setValue("Argv3", "unused.png");
								SMARTSModule.broadcast(tThumbnail);
								kzo = null;
								aSingleECCName = null;
							}
							owner._eventCount++;
						}
					} catch(IOException e) {
						UserMsg.error(getName() + ": " + aNewFileName + ": " + e.getMessage());
						// A zip left open by the failure is closed and given up
						if (kzo != null)
							try { kzo.close(); } catch(IOException e2) { }
						kzo = null;
						aSingleECCName = null;
					}

					// With _zipFiles and _zipNoSource the standalone EVT is deleted after writing,
					// and finalFileProcessing receives no path.
					if (owner._zipFiles && owner._zipNoSource && aNewFilePath != null) {
						new File(aNewFilePath).delete();
						aNewFilePath = null;
					}
					finalFileProcessing (aNewFilePath, tDatFilesArrayList, tDatFilesVector, tHdrFilesVector);
					// Drops the group from the front of both vectors.
					for (int i=0; i<tDatFilesArrayList.size(); i++) {
						tDatFilesVector.removeElementAt(0);
						tHdrFilesVector.removeElementAt(0);
					}
				} else {
					// No group could be formed, for example because every queued file belongs to
					// another module or lacks a header, so the queue is emptied and the next pass
					// waits for new files.
					tHdrFilesVector = new Vector<String>();
					tDatFilesVector = new Vector<String>();
				}
			}

			// Leaving the loop reports the formatter as idle.
			_formattingIsIdle = true;
			RuntimeParams.getParams().setValue("EVTFormattingStatus","0x00");
		}
	}
}
