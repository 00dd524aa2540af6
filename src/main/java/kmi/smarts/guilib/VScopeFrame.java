/*
 * Builds a Swing oscilloscope window that wraps one ScopePanel with a control bar for units,
 * reset, pause and resume, optional FFT and PSD viewers, X width, Y limit, auto scale and mean
 * removal. Callers feed samples through addSample or addSamples and report the sample rate with
 * setSPS, and the frame forwards these and every control change to the panel. Y limits are typed
 * in the selected display unit but kept in counts, converted with the counts per volt and volts
 * per g given to the constructor, or with a per-channel custom scale factor. Window geometry and
 * control settings are restored from a per-title config file each time the window is shown and
 * written back when it is hidden. Custom units are kept per channel in a separate file that a
 * modal dialog edits.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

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
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class VScopeFrame extends JFrame 
{
	/**
	 * Y display unit codes. Each matches the leading number of a unit list entry, so Misc.atoi on
	 * an entry's text yields its code, and the panel's getYDisplayUnits is compared against these
	 * in the scaling switches. Code 1, counts, falls to the default case and is left unscaled.
	 */
	private static final int _Y_DISPLAY_COUNTS = 1;
    private static final int _Y_DISPLAY_VOLTS = 2;
    private static final int _Y_DISPLAY_G = 3;
    private static final int _Y_DISPLAY_CM = 4;
    private static final int _Y_DISPLAY_GAL = 5;
    private static final int _Y_DISPLAY_OTHER = 6;
    
	private BorderLayout borderLayout1 = new BorderLayout();
	private FlowLayout flowLayout1 = new FlowLayout();
	private JButton pauseButton = new JButton();
	private JButton resetButton = new JButton();
	private JButton resumeButton = new JButton();
	private JButton fftButton = new JButton();
	private JButton psdButton = new JButton();

	private JCheckBox autoScaleCheckBox = new JCheckBox();
	private JCheckBox meanRemoveCheckBox = new JCheckBox();
	private JLabel scaleFactorLabel = new JLabel();
	private JLabel widthLabel = new JLabel();
	private JMenu menuFile = new JMenu();
	private JMenu menuHelp = new JMenu();
	private JMenuBar menuBar1 = new JMenuBar();
	private JMenuItem menuFileExit = new JMenuItem();
	private JMenuItem menuHelpAbout = new JMenuItem();
	private JMenuItem menuHelpInfo = new JMenuItem();
	private JPanel contentPane;
	private JPanel jPanel1 = new JPanel();
	private JTextField scaleFactorText = new JTextField();
	private JTextField widthText = new JTextField();
	/**
	 * The one panel that receives samples and every control change made in this frame.
	 */
	private  ScopePanel scopePanel = new ScopePanel();
	private JComboBox unitComboBox = new JComboBox();

	/**
	 * When true, close() ends the JVM after disposing the window.
	 */
	private boolean _sysExitOnClose = true;
	/**
	 * Set once by close(), so any later close, such as Exit after the window has already closed,
	 * does nothing.
	 */
	private boolean _closed = false;
	private boolean _realTimeFFT = false;
	private boolean _negative = false;
	private int _minBitLevel = 15;
	private double _cpv = 1.0;  	// Counts per volt.
	private double _sns = 1.25;		// Sensitivity, volts per g.
	/**
	 * Last Y limit passed to scopePanel.setYLimits, so it is in counts. setYAxisLimits(false)
	 * converts it back to the display unit for the text field.
	 */
	private double _currentYlimits = 1.0;
	private String _title = "";
	private String _chanId = "";
	private String _diagnostics = "";
	/**
	 * Zero until the first setSPS call, then the first reported rate. A non-zero value stops
	 * setSPS from choosing the width again and lets updateWidth cap the width by rate.
	 */
	private int _spsKnown = 0;
	/**
	 * Set just before a programmatic setSelectedIndex, so the combo listener skips its handling
	 * for that one event and clears the flag.
	 */
	private boolean _bypassUnitCheck = false;
    /**
     * Null until the first setVisible(true). setVisible(false) only saves when it exists, and
     * setSPS reads the saved width from it.
     */
    private WinMetricsMgr _wmm = null;
	
    /** Default constructor. */
	public VScopeFrame() 
	{
		// A cpv of 1.0 keeps the unit list off the bar, since that needs more than 2.0. An sns of
		// -1.0 leaves out the acceleration units, and the window exits the JVM on close.
		this("VScope", null, true, false, false, 15, 1.0, -1.0, "");
	}

	/**
	 *  Standard constructor.
	 *
	 * 	@param	title Window title.
	 *	@param	chanId Channel name, may be null.
	 *	@param	sysExitOnClose 'true' if JVM exits on close, 'false' if not.
	 *	@param	realTimeFFT Show two buttons to allow real time FFT display, PSD display.
	 *	@param	negative Negative display mode passed to the scope panel.
	 *	@param	minBitLevel Minimum Y limit in counts.
	 *	@param	cpv Channel counts per volt.
	 *	@param	sns Sensitivity in volts per g; not positive if acceleration units are unavailable.
	 *	@param	diagnostics Diagnostics setting passed to the scope panel.
	 */
	public VScopeFrame(String title, String chanId, boolean sysExitOnClose, boolean realTimeFFT,
			boolean negative, int minBitLevel, double cpv, double sns, String diagnostics) 
	{
		_title = title;
		_chanId = chanId;
		_sysExitOnClose = sysExitOnClose;
		_realTimeFFT = realTimeFFT;
		_negative = negative;
		_minBitLevel = minBitLevel;
		_cpv = cpv;
		_sns = sns;
		_diagnostics = diagnostics;
		_spsKnown = 0;

        // Lets processWindowEvent receive window events, including the closing event that leads to
        // close().
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // A failure while building the controls is only printed; the frame is still created and
        // titled.
        try 
		{
			jbInit();
		}
        catch(Exception e)
		{
			e.printStackTrace();
		}
        this.setTitle(_title);
	}

	/**
	 * This method overrides the parent class to save and restore window position and size.
	 *
	 *  @param	visible 'true' if they want to see the window, 'false' otherwise.
	 */
	public void setVisible(boolean visible)
	{
		if(visible)
		{
            // Create the mgr each time setVisible(true) is called.
            String configPath = _title.replace('.', '_').replace('-', '_').replace(':', '_').replace(' ', '_');
            // The title, with '.', '-', ':' and space turned into '_', names a file in the user's
            // home folder. For example, "VScope - CH1" gives VScope___CH1_WinMetrics.cfg, so
            // windows with different titles keep separate settings.
            configPath = System.getProperty("user.home") + File.separatorChar + configPath + "_WinMetrics.cfg";
            // Make the default width a little wider.
            int dataPanelWidth = this.getWidth();
            int dataPanelHeight = this.getHeight();
            // The current size widened by 40 pixels is handed to WinMetricsMgr as the default
            // size. setXYWH runs before super.setVisible, so the positioning happens while the
            // window is still hidden.
            _wmm = new WinMetricsMgr(this, new Dimension(dataPanelWidth + 40, dataPanelHeight), configPath);
            
            _wmm.setXYWH();
            
            // Restore saved values of certain controls.
            setMeanRemoval(_wmm.getConfig().getInt("Mean", -1));
            // Units are restored before the Y limit because setScaleFactor converts the typed
            // limit using the selected display unit. Autoscale goes last, so a saved true
            // overrides the manual mode that setScaleFactor enters for a non-zero limit. With
            // nothing saved, mean -1 leaves the check box alone, null units are ignored and "0.0"
            // selects auto scale.
            setUnits(_wmm.getConfig().getValue("Units", null));
            setScaleFactor(_wmm.getConfig().getValue("YLimits", "0.0"));
            setAutoScaleMode(_wmm.getConfig().getBoolean("Autoscale", true));
		}
        else if(_wmm != null)
        {
            // Geometry is saved first, then the control values are written into the same config. A
            // width below 2 is stored as an empty value rather than as a number.
            _wmm.saveXYWH();
            // Add special controls (those not affected by movement or resizing) to config. 
            int mean = 0;
            if(meanRemoveCheckBox.isSelected()) mean = 1;
            _wmm.getConfig().setValue("Mean", "" + mean);
            // The whole item text, such as "3 - g", is stored; setUnits later matches it
            // case-insensitively against the list entries.
            _wmm.getConfig().setValue("Units", (String)unitComboBox.getSelectedItem());
            
            int width = Misc.atoi(widthText.getText());
            if(width >= 2)
            	_wmm.getConfig().setValue("Width", "" + width);
            else
            	_wmm.getConfig().setValue("Width", "");

            // The Y limit text is stored as shown, in the display unit then selected, which is why
            // Units is restored before it.
            _wmm.getConfig().setValue("YLimits", scaleFactorText.getText());
            _wmm.getConfig().setValue("Autoscale", "" + autoScaleCheckBox.isSelected());
        }

        // Called last in both branches, so restored settings are applied before the window
        // appears.
        super.setVisible(visible);
	}
	
	/**
	 * Handles window initialization.
	 *
	 * @exception Exception Error creating or initializing the window.
     */
	private void jbInit() throws Exception 
	{
		contentPane = (JPanel)getContentPane();
		contentPane.setLayout(borderLayout1);
		// Width is the smaller of 1032 and the screen width less 100 pixels, and height is 256.
		// setVisible later reads this size for its default.
		this.setSize(new Dimension(Math.min(GUI.SCREEN_SIZE.width - 100, 1032), 256));

		//
		// Init the menubar
		//
	    menuFile.setText("File");
	    menuFileExit.setText("Exit");

	    menuFileExit.addActionListener(new ActionListener() 
	    {
	    	public void actionPerformed(ActionEvent e) {
	            fileExit_actionPerformed(e);
	        }
	    });
	    
	    menuHelp.setText("Help");

	    menuHelpInfo.setText("Info");

	    menuHelpInfo.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        helpInfo_actionPerformed(e);
	      }
	    });
	    
	    menuHelpAbout.setText("About");
	    menuHelpAbout.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        helpAbout_actionPerformed(e);
	      }
	    });

	    resumeButton.setMargin(new Insets(2, 2, 2, 2));
	    resumeButton.setText("Resume");

	    resumeButton.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        resumeButton_actionPerformed(e);
	      }
	    });

	    pauseButton.setMargin(new Insets(2, 2, 2, 2));
	    pauseButton.setText("Pause");

	    pauseButton.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        pauseButton_actionPerformed(e);
	      }
	    });
	    
	    jPanel1.setBorder(BorderFactory.createEtchedBorder());
	    jPanel1.setLayout(flowLayout1);

	    // Constructor settings reach the panel here, before it is added to the content pane.
	    scopePanel.setRealTimeFFT(_realTimeFFT);
	    scopePanel.setNegative(_negative);
	    scopePanel.setMinBitLevel(_minBitLevel);
	    scopePanel.setCPV(_cpv);
	    scopePanel.setSNS(_sns);
	    scopePanel.setDiagnostics(_diagnostics);
	    scopePanel.setChanId(_chanId);
	    scopePanel.setBorder(BorderFactory.createLoweredBevelBorder());

	    flowLayout1.setHgap(4);
	    flowLayout1.setVgap(2);

	    resetButton.setMargin(new Insets(2, 2, 2, 2));
	    resetButton.setText("Reset");

	    resetButton.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        resetButton_actionPerformed(e);
	      }
	    });

	    fftButton.setMargin(new Insets(2, 2, 2, 2));
	    fftButton.setText("FFT");

	    fftButton.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        fftButton_actionPerformed(e);
	      }
	    });

	    psdButton.setMargin(new Insets(2, 2, 2, 2));
	    psdButton.setText("PSD");

	    psdButton.addActionListener(new ActionListener() 
	    {
	      public void actionPerformed(ActionEvent e) {
	        psdButton_actionPerformed(e);
	      }
	    });

	    widthLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    widthLabel.setText(" Width:");

	    widthText.setPreferredSize(new Dimension(50, 25));
	    widthText.setText("30");

	    // Enter and focus loss both commit the width, so a value typed in and then tabbed away
	    // from still applies.
	    widthText.addActionListener(new ActionListener()
	    {
	      public void actionPerformed(ActionEvent e) {
	        widthText_actionPerformed(e);
	      }
	    });

	    widthText.addFocusListener(new FocusAdapter()
	    {
	      public void focusLost(FocusEvent e) {
	        widthText_focusLost(e);
	      }
	    });

	    scaleFactorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    scaleFactorLabel.setText(" Y Limit:");

	    scaleFactorText.setPreferredSize(new Dimension(80, 25));
	    // Starts disabled and showing N/A. setAutoScaleMode, the auto scale check box handler and
	    // setScaleFactor enable it when manual scaling is chosen.
	    scaleFactorText.setText("N/A");
	    scaleFactorText.setEnabled(false);

	    scaleFactorText.addActionListener(new ActionListener()
	    {
	      public void actionPerformed(ActionEvent e) {
	        scaleFactorText_actionPerformed(e);
	      }
	    });

	    scaleFactorText.addFocusListener(new FocusAdapter()
	    {
	      public void focusLost(FocusEvent e) {
	        scaleFactorText_focusLost(e);
	      }
	    });

	    autoScaleCheckBox.setText("Auto Scale");
	    autoScaleCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);

	    autoScaleCheckBox.addActionListener(new ActionListener()
	    {
	      public void actionPerformed(ActionEvent e) {
	        autoScaleCheckBox_actionPerformed(e);
	      }
	    });

	    // The unit list exists only when counts per volt exceed 2.0. A positive sensitivity adds
	    // g, cm/s^2 and gal, and a channel name adds the custom unit, whose settings are stored
	    // under that name. With cpv at 2.0 or less, the combo gets no items and no listener.
	    if(_cpv > 2.0)
	    {
	    	if(_sns > 0)
	    	{
	    		if(_chanId == null)
	    			unitComboBox.setModel(new DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts", "3 - g", "4 - cm/s^2", "5 - gal"}));
	    		else
	    			unitComboBox.setModel(new DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts", "3 - g", "4 - cm/s^2", "5 - gal", "6 - custom"}));
	    	}
	    	else
	    	{
	    		if(_chanId == null)
	    			unitComboBox.setModel(new DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts" }));
	    		else
	    			unitComboBox.setModel(new DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts", "6 - custom" }));
	    	}
	    
	    	// The listener is attached after the model is installed, so setting the model does not
	    	// run unit handling.
	    	unitComboBox.addActionListener(new ActionListener() 
	    	{
	    		public void actionPerformed(ActionEvent e) 
	    		{
	    			unitComboBoxActionPerformed(e);
	    		}
	    	});
	    }

	    meanRemoveCheckBox.setText("-Mean");
	    meanRemoveCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);

	    meanRemoveCheckBox.addActionListener(new ActionListener()
	    {
	      public void actionPerformed(ActionEvent e) {
	        meanRemoveCheckBox_actionPerformed(e);
	      }
	    });

	    menuFile.add(menuFileExit);
	    menuHelp.add(menuHelpInfo);
	    menuHelp.add(menuHelpAbout);
	    menuBar1.add(menuFile);
	    menuBar1.add(menuHelp);
	    this.setJMenuBar(menuBar1);
	    contentPane.add(jPanel1, BorderLayout.NORTH);
	    
	    // Same condition as above, so the combo is only on the bar when it has items.
	    if(_cpv > 2.0)
	    	jPanel1.add(unitComboBox, null);
	    
	    jPanel1.add(resetButton, null);
	    jPanel1.add(pauseButton, null);
	    jPanel1.add(resumeButton, null);

	    if(_realTimeFFT)
	    {
	    	jPanel1.add(fftButton, null);
	    	jPanel1.add(psdButton, null);
	    }

	    jPanel1.add(widthLabel, null);
	    jPanel1.add(widthText, null);
	    jPanel1.add(scaleFactorLabel, null);
	    jPanel1.add(scaleFactorText, null);
	    jPanel1.add(autoScaleCheckBox, null);
	    jPanel1.add(meanRemoveCheckBox, null);
	    contentPane.add(scopePanel, BorderLayout.CENTER);
	    
        // A missing icon resource is reported through GUI.error, setIconImage is skipped, and the
        // window is otherwise built.
        try
        {
        	Image iconImg = new ImageIcon(VScopeFrame.class.getResource("VScopeIcon.gif")).getImage();
        	this.setIconImage(iconImg);
        }
        catch(Exception exc)
        {
        	GUI.error("Unable to access VScopeIcon.gif");
        }
	}
	
    /**
     *	Handles Exit menu item.
     */
	public void fileExit_actionPerformed(ActionEvent e) 
	{
    	close();
	}

	/**
	 * Stops the scope panel, hides the window (which stores settings through setVisible), then
	 * disposes it, all at most once. With _sysExitOnClose set, the JVM ends here and no caller
	 * code after this call runs.
	 */
	public void close()
	{
		if(!isClosed())
		{
			scopePanel.quit();
			setVisible(false);
			dispose();
			_closed = true;
			
			if(_sysExitOnClose)
				System.exit(0);
		}
	}
	
	public boolean isClosed()
	{
		return _closed;
	}
	
    /** 
     * Handles Help->Info menu item. 
     *
     * @param	e The event.
     */
	public void helpInfo_actionPerformed(ActionEvent e) 
	{
		showHelp();
	}

    /** 
     * Handles Help->About menu item. 
     *
     * @param	e The event.
     */

	public void helpAbout_actionPerformed(ActionEvent e) 
	{
    	GUI.info("VScope\nv0.2.3\nCopyright Example Instruments, 2000-2023");
	}
	
	//Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) 
    {
        super.processWindowEvent(e);

        // Closing from the title bar takes the same path as File > Exit.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) 
        {
        	fileExit_actionPerformed(null);
        }
    }

	void resumeButton_actionPerformed(ActionEvent e) 
	{
		scopePanel.resume();
	}

	public void reset()
	{
		scopePanel.clear();
	}
	
	void resetButton_actionPerformed(ActionEvent e) 
	{
		reset();
	}

	void fftButton_actionPerformed(ActionEvent e) 
	{
		// The frame title plus a suffix is passed as the title for the viewer the panel opens.
		scopePanel.openFFT(_title + " - FFT");
	}

	void psdButton_actionPerformed(ActionEvent e) 
	{
		scopePanel.openPSD(_title + " - PSD");
	}

	void pauseButton_actionPerformed(ActionEvent e)
	{
		scopePanel.pause();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
	}

	void updateWidth()
	{
		// Clamps the typed width to at least 2 and at most 36000 divided by the known rate, or
		// 3600 while no rate is known. For example, at 100 sps a typed 500 becomes 360.
		int newWidth = Misc.atoi(widthText.getText());

		if(newWidth < 2)
			newWidth = 2;
		
		int maxWidth = 3600;
		
		if(_spsKnown > 0)
			maxWidth = 36000 / _spsKnown;
		
		if(newWidth > maxWidth)
			newWidth = maxWidth;

		// Show the clamped width if it changed.
		if(newWidth != Misc.atoi(widthText.getText()))
			widthText.setText("" + newWidth);

		scopePanel.setWidth(newWidth);
	}

	void widthText_focusLost(FocusEvent e)
	{
		updateWidth();
		// The new width shows on screen only after render.
		scopePanel.render();
	}

	void widthText_actionPerformed(ActionEvent e)
	{
		updateWidth();
		scopePanel.render();
	}

	private void updateScaleFactor()
	{
		// Starts at 0, so text that fails to parse ends in the lower clamp below.
		double y = 0.0;
		
		try
		{
			y = Double.parseDouble(scaleFactorText.getText());
		}
		catch(Exception e)
		{
		}

		// Non-positive or unparsable input becomes 0.000001 and input above 10000000 becomes
		// 10000000, with the text rewritten to match.
		if(y <= 0.0)
		{
			scaleFactorText.setText("0.000001");
			setYLimits(0.000001);
		}
		else if(y > 10000000.0)
		{
			scaleFactorText.setText("10000000");
			setYLimits(10000000.0);
		}
		else
			setYLimits(y);

		// Rewrites the text from _currentYlimits, so the field shows the limit actually applied
		// after the minimum bit level clamp. In counts with a minimum of 15, typing 3 leaves 15 in
		// the field. In auto scale mode both calls do nothing.
		setYAxisLimits(false);
	}

	private void setYLimits(double y)
	{
		// Converts a limit in the display unit to counts and sends it to the panel, and does
		// nothing in auto scale mode. With cpv 1000 and sns 1.25, a limit of 0.5 g becomes 0.5 *
		// 1.25 * 1000 = 625 counts.
		if(!autoScaleCheckBox.isSelected())
		{
			switch(scopePanel.getYDisplayUnits())
			{
				case _Y_DISPLAY_VOLTS:
					y *= _cpv;		// Counts per volt.
					break;
				case _Y_DISPLAY_G:
					y *= _sns * _cpv;
					break;
				case _Y_DISPLAY_CM:
					// Counts per g divided by 980.665 serves as counts per cm/s^2. Gal uses 981.0
					// the same way, so both scale only slightly below counts per g.
					y *= (_sns * _cpv) / 980.665;
					break;
				case _Y_DISPLAY_GAL:
					y *= (_sns * _cpv) / 981.0;
					break;
				case _Y_DISPLAY_OTHER:
					// Custom units multiply by the panel's custom scale factor, which the dialog
					// describes as the divisor from counts to units.
					y *= scopePanel.getOtherScaleFactor();
					break;
				default:
					break;
			}

			// The limit never goes below _minBitLevel counts, whatever unit it was typed in.
			if(y < _minBitLevel)
				y = _minBitLevel;

			scopePanel.setYLimits(y);
			_currentYlimits = y;
		}
	}

	void scaleFactorText_focusLost(FocusEvent e)
	{
		updateScaleFactor();
		scopePanel.render();
	}

	void scaleFactorText_actionPerformed(ActionEvent e)
	{
		updateScaleFactor();
		scopePanel.render();
	}

	public void addSample(int sample)
	{
		scopePanel.addSample(sample);
	}

	public void addSamples(int[] samples)
	{
		scopePanel.addSamples(samples);
	}
	
	/**
	 * Renders the scope panel.
	 */
	public void render()
	{
		scopePanel.render();
	}

	/**
	*	Sets the scale factor, an alternate way to using setAutoScale().
	*	Note that scale factor set this way refer to the upper and lower limit value.
	*	If it is set to 100, the range is from -100 to +100. All units are affected accordingly.
	*
	*	@param	scaleFactorStr A String scale factor.
	*/
	public void setScaleFactor(String scaleFactorStr)
	{
		// If 0 is given for scale factor, use autoscale mode.
		if(Misc.atof(scaleFactorStr) == 0.0)
			setAutoScale(true);
		else
		{
			// Misc.atof giving 0 takes the auto scale branch above, which leaves the field as it
			// was. A non-zero factor forces manual mode: the field is enabled, auto scale is
			// cleared on both the box and the panel, and the text is applied through the same
			// clamping as typed input.
			scaleFactorText.setEnabled(true);
			scaleFactorText.setText(scaleFactorStr);
			autoScaleCheckBox.setSelected(false);
			scopePanel.setAutoScale(false);
			updateScaleFactor();
			scopePanel.render();
		}
	}

	/**
	 *	@param	mode 'true' to set autoscale, 'false' to unset.
	 */
	public void setAutoScale(boolean mode)
	{
		autoScaleCheckBox.setSelected(mode);
		scopePanel.setAutoScale(mode);
		scopePanel.render();
	}

	/**
	 *	@param	mode -1 to ignore, 0 to keep the mean, else remove the mean.
	 */
	public void setMeanRemoval(int mode)
	{
		// mean starts true, so any mode above 0 removes the mean. A negative mode, the default
		// when nothing is saved, changes nothing and skips the render.
		boolean mean = true;
		
		if(mode >= 0)
		{
			if(mode == 0)
				mean = false;
			
			meanRemoveCheckBox.setSelected(mean);
			scopePanel.setMeanRemoval(mean);
			scopePanel.render();
		}
	}

	void meanRemoveCheckBox_actionPerformed(ActionEvent e)
	{
		scopePanel.setMeanRemoval(meanRemoveCheckBox.isSelected());
		scopePanel.refresh();
	}

	void setYAxisLimits(boolean formPanel)
	{
		// Inverse of setYLimits: shows the counts limit in the display unit to 3 places, or 0
		// places for counts. For example, 625 counts with cpv 1000 and sns 1.25 shows as 0.5 g.
		// With formPanel true, the limit is first read back from the panel and remembered.
		if(!autoScaleCheckBox.isSelected())
		{
			int places = 0;
			double y = _currentYlimits;
			
			if(formPanel)
			{
				y = scopePanel.getYLimits();
				_currentYlimits = y;
			}

			switch(scopePanel.getYDisplayUnits())
			{
				case _Y_DISPLAY_VOLTS:
					y /= _cpv;		// Counts per volt.
					places = 3;
					break;
				case _Y_DISPLAY_G:
					y /= (_sns * _cpv);
					places = 3;
					break;
				case _Y_DISPLAY_CM:
					y /= (_sns * _cpv) / 980.665;
					places = 3;
					break;
				case _Y_DISPLAY_GAL:
					y /= (_sns * _cpv) / 981.0;
					places = 3;
					break;
				case _Y_DISPLAY_OTHER:
					y /= scopePanel.getOtherScaleFactor();
					places = 3;
					break;
				default:
					break;
			}

			scaleFactorText.setText(Misc.places(y, places));
		}
	}

	void setAutoScaleMode(boolean mode)
	{
		// Same work as the check box handler, but it also sets the box itself, for use when
		// restoring saved settings.
		autoScaleCheckBox.setSelected(mode);
		scopePanel.setAutoScale(mode);

		if(!mode)
		{
			// Leaving auto scale fills the field from the panel's current limit, so manual mode
			// starts from that value.
			setYAxisLimits(true);
			scaleFactorText.setEnabled(true);
		}
		else
		{
			scaleFactorText.setEnabled(false);
			scaleFactorText.setText("N/A");
		}
	}

	void autoScaleCheckBox_actionPerformed(ActionEvent e)
	{
		// The box has already toggled itself, so only the panel and the field follow it here.
		boolean mode = autoScaleCheckBox.isSelected();

		scopePanel.setAutoScale(mode);

		if(!mode)
		{
			setYAxisLimits(true);
			scaleFactorText.setEnabled(true);
		}
		else
		{
			scaleFactorText.setEnabled(false);
			scaleFactorText.setText("N/A");
		}
	}

	private void setUnits(String unitsStr)
	{
		// Null, the default when no units were saved, leaves the current unit. Text that matches
		// no list entry is ignored as well.
		if(unitsStr == null)
			return;
		
		for(int i = 0; i < unitComboBox.getItemCount(); i++)
		{
			String unit = (String)unitComboBox.getItemAt(i);
			
			if(unitsStr.equalsIgnoreCase(unit))
			{
				int units = Misc.atoi(unit);

				// The custom unit loads this channel's abbreviation, scale factor and decimal
				// places from rh_otherunits.cfg in the home folder. A failed read is ignored, and
				// the default arguments match the dialog's own.
				if(units == _Y_DISPLAY_OTHER)
				{
					ConfigFile otherConfig = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "rh_otherunits.cfg");
					
					try
					{
						otherConfig.read();
					}
					catch(IOException e)
					{
					}
					
					scopePanel.setOtherAbbreviation(otherConfig.getValue(_chanId + ".abbreviation", "g"));
					scopePanel.setOtherScaleFactor(otherConfig.getDouble(_chanId + ".scalefactor", 4.194304e6));
					scopePanel.setOtherDecimalPlaces(otherConfig.getInt(_chanId + ".decimalplaces", 6));
				}
				
				// The unit is applied directly on the next lines, so the combo listener fired by
				// setSelectedIndex must skip its own handling.
				_bypassUnitCheck = true;
				unitComboBox.setSelectedIndex(i);
				scopePanel.setYDisplayUnits(Misc.atoi(unit));
				scopePanel.refresh();
				break;
			}
		}
	}
	
	private void unitComboBoxActionPerformed(ActionEvent e) 
	{
		// Skipped once after a programmatic selection; the flag is cleared at the end either way.
		if(!_bypassUnitCheck)
		{
			String unitsStr = (String)unitComboBox.getSelectedItem();
			int units = Misc.atoi(unitsStr);

			// Choosing the custom unit opens the setup dialog modally, so setVisible returns only
			// after OK, Cancel or close. Only a successful OK keeps the selection.
			if(units == _Y_DISPLAY_OTHER)
			{
				OtherUnitsDlg dlg = new OtherUnitsDlg(this, this);
				dlg.setModal(true);
				dlg.setVisible(true);

				if(!dlg.success())
				{
					units = scopePanel.getYDisplayUnits();
					// Selects the list item whose leading number matches the unit still in use.
					for(int i = 0; i < unitComboBox.getItemCount(); i++)
					{
						if(Misc.atoi((String)unitComboBox.getItemAt(i)) == units)
						{
							// This programmatic reselect triggers a nested listener call that
							// skips its work and clears the flag, which is why returning below
							// needs no reset of its own.
							_bypassUnitCheck = true;
							unitComboBox.setSelectedIndex(i);
							break;
						}
					}
					return;
				}
			}

			scopePanel.setYDisplayUnits(Misc.atoi(unitsStr));
			// The stored counts limit is redisplayed in the new unit. For example, switching from
			// counts to Volts with 1000 counts and cpv 1000 shows 1 to 3 places.
			setYAxisLimits(false);
			scopePanel.refresh();
		}
		
		_bypassUnitCheck = false;
	}

	public void setSPS(int sps)
	{
		scopePanel.setSPS(sps);
		
		// Only the first call picks a width. A saved Width wins; otherwise the default is 3600 at
		// 1 sps, 20 at 500, 10 at 1000, 5 at 2000 or 5000, and 30 for any other rate.
		if(_spsKnown == 0)
		{
			int defaultWidth = 30;
			
			switch(sps)
			{
				case 1:
					defaultWidth = 3600;
					break;
				case 500:
					defaultWidth = 20;
					break;
				case 2000:
				case 5000:
					defaultWidth = 5;
					break;
				case 1000:
					defaultWidth = 10;
					break;
				default:
					break;
			}
			
			// _wmm must already exist, so setVisible(true) has to come before the first setSPS.
			int width = _wmm.getConfig().getInt("Width", defaultWidth);
			widthText.setText("" + width);
			// updateWidth runs before _spsKnown is set, so this first clamp uses the 3600 cap.
			// Later edits use 36000 divided by the rate.
			updateWidth();
			_spsKnown = sps;
		}
	}

	private void showHelp()
	{
		String helpText = "VScope Help\n\n" +
							
				"Units   - Units for the Y axis.\n" +
				"Reset   - Clear buffer and display.\n" +
				"Pause   - Pause display and allow sample marking.\n" +
				"Resume  - Continue after pause.\n";
		
		// The FFT and PSD lines appear only when those buttons are on the bar.
		if(_realTimeFFT)
			helpText += "FFT     - Open an FFT viewer.\n" +
						"PSD     - Open a PSD viewer.\n";
		
		helpText += 
				"\n" + 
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
		
		GUI.info(helpText);
	}

    /**
     * Modal editor for the current channel's custom unit. It writes straight into the owner's
     * scope panel and reports through success() whether OK applied the values.
     */
    private static class OtherUnitsDlg extends JDialog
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
        Frame _parent = null;

    	/**
    	 * These defaults match the ones setUnits uses, so a channel with no saved custom settings
    	 * shows the same values in both places.
    	 */
    	String _abbreviation = "g";
    	double _scaleFactor = 4194304.0;
    	int _decimalPlaces = 6;
    	/**
    	 * Set only by a successful OK; Cancel and closing the window leave it false.
    	 */
    	boolean _success = false;

    	final VScopeFrame owner;
    	
    	public OtherUnitsDlg(VScopeFrame vscopeFrame, Frame parent) 
    	{
        	// owner is set before jbInit, which reads owner._chanId to build the config keys.
        	this.owner = vscopeFrame;
     		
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

    		_parent = parent;
    		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    		try 
    		{
    			// Build errors are shown and printed, and the dialog is still packed.
    			jbInit();
    		}
            catch(Exception ex)
    		{
    			GUI.error("OtherUnitsDlg 1: " + ex.toString());
    			ex.printStackTrace();
    		}

    		pack();
    	}

    	/**
    	 * Centers the dialog on its parent before showing or hiding it.
    	 */
    	public void setVisible(boolean b) 
    	{
    		// Centering runs on every call, including when hiding.
    		GUI.centerComponent(this, _parent);
    		super.setVisible(b);
    	}

    	/**
    	 * Initialize the dialog box.
    	 *
    	 * @throws Exception
    	 */
    	private void jbInit() throws Exception 
    	{
    		this.setTitle("Custom Units Setup");
    		this.setResizable(false);

    		// Keys are the channel name plus .abbreviation, .scalefactor or .decimalplaces, so
    		// each channel keeps its own custom unit. A missing file is ignored; any other read
    		// error leaves jbInit and reaches the constructor's error report.
    		ConfigFile otherConfig = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "rh_otherunits.cfg");
    			
    		try
    		{
    			otherConfig.read();
    		}
    		catch(FileNotFoundException e)
    		{
    		}

    		_abbreviation = otherConfig.getValue(owner._chanId + ".abbreviation", "g");
    		_scaleFactor = otherConfig.getDouble(owner._chanId + ".scalefactor", 4.194304e6);
    		_decimalPlaces = otherConfig.getInt(owner._chanId + ".decimalplaces", 6);
    		
        	// These replace the empty fields made in the constructor with labeled fields filled
        	// from the config.
        	abbreviation = new LabeledTextField("Units abbreviation:", _abbreviation, true, null);
        	abbreviation.setToolTipText("Abbreviation of unit type, such as 'cm/s'");
        	scaleFactor = new LabeledTextField("Scale factor:", Misc.places(_scaleFactor, 6), true, null);
        	scaleFactor.setToolTipText("Scale factor from counts to units (divide by factor)");
        	decimalPlaces = new LabeledTextField("Decimal places:", "" + _decimalPlaces, true, null);
        	decimalPlaces.setToolTipText("Number of decimal places of displayed values");

            panel1.setLayout(borderLayout1);
            panel2.setLayout(borderLayout2);
            insetsPanel1.setLayout(flowLayout1);
            // Four rows hold the three fields, leaving one grid row empty.
            gridLayout1.setRows(4);
            gridLayout1.setColumns(1);
            insetsPanel2.setLayout(gridLayout1);
            insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));

    		okButton.addActionListener(new OtherUnitsDlg_ok_actionAdapter(this));
    		okButton.setText("OK");
    		cancelButton.addActionListener(new OtherUnitsDlg_cancel_actionAdapter(this));
    		cancelButton.setText("Cancel");
            this.getContentPane().add(panel1, null);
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
    	 * Performed when cancel button is pressed.
    	 *
    	 * @param	e The event.
    	 */
    	void cancel_actionPerformed(ActionEvent e) 
    	{
    		this.dispose();
    	}

    	/**
    	 * Performed when OK button is pressed.
    	 *
    	 * @param	e The event.
    	 */
    	void ok_actionPerformed(ActionEvent e)
    	{
    		// The three setters are chained with &&, so a rejected abbreviation stops the scale
    		// factor and decimal places from being tried. Any rejection leaves the dialog open
    		// with _success false, while values the panel already accepted stay applied.
    		if(owner.scopePanel.setOtherAbbreviation(abbreviation.getText()) 
    				&& owner.scopePanel.setOtherScaleFactor(Misc.atod(scaleFactor.getText()))
    				&& owner.scopePanel.setOtherDecimalPlaces(Misc.atoi(decimalPlaces.getText())))
    		{
    			// Values are read back from the panel so that what is stored is what the panel
    			// accepted.
    			_abbreviation = owner.scopePanel.getOtherAbbreviation();
    			_scaleFactor = owner.scopePanel.getOtherScaleFactor();
    			_decimalPlaces = owner.scopePanel.getOtherDecimalPlaces();

    			// The existing file is read first, so this channel's keys are set on top of the
    			// entries already there. A read failure is ignored.
    			ConfigFile otherConfig = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "rh_otherunits.cfg");
    			
    			try
    			{
    				otherConfig.read();
    			}
    			catch(Exception e1)
    			{
    			}

    			otherConfig.setValue(owner._chanId + ".abbreviation", _abbreviation);
    			otherConfig.setValue(owner._chanId + ".scalefactor", "" + _scaleFactor);
    			otherConfig.setValue(owner._chanId + ".decimalplaces", "" + _decimalPlaces);
    			
    			_success = true;
    			this.dispose();
    		}
    	}

        /**
         *	Define what to do based on various events.
         */
    	protected void processWindowEvent(WindowEvent e) 
    	{
    		super.processWindowEvent(e);

    		// Closing from the title bar disposes without setting _success, which the frame
    		// handles like Cancel.
    		if(e.getID() == WindowEvent.WINDOW_CLOSING) 
    		{
    			this.dispose();
    		}
    	}

    	//
    	// Methods
    	//
    	
    	/**
    	 * Whether or not was successful.
    	 */
    	public boolean success()
    	{
    		return _success;
    	}

    	//
    	// Inner classes
    	//
    	
    	class OtherUnitsDlg_ok_actionAdapter implements java.awt.event.ActionListener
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

    	class OtherUnitsDlg_cancel_actionAdapter implements java.awt.event.ActionListener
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
    } 
}
