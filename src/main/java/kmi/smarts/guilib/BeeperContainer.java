/*
 * Shows a coloured status label and, on a background thread, reads lines from a socket to the
 * given host and port, beeping when a line starts with BEEP. init lays out the label and starts
 * the IOWorker, which reports through status: red for Loading, Disconnected and ALERT, blue for
 * Ready.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;

public class BeeperContainer extends Container
{
    private BorderLayout borderLayout1 = new BorderLayout(0, 0);
    private JPanel statusPanel = new JPanel();
    private JLabel statusBar = new JLabel("", JLabel.CENTER);
    private String _hostAddr = null;
    private String _port = null;

    public BeeperContainer(String hostAddr, String port)
    {
	_hostAddr = hostAddr;
	_port = port;
    }

    public void init() throws Exception
    {
	setLayout(borderLayout1);
	statusBar.setToolTipText("Status bar");
	add(statusPanel);
	statusPanel.add(statusBar, "Center");
	status("Loading", true);

	new IOWorker(this).start();
    }

    void status(String text, boolean alert)
    {
	if (alert) {
	    statusBar.setForeground(Color.red);
	} else {
	    statusBar.setForeground(Color.blue);
	}
	statusBar.setText(text);
    }

    static class IOWorker extends Thread {
	private final BeeperContainer container;

	IOWorker(BeeperContainer container)
	{
	    this.container = container;
	}

	public void run()
	{
	    DataConnection conn = null;
	    BufferedReader reader = null;

	    // Each pass either reconnects or drains the reader; when readLine returns null, the inner
	    // loop ends and the next pass checks the connection state again.
	    while (true) {
		String line;
		if (conn == null) {
		    conn = new SimpleSocket(container._hostAddr,
			Misc.atoi(container._port));
		}
	        try {
		    if (!conn.isConnected()) {
			container.status("Disconnected", true);
		        // The old link is dropped and, after a 2 s pause, reopened with a fresh reader
		        // over its stream.
		        conn.disconnect();
			Misc.sleep(2000L);
                        conn.connect();
			reader = new BufferedReader(
			    new InputStreamReader(conn.getInputStream()));
			container.status("Ready", false);
		    } else {
			while ((line = reader.readLine()) != null) {
			    if (line.startsWith("BEEP")) {
			        container.status("ALERT", true);
				Toolkit.getDefaultToolkit().beep();
			     	// The 1 s pause keeps ALERT visible before the label goes back to Ready.
			     	Misc.sleep(1000L);
			    }
			    container.status("Ready", false);
			}
		    }
	        } catch (IOException ie) {
		    container.status("Disconnected", true);
		    if (conn != null) {
		        conn.disconnect();
			conn = null;
			reader = null;
		    }
		    // After an I/O failure the connection object is discarded, so the next pass builds a
		    // new SimpleSocket, with 5 s between attempts.
		    Misc.sleep(5000L);
	        } catch (Exception e) {
		    // Any other exception also forces a new connection, but with no delay.
		    conn = null;
		    reader = null;
		}
	    }
	}
    }
}
