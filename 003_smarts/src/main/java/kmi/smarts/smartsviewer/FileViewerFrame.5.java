package kmi.smarts.smartsviewer;
import java.io.IOException;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.seismic.SACChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.Misc;

public class FileViewerFrame extends JFrame
{
    String _stationSN = null;
    ChannelStorage _channelStorage = null;
    ConfigFile _cfg = null;
    /**
     * 8388608 is 2^23 counts. It is only a starting value: each load replaces it with the
     * per-channel config entry or the dialog result, and it then carries over to the next channel.
     */
    int _fullScaleADC = 8388608;
    double _fullScaleVolts = 2.5;
    double _sensitivity = 1.25;
    boolean _allChannelsAreTheSame = false;

    /**
     * Builds one fixed-column text row for the channel summary. Padding never shortens the buffer,
     * so text that overruns a column pushes the later columns right.
     */
    class ChannelInfoBuf
    {
	StringBuffer _buf = new StringBuffer();

	public void append(String str)
	    { _buf.append(str); }

	public void padTo(int len)
	{
	    while (_buf.length() < len)
		_buf.append(' ');
	}

	public void rightJustify(String str, int utilLen)
	{
	    // Pads so that str ends at column utilLen. If the buffer is already past utilLen -
	    // str.length(), nothing is padded and str is appended directly.
	    padTo(utilLen - str.length());
	    _buf.append(str);
	}

	public String toString()
	    { return(_buf.toString()); }
    }

    /**************************************************************************

     MiniSeed file is tried with 9, then 10, then 12 bit amplitude encoding

    **************************************************************************/

