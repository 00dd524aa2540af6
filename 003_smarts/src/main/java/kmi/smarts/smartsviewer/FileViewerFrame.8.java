package kmi.smarts.smartsviewer;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.ScrollMessageDialog;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.ToolBarToggleButton;
import kmi.guiutil.WinMetricsMgr;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

public class FileViewerFrame extends JFrame {

  KPrintPanel singleChanPane = new KPrintPanel();  		// used for printing
  KPrintPanel multiChanPane = new KPrintPanel(); 		// used for printing & display
  GridLayout gridLayout2 = new GridLayout();        	 

  ToolBarToggleButton gridButton = new ToolBarToggleButton(this, "grid.gif");
  ToolBarToggleButton negDisplayButton = new ToolBarToggleButton(this, "negdisplay.gif");
  ToolBarToggleButton dacModeButton = new ToolBarToggleButton(this, "dac.gif");
  ToolBarToggleButton multiChButton = new ToolBarToggleButton(this, "multich.gif");
  ToolBarToggleButton cursorButton = new ToolBarToggleButton(this, "cursor.gif");

  LabeledChoiceField unitsSelect = new LabeledChoiceField();
             
  int[]  _fontSizes = { 12, 14, 16, 18, 20, 22, 24 };
	Font titleFont = new Font("Dialog", Font.BOLD, _fontSizes[0]);
	Font superFont = new Font("Dialog", Font.BOLD, _fontSizes[0] - 2);
	String _stationSN = null;										// station S/N

	boolean _isPrinting = false;
	String frameTitle = "File Viewer";

	int _multiChBitmap = -1;										// bitmap of channels to display
  private WinMetricsMgr _wmm = null;          // window metrics manager

  String[] _dfiles = null;                    // original data filename(s) being displayed
  String[] _tfiles = null;                    // ...& their temporary file(s)
  String[] supportedExtensions = { ".evt", ".trg", ".txt", ".asc", ".mat", ".v0" };
  int _fileTypeIndex = -1;                    // index into supportedExtensions
  ChannelStorage _channelStorage = null;      // manage multiple channels

  KGraphicPanel[] _kPanels = null;            

  ConfigFile _cfg = null;         						// configuration file parameters
  ConfigFile _msbCfg = null;         					// MSB conversion wizard parameters

  String _filePath = null;                    // last path we found a file in
  
 	int _autoScale = 1;	// default
 	int _meanRemoval = 1;	// default is True
 	int _columns = 1;	// default is one
 	int _fontSize = 0;	// default is first item in _fontSizes array
 	int _units = 1;	// default
 	boolean _grid = false;	// default is false
 	
 	boolean _negDisplay = false;
 	boolean _dacMode = false;
 	boolean _multiCh = true;	// default is true
 	boolean _cursor = false;
 	int     _channelIndex = 0;// default
 	
  boolean openSuccess = false;
  private boolean _sysExitEnabled = false;
  private boolean _filesAreTemporary = true;
  
  private FileViewerFrame _thisFrame;

  // if the three mappings starting at channel are all zero, or do not cover
  // channel..channel+2, reset them to a one-to-one mapping
  private void validateChannelMapping (GenericEvent event, int channel)
  {
  	int i;
  	boolean found[] = new boolean[3];
  	boolean unInitialized = true;
  	boolean invalidMapping = false;
  	
  	found[1] = found[2] = found[0] = false;
  	
  	for (i = channel; i < (channel + 3); i++) {
      int x = event.getChannelPhysicalMapping(i) & 0x7F;
      if (x != 0) unInitialized = false;
      // Offset relative to channel, so only values channel..channel+2 mark a slot as found.
      x -= channel;
      if (x >= 0 && x <= 2) {
      	found[x] = true;
      }
  	}
  	
  	invalidMapping = !found[0] || !found[1] || !found[2];

  	if (unInitialized || invalidMapping) {
  		event.setChannelPhysicalMapping(channel, channel);
  		event.setChannelPhysicalMapping(channel + 1, channel + 1);
  		event.setChannelPhysicalMapping(channel + 2, channel + 2);
  	}
  }

