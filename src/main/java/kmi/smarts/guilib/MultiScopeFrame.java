package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Plots values over time and allows user interaction with the plot.
 *
 */
public class MultiScopeFrame extends JFrame
{
private static final int _Y_DISPLAY_COUNTS = 1;
private static final int _Y_DISPLAY_VOLTS  = 2;
private static final int _Y_DISPLAY_G      = 3;
private static final int _Y_DISPLAY_CM     = 4;
private static final int _Y_DISPLAY_GAL    = 5;
private static final int _Y_DISPLAY_OTHER  = 6;

	/** The layout. */
    private BorderLayout borderLayout1 = new BorderLayout();
	/** The layout */
    private FlowLayout flowLayout1 = new FlowLayout();
    private JMenu menuFile = new JMenu();
    private JMenu menuView = new JMenu();
    private JMenu menuHelp = new JMenu();
    private JCheckBox allButton = new JCheckBox();
    private JMenuBar menuBar1 = new JMenuBar();
    private JMenuItem menuFileExit = new JMenuItem();
    private JMenuItem menuViewColumns = new JMenuItem();
    private JCheckBoxMenuItem menuViewToolbars = new JCheckBoxMenuItem();
    private JMenuItem menuHelpAbout = new JMenuItem();
    private JMenuItem menuHelpInfo = new JMenuItem();

	private JPanel contentPane;
    private JPanel jPanel2 = new JPanel();

	/** The channel strips */
	private Hashtable _scopes = new Hashtable();
	/** Set to true to make a system exit on close happen. */
	private boolean _sysExitOnClose = true;
	/** Set to true to indicate closed state. */
	private boolean _closed = false;
    private String _title = "";
	/** The number of columns on screen */
	private int _columns = 1;
	/** Control object if in kiosk mode, else null */
	private Parameters _kiosk = null;
	/** Handler for window metrics when not in kiosk mode. */
	private WinMetricsMgr _wmm = null;

//
//  Methods
//

	/**
	 * Creates scope frame.
	 */
	public MultiScopeFrame()
	{
		this("MultiScope");
	}

	/**
	 * Creates scope frame with a title.
	 * @param args The value for the title.
	 * @see #setTitle
	 */
	public MultiScopeFrame(String args)
	{
		super();
		_title = args;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Finish adding properties to the frame.
		setTitle(_title);

	}

	/**
	 * Creates a new scope.
	 * @param title The title for the new scope
	 * @param chanId The name of the recorder channel
	 * @param sysExitOnClose If true, shut down the JVM when the frame is
	 * 		closed; if false, just close the frame.
	 * @param realTimeFFT True to show FFT buttons
	 * @param negative True if negative counts represent positive values
	 * @param minBitLevel Lowest bit position for this sensor's data
	 * @param countsPerVolt User instrument setting for the input channel
	 * @param sensitivity User trace setting for the input channel
	 * @param diagnostics Any notes about the data source beyond title
	 * @param parameters Allows titles and icons to be set, or NULL
	 */
	public void createPanel(
				String title,
				String chanId,
				boolean sysExitOnClose,
				boolean realTimeFFT,
				boolean negative,
				int minBitLevel,
				double countsPerVolt,
				double sensitivity,
				String diagnostics,
				Parameters parameters
			)
	{
		AChannel sc = null;
		_sysExitOnClose = sysExitOnClose;
		// _kiosk must be set before setVarious, which hands it to the scope and hides the width
		// and Y limit fields in kiosk mode.
		_kiosk = parameters;

		// Create the channel and add it to the scope list.
		if (_scopes.containsKey(chanId)) {
			// A repeated chanId reuses its channel and only updates its settings. The title and
			// FFT flag given now are not applied to it.
			sc = (AChannel)_scopes.get(chanId);
		}
		else {
			sc = new AChannel(title, realTimeFFT, this);
			_scopes.put(chanId, sc);
		}

		// Let the channel know about the recorder.
		sc.setVarious(chanId, negative, minBitLevel, countsPerVolt, sensitivity,
						diagnostics);

		// Set the number of rows based on the new number of scopes.
		int rows = (_scopes.size() + _columns - 1) / _columns;
		// Rounds up, so every scope gets a cell: 5 scopes in 2 columns need 3 rows.
		jPanel2.setLayout(new GridLayout(rows, _columns, 1, 1));

		// If in kiosk mode, set the configured title and icon.
		if (_kiosk != null) {
			String s = _kiosk.getValue("Title");
			if (s != null) {
				this.setTitle(s);
			}
			s = _kiosk.getValue("Image");
			if (s != null) {
				this.setIconImage(new ImageIcon(s).getImage());
			}
		}

		// Put the scope into the kiosk.
		paintAllPanes(true);

	}

	/**
	 * Puts all panes back in to the layout component.
	 *
	 * @param completeRepaint	Set to true on first paint and following
	 *							channel removal, otherwise panes are only
	 *							painted, not re-added
	 */
	protected void paintAllPanes(boolean completeRepaint)
	{
		AChannel temp = null;
		// The toolbar state is read once, so all panes are built the same way.
		boolean toolbars = menuViewToolbars.getState();

		// Remove all channels and re-add them.
		jPanel2.removeAll();
		if (completeRepaint) {
			// On a complete repaint the content pane is emptied, and jPanel2 is added back at the
			// end.
			contentPane.removeAll();
			contentPane.repaint();
		}

		int count = 0;
		AChannel[] sc = new AChannel[_scopes.size()];
		Enumeration e = _scopes.elements();
		while (e.hasMoreElements()) {
			sc[count++] = (AChannel)e.nextElement();
		}

		// Sort scopes by sensor name, then by mux number of the channel id.
		boolean changed = true;
		// Bubble sort that restarts after each swap. Ids are split at '.': the first token is the
		// sensor, and the number in the second token starts at its third character. For example,
		// "S.xx12" sorts by "S", then by 12. Ids without a '.' compare with an empty sensor and
		// mux.
		while (changed) {
			changed = false;
			for (int i = 0; i < _scopes.size() - 1; ++i) {
				boolean sorted = false;

				String sens1 = "";
				String mux1 = "";
				String title1 = sc[i]._chanId;
				StringTokenizer st = new StringTokenizer(title1, ".");
				if (st.countTokens() > 1) {
					sens1 = st.nextToken();
					mux1 = st.nextToken();
				}

				String sens2 = "";
				String mux2 = "";
				String title2 = sc[i + 1]._chanId;
				StringTokenizer st2 = new StringTokenizer(title2, ".");
				if (st2.countTokens() > 1) {
					sens2 = st2.nextToken();
					mux2 = st2.nextToken();
				}

				if (sens1.compareTo(sens2) > 0) {
					sorted = true;
				}
				else if (sens1.compareTo(sens2) == 0) {
					if (Misc.atoi(mux1.substring(Math.min(2, mux1.length()))) >
								Misc.atoi(mux2.substring(Math.min(2, mux2.length())))) {
						sorted = true;
					}
				}
				if (sorted) {
					temp = sc[i];
					sc[i] = sc[i + 1];
					sc[i + 1] = temp;
					changed = true;
					break;
				}
			}
		}

		for (int i = 0; i < _scopes.size(); ++i) {
			AChannel ch = sc[i];

			JPanel jp = new JPanel();
			jp.setLayout(new BorderLayout());

			// The border is set even when the toolbar is hidden, so it is ready if toolbars are
			// turned on later.
			ch._toolbar.setBorder(BorderFactory.createEtchedBorder());
			if (toolbars) {
				jp.add(ch._toolbar, BorderLayout.NORTH);
			}
			ch._scope.setBorder(BorderFactory.createLoweredBevelBorder());
			jp.add(ch._scope, BorderLayout.CENTER);

			jPanel2.add(jp);
		}

		if (completeRepaint) {
			contentPane.add(jPanel2, BorderLayout.CENTER);
		}

	}

