package kmi.smarts.module;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.rock.RockDPktType_Data;
import kmi.smarts.lib.ChIdPool;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * Telemetry module that serves queued data to one TCP client at a time, one text line per packet.
 * Packets queue in _dataVector from onArrival and, in LowLatency mode, from the low latency
 * worker; the TxWorker of the current connection drains it.
 */
public class SimpleTCPTelemetry extends SMARTSModule
{
	// worker serving the most recent client connection
	protected TxWorker _txWorker = null;

	// defaults to TCP port 9600
	private int _tcpPort = 9600;

	// "OnlySPS"
	private int _onlySPS = 0;  // default to all
	
	// "MaxPkts"
	// Max number of packets to hold in _datavector, older stuff gets trimmed
	private int _maxPackets = 1500;
	/**
	 * Sequence number sent with each line; both the arrival path and the low latency worker
	 * increment it.
	 */
	private long _packetId = 0;
	
	// InstanceName
	private String _modName = "";


	// "WantSOH" - true to also emit SOH(tracking) packets
	private boolean _wantSOH = true;

	// "LowLatency" - true to use the lower latency pathway
	private boolean _lowLatency = false;
	// cleared by "NoNagleing" in low latency mode to disable nagling
	private boolean _nageling = true;

	// True if we are running on a Rock V2 board
	private boolean _iAmARock2 = false;

	// True if we are running on an Etna2 board
	private boolean _iAmAnEtna2 = false;

	// True if we are running on a Pebble board
	private boolean _iAmAPebble = false;

	/**
	 * Maps a stream's unique id to its prebuilt name; entries are added and never removed.
	 */
	private Hashtable _srcTable = new Hashtable();  // not synchronized unless we spawn child threads
	
	// used to wake the output pump when data arrives
	private Object _sync = new Object();

	// last minute arrivals get tossed into here
	private Vector _dataVector = new Vector();
	

	// pulls low latency data from the front end into _dataVector
	private LowLatencyWorker _llWorker = null;

	// UTC offset in milliseconds to be used.  Pre-seeded with 2^15 to say that
	// we have not checked this yet.  If it is not present it is treated as 0,
	// and looked up again on the next packet.
	private long _utcOffsetMS = 0x8000;


	// we'll track digitizer id s and channel numbers in the following arrays
	private final int _maxChannels = 100;

	// set if channels are NOT auto selected
	protected int _selectChannels = 0;
	// Digitizer ID s
	protected String[] _digitizerNames;
	// channel numbers
	protected int[] _channelNumbers;
	// channel ids
	protected String[] _channelIDs;

	// debug aid
	protected String _debugCh = null;

	/**
	 * Connected TxWorkers; a new connection disconnects the first entry, and disconnect removes a
	 * worker from the list.
	 */
	protected Vector _clientList = null;

	// Accept TCP connections
	private TCPServiceProvider _serviceProvider = new ServiceStarter();	

	private TCPServer _tcpServer = null;
	
	// remote host of the current client, for logging
	private String _hostname = "unknown";

	


///////////////////////////////////////////////////////////////////////////////
// SMARTSModule overloads
///////////////////////////////////////////////////////////////////////////////


	protected void onCreate() throws SMARTSException
	{
		// Marked ready at creation; no thread in this module calls it later.
		setReadyForShutdown();

		// chomp parms
		_tcpPort = getConfig().getInt("TCPPort", 9600);
		// Read as a string and parsed with Misc.atoi.
		_maxPackets = Misc.atoi(getConfig().getValue("MaxPkts", "1500"));
		// the parm is read as a string and converted to int; if the parm
		// is missing we'll get "Unused" 
		_onlySPS = Misc.atoi(getConfig().getValue("OnlySPS", "Unused"));
		_lowLatency = getConfig().getBoolean("LowLatency", false);
		_wantSOH = getConfig().getBoolean("WantSOH", true);
		// stream name for which output latency is logged
		_debugCh = getConfig().getValue("DebugCh");

		_modName = getName();
		_clientList = new Vector();
		
		// The low latency worker runs from creation on, but it only pulls data after a TxWorker
		// has set the platform flags.
		if (_lowLatency)
		{
			if (getConfig().getBoolean("NoNagleing", false))
				_nageling = false;
			_llWorker = new LowLatencyWorker(this);
			_llWorker.setName("LowLatency_Worker");
			_llWorker.start();
		}


		// Accept TCP connections
		_tcpServer = new TCPServer(_serviceProvider,_tcpPort);	
        // start tcp connection processor
		new Thread(_tcpServer).start();
	}

	
	protected void onInit()
	{	
		// Channel tables are rebuilt on every init, so auto selected channels are learned again
		// afterward.
		_digitizerNames = new String[_maxChannels];
		_channelNumbers = new int[_maxChannels];
		_channelIDs = new String[_maxChannels];

		// A channel number of 0 marks a free slot; arrivalHandler stops scanning at the first one.
		for (int i=0; i<_maxChannels; ++i)
			_channelNumbers[i]=0;

		// create our channel set
		_selectChannels = SMARTSUtil.GetChanList(getConfig().getValue("Channels", "*"), _digitizerNames, _channelNumbers);
	}


