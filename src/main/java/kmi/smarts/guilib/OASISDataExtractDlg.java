/*
 * Lets the user choose a local start time, a duration, a settling time and two directories, then
 * builds and launches a separate copy of the running installation that replays ring buffer data
 * for that time window. The constructor fills the fields from the GUI config and from the first
 * archiver's module config. close_actionPerformed validates the input and saves it back to the GUI
 * config. It then clones the current working directory tree, rewrites the clone's layout.cfg,
 * module configs and hardware.cfg so every digitizer is merged onto one rb0 replay front end, and
 * writes and runs extract.bat. The fields duration, settling, workingDir, dataDir and baseDataDir
 * carry state from jbInit into the OK handler, and the inner adapters route each button to its
 * handler.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 *  Dialog to extract a time window of ring buffer data through a separate
 *  SMARTS layout
 */
public class OASISDataExtractDlg extends JDialog
{
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JPanel insetsPanel2 = new JPanel();
	JPanel insetsPanel3 = new JPanel();
	JPanel insetsPanel4 = new JPanel();
	JPanel insetsPanel5 = new JPanel();
	JPanel insetsPanel6 = new JPanel();
	JButton closeButton = new JButton();
	JButton cancelButton = new JButton();
	JButton browseWorkingDir = new JButton();
	JButton browseDataDir = new JButton();
	JButton oldestData = new JButton();

	JTextField dataDirField;
	JTextField workingDirField;
	JTextField monthField;
	JTextField dayField;
	JTextField yearField;
	JTextField hourField;
	JTextField minuteField;
	JTextField secondField;
	LabeledTextField durationField;
	LabeledTextField settlingField;
	Border workingDirBorder;
	Border dataDirBorder;
	Border eventTimeBorder;
	Border durationBorder;

	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	GridLayout gridLayout1 = new GridLayout();
	OASISGUI _parent = null;
	/**
	 * Extraction length in minutes. It is loaded from the GUI config (default 15) and only
	 * overwritten by a value that passes the 1-30 check in the OK handler.
	 */
	int duration = 0;
	/**
	 * Minutes of data replayed before the start time. It is loaded with a default of 5 and
	 * accepted only in the range 1-59.
	 */
	int settling = 0;
	String workingDir;
	String dataDir;
	/**
	 * The archiver's own OutputDir. It stays null when no archiver or OutputDir is configured, and
	 * the OK handler compares against it to refuse extracting into the live data directory.
	 */
	String baseDataDir;


