/*
 * Lists the files a remote unit offers and downloads chosen ones, either to temp files for viewing
 * or into fixed analysis folders. A refresh runs connect, which queues ConnectRunner on the Swing
 * event thread; that starts a RemoteSMARTSConnectionWorker thread, which sends GET /filelist and
 * fills the list and obeFiles from the reply. View and Analyze build parallel arrays of remote and
 * local names, set _analysis, and call download, which queues DownloadRunner to start a
 * RemoteDownloadWorker. Both workers read _localHost and write the status bar and list through the
 * shared container, so init must run before any button is used.
 */
package kmi.smarts.smartsviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import kmi.guiutil.GUI;
import kmi.guiutil.SortedStringListModel;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.UserMsg;

/**
 * The _ext constructor argument decides whether the Analyze button is laid out; the version text
 * in _about is shown by the "?" button.
 */
public class SMARTSViewerContainer extends Container {

	// version info
	private final static String _about = "ROCKViewer v1.1\n" + "Copyright (C) Example Systems, 2001-2019\n" + "All rights reserved.";

	private BorderLayout borderLayout1 = new BorderLayout();
	private BorderLayout borderLayout3 = new BorderLayout();
	private BorderLayout borderLayout4 = new BorderLayout();
	private GridLayout gridLayout1 = new GridLayout();
	private GridLayout gridLayout2 = new GridLayout();
	private JButton aboutButton = new JButton();

	private JButton refreshButton = new JButton();
	private JButton viewButton = new JButton();
	private JButton analysisButton = new JButton();
	private JTextField hostTextField = new JTextField();
	private JTextField portTextField = new JTextField();
	private JPanel centerPanel = new JPanel();
	private JPanel leftPanel = new JPanel();
	private JPanel statusPanel = new JPanel();
	private JPanel buttonPanel = new JPanel();
	private JList fileList = new JList();
	private JScrollPane fileListScrollPane = new JScrollPane();
	private JLabel fileListLabel = new JLabel();
	/**
	 * Remote names marked "obe" in the file list reply; it is replaced on each refresh and
	 * appended to each analysis download.
	 */
	private Vector obeFiles = null;
	private JLabel hostLabel = new JLabel();
	private JLabel portLabel = new JLabel();
	private JLabel statusBar = new JLabel();
	private JToolBar jToolBar1 = new JToolBar();

	private SortedStringListModel _listModel = new SortedStringListModel(false);
	private Hashtable _uniqStaChList = new Hashtable();
	private Vector _chDataQueue = new Vector();

	private String _localHost = "127.0.0.1"; // local host IP

	/**
	 * Only stores the settings and deletes leftover temp files; the widgets are built later in
	 * init.
	 */
	public SMARTSViewerContainer(String host, String port, String ext) {
		hostTextField.setText(host);
		portTextField.setText(port);
		_ext = ext;

		//...try to get rid of tmp RFv_ files that may be left around
		// by disorderly shutdowns
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		// Each file's name is taken from its own File object. Only regular files with the RFv_
		// prefix used by viewButton_actionPerformed are deleted.
		File[] fileObjs = tmpDir.listFiles();
		// listFiles gives null when the temp directory cannot be read, so the sweep is then
		// skipped.
		if (fileObjs != null) {
			for (int idx = 0; idx < fileObjs.length; idx++) {
				if (fileObjs[idx].isFile() && fileObjs[idx].getName().startsWith("RFv_"))
					fileObjs[idx].delete();
			}
		}

	}

