package kmi.smarts.lib;

import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * An abstract base class for digitizer front ends
 */
public abstract class FrontEndBase extends SMARTSModule {
    /**
     * Channel numbers taken from the "Channels" list must be at least 1 and below this value, so
     * only 1 to 17 are accepted.
     */
    private static final int _MAX_CH_VAL = 18;

    /**
     * Worker threads
     */
    private DigitizerRxWorker _digitizerRxWorker = null;
    private DigitizerTxWorker _digitizerTxWorker = null;
    private Object _dataAvailableSync = new Object();
    private PublicationWorker _publicationWorker = null;

    /**
     * Incoming queue of raw data records from the subclass
     */
    private Vector _incomingQueue = new Vector();

    /**
     * Waiting state machine for a single group of channels (all of them)
     */
    private ChannelGroup _chOutputGroup = null;
    private String _digitizerId = null;

    /**
     * The # of channels we want to come out of this digitizer.  Note that it
     * might not be possible if the hardware is technically restricted
     * from this minimum.  Missing channels are published as blanks.
     */
    private int _reqDigitizerChannels = 0;

    /**
     * Set responsibly in your subclass!
     * This # of channels (primarily channel output but other arrays)
     * MUST BE valid for each connection.
     */
    private int _nDigitizerChannels = 0;

    // max channels supported
    private int _maxChannels = 1;

    /**
     * Optionally set responsibly.
     * Some digitizers want to subset the channels to those connected
     *   to an external serial device.  In any case, coming out
     *   of the subclass, it should subset the digitizer channels
     *   to this list.  Therefore, connections made correctly
     *   BUT NOT presented to smartsrx/tx, can be simulated and
     *   presented as null data!
     * Not all digitizers support this for all cases...
     * It is optional to care, at all.
     */
    private int [] _channelList = null;

    /**
     * Set max channel count.
     * An abstract driver that will not be working with
     * channel listings, can set this value to change from 1
     * @param maxChannels
     */
    public void setMaxChannels( int maxChannels ){
        _maxChannels = maxChannels;
    }

    /**
     * Called when the module is created.  Reads the configuration,
     * parses the channel list and starts the worker threads.
     */
    protected void onCreate() throws SMARTSException {
        // Read the important configuration we need out of this creation
        _digitizerId = getConfig().getValue(ParamsList.DIGITIZERID, "Sta1");
        // How many digitizer channels were requested?
        _reqDigitizerChannels = getConfig().getInt(ParamsList.NDIGITIZERCHANNELS, 1);

        // Pull the requested channel numbers
        String channelList = getConfig().getValue("Channels", "1");

        StringTokenizer st = new StringTokenizer(channelList, ",");
        st.countTokens();
        int i;

        // Parse and ensure that we have legal channel numbers.  Also
        // ignore any duplicates.
        int nParsedChannels = 0;
        // Sized by _maxChannels, which is 1 unless setMaxChannels was called before onCreate. A
        // zero slot means unused, which works because channel 0 is never accepted.
        int reqLegalChannels[] = new int[_maxChannels];
        int newChannels;

        // Example: "3,5,3,40" with NDigitizerChannels 4 and max channels 4 gives {3,5}. The second
        // 3 is a duplicate and 40 is out of range.
        while (st.hasMoreTokens()) {
            newChannels = Misc.atoi(st.nextToken());

            // Is the next digit legal?
            if ((newChannels < 1) || (newChannels >= _MAX_CH_VAL))
                continue; // Skip it.

            // Have we parsed as many as requested?
            if (nParsedChannels >= _reqDigitizerChannels)
                continue; // Have enough channels...

            // First fit: stop at the same number, which is a duplicate and ignored, or at the
            // first empty slot. If all _maxChannels slots hold other numbers, the token is dropped
            // without notice.
            for (i = 0; i < _maxChannels; ++i) {
                if (reqLegalChannels[i] == newChannels) {
                    // Already seen this number
                    break;
                } else if (reqLegalChannels[i] == 0) {
                    // need to create a new one...
                    reqLegalChannels[i] = newChannels;
                    ++nParsedChannels;

                    // Break from this loop!
                    break;
                }
            }
        }

        // Allocate and lock down the set.
        _nDigitizerChannels = nParsedChannels;
        // The list keeps the order in which numbers first appeared, unsorted. Its length is the
        // parsed count, and it can be 0 if no token was legal.
        _channelList = new int[_nDigitizerChannels];

        for (i = 0; i < _nDigitizerChannels; ++i) {
            _channelList[i] = reqLegalChannels[i];
        }

        // Prepare to receive data from the subclass.
        _chOutputGroup = new ChannelGroup(_nDigitizerChannels);

        // Receiving thread
        _digitizerRxWorker = new DigitizerRxWorker(this);
        // The output group is built before any worker starts because the threads reach it through
        // addCheckPublish. All three threads share the module name.
        _digitizerRxWorker.setName(getName());

        // Transmitting worker (from subclass)
        _digitizerTxWorker = new DigitizerTxWorker(this);
        _digitizerTxWorker.setName(getName());

        // Publication worker
        _publicationWorker = new PublicationWorker(this);
        _publicationWorker.setName(getName());

        // Start her up!
        _digitizerRxWorker.start();
        // Each worker sleeps until the module is enabled or quitting, then runs its subclass loop.
        _digitizerTxWorker.start();
        _publicationWorker.start();
    }

