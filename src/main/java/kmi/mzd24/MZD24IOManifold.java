/*
 * Drives the MZD24 digitizers that share one RS-485 serial port: it finds them, gives them ids,
 * can upload a firmware image, and runs a background thread that feeds their one-second data
 * packets into a queue the caller supplies. The expected order is to construct, call discover and
 * setDigIds, optionally call setTSIPIOManager, then call startIOWorker. The worker self-tests the
 * units, sets their clocks from the system clock, configures them and waits on a barrier shared by
 * all instances before starting acquisition. When a collection pass finds no data, it resyncs each
 * unit's seconds counter from GPS time packets. The quit flag is static, so when any worker ends,
 * all instances stop.
 */
package kmi.mzd24;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.Barrier;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.trimble.GPSTimeParser;
import kmi.trimble.PrimaryTimeParser;
import kmi.trimble.TSIPIOManager;
import kmi.trimble.TSIPPacket;

public class MZD24IOManifold {
	/**
	 * Resync periods in milliseconds, compared with differences of System.currentTimeMillis:
	 * 300000 after a successful GPS sync, 15000 after a failure or before the first sync.
	 */
	private	static	final	int			_GPS_UPDATE_SLOW		= 300000;
	private	static	final	int			_GPS_UPDATE_FAST		= 15000;
	private	static			int			NSUBSECONDS				= 5;
	private	static			int			SUBSECONDDELTA			= 100;
	private					int			_subSecondIx			= 0;
	/**
	 * Ring buffer of the last NSUBSECONDS millisecond-within-second phases seen by
	 * setGPSPacketTime, written at _subSecondIx; the initial 10000 is outside 0..999 and so marks
	 * an unused slot.
	 */
	private					int[]		_subSecondValues		= null;
	private	static			Object		_staticSync				= new Object();
	/**
	 * Counted in every constructor, and read once by the first worker to reach run(), which sizes
	 * _acqSync with it.
	 */
	private	static			int			_instanceCount			= 0;
	private	static			int			_tossT					= 0;
	private	static			Barrier		_acqSync				= null;
	/**
	 * Static, so quit() stops the workers of every instance, and any worker that ends, normally or
	 * by an exception, stops the rest too.
	 */
	private	static	volatile	boolean		_quit					= false;
	private					String		_rs485Dev				= "";
	private					boolean		_debug					= false;
	private					IOWorker	_ioWorker				= new IOWorker(this);
	private					SimpleSerialPort	_port				= null;
	private					int					_sps				= 0;
	private					int					_gain				= 0;
	private					MZD24Digitizer[]	_digitizers			= null;
	private					Vector				_dataQueue			= null;
	/**
	 * One-shot request in seconds; scheduleFT writes it and the worker reads and clears it, both
	 * under this object's lock.
	 */
	private					int					_ftStartTime		= 0;
	/**
	 * Milliseconds from System.currentTimeMillis, one per digitizer; 0 means no attempt (or
	 * success) yet, which makes a GPS update due at once.
	 */
	private					long[]				_lastDigGPSSyncAttempt	= null;
	private					long[]				_lastDigGPSSyncSuccess	= null;
	private					TSIPIOManager		_gpsMgr					= null;
	private					int[]				_gpsDigUpdatePeriod		= null;

	public MZD24IOManifold(String rs485port, int comBaud, int sps, int gain, Vector dataQueue) throws Exception {
		// The instance is counted before the port is opened, so the count includes instances whose
		// connect throws.
		synchronized(_staticSync) {
			++_instanceCount;
		}

		this._rs485Dev = rs485port;
		this._sps = sps;
		this._gain = gain;

		this._dataQueue = dataQueue;

		this._port = new SimpleSerialPort(this._rs485Dev, comBaud, "8n1n", false, 2500, 1000);
		this._port.connect();

		this._subSecondValues = new int[this.NSUBSECONDS];
		for (int i = 0; i < this.NSUBSECONDS; ++i) {
			this._subSecondValues[i] = 10000;
		}
	}