	protected final void onArrival(String source, SMARTSData data)
	{
		Parameters parms = RuntimeParams.getParams();


		// In low latency mode only SOH and channels below 10 sps come through here
		boolean fSOH = parms.getBoolean(ParamsList.tokenize(
			ParamsList.tokenize("$sta$.ch$ch$.SOH","sta",data.getDigitizerId()),"ch",""+data.getChNumber()), false);
		// The SOH flag comes from the runtime parameter "<digitizer>.ch<channel>.SOH", false if
		// absent. In LowLatency mode, ordinary data at 10 sps or more is dropped here.
		if (_lowLatency && !fSOH && data.getSPS() >= 10)
			return;

		if (fSOH && !_wantSOH)
			return;

		// The packet is queued before the pump is woken; its id is the value before the increment.
		synchronized (_sync)
		{
			_dataVector.add(new packet(data,false, _packetId));  // false means it is not LowLatency
			// notifyAll must be called while holding the monitor of _sync.
			_sync.notifyAll();  // notify, in case our output pump is waiting for stuff to do
			// With MaxPkts 1500, the 1501st queued packet pushes out the oldest one.
			_packetId++;
		}
		
		// trim the buffer when there's too much
		while (_dataVector.size() > _maxPackets)
			_dataVector.removeElementAt(0);
	}
	



	/**
	You guessed it.  SimpleTCPTelemetry - Telemetry type module<br>
	@return category for this module (Telemetry)
	*/
	public String getCategory()
	{
		return "Telemetry";
	}
	

	//////////////////////////////////////////////////////////////////////
	// Our inner SrcBytes class
	//   Holds just the bytes that represent the stream name we build up for every packet we send.
	//   Saves wasted time creating this for every packet we send.
	//////////////////////////////////////////////////////////////////////
	private class SrcBytes
	{
		private byte[] _bytes = null;

		public SrcBytes(String s)
		{
			// Encoded with the platform default charset.
			_bytes = s.getBytes();
		}
		
		public byte[] getBytes()
		{
			return _bytes;
		}
		
		public int getLength()
		{
			return _bytes.length;
		}
		
		public String toString()
		{
			return new String(_bytes);
		}
	}


	private class packet
	{
		private SMARTSData _sd = null;
		// true for low latency packets
		private boolean _isLL = false;
		private long _pktId = 0;
		
		public packet(SMARTSData sd,boolean isLL,long id)
		{
			_sd = sd;
			_isLL = isLL;
			_pktId = id;
		}
		
		public SMARTSData getData()
		{
			return _sd;
		}
		
		public long getTime()
		{
			// low latency packets use the actual start time, others the nominal one
			if (_isLL)
				return _sd.getStartTime();
			else
				return _sd.getNominalStartTime();
		}

		public long getPktId()
		{
			return _pktId;
		}
	}
	
	    	
    private static class LowLatencyWorker extends Thread
	{
		private final SimpleTCPTelemetry owner;
		
		
		private LowLatencyWorker(SimpleTCPTelemetry parent)
		{
			owner = parent;
		}