    /**
     * @return the connections to the controlling device
     */
    abstract protected DataConnection[] getDataConnection() throws Exception;

    /**
     * Called when receiving data from the data kernel.  Subclasses
     * that don't override this should be flagged.
     */
    protected void onArrival(String context, SMARTSData data) {
        UserMsg.error(getName() + " Unexpected arrival.");
    }

    /**
     * @return the object "category"
     */
    public String getCategory() {
        return "Digitizer";
    }

    /**
     * @return the number of *DEFINED-NEGOTIATED* digitizer channels that came
     * into this subclass!
     */
    protected int getNDigitizerChannels() {
        return _nDigitizerChannels;
    }

    /**
     * Set the number of negotiated number of channels.
     * If "keepList" is false, the channel list is cleared.
     * @param n the actual # of digitizer channels that can be mined from
     * this device.
     * @param keepList true if the subclass is NOT explcitly updating the
     * channel list.
     */
    protected void setNDigitizerChannels(int n, boolean keepList) {
        // keepList true leaves the old list as is, even if its length no longer equals n.
        _nDigitizerChannels = n;

        if (!keepList) {
            _channelList = null;
        }

        // A new group drops any channel data already collected for the group in progress.
        _chOutputGroup = new ChannelGroup(_nDigitizerChannels);
    }

    /**
     * @return the optional (can be null!) channel list of what channels
     * might be plugged in for this digitizer.  Subclasses that care
     * use this.  Subclasses that don't can completely ignore it!
     */
    public int[] getChannelList() {
        return _channelList;
    }

    /**
     * @return the Digitizer Id that has been read in!
     */
    protected String getDigitizerId() {
        return _digitizerId;
    }
    
    /**
     * Channel names less than 10 are prefixed with a zero.
     */
    protected String makeSimpleChannelName(int chNumber)
    {
    	// Example: 7 gives "C07" and 12 gives "C12". The check is on string length, so -3 gives
    	// "C-3".
    	String chStr = "" + chNumber;
    	
    	if (chStr.length() < 2)
    		return "C0" + chStr;
    	
    	return "C" + chStr;
    }

    /**
     * Add the next piece of data to the output group and publish the
     * group once it is full, padding with blank channels up to the
     * requested channel count.
     */
    protected boolean addCheckPublish(SMARTSData data) {
        // Real channels are published in the group's array order, and blanks follow them.
        _chOutputGroup.addChannelData(data);

        if (_chOutputGroup.isFull()) {
            SMARTSData chOutput[] = _chOutputGroup.getArray();

            for (int i = 0; i < chOutput.length; ++i) {
                publishOutput(chOutput[i]);
            }

            // Blanks are numbered from the real count + 1 up to the requested count. Example: 3
            // negotiated and 6 requested gives blank channels 4, 5 and 6.
            if (_reqDigitizerChannels > _nDigitizerChannels) {
                int spsDigitizer = chOutput[0].getSPS();
                // Each blank holds as many zero samples as the first channel's SPS, with that
                // channel's start time and digitizer id. All blanks share this one array.
                int samplesPer = spsDigitizer;
                int[] samples = new int[samplesPer];

                for (int i=0; i < samplesPer; i++) {
                    samples[i] = 0;
                }

                // All channels are consecutive
                for (int i = chOutput.length; i < _reqDigitizerChannels;
                     ++i) {
                    // Create a data to pass to output!
                    SMARTSData blank = new SMARTSData(samples,
                            chOutput[0].getStartTime(), samplesPer, i + 1,
                            chOutput[0].getDigitizerId());

                    // Send it as another data segment
                    publishOutput(blank);
                }
            }

            // Clear it out!
            _chOutputGroup.clear();

            return true; // A group was completed!
        }

        return false; // No additional groups completed yet
    }

    /**
     * reinitialize the output group from subclass -- should it happen
     */
    protected void clearOutputGroup() {
        // Drops any partial group, so the next addCheckPublish starts a new one.
        _chOutputGroup.clear();
    }

    /**
     * @return the queue that data is received into from the subclass, as
     * received from the instrument.  It most likely will be high-data
     * rate instrument-specific data records, such as MSEED records.
     * It is however not guaranteed to be MSEED for all digitizer
     * front ends.
     */
    protected Vector getIncomingQueue() {
        return _incomingQueue;
    }

    /**
     * Put a record into the incoming raw data queue.
     *
     * @param o
     */
    protected void incomingQueuePut(Object o) {
        // The record is appended before the notify, so a woken waiter finds it in the queue.
        _incomingQueue.addElement(o);

        synchronized (_dataAvailableSync) {
            // notify wakes at most one thread waiting in waitForIncommingQueueData.
            _dataAvailableSync.notify();
        }
    }

    /**
     * Get the object at the HEAD of the incoming queue
     * @return the head of the queue
     */
    protected Object incomingQueueGet() {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException on an empty queue, so check
        // incomingQueueSize first.
        return _incomingQueue.elementAt(0);
    }

