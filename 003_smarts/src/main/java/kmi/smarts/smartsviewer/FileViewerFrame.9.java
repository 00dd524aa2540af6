package kmi.smarts.smartsviewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.JFrame;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.StringCallback;

/**
 * Main viewer window. Calibration data and samples live in _channelStorage. _channelIndex picks
 * the channel used both for single-channel display and for every unit conversion in scaleAndLabel.
 */
public class FileViewerFrame extends JFrame {
    ChannelStorage _channelStorage = null;

    // ----------------------------------------------------------------------
    // Interface objects
    KGraphicPanel _kPanels[] = null;

    // Units for y-axis: 0 = counts, 1 = volts, 2 = sensor units, 3 = cm/s^2, 4 = gal
    int _units = 1; // Default for units on y-axis (volts)

    int _fullScaleADC = 8388608; // Default is 2^23.
    double _sensitivity = 1.25; // Default for sensitivity.
    boolean _multiCh = true; // Default for displaying multiple channels vs. single
    int _channelIndex = 0; // Default for channel to display when doing single channels.

    // ----------------------------------------------------------------------
    // Scales a raw value to the current y-axis units and appends the unit label.

    String scaleAndLabel(double rawCounts) {
        // Every case sets only a multiplier, so the conversion is purely linear with no offset.
        // That is why differences and RMS values can be passed through it as well as single
        // samples.
        double efactor = 1.;
        int nPlaces = 6;
        String units = "";

        // The calibration always comes from the channel at _channelIndex, not from wherever the
        // value came from. In multi-channel view that may be a different channel than the one
        // measured.
        switch (_units) {
        // Counts undo the volt scaling and spread full scale over the ADC range. With fullScale
        // 2.5 and fullScaleADC 8388608, a raw 1250 (1.25 V) gives 1250 * 1e-3 / 2.5 * 8388608 =
        // 4194304 cts. Shown with one decimal place.
        case 0:
            // Counts
            efactor = 1.E-3 / _channelStorage.getFullScale(_channelIndex)
                    * _channelStorage.getFullScaleADC(_channelIndex);
            units = "cts";
            nPlaces = 1;
            break;

        case 1:
            // Raw data is voltage x 10^-3; therefore multiply by 10^-3
            efactor = 1.E-3;
            units = "V";
            break;

        // For example, a raw 1250 with sensitivity 1.25 gives 1250 * 1e-3 / 1.25 = 1 g. A
        // sensitivity of 0 makes this case and the next two infinite.
        case 2:
            // Sensor units; raw data is sensor units x 10^-3
            efactor = 1.E-3 / _channelStorage.getSensitivity(_channelIndex);
            units = "g";
            break;

        // The same 1 g example gives 980.665 cm/s^2.
        case 3:
            // Sensor units times g in cm/s^2
            efactor = 1.E-3 / _channelStorage.getSensitivity(_channelIndex) * 980.665;
            units = "cm/s^2";
            break;

        // This uses the rounded 981 rather than 980.665, so the same 1 g gives 981 gal. Cases 3
        // and 4 differ by about 0.03%.
        case 4:
            // Sensor units times 981 cm/s^2, labelled as gal
            efactor = 1.E-3 / _channelStorage.getSensitivity(_channelIndex) * 981.;
            units = "gal";
            break;

        // An unknown unit code leaves the factor at 1, six places and no label, so the raw value
        // is shown unscaled.
        default:
            break;
        }

        return Misc.places(rawCounts * efactor, nPlaces) + units;
    }

    // ----------------------------------------------------------------------
    // Data values