	/**
	 *  Constructor
	 */
	public OASISDataExtractDlg(OASISGUI parent)
	{
		super(parent);
		_parent = parent;
		// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and dispose
		// the dialog.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try
		{
			// A failure while building the dialog is only printed, so the dialog is still packed
			// and may be missing components.
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		pack();
	}


/**
 *  Sets the visible attribute of the
 * dialog, centered on the parent
 *
 *@param  vis  The new visible value
 */
	public void setVisible(boolean vis)
	{
		// Centering runs on every call, including a call that hides the dialog, so the dialog
		// tracks the parent's current position.
		GUI.centerComponent(this, _parent);
		super.setVisible(vis);
	}


	private void jbInit() throws Exception
	{
		setTitle("Data Extraction");
		setResizable(false);

		duration = OASISGUI.cfg().getInt("ExtractionDuration", 15);
		settling = OASISGUI.cfg().getInt("ExtractionSettling", 5);
		// The default appends ".extract" directly to user.dir, so /opt/app becomes
		// /opt/app.extract, a sibling directory rather than a subdirectory.
		workingDir = OASISGUI.cfg().getValue("ExtractionWorkingDir", System.getProperty("user.dir")+".extract");

		String tmp = RuntimeParams.getParams().getValue("System.Archiver", "");
		// System.Archiver holds a "~"-separated list of module names. Only the first name is used
		// here to find the base data directory, while the OK handler rewrites every archiver in
		// the list.
		StringTokenizer t = new StringTokenizer(tmp, "~");
		String aName = t.hasMoreTokens() ? t.nextToken() : null;
		if(aName == null)
		{
			GUI.error("There is no System.Archiver");
			dataDir = "";
		}
		else
		{
			// The archiver config is resolved relative to the current directory, at
			// ./config/modules/<name>.cfg.
			ConfigFile cfg = new ConfigFile("." + Misc.FILESEP +
					"config" + Misc.FILESEP +
					"modules" + Misc.FILESEP + aName + ".cfg");
			if(cfg == null)
			{
				GUI.error("Could not open archiver configuration");
				dataDir = "";
			}
			else
			{
				cfg.read();
				baseDataDir = cfg.getValue("OutputDir");
				if(baseDataDir != null)
				{
					// "extract" is appended to OutputDir with no separator, so the default is a
					// subdirectory only when OutputDir already ends with one.
					dataDir = OASISGUI.cfg().getValue("ExtractionDataDir", baseDataDir+"extract");
				}
				else
				{
					GUI.error("Archiver output directory unknown");
					dataDir = "";
				}
			}
		}

		dataDirField = new JTextField(dataDir, 40);
		dataDirField.setToolTipText("Extraction data directory (where data extracts to)");
		workingDirField = new JTextField(workingDir, 40);
		workingDirField.setToolTipText("Working extraction directory");

		monthField = new JTextField("", 2);
		monthField.setToolTipText("Extraction month (1-12)");
		dayField = new JTextField("", 2);
		dayField.setToolTipText("Extraction day (1-31)");
		yearField = new JTextField("", 4);
		yearField.setToolTipText("Extraction year (> 2000)");
		hourField = new JTextField("", 2);
		hourField.setToolTipText("Extraction hour (0-23)");
		minuteField = new JTextField("", 2);
		minuteField.setToolTipText("Extraction minute (0-59)");
		// Only the seconds field has a default; the date, hour and minute fields start empty and
		// must be typed before OK passes validation.
		secondField = new JTextField("00", 2);
		secondField.setToolTipText("Extraction second (0-59)");
		durationField = new LabeledTextField("Duration (min): ", ""+
			duration, true, null);
		durationField.setBorders(null, null);
		durationField.setToolTipText("Duration of data extraction (in minutes)");
		settlingField = new LabeledTextField("Settling (min): ", ""+
			settling, true, null);
		settlingField.setBorders(null, null);
		settlingField.setToolTipText("Settling time for filters and integration BEFORE extraction");

		eventTimeBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"Extraction Time (Local)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
			Color.black);
		durationBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"Amount Extracted", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
			Color.black);
		dataDirBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"Extraction Data Directory", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
			Color.black);
		workingDirBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),
			"Working Directory", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
			Color.black);

		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		// One column of four rows, filled by the add order below: time, amount, working directory,
		// then data directory.
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
		// A single left-aligned FlowLayout instance is shared by the four inner panels.
		flowLayout2.setAlignment(FlowLayout.LEFT);
		insetsPanel3.setLayout(flowLayout2);
		insetsPanel4.setLayout(flowLayout2);
		insetsPanel5.setLayout(flowLayout2);
		insetsPanel6.setLayout(flowLayout2);

		closeButton.addActionListener(new OASISDataExtractDlg_close_actionAdapter(this));
		closeButton.setText("OK");
		closeButton.setToolTipText("Extract data as described");
		cancelButton.addActionListener(new OASISDataExtractDlg_cancel_actionAdapter(this));
		cancelButton.setText("Cancel");
		cancelButton.setToolTipText("Cancel extraction");
		browseDataDir.addActionListener(new OASISDataExtractDlg_ddbrowse_actionAdapter(this));
		browseDataDir.setText("Browse");
		browseDataDir.setToolTipText("Browse for extraction data directory");
		browseWorkingDir.addActionListener(new OASISDataExtractDlg_wdbrowse_actionAdapter(this));
		browseWorkingDir.setText("Browse");
		browseWorkingDir.setToolTipText("Browse for extraction working directory");
		oldestData.addActionListener(new OASISDataExtractDlg_oldest_actionAdapter(this));
		oldestData.setText("Oldest?");
		oldestData.setToolTipText("Find out time of oldest data in the ring buffers");

		getContentPane().add(panel1, null);
		insetsPanel2.add(insetsPanel5, null);
		insetsPanel2.add(insetsPanel6, null);
		insetsPanel2.add(insetsPanel4, null);
		insetsPanel2.add(insetsPanel3, null);
		insetsPanel3.setBorder(dataDirBorder);
		insetsPanel3.add(dataDirField, null);
		insetsPanel3.add(browseDataDir, null);
		insetsPanel4.setBorder(workingDirBorder);
		insetsPanel4.add(workingDirField, null);
		insetsPanel4.add(browseWorkingDir, null);
		insetsPanel5.setBorder(eventTimeBorder);
		insetsPanel5.add(new JLabel("MM"), null);
		insetsPanel5.add(monthField, null);
		insetsPanel5.add(new JLabel("DD"), null);
		insetsPanel5.add(dayField, null);
		insetsPanel5.add(new JLabel("YYYY"), null);
		insetsPanel5.add(yearField, null);
		insetsPanel5.add(new JLabel("HH"), null);
		insetsPanel5.add(hourField, null);
		insetsPanel5.add(new JLabel("MM"), null);
		insetsPanel5.add(minuteField, null);
		insetsPanel5.add(new JLabel("SS"), null);
		insetsPanel5.add(secondField, null);
		insetsPanel5.add(oldestData, null);
		insetsPanel6.setBorder(durationBorder);
		insetsPanel6.add(durationField, null);
		insetsPanel6.add(settlingField, null);
		panel2.add(insetsPanel2, BorderLayout.CENTER);
		insetsPanel1.add(closeButton, null);
		insetsPanel1.add(cancelButton, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2, BorderLayout.NORTH);
	}


	void wdbrowse_actionPerformed(ActionEvent evt)
	{
		// The chooser opens on the current directory and accepts directories only. Cancelling
		// leaves the text field unchanged.
		JFileChooser chooser = new JFileChooser(".");

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select an extraction working directory");

		int status = chooser.showOpenDialog(this);
		if(status != JFileChooser.APPROVE_OPTION)
			return;

		File f = chooser.getSelectedFile();
		String file = f.getPath();
		workingDirField.setText(file);
	}


	void ddbrowse_actionPerformed(ActionEvent evt)
	{
		// Same flow as the working-directory browser, but it fills the data directory field.
		JFileChooser chooser = new JFileChooser(".");

		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select an extraction data directory");

		int status = chooser.showOpenDialog(this);
		if(status != JFileChooser.APPROVE_OPTION)
			return;

		File f = chooser.getSelectedFile();
		String file = f.getPath();
		dataDirField.setText(file);
	}


	/**
	 *  Shows the time of the oldest ring buffer data
	 *
	 *@param  evt  ActionEvent
	 */
	void oldest_actionPerformed(ActionEvent evt)
	{
		// A new maintenance helper is created on each press and asked for its oldest-data report
		// with the "rb" argument.
		OASISRBMaintenance m = new OASISRBMaintenance();

		m.oldestData("rb");
	}


