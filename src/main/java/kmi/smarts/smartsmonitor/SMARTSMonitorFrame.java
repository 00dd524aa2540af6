/*
 * Shows a grid of station widgets built from the Host1 to Host256 parameters, polls each station
 * about once a minute, and can also listen for POC units that report their serial numbers over
 * TCP. The constructor reads the parameters and builds the widgets, then starts a TCP server only
 * if some widget is a POC, then starts the StatusRequester poller. Each incoming connection goes
 * through ServiceStarter, which rate-limits it and hands the socket to a TxWorker. The TxWorker
 * records the sender's host in _unitList and in _pocReports, the Parameters object given to every
 * widget. Closing the window sets _quit and interrupts the poller.
 */
package kmi.smarts.smartsmonitor;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;

import kmi.guiutil.GUI;
import kmi.smarts.lib.StatusPkt_0;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

public class SMARTSMonitorFrame extends JFrame {

	private JPanel contentPane = null;
	private JPanel bottomPane = new JPanel();
	private JLabel statusBar = new JLabel();
	private JButton helpButton = new JButton();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JScrollPane jScrollPane1 = new JScrollPane();
	private JPanel jPanel1 = new JPanel();
	private GridLayout gridLayout1 = new GridLayout();
	/**
	 * Keyed by "host:port", so a later Host entry with the same host and port replaces the earlier
	 * widget.
	 */
	private Hashtable _widgetList = new Hashtable();
	private Parameters _stationParams = null;
	/**
	 * Filled by TxWorker with "POC_<serial>" to host entries and passed to every MonitorWidget at
	 * construction.
	 */
	private Parameters _pocReports = new Parameters();

	private boolean _allowSysExit = false;
	private boolean _quit = false;
	private int _nMonitored = 0;
	private int _pocPort = 9300;
	private boolean _anyPOCs = false;
	/**
	 * Started only at the end of the constructor, after jbInit has filled _widgetList; it is
	 * started even if jbInit threw.
	 */
	StatusRequester _statusRequester = new StatusRequester(this);
	private TCPServiceProvider _serviceProvider = new ServiceStarter();
	private TCPServer _tcpServer = null;
	private String _hostname = "unknown";
	/**
	 * Timestamps, in milliseconds, of recent POC connection attempts; ServiceStarter keeps at most
	 * HIT_HISTORY + 1 of them.
	 */
	protected Vector _hits = new Vector();
	protected TxWorker _txWorker = null;
	/**
	 * Maps "POC_<serial>" to the host that last reported that serial; its size is checked against
	 * MAX_POC_COUNT.
	 */
	protected Hashtable _unitList = null;
	protected java.util.Vector _clientList = null;
	
	/**
	 * Sets an arbitrary limit on the number of POCs that reports can be received for.
	 */
	private final int MAX_POC_COUNT = 1000;
	
	/**
	 * Defines the quantity of POCs connections to track so that throttling can be applied if needed. If more than
	 * HIT_MAXRATE connects are received within any period of HIT_WINDOW milliseconds, POCs are throttled.
	 */
	private final int HIT_HISTORY = 35;

	/**
	 * Defines the time window, in milliseconds, to consider hits
	 */
	private final int HIT_WINDOW = 10000;

	/**
	 * Defines the maximum number of POC connections that are accepted within any HIT_WINDOW milliseconds
	 */
	private final int HIT_MAXRATE = 30;
	
	public SMARTSMonitorFrame(Parameters params, boolean allowExit) {
		_stationParams = params;
		_allowSysExit = allowExit;
		_unitList = new Hashtable();
		_clientList = new java.util.Vector();

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		_statusRequester.start();
	}

