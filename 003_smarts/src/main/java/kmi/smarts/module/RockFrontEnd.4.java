package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RockSensorScript;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.VirtualChannelMapper;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/** The RockFrontEnd is the front end module for the kmi 
 * digitizer class known as 'Rock'.
 */

public class RockFrontEnd extends FrontEndBase {
	private boolean _avoidDFSReload = false;
	private int _nBFBoards = 0;
	private int _nVChannels = 0;
	private int _pgaAutoZero = 0;
	private int _pgaGain = 1;
	private RockSensorScript[] _sensorScript = null;
	private String _digitizerId = null;
	private VirtualChannelMapper _chMapper = new VirtualChannelMapper();
	private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");
	private int _sensorPower = -1;
	private int _dfsDataRate = 0;
	private int _dfsMode = 1;
	private int _timeSource = 2;
	private String[] _vtdBaseCmd = null;
	private int[] _ipbPerBF = null;
	private int[] _rates = { 1, 10, 20, 50, 100, 200, 250, 500, 1000, 2000 };
	/**
	 * Indexed by the same position as _rates, e.g. index 4 for 100 sps. Entries are overwritten
	 * from the GDAC= or GDC= lines of the FIR file.
	 */
	private int[] _groupDelayValue = { 47642, 4733, 2402, 947, 493, 238, 238, 110, 36, 16, 0 };

		private class CoeffArray {
			int _index;
			int _toffset;
			int _taps;
			int _vals[];
			CoeffArray(int i, int o) 
				{ _index=i; _toffset=o; }
			void setTaps(int t) 
				{ _taps=t; _vals=new int[t]; }
			void set(int pos, int val)
				{ _vals[pos]=val; }
			int get(int pos)
				{ return _vals[pos]; }
			int taps()
				{ return _taps; }
			int index()
				{ return _index; }
			int offset()
				{ return _toffset; }
		}

	/** parse the sensor grouping information */
	private void parseSensorGrouping() {
		String sf = "false";
		String lcsf ="false";
		String mcsf = "false";
		Parameters config = getConfig();
		int b, c;

		for (b=0; b<_nBFBoards; b++) {
			// Boards are configured as Grp1, Grp2 and so on, and the loop stops at the first
			// missing key.
			String grp = config.getValue( "Grp"+(b+1) );
			if (grp == null)
				break;
			// Find the first 'in use' channel of this board to get the scale
			double pgagain = 1.0;
			int gshift = 0;
			for (c=1; c<=_nVChannels; c++) {
				int bf = _chMapper.getPhysicalChannel(c);
				// Physical channels are 1-based and board b owns channels b*4+1 to b*4+4, e.g.
				// board 1 owns 5 to 8.
				if (bf > 0 && bf>(b*4) && bf<=((b+1)*4)) {
					String fkey = ParamsList.tokenize(ParamsList.tokenize( "$sta$.ch$ch$.FullScale", "sta", _digitizerId ), "ch", ""+c);
					double mvfull = getHardwareConfig().getDouble( fkey, 2.5 );
					fkey = ParamsList.tokenize(ParamsList.tokenize( "$sta$.ch$ch$.Sensitivity", "sta", _digitizerId ), "ch", ""+c);
					double sensis = getHardwareConfig().getDouble( fkey, 1.25 );
					double ratio = ((double) mvfull) / sensis;
					pgagain = ratio / 4.0;
					gshift = 0;
					// Doubles the ratio until it rounds to at least 4, counting doublings. For
					// example 2.5 / 1.25 gives ratio 2.0, so pgagain is 0.5 and one doubling gives
					// gshift 1.
					while ( ((int) (ratio+0.5)) < 4 ) {
						ratio = ratio * 2;
						gshift ++;
					}
					break;	// Only the first channel found on this board is used
				}
			}
			// Still built when no channel of the board is in use, with pgagain 1.0 and gshift 0.
			_sensorScript[b] = new RockSensorScript(grp, pgagain, gshift, b);
			if (_sensorScript[b].errors() != 0) {
				for (int e=0; e<_sensorScript[b].errors(); e++)
					UserMsg.error(getName()+": "+_sensorScript[b].error(e));
			}
			for (int s=0; s<8; s++) {
				if ( _sensorScript[b].script(s) == null ) {
					UserMsg.error(getName()
						+": Sensor script "+_sensorScript[b].scriptName(s)+" for board "+(b+1)+" is missing or invalid");
				}
			}
			// Any non-empty script 3, 4 or 5 marks the sensor as having seismometer functions
			if ( !scriptEmptyCheck(3, b) 
				|| !scriptEmptyCheck(4, b) 
					|| !scriptEmptyCheck(5, b) ) {
				sf = "true";
				if ( !scriptEmptyCheck(3, b) 
					|| !scriptEmptyCheck(4, b) )
					lcsf = "true";
				if ( !scriptEmptyCheck(5, b) )
					mcsf = "true";
			}
		}
		// Publish the results in the RuntimeParams
		RuntimeParams.getParams().setValue("SeismometerFunctions", sf );
		RuntimeParams.getParams().setValue("SeismometerLockFunctions", lcsf );
		RuntimeParams.getParams().setValue("SeismometerMassCtrFunctions", mcsf );
	}
		