    class ChannelStorage {
        /**
         * Per-channel storage held in parallel arrays, all indexed by channel number
         * 0.._nChannels-1. Nothing can be set before allocStorage has sized them.
         */
        private int _nChannels;
        /**
         * Each row stays null until setIndividualNScans allocates it for that channel.
         */
        private double _data[][] = null; // indexed by ch#, bsn
        private int _fullScaleADC[] = null; // display deltas in bits, and in this way also
        private double _fullScale[] = null; //      voltage-, sensor-, and mks-units
        private double _sensitivity[] = null;
        private String _title[] = null;
        private String _channelID[] = null;
        private String _individualStationID[] = null;
        private int _individualNScans[] = null;
        private double _individualSPS[] = null;
        private long _individualStartTime[] = null;
        private int _type[] = null;

        /**
         * Holds a prompt text until setHeader replaces it with the file's header.
         */
        private String _header = null;

        private final static int ACCELERATION = 0;
        private final static int VELOCITY = 1;
        private final static int DISPLACEMENT = 2;
        private final static int DRIFT = 3;

        /**
         * Starts with no channels. Every per-channel array stays null, so any per-channel call
         * before allocStorage throws NullPointerException.
         */
        ChannelStorage() {
            super();
            _nChannels = 0;
            _header = "A file must be opened first!";
        }

        /**
         * Replaces every array, dropping all previously loaded channels and settings. Data rows
         * must then be allocated one by one through setIndividualNScans.
         */
        public void allocStorage(int nChannels) {
            _nChannels = nChannels;

            _data = new double[_nChannels][];
            _fullScaleADC = new int[_nChannels];
            _fullScale = new double[_nChannels];
            _sensitivity = new double[_nChannels];
            _title = new String[_nChannels];
            _channelID = new String[_nChannels];
            _individualStationID = new String[_nChannels];
            _individualNScans = new int[_nChannels];
            _individualSPS = new double[_nChannels];
            _individualStartTime = new long[_nChannels];
            _type = new int[_nChannels];
        }

        // ------------------------------------------------------------------
        // Interrogation
        public boolean checkAggregateChannelTimes() {
            // Start keeps the latest channel start and end keeps the earliest channel end, giving
            // the overlap of all channels. With no channels, Long.MAX_VALUE - Long.MIN_VALUE wraps
            // to -1, so the method returns false.
            long aggregateStartTime = Long.MIN_VALUE, aggregateEndTime = Long.MAX_VALUE;
            double nms;
            long endTime;
            int newNScans, diff;
            double tmp[];

            // Established aggregate start and end times.
            for (int i = 0; i < _nChannels; ++i) {
                // Milliseconds per scan. For example, 100 SPS gives 10 ms.
                nms = 1000. / _individualSPS[i];
                if (aggregateStartTime < _individualStartTime[i])
                    aggregateStartTime = _individualStartTime[i];
                // For example, 1000 scans at 10 ms starting at t gives an end of t + 10000. The
                // product is truncated to whole milliseconds.
                endTime = _individualStartTime[i] + (long) (_individualNScans[i] * nms);
                if (aggregateEndTime > endTime)
                    aggregateEndTime = endTime;
            }

            // Less than one second of common data rejects the file as a whole. In that case no
            // channel has been altered yet.
            if ((aggregateEndTime - aggregateStartTime) < 1000) // I.e., shorter than 1 s.
                return false;

            // Now prune all channels to the aggregate time frame.
            for (int i = 0; i < _nChannels; ++i) {
                nms = 1000. / _individualSPS[i];
                // For example, a 9500 ms overlap at 10 ms per scan gives 950 scans. The cast
                // truncates, so a partial last scan is dropped.
                newNScans = (int) ((aggregateEndTime - aggregateStartTime) / nms);
                // Scans to skip at the front. For example, a channel starting 500 ms before the
                // aggregate start at 10 ms per scan skips 50.
                diff = (int) ((aggregateStartTime - _individualStartTime[i]) / nms);
                // Prune if needed
                if (diff > 0) {
                    // The copy reads indices diff..diff+newNScans-1 of the old row, which must all
                    // exist. When diff is 0 the old array is kept as is, so it can be longer than
                    // the count stored below. Readers must go by the scan count, not the array
                    // length.
                    tmp = new double[newNScans];
                    for (int j = 0; j < newNScans; ++j)
                        tmp[j] = _data[i][j + diff]; // step across # of scans in diff
                    _data[i] = tmp;
                    _individualStartTime[i] = aggregateStartTime;
                }

                // Limit the scan count to newNScans
                _individualNScans[i] = newNScans;
            }

            return true;
        }

