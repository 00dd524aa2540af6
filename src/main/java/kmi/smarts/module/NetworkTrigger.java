/*
 * Links this unit's trigger events with peer units over UDP discovery broadcasts and line-based
 * TCP messages. onCreate and rereadDynamicParameters load the configuration, and onInit starts a
 * master thread, an optional discovery thread, an arrival thread, a netstat monitor and a TCP
 * server. The discovery thread records peers that broadcast on the discovery port, and the master
 * thread rebuilds one CTWorker per included, non-excluded address. Arrived data queued by
 * onArrival and broadcast commands set shared flags and wake each worker's write thread, which
 * sends Triggered, SNSCAL or KeepAlive lines; each read thread turns received lines into NWTRI or
 * SNSCAL broadcasts. NWRestartThread stops these threads, resets the shared state and starts them
 * again.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ByteUtil;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * Network trigger support for SMARTS units.
 */
public class NetworkTrigger extends SMARTSModule {

    /**
     * Read once in onCreate from "Discovery"; when false, no DiscoveryThread is started, so
     * workers exist only for addresses listed in the Include keys.
     */
    private boolean _discovery = true;
    /**
     * When true, write workers send no Triggered or SNSCAL lines, but they still send keep-alives,
     * and the read workers still act on incoming lines.
     */
    private boolean _slave = false;
    /**
     * Gates both sending SNSCAL lines to peers and acting on SNSCAL lines received from them.
     */
    private boolean _sendFTSRT = true;

    /**
     * UDP port used both to send and to receive discovery broadcasts; the TCP port below is where
     * the server listens and where read and write workers connect to peers.
     */
    private int _discoveryPort = 9010;
    private int _triggerPort = 9011;
    /**
     * Value from the last received Triggered line; MasterThread sends it as Argv1 of an NWTRI
     * broadcast and then resets it to 1.
     */
    private int _externalTriggerTime = 1;
    /**
     * Window from the last KBTRI broadcast; -1 means none is pending. arrivalHandler passes it to
     * the workers on the next trigger and resets it.
     */
    private int _kbTriggerSecs = -1;
    /**
     * Absolute time in milliseconds before which keyboard triggers are not forwarded; set after an
     * SNSCAL pass, 0 means no holdoff.
     */
    private long _kbTriggerHoldoff = 0;
    /**
     * Holdoff duration in milliseconds, from the "Holdoff" key given in seconds.
     */
    private long _triggerHoldoff = 0;

    /**
     * Thread references start as null; nwThreadInitialization starts a thread only while its field
     * is null, and NWRestartThread sets them back to null.
     */
    private MasterThread _master = null;
    private DiscoveryThread _discThread = null;
    private ArrivalThread _arrivalThread = null;
    private TCPServer _tcpServer = null;
    private NWRestartThread _restarterThread = null;
    private NetstatThread _netstatThread = null;
    private Thread _tcpThread = null; // TCPServer

    /**
     * Queue filled by onArrival and drained from the front by ArrivalThread.
     */
    private Vector _dataVector = new Vector();

    /**
     * Set by a ReadWorker when a peer sends Triggered; MasterThread broadcasts NWTRI on its next
     * pass and clears it.
     */
    private boolean _externalTrigger = false;
    /**
     * Set in arrivalHandler, or cleared by an SNSCAL broadcast, and read by every write worker
     * after it is woken to decide which Triggered line to send.
     */
    private boolean _keyboardTrigger = false;
    private boolean _localTrigger = false;
    private boolean _reconfigure = false; // list of FTS has changed

    /**
     * Non-null makes each woken write worker send an SNSCAL line; set by an SNSCAL broadcast and
     * cleared at the start of arrivalHandler.
     */
    private String _snscalType = null;
    /**
     * Set by a ReadWorker just before it rebroadcasts a received SNSCAL, so onBroadcast does not
     * wake the workers and send the request back out; onBroadcast clears it.
     */
    private boolean _recursiveSNSCAL = false;

    /**
     * Addresses from Include1..Include4, merged with discovered addresses by MasterThread; workers
     * are built from this list minus _excluded.
     */
    private Vector _included = null;
    private Vector _excluded = null;
    /**
     * Addresses found by discovery and not already included; reset whenever the dynamic parameters
     * are reread.
     */
    private Vector _discovered = new Vector();
    /**
     * Current CTWorker list; null while none have been built.
     */
    private Vector _workers = null;

    private String _moduleName = null;
    private String _broadcast = null;
    private long _nwDefer = 0; // time until which network triggering is deferred

    /**
     * Only switches debug logging of keep-alives sent and received; keep-alives are sent either
     * way.
     */
    private boolean _keepAliveMessages = false;

    private static long TIME_BUFFER = 1000;
    /**
     * Default "Holdoff" in seconds; 60 becomes 60000 ms in rereadDynamicParameters.
     */
    private static long KBTRI_HOLDOFF_TIME = 60;

    /**
     * The netstat thread switches on the literals 1 and 2, which match these values.
     */
    private final int NS_POLLING = 1;
    private final int NS_LONGCHECK = 2;
    private final long NETSTAT_POLL_INTERVAL = 300000; // 5 minutes
    private final long NETSTAT_WAIT_RECOVERY = 600000; // 10 minutes
    private final long NETSTAT_SHORT_POLL = 60000; // 1 minute
    private final long NETSTAT_LOOP_INTERVAL = 10000; // 10 seconds


    /**
     * Handed to the TCPServer; as an inner class it reads this module's _workers when a connection
     * arrives.
     */
    private TCPServiceProvider _serviceProvider = new ServiceStarter();

    /**
     * Keep alive interval in seconds
     */
    static final int KEEPALIVE_INTERVAL = 300;


    /**
     * Reads the configuration when the module is created.
     */
    @Override
    protected void onCreate() throws SMARTSException {
	setReadyForShutdown();

	// Cached name used as the prefix of every log line.
	_moduleName = getName();

	// read unchanging configuration params
	_discovery  = getConfig().getBoolean("Discovery", true);
	// The ports are read only here; rereadDynamicParameters and the restart thread keep the
	// existing values.
	_discoveryPort  = getConfig().getInt("DPort", 9010);
	_triggerPort  = getConfig().getInt("TPort", 9011);

	// read the network reconfig
	rereadDynamicParameters();
    }