  /**
   * Lists the name of every mask that has a bit set in vi, one per indented line. names is indexed
   * in step with masks. Bits outside all masks are ignored once any name matched. With no match
   * the result is "None Known" for 0, otherwise the hex value.
   */
  private String eMask(int vi, int masks[], String names[])
  {
  	String str = "";
    
    for (int i = 0; i < masks.length; i++) {
      if ((vi & masks[i]) != 0)
      	str = str + "  " + names[i] + "\n";
    }
    
    if (str.length() == 0) {
    	if (vi == 0) {
        str = str + "None Known\n";
      } else {
        str = str + "Unknown (" + Misc.toHex(vi, 4) + ")\n";
      }
    }
    
    return str;
  }
  
  /**
   * Appends the name of every value equal to vi, so duplicate entries in values give several
   * names. With no match the result is "Unknown" and the hex value.
   */
  private String eVal(int vi, int values[], String names[]) 
  {
  	String str = "";
    
    for (int i = 0; i < values.length; i++) {
      if (vi == values[i])
        str = str + " " + names[i];
    }
    
    if (str.length() == 0) str = str + " Unknown (" + Misc.toHex(vi, 4) + ")";
    
    return str; 
  }
  
  /**
   * A zero time means no time was recorded and gives "none" rather than a date.
   */
  private String convertTime (long gmtms, boolean localTime)
  {
  	if (gmtms == 0) return "none";
  	
  	GregorianCalendar j = (localTime ? new LocalCalendar(gmtms) : new GMTCalendar(gmtms));
  	
  	StringBuffer s = new StringBuffer();
  	// MONTH is zero-based, so each month takes three characters in the table; March is 2, giving z
  	// = 6 and "Mar".
  	int z = j.get(Calendar.MONTH)*3;  	
  	s.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(z, z + 3));
  	s.append(" " + j.get(Calendar.DAY_OF_MONTH));
  	s.append(", " + j.get(Calendar.YEAR));
  	s.append("  " + Misc.itoa(j.get(Calendar.HOUR_OF_DAY), 2));
  	s.append(":" + Misc.itoa(j.get(Calendar.MINUTE), 2));
  	s.append(":" + Misc.itoa(j.get(Calendar.SECOND), 2));
  	s.append("." + Misc.itoa(j.get(Calendar.MILLISECOND), 3));
  
