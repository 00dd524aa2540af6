package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.QSCDPacket;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Buffers recent blocks for up to twelve channel groups. For each time slot it builds one
 * QSCDPacket per group, sends it by UDP to every host and optionally appends it to daily .mma
 * files.
 */
public class QSCDPush extends SMARTSModule {

	// ------------------------- Constants ----------------------
	protected static final int RECENT_FT_OR_SRT = 10000; // 10 seconds recent 

	/**
	 * Read from ChannelGroup1..12 and GroupCorr1..12; twelve also fits the four-bit group field of
	 * the channel codes.
	 */
	static final int QSCD_GROUPS=12;
	
	// ------------------------- Local Vars ---------------------
 	int _qscdGroupCount=0;													// number of QSCD groups
 	/**
 	 * Rows are [EW, NS, UD] channel names; a null row is unused or was dropped.
 	 */
 	String _qscdGroups[][];												// Group definitions
 	String _qscdCorrelations[][];									// Group correlations

	protected Vector _dataVector=null;
	protected TxWorker _txWorker=null; // Transmit worker
	/**
	 * Channel name to Vector of its newest blocks, at most _qscdWindow long.
	 */
	protected Hashtable _channelList=null;			// List of the input channels the data vectors are attached to
	protected Hashtable _channelDetails=null;			// Details for each input channel
	/**
	 * Nominal start time of the slot being collected, shared by all channels; 0 means none yet.
	 */
	long _lastNominalTime=0; // Last nominal time processed.
	long _systemStartupTime=0;				// Time module started
	long _dataGoodHoldoff=60*1000;		// Data is bad this long after systemstartup or after a cal
	boolean _storeData=false;							// True if data should be stored
	String _outputDir="";									// Output directory for MMA files
	String _currentOpenFile="";						// Current file we are writing to
  DataOutputStream _outputStream=null;	// Output stream

	String _hosts[]=null;									// List of IP addresses to broadcast data to
	int _qscdPort=9908;										// UDP port we talk on
	int _qscdWindow=10;										// Window width
	int _sps=20;													// Number of samples per second
	boolean _crcMode=false;								// If CRC mode is used for QSCD
	boolean _useNWID=true;								// If station code in packet is to have the NW+STA code vs just STA code
	
	DatagramSocket _qscdSocket=null;			// Our UDP socket.

	// Pre-run setup
	protected void onCreate() throws SMARTSException {
		
	}
	
