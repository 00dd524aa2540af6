/*
 * Generates a triangle-wave test signal and publishes it as one-second sample blocks, keeping the
 * wave position across power cycles. onCreate reads the configuration, builds the generator and
 * runs the PowerCycleSupport startup. onInit starts a single Worker thread unless power-cycle
 * recovery failed. The worker asks the generator for _sps samples, publishes a copy of that block
 * for every channel, advances _pseudoTime by 1000 ms and waits for the next one-second tick. The
 * wave position lives in the outer fields _direction and _nextVal, so handlePowerCycleSave and
 * handlePowerCycleRestore can write and read it in the same fixed order. On exit the worker saves
 * power-cycle state before marking the module ready for shutdown.
 */
package kmi.smarts.module;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kmi.seismic.WaveFormGenerator;
import kmi.smarts.lib.PowerCycleSupport;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class PowerCycleTestFE extends SMARTSModule {
	private WaveFormGenerator _gen = null;
	private Worker _worker = null;
	private PowerCycleTestFE _powerCycleTestFE = null;

	// Configs
	private boolean _floatingPoint = false;
	private int _nChannels = 0;
	private int _sps = 0;
	private long _pseudoTime = 0;
	private int _durationSec = 0;
	private int _nGenerated = 0;
	private String _digitizerId = null;
	private int _direction = 1;
	private int _nextVal = 0;

	// Status
	private boolean _powerCycled = false;

	/**
	 * Steps through a triangle wave using the outer _nextVal and _direction rather than fields of
	 * its own, so the module's power-cycle save and restore see the current wave position.
	 */
	private class TriangleWaveGenerator implements WaveFormGenerator {
		// "direction" must be an instance variable
		private int _peak = 0;
		private int _step = 0;
		private int _bias = 0;
		private boolean _ready = true;

		/**
		 * Resets the shared position to zero and rising. Any value restored into those fields
		 * before this constructor runs is overwritten.
		 */
		public TriangleWaveGenerator(int bias, int peak, int step) {
			_bias = bias;
			_peak = peak;
			_step = step;
			_nextVal = 0;
			_direction = 1;
		}

		@Override
		public double getBias() {
			return _bias;
		}

		@Override
		public int getSPS() {
			return 0;
		}

		@Override
		public boolean isReady() {
			return _ready;
		}

		@Override
		public void reset() {
			_ready = true;
		}

		@Override
		public void stop() {
			_ready = false;
		}

		/**
		 * The current value is returned, then the next is prepared; overshooting a limit undoes
		 * the step and reverses direction, so each extreme is emitted twice. With bias 0, peak 2
		 * and step 1 the output is 0, 1, 2, 2, 1, 0, -1, -2, -2, -1, 0.
		 */
		@Override
		public int nextSample() {
			if (!_ready) {
				return 0;
			}
			int sample = _nextVal + _bias;
			if (_direction == 1) {
				_nextVal += _step;
				if (_nextVal > _peak) {
					_nextVal -= _step;
					_direction = -1;
				}
			} else {
				_nextVal -= _step;
				if (_nextVal < -_peak) {
					_nextVal += _step;
					_direction = 1;
				}
			}
			return sample;
		}

		@Override
		public long nGenerated() {
			return 0;
		}
	}

	@Override
	protected void onCreate() throws SMARTSException {
		_nChannels = getHardwareConfig().getInt("NChannels", 1); // Use hardware config, not moduleConfig!

		// Inititialize power cycle support
		PowerCycleSupport.initialize(this);

		// Get config
		_sps = getConfig().getInt("SPS", 100);
		_digitizerId = getConfig().getValue("DigitizerId", "Sta1");
		int bias = getConfig().getInt("Bias", 0);
		int peak = getConfig().getInt("Peak", 10000);
		int step = getConfig().getInt("Step", 1);
		_durationSec = getConfig().getInt("DurationSec", 0); // 0 means run continuously
		_nGenerated = 0;

		_gen = new TriangleWaveGenerator(bias, peak, step);
		// Block timestamps start at the wall clock, then advance by exactly 1000 ms per block, so
		// they stay contiguous however late the worker runs.
		_pseudoTime = System.currentTimeMillis();

		_powerCycled = PowerCycleSupport.isPowerCycled();

		// Initialize power cycle state data
		PowerCycleSupport.powerCycledStartup(this);

		_powerCycleTestFE = this;
	}

	@Override
	protected void onInit() {
		PowerCycleSupport.purgePowerCycleStates(this);
		// If recovery failed, no worker is started and the module publishes nothing.
		if (PowerCycleSupport.powerCycleRecoveryFailed(this)) {
			return;
		}
		if (_worker == null) {
			_worker = new Worker(this);
			_worker.setName(getName());
			_worker.start();
		}
	}

	@Override
	protected void onQuit() {
		PowerCycleSupport.finalPowerCycleSaveStatus(this);
	}

	private static class Worker extends Thread {
		private final PowerCycleTestFE owner;

		private Worker(PowerCycleTestFE owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			// The first block is due one second after the thread starts.
			long nextTick = System.currentTimeMillis() + 1000;
			while (!owner.isQuit() && !SMARTSModule.isShutdownPending()) {
				if (!owner.isEnabled()) {
					Misc.sleep(1000);
					// Re-basing the tick while disabled keeps the worker from publishing a burst
					// of catch-up blocks once it is enabled again.
					nextTick = System.currentTimeMillis() + 1000;
					continue;
				}
				if (!owner._gen.isReady()) {
					break;
				}
				int nMakeTries = 0;
				int[] samples = new int[owner._sps];

				int i;
				for (i = 0; i < owner._sps; i++) {
					samples[i] = (int) owner._gen.nextSample();
					// If the generator was stopped, the loop ends with i still 0, the block is
					// dropped and the worker exits.
					if (i == 0 && !owner._gen.isReady()) {
						break;
					}
					Thread.yield();
				}
				if (0 == i) {
					break;
				}
				long startTime = owner._pseudoTime;

				// For channel IDs, use 1, 2, 3, 4, ... not zero-based
				for (int ch = 1; ch <= owner._nChannels; ch++) {
					if (owner.isQuit() || SMARTSModule.isShutdownPending()) {
						break;
					}
					// Each channel gets its own clone of the same samples, so the channels carry
					// identical data in separate arrays.
					SMARTSData data = new SMARTSData((int[]) samples.clone(),
							owner._pseudoTime, owner._sps, ch, owner._digitizerId);
					owner.publishOutput(data);
					Thread.yield();
				}
				owner._pseudoTime += 1000;

				// Shutdown after _durationSec seconds, if it was configured
				if (0 != owner._durationSec) {
					// _nGenerated counts published blocks, which are seconds. With DurationSec 5,
					// shutdown is requested right after the fifth block.
					owner._nGenerated++;
					if (owner._nGenerated >= owner._durationSec) {
						SMARTSModuleFactory.shutdown();
						break;
					}
				}
				// Slow down to the proper rate
				waitUntil(nextTick);
				// Stepping from the previous tick rather than from now keeps a fixed one-second
				// cadence, and a late block shortens the next wait.
				nextTick += 1000;
			}
			// Signal end of samples
			owner._gen.stop();
			EventMgr.Global.publish("SampleGeneratorFinished");

			// Power-cycle state is saved before setReadyForShutdown is signalled.
			PowerCycleSupport.powerCycledShutdown(owner._powerCycleTestFE);
			owner.setReadyForShutdown();
		}

		/**
		 * Sleeps until roughly 10 ms before the tick, then yields until it passes. With 500 ms
		 * left it sleeps 490 ms, with 15 ms left it sleeps 10 ms.
		 */
		private long waitUntil(long tick) {
			long now = System.currentTimeMillis();
			long diff = tick - now;
			while (diff > 0) {
				if (diff <= 10) {
					Thread.yield();
				} else if (diff > 20) {
					Misc.sleep(diff - 10);
				} else {
					Misc.sleep(10);
				}
				now = System.currentTimeMillis();
				diff = tick - now;
			}
			return diff;
		}
	}

	@Override
	protected void onArrival(String fromModule, SMARTSData data) {
		UserMsg.error(getName() + " Unexpected arrival.");
	}

	@Override
	protected boolean handlePowerCycleRestore(DataInputStream din) throws IOException {
		boolean ret = true;

		// Reads in the order handlePowerCycleSave writes. A version or configuration CRC mismatch
		// makes the result false, but the time and wave position are still read and applied.
		if (din.readInt() != PowerCycleSupport.versionAccum()) {
			ret = false;
		}

		if (din.readInt() != PowerCycleSupport.configCRC()) {
			ret = false;
		}

		_pseudoTime = din.readLong();
		_direction = din.readInt();
		_nextVal = din.readInt();

		return ret;
	}

	@Override
	protected boolean handlePowerCycleSave(DataOutputStream dout) throws IOException {
		boolean ret = true;

		// The field order here must match the reads in handlePowerCycleRestore.
		dout.writeInt(PowerCycleSupport.versionAccum());
		dout.writeInt(PowerCycleSupport.configCRC());
		dout.writeLong(_pseudoTime);
		dout.writeInt(_direction);
		dout.writeInt(_nextVal);

		return ret;
	}

	@Override
	public String getCategory() {
		return "TestDataSource";
	}
}