	// returns number of newly found digitizers
	public int discover() throws Exception {
		// If MZD24Digitizer.discover throws, the error is only logged, n stays 0 and _digitizers
		// stays null.
		int		n = 0;

		MZD24Debug.info("Starting discovery on " + this._rs485Dev + "...");

		this._digitizers = null;

		this._port.setTimeouts(2500, 1000);

		try {
			this._digitizers = MZD24Digitizer.discover(this._port.getInputStream(), this._port.getOutputStream());
			n = this._digitizers.length;
		} catch(Exception e) {
			MZD24Debug.error(e.toString());
		}

		// The per-digitizer GPS arrays are rebuilt on every discovery with zero times and the fast
		// period, so each new unit is due a GPS update on the first idle pass.
		if (this._digitizers != null) {
			this._lastDigGPSSyncAttempt = new long[this._digitizers.length];
			this._lastDigGPSSyncSuccess = new long[this._digitizers.length];
			this._gpsDigUpdatePeriod = new int[this._digitizers.length];
			for (int i = 0; i < this._digitizers.length; ++i) {
				this._lastDigGPSSyncAttempt[i] = 0;
				this._lastDigGPSSyncSuccess[i] = 0;
				this._gpsDigUpdatePeriod[i] = this._GPS_UPDATE_FAST;
			}
		}

		return(n);
	}

	public int nDiscovered() {
		if (this._digitizers == null) {
			return(0);
		}

		return(this._digitizers.length);
	}

	// assign ids sequentially to newly found units, returns next avail
	public int setDigIds(int digId) {
		// Example: starting at 5 with three units assigns 5, 6 and 7 and returns 8; with none
		// discovered it returns 5 unchanged.
		if (this._digitizers != null) {
			for (int i = 0; i < this._digitizers.length; ++i) {
				this._digitizers[i].setDigId(digId);
				MZD24Debug.info(this._digitizers[i], "Assigned Id " + digId);
				++digId;
			}
		}

		return(digId);
	}

	// set ids as per Parameters which map serial numbers (lower 24 bits) to digitizer ids
	public boolean setDigIds(Parameters idmap) {
		int		specdSerialNo = 0;
		int		id = 0;

		if (this._digitizers != null) {
			for (int i = 0; i < this._digitizers.length; ++i) {
				// The lookup key is the decimal string of the serial number's low 24 bits; a
				// missing key yields 0.
				specdSerialNo = (int)(this._digitizers[i].getSerialNo() & 0x00FFFFFF);
				id = idmap.getInt("" + specdSerialNo, 0);
				// Returns false at the first unit with no valid id, leaving earlier units already
				// renumbered. An empty array returns true.
				if (id < 1) {
					return(false);
				}

				this._digitizers[i].setDigId(id);
				MZD24Debug.info(this._digitizers[i], "Assigned Id " + id);
			}
		} else {
			return(false); // no discovered digitizers??
		}

		return(true);
	}

	public void uploadImage(String image) throws Exception {
		// Rediscovers first, so any earlier _digitizers array and GPS state are replaced.
		this.discover();

		if (this._digitizers != null) {
			// be certain data acquisition is stopped
			for (int i = 0; i < this._digitizers.length; ++i) {
				MZD24Debug.log(this._digitizers[i], "Ensuring data acquisition is stopped...");
				this._digitizers[i].stopData();
			}

			// upload full image
			for (int i = 0; i < this._digitizers.length; ++i) {
				MZD24Debug.info(this._digitizers[i], "Sending runtime image...");
				this._port.setTimeouts(1500, 1000);
				int		rtimLen = this._digitizers[i].uploadImage(image);
				this._port.setTimeouts(45000, 1000);
				this._digitizers[i].writeImage(rtimLen);
			}

			MZD24Debug.info("Update completed.");
		}
	}

	public void startIOWorker() {
		this._ioWorker.start();
	}

	static class IOWorker extends Thread {
		private final MZD24IOManifold	_manifold;

		IOWorker(MZD24IOManifold manifold) {
			this._manifold = manifold;
		}

