package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 *  OASIS GUI Update Worker class
 *  Periodically updates OASIS GUI displays
 */

class OASISStatusUpdateWorker extends Thread
{
     OASISGUI _parent;
     volatile boolean _paused = false;
	 /**
	  * -1 means no activity seen yet; the data-flow check below needs a positive value, so it
	  * cannot go gray before the first activity.
	  */
	 long _timeOfLastSystemActivity = -1;
	 long _lastNArrivals = 0;
	 long _lastNGroupsPublished = 0;
	 int _lastDisplayedEventCount = 0;
	 long _lastDataTime = 0;
	 long _lastLogTime = 0;
	 JFrame _lastBuildingObject = null;
	 /**
	  * Set at the start of every active pass, so other threads can tell when the display last
	  * refreshed.
	  */
	 public long _lastStatusUpdateTime = 0;
	 
    String _lastDisplayedEventTime = "";
    String pvalue, fvalue;
	StringBuffer lvalue;

	/**
	 * Constructor
	 */
	 
	 public OASISStatusUpdateWorker(OASISGUI parent)
	 {
		_parent = parent;
	 }
	 
	/**
	 * Main thread for the executor
	 */
	 
	 public void run()
	 {
		Parameters p = RuntimeParams.getParams();

		try {
			// An interrupt during sleep ends the loop through the InterruptedException handler
			// below.
			while (!isInterrupted()) {
				// While paused the thread still wakes every 2 seconds but does no work.
				if (!_paused) {
					// build a mapping to tell the GUI which digitizers are which
					_parent.checkForNewDigitizers();		
					
					_lastStatusUpdateTime = System.currentTimeMillis();
					
					// fix the column widths
					int col = 2;		// column 0 is the siren, column 1 is the digitizer name, 1st OASISDigitizerParameter is in column 2
					boolean doLog = false;
					double [] cw = new double[_parent.digitizerActivity().getNColumns()];
					int [] sirenStatus = new int[_parent.nameList().size()];
					double tw;
					// get the width required for the label
					FontMetrics fm = _parent.digitizerActivity().getFontMetrics(_parent.digitizerActivity().getHeaderFont());
					for (int i = 0; i < _parent.digitizerActivity().getNColumns(); i++) {
						// Each title's width times 1.5 is the smallest width its column can have.
						// Cell text at 1.2 times its width can widen it further below.
						cw[i] = 1.5 * fm.getStringBounds(_parent.digitizerActivity().getColumnTitle(i), _parent.digitizerActivity().getGraphics()).getWidth();
					}
					// now look at each row and determine which column needs to be the widest to display without shortening the
					// strings (to the minimum extent possible!)
					fm = _parent.digitizerActivity().getFontMetrics(_parent.digitizerActivity().getCellFont());
					for (int i = 0; i < _parent.srcList().size(); i++) {
						// column 0 is siren, 1 is name
						_parent.digitizerActivity().setTextAt(i, 0, (String)_parent.srcList().get(i));	// src list
						_parent.digitizerActivity().setTextAt(i, 1, (String)_parent.nameList().get(i));	// name list
						// start by setting them all to not operational
						sirenStatus[i] = -1;
					}	
					// for each digitizer (src node, originID) check to see if we are receiving data form it.  Send this info to the logger.
					for (int d = 0; d < _parent.nSources(); d++) {	// iterate over the originID hash map
						// Zero means this source has never delivered data, so its row is left as it
						// is.
						if (_parent.arrivalTimes()[d] > 0) {	// will still have the last time this was called
							// Rows are added in the order of the sources, so source d has row d.
							int i = d;
							if (i < _parent.srcList().size()) {
								// 30000 ms is 30 seconds without an arrival.
								if (_lastStatusUpdateTime > (_parent.arrivalTimes()[d] + 30000)) {	// 30 seconds of no data
									_parent.digitizerActivity().setBgColorAt(i, 0, Color.gray);
									_parent.digitizerActivity().setFgColorAt(i, 0, Color.white);
									sirenStatus[i] = -1;
								}
								else {
									_parent.digitizerActivity().setBgColorAt(i, 0, Color.green);
									_parent.digitizerActivity().setFgColorAt(i, 0, Color.black);
									sirenStatus[i] = 1;
								}
							}	
						}
					}
					// now go through and log appropriately, determine the update status for each matrix item
					for (int i = 0; i < _parent.nDigitizers(); i++) {
						// display a "No Data" string in the log if not currently ok or no old data
						// and create the log entry here.  The log will be akin to an excel format, with multiple columns
						// separated by commas
						lvalue = new StringBuffer("Status ");		
						if (sirenStatus[i] == 1) {
							lvalue.append("OK");
						}
						else lvalue.append("NO DATA");
						// Columns 0 and 1 hold the siren and name. Only enabled parameters take a
						// column, so disabled ones leave no gap.
						col = 2;
						if (_parent.parameters() != null) { 
							for (int k = 0; k < _parent.parameters().size(); k++) { 
								OASISDigitizerParameters d = (OASISDigitizerParameters)_parent.parameters().get(k);
								if (d.getEnable() == 1) {
									// With Republish the digitizer-specific key is tried first,
									// then the source key. For source A, digitizer B and key X:
									// "A.B.LocalX", then "A.LocalX".
									if (p.getBoolean("Republish", false)) {
										pvalue = null;
										// Out-of-range rows keep pvalue null and show N/A.
										if (i < _parent.srcList().size() && i < _parent.digList().size()) {
											pvalue = p.getValue(_parent.srcList().get(i) + "." + 
																_parent.digList().get(i) + ".Local" + 
																d.getKeyname());
											if (pvalue == null) {
												pvalue = p.getValue(_parent.srcList().get(i) + ".Local" +
																	d.getKeyname());
											}											 
										}
									}
									else {
										pvalue = p.getValue(_parent.srcList().get(i) + ".Local" +
															d.getKeyname());
									}
									// With no value the cell shows N/A and keeps its previous
									// colors.
									fvalue = "N/A";
									if (pvalue != null) {
										fvalue = d.format(pvalue);
										_parent.digitizerActivity().setTextAt(i, col, fvalue);	// col 0 siren, col 1 src, col 2 indicators
										_parent.digitizerActivity().setBgColorAt(i, col, d.color(pvalue));
										_parent.digitizerActivity().setFgColorAt(i, col, d.fontColor(pvalue));
									}
									else {
										_parent.digitizerActivity().setTextAt(i, col, fvalue);
									}
									tw = 1.2 * fm.getStringBounds(fvalue, _parent.digitizerActivity().getGraphics()).getWidth();
									if (tw > cw[col]) cw[col] = tw;
									// 0x2c is a comma, giving log lines such as "Status
									// OK,12.3,N/A".
									lvalue.append((char)0x2c); 
									lvalue.append(fvalue);
									col++; // next column
								}
							}
						}
						// log the status once per log interval (minutes)
						if (_lastStatusUpdateTime > (_lastLogTime + (60000 * _parent.logInterval()))) {
							_parent.digitizerLog(i, lvalue.toString());
							doLog = true;
						}
					}
					// Widths are applied only after every row has been measured.
					for (int i = 0; i < _parent.digitizerActivity().getNColumns(); i++) _parent.digitizerActivity().setColWidth(i, (int)cw[i]);
					if (doLog) {
						_lastLogTime = _lastStatusUpdateTime;
					}
					// handle the system activity icon
					long nArrivals = p.getLong("DataIntegrator" + "." + "NArrivals", 0);
					long nGroupsPublished = p.getLong("DataIntegrator" + "." + "NGroupsPublished", 0);
					// Both counters must change for the pass to count as system activity.
					if (nArrivals != _lastNArrivals && nGroupsPublished != _lastNGroupsPublished) {
						_lastNArrivals = nArrivals;
						_lastNGroupsPublished = nGroupsPublished;
						_timeOfLastSystemActivity = _lastStatusUpdateTime;
						// Gray means a data-flow problem was logged earlier, so the resumption is
						// logged once.
						if (_parent.activityColor() == Color.gray) _parent.systemLog("Data flow resuming");
						// handle GUI log
						if (RuntimeParams.getParams().getInt("OASISAlarmType2",1) == 2 ||
							RuntimeParams.getParams().getInt("OASISAlarmType2",1) == 3) _parent.setActivityColor(Color.blue);
						else _parent.setActivityColor(Color.green);
					}
					else {
						// check for no arrivals
						if (_timeOfLastSystemActivity > 0 && _lastStatusUpdateTime > (_timeOfLastSystemActivity + 200000) &&
							_parent.activityColor() != Color.gray) {
							_parent.setActivityColor(Color.gray);
							_parent.systemLog("Data flow problems");
						}
					}
					// Get the trigger level
					Color systemStatusColor = _parent.activityColor();
					Color alarmColor0 = Color.green;
					Color alarmColor1 = Color.yellow;
					Color alarmColor2 = Color.orange.darker();
					Color alarmColor3 = Color.red;
					// customColor rereads its file on each call, so color edits take effect on the
					// next pass.
					switch(_parent.triggerLevel())
					{
						// default colors, possibly overridden in customColor
						case 0:
							systemStatusColor = customColor(1, alarmColor0);
							break;
						case 1:
							systemStatusColor = customColor(2, alarmColor1);
							break;
						case 2:
							systemStatusColor = customColor(3, alarmColor2);
							break;
						case 3:
							systemStatusColor = customColor(4, alarmColor3);
							break;
						default:
							break;
					}
					// Alarm types 2 and 3 replace the mapping above, moving it up one level: level
					// 0 is gray and level 4 is red.
					if (RuntimeParams.getParams().getInt("OASISAlarmType2",1) == 2){
						switch(_parent.triggerLevel())
						{
							// default colors, possibly overridden in customColor
							case 0:
								systemStatusColor = customColor(0, Color.gray);
								break;
							case 1:
								systemStatusColor = customColor(1, alarmColor0);
								break;
							case 2:
								systemStatusColor = customColor(2, alarmColor1);
								break;
							case 3:
								systemStatusColor = customColor(3, alarmColor2);
								break;
							case 4:
								systemStatusColor = customColor(4, alarmColor3);
								break;
							default:
								break;
						}
					}
					if (RuntimeParams.getParams().getInt("OASISAlarmType2",1) == 3){
						switch(_parent.triggerLevel())
						{
							// default colors, possibly overridden in customColor
							case 0:
								systemStatusColor = customColor(0, Color.gray);
								break;
							case 1:
								systemStatusColor = customColor(1, alarmColor0);
								break;
							case 2:
								systemStatusColor = customColor(2, alarmColor1);
								break;
							case 3:
								systemStatusColor = customColor(3, alarmColor2);
								break;
							case 4:
								systemStatusColor = customColor(4, alarmColor3);
								break;
							default:
								break;
						}
					}
					// lightbulb/triggerlevel business
					Color tempColor = _parent.statusColor();
					// This compares references, so a color built by customColor on every pass
					// counts as a change each time.
					if (tempColor != systemStatusColor) {
						_parent.systemActivity().setBackground(systemStatusColor);
						_parent.setStatusColor(systemStatusColor);
					}
					// update the other status light too
					if (_parent.building() != null) {
						if (_parent.building().statusColor() != systemStatusColor) {
							_parent.building().systemActivity().setBackground(systemStatusColor);
							_parent.building().systemActivity().setForeground(systemStatusColor);
							_parent.building().systemActivity().setCaretColor(systemStatusColor);
							_parent.building().setStatusColor(systemStatusColor);
						}
					}
                        // what about the date and last event time
					boolean update;
					update = false;
					// Zero shows "None". Any other value is passed to GMTCalendar as a time.
					long lastTime = p.getLong("DataIntegrator" + "." + "NewestNomTQueued", 0);
					if (lastTime != _lastDataTime) {
						_lastDataTime = lastTime;
						update = true;
					}
					int eventCount = SMARTSModule.getPersistentConfig().getInt("EventCount", 0);
					if (eventCount != _lastDisplayedEventCount) {
						_lastDisplayedEventCount = eventCount;
						update = true;
						_parent.systemLog("New event count: " + _lastDisplayedEventCount);
					}
					String lastEventTime = p.getValue("LastEventLocal", "None");
					// A zero count forces "None", so resetting the count also clears the last
					// event shown.
					if (eventCount <= 0) lastEventTime = "None";
					if (!_lastDisplayedEventTime.equals(lastEventTime)) {
						_lastDisplayedEventTime = lastEventTime;
						update = true;
					}
					// just for the case where the building has been opened after the thread has started 
					// because updates with events will not occur very frequently...
					if (_lastBuildingObject == null && _parent.building() != null) {
						update = true;
					}
					// Stored on every pass, so a building closed (null) and opened again triggers
					// another refresh.
					_lastBuildingObject = _parent.building();
					if (update) {
						if (_lastDataTime == 0) {
							_parent.lastDataTime().setText("None");
							if (_parent.building() != null) _parent.building().lastDataTime().setText("None");
						}
						else {
							GMTCalendar gmt = new GMTCalendar(_lastDataTime);
							_parent.lastDataTime().setText(gmt.toShortString());
							if (_parent.building() != null) _parent.building().lastDataTime().setText(gmt.toShortString());
						}
						_parent.eventCount().setText("" + _lastDisplayedEventCount);
						if (_parent.building() != null) _parent.building().eventCount().setText("" + _lastDisplayedEventCount);
						_parent.lastEvent().setText(_lastDisplayedEventTime);
						_parent.statusPane().revalidate();
						if (_parent.building() != null) _parent.building().lastEvent().setText(_lastDisplayedEventTime);
					}
					_parent.digitizerActivity().repaint();
				}
				sleep(2000);		// pause for 2 seconds before doing the next update
			}
		}
		catch (InterruptedException ie) {
			// Reached when the thread is interrupted, which ends it.
			System.out.println("OASISStatusUpdateWorker 1: " + ie.toString());
		}
	}
	
