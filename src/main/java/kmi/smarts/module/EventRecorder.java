package kmi.smarts.module;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.PowerCycleMgr;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**************************************************************************************
 * The EventRecorder module handles event recording. When events are triggered, a thread
 * is started that requests historical buffer data and publishes the replies.
 * <p>
 * Parameters:
 *		NChannels			Total number of channels which will be recorded (default: 1)
 *		NChSubscribedTo		Number of channels subscribed to (default: NChannels)
 *		MinRunTime:			Must run at least this many seconds (default: 0)
 *		MaxSeconds			Maximum number of seconds to run per event (default: 1800)
 *
 *		The following parameters are read from SMARTSConfig:
 *		PreEventSec			Seconds to include before event (default: 1)
 *		PostEventSec		Seconds to include after event (default: 1)
 *********************************************************************************************/
public class EventRecorder extends SMARTSModule {

	/** Time to record before trigger time (msec) */
	private long _preEventMS;

	/** Time to record after event (msec) */
	private long _postEventMS;

	/** Min time allowed for recording an event (msec) */
	private long _minRunTimeMS;

	/** Max time allowed for recording an event (msec) */
	private long _maxMS;

	/** Number of channels to be recorded */
	private int _nChannels;

	/** Actual number of channels subscribed to */
	private int _nChSubscribedTo;

	/** Max number of possible replies per request */
	private int _nPossibleReplies;

	/** Arrival counter */
	private int _nArrivals;

	/** Worker thread */
	private RetrievalWorker _retrievalWorker;

	/** Local Time Zone abbreviation */
	private String _utcTZ;

	/** Local Offset from UTC in mSec */
	private long _utcOffset;

	/**
	 * Default Constructor
	 */
	public EventRecorder() {
		super();
		_preEventMS = 0L;
		_postEventMS = 0L;
		_minRunTimeMS = 0L;
		_maxMS = 0L;
		_nChannels = 0;
		_nChSubscribedTo = 0;
		_nPossibleReplies = 0;
		_nArrivals = 0;
		_retrievalWorker = new RetrievalWorker();
		_utcTZ = null;
		_utcOffset = 0L;
	}

	/**
	 * Module is being created
	 * @throws kmi.smarts.lib.SMARTSException on error initializing module
	 */
	protected void onCreate() throws SMARTSException {
	}