    /**
     * Used for init and reinit
     */
    @Override
    protected void onInit() {
	// Because each thread is started only when its field is null, a repeated init leaves running
	// threads alone and only starts the missing ones.
	nwThreadInitialization();
    }


    /**
     * Start up all the threads.  Designed so that can restart
     * without complaint or undo effects.
     */
    protected void nwThreadInitialization() {

	if (isDebugMask(1))	{
	    UserMsg.debug(_moduleName + ": Starting network trigger threads");
	}

	if (_master == null)
            {
		_master = new MasterThread(this);
		_master.start();
            }

	// With discovery disabled, the field stays null and the restart thread skips quitting it.
	if (_discovery && _discThread == null)
            {
		_discThread = new DiscoveryThread(this);
		_discThread.start();
            }

	if (_arrivalThread == null)
            {
		_arrivalThread = new ArrivalThread(this);
		_arrivalThread.start();
            }

	if (_netstatThread == null) {
	    _netstatThread = new NetstatThread(this);
	    _netstatThread.start();
	}

        if (_tcpServer == null)
            {
		// The server runs on its own thread and passes each accepted connection to ServiceStarter,
		// which pairs it with the worker for that peer.
		_tcpServer = new TCPServer(_serviceProvider, _triggerPort);
		_tcpThread = new Thread(_tcpServer);
		_tcpThread.start();
            }

        // reset the network defer time
	RuntimeParams.getParams().setValue("NWDefer", "0");
    }


    /**
     * Rereading config options
     */
    protected void rereadDynamicParameters() {
	// Reread on every configuration change, so a unit can switch between sending and not sending
	// triggers without a restart.
	_slave  = getConfig().getBoolean("Slave", false);

	// The lists are rebuilt from scratch, so addresses merged in from earlier discovery disappear
	// from _included and _discovered until those peers broadcast again.
	_included = new Vector();
        _excluded = new Vector();

	_discovered = new Vector();
        String cs = null;
	for (int i=1; i<=4; i++) {

            cs = "Include"+i;
            String val = getConfig().getValue(cs);
            if (val != null) {
                StringTokenizer stk = new StringTokenizer(val);
                while (stk.hasMoreTokens())
                    _included.add(stk.nextToken());
            }

            cs = "Exclude"+i;
            val = getConfig().getValue(cs);
            if (val != null) {
                StringTokenizer stk = new StringTokenizer(val);
                while (stk.hasMoreTokens())
                    _excluded.add(stk.nextToken());
            }
        }

	cs = "NetworkTriggerVotes";
        // Defaults to 1 and is published to RuntimeParams as a string.
        int vr = getConfig().getInt(cs, 1);
	RuntimeParams.setParam(cs, ""+vr);

	_broadcast = getConfig().getValue("Broadcast");
	_sendFTSRT  = getConfig().getBoolean("SendFTSRT", true);
	// Example: Holdoff = 30 gives 30000 ms; with no key, the 60 s default gives 60000 ms.
	_triggerHoldoff = getConfig().getLong("Holdoff", KBTRI_HOLDOFF_TIME) * 1000;

	// flag the main thread to reconfigure
	_reconfigure = true;
    }


    /**
     * Restart the network trigger threads
     */
    protected void networkTriggerRestart() {
	// Each call starts a separate restart thread and overwrites the field with the newest one.
	_restarterThread = new NWRestartThread(this);
	_restarterThread.start();
    }


    /**
     * Queues arrived data for the arrival handler thread.
     */
    @Override
    protected void onArrival(String unitName, SMARTSData data) {
	// Only queues, so the caller never blocks on arrivalHandler's wait for busy workers.
	_dataVector.add(data);
    }


    /**
     * Examine an arrived report and determined what to do next
     */
    void arrivalHandler(SMARTSData sd) {

	// wait for the workers to be available
        boolean available = false;
        // Polls every 500 ms until every worker reports sleeping, meaning its write thread is idle
        // or absent. With an empty worker list, available becomes true at once; with a null list,
        // the loop is skipped and the method returns without acting.
        while (_workers != null) {
            available = true;
            for (int i=0; i<_workers.size(); i++) {
                boolean sleeping = ((CTWorker)(_workers.get(i))).sleeping();
                if (! sleeping) {
                    available = false;
                    break;
                }
            }
            if (available) break;
            Misc.sleep(500);
        }

	// no workers, nothing to do
	if (! available)
	    return;

	// a local trigger is a trigger that did not come from the network
	_localTrigger = SDManipulator.isTriggered(sd) && ! SDManipulator.isNwTriggered(sd);

	// Keyboard triggers are tracked separately, because write workers send them with a window and
	// only after the holdoff has passed.
	_keyboardTrigger = SDManipulator.isKbTriggered(sd);

	// Cleared so that waking the workers for this trigger does not repeat an earlier SNSCAL
	// request.
	_snscalType = null;

	if (isDebugMask(1)) {
	    UserMsg.debug(_moduleName + ": NWTrigger from Voter: " +
			  SDManipulator.isTriggered(sd) + " " +
			  SDManipulator.isNwTriggered(sd) + " " +
			  SDManipulator.isKbTriggered(sd));
	}

	// only pass triggers on while no SRT is being performed
	int performsrt = RuntimeParams.getParams().getInt("PerformSRT", 0);
	// Triggers are forwarded only while PerformSRT is 0 or missing.
	if (performsrt == 0) {
	    // Example: a KBTRI broadcast with Argv1 5 sets _kbTriggerSecs to 5; the next
	    // keyboard-triggered arrival hands 5 to each worker, which writes "Triggered=5", and the
	    // field returns to -1.
	    if ((_keyboardTrigger || _localTrigger) && _workers != null) {
		for (int i=0; i<_workers.size(); i++) {
		    ((CTWorker)_workers.get(i)).wake(_kbTriggerSecs);
		}
		_kbTriggerSecs = -1;
	    }
	}
    }