		public void run()
		{

			RockDPktType_Data dataPkt = null;
			Object[] pktInfo = null;
			Object[] firstData = null;
			int channelIndex;
			String digitizerID;
			int[] datapoints;
			SMARTSData sd;

			UserMsg.info(getName()+": Starting...");
			
			// sample arrivals
			while (!owner.isQuit() && !isShutdownPending())
			{
				// Check for data from the platform front end
				if (owner._iAmARock2)
					dataPkt = Rock2FrontEnd.popLLData();
				else if (owner._iAmAnEtna2)
					dataPkt = Etna2FrontEnd.popLLData();
				else if (owner._iAmAPebble)
					dataPkt = null;  // no low latency support on a Pebble
				else
					dataPkt = null;  // no low latency for this platform

				if (dataPkt != null && owner._dataVector != null)
				{
					
					// Format a packet from the front end data and queue it for the output pump
					channelIndex = dataPkt.getChannelIndex();
					// Low latency data is always tagged with digitizer "dig1".
					digitizerID = "dig1";
					ChIdPool.getIdData(digitizerID,channelIndex+1).getUniqStr();
					datapoints = dataPkt.getSamples();

					if (datapoints != null)
					{
						// The offset is looked up from "dig1.LocalGPSUTCOffsetMS" until it is
						// found; while it is still missing, the packet gets offset 0 and the next
						// packet tries again. Once found, it is used for every later packet.
						long utcOffset = owner._utcOffsetMS;
						// is it the first one we've checked ?
						if (owner._utcOffsetMS == 0x8000)
						{
							owner._utcOffsetMS = RuntimeParams.getParams().getLong(
								ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS","sta","dig1"), 0x8000L);
							// not available yet - can't leave it undefined
							if (owner._utcOffsetMS == 0x8000)
								utcOffset = 0L;
							else
								utcOffset = owner._utcOffsetMS;
						}
					
						// if we get a fractional second time tag, apply it as our time offset, rounded to the millisecond.
						if ( dataPkt.getTimeNanoSec() >= 500000 )
							utcOffset += ( (dataPkt.getTimeNanoSec() + 500000 ) / 1000000);  // offset in ms, fudge up for rounding 
						
						// Time is whole seconds in ms plus the offset and the rounded fraction:
						// 2,600,000 ns adds 3 ms, and under 500,000 ns adds nothing.
						sd = new SMARTSData(datapoints, (dataPkt.getTimeSec()*1000L) + utcOffset, dataPkt.getSPS(), channelIndex, digitizerID);

						// Add it to the list for processing
						synchronized (owner._sync)
						{
							owner._dataVector.add(owner.new packet(sd,true, owner._packetId));  // true means it is LL
							owner._sync.notifyAll();  // notify them if they are waiting for stuff to do
							owner._packetId++;
						}
						
						// trim the buffer when there's too much
						while (owner._dataVector.size() > owner._maxPackets)
							owner._dataVector.removeElementAt(0);// discard oldest
					}
					
					// release all references we are holding
					dataPkt = null;
					pktInfo = null;
					firstData = null;
				}
				else
					Misc.sleep(10L);  // nothing from the front end: don't spin
			}
				
			UserMsg.info(getName()+": Exiting...");
		}
	}
	// ---


	//////////////////////////////////////////////////////////////////////
	// Our inner TxWorker thread class
	//   sends queued packets to the connected client as text lines.
	//////////////////////////////////////////////////////////////////////
	protected static class TxWorker extends Thread 
	{
		// output stream of the connection
		private OutputStream _outStream = null;
		// output socket
		protected DataConnection _dataCon = null;
		// needed to access TCP properties
		private final SimpleTCPTelemetry owner;
		
		// ctor
		public TxWorker(SimpleTCPTelemetry parent, String name, DataConnection dc)
		{
			super(name);
			owner = parent;
			_outStream = null;
			_dataCon = null;
			
			// Figure out which platform I am on
			owner._iAmARock2 = SMARTSUtil.iAmARock2();
			owner._iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();
			owner._iAmAPebble = SMARTSUtil.iAmAPebble();

			_dataCon = dc;
		}
		
		public DataConnection connection()
		{
			return _dataCon;
		}
		
		public void close()
		{
			if (_outStream != null)
			{
				try
				{
					_outStream.close();
					_outStream = null;
				}
				catch (IOException e) { /* bye */ }			
			}
		}

		/**
		Drains queued packets to the client until the connection drops or the module quits.
		*/
		public void run()
		{
			// When quitting or disabled, this returns before the output stream is opened.
			if ( owner.isQuit() )
			{
				disconnect();
				return;
			}
			
			if (!owner.isEnabled())
			{
				disconnect();
				return;
			}
			
			// get output socket
			try
			{
				_outStream = _dataCon.getOutputStream();
				UserMsg.log(getName()+" Connected: "+_dataCon);
				
				while (!owner.isQuit() && _dataCon.isConnected())
				{
					int nDrained = 0;
					// After every 51 packets the pump pauses 20 ms, so a full 1500 packet backlog
					// takes at least about 580 ms to drain.
					while (owner._dataVector.size() > 0)
					{
						
						// process and remove it
						arrivalHandler((packet)owner._dataVector.remove(0));
						
						// pause briefly after every 50 packets
						++nDrained;
						if (nDrained > 50)
						{
							Misc.sleep(20L);
							nDrained = 0;
						}
					}	
					
					
					// nothing to do, wait for more data
					synchronized (owner._sync)
					{
						// Woken by any producer's notifyAll, or by the interrupt from disconnect,
						// which throws and ends the loop.
						if (owner._dataVector.size() == 0)
							owner._sync.wait();
					}

				}
			}
			catch (Exception e)
			{
				// Errors are logged only while still connected and not quitting, so forced logoffs
				// stay quiet.
				if (!owner.isQuit() && _dataCon.isConnected())
					UserMsg.error(getName()+": "+e.getMessage());	
			}
			finally
			{
				// Bye.
				disconnect();
				// disconnect runs on every exit, even after tx has already called it.
				UserMsg.log(getName()+" Disconnected.");
			}
		}
		
