/*
 * Shows live wind direction as a compass arrow and wind speed as a text line. Data packets arrive
 * through arrivals and queue in _dataVector. ArrivalThread drains the queue one packet at a time
 * through arrivalHandler, which registers new channels and keeps a sliding window of packets for
 * the chosen direction and speed channels. It averages their samples, applies polarity, offset and
 * scale, and sets a flag that RepaintThread polls to rebuild the canvas and speed label. Channel
 * choices and calibration live in a per-user config held by OASISGUI. The channel ids are reread
 * on every packet, so picks made in the channel dialogs apply from the next arrival.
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Frame that owns the packet queue, both worker threads, the calibration values and the widgets.
 * The calibration fields are loaded from the config in jbInit and written back by the setter
 * methods below.
 */
public class OASISWindSensorDlg extends JFrame {
    // data acquisition members
    Vector _dataVector = new Vector();
    /**
     * Both threads are built during field initialisation with a reference to this frame, but they
     * are started only at the end of the constructor, after jbInit; if jbInit throws, they are
     * never started.
     */
    ArrivalThread _arrivalThread = new ArrivalThread(this);
    RepaintThread _repaintThread = new RepaintThread(this);
    // GUI elements
    JPanel contentPane;
    JPanel panel2 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    BorderLayout borderLayout3 = new BorderLayout();
    JLabel statusBar = new JLabel();
    JPanel utilityPane = new JPanel();
    KPrintPanel multiChanPane = new KPrintPanel();
    JPanel jToolBarPanel = new JPanel();
    JMenuBar jMenuBar = new JMenuBar();
    private JMenu jMenuFile = new JMenu();
    private JMenuItem jMenuFileSetup = new JMenuItem();
    private JMenuItem jMenuFileExit = new JMenuItem();
    private JMenu jMenuView = new JMenu();
    private JMenuItem jMenuViewDirectionCh = new JMenuItem();
    private JMenuItem jMenuViewSpeedCh = new JMenuItem();
    /**
     * This first canvas is replaced in jbInit and again on every rePaintAll, so any reference to
     * it kept elsewhere goes stale.
     */
    MyCanvas canvas = new MyCanvas(this);
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    JToolBar jToolBar = new JToolBar();
    ToolBarButton wizardButton = new ToolBarButton(this, "Wizard.gif");
    ToolBarButton speedChButton = new ToolBarButton(this, "multich.gif");
    ToolBarButton directionChButton = new ToolBarButton(this, "multich.gif");
    // Objects and constants for user interface
    String directionCh = null;
    String speedCh = null;
    String[] unitChoices = new String[]{"Counts", "Volts", "g", "cm/s^2", "gal"};
    int _autoScale = 1;
    int _meanRemoval = 1;
    int _columns = 1;
    int _sorting = 0;
    int _units = 1;
    int _windowWidth = 30;
    boolean _grid = false;
    boolean _negDisplay = true;
    // Objects and constants for data lists
    Hashtable _allChannels = new Hashtable();
    OASISChannelInfo[] _selectedChannels = null;
    Vector _selectedUniqIds = new Vector();
    // Objects and constants for attributes
    int _traceDuration = 100;
    double _pmDisplay = 10.0;
    double _pmLimit = 0.0;
    /**
     * Number of packets kept in each averaging window; the setup dialog labels these sizes in
     * seconds.
     */
    int dirVectorSize = 10;
    int speedVectorSize = 10;
    /**
     * A value of 0 makes arrivalHandler negate the result, and any other value keeps the sign. The
     * value equals the setup combo index, where index 0 is "True".
     */
    int dirPolarity = 1;
    int speedPolarity = 1;
    /**
     * Multiplier applied after dirOffset is subtracted from the window average; the canvas takes
     * the result as degrees.
     */
    double _scaleFactor = 1.0;
    double _speedScaleFactor = 1.0;
    int dirOffset = 0;
    int speedOffset = 0;
    /**
     * A speed strictly above this value turns the speed label red in rePaintAll.
     */
    int speedLimit = 0;
    int dirInvert = 1;
    int speedInvert = 1;
    // Worker thread support objects
    boolean _updateRequest = false;
    /**
     * Set by arrivalHandler on the arrival thread and cleared by RepaintThread after it repaints;
     * it is the only hand-off between the two threads.
     */
    boolean _loadAndDisplayRequest = false;
    boolean _isReady = false;
    // particle motion specific objects
    String _pmSelected1UniqId = null;
    String _pmSelected2UniqId = null;
    OASISChannelInfo _selectedChannel1 = null;
    OASISChannelInfo _selectedChannel2 = null;
    KGraphicPanel _kPanel = new KGraphicPanel();
    SMARTSData[][] _dataPackets = null;
    WindSensorPanel wPanel = new WindSensorPanel(this);
    JLabel dirChLabel = new JLabel();
    JLabel spdChLabel = new JLabel();
    /**
     * Sliding windows holding the latest packets of the direction and speed channels. Each is
     * replaced by a new Vector when its size setting changes or a new channel is picked, so its
     * average restarts.
     */
    Vector dirChVector = new Vector();
    Vector speedChVector = new Vector();
    String dirChannelName = " ";
    String speedChannelName = " ";
    OASISGUI _parent = null;
    OASISWaveformDlg _wf = null;
    /**
     * Calibrated direction in degrees, read by MyCanvas.paint. speedChannelValue is shown as
     * km/hr, and speedMS is that value converted to m/s.
     */
    double dirChannelValue = 0.0;
    double speedChannelValue = 0.0;
    double speedMS = 0.0;

    BorderLayout mainBorderLayout = new BorderLayout();
    JPanel mainPanel = new JPanel();

    /**
     * Caches the class that the window icon is loaded relative to; classForName fills it on first
     * use.
     */
    static Class oasisGuiClass;

    /**
     * Builds the UI and reads the settings through jbInit, then starts both worker threads; an
     * exception is only printed and leaves the threads unstarted. The parent is kept so that
     * closing the window can call setWindSensor(null) on it.
     */
    public OASISWindSensorDlg(OASISGUI parent) {
        _parent = parent;

        // Window events must be enabled for processWindowEvent to receive WINDOW_CLOSING and shut
        // the threads down.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();

            _arrivalThread.start();
            _repaintThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while _selectedChannels is null, which is its state after every channel pick and
     * every broadcast update.
     */
    public int channelCount() {
        if (_selectedChannels == null) {
            return (0);
        } else {
            return (_selectedChannels.length);
        }
    }

    /**
     * Centres the frame on screen each time it is shown or hidden. A size larger than the screen
     * is clamped only for computing the position: a 600-high frame on a 500-high screen is placed
     * at y=0, and the frame itself is not resized.
     */
    public void setVisible(boolean b) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension ourSize = getSize();
        if (ourSize.height > screenSize.height) {
            ourSize.height = screenSize.height;
        }
        if (ourSize.width > screenSize.width) {
            ourSize.width = screenSize.width;
        }
        setLocation((screenSize.width - ourSize.width) / 2,
                (screenSize.height - ourSize.height) / 2);
        super.setVisible(b);
    }

