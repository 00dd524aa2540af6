/*
 * Runs Q330 digitizer tests from a Swing frame. It checks and changes range and gain through
 * hardware.cfg and broadcast commands, and shows countdowns in a status field while it waits.
 * Collected sample blocks become DataSets, and their means, droop and noise go into a report
 * config. The wait methods share the per-channel _cal arrays and _arrivalState with sample
 * processing: they fill limits, set a scan code and poll until the state returns to 0. A typical
 * order is validateDataFlow, then validateHighRange or correctRange, a wait, and then makeDataSets
 * before any check, since every check reads _dataSets.
 */
package kmi.smarts.guilib;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Class to provide test-runner GUI for Q330 hardware interface tests.
 */

public class Q330TestGUI extends JFrame
{
    /**
     * Internal config that holds UnitSN and LBBSN; static, so every instance shares it.
     */
    private	static	ConfigFile	_icfg = null;
    /**
     * Supplies the ReportDir and DBDir paths; static and shared.
     */
    private	static	ConfigFile	_cfg = null;
    /**
     * Path of the LBB config, built by askLBB from DBDir and the padded LBBSN.
     */
    private	String			_lbbName = null;
    /**
     * LBB config replaced on each lbbRead call; static and shared.
     */
    private	static	ConfigFile	_lbb = null;
    /**
     * Results file path, set lazily by accumNotRun and required by displayReport.
     */
    private	String			_testName = null;
    private	JPanel			statusPane = new JPanel();
    private	JTextField		statusMsg = new JTextField();
    private	int			_nChannels = 0;
    /**
     * Must be true before validateDataFlow lets a test proceed.
     */
    private	boolean			_published = false;
    /**
     * Starts at -1, so the first setSPS call always counts as a change and waits.
     */
    private	int			_expectedSPS = -1;
    /**
     * Per-channel Vectors of SMARTSData blocks, which makeDataSets flattens into _dataSets.
     */
    private	Vector[]		_collections = null;
    /**
     * Read only for the status text shown by collecting.
     */
    private	int			_collectRemaining = 0;
    /**
     * Indexed by channel and filled by makeDataSets; the checks read entries directly, and only
     * droopCheck tests for null.
     */
    private	DataSet[]		_dataSets = null;
    private	ConfigFile		_report = null;
    /**
     * Per-channel threshold in counts, computed by the wait methods from a voltage.
     */
    private	int[]			_calLimit = null;
    /**
     * Toss and step counters that waitAboveEdge sets to 30 and 70; droopCheck measures a channel
     * only once both are 0.
     */
    private	int[]			_calToss = null;
    private	int[]			_calCounter = null;
    private	boolean[]		_calValidate = null;
    /**
     * Holds at least 70 values per channel, which droopCheck averages.
     */
    private	int[][]			_calAtStep = null;
    /**
     * 0 means idle. The wait methods set 3, 7 or 8 and then poll, so their loops end only when the
     * field is cleared back to 0 or the deadline passes.
     */
    private	int			_arrivalState		= 0;

    /**
     * Indicates if a particular test had not been run, writing text to
     * output file if so.
     * @param	textSymbol	Symbol to search for in DontTests param.
     * @param	msg		Message to put into report file if not run.
     * @param	reportHeaderWritten	True if header already on file.
     * @return				True if header is now on file.
     */
    boolean accumNotRun(String textSymbol, String msg, boolean reportHeaderWritten)
    {
	ConfigFile	transientCfg;	// Transient params
	BufferedOutputStream
			s;		// Out stream to results

	// Acts only when textSymbol appears anywhere in the DontTests string, as a substring match.
	// Otherwise the flag is returned unchanged.
	transientCfg = SMARTSModule.getTransientConfig();
	if (transientCfg.getValue("DontTests", "").indexOf(textSymbol) >= 0)
	    {
	    // The results name is fixed on first use and stored as TestName in the transient config.
	    // It joins ReportDir, UnitSN and a timestamp, so the SN part is empty if askSN has not
	    // run.
	    if (_testName == null)
		{
		LocalCalendar
			now;		// Date for filename
		String	fn;		// FIle name

		now = new LocalCalendar(System.currentTimeMillis());
		fn = _cfg.getValue("ReportDir", "C:\\Temp\\");
		_testName = fn + "TestResults_" + _icfg.getValue("UnitSN", "") + "_" + now.toFileName() + ".txt";
		transientCfg.setValue("TestName", _testName);
		}
	    try
		{
		// Append mode, so each call adds one line. The header goes out once because the caller
		// passes the returned flag back in on the next call.
		s = new BufferedOutputStream(new FileOutputStream(_testName, true));
		if (!reportHeaderWritten)
		    {
		    s.write("\r\nTests not run: \r\n".getBytes());
		    reportHeaderWritten = true;
		    }
		s.write("  ".getBytes());
		s.write(msg.getBytes());
		s.write("\r\n".getBytes());
		s.close();
		}
	    catch (IOException e)
		{
		// Write errors are shown in a dialog and not rethrown; the flag is still returned.
		GUI.error("Failed writing non-results: " + e.toString());
		}
	    }
	return reportHeaderWritten;
	}

