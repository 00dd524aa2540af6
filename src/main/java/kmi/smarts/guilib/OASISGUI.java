/*
 * Builds the OASIS console window and keeps the shared state that its worker and child windows
 * read through the accessors. The constructor loads the parameter columns from cfg(), builds the
 * menu and panes, lays out the table and starts the status worker last. arrivals() records when
 * each digitizer source last sent data, in _sources and _arrivalTimes, before forwarding the data
 * to whichever windows are open. checkForNewDigitizers() turns those sources into table rows.
 * broadcasts() tracks the alarm level and the contributing channels, then forwards to the windows.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * The OASIS building-monitoring console, opened by the OASIS module: the event and data status,
 * a table of the digitizers with their status parameters (kept up to date by
 * OASISStatusUpdateWorker), the system log, and a menu that opens the building, waveform, wind
 * sensor, digitizer configuration and data extraction windows. Its settings are
 * ~/OASISGUI.cfg; the windows keep theirs in the other preference files it holds for them.
 */
public class OASISGUI extends JFrame
{
  /**
   * _cfg is loaded on first use by cfg(); the other three stay null until set through their
   * setters.
   */
  static ConfigFile _cfg = null;
  static ConfigFile _bldgCfg = null;
  static ConfigFile _wfCfg = null;
  static ConfigFile _wsCfg = null;

  /**
   * These stay null until the View menu first opens them and are kept afterwards, so reopening
   * shows the same window; arrivals() and broadcasts() forward only to non-null ones.
   */
  OASISBuildingDlg _building = null;
  OASISWaveformDlg _waveforms = null;
  OASISWindSensorDlg _windSensor = null;
  OASISStatusUpdateWorker _worker = null;

  /**
   * _contributors maps a channel uniq id to its highest level. _triggeredChannels holds one
   * "uniq=level" string per contributor, and broadcasts() keeps the two in step.
   */
  Hashtable _relatives = new Hashtable();
  Hashtable _contributors = new Hashtable();
  Vector _triggeredChannels = new Vector();
  /**
   * _srcList, _digList and _nameList are parallel: index i of each is row i of the table. _digList
   * is always "dig1" here.
   */
  Vector _srcList = new Vector();
  Vector _digList = new Vector();
  Vector _nameList = new Vector();
  Vector _parameters = null;
  /**
   * _sources and _arrivalTimes are parallel, in order of first data. _sources can hold sources
   * that have no table row until checkForNewDigitizers() runs.
   */
  Vector _sources = new Vector();
  long[] _arrivalTimes = new long[0];
  /**
   * The highest level since the last AlarmReset; only AlarmReset lowers it.
   */
  int _triggerLevel = 0;

  Color _activityColor = Color.green;
  Color _statusColor = Color.green;
  JTextArea _systemActivity = new JTextArea(" System ", 1, 8);
  JTextArea _log = new JTextArea(8, 60);
  JPanel _statusPane = new JPanel(new GridLayout(1, 4, 8, 0));
  LabeledTextField _lastDataTime = new LabeledTextField("Data Time (UTC)", "None", false, null, true);
  LabeledTextField _eventCount = new LabeledTextField("Event Count", "0", false, null, true);
  LabeledTextField _lastEvent = new LabeledTextField("Last Event", "None", false, null, true);
  ActivityTable _digitizerActivity = new ActivityTable();

