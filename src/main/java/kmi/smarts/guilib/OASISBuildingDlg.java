/*
 * Shows a rotatable building wireframe, read from the user's OASISwireframe.cfg, as lines, filled
 * polygons, texts and sensor markers. Polygons are coloured by alarm levels from nearby channels
 * and configured virtual channels. arrivals() queues incoming SMARTSData, and ArrivalThread drains
 * the queue into _allChannels through arrivalHandler. Most state changes only set _updateRequest,
 * which RepaintThread polls before repainting panel2; panel2's paint redraws wirePanel through
 * fillinTheDetails. readWireframe must run before determineCenter, because translate3D2D rotates
 * every point about that center by the two slider angles. An optional channel pane keeps plot
 * selections in preference files.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.OASISChannelInfo;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class OASISBuildingDlg extends JFrame {

	long startTime = System.currentTimeMillis();
	
	/**
	 * jbInit runs before either worker thread is started, so an exception from jbInit is reported
	 * and neither thread starts. The frame is still packed in that case.
	 */
	public OASISBuildingDlg(OASISGUI parent) {
		_parent = parent;
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
			_arrivalThread.start();
			_repaintThread.start();
		} catch (Exception e) {
			GUI.error("OASISBuildingDlg 1: "+e.toString());
			e.printStackTrace();
		}
		pack();
	}
	
	/**
	 * Showing or hiding the window also queues a wireframe redraw for RepaintThread's next poll,
	 * which is at most about 100 ms away.
	 */
	public void setVisible(boolean state) {
		super.setVisible(state);
		_updateRequest = true;
	}

	//Component initialization
	private void jbInit() throws Exception {
		setTitle("OASIS Building Wireframe");
		GUI.setIconFile("Building.gif");
		GUI.setGUIObject(this);
		// The OASISGUI Class object is cached in the static oasisGuiClass, so the icon is resolved
		// from that class's resources and the lookup happens once per JVM. classForName turns a
		// missing class into NoClassDefFoundError.
		setIconImage(Toolkit.getDefaultToolkit().getImage(
			((OASISBuildingDlg.oasisGuiClass == null) ?
			(OASISBuildingDlg.oasisGuiClass = OASISBuildingDlg.classForName("kmi.smarts.guilib.OASISGUI")) :
			OASISBuildingDlg.oasisGuiClass)
			.getResource("Building.gif")));
		
		jMenuFile.setMnemonic('F');
		jMenuFile.setText("File");
		jMenuFileSetup.setMnemonic('S');
		jMenuFileSetup.setText("Setup");
		jMenuFileSetup.addActionListener(new BuildingDlg_setup_actionAdapter(this));
		jMenuFileExit.setMnemonic('X');
		jMenuFileExit.setText("Exit");
		jMenuFileExit.addActionListener(new BuildingDlg_exit_actionAdapter(this));
		jMenuFile.add(jMenuFileSetup);
		jMenuFile.add(jMenuFileExit);
		
		jMenuEdit.setMnemonic('E');
		jMenuEdit.setText("Edit");
		jMenuEditWireframe.setMnemonic('W');
		jMenuEditWireframe.setText("Wireframe");
		jMenuEditWireframe.addActionListener(new BuildingDlg_wireframe_actionAdapter(this));
		jMenuEdit.add(jMenuEditWireframe);
				
		jMenuBar.add(jMenuFile);
		jMenuBar.add(jMenuEdit);
		setJMenuBar(jMenuBar);
		
		setResizable(true);

		// The building preference file is installed as the shared OASISGUI config, so the setters
		// and slider handlers below write to the same object. A missing file is only reported, and
		// each value below is then read with the default given.
		OASISGUI.setBldgCfg(new ConfigFile(System.getProperty("user.home")
			+File.separatorChar+"OASISbuildingpreferences.cfg"));
		try {
			OASISGUI.bldgCfg().read();
		} catch (FileNotFoundException ex) {
			GUI.error("OASISBuildingDlg 2: "+ex.toString());
		}
		// Angles are kept in radians, because the slider handlers store degrees*PI/180. Sensor
		// size, proximity and coincidence are entered in centimetres and are divided by 100
		// wherever they are compared with wireframe coordinates.
		angleXY = OASISGUI.bldgCfg().getDouble("ANGLEH",0.0);
		angleYZ = OASISGUI.bldgCfg().getDouble("ANGLEV",0.0);
		_sensorSize = OASISGUI.bldgCfg().getDouble("SENSORSIZE",100.0);
		_proximityH = OASISGUI.bldgCfg().getDouble("PROXIMITYH",100.0);
		_proximityV = OASISGUI.bldgCfg().getDouble("PROXIMITYV",100.0);
		_coincidence = OASISGUI.bldgCfg().getDouble("COINCIDENCE",100.0);
		_channelInfo = OASISGUI.bldgCfg().getBoolean("CHANNELPANE",true);
		_sensorDisplay = OASISGUI.bldgCfg().getBoolean("SENSORDISPLAY",true);
		_vChannelDisplay = OASISGUI.bldgCfg().getBoolean("VCHANNELDISPLAY",true);
		
		contentPane = (JPanel) getContentPane();
		contentPane.setLayout(borderLayout1);
		setSize(new Dimension(400, 300));

		statusBar.setBackground(Color.black);
		statusBar.setForeground(Color.red);
		statusBar.setText("Waiting for data");
		panel2.setLayout(borderLayout2);
		utilityPane.setLayout(borderLayout3);
		panel3.setLayout(borderLayout4);
		// This is a placeholder grid of 50 rows by 3 columns; fillinTheDetails replaces the layout
		// on every redraw that finds channels.
		panel4.setLayout(new GridLayout(50,3,0,0));
		panel5.setLayout(borderLayout6);
		panel6.setLayout(borderLayout7);
		panel7.setLayout(flowLayout1);
		panel8.setLayout(flowLayout1);

		// Customer logo page header
		if(_parent.customerLogo().length() > 0 && (new File (_parent.customerLogo()).exists() == true))
		{
			// The logo header is only added when the customer logo path is non-empty and names an
			// existing file; otherwise logoPanel stays empty.
			customerBar.setBackground(Color.lightGray);
			customerBar.setHorizontalAlignment(SwingConstants.CENTER);
			customerBar.setIcon(_parent.loadImageFromFile(_parent.customerLogo()));

			logoPanel.add(customerBar,BorderLayout.NORTH);
		}

		wirePanel.setForeground(Color.black);
		// Clicks on the drawing are hit-tested against the same projection that fillinTheDetails
		// uses, so a left click highlights channels and a right click shows sensor details.
		wirePanel.addMouseListener (new mousePressHandler(this));

		statusPanel.setLayout(new BorderLayout(10,10)); 
		statusPanel.add(JScrollPane2);
		statusPanel.setDoubleBuffered(true);
		
		statusPane.removeAll();
		statusPane.setDoubleBuffered(true);
		
		// System Status Panel
		systemActivity.setText(" ");
		systemActivity.setToolTipText("Green=OK, Yellow=Alarm Level 1, Orange=Alarm Level 2, Red=Alarm Level 3, "
									+ "Gray=No Data");

		systemActivity.setBackground(Color.gray);
		systemActivity.setBorder(BorderFactory.createLineBorder(Color.black));
		activityColor = Color.lightGray;
		statusColor = Color.gray; 
		
		lastDataTime = new LabeledTextField("Data Time (UTC)", "", false, null, true);
		lastDataTime.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		lastDataTime.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		lastDataTime.setToolTipText("Time of last received data"); 
		lastDataTime.getTextField().setColumns(15);

		eventCount = new LabeledTextField("Events", "", false, null, true);
		eventCount.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		eventCount.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		eventCount.setToolTipText("Events recorded since last restart"); 

		lastEvent = new LabeledTextField("Last Event (Local)", "", false, null, true);
		lastEvent.getLabel().setFont(new Font("Dialog", Font.BOLD, 16));
		lastEvent.getTextField().setFont(new Font("Dialog", Font.BOLD, 14));
		lastEvent.setToolTipText("Time of last recorded event"); 
		lastEvent.getTextField().setColumns(15);

		wPanel3.setBackground(Color.lightGray);
		alarmLabel.setFont(new Font("Dialog", Font.BOLD, 16)); 

		wPanel3.add(alarmLabel); 
		wPanel3.add(systemActivity); 
		wPanel3.add(lastDataTime); 
		wPanel3.add(eventCount); 
		wPanel3.add(lastEvent); 

		statusPane.setBackground(Color.lightGray);
		statusPane.add(wPanel3);												
	
		JScrollPane2.setOpaque(true);
		JScrollPane2.getViewport().setBackground(Color.lightGray);
		JScrollPane2.getViewport().add(statusPane);						
		
		JScrollPane2.setBorder(new TitledBorder(GUI.STANDARD_LOWERED_BORDER, 
			"System Status", TitledBorder.CENTER, TitledBorder.ABOVE_TOP, 
			new Font("Dialog", Font.BOLD, 14), Color.white));

		JScrollPane2.setBackground(Color.GRAY);
		JScrollPane2.setDoubleBuffered(true);
		
		
		// Build, populate and add the north header pane
		contentPane.add(utilityPane, BorderLayout.NORTH);
		utilityPane.add(logoPanel, BorderLayout.NORTH);
		utilityPane.add(statusPanel, BorderLayout.SOUTH);
		
		// Sensor & channel select pane
		contentPane.add(panel3, BorderLayout.CENTER);
		// The channel pane is only built here, at construction, so later changes to _channelInfo
		// through setup only take effect after the window is reopened.
		if(_channelInfo) {
			String[] sorts = { "Number", "Name", "Type", "From top", "From bottom" };
			ConfigFile chCfg = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"OASISchannelpreferences.cfg");
			try {
				chCfg.read();
				// sortSelect is an index into sorts, and its five positions match the five cases
				// of chSwapNeeded. A missing channel preference file leaves it at 0, which sorts
				// by Number.
				sortSelect = chCfg.getInt("CHSORT",0);
			} catch (FileNotFoundException e) {
			}
			channelLabel.setFont(new Font("Dialog", Font.BOLD, 14));
			channelLabel.setBorder(BorderFactory.createLineBorder(Color.black));
			channelLabel.setForeground(Color.black);
			panel5.add(channelLabel, BorderLayout.NORTH);
			panel5.add(JScrollPane1, BorderLayout.CENTER);
			panel7.add(chClear);
			chClear.setToolTipText("Clear channel plotting selections");
			chClear.addActionListener(new BuildingChannelDlg_clear_actionAdapter(this));
			panel7.add(chPlot);
			chPlot.setToolTipText("Plot selected channels");
			chPlot.addActionListener(new BuildingChannelDlg_plot_actionAdapter(this));
			panel7.add(chSave);
			chSave.setToolTipText("Save selected channel set");
			chSave.addActionListener(new BuildingChannelDlg_save_actionAdapter(this));
			panel7.add(chLoad);
			chLoad.setToolTipText("Load selected channel set");
			chLoad.addActionListener(new BuildingChannelDlg_load_actionAdapter(this));
			panel8.add(chEdit);
			chEdit.setToolTipText("Edit channel descriptions (activated by sensor right click on graphic)");
			chEdit.addActionListener(new BuildingChannelDlg_edit_actionAdapter(this));
			// The combo box is preselected from the saved sort before its listener is attached, so
			// the initial selection does not trigger sort_actionPerformed.
			chSort = new LabeledChoiceField("Sort by", sorts, false, null, false);
			chSort.setToolTipText("Select how the channels are sorted in the channel list");
			chSort.getComboBox().setSelectedIndex(sortSelect);
			chSort.getComboBox().addActionListener(new BuildingChannelDlg_sort_actionAdapter(this));
			panel8.add(chSort);
			panel6.add(panel7, BorderLayout.NORTH);
			panel6.add(panel8, BorderLayout.SOUTH);
			panel5.add(panel6, BorderLayout.SOUTH);
			// panel4 holds the three-column rows of channel ID, type and plot checkbox, and
			// fillinTheDetails rebuilds it on each redraw.
			JScrollPane1.getViewport().add(panel4,null);
			JScrollPane1.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			contentPane.add(panel5, BorderLayout.EAST);
		}
		
		// Add the sliders and wire panel
		panel3.add(wirePanel, BorderLayout.CENTER);
		// The saved radian angle is converted back to whole degrees for the slider; for example,
		// 0.7854 rad becomes (int)45.0 = 45. The horizontal range is -180..180 and the vertical
		// range is -90..90.
		hSlider = new JSlider(JSlider.HORIZONTAL, -180, 180, (int)(angleXY*180.0/Math.PI));
		hSlider.setMajorTickSpacing(45);
		hSlider.setMinorTickSpacing(5);
		hSlider.setPaintTicks(true);
		hSlider.setPaintLabels(true);
		panel3.add(hSlider,BorderLayout.SOUTH);
		vSlider = new JSlider(JSlider.VERTICAL, -90, 90, (int)(angleYZ*180.0/Math.PI));
		vSlider.setMajorTickSpacing(45);
		vSlider.setMinorTickSpacing(5);
		vSlider.setPaintTicks(true);
		vSlider.setPaintLabels(true);
		panel3.add(vSlider,BorderLayout.EAST);
		hSlider.addChangeListener(new hSlider_listenerAdapter(this));
		vSlider.addChangeListener(new vSlider_listenerAdapter(this));
		
		// And finish by adding the south footer
		contentPane.add(panel2, BorderLayout.SOUTH);
		
		panel2.add(statusBar, BorderLayout.SOUTH);
		
		// The wireframe must be loaded before determineCenter, because the center is taken from
		// the bounding box of _lines.
		readWireframe();
		determineCenter();
		
		panel2.repaint();
		_updateRequest = true;
	}

	/**
	 * Any repaint of the frame can repaint wirePanel's plain background over the hand-drawn
	 * wireframe, so the flag asks RepaintThread to draw it again.
	 */
	public void paint (Graphics g) {
		_updateRequest = true;
		super.paint(g);
	}

//-----------------------------------------------------------------------------

	boolean chSwapNeeded(int sortItem, OASISChannelInfo a,
		OASISChannelInfo b) {

		// Returns true when a must move after b under the chosen sort. Index 0 sorts by digitizer,
		// ignoring case, then channel number; 1 sorts by name; 2 sorts by type. Index 3 puts the
		// larger offsetUp first ("From top") and 4 puts the smaller first ("From bottom"). Indexes
		// 2 to 4 break ties by digitizer and channel number. Any other index never swaps.
		if (sortItem == 0)
		{
			if (a._digitizer.compareToIgnoreCase(b._digitizer) > 0) return(true);
			else if (a._digitizer.equals(b._digitizer) && a._channelNumber > b._channelNumber) 
				return(true);
		}
		else if (sortItem == 1)
		{
			if (a._channelName.compareToIgnoreCase(b._channelName) > 0) return(true);
		}
		else if (sortItem == 2)
		{
			if (a._channelType > b._channelType) return(true);
			else if (a._channelType == b._channelType) {
				if (a._digitizer.compareToIgnoreCase(b._digitizer) > 0) return(true);
				else if (a._digitizer.equals(b._digitizer) && a._channelNumber > b._channelNumber) 
					return(true);
			}
		}
		else if (sortItem == 3)
		{
			if (a._offsetUp < b._offsetUp) return(true);
			else if (a._offsetUp == b._offsetUp) {
				if (a._digitizer.compareToIgnoreCase(b._digitizer) > 0) return(true);
				else if (a._digitizer.equals(b._digitizer) && a._channelNumber > b._channelNumber) 
					return(true);
			}
		}
		else if (sortItem == 4)
		{
			if (a._offsetUp > b._offsetUp) return(true);
			else if (a._offsetUp == b._offsetUp) {
				if (a._digitizer.compareToIgnoreCase(b._digitizer) > 0) return(true);
				else if (a._digitizer.equals(b._digitizer) && a._channelNumber > b._channelNumber) 
					return(true);
			}
		}
		return(false);
	};
	