	/**
	 * Sets mean mode for a sensor.
	 * @param chanId The name of the recorder channel
	 * @param mode >0 to enable mean removal mode
	 */
	public void setMeanRemoval(
				String chanId,
				int mode
			)
	{
		if (_scopes.containsKey(chanId)) {
			AChannel sc = (AChannel)_scopes.get(chanId);
			sc.setMeanRemoval(mode);
		}
	}

	/**
	 * Sets expected sample rate for an channel.
	 * @param chanId The name of the recorder channel
	 * @param sps Samples per second
	 */
	public void setSPS(String chanId, int sps)
	{
		if (_scopes.containsKey(chanId)) {
			AChannel sc = (AChannel)_scopes.get(chanId);
			sc.setSPS(sps);
		}
	}

	/**
	 * Turns on or off.
	 * @param visible Set true to activate
	 */
	public void setVisible(boolean visible)
	{
		if (visible) {
			// The metrics file name comes from the constructor title, not a kiosk title. For
			// example, "MultiScope" gives MultiScope_WinMetrics.cfg in the user's home.
			String fileName = _title;
			fileName = fileName.replace('.', '_');
			fileName = fileName.replace('-', '_');
			fileName = fileName.replace(':', '_');
			fileName = fileName.replace(' ', '_');
			fileName = System.getProperty("user.home") +
						File.separatorChar + fileName + "_WinMetrics.cfg";
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// The default size is half the screen, plus 40 pixels of width.
			_wmm = new WinMetricsMgr(this,
						new Dimension(dim.width / 2 + 40, dim.height / 2),
						fileName
					);
			_wmm.setXYWH();
			// Toolbars and Columns are read before the frame is shown, and are saved again when it
			// is hidden.
			menuViewToolbars.setState(
						_wmm.getConfig().getBoolean("Toolbars", true));
			_columns = _wmm.getConfig().getInt("Columns", 1);
		}
		else if (_wmm != null) {
			_wmm.saveXYWH();
			_wmm.getConfig().setValue("Toolbars",
						"" + menuViewToolbars.getState());
			_wmm.getConfig().setValue(
						"Columns", "" + _columns);
		}
		super.setVisible(visible);
	}