    /**
     * Displays test report from file in notepad.
     */
    void displayReport()
    {
	// Needs a results file name, which only accumNotRun sets here.
	if (_testName == null)
	    {
	    GUI.error("No test result file defined");
	    return;
	    }
	try
	    {
	    SystemCall.run("notepad " + _testName, false);
	    }
	catch (Exception e)
	    {
	    // Any failure to launch the editor is shown in a translated error dialog.
	    GUI.error(Language.translate("Can't notepad for") + " (" + _testName + "): " + e);
	    }
	}

    /**
     * Output the given msg to status-area field.
     * @param	msg	the message to post.
     */
    void statusMessage(String msg)
    {
	statusMsg.setText(msg);
	// Also echoes to stdout. Countdowns use statusOnlyMessage instead, so the log does not get a
	// line every second.
	System.out.println(msg);
	statusPane.revalidate();
	}

    /**
     * Output the given msg to status-area field without logging msg itself.
     * @param	msg	the message to post.
     */
    void statusOnlyMessage(String msg)
    {
	statusMsg.setText(msg);
	statusPane.revalidate();
	}

    /**
     * Ensures there is some data available upon which to run tests.
     * @return				True if validity for test set.
     */
    boolean validateDataFlow()
    {
	// Validate that data source is available
	if (!_published)
	    {
	    GUI.error("Data is not available yet. Please wait!");
	    return	false;
	    }
	return	true;
	}

    /**
     * Sets the sps for processing.  If it changed, waits for 30 seconds for
     * the system to pick up the change before returning.
     * @param	nsps New samplerate in Hz.
     */
    void setSPS(int nsps)
    {
	// Waits only when the rate changes. The new rate is recorded before the wait, and no command
	// is sent from here.
	if (_expectedSPS != nsps)
	    {
	    _expectedSPS = nsps;
	    int	remaining;		// Wait remaining

	    statusMessage("Changing sampling rates...");
	    // Blocks the calling thread for about 30 s, showing 00:30 down to 00:01.
	    for (remaining = 30; remaining > 0; remaining--)
		{
		statusOnlyMessage("Waiting: " + timeToHHMMSS(remaining));
		Misc.sleep(1000);
		}
	    }
	}