	private void jbInit() throws Exception {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		this.setSize(new Dimension(400, 200));
		this.setTitle("ROCKMonitor");
		// Read before the server is created below; it falls back to 9300 when POCPort is not
		// given.
		_pocPort = _stationParams.getInt("POCPort", 9300);
		_nMonitored = addWidgets();
		statusBar.setText("Stations monitored: " + _nMonitored);
		
		// Depends on addWidgets having run first, because addWidgets sets _anyPOCs.
		if (_anyPOCs) {
			_tcpServer = new TCPServer(_serviceProvider, _pocPort);
			new Thread(_tcpServer).start();
		}

		jPanel1.setLayout(gridLayout1);
		// The column count grows with the station count, and setRows(0) lets GridLayout work out
		// the rows. For example, 10 stations give 4 columns and 3 rows, 30 give 8 columns, 100
		// give 16, and 4 or fewer give 2.
		int ncols = 2;
		if (_nMonitored > 96) {
			ncols = 16;
		} else if (_nMonitored > 24) {
			ncols = 8;
		} else if (_nMonitored > 4) {
			ncols = 4;
		}
		gridLayout1.setColumns(ncols);
		gridLayout1.setRows(0);

		statusBar.setBorder(new BevelBorder(BevelBorder.LOWERED));
		helpButton.setText("Help");
		bottomPane.setLayout(new BorderLayout());
		bottomPane.add(statusBar, BorderLayout.CENTER);
		bottomPane.add(helpButton, BorderLayout.EAST);

		contentPane.add(bottomPane, BorderLayout.SOUTH);
		contentPane.add(jScrollPane1, BorderLayout.CENTER);
		jScrollPane1.getViewport().add(jPanel1, null);

		helpButton.addActionListener(new ButtonClickListener());
		
		// Build the display list.
		Enumeration e = _widgetList.elements();
		while (e.hasMoreElements()) {
			MonitorWidget widget = (MonitorWidget) e.nextElement();
			jPanel1.add(widget, null);
		}

		try {
		    setIconImage(new ImageIcon(SMARTSMonitorFrame.class.getResource("SMARTSMonitorIcon.gif")).getImage());
		} catch (Exception ex) {
		    GUI.error("Unable to access SMARTSMonitorIcon.gif");
		}
		validate();
		GUI.setGUIObject(this);
		GUI.centerComponent(this, null);
	}

	public String getName() {
		return ("RockMonitor");
	}

