package kmi.smarts.module;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 * Module for mirroring a single SeedLink source<br>
 * <br>
 * Config File:<br>
 * <table>
 * <tr>
 * <th>Line</th>
 * <th>Description</th>
 * <th>Required</th>
 * <th>Default</th>
 * </tr>
 * <tr>
 * <td>Host</td>
 * <td>SeedLink host address</td>
 * <td>No</td>
 * <td>127.0.0.1</td>
 * </tr>
 * <tr>
 * <td>Port</td>
 * <td>SeedLink listening port</td>
 * <td>No</td>
 * <td>18000</td>
 * </tr>
 * <tr>
 * <td>OutputDir</td>
 * <td>Where to store the new seed files.</td>
 * <td>No</td>
 * <td>/data/events/</td>
 * </tr>
 * <tr>
 * <td>DirLayout</td>
 * <td>How files/dirs should be stored, one of FLAT, BYDATE, NETWORK,
 * STATION</td>
 * <td>No</td>
 * <td>FLAT</td>
 * </tr>
 * <tr>
 * <td>Duration</td>
 * <td>how long to write in each trace file. (in seconds)</td>
 * <td>No</td>
 * <td>3600</td>
 * </tr>
 * <tr>
 * <td>Julian</td>
 * <td>Use julian dates in the filenames and directories.</td>
 * <td>No</td>
 * <td>false</td>
 * </tr>
 * <tr>
 * <td>DebugCh</td>
 * <td>Channel to print latencies of (one station), "ALL" if you want lots of
 * data</td>
 * <td>No</td>
 * <td></td>
 * </tr>
 * </table>
 * <br>
 * Example Config File:<br>
 * Host=203.0.113.10<br>
 * Port=18000<br>
 * Duration=1800<br>
 * 
 */
public class SLinkMirror extends SMARTSModule {
	/** SeedLink host */
	String _host = null;
	/** Name of this module */
	String _name = null;
	/** Port to connect with */
	int _port = 0;
	/** Data has been requested */
	boolean _dataStartRequested = false;

	/** Time when last packet came in, if no packets in a while, request again */
	long _lastPacketArrival = 0L;

	/** Store the data in how many second chunks */
	long _duration = 3600L;
	/** the duration in milliseconds */
	long _durationMS = _duration * 1000L;

	/** Handles connecting to & reading from SeedLink */
	SLinkRxWorker _slinkRxWorker = null;

	/** Stores data to disk */
	SLinkStorageWorker _slinkStorageWorker = null;

	/**
	 * If you would like to see packet latencies for a single channel, specify
	 * it here
	 */
	String _debugCh = null;

	/** Stores the raw packets that come in */
	Vector _dataVector = new Vector();

	/** Keep a list of handlers for the data coming in. */
	Hashtable _hash = new Hashtable();

	/** Size of a SeedLink header, and packet */
	static final int HEADERSIZE = 8, PACKETSIZE = 512;

	/** Size of the SeedLink packet and the header */
	static final int PKTANDHEADER = HEADERSIZE + PACKETSIZE;

	/** after 10 minutes with no packets you need to redo the request */
	static final long PKTTIMEOUT = 600000L;

	protected void onCreate() throws SMARTSException {
		_host = getConfig().getValue("Host", "127.0.0.1");
		_port = getConfig().getInt("Port", 18000);
		_duration = getConfig().getLong("Duration", 3600L);
		// Recomputed here because the field initializer used the default duration before the
		// config was read.
		_durationMS = _duration * 1000L;
		_debugCh = getConfig().getValue("DebugCh");
		_name = getName();

		_slinkRxWorker = new SLinkRxWorker(this);
		_slinkRxWorker.start();

		_slinkStorageWorker = new SLinkStorageWorker(this);
		_slinkStorageWorker.start();

		setReadyForShutdown();
	}

	protected void onArrival(String name, SMARTSData data) {
		// This module only produces data, so any arrival is reported as an error.
		UserMsg.error(getName() + " Unexpected arrival.");
	}

	public String getCategory() {
		return "Mirror";
	}