	/** This helper method determines whether a particular script's contents are empty */
	private boolean scriptEmptyCheck(int funcId, int b) {
		if ( _sensorScript[b].script(funcId).length() == 0) {
			return true;
		}
		return false;
	}

	protected DataConnection[] getDataConnection() throws Exception {		
		return null;
	}

	/** This method loads the params lists into local variables and loads the ROCK */
	private void sendBFStartupCmds() {
		int c;
		int bf;
		boolean fsdiffer;
		String lastfs;
		String lastvtd;

		if (_avoidDFSReload) {
			UserMsg.info("DSP reconfiguration avoided by BDC recovery");
		} else {
			UserMsg.info("DSPs will be reconfigured");
		}

		// Set up the GPS option board and the DSP time source
		if (!_avoidDFSReload) {
			// Time sources 1, 2 and 5 put the GPS option board in mode 0 and pass the source to
			// the DSP unchanged. Sources 3 and 4 set board mode 3 or 4 and both use DSP source 3.
			// Other values change nothing.
			switch (_timeSource) {
				case 1:
				case 2:
				case 5:
					setGPSOptMode(0);
					break;
				case 3:
					setGPSOptMode(3);
					break;
				case 4:
					setGPSOptMode(4);
					break;
				default:
					break;
			}
			switch (_timeSource) {
				case 1:
				case 2:
				case 5:
					sendDSPCmd("tim,src,"+_timeSource+",0", 0);
					break;
				case 3:
				case 4:
					sendDSPCmd("tim,src,3,0", 0);
					break;
				default:
					break;
			}
			// Sets the DSP clock to the current time in whole seconds since the epoch.
			sendDSPCmd("tim,set,"+(System.currentTimeMillis()/1000L), -1);
		}

		StringBuffer[] spsbuf = new StringBuffer[_nBFBoards];
		_vtdBaseCmd = new String[_nBFBoards];	// VTD command per board, built from the full scale codes
		_ipbPerBF = new int[_nBFBoards];		// Bit mask of the channels per board
		int bc[] = new int[_nBFBoards];		// Count of channels used in each BF

		// Build a set of strings, one for each board, holding its channel,rate pairs
		for (bf=0; bf<_nBFBoards; bf++) {
			spsbuf[bf] = null;
			_vtdBaseCmd[bf] = null;
			_ipbPerBF[bf] = 0x0;
			bc[bf] = 0;
		}
		for (int g=1; g<=_nVChannels; g++) {
			int chan = _chMapper.getPhysicalChannel(g);
			if (chan != -1) {
				// For example physical channel 6 gives board 1 and local channel 1 (0 to 3).
				bf = (chan-1)/4;
				int rate = _chMapper.getSPS(g);
				bc[bf] ++;   // count channels for this board
				if (spsbuf[bf] == null)
					spsbuf[bf] = new StringBuffer();
				StringBuffer sps = spsbuf[bf];
				chan = ((chan-1) % 4);
				sps.append(',');
				sps.append( chan );
				sps.append(',');
				sps.append( rate );
				spsbuf[bf] = sps;
			}
		}

		// Get the full scale for each channel, and determine the proper VTD cmd to send
		// A differing full scale config across the board is NOT a legitimate situation
		for (bf=0; bf<_nBFBoards; bf++) {
			fsdiffer = false;
			lastfs = null;
			lastvtd = "vtd";
			for (int p=0; p<4; p++) {
				int fscode = 0;
				String fsval = "2.5";
				String fskey = null;
				for (c=1; c<=_nVChannels; c++) {
					int chan = _chMapper.getPhysicalChannel(c);
					if (chan>0 && chan == (bf*4)+p+1) {
						fskey = ParamsList.tokenize(ParamsList.tokenize( "$sta$.ch$ch$.FullScale", "sta", _digitizerId ), "ch", ""+c);
						fsval = getHardwareConfig().getValue( fskey );
						// The fourth channel sets fsval for its VTD code but is left out of the
						// match check, which covers Ch1 to Ch3 only.
						if (!(p<3)) break;
						if (lastfs == null)	// This is the first channel we've processed, set lastfs
							lastfs = fsval;
						else {				// Ok perform the check for data mismatching
							if (!lastfs.equalsIgnoreCase(fsval)) {
								fsdiffer = true;
							}
						}
						break;
					}
				}
				if (fskey == null)
					UserMsg.warning( getName()+": Physical channel "+((bf*4)+p+1) +" is not used" );
				// Set for every position whether used or not, so each board's mask ends as 0xF.
				_ipbPerBF[bf] |= (0x1<<p);		// Mark this channel in the board's mask
				// A missing value or any unrecognised text maps to code 0. For full scales 2.5,
				// 5.0, 2.5 and 20.0 the command is "vtd,0,1,0,2", and the power flag ",0" or ",1"
				// is appended later.
				if (fsval == null || fsval.indexOf("2.5") >= 0)
					fscode = 0;
				else if (fsval.indexOf("5.0") >= 0)
					fscode = 1;
				else if (fsval.indexOf("20.0") >= 0)
					fscode = 2;
				String temp = lastvtd+",";
				lastvtd = temp + fscode;
			}
			_vtdBaseCmd[bf] = lastvtd;

				if (fsdiffer) {
					StringBuffer sb = new StringBuffer("*** Full Scale for physical Ch");
					sb.append( bf*4+1 ).append( "-Ch" ).append( bf*4+3 ).append( " do NOT match!" );
					UserMsg.error( getName()+": "+sb.toString() );
				}
		}


		// Delay after each VTD command
		int vtdDelay1 = 2;
		long chkmillis;

		// Before any processing is done wait for the sensor power status
		if ( !getConfig().getBoolean( "NoPSU", false) ) {
			chkmillis = -1;
			int ps = -1;
			for (;;) {
				if ( _psWorker.getPSParams() != null )
					ps = _psWorker.getPSParams().getInt("SensorPwr", -1);
				if ( ps >= 0 ) {
					if (ps == 0) {
						UserMsg.log( getName()+": Turning off sensor power." );
						for (bf=0; bf<_nBFBoards; bf++) {
							// Only boards with at least one mapped channel get the power-off VTD.
							// None is sent when the reload is avoided.
							if (!_avoidDFSReload && spsbuf[bf] != null) {
								if (!sendVTDCmdWaitForAck(_vtdBaseCmd[bf]+",0", bf, 30000, 10))
									UserMsg.error( getName()+": BF"+bf+"; Timeout sending VTD,x,x,x,x,0 command" );
							}
						}

						// Raised from 2 so that the DSPs get a longer pause after power has been
						// cycled.
						vtdDelay1 = 1000;		// Longer delay after the sensor power was cycled

						UserMsg.log( getName()+": Turning on sensor power." );
						_sensorPower = 1;
						Misc.sleep(2000);
					}
					break;
				} else {
					if (chkmillis < System.currentTimeMillis()) {
						UserMsg.log( getName()+": Waiting sensor power status." );
						chkmillis = System.currentTimeMillis()+10000;
					}
					Misc.sleep(1000);
				}
			}
		}
		
		if (!_avoidDFSReload) {
			sendDSPCmd("dfs,"+_dfsDataRate+","+_dfsMode, 0);
		}

		// The next block of code sends filter information to the DSPs
		String line;
		Vector coeffs = new Vector();
		CoeffArray cca = null;
		int tcoeff = 0;				// Total coeff
		int ft = 0;					// Filter type for the current sps
		int ratecode = 0;			// Index of the current sps in _rates
		int systap = 0;
		boolean building = false;	// This bool determines if coeff are being built (data between the brackets)
		StringBuffer grline = new StringBuffer();
		try {
			BufferedReader fileReader = new BufferedReader(new FileReader("rockFIRCoefficients.txt"));
			for (;;) {
				if ( (line=fileReader.readLine()) == null )
					break;
				// Lines starting with ';' and blank lines are skipped.
				if (line.startsWith(";") || line.length() < 1) continue;
				if (line.startsWith("INDEX=")) {
					// The offset is the running total of coefficients, so each filter's start in
					// the DSP's flat coefficient table is recorded.
					cca = new CoeffArray( Misc.atoi(line.substring(6)), tcoeff );
					continue;
				}
				if (line.startsWith("TAPS=")) {
					// TAPS= must come after INDEX= and before the values, because it allocates the
					// array that the values fill.
					cca.setTaps( Misc.atoi(line.substring(5)) );
					continue;
				}
				if (line.startsWith("static fract32")) {
					building = true;
					systap = 0;
					continue;
				}
				if (line.startsWith("}")) {
					coeffs.add(cca);
					building = false;
					continue;
				}
				if (building) {
					cca.set(systap++, Misc.atoi(line));
					tcoeff++;		// The total coeff, for ALL filters
					continue;
				}
				// These are the headers for each filter: SPS=, GDC=, GDAC=
				if (line.startsWith("SPS=")) {
					// Send all of the coeff collected so far
					if (coeffs != null) {
						if (!_avoidDFSReload) {
							// csz announces the total, then cfd lines carry a start offset and up
							// to 125 values. For example 300 coefficients give cfd,0 (125 values),
							// cfd,125 (125 values) and cfd,250 (50 values).
							sendDSPCmd("csz," + tcoeff, -1);
						}
						// Send the coeff array in blocks of up to 125 values
						int selcoeff=0, selcp=0;
						StringBuffer cfd = null;
						for (int q = 0; q < coeffs.size(); q++) {
							cca = (CoeffArray) coeffs.get(q);
							for (int z = 0; z < cca.taps(); z++) {
								if (selcp == 0) {
									cfd = new StringBuffer();
									cfd.append("cfd,");
									cfd.append(selcoeff);
								}
								cfd.append(",");
								cfd.append(cca.get(z));
								selcp++;
								selcoeff++;
								if (selcp >= 125) {
									if (!_avoidDFSReload) {
										sendDSPCmd(cfd.toString(), -1);
									}
									selcp = 0;
								}
							}
						}
						if (selcp > 0) {
							if (!_avoidDFSReload) {
								sendDSPCmd(cfd.toString(), -1);
							}
						}

						// cof,index,taps,offset tells the DSP where each filter lies in the table
						// sent above.
						while (coeffs.size() > 0) {
							cca = (CoeffArray) coeffs.get(0);
							StringBuffer ccc = new StringBuffer();
							ccc.append("cof,");
							ccc.append(cca.index());
							ccc.append(",");
							ccc.append(cca.taps());
							ccc.append(",");
							ccc.append(cca.offset());

							if (!_avoidDFSReload) {
								sendDSPCmd(ccc.toString(), -1);
							}
							coeffs.remove(0);
						}
						coeffs = null;
					}

					// Look up the rate index and the filter type for this sps
					int gft = Misc.atoi(line.substring(4));
					// For example SPS=100 gives ratecode 4. A rate not in _rates keeps the
					// previous ratecode.
					for (int g=0; g<_rates.length; g++) {
						if (gft == _rates[g]) {
							ratecode = g;
							break;
						}
					}
					// FilterType 0 takes its group delay from the GDAC= line and 1 from the GDC=
					// line. Any other value sends none.
					ft = RuntimeParams.getParams().getInt("FilterType"+gft, 0);
					grline = new StringBuffer();
					grline.append( "gdt," + ratecode +"," );
				}
				if (ft == 0 && line.startsWith("GDAC=")) {
					String macggdelay = line.substring(5);
					StringTokenizer st = new StringTokenizer( macggdelay, "," );
					if (st.countTokens() == 3) {
						String s1 = st.nextToken();
						String s2 = st.nextToken();
						String s3 = st.nextToken();
						grline.append(s1+","+s2+","+s3);
						// For example a second field of 2 and a third of 402000000 give 2*1000 +
						// 402 = 2402.
						int gd = (Misc.atoi( s2 )*1000) + ((int) (Misc.atol( s3 ) / (long)1000000));
						_groupDelayValue[ratecode] = gd;
						if (!_avoidDFSReload) {
							sendDSPCmd(grline.toString(), -1);
						}
					}
				}
				if (ft == 1 && line.startsWith("GDC=")) {
					String macggdelay = line.substring(4);
					StringTokenizer st = new StringTokenizer( macggdelay, "," );
					if (st.countTokens() == 3) {
						String s1 = st.nextToken();
						String s2 = st.nextToken();
						String s3 = st.nextToken();
						grline.append(s1+","+s2+","+s3);
						int gd = (Misc.atoi( s2 )*1000) + ((int) (Misc.atol( s3 ) / (long)1000000));
						_groupDelayValue[ratecode] = gd;
						if (!_avoidDFSReload) {
							sendDSPCmd(grline.toString(), -1);
						}
					}
				}
			}
		} catch (IOException ioe) { 
			UserMsg.error( getName()+": Processing FIR filters: "+ioe.toString() );
		}


		if (_timeSource == 5) {
			Misc.sleep(_nBFBoards*4000);
		}

		// Send the channel/rate mapping to each individual DSP board
		String slcoch = "";
		for ( bf=0; bf<_nBFBoards; bf++) {
			StringBuffer sps = spsbuf[bf];
			if (sps != null) {
				// For example channels 5 at 100 sps and 6 at 20 sps give "sps,2,0,100,1,20".
				sps.insert(0, "sps,"+bc[bf]);		// Number of channels first on this line, then channel,rate pairs

				if (!_avoidDFSReload) {
					sendDSPCmd(sps.toString(), bf);
				}

				if (_timeSource == 5) {
					Misc.sleep(2000);
				}

				if (!_avoidDFSReload) {
					if (!sendVTDCmdWaitForAck(_vtdBaseCmd[bf]+",1", bf, 30000, 10))
						UserMsg.error( getName()+": BF"+bf+"; Timeout sending VTD,x,x,x,x,1 command " );
				}
				Misc.sleep( vtdDelay1 );
	
				// One character per board, '1' used and '0' unused, e.g. "101".
				slcoch = slcoch + "1";
			} else {
				if (!_avoidDFSReload) {
					sendDSPCmd("sps,0", bf);
				}

				slcoch = slcoch + "0";
			}
			// Run sensor script 0 on this board
			doSensorScript( 0, bf );
		}


		// A change in the number of physical channels or used boards forces a restart
		String cof = getPersistentConfig().getValue("LastChanOrgInfo");
		// The layout key looks like "8|11", the configured physical channel count followed by the
		// board usage flags.
		String cnf = getConfig().getValue( "NPhysicalChannels" )+"|"+slcoch;
		if ( cof != null ) {
			if (!cof.equalsIgnoreCase(cnf)) {
				// Saved before the restart zone is added, so the next start compares against the
				// new layout and does not restart again.
				saveBoardInfo( cnf );
				UserMsg.log( getName()+": Number physical channels or DSP boards used has changed, forcing restart" );
				SWWatchdog.addZone( new WatchdogZone("RockFrontEnd_NPhys_Restart", 1) );
				Misc.sleep(20000);
			}
		} else saveBoardInfo( cnf );	// No channel info was saved

		if (!_avoidDFSReload) {
			// PGA settings and "run" are sent last, after the filters, channel maps and VTD
			// commands.
			sendDSPCmd( "pga,"+_pgaAutoZero+","+_pgaGain, -1);
			sendDSPCmd("run", -1);
		}
	}
	
