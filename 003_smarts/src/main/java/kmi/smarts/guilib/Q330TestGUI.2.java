/*
 * Drives a test window with a row of eight toggle buttons, sets of test checkboxes and a status
 * pane, and records test results in a text file. The eight buttons stand for the bits of
 * `_scBits`. `scStatusUpdate` repaints them and broadcasts the mask through `SMARTSModule` once
 * data has arrived. `initComponents` builds the layout, starts the status and broadcast workers,
 * and, if tests are active, ticks the checkboxes named by the `DoTests` digits before starting the
 * test worker. `accumTestResults` removes a finished test's digit from `DoTests` and appends a
 * line to the results file. `updateDisplayOrganization` pauses both workers while it rebuilds the
 * content pane.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * A frame whose layout, button mask and result file are shared with the three worker threads, each
 * built with a reference to this frame.
 */
public class Q330TestGUI extends JFrame
{
	/**
	 * Read in `accumTestResults`: `_icfg` supplies `UnitSN` and `_cfg` supplies `ReportDir`. Both
	 * start null and are read without a null check, so they must be set before a result is
	 * recorded, at least while `_testName` is still null.
	 */
	private static ConfigFile _icfg = null;
	private static ConfigFile _cfg = null;
	/**
	 * Path of the results file, taken from the transient `TestName` value or built when the first
	 * result is recorded.
	 */
	private String _testName = null;
	/**
	 * Picks which checkbox set is laid out and which checkboxes the `DoTests` digits select.
	 */
	private boolean _mPlusMode = false;

	JMenuBar jMenuBar = new JMenuBar();
	private JMenu jMenuConfig = new JMenu();
	private JMenuItem jMenuConfigTestGUI = new JMenuItem();
	private JMenuItem jMenuConfigDB = new JMenuItem();
	private JMenuItem jMenuConfigCal = new JMenuItem();
	private JMenuItem jMenuConfigExport = new JMenuItem();

	private JMenu jMenuHelp = new JMenu();
	private JMenuItem jMenuHelpAbout = new JMenuItem();

	private JPanel JPanel1 = new JPanel();
	private JPanel JPanel1Combo = new JPanel();
	private JPanel JPanel1a = new JPanel();
	private JPanel JPanel1b = new JPanel();
	private JPanel JPanel2 = new JPanel();
	private JPanel JPanel1button = new JPanel();
	private JPanel MPlusSPlusButtons = new JPanel();
	private JPanel JPanel1status = new JPanel();
	private JPanel JPanel1tests = new JPanel();
	private JPanel JPanel1selects = new JPanel();

	private JScrollPane JScrollPane2 = new JScrollPane();

	private JPanel statusPane = new JPanel();

	/**
	 * Rebuilt on every layout pass; entry i matches bit i of `_scBits` and label
	 * `_buttonLabels[i]`.
	 */
	private JButton [] scButtons = null;

	private JButton jTest1 = new JButton("Reboot Q330S+");
	private JButton jTest7 = new JButton("Run Selected");
	private JButton jTest8 = new JButton("Change Ranges");
	private JButton jTestA = new JButton("Abort Tests");
	private JButton jTestB = new JButton("All");
	private JButton dacOut = new JButton("DAC Step");
	private JButton q330Gain = new JButton("Gain");

	private JCheckBox jCheck2 = new JCheckBox();
	private JCheckBox jCheck3 = new JCheckBox();
	private JCheckBox jCheck4 = new JCheckBox();
	private JCheckBox jCheck5 = new JCheckBox();
	private JCheckBox jCheck6 = new JCheckBox();
	private JCheckBox jCheck9 = new JCheckBox();
	private JCheckBox jCheck10 = new JCheckBox();
	private JCheckBox jCheck11 = new JCheckBox();

