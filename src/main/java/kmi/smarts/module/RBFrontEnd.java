package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.orb.OrbAfterMsg;
import kmi.orb.OrbClientsMsg;
import kmi.orb.OrbCloseMsg;
import kmi.orb.OrbGetMsg;
import kmi.orb.OrbIdMsg;
import kmi.orb.OrbMessage;
import kmi.orb.OrbMsgStatus;
import kmi.orb.OrbOpenMsg;
import kmi.orb.OrbPingMsg;
import kmi.orb.OrbRejectMsg;
import kmi.orb.OrbRupMsg;
import kmi.orb.OrbSeekMsg;
import kmi.orb.OrbSelectMsg;
import kmi.orb.OrbSourcesMsg;
import kmi.orb.OrbStatMsg;
import kmi.orb.OrbTellMsg;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class RBFrontEnd extends FrontEndBase {
	/**
	 * The largest number of channels supported by this module. Since the RingServer
	 * is essentially infinite with respect to channel count, there is no technical
	 * need to define a "max" value. However, we still want to be able to expose a
	 * method whereby the number of channels used in a Channel streamer is a
	 * RuntimeParameter. Besides, certain modules in this package might rely on the
	 * concept of a MaxChannels value.
	 */
	public static int MaxChannels = 256; // Picking a generous, yet safe value for the quantity of
											// channels

	// Values from the config file used to call orbselect.
	private String _orbServer = null;

	private int _orbPort = -1;

	// A value that tells this code when this digitizer is in the down state, or
	// is otherwise forced into an offline condition. Mainly for testing.
	private boolean _thisDigitizerOffline = false;

	// A value that tells if we should exit after initially reaping the last packet
	// in the ringbuffer
	private boolean _oneAndDone = false;

	// This value limits the number of digitizers that can be dynamically removed
	// as offline.
	private static int _offlineLimit = 9999;

	// This is a running count of the number of digitizers that have been removed.
	private static int _nDynamicallyRemoved = 0;

	// This value is the count of transmit open/wait_open loops that have
	// occured. It is used to try and determine when the ringserver is not
	// available.
	private int _txOpenLoops = 0;

	// Whether or not this digitizer has been dynamically removed. This is used
	// to stop the comms.
	private boolean _dynamicallyRemoved = false;

	// The ring source selected for each channel.
	private String[] _channelChoices = null;

	// When data corresponding to a channel is received, an element in this array
	// is set to 'true'.
	private boolean[] _channelHasReported = null;

	// This value tells associates each channel with whether or not its polarity
	// was inverted for data output. If it is, then the samples output on that
	// channel will have their sign reversed.
	private boolean[] _channelInverted = null;

	// There is one data aligner per channel. It takes care of putting data
	// in order and ensuring that completely full packets are delivered.
	private DataAligner[] _aligner = null;

	// New state flag to do a seek rather than a tell
	private boolean _flushOnConnect = true;

	// A hidden config file flag that controls whether the "command" UI is turned
	// on or not. Defaults to false
	private boolean _remoteWrites = false;

	// A hidden config file flag that controls whether the digitizer's
	// SOH is republished or not. Defaults to false
	private boolean _republishSOH = false;

	// When republishing SOH, forces the module to copy records regardless of
	// whether they have been input from those published by this module.
	private boolean _forceRecurse = false;

	// Flag for detecting cutbacks due to channel availability
	private boolean _fillFirstTimeHoles = false;

	// The SimpleSocket used for communications to/from this digitizer
	private SimpleSocket _ss = null;

	// The reaper will seek to this position when it starts up. -1 means no
	// position is known yet.
	private int _nextPosition = -1;

	// The latest packet ID reported by the ring server in its open response.
	private int _positionAtLastOpen = -1;

	// The sample rate used for zero-filled packets.
	private int _zeroFillRate = 1;

	// When positive, we are in extraction mode and seek to this time in the
	// ringbuffer.
	private long _extractTime = -1;

	// used to decide when to print a message.
	private long _extractionReport = 0;

	// A shutdown flag that is only turned on when we're doing an extraction.
	private boolean _extractionShutdown = false;

	// This thread periodically broadcasts a "DIEXTEND"
	// to every digitizer thread.
	private DIExtendWorker _diExtendWorker = null;

	// The times at which the DIEXTEND command was broadcast.
	private long _lastDIExtend = -1;

	// True until the first data packet has been reaped.
	private boolean _waitingFirstData = true;

	// This value is monitored by the transmit loop. When
	// anything other than 0 the reaper is stopped.
	private static int _publicationHold = 0;

	// This synchronization object is just for multiple access to the above value.
	private static Object _multiSync = new Object();

	// Set once this digitizer has released its share of the publication hold.
	private boolean _holdReleased = false;

	/**
	 * State definitions for the transmission loop. The states allow for the
	 * creation of a connection with a partial or total lack of response from the
	 * digitizer with which we're attempting to communicate.
	 */
	private static final int TX_OPEN = 0;

	private static final int TX_WAIT_OPEN = 1;

	private static final int TX_SELECT = 2;

	private static final int TX_WAIT_SELECT = 3;

	private static final int TX_SEEK = 4;

	private static final int TX_WAIT_SEEK = 5;

	/**
	 * TX_REAP holds until the shared publication hold reaches 0.
	 */
	private static final int TX_REAP = 6;

	private static final int TX_REAPING = 7;

	/**
	 * Our existing transmission state
	 */
	private int _txState = TX_OPEN;

	/*
	 * Once we start reaping, this is a count of how long we've been going with no
	 * data. And after that, this is how long we should wait before we try to
	 * reconnect.
	 */
	private final static int REAPER_TIMEOUT = 300; // 5 minutes, at one second per loop

	/*
	 * This shorter timeout is used when we're waiting for the reaper to actually
	 * get data.
	 */
	private final static int REAPER_SHORT_TIMEOUT = 60; // 1 minute

	/*
	 * Time in milliseconds that we must connect by before we decide to start
	 * zerofilling. If this is smaller than the length of time that a ringserver
	 * will keep data in it, then the zerofilling will start after the first
	 * trasnsmission loop.
	 */
	long _orbConnectTimeout = 180000L;

	// The maximum age of a packet that can be getting held up in the aligner.
	// Basically, if the packet older than the most recently received packet
	// by more than this many milliseconds, it is tossed out and we get a gap
	// so we can exit the aligner.
	long _maximumPacketAge = 10 * 1000L; // in milliseconds

	// The number of channels selected, including the SOH source when it is
	// republished. Used to size the channel selection array sent to the RB.
	int _nSelections = 0;

	// The amount of time that the reaper waits without having any data before
	// it dies.
	int _reaperTimeout = 0;

	// Set once the "PreEvent Published" broadcast has been received.
	boolean _published = false;

	// this is the next time a "connecting" message needs to be generated
	long _nextConnectingMessage = -1;

	// These two Hashtables are used to make sure that we don't have gaps.
	// Only used if debug mask 2 is set.
	Hashtable gapTestTimes = null;

	/**
	 * Keyed by channel; tracks the packages as they arrive at the aligners, while gapTestTimes
	 * tracks what is published.
	 */
	Hashtable gapTestTimes2 = null;

	/**
	 * Counts all configured channels of this digitizer as offline and optional, whether or not
	 * they have a source.
	 */
	protected void markAsOffline() {
		RuntimeParams.incIntParam("NOptionalOfflineChannels", getConfig().getInt("NDigitizerChannels", 0));
		RuntimeParams.incIntParam("NOfflineChannels", getConfig().getInt("NDigitizerChannels", 0));
		RuntimeParams.incIntParam("NOptionalOfflineDigitizers", 1);
	}

	/**
	 * A convenience method that marks the digitizer as bein offline and puts a
	 * message in the console window.
	 *
	 * @param reason The reason that we've exited.
	 */
	protected void exitIfOneAndDone(String reason) {
		if (_oneAndDone) {
			// _nDynamicallyRemoved and _offlineLimit are static, so the limit is shared by all
			// digitizers. Once it is reached, one-and-done is switched off for this instance and
			// later calls do nothing.
			if (_nDynamicallyRemoved < _offlineLimit) {
				_nDynamicallyRemoved++;
				_dynamicallyRemoved = true;
				markAsOffline();
				UserMsg.info(getName() + ": Digitizer went offline " + reason);
			} else {
				UserMsg.info(getName() + ": No more one and done exits allowed");
				_oneAndDone = false;
			}
		}
	}

	/**
	 * Counts the number of open failures and takes action if we've reached the
	 * limit.
	 */
	protected void countDownOpenFailures(int count) {
		if (_oneAndDone) {
			_txOpenLoops += count;
			// Only counted in one-and-done mode. TX_REAP resets the count.
			if (_txOpenLoops > 180) {
				exitIfOneAndDone("due to failed open");
			}
		}
	}

	// Releases this digitizer's share of the publication hold, at most once per onCreate.
	private void releasePublicationHold() {
		synchronized (_multiSync) {
			if (!_holdReleased) {
				_holdReleased = true;
				_publicationHold--;
			}
		}
	}

	protected void onCreate() throws SMARTSException {
		// The following command is essential to the infinite channel scheme to work.
		setMaxChannels(MaxChannels);

		// Call the super (this is critical!)....
		super.onCreate();

		// Get the hardware config file parameters
		Parameters config = getHardwareConfig();

		// The port defaults to 9600 when the hardware config gives none.
		_orbServer = config.getValue(getDigitizerId() + ".RBServer");
		_orbPort = config.getInt(getDigitizerId() + ".Port", 9600);

		_zeroFillRate = getConfig().getInt("ZeroFillRate", 1);
		_thisDigitizerOffline = getConfig().getBoolean("DigitizerOffline", false);
		_oneAndDone = getConfig().getBoolean("OneAndDone", false);
		int offlineLimit = 9999;
		// The smallest OfflineLimit configured by any instance wins, because the field is static.
		// A value of "NONE" leaves 9999.
		if (getConfig().getValue("OfflineLimit", "NONE").equalsIgnoreCase("NONE") == false)
			offlineLimit = getConfig().getInt("OfflineLimit", 9999);
		if (offlineLimit < _offlineLimit)
			_offlineLimit = offlineLimit;

		// this is a hidden value that minimizes data processing
		_flushOnConnect = getConfig().getBoolean("FlushOnConnect", true);

		// if this is positive we are in extraction mode.
		_extractTime = getConfig().getLong("ExtractPreEvent", -1);

		// A hidden value that lets us "update" the parameters associated with
		// currently active digitizers.
		_remoteWrites = getConfig().getBoolean("RemoteWrites", false);

		// A hidden value that lets us "republish" the SOH for each digitizer.
		_republishSOH = getConfig().getBoolean("Republish", false);

		// This value hints the republisher that it should also take the SOH records
		// that start with this digitizer's own ID.
		_forceRecurse = getConfig().getBoolean("ForceRecurse", false);

		// This checks to make sure that we don't have "remote writes" or forced
		// recursion when the source of the digitizer is on this machine.
		if ("127.0.0.1".equals(_orbServer) || "localhost".equalsIgnoreCase(_orbServer)) {
			// A ring server on this machine never gets remote writes or forced recursion.
			_remoteWrites = false;
			_forceRecurse = false;
		}
		RuntimeParams.setParam("Republish", _republishSOH + "");

		gapTestTimes = new Hashtable();
		gapTestTimes2 = new Hashtable();

		getConfig().getValue("Channels", "");

		// The maximum age for a packet in milliseconds is set here.
		_maximumPacketAge = getConfig().getLong("MaximumAge", 180) * 1000;

		// We need a dummy LocalStationID value in place for a digitizer w/o a SOH station.
		RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", "dig1"),
				RuntimeParams.getParams().getValue("SMARTSId", "UNK"));

		// This counts the number of channels that we are going to select.
		int nSelections = 0;

		// A temporary used for carrying SOH information between the channel and
		// the main part of the loop
		String sohSrc = null;

		int nChannels = getConfig().getInt("NDigitizerChannels", 1);

		for (int i = 0; i < nChannels; i++) {
			String channelSrc = config.getValue(ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.Source", "sta", getDigitizerId()), "ch", (i + 1) + ""));

			if (channelSrc != null) {
				// sohSrc ends up as the source of the last configured channel. _nSelections counts
				// only channels that have a source.
				sohSrc = channelSrc;
				nSelections++;
			}
		}
		_nSelections = nSelections;

		if (_republishSOH && sohSrc != null) {
			// The path to the station file is this:
			// NetworkID_StationName/pf/st
			StringTokenizer toke = new StringTokenizer(sohSrc, "_");
			if (toke.countTokens() >= 3) {
				// The SOH source is built from the first two "_" tokens of that channel source.
				// For example "AA_STA_HHZ/GENC" gives "AA_STA/pf/st". It takes one extra selection
				// slot, and it is dropped when there are fewer than three tokens.
				sohSrc = toke.nextToken() + "_" + toke.nextToken() + "/pf/st";
				_nSelections += 1;
			} else
				sohSrc = null;
		}

		// Every per-channel array is indexed by channel number - 1, with the SOH slot after the
		// channels.
		_channelChoices = new String[nChannels + 1];
		_channelHasReported = new boolean[nChannels + 1];
		_channelInverted = new boolean[nChannels + 1];

		// There's one aligner per channel.
		_aligner = new DataAligner[nChannels + 1];

		// Initializes the channelHasReported array. We need to know when channels
		// on a given digitizer aren't reporting, because that could indicate some
		// sort of failure mode.
		for (int i = 0; i < nSelections; i++) {
			_channelChoices[i] = null;
			_channelHasReported[i] = false;
		}

		for (int i = 0; i < nChannels; i++) {
			String channelSrc = config.getValue(ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.Source", "sta", getDigitizerId()), "ch", (i + 1) + ""));

			if (channelSrc != null) {
				_channelChoices[i] = channelSrc;
			}

			// If the polarity of this channel is turned upside down, we record that
			// here so any data on the channel can be automatically adjusted...
			_channelInverted[i] = config.getBoolean(ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.ReversePolarity", "sta", getDigitizerId()), "ch", (i + 1) + ""),
					false);
		}

		// If there's a SOH channel coming in, it goes at the end.
		if (_republishSOH && sohSrc != null) {
			// The SOH source goes in the last slot, nChannels.
			_channelChoices[nChannels] = sohSrc;
		}

		// The lastDIExtend value needs to be reset every time this gets"onCreate"ed
		_lastDIExtend = -1;
		_waitingFirstData = true;

		// Either mark the digitizer as offline, or hold publication and register
		// its channels.
		if (_thisDigitizerOffline) {
			markAsOffline();
			UserMsg.info(getName() + ": Digitizer marked as offline");
		} else {
			// _publicationHold is shared by all instances. Each online digitizer adds one here,
			// and TX_REAP waits until every one of them has released its hold.
			synchronized (_multiSync) {
				_publicationHold++;
				_holdReleased = false;
			}
			// Registers only the data channels. The SOH slot is not counted here.
			setNDigitizerChannels(nChannels, false); // No master reset here. Just register the channels...
		}

		// This is here as a safety, mainly for the sake of 'oneandone', but it's good
		// for
		// other single-shot stuff too.
		setReadyForShutdown();
	}

	public void onInit() {
		// If set up in "extraction" mode, start up the DIExtend thread
		if (_thisDigitizerOffline == false && _extractTime > 0) {
			// The DIEXTEND thread runs only in extraction mode, and not for a digitizer marked
			// offline.
			_lastDIExtend = System.currentTimeMillis();

			_diExtendWorker = new DIExtendWorker(this);
			_diExtendWorker.setName(getName());
			_diExtendWorker.start();
		}
	}

	/**
	 * The ringserver has no data connections of its own.
	 *
	 * @return Always <b>null</b>.
	 */
	protected DataConnection[] getDataConnection() throws Exception {
		return null;
	}

	/**
	 * Waits for any message from the RB and returns it. This is done regardless of
	 * whether the local _digitizerEnabled parameters would allow that information
	 * to be used. If there is not more than a header's worth of bytes available,
	 * <i>null</i> is returned.
	 *
	 * @return An OrbMessage object, or <i>null</i> if no message could be read.
	 */
	private OrbMessage GetOrbMessage() {
		// Ensure that we have a socket.
		if (_ss == null) {
			// This is here to ensure that we slow down the rate through this
			// code if we fail the connection several times.
			Misc.sleep(2000);
			return null;
		}

		// If the socket isn't connected, we reconnect and return null....
		synchronized (_ss) {
			if (_ss.isConnected() == false) {
				// Before the PreEvent Published broadcast, the "Connecting" message is printed on
				// every attempt. After it, the message is printed at most every 180 s.
				if (System.currentTimeMillis() > _nextConnectingMessage) {
					UserMsg.info(getName() + ": Connecting...");

					// Once published, the message is only repeated every few minutes;
					// before that it is printed on every attempt.
					if (_published) {
						_nextConnectingMessage = System.currentTimeMillis() + 180000;
					} else {
						_nextConnectingMessage = -1L;
					}
				}

				// This call is here to make sure the socket is properly disconnected
				// before a new one is created.
				_ss.disconnect();

				// We slow down the rate through here when the connections are obviously
				// failing. This reduces the amount of processing required for when we're
				// waiting for a connection to the server.
				Misc.sleep(2000);

				try {
					// A new connection starts over with an open; a failed connect also sends the
					// transmit state machine back to TX_OPEN and counts toward the one-and-done limit.
					_ss = createTheSocket(_orbServer, _orbPort);
					_ss.connect();
					_txState = TX_OPEN;
				} catch (Exception e) {
					countDownOpenFailures(3);
					_txState = TX_OPEN;
				}
				return null;
			}

			// First we make sure there's enough for us to read a header. If not,
			// we go away and try it later.
			try {
				// Nothing is read unless more than 8 bytes are waiting, which is enough for the
				// 4-byte marker and the 4-byte ID.
				if (_ss.getInputStream().available() <= 8) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}

			int headerState = 0;
			int messageId = 0;
			try {
				while (true) {
					int nRead = _ss.getInputStream().read();
					if (nRead < 0) {
						_ss.quit();
						return null;
					}

					// A simple state machine is used to find the "orbm" header and
					// the message ID that follows it.
					switch (headerState) {
					// Bytes are read one at a time until "orbm" is seen. Any mismatch restarts the
					// search at the next byte, so stray bytes ahead of a header are skipped.
					case 0:
						if (nRead == 'o') {
							headerState = 1;
						} else {
							headerState = 0;
						}
						continue;
					case 1:
						if (nRead == 'r') {
							headerState = 2;
						} else {
							headerState = 0;
						}
						continue;
					case 2:
						if (nRead == 'b') {
							headerState = 3;
						} else {
							headerState = 0;
						}
						continue;
					case 3:
						if (nRead == 'm') {
							headerState = 4;
							messageId = 0;
						} else {
							headerState = 0;
						}
						continue;

					// The four bytes after the header hold the message ID, most
					// significant byte first.
					case 4:
					case 5:
					case 6:
					case 7:
						// The four bytes after "orbm" form the ID, most significant byte first.
						// For example 00 00 00 14 gives 20, an open response.
						messageId = (messageId << 8) + (nRead & 0xFF);
						if (++headerState < 8) {
							continue;
						}
						break;
					case 8:
						break;
					default:
						continue;
					}

					// A status other than OK is returned in place of the message, and the message
					// body is not parsed.
					OrbMsgStatus status = new OrbMsgStatus(_ss, messageId);

					if (status.isOK() == false) {
						return status;
					}

					switch (messageId) {
					// An acknowledgement of an OrbGet.
					case 2:
						return new OrbGetMsg(_ss, messageId);
					// An OrbGetMsg contains data. It is queued for the translate and
					// publish loop and also returned to the calling routine.
					case 3: {
						OrbGetMsg got = new OrbGetMsg(_ss, messageId);

						if (_extractTime > 0) {
							if (System.currentTimeMillis() > _extractionReport) {
								UserMsg.info(getName() + ": Extracted through "
										+ OrbGetMsg.stringTime((long) (got.packetTime() * 1000.0)));
								_extractionReport = System.currentTimeMillis() + 30000;
							}
						}

						incomingQueuePut(got);
						_waitingFirstData = false;

						// Each data message restarts the reaper timeout counter that the transmit
						// loop increments once per second.
						_reaperTimeout = 0;
						return got;
					}
					// Returns statistics about data streams.
					case 4:
						return new OrbStatMsg(_ss, messageId);

					// returns the name of the channels being broadcast
					case 5:
						return new OrbClientsMsg(_ss, messageId);

					// returns the name of the channels found in the ring
					case 6:
						return new OrbSourcesMsg(_ss, messageId);

					// This is a response to an orbseek call. If we're in the
					// waiting state and we see one of these, then we know that
					// we should change our state.
					case 7:
						// This decrement pairs with the increment made in onCreate. The
						// TX_WAIT_SEEK check keeps a seek response that arrives in any other state
						// from releasing the hold. Message 12 below does the same for a seek by
						// time.
						if (_txState == TX_WAIT_SEEK) {
							releasePublicationHold();
							_txState = TX_REAP;
						}
						return new OrbSeekMsg(_ss, messageId);
					// Reports the current ring position.
					case 8:
						return new OrbTellMsg(_ss, messageId);
					// Responds to the select command.
					case 9:
						if (_txState == TX_WAIT_SELECT) {
							_txState = TX_SEEK;
						}
						return new OrbSelectMsg(_ss, messageId);
					case 10:
						return new OrbRejectMsg(_ss, messageId);
					case 11:
						return new OrbCloseMsg(_ss, messageId);
					// Response to a seek by time.
					case 12:
						if (_txState == TX_WAIT_SEEK) {
							releasePublicationHold();

							_txState = TX_REAP;
						}
						return new OrbAfterMsg(_ss, messageId);
					case 14:
						return new OrbPingMsg(_ss, messageId);
					case 20: {
						OrbOpenMsg openMsg = new OrbOpenMsg(_ss, messageId);
						// The latest packet ID is recorded on every open response, even when the
						// transmit loop is not waiting for one.
						_positionAtLastOpen = openMsg.latestPacket();

						if (_txState == TX_WAIT_OPEN) {
							_txState = TX_SELECT;
						}
						return openMsg;
					}
					// Returns an OrbID, which is an RB ID plus some version information.
					case 23:
						return new OrbIdMsg(_ss, messageId);
					// Returns an OrbRUP.
					case 24:
						return new OrbRupMsg(_ss, messageId);
					default:
						UserMsg.warning(getName() + ": Unknown RBMessage: " + Misc.toHex(messageId, 8));
						// For an unknown ID, scanning resumes for the next "orbm" in the same call
						// instead of returning.
						headerState = 0;
					}
				}
			} catch (Exception e) {
				_ss.quit();
			}

			return null;
		}
	}

	// Creates the socket to the ring server. A server name starting with "POC_"
	// is looked up in the runtime parameters, waiting until it has been reported.
	protected SimpleSocket createTheSocket(String name, int port) {
		String server = name;

		if (name.startsWith("POC_")) {
			server = RuntimeParams.getParams().getValue(name);

			// A server name starting with "POC_" is looked up in the runtime parameters. The
			// lookup is retried every 30 s and blocks until the name has been reported.
			while (server == null) {
				UserMsg.debug(getName() + ": Waiting for " + name + " to report");
				Misc.sleep(30000);
				server = RuntimeParams.getParams().getValue(name);
			}
		}
		return new SimpleSocket(server, port);
	}

	/**
	 * Implements the receive loop. Messages are read from the ring server, all
	 * but data messages are logged, and if nothing arrives before the connect
	 * timeout the publication hold of this digitizer is released.
	 */
	protected void digitizerRxLoop() throws Exception {
		// retrySleep counts how long we have to wait between
		// attempts to restart an system. It gingerly
		// increases up to 500 milliseconds.
		int retrySleep = 10;

		try {
			// Since the module cannot properly run without one of these, we
			// can't exactly go into runnable state if it's not defined.
			while (_orbServer == null || _orbPort < 0 || _thisDigitizerOffline)
				Misc.sleep(1000);

			// In extraction mode we wait a bit before creating the socket.
			if (_extractTime > 0) {
				Misc.sleep(10 * 1000L);
			}

			_ss = createTheSocket(_orbServer, _orbPort);

			long packetCount = 0;

			// If no message of any kind arrives within _orbConnectTimeout (180 s by default), this
			// digitizer's publication hold is released so the others can start reaping.
			long zeroFillTimer = System.currentTimeMillis() + _orbConnectTimeout;

			// This loop continually tries to get data.
			while (!isQuit() && !isShutdownPending()) {
				// This check is here so that we can have system which has been
				// dynamically removed still running while it's waiting for
				// the reaper in StationBase to destroy it off. It just burns
				// a couple of CPU cycles...
				if (_dynamicallyRemoved) {
					Misc.sleep(1000);
					continue;
				}

				// Spins around, getting messages (both channel data messages
				// and interspersed messages (status, etc.)). A "null" return
				// means that no complete message was available or the
				// connection had a problem.
				OrbMessage nextMsg = null;
				synchronized (_ss) {
					nextMsg = GetOrbMessage();

					if (nextMsg != null) {
						// Increments the total record counter, for statistical purposes.
						packetCount++;

						// Data messages (ID 3) are not logged. Every other message is logged one
						// line at a time.
						if (nextMsg.messageID() != 3) {
							StringTokenizer toke = new StringTokenizer(nextMsg.toString(), "\r\n");
							while (toke.hasMoreTokens()) {
								UserMsg.log(getName() + ": " + toke.nextToken());
							}
						}
					}
				}
				if (nextMsg == null) {
					// The delay doubles after each empty poll and stops growing once it reaches
					// 500 or more, giving 10, 20, 40, 80, 160, 320 and then 640 ms. Any message
					// resets it to 10.
					Misc.sleep(retrySleep);
					if (retrySleep < 500) {
						// The exponent sets the rate at which we accelerate our poll.
						retrySleep *= 2;
					}

					// Determine if we have to go into zerofill mode as a result of our
					// digitizers never responding back (down, turned off, etc)
					if (packetCount == 0 && System.currentTimeMillis() > zeroFillTimer) {
						synchronized (_multiSync) {
							releasePublicationHold();
							// These two values make sure the zero-fill release happens at most
							// once per run of this loop.
							zeroFillTimer = Long.MAX_VALUE;
							packetCount = 1;
						}
					}
				} else {
					retrySleep = 10;
				}

				// In extraction shutdown the loop is slowed down.
				if (_extractionShutdown) {
					Misc.sleep(500);
				}
			}
		} finally {
			UserMsg.info(getName() + ": Disconnected.");
		}

	}

	/**
	 * Implements the transmit loop. Once a second, while connected, it advances the
	 * open/select/seek/reap state machine and checks whether the reaper has timed
	 * out.
	 */
	protected void digitizerTxLoop() throws Exception {
		int tracker = -1;
		long myTimeout = -1L;

		while (_orbServer == null || _orbPort < 0 || _ss == null || _thisDigitizerOffline)
			Misc.sleep(1000); // Sleep for one second

		Parameters config = RuntimeParams.getParams();

		while (!isQuit() && !isShutdownPending()) {
			// This check is here so that we can have system which has been
			// dynamically removed still running while it's waiting for
			// the reaper in StationBase to destroy it off. It just burns
			// a couple of CPU cycles...
			if (_dynamicallyRemoved) {
				Misc.sleep(1000);
				continue;
			}

			if (_ss == null || _ss.isConnected() == false) {
				Misc.sleep(1000);
				continue;
			}

			// This locks the socket temporarily while we send commands to it.
			synchronized (_ss) {
				// This is useful for debugging...
				if (tracker != _txState) {
					tracker = _txState;
				}

				if (_ss.isConnected()) {

					// Advances the open/select/seek/reap state machine.
					switch (_txState) {
					case TX_OPEN:
						String stationId = config
								.getValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", getDigitizerId()), "");
						String sender = "reaping";

						String maxHoldStr = "0";
						String access = "r";

						if (_remoteWrites) {
							access = "w";
						}

						// Open request layout: "orbm", ID 20, "mbro", station ID padded to 24
						// bytes, sender padded to 128, a 4-byte max hold, then one access
						// character ("w" only with remote writes).
						ssSend("orbm");
						ssSend(20); // open
						ssSend("mbro"); // "orbm" backwards
						ssSend(stationId, 24);
						ssSend(sender, 128);
						ssSend(Misc.atoi(maxHoldStr));
						ssSend(access.substring(0, 1));
						_txState = TX_WAIT_OPEN;

						// When no open response arrives within 30 s, TX_WAIT_OPEN drops the socket
						// and starts over.
						myTimeout = System.currentTimeMillis() + 30000; // 30 second timeout for the open.

						break;
					case TX_WAIT_OPEN:

						if (System.currentTimeMillis() > myTimeout) {
							_ss.disconnect();
							// An open timeout counts 30 toward the one-and-done limit of 180, so
							// the 7th timeout (210) triggers it. A failed connect in GetOrbMessage
							// counts only 3.
							countDownOpenFailures(30);
							_txState = TX_OPEN;
						}
						break;

					case TX_SELECT:
						byte[] terminator = new byte[1];
						terminator[0] = 0;
						String sources = "";

						// This joins the selected sources with "|".
						for (int i = 0; i < _channelChoices.length; i++) {
							if (_channelChoices[i] == null) {
								continue;
							}
							if (sources.length() > 0) {
								sources += "|";
							}
							sources += _channelChoices[i];
						}

						ssSend("orbm");
						ssSend(9); // select
						// The length counts the trailing zero byte. For example "A|B" is sent with
						// length 4.
						ssSend(sources.length() + 1); // Includes the terminator
						ssSend(sources);
						ssSend(terminator);
						_txState = TX_WAIT_SELECT; // We move on to wait for the the next response.
						break;
					case TX_SEEK:
						// -1 means no position is known. After a reaper timeout this sends the
						// next connect back through the flush and extraction choices; after a
						// plain reconnect it resumes from the last reaped packet.
						if (_nextPosition == -1) {
							if (_flushOnConnect) {
								_nextPosition = -14;
							}
							if (_extractTime > 0) {
								// In extraction mode we seek by time, a second before the extraction time.
								ssSend("orbm");
								ssSend(12);
								// The extraction time is in milliseconds, and the seek is sent in
								// seconds, one second earlier. For example 5000 gives 4.0.
								ssSend((_extractTime - 1000) / 1000.0);
								_txState = TX_WAIT_SEEK;
								UserMsg.info(getName()
										+ ": Seeking start point in extraction ring buffer - See other command window for status...");
								break;
							}
						}
						// When a time seek has been sent above, the break skips this step, even
						// though _flushOnConnect has set a position.
						if (_nextPosition != -1) {
							// Sends a seek to the next position.
							ssSend("orbm");
							ssSend(7); // seek
							ssSend(_nextPosition);

							_txState = TX_WAIT_SEEK;
							break;
						}
						// With no position and no extraction time, no seek is sent. No response
						// will arrive, so the hold is released here directly.
						releasePublicationHold();

						_txState = TX_REAP;
						break;
					case TX_WAIT_SELECT:
					case TX_WAIT_SEEK:
						break;

					case TX_REAP:
						// The hold is static, so this digitizer does not start reaping until every
						// digitizer has released its hold. That happens through a seek response, a
						// seek that was skipped, or the receive loop's connect timeout.
						if (_publicationHold > 0) {
							// We aren't allowed to go into reaping mode until we've
							// cleared the publication hold. It's not a big deal.
							break;
						}
						UserMsg.info(getName() + ": Start reaping...");
						ssSend("orbm");
						ssSend(3); // get
						ssSend(0);
						ssSend(0);
						ssSend(-1);
						ssSend(-1);
						_txState = TX_REAPING; // We're in reaping mode.
						_txOpenLoops = 0; // Ensure the countdown stops (just to be safe).
						_reaperTimeout = 0;
						break;
					case TX_REAPING:
						break;
					default:
						break;
					}
				}

				// Checks to see if the reaper has timed out. When it has, the socket
				// is dropped and the open-select-seek-reap process starts over.
				if (_txState == TX_REAPING) {
					boolean reaperDead = false;
					if (_waitingFirstData) {
						// The counter is compared before it is incremented. Starting from 0, the
						// short timeout fires on the 62nd one-second pass without data, and the
						// long one on the 302nd.
						if (_reaperTimeout++ > REAPER_SHORT_TIMEOUT) {
							reaperDead = true;
						}
					} else if (_reaperTimeout++ > REAPER_TIMEOUT) {
						reaperDead = true;
					}

					if (reaperDead) {
						_ss.disconnect();
						exitIfOneAndDone("while reaping");
						_txState = TX_OPEN;

						// Here is where we reset the seek beginning point every time
						// we time out.
						_nextPosition = -1;
						_reaperTimeout = 0;
					}
				}
			} // Synch time!

			Misc.sleep(1000); // Sleep for one second
		}
	}

	// //////////////////////////// Output methods ///////////////////////////
	// The following section contains utility methods for sending partial
	// and complete messages across the RB socket....
	/**
	 * Sends a command message in one piece, so commands sent from several threads do not mix:
	 * "orbm", ID 1, packet ID -1, command length including its zero byte, recipient length,
	 * current time in seconds as a double, the recipient without a terminator, then the command
	 * plus one zero byte.
	 */
	protected void ssSendCommand(String recipient, String command) {
		synchronized (_ss) {
			ssSend("orbm");
			ssSend(1);
			ssSend(-1); // No packet ID
			ssSendShort(command.length() + 1);
			ssSendShort(recipient.length());
			ssSend(Calendar.getInstance().getTime().getTime() / 1000.0);
			ssSend(recipient);
			ssSend(command, command.length() + 1);
		}
	}

	protected void ssSend(byte[] buffer) {
		// Nothing is sent when the socket is missing or disconnected, and write errors are
		// dropped, so callers never learn that a send failed.
		if (_ss != null && _ss.isConnected()) {
			try {
				_ss.getOutputStream().write(buffer);
			} catch (IOException e) {
				// Write errors are ignored.
			}
		}
	}

	/**
	 * Sends a string of characters across a socket not including the null
	 * terminator.
	 *
	 * @param s
	 *            The string to send.
	 */
	protected void ssSend(String s) {
		ssSend(s.getBytes());
	}

	/**
	 * Sends a character string to the RB, but pads it out to a specific size with
	 * nulls.
	 *
	 * @param s
	 *            The string to send.
	 * @param padSize
	 *            The size of the padded portion of the string.
	 */
	protected void ssSend(String s, int padSize) {
		ssSend(s);
		int i;
		byte[] b = new byte[1];
		b[0] = (byte) 0;
		// No padding is added when the string is already padSize characters or longer.
		for (i = padSize - s.length(); i > 0; i--) {
			ssSend(b);
		}
	}

	/**
	 * Sends an integer (4 bytes) across the socket.
	 *
	 * @param d
	 *            The value to be sent.
	 */
	protected void ssSend(int d) {
		// Always 4 bytes; ssSendShort sends 2 and ssSend(double) sends 8.
		byte[] buffer = new byte[4];

		ByteUtil.stuffInt(d, buffer, 0);
		ssSend(buffer);

	}

	protected void ssSendShort(int d) {
		byte[] buffer = new byte[2];

		ByteUtil.stuff2ByteInt(d, buffer, 0);
		ssSend(buffer);

	}

	/**
	 * Sends a double across the socket.
	 *
	 * @param d
	 *            The value to send.
	 */
	protected void ssSend(double d) {
		byte[] buffer = new byte[8];

		ByteUtil.stuffDouble(d, buffer, 0);
		ssSend(buffer);
	}

	/**
	 * Publishes the status parameters, if there are any.
	 */
	private void publishStatusInfo() {

		Parameters statusInfo = new Parameters();

		if (statusInfo.size() > 0) {
			SMARTSData pkg = new SMARTSData(statusInfo);

			pkg.setDigitizerId(getDigitizerId()); // The station needn't do this since we're associating
													// parameters with the channel.
			this.publishOutput(pkg);
			pkg = null;
		}
	}

	/**
	 * This loop waits for packets that contain channel data and hands them to the
	 * data aligner of their channel. Parameter-file packets are republished or
	 * logged.
	 */
	protected void translateAndPublishLoop() throws Exception {
		OrbGetMsg orbPacket = null;

		// This is a structure that we use temporarily to extract a genpacket from the
		// incoming data, if one exists.
		GenPacket gp = null;

		// This variable points to a SMARTSData that's created on demand when some
		// sort of data from the server arrives.
		SMARTSData curPkg = null;

		while (!isQuit() && !isShutdownPending()) {
			// We wait here for the signal that there's something in the
			// queue for us to read. If this isn't flagged after the timeout, we
			// just keep on spinning anyway.
			waitForIncommingQueueData(2000);

			while (incomingQueueSize() > 0) {
				orbPacket = (OrbGetMsg) incomingQueuePop();
				// The new position is always the old packetID + 1.
				_nextPosition = orbPacket.packetID() + 1;

				// Two tokens are taken without a check, so a source is expected to contain at
				// least one "/".
				StringTokenizer toke = new StringTokenizer(orbPacket.packetSource(), "/");
				int nToks = toke.countTokens();

				String src = toke.nextToken();
				String srcFlag = toke.nextToken();

				// Data packets have two tokens, or three where the 2nd is "gen" or
				// "genc".
				if (nToks == 2 || (nToks == 3 && (srcFlag.trim().equalsIgnoreCase("gen")
						|| srcFlag.trim().equalsIgnoreCase("genc")) == true)) {
					int channelID = -1;

					// The packet format.
					String pktType = srcFlag.trim();

					// This loop determines what the reported channel is...
					for (int i = 0; i < _channelChoices.length; i++) {
						// A channel matches on the part before the first "/" or on the whole
						// source. For example "AA_STA_HHZ/GENC" matches the choice "AA_STA_HHZ" or
						// "AA_STA_HHZ/GENC".
						if (src.equals(_channelChoices[i])) {
							channelID = i;
							break;
						} else if (orbPacket.packetSource().trim().equals(_channelChoices[i])) {
							channelID = i;
							break;
						}
					}

					// If we got a recognized channelID, then we do further processing.
					if (channelID >= 0) {
						curPkg = new SMARTSData();
						curPkg.setDigitizerId(getDigitizerId());
						curPkg.setChNumber(channelID + 1);
						curPkg.setStartTime((long) (orbPacket.packetTime() * 1000.0));

						/*
						 * Set once the samples of a known packet format have been loaded.
						 */
						boolean data = false;
						if (pktType.equalsIgnoreCase("genc")) {
							// The data from the generic compressed packet.
							GencPacket gencpkt = new GencPacket(orbPacket.packetData());

							loadPacketSamples(curPkg, (int) gencpkt.getSampleRate(), gencpkt.getSamples(),
									false);

							// The sample rate is written to the runtime parameters only until the
							// channel first reports.
							if (_channelHasReported[channelID] == false) {
								String ctrl = ParamsList.tokenize(
										ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", getDigitizerId()), "ch",
										"" + (channelID + 1));
								RuntimeParams.getParams().setValue(ctrl, "" + (int) gencpkt.getSampleRate());
							}
							data = true;
						} else if (pktType.equalsIgnoreCase("gen")) {
							// The data from the generic packet.
							gp = new GenPacket(orbPacket.packetData());

							loadPacketSamples(curPkg, (int) gp.getSampleRate(), gp.getSamples(),
									false);

							if (_channelHasReported[channelID] == false) {
								String ctrl = ParamsList.tokenize(
										ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", getDigitizerId()), "ch",
										"" + (channelID + 1));
								RuntimeParams.getParams().setValue(ctrl, "" + (int) gp.getSampleRate());
							}

							data = true;
						} else {
							UserMsg.error(getName() + ": Unrecognized data format: " + pktType);
						}

						// Once we've put the data in the array, we make sure to
						// tell the program that we've heard from it. This prevents
						// spurious "channelX has not reported" warnings.
						_channelHasReported[channelID] = true;

						// We can only try to align if we actually got a packet of data.
						if (data) {
							// If we've never allocated an aligner yet, we do it here.
							if (_aligner[channelID] == null) {
								// Each aligner is created when its channel first delivers samples,
								// using the MaximumAge setting converted to milliseconds.
								_aligner[channelID] = new DataAligner(_maximumPacketAge);
							}
							_aligner[channelID].push(curPkg);
							curPkg = null;
						}
					} else if (isDebugMask(1)) {
						UserMsg.error(getName() + ": Unrecognized reaped channel: " + src);
					}
				} // A parameter-file (pf) packet
				else if (nToks == 3) {
					String pktType = toke.nextToken();
					if (srcFlag.equals("pf")) {
						if (pktType.equals("st")) {
							if (_republishSOH) {
								// This extracts the contents of the state message
								// and sets the corresponding values in RuntimeParams.
								String tok = new String(orbPacket.packetData());
								StringTokenizer toke2 = new StringTokenizer(tok, "\r\n");
								while (toke2.hasMoreTokens()) {
									StringTokenizer param = new StringTokenizer(toke2.nextToken());
									// Only lines made of exactly two whitespace-separated tokens
									// are used. ".Name" and ".SOH" must end the key, and ".Local"
									// may appear anywhere after the first character.
									if (param.countTokens() == 2) {
										String p1 = param.nextToken();
										// Records that start with "<digitizerId>." are skipped unless
										// ForceRecurse is set. Of the rest, only the ".Local", ".Name"
										// and ".SOH" records are published locally.
										if (!(p1.startsWith(getDigitizerId() + ".") && _forceRecurse == false)
												&& (p1.indexOf(".Local") > 0 || p1.indexOf(".Name") == p1.length() - 5
														|| p1.indexOf(".SOH") == p1.length() - 4)) {
											String value = param.nextToken();

											// The key is stored under this digitizer's ID. For
											// example, key "x.SOH" on "dig1" is stored as
											// "dig1.x.SOH".
											RuntimeParams.setParam(getDigitizerId() + "." + p1, value);
										}
									}
								}
							}
						} else if (pktType.equals("dlcm")) {
							UserMsg.log("RB Command: " + new String(orbPacket.packetData()));
						} else if (pktType.equals("dlcmr")) {
							UserMsg.log("RB Command response: " + new String(orbPacket.packetData()));
						} else {
							UserMsg.error(getName() + ": Invalid source string: " + orbPacket.packetSource());
						}
					} else {
						UserMsg.error(getName() + ": Invalid source string: " + orbPacket.packetSource());
					}
				} else {
					UserMsg.error(getName() + ": Invalid source string: " + orbPacket.packetSource());
				}
			}
		}
	}

	/**
	 * Forces the package to exactly SPS samples. A short packet is padded with its last sample,
	 * for example SPS 4 and [5, 6, 7] gives [5, 6, 7, 7]. A long packet is truncated, an empty one
	 * becomes all zeros, and an inverted channel has every sample negated.
	 */
	void loadPacketSamples(SMARTSData pkgData, int SPS, int[] origSamples, boolean inverted) {
		int multiplier = 1;

		if (inverted) {
			multiplier = -1;
		}
		pkgData.setSPS(SPS);
		if (SPS == origSamples.length) {
			pkgData.setSamples(origSamples);
		} else {

			int[] samples = new int[SPS];
			int nCopied = Math.min(SPS, origSamples.length);

			if (nCopied >= 1) {
				int clamped = origSamples[nCopied - 1];
				for (int i = 0; i < SPS; i++) {
					samples[i] = clamped * multiplier;
				}
			}
			for (int i = 0; i < nCopied; i++) {
				samples[i] = (origSamples[i] * multiplier);
			}

			pkgData.setSamples(samples);
		}
	}

	void reportGapCheck(String tag, SMARTSData pkg) {
		if (isDebugMask(2)) {
			String key = pkg.getUniqId();
			long chanTime = pkg.getNominalStartTime();
			Long lastChance = (Long) gapTestTimes.get(key);
			if (lastChance != null) {
				long delta = lastChance.longValue();

				// Only a jump of more than 1000 ms past the previous start for the same channel
				// key is logged. For example 10000 followed by 12000 is logged.
				if (chanTime > delta + 1000) {
					UserMsg.debug(getName() + ": " + tag + " (" + key + ") " + delta + " vs " + chanTime);
				}
			}
			gapTestTimes.put(key, new Long(chanTime));
		}
	}

	void reportGapCheck2(String tag, SMARTSData pkg) {
		if (isDebugMask(2)) {
			String key = pkg.getUniqId();
			long chanTime = pkg.getNominalStartTime();
			Long lastChance = (Long) gapTestTimes2.get(key);
			if (lastChance != null) {
				long delta = lastChance.longValue();

				if (chanTime > delta + 1000) {
					UserMsg.debug(getName() + ": " + tag + " (" + key + ") " + delta + " vs " + chanTime);
				}
			}
			gapTestTimes2.put(key, new Long(chanTime));
		}
	}

	/**
	 * Handles broadcast commands: remote digitizer commands, NEWFILE in extraction
	 * mode and the "PreEvent Published" notice.
	 *
	 * @param parms
	 *            A parameters object whose Argv0 parameter tells us what we're
	 *            supposed to do.
	 */
	protected void onBroadcast(Parameters parms) {
		String command = parms.getValue("Argv0", "");

		// The sensor calibration parameter needs to be set or we do nothing
		if (command.equalsIgnoreCase("SNSCAL")) {
			if (_ss != null) {
				// We only send this along if we have remote writes turned on for the module. If
				// not, then
				// we have an error message...
				if (_remoteWrites) {
					String cmd = parms.getValue("Argv1", "0");

					Parameters p = RuntimeParams.getParams();
					// The recipient is "<NetworkId>_<station name>/pf/dlcm". The network defaults
					// to "UNK" and the station name defaults to the digitizer ID.
					StringBuffer bogusRecipient = new StringBuffer(32);
					bogusRecipient.append(p.getValue("NetworkId", "UNK"));
					bogusRecipient.append('_');
					bogusRecipient.append(getHardwareConfig().getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
					bogusRecipient.append("/pf/dlcm");

					String recipient = bogusRecipient.toString();

					String command1 = "command snscal " + cmd;

					ssSendCommand(recipient, command1);

				} else {
					UserMsg.error(getName() + ": Remote writes not enabled");
				}
			} else {
				UserMsg.error(getName() + ": RB socket is not open");
			}
		} else if (command.equalsIgnoreCase("NOISETEST")) {
			if (_ss != null) {
				if (_remoteWrites) {

					final int noiseDuration = parms.getInt("Argv1", 3600);

					new Thread(new Runnable() {
						@Override
						public void run() {
							Parameters p = RuntimeParams.getParams();
							StringBuffer bogusRecipient = new StringBuffer(32);
							bogusRecipient.append(p.getValue("NetworkId", "UNK"));
							bogusRecipient.append('_');
							bogusRecipient.append(getHardwareConfig()
									.getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
							bogusRecipient.append("/pf/dlcm");

							String recipient = bogusRecipient.toString();
							String command1 = "command rockdspcmd -1 scr,psc,16,00";

							ssSendCommand(recipient, command1);

							// The second command follows after Argv1 seconds, 3600 by default. The
							// thread sleeps for that time.
							Misc.sleep(noiseDuration * 1000);

							String command2 = "command rockdspcmd -1 scr,psc,16,0f";

							ssSendCommand(recipient, command2);
						}
					}).start();

				} else {
					UserMsg.error(getName() + ": Remote writes not enabled");
				}
			} else {
				UserMsg.error(getName() + ": RB socket is not open");
			}
		} else if (command.equalsIgnoreCase("ETNA2NOISETEST")) {
			if (_ss != null) {
				if (_remoteWrites) {
					final int duration = parms.getInt("Argv1", 3600);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Parameters p = RuntimeParams.getParams();
							StringBuffer bogusRecipient = new StringBuffer(32);

							bogusRecipient.append(p.getValue("NetworkId", "UNK"));
							bogusRecipient.append('_');
							bogusRecipient.append(getHardwareConfig()
									.getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
							bogusRecipient.append("/pf/dlcm");

							String recipient = bogusRecipient.toString();
							String command1 = "command noisetest int " + duration;

							ssSendCommand(recipient, command1);
						}
					}).start();

				} else {
					UserMsg.error(getName() + ": Remote writes not enabled");
				}
			}
		} else if (command.equalsIgnoreCase("ETNA2SENSORCTL")) {
			if (_ss != null) {
				if (_remoteWrites) {
					final String cmd = parms.getValue("Argv1");
					if (cmd != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Parameters p = RuntimeParams.getParams();
								StringBuffer bogusRecipient = new StringBuffer(32);
								bogusRecipient.append(p.getValue("NetworkId", "UNK"));
								bogusRecipient.append('_');
								bogusRecipient.append(getHardwareConfig()
										.getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
								bogusRecipient.append("/pf/dlcm");

								String recipient = bogusRecipient.toString();
								String command1 = "command sensorctl " + cmd;

								ssSendCommand(recipient, command1);
							}
						}).start();

					} else {
						UserMsg.error(getName() + ": Must specify SENSORCTL type");
					}
				} else {
					UserMsg.error(getName() + ": Remote writes not enabled");
				}
			} else {
				UserMsg.error(getName() + ": RB socket is not open");
			}
		} else if (command.equalsIgnoreCase("ETNA2USERSTAT")) {
			if (_ss != null) {
				if (_remoteWrites) {
					final String cmd = parms.getValue("Argv1");
					if (cmd != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Parameters p = RuntimeParams.getParams();
								StringBuffer bogusRecipient = new StringBuffer(32);
								bogusRecipient.append(p.getValue("NetworkId", "UNK"));
								bogusRecipient.append('_');
								bogusRecipient.append(getHardwareConfig()
										.getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
								bogusRecipient.append("/pf/dlcm");

								String recipient = bogusRecipient.toString();
								String command1 = "command userstat " + cmd;

								ssSendCommand(recipient, command1);
							}
						}).start();

					} else {
						UserMsg.error(getName() + ": Must specify USERSTAT type");
					}
				} else {
					UserMsg.error(getName() + ": Remote writes not enabled");
				}
			} else {
				UserMsg.error(getName() + ": RB socket is not open");
			}
		} else if (command.equalsIgnoreCase("ETNA2STACKING")) {
			if (_ss != null) {
				if (_remoteWrites) {
					final String cmd = parms.getValue("Argv1");
					if (cmd != null) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Parameters p = RuntimeParams.getParams();
								StringBuffer bogusRecipient = new StringBuffer(32);
								bogusRecipient.append(p.getValue("NetworkId", "UNK"));
								bogusRecipient.append('_');
								bogusRecipient.append(getHardwareConfig()
										.getValue(ParamsList.tokenize("$sta$.Name", "sta", getDigitizerId()), getDigitizerId()));
								bogusRecipient.append("/pf/dlcm");

								String recipient = bogusRecipient.toString();
								String command1 = "command channelstacking " + cmd;

								ssSendCommand(recipient, command1);
							}
						}).start();

					} else {
						UserMsg.error(getName() + ": Must specify STACKING type");
					}
				} else {
					UserMsg.error(getName() + ": Remote writes not enabled");
				}
			} else {
				UserMsg.error(getName() + ": RB socket is not open");
			}
		}

		// In extraction mode, the "NEWFILE" command sets the extraction
		// shutdown flag.
		if (_extractTime > 0 && command.equalsIgnoreCase("NEWFILE")) {
			// Only used in extraction mode. It slows the receive loop to one pass per 500 ms or
			// more.
			_extractionShutdown = true;
		}

		if (parms.getValue("Argv0", "none").equalsIgnoreCase("PreEvent")
				&& parms.getValue("Argv1", "").equalsIgnoreCase("Published")) {
			_published = true;

			// If no data has arrived by publication, every channel gets one zero package at start
			// time 0 with _zeroFillRate samples.
			if (_waitingFirstData) {
				UserMsg.info("No channels on " + this.getDigitizerId() + " have reported");

				for (int i = 0; i < getNDigitizerChannels(); i++) {
					SMARTSData pkg = new SMARTSData();
					pkg.setDigitizerId(this.getDigitizerId());
					pkg.setChNumber(i + 1);
					pkg.setStartTime(0);
					pkg.setSPS(_zeroFillRate);

					int[] zeroFill = new int[_zeroFillRate];
					for (int j = 0; j < _zeroFillRate; j++) {
						zeroFill[j] = 0;
					}

					pkg.setSamples(zeroFill);
					reportGapCheck("publish", pkg);
					this.publishOutput(pkg);
					pkg = null;
				}

			} else {
				for (int i = 0; i < getNDigitizerChannels(); i++) {
					if (_channelChoices[i] != null && _channelHasReported[i] == false) {
						UserMsg.info(_channelChoices[i] + " (" + getDigitizerId() + ".ch" + (i + 1) + ") has not reported");
					}
				}
				// The holes of channels that have not reported are filled by the aligner at the
				// next second it publishes.
				_fillFirstTimeHoles = true;
			}
		}
	}

	/**
	 * This inner class is used to align incoming records based on their time. The
	 * earlier they start, the closer to the head of the queue they go.
	 */
	private class DataAligner {
		private SDTimeComparator _sdTCompare = new SDTimeComparator();

		/**
		 * The maximum latency that we can deal with in milliseconds.
		 */
		long _maxLatency;

		/**
		 * The second to which all packets in this object correspond.
		 */
		long _currentPublicationSecond;

		long _lastPublicationSample;

		/**
		 * The last time received.
		 */
		long _latestDataTime;

		/**
		 * The time from when the first sample in a given record was originally acquired
		 * by the digitizer. This is not the nominal start time, which is this value
		 * truncated to the nearest whole second.
		 */
		long _firstSampleTime;

		/**
		 * This object contains the samples we're going to send out. It is filled until
		 * the current publication second is complete. Then the output is written and
		 * this is set to null; the next sample received reallocates it.
		 */
		int[] _samples = null;

		int _sampleCount = 0;

		/**
		 * This contains the current sample period in milliseconds.
		 */
		double _samplePeriod = 0.0;

		/**
		 * The unique ID of the channel, used in debug messages.
		 */
		String _key = "";

		/**
		 * A vector that contains all the data we've pushed to it, sorted by start
		 * time.
		 */
		Vector _data;

		public DataAligner(long maxLatency) {
			_maxLatency = maxLatency;
			_currentPublicationSecond = 0;
			_lastPublicationSample = 0;
			_latestDataTime = 0L;
			_data = new Vector();
		}

		/**
		 * Sorts a vector based on the start time, and then publishes the samples of the
		 * first records in whole seconds if we've got data to dump.
		 *
		 * @param pkg
		 *            A package that will be stored here, sorted based on time, and then
		 *            (if appropriate) published.
		 */
		public void push(SMARTSData pkg) {
			// The data are all pushed into a vector....
			_data.add(pkg);
			reportGapCheck2("arr", pkg);

			// This ensures that we know how fresh the incoming data are...
			long curZeitpunkt = pkg.getStartTime();
			if (curZeitpunkt > _latestDataTime) {
				_latestDataTime = curZeitpunkt;
			}

			// Sorts the vector according to the time.
			Collections.sort(_data, _sdTCompare);

			// The earliest package.
			SMARTSData pkgRef = (SMARTSData) _data.elementAt(0);

			// Only the first time through do we have to set this value.
			if (_currentPublicationSecond == 0) {
				// Only the first push sets these values. The sample period is 1000 / SPS ms, and
				// the last published time starts one period before the first start so its first
				// sample passes the test below. For example SPS 100 starting at 5000 gives a 10 ms
				// period and 4990.
				_key = pkgRef.getUniqId();
				_currentPublicationSecond = pkgRef.getStartTime() / 1000L;
				_samplePeriod = 1000.0 / pkgRef.getSPS();
				_lastPublicationSample = (long) (pkgRef.getStartTime() - _samplePeriod);
			}

			if (isDebugMask(2) && pkgRef.getNSamples() != pkgRef.getSPS()) {
				UserMsg.debug(getName() + ": (" + _key + ") " + pkgRef.getNSamples() + " samples vs " + pkgRef.getSPS());
			}

			// Packages are taken off the head of the vector while they are either
			// too old or within a second of the current publication second.
			while (_data.size() >= 1) {
				// The vector is re-sorted on every push, so element 0 always has the earliest
				// start time.
				pkgRef = (SMARTSData) _data.elementAt(0);

				int sampleSize = pkgRef.getNSamples();
				long startTime = pkgRef.getStartTime();

				// A package at the head is taken only when it lags the newest start time by more
				// than _maxLatency, or starts within 1000 ms of the current publication second.
				// Otherwise the loop stops and the package waits for later pushes, which keeps
				// packets arriving out of order from splitting a second.
				boolean bBreak = true;

				// If the package is older than the maximum allowed latency,
				// it is processed anyway.
				if (startTime + _maxLatency < _latestDataTime) {
					if (isDebugMask(2)) {
						UserMsg.debug(getName() + ": (" + _key + ") " + pkgRef.getStartTime() + " is old vs "
								+ _latestDataTime);
					}
					bBreak = false;
				} else if (Math.abs(startTime - _currentPublicationSecond * 1000L) <= 1000L) {
					bBreak = false;
				}

				if (bBreak)
					break;

				for (int i = 0; i < sampleSize; i++) {
					// Samples at or before the last published sample time are skipped, so
					// overlapping or repeated packages add nothing twice.
					if (pkgRef.getSampleTime(i) > _lastPublicationSample) {

						if (_samples == null) {
							// That's a hack: We allocate 2xthe nominal packet size
							_samples = new int[Math.min(pkgRef.getSPS() * 2, 4000)];
							_firstSampleTime = pkgRef.getSampleTime(i);
							_sampleCount = 0;
						}

						if (_channelInverted[pkgRef.getChNumber() - 1] == false) {
							_samples[_sampleCount++] = pkgRef.getSamples()[i];
						} else {
							_samples[_sampleCount++] = (-pkgRef.getSamples()[i]);
						}
						_lastPublicationSample = pkgRef.getSampleTime(i);

						if (_sampleCount == 1) {
							// This sets the second that will be used for the package to
							// be sent
							_currentPublicationSecond = _lastPublicationSample / 1000L;
						}

						// The second is closed when the next sample would fall into the
						// next second, or when a full second's worth of samples has
						// been collected.
						if ((long) ((_lastPublicationSample + _samplePeriod) / 1000.0) > _currentPublicationSecond
								|| _sampleCount >= pkgRef.getSPS()) {

							// Reached once the second is closed: either the next sample would fall
							// in the next second, or SPS samples have been collected. With SPS
							// 100, a 10 ms period and a first sample at 5000, the sample at 5990
							// gives (5990 + 10) / 1000 = 6 > 5, so 100 samples go out.
							if (_sampleCount > 0) {
								// Publish the samples collected for this second....
								SMARTSData out = null;
								out = new SMARTSData();
								out.setSamples(_samples, _sampleCount);
								out.setSPS(pkgRef.getSPS());
								out.setStartTime(_firstSampleTime);
								out.setDigitizerId(pkgRef.getDigitizerId());
								out.setChNumber(pkgRef.getChNumber());

								// For debug....
								reportGapCheck("push", out);
								publishOutput(out);
								if (isDebugMask(2) && _sampleCount != pkgRef.getSPS()) {
									UserMsg.debug(getName() + ": (" + _key + ") " + _sampleCount + " sps vs "
											+ pkgRef.getSPS());
									UserMsg.debug(getName() + ": (" + _key + ") " + i + " remains " + sampleSize);
								}

								// Records the time of the latest record published from
								// the ring buffer.
								RuntimeParams.setParam(getDigitizerId() + ".LastRBArrival", _firstSampleTime + "");

								_samples = null;

								// Since we've dumped out some information to the data volume,
								// it's time to fill in the records that fill that second
								// period with zeros
								if (_fillFirstTimeHoles) {
									// Runs once, after the first publish that follows the PreEvent
									// Published broadcast. Each configured channel that has never
									// reported gets a _zeroFillRate-sample zero package at this
									// second's nominal start.
									for (int idx = 0; idx < getNDigitizerChannels(); idx++) {
										if ((_channelChoices[idx] != null && _channelHasReported[idx] == false)) {
											SMARTSData zeroPkg = new SMARTSData();
											zeroPkg.setDigitizerId(getDigitizerId());
											zeroPkg.setChNumber(idx + 1);
											zeroPkg.setStartTime(out.getNominalStartTime());
											zeroPkg.setSPS(_zeroFillRate);

											int[] zeroFill = new int[_zeroFillRate];
											for (int j = 0; j < _zeroFillRate; j++) {
												zeroFill[j] = 0;
											}
											zeroPkg.setSamples(zeroFill);
											reportGapCheck("holes", zeroPkg);
											publishOutput(zeroPkg);

											zeroPkg = null;
										}
									}
									_fillFirstTimeHoles = false;
								}

								out = null;
							}

							// Rounds up to the next whole second and sets the last sample one
							// period before it. For example 5990 gives second 6 and last sample
							// 6000 - 10 = 5990.
							_currentPublicationSecond = ((_lastPublicationSample + 999) / 1000);
							_lastPublicationSample = (long) (_currentPublicationSecond * 1000L - _samplePeriod);

							// Every five seconds, the local storage usage percentage
							// is updated.
							if (_currentPublicationSecond % 5 == 0) {
								// Runs on every publication second divisible by 5, once for each
								// aligner.
								String dataDir = FileUtil
										.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));
								if (!dataDir.endsWith(File.separator))
									dataDir = dataDir + File.separator;

								long nKB = JSupport.getDiskKBTotal(dataDir);
								// For example a total of 1000 KB with 250 KB available gives 75.
								long perc = ((nKB - JSupport.getDiskKBAvailable(dataDir)) * 100l / nKB);

								RuntimeParams.getParams()
										.setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta",
												getDigitizerId()), "" + perc);
							}
						} else // No data to write, so keep going....
						{
							continue;
						}
					}

				}

				_data.removeElementAt(0);
				pkgRef = null;
			}
		}

		/**
		 * A comparator object that sorts data based on start time.
		 */
		private class SDTimeComparator implements Comparator {
			/**
			 * Orders packages by start time, earliest first.
			 */
			public int compare(Object o1, Object o2) {
				SMARTSData pkg1 = (SMARTSData) o1;
				SMARTSData pkg2 = (SMARTSData) o2;

				return (int) (pkg1.getStartTime() - pkg2.getStartTime());
			}
		}

	}

	/**
	 * This private class is responsible for broadcasting the DIExtend parameter
	 * every 30 seconds.
	 */
	private static class DIExtendWorker extends Thread {
		/*
		 * This is a reference to the RBFrontEnd that created this worker thread. It
		 * allows for the worker to have direct access to all the relevant methods and
		 * state values....
		 */
		private final RBFrontEnd frontEnd;

		private DIExtendWorker(RBFrontEnd fe) {
			frontEnd = fe;
		}

		/**
		 * getName() here is the thread's name, which onInit sets to the module's name.
		 */
		public void run() {
			// We sit around and wait until the module is enabled...
			while (!frontEnd.isQuit() && !frontEnd.isEnabled()) {
				Misc.sleep(1000);
			}

			// Count of the wait messages written to the log.
			int waitCount = 0;

			while (!frontEnd.isQuit() && !SMARTSModule.isShutdownPending()) {
				// The DIExtend command goes out if the last time we did this
				// was more than 30 seconds ago.

				if (System.currentTimeMillis() > frontEnd._lastDIExtend + 30 * 1000L) {
					// We have to do a broadcast() here because we're not specifying a recipient.
					if (frontEnd._waitingFirstData) {
						UserMsg.log(getName() + ": Waiting for ring buffer data (" + waitCount + ")...");
						waitCount++;
					}

					Parameters p = new Parameters();
					p.setValue("Argc", "1");
					p.setValue("Argv0", "DIEXTEND");
					// The broadcast goes out at most once per 30 s. Before the first data packet
					// arrives, each one is preceded by a numbered wait message.
					SMARTSModule.broadcast(p);

					frontEnd._lastDIExtend = System.currentTimeMillis();
				}
				Misc.sleep(1000);
			}
		}
	}
}
