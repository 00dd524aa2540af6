package kmi.smarts.smartsviewer;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.seismic.MatLabDataHolder;
import kmi.seismic.MatLabL5DataHolder;
import kmi.seismic.SEISANDataHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.Misc;

/**
 * Loads SEISAN or MatLab files into the channel storage. Each loader scales the samples to
 * millivolts, sets per-channel titles and builds a text header that ends with a peak-to-peak
 * summary.
 */
public class FileViewerFrame extends JFrame {

  ChannelStorage _channelStorage                = null;
  ConfigFile     _cfg                           = null;
  int            _fullScaleADC                  = 8388608;
  double         _fullScaleVolts                = 2.5;   
  double         _sensitivity                   = 1.25; 
  boolean        _allChannelsAreTheSame         = false;

  // Text line builder for the fixed-column channel summary in the header
  class ChannelInfoBuf {
    StringBuffer _buf = new StringBuffer();

    public void append(String s) {
      _buf.append(s);
    }

    /**
     * Does nothing if the buffer is already at or past pos.
     */
    public void padTo(int pos) {
      while(_buf.length() < pos) _buf.append(' ');
    }

    /**
     * If the text already reaches or passes endPos, nothing is padded and s is simply appended.
     * Long values therefore push later columns right rather than being cut.
     */
    public void rightJustify(String s, int endPos) {
      padTo(endPos - s.length());
      _buf.append(s);
    }

    public String toString() {
      return _buf.toString();
    }
  }
  
