package kmi.smarts.smartsviewer;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import javax.swing.JFrame;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.seismic.MSMDataHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/*
 * Loads channel data into storage from MSM, ASCII and event files.
 */

public class FileViewerFrame extends JFrame
{

    LabeledChoiceField unitsSelect = new LabeledChoiceField();
    ChannelStorage _channelStorage = null;
    ConfigFile _cfg = null;
    /**
     * 0x800000 is 8388608 counts. It is only the starting value; the config file or the
     * sensitivity dialog replaces it per channel.
     */
    int _fullScaleADC = 0x800000;
    /**
     * These defaults are read after the modal dialogs close, so whatever a dialog leaves in them
     * is used and saved to config.
     */
    int _asciiSampleRate = 200;
    boolean _skipTheTimeChannel = false;
    int _asciiChannelCount = 4;
    double _fullScaleVolts = 2.5;
    double _sensitivity = 1.25;
    boolean _allChannelsAreTheSame = false;

    /**
     * Builds one header line in fixed columns, so channels line up under each other.
     */
    class ChannelInfoBuf
    {
        StringBuffer _buf = new StringBuffer();
        
        public void append(String s)
        {
            _buf.append(s);
        }

        /**
         * Pads to a total length of numSpaces, not by numSpaces. A buffer already that long is
         * left unchanged.
         */
        public void padTo(int numSpaces)
        {
            while (_buf.length() < numSpaces) _buf.append(' ');
        }
        
        /**
         * Makes s end at column maxLen. With length 15, s "0.5V" and maxLen 28, it pads to 24 and
         * then appends. If the buffer is already past maxLen minus s's length, s just follows it.
         */
        public void rightJustify(String s, int maxLen)
        {
            padTo(maxLen-s.length());
            _buf.append(s);
        }

        public String toString()
        {
            return _buf.toString();
        }
    }
    
    /**
     * Returns false if the MSM file can't be read or its first 100 lines can't be reread for the
     * header.
     */
    boolean loadMSMData(String filename)
    {
        MSMDataHolder holder = new MSMDataHolder();

        if ( holder.readFile(filename) )
        {
            _channelStorage.allocStorage(holder.chcount);
            _channelStorage._nChannels = holder.chcount;
            _channelStorage.setHeader("");

            for (int ic=0; ic<holder.chcount; ic++)
            {
                _channelStorage.setIndividualNScans(ic, holder.smplcnt);
                _channelStorage.setIndividualStationID(ic, holder.recorderName);
                _channelStorage.setIndividualSPS(ic, holder.spsfromfile);
                _channelStorage.setIndividualStationID(ic, holder.recorderName);
                _channelStorage.setChannelID(ic, "C" + (ic+1));
                
                // Once the user marks all channels as the same, later channels reuse the values
                // left in the fields without prompting. In this method the flag is not reset, so
                // it carries over from earlier loads.
                if (!_allChannelsAreTheSame)
                {
                    // Keys carry the channel index, for example FULLSCALEADC0. A missing key falls
                    // back to the previous channel's value.
                    _fullScaleADC   = _cfg.getInt(("FULLSCALEADC"+ic), _fullScaleADC);
                    _fullScaleVolts = _cfg.getDouble(("FULLSCALEVOLTS"+ic), _fullScaleVolts);
                    _sensitivity    = _cfg.getDouble(("SENSITIVITY"+ic), _sensitivity);
                                     
                    FileViewerSensitivityDlg fvs = new FileViewerSensitivityDlg(this, this, _channelStorage.getChannelID(ic));
                    // Modal, so setVisible blocks until the dialog closes and the fields hold the
                    // user's choices.
                    fvs.setModal(true);
                    fvs.setVisible(true);                
                                
                    _cfg.setValue(("FULLSCALEADC"+ic), ""+_fullScaleADC);
                    _cfg.setValue(("FULLSCALEVOLTS"+ic), ""+_fullScaleVolts);
                    _cfg.setValue(("SENSITIVITY"+ic), ""+_sensitivity);
                    _allChannelsAreTheSame = fvs.allChannelsSame();
                }
                
                _channelStorage.setBitWeights(ic, _fullScaleADC, _fullScaleVolts, _sensitivity);
                
                for (int is=0; is<holder.smplcnt; is++)
                {
                    _channelStorage.setData(ic, is, holder.datas[ic][is]);              
                }
            }
            
            for (int ic = 0; ic< _channelStorage._nChannels; ++ic)
            {
                String stationIDStr = Language.translate("Station ID:");
                String channelLabel = Language.translate("Channel");
                
                _channelStorage.setTitle(ic,(stationIDStr + " "+ _channelStorage.getIndividualStationID(ic)+ "  "+channelLabel+ " " + (ic+1) + " "+ holder.recstart));
            }
            
            // Combo order is 0 Counts, 1 Volts, 2 g, 3 cm/sec^2, 4 Gal. Any other unit leaves the
            // selection unchanged.
            if (holder.unitsfromfile.equals("Counts"))
                unitsSelect.getComboBox().setSelectedIndex(0);
            else if (holder.unitsfromfile.equals("Volts"))
                unitsSelect.getComboBox().setSelectedIndex(1);
            else if (holder.unitsfromfile.equals("Gal"))
                unitsSelect.getComboBox().setSelectedIndex(4);
            else if (holder.unitsfromfile.equals("g"))
                unitsSelect.getComboBox().setSelectedIndex(2);
            else if (holder.unitsfromfile.equals("cm/sec^2"))
                unitsSelect.getComboBox().setSelectedIndex(3);
            
            try
            {
                BufferedReader reader = new BufferedReader(new FileReader(filename));
                String ts = "";
                String line = "";
                
                for (int nl = 0; nl < 100; nl++)
                {
                    line = reader.readLine(); ts += line + '\n';
                }
                _channelStorage.setHeader(ts);
                reader.close();
            }
            catch (IOException e)
            {
                // Channel data is already stored when this fails.
                UserMsg.log("failed to read/write header");
                return false;
            }
            
            holder.cleanup();
            return true;
        }
        else
        {
            holder.cleanup();
            return false;
        }
    }
        