/**
 *  OK operation
 *
 *@param  evt  ActionEvent
 */
	void close_actionPerformed(ActionEvent evt)
	{
		int m, d, y, h, mi, s;
		long teStart;

		// Every field is parsed and range-checked on its own. The day is not checked against the
		// month, so 31 is accepted for any month.
		m = Misc.atoi(monthField.getText());
		d = Misc.atoi(dayField.getText());
		y = Misc.atoi(yearField.getText());
		h = Misc.atoi(hourField.getText());
		mi = Misc.atoi(minuteField.getText());
		s = Misc.atoi(secondField.getText());
		if(m <= 0 || m > 12 || d <= 0 || d > 31 || y < 2000 || h < 0 || h > 23 ||
			mi < 0 || mi > 59 || s < 0 || s > 59)
		{
			GUI.error("Invalid extraction time field value");
			return;
		}
		else
		{
			// duration is assigned before settling is checked. A settling error therefore leaves
			// the new duration in memory, but it is not saved to the config.
			int t = Misc.atoi(durationField.getText());
			if(t <= 0 || t > 30)
			{
				GUI.error("Invalid extraction duration time (1-30)");
				return;
			}
			else
				duration = t;
			int st = Misc.atoi(settlingField.getText());
			if(st <= 0 || st > 59)
			{
				GUI.error("Invalid extraction settling time (1-59)");
				return;
			}
			else
				settling = st;
		}
		String tmp = workingDirField.getText();
		// The working directory is compared with user.dir as text, ignoring case. It must differ
		// because deleteAll below empties the working directory before the copy.
		if(tmp.equalsIgnoreCase(System.getProperty("user.dir")))
		{
			GUI.error("Extraction directory CANNOT be same as main working directory");
			return;
		}
		File f = new File(tmp);
		// When the user agrees, the result of mkdirs is ignored and existence is checked again,
		// which catches a failed create.
		if(!f.exists())
		{
			boolean suc = GUI.getYesNo("Doesn't exist. Create "+tmp+" ?", "Create");
			if(!suc)
			{
				GUI.error("Working directory "+tmp+" does not exist");
				return;
			}
			else
			{
				f.mkdirs();
				if(!f.exists())
				{
					GUI.error("Working directory "+tmp+" could not be created");
					return;
				}
			}
		}
		// An existing path that is a plain file is rejected here.
		if(!f.isDirectory())
		{
			GUI.error(tmp+" is not a directory");
			return;
		}
		workingDir = tmp;
		tmp = dataDirField.getText();
		// baseDataDir may be null, and equalsIgnoreCase(null) returns false, so this check then
		// passes.
		if(tmp.equalsIgnoreCase(baseDataDir))
		{
			GUI.error("Extraction data directory CANNOT be same as main data directory");
			return;
		}
		f = new File(tmp);
		if(!f.exists())
		{
			boolean suc = GUI.getYesNo("Doesn't exist. Create "+tmp+" ?", "Create");
			if(!suc)
			{
				GUI.error("Data directory "+tmp+" does not exist");
				return;
			}
			else
			{
				f.mkdirs();
				if(!f.exists())
				{
					GUI.error("Data directory "+tmp+" could not be created");
					return;
				}
			}
		}
		if(!f.isDirectory())
		{
			GUI.error(tmp+" is not a directory");
			return;
		}
		dataDir = tmp;

		// The settings are saved before the final confirmation, so they persist even if the user
		// declines or a later step fails.
		OASISGUI.cfg().setValue("ExtractionDuration", ""+duration);
		OASISGUI.cfg().setValue("ExtractionSettling", ""+settling);
		OASISGUI.cfg().setValue("ExtractionWorkingDir", workingDir);
		OASISGUI.cfg().setValue("ExtractionDataDir", dataDir);

		// Calendar months are zero-based, so an entered 3 (March) is stored as 2. Milliseconds are
		// zeroed so teStart falls exactly on the entered second.
		final Calendar c = new LocalCalendar();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m-1);
		c.set(Calendar.DAY_OF_MONTH, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, mi);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, 0);
		teStart = c.getTimeInMillis();

		// The confirmation shows the start time formatted by stringTime, for example "Extract 15
		// minutes from 2021/03/15 14:30:00 ?".
		boolean success = GUI.getYesNo("Extract "+duration+" minutes from "+stringTime(teStart) + " ?", "Extract?");
		if(!success)
			return;