	/**
	 * Component setup.
	 * @throws Exception Something went wrong
	 */
    private void jbInit() throws Exception
	{
		// Create the main panel.
        contentPane = (JPanel)getContentPane();
        contentPane.setLayout(borderLayout1);
        // Initial width is the screen minus 100, and never more than 1032.
        setSize(new Dimension(Math.min(GUI.SCREEN_SIZE.width - 100, 1032), 256));

        menuFile.setText("File");
        menuFileExit.setText("Exit");
        menuFileExit.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					fileExit_actionPerformed(e);
				}
			});

        menuView.setText("View");
        menuViewColumns.setText("Columns");
        menuViewColumns.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					viewColumns_actionPerformed(e);
				}
			});
        menuViewToolbars.setText("Toolbars");
        menuViewToolbars.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					viewToolbars_actionPerformed(e);
				}
			});

        menuHelp.setText("Help");
        allButton.setText("All");
        allButton.setToolTipText("Allows single changes to be applied to all channels");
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

        jPanel2.setLayout(new FlowLayout());
        flowLayout1.setHgap(4);
        flowLayout1.setVgap(2);

        menuFile.add(menuFileExit);
        menuView.add(menuViewColumns);
        menuView.add(menuViewToolbars);
        menuHelp.add(menuHelpInfo);
        menuHelp.add(menuHelpAbout);
        menuBar1.add(menuFile);
        menuBar1.add(menuView);
        menuBar1.add(menuHelp);
        menuBar1.add(allButton);
        this.setJMenuBar(menuBar1);

		contentPane.add(jPanel2, BorderLayout.CENTER);

		try {
			this.setIconImage(
					new ImageIcon(
						loadClass("kmi.smarts.guilib.MultiScopeFrame").
							getResource("VScopeIcon.gif")).getImage());
		} catch (Exception e) {
			GUI.error("Unable to access VScopeIcon.gif");
		}

    }

	/**
	 * What happens when the exit menu option is selected.
	 * This calls close().
	 * @param e The event (ignored)
	 * @see #close
	 */
    public void fileExit_actionPerformed(ActionEvent e)
	{
		close();
    }

	/**
	 * Select how many columns to put sensors in.
	 * @param e The event (ignored)
	 */
	public void viewColumns_actionPerformed(ActionEvent e)
	{
		String col = GUI.getChoice(this, "Select",
														"Number of columns",
														new String[] {
																"1",
																"2",
																"3",
																"4",
																"5",
																"6"
															}, "1");
		if (col != null) {
			_columns = Misc.atoi(col);
			// Only the grid layout is replaced; the existing panes stay in jPanel2 as they are.
			int rows = (_scopes.size() + _columns - 1) / _columns;
			jPanel2.setLayout(new GridLayout(rows, _columns, 1, 1));
		}
	}

	/**
	 * Shows and hides the toobars on all scopes.
	 */
	public void viewToolbars_actionPerformed(ActionEvent e)
	{
		// Passing false rebuilds jPanel2 with or without toolbars without touching the content
		// pane. Every scope is then resumed, so a paused scope continues too.
		paintAllPanes(false);

		// Resume all scopes.
		AChannel sc = null;
		Enumeration en = _scopes.elements();
		while (en.hasMoreElements()) {
			sc = (AChannel)en.nextElement();
			sc._scope.resume();
		}

	}

	/**
	 * Close all channels.
	 */
	public void close()
	{
		// _closed makes repeated closes do nothing, whether they come from the menu, the window or
		// a remove button.
		if (!isClosed()) {
			AChannel sc = null;
			Enumeration en = _scopes.elements();
			while (en.hasMoreElements()) {
				sc = (AChannel)en.nextElement();
				if (_wmm != null) {
					int mask = 0;
					if (sc.meanRemoveCheckBox.isSelected()) {
						mask = 1;
					}
					// Settings are stored under each channel's stripped title, before its scope
					// quits.
					_wmm.getConfig().setValue(sc.title() + ".Mean", "" + mask);
					_wmm.getConfig().setValue(sc.title() + ".Units",
						(String)sc.unitComboBox.getSelectedItem());
					int w = Misc.atoi(sc.widthText.getText());
					// Widths below 2 are stored as empty, so the rate-based default is used next
					// time.
					if (w >= 2) {
						_wmm.getConfig().setValue(sc.title() + ".Width",
							"" + w);
					}
					else {
						_wmm.getConfig().setValue(sc.title() + ".Width", "");
					}
					_wmm.getConfig().setValue(
						sc.title() + ".YLimits",
							sc.scaleFactorText.getText());
					_wmm.getConfig().setValue(sc.title() + ".Autoscale",
							"" + sc.autoScaleCheckBox.isSelected());
				}
				sc._scope.quit();
			}
	        // setVisible(false) saves the window metrics, toolbars and columns, so it must run
	        // before dispose and exit.
	        this.setVisible(false);
			this.dispose();
			_closed = true;

			if (_sysExitOnClose) {
				System.exit(0);
			}
		}
	}

	/**
	 * Tells if this window has been closed.
	 * @return Returns true if shut down
	 * @see #close
	 */
	public boolean isClosed()
	{
		return(_closed);
	}

	/**
	 * Tells if a particular channel has been closed.
	 * @param chanId The name of the recorder channel
	 * @return Returns true if shut down
	 * @see #close
	 */
	public boolean isClosed(String chanId)
	{
		// Ids that were never created also count as closed.
		if (_scopes.containsKey(chanId)) {
			return(false);
		}
		else {
			return(true);
		}
	}

	/**
	 * Shows a quick help window.
	 * @param e The event (ignored)
	 */
	public void helpInfo_actionPerformed(ActionEvent e)
	{
		showHelp();
	}

    /**
	 * Shows the about box.
	 */
    public void helpAbout_actionPerformed(ActionEvent e)
	{
		GUI.info("MultiScope\nv2.0\n" +
					"Copyright Example Instruments, 2000-2023");
	}

    /**
	 * [Documented in overridden method]
	 */
    protected void processWindowEvent(WindowEvent e)
	{
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Closing the window takes the same path as File > Exit.
			fileExit_actionPerformed(null);
        }
    }

	/**
	 * Paints the frame.
	 */
    public void paint(Graphics g)
	{
		super.paint(g);
	}

	/** Adds a sample.
	 *  @param sample A new value
	 */
	public void addSample(String chanId, int sample)
	{
		if (_scopes.containsKey(chanId)) {
			AChannel sc = (AChannel)_scopes.get(chanId);
			sc._scope.addSample(sample);
		}
	}

	/** Adds a set of samples at once.
	 * @param samples The list of samples to add.
	 */
	public void addSamples(String chanId, int[] samples)
	{
		if (_scopes.containsKey(chanId)) {
			AChannel sc = (AChannel)_scopes.get(chanId);
			sc._scope.addSamples(samples);
		}
	}

	/**
	 * Renders a sensor scope.
	 */
	public void render(String chanId)
	{
		if (_scopes.containsKey(chanId)) {
			AChannel sc = (AChannel)_scopes.get(chanId);
			sc._scope.render();
		}
	}

	/**
	 * Displays help popup.
	 */
	private void showHelp()
	{
		String s = 	"MultiScope Help\n\n" +
					"Units   - Units for the Y axis.\n" +
					"Reset   - Clear buffer and display.\n" +
					"Pause   - Pause display and allow sample marking.\n" +
					"Resume  - Continue after pause.\n";
		boolean realTime = false;
		AChannel sc = null;
		Enumeration en = _scopes.elements();
		while (en.hasMoreElements()) {
			sc = (AChannel)en.nextElement();
			if (sc._realTimeFFT) {
				realTime = true;
				break;
			}
		}
		if (realTime) {
			s += "FFT     - Open an FFT viewer.\n" +
				 "PSD     - Open a PSD viewer.\n";
		}
		s += 	"\n" +
				"Width      - Set width of X axis (seconds).\n" +
				"Y Limit    - Y axis +/- limit in current units.\n" +
				"Auto Scale - Automatic scale factor.\n" +
				"-Mean      - Removes mean from incoming samples.\n" +
				"\n" +
				"Width    - Length in seconds of the view area.\n" +
				"SPS      - Samples per second.\n" +
				"RMS      - RMS of the last 1024 samples.\n" +
				"PP       - Peak-to-peak of the last 1024 samples.\n" +
				"Abs Peak - Absolute peak of the last 1024 samples.\n" +
				"Mean     - Mean of the last 1024 samples.\n" +
				"Samples  - Count of the samples received.\n" +
				"\n" +
				"Click in the view area to Pause and Mark a sample.\n" +
				"In Mark mode use arrow keys to adjust selection.\n" +
				"\n" +
				"Time       - Time in seconds within the window.\n" +
				"Amp        - Value of Marked sample.";
		GUI.info(s);
	}

	/**
	 * Loads a class by name, converting a missing class into an error.
	 * @param name The class name to load
	 * @return The loaded class
	 */
	static Class loadClass(String name)
	{
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException x) {
			// Being an Error, this is not caught by catch (Exception) handlers.
			throw new NoClassDefFoundError(x.getMessage());
		}
	}