  public OASISGUI()
  {
    super("OASIS");
    // This must run before updateDisplayOrganization() at the end of the constructor, because the
    // table columns come from _parameters.
    loadParameters();
    JMenuBar menuBar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.add(item("Exit", e -> close()));
    JMenu view = new JMenu("View");
    view.add(item("Building", e -> {
      if (_building == null)
        _building = new OASISBuildingDlg(this);
      _building.setVisible(true);
      _building.toFront();
    }));
    view.add(item("Waveforms", e -> {
      if (_waveforms == null)
        _waveforms = new OASISWaveformDlg(this);
      _waveforms.setVisible(true);
      _waveforms.toFront();
    }));
    view.add(item("Wind Sensor", e -> {
      if (_windSensor == null)
        _windSensor = new OASISWindSensorDlg(this);
      _windSensor.setVisible(true);
      _windSensor.toFront();
    }));
    JMenu setup = new JMenu("Setup");
    setup.add(item("Digitizer Parameters", e -> new OASISDigitizerConfigDlg(this).setVisible(true)));
    setup.add(item("Data Extraction", e -> new OASISDataExtractDlg(this).setVisible(true)));
    JMenu reset = new JMenu("Reset");
    // _worker is read when the item is clicked; by then the constructor has assigned it.
    reset.add(item("Event Count", e -> _worker.eventReset()));
    reset.add(item("Alarm", e -> _worker.alarmReset()));
    menuBar.add(file);
    menuBar.add(view);
    menuBar.add(setup);
    menuBar.add(reset);
    setJMenuBar(menuBar);

    _systemActivity.setEditable(false);
    _systemActivity.setFont(new Font("Dialog", Font.BOLD, 16));
    _systemActivity.setBackground(_statusColor);
    _statusPane.add(_systemActivity);
    _statusPane.add(_lastDataTime);
    _statusPane.add(_eventCount);
    _statusPane.add(_lastEvent);
    _log.setEditable(false);
    getContentPane().add(_statusPane, BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(_digitizerActivity), BorderLayout.CENTER);
    getContentPane().add(new JScrollPane(_log), BorderLayout.SOUTH);
    // This first layout has the fixed and enabled parameter columns but no rows, since _srcList is
    // still empty.
    updateDisplayOrganization();
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        close();
      }
    });
    // Closing goes through the listener's close(), so the worker is interrupted and the child
    // windows are disposed instead of the frame just being hidden.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    pack();
    // The worker starts last, once the table and fields it updates exist.
    _worker = new OASISStatusUpdateWorker(this);
    _worker.start();
    systemLog("OASIS started");
  }

  private static JMenuItem item(String text, java.awt.event.ActionListener action)
  {
    JMenuItem item = new JMenuItem(text);
    item.addActionListener(action);
    return item;
  }

  /** The console's own settings, ~/OASISGUI.cfg, read on first use. */
  public static synchronized ConfigFile cfg()
  {
    // Only the first call reads the file. The method is synchronized so concurrent first callers
    // share one instance.
    if (_cfg == null)
    {
      _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "OASISGUI.cfg");
      try
      {
        // If the file is missing or unreadable, _cfg stays empty and every getter returns its
        // default.
        _cfg.read();
      }
      catch (IOException e)
      {
        // a new file is written on the first change
      }
    }
    return _cfg;
  }

  public static ConfigFile bldgCfg() { return _bldgCfg; }
  public static void setBldgCfg(ConfigFile cfg) { _bldgCfg = cfg; }
  public static ConfigFile wfCfg() { return _wfCfg; }
  public static void setWfCfg(ConfigFile cfg) { _wfCfg = cfg; }
  public static ConfigFile wsCfg() { return _wsCfg; }
  public static void setWsCfg(ConfigFile cfg) { _wsCfg = cfg; }

  public OASISBuildingDlg building() { return _building; }
  public void setBuilding(OASISBuildingDlg building) { _building = building; }
  public void setWaveforms(OASISWaveformDlg waveforms) { _waveforms = waveforms; }
  public void setWindSensor(OASISWindSensorDlg windSensor) { _windSensor = windSensor; }
  public Hashtable relatives() { return _relatives; }
  public void setRelatives(Hashtable relatives) { _relatives = relatives; }
  public Hashtable contributors() { return _contributors; }
  public Vector triggeredChannels() { return _triggeredChannels; }
  public Vector srcList() { return _srcList; }
  public Vector digList() { return _digList; }
  public Vector nameList() { return _nameList; }
  public Vector parameters() { return _parameters; }
  public void setParameters(Vector parameters) { _parameters = parameters; }
  public int nSources() { return _sources.size(); }
  public int nDigitizers() { return _srcList.size(); }
  public long[] arrivalTimes() { return _arrivalTimes; }
  public int triggerLevel() { return _triggerLevel; }
  public Color activityColor() { return _activityColor; }
  public void setActivityColor(Color c) { _activityColor = c; }
  public Color statusColor() { return _statusColor; }
  public void setStatusColor(Color c) { _statusColor = c; }
  public JTextArea systemActivity() { return _systemActivity; }
  public JPanel statusPane() { return _statusPane; }
  public LabeledTextField lastDataTime() { return _lastDataTime; }
  public LabeledTextField eventCount() { return _eventCount; }
  public LabeledTextField lastEvent() { return _lastEvent; }
  public ActivityTable digitizerActivity() { return _digitizerActivity; }

  /** Minutes between the digitizer status lines in the log (LogInterval, default 60). */
  public int logInterval()
  {
    // For example, LogInterval=15 in the settings gives 15; if the key is absent the result is 60.
    return cfg().getInt("LogInterval", 60);
  }

  /** The image file shown in the building window's banner (CustomerLogo), "" for none. */
  public String customerLogo()
  {
    return cfg().getValue("CustomerLogo", "");
  }

  public Icon loadImageFromFile(String path)
  {
    return new ImageIcon(path);
  }

  /** Adds a time-stamped line to the log pane and the runtime log. */
  public void systemLog(String text)
  {
    // The time stamp is taken now, but the append is queued with invokeLater, so a call from any
    // thread touches the text area only on the Swing event thread.
    String line = new GMTCalendar(System.currentTimeMillis()).toShortString() + " " + text;
    UserMsg.log("OASIS: " + text);
    SwingUtilities.invokeLater(() -> _log.append(line + "\n"));
  }

  /** A status line of digitizer i (a row of the table) for the runtime log. */
  public void digitizerLog(int i, String text)
  {
    // i must be a row index below nDigitizers().
    UserMsg.log("OASIS " + _nameList.get(i) + ": " + text);
  }

  /** Rows for the digitizers that sent data since the last call. */
  public synchronized void checkForNewDigitizers()
  {
    // Rows are added in the order in which sources first sent data and are never removed. A
    // source's name comes from "<source>.Name" in the hardware config, falling back to the source
    // id itself.
    boolean added = false;
    for (int i = 0; i < _sources.size(); i++)
    {
      String source = (String) _sources.get(i);
      if (_srcList.contains(source))
        continue;
      _srcList.add(source);
      _digList.add("dig1");
      _nameList.add(SMARTSModule.getHardwareConfig().getValue(source + ".Name", source));
      added = true;
    }
    if (added)
      SwingUtilities.invokeLater(this::updateDisplayOrganization);
  }

  /** Lays the table out again: the siren and name columns, then one per enabled parameter. */
  public void updateDisplayOrganization()
  {
    // Example: with two parameters where only the first, titled "Batt", has enable 1, the columns
    // are Source, Name, Batt. A parameter's index therefore differs from its column index whenever
    // an earlier parameter is disabled.
    Vector titles = new Vector();
    titles.add("Source");
    titles.add("Name");
    if (_parameters != null)
      for (int k = 0; k < _parameters.size(); k++)
      {
        OASISDigitizerParameters d = (OASISDigitizerParameters) _parameters.get(k);
        if (d.getEnable() == 1)
          titles.add(d.getTitle());
      }
    _digitizerActivity.layout(titles, _srcList.size());
  }

  /** Data of the OASIS module: the arrival time of its source, then to the open windows. */
  public void arrivals(SMARTSData data)
  {
    // Only the bookkeeping is locked; the windows are called after the lock is released.
    synchronized (this)
    {
      String source = data.getDigitizerId();
      int d = _sources.indexOf(source);
      if (d < 0)
      {
        _sources.add(source);
        // The array grows by one, keeping the old times. Example: with sources A and B known, data
        // from C gives _sources [A,B,C] and a 3-slot array, and slot 2 is filled below.
        long[] times = new long[_sources.size()];
        System.arraycopy(_arrivalTimes, 0, times, 0, _arrivalTimes.length);
        _arrivalTimes = times;
        d = _sources.size() - 1;
      }
      _arrivalTimes[d] = System.currentTimeMillis();
    }
    if (_building != null)
      _building.arrivals(data);
    if (_waveforms != null)
      _waveforms.arrivals(data);
    if (_windSensor != null)
      _windSensor.arrivals(data);
  }

  /**
   * Broadcasts of the OASIS module: "OASIS Trigger level contributors" raises the trigger level
   * and marks the contributing channels (uniq ids separated by ~), "OASIS AlarmReset" clears
   * them; then to the open windows.
   */
  public void broadcasts(Parameters p)
  {
    // The Argv0 and Argv1 tests ignore case. Any other broadcast goes straight to the windows
    // unchanged.
    if (p.getValue("Argv0", "").equalsIgnoreCase("OASIS"))
    {
      String command = p.getValue("Argv1", "");
      if (command.equalsIgnoreCase("Trigger"))
      {
        // Example: with the level at 2, a level-1 trigger logs nothing and the level stays 2. A
        // level-3 trigger logs "Alarm level 3" and raises the level to 3.
        int level = Misc.atoi(p.getValue("Argv2", "0"));
        if (level > _triggerLevel)
          systemLog("Alarm level " + level);
        _triggerLevel = Math.max(_triggerLevel, level);
        StringTokenizer st = new StringTokenizer(p.getValue("Argv3", ""), "~");
        while (st.hasMoreTokens())
        {
          String uniq = st.nextToken();
          OASISContributorInfo info = (OASISContributorInfo) _contributors.get(uniq);
          if (info == null)
            _contributors.put(uniq, info = new OASISContributorInfo());
          // The old entry is removed before the raised one is added, so each channel appears once,
          // with its highest level. Example: X at 1 and "Trigger 3 X~Y" replace "X=1" with "X=3"
          // and add "Y=3" for the new Y.
          _triggeredChannels.remove(uniq + "=" + info._triggerLevel);
          info._triggerLevel = Math.max(info._triggerLevel, level);
          _triggeredChannels.add(uniq + "=" + info._triggerLevel);
        }
      }
      else if (command.equalsIgnoreCase("AlarmReset"))
      {
        // The event count is not touched here; the Reset menu resets it separately through the
        // worker.
        _triggerLevel = 0;
        _contributors.clear();
        _triggeredChannels.clear();
        systemLog("Alarm reset");
      }
    }
    if (_building != null)
      _building.broadcasts(p);
    if (_waveforms != null)
      _waveforms.broadcasts(p);
    if (_windSensor != null)
      _windSensor.broadcasts(p);
  }

  /** The digitizer parameters of the settings (DigParamCount, ParamKey<n>, ...). */
  void loadParameters()
  {
    // Keys are numbered from 0, ParamKey0 to ParamKey(n-1). If n is 0 or less, _parameters stays
    // null and the table has only the two fixed columns. An unset title falls back to the key, and
    // an unset enable of 0 hides the column.
    int n = cfg().getInt("DigParamCount", 0);
    if (n <= 0)
      return;
    _parameters = new Vector();
    for (int i = 0; i < n; i++)
    {
      OASISDigitizerParameters d = new OASISDigitizerParameters(cfg().getValue("ParamKey" + i, ""));
      d.setTitle(cfg().getValue("ParamTitle" + i, d.getKeyname()));
      d.setEnable(cfg().getInt("ParamEnable" + i, 0));
      d.setTooltip(cfg().getValue("ParamToolTip" + i, ""));
      d.setType(cfg().getInt("ParamType" + i, 0));
      d.setHighLimit(cfg().getValue("ParamHighLimit" + i, ""));
      d.setLowLimit(cfg().getValue("ParamLowLimit" + i, ""));
      d.setAlerts(cfg().getValue("ParamAlerts" + i, ""));
      _parameters.add(d);
    }
  }

  void close()
  {
    // The worker is signalled first, and then the child windows and this frame are disposed. The
    // dialog fields keep their references.
    _worker.interrupt();
    if (_building != null)
      _building.dispose();
    if (_waveforms != null)
      _waveforms.dispose();
    if (_windSensor != null)
      _windSensor.dispose();
    dispose();
  }

  /** The digitizer table: a text, a background and a foreground colour in each cell. */
  public static class ActivityTable extends JTable
  {
    /**
     * No cell can be edited from the table.
     */
    DefaultTableModel _model = new DefaultTableModel()
    {
      public boolean isCellEditable(int row, int column)
      {
        return false;
      }
    };
    /**
     * Colours are keyed by "row,column" strings, so they stay with a position, and layout() does
     * not clear them. A cell with no entry shows a white background and black text.
     */
    Hashtable _bg = new Hashtable(), _fg = new Hashtable();
    Font _headerFont = new Font("Dialog", Font.BOLD, 12);
    Font _cellFont = new Font("Dialog", Font.PLAIN, 12);

    ActivityTable()
    {
      setModel(_model);
      getTableHeader().setFont(_headerFont);
      setFont(_cellFont);
      setAutoResizeMode(AUTO_RESIZE_OFF);
      setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
      {
        public java.awt.Component getTableCellRendererComponent(JTable t, Object v, boolean s,
                                                                boolean f, int row, int column)
        {
          // Selection and focus are passed as false, so the selection highlight never hides the
          // status colours.
          super.getTableCellRendererComponent(t, v, false, false, row, column);
          Color bg = (Color) _bg.get(row + "," + column), fg = (Color) _fg.get(row + "," + column);
          setBackground(bg == null ? Color.white : bg);
          setForeground(fg == null ? Color.black : fg);
          return this;
        }
      });
    }

    void layout(Vector titles, int rows)
    {
      _model.setColumnIdentifiers(titles);
      // setRowCount adds empty rows or drops trailing ones to reach the row count.
      _model.setRowCount(rows);
    }

    public int getNColumns() { return _model.getColumnCount(); }
    public String getColumnTitle(int i) { return _model.getColumnName(i); }
    public Font getHeaderFont() { return _headerFont; }
    public Font getCellFont() { return _cellFont; }

    public void setTextAt(int row, int column, String text)
    {
      // Writes past the current rows or columns are dropped, for example a write to a new
      // digitizer's row before the queued relayout has added that row.
      if (row < _model.getRowCount() && column < _model.getColumnCount())
        _model.setValueAt(text, row, column);
    }

    public void setBgColorAt(int row, int column, Color c) { _bg.put(row + "," + column, c); }
    public void setFgColorAt(int row, int column, Color c) { _fg.put(row + "," + column, c); }

    public void setColWidth(int column, int width)
    {
      // Like setTextAt, a width for a column that does not exist yet is ignored.
      if (column < getColumnModel().getColumnCount())
        getColumnModel().getColumn(column).setPreferredWidth(width);
    }
  }
}
