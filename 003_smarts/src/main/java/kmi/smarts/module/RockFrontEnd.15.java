package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import kmi.rock.RockDPktType_Soh;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.RockSensorScript;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Front end data acquisition system driver
 */
public class RockFrontEnd extends FrontEndBase {

	private boolean _alarmState = false;
	private boolean _eventState = false;
	private boolean _triggerState = false;

	private int _nBFBoards = 0;

	private RockDPktType_Soh[] _sohPkts = null;
	private RockSensorScript[] _sensorScript = null;

	/**
	 * Static, so one busy flag is shared by all instances.
	 */
	private static boolean _massCtrBusy = false;

	private int _fileCreationTimer = 0;

	private boolean[] _bfActive = null;

	private boolean _xscaleBasedCalibration = false;

	private class CoeffArray {
		int _index;
		int _toffset;
		int _taps;
		int[] _vals;

		CoeffArray(int index, int offset) {
			_index = index;
			_toffset = offset;
		}

		void setTaps(int taps) {
			_taps = taps;
			_vals = new int[taps];
		}

		/**
		 * set and get throw if setTaps was not called first, since _vals stays null until then.
		 */
		void set(int tap, int val) {
			_vals[tap] = val;
		}

		int get(int tap) {
			return _vals[tap];
		}

		int taps() {
			return _taps;
		}

		int index() {
			return _index;
		}

		int offset() {
			return _toffset;
		}
	}

	/**
	 * Worker that performs the front end calibration
	 */
	private static class FECWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private FECWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		public void run() {
			// Mark that a calibration was performed
			frontEnd._xscaleBasedCalibration = true;
			frontEnd.setFECMode(true);

			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < frontEnd._nBFBoards; b++) {
					if (!frontEnd.sendVTDCmdWaitForAck("vtd," + r + "," + r + "," + r + "," + r + ",1", b, 30000, 10)) {
						UserMsg.error(getName() + ": BF" + b + "; Timeout sending VTD,x,x,x,x,1 command");
					}
				}
				// Now kick off the Front End Calibration
				frontEnd.sendDSPCmd("fec", -1);
				Misc.sleep(20000); // Wait 20 seconds before status checks