		// arrival handler - time to chomp some data
		void arrivalHandler(packet inPacket)
			throws IOException
		{
			SrcBytes sb = null;
			long packetId = inPacket.getPktId();
			SMARTSData sd = inPacket.getData();
			String digitizerId = sd.getDigitizerId();
			int chNumber = sd.getChNumber();
			// Slots are scanned in order, and the first slot matching both digitizer and channel
			// wins. The first free slot is claimed only when _selectChannels is 0; otherwise the
			// packet is dropped. Once all 100 slots are taken, new channels are dropped.
			int position = -1;

			// Figure out the channel slot
			for (int i=0; i<owner._maxChannels; i++)
			{
				// have we found the matching entry for this digitizer and channel ?
				if ( owner._digitizerNames[i] != null && digitizerId.equals(owner._digitizerNames[i]) && chNumber == owner._channelNumbers[i] )
				{
					position = i;
					// is channel id present ?
					if (owner._channelIDs[i] == null)
						owner._channelIDs[i] =  SMARTSUtil.GetChID(owner._digitizerNames[i],owner._channelNumbers[i], i);
					break;
				}
				else if (owner._channelNumbers[i] == 0)
				{
					// if accepting all channels then add this to the list
					if (0 == owner._selectChannels)
					{
						owner._digitizerNames[i] = digitizerId;
						owner._channelNumbers[i] = chNumber;
						owner._channelIDs[i] =  SMARTSUtil.GetChID(owner._digitizerNames[i],owner._channelNumbers[i], i);
						position = i;
					}
					break;
				}
			}  // end for each channel
		
			if (position < 0)
				return;
				
			// Read in the SOH flag.
			String constPath = "$sta$.ch$ch$.SOH";
			String calcPath = ParamsList.tokenize(constPath,"sta",sd.getDigitizerId());
			String SOHPath = ParamsList.tokenize(calcPath,"ch",""+sd.getChNumber());
			// SOH packets pass the OnlySPS filter at any rate; an OnlySPS of 0 or less lets all
			// rates through.
			boolean fSOH = RuntimeParams.getParams().getBoolean(SOHPath, false);

			// Filter out data with SPS we do not want
			if (owner._onlySPS > 0 && !fSOH && sd.getSPS() != owner._onlySPS)
				return;

			if (fSOH && !owner._wantSOH)
				return;

			// Format a packet and ship it out!

			int nSamples = sd.getNSamples();
			int[] samples =  sd.getSamples();
			
			// Empty packets are dropped without sending a line.
			if (nSamples == 0 || samples == null)
			{
				return;
			}

			// Look up the stream name, building it from the codes on first use
			sb = null;
			String id = sd.getUniqId();  // works for ch or SOH
			// Stream names are built once per unique id and cached for the life of the module, so
			// later changes to the codes are not seen.
			sb = (SrcBytes)owner._srcTable.get(id);

			if (sb == null)
			{
				Parameters parms = RuntimeParams.getParams();
				
				// first time seeing this guy - prime the srcTable with an initialized SrcBytes object
				StringBuffer name = new StringBuffer(32);
				// The name is NETWORK_STATION_ID, plus _LOCATION only when a location code exists,
				// all upper case. Network and station fall back to NetworkId and SMARTSId, then to
				// "UNK". Codes net, sta1, hnz and location 00 give "NET_STA1_HNZ_00".
				name.append(parms.getValue(ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.NetworkCode","sta",sd.getDigitizerId()),"ch",""+sd.getChNumber()),
					parms.getValue("NetworkId", "UNK")).toUpperCase());
				name.append('_');
				name.append(parms.getValue(ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.StationCode","sta",sd.getDigitizerId()),"ch",""+sd.getChNumber()),
					parms.getValue("SMARTSId", "UNK")).toUpperCase());
				name.append('_');
				name.append(parms.getValue(ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.Id","sta",sd.getDigitizerId()),"ch",""+sd.getChNumber()),"UNK").toUpperCase());
				String locCode = parms.getValue(ParamsList.tokenize(
				ParamsList.tokenize("$sta$.ch$ch$.LocationCode","sta",sd.getDigitizerId()),"ch",""+sd.getChNumber()));
				if ( locCode !=  null )
				{
					name.append('_');
					name.append(locCode.toUpperCase());
				}
				String streamName = name.toString();

				sb = owner.new SrcBytes(streamName);
				owner._srcTable.put(id,sb);
				UserMsg.debug(getName()+" registered data source " + streamName);
			}
			String streamName = sb.toString();

			// Debug helper.  Logs the output latency of the debug channel once a second
			if (owner._debugCh != null && owner._debugCh.equals(streamName))
			{
				// Logs only packets whose time lies 500 to 599 ms into its second; the logged
				// value is now minus packet time minus 50 ms.
				long dt0 = inPacket.getTime();
				long dt1 = System.currentTimeMillis();
				
				long mod = dt0 % 1000L;
				if (mod >= 500L && mod < 600L)
				{
					UserMsg.debug(getName()+" "+owner._debugCh+" "+(dt1 - dt0 - 50L));
				}
			}

			// line format: stream name, time, packet id and the samples
			StringBuffer textToSend = new StringBuffer(streamName);
			// A line reads like "NET_STA1_HNZ_00 5000 42 12 -5 7": the name, the time in ms, the
			// packet id, then the samples, separated by spaces.
			textToSend.append(" ");
			textToSend.append(inPacket.getTime());
			textToSend.append(" ");
			textToSend.append(packetId);
			for (int i=0; i<nSamples; ++i)
				textToSend.append(" ").append(samples[i]);

			
			// terminate with CR LF since we are sending this out as a LINE
			textToSend.append("\r\n");

			tx(textToSend.toString());
		} // ---

		public void disconnect()
		{
			close();
			// The interrupt wakes the pump if it is waiting on _sync.
			interrupt();
			if (_dataCon != null)
			{
				_dataCon.disconnect();
			}
			
			// More bookkeeping to keep the client list accurate
			owner._clientList.remove(this);
			// Removing a worker that is no longer listed leaves the Vector unchanged, so a second
			// disconnect changes nothing here.
			owner._hostname = "none";
		}

		// ---  Tx    ---
		public void tx(String text) {
			// Encoded with the platform default charset.
			tx(text.getBytes());
		}
		

		public void tx(byte[] bytes)
		{
			if (!owner.isQuit() && _dataCon.isConnected())
			{
				try
				{
					_outStream.write(bytes);
					_outStream.flush();
				}
				catch (IOException e)
				{
					// Write errors are logged only with debug mask bit 1; the connection is
					// dropped either way.
					if (owner.isDebugMask(1))
					{
						UserMsg.error(getName()+": "+e.getMessage());
					}
					disconnect();
				}
			}
		} // ---
	
	} // ---




	class ServiceStarter implements TCPServiceProvider
	{
		public void provideService(SimpleSocket socket)
		{
			// Grab the client address for informational purposes
			StringTokenizer st = new  StringTokenizer(socket.getRemoteAddressString()); 
			// Keeps only the first whitespace separated token of the remote address.
			if (st.hasMoreTokens())
			{
				_hostname = st.nextToken();
			}

			// Only one client at a time: a new connection kicks the existing client out
			if (_clientList.size() > 0)
			{
				UserMsg.log(getName()+" Logoff of "
					+_hostname+" forced by new SimpleTCPTelemetry connection");
				try
				{
					((TxWorker)_clientList.get(0)).disconnect();

				}
				catch (Exception e)
				{	// we must have raced
				}
			}
 
			// low latency packets should go out right away, so disable nagling if requested
			if (_lowLatency && !_nageling)
			{
				try
				{
					// Applied only when LowLatency and NoNagleing are both set.
					socket.getSocket().setTcpNoDelay(true);
				}
				catch (SocketException e)
				{
					UserMsg.error("Socket nagling: " + e.toString());
				}
			}
			
			// _txWorker always refers to the newest connection.
			_txWorker = new TxWorker(SimpleTCPTelemetry.this, getName(), socket);
			_clientList.add(_txWorker);  // not synchronized!
			_txWorker.start();

		} // ---
	} // class ServiceStarter


}
