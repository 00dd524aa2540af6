/*
 * Reads sample frames from a digitizer and publishes one block per channel for each second of
 * samples. The bytes come either through a data connection from RS232ModuleAdapter or, in mode 5,
 * through a serial port opened here with RXTX. onCreate reads the configuration, builds the
 * per-channel FIR stage cascade and IIR noise filters, then opens the input. digitizerRxLoop
 * assembles frames, decodes them by mode, and fills _channelData at _sampleIx until _sps samples
 * are held. _sps is reduced by each stage's decimation before the buffers are sized, so buffer
 * length and published rate are the output rate; onQuit closes whichever input was opened.
 */
package kmi.smarts.module;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.seismic.FIRFilterImpl;
import kmi.seismic.IIRFilterImpl;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.RS232ModuleAdapter;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SWWatchdog;
import kmi.smarts.lib.WatchdogZone;
import kmi.tools.ByteUtil;
import kmi.tools.CRC16;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
  * Digitizer Front End Module for RS232 connected digitizers.
  */
public class DFSFrontEnd extends FrontEndBase {
    private DataConnection _dfsDataCon = null;
    private String _comPort = null;
    private int _nDigitizerChannels = 0;
    /**
     * Registered with SWWatchdog when digitizerRxLoop starts and hit once per enabled pass of its
     * outer loop, including passes that end without a full frame.
     */
    private WatchdogZone _wdZone = new WatchdogZone("DFSFrontEnd",300);
    private int _sps = 100;
    private int _mode = 1;
    SerialPort _serialPort = null;
    InputStream _serialIn = null;
    OutputStream _serialOut = null;
    protected static final int MAX_CHANNELS = 8;
    /**
     * Number of mode 5 frames whose raw channel values are printed in hex after start or after a
     * KICK broadcast.
     */
    protected static final int KICK_SAMPLES = 10;
    private int _sampleDump = KICK_SAMPLES;
    /**
     * Set only by a 23BIT broadcast; no shown path clears it, and it affects mode 5 decoding only.
     */
    private boolean _bits23 = false;
    /**
     * Indexed [channel][sample]: one second of samples at the output rate, for up to MAX_CHANNELS
     * channels.
     */
    private int [][] _channelData;
    private int _sampleIx;
    private String _filterFile = null;
    /**
     * Count of consecutive FiltSel1, FiltSel2, ... keys in the config; zero means filterAndPut
     * only rescales, noise-filters and stores.
     */
    private int _stages = 0;
    private FIRFilterImpl [][] _filters;
    /**
     * Applied to each raw sample after it is shifted left by 6, before the first FIR stage.
     */
    private double _filterScale =              1.0;
    private boolean _noiseFiltered =           false;
    /**
     * When true, output stays at the 64x scale and is clipped with 0x7FFFFF; when false it is
     * rounded back down by 64.
     */
    private boolean _outputGuarded =           false;
    private IIRFilterImpl [] _ntFilter; 
    RS232ModuleAdapter _rs232Adapter = null;
    
    /**
     * Fifteen values laid out as three rows of five, loaded into every channel's noise filter with
     * setCoefficients(_ntCoefficients, 1).
     */
    double[] _ntCoefficients = new double[] {
        1.991644878406077000e+000,-9.916635779663920000e-001,  
        9.958271139767020000e-001,-1.991654227953404000e+000,
        9.958271139767020000e-001,
        1.993871771264821000e+000,-9.938904917798936000e-001,   
        9.969405657611787000e-001,-1.993881131522357000e+000,
        9.969405657611787000e-001,
        1.997740668710321000e+000,-9.977594255469739000e-001,
        9.988750235643237000e-001,-1.997750047128647000e+000,
        9.988750235643237000e-001 };
/* ntCoefficients */

    protected DataConnection[] getDataConnection() throws Exception {
        // Any adapter left from an earlier call is disconnected and dropped, with a one second
        // pause before a new one is built from the config and connected. onCreate uses only
        // element 0 of the returned array.
        if(_rs232Adapter != null) {
            _rs232Adapter.disconnect();
            _rs232Adapter = null;
            Misc.sleep(1000);
        }

        _rs232Adapter = new RS232ModuleAdapter(getConfig(), "COM3");
        return _rs232Adapter.connect() ;
        }
        
        
    
