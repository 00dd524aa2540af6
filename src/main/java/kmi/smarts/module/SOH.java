package kmi.smarts.module;

import kmi.smarts.guilib.SOHGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.UserMsg;

/**
 * This GUI shows the current state of other SMARTS components
 * The class uses SOHGUI to show the arrivals
 */
public class SOH extends SMARTSModule {
	// GUI specific attributes
	private SOHGUI _gui = null;

    protected void onCreate() throws SMARTSException {
        setReadyForShutdown();
        // Start GUI
        try {
            _gui = new SOHGUI(getConfig());
            _gui.show();
        } 
        catch (NoClassDefFoundError ex) {
            UserMsg.log(getName()+": SOHGUI cannot be used in this system!!!");
            System.out.println(getName()+": SOHGUI cannot be used in this system!!!");
            _gui = null;
        }
    }
    
    protected void onArrival(String itemName,SMARTSData data) {
	    // Register the arrival
        if (_gui != null) {
            _gui.arrivals(data);
        }
	}
	
	public String getCategory() {
	    return "Monitor";
	}
}
