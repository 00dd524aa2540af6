package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * FireFly front end: a field-initialised I/O worker drives the status and event LEDs from /proc,
 * and the modules in disableList are purged at create time.
 */
public class TSASMAFrontEnd extends MZD24FrontEnd
{
	String[] disableList =
	{
		"TwitterMsgSender", "FileForwarder", "SampleGenerator", "HTTPServ",
		"RBServer", "DFSTelemetry", "SVDRTelemetry", "PPPDialer", "QSCDPush",
		"AltusTCPFrontEnd", "AltusRS232FrontEnd", "Q330FrontEnd",
		"Etna2FrontEnd", "PebbleFrontEnd", "RockFrontEnd", "Rock2FrontEnd",
		"RBFrontEnd", "PseudoSampleGenerator", "F200FrontEnd", "DFSFrontEnd",

		"DigitizerDuplicator",

		"OASISDataBridge", "RockGPIO", "PGAGPIO", "RECMIDSRelays",

		"OASISIntegrator", "OASISSimpleDrift", "OASISDriftTrigger",
		"OASISAlarms",

		"ContinuousRecorder",

		"StatisticsGenerator", "SummaryData", "JMASummary", "OASISStatistics",
		"F200Archiver",

		"NMSQueueMonitor",

		"TempController",

		"TestSequencer", "ToneDACStepper",

		"SOH", "PGASOH",

		"Q330Test", "OASIS"
	};

	/**
	 * The FFIOWorker constructor already starts the LED thread, so LEDs cycle from construction;
	 * the I/O polling thread itself starts only in onCreate.
	 */
	private FFIOWorker  _ffioWorker = new FFIOWorker(this);
	private boolean _published = false;

	public TSASMAFrontEnd()
	{
		_isFirefly = true;
	}

	/**
	 * Starts the FireFly I/O worker and disables the modules that
	 * can't run on a FireFly.
	 * 
	 * @exception	SMARTSException		Allow derived class(es) to
	 *									throw a SMARTSException.
	 */
	public void onCreate() throws SMARTSException
	{
		// The FireFly runtime value is set before purgeModulesICantUse runs.
		super.onCreate();

		// now if we're up and running, activate the firefly IOWorker:

		_ffioWorker.start();
		
		// now that we know we're a FireFly, set the parameter
		// appropriately:
		
		RuntimeParams.getParams().setValue("FireFly", "true");
		
		// and with the parameter set, certain modules just can't
		// cope, so we've got to disable them somehow:
		
		purgeModulesICantUse(disableList, "TSASMA");
	}

	// We want to know if the server has published itself, indicating
	// the first GPS lock:

	protected void onBroadcast(Parameters p)
	{
		super.onBroadcast(p);

		// just need to remember that we got published:

		if (p.getValue("Argv0", "").equalsIgnoreCase("PreEvent")
				&& p.getValue("Argv1", "").equalsIgnoreCase("Published"))
		{
			// Nothing shown resets this, so once published, every later time-quality change is
			// reported.
			_published = true;
		}
	}

	private static class FFIOWorker extends Thread
	{
		private final
		TSASMAFrontEnd frontEnd;

		/* LED color masks: */

		private final int EVENT_LED_NONE = 0;
		/**
		 * These are mode selectors for the duration tables below, not bit masks.
		 */
		private final int EVENT_LED_STREAMING = 1;
		private final int EVENT_LED_STORING = 2;
		private final int EVENT_LED_STORED = 3;

		private final int FLAGS_STATUS_LED_STARTUP = 0;
		private final int FLAGS_STATUS_LED_BADTIME = 1;
		private final int FLAGS_STATUS_LED_GOODTIME = 2;
		private final int FLAGS_STATUS_LED_SHUTDOWN = 3;

		private int _flagsOutVal = 0;
		private int _eventLEDOutVal = 0;
		private boolean _outputRequired = true;

		/**
		 * Flag states cycle OFF, GREEN, RED, then back to OFF; the index order is the blink order.
		 */
		private final int FLAG_STATES = 3;
		private final int FLAG_OFF = 0;
		private final int FLAG_GREEN = 1;
		private final int FLAG_RED = 2;

