/*
 * Builds a window around an FFTPanel and passes every toolbar and menu choice on to that panel.
 * Settings are kept per window title in a metrics config file under the user's home directory.
 * Showing the frame reads the file and applies each setting through the same setters that callers
 * use. Hiding the frame writes the current control states back. A nested modal dialog edits the
 * frequency limits by writing straight into the owner's _freqHi, _freqLow and _freqAuto fields and
 * then calling setFreqLimits. Both the Exit menu item and the window close button go through
 * fileExit_actionPerformed, and close() stops the panel and disposes the frame.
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
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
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
import kmi.tools.FFTDataSet;
import kmi.tools.Language;
import kmi.tools.Misc;

public class FFTScopeFrame
    extends JFrame
{
    private BorderLayout borderLayout1 = new BorderLayout();
    private FlowLayout flowLayout1 = new FlowLayout();
    private JButton pauseButton = new JButton();
    private JButton resetButton = new JButton();
    private JButton resumeButton = new JButton();
    private JCheckBox avgCheckBox = new JCheckBox();
    private JCheckBox enhancePeaksCheckBox = new JCheckBox();
    private JCheckBox noiseReductionCheckBox = new JCheckBox();
    private JCheckBox autoScaleCheckBox = new JCheckBox();
    private JCheckBox logXCheckBox = new JCheckBox();
    private JCheckBox logYCheckBox = new JCheckBox();
    private JCheckBox gridCheckBox = new JCheckBox();
    private JLabel scaleLimitsLabel = new JLabel();
    private JComboBox unitComboBox = new JComboBox();
    private JMenu menuFile = new JMenu();
    private JMenu menuConfig = new JMenu();
    private JMenu menuHelp = new JMenu();
    private JMenuBar menuBar1 = new JMenuBar();
    private JMenuItem menuFileExit = new JMenuItem();
    private JMenuItem menuConfigAdv = new JMenuItem();
    private JMenuItem menuHelpAbout = new JMenuItem();
    private JMenuItem menuHelpInfo = new JMenuItem();
    private JPanel contentPane;
    private JPanel jPanel1 = new JPanel();
    private JTextField scaleUpperLimitText = new JTextField();
    private JTextField scaleLowerLimitText = new JTextField();
    private FFTPanel fftPanel = new FFTPanel();
    /**
     * When true, Exit and the window close button end with close(). When false they only hide the
     * frame, so it can be shown again.
     */
    private boolean _disposeOnClose = true;
    /**
     * _negative, _cpv and _sns are handed to fftPanel in jbInit. An _sns above zero also adds the
     * g-based entries to the unit list.
     */
    private boolean _negative = false;
    private double _cpv = 1.0;
    private double _sns = -1.0;
    /**
     * Lets close() run fftPanel.quit() and dispose() only the first time it is called.
     */
    private boolean _closed = false;
    /**
     * The title names the settings file as well as the window, so two frames with the same title
     * share one file.
     */
    private String _title = "";
    /**
     * Forms the key prefix in the other-units file, and a non-null value adds the "6 - custom"
     * unit entry.
     */
    private String _chanId = null;
    /**
     * -1 marks a frequency limit as unset. While _freqAuto is true, both limits are forced to -1
     * on load and on save.
     */
    private double _freqHi = -1;
    private double _freqLow = -1;
    private boolean _freqAuto = true;

    /**Construct the frame*/
    public FFTScopeFrame()
    {
	// Defaults: no channel id, dispose on close, not negative, cpv 1.0, and a negative sns, which
	// leaves only the Counts and Volts units.
	this( "FFTScope", null, true, false, 1.0, -1.0 );
    }

    public FFTScopeFrame( String title, String chanId, boolean disposeOnClose,
	    boolean negative, double cpv, double sns )
    {
	_title = title;
	_chanId = chanId;
	_disposeOnClose = disposeOnClose;
	_negative = negative;
	_cpv = cpv;
	_sns = sns;
	// Needed so processWindowEvent receives WINDOW_CLOSING and can send it through
	// fileExit_actionPerformed.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	// A failure while building the controls is only printed, so the frame is still created and the
	// title is still set.
	try
	{
	    jbInit();
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	setTitle( title );
    }

    /**
     * Stays null until the first call to setVisible(true), so hiding a frame that was never shown
     * saves nothing.
     */
    private WinMetricsMgr _wmm = null;

    /**
     * Settings are loaded before super.setVisible(true), so the frame first appears with them
     * applied. On hide they are saved before the frame goes away.
     */
    public void setVisible( boolean visible )
    {
	if ( visible )
	{
	    // Turns the title into a file name. For example "Chan 1.Z" becomes "Chan_1_Z", read from
	    // "Chan_1_Z_WinMetrics.cfg".
	    String base = _title.replace( '.', '_' ).replace( '-', '_' ).replace( ':', '_' ).replace( ' ', '_' );
	    // The suggested default size is the jbInit size with 40 pixels added to the width.
	    _wmm = new WinMetricsMgr( this, new Dimension( getWidth() + 40, getHeight() ), System.getProperty( "user.home" ) + File.separatorChar + base + "_WinMetrics.cfg" );
	    _wmm.setXYWH();
	    // Missing keys fall back to these defaults: Grid false, LogX and LogY true, Avg false,
	    // Autoscale true.
	    setGrid( _wmm.getConfig().getBoolean( "Grid", false ));
	    setLogX( _wmm.getConfig().getBoolean( "LogX", true ));
	    setLogY( _wmm.getConfig().getBoolean( "LogY", true ));
	    // A missing Units key gives null, and setUnits then leaves the combo box as it is.
	    setUnits( _wmm.getConfig().getValue( "Units", null ));
	    setAvg( _wmm.getConfig().getBoolean( "Avg", false ));
	    // The limits must reach the panel before setAutoScaleMode runs. With autoscale off, that
	    // method copies the panel's limits into the text fields; with it on, it overwrites them
	    // with "N/A".
	    setScaleFactors( _wmm.getConfig().getValue( "YLimitUp", "0.0" ), _wmm.getConfig().getValue( "YLimitDown", "0.0" ));
	    setAutoScaleMode( _wmm.getConfig().getBoolean( "Autoscale", true ));
	    _freqHi = _wmm.getConfig().getDouble( "FFTFreqHi", -1 );
	    _freqLow = _wmm.getConfig().getDouble( "FFTFreqLow", -1 );
	    _freqAuto = _wmm.getConfig().getBoolean( "FFTFreqAuto", true );
            // In auto mode any stored limits are thrown away, so the panel receives -1 for both.
            if ( _freqAuto )
            {
                _freqHi = -1;
                _freqLow = -1;
            }
	    setFreqLimits();
	}
	else if ( _wmm != null )
	{
	    // Every value is stored as text. Units keeps the whole item, such as "3 - g", which
	    // setUnits later matches without regard to case.
	    _wmm.saveXYWH();
	    _wmm.getConfig().setValue( "Grid", "" + gridCheckBox.isSelected() );
	    _wmm.getConfig().setValue( "LogX", "" + logXCheckBox.isSelected() );
	    _wmm.getConfig().setValue( "LogY", "" + logYCheckBox.isSelected() );
	    _wmm.getConfig().setValue( "Units", (String)unitComboBox.getSelectedItem() );
	    _wmm.getConfig().setValue( "Avg", "" + avgCheckBox.isSelected() );
	    _wmm.getConfig().setValue( "YLimitUp", scaleUpperLimitText.getText() );
	    _wmm.getConfig().setValue( "YLimitDown", scaleLowerLimitText.getText() );
            _wmm.getConfig().setValue( "Autoscale", "" + autoScaleCheckBox.isSelected() );
            // In auto mode -1 is saved instead of the current fields, which keeps the file in line
            // with the load rule above.
            if ( _freqAuto )
            {
	        _wmm.getConfig().setValue( "FFTFreqHi", "-1" );
	        _wmm.getConfig().setValue( "FFTFreqLow", "-1" );
            }
            else
            {
	        _wmm.getConfig().setValue( "FFTFreqHi", "" + _freqHi );
	        _wmm.getConfig().setValue( "FFTFreqLow", "" + _freqLow );
            }
	    _wmm.getConfig().setValue( "FFTFreqAuto", "" + _freqAuto );
	}
	super.setVisible( visible );
    }

    /**Component initialization*/
    private void jbInit() throws Exception
    {
	contentPane = (JPanel) this.getContentPane();
	contentPane.setLayout(borderLayout1);
	// The width is capped at 800 and at the screen width minus 100. A 1024-pixel screen gives 800,
	// and a 640-pixel screen gives 540. The height is always 400.
	this.setSize(new Dimension(Math.min(GUI.SCREEN_SIZE.width-100,800), 400));
	menuFile.setText("File");
	menuFileExit.setText("Exit");
	menuFileExit.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			fileExit_actionPerformed(e);
		    }
		});
	menuConfig.setText("Config");
	menuConfigAdv.setText("Advanced");
	menuConfigAdv.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			configAdv_actionPerformed(e);
		    }
		});
	menuHelp.setText("Help");
	menuHelpInfo.setText("Info");
	menuHelpInfo.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			helpInfo_actionPerformed(e);
		    }
		});
	menuHelpAbout.setText("About");
	menuHelpAbout.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			helpAbout_actionPerformed(e);
		    }
		});
	resumeButton.setMargin(new Insets(2, 2, 2, 2));
	resumeButton.setText("Resume");
	resumeButton.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			resumeButton_actionPerformed(e);
		    }
		});
	pauseButton.setMargin(new Insets(2, 2, 2, 2));
	pauseButton.setText("Pause");
	pauseButton.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			pauseButton_actionPerformed(e);
		    }
		});
	jPanel1.setBorder(BorderFactory.createEtchedBorder());
	jPanel1.setLayout(flowLayout1);
	fftPanel.setBorder(BorderFactory.createLoweredBevelBorder());
	fftPanel.setNegative( _negative );
	fftPanel.setCPV( _cpv );
	fftPanel.setSNS( _sns );
	// A missing per-user units file is ignored, so the defaults given to each getter below apply.
	ConfigFile otherUnits = new ConfigFile( System.getProperty( "user.home" ) + File.separatorChar + "rh_otherunits.cfg" );
	try
	{
	    otherUnits.read();
	}
	catch ( FileNotFoundException e )
	{
	}
	// Keys take the form "<chanId>.abbreviation". With a null channel id, string joining gives
	// keys that start with "null.".
	fftPanel.setOtherAbbreviation( otherUnits.getValue( _chanId + ".abbreviation", "g" ));
	fftPanel.setOtherScaleFactor( otherUnits.getDouble( _chanId + ".scalefactor", 4194304 ));
	fftPanel.setOtherDecimalPlaces( otherUnits.getInt( _chanId + ".decimalplaces", 6 ));
	flowLayout1.setHgap(4);
	flowLayout1.setVgap(2);
	resetButton.setMargin(new Insets(2, 2, 2, 2));
	resetButton.setText("Reset");
	resetButton.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			resetButton_actionPerformed(e);
		    }
		});
	avgCheckBox.setText("Avg");
	avgCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	avgCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			avgCheckBox_actionPerformed(e);
		    }
		});
	logXCheckBox.setSelected(true);
	logXCheckBox.setText("LogX");
	logXCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	logXCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			logXCheckBox_actionPerformed(e);
		    }
		});
	logYCheckBox.setSelected(true);
	logYCheckBox.setText("LogY");
	logYCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	logYCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			logYCheckBox_actionPerformed(e);
		    }
		});
	gridCheckBox.setText("Grid");
	gridCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	gridCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			gridCheckBox_actionPerformed(e);
		    }
		});
	enhancePeaksCheckBox.setText("Enh");
	enhancePeaksCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	enhancePeaksCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			enhancePeaksCheckBox_actionPerformed(e);
		    }
		});
	noiseReductionCheckBox.setText("NR");
	noiseReductionCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	noiseReductionCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			noiseReductionCheckBox_actionPerformed(e);
		    }
		});
	scaleLimitsLabel.setHorizontalAlignment(SwingConstants.TRAILING);
	scaleLimitsLabel.setText(" YAxis Hi/Lo:");
	// The Y-limit fields start disabled and show "N/A". setAutoScaleMode or the Auto Scale box
	// enables them once autoscale is off.
	scaleUpperLimitText.setPreferredSize(new Dimension(30, 25));
	scaleUpperLimitText.setText("N/A");
	scaleUpperLimitText.setEnabled(false);
	scaleUpperLimitText.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			scaleUpperLimitText_actionPerformed(e);
		    }
		});
	// Losing focus commits the typed value just as Enter does. The handler ignores its event
	// argument, so null is passed.
	scaleUpperLimitText.addFocusListener(new java.awt.event.FocusAdapter()
		{
		    public void focusLost(FocusEvent e)
		    {
			scaleUpperLimitText_actionPerformed(null);
		    }
		});
	scaleLowerLimitText.setPreferredSize(new Dimension(30, 25));
	scaleLowerLimitText.setText("N/A");
	scaleLowerLimitText.setEnabled(false);
	scaleLowerLimitText.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			scaleLowerLimitText_actionPerformed(e);
		    }
		});
	scaleLowerLimitText.addFocusListener(new java.awt.event.FocusAdapter()
		{
		    public void focusLost(FocusEvent e)
		    {
			scaleLowerLimitText_actionPerformed(null);
		    }
		});
	autoScaleCheckBox.setText("Auto Scale");
	autoScaleCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
	autoScaleCheckBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			autoScaleCheckBox_actionPerformed(e);
		    }
		});
	// The unit list depends on two things: a positive _sns adds g, cm/s^2 and gal, and a non-null
	// channel id adds custom. Each item starts with a code number, which the handlers pass through
	// Misc.atoi to setYDisplayUnits.
	if ( _sns > 0.0 )
	{
	    if ( _chanId == null )
	    {
		unitComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts", "3 - g", "4 - cm/s^2", "5 - gal" } ));
	    }
	    else
	    {
		unitComboBox.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts", "3 - g", "4 - cm/s^2", "5 - gal", "6 - custom" } ));
	    }
	}
	else
	{
	    if ( _chanId == null )
	    {
		unitComboBox.setModel( new DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts" }));
	    }
	    else
	    {
		unitComboBox.setModel( new DefaultComboBoxModel(new String[] { "1 - Counts", "2 - Volts", "6 - custom" }));
	    }
	}
	unitComboBox.addActionListener(new java.awt.event.ActionListener()
		{
		    public void actionPerformed(ActionEvent e)
		    {
			unitComboBoxActionPerformed(e);
		    }
		}
	      );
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
	// Only horizontal scrolling is allowed, so the panel always fills the height of the viewport.
	scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	scrollPane.setViewportView(fftPanel);
	contentPane.add(scrollPane, BorderLayout.CENTER);
	try
	{
	    // The icon is found through VScopeFrame's class resources. That class is looked up once
	    // and cached in vScopeFrameClass. If the image cannot be read, an error is shown and the
	    // frame carries on without an icon.
	    setIconImage( new ImageIcon( (vScopeFrameClass == null ? (vScopeFrameClass = classForName( "kmi.smarts.guilib.VScopeFrame" )) : vScopeFrameClass ).getResource( "VScopeIcon.gif" )).getImage() );
	}
	catch ( Exception e )
	{
	    GUI.error( "Unable to access VScopeIcon.gif" );
	}
    }

    /**
     * An instance field initializer, so it has already run before the constructor calls jbInit,
     * even though it is declared below that method.
     */
    JScrollPane scrollPane = new JScrollPane();

    /**
     * Selects the first item equal to s, ignoring case, and redraws. A null s or no match leaves
     * both the selection and the panel units unchanged.
     */
    private void setUnits( String s )
    {
	if ( s != null )
	{
	    for ( int i=0; i<unitComboBox.getItemCount(); i++ )
	    {
		String unit = (String)unitComboBox.getItemAt( i );
		if ( s.equalsIgnoreCase( unit ))
		{
		    unitComboBox.setSelectedIndex( i );
		    fftPanel.setYDisplayUnits( Misc.atoi( unit ));
		    fftPanel.refresh();
		    return;
		}
	    }
	}
    }

    /**
     * Takes the unit code from the leading number of the chosen item. Unlike setUnits, it does not
     * call refresh.
     */
    private void unitComboBoxActionPerformed(ActionEvent e)
    {
	String s = (String)unitComboBox.getSelectedItem();
	fftPanel.setYDisplayUnits( Misc.atoi( s ));
    }

    /**File | Exit action performed*/
    public void fileExit_actionPerformed(ActionEvent e)
    {
	// Hiding first runs the save path in setVisible. close() then hides again, which saves once
	// more, before it stops the panel.
	this.setVisible( false );
	if ( _disposeOnClose )
	    close();
    }

    public void close()
    {
	// Only the first call does the work. Later calls return at once because _closed is already
	// true.
	if ( !isClosed() )
	{
	    fftPanel.quit();
	    this.setVisible( false );
	    dispose();
	    _closed = true;
	}
    }

    public boolean isClosed()
    {
	return ( _closed );
    }

    /**Config | Advanced action performed*/
    public void configAdv_actionPerformed(ActionEvent e)
    {
	// The modal dialog blocks here until it is disposed. Any change it makes has already been
	// written into this frame's frequency fields.
	AdvancedDlg dlg = new AdvancedDlg ( this, this );
	dlg.setModal( true );
	dlg.setVisible( true );
	if ( !dlg.success() );
	// Add stuff if necessary
    }


    /**Help | Info action performed*/
    public void helpInfo_actionPerformed(ActionEvent e)
    {
	showHelp();
    }

    /**Help | About action performed*/
    public void helpAbout_actionPerformed(ActionEvent e)
    {
	GUI.info( "FFTScope\nv0.2\nCopyright Example Instruments, 2000-2023" );
    }

    /**Overridden so we can exit when window is closed*/
    protected void processWindowEvent(WindowEvent e)
    {
	// With the default close handling the superclass hides the window. Routing the event through
	// fileExit_actionPerformed then saves the settings and, if configured, closes the frame.
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING)
	{
	    fileExit_actionPerformed(null);
	}
    }

    void resumeButton_actionPerformed(ActionEvent e)
    {
	fftPanel.resume();
    }

    public void reset()
    {
	fftPanel.clear();
    }

    void resetButton_actionPerformed(ActionEvent e)
    {
	reset();
    }

    void pauseButton_actionPerformed(ActionEvent e)
    {
	fftPanel.pause();
    }

    void enhancePeaksCheckBox_actionPerformed(ActionEvent e)
    {
	fftPanel.enhancePeaks( enhancePeaksCheckBox.isSelected() );
	fftPanel.refresh();
    }

    void noiseReductionCheckBox_actionPerformed(ActionEvent e)
    {
	fftPanel.noiseReduction( noiseReductionCheckBox.isSelected() );
	fftPanel.refresh();
    }

    /**
     * The public setters change the checkbox and the panel together. Calling setSelected does not
     * fire the checkbox's action listener, so the panel is updated here directly.
     */
    public void setAvg( boolean avg )
    {
	avgCheckBox.setSelected( avg );
	fftPanel.averaging( avg );
	fftPanel.refresh();
    }

    /**
     * The checkbox handlers only push the checkbox's new state to the panel. The checkbox itself
     * already shows that state.
     */
    void avgCheckBox_actionPerformed(ActionEvent e)
    {
	fftPanel.averaging( avgCheckBox.isSelected() );
	fftPanel.refresh();
    }

    public void setLogX( boolean logX )
    {
	logXCheckBox.setSelected( logX );
	fftPanel.logX( logX );
	fftPanel.refresh();
    }

    void logXCheckBox_actionPerformed(ActionEvent e)
    {
	fftPanel.logX( logXCheckBox.isSelected() );
	fftPanel.refresh();
    }

    public void setLogY( boolean logY )
    {
	logYCheckBox.setSelected( logY );
	fftPanel.logY( logY );
	fftPanel.refresh();
    }

    void logYCheckBox_actionPerformed(ActionEvent e)
    {
	fftPanel.logY( logYCheckBox.isSelected() );
	fftPanel.refresh();
    }

    /**
     * Passes the current limits and the auto flag to the panel. With auto on, both limits are -1
     * at the time of this call from setVisible and from the dialog.
     */
    public void setFreqLimits()
    {
	fftPanel.setFreqLimits( _freqHi, _freqLow, _freqAuto );
	fftPanel.refresh();
    }

    public void setGrid( boolean grid )
    {
	gridCheckBox.setSelected( grid );
	fftPanel.grid( grid );
	fftPanel.refresh();
    }

    void gridCheckBox_actionPerformed(ActionEvent e)
    {
	fftPanel.grid( gridCheckBox.isSelected() );
	fftPanel.refresh();
    }

    public void paint(Graphics g)
    {
	super.paint(g);
    }

    /**
     * Parses both strings as integers, sets the limits, and then shows the values the panel
     * reports back, so the fields reflect the limits actually in effect.
     */
    void setScaleFactors( String upper, String lower )
    {
	int u = Misc.atoi( upper );
	int l = Misc.atoi( lower );
	fftPanel.setScaleUpperLimit( u );
	fftPanel.setScaleLowerLimit( l );
	scaleUpperLimitText.setText( "" + fftPanel.getScaleUpperLimit() );
	scaleLowerLimitText.setText( "" + fftPanel.getScaleLowerLimit() );
	fftPanel.render();
    }

    void scaleUpperLimitText_actionPerformed(ActionEvent e)
    {
	// Sets only the upper limit but rewrites both fields from the panel, so any change the panel
	// makes to the other limit shows up too.
	int upper = Misc.atoi( scaleUpperLimitText.getText() );
	fftPanel.setScaleUpperLimit( upper );
	scaleUpperLimitText.setText( "" + fftPanel.getScaleUpperLimit() );
	scaleLowerLimitText.setText( "" + fftPanel.getScaleLowerLimit() );
	fftPanel.render();
    }

    void scaleLowerLimitText_actionPerformed(ActionEvent e)
    {
	int lower = Misc.atoi( scaleLowerLimitText.getText() );
	fftPanel.setScaleLowerLimit( lower );
	scaleUpperLimitText.setText( "" + fftPanel.getScaleUpperLimit() );
	scaleLowerLimitText.setText( "" + fftPanel.getScaleLowerLimit() );
	fftPanel.render();
    }

    public void setFFTDataSet( FFTDataSet ds )
    {
	fftPanel.setFFTDataSet( ds );
    }

    public void render()
    {
	fftPanel.render();
    }

    /**
     * Unlike setAutoScaleMode, this leaves the Y-limit fields' text and enabled state untouched
     * and redraws the panel with render.
     */
    public void setAutoScale( boolean autoScale )
    {
	autoScaleCheckBox.setSelected( autoScale );
	fftPanel.setAutoScale( autoScale );
	fftPanel.render();
    }

    /**
     * Keeps the text fields in step with the mode. Autoscale disables them and shows "N/A". Manual
     * mode copies in the panel's current limits and enables them.
     */
    void setAutoScaleMode( boolean autoScale )
    {
	autoScaleCheckBox.setSelected( autoScale );
	fftPanel.setAutoScale( autoScale );
	if ( autoScale )
	{
	    scaleUpperLimitText.setEnabled( false );
	    scaleUpperLimitText.setText( "N/A" );
	    scaleLowerLimitText.setEnabled( false );
	    scaleLowerLimitText.setText( "N/A" );
	}
	else
	{
	    scaleUpperLimitText.setText( "" + fftPanel.getScaleUpperLimit() );
	    scaleLowerLimitText.setText( "" + fftPanel.getScaleLowerLimit() );
	    scaleUpperLimitText.setEnabled( true );
	    scaleLowerLimitText.setEnabled( true );
	}
    }

    /**
     * Does the same as setAutoScaleMode, but reads the mode from the checkbox the user just
     * clicked.
     */
    void autoScaleCheckBox_actionPerformed(ActionEvent e)
    {
	boolean autoScale = autoScaleCheckBox.isSelected();
	fftPanel.setAutoScale( autoScale );
	if ( autoScale )
	{
	    scaleUpperLimitText.setEnabled( false );
	    scaleUpperLimitText.setText( "N/A" );
	    scaleLowerLimitText.setEnabled( false );
	    scaleLowerLimitText.setText( "N/A" );
	}
	else
	{
	    scaleUpperLimitText.setText( "" + fftPanel.getScaleUpperLimit() );
	    scaleLowerLimitText.setText( "" + fftPanel.getScaleLowerLimit() );
	    scaleUpperLimitText.setEnabled( true );
	    scaleLowerLimitText.setEnabled( true );
	}
    }    

    /**
     * A static nested class, so it reaches the owner's frequency fields only through ownerFrame.
     */
    private static class AdvancedDlg
	extends JDialog
    {
	JPanel panel1;
	JPanel panel2;
	JPanel okCancelPane;
	JPanel freqLimitsPane;
	JButton okButton;
	JButton cancelButton;
	LabeledTextField freqHi;
	LabeledTextField freqLow;
	LabeledChoiceField freqAuto;
	BorderLayout borderLayout1;
	BorderLayout borderLayout2;
	Border freqLimitsBorder;
	FlowLayout flowLayout1;
	FlowLayout flowLayout2;
	GridLayout gridLayout1;
	Frame _parent = null;
	/**
	 * Index 0, "Y", means automatic frequency limits. Index 1, "N", means manual.
	 */
	String [] ynChoices = { "Y", "N" };
	boolean _success = false;
        private final FFTScopeFrame ownerFrame;

	/**
	 * view is the frame whose fields are edited. parent is used only to center the dialog.
	 */
	public AdvancedDlg ( FFTScopeFrame view, Frame parent )
	{
	    ownerFrame = view;
	    panel1 = new JPanel();
	    panel2 = new JPanel();
	    okCancelPane = new JPanel();
	    freqLimitsPane = new JPanel();
	    okButton = new JButton();
	    cancelButton = new JButton();
	    freqHi = new LabeledTextField();
	    freqLow = new LabeledTextField();
	    freqAuto = new LabeledChoiceField();
	    borderLayout1 = new BorderLayout();
	    borderLayout2 = new BorderLayout();
	    freqLimitsBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),Language.translate("Frequency Limits"),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
	    _parent = parent;
	    flowLayout1 = new FlowLayout();
	    flowLayout2 = new FlowLayout();
	    gridLayout1 = new GridLayout();
	    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	    try
	    {
		jbInit();
	    }
	    catch (Exception e)
	    {
		GUI.error( "AdvancedDlg 1: " + e.toString() );
		e.printStackTrace();
	    }
	    // Sizes the dialog to the controls that jbInit has just built.
	    pack();
	}

	public void setVisible( boolean visible )
	{
	    // The dialog is centered over its parent each time it is shown, whether visible is true or
	    // false.
	    GUI.centerComponent( this, _parent );
	    super.setVisible( visible );
	}

	private void jbInit() throws Exception
	{
	    setTitle( "Advanced Setup" );
	    setResizable( false );
	    // Replaces the fields made in the constructor, which is why they are added to the layout
	    // only below. An unset (negative) limit is shown as "#######".
	    freqHi = new LabeledTextField( "Hi:", Misc.places( ownerFrame._freqHi, 2 ), true, null );
	    if ( ownerFrame._freqHi < 0 ) freqHi.setText( "#######" );
	    freqHi.setToolTipText("Frequency high limit, in Hz");
	    freqLow = new LabeledTextField( "Lo:", Misc.places( ownerFrame._freqLow, 2 ), true, null );
	    if ( ownerFrame._freqLow < 0 ) freqLow.setText( "#######" );
	    freqLow.setToolTipText("Scale factor from counts to units (divide by factor)");
	    freqAuto = new LabeledChoiceField( "Auto:", ynChoices, false, null, false );
	    freqAuto.getComboBox().addActionListener(new AdvancedDlg_freqAuto_actionAdapter(this));
	    // Selects "N" unless the owner is in auto mode, in which case "Y" is selected.
	    int initSelect = 1;
	    if ( ownerFrame._freqAuto ) initSelect = 0;
	    freqAuto.getComboBox().setSelectedIndex( initSelect );
	    panel1.setLayout(borderLayout1);
	    panel2.setLayout(borderLayout2);
	    okCancelPane.setLayout(flowLayout1);
	    gridLayout1.setRows(4);
	    gridLayout1.setColumns(1);
	    freqLimitsPane.setLayout(flowLayout2);
	    freqLimitsPane.setBorder(freqLimitsBorder);
	    okButton.addActionListener(new AdvancedDlg_ok_actionAdapter(this));
	    okButton.setText("OK");
	    cancelButton.addActionListener(new AdvancedDlg_cancel_actionAdapter(this));
	    cancelButton.setText("Cancel");
	    this.getContentPane().add(panel1, null);
	    freqLimitsPane.add(freqLow);
	    freqLimitsPane.add(freqHi);
	    freqLimitsPane.add(freqAuto);
	    panel2.add(freqLimitsPane, BorderLayout.NORTH);
	    okCancelPane.add(okButton, null);
	    okCancelPane.add(cancelButton, null);
	    panel1.add(okCancelPane, BorderLayout.SOUTH);
	    panel1.add(panel2, BorderLayout.NORTH);
	}

	void freqAuto_actionPerformed(ActionEvent e)
	{
	    // Choosing "N" turns on manual entry. An unset high limit becomes 1000.0 and an unset low
	    // limit becomes 0.01. These defaults are stored in the owner at once, so they stay there
	    // even if the dialog is cancelled.
	    boolean enable = true;
	    if ( freqAuto.getText().equalsIgnoreCase( "Y" )) enable = false;
	    if ( enable )
	    {
		if ( ownerFrame._freqHi < 0 ) ownerFrame._freqHi = 1000.0;
		if ( ownerFrame._freqLow < 0 ) ownerFrame._freqLow = 0.01;
		freqHi.setText( Misc.places( ownerFrame._freqHi, 2 ));
		freqLow.setText( Misc.places( ownerFrame._freqLow, 2 ));
	    }
	    else
	    {
		freqHi.setText( "#######" );
		freqLow.setText( "#######" );
	    }
	    // The text fields can be edited only in manual mode.
	    freqHi.getTextField().setEnabled( enable );
	    freqLow.getTextField().setEnabled( enable );
	}

	void cancel_actionPerformed(ActionEvent e)
	{
	    // Closes the dialog without applying anything, so success() stays false.
	    dispose();
	}

	void ok_actionPerformed(ActionEvent e)
	{
	    // Auto mode clears both limits to -1 before the panel is updated.
	    if ( freqAuto.getText().equalsIgnoreCase( "Y" ))
	    {
		ownerFrame._freqHi = -1;
		ownerFrame._freqLow = -1;
		ownerFrame._freqAuto = true;
	    }
	    else
	    {
		ownerFrame._freqLow = Misc.atod( freqLow.getText() );
		ownerFrame._freqHi = Misc.atod( freqHi.getText() );
		// A range is accepted only if 0 < low < high. For example, 0.01 and 1000 pass, while 0 and
		// 50, or 200 and 100, fail.
		if ( !( ownerFrame._freqLow < ownerFrame._freqHi && ownerFrame._freqLow > 0.0 ))
		{
		    GUI.error( "Frequency range is invalid" );
		    // A rejected range switches the owner to auto mode but returns before setFreqLimits
		    // and dispose. The dialog stays open, and the panel keeps its previous limits.
		    ownerFrame._freqHi = -1;
		    ownerFrame._freqLow = -1;
		    ownerFrame._freqAuto = true;
		    return;
		}
		ownerFrame._freqAuto = false;
	    }
	    // Pushes the new limits to the panel before the dialog closes.
	    ownerFrame.setFreqLimits();
	    _success = true;
	    dispose();
	}

        boolean isPowerOfTwo( int n )
	{
	    // chk is a long, so doubling it cannot overflow before it passes any int value. For
	    // example, n=8 matches at 1, 2, 4, 8 and returns true. n=6 stops after 4 and returns
	    // false. Zero or a negative n never enters the loop and returns false.
	    for ( long chk=1; chk<=n; chk *= 2 )
	    {
		if ( chk == n )
		{
		    return ( true );
		}
	    }
	    return ( false );
	}

	/**
	 * These three adapters each forward one control's action to the matching method of the dialog.
	 */
	class AdvancedDlg_freqAuto_actionAdapter implements java.awt.event.ActionListener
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

	class AdvancedDlg_ok_actionAdapter implements java.awt.event.ActionListener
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

	class AdvancedDlg_cancel_actionAdapter implements java.awt.event.ActionListener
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

	protected void processWindowEvent(WindowEvent e)
	{
	    super.processWindowEvent(e);
	    if (e.getID() == WindowEvent.WINDOW_CLOSING)
	    {
		// Closing the window with its close button behaves like Cancel.
		dispose();
	    }
	}

	public boolean success()
	{
	    // True only after OK was pressed with auto mode chosen or a valid manual range.
	    return ( _success );
	}
    }

    private void showHelp()
    {
	// Static help text shown in an information box. It explains each toolbar control and the panel
	// readouts.
	GUI.info( "FFT Help\n\nUnits - Units for the Y axis.\nPause - Pause display and allow sample marking.\nResume - Continue after pause.\n\nAvg - An average of the last 16 sets of FFT data.\nLogX - X axis in log or linear scale.\nLogY - Y axis in log or linear scale.\nGrid - Grid mode display.\n\nYAxis Hi/Lo - Set manual limits for Y axis.\nAuto Scale - Automatically scale Y axis.\n\nDom Hz - Dominant frequency.\nPeak - The value at the Dom Hz in log and (raw).\n\n" );
    }

    /**
     * Filled in on first use by the icon lookup in jbInit and reused after that.
     */
    static Class vScopeFrameClass;

    /**
     * Look up the class with the given name.  If the class is not found,
     * throw an error.
     *
     * @param className The name of the class to look up.
     * @return The class.
     */
    static Class classForName( String className )
    {
	try
	{
	    Class cls = Class.forName( className );
	    return ( cls );
	}
	catch ( ClassNotFoundException e )
	{
	    // The checked exception is wrapped in an Error, so callers need no throws clause. As an
	    // Error, it is not caught by the catch (Exception) blocks around the icon load or around
	    // jbInit.
	    throw new NoClassDefFoundError( e.getMessage() );
	}
    }
}