	/**
	 * reset the event counters / indicators 
	 */
	 
	 public void eventReset()
	 {
		// The worker sees the zero on its next pass and shows the last event as "None".
		SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
		_parent.systemLog("Event counts reset");
	 }
	 // reset the OASIS trigger level
	 public void alarmReset()
	 {
		Parameters p = new Parameters();
		// Argc must match the number of ArgvN entries set below.
		p.setValue("Argc", "2");
		p.setValue("Argv0", "OASIS");
		p.setValue("Argv1", "AlarmReset");
		SMARTSModule.broadcast(p);
	 }
	 
	// pause and unpause the thread
	 public void pause()
	 {
		_paused = true;
	 }
	 
	 public void unpause()
	 {
		_paused = false;
	 }
	 
	 // From a local config file, determine if the user is requesting a custom color for an alarm level 
	 // icon.  If they are, specify it here
	 Color customColor(int level, Color backup)
	 {
		// The file is read again on every call.
		ConfigFile cc = new ConfigFile("OASISBeSafeSettings.cfg");
		try {
			cc.read();
		}
		catch (Exception e) {
			// just swallow it and return backup;
			return backup;
		}
		// "-" marks an entry that is not set, which keeps the default.
		if (!cc.getValue("CustomColorAlarm" + level, "-").equals("-")) {
			StringTokenizer st = new StringTokenizer(cc.getValue("CustomColorAlarm" + level,
															 "0,0,0"), ",");
			// Exactly three comma-separated parts are required, e.g. "255,128,0".
			if (st.countTokens() != 3) {
				UserMsg.info("Custom Color Alarm for Alarm # " + 
							level + " not defined properly.  Will use defaults.  Please correct.");
				return backup;
			}
			else {
				int ir = Misc.atoi(st.nextToken());
				int ig = Misc.atoi(st.nextToken());
				int ib = Misc.atoi(st.nextToken());
				// A component outside 0 to 255 makes the Color constructor throw
				// IllegalArgumentException, in which case the default is used.
				try {
					return new Color(ir, ig, ib);
				}
				catch (IllegalArgumentException e) {
					return backup;
				}
			}
		}
		return backup;
	 }
}