  // SEISAN (DataHolder)
  boolean loadSEISANData(String fileName) {
    SEISANDataHolder  psd = new SEISANDataHolder();
    
    // On failure this returns before storage is touched, so any previously loaded channels stay as
    // they were.
    if(!psd.loadStyle(FileUtil.getResourceFile(this.getClass().getResourceAsStream("seisan.cfg"), "seisan.cfg"))) {
      GUI.error("*** " + psd.error());
      return false;
    }
    
    // The storage is only reallocated after a successful read. A failed read leaves the earlier
    // data and header in place.
    if(psd.readFile(fileName)) {
      _channelStorage.allocStorage(psd.getChannelCount());
      _channelStorage.setHeader("");
      // Reset on every load so a choice made for an earlier file never suppresses the prompts for
      // this one.
      _allChannelsAreTheSame = false;
      
      // Copy and adjust the data in each channel
      for(int c=0;c<psd.getChannelCount();c++) {
        _channelStorage.setIndividualNScans(c, psd.getScanCount());
        _channelStorage.setIndividualStartTime(c, psd.getTime());
        _channelStorage.setIndividualStationID(c, psd.getStationName());
        _channelStorage.setIndividualSPS(c, psd.getSPS());
        
        // An empty channel name gets a 1-based placeholder, for example "Ch 3" for index 2.
        if(psd.getChannelName(c).length() == 0) _channelStorage.setChannelID(c, "Ch " + (c + 1));
        else  _channelStorage.setChannelID(c, psd.getChannelName(c));
        
        // Ask for each channel until the user says all channels are the same; then reuse the last values
        if(!_allChannelsAreTheSame) {
          // Keys are per channel index, and the defaults are the previous channel's values still
          // in the fields, so a channel with no saved entry starts from the last channel's
          // settings.
          _fullScaleADC = _cfg.getInt("FULLSCALEADC" + c, _fullScaleADC);
          _fullScaleVolts = _cfg.getDouble("FULLSCALEVOLTS" + c, _fullScaleVolts);
          _sensitivity = _cfg.getDouble("SENSITIVITY" + c, _sensitivity);      
          
          FileViewerSensitivityDlg dlg = new FileViewerSensitivityDlg(this, this, _channelStorage.getChannelID(c));
          // Modal must be set before setVisible so the call blocks until the dialog closes. The
          // values saved below are whatever the fields hold by then.
          dlg.setModal(true); 
          dlg.setVisible(true);
          
          _cfg.setValue("FULLSCALEADC" + c, "" + _fullScaleADC);
          _cfg.setValue("FULLSCALEVOLTS" + c, "" + _fullScaleVolts);
          _cfg.setValue("SENSITIVITY" + c, "" + _sensitivity);          
          
          // Once this is true, later channels skip the prompt and reuse the current field values,
          // and their own config keys are left unchanged.
          _allChannelsAreTheSame = dlg.allChannelsSame();
        }  
        _channelStorage.setBitWeights(c, _fullScaleADC, _fullScaleVolts, _sensitivity);  
  
        int n = psd.getScanCount();
        // Converts raw counts to millivolts. With the defaults, 2.5 * 1000 / 8388608 is about
        // 0.000298 mV per count, so a sample of 8388608 counts becomes 2500 mV.
        double scale = _fullScaleVolts * 1000 / (double)_fullScaleADC;
        for(int i=0;i<n;i++) _channelStorage.setData(c, i, psd.getSample(c, i) * scale);
        
        // Built after the channel ID and start time are stored, because the title reads them back
        // from the storage.
        String title = Language.translate("Station ID:") + " " + _channelStorage.getIndividualStationID(c) + "  " + Language.translate("Channel") + " " + (c + 1) + ": " + _channelStorage.getChannelID(c) + " " + convertTime(_channelStorage.getIndividualStartTime(c), false);
        _channelStorage.setTitle(c, title);
      }      
      
      // Create a header saying where the data came from
      String header = _channelStorage.getHeader();
      header += "Station ID: " + psd.getStationName() + "\n";
      header += "Start Time: " + (new GMTCalendar(psd.getTime())).toString() + "\n";
      header += "Sample Count: " + psd.getScanCount() + "\n";
      header += "Sample rate: " + psd.getSPS() + "\n"; 
      
      for(int c=0;c<psd.getChannelCount();c++) {
        header += "---\n\n";
        header += "Channel: " + (c + 1) + "\n";
        header += "Channel ID: " + psd.getChannelName(c) + "\n";
        header += "Comment: " + psd.getComment(c).trim() + "\n";
        header += "Latitude: " + psd.getLatitude(c) + "\n";
        header += "Longitude: " + psd.getLongitude(c) + "\n";
        header += "Depth: " + psd.getDepth(c) + "\n";
        header += "\n";
        
        // Peak-to-peak summary, three channels per row
        if(c == psd.getChannelCount() - 1) {
          for(int f=0;f<_channelStorage.getChannels();f+=3) {
            int ch = f;
            ChannelInfoBuf  line = new ChannelInfoBuf();
            line.append("Ch");
            ChannelInfoBuf  vLine = new ChannelInfoBuf();
            vLine.append("  Peak-to-peak:");
            for(int i=0;i<3 && ch < _channelStorage.getChannels();i++,ch++) {
              // Column starts are 18, 34 and 50. Each ID begins 4 characters later (22, 38, 54),
              // and each value ends 10 characters later (28, 44, 60).
              int str_pos = 2 + i * 16 + 16;
              int v_str_pos = str_pos + 10;
              line.padTo(str_pos + 4);
              line.append("" + _channelStorage.getChannelID(ch));
              DataSet ds = new DataSet(_channelStorage.getData(ch));
              // Channel data is held in millivolts, so dividing the peak-to-peak span by 1000
              // gives the volts shown with the "V" suffix.
              double vP = (ds.maxPeak() - ds.minPeak()) / 1000;
              vLine.rightJustify(Misc.places(vP, 6) + "V", v_str_pos);
            }
            header += line.toString() + "\n";
            header += vLine.toString() + "\n";
            header += "\n";
          }
            
          header += "\n";
        }
      }
            
      _channelStorage.setHeader(header);
          
      // The holder is cleaned up on both the success and the failure path.
      psd.cleanupBeforeExit();
      return true;
    }
    else {
      GUI.error(Language.translate("*** Can't process input file"));
      psd.cleanupBeforeExit();
      return false;
    }
  }
  