    /**
     * Reads whitespace-separated columns, one scan per line. Blank lines and lines starting with ;
     * or # are skipped in both passes.
     */
    boolean loadASCIIData(String filename)
    {        
        FileViewerASCIIDlg fd = new FileViewerASCIIDlg(this, this);
        fd.setModal(true);
        fd.setVisible(true);
        
        // The rate must be positive because it is a divisor in the duration and the minimum line
        // count.
        if (_asciiSampleRate <= 0)
        {
            GUI.error(Language.translate("*** Invalid sampling rate"));
            return false;
        }
        else
            _cfg.setValue("ASCIISAMPLERATE", ""+_asciiSampleRate);

        _cfg.setValue("ASCIISKIPTIMECHANNEL", ""+_skipTheTimeChannel);
        
        // Zero channels passes this check; only negative counts are rejected.
        if (_asciiChannelCount < 0)
        {
            GUI.error(Language.translate("*** Invalid channel count"));
            return false;
        }
        else
            _cfg.setValue("ASCIICHANNELCOUNT", ""+_asciiChannelCount);
        
        try
        {
            // First pass - check the contents, count the lines, and make sure all lines
            // have the same number of columns
            
            int nlines = 0;     // # of data lines
            int ncomments = 0;  // # of comment lines (lines beginning with ; or #)
            int ncolumns = 0;
            
            BufferedReader reader = new BufferedReader(new FileReader(filename));
            
            while (true)
            {
                String line = reader.readLine();
                if (line == null) break;
                
                line = line.trim();
                
                if (line.length() <= 0) continue;
                
                if (line.startsWith(";") || line.startsWith("#"))
                {
                    ++ncomments;
                    continue;
                }
                
                StringTokenizer tok2 = new StringTokenizer(line);
                
                // The first data line fixes the column count. Three channels plus a skipped time
                // column need 4 columns.
                if (nlines == 0)
                {
                    ncolumns = tok2.countTokens();
                    int minRequired = _asciiChannelCount;
                    if (_skipTheTimeChannel) minRequired++;
                    if (minRequired > ncolumns)
                    {
                        GUI.error(Language.translate("*** Input file does not have enough data columns"));
                        return false;
                    }
                }
                
                if (ncolumns != tok2.countTokens())
                {
                    // The line number counts data and comment lines but not blank ones.
                    GUI.error(Language.translate("*** Wrong number of data columns at line ") + (nlines+ncomments+1));
                    // Stops counting here, so nlines covers only the lines before the mismatch.
                    break;
                }
                
                ++nlines;
            }
            
            // At least one second of data is needed, for example 200 lines at 200 samples per
            // second.
            if (nlines < _asciiSampleRate)
            {
                GUI.error(Language.translate("*** Not enough lines in the file to proceed"));
                return false;
            }
            
            reader.close();
            
            // OK, we seem to have the data.  Now allocate storage, read in the data, and generate a header
            
            _channelStorage.allocStorage(_asciiChannelCount);
            
            // Reset so the first channel of every ASCII load always prompts.
            _allChannelsAreTheSame = false; // prompt the user
            
            for (int ic = 0; ic<_asciiChannelCount; ++ic)
            {
                _channelStorage.setChannelID(ic, "Ch"+(ic+1));
                String channel = Language.translate("Channel");
                _channelStorage.setTitle(ic,(channel + " " + (ic+1) + ": "+ _channelStorage.getChannelID(ic)));
                
                if (!_allChannelsAreTheSame)
                {
                    _fullScaleADC   = _cfg.getInt(("FULLSCALEADC" + ic), _fullScaleADC);
                    _fullScaleVolts = _cfg.getDouble(("FULLSCALEVOLTS" + ic), _fullScaleVolts);
                    _sensitivity    = _cfg.getDouble(("SENSITIVITY"+ic), _sensitivity);
                                     
                    FileViewerSensitivityDlg fvs = new FileViewerSensitivityDlg(this, this, _channelStorage.getChannelID(ic));
                    fvs.setModal(true);
                    fvs.setVisible(true);                
                                
                    _cfg.setValue(("FULLSCALEADC"+ic), ""+_fullScaleADC);
                    _cfg.setValue(("FULLSCALEVOLTS"+ic), ""+_fullScaleVolts);
                    _cfg.setValue(("SENSITIVITY"+ic), ""+_sensitivity);
                    _allChannelsAreTheSame = fvs.allChannelsSame();
                }
                
                _channelStorage.setBitWeights(ic, _fullScaleADC, _fullScaleVolts, _sensitivity);
                   
                _channelStorage.setIndividualSPS(ic, _asciiSampleRate);
                _channelStorage.setIndividualNScans(ic, nlines);
                _channelStorage.setIndividualStartTime(ic, 0L);
            }
            
            // The second pass must skip exactly the lines the first pass skipped so dataIndex
            // matches the scan numbers. Columns past the channel count are ignored.
            reader = new BufferedReader(new FileReader(filename));
            int dataIndex = 0;
            
            while (true)
            {
                String line = reader.readLine();  if (line == null) break;
                line = line.trim();               if (line.length() <= 0 || line.startsWith(";") || line.startsWith("#")) continue;
                
                StringTokenizer tok = new StringTokenizer(line);
                
                if (_skipTheTimeChannel)
                    tok.nextToken(); // skip the time column
                
                for (int ic=0; ic<_asciiChannelCount; ++ic)
                {
                    // Full scale times 1000 over full-scale counts. With 2.5 and 8388608 that is
                    // 2500/8388608, about 0.000298 per input unit. The header divides by 1000
                    // again to print volts.
                    double value = _channelStorage.getFullScale(ic) * 1000.0 / _channelStorage.getFullScaleADC(ic);
                    _channelStorage.setData(ic, dataIndex, value * Misc.atod(tok.nextToken()));
                }
                
                ++dataIndex;
            }
            
            reader.close();
            
            String h = "";
            
            // build the header
            h += "" + "Sample rate: " + _asciiSampleRate + '\n';
            // Integer division, so 1099 lines at 200 samples per second show 5 seconds.
            h += "Duration: " + (nlines / _asciiSampleRate) + " seconds, " + nlines + " scans\n";
            h += '\n';
            
            // Three channels per header row.
            for (int icf=0; icf<_asciiChannelCount; icf +=3)
            {
                int ic = icf;
                
                ChannelInfoBuf hchan = new ChannelInfoBuf();
                hchan.append("Ch");
                
                ChannelInfoBuf hpp = new ChannelInfoBuf();
                hpp.append("  Peak-to-peak:");
                
                for (int nic=0; nic<3 && ic<_asciiChannelCount; ++nic, ++ic)
                {
                    // Gives 18, 34 and 50. IDs start at columns 22, 38 and 54, and peak-to-peak
                    // values end at 28, 44 and 60.
                    int fmax = 2+16*(nic+1);
                    int fwid = 10;
                    
                    hchan.padTo(fmax+4);
                    hchan.append(""+_channelStorage.getChannelID(ic));

                    DataSet dsj = new DataSet(_channelStorage.getData(ic));
                    hpp.rightJustify((Misc.places((dsj.maxPeak()-dsj.minPeak())/1000.0,6))+"V", fmax+fwid);
                }
                
                h += hchan.toString() + '\n';
                h += hpp.toString() + '\n';
                h += '\n';
            }
            
            
            h += '\n';
            
            _channelStorage.setHeader(h);
        }
        catch (IOException e)
        {
            GUI.error(Language.translate("*** Can't process input file"));
            return false;
        }
        
        return true;
    }
    