// copy
		deleteAll(workingDir + Misc.FILESEP);
		// The whole current installation tree is copied. On the first failed file the error has
		// already been shown, so the handler just returns.
		if(!copyAll(System.getProperty("user.dir") + Misc.FILESEP, workingDir
			 + Misc.FILESEP))
			return;

		final String extractConfigRoot = workingDir + Misc.FILESEP + "config" +
			Misc.FILESEP;
// Modules left out of the extraction layout
		final String[] propModules =
		{
			"CommandConsole", "UpdateMonitor", "OASISAlarms",
			"AlphaNumericPager", "EMailMsgSender", "SMSMessageSender",
			"HTTPServ", "HTTPConfig", "RBFrontEnd", "RBServer",
			"AltusRS232Emulator",
			"FTPSender", "EMailFileSender", "AltusTCPEmulator",
			"StatusServ", "TelemetryTee", "DFSTelemetry",
			"AnalogTelemetry", "OASISStatistics", "OASIS",
			"EventRecorder", "OASISDriftTrigger",
			"ChannelExtractor", "CSMFilter", "IIRAFilter",
			"IIRCFilter", "LPSROFilter", "LPWWSSFilter",
			"GS21Filter", "SPWWSSFilter",
			"ThresholdTrigger","STALTATrigger",
		};

		// The copied layout is renamed to layout.cfg.orig and read back, and a filtered layout.cfg
		// is written in its place. If the rename fails, opening the .orig file throws and the
		// error below is shown.
		f = new File(extractConfigRoot + "layout.cfg");
		f.renameTo(new File(extractConfigRoot + "layout.cfg.orig"));
		boolean copy, foundArch;
		String uLine, key, typ, name;
		StringTokenizer t;
		// Counts the dropped RBFrontEnd blocks whose number is below 100. That many duplicator
		// blocks are appended after the loop.
		int nSITDigis = 0;
		try
		{
			final BufferedReader brIn = new BufferedReader(new FileReader(extractConfigRoot +
				"layout.cfg.orig"));
			final BufferedWriter bwOut = new BufferedWriter(new FileWriter(extractConfigRoot +
				"layout.cfg"));

			// copy is a per-block flag. Each "Type=" line starts a new block and decides whether
			// the block's lines are kept, and lines before the first Type= are always written.
			copy = true;
			foundArch = false;
			while((uLine = brIn.readLine()) != null)
			{
				// Lines are written trimmed, so indentation from the original layout is lost.
				uLine = uLine.trim();
				if(uLine.startsWith("Type="))
				{
					t = new StringTokenizer(uLine, "=");
					// Only a Type= line that splits into exactly two tokens starts a new block. A
					// bare "Type=" leaves the previous block's flags in effect.
					if(t.countTokens() == 2)
					{
						key = t.nextToken();
						if(key.equals("Type"))
						{
							copy = true;
							foundArch = false;
							typ = t.nextToken();
							for(int i = 0; i < propModules.length; i++)
							{
								if(typ.equalsIgnoreCase(propModules[i]))
								{
									// if RBFrontEnd check name to see if SIT or not
									if(typ.equalsIgnoreCase("RBFrontEnd"))
									{
										// For RBFrontEnd the following line is consumed here and
										// expected to be Name=. For example,
										// "Name=_rb3_1_RBFrontEnd" splits on "_" to "rb3",
										// substring(2) gives 3, and 3 < 100 counts it.
										uLine = brIn.readLine();
										uLine = uLine.trim();
										if(uLine.startsWith("Name="))
										{
											t = new StringTokenizer(uLine, "=");
											if(t.countTokens() == 2)
											{
												key = t.nextToken();
												name = t.nextToken();
												t = new StringTokenizer(name, "_");
												String rbName = t.nextToken();
												int rbNum = Misc.atoi(rbName.substring(2));
												if(rbNum < 100 )
													nSITDigis++;
											}
										}
									}
									// Any type in the list drops its whole block, up to the next
									// Type= line.
									copy = false;
								}
							}
							if(copy)
							{
								// indexOf > 0 requires "Archiver" after the first character.
								// "DiskArchiver" matches, but a type named exactly "Archiver"
								// (index 0) does not.
								if(typ.indexOf("Archiver") > 0)
									foundArch = true;
							}
						}
					}
				}
				else if(uLine.startsWith("SubscribesTo="))
				{
					// Inside an archiver block, the subscription is redirected to the recorder
					// appended below, so archivers store only the replayed window.
					if(foundArch)	// fix archiver
						uLine = "SubscribesTo=ContinuousRecorder_Output";
				}
				if(copy)
				{
					bwOut.write(uLine);
					bwOut.newLine();
				}
			}
			brIn.close();
			// Three kinds of block are appended: the rb0 replay front end with no subscription,
			// one duplicator per counted digitizer, and a ContinuousRecorder fed from
			// DataIntegrator_Output.
			bwOut.newLine();			// add replay RBFrontEnd
			bwOut.write("Type=RBFrontEnd");
			bwOut.newLine();
			bwOut.write("Name=_rb0_1_RBFrontEnd");
			bwOut.newLine();
			bwOut.write("SubscribesTo=NOTHING");
			bwOut.newLine();
			bwOut.newLine();
			// With two counted digitizers, duplicators named _rb1_1_RBFrontEnd and
			// _rb2_1_RBFrontEnd are written, both subscribed to rb0's output.
			for (int i = 0; i < nSITDigis; i++)
			{
				bwOut.newLine();
				bwOut.write("Type=DigitizerDuplicator");
				bwOut.newLine();
				bwOut.write("Name=_rb"+(i+1)+"_1_RBFrontEnd");
				bwOut.newLine();
				bwOut.write("SubscribesTo=_rb0_1_RBFrontEnd_Output");
				bwOut.newLine();
				bwOut.newLine();
			}
			bwOut.newLine();			// add ContinuousRecorder
			bwOut.write("Type=ContinuousRecorder");
			bwOut.newLine();
			bwOut.write("Name=ContinuousRecorder");
			bwOut.newLine();
			bwOut.write("SubscribesTo=DataIntegrator_Output");
			bwOut.newLine();
			bwOut.newLine();
			bwOut.close();
		}
		catch(IOException e)
		{
			GUI.error("Could not process layout.cfg");
			return;
		}

		try
		{
			// Point Archivers at the extraction data directory
			tmp = RuntimeParams.getParams().getValue("System.Archiver", "");
			// Every listed archiver in the copied tree is pointed at the extraction data
			// directory, with a trailing separator added.
			t = new StringTokenizer(tmp, "~");
			while(t.hasMoreTokens())
			{
				String aName = t.nextToken();
				ConfigFile cfg = new ConfigFile(extractConfigRoot +
					 "modules" + Misc.FILESEP + aName + ".cfg");
				cfg.read();
				cfg.setValue("OutputDir", dataDir + Misc.FILESEP);
				cfg.write();
			}
			// Write new tags to control duration and ExtractTime
			tmp = RuntimeParams.getParams().getValue("System.OASISDataBridge", "");
			// Every data bridge gets the start time in epoch milliseconds and the duration in
			// minutes.
			t = new StringTokenizer(tmp, "~");
			while(t.hasMoreTokens())
			{
				String bridge = t.nextToken();
				ConfigFile cfg = new ConfigFile(extractConfigRoot +
					"modules" + Misc.FILESEP + bridge + ".cfg");
				cfg.read();
				cfg.setValue("ExtractTime", ""+c.getTimeInMillis());
				cfg.setValue("ExtractDuration", ""+duration);
				cfg.write();
			}
			// Map each digitizer's channels onto rb0 and remove its RBServer
			// reference from hardware.cfg
			int cPosn = 0;
			// cPosn is the rb0 channel number where the current digitizer's channels start, and
			// total is the sum of all channel counts given to rb0.
			int total = 0;
			String id, chan, remainder;
			String republic = "false";
			// Walks rb1, rb2 and so on until hardware.cfg has no rbN.RBServer. The file is re-read
			// on each pass so the previous pass's rb0 tags are kept.
			for(int i = 1;; i++)
			{
				ConfigFile hcfg = new ConfigFile(extractConfigRoot + "hardware.cfg");
				hcfg.setDeferredWrite(true);
				hcfg.read();
				id = hcfg.getValue("rb"+i+".RBServer");
				if(id == null)
					break;
				int nChan = 0;
				ConfigFile rbcfg = new ConfigFile(extractConfigRoot +
					"modules" + Misc.FILESEP + "_rb"+i+"_1_RBFrontEnd.cfg");
				rbcfg.read();
				nChan = rbcfg.getInt("NDigitizerChannels", 0);
				// Each pass overwrites republic, so the last digitizer's Republish value is the
				// one given to rb0.
				republic = rbcfg.getValue("Republish", "false");
				// The per-digitizer front end records its offset into rb0. Four replay-related
				// tags are cleared by setting them to null, and NewName is set to its DigitizerId
				// or "rbN".
				rbcfg.setValue("ChannelOffset", ""+cPosn);
				rbcfg.setValue("ExtractPreEvent", null);
				rbcfg.setValue("FlushOnConnect", null);
				rbcfg.setValue("RemoteWrites", null);
				rbcfg.setValue("Republish", null);
				rbcfg.setValue("NewName", rbcfg.getValue("DigitizerId",
					"rb"+i));
				rbcfg.write();
				// Each three-part tag rbN.chK.X is copied to rb0.ch(K+cPosn).X. For example, if
				// rb1 has 3 channels, rb2.ch1.Gain becomes rb0.ch4.Gain.
				Enumeration e = hcfg.getTags();
				while(e.hasMoreElements())
				{
					key = (String) e.nextElement();
					t = new StringTokenizer(key, ".");
					if(t.countTokens() != 3)
						continue;
					id = t.nextToken();
					chan = t.nextToken();
					remainder = t.nextToken();
					if(id.equals("rb"+i))
					{
						if(chan.startsWith("ch"))
						{
							int cNum = Misc.atoi(chan.substring(2));
							hcfg.setValue("rb0.ch"+(cNum+cPosn)+"."+remainder, hcfg.getValue(key, ""));
						}
					}
				}
				// Build each channel's Source from NetworkCode, StationCode, Id
				// and LocationCode
				StringBuffer source;

				// A second pass runs after the copy, so the rb0 codes it reads already exist. Only
				// channels with a Source tag get a rebuilt Source.
				Enumeration e2 = hcfg.getTags();
				Parameters params = RuntimeParams.getParams();
				while (e2.hasMoreElements())
				{
					key = (String) e2.nextElement();
					t = new StringTokenizer(key, ".");
					if (t.countTokens() != 3)
						continue;
					id = t.nextToken();
					chan = t.nextToken();
					remainder = t.nextToken();
					if (id.equals("rb"+i))
					{
						if (chan.startsWith("ch"))
						{
							int cNum = Misc.atoi(chan.substring(2));
							if (remainder.equals("Source"))
							{
								source = new StringBuffer(32);
								// Each tag name is built from the template with sta set to rb0 and
								// ch set to the shifted channel number. Missing codes fall back to
								// the NetworkId and SMARTSId runtime parameters, or "UNK" for Id.
								source.append(hcfg.getValue(ParamsList.tokenize(
									ParamsList.tokenize("$sta$.ch$ch$.NetworkCode",
									"sta", "rb0"), "ch", ""+(cNum+cPosn)),
									params.getValue("NetworkId", "UNK")).toUpperCase());
								source.append('_');
								source.append(hcfg.getValue(ParamsList.tokenize(
									ParamsList.tokenize("$sta$.ch$ch$.StationCode",
									"sta", "rb0"), "ch", ""+(cNum+cPosn)),
									params.getValue("SMARTSId", "UNK")).toUpperCase());
								source.append('_');
								source.append(hcfg.getValue(ParamsList.tokenize(
									ParamsList.tokenize("$sta$.ch$ch$.Id",
									"sta", "rb0"), "ch", ""+(cNum+cPosn)),
									"UNK").toUpperCase());
								remainder = hcfg.getValue(ParamsList.tokenize(
									ParamsList.tokenize("$sta$.ch$ch$.LocationCode",
									"sta", "rb0"), "ch", ""+(cNum+cPosn)));
								// LocationCode is appended only when present. Codes "xx", "abc"
								// and "hhz" with no location give "XX_ABC_HHZ".
								if (remainder != null)
								{
									source.append('_');
									source.append(remainder.toUpperCase());
								}
								remainder = source.toString();
								hcfg.setValue("rb0.ch"+(cNum+cPosn)+".Source", remainder);
							}
						}
					}
				}
				// The next digitizer's channels start right after this one's. With 3 channels,
				// cPosn moves from 0 to 3.
				cPosn += nChan;
				total += nChan;
				// The digitizer's server and port tags are cleared so that rb0 is left as the one
				// entry with a server.
				hcfg.setValue("rb"+i+".RBServer", null);
				hcfg.setValue("rb"+i+".Port", null);
				hcfg.write();
			}
			ConfigFile tcfg = new ConfigFile(extractConfigRoot +
					"modules" + Misc.FILESEP + "RBServer.cfg");
			tcfg.read();
			String port = tcfg.getValue("TCPPort");
			// rb0 connects to the local host on the TCPPort from the copied RBServer module
			// config.
			ConfigFile hcfg = new ConfigFile(extractConfigRoot + "hardware.cfg");
			hcfg.read();
			hcfg.setValue("rb0.Name", "rb0");
			hcfg.setValue("rb0.RBServer", "127.0.0.1");
			hcfg.setValue("rb0.Port", port);
			hcfg.write();
// configure the rb0 front end that replays the ring buffers
			ConfigFile rbCfg = new ConfigFile(extractConfigRoot +
					"modules" + Misc.FILESEP + "_rb0_1_RBFrontEnd.cfg");
			rbCfg.setValue("NDigitizerChannels", ""+total);
			rbCfg.setValue("DigitizerId", "rb0");
			rbCfg.setValue("ExtractPreEvent", ""+(c.getTimeInMillis() -
				(settling * 60000L)));
			rbCfg.setValue("FlushOnConnect", "false");
			rbCfg.setValue("RemoteWrites", "false");
			rbCfg.setValue("Republish", republic);
			rbCfg.write();
			// ContinuousRecorder writes one file covering the extraction duration
			ConfigFile rCfg = new ConfigFile(extractConfigRoot +
					"modules" + Misc.FILESEP + "ContinuousRecorder.cfg");
			// The recorder file length is the duration in seconds, so 15 minutes gives 900.
			rCfg.setValue("FileDurationSec", ""+(duration * 60));
			long fName = c.getTimeInMillis() / 1000L;
			if((fName % 3600L) != 0L)
				fName += 3600L-(fName % 3600L);
			rCfg.setValue("ExtractTime", ""+c.getTimeInMillis());
			// OneShot and ExtractTime tell the recorder to write a single file for the requested
			// window.
			rCfg.setValue("OneShot", "true");
			rCfg.write();
		}
		catch(IOException e)
		{
			GUI.error("Could not modify extract layout parameters");
			return;
		}