  // MatLab (DataHolder) Level 5 MAT file
  boolean loadMatlabLatData(String fileName) {
    MatLabL5DataHolder  md = new MatLabL5DataHolder();
    
    if(md.readFile(fileName)) {
      _channelStorage.allocStorage(md.getChannelCount());
      _channelStorage.setHeader("");
      
      // Copy and adjust the data in each channel
      for(int c=0;c<md.getChannelCount();c++) {
        _channelStorage.setIndividualNScans(c, md.getScanCount(c));
        _channelStorage.setIndividualStartTime(c, md.getStartTime());
        _channelStorage.setIndividualStationID(c, md.getStationCode(c));
        _channelStorage.setIndividualSPS(c, md.getSPS(c));
        
        if(md.getChannelName(c).length() == 0) _channelStorage.setChannelID(c, "Ch " + (c + 1));
        else  _channelStorage.setChannelID(c, md.getChannelName(c));

        // These values come from the file for every channel, so afterwards the fields hold the
        // last channel's values rather than the user's config.
        _fullScaleADC = md.getChannelFSADC(c);
        _fullScaleVolts = md.getChannelFSVolts(c);
        _sensitivity = md.getChannelSensitivity(c);    

        _channelStorage.setBitWeights(c, _fullScaleADC, _fullScaleVolts, _sensitivity);  
  
        int n = md.getScanCount(c);
        double scale = _fullScaleVolts * 1000 / (double)_fullScaleADC;
        for(int i=0;i<n;i++) _channelStorage.setData(c, i, md.getSample(c, i) * scale);
        
        String title = Language.translate("Station ID:") + " " + _channelStorage.getIndividualStationID(c) + "  " + Language.translate("Channel") + " " + (c + 1) + ": " + _channelStorage.getChannelID(c) + " " + convertTime(_channelStorage.getIndividualStartTime(c), false);
        _channelStorage.setTitle(c, title);
      }      

      // Create a header saying where the data came from
      String header = _channelStorage.getHeader();
      header += "Station ID: " + md.getStationName() + "\n";
      header += "Event ID: " + md.getEventId() + "\n";
      header += "Start Time: " + md.getStartTimeStr() + "\n";
      
      for(int c=0;c<md.getChannelCount();c++) {
        header += "---\n\n";
        header += "Channel: " + (c + 1) + "\n";
        // Station, network and location codes may be null, so those lines are written only when
        // present.
        if(md.getStationCode(c) != null)  header += "Station ID: " + md.getStationCode(c) + "\n";
        if(md.getNetworkCode(c) != null)  header += "Network Code: " + md.getNetworkCode(c) + "\n";
        header += "Channel ID: " + md.getChannelName(c) + "\n";
        if(md.getLocationCode(c) != null) header += "Location Code: " + md.getLocationCode(c) + "\n";
        header += "Full Scale: " + Misc.places(md.getChannelFSVolts(c), 3) + "\n";
        header += "Sensitivity: " + Misc.places(md.getChannelSensitivity(c), 3) + "\n";
        header += "Sample rate: " + md.getSPS(c) + "\n"; 
        header += "Gain: " + md.getChannelGain(c) + "\n";
        header += "\n";
        
        // Peak-to-peak summary, three channels per row
        if(c == md.getChannelCount() - 1) {
          for(int f=0;f<_channelStorage.getChannels();f+=3) {
            int ch = f;
            ChannelInfoBuf  line = new ChannelInfoBuf();
            line.append("Ch");
            ChannelInfoBuf  vLine = new ChannelInfoBuf();
            vLine.append("  Peak-to-peak:");
            for(int i=0;i<3 && ch < _channelStorage.getChannels();i++,ch++) {
              int str_pos = 2 + i * 16 + 16;
              int v_str_pos = str_pos + 10;
              line.padTo(str_pos + 4);
              line.append("" + _channelStorage.getChannelID(ch));
              DataSet ds = new DataSet(_channelStorage.getData(ch));
              double vP = (ds.maxPeak() - ds.minPeak()) / 1000;
              vLine.rightJustify(Misc.places(vP, 6) + "V", v_str_pos);
            }
            header += line.toString() + "\n";
            header += vLine.toString() + "\n";
            header += "\n";
          }
            
          header += "\n";
        }
      }
            
      _channelStorage.setHeader(header);
          
      md.cleanupBeforeExit();
      return true;
    }
    else {
      GUI.error(Language.translate("*** Can't process input file"));
      md.cleanupBeforeExit();
      return false;
    }
  }