		private int _flagState = FLAG_OFF;
		/**
		 * Durations and timers count 100 ms LED ticks, so 10 is 1 second.
		 */
		private int[] _flagDuration = new int[FLAG_STATES];
		private int[] _flagTimer = new int[FLAG_STATES];

		private final int EVENT_STATES = 2;
		private final int EVENT_OFF = 0;
		private final int EVENT_GREEN = 1;

		private int _eventState = EVENT_OFF;
		private int[] _eventDuration = new int[EVENT_STATES];
		private int[] _eventTimer = new int[EVENT_STATES];
		private final int POWER_ON = 1;

		/**
		 * -1 cannot match a real value, so the first real value always counts as a change.
		 */
		private int _lastTimeQuality = -1;
		private int _lastRecordingLEDStatus = -1;

		private FFLEDWorker _ffledWorker;
		
		public FFIOWorker(TSASMAFrontEnd fe)
		{
			frontEnd = fe;

			_ffledWorker = new FFLEDWorker(this);
			_ffledWorker.start();
		}

		/**
		 * Ticks every 100 ms, stepping the flag and event state machines and writing to the LED
		 * driver only when a visible state changes.
		 */
		private static class FFLEDWorker extends Thread
		{
			int lastFlagState;
			int lastEventState;
			int lastMask;

			private final FFIOWorker ioWorker;

			public FFLEDWorker(FFIOWorker io)
			{
				ioWorker = io;

				lastFlagState = -1;
				lastEventState = -1;
				lastMask = 0;

				// initialize the LED duty cycles:

				ioWorker._flagState = ioWorker.FLAG_OFF;
				lastFlagState = -1;
				ioWorker._eventState = ioWorker.EVENT_OFF;
				lastEventState = -1;

				for (int i = 0; i < ioWorker.FLAG_STATES; i++)
				{
					ioWorker._flagTimer[i] = 0;
					ioWorker._flagDuration[i] = 0;
				}

				// start all the LEDs on the off state, which
				// lasts 1 second:

				ioWorker._flagDuration[ioWorker.FLAG_OFF] = 10;

				for (int i = 0; i < ioWorker.EVENT_STATES; i++)
				{
					ioWorker._eventTimer[i] = 0;
					ioWorker._eventDuration[i] = 0;
				}

				ioWorker._eventDuration[ioWorker.EVENT_OFF] = 10;
			}
			
			public void run()
			{
				while (true)
				{
					// Reset each tick; set to 1 when either state machine enters a new
					// non-zero-length state.
					int changeFlags = 0;

                    // Zero-length states are skipped. At least one duration must be non-zero, or
                    // this loop never exits.
                    while (true)
                    {
                        if (ioWorker._flagTimer[ioWorker._flagState] > 0)
                        {
                            ioWorker._flagTimer[ioWorker._flagState]--;
                            break;
                        }
                        else
                        {
                            ioWorker._flagState = (ioWorker._flagState + 1) % ioWorker.FLAG_STATES;
                            // Entering a state reloads its timer from the current table, so a new
                            // duty cycle takes effect state by state as timers expire.
                            ioWorker._flagTimer[ioWorker._flagState] = ioWorker._flagDuration[ioWorker._flagState];

                            // don't advertise changes of zero-length
                            // states:

                            if (ioWorker._flagTimer[ioWorker._flagState] > 0)
                            {
                                // When only one state has a duration, for example BADTIME with
                                // only OFF, cycling back into it writes nothing after the first
                                // time.
                                if (ioWorker._flagState != lastFlagState)
                                {
                                	lastFlagState = ioWorker._flagState;
                                	changeFlags = 1;
                                }

                                break;
                            }
                        }
                    }

                    while (true)
                    {
                        if (ioWorker._eventTimer[ioWorker._eventState] > 0)
                        {
                            ioWorker._eventTimer[ioWorker._eventState]--;
                            break;
                        }
                        else
                        {
                            ioWorker._eventState = (ioWorker._eventState + 1)
                                % ioWorker.EVENT_STATES;
                            ioWorker._eventTimer[ioWorker._eventState] = ioWorker._eventDuration[ioWorker._eventState];

                            // don't advertise changes of zero-length
                            // states:

                            if (ioWorker._eventTimer[ioWorker._eventState] > 0)
                            {
                                if (ioWorker._eventState != lastEventState)
                                {
                                	lastEventState = ioWorker._eventState;
                                	changeFlags = 1;
                                }

                                break;
                            }
                        }
                    }

                    // We usually prefer to keep writing the same state
                    // to the LEDs, in case the writes are getting lost,
                    // but because the chip might quietly turn itself
                    // off for some inactivity, and because it's interface
                    // is kind of expensive, we only change something.

                    if (changeFlags != 0)
                    {
						// update the value only on a state change:

                        int newMask = (ioWorker._eventState << 3) + (ioWorker._flagState << 1);

                        // Event state goes to bit 3 and flag state to bits 1-2. Event GREEN with
                        // flag RED gives 8 + 4 = 12.
                        if (newMask != 0)
                        {
                            writeToLEDs("+" + newMask);
                        }

                        // Clears every other bit of 0xE. For 12 this is ~12 & 0xE = 2, so "+12" is
                        // written, then "-2".
                        int removeMask = ~newMask & 0xE; 

                        if (removeMask != 0)
                        {
                            writeToLEDs("-" + removeMask);
                        }

                        lastMask = newMask;
                    }

					// This sleep sets the 100 ms tick that all durations count in.
					Misc.sleep(100);
				}
			}
			