    /**
     * The broadcast's Argv0 value is compared without case: KICK rearms the hex dump of the next
     * KICK_SAMPLES mode 5 frames, and 23BIT switches mode 5 to 23-bit decoding.
     */
    protected void onBroadcast(Parameters parameters) {
        if(parameters.getValue("Argv0","none").equalsIgnoreCase("KICK")) {
            _sampleDump = KICK_SAMPLES;
        } else if (parameters.getValue("Argv0","none").equalsIgnoreCase("23BIT")) {
            _bits23 = true;
        }
    } /* onBroadcast */
    
        
    
    protected void onCreate() throws SMARTSException {
        int i, j, k, h, d;
        // The channel limit is set before super.onCreate() runs, with NChannels from the hardware
        // config and MAX_CHANNELS as default.
        setMaxChannels(getHardwareConfig().getInt("NChannels",MAX_CHANNELS));
        super.onCreate();
        
        _nDigitizerChannels = getConfig().getInt("NDigitizerChannels",1);
        _sps = getConfig().getInt("SPS",100);
        // Mode selects the frame layout: 1 and 2 store raw values, 3 parses text, and 4 and 5 go
        // through filterAndPut.
        _mode = Misc.atoi(getConfig().getValue("Mode","1"));
        _noiseFiltered = getConfig().getBoolean("NoiseFilter",false);
        // A noise filter is built for every channel even when NoiseFilter is false; noiseFilter
        // then just returns its input.
        _ntFilter = new IIRFilterImpl [_nDigitizerChannels];
        for (i = 0; i < _nDigitizerChannels; i++) {
            _ntFilter[i] = new IIRFilterImpl(0);
            _ntFilter[i].setCoefficients(_ntCoefficients, 1);
        }
        // The FIR cascade is loaded only in modes 4 and 5. A missing or absent filter file is only
        // reported here; the read below then fails and becomes a SMARTSException.
        if (_mode == 4 || _mode == 5) {
            _filterFile = getConfig().getValue("FilterFile");
            if (_filterFile == null)
                System.err.println("DFSFrontEnd has no filter file defined!");
            else if (new File(_filterFile).exists() == false) 
                System.err.println(
                    "DFSFrontEnd filter file does not exist: " + _filterFile);
            // Counts stages by probing FiltSel1, FiltSel2, ... until a key is missing, so a gap
            // ends the list. With FiltSel1 and FiltSel2 set, i ends at 2.
            for(i = 0; getConfig().getValue("FiltSel" + (i+1)) != null; i++);
            _filterScale = getConfig().getDouble("FiltScale",1.0);
            _outputGuarded = getConfig().getBoolean("OutputGuarded",false);
            _stages = i;
            if (_stages > 0) {
                _filters = new FIRFilterImpl [_nDigitizerChannels] [_stages];
                for (i = 0; i < _stages; i++) {
                    k = 0;
                    String filterName = getConfig().getValue("FiltSel" + (i+1));
                    double[] dbls = null;
                    // Decimation for this stage; the stage's FIR filters yield one output per d
                    // inputs, and _sps is divided by d once the set is loaded.
                    d = getConfig().getInt("FiltDec" + (i+1),0);
                    h = 0;
                    boolean sawRightSet = false;
                    BufferedReader br = null;
                    try {        
                        // The whole filter file is read again from the top for each stage, so the
                        // stage order comes from the FiltSel numbering, not from the order of sets
                        // in the file.
                        br = 
                            new BufferedReader(new FileReader(_filterFile));
                        String line;
                        while ((line = br.readLine()) != null) {
                            // Lines starting with ";" and empty lines are skipped, even inside a
                            // set. A TAPS= line allocates the array for the set that follows it.
                            // Inside the chosen set each other line is a coefficient, divided by
                            // 2^31 so a fract32 integer becomes a fraction: 1073741824 becomes
                            // 0.5.
                            if (line.startsWith(";") || line.length() < 1 )
                                continue;
                            else if (line.startsWith("INDEX=") )
                                continue;
                            else if (line.startsWith("TAPS=") )
                                dbls = new double[Misc.atoi(line.substring(5))];
                            else if (line.startsWith("static fract32")) {
                                // The name is matched with startsWith on the text after "static
                                // fract32 ", so the first set whose name begins with the FiltSel
                                // value is the one taken.
                                if (line.substring(15).startsWith(filterName)) {
                                    h = 1;
                                    sawRightSet = true;
                                    k = 0;
                                }
                            } else if (line.startsWith("}")) {
                                // A closing brace of any set other than the chosen one is ignored.
                                if (h == 0) continue;
                                h = 0;
                                for (j = 0; j < _nDigitizerChannels; j++) {
                                    _filters[j][i] = new FIRFilterImpl(0);
                                    // Every channel gets its own FIR instance with the same
                                    // coefficients, so each channel keeps its own filter history.
                                    _filters[j][i].setCoefficients(dbls, d);
                                    _filters[j][i].setSPS(_sps);
                                    _filters[j][i].reset();
                                }
                                // setSPS above received the rate entering this stage, and the rate
                                // leaving it becomes the next stage's input. Example: SPS 1000
                                // with FiltDec1=2 and FiltDec2=5 leaves _sps at 100.
                                _sps = _sps / d;               
                                break;            
                            } else if (h != 0)  // coefficient
                                dbls[k++] = 
                                    Misc.atof(line)/2147483648.0;
                            else if (line.startsWith("SPS=") 
                                || line.startsWith("GDC=") 
                                || line.startsWith("GDAC=")) {
                                    // do nothing ... for now.
                            }
                        }
                        br.close();
                        // A stage whose set is not in the file is reported and stops creation.
                        if (sawRightSet == false) {
                              System.err.println(
                                    "DFSFrontEnd: Filter stage not found: "
                                       + filterName);
                              throw new SMARTSException(
                                    "DFSFrontEnd: Filter stage not found: "
                                       + filterName);
                        }
                        dbls = null;
                    } catch (IOException e) {
                        UserMsg.error(
                            "DFSFrontEnd: Processing FIR filters: "
                              + e.toString());
                        throw new SMARTSException(
                            "DFSFrontEnd: Processing FIR filters: "
                              + e.toString());
                    } finally {
                        if (br != null) {
                            try { br.close(); } catch (IOException ce) { }
                        }
                    }
                }
            }
        }
        /* mode 4 or 5 */
        _channelData = new int[MAX_CHANNELS][_sps];
        // The buffers were just sized from _sps after all decimation, so one full row is exactly
        // one second of output.
        _sampleIx = 0;

        // now open the input connection
        try {
            // Mode 5 opens the serial port directly; ComPort defaults to COM3 and Baud to 460800.
            // All other modes use the first connection from getDataConnection.
            if (_mode != 5) {
                _dfsDataCon = getDataConnection()[0];
            } else {
                setupSerialPort(getConfig().getValue("ComPort","COM3"),
                  getConfig().getInt("Baud",460800));
                if (_serialPort == null) throw 
                    new SMARTSException("RXTX connection fail");
            }
            UserMsg.log(getName()+" connected.");
            } catch (Exception e) {
                // On a failed open, any data connection already made is dropped before the error
                // is rethrown as a SMARTSException with the same message.
                if(_dfsDataCon != null)   {
                    _dfsDataCon.disconnect();
                    _dfsDataCon = null;
                    }
                throw new SMARTSException(e.getMessage());
                }
                
        // Reached only after the input opened without an exception.
        setReadyForShutdown();
        } /* onCreate */
        