        // ------------------------------------------------------------------
        // Manipulations
        public void setData(int ch, int i, double data) {
            // The row for ch must already exist via setIndividualNScans.
            _data[ch][i] = data;
        }

        /**
         * These three values drive the counts, sensor-unit and dB conversions for the channel.
         */
        public void setBitWeights(int ch, int fsADC, double fs, double sens) {
            _fullScaleADC[ch] = fsADC;
            _fullScale[ch] = fs;
            _sensitivity[ch] = sens;
        }

        public void setTitle(int ch, String title) {
            _title[ch] = title;
        }

        public void setHeader(String header) {
            _header = header;
        }

        public int getChannels() {
            return _nChannels;
        }

        // Also allocates the channel's data buffer.
        public void setIndividualNScans(int ch, int nScans) {
            // Any call allocates a new zeroed buffer, so samples already stored for this channel
            // are lost. Call this before setData for the channel.
            _individualNScans[ch] = nScans;
            _data[ch] = new double[nScans];
        }

        public void setIndividualSPS(int ch, double SPS) {
            _individualSPS[ch] = SPS;
        }

        public void setIndividualStartTime(int ch, long startTime) {
            _individualStartTime[ch] = startTime;
        }

        public void setChannelType(int ch, int type) {
            _type[ch] = type;
        }

        public double[] getData(int ch) {
            // Returns the stored array itself, so writes by the caller change the channel data.
            return _data[ch];
        }

        public void setChannelID(int ch, String id) {
            _channelID[ch] = id;
        }

        public String getChannelID(int ch) {
            return _channelID[ch];
        }

        public void setIndividualStationID(int ch, String stationID) {
            _individualStationID[ch] = stationID;
        }

        public String getIndividualStationID(int ch) {
            return _individualStationID[ch];
        }

        double getFullScale(int ch) {
            return _fullScale[ch];
        }

        double getFullScaleADC(int ch) {
            return _fullScaleADC[ch];
        }

        double getSensitivity(int ch) {
            return _sensitivity[ch];
        }

        String getTitle(int ch) {
            return _title[ch];
        }

        int getIndividualNScans(int ch) {
            return _individualNScans[ch];
        }

        double getIndividualSPS(int ch) {
            return _individualSPS[ch];
        }

        long getIndividualStartTime(int ch) {
            return _individualStartTime[ch];
        }

        public int getChannelType(int ch) {
            return _type[ch];
        }

        String getHeader() {
            return _header;
        }
    }

    // ----------------------------------------------------------------------
    class ChannelInfoBuf {
        /**
         * Builds fixed-column text lines by padding with spaces.
         */
        StringBuffer _buf = new StringBuffer();

        public void append(String s) {
            _buf.append(s);
        }

        /**
         * Does nothing if the text is already nTotalChars long or longer. It never truncates.
         */
        public void padTo(int nTotalChars) {
            while (_buf.length() < nTotalChars)
                _buf.append(' ');
        }

        public void rightJustify(String s, int nPre) {
            // Pads so that s ends at column nPre. For example, with 3 chars buffered, s = "42" and
            // nPre = 10, it pads to 8 and ends at 10. If the buffer is already past nPre -
            // s.length(), s is simply appended and the column is missed.
            padTo(nPre - s.length());
            _buf.append(s);
        }

        public String toString() {
            return _buf.toString();
        }
    }

    // ----------------------------------------------------------------------
    // Adapters forwarding menu and toolbar actions to the frame
    class FileViewerFrame_about_actionAdapter implements java.awt.event.ActionListener {
        /**
         * Each adapter only forwards its event to the matching handler on the frame.
         */
        FileViewerFrame adaptee;