  	return s.toString();
  }

  // --------------------------- menu callbacks ---------------------------------

  void fileExit_actionPerformed(ActionEvent e) {
    closeDown();
  }

  // user is wanting to select one or more files to display
  void open_actionPerformed(ActionEvent e) 
  {
  	String s = _cfg.getValue("EXTENSION"); 	// last file filter used (if any)
  	int type = -1;

  	JFileChooser fc1 = new JFileChooser(_filePath);
    fc1.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc1.setMultiSelectionEnabled(true);
    fc1.setDialogTitle(Language.translate("Open a file to view"));
    
    // Every filter except the remembered one is set during the loop. The remembered one is set
    // after it, so it becomes the active filter.
    for (int i = 0; i < supportedExtensions.length; i++) {
      // Matched with startsWith, so the stored text only has to begin with the extension.
      if (s != null && s.startsWith(supportedExtensions[i])) {
      	type = i;
      } else {
        fc1.setFileFilter(new ExtFileFilter(supportedExtensions[i]));
      }
    }
    
    if (type >= 0) fc1.setFileFilter(new ExtFileFilter(supportedExtensions[type]));
    
    if (fc1.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
    
    // reset any previous file selection
    _dfiles = _tfiles = null;
    // Files picked from disk must not be deleted when the frame closes.
    _filesAreTemporary = false;
    _stationSN = null;
    determineApplicationTitle();

    File files[] = fc1.getSelectedFiles();
    if (files.length > 0) {
          
      _dfiles = new String[files.length];
      _tfiles = new String[files.length];
      
      for (int i = 0; i < files.length; i++) {      
        // Files from the file system are read in place, so the display name and the data file are
        // the same path.
        _dfiles[i] = _tfiles[i] = files[i].getPath();  // _tfiles & _dfiles same when from file system
      }
    }

    _filePath = fc1.getCurrentDirectory().getPath();
      
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    loadAndDisplayData();
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    _cfg.setValue("PATH", fc1.getCurrentDirectory().getPath());
    
    if (_fileTypeIndex >= 0 && _fileTypeIndex < supportedExtensions.length) {
      // The filter description is stored, not the bare extension. It is read back through the
      // startsWith test above.
      _cfg.setValue("EXTENSION", fc1.getFileFilter().getDescription());    
    }

    if (openSuccess) determineApplicationTitle();         
  }

  // allows the user to save a local copy of each current file
  void saveAs_actionPerformed(ActionEvent e) 
  {   	
  	// Asks once per file. Cancelling any dialog, or a failed copy, skips all remaining files.
  	for (int i = 0; i < _tfiles.length; i++) {
	    JFileChooser fc1 = new JFileChooser(_filePath);
	    fc1.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc1.setDialogTitle(Language.translate("Save local copy of file"));
	
	    // The suggested name comes from the display name, but the bytes are copied from the
	    // matching data file in _tfiles.
	    String inputFile = FileUtil.fixPath(_dfiles[i]);
	    int k = inputFile.lastIndexOf(File.separatorChar);
	    if (k >= 0) {
	      inputFile = inputFile.substring(k + 1);
	    }
	    
	    File file = new File(inputFile);
	    
	    fc1.setSelectedFile(file);
	
	    if (fc1.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
	
	    try {
	      FileUtil.copy(_tfiles[i], fc1.getSelectedFile().getPath());
	    } catch (IOException ie) {
	      GUI.error(Language.translate("File copy:") + " " + ie.toString());
	      return;
	    }
	    
	    _cfg.setValue("PATH", fc1.getCurrentDirectory().getPath());  
	    _filePath = fc1.getCurrentDirectory().getPath();
    }
  }

	// prints the full Single/Multi Channel Panel
  void print_actionPerformed(ActionEvent e) 
  {
  	KPrintPanel printPane = null ;
  	
  	if (_multiCh) {
  		printPane = multiChanPane;
  	} else {
  		printPane = singleChanPane;
  	}

  	_isPrinting = true;
  	
    int i;
    PageAttributes pageAttributes = new PageAttributes() ;
    pageAttributes.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE) ;
    PrintJob pj = getToolkit().getPrintJob(this, Language.translate("File Viewer"), null, pageAttributes);
    if(pj != null) {

    	// Small fonts are set and panels repainted before setup, so the page is laid out with
    	// print-sized text.
    	titleFont = new Font("Dialog", Font.PLAIN, 6);
    	superFont = new Font("Dialog", Font.PLAIN, 4);
    	rePaintAll();
      printPane.printJobSetup(pj) ;

      if (_multiCh) {
      	// Highest selected channel. Only that panel keeps its axis scale, so a stacked printout
      	// shows the scale once at the bottom.
      	int seqLast = -1;
      	for (i = 0; i < _channelStorage.getChannels(); i++) {
      		if ((_multiChBitmap & (1 << i)) != 0) seqLast = i;
      	}

      	for (i = 0; i < _channelStorage.getChannels(); i++) {
      		if ((_multiChBitmap & (1 << i)) != 0) {
		      	_kPanels[i].skipAxisScale( (i != seqLast), false, (i == seqLast));
        		displayColors(_kPanels[i], _negDisplay);      	
		      	printPane.printGraphic(_kPanels[i]); 
      		}
      	}
      } else {
      	displayColors(_kPanels[_channelIndex], _negDisplay);      	
        printPane.printGraphic(_kPanels[_channelIndex]);
      }

      printPane.printLegend(new Font("Dialog", Font.PLAIN, 6), 
                   Color.black, frameTitle, true);
    
      // print full page, then set all panels back to default (false):            
      printPane.printJobCompleted(pj, true) ;
      
      _isPrinting = false;
      
	  	// Screen fonts come back from the chosen size index, and every panel's skip flags are
	  	// cleared, not only those printed.
	  	titleFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize]);
	  	superFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize] - 2);
      for (i = 0; i < _channelStorage.getChannels(); i++) {
		    _kPanels[i].skipAxisScale(false, false, false);
        displayColors(_kPanels[i], _negDisplay);      	
      }      
      
    	rePaintAll();
    }    
  }