	/** Stores the channel organisation info in the persistent config */
	void saveBoardInfo(String toSave) {
		SMARTSModule.getPersistentConfig().setValue( "LastChanOrgInfo", toSave );
	}

	/** Sends a call to set the GPS optional board internal mode.
	 * @param mode	See the commands type numbers in the gpsoptmode command
	 * @return false if there was any problems
	 */	
	boolean setGPSOptMode(int mode) {
		try {
			int sc = SystemCall.run("gpsoptmode "+mode, true);
			if (sc == 0) {
				return true;
			} else if (mode != 0) {
				UserMsg.error( getName()+": Unable to configure the GPS option board." );
			}

		} catch (Exception exc) { 
			UserMsg.error( getName()+": Failed system call, "+exc.toString() );
		}
		return false;
	}

	/** Sends the given sensor script of a board to that board's DSP.
	 * @return Returns false if undefined or empty scripts encountered
	 */
	protected boolean doSensorScript(int scriptNo, int board) {
		// A board without a script object sends nothing and still returns true.
		if ( _sensorScript[board] != null ) {
			if ( _sensorScript[board].script(scriptNo) == null ) {
				UserMsg.error( getName()+": Sensor script " + _sensorScript[board].scriptName(scriptNo)
					+ " for board " + (board+1) + " is missing or invalid" );
				return false;
			} else if ( _sensorScript[board].script(scriptNo).length() == 0 ) {
				UserMsg.warning( getName()+": Sensor script " + _sensorScript[board].scriptName(scriptNo)
					+ " for board " + (board+1) + " is empty" );
				return false;
			}
			sendDSPCmd( "scr"+","+_sensorScript[board].script(scriptNo)
				, board );
		}
		return true;
	}
}
