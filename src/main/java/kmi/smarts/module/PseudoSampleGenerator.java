/*
 * Simulates a digitizer: every wall-clock second it builds one second of samples per channel and
 * publishes them, in random, sine, ramp, file or sample-index form. onCreate reads the
 * configuration and prepares per-channel state for the chosen mode. A worker thread fills _samples
 * while holding the module's lock, then publishes copies stamped with the next whole second.
 * onBroadcast can switch to an injected data file under the same lock, saving the previous mode
 * and file so the worker can restore them at the end of the injection or on a bad line. The worker
 * also refreshes storage figures in the runtime parameters every ten seconds, and under OASIS it
 * drifts dummy temperature and humidity values.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.StringTokenizer;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class PseudoSampleGenerator extends SMARTSModule {
	private Worker _worker = null;
	private int _nChannels = 0;
	private int _sps = 0;
	private int _mode = MODE_RANDOM;
	private int _peak = 40000;
	private int _offset = 0;
	private int _passes = 0;
	private int _preamble = 0;
	private int[] _fullScaleADC = null;
	private int[][] _samples = null;
	private String[] _chID = null;
	private String _digitizerId = null;
	private String _inputFile = null;
	private Random[] _random = null;
	private double _twoPi;
	private double _freqHz = 1;
	private double _step = 1;
	private double[] _radianAccum = null;
	private BufferedReader _dataFile = null;
	private StringTokenizer _tokens = null;
	private int _lineNo = 0;
	private long _lastTime = 0;
	private long _currentTime = 0;
	private long _lastSOHTime = 0;
	private long _nextMetaOutput = 0;
	private double _dummyTemperature = 25;
	private double _dummyHumidity = 10;
	private int _saveMode = MODE_RANDOM;
	private String _saveInputFile = null;
	private boolean _injection = false;
	private Random _randomSOH = null;
	private double _span = 0;
	private double _delta = 0;
	private double _duration = 0;
	private double[] _dRamp = null;
	private static final int MODE_SINE = 0;
	private static final int MODE_RANDOM = 1;
	private static final int MODE_FILE = 2;
	private static final int MODE_RAMP = 3;

	@Override
	protected void onCreate() throws SMARTSException {
		_nChannels = getConfig().getInt("NDigitizerChannels", 3);
		_sps = getConfig().getInt("SPS", 100);
		// Mode values are 0 sine, 1 random, 2 file and 3 ramp; any other value makes each channel
		// emit its sample index, 0 to _sps-1.
		_mode = Misc.atoi(getConfig().getValue("Mode", "1"));
		_digitizerId = getConfig().getValue("DigitizerId", "dig1");
		_inputFile = getConfig().getValue("InputData", "");
		_peak = getConfig().getInt("Peak", 40000);
		_freqHz = getConfig().getDouble("FreqHz", 1);
		_offset = getConfig().getInt("Offset", 0);
		_passes = getConfig().getInt("Passes", 0);
		_preamble = getConfig().getInt("Preamble", 0);
		_twoPi = 2.0 * Math.PI;
		_dRamp = new double[24];

		_chID = new String[_nChannels];
		_fullScaleADC = new int[_nChannels];
		// One row per channel, each holding exactly one second of samples.
		_samples = new int[_nChannels][_sps];

		// The LocalStationID for this digitizer is set to the SMARTSId runtime value, or "UNK"
		// when that is absent.
		RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStationID", "sta", _digitizerId),
			RuntimeParams.getParams().getValue("SMARTSId", "UNK"));
		
		for (int ch = 0; ch < _nChannels; ch++) {
			_chID[ch] = RuntimeParams.getParams().getValue(
				ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", _digitizerId), "ch", (ch+1)+""));
			_fullScaleADC[ch] = RuntimeParams.getParams().getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId), "ch", (ch+1)+""), 8388608);	

			// For OASIS only, inject some additional keys in runtime parameters
			// not elegant, should use generic notification of new channel
			if (isOASIS()) {
				RuntimeParams.getParams().setValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SPS", "sta", _digitizerId), "ch", (ch+1)+""), _sps+"");		
				RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalTemperature", "sta", _digitizerId), _dummyTemperature+"");		
				RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalHumidity", "sta", _digitizerId), _dummyHumidity+"");	
				RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", _digitizerId), "100");		
				// make a seed from the digitizer string, before we know ch
				int seed = 0;
				String id = _digitizerId;
				while (seed == 0 && id.length() > 0) {
					seed = Misc.atoi(id);
					id = id.substring(1);
				}
				_randomSOH = new Random(System.currentTimeMillis() + seed * 1000);
			}

			switch (_mode) {
				case MODE_RANDOM:
					if (_random == null) {
						_random = new Random[_nChannels];
					}
					_random[ch] = new Random(System.currentTimeMillis() + ch);
					break;
				case MODE_SINE:
					// For example, 1 Hz at 100 SPS gives a step of about 0.0628 radians, so one
					// cycle takes 100 samples.
					_step = _twoPi * _freqHz / _sps;
					if (_radianAccum == null) {
						_radianAccum = new double[_nChannels];
					}
					_radianAccum[ch] = 0;
					break;
				case MODE_FILE:
					if (_random == null) {
						_random = new Random[_nChannels];
					}
					_random[ch] = new Random(System.currentTimeMillis() + ch);
					// The file itself is opened lazily by the worker.
					_dataFile = null;
					_lineNo = 0;
					break;
				case MODE_RAMP:
					// With Peak 40000, FreqHz 1 and SPS 100, the span is 70000 and delta is 700
					// per sample, so the ramp climbs from -30000 to the peak in 100 samples and
					// then restarts.
					_span = _peak * 1.75;
					_duration = 1.0 / _freqHz; // freqHz of 0.1 means get to peak in 10 seconds
					_delta = (_span) / (_duration * _sps); // duration times rate is number of samples to get to peak
					_dRamp[ch] = _peak - _span;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * OASIS is detected by the presence of the OASIS.Type runtime parameter.
	 */
	private boolean isOASIS() {
		if (RuntimeParams.getParams().getValue("OASIS.Type") != null) {
			return true;
		}
		return false;
	}

	@Override
	protected void onInit() {
		if (_worker == null) {
			_worker = new Worker(this);
			_worker.setName(getName());
			_worker.start();
		}
	}

	private static class Worker extends Thread {
		private final PseudoSampleGenerator owner;

		private Worker(PseudoSampleGenerator owner) {
			this.owner = owner;
		}
		
		@Override
		public void run() {
			boolean keepGoing = true;
			int samNo = 0;
			int ch = 0;
			// Timing is tracked in whole seconds; _lastTime is the last second that has been
			// published.
			Misc.sleep(5000);
			owner._lastTime = System.currentTimeMillis() / 1000;
			while (!owner.isQuit() && !SMARTSModule.isShutdownPending() && keepGoing) {
				if (!owner.isEnabled()) {
					continue;
				}
				try {
					owner._currentTime = System.currentTimeMillis() / 1000;
					// Polls every half second until the wall-clock second passes the last one
					// published.
					if (owner._lastTime >= owner._currentTime) {
						Misc.sleep(500);
						continue;
					}
					// Holding the module lock keeps onBroadcast from changing the mode or file in
					// the middle of a block.
					synchronized (owner) {
					for (samNo = 0; samNo < owner._sps; samNo++) {
						if (owner._mode == MODE_FILE) {
							if (null == owner._dataFile) {
								if (null == owner._inputFile || owner._inputFile.length() < 1) {
									UserMsg.error(getName() + ": IO Error: Data file does not exist");
									keepGoing = false;
									continue;
								}
								owner._dataFile = new BufferedReader(new FileReader(owner._inputFile));
								owner._lineNo = 0;
							}
							String line = owner._dataFile.readLine();
							// At end of file the reader is closed, so the next sample reopens
							// _inputFile from its first line, which by then may be the restored
							// file.
							if (null == line) {
								// End of data file
								owner._dataFile.close();
								owner._dataFile = null;
								if (owner._injection) {
									// We reached the end of the injection, return to original method/file/passes
									owner._inputFile = owner._saveInputFile;
									owner._mode = owner._saveMode;
									owner._injection = false;
								}
								else {
									// Passes only count once the preamble is over. At 0 the file
									// repeats indefinitely; otherwise each end of file uses one
									// pass, and the last pass switches to random mode.
									if (owner._preamble <= 0 && owner._passes > 0) {
										// For static data, make one more pass...
										owner._passes--;
										if (owner._passes <= 0) {
											// We finished with static data, now go to random interval
											owner._mode = MODE_RANDOM;
										}
									}
								}
								// Stepping samNo back makes the next iteration fill the same slot,
								// so skipped lines and file ends never use up a sample.
								samNo--;
								continue;
							} else {
								owner._lineNo++;
								if (line.startsWith(";") || line.length() == 0) {
									samNo--;
									continue; // Extra comment or blank line
								}
								owner._tokens = new StringTokenizer(line);
								// Each line needs at least one whitespace-separated column per
								// channel; extra columns are ignored.
								if (owner._tokens.countTokens() < owner._nChannels) {
									UserMsg.error(getName() + ": IO Error: Not enough data columns at line " + owner._lineNo);
									if (owner._injection) {
										// We had some bad data in the injection, return to original method/file/passes
										owner._inputFile = owner._saveInputFile;
										owner._mode = owner._saveMode;
										owner._injection = false;
									}
									else {
										keepGoing = false;
									}
									continue;
								}
							}
						}
						for (ch = 0; ch < owner._nChannels; ch++) {
							int vPseudo = 0;
							switch (owner._mode) {
								case MODE_RANDOM: // Random
									// Uniform in about -peak to +peak.
									vPseudo = (int) Math.round((owner._random[ch].nextDouble() * 2.0 - 1.0) * owner._peak);
									break;
								case MODE_SINE: // Sine
									owner._radianAccum[ch] += owner._step;
									while (owner._radianAccum[ch] > owner._twoPi) {
										owner._radianAccum[ch] -= owner._twoPi;
									}
									vPseudo = (int) Math.round(Math.sin(owner._radianAccum[ch]) * owner._peak);
									break;
								case MODE_FILE: // File
									// During the preamble, lines are still read and their columns
									// checked, but the values are random.
									if (owner._preamble > 0) { // For live preamble, use random data
										vPseudo = (int) Math.round((owner._random[ch].nextDouble() * 2.0 - 1.0) * owner._peak);
									} else {
										vPseudo = (int) Math.round(Misc.atod(owner._tokens.nextToken()));
									}
									break;
								case MODE_RAMP: // Ramp
									owner._dRamp[ch] += owner._delta ;
									if (owner._dRamp[ch] > owner._peak) {
										owner._dRamp[ch] = owner._peak - owner._span;
									}
									vPseudo = (int) owner._dRamp[ch];
									break;
								default: // Sample index
									vPseudo = samNo;
									break;
							}
							// _offset is added in every mode, shifting the whole signal.
							owner._samples[ch][samNo] = vPseudo + owner._offset;
						}
					}
					if (owner._preamble > 0) {
						owner._preamble--;
						if (owner._preamble <= 0 && owner._dataFile != null) {
							owner._dataFile.close();
							owner._dataFile = null;
						}
					}
					}

					// _lastTime moves one second per loop, so a worker that falls behind generates
					// and publishes one block per pass, without waiting, until it catches up.
					if (owner._lastTime < owner._currentTime) {
						owner._lastTime++;
						long tSecMillis = 1000 * owner._lastTime;
						for (ch = 1; ch <= owner._nChannels; ch++) {
							int[] samples = new int[owner._sps];
							System.arraycopy(owner._samples[ch-1], 0, samples, 0, owner._sps);
							// Clear and fill the buffer for next time
							owner._samples[ch-1] = null;
							// Each channel gets a fresh zeroed row, so the published array is not
							// shared with the next block.
							owner._samples[ch-1] = new int[owner._sps];
							SMARTSData output = new SMARTSData(samples, tSecMillis, owner._sps, ch, owner._digitizerId);
							owner.publishOutput(output);
							output = null;
						}
					}
					if (owner._nextMetaOutput < owner._currentTime ) {
						String dirName = FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", ""));
						if (!dirName.endsWith(File.separator)) {
							dirName += File.separator;
						}
						long largestDrive = JSupport.getDiskKBTotal(dirName);
						long usedStorage = largestDrive - JSupport.getDiskKBAvailable(dirName);
						// Percent used is computed in KB. For example, 1000000 KB total with
						// 250000 available gives 75.
						long res = (usedStorage * 100) / largestDrive;
						RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalStoragePercentUsed", "sta", owner._digitizerId), res+"");		
						RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveABytesFree", "sta", owner._digitizerId), (1024 * JSupport.getDiskKBAvailable(dirName))+"");		
						RuntimeParams.getParams().setValue(ParamsList.tokenize("$sta$.LocalDriveBBytesFree", "sta", owner._digitizerId), "-1");		
						// Storage figures are refreshed at most once every ten seconds.
						owner._nextMetaOutput = owner._currentTime + 10;
					}

					// Every 10 seconds, change temperature and humidity by a bit
					if( owner.isOASIS() && owner._lastSOHTime < owner._currentTime ) {
						// Temperature moves by up to 0.2 and humidity by up to 0.1 per update,
						// held within 20 to 25 and 5 to 10 respectively.
						double tmpDelta = (owner._randomSOH.nextDouble() * 0.4) - 0.2;
						owner._dummyTemperature = owner.clip(owner._dummyTemperature + tmpDelta, 20, 25 );
						double humDelta = (owner._randomSOH.nextDouble() * 0.2) - 0.1;
						owner._dummyHumidity = owner.clip(owner._dummyHumidity + humDelta, 5, 10 );
						RuntimeParams.getParams().setValue(ParamsList.tokenize(
							"$sta$.LocalTemperature", "sta", owner._digitizerId), Misc.places(owner._dummyTemperature, 1));
						RuntimeParams.getParams().setValue(ParamsList.tokenize(
							"$sta$.LocalHumidity", "sta", owner._digitizerId), Misc.places(owner._dummyHumidity, 1));
						owner._lastSOHTime = owner._currentTime + 10; // Send SOH every 10 seconds
					}
				} catch (IOException ioe) {
					UserMsg.error(getName() + ": IO Error: " + ioe.toString());
				}
			}
			owner.setReadyForShutdown();
		}
	}

	@Override
	protected final void onArrival(String fromModule, SMARTSData data) {
		UserMsg.error(getName() + " Unexpected call to onArrival()");
	}
	
	@Override
	protected void onBroadcast(Parameters params) {
		// Only a broadcast with arguments OASIS, INJECT and an existing file path starts an
		// injection.
		String argv0 = params.getValue("Argv0", "none");
		if (argv0.equalsIgnoreCase("OASIS")) {
			String argv1 = params.getValue("Argv1", "none");
			if (argv1.equalsIgnoreCase("INJECT")) {
				String argv2 = params.getValue("Argv2");
				if (argv2 != null) {
					File f = new File(argv2);
					if (f.exists()) {
						synchronized (this) {
							// The original mode and file are saved only for the first injection,
							// so a second injection during the first still returns to the state
							// before any injection.
							if (!_injection) {
								_saveInputFile = _inputFile;
								_saveMode = _mode;
							}
							_inputFile = argv2;
							_injection = true;
							_mode = MODE_FILE; // Read next data block from file
							// Closing the open reader makes the worker start the injected file
							// from its first line on its next sample.
							if (_dataFile != null) {
								try {
									_dataFile.close();
								} catch (IOException ioe) {
									UserMsg.error(getName() + ": IO Error: " + ioe.toString());
								}
							}
							_dataFile = null;
							_lineNo = 0;
						}
					}
					else {
						UserMsg.error(getName() + ": Injection file does not exist: " + argv2);
					}
				}
			}
		}
	}
	
	/**
	 * Bounds the value to the range min to max, returning the nearer limit when it falls outside.
	 */
	protected double clip(double value, double min, double max) {
		if( value > max ) return max;
		if( value < min ) return min;
		return value;
	}

	@Override
	public String getCategory() { return "TestDataSource"; }
}