    /**
     * Loads an event file through GenericEvent. The storage is sized from the used channel count
     * before the time series is read.
     */
    boolean loadEvtData(String filename)
    {
        try
        {
            GenericEvent event = new GenericEvent();            
                
            if (event.loadFromFile(filename))
            {
                StringBuffer complaints = new StringBuffer();
                
                _channelStorage.allocStorage(event.getUsedChannels());
             
                if ( !event.readTimeSeriesFromFile(filename, complaints) )
                {
                    GUI.error("* " + complaints.toString());
                    event.cleanupBeforeExit();
                    return false;
                }
                
                // Complaints with a successful read are only a warning, and loading continues.
                if (complaints.length() > 0)
                {
                    GUI.warning("Frame-header consistency checks suggest problems with this file.\nUse KWTC to check file.\n\n" + complaints.toString());
                }
                
                int scanCount = event.getScanCount();
                int nCh = _channelStorage.getChannels();
                
                for (int ic=0; ic<nCh; ++ic)
                {
                    _channelStorage.setIndividualNScans(ic, scanCount);
                    // channelIndex(ic) minus one indexes getChannelID. The fallback label shows
                    // the unadjusted index.
                    if (event.getChannelID(event.channelIndex(ic)-1).length() == 0)
                        _channelStorage.setChannelID(ic, "Ch " + event.channelIndex(ic));
                    else
                        _channelStorage.setChannelID(ic, event.getChannelID(event.channelIndex(ic)-1));
                    String station = Language.translate("Station ID:");
                    String channel = Language.translate("Channel");
                    _channelStorage.setTitle(ic, station + " " + event.getStationID() + "  " + channel + " " + (ic+1) + ": " + _channelStorage.getChannelID(ic) + "  " + convertTime(event.getStartTime(), false));
                    _channelStorage.setBitWeights(ic, event.getFullScaleADC(ic), event.getFullScale(ic), event.getSensitivity(ic));
                    
                    for (int is=0; is<scanCount; ++is)
                    {
                        _channelStorage.setData(ic, is, event.getEvtData(ic,is));
                    }
                    
                    _channelStorage.setIndividualStartTime(ic, event.getStartTime());
                    _channelStorage.setIndividualSPS(ic, event.getSampleRate());
                }
                
                buildEvtHeader(filename, event);
            }
            
            // Runs whether or not loadFromFile succeeded.
            event.cleanupBeforeExit();
            
            return true;
            
        }
        catch (IOException e)
        {
            GUI.error(Language.translate("*** Can't process input file"));
            return false;
        }
    }    
};