    /**
     * Handles the broadcast commands for the network trigger.
     */
    @Override
    protected void onBroadcast(Parameters args) {

	// A missing Argv0 becomes "", which matches no command.
	String cmd = args.getValue("Argv0", "");

	// Start the sequence here
	if (cmd.equalsIgnoreCase("KBTRI")) {
	    int WINDOW = 1;
	    // Without Argv1, the window defaults to 1 s; the value waits here until the next arrival
	    // is handled.
	    _kbTriggerSecs = args.getInt("Argv1", WINDOW);
	    if (isDebugMask(1)) {
		UserMsg.debug(_moduleName + ": Received KBTRI broadcast: " +
		    _kbTriggerSecs);
	    }
	}

	if (cmd.equalsIgnoreCase("SNSCAL"))
	    {
		// A true flag means this SNSCAL was rebroadcast by a ReadWorker, so the workers are not
		// woken and the request does not bounce back to the peers. The flag is cleared in either
		// case.
		if (! _recursiveSNSCAL) {
		    _snscalType = args.getValue("Argv1", "0");

		    // dont wake the trigger unit if we're not performing SRTs
		    int performsrt = RuntimeParams.getParams().getInt("PerformSRT", 0);
		    if (performsrt == 0) {
			// Clearing both trigger flags makes the woken workers send only the SNSCAL line and
			// not a stale Triggered line.
			_localTrigger = false;
			_keyboardTrigger = false;
			if (_workers != null) {
			    for (int i=0; i<_workers.size(); i++) {
				((CTWorker)_workers.get(i)).wake();
			    }
			}
		    }
		}

		_recursiveSNSCAL = false;

	    }

	if (cmd.equalsIgnoreCase("NWDEFER"))
	    {
		// defer network triggering for the given number of seconds
		int delay = Misc.atoi(args.getValue("Argv1", "0"));
		// Example: Argv1 "30" at time T sets _nwDefer to T + 30000; zero or negative clears the
		// defer.
		if (delay > 0)
		    _nwDefer = System.currentTimeMillis() + (delay*1000);
		else
		    _nwDefer = 0;
		// Published as milliseconds since the epoch, or "0" when off.
		RuntimeParams.getParams().setValue("NWDefer", ""+_nwDefer);
	    }

	if (cmd.equalsIgnoreCase("NWKEEPALIVE")) {
	    int kp = Misc.atoi(args.getValue("Argv1", "0"));
	    // Any nonzero Argv1 turns keep-alive logging on; 0 or a missing value turns it off.
	    _keepAliveMessages = kp == 0? false : true;
	}

	if (cmd.equalsIgnoreCase("NWTRIGRESTART"))
	    {
		// The restart runs on its own thread because it sleeps for several seconds while the
		// threads stop.
		networkTriggerRestart();
	    }
    }

    /**
     * Used to catalogue the module in some intelligent way
     */
    @Override
    public String getCategory() { return "Interconnect"; }



    ////////////////////////////////////////////////////////
    //              internal Java classes


    /**
     * Discover units and add them to discovery lists
     */
    private static class DiscoveryThread extends Thread {

	/**
	 * Each of the five broadcasts in a burst is followed by up to 10 s of listening, and then the
	 * thread listens for 30 s before the next burst.
	 */
	final int SHORT_TIME = 10000;
	final int LONG_TIME = 30000;

	final int MAGIC_SIG = 0x4B4D493A; // "KMI:"

	/**
	 * One socket, bound to the discovery port, both sends the broadcasts and receives those from
	 * peers, including this unit's own.
	 */
	DatagramSocket udpSocket;
	String _localHost = "unknown";
	boolean _exit = false;

        private final NetworkTrigger trigger;

        private DiscoveryThread(NetworkTrigger trigger) {
            this.trigger = trigger;
        }

	public void run() {

	    try {
		// On failure, _localHost stays "unknown", which has no dot, so the thread ends without
		// broadcasting.
		_localHost = Misc.getMyInsideIPAddress(true);
	    } catch (Exception e){ }

            int index = _localHost.lastIndexOf(".");
            if (index > 0) {
                String bcast = _localHost.substring(0, index) + ".255";
		if (trigger._broadcast!=null)
		    bcast = trigger._broadcast;
		try {
		    // If the port cannot be bound, the thread logs the error and ends, and no units are
		    // discovered.
		    udpSocket = new DatagramSocket(trigger._discoveryPort);
		} catch (IOException ioe) {
		    UserMsg.error(trigger._moduleName + "(disc): " + ioe.toString());
		    return;
		}

		while (! _exit) {

		    boolean changed = false;

		    // broadcast several times within a short space of time
		    int BROADCASTS = 5;
		    // Any packet ends the 10 s wait early, so a burst can take much less than 50 s.
		    for (int i=0; i<BROADCASTS && ! _exit;i++) {

			try {

			    String str = "KMI:" + _localHost;
			    DatagramPacket dp = new DatagramPacket(str.getBytes(), str.length());
			    dp.setAddress(InetAddress.getByName(bcast));
			    dp.setPort(trigger._discoveryPort);
			    udpSocket.send(dp);

			} catch (IOException ioe) {
			    UserMsg.error(trigger._moduleName + "(bro): " + ioe.toString());
			}

			// Only an address not seen before counts; the reconfigure flag is raised once, after
			// the whole burst.
			if (waitForNewUnitReport(SHORT_TIME))
			    {
				changed = true;
				if (trigger.isDebugMask(4)) {
				    UserMsg.debug(trigger._moduleName + ": NWT reconfig requested");
				}
			    }
		    }

		    if (changed)
			trigger._reconfigure = true;

		    if (trigger.isDebugMask(4)) {
			UserMsg.debug(trigger._moduleName + ": Broadcast myself as " + _localHost);
			for (int i=0; i<trigger._discovered.size(); i++) {
			    UserMsg.debug(trigger._moduleName + ":  Know about " + ((String)trigger._discovered.get(i)));
			}
		    }

                    // Each receive may time out after up to 30 s. Packets from known units return
                    // false and listening continues until endTime, while the first new unit ends
                    // the wait early and starts the next burst.
                    long endTime = System.currentTimeMillis() + LONG_TIME;

		    while (! _exit && endTime > System.currentTimeMillis())
			if (waitForNewUnitReport(LONG_TIME))
			    {
				trigger._reconfigure = true;
				break;
			    }
		}
		// Reached only after _exit is set; quit closes the socket too.
		udpSocket.close();
            }
	}