	/**
	 * Reads data in from SeedLink, and places it on the queue to be written.
	 */
	private static class SLinkRxWorker extends Thread {
		private final SLinkMirror mirror;

		private SLinkRxWorker(SLinkMirror mirror) {
			this.mirror = mirror;
		}

		public void run() {
			byte[] header = new byte[HEADERSIZE];
			SimpleSocket socket;
			byte[] myData;
			int readCnt = 0;
			int pktPos = 0;

			// Wait until you are enabled
			while (!mirror.isQuit() && !mirror.isEnabled()){
				Misc.sleep(1000L);
			}

			// One socket object is created and reused for every reconnect.
			socket = new SimpleSocket(mirror._host, mirror._port);
			mirror._dataStartRequested = false;

			while (!mirror.isQuit() && !SMARTSModule.isShutdownPending()) {

				if (socket.isConnected()) {
					try {
						// DATA is sent once per connection. The arrival time is reset here so the
						// timeout counts from the request and not from an older packet.
						if (!mirror._dataStartRequested) {
							socket.getOutputStream().write("DATA\r".getBytes());
							mirror._lastPacketArrival = System
									.currentTimeMillis();
							mirror._dataStartRequested = true;
						}

						// Read in the header and packet
						if (socket.getInputStream().available() >= PKTANDHEADER) {
							readCnt = socket.getInputStream().read(header);

							if (verifyHeader(header, readCnt)) {
								// you've got a header, load the next chunk
								// into a packet and process it
								myData = new byte[PACKETSIZE];
								readCnt = socket.getInputStream().read(myData);
								queuePkt(myData, readCnt);
							} else {

								pktPos = 0;
								int myByte = 0;

								// keep looking for a suitable packet header
								// (should not take long or too much data to
								// come
								// across a real header - you just know that if
								// you look for too long you are going to throw
								// out good data.
								while (pktPos < HEADERSIZE) {
									// Bytes are read only while more than a header's worth is
									// waiting. This keeps read() from blocking inside the scan.
									if (socket.getInputStream().available() > HEADERSIZE) {
										// this is to avoid trying to read the
										// IS when it shouldn't
										myByte = socket.getInputStream().read();

										switch (pktPos) {
										case 0:
											// looking for an S
											if ((char) myByte == 'S') {
												pktPos++;
											}
											break;
										case 1:
											// looking for an L
											if ((char) myByte == 'L') {
												pktPos++;
											} else {
												// oops, start over.
												pktPos = 0;
											}
											break;
										default:
											// looking for hex
											if (myByte >= '0' && myByte <= '9'
													|| myByte >= 'A'
													&& myByte <= 'F') {
												pktPos++;
											} else {
												// oops, start over
												pktPos = 0;
											}
										}
									} else {
										// not enough data yet, wait around
										Misc.sleep(100L);
										if (mirror.isQuit()
												|| SMARTSModule.isShutdownPending()
												|| System.currentTimeMillis() > mirror._lastPacketArrival
														+ PKTTIMEOUT) {
											throw new IOException(
													"no SeedLink header found");
										}
									}
								}

								// you've got a header, load the next chunk into
								// a packet and process it.
								myData = new byte[PACKETSIZE];
								new DataInputStream(socket.getInputStream())
										.readFully(myData);
								readCnt = PACKETSIZE;
								queuePkt(myData, readCnt);
							}
						} else {
							// if you don't have enough data, then sleep
							Misc.sleep(1000L);

							// Ten minutes with no packet since the last one or the last request:
							// dropping the socket makes the next pass reconnect and send DATA
							// again.
							if (System.currentTimeMillis() > mirror._lastPacketArrival
									+ PKTTIMEOUT) {
								// try your request again in case you got
								// timed out
								UserMsg.error(mirror._name
										+ ": SEEDLink data timeout");
								if (socket != null && socket.isConnected()) {
									socket.disconnect();
									mirror._dataStartRequested = false;
								}
							}
						}
					} catch (Exception e) {
						// must have broken loose
						UserMsg.error(mirror._name + ": " + e.toString());
						if (socket != null && socket.isConnected()) {
							socket.disconnect();
							mirror._dataStartRequested = false;
						}
					}
				} else {
					// must have not connected
					try {
						socket.connect();
						// A fresh connection always needs a new DATA request.
						mirror._dataStartRequested = false;
					} catch (Exception e) {
						UserMsg.error(mirror._name
								+ ": Connection cannot be made to "
								+ mirror._host + ":" + mirror._port
								+ " (retry in 30 sec)");
						// Wait before retrying so a missing host is not hammered.
						Misc.sleep(30000L);
					}
				}

			}
			if (socket.isConnected()) {
				socket.disconnect();
			}
		}

