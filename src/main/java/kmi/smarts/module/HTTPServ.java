/*
 * Serves a small read-only HTTP status site for the station. onCreate opens a listening socket on
 * the configured port, and onInit starts one RxWorker, which accepts connections and drops those
 * from the loopback address or for which no local address can be chosen. Each remaining connection
 * goes to a new TxWorker thread, which inspects the first bytes of the request, replies with the
 * runtime log, the error log or a generated home page, and then disconnects. The home page links
 * and hit count use _localHost and _hits, which are written under the module's lock, and onQuit
 * closes the socket to stop accepting.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

public class HTTPServ extends SMARTSModule {

    /**
     * The single accept thread, created on the first onInit only.
     */
    private RxWorker _rxWorker = null;
    private ServerSocket _serverSocket = null;
    private String _smartsId = null;
    private String _contactLink = null;
    /**
     * Address written into home-page links; each TxWorker sets it to the address chosen for its
     * own client just before the page is built.
     */
    private String _localHost = null;
    private boolean _enableFTPLink = false;
    private boolean _enableLogLinks = false;
    private boolean _enableOSTelnetLink = false;
    private int _smartsConsolePort = 0;
    /**
     * Counts home-page builds only; log pages leave it unchanged.
     */
    private int _hits = 0;
    private int _tcpPort = 0;

    protected void onCreate() throws SMARTSException {

        // We handle shutdown properly.
        //
        setReadyForShutdown();

        // Get SMARTS ID that uniquely identifies the station
        //
        _smartsId = getHardwareConfig().getValue("SMARTSId", "Unk");

        // Get TCP Port #
        //
        _tcpPort = getConfig().getInt("TCPPort", 80);

        // Initialize dynamic parameters
        //
        rereadDynamicParameters();

        // Create Server socket
        //
        try {

            // This is only a starting value; it is replaced before each home page is built.
            _localHost = Misc.getMyOutsideIPAddress(null);

            // Queues up to 10 pending connections; the port defaults to 80.
            _serverSocket = new ServerSocket(_tcpPort, 10);

        } catch (Exception ex) {

            // A failure while resolving the address or binding the port becomes a SMARTSException
            // carrying only the message, which aborts module creation.
            throw new SMARTSException(ex.getMessage());
        }
    }

    protected void onInit() {

        // Start the worker thread
        //
        if (_rxWorker == null) {

            _rxWorker = new RxWorker(this, getName());
            _rxWorker.start();
        }
    }

    /**
     * Closes the listening socket, which ends a waiting accept and frees the port.
     */
    protected void onQuit() {

        try {
            // A failed close is ignored; waitForConnection treats the resulting accept error as
            // expected once isQuit reports true.
            _serverSocket.close();
        } catch (IOException ex) {
        }
    }

    /**
     * This method is never called.
     */
    protected final void onArrival(String ch, SMARTSData data) {

        UserMsg.error(getName() + " Unexpected call to onArrival()");
    }

    /**
     * Get the module category
     */
    public String getCategory() {

        return ("Base");
    }

    /**
     * Reread dynamic parameters
     */
    protected void rereadDynamicParameters() {

        // Called from onCreate and again by RxWorker whenever the configuration has changed, so
        // these link settings change without a restart.
        _enableFTPLink = getConfig().getBoolean("EnableFTPLink", true);
        _enableLogLinks = getConfig().getBoolean("EnableLogLinks", true);
        _enableOSTelnetLink = getConfig().getBoolean("EnableOSTelnetLink", false);
        _smartsConsolePort = getConfig().getInt("SMARTSConsolePort", 0);
        // Null when unset, which hides the Contact link.
        _contactLink = getConfig().getValue("ContactLink");
    }

    /**
     * Transmit the HTML page
     */
    private void txHTMLPage(DataConnection con, String page) {

        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // several TxWorkers may send at once.
        DateFormat dateFmt = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z");
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Last modified date
        //
        String lmDate = dateFmt.format(new Date(System.currentTimeMillis()
                - 60000));

        // Date
        //
        String date = dateFmt.format(new Date());

        // Build the header
        //
        byte[] data = page.getBytes();
        // Content-Length counts the bytes from getBytes(), the same array written below, so it
        // matches what is sent even when characters take several bytes. Last-Modified is set one
        // minute before now.
        String header = "HTTP/1.1 200 OK\r\n"
                + "Server: Examplecorp ROCK HTTPServ\r\n"
                + "Allow: GET\r\n"
                + "Date: "
                + date
                + "\r\n"
                + "Last-Modified: "
                + lmDate
                + "\r\n"
                + "Content-Length: "
                + data.length
                + "\r\n"
                + "Content-Type: text/html\r\n"
                + "\r\n";

        // Transmit
        //
        try {

            // Write out the header
            //
            con.getOutputStream().write(header.getBytes());

            // Write out the page
            //
            con.getOutputStream().write(data);

            // Flush
            //
            con.getOutputStream().flush();

            // The half-second pause delays the disconnect that TxWorker.run performs right after
            // this method returns.
            Misc.sleep(500);

        } catch (IOException ex) {

            UserMsg.error(getName() + " " + ex.getMessage());
        }
    }

    /**
     * Build a HTML page
     */
    private synchronized String getPageFromFile(File tmpFile, String title) {

        // Synchronized on the module, so one log page is built at a time and never alongside a
        // home-page build.
        StringBuffer sb = new StringBuffer(
                "<HTML>\r\n<HEAD>\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">"
                        + "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
                        + "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
                        + "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
                        + "<TITLE>");

        sb.append(title);
        sb.append("</TITLE>\r\n</HEAD>\r\n<BODY>");
        sb.append("<H2 align=\"center\">");
        sb.append(title);
        sb.append("</H2>\r\n<PRE>\r\n");

        String endTags = "</PRE>\r\n</BODY>\r\n</HTML>\r\n";

        byte[] buf = new byte[512];

        FileInputStream fis = null;

        try {
            // A missing file gives a page with the title and an empty preformatted block.
            if (tmpFile.exists()) {
                int n = 0;
                fis = new FileInputStream(tmpFile);
                // Reads in 512-byte chunks; a read of 0 loops again and -1 ends the loop.
                do {
                    n = fis.read(buf);
                    if (n <= 0) {
                        continue;
                    }
                    if (n > 0) {
                        appendHtmlText(sb, new String(buf, 0, n));
                    }
                } while (n != -1);
            }
            // Skipped when reading fails, so after an IOException the page is returned without its
            // closing tags.
            sb.append(endTags);
        } catch (IOException ex) {
            UserMsg.error(getName() + " " + ex.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                }
                ;
            }
        }
        return (sb.toString());
    }

    /**
     * Append plain text to a HTML page
     */
    private static void appendHtmlText(StringBuffer sb, String text) {

        // Escapes the five HTML-special characters so log text shows literally inside PRE, e.g.
        // a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
    }

    /**
     * Build the home page
     */
    private synchronized String getHomePage() {

        // Incremented on every home-page build, including the reloads triggered by the 60-second
        // Refresh tag below.
        _hits++;

        StringBuffer sb = new StringBuffer(
                "<HTML>\r\n<HEAD>\r\n<META http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">"
                        + "\r\n<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">\r\n"
                        + "<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">\r\n"
                        + "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"no-cache\">\r\n"
                        + "<META http-equiv=\"Refresh\" content=\"60\">\r\n"
                        + "<TITLE>");

        sb.append("Station " + _smartsId);
        sb.append("</TITLE>\r\n</HEAD>\r\n");

        sb.append("<BODY bgcolor=\"#E0E0E0\">\r\n");
        sb.append("<H2 align=\"center\">"
                + "<font color=blue>Welcome To Station </font><font color=red>"
                + _smartsId + "</font></H2>\r\n");
        sb.append("<P align=\"center\"> It's " + (new Date()).toString()
                + "</P>\r\n");
        // = = = = = = = = = = = = = = = =
        // Useful Links
        // = = = = = = = = = = = = = = = =
        //
        if (_enableFTPLink || _smartsConsolePort > 0 || _enableFTPLink
                || _enableLogLinks || _enableOSTelnetLink || _contactLink != null) {
            // The links paragraph appears only if at least one link is enabled.
            StringBuffer sb1 = new StringBuffer(
                    "<P align=\"center\">");
            if (_enableLogLinks) {
                // The links use _localHost so they carry the address picked for this client; the
                // log links use the /rtlog and /errlog paths that TxWorker recognizes.
                sb1.append("<A HREF=\"http://" + _localHost
                        + "/rtlog\">Runtime-Log</A>&nbsp;&nbsp;");
                sb1.append("<A HREF=\"http://" + _localHost
                        + "/errlog\">Error-Log</A>&nbsp;&nbsp;");
            }
            if (_enableFTPLink) {
                sb1.append("<A HREF=\"ftp://" + _localHost
                        + "/\">File-Transfer</A>&nbsp;&nbsp;");
            }
            if (_smartsConsolePort > 0) {
                // A console port of 0 or less hides the Console link.
                sb1.append("<A HREF=\"telnet://" + _localHost + ":"
                        + _smartsConsolePort + "/\">Console</A>&nbsp;&nbsp;");
            }
            if (_enableOSTelnetLink) {
                sb1.append("<A HREF=\"telnet://" + _localHost
                        + "/\">Telnet</A>&nbsp;&nbsp;");
            }
            if (_contactLink != null) {
                sb1.append("<A HREF=\"http://" + _contactLink
                        + "\">Contact</A>");
            }
            sb1.append("</P>\r\n");
            sb.append(sb1.toString());
        }

        sb.append("<HR>");
        // = = = = = = = = = = = = = = = =
        // System Info
        // = = = = = = = = = = = = = = = =
        //
        sb.append("\r\n<H3 align=\"left\"><font color=blue>System Info</font></H3>\r\n");
        sb.append("<P>\r\n");
        sb.append("System started on: "
                + new Date(RuntimeParams.getSystemStartTime()).toString()
                + "<BR>\r\n");
        sb.append("Number of channels: " + getLiveChannels() + "<BR>\r\n");
        sb.append("Events count: "
                + getPersistentConfig().getValue("EventCount", "0") + "<BR>\r\n");
        sb.append("Last trigger data time: "
                + RuntimeParams.getParams().getValue("LastTriggerTime", "N/A") + "<BR>\r\n");
        sb.append("Last event RTC: "
                + RuntimeParams.getParams().getValue("LastEventRTC", "N/A") + "<BR>\r\n");
        // The figure is Runtime.totalMemory divided by 1024, the heap currently reserved by the
        // JVM.
        sb.append("Available RAM: "
                + (Runtime.getRuntime().totalMemory() / 1024) + "K<BR>");
        sb.append("Software version: ");
        sb.append(SMARTSVersion.getSWVersionStr());
        sb.append("<BR>\r\n");
        // FIRMWARE VERSIONS
        String s = RuntimeParams.getParams().getValue(
                "FirmwareVersions", "");
        // FirmwareVersions holds entries separated by '~', each printed on its own line; e.g.
        // "A~B" gives two lines, and an empty value prints nothing.
        StringTokenizer toks = new StringTokenizer(
                s, "~");
        int ntok = toks.countTokens();
        for (int i = 0; i < ntok; i++) {
            sb.append(toks.nextToken());
            sb.append("<BR>\r\n");
        }
        sb.append("Hardware version: ");
        sb.append(SMARTSVersion.getHWVersionStr());
        sb.append("\r\n</P>\r\n");
        // = = = = = = = = = = = = = = = =
        // Data Flow Stats
        // = = = = = = = = = = = = = = = =
        //
        sb.append("<HR>\r\n");
        Parameters rtp = RuntimeParams.getParams();
        sb.append("<H3 align=\"left\"><font color=blue>Data Flow Stats</font></H3>\r\n<P>\r\n");
        sb.append("Packet arrivals: "
                + rtp.getValue("DataIntegrator.NArrivals", "N/A"));
        sb.append("<BR>\r\n");
        sb.append("Incomplete groups: "
                + rtp.getValue("DataIntegrator.NIncompleteGroups", "N/A"));
        sb.append("<BR>\r\n");
        sb.append("Missing groups: "
                + rtp.getValue("DataIntegrator.NMissingGroups", "N/A"));
        sb.append("<BR>\r\n");
        // RTCLastDataGap holds a millisecond time: the -1 default for a missing value shows N/A, 0
        // shows None, and any other value is shown as a date.
        long lngData = Misc.atol(rtp.getValue(
                "DataIntegrator.RTCLastDataGap", "-1"));
        String strStartBF;
        if (lngData == -1) {
            strStartBF = "N/A";
        } else {
            strStartBF = "None";
            if (lngData != 0) {
                strStartBF = new Date(lngData).toString();
            }
        }
        sb.append("Last data gap: " + strStartBF);
        sb.append("<BR>\r\n");
        sb.append("Last gap Ch Id: "
                + rtp.getValue("DataIntegrator.LastDataGapCh", "N/A"));
        sb.append("<BR>\r\n");
        sb.append("Groups queued: "
                + rtp.getValue("DataIntegrator.NGroupsQueued", "N/A"));
        sb.append("\r\n</P>\r\n");
        // = = = = = = = = = = = = = = = =
        // Page hit count and footer
        // = = = = = = = = = = = = = = = =
        //
        sb.append("<HR>\r\n");
        sb.append("<P align=\"center\">Page hit count: " + _hits + "</P>\r\n");
        sb.append("<P align=\"center\">Copyright (C) "
                + "<A HREF=\"http://www.examplecorp.example/\">Examplecorp</A>"
                + ", 2000-2018.  All Rights Reserved.</P>\r\n");
        sb.append("</BODY>\r\n</HTML>\r\n");

        return (sb.toString());
    }

    // Worker	- Transmit data to a client
    //
    private static class TxWorker extends Thread {

        private final HTTPServ server;
        private DataConnection _dataCon; // Current connection
        /**
         * RxWorker sets this after construction and before start, so run sees it.
         */
        private String _localHost; // Local address chosen for this client

        public TxWorker(HTTPServ parent, String name, DataConnection con) {
            super(name);
            server = parent;
            _dataCon = null;
            _dataCon = con;
        }

        public void run() {

            UserMsg.log(getName() + " HTTP request from: "
                    + _dataCon.toString());

            // Only one read of up to 256 bytes is inspected; the rest of the request is never
            // read.
            byte[] buf = new byte[256];

            try {

                // Only accept HTTP GET methods
                //
                if (_dataCon.getInputStream().read(buf) != -1) {

                    // Bytes past the read count stay zero, so a short read cannot throw here but
                    // will not equal GET.
                    String method = new String(buf, 0, 3);

                    // HTTP GET
                    //
                    if (method.equalsIgnoreCase("GET")) {

                        // The first 16 bytes cover the path in requests such as "GET /errlog
                        // HTTP/1.1", whose prefix is "GET /errlog HTTP". Any other path, e.g.
                        // /favicon.ico, receives the home page.
                        String request = new String(buf, 0, 16);

                        File tmpFile = null;

                        String page = null;

                        // Transmit the runtime log
                        //
                        if (request.indexOf("/rtlog") != -1) {
                            tmpFile = new File("SMARTSLog.txt");
                            page = server.getPageFromFile(tmpFile, "Runtime Log");
                        }
                        // Transmit the error log
                        //
                        else if (request.indexOf("/errlog") != -1) {
                            tmpFile = new File("SMARTSError.txt");
                            page = server.getPageFromFile(tmpFile, "Error Log");
                        } else {
                            // Holding the module lock across both steps stops another TxWorker
                            // from replacing _localHost before this page is built; getHomePage
                            // takes the same monitor again, which Java allows.
                            synchronized (server) {
                                server._localHost = _localHost;
                                page = server.getHomePage();
                            }
                        }

                        server.txHTMLPage(_dataCon, page);
                    } else {
                        // A non-GET method gets no response, only this warning, before the
                        // disconnect in finally.
                        UserMsg.warning(getName() + " Unknown HTTP request: "
                                + method);
                    }
                }

            } catch (IOException ex) {

                UserMsg.error(getName() + " (Tx) " + ex.getMessage());

            } finally {

                // Disconnect
                //
                _dataCon.disconnect();

            }

        }

    }

    // Worker	- Receive data from client
    //
    private static class RxWorker extends Thread {

        private final HTTPServ server;

        public RxWorker(HTTPServ parent, String name) {
            super(name);
            server = parent;

        }

        /**
         * The loop runs until the module quits. While the module is disabled
         * it only sleeps and accepts nothing.
         */
        public void run() {

            DataConnection con = null;

            // When the module is disabled, this loop only sleeps and checks for quit; nothing is
            // accepted.
            while (true) {

                // Controlled by the main thread
                //
                if (!server.isEnabled()) {

                    if (server.isQuit()) {

                        break;
                    }
                    Misc.sleep(1000);
                    continue;
                }

                // Wait for connection
                //
                con = waitForConnection();

                // waitForConnection returns null only when the module is quitting, which ends this
                // thread.
                if (con == null) {

                    break;
                }

                // Re-read the dynamic params
                //
                if (server.isConfigChanged()) {

                    // Checked once per accepted connection, so changed settings apply from this
                    // request on.
                    server.rereadDynamicParameters();
                }

                // Get remote host addr from the SimpleSocket connection string
                //
                String remoteHostAddr = "";
                // The cast holds because waitForConnection only creates SimpleSocket objects. The
                // first whitespace-separated token of the remote-address string is taken as the
                // client address.
                String conStr = ((SimpleSocket) con).getRemoteAddressString();
                StringTokenizer tok = new StringTokenizer(conStr);
                if (tok.hasMoreTokens()) {
                    remoteHostAddr = tok.nextToken();
                }

                // Reject requests from the loopback address
                //
                if (remoteHostAddr.equals("127.0.0.1")) {

                    if (server.isDebugMask(1)) {

                        UserMsg.debug(getName()
                                + " Rejected HTTP request from: "
                                + remoteHostAddr);
                    }
                    // Loopback clients are closed without any response.
                    con.disconnect();
                    con = null;
                    continue;
                }

                // Determine the correct host addr to use
                //
                String localHost = Misc
                        .determineIPAddresstoUse(remoteHostAddr);

                // Validate the local host address
                //
                if (localHost == null) {

                    // A client for which no local address can be determined is also closed
                    // unanswered, since the page links need that address.
                    if (server.isDebugMask(1)) {

                        UserMsg.debug(getName()
                                + " Rejected HTTP request from: "
                                + remoteHostAddr);
                    }
                    con.disconnect();
                    con = null;
                    continue;
                }

                // Create the transmitter worker thread
                //
                TxWorker txWorker = new TxWorker(server, getName(), con);
                // Set before start so the new thread reads it from its first instruction.
                txWorker._localHost = localHost;

                // Transmit
                //
                txWorker.start();

                // The 100 ms pause after each start limits accepting to about ten connections per
                // second.
                Misc.sleep(100);
            }
        }

        private DataConnection waitForConnection() {

            DataConnection con = null;

            // Returns null once isQuit is true, whether on entry, after a client arrived or after
            // a failed wait.
            while (!server.isQuit()) {

                try {

                    con = new SimpleSocket(server._serverSocket);

                    // The wait for a client happens here; a quit noticed after it returns drops
                    // that connection and yields null.
                    con.connect();

                    if (server.isQuit()) {

                        con.disconnect();
                        con = null;
                    }

                    break;

                } catch (Exception ex) {

                    // A failed connection is closed and retried after one second.
                    if (con != null) {

                        con.disconnect();
                        con = null;
                    }

                    // onQuit closes the socket to end the wait: no error then
                    if (!server.isQuit())
                        UserMsg.error(getName() + " (Rx) " + ex.getMessage());
                    Misc.sleep(1000);
                }
            }

            return (con);
        }
    }
}