	/**
	 * Quit the thread using cooperative procedures
	 */
	public void quit() {
	    // Closing the socket makes a blocked receive throw; waitForNewUnitReport swallows that and
	    // returns false, so the loops can see _exit.
	    _exit = true;
	    if (udpSocket != null)
		udpSocket.close();
	}


	/**
	 * Waits a maximum time for a new unit report
	 */
	boolean waitForNewUnitReport(int max_time) {

	    // Datagrams longer than 512 bytes are truncated; only the first four bytes and the sender
	    // address are used.
	    byte [] data = new byte[512];
	    try {
		DatagramPacket dp = new DatagramPacket(data, data.length);
		// When the timeout expires, receive throws SocketTimeoutException, an IOException, so the
		// method returns false.
		udpSocket.setSoTimeout(max_time);
		udpSocket.receive(dp);

		// The peer address comes from the datagram's sender and not from the text after the
		// signature.
		String address = dp.getAddress().getHostAddress();

		// not this unit?
		if (_localHost.equals(address) || (! testMagic(dp)))
		    return false;

		// already tagged as "must have"
		boolean found = false;
		// Addresses already in _included are skipped, because the master thread builds workers
		// from that list anyway.
		for (int i=0; i<trigger._included.size(); i++)
                    if (address.equals((String)trigger._included.get(i)))
                        {
			    found = true;
			    break;
                        }
		if (found)
		    return false;

		// previously detected?
		found = false;
		for (int i=0; i<trigger._discovered.size(); i++)
                    if (address.equals((String)trigger._discovered.get(i)))
                        {
                            found = true;
			    break;
                        }
		if (found)
		    return false;

		// we have a new FTS
		String str = "Network Trigger discovery: "+address+
		    " for a total of "+(trigger._discovered.size()+1)+" units";
		UserMsg.log(str);
		if (trigger.isDebugMask(2)) {
		    UserMsg.debug(str);
		}
		// Only recorded here; MasterThread merges it into _included when it next reconfigures.
		trigger._discovered.add(address);
		return true;
	    } catch (IOException ioe) {
	    }
	    return false;
	}

	/**
	 * Checks that the packet starts with the "KMI:" signature.
	 */
	public boolean testMagic(DatagramPacket dp) {
	    // Packets shorter than four bytes cannot carry the signature and are rejected.
	    if (dp.getLength() >= 4)
            {
		// The first four bytes are read as one int by ByteUtil.toInt4 and compared with MAGIC_SIG.
		int x = ByteUtil.toInt4(dp.getData(), 0);
		return MAGIC_SIG == x;
            }
	    return false;
	}

    }

    /**
     * Used to start and stop threads
     */
    private static class MasterThread extends Thread {

	boolean _exit = false;

        private final NetworkTrigger trigger;

        private MasterThread(NetworkTrigger trigger) {
            this.trigger = trigger;
        }

	public void run() {

	    // Drops any external trigger left pending from before a restart.
	    trigger._externalTrigger = false;
	    // The first keep-alive is due KEEPALIVE_INTERVAL (300 s) after start.
	    long lastKeepAlive = System.currentTimeMillis()+
		(1000L*KEEPALIVE_INTERVAL);
	    while (! _exit) {

		// A configuration change rereads the dynamic parameters, which also sets _reconfigure, so
		// the workers are rebuilt in this same pass.
		boolean ccb = trigger.isConfigChanged();
		if (ccb)
		    trigger.rereadDynamicParameters();

		if (trigger._reconfigure) {

		    // Stop the workers and give them 3 seconds to exit
                    if (trigger._workers != null) {
                        // Old workers are stopped and given 3 s to end their threads before new
                        // ones connect to the same hosts.
                        for (int i=0; i<trigger._workers.size(); i++) {
                            ((CTWorker)trigger._workers.get(i)).stop();
                        }
                        Misc.sleep(3000);
                    }

		    // reconfigure settings
		    trigger._workers = new Vector();

		    // add all discovered units to the included list
		    for (int i=0;i<trigger._discovered.size();i++)
                        {
                            String addr = (String)trigger._discovered.get(i);
                            boolean found = false;
                            for (int j=0; j<trigger._included.size(); j++)
                                if (addr.equals((String) trigger._included.get(j)))
                                    {
                                        found = true;
                                        break;
                                    }
                            if (! found)
                                trigger._included.add((String) trigger._discovered.get(i));
                        }

		    // make sure exclusions are followed
		    for (int i=0; i<trigger._included.size(); i++) {
                        String addr = (String)trigger._included.get(i);
                        boolean found = false;
                        for (int j=0; j<trigger._excluded.size(); j++)
                            if (addr.equals((String)trigger._excluded.get(j)))
                                {
                                    found = true;
                                    break;
                                }
                        if (! found)
                            trigger._workers.add(new CTWorker(trigger, addr));
                    }
		    trigger._reconfigure = false;
		}

		// At most one NWTRI broadcast per pass; if several Triggered lines arrive within a second,
		// only the last value is sent.
		if (trigger._externalTrigger)
		    {
			Parameters p = new Parameters();
			p.setValue("Argc", "2");
			p.setValue("Argv0", "NWTRI");
			p.setValue("Argv1", ""+trigger._externalTriggerTime);
			broadcast(p);
			trigger._externalTriggerTime = 1;
			trigger._externalTrigger = false;
		    }

		// periodically send a keep alive through every worker
		if (System.currentTimeMillis() > lastKeepAlive) {
		    if (trigger._workers != null) {
			for (int i=0; i<trigger._workers.size(); i++) {
			    ((CTWorker)trigger._workers.get(i)).keepAlive();
			}
		    }
		    lastKeepAlive = System.currentTimeMillis()+
			(1000L*KEEPALIVE_INTERVAL);
		}

		// The one-second pass bounds how long reconfiguration and NWTRI broadcasts wait.
		Misc.sleep(1000);
	    }

	    // Works on a local copy and clears _workers only if no other thread replaced the list
	    // during the 3 s wait.
	    Vector workers = trigger._workers;
	    if (workers != null) {
		for (int i=0; i<workers.size(); i++)
                    {
                        ((CTWorker)workers.get(i)).stop();
                    }
		Misc.sleep(3000);
		if (trigger._workers == workers)
		    trigger._workers = null;
	    }
	}

