package kmi.smarts.module;

import java.io.IOException;
import java.util.Calendar;

import kmi.seismic.FileWaveGenerator;
import kmi.seismic.RandomWaveGenerator;
import kmi.seismic.SineWaveGenerator;
import kmi.seismic.SweepSineWaveGenerator;
import kmi.seismic.WaveFormGenerator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/*-------------------------------------------------------------------------*//**

SMARTS data source test class.  Extends SMARTSModule and publishes one second
data sets with an (optional) simulated duration.  Sample test data type is selectable
as well - sine, random, swept sine or file based data.  
This is a good test class to use to model real data acquisition Modules.  Data
gaps can be induced - this is useful for testing data loss resiliency.<br><br>

@see kmi.smarts.lib.SMARTSModule
@see kmi.smarts.lib.SMARTSData

*//*=========================================================================*/
public class SampleGenerator extends SMARTSModule
{
	/**
	 * Values matched against the "Mode" setting; file playback is 100, not the next number in
	 * sequence.
	 */
	private final int SINE_MODE = 0;
	private final int RAND_MODE = 1;
	private final int SWEEPSINE_MODE = 2;
	private final int FILE_MODE = 100;

	// this is the thread that creates each wave
	private Worker _worker = null;
	// raw wave form generator
	private WaveFormGenerator _gen = null;

	// true for floating point samples
	private boolean _floatingPoint = false;

	// total length of generated data (0==forever)
	private int _durationSec = 0;

	// number of channels for autogeneration mode (ChannelNumber==0)
	private int _nChannels = 0;
	// sps (sample per second)
	private int _sps = 0;
	// specific channel to generate, or 0 to generate all channels
	private int _chNumber = 0;

	// pseudo time at a millisecond resolution
	private long _pseudoTime = 0L;
	// pseudo time at which generation starts
	private long _startTime = 0L;
	// run at max data rate instead of at sps mode
	private boolean _accelerate = false;
	// report if data transmission cannot keep up with selected SPS
	private boolean _reportTimeSlip = false;
	// true to induce periodic data gaps
	private boolean _dataGaps = false;

	// ID of this digitizer
	private String _digitizerId = null;
	// ms of artificial time dither for testing inaccuracies and timing
	private int _dither = 0;
	// artificial signal noise.  noise = full peak to peak amount of random noise
	private int _noise = 0;
	// delay in ms starting each channel * channelNumber
	private int _stagger = 0;

	// "AddUTCOffset"
	private boolean _addUTCOffset = false;


///////////////////////////////////////////////////////////////////////////////
// SMARTSModule overloads
///////////////////////////////////////////////////////////////////////////////



	/**
	Reads the instance configuration and creates the wave form generator
	for the selected mode.
	*/
	protected void onCreate() throws SMARTSException
	{   
		// ChannelNumber and NChannels are mutually exclusive.  One or the
		// other is used
		_chNumber = getConfig().getInt("ChannelNumber", 0);
		// Any ChannelNumber above zero means single channel mode, and NChannels from the hardware
		// config is then ignored.
		if (_chNumber > 0)
			_nChannels = 1;
		else
			_nChannels = getHardwareConfig().getInt("NChannels", 1);
		
		// chomp other run time parms
		_accelerate = getConfig().getBoolean("Accelerate", false);
		// Each channel waits Stagger*(ChannelNumber-1) ms past the tick: channel 3 with Stagger
		// 200 publishes 400 ms after the others would.
		_stagger = getConfig().getInt("Stagger", 0);
		// Slips are reported only when a tick is missed by more than 10 ms, and never in
		// Accelerate mode.
		_reportTimeSlip = getConfig().getBoolean("ReportTimeSlip", false);
		// Duration is counted in pseudo time, so in Accelerate mode (a 25 ms pause per packet,
		// about 40 packets a second) it runs out well before real time does.
		_durationSec = getConfig().getInt("DurationSec", 0);
		_sps = getConfig().getInt("SPS", 100);
		_digitizerId = getConfig().getValue("DigitizerId", "Sta1");
		_dataGaps = getConfig().getBoolean("DataGaps", false);		
		_dither = getConfig().getInt("Dither", 0);		
		_noise = getConfig().getInt("Noise", 0);		

		// stagger only applies to a specific channel and not
		// in accelerated data mode
		if (_chNumber <= 0 || _accelerate)
			_stagger = 0;

		// test data parms
		double bias = getConfig().getDouble("Bias", 0.0);
		double freq2Hz = getConfig().getDouble("Freq2Hz", 100.0);
		double freqHz = getConfig().getDouble("FreqHz", 10.0);
		double scaleFactor = getConfig().getDouble("ScaleFactor", 1.0); // default to no scaling
		// Must come after SPS is read, because the default sweep factor depends on it: at 100 sps
		// the default is 1.01.
		double sweepFactor = getConfig().getDouble("SweepFactor", (1.0 + 1.0 / (double)_sps));
		double sweepInc = getConfig().getDouble("SweepInc", 0.0);
		int mode = Misc.atoi(getConfig().getValue("Mode", "0"));
		int nSweeps = getConfig().getInt("NSweeps", 0);
		int peak = getConfig().getInt("Peak", 10000);
		int sweepStep = getConfig().getInt("SweepStep", 0);
        _addUTCOffset = getConfig().getBoolean("AddUTCOffset", false);

		switch (mode)
		{
			case SINE_MODE:
				_gen = new SineWaveGenerator(_sps, bias, peak, freqHz);
				break;

			case RAND_MODE:
				_gen = new RandomWaveGenerator(_sps, bias, peak);
				break;

			case FILE_MODE:
				// Reads "<module name>_Input.txt"; only the IOException message is carried into
				// the SMARTSException.
				try { _gen = new FileWaveGenerator(_sps, bias, scaleFactor, getName()+"_Input.txt", nSweeps); }
                catch (IOException e) { throw new SMARTSException(e.getMessage()); }
				break;
			
			case SWEEPSINE_MODE:
				_gen = new SweepSineWaveGenerator(_sps, bias, peak, freqHz, freq2Hz, sweepFactor, sweepInc, sweepStep, nSweeps);
				break;

			default:
				throw new SMARTSException("Unsupported Mode: " + mode);
		}
	}
		
		

