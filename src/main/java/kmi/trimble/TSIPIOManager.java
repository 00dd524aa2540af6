package kmi.trimble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.SimpleSerialPort;

/**
* Physical serial port I/O for and Abstraction of Trimble TSIP packets.
* This is an Abstract class for GPS Receiver models; subclasses supply the way the PPS time is obtained
* through getNextPPSTime().
* */
public abstract class TSIPIOManager extends Thread
{
	static final int GOOD_TIME_THRESHOLD = 10;		// Number of sequential seconds required before the time stream is trusted.
	static final int EPOCH_SECS_JAN1_2010 = 1262332800;
	static final int IO_TRIES = 5;

	private Vector _inQueue = new Vector();		// Received packets waiting to be picked up by getNextPkt().

	
	private Vector _periodicReqQueue = new Vector();					// List of messages to be sent up periodically to keep updating data.
	private SimpleSerialPort _sPort = null;				// Physical Serial Port Connection to GPS Receiver
	private InputStream _inStream = null;				// Serial port Input Stream from GPS Receiver
	private OutputStream _outStream = null;				// Serial Port OutputStream to GPS Receiver

	protected boolean _isGPSConfigured = false;			// If true then the receiver is known to be configured to send up periodic messages.
	
	private boolean _isTimeStreamGood = false;			// If true then enough consecutive seconds have been seen to trust the time.
														// Returns to false as soon as a discontinuity is detected.
														
	private int _goodTimeCount = 0;						// Number of consecutive seconds seen so far.
														
	private long _prevTime = -1;
	private boolean _gpsOK = false;


	/**
	 * Set up physical serial port  to block read and write on incoming source. 
	 * @param portName Name ("COMn" or "COMnn") of Serial port to open and connect to GPS Receiver
	 * @param bauds baudrate to open port at.
	 * @param parity parity setting of the port.
	 * @throws Exception
	 */
    public TSIPIOManager(String portName, int bauds, String parity) throws Exception {
       _sPort = new SimpleSerialPort(portName, bauds, parity);
       _sPort.connect();
       _inStream = _sPort.getInputStream();
       _outStream = _sPort.getOutputStream();
       // Must be set before start(). As a daemon, this thread does not keep the JVM running.
       setDaemon(true);	
    }


    /**
     * Stop thread and release physical Serial Port
     */
	public void cleanup()
	{
		// The thread is interrupted before the port is released.
		interrupt();
		_sPort.disconnect();
	}
	
	/**
	 * Returns an InputStream attached to physical serial port which is connected to GPS Receiver
	 */
	InputStream getInputStream()
	{
		return _inStream;
	}
	
	/**
	 * Places a newly arrived packet on the queue, dropping the oldest one when more than 100 are waiting.
	 * 
	 * @param p packet to place on the queue for processing.
	 */
	void queueRxPkt(TSIPPacket p)
	{
		
		synchronized(_inQueue)
		{
			// Holds at most 101 packets: when 101 are waiting, the oldest is dropped before the
			// new one is added.
			if (_inQueue.size()>100) _inQueue.removeElementAt(0);
			_inQueue.addElement(p);
			// Wakes one thread blocked in getNextPkt().
			_inQueue.notify();
		}
	}
	
	/**
	* Adds a new packet type to the "request those, please" packets.
	*
	* @param p packet to send upstream periodically.
	*/
	void addPeriodicReqPkt(TSIPPacket p)
	{
		_periodicReqQueue.addElement(p);	
	}
	
	/**
	* Clears the entire list of packets to send periodically.
	* */
	void clearPeriodicReqQueue()
	{
		_periodicReqQueue.clear();
	}
	

	/**
	 * Extracts the next packet from the actual Rx queue.
	 * 
	 * @param millis Max time to wait for the next packet when the queue is empty.
	 * @return next packet from Incoming stream or NULL if nothing to remove
	 * @throws InterruptedException
	 */
	public TSIPPacket getNextPkt(int millis) throws InterruptedException
	{
		TSIPPacket rval = null;
		
		synchronized(_inQueue)
		{
			  // Waits only once; with millis of 0 or less it never waits. If the wait times out,
			  // or wakes with the queue still empty, null is returned.
			  if (millis>0 && _inQueue.size()<1)  _inQueue.wait(millis);
			  
			  if (_inQueue.size()>0) 
			  {
				rval = (TSIPPacket)_inQueue.elementAt(0);
				_inQueue.removeElementAt(0);
			  }
		}
		
		return rval;
	}

