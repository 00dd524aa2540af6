/*
 * Periodically reports this unit's electronic serial number (ESN) to a list of configured hosts
 * over TCP. onCreate reads the module config into the host array, port, interval and optional
 * port:count connection targets, then starts TxWorker. After a one-minute delay, TxWorker loops
 * until the module quits. On each pass where connection targets are set, it counts established
 * local TCP connections from netstat output and skips reporting for one interval if every target
 * count is met. Otherwise it opens a socket to each host in turn and writes either a hashed JSON
 * report or a single KMI_ line.
 */
package kmi.smarts.module;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.DataConnection;
import kmi.tools.MD5Calc;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Support POC serial number transmission
 */
public class POCClient extends SMARTSModule {
   /**
    * Worker to transmit POC when required
    */
   protected TxWorker		_txWorker     = null;

   /**
    * Host list for POC report
    */
   protected String			_hostList     = null;

   /**
    * Host array for POC report
    */
   protected String[]		_hosts        ;

   /**
    * Connections required for report
    */
   protected String			_connections  = null;

   /**
    * Target array for POC counting
    */
   protected int[]			_targets      ;

   /**
    * Target counts for POC counting
    */
   protected int[]			_targetCounts ;

   /**
    * Target seen history
    */
   protected int[]			_targetsSeen  ;

   /**
    * Port to send POC to
    */
   protected int				_tcpPort 		= 9300;

   /**
    * Use JSON when sending POC
    */
   protected boolean			_useJSON			= true;

   /**
    * Duration between POC reports
    */
   protected long          _duration			= 2 * 60 * 1000;

   /**
    * Worker to transmit POC
    *
    */
   protected static class TxWorker extends Thread {
      /**
       * Output stream of the current host socket, set per host in run() and cleared by close().
       */
      private OutputStream			_outStream;
      /**
       * Current host connection, non-null only between connect and disconnect in run(); tx()
       * relies on it being set.
       */
      protected DataConnection	_dataCon   = null;
      private final POCClient parent;

      /**
       * Worker to transmit POC
       * @param parent Reference to host SMARTSModule
       */
      public TxWorker(POCClient parent) {
         this.parent		= parent;
         _outStream 		= null;
         _dataCon  		= null;
         _dataCon  		= null;
      }

      /** 
       * Pass caller the current connection
       * @return Current connection, or null
       */
      public DataConnection connection() {
         return _dataCon;
      }

      /**
       * Close the output stream
       */
      public void close() {
         // The null check lets close() be called repeatedly; if the close itself fails, the
         // reference is kept.
         if (_outStream != null) {
            try {
               _outStream.close();
               _outStream  = null;
            } catch (java.io.IOException e) {}
         }
      }

      /**
       * Check for OASIS unit
       * 
       * @return true if this is an OASIS unit
       */
      private boolean isOASIS() {
         // Any OASIS.Type value at all, whatever its content, marks the unit as OASIS.
         if (RuntimeParams.getParams().getValue("OASIS.Type")!=null)
            return true;
         return false;
      }
      
      /**
       * Convert unit-type to string
       * 
       * @return Unit type as a string
       */
      private String unitName() {
    	  // Rockhound is the fallback for units that are neither rocks, TSAs nor OASIS; the checks
    	  // below run in order so later ones override earlier names, and OASIS overrides
    	  // everything.
    	  String bn = "Rockhound";
    	  if (SMARTSUtil.iAmARock()) {
    		  // Board count comes from the NBFBOARDS system property, falling back to the hardware
    		  // config's NBFBoards (default 1) when the parsed property is below 1.
    		  int boards = Misc.atoi(System.getProperty("NBFBOARDS"));
    		  if (boards < 1)
    			  boards = getHardwareConfig().getInt("NBFBoards",1);          
    		  if (SMARTSUtil.iAmARock2())
    			  bn = "Obsidian";
    		  else if (SMARTSUtil.iAmAnEtna2()) {
    			  bn = "Etna2";
    			  if (SMARTSUtil.iAmAnICOBI3()) {
    				  bn = "iCOBI3";
    			  }
    		  } else if (SMARTSUtil.iAmAPebble())
    			  bn = "Pebble";
    		  else 
    			  bn = "Basalt";
    		  // More than two boards overrides the model chosen above: a Rock2 stays Obsidian and
    		  // any other rock becomes Granite, e.g. an Etna2 with 3 boards reports Granite.
    		  if (boards > 2)
    		      if (SMARTSUtil.iAmARock2())
    		         bn = "Obsidian";
    		      else
    		         bn = "Granite";
    	  }
    	  // TSA units report their TSATYPE parameter, defaulting to iCOBI, even when already named
    	  // as a rock.
    	  if (SMARTSUtil.iAmATSA())
    		  bn = RuntimeParams.getParams().getValue("TSATYPE","iCOBI");
    	  if (isOASIS())
    		  bn = "OASIS";
          return bn;
      }
      