    /**
     * Confirms that the Q330 is in the given high-range mode.
     * @param	mode		The desired mode for the Q330, HIGH==0, LOW==1.
     * @param	gainIndex	The desired gain.
     * @param	dlgupd	Indicates if an error dialog should appear.
     * @return				True if mode is correct for access.
     */
    boolean validateHighRange(int mode, int gainIndex, boolean dlgupd)
    {
	final	String	errmsg = "Gain/Range wrong (is ";
	String	rngStr = "UNKNOWN";// Name of range for error message
	String	gainStr = "" + gainIndex;// Name of gain for error message
	int	preampMode;		// Actual Q330 mode
	boolean	wrongRange;		// True if wrong range
	boolean	wrongGain;		// True if wrong gain
	int	chanIdx;		// Loop index over chans
	
	// Ensure we are at desired range, and desired gain, so prep both
	// msg and error-return value
	preampMode = RuntimeParams.getParams().getInt("Q330Preamps",
	    -1);
	// Q330Preamps in the runtime params gives the current mode. When it is unset (-1) the
	// per-channel checks are skipped, and the final compare then fails for mode 0 or 1.
	wrongRange = wrongGain = false;
	if (preampMode >= 0)
	    {
	    int		chgain;		// Current gain
	    String	fullscale_label;// Key for fullscale
	    String	gain_label;	// Key for gain values
	    String	hwpath;		// Hardware config path
	    ConfigFile	hwcfg;		// Hardware config file
	    
	    // hardware.cfg is re-read from the working directory on every call. A read failure is
	    // ignored, so FullScale falls back to "x", which never matches, and gain falls back to 1.
	    hwpath = "." + File.separatorChar + "config" + File.separatorChar + "hardware.cfg";
	    hwcfg = new ConfigFile(hwpath);
	    try
		{
		hwcfg.read();
		}
	    catch (IOException e)
		{
		}
	    for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
		{
		// Keys come from the template with the station token and the 1-based channel number filled
		// in.
		fullscale_label = ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		    "ch", ""+(chanIdx + 1));
		gain_label = ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", "dig1"),
		    "ch", ""+(chanIdx + 1));
		chgain = hwcfg.getInt(gain_label, 1);
		// Low mode (1) expects FullScale to be the exact text 2.5, and any other mode expects
		// 20.0. The comparison is textual, so "2.50" counts as a mismatch.
		if (preampMode == 1)
		    {
		    if (!hwcfg.getValue(fullscale_label, "x").equals("2.5"))
			{
			rngStr = "MISMATCHED";
			wrongRange = true;
			}
		    }
		else
		    {
		    if (!hwcfg.getValue(fullscale_label, "x").equals("20.0"))
			{
			rngStr = "MISMATCHED";
			wrongRange = true;
			}
		    }
		// Only the gain of the last mismatching channel ends up in the message.
		if (chgain != gainIndex)
		    {
		    gainStr = "" + chgain;
		    wrongGain = true;
		    }
		}
	    }
	if (mode != preampMode || wrongRange || wrongGain)
	    {
	    // For preamp mode 0 or 1 the switch replaces MISMATCHED with HIGH or LOW. With mode -1 the
	    // text stays UNKNOWN. For example, asking for (0, gain 1) with Q330Preamps 1 and a channel
	    // gain of 4 gives "Gain/Range wrong (is LOW:4)".
	    switch (preampMode)
		{
		case 0:
		    rngStr = "HIGH";
		    break;
		case 1:
		    rngStr = "LOW";
		    break;
		default:
		    break;
		}
	    // When dlgupd is false the failure is silent and only the return value reports it.
	    if (dlgupd)
		GUI.error(errmsg + rngStr + ":" + gainStr + ")");
	    return	false;
	    }
	return	true;
	}

    /**
     * Sets the Q330 in the desired range and gain, optionally resyncs and
     * waits for new data to arrive.
     * @param	mode	The desired mode for the Q330, HIGH==0, LOW==1.
     * @param	gainIndex	The desired gain.
     * @param	dconfirm	True if confirm by dialog
     * @param	resync	True to resync and wait for data afterwards.
     */
    void correctRange(int mode, int gainIndex, boolean dconfirm, boolean resync)
    {
	String	rgstr = "LOW";		// Mode string name
	String	hwpath;		// Hardware config path
	ConfigFile
		hwcfg;		// Hardware config file
	Parameters
		params;		// Parameters to broadcast
	int	chanIdx;		// Loop index over chans
	
	// Update the user and get confirmation if desired
	if (mode == 0)
	    rgstr = "HIGH";
	// Declining the dialog returns with nothing changed. Without the dialog the change goes ahead
	// and is only logged.
	if (dconfirm)
	    {
	    if (!GUI.getYesNo("Correct range to " + rgstr + "?", "Fix?"))
		return;
	    }
	else
	    System.out.println("Correcting range to " + rgstr + ", resyncing");

	// Correct both local and client side.  This means first setting
	// hardware config parameters, and then forwarding instructions to
	// cause changes to happen.
	hwpath = "." + File.separatorChar + "config" + File.separatorChar + "hardware.cfg";
	hwcfg = new ConfigFile(hwpath);
	// A read failure is ignored; the loop still sets keys and the file is still written.
	try
	    {
	    hwcfg.read();
	    }
	catch (IOException e)
	    {
	    }
	
	// Mode 1 (low) uses FullScale 2.5, mode 0 (high) uses 20.0;
	// RuntimeParams Q330Preamps follows the mode.
	String	newvalue;		// New value of parameter
	String fullscale_label;// Key for fullscale
	String gain_label;	// Key for gain values
	// Each channel's FullScale and Gain go into both the file copy and the shared hardware config,
	// so the scale helpers see the new values at once. Q330Preamps is rewritten on every pass with
	// the same value.
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    fullscale_label = ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", ""+(chanIdx + 1));
	    gain_label = ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", "dig1"),
		"ch", ""+(chanIdx + 1));

	    if (mode == 1)
		{
		newvalue = "2.5";
		hwcfg.setValue(fullscale_label, newvalue);
		SMARTSModule.getHardwareConfig().setValue(fullscale_label, newvalue);
		RuntimeParams.getParams().setValue("Q330Preamps", "1");
		}
	    else
		{
		newvalue = "20.0";
		hwcfg.setValue(fullscale_label, newvalue);
		SMARTSModule.getHardwareConfig().setValue(fullscale_label, newvalue);
		RuntimeParams.getParams().setValue("Q330Preamps", "0");
		}
	    hwcfg.setValue(gain_label, "" + gainIndex);
	    SMARTSModule.getHardwareConfig().setValue(gain_label, "" + gainIndex);
	    }
	// Write failures are ignored, so the shared config holds the new values even if the file does
	// not.
	try
	    {
	    hwcfg.write();
	    hwcfg = null;
	    }
	catch (IOException e)
	    {
	    }

	// We have changed our config, now command SMARTS and the Q330 to
	// change.
	params = new Parameters();
	// Commands go out as Argc/ArgvN Parameters on one reused object. Argv1 from an earlier command
	// is still set when the single-argument commands are sent with Argc 1.
	params.setValue("Argc", "2");
	params.setValue("Argv0", "q330preampconfig");
	String mode_str = "low";
	// High range (mode 0) sends off. Low range sends high when gainIndex is above 8 and low
	// otherwise; for example, mode 1 with gain 16 sends high, and gain 4 sends low.
	if (mode == 1)
	    {
	    if (gainIndex > 8)
		mode_str = "high";
	    }
	else
	    mode_str = "off";		// High range, preamps off
	params.setValue("Argv1", mode_str);
	SMARTSModule.broadcast(params);

	// Set the gain level second.
	params.setValue("Argc", "2");
	params.setValue("Argv0", "q330gain");
	params.setValue("Argv1", "" + gainIndex);
	SMARTSModule.broadcast(params);

	// Save in Q330 memory, then pause 5 seconds.
	params.setValue("Argc", "1");
	params.setValue("Argv0", "q330savetoeeprom");
	SMARTSModule.broadcast(params);
	// Fixed 5 s pause after the save command.
	Misc.sleep(5000);

	// Only if wanted, resync and then wait for effect
	if (resync)
	    {
	    int	remaining;		// Wait for remaining
	    long	ngroups;		// Groups published before
	    
	    // Resync runs a 30 s countdown, then polls every 2 s until DataIntegrator.NGroupsPublished
	    // differs from the value read first, then runs a 15 s purge countdown. The poll has no
	    // deadline.
	    params.setValue("Argc", "1");
	    params.setValue("Argv0", "q330resync");
	    SMARTSModule.broadcast(params);
	    statusMessage("Waiting resync...");
	    for (remaining = 30; remaining > 0; remaining--)
		{
		statusOnlyMessage("Waiting: " + timeToHHMMSS(remaining));
		Misc.sleep(1000);
		}

	    // Wait until we have actual datagrams that are usable
	    params = RuntimeParams.getParams();
	    ngroups = params.getLong("DataIntegrator.NGroupsPublished", 0);
	    statusMessage("Waiting new data arrival");
	    while (ngroups == params.getLong("DataIntegrator.NGroupsPublished", 0))
		{
		Misc.sleep(2000);
		}
	    statusMessage("Purging...");
	    for (remaining = 15; remaining > 0; remaining--)
		{
		statusOnlyMessage("Waiting: " + timeToHHMMSS(remaining));
		Misc.sleep(1000);
		}
	    }
	statusMessage("Ready");
	}

    /**
     * Gets serial (tag) number for unit under test if none is set yet.  It is
     * normalized to be at least 4 chars long, leading zeroes if needed.
     * @return				False if entry was cancelled.
     */
    boolean askSN()
    {
	String	newval;			// New entered value

	// Prompts only while UnitSN is empty, so a stored SN is kept. Entered text goes through
	// Misc.atoi and is left-padded to 4 digits, for example 42 becomes 0042.
	newval = _icfg.getValue("UnitSN", "");
	if (newval.length() <= 0)
	    {
	    newval = GUI.getString("Enter serial (tag) number", "SN?", newval);
	    if (newval == null)
		return	false;
	    newval = "" + Misc.atoi(newval);
	    while (newval.length() < 4)
		newval = "0" + newval;
	    _icfg.setValue("UnitSN", newval);
	    displayTitle();
	    }
	return	true;
	}

    /**
     * Gets LBB serial number for unit under test.  If the LBB config file must
     * be present and an LBB ID is already in internal config, does not prompt.
     * It is normalized to be at least 7 chars long, leading zeroes if needed.
     * @param	dbpresent	True if LBB config file must be present.
     * @return				True if new or restored LBB name.
     */
    boolean askLBB(boolean dbpresent)
    {
	String	newval;			// New entered value

	newval = _icfg.getValue("LBBSN", "");
	// Without dbpresent it always prompts, prefilled with the stored LBBSN. With dbpresent it
	// prompts only when no LBBSN is stored; otherwise it returns true without reading any LBB
	// file.
	if (!dbpresent || newval.length() <= 0)
	    {
	    newval = GUI.getString("Enter LBB s/n", "LBB SN?", newval);
	    if (newval == null)
		return	false;
	    // Padded to 7 digits, for example 1234 becomes 0001234. The padded value, not the raw
	    // entry, names the file.
	    newval = "" + Misc.atoi(newval);
	    while (newval.length() < 7)
		newval = "0" + newval;
	    _icfg.setValue("LBBSN", newval);

	    // Name the name of the eventual external database config file
	    _lbbName = _cfg.getValue("DBDir", "C:\\Temp\\") + "LBB_" + _icfg.getValue("LBBSN", "") + ".cfg";

	    // If required, the database entry for this LBB must already exist.
	    if (dbpresent && !(new File(_lbbName)).exists())
		{
		GUI.error("Database entry not found for LBB " + newval + "!");
		return	false;
		}
	    lbbRead(_lbbName);
	    }
	return	true;
	}

    /**
     * Reads LBB config or sets defaults for a new one, then updates the title.
     * @param	path name of file.
     */
    void lbbRead(String path)
    {
	// Any read failure, such as a new LBB with no file yet, seeds defaults: the SN, two sensor IDs
	// from the runtime params and fixed reference values. Nothing is written to disk here.
	_lbb = new ConfigFile(path);
	try
	    {
	    _lbb.read();
	    }
	catch (IOException e)
	    {
	    _lbb.setValue("LBBSN", _icfg.getValue("LBBSN", ""));
	    _lbb.setValue("SensorAULAN", RuntimeParams.getParams().getValue(
		ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1")));
	    _lbb.setValue("SensorBULAN", RuntimeParams.getParams().getValue(
		ParamsList.tokenize("$sta$.LocalSeismoSer2", "sta", "dig1")));
	    _lbb.setValue("HighRangeRef", "16.875");
	    _lbb.setValue("LowRangeRef", "2.048");
	    }
	displayTitle();
	}

    /**
     * Returns a string for the given number of seconds as hh:mm:ss.  If hh is
     * zero, it is omitted.
     * @param	nseconds	The seconds to convert to string.
     * @return				The string.
     */
    String timeToHHMMSS(int nseconds)
    {
	DecimalFormat
		df;			// Formatter
	String	hhmmss;			// Built time
	int	minutes;		// Minutes
	int	hours;			// Hours
	
	// Build on the rightmost portion, sec
	df = new DecimalFormat();
	df.setMinimumFractionDigits(0);
	df.setMaximumFractionDigits(0);
	df.setMinimumIntegerDigits(2);
	df.setGroupingUsed(false);
	hhmmss = ":" + df.format(nseconds % 60);

	// MM
	minutes = nseconds / 60;
	hhmmss = df.format(minutes % 60) + hhmmss;

	// H, only if needed
	hours = minutes / 60;
	if (hours > 0)
	    hhmmss = df.format(hours) + ":" + hhmmss;
	return	hhmmss;
	}

    /**
     * Wait N seconds, showing a countdown in the status field.
     * @param	nsecs			Seconds to wait.
     */
    void settling(int nsecs)
    {
	statusMessage("Settling...");
	// Counts down once per second. Zero or negative nsecs returns right after the status message.
	while (nsecs > 0)
	    {
	    statusOnlyMessage("Settling: " + timeToHHMMSS(nsecs));
	    Misc.sleep(1000);
	    nsecs--;
	    }
	}

    /**
     * Waits until data arrival is back to scanning state, showing the
     * remaining collection count.
     */
    void collecting()
    {
	// Polls every 2 s with no timeout until _arrivalState is 0, showing _collectRemaining as read
	// on each poll.
	while (_arrivalState != 0)
	    {
	    statusOnlyMessage("Collecting: " + _collectRemaining);
	    Misc.sleep(2000);
	    }
	}

    /**
     * Shifts data accumulation on data source into DataSets that easily calc various
     * data values.  Does the shifting from vectors of SMARTSData into simple int
     * array.
     * @param	nchannels		Number of channels to convert.
     */
    void makeDataSets(int nchannels)
    {
	int[]	out;			// Out
	int	o;			// Offs within dataset
	int	ch;			// Loop index over chans
	int	g;			// Index over gathered blocks
	
	// Two passes per channel: the first sums block sizes to allocate one array, the second copies
	// the blocks in Vector order. Blocks of 40 and 60 samples give a 100-sample array, with the
	// second block starting at offset 40.
	for (ch = 0; ch < nchannels; ch++)
	    {
	    // Size output array
	    o = 0;
	    // _collections and _dataSets must both have at least nchannels entries. An empty Vector
	    // gives a zero-length DataSet.
	    for (g = 0; g < _collections[ch].size(); g++)
		o += ((SMARTSData)_collections[ch].get(g)).getNSamples();
	    out = new int[o];

	    // Shift into output
	    o = 0;
	    for (g = 0; g < _collections[ch].size(); g++)
		{
		SMARTSData sd = (SMARTSData)_collections[ch].get(g);
		for (int i = 0; i < sd.getNSamples(); i++)
		    out[o + i] = sd.getSamples()[i];
		o += sd.getNSamples();
		}
	    // Replaces any earlier DataSet for the channel, so later checks see only this collection.
	    _dataSets[ch] = new DataSet(out);
	    }
	}

    /**
     * Writes out the mean values to report entries for each channel.
     * @param	script			Testpart name.
     * @param	raw			True to convert the raw counts to volts.
     * @param	nchannels		Channels to check, also max overwritten.
     */
    void meanCheck(String script, boolean raw, int nchannels)
    {
	int	chanIdx;		// Index over array
	double	mean;			// Mean of data
	double	cts_per_volt;		// Counts at full-scale
	double	full_scale;		// Q330 full scale
	
	// Report keys are script plus the 1-based channel number, so script X gives X1, X2 and so on.
	for (chanIdx = 0; chanIdx < nchannels; chanIdx++)
	    {
	    mean = _dataSets[chanIdx].mean();
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    // With raw true the count mean becomes volts, mean / FullScaleADCCounts * FullScale, to 9
	    // places. For example, 838860.8 with defaults 8388608 and 2.5 gives 0.25. Otherwise the
	    // mean stays in counts with 1 place.
	    if (raw)
		_report.setValue(script + (chanIdx + 1),
		    Misc.places((mean / cts_per_volt) * full_scale, 9));
	    else
		_report.setValue(script + (chanIdx + 1),
		    Misc.places(mean, 1));
	    }
	}

    /**
     * Writes out the mean value in volts to a report entry for the first channel.
     * @param	item			Report item name.
     * @param	calCounter		Scaling value.
     * @param	raw			True if the value is divided by the scaling value.
     */
    void meanCheckOfOne(String item, double calCounter, boolean raw)
    {
	int	chanIdx	= 0;		// Index over array
	double	mean;			// Mean of data
	double	cts_per_volt;		// Scaling convertion
	double	full_scale;		// Q330 full scale
	
	// Uses channel 0 only. Both branches convert to volts, and raw also divides by calCounter, so
	// 0.25 V with calCounter 0.5 reports 0.5.
	mean = _dataSets[chanIdx].mean();
	full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
	    "ch", "" + (chanIdx + 1)), 2.5);
	cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
	    "ch", "" + (chanIdx + 1)), 8388608);
	if (raw)
	    _report.setValue(item,
		Misc.places((mean / cts_per_volt) * full_scale / calCounter, 9));
	else
	    _report.setValue(item,
		Misc.places((mean / cts_per_volt) * full_scale, 9));
	}

    /**
     * Writes out high to low transition value in counts.
     * @param	script			Report entry.
     * @param	nchannels		Channels of concern.
     */
    void droopCheck(String script, int nchannels)
    {
	int	chanIdx;		// Channel index
	int	droop;			// Average droop in counts
	double	mean;			// Sum of values at step
	
	for (chanIdx = 0; chanIdx < nchannels; chanIdx++)
	    {
	    // Must have had 2nd phase ended, so droop can be measured
	    droop = -1;
	    mean = 0;
	    // A channel is measured only after its toss and step counters reach 0 and it has a
	    // DataSet. Droop is the absolute difference between the mean of the 70 values in
	    // _calAtStep and the dataset mean, truncated to int. A step mean of 100000 and a dataset
	    // mean of 99250.6 give 749.
	    if (_calToss[chanIdx] == 0 && _calCounter[chanIdx] == 0
		&& _dataSets[chanIdx] != null)
		{
		for (int i = 0; i < 70; i++)
		    mean += _calAtStep[chanIdx][i];
		droop = (int)Math.abs(mean / 70 - _dataSets[chanIdx].mean());
		}
	    if (droop >= 0)
		_report.setValue(script + (chanIdx + 1), "" + droop);
	    else
		_report.setValue(script + (chanIdx + 1), null);
	    }
	}

    /**
     * Removes mean from dataset and determines noise level in dB (scale not fixed!!!)
     * @param	script			Name of measurement, at end of report config entry.
     */
    void noiseCheck(String script)
    {
	int	chanIdx;		// Index over array
	double	rms;			// RMS in counts
	double	cts_per_volt;		// Scaling to volts
	double	noise_level;		// Absolute level
	double	cts_per_dB;		// Scaling to dB value
	double	full_scale;		// Q330 full scale set DAS
	
	// We are reporting dB, but for what scale????????????????
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    // removeMean acts on the stored DataSet itself, so run mean-based checks on this data
	    // before this one.
	    _dataSets[chanIdx].removeMean();
	    rms = _dataSets[chanIdx].rms();
	    // Noise in volts is rms * FullScale / counts, and the reference expression reduces to
	    // FullScale / sqrt(2). The figure is the magnitude of 20·log10 of their ratio. With
	    // FullScale 2.5, 8388608 counts and rms 84, that is about 2.5e-5 V against 1.768 V, giving
	    // 97.0.
	    noise_level = (rms * full_scale) / cts_per_volt;
	    cts_per_dB = ((full_scale * 2) / (2 * Math.sqrt(2)));
	    noise_level = Math.abs(20 * Math.log(noise_level / cts_per_dB) / Math.log(10));
	    _report.setValue(script + (chanIdx + 1),
		Misc.places(noise_level, 1));
	    }
	}

    /**
     * Computes counts for a given voltage using the full scale and counts
     * set in config for the channel, indexed 0..n.
     * @param	volts			Voltage to convert to counts.
     * @param	chan			0-indexed absolute channel.
     * @return				Counts value.
     */
    double scaleVoltsToCts(double volts, int chan)
    {
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	// Get DAS config values
	full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 2.5);
	cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 8388608);
	// Defaults apply when keys are missing. For example, 1.25 V with 2.5 and 8388608 gives 4194304
	// counts, not rounded.
	return	(volts / full_scale) * cts_per_volt;
	}

    /**
     * Converts counts for given channel (accessed as 0..n) into Volts.
     * @param	cts		Count to convert to volts.
     * @param	chan			0-indexed absolute channel.
     * @return				Volts value.
     */
    double scaleCtsToVolts(int cts, int chan)
    {
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	// Get DAS config values
	full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 2.5);
	cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
	    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
	    "ch", "" + (chan + 1)), 8388608);
	// Floating-point division because cts_per_volt is double; 4194304 counts gives 1.25 V with the
	// defaults.
	return	(cts / cts_per_volt) * full_scale;
	}

    /**
     * Sets up for waiting true if a common value rises above the given level on
     * all channels.  Set limits for channels and validity, then sets the
     * arrival state to scan above and waits for it to finish.
     * @param	maxVal			Level that must be exceeded.
     * @param	secs			Maximum seconds to wait before reported error.
     * @return				True if occurred, false if not in time.
     */
    boolean waitAbove(double maxVal, int secs)
    {
	int	chanIdx;		// Loop index over chan
	long	deadline;		// Time to abort at
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	// secs * 1000 is computed as int before widening, so it wraps for secs above about 2.1
	// million.
	deadline = System.currentTimeMillis() + secs * 1000;
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    // The limit in counts is truncated to int. For example, 1.0 V at FullScale 20.0 with
	    // 8388608 counts gives 419430.
	    _calLimit[chanIdx] = (int)((maxVal / full_scale) * cts_per_volt);
	    _calValidate[chanIdx] = false;
	    }
	// State 3 starts the above-level scan. The poll checks once a second, and on timeout it
	// returns false with the state still at 3.
	_arrivalState = 3;
	while (_arrivalState != 0)
	    {
	    if (System.currentTimeMillis() > deadline)
		return	false;
	    else
		Misc.sleep(1000);
	    }
	return	true;
	}

    /**
     * Same as other waitAbove, but sets state to scan for the step edge.
     * @param	maxVal			Level that must be exceeded.
     * @param	secs			Maximum seconds to wait before reported error.
     * @return				True if occurred, false if not in time.
     */
    boolean waitAboveEdge(double maxVal, int secs)
    {
	int	chanIdx;		// Loop index over chan
	long	deadline;		// Time to abort at
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	deadline = System.currentTimeMillis() + secs * 1000;
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		"ch", "" + (chanIdx + 1)), 8388608);
	    _calLimit[chanIdx] = (int)((maxVal / full_scale) * cts_per_volt);
	    // Unlike the other waits, this also arms a toss count of 30 and a step count of 70 per
	    // channel, which droopCheck later relies on.
	    _calToss[chanIdx] = 30;
	    _calCounter[chanIdx] = 70;
	    _calValidate[chanIdx] = false;
	    }
	// State 8 selects the edge scan; the timeout behaves as in waitAbove.
	_arrivalState = 8;
	while (_arrivalState != 0)
	    {
	    if (System.currentTimeMillis() > deadline)
		return	false;
	    else
		Misc.sleep(1000);
	    }
	return	true;
	}

    /**
     * Same as other waitAbove, but sets state to scan for a step.
     * @param	tstVal			Level that must be exceeded.
     * @param	secs			Maximum seconds to wait before reported error.
     * @return				True if occurred, false if not in time.
     */
    boolean getStep(double tstVal, int secs)
    {
	int	chanIdx;		// Loop index over chan
	long	deadline;		// Time to abort at
	double	full_scale;		// Q330 full scale
	double	cts_per_volt;		// Counts at full scale

	deadline = System.currentTimeMillis() + secs * 1000;
	for (chanIdx = 0; chanIdx < _nChannels; chanIdx++)
	    {
	    full_scale = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"),
		    "ch", "" + (chanIdx + 1)), 2.5);
	    cts_per_volt = SMARTSModule.getHardwareConfig().getDouble(ParamsList.tokenize(
		    ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"),
		    "ch", "" + (chanIdx + 1)), 8388608);
	    // The limit is truncated to int counts, as in waitAbove.
	    _calLimit[chanIdx] = (int)((tstVal / full_scale) * cts_per_volt);
	    _calValidate[chanIdx] = false;
	    }
	// State 7 selects the step scan. The toss and step counters are left as they were.
	_arrivalState = 7;
	while (_arrivalState != 0)
	    {
	    if (System.currentTimeMillis() > deadline)
		return	false;
	    else
		Misc.sleep(1000);
	    }
	return	true;
	}
}