	private JLabel jLabel2 = new JLabel("Hi Span/Zero");
	private JLabel jLabel3 = new JLabel("Lo Span/Zero");
	private JLabel jLabel4 = new JLabel("DAC Span/Zero");
	private JLabel jLabel5 = new JLabel("Temp & ESN");
	private JLabel jLabel6 = new JLabel("MPOS Span/Zero");
	private JLabel jLabel9 = new JLabel("Cal Filter");
	private JLabel jLabel10 = new JLabel("Repeat");
	private JLabel jLabel11 = new JLabel("Q330M+");

	private JCheckBox jCheckM2a = new JCheckBox();
	private JLabel jLabelM2a = new JLabel("Hi Span/Zero");
	private JCheckBox jCheckM3a = new JCheckBox();
	private JLabel jLabelM3a = new JLabel("Lo Span/Zero");
	private JCheckBox jCheckM5 = new JCheckBox();
	private JLabel jLabelM5 = new JLabel("CMRR Test");
	private JCheckBox jCheckM4 = new JCheckBox();
	private JLabel jLabelM4 = new JLabel("DAC Span/Zero");
	private JCheckBox jCheckM6 = new JCheckBox();
	private JLabel jLabelM6 = new JLabel("MPOS Span/Zero");

	private JButton systemActivity = new JButton();
	private Color activityColor = Color.gray;
	private LabeledTextField lastDataTime = null;
	private JTextField statusMsg = new JTextField();

	/**
	 * Bit i (value 1 << i) of `_scBits` lights button i. `_lastSCBits` starts at -1, which no
	 * eight-bit mask equals, so the first update after data arrives always broadcasts, even when
	 * `_scBits` is 0.
	 */
	private int _scBits = 0;
	private int _lastSCBits = -1;
	private String [] _buttonLabels = {"A1","A2","A3","CE-A","B1","B2","B3","CE-B"};
	/**
	 * While true, the next mask broadcast is preceded by a `q330scsetup` broadcast; it is reset to
	 * true on each layout rebuild.
	 */
	private boolean _firstTimeSCSetup = true;

	/**
	 * The status and broadcast workers are started in `initComponents`, and paused and unpaused
	 * around each layout rebuild.
	 */
	private StatusUpdateWorker _statusUpdateWorker = new StatusUpdateWorker(this);
	private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
	private TestWorker _testWorker = new TestWorker(this);