	public void init() throws Exception {

		// Get the host address
		InetAddress[] iaArr = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
		String ip;

		// when multiple network cards are installed, choose
		// a not local IP if possible
		for (int idx = 0; idx < iaArr.length; idx++) {
			ip = iaArr[idx].getHostAddress();
			if (ip.indexOf("127.0.0.1") == -1) {
				// not a local IP
				_localHost = ip;
				break;
			}
		}

		if (_localHost == null) {
			_localHost = iaArr[0].getHostAddress();
		}

		setLayout(borderLayout1);
		refreshButton.setMaximumSize(new Dimension(150, 23));
		refreshButton.setMinimumSize(new Dimension(90, 23));
		refreshButton.setPreferredSize(new Dimension(90, 23));
		refreshButton.setToolTipText("Refresh viewable files list");
		refreshButton.setMargin(new Insets(1, 1, 1, 1));
		refreshButton.setText("Refresh");
		refreshButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				refreshButton_actionPerformed(e);
			}
		});
		hostLabel.setText(" Host:");
		portLabel.setText(" Port:");
		hostTextField.setMaximumSize(new Dimension(500, 25));
		hostTextField.setMinimumSize(new Dimension(10, 25));
		hostTextField.setPreferredSize(new Dimension(150, 25));
		hostTextField.setToolTipText("Address of remote unit");
		portTextField.setMaximumSize(new Dimension(250, 25));
		portTextField.setMinimumSize(new Dimension(10, 25));
		portTextField.setPreferredSize(new Dimension(60, 25));
		portTextField.setToolTipText("Port number of remote unit");
		centerPanel.setLayout(gridLayout1);
		gridLayout1.setColumns(2);
		leftPanel.setLayout(borderLayout3);
		buttonPanel.setLayout(gridLayout2);
		// The text "true" in any letter case gives a two-column button row with Analyze beside
		// View; any other value gives View alone.
		if (_ext.equalsIgnoreCase("true"))
			gridLayout2.setColumns(2);
		else
			gridLayout2.setColumns(1);
		viewButton.setToolTipText("View the selected file");
		viewButton.setText("View");
		viewButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				viewButton_actionPerformed(e);
			}
		});
		analysisButton.setToolTipText("Launch Analysis with selected file");
		analysisButton.setText("Analyze");
		analysisButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				analysisButton_actionPerformed(e);
			}
		});
		fileListLabel.setToolTipText("List of Viewable Files");
		fileListLabel.setHorizontalAlignment(SwingConstants.CENTER);
		fileListLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		fileListLabel.setText("Viewable Files");
		aboutButton.setMaximumSize(new Dimension(25, 23));
		aboutButton.setMinimumSize(new Dimension(25, 23));
		aboutButton.setPreferredSize(new Dimension(25, 23));
		aboutButton.setToolTipText("About");
		aboutButton.setMargin(new Insets(1, 1, 1, 1));
		aboutButton.setText("?");
		aboutButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				aboutButton_actionPerformed(e);
			}
		});
		fileListScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		statusPanel.setLayout(borderLayout4);
		statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
		statusBar.setMaximumSize(new Dimension(65535, 25));
		statusBar.setMinimumSize(new Dimension(10, 25));
		statusBar.setPreferredSize(new Dimension(65535, 25));
		statusBar.setToolTipText("Status bar");
		fileList.setToolTipText("Select a file to view");
		// Multiple selection lets View and Analyze fetch several files in one worker run.
		fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fileList.setModel(_listModel);
		jToolBar1.setBorder(null);
		add(jToolBar1, BorderLayout.NORTH);
		jToolBar1.add(hostLabel, null);
		jToolBar1.add(hostTextField, null);
		jToolBar1.add(portLabel, null);
		jToolBar1.add(portTextField, null);

		jToolBar1.add(refreshButton);
		jToolBar1.add(aboutButton, null);
		add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(leftPanel, null);
		leftPanel.add(fileListScrollPane, BorderLayout.CENTER);
		fileListScrollPane.getViewport().add(fileList, null);

		buttonPanel.add(viewButton);
		if (_ext.equalsIgnoreCase("true"))
			buttonPanel.add(analysisButton);

		leftPanel.add(buttonPanel, BorderLayout.SOUTH);
		leftPanel.add(fileListLabel, BorderLayout.NORTH);
		add(statusPanel, BorderLayout.SOUTH);
		statusPanel.add(statusBar, BorderLayout.CENTER);
		statusBar.setForeground(Color.blue);

	}

	// manual connection by user
	void refreshButton_actionPerformed(ActionEvent e) {
		connect();
	}

	void aboutButton_actionPerformed(ActionEvent e) {
		GUI.info(_about, "About");
	}

	/**
	 * Each selected name is paired by index with a new temp file, so dlFiles[i] is saved to
	 * tmpFiles[i].
	 */
	void viewButton_actionPerformed(ActionEvent e) {
		int idx;
		Object[] selectedFiles = fileList.getSelectedValues();

		if (selectedFiles.length == 0) {
			GUI.error("You must select a file first!");
			return;
		}

		if (selectedFiles.length > 1) {
			GUI.info("Please note that selection of\n" + "multiple files has some restrictions.\n\n"
					+ "Among them that all files must be the same type\n"
					+ "and have the same starting time.\n\n"
					+ "In addition, selection of multiple\n" + "multi-channel files is not supported.");
		}

		String[] dlFiles = new String[selectedFiles.length];
		String[] tmpFiles = new String[selectedFiles.length];

		// download selected files to a tmp location
		// and then open them for viewing by the FileViewerFrame
		for (idx = 0; idx < selectedFiles.length; idx++) {
			dlFiles[idx] = (String) selectedFiles[idx];

			try {
				// The "RFv_" prefix matches the sweep in the constructor, so files left after a
				// crash are removed at the next start.
				tmpFiles[idx] = File.createTempFile("RFv_", null).getPath();
			} catch (IOException ioe) {
				GUI.error("Cannot create temp files.");
				return;
			}
		}

		// Cleared so the download worker opens a FileViewerFrame when it finishes instead of
		// stopping.
		_analysis = false;

		download(dlFiles, tmpFiles);
	}

	private String _ext = "";
	private boolean _analysis = false;

	/**
	 * The arrays hold the selected files first and then every obe file from the last refresh; with
	 * 2 selected and 3 obe files both arrays have 5 slots, indexes 3 to 5 holding the obe files.
	 */
	void analysisButton_actionPerformed(ActionEvent e) {
		int idx;
		Object[] selectedFiles = fileList.getSelectedValues();

		if (selectedFiles.length == 0) {
			GUI.error("You must select a file first!");
			return;
		}

		if (selectedFiles.length > 1) {
			GUI.info("Please note that selection of\n" + "multiple files has some restrictions.\n\n"
					+ "Among them that all files must be EVT files\n"
					+ "and must have the same approximate starting time.");
		}

		// The folders are made before the download, since the worker only opens output files and
		// does not create directories.
		mkCondorDir("\\Condor");
		mkCondorDir("\\Condor\\Analysis");
		mkCondorDir("\\Condor\\bin");
		mkCondorDir("\\Condor\\Events");
		String EventsDir = FileUtil.fixPath("\\Condor\\Events");
		if (!EventsDir.endsWith(File.separator))
			EventsDir += File.separator;

		int obeCount = 0;
		if (obeFiles != null)
			obeCount = obeFiles.size();
		String[] dlFiles = new String[selectedFiles.length + obeCount];
		String[] tmpFiles = new String[selectedFiles.length + obeCount];

		// download selected files to the Events directory
		for (idx = 0; idx < selectedFiles.length; idx++) {
			dlFiles[idx] = (String) selectedFiles[idx];
			String fname = FileUtil.fixPath(dlFiles[idx]);

			int slIdx = fname.lastIndexOf(File.separator);

			// Only the name after the last separator is kept, so "a/b/c.evt" becomes "c.evt"; a
			// separator at index 0 leaves the path whole.
			if (slIdx > 0)
				fname = fname.substring(slIdx + 1);

			tmpFiles[idx] = EventsDir + fname;
		}

		// Do we have obe files to download?
		if (obeFiles != null) {
			int rfvIdx = 0;
			for (rfvIdx = 0; rfvIdx < obeCount; rfvIdx++) {
				// obe files go after the selected ones, so the offset is selectedFiles.length plus
				// the obe position.
				idx = selectedFiles.length + rfvIdx;
				dlFiles[idx] = (String) obeFiles.get(rfvIdx);
				String fname = FileUtil.fixPath(dlFiles[idx]);

				int slIdx = fname.lastIndexOf(File.separator);
				if (slIdx > 0)
					fname = fname.substring(slIdx + 1);

				// obe files land in the Analysis folder while selected files land in Events.
				tmpFiles[idx] = FileUtil.fixPath("\\Condor\\Analysis") + File.separator + fname;
			}
		}

		_analysis = true;

		download(dlFiles, tmpFiles);
	}

	/**
	 * mkdirs also makes missing parent folders; a failure is not reported here.
	 */
	void mkCondorDir(String dir) {
		File mkDir = new File(FileUtil.fixPath(dir));
		if (!mkDir.exists())
			mkDir.mkdirs();
	}

	/**
	 * Ends the file list link; a download already running is not stopped here.
	 */
	public void cleanup() {
		// stop communication with the RF unit
		disconnect();

	}

	/**
	 * Marks the container connected and locks the host and port fields until disconnect; the
	 * worker itself is made later on the event thread.
	 */
	public synchronized void connect() {
		statusBar.setText(null);
		statusBar.setText("Connecting...");
		hostTextField.setEditable(false);
		portTextField.setEditable(false);
		_connected = true;

		// ConnectRunner reads the fields on the event thread and replaces _conWorker without
		// quitting the previous worker.
		SwingUtilities.invokeLater(new ConnectRunner());
	}

	/**
	 * The two arrays must be the same length, since the worker pairs them by index.
	 */
	public synchronized void download(String[] dlFiles, String[] tmpFiles) {
		statusBar.setText(null);
		statusBar.setText("Connecting...");

		SwingUtilities.invokeLater(new DownloadRunner(dlFiles, tmpFiles));
	}

	/**
	 * Does nothing unless connected, so a repeated call from a worker finishing late is harmless.
	 */
	private synchronized void disconnect() {
		if (_connected) {
			_connected = false;

			// close communication link and terminate
			// RemoteSMARTSConnectionWorker thread
			if (_conWorker != null) {
				_conWorker.quit();
			}

			_listModel.clear();
			hostTextField.setEditable(true);
			portTextField.setEditable(true);
		}
	}

	/**
	 * Each space-separated token becomes one list entry; "a b c" adds three and returns 3.
	 */
	private synchronized int updateStationAndChannels(String hi) {

		int count = 0;
		StringTokenizer st = new StringTokenizer(hi);
		String sc = null;
		while (st.hasMoreTokens()) {
			count++;
			sc = st.nextToken();
			_listModel.addElement(sc);
		}

		// status bar
		statusBar.setText("" + count + " channels detected.");
		statusBar.setText("Ready.");

		return count;
	}

	/**
	 * Holds one link for one file list request and keeps reading until the link closes.
	 */
	static class RemoteSMARTSConnectionWorker extends Thread {

		DataConnection _dataCon;
		private final SMARTSViewerContainer viewer;

		RemoteSMARTSConnectionWorker(SMARTSViewerContainer viewer, String rfuHost, int portNumber) {
			this.viewer = viewer;

			_dataCon = null;

			// The socket is only made here; the connection opens in run on the worker thread.
			_dataCon = new SimpleSocket(rfuHost, portNumber);
		}

		/**
		 * Interrupting lets run stop right after connecting, and closing the link ends its read
		 * loop.
		 */
		public void quit() {
			interrupt();
			_dataCon.disconnect();
		}

		public boolean isConnected() {
			return _dataCon.isConnected();
		}

		public void run() {
			String request;
			byte[] request_b;

			DataInputStream dis;

			try {
				_dataCon.connect();

				if (isInterrupted())
					return;

				// create final String (simple GET method)

				request = "GET /filelist HTTP/1.1\r\n" + "User-Agent: Example File Viewer\r\n" + "Host: "
						+ viewer._localHost + "\r\n" + "Connection: Keep-Alive\r\n";
				// The request has no blank line at its end, so the header block is left open.
				request_b = request.getBytes();

				_dataCon.getOutputStream().write(request_b);

				viewer.statusBar.setText("Connected");
				Vector flist = new Vector();
				String stationInfo = null;

				// obeFiles is replaced before reading, so a refresh never keeps obe names from an
				// earlier reply.
				viewer.fileList.removeAll();
				viewer.obeFiles = new Vector();

				// continuous loop
				while (_dataCon.isConnected()) {
					// Each line is split on "|": "a|b|c" adds "a" to the list, "obe|x.obe|y|z"
					// adds "x.obe" to obeFiles, and lines of any other token count are dropped.
					dis = new DataInputStream(_dataCon.getInputStream());
					synchronized (this) {
						stationInfo = dis.readLine();
						// if null, sleep
						if (stationInfo != null) {
							StringTokenizer st = new StringTokenizer(stationInfo, "|");
							if (st.countTokens() == 3)
								flist.add(st.nextToken());
							else if (st.countTokens() == 4) {
								if (st.nextToken().equals("obe"))
									viewer.obeFiles.add(st.nextToken());
							}
						} else {
							// A null line means no data was read, so the loop pauses before trying
							// again while the link is still up.
							Misc.sleep(100);
						}
					}
				} // while

				// The list is filled only after the link closes, and an empty reply leaves the
				// current list unchanged.
				if (flist.size() > 0)
					viewer.fileList.setListData(flist);

			} catch (Exception e) {
				GUI.error(e.getMessage());
			} finally {
				// Runs after success or error, so the link is closed and the field state reset in
				// every case.
				viewer.statusBar.setText("Disconnecting...");
				_dataCon.disconnect();
				onDisconnect();
				viewer.statusBar.setText("Ready");

			}
		}

		// disconnection callback
		private void onDisconnect() {
			// Only the newest list worker ends the connection, so a newer refresh keeps running.
			if (viewer._conWorker == this)
				viewer.disconnect();
		}
	}

	private boolean _connected = false;
	private RemoteSMARTSConnectionWorker _conWorker = null;
	private RemoteDownloadWorker _dnlWorker = null;

	/**
	 * Takes host and port at the moment it runs on the event thread, not when Refresh was pressed.
	 */
	private class ConnectRunner implements Runnable {

		public void run() {
			String host = hostTextField.getText();
			int port = Misc.atoi(portTextField.getText());

			_conWorker = new RemoteSMARTSConnectionWorker(SMARTSViewerContainer.this, host, port);
			_conWorker.start();
		}
	}

	/**
	 * Keeps the two arrays until the event thread starts the download worker.
	 */
	private class DownloadRunner implements Runnable {
		String[] _dfiles;
		String[] _tfiles;

		DownloadRunner(String[] dlFiles, String[] tmpFiles) {
			_dfiles = dlFiles;
			_tfiles = tmpFiles;
		}

		public void run() {
			String host = hostTextField.getText();
			int port = Misc.atoi(portTextField.getText());

			_dnlWorker = new RemoteDownloadWorker(SMARTSViewerContainer.this, host, port, _dfiles, _tfiles);
			_dnlWorker.start();
		}
	}

	/**
	 * Fetches each file in turn over one SimpleSocket that is reconnected per file, and then opens
	 * the viewer unless in analysis mode.
	 */
	static class RemoteDownloadWorker extends Thread {

		String _host;
		String[] _dfiles;
		String[] _tfiles;
		DataConnection _dataCon;
		private final SMARTSViewerContainer viewer;

		RemoteDownloadWorker(SMARTSViewerContainer viewer, String rfuHost, int portNumber, String[] dlFiles,
				String[] tmpFiles) {
			this.viewer = viewer;
			_dataCon = null;
			_dataCon = new SimpleSocket(rfuHost, portNumber);

			_host = rfuHost;
			_dfiles = dlFiles;
			_tfiles = tmpFiles;
		}

		public void quit() {
			interrupt();
			_dataCon.disconnect();
		}

		public boolean isConnected() {
			return _dataCon.isConnected();
		}

		/**
		 * Each file has its own try, so a failed file is reported and the loop moves on to the
		 * next pair.
		 */
		public void run() {
			int idx;
			try {
				for (idx = 0; idx < _dfiles.length; idx++) {
					String request;
					byte[] request_b;
					DataOutputStream dos = null;

					try {
						_dataCon.connect();

						// Checked after each connect, so quit stops the run before the next
						// request is sent.
						if (isInterrupted())
							return;

						// create final String (simple GET method)
						request = "GET /" + _host + "/" + _host + "/"
								+ _dfiles[idx].replace('\\', '/')
								+ " HTTP/1.1\r\nUser-Agent: Example File Viewer\r\nHost: " + viewer._localHost
								+ "\r\nConnection: Keep-Alive\r\n";

						// Backslashes in the remote name become "/", so "dir\\f.evt" is asked for
						// as "dir/f.evt" under two copies of the host name.
						request_b = request.getBytes();

						_dataCon.getOutputStream().write(request_b);
						viewer.statusBar.setText("Downloading " + _dfiles[idx] + "...");
						boolean firstRead = true;
						byte[] readBuf = new byte[2048];
						ByteArrayOutputStream head = new ByteArrayOutputStream();
						int bytesIn;
						DataInputStream dis = null;
						int totalBytes = 0;
						long lastUpdate = System.currentTimeMillis();

						// The output file is created only when the link is up; otherwise the read
						// loop does not run and nothing is written.
						if (_dataCon.isConnected()) {
							dis = new DataInputStream(_dataCon.getInputStream());
							dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_tfiles[idx])));
						}

						while (_dataCon.isConnected()) {
							synchronized (this) {
								// Reads up to 2048 bytes at a time until the server closes the
								// link.
								bytesIn = dis.read(readBuf);
								if (bytesIn > 0) {
									if (firstRead) {
										// remove HTTP header
										head.write(readBuf, 0, bytesIn);
										byte[] headBuf = head.toByteArray();

										// Reads are gathered until "\r\n\r\n" is found; nothing is
										// written before the end of the header.
										int headEnd = new String(headBuf).indexOf("\r\n\r\n");
										// If the first 100 bytes hold "\r\n\r\n" at index 40,
										// headEnd becomes 44 and bytes 44 to 99 are written as 56
										// bytes of file data.
										if (headEnd >= 0) {
											firstRead = false;
											headEnd += 4;

											// A chunk ending with the header writes nothing.
											if (headEnd < headBuf.length) {
												dos.write(headBuf, headEnd, headBuf.length - headEnd);
												totalBytes += headBuf.length - headEnd;
											}
										}
									} else {
										dos.write(readBuf, 0, bytesIn);
										totalBytes += bytesIn;
									}

									// The byte count is shown at most about every 500 ms to limit
									// status bar updates.
									if (System.currentTimeMillis() - lastUpdate > 500) {
										viewer.statusBar.setText(
												"Downloading " + _dfiles[idx] + "... (" + totalBytes + ")");
										lastUpdate = System.currentTimeMillis();
									}
								}
							}
						}

						// Closing flushes the buffered stream, so the file is complete only after
						// this line.
						if (dos != null)
							dos.close();
						_dataCon.disconnect();

					} catch (Exception e) {
						// On error the partial file is closed but not deleted.
						FileUtil.closeQuietly(dos);
						GUI.error(e.getMessage());
					}
				}

				// In analysis mode the files stay in the folders for another program, so nothing
				// is opened.
				if (viewer._analysis) {

					return;
				} else {

					// The local name shadows the viewer field in this branch; the frame is shown
					// maximized only when it reports that the files opened.
					FileViewerFrame viewer = new FileViewerFrame(_dfiles, _tfiles);
					if (viewer.openSuccess()) {
						// maximize window
						viewer.setExtendedState(viewer.getExtendedState() | FileViewerFrame.MAXIMIZED_BOTH);
						viewer.setVisible(true);
					}
				}
			} finally {
				// Runs on every path, including the early return after an interrupt.
				viewer.statusBar.setText("Disconnecting...");
				_dataCon.disconnect();
				onDisconnect();
				viewer.statusBar.setText("Ready");
			}
		}

		// disconnection callback
		private void onDisconnect() {
			// Quits _dnlWorker only when it is this worker, so a newer download keeps running.
			if (viewer._dnlWorker == this) {
				// Only the latest download worker quits itself here, so an older worker ending
				// does not touch a newer one.
				viewer._dnlWorker.quit();
			}
		}

		/**
		 * Copies AnalysisCfg.cfg and files ending in .obe, .sse or .frq from sourceDir; targetDir
		 * must end with a separator because names are appended directly.
		 */
		private void copyCondorSupportFiles(String sourceDir, String targetDir) {
			int idx;
			File fdir = new File(sourceDir);
			if (!fdir.exists())
				return;
			String[] names = fdir.list();

			// A failed copy is reported and the rest of the names are still copied.
			for (idx = 0; idx < names.length; idx++) {
				String nm = names[idx].toLowerCase();
				if (nm.equalsIgnoreCase("AnalysisCfg.cfg") || nm.endsWith(".obe") || nm.endsWith(".sse")
						|| nm.endsWith(".frq")) {
					try {
						FileUtil.copy(sourceDir + File.separator + names[idx], targetDir + names[idx]);
					} catch (Exception e) {
						UserMsg.error(e);
					}
				}
			}
		}

		/**
		 * Deletes the source only after the copy succeeds and returns false when the copy throws.
		 */
		private boolean moveFile(String from, String to) {
			try {
				FileUtil.copy(from, to);
				(new File(from)).delete();
				return true;

			} catch (Exception e) {
				UserMsg.error(e);
				return false;
			}
		}

	}
}