        FileViewerFrame_about_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.about_actionPerformed(e);
        }
    }

    class FileViewerFrame_wizard_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_wizard_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.wizard_actionPerformed(e);
        }
    }

    class FileViewerFrame_zoomOut_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_zoomOut_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.zoomOut_actionPerformed(e);
        }
    }

    class FileViewerFrame_reSyncY_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_reSyncY_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.reSyncY_actionPerformed(e);
        }
    }

    class FileViewerFrame_reSyncX_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_reSyncX_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.reSyncX_actionPerformed(e);
        }
    }

    class FileViewerFrame_cursor_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_cursor_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            // The boolean tells the handler where the action came from: false for the toolbar
            // adapters, true for the matching *Menu adapters.
            adaptee.cursor_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_cursorMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_cursorMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.cursor_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_selectCh_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_selectCh_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.selectCh_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_multiCh_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_multiCh_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multiCh_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_selectChMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_selectChMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.selectCh_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_multiChMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_multiChMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.multiCh_actionPerformed(e, true);
        }
    }
    class FileViewerFrame_dacMode_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_dacMode_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.dacMode_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_dacModeMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_dacModeMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.dacMode_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_negDisplay_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_negDisplay_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.negDisplay_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_negDisplayMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_negDisplayMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.negDisplay_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_grid_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_grid_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.grid_actionPerformed(e, false);
        }
    }

    class FileViewerFrame_gridMenu_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_gridMenu_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.grid_actionPerformed(e, true);
        }
    }

    class FileViewerFrame_header_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_header_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.header_actionPerformed(e);
        }
    }

    class FileViewerFrame_units_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_units_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.units_actionPerformed(e);
        }
    }

    class FileViewerFrame_fileExit_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_fileExit_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.fileExit_actionPerformed(e);
        }
    }

    class FileViewerFrame_print_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_print_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.print_actionPerformed(e);
        }
    }

    class FileViewerFrame_saveAs_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_saveAs_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.saveAs_actionPerformed(e);
        }
    }

    class FileViewerFrame_open_actionAdapter implements java.awt.event.ActionListener {
        FileViewerFrame adaptee;

        FileViewerFrame_open_actionAdapter(FileViewerFrame adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.open_actionPerformed(e);
        }
    }

    class KeyPressCallback implements StringCallback {
        /**
         * Key codes come in as decimal strings of java.awt.event.KeyEvent codes: 34 is
         * VK_PAGE_DOWN, 33 VK_PAGE_UP, 80 VK_P, 82 VK_R and 68 VK_D.
         */
        public KeyPressCallback(FileViewerFrame frame) {
            super();
            _frame = frame;
        }

        FileViewerFrame _frame = null;

        public void handle(String key) {
            // Page Down
            if (key.equals(String.valueOf(34))) {
                // Paging keeps the index within 0..getChannels()-1 and repaints only when it
                // actually moves.
                if (_frame._channelIndex > 0) {
                    --_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Page Up
            else if (key.equals(String.valueOf(33))) {
                if (_frame._channelIndex < (_frame._channelStorage.getChannels() - 1)) {
                    ++_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Calculate peak to peak value.
            else if (key.equals(String.valueOf(80))) {
                String meanType;
                // Paging changes _frame's index, but the calculations read the enclosing frame's
                // panels and index. Both refer to the same channel only when _frame is that
                // enclosing frame.
                KGraphicPanel kp = _kPanels[_channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        // The calculation covers only the panel's current left to right-1 range,
                        // with both bounds truncated to int.
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        // A null choice computes and shows nothing.
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                // The mean type must be set before removeMean so that call uses
                                // it. Otherwise the detrend choice would only subtract the mean.
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // Because scaleAndLabel is purely linear, scaling the difference gives
                            // the same result as scaling each peak.
                            double peak = dsmod.maxPeak() - dsmod.minPeak();
                            GUI.info("Peak-to-peak: " + scaleAndLabel(peak));
                        }
                    }
                }
            }
            // Calculate RMS
            else if (key.equals(String.valueOf(82))) {
                String meanType;
                KGraphicPanel kp = _kPanels[_channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            double rms = dsmod.rms();
                            GUI.info("RMS: " + scaleAndLabel(rms));
                        }
                    }
                }
            }
            // Calculate RMS in dB...
            else if (key.equals(String.valueOf(68))) {
                String meanType;
                KGraphicPanel kp = _kPanels[_channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // There's no unit conversion for dB rms -- dB are done with respect to full scale.
                            double ndb = dsmod.rmsIndB(_channelStorage.getFullScale(_channelIndex));
                            GUI.info("RMS in dB: " + Misc.places(ndb, 1));
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Toolbar keyboard handler: channel navigation and calculations in single channel view
    static class ToolBarKeyboardInputHandler extends KeyAdapter {
        /**
         * Paging acts on _frame while calculations act on _owner. The constructor takes both so
         * they can differ.
         */
        FileViewerFrame _frame = null;
        private final FileViewerFrame _owner;

        public ToolBarKeyboardInputHandler(FileViewerFrame owner, FileViewerFrame frame) {
            super();
            _owner = owner;
            _frame = frame;
        }

        public void keyPressed(KeyEvent evt) {
            // Keys are handled only in single-channel view.
            if (!_frame._multiCh) // Only in single channel view
                handle(String.valueOf(evt.getKeyCode()));
            // The event is consumed even in multi-channel view, so toolbar key presses never reach
            // later listeners.
            evt.consume();
        }

        public void handle(String key) {
            // Page Down
            if (key.equals(String.valueOf(34))) {
                if (_frame._channelIndex > 0) {
                    --_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Page Up
            else if (key.equals(String.valueOf(33))) {
                if (_frame._channelIndex < (_frame._channelStorage.getChannels() - 1)) {
                    ++_frame._channelIndex;
                    _frame.rePaintAll();
                }
            }
            // Calculate peak to peak value.
            else if (key.equals(String.valueOf(80))) {
                String meanType;
                // Reads the owner's panels and index, not _frame's, which paging updates.
                KGraphicPanel kp = _owner._kPanels[_owner._channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            double peak = dsmod.maxPeak() - dsmod.minPeak();
                            GUI.info("Peak-to-peak: " + _owner.scaleAndLabel(peak));
                        }
                    }
                }
            }
            // Calculate RMS
            else if (key.equals(String.valueOf(82))) {
                String meanType;
                KGraphicPanel kp = _owner._kPanels[_owner._channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            double rms = dsmod.rms();
                            GUI.info("RMS: " + _owner.scaleAndLabel(rms));
                        }
                    }
                }
            }
            // Calculate RMS in dB...
            else if (key.equals(String.valueOf(68))) {
                String meanType;
                KGraphicPanel kp = _owner._kPanels[_owner._channelIndex]; // data
                if (kp != null) {
                    DataSet ds = kp.dataSet(0); // target
                    if (ds != null) {
                        DataSet dsmod = new DataSet(ds.values(), (int) kp.getLeft(), (int) (kp.getRight() - 1.));
                        meanType = GUI
                                .getChoice("Preprocess", "Before calculations", new String[] { "As is", "-Mean", "Detrend" }, "As is");
                        if (meanType != null) {
                            if (meanType.equalsIgnoreCase("-Mean"))
                                dsmod.removeMean();
                            if (meanType.equalsIgnoreCase("Detrend")) {
                                dsmod.meanType(2);
                                dsmod.removeMean();
                            }
                            // There's no unit conversion for dB rms -- dB are done with respect to full scale.
                            double ndb = dsmod.rmsIndB(_owner._channelStorage.getFullScale(_owner._channelIndex));
                            GUI.info("RMS in dB: " + Misc.places(ndb, 1));
                        }
                    }
                }
            }
        }
    }

}