		/**
		 * Checks whether the bytes read form a SeedLink header: "SL" followed
		 * by hex digits.
		 * 
		 * @param myData
		 *            the bytes read
		 * @param readCnt
		 *            how many bytes were read
		 * @return true if this is a header
		 */
		boolean verifyHeader(byte[] myData, int readCnt) {
			if (readCnt == HEADERSIZE) {
				for (int i = 0; i < HEADERSIZE; i++) {
					// for each byte check for 3 things until it fails one of
					// the conditions.
					byte b = myData[i];
					switch (i) {
					case 0:
						if ((char) b != 'S') {
							return false;
						}
						break;
					case 1:
						if ((char) b != 'L') {
							return false;
						}
						break;
					default:
						// Only uppercase hex digits count as header characters.
						if (!(b >= '0' && b <= '9' || b >= 'A' && b <= 'F')) {
							// must have found a bad character, therefore this
							// is not a header.
							return false;
						}
					}
				}
			} else {
				return false;
			}

			// all the evidence points to this being a bonafide packet header.
			return true;
		}

		/**
		 * Add the packet to the list
		 * 
		 * @param myData
		 * @param readCnt
		 */
		void queuePkt(byte[] myData, int readCnt) {
			// The receive thread appends at the tail while the storage thread removes from the
			// head.
			mirror._dataVector.add(myData);
			mirror._lastPacketArrival = System.currentTimeMillis();
		}
	}

	/**
	 * Stores the data to disk
	 */
	private class DataStore {
		private String _filename = null;
		private String _directory;
		private long _startTime;
		private long _endTime;

		DataStore() {
		}

		void write(byte[] myData, MiniSeedChannelHolder ch) {

			// calculate latencies, if they want to see them
			if (_debugCh != null) {
				boolean found = false;
				String stationID = ch.getStationID().trim();
				String locationID = ch.getLocationID().trim();
				String channelID = ch.getChannelID().trim();
				String networkID = ch.getNetworkCode().trim();

				String key = stationID + "_" + networkID + "_" + locationID
						+ "_" + channelID;

				// "ALL" must match exactly, while a channel key is compared ignoring case. The key
				// order is station_network_location_channel.
				if (_debugCh.equals("ALL")) {
					found = true;
				} else if (_debugCh.equalsIgnoreCase(key)) {
					found = true;
				}

				if (found) {
					// calculate the latency: the current time minus the
					// middle of the record
					long srate = ch.getSamplerate();
					// Half the record span in milliseconds, used to measure latency from the
					// middle of the record. For example, 412 samples at 100 sps give
					// 412*1000/100/2 = 2060 ms.
					long timeDiff = srate > 0 ? ch.getScanCount() * 1000L / srate
							/ 2L : 0L;

					UserMsg.debug(key
							+ " avg latency: "
							+ (System.currentTimeMillis()
									- ch.getStartTimeMsec() - timeDiff));
				}
			}

			// A record more than one duration before the aligned start of the open file is treated
			// as out of place, and a new file is opened for it. Later records keep going to the
			// open file until the rollover check below.
			if (_filename != null
					&& ch.getStartTimeMsec() < _startTime - _durationMS) {
				// something is wrong, the start time is off so don't use the
				// existing file then
				_filename = null;
			}

			if (_filename == null) {
				// you need a new filename here.
				_filename = MakeFileName(ch);
				_directory = MakeDirectory(ch);

				// A path outside OutputDir drops this record. _filename stays null, so the next
				// record rebuilds the path.
				if (!isInsideOutputDir(_directory + _filename)) {
					UserMsg.error(_name + ": record path outside OutputDir: "
							+ _directory + _filename);
					_filename = null;
					return;
				}

				// make sure it exists
				File outputDir = new File(_directory);
				if (!outputDir.isDirectory()) {
					outputDir.mkdirs();
				}

				_startTime = ch.getStartTimeMsec();
				// Round the first record's start down to a multiple of the duration, so files line
				// up on clock boundaries. With Duration=3600, a start of 5,400,000 ms gives
				// _startTime 3,600,000 and _endTime 7,200,000.
				_startTime = _startTime - _startTime % _durationMS;
				_endTime = _startTime + _durationMS;
			}

			// you need to know if this is a new file or not

			boolean append = false;

			File fp = new File(_directory + _filename);
			// Append when the file exists, so a new DataStore for the same period continues the
			// file instead of truncating it.
			if (fp.exists()) {
				append = true;
			}

			try {
				// The stream is opened and closed for every record, so nothing stays buffered
				// between records.
				DataOutputStream sos = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								_directory + _filename, append)));