    /**
     * Builds the menus, toolbar and layout, and loads the calibration settings from
     * OASISwindsensorpreferences.cfg in the user's home directory. The menu items and the toolbar
     * buttons get the same adapter types, so both reach the same handlers.
     */
    private void jbInit() throws Exception {
        setTitle("OASIS Wind Sensor Display");
        this.setSize(new Dimension(500, 530));
        this.setResizable(false);
        GUI.setIconFile("compass.gif");
        GUI.setGUIObject(this);
        // Loads the icon as a class resource relative to OASISGUI; that class is resolved once and
        // then reused from oasisGuiClass.
        setIconImage(Toolkit.getDefaultToolkit().getImage(((oasisGuiClass == null) ? (oasisGuiClass = classForName("kmi.smarts.guilib.OASISGUI")) : oasisGuiClass).getResource(
                "compass.gif")));
        jMenuFile.setMnemonic('F');
        jMenuFile.setText("File");
        jMenuFileSetup.setMnemonic('S');
        jMenuFileSetup.setText("Setup");
        jMenuFileSetup.addActionListener(new OASISWindSensorDlg.PMDlg_wizard_actionAdapter(this));
        jMenuFileExit.setMnemonic('X');
        jMenuFileExit.setText("Exit");
        jMenuFileExit.addActionListener(new OASISWindSensorDlg.PMDlg_exit_actionAdapter(this));
        jMenuFile.add(jMenuFileSetup);
        jMenuFile.add(jMenuFileExit);
        jMenuView.setMnemonic('V');
        jMenuView.setText("View");
        jMenuViewDirectionCh.setMnemonic('C');
        jMenuViewDirectionCh.setText("Direction Channel select");
        jMenuViewDirectionCh.addActionListener(new OASISWindSensorDlg.WindSensor_ch_actionAdapter(this));
        jMenuView.add(jMenuViewDirectionCh);
        jMenuViewDirectionCh.setMnemonic('S');
        jMenuViewSpeedCh.setText("Speed Channel select");
        jMenuViewSpeedCh.addActionListener(new OASISWindSensorDlg.WindSensor_ch2_actionAdapter(this));
        jMenuView.add(jMenuViewSpeedCh);
        jMenuBar.add(jMenuFile);
        jMenuBar.add(jMenuView);
        this.setJMenuBar(jMenuBar);
        // read config
        OASISGUI.setWsCfg(new ConfigFile(System.getProperty("user.home") + File.separatorChar + "OASISwindsensorpreferences.cfg"));
        // A missing file is reported but does not stop setup; the getInt and getDouble calls below
        // then fall back to their default arguments.
        try {
            OASISGUI.wsCfg().read();
        } catch (FileNotFoundException e) {
            GUI.error("OASISWindSensor 1: " + e.toString());
        }
        dirVectorSize = OASISGUI.wsCfg().getInt("DIRECTIONVECTORSIZE", 10);
        speedVectorSize = OASISGUI.wsCfg().getInt("SPEEDVECTORSIZE", 10);
        dirInvert = OASISGUI.wsCfg().getInt("DIRECTIONINVERSION", 1);
        speedInvert = OASISGUI.wsCfg().getInt("SPEEDINVERSION", 1);
        dirPolarity = OASISGUI.wsCfg().getInt("DIRECTIONPOLARITY", 1);
        speedPolarity = OASISGUI.wsCfg().getInt("SPEEDPOLARITY", 1);
        dirOffset = OASISGUI.wsCfg().getInt("DIRECTIONOFFSET", 1);
        speedOffset = OASISGUI.wsCfg().getInt("SPEEDOFFSET", 1);
        speedLimit = OASISGUI.wsCfg().getInt("SPEEDLIMIT", 10);
        _scaleFactor = OASISGUI.wsCfg().getDouble("DIRECTIONSCALEFACTOR", 1.0);
        _speedScaleFactor = OASISGUI.wsCfg().getDouble("SPEEDSCALEFACTOR", 1.0);
        // These are null when the keys are absent, and arrivalHandler then matches neither channel
        // until one is picked.
        directionCh = OASISGUI.wsCfg().getValue("DIRECTIONCHANNELSELECT");
        speedCh = OASISGUI.wsCfg().getValue("SPEEDCHANNELSELECT");
        wizardButton.addActionListener(new OASISWindSensorDlg.PMDlg_wizard_actionAdapter(this));
        wizardButton.setToolTipText("Setup");
        directionChButton.addActionListener(new OASISWindSensorDlg.WindSensor_ch_actionAdapter(this));
        directionChButton.setToolTipText("Direction Channel select");
        speedChButton.addActionListener(new OASISWindSensorDlg.WindSensor_ch2_actionAdapter(this));
        speedChButton.setToolTipText("Speed Channel select");
        jToolBar.add(wizardButton);
        jToolBar.addSeparator(new Dimension(10, 20));
        jToolBar.add(directionChButton);
        jToolBar.addSeparator(new Dimension(10, 20));
        jToolBar.add(speedChButton);
        jToolBar.setFloatable(false);
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        contentPane.setSize(new Dimension(500, 500));
        gridLayout1.setColumns(1);
        gridLayout1.setRows(1);
        gridLayout1.setVgap(5);
        gridLayout1.setHgap(5);
        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.red);
        statusBar.setText("Waiting for data");
        panel2.setLayout(borderLayout2);
        utilityPane.setLayout(borderLayout3);
        contentPane.add(utilityPane, BorderLayout.NORTH);
        jToolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        jToolBarPanel.add(jToolBar);
        utilityPane.add(jToolBarPanel, BorderLayout.WEST);
        mainPanel.setLayout(mainBorderLayout);
        mainPanel.setBackground(Color.black);
        // Replaces the canvas created at field initialisation; rePaintAll later swaps both
        // children of mainPanel.
        canvas = new MyCanvas(this);
        mainPanel.add(canvas);
        // Both this label and the canvas are added without a constraint, which puts each at the
        // BorderLayout centre, where the later add takes the position. rePaintAll moves the label
        // to PAGE_END.
        mainPanel.add(spdChLabel);
        contentPane.add(mainPanel);
        contentPane.add(panel2, BorderLayout.SOUTH);
        panel2.add(statusBar, BorderLayout.SOUTH);
        _isReady = false;
    }

    /**
     * Draws a compass face with N/S/E/W letters, ticks every 45 degrees and a filled arrow
     * pointing at owner.dirChannelValue. All positions are fixed pixels sized for the 500x530
     * frame.
     */
    static class MyCanvas extends JComponent {
        private final OASISWindSensorDlg owner;

        MyCanvas(OASISWindSensorDlg parent) {
            super();
            owner = parent;
        }

        public void paint(Graphics g) {
            char[] charVector = new char[4];
            charVector[0] = 'N';
            charVector[1] = 'S';
            charVector[2] = 'E';
            charVector[3] = 'W';
            g.setColor(Color.white);
            g.setFont(new Font("TimesRoman", Font.PLAIN, 20));
            // The bounding box 70..420 by 20..370 gives centre (245,195) and radius 175, the same
            // values used below as star_x, star_y and pw.
            g.drawOval(70, 20, 350, 350);
            g.drawChars(charVector, 0, 1, 238, 19);
            g.drawChars(charVector, 1, 1, 240, 385);
            g.drawChars(charVector, 2, 1, 425, 202);
            g.drawChars(charVector, 3, 1, 49, 202);
            // Center dot
            g.drawLine(245, 195, 245, 195);
            // The ticks at north, south, west and east each run 10 px inward from the circle.
            g.drawLine(245, 20, 245, 30);
            g.drawLine(245, 370, 245, 360);
            g.drawLine(70, 195, 80, 195);
            g.drawLine(420, 195, 410, 195);

            // Tick marks on the diagonals
            int star_x = 245, star_y = 195;
            double pw = 175;
            double twoPi = 2 * Math.PI;
            double rads;
            // Angles here are in screen coordinates with y pointing down, so twoPi/8 is the
            // south-east diagonal. The odd multiples of 45 degrees cover the four diagonals, each
            // with a 10 px tick.
            rads = twoPi / 8;
            g.drawLine((int) (star_x + pw * Math.cos(rads)), (int) (star_y + pw * Math.sin(rads)),
                    (int) (star_x + (pw - 10) * Math.cos(rads)), (int) (star_y + (pw - 10) * Math.sin(rads)));
            rads = twoPi / 8 * 3;
            g.drawLine((int) (star_x + pw * Math.cos(rads)), (int) (star_y + pw * Math.sin(rads)),
                    (int) (star_x + (pw - 10) * Math.cos(rads)), (int) (star_y + (pw - 10) * Math.sin(rads)));
            rads = twoPi / 8 * 5;
            g.drawLine((int) (star_x + pw * Math.cos(rads)), (int) (star_y + pw * Math.sin(rads)),
                    (int) (star_x + (pw - 10) * Math.cos(rads)), (int) (star_y + (pw - 10) * Math.sin(rads)));
            rads = twoPi / 8 * 7;
            g.drawLine((int) (star_x + pw * Math.cos(rads)), (int) (star_y + pw * Math.sin(rads)),
                    (int) (star_x + (pw - 10) * Math.cos(rads)), (int) (star_y + (pw - 10) * Math.sin(rads)));

            // Create an arrow using polygon
            double angle = owner.dirChannelValue * (Math.PI / 180);
            int[] xpoints;
            int[] ypoints;
            int x1, x2, x3, x4, y1, y2, y3, y4;
            // Places the tip on the circle: sin(-a) and cos(-a) give x = 245 + 175 sin a and y =
            // 195 - 175 cos a. So 0 degrees points to (245,20) at N, and 90 degrees points to
            // (420,195) at E.
            x1 = (int) (star_x - pw * Math.sin(-1 * angle));
            y1 = (int) (star_y - pw * Math.cos(-1 * angle));
            // Places the tail point 21 px behind the centre, opposite the tip.
            x2 = (int) (star_x + 21 * Math.sin(-1 * angle));
            y2 = (int) (star_y + 21 * Math.cos(-1 * angle));
            // Places the side points 21 px from the centre at a-90 and a+90 degrees. For a=0 they
            // are (224,195) and (266,195), which makes the arrow 42 px wide.
            x3 = (int) (star_x - 21 * Math.sin(-1 * ((owner.dirChannelValue - 90) * (Math.PI / 180))));
            y3 = (int) (star_y - 21 * Math.cos(-1 * ((owner.dirChannelValue - 90) * (Math.PI / 180))));
            x4 = (int) (star_x - 21 * Math.sin(-1 * ((owner.dirChannelValue + 90) * (Math.PI / 180))));
            y4 = (int) (star_y - 21 * Math.cos(-1 * ((owner.dirChannelValue + 90) * (Math.PI / 180))));
            xpoints = new int[]{x2, x3, x1, x4, x2};
            ypoints = new int[]{y2, y3, y1, y4, y2};
            // Only the first four points are passed; fillPolygon closes the shape itself, so the
            // fifth entry that repeats x2,y2 is not drawn.
            g.fillPolygon(xpoints, ypoints, 4);

        }

        /**
         * super paints the component background first, then paint draws the compass over it.
         */
        public void paintComponent(Graphics g1) {
            super.paintComponent(g1);
            paint(g1);
        }
    }

    /**
     * Only appends to the queue, so the caller returns at once; the packet is processed later on
     * ArrivalThread.
     */
    void arrivals(SMARTSData data) {
        _dataVector.add(data);
    }

    /**
     * Acts only when Argv0 is OASIS and Argv1 is WFVUPDATE, compared case-insensitively. It
     * rereads the config, rebuilds _selectedUniqIds from CHANNELSELECT0 to CHANNELSELECT(count-1),
     * skipping missing keys, and empties the registry and packet table so both refill from later
     * arrivals.
     */
    void broadcasts(Parameters parm) {
        if (parm.getValue("Argv0", "none").equalsIgnoreCase("OASIS")) {
            if (parm.getValue("Argv1", "none").equalsIgnoreCase("WFVUPDATE")) {
                try {
                    // A failed read leaves the values already loaded in place and is not reported.
                    OASISGUI.wsCfg().read();
                } catch (IOException ex) {
                }
                _selectedChannels = null;
                _selectedUniqIds.clear();
                int chanCount = OASISGUI.wsCfg().getInt("CHANNELCOUNT", 0);
                if (chanCount > 0) {
                    for (int i = 0; i < chanCount; i++) {
                        String chanId = OASISGUI.wsCfg().getValue("CHANNELSELECT" + i);
                        if (chanId != null) {
                            _selectedUniqIds.add(chanId);
                        }
                    }
                }
                _allChannels.clear();
                _dataPackets = null;
            }
        }
    }

    /**
     * Runs on ArrivalThread for each queued packet. It first registers a channel it has not seen.
     * If the packet's id is the configured direction or speed channel, it then updates that
     * channel's window and derived value. Finally it requests a repaint.
     */
    void arrivalHandler(SMARTSData data) {
        String id = data.getUniqId();
        if (((OASISChannelInfo) (_allChannels.get(id))) == null) {
            // Builds the runtime parameter key by putting the digitizer id in place of $sta$ and
            // the channel number in place of $ch$. A channel with no Id entry is never registered,
            // but its packets can still feed the display below.
            String display = RuntimeParams.getParams().getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", data.getDigitizerId()), "ch", "" + data.getChNumber()));
            if (display != null) {
                int nChannels = RuntimeParams.getParams().getInt(data.getDigitizerId() + "." + "NPhysicalChannels", -1);
                // Registration also needs a positive NPhysicalChannels for the digitizer.
                // Otherwise the channel stays out of the registry and is looked up again on its
                // next packet.
                if (nChannels > 0) {
                    double fullscaleadc = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", data.getDigitizerId()), "ch", "" + data.getChNumber()), 8388608.);
                    double fullscale = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", data.getDigitizerId()), "ch", "" + data.getChNumber()), 2.5);
                    double sensitivity = RuntimeParams.getParams().getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", data.getDigitizerId()), "ch", "" + data.getChNumber()), 1.25);
                    OASISChannelInfo chan = new OASISChannelInfo();
                    chan._channelName = display;
                    chan._channelUniqID = id;
                    chan._channelFullScaleADC = fullscaleadc;
                    chan._channelFullScale = fullscale;
                    chan._channelSensitivity = sensitivity;
                    chan._channelSps = data.getSPS();
                    chan._digitizer = data.getDigitizerId();
                    chan._channelNumber = data.getChNumber();
                    // A channel number above the digitizer's channel count returns at once:
                    // nothing is registered, the display values are not updated and no repaint is
                    // requested for this packet.
                    if (data.getChNumber() > nChannels) {
                        return;
                    }
                    chan._channelType = 0;
                    _allChannels.put(id, chan);
                }
            }
        }
        // The direction and speed ids are read from the config on every packet, so a new pick
        // applies at the next arrival. A packet that matches the direction id is never tested
        // against the speed id.
        if (id.equals(OASISGUI.wsCfg().getValue("DIRECTIONCHANNELSELECT"))) {

            dirChVector.add(data);
            dirChannelName = OASISGUI.wsCfg().getValue("DIRECTIONCHANNELNAME");
            // One packet is added per call, so dropping the single oldest element keeps the window
            // at the configured number of packets once it has filled.
            if (dirChVector.size() > OASISGUI.wsCfg().getInt("DIRECTIONVECTORSIZE", 10)) {
                dirChVector.removeElementAt(0);
            }
            if (dirChVector.size() < OASISGUI.wsCfg().getInt("DIRECTIONVECTORSIZE", 10)) {
            }
            // Averages every sample in every retained packet, not the per-packet means: packets
            // {10,20,30} and {40,50,60} give 210/6 = 35. The sum is kept as a double, and the int
            // cast truncates the mean toward zero.
            double samplesSum = 0;
            int avg = 0;
            double samplesCount = 0;
            for (int i = 0; i < dirChVector.size(); i++) {
                SMARTSData cudaka = (SMARTSData) dirChVector.elementAt(i);
                int numSamples = cudaka.getNSamples();
                int csamples[] = cudaka.getSamples();
                for (int j = 0; j < numSamples; j++) {
                    samplesSum = samplesSum + (double) csamples[j];
                    samplesCount = samplesCount + 1.0;
                }
            }
            // If the window holds no samples, 0.0/0.0 is NaN, and casting NaN to int gives 0.
            avg = (int) (samplesSum / samplesCount);
            int pol = 1;
            if (dirPolarity == 0) {
                pol = -1;
            }
            // Example: avg 500, offset 20, scale 0.75 and polarity 1 give (500-20)*0.75 = 360, and
            // % 360 then gives 0. Java's % keeps the sign of the left operand, so -370 becomes
            // -10, which the canvas draws 10 degrees anticlockwise from north.
            dirChannelValue = pol * (avg - dirOffset) * _scaleFactor;
            dirChannelValue = dirChannelValue % 360.0;
        } else if (id.equals(OASISGUI.wsCfg().getValue("SPEEDCHANNELSELECT"))) {
            speedChVector.add(data);
            speedChannelName = OASISGUI.wsCfg().getValue("SPEEDCHANNELNAME");
            if (speedChVector.size() > OASISGUI.wsCfg().getInt("SPEEDVECTORSIZE", 10)) {
                speedChVector.removeElementAt(0);
            }
            if (speedChVector.size() < OASISGUI.wsCfg().getInt("SPEEDVECTORSIZE", 10)) {
            }
            double samplesSum = 0;
            int avg = 0;
            double samplesCount = 0;
            for (int i = 0; i < speedChVector.size(); i++) {
                SMARTSData cudaka = (SMARTSData) speedChVector.elementAt(i);
                int numSamples = cudaka.getNSamples();
                int csamples[] = cudaka.getSamples();
                for (int j = 0; j < numSamples; j++) {
                    samplesSum = samplesSum + (double) csamples[j];
                    samplesCount = samplesCount + 1.0;
                }
            }
            avg = (int) (samplesSum / samplesCount);
            int pol = 1;
            if (speedPolarity == 0) {
                pol = -1;
            }
            // Speed uses the same calibration but no modulo, rounded to two decimals. Example: avg
            // 1000, offset 0 and scale 0.0123 give 12.3 km/hr; 12.3*1000/3600 = 3.4166... rounds
            // to 3.42 m/s.
            speedChannelValue = pol * (avg - speedOffset) * _speedScaleFactor;
            speedChannelValue = Math.round(speedChannelValue * 100.0) / 100.0;
            speedMS = ((speedChannelValue * 1000.0) / 3600.0);
            speedMS = Math.round(speedMS * 100.0) / 100.0;
        }
        // Reached for every packet that does not leave early, including packets from channels that
        // are neither direction nor speed, so any such traffic requests a repaint.
        statusBar.setText("Acquiring data");
        _loadAndDisplayRequest = true;
    }

    synchronized void loadAndDisplayData() {
    }

    synchronized void setDisplayLimits() {
    }

    /**
     * Called from RepaintThread. It removes the label and canvas, builds new ones from the current
     * speed and direction values, and adds them back at PAGE_END and CENTER. revalidate then lays
     * out the new children.
     */
    synchronized void rePaintAll() {
        mainPanel.remove(spdChLabel);
        mainPanel.remove(canvas);
        spdChLabel = new JLabel();
        canvas = new MyCanvas(this);
        spdChLabel.setFont(new Font("Arial", Font.PLAIN, 20));
        spdChLabel.setText("Speed: " + speedChannelValue + " km/hr (" + speedMS + " m/s)");
        // The comparison is strict: with a limit of 10, a speed of 10.0 stays white and 10.01
        // turns red.
        if (speedChannelValue > speedLimit) {
            spdChLabel.setForeground(Color.red);
        } else {
            spdChLabel.setForeground(Color.white);
        }
        mainPanel.add(spdChLabel, BorderLayout.PAGE_END);
        mainPanel.add(canvas, BorderLayout.CENTER);
        mainPanel.repaint();
        mainPanel.revalidate();

    }

    /**
     * The dialog is modal, so setVisible blocks until it closes, and any settings applied by its
     * OK button are in place when this returns. This frame is passed as the dialog's owner, frame
     * and view.
     */
    void wizard_actionPerformed(ActionEvent e) {
        OASISWindSensorSetupDlg pmSetupDialog = new OASISWindSensorSetupDlg(this, this, this);
        pmSetupDialog.setModal(true);
        pmSetupDialog.setVisible(true);
    }

    /**
     * Accepts an integer of at least 1, stores it and writes DIRECTIONVECTORSIZE. A changed size
     * also discards the current direction window so the average restarts. Below 1 it shows an
     * error, returns false and keeps the old size.
     */
    boolean directionSeconds(String si) {
        boolean ret = true;
        int i = Misc.atoi(si);
        if (i >= 1) {
            if (i != dirVectorSize) {
                dirChVector = new Vector();
            }
            dirVectorSize = i;
            OASISGUI.wsCfg().setValue("DIRECTIONVECTORSIZE", "" + dirVectorSize);
            ret = true;
        } else {
            GUI.error("Direction Seconds parameter is too small (must be >= 1 seconds)");
            ret = false;
        }
        return (ret);
    }

    /**
     * Copies the combo index into dirPolarity when it differs, saves it and informs the user;
     * index 0, "True", means negate.
     */
    void directionPolarity(LabeledChoiceField field) {
        if (dirPolarity != field.getComboBox().getSelectedIndex()) {
            dirPolarity = field.getComboBox().getSelectedIndex();
            OASISGUI.wsCfg().setValue("DIRECTIONPOLARITY", "" + dirPolarity);
            GUI.info("Direction polarity changed.  Reselect channels to apply.");
        }

    }

    /**
     * Accepts any value of 0 or more, where 0 makes every direction 0; a negative value is
     * rejected with an error and false is returned.
     */
    boolean directionScalingFactor(String s) {
        boolean ret = true;
        double i = Misc.atod(s);
        if (i >= 0.000) {
            _scaleFactor = i;
            OASISGUI.wsCfg().setValue("DIRECTIONSCALEFACTOR", _scaleFactor + "");
            ret = true;
        } else {
            GUI.error("Direction scale factor incorrect.  Must be > 0 ");
            ret = false;
        }
        return (ret);
    }

    /**
     * Never rejects input: the integer parsed by Misc.atoi goes through a double and back to int,
     * and it is saved as DIRECTIONOFFSET.
     */
    boolean directionOffset(String s) {
        boolean ret = true;
        double i = Misc.atoi(s);
        dirOffset = (int) i;
        OASISGUI.wsCfg().setValue("DIRECTIONOFFSET", dirOffset + "");
        ret = true;
        return (ret);
    }

    /**
     * Follows the same rule as directionSeconds, for the speed window and SPEEDVECTORSIZE.
     */
    boolean speedSeconds(String si) {
        boolean ret = true;
        int i = Misc.atoi(si);
        if (i >= 1) {
            if (i != speedVectorSize) {
                speedChVector = new Vector();
            }
            speedVectorSize = i;
            OASISGUI.wsCfg().setValue("SPEEDVECTORSIZE", "" + speedVectorSize);
            ret = true;
        } else {
            GUI.error("Speed Seconds parameter is too small (must be >= 1 seconds)");
            ret = false;
        }
        return (ret);
    }

    /**
     * Stores and saves the speed polarity when the combo index changed, then informs the user;
     * index 0 negates.
     */
    void setSpeedPolarity(LabeledChoiceField field) {
        if (speedPolarity != field.getComboBox().getSelectedIndex()) {
            speedPolarity = field.getComboBox().getSelectedIndex();
            OASISGUI.wsCfg().setValue("SPEEDPOLARITY", "" + speedPolarity);
            GUI.info("Speed polarity changed.  Reselect channels to apply.");
        }
    }

    /**
     * Accepts values of 0 or more as the speed multiplier and rejects negatives, like
     * directionScalingFactor.
     */
    boolean setSpdScalingFactor(String s) {
        boolean ret = true;
        double i = Misc.atod(s);
        if (i >= 0.000) {
            _speedScaleFactor = i;
            OASISGUI.wsCfg().setValue("SPEEDSCALEFACTOR", _speedScaleFactor + "");
            ret = true;
        } else {
            GUI.error("Speed scale factor incorrect.  Must be > 0 ");
            ret = false;
        }
        return (ret);
    }

    /**
     * Never rejects input: saves the parsed integer as SPEEDOFFSET.
     */
    boolean setSpeedOffset(String s) {
        boolean ret = true;
        double i = Misc.atoi(s);
        speedOffset = (int) i;
        OASISGUI.wsCfg().setValue("SPEEDOFFSET", speedOffset + "");
        ret = true;
        return (ret);
    }

    /**
     * Never rejects input: saves the parsed integer as SPEEDLIMIT, the threshold rePaintAll uses
     * for the red label.
     */
    boolean setSpeedLimit(String s) {
        boolean ret = true;
        double i = Misc.atoi(s);
        speedLimit = (int) i;
        OASISGUI.wsCfg().setValue("SPEEDLIMIT", speedLimit + "");
        ret = true;
        return (ret);
    }

    /**
     * Accepts a value of 5 or more and writes PMDURATION; smaller values show an error and return
     * false.
     */
    boolean setTraceDuration(String si) {
        boolean ret = true;
        int i = Misc.atoi(si);
        if (i >= 5) {
            _traceDuration = i;
            OASISGUI.wsCfg().setValue("PMDURATION", "" + _traceDuration);
            ret = true;
        } else {
            GUI.error("Trace duration is too small (must be >= 5 seconds)");
            ret = false;
        }
        return (ret);
    }

    /**
     * Accepts any non-negative value, including 0, and writes PMDISPLAY; negative values are
     * rejected.
     */
    boolean setPMDisplay(String st) {
        boolean ret = true;
        double s = Misc.atod(st);
        if (s >= 0) {
            _pmDisplay = s;
            OASISGUI.wsCfg().setValue("PMDISPLAY", "" + _pmDisplay);
            ret = true;
        } else {
            GUI.error("Particle motion display range is too small (must be >= 0.001)");
            ret = false;
        }

        return ret;
    }

    /**
     * Accepts any non-negative value and writes PMLIMIT; negative values are rejected.
     */
    boolean setPMLimit(String st) {
        boolean ret = true;
        double s = Misc.atod(st);
        if (s >= 0) {
            _pmLimit = s;
            OASISGUI.wsCfg().setValue("PMLIMIT", "" + _pmLimit);
            ret = true;
        } else {
            GUI.error("Particle motion limit is too small (must be >= 0)");
            ret = false;
        }

        return ret;
    }

    /**
     * Picker for the speed channel. It needs at least one registered channel. It copies the
     * registry into four parallel arrays, sorts them, shows the names for selection and stores the
     * match as SPEEDCHANNELSELECT and SPEEDCHANNELNAME.
     */
    void multich2_actionPerformed(ActionEvent e) {
        if (_allChannels.size() <= 0) {
            GUI.error("No channels are yet available for selection!");
            return;
        }
        int boo = 0;
        String[] names = new String[_allChannels.size()];
        int[] number = new int[_allChannels.size()];
        int[] type = new int[_allChannels.size()];
        String[] digitizer = new String[_allChannels.size()];
        Enumeration en = _allChannels.elements();
        while (en.hasMoreElements()) {
            OASISChannelInfo h = (OASISChannelInfo) en.nextElement();
            names[boo] = h._channelName;
            number[boo] = h._channelNumber;
            type[boo] = h._channelType;
            digitizer[boo] = h._digitizer;
            boo++;
        }
        // Swaps one out-of-order pair, then restarts from the first pair, and ends when a full
        // pass finds nothing to swap. With _sorting 0 the order is digitizer id then channel
        // number; otherwise it is display name. All four arrays swap together so each index keeps
        // describing one channel.
        boolean swap = true;
        while (swap) {
            swap = false;
            for (int b = 0; b < number.length - 1; b++) {
                if (_sorting == 0) {
                    if (digitizer[b].compareTo(digitizer[b + 1]) > 0
                            || (digitizer[b].compareTo(digitizer[b + 1]) == 0 && number[b] > number[b + 1])) {
                        swap = true;
                    }
                } else {
                    if (names[b].compareTo(names[b + 1]) > 0) {
                        swap = true;
                    }
                }
                if (swap) {
                    int toto = number[b];
                    int toti = type[b];
                    String tots = names[b];
                    String some = digitizer[b];
                    number[b] = number[b + 1];
                    type[b] = type[b + 1];
                    names[b] = names[b + 1];
                    digitizer[b] = digitizer[b + 1];
                    number[b + 1] = toto;
                    type[b + 1] = toti;
                    names[b + 1] = tots;
                    digitizer[b + 1] = some;
                    swap = true;
                    break;
                }
            }
        }
        // Only the names reach the dialog, so the loop below maps each selection back by name. Two
        // channels with the same display name resolve to whichever the Hashtable enumeration
        // yields first.
        StringSelectDialog stringdialog = new StringSelectDialog(this, "Select Speed channel", "Channels", names);
        if (stringdialog.getSelections() != null) {
            String[] r = stringdialog.getSelections();
            // Pausing waits until any packet being handled has finished, so arrivalHandler is not
            // running while the registry is read and cleared; pause(false) then lets the queue
            // resume.
            _arrivalThread.pause(true);
            int selectedCount = 0;
            _selectedChannels = null;
            _selectedUniqIds.clear();
            // Each selected name is matched case-insensitively. With several selections the config
            // keeps only the last match, while _selectedUniqIds and CHANNELCOUNT record all of
            // them.
            for (int i = 0; i < r.length; i++) {
                Enumeration e2 = _allChannels.elements();
                while (e2.hasMoreElements()) {
                    OASISChannelInfo thischan = (OASISChannelInfo) e2.nextElement();
                    if (r[i].equalsIgnoreCase(thischan._channelName)) {
                        _selectedUniqIds.add(thischan._channelUniqID);
                        OASISGUI.wsCfg().setValue("SPEEDCHANNELSELECT", thischan._channelUniqID);
                        OASISGUI.wsCfg().setValue("SPEEDCHANNELNAME", thischan._channelName);
                        speedChannelName = thischan._channelName;
                        selectedCount++;
                        break;
                    }
                }
            }
            OASISGUI.wsCfg().setValue("CHANNELCOUNT", selectedCount + "");
            // After the registry is emptied, the next pick lists only channels that send packets
            // after this point. The new speedChVector restarts the speed average on the chosen
            // channel.
            _allChannels.clear();
            _dataPackets = null;
            speedChVector = new Vector();
            _arrivalThread.pause(false);
        }
    }

    /**
     * Picker for the direction channel, with the same sort and name matching as
     * multich2_actionPerformed. It writes DIRECTIONCHANNELSELECT and DIRECTIONCHANNELNAME and
     * resets dirChVector.
     */
    void multich_actionPerformed(ActionEvent e) {
        if (_allChannels.size() <= 0) {
            GUI.error("No channels are yet available for selection!");
            return;
        }
        int boo = 0;
        String[] names = new String[_allChannels.size()];
        int[] number = new int[_allChannels.size()];
        int[] type = new int[_allChannels.size()];
        String[] digitizer = new String[_allChannels.size()];
        Enumeration en = _allChannels.elements();
        while (en.hasMoreElements()) {
            OASISChannelInfo h = (OASISChannelInfo) en.nextElement();
            names[boo] = h._channelName;
            number[boo] = h._channelNumber;
            type[boo] = h._channelType;
            digitizer[boo] = h._digitizer;
            boo++;
        }
        boolean swap = true;
        while (swap) {
            swap = false;
            for (int b = 0; b < number.length - 1; b++) {
                if (_sorting == 0) {
                    if (digitizer[b].compareTo(digitizer[b + 1]) > 0
                            || (digitizer[b].compareTo(digitizer[b + 1]) == 0 && number[b] > number[b + 1])) {
                        swap = true;
                    }
                } else {
                    if (names[b].compareTo(names[b + 1]) > 0) {
                        swap = true;
                    }
                }
                if (swap) {
                    int toto = number[b];
                    int toti = type[b];
                    String tots = names[b];
                    String some = digitizer[b];
                    number[b] = number[b + 1];
                    type[b] = type[b + 1];
                    names[b] = names[b + 1];
                    digitizer[b] = digitizer[b + 1];
                    number[b + 1] = toto;
                    type[b + 1] = toti;
                    names[b + 1] = tots;
                    digitizer[b + 1] = some;
                    swap = true;
                    break;
                }
            }
        }
        StringSelectDialog stringdialog = new StringSelectDialog(this, "Select Direction channel", "Channels", names);
        if (stringdialog.getSelections() != null) {
            String[] r = stringdialog.getSelections();
            _arrivalThread.pause(true);
            int selectedCount = 0;
            _selectedChannels = null;
            _selectedUniqIds.clear();
            for (int i = 0; i < r.length; i++) {
                Enumeration e2 = _allChannels.elements();
                while (e2.hasMoreElements()) {
                    OASISChannelInfo thischan = (OASISChannelInfo) e2.nextElement();
                    if (r[i].equalsIgnoreCase(thischan._channelName)) {
                        _selectedUniqIds.add(thischan._channelUniqID);
                        OASISGUI.wsCfg().setValue("DIRECTIONCHANNELSELECT", thischan._channelUniqID);
                        OASISGUI.wsCfg().setValue("DIRECTIONCHANNELNAME", thischan._channelName);
                        dirChannelName = thischan._channelName;
                        selectedCount++;
                        break;
                    }
                }
            }
            OASISGUI.wsCfg().setValue("CHANNELCOUNT", selectedCount + "");
            _allChannels.clear();
            _dataPackets = null;
            dirChVector = new Vector();
            _arrivalThread.pause(false);
        }
    }

    /**
     * Stops both threads, where the arrival thread's shutdown first waits for any packet in
     * progress. It clears _wf._pm when a waveform dialog is linked, then disposes the frame.
     */
    void exit_actionPerformed(ActionEvent e) {
        _arrivalThread.shutdown();
        _repaintThread.shutdown();
        if (_wf != null) {
            _wf._pm = null;
        }
        dispose();
    }

    /**
     * Used by the setup dialog's combo listener: it saves the new polarity only when it differs
     * and shows no message.
     */
    void dirPolarity_actionPerformed(LabeledChoiceField field) {
        if (dirPolarity != field.getComboBox().getSelectedIndex()) {
            dirPolarity = field.getComboBox().getSelectedIndex();
            OASISGUI.wsCfg().setValue("DIRECTIONPOLARITY", "" + dirPolarity);
        }
    }

    void spdPolarity_actionPerformed(LabeledChoiceField field) {
        if (speedPolarity != field.getComboBox().getSelectedIndex()) {
            speedPolarity = field.getComboBox().getSelectedIndex();
            OASISGUI.wsCfg().setValue("SPEEDPOLARITY", "" + speedPolarity);
        }

    }

    /**
     * super runs first so the frame's normal close handling happens. On WINDOW_CLOSING it then
     * stops both threads, clears _wf._pm, tells the parent through setWindSensor(null) and
     * disposes.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            if (_arrivalThread != null) {
                _arrivalThread.shutdown();
            }
            if (_repaintThread != null) {
                _repaintThread.shutdown();
            }
            if (_wf != null) {
                _wf._pm = null;
            }
            _parent.setWindSensor(null);
            dispose();
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the inline icon lookup in jbInit
     * needs no checked exception handling.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Settings dialog for both channels, with text fields filled from the frame's current values.
     * The polarity combos apply at once through their listeners; the text fields apply only when
     * OK is pressed.
     */
    static class OASISWindSensorSetupDlg extends JDialog {

        JPanel panel1;
        JPanel panel2;
        JPanel insetsPanel1;
        JPanel insetsPanel2;
        JButton closeButton;
        LabeledTextField directionSize;
        LabeledTextField speedsize;
        LabeledChoiceField directionPolarity;
        LabeledChoiceField spdPolarity;
        LabeledTextField _scFactor;
        LabeledTextField _speedScFactor;
        LabeledTextField directionOffset;
        LabeledTextField spdOffset;
        LabeledTextField spdLimit;
        LabeledTextField directionInvert;
        LabeledTextField speedInversion;
        BorderLayout borderLayout1;
        BorderLayout borderLayout2;
        FlowLayout flowLayout1;
        FlowLayout flowLayout2;
        GridLayout gridLayout1;
        OASISWindSensorDlg _fview = null;
        private final OASISWindSensorDlg owner;

        /**
         * When opened from wizard_actionPerformed, owner and fview are the same frame: owner
         * supplies the channel names and _fview every other value. Most fields built here are
         * rebuilt with labels in jbInit, and pack then sizes the dialog.
         */
        public OASISWindSensorSetupDlg(OASISWindSensorDlg parent, Frame frame, OASISWindSensorDlg fview) {
            super(frame);
            owner = parent;
            panel1 = new JPanel();
            panel2 = new JPanel();
            insetsPanel1 = new JPanel();
            insetsPanel2 = new JPanel();
            closeButton = new JButton();
            directionSize = new LabeledTextField();
            speedsize = new LabeledTextField();
            directionPolarity = new LabeledChoiceField();
            spdPolarity = new LabeledChoiceField();
            _scFactor = new LabeledTextField();
            _speedScFactor = new LabeledTextField();
            directionOffset = new LabeledTextField();
            spdOffset = new LabeledTextField();
            spdLimit = new LabeledTextField();
            directionInvert = new LabeledTextField();
            speedInversion = new LabeledTextField();
            borderLayout1 = new BorderLayout();
            borderLayout2 = new BorderLayout();
            flowLayout1 = new FlowLayout();
            flowLayout2 = new FlowLayout();
            gridLayout1 = new GridLayout();
            _fview = null;
            _fview = fview;
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            try {
                jbInit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pack();
        }

        /**
         * Centres the dialog over the frame before showing it.
         */
        public void setVisible(boolean b) {
            GUI.centerComponent(this, _fview);
            super.setVisible(b);
        }

        private void jbInit() throws Exception {
            setTitle("Wind Sensor Setup");
            setResizable(true);
            directionSize = new LabeledTextField("Direction Channel Seconds:", "" + _fview.dirVectorSize, true, null);
            directionSize.setToolTipText("Number of seconds of Direction channel data to compute");
            speedsize = new LabeledTextField("Speed Channel Seconds:", "" + _fview.speedVectorSize, true, null);
            speedsize.setToolTipText("Number of seconds of speed channel data to compute");
            // Selecting index 0, "True", stores polarity 0, which arrivalHandler treats as negate.
            String[] invPol = {"True", "False"};
            directionPolarity = new LabeledChoiceField("Direction Polarity:", invPol, false, null, false);
            // The listener is added before setSelectedIndex. Any event that fires then reaches
            // dirPolarity_actionPerformed with an index equal to dirPolarity, so nothing is
            // written.
            directionPolarity.getComboBox().addActionListener(new WindSensorDlg_dirPolarity_actionAdapter(_fview));
            directionPolarity.setToolTipText("Direction Polarity");
            directionPolarity.getComboBox().setSelectedIndex(_fview.dirPolarity);
            spdPolarity = new LabeledChoiceField("Speed Polarity:", invPol, false, null, false);
            spdPolarity.getComboBox().addActionListener(new WindSensorDlg_spdPolarity_actionAdapter(_fview));
            spdPolarity.setToolTipText("Speed Polarity");
            spdPolarity.getComboBox().setSelectedIndex(_fview.speedPolarity);
            _scFactor = new LabeledTextField("Direction Scaling Factor:", "" + _fview._scaleFactor, true, null);
            _scFactor.setToolTipText("Direction Scaling Factor");
            _speedScFactor = new LabeledTextField("Speed Scale Factor:", "" + _fview._speedScaleFactor, true, null);
            _speedScFactor.setToolTipText("Speed Channel Scaling Factor");
            directionOffset = new LabeledTextField("Direction Offset:", "" + _fview.dirOffset, true, null);
            directionOffset.setToolTipText("Direction Offset");
            spdOffset = new LabeledTextField("Speed Offset:", "" + _fview.speedOffset, true, null);
            spdOffset.setToolTipText("Speed Channel Offset");
            spdLimit = new LabeledTextField("Speed Limit:", "" + _fview.speedLimit, true, null);
            spdLimit.setToolTipText("Speed Channel Limit");
            panel1.setLayout(borderLayout1);
            panel2.setLayout(borderLayout2);
            insetsPanel1.setLayout(flowLayout1);
            // Ten rows hold the nine fields plus the channel-name label.
            gridLayout1.setRows(10);
            gridLayout1.setColumns(1);
            insetsPanel2.setLayout(gridLayout1);
            insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
            closeButton.addActionListener(new OASISWindSensorDlg.OASISWindSensorSetupDlg.PMSetupDlg_close_actionAdapter(this));
            closeButton.setText("OK");
            getContentPane().add(panel1, null);
            insetsPanel2.add(directionSize);
            insetsPanel2.add(directionPolarity);
            insetsPanel2.add(_scFactor);
            insetsPanel2.add(directionOffset);
            insetsPanel2.add(speedsize);
            insetsPanel2.add(spdPolarity);
            insetsPanel2.add(_speedScFactor);
            insetsPanel2.add(spdOffset);
            insetsPanel2.add(spdLimit);
            // The label text is fixed when the dialog is built; a channel picked while it is open
            // does not change it.
            insetsPanel2.add(new JLabel("Direction Channel: " + owner.dirChannelName + "  Speed Channel: " + owner.speedChannelName));
            panel2.add(insetsPanel2, BorderLayout.CENTER);
            insetsPanel1.add(closeButton, null);
            panel1.add(insetsPanel1, BorderLayout.SOUTH);
            panel1.add(panel2, BorderLayout.NORTH);
        }

        /**
         * Only directionSeconds, speedSeconds and the two scale-factor setters can return false.
         * Values applied before a rejected one stay applied: a speed seconds entry that parses
         * below 1 keeps the new direction seconds, but the scale factors, offsets and limit are
         * not applied.
         */
        void close_actionPerformed(ActionEvent e) {
            // stops applying the remaining settings at the first rejected one
            if (_fview.directionSeconds(directionSize.getText())
                    && _fview.speedSeconds(speedsize.getText())
                    && _fview.directionScalingFactor(_scFactor.getText())
                    && _fview.setSpdScalingFactor(_speedScFactor.getText())
                    && _fview.directionOffset(directionOffset.getText())
                    && _fview.setSpeedOffset(spdOffset.getText())
                    && _fview.setSpeedLimit(spdLimit.getText())) {
                dispose();
            }
            dispose();
        }

        /**
         * Closing the window discards edits in the text fields, but polarity changes already
         * applied by the combos remain.
         */
        protected void processWindowEvent(WindowEvent e) {
            super.processWindowEvent(e);
            if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                dispose();
            }
        }

        /**
         * Forwards the OK button's event to close_actionPerformed of the dialog it was given.
         */
        class PMSetupDlg_close_actionAdapter implements ActionListener {

            OASISWindSensorSetupDlg adaptee;

            PMSetupDlg_close_actionAdapter(OASISWindSensorSetupDlg adaptee) {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent e) {
                adaptee.close_actionPerformed(e);
            }
        }

        class WindSensorDlg_dirPolarity_actionAdapter implements ActionListener {

            OASISWindSensorDlg adaptee;

            WindSensorDlg_dirPolarity_actionAdapter(OASISWindSensorDlg adaptee) {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent e) {
                // OASISWindSensorSetupDlg.this passes the enclosing dialog's combo, so the frame
                // reads the index from the field that fired.
                adaptee.dirPolarity_actionPerformed(OASISWindSensorSetupDlg.this.directionPolarity);
            }
        }

        class WindSensorDlg_spdPolarity_actionAdapter implements ActionListener {

            OASISWindSensorDlg adaptee;

            WindSensorDlg_spdPolarity_actionAdapter(OASISWindSensorDlg adaptee) {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent e) {
                // Passes the enclosing dialog's speed combo to the frame.
                adaptee.spdPolarity_actionPerformed(OASISWindSensorSetupDlg.this.spdPolarity);
            }
        }
    }

    /**
     * Forwards Setup actions from both the menu and the toolbar to wizard_actionPerformed.
     */
    class PMDlg_wizard_actionAdapter implements ActionListener {

        OASISWindSensorDlg adaptee;

        PMDlg_wizard_actionAdapter(OASISWindSensorDlg adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.wizard_actionPerformed(e);
        }
    }

    /**
     * Forwards the speed channel selection to multich2_actionPerformed.
     */
    class WindSensor_ch2_actionAdapter implements ActionListener {

        OASISWindSensorDlg adaptee;

        WindSensor_ch2_actionAdapter(OASISWindSensorDlg adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multich2_actionPerformed(e);
        }
    }

    /**
     * Forwards the direction channel selection to multich_actionPerformed.
     */
    class WindSensor_ch_actionAdapter implements ActionListener {

        OASISWindSensorDlg adaptee;

        WindSensor_ch_actionAdapter(OASISWindSensorDlg adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multich_actionPerformed(e);
        }
    }

    /**
     * Forwards to the direction picker, the same target as WindSensor_ch_actionAdapter.
     */
    class PMDlg_multich_actionAdapter implements ActionListener {

        OASISWindSensorDlg adaptee;

        PMDlg_multich_actionAdapter(OASISWindSensorDlg adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multich_actionPerformed(e);
        }
    }

    class PMDlg_exit_actionAdapter implements ActionListener {

        OASISWindSensorDlg adaptee;

        PMDlg_exit_actionAdapter(OASISWindSensorDlg adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.exit_actionPerformed(e);
        }
    }

    /**
     * Panel that paints its default background and then a red 30x40 outline at (100,10).
     */
    public static class WindSensorPanel extends JPanel {
        private final OASISWindSensorDlg owner;

        public WindSensorPanel(OASISWindSensorDlg parent) {
            super();
            owner = parent;
        }

        public void paintComponent(Graphics g1) {
            super.paintComponent(g1);
            g1.setColor(Color.red);
            g1.drawRect(100, 10, 30, 40);
        }

        /**
         * The void return type makes this an ordinary method with an empty body, not a
         * constructor.
         */
        public void WindSensorPanel() {
        }
    }

    /**
     * Consumer of _dataVector: it handles the head packet through arrivalHandler, then removes it.
     * When paused or empty it wakes any waiters on _sync and sleeps one second. _busy is true only
     * while arrivalHandler runs, and pause and shutdown poll it.
     */
    protected static class ArrivalThread extends Thread {
        private boolean _terminate;
        private boolean _pause;
        private Object _sync;
        private boolean _busy;
        private final OASISWindSensorDlg owner;

        protected ArrivalThread(OASISWindSensorDlg parent) {
            super();
            owner = parent;
            _terminate = false;
            _pause = false;
            _sync = new Object();
            _busy = false;
        }

        /**
         * Sets the terminate flag and waits in 1 s steps until no packet is in progress. It then
         * interrupts the thread so a sleeping run ends at once through its exception handler
         * instead of after the sleep.
         */
        public void shutdown() {
            _terminate = true;
            while (_busy) {
                Misc.sleep(1000);
            }
            this.interrupt();
        }

        /**
         * pause(true) returns only after the packet in progress is done; pause(false) returns at
         * once.
         */
        public void pause(boolean pause_request) {
            _pause = pause_request;
            if (_pause) {
                while (_busy) {
                    Misc.sleep(1000);
                }
            }
        }

        public void run() {
            SMARTSData data;
            try {
                while (_terminate == false) {
                    // The packet stays in the queue while it is handled, so appends from arrivals
                    // at the tail don't move it; it is removed from index 0 afterwards.
                    if ((!_pause) && (owner._dataVector.size() > 0)) {
                        data = (SMARTSData) owner._dataVector.elementAt(0);
                        _busy = true;

                        owner.arrivalHandler(data);

                        _busy = false;
                        owner._dataVector.removeElementAt(0);
                    } else {
                        synchronized (_sync) {
                            _sync.notifyAll();
                        }
                        sleep(1000);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop, whether the interrupt from shutdown or a failure
                // inside arrivalHandler. Clearing _busy keeps the waits in pause and shutdown from
                // looping forever.
                _busy = false;
            }
            synchronized (_sync) {
                _sync.notifyAll();
            }
        }
    }

    /**
     * Checks the repaint flag every 900 ms; when it is set, rebuilds the display and then clears
     * the flag. The interrupt from shutdown ends the loop through the exception, which is ignored.
     */
    protected static class RepaintThread extends Thread {
        private boolean _terminate;
        private final OASISWindSensorDlg owner;

        protected RepaintThread(OASISWindSensorDlg parent) {
            super();
            owner = parent;
            _terminate = false;
        }

        public void shutdown() {
            _terminate = true;
            this.interrupt();
        }

        public void run() {
            try {
                while (_terminate == false) {
                    if (owner._loadAndDisplayRequest == true) {
                        owner.rePaintAll();
                        owner._loadAndDisplayRequest = false;
                    }
                    sleep(900);
                }
            } catch (Exception e) {
            }
        }
    }
}
