/*
 * Starts the status monitor. main sets the system look and feel and tooltip timing, then reads
 * SMARTSMonitor.cfg. If any step fails, it reports the error, shows a sample config and exits with
 * status 1. Otherwise it passes the config, as Parameters, to the constructor, which shows the
 * monitor frame with verbose output on.
 */
package kmi.smarts.smartsmonitor;

import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * SMARTSMonitor app.  Reads SMARTSMonitor.cfg and opens the monitor frame, which periodically
 * queries the configured SMARTS units for their status.
 */
public class SMARTSMonitorApp {
	public SMARTSMonitorApp(Parameters params, boolean verbose) {
		new SMARTSMonitorFrame(params, verbose).setVisible(true);
	}

	
	public static void main(String[] args) {
		ConfigFile cf = new ConfigFile("SMARTSMonitor.cfg");

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// Tooltips appear and reshow after 100 ms and stay for 10 seconds.
			ToolTipManager.sharedInstance().setInitialDelay(100);
			ToolTipManager.sharedInstance().setReshowDelay(100);
			ToolTipManager.sharedInstance().setDismissDelay(10000);

			// The read shares its try block with the UI setup, so a look-and-feel failure also
			// shows the config help and exits.
			cf.read();
		} catch (Exception e) {
			UserMsg.error(e);
			GUI.error("Create SMARTSMonitor.cfg\n\n" +
					"This file should contain the IP address of each unit you\n" +
					"wish to monitor at TCP port 9007:\n\n" +
					"Host1=x.x.x.x\n" +
					"Host2=y.y.y.y(:port)\n" +
					"Host3=z:z:z:z:z:z:z:z(,port)\n" +
					"Host4=POC_xxxxxxxxxxxxxxxx(:port)\n" +
					"(you can also specify the POC port as POCPort=xxxx\n otherwise POC port defaults to 9300)"
					);
			
			System.exit(1);
		}
		
		new SMARTSMonitorApp(cf, true);
	}
}