    boolean loadMSeedData(
	String filename,
	int chIndex,
	int nChannels)
    {
	// Each attempt gets a fresh error buffer, so only the message from the 12 attempt is shown
	// when all three fail.
	try
	{
	    MiniSeedChannelHolder channel =
		new MiniSeedChannelHolder(9);
	    StringBuffer errBuf = new StringBuffer();
	    if (!channel.readFile(filename, errBuf))
	    {
		channel = new MiniSeedChannelHolder(10);
		errBuf = new StringBuffer();
		if (!channel.readFile(filename, errBuf))
		{
		    channel = new MiniSeedChannelHolder(12);
		    errBuf = new StringBuffer();
		    if (!channel.readFile(filename, errBuf))
		    {
			GUI.error("* " + errBuf.toString());
			channel.cleanupBeforeExit();
			return(false);
		    }
		}
	    }
	    // Channels must be loaded in order from 0 to nChannels - 1. Index 0 allocates storage,
	    // clears the header text and makes the dialog show again.
	    if (chIndex == 0)
	    {
		_channelStorage.allocStorage(nChannels);
		_channelStorage.setHeader("");
		_allChannelsAreTheSame = false;
	    }
	    _channelStorage.setIndividualNScans(
		chIndex, channel.getScanCount());
	    _channelStorage.setIndividualStartTime(
		chIndex, channel.getStartTimeMsec());
	    _channelStorage.setIndividualStationID(
		chIndex, channel.getStationID());
	    // A non-positive rate is taken as seconds per sample. For example, -10 is stored as 0.1
	    // samples per second.
	    if (channel.getSamplerate() > 0)
		_channelStorage.setIndividualSPS(
		    chIndex, channel.getSamplerate());
	    else
		_channelStorage.setIndividualSPS(
		    chIndex, 1.0 / (double)(-channel.getSamplerate()));
	    // An empty channel ID becomes a 1-based label, so index 2 becomes "Ch 3".
	    if (channel.getChannelID().length() == 0)
	    {
		_channelStorage.setChannelID(
		    chIndex, "Ch " + (chIndex + 1));
	    }
	    else
		_channelStorage.setChannelID(
		    chIndex, channel.getChannelID());
	    // Once the dialog reports that all channels are the same, later channels skip both the
	    // config lookup and the dialog and reuse the current field values.
	    if (!_allChannelsAreTheSame)
	    {
		//*********************************************************************
		// Get full scale bits and volts and sensitivity from
		// config or use defaults. The user can change them in dialog
		//*********************************************************************
		_fullScaleADC = _cfg.getInt(
		    "FULLSCALEADC" + chIndex, _fullScaleADC);
		_fullScaleVolts = _cfg.getDouble(
		    "FULLSCALEVOLTS" + chIndex, _fullScaleVolts);
		_sensitivity = _cfg.getDouble(
		    "SENSITIVITY" + chIndex, _sensitivity);

		// The dialog is modal, so setVisible blocks until it closes. The fields saved to config
		// below are whatever they hold after that.
		FileViewerSensitivityDlg dlg =
		    new FileViewerSensitivityDlg(
			this, this,
			_channelStorage.getChannelID(chIndex));
		dlg.setModal(true);
		dlg.setVisible(true);
		_cfg.setValue("FULLSCALEADC" + chIndex,
		    "" + _fullScaleADC);
		_cfg.setValue("FULLSCALEVOLTS" + chIndex,
		    "" + _fullScaleVolts);
		_cfg.setValue("SENSITIVITY" + chIndex,
		    "" + _sensitivity);
		_allChannelsAreTheSame = dlg.allChannelsSame();
	    }
	    _channelStorage.setBitWeights(
		chIndex, _fullScaleADC, _fullScaleVolts, _sensitivity);
	    int npts = channel.getScanCount();
	    // Counts are converted to millivolts. With 2.5 V and 8388608 counts, one count is 2500 /
	    // 8388608, about 0.000298 mV. Sensitivity is not applied to the samples.
	    double mv_per_volt = (_fullScaleVolts * 1000.);
	    double mv_per_bit = mv_per_volt / (double)_fullScaleADC;
	    for (int j = 0; j < npts; j++)
	    {
		_channelStorage.setData(
		    chIndex, j, (double)channel.getMData(j) * mv_per_bit);
	    }
	    // Only after the last channel are the times checked and the titles built for every
	    // channel, since they need all channels loaded.
	    if (chIndex == nChannels - 1)
	    {
		if (!_channelStorage.checkAggregateChannelTimes())
		{
		    GUI.error("* Channels do not share overlapping data times");
		    channel.cleanupBeforeExit();
		    return(false);
		}
		for (int j = 0; j < nChannels; j++)
		{
		    _channelStorage.setTitle(
			j,
			Language.translate("Station ID:") + " " +
			_channelStorage.getIndividualStationID(j) + "  " +
			Language.translate("Channel") + " " +
			(j+1) + ": " +
			_channelStorage.getChannelID(j) + " " +
			convertTime(
			    _channelStorage.getIndividualStartTime(j), false));
		}
	    }

	    //****************************************************************
	    // Pump info into the info area
	    //****************************************************************
	    String str = _channelStorage.getHeader();
	    // Separates this channel's block from the previous channel's block in the accumulated
	    // header.
	    if (chIndex != 0)
		str += "---\n\n";
	    str += "Station ID: " + channel.getStationID() + "\n";
	    str += "Location ID: " + channel.getLocationID() + "\n";
	    str += "Channel ID: " + channel.getChannelID() + "\n";
	    str += "Network Code: " + channel.getNetworkCode() + "\n";
	    str += "Start Time: " + Misc.itoa(channel.getMonth(), 2)
		+ "/" + Misc.itoa(channel.getDay(), 2) + "/" +
		+ channel.getYear() + " " +
		Misc.itoa(channel.getHour(), 2) + ":" +
		Misc.itoa(channel.getMinute(), 2) + ":" +
		Misc.itoa(channel.getSecond(), 2) + "\n";
	    str += "  Microseconds: " + channel.get100uSeconds()/10 + "\n";
	    if (channel.getSamplerate() > 0)
		str += "Sample rate: " +
		    _channelStorage.getIndividualSPS(chIndex) + "\n";
	    else
		str += "Sample rate: " +
		    Misc.places(_channelStorage.getIndividualSPS(chIndex),
			2) + "\n";
	    str += "Time correction: " + channel.getTimeCorrection() + "\n";
	    str += "Time quality: " + channel.getTimingQuality() + "\n";
	    str += "Encoding format: " + channel.getEncodingFormat() + "\n";
	    str += "Word order: " + channel.getWordOrder() + "\n";
	    str += "Data record length: " + channel.getDataRecordLength() + "\n";
	    str += "\n";
	    // The summary is written once, after the last channel, as rows of up to three channels.
	    if (chIndex == nChannels - 1) // pump channel info
	    {
		for (int j = 0; j < _channelStorage.getChannels(); j+=3)
		{
		    int jsave = j;
		    int col = 1;
		    ChannelInfoBuf ch_buf = new ChannelInfoBuf();
		    ch_buf.append("Ch");
		    ChannelInfoBuf rms_buf = new ChannelInfoBuf();
		    rms_buf.append("  Peak-to-peak:");
		    int nch = 0;
		    for (nch = 0; nch < 3 && jsave < _channelStorage.getChannels();
			    nch++,jsave++)
		    {
			// Column col starts at 2 + 16 * col: 18, 34 and 50. IDs go 4 to the right of that, at
			// 22, 38 and 54. The peak-to-peak values end at 28, 44 and 60.
			int beg = 2 + 16 * col++;
			int end = beg + 10;
			ch_buf.padTo(beg + 4);
			ch_buf.append("" + _channelStorage.getChannelID(jsave));
			DataSet ds = new DataSet(_channelStorage.getData(jsave));
			// Stored data is in millivolts, so dividing by 1000 gives volts with six decimals.
			rms_buf.rightJustify(
			    Misc.places((ds.maxPeak() - ds.minPeak())/1000.,6)
			    + "V", end);
		    }
		    str += ch_buf.toString()+"\n";
		    str += rms_buf.toString()+"\n";
		    str += "\n";
		}
		str += "\n";
	    }
	    _channelStorage.setHeader(str);

	    channel.cleanupBeforeExit();
	    return(true);
	}
	catch (IOException e)
	{
	    // Any failure returns false and can leave storage partly filled from earlier channels.
	    GUI.error(
		Language.translate("*** Can't process input file"));
	    return(false);
	}
    }