      /**
       * Run thread. Reports the POC to every host once per duration
       */
      public void run() {
         // ESN read from runtime parameters; it stays null until the 5-second polling branch below
         // finds it, so nothing is sent before then.
         String answer = null;

         // One-minute wait before the first check or report.
         Misc.sleep(60 * 1000); // Initial delay
         
         // Without a Host setting the loop never runs, so the worker ends right after the initial
         // delay.
         while (!parent.isQuit() && parent._hostList != null) {
        	 // Set only when every connection target is satisfied; it makes this pass sleep a full
        	 // interval instead of reporting.
        	 boolean delay = false;
        	 /*
        	  * Check for connects required before sending
        	  */
        	 if (parent._connections != null) {
        		 // Seen counts are cleared each pass so they reflect only the current netstat
        		 // snapshot.
        		 for (int i=0; i<parent._targetsSeen.length; i++)
        			 parent._targetsSeen[i] = 0;
        		 // Any failure running or parsing netstat is swallowed and leaves delay false, so
        		 // the report goes out as if a target were unmet.
        		 try {
        			 /*
        			  * Check we have a complete set of connections
        			  */
        			 String lines[] = SystemCall.runWithStdIO("netstat -t",null,null);
        			 // With no netstat output the checks are skipped and delay stays false.
        			 if (lines != null) {
        				 for (int i=0; i<lines.length; i++) {
        					 StringTokenizer st = new StringTokenizer(lines[i]);
        					 if (st.countTokens() == 6) {
        						 st.nextToken();
        						 st.nextToken();
        						 st.nextToken();
        						 String work = st.nextToken();
        						 st.nextToken();
        						 String state = st.nextToken();
        						 StringTokenizer sw = new StringTokenizer(work,":");
        						 if (sw.countTokens() == 2) {
        							 sw.nextToken();
        							 work = sw.nextToken();
        							 int port = Misc.atoi(work);
        							 if (state.equalsIgnoreCase("ESTABLISHED")) {
        								 // Each established connection on a target's local port
        								 // adds one to that target's seen count.
        								 for (int t=0; t<parent._targetsSeen.length; t++)
        									 if (parent._targets[t] == port)
        										 parent._targetsSeen[t]++;
        							 }
        						 }
        					 }
        				 }
        				 /*
        				  * Check we have all ports against which we are
        				  * tracking connections
        				  */
        				 boolean allSeen = true;
        				 // A target is unmet when fewer connections were seen than expected, e.g.
        				 // 2 expected on port 5001 with 1 seen; one unmet target is enough to
        				 // report this pass.
        				 for (int t=0; t<parent._targetsSeen.length; t++)
        					 if (parent._targetCounts[t] > parent._targetsSeen[t]) {
        						 allSeen = false;
        						 break;
        					 }
        				 if (allSeen) {
        					 delay = true;
        				 }
        			 }
        		 } catch (Exception e) {}
        	 }
        	 // Send the POC...
        	 if (delay)
        		 Misc.sleep(parent._duration);
        	 else if (parent.isEnabled()
        			 && answer != null) {
        		 // Hosts are contacted one after another on the same port, each with its own
        		 // connection that the finally block closes before the next.
        		 for (int i=0; i<parent._hosts.length; i++) {
        			 try {
        				 SimpleSocket sock = new SimpleSocket(parent._hosts[i],parent._tcpPort);
        				 sock.connect();
        				 // Stored on the worker so tx() and disconnect() reach this host's
        				 // connection.
        				 _dataCon  = sock;
        				 _outStream = _dataCon.getOutputStream();     
        				 if (parent._useJSON) {
        					 Parameters params = RuntimeParams.getParams();
        					 Parameters hw_param = getHardwareConfig();
        					 // Fields are written as quoted strings in a fixed order; the hash at
        					 // the end is computed over this exact text, so changing any field or
        					 // its formatting changes the hash.
        					 String tx = "{\n";
        					 TimeZone zulu = TimeZone.getTimeZone("UTC");
        					 // Timestamps are formatted in UTC with a literal Z suffix, regardless
        					 // of the local time zone.
        					 DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        					 fmt.setTimeZone(zulu);
        					 String dt = fmt.format(new Date());
        					 tx += "\"created_on\":\"" + dt + "\",\n";
        					 tx += "\"unit_type\":\"" + unitName() + "\",\n";
        					 tx += "\"esn\":\"" + answer + "\",\n";
        					 // Parameter names come from ParamsList.tokenize applied to the $sta$
        					 // templates with sta and dig1; the tag falls back to 0 when unset.
        					 tx += "\"tag\":\"" + params.getValue(ParamsList.tokenize("$sta$.LocalSerialNumber","sta","dig1"),"0") + "\",\n";
        					 tx += "\"station\":\"" + hw_param.getValue("SMARTSId","unknown") + "\",\n";
        					 tx += "\"network\":\"" + hw_param.getValue("NetworkId","unknown") + "\",\n";
        					 Date bt = new Date(RuntimeParams.getSystemStartTime());
        					 dt = fmt.format(bt);
        					 tx += "\"system_started\":\"" + dt + "\",\n";
        					 tx += "\"timing_type\":\"" + params.getValue(ParamsList.tokenize("$sta$.LocalTimingType","sta","dig1"),"N/A") + "\",\n";
        					 String clk = params.getValue(ParamsList.tokenize("$sta$.LocalClockQuality","sta","dig1"));
        					 // Clock quality is sent with a percent sign appended, or as unknown
        					 // when the parameter is missing.
        					 if (clk != null) {
        						 tx += "\"timing_quality\":\"" + clk + "%\",\n";
        					 } else {
        						 tx += "\"timing_quality\":\"unknown\",\n";
        					 }
        					 double lat = 0.0;
        					 double lon = 0.0;
        					 int alt = 0;
        					 lat = params.getDouble(ParamsList.tokenize("$sta$.LocalGPSLatitude","sta","dig1"),lat);
        					 lon = params.getDouble(ParamsList.tokenize("$sta$.LocalGPSLongitude","sta","dig1"),lon);
        					 alt = params.getInt(ParamsList.tokenize("$sta$.LocalGPSAltitude","sta","dig1"),alt);
        					 // Position fields are omitted when latitude, longitude and altitude
        					 // are all zero, which is also their value when the parameters are
        					 // missing; N and E are appended whatever the sign, so a latitude of
        					 // -12.5 keeps its minus sign before N.
        					 if (lat != 0.0 || lon != 0.0 || alt != 0) {
        						 tx += "\"latitude\":\"" + Misc.places(lat,6) + "N\",\n";
        						 tx += "\"longitude\":\"" + Misc.places(lon,6) + "E\",\n";
        						 tx += "\"elevation\":\"" + alt + "m\",\n";
        					 }
        					 /*
        					  * Use the square bracket syntax to implement a list
        					  */
        					 tx += "\"port_connections\": [\n";
        					 // The port list appears whenever the target arrays exist and is empty
        					 // otherwise; it reports each configured port with its expected count,
        					 // not the count seen.
        					 for (int t=0; parent._targetsSeen != null && t<parent._targetsSeen.length; t++) {
        						 tx += "{ \"port\":" + parent._targets[t] + ", \"expected\":" + parent._targetCounts[t] + " }";
        						 // The last entry gets no trailing comma so the list stays valid
        						 // JSON.
        						 if (t != parent._targetsSeen.length - 1)
        							 tx += ",\n";
        						 else
        							 tx += "\n";
        					 }
        					 tx += "],\n";
        					 /*
        					  * Use the square bracket syntax to implement a list
        					  */
        					 tx += "\"pocs_notified\": [\n";
        					 // Every configured host is listed, including hosts not yet contacted
        					 // in this pass or ones that fail.
        					 for (int t=0; t<parent._hosts.length; t++) {
        						 tx += "{ \"host\":\"" + parent._hosts[t] + "\" }";
        						 if (t != parent._hosts.length - 1)
        							 tx += ",\n";
        						 else
        							 tx += "\n";
        					 }
        					 tx += "],\n";
        					 tx += "\"rh_version\":\"v" + SMARTSVersion.getSWVersionStr() + "\",\n";
        					 /*
        					  * A hash is needed. We calculate it as an MD5
        					  * over the text without braces, brackets, spaces,
        					  * commas and newlines
        					  */
        					 StringBuffer chks = new StringBuffer();
        					 // Example: the line "esn":"ABC", followed by a newline contributes
        					 // "esn":"ABC" to the hashed text; quotes and colons remain, and
        					 // spaces inside values are dropped too.
        					 for (int i2=0; i2<tx.length(); i2++) {
        						 char c = tx.charAt(i2);
        						 if (c == '{' || c == '}' || c == '[' || c == ']' || c == ' ' || c == ',' || c == '\n')
        							 continue;
        						 chks.append(c);
        					 }
        					 // getBytes uses the platform default charset, so non-ASCII parameter
        					 // values are hashed in that encoding.
        					 byte[] buf = chks.toString().getBytes();
        					 byte[] md5 = MD5Calc.calc(buf,0,buf.length);
        					 /*
        					  * Turn into printible form
        					  */
        					 StringBuffer ws = new StringBuffer();
        					 for (int i3=0; i3<md5.length; i3++) {
        						 // Each digest byte is appended via Misc.toHex with a width of 2,
        						 // then the whole string is lowercased.
        						 ws.append(Misc.toHex(md5[i3],2));
        					 }   
        					 dt = ws.toString().toLowerCase();
        					 // The hash is the last field, so it carries no trailing comma and is
        					 // not part of the text it covers.
        					 tx += "\"hash\":\"" + dt + "\"\n";
        					 tx += "}\n";
        					 tx(tx);
        				 } else {
        					 // Without JSON the report is just the ESN after a KMI_ prefix, ended
        					 // by a newline.
        					 tx("KMI_" + answer + "\n");
        				 }
        				 if (parent.isDebugMask(2))
        					 UserMsg.debug(getName() + " Send POC to " + parent._hosts[i]);
        			 } catch (Exception e) {
        				 // Errors are logged only while the connection is still up; a failed
        				 // connect leaves _dataCon null, so unreachable hosts are skipped
        				 // silently.
        				 if (!parent.isQuit() && 
        						 _dataCon != null && _dataCon.isConnected())
        					 UserMsg.error(getName() + "(1): " + e.getMessage());
        			 } finally {
        				 // Runs for every host, success or failure, so each socket is closed
        				 // before the next host is tried.
        				 disconnect();
        			 }
        		 }
        		 // After all hosts the worker waits a full interval before the next check.
        		 Misc.sleep(parent._duration);
        	 } else {
				 // When the module is disabled or no ESN is known yet, poll every 5 seconds; the
				 // ESN is re-read and logged on each pass through here, with the prefix matching
				 // the send format.
				 Misc.sleep(5 * 1000);
				 answer  = RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalESerialNumber","sta","dig1"));
				 if (answer != null)
					 if (parent._useJSON)
						 UserMsg.log(getName() + " POC_" + answer);
					 else
						 UserMsg.log(getName() + " KMI_" + answer);
        	 }
         }
      }

