/*
 * Drives up to eight named relays on a relay board from alarm files dropped into a watched
 * directory, and turns text reports named in those files into PDFs that are broadcast onward.
 * onCreate reads the configuration and starts two threads that share the instance. IOWorker parses
 * ALARM and SEND lines, and through relayState and setGPIOState it sets or clears bits in
 * _relayMask while holding the _sync lock. RelayWorker connects over a serial port or a TCP
 * socket, repeatedly reads the board's relay state and writes _relayMask whenever the two differ.
 * It uses either a binary command protocol or, for the X600M command set, HTTP requests built by
 * sendX600MCommand. Switching the configured trigger relay from a non-On state to On also
 * broadcasts a report request.
 */
package kmi.smarts.module;

import com.itextpdf.text.Font;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

import kmi.guiutil.KPdfWriter;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class RECMIDSRelays extends SMARTSModule {
// ----------------------------
// names for config params
// ----------------------------
   static final String RELAYMNEM = "RelayMnem";
   /**
    * On and Off are matched case-insensitively, so the upper-case states IOWorker passes in also
    * select them.
    */
   static final String On = "On";
   static final String Off = "Off";
   
   /**
    * Relay IDs are one-based: relay n maps to array index n-1 and to bit n-1 of _relayMask.
    */
   static final int LOWEST_RELAY = 1;
   static final int HIGHEST_RELAY = 8;
// ----------------------------
// Instance vars
// ----------------------------
   protected String[] _relayNames = null;
   /**
    * Holds the last state set for each relay, "Unk" until initGPIO or relayState sets it.
    * relayState compares against it to detect an Off-to-On change of the trigger relay.
    */
   protected String[] _relayStates = null;
   /**
    * _relayTrigTime is passed as the second argument of the report request that is broadcast when
    * the trigger relay turns on.
    */
   protected String _triggerRelay = null;
   protected int     _relayTrigTime = 1;
   /**
    * After onCreate this always ends with a separator, since IOWorker appends bare file names to
    * it.
    */
   protected String  _incoming  = null;
   protected String  _moduleName = null;

   private String    _comPort = null;
   private String    _portParams = null;
   private int       _baudRate = 9600;
   private String    _ipAddress = null;
   private int       _ipPort = 2101;
   private String    _commandSet = "Standard";
   /**
    * Holds the desired relay pattern, with bit n-1 for relay n. setGPIOState writes it and
    * RelayWorker reads it, both while holding _sync. For example, relays 1 and 3 on gives 0b101 =
    * 5.
    */
   private int       _relayMask = 0;
   /**
    * A value of 0 means there is no watchdog relay. Otherwise that X600M relay is kept at _wdState
    * instead of following _relayMask.
    */
   private int       _wdRelay = 10;
   /**
    * The watchdog time is sent with every X600M command. onCreate does not read it from the
    * configuration, so it stays 120.
    */
   private int       _wdTimer = 120;
   private String    _wdState = "1";
   /**
    * Holds the key/value pairs from the latest X600M response. RelayWorker replaces it with an
    * empty table before each request, so values from an earlier reply are not read back.
    */
   private Hashtable _x600MStates = new Hashtable();
   /**
    * Lock guarding _relayMask. setGPIOState notifies it, so RelayWorker's timed wait after a write
    * ends early when the mask changes again.
    */
   private Object    _sync = new Object();
   
   private final static String EOL = System.getProperty("line.separator");
   
   /**
    * Sets or clears the relay's bit in _relayMask and wakes the relay worker.
    */
   private void setGPIOState(int relayID, String state, boolean isInvert)
   {
      // IDs below 1 return here and IDs above 8 fail the later range check, so only relays 1 to 8
      // ever touch the mask.
      if (relayID < LOWEST_RELAY) return;

      int newState = 0;
      // Any state other than On or Off returns without changing the mask.
      if (state.equalsIgnoreCase(On)) {
         newState = 1;
      } else if (state.equalsIgnoreCase(Off)) {
         newState = 0;
      } else return;
      
      if (isInvert) {
         // Inversion is applied to the bit only; callers still record the uninverted state in
         // _relayStates.
         newState = (newState == 1) ? 0 : 1;
      }
      
      if (relayID <= HIGHEST_RELAY) {
         // Example: relay 3 gives bit 1 << 2 = 4, and turning it off clears that bit with &= ~4.
         int bit = 1 << (relayID - 1);
         synchronized (_sync) {
            if (newState == 0) _relayMask &= ~bit;
            else _relayMask |= bit;
            // notify wakes RelayWorker if it is waiting on _sync after a write, so the new mask is
            // pushed without the full 10-second pause.
            _sync.notify();
         }
      }
   }

   /**
    * Sets the initial state of a configured relay.
    */
   private void initGPIO(int relayIndex, String newState) {
      // Relays with no configured mnemonic are skipped and keep their "Unk" state.
      if (_relayNames[relayIndex] == null) return;
      // Per-relay inversion comes from InvertRelayMnem<n>, where n is the one-based relay number.
      setGPIOState(relayIndex+1, newState, getConfig().getBoolean("InvertRelayMnem" + (relayIndex + 1), false));
      _relayStates[relayIndex] = newState;
   }
   
   /**
    * Sets the state of every relay whose mnemonic matches relayName.
    */   
   private void relayState(String relayName, String newState)
   {
      boolean nameFound = false;
      // Every named relay is checked, so several relays sharing one mnemonic all switch together.
      for (int i=0; i<HIGHEST_RELAY; i++) {
         if (_relayNames[i] == null) continue;
         if (_relayNames[i].equalsIgnoreCase(relayName)) {
            setGPIOState(i+1, newState, getConfig().getBoolean("InvertRelayMnem" + (i + 1), false));
            // Only an On request for the trigger relay is considered here. relayName is compared
            // with _triggerRelay case-insensitively.
            if (_triggerRelay != null && (relayName.equalsIgnoreCase(_triggerRelay)) && newState.equalsIgnoreCase(On)) {
               // Then check the previous state
               // If the relay is changing from OFF to ON, then launch a report.
               if (! _relayStates[i].equalsIgnoreCase(On)) {                  
                  // The broadcast happens only on a transition. IOWorker first sets every named
                  // relay to Off, so the first On counts, while a repeated On sends nothing.
                  Parameters p = new Parameters();
                  p.setValue("Argc", "2");
                  p.setValue("Argv0", "KBTRI");
                  p.setValue("Argv1", "" + _relayTrigTime);
                  SMARTSModule.broadcast(p);
               }
            }
            // The state is stored after the comparison above, which is what lets the next call see
            // this one as the previous state.
            _relayStates[i] = newState;
            nameFound = true;
         }
      }
      // An unknown name is reported but does not stop processing of the rest of the file.
      if (nameFound == false) {
         UserMsg.error(getModuleName() + ": ALARM name not found: " + relayName);
      }
   }
   
   /**
    * OnCreate is called by the module framework to start up this module.
    * It reads the configuration, starts the worker threads and then calls
    * setReadyForShutdown().
    */
	protected void onCreate() throws SMARTSException {
		// Either PortName or Host selects the link. RelayWorker prefers the serial port when both
		// are set and does nothing when neither is.
		_comPort = getConfig().getValue("PortName");
		_baudRate = getConfig().getInt("BaudRate", 9600);
		// PortParams is read with the default 8N1N. RelayWorker falls back to 8N1U only if the
		// resulting value is null or empty.
		_portParams = getConfig().getValue("PortParams", "8N1N");
		_ipAddress = getConfig().getValue("Host");
		_ipPort = getConfig().getInt("Port", 2101);
		_commandSet = getConfig().getValue("CommandSet", "Standard");
		_triggerRelay = getConfig().getValue("TriggerRelay");
		_relayTrigTime = getConfig().getInt("RelayTrigTime", 1);
		_relayNames = new String[HIGHEST_RELAY];
		_relayStates = new String[HIGHEST_RELAY];
		for(int i = 0; i < HIGHEST_RELAY; i++)  {
			// Relay n is named by RelayMnem<n>. A missing entry leaves a null name, which makes
			// that relay unused.
			_relayNames[i]  = getConfig().getValue(RELAYMNEM + (i + 1));
			_relayStates[i] = "Unk";
		}
		_incoming = getConfig().getValue("InDir", Misc.FILESEP + "data" + Misc.FILESEP + "recmids" + Misc.FILESEP);
		_incoming = FileUtil.fixPath(_incoming);
		// The trailing separator is needed because IOWorker builds paths as _incoming plus a bare
		// file name.
		if (!_incoming.endsWith(File.separator)) {
			_incoming += Misc.FILESEP;
		}
		_relayMask = 0;
		_wdRelay = getConfig().getInt("WDRelay", 10);
		// InvertWDRelay defaults to true, which makes the watchdog relay state "1".
		if (getConfig().getBoolean("InvertWDRelay", true)) {
			_wdState = "1";
		} else {
			_wdState = "0";
		}
		_moduleName = getName();
		// Both threads read the fields set above, so they are started only after all configuration
		// is loaded.
		new IOWorker(this).start();
		new RelayWorker(this).start();
		setReadyForShutdown();
	}
   
   /**
    * This module does not expect events from other parts of the
    * SMARTS system; any arrival is reported as an error.
    */
   protected final void onArrival(String from, SMARTSData data) {
      UserMsg.error(getName() + " Unexpected call to onArrival()");
   }

   protected String getModuleName() {
      return _moduleName;
   }
   
   public String getCategory() {
      return "Custom";
   }
   
   /** 
    * Sends a state request to the X600M board and stores the returned
    * key/value pairs in _x600MStates.
    */
   boolean sendX600MCommand(String command) {
      // Each call opens a fresh socket to Host and Port, separate from the connection RelayWorker
      // holds.
      String server = (String) _ipAddress;
      int port = _ipPort;
      // The command becomes the query string of an HTTP/1.1 GET for /state.json, for example
      // relay10State=1&watchdog=120.
      String sentCmd = "GET /state.json?" + command + " HTTP/1.1\r\nHOST: " + server + "\r\n\r\n";
      DataConnection conn = null;
      byte[] buffer = new byte[4096];
      int readCount;
      
      try {
         conn = new SimpleSocket(server, port);
         conn.connect();
         if (!conn.isConnected())
         {
            UserMsg.error(getName() + " Could not connect");
            return false;
         }
         conn.getOutputStream().write(sentCmd.getBytes());
         // A single read of up to 4096 bytes is taken as the whole response; anything that arrives
         // later is not read.
         readCount = conn.getInputStream().read(buffer);
      }
      catch (IOException ex)
      {
         System.out.println("*1 " + ex.toString());
         return false;
      }
      catch (Exception e)
      {
         System.out.println("*2 " + e.toString());
         return false;
      }
      finally
      {
         // The socket is closed on every path, including the early returns above.
         if (conn != null)
         {
            try
            {
               conn.disconnect();
            }
            catch (Exception de)
            {
            }
         }
      }
      
      // If the read returned nothing or end of stream, the table is left as it was and true is
      // still returned.
      if (readCount > 0)
      {
         String returnStr = new String(buffer, 0, readCount);
         StringTokenizer st = new StringTokenizer(returnStr, "{");
         // Splitting on '{' must give exactly two pieces, the header text and the JSON body. Any
         // other count leaves the table unchanged.
         if (st.countTokens() == 2)
         {
            st.nextToken();
            returnStr = st.nextToken();
            // now we should have something like \"relay1\": 1, \"relay2\": 1, \"temp1\": \"0ºC/32ºF\", \"relay3\": 1
            st = new StringTokenizer(returnStr, "}\", :");
            // The body is split on quotes, commas, colons, spaces and the closing brace, so keys
            // and values alternate. For example, "relay1": 1, "watchdog": 120} yields relay1=1 and
            // watchdog=120. An odd trailing token is dropped.
            while (st.countTokens() >= 2)
            {
               String key = st.nextToken();
               String val = st.nextToken();
               _x600MStates.put(key, val);
            }
         }
      }
      
      if (isDebugMask(1))
      {
         System.out.println("Sent: " + sentCmd);
      }
      // True means only that the request was sent. Callers check the table for the values they
      // need.
      return true;
   }
   // ===========================================  IOWorker  =======================================
   // This thread watches the incoming directory for new entries
   // ==============================================================================================
   private static class IOWorker extends Thread {
      private final RECMIDSRelays relays;
      private IOWorker(RECMIDSRelays r) {
         relays = r;
      }

      /**
       * First forces every named relay to Off and waits five seconds. It then polls the directory
       * every 200 ms until the module quits or shutdown begins.
       */
      public void run() {
         for(int i = 0; i < HIGHEST_RELAY; i++) {
            relays.initGPIO(i, Off);
         }
         Misc.sleep(5000);
         while(! relays.isQuit() && ! isShutdownPending()) {
            File idir = new File(relays._incoming);
            File[] file = idir.listFiles();
            if (file != null) {
               // The first pass counts matching names so the array can be sized exactly, and the
               // second pass fills it. Matching uses the upper-cased name, so alarm.txt and
               // Send.Txt both qualify.
               int fileCount = 0;
               for(int i = 0; i < file.length; i++) {
                  if (file[i].isDirectory()) continue;
                  if (file[i].getName().toUpperCase().endsWith("ALARM.TXT") ||
                      file[i].getName().toUpperCase().endsWith("SEND.TXT")) {
                	  fileCount++;
                  }
               }
               String[] fileList = new String[fileCount];
               int j = 0;
               for(int i = 0; i < file.length; i++) {
                  if (file[i].isDirectory()) continue;
                  if (file[i].getName().toUpperCase().endsWith("ALARM.TXT") ||
                      file[i].getName().toUpperCase().endsWith("SEND.TXT")) {
                      fileList[j++] = file[i].getName();
                  }
               }
               // Sorting makes files run in lexical order of their names, so 001ALARM.TXT is
               // handled before 002ALARM.TXT.
               Arrays.sort(fileList);
               for(int i = 0; i < fileList.length; i++) {
                  String curFile = fileList[i];
                  BufferedReader br = null;
                  try {
                     br = new BufferedReader(new FileReader(relays._incoming + curFile));
                     String line;
                     while ((line = br.readLine()) != null) {
                        if (relays.isDebugMask(8))
                        	UserMsg.debug(relays.getModuleName() + ": " + line);
     
                        StringTokenizer st = new StringTokenizer(line, ",");
                        // A three-field line such as ALARM,PUMP,ON is handled here. All fields are
                        // upper-cased, and any state other than ON or OFF is ignored.
                        if (st.countTokens() == 3) {
                           String cmd = st.nextToken().toUpperCase();
                           String name = st.nextToken().toUpperCase();
                           String state = st.nextToken().toUpperCase();
                           if (cmd.equals("ALARM") && (state.equals("ON") || state.equals("OFF"))) {
                           	   UserMsg.log(relays.getModuleName() + ": " + name + " set " + state);
                               relays.relayState(name, state);
                           }
                        }
                        // Once the three fields above have been consumed the count is zero, so
                        // only a line with exactly two fields, such as SEND,/path/report.txt,
                        // reaches this branch.
                        if (st.countTokens() == 2) {
                           String cmd = st.nextToken().toUpperCase();
                           // The file path keeps its original case, unlike the command.
                           String fcn = st.nextToken();
                           if (cmd.equals("SEND")) {
                              String base = new File(fcn).getName();
                              // Each dot-separated part of the base name becomes a runtime
                              // parameter. For example, report.A1.txt gives
                              // REC_MIDS_TOKEN1=report, REC_MIDS_TOKEN2=A1 and
                              // REC_MIDS_TOKEN3=txt.
                              StringTokenizer sst = new StringTokenizer(base, ".");
                              int m = 1;
                              while (sst.hasMoreTokens()) {
                                 String t = sst.nextToken();
                                 RuntimeParams.getParams().setValue("REC_MIDS_TOKEN" + m, t);
                                 m++;
                              }
                              String newpdfFcn = null;
                              // Fix path to refer to created pdf
                              int idx = fcn.lastIndexOf(".txt");
                              // The search for .txt is case-sensitive and needs at least one
                              // character before it. Otherwise no PDF is made and the original
                              // path is broadcast.
                              if (idx > 0) {
                            	  newpdfFcn = fcn.substring(0, idx) + ".pdf";
                              }
                              if (newpdfFcn != null) {
                            	  String pdfStr = "";
                            	  // The whole text file is read into one string, with the platform
                            	  // line separator after each line. The reader is closed even if
                            	  // reading fails.
                            	  BufferedReader br2 = new BufferedReader(new FileReader(fcn));
                            	  try {
                            	  while (true) {
                            		 String line2 = br2.readLine();
                            		 if (line2 == null) break;
                                	 pdfStr += line2 + EOL;
                            	  }
                            	  } finally {
                        		  br2.close();
                            	  }
                            	  // The text is printed in 12-point bold Courier to a PDF beside
                            	  // the text file. The broadcast below then names the PDF instead
                            	  // of the text file.
                            	  KPdfWriter pdf = new KPdfWriter();
                            	  pdf.initDoc(newpdfFcn, false, false);
                      			  pdf.setFont(new Font(Font.FontFamily.COURIER, 12, Font.BOLD));
                        		  pdf.printPdfPage(pdfStr + EOL + EOL);
                      			  pdf.close();
                      			  fcn = newpdfFcn;
   								}
                             
                              // Other modules receive a NewFile request carrying the file path and
                              // the forward flag.
                              Parameters p = new Parameters();
                              p.setValue("Argc", "3");
                              p.setValue("Argv0", "NewFile");
                              p.setValue("Argv1", fcn);
                              p.setValue("Argv2", "forward");
                              SMARTSModule.broadcast(p);
                           }
                        }
                     }
  				  } catch (IOException e) {
  					 // An I/O error stops the current file, but lines already read have taken
  					 // effect.
  					 UserMsg.error(relays.getModuleName() + ": Problem with ALARM file: " + e.toString());
  				  }
  				  try {
     			     if (br != null) {
     			    	br.close();
     			        // The file is deleted after closing whether or not reading finished, so an
     			        // opened file is processed once. A file that could not be opened leaves br
     			        // null and stays in place.
     			        new File(relays._incoming + curFile).delete();
                     }
                  } catch (IOException e) {
                  }
               }
            }
            Misc.sleep(200);
         }
      }
   }
   // ===========================================  RelayWorker  ============================================
   // This thread drives the relay board, keeping its relays in step with _relayMask
   // ===============================================================================================
   private static class RelayWorker extends Thread 
   {
      /**
       * Every binary command for non-X600M boards starts with CMD_MODE. The comm test and the
       * set-relays command expect the single byte CMD_RESPONSE as acknowledgement.
       */
      static final int CMD_MODE          = 0xfe;
      static final int CMD_DEVICE        = 0xfc;
      static final int CMD_DEVICE_XR     = 0x31;
      static final int CMD_REPORTING     = 0x1b;
      static final int CMD_SETRELAYS     = 0x28;
      static final int CMD_GETRELAYS     = 0x18;
      static final int CMD_COMTEST       = 0x21;
      static final int CMD_RESPONSE      = 0x55;

      static final int DEVICE0           = 0;
      static final int DEVICE0_XR        = 1;
      
      // States for the relayWorker() thread
      static final int RELAY_INIT        = 0;
      /**
       * RELAY_INIT repeats setup until the board answers. RELAY_SCAN then keeps the board in step
       * with _relayMask.
       */
      static final int RELAY_SCAN        = 1;

      static final int DELAY_OPENLOOP    = 100;
      /**
       * DELAY_SHORT paces retries after a failed read or write. DELAY_NORMAL is the pause between
       * scans when nothing changed.
       */
      static final int DELAY_SHORT       = 500;
      static final int DELAY_LONG        = 10000;
      static final int DELAY_NORMAL      = 1000;
      
      static final int STATUS_OFF        = 0;
      
      /**
       * This is the number of extra failed reads tolerated in RELAY_SCAN before setup is redone.
       * With 3, the fourth consecutive failure returns to RELAY_INIT.
       */
      static final int RECHECK_COUNT     = 3;

      private final RECMIDSRelays relays;
      private RelayWorker(RECMIDSRelays r) {
         relays = r;
      }
      
      /**
       * The outer loop builds a connection and runs the state machine. An exception ends that
       * pass, the connection is closed and a new one is made, while state and bCount carry over.
       */
      public void run() {
         // Nothing to do without a com port or a TCP address
         if ((relays._comPort == null) && (relays._ipAddress == null))
         {
            return;
         }
         
         int state = RELAY_INIT;
         int bCount = 0;
         
         DataConnection conn = null;
         OutputStream os = null;
         InputStream is = null;
         while (!relays.isQuit() && !isShutdownPending())
         {
            try
            {   
               // The serial port takes priority when both PortName and Host are configured.
               if (relays._comPort != null)
               {
            	  SimpleSerialPort ssp = null;
            	  if ((relays._portParams != null) && (relays._portParams.length() > 0)) {
                      ssp = new SimpleSerialPort(relays._comPort, relays._baudRate, relays._portParams);
            	  }
            	  if (ssp == null) {
                  	 ssp = new SimpleSerialPort(relays._comPort, relays._baudRate, "8N1U");
            	  }
            	  conn = (DataConnection) ssp;
               }
               else
               if (relays._ipAddress != null)
               {
            	  String socketIPAddr = null;
            	  conn = (DataConnection) new SimpleSocket(relays._ipAddress, relays._ipPort);
               }
               
               // Disconnecting first and pausing two seconds before connecting gives each pass a
               // fresh link.
               conn.disconnect();
               Misc.sleep(2000);
               conn.connect();
                    
               os = conn.getOutputStream();
               is = conn.getInputStream();
               
               while (!relays.isQuit() && !isShutdownPending())
               {
                  switch (state)
                  {
                     case RELAY_INIT:
                     {
                        // For X600M the board is driven by HTTP through sendX600MCommand, which
                        // opens its own socket. Init succeeds once the reply carries a positive
                        // watchdog value, such as watchdog=120.
                        if (relays._commandSet.equalsIgnoreCase("X600M"))
                        {
                           String initCmd = "";
                           if (relays._wdRelay != 0)
                           {
                              initCmd = "relay" + relays._wdRelay + "State=" + relays._wdState + "&";
                           }
                           initCmd += "watchdog=" + relays._wdTimer;
                           relays._x600MStates = new Hashtable();
                           if (relays.sendX600MCommand(initCmd))
                           {
                              String strTime = (String) relays._x600MStates.get("watchdog");
                              if (strTime != null)
                              {
                                 int timerVal = Misc.atoi(strTime);
                                 if (timerVal > 0)
                                 {
                                    if (relays.isDebugMask(8))
                                    {
                                       System.out.println("RockGPIO: Initialization complete");
                                    }
                                    state = RELAY_SCAN;
                                    bCount = RECHECK_COUNT;   
                                 }
                              }
                           }
                           
                           // On failure the state stays RELAY_INIT, and the attempt repeats after
                           // the one-second pause.
                           break;
                        }
                        
                        // Device selection differs by command set: ProXR sends FE 31 01, and the
                        // others send FE FC 00.
                        os.write(CMD_MODE);
                        if (relays._commandSet.equalsIgnoreCase("ProXR"))
                        {
                           os.write(CMD_DEVICE_XR);
                           os.write(DEVICE0_XR);
                        }
                        else
                        {
                           os.write(CMD_DEVICE);
                           os.write(DEVICE0);
                        }
                              
                        Misc.sleep(100);
                        
                        // FE 1B is sent, then pending input is discarded so that the reply to the
                        // following comm test is the first byte read.
                        os.write(CMD_MODE);
                        os.write(CMD_REPORTING);
                                    
                        purge(is);
                        
                        os.write(CMD_MODE);
                        os.write(CMD_COMTEST);
                        int nRet = -1;
                        // Debug mask 16 simulates a board: the comm test and relay reads report
                        // success without reading input.
                        if (relays.isDebugMask(16)) 
                        {
                           nRet = CMD_RESPONSE;
                        }
                        else
                        {
                           nRet = getResult(is);
                        }
                        
                        // Only the byte 0x55 counts as a working board. Any other result,
                        // including -1 for no reply, repeats init.
                        if (nRet == CMD_RESPONSE)
                        {
                           state = RELAY_SCAN;
                           bCount = RECHECK_COUNT;
                        }
                        break;
                     }

                     case RELAY_SCAN:
                     {
                        int nRet = -1;

                        if (relays._commandSet.equalsIgnoreCase("X600M"))
                        {
                           if (relays.isDebugMask(16)) 
                           {
                              nRet = relays._relayMask;
                           }
                           else
                           {
                              String getCmd = "";
                              if (relays._wdRelay != 0)
                              {
                                 getCmd = "relay" + relays._wdRelay + "State=" + relays._wdState + "&";
                              }
                              getCmd += "watchdog=" + relays._wdTimer;
                              relays._x600MStates = new Hashtable();
                              if (relays.sendX600MCommand(getCmd))
                              {
                                 int tmpMask = 0;
                                 boolean rStatesFound = false;
                                 // Relays 1 to 10 are read, skipping the watchdog relay, and each
                                 // value is shifted into bit i-1. For example, relay1=1 and
                                 // relay3=1 give mask 5. If none are found, nRet stays -1 and
                                 // counts as a failed read.
                                 for (int i = 1; i <= 10; i++)
                                 {
                                    if (i != relays._wdRelay)
                                    {
                                       String rStr = "relay" + i;
                                       String rState = (String) relays._x600MStates.get(rStr);
                                       if (rState != null)
                                       {
                                          rStatesFound = true;   
                                          tmpMask |= (Misc.atoi(rState) << (i - 1));
                                       }
                                    }
                                 }
                                 if (rStatesFound)
                                 {
                                    nRet = tmpMask;
                                 }
                              }
                           }
                        }
                        else // Not X600M
                        {
                           // FE 18 asks the board for its relay byte, which getResult returns as
                           // the current mask.
                           os.write(CMD_MODE);
                           os.write(CMD_GETRELAYS);

                           if (relays.isDebugMask(16)) 
                           {
                              nRet = relays._relayMask;
                           }
                           else
                           {
                              nRet = getResult(is);
                           }
                        }
                        
                        // The comparison and any write use _relayMask while holding _sync, so
                        // setGPIOState cannot change it mid-write.
                        synchronized (relays._sync)
                        {
                           if (nRet != relays._relayMask)
                           {
                              if (nRet == -1)
                              {
                                 // Starting from 3, failed reads take bCount to 2, 1, 0 and then
                                 // -1, so the fourth consecutive failure returns to RELAY_INIT.
                                 // Earlier failures retry after 500 ms.
                                 if (--bCount < 0)
                                 {
                                    state = RELAY_INIT;
                                 }
                                 else
                                 {
                                    Misc.sleep(DELAY_SHORT);
                                    // continue restarts the inner loop without the one-second
                                    // pause.
                                    continue;
                                 }
                              }
                              else
                              {
                                 boolean setOK = true;
                                 if (relays._commandSet.equalsIgnoreCase("X600M"))
                                 {
                                    String setCmd = "";
                                    String rStateStr = "";
                                    // Every relay from 1 to 10 is set: the watchdog relay gets
                                    // _wdState and the others get their bit of _relayMask. With
                                    // _wdRelay 10, _wdState 1 and mask 5, this gives
                                    // relay1State=1&relay2State=0&relay3State=1&...&relay9State=0&relay10State=1&watchdog=120.
                                    for (int i = 1; i <= 10; i++)
                                    {
                                       if (i != relays._wdRelay)
                                       {
                                          rStateStr = "relay" + i + "State=";
                                          if ((relays._relayMask & (1 << (i - 1))) == 0)
                                          {
                                          	 rStateStr += "0";
                                          }
                                          else
                                          {
                                          	 rStateStr += "1";
                                          }
                                          if (setCmd.length() == 0)
                                          {
                                             setCmd = rStateStr;
                                          }
                                          else
                                          {
                                             setCmd += ("&" + rStateStr); 
                                          }
                                       }
                                       else
                                       {
                                          rStateStr = "relay" + relays._wdRelay + "State=" + relays._wdState;
                                          if (setCmd.length() == 0)
                                          {
                                             setCmd = rStateStr;
                                          }
                                          else
                                          {
                                             setCmd += ("&" + rStateStr); 
                                          }                                          
                                       }
                                    }
                                    
                                    setCmd += "&watchdog=" + relays._wdTimer;
                                    // A failed request is retried after 500 ms. The mask
                                    // comparison runs again first, so a mask that changed in the
                                    // meantime is picked up.
                                    if (!relays.sendX600MCommand(setCmd))
                                    {
                                       Misc.sleep(DELAY_SHORT);
                                       continue;
                                    }
                                 }
                                 else
                                 {
                                    os.write(CMD_MODE);
                                    os.write(CMD_SETRELAYS);
                                    // Only the low eight bits of the mask are written, one bit for
                                    // each of relays 1 to 8.
                                    os.write(relays._relayMask);
                                    // A missing or wrong acknowledgement leads to a retry after
                                    // 500 ms.
                                    if (getResult(is) != CMD_RESPONSE)
                                    {
                                       Misc.sleep(DELAY_SHORT);
                                       continue;
                                    }
                                 }
                                 
                                 // wait releases _sync, so setGPIOState can change the mask and
                                 // notify to end the wait early. Otherwise the wait ends after 10
                                 // seconds and the board is read again.
                                 try
                                 {
                                    // Now wait a bit to let the relay state "stabilize"
                                    relays._sync.wait(10000);
                                 }
                                 catch (InterruptedException ie)
                                 {
                                 }
                                 
                                 // A successful write resets the failure budget.
                                 bCount = RECHECK_COUNT;
                                 continue;
                              }
                           }              
                        }
                        // This is reached when the board already matches the mask or when init is
                        // to be redone; either way the loop pauses one second.
                        break;
                     }
                  }
   
                  Misc.sleep(DELAY_NORMAL);
               }
               
               // On quit or shutdown every relay is switched off before the connection closes. For
               // X600M the watchdog relay is left out of this command.
               if (relays._commandSet.equalsIgnoreCase("X600M"))
               {
                  String setCmd = "";
                  String rStateStr = "";
                  for (int i = 1; i <= 10; i++)
                  {
                     if (i != relays._wdRelay)
                     {
                        rStateStr = "relay" + i + "State=0";
                        if (setCmd.length() == 0)
                        {
                           setCmd = rStateStr;
                        }
                        else
                        {
                           setCmd += "&" + rStateStr; 
                        }
                     }
                  }
                  relays.sendX600MCommand(setCmd);
               }
               else
               {
                  os.write(CMD_MODE);
                  os.write(CMD_SETRELAYS);
                  // FE 28 00 clears all eight relays at once.
                  os.write(STATUS_OFF);
               }
            }
            catch (Exception ioe)
            {
               // Any failure, including a failed connect, ends this pass, and the outer loop then
               // reconnects unless the module is quitting.
               UserMsg.error("I/O error in RelayWorker thread");
            }
            finally
            {
               if (conn != null)
               {
                  try
                  {
                     conn.disconnect();
                  }
                  catch (Exception de)
                  {
                  }
               }
            }
         }
      }      
      
      /**
       * Discards incoming bytes until the stream has stayed quiet for about a second.
       */
      void purge(InputStream is)
      {
         try
         {
            // Polls every 50 ms, and only empty polls count down. So 21 empty polls, about a
            // second of quiet in total, end the purge, and bytes read do not reset the count.
            int retries = 20;
            
            while (retries >= 0)
            {
               if (is.available() > 0)
               {
                  is.read();
               }
               else
               {
                  Misc.sleep(50);
                  --retries;
               }
            }
         }
         catch (IOException ioe)
         {
         }
      }

      /**
       * Waits about a second for a single response byte; returns -1 if none arrives.
       */
      int getResult(InputStream is)
      {
         // -1 stands for no reply. It is returned when nothing arrives within 21 empty polls of 50
         // ms, or when the stream throws before a byte is read.
         int nRet = -1;
         
         try
         {
            int retries = 20;
            
            while (retries >= 0)
            {
               if (is.available() > 0)
               {
                  // Only the first available byte is taken; any further bytes stay in the stream
                  // for the next read.
                  nRet = is.read();
                  break;
               }
               else
               {
                  Misc.sleep(50);
                  --retries;
               }
            }
         }
         catch (IOException ioe)
         {
         }
         
         return nRet;
      }
   }
}