	/**
	 * Quit the thread using cooperative procedures
	 */
	public void quit() { _exit = true; }
    }




    /**
     * Hands incoming TCP/IP connections from known units to the
     * matching worker; all other connections are dropped.
     */
    class ServiceStarter
	implements TCPServiceProvider {

	/**
	 * Each peer's ReadWorker connects to this server; the accepted socket becomes the output
	 * connection of the worker whose host string equals the remote address. Connections from
	 * unknown addresses, or any connection while no workers exist, are closed.
	 */
	public void provideService(SimpleSocket sock) {

	    if (_workers != null) {
		boolean found = false;
		for (int i=0;i<_workers.size();i++) {
		    if (sock.getRemoteAddressString().equals(((CTWorker)_workers.get(i)).host())) {
			((CTWorker)_workers.get(i)).startWriteWorker(sock);
			found = true;
			break;
		    }
		}
		if (! found)
		    sock.disconnect();
	    } else {
		sock.disconnect();
	    }
	}
    }


    /**
     * Creates sockets to a single remote host.
     */
    private static class CTWorker {

        /**
         * Each worker talks to one peer over two connections: its ReadWorker opens one to the
         * peer's trigger port and reads, and its WriteWorker writes on the connection the peer
         * opened to this unit's server.
         */
        private NetworkTrigger trigger;

	private String _host = null;
	/**
	 * Cleared only by stop; both worker threads loop while it is true.
	 */
	private boolean _running = true;
	private ReadWorker _readWorker;
	private WriteWorker _writeWorker = null;
	private WriteWorker _oldWriteWorker = null;

	/**
	 * Set by keepAlive and cleared by the write thread once the KeepAlive line has been written.
	 */
	boolean _sendKeepAlive = false;

	CTWorker(NetworkTrigger trigger, String host) {
            this.trigger = trigger;
	    _host = host;
	    _readWorker = new ReadWorker(this);
	    _readWorker.start();
	}

	/**
	 * Stop the worker
	 */
	void stop() {
	    // Interrupting ends the write thread's wait on _sync; the InterruptedException is caught
	    // and the loop then sees _running false.
	    _running = false;
	    _readWorker.interrupt();
	    if (_writeWorker != null)
		_writeWorker.interrupt();
	}

	/**
	 * Start up the writeworker and run something to the FTS
	 */
	void wake(int kbtrigger) {
	    // With no write thread, meaning the peer has not connected in, the wake is dropped and
	    // nothing is sent to that peer.
	    if (_writeWorker != null) {
		_writeWorker.kbTriggerSecs(kbtrigger);
		_writeWorker.wake();
	    }
	}

	/**
	 * Start the writeworker without passing on keyboard
	 * trigger seconds
	 */
	void wake() {
	    if (_writeWorker != null) {
		_writeWorker.wake();
	    }
	}

	/**
	 * See whether the worker is available
	 */
	boolean sleeping() {
	    // A worker without a write thread counts as idle, so arrivalHandler does not wait on peers
	    // that never connected.
	    if (_writeWorker != null)
		return _writeWorker.sleeping();
	    return true;
	}

	/**
	 * Returns the host to which the worker is connected
	 */
	String host() {
	    return _host;
	}

	/**
	 * Set a keep alive transmission
	 */
	void keepAlive() {
	    _sendKeepAlive = true;
	    wake();
	}

	/**
	 * Start the write worker
	 */
	void startWriteWorker(SimpleSocket sock) {
	    // An existing writer is aborted and given 2 s to stop before the newly accepted socket
	    // gets its own writer.
	    if (_writeWorker != null) {
		_oldWriteWorker = _writeWorker;
		_oldWriteWorker.abort();
		Misc.sleep(2000);
	    }
	    _writeWorker = new WriteWorker(this, sock);
	    _writeWorker.start();
	}


        private static class WriteWorker extends Thread {

            private final CTWorker worker;

	    private SimpleSocket _outputCon = null;
	    private boolean _writeAbort = false;
	    /**
	     * True only while the thread waits on _sync; arrivalHandler treats that state as idle.
	     */
	    private boolean _sleeping = false;
	    private Object _sync = new Object();

	    /**
	     * Window for a keyboard trigger, consumed by the next trigger pass; -1 means none was
	     * given.
	     */
	    private int _wwKbTriggerSecs = -1;

	    WriteWorker(CTWorker ctworker, SimpleSocket sock) {
                worker = ctworker;
		_outputCon = sock;
	    }

	    /**
	     * Quit the thread using cooperative procedures
	     */
	    public void abort() {
		// Setting the flag before waking lets the loop exit at its next check, without sending
		// anything more.
		_writeAbort = true;

		// cause it to drop through to the exit loop
		wake();
	    }

	    /**
	     * Cause the worker thread to return to work.
	     */
	    public void wake() {
		// Clearing _sleeping here, before the thread runs, lets arrivalHandler see the worker as
		// busy right away.
		synchronized(_sync) {
		    _sleeping = false;
		    _sync.notify();
		}
	    }

	    /**
	     * See whether the worker is available
	     */
	    public boolean sleeping() {
		return _sleeping;
	    }