// start extraction smarts
		try
		{
			// The batch file changes to the working directory, builds a classpath from %JavaRoot%
			// and the library jars, and launches the application in a new window through "start"
			// with a 1 GB heap.
			final BufferedWriter bwOut = new BufferedWriter(new FileWriter(workingDir
				+ Misc.FILESEP + "extract.bat"));
			String path = "%JavaRoot%\\";
			bwOut.write("@echo off");
			bwOut.newLine();
			bwOut.write("cd /d " + workingDir);
			bwOut.newLine();
			bwOut.write("set CPATH=%JavaRoot%;" + path + "classes;" + path + "lib;" +
				path + "lib\\kmitools.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmialtus.jar" +
				";" + path + "lib\\kmismartslib.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmiseismic.jar" +
				";" + path + "lib\\kmirock.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmijsupport.jar" +
				";" + path + "lib\\kmiregistration.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmiq330.jar" +
				";" + path + "lib\\kmiorb.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmiguiutil.jar" +
				";" + path + "lib\\kmiparameditor.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmismartsapp.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmismartsvscope.jar" +
				";" + path + "lib\\kmismartsguilib.jar");
			bwOut.newLine();
			bwOut.write("set CPATH=%CPATH%;" + path + "lib\\kmifilepoll.jar" +
				";" + path + "lib\\kmismartstalk.jar");
			bwOut.newLine();
			bwOut.write("start java -Xmx1G -Dsun.java2d.noddraw=true -classpath \"%CPATH%\" kmi.smarts.app.SMARTSApp");
			bwOut.newLine();
			bwOut.close();
		}
		catch(IOException e)
		{
			GUI.error("Could not create extraction layout");
			return;
		}
		try
		{
			final String[] args =
			{
				workingDir + Misc.FILESEP + "extract.bat"
			};
			SystemCall.run(args, false);
		}
		catch(Exception e)
		{
			GUI.error("Could not start extraction layout");
			return;
		}

		// This is reached only when every step has succeeded. Any earlier failure returns with the
		// dialog still open and the copied tree left in place.
		GUI.info("Data extraction has been started and will run separately.\n\n"+
			"The extraction may take several minutes to complete depending\n"+
			"on how much data is being extracted.\n\n"+
			"Resulting data will be placed in "+dataDir);
		_parent.systemLog("Data extraction requested");
		dispose();
	}

	/**
	 * Recursively deletes everything under inDir while keeping inDir itself. inDir must end with a
	 * separator because entry names are appended directly. Subdirectories are emptied before they
	 * are removed.
	 */
	void deleteAll(String inDir)
	{
		File inF = new File(inDir);
		String list[] = inF.list();
		if (list.length < 1)
			return;
		else
		{
			for (int i = 0; i < list.length; i++)
			{
				if ((new File(inDir + list[i])).isFile())
				{
					(new File(inDir + list[i])).delete();
				}
				else if ((new File(inDir + list[i])).isDirectory())
				{
					deleteAll(inDir + list[i] + Misc.FILESEP);
					(new File(inDir + list[i])).delete();
				}
			}
		}
	}

	/**
	 * Mirrors the inDir tree into outDir, and both paths must end with a separator. outDir must
	 * already exist for top-level files, and subdirectories are created with mkdirs before
	 * recursing. Returns false on the first failed copy, after showing an error, and true
	 * otherwise.
	 */
	boolean copyAll(String inDir, String outDir)
	{
		File inF = new File(inDir);
		String list[] = inF.list();
		if (list.length < 1)
			return true;
		else
		{
			for (int i = 0; i < list.length; i++)
			{
				if ((new File(inDir + list[i])).isFile())
				{
					try
					{
						FileUtil.copy(inDir + list[i], outDir + list[i]);
					}
					catch (IOException e)
					{
						GUI.error("Failed to copy: " + inDir + list[i]);
						return false;
					}
				}
				else if ((new File(inDir + list[i])).isDirectory())
				{
					(new File(outDir + list[i])).mkdirs();
					if (!copyAll(inDir + list[i] + Misc.FILESEP, outDir + list[i] +
						Misc.FILESEP))
					{
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Formats epoch milliseconds as year/month/day hour:minute:second in the default Calendar's
	 * time zone, with the month shifted back to 1-based. Zero yields "NONE".
	 */
	public String stringTime(long ot)
	{
		if (ot == 0)
			return ("NONE");

		final Calendar c = Calendar.getInstance();
		final Date d = new Date(ot);
		c.setTime(d);

		return (Misc.itoa(c.get(Calendar.YEAR), 4)+"/"+
			Misc.itoa(c.get(Calendar.MONTH)+1, 2)+"/"+
			Misc.itoa(c.get(Calendar.DAY_OF_MONTH), 2)+" "+
			Misc.itoa(c.get(Calendar.HOUR_OF_DAY), 2)+":"+
			Misc.itoa(c.get(Calendar.MINUTE), 2)+":"+
			Misc.itoa(c.get(Calendar.SECOND), 2));
	}
	/**
	 *  Cancel operation
	 *
	 *@param  evt  ActionEvent
	 */
	void cancel_actionPerformed(ActionEvent evt)
	{
		// Closes the dialog without saving anything to the config.
		dispose();
	}


	/**
	 *  Standard method to handle window events
	 *
	 *@param  evt  WindowEvent
	 */
	protected void processWindowEvent(WindowEvent evt)
	{
		// Closing the window disposes the dialog just as Cancel does, without saving anything.
		super.processWindowEvent(evt);
		if(evt.getID() == WindowEvent.WINDOW_CLOSING)
		{
			dispose();
		}
	}


	/**
	 * Each adapter holds the dialog and forwards its button's action to one handler method.
	 */
	class OASISDataExtractDlg_cancel_actionAdapter implements ActionListener
	{
		OASISDataExtractDlg adaptee;


		OASISDataExtractDlg_cancel_actionAdapter(OASISDataExtractDlg adaptee)
		{
			this.adaptee = adaptee;
		}


		public void actionPerformed(ActionEvent evt)
		{
			adaptee.cancel_actionPerformed(evt);
		}
	}


	/**
	 * Wired to the OK button, which runs the whole validation, rewrite and launch sequence.
	 */
	class OASISDataExtractDlg_close_actionAdapter implements ActionListener
	{
		OASISDataExtractDlg adaptee;


		OASISDataExtractDlg_close_actionAdapter(OASISDataExtractDlg adaptee)
		{
			this.adaptee = adaptee;
		}


		public void actionPerformed(ActionEvent evt)
		{
			adaptee.close_actionPerformed(evt);
		}
	}

	/**
	 * Wired to the "Oldest?" button next to the time fields.
	 */
	class OASISDataExtractDlg_oldest_actionAdapter implements ActionListener
	{
		OASISDataExtractDlg adaptee;


		OASISDataExtractDlg_oldest_actionAdapter(OASISDataExtractDlg adaptee)
		{
			this.adaptee = adaptee;
		}


		public void actionPerformed(ActionEvent evt)
		{
			adaptee.oldest_actionPerformed(evt);
		}
	}

	/**
	 * Wired to the Browse button of the data directory panel.
	 */
	class OASISDataExtractDlg_ddbrowse_actionAdapter implements ActionListener
	{
		OASISDataExtractDlg adaptee;


		OASISDataExtractDlg_ddbrowse_actionAdapter(OASISDataExtractDlg adaptee)
		{
			this.adaptee = adaptee;
		}


		public void actionPerformed(ActionEvent evt)
		{
			adaptee.ddbrowse_actionPerformed(evt);
		}
	}

	/**
	 * Wired to the Browse button of the working directory panel.
	 */
	class OASISDataExtractDlg_wdbrowse_actionAdapter implements ActionListener
	{
		OASISDataExtractDlg adaptee;


		OASISDataExtractDlg_wdbrowse_actionAdapter(OASISDataExtractDlg adaptee)
		{
			this.adaptee = adaptee;
		}


		public void actionPerformed(ActionEvent evt)
		{
			adaptee.wdbrowse_actionPerformed(evt);
		}
	}
}