    boolean loadSACData(
	String filename,
	int chIndex,
	int nChannels)
    {
	SACChannelHolder channel = new SACChannelHolder();
	// A failed read aborts this channel. Storage allocated by an earlier index-0 call is kept.
	if (!channel.readFile(filename))
	{
	    GUI.error(
		Language.translate("*** Can't process input file"));
	    channel.cleanupBeforeExit();
	    return(false);
	}
	//
	// Scale and copy data into storage channels
	//
	if (chIndex == 0)
	{
	    _channelStorage.allocStorage(nChannels);
	    _channelStorage.setHeader("");
	    _allChannelsAreTheSame = false;
	}
	_channelStorage.setIndividualNScans(
	    chIndex, channel.getScanCount());
	_channelStorage.setIndividualStartTime(
	    chIndex, channel.getTime());
	_channelStorage.setIndividualStationID(
	    chIndex, channel.getStationName());
	_channelStorage.setIndividualSPS(
	    chIndex, channel.getSPS());
	if (channel.getChannelName().length() == 0)
	{
	    _channelStorage.setChannelID(
		chIndex, "Ch " + (chIndex + 1));
	}
	else
	    _channelStorage.setChannelID(
		chIndex, channel.getChannelName());
	if (!_allChannelsAreTheSame)
	{
	    //*********************************************************************
	    // Get full scale bits and volts and sensitivity from
	    // config or use defaults. The user can change them in dialog
	    //*********************************************************************
	    _fullScaleADC = _cfg.getInt(
		"FULLSCALEADC" + chIndex, _fullScaleADC);
	    _fullScaleVolts = _cfg.getDouble(
		"FULLSCALEVOLTS" + chIndex, _fullScaleVolts);
	    _sensitivity = _cfg.getDouble(
		"SENSITIVITY" + chIndex, _sensitivity);

	    FileViewerSensitivityDlg dlg =
		new FileViewerSensitivityDlg(
		    this, this,
		    _channelStorage.getChannelID(chIndex));
	    dlg.setModal(true);
	    dlg.setVisible(true);
	    _cfg.setValue("FULLSCALEADC" + chIndex,
		"" + _fullScaleADC);
	    _cfg.setValue("FULLSCALEVOLTS" + chIndex,
		"" + _fullScaleVolts);
	    _cfg.setValue("SENSITIVITY" + chIndex,
		"" + _sensitivity);
	    _allChannelsAreTheSame = dlg.allChannelsSame();
	}
	_channelStorage.setBitWeights(
	    chIndex, _fullScaleADC, _fullScaleVolts, _sensitivity);

	int npts = channel.getScanCount();
	// Same counts-to-millivolts factor as the MiniSeed loader.
	double mv_per_dspt = (_fullScaleVolts * 1000.) / (double)_fullScaleADC;
	for (int j = 0; j < npts; j++)
	{
	    _channelStorage.setData(
		chIndex, j, (double)channel.getSample(j) * mv_per_dspt);
	}
	if (chIndex == nChannels - 1)
	{
	    if (!_channelStorage.checkAggregateChannelTimes())
	    {
		GUI.error("* Channels do not share overlapping data times");
		channel.cleanupBeforeExit();
		return(false);
	    }
	    for (int j = 0; j < nChannels; j++)
	    {
		_channelStorage.setTitle(
		    j,
		    Language.translate("Station ID:") + " " +
		    _channelStorage.getIndividualStationID(j) + "  " +
		    Language.translate("Channel") + " " +
		    (j+1) + ": " +
		    _channelStorage.getChannelID(j) + " " +
		    convertTime(
			_channelStorage.getIndividualStartTime(j), false));
	    }
	}

	//****************************************************************
	// Pump info into the info area
	//****************************************************************
	String str = _channelStorage.getHeader();
	if (chIndex != 0)
	    str += "---\n\n";
	str += "Station ID: " + channel.getStationName() + "\n";
	str += "Station SN: " + channel.getStationSN() + "\n";
	// Keeps only the serial number of the last SAC channel loaded.
	_stationSN = "" + channel.getStationSN();
	str += "Network Code: " + channel.getNetworkCode() + "\n";
	str += "Instrument Type: " + channel.getInstrumentType() + "\n";
	str += "Channel ID: " + channel.getChannelName() + "\n";
	str += "Channel Number: " + channel.getChannelNumber() + "\n";
	str += "Channel SN: " + channel.getChannelSN() + "\n";
	str += "Channel Type: " + channel.getChannelType() + "\n";
	str += "Sample Count: " + channel.getScanCount() + "\n";
	str += "Sample rate: " + channel.getSPS() + "\n";
	str += "Latitude: " + channel.getLatitude() + "\n";
	str += "Longitude: " + channel.getLongitude() + "\n";
	str += "Depth: " + channel.getDepth() + "\n";
	str += "Incident: " + channel.getIncident() + "\n";
	str += "Azimuth: " + channel.getAzimuth() + "\n";
	str += "Channel Natural Frequency: " +
	    channel.getChannelNaturalFreq() + "\n";
	str += "Channel Damping: " +
	    channel.getChannelDamping() + "\n";
	str += "Channel Bit Weight: " +
	    channel.getChannelBitWt() + "\n";
	str += "Start Time: " +
	    (new GMTCalendar(channel.getTime())).toString() + "\n";
	str += "Left Hand Rule: " + channel.getLeftHandRule() + "\n";
	str += "Time: " +
	    (new GMTCalendar(channel.getTime())).toString() + "\n";
	str += "\n";
	if (chIndex == nChannels - 1) // pump channel info
	{
	    // Three channels per row, using the same column layout as the MiniSeed summary.
	    for (int j = 0; j < _channelStorage.getChannels(); j+=3)
	    {
		int jsave = j;
		int col = 1;
		ChannelInfoBuf ch_buf = new ChannelInfoBuf();
		ch_buf.append("Ch");
		ChannelInfoBuf rms_buf = new ChannelInfoBuf();
		rms_buf.append("  Peak-to-peak:");
		int nch = 0;
		for (nch = 0; nch < 3 && jsave < _channelStorage.getChannels();
			nch++,jsave++)
		{
		    int beg = 2 + 16 * col++;
		    int end = beg + 10;
		    ch_buf.padTo(beg + 4);
		    ch_buf.append("" + _channelStorage.getChannelID(jsave));
		    DataSet ds = new DataSet(_channelStorage.getData(jsave));
		    rms_buf.rightJustify(
			Misc.places((ds.maxPeak() - ds.minPeak())/1000.,6)
			+ "V", end);
		}
		str += ch_buf.toString()+"\n";
		str += rms_buf.toString()+"\n";
		str += "\n";
	    }
	    str += "\n";
	}
	_channelStorage.setHeader(str);
	channel.cleanupBeforeExit();
	return(true);
    }
}