	/**
	 * Module is being initialized
	 */
	protected void onInit() {
		//get channel counts and event timing
		_nChannels = RuntimeParams.getParams().getInt("NChannels", 1);
		_nChSubscribedTo = getConfig().getInt("NChSubscribedTo", _nChannels);
		// The configured values are in seconds and are kept in milliseconds.
		_preEventMS = 1000 * getSMARTSConfig().getInt("PreEventSec", 1);
		_postEventMS = 1000 * getSMARTSConfig().getInt("PostEventSec", 1);
		_minRunTimeMS = 1000 * getConfig().getInt("MinRunTime", 0);
		RuntimeParams.getParams().setValue("MinRunTimeSec", "" + getConfig().getInt("MinRunTime", 0));
		RuntimeParams.getParams().setValue("MaxSeconds", "" + getConfig().getInt("MaxSeconds", 1800));
		_maxMS = 1000 * getConfig().getInt("MaxSeconds", 1800);
		// AQClearEvent resets the persistent EventCount at start-up. TotalEvents is left as is.
		if (getConfig().getBoolean("AQClearEvent", false)) {
			RuntimeParams.getParams().setValue("AQClearEvent", "true");
			getPersistentConfig().setValue("EventCount", "0");
		}

		//local time zone info
		_utcTZ = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalGPSTZString","sta","dig1"));
		_utcOffset = RuntimeParams.getParams().getLong(ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS","sta","dig1"), 0L);

		//fire up the worker
		_retrievalWorker.setName(getName());
		// The worker thread is created in the constructor but started only here, after the timing
		// and channel counts are loaded.
		_retrievalWorker.start();
	}

	/**
	 * Module is quitting
	 */
	protected void onQuit() {
		_retrievalWorker.interrupt();
	}

	/**
	 * A shutdown signal has been issued.
	 */
	protected void onShutdownPending() {
		/*
		if we are in event recording, the ready for shutdown signal must be delayed
		until we can get any pending replies, otherwise parts of the series will be missing
		at the end of event
		*/
		if (_retrievalWorker.isRetrieving()) {
			new ShutdownPreparednessWorker(this).start();
		}
		else {
			// Nothing is being recorded, so the interrupt wakes the worker from its wait. It then
			// exits and signals readiness for shutdown.
			_retrievalWorker.interrupt();
		}
	}

	/**
	 * First data has been received
	 * @param source name of source module
	 * @param sd incoming data
	 */
	protected void onFirstArrival(String source, SMARTSData sd) {
		//recompute channel count, excluding offline channels
		_nChannels = RuntimeParams.getParams().getInt("NChannels", 1) - Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));
		_nChSubscribedTo = _nChannels;
	}

	/**
	 * Process data from input buses
	 */
	protected final void onArrival(String source, SMARTSData sd) {
		//ignore new data if waiting for shutdown and not retrieving data
		if (isShutdownPending() && !_retrievalWorker.isRetrieving())
			return;

		//start event if possible
		if (SDManipulator.isTriggered(sd)) {
			if (_retrievalWorker.isRetrieving()) {
				//extend end of event to trigger time - pre event time + max time
				_retrievalWorker.setEventEndTime(sd.getStartTime()-_preEventMS+_maxMS);
			}
			else {
				//get free disk space
				long freeKB = JSupport.getDiskKBAvailable(FileUtil.fixPath(RuntimeParams.getParams().getValue("DataDir", "")));
				// The event is refused when free disk space, in KB, is below DataCushion. Counters
				// are touched only after this check and the calibration check pass.
				if (freeKB < RuntimeParams.getParams().getInt("DataCushion", 0)) {
					UserMsg.error("No space left for new events");
					return;
				}

				//calibration in progress?
				if (RuntimeParams.getParams().getBoolean("FECInProgress", false)) {
					UserMsg.log("Calibration in progress - Event triggering temporarily disabled");
					return;
				}

				getPersistentConfig().incIntParam("TotalEvents", 1);
				getPersistentConfig().incIntParam("EventCount", 1);
				RuntimeParams.setParam("LastEventRTC", formatTimeString(System.currentTimeMillis(), true, false));
				RuntimeParams.setParam("LastEventLocal", new LocalCalendar(System.currentTimeMillis()).toString());
				RuntimeParams.setParam("LastTriggerTime", formatTimeString(sd.getStartTime(), false, true));

				// A snapshot of the runtime parameters plus the trigger's own parameters. The
				// worker publishes it as the first output of the event.
				Parameters mp = RuntimeParams.getSnapshot();
				mp.append(sd.getParams());
				mp.setValue("Current.Recorder", getName());
				mp.setValue(getName() + ".TriggerTime", "" + sd.getStartTime());
				SMARTSData myParam = new SMARTSData();
				SDManipulator.setSysTriggerInfo(myParam, mp);
				if (isDebugMask(8))
					UserMsg.debug("" + mp);

				//tell the powercycle manager that we are recording an event
				PowerCycleMgr.notifyEventRecordingStarted();

				//notify anyone else
				Parameters p = new Parameters();
				p.setValue("Argc", "2");
				p.setValue("Argv0", "Notify");
				p.setValue("Argv1", "EventStart");
				broadcast(p);

				//log info
				UserMsg.info(getName()+": Event triggered at data stream time: "+formatTimeString(sd.getStartTime(), false, false));

				//start event
				_retrievalWorker.setEventStartTime(sd.getStartTime() - _preEventMS);
				_retrievalWorker.setEventEndTime(sd.getStartTime()-_preEventMS+_maxMS);
				// This is ignored if a recording is already running or shutdown is pending.
				_retrievalWorker.wakeup(myParam);
			}
		}
		else if (_retrievalWorker.isRetrieving()) {
			/*
			Set end of event at 1)current time+post event and/or 2) Start of event +
			minEventTimeLen, whichever is later
			*/
			long best = _retrievalWorker.getEventStartTime() + _minRunTimeMS;
			// The end becomes the later of the event start plus the minimum run time and this
			// sample's time plus the post-event time. For example, with start 99000, MinRunTime 0,
			// sample 120000 and post 1000, the end is 121000.
			long other = sd.getStartTime() + _postEventMS;
			if (best > other)
				other = best;
			_retrievalWorker.setEventEndTime(other);
		}
	}

	/**
	 * Format time in milliseconds as string in the form YYYY/MM/DD HH:MM:SS[.mmm] followed by the time zone
	 * @param timeInMS time in milliseconds
	 * @param rtc add the local UTC offset if a local time zone is known
	 * @param addMillis include milliseconds
	 * @return String with the formatted date-time string
	 */
	protected String formatTimeString(long timeInMS, boolean rtc, boolean addMillis) {
		DateFormat f;
		if (addMillis)
		    f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		else
		    f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The formatter stays on GMT and any local shift is added to the time itself. The offset
		// and the local zone's name are used only when rtc is true and a local zone string is
		// known.
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		long offset = 0L;
		String tz = "GMT";
		if (_utcTZ!=null) {
			if (rtc) {
				tz = _utcTZ;
				offset = _utcOffset;
			}
		}
	    return f.format(new Date(timeInMS+offset)) + " " + tz;
	}

	/**
	 * Returns 'Recorder' as default category.  Override to use other, if you like.
	 * @return Category of the module ("Recorder")
	 */
	public String getCategory() {
		return "Recorder";
	}

	/**
	 * A reply to a request has arrived
	 */
	public final void onReply(SMARTSData sd) {
		_retrievalWorker.setReply(sd);
	}

	/**
	 * Worker thread
	 */
	private class RetrievalWorker extends Thread {
		//data
		private volatile boolean _isRetrieving;
		private volatile long _eventStartTime;
		private volatile long _endEventTime;
		private long _currentTimeIndex;
		private SMARTSData[] _replyData;
		private SMARTSData _requestorData;
		private SMARTSData _sysTriggerInfo;

		//private constructor
		private RetrievalWorker() {
			super();

			//init fields
			_isRetrieving = false;
			_eventStartTime = 0;
			_endEventTime = 0;
			_currentTimeIndex = 0;
			_replyData = null;
			_requestorData = null;
			_sysTriggerInfo = null;
		}

		//main loop
		public void run() {
			//setup watchdog zone
			WatchdogZone wz = new WatchdogZone(EventRecorder.class.getSimpleName());
			SWWatchdog.addZone(wz);
			//alloc reply storage
			_nPossibleReplies = 2 * _nChSubscribedTo;
			_replyData = new SMARTSData[_nPossibleReplies];
			_requestorData = new SMARTSData();
			_requestorData.setReplyTo(getName());

			try {
				//until quit or shutdown
				while(!isQuit() && !isShutdownPending()) {
					//reset wd
					wz.hit();

					//wait for begin of event trigger or interrupt
					if (isDebugMask(1))
						UserMsg.debug(getName()+" Waiting.");
					synchronized (this) {
					    // The timed wait lets the watchdog be hit and quit or shutdown be
					    // rechecked every 5 s even when no trigger comes.
					    wait(5000L);
					}

					//when trigger arrives, pass on sys stats and go get event
					if (_sysTriggerInfo != null) {
						publishOutput(_sysTriggerInfo);
						_sysTriggerInfo = null;
						if (isDebugMask(1))
							UserMsg.debug(getName()+" Recording.");

						//local vars
						long sleepTime = 10;			//forces immediate query
						boolean dbgPostMsgs = isDebugMask(2);
						_currentTimeIndex = _eventStartTime;
						while (!isQuit()) {
							//first check interrupt
							if(isInterrupted()) {
								// The interrupt leaves through the catch below. The cleanup after
								// it closes the still-open event.
								throw new InterruptedException();		//exit thread if commanded
							}
							//request data
							requestData(_currentTimeIndex);
							if (dbgPostMsgs)
								UserMsg.debug(getName()+" Requesting: "+_currentTimeIndex+" rtc: "+System.currentTimeMillis());

							//check response
							if (repliesReady()) {
								//reset timer
								wz.hit();

								sleepTime = 10;		//reset sleep to rapid mode

								//if everything arrived, publish the reply
								if (dbgPostMsgs)
									UserMsg.debug(getName()+" Request received. rtc: "+System.currentTimeMillis());
								publishReplies();
								// The next request starts one second after the start time of the
								// first stored reply, so the stream advances in 1000 ms steps from
								// the event start.
								_currentTimeIndex = 1000+aReply().getStartTime();

								//exit here if past end of event
								if (_endEventTime > 0 && _currentTimeIndex > _endEventTime) {
									UserMsg.info(getName()+": Event ended at data stream time: "+formatTimeString(_endEventTime, false, false));
									endEvent();
									break;
								}
							}
							else {
								// Each unanswered poll adds 500 ms to the wait: 10, 510, then 1010
								// ms. Growth stops at 1010 because 1010 is not below the limit. A
								// full set of replies drops the wait back to 10 ms.
								if (sleepTime < 1010)
									sleepTime += 500;
							}

							//sleep a bit
							sleep(sleepTime);
						}

						//clear retrieving flag
						RuntimeParams.setParam("EventRecorderRetrieving", "0");
						_isRetrieving = false;
					}
				}
			}
			catch (InterruptedException ex) {
				//do nothing
			}
			catch (Exception ex) {
				UserMsg.debug(ex);
			}

			//end event (if not already closed)
			if (_isRetrieving) {
				UserMsg.log(getName()+": Event closed due to interrupt");
				endEvent();
			}
			RuntimeParams.setParam("EventRecorderRetrieving", "0");
			_isRetrieving = false;

			//cleanup
			SWWatchdog.removeZone(wz);
			// This is reached on every exit path, including after exceptions, so the shutdown
			// readiness signal always follows the worker's end.
			setReadyForShutdown();
		}

		//end an event
		public void endEvent() {
			_endEventTime = 0;

			//send EOF marker
			SMARTSData mySD = new SMARTSData();
			SDManipulator.setEOFMarker(mySD);
			publishOutput(mySD);

			//Wait a while for forwarding agents
			int d = getConfig().getInt("EventEndDelay", 5);
			if (d>0)
				Misc.sleep(d*1000);
			else if (RuntimeParams.getParams().getBoolean("AltusEVTStyle", false))
				Misc.sleep(5000);

			//broadcast notice
			Parameters p = new Parameters();
			p.setValue("Argc", "2");
			p.setValue("Argv0", "Notify");
			p.setValue("Argv1", "EventEnd");
			broadcast(p);

			//tell the powercycle manager
			PowerCycleMgr.notifyEventRecordingEnded();
			if (isDebugMask(4))
				UserMsg.debug(getName()+" EOF marker sent.");
		}

		//method to start retrieving
		public void wakeup(SMARTSData sysTriggerInfo) {
			if (!_isRetrieving && !isShutdownPending()) {
				RuntimeParams.setParam("EventRecorderRetrieving", "1");
				_isRetrieving = true;
				_sysTriggerInfo = sysTriggerInfo;
				synchronized (this) {
				    notify();
				}
			}
		}

		//method to check if retriever is active
		public boolean isRetrieving() {
			return _isRetrieving;
		}

		//set the start time, rounded down to a whole second
		public void setEventStartTime(long eventStartTime) {
			// For example, 99500 becomes 99000, so requests fall on whole-second boundaries.
			_eventStartTime = 1000 * (eventStartTime/1000);
		}

		//get start time
		public long getEventStartTime() {
			return _eventStartTime;
		}

		//set the end time
		public void setEventEndTime(long endEventTime) {
			_endEventTime = endEventTime;
		}

		//method to handle arriving data
		public void setReply(SMARTSData sd) {
			// Null replies are dropped. A later reply with the same unique index replaces the
			// earlier one.
			if (sd != null)
				_replyData[sd.getUniqIndex()] = sd;
		}

		//local methods
		//make request for data
		private void requestData(long indexTime) {
			// Slots are cleared before each request, so only replies to the current request are
			// counted and published.
			clearReplies();
			_requestorData.setStartTime(indexTime);
			publishRequest(_requestorData);
		}

		//check to see if all replies arrived
		private boolean repliesReady() {
			int ct = 0;
			for (int i=0; i<_nPossibleReplies; i++) {
				if (_replyData[i] != null)
					ct++;
			}
			if (ct < _nChSubscribedTo) {
				return false;
			}
			return true;
		}

		//get a reply
		private SMARTSData aReply() {
			for (int i=0; i<_nPossibleReplies; i++) {
				if (_replyData[i] != null)
					return _replyData[i];
			}
			return null;
		}

		//clear replies
		private void clearReplies() {
			for (int i=0; i<_nPossibleReplies; i++)
				_replyData[i] = null;
		}

		//publish data
		private void publishReplies() {
			for (int i=0; i<_nPossibleReplies; i++) {
				if (_replyData[i] != null)
					publishOutput(_replyData[i]);
			}
		}
	}

	static class ShutdownPreparednessWorker extends Thread {

		private final EventRecorder recorder;

		ShutdownPreparednessWorker(EventRecorder recorder) {
			this.recorder = recorder;
		}

		public void run() {
			int c = 120;
			boolean timedOut = false;
			// Polls for up to 120 × 5 s, which is 10 minutes, for the recording to finish. After
			// that the worker is interrupted so it closes the event itself.
			while (c > 0 && recorder._retrievalWorker.isRetrieving()) {
				c--;
				Misc.sleep(5000);
			}
			if (recorder._retrievalWorker.isRetrieving()) {
				recorder._retrievalWorker.interrupt();
				Misc.sleep(5000);
			}
			if (timedOut) {
				//wait a bit before calling ready
				Misc.sleep(10000);
			}
		}

	}

}