	protected void onInit()
	{
		// Pseudo time starts at 0 unless RTCStartTime asks for the wall clock. With AddUTCOffset
		// the zone's raw offset, which leaves out daylight saving, is then subtracted: at UTC+2
		// that is 7,200,000 ms.
		_pseudoTime = 0L;
		if (getConfig().getBoolean("RTCStartTime", false))
			_pseudoTime = System.currentTimeMillis();

		// raw offset of the local time zone from UTC in ms
		int utcOffset = Calendar.getInstance().getTimeZone().getRawOffset();
        
        // "AddUTCOffset"
        if (_addUTCOffset)
            _pseudoTime -= utcOffset;
        _startTime = _pseudoTime;

		// create the 1 Hz output worker; it is started on the first data arrival
		if (_worker == null)
		{
			// Created only once; later onInit calls keep the existing worker.
			_worker = new Worker(this);
			_worker.setName(getName());
		}
	}

	/**
	Overloaded to initiate output at arrival of any data.  Mostly used for 
	testing.<br>

	@param source Unique string ID of data source
	@param data the data
	*/
	protected final void onArrival(String source, SMARTSData data)
	{
		// The first arrival starts the worker; further arrivals do nothing, also once it has ended.
		if (_worker.getState() == Thread.State.NEW)
			_worker.start();
	}


	/**
	You guessed it.  SampleGenerator - TestDataSource<br>
	@return category for this module (TestDataSource)
	*/
	public String getCategory()
	{
		return "TestDataSource";
	}
	
	
	private static class Worker extends Thread
	{
		private final SampleGenerator owner;
		
		
		private Worker(SampleGenerator parent)
		{
			owner = parent;
		}
		
