/*
 * Acts as a Modbus slave for a SMARTS station: it serves state-of-health values as register bytes
 * and alarm and event flags as coils, and it turns coil writes into broadcast commands. When a
 * PreEvent/Published broadcast arrives, ModbusInit starts two threads on this instance.
 * UpdateParameters keeps refreshing coilTable and registerTable from runtime parameters and the
 * SOH monitor. receiveRequest opens a serial port or a TCP server socket, parses requests, answers
 * function codes 1 and 4, and acts on function 5. Both threads use registerTable and lock on it,
 * while onBroadcast sets the alarm and event coils; ReadConfiguration, run from onCreate, must set
 * the connection fields before the threads start.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSVersion;
import kmi.smarts.lib.SOHMonitor;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.ModBusCRC16;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class ModBus extends SMARTSModule {
	/**
	 * Coils and input contacts get one array element per address, while registerTable holds raw
	 * bytes and is twice as long so each register has two bytes.
	 */
	int TABLE_SIZE = 9999;
	byte coilTable[] = new byte[TABLE_SIZE];	
	byte registerTable[] = new byte[TABLE_SIZE*2];
	int inputContactTable[] = new int[TABLE_SIZE];
	SOHMonitor sohMon = null;
	SimpleSocket ss = null;
	SimpleSerialPort sp = null;

	/**
	 * Byte offsets into registerTable for each value UpdateParameters writes; they are 40 bytes
	 * apart, which is the span clearBuffer zeroes before each write.
	 */
	int BATTERY_ADDR = 0;	
	int GPS_QUALITY_ADDR = 40;
	int TEMPERATURE_ADDR = 80;
	int EVENT_COUNT_ADDR = 120;
	int TIME_ADDR = 160;
	int HUMIDITY_ADDR = 200;
	int STORAGE_ADDR = 240;
	int LAST_TRIGGER_ADDR = 280;
	int NUM_CHANNELS_ADDR = 320;
	int NUM_STARTUPS_ADDR = 360;
	int VERSION_ADDR = 400;
	int SERIAL_ADDR = 440;
	int GPS_ALT_ADDR = 480;
	int GPS_LONG_ADDR = 520;
	int GPS_LATT_ADDR = 560;
	int GPS_ANTENNA_ADDR = 600;
	int STATION_NAME_ADDR = 640;
	int ROCK_TYPE_ADDR = 680;
	int VOLTAGE_ADDR = 720;

	
	/**
	 * Indexes into coilTable that masters read with function 1: 0 follows the ALARM notification,
	 * 1 follows event start and end, and 3 is set from the SOH monitor.
	 */
	int ALARM_ADDR = 0;
	int EVENT_ADDR = 1;
	int SOH_ADDR = 3;

	/**
	 * When true, a request is answered whatever slave address it carries; ReadConfiguration can
	 * only turn this on when a TCP port is configured.
	 */
	boolean ignoreSlave = false;
	/**
	 * Set by an EVENTSTART notification or by a Modbus trigger write, and cleared only by an
	 * EVENTEND notification; while set, another trigger write does not broadcast a second trigger
	 * command.
	 */
	boolean isTriggered = false;
	boolean readWriteReady = false;
	
	/**
	 * Coil addresses acted on by function 5: 10 triggers or detriggers, and 11 and 12 broadcast
	 * SNSCAL with argument 0 or 1.
	 */
	int EVENT_TRIG = 10;
	int SENSOR_TEST_TRIG = 11;
	int SENSOR_RESP_TRIG = 12;
	int slaveAddress = 0;
	float battery = 0;

	String _clockQual = "";
	String _alarmState = "";
	int triggerStatus = 0;
	
	Vector coilMaps = null;
	Vector registerMaps = null;
	Vector inputMaps = null;
	boolean readInProgress = false;
	String IP_PORT = "";
	String COM_PORT = "";
	/**
	 * 0 selects the serial port and 1 the TCP server socket, as chosen in ReadConfiguration.
	 */
	int conType = 0;
	Parameters sysParams = null;
	BufferedReader mbConfig = null;
	DataConnection mbCon = null;
	String connection = "";
	String IP = "";
	int ipPort = 0;
	String protocol = "";

	/**
	 * Endless background loop: each pass runs an SOH check, waits 2 s, updates the SOH coil,
	 * rewrites every register slot and waits 2 s again, so values refresh about every 4 s plus the
	 * time of the check.
	 */
	static class UpdateParameters extends Thread {
		String digName;
		private final ModBus modBus;

		UpdateParameters(ModBus modBus) {
			this.modBus = modBus;
			digName = "dig1"; // Digitizer whose parameters are reported

		}
		
		/**
		 * Declared with a void return type, so Java treats this as an ordinary method, not a
		 * constructor, and it does nothing.
		 */
		public void UpdateParameters(){}
		
		public void run(){

			for(;;) {
				// The monitor is built from the module configuration on the first pass and then
				// reused on later passes.
				if (modBus.sohMon == null) {
					modBus.sohMon = new SOHMonitor(modBus.getConfig());
				}				
				
				modBus.sohMon.SOHCheckAllDigitizers();
				
				// Pause before updating register values
				Misc.sleep(2000);

				// Update alarm state (SOH problem)	
				if (modBus.sohMon.isProblem()) {
					// Masters see this at coil address 3: 1 while the monitor reports a problem, 0
					// otherwise.
					modBus.coilTable[modBus.SOH_ADDR] = 1;
				} else	
					modBus.coilTable[modBus.SOH_ADDR] = 0;
				
				// The whole refresh holds the registerTable lock, so a function 4 reply copied
				// under the same lock never mixes old and new bytes of one value.
				synchronized (modBus.registerTable) {
				// Battery Voltage (Local Battery)
				String batt = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalBattery", "sta", digName), "");
				// Each slot is zeroed first so that a value shorter than the last one, such as a
				// shorter string, leaves none of the old bytes behind.
				clearBuffer(modBus.BATTERY_ADDR);
				ByteUtil.stuffFloat(Misc.atof(batt), modBus.registerTable, modBus.BATTERY_ADDR);
				
				// Voltage (Local Voltage)
				String voltage = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalVoltage", "sta", digName), "");
				clearBuffer(modBus.VOLTAGE_ADDR);
				ByteUtil.stuffFloat(Misc.atof(voltage), modBus.registerTable, modBus.VOLTAGE_ADDR);

				// GPS Quality (Local Clock Quality)
				modBus._clockQual = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", digName), "");
				clearBuffer(modBus.GPS_QUALITY_ADDR);
				ByteUtil.stuffFloat(Misc.atof(modBus._clockQual), modBus.registerTable, modBus.GPS_QUALITY_ADDR);

				// Internal Temperature (Local Temperature)
				String temp = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", digName), " ");
				clearBuffer(modBus.TEMPERATURE_ADDR);
				ByteUtil.stuffFloat(Misc.atof(temp), modBus.registerTable, modBus.TEMPERATURE_ADDR);
				
				// Event Count (Persistent Config)
				int eventCount = SMARTSModule.getPersistentConfig().getInt("EventCount", 0);
				clearBuffer(modBus.EVENT_COUNT_ADDR);
				ByteUtil.stuffInt(eventCount, modBus.registerTable, modBus.EVENT_COUNT_ADDR);
				
				// Storage Used (Local Storage Percent Used)
				String storage = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", digName), " ");
				clearBuffer(modBus.STORAGE_ADDR);
				ByteUtil.stuffFloat(Misc.atof(storage), modBus.registerTable, modBus.STORAGE_ADDR);
				
				// System Time (Local System Time)
				long time_sys = modBus.sysParams.getLong(ParamsList.tokenize("$sta$.LocalSystemTime", "sta", digName), 0);				
				clearBuffer(modBus.TIME_ADDR);
				ByteUtil.stuffLong(time_sys, modBus.registerTable, modBus.TIME_ADDR);
				
				// Last Trigger Time
				long trigger = 0;
				// The "N/A" default means no trigger time is known and the slot stays 0; otherwise
				// StringToTime gives milliseconds, and it also returns 0 for a malformed string.
				String triggerTime = modBus.sysParams.getValue("LastTriggerTime","N/A");
				if (!triggerTime.equals("N/A"))
					trigger = modBus.StringToTime(triggerTime);
				clearBuffer(modBus.LAST_TRIGGER_ADDR);
				ByteUtil.stuffLong(trigger, modBus.registerTable, modBus.LAST_TRIGGER_ADDR);
				
				// Internal Humidity (Local Humidity)
				String humidity = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalHumidity", "sta", digName), " ");
				clearBuffer(modBus.HUMIDITY_ADDR);
				ByteUtil.stuffFloat(Misc.atof(humidity), modBus.registerTable, modBus.HUMIDITY_ADDR);
				
				// Number of Channels
				int numChannels = modBus.sysParams.getInt(ParamsList.tokenize("$sta$.NDigitizerChannels", "sta", digName), 0);
				clearBuffer(modBus.NUM_CHANNELS_ADDR);
				ByteUtil.stuffInt(numChannels, modBus.registerTable, modBus.NUM_CHANNELS_ADDR);
				
				// Number of System Startups
				int startups = SMARTSModule.getPersistentConfig().getInt("NStartups", 0);
				clearBuffer(modBus.NUM_STARTUPS_ADDR);
				ByteUtil.stuffInt(startups, modBus.registerTable, modBus.NUM_STARTUPS_ADDR);
				
				// Software Version
				byte[] version = SMARTSVersion.getSWVersionStr().getBytes();
				// Strings are copied byte by byte with no terminator; the slot was just zeroed, so
				// a 5-byte version leaves bytes 405 to 439 at zero.
				clearBuffer(modBus.VERSION_ADDR);
				for (int j=0; j < version.length; j++) {modBus.registerTable[modBus.VERSION_ADDR + j] = version[j]; }		
				
				// SMARTSId, Station Code
				byte[] stationCode = modBus.sysParams.getValue("SMARTSId","Unknown").getBytes();
				clearBuffer(modBus.STATION_NAME_ADDR);
				for (int j=0; j < stationCode.length; j++) {modBus.registerTable[modBus.STATION_NAME_ADDR + j] = stationCode[j]; }
				
				// Rock Type
				byte[] rockType = modBus.sysParams.getValue("RockType","Unknown").getBytes();
				clearBuffer(modBus.ROCK_TYPE_ADDR);
				for (int j=0; j < rockType.length; j++) {modBus.registerTable[modBus.ROCK_TYPE_ADDR + j] = rockType[j]; }
				
				// System Serial Number (Local Serial Number)
				int serialNum = modBus.sysParams.getInt(ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", digName), 0);
				clearBuffer(modBus.SERIAL_ADDR);
				ByteUtil.stuffInt(serialNum, modBus.registerTable, modBus.SERIAL_ADDR);
				
				// GPS Antenna (Local GPS Antenna)
				byte[] gps_antenna = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalGPSAntenna", "sta", digName), "Unknown").getBytes();
				clearBuffer(modBus.GPS_ANTENNA_ADDR);
				for (int j=0; j < gps_antenna.length; j++) {modBus.registerTable[modBus.GPS_ANTENNA_ADDR + j] = gps_antenna[j]; }
				
				// GPS Altitude (Local GPS Altitude)
				int gps_altitude = modBus.sysParams.getInt(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", digName), 0);
				clearBuffer(modBus.GPS_ALT_ADDR);
				ByteUtil.stuffInt(gps_altitude, modBus.registerTable, modBus.GPS_ALT_ADDR);
				
				// GPS Longitude (Local GPS Longitude)
				String gps_longitude = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", digName), "0");
				clearBuffer(modBus.GPS_LONG_ADDR);
				ByteUtil.stuffFloat(Misc.atof(gps_longitude), modBus.registerTable, modBus.GPS_LONG_ADDR);
				
				// GPS Latitude (Local GPS Latitude)
				String gps_lattitude = modBus.sysParams.getValue(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", digName), "0");
				clearBuffer(modBus.GPS_LATT_ADDR);
				ByteUtil.stuffFloat(Misc.atof(gps_lattitude), modBus.registerTable, modBus.GPS_LATT_ADDR);
				}
				
				// Pause before updating register values
				Misc.sleep(2000);
				
			}
		}
		/**
		 * Zeroes the 40 bytes from address to address + 39; every caller runs inside the
		 * registerTable lock.
		 */
		private void clearBuffer(int address) {
			for (int i = address; i < (address + 40); i++)
				modBus.registerTable[i] = 0;
		}
	}

	/**
	 * Request loop for one connection at a time; the parse state of the request in progress lives
	 * in these fields and is overwritten as each new frame is read.
	 */
	static class receiveRequest extends Thread {
		int request = 0;
		int newByte = 0;
		byte funcCode = 0;
		int coilAddress = 0;
		int numCoils = 0;
		int nextByte = 0;
		int transactionID = 0;
		int protocolID = 0;
		int msgLength = 0;
		ModBusCRC16 crc = null;
		byte[] bytePacket = null;
		int startAddress = 0;
		int totalBytes = 0;
		String tmpRead = "";
		OutputStream os = null;
		InputStream is = null;
		private final ModBus modBus;

		public receiveRequest(ModBus modBus){
			this.modBus = modBus;
		}

		/**
		 * Opens the configured transport, stores it in mbCon and returns it; on any exception it
		 * logs and returns null, and run then waits 2 s and tries again.
		 */
		DataConnection waitForConnection() {
			try{
				if (modBus.conType == 1) {
					// For TCP, any earlier server socket and connection are closed first, and the
					// 2 s pause happens only when one of them existed.
					if (modBus.ss != null)
						modBus.ss.quit();
					if (modBus.mbCon != null)
						modBus.mbCon.disconnect();
					if ((modBus.ss != null) || (modBus.mbCon != null)) {
						modBus.mbCon = null;
						modBus.ss = null;
						Misc.sleep(2000);
					}
					// Binds a new server socket to the configured Port with a backlog of 10
					// pending connections.
					modBus.ss = new SimpleSocket(new ServerSocket(modBus.ipPort, 10));
					modBus.ss.useServerDisconnect();
					modBus.mbCon = modBus.ss;
				} else if (modBus.conType == 0) {
					// The serial line is fixed at 9600 baud with the frame setting string "8N1U",
					// whatever the configuration says.
					modBus.sp = new SimpleSerialPort(modBus.COM_PORT, 9600, "8N1U");
					modBus.mbCon = modBus.sp;
				}
				modBus.mbCon.connect();
			} catch (Exception e) {
				UserMsg.info("ModBus module failed to connect to host. Error: " + e);
				UserMsg.error("ModBus module failed to connect to host. Error: " + e);
				return null;
			}
			return modBus.mbCon;
		}

		/**
		 * Writes the first six bytes of the Modbus TCP header: transaction ID, protocol ID and
		 * length, each high byte first, echoing them to debug output. Callers pass the packet
		 * length minus the two CRC bytes, which counts the unit byte, function and data; an 8-byte
		 * function 5 reply gives length 6.
		 */
		void sendTCPHeader(int tID, int pID, int length) throws IOException {
			os.write(tID >> 8);
			modBus.dbOut(tID >> 8);
			os.write(tID & 255);
			modBus.dbOut(tID & 255);
			os.write(pID >> 8);
			modBus.dbOut(pID >> 8);
			os.write(pID & 255);
			modBus.dbOut(pID & 255);
			os.write(length >> 8);
			modBus.dbOut(length >> 8);
			os.write(length & 255);
			modBus.dbOut(length & 255);
		}

		/**
		 * Loops forever: reconnect when needed, then handle frames while input is available; any
		 * exception is logged, followed by a 3 s wait, and the next pass checks isConnected again.
		 */
		public void run() {
			for (;;) {
				tmpRead = "";
				try {
					// The streams are fetched only after a new connection is made; otherwise the
					// ones from earlier passes are reused.
					if ((modBus.mbCon == null) || (!modBus.mbCon.isConnected())) {
						modBus.mbCon = waitForConnection();
						if (modBus.mbCon==null) {Misc.sleep(2000); continue;}
						os = modBus.mbCon.getOutputStream();
						is = modBus.mbCon.getInputStream();
					}
					while (is.available()>0) {
						// The two 20 ms pauses give the rest of the frame time to arrive, since
						// the parser then reads a fixed number of bytes.
						Misc.sleep(20);
						Misc.sleep(20);
						// In TCP mode six header bytes come before the unit byte; the transaction
						// and protocol IDs are kept so the reply can echo them.
						if (modBus.protocol.equals("TCP")) {
							newByte = is.read();
							modBus.dbIn(newByte);
							newByte = newByte<<8;
							nextByte = is.read();
							modBus.dbIn(nextByte);
							transactionID = newByte|nextByte;
							newByte = is.read();
							modBus.dbIn(newByte);
							newByte = newByte<<8;
							nextByte = is.read();
							modBus.dbIn(nextByte);
							protocolID = newByte|nextByte;
							newByte = is.read();
							modBus.dbIn(newByte);
							newByte = newByte<<8;
							nextByte = is.read();
							modBus.dbIn(nextByte);
							msgLength = newByte|nextByte;
						}
						request = is.read();
						modBus.dbIn(request);
						// A frame for another slave is read out into tmpRead and dropped without a
						// reply.
						if ((request != modBus.slaveAddress) && (!modBus.ignoreSlave)) {
							tmpRead += request + " ";
							while (is.available()>0) {
								Misc.sleep(20);
								newByte = is.read();
								modBus.dbIn(newByte);
								tmpRead += newByte + " ";
							}
							modBus.dbNL();
							continue;
						} else if ((request == modBus.slaveAddress) || (modBus.ignoreSlave)) {
							nextByte = is.read();
							modBus.dbIn(nextByte);
							funcCode = (byte)nextByte;
							// Function 1, read coils: the payload is a start address and a count,
							// each two bytes with the high byte first.
							if (funcCode == 1) {
								// The CRC is fed the configured slave address and the function
								// code, then each payload byte in the order it arrives.
								ModBusCRC16 crc = new ModBusCRC16();
								crc.update((byte)modBus.slaveAddress);
								crc.update(funcCode);
								while (!modBus.mbCon.isRxReady());
								newByte = is.read();
								modBus.dbIn(newByte);
								crc.update((byte)newByte);
								newByte = newByte<<8;
								nextByte = is.read();
								modBus.dbIn(nextByte);
								crc.update((byte)nextByte);
								newByte = newByte|nextByte;
								coilAddress = newByte;
								newByte = is.read();
								modBus.dbIn(newByte);
								crc.update((byte)newByte);
								newByte = newByte<<8;
								nextByte = is.read();
								modBus.dbIn(nextByte);
								crc.update((byte)nextByte);
								newByte = newByte|nextByte;
								numCoils = newByte;
								// Only RTU frames carry a CRC: its two bytes are joined with the
								// first one high, passed through swap2ByteUnsignedInt and compared
								// with crc.value(); on a mismatch the rest of the input is drained
								// and no reply is sent.
								if (modBus.protocol.equals("RTU")) {		
									int crc1 = is.read();
									modBus.dbIn(crc1);
									int crc2 = is.read();
									modBus.dbIn(crc2);
									int incoming = crc1<<8;
									incoming = incoming | (crc2&255);
									incoming = ByteUtil.swap2ByteUnsignedInt(incoming);
									if (crc.value() != incoming) {
										UserMsg.info("CRC error in received Modbus packet.");
										while (is.available()>0) {
											Misc.sleep(20);
											newByte = is.read();
											modBus.dbIn(newByte);
										}
										modBus.dbNL();
										continue;
									}
								}
								// Requests that run past the table or ask for more than 32 coils
								// are drained with no reply; for example, start 9990 with count 10
								// sums to 10000 and is refused.
								if ((coilAddress+numCoils) > 9999 || numCoils > 32) {
									while (is.available()>0) {
										Misc.sleep(20);
										newByte = is.read();
										modBus.dbIn(newByte);
									}
									modBus.dbNL();
									UserMsg.info("Modbus coil read out of range.");
									continue;
								} else {
									modBus.dbNL();
									startAddress = coilAddress;
									// totalBytes is the count rounded up to whole bytes, so 10
									// coils give 1 + 1 = 2; the packet adds address, function,
									// byte count and two CRC bytes, giving 5 + totalBytes.
									totalBytes = numCoils/8;
									if ((numCoils%8) > 0)
										totalBytes++;
									bytePacket = new byte[5+totalBytes];
									bytePacket[0] = (byte)modBus.slaveAddress;
									bytePacket[1] = funcCode;
									bytePacket[2] = (byte)totalBytes;
									// Pack the coils into bytes, first coil in the least significant bit
									String tmp = "";
									int count = 0;
									int byteCount = 0;
									// Each coil value is put in front of tmp as a digit, so coils
									// holding 1, 0, 1 give "101" and the first coil lands in the
									// lowest bit; after every eighth coil the string is parsed in
									// base 2 into one byte. This only parses when coil values are
									// 0 or 1.
									for (int k = coilAddress; k<(coilAddress + numCoils) ; k++) {
										tmp = modBus.coilTable[k] + tmp;
										count++;
										if ((count%8)==0) {
											byteCount++;
											byte piece = (byte)Integer.parseInt(tmp, 2);
											bytePacket[2+byteCount] = piece;
											tmp="";
										}
									}
									// A partial last byte is padded on the left with zeros to
									// eight digits, so "101" becomes "00000101", value 5.
									if ((numCoils%8) > 0) {
										for(int i=0; i<8-(numCoils%8); i++)
											tmp = "0" + tmp;
										byteCount++;
										byte piece = (byte)Integer.parseInt(tmp, 2);
										bytePacket[2+byteCount] = piece;
									}
									// The CRC covers every byte but the last two, and the result
									// goes through swap2ByteUnsignedInt before it is stored in
									// those two bytes.
									crc = new ModBusCRC16();
									for(int m=0; m<bytePacket.length-2; m++)
										crc.update(bytePacket[m]);
									int incoming = ByteUtil.swap2ByteUnsignedInt(crc.value());
									ByteUtil.stuff2ByteInt(incoming, bytePacket, bytePacket.length-2);
									for(int m=0; m<bytePacket.length; m++){
									}
									while (!modBus.mbCon.isTxReady())
										Misc.sleep(20);
									// RTU sends the whole packet with its CRC; any other protocol
									// sends the TCP header and then the packet without the two CRC
									// bytes.
									if (modBus.protocol.equals("RTU")) {
										os.write(bytePacket);
										modBus.dbOut(bytePacket);
									} else {
										sendTCPHeader(transactionID, protocolID, bytePacket.length-2);
										os.write(bytePacket, 0, bytePacket.length-2);
										modBus.dbOut(bytePacket, bytePacket.length-2);
									}
									os.flush();
									// Bytes still buffered after the reply are read and thrown
									// away.
									while (is.available()>0) {
										Misc.sleep(20);
										newByte = is.read();
										modBus.dbIn(newByte);
									}
									modBus.dbNL();
								}
							} else if (funcCode == 2){
								UserMsg.info("Modbus message from master unrecognized or unsupported.  Failed to process");
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
							} else if (funcCode == 3) {
								UserMsg.info("Modbus message from master unrecognized or unsupported.  Failed to process");
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
							} else if (funcCode == 4) {
								while (!modBus.mbCon.isRxReady());
								crc = new ModBusCRC16();
								crc.update((byte)modBus.slaveAddress);
								crc.update(funcCode);
								newByte = is.read();
								modBus.dbIn(newByte);
								crc.update((byte)newByte);
								nextByte = is.read();
								modBus.dbIn(nextByte);
								crc.update((byte)nextByte);
								newByte = newByte<<8;
								newByte = newByte|nextByte;
								startAddress = newByte;
								newByte = is.read();
								modBus.dbIn(newByte);
								crc.update((byte)newByte);
								nextByte = is.read();
								modBus.dbIn(nextByte);
								crc.update((byte)nextByte);
								newByte = newByte<<8;
								newByte = newByte|nextByte;
								numCoils = newByte;
								// Each register is two bytes, so the reply holds count times 2
								// data bytes plus address, function, byte count and two CRC bytes.
								bytePacket = new byte[numCoils*2+5];
								int crc1 = 0;
								int crc2 = 0;
								if (modBus.protocol.equals("RTU")) {		
									crc1 = (byte)is.read();
									modBus.dbIn(crc1);
									int incoming = crc1 << 8;
									crc2 = is.read();
									modBus.dbIn(crc2);
									incoming = incoming | crc2;
									incoming = ByteUtil.swap2ByteUnsignedInt(incoming);
									if (crc.value() != incoming) {
										UserMsg.info("CRC error in received Modbus packet.");
										while (is.available()>0) {
											Misc.sleep(20);
											newByte = is.read();
											modBus.dbIn(newByte);
										}
										modBus.dbNL();
										continue;
									}
								}
								modBus.dbNL();
								bytePacket[0] = (byte)modBus.slaveAddress;
								bytePacket[1] = funcCode;
								bytePacket[2] = (byte)(numCoils*2);
								// The start address is used directly as a byte offset into
								// registerTable: start 80 with count 2 returns bytes 80 to 83, the
								// temperature slot. The lock stops UpdateParameters from rewriting
								// a slot during the copy.
								synchronized (modBus.registerTable) {
									for (int j=0; j<numCoils; j++) {
										bytePacket[2 + j*2 + 1] = modBus.registerTable[startAddress + j*2];
										bytePacket[2 + j*2 + 2] = modBus.registerTable[startAddress + j*2 + 1];
									}
								}
								crc = new ModBusCRC16();
								for(int m=0; m<bytePacket.length-2; m++)
									crc.update(bytePacket[m]);
								int incoming = ByteUtil.swap2ByteUnsignedInt(crc.value());
								ByteUtil.stuff2ByteInt(incoming, bytePacket, bytePacket.length-2);
								while (!modBus.mbCon.isTxReady());
								if (modBus.protocol.equals("RTU")) {
									os.write(bytePacket);
									modBus.dbOut(bytePacket);
								} else {
									sendTCPHeader(transactionID, protocolID, bytePacket.length-2);
									os.write(bytePacket, 0, bytePacket.length-2);
									modBus.dbOut(bytePacket, bytePacket.length-2);
								}
								os.flush();
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
							} else if (funcCode == 5) {
								while (!modBus.mbCon.isRxReady());
								crc = new ModBusCRC16();
								crc.update((byte)modBus.slaveAddress);
								crc.update(funcCode);
								newByte = is.read();
								modBus.dbIn(newByte);
								crc.update((byte)newByte);
								byte outAddr1 = (byte)newByte;
								newByte = newByte << 8;
								nextByte = is.read();
								modBus.dbIn(nextByte);
								newByte = newByte | nextByte;
								crc.update((byte)(newByte&255));
								byte outAddr2 = (byte)(newByte&255);
								int coilAdd = newByte;
								Parameters command = new Parameters();
								byte coilVal1 = (byte)is.read();
								modBus.dbIn(coilVal1);
								crc.update(coilVal1);
								byte coilVal2 = (byte)is.read();
								modBus.dbIn(coilVal2);
								crc.update(coilVal2);
								int crc1 = 0;
								int crc2 = 0;
								if (modBus.protocol.equals("RTU")) {		
									crc1 = is.read();
									modBus.dbIn(crc1);
									crc1 = crc1 << 8;
									crc2 = is.read();
									modBus.dbIn(crc2);
									int incoming = crc1 | crc2;
									incoming = ByteUtil.swap2ByteUnsignedInt(incoming);
									if (crc.value() != incoming) {
										UserMsg.info("CRC error in received Modbus packet.");
										while (is.available()>0) {
											Misc.sleep(20);
											newByte = is.read();
											modBus.dbIn(newByte);
										}
										modBus.dbNL();
										continue;
									}
								}
								// A nonzero value broadcasts the KBTRI trigger unless the system
								// is already triggered, in which case it only logs; a zero value
								// broadcasts KBTRI with 1 whatever isTriggered holds.
								if (coilAdd == modBus.EVENT_TRIG){
									if (coilVal1 != 0) {
										if (!modBus.isTriggered) {
											command.setValue("Argc", "2");
											command.setValue("Argv0", "KBTRI");
											command.setValue("Argv1", "7200");
											SMARTSModule.broadcast(command);
											UserMsg.info("Modbus keyboard triggered.");
											UserMsg.log("Modbus keyboard triggered.");
											modBus.isTriggered = true;
										} else {
											UserMsg.log("System is triggered.");
										}
									} else if (coilVal1 == 0) {
										command.setValue("Argc", "2");
										command.setValue("Argv0", "KBTRI");
										command.setValue("Argv1", "1");
										SMARTSModule.broadcast(command);
										UserMsg.info("Modbus detrigger.");
										UserMsg.log("Modbus detrigger.");
									}									
								} else if (coilAdd == modBus.SENSOR_TEST_TRIG) {
									command.setValue("Argc", "2");
									command.setValue("Argv0", "SNSCAL");
									command.setValue("Argv1", "0");
									SMARTSModule.broadcast(command);
								} else if (coilAdd == modBus.SENSOR_RESP_TRIG) {
									command.setValue("Argc", "2");
									command.setValue("Argv0", "SNSCAL");
									command.setValue("Argv1", "1");
									SMARTSModule.broadcast(command);
								}
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
								// The reply echoes the address and coilVal1 with the second value
								// byte set to 0, six bytes plus a two-byte CRC.
								bytePacket = new byte[8];
								crc = new ModBusCRC16();
								bytePacket[0] = (byte)modBus.slaveAddress;
								bytePacket[1] = funcCode;
								bytePacket[2] = outAddr1;
								bytePacket[3] = outAddr2;
								bytePacket[4] = coilVal1;
								bytePacket[5] = 0;
								for (int k=0; k<6; k++)
									crc.update(bytePacket[k]);
								int incoming = ByteUtil.swap2ByteUnsignedInt(crc.value());
								ByteUtil.stuff2ByteInt(incoming, bytePacket, bytePacket.length-2);
								while (!modBus.mbCon.isTxReady());
								if (modBus.protocol.equals("RTU")) {
									os.write(bytePacket);
									modBus.dbOut(bytePacket);
								} else {
									sendTCPHeader(transactionID, protocolID, bytePacket.length-2);
									os.write(bytePacket, 0, bytePacket.length-2);
									modBus.dbOut(bytePacket, bytePacket.length-2);
								}
								os.flush();
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
							} else if (nextByte == 6) {
								UserMsg.info("Modbus message from master unrecognized or unsupported.  Failed to process");
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
							} else {
								UserMsg.info("Modbus message from master unrecognized or unsupported.  Failed to process");
								while (is.available()>0) {
									Misc.sleep(20);
									newByte = is.read();
									modBus.dbIn(newByte);
								}
								modBus.dbNL();
							}
						}
						// Leftover bytes from whatever branch ran are discarded before the next
						// frame is looked for.
						while (is.available()>0) {
							Misc.sleep(20);
							newByte = is.read();
							modBus.dbIn(newByte);
						}
					}
					modBus.readInProgress = false;
					Misc.sleep(20);
				} catch (Exception e) {
					UserMsg.info("ModBus module failed to communicate with host.");
					UserMsg.error("ModBus module failed to communicate with host.");
					Misc.sleep(3000);	
				}
			}
		}
	}

	/**
	 * The module takes no action on data arrivals; its inputs come from broadcasts and runtime
	 * parameters.
	 */
	protected final void onArrival(String path, SMARTSData sd) {}

	/**
	 * With debug mask bit 1 set, received bytes print as two hex digits in angle brackets, while
	 * the dbOut methods print sent bytes in square brackets.
	 */
	void dbIn(int in) {
		if (isDebugMask(1))
			System.out.print("<" + Misc.toHex(in, 2) + ">");
	}

	void dbOut(byte[] out) {
		if (isDebugMask(1)) {
			for (int m=0; m < out.length; m++) {
				System.out.print("[" + Misc.toHex(out[m], 2) + "]");
			}
			System.out.println("");
		}
	}

	/**
	 * Prints only the first end bytes, matching the TCP writes that leave out the two CRC bytes.
	 */
	void dbOut(byte[] out, int end) {
		if (isDebugMask(1)) {
			int m = 0;
			while (m < end) {
				System.out.print("[" + Misc.toHex(out[m], 2) + "]");
				m++;
			}
			System.out.println("");
		}
	}

	void dbOut(int out) {
		if (isDebugMask(1)) {
			System.out.print("[" + Misc.toHex(out, 2) + "]");
		}
	}

	void dbNL() {
		if (isDebugMask(1)) {
			System.out.println("");
		}
	}

	/**
	 * Does nothing while the module is disabled; an ALARM notification with an Argv2 other than ON
	 * or OFF leaves coil 0 unchanged.
	 */
	protected void onBroadcast(Parameters input) {
		String upper = null;
		if(!isEnabled())
			return;
		String key = input.getValue("Argv0", "");
		if (key.equalsIgnoreCase("NOTIFY")) {
			upper = input.getValue("Argv1", "");		
			if (upper.equalsIgnoreCase("EVENTSTART")) {
				isTriggered = true;
				coilTable[EVENT_ADDR] = 1;
			} else if (upper.equalsIgnoreCase("EVENTEND")) {
				isTriggered = false;
				coilTable[EVENT_ADDR] = 0;
			} else if (upper.equalsIgnoreCase("ALARM")) {
				if (input.getValue("Argv2", "OFF").equalsIgnoreCase("ON"))
					coilTable[ALARM_ADDR] = 1;
				else if (input.getValue("Argv2", "OFF").equalsIgnoreCase("OFF"))
					coilTable[ALARM_ADDR] = 0;
			}
		}
		// A PreEvent/Published broadcast starts the request and update threads, and each such
		// broadcast starts another pair.
		if ((key.equalsIgnoreCase("PreEvent")) && (input.getValue("Argv1", "").equalsIgnoreCase("Published"))) {
			setReadyForShutdown();	
			ModbusInit();			
		}
	}

	/**
	 * Both threads get this instance and share its tables, connection fields and flags.
	 */
	public void ModbusInit() {
		new receiveRequest(this).start();
		new UpdateParameters(this).start();
	}
	
	/**
	 * Has a void return type, so it is a plain method, not a constructor, and it does nothing.
	 */
	public void ModBus() {

	}

	/**
	 * Loads the settings when the module is created, before any broadcast can start the threads.
	 */
	protected void onCreate() throws SMARTSException {
		ReadConfiguration();
	} 
	
	/**
	 * Closes the active connection, if one was ever made, when shutdown is pending.
	 */
	protected void onShutdownPending() {
		if (mbCon != null)
			mbCon.disconnect();		
	}
	
	/**
	 * A Port of 0 or less (default -1) selects the serial port named by ComPort, and a positive
	 * Port selects the TCP server socket. Protocol, default RTU, picks the framing apart from the
	 * transport: only "TCP" reads the TCP header, and only "RTU" checks the CRC.
	 */
	public void ReadConfiguration() {
		sysParams = RuntimeParams.getParams();
		ipPort = getConfig().getInt("Port", -1);
		COM_PORT = getConfig().getValue("ComPort", "/dev/ttyS3");
		protocol = getConfig().getValue("Protocol", "RTU");
		if (ipPort <= 0) {
			conType = 0;
			ignoreSlave = false;
		} else {
			ignoreSlave = getConfig().getBoolean("IgnoreSlaveAddress", false);
			conType = 1;
		}
		// SlaveAddress is parsed with Misc.atoi and defaults to 1.
		slaveAddress = Misc.atoi(getConfig().getValue("SlaveAddress", "1"));

		// The first loop clears indexes 0 to 9998 of all three tables; the second clears the upper
		// half of registerTable, 9999 to 19997.
		for (int i = 0; i<TABLE_SIZE; i++) {
			coilTable[i] = 0;
			registerTable[i] = 0;
			inputContactTable[i] = 0;
		}
		for (int i = TABLE_SIZE; i < 2*TABLE_SIZE; i++) {
			registerTable[i] = 0;
		}
	}

	/**
	 * Splits on '/', '-', ':' and space and needs at least year, month, day and hour, with minute
	 * and second defaulting to 0. The month is 1-based in the text and set 0-based in the
	 * calendar, so month 5 becomes MONTH 4. It returns getTimeInMillis, or 0 with a message on
	 * stderr when the input is null or has fewer than four tokens.
	 */
	long StringToTime (String theTime){
		long time = 0;
		if (theTime != null) {
			StringTokenizer wordDone = new StringTokenizer(theTime, "/-: ");
			if (wordDone.countTokens() >= 4) {
				String year = wordDone.nextToken();
				String month = wordDone.nextToken();
				String day = wordDone.nextToken();
				String hour = wordDone.nextToken();
				String min = "0";
				String sec = "0";			
				if (wordDone.hasMoreTokens())
					min = wordDone.nextToken();
				if (wordDone.hasMoreTokens())
					sec = wordDone.nextToken();
				GMTCalendar calendar = new GMTCalendar();
				calendar.set(Calendar.YEAR, Misc.atoi(year));
				calendar.set(Calendar.MONTH, Misc.atoi(month) - 1);
				calendar.set(Calendar.DAY_OF_MONTH, Misc.atoi(day));
				calendar.set(Calendar.HOUR_OF_DAY, Misc.atoi(hour));
				calendar.set(Calendar.MINUTE, Misc.atoi(min));
				calendar.set(Calendar.SECOND, Misc.atoi(sec));
				calendar.set(Calendar.MILLISECOND, 0);
				time = calendar.getTimeInMillis();
			} else {
				System.err.println("* Invalid time format");
			}
		} else {
			System.err.println("* Invalid time input");
		}
		return time;
	}
	
	public String getCategory() {
		return "Custom";
	}
}