	protected void onInit() {
		super.onInit();

		rereadDynamicParameters();

		// Build initial input list, Channel lists and QSCD groups
		_channelList=new Hashtable();

		// Get details.
		_channelDetails=new Hashtable();
	
		// First pass, build channel list and QSCD group list
		_qscdGroups=new String[QSCD_GROUPS][3];
		_qscdCorrelations=new String[QSCD_GROUPS][2];
		int ix;
		for (ix=0; ix < QSCD_GROUPS; ix++) {
			String value=getConfig().getValue("ChannelGroup" + (ix+1),"");
			// Separators come back as tokens so empty positions can be counted. Each comma or
			// space moves to the next slot, so "A,,C" fills slots 0 and 2 and leaves slot 1 null.
			// Spaces around a comma belong to it, so "A, B" puts B in slot 1.
			StringTokenizer stk=new StringTokenizer(value.replaceAll(" *, *",","),", ",true);
			_qscdGroups[ix]=null;
			int tokenCount=0;
			int stringCount=0;
			String currentToken[]=new String[3];
			while (stk.hasMoreTokens()) {
				String token=stk.nextToken();
				if (token.equals(",") || token.equals(" ")) {
					stringCount++;
					continue;
				}
				if (stringCount > 2) {
					UserMsg.error(getName() + ": Invalid QSCD group " + (ix+1) + ": " + value);
					tokenCount=0;
					break;
				}
				// Channel position is given by the number of separators seen so far
				currentToken[stringCount]=token;
				tokenCount++;
				continue;
			}
			// A group needs one to three channel names; an empty ChannelGroup entry leaves the row
			// null.
			if (tokenCount > 0 && tokenCount < 4) {
				// Valid group, find/insert each channel
				_qscdGroups[ix]=currentToken;
				for (int jx=0; jx < 3; jx++) {
					if (currentToken[jx] != null && !currentToken[jx].equals("")) {
						String chName="" + currentToken[jx];
						// A channel may appear in only one group, since its buffer and details are
						// keyed by name alone. A repeat drops the whole group being parsed.
						if (_channelList.containsKey(chName)) {
							UserMsg.error(getName() + ": Channel is duplicated at group " + (ix+1) + ": " + currentToken[jx]);
							_qscdGroups[ix]=null;
							break;
						} else {
							Vector v2=new Vector();
							_channelList.put(chName,v2);
						}
					}
				}
			}
		}
		
		// Read correlations
			for (ix=0; ix < QSCD_GROUPS; ix++) {
				String value=getConfig().getValue("GroupCorr" + (ix+1),"");
				StringTokenizer stk=new StringTokenizer(value,",");
				_qscdCorrelations[ix]=null;
				// Needs exactly two comma-separated names, each already listed in some group,
				// otherwise the entry stays null. The two channels need not belong to this group.
				if (stk.countTokens() == 2) {
					_qscdCorrelations[ix]=new String[2];
					for (int jx=0; jx < 2; jx++) {
						String tk=stk.nextToken();
						// Validate specified channel exists
						if (tk==null || tk.equals("")) {
							UserMsg.error(getName() + ": Invalid QSCD correlation " + (ix+1) + ": " + value);
							_qscdCorrelations[ix]=null;
							break;
						} else if (!_channelList.containsKey(tk)) {
							UserMsg.error(getName() + ": Correlation channel not found for group " + (ix+1) + ": " + tk);
							_qscdCorrelations[ix]=null;
							break;
						}
						_qscdCorrelations[ix][jx]=tk;
					}
				}
			}
		
		// Print summary
		_qscdGroupCount=0;
		for (ix=0; ix < QSCD_GROUPS; ix++) {
			if (_qscdGroups[ix] != null) {
				String line="";
				// Walks from slot 2 back to slot 0 so positions survive in the log: [A,null,C]
				// prints "A,,C" and [null,B,null] prints ",B".
				for (int jx=2; jx>=0; jx--) {
					if (_qscdGroups[ix][jx] != null) {
						if (line.length()>0) {
							line=_qscdGroups[ix][jx] + "," + line;
						} else {
							line=_qscdGroups[ix][jx];
						}	
					} else {
						if (line.length() > 0)
							line="," + line;
					}
				}
				UserMsg.log(getName() + ": QSCD group " + (ix+1) + ": " + line);
				_qscdGroupCount++;
				if (_qscdCorrelations[ix] != null) {
					UserMsg.log(getName() + ": QSCD group correlation " + (ix+1) + ": " + _qscdCorrelations[ix][0] +
					"," + _qscdCorrelations[ix][1]);
				}
			}
		}
		
		// With no groups the channel list is nulled, so onArrival queues nothing.
		if (_qscdGroupCount==0) {
			UserMsg.log(getName() + ": No QSCD groups defined");  
			_qscdGroups=null;
			_channelList=null;
		}
		// Configured in seconds. The default 30 gives 30000 ms and replaces the field's 60 s
		// initial value.
		_dataGoodHoldoff=getConfig().getInt("DataGoodHoldoff",30) * 1000;
		// Get if we are automotically storing data
		_storeData=getConfig().getBoolean("Store",false);
		_outputDir=FileUtil.fixPath(getConfig().getValue("OutputDir",Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
		if (!_outputDir.endsWith(File.separator))
			_outputDir += File.separator;
		
		String value;
		StringTokenizer stk;
		// When Host yields no names, _hosts stays null and packets are only stored, never sent.
		value=getConfig().getValue("Host");
		stk=new StringTokenizer(value,",");
		if (stk.countTokens()> 0) {
			_hosts=new String[stk.countTokens()];
			ix=0;
			while (stk.hasMoreTokens()) {
				_hosts[ix++]=stk.nextToken();
			}
		}
		_qscdPort=getConfig().getInt("UDPPort",9908);
		_qscdWindow=getConfig().getInt("Window",10);
		_sps=Misc.atoi(getConfig().getValue("SPS","20sps"));
		_crcMode=getConfig().getBoolean("CRCMode",false);
		// A static call, so the mode applies to every QSCDPacket in the process.
		QSCDPacket.crcMode(_crcMode);
		_useNWID=getConfig().getBoolean("UseNWID",true);
	}
	
	protected void rereadDynamicParameters() {
	}	
	
	// This is called when data arrives. We extract it and place it 
	// into the correct data vectors
	protected void onArrival(String sourceName,SMARTSData sd) { 
	 	if (SDManipulator.isEOFMarker(sd)) return;
	 	if (SDManipulator.isSysTriggerInfo(sd)) return;
	 	if (isQuit()) return;
	 	
		if (!isEnabled())
			return;
		
		synchronized (this) {
			// Upon first call start our worker thread
			if (_txWorker == null) {
				// The worker starts on the first arrival that passes the filters, even one with no
				// samples. The startup holdoff is measured from here. _dataVector is assigned
				// before start() because run() reads it without a null check.
				_txWorker=new TxWorker(this,getName());
				_dataVector=new Vector();
				_lastNominalTime=0;				// Last nominal time processed.
				_systemStartupTime=System.currentTimeMillis();
				_txWorker.start();
			}
			if (sd.getNSamples()<1)
				return;
				
			// Place in vector.
			if (_dataVector!=null) {
				Parameters p=RuntimeParams.getParams();
				// Blocks whose channel name is not in any group are dropped here.
				String id=p.getValue(sd.getUniqId() + ".Id");
				if (_channelList != null && _channelList.containsKey(id)) {
					dataAndId e=new dataAndId(sd,(Vector)_channelList.get(id),id);
					_dataVector.add(e);
				}
			}
		}
	}
	
	protected synchronized void onShutdownPending() {
		_storeData=false;
		if (_outputStream != null) {
			try {
				_outputStream.flush();
				_outputStream.close();
			} catch (IOException e) {
				UserMsg.error(getName() + ": " + e.getMessage());
			}
			_outputStream=null;
		}		
		// Call this from onShutdownPending() to tell SMARTS this 
    // module can now shut down.
		setReadyForShutdown();
	}
	
	public String getCategory() {
		return "Telemetry";
	}
	
	// Return true if I require at least one -ref (persistent ref) 
  // and also at least one -subscribe (stream subscription)
  public final boolean requiresRegistration() { 
  	return true; 
  }
  
  //--------------------------------------------------------------
  private class ChDetails {
    int _sps;				// Samples per second
    double _fsadc;	// FSADC counts
    double _fs;			// FS voltage
    double _sens;		// Sensitiviey
    double _gscale; //  g scale
    double _galscale; //  gal scale
    String _locCode;		// Location code
		String _staCode;		// Station code
		String _nwCode;		// Network code
		/**
		 * Slot where the channel was configured; both indexes feed the correlation channel codes.
		 */
		int _gix;						// Group index (0-11)
		int _cix;						// Channel index (0-2)
    public ChDetails(int sps,double fsadc,double fs,double sens,String locCode,String staCode,String nwCode,int gix,int cix) {
			_sps=sps;
			_fsadc=fsadc;
			_fs=fs;
			_sens=sens;
			_locCode=locCode;
			_staCode=staCode;
			_nwCode=nwCode;
			_gix=gix;
			_cix=cix;
			// Full-scale voltage over full-scale counts over sensitivity. The defaults
			// 2.5/8388608/1.25 give about 2.384e-7 g per count; times 981 that is about 2.339e-4
			// gal per count.
			_gscale=_fs/_fsadc/_sens;
			_galscale=_gscale*981; // gal
  	}
  }
  
  private class dataAndId {
  	SMARTSData _sd; // Smarts data
  	String _id;
  	Vector _data;
  	public dataAndId(SMARTSData sd,Vector data,String id) {
  		_sd=sd;
  		_data=data;
  		_id=id;
  	}
  }
  
  //--------------------- Worker thread -----------------------------
  // TxWorker opens the output UDP socket used for all of our network output,
  // then processes the queued channel data, building QSCD packets for each group
  // and sending and/or storing them.
  protected static class TxWorker extends Thread {

		private final QSCDPush owner;
    public TxWorker(QSCDPush p,String name) {
      super(name);
      owner=p;
    }

    public void run() {
    	if (owner.isQuit() || !owner.isEnabled()) {
    		return;
    	}
    	
			try {
				// Open socket
				try {
					// The socket is bound to the same port the packets are sent to. If it cannot
					// be opened the worker exits.
					owner._qscdSocket=new DatagramSocket(owner._qscdPort);
				} catch (IOException e) {
					System.out.println("e1:" + e.toString());
					return;
				}
				// Do the work
				while (!owner.isQuit()) {
					while (owner._dataVector.size() > 0) {
						// Each entry is handled before it is removed. Any exception ends the loop
						// and the thread.
						arrivalHandler((dataAndId)owner._dataVector.elementAt(0));
						owner._dataVector.removeElementAt(0);
					}
					Misc.sleep(200); // Don't hit processor too hard.
				}
			} catch (Exception e) {
				if (!owner.isQuit()) {
					UserMsg.error(getName() + ": " + e.getMessage());
				}
				
      } finally {
				if (owner._qscdSocket != null)
					owner._qscdSocket.close();
				synchronized (owner) {
					owner._dataVector=null;
				}
      }
    }
    
    /**
     * Called once per queued block. Each channel buffer holds at most _qscdWindow blocks. When a
     * block arrives whose nominal start time differs from _lastNominalTime, a new time slot has
     * begun. Every group is then evaluated from the blocks buffered so far, before the new block
     * is added. Packets are built only when this block's channel already has a full window.
     */
    public void arrivalHandler(dataAndId dai) {
    	String id=dai._id;
    	SMARTSData sd=dai._sd;
    	Vector v=dai._data;
    	
    	boolean changeTime=false;
    	
    	// Check if we have a viable sample set
    	int readyCount=0;
    	// With a one-block window the slot boundary is found another way. The code counts channels
    	// whose buffered block matches _lastNominalTime. Once every grouped channel matches,
    	// including this block, the block is buffered first and packets are built at once.
    	if (owner._qscdWindow==1) {
	    	for (int ix=0; ix < QSCD_GROUPS; ix++) {
	    		if (owner._qscdGroups[ix] != null) {
	    			for (int ix2=0; ix2 < 3; ix2++) {
	    				// Data for this group.
	    				if (owner._qscdGroups[ix][ix2] != null) {
	    					// Get vector
	    					Vector cv=(Vector)owner._channelList.get(owner._qscdGroups[ix][ix2]);
	    					if (cv != null && cv.size()>=owner._qscdWindow) {
	    						SMARTSData csd=(SMARTSData)cv.get(0);
	    						long csdn=csd.getNominalStartTime();
	    						if (csdn == owner._lastNominalTime) {
	    							readyCount++;
	    						}
	    					}
	    				}
	    			}
	    		}
	    	}
				// No buffered channel matched, so this block's time starts the slot.
				if (readyCount==0)
					owner._lastNominalTime=sd.getNominalStartTime();
				// Did any channel hit?
				boolean thisSDHit=false;
				if (sd.getNominalStartTime()==owner._lastNominalTime) {
					thisSDHit=true;
					readyCount++;
				}
	    	// Before adding this sd to the vector, check to see if it is to be inserted before
	    	// or after this point in time
	    	if (readyCount >= owner._channelList.size()) {
	    		changeTime=true;
	    		if (thisSDHit) {
	    			v.add(sd);
	    			if (v.size() > owner._qscdWindow)
	    				v.removeElementAt(0);
		    		sd=null;
	    		}
	    	}
    	}
    	
    	// changeTime is tested first because sd is null when the one-block path has already
    	// buffered it.
    	if (changeTime || owner._lastNominalTime != sd.getNominalStartTime()) {
    		// Check our sample count for each.
    		if (v.size() >= owner._qscdWindow) {
	    		DataSet dsWindow[]=new DataSet[3];
	    		DataSet dsData[]=new DataSet[3];
		    	// Start up the logic for each QSCD group
		    	for (int ix=0; ix < QSCD_GROUPS; ix++) {
		    		if (owner._qscdGroups[ix] != null) {
		    			int haveSps=-1;
		    			int reqSampleCount=0;
		    			int curSampleCount=0;
		    			int dataArray[]=null;
		    			// First pass collects the data values of each channel in the group
		    			int firstIndex=-1;
		    			for (int ix2=0; ix2 < 3; ix2++) {
		    				// Data for this group.
		    				curSampleCount=0;
		    				if (owner._qscdGroups[ix][ix2] == null) {
		    					continue;
		    				}
		    				// -------------------------- PASS 1 ---------------------------
		    				// Check to see if so far so good on this set.
		    				if (firstIndex<0)
		    					firstIndex=ix2;
		    				// Check data sets to make sure all agree
		    				Vector cv=(Vector)owner._channelList.get(owner._qscdGroups[ix][ix2]);
		    				if (cv ==null || cv.size()==0) {
		    					// Error, setup doesn't agree.
		    					UserMsg.error(getName() + ": No data for channel " + owner._qscdGroups[ix][ix2] + " in group " + (ix+1));
		    					// A channel with no buffered data drops the group for the rest of
		    					// the run.
		    					owner._qscdGroups[ix]=null;
		    					break;
		    				}
		    				
									// Look up ch details
									ChDetails chd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[ix][ix2]);
									
									// Details are read once per channel from its first buffered
									// block and cached. Missing values fall back to 8388608
									// counts, 2.5 full scale, 1.25 sensitivity, location "00", and
									// the hardware SMARTSId and NetworkId.
									if (chd==null) {
		    						SMARTSData csd=(SMARTSData)cv.get(0);
		    						int sps=csd.getSPS();
		    						double fsadc=RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts","sta",csd.getDigitizerId()),"ch",csd.getChNumber()+""),8388608.0);
		    						double fs=RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale","sta",csd.getDigitizerId()),"ch",csd.getChNumber()+""),2.5);
		    						double sens=RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity","sta",csd.getDigitizerId()),"ch",csd.getChNumber()+""),1.25);
		    						String locCode=RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode","sta",csd.getDigitizerId()),"ch",csd.getChNumber()+""),"00");
		    						String staCode=RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.StationCode","sta",csd.getDigitizerId()),"ch",csd.getChNumber()+""),SMARTSModule.getHardwareConfig().getValue("SMARTSId","Unk"));
		    						String nwCode=RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NetworkCode","sta",csd.getDigitizerId()),"ch",csd.getChNumber()+""),SMARTSModule.getHardwareConfig().getValue("NetworkId",""));
										chd=owner.new ChDetails(sps,fsadc,fs,sens,locCode,staCode,nwCode,ix,ix2);
										owner._channelDetails.put(owner._qscdGroups[ix][ix2],chd);
									}
		    				
		    				// Get SPS of this channel and see if it's the same as everyone elses in the
		    				// group.
			    			int csps=chd._sps;
		    				if (haveSps != csps) {
		    					if (haveSps < 0) {
			    					haveSps=csps;
			    					// The window counts blocks but the array counts samples: 20
			    					// sps and a window of 10 give 200 samples. Samples beyond that
			    					// are not copied.
			    					reqSampleCount=haveSps * owner._qscdWindow;
			    					dataArray=new int[reqSampleCount];
			    					// Every channel in a group must share one SPS equal to the
			    					// configured SPS, otherwise the group is dropped for the rest
			    					// of the run.
			    					if (haveSps != owner._sps) {
			    						UserMsg.error(getName() + ": Wrong SPS for group " + (ix+1) + ", should be " + owner._sps);
			    						owner._qscdGroups[ix]=null;
			    						break;
			    					}
			    				} else {
			    					UserMsg.error(getName() + ": Inconsistent SPS for group " + (ix+1));
			    					owner._qscdGroups[ix]=null;
			    					break;
			    				}
		    				}
			    			// Copy this vectors information into the data array
			    			for (int ix3=0; ix3 < cv.size(); ix3++) {
			    				SMARTSData lsd=(SMARTSData)cv.get(ix3);
			    				for (int ix4=0; ix4 < lsd.getNSamples(); ix4++) {
			    					if (curSampleCount < reqSampleCount)
			    						dataArray[curSampleCount++]=lsd.getSamples()[ix4];
			    				}
			    			}
			    			// The window mean uses every buffered sample. Min and max peaks come
			    			// from dsData, the newest block only.
			    			dsWindow[ix2]=new DataSet(dataArray,curSampleCount);
			    			SMARTSData lsd=(SMARTSData)cv.get(cv.size()-1);
			    			dsData[ix2]=new DataSet(lsd.getSamples(),lsd.getNSamples());
		    			}
		    			// End data load, now process packet information
		    			if (owner._qscdGroups[ix] != null) {
		    				
		    				// Get first channel (channel with data)
		    				Vector cv=(Vector)owner._channelList.get(owner._qscdGroups[ix][firstIndex]);
		    				// Packet time, clock quality and both holdoff checks all come from the
		    				// newest block of the first present channel.
		    				SMARTSData csd=(SMARTSData)cv.get(cv.size()-1);
		    				long containedTime=csd.getNominalStartTime();
		    				
			    			// Get quality flags bits from system.
			    			int pktQuality=0;
			    			Parameters rtp=RuntimeParams.getParams();
			    			// Clock quality below 90, or not reported (default 0), counts as bad.
			    			boolean badClock=((int)rtp.getDouble(ParamsList.tokenize("$sta$.LocalClockQuality","sta",csd.getDigitizerId()),0.0) < 90);
			    			if (badClock) {
			    				pktQuality|=1;
			    			}
			    			
			    			// If within holdoff time of start up then data is also bad.
			    			if (containedTime < (owner._systemStartupTime + owner._dataGoodHoldoff)) {
			    				pktQuality|=2;
			    			}
			    			
			    			// Data is also bad within holdoff time of the last sensor calibration.
			    			long lastCalTime=rtp.getLong("SNSCALTime",0);
			    			if (containedTime < (lastCalTime + owner._dataGoodHoldoff)) {
			    				pktQuality|=4;
			    			}

		    				try {
					    		// Create object
					    		QSCDPacket qm=new QSCDPacket();
					    		// Whole seconds; milliseconds are dropped.
					    		qm.setTime((int)(containedTime/1000));
					    		qm.setQualityFlags(pktQuality);
					    		// Get location and station code from channel.
					    		ChDetails chd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[ix][firstIndex]);
				    			qm.setLocationCode(chd._locCode);
				    			if (owner._useNWID)
				    				qm.setStationCode(chd._nwCode + chd._staCode);
				    			else
				    				qm.setStationCode(chd._staCode);
				    			// Convert data to gal, then process.
				    			double udScale=chd._galscale;
				    			double nsScale=chd._galscale;
				    			double ewScale=chd._galscale;
				    			
				    			// Set flags and stats
				    			if (owner._qscdGroups[ix][0] != null) {
				    				// EW
				    				// Look up ch details
				    				chd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[ix][0]);
				    				ewScale=chd._galscale;
				    				qm.setEWWinMin(dsData[0].minPeak()*ewScale);
				    				qm.setEWWinMax(dsData[0].maxPeak()*ewScale);
				    				qm.setEWWinMean(dsWindow[0].mean()*ewScale);
				    			}
				    			if (owner._qscdGroups[ix][1] != null) {
				    				// NS
				    				// Look up ch details
				    				chd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[ix][1]);
				    				nsScale=chd._galscale;
				    				qm.setNSWinMin(dsData[1].minPeak()*nsScale);
				    				qm.setNSWinMax(dsData[1].maxPeak()*nsScale);
				    				qm.setNSWinMean(dsWindow[1].mean()*nsScale);
				    			}
				    			if (owner._qscdGroups[ix][2] != null) {
				    				// UD
				    				// Look up ch details
				    				chd=(ChDetails)owner._channelDetails.get(owner._qscdGroups[ix][2]);				    				
				    				udScale=chd._galscale;
				    				qm.setUDWinMin(dsData[2].minPeak()*udScale);
				    				qm.setUDWinMax(dsData[2].maxPeak()*udScale);
				    				qm.setUDWinMean(dsWindow[2].mean()*udScale);
				    			}
				    			
				    			qm.setDataTypeFlags(1);

				    			double MEC[]=new double[3];
				    			MEC[0]=0;
				    			MEC[1]=0;
				    			MEC[2]=0;
				    			if (owner._qscdGroups[ix][0] != null) {
				    				// Max = group max - group mean
				    				double Max=Math.abs(dsData[0].minPeak()-dsWindow[0].mean())*ewScale;
				    				double Min=Math.abs(dsData[0].maxPeak()-dsWindow[0].mean())*ewScale;
				    				qm.setEWTrueMin(Max);
				    				qm.setEWTrueMax(Min);
				    				MEC[0]=Math.max(Max,Min);
				    				qm.setEWMEC(MEC[0]);
				    			}
				    			if (owner._qscdGroups[ix][1] != null) {
				    				// Max = group max - group mean
				    				double Max=Math.abs(dsData[1].minPeak()-dsWindow[1].mean())*nsScale;
				    				double Min=Math.abs(dsData[1].maxPeak()-dsWindow[1].mean())*nsScale;
				    				qm.setNSTrueMin(Max);
				    				qm.setNSTrueMax(Min);
				    				MEC[1]=Math.max(Max,Min);
				    				qm.setNSMEC(MEC[1]);
				    			}
				    			if (owner._qscdGroups[ix][2] != null) {
				    				// Max = group max - group mean
				    				double Max=Math.abs(dsData[2].minPeak()-dsWindow[2].mean())*udScale;
				    				double Min=Math.abs(dsData[2].maxPeak()-dsWindow[2].mean())*udScale;
				    				qm.setUDTrueMin(Max);
				    				qm.setUDTrueMax(Min);
				    				MEC[2]=Math.max(Max,Min);
				    				qm.setUDMEC(MEC[2]);
				    			}
				    			qm.setDataTypeFlags(2);
				    			
				    			// Compute horizontal PGA
				    			qm.setDataTypeFlags(4);
				    			// EW and NS MEC of 3 and 4 give 5; an absent axis contributes 0.
				    			double horPGA=Math.sqrt(MEC[1]*MEC[1] + MEC[0]*MEC[0]);
				    			qm.setHorizontalPGA(horPGA);
				    			
				    			// Total PGA
				    			qm.setDataTypeFlags(8);
				    			// Adding a UD MEC of 12 to that example gives 13.
				    			double tPGA=Math.sqrt(MEC[1]*MEC[1] + MEC[0]*MEC[0] + MEC[2]*MEC[2]);
				    			qm.setTotalPGA(tPGA);
				    			
			    				// Correlation if specified
				    			qm.setDataTypeFlags(16);
				    			// If a correlated channel's group was dropped, or a channel has no
				    			// buffered data, the correlation is removed for good. If only its
				    			// details are not cached yet, it is kept and retried on a later
				    			// packet.
				    			if (owner._qscdCorrelations[ix] != null) {
					    			Vector cv1=(Vector)owner._channelList.get(owner._qscdCorrelations[ix][0]);
					    			Vector cv2=(Vector)owner._channelList.get(owner._qscdCorrelations[ix][1]);
					    			ChDetails chd1=(ChDetails)owner._channelDetails.get(owner._qscdCorrelations[ix][0]);
					    			ChDetails chd2=(ChDetails)owner._channelDetails.get(owner._qscdCorrelations[ix][1]);
					    			
					    			if (cv1 != null && cv2 != null
					    			&& chd1 != null && chd2 != null) {
					    				int gix1=chd1._gix;
					    				int gix2=chd2._gix;
					    				if (owner._qscdGroups[gix1] != null
					    				&& owner._qscdGroups[gix2] != null ) {
						    				// Group number in the high four bits, slot number in
						    				// the low four: group index 2 and slot 1 give (3<<4)+2
						    				// = 50.
						    				qm.setChannelCode1(((gix1+1)<<4)+(chd1._cix+1));
						    				qm.setChannelCode2(((gix2+1)<<4)+(chd2._cix+1));
						    				// Do the correlation
						    				long sum=0,q1=0,q2=0;
						    				int cv1sz=cv1.size();
						    				int cv2sz=cv2.size();
						    				SMARTSData sd1i=(SMARTSData)cv1.get(cv1sz-1);
						    				SMARTSData sd2i=(SMARTSData)cv2.get(cv2sz-1);
						    				int rCount=Math.min(sd1i.getNSamples(),sd2i.getNSamples());
						    				double r;
					    					int sm1[]=sd1i.getSamples();
					    					int sm2[]=sd2i.getSamples();
						    				for (int ix2=0; ix2 < rCount; ix2++) {
					    						sum+=sm1[ix2]*(long)sm2[ix2];
					    						q1+=sm1[ix2]*(long)sm1[ix2];
					    						q2+=sm2[ix2]*(long)sm2[ix2];
						    				}
					    					// An all-zero block makes the denominator 0, so r is
					    					// NaN and the clamp leaves it NaN. The clamp covers
					    					// rounding just past ±1.
					    					r=(double)sum/Math.sqrt((double)q1*(double)q2);
					    					qm.setCorrelation(Math.max(Math.min(r,1.0),-1.0));
							    			qm.setDataTypeFlags(64);
							    			if (owner.isDebugMask(2)) {
							    				UserMsg.debug(getName() + "----");
							    				UserMsg.debug(getName() + ": " + sd1i.toString());
							    				UserMsg.debug(getName() + ": " + sd2i.toString());
							    				UserMsg.debug(getName() + ": Correlation " + Math.max(Math.min(r,1.0),-1.0));
							    			}
						    			} else {
						    				// A group of the correlated channels was dropped. Null the correlation definition.
						    				owner._qscdCorrelations[ix]=null;
						    			}
					    			} else {
					    				// Don't have valid data for the two queried channels. If either channel has no data
					    				// assume channels will not be returning data soon and null the correlation setting.
					    				if (cv1==null || cv2==null || cv1.size() <=0 || cv2.size() <=0) {
					    					// Channel and/or no data. Null the correlation
					    					owner._qscdCorrelations[ix]=null;
					    				}
					    			}
				    			}
				    			
				    			qm.setCRC(); // Must be last to commit data to packet image
	
				    			if (owner.isDebugMask(1)) {
				    				UserMsg.debug(getName() + ": " + qm.toString());
				    			}
									// Send it
									if (owner._hosts != null) {
										for (int ix2=0; ix2 < owner._hosts.length; ix2++) {
											// The same packet goes to every host on the one UDP
											// port, with the name resolved for each send. An
											// IOException skips the remaining hosts and storage
											// for this group.
											DatagramPacket dp=new DatagramPacket(qm.getPkt(),qm.getPktSize());
											dp.setAddress(InetAddress.getByName(owner._hosts[ix2]));
											dp.setPort(owner._qscdPort);
											owner._qscdSocket.send(dp);
										}
									}
									// Store packets
									synchronized (owner) {
									if (owner._storeData) {
										GMTCalendar gc=new GMTCalendar(containedTime);
										StringBuffer sb=new StringBuffer();
										sb.append("" + gc.get(Calendar.YEAR));
										// Calendar months count from 0, hence the +1.
										sb.append("" + Misc.itoa(gc.get(Calendar.MONTH)+1,2));
										sb.append("" + Misc.itoa(gc.get(Calendar.DATE),2));
										String mmdd=sb.toString();
		                // chd is the last channel looked up in the axis blocks, so its codes name
		                // the file. Network XX, station ABC and location 00 give
		                // XX_ABC00_YYYYMMDD.mma.
		                String fileName=owner._outputDir + chd._nwCode + "_" + chd._staCode + chd._locCode + "_" + mmdd + ".mma";
		                // Only one file is open at a time. Groups naming different files close and
		                // reopen it for each packet. An existing file is appended to, never
		                // truncated.
		                if (fileName.equalsIgnoreCase(owner._currentOpenFile)) {
		                  // Same file
		                  if (owner._outputStream==null) {
		                    boolean append=false;
		                    if (new File(fileName).exists())
		                      append=true;
		                    owner._outputStream=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName,append)));
		                    owner._currentOpenFile=fileName;
		                  }
		                } else {
		                  // Active file is different from file to be opened
		                  if (owner._outputStream!=null) {
		                    owner._outputStream.flush();
		                    owner._outputStream.close();
		                    owner._outputStream=null;
		                  }
		                  boolean append=false;
		                  if (new File(fileName).exists())
		                    append=true;
		                  owner._outputStream=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName,append)));
		                  owner._currentOpenFile=fileName;
		                }
		                if (owner._outputStream != null)
		                	owner._outputStream.write(qm.getPkt(),0,qm.getPktSize());
									}
									}
								} catch (IOException e) {
									System.out.println("e2:" + e.toString());
								}
		    			}
		    		}
		    	}
    		}

    		// Reset last nominal time
    		owner._lastNominalTime=0;
    		if (sd != null)
    			owner._lastNominalTime=sd.getNominalStartTime();
    	}
    	// If this SD is left over, place in vector.
    	if (sd != null)
		    v.add(sd);
	    // Keeps the buffer at most _qscdWindow blocks by dropping the oldest.
	    if (v.size() > owner._qscdWindow)
	    	v.removeElementAt(0);
    }
  }
}
