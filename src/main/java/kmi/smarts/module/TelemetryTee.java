/*
 * Tees digitizer data arriving at this module out to one TCP client and to a waveform-viewer
 * broadcast channel. Each arrival in onArrival is optionally run through a per-channel IIR filter.
 * It is then handed to the base class when the client has selected its channel, and queued for
 * ArrivalThread while a viewer session is active. onTxDataAvailable drains the base buffer to the
 * client as binary records or as text lines. onRxDataAvailable assembles newline-terminated
 * commands that pause, resume, clear or reselect channels. onBroadcast receives viewer settings
 * that ArrivalThread turns into scaled point lists, which it broadcasts back.
 */
package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.seismic.IIRFilterImpl;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.TelemetryBase;
import kmi.tools.DataConnection;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Holds client-session state (pause, channel selection, output mode) and viewer state (screen
 * size, channel names, per-channel packet history) that the module callbacks and ArrivalThread
 * share.
 */
public class TelemetryTee extends TelemetryBase {

    /**
     * Each command constant is the index of its word in _COMMANDS, so the two lists must stay in
     * the same order.
     */
    private static final int _EXIT_CMD          = 0;
    private static final int _PAUSE_CMD         = 1;
    private static final int _RESUME_CMD        = 2;
    private static final int _CLEARBUF_CMD      = 3;
    private static final int _SETDIGCHAN_CMD    = 4;
    private static final int _ADDDIGCHAN_CMD    = 5;
    private static final int _DELDIGCHAN_CMD    = 6;
    private static final int _SETJSWFV_CMD    = 7;
    /**
     * When true, onTxDataAvailable sends comma-separated text lines instead of binary records;
     * onConnect resets it to false.
     */
    private boolean isJSWFV             = false;
    
    /**
     * Matched case-insensitively, because strToCmdNumber lowercases the incoming word before
     * comparing.
     */
    private static final String[] _COMMANDS = {
        "exit",         "pause",
        "resume",       "clearbuf",
        "setdigchan",   "adddigchan",
        "deldigchan",   "setjswfv"
    };

    /**
     * Terminates the greeting line that onConnect sends.
     */
    private static final String _CRLF     = "\r\n";

    /**
     * Set by the clearbuf command and consumed on the next onTxDataAvailable call, which then
     * discards the buffer instead of sending it.
     */
    private boolean             _clearBuffer = false;
    /**
     * While paused, buffered data is held, not sent or dropped; only the resume command clears
     * this.
     */
    private boolean             _pause       = true;     // Default is to pause
    /**
     * Accumulates one command line; onRxDataAvailable resets _rxIndex to zero when it reaches the
     * buffer length.
     */
    private byte[]              _rxBuf       = new byte[2048];
    private DataOutputStream    _dataOutStream = null;
    /**
     * Keys are lowercased channel names, or "*" to select every channel; values are unused
     * placeholders.
     */
    private Hashtable           _digitizerChSelect = new Hashtable();
    /**
     * Unique ids already registered, so calibration values are published at most once per channel.
     */
    private Hashtable           _knownChannels     = new Hashtable();

    /**
     * Only published to HostServices in onCreate; MinBitLevel and Diagnostics below are handled
     * the same way.
     */
    private int                 _maxTxChannels = 0;
    private int                 _minBitLevel   = 15;
    private int                 _nActiveChannels = 0;
    /**
     * Upper bound on the number of channels onArrival will register in _knownChannels; filled in
     * onInit.
     */
    private int                 _nLiveChannels = 0;
    private int                 _rxIndex       = 0;
    private int                 _writeCount    = 0;
    private String              _diagnostics   = null;
    private boolean             _filtered = false;
	private String              _coefficients = null;
	private Hashtable           _filters = null;
	/**
	 * Guards replacement of _chanVector and _dataArray in onBroadcast against ArrivalThread
	 * reading them in arrivalHandler.
	 */
	private final Object        _wfvLock = new Object();
	private double[]            _wfvCoefficients = null;
	private StringBuffer        _txBuf = new StringBuffer(2048);
	
	//WaveForm variables
	private Vector		_chanVector = null;
	/**
	 * Screen width and height are the viewer's values minus a 20-pixel margin; _timewidth is the
	 * most packets kept per viewed channel.
	 */
	private int			_scrwidth = 0;
	private int			_scrheight = 0;
	private int			_timewidth = 0;
	/**
	 * One packet history per entry of _chanVector, matched by index.
	 */
	private Vector[]	_dataArray = null;
	/**
	 * Deadline in milliseconds for the viewer session; -1 means no session, and viewer messages
	 * push it 10 seconds ahead.
	 */
	private long		_inactivityTimer = -1;
	/**
	 * When true, the viewer graph uses 70% of the screen width instead of 90%.
	 */
	private boolean		_wfvZoom = false;