    /**
     * Opens the named port as 8 data bits, 1 stop bit, no parity. If the port is already owned, or
     * is not a serial port, only a message is printed and _serialPort stays null, which onCreate
     * then turns into an exception.
     */
    void setupSerialPort(String comport,int baud) throws Exception {
	
	    CommPortIdentifier portIdentifier = null;

	    // look up the port and open it if it is free
	    portIdentifier = CommPortIdentifier.getPortIdentifier(comport);
	    if (portIdentifier.isCurrentlyOwned()) {
		  System.out.println("* Error: Port is in use.");
	      }
	    else {
		  // The owner name given to RXTX is this class's name, and the open waits up to 2000 ms.
		  CommPort commPort = portIdentifier.open(this.getClass().getName(),2000);

		  if (commPort instanceof SerialPort) {
			 _serialPort = (SerialPort) commPort;
			 try {
			 // If setting the parameters or getting either stream throws, the port is closed and
			 // _serialPort reset before the exception is passed on.
			 _serialPort.setSerialPortParams(
			    baud,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,
				   SerialPort.PARITY_NONE);
			 _serialIn = _serialPort.getInputStream();
			 _serialOut = _serialPort.getOutputStream();
			 } catch (Exception e) {
			    _serialPort.close();
			    _serialPort = null;
			    throw e;
			 }
             }
	         else {
		        System.out.println("* Error: Unable to open port.");
		        commPort.close();
	         }
	         }
	    }
	/* setupSerialPort */
    