    /**
     * Pops the head off of the incoming queue.
     * @return the removed head of the queue
     */
    protected Object incomingQueuePop() {
        // Same precondition as incomingQueueGet: the queue must not be empty.
        Object head = _incomingQueue.elementAt(0);
        _incomingQueue.removeElementAt(0);

        return head;
    }

    /**
     * Clear the queue
     */
    protected void incomingQueueClear() {
        _incomingQueue.clear();
    }

    /**
     * How many raw data files are in the incoming queue
     * @return the queue size
     */
    protected int incomingQueueSize() {
        return _incomingQueue.size();
    }

    /**
     * Waits for data in the incoming raw data queue, only if it's empty.
     * Obviously, this is NOT thread safe!
     * @param millis maximum time to wait
     * @return false if the wait was interrupted
     */
    protected boolean waitForIncommingQueueData(int millis) {
        boolean ok = true;
        
        // Returns true after a timeout as well as after a notify, so callers must check the size
        // again. Object.wait(0) waits with no time limit.
        if (_incomingQueue.size() < 1) {
            synchronized (_dataAvailableSync) {
                try {
                    _dataAvailableSync.wait(millis);
                } catch (InterruptedException ie) {
                    // Object.wait clears the thread's interrupt status when it throws, so false is
                    // the only sign left of the interrupt.
                    ok = false;
                }
            }
        }

        return ok;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Abstract methods for subclasses
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Implement this in your subclass if you want to get data ASAP
     * and control the incoming stream.  This does not come
     * from the communications kernel -- it runs the thread
     */
    abstract protected void digitizerRxLoop() throws Exception;

    /**
     * Implement yourself if you want to send data ASAP as well.
     * This is not possible from the communications kernel -- you
     * must do it yourself.  If you can't do this, then use
     * onArrival.
     */
    abstract protected void digitizerTxLoop() throws Exception;

    /**
     * Implement in your subclass to translate and publish data.  From
     * this thread, after taking the data from the incoming queue,
     * call addCheckPublish.  If it was full, publications will be issued.
     * You must clear the input queue to give back its memory.
     */
    abstract protected void translateAndPublishLoop() throws Exception;

    ////////////////////////////////////////////////////////////////////////
    ///////////////// Worker classes
    ///////////////////////////////////////////////////////////////////////

    /**
     * Thread for actual publishing.  Calls the subclass' translateAndPublishLoop
     */
    private static class PublicationWorker extends Thread {
        private final FrontEndBase frontEnd;

        private PublicationWorker(FrontEndBase frontEnd) {
            this.frontEnd = frontEnd;
        }

        /**
         * If quit is set while waiting, the loop below is still entered once.
         */
        public void run() {
            // Wait until enabled or quitting
            while (!frontEnd.isQuit() && !frontEnd.isEnabled())
                Misc.sleep(1000L);

            // Normal
            try {
                // Any return or exception from the subclass loop ends in
                // SMARTSModuleFactory.shutdown, so this loop should return only when the program
                // is to stop.
                frontEnd.translateAndPublishLoop();
            } catch (Exception e) {
                UserMsg.error("PX: " + e);
                e.printStackTrace();
            }

            // Bring-down
            SMARTSModuleFactory.shutdown();
        }
    }

    /**
     * Thread for digitizer transmission.  Calls the subclass' digitizerTxLoop
     */
    private static class DigitizerTxWorker extends Thread {
        private final FrontEndBase frontEnd;

        private DigitizerTxWorker(FrontEndBase frontEnd) {
            this.frontEnd = frontEnd;
        }

        public void run() {
            // Wait until enabled or quitting
            while (!frontEnd.isQuit() && !frontEnd.isEnabled())
                Misc.sleep(1000L);

            // Normal
            try {
                // As with publication, leaving digitizerTxLoop for any reason shuts down the
                // factory.
                frontEnd.digitizerTxLoop();
            } catch (Exception e) {
                UserMsg.error("TX: " + e);
                e.printStackTrace();
            }

            // Bring-down
            SMARTSModuleFactory.shutdown();
        }
    }

    /**
     * Thread for digitizer reception.  The thread responsible for
     * digitizer reception calling the subclass' rx loop.
     */
    private static class DigitizerRxWorker extends Thread {
        private final FrontEndBase frontEnd;

        private DigitizerRxWorker(FrontEndBase frontEnd) {
            this.frontEnd = frontEnd;
        }

        public void run() {
            // we need to get data ASAP
            setPriority(Thread.NORM_PRIORITY + 4);

            // Wait until enabled or quitting
            while (!frontEnd.isQuit() && !frontEnd.isEnabled())
                Misc.sleep(1000L);

            // Normal
            try {
                // Accept data from any connections
                frontEnd.digitizerRxLoop();
            } catch (Exception e) {
                // An exception is logged with the "RX:" prefix, and then the factory is shut down
                // like the other workers.
                UserMsg.error("RX: " + e);
                e.printStackTrace();
            }

            // Bring-down
            SMARTSModuleFactory.shutdown();
        }
    }
}