				sos.write(myData);
				sos.close();
			} catch (IOException e) {
				UserMsg.error(_name + ": " + e.toString());
			}

			// The record that reaches _endTime is still written to the old file. The rollover only
			// clears _filename, so the next record opens the new file.
			if (ch.getStartTimeMsec() >= _endTime && _filename != null) {
				// time to start a new file, broadcast a note to say it is done
				Parameters p = new Parameters();

				p.setValue("Argc", "3");
				p.setValue("Argv0", "NewFile");
				p.setValue("Argv1", _directory + _filename);
				p.setValue("Argv2", "continuous");

				SMARTSModule.broadcast(p);

				_filename = null;
			}
		}

		/**
		 * Checks that a path resolves to a location below the output directory
		 * 
		 * @return true if the path stays inside the output directory
		 */
		private boolean isInsideOutputDir(String path) {
			try {
				String base = new File(FileUtil.fixPath(getConfig().getValue(
						"OutputDir", "/data/events/"))).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				// The trailing separator stops a sibling such as "/data/eventsX" from passing the
				// prefix test against "/data/events".
				if (!base.endsWith(File.separator)) {
					base += File.separator;
				}
				return target.startsWith(base);
			} catch (IOException e) {
				// A path that cannot be canonicalized is treated as outside.
				return false;
			}
		}

		/**
		 * Make a seed file name for this piece of data
		 * 
		 * @return The filename
		 */
		String MakeFileName(MiniSeedChannelHolder ch) {
			boolean julianDir = getConfig().getBoolean("Julian", false);
			String stem;

			// fill in the parts that are not blank.
			stem = "";
			String stationID = ch.getStationID().trim();
			if (stationID.length() > 0) {
				stem += stationID + ".";
			}
			String networkID = ch.getNetworkCode().trim();
			if (networkID.length() > 0) {
				stem += networkID + ".";
			}
			String channelID = ch.getChannelID().trim();
			if (channelID.length() > 0) {
				stem += channelID + ".";
			}
			String locationID = ch.getLocationID().trim();
			if (locationID.length() > 0) {
				stem += locationID + ".";
			}

			// Date parts are zero-padded to fixed widths (year 4, day of year 3, the others 2), so
			// names sort in time order.
			String year = "" + ch.getYear();
			while (year.length() < 4) {
				year = "0" + year;
			}
			String doy = "" + ch.getDayOfYear();
			while (doy.length() < 3) {
				doy = "0" + doy;
			}

			String month = "" + ch.getMonth();
			while (month.length() < 2) {
				month = "0" + month;
			}
			String day = "" + ch.getDay();
			while (day.length() < 2) {
				day = "0" + day;
			}
			String hour = "" + ch.getHour();
			while (hour.length() < 2) {
				hour = "0" + hour;
			}
			String min = "" + ch.getMinute();
			while (min.length() < 2) {
				min = "0" + min;
			}
			String sec = "" + ch.getSecond();
			while (sec.length() < 2) {
				sec = "0" + sec;
			}

			if (julianDir) {
				stem += year + doy + "_" + hour + min + sec + ".seed";
			} else {
				stem += year + month + day + "_" + hour + min + sec + ".seed";
			}

			return stem;
		}

		/**
		 * Make a directory for this piece of data
		 * 
		 * @return The directory to store it in
		 */
		String MakeDirectory(MiniSeedChannelHolder ch) {
			String baseDir = getConfig().getValue("OutputDir",
					"/data/events/");
			String dirLayout = getConfig().getValue("DirLayout", "FLAT");
			boolean julianDir = getConfig().getBoolean("Julian", false);

			if (dirLayout.equals("BYDATE")) {
				// GMT keeps the directory date independent of the host time zone. MONTH is
				// zero-based, hence the +1.
				Calendar cal = Calendar.getInstance(TimeZone
						.getTimeZone("GMT"));
				cal.setTime(new Date(ch.getStartTimeMsec()));

				String subdir = Misc.itoa(cal.get(Calendar.YEAR), 4);

				if (julianDir) {
					subdir += Misc.itoa(cal.get(Calendar.DAY_OF_YEAR), 3);
				} else {
					subdir += Misc
							.itoa(cal.get(Calendar.MONTH) + 1, 2)
							+ Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2);
				}

				baseDir += subdir + Misc.FILESEP;

			} else if (dirLayout.equals("STATION")) {
				baseDir += ch.getStationID().trim() + Misc.FILESEP;
			} else if (dirLayout.equals("NETWORK")) {
				baseDir += ch.getNetworkCode().trim() + Misc.FILESEP;
			}

			return FileUtil.fixPath(baseDir);
		}

	}

	/**
	 * Writes raw data out to storage
	 */
	private static class SLinkStorageWorker extends Thread {

		private final SLinkMirror mirror;

		private SLinkStorageWorker(SLinkMirror mirror) {
			this.mirror = mirror;
		}

		public void run() {

			// wait until the module gets enabled
			while (!mirror.isQuit() && !mirror.isEnabled()){
				Misc.sleep(1000L);
			}

			while (!mirror.isQuit() && !SMARTSModule.isShutdownPending()) {
				// Single consumer: packets are taken from the head in arrival order and removed
				// only after they are written.
				if (mirror._dataVector.size() > 0) {
					// handle the data packet
					processSLinkPacket((byte[]) mirror._dataVector.elementAt(0));
					mirror._dataVector.removeElementAt(0);
				} else {
					// nothing to do so relax a bit
					Misc.sleep(1000L);
				}
				
			}

		}

		/**
		 * process the SeedLink data packet
		 * 
		 * @param myData
		 */
		void processSLinkPacket(byte[] myData) {
			// load the packet data into the holder, then process it to see
			// the key and which settings to use.
			MiniSeedChannelHolder ch = new MiniSeedChannelHolder(9);
			StringBuffer errorLog = new StringBuffer();
			String stationID = null;
			String locationID = null;
			String channelID = null;
			String networkID = null;
			int sps = 0;
			boolean result = true;

			// Only -1 skips the record. Any other return is written, but only 0 and 1 fill in the
			// key fields.
			switch (ch.processRecord(0, myData, false, errorLog)) {
			case -1:
				result = false;
				break;
			case 0:
			case 1:
				stationID = ch.getStationID().trim();
				locationID = ch.getLocationID().trim();
				channelID = ch.getChannelID().trim();
				networkID = ch.getNetworkCode().trim();
				sps = ch.getSamplerate();
				break;
			default:
				break;
			}

			if (result) {
				// have channel data, time to process it
				// make a hash table key
				String key = stationID +"_"+ networkID +"_"+ locationID +"_"+ channelID +"_"+ sps;

				// is a reference to the object that does the real work in the
				// hash
				// If it isn't in the hash, then create an object that does the
				// writing.
				DataStore d = (DataStore) mirror._hash.get(key);
				if (d == null) {
					// DataStore is an inner class and needs the enclosing module for its config,
					// name and duration.
					d = mirror.new DataStore();
					mirror._hash.put(key, d);
				}

				d.write(myData, ch);
			}
		}
	}
}