	    /**
	     * Allows the state machines to inform the thread of the
	     * keyboard trigger the moment it occurrs.
	     */
	    public void kbTriggerSecs(int secs) {
		_wwKbTriggerSecs = secs;
	    }


	    /**
	     * Each pass sends whatever is pending and then waits; the first pass runs at start without
	     * a wake, and the stored window is -1 until a trigger wake sets it.
	     */
	    public void run() {

		while (worker._running && ! _writeAbort)
		    {

			try {
			    // handles the case where the output
			    // connection is not yet created
			    if (_outputCon == null) {
				_outputCon = new SimpleSocket(worker._host, worker.trigger._triggerPort);
				UserMsg.info(worker.trigger._moduleName + "(out): Socket recreated to " + worker._host);
			    }

			    // A dropped connection is closed, then retried after 2 s; a failed connect throws
			    // into the catch below.
			    if (! _outputCon.isConnected()) {
				_outputCon.disconnect();
				Misc.sleep(2000);
				UserMsg.info(worker.trigger._moduleName + "(out): Reconnecting to " + worker._host);
				_outputCon.connect();
				UserMsg.info(worker.trigger._moduleName + "(out): Reconnected to " + worker._host);
			    }

			    if (worker._sendKeepAlive) {
				if (worker.trigger._keepAliveMessages) {
				    String msg = worker.trigger._moduleName + ": Sent KeepAlive to " + worker._host + " at rtc " + System.currentTimeMillis();
				    UserMsg.debug(msg);
				}
				String out = "KeepAlive=1\n";
				_outputCon.getOutputStream().write(out.getBytes());
				worker._sendKeepAlive = false;
			    }

			    String msg = null;

			    // see if the network defer is on
			    boolean nwDeferEnabled = false;
			    // Example: NWDEFER 30 at T sets _nwDefer to T + 30000, so a wake at T + 10000 logs
			    // the message and sends no trigger or SNSCAL line.
			    if (worker.trigger._nwDefer != 0 && worker.trigger._nwDefer >= System.currentTimeMillis())
				nwDeferEnabled = true;


			    if (nwDeferEnabled)
				{
				    msg = "Network Triggering temporarily disabled";
				    UserMsg.log(msg);
				    if (worker.trigger.isDebugMask(2)) {
					UserMsg.debug(msg);
				    }
				}
			    else {

				// A local trigger sends "Triggered=1". A keyboard trigger sends its window, but
				// only once _kbTriggerHoldoff has passed; for example, an SNSCAL at T with a 60 s
				// holdoff blocks keyboard triggers until T + 60000.
				if (worker.trigger._keyboardTrigger || worker.trigger._localTrigger)
				    {
					if (! worker.trigger._slave)
					    {
						if (! worker.trigger._keyboardTrigger)
						    {
							if (worker.trigger.isDebugMask(2)) {
							    UserMsg.debug(worker.trigger._moduleName + ": Sent Network Trigger Request to " + worker._host + " at rtc " + System.currentTimeMillis());
							    UserMsg.debug(worker.trigger._moduleName + ": Trigger type " + worker.trigger._keyboardTrigger + "," + worker.trigger._localTrigger + "," + _wwKbTriggerSecs);
							}
							msg = "Triggered=1\n";
							_outputCon.getOutputStream().write(msg.getBytes());
						    }
						else if (worker.trigger._kbTriggerHoldoff < System.currentTimeMillis())
						    {
							if (worker.trigger.isDebugMask(2)) {
							    UserMsg.debug(worker.trigger._moduleName + ": Sent Network Keyboard Trigger Request to " + worker._host + " at rtc " + System.currentTimeMillis());
							    UserMsg.debug(worker.trigger._moduleName + ": Trigger type " + worker.trigger._keyboardTrigger + "," + worker.trigger._localTrigger + "," + _wwKbTriggerSecs);
							}
							msg = "Triggered="+_wwKbTriggerSecs+"\n";
							_outputCon.getOutputStream().write(msg.getBytes());
						    }
					    }
					// The window is used once, whether or not a line was sent.
					_wwKbTriggerSecs = -1;
				    }

				if (worker.trigger._snscalType != null && ! worker.trigger._slave)
				    {
					if (worker.trigger._sendFTSRT) {
						if (worker.trigger.isDebugMask(2))
							UserMsg.debug(worker.trigger._moduleName + ": Sent SNSCAL Request to " + worker._host + " at rtc " + System.currentTimeMillis());
						msg = "SNSCAL="+worker.trigger._snscalType+"\n";
						_outputCon.getOutputStream().write(msg.getBytes());
					}

					// want no network triggers, reset the
					// holdoff counter
					worker.trigger._kbTriggerHoldoff = System.currentTimeMillis() + worker.trigger._triggerHoldoff;
					_wwKbTriggerSecs = -1;
				    }
				// Any non-deferred pass ends the defer and publishes 0.
				worker.trigger._nwDefer = 0;
				RuntimeParams.getParams().setValue("NWDefer", ""+worker.trigger._nwDefer);
			    }

			} catch (Exception e) {
			    UserMsg.info(worker.trigger._moduleName + "(out): " + e.toString());
			    if (_outputCon != null)
				_outputCon.disconnect();
			    _outputCon = null;
			    continue;
			}

			// wait to be awakened within thread loop
			// so no messages get anywhere without cause
			synchronized(_sync) {
			    try {
				_sleeping = true;
				_sync.wait();
				_sleeping = false;
			    } catch (InterruptedException ie) { }
			}
		    }
		if (_outputCon != null)
                    {
			_outputCon.disconnect();
			_outputCon = null;
                    }

		// With the field null, wake does nothing and sleeping reports true until a new connection
		// arrives.
		worker._writeWorker = null;
	    }
	}

        private static class ReadWorker extends Thread {

            private final CTWorker worker;

            private ReadWorker(CTWorker worker) {
                this.worker = worker;
            }