		public void run() {
			MZD24Pkt	pktin = null;

			try {
				// The barrier is created once for all instances, so every manifold constructed
				// before the first worker gets here must start its own worker, or the wait below
				// relies on its timeout.
				synchronized(_staticSync) {
					if (_acqSync == null) {
						_acqSync = new Barrier(_instanceCount);
					}
				}

				this._manifold._port.setTimeouts(10000, 1000);

				if (this._manifold._digitizers != null) {
					// be certain data acquisition is stopped
					for (int i = 0; i < this._manifold._digitizers.length; ++i) {
						MZD24Debug.log(this._manifold._digitizers[i], "Ensuring data acquisition is stopped.");
						this._manifold._digitizers[i].stopData();
					}

					// test
					boolean	failed = false;
					int		result = 0;
					for (int i = 0; i < this._manifold._digitizers.length; ++i) {
						MZD24Debug.log(this._manifold._digitizers[i], "Executing self test...");
						result = this._manifold._digitizers[i].selfTest();
						// Bits 0x3000 are ignored; any other set bit fails. Example: 0x3000
						// passes, while 0x1002 fails and logs Missing PPS.
						if (0 != (result & ~0x3000)) {
							failed = true;

							MZD24Debug.error(this._manifold._digitizers[i], "Self test error code 0x" + Misc.toHex(result, 4));

							if (0 != (result & 0x0002)) {
								MZD24Debug.error(this._manifold._digitizers[i], "Missing PPS.");
							}

							if (0 != (result & 0x0004)) {
								MZD24Debug.error(this._manifold._digitizers[i], "Inverted PPS.");
							}
						}
					}

					if (failed) {
						throw new Exception("MZD24: One or more units failed the self test.");
					}

					boolean	timeSet[] = new boolean[this._manifold._digitizers.length];
					for (int i = 0; i < this._manifold._digitizers.length; ++i) {
						timeSet[i] = false;
					}

					while(true) {
						MZD24Debug.info("Synchronizing time to sys clock.");

						// set seconds time: take current system millis and delta up to pps
						long	nts = System.currentTimeMillis();
						// Timing starts before the PPS wait. If the whole pass takes 1000 ms or
						// more, it goes round again and sets every digitizer again. After a failed
						// set, digitizers already set are not set again.
						this._manifold._digitizers[0].waitPPS();
						long	secsTs = System.currentTimeMillis() / 1000;

						failed = false;
						for (int i = 0; i < this._manifold._digitizers.length; ++i) {
							if (!timeSet[i]) {
								if (this._manifold._digitizers[i].setSecondsTime(secsTs)) {
									timeSet[i] = true;
								} else {
									failed = true;
								}
							}
						}

						// if some timesets failed, sleep a bit and retry
						if (failed) {
							Misc.sleep(2000);
							continue;
						}

						// proceed only if the time set completed within a second,
						// otherwise wait a bit and resample
						nts = System.currentTimeMillis() - nts;
						if (nts < 1000) {
							break;
						}

						for (int i = 0; i < this._manifold._digitizers.length; ++i) {
							timeSet[i] = false;
						}

						sleep(250);
					}

					// SPS and gain are set only after every clock set finished within one second.
					for (int i = 0; i < this._manifold._digitizers.length; ++i) {
						MZD24Debug.log(this._manifold._digitizers[i], "Setting SPS.");
						this._manifold._digitizers[i].setSPS(this._manifold._sps);
					}

					for (int i = 0; i < this._manifold._digitizers.length; ++i) {
						MZD24Debug.log(this._manifold._digitizers[i], "Setting gain.");
						this._manifold._digitizers[i].setGains(this._manifold._gain);
					}

					// get everybody synced up...
					_acqSync.waitFor(30000);
					MZD24Debug.log("Passing barrier.");

					for (int i = 0; i < this._manifold._digitizers.length; ++i) {
						MZD24Debug.log(this._manifold._digitizers[i], "Starting data acquisition.");
						this._manifold._digitizers[i].startData(0);
					}

					// sample for a second or so to get things running smoothly...
					sleep(1000);

					// toss initial data, 15 packets per digitizer
					this._manifold._port.setTimeouts(300, 1000);
					MZD24Debug.log("Tossing initial data.");
					// The count is shared, not per unit: with 3 digitizers, 45 packets longer than
					// 2 are discarded in total, whichever units they come from.
					int		tossT = this._manifold._digitizers.length * 15;
					while(this._manifold._port.isConnected() && !_quit && tossT > 0) {
						for (int i = 0; i < this._manifold._digitizers.length && !_quit; ++i) {
							pktin = this._manifold._digitizers[i].get1SecCData();
							if ((null != pktin) && (pktin.getDataLen() > 2)) {
								--tossT;
							}
						}

						sleep(50);
					}

					MZD24Debug.info("Collecting data...");

					while(this._manifold._port.isConnected() && !_quit) {
						long	collectT = System.currentTimeMillis();
						boolean	gotData = false;

						// Only packets with more than 2 data bytes are queued; the rest are
						// dropped.
						for (int i = 0; i < this._manifold._digitizers.length && !_quit; ++i) {
							pktin = this._manifold._digitizers[i].get1SecCData();
							if ((null != pktin) && (pktin.getDataLen() > 2)) {
								this._manifold._dataQueue.add(pktin);
								pktin = null;
								gotData = true;
							}
						}

						if ((System.currentTimeMillis() - collectT) > 900) {
							MZD24Debug.debug("Collection cycle T: " + (System.currentTimeMillis() - collectT));
						}

						if (gotData) {
							// Consumers are expected to wait on the queue's monitor; notify wakes
							// one of them.
							synchronized(this._manifold._dataQueue) {
								this._manifold._dataQueue.notify();
							}

							sleep(20); // simplest case where we are data limited, limit our max pass rate
						} else {
							// if gps manager set, check if any digs are due to be updated
							// otherwise sleep some and check data again
							if (null != this._manifold._gpsMgr) {
								if (this._manifold._gpsMgr.isTimeStreamGood()) {
									// any digs due an update?
									boolean	gpsUpdNeeded = false;
									for (int i = 0; i < this._manifold._digitizers.length && !MZD24IOManifold.isQuit(); ++i) {
										// Since attempt times start at 0, every unit is due on the
										// first idle pass once the GPS time stream is good.
										if ((collectT - this._manifold._lastDigGPSSyncAttempt[i]) > this._manifold._gpsDigUpdatePeriod[i]) {
											gpsUpdNeeded = true;
										}
									}

									// condition met, pursue packet and update digs
									if (gpsUpdNeeded) {
										// One timing packet is fetched per pass and reused for
										// every due unit; a null packet counts as a failed attempt
										// for each of them.
										TSIPPacket	timePkt = this._manifold._gpsMgr.getNextPPSTime(1500);

										for (int i = 0; i < this._manifold._digitizers.length && !MZD24IOManifold.isQuit(); ++i) {
											if ((collectT - this._manifold._lastDigGPSSyncAttempt[i]) > this._manifold._gpsDigUpdatePeriod[i]) {
												// Each call also adds a phase sample to the shared
												// history in setGPSPacketTime, so several due units
												// in one pass fill several slots.
												if (this._manifold.setGPSPacketTime(i, timePkt)) {
													this._manifold._gpsDigUpdatePeriod[i] = _GPS_UPDATE_SLOW;
													if (this._manifold._lastDigGPSSyncSuccess[i] < 1) {
														MZD24Debug.info("Synchronized time to GPS.");
													}
													this._manifold._lastDigGPSSyncSuccess[i] = System.currentTimeMillis();
												} else {
													this._manifold._gpsDigUpdatePeriod[i] = _GPS_UPDATE_FAST;
													if ((this._manifold._lastDigGPSSyncSuccess[i] < 1) && (this._manifold._lastDigGPSSyncAttempt[i] < 1)) {
														MZD24Debug.info("Haven't yet synchronized time to GPS, Retrying...");
													}
												}

												this._manifold._lastDigGPSSyncAttempt[i] = System.currentTimeMillis();
											}
										}
									}
								}
							}

							sleep(100);
						}

						// any one shot commands--currently only FT schedule message
						// cmds consumed upon entry to this block
						int		ftStartTime;
						// Taking and clearing under the same lock as scheduleFT makes each request
						// run once; if scheduleFT is called twice before this point, only the
						// later value runs, and values of 0 or less do nothing.
						synchronized(this._manifold) {
							ftStartTime = this._manifold._ftStartTime;
							this._manifold._ftStartTime = 0;
						}
						if (ftStartTime > 0) {
							for (int i = 0; i < this._manifold._digitizers.length && !_quit; ++i) {
								MZD24Debug.info(this._manifold._digitizers[i], "Scheduling FT for T=" + ftStartTime + "...");
								this._manifold._digitizers[i].scheduleFT(ftStartTime);
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				System.err.println("MZD24IOManifold: JVM OUT OF MEMORY!");

				// Ends the whole JVM with status 9 rather than letting the other workers run on.
				System.exit(9);
			} catch (Exception e) {
				MZD24Debug.error(e.toString());
			} finally {
				// notify our listeners that we're done
				_quit = true;
				// Wakes a consumer waiting on the queue so it can see isQuit() and stop.
				synchronized(this._manifold._dataQueue) {
					this._manifold._dataQueue.notify();
				}
			}
		}
	}

	public static void quit() {
		MZD24IOManifold._quit = true;
	}

	public static boolean isQuit() {
		return(_quit);
	}

	public int getSPS() {
		return(this._sps);
	}

	public void scheduleFT(int secsFromNow) {
		synchronized(this) {
			this._ftStartTime = secsFromNow;
		}
	}

	public void getSerialNumbers(Parameters p) {
		if (this._digitizers == null) {
			return;
		}

		for (int i = 0; i < this._digitizers.length; ++i) {
			// Key is "dig" plus the id, and the value is the low 24 bits in decimal; units sharing
			// an id overwrite each other's entry.
			p.setValue("dig" + this._digitizers[i].getDigId(), (0x00FFFFFF &  _digitizers[i].getSerialNo()) + "");
		}
	}

	public void getSoftwareVers(Parameters p) throws IOException {
		if (this._digitizers == null) {
			return;
		}

		for (int i = 0; i < this._digitizers.length; ++i) {
			p.setValue("dig" + this._digitizers[i].getDigId(), _digitizers[i].getSoftwareVer() + "");
		}
	}

	public void setDebug(boolean b) {
		this._debug = b;
	}

	public String getRS485Dev() {
		return(this._rs485Dev);
	}

	public void setTSIPIOManager(TSIPIOManager tim) {
		// Only the first manager is kept; later calls are ignored.
		if (null == this._gpsMgr) {
			this._gpsMgr = tim;
		}
	}

	boolean setGPSPacketTime(int d, TSIPPacket pkt) throws IOException {
		if (null == pkt) {
			return(false);
		}

		// reject if the sub-second phase strays from the recent average
		int		meanDeltaMS = (int)(System.currentTimeMillis() % 1000);
		int		sumDeltaMS = 0;
		for (int i = 0; i < this.NSUBSECONDS; ++i) {
			int		deltaMS = this._subSecondValues[i] - meanDeltaMS;
			if (this._subSecondValues[i] < 1000) {
				// Wraps the difference into -500..499 so phases either side of a second boundary
				// count as close. Example: stored 990, now 10 gives 980, then 2480 % 1000 = 480,
				// minus 500 gives -20. Unused 10000 slots skip the wrap, so with any slot unused
				// the average exceeds 1400 and the call fails; the first five calls always return
				// false.
				deltaMS = (((deltaMS % 1000) + 1500) % 1000) - 500;
			}
			sumDeltaMS += deltaMS;
		}
		sumDeltaMS /= this.NSUBSECONDS;

		// The current phase is stored whether or not this call succeeds.
		this._subSecondValues[this._subSecondIx] = meanDeltaMS;
		this._subSecondIx = (this._subSecondIx + 1) % this.NSUBSECONDS;

		// The integer average (truncated toward zero) must lie within ±100 ms of the current
		// phase.
		if (Math.abs(sumDeltaMS) > this.SUBSECONDDELTA) {
			return(false);
		}

		long	time_s = -1;
		if (PrimaryTimeParser.verify(pkt)) {
			time_s = PrimaryTimeParser.getSecsSinceEpoch(pkt);
		} else if (GPSTimeParser.verify(pkt)) {
			time_s = GPSTimeParser.getSecsSinceEpoch(pkt);
		} else {
			return(false);
		}

		// Success requires the packet to have been received under 300 ms ago, both before the
		// seconds time is written and once it has been written.
		if ((System.currentTimeMillis() - pkt.getRxSysTime()) >= 300) {
			return(false);
		}

		boolean failed = false;

		if (this._digitizers != null) {
			if (!this._digitizers[d].setSecondsTime(time_s)) {
				failed = true;
			}
		}

		if (failed) {
			return(false);
		}

		if ((System.currentTimeMillis() - pkt.getRxSysTime()) < 300) {
			return(true);
		}

		return(false);
	}

	/**
	 * Returns the smallest success time, so 0 if any unit has never synced, and Long.MAX_VALUE
	 * when none have been discovered or the array is empty.
	 */
	public long sysTimeOfLastGPSSync() { // oldest synced digitizer
		if (this._digitizers == null) {
			return(Long.MAX_VALUE);
		}

		long oldest = Long.MAX_VALUE;
		for (int i = 0; i < this._digitizers.length; ++i) {
			if (this._lastDigGPSSyncSuccess[i] < oldest) {
				oldest = this._lastDigGPSSyncSuccess[i];
			}
		}

		return(oldest);
	}

	/**
	 * Clears the attempt times and selects the fast period, so every unit becomes due on the next
	 * idle pass; success times are kept, so sysTimeOfLastGPSSync is unchanged.
	 */
	public void haveLostSync() {
		for (int i = 0; i < this._digitizers.length; ++i) {
			this._lastDigGPSSyncAttempt[i] = 0;
			this._gpsDigUpdatePeriod[i] = this._GPS_UPDATE_FAST;
		}
	}
}