	/**
	* Tells whether the GPS is currently reporting valid data. Turning it off resets the count of good seconds.
	*
	* @param onOff true if the GPS is reporting OK.
	*/
	public void gpsReportingOK(boolean onOff)
	{			
		_gpsOK = onOff;
		// _isTimeStreamGood is not cleared here; the next timeCheck() call clears it because
		// _gpsOK is false.
		if (!_gpsOK) _goodTimeCount = 0;							// require complete new round of good seconds before trusting the time again.
	}
	
	
	
	/**
	 * Determines if the time passed continues a valid stream of consecutive seconds.
	 * This gets turned off if there is any discontinuity in the pps seconds from the system's input perspective, and after that it must
	 * build up on consecutive seconds until it reaches threshold. 
	 * 
	 * @param epochTime Epoch second a PPS event occurred for.
	 */
	boolean timeCheck(long epochTime)
	{
		// Times before 2010 are treated as invalid.
		if (epochTime <   EPOCH_SECS_JAN1_2010 || _gpsOK==false)
		{
		   _goodTimeCount=0;
		   _isTimeStreamGood=false;
		}
		else
		{
			// The stream becomes good only on the 11th consecutive second after a break: counts
			// 1..10 are reached with the result still false, then later seconds return true. The
			// count never goes above GOOD_TIME_THRESHOLD.
			if (epochTime == _prevTime+1) 
			{
				if (_goodTimeCount<GOOD_TIME_THRESHOLD)
				{
					_isTimeStreamGood=false;
					_goodTimeCount++;
				}
				else
					_isTimeStreamGood=true;
			}
			else 
			{
				_isTimeStreamGood=false;
				_goodTimeCount=0;
			}
			_prevTime = epochTime;
		}
		
		return _isTimeStreamGood;
	}
	
	
	public boolean isTimeStreamGood()  
	{
		// A stopped thread reports not good even if the last check passed.
		return _isTimeStreamGood && this.isAlive();
	}
	
	/**
	 * Must be implemented.  Does an I/O with a  GPS Receiver to extract a packet 
	 * that tells the time.
	 * 
	 * @param timeoutMs max wait for the next time info
	 * @throws InterruptedException
	 * @return packet telling the time
	 */
	public abstract TSIPPacket getNextPPSTime(int timeoutMs) throws InterruptedException;
	

		/**
		 * Get the number of good seconds still needed before the time stream is trusted.
		 * @return remaining count, never below 0; the full threshold if the thread is not running.
		 */
		public int timeRetriesRemaining ()
		{
			int rval = GOOD_TIME_THRESHOLD;
			
			if (this.isAlive())
			{
				rval = GOOD_TIME_THRESHOLD - _goodTimeCount;
				
				// Guards the subtraction; timeCheck() keeps the count at or below the threshold.
				if (rval<0) rval = 0;
			}
			return rval;
		}
	
	/**
	* Provides the number of packets waiting for processing by getNextPkt().
	*
	* @return If getNextPkt() will return anything but null then this will return a count greater than 0.
	*/
	public int pktsAvailable()
	{
		return _inQueue.size();
	}
	
	/**
	* clears out all pending inqueue data packets from the queue.
	* */
	public void clearRxQueue()
	{
		synchronized (_inQueue)
		{
			_inQueue.clear();
		}
	}

	/**
	 * If false then we dont know yet if the receiver has been configured to send periodic packets.
	 */
	public boolean isGPSConfigured()
	{
		// Like isTimeStreamGood(), this is false once the thread has stopped.
		return this.isAlive() && _isGPSConfigured;
	}



	/**
	 * Send TSIP packet to GPS.
	 * There is no mutex implemented for this.
	 * 
	 * @param pkt a packet whose content is ready to be sent up as is.
	 * 
	 * @throws IOException
	 */
	public void send(TSIPPacket pkt) throws IOException
	{
		pkt.send(_outStream);
		// Leaves a 10 ms gap after each packet sent.
		Misc.sleep(10);
	}