//-----------------------------------------------------------------------------

	public synchronized void fillinTheDetails ()
	{
		// The method draws straight onto wirePanel's Graphics instead of inside wirePanel's own
		// paint. When the panel is not displayable, getGraphics returns null, and the flag makes
		// RepaintThread try again later.
		Graphics g = wirePanel.getGraphics();
		if (g==null) {
			_updateRequest = true;
			return;
		}
		int xoff, yoff;
		int lowest = 0, highest = 0;

		/*
		* calculate the nominal building wire frame half height and width
		*/
		int sH = wirePanel.getSize().height;
		int sW = wirePanel.getSize().width;	
		int sizex = wirePanel.getSize().width;
		int sizey = wirePanel.getSize().height;
		// This call must come before the line drawing, because projecting each line endpoint
		// stores its point2D in point3D.projected, and the line loop below reads those stored
		// positions.
		double[] ext = projectedExtents();
		double minX = ext[0];
		double maxX = ext[1];
		double minY = ext[2];
		double maxY = ext[3];
		// Together with minX and minY, the half-spans mX and mY shift the drawing so that the
		// middle of the projected extents lands at the panel center. For example, with minX=2,
		// maxX=10 and a point at x=6: mX=4, 6-4-2=0, and the point is drawn at xoff.
		double mX = (maxX-minX)/2.0;
		double mY = (maxY-minY)/2.0;

		// Create the scale that fits the bits

		double dMax = Math.max(Math.abs(maxX-minX),Math.abs(maxY-minY)) * 1.02;
			// 1.02 leaves a 2% margin around the peak-to-peak extent

		// if the expected plot size (dMax) is 0 or there are no lines,
		// request a new plotting sequence instead of drawing

		if ((dMax != 0) && (_lines.size() != 0))
		{

			// The frame's foreground colour is used to clear the whole panel before anything is
			// drawn, erasing the previous frame of the drawing.
			g.setColor(getForeground());
			g.fillRect(0,0,sizex,sizey);

			// The shorter panel side is used so that the longest projected span, plus its 2%
			// margin, fits in both directions.
			sH = Math.min(sizey,sizex);

			xoff = sizex/2;
			yoff = sizey/2;

			// dRatio is pixels per wireframe unit. For example, for a 400x300 panel with
			// dMax=20.4, dRatio = 300/20.4 ≈ 14.7.
			double dRatio = sH/dMax;

			// dppt maps "digitizer.chN" keys to the highest trigger level of any contributing
			// channel whose DriftPair names channel N. Polygons and sensor markers look entries up
			// by channel unique ID.
			Hashtable dppt = new Hashtable();

			/* determine channels to plot */

			StringBuffer sScrl = new StringBuffer();

			// clear current channel plot marks
			panel4.removeAll();

			int channelCount = 0;
			channelCount = _allChannels.size();
			int totalChannels = _allChannels.size();

			// There is one header row plus one row per channel, but never fewer than 50 rows. For
			// example, 60 channels give 61 rows and 10 channels give 50.
			int rowcount = Math.max((channelCount * 1) + 1, 50);

			/* draw the channel list headers */
			if (channelCount > 0) {
			  panel4.setLayout(new GridLayout(rowcount,3,0,0));

			  // headers
			  JLabel chId = new JLabel("Ch ID");
			  chId.setFont(new Font("Dialog", Font.BOLD, 14));
			  panel4.add(chId);

			  JLabel chType = new JLabel("Type");
			  chType.setFont(new Font("Dialog", Font.BOLD, 14));
			  panel4.add(chType);

			  JLabel chPlot = new JLabel("Plot");
			  chPlot.setFont(new Font("Dialog", Font.BOLD, 14));
			  panel4.add(chPlot);
			}

			// The Hashtable's enumeration order is not meaningful, so the channels are copied into
			// a Vector and sorted before display and before the polygon tests.
			Vector sortdata = new Vector();
			Enumeration channelList = _allChannels.elements();
			while (channelList.hasMoreElements()) {
			  OASISChannelInfo cinfo = (OASISChannelInfo) channelList.nextElement();
			  sortdata.add(cinfo);
			}

			/* sort the data - dumb bubble sort */

			boolean swap = true;
			// Passes repeat until one pass makes no swap, which is quadratic in the channel count.
			// The sorted order also decides which sensor is matched last in the polygon test
			// further down.
			while (swap)
			{
				swap = false;
				for (int i = 0; i < (totalChannels - 1); i++)
				{
					OASISChannelInfo a = (OASISChannelInfo) sortdata.get(i);
					OASISChannelInfo b = (OASISChannelInfo) sortdata.get(i+1);
					if (chSwapNeeded(sortSelect, a, b))
					{
						sortdata.set(i, b);
						sortdata.set(i+1, a);
						swap = true;
					}
				}
			}

			// The waveform preferences give the initial ticks for checkboxes created during this
			// redraw; a missing file leaves every new box unticked.
			ConfigFile usrConfig = new ConfigFile(System.getProperty("user.home")+
				File.separatorChar+"OASISwaveformpreferences.cfg");
			try {
				usrConfig.read();
			} catch (IOException e) {}

			int sortedChannels = 0;

			for (int i = 0; i < totalChannels; i++)
			{
				OASISChannelInfo cinfo = (OASISChannelInfo) sortdata.get(i);

				// Display pane row info
				if (_channelInfo) {

				  if (channelCount > 0) {

					String chType = "Other";

					// The type number comes from arrivalHandler's band of channel numbers; any
					// type other than 0 to 3 is listed as "Other".
					switch (cinfo._channelType) {
						case 0 :
							chType = "Acceleration";
							break;
						case 1 :
							chType = "Velocity";
							break;
						case 2 :
							chType = "Displacement";
							break;
						case 3 :
							chType = "Drift";
							break;
					};
			  
					String uniq = cinfo._channelUniqID;
					// Checkboxes are cached by unique ID so that their ticks and highlights
					// survive the clearing and rebuilding of panel4 on every redraw.
					PlotCheckBox cbox = (PlotCheckBox) _plotHashTable.get(uniq);

					if (cbox == null) {
					  cbox = new PlotCheckBox(this, uniq);
					  // Only a newly created box is compared with CHANNELSELECT0 to
					  // CHANNELSELECT(count-1); once a box exists, later changes to the file reach
					  // it only through broadcasts or load_actionPerformed.
					  int count = usrConfig.getInt("CHANNELCOUNT", 0);
					  if (count > 0) {
						for (int c = 0; c < count; c++) {
						  String value = usrConfig.getValue("CHANNELSELECT"+c);
						  if (value != null && value.equals(uniq)) {
							cbox.setSelected(true);
							break;
						  }
						}
					  }
					  _plotHashTable.put(uniq, cbox);
					}

					// The highlight flag is set by a left click on a sensor marker; its blue
					// etched look is applied here, while a highlighted row is rebuilt.
					boolean highlight = cbox.highlight();

					JLabel chName = new JLabel(cinfo._channelName);
					if (highlight) {
					  chName.setBorder(BorderFactory.createEtchedBorder());
					  chName.setBackground(Color.blue);
					}
					panel4.add(chName);

					JLabel chType_ = new JLabel(chType);
					if (highlight) {
					  chType_.setBorder(BorderFactory.createEtchedBorder());
					  chType_.setBackground(Color.blue);
					}
					panel4.add(chType_);

					if (highlight) {
					  cbox.setBorder(BorderFactory.createEtchedBorder());
					  cbox.setBackground(Color.blue);
					}
					panel4.add(cbox);
					cbox.repaint();

					channelCount--;

					sortedChannels++;
				  }
				}

				// The parent's contributors table is keyed by channel unique ID; channels without
				// an entry add nothing to dppt.
				OASISContributorInfo cio = (OASISContributorInfo)
					_parent.contributors().get(cinfo._channelUniqID);

				String drift = null;
				int drift0 = -1;
				int drift1 = -1;

				if (cio != null) {
					// This builds the per-digitizer, per-channel DriftPair parameter name, and
					// "none" is the fallback when the parameter is absent.
					String findDriftPair = ParamsList.tokenize(
						ParamsList.tokenize("$sta$.ch$ch$.DriftPair","sta",
						cinfo._digitizer),"ch",""+cinfo._channelNumber);

					drift = RuntimeParams.getParam(findDriftPair, "none");

					// A value such as "3:5" yields drift0=3 and drift1=5, and each positive number
					// gets a dppt entry for that channel on the same digitizer. Any value that
					// does not split into exactly two tokens, such as "none", is skipped.
					StringTokenizer dstk = new StringTokenizer(drift,":");
					if (dstk.countTokens() == 2) {
						drift0 = Misc.atoi(dstk.nextToken());
						drift1 = Misc.atoi(dstk.nextToken());
						if (drift0 > 0) {
							String findChannel = cinfo._digitizer+".ch"+drift0;
							OASISContributorInfo c0 = 
								(OASISContributorInfo)dppt.get(findChannel);
							if (c0 != null) {
								// A new holder replaces the stored one only when this
								// contributor's level is higher, so each key keeps the maximum
								// level seen during this redraw.
								if (cio._triggerLevel > c0._triggerLevel) {
									c0 = new OASISContributorInfo();
									c0._triggerLevel = cio._triggerLevel;
									dppt.put(findChannel,c0);
								}
							} else {
								c0 = new OASISContributorInfo();
								c0._triggerLevel = cio._triggerLevel;
								dppt.put(findChannel,c0);
							}
						}
						if (drift1 > 0) {
							String findChannel = cinfo._digitizer+".ch"+drift1;
								OASISContributorInfo c1 = 
								(OASISContributorInfo)dppt.get(findChannel);
							if (c1 != null) {
								if (cio._triggerLevel > c1._triggerLevel) {
									c1 = new OASISContributorInfo();
									c1._triggerLevel = cio._triggerLevel;
									dppt.put(findChannel,c1);
								}
							} else {
								c1 = new OASISContributorInfo();
								c1._triggerLevel = cio._triggerLevel;
								dppt.put(findChannel,c1);
							}
						}
					}
				}
			}

			// This pads the grid with blank rows so the real rows keep their height. For example,
			// with 10 channels and 50 rows, i runs from 11 to 49, which is 39 blank rows after the
			// header and the 10 channel rows.
			if(_channelInfo && sortedChannels > 0) {
				// The loop starts after the header row and the sortedChannels rows already added.
				for (int i = (sortedChannels+1); i < rowcount; i++) {
					panel4.add(new JLabel(" "));
					panel4.add(new JLabel(" "));
					panel4.add(new JLabel(" "));
				}
			}

			/* collect the polygon plot data */
			int[] pis = new int[_polys.size()];
			// pis[i] receives polygon i's display alarm level, where -1 means no sensor is inside.
			// pia[i] becomes 1 when the last in-plane virtual channel tested lies inside the
			// polygon.
			int[] pia = new int[_polys.size()];

			for(int i=0;i<_polys.size();i++) {
				PolyVector poly = (PolyVector)_polys.get(i);
				// displayAlarmLevel stays -1 unless some test point falls inside the polygon.
				// laxis is declared as a double but is only ever used after an int cast.
				int displayAlarmLevel = -1;
				double laxis = 0.0;
				for (int ii = 0; ii < totalChannels; ii++)
				{
					OASISChannelInfo cinfo = (OASISChannelInfo) sortdata.get(ii);

					// Only type 2 channels take part in the polygon test; other types are skipped.
					if (cinfo._channelType != 2) continue;
					// get centroid
					point3D cent = new point3D(cinfo._offsetE, cinfo._offsetN, cinfo._offsetUp);
					point3D min3D = new point3D(
						Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
					point3D max3D = new point3D(
						-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);
					// The axis-aligned bounding box of the polygon's vertices gives its extent
					// along x, y and z.
					for(int j=0;j<poly.size();j++) {
						point3D p = (point3D)poly.get(j);
						min3D.x = (p.x < min3D.x) ?  p.x : min3D.x;
						max3D.x = (p.x > max3D.x) ?  p.x : max3D.x; 
						min3D.y = (p.y < min3D.y) ?  p.y : min3D.y; 
						max3D.y = (p.y > max3D.y) ?  p.y : max3D.y; 
						min3D.z = (p.z < min3D.z) ?  p.z : min3D.z; 
						max3D.z = (p.z > max3D.z) ?  p.z : max3D.z; 
					}
					// find the flattest axis of the polygon
					laxis = 0;
					// The axis with the smallest extent is taken as the polygon's normal. For
					// example, a floor with constant z gives diff[2]=0, so laxis=2; when extents
					// are equal, the earlier axis is kept.
					double[] diff = new double[3];
					diff[0] = Math.abs(max3D.x-min3D.x);
					diff[1] = Math.abs(max3D.y-min3D.y);
					diff[2] = Math.abs(max3D.z-min3D.z);
					double diffmin = diff[0];
					for(int j=1;j<3;j++) {
						if (diff[j]<diffmin) {
							laxis = j;
							diffmin = diff[j]; 
						}
					}
					// The channel must lie within _proximityV/100 units of both the lowest and the
					// highest polygon coordinate along that axis, which means near the polygon's
					// plane. With the default 100 cm, that is 1.0 unit.
					if (Math.abs(cent.axis((int)laxis)-min3D.axis((int)laxis))<=_proximityV/100.0 &&
						Math.abs(cent.axis((int)laxis)-max3D.axis((int)laxis))<=_proximityV/100.0) {
						// The polygon is projected onto the two remaining axes, and its first
						// vertex is repeated at the end, because windingNumber reads nv+1 entries.
						point2D[] ppoly = new point2D[poly.size()+1];
						for(int j=0;j<poly.size();j++) {
							ppoly[j] = ((point3D)poly.get(j)).project((int)laxis);
						}
							ppoly[poly.size()] = ((point3D)poly.get(0)).project((int)laxis);
						point2D pcent = cent.project((int)laxis); 
						double deltax = _proximityH/100.0;
						double deltay = _proximityH/100.0;
						// Five test points are used: the channel itself and four diagonal offsets
						// of ±_proximityH/100 units. One test point inside the polygon is enough.
						point2D[] pprx = new point2D[5];
						pprx[0] = pcent;
						pprx[1] = pcent.offset(new point2D(deltax,deltay));
						pprx[2] = pcent.offset(new point2D(-deltax,deltay));
						pprx[3] = pcent.offset(new point2D(deltax,-deltay));
						pprx[4] = pcent.offset(new point2D(-deltax,-deltay));
						for(int k=0;k<pprx.length;k++) { 
							if (windingNumber(pprx[k],ppoly,poly.size())!=0) {
								// A channel inside the polygon lifts the level to at least 0, and
								// then its dppt level replaces the level outright. Because of
								// that, the last matching channel in sorted order decides the
								// result.
								if (displayAlarmLevel<0) displayAlarmLevel = 0;
								OASISContributorInfo cio = (OASISContributorInfo)
									dppt.get(cinfo._channelUniqID);
								if (cio!=null) displayAlarmLevel = cio._triggerLevel;
								// With OASISAlarmType2 set to 3, physical channels never colour a
								// polygon, and only virtual channels can set its level.
								if (RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 3) 
									displayAlarmLevel = -1;
								break;
							}
						}
					}
				}
				
				/*		
				 * Check if a Virtual Channel is within the polygon
				 * and pick the highest alarm level to fill it with
				 */ 

				// Are there any Virtual Channels defined IN the table?
				int virtualChannels = Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum","0"));

				// Virtual channels are read from runtime parameters named
				// OASISVirtualChannel<n>Coord and OASISVch<n>AlarmLevel, numbered from 1.
				if(virtualChannels > 0)
				{
					for(int this_Channel=0;this_Channel<virtualChannels;this_Channel++)
					{
						double vx_position = 0;
						double vy_position = 0;
						double vz_position = 0;
						
					    // Coordinates are given as "x,y,z". Missing trailing values stay 0, so
					    // "5,2" gives (5,2,0).
					    String l_virtualChannelCoordString = RuntimeParams.getParams().getValue(
							"OASISVirtualChannel"+(this_Channel+1)+"Coord"
							,"0,0,0");
			
			            StringTokenizer l_st = new StringTokenizer(l_virtualChannelCoordString,",");
					
					    vx_position = Misc.atod( l_st.nextToken());
					    if(l_st.hasMoreTokens()) vy_position = Misc.atod( l_st.nextToken());
					    if(l_st.hasMoreTokens()) vz_position = Misc.atod( l_st.nextToken());

						// get centroid
						point3D vch_cent = new point3D(vx_position, vy_position, vz_position );
						point3D min3D = new point3D(
							Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE);
						point3D max3D = new point3D(
							-Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE);

						for(int j=0;j<poly.size();j++) {
							point3D p = (point3D)poly.get(j);
							min3D.x = (p.x < min3D.x) ?  p.x : min3D.x;
							max3D.x = (p.x > max3D.x) ?  p.x : max3D.x; 
							min3D.y = (p.y < min3D.y) ?  p.y : min3D.y; 
							max3D.y = (p.y > max3D.y) ?  p.y : max3D.y; 
							min3D.z = (p.z < min3D.z) ?  p.z : min3D.z; 
							max3D.z = (p.z > max3D.z) ?  p.z : max3D.z; 
						}
						// find the flattest axis of the polygon
						laxis = 0;
						double[] diff = new double[3];
						diff[0] = Math.abs(max3D.x-min3D.x);
						diff[1] = Math.abs(max3D.y-min3D.y);
						diff[2] = Math.abs(max3D.z-min3D.z);
						double diffmin = diff[0];
						for(int j=1;j<3;j++) {
							if (diff[j]<diffmin) {
								laxis = j;
								diffmin = diff[j]; 
							}
						}
						// Virtual channels use the same plane and projection test as physical
						// channels, with the same proximity settings.
						if (Math.abs(vch_cent.axis((int)laxis)-min3D.axis((int)laxis))<=_proximityV/100.0 &&
							Math.abs(vch_cent.axis((int)laxis)-max3D.axis((int)laxis))<=_proximityV/100.0) {
							point2D[] ppoly = new point2D[poly.size()+1];
							for(int j=0;j<poly.size();j++) {
								ppoly[j] = ((point3D)poly.get(j)).project((int)laxis);
							}
								ppoly[poly.size()] = ((point3D)poly.get(0)).project((int)laxis);
							point2D pcent = vch_cent.project((int)laxis); 
							double deltax = _proximityH/100.0;
							double deltay = _proximityH/100.0;
							point2D[] pprx = new point2D[5];
							pprx[0] = pcent;
							pprx[1] = pcent.offset(new point2D(deltax,deltay));
							pprx[2] = pcent.offset(new point2D(-deltax,deltay));
							pprx[3] = pcent.offset(new point2D(deltax,-deltay));
							pprx[4] = pcent.offset(new point2D(-deltax,-deltay));
							
							// The flag is reset for each virtual channel that passes the plane
							// test, so only the last such channel's inside or outside result is
							// kept in pia[i].
							pia[i] = 0;	// use this block only if Virtual Channel is present
							for(int k=0;k<pprx.length;k++) { 
								if (windingNumber(pprx[k],ppoly,poly.size())!=0) {
									pia[i] = 1;	// use this block only if Virtual Channel is present
									
									if (displayAlarmLevel<0) displayAlarmLevel = 0;
									int vch_alarm_level = Misc.atoi(RuntimeParams.getParams().getValue(
										  					"OASISVch"+(this_Channel+1)+"AlarmLevel","0"));
									// Unlike physical channels, a virtual channel only raises the
									// level, so the polygon keeps the highest alarm level of the
									// virtual channels inside it.
									if(vch_alarm_level > displayAlarmLevel) displayAlarmLevel = vch_alarm_level;
									break;
								}
							}
						}
					}
			}
				
				/*
				 * Now we know, before anything is filled, if a Virtual Channel is inside a polygon
				 * and we know the highest level
				 */
				
				pis[i] = displayAlarmLevel;
			
			}

			/*
			  fill display polygons sorted by alarm level;
			  polygons holding a virtual channel use the
			  BeSafe custom color range based on the alarm level
			 */

			if (RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 1) 
			{
				// In alarm type 1, ordinary polygons are only filled when no virtual channels are
				// configured. Levels are drawn in ascending order, so higher alarms paint over
				// overlapping lower ones.
				if (Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum","0")) == 0) {
				// Level -1 keeps the polygon's own colour, which is darkGray for every polygon
				// built by readWireframe; levels 0 and 1 share dark green.
				for(int level=-1;level<=4;level++) {
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] == 1) continue; 
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {
							case 0 :
								c =  Color.green.darker();
								break;
							case 1 :
								c =  Color.green.darker();
								break;
							case 2 :
								c =  Color.yellow.darker();
								break;
							case 3 :
								c =  Color.orange.darker();
								break;
							case 4 :
								c =  Color.red.darker();
								break;
							}

							g.setColor(c);				
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								// This is the screen mapping shared by every fill, line and
								// marker. x is centered on xoff, and y is flipped so that larger
								// projected heights appear higher on screen; a point at the
								// extents' center lands at (sizex/2, sizey - sizey/2).
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
				}
			} 
			else if (RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 2) 
			{
				// Alarm type 2 draws level 0 as darkGray instead of green. Virtual-channel
				// polygons are then drawn on top with their own palette.
				if (Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum","0")) == 0) {
				for(int level=-1;level<=4;level++) {
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] == 1) continue; 
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {

							case 0 :
								c =  Color.darkGray; 
								break; 
							case 1 :	
								c =  Color.green.darker(); 
								break;
							case 2 :
								c =  Color.yellow.darker();
								break;
							case 3 :
								c =  Color.orange.darker();
								break;
							case 4 :
								c =  Color.red.darker();
								break;
							}
							g.setColor(c);
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());


						}
					}
				}
				}

				/*
				* Virtual Channel within polygon
				*/
				
				for(int level=0;level<=6;level++) {
					// Only polygons flagged by the virtual-channel test are drawn here, with
					// levels 0 to 6. A level of -1 or above 6 matches no pass, so such a polygon
					// is not filled at all.
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] != 1) continue;
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {
							case 0 :
								c = Color.gray;
								break;
							case 1 :
							case 2 :
							case 3 :
							case 4 :
							case 5 :
							case 6 :
								c = OASISBeSafeColor(level);
								break;
							}
							g.setColor(c);
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
			
			}	
			else if (RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 3) 
			{
				// Alarm type 3 uses blue for level 1, but pis only holds a physical-channel level
				// of -1 here, because of the reset made during the polygon test.
				if (Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum","0")) == 0) {
				for(int level=-1;level<=4;level++) {
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] == 1) continue; 
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {
							case 0 :
								c =  Color.green.darker(); 
								break;
							case 1 :
								c =  Color.blue;
								break;
							case 2 :
								c =  Color.yellow.darker();
								break;
							case 3 :
								c =  Color.orange.darker();
								break;
							case 4 :
								c =  Color.red.darker();
								break;
							}
							g.setColor(c);				
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
				}
				/*
				 * Virtual Channel within polygon
				 */
				
				for(int level=0;level<=6;level++) {
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] != 1) continue;
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {
							case 0 :
								c = Color.gray;
								break;
							case 1 :
							case 2 :
							case 3 :
							case 4 :
							case 5 :
							case 6 :
								c = OASISBeSafeColor(level);
								break;
							}
							g.setColor(c);
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
			
			}	
			else  
			{
				// Any other alarm type fills ordinary polygons whether or not virtual channels
				// exist, and then fills the virtual-channel polygons.
				for(int level=-1;level<=4;level++) {
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] == 1) continue; 
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {
							case 0 :
								c =  Color.darkGray;
								break;
							case 1 :
								c =  Color.green.darker(); 
								break;
							case 2 :
								c =  Color.yellow.darker();
								break;
							case 3 :
								c =  Color.orange.darker();
								break;
							case 4 :
								c =  Color.red.darker();
								break;
							}
							g.setColor(c);				
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
					
				/*
				 * Virtual Channel within polygon
				 */

				
				for(int level=0;level<=6;level++) {
					for(int i=0;i<_polys.size();i++) {
						if(pia[i] != 1) continue;
						if(level == pis[i]) {
							PolyVector poly = (PolyVector)_polys.get(i);
							Color c = poly.color();
							switch (level) {
							case 0 :
								c = Color.gray;
								break;
							case 1 :
							case 2 :
							case 3 :
							case 4 :
							case 5 :
							case 6 :
								c = OASISBeSafeColor(level);
								break;
							}
							g.setColor(c);				
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
			}
		 
			// Alarm polygons are only filled when their level equals
			// CurrentOASISOverallAlertLevel. Types 2 and 3 use a seven-step palette, and the
			// others a five-step one, each overridable through customColor.
			if(RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 2 ||
			   RuntimeParams.getParams().getInt("OASISAlarmType2", 1) == 3) 
			{
				if(_alarm_polys.size() > 0) {
					for(int ii=0; ii < _alarm_polys.size(); ii++) {
						PolyVector poly = (PolyVector)_alarm_polys.get(ii);
						// A level outside the switch keeps the polygon's darkGray colour.
						int ln = poly.getAlarmLevel();
						int alarm_active_level = 
								Misc.atoi(RuntimeParams.getParams().getValue("CurrentOASISOverallAlertLevel","0"));
						if (ln == alarm_active_level) {
							Color c = poly.color();
							switch (alarm_active_level) {
							case 0 :
								c = customColor(0, Color.gray);
								break;
							case 1 :
								c = customColor(1, Color.cyan);
								break;
							case 2 :
								c = customColor(2, Color.blue);
								break;
							case 3 :
								c = customColor(3, Color.green);
								break;
							case 4 :
								c = customColor(4, Color.yellow);
								break;
							case 5 :
								c = customColor(5, Color.orange);
								break;
							case 6 :
								c = customColor(6, Color.red);
								break;						
							}
							g.setColor(c);				
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
			} else {
				if(_alarm_polys.size() > 0) {
					for(int ii=0; ii < _alarm_polys.size(); ii++) {
						PolyVector poly = (PolyVector)_alarm_polys.get(ii);
						int ln = poly.getAlarmLevel();
						int alarm_active_level = 
								Misc.atoi(RuntimeParams.getParams().getValue("CurrentOASISOverallAlertLevel","0"));
						if (ln == alarm_active_level) {
							Color c = poly.color();
							switch (alarm_active_level) {
							case 0 :
								c = customColor(0, Color.gray);
								break;
							case 1 :
								c = customColor(1, Color.green);
								break;
							case 2 :
								c = customColor(2, Color.yellow);
								break;
							case 3 :
								c = customColor(3, Color.orange);
								break;
							case 4 :
								c = customColor(4, Color.red);
								break;						
							}
							g.setColor(c);				
							int[] xpts = new int[poly.size()];
							int[] ypts = new int[poly.size()];
							for(int j=0;j<poly.size();j++) {
								point2D pp = ((point3D)poly.get(j)).translate3D2D(); 
								xpts[j] = (int)((pp.x-mX-minX)*dRatio)+xoff; 
								ypts[j] = sizey-((int)((pp.y-mY-minY)*dRatio)+yoff);
							}
							g.fillPolygon(xpts,ypts,poly.size());
						}
					}
				}
			}
	
			// The wire lines are drawn after all fills, so the edges stay visible over coloured
			// polygons.
			g.setColor(Color.white);							// Color of lines

			/*
			* draw the lines
			*/

			for(int i=0;i<_lines.size();i++) {

				line3D l = (line3D)_lines.get(i);
				// The stored projection is reused instead of projecting again, so it reflects the
				// angles in effect when projectedExtents ran earlier in this call.
				point2D p0 = l.start.projected;
				point2D p1 = l.end.projected;

				int sx0 = (int)((p0.x-mX-minX)*dRatio)+xoff;
				int sy0 = sizey-((int)((p0.y-mY-minY)*dRatio)+yoff);
				int sx1 = (int)((p1.x-mX-minX)*dRatio)+xoff;
				int sy1 = sizey-((int)((p1.y-mY-minY)*dRatio)+yoff);

				g.drawLine(sx0,sy0,sx1,sy1);		// draw plot

			}

			/*
			* Draw the alarm_lines if any are in the table
			*/

			g.setColor(Color.white);
			
			// Alarm lines are only shown for the current overall alert level.
			if(_alarm_lines.size() > 0) {

				for(int i=0;i<_alarm_lines.size();i++) {
					line3D l = (line3D)_alarm_lines.get(i);	

					if( l.getAlarmLevel() == Misc.atoi(RuntimeParams.getParams().getValue("CurrentOASISOverallAlertLevel","0")))
					{
						point2D p0 = l.start.projected;
						// The end point uses the unrotated (x, z) position, while the start point
						// uses the rotated projection.
						point2D p1 = l.end.nonProjected();

						int sx0 = (int)((p0.x-mX-minX)*dRatio)+xoff;
						int sy0 = sizey-((int)((p0.y-mY-minY)*dRatio)+yoff);
						int sx1 = (int)((p1.x-mX-minX)*dRatio)+xoff;
						int sy1 = sizey-((int)((p1.y-mY-minY)*dRatio)+yoff);

						g.drawLine(sx0,sy0,sx1,sy1);		// draw plot
					}
				}
			}

			/*
			* display sensor locations as
			* a circle of _sensorSize diameter
			*/

			int sr = (int)((_sensorSize/100)*dRatio);
			// The marker radius is half of _sensorSize in pixels, since the oval is drawn 2*sr
			// wide. For example, 100 cm = 1 unit at 14.7 px per unit gives sr=14 and a 28 px
			// marker.
			Vector accels = new Vector();
			for(int ii=0;ii<totalChannels;ii++) {
				OASISChannelInfo cinfo = (OASISChannelInfo) sortdata.get(ii);
				// Only type 0 channels get markers, and a marker's level comes from dppt.
				if (cinfo._channelType != 0) continue;
				point3D p3 = new point3D(cinfo._offsetE,cinfo._offsetN,cinfo._offsetUp);
				int alarmLevel = 0;
				OASISContributorInfo cio = (OASISContributorInfo)
					dppt.get(cinfo._channelUniqID);
				if (cio!=null) alarmLevel = cio._triggerLevel;
				boolean assigned = false;
				for(int ia=0;ia<accels.size();ia++) {
					CommonSensor cs = (CommonSensor)accels.get(ia);
					// A channel within _coincidence/100 units of an existing marker is merged into
					// it. There is no break, so a channel can join several nearby markers; each
					// keeps the highest level and appends the channel name.
					if (p3.distance(cs._point)<=_coincidence/100.0) {
						cs.update(alarmLevel,cinfo._channelName);
						assigned = true;
					}
				} 
				// A channel that matches no existing marker starts a new one at its own position.
				if(!assigned) {
					accels.add(new CommonSensor(p3,alarmLevel,cinfo._channelName));
				}
			}

			// Virtual channels are re-read here and always get their own markers, with no
			// coincidence merging.
			int virtualChannels = Misc.atoi(RuntimeParams.getParams().getValue("OASISVirtualChannelNum","0"));

			if(virtualChannels > 0)
			{
				for(int this_Channel=0;this_Channel<virtualChannels;this_Channel++)
				{
					double vx_position = 0;
					double vy_position = 0;
					double vz_position = 0;
												
					String l_virtualChannelCoordString = RuntimeParams.getParams().getValue(
  						"OASISVirtualChannel"+(this_Channel+1)+"Coord"
  						,"0,0,0");
			
				    StringTokenizer l_st = new StringTokenizer(l_virtualChannelCoordString,",");
									
				    vx_position = Misc.atod( l_st.nextToken());
				    if(l_st.hasMoreTokens()) vy_position = Misc.atod( l_st.nextToken());
				    if(l_st.hasMoreTokens()) vz_position = Misc.atod( l_st.nextToken());

				    point3D p3 = new point3D(vx_position, vy_position, vz_position );				    
					int alarmLevel = 0;

				    alarmLevel = Misc.atoi(RuntimeParams.getParams().getValue(
								    		"OASISVch"+(this_Channel+1)+"AlarmLevel","0"));

					accels.add(new CommonSensor(p3,alarmLevel,"vCh"+(this_Channel+1), true));
				}
			}

				
			// Fixed building texts are drawn inside this block, so turning off both sensor and
			// virtual-channel display also hides them.
			if(_sensorDisplay || _vChannelDisplay)
			{
				for(int i = 0; i < accels.size(); i++) {
					CommonSensor tt = (CommonSensor)accels.get(i);
					point2D pp = tt._point.translate3D2D();
					// sx is the left edge of the marker. Adding sr to sy makes sizey-sy the top
					// edge, so the oval is centered on the projected point.
					int sx = (int)((pp.x-mX-minX)*dRatio)+xoff-sr ;
					int sy = (int)((pp.y-mY-minY)*dRatio)+yoff+sr ;
				
					// draw each sensor

					Color c = Color.green;

					// set color based on alarm level and type

					if(tt.isVirtualChannel()) {
						// Virtual markers are skipped when their display is off. Levels 1 to 6 use
						// the OASISBeSafeColor palette, and 0 or an unknown level uses gray.
						if(!_vChannelDisplay) continue;
						c = Color.gray;
						switch (tt._triggerLevel) {
						case 0 :
							c = Color.gray;
							break;
						case 1 :
						case 2 :
						case 3 :
						case 4 :
						case 5 :
						case 6 :
							c = OASISBeSafeColor(tt._triggerLevel);
							break;
						}
					}
					else {
						if(!_sensorDisplay) continue;
						// Physical markers stay green at levels 0 and 1 and for unknown levels.
						switch (tt._triggerLevel) {
						case 2 :
							c = Color.yellow;
							break;
						case 3 :
							c = Color.orange.darker();
							break;
						case 4 :
							c = Color.red;
							break;
						}
					}

					g.setColor(c);
					g.fillOval(sx,sizey-sy,sr*2,sr*2);
					g.setColor(Color.black);
					g.drawOval(sx,sizey-sy,sr*2,sr*2);
					g.setColor(c);
					g.setColor(Color.white); 
					// The combined channel names are written to the right of the marker, with the
					// baseline at the marker's top edge.
					g.drawString(tt._channelName, sx+sr*2,sizey-sy);

				}

				/*
				* display building texts
				* currently these only come from the wireframe data.
				* The texts will be centered at the coordinate as
				* designated.
				*/

				g.setColor(Color.white);
				for(int ii=0;ii<_texts.size(); ii++) {
					text3D tt = (text3D)_texts.get(ii);
					point2D pp = tt.location.translate3D2D();
					int sx = (int)((pp.x-mX-minX)*dRatio)+xoff;
					int sy = (int)((pp.y-mY-minY)*dRatio)+yoff;
					Rectangle2D b2d;
					// The measured string width centers each text horizontally on its projected
					// point.
					b2d = g.getFontMetrics().getStringBounds(tt.text, g);
					g.drawString(tt.text,sx-(int)(b2d.getWidth()/2), sizey-sy);
				}
			}

			/*
			* display alarm level texts when/if they exist
			*/
			
			g.setColor(Color.white);

			if(_alarm_texts.size() > 0) {
				for(int ii=0;ii<_alarm_texts.size(); ii++) {
					text3D tt = (text3D)_alarm_texts.get(ii);
					if( tt.getAlarmLevel() == Misc.atoi(RuntimeParams.getParams().getValue("CurrentOASISOverallAlertLevel","0")))
					{
						// Alarm texts use the unrotated (x, z) position, so they do not move with
						// the sliders.
						point2D pp = tt.location.no3DTranslate();
						int sx = (int)((pp.x-mX-minX)*dRatio)+xoff;
						int sy = (int)((pp.y-mY-minY)*dRatio)+yoff;
						Rectangle2D b2d;
						b2d = g.getFontMetrics().getStringBounds(tt.text, g);
						g.drawString(tt.text,sx-(int)(b2d.getWidth()/2), sizey-sy);
					}
				}
			}

			// The rows of panel4 were replaced during this redraw, so the panel and its scroll
			// pane are laid out again.
			panel4.validate();
			JScrollPane1.validate();

		}
		else {
			// Nothing can be drawn yet, so another redraw is requested; RepaintThread keeps
			// retrying at about 100 ms intervals.
			_updateRequest = true;
		}

	}

// ------------------------------------------------------------------
//	OASIS BeSafe colors for various alert levels
// ------------------------------------------------------------------

	Color OASISBeSafeColor(int alertLevel) {

		// These are the palette defaults for levels 0 to 6; any other level gets the same light
		// gray as level 0.
		int red = 242;
		int green = 242;
		int blue = 242;

  		switch (alertLevel) {

  		case 0 :		// Default case
  			red = 242; green = 242; blue = 242;
  			break;

  		case 1 :		// Lt. Blue
  			red = 196; green = 233; blue = 255;
  			break;

  		case 2 :		// Cyan
  			red = 128; green = 255; blue = 255;
  			break;

  		case 3 :		// Green-Cyan
  			red = 122; green = 255; blue = 147;
  			break;

  		case 4 :		// Soft Yellow
  			red = 255; green = 255; blue = 80;
  			break;

  		case 5 :		// Soft Orange
  			red = 255; green = 166; blue = 32;
  			break;

  		case 6 :		// Rose
  			red = 255; green = 80; blue = 80;
  			break;
  		}

		// The default colour is returned when the settings file cannot be read or has no valid
		// override.
		Color returnColor = new Color(red, green, blue);

	    // The settings file is named relative to the working directory, not the home directory,
	    // and it is read again on every call, which means once per coloured polygon or marker in
	    // each redraw.
	    ConfigFile cf = new ConfigFile("OASISBeSafeSettings.cfg");
	    try {
			cf.read();
	    }
	    catch (Exception e) {
	    return(returnColor);
	    }

	    // An override named CustomFloorAlertColor<level> replaces the default; "-" is the fallback
	    // used to detect that the key is absent.
	    if(cf.getValue("CustomFloorAlertColor"+alertLevel,"-").equals("-") == false)
	    {
	    	StringTokenizer st = new StringTokenizer(cf.getValue("CustomFloorAlertColor"+alertLevel,"0,0,0"),",");
	    	// Anything other than exactly three comma-separated parts shows a message and falls
	    	// back to the default.
	    	if(st.countTokens() != 3 ) {
				UserMsg.info("Custom Color Alarm for Alarm # "+alertLevel+" not defined properly.  " +
					"Will use defaults.  Please correct.");
	    		return(returnColor);
	    	}

		    // Each part goes through Misc.atoi; values outside 0..255 make the Color constructor
		    // throw IllegalArgumentException.
		    red = Misc.atoi(st.nextToken());
		    green = Misc.atoi(st.nextToken());
		    blue = Misc.atoi(st.nextToken());

	    	return(new Color(red, green, blue));
	    }
		else
		{
	    	return(returnColor);
		}
	}

	// ------------------------
	// Custom color assignments
	// ------------------------

	Color customColor(int alertLevel, Color defaultColor) {

		// The caller's default is used unless a CustomColorAlarm<level> entry overrides it; the
		// file handling matches OASISBeSafeColor.
		Color returnColor = defaultColor;

	    ConfigFile cf = new ConfigFile("OASISBeSafeSettings.cfg");
	    try {
			cf.read();
	    }
	    catch (Exception e) {
	    return(returnColor);
	    }

	    if(cf.getValue("CustomColorAlarm"+alertLevel,"-").equals("-") == false)
	    {
	    	StringTokenizer st = new StringTokenizer(cf.getValue("CustomColorAlarm"+alertLevel,"0,0,0"),",");
	    	if(st.countTokens() != 3 ) {
				UserMsg.info("Custom Color Alarm for Alarm # "+alertLevel+" not defined properly.  " +
					"Will use defaults.  Please correct.");
	    		return(returnColor);
	    	}

		    int red = Misc.atoi(st.nextToken());
		    int green = Misc.atoi(st.nextToken());
		    int blue = Misc.atoi(st.nextToken());

	    	return(new Color(red, green, blue));
	    }
		else
		{
	    	return(returnColor);
		}
	}
	
	
	
// ----------------------------------------------------------------------

	double isLeft(point2D p1, point2D p2, point2D p) {
		// This is the 2D cross product of p1→p2 and p1→p. It is positive when p is left of the
		// directed edge, negative when right, and zero on the line; for example, p1=(0,0),
		// p2=(1,0), p=(0,1) gives 1.
		return (p2.x-p1.x)*(p.y-p1.y)-(p.x-p1.x)*(p2.y-p1.y);
	};

	int windingNumber(point2D p, point2D[] poly, int nv) {
		// The callers pass a closed vertex array of nv+1 entries. Edges crossing p's horizontal
		// line upward with p on their left add one, and edges crossing downward with p on their
		// right subtract one; a nonzero total means p is inside.
		int wn = 0;

		for(int i=0;i<nv;i++) {
			// The ≤ test on one end and > on the other counts a vertex lying exactly on p's line
			// once, not twice.
			if (poly[i].y <= p.y) {
				if (poly[i+1].y > p.y) {	
					if (isLeft(poly[i],poly[i+1],p)>0) {
						wn++;
					}
				}
			} else {
				if (poly[i+1].y <= p.y) {	
					if (isLeft(poly[i],poly[i+1],p)<0) {
						wn--;
					}
				}
			}
		}
		return wn;
	}

	// broadcast events

	void broadcasts(Parameters pp) {

	// when the waveform viewer broadcasts a message

		if (pp.getValue("Argv0","none").equalsIgnoreCase("OASIS")) {
			// Only OASIS WFVUPDATE broadcasts change the checkboxes, but every broadcast requests
			// a redraw.
			if (pp.getValue("Argv1","none").equalsIgnoreCase("WFVUPDATE")) {
				ConfigFile usrConfig = new ConfigFile(System.getProperty("user.home")+
					File.separatorChar+"OASISwaveformpreferences.cfg");
				try {
					usrConfig.read();
				} catch (IOException e) {}

				// All boxes are cleared first, so the file's list replaces the current selection
				// instead of adding to it.
				Enumeration cbe = _plotHashTable.elements();
				while (cbe.hasMoreElements()) {
					PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
					pbox.setSelected(false);
					pbox.highlight(false);
				}

				// Matching against unique IDs ignores case; listed IDs with no existing checkbox
				// are skipped.
				int count = usrConfig.getInt("CHANNELCOUNT", 0);
				for (int i = 0; i < count; i++) {
					String value = usrConfig.getValue("CHANNELSELECT"+i, "");
					cbe = _plotHashTable.elements();
					while (cbe.hasMoreElements()) {
						PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
						if (value.equalsIgnoreCase(pbox.uniq())) {
							pbox.setSelected(true);
						}
					}
				}
			}
		}

		_updateRequest = true;

	}

	void arrivals(SMARTSData sdata) {
		// This only enqueues the data; the work happens later on ArrivalThread, in arrival order.
		_dataVector.add(sdata);
	}

	void arrivalHandler(SMARTSData sdata) {
		// Each data sample is looked up by unique ID, and only the first sample from an unknown
		// channel does any work.
		String uniq = sdata.getUniqId();
		OASISChannelInfo cinfo = (OASISChannelInfo) _allChannels.get(uniq);
		// An unknown channel is registered only if its $sta$.ch$ch$.Id parameter exists and its
		// digitizer reports more than zero physical channels; otherwise every later sample from it
		// is checked again.
		if (cinfo == null) {
			String channelName = RuntimeParams.getParams().getValue(
			  ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Id","sta",
			  	sdata.getDigitizerId()),"ch",""+sdata.getChNumber()));
			if (channelName != null) {
			  int ac = RuntimeParams.getParams().getInt(sdata.getDigitizerId()+
			  	"."+"NPhysicalChannels", -1);
			  if (ac > 0) {
				cinfo = new OASISChannelInfo();
				cinfo._channelName = channelName;
				cinfo._channelUniqID = uniq;
				cinfo._digitizer = sdata.getDigitizerId();
				cinfo._channelNumber = sdata.getChNumber();
				cinfo._offsetN = RuntimeParams.getParams().getDouble(
					ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth","sta",
					sdata.getDigitizerId()),"ch",""+sdata.getChNumber()),0.0);
				cinfo._offsetE = RuntimeParams.getParams().getDouble(
					ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetEast","sta",
					sdata.getDigitizerId()),"ch",""+sdata.getChNumber()),0.0);
				cinfo._offsetUp = RuntimeParams.getParams().getDouble(
					ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetUp","sta",
					sdata.getDigitizerId()),"ch",""+sdata.getChNumber()),0.0);

				// channel type from channel number: acceleration, velocity, displacement, drift
				if (sdata.getChNumber()<=ac) {
					// Channel numbers are grouped in bands of ac. For example, with ac=3, channels
					// 1 to 3 are type 0, 4 to 6 type 1, 7 to 9 type 2, and 10 and up type 3.
					cinfo._channelType = 0;
				} else if (sdata.getChNumber()<=ac*2) {
					cinfo._channelType = 1;
				} else if (sdata.getChNumber()<=ac*3) {
					cinfo._channelType = 2;
				} else {
					cinfo._channelType = 3;
				}
				statusBar.setText("Ready");
				// Registering the channel and requesting a redraw makes it appear in the list and
				// on the drawing.
				_allChannels.put(uniq, cinfo);

				_updateRequest = true;
			  }
			}
		}
	}

	boolean setSensorSize(String nv) {
		// Only whole centimetres of 10 or more are accepted; "5" is rejected with an error, and
		// "150" is stored and saved as 150.0.
		int n = Misc.atoi(nv);
		if (n >= 10) {
			_sensorSize = n;
			OASISGUI.bldgCfg().setValue("SENSORSIZE",""+_sensorSize);
		} else {
			GUI.error("Sensor size is too small (must be >= 10 CM)");
			return false;
		}
		return true;
	}

	boolean setProximity(String nvh, String nvv) {
		// The horizontal value is stored and saved before the vertical one is checked, so a
		// rejected vertical value leaves the new horizontal value in place.
		int n = Misc.atoi(nvh);
		if (n >= 0) {
			_proximityH = n;
			OASISGUI.bldgCfg().setValue("PROXIMITYH",""+_proximityH);
		} else {
			GUI.error("Proximity cannot be negative");
			return false;
		}
		n = Misc.atoi(nvv);
		if (n >= 0) {
			_proximityV = n;
			OASISGUI.bldgCfg().setValue("PROXIMITYV",""+_proximityV);
		} else {
			GUI.error("Proximity cannot be negative");
			return false;
		}
		return true;
	}

	boolean setCoincidence(String nv) {
		// Zero is accepted; sensor markers then merge only when their positions coincide exactly.
		int n = Misc.atoi(nv);
		if (n >= 0) {
			_coincidence = n;
			OASISGUI.bldgCfg().setValue("COINCIDENCE",""+_coincidence);
		} else {
			GUI.error("Coincidence cannot be negative");
			return false;
		}
		return true;
	}

	boolean setChannelInfo(String tf) {
		// The value is saved before it is parsed, so any text is written to the preferences. Only
		// a case-insensitive "true" enables the pane.
		OASISGUI.bldgCfg().setValue("CHANNELPANE",tf);
		boolean tfv = false;
		if (tf.equalsIgnoreCase("true")) tfv = true;
		// The pane is only built in jbInit, so a change only warns the user; the new value is used
		// by fillinTheDetails right away, but the layout is not rebuilt.
		if (tfv != _channelInfo) {
			GUI.warning("NOTE: You must close and reopen the Building Wireframe dialog for this change to take effect!");
		}
		_channelInfo = tfv;
		return true;
	}

	boolean setSensorDisplay(String tf) {
		// Any text other than a case-insensitive "true" turns the sensor markers off.
		OASISGUI.bldgCfg().setValue("SENSORDISPLAY",tf);
		boolean tfv = false;
		if (tf.equalsIgnoreCase("true")) tfv = true;
		_sensorDisplay = tfv;
		return true;
	}

	boolean setVChannelDisplay(String tf) {
		// Any text other than a case-insensitive "true" turns the virtual-channel markers off.
		OASISGUI.bldgCfg().setValue("VCHANNELDISPLAY",tf);
		boolean tfv = false;
		if (tf.equalsIgnoreCase("true")) tfv = true;
		_vChannelDisplay = tfv;
		return true;
	}
			
	/**
	 * This only stores the colour; nothing in this class reads it except the statusColor getter.
	 */
	public void setStatusColor(Color statusColor) {
		this.statusColor = statusColor;
	}

	public Color statusColor() {
		return statusColor;
	}

	/**
	 * These accessors let other code update the status widgets built in jbInit.
	 */
	public JTextArea systemActivity() {
		return systemActivity;
	}

	public LabeledTextField lastDataTime() {
		return lastDataTime;
	}

	public LabeledTextField eventCount() {
		return eventCount;
	}

	public LabeledTextField lastEvent() {
		return lastEvent;
	}

	//Overridden so we can exit when window is closed
	protected void processWindowEvent(WindowEvent e) {
		// Closing stops both worker threads and clears the parent's reference to this window
		// before disposing it. ArrivalThread's shutdown waits while an arrival is being handled.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			_arrivalThread.shutdown();
			_repaintThread.shutdown();
			_parent.setBuilding(null);
			dispose();
		}
	}

	void hSlider_changePerformed(ChangeEvent e) {
		// Degrees are converted to radians and saved, so 90 becomes about 1.5708. The redraw then
		// rotates every point by the new angle.
		angleXY = hSlider.getValue()*Math.PI/180.0;
		OASISGUI.bldgCfg().setValue("ANGLEH",""+angleXY);
		_updateRequest = true;
	}

	void vSlider_changePerformed(ChangeEvent e) {
		// The vertical angle is the second rotation applied in translate3D2D.
		angleYZ = vSlider.getValue()*Math.PI/180.0;
		OASISGUI.bldgCfg().setValue("ANGLEV",""+angleYZ);
		_updateRequest = true;
	}

	void wireframe_actionPerformed(ActionEvent e) {
		// The external editor is started on the home-directory wireframe file, and the wireframe
		// is then reloaded and re-centered.
		editFile(System.getProperty("user.home")+
			File.separatorChar+"OASISwireframe.cfg");
		readWireframe();
		determineCenter();
		// This pause runs on the event thread, so the window does not respond for one second
		// before the redraw is requested.
		Misc.sleep(1000);
		_updateRequest = true;
	}

	void setup_actionPerformed(ActionEvent e) {
		// The setup dialog is modal, so this call returns only after it is closed; its OK button
		// applies the values.
		OASISBuildingSetupDlg dlg = new OASISBuildingSetupDlg(this, this, this);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	void exit_actionPerformed(ActionEvent e) {
		// Exit does the same cleanup as closing the window.
		_arrivalThread.shutdown();
		_repaintThread.shutdown();
		_parent.setBuilding(null);
		dispose();
	}

	void clear_actionPerformed(ActionEvent e) {
	 	// Selections and highlights are cleared in memory only; nothing is written to a file or
	 	// broadcast.
	 	Enumeration cbe = _plotHashTable.elements();
		while (cbe.hasMoreElements()) {
			PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
			pbox.setSelected(false);
			pbox.highlight(false);
		}
	}

	void plot_actionPerformed(ActionEvent e) {
		// The current selection is written to the waveform preferences as CHANNELSELECT0 to
		// CHANNELSELECT(count-1), and then announced through the OASIS WFVUPDATE broadcast.
		ConfigFile usrConfig = new ConfigFile(System.getProperty("user.home")+
			File.separatorChar+"OASISwaveformpreferences.cfg");
		try {
			usrConfig.read();
		} catch (IOException e1) {}
		int count = 0;
		Enumeration cbe = _plotHashTable.elements();
		while (cbe.hasMoreElements()) {
			PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
			if (pbox.isSelected()) {
				// Numbering starts at 0 and follows the enumeration order of the Hashtable, not
				// the displayed sort order.
				usrConfig.setValue("CHANNELSELECT"+count, pbox.uniq());
				count++;
			}
		}
		usrConfig.setValue("CHANNELCOUNT", ""+count);
		Parameters pout = new Parameters();
		pout.setValue("Argc","2");
		pout.setValue("Argv0","OASIS");
		pout.setValue("Argv1","WFVUPDATE");
		// This is the same message that broadcasts() reacts to, using the keys "Argc", "Argv0" and
		// "Argv1".
		SMARTSModule.broadcast(pout);
	}

	void load_actionPerformed(ActionEvent e) {
  		// The channel preference file remembers the last load and save directory under
  		// LOADSAVEDIR, and the home directory is the default.
  		ConfigFile config = new ConfigFile(System.getProperty("user.home")+
  			File.separatorChar+"OASISchannelpreferences.cfg");
  		try {
  			config.read();
  		} catch (IOException ee) {}
  		String xfpath = config.getValue("LOADSAVEDIR", 
  			System.getProperty("user.home"));
  		JFileChooser frame = new JFileChooser(xfpath);
  		frame.setFileSelectionMode(JFileChooser.FILES_ONLY);
  		frame.setDialogTitle
  			(Language.translate("Load channel selections"));
  		frame.setFileFilter(new ExtFileFilter(".cfg"));
  		if (frame.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
  			return;
  		}
  		File n = frame.getSelectedFile();
  		String ns = n.getPath();
  		// Names without a .cfg ending, in any case, get one added; "set1" becomes "set1.cfg", and
  		// "SET1.CFG" is left as it is.
  		if (!ns.toLowerCase().endsWith(".cfg")) {
  			ns += ".cfg";
  		}
  		ConfigFile usrConfig = new ConfigFile(ns);
		try {
			usrConfig.read();
		} catch (IOException e1) {}

		// make everything default first
		Enumeration cbe = _plotHashTable.elements();
		while (cbe.hasMoreElements()) {
			PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
			pbox.setSelected(false);
			pbox.highlight(false);
		}

		// now select what we grabbed from the selected file
		int count = usrConfig.getInt("CHANNELCOUNT", 0);
		// Loading replaces the selection in memory, and unknown IDs are skipped; unlike Plot, it
		// does not broadcast.
		for (int i = 0; i < count; i++) {
			String value = usrConfig.getValue("CHANNELSELECT"+i, "");
			cbe = _plotHashTable.elements();
			while (cbe.hasMoreElements()) {
				PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
				if (value.equalsIgnoreCase(pbox.uniq())) {
					pbox.setSelected(true);
				}
			}
		}

  		// The chooser's final directory becomes the starting point for the next load or save.
  		config.setValue("LOADSAVEDIR", frame.getCurrentDirectory().getPath());
	}

	void save_actionPerformed(ActionEvent e) {
  		ConfigFile config = new ConfigFile(System.getProperty("user.home")+
  			File.separatorChar+"OASISchannelpreferences.cfg");
  		try {
  			config.read();
  		} catch (IOException ee) {}
  		String xfpath = config.getValue("LOADSAVEDIR", 
  			System.getProperty("user.home"));
  		JFileChooser frame = new JFileChooser(xfpath);
  		frame.setFileSelectionMode(JFileChooser.FILES_ONLY);
  		frame.setDialogTitle
  			(Language.translate("Save channel selections"));
  		frame.setFileFilter(new ExtFileFilter(".cfg"));
  		if (frame.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
  			return;
  		}
  		File n = frame.getSelectedFile();
  		String ns = n.getPath();
  		if (!ns.toLowerCase().endsWith(".cfg")) {
  			ns += ".cfg";
  		}
  		// The chosen file is read first, so any keys other than the channel selection are kept
  		// beside the new values.
  		ConfigFile usrConfig = new ConfigFile(ns);
		try {
			usrConfig.read();
		} catch (IOException e1) {}
		int count = 0;
  		Enumeration cbe = _plotHashTable.elements();
  		while (cbe.hasMoreElements()) {
  			PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
  			if (pbox.isSelected()) {
  				usrConfig.setValue("CHANNELSELECT"+count, pbox.uniq());
  				count++;
  			}
  		}
  		// Selection entries numbered at or above the new count may remain from earlier saves, but
  		// readers stop at CHANNELCOUNT.
  		usrConfig.setValue("CHANNELCOUNT", ""+count);
  		config.setValue("LOADSAVEDIR", frame.getCurrentDirectory().getPath());
	}

	void edit_actionPerformed(ActionEvent e) {

		// The channels are always sorted by digitizer and channel number here, whatever the pane's
		// current sort setting.
		Vector sortdata = new Vector();
		Enumeration channelList = _allChannels.elements();
		while (channelList.hasMoreElements()) {
		  OASISChannelInfo cinfo = (OASISChannelInfo) channelList.nextElement();
		  sortdata.add(cinfo);
		}

		/* sort the data - dumb bubble sort */

		boolean swap = true;
		// This uses the same bubble sort as fillinTheDetails, with sort index 0.
		while (swap)
		{
			swap = false;
			for (int i = 0; i < (sortdata.size() - 1); i++)
			{
				OASISChannelInfo a = (OASISChannelInfo) sortdata.get(i);
				OASISChannelInfo b = (OASISChannelInfo) sortdata.get(i+1);
				if (chSwapNeeded(0, a, b))
				{
					sortdata.set(i, b);
					sortdata.set(i+1, a);
					swap = true;
				}
			}
		}


		// The values are edited in OASISsensorinfo.cfg, keyed by channel unique ID; the
		// right-click sensor details in mousePressHandler read this same file.
		String sFile = System.getProperty("user.home")+
			File.separatorChar+"OASISsensorinfo.cfg";
		String pFile = System.getProperty("user.home")+
			File.separatorChar+"OASISsensorinfo.ped";

		BufferedWriter pg = null;
		try {
			// The editor description file is rewritten on every Edit, with one string field per
			// channel, using the channel name as the prompt.
			pg = new BufferedWriter(new FileWriter(pFile));
			for (int i = 0; i < sortdata.size(); i++) {
				OASISChannelInfo cinfo = (OASISChannelInfo) sortdata.get(i);
				pg.write("Type=StringParamWidget\r\n");
				pg.write("Name="+cinfo._channelUniqID+"\r\n");
				pg.write("Prompt="+cinfo._channelName+"\r\n");
				pg.write("Validate=0,256,0,0,0\r\n");
				pg.write("\r\n");
			}
			pg.write("\r\n");
			pg.write("\r\n");
			pg.close();
			// The editor is opened only after the description file has been closed, so it reads
			// the complete file.
			new ParamEditor(this,"Sensor Descriptions",pFile,sFile);
		} catch (IOException ee) {
			GUI.error("OASISBuildingDlg 10: "+ee.toString());
		} finally {
			// A second close after the normal close does nothing, and this one releases the file
			// if a write failed.
			if (pg != null) {
				try {
					pg.close();
				} catch (IOException ce) {}
			}
		}
	}

	void sort_actionPerformed(ActionEvent e) {
		// Choosing the current sort again changes nothing; a new choice is saved as CHSORT and
		// redrawn.
		int nsp =chSort.getComboBox().getSelectedIndex();  
		if (nsp != sortSelect) {
			sortSelect = nsp;
			ConfigFile chCfg = new ConfigFile(System.getProperty("user.home")+
				File.separatorChar+"OASISchannelpreferences.cfg");
			try {
				chCfg.read();
			} catch (IOException ee) {}
			chCfg.setValue("CHSORT",""+sortSelect);
			_updateRequest = true;
		}
	}

	public void editFile(String filePath) {
		try {
			// The external editor command is run with the file path as its argument, and any
			// failure is shown with that path.
			SystemCall.run("notepad "+filePath,true);
		} catch (Exception e) {
			GUI.error(Language.translate("Can't notepad for")+
			" ("+filePath+"): "+e);
		}
	}

	void readWireframe() {
		// The wireframe file is made of command lines (LINE, ALARM_LINE<n>, POLY, ALARM_POLY<n>,
		// TEXT, ALARM_TEXT<n>, NORTH, STEP), each followed by lines of x,y,z points. An invalid
		// command or argument shows an error and stops reading; whatever was parsed before it is
		// kept.
		boolean getOut = false;

		// A missing file returns before the lists are reset, so the previous wireframe stays in
		// place.
		BufferedReader inFd = null;
		try {
			inFd = new BufferedReader(new FileReader(new File(
				System.getProperty("user.home")
				+File.separatorChar+"OASISwireframe.cfg")));
		} catch (FileNotFoundException ex) {
			GUI.error("Wireframe file not found at scan!");
			return;
		}

		boolean doRead = true;

		// All wireframe lists, including the alarm lists, are reset before the read.
		_lines = new Vector();
		_polys = new Vector();
		_texts = new Vector();
		_alarm_lines = new Vector();
		_alarm_polys = new Vector();
		_alarm_texts = new Vector();

		// vv holds the points of the last LINE or POLY, and lns holds its lines; STEP reads both.
		Vector vv = new Vector();
		Vector lns = new Vector();

		int ln = 0;
		// what records the last command so that STEP knows what to repeat; STEP does nothing at
		// CMD_NONE.
		int what = CMD_NONE;

		// north arrow outlines along the X and Y axes
		point3D[] primX = {
			new point3D(0,-.5,0),
			new point3D(3,-.5,0),
			new point3D(3,-1.5,0),
			new point3D(4.5,0,0),
			new point3D(3,1.5,0),
			new point3D(3,.5,0),
			new point3D(0,.5,0)
		};

		// Both north arrows are outlines with a tip at 4.5 units: primX along +x and primY along
		// +y.
		point3D[] primY = {
			new point3D(.5,0,0),
			new point3D(.5,3,0),
			new point3D(1.5,3,0),
			new point3D(0,4.5,0),
			new point3D(-1.5,3,0),
			new point3D(-.5,3,0),
			new point3D(-.5,0,0)
		};

		while (doRead) {
			try {
				// When getOut is set, wireframeLine already holds the line that ended a POLY point
				// list, so that line is processed instead of a new one being read.
				if (!getOut) wireframeLine = inFd.readLine();
			} catch (IOException ex) {
				GUI.error("OASISBuildingDlg 5: "+ex.toString());
				break;
			}
			getOut = false;
			// A null line means end of file, including the end of file reached while a POLY point
			// list was being read.
			if (wireframeLine == null) break;	
			if (wireframeLine.length() == 0) continue;
			// ln counts only non-empty lines, so error messages can report lower numbers than the
			// file's line numbers when the file has blank lines.
			ln++;

			wireframeLine =  wireframeLine.trim();
			if (wireframeLine.length() == 0) continue;
			// After trimming, a first character of ';' or '#' marks a comment line.
			switch (wireframeLine.getBytes()[0]) {
			case ';' :
			case '#' :
				continue;

			default :
				;
			}

			if (wireframeLine.equals("LINE")) {
			    what = CMD_LINE;
				int thisLine = ln;
				point3D cpt;
				lns = new Vector();
				vv = new Vector();
				// LINE takes exactly two following point lines, and the first bad one stops the
				// read.
				for(int i=0;i<2;i++) { 
					cpt = nextPoint(inFd);
					if (cpt == null) {
						GUI.error("Line "+thisLine+": Invalid LINE arguments: "+
							wireframeLine);
						doRead = false;
						break;
					}
					ln++;
					vv.add(cpt);
				}
				if (!doRead) continue;
				// Each LINE is remembered in lns so that a following STEP can copy it.
				lns.add(new line3D(
					(point3D)vv.get(0),(point3D)vv.get(1)));
				_lines.add(new line3D(
					(point3D)vv.get(0),(point3D)vv.get(1)));

			} else if(wireframeLine.startsWith("ALARM_LINE")){ 

			    what = CMD_POINTER_LINE;
				// The level is the text after "ALARM_LINE"; for example, "ALARM_LINE3" gives 3.
				int alarm_level = Misc.atoi(wireframeLine.substring(10));

				int thisLine = ln;
				point3D cpt;
				lns = new Vector();
				vv = new Vector();
				for(int i=0;i<2;i++) { 
					cpt = nextPoint(inFd);		
					if (cpt == null) {
						GUI.error("Line "+thisLine+": Invalid LINE arguments: "+
							wireframeLine);
						doRead = false;
						break;
					}
					ln++;
					vv.add(cpt);
				}
				if (!doRead) continue;
				line3D line_3D = new line3D(
					(point3D)vv.get(0),(point3D)vv.get(1));
				line_3D.setAlarmLevel(alarm_level);
				// Alarm lines are not added to lns and set what to CMD_POINTER_LINE, so STEP does
				// not repeat them.
				_alarm_lines.add(line_3D);

			} else if (wireframeLine.startsWith("POLY")) {
				// Every polygon is created with darkGray, which is the fill colour for level -1 in
				// most alarm types.
				Color c = Color.darkGray;
			    what = CMD_POLY;
				int thisLine = ln;
				point3D cpt;
				lns = new Vector();
				vv = new Vector();
				// Points are read until nextPoint fails, so a POLY list ends at the first blank,
				// comment, non-point or command line, or at end of file.
				while (true) {
					cpt = nextPoint(inFd);
					if (cpt == null) break;
					ln++;
					vv.add(cpt);
				}
				// the line that ended the point list is processed next
				getOut = true;
				// Fewer than three points cannot form a polygon, so this is an error that stops
				// reading.
				if (vv.size() < 3) {						
					GUI.error("Line "+thisLine+
						": Wrong number of valid POLY arguments: "+
						wireframeLine);
					doRead = false;
					continue;
				}

				// Each edge goes both into the drawn lines and into lns, and the closing edge from
				// the last point back to the first is added after the loop.
				for(int i=0;i<vv.size()-1;i++) {
					lns.add(new line3D(
						(point3D)vv.get(i),(point3D)vv.get(i+1)));
					_lines.add(new line3D(
						(point3D)vv.get(i),(point3D)vv.get(i+1)));
				}
	
				lns.add(new line3D(
					(point3D)vv.get(vv.size()-1),(point3D)vv.get(0)));
				_lines.add(new line3D(
					(point3D)vv.get(vv.size()-1),(point3D)vv.get(0)));

				// The filled polygon gets its own copies of the points, so later STEP offsets do
				// not touch it.
				PolyVector pcv = new PolyVector(this,c);
				for(int i=0;i<vv.size();i++) {
					pcv.add(((point3D)vv.get(i)).copy());
				}
					_polys.add(pcv);

			} else if(wireframeLine.startsWith("ALARM_POLY")){ 

				// The level follows "ALARM_POLY"; alarm polygons are filled only, without edge
				// lines.
				int alarm_level = Misc.atoi(wireframeLine.substring(10));

				Color c = Color.darkGray;
			    what = CMD_ALARM_POLY;
				int thisLine = ln;
				point3D cpt;
				lns = new Vector();
				vv = new Vector();
				while (true) {
					cpt = nextPoint(inFd);
					if (cpt == null) break;
					ln++;
					vv.add(cpt);
				}
				getOut = true;
				if (vv.size() < 3) {						
					GUI.error("Line "+thisLine+
						": Wrong number of valid POLY arguments: "+
						wireframeLine);
					doRead = false;
					continue;
				}
				for(int i=0;i<vv.size()-1;i++) {
				}
				PolyVector pcv = new PolyVector(this,c);

				for(int i=0;i<vv.size();i++) {
					pcv.add(((point3D)vv.get(i)).copy());
				}
				
				// fillinTheDetails compares this level with CurrentOASISOverallAlertLevel to
				// decide whether to draw the polygon.
				pcv.setAlarmLevel(alarm_level);
	
				_alarm_polys.add(pcv);

			} else if(wireframeLine.startsWith("ALARM_TEXT")){

				// ALARM_TEXT takes a point line followed by a text line, and its level follows
				// "ALARM_TEXT".
				int alarm_level = Misc.atoi(wireframeLine.substring(10));

			    what = CMD_2D_TEXT;
				int thisLine = ln;
				point3D cpt = nextPoint(inFd);
				ln++;
				if (cpt != null) {
					try {
						// The line after the point is taken as the text exactly as read, without
						// trimming or comment checks.
						wireframeLine = inFd.readLine();
					} catch (IOException ex) {
						GUI.error("OASISBuildingDlg 6: "+ex.toString());
						cpt = null;
					}
					// A missing or empty text line counts as a bad argument and stops the read.
					if (wireframeLine == null) cpt = null;
					else if (wireframeLine.length() == 0) cpt = null;
				}
				if (cpt == null) {
					GUI.error("Line "+thisLine+
					": Wrong number of valid TEXT arguments: "+
						wireframeLine);
					doRead = false;
					continue;
				}
				ln++;
				// Alarm texts set what to CMD_2D_TEXT, so STEP does not copy them.
				text3D txt = new text3D(cpt, wireframeLine);
				txt.setAlarmLevel(alarm_level);
				_alarm_texts.add(txt);

			} else if (wireframeLine.equals("TEXT")){

				what = CMD_TEXT;
				int thisLine = ln;
				point3D cpt = nextPoint(inFd);
				ln++;
				if (cpt != null) {
					try {
						wireframeLine = inFd.readLine();
					} catch (IOException ex) {
						GUI.error("OASISBuildingDlg 6: "+ex.toString());
						cpt = null;
					}
					if (wireframeLine == null) cpt = null;
					else if (wireframeLine.length() == 0) cpt = null;
				}
				if (cpt == null) {
					GUI.error("Line "+thisLine+
					": Wrong number of valid TEXT arguments: "+
						wireframeLine);
					doRead = false;
					continue;
				}
				ln++;

				// Each TEXT is remembered in _texts, and STEP copies the last entry of that list.
				_texts.add(new text3D(cpt, wireframeLine));

			} else if (wireframeLine.equals("NORTH")) {
			    // NORTH takes an origin point and a point whose larger x or y component gives the
			    // arrow's length and direction.
			    what = CMD_NORTH;
				int thisLine = ln;
				point3D cpt;
				vv = new Vector();
				for(int i=0;i<2;i++) { 
					cpt = nextPoint(inFd);
					if (cpt == null) {
						GUI.error("Line "+thisLine+": Invalid NORTH arguments: "+
							wireframeLine);
						doRead = false;
						break;
					}
					ln++;
					vv.add(cpt);
				}
				if (!doRead) continue;
				double sz = 0;
				boolean useX = true;
				// The component with the larger magnitude chooses the axis; a negative value flips
				// the arrow.
				if (Math.abs(((point3D)vv.get(1)).x) > 
						Math.abs(((point3D)vv.get(1)).y)) {
					sz = ((point3D)vv.get(1)).x;
				} else {
					sz = ((point3D)vv.get(1)).y;
					useX = false;
				}
				// The template tip is at 4.5 units, so sc scales it to the requested length. For
				// example, a second point of (0,9,0) uses primY with sc=2, and the tip lands 9
				// units along y from the origin.
				double sc = sz/4.5;

				Vector pts = new Vector();
				if (useX) {
					for(int i=0;i<primX.length;i++) {
						point3D p = primX[i];
						pts.add(new point3D(p.x*sc,p.y*sc,p.z).offset((point3D)vv.get(0)));
					}
				} else {
					for(int i=0;i<primY.length;i++) {
						point3D p = primY[i];
						pts.add(new point3D(p.x*sc,p.y*sc,p.z).offset((point3D)vv.get(0)));
					}
				}
				// The arrow is drawn as a closed outline and also added as a darkGray polygon.
				for(int i=0;i<pts.size()-1;i++) {
					_lines.add(new line3D(
						(point3D)pts.get(i),(point3D)pts.get(i+1)));
				}
				_lines.add(new line3D(
					(point3D)pts.get(pts.size()-1),(point3D)pts.get(0)));
				PolyVector pcv = new PolyVector(this,Color.darkGray);
				for(int i=0;i<pts.size();i++) {
					pcv.add(((point3D)pts.get(i)).copy());
				}
				_polys.add(pcv);

			} else if (wireframeLine.equals("STEP")) {

				int thisLine = ln;
				// STEP takes one offset point, and what is left unchanged, so repeated STEPs keep
				// copying.
				point3D pt = nextPoint(inFd);
				if (pt == null) {
					GUI.error("Line "+thisLine+
						": Invalid STEP arguments: "+wireframeLine);
					doRead = false;
					continue;
				}
				ln++;
				// After TEXT, STEP adds a copy of the last text moved by the offset, with its
				// alarm level reset to 0.
				if (what == CMD_TEXT) {
					if (_texts.size()>0) {
						text3D t = (text3D)_texts.get(_texts.size()-1);
						_texts.add(t.offset(pt));
					}
				} else if (what == CMD_POLY || what == CMD_LINE) {
					// Each copy is made from the previous copy, so the offsets add up. For
					// example, a floor followed by "STEP 0,0,3" twice gives copies at +3 and +6 in
					// z.
					if (lns.size() > 0) {
						Vector newl = new Vector();
						for(int i=0;i<lns.size();i++) {
							line3D l3 = (line3D)lns.get(i);
							_lines.add(l3.offset(pt));
							newl.add(l3.offset(pt));
						}
						// lns now holds the moved copies, so the next STEP moves them again.
						lns = newl;
					}
					if (what == CMD_POLY) {
						Color c = Color.darkGray;
						PolyVector npv = new PolyVector(this,c);
						Vector npts = new Vector();
						for(int i=0;i<vv.size();i++) {
							point3D tp = ((point3D)vv.get(i)).offset(pt);
							npts.add(tp);
							npv.add(((point3D)npts.get(i)).copy());
						}
						// vv is replaced by the moved points for the same reason, so a polygon
						// steps along with its edges.
						vv = npts;
						_polys.add(npv);
					}
				}
			} else {
				// Any other non-comment line is an invalid command and stops the read; the lists
				// keep what was parsed before it.
				GUI.error("Line "+ln+": Invalid command: "+wireframeLine);
				doRead = false;
				continue;
			}
		}

		try {
			// The reader is closed on every path out of the loop, and an error from closing is
			// only reported.
			inFd.close();
		} catch (IOException ex) {
			GUI.error("OASISBuildingDlg 7: "+ex.toString());
		}

	}

	point3D nextPoint(BufferedReader inFd) {
			// Reads one line and parses it as a point, and returns null on end of file, an empty
			// line, a comment, or a line that does not split into exactly three space- or
			// comma-separated tokens; "1.5, 2 ,0" gives (1.5, 2, 0).
			double dx, dy, dz;
			
			try {
				// The line is kept in the shared wireframeLine field, so readWireframe can process
				// the line that ended a POLY point list.
				wireframeLine = inFd.readLine();
			} catch (IOException ex) {
				GUI.error("OASISBuildingDlg 8: "+ex.toString());
				return null;
			}
			if (wireframeLine == null) return null;
			if (wireframeLine.length() == 0) return null;
			// The comment test looks at the untrimmed first character, so an indented comment is
			// not recognised here.
			if ((wireframeLine.getBytes()[0] == '#') ||
					(wireframeLine.getBytes()[0] == ';')) return null;
			
			StringTokenizer st = new StringTokenizer(wireframeLine, " ,");
			if (st.countTokens() == 3) {
				dx = Misc.atod(st.nextToken());
				dy = Misc.atod(st.nextToken());
				dz = Misc.atod(st.nextToken());
			} else {
				return null;
			}
			return new point3D(dx, dy, dz);
	}

	/**
	 * Projected extents {minX, maxX, minY, maxY} of the lines, alarm lines and texts. Projecting
	 * also sets each point's projected position, which the drawing then uses.
	 */
	double[] projectedExtents() {
		// With nothing to measure, the extents stay at ±MAX_VALUE; the spans then become infinite
		// rather than zero, so callers also check the line count.
		double[] ext = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		// A copy is made so that alarm lines can be measured without being added to _lines.
		Vector lines = new Vector(_lines);
		lines.addAll(_alarm_lines);
		// Alarm lines are measured with the rotated projection at both ends, while
		// fillinTheDetails draws their end points unrotated.
		for(int i=0;i<lines.size();i++) {
			line3D l = (line3D)lines.get(i);
			extend(ext, l.start.translate3D2D());
			extend(ext, l.end.translate3D2D());
		}
		// Fixed texts are included in the extents, but alarm texts are not.
		for(int i=0;i<_texts.size();i++) {
			extend(ext, ((text3D)_texts.get(i)).location.translate3D2D());
		}
		return ext;
	}

	static void extend(double[] ext, point2D p) {
		// Widens the {minX, maxX, minY, maxY} box just enough to include p.
		ext[0] = Math.min(p.x,ext[0]);
		ext[1] = Math.max(p.x,ext[1]);
		ext[2] = Math.min(p.y,ext[2]);
		ext[3] = Math.max(p.y,ext[3]);
	}

	void determineCenter()
	{
		// The center is the middle of the bounding box of the _lines endpoints only, so polygons
		// that are only alarm polygons, alarm lines and texts do not shift it.
		double mx = Double.MAX_VALUE;
		double Mx = -Double.MAX_VALUE;
		double my = Double.MAX_VALUE;
		double My = -Double.MAX_VALUE;
		double mz = Double.MAX_VALUE;
		double Mz = -Double.MAX_VALUE;
		for(int i=0;i<_lines.size();i++) {
			line3D l3 = (line3D)_lines.get(i);
			mx = Math.min(l3.start.x,mx);
			Mx = Math.max(l3.start.x,Mx);
			my = Math.min(l3.start.y,my);
			My = Math.max(l3.start.y,My);
			mz = Math.min(l3.start.z,mz);
			Mz = Math.max(l3.start.z,Mz);
			mx = Math.min(l3.end.x,mx);
			Mx = Math.max(l3.end.x,Mx);
			my = Math.min(l3.end.y,my);
			My = Math.max(l3.end.y,My);
			mz = Math.min(l3.end.z,mz);
			Mz = Math.max(l3.end.z,Mz);
		}
		// With no lines, MAX_VALUE + -MAX_VALUE gives 0, so the center defaults to (0,0,0).
		ctrX3D = (Mx+mx)/2.0; 
		ctrY3D = (My+my)/2.0; 
		ctrZ3D = (Mz+mz)/2.0; 
	}

	static Class classForName(String className) {
		// A missing class is rethrown as NoClassDefFoundError, so jbInit reports it through its
		// own exception handler.
		try {			
			return (Class.forName(className));
		}
		catch (ClassNotFoundException e) {	
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

//Variable declarations
	static Class oasisGuiClass;
	JPanel contentPane;
	/**
	 * panel2 is the footer; its paint redraws the wireframe, and RepaintThread triggers that by
	 * repainting it.
	 */
	PPanel panel2 = new PPanel(this);
	JPanel panel3 = new JPanel();
	/**
	 * panel4 holds the channel rows and is rebuilt on every redraw that finds channels.
	 */
	JPanel panel4 = new JPanel();
	JPanel panel5 = new JPanel();
	JPanel panel6 = new JPanel();
	JPanel panel7 = new JPanel();
	JPanel panel8 = new JPanel();
	/**
	 * wirePanel is painted outside Swing's normal painting, through getGraphics in
	 * fillinTheDetails.
	 */
	JPanel wirePanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	BorderLayout borderLayout2 = new BorderLayout();
	BorderLayout borderLayout3 = new BorderLayout();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout5 = new BorderLayout();
	BorderLayout borderLayout6 = new BorderLayout();
	BorderLayout borderLayout7 = new BorderLayout();
	FlowLayout flowLayout1 = new FlowLayout();
	JLabel statusBar = new JLabel();
	JLabel channelLabel = new JLabel("Streams", JLabel.CENTER);
	JPanel utilityPane = new JPanel();
	JPanel wPanel3 = new JPanel();
	JButton chClear = new JButton("Clear");
	JButton chPlot = new JButton("Plot");
	JButton chSave = new JButton("Save"); 
	JButton chLoad = new JButton("Load"); 
	JButton chEdit = new JButton("Edit");
	LabeledChoiceField chSort = new LabeledChoiceField();
	/**
	 * This is the index of the current sort for the channel list (see chSwapNeeded), and it is
	 * saved as CHSORT.
	 */
	int sortSelect = 0;
	/**
	 * The sliders are created in jbInit, because their ranges and starting values depend on the
	 * saved angles.
	 */
	JSlider hSlider = null;
	JSlider vSlider = null;
	
	/**
	 * The accessor methods expose these status widgets, which jbInit fills in.
	 */
	private JTextArea systemActivity = new JTextArea(2, 5); 
	private JLabel alarmLabel = new JLabel("Overall Alarm Level:"); 
	private Color activityColor = Color.lightGray; 
	private Color statusColor = Color.gray; 
	private LabeledTextField lastDataTime = null; 
	private LabeledTextField eventCount = null; 
	private LabeledTextField lastEvent = null; 
	
	private JPanel logoPanel = new JPanel();
	private JPanel statusPanel = new JPanel();
	private JLabel customerBar = new JLabel();
  	
	private JPanel statusPane = new JPanel();
	/**
	 * The first scroll pane wraps the channel grid and the second wraps the system status panel.
	 */
	private JScrollPane JScrollPane1 = new JScrollPane();
	private JScrollPane JScrollPane2 = new JScrollPane();

	JMenuBar jMenuBar = new JMenuBar();
	private JMenu jMenuFile = new JMenu();
	private JMenuItem jMenuFileSetup = new JMenuItem();
	private JMenuItem jMenuFileExit = new JMenuItem();
	private JMenu jMenuEdit = new JMenu();
	private JMenuItem jMenuEditWireframe = new JMenuItem();

	/**
	 * These hold the rotation center set by determineCenter, which every translate3D2D call reads.
	 */
	double ctrX3D = 0.0;
	double ctrY3D = 0.0;
	double ctrZ3D = 0.0;
	
	/**
	 * Horizontal and vertical rotation angles, in radians, set from the sliders.
	 */
	double angleXY = 0.0;
	double angleYZ = 0.0;

	/**
	 * This is the current file line, shared by readWireframe and nextPoint.
	 */
	String wireframeLine;

	// fields for plot window
	boolean _updateRequest = false;

	// fields for plotting

	Vector _dataVector = new Vector();	// arrivals stack
	/**
	 * _lines, _polys and _texts are replaced together on every readWireframe.
	 */
	Vector _lines = new Vector();		// xyz wire frame line stack
	Vector _polys = new Vector();		// polygon stack
	Vector _texts = new Vector();		// text stack
	/**
	 * Alarm shapes are drawn only when their level equals CurrentOASISOverallAlertLevel.
	 */
	Vector _alarm_polys = new Vector();	// alarm polygon stack
	Vector _alarm_texts = new Vector();	// alarm text stack
	Vector _alarm_lines = new Vector();	// alarm line stack

	/**
	 * Both threads are created with the window, started by the constructor, and stopped on close
	 * or Exit.
	 */
	ArrivalThread _arrivalThread = new ArrivalThread(this);
	RepaintThread _repaintThread = new RepaintThread(this);

	/**
	 * _allChannels maps channel unique ID to OASISChannelInfo and only grows, through
	 * arrivalHandler.
	 */
	Hashtable _allChannels = new Hashtable();
	/**
	 * _plotHashTable maps channel unique ID to its cached plot checkbox.
	 */
	Hashtable _plotHashTable = new Hashtable();

	/**
	 * These display settings are loaded in jbInit and changed through the setup dialog's setters.
	 */
	double _sensorSize;
	double _proximityH;
	double _proximityV;
	double _coincidence;
	boolean _channelInfo;
	boolean _sensorDisplay;
	boolean _vChannelDisplay;
	/**
	 * _parent supplies the customer logo, the contributor table and the building reference that is
	 * cleared on close.
	 */
	OASISGUI _parent = null;
	
	/**
	 * Every paint of this footer panel also redraws the wireframe onto wirePanel.
	 */
	protected static class PPanel extends JPanel {

		private final OASISBuildingDlg owner;

		protected PPanel(OASISBuildingDlg owner) {
			this.owner = owner;
		}

		/**
		 * The footer is painted first, and then fillinTheDetails draws onto wirePanel's Graphics.
		 */
		public void paint(Graphics g) {
			super.paint(g);
			owner.fillinTheDetails();
		}

	}

	/**
	 * A text label placed at a 3D point; the alarm level only matters for alarm texts.
	 */
	class text3D {
		point3D location;
		String text;
		int alarmLvl = 0;		// 	alarm level to display at (if any)
				
		text3D(point3D p3, String txt) {
			location = p3;
			text = txt;
		}
		
		/**
		 * The copy is moved by p3, keeps the text, and starts again at alarm level 0.
		 */
		text3D offset(point3D p3) {
			return new text3D(location.offset(p3),text);
		}
		
		public void setAlarmLevel(int lvl)
		{
			alarmLvl = lvl;
		}
		
		public int getAlarmLevel()
		{
			return alarmLvl;
		}
		
	}
	
	/**
	 * A segment between two points, with an alarm level used only for alarm lines.
	 */
	class line3D {
		point3D start;
		point3D end;
		int alarmLevel = 0;		// 	active alarm level to display trigger line at (if any)
		
		line3D(point3D p0, point3D p1) {
			start = p0;
			end = p1;
		}
		/**
		 * Both ends are moved by the same offset; the new line has alarm level 0.
		 */
		line3D offset(point3D p3) {
			return new line3D(start.offset(p3),end.offset(p3));
		}
		public void setAlarmLevel( int lvl)
		{
			alarmLevel = lvl;
		}
		public int getAlarmLevel()
		{
			return alarmLevel;
		}
		
	}

	/**
	 * These codes record the last wireframe command; STEP only acts after CMD_TEXT, CMD_LINE and
	 * CMD_POLY.
	 */
	static final int CMD_NONE = 0;
	static final int CMD_POLY = 1;
	static final int CMD_LINE = 2;
	static final int CMD_TEXT = 3;
	static final int CMD_NORTH = 4;
	static final int CMD_ALARM_POLY = 5;
	static final int CMD_POINTER_LINE = 6;
		
	static final int CMD_2D_TEXT = 7;
	
	/**
	 * This is an inner class, not a static one, because projection reads the dialog's center and
	 * angles; code outside an instance creates it with owner.new.
	 */
	class point3D {
		double x;
		double y;
		double z;
		
		/**
		 * projected holds the last 2D position computed by any of the projection methods; line
		 * drawing reads it.
		 */
		point2D projected;
		
		point3D(double x, double y, double z){
			this.x = x;
			this.y = y;
			this.z = z;
		}
		/**
		 * Maps 0 to x and 1 to y; any other index gives z.
		 */
		double axis(int i) {
			if (i==0) return x;
			if (i==1) return y;
			return z;
		}
		/**
		 * Drops axis na and keeps the other two: 0 gives (y,z), 1 gives (x,z), and anything else
		 * gives (x,y).
		 */
		point2D project(int na) {
			if (na==0) return new point2D(y,z);
			if (na==1) return new point2D(x,z);
			return new point2D(x,y);
		}
		/**
		 * Returns a new point moved by p3, and this point is left unchanged.
		 */
		point3D offset(point3D p3) {
			return new point3D(x+p3.x,y+p3.y,z+p3.z);
		}
		/**
		 * Euclidean distance, which the coincidence test compares with _coincidence/100.
		 */
		double distance(point3D p3) {
			return Math.sqrt(
				(x-p3.x)*(x-p3.x)+
				(y-p3.y)*(y-p3.y)+
				(z-p3.z)*(z-p3.z)
				);
		}
		point3D copy() {
			return new point3D(x,y,z);
		}
		/**
		 * The unrotated side view (x, z) is stored and returned, as in no3DTranslate.
		 */
		point2D  nonProjected()
		{
			projected = new point2D(x, z);
			return projected;
		}
		// rotate about the building center by angleXY, then by angleYZ
		point2D  translate3D2D()
		{
			// First rotates (x,y) about the center by angleXY, then rotates (rotated y, z) by
			// angleYZ, and returns the rotated x and the new height, so depth is dropped. With
			// both angles at 0, the result is simply (x, z).
			double vx = 0.0;
			double vy = 0.0;
			double vz = 0.0;

			double pxx = 0.0;
			double pyy = 0.0;
			double w2Radius = 0.0;			// distance from the center in the XY plane
			double w2Angle = 0.0;

			double p2Transform = 0.0;
			double p2Radius = 0.0;			// distance from the center in the YZ plane
			double p2Angle = 0.0;

			pxx = ctrX3D;
			pyy = ctrY3D;
			p2Transform = ctrZ3D;

			// For example, with angleXY set to 90°, the point at center+(1,0,0) rotates to x=ctrX
			// and y=ctrY+1.
			vx = x - ctrX3D;
			vy = y - ctrY3D;
			w2Radius = Math.sqrt((vx*vx) + (vy*vy));
			// A point on the vertical axis through the center has no angle to rotate, so it keeps
			// its center coordinates.
			if (w2Radius > 0) {
				w2Angle = Math.atan2(vy,vx) + angleXY;
				pxx = Math.cos(w2Angle)*w2Radius + ctrX3D;
				pyy = Math.sin(w2Angle)*w2Radius + ctrY3D;
			}
			
			// The second rotation uses the y value produced by the first rotation, which tilts the
			// view up or down.
			vx = pyy - ctrY3D;
			vz = z - ctrZ3D;
			p2Radius = Math.sqrt((vx*vx) + (vz*vz));
			if (p2Radius > 0) {
				p2Angle = Math.atan2(vz,vx) + angleYZ;
				pyy = Math.cos(p2Angle)*p2Radius + ctrY3D;
				p2Transform = Math.sin(p2Angle)*p2Radius + ctrZ3D;
			}
			
			// The result is stored in projected as well as returned, so later line drawing can
			// reuse it.
			projected = new point2D(pxx, p2Transform);
			return(projected);
		}
		/**
		 * The position is kept unrotated for alarm texts, so they ignore both slider angles.
		 */
		point2D  no3DTranslate()
		{
			projected = new point2D(x, z);
			return projected;
		}
	}
	
	/**
	 * A 2D point used for screen projections and point-in-polygon tests.
	 */
	class point2D {
		double x;
		double y;
		point2D(double x, double y){
			this.x = x;
			this.y = y;
		}
		point2D offset(point2D p2) {
			return new point2D(x+p2.x,y+p2.y);
		}
	}

	/**
	 * Hit-tests clicks on wirePanel against the type 0 sensor markers. A left click highlights
	 * related channels, and a right click lists details of the sensors under the mouse.
	 */
	static class mousePressHandler extends MouseAdapter {

		private final OASISBuildingDlg owner;

		mousePressHandler(OASISBuildingDlg owner) {
			this.owner = owner;
		}

		public void mousePressed(MouseEvent event) {

			int button = event.getButton();
			int mx = event.getX();
			int my = event.getY();

			// A left click first clears every highlight, so a click on empty space removes them
			// all.
			if (button == 1 && owner._plotHashTable != null) {
		 		Enumeration cbe = owner._plotHashTable.elements();
				while (cbe.hasMoreElements()) {
					PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
					pbox.highlight(false);
				}
			}

			// A non-displayable panel means nothing can be hit-tested, so a redraw is requested
			// instead.
			Graphics g = owner.wirePanel.getGraphics();

			if (g==null) {
				owner._updateRequest = true;
				return;
			}
			int xoff, yoff;

			/*
			* calculate the building size
			*/

			int sH = owner.wirePanel.getSize().height;
			int sW = owner.wirePanel.getSize().width;
			int sizex = owner.wirePanel.getSize().width;
			int sizey = owner.wirePanel.getSize().height;
			// the same extents as the drawing, so clicks land on the drawn markers
			double[] ext = owner.projectedExtents();
			double minX = ext[0];
			double maxX = ext[1];
			double minY = ext[2];
			double maxY = ext[3];
			double mX = (maxX-minX)/2.0;
			double mY = (maxY-minY)/2.0;

			// Scale the pic

			double dMax = Math.max(Math.abs(maxX-minX),Math.abs(maxY-minY)) * 1.02;

			if ((dMax == 0) && (owner._lines.size() == 0)) {
				owner._updateRequest = true;
				return;
			}

			// The scale, offsets and marker radius are the same as in fillinTheDetails, so hits
			// line up with the markers on screen.
			sH = Math.min(sizey,sizex);

			xoff = sizex/2;
			yoff = sizey/2;
	
			double dRatio = sH/dMax;
			
			int sr = (int)((owner._sensorSize/100)*dRatio);
		
			/*
			* collect the sensors under the mouse
			*/

			Vector less = new Vector();
			// Each type 0 channel is tested on its own, not as a merged marker, so a click can hit
			// several channels at once.
			Enumeration cinfos = owner._allChannels.elements();
			while (cinfos.hasMoreElements()) {
				OASISChannelInfo cinfo = (OASISChannelInfo) cinfos.nextElement();
				// Only type 0 channels have markers, so only they are tested.
				if (cinfo._channelType != 0) continue;
				point2D pp = (owner.new point3D(cinfo._offsetE,
					cinfo._offsetN,cinfo._offsetUp)).translate3D2D();
				int sx = (int)((pp.x-mX-minX)*dRatio)+xoff-sr;
				int sy = (int)((pp.y-mY-minY)*dRatio)+yoff+sr;
				// The hit box is the 2*sr square that bounds the drawn oval.
				if (mx >= sx && mx <= sx+sr*2 && 
					my >= sizey-sy && my <= sizey-sy+sr*2) less.add(cinfo);
			}
	
			int cnt = 0;
			StringBuffer sb = new StringBuffer();
			Parameters params = RuntimeParams.getParams();
			
			// Descriptions come from the sensor info file edited through Edit, and an unreadable
			// file just leaves them out.
			ConfigFile cf = new ConfigFile(System.getProperty("user.home")+
  				File.separatorChar+"OASISsensorinfo.cfg");
  			try {
  				cf.read();
  			} catch (IOException eex) {
  				cf = null;
  			}

			for(int i=0;i<less.size();i++) {
				OASISChannelInfo cinfo = (OASISChannelInfo)less.get(i);
				if (button == 1) {
					// highlight all channels of the same sensor on this digitizer
					String originS = cinfo._digitizer;
					int origin = -1;
					int delta = -1;
					int ac = 0;
					// The NPhysicalChannels count is only looked up when the clicked channel has a
					// checkbox in the pane, and the lookup defaults to 1.
					if (owner._plotHashTable != null) {
				 		Enumeration cbe = owner._plotHashTable.elements();
						while (cbe.hasMoreElements()) {
							PlotCheckBox pbox = (PlotCheckBox) cbe.nextElement();
							if (cinfo._channelUniqID.equalsIgnoreCase(pbox.uniq())) {
		  						ac = RuntimeParams.getParams().getInt(originS+
	  								"."+"NPhysicalChannels", 1);
	  							// delta is the channel's position within its band. For example,
	  							// with ac=3, channel 5 gives 5 % 3 = 2.
	  							delta = cinfo._channelNumber % ac;
								break;
							}
						}
					}
	
					// Every channel on the same digitizer with the same position in its band is
					// highlighted; with ac=3 and delta=2, those are channels 2, 5, 8 and 11.
					if (delta >= 0) {
						Enumeration cbe = owner._allChannels.elements();
						while (cbe.hasMoreElements()) {
							OASISChannelInfo ccinfo = 
								(OASISChannelInfo) cbe.nextElement();
		
							// Digitizers are matched ignoring case; the highlights become visible
							// at the next redraw of the list.
							if (ccinfo._digitizer.equalsIgnoreCase(originS)) {
								origin = ccinfo._channelNumber % ac;
	 							if (origin == delta) {
 							 		Enumeration cc = owner._plotHashTable.elements();
									while (cc.hasMoreElements()) {
										PlotCheckBox pcc = (PlotCheckBox) cc.nextElement();
										if(ccinfo._channelUniqID.equalsIgnoreCase(pcc.uniq())) {
											pcc.highlight(true);
										}
									} 
								}
							} 
						}
					}
				} else if (button == 3) {
					// Each sensor after the first is separated by a "----" line.
					if (i>0) sb.append("----\n");
					String typee = 
						GenericEvent.intToSensorType(
							params.getInt(ParamsList.tokenize(ParamsList.tokenize(
							"$sta$.ch$ch$.SensorType","sta",cinfo._digitizer),
							"ch",""+cinfo._channelNumber),0));
					boolean isAccel = false;
					// A sensor-type text containing "[a]" after its first character marks an
					// accelerometer, and only then is a clip range shown.
					if (typee.indexOf("[a]")>0) isAccel = true;
					sb.append(cinfo._channelName+": "+typee);
					double sFull = 
						params.getDouble(ParamsList.tokenize(ParamsList.tokenize(
							"$sta$.ch$ch$.FullScale","sta",cinfo._digitizer),
							"ch",""+cinfo._channelNumber),0.0);
					double sSens = 
						params.getDouble(ParamsList.tokenize(ParamsList.tokenize(
							"$sta$.ch$ch$.Sensitivity","sta",cinfo._digitizer),
							"ch",""+cinfo._channelNumber),0.0);
					// determine accelerometer g clip
					if (isAccel) {
						// Full scale divided by sensitivity is snapped to a common g range by
						// bands. For example, 2.5/1.25 = 2.0 gives ", 2g", while a ratio of 3.0
						// matches no band and appends "3.0g" with no comma.
						double rr = sFull/sSens;
						String ss = null;
						if (rr < 4.2 && rr > 3.8) {
							ss = "4";
						} else if (rr < 2.1 && rr > 1.9) {
							ss = "2";
						} else if (rr < 1.1 && rr > 0.9) {
							ss = "1";
						} else if (rr < 0.6 && rr > 0.4) {
							ss = "1/2";
						} else if (rr < 0.3 && rr > 0.2) {
							ss = "1/4";
						} else if (rr < 0.15 && rr > 0.1) {
							ss = "1/8";
						}
						if (ss != null) {
							sb.append(", "+ss+"g");
						} else {
							sb.append(""+rr+"g");
						}
					}
					sb.append("\n");

					// The description, if any, is looked up by channel unique ID in the sensor
					// info file.
					if (cf != null) {
						String d = cf.getValue(cinfo._channelUniqID);
						if (d != null) {
							sb.append(d+"\n");
						}
					}
					cnt++;
				}
			}
			// The dialog is shown only after a right click that hit at least one sensor.
			if (cnt>0) {
				GUI.info(sb.toString(),"Sensor Information");
			}
			// The redraw request makes new highlights and cleared ones visible.
			owner._updateRequest = true;
		}
	}

	// ---------------------------------------
	// primary repaint thread
	// ---------------------------------------

	protected static class RepaintThread extends Thread {

		/**
		 * lastW and lastH hold the last wirePanel size seen, starting at 0, so the first non-empty
		 * size triggers a redraw.
		 */
		private final OASISBuildingDlg owner;
		private boolean _terminate;
		int lastW;
		int lastH;

		protected RepaintThread(OASISBuildingDlg owner) {
			this.owner = owner;
			_terminate = false;
			lastW = 0;
			lastH = 0;
		}

		/**
		 * interrupt wakes the thread from sleep, and the resulting exception ends run.
		 */
		public void shutdown() {
			_terminate = true;
			interrupt();
		}

		/**
		 * Polls about every 100 ms. A pending request repaints panel2, and a size change waits one
		 * second, then requests a redraw and records the new size, so a resize being dragged
		 * redraws about once per second.
		 */
		public void run() {

			try {
				while (true) {
					if (_terminate) break;
					// The flag is cleared before the repaint, so a request made while the repaint
					// runs is not lost.
					if (owner._updateRequest) {
						owner._updateRequest = false;
						owner.panel2.repaint();
					}
					else if (lastH != owner.wirePanel.getSize().height ||
							lastW != owner.wirePanel.getSize().width) {
						sleep(1000);
						owner._updateRequest = true;
						lastH = owner.wirePanel.getSize().height;
						lastW = owner.wirePanel.getSize().width;
					}
					sleep(100);
				}
			} catch (Exception e) {}

		}

	}

	// ---------------------------------------------------------
	// Thread handle pending stream events
	// ---------------------------------------------------------
	
	protected static class ArrivalThread extends Thread {
	
		/**
		 * Handles queued arrivals one at a time, in FIFO order, off the data source's thread.
		 */
		private final OASISBuildingDlg owner;
		private boolean _terminate;
		/**
		 * While _pause is set, queued data stays in the queue and is not handled.
		 */
		private boolean _pause;
		private Object _sync;
		/**
		 * _busy is true only while arrivalHandler runs, so shutdown and pause can wait for the
		 * current item.
		 */
		private boolean _busy;
	
		protected ArrivalThread(OASISBuildingDlg owner) {
			this.owner = owner;
			_terminate = false;
			_pause = false;
			_sync = new Object();
			_busy = false;
		}
	
		// terminate the thread
	
		public void shutdown() {
	
			// shutdown the thread safely by waiting until the
			// current arrival has been handled
	
			_terminate = true;
	
			// The wait is polled once per second until the current arrival is finished.
			while (_busy) {
				Misc.sleep(1000);
			}
			interrupt();
		}
	
		// pause the thread
	
		public void pause(boolean flag) {
			// Pausing returns only after any arrival already in progress has finished.
			_pause = flag;
	
			// pause THIS thread safely
	
			if (_pause) {
				while (_busy) {
					Misc.sleep(1000);
				}
			}
		}

		// ---------------------------------------------
		// main run method to dispatch arrival calls
		// ---------------------------------------------
	
		public void run() {
	
			// Any exception, including an interrupt during sleep or an exception from
			// arrivalHandler, ends the loop.
			try {
				while (true) {
					if (_terminate) break;
	
					// The head item stays in the queue while it is handled and is removed only
					// afterwards.
					if (!_pause && owner._dataVector.size() > 0) {
						SMARTSData arrival = (SMARTSData)
							owner._dataVector.elementAt(0);
						_busy = true;
						owner.arrivalHandler(arrival);
						_busy = false;
						owner._dataVector.removeElementAt(0);
					} else {
						// Threads waiting on _sync are woken whenever the queue is idle or paused,
						// and again when the thread ends.
						synchronized (_sync) {
							_sync.notifyAll();
						}
						sleep(1000);
					}
				}
	
			} catch (Exception e) {
				_busy = false;
			}
			synchronized (_sync) {
				_sync.notifyAll();
			}
		}
	}
	
	/**
	 * One marker drawn on the wireframe, which may stand for several coincident sensors or for one
	 * virtual channel.
	 */
	private class CommonSensor {
		point3D _point;
		int _triggerLevel;
		String _channelName;
		boolean virtualChannel = false;
		
		/**
		 * This constructor creates a physical-sensor marker; virtualChannel stays false.
		 */
		public CommonSensor(point3D p, int t, String n) {
			_point = p;
			_triggerLevel = t;
			_channelName = n;
		}
		
		public CommonSensor(point3D p, int t, String n, boolean vChannel) {
			_point = p;
			_triggerLevel = t;
			_channelName = n;
			this.virtualChannel = vChannel;
		}
		public boolean isVirtualChannel() {
			return virtualChannel;
		}
		
		/**
		 * Merging keeps the higher level and appends the name; for example, "A1" merged with "A2"
		 * at level 3 gives "A1, A2" at level 3 if the level was lower.
		 */
		void update(int t, String n) {
			if (t>_triggerLevel) _triggerLevel = t;
			_channelName += ", ";
			_channelName += n;
		}
	}
	
	/**
	 * A polygon's vertices, stored as point3D copies, together with its fill colour and the alarm
	 * level used by alarm polygons.
	 */
	protected static class PolyVector extends Vector {
		int triggerLevel;
		Color _color;
		private final OASISBuildingDlg owner;
		/**
		 * The level starts at 0; only ALARM_POLY entries change it.
		 */
		public PolyVector(OASISBuildingDlg owner, Color c) {
			this.owner = owner;
			triggerLevel = 0;
			_color = c;
		}
		public Color color() {
			return _color;
		}
		public void setAlarmLevel(int alarm)
		{
			triggerLevel = alarm;
		}
		public int getAlarmLevel()
		{
			return triggerLevel;
		}
		
	}

	/**
	 * Sends horizontal slider changes to hSlider_changePerformed, which fires on every step of a
	 * drag.
	 */
	class hSlider_listenerAdapter implements ChangeListener
	{
		OASISBuildingDlg adaptee;

		hSlider_listenerAdapter(OASISBuildingDlg adaptee)
		{
			this.adaptee = adaptee;
		}
		public void stateChanged(ChangeEvent c)
		{
			adaptee.hSlider_changePerformed(c);
		}
	}

	/**
	 * Sends vertical slider changes to vSlider_changePerformed.
	 */
	class vSlider_listenerAdapter implements ChangeListener
	{
		OASISBuildingDlg adaptee;

		vSlider_listenerAdapter(OASISBuildingDlg adaptee)
		{
			this.adaptee = adaptee;
		}
		public void stateChanged(ChangeEvent c)
		{
			adaptee.vSlider_changePerformed(c);
		}
	}

	/**
	 * The plot checkbox for one channel unique ID, with a highlight flag set by left-clicking a
	 * sensor marker.
	 */
	protected static class PlotCheckBox extends JCheckBox {
	 	String _uniq;
	 	boolean _highlight;
		Color _basecolor;
		Border _baseborder;
		private final OASISBuildingDlg owner;
	 	/**
	 	 * The original background and border are kept so that removing the highlight can restore
	 	 * them.
	 	 */
	 	public PlotCheckBox(OASISBuildingDlg owner, String uniq) {
			this.owner = owner;
	 		_uniq = uniq;
	 		_highlight = false;
	 		_basecolor = getBackground();
	 		_baseborder = getBorder();
	 	}
	 	public String uniq() { return _uniq; }
	 	public boolean highlight() { return _highlight; }
	 	/**
	 	 * Turning the highlight on only sets the flag, and fillinTheDetails applies the blue
	 	 * etched look; turning it off restores the saved look at once.
	 	 */
	 	public void highlight(boolean b) {
	 		_highlight = b;
	 		if (!_highlight) {
	 			setBorder(_baseborder);
	 			setBackground(_basecolor);
			}
	 	}
	}

	/**
	 * Each adapter below forwards its menu or button action to the matching handler on the dialog.
	 */
	class BuildingDlg_setup_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingDlg_setup_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.setup_actionPerformed(e);
		}
	}

	class BuildingDlg_wireframe_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingDlg_wireframe_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.wireframe_actionPerformed(e);
		}
	}

	class BuildingDlg_exit_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingDlg_exit_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.exit_actionPerformed(e);
		}
	}

	/**
	 * The channel pane adapters are attached only when the pane is built in jbInit.
	 */
	class BuildingChannelDlg_clear_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingChannelDlg_clear_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.clear_actionPerformed(e);
		}
	}

	class BuildingChannelDlg_plot_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingChannelDlg_plot_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.plot_actionPerformed(e);
		}
	}

	class BuildingChannelDlg_load_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingChannelDlg_load_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.load_actionPerformed(e);
		}
	}
	
	class BuildingChannelDlg_save_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingChannelDlg_save_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.save_actionPerformed(e);
		}
	}
	

	class BuildingChannelDlg_edit_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingChannelDlg_edit_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.edit_actionPerformed(e);
		}
	}

	class BuildingChannelDlg_sort_actionAdapter implements ActionListener {
		OASISBuildingDlg adaptee;

		BuildingChannelDlg_sort_actionAdapter(OASISBuildingDlg adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.sort_actionPerformed(e);
		}
	}

	/**
	 * A modal settings dialog for marker size, proximity, coincidence and the three display
	 * switches; the building dialog is passed as both owner and bview.
	 */
	private static class OASISBuildingSetupDlg extends JDialog {

		JPanel panel1;
		JPanel panel2;
		JPanel insetsPanel1;
		JPanel insetsPanel2;
		JButton closeButton;
	    LabeledTextField sensorSize;
	    LabeledTextField proximityH;
	    LabeledTextField proximityV;
	    LabeledTextField coincidence;
	    LabeledChoiceField channelInfo;
	    LabeledChoiceField sensorDisplay;
	    LabeledChoiceField vChannelDisplay;
		BorderLayout borderLayout1;
		BorderLayout borderLayout2;
		FlowLayout flowLayout1;
		FlowLayout flowLayout2;
		GridLayout gridLayout1;
		OASISBuildingDlg _bview = null;
		private final OASISBuildingDlg owner;

		/**
		 * The fields are created here and then replaced in jbInit, which builds them with the
		 * current values from bview.
		 */
		public OASISBuildingSetupDlg(OASISBuildingDlg owner, Frame frame, OASISBuildingDlg bview) {
			super(frame);
			this.owner = owner;

			panel1 = new JPanel();
			panel2 = new JPanel();
			insetsPanel1 = new JPanel();
			insetsPanel2 = new JPanel();
			closeButton = new JButton();
			sensorSize = new LabeledTextField();
			proximityH = new LabeledTextField();
			proximityV = new LabeledTextField();
			coincidence = new LabeledTextField();
			channelInfo = new LabeledChoiceField();
			sensorDisplay = new LabeledChoiceField();
			vChannelDisplay = new LabeledChoiceField();
			borderLayout1 = new BorderLayout();
			borderLayout2 = new BorderLayout();
			flowLayout1 = new FlowLayout();
			flowLayout2 = new FlowLayout();
			gridLayout1 = new GridLayout();
			_bview = null;

			// _bview must be set before jbInit, because jbInit reads the current settings from it.
			_bview = bview;

			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			try	{
			  jbInit();
			}
			catch(Exception e) {
				GUI.error("OASISBuildingDlg 9: "+e.toString());
				e.printStackTrace();
			}
			pack();
		}

		public void setVisible(boolean state) {
			// The dialog is centered on the building window each time it is shown.
			GUI.centerComponent(this, _bview);
			super.setVisible(state);
		}

		private void jbInit() throws Exception {

			setTitle("Building Wireframe Setup");
			setResizable(false);

			// Index 0 is TRUE and index 1 is FALSE, and the choice fields below are preselected on
			// that basis.
			String[] states = { "TRUE", "FALSE" };

			// Numeric values are shown as the stored doubles, for example "100.0", and the setters
			// parse them back with Misc.atoi.
			sensorSize = new LabeledTextField("Sensor size:",
				""+_bview._sensorSize, true, null);
			sensorSize.setToolTipText("Size of displayed sensor location marker - in CM");

			proximityH = new LabeledTextField("Sensor horizontal proximity:",
				""+_bview._proximityH, true, null);
			proximityH.setToolTipText("Sensor/polygon HORIZONTAL proximity to color the polygons - in CM");

			proximityV = new LabeledTextField("Sensor vertical proximity:",
				""+_bview._proximityV, true, null);
			proximityV.setToolTipText("Sensor/polygon VERTICAL proximity to color the polygons - in CM");

			coincidence = new LabeledTextField("Sensor coincidence:",
				""+_bview._coincidence, true, null);
			coincidence.setToolTipText("Sensor XYZ coincidence for combination of display labels - in CM");

			channelInfo = new LabeledChoiceField("Channels pane:", states, false, null, false);
			channelInfo.setToolTipText("Display channel info and select pane to right of the building wireframe");

				if (_bview._channelInfo) {
					channelInfo.getComboBox().setSelectedIndex(0);
				} else {
					channelInfo.getComboBox().setSelectedIndex(1);
				}

			sensorDisplay = new LabeledChoiceField("Sensor display:", states, false, null, false);
			sensorDisplay.setToolTipText("Display sensor locations and IDs on the building wireframe");

				if (_bview._sensorDisplay) {
					sensorDisplay.getComboBox().setSelectedIndex(0);
				} else {
					sensorDisplay.getComboBox().setSelectedIndex(1);
				}

			vChannelDisplay = new LabeledChoiceField("Virtual Channel display:", states, false, null, false);
			vChannelDisplay.setToolTipText("Display virtual channel locations and IDs on the building wireframe");

				if (_bview._vChannelDisplay) {
					vChannelDisplay.getComboBox().setSelectedIndex(0);
				} else {
					vChannelDisplay.getComboBox().setSelectedIndex(1);
				}

   		   	panel1.setLayout(borderLayout1);
			panel2.setLayout(borderLayout2);
			insetsPanel1.setLayout(flowLayout1);
			// Seven rows are laid out, one for each setting field.
			gridLayout1.setRows(7);
			gridLayout1.setColumns(1);
			insetsPanel2.setLayout(gridLayout1);
			insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
			// Only OK applies the settings; closing the window discards them.
			closeButton.addActionListener(new BuildingSetupDlg_close_actionAdapter(this));
			closeButton.setText("OK");
			getContentPane().add(panel1, null);
			insetsPanel2.add(sensorSize);
			insetsPanel2.add(proximityH);
			insetsPanel2.add(proximityV);
			insetsPanel2.add(coincidence);
			insetsPanel2.add(channelInfo);
			insetsPanel2.add(sensorDisplay);
			insetsPanel2.add(vChannelDisplay);
			panel2.add(insetsPanel2, BorderLayout.CENTER);
			insetsPanel1.add(closeButton, null);
			panel1.add(insetsPanel1, BorderLayout.SOUTH);
			panel1.add(panel2, BorderLayout.NORTH);
		}

		void close_actionPerformed(ActionEvent e) {
			// The setters run in order and stop at the first rejection, leaving the dialog open.
			// Any setter that has already run keeps its new value and its saved preference.
			if (_bview.setSensorSize(sensorSize.getText()) &&
					_bview.setProximity(proximityH.getText(),proximityV.getText()) &&
					_bview.setCoincidence(coincidence.getText()) && 
					_bview.setChannelInfo(channelInfo.getText()) &&
					_bview.setSensorDisplay(sensorDisplay.getText()) &&
					_bview.setVChannelDisplay(vChannelDisplay.getText())) {
					dispose();
			}
		}

		//Overridden so we can exit when window is closed
		protected void processWindowEvent(WindowEvent e) {
			// Closing the window disposes the dialog without applying any field.
			super.processWindowEvent(e);
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				dispose();
			}
		}
	
		/**
		 * Sends the OK button to close_actionPerformed.
		 */
		class BuildingSetupDlg_close_actionAdapter implements ActionListener {

			OASISBuildingSetupDlg adaptee;

			BuildingSetupDlg_close_actionAdapter(OASISBuildingSetupDlg adaptee) {
				this.adaptee = adaptee;
			}
			public void actionPerformed(ActionEvent e) {
				adaptee.close_actionPerformed(e);
			}
		}
	}
}