				// Wait until the fec bit is off on every board
				// (10 seconds, x90)
				boolean calProblem = true;
				// Up to 90 checks 10 seconds apart, about 15 minutes after the initial 20 second
				// wait.
				for (int z = 0; z < 90; z++) {
					boolean fecDone = true;
					for (int b = 0; b < frontEnd._nBFBoards; b++) {
						// A board with no SOH packet counts as finished.
						if ((frontEnd._sohPkts[b] != null) && ((frontEnd._sohPkts[b].getBFStatus() & 0x200000) != 0)) {
							fecDone = false;
						}
					}
					if (fecDone) {
						calProblem = false;
						break;
					}
					Misc.sleep(10000); // Wait 10 seconds, do a check
				}
				// A timeout skips the remaining ranges, but the reboot below still happens.
				if (calProblem) {
					UserMsg.error(getName() + ": FEC has timed out for range " + r + "!");
					break;
				}
			}

			// Reached after every run, whether calibration succeeded or not.
			UserMsg.error(getName() + ": FEC completion REBOOT!");
			SWWatchdog.addZone(new WatchdogZone("RockFrontEnd_FEC_Restart", 1));
		}
	}

	/**
	 * Worker that sends startup commands
	 */
	private static class StartupWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private StartupWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		public void run() {
			// Force each state off
			frontEnd._alarmState = true;
			frontEnd.alarmState(false);
			frontEnd._eventState = true;
			frontEnd.eventState(false);
			frontEnd._triggerState = true;
			frontEnd.triggerState(false);

			// Initialize the BF Boards.
			frontEnd.sendBFStartupCmds();
		}
	}

	/**
	 * Worker that centers the sensor masses
	 */
	private static class MASSCTRWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private MASSCTRWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		public void run() {
			// Set some status flags
			_massCtrBusy = true;

			// Step 1 - Make sure we have SOH statuses to work with...
			boolean soh = true;
			// Only active boards need an SOH packet; if one is missing no suspend is sent.
			for (int x = 0; x < frontEnd._nBFBoards; x++) {
				if (frontEnd._bfActive[x]) {
					if (frontEnd._sohPkts[x] == null) {
						soh = false;
						break;
					}
				}
			}

			if (soh) {
				// soh data available, do the mass position update
				boolean done = false;
				boolean ok = false;
				int retries = 1;
				int wait = 1;
				int window = 1;
				// Uses the largest retries, wait and window over all scripts, each at least 1.
				for (int x = 0; x < frontEnd._nBFBoards; x++) {
					if (frontEnd._sensorScript[x] != null) {
						if (frontEnd._sensorScript[x].massPosRetries() > retries) {
							retries = frontEnd._sensorScript[x].massPosRetries();
						}
						if (frontEnd._sensorScript[x].massPosWait() > wait) {
							wait = frontEnd._sensorScript[x].massPosWait();
						}
						if (frontEnd._sensorScript[x].massPosWindow() > window) {
							window = frontEnd._sensorScript[x].massPosWindow();
						}
					}
				}

				// suspend scheduler
				Parameters shutdownParam = new Parameters();
				shutdownParam.setValue("Argc", "1");
				shutdownParam.setValue("Argv0", "TRSuspend");
				SMARTSModule.broadcast(shutdownParam);

				ok = true;
				frontEnd.displayToConsoleAndLog("Requesting sensor mass center");

				// Run it and check after wait (n times)
				for (int n = -1; n < retries; n++) {
					if (n >= 0) {
						// The first pass only checks, without running the script.
						// Step 1 - run the sensor centering script
						for (int x = 0; x < frontEnd._nBFBoards; x++) {
							if (done) {
								break;
							}
							if (!frontEnd.scriptEmptyCheck(5, x)) {
								if (!frontEnd.doSensorScript(5, x)) {
									done = true;
								}
							}
						}

						// Step 2 - let the sensors center themselves.
						for (int x = 0; x < wait; x++) {
							if (frontEnd.isQuit() || SMARTSModule.isShutdownPending() || done) {
								done = true;
								break;
							}

							Misc.sleep(1000);
						}
					}

					//
					// Step 3 - check the limits up until window time
					//
					ok = true;
					for (int x = 0; x < window; x++) {
						if (frontEnd.isQuit() || SMARTSModule.isShutdownPending() || done) {
							done = true;
							ok = false;
							break;
						}

						for (int y = 0; y < frontEnd._nBFBoards; y++) {
							if (frontEnd._sensorScript[y] != null) {
								if (!frontEnd.scriptEmptyCheck(5, y)) {
									for (int z = 0; z < 3; z++) // Loop over
																// xyz axis
									{
										double limit = frontEnd._sensorScript[y].settlingLimit(z);
										// The limit is scaled by 1000 before comparing: a limit of
										// 2.5 allows |massPos| up to 2500; a limit of zero or less
										// leaves that axis unchecked.
										if ((limit > 0) && (limit * 1000 < Math.abs(frontEnd._sohPkts[y].getMassPos(z)))) {
											ok = false;
										}
									}
								}
							}
						}
						Misc.sleep(1000);
					}

					if (ok) {
						frontEnd.displayToConsoleAndLog("Sensor mass centering complete");
						done = true;
					}

					if (done) {
						break;
					}
				}
				if (!ok) {
					frontEnd.displayToConsoleAndLog("Sensor mass centering FAILED");
				}
			} else {
				UserMsg.error(getName() + ": Mass centering not available yet");
			}

			// resume scheduler
			Parameters shutdownParam = new Parameters();
			// Sent on both paths, also when no suspend was broadcast.
			shutdownParam.setValue("Argc", "1");
			shutdownParam.setValue("Argv0", "TRResume");
			SMARTSModule.broadcast(shutdownParam);

			// Mass position centering has completed, reset flags
			_massCtrBusy = false;
		}
	}

	/**
	 * Worker that loads a PSOC image and reboots afterwards
	 */
	private static class PSOCLoadWorker extends Thread {
		private final RockFrontEnd frontEnd;
		String _filename = null;
		int _type = -1;

		PSOCLoadWorker(RockFrontEnd frontEnd, String filename, int type) {
			this.frontEnd = frontEnd;
			_filename = filename;
			_type = type;
		}

		public void run() {
			String nfn = _filename + ".new";
			String cfn = _filename + ".current";
			String ffn = _filename + ".failed";
			BufferedReader rdr = null;
			String vline1 = null;
			String vline2 = null;
			boolean ok = false;
			int numlines = 0;

			UserMsg.info(getName() + ": loading PSOC image " + nfn);
			try {
				// Count the data lines in the image
				rdr = new BufferedReader(new FileReader(nfn));
				for (;;) {
					String line = rdr.readLine();
					if (line == null) {
						break;
					} else if (line.startsWith(":40")) {
						// The count includes the vector records held back later, since it is taken
						// before any filtering.
						numlines++;
					}
				}

				// Wait for about 30 seconds
				Misc.sleep(30000);

				// Send the SLD command
				ok = false;
				for (int x = 0; x < 10; x++) {
					// Each SLD send gets up to 10 attempts, each waiting up to 120 seconds for the
					// acknowledgement.
					if (frontEnd.sendDSPCmdWaitForAck("sld," + _type + "," + numlines, -1, 120 * 1000, 1)) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					UserMsg.error(getName() + ": SLD1 Failed loading PSOC image " + nfn);
					return;
				}
				// Send the SLD command a second time
				ok = false;
				for (int x = 0; x < 10; x++) {
					if (frontEnd.sendDSPCmdWaitForAck("sld," + _type + "," + numlines, -1, 120 * 1000, 1)) {
						ok = true;
						break;
					}
				}
				if (!ok) {
					UserMsg.error(getName() + ": SLD2 Failed loading PSOC image " + nfn);
					return;
				}

				// Only a fully sent image counts as success
				ok = false;

				// Re-open the file, send all the CLD packets.
				rdr = new BufferedReader(new FileReader(nfn));
				// A ":40" record carries 64 data bytes, so with the count, two address bytes, the
				// type and the checksum it is 69 bytes: 138 hex digits plus the leading colon, 139
				// characters in all.
				for (;;) {
					String line = rdr.readLine();
					if (line == null) {
						// Only reaching the end of the file without a break counts as success.
						ok = true;
						break;
					} else if (line.startsWith(":40")) {
						// Check length
						if (line.length() != 139) {
							UserMsg.error(getName() + ": Incorrect line length in PSOC image " + nfn);
							break;
						}
						// Check checksum
						int sum = 0;
						// Adds all 69 byte values after the colon; a valid record sums to 0 modulo
						// 256, its checksum byte included.
						for (int x = 1; x < 139; x += 2) {
							sum += Misc.htoi(line.substring(x, x + 2));
						}
						if ((sum & 0xFF) != 0) {
							UserMsg.error(getName() + ": Incorrect checksum in PSOC image " + nfn);
							break;
						}
						// Save the first two vector blocks
						if (line.substring(3, 7).equals("0000")) {
							// Records at address 0000 are held back and sent only after the rest
							// of the image; a third such record stops the load.
							if (vline1 == null) {
								vline1 = line;
								continue;
							} else if (vline2 == null) {
								vline2 = line;
								continue;
							} else {
								UserMsg.error(getName() + ": Too many vector blocks in PSOC image " + nfn);
								break;
							}
						}
						// Send the CLD packet
						if (!frontEnd.sendLine(line, 0, nfn)) {
							UserMsg.error(getName() + ": CLD Failed loading PSOC image " + nfn);
							break;
						}
					}
				}
				rdr.close();
				// Send the saved vector blocks last
				if (vline1 != null && ok) {
					if (!frontEnd.sendLine(vline1, 0, nfn)) {
						UserMsg.error(getName() + ": CLD Failed loading PSOC image " + nfn);
						ok = false;
					}
				}
				// and again
				if (vline2 != null && ok) {
					if (!frontEnd.sendLine(vline2, 0, nfn)) {
						UserMsg.error(getName() + ": CLD Failed loading PSOC image " + nfn);
						ok = false;
					}
				}

				// Process is complete
				if (ok) {
					// The old .current is deleted first so the rename does not land on an existing
					// file.
					File nf = new File(nfn);
					File cf = new File(cfn);
					// Rename .new to .current
					cf.delete();
					nf.renameTo(cf);
					UserMsg.info(getName() + ": PSOC load complete: " + nfn);
				}
			} catch (IOException e) {
				UserMsg.error(getName() + ": Error loading PSOC: " + e.toString());
			} finally {
				// Also reached after an early return on an SLD failure, so that still counts as an
				// attempt and still reboots.
				if (!ok) {
					// increment fail count
					int ft = frontEnd.getConfig().getInt("PSOCLoadAttempts", 0);
					// Once the counter reaches 10 the image is moved to .failed and the counter
					// reset, so a later load starts again from zero.
					if (ft >= 10) {
						File nf = new File(nfn);
						File cf = new File(ffn);
						// Rename .new to .failed as-is
						cf.delete();
						nf.renameTo(cf);
						UserMsg.error(getName() + ": PSOC load failed: " + nfn);
						frontEnd.setTransientParam("PSOCLoadAttempts", "0");
					} else {
						UserMsg.error(getName() + ": PSOC load failed (#" + ft + " will retry): " + nfn);
						frontEnd.setTransientParam("PSOCLoadAttempts", "" + (ft + 1));
					}
				} else {
					frontEnd.setTransientParam("PSOCLoadAttempts", "0");
				}

				UserMsg.log(getName() + ": PSOC Load REBOOT!");
				SWWatchdog.addZone(new WatchdogZone("RockFrontEnd_PSOC_Restart", 1));
			}
		}
	}

	/**
	 * Worker thread that commands the SRT and waits for its completion
	 */
	private static class SRTWorker extends Thread {
		private final RockFrontEnd frontEnd;

		private SRTWorker(RockFrontEnd frontEnd) {
			this.frontEnd = frontEnd;
		}

		public void run() {
			// Set before the test is commanded; the countdown below then waits in one-second steps
			// until it reaches zero.
			frontEnd._fileCreationTimer = 300;

			Misc.sleep(30000);
			frontEnd.displayToConsole("Commanding the sensor response test");

			Parameters param = new Parameters();
			param.setValue("Argc", "2");
			param.setValue("Argv0", "SNSCAL");
			param.setValue("Argv1", "0");
			SMARTSModule.broadcast(param);

			Misc.sleep(5000);
			frontEnd.displayToConsole("Waiting SRT script completion");

			// Mark each board as waiting for the SRT
			for (int x = 0; x < frontEnd._nBFBoards; x++) {
				if (frontEnd._sohPkts[x] != null) {
					frontEnd._sohPkts[x].setBFStatusBit(0x100000);
				}
			}

			// The loop below ends only when bit 0x100000 reads clear on every board with an SOH
			// packet; it has no timeout.
			boolean srtDone = false;

			// Look at board statuses, wait for all SRT to complete
			while (!srtDone) {
				srtDone = true;
				for (int y = 0; y < frontEnd._nBFBoards; y++) {
					if ((frontEnd._sohPkts[y] != null) && ((frontEnd._sohPkts[y].getBFStatus() & 0x100000) != 0)) {
						srtDone = false;
					}
				}
				Misc.sleep(1000);
			}

			// Wait a bit longer to make sure any files are created
			frontEnd.displayToConsole("Waiting creation of any resulting files");
			while (frontEnd._fileCreationTimer > 0) {
				Misc.sleep(1000);
				frontEnd._fileCreationTimer--;
			}

			// Clear the SRT request and restart
			frontEnd.displayToConsole("Sensor Response Test completed, reconfiguring...");
			frontEnd.setTransientParam("PerformSRT", null);

			SMARTSModuleFactory.shutdown();
		}
	}

}