	private void initComponents()
	{
		// Closing the window is routed to `exitForm` instead of disposing the frame.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		WindowListener listener = null;
		listener = new WindowAdapter() { public void windowClosing(WindowEvent e) { exitForm(e); }};
		this.addWindowListener(listener);

		this.setSize(new Dimension(640, 680));
		updateDisplayOrganization();

		RuntimeParams.getParams();
		GUI.setIconFile("kmilogo.gif");
		GUI.setGUIObject(this);
		this.setIconImage(Toolkit.getDefaultToolkit()
			.getImage(Q330TestGUI.class.getResource("kmilogo.gif")));

		//initialize components
		jMenuConfig.setMnemonic('C');
		jMenuConfig.setText(Language.translate("Configuration"));

		jMenuConfigTestGUI.setMnemonic('T');
		jMenuConfigTestGUI.setText(Language.translate("Test GUI "));
		jMenuConfigTestGUI.addActionListener(new Q330TestGUI_testgui_actionAdapter(this));
		jMenuConfigDB.setMnemonic('D');
		jMenuConfigDB.setText(Language.translate("LBB Database "));
		jMenuConfigDB.addActionListener(new Q330TestGUI_database_actionAdapter(this));
		jMenuConfigCal.setMnemonic('L');
		jMenuConfigCal.setText(Language.translate("LBB Calibration "));
		jMenuConfigCal.addActionListener(new Q330TestGUI_lbbcal_actionAdapter(this));
		jMenuConfigExport.setMnemonic('X');
		jMenuConfigExport.setText(Language.translate("LBB DB Export "));
		jMenuConfigExport.addActionListener(new Q330TestGUI_lbbexport_actionAdapter(this));
		jMenuConfig.add(jMenuConfigTestGUI);
		jMenuConfig.add(jMenuConfigDB);
		jMenuConfig.add(jMenuConfigCal);
		jMenuConfig.add(jMenuConfigExport);
		jMenuConfig.setBackground(Color.lightGray);
		jMenuBar.add(jMenuConfig);

		// help menu item
		jMenuHelpAbout.setMnemonic('A');
		jMenuHelpAbout.setText(Language.translate("About"));
		jMenuHelpAbout.addActionListener( new JMenuHelpAbout_ActionAdapter(this));

		// help menu
		jMenuHelp.setMnemonic('H');
		jMenuHelp.setText(Language.translate("Help"));
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar.add(jMenuHelp);

		// start with menu bar
		this.setJMenuBar(jMenuBar);
		// The frame is shown before the background workers start.
		this.setVisible(true);

		// start the threads to run in the background
		_statusUpdateWorker.start();
		_broadcastWorker.start();

		// check on whether we should start tests
		if (SMARTSModule.getTransientConfig().getBoolean("TestsActive",true))
		{
			_testName = SMARTSModule.getTransientConfig().getValue("TestName");
			// `DoTests` is a string of test digits. For example, "259" outside M+ mode ticks
			// `jCheck2`, `jCheck5` and `jCheck9`. Any other character is ignored, and so is '9' in
			// M+ mode.
			String tests = SMARTSModule.getTransientConfig().getValue("DoTests","");
			int len = tests.length();
			String dotests = "";
			for (int i=0; i<len; ++i)
			{
				if (_mPlusMode)
				{
					switch(tests.charAt(i))
					{
						case '2':
							jCheckM2a.setSelected(true);
							break;
						case '3':
							jCheckM3a.setSelected(true);
							break;
						case '4':
							jCheckM4.setSelected(true);
							break;
						case '5':
							jCheckM5.setSelected(true);
							break;
						case '6':
							jCheckM6.setSelected(true);
							break;
					}
				}
				else
				{
					switch(tests.charAt(i))
					{
						case '2':
							jCheck2.setSelected(true);
							break;
						case '3':
							jCheck3.setSelected(true);
							break;
						case '4':
							jCheck4.setSelected(true);
							break;
						case '5':
							jCheck5.setSelected(true);
							break;
						case '6':
							jCheck6.setSelected(true);
							break;
						case '9':
							jCheck9.setSelected(true);
							break;
					}
				}
			}
			// The test worker is created and started only after the checkboxes have been ticked
			// from `DoTests`.
			_testWorker = new TestWorker(this);
			_testWorker.start();
		}
	}
	