    protected void onQuit() {
        // Each resource is released only if it is set and is then set to null, with close errors
        // swallowed, so a second call does nothing more.
        super.onQuit();
        if (_serialPort != null) {
            try { if (_serialIn != null) _serialIn.close(); } catch (Exception e) { }
            try { if (_serialOut != null) _serialOut.close(); } catch (Exception e) { }
            _serialPort.close();
            _serialPort = null;
        }
        if (_dfsDataCon != null) {
            try { _dfsDataCon.disconnect(); } catch (Exception e) { }
            _dfsDataCon = null;
        }
        if (_rs232Adapter != null) {
            try { _rs232Adapter.disconnect(); } catch (Exception e) { }
            _rs232Adapter = null;
        }
    }
    
    /**
     * Runs one sample through the channel's IIR noise filter when NoiseFilter is on and returns
     * the filtered value; otherwise returns the source unchanged.
     */
    protected int noiseFilter(int chIx, int source) {
        if (_noiseFiltered) {
            _ntFilter[chIx].filter(source);
            return _ntFilter[chIx].filtered();
        }
        return source;
    }
    
    /**
     * Pushes one raw sample through the channel's FIR cascade and returns true only when the last
     * stage produced an output, which is then noise-filtered, scaled, and written at _sampleIx.
     * The caller advances _sampleIx. A sample past the row's end is dropped while true is still
     * returned.
     */
    protected boolean filterAndPut(int chIx, int source) {
        // Example with no stages, unguarded, scale 1.0: 5 becomes 320 here, and the rounding below
        // turns it back into 5.
        int k = (int)Math.round((source << 6) * _filterScale);
        for(int i = 0; i < _stages; i++) {
            final FIRFilterImpl fs = _filters[chIx][i];
            // A decimating stage returns false until it has a new output, so nothing reaches the
            // later stages and the method returns false for this input.
            if(fs.filter(k) == true) {
                k = fs.filtered();
                if (i == _stages-1) {
                    k = noiseFilter(chIx, k);
                    // Unguarded output takes off the 64x scale with rounding, symmetric about 0.
                    // Example: 100 becomes (100 + 32) >> 6 = 2, and -100 becomes -2.
                    if (_outputGuarded) k = Misc.sampleClip (k, 0x7FFFFF);
                    else if (k < 0) k = -((-k + 32) >> 6);
                    else k = (k + 32) >> 6;
                    // The bounds check covers a frame whose four samples all produce output; a
                    // value that would fall past the row is lost.
                    if (_sampleIx < _channelData[chIx].length)
                        _channelData[chIx][_sampleIx] = k;
                    return true;
                }
            } else return false;
        }
        // With no stages the loop above does nothing, so every input yields one output.
        if (_stages == 0) {
            k = noiseFilter(chIx, k);
            if (_outputGuarded) k = Misc.sampleClip (k, 0x7FFFFF);
            else if (k < 0) k = -((-k + 32) >> 6);
            else k = (k + 32) >> 6;
            if (_sampleIx < _channelData[chIx].length)
                _channelData[chIx][_sampleIx] = k;
            return true;
        }
        return false;
    }
    
    
    /**
      * Main data reading loop. Reads the digitizer stream one frame at
      * a time and stores the samples per channel. Once a second's worth
      * of samples has been collected, one block per channel is published.
      * For modes 4 and 5 the samples are run through the FIR filter
      * stages here.
      */
    protected void digitizerRxLoop() throws Exception {

        int i, k, n, o;
        char c;

        // Without an input connection, the error is logged once and the method idles until quit or
        // shutdown before returning.
        if (_mode == 5) {
            if (_serialPort == null) { 
                UserMsg.error("DFSFrontEnd: " + getName() +
                    " Input data connection unavailable.");
                    while (isQuit() == false && isShutdownPending() == false) {
                        Misc.sleep(1000);
                    }
                return;
            }
        } else {
            if (_dfsDataCon == null) { 
                UserMsg.error("DFSFrontEnd: " + getName() +
                    " Input data connection unavailable.");
                    while (isQuit() == false && isShutdownPending() == false) {
                        Misc.sleep(1000);
                    }
                return;
            }
        }

        InputStream in;
        OutputStream out;
        // The data connection streams are buffered here; mode 5 reads the serial streams as they
        // are.
        if (_mode != 5) {
            in = new BufferedInputStream(_dfsDataCon.getInputStream());
            out = new BufferedOutputStream(_dfsDataCon.getOutputStream());
        } else {
            in = _serialIn;
            out = _serialOut;
        }
        
        // Waits five seconds after the input opens before any reading starts.
        Misc.sleep(5000);

        // frameSize is the number of stored bytes a frame must have for its data to be decoded.
        // Example: three channels in mode 1 give 3*2+2 = 8 bytes, and mode 4 always gives 16.
        int frameSize = 0;
        switch (_mode) {
            case 1: // 2 bytes per channel plus 2 trailing bytes
                frameSize = _nDigitizerChannels * 2 + 2;
                break;
            case 2: // 5 header bytes, 3 bytes per channel, 2 trailing bytes
                frameSize = _nDigitizerChannels * 3 + 7;
                break;
            case 3: // demo mode, text values
                frameSize = 128;
                break;        
            case 4: // four 3-byte samples, frame count and CRC
                 if (_nDigitizerChannels == 1) 
                    frameSize = _nDigitizerChannels * 12 + 4;
                 else frameSize = 16;
                break;
            case 5: // 3 bytes per channel plus 2 trailing bytes
                frameSize = _nDigitizerChannels * 3 + 2;
                break;
            }
        // The watchdog zone is registered only once a connection is present and the loop is about
        // to run.
        SWWatchdog.addZone(_wdZone);
        long timestamp = 0;
        byte [] inBuf = new byte[10000];
        // Mode 4 state: true while hunting for the 'K' marker. After 'K' the next byte must equal
        // frameSize, and after each full-size frame hunting starts again, so every frame needs its
        // own 'K' and size byte.
        boolean inSync = true;
        boolean xrs232EndOfFrame = false;
        int expectedCount = 0;

        // One pass of this loop reads at most one frame and records at most one sample row (more
        // in mode 4 when the filters give output early).
        while (isQuit() == false && isShutdownPending() == false) {
            // When disabled, nothing is read and the watchdog is not hit; any bytes that arrive
            // stay in the stream.
            if (isEnabled() == false) Misc.sleep(200);
            else {
                int frameIx = 0;
                boolean sawLineFeed = false;
                boolean frameComplete = false;

                /*
                  Loop to pull complete frame's worth of bytes
                 */
                while (frameComplete == false && isQuit() == false
                        && isShutdownPending() == false) {
                    // Polls available() and yields when empty, so the frame loop can end between
                    // bytes on quit or shutdown.
                    if (in.available() > 0) {
                        c = (char) in.read();
                        // The 'K' and size bytes are consumed here and never stored; a wrong size
                        // byte sends the reader back to hunting for 'K'.
                        if (_mode == 4) {
                            // wait for 'K' followed by the frame size byte
                            if (inSync == true) {
                                if (c == 'K') {
                                    inSync = false;
                                    xrs232EndOfFrame = true;
                                }
                                continue;
                            }
                            if (xrs232EndOfFrame == true) {
                                if (c == frameSize) {
                                    xrs232EndOfFrame = false;
                                    continue;
                                }
                                else {
                                    xrs232EndOfFrame = false;
                                    inSync = true;
                                    continue;
                                }
                            }
                        }
                        // In modes 1, 2 and 5 a frame ends on a CR right after an LF once at least
                        // frameSize-1 bytes are stored, so the last two bytes are LF then CR. Mode
                        // 3 ends on any CR, and mode 4 ignores CR and LF and counts bytes.
                        switch (c) {
                            case '\r':  // maybe end of frame
                                    if (_mode == 3) frameComplete = true;
                                    if (_mode > 2 && _mode != 5
                                        || sawLineFeed == false
                                        || frameIx < frameSize - 1) break;
                                    frameComplete = true;
                                    break;
                            // In mode 3 an LF is dropped without being stored.
                            case '\n':
                                    if (_mode == 3) continue;
                                    if (_mode > 2 && _mode != 5) break;
                                    sawLineFeed = true;
                                    break;
                            default:
                                    sawLineFeed = false;
                                    break;
                            }
                        // The terminating CR is stored too, so a mode 1, 2 or 5 frame with the
                        // right length ends with frameIx equal to frameSize.
                        inBuf[frameIx++] = (byte) c;
                        // Mode 4 frames end purely by count, so a CR or LF byte inside the sample
                        // data cannot end them early.
                        if (_mode == 4 && frameIx >= frameSize) {
                            frameComplete = true;
                            }
                        if (frameIx >= inBuf.length) {
                            frameComplete = true;
                            }
                        } else {
                            Thread.yield();
                            }
                    } // while !frameComplete

                // A frame of any other length is not decoded; modes other than 3 record a zero for
                // each channel instead.
                if(frameIx == frameSize) {
                    boolean sampled = false;
                    CRC16 crc16 = new CRC16();
                        
                    switch(_mode)  {
                      case 1:
                                for(k = 0; k < _nDigitizerChannels; k++)  {
                                    // A 16-bit signed value shifted left by 8 to reach the 24-bit
                                    // range of the other modes.
                                    i = ByteUtil.toIntSE2(inBuf, k*2)<< 8;
                                    _channelData[k][_sampleIx] = i;
                                }
                                sampled = true;
                                break;
                      case 2:   
                                for(k = 0; k < _nDigitizerChannels; k++)  {
                                    _channelData[k][_sampleIx] = 
                                        ByteUtil.toIntSE(inBuf, k*3 + 5, 3);
                                }
                                sampled = true;
                                break;
                      case 4:
                                boolean putKnownGoodData = false;
                                // The last two bytes hold a byte-swapped CRC over the first
                                // frameSize-2 bytes, and the two before them a byte-swapped frame
                                // counter.
                                o = ByteUtil.toInt2Swapped(inBuf, frameSize - 2);
                                crc16.reset();
                                for(k = 0; k < frameSize - 2; k++) 
                                    crc16.update(inBuf[k]);
                                putKnownGoodData = false;
                                // Only when the CRC matches is the counter read and the expected
                                // next count updated.
                                if(o == crc16.value())  {
                                    n = ByteUtil.toInt2Swapped(inBuf, frameSize - 4);
                                    // With two or more channels the frame carries two samples per
                                    // channel in the order ch0, ch1, ch0, ch1; with one channel it
                                    // carries four ch0 samples.
                                    if(expectedCount == n) {
                                        putKnownGoodData = true;
                                        if(_nDigitizerChannels > 1) {
                                            filterAndPut(0, 
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf, 0))); 
                                            if (filterAndPut(1, 
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf, 3))))
                                            {
                                                _sampleIx++;
                                            }
                                                     
                                            filterAndPut(0, 
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf, 6))); 
                                            sampled = filterAndPut(1, 
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf, 9)));
                                            } else {
                                            if(filterAndPut(0,
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf,0))))
                                            {
                                                _sampleIx++;
                                            }
                                                     
                                            if(filterAndPut(0,           
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf,3))))
                                            {
                                                _sampleIx++;
                                            }
                                            if(filterAndPut(0,
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf,6))))   
                                            {
                                                _sampleIx++;
                                            }
                                            /* last set .. its increment is done after the switch */
                                            sampled = filterAndPut(0, 
                                                ByteUtil.swap3ByteSignedInt(
                                                    ByteUtil.toInt3(inBuf,9)));
                                            }
                                        } else {
                                        System.out.println("Bad Count: "
                                            + expectedCount + " " + (n+1)%65536);
                                        }
                                    // The expected count follows the received counter even after a
                                    // mismatch, so after a gap only the first frame is rejected.
                                    // The counter wraps at 65536.
                                    expectedCount = (n + 1) % 65536;
                                    } else {
                                        System.out.println("Bad CRC: " 
                                           + Misc.toHex(o,4) 
                                           + " " + Misc.toHex(crc16.value(),4) 
                                           + " " + expectedCount + " ");
                                        }
                                    // A frame with a bad CRC or counter feeds zeros through the
                                    // filters in the same pattern, so the filter timing and sample
                                    // count keep pace with the stream.
                                    if (putKnownGoodData == false)
                                        {
                                        if(_nDigitizerChannels > 1) {
                                            filterAndPut(0, 0); 
                                            if (filterAndPut(1, 0))
                                            {
                                                _sampleIx++;
                                            }
                                            filterAndPut(0, 0); 
                                            sampled = filterAndPut(1,0);
                                            } else {
                                            if(filterAndPut(0, 0))    
                                            {
                                               _sampleIx++;
                                            }
                                                     
                                            if(filterAndPut(0, 0))    
                                            {
                                                _sampleIx++;
                                            }
                                            if(filterAndPut(0, 0))    
                                            {
                                                _sampleIx++;
                                            }
                                            sampled = filterAndPut(0, 0);
                                            /* last set .. its increment is done after the switch */
                                        }
                                    }
                                    break;
                      case 5:
                                // each channel is a 3 byte signed sample
                                for (k = 0; k < _nDigitizerChannels; k++)
                                { 
                                    // Example of 23-bit decoding: 0x400000 shifted left 9 becomes
                                    // 0x80000000, and the arithmetic shift right 8 gives -8388608;
                                    // 1 becomes 2. Bit 22 acts as the sign and the value is
                                    // doubled.
                                    i = ByteUtil.toIntSE(inBuf, k*3, 3);
                                    if (_bits23) i = i << 9 >> 8;
                                    // Prints each channel's decoded value while the KICK counter
                                    // is above zero; the counter drops once per frame.
                                    if (_sampleDump > 0) {
                                        System.out.println(
                                           "" + k + ": " + Misc.toHex(i,8));
                                    }
                                    sampled = filterAndPut(k, i);
                                }
                                if (_sampleDump > 0) --_sampleDump;  
                                break;
                      }
                   // Setting inSync makes mode 4 wait for the next 'K' before the next frame.
                   inSync = true;
                    if (sampled == true) ++_sampleIx;
                } else {
                    // Mode 3 parses the whole buffer as text into channel 0 only; other modes
                    // store a zero for every channel so the second stays full length.
                    if(_mode == 3) 
                        _channelData[0][_sampleIx] = 
                           Misc.atoi(new String(inBuf));
                    else for(k = 0; k < _nDigitizerChannels; k++) {
                        if (_sampleIx < _channelData[k].length)
                            _channelData[k][_sampleIx] = 0;
                    }
                    ++_sampleIx;
                    }
                // Publishes only when a full second is held. The first block's time is the current
                // time rounded down to a whole second, and each later block is 1000 ms after the
                // one before.
                if (frameComplete == true && _sampleIx >= _sps) {
                    // start the timestamps on a whole second
                    if (timestamp == 0) 
                        timestamp = (System.currentTimeMillis()/1000)*1000;
                    // Channel numbers are published starting at 1 while the buffer rows start at
                    // 0.
                    for(k = 1; k <=_nDigitizerChannels; k++)    {
                         publishOutput(new SMARTSData(_channelData[k-1], 
                            timestamp, _sps, k, getDigitizerId()));
                    }
                    // New rows are allocated instead of cleared, so arrays already handed to
                    // SMARTSData are not written again by this loop.
                    _channelData = new int[MAX_CHANNELS][_sps];
                    timestamp += 1000;     // move ahead a second
                    _sampleIx = 0;
                    }
                _wdZone.hit();
                } // if (isEnabled == false ) 
            } // while
    }
    /* digitizerRxLoop */
        
     
     protected void translateAndPublishLoop() throws Exception {
        // Idles until quit or shutdown; the receive loop publishes its own blocks.
        while (isQuit() == false && isShutdownPending() == false)
            Misc.sleep(500);
        }

    public void digitizerTxLoop() throws Exception
        {
        // Unlike the other loops, this one ends only on quit, not on a pending shutdown.
        while(isQuit() == false)
            {
            Misc.sleep(500);
            }
        }
        

 } /* DFSFrontEnd */