            public void run() {

                DataConnection socket = null;
                BufferedReader br = null;

                while (worker._running) {

                    // The read side always opens its own connection to the peer's trigger port.
                    if (socket == null) {
                        socket = new SimpleSocket(worker._host, worker.trigger._triggerPort);
                        UserMsg.info(worker.trigger._moduleName + "(in): Socket recreated to " + worker._host);
                    }

                    try {

                        // build up the connection when it is not connected
                        if (! socket.isConnected()) {
                            socket.disconnect();
                            Misc.sleep(2000);
                            UserMsg.info(worker.trigger._moduleName + "(in): Reconnecting to " + worker._host);
                            socket.connect();
                            UserMsg.info(worker.trigger._moduleName + "(in): Reconnected to " + worker._host);
                            br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        }

                        // receive notice of an incoming trigger
                        String line;
                        // Blocks reading lines until the peer closes the stream; the outer loop
                        // then pauses 1 s and checks the connection again.
                        while ((line = br.readLine()) != null) {
                            // Only lines with exactly two '='-separated tokens count; for example,
                            // "Triggered=5" gives key Triggered and value 5, while "SNSCAL="
                            // yields one token and is ignored.
                            StringTokenizer st = new StringTokenizer(line,
                                                                     "=");
                            if (st.countTokens() == 2) {
                                String key = st.nextToken();
                                String value = st.nextToken();
                                if (key.equals("Triggered")) {
                                    if (worker.trigger.isDebugMask(1))
                                        UserMsg.debug(worker.trigger._moduleName + ": Received Network Trigger from " + worker._host + " at rtc " + System.currentTimeMillis());

                                    // MasterThread turns this into an NWTRI broadcast within about
                                    // a second.
                                    worker.trigger._externalTriggerTime = Misc.atoi(value);
                                    worker.trigger._externalTrigger = true;
                                }

                                // cause the unit to attempt to perform an SRT
                                if (key.equals("SNSCAL") && worker.trigger._sendFTSRT) {
                                    if (worker.trigger.isDebugMask(1))
                                        UserMsg.debug(worker.trigger._moduleName + ": Received SNSCAL request from " + worker._host + " at rtc " + System.currentTimeMillis());

                                    // Setting the flag before broadcasting keeps onBroadcast from
                                    // sending the SNSCAL back to the peers.
                                    worker.trigger._recursiveSNSCAL = true;
                                    Parameters p = new Parameters();
                                    p.setValue("Argc", "2");
                                    p.setValue("Argv0", "SNSCAL");
                                    p.setValue("Argv1", value);
                                    broadcast(p);
                                }

                                // got a keep alive from the client...
                                if (key.equals("KeepAlive") && worker.trigger._keepAliveMessages) {
                                    String msg = worker.trigger._moduleName + ": KeepAlive from " + worker._host + " at rtc " + System.currentTimeMillis();
                                    UserMsg.debug(msg);
                                }
                            }
                        }

                    } catch (IOException ioe) {
                        // On an I/O error, the connection is closed and forgotten, and the thread
                        // waits 5 s, plus the 1 s below, before reconnecting.
                        if (socket != null) {
                            UserMsg.info(worker.trigger._moduleName + "(in1): " +
                                    ioe.toString());
                            socket.disconnect();
                            socket = null;
                            br = null;
                        }
                        Misc.sleep(5000);
                    } catch (Exception e2) {
                        UserMsg.info(worker.trigger._moduleName + "(in2): " +
                                      e2.toString());
                        // Other exceptions drop the socket and reader so the next pass creates a
                        // new socket.
                        socket = null;
                        br = null;
                    }

                    Misc.sleep(1000);
                }

                if (socket != null) {
                    socket.disconnect();
                    socket = null;
                    br = null;
                }
            }
        }
    }


    /**
     * Passes the queued arrived data to the arrival handler.
     */
    protected static class ArrivalThread extends Thread
    {
	boolean _exit = false;
        private final NetworkTrigger trigger;
        protected ArrivalThread(NetworkTrigger trigger) {
            this.trigger = trigger;
        }
	public void run() {
	    // Runs until quit is called or shutdown is pending.
	    while ((! _exit) && (! isShutdownPending())) {
		// While the module is disabled, arrivals stay queued and are handled once it is enabled
		// again.
		if (trigger.isEnabled())
		    while (trigger._dataVector.size() > 0)
                        {
                            // The front item is handled first, which may block while the workers
                            // are busy, and removed only afterwards, and only if the queue is not
                            // empty.
                            SMARTSData sd = (SMARTSData)trigger._dataVector.elementAt(0);
                            trigger.arrivalHandler(sd);
                            if (trigger._dataVector.size() > 0)
                                trigger._dataVector.removeElementAt(0);
                        }
		Misc.sleep(100);
	    }
	}
	public void quit() {
	    _exit = true;
	}
    }

    /**
     * This NetworkTrigger thread monitors the connections available
     * via "netstat" and restarts the network trigger threads when
     * no established connection on the trigger port shows up.
     */
    protected static class NetstatThread extends Thread {