//
//  Inner classes
//

	/**
	 * Inner class that tracks all the channel information for each plot.
	 */
	class AChannel
	{
	ScopePanel _scope = new ScopePanel();
	JPanel _toolbar = new JPanel();
	/** Close this one, or all (if last one) */
	private JButton removeButton = new JButton();
	/** Resume after pause */
	private JButton resumeButton = new JButton();
	/** Reset this channel */
	private JButton resetButton = new JButton();
	/** Pop up PSD */
	private JButton psdButton = new JButton();
	/** Pop up FFT */
	private JButton fftButton = new JButton();
	/** Pause this channel */
	private JButton pauseButton = new JButton();
	/** Width label */
	private JLabel widthLabel = new JLabel();
	/** Y limit label */
	private JLabel scaleFactorLabel = new JLabel();
	/** Max value for the Y axis */
	public JTextField scaleFactorText = new JTextField();
	/** Units being displayed */
	public JComboBox unitComboBox = new JComboBox();
	/** How many seconds of data to display */
	public JTextField widthText = new JTextField();
	/** Remove the mean */
	public JCheckBox meanRemoveCheckBox = new JCheckBox();
	/** Automatically find max */
	public JCheckBox autoScaleCheckBox = new JCheckBox();
	/** Channel title */
	private String _chTitle = "";
	/** Channel title with . - : and space characters replaced by _ */
	private String _strippedTitle = "";
	/** If true, ignore unit combo changes. */
	private boolean _bypassUnitCheck = false;
	/** Channel id */
	private String _chanId = "";
	/** Counts per volt */
	private double _cpv = 1.0;
	/** Sensitivity in V/G */
	private double _sns = 1.25;
	/** Current Y range */
	private double _currentYlimits = 1.0;
	/** True to allow FFT */
	public boolean _realTimeFFT = false;
	/** True if negatives counts represent positive values */
	private boolean _negative = false;
	/** Lowest Y limit in counts */
	private int _minBitLevel = 15;
	/** Diagnotics string */
	private String _diagnostics = "";
	/** Sample rate of received samples */
	private int _spsKnown = 0;
	/** Parent frame */
	Frame _parent = null;

	/**
	 * Constructor.
	 * @param chTitle Channel title
	 * @param realTimeFFT True to show FFT button
	 * @param parent The main frame
	 */
	public AChannel(String chTitle, boolean realTimeFFT, Frame parent)
	{
		_chTitle = chTitle;
		_realTimeFFT = realTimeFFT;
		_parent = parent;
		_strippedTitle = _chTitle.replace('.', '_');
		_strippedTitle = _strippedTitle.replace('-', '_');
		_strippedTitle = _strippedTitle.replace(':', '_');
		_strippedTitle = _strippedTitle.replace(' ', '_');
	}

	/**
	 * Initializes this object.
	 * @param chanId Channel name
	 * @param negative True if negative counts represent positive values
	 * @param minBitLevel Lowest bit position for this sensor's data
	 * @param countsPerVolt User instrument setting for the input channel
	 * @param sensitivity User sensor setting for the input channel
	 * @param diagnostics Channel diagnostics
	 */
	public void setVarious(
						String chanId,
						boolean negative,
						int minBitLevel,
						double countsPerVolt,
						double sensitivity,
						String diagnostics
					)
	{
		_cpv = countsPerVolt;
		_scope.setCPV(_cpv);

		_sns = sensitivity;
		_scope.setSNS(_sns);

		_chanId = chanId;
		_scope.setChanId(_chanId);

		_negative = negative;
		_scope.setNegative(_negative);

		_minBitLevel = minBitLevel;
		_scope.setMinBitLevel(_minBitLevel);

		_diagnostics = diagnostics;
		_scope.setDiagnostics(_diagnostics);

		_scope.setKiosk(_kiosk);

		_scope.setChTitle(_chTitle);
		_scope.setRealTimeFFT(_realTimeFFT);

        // Listeners are added once; a repeated call only updates the settings.
        boolean wired = removeButton.getActionListeners().length > 0;
        removeButton.setMargin(new Insets(2, 2, 2, 2));
        removeButton.setText("X");
        removeButton.setToolTipText("Click to close this one plot");
        if (!wired)
        removeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					removeButton_actionPerformed(e);
				}
			});

        resetButton.setMargin(new Insets(2, 2, 2, 2));
        resetButton.setText("Reset");
        if (!wired)
        resetButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					resetButton_actionPerformed(e);
				}
			});

        fftButton.setMargin(new Insets(2, 2, 2, 2));
        fftButton.setText("FFT");
        if (!wired)
        fftButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					fftButton_actionPerformed(e);
				}
			});

        psdButton.setMargin(new Insets(2, 2, 2, 2));
        psdButton.setText("PSD");
        if (!wired)
        psdButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					psdButton_actionPerformed(e);
				}
			});

        resumeButton.setMargin(new Insets(2, 2, 2, 2));
        resumeButton.setText("Resume");
        if (!wired)
        resumeButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					resumeButton_actionPerformed(e);
				}
			});

        meanRemoveCheckBox.setText("-Mean");
        meanRemoveCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
        if (!wired)
        meanRemoveCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					meanRemoveCheckBox_actionPerformed(e);
				}
			});

        autoScaleCheckBox.setText("Auto Scale");
        autoScaleCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
        if (!wired)
        autoScaleCheckBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					autoScaleCheckBox_actionPerformed(e);
				}
			});

        pauseButton.setMargin(new Insets(2, 2, 2, 2));
        pauseButton.setText("Pause");
        if (!wired)
        pauseButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					pauseButton_actionPerformed(e);
				}
			});

        widthLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        widthLabel.setText(" Width:");

        widthText.setPreferredSize(new Dimension(50, 25));
        widthText.setText("30");
        if (!wired)
        widthText.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					widthText_actionPerformed(e);
				}
			});
        if (!wired)
        widthText.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent e)
				{
				}
				public void focusLost(FocusEvent e)
				{
					widthText_focusLost(e);
				}
			});

		// The units combo is only filled, wired and shown when cpv is above 2. Physical units need
		// a positive sensitivity. Custom units are offered only when the channel id is not null.
		if (_cpv > 2.0) {
			if (_sns > 0.0) {
				if (_chanId == null) {
					unitComboBox.setModel(new DefaultComboBoxModel(new String[] {
							"1 - Counts",
							"2 - Volts",
							"3 - g",
							"4 - cm/s^2",
							"5 - gal"}));
				}
				else {
					unitComboBox.setModel(new DefaultComboBoxModel(new String[] {
							"1 - Counts",
							"2 - Volts",
							"3 - g",
							"4 - cm/s^2",
							"5 - gal",
							"6 - custom"}));
				}
			}
			else {
				if (_chanId == null) {
					unitComboBox.setModel(new DefaultComboBoxModel(new String[] {
							"1 - Counts",
							"2 - Volts"}));
				}
				else {
					unitComboBox.setModel(new DefaultComboBoxModel(new String[] {
							"1 - Counts",
							"2 - Volts",
							"6 - custom"}));
				}
			}
			if (unitComboBox.getActionListeners().length == 0)
			unitComboBox.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						unitComboBoxActionPerformed(e);
					}
				});
		}

        scaleFactorLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        scaleFactorLabel.setText(" Y Limit:");

        scaleFactorText.setPreferredSize(new Dimension(80, 25));
        scaleFactorText.setText("N/A");
        scaleFactorText.setEnabled(false);
        if (!wired)
        scaleFactorText.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					scaleFactorText_actionPerformed(e);
				}
			});
        if (!wired)
        scaleFactorText.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent e)
				{
				}
				public void focusLost(FocusEvent e)
				{
					scaleFactorText_focusLost(e);
				}
			});

		// _wmm exists only after setVisible(true). So saved per-channel settings are restored only
		// if the frame was shown before this channel was set up. The keys match those written in
		// close().
		if (_wmm != null) {
			setMeanRemoval(_wmm.getConfig().getInt(
					_strippedTitle + ".Mean", -1));
			setUnits(_wmm.getConfig().getValue(_strippedTitle + ".Units", null));
			setScaleFactor(_wmm.getConfig().getValue(
					_strippedTitle + ".YLimits", "0.0"));
			setAutoScaleMode(_wmm.getConfig().getBoolean(
					_strippedTitle + ".Autoscale", true));
		}

		_toolbar.add(removeButton, null);
		if (_cpv > 2.0) {
			_toolbar.add(unitComboBox, null);
		}
		_toolbar.add(resetButton, null);
		_toolbar.add(pauseButton, null);
		_toolbar.add(resumeButton, null);
		if (_realTimeFFT) {
			_toolbar.add(fftButton, null);
			_toolbar.add(psdButton, null);
		}
		if (_kiosk == null) {
			_toolbar.add(widthLabel, null);
			_toolbar.add(widthText, null);
			_toolbar.add(scaleFactorLabel, null);
			_toolbar.add(scaleFactorText, null);
		}
		_toolbar.add(autoScaleCheckBox, null);
		_toolbar.add(meanRemoveCheckBox, null);

	}

	/**
	 * Sets mean mode.
	 * @param mode >0 to enable mean removal mode
	 */
	public void setMeanRemoval(int mode)
	{
		// Negative modes change nothing; the config default of -1 means "no saved value". 0 turns
		// mean removal off, and any positive value turns it on.
		if (mode >= 0) {
			boolean meanRemoval = true;
			if (mode == 0) meanRemoval = false;
			meanRemoveCheckBox.setSelected(meanRemoval);
			_scope.setMeanRemoval(meanRemoval);
			_scope.render();
		}
	}

	void widthText_focusLost(FocusEvent e)
	{
		commonWidthUpdate();
	}

	void widthText_actionPerformed(ActionEvent e)
	{
		commonWidthUpdate();
	}

	void commonWidthUpdate()
	{
		// With All ticked, the change goes to every channel, including this one, and the All box
		// is then cleared. All acts on one change only.
		if (!allButton.isSelected()) {
			updateWidth();
			_scope.render();
		}
		else {
			// Every channel gets the same width, forced into its field and bounded by that
			// channel's own rate.
			int w = Misc.atoi(widthText.getText());
			AChannel ch = null;
			Enumeration en = _scopes.elements();
			while (en.hasMoreElements()) {
				ch = (AChannel)en.nextElement();
				ch.setWidth(w, true);
			}
			allButton.setSelected(false);
		}
	}

	/**
	 * Sets the width for this channel.
	 */
	void updateWidth()
	{
		setWidth(Misc.atoi(widthText.getText()), false);
	}

	/**
	 * Sets the width for this channel.
	 * @param seconds Width in seconds
	 * @param force True to update widget regardless of change
	 */
	void setWidth(int seconds, boolean force)
	{
		// Bound width to at least 2 seconds and at most 36000 samples,
		// or 3600 seconds while the sample rate is unknown.
		int s = seconds;
		if (s < 2) {
			s = 2;
		}
		int sampleCount = 3600;
		if (_spsKnown > 0) {
			// Caps the width at 36000 samples. For example, at 100 sps the limit is 360 seconds.
			// While the rate is unknown it stays at 3600 seconds.
			sampleCount = 36000 / _spsKnown;
		}
		if (s > sampleCount) {
			s = sampleCount;
		}
		// The field is only rewritten when the value was clamped or when forced. This avoids
		// fighting the user while they type.
		if (s != seconds || force) {
			widthText.setText("" + s);
		}
		if (_kiosk != null) {
			int w = _kiosk.getInt("Width", 0);
			if (w > 0) {
				// A positive kiosk Width is in hours and replaces the bounded width: Width=2 gives
				// 7200 seconds. The text field keeps the bounded value, so in kiosk mode it can
				// differ from what the scope shows.
				s = w * 3600;
			}
		}
		_scope.setWidth(s);
	}

	/**
	 * Allows refresh to know how many fields are relevant.
	 * @param sps The points/second to assume
	 */
	public void setSPS(int sps)
	{
		_scope.setSPS(sps);

		// Auto-set the width unless already set.
		if (_spsKnown == 0) {
			// Default width in seconds for common rates. A width saved under this channel's
			// stripped title replaces it.
			int w = 30;
			switch (sps) {
				case 1:		w = 3600; break;
				case 500:	w = 20; break;
				case 1000:	w = 10; break;
				case 2000:
				case 5000:	w = 5; break;
			}
			if (_wmm != null) {
				w = _wmm.getConfig().getInt(
						_strippedTitle + ".Width", w);
			}
			widthText.setText("" + w);
			updateWidth();
			// _spsKnown is set only after updateWidth, so this first width is bounded by the
			// 3600-second cap. Later rates never change the width again.
			_spsKnown = sps;
		}
	}

	/**
	 * Sets the user's preferred units.
	 * @param u Units described in config file
	 */
	private void setUnits(String u)
	{
		if (u != null) {
			for (int i = 0; i < unitComboBox.getItemCount(); ++i) {
				String item = (String)unitComboBox.getItemAt(i);
				if (u.equalsIgnoreCase(item)) {
					// Each combo item starts with its _Y_DISPLAY code, so the leading number
					// selects the units. Custom units first load their abbreviation, factor and
					// places from the per-user file, keyed by channel id.
					if (Misc.atoi(item) == _Y_DISPLAY_OTHER) {
						// Prepare scope to display using the file values.
						ConfigFile cf = new ConfigFile(
								System.getProperty("user.home") +
									File.separatorChar + "rh_otherunits.cfg"
								);
						try {
							cf.read();
						} catch (IOException ignore) {}
						_scope.setOtherAbbreviation(
								cf.getValue(_chanId + ".abbreviation",
									"g"));
						_scope.setOtherScaleFactor(
								cf.getDouble(_chanId + ".scalefactor",
									4194304.0));
						_scope.setOtherDecimalPlaces(
								cf.getInt(_chanId + ".decimalplaces",	
									6));
					}
					// setSelectedIndex can fire the combo's action listener. This flag makes that
					// handler skip reapplying the units; the handler then clears the flag.
					_bypassUnitCheck = true;
					unitComboBox.setSelectedIndex(i);
					_scope.setYDisplayUnits(Misc.atoi(item));
					_scope.refresh();
					return;
				}
			}
		}
	}

	/**
	 * Sets units.
	 * @param e Ignored
	 */
	private void unitComboBoxActionPerformed(ActionEvent e)
	{
		if (!allButton.isSelected()) {
			if (!_bypassUnitCheck) {
				String u = (String)unitComboBox.getSelectedItem();
				if (Misc.atoi(u) == _Y_DISPLAY_OTHER) {
					// The dialog is modal, so this blocks until it is closed. On cancel the combo
					// is put back to the scope's current units and nothing is applied.
					OtherUnitsDlg otherDlg = new OtherUnitsDlg(
							MultiScopeFrame.this,
							_parent,
							_scope,
							_chanId
							);
					otherDlg.setModal(true);
					otherDlg.setVisible(true);
					if (!otherDlg.success()) {
						for (int i = 0; i < unitComboBox.getItemCount(); i++) {
							if (Misc.atoi((String)unitComboBox.getItemAt(i)) == _scope.getYDisplayUnits()) {
								_bypassUnitCheck = true;
								unitComboBox.setSelectedIndex(i);
								break;
							}
						}
						return;
					}
				}
				_scope.setYDisplayUnits(Misc.atoi(u));
				setYAxisLimits(false);
				_scope.refresh();
			}
			_bypassUnitCheck = false;
		}
		else {
			// Each channel looks up the same item text in its own combo. A channel without that
			// item is left unchanged.
			String u = (String)unitComboBox.getSelectedItem();
			AChannel ch = null;
			Enumeration en = _scopes.elements();
			while (en.hasMoreElements()) {
				ch = (AChannel)en.nextElement();
				ch.setUnits(u);
			}
			allButton.setSelected(false);
		}
	}

	/**
	 * Sets Y limits to stay the same and set the text.
 	 * @param absoluteAutoscale If true, displays absolute max across
	 * 			window; if false, allows fluctuation within window
	 */
	void setYAxisLimits(boolean absoluteAutoscale)
	{
		if (!autoScaleCheckBox.isSelected()) {
			double temp = _currentYlimits;
			int places = 0;
			if (absoluteAutoscale) {
				temp = _scope.getYLimits();
				_currentYlimits = temp;
			}

			switch (_scope.getYDisplayUnits()) {
				case _Y_DISPLAY_COUNTS:	// Counts - no change
					break;
				case _Y_DISPLAY_VOLTS:	// Volts
					// Limits are held in counts and shown in the selected units. Example with cpv
					// 1000 and sns 1.25: 2500 counts = 2.5 V = 2 g = 1961.33 cm/s^2 (980.665 per
					// g) = 1962 gal (981 per g).
					temp = temp / _cpv;
					places = 3;
					break;
				case _Y_DISPLAY_G:	// G
					temp = temp / (_cpv * _sns);
					places = 3;
					break;
				case _Y_DISPLAY_CM:	// cm/s^2
					temp = temp / (_cpv * _sns / 980.665);
					places = 3;
					break;
				case _Y_DISPLAY_GAL:	// gal
					temp = temp / (_cpv * _sns / 981.0);
					places = 3;
					break;
				case _Y_DISPLAY_OTHER:	// other
					temp = temp / _scope.getOtherScaleFactor();
					places = 3;
					break;
			}
			scaleFactorText.setText(Misc.places(temp, places));
		}
	}

	/**
	 * Updates the scaler factor.
	 */
	private void updateScaleFactor()
	{
		double temp = 0.0;
		try {
			temp = Double.parseDouble(scaleFactorText.getText());
		} catch (Exception ignore) {}
		setScaleFactor(temp);
	}

	/**
	 * Sets the scaler factor.
	 * @param newScale New maximum value
	 */
	private void setScaleFactor(double newScale)
	{
		// Set scale and force text to show correct value.
		if (newScale <= 0.0) {
			// Values at or below zero, including text that failed to parse, are forced to
			// 0.000001. Values above 10000000 are forced to 10000000. In both cases the field is
			// rewritten to match.
			scaleFactorText.setText("0.000001");
			setYLimits(0.000001);
		}
		else if (newScale > 10000000.0) {
			scaleFactorText.setText("10000000");
			setYLimits(10000000.0);
		}
		else {
			setYLimits(newScale);
		}
		setYAxisLimits(false);
	}

	void scaleFactorText_focusLost(FocusEvent e)
	{
		commonScaleFactorUpdate();
	}

	void scaleFactorText_actionPerformed(ActionEvent e)
	{
		commonScaleFactorUpdate();
	}

	void commonScaleFactorUpdate()
	{
		if (!allButton.isSelected()) {
			updateScaleFactor();
			_scope.render();
		}
		else {
			double temp = 0.0;
			try {
				temp = Double.parseDouble(scaleFactorText.getText());
			} catch (Exception ignore) {}
			AChannel ch = null;
			Enumeration en = _scopes.elements();
			while (en.hasMoreElements()) {
				ch = (AChannel)en.nextElement();
				// Channels in auto scale are skipped, so a shared limit never turns off their auto
				// scaling.
				if (!ch.autoScaleCheckBox.isSelected()) {
					ch.setScaleFactor(temp);
				}
			}
			allButton.setSelected(false);
		}
	}

	/**
	 * Sets the scaler factor.
	 * @param newScale New maximum value
	 */
	private void setYLimits(double newScale)
	{
		if (!autoScaleCheckBox.isSelected()) {
			double temp = newScale;
			switch (_scope.getYDisplayUnits()) {
				case _Y_DISPLAY_COUNTS:	// Counts - no change
					break;
				case _Y_DISPLAY_VOLTS:	// Volts
					// This is the inverse of setYAxisLimits: display units are turned back into
					// counts. Example: 2 g with sns 1.25 and cpv 1000 gives 2500 counts.
					temp = temp * _cpv;
					break;
				case _Y_DISPLAY_G:	// G
					temp = temp * (_sns * _cpv);
					break;
				case _Y_DISPLAY_CM:	// cm/s^2
					temp = temp * (_sns * _cpv / 980.665);
					break;
				case _Y_DISPLAY_GAL:	// gal
					temp = temp * (_sns * _cpv / 981.0);
					break;
				case _Y_DISPLAY_OTHER:	// other
					temp = temp * _scope.getOtherScaleFactor();
					break;
			}
			// The limit never drops below _minBitLevel counts, whatever the units.
			if (temp < _minBitLevel) {
				temp = _minBitLevel;
			}
			_scope.setYLimits(temp);
			_currentYlimits = temp;
		}
	}

	/**
	 * Sets the Y limit from text, or enables auto scaling if it is zero.
	 * @param scale New scale factor
	 */
	public void setScaleFactor(String scale)
	{
		// A zero limit switches to auto scale. The "0.0" default from the config means a channel
		// with no saved limit starts in auto scale.
		if (Misc.atof(scale) == 0.0) {
			setAutoScale(true);
		}
		else {
			scaleFactorText.setEnabled(true);
			scaleFactorText.setText(scale);
			autoScaleCheckBox.setSelected(false);
			_scope.setAutoScale(false);
			updateScaleFactor();
			_scope.render();
		}
	}

	/**
	 * Enables or disables auto-scaling.
	 * @param autoscale True if auto scaling is desired for the Y axis.
	 */
	public void setAutoScale(boolean autoscale)
	{
		autoScaleCheckBox.setSelected(autoscale);
		_scope.setAutoScale(autoscale);
		_scope.render();
	}

	/**
	 * Enables or disables auto-scaling.
	 * @param autoscale True if auto scaling is desired.
	 */
	void setAutoScaleMode(boolean autoscale)
	{
		autoScaleCheckBox.setSelected(autoscale);
		_scope.setAutoScale(autoscale);
		if (!autoscale) {
			setYAxisLimits(true);
			scaleFactorText.setEnabled(true);
		}
		else {
			scaleFactorText.setEnabled(false);
			scaleFactorText.setText("N/A");
		}
	}

	 /**
	  * Enables or disables auto-scaling.
	  * @param e Ignored
	  */
	void autoScaleCheckBox_actionPerformed(ActionEvent e)
	{
		boolean val = autoScaleCheckBox.isSelected();
		if (!allButton.isSelected()) {
			_scope.setAutoScale(val);
			if (!val) {
				// Leaving auto scale takes the scope's current limits, so the field starts from
				// what is on screen.
				setYAxisLimits(true);
				scaleFactorText.setEnabled(true);
			}
			else {
				scaleFactorText.setEnabled(false);
				scaleFactorText.setText("N/A");
			}
		}
		else {
			AChannel ch = null;
			Enumeration en = _scopes.elements();
			while (en.hasMoreElements()) {
				ch = (AChannel)en.nextElement();
				ch.setAutoScaleMode(val);
			}
			allButton.setSelected(false);
		}
	}

	/**
	 * Returns the channel title.
	 * @return Returns the channel title in shortened format
	 */
	public String title()
	{
		return(_strippedTitle);
	}

	/**
	 * Toggle for removing the mean from the data.
	 * @param e Ignored
	 */
	void meanRemoveCheckBox_actionPerformed(ActionEvent e)
	{
		if (!allButton.isSelected()) {
			_scope.setMeanRemoval(
						meanRemoveCheckBox.isSelected());
			_scope.refresh();
		}
		else {
			int val = 0;
			if (meanRemoveCheckBox.isSelected()) {
				val = 1;
			}
			AChannel ch = null;
			Enumeration en = _scopes.elements();
			while (en.hasMoreElements()) {
				ch = (AChannel)en.nextElement();
				ch.setMeanRemoval(val);
			}
			allButton.setSelected(false);
		}
	}

	/**
	 * Freezes this panel and enables checkbox entry.
	 * @param e Ignored
	 */
	void pauseButton_actionPerformed(ActionEvent e)
	{
		_scope.pause();
	}

	/**
	 * If there is more than one channel - removes this one only.
	 * If there is only one channel, shuts down the program.
	 * @param e Ignored
	 */
	void removeButton_actionPerformed(ActionEvent e)
	{
		// Removing the last channel closes the whole frame, and may exit the JVM.
		if (_scopes.size() > 1) {
			_scope.quit();
			_scopes.remove(_chanId);

			// Set the number of rows based on the new number of scopes.
			int rows = (_scopes.size() + _columns - 1) / _columns;
			jPanel2.setLayout(new GridLayout(rows, _columns, 1, 1));

			// A complete repaint is needed because the removed pane must leave the content pane.
			paintAllPanes(true);
		}
		else {
			close();
		}
	}

	/**
	 * Clears this channel.
	 * @param e Ignored
	 */
	void resetButton_actionPerformed(ActionEvent e)
	{
		_scope.clear();
	}

	/**
	 * Resumes this panel after a pause.
	 * @param e Ignored
	 */
	void resumeButton_actionPerformed(ActionEvent e)
	{
		_scope.resume();
	}

	/**
	 * Allows pop-up PSD power spectra viewer.
	 * @param e Ignored
	 */
	void psdButton_actionPerformed(ActionEvent e)
	{
		_scope.openPSD(_chTitle + " - PSD");
	}

	/**
	 * Allows pop-up FFT power spectra viewer.
	 * @param e Ignored
	 */
	void fftButton_actionPerformed(ActionEvent e)
	{
		_scope.openFFT(_chTitle + " - FFT");
	}

	}

	/**
	 * Return a user-selected number of other units to present, and save to a
	 * common properties file.
	 */
	private static class OtherUnitsDlg
		extends JDialog
	{
		JPanel panel1;
		JPanel panel2;
		JPanel insetsPanel1;
		JPanel insetsPanel2;
		JButton okButton;
		JButton cancelButton;
		LabeledTextField abbreviation;
		LabeledTextField scaleFactor;
		LabeledTextField decimalPlaces;

		BorderLayout borderLayout1;
		BorderLayout borderLayout2;
		FlowLayout flowLayout1;
		FlowLayout flowLayout2;
		GridLayout gridLayout1;

		/** Frame that owns it, if any */
		Frame _parent = null;
		/** Frame that implements channel setup */
		ScopePanel _scopePanel = null;
		/** Channel for this scope */
		String _chanId = null;
		/** User value */
		String _abbreviation = "g";
		/** User value */
		double _scaleFactor = 4194304.0;
		/** User value */
		int _decimalPlaces = 6;
		/** True if entered correctly */
		boolean _success = false;

	/**
	 * Main constructor.
	 * @param parent The main scope frame
	 * @param parentFrame The owning window, for centering the dialog (may be null)
	 * @param scopePanel The window containing the setter methods
	 * @param chanId Channel identifier for this scope
	 */
	public OtherUnitsDlg(
			MultiScopeFrame parent,
			Frame parentFrame,
			ScopePanel scopePanel,
			String chanId
		)
	{
		super();
		panel1 = new JPanel();
		panel2 = new JPanel();
		insetsPanel1 = new JPanel();
		insetsPanel2 = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		abbreviation = new LabeledTextField();
		scaleFactor = new LabeledTextField();
		decimalPlaces = new LabeledTextField();
		borderLayout1 = new BorderLayout();
		borderLayout2 = new BorderLayout();
		flowLayout1 = new FlowLayout();
		flowLayout2 = new FlowLayout();
		gridLayout1 = new GridLayout();

		_parent = parentFrame;
		_scopePanel = scopePanel;
		_chanId = chanId;

		this.enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
		  // jbInit replaces the three text fields created above.
		  jbInit();
		}
		catch(Exception e) {
		  GUI.error("OtherUnitsDlg 1: " + e.toString());
		  e.printStackTrace();
		}
		pack();
	}

	public void setVisible(boolean visible)
	{
		// The dialog is centred on the owning frame each time it is shown.
		GUI.centerComponent(this, _parent);
		super.setVisible(visible);
	}

	/**
	 * GUI initialization.
	 * @throws Exception Something went wrong
	 */
	private void jbInit() throws Exception
	{
		setTitle("Custom Units Setup");
		setResizable(false);
		ConfigFile cf = new ConfigFile(System.getProperty("user.home") +
				File.separatorChar + "rh_otherunits.cfg");
		try {
			cf.read();
		} catch (FileNotFoundException ignore) {}
		_abbreviation = cf.getValue(_chanId + ".abbreviation", "g");
		_scaleFactor = cf.getDouble(_chanId + ".scalefactor", 4194304.0);
		_decimalPlaces = cf.getInt(_chanId + ".decimalplaces", 6);

		abbreviation = new LabeledTextField(
				"Units abbreviation:", _abbreviation, true, null);
		abbreviation.setToolTipText("Abbreviation of unit type, such as 'cm/s'");
		scaleFactor = new LabeledTextField(
				"Scale factor:", Misc.places(_scaleFactor, 6), true, null);
		scaleFactor.setToolTipText(
						"Scale factor from counts to units (divide by factor)");
		decimalPlaces = new LabeledTextField(
				"Decimal places:", "" + _decimalPlaces, true, null);
		decimalPlaces.setToolTipText(
					"Number of decimal places of displayed values");

		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);
		insetsPanel2.setLayout(gridLayout1);
		insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
		okButton.addActionListener(new OtherUnitsDlg_ok_actionAdapter(this));
		okButton.setText("OK");
		cancelButton.addActionListener(new OtherUnitsDlg_cancel_actionAdapter(this));
		cancelButton.setText("Cancel");
		getContentPane().add(panel1, null);
		insetsPanel2.add(abbreviation);
		insetsPanel2.add(scaleFactor);
		insetsPanel2.add(decimalPlaces);
		panel2.add(insetsPanel2, BorderLayout.CENTER);
		insetsPanel1.add(okButton, null);
		insetsPanel1.add(cancelButton, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2, BorderLayout.NORTH);
	}

	/**
	 * Dialog closed without applying the settings.
	 * @param e The event being observed
	 */
	void cancel_actionPerformed(ActionEvent e)
	{
		this.dispose();
	}

	/**
	 * Applies the user settings and stores them in the config file.
	 * @param e The event being observed
	 */
	void ok_actionPerformed(ActionEvent e)
	{
		// Apply user settings.
		if (_scopePanel.setOtherAbbreviation(abbreviation.getText()) &&
			_scopePanel.setOtherScaleFactor(
					Misc.atod(scaleFactor.getText())) &&
			_scopePanel.setOtherDecimalPlaces(
					Misc.atoi(decimalPlaces.getText())))

		{
			// Reached only when all three setters returned true. They run in order and stop at the
			// first false, so earlier values may already be applied to the scope when a later one
			// is refused.
			_abbreviation = _scopePanel.getOtherAbbreviation();
			_scaleFactor = _scopePanel.getOtherScaleFactor();
			_decimalPlaces = _scopePanel.getOtherDecimalPlaces();

			// Write type to config file
			ConfigFile cf = new ConfigFile(System.getProperty("user.home") +
						File.separatorChar + "rh_otherunits.cfg");
			try {
				cf.read();
			} catch (Exception ignore) {}
			cf.setValue(_chanId + ".abbreviation", _abbreviation);
			cf.setValue(_chanId + ".scalefactor", "" + _scaleFactor);
			cf.setValue(_chanId + ".decimalplaces", "" + _decimalPlaces);
			// _success stays false on cancel or window close. The caller uses it to decide whether
			// to revert the units.
			_success = true;
			this.dispose();
		}
	}

	/**
	 * [Documented in overridden method]
	 */
	protected void processWindowEvent(WindowEvent e)
	{
	  super.processWindowEvent(e);
	  if(e.getID() == WindowEvent.WINDOW_CLOSING) {
		this.dispose();
	  }
	}

	/**
	 * Returns true if the dialog was completed correctly.
	 * @return Returns true if the dialog was completed correctly
	 */
	public boolean success()
	{
		return(_success);
	}

	/**
	 * Event handler for the Cancel button.
	 */
	class OtherUnitsDlg_cancel_actionAdapter
		implements ActionListener
	{
	  OtherUnitsDlg adaptee;

	  OtherUnitsDlg_cancel_actionAdapter(OtherUnitsDlg adaptee)
	  {
		this.adaptee = adaptee;
	  }
	  public void actionPerformed(ActionEvent e)
	  {
		adaptee.cancel_actionPerformed(e);
	  }
	}

	/**
	 * Event handler for the OK button.
	 */
	class OtherUnitsDlg_ok_actionAdapter
		implements ActionListener
	{
	  OtherUnitsDlg adaptee;

	  OtherUnitsDlg_ok_actionAdapter(OtherUnitsDlg adaptee)
	  {
		this.adaptee = adaptee;
	  }
	  public void actionPerformed(ActionEvent e)
	  {
		adaptee.ok_actionPerformed(e);
	  }
	}

	}

}