	void updateDisplayOrganization()
	{
		// Both workers are paused, then the calling thread sleeps two seconds, before any
		// component is removed; they are unpaused at the end of the rebuild.
		_statusUpdateWorker.pause();
		_broadcastWorker.pause();
		Misc.sleep(2000);
		// remove components
		this.getContentPane().removeAll();
		// specify new layout (set pane content size)
		this.getContentPane().setLayout(new BorderLayout(10,10));
		// add panels
		this.getContentPane().add(JPanel1, BorderLayout.CENTER);
		this.getContentPane().add(JPanel2, BorderLayout.SOUTH);

		// break JPanel1 down into internal organization
		JPanel1.removeAll();
		// Three rows: the button and mode panel, the test checkboxes, then the test action
		// buttons.
		JPanel1.setLayout(new GridLayout(3, 1));
		// A new button array replaces the old one; each adapter is given its index i, which links
		// the button to bit i.
		scButtons = new JButton[8];
		JPanel1button.setLayout(new FlowLayout(FlowLayout.LEFT));
		for (int i=0; i<8; ++i)
		{
			scButtons[i] = new JButton(_buttonLabels[i]);
			scButtons[i].addActionListener(new Q330TestGUI_scbuttons_actionAdapter(this,i));
			JPanel1button.add(scButtons[i]);
		}
		JPanel1a.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel1a.add(JPanel1button);
		JPanel panel;
		panel = new JPanel();
		// The M+ checkbox shows the current mode.
		if (_mPlusMode) jCheck11.setSelected(true); else jCheck11.setSelected(false);
		jCheck11.addActionListener(new Q330TestGUI_MPlusSPlus_actionAdapter(this));
		panel.add(jCheck11);
		panel.add(jLabel11);
		MPlusSPlusButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		MPlusSPlusButtons.add(panel);
		dacOut.addActionListener(new Q330TestGUI_dacOut_actionAdapter(this));
		q330Gain.addActionListener(new Q330TestGUI_q330Gain_actionAdapter(this));
		
		JPanel1b.setLayout(new FlowLayout(FlowLayout.LEFT));
		JPanel1b.add(MPlusSPlusButtons);
		// The DAC Step and Gain buttons are added only in M+ mode, and they start disabled.
		if (_mPlusMode)
		{
			dacOut.setEnabled(false);
			JPanel1b.add(dacOut);
			q330Gain.setEnabled(false);
			JPanel1b.add(q330Gain);
		}
		JPanel1Combo.setLayout(new GridLayout(2, 1));
		JPanel1Combo.add(JPanel1a);
		JPanel1Combo.add(JPanel1b);
		JPanel1.add(JPanel1Combo);

		String [] onOff = new String[2];
		onOff[0] = "No";
		onOff[1] = "Yes";
		// Every test checkbox and its label start disabled. The six-row grid holds five rows in M+
		// mode and six otherwise, with Lo Span/Zero listed before Hi Span/Zero.
		if (_mPlusMode)
		{
			JPanel1selects.setLayout(new GridLayout(6, 1));
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM3a);
			panel.add(jLabelM3a);
			jCheckM3a.setEnabled(false);
			jLabelM3a.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM2a);
			panel.add(jLabelM2a);
			jCheckM2a.setEnabled(false);
			jLabelM2a.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM4);
			panel.add(jLabelM4);
			jCheckM4.setEnabled(false);
			jLabelM4.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM5);
			panel.add(jLabelM5);
			jCheckM5.setEnabled(false);
			jLabelM5.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheckM6);
			panel.add(jLabelM6);
			jCheckM6.setEnabled(false);
			jLabelM6.setEnabled(false);
			JPanel1selects.add(panel);
		}
		else
		{
			JPanel1selects.setLayout(new GridLayout(6, 1));
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck3);
			panel.add(jLabel3);
			jCheck3.setEnabled(false);
			jLabel3.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck2);
			panel.add(jLabel2);
			jCheck2.setEnabled(false);
			jLabel2.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck4);
			panel.add(jLabel4);
			jCheck4.setEnabled(false);
			jLabel4.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck6);
			panel.add(jLabel6);
			jCheck6.setEnabled(false);
			jLabel6.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck9);
			panel.add(jLabel9);
			jCheck9.setEnabled(false);
			jLabel9.setEnabled(false);
			JPanel1selects.add(panel);
			panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));
			panel.add(jCheck5);
			panel.add(jLabel5);
			jCheck5.setEnabled(false);
			jLabel5.setEnabled(false);
			JPanel1selects.add(panel);
		}
		JPanel1.add(JPanel1selects);
		// Of the test buttons, only Reboot and Abort are left enabled here; Change Ranges, All and
		// Run Selected start disabled.
		jTest1.addActionListener(new Q330TestGUI_jtest1_actionAdapter(this));
		jTest1.setEnabled(true);
		JPanel1tests.add(jTest1);
		jTestA.addActionListener(new Q330TestGUI_jtestA_actionAdapter(this));
		JPanel1tests.add(jTestA);
		jTest8.addActionListener(new Q330TestGUI_jtest8_actionAdapter(this));
		jTest8.setEnabled(false);
		JPanel1tests.add(jTest8);
		jTestB.addActionListener(new Q330TestGUI_jtestB_actionAdapter(this));
		JPanel1tests.add(jTestB);
		jTestB.setEnabled(false);

		jTest7.addActionListener(new Q330TestGUI_jtest7_actionAdapter(this));
		jTest7.setEnabled(false);
		JPanel1tests.add(jTest7);
		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// The Repeat checkbox is read by `accumTestResults`: while it is ticked, a finished test
		// stays ticked and its result is also printed to standard output.
		panel.add(jCheck10);
		panel.add(jLabel10);
		JPanel1tests.add(panel);

		JPanel1.add(JPanel1tests);
		JPanel1.setDoubleBuffered(true);

		// insert JPanel2
		JPanel2.removeAll();
		JPanel2.setLayout(new BorderLayout(10,10));
		JPanel2.add(JScrollPane2);
		JPanel2.setDoubleBuffered(true);

		// status pane
		statusPane.removeAll();
		statusPane.setDoubleBuffered(true);
		JPanel subPanel = new JPanel();
		panel = new JPanel();
		// add data activity button
		systemActivity.setText(" ");
		systemActivity.setToolTipText(Language.translate("Green=OK, Red=No Data"));
		systemActivity.setBackground(Color.gray);
		activityColor = Color.gray;
		// A new labeled field is created on each rebuild, so earlier references to `lastDataTime`
		// no longer point at the displayed field.
		lastDataTime = new LabeledTextField(Language.translate("Data Time"),"",false,null,true);
		lastDataTime.getLabel().setFont(new Font("Dialog",Font.BOLD,16));
		lastDataTime.getTextField().setFont(new Font("Dialog",Font.BOLD,14));
		lastDataTime.setToolTipText(Language.translate("Time of last received data"));
		subPanel.setBackground(Color.lightGray);
		subPanel.add(systemActivity);
		subPanel.add(lastDataTime);
		panel.setBackground(Color.lightGray);
		statusMsg.setBackground(Color.lightGray);
		statusMsg.setForeground(Color.red);
		panel.add(statusMsg);
		statusPane.setBackground(Color.lightGray);
		GridLayout gl = new GridLayout();
		gl.setRows(2);
		gl.setColumns(1);
		statusPane.setLayout(gl);
		statusPane.add(subPanel);
		statusPane.add(panel);
		// add status panel to scroll pane
		JScrollPane2.setOpaque(true);
		JScrollPane2.getViewport().setBackground(Color.lightGray);
		JScrollPane2.getViewport().add(statusPane);
		JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER,
			Language.translate("System Status"),
			TitledBorder.CENTER,
			TitledBorder.TOP,
			new Font("Dialog",Font.BOLD,14), Color.white));
		JScrollPane2.setBackground(Color.GRAY);
		JScrollPane2.setDoubleBuffered(true);

		statusMessage("Starting Up");

		// Set again after a rebuild so the setup broadcast precedes the next mask broadcast.
		_firstTimeSCSetup = true;
		_statusUpdateWorker.unpause();
		_broadcastWorker.unpause();
	}// end of updateDisplayOrganization() method

	final void exitForm(WindowEvent event)
	{
	}// end of exitForm() method

	private void quit()
	{
		_statusUpdateWorker.interrupt();
		System.exit(0);
	}// end of quit() method

	/**
	 * Acts only when the mask differs from the last one sent and `DataIntegrator.NArrivals` is
	 * above zero. With no arrivals, it asks the broadcast worker to run now. With arrivals but an
	 * unchanged mask, it does nothing.
	 */
	void scStatusUpdate()
	{
		// get latest status parameters
		Parameters params = RuntimeParams.getParams();
		if (_scBits != _lastSCBits && params.getLong("DataIntegrator.NArrivals",0) > 0)
		{
			if (scButtons != null)
			{
				// The setup command goes out once, ahead of the first mask broadcast after startup
				// or a rebuild.
				if (_firstTimeSCSetup)
				{
					Parameters p1 = new Parameters();
					p1.setValue("Argc","1");
					p1.setValue("Argv0","q330scsetup");
					SMARTSModule.broadcast(p1);
					_firstTimeSCSetup = false;
				}
				scButtonStates();
				// The mask is recorded as sent before broadcasting, so an equal mask is not sent
				// again on the next poll.
				_lastSCBits = _scBits;
				// broadcast changes
				Parameters p2 = new Parameters();
				// Sent as a command plus one argument: `q330ssc` and the mask in decimal. For
				// example, with A1 and A3 set, bits 0 and 2 give "5".
				p2.setValue("Argc","2");
				p2.setValue("Argv0","q330ssc");
				p2.setValue("Argv1",""+_scBits);
				SMARTSModule.broadcast(p2);
			}
		}
		else if (params.getLong("DataIntegrator.NArrivals",0) <= 0)
			_broadcastWorker.now();
	}

	/**
	 * Walks bits 0 to 7, shifting `bit` left each pass. A clear bit paints button i black with
	 * white text, and a set bit paints it white with black text. For example, mask 129 (bits 0 and
	 * 7) whitens A1 and CE-B.
	 */
	void scButtonStates()
	{
		int bit = 1;
		for (int i=0; i<8; ++i,bit<<=1)
		{
			if ((_scBits&bit) == 0)
			{
				scButtons[i].setBackground(Color.black);
				scButtons[i].setForeground(Color.white);
			}
			else
			{
				scButtons[i].setBackground(Color.white);
				scButtons[i].setForeground(Color.black);
			}
		}
		// update the status panel to show changes
		JPanel1status.revalidate();
	}
	
	/**
	 * Every character of `DoTests` equal to `testColumn` is dropped, so "2592" with "2" becomes
	 * "59". Because the comparison is made one character at a time, a `testColumn` longer than one
	 * character removes nothing.
	 */
	void accumTestResults(String testColumn, String comment, String status, JCheckBox jCheck)
	{
		ConfigFile t = SMARTSModule.getTransientConfig();
		String tests = t.getValue("DoTests","");
		int len = tests.length();
		String dotests = "";
		for (int i=0; i<len; ++i)
		{
			String ch = tests.substring(i,i+1);
			if (!ch.equals(testColumn)) dotests += ch;
		}
		t.setValue("DoTests",dotests);
		LocalCalendar lcal = new LocalCalendar(System.currentTimeMillis());
		// The name is `ReportDir` joined directly to `TestResults_`, the serial number, a
		// time-based file name and `.txt`. So `ReportDir` must end in a path separator, as the
		// default does. The name is stored as `TestName` so that later results go to the same
		// file.
		if (_testName == null)
		{
			String path = _cfg.getValue("ReportDir","C:\\Temp\\");
			_testName = path + "TestResults_" + _icfg.getValue("UnitSN","") +
				"_" + lcal.toFileName() + ".txt";
			t.setValue("TestName",_testName);
		}
		// The header is written only when the file does not exist yet, and `TestTime` is set only
		// then.
		boolean needsHeader = true;
		File efile = new File(_testName);
		if (efile.exists()) needsHeader = false;

		// write to file
		try
		{
			// The file is opened in append mode, so each call adds one `comment: status` line with
			// CRLF endings.
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(_testName,true));
			if (needsHeader)
			{
				out.write(new String("Test Results for Q330S+ s/n " +
					_icfg.getValue("UnitSN","") + "\r\n").getBytes());
				out.write(new String("Date: " + lcal.toUSAString() + "\r\n\r\n").getBytes());
				t.setValue("TestTime",lcal.toUSAString());
			}
			out.write(comment.getBytes());
			out.write(": ".getBytes());
			out.write(status.getBytes());
			out.write("\r\n".getBytes());
			out.close();
		}
		catch (IOException e)
		{
			// A write failure is only reported; `DoTests` has already been updated, and the
			// checkbox handling below still runs.
			GUI.error("Failed writing results: " + e.toString());
		}

		// Without Repeat, the finished test is unticked; with Repeat, it stays ticked and the
		// result is echoed to the console.
		if (!jCheck10.isSelected())
			jCheck.setSelected(false);
		else System.out.println("Result: " + comment + ": " + status);
	}
}
