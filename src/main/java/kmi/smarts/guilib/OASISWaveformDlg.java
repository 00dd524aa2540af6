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
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.guiutil.ScrollPaneScroller;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarButton;
import kmi.guiutil.ToolBarToggleButton;
import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.StringCallback;

public class OASISWaveformDlg extends JFrame
{
  // The top panel that will store all Jpanels and layouts
  JPanel contentPane;
  // The bottom panel, holds the status bar
  JPanel panel2 = new JPanel();
  // And the scroller is added to the CENTER 
  JScrollPane jScrollPanel = new JScrollPane();
  // The Scroller
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPanel);
  BorderLayout borderLayout1 = new BorderLayout();    // Used for contentPane
  BorderLayout borderLayout2 = new BorderLayout();    // Used for panel2
  BorderLayout borderLayout3 = new BorderLayout();    // Used for utility pane
  
  JLabel statusBar = new JLabel();                    // Is SOUTH of panel2 bottom panel
  // Should be added to the scroller viewport area.
  PPanel parametersPane = new PPanel(this);                  
  // utility pane is used to hold the tools panel and others
  JPanel utilityPane = new JPanel();                                
  // Holds the waveform panels, added to the parametersPane.
  KPrintPanel multiChanPane = new KPrintPanel();                  

  // Added through jToolBarPanel to the WEST of utilityPane
  JToolBar jToolBar = new JToolBar();                 
  
  // Cached class objects used to load the icon resources
  static Class oasisGUIClass = null;
  static Class waveformDlgClass = null;

  // Toolbar buttons
  ToolBarButton       wizardButton = new ToolBarButton(this, "Wizard.gif");
  ToolBarToggleButton gridButton = new ToolBarToggleButton(this, "grid.gif");
  ToolBarToggleButton negativeButton = new ToolBarToggleButton(this, "negdisplay.gif");
  ToolBarButton       multichButton = new ToolBarButton(this, "multich.gif");
  ToolBarButton       fftButton = new ToolBarButton(this, "fft.gif");
  ToolBarButton       spectraButton = new ToolBarButton(this, "spectra.gif");
  ToolBarButton       pmButton = new ToolBarButton(this, "pm.gif");
  LabeledChoiceField  unitsSelect = new LabeledChoiceField();

  OASISFFTDlg         _fft = null;
  OASISSpectraDlg     _spectra = null;
  OASISPMDlg          _pm = null;
  
  
  
  // Construct the frame
  public OASISWaveformDlg(OASISGUI parent) 
  {
    // _parent must be set before jbInit. jbInit sets _loadAndDisplayRequest, which the repaint
    // thread serves about a second after it starts. If jbInit throws, neither thread is started.
    _parent = parent;
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try 
    {
	 jbInit();                  // Assemble the GUI
	 _arrivalThread.start();
	 _repaintThread.start();
    }
    catch(Exception e) 
    {
	 e.printStackTrace();
    }
    pack();
  }

  public void setVisible(boolean b) 
  {
    super.setVisible(b);
  }

  public int channelCount()
  {
    // A null selection counts as zero channels. Loops bounded by this skip their work before any
    // panels exist.
    if(_selectedChannels == null)
	 return 0;
    else
	 return _selectedChannels.length;    
  }
    
  // Number of panels that can be indexed together with the selected channels.
  private int panelCount()
  {
    KGraphicPanel[] panels = _kPanels;
    if(panels == null)
	 return 0;
    return Math.min(channelCount(), panels.length);
  }

  Font titleFont = new Font("Dialog", Font.BOLD, 12);
  Font superFont = new Font("Dialog", Font.BOLD, 10);
  Color _legendColor = Color.black;

  // Create the menu that will be displayed on the main GUI 
  JMenuBar jMenuBar = new JMenuBar();
  private JMenu jMenuFile = new JMenu();
  private JMenuItem jMenuFileSetup = new JMenuItem();
  private JMenuItem jMenuFileExit = new JMenuItem();
  private JMenu jMenuView = new JMenu();
  private JMenuItem jMenuViewGrid = new JMenuItem();
  private JMenuItem jMenuViewNegative = new JMenuItem();
  private JMenuItem jMenuViewMultiCh = new JMenuItem();
  private JMenuItem jMenuViewFFT = new JMenuItem();
  private JMenuItem jMenuViewSpectra = new JMenuItem();
  private JMenuItem jMenuViewPM = new JMenuItem();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  JPanel jToolBarPanel = new JPanel();

  // Assemble the GUI, called from the constructor.
  private void jbInit() throws Exception 
  {
    // Set the title of the OASISSetupDlg
    this.setTitle("OASIS Waveforms");
    
    // Load the icon images
    GUI.setIconFile("VScopeIcon.gif");
    GUI.setGUIObject(this);
    // The frame icon is loaded as a resource next to the OASISGUI class. The class is cached in a
    // static field after the first lookup.
    this.setIconImage(Toolkit.getDefaultToolkit().getImage((oasisGUIClass!=null ?
		oasisGUIClass :
		(oasisGUIClass=loadClass("kmi.smarts.guilib.OASISGUI"))).getResource("VScopeIcon.gif")));

    // Build and wire up the menu bar
    //
    // 1. Build the file menu listeners
    jMenuFile.setMnemonic('F');
    jMenuFile.setText("File");
    jMenuFileSetup.setMnemonic('S');
    jMenuFileSetup.setText("Setup");
    jMenuFileSetup.addActionListener(new WaveformDlg_wizard_actionAdapter(this)); 
    jMenuFileExit.setMnemonic('X');
    jMenuFileExit.setText("Exit");
    jMenuFileExit.addActionListener(new WaveformDlg_exit_actionAdapter(this)); 
    jMenuFile.add(jMenuFileSetup);
    jMenuFile.add(jMenuFileExit);
    //
    // 2. Build the view menu listeners
    jMenuView.setMnemonic('V');
    jMenuView.setText("View");
    jMenuViewGrid.setMnemonic('G');
    jMenuViewGrid.setText("Grid");
    jMenuViewGrid.addActionListener(new WaveformDlg_grid_actionAdapter(this, true)); 
    jMenuViewNegative.setMnemonic('N');
    jMenuViewNegative.setText("Negative");
    jMenuViewNegative.addActionListener(new WaveformDlg_negative_actionAdapter(this, true)); 
    jMenuViewMultiCh.setMnemonic('S');
    jMenuViewMultiCh.setText("Channel select");
    jMenuViewMultiCh.addActionListener(new WaveformDlg_multich_actionAdapter(this)); 
    jMenuViewFFT.setMnemonic('F');
    jMenuViewFFT.setText("FFT display");
    jMenuViewFFT.addActionListener(new WaveformDlg_fft_actionAdapter(this)); 
    jMenuViewSpectra.setMnemonic('S');
    jMenuViewSpectra.setText("Response spectra display");
    jMenuViewSpectra.addActionListener(new WaveformDlg_spectra_actionAdapter(this)); 
    jMenuViewPM.setMnemonic('P');
    jMenuViewPM.setText("Particle motion display");
    jMenuViewPM.addActionListener(new WaveformDlg_pm_actionAdapter(this)); 
    jMenuView.add(jMenuViewGrid);
    jMenuView.add(jMenuViewNegative);
    jMenuView.add(jMenuViewMultiCh);
    jMenuView.add(jMenuViewFFT);
    jMenuView.add(jMenuViewSpectra);
    jMenuView.add(jMenuViewPM);
    //
    // 3. Add the menus to the menu bar
    jMenuBar.add(jMenuFile);
    jMenuBar.add(jMenuView);
    //
    // 4. Now tie the menubar to the contentPanel
    this.setJMenuBar(jMenuBar);                
    
    this.setResizable(true);      // allow resizing of this frame...
    
    // Get the configuration file
    OASISGUI.setWfCfg(new ConfigFile(System.getProperty("user.home") + File.separatorChar + "OASISwaveformpreferences.cfg"));
    // A missing preferences file is reported, and the defaults below are used.
    try 
    {
	 OASISGUI.wfCfg().read();
    }
    catch(FileNotFoundException e) 
    {
	 GUI.error("OASISWaveformDlg 1: " + e.toString());
    }
    _autoScale = OASISGUI.wfCfg().getInt("AUTOSCALE", 1); 
    _meanRemoval = OASISGUI.wfCfg().getInt("MEANREMOVE", 1); 
    _grid = OASISGUI.wfCfg().getBoolean("GRID", false); 
    _negDisplay = OASISGUI.wfCfg().getBoolean("NEGDISPLAY", true); 
    _columns = OASISGUI.wfCfg().getInt("COLUMNS", 1); 
    _sorting = OASISGUI.wfCfg().getInt("SORTING", 0); 
    _windowWidth = OASISGUI.wfCfg().getInt("WINDOWWIDTH", 30); 
    _units = OASISGUI.wfCfg().getInt("UNITS", 1);

    // Build and wire the toolbar
    wizardButton.addActionListener(new WaveformDlg_wizard_actionAdapter(this)); 
    wizardButton.setToolTipText("Setup");

    gridButton.setIcon(new ImageIcon((waveformDlgClass!=null ? 
			waveformDlgClass : 
			(waveformDlgClass=loadClass("kmi.smarts.guilib.OASISWaveformDlg"))).getResource("grid.gif")));
    gridButton.addActionListener(new WaveformDlg_grid_actionAdapter(this, false)); 
    gridButton.setToolTipText("Grid lines");
    gridButton.setSelected(_grid);

    negativeButton.setIcon(new ImageIcon((waveformDlgClass!=null ? 
			waveformDlgClass : 
			(waveformDlgClass=loadClass("kmi.smarts.guilib.OASISWaveformDlg"))).getResource("negdisplay.gif")));
    negativeButton.addActionListener(new WaveformDlg_negative_actionAdapter(this, false)); 
    negativeButton.setToolTipText("Negative display");
    negativeButton.setSelected(_negDisplay);

    multichButton.setIcon(new ImageIcon((waveformDlgClass!=null ? 
			waveformDlgClass : 
			(waveformDlgClass=loadClass("kmi.smarts.guilib.OASISWaveformDlg"))).getResource("multich.gif")));
    multichButton.addActionListener(new WaveformDlg_multich_actionAdapter(this)); 
    multichButton.setToolTipText("Channel select");

    fftButton.setIcon(new ImageIcon((waveformDlgClass!=null ? 
			waveformDlgClass : 
			(waveformDlgClass=loadClass("kmi.smarts.guilib.OASISWaveformDlg"))).getResource("fft.gif")));
    fftButton.addActionListener(new WaveformDlg_fft_actionAdapter(this)); 
    fftButton.setToolTipText("FFT display");

    spectraButton.setIcon(new ImageIcon((waveformDlgClass!=null ? 
			waveformDlgClass :
			(waveformDlgClass=loadClass("kmi.smarts.guilib.OASISWaveformDlg"))).getResource("spectra.gif")));
    spectraButton.addActionListener(new WaveformDlg_spectra_actionAdapter(this)); 
    spectraButton.setToolTipText("Response spectra display");

    pmButton.setIcon(new ImageIcon((waveformDlgClass!=null ? 
			waveformDlgClass : 
			(waveformDlgClass=loadClass("kmi.smarts.guilib.OASISWaveformDlg"))).getResource("pm.gif")));
    pmButton.addActionListener(new WaveformDlg_pm_actionAdapter(this)); 
    pmButton.setToolTipText("Particle motion display");

    unitsSelect = new LabeledChoiceField("Units:", unitChoices, false, null, false);
    unitsSelect.getComboBox().addActionListener(new WaveformDlg_units_actionAdapter(this)); 
    unitsSelect.setToolTipText("Display units");
    unitsSelect.getComboBox().setSelectedIndex(_units);

    jToolBar.add(wizardButton);
    jToolBar.addSeparator(new Dimension(10,20));
    jToolBar.add(gridButton);
    jToolBar.add(negativeButton);
    jToolBar.add(multichButton);
    jToolBar.add(fftButton);
    jToolBar.add(spectraButton);
    jToolBar.add(pmButton);
    jToolBar.add(unitsSelect);
    jToolBar.setFloatable(false);
    
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(400, 300));

    parametersPane.setLayout(gridLayout1);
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

    jToolBarPanel.setLayout(new FlowLayout(FlowLayout.LEFT));                    // Force the toolbar panel to the left.
    jToolBarPanel.add(jToolBar);    

    utilityPane.add(jToolBarPanel, BorderLayout.WEST);
    contentPane.add(jScrollPanel, BorderLayout.CENTER);
    jScrollPanel.getViewport().add(parametersPane, null);
    contentPane.add(panel2, BorderLayout.SOUTH);
    panel2.add(statusBar, BorderLayout.SOUTH);
    

    // Now read the current channel names from the user preferences file.
    int channelCount = OASISGUI.wfCfg().getInt("CHANNELCOUNT", 0);
    if(channelCount > 0)
    {
	 for(int i=0; i<channelCount; i++)
	 {
	    String channelId = OASISGUI.wfCfg().getValue("CHANNELSELECT" + i);
	    if(channelId != null)
		 _selectedUniqIds.add(channelId);
	 }
    }
    // Ask the repaint thread to build the display.
    _loadAndDisplayRequest = true;
  }
  
  // Queues incoming data for the arrival thread and passes it to the open sub displays
  void arrivals(SMARTSData d)
  {
    // The waveform display handles data on its arrival thread. The FFT, spectra and
    // particle-motion windows get each packet directly, on the caller's thread.
    _dataVector.add(d);

    if(_fft != null)
	 _fft.arrivals(d);
    
    if(_spectra != null)
	 _spectra.arrivals(d);

    if(_pm != null)
	 _pm.arrivals(d);
  }

  // Handles broadcast parameters
  void broadcasts(Parameters parameters)
  {
    String argv0 = parameters.getValue("Argv0", "none");
    if(argv0.equalsIgnoreCase("OASIS"))
    {
	 String argv1 = parameters.getValue("Argv1", "none");
	 if(argv1.equalsIgnoreCase("WFVUPDATE"))
	 {
	    try 
	    {
		 OASISGUI.wfCfg().read();
	    }
	    catch(IOException e) 
	    {
	    }
	    
	    // Get the current channel names from the user preferences file 
	    _arrivalThread.pause(true);
	    _selectedChannels = null;
	    _selectedUniqIds.clear();
	    int channelCount = OASISGUI.wfCfg().getInt("CHANNELCOUNT", 0);
	    if(channelCount > 0)
	    {
		 for(int i=0; i<channelCount; i++)
		 {
		    String channelId = OASISGUI.wfCfg().getValue("CHANNELSELECT" + i);
		    if(channelId != null)
			 _selectedUniqIds.add(channelId);
		 }
	    }

	    _allChannels.clear();
	    _dataPackets = null;
	    _loadAndDisplayRequest = true;
	    _arrivalThread.pause(false);
	 }
    }

    // This will tell the graphic panel to update the plot colors
    for(int i=0; i<panelCount(); i++)
    {
	 displayColors(_kPanels[i], _negDisplay, _selectedChannels[i], 0, true);
    }
    
  }
  
  void displayTriggerStatus()
  {
    if(_parent.triggeredChannels().size() == 0)
    {
	 statusBar.setText("Ready");
    }
    else
    {
	 String stext = "Channels triggered: ";
       for(int i=0; i<_parent.triggeredChannels().size(); i++)
       {
 	    // Entries are expected as "name=value". Only entries with exactly two parts are listed, by
 	    // name.
 	    StringTokenizer st = new StringTokenizer((String)_parent.triggeredChannels().get(i), "=");
	    if(st.countTokens() == 2)
	    {
		 if(i > 0)
		    stext += ", ";
		 stext += st.nextToken();
	    }
       }
	 statusBar.setText(stext);
    }
  }

  void arrivalHandler(SMARTSData d)
  {
    String chId = d.getUniqId();
    OASISChannelInfo chInfo = (OASISChannelInfo)_allChannels.get(chId);
    
    if(chInfo == null)           // We have not registered this channel.
    {
	 // Now we check and make sure that this channel is valid and this is a new channel
	 String testUniqId = "$sta$.ch$ch$.Id";
	 // A channel is registered only if its "$sta$.ch$ch$.Id" runtime parameter exists and its
	 // digitizer has a positive NPhysicalChannels. Packets from other channels never enter
	 // _allChannels, so this lookup is repeated for each of their packets.
	 testUniqId = ParamsList.tokenize(testUniqId, "sta", d.getDigitizerId());
	 testUniqId = ParamsList.tokenize(testUniqId, "ch", (new Integer(d.getChNumber())).toString()); 
	 String registeredChannelId = RuntimeParams.getParams().getValue(testUniqId);  
	 if(registeredChannelId != null)
	 {
	    int physicalChannels = RuntimeParams.getParams().getInt( d.getDigitizerId() + "." +
			"NPhysicalChannels", -1);
	    if(physicalChannels > 0)
	    {
		 // The full-scale counts, full-scale and sensitivity values fall back to these defaults
		 // when the runtime parameters are absent. Together they set the count-to-unit factors
		 // used in rePaintAll.
		 double channelFullScaleADC = RuntimeParams.getParams().getDouble(ParamsList.tokenize(
			ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", d.getDigitizerId()), "ch",
			(new Integer(d.getChNumber())).toString()), 8388608.0);  
		 double channelFullScale = RuntimeParams.getParams().getDouble(ParamsList.tokenize(
			ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", d.getDigitizerId()), "ch",
			(new Integer(d.getChNumber())).toString()), 2.5);  
		 double channelSensitivity = RuntimeParams.getParams().getDouble(ParamsList.tokenize(
			ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", d.getDigitizerId()), "ch",
			(new Integer(d.getChNumber())).toString()), 1.25);  
		 chInfo = new OASISChannelInfo();
		 chInfo._channelName = registeredChannelId;
		 chInfo._channelUniqID = chId;
		 chInfo._channelFullScaleADC = channelFullScaleADC;
		 chInfo._channelFullScale = channelFullScale;
		 chInfo._channelSensitivity = channelSensitivity;
		 chInfo._channelSps = d.getSPS();
		 chInfo._digitizer = d.getDigitizerId();
		 chInfo._channelNumber = d.getChNumber();
               // Channel numbers come in blocks of physicalChannels:
               //  acceleration, velocity, displacement, and everything above is drift.
		 if(d.getChNumber() <= physicalChannels)
		 {
		    chInfo._channelType = 0;
		 }
		 else if(d.getChNumber() <= physicalChannels*2)
		 {
		    chInfo._channelType = 1;
		 }
		 else if(d.getChNumber() <= physicalChannels*3)
		 {
		    chInfo._channelType = 2;
		 }
		 else
		 {
		    chInfo._channelType = 3;
		 }
		    
		 // Add the new channel info object to the list of all channels
		 _allChannels.put(chId, chInfo);
		    
		 // Now we check and see if this channel is already selected
		 for(int i=0; i<_selectedUniqIds.size(); i++)    
		 {
		    if(chId.equalsIgnoreCase((String)_selectedUniqIds.get(i)))
		    {
			 // Rebuild the selected channel array from the channels known so far
			 int countinfo = 0;
			 for(int k=0; k<_selectedUniqIds.size(); k++)
			 {
			    for(Enumeration e=_allChannels.elements() ; e.hasMoreElements() ;) 
			    {
				 OASISChannelInfo cinfo = (OASISChannelInfo)e.nextElement();
				 if(cinfo._channelUniqID.equalsIgnoreCase((String)_selectedUniqIds.get(k)))
				    countinfo++;
			    }
			 }
			 // We pre-allocate the channel array
			 _selectedChannels = null;                
			 if(countinfo > 0)
			 {
			    _selectedChannels = new OASISChannelInfo[countinfo];
			    int index = 0;
			    for(int k=0; k<_selectedUniqIds.size(); k++)
			    {
				 for(Enumeration e=_allChannels.elements() ; e.hasMoreElements() ;) 
				 {
				    OASISChannelInfo cinfo = (OASISChannelInfo)e.nextElement();
				    if(cinfo._channelUniqID.equalsIgnoreCase((String)_selectedUniqIds.get(k)))
					 _selectedChannels[index++] = cinfo;
				 }
			    }
			 }
			 
			 // Ask the repaint thread to rebuild the display.
			 _loadAndDisplayRequest = true;
			 break;
		    }
		 }
	    }       // if(physicalChannels > 0)
	 }       // if(registeredChannelId != null)
    }     // if(chInfo == null)           // We have not registered this channel.
    
    
    // We now have a registered channel so therefore we add the data value, however 
    //  we further check and see that we have the _dataPackets array allocated.
    if((_dataPackets != null) && (channelCount() > 0))
    {
	 int chIndex = -1;
	 for(int i=0; i<channelCount(); i++)
	 {
	    if(d.getUniqId().equalsIgnoreCase(_selectedChannels[i]._channelUniqID))
	    {
		 chIndex = i;
		 break;
	    }
	 }
	 if((chIndex >= 0) && (chIndex < _dataPackets.length))
	 {
	    // Slot 0 of each channel row holds the earliest packet kept, and every other slot is its
	    // offset in whole seconds from slot 0. Start times are in milliseconds and are cut down to
	    // seconds, so two packets in the same second share a slot and the later one replaces the
	    // earlier. A packet older than slot 0 gives a negative offset and is not stored.
	    long secondNominalStart = d.getNominalStartTime()/1000;
	    if(_dataPackets[chIndex][0] == null)
		 _dataPackets[chIndex][0] = d;
	    else
	    {
		 // Now since packets might well arrive late forward and late back therefore 
		 //  these forwards and backwards need to be taken care of.
		 // elapsedseconds is the offset in seconds that we need to add to the data.
		 long elapsedSeconds = secondNominalStart - (_dataPackets[chIndex][0].getNominalStartTime()/1000);
		 if(elapsedSeconds >= 0)
		 {
		    // In this case we will just fill the packets in the array, we should be working forward
		    if(elapsedSeconds >= _windowWidth)
		    {
			 // In this case the elapsed seconds is greater than the window width
			 //  so we need to do two things, first adjust the _dataPackets data,
			 //  and secondly, record the current value in the highest position
			 //  of the _dataPackets array
			 if(elapsedSeconds >= (2*_windowWidth-1))
			 {
			    _dataPackets[chIndex][0] = d;
			    for(int i=1; i<_windowWidth; i++)
				 _dataPackets[chIndex][i] = null;
			 }
			 else
			 {
			    // Shift the packets down so that the new packet lands in the last slot
			    int startIndex = (int)(elapsedSeconds-(_windowWidth-1));
			    for(int i=startIndex; i<_windowWidth; i++)
			    {
				 _dataPackets[chIndex][i-startIndex] = _dataPackets[chIndex][i];
			    }
			    // Clean up the second set of data.
			    for(int i=_windowWidth-startIndex; i<_windowWidth; i++)
			    {
				 _dataPackets[chIndex][i] = null;
			    }
			    _dataPackets[chIndex][_windowWidth-1] = d;
			    
			    // Lastly, let's try to adjust the data.
			    if(_dataPackets[chIndex][0] == null)
			    {
				 // we should fill over the first null values.
				 startIndex = 1;
				 for(int i=1; i<_windowWidth; i++)
				 {
				    if(_dataPackets[chIndex][i] != null)
				    {
					 startIndex = i;
					 break;
				    }
				 }
				 // Now we have the new starting point for the data.
				 for(int i=startIndex; i<_windowWidth; i++)
				 {
				    _dataPackets[chIndex][i-startIndex] = _dataPackets[chIndex][i];
				 }
				 for(int i=_windowWidth-startIndex; i<_windowWidth; i++)
				 {
				    _dataPackets[chIndex][i] = null;
				 }
			    }
			 }
		    }
		    else        // record the current value in the correct location
		    {
			 _dataPackets[chIndex][(int)elapsedSeconds] = d;
		    }
	       }
	    }
   
	    // Now we take the information in the _dataPackets array and turn it into something
	    //  that we can use for the panel.
	    double[] a = new double[(int)(_windowWidth * _selectedChannels[chIndex]._channelSps)];
	    for(int i=0; i<_windowWidth; i++)
	    {
		 int index = i * _selectedChannels[chIndex]._channelSps;
		 SMARTSData dx = _dataPackets[chIndex][i];
		 if(dx != null)
		 {
		    int[] samples = dx.getSamples();
		    for(int j=0; j<dx.getNSamples();j++)
			 a[index+j] = (double)samples[j];
		    if(dx.getNSamples() < _selectedChannels[chIndex]._channelSps)
		    {
			 for(int j=dx.getNSamples(); j<_selectedChannels[chIndex]._channelSps;j++)
			    a[index+j] = (double)0.0;
		    }
		 }
		 else
		 {
		    for(int j=0; j<_selectedChannels[chIndex]._channelSps;j++)
			 a[index+j] = (double)0.0;
		 }
	    }
   
	    DataSet ds = new DataSet(a);
	    if(_meanRemoval == 1)
		 ds.removeMean();
	    _kPanels[chIndex].setDataSet(0, ds);
	    _updateRequest = true;
	 }
    }
  }

  // Called from the repaint thread, remember to synchronise.
  synchronized void loadAndDisplayData()
  {
    // The old panels are taken out before new ones are made. rePaintAll adds them back on the next
    // paint.
    if(multiChanPane.getComponentCount() > 0)
	 multiChanPane.removeAll();

    if(parametersPane.getComponentCount() > 0)
	 parametersPane.remove(multiChanPane);

    int chCount = channelCount();
    if(chCount > 0)
    {
	 _kPanels = new KGraphicPanel[chCount];
	 multiChanPane.setLayout(gridLayout2);
	 
	 gridLayout2.setColumns(_columns);
	 // Rows are rounded up so every channel fits: 7 channels in 3 columns gives (7+2)/3 = 3 rows.
	 int rows = (chCount + _columns - 1)/_columns;
	 gridLayout2.setRows(rows);
	 gridLayout2.setVgap(5);

	 // Now, we set up the data packets array, one slot per second of the window
	 //  for each channel.
	 _dataPackets = new SMARTSData[chCount][_windowWidth];
	 
	 for(int i=0; i<chCount; i++)
	 {
	    _kPanels[i] = new KGraphicPanel();
	    _kPanels[i].setBorder(BorderFactory.createRaisedBevelBorder());
	    _kPanels[i].setSps(_selectedChannels[i]._channelSps);
	    _kPanels[i].setZoom(false);
	    _kPanels[i].setGridMode(_grid);
	    _kPanels[i].setDacMode(false);
	    _kPanels[i].numberOfSeries(1);

	    // Clean up all of the data packets, and redraw i.e. clean up the plot
	    int length = (int)(_windowWidth * _selectedChannels[i]._channelSps);
	    // Each panel starts with a window of zeros, sized like the traces arrivalHandler builds,
	    // until data arrives.
	    double[] a = new double[length];
	    for(int j=0; j<length; j++)
		 a[j] = (double)0.0;
	    DataSet ds = new DataSet(a);
	    if(_meanRemoval == 1)
		 ds.removeMean();
	    _kPanels[i].setDataSet(0, ds);
	    
           // This is where we set the axes data
           _kPanels[i].setAxes(true);
	    
	    // Clean up the data packets
	    for(int j=0; j<_windowWidth; j++)
		 _dataPackets[i][j] = null;

	    displayColors(_kPanels[i], _negDisplay, _selectedChannels[i], 0, true);
	 }

	 setDisplayLimits();
    }
  }


  synchronized void setDisplayLimits()
  {
    double smin = Double.POSITIVE_INFINITY;
    double smax = Double.NEGATIVE_INFINITY;
    double[] tmin = new double[4];
    double[] tmax = new double[4];
    for(int i=0; i<4; i++)
    {
	 tmin[i] = Double.POSITIVE_INFINITY;
	 tmax[i] = Double.NEGATIVE_INFINITY;
    }

    // This will loop through all of the visible channels.  However if there is no data, then 
    //  this this is pointless.
    if(channelCount() > 0)
    {
	 for(int i=0; i<_kPanels.length; i++)
	 {
	    int adc = (int)_selectedChannels[i]._channelFullScaleADC;
	    
	    switch(_autoScale)
	    {
	    case 0:           // None
		 // Arguments are x start, y top, x end, y bottom, as the autoscale branches show. "None"
		 // fixes the y range at plus and minus the channel's full-scale counts.
		 _kPanels[i].setLinearDataLimits( 0.0,  adc,
		    _kPanels[i].dataSet(0).points(), -adc);                        // Set the limits
		 break;

	    case 1:           // Global
		 DataSet ds = _kPanels[i].dataSet(0);
		 double minp = ds.minPeak();
		 double maxp = ds.maxPeak();
		 if(minp < smin)         // We are global
		    smin = minp;
		 if(maxp > smax)
		    smax = maxp;
		 break;

	    case 2:           // Individual
		 _kPanels[i].setLinearDataLimits( 0.0,  adc,
		    _kPanels[i].dataSet(0).points(), -adc);                        // Set the limits
		 // Individual mode starts from the full-scale range and then lets each panel fit its own
		 // data.
		 _kPanels[i].autoScaleLinearY(1);        // Do an auto scale which is only per panel
		 break;

	    case 3:           // Group
		 int t = _selectedChannels[i]._channelType;
		 ds = _kPanels[i].dataSet(0);
		 minp = ds.minPeak();
		 maxp = ds.maxPeak();
		 if(minp < tmin[t])      // We are Group
		    tmin[t] = minp;
		 if(maxp > tmax[t])
		    tmax[t] = maxp;
		 break;
	    }
	 }
	 
	 // Now if we are to auto-scale all, i.e. loop again through all of the kpanels and
	 //  set each panel up individually.
	 if(_autoScale == 1)   // Global
	 {
	    for(int i=0; i<_kPanels.length; i++)
	    {
		 // Global mode gives all panels one range, taken from the extreme peaks over all channels
		 // and widened by 10%. With smin -200 and smax 600: mid 200, spread 400*1.1 = 440, so the
		 // limits are 640 and -240.
		 double mid = (smax + smin)/2;                    // The middle of the waveform
		 double spread = (smax - smin)/2;
		 spread *= 1.1;                                   // Leave a bit of boundary
		 
		 _kPanels[i].setLinearDataLimits(0.0, mid + spread,
		    _kPanels[i].dataSet(0).points(), mid - spread);                        // Set the limits
	    }
	 }
	 
	 if(_autoScale == 3)   // Group
	 {
	    // Group mode shares a range only among channels of the same type. tmin and tmax hold one
	    // entry for each of the four types, 0..3.
	    for(int i=0; i<_kPanels.length; i++)
	    {
		 int t = _selectedChannels[i]._channelType;
		 double mid = (tmax[t] + tmin[t])/2;              // The middle of the waveform
		 double spread = (tmax[t] - tmin[t])/2;
		 spread *= 1.1;                                   // Leave a bit of boundary
		 
		 _kPanels[i].setLinearDataLimits(0.0, mid + spread,
		    _kPanels[i].dataSet(0).points(), mid - spread);                        // Set the limits
	    }
	 }

	 parametersPane.repaint();                  // If zoom is true and one graphic panel was changed, then the 
	                                             //  other panels will think that they have changed to in order these 
	                                             //  must be forced to redraw

    }   // Endif channel count
  }
  
  public synchronized void displayColors(KGraphicPanel gPanel, boolean negDisplay, 
    OASISChannelInfo cinfo, int seriesNumber, boolean csps) 
  {
    int trigLevel = 0;
    Color scolor = Color.green;
    OASISContributorInfo conInfo = (OASISContributorInfo)_parent.contributors().get(cinfo._channelUniqID);
    if(conInfo != null)
    {
	 trigLevel = conInfo._triggerLevel;
    }
    
    // Trigger levels 0 and 1 keep green, 2 gives yellow, 3 dark orange and 4 red. Other levels
    // also keep green. A channel in the parent's relatives table is always blue, whatever its
    // level.
    switch(trigLevel)
    {
    case 1 :     // green is default above
    case 0:
	 break;
    case 2 :
	 scolor = Color.yellow;
	 break;
    case 3 :
	 scolor = Color.orange.darker();
	 break;
    case 4:
	 scolor = Color.red;
	 break;
    }   
    if((String)_parent.relatives().get(cinfo._channelUniqID) != null)
    {
	 scolor = Color.blue;
    }
    
    if(negDisplay)
    {
	 gPanel.setBackground(Color.black);
	 gPanel.setDataColor(seriesNumber, scolor);
	 gPanel.setAxisLegends(titleFont, superFont, Color.white, Color.gray);
	 gPanel.setZoomColor(Color.blue);
       gPanel.setMouseEditColor(Color.red);
	 _legendColor = Color.white;
    }
    else
    {
	 // With csps false the light display uses a white background and blue data, ignoring the
	 // trigger color.
	 if(csps) 
	 {
	    gPanel.setBackground(Color.lightGray);
	    gPanel.setDataColor(seriesNumber, scolor);
	 } 
	 else 
	 {
	    gPanel.setBackground(Color.white);
	    gPanel.setDataColor(seriesNumber, Color.blue);
	 }
	 gPanel.setAxisLegends(titleFont, superFont, Color.black, Color.gray);
	 gPanel.setZoomColor(Color.red);
       gPanel.setMouseEditColor(Color.red);
	 _legendColor = Color.black;
    }
  } 

  synchronized void rePaintAll()
  {
    if((channelCount() > 0) && _kPanels != null)
    {
	 for(int i=0; i<panelCount(); i++)
	 {
	    // The units label applies to acceleration channels only; the other types replace it below.
	    String ytitle = unitChoices[_units];
	    switch(_selectedChannels[i]._channelType)
	    {
	    case 1:
		 ytitle = "cm/s";
		 break;
	    case 2:
		 ytitle = "cm";
		 break;
	    case 3:
		 ytitle = "Drift cm";
		 break;
	    }
	    _kPanels[i].setLeftTitle(ytitle, titleFont, _legendColor);

	    String title = _selectedChannels[i]._channelName;
	    switch(_selectedChannels[i]._channelType)
	    {
	    case 0:
		 title += " (Acceleration)";
		 break;
	    case 1:
		 title += " (Velocity)";
		 break;
	    case 2:
		 title += " (Displacement)";
		 break;
	    case 3:
		 title += " (Drift)";
		 break;
	    default:
		 break;
	    }
	    _kPanels[i].setTopTitle(title, titleFont, _legendColor);

	    _kPanels[i].setMouseEdit(false);
         _kPanels[i].setZoom(false);

	    // From the channel info we can figure out the unit conversion and the yaxis format
	    double gscale = _selectedChannels[i]._channelFullScale/
		_selectedChannels[i]._channelFullScaleADC/_selectedChannels[i]._channelSensitivity;
	    double dt = 1./_selectedChannels[i]._channelSps;

           // The accelerometers have to have their display units and y-axis changed.  The velocimeters
           //  displacements and drifts follow a pattern that is less involved.
	    switch(_selectedChannels[i]._channelType)
	    {
	    case 1:     // Vel
	    case 2:     // Disp
	    case 3:     // Drift
		 _kPanels[i].setYAxisFormat(gscale*980.665, 6);        // Standard earth now cm/s
		 break;
	    case 0:
		 // The cases follow the order of unitChoices: 0 Counts, 1 Volts, 2 g, 3 cm/s^2, 4 gal.
		 // Only acceleration channels follow the units selector.
		 switch(_units)
		 {
		 case 0: // Counts
		    _kPanels[i].setYAxisFormat(1.0, 0);        // Set the format
		    break;
		 case 1: // Volts
		    _kPanels[i].setYAxisFormat(_selectedChannels[i]._channelFullScale/
			_selectedChannels[i]._channelFullScaleADC, 6);        // Set the format
		    break;
		 case 2: // g
		    _kPanels[i].setYAxisFormat(gscale, 6);        // Set the format
		    break;
		 case 3: // cm/s^2
		    _kPanels[i].setYAxisFormat(gscale*980.665, 6);        // Set the format
		    break;
		 case 4: // gal
		    _kPanels[i].setYAxisFormat(gscale*981., 6);        // Set the format
		    break;
		 }
		 break;
	    }
	 }
    
	 for(int i=0; i<_kPanels.length; i++)
	 {
         _kPanels[i].setKeyPressCallback(null);
	    _kPanels[i].setMouseClickCallback(new MouseClickCallback(i));
	    multiChanPane.add(_kPanels[i], null);
	 }
	 parametersPane.add(multiChanPane, BorderLayout.NORTH);
	 this.validate();
    }
  }

  
  // Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) 
    {
	 // Both threads stop before the window goes, so no handler runs while it is disposed. Clearing
	 // the parent's handle stops further calls into this window from the parent. Open sub-displays
	 // get a closing event so they shut down too.
	 _arrivalThread.shutdown();
	 _repaintThread.shutdown();
	 _parent.setWaveforms(null);               // Clear out the external handle to this object
	 
	 if(_fft != null)
	    _fft.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	 
	 if(_spectra != null)
	    _spectra.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	 
	 if(_pm != null)
	    _pm.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
   
	 dispose();
    }
  }

  void grid_actionPerformed(ActionEvent e, boolean wasMenu)
  {
    if(wasMenu)
    {
	 // A menu click does not change the toggle button, so its state is inverted here. A button
	 // click has already flipped the state, so it is read as is.
	 _grid = !gridButton.isSelected();                // The menu toggles the button state
    }
    else
	 _grid = gridButton.isSelected();
    gridButton.setSelected(_grid);
    OASISGUI.wfCfg().setValue("GRID", "" + _grid);
    
    for(int i=0; i<panelCount(); i++)
    {
	 _kPanels[i].setGridMode(_grid);
    }
    rePaintAll();
  }
  
  void negDisplay_actionPerformed(ActionEvent e, boolean wasMenu)
  {
    if(wasMenu)
    {
	 // Same as the grid toggle: the menu inverts the button state, and the button reports its own.
	 _negDisplay = !negativeButton.isSelected();                // The menu toggles the button state
    }
    else
	 _negDisplay = negativeButton.isSelected();
    negativeButton.setSelected(_negDisplay);
    OASISGUI.wfCfg().setValue("NEGDISPLAY", "" + _negDisplay);
    
    for(int i=0; i<panelCount(); i++)
    {
	 displayColors(_kPanels[i], _negDisplay, _selectedChannels[i], 0, true);
    }
    rePaintAll();
  }

  void columns_actionPerformed(LabeledChoiceField field)
  {
    if(_columns != field.getComboBox().getSelectedIndex()+1)
    {
	 _columns = field.getComboBox().getSelectedIndex()+1;
	 OASISGUI.wfCfg().setValue("COLUMNS", "" + _columns);
	 gridLayout2.setColumns(_columns);
	 int rows = (channelCount() + _columns - 1)/_columns;
	 gridLayout2.setRows(rows);
	 rePaintAll();
    }
  }

  void sort_actionPerformed(LabeledChoiceField field)
  {
    if(_sorting != field.getComboBox().getSelectedIndex())
    {
	 _sorting = field.getComboBox().getSelectedIndex();
	 OASISGUI.wfCfg().setValue("SORTING", "" + _sorting);
	 // The sort order is only used when the channel list is built, so the new order shows at the
	 // next channel selection.
	 GUI.info("Reselect channels to use new sort method.");
	 rePaintAll();
    }
  }

  void units_actionPerformed(ActionEvent e)
  {
    _units = unitsSelect.getComboBox().getSelectedIndex();
    OASISGUI.wfCfg().setValue("UNITS", "" + _units);
    rePaintAll();
  }

  void multich_actionPerformed(ActionEvent e)
  {
    if(_allChannels.size() <= 0)
    {
	 GUI.error("No channels are yet available for selection!");
    }
    else
    {
	 int index = 0;
	 String[] names = new String[_allChannels.size()];                     // 0
	 int[] number = new int[_allChannels.size()];                          // 1
	 int[] type = new int[_allChannels.size()];                            // 2
	 String[] digitizer = new String[_allChannels.size()];                 // 3
	 for(Enumeration q=_allChannels.elements() ; q.hasMoreElements() ;) 
	 {
	    OASISChannelInfo ci = (OASISChannelInfo)q.nextElement();
	    names[index] = ci._channelName;       // 0
	    number[index] = ci._channelNumber;    // 1
	    type[index] = ci._channelType;        // 2
	    digitizer[index] = ci._digitizer;     // 3
	    index++;
	 }

	 // This is a bubble sort that starts over from the front after every swap and stops after a
	 // pass with no swap. The four arrays are swapped together so each row stays one channel.
	 // Sorting 0 orders by digitizer and then channel number; any other value orders by name. Only
	 // the sorted names are passed to the dialog.
	 boolean modified = true;
	 while(modified)
	 {
	    modified = false;
	    for(int i=0; i<number.length-1; i++)
	    {
               if(_sorting == 0)
               {
		   if((digitizer[i].compareTo(digitizer[i+1]) > 0) || 
		      ((digitizer[i].compareTo(digitizer[i+1]) == 0) && 
		      (number[i] > number[i+1])))
		 {
		    modified = true;
		 }
               }
               else
               {
		   if(names[i].compareTo(names[i+1]) > 0)
		 {
		    modified = true;
		 }
               }
		    
		 if(modified)
		 {
		    int nTemp = number[i];
		    int nType = type[i];
		    String sTemp = names[i];
		    String dTemp = digitizer[i];
		    number[i] = number[i+1];
		    type[i] = type[i+1];
		    names[i] = names[i+1];
		    digitizer[i] = digitizer[i+1];
		    number[i+1] = nTemp;
		    type[i+1] = nType;
		    names[i+1] = sTemp;
		    digitizer[i+1] = dTemp;
		    break;
		 }
	    }
	 }

	 StringSelectDialog selectdlg = new StringSelectDialog(this, "Select channels", "Waveforms", names, true, 0);
	 if(selectdlg.getSelections() != null)
	 {
	    String[] selections = selectdlg.getSelections();
	    // The arrival thread is paused while the selection, _allChannels and _dataPackets are
	    // reset, so arrivalHandler never sees them half cleared.
	    _arrivalThread.pause(true);

	    // If something was selected, then we have to go and query the list of 
	    //  current channel information and determine which ones need to change.
	    int foundIndess = 0;
	    _selectedChannels = null;
	    _selectedUniqIds.clear();
	    // Each selected name is matched, ignoring case, to the first registered channel with that
	    // name. CHANNELSELECT keys are numbered 0..n-1 and CHANNELCOUNT is written last. Stale
	    // keys above the count are ignored, because readers stop at CHANNELCOUNT.
	    for(int i=0; i<selections.length; i++)
	    {
		 for(Enumeration q=_allChannels.elements() ; q.hasMoreElements() ;) 
		 {
		    OASISChannelInfo ci = (OASISChannelInfo)q.nextElement();
		    if(selections[i].equalsIgnoreCase(ci._channelName))
		    {
			 _selectedUniqIds.add(ci._channelUniqID);
			 OASISGUI.wfCfg().setValue("CHANNELSELECT" + foundIndess, ci._channelUniqID);
			 foundIndess++;
			 break;
		    }
		 }
	    }
	    OASISGUI.wfCfg().setValue("CHANNELCOUNT", "" + foundIndess);
	    // _allChannels is emptied so that every channel registers again on its next packet. That
	    // rebuilds _selectedChannels in arrivalHandler from the new _selectedUniqIds.
	    _allChannels.clear();
	    _dataPackets = null;
	    _loadAndDisplayRequest = true;
	    _arrivalThread.pause(false);

	    // Broadcast that the waveform channel selection has changed
	    Parameters parameters = new Parameters();
	    parameters.setValue("Argc", "2");
	    parameters.setValue("Argv0", "OASIS");
	    parameters.setValue("Argv1", "WFVUPDATE");
	    SMARTSModule.broadcast(parameters);
	 }
    }
  }
  
  void fft_actionPerformed(ActionEvent e)
  {
    if(_fft == null)   
    {
	 _fft = new OASISFFTDlg(_parent, this);
	 _fft.setVisible(true);
    }
    else
    {
	 _fft.toFront();
    }
  }
  
  void spectra_actionPerformed(ActionEvent e)
  {
    if(_spectra == null)   
    {
	 _spectra = new OASISSpectraDlg(_parent, this);
	 _spectra.setVisible(true);
    }
    else
    {
	 _spectra.toFront();
    }
  }
  
  void pm_actionPerformed(ActionEvent e)
  {
    if(_pm == null)   
    {
	 _pm = new OASISPMDlg(_parent, this);
	 _pm.setVisible(true);
    }
    else
    {
	 _pm.toFront();
    }
  }
  
  void meanRemoval_actionPerformed(LabeledChoiceField field)
  {
    if(_meanRemoval != field.getComboBox().getSelectedIndex())
    {
	 // The new mean setting only affects traces built after this; traces already shown keep their
	 // current data.
	 _meanRemoval = field.getComboBox().getSelectedIndex();
	 OASISGUI.wfCfg().setValue("MEANREMOVE", "" + _meanRemoval);
    }
  }

  boolean setWindowWidth(String newWidthStr)
  {
    boolean result = true;
    int vsec = Misc.atoi(newWidthStr);
    // Only widths above 5 seconds are accepted. Otherwise the setup dialog stays open, because it
    // only closes when this returns true.
    if(vsec > 5)
    {
	 // Pausing keeps arrivalHandler from indexing _dataPackets with the new width before the
	 // repaint thread has reallocated it. Clearing _dataPackets stops any packet from being stored
	 // until then.
	 _arrivalThread.pause(true);
	 _dataPackets = null;
	 _windowWidth = vsec;
	 _loadAndDisplayRequest = true;
	 _arrivalThread.pause(false);
	 OASISGUI.wfCfg().setValue("WINDOWWIDTH", "" + _windowWidth);
    }
    else
    {
	 result = false;
	 GUI.error("Window width is too small (must be > 5 seconds)");
    }
    
    return result;
  }

  void autoScale_actionPerformed(LabeledChoiceField field)
  {
    if(_autoScale != field.getComboBox().getSelectedIndex())
    {
	 // The new mode is used the next time setDisplayLimits runs.
	 _autoScale = field.getComboBox().getSelectedIndex();
	 OASISGUI.wfCfg().setValue("AUTOSCALE", "" + _autoScale);
    }
  }

  void wizard_actionPerformed(ActionEvent e)
  {
    OASISWaveformSetupDlg setup = new OASISWaveformSetupDlg(this, this, this);
    setup.setModal(true);
    setup.setVisible(true);
  }
  
  // File | Exit action performed
  void exit_actionPerformed(ActionEvent e) 
  {
    _arrivalThread.shutdown();
    _repaintThread.shutdown();
    _parent.setWaveforms(null);               // Clear out the external handle to this object
    
    if(_fft != null)
	 _fft.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    
    if(_spectra != null)
	 _spectra.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    
    if(_pm != null)
	 _pm.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    
    dispose();
  }


  Vector _dataVector = new Vector();
  ArrivalThread _arrivalThread = new ArrivalThread(this);
  RepaintThread _repaintThread = new RepaintThread(this);
  
  SMARTSData[][] _dataPackets = null;
  KGraphicPanel[] _kPanels = null;
  Hashtable _allChannels = new Hashtable();
  Vector _selectedUniqIds = new Vector();
  OASISChannelInfo[] _selectedChannels = null;
  OASISGUI _parent = null;
  
  // The configuration data for this window is stored here
  String[] unitChoices = {"Counts", "Volts", "g", "cm/s^2", "gal"};
  int _autoScale = 1;
  int _meanRemoval = 1;
  int _columns = 1;
  int _sorting = 0;
  int _units = 1;
  int _windowWidth = 30;       // Seconds

  boolean _grid = false;
  boolean _negDisplay = true;
  boolean _updateRequest = false;
  boolean _loadAndDisplayRequest = false;
  
  protected static class PPanel extends JPanel
  {
    private final OASISWaveformDlg owner;
    protected PPanel(OASISWaveformDlg _owner)
    {
	 owner = _owner;
    }
    
    /**
     * Every repaint of the parameters pane runs rePaintAll. That refreshes titles and axis formats
     * and adds the panels back after loadAndDisplayData has removed them.
     */
    public void paint(Graphics g)
    {
	 super.paint(g);
	 owner.rePaintAll();
    }
  }

  protected static class RepaintThread extends Thread
  {
    private boolean _terminate;                               // Exit if true
    private final OASISWaveformDlg owner;
    
     protected RepaintThread(OASISWaveformDlg _owner)
    {
	 owner = _owner;
	 _terminate = false;
    }
    
    public void shutdown()
    {
	 _terminate = true;
	 interrupt();
    }

    /**
     * The first pass waits one second, then both request flags are polled about every 900 ms. A
     * load flag is cleared before its work runs, so a request set meanwhile is served next cycle.
     */
    public void run()
    {
	 try 
	 {
	    sleep(1000);
	    while(!_terminate)
	    {
		 try
		 {
		 if(owner._loadAndDisplayRequest)
		 {
		    owner._loadAndDisplayRequest = false;
		    owner.loadAndDisplayData();
		    // loadAndDisplayData rebuilds all panels and _dataPackets from _selectedChannels and
		    // _windowWidth. Requests set from any thread are served here, one cycle later.
		 }
		 
		 if(owner._updateRequest)      // update colors and limits
		 {
		    owner.setDisplayLimits();
		    owner.displayTriggerStatus();
		    owner._updateRequest = false;
		 }
		 }
		 catch(RuntimeException e)
		 {
		    e.printStackTrace();
		 }
		 
		 sleep(900);
	    }
	 }
	 catch(Exception e) 
	 {
	 }
    }
  }

  protected static class ArrivalThread extends Thread
  {
    private boolean _terminate;                               // Exit if true
    private volatile boolean _pause;                          // When true, means that we should sleep instead of working
    private Object _sync;                                     // sync object, used to tell if the thread is busy
    private volatile boolean _busy;                           // Indicates if the thread is busy
    private final OASISWaveformDlg owner;
    
     protected ArrivalThread(OASISWaveformDlg _owner)
    {
	 owner = _owner;
	 _terminate = false;
	 _pause = false;
	 _sync = new Object();
	 _busy = false;
    }
    
    /**
     * _terminate stops the loop after the current packet. The interrupt then ends a pending sleep.
     */
    public void shutdown()
    {
	 _terminate = true;              // just so it will cleanly die
	 
	 // Wait until the thread has finished handling the current packet.
	 while(_busy)
	 {
	    Misc.sleep(1000);
	 }
	 interrupt();                    // Should cause it to shut down
    }

    /**
     * pause(true) returns only once no packet is being handled, polling every 100 ms. A packet
     * that arrives while paused stays queued until pause(false).
     */
    public void pause(boolean value)
    {
	 _pause = value;
	 if(_pause)
	 {
	    while(_busy)
	    {
		 Misc.sleep(100);
	    }
	 }
    }

    public void run()
    {
	 try 
	 {
	    while(!_terminate)           // Check to see if we were terminated
	    {
		 // The packet is removed from the queue only after arrivalHandler returns. _busy covers
		 // the pause check and that call, so pause() and shutdown() can wait for the current packet.
		 _busy = true;
		 if(!_pause && owner._dataVector.size() > 0)     // In pause mode we go to sleep
		 {
		    SMARTSData data = (SMARTSData)owner._dataVector.elementAt(0);
		    try
		    {
			 owner.arrivalHandler(data);
		    }
		    catch(RuntimeException e)
		    {
			 e.printStackTrace();
		    }
		    _busy = false;
		    owner._dataVector.removeElementAt(0);
		 }
		 else
		 {
		    _busy = false;
		    synchronized(_sync)
		    {
			 _sync.notifyAll();
		    }
		    sleep(1000);
		 }
	    }
	 }
	 catch(Exception e) 
	 {
	    _busy = false;
	 }
	 
	 synchronized(_sync)
	 {
	    _sync.notifyAll();
	 }
    }
  }

  class MouseClickCallback implements StringCallback
  {
    int _cix = -1;
    public MouseClickCallback(int index)
    {
	 _cix = index;
    }

    // This will handle the tuple x y button
    public void handle(String string)
    {
	 // The first of the three space-separated tokens is read as the button number.
	 StringTokenizer st = new StringTokenizer(string);
	 if(st.countTokens() == 3)
	 {
	    int button = Misc.atoi(st.nextToken());
	    switch(button)
	    {
	    case 1:     // Left button pressed
	    {
		 // A left button pressed marks the related panels: a drift channel is related
		 //  to the displacement channels of its drift pair, any other channel to the
		 //  non-drift channels of the same digitizer that share its channel slot.
		 OASISChannelInfo cinfo = (OASISChannelInfo)_selectedChannels[_cix];
		 _parent.setRelatives(new Hashtable());                     // Clear out non-used list.
		 if(cinfo._channelType == 3)                          // Drift
		 {
		    // DriftPair is read as "start:end" channel numbers. Only displacement channels (type
		    // 2) of the same digitizer with one of those numbers are marked. A value without
		    // exactly two parts marks nothing.
		    String driftPair = RuntimeParams.getParam(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.DriftPair", "sta", cinfo._digitizer), 
			  "ch", (new Integer(cinfo._channelNumber).toString())), "none");
		    StringTokenizer st2 = new StringTokenizer(driftPair, ":");
		    if(st2.countTokens() == 2)
		    {
			 int sch = Misc.atoi(st2.nextToken());
			 int ech = Misc.atoi(st2.nextToken());
			 // Now that we know the start channel and the end channel for the drift pair 
			 //  we are free to look through the other panels and establish if this channel 
			 //  is related to a displacement sensor, therefore share a common color.
			 for(int i=0; i<channelCount(); i++)
			 {
			    OASISChannelInfo cinfo2 = (OASISChannelInfo)_selectedChannels[i];
			    if(cinfo2._digitizer.equalsIgnoreCase(cinfo._digitizer) && 
				  (cinfo2._channelType == 2) && 
				  ((cinfo2._channelNumber == sch) || (cinfo2._channelNumber == ech)))
			    {
				 _parent.relatives().put(cinfo2._channelUniqID, cinfo2._channelName);
			    }
			 }
		    }
		 }
		 else      // In this case, we have a non-drift channel.
		 {
		    int physicalChannels = RuntimeParams.getParams().getInt( cinfo._digitizer + "." +
			"NPhysicalChannels", 1);
		    // Related channels share the same slot within a block of physicalChannels. With 3
		    // physical channels, clicking channel 2 gives loc 2 and marks channels 2, 5 and 8;
		    // channel 11 has the same slot but is a drift channel and is skipped. The default of 1
		    // keeps % from dividing by zero.
		    int loc = cinfo._channelNumber % physicalChannels;
		    for(int i=0; i<channelCount(); i++)
		    {
			 OASISChannelInfo cinfo2 = (OASISChannelInfo)_selectedChannels[i];
			 if(cinfo2._digitizer.equalsIgnoreCase(cinfo._digitizer) && 
			       (cinfo2._channelType != 3) && 
			       ((cinfo2._channelNumber % physicalChannels) == loc))
			 {
			    _parent.relatives().put(cinfo2._channelUniqID, cinfo2._channelName);
			 }
		    }
		 }
		 break;
	    }
	    default:                          // Any other button, just clear all colors
		 _parent.setRelatives(new Hashtable());                     // Clear out non-used list.
		 break;
	    }

	    // Now, look through all of the panels that have been loaded and make sure that they are 
	    //  colored appropriately.
	    for(int i=0; i<channelCount(); i++)
	    {
		 displayColors(_kPanels[i], _negDisplay, _selectedChannels[i], 0, true);
	    }
	 }
    }
  } 

   // Setup toolbar actionAdapters
   class WaveformDlg_wizard_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_wizard_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.wizard_actionPerformed(e);
     }
   }
   
   // Setup toolbar actionAdapters
   class WaveformDlg_grid_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;
     boolean force;

     WaveformDlg_grid_actionAdapter(OASISWaveformDlg adaptee, boolean force) 
     {
	  this.adaptee = adaptee;
	  this.force = force;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.grid_actionPerformed(e, force);
     }
   }
   
   // Setup toolbar actionAdapters
   class WaveformDlg_negative_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;
     boolean force;

     WaveformDlg_negative_actionAdapter(OASISWaveformDlg adaptee, boolean force) 
     {
	  this.adaptee = adaptee;
	  this.force = force;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.negDisplay_actionPerformed(e, force);
     }
   }
   
   // Toolbar Multi channel select button action adapter
   class WaveformDlg_multich_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_multich_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.multich_actionPerformed(e);
     }
   }

   // Toolbar fft button action adapter
   class WaveformDlg_fft_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_fft_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.fft_actionPerformed(e);
     }
   }
   
   // Toolbar spectra button action adapter
   class WaveformDlg_spectra_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_spectra_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.spectra_actionPerformed(e);
     }
   }

   // Particle motion (pm) button action adapter
   class WaveformDlg_pm_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_pm_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }
     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.pm_actionPerformed(e);
     }
   }

   // Units selector in the toolbar
   class WaveformDlg_units_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_units_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }

     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.units_actionPerformed(e);
     }
   }

   // Adapters that are used in the WaveformsDlg
   class WaveformDlg_exit_actionAdapter implements java.awt.event.ActionListener 
   {
     OASISWaveformDlg adaptee;

     WaveformDlg_exit_actionAdapter(OASISWaveformDlg adaptee) 
     {
	  this.adaptee = adaptee;
     }

     public void actionPerformed(ActionEvent e) 
     {
	  adaptee.exit_actionPerformed(e);
     }
   }

   // The dialog used to set up the waveform display.
   private static class OASISWaveformSetupDlg extends JDialog 
   {
     JPanel panel1;
     JPanel panel2;
     JPanel insetsPanel1;
     JPanel insetsPanel2;
     JButton closeButton;
     LabeledChoiceField columnsSelect;
     LabeledChoiceField sortSelect;
     LabeledChoiceField meanRemovalSelect;
     LabeledChoiceField autoScaleSelect;
     LabeledTextField windowWidth;
     BorderLayout borderLayout1;
     BorderLayout borderLayout2;
     FlowLayout flowLayout1;
     FlowLayout flowLayout2;
     GridLayout gridLayout1;
     OASISWaveformDlg _fview = null;
     final private OASISWaveformDlg owner;
     
     public OASISWaveformSetupDlg(OASISWaveformDlg parent, Frame frame, OASISWaveformDlg fview) 
     {
	  super(frame);
	  owner = parent;
	  panel1 = new JPanel();
	  panel2 = new JPanel();
	  insetsPanel1 = new JPanel();
	  insetsPanel2 = new JPanel();
	  closeButton = new JButton();
	  columnsSelect = new LabeledChoiceField();
	  sortSelect = new LabeledChoiceField();
	  meanRemovalSelect = new LabeledChoiceField();
	  autoScaleSelect = new LabeledChoiceField();
	  windowWidth = new LabeledTextField();
	  borderLayout1 = new BorderLayout();
	  borderLayout2 = new BorderLayout();
	  flowLayout1 = new FlowLayout();
	  flowLayout2 = new FlowLayout();
	  gridLayout1 = new GridLayout();
	  _fview = null;
	  _fview = fview;
	  enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	  try 
	  {
	    jbInit();
	  }
	  catch (Exception e) 
	  {
	    e.printStackTrace();
	  }
	  pack();
     }
     
     public void setVisible(boolean b) 
     {
	  GUI.centerComponent(this, _fview);
	  super.setVisible(b);
     }
     
     //Component initialization
     private void jbInit() throws Exception  
     {
	  this.setTitle("Waveform Viewer Setup");
	  this.setResizable(false);
	  String[] columns = {"1", "2", "3", "4", "5", "6"};
	  columnsSelect = new LabeledChoiceField("Columns:", columns, false, null, false);
	  columnsSelect.getComboBox().addActionListener(new WaveformDlg_columns_actionAdapter(_fview)); 
	  columnsSelect.setToolTipText("Graphic columns");
	  // Combo index is columns minus 1 (1..6). The column, sort, mean and autoscale handlers
	  // compare against the current value, so setting these initial indexes changes nothing.
	  columnsSelect.getComboBox().setSelectedIndex(_fview._columns - 1);

	  String[] sort = {"Number of channel", "Name of channel"};
	  sortSelect = new LabeledChoiceField("Sorting:", sort, false, null, false);
	  sortSelect.getComboBox().addActionListener(new WaveformDlg_sort_actionAdapter(_fview)); 
	  sortSelect.setToolTipText("Graphic channel sorting");
	  sortSelect.getComboBox().setSelectedIndex(_fview._sorting);

	  String[] mean = {"As Read", "Removed"};
	  meanRemovalSelect = new LabeledChoiceField("Mean:", mean, false, null, false);
	  meanRemovalSelect.getComboBox().addActionListener(new WaveformDlg_meanRemoval_actionAdapter(_fview)); 
	  meanRemovalSelect.setToolTipText("Mean Removal");
	  meanRemovalSelect.getComboBox().setSelectedIndex(_fview._meanRemoval);

	  String[] autoScale = {"None", "Global", "Individual", "Group"};
	  autoScaleSelect = new LabeledChoiceField("Autoscale:", autoScale, false, null, false);
	  autoScaleSelect.getComboBox().addActionListener(new WaveformDlg_autoScale_actionAdapter(_fview)); 
	  autoScaleSelect.setToolTipText("Autoscale mode");
	  autoScaleSelect.getComboBox().setSelectedIndex(_fview._autoScale);
	  
	  windowWidth = new LabeledTextField("Window Width:", _fview._windowWidth + "", true, null);
	  windowWidth.setToolTipText("Width of waveforms display window in seconds");
	  
	  panel1.setLayout(borderLayout1);
	  panel2.setLayout(borderLayout2);
	  insetsPanel1.setLayout(flowLayout1);
	  gridLayout1.setRows(6);
	  gridLayout1.setColumns(1);
	  insetsPanel2.setLayout(gridLayout1);
	  insetsPanel2.setBorder(new EmptyBorder(10,60,10,10));
	  closeButton.addActionListener(new WaveformSetupDlg_close_actionAdapter(this));
	  closeButton.setText("OK");
	  getContentPane().add(panel1, null);
	  insetsPanel2.add(columnsSelect);
	  insetsPanel2.add(sortSelect);
	  insetsPanel2.add(meanRemovalSelect);
	  insetsPanel2.add(autoScaleSelect);
	  insetsPanel2.add(windowWidth);
	  panel2.add(insetsPanel2,  BorderLayout.CENTER);
	  insetsPanel1.add(closeButton, null);
	  panel1.add(insetsPanel1,  BorderLayout.SOUTH);
	  panel1.add(panel2, BorderLayout.NORTH);
     }
     
     void close_actionPerformed(ActionEvent e) 
     {
	  // The window width is applied only through OK. Closing the dialog by the window frame
	  // discards an edited width.
	  if(_fview.setWindowWidth(windowWidth.getText()))
	    this.dispose();
     }
     
     //Overridden so we can exit when window is closed
     protected void processWindowEvent(WindowEvent e) 
     {
	  super.processWindowEvent(e);
	  if (e.getID() == WindowEvent.WINDOW_CLOSING) 
	  {
	    dispose();
	  }
     }

     // The group of actionAdapters used in the setup dialog
     class WaveformSetupDlg_close_actionAdapter implements java.awt.event.ActionListener 
     {
       OASISWaveformSetupDlg adaptee;

       WaveformSetupDlg_close_actionAdapter(OASISWaveformSetupDlg adaptee) 
       {
	    this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) 
       {
	    adaptee.close_actionPerformed(e);
       }
     }

     class WaveformDlg_autoScale_actionAdapter implements java.awt.event.ActionListener 
     {
       OASISWaveformDlg adaptee;

       WaveformDlg_autoScale_actionAdapter(OASISWaveformDlg adaptee) 
       {
	    this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) 
       {
	    adaptee.autoScale_actionPerformed(autoScaleSelect);
       }
     }

     class WaveformDlg_meanRemoval_actionAdapter implements java.awt.event.ActionListener 
     {
       OASISWaveformDlg adaptee;

       WaveformDlg_meanRemoval_actionAdapter(OASISWaveformDlg adaptee) 
       {
	    this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) 
       {
	    adaptee.meanRemoval_actionPerformed(meanRemovalSelect);
       }
     }

     class WaveformDlg_sort_actionAdapter implements java.awt.event.ActionListener 
     {
       OASISWaveformDlg adaptee;

       WaveformDlg_sort_actionAdapter(OASISWaveformDlg adaptee) 
       {
	    this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) 
       {
	    adaptee.sort_actionPerformed(sortSelect);
       }
     }

     class WaveformDlg_columns_actionAdapter implements java.awt.event.ActionListener 
     {
       OASISWaveformDlg adaptee;

       WaveformDlg_columns_actionAdapter(OASISWaveformDlg adaptee) 
       {
	    this.adaptee = adaptee;
       }

       public void actionPerformed(ActionEvent e) 
       {
	    adaptee.columns_actionPerformed(columnsSelect);
       }
     }
     
   }
  
  // Will throw a NoClassDefFoundError if class cannot loaded.
  static Class loadClass(String className) 
  {
    Class c = null;
    
    try 
    {
	 c = Class.forName(className);
    }
    catch (ClassNotFoundException e) 
    {
	 throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
    
    return c;
  }
  
}
