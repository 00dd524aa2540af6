/*
 * Drives relay boards over a serial port or TCP socket by sending four-byte commands (device byte,
 * 'H' or 'L', channel byte, carriage return), switching relays when incoming channel samples pass
 * configured thresholds or when state-of-health, trigger or event conditions occur.
 * ReadConfiguration sizes the per-relay arrays, and the first data arrival then runs TriaxInit,
 * which opens the connection, parses each relay's channel map into mainChMap and the SOH/TRG/EVT
 * flags, sends the starting states and starts a TriaxAlarmThread. That thread drains the samples
 * queued by onArrival, reads the event counts kept by onBroadcast, and starts a FlipRelayThread
 * for each relay whose recorded direction differs from the one wanted. Command writes go through
 * txLock and the threadReady flag, while relayFlags and curRelaySetting record what each relay was
 * last told.
 */
package kmi.smarts.module;

import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SOHMonitor;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class TriaxAlarm extends SMARTSModule{

	
	private boolean inverseRelay = false;
	private int connectionType;
	private final int CR =  13 ; //carriage return
	private final String CHANNEL_HIGH = "H";
	private final String CHANNEL_LOW = "L";
	private final String CHANNEL_READ = "R";
	private final String CHANNEL_WRITE = "W";
	public int switchTime = 0xffff;
	public String[] deviceChannels = new String[448]; 
	// board address bytes: 'A'-'P' and 'a'-'p'
	public byte[] deviceList = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80,
							 97, 98, 99, 100,101,102,103,104,105,106,107,108,109,110,111,112};
	
	//corresponds to channels within each board; 'A'-'N'
	public byte[] channelList = new byte[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78};
	//relay direction byte sent to the board; 'H' (0x48) or 'L' (0x4c)
	public byte chDirection = 0x78;
	private String COM_PORT = null;
	private String IP_PORT = null;
	/**
	 * Sizes every per-relay array; with 14 channels per board, relays 1 to 14 use the first device
	 * byte and relays 15 to 24 the second.
	 */
	int maxRelays = 24;
	public String[] channelMap = null;
	public int chanMaps = 0;
	DataConnection _mainCon = null;
	/**
	 * Filled by onArrival on the caller's thread and drained front-first by the alarm thread;
	 * Vector's per-call synchronization keeps the add and remove calls from interleaving.
	 */
	Vector inputDataVector = new Vector();
	/**
	 * One row per threshold mapping, built in TriaxInit from chMapArray; relay numbers in column 0
	 * are 1-based.
	 */
	public int[][] mainChMap = null;
	int[] sampleData = null;
	Vector chMapArray = null;
	StringTokenizer cm = null;
	String tmpStr = "";
	StringTokenizer singleMap = null;
	SimpleSerialPort sp = null;
	SimpleSocket ip = null;
	String smartsID;
	int chNumber;
	/**
	 * Per-relay state as 1 for high and 0 for low; setInitRelays turns it into 'H' or 'L'
	 * commands.
	 */
	int[] curRelaySetting = null;
	/**
	 * Per-relay direction byte last commanded or about to be commanded; compared with the wanted
	 * direction to decide whether a flip thread is needed.
	 */
	public byte[] relayFlags = null;
	/**
	 * Seconds a flipped relay holds before being switched back; 0 leaves it switched.
	 */
	int Duration = 0;
	/**
	 * Incremented by onBroadcast and read by the alarm thread, hence volatile; lastEvtCnt and
	 * lastTrgCnt hold the values already acted on.
	 */
	volatile int evtCount = 0;
	int lastEvtCnt = 0;
	volatile int trgCount = 0;
	int lastTrgCnt = 0;
	int relayNum = 0;
	String triggerTime;
	byte deviceNum = 0x30;
	boolean alarmClear = false;
	/**
	 * Copy of the starting relay states taken at the end of TriaxInit, restored when an ALARM OFF
	 * broadcast arrives.
	 */
	int[] initRelaySet = null;
	int SOHcount = 0;
	byte channelNum = 0x30;
	boolean arrivalReady = false;
	int SOHStatus = 0;
	/**
	 * Columns are SOH, TRG and EVT; a 1 marks that relay as driven by that condition instead of by
	 * samples.
	 */
	int[][] SOHArray = null;
	SOHMonitor sohMon = null;
	int[] tmpIntArr = null;
	/**
	 * Slot per relay (index relay number minus 1) holding the flip thread currently working that
	 * relay, or null.
	 */
	FlipRelayThread[] threadArray = null;
	boolean invSOH = false;
	/**
	 * Shared flag that a writer clears while sending and sets again afterwards; writers wait until
	 * it is true.
	 */
	volatile boolean threadReady = true;
	/**
	 * Serializes whole four-byte commands so bytes from setInitRelays and different flip threads
	 * never interleave on the line.
	 */
	private final Object txLock = new Object();
	/**
	 * Identity of the current loop thread; a loop keeps running only while this still points at
	 * it.
	 */
	volatile TriaxAlarmThread alarmThread = null;


		// sets one relay and, when Duration > 0, flips it back after Duration seconds
		static class FlipRelayThread extends Thread {
		/**
		 * Four-byte command shared with the creator; the revert step edits byte 1 in place, which
		 * is safe because each caller builds a new array.
		 */
		byte[] tmpBuf;
		int tmpDur;
		int rNum;
		public boolean alarmClear;
		private final TriaxAlarm alarm;


		/**
		 * Registers itself in threadArray at relayNum - 1, replacing any earlier entry for that
		 * relay, so relayNum must lie in 1 to maxRelays.
		 */
		public FlipRelayThread(TriaxAlarm alarm, byte[] rBuf, int relayNum) {
			this.alarm = alarm;
			tmpBuf = null;
			tmpDur = 0;
			rNum = 0;
			alarmClear = false;

			tmpBuf = rBuf;
			tmpDur = alarm.Duration;
			rNum = relayNum;
			alarm.threadArray[rNum-1] = this;
		}

		public void run() {
			// Waits until no other writer has the flag cleared before even checking the
			// connection.
			while(this.alarm.threadReady == false){ Misc.sleep(20); }
			try {
				while(!this.alarm._mainCon.isConnected()){
					UserMsg.info("Triax Alarm Host Connection Problem.  Attempting reconnection before proceeding...");
					this.alarm._mainCon.disconnect();
					Misc.sleep(2000);
					this.alarm._mainCon.connect();
				}

				// Holding txLock for the whole command; stale bytes in the input stream are read
				// and thrown away first, 20 ms apart.
				synchronized (alarm.txLock) {
				while(this.alarm._mainCon.getInputStream().available()>0){
					Misc.sleep(20);
					this.alarm._mainCon.getInputStream().read();
				}
				
				while(this.alarm._mainCon.isTxReady() == false){ Misc.sleep(20); }
				alarm.threadReady = false;
						// The records are updated from the direction byte before sending, so
						// curRelaySetting becomes 1 for 'H' and 0 for 'L'.
						if(this.tmpBuf[1] == 0x48){
							alarm.relayFlags[this.rNum -1] = 0x48;
							alarm.curRelaySetting[rNum -1] = 1;
						}else if(tmpBuf[1] == 0x4c){
							alarm.relayFlags[this.rNum -1] = 0x4c;
							alarm.curRelaySetting[rNum -1] = 0;
						}

				// Bytes go out one at a time with a flush and a 20 ms gap, so a command takes at
				// least 80 ms.
				for(int i = 0; i < 4; i++){

				alarm._mainCon.getOutputStream().write(tmpBuf[i]);
				alarm._mainCon.getOutputStream().flush();
				Misc.sleep(20);
				}
				alarm.threadReady = true;
				}

							// Duration is read live from the module, so a reconfiguration during
							// the wait changes the hold; with Duration 5 the loop sleeps in 500 ms
							// steps for about 5000 ms.
							if(alarm.Duration > 0){
								long curT = System.currentTimeMillis();
							while(System.currentTimeMillis() < (curT + (alarm.Duration * 1000))){
								Misc.sleep(500);
									if (alarmClear){
									}
							}
									// The revert is a second locked command with the direction
									// byte inverted, and it keeps relayFlags and curRelaySetting
									// in step with what is sent.
									synchronized (alarm.txLock) {
									while(this.alarm._mainCon.isTxReady() == false){ Misc.sleep(20); }

									if(tmpBuf[1] == 0x48){
										tmpBuf[1] = 0x4c;
										alarm.relayFlags[this.rNum -1] = 0x4c;
										alarm.curRelaySetting[this.rNum -1] = 0;
										for(int i = 0; i < 4; i++){
											while(alarm.threadReady == false){ Misc.sleep(20); }
			
											alarm.threadReady = false;

											alarm._mainCon.getOutputStream().write(tmpBuf[i]);
											alarm._mainCon.getOutputStream().flush();
												Misc.sleep(20);
											alarm.threadReady = true;
										}
										}else if(tmpBuf[1] == 0x4c){
										tmpBuf[1] = 0x48;
										alarm.relayFlags[this.rNum -1] = 0x48;
										alarm.curRelaySetting[this.rNum -1] = 1;
											for(int i = 0; i < 4; i++){
												while(alarm.threadReady == false){ Misc.sleep(20); }
			
												alarm.threadReady = false;
												alarm._mainCon.getOutputStream().write(tmpBuf[i]);
												alarm._mainCon.getOutputStream().flush();
													Misc.sleep(20);
												alarm.threadReady = true;
											}
										}
									}

							}
					}catch(Exception e){
					// a send cut short leaves the flag cleared: set it again, else every writer waits on it
					alarm.threadReady = true;
					UserMsg.info("Triax Alarm Unable to Connect to Host.  Exception in flip relay thread: " + e.getMessage());
					UserMsg.error("Triax Alarm Unable to Connect to Host.  Exception in flip relay thread: " + e.getMessage());
					Misc.sleep(2000);
				}
			// The slot is freed whether the thread finished or failed, so the relay's entry no
			// longer points at a dead thread.
			alarm.threadArray[rNum - 1] = null;
	}
				}

			/**
			 * Only allocates and resets per-relay state; the connection is opened later by the
			 * first arrival.
			 */
			protected void onCreate() throws SMARTSException {
				ReadConfiguration();
			}

			protected final void onArrival(String tag, SMARTSData data) {
				// ReadConfiguration clears arrivalReady, so the first arrival after a
				// reconfiguration runs TriaxInit again; that call blocks the arrival until the
				// connection is up.
				if (!arrivalReady){
					arrivalReady = true;
					TriaxInit();
				}
				inputDataVector.add(data);
			}

			protected void onBroadcast(Parameters parms) {

				// A disabled module ignores all broadcasts, so counts stop advancing.
				if (!isEnabled()) return;
				String tmpArgv0 = parms.getValue("Argv0","");
				String tmpArgv1 = parms.getValue("Argv1","");
				// EVENTSTART advances trgCount and EVENTEND advances evtCount; the alarm thread
				// compares these with its last seen values.
				if (tmpArgv0.equalsIgnoreCase("NOTIFY")){
					tmpArgv1 = parms.getValue("Argv1","");
					if (tmpArgv1.equalsIgnoreCase("EVENTSTART")){
						trgCount++;
						
					}else if (tmpArgv1.equalsIgnoreCase("EVENTEND")){
						evtCount++;
					}else if (tmpArgv1.equalsIgnoreCase("ALARM")){
						// An ALARM broadcast without Argv2 counts as OFF because of the default.
						String tmpCurVal = parms.getValue("Argv2","OFF");
						if (tmpCurVal.equalsIgnoreCase("OFF")){
							// alarm cleared: restore the initial relay settings
							for(int i = 0; i < threadArray.length; i++){
								if (threadArray[i] != null){
									threadArray[i].alarmClear = true;
								}
							}
							// Gives running flip threads a second before the starting states are
							// written back.
							Misc.sleep(1000);

							for(int i = 0; i < curRelaySetting.length; i++){
								curRelaySetting[i] = initRelaySet[i];
								setInitRelays();

							}

						}

					}

				}
			}
			
			/**
			* Returns the module category.
			* @return "Custom"
			*/
			public String getCategory() { return "Custom"; }

			/**
			 * Sends the state of every relay in order, under txLock, reconnecting as needed; relay
			 * index 14 goes to deviceList[1] and channelList[0], and index 23 to deviceList[1] and
			 * channelList[9].
			 */
			public void setInitRelays() {
						synchronized (txLock) {
						try {
							for(int i = 0; i < curRelaySetting.length; i++){
								byte deviceNum = deviceList[(i/14)];
								byte channelNum = channelList[(i%14)];
								// A setting other than 0 or 1 leaves this at the field's current
								// value and relayFlags unchanged.
								byte chDirection = this.chDirection;

								while(_mainCon.isConnected() == false){
									_mainCon.disconnect();
									Misc.sleep(2000);
									UserMsg.info("Triax Alarm Host Connection Problem.  Attempting reconnection before proceeding...");
									_mainCon.connect();
									
								}

								if (curRelaySetting[i] ==1){  //hi
										chDirection = 0x48;  //H
										relayFlags[i] = 0x48;   //H
								}else if(curRelaySetting[i] == 0){ //low
										chDirection = 0x4c; //L
										relayFlags[i] = 0x4c; //L
								}
								byte[] rBuffer = new byte[] { deviceNum, chDirection, channelNum, CR };
						// Pending input is discarded before each command, as the flip threads do.
						while (_mainCon.getInputStream().available() > 0) {
							Misc.sleep(20);
							_mainCon.getInputStream().read();
						}

						while(_mainCon.isTxReady() == false){ Misc.sleep(20); }

								for(int j=0; j < 4; j++){										
										_mainCon.getOutputStream().write(rBuffer[j]);
										_mainCon.getOutputStream().flush();
										Misc.sleep(20);
								}
							}
						}catch ( Exception e ) {
								UserMsg.warning("Triax Alarm MOdule failed to make Data Connection."+e.getMessage());
								Misc.sleep(2000);
							}
						}
						// Runs after every pass, including the periodic resend and alarm restores,
						// not only at shutdown.
						setReadyForShutdown();

					}

		public void setRelay(byte[] tmpRelayBuf) {
				}

		protected void onReconfiguration() {
			// Reloads only when the framework reports a change.
			if(isConfigChanged()==true)
			ReadConfiguration();
		}
		protected void onShutdownPending() {
		// Every relay is set low and sent before shutdown.
		for(int i = 0; i < this.curRelaySetting.length; i++){
			curRelaySetting[i] = 0;
		}
			setInitRelays();
		}


		/**
		 * Reallocates every per-relay array at maxRelays, resets counts and SOH flags, and reads
		 * the connection settings and Duration; channel maps are read later in TriaxInit.
		 */
		void ReadConfiguration()
		  {
				chMapArray = new Vector();
				channelMap = new String[this.maxRelays];
				curRelaySetting = new int[this.maxRelays];
				relayFlags = new byte[this.maxRelays];
				SOHArray = new int[this.maxRelays][3];
				threadArray = new FlipRelayThread[this.maxRelays];
				initRelaySet = new int[this.maxRelays];
				triggerTime = RuntimeParams.getParams().getValue("LastTriggerTime", "N/A");

				SOHcount = 0;
					for(int i = 0; i < this.maxRelays; i++){
						curRelaySetting[i] = 0;
						relayFlags[i] = 0x4c; //(ascii L)
						for(int j = 0; j < 3; j++){
							SOHArray[i][j] = 0;
						}
					}
				this.IP_PORT = getConfig().getValue("IPAddress", "0.0.0.0:0000");  //host ip address and port number; the default selects the serial port
				this.COM_PORT = getConfig().getValue("ComPort", "/dev/ttyS3");
				/* Read in the rest of parameters */
				this.Duration = getConfig().getInt("Duration",0);
				evtCount = 0;
				lastEvtCnt = 0;
				trgCount = 0;
				lastTrgCnt = 0;
				for(int i = 0; i < threadArray.length; i++){
					if (threadArray[i] != null){
						threadArray[i].alarmClear = true;
					}
				}
	// Forces the next data arrival to run TriaxInit with the new settings.
	arrivalReady = false;
		}


			/**
			 * Swaps in a new connection and loop thread, parses the channel maps, and sends the
			 * starting states; any failure is logged and leaves no new loop thread.
			 */
			void TriaxInit(){
					try{
								// Clearing this first makes the previous loop stop at its next
								// check even if this init fails before starting a replacement.
								alarmThread = null;
								if (this._mainCon != null) this._mainCon.disconnect();
								if (IP_PORT.equals("0.0.0.0:0000")){
										this.sp = new SimpleSerialPort(COM_PORT, 9600, "8N1U");
										this._mainCon = sp;
								}else {
										// The address is split at the colon into host and port,
										// the port parsed with Misc.atoi.
										StringTokenizer tempEntactLink = new StringTokenizer(this.IP_PORT,":");
										String ipAddrStr = tempEntactLink.nextToken();
										int ipPortStr = Misc.atoi(tempEntactLink.nextToken());
										this.ip = new SimpleSocket(ipAddrStr, ipPortStr);
										this._mainCon = ip;
								}
								this._mainCon.disconnect();

							// Blocks, retrying every 2 seconds, until the connection reports
							// itself connected.
							while(this._mainCon.isConnected() == false){
										this._mainCon.disconnect();
										Misc.sleep(2000);
										this._mainCon.connect();
							}

											while(this._mainCon.isTxReady() == false){ Misc.sleep(20); }

										for(int i = 0; i < this.maxRelays; i++){


											  // Each token is SOH, TRG, EVT or channel:threshold;
											  // "0:0" means the relay has no mapping.
											  this.channelMap[i] = getConfig().getValue("Relay " + (i + 1) + " Channel Map", "0:0");
											  curRelaySetting[i] = 0;
											  if(channelMap[i].equals("0:0")){
														
											   }else {
													cm = new StringTokenizer(channelMap[i]);
													int iterTok = cm.countTokens();
														for(int j = 0; j < iterTok; j++){
															String tmpCM = cm.nextToken();
															StringTokenizer tempSingleMap = new StringTokenizer(tmpCM, ":");
															if (tmpCM.equals("SOH")){
																SOHArray[i][0] = 1;
																}else if (tmpCM.equals("TRG")){
																SOHArray[i][1] = 1;
																}else if (tmpCM.equals("EVT")){
																SOHArray[i][2] = 1;
																}else if (tempSingleMap.countTokens() ==2 ){
							
																		// Builds relay:channel:threshold:inverse; relay 3
																		// with token "2:1" and no inverse gives "3:2:1:0",
																		// and the relay then starts low.
																		tmpStr = ""+(i+1) + ":" +  tmpCM;
																		inverseRelay =  getConfig().getBoolean("Relay " + (i + 1) + " Inverse", false);
																		if (!inverseRelay){
																			tmpStr += ":0";  // 0 is Low/off; 1 is high/on
																			curRelaySetting[i] = 0;
																		}else if(inverseRelay){
																			tmpStr += ":1";
																			curRelaySetting[i] = 1;
																		}
																		chanMaps++;
																		chMapArray.add(tmpStr);
																}else{
																		// Any other token, such as one with three colon
																		// parts, is reported and ignored.
																		UserMsg.info("Parameter for relay " + (i+1) + ": " + tmpCM + " in Triax Module not a valid parameter.");
																		UserMsg.error("Parameter for relay " + (i+1) + ": " + tmpCM + " in Triax Module not a valid parameter.");
																	}
															}
											   }
											}

				// each entry: relay number, channel number, threshold (1 or 2), inverse flag
				mainChMap = new int[chMapArray.size()][4];
							// Each string is split at colons into four ints, so "3:2:1:0" becomes
							// the row {3, 2, 1, 0}.
							for(int k = 0; k < chMapArray.size(); k++){
								singleMap = new StringTokenizer((String)chMapArray.get(k),":");
										mainChMap[k][0] = Misc.atoi(singleMap.nextToken());
										mainChMap[k][1] = Misc.atoi(singleMap.nextToken());
										mainChMap[k][2] = Misc.atoi(singleMap.nextToken());
										mainChMap[k][3] = Misc.atoi(singleMap.nextToken());
							}

				// Snapshot of the starting states after inverse flags are applied, used by the
				// ALARM OFF restore.
				for(int i = 0; i < curRelaySetting.length; i ++){
					initRelaySet[i] = curRelaySetting[i];
				}

				setInitRelays();

				// Started only after the starting states are sent and alarmThread is set, so the
				// new loop sees itself as current from its first check.
				TriaxAlarmThread th = new TriaxAlarmThread(this);
				alarmThread = th;
				th.start();
			}catch(Exception e){
				UserMsg.info("Triax Alarm Module Unable to Communicate with Host. Exception in Triax init thread: " + e.getMessage());
				UserMsg.error("Triax Alarm Module Unable to Communicate with Host. Exception in triax init thread: " + e.getMessage());
				Misc.sleep(2000);
			}

	}

		static class TriaxAlarmThread extends Thread {
			private final TriaxAlarm alarm;

		TriaxAlarmThread(TriaxAlarm alarm) {
			this.alarm = alarm;
		}
				/**
				 * Loops until a later init replaces it. It reconnects, resends every five minutes, checks queued samples
				 * against the threshold map, then checks the SOH, TRG and EVT flags per relay.
				 */
				public void run() {
					// Start of the five-minute resend timer.
					long thTimer = System.currentTimeMillis();
					// errors are reported and the thread carries on
					while(alarm.alarmThread == this) {
						try{
						while(alarm.alarmThread == this) {
								while(alarm._mainCon.isConnected() == false){
										UserMsg.info("Triax Alarm Host Connection Problem.  Attempting reconnection before proceeding...");
										alarm._mainCon.disconnect();
										Misc.sleep(2000);
										alarm._mainCon.connect();
								}
										// resend the current relay states every five minutes
										if (System.currentTimeMillis() > (thTimer + (300000))) {
											thTimer = System.currentTimeMillis();
											// 300000 ms is five minutes; after a resend the loop
											// pauses another 5 seconds.
											alarm.setInitRelays();
											Misc.sleep(5000);
										}
										
												while (alarm.inputDataVector.size() != 0){
													Parameters params = RuntimeParams.getParams();
													SMARTSData d = (SMARTSData)(alarm.inputDataVector.elementAt( 0 ));
													alarm.inputDataVector.removeElementAt(0);
													alarm.smartsID = d.getDigitizerId();
													alarm.chNumber = d.getChNumber();
													
													// Channels flagged as SOH in the runtime parameters
													// are never checked against thresholds.
													boolean isSOH = RuntimeParams.getParams().getBoolean(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SOH",
														"sta", d.getDigitizerId()),
														"ch", "" + d.getChNumber()), false);

											for(int i = 0; i < alarm.mainChMap.length; i++){
													// Rows match on channel number alone; the digitizer
													// id is not compared.
													if(alarm.mainChMap[i][1] == alarm.chNumber && !isSOH){
														double FullScaleADCCounts = params.getDouble(
														ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts",
														"sta", alarm.smartsID),
														"ch", "" + alarm.chNumber),
														8388608.);


														alarm.sampleData = d.getSamples();

														String srcPrefix = null;
														srcPrefix = params.getValue(
														ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Trigger",
														"sta", alarm.smartsID),
														"ch", "" + alarm.chNumber));

														double alarmThreshold = RuntimeParams.getParams().getDouble(srcPrefix + ".AlarmThreshold", 0.0);
														double alarmThreshold2 = RuntimeParams.getParams().getDouble(srcPrefix + ".AlarmThreshold2", 0.0);
														// Thresholds are percentages of full scale,
														// truncated to ints; with the default 8388608 counts
														// and 25, the limit is 2097152.
														int alarmThresholdADC = (int) (FullScaleADCCounts * (alarmThreshold / 100.0));
														int alarmThresholdADC2 = (int) (FullScaleADCCounts * (alarmThreshold2 / 100.0));

														alarm.relayNum =alarm.mainChMap[i][0];
														// Same board arithmetic as setInitRelays, with the
														// 1-based relay number shifted down by one.
														alarm.deviceNum = alarm.deviceList[(alarm.relayNum-1)/14];
														alarm.channelNum = alarm.channelList[(alarm.relayNum-1)%14];

													for(int j =0; j < alarm.sampleData.length; j++){
														// Threshold column 1 uses AlarmThreshold and column
														// 2 uses AlarmThreshold2; a sample must be strictly
														// above it, and the signed comparison means negative
														// samples count only if the limit is negative.
														if((alarm.sampleData[j] > alarmThresholdADC && alarm.mainChMap[i][2] == 1)){

															// An inverse relay rests high, so an exceedance
															// drives it low; a normal relay rests low and is
															// driven high.
															if(alarm.mainChMap[i][3] == 1){ //high to low
																alarm.chDirection = 0x4c;
															}else if(alarm.mainChMap[i][3] == 0){ //low to high
																alarm.chDirection = 0x48;
															}

															byte[] rBuffer = new byte[] { alarm.deviceNum, alarm.chDirection, alarm.channelNum, (byte) alarm.CR };

															// A thread starts only when the recorded state
															// differs from the wanted direction; relayFlags is
															// set here, so later samples start no other thread.
															if(alarm.relayFlags[alarm.relayNum-1] != alarm.chDirection)
															{
																alarm.relayFlags[alarm.relayNum-1] = alarm.chDirection;
																FlipRelayThread frt = new FlipRelayThread(alarm, rBuffer, alarm.relayNum);
																frt.start();
															}

														} else if((alarm.sampleData[j] > alarmThresholdADC2 && alarm.mainChMap[i][2] == 2)){
															if(alarm.mainChMap[i][3] == 1){ //high to low
																alarm.chDirection = 0x4c;
															}else if(alarm.mainChMap[i][3] == 0){ //low to high
																alarm.chDirection = 0x48;
															}

															byte[] rBuffer = new byte[] { alarm.deviceNum, alarm.chDirection, alarm.channelNum, (byte) alarm.CR };

															if(alarm.relayFlags[alarm.relayNum-1] != alarm.chDirection)
															{
																alarm.relayFlags[alarm.relayNum-1] = alarm.chDirection;
																FlipRelayThread frt2 = new FlipRelayThread(alarm, rBuffer, alarm.relayNum);
																frt2.start();
															}
														}
													}
													}

												}

												// Counts are read once so every relay in this pass
												// sees the same values; a broadcast arriving
												// mid-pass is acted on next pass.
												int trgNow = alarm.trgCount;
												int evtNow = alarm.evtCount;
															for(int i =0; i < alarm.SOHArray.length; i++ ){
												//SOH
												if (alarm.SOHArray[i][0] != 0){
													// A new monitor is checked for each SOH relay, and
													// the 2-second sleep adds that much to every pass
													// per SOH relay.
													alarm.sohMon =  new SOHMonitor(alarm.getConfig());
													alarm.sohMon.SOHCheck();
													Misc.sleep(2000);
													if(alarm.sohMon.isProblem()){
														boolean invSOH = alarm.getConfig().getBoolean("Relay " + (i + 1) + " Inverse", false);				
														if(!invSOH){
															alarm.chDirection = 0x4c;	
														}else if(invSOH){
															alarm.chDirection = 0x48;
														}

													// For condition relays the array index is the relay
													// index, so the flip thread gets i + 1 as its relay
													// number.
													alarm.deviceNum = alarm.deviceList[(i)/14];
													alarm.channelNum = alarm.channelList[(i)%14];
													byte[] rBuffer0 = new byte[] { alarm.deviceNum, alarm.chDirection, alarm.channelNum, (byte) alarm.CR };

															// Unlike the sample path, relayFlags is not set
															// here; the flip thread updates it once it sends.
															if(alarm.relayFlags[i] != alarm.chDirection)
															{
																FlipRelayThread frt = new FlipRelayThread(alarm, rBuffer0, i + 1);
																frt.start();

															}
													}
												}

												// Trigger relays fire only when trgCount has risen
												// since the last pass; a normal relay goes high and
												// an inverse one low.
												if ((alarm.SOHArray[i][1] != 0 && (trgNow > alarm.lastTrgCnt))){
													boolean inv = alarm.getConfig().getBoolean("Relay " + (i + 1) + " Inverse", false);
													if(inv){
														alarm.chDirection = 0x4c;

													}else if(!inv){
														alarm.chDirection = 0x48;

													}
													alarm.deviceNum = alarm.deviceList[(i)/14];
													alarm.channelNum = alarm.channelList[(i)%14];

													byte[] rBuffer1 = new byte[] { alarm.deviceNum, alarm.chDirection, alarm.channelNum, (byte) alarm.CR };

													if(alarm.relayFlags[i] != alarm.chDirection)
													{
													FlipRelayThread frt1 = new FlipRelayThread(alarm, rBuffer1, i + 1);
													frt1.start();
													
													}
												}
												// Event relays fire only when evtCount has risen; a
												// normal relay goes low and an inverse one high.
												if ((alarm.SOHArray[i][2] != 0) && (evtNow > alarm.lastEvtCnt)){	
													alarm.invSOH = alarm.getConfig().getBoolean("Relay " + (i + 1) + " Inverse", false);
													if(!alarm.invSOH){
														alarm.chDirection = 0x4c;

													}else if(alarm.invSOH){
														alarm.chDirection = 0x48;

													}
													alarm.deviceNum = alarm.deviceList[(i)/14];
													alarm.channelNum = alarm.channelList[(i)%14];
													byte[] rBuffer2 = new byte[] { alarm.deviceNum, alarm.chDirection, alarm.channelNum, (byte) alarm.CR };
													if(alarm.relayFlags[i] != alarm.chDirection)
													{
														FlipRelayThread frt2 = new FlipRelayThread(alarm, rBuffer2, i + 1);
														frt2.start();
													}
									
												}
														
													}
										// Counts are synced once per pass, so several EVENTSTART
										// or EVENTEND broadcasts between passes act as one.
										// (a reconfiguration meanwhile resets the counts)
										alarm.lastEvtCnt = Math.min(evtNow, alarm.evtCount);
										alarm.lastTrgCnt = Math.min(trgNow, alarm.trgCount);
										// 100 ms pause between passes.
										Misc.sleep(100);
												}
						}

								}catch(Exception e){
										UserMsg.info("Triax Alarm Module Unable to Communicate with Host.  Exception in Triax Alarm thread: " + e.getMessage());
										UserMsg.error("Triax Alarm Module Unable to Communicate with Host.  Exception in Traix Alarm thread: " + e.getMessage());
										Misc.sleep(2000);
									}
					}
							}

			}
	}