		/**
		Our single output thread.  Creates one second of samples per cycle and
		publishes it for the configured channel(s), then waits for the next
		one second target time unless running accelerated.  Stops when the
		generator is no longer ready, the duration is reached, or the module quits.
		*/
		public void run()
		{
			// The first packet is due one second after the thread starts.
			long target = System.currentTimeMillis() + 1000L;
	
			while (!owner.isQuit() && !isShutdownPending())
			{
				// if module is no longer enabled, spin for a while
				if (!owner.isEnabled())
				{
					Misc.sleep(1000L);
					// reset the clock so we don't have a burst of pkts out at resume
					target = System.currentTimeMillis() + 1000L;
					continue;
				}
	
				// stop when the generator is done or the duration is reached
				if (!owner._gen.isReady() || (owner._durationSec > 0 && owner._pseudoTime - owner._startTime >= owner._durationSec*1000L))
					break;
				
				int nSamples = 0;
				// A new array each cycle, because in single channel mode this array itself goes
				// into the published SMARTSData.
				int[] sb = new int[owner._sps];
	
				// one second at a time we generate samples
				for (nSamples=0; nSamples<owner._sps; ++nSamples)
				{
					// With Noise 100 each sample gets an offset from -100 to 99, since the cast
					// truncates toward zero.
					sb[nSamples] = owner._gen.nextSample();
	
					// add noise if configured
					if (owner._noise>0)
						sb[nSamples] += (int)(owner._noise*(Math.random() - .5)*2);
	
					// reached end of data input ?
					if (nSamples==0 && !owner._gen.isReady())
						break;
	
					Thread.yield();  // be nice
				}
	
				// Zero samples means the generator ran dry at the start of this second; the sample
				// read then is dropped and the worker ends. A generator that runs out later in the
				// second still fills the whole block.
				if (nSamples == 0)
				{
					break;
				}
	
				// Note: dither is a time dither not a sample dither
				long pseudoTime = owner._pseudoTime;
				// Dither only shifts this packet's time stamp: Dither 50 moves it by -50 to 49 ms,
				// and the running clock is not touched here.
				if (owner._dither>0)
					pseudoTime += (int)(owner._dither*((Math.random() - .5)*2));
	
				// induce periodic data gaps if desired
				if (owner._dataGaps && owner._pseudoTime>0 && (owner._pseudoTime % 30000)==0)
				{
					// Fires only when _pseudoTime is an exact positive multiple of 30000 ms; from
					// a start of 0 with no dither, every 30th packet is skipped. The clock still
					// advances, leaving a one second hole.
					UserMsg.debug(getName()+": Data Gap at time index: "+owner._pseudoTime);
				}
				else
				{	
					// send to output in bulk or channel-by-channel ?
					if (owner._chNumber > 0)
					{
						// specific single channel mode
						SMARTSData data = new SMARTSData(sb, pseudoTime, owner._sps, owner._chNumber, owner._digitizerId);
						// Single channel mode hands over sb itself, without a copy.
						owner.publishOutput(data);
					}
					else
					{
						// publish a copy of the samples to every channel
						for (int i=1; i<=owner._nChannels && !owner.isQuit() && !isShutdownPending(); ++i)
						{
							// Each channel gets its own copy of the samples, all with the same
							// time stamp.
							SMARTSData data = new SMARTSData((int[])sb.clone(), pseudoTime, owner._sps, i, owner._digitizerId);
							owner.publishOutput(data);
							Thread.yield();  // be nice
						}
					}
				}
	
				// advance _pseudoTime by one second plus timing dither for the next cycle.
				// 1000 assumes 1 sec was expended, which is close enough for a test data module
				owner._pseudoTime += 1000L;
				if (owner._dither>0)
					owner._pseudoTime += (int)(owner._dither*((Math.random() - .5)*2));
	
				// sleep for the rest of one second tick or return immediately if behind schedule
				if (!owner._accelerate)
				{			
					// Varying delay times for different channels is useful to test
					// front end buffering.  
					long slip = waitUntil(target + (owner._stagger*(owner._chNumber-1)));
					

					// next pkt start time target
					target += 1000L;
									
					// allow for some time wobble
					if (slip < -10L && owner._reportTimeSlip)
						UserMsg.debug(getName()+": Time Slip: "+slip);
				}
				else
				{
					// fast as we can
					Misc.sleep(25L);
				}
			}
		
			// Runs however the loop ended: the generator is stopped, completion is announced, then
			// shutdown is allowed.
			owner._gen.stop();
			EventMgr.Global.publish("SampleGeneratorFinished");
			owner.setReadyForShutdown();
		}


		/**
		Wait for the target time to arrive.  If the target time is missed it's no
		big deal - we just don't wait.

		@param target System.currentTimeMillis() target
		@return difference between target and actual time that we returned at.  A negative
		value indicates we finished processing after the target time indicated by target.
		*/	
		private long waitUntil(long target)
		{
			long left;
			long now = System.currentTimeMillis();
			
			// The result is never positive, because the loop only exits once the target is
			// reached. Sleeps leave 10 ms of margin and the last 10 ms are spent yielding: with
			// 300 ms left it sleeps 290, then yields until the target.
			while ((left = target - now) > 0)
			{
				if (left <= 10)
					Thread.yield();  // just yield.
				else if (left > 20)
					// sleep for the remaining time less 10ms for fudge
					Misc.sleep(left - 10); 
				else
					// wake up in 10 ms
					Misc.sleep(10L);
				
				now = System.currentTimeMillis();
			}

			// else we are already after the target time
			return (target - now);
		}
		
		
	}  // end Worker


}
