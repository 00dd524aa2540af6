/*
 * Listens on a TCP port for serial-number reports and records which remote host each unit reported
 * from. onCreate starts a TCPServer whose ServiceStarter handles every incoming connection. It
 * rate-limits connections, drops any existing session, stores the peer address in _hostname and
 * starts a TxWorker on the socket. The worker copies that host when built and reads messages,
 * taking the ESN from either a JSON ESN line or a 20-character KMI_ line. It stores POC_ plus the
 * ESN, mapped to the host, in both _unitList and the runtime parameters.
 */
package kmi.smarts.module;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * Support POC serial number receive
 */
public class POCServer extends SMARTSModule {
   /**
    * Worker to receive POC messages when required
    */
   protected TxWorker		_txWorker     = null;

   /**
    * Port to receive POC
    */
   protected int				_tcpPort 		= 9300;

   /**
    * Reported units, keyed by POC name, with the host they reported from
    */
   protected Hashtable		_unitList		= null;

   /**
    * Open client connections
    */
   protected Vector		   _clientList    = null;

   /**
    * connection rate
    */
   protected Vector		   _hits          = new Vector();

   /**
    * Listener listening for POC messages
    */
   private TCPServiceProvider _serviceProvider = new ServiceStarter();

   /**
    * Worker to receive POC messages when required
    *
    */
   protected static class TxWorker extends Thread {
      private InputStream			_inStream;
      protected DataConnection	_dataCon   = null;
      private final POCServer parent;
      /**
       * Snapshot of parent._hostname taken at construction, so the peer address must be stored
       * before the worker is built.
       */
      private final String _host;

      /**
       * Worker to receive POC messages
       * @param parent Reference to host SMARTSModule
       * @param name Name of thread
       * @param con Connection to use
       */
      public TxWorker(POCServer parent, String name, DataConnection con) {
         super(name);
         this.parent		= parent;
         _host			= parent._hostname;
         _inStream 		= null;
         _dataCon  		= null;
         _dataCon  		= con;
      }

      /** 
       * Pass caller the current connection
       * @return Current connection, or null
       */
      public DataConnection connection() {
         return _dataCon;
      }

      /**
       * Close the input stream
       */
      public void close() {
         if (_inStream != null) {
            try {
               _inStream.close();
               _inStream  = null;
            } catch (java.io.IOException e) {}
         }
      }

      /**
       * Run thread
       */
      public void run() {
         // Nothing is read when the module is disabled or quitting.
         if (!parent.isQuit() && parent.isEnabled()) {
            try {
               _inStream = _dataCon.getInputStream();
               // Each read is handled as one complete message; the loop ends when rx() returns
               // null.
               while (true) {
                  String msg = rx();
                  if (msg == null)
                     break;
                  if (parent.isDebugMask(1))
                     UserMsg.debug(getName() + ": " +msg);
                  if (parent._useJSON) {
                     // Each line of the uppercased text is split on quotes and colons; a line such
                     // as "ESN":"0A1B", yields the three tokens ESN, 0A1B and the trailing comma,
                     // so only lines of that shape are examined.
                     StringTokenizer st = 
                        new StringTokenizer(msg,"\n");
                     while (st.hasMoreTokens()) {
                        msg = st.nextToken();
                        StringTokenizer st2 = 
                           new StringTokenizer(msg,"\":");
                        if (st2.countTokens() == 3) {
                           String key = st2.nextToken();
                           if (key.equalsIgnoreCase("ESN")) {
                              boolean valid = true;
                              String answer = st2.nextToken();
                              // The ESN must be uppercase letters and digits only; since rx()
                              // uppercased the text, lowercase input is accepted in its uppercase
                              // form.
                              for (int i2=0; i2<answer.length(); i2++) {
                                 char c = answer.charAt(i2);
                                 if ((c >= '0' && c <= '9') ||
                                    (c >= 'A' && c <= 'Z'))
                                    continue;
                                 valid = false;
                                 break;
                              }
                              if (valid) {
                                 // The cap counts stored units, so once 1000 are held even a unit
                                 // already in the table is rejected instead of updated.
                                 if (parent._unitList.size() < parent.MAX_POC_COUNT) {
                                    key = "POC_" + answer;
                                    String existing = (String)parent._unitList.get(key);
                                    // Logged only for a new unit or a change of host; the entry is
                                    // rewritten either way.
                                    if (existing == null ||
                                       !existing.equals(_host))
                                       UserMsg.log(getName() + ": " + answer + " is at " + _host);
                                    parent._unitList.put(key,_host);
                                    // Published as a runtime parameter named after the key, with
                                    // the reporting host as its value.
                                    RuntimeParams.setParam(key,_host);
                                 } else {
                                    UserMsg.error(getName() + ": Too many reports. Rejecting " + answer +
                                       " from " + _host);
                                 }
                              }
                           }
                        }
                     }
                  } else {
                     // The legacy line is KMI_ plus a 16-character serial, 20 characters after
                     // trimming, e.g. KMI_0123456789ABCDEF.
                     if (msg.length() == 20 && msg.startsWith("KMI_")) {
                        boolean valid = true;
                        String answer = msg.substring(4);
                        for (int i2=0; i2<answer.length(); i2++) {
                           char c = answer.charAt(i2);
                           if ((c >= '0' && c <= '9') ||
                              (c >= 'A' && c <= 'Z'))
                              continue;
                           valid = false;
                           break;
                        }
                        if (valid) {
                           if (parent._unitList.size() < parent.MAX_POC_COUNT) {
                              String key = "POC_" + answer;
                              String existing = (String)parent._unitList.get(key);
                              if (existing == null ||
                                 !existing.equals(_host))
                                 UserMsg.log(getName() + ": " + answer + " is at " + _host);
                              parent._unitList.put(key,_host);
                              RuntimeParams.setParam(key,_host);
                           } else {
                              UserMsg.error(getName() + ": Too many reports. Rejecting " + answer +
                                 " from " + _host);
                           }
                        }
                     }
                  }
               }
            } catch (Exception e) {
               // Local copy because disconnect() called from the service thread may clear _dataCon
               // between the checks.
               DataConnection con = _dataCon;
               if (!parent.isQuit() &&
                  con != null && con.isConnected())
                  UserMsg.error(getName() + ": " + e.getMessage());
            } finally {
               // Always releases the connection and removes this worker from the client list.
               disconnect();
            }
         }
      }

