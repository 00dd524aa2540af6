/*
 * Builds a Swing window that shows a PSD plot held by a PSDPanel, with a toolbar of controls for
 * units, pause and resume, averaging, log axes, grid and Y-axis limits. Each control handler reads
 * its widget and forwards the state to the panel, then asks the panel to refresh or render. The
 * public setters do the same, and they also set the widget. Settings persist per window title:
 * setVisible(true) loads them through a WinMetricsMgr file in the user's home and pushes them into
 * the panel and the widgets, and setVisible(false) writes them back. A modal nested dialog edits
 * frequency limits and block size by writing the frame's fields directly, then calling
 * setFreqLimits and setBlockSize.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;

public class PSDScopeFrame extends JFrame
{
	private JPanel contentPane;
	private BorderLayout borderLayout1=new BorderLayout();
	private FlowLayout flowLayout1=new FlowLayout();
	private JButton pauseButton=new JButton();
	private JButton resetButton=new JButton();
	private JButton resumeButton=new JButton();
	private JCheckBox avgCheckBox=new JCheckBox();
	private JCheckBox expandCheckBox=new JCheckBox();
	private JCheckBox autoScaleCheckBox=new JCheckBox();
	private JCheckBox logXCheckBox=new JCheckBox();
	private JCheckBox logYCheckBox=new JCheckBox();
	private JCheckBox gridCheckBox=new JCheckBox();
	private JLabel scaleLimitsLabel=new JLabel();
	private JComboBox unitComboBox=new JComboBox();

	private JMenu menuFile=new JMenu();
	private JMenu menuConfig = new JMenu();
	private JMenu menuHelp=new JMenu();
	private JMenuBar menuBar1=new JMenuBar();
	private JMenuItem menuFileExit=new JMenuItem();
	private JMenuItem menuConfigAdv = new JMenuItem();
	private JMenuItem menuHelpAbout=new JMenuItem();
	private JMenuItem menuHelpInfo=new JMenuItem();
	private JPanel jPanel1 = new JPanel();
	private JTextField scaleUpperLimitText = new JTextField();
	private JTextField scaleLowerLimitText = new JTextField();
	/**
	 * Plot component that receives every control's setting; the frame reads the Y scale limits
	 * back from it rather than keeping its own copy.
	 */
	private PSDPanel psdPanel = new PSDPanel();

	/**
	 * When false, Exit and window closing only hide the frame so it can be shown again; when true
	 * they also call close.
	 */
	private boolean _disposeOnClose = true;
	private boolean _negative = false;
	private double _cpv = 1.;
	/**
	 * A value greater than zero adds the g, cm/s^2 and gal entries to the unit list; the default
	 * -1 leaves only Counts and Volts, plus custom when a channel id is given.
	 */
	private double _sns = -1.;
	private boolean _closed = false;
	private String _title = "";
	private String _chanId = null;		// Will get non-counts scaling, if non-null.
	/**
	 * Frequency limits in Hz, with -1 as the automatic sentinel; whenever _freqAuto is true both
	 * are forced to -1 on load, on save and on dialog OK.
	 */
	private double _freqHi = -1.;
	private double _freqLow = -1.;
	private boolean _freqAuto = true;
	/**
	 * -1 means automatic and is forced whenever _blockSizeAuto is true; a manual value is accepted
	 * by the dialog only if it is a power of two above 32.
	 */
	private int _blockSize = -1;
	private boolean _blockSizeAuto = true;

	JScrollPane scrollPane = new JScrollPane();

	/**
	 * Window Metrics manager.
	 */
	private WinMetricsMgr _wmm = null;

	/**Construct the frame*/
	public PSDScopeFrame()
	{
		// Defaults: no channel id, dispose on close, not negative, _cpv 1 and _sns -1, so the unit
		// list holds only Counts and Volts.
		this("PSDScope", null, true, false, 1., -1.);
	}

	/**Construct the frame*/
	public PSDScopeFrame(String title, String chanId, boolean disposeOnClose,
		boolean negative, double cpv, double sns)
	{
		_title = title;
		_chanId = chanId;
		_disposeOnClose = disposeOnClose;
		_negative = negative;
		_cpv = cpv;
		_sns = sns;
		// Enabling window events makes processWindowEvent receive WINDOW_CLOSING even though no
		// WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// If jbInit throws, the trace is printed and construction goes on, so the frame may be
		// only partly built.
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		setTitle(title);
	}
	// Restores settings when shown, saves them when hidden
	public void setVisible(boolean vis)
	{
		// Settings are loaded before super.setVisible, so the first paint already uses them, and
		// they are saved before the window is hidden.
		if (vis)
		{
			// Set window metrics manager
			String title = _title.replace('.', '_').replace('-', '_').replace(':','_').replace(' ','_');
			// The sanitized title names the settings file, e.g. title "PSD Scope:1" gives
			// PSD_Scope_1_WinMetrics.cfg in the home directory, so windows with different titles
			// keep separate settings.
			String wmfile = System.getProperty("user.home") + File.separatorChar + title + "_WinMetrics.cfg";
			int w = getWidth(), h = getHeight();
			// A new manager is made on every show; the default size handed to it is the current
			// size widened by 40 pixels.
			_wmm = new WinMetricsMgr(this, new Dimension(w + 40, h), wmfile);
			_wmm.setXYWH();

			// Set from config
			setGrid(_wmm.getConfig().getBoolean("Grid", false));
			setLogX(_wmm.getConfig().getBoolean("LogX", true));
			setLogY(_wmm.getConfig().getBoolean("LogY", true));
			setUnits(_wmm.getConfig().getValue("Units", null));
			setAvg(_wmm.getConfig().getBoolean("Avg", false));
			// The limits are set before setAutoScaleMode, so in manual mode the text fields are
			// filled from the limits just loaded into the panel.
			String yLimUp = _wmm.getConfig().getValue("YLimitUp", "0.0");
			String yLimDn = _wmm.getConfig().getValue("YLimitDown", "0.0");
			setScaleFactors(yLimUp, yLimDn);
			boolean autoScale = _wmm.getConfig().getBoolean("Autoscale", true);
			setAutoScaleMode(autoScale);
			_freqHi = _wmm.getConfig().getDouble("PSDFreqHi", -1.);
			_freqLow = _wmm.getConfig().getDouble("PSDFreqLow", -1.);
			_freqAuto = _wmm.getConfig().getBoolean("PSDFreqAuto", true);
			// In automatic mode any saved limits are discarded and the -1 sentinels are sent to
			// the panel along with the auto flag.
			if (_freqAuto)
			{
				_freqHi = -1.;
				_freqLow = -1.;
			}
			setFreqLimits();
			_blockSize = _wmm.getConfig().getInt("PSDBlockSize", -1);
			_blockSizeAuto = _wmm.getConfig().getBoolean("PSDBlockSizeAuto", true);
			if (_blockSizeAuto)
				_blockSize = -1;
			setBlockSize();
		}
		else if (_wmm != null)	// Save to config
		{
			// Hiding before the first show leaves _wmm null and saves nothing. Otherwise every
			// hide, including those from fileExit and close, writes the current widget states
			// back.
			_wmm.saveXYWH();
			_wmm.getConfig().setValue("Grid", "" + gridCheckBox.isSelected());
			_wmm.getConfig().setValue("LogX", "" + logXCheckBox.isSelected());
			_wmm.getConfig().setValue("LogY", "" + logYCheckBox.isSelected());
			// The full label, such as "2 - Volts", is stored, and setUnits matches it
			// case-insensitively on the next show.
			_wmm.getConfig().setValue("Units", (String)unitComboBox.getSelectedItem());
			_wmm.getConfig().setValue("Avg", "" + avgCheckBox.isSelected());
			// The raw text of the limit fields is saved as shown, which is N/A while auto scale is
			// on.
			_wmm.getConfig().setValue("YLimitUp", scaleUpperLimitText.getText());
			_wmm.getConfig().setValue("YLimitDown", scaleLowerLimitText.getText());
			_wmm.getConfig().setValue("Autoscale", "" + autoScaleCheckBox.isSelected());
			if (_freqAuto)
			{
				_wmm.getConfig().setValue("PSDFreqHi", "-1");
				_wmm.getConfig().setValue("PSDFreqLow", "-1");
			}
			else
			{
				_wmm.getConfig().setValue("PSDFreqHi", "" + _freqHi);
				_wmm.getConfig().setValue("PSDFreqLow", "" + _freqLow);
			}
			_wmm.getConfig().setValue("PSDFreqAuto", "" + _freqAuto);
			if (_blockSizeAuto)
				_wmm.getConfig().setValue("PSDBlockSize", "-1");
			else
				_wmm.getConfig().setValue("PSDBlockSize", "" + _blockSize);
			_wmm.getConfig().setValue("PSDBlockSizeAuto", "" + _blockSizeAuto);
		}
		super.setVisible(vis);
	}
	//Component initialization
	private void jbInit() throws Exception
	{
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(borderLayout1);
		// Width is the screen width less 100, capped at 800. For example, a 1024-wide screen gives
		// 800 and an 800-wide screen gives 700; the height is always 400.
		int width = kmi.guiutil.GUI.SCREEN_SIZE.width - 100;
		if (width > 800)
			width = 800;
		this.setSize(new Dimension(width, 400));
		menuFile.setText("File");
		menuFileExit.setText("Exit");
		menuFileExit.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fileExit_actionPerformed(e);
			}
		});
		menuConfig.setText("Config");
		menuConfigAdv.setText("Advanced");
		menuConfigAdv.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				configAdv_actionPerformed(e);
			}
		});
		menuHelp.setText("Help");
		menuHelpInfo.setText("Info");
		menuHelpInfo.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				helpInfo_actionPerformed(e);
			}
		});
		menuHelpAbout.setText("About");
		menuHelpAbout.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				helpAbout_actionPerformed(e);
			}
		});
		resumeButton.setMargin(new Insets(2, 2, 2, 2));
		resumeButton.setText("Resume");
		resumeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				resumeButton_actionPerformed(e);
			}
		});
		pauseButton.setMargin(new Insets(2, 2, 2, 2));
		pauseButton.setText("Pause");
		pauseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				pauseButton_actionPerformed(e);
			}
		});
		jPanel1.setBorder(BorderFactory.createEtchedBorder());
		jPanel1.setLayout(flowLayout1);
		psdPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		// _negative, _cpv and _sns reach the panel here, before setVisible applies any saved unit
		// choice.
		psdPanel.setNegative(_negative);
		psdPanel.setCPV(_cpv);
		psdPanel.setSNS(_sns);
		// Set scaling params
		String configfile = System.getProperty("user.home") + File.separatorChar + "rh_otherunits.cfg";
		ConfigFile cf = new ConfigFile(configfile);
		try	{	cf.read(); } catch (FileNotFoundException e) { }
		psdPanel.setOtherAbbreviation(cf.getValue(_chanId + ".abbreviation", "g"));
		psdPanel.setOtherScaleFactor(cf.getDouble(_chanId + ".scalefactor", 4194304.));
		psdPanel.setOtherDecimalPlaces(cf.getInt(_chanId + ".decimalplaces", 6));
		flowLayout1.setHgap(4);
		flowLayout1.setVgap(2);
		resetButton.setMargin(new Insets(2, 2, 2, 2));
		resetButton.setText("Reset");
		resetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				resetButton_actionPerformed(e);
			}
		});
		avgCheckBox.setText("Avg");
		avgCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
		avgCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				avgCheckBox_actionPerformed(e);
			}
		});
		// LogX and LogY start selected, matching the true defaults used when the config is loaded.
		logXCheckBox.setSelected(true);
		logXCheckBox.setText("LogX");
		logXCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
		logXCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				logXCheckBox_actionPerformed(e);
			}
		});
		logYCheckBox.setSelected(true);
		logYCheckBox.setText("LogY");
		logYCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
		logYCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				logYCheckBox_actionPerformed(e);
			}
		});
		gridCheckBox.setText("Grid");
		gridCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
		gridCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gridCheckBox_actionPerformed(e);
			}
		});
		scaleLimitsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		scaleLimitsLabel.setText(" YAxis Hi/Lo:");
		scaleUpperLimitText.setPreferredSize(new Dimension(30, 25));
		// The limit fields start disabled and show N/A, the auto-scale presentation;
		// setAutoScaleMode, called from setVisible, later sets their real state.
		scaleUpperLimitText.setText("N/A");
		scaleUpperLimitText.setEnabled(false);
		scaleUpperLimitText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleUpperLimitText_actionPerformed(e);
			}
		});
		// Leaving the field applies the typed value only in manual mode. In auto mode the field
		// holds N/A and must not overwrite the panel's limits.
		scaleUpperLimitText.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				if (!autoScaleCheckBox.isSelected())
					scaleUpperLimitText_actionPerformed(null);
			}
			public void focusGained(FocusEvent e)
			{
			}
		});
		scaleLowerLimitText.setPreferredSize(new Dimension(30, 25));
		scaleLowerLimitText.setText("N/A");
		scaleLowerLimitText.setEnabled(false);
		scaleLowerLimitText.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scaleLowerLimitText_actionPerformed(e);
			}
		});
		scaleLowerLimitText.addFocusListener(new FocusListener()
		{
			public void focusLost(FocusEvent e)
			{
				if (!autoScaleCheckBox.isSelected())
					scaleLowerLimitText_actionPerformed(null);
			}
			public void focusGained(FocusEvent e)
			{
			}
		});
		autoScaleCheckBox.setText("Auto Scale");
		autoScaleCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
		autoScaleCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				autoScaleCheckBox_actionPerformed(e);
			}
		});

		// Four unit lists are possible, depending on whether _sns is positive and whether a
		// channel id was given. The custom entry keeps label 6 at whatever index it lands, so
		// setUnits and the combo handler pass the label text, not the index, to Misc.atoi.
		if (_sns > 0)
		{
			if (_chanId == null)
				unitComboBox.setModel(new DefaultComboBoxModel(new String[] {"1 - Counts", "2 - Volts", "3 - g", "4 - cm/s^2", "5 - gal"}));
			else
				unitComboBox.setModel(new DefaultComboBoxModel(new String[] {"1 - Counts", "2 - Volts", "3 - g", "4 - cm/s^2", "5 - gal", "6 - custom"}));
		}
		else
		{
			if (_chanId == null)
				unitComboBox.setModel(new DefaultComboBoxModel(new String[] {"1 - Counts", "2 - Volts"}));
			else
				unitComboBox.setModel(new DefaultComboBoxModel(new String[] {"1 - Counts", "2 - Volts", "6 - custom"}));
		}
		unitComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				unitComboBoxActionPerformed(e);
			}
		});
		menuFile.add(menuFileExit);
		menuConfig.add(menuConfigAdv);
		menuHelp.add(menuHelpInfo);
		menuHelp.add(menuHelpAbout);
		menuBar1.add(menuFile);
		menuBar1.add(menuConfig);
		menuBar1.add(menuHelp);
		this.setJMenuBar(menuBar1);
		contentPane.add(jPanel1, BorderLayout.NORTH);
		jPanel1.add(unitComboBox, null);
		jPanel1.add(pauseButton, null);
		jPanel1.add(resumeButton, null);
		jPanel1.add(avgCheckBox, null);
		jPanel1.add(logXCheckBox, null);
		jPanel1.add(logYCheckBox, null);
		jPanel1.add(gridCheckBox, null);
		jPanel1.add(scaleLimitsLabel, null);
		jPanel1.add(scaleUpperLimitText, null);
		jPanel1.add(scaleLowerLimitText, null);
		jPanel1.add(autoScaleCheckBox, null);
		// With the horizontal scroll bar always shown and the vertical one never shown, the plot
		// can only scroll sideways inside the window.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setViewportView(psdPanel);
		contentPane.add(scrollPane, BorderLayout.CENTER);

		try
		{
			// The icon is looked up next to the VScopeFrame class. If that fails, an error dialog
			// is shown and the frame is still usable.
			Image im = new ImageIcon(classForName("kmi.smarts.guilib.VScopeFrame").getResource("VScopeIcon.gif")).getImage();
			setIconImage(im);
		}
		catch (Exception e)
		{
			GUI.error("Unable to access VScopeIcon.gif");
		}
	}
	/**
	 * Selects the entry whose whole label equals units, ignoring case. A null or unmatched value
	 * leaves the current selection and panel units unchanged.
	 */
	private void setUnits(String units)
	{
		if (units == null)
			return;

		for (int i = 0; i < unitComboBox.getItemCount(); ++i)
		{
			String unit = (String)unitComboBox.getItemAt(i);
			if (units.equalsIgnoreCase(unit))
			{
				unitComboBox.setSelectedIndex(i);
				psdPanel.setYDisplayUnits(Misc.atoi(unit));
				psdPanel.refresh();
				return;
			}
		}
	}
	/**
	 * Forwards the unit code parsed from the chosen label to the panel.
	 */
	private void unitComboBoxActionPerformed(ActionEvent e)
	{
		String s = (String)unitComboBox.getSelectedItem();
		psdPanel.setYDisplayUnits(Misc.atoi(s));
	}
	//File | Exit action performed
	public void fileExit_actionPerformed(ActionEvent e)
	{
		setVisible(false);
		if (_disposeOnClose)
			close();
	}

	/**
	@description Stops the panel and disposes the frame, once.
	*/
	public void close()
	{
		// The _closed flag makes repeated calls harmless, so the panel is quit and the frame
		// disposed at most once.
		if (!isClosed())
		{
			// The panel is stopped before the frame is disposed, and _closed is set only after
			// both steps.
			psdPanel.quit();
			setVisible(false);
			dispose();
			_closed = true;
		}
	}
	public boolean isClosed()
	{
		return _closed;
	}

	public void configAdv_actionPerformed(ActionEvent e)
	{
		// The dialog is modal, so setVisible blocks until OK, Cancel or close. OK applies the
		// changes to this frame itself before returning.
		AdvancedDlg dlg = new AdvancedDlg(this, this);
		dlg.setModal(true);
		dlg.setVisible(true);
		if (!dlg.success())
			return;
	}
	public void helpInfo_actionPerformed(ActionEvent e)
	{
		showHelp();
	}
	//Help | About action performed
	public void helpAbout_actionPerformed(ActionEvent e)
	{
		GUI.info("PSDScope\nv0.2\nCopyright Acme Seismic, 2000-2023");
	}
	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e)
	{
		// The superclass runs first and performs the frame's default close operation; the exit
		// path then decides whether to dispose.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
		{
			fileExit_actionPerformed(null);
		}
	}
	void resumeButton_actionPerformed(ActionEvent e)
	{
		psdPanel.resume();
	}
	/**
	 * Reset all accumulated internal variables.
	 */
	public void reset()
	{
		psdPanel.clear();
	}
	void resetButton_actionPerformed(ActionEvent e)
	{
		reset();
	}
	void pauseButton_actionPerformed(ActionEvent e)
	{
		psdPanel.pause();
	}
	/**
	 * The public setters set the checkbox as well as the panel, so a state restored from config
	 * shows correctly. The checkbox handlers only read the box, because Swing has already toggled
	 * it.
	 */
	public void setAvg(boolean b)
	{
		avgCheckBox.setSelected(b);
		psdPanel.averaging(b);
		psdPanel.refresh();
	}
	void avgCheckBox_actionPerformed(ActionEvent e)
	{
		psdPanel.averaging(avgCheckBox.isSelected());
		psdPanel.refresh();
	}
	public void setLogX(boolean b)
	{
		logXCheckBox.setSelected(b);
		psdPanel.logX(b);
		psdPanel.refresh();
	}
	void logXCheckBox_actionPerformed(ActionEvent e)
	{
		psdPanel.logX(logXCheckBox.isSelected());
		psdPanel.refresh();
	}
	public void setLogY(boolean b)
	{
		logYCheckBox.setSelected(b);
		psdPanel.logY(b);
		psdPanel.refresh();
	}
	void logYCheckBox_actionPerformed(ActionEvent e)
	{
		psdPanel.logY(logYCheckBox.isSelected());
		psdPanel.refresh();
	}
	public void setFreqLimits()
	{
		// The -1 sentinels are passed through unchanged together with the auto flag, and the panel
		// is left to interpret them.
		psdPanel.setFreqLimits(_freqHi, _freqLow, _freqAuto);
		psdPanel.refresh();
	}
	public void setBlockSize()
	{
		psdPanel.setBlockSize(_blockSize, _blockSizeAuto);
		psdPanel.refresh();
	}
	public void setGrid(boolean b)
	{
		gridCheckBox.setSelected(b);
		psdPanel.grid(b);
		psdPanel.refresh();
	}
	void gridCheckBox_actionPerformed(ActionEvent e)
	{
		psdPanel.grid(gridCheckBox.isSelected());
		psdPanel.refresh();
	}
	public void paint(Graphics g)
	{
		super.paint(g);
	}
	/**
	 * Both strings are parsed to ints and applied upper first, then lower. The fields then show
	 * the values read back from the panel, so they match whatever the panel actually holds.
	 */
	void setScaleFactors(String upStr, String loStr)
	{
		int up = Misc.atoi(upStr);
		int lo = Misc.atoi(loStr);
		psdPanel.setScaleUpperLimit(up);
		psdPanel.setScaleLowerLimit(lo);
		scaleUpperLimitText.setText("" + psdPanel.getScaleUpperLimit());
		scaleLowerLimitText.setText("" + psdPanel.getScaleLowerLimit());
		psdPanel.render();
	}
	void scaleUpperLimitText_actionPerformed(ActionEvent e)
	{
		// After one limit is applied, both fields are refreshed from the panel, in case setting
		// this limit changed the other one.
		int value = Misc.atoi(scaleUpperLimitText.getText());

		psdPanel.setScaleUpperLimit(value);
		scaleUpperLimitText.setText("" + psdPanel.getScaleUpperLimit());
		scaleLowerLimitText.setText("" + psdPanel.getScaleLowerLimit());
		psdPanel.render();
	}
	void scaleLowerLimitText_actionPerformed(ActionEvent e)
	{
		int value = Misc.atoi(scaleLowerLimitText.getText());

		psdPanel.setScaleLowerLimit(value);
		scaleUpperLimitText.setText("" + psdPanel.getScaleUpperLimit());
		scaleLowerLimitText.setText("" + psdPanel.getScaleLowerLimit());
		psdPanel.render();
	}
	public void setPSDDataSet(PSDDataSet ds)
	{
		psdPanel.setPSDDataSet(ds);
	}
	public void render()
	{
		psdPanel.render();
	}
	/**
	 * Unlike setAutoScaleMode, this leaves the limit text fields untouched; it only sets the
	 * checkbox and the panel, then re-renders.
	 */
	public void setAutoScale(boolean b)
	{
		autoScaleCheckBox.setSelected(b);
		psdPanel.setAutoScale(b);
		psdPanel.render();
	}
	/**
	 * In auto mode the limit fields are disabled and show N/A. In manual mode they show the
	 * panel's current limits and become editable, with the text set before enabling.
	 */
	void setAutoScaleMode(boolean b)
	{
		autoScaleCheckBox.setSelected(b);
		psdPanel.setAutoScale(b);
		if (b)
		{
			scaleUpperLimitText.setEnabled(false);
			scaleUpperLimitText.setText("N/A");
			scaleLowerLimitText.setEnabled(false);
			scaleLowerLimitText.setText("N/A");
		}
		else
		{
			scaleUpperLimitText.setText("" + psdPanel.getScaleUpperLimit());
			scaleLowerLimitText.setText("" + psdPanel.getScaleLowerLimit());
			scaleUpperLimitText.setEnabled(true);
			scaleLowerLimitText.setEnabled(true);
		}
	}
	void autoScaleCheckBox_actionPerformed(ActionEvent e)
	{
		// Same field handling as setAutoScaleMode, except the checkbox is only read, since the
		// click has already set it.
		boolean b = autoScaleCheckBox.isSelected();

		psdPanel.setAutoScale(b);
		if (b)
		{
			scaleUpperLimitText.setEnabled(false);
			scaleUpperLimitText.setText("N/A");
			scaleLowerLimitText.setEnabled(false);
			scaleLowerLimitText.setText("N/A");
		}
		else
		{
			scaleUpperLimitText.setText("" + psdPanel.getScaleUpperLimit());
			scaleLowerLimitText.setText("" + psdPanel.getScaleLowerLimit());
			scaleUpperLimitText.setEnabled(true);
			scaleLowerLimitText.setEnabled(true);
		}
	}
	/**
	 * Static help text shown in an info dialog; it describes the toolbar controls and the readouts
	 * drawn by the panel.
	 */
	private void showHelp()
	{
		GUI.info(
			"PSD Help\n" +
			"\n" +
			"Units - Units for the Y axis.\n" +
			"Pause - Pause display and allow sample marking.\n" +
			"Resume - Continue after pause.\n" +
			"\n" +
			"Avg - An average of the last 16 sets of PSD data.\n" +
			"LogX - X axis in log or linear scale.\n" +
			"LogY - Y axis in log or linear scale.\n" +
			"Grid - Grid mode display.\n" +
			"\n" +
			"YAxis Hi/Lo - Set manual limits for Y axis.\n" +
			"Auto Scale - Automatically scale Y axis.\n" +
			"\n" +
			"Dom Hz - Dominant frequency.\n" +
			"Peak - The value at the Dom Hz in log and (raw).\n" +
			"\n");
	}

	/** **********************************************************************
	@description Class.forName wrapper that rethrows ClassNotFoundException as NoClassDefFoundError.
	@param className The name of the class to look up.
	@return The Class instance.
	*********************************************************************** */
	static Class classForName(String className) throws NoClassDefFoundError
	{
		try
		{
			// Converting the checked exception to an Error lets callers use this without a throws
			// clause for ClassNotFoundException.
			Class cls = Class.forName(className);
			return cls;
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * Modal dialog that edits the owner's frequency limits and block size. It reads and writes the
	 * owner's private fields directly and calls setFreqLimits and setBlockSize only after its
	 * checks pass.
	 */
	private static class AdvancedDlg extends JDialog
	{
		JPanel panel1, panel2, okCancelPane, freqLimitsPane,
			blockSizePane;
		JButton okButton, cancelButton;
		LabeledTextField freqHi, freqLow, blockSize;
		LabeledChoiceField freqAuto, blockSizeAuto;
		BorderLayout borderLayout1, borderLayout2;
		Border freqLimitsBorder, blockSizeBorder;
		FlowLayout flowLayout1, flowLayout2;
		GridLayout gridLayout1;
		Frame _parent = null;
		/**
		 * Index 0 ("Y") selects automatic mode and index 1 ("N") selects manual, for both choice
		 * fields.
		 */
		String[] ynChoices = { "Y", "N" };
		/**
		 * Stays false unless OK passes both checks; Cancel, closing the window and a failed check
		 * all leave it false.
		 */
		boolean _success = false;
		private final PSDScopeFrame owner;

		public AdvancedDlg(PSDScopeFrame owner, Frame parent)
		{

			this.owner = owner;
			panel1 = new JPanel();
			panel2 = new JPanel();
			okCancelPane = new JPanel();
			freqLimitsPane = new JPanel();
			blockSizePane = new JPanel();
			okButton = new JButton();
			cancelButton = new JButton();
			freqHi = new LabeledTextField();
			freqLow = new LabeledTextField();
			freqAuto = new LabeledChoiceField();
			blockSize = new LabeledTextField();
			blockSizeAuto = new LabeledChoiceField();
			borderLayout1 = new BorderLayout();
			borderLayout2 = new BorderLayout();
			freqLimitsBorder = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black),Language.translate("Frequency Limits"),
				TitledBorder.LEFT,TitledBorder.TOP,
				new Font("Dialog", 0, 12),Color.black);
			blockSizeBorder = BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.black),Language.translate("Block Size"),
				TitledBorder.LEFT,TitledBorder.TOP,
				new Font("Dialog", 0, 12),Color.black);
			flowLayout1 = new FlowLayout();
			flowLayout2 = new FlowLayout();
			gridLayout1 = new GridLayout();
			_parent = parent;
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			try
			{
				jbInit();
			}
			catch(Exception e)
			{
				GUI.error("AdvancedDlg 1: " + e.toString());
				e.printStackTrace();
			}
			// The dialog is packed to fit its contents, after jbInit has added them.
			pack();
		}
		public void setVisible(boolean vis)
		{
			// The dialog is centred over the parent on every call, including the call that hides
			// it.
			GUI.centerComponent(this,_parent);
			super.setVisible(vis);
		}
		private void jbInit() throws Exception
		{
			setTitle("Advanced Setup");
			setResizable(false);

			// A negative (automatic) limit shows a placeholder instead of the formatted value.
			freqHi = new LabeledTextField("Hi:", Misc.places(owner._freqHi, 2), true, null);
			if (owner._freqHi < 0)
				freqHi.setText("#######");
			freqHi.setToolTipText("Frequency high limit, in Hz");
			freqLow = new LabeledTextField("Lo:", Misc.places(owner._freqLow, 2), true, null);
			if (owner._freqLow < 0)
				freqLow.setText("#######");
			freqLow.setToolTipText("Scale factor from counts to units (divide by factor)");
			freqAuto = new LabeledChoiceField("Auto:", ynChoices, false, null, false);
			freqAuto.getComboBox().addActionListener(new AdvancedDlg_freqAuto_actionAdapter(this));
			// Auto maps to index 0 ("Y") and manual maps to index 1 ("N").
			int i = 1;
			if (owner._freqAuto)
				i = 0;
			freqAuto.getComboBox().setSelectedIndex(i);

			// A block size of -1 (automatic) is likewise replaced by a placeholder.
			blockSize = new LabeledTextField("Size:", "" + owner._blockSize, true, null);
			if (owner._blockSize < 0)
				blockSize.setText("#####");
			blockSize.setToolTipText("Ensemble size used for PSD calculations");
			blockSizeAuto = new LabeledChoiceField("Auto:", ynChoices, false, null, false);
			blockSizeAuto.getComboBox().addActionListener(new AdvancedDlg_blockSize_actionAdapter(this));
			i = 1;
			if (owner._blockSizeAuto)
				i = 0;
			blockSizeAuto.getComboBox().setSelectedIndex(i);

			panel1.setLayout(borderLayout1);
			panel2.setLayout(borderLayout2);
			okCancelPane.setLayout(flowLayout1);

			gridLayout1.setRows(4);
			gridLayout1.setColumns(1);

			freqLimitsPane.setLayout(flowLayout2);
			freqLimitsPane.setBorder(freqLimitsBorder);
			blockSizePane.setLayout(flowLayout2);
			blockSizePane.setBorder(blockSizeBorder);
			okButton.addActionListener(new AdvancedDlg_ok_actionAdapter(this));
			okButton.setText("OK");
			cancelButton.addActionListener(new AdvancedDlg_cancel_actionAdapter(this));
			cancelButton.setText("Cancel");
			this.getContentPane().add(panel1, null);
			freqLimitsPane.add(freqLow);
			freqLimitsPane.add(freqHi);
			freqLimitsPane.add(freqAuto);
			blockSizePane.add(blockSize);
			blockSizePane.add(blockSizeAuto);
			panel2.add(freqLimitsPane, BorderLayout.NORTH);
			panel2.add(blockSizePane, BorderLayout.SOUTH);
			okCancelPane.add(okButton, null);
			okCancelPane.add(cancelButton, null);
			panel1.add(okCancelPane, BorderLayout.SOUTH);
			panel1.add(panel2, BorderLayout.NORTH);
		}
		/**
		 * Choosing "Y" shows placeholders and disables both limit fields. Any other choice enables
		 * them and shows the owner's limits, first replacing a negative value with 1000 Hz for Hi
		 * or 0.01 Hz for Lo. These defaults are written into the owner's fields at once, even if
		 * the dialog is then cancelled.
		 */
		void freqAuto_actionPerformed(ActionEvent e)
		{
			boolean auto = true;
			if (freqAuto.getText().equalsIgnoreCase("Y"))
				auto = false;

			if (auto)
			{
				if (owner._freqHi < 0)
					owner._freqHi = 1000.;
				if (owner._freqLow < 0)
					owner._freqLow = .01;
				freqHi.setText(Misc.places(owner._freqHi, 2));
				freqLow.setText(Misc.places(owner._freqLow, 2));
			}
			else
			{
				freqHi.setText("#######");
				freqLow.setText("#######");
			}
			freqHi.getTextField().setEnabled(auto);
			freqLow.getTextField().setEnabled(auto);
		}
		/**
		 * Choosing "Y" shows a placeholder and disables the size field. Otherwise a negative owner
		 * size is replaced by 1024, and the field shows that value and is enabled. As with the
		 * frequency defaults, the owner's field changes immediately.
		 */
		void blockSize_actionPerformed(ActionEvent e)
		{
			boolean auto = true;
			if (blockSizeAuto.getText().equalsIgnoreCase("Y"))
				auto = false;

			if (auto)
			{
				if (owner._blockSize < 0)
					owner._blockSize = 1024;
				blockSize.setText("" + owner._blockSize);
			}
			else
				blockSize.setText("#####");
			blockSize.getTextField().setEnabled(auto);
		}
		/**
		 * Disposing unblocks the owner's modal setVisible call with _success still false.
		 */
		void cancel_actionPerformed(ActionEvent e)
		{
			dispose();
		}
		/**
		 * Validates and applies the frequency limits first, then the block size. A failed check
		 * shows an error, resets that setting to automatic and returns, leaving the dialog open.
		 */
		void ok_actionPerformed(ActionEvent e)
		{
			if (freqAuto.getText().equalsIgnoreCase("Y"))
			{
				owner._freqHi = -1.;
				owner._freqLow = -1.;
				owner._freqAuto = true;
			}
			else
			{
				owner._freqLow = Misc.atod(freqLow.getText());
				owner._freqHi = Misc.atod(freqHi.getText());

				// The range needs 0 < Lo < Hi. For example, Lo 0.5 and Hi 50 is accepted, while Lo
				// 0, or Lo 10 with Hi 5, is rejected.
				if (owner._freqLow < owner._freqHi && owner._freqLow > 0.)
				{
					owner._freqAuto = false;
				}
				else
				{
					GUI.error("Frequency range is invalid");
					owner._freqHi = -1.;
					owner._freqLow = -1.;
					owner._freqAuto = true;
					return;
				}
			}
			// The frequency limits are pushed to the panel before the block size is checked, so a
			// rejected block size still leaves the new limits in effect.
			owner.setFreqLimits();
			if (blockSizeAuto.getText().equalsIgnoreCase("Y"))
			{
				owner._blockSize = -1;
				owner._blockSizeAuto = true;
			}
			else
			{
				owner._blockSize = Misc.atoi(blockSize.getText());
				// For example, 64 and 1024 are accepted, while 32, 100 and any value of zero or
				// below are rejected.
				if (owner._blockSize <= 32 || !isPowerOfTwo(owner._blockSize))
				{
					GUI.error("Block size must be positive and power of two");
					owner._blockSize = -1;
					owner._blockSizeAuto = true;
					return;
				}
				else
					owner._blockSizeAuto = false;
			}
			owner.setBlockSize();
			_success = true;
			dispose();
		}
		/**
		 * The candidate power is doubled from 1 until it passes size. It is a long, so doubling
		 * past the int range cannot wrap negative and loop forever. For example, 64 matches at the
		 * seventh step and 96 stops at 128 with false, while size 0 or below skips the loop and
		 * gives false.
		 */
		boolean isPowerOfTwo(int size)
		{
			for (long i = 1; i <= size; i *= 2)
				if (i == size)
					return true;

			return false;
		}
		/**
		@param e The window event.
		*/
		protected void processWindowEvent(WindowEvent e)
		{
			// Closing the window disposes the dialog without applying anything, the same as
			// Cancel.
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING)
				dispose();
		}
		/**Whether the user successfully completed the dialog.
		@return boolean True if so, else false.
		*/
		public boolean success()
		{
			return _success;
		}
		/**
		 * The four adapter classes each forward one component's action event to the matching
		 * handler on the dialog.
		 */
		class AdvancedDlg_cancel_actionAdapter implements ActionListener
		{
			AdvancedDlg adaptee;

			AdvancedDlg_cancel_actionAdapter(AdvancedDlg adaptee)
			{
				this.adaptee = adaptee;
			}
			public void actionPerformed(ActionEvent e)
			{
				adaptee.cancel_actionPerformed(e);
			}
		}
		class AdvancedDlg_ok_actionAdapter implements ActionListener
		{
			AdvancedDlg adaptee;

			AdvancedDlg_ok_actionAdapter(AdvancedDlg adaptee)
			{
				this.adaptee = adaptee;
			}
			public void actionPerformed(ActionEvent e)
			{
				adaptee.ok_actionPerformed(e);
			}
		}
		class AdvancedDlg_freqAuto_actionAdapter implements ActionListener
		{
			AdvancedDlg adaptee;

			AdvancedDlg_freqAuto_actionAdapter(AdvancedDlg adaptee)
			{
				this.adaptee = adaptee;
			}
			public void actionPerformed(ActionEvent e)
			{
				adaptee.freqAuto_actionPerformed(e);
			}
		}
		class AdvancedDlg_blockSize_actionAdapter implements ActionListener
		{
			AdvancedDlg adaptee;

			AdvancedDlg_blockSize_actionAdapter(AdvancedDlg adaptee)
			{
				this.adaptee = adaptee;
			}
			public void actionPerformed(ActionEvent e)
			{
				adaptee.blockSize_actionPerformed(e);
			}
		}
	}
}