	/**
	 * Adds a MonitorWidget for each "Host" parameter entry, searching "Host1" through "Host256".
	 * 
	 * @return Number of MonitorWidget objects added to the widget list.
	 */
	private int addWidgets() 
	{
		// Use the Host parameters to define the SMARTS stations to monitor.
		int hosts = 0;
		for (int i = 1; i <= 256; i++) 
		{
			String hostSpec = _stationParams.getValue("Host" + i);
			if (hostSpec != null) {

				// See if there's a ":" or "," in the host specification.
				// If so, the port number too was given. If not,
				// the default port assignment applies (9007). Use ":"
				// as the default separator unless there is more than one ":"
				String delimiter = ":";
				// With "a:b:c,9010" there are three ':' tokens, so ',' becomes the separator: host
				// "a:b:c", port 9010. "host:" keeps port 9007 with host "host", and ":9010" has an
				// empty host and is skipped.
				StringTokenizer commaCheck = new StringTokenizer(hostSpec, ":");
				if (commaCheck.countTokens() > 2) {
					delimiter = ",";
				}
				String host = hostSpec;
				int port = 9007;
				int colon = hostSpec.indexOf(delimiter);
				if (colon != -1) {
					if (colon < hostSpec.length() - 1) {
						port = Misc.atoi(hostSpec.substring(colon + 1, hostSpec.length()));
					}
					host = hostSpec.substring(0, colon);
					if (host == null || host.length() < 1) {
						continue;
					}
				}
				try {
					// If the constructor throws IOException, the error is shown and the host is
					// not counted.
					MonitorWidget widgit = new MonitorWidget("    ???    ", _pocReports, host, port);
					this._widgetList.put(widgit.getHostSpecification() + ":" + widgit.getPort(), widgit);
					if (widgit.isPOC()) {
						_anyPOCs = true;
					}
					hosts++;
				} catch (IOException e) {
					GUI.error(e.getMessage());
				}
			}
		}
		return (hosts);
	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// _quit is set before the interrupt so the poller's loop checks see it; without
		// System.exit, DISPOSE_ON_CLOSE only disposes the window.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			_quit = true;
			_statusRequester.interrupt();
			Enumeration w = _widgetList.elements();
			while (w.hasMoreElements()) {
				MonitorWidget widget = (MonitorWidget) w.nextElement();
			}
			if (_allowSysExit) {
				System.exit(0);
			}
		}
	}

	private static class StatusRequester extends Thread {
		private final SMARTSMonitorFrame frame;
		private StatusRequester(SMARTSMonitorFrame outer) {
			frame = outer;
		}

		/**
		 * Waits one second, then runs polling cycles. Each cycle asks every widget for status 20
		 * ms apart and adds up the error counts from updateDisplay. It then restores the text the
		 * status bar had at thread start, tints the bar pink if any error occurred, and waits
		 * until 60 s after the cycle began. An interrupt during a sleep ends the thread.
		 */
		public void run() {
			Misc.sleep(1000);
			try {
				int errors = 0;
				StatusPkt_0 stat = new StatusPkt_0();
				String saveStatus = frame.statusBar.getText();
				Color saveColor = frame.statusBar.getBackground();
				long interval = 60 * 1000;
				while (!frame._quit) {
					errors = 0;
					frame.statusBar.setText("Polling stations...");
					long lastTime = System.currentTimeMillis();
					Enumeration w = frame._widgetList.elements();
					while (w.hasMoreElements()) {
						// Checked between widgets so a close does not wait for the cycle to
						// finish.
						if (frame._quit) {
							return;
						}
						MonitorWidget widget = (MonitorWidget) w.nextElement();
						try {
							widget.doRequest(stat);
						} catch (IOException e) {
							UserMsg.error(e);
						}
						// Runs even when doRequest threw, so the widget still refreshes and its
						// errors are counted.
						errors += widget.updateDisplay();
						sleep(20);
					}
					frame.statusBar.setText(saveStatus);
					if (errors == 0) {
						frame.statusBar.setOpaque(false);
						frame.statusBar.setBackground(saveColor);
					} else {
						frame.statusBar.setOpaque(true);
						frame.statusBar.setBackground(Color.pink);
					}
					Misc.waitUntil(lastTime + interval);
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	 private class ButtonClickListener implements ActionListener {   
		 public void actionPerformed(ActionEvent e) {  
			 String helpText = "ROCKMonitor, v0.4\n";
			 helpText += "Copyright (c) Example Instruments, 2001-2018.  All rights reserved.\n";
			 helpText += "Green = OK\n";
			 helpText += "Magenta = Event\n";
			 helpText += "Yellow = Warning\n";
			 helpText += "Red = Error\n";
			 helpText += "Blue = No Communication";
			 
		 	 GUI.info(helpText); 
		 }   

	 }
	 
	 class ServiceStarter implements TCPServiceProvider {
		 public void provideService(SimpleSocket sock) {
			
			/**
			 * Monitors the number of connections coming from POCs
			 */
			

			// throttle POCs; accept HIT_MAXRATE POCs within 
			// any HIT_WINDOW millisecond period
			synchronized (this)
			{
				// Trimming before adding caps the history at 36 entries. The rejected attempt
				// stays in the history, and the sleep below holds this lock, so other connections
				// wait the full 10 s window. Example: the 31st attempt within 10 s gives nhits 31
				// > 30 and is refused.
				if (_hits.size() > HIT_HISTORY) {
					_hits.removeElementAt(0);
				}
				int nhits = 0;
				long nowTime = System.currentTimeMillis();
				_hits.add(new Long(nowTime));
				for (int i=0; i < _hits.size(); i++)
				{
					if ((Long)_hits.get(i) > nowTime - HIT_WINDOW) {
						nhits++;
					}
				}
				if (nhits > HIT_MAXRATE ) {
					UserMsg.log(getName() + ": Throttling POC connections");
					sock.disconnect();
					Misc.sleep(HIT_WINDOW);
					return;
				}
			}
			
			// Asks the oldest listed worker to disconnect before the new one is added.
			if (_clientList.size() > 0) {
				try {
					((TxWorker)_clientList.get(0)).disconnect();
				} catch (Exception e) {
					// do nothing
				}
			}
			// Uses the first whitespace-separated token of the remote address. It must be stored
			// before the TxWorker below is built, because that constructor copies _hostname.
			StringTokenizer t = new StringTokenizer(sock.getRemoteAddressString());

			if (t.hasMoreTokens()) {
				_hostname = t.nextToken();
			}
			_txWorker = new TxWorker(SMARTSMonitorFrame.this, getName(), sock);
			_clientList.add(_txWorker);
			_txWorker.start();
		}
	}

	protected static class TxWorker extends Thread {
		private InputStream _inStream = null;
		protected DataConnection _dataCon = null;
		private final SMARTSMonitorFrame frame;
		private final String _host;

		/**
		 * Copies the shared _hostname now, since the next connection may overwrite it before this
		 * thread runs.
		 */
		public TxWorker(SMARTSMonitorFrame outer, String threadname, DataConnection con) {
			super(threadname);
			frame = outer;
			_host = outer._hostname;
			_inStream = null;
			_dataCon = con;
		}

		public DataConnection connection() {
			return _dataCon;
		}

		public void close() {
			if (_inStream != null) {
				try {
					_inStream.close();
					_inStream = null;
				} catch (IOException e) {
					// do nothing
				}
			}
		}

		/**
		 * Reads a single message and accepts it only if it is exactly 20 characters: "KMI_" plus
		 * 16 characters from 0-9 or A-Z. The text is upper-cased first, so lowercase input also
		 * passes. Once 1000 units are listed, every report is rejected, including repeats of known
		 * serials. A report is logged only when the serial is new or its host changed. The finally
		 * block disconnects on every path.
		 */
		public void run() {
			try {
				_inStream = _dataCon.getInputStream();
				String line = rx();
				if (line != null && line.length() == 20 && line.startsWith("KMI_")) {
					boolean valid = true;
					String sn = line.substring("KMI_".length());
					for (int i = 0; i < sn.length(); i++) {
						char ch = sn.charAt(i);
						if (!((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z'))) {
							valid = false;
							break;
						}
					}

					if (valid) {
						if (frame._unitList.size() < frame.MAX_POC_COUNT) {
							String key = "POC_" + sn;
							String value = (String)frame._unitList.get(key);
							if (value == null || !value.equals(_host)) {
								UserMsg.log(getName() + ": " + sn + " is at " + _host);
							}
							frame._unitList.put(key, _host);
							frame._pocReports.setValue(key, _host);
						} else {
							UserMsg.error(getName() + ": Too many reports. Rejecting " + sn + " from " + _host);
						}
					}
					return;
				}
			} catch (Exception e) {
				// Errors are logged only while the connection is still up, so failures caused by
				// closing (which may already have dropped it) stay quiet.
				if (_dataCon != null && _dataCon.isConnected()) {
					UserMsg.error(getName() + ": " + e.getMessage());
				}
			} finally {
				disconnect();
			}
		}

		/**
		 * Safe to call more than once: the stream and connection are nulled after closing, and
		 * only the first removal from _clientList succeeds.
		 */
		public void disconnect() {
			close();
			this.interrupt();
			if (_dataCon != null) {
				_dataCon.disconnect();
				_dataCon = null;
			}
			// _hostname is shared by all workers and reads "none" after the listed worker disconnects.
			if (frame._clientList.remove(this))
				frame._hostname = "none";
		}

		/**
		 * Returns null when the connection is down, the read returns no bytes, or it fails; a
		 * failure also disconnects. Only one read of up to 512 bytes is made, so a message split
		 * across reads will not match the 20-character check.
		 */
		public String rx() {
			String str = null;
			if (_dataCon.isConnected()) {
				byte[] buffer = new byte[512];
				try {
					int len = _inStream.read(buffer);
					if (len > 0) {
						str = new String(buffer, 0, len).trim().toUpperCase();
					}
				} catch (IOException e) {
					disconnect();
				}
			}
			return (str);
		}
	}
}