      /**
       * Disconnect the session and close streams
       */
      public void disconnect() {
         close();
         interrupt();
         if (_dataCon != null) {
            _dataCon.disconnect();
            _dataCon = null;
         }
         // Vector.remove returns true only on the first removal, so _hostname is reset once per
         // worker even if disconnect runs twice.
         if (parent._clientList.remove(this))
            parent._hostname = "none";
      }

      /**
       * Receive an ASCII string over the socket
       *
       * @return message, or null
       */
      public String rx() {
         String msg = null;
         if (!parent.isQuit() &&
            _dataCon.isConnected()) {
            // Each call returns the text of a single read of up to 512 bytes, trimmed and
            // uppercased; a longer report is processed in pieces.
            byte[] buf = new byte[512];
            try {
               int len = _inStream.read(buf);
               if (len > 0) {
                  // Decoded with the platform default charset.
                  msg = new String(buf,0,len).trim().toUpperCase();
               }
            } catch (java.io.IOException e) {
               disconnect();
            }
         }
         return msg;
      }
   }

   /**
    * Handles each accepted socket: throttles by recent rate, replaces any current session and
    * starts a worker for the new one.
    */
   class ServiceStarter implements TCPServiceProvider {
      /**
      * Method invoked in response to an incoming connection
      * @param sock Connected data socket
      */
      public void provideService(SimpleSocket sock) {
         // Locks on this provider so concurrent calls update the hit history one at a time; the
         // rest of the method is unlocked.
         synchronized (this) {
            // Trimming before adding caps the history at 36 timestamps: at 36 entries the oldest
            // is removed and the new one added.
            if (_hits.size() > HIT_HISTORY)
               _hits.removeElementAt(0);
            int hitCount = 0;
            long now = System.currentTimeMillis();
            _hits.add(new Long(now));
            for (int i=0; i<_hits.size(); i++) {
            	Long hit = (Long)_hits.get(i);
            	// Counts hits in the last 10 seconds, including this one; with HIT_MAXRATE at 30,
            	// the 31st connection inside the window is refused.
            	if (hit.longValue() > now - HIT_WINDOW)
            		hitCount++;
            }
            if (hitCount > HIT_MAXRATE) {
            	UserMsg.log(getName() + ": Throttling POC connections");
            	sock.disconnect();
            	// Holding the lock during the sleep keeps other callers of this method waiting for
            	// the window too.
            	Misc.sleep(HIT_WINDOW);
            	return;
            }
         }
         // Only one session is kept: the oldest listed worker is disconnected, which also resets
         // _hostname to none, so this must run before the new address is stored.
         if (_clientList.size() > 0) {
            try {
            	((TxWorker)_clientList.get(0)).disconnect();
            } catch (Exception e) {}         	
         }
         // The first whitespace-separated token of the remote address string becomes the host;
         // with no token, the previous _hostname is kept.
         StringTokenizer st = new StringTokenizer(sock.getRemoteAddressString());
         if (st.hasMoreTokens())
            _hostname = st.nextToken();
         // Built after _hostname is set, because the worker copies it in its constructor.
         _txWorker = new TxWorker(POCServer.this,POCServer.this.getName(), sock);
         _clientList.add(_txWorker);
         _txWorker.start();
      }
   }

   /**
    * Host name of the most recently connected client
    */
   private String				_hostname      = "unknown";
   
   /**
    * TCP server receiving POC reports
    */
   private TCPServer tcpServer 		= null;
   
   /**
    * Upper limit on units kept in _unitList.
    */
   private final int    MAX_POC_COUNT	= 1000;

   /**
    * History length that triggers trimming; with the trimming in provideService, up to 36
    * timestamps are held.
    */
   private final int    HIT_HISTORY		= 35;

   /**
    * Rate window in milliseconds.
    */
   private final int    HIT_WINDOW		= 10 * 1000;

   /**
    * Connections allowed per window: 3 * (1000 / 100) = 30.
    */
   private final int    HIT_MAXRATE		= 3 * (MAX_POC_COUNT / 100);

   /**
    * Use JSON when parsing POC
    */
   protected boolean			_useJSON			= true;

	public String getName() {
		return "POCServer";
	}

	/**
	 * Only TCPPort and UseJSON are read; the listener runs on its own thread.
	 */
	protected void onCreate() throws SMARTSException {
		_tcpPort       		= getConfig().getInt("TCPPort",9300);
		_useJSON     = getConfig().getBoolean("UseJSON", true);
		// Created before the server starts so the first connection finds the tables ready.
		_unitList   = new Hashtable();		
		_clientList    = new Vector();
		tcpServer = new TCPServer(_serviceProvider,_tcpPort);
		new Thread(tcpServer).start();
		setReadyForShutdown();
	}

	/**
	 * The module takes no data input, so any delivery is reported as an error.
	 */
	protected void onArrival(String source, SMARTSData data) {
		UserMsg.error(getName() + " Unexpected call to onArrival()");
	}
	
	public String getCategory() {
		return "POCServer";
	}
}