	boolean _exit = false;
        private final NetworkTrigger trigger;
        protected NetstatThread(NetworkTrigger trigger) {
            this.trigger = trigger;
        }
	public void run() {
	    if (trigger.isDebugMask(1))
            {
		UserMsg.debug(trigger._moduleName+": Starting the NetStat monitoring thread");
            }
	    String line = null;
	    // State 1 polls every 5 minutes; state 2 polls every minute until a recovery deadline 10
	    // minutes after the first miss.
	    int netstatState = 1; // NS_POLLING
	    long recoverTime = 0;
	    long SEARCH_INTERVAL = trigger.NETSTAT_POLL_INTERVAL;
	    long nextSearchTime = System.currentTimeMillis() + SEARCH_INTERVAL;
	    while (! _exit)
            {

                // Example: port 9011 gives ":9011"; a netstat line must contain it after the first
                // character and also contain "ESTABLISHED".
                String portString = ":" + trigger._triggerPort;
                switch (netstatState) {
                    case 1: // NS_POLLING
                        if (System.currentTimeMillis() > nextSearchTime) {
                            boolean found = false;
                            // With no included peers, no netstat runs and no restart can happen.
                            if (trigger._included.size() > 0) {
                                String netstatResult[] = null;
                                try {
                                    netstatResult = SystemCall.runWithStdIO("netstat",
                                            null,
                                            null);
                                } catch (Exception e) {
                                    netstatResult = null;
                                }

                                if (netstatResult != null) {
                                    for (int i = 0; i < netstatResult.length; i++) {
                                        line = netstatResult[i];
                                        if (line.indexOf(portString) > 0 &&
                                                line.indexOf("ESTABLISHED") > 0) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (! found) {
                                        // A miss switches to the short poll and sets the recovery
                                        // deadline; the break leaves the switch before the
                                        // 5-minute reschedule below.
                                        netstatState = 2; // NS_LONGCHECK
                                        recoverTime = System.currentTimeMillis() + trigger.NETSTAT_WAIT_RECOVERY;
                                        nextSearchTime = System.currentTimeMillis() + trigger.NETSTAT_SHORT_POLL;
                                        break;
                                    }
                                }
                            }
                            // Reached when a connection was found, netstat failed or no peers
                            // exist; the next check comes after the full interval.
                            nextSearchTime = System.currentTimeMillis() + SEARCH_INTERVAL;
                        }
                        break;
                    // no established connection was seen, poll more often until recovery time
                    case 2: // NS_LONGCHECK
                        if (System.currentTimeMillis() > nextSearchTime) {
                            boolean found = false;
                            if (trigger._included.size() > 0) {
                                String netstatResult[] = null;
                                try {
                                    netstatResult = SystemCall.runWithStdIO("netstat",
                                            null,
                                            null);
                                } catch (Exception e) {
                                    netstatResult = null;
                                }

                                if (netstatResult != null) {
                                    for (int i = 0; i < netstatResult.length; i++) {
                                        line = netstatResult[i];
                                        if (line.indexOf(portString) > 0 &&
                                                line.indexOf("ESTABLISHED") > 0) {
                                            found = true;
                                            break;
                                        }
                                    }

                                    // A single established connection returns the monitor to
                                    // normal polling.
                                    if (found) {
                                        netstatState = 1; // NS_POLLING
                                        nextSearchTime = System.currentTimeMillis() + trigger.NETSTAT_POLL_INTERVAL;
                                        break;
                                    } else if (System.currentTimeMillis() > recoverTime) {
                                        UserMsg.info(trigger._moduleName + ": NetworkTriggering has been restarted");
                                        trigger.networkTriggerRestart();
                                        netstatState = 1; // NS_POLLING
                                        nextSearchTime = System.currentTimeMillis() + trigger.NETSTAT_POLL_INTERVAL;
                                        break;
                                    }
                                }

                            }
                            // Still missing before the deadline, or netstat failed: check again in
                            // one minute.
                            nextSearchTime = System.currentTimeMillis() + trigger.NETSTAT_SHORT_POLL;
                            break;
                        }
                }
		// The loop wakes every 10 s, so checks run up to 10 s after their scheduled time.
		Misc.sleep(trigger.NETSTAT_LOOP_INTERVAL);
            }
	}
	public void quit() { _exit = true; }
    }


    // Stops all network trigger threads, resets the state
    // and starts the threads again.
    protected static class NWRestartThread extends Thread {

        private final NetworkTrigger trigger;

        protected NWRestartThread(NetworkTrigger trigger) {
            this.trigger = trigger;
        }

	public void run() {

	    if (trigger.isDebugMask(1))
            {
		UserMsg.debug(trigger._moduleName+": Shutting down network trigger threads");
            }

	    // Each thread is told to quit and is interrupted so its sleeps and waits end early.
	    trigger._tcpServer.quit();
	    if (trigger._tcpThread != null)
		trigger._tcpThread.interrupt();
	    if (trigger._netstatThread != null)
            {
                trigger._netstatThread.quit();
		trigger._netstatThread.interrupt();
            }
	    if (trigger._arrivalThread != null)
            {
                trigger._arrivalThread.quit();
                trigger._arrivalThread.interrupt();
            }
	    if (trigger._discThread != null)
            {
                trigger._discThread.quit();
                trigger._discThread.interrupt();
            }
	    if (trigger._master != null)
            {
                trigger._master.quit();
                trigger._master.interrupt();
            }

	    // Gives the threads 2 s to exit before their references are dropped.
	    Misc.sleep(2000);

	    // Null fields make nwThreadInitialization below create fresh threads and a new server.
	    trigger._tcpThread = null;
	    trigger._netstatThread = null;
	    trigger._arrivalThread = null;
	    trigger._discThread = null;
	    trigger._master = null;
	    trigger._tcpServer = null;

	    // A further 5 s, about 7 s in all, pass before the state is reset.
	    Misc.sleep(5000);

	    // reset all config variables
	    trigger._dataVector = new Vector();
	    trigger._externalTriggerTime = 1;
	    trigger._kbTriggerSecs = -1;
	    trigger._kbTriggerHoldoff = 0;
	    // Restored from "Holdoff" by rereadDynamicParameters below.
	    trigger._triggerHoldoff = 0;
	    trigger._externalTrigger = false;
	    trigger._keyboardTrigger = false;
	    trigger._localTrigger = false;
	    trigger._reconfigure = false; // list of FTS has changed
	    trigger._snscalType = null;

	    trigger._recursiveSNSCAL = false;
	    // Left null only until rereadDynamicParameters rebuilds both lists a few lines later.
	    trigger._included = null;
	    trigger._excluded = null;
	    trigger._discovered = new Vector();
	    // The old workers are stopped by the old master thread as it exits, within its 3 s wait.
	    trigger._workers = null;
	    trigger._nwDefer = 0;

	    // Rereading also sets _reconfigure, so the new master thread builds workers on its first
	    // pass.
	    trigger.rereadDynamicParameters();
	    // The new threads reuse the discovery and trigger ports read in onCreate.
	    trigger.nwThreadInitialization();
	}
    }
}