//---display header & allow save to disk if desired
  void header_actionPerformed(ActionEvent e) {
    // Runs on its own thread. The save path is read back after the dialog's constructor returns.
    Thread t = new Thread(new Runnable() {
      public void run() {
    String defaultPath = _cfg.getValue("SAVEPATH", System.getProperty("user.home"));
    ScrollMessageDialog mfd = new ScrollMessageDialog(_thisFrame,
        _channelStorage.getHeader(),
        "Header display",
        new Font("Monospaced", Font.PLAIN, 12),
        600, 400,
        false,                  // non-modal dialog
        defaultPath,
        ".txt");
    
    _cfg.setValue("SAVEPATH", mfd.getSavePath()); 
      }
    });
    t.start();
   }

  void grid_actionPerformed(ActionEvent e, boolean rePaint) {
  	// With rePaint set, the flag becomes the opposite of the button's current state; otherwise it
  	// copies the button. The same rule holds in the other toggle handlers.
  	if (rePaint) {
  		_grid = !gridButton.isSelected();  // toggle
  	} else {
  		_grid = gridButton.isSelected();
  	}
  	
  	gridButton.setSelected(_grid);
    // The setting is saved even with no file open; panels are only touched once a file has loaded.
    _cfg.setValue("GRID", "" + _grid);      // default is FALSE

    if (!openSuccess) return;
    for (int i = 0; i < _channelStorage.getChannels(); i++) {
      _kPanels[i].setGridMode(_grid);
    }
    rePaintAll();    
  }

  void dacMode_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_dacMode = !dacModeButton.isSelected(); // toggle
  	} else {
  		_dacMode = dacModeButton.isSelected();
  	}
  	
  	dacModeButton.setSelected(_dacMode);
    _cfg.setValue("DACMODE", "" + _dacMode);      // default is FALSE

    if (!openSuccess) return;
    for (int i = 0; i < _channelStorage.getChannels(); i++) {
      _kPanels[i].setDacMode(_dacMode);
    }
    rePaintAll();    
  }

  void multiCh_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_multiCh = !multiChButton.isSelected(); // toggle
  	} else {
  		_multiCh = multiChButton.isSelected();
  	}
  	
  	multiChButton.setSelected(_multiCh);
    _cfg.setValue("MULTICH", "" + _multiCh);      // default is TRUE    

    if (!openSuccess) return;
    rePaintAll();
  }

  void selectCh_actionPerformed(ActionEvent e, boolean rePaint) {
    int i;

    if (!openSuccess) return;
    
	  if (multiChButton.isSelected()) {
  		String s0[] = new String[_channelStorage.getChannels()];
  		for (i = 0; i < _channelStorage.getChannels(); i++) {
  			s0[i] = _channelStorage.getChannelID(i);
  		}

  		StringSelectDialog ssd = new StringSelectDialog(this,
  						              Language.translate("Select channels"),
					             			Language.translate("File Viewer"), 
					             		  s0, true, 0);
			String selectedChans[] = ssd.getSelections();
			
	    if (selectedChans != null) {
	    	// Rebuilt from the chosen IDs. A duplicated ID sets the bit of every channel that
	    	// carries it. The bitmap is an int, so it holds at most 32 channels.
	    	_multiChBitmap = 0;

	    	for (i = 0; i < selectedChans.length; i++) {
	    		String st = selectedChans[i];
	    		for (int j = 0; j < _channelStorage.getChannels(); j++) {
	    			if (st.equals(_channelStorage.getChannelID(j))) {
	    				_multiChBitmap |= (1 << j);
	    			}
	    		}
	    	}
	    	
		    multiChanPane.removeAll();
		    multiChanPane.setLayout(gridLayout2);
		    gridLayout2.setColumns(_columns);
		    
		    int k = 0;
		    for (i = 0; i < 32; i++) {
		    	// Counts selected bits. The -1 initial value has all 32 set, hence the cap at the
		    	// real channel count.
		    	if ((_multiChBitmap & (1 << i)) != 0) k++;
		    }
		    if (k > _channelStorage.getChannels()) {
		    	k = _channelStorage.getChannels();
		    }
			    
		    // Rounds up: 5 channels in 2 columns need (5 + 1) / 2 = 3 rows.
		    k = (k + _columns - 1) / _columns;
		    gridLayout2.setRows(k);
		    gridLayout2.setVgap(5);
	    }
		} else {
  		String s0[] = new String[_channelStorage.getChannels()];
  		for (i = 0; i < _channelStorage.getChannels(); i++) {
  			s0[i] = _channelStorage.getChannelID(i);
  		}

  		StringSelectDialog ssd = new StringSelectDialog(this,
  						              Language.translate("Select channel"),
					             			Language.translate("File Viewer"), 
					             		  s0, false, 0);
			int s = ssd.getIndex();      
			if (s >= 0) {
				_thisFrame._channelIndex = s;
				_thisFrame.rePaintAll();
			}
		}
		
    rePaintAll();
  }
  
  void negDisplay_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_negDisplay = !negDisplayButton.isSelected(); // toggle
  	} else {
  		_negDisplay = negDisplayButton.isSelected();
  	}
  	
  	negDisplayButton.setSelected(_negDisplay);
    _cfg.setValue("NEGDISPLAY", "" + _negDisplay);      // default is FALSE     

    if (!openSuccess) return;
    for (int i = 0; i < _channelStorage.getChannels(); i++) {
      displayColors(_kPanels[i], _negDisplay);
    }
    rePaintAll();
  }

