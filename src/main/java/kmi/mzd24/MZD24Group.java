package kmi.mzd24;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.Parameters;
import kmi.trimble.TSIPIOManager;

/**
 * The MZD24 units of a system: one MZD24IOManifold per RS-485 port, all feeding one data queue.
 * The constructor finds the units, updates their runtime image when a new one is given, numbers
 * them and starts acquisition.
 */
public class MZD24Group {
	private	static	final	int				DISCOVERY_PASSES	= 3;
	private	static			Vector			_manifolds			= new Vector();
	private	static			Vector			_dataQueue			= new Vector();

	/**
	 * @param rs485Ports	comma separated serial devices
	 * @param imageFile	a new runtime image, sent to every unit when the file exists
	 * @param idMap		serial number (lower 24 bits) to unit id, or null to number the units in
	 *					the order found
	 */
	public MZD24Group(String rs485Ports, int baud, int sps, int gain, String imageFile, Parameters idMap, int debugMask) throws Exception {
		_manifolds = new Vector();
		_dataQueue = new Vector();

		// every manifold exists before any IOWorker starts: they meet at a barrier of that size
		StringTokenizer	st = new StringTokenizer(rs485Ports, ",");
		while (st.hasMoreTokens()) {
			MZD24IOManifold	m = new MZD24IOManifold(st.nextToken().trim(), baud, sps, gain, _dataQueue);
			m.setDebug(debugMask != 0);
			_manifolds.add(m);
		}

		int		nextId = 1;
		for (int i = 0; i < _manifolds.size(); ++i) {
			MZD24IOManifold	m = (MZD24IOManifold)_manifolds.get(i);

			for (int pass = 1; m.discover() == 0 && pass < DISCOVERY_PASSES; ++pass) {
				MZD24Debug.error("No unit answered on " + m.getRS485Dev() + ", retrying discovery.");
			}

			if (new File(imageFile).exists()) {
				m.uploadImage(imageFile);
			}

			if (idMap != null) {
				if (!m.setDigIds(idMap)) {
					MZD24Debug.error("DigitizerOrder lacks a unit found on " + m.getRS485Dev());
				}
			} else {
				nextId = m.setDigIds(nextId);
			}
		}

		for (int i = 0; i < _manifolds.size(); ++i) {
			((MZD24IOManifold)_manifolds.get(i)).startIOWorker();
		}
	}

	public static int nDiscovered() {
		int		n = 0;
		for (int i = 0; i < _manifolds.size(); ++i) {
			n += ((MZD24IOManifold)_manifolds.get(i)).nDiscovered();
		}

		return(n);
	}

	/** "dig<id>" = serial number (lower 24 bits) for each unit. */
	public static Parameters getSerialNumbers() {
		Parameters	p = new Parameters();
		for (int i = 0; i < _manifolds.size(); ++i) {
			((MZD24IOManifold)_manifolds.get(i)).getSerialNumbers(p);
		}

		return(p);
	}

	/** "dig<id>" = software version for each unit. */
	public static Parameters getSoftwareVers() throws IOException {
		Parameters	p = new Parameters();
		for (int i = 0; i < _manifolds.size(); ++i) {
			((MZD24IOManifold)_manifolds.get(i)).getSoftwareVers(p);
		}

		return(p);
	}

	/**
	 * Waits up to 2 s for data and hands on the packets that arrived (MZD24Pkt), oldest first.
	 * Throws once acquisition has stopped and every packet has been handed on.
	 */
	public static Vector waitDataQueue() throws Exception {
		synchronized(_dataQueue) {
			if (_dataQueue.isEmpty() && !MZD24IOManifold.isQuit()) {
				_dataQueue.wait(2000);
			}

			if (_dataQueue.isEmpty() && MZD24IOManifold.isQuit()) {
				throw new Exception("MZD24: data acquisition has stopped.");
			}

			Vector	pkts = new Vector(_dataQueue);
			_dataQueue.clear();

			return(pkts);
		}
	}

	public static void scheduleFT(int secs) {
		for (int i = 0; i < _manifolds.size(); ++i) {
			((MZD24IOManifold)_manifolds.get(i)).scheduleFT(secs);
		}
	}

	public static void quit() {
		MZD24IOManifold.quit();
	}

	public void setTSIPIOManager(TSIPIOManager tim) {
		for (int i = 0; i < _manifolds.size(); ++i) {
			((MZD24IOManifold)_manifolds.get(i)).setTSIPIOManager(tim);
		}
	}

	public void haveLostSync() {
		for (int i = 0; i < _manifolds.size(); ++i) {
			MZD24IOManifold	m = (MZD24IOManifold)_manifolds.get(i);
			if (m.nDiscovered() > 0) {
				m.haveLostSync();
			}
		}
	}

	/** System time of the oldest last GPS sync over all units (0 when one never synced). */
	public long sysTimeOfLastGPSSync() {
		long	oldest = Long.MAX_VALUE;
		for (int i = 0; i < _manifolds.size(); ++i) {
			oldest = Math.min(oldest, ((MZD24IOManifold)_manifolds.get(i)).sysTimeOfLastGPSSync());
		}

		return(oldest);
	}
}