			// doesn't help to retry if it didn't work:
			
			public boolean writeToLEDs(String whichLEDs)
			{
				FileOutputStream fo = null;
				
				try
				{
					// Each command opens the proc file, writes one newline-terminated line, and
					// closes it.
					fo = new FileOutputStream("/proc/kmiledctl");

					fo.write((whichLEDs + "\n").toString().getBytes());
				}
				catch (IOException e)
				{
					UserMsg.error(getName() + ": Error setting LED state: " +
							e.toString());
					
					// A failure is logged and returned as false, with no retry.
					return false;
				}
				finally
				{
					if (fo != null)
					{
						try
						{
							fo.close();
							
						} catch (IOException e) { }
					}
				}

				return true;
			}
		}

		public void run()
		{
			// The status LED stays in STARTUP (red 1 s, dark 1 s) until the first quality change
			// after publishing.
			setFlagsVal(FLAGS_STATUS_LED_STARTUP);
			setEventLED(EVENT_LED_NONE);

			try
			{
				// seems a little odd to use /proc as an i/o mechanism ...

				RandomAccessFile raf = new RandomAccessFile(
						"/proc/kmihwenv", "rw");

				// The environment is taken from one read of at most 2048 bytes.
				final byte[] buf = new byte[2048];

				Parameters env;

				// Starting at 0 reads the environment on the first pass, then every
				// _pollingFrequency + 1 passes. With a frequency of 5, reads happen at passes 0,
				// 6, 12.
				int pollCounter = 0;
				// Stays 0, retrying each second and rewriting /etc/unitsn, until a unit id is
				// written or BYHOST is handled.
				int unitIdWritten = 0;

				String snKey;
				String serialNumber, unitId;

				String tempStr;
				BufferedWriter bw = null;

				while (!frontEnd.isQuit() && !isShutdownPending())
				{
					// every second send a time update to the server:

					RuntimeParams.getParams().setValue(
							ParamsList.tokenize("$sta$.LocalSystemTime", "sta",
									frontEnd._digitizerId),
							"" + System.currentTimeMillis());

					// update states when changed:

					// Check for a change in quality. Don't tell the
					// frontEnd object about it,
					// must wait until we get the first GPS lock, which
					// we will know about when
					// the server is published.

					if (frontEnd._published&& frontEnd._timeQuality != _lastTimeQuality)
					{
						// if quality is greater than 90 percent, we are
						// locked, might be in
						// alt lock, any goodTime processing has to check
						// for and handle
						// that:

						if (frontEnd._timeQuality >= 90)
							setFlagsVal(FLAGS_STATUS_LED_GOODTIME);
						else
							setFlagsVal(FLAGS_STATUS_LED_BADTIME);

						// now for the magic to report the current lock
						// time:
						// we can only "lock", one should have lock before
						// we publish:

						// we know we've got a lock here, there might
						// already be a time,
						// but there still could be a count out with
						// GPSLockedSince.

						if (frontEnd._timeQuality == 100)
						{
							// Only at quality 100 is LocalLastGPSLock copied to
							// LocalGPSLockedSince. Quality 90-99 shows good time but clears it.
							tempStr = RuntimeParams.getParams().getValue(
									ParamsList.tokenize(
											"$sta$.LocalLastGPSLock", "sta",
											frontEnd._digitizerId));

							if (tempStr != null)
							{
								RuntimeParams.getParams().setValue(
										ParamsList.tokenize(
												"$sta$.LocalGPSLockedSince",
												"sta", frontEnd._digitizerId),
										tempStr);
							}
						}
						else
						{
							RuntimeParams.getParams().setValue(
									ParamsList.tokenize(
											"$sta$.LocalGPSLockedSince", "sta",
											frontEnd._digitizerId), null);
						}

						// Updated only inside the published check, so a change before publishing
						// is still seen after it.
						_lastTimeQuality = frontEnd._timeQuality;
					}

					// update status LED only on changes:

					int nextRecordingLEDStatus = 0;

					// State 2 shows STORING once, then drops to 0 so the next pass checks
					// EventCount. Unlisted values give EVENT_LED_NONE without calling eventState.
					switch (frontEnd._recordingState)
					{
					default:
						break;
					case 0:
						// Must check the event count
						if (getPersistentConfig()
								.getInt("EventCount", 0) > 0)
						{
							nextRecordingLEDStatus = EVENT_LED_STORED;
							frontEnd.eventState (true);
						}
						else
						{
							nextRecordingLEDStatus = EVENT_LED_NONE;
							frontEnd.eventState (false);
						}
						break;
					case 1:
						nextRecordingLEDStatus = EVENT_LED_STORING;
						frontEnd.eventState (true);
						break;
					case 2:
						// must do this "long" to cause a flash-blink:
						nextRecordingLEDStatus = EVENT_LED_STORING;

						// This is a special transient state,
						// advance
						// immediately to 0:
						frontEnd._recordingState = 0;
						frontEnd.eventState (true);
						break;
					}

					if (nextRecordingLEDStatus != _lastRecordingLEDStatus)
					{
						setEventLED(nextRecordingLEDStatus);
						_lastRecordingLEDStatus = nextRecordingLEDStatus;
					}

					if (_outputRequired)
					{
						// Cleared before the tables are rewritten. The LED thread reads these
						// arrays without synchronisation.
						_outputRequired = false;
						// figure out the timings:

						// now reprogram the appropriate output states with the timings,
						// giving us a 2-second duty-cycle:

						switch (_flagsOutVal)
						{
						default:
							break;
						// Every mode's durations add up to 20 ticks, a 2-second cycle. GOODTIME is
						// a 100 ms red flash every 2 s.
						case FLAGS_STATUS_LED_STARTUP:

							// red for 1 second, dark for 1 second
							_flagDuration[FLAG_RED] = 10;
							_flagDuration[FLAG_GREEN] = 0;
							_flagDuration[FLAG_OFF] = 10;
							break;
						case FLAGS_STATUS_LED_BADTIME:

							// dark
							_flagDuration[FLAG_RED] = 0;
							_flagDuration[FLAG_GREEN] = 0;
							_flagDuration[FLAG_OFF] = 20;
							break;
						case FLAGS_STATUS_LED_GOODTIME:

							// short flash, dark mostly
							_flagDuration[FLAG_RED] = 1;
							_flagDuration[FLAG_GREEN] = 0;
							_flagDuration[FLAG_OFF] = 19;
							break;
						case FLAGS_STATUS_LED_SHUTDOWN:

							// 1 second green, on for 1 second red,
							_flagDuration[FLAG_RED] = 10;
							_flagDuration[FLAG_GREEN] = 10;
							_flagDuration[FLAG_OFF] = 0;
							break;
						}

						switch (_eventLEDOutVal)
						{
						default:
							break;
						case EVENT_LED_NONE:

							// off:
							_eventDuration[EVENT_GREEN] = 0;
							_eventDuration[EVENT_OFF] = 20;
							break;
						case EVENT_LED_STREAMING:

							// off:
							_eventDuration[EVENT_GREEN] = 0;
							_eventDuration[EVENT_OFF] = 20;
							break;
						case EVENT_LED_STORING:

							// on a short while: 
							_eventDuration[EVENT_GREEN] = 10;
							_eventDuration[EVENT_OFF] = 10;
							break;
						case EVENT_LED_STORED:

							// on for a very short while:
							_eventDuration[EVENT_GREEN] = 1;
							_eventDuration[EVENT_OFF] = 19;
							break;
						}
					}

					// now read stats from the kernel:
					// (PS)

					// reading the environment requires more processing:

					if (pollCounter <= 0)
					{
						int nBytes = raf.read(buf);

						env = new Parameters();

						// Zero bytes or end of file (-1) ends the worker through the IOException
						// handler, which leaves the shutdown LED pattern.
						if (nBytes < 1)
							throw (new IOException("Read error."));

						// reset the read pointer, creates new data upon
						// each read:

						raf.seek(0);

						env.load(new String(buf, 0, nBytes));

						// convert the millivolt readings to volts:
						env.setValue("VofSysPwr", (env.getDouble("MilliVolts", 0.0) / 1000.0) + "");
						env.setValue("VofSC", (env.getDouble("SuperCapMV", 0.0) / 1000.0) + "");

						frontEnd._psWorker.setPSParams(env);

						pollCounter = frontEnd._pollingFrequency;
					}
					else
					{
						pollCounter--;
					}

					// write out the /etc/unitsn file:

					if (unitIdWritten == 0)
					{
						serialNumber = null;

						// use the serial number from the hardware config:

						snKey = ParamsList.tokenize(
								"$sta$.mz$mz$.LocalUnitSN", "sta", "dig1");

						// The key is filled in two passes, first $sta$ then $mz$.
						snKey = ParamsList.tokenize(snKey, "mz", "1");

						if (snKey != null)
						{
							serialNumber = getHardwareConfig().getValue(snKey);

							// got a serial number, now write it to a file:

							if (serialNumber != null)
							{
								bw = new BufferedWriter(new FileWriter("/etc/unitsn"));

								bw.write(serialNumber);
								bw.newLine();
								bw.close();
							}
						}

						// now decide how "We" want to set our unit id:

						unitId = null;

						tempStr = frontEnd.getConfig().getValue("USBOrg", "BYSN");

						// BYHOST deletes /etc/unitid. BYSN, BYUNITID and BYDIGID write it. Any
						// other mode leaves unitId null and retries every second.
						if (tempStr.equalsIgnoreCase("BYHOST"))
						{
							// some systems are sensitive to the presence of this file,
							// it must not exist, not even if it was originally written
							// blank:

							File file = new File("/etc/unitid");

							if (file.exists())
								file.delete();

							// have taken care of /etc/unitid, just set a flag:

							unitIdWritten = 1;
						}
						else
						{
							if (tempStr.equalsIgnoreCase("BYSN"))
							{
								if (serialNumber != null)
									unitId = serialNumber;
							}

							if (tempStr.equalsIgnoreCase("BYUNITID"))
							{
								// use the SMARTS idString:

								unitId = RuntimeParams.getParams().getValue("SMARTSId");
							}

							if (tempStr.equalsIgnoreCase("BYDIGID"))
							{
								tempStr = ParamsList.tokenize("$sta$.Name", "sta", "dig1");

								unitId = RuntimeParams.getParams().getValue(tempStr);
							}

							if (unitId != null)
							{
								// got a unit id, now write it to a file:

								bw = new BufferedWriter(
										new FileWriter("/etc/unitid"));

								bw.write(unitId);
								bw.newLine();
								bw.close();

								unitIdWritten = 1;
							}
						}

						// the serial-number and unitid must only be written once:
					}

					Misc.sleep(1000);
				}
			}
			catch (IOException e)
			{
				// Any IOException here, including writes to /etc/unitsn or /etc/unitid, ends the
				// polling loop for good.
				UserMsg.error("TSASMAFrontEnd.FFIOWorker: " + e.toString());
			}

			// Shutdown alternates red and green, 1 s each.
			setFlagsVal(FLAGS_STATUS_LED_SHUTDOWN);
			setEventLED(EVENT_LED_NONE);
		}

		private void setFlagsVal(int val)
		{
			// Unlike setEventLED, this reprograms the durations only when the mode actually
			// changes.
			if (_flagsOutVal != val)
			{
				_flagsOutVal = val;
				_outputRequired = true;
			}
		}
		
		private void setEventLED(int val)
		{
			_eventLEDOutVal = val;
			_outputRequired = true;
		}
	}
}