  // MatLab (DataHolder) MAT file
  boolean loadMatlabMData(String fileName) {
    MatLabDataHolder  md = new MatLabDataHolder(false);
    
    if(md.readFile(fileName)) {
      _channelStorage.allocStorage(md.getChannelCount());
      _channelStorage.setHeader("");
      
      // Copy and adjust the data in each channel
      for(int c=0;c<md.getChannelCount();c++) {
        _channelStorage.setIndividualNScans(c, md.getScanCount(c));
        _channelStorage.setIndividualStartTime(c, md.getTime());
        _channelStorage.setIndividualStationID(c, md.getStationName());
        _channelStorage.setIndividualSPS(c, md.getSPS(c));
        // Unlike the other loaders, the channel name is stored as given, with no placeholder when
        // it is empty.
        _channelStorage.setChannelID(c, md.getChannelName(c));

        // Locals are used here, so this loader leaves the frame's full-scale and sensitivity
        // fields unchanged.
        double fsv = md.getChannelFSVolts(c);
        int fsa= md.getChannelFSADC(c);
        
        _channelStorage.setBitWeights(c, fsa, fsv, md.getChannelSensitivity(c));  
  
        int n = md.getScanCount(c);
        
        double scale = fsv * 1000 / (double)fsa;
        for(int i=0;i<n;i++) _channelStorage.setData(c, i, md.getSample(c, i) * scale);
        
        String title = Language.translate("Station ID:") + " " + _channelStorage.getIndividualStationID(c) + "  " + Language.translate("Channel") + " " + (c + 1) + ": " + _channelStorage.getChannelID(c) + " " + convertTime(_channelStorage.getIndividualStartTime(c), false);
        _channelStorage.setTitle(c, title);
      }      

      // Create a header saying where the data came from
      String header = _channelStorage.getHeader();
      header += "Station ID: " + md.getStationName() + "\n";
      header += "Start Time: " + (new GMTCalendar(md.getTime())).toString() + "\n";
      
      for(int c=0;c<md.getChannelCount();c++) {
        header += "---\n\n";
        header += "Channel: " + (c + 1) + "\n";
        header += "Channel ID: " + md.getChannelName(c) + "\n";
        header += "Sample rate: " + md.getSPS(c) + "\n"; 
        header += "Full scale: " + md.getChannelFSVolts(c) + "\n";
        header += "Sensitivity: " + md.getChannelSensitivity(c) + "\n";
        header += "Gain: " + md.getChannelGain(c) + "\n";
        header += "Sample count: " + md.getScanCount(c) + "\n";
        header += "\n";
        
        // Peak-to-peak summary, three channels per row
        if(c == md.getChannelCount() - 1) {
          for(int f=0;f<_channelStorage.getChannels();f+=3) {
            int ch = f;
            ChannelInfoBuf  line = new ChannelInfoBuf();
            line.append("Ch");
            ChannelInfoBuf  vLine = new ChannelInfoBuf();
            vLine.append("  Peak-to-peak:");
            for(int i=0;i<3 && ch < _channelStorage.getChannels();i++,ch++) {
              int str_pos = 2 + i * 16 + 16;
              int v_str_pos = str_pos + 10;
              line.padTo(str_pos + 4);
              line.append("" + _channelStorage.getChannelID(ch));
              DataSet ds = new DataSet(_channelStorage.getData(ch));
              double vP = (ds.maxPeak() - ds.minPeak()) / 1000;
              vLine.rightJustify(Misc.places(vP, 6) + "V", v_str_pos);
            }
            header += line.toString() + "\n";
            header += vLine.toString() + "\n";
            header += "\n";
          }
            
          header += "\n";
        }
      }
            
      _channelStorage.setHeader(header);
          
      md.cleanupBeforeExit();
      return true;
    }
    else {
      GUI.error(Language.translate("*** Can't process input file"));
      md.cleanupBeforeExit();
      return false;
    }
  }
}