    /**
     * Started at the end of onCreate; it consumes _incomingDataVector.
     */
    private ArrivalThread   _arrivalThread = new ArrivalThread(this, "TTArrivals");
    
    /**
     * Queue from onArrival to ArrivalThread. It is created in onCreate, and onArrival checks it
     * for null before adding.
     */
    protected Vector _incomingDataVector = null;

    /**
    * Thread to handle the incoming data arrivals.
    */
    protected static class ArrivalThread extends Thread {
        /**
         * The module whose quit state, queue and viewer fields this thread reads and writes.
         */
        private final TelemetryTee owner;

        public ArrivalThread(TelemetryTee owner, String threadName) {
            super(threadName);
            this.owner = owner;
        }

        /**
         * Works only while the owner is enabled. An exception ends the inner loop, is logged
         * unless the module is quitting, and the outer loop then resumes polling.
         */
        public void run() {
            while (!owner.isQuit() && !isShutdownPending()) {
                if (owner.isEnabled()) {
                    try {
                        while (!owner.isQuit() && !isShutdownPending()) {
                            // Handles packets oldest first, removing each one only after its
                            // handler returns.
                            while (owner._incomingDataVector.size() > 0) {
                            	arrivalHandler((SMARTSData)owner._incomingDataVector.elementAt(0));
                            	owner._incomingDataVector.removeElementAt(0);
                            }
                            // Polls every 200 ms, so viewer updates can lag arrivals by up to that
                            // interval.
                            Misc.sleep(200);
                            // wait to avoid CPU spinning.
                        }
                    }
                    catch(Exception e) {
                        if (!owner.isQuit()) {
                            UserMsg.log(getName() + ": " + e.getMessage());
                        }
                    }
                }
                Misc.sleep(200);
            }
        }
		    