      /**
       * Disconnect the session and close streams
       */
      public void disconnect() {
         // Can run more than once, as from tx()'s error path and then run()'s finally, since each
         // step checks or clears its reference.
         close();
         interrupt();
         if (_dataCon != null) {
            _dataCon.disconnect();
            _dataCon = null;
         }
      }

      /**
       * Transmit an ASCII string over the socket
       *
       * @param msg message to send
       */
      public void tx(String msg) {
         // Encodes with the platform default charset before sending.
         tx(msg.getBytes());
      }

      /**
       * Transmit a raw binary array over the socket
       *
       * @param buf array of message bytes
       */
      public void tx(byte[] buf) {
         // Writes nothing when the module is quitting or the socket has dropped; _dataCon must
         // already have been set by run().
         if (!parent.isQuit() &&
            _dataCon.isConnected()) {
            try {
               // Flushing per message pushes each report out before run() disconnects.
               _outStream.write(buf);
               _outStream.flush();
            } catch (java.io.IOException e) {
               if (parent.isDebugMask(1))
                  UserMsg.error(getName() + "(2): " + e.getMessage());
               // A write failure closes the connection at once; run()'s finally then finds nothing
               // left to close.
               disconnect();
            }
         }
      }
   }

	public String getName() {
		return "POCClient";
	}