//---select number of columns for multichannel display
  void columns_actionPerformed(LabeledChoiceField e) {
    // The combo index is zero-based, so index 0 means one column. Nothing happens if the count is
    // unchanged.
    if (_columns == (int) e.getComboBox().getSelectedIndex() + 1) return;
    
    _columns = (int) e.getComboBox().getSelectedIndex() + 1;
    _cfg.setValue("COLUMNS", "" + _columns);      // default is one

    if (!openSuccess) return;
    multiChanPane.removeAll();
    multiChanPane.setLayout(gridLayout2);
    gridLayout2.setColumns(_columns);
    
    int k = 0;
    for (int i = 0; i < 32; i++) {
    	if ((_multiChBitmap & (1 << i)) != 0) k++;
    }
    if (k > _channelStorage.getChannels()) {
    	k = _channelStorage.getChannels();
    }
    
    k = (k + _columns - 1) / _columns;
    gridLayout2.setRows(k);
    gridLayout2.setVgap(5);
    rePaintAll();
  }

  void units_actionPerformed(ActionEvent e) {
    _units = unitsSelect.getComboBox().getSelectedIndex();
    _cfg.setValue("UNITS", "" + _units);

    if (!openSuccess) return;
    rePaintAll();
  }

  void wizard_actionPerformed(ActionEvent e) {
    FileViewerAdvDlg dlg = new FileViewerAdvDlg
        (this, this, _msbCfg);
    dlg.setModal(true);
    dlg.setVisible(true);
  }
  
  void meanRemoval_actionPerformed(LabeledChoiceField e) {
  	if (_meanRemoval != (int) e.getComboBox().getSelectedIndex()) {
	  	_meanRemoval = (int) e.getComboBox().getSelectedIndex();
      _cfg.setValue("MEANREMOVE", "" + _meanRemoval);
    
      if (!openSuccess) return;
      for (int i = 0; i < _channelStorage.getChannels(); i++) {
    		// Each panel gets a fresh copy of the stored data, so turning mean removal off shows
    		// the original samples again.
    		DataSet ds = new DataSet(_channelStorage.getData(i));
    		if (_meanRemoval == 1) ds.removeMean();
    		_kPanels[i].setDataSet(0, ds);  		
      }
      // Display limits are recomputed because removing the mean shifts the vertical range.
      setInitialDisplayLimits();      
  	}
  }
  
  void autoScale_actionPerformed(LabeledChoiceField e) {
  	if (_autoScale != (int) e.getComboBox().getSelectedIndex()) {
	  	_autoScale = (int) e.getComboBox().getSelectedIndex();
      _cfg.setValue("AUTOSCALE", "" + _autoScale);
    
      setInitialDisplayLimits();
  	}
  }

  void fontSize_actionPerformed(LabeledChoiceField e) {
  	if (_fontSize != (int) e.getComboBox().getSelectedIndex()) {
	  	_fontSize = (int) e.getComboBox().getSelectedIndex();
  		titleFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize]);
  		superFont = new Font("Dialog", Font.BOLD, _fontSizes[_fontSize] - 2);
      _cfg.setValue("FONTSIZE", "" + _fontSize);
      setCursor(new Cursor(Cursor.WAIT_CURSOR));
      // Panels are rebuilt from the data so the new font size takes effect.
      loadAndDisplayData();
      setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  	}
  }

  void cursor_actionPerformed(ActionEvent e, boolean rePaint) {
  	if (rePaint) {
  		_cursor = !cursorButton.isSelected(); // toggle
  	} else {
  		_cursor = cursorButton.isSelected();
  	}
  	
  	cursorButton.setSelected(_cursor);

    if (!openSuccess) return;
    rePaintAll();
  }

	void reSyncX_actionPerformed(ActionEvent e) {
		
		String s0[] = new String[_channelStorage.getChannels()];
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			s0[i] = _channelStorage.getChannelID(i);
		}

		StringSelectDialog ssd = new StringSelectDialog(this, 
						              Language.translate("Reference channel"),
					             			Language.translate("File Viewer"), 
					             		  s0, false, 0);
		int n = ssd.getIndex();
		
		if (n < 0) return;
		
		// Panel limits are in samples; dividing by the rate gives seconds. Each other panel is
		// scaled by its own rate. At 100 sps, left 200 is 2 s, which becomes 100 on a 50 sps
		// panel.
		double left = _kPanels[n].getLeft() / _kPanels[n].getSps();
		double right = _kPanels[n].getRight() / _kPanels[n].getSps();
		
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			if ( i != n) {
        _kPanels[i].setLinearDataLimits (
            left * _kPanels[i].getSps(), _kPanels[i].getTop(), 
            right * _kPanels[i].getSps(), _kPanels[i].getBottom());		
			}
		}
		
		if (openSuccess) rePaintAll();
	}

	void reSyncY_actionPerformed(ActionEvent e) 
	{

		String s0[] = new String[_channelStorage.getChannels()];
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			s0[i] = _channelStorage.getChannelID(i);
		}

		StringSelectDialog ssd = new StringSelectDialog(this, 
						              Language.translate("Reference channel"),
					             			Language.translate("File Viewer"), 
					             		  s0, false, 0);
		int n = ssd.getIndex();
		
		if (n < 0) return;
		
		// Vertical limits are copied as they are; the horizontal limits of each panel are kept.
		double top = _kPanels[n].getTop();
		double bottom = _kPanels[n].getBottom();
		
		for (int i = 0; i < _channelStorage.getChannels(); i++) {
			if ( i != n) {
        _kPanels[i].setLinearDataLimits (_kPanels[i].getLeft(), top, 
		        _kPanels[i].getRight(), bottom); 		
			}
		}
		
		if (openSuccess) rePaintAll();
	}

	void zoomOut_actionPerformed(ActionEvent e) {
		setInitialDisplayLimits();
	}

  void about_actionPerformed(ActionEvent e) {
    GUI.info(
    "ASC " + Language.translate("File Viewer") + " - v4.0\n" +
    "Copyright (c) 2005-2023, Acme Seismic Corp.");
  }
  
  // handle closing window
  protected void processWindowEvent(WindowEvent e) {
    // The default handling runs first; closing then triggers the frame's own cleanup.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      closeDown();
    }
  }

  void closeDown() 
  {
    if (_wmm != null) _wmm.saveXYWH();
    
    // cleanup any temp files
    if (_tfiles != null) {
    	// Only data files this frame was told are temporary are deleted; files chosen from disk
    	// stay.
    	if (_filesAreTemporary) {
	      for (int i = 0; i < _tfiles.length; i++) {
	        File file = new File(_tfiles[i]);
	        file.delete();
	      }
    	}

      // all done - get out!
      if (!_sysExitEnabled) {
        // The frame is disposed only when files were loaded and exit is disabled. With exit
        // enabled the JVM ends instead.
        dispose();
      }     
    }            
    
    if (_sysExitEnabled) {
      System.exit(0);      
    }
  }
  
}