		/**
		 * Appends one packet to the history of each viewed channel whose name matches. It then
		 * rebuilds that channel's samples into screen coordinates and broadcasts a PDAWFVDATA
		 * block with ten arguments: name, unique id, mode, x list, y list, min, max, mean and rms.
		 */
		public void arrivalHandler(SMARTSData obj) {
			// No viewer session is active, so the packet is ignored.
			if (owner._inactivityTimer==-1) return;
			// The deadline has passed without a zoom, extend or params message, so the session is
			// torn down and later packets return at the first check.
			if (owner._inactivityTimer<System.currentTimeMillis()) {
				// viewer went quiet: drop the buffered waveforms
				if (owner._chanVector!=null) {
					for (int n=0;n<owner._chanVector.size();n++) {
						if (owner._dataArray!=null) {
							if (owner._dataArray[n]!=null) {
								while (owner._dataArray[n].size()>0) {owner._dataArray[n].removeElementAt(0);}
							}
							owner._dataArray[n]=null;
						}
					}
				}
				owner._chanVector=null;
				owner._inactivityTimer=-1;
				owner._wfvZoom=false;
				return;
			}
			// A session can be active with no channel list, for example after a zoom message
			// arrives on its own.
			if (owner._chanVector==null) return;
			synchronized (owner._wfvLock) {
				Parameters p = RuntimeParams.getParams();
				StringBuffer b = new StringBuffer(32);
				// Builds the name NETWORK_STATION_ID[_LOCATION] from per-channel parameters.
				// Network and station fall back to NetworkId and SMARTSId, and to "UNK" when those
				// are missing.
				b.append(p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NetworkCode",				"sta",obj.getDigitizerId()),"ch","" + obj.getChNumber()),p.getValue("NetworkId","UNK")).toUpperCase());
				b.append('_');		
				b.append(p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.StationCode",				"sta",obj.getDigitizerId()),"ch","" + obj.getChNumber()),p.getValue("SMARTSId","UNK")).toUpperCase());
				b.append('_');		
				b.append(p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id",							"sta",obj.getDigitizerId()),"ch","" + obj.getChNumber()),"UNK").toUpperCase());
				String tmp = p.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode",			"sta",obj.getDigitizerId()),"ch","" + obj.getChNumber()));
				if (tmp!=null) {		
					b.append('_');		
					b.append(tmp.toUpperCase());
				}
				// The name is uppercased, and the comparison below is case-sensitive, so viewer
				// channel names must be sent in uppercase to match.
				String target = b.toString();
				for (int n=0;n<owner._chanVector.size();n++) {
					if (!target.equals(((String)owner._chanVector.get(n)))) continue;
					if (owner._dataArray==null) continue;
					if (owner._dataArray[n]==null) { continue; }
					// Each history keeps at most _timewidth packets. For example, with width=30
					// the 31st packet pushes out the first.
					owner._dataArray[n].add(obj);
					if (owner._dataArray[n].size()>owner._timewidth) {
						owner._dataArray[n].removeElementAt(0);
					}
					// compute parms
					int min = Integer.MAX_VALUE;
					int max = -Integer.MAX_VALUE;
					int nSamples = 0;
					// Concatenates the samples of every packet in the history into one array for
					// the statistics and plotting below.
					for (int x=0;x<owner._dataArray[n].size();x++) { nSamples+=((SMARTSData)owner._dataArray[n].get(x)).getNSamples(); }
					int[] data = new int[nSamples];
					int nn = 0;
					for (int x=0;x<owner._dataArray[n].size();x++) {
						SMARTSData tt = (SMARTSData)owner._dataArray[n].get(x);
						int[] iData = tt.getSamples();
						for (int z=0;z<tt.getNSamples();z++) {
							data[nn++] = iData[z];
						}
					}
					DataSet sigdata = new DataSet(data);
					min = (int)sigdata.minPeak();
					max = (int)sigdata.maxPeak();
					// The graph is centred on the midpoint of the peaks. For example, min -400 and
					// max 600 give c = 100, so every sample is plotted as its offset from 100.
					double c = (max+min)/2.0;
					double m = sigdata.mean();
					double r = sigdata.rms();
					Parameters parms = new Parameters();
					parms.setValue("Argc","10");
					parms.setValue("Argv0","PDAWFVDATA");
					parms.setValue("Argv1",target);//channel name
					parms.setValue("Argv2",obj.getUniqId());//channel unique id
				
					//width of data available
					int nnSamples = owner._timewidth * obj.getSPS(); 
				
					//width of graph to draw
					int graphwidth = (int)(owner._scrwidth * 0.9); 
					// The zoom setting only narrows the graph width; the vertical scale is
					// unchanged.
					if (owner._wfvZoom==true) { graphwidth= (int)(owner._scrwidth * 0.70); }
							
					// Scales peak-to-peak onto 95% of one channel's share of the screen height.
					// For example, scrheight 280 with 2 channels gives 280/2 = 140, 0.95 × 140 =
					// 133, and with max-min = 1000 a multiplier of 0.133.
					double multiplier = (double)((int)(owner._scrheight/owner._chanVector.size()*0.95)) / (max-min);
					double xstep = 0;
				
					// nnSamples is _timewidth times this packet's SPS. When that exceeds the pixel
					// width, samples are grouped into slots and each slot emits one min/max pair.
					if (nnSamples > graphwidth) {//compress
						// each output point carries the min and max of one slot of samples
						parms.setValue("Argv3", "compress");
						// For example, 3000 samples over a width of 342 pixels give a step of
						// about 8.77. Points are emitted when the slot counter reaches 8, then 17,
						// 26 and so on, each pair covering the samples since the previous point.
						double samplestep = (double)nnSamples / (double)graphwidth ;
						StringBuffer xbuf = new StringBuffer(); 
						StringBuffer ybuf = new StringBuffer(); 
						double nextpos = samplestep;
						int nextslot = (int)nextpos;
						int slot = 0;	
						double minslot = Double.MAX_VALUE;
						double maxslot = -Double.MAX_VALUE; 
						double temp=0;
						for (int idx=0;idx<nn;idx++) {
							temp =(data[idx]-c);
							if (temp>maxslot) maxslot=(temp);
							if (temp<minslot) minslot=(temp);
							if (slot >= nextslot) {
								if (xbuf.length()!=0) { xbuf.append(","); ybuf.append(","); }
								xbuf.append((int)(minslot*multiplier));
								// When a slot's min and max scale to the same pixel, the max is
								// raised by one so the drawn segment has visible height.
								if ((int)(minslot*multiplier)==(int)(maxslot*multiplier)) { ybuf.append(((int)(maxslot*multiplier))+1); }
								else ybuf.append((int)(maxslot*multiplier));
								minslot=Double.MAX_VALUE;							
								maxslot=-Double.MAX_VALUE;							
								nextpos+=samplestep;
								nextslot = (int)nextpos;
							}
							// Samples after the last slot boundary are not emitted.
							slot++;
						}
						parms.setValue("Argv4",xbuf.toString());
						parms.setValue("Argv5",ybuf.toString());
					} else {//literal				
						parms.setValue("Argv3","literal");
						// Spreads the samples across the graph. For example, a width of 342 pixels
						// with 200 samples gives xstep 1.71, placing sample 10 at x = 17.
						xstep = (double)graphwidth/nnSamples;
						int slot = 0;	
						double temp=0;
						StringBuffer xbuf = new StringBuffer(); 
						StringBuffer ybuf = new StringBuffer(); 
						for (int idx=0;idx<nn;idx++) {
							temp =(data[idx]-c);
							if (ybuf.length()!=0) { xbuf.append(","); ybuf.append(","); }
							xbuf.append((int)(slot*xstep));
							ybuf.append((int)(temp*multiplier));
							slot++;
						}
						parms.setValue("Argv4",xbuf.toString());
						parms.setValue("Argv5",ybuf.toString());
					}  
				
					// Min and max are the raw peaks, before centring or scaling.
					parms.setValue("Argv6",min+"");
					parms.setValue("Argv7",max+"");
					parms.setValue("Argv8",m+"");
					parms.setValue("Argv9",r+"");
					// Sent once per matching viewer channel for every packet that arrives.
					SMARTSModule.broadcast(parms);
				}
			} 		    
		}
    }

    /**
    * Called on task startup
    */
    protected void onCreate() throws SMARTSException {
        // Base setup must run first, because getConfig and the base fields are used immediately
        // afterwards.
        super.onCreate();
        setReadyForShutdown();
        
        // The defaults apply when a key is absent: 24 channels, 15 bits, and empty diagnostics.
        _maxTxChannels = getConfig().getInt     ("MaxTxChannels", 24);
        _minBitLevel   = getConfig().getInt     ("MinBitLevel",   15);
        _diagnostics   = getConfig().getValue   ("Diagnostics",   "");
        _filtered	   = getConfig().getBoolean ("Filtered",false);
        _coefficients  = getConfig().getValue("Coefficients",null);

		// Filters are kept per channel unique id and created lazily on first use.
		_filters = new Hashtable();

        // Filtering needs a coefficients file that exists; otherwise the Filtered option is
        // ignored.
        if ((_coefficients==null) || (!new File(_coefficients).exists())) _filtered=false;

        // Reads the file twice: the first pass counts the coefficients so the array can be sized,
        // and the second pass parses them.
        if (_filtered) {
        	int i=0;
        	try {
		        BufferedReader tmp = new BufferedReader(new FileReader(_coefficients));
				// Lines starting with ";" are comments, and blank lines are skipped, so only value
				// lines are counted.
				while (true)  {
					String ll = tmp.readLine();
					if (ll==null) break;
					ll = ll.trim();
					if (ll.startsWith(";")) continue;
					if (ll.length()>0) i++;
				}
				tmp.close();
				// The second pass uses the same skip rules, so it fills exactly the number of
				// entries counted in the first pass.
				_wfvCoefficients = new double[i];
		        tmp = new BufferedReader(new FileReader(_coefficients));
		        i = 0;
				while (true)  {
					String ll = tmp.readLine();
					if (ll==null) {
						tmp.close();
						break;
					}
					ll = ll.trim();
					if (ll.startsWith(";") || ll.length()<=0) continue;
					_wfvCoefficients[i] = Misc.atod(ll);
					i++;
				}
        	} catch (IOException t) {
        		// A read failure disables filtering entirely rather than running with a partial
        		// coefficient set.
        		UserMsg.error("WFV: Problems reading coefficients file");
        		_filtered = false;
        	}
        }

        // Until a client connects, every channel is selected; onConnect clears this selection.
        setDigitizerChList("*");// send all data by default

        // Publishes the display flags once at startup; onArrival republishes them whenever the
        // configuration changes.
        rereadDynamicParameters(); 
        
        // Publish port and settings in HostServices
        RuntimeParams.appendParam("HostServices", getClassName() + ":" + _tcpPort);
        // Advertises the module's settings to other services through the HostServices parameter.
        RuntimeParams.appendParam("HostServices", "MinBitLevel:"   + _minBitLevel);
        RuntimeParams.appendParam("HostServices", "MaxTxChannels:" + _maxTxChannels);
        RuntimeParams.appendParam("HostServices", "Diagnostics:"   + _diagnostics); 

        // The queue is created before the thread starts, so the thread never polls a null queue.
        _incomingDataVector = new Vector();
        new Thread(_arrivalThread).start();
    }

    /**
     * Each flag is published as 1 when true and 0 otherwise; SinglePane defaults to true and the
     * others to false.
     */
    protected void rereadDynamicParameters() {
        int value = 0;
        if (getConfig().getBoolean("Negative", false)) value = 1;
        RuntimeParams.appendParam("HostServices", "Negative:" + value);

        value = 0;
        if (getConfig().getBoolean("SinglePane", true)) value = 1;
        RuntimeParams.appendParam("HostServices", "SinglePane:" + value);

        value = 0;
        if (getConfig().getBoolean("RealTimeFFT", false)) value = 1;
        RuntimeParams.appendParam("HostServices", "RealTimeFFT:" + value);
    }

    /**
    * Set digitizer channels from the user command buffer. Format is:
    * SetDigChan ch1 ch2 ch3
    */
    private void setDigitizerChList(String userStr) {
        // Replaces the whole selection rather than merging into it.
        _digitizerChSelect.clear();
        // Always add new channels from the string they passed
        StringTokenizer st ;
	    // Channels may be separated by commas or spaces. For example, "SetDigChan A1,B2" selects
	    // "a1" and "b2".
	    st = new StringTokenizer(userStr, ", ");
	    String token;                       // Current token
	    while(st.hasMoreTokens()) {
		    token = st.nextToken();
		    token = token.toLowerCase();
		    // Skips the command word itself, which is also how "*" from onCreate passes through
		    // unchanged.
		    if (!token.equals(_COMMANDS[_SETDIGCHAN_CMD]))
	            _digitizerChSelect.put(token, "");     // Overwrites old channel names
	    }
	}

    /**
    * Switches transmission to the text format of the JavaScript waveform viewer.
    */
    private void setJSWaveFormViewer(String userStr) {
		// The argument is not used: any setjswfv command switches the output to text until the
		// next connection.
		isJSWFV=true;
	}

    /**
    * Add a digitizer channel from the user command buffer. Format is:
    * adddigchan CH
    */
    private void addDigitizerCh(String userStr) {
        StringTokenizer st;
	    st = new StringTokenizer(userStr, ", ");
	    String token;                       // Current token
	    // Only the first channel after the command word is used, and any further tokens are
	    // ignored.
	    if(st.countTokens() >= 2) {         // Command word plus a channel
		    st.nextToken();                 // Just skipping over the command word
		    token = st.nextToken();
		    token = token.toLowerCase();
	        _digitizerChSelect.put(token, "");     // Overwrites old channel names
            // A repeated add of a channel that is already selected still increments the counter.
            _nActiveChannels++;
	    }
	}

    /**
    * Delete a digitizer channel from the user command buffer. Format is:
    * deldigchan CH
    */
    private void delDigitizerCh(String userStr) {
        StringTokenizer st;
	    st = new StringTokenizer(userStr, ", ");
	    String token;                       // Current token
	    if(st.countTokens() >= 2) {         // Command word plus a channel
		    st.nextToken();                 // Just skipping over the command word
		    token = st.nextToken();
		    token = token.toLowerCase();
	        // Removing a name that is not selected changes nothing, and the counter never drops
	        // below zero.
	        _digitizerChSelect.remove(token);
            if (_nActiveChannels > 0) _nActiveChannels--;
	    }
	}

    /**
    * Called when user module comes online. In general we should not depend on
    * any calling until this is called.
    */
    protected void onInit() {
        super.onInit();
        // Sets the cap on how many channels onArrival registers calibration for.
        _nLiveChannels = getLiveChannels();
    }

    /**
    * Hook method to broadcast incoming messages.
    * @param parm Message parameter block.
    */
    protected void onBroadcast(Parameters parm) {

        // Argv0 names the viewer message type; other broadcasts fall through all three checks.
        String argv0 = parm.getValue("Argv0","none");
		if (argv0.equalsIgnoreCase("PDAWFVPARAMS")) {
			// Argv1 holds "&"-separated key=value pairs, for example
			// "scrwvar=400&scrhvar=300&width=30&NET_STA_HHZ=on".
			StringTokenizer tmp = new StringTokenizer(parm.getValue("Argv1","none"),"&");
			//get screen height and window
			synchronized(_wfvLock) { 
				// Defaults used when the viewer omits a size; screen sizes it does send are
				// reduced by 20.
				_scrwidth = 100;
				_scrheight = 100;
				_timewidth = 30;
				_chanVector = new Vector();
				while (tmp.hasMoreTokens()) {
					String s = tmp.nextToken();
					StringTokenizer l = new StringTokenizer(s,"=");
					// Pairs without exactly one "=" are skipped.
					if (l.countTokens()!=2) continue;
					String v1 = l.nextToken();
					String v2 = l.nextToken();

					// Screen width and height are stored minus a 20-pixel margin, so scrwvar=400
					// gives a width of 380.
					if (v1.equalsIgnoreCase("scrwvar")) { _scrwidth  = Misc.atoi(v2)-20;continue; }
					if (v1.equalsIgnoreCase("scrhvar")) { _scrheight = Misc.atoi(v2)-20;continue; }
					if (v1.equalsIgnoreCase("width"))   { _timewidth = Misc.atoi(v2);continue;}
					// Any other key whose value is "on" is treated as a channel name to plot;
					// other values are ignored.
					if (v2.equalsIgnoreCase("on")) { _chanVector.add(v1); }
				}
				// get channel list and create dataset
				_dataArray = new Vector[_chanVector.size()];
				// Fresh, empty histories are created, so a new params message discards everything
				// buffered before it.
				for (int n=0;n<_chanVector.size();n++) { 
					_dataArray[n] = new Vector();
				}
			}
			// A params message resets zoom and opens or renews the 10-second session window.
			_wfvZoom = false;
			// This deadline is what makes arrivalHandler start processing packets.
			_inactivityTimer = System.currentTimeMillis() + 10000;
		}

		// Changes zoom and also counts as viewer activity.
		if (argv0.equalsIgnoreCase("PDAWFVZOOM")) {
			_wfvZoom = parm.getBoolean("Argv1",false);
			_inactivityTimer = System.currentTimeMillis() + 10000;
		}

		// A keep-alive that only pushes the deadline out.
		if (argv0.equalsIgnoreCase("PDAWFVEXTEND")) {
			_inactivityTimer = System.currentTimeMillis() + 10000;
		}
    }

    /**
    * Hook method to handle digitizer data arrivals. If the channel hasn't
    * been seen and we've not discovered config information for it then
    * try to discover some stuff
    */
    protected final void onArrival(String senderName, SMARTSData chData) {
        // Packets with channel number zero or below are never forwarded or queued; they only
        // trigger the configuration check.
        if (chData.getChNumber() <= 0) {
            // Check for dynamic parameter change every new data arrival
            if (isConfigChanged())
                rereadDynamicParameters();
            return;
        }

        // Registration stops once as many channels as getLiveChannels reported have been seen.
        if (_knownChannels.size() < _nLiveChannels) {
            // Publishes calibration once per unique id on its first arrival.
            if (!_knownChannels.containsKey(chData.getUniqId())) {
                _knownChannels.put(chData.getUniqId(), "");
                // Get calibration from channel info if we've got it
                int CPV = getHardwareConfig().getInt(
                            chData.getUniqId() + ".FullScaleADCCounts", 1);
                // CPV is counts per volt. For example, 1000 full-scale counts over 2.0 full-scale
                // volts publishes 500.0; the defaults of 1 and 1.0 give 1.0.
                double FS = getHardwareConfig().getDouble(
                            chData.getUniqId() + ".FullScale", 1.0);
                // Channels flagged as SOH get no CPV or SNS entries.
                if (!RuntimeParams.getParams().getBoolean(
                            chData.getUniqId() + ".SOH" ,false)) {
	                // Published as "CPV.<uniqId>:<value>", with a matching "SNS.<uniqId>" entry
	                // whose sensitivity defaults to 1.25.
	                RuntimeParams.appendParam("HostServices", "CPV." +
	                                      chData.getUniqId() + ":" +
                                    (CPV /
                                    FS));
	                RuntimeParams.appendParam("HostServices", "SNS." +
	                                      chData.getUniqId() + ":" +
                                    getHardwareConfig().getDouble(
                                    chData.getUniqId() + ".Sensitivity" ,
                                    1.25));
                }
            }
        }

        SMARTSData wrk = null;

        // Packets at 1 sample per second or less bypass the filter even when filtering is on.
        if ((_filtered) && (chData.getSPS()>1)) {
	        // Filtered samples go into a clone, so chData itself is not passed on with filtered
	        // values.
	        wrk = (SMARTSData)chData.clone();
        	// One filter is kept per unique id, so its state carries over from each packet to the
        	// next of the same channel.
        	IIRFilterImpl filter = (IIRFilterImpl)_filters.get(chData.getUniqId());
        	// A filter is created on the channel's first filtered packet, using the coefficients
        	// read in onCreate.
        	if (filter==null) {
				filter = new IIRFilterImpl(0);
	        	filter.setCoefficients(_wfvCoefficients,1);
	        	_filters.put(chData.getUniqId(), filter);
	        }

			int nSamples   = chData.getNSamples();
			int[] iSamples = chData.getSamples();                   // data
			int[] xSamples = new int[nSamples];
			int n;                                  // Sample counter

			// Each sample is pushed through the filter and its output taken, in order.
			for(n=0; n < nSamples; n++) {
				filter.filter(iSamples[n]);
				xSamples[n] = filter.filtered();
			}
	        wrk.setSamples(xSamples,nSamples);
	        
	        // Forwarded for transmission when all channels are selected or this channel's unique
	        // id is a selection key.
	        if(_digitizerChSelect.containsKey("*")) {
	            super.onArrival(senderName, wrk);
	        } else 
	            if(_digitizerChSelect.containsKey(wrk.getUniqId())) {
	            super.onArrival(senderName, wrk);
	        }
	        
	        // Queued for the viewer only during an active session and only when the packet holds
	        // samples.
	        if(_inactivityTimer!=-1) {
	    		if(wrk.getNSamples() > 0) {
				    if (_incomingDataVector!=null)_incomingDataVector.add(wrk);
	        	}
	        }
	        
        } else {
	        // The unfiltered path applies the same selection and queueing rules to the original
	        // packet.
	        if(_digitizerChSelect.containsKey("*")) {
	            super.onArrival(senderName, chData);
	        } else 
	            if(_digitizerChSelect.containsKey(chData.getUniqId())) {
	            super.onArrival(senderName, chData);
	        }
	        
	        // Viewer queueing here depends only on the timer, not on the client's channel
	        // selection.
	        if(_inactivityTimer!=-1) {
	    		if(chData.getNSamples() > 0) {
				    if (_incomingDataVector!=null)_incomingDataVector.add(chData);
	        	}
	        }         
        }
        
        // Check for dynamic parameter change every new data arrival
        if (isConfigChanged())
            rereadDynamicParameters();
    }

    /**
    * Called when the data buffer has data available for transmission.
    */
    protected void onTxDataAvailable() throws IOException {

        // A pending clear takes priority over sending, even while paused.
        if(_clearBuffer) {
            _clearBuffer = false;
            chDataBufferClear();
            return;
        }

        // While paused, nothing is removed, so data keeps accumulating in the buffer.
        if(_pause) return;                          // Do nothing
        // Snapshots the count, so packets added during the loop wait for the next call.
        int ttl = chDataBufferNAvailable();
        // Stops early when shutdown is pending.
        for (int i=0; (i<ttl) && !isShutdownPending(); i++) {
            // The mode is checked per packet, so a setjswfv command takes effect from the next
            // packet.
            if (!isJSWFV) {
	        	SMARTSData chd = chDataBufferGet(i);
	            if (isDebugMask(8)) System.out.println("TX: " + chd.getUniqId());
	            // Binary mode delegates the record layout to SMARTSData.write.
	            chd.write(_dataOutStream);
	            Thread.yield();
        	} else {
	        	SMARTSData chd = chDataBufferGet(i);
	            StringBuffer buffer = new StringBuffer();
	        	// A text line is
	        	// "uniqId,sps,fullScaleCounts,fullScaleVolts,sensitivity,soh,s1,s2,...", ending
	        	// with a newline.
	        	buffer.append(chd.getUniqId() + "," + chd.getSPS() + ",");
	        	Parameters p = RuntimeParams.getParams();
				// Calibration comes from the station and channel parameters; the defaults are
				// 0x800000 counts, 2.5 V, 1.25 sensitivity and SOH false.
				double fullscale = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts","sta",chd.getDigitizerId()),"ch",chd.getChNumber()+""),(double)0x800000);	
				double fullscalev = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale","sta",chd.getDigitizerId()),"ch",chd.getChNumber()+""),2.5);	
				double sensitivity = p.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity","sta",chd.getDigitizerId()),"ch",chd.getChNumber()+""),1.25);	
				boolean soh = p.getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH","sta",chd.getDigitizerId()),"ch",chd.getChNumber()+""),false);	
	        	buffer.append((fullscale+","+fullscalev+","+sensitivity+","+soh+","));
	        	int[] data = chd.getSamples();
	        	// Samples are comma-separated with no trailing comma.
	        	for (int n=0;n<data.length;n++) { 
	        		buffer.append(data[n]); 
	        		if (n<data.length-1) buffer.append(",");
	        	}
	        	buffer.append("\n");
	            _dataOutStream.write(buffer.toString().getBytes());
	            Thread.yield();			
        	}
        }
        // The output stream is buffered, so this flush is what actually puts the batch on the
        // wire.
        _dataOutStream.flush();             // Make sure everything actually sent
        // Removes exactly the snapshot count, whether or not the loop ran to completion.
        chDataBufferRemoveOldest(ttl);
    }

    /**
    * Called the receive buffer has data available.
    */
    protected void onRxDataAvailable() throws IOException {
        // Processes only the bytes available now; a partial line stays in _rxBuf until more
        // arrive.
        int navail = nAvailable();
        byte tmp;
        for(int i=0; i<navail; i++) {
            tmp = (byte)read();
            // Because byte is signed, this keeps values 1 to 127, dropping NUL and any byte with
            // the high bit set.
            if(tmp > 0 && tmp < 128) {
                // Carriage returns are ignored, so both CRLF and LF line endings work.
                if (tmp == 13) continue;// Keep PC's happy
                if(tmp == 10) {         // LF?
                    // Empty lines are discarded without calling processCommand.
                    if(_rxIndex > 0) {
                        processCommand(new String(_rxBuf, 0, _rxIndex));
                    }
                    _rxIndex = 0;
                }
                else _rxBuf[_rxIndex++] = tmp;      // Append character
                // A line longer than the buffer is silently restarted from index zero, losing its
                // first part.
                if(_rxIndex >= _rxBuf.length) _rxIndex = 0; // Basic overrun protection
            }
        }
    }

    /**
    * Called with a new connection is established. This method sends out the
    * digitizer ids of any known channels to the new connection.
    */
    protected void onConnect() throws IOException {
        // Each connection starts paused, in binary mode, with nothing selected, so a client must
        // select channels and send resume before any data flows.
        _pause = true;
        isJSWFV = false;
        _digitizerChSelect.clear();
        _nActiveChannels = 0;

        // The greeting is "<SMARTSId>[:#<serial>] <uniqId>-<Id> ...", ending with CRLF. It lists
        // only channels registered so far, and Id falls back to "?".
        StringBuffer sBud = new StringBuffer();
        sBud.append(getHardwareConfig().getValue("SMARTSId", "Unk"));
        String tmp = RuntimeParams.getParams().getValue("SerialNumber");
        if(tmp != null) {
            sBud.append(":#");
            sBud.append(tmp);
        }
        sBud.append(' ');
        Enumeration e;
        // Add channel information
        String ch;
        e = _knownChannels.keys();
        while(e.hasMoreElements()) {
            ch = (String)e.nextElement();
            sBud.append(ch);
            sBud.append('-');       // Code-Id separator
            sBud.append(RuntimeParams.getParam(ch + ".Id", "?"));
            sBud.append(' ');
            if (isDebugMask(4)) System.out.println("onConnect(): " +
                                                   sBud.toString());
        }
        // The greeting is written unbuffered and flushed before the data stream is created.
        sBud.append(_CRLF);
        DataConnection dataCon = dataCon();
        if (dataCon != null) {
            dataCon.getOutputStream().write(sBud.toString().getBytes());
            dataCon.getOutputStream().flush();
            // All later transmissions go through this buffered stream, which stays null until a
            // connection has been made.
            _dataOutStream = new DataOutputStream(new BufferedOutputStream(dataCon.getOutputStream()));
        }
    }

    /**
    * Called when a client disconnects.
    */
    protected void onDisconnect() {
        // A disconnect pauses output so nothing is written to the closed connection.
        _pause = true;
        // Logs any unfinished command line before it is discarded.
        if(_rxIndex > 0) {
            UserMsg.debug(new String(_rxBuf, 0, _rxIndex));
        }
        _rxIndex = 0;
        // The selection is cleared again here, so stale choices do not carry over to the next
        // client.
        _digitizerChSelect.clear();
    }

    /**
    * Converts the word at the start of the unput string to an internal command
    * number.
    * @param s Input string
    * @return The command ID or -1 if the string didn't map to a command.
    */
    private int strToCmdNumber(String s) {
        // Splits only on spaces, so a command word followed directly by a comma is not recognised.
        StringTokenizer st = new StringTokenizer(s, " ");

        // An empty string yields no token and maps to -1.
        String token = st.hasMoreTokens() ? st.nextToken() : null;
        if(token != null) {
            token = token.toLowerCase();
            // The returned index equals the matching command constant; for example, "SetDigChan
            // a1" returns 4.
            for(int i = _COMMANDS.length-1; i >= 0; i--) {
                if(token.equals(_COMMANDS[i]))
                            return i;
            }
        }
        return -1;      // Command not recognized
    }
    /**
    * Processes an incoming command string
    * @param s Input command string
    */
    private void processCommand(String s) throws IOException {
        // Unrecognised commands produce -1, match no case, and are ignored.
        if (isDebugMask(4)) UserMsg.debug(getName() + ": " + s);
        switch(strToCmdNumber(s)) {
        // Sets pause, then throws, so the IOException propagates out of onRxDataAvailable to the
        // caller.
        case _EXIT_CMD:
            _pause = true;
            throw new IOException("Remote peer exit");
        case _PAUSE_CMD:
            _pause = true;
            break;
        case _RESUME_CMD:
            _pause = false;
            break;
        case _CLEARBUF_CMD:
            _clearBuffer = true;
            break;
        case _SETDIGCHAN_CMD:
            setDigitizerChList(s);
            break;
        case _ADDDIGCHAN_CMD:
            addDigitizerCh(s);
            break;
        case _DELDIGCHAN_CMD:
            delDigitizerCh(s);
            break;
        case _SETJSWFV_CMD:
            setJSWaveFormViewer(s);
            break;
        }
    }
}
