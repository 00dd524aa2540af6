/*
 * Periodically sends state-of-health reports to a remote server and acts on the commands in the
 * server's reply. onCreate reads the config and, if a server address is present, starts one Worker
 * thread. The worker waits for RockType and SerialNumber, then loops every 5 seconds: it runs SOH
 * checks every sixth enabled loop and builds an RMClient to connect when the report countdown runs
 * out. onBroadcast adds "NewFile" names to a disk-backed queue that is handed to every RMClient,
 * and can ask for an early report through _shortInterval, which the worker reads and clears.
 * _isIdle is shared between the worker and the shutdown checks.
 */
package kmi.smarts.module;

import kmi.rockmon.RMClient;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SOHMonitor;
import kmi.tools.DiskStringQueue;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class RockMonClient extends SMARTSModule {
    private String _name;
    private boolean _isIdle = true;
    private String _serverIPAddr = null;
    private int _rptIntervalMins;
    private Parameters _sohParams = new Parameters();
    private int _tcpPort;
    private boolean _shortInterval = false;
    private DiskStringQueue _newFileQueue =
		new DiskStringQueue("/tmp/kmi/rockmonclientqueue.txt");
    private SOHMonitor _sohMonitor;
    private Worker _worker = null;
    private int _noiseRecSecs;

    protected static class Worker extends Thread {
	private final RockMonClient owner;
	public Worker(RockMonClient owner) {
	    this.owner = owner;
	}

	public void run() {
	    // With no early-report request, the first report happens on the second enabled loop: 10000
	    // drops to 5000 and the loop continues, then it drops to 0 and the report runs.
	    int rptCountdownMs = 10000;
	    int sohCheckLoops = 0;	// Do SOH checks immediately.
	    // Only the first failure in a run of failed connections is logged; a successful connect
	    // clears this flag.
	    boolean warned = false;
	    UserMsg.info(owner._name + ": Server expected at " +
		owner._serverIPAddr + ":" + owner._tcpPort);

	    String rockType = "Unk";
	    int serialNumber = -1;

	    Misc.sleep(20000L);		// Initial delay before
					// looking for configuration info

	    // Check for updated RockType and SerialNumber for up to 5
	    // minutes before using whatever is available.  Check time
	    // is 5 seconds and initial delay is 20 seconds.  Count is
	    // relative to initial 20 second check time.
	    for (int count = 0; count < 60; count++) {
		rockType = RuntimeParams.getParam("RockType", "Unk");
		serialNumber = RuntimeParams.getIntParam("SerialNumber");
		// The sleep comes before the test, so 5 seconds pass even when both values are already set
		// on the first read.
		Misc.sleep(5000L);
		if (!rockType.equalsIgnoreCase("Unk")
		    && serialNumber > 0) {
		    break;
		}
	    }

	    String localStationID = RuntimeParams.getParam(
		"dig1.LocalStationID", "Unk");
	    // These values are set once; each report later adds SOHInfo, SOHDetails and RHUptimeHrs to
	    // the same Parameters object.
	    owner._sohParams.setValue("NStartups",
		RuntimeParams.getParam("NStartups", "1"));
	    owner._sohParams.setValue("RHVersion",
		RuntimeParams.getParam("SMARTS.SWVersion", "0.0.0"));

	    while (!owner.isQuit() && !SMARTSModule.isShutdownPending()) {

		// Setting idle at the top of every pass means the shutdown checks see idle during the
		// sleep, and also after a failed report that left the flag false.
		owner._isIdle = true;
		Misc.sleep(5000L);

		// While the module is disabled, the report countdown and the SOH-check counter stay where
		// they are.
		if (!owner.isEnabled()) {
		    continue;
		}

		rptCountdownMs -= 5000;

		sohCheckLoops--;
		if (sohCheckLoops <= 0) {
		    owner._sohMonitor.SOHCheck();
		    sohCheckLoops = 6; // SOH checks every 6 loops
		}

		if (owner._sohMonitor.isChanged()) {
		    owner._sohMonitor.ackChange();
		    owner._shortInterval = true;
		    UserMsg.info(owner._name + " SOHInfo: " +
			owner._sohMonitor.getSOHString());
		}

		// An early-report request waits 10 seconds and then forces the countdown to 0, so the
		// report runs on this same pass.
		if (owner._shortInterval) {
		    owner._shortInterval = false;
		    // Delay a little before reporting
		    Misc.sleep(10*1000L);
		    rptCountdownMs = 0;
		}

		if (rptCountdownMs > 0) {
		    continue;
		}

		try {
		    // The countdown is reset before connecting, so a failed connection also waits a full
		    // interval; for example, the default of 20 minutes gives 1,200,000 ms.
		    rptCountdownMs = owner._rptIntervalMins * 60 * 1000;
		    owner._isIdle = false;

		    owner._sohParams.setValue("SOHInfo",
			owner._sohMonitor.getSOHString());
		    owner._sohParams.setValue("SOHDetails",
			owner._sohMonitor.getSOHDetails());

		    Parameters p = RuntimeParams.getParams();
		    long ms = p.getLong("SMARTS.SystemStartTime", 0);
		    long curTime = System.currentTimeMillis() - ms;
		    // Integer division truncates to whole hours, so 5,400,000 ms since SystemStartTime is
		    // reported as 1.
		    curTime /= 3600L * 1000L;
		    owner._sohParams.setValue("RHUptimeHrs", curTime + "");

		    RMClient c = new RMClient(owner._serverIPAddr,
			owner._tcpPort, rockType, serialNumber,
			localStationID, owner._rptIntervalMins,
			owner._newFileQueue, owner._sohParams);

		    c.connect();
		    warned = false;

		    // Only the first request that is set is acted on, checked in this order.
		    if (c.isRebootReq()) {
			UserMsg.info(owner._name + ": Reboot requested.");
			Runtime rt = Runtime.getRuntime();
			rt.exec("reboot");
		    } else if (c.isRHRestartReq()) {
			UserMsg.info(owner._name + ": RH restart requested.");
			SMARTSModuleFactory.shutdown();
		    } else if (c.isSNSCalReq()) {
			Parameters parameters = new Parameters();
			parameters.setValue("Argc", "2");
			parameters.setValue("Argv0", "SNSCAL");
			parameters.setValue("Argv1", "0");
			SMARTSModule.broadcast(parameters);
		    } else if (c.isKBTriReq()) {
			Parameters parameters = new Parameters();
			parameters.setValue("Argc", "2");
			parameters.setValue("Argv0", "KBTRI");
			// _noiseRecSecs has been limited to 5..300 by onCreate.
			parameters.setValue("Argv1", owner._noiseRecSecs + "");
			SMARTSModule.broadcast(parameters);
		    }

		    owner._isIdle = true;

		} catch (Exception e) {
		    if (!warned) {
			warned = true;
			UserMsg.warning(owner._name + ": " + e.getMessage());
		    }
		}
	    }
	    owner._isIdle = true;
	    owner.setReadyForShutdown();
	}
    }

    protected void onCreate() throws SMARTSException {
	_name = getName();
	_serverIPAddr = getConfig().getValue("ServerIPAddr");
	_tcpPort = getConfig().getInt("TCPPort", 8050);
	_rptIntervalMins = getConfig().getInt("ReportIntervalMins", 20);
	_noiseRecSecs = getConfig().getInt("NoiseRecSecs", 30);
	// A value outside the range, such as 600, falls back to 30.
	if (_noiseRecSecs < 5 || _noiseRecSecs > 300) {
	    _noiseRecSecs = 30;
	}

	// With no address, no worker is started and onBroadcast ignores every broadcast.
	if (_serverIPAddr == null) {
	    UserMsg.error(_name + ": Missing ServerIPAddress in config.");
	    setReadyForShutdown();
	    return;
	}

	_sohMonitor = new SOHMonitor(getConfig());

	_worker = new Worker(this);
	_worker.start();
    }

    public String getCategory() {
	return "Custom";
    }

    public String getName() {
	return "RockMonClient";
    }

    protected void onArrival(String replyLabel, SMARTSData doc) {
	// Not used by this module.
	UserMsg.error(_name + ": Unexpected call to onArrival()");
    }

    protected void onBroadcast(Parameters prms) {
	if (_serverIPAddr == null)
	    return;

	String arg0 = prms.getValue("Argv0", "");

	if (arg0.equalsIgnoreCase("NewFile")) {
	    String fileName = prms.getValue("Argv1", "");
	    _newFileQueue.put(fileName);
	    String arg2 = prms.getValue("Argv2", "");
	    // Any NewFile broadcast whose third argument is not "continuous" asks for an early report.
	    if (!arg2.equalsIgnoreCase("continuous"))
		_shortInterval = true;
	}
    }

    public boolean isAgreeableToShutdown() {
	// Report idle after at most 5 calls.
	_agreeableCount++;
	if (_agreeableCount >= 5) {
	    _isIdle = true;		// Force now
	}
	return(_isIdle);
    }
    private int _agreeableCount = 0;
    public boolean isReadyForShutdown() {
	return(_isIdle);
    }
}