	/**
	 * Duration is configured in seconds and stored in milliseconds, e.g. the default 120 becomes
	 * 120000.
	 */
	protected void onCreate() throws SMARTSException {
		_hostList      		= getConfig().getValue("Host");
		_tcpPort       		= getConfig().getInt("TCPPort",9300);
		_connections      	= getConfig().getValue("Connections");
		_useJSON       		= getConfig().getBoolean("UseJSON", true);
		_duration      		= getConfig().getLong("Duration", 2*60) * 1000;
		if (_hostList != null) {
			// Hosts are split on whitespace, so 'hostA hostB' gives two entries.
			StringTokenizer st = new StringTokenizer(_hostList);
			_hosts     = new String[st.countTokens()];
			for (int i=0; st.hasMoreTokens(); i++) {
				_hosts[i]  = st.nextToken();  
			}
		}
		if (_connections != null) {
			// Each token must be port:count, e.g. '5001:2' expects at least two established
			// connections on local port 5001; ports must be 5000 to 65535 and counts 1 to 1000.
			StringTokenizer src = new StringTokenizer(_connections);
			_targets	= new int[src.countTokens()];
			_targetCounts = new int[src.countTokens()];
			_targetsSeen  = new int[src.countTokens()];
			// The index advances only on a valid entry; the first bad entry stops parsing and
			// clears _connections, which turns off the check in the worker, while the arrays stay
			// allocated at full size.
			for (int i=0; src.hasMoreTokens(); ) {
				String key = src.nextToken();
				StringTokenizer st2 = new StringTokenizer(key,":");
				int p1 = 0;
				int p2 = 0;
				if (st2.countTokens() == 2) {
					p1 = Misc.atoi(st2.nextToken());
					p2 = Misc.atoi(st2.nextToken());
					if (p1 < 5000 || p1 > 0xffff || p2 < 1 || p2 > 1000) {
						UserMsg.error(getName() + " Invalid Connections Required specification");
						_connections = null;
						break;
					}
					_targets[i] = p1;
					_targetCounts[i++] = p2;
				} else {
					UserMsg.error(getName() + " Invalid Connections Required specification");
					_connections = null;
					break;				
				}
			}
			// Rocks, TSAs, Etna2 and Pebble units drop the setting even when it is valid.
			if (SMARTSUtil.iAmARockOrTSAOrEtna2OrPebble()) {
				UserMsg.error(getName() + " Connections Required is for instruments only!");
				_connections = null;
				
			}
		}
		_txWorker = new TxWorker(this);
		// The worker's run() executes on a new Thread that wraps it.
		new Thread(_txWorker).start();
		setReadyForShutdown();
	}

	/**
	 * The module takes no data input, so any delivery is reported as an error.
	 */
	protected void onArrival(String source, SMARTSData data) {
		UserMsg.error(getName() + " Unexpected call to onArrival()");
	}
	
	public String getCategory() {
		return "POCClient";
	}
}