	/**
	 * Grabs a packet of the input stream. If it is the right one, return with success. Otherwise toss it and try again.
	 * Note-should only be called after IO thread has been stopped and interrupted.
	 *
	 * @param pkt Packet to send
	 * @param expect Looking for a response and this is the id of it.
	 * @return 0 if arrives inside timeout, less than zero if not found
	 * @throws IOException
	 */
	public int sendExpect(TSIPPacket pkt, int expect) throws IOException
	{
		int rval = -1;
		int tries = IO_TRIES;
		boolean inputAvail = false;
		TSIPPacket rpkt = new TSIPPacket();

		// Discard stale data in the pipe before sending
		this.flushIncoming();

		// Each try sends the request, checks one packet, then waits up to 300 ms and checks one
		// more. That makes at most 5 sends and 10 packets examined before returning -1.
		do
		{
			pkt.send(_outStream);
			_outStream.flush();
			rpkt.fill(_inStream);
											// Try 5 times to get a matching packet.  No mutex.  Please stop Thread cycling before calling this.

			if (rpkt.getId()==expect)
			{
				rval = 0;
				break;
			}
	
			inputAvail = waitIncoming(300);									// Wait up to 300 ms for incoming data to arrive.
	
			if (inputAvail)													// If no incoming data we go straight to the next try.
			{
				rpkt.fill(_inStream);

				if (rpkt.getId()==expect)
				{
					rval = 0;
					break;
				}
			}												
			
		} while (--tries>0);
			
		return rval;
	}
	
	/**
	 * Grabs a packet of the input stream. If it is the right one, return with success. Otherwise toss it and try again.
	 * Note-should only be called after IO thread has been stopped and interrupted.
	 *
	 * @param pkt Packet to send
	 * @param expect Looking for this PacketId
	 * @param subCode Looking for this SubCode
	 * @return 0 if arrives inside timeout, less than zero if not found
	 * @throws IOException
	 */
	public int sendExpect(TSIPPacket pkt, int expect, int subCode) throws IOException
	{
		int rval = -1;
		int tries = IO_TRIES;
		boolean inputAvail = false;
		TSIPPacket rpkt = new TSIPPacket();
		
		// Without this, a reply left over from an earlier exchange could match the expected id and
		// subcode.
		this.flushIncoming();					// Discard stale data in the pipe before sending
		
		do
		{
			pkt.send(_outStream);
			_outStream.flush();
			rpkt.fill(_inStream);

			// Try 5 times to get a matching packet.  No mutex.  Please stop Thread cycling before calling this.
			
			if (rpkt.getId()==expect && rpkt.getSubCode()==subCode)
			{
				rval = 0;
				break;
			}
			
			inputAvail = waitIncoming(300);									// Wait up to 300 ms for incoming data to arrive.
			
			if (inputAvail)													// If no incoming data we go straight to the next try.
			{
				rpkt.fill(_inStream);

				if (rpkt.getId()==expect && rpkt.getSubCode()==subCode)
				{
					rval = 0;
					break;
				}
			}

			
		} while (--tries>0);
			
		return rval;
	}
	

	/**
	 * Cycles through the periodic request queue sending each of them up to the GPS Receiver for a total of 
	 * exactly one packet to be sent.
	 * 
	 * @throws IOException
	 */
	public void sendPeriodicRequest() throws IOException
	{
		if (_periodicReqQueue.size()>0)	
		{
			// Moves the head to the tail, so repeated calls go round-robin: with A,B,C queued, A
			// is sent and the queue becomes B,C,A.
			TSIPPacket next = (TSIPPacket) _periodicReqQueue.elementAt(0);
			_periodicReqQueue.removeElementAt(0);
			_periodicReqQueue.addElement(next);
			next.send(_outStream);
		}
	}
	
	public String toString()
	{
		return new StringBuffer("TSIPIOMgr: port=").append(_sPort.toString()).append(", isAlive=").append(this.isAlive()).append(", pktsAvailable=").append(this.pktsAvailable()).toString();
	}
	
	
	/**
	* Read all available input directly here and discard it until no more input arrives within 50 ms.
	* */
	void flushIncoming()
	{
		try
		{
		  while (true)
		  {
		  	 // Discards one byte at a time. The loop ends only after a 50 ms gap with no new
		  	 // input. An IOException ends the flush without reporting.
		  	 if (getInputStream().available()>0) getInputStream().read();
		  	 else
		  	 {
		  	 	Misc.sleep(50);
		  	 	if (getInputStream().available()<1) break;
		  	 }
		  }
		}
		catch (IOException ioe) {}
	}
	
	/**
	* Delay while there is no input available to read until something arrives or time runs out
	* @param millisTimeout Wait up to this long
	* @return True if there is something to read now, false if time ran out.
	* */
	boolean waitIncoming(int millisTimeout)
	{
		boolean rval = false;
		// Polls every 10 ms, so 300 gives 30 polls. A timeout under 10 ms gives no polls, and
		// false is returned at once.
		int tries = millisTimeout/10;
		
		try
		{
		  for (int i=0; i<tries; i++)
		  {
		  	Misc.sleep(10);
		  	if (getInputStream().available()>0)
		  	{
		  		rval=true;
		  		break;
		  	}
		  }
		}
		catch (IOException ioe) {}

	  	
		return rval;
	}
	
}
