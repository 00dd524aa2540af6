package kmi.smarts.module;

import kmi.smarts.guilib.Q330TestGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;

/**
 * Bench test station for a Q330 and its calibration board: hosts the Q330TestGUI window and hands
 * it the module's init, the data arrivals and the broadcasts.
 */
public class Q330Test extends SMARTSModule
{
	private Q330TestGUI _gui = null;

	protected void onCreate()
	{
		setReadyForShutdown();
		_gui = new Q330TestGUI();
	}

	protected void onInit()
	{
		_gui.onInit();
	}

	protected void onArrival(String name, SMARTSData data)
	{
		_gui.arrivals(data);
	}

	protected void onBroadcast(Parameters params)
	{
		_gui.broadcasts(params);
	}

	public String getCategory()
	{
		return "Monitor";
	}
}
