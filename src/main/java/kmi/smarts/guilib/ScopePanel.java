/*
 * A Swing panel that shows a live scrolling trace of integer samples with a status line of
 * statistics below it. Callers push samples into a ring buffer, then call render() to notify a
 * background RenderWorker that waits in renderLoop. That loop snapshots the buffers under
 * _ObjSync, and refresh computes RMS, peak and mean and optionally feeds the FFT and PSD frames.
 * requestRepaint then builds the plotted DataSet, picks the axis scale for the chosen units and
 * rewrites the status bar. setSPS must be given a positive rate before anything is drawn, and
 * quit() must be called to end the worker thread.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;
import kmi.tools.Misc;
import kmi.tools.PSDDataSet;
import kmi.tools.Parameters;

/**
 * Implements general instantaneous data viewer
 */
public class ScopePanel extends JPanel {
  
  /**
   * Unit codes for setYDisplayUnits; they choose the axis scale factor in requestRepaint and the
   * suffix in formatNumber, where any other value prints "N/A".
   */
  private final static int _Y_DISPLAY_COUNTS = 1;
  private final static int _Y_DISPLAY_VOLTS = 2;
  private final static int _Y_DISPLAY_G = 3;
  private final static int _Y_DISPLAY_CM = 4;
  private final static int _Y_DISPLAY_GAL = 5;
  private final static int _Y_DISPLAY_OTHER = 6;

  /**
   * Each color comes as a pair: the Pos value is used for the normal display and the Neg value
   * when setNegative(true) is in effect.
   */
  private static Color _bgColorPos = Color.black;
  private static Color _bgColorNeg = Color.white;
  private static Color _clickColor = Color.red;
  private static Color _reticleColorPos = Color.white;
  private static Color _reticleColorNeg = Color.black;
  private static Color _sampleColorPos = Color.green;
  private static Color _sampleColorNeg = Color.blue;
  private static Color _statusColorPos = Color.white;
  private static Color _statusColorNeg = Color.black;
  private static Color _statusBGColorPos = Color.darkGray;
  private static Color _statusBGColorNeg = Color.lightGray;

  private static Color _boxColorPos = Color.blue.darker();
  private static Color _boxColorNeg = Color.lightGray;

  private Font titleFont = new Font("Dialog",Font.BOLD,10);
  private Font superFont = new Font("Dialog",Font.BOLD,6);

  /**
   * Static, so a pause on any panel stops render() from waking the worker on every panel, and
   * resume() on any one of them clears it for all.
   */
  private static boolean _paused = false;     // pause applied to all instances
  private boolean _myPause = false;          // this instance only

  private BorderLayout borderLayout1 = new BorderLayout();

  /**
   * The initial capacity is replaced on the first requestRepaint with a positive rate, because
   * _oldWindowWidth starts at -1; for example, width 30 at 100 sps gives 3000 samples.
   */
  private IntRingBuf _ringBuf = new IntRingBuf(8192);
  /**
   * Stays null until setRealTimeFFT(true); it is only written while isViewingPSD() holds, which
   * itself requires _realTimeFFT.
   */
  private IntRingBuf _psdRingBuf = null;
  
  private KGraphicPanel _graphicPanel = new KGraphicPanel();
  private JLabel _statusBar = new JLabel();

  private RenderWorker _worker = new RenderWorker(this); 

  private boolean _autoScale = true;
  /**
   * Set by render() on the first call after a pause, so a paused panel repaints once and not on
   * every later call.
   */
  private boolean _instancePaused = false;
  private boolean _removeMean = false;
  private boolean _realTimeFFT = false;
  private boolean _negative = false;
  
  /**
   * Floor for the live Y limit in counts, so a near-flat signal is not stretched to fill the
   * screen.
   */
  private int _minBitLevel = 15;

  /**
   * These two feed the unit conversions: volts = counts/_cpv and g = counts/(_sns*_cpv).
   */
  private double _cpv = 1.0;    // counts per volt
  private double _sns = 1.25;    // sensor sensitivity, volts per g
  private double _mean = 0.0;
  
  /**
   * _yLimits is the fixed plus-or-minus range used when autoscale is off; _liveYLimits is the
   * clamped absolute peak of the last drawn buffer.
   */
  private double _yLimits = 1.0;
  private double _liveYLimits = 1.0;
  
  /**
   * _origBuf is the raw ring snapshot taken by renderLoop, _paintBuf is the copy that refresh
   * hands to drawing, and _psdbuf is the snapshot of the PSD ring.
   */
  private double[] _origBuf = null;
  private double[] _paintBuf = null;
  private double[] _psdbuf = null;

  private double _peak = 0.0;
  private double _rms = 0.0;
  private double _rmsIndB = 0.0;
  private double _peakToPeak = 0.0;
  
  private int _height = 0;
    
  private int _paintBufSampleNum = 0;
  /**
   * Stays at -1 until setSPS; requestRepaint draws nothing while this is zero or less, so
   * updateStatusBar never divides by it.
   */
  private int _sps = -1;
  private int _width = 0;

  private int _yDisplayUnits = _Y_DISPLAY_COUNTS;

  private int _windowWidth = 30;
  private int _oldWindowWidth = -1;  // needed for updating Data Viewer ring buf

  private String _chanId = null;
  private String _chTitle = null;
  private String _abbreviation = null;  
  private String _diagnostics = "";
  
  private double _otherScaleFactor = 1.0;
  private int _decimalPlaces = 0;
  
  /**
   * When non-null, clicks zoom instead of mouse-editing, and its time-zone values label the PAUSED
   * time.
   */
  private Parameters _kiosk = null;  // might be null

  /**
   * Wall-clock time of the first click or pause() in a pause; zero means no pause time is known.
   */
  private long _pauseTime = 0;

  private String _utcTZ = "GMT";
  /**
   * Held in milliseconds: setKiosk multiplies the kiosk's hour offset by 3600000.
   */
  private long _utcOffset = 0;

  private FFTScopeFrame _fftScopeFrame = null;
  private PSDScopeFrame _psdScopeFrame = null;  // one instance per scope

  // syncs data buf access between loop thread and refresh thread
  private Object _ObjSync = new Object();
 
  /**
   * Thread that only runs renderLoop, which waits on the panel's monitor until render() notifies
   * it.
   */
  private static class RenderWorker extends Thread {
    private final ScopePanel panel;
    private RenderWorker(ScopePanel panel) {
      this.panel = panel;
    }
    public void run() {
      panel.renderLoop();
    }
  }

  /**
   * The PSD is drawn only once the PSD snapshot holds more than this many samples; refresh raises
   * it to 8192 when sps exceeds 1000 and never lowers it.
   */
  private int _PSD_POINTS = 2048;  // changed to 8192 if over 1000 sps


  /**
   * The worker starts after the components are built and sits in wait() until the first render();
   * if jbInit throws, the trace is printed and the worker is never started.
   */
  public ScopePanel () {
    try {
      jbInit();
      _worker.start();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  
  // Component initialization
  void jbInit() throws Exception  {
    
    //  status bar with chan, width, sps, rms, etc.
    _statusBar.setBorder(BorderFactory.createEtchedBorder());
    _statusBar.setForeground(_statusColorPos);
    _statusBar.setBackground(_statusBGColorPos);
    // A JLabel paints its background only when opaque, so without this the status colors would not
    // show.
    _statusBar.setOpaque(true);
    // A single space rather than empty text keeps the label at text height before the first status
    // line arrives.
    _statusBar.setText(" ");
 
    _graphicPanel.setBackground(_bgColorPos);
    _graphicPanel.setForeground(_reticleColorPos);

    setBorder(BorderFactory.createLoweredBevelBorder());
    _graphicPanel.setDataColor(0, _sampleColorPos);
    
    _graphicPanel.setSps(0.0);

    _graphicPanel.setAxisLegends(titleFont,superFont,_statusColorPos,Color.lightGray);
    _graphicPanel.setZoom(false);
    // Mouse edit is switched on later by this_mousePressed, and only while paused with no kiosk.
    _graphicPanel.setMouseEdit(false);  // if zoom on, MouseEdit not used
    _graphicPanel.setMouseClickCallback(null);

    _graphicPanel.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) { this_mousePressed(e); }
      public void mouseReleased(MouseEvent e) { this_mouseReleased(e); }
    });
    
    _graphicPanel.addKeyListener(new KeyAdapter() {
      public void keyPressed (KeyEvent e) { this_keyPressed(e); }
    });
    
    setLayout(borderLayout1);
    add(_graphicPanel, BorderLayout.CENTER);
    add(_statusBar, BorderLayout.SOUTH);
    _graphicPanel.setToolTipText("Click to Pause, then again to Mark");
    setFont(new java.awt.Font("Monospaced", 0, 14));
  }



  /**
   * True only when real-time FFT is enabled, openFFT has created the frame, and that frame is
   * visible.
   */
  private boolean isViewingFFT() {
    if(!_realTimeFFT) {
      return false;
    }
    if(_fftScopeFrame == null) {
      return false;
    }
    if(_fftScopeFrame.isVisible()) {
      return true;
    }
    return false;
  }



  /**
   * Same test for the PSD frame; it also decides whether new samples reach _psdRingBuf, so the PSD
   * history starts only once the frame is showing.
   */
  private boolean isViewingPSD() {
    if(!_realTimeFFT) {
      return false;
    }
    if(_psdScopeFrame == null) {
      return false;
    }
    if(_psdScopeFrame.isVisible()) {
      return true;
    }
    return false;
  }




  /**
   * Must be called before exiting
   */
  public void quit() {
    // Interrupting the worker makes its wait() throw InterruptedException, which ends renderLoop.
    _worker.interrupt();
    if(_fftScopeFrame != null) {
      _fftScopeFrame.close();
    }
    if(_psdScopeFrame != null) {
      _psdScopeFrame.close();
    }
  }



  /**
   * Add a data point
   * @param sample - a sample
   */
  public void addSample(int sample) {
    // Writes without taking _ObjSync; snapshots are taken in renderLoop under that lock.
    _ringBuf.add(sample);
    if(isViewingPSD()) {
      _psdRingBuf.add(sample);
    }
  }




  /**
   * Add a number of data points
   * @param samples - samples
   */
  public void addSamples(int[] samples) {
    _ringBuf.add(samples);
    if(isViewingPSD()) {
      _psdRingBuf.add(samples);
    }
  }



  
  /**
   * Clear the buffer and erase the display
   */
  public void clear() {
    // Held so the worker cannot snapshot a half-cleared state; the next render rebuilds the
    // buffers from the emptied ring.
    synchronized(_ObjSync) {
      _ringBuf.clear();
      // _psdRingBuf exists only after setRealTimeFFT(true), so it is cleared only in that mode.
      if(_realTimeFFT) {
        _psdRingBuf.clear();
      }
      _paintBuf = null;
      _origBuf = null;
      _psdbuf = null;
      _paintBufSampleNum = 0;
      if(_fftScopeFrame != null) {
        _fftScopeFrame.reset();
       }
      if(_psdScopeFrame != null) {
        _psdScopeFrame.reset();
       }
    }
    requestRepaint();
  }
    

    
  /**
   * Pauses the display
   */
  public void pause() {
    // Keeps the time of the first pause when pause() is called again while already paused.
    if(!_myPause) {
      _pauseTime = System.currentTimeMillis();
    }
    _myPause = true;
    _paused = true;
    
    requestRepaint();
  }



  /**
   * Resumes the display
   */
  public void resume() {
    // Does not wake the worker itself; the next render() call finds _paused false and notifies it.
    _graphicPanel.setMouseEdit(false);
    _myPause = false;
    _pauseTime = 0;
    _paused = false;
  }
  
  
  
  public synchronized void setRealTimeFFT(boolean flag) {
    if(flag) {
      // Each call with true discards any earlier PSD history and starts a new empty 16384-sample
      // ring.
      _psdRingBuf = new IntRingBuf(16384);
    }
    _realTimeFFT = flag;
   }



  /**
   * Makes scope negative (reversed colors)
   */
  public synchronized void setNegative(boolean flag) {
    // Swaps every Pos color for its Neg pair; setKiosk reads _negative for the zoom color, so this
    // should be set before setKiosk.
    _negative = flag;
    if(_negative) {
      _graphicPanel.setBackground(_bgColorNeg);
      _graphicPanel.setDataColor(0, _sampleColorNeg);
      _graphicPanel.setAxisLegends(titleFont,superFont,_statusColorNeg,Color.lightGray);
      _graphicPanel.setBackground(_bgColorNeg);
      _statusBar.setForeground(_statusColorNeg);
      _statusBar.setBackground(_statusBGColorNeg);
    } else {
      _graphicPanel.setBackground(_bgColorPos);
      _graphicPanel.setDataColor(0, _sampleColorPos);
      _graphicPanel.setAxisLegends(titleFont,superFont,_statusColorPos,Color.lightGray);
      _statusBar.setForeground(_statusColorPos);
      _statusBar.setBackground(_statusBGColorPos);
    }
  }


  
  /**
   * Sets minimum bit level for scaling
   */
  public synchronized void setMinBitLevel(int level) {    
    _minBitLevel = level;
  }

  

  /**
   * Sets diagnostics
   * @param diag - channel name for which to write psd file, otherwise "all"
   */
  public synchronized void setDiagnostics(String diag) {
    // A non-empty value makes refresh append the peak PSD near 60 Hz to a file, either for the
    // channel whose id equals this value or for all channels when it is "ALL".
    _diagnostics  = diag;
  }


  
  /**
   * Sets up window for zoom (or mouse edit) on Kiosk data
   * @param k - kiosk; null means no kiosk
   */
  public synchronized void setKiosk(Parameters k) {
    // The TZOffset is read in hours, so -5 becomes -18000000 ms; passing null leaves the earlier
    // zoom and time-zone settings in place.
    _kiosk = k;
    if(_kiosk != null) {
      _graphicPanel.setToolTipText("Click to Pause, then again to Zoom");
      _graphicPanel.setZoom(true);
      if(_negative) {
        _graphicPanel.setZoomColor(Color.blue);
      } else {
        _graphicPanel.setZoomColor(Color.red);
      }
      _utcTZ = _kiosk.getValue("TimeZone");
      _utcOffset = _kiosk.getLong("TZOffset",0)*3600000L;
  
    }
  }
  
  
  
  public synchronized void setCPV(double cpv) {
    _cpv = cpv;
  }



  public synchronized void setSNS(double sns) {
    _sns = sns;
  }
  


  public synchronized void setWidth(int width) {
    _windowWidth = width;
  }



  public synchronized void setChanId(String id) {
    _chanId = id;
  }

  
  
  public synchronized void setChTitle(String sb) {
    _chTitle = sb;
  }

  
  
  /**
   * An empty abbreviation is rejected and the previous one kept.
   */
  public synchronized boolean setOtherAbbreviation(String abbrev) {
    if(abbrev.length() > 0) {
      _abbreviation = abbrev;
      return true;
    } else {
      return false;
    }
  }



  public synchronized String getOtherAbbreviation() {
    return _abbreviation;
  }
  
  
  
  /**
   * Zero and negative factors are rejected because formatNumber and the axis format divide by this
   * value; a displayed value is counts divided by the factor.
   */
  public synchronized boolean setOtherScaleFactor(double s) {
    if(s > 0) {
      _otherScaleFactor = s;
      return true;
    } else {
      return false;
    }
  }



  public synchronized double getOtherScaleFactor() {
    return _otherScaleFactor;
  }
  



  /**
   * Decimal places for the Y axis under "other" units; negative counts are rejected.
   */
  public synchronized boolean setOtherDecimalPlaces(int d) {
    if(d >= 0) {
      _decimalPlaces = d;
      return true;
    } else {
      return false;
    }
  }



  public synchronized int getOtherDecimalPlaces() {
    return _decimalPlaces;
  }
  
  
  /**
   * Sets Y limits
   * @param yLimits - number of counts from zero to top of screen
   */
  public synchronized void setYLimits(double yLimits) {
    // Both limits start equal; the live one is recomputed from the data on the next repaint.
    _yLimits = yLimits;
    _liveYLimits = yLimits;
  }

  
  
  /**
   * Returns y limit
   * @return yLimits - number of counts from zero to top of screen
   */
  public double getYLimits() {
    // Reports the last live limit, meaning the clamped absolute peak, without taking the panel
    // lock.
    return _liveYLimits;
  }

  
  /**
   * Sets autoscale
   * @param autoScale
   */
  public synchronized void setAutoScale(boolean autoScale) {
    _autoScale = autoScale;
  }

  
  /**
   * Sets units displayed on the Y axis and in the status bar
   * @param y - 1 = counts, 2 = volts, 3 = g, 4 = cm/sec^2, 5 = gal, 6= other
   */
  public void setYDisplayUnits(int y) {
    _yDisplayUnits = y;
  }
  
  
  public int getYDisplayUnits() {
    return _yDisplayUnits;
  }




  /**
   * Updates dataset and status bar, then renders graphic to screen
   */
  public synchronized void refresh() {
    
    // Runs inside renderLoop while both the panel monitor and _ObjSync are held.
    double maxPsd, psdFreq;
    // Frequency band searched for the diagnostics peak.
    double lfFreq = 59.0;
    double hfFreq = 61.0;
    
    if(_origBuf == null) {
      return;
    }

    _paintBuf = (double[])_origBuf.clone();
    int len = _paintBuf.length;
  
    int offset = 0;
    int mostSamps = 1024;
    // Statistics use only the newest 1024 samples, or 4096 above 1000 sps; for example, at 2000
    // sps with 60000 samples the offset is 55904.
    if(_sps > 1000) {
      mostSamps = 4096;
      _PSD_POINTS = 8192;
    }
    if(len > mostSamps) {
      offset = len - mostSamps;
    } 

    FFTDataSet fftSet = new FFTDataSet(_origBuf, offset, len - 1, _sps);

    // Get RMS and PP before mean is removed 
    _peak = fftSet.absPeak();
    _mean = fftSet.mean();
    _rms = fftSet.rms();
    _rmsIndB = fftSet.rmsIndB(8388608);
    _peakToPeak = Math.abs(fftSet.maxPeak() - fftSet.minPeak());
    fftSet.removeMean();
    fftSet.absPeak();

    // both FFT and PSD in real time window
    if(len > 1) {

      // Instantaneous
      if(isViewingFFT()) {
        _fftScopeFrame.setFFTDataSet(fftSet);
        _fftScopeFrame.render();
      }
      
      // PSD
      if(isViewingPSD() && _psdbuf != null && _psdbuf.length > _PSD_POINTS) {
        PSDDataSet psdSet = new PSDDataSet(_psdbuf, _sps);
        psdSet.psdParams(6, _sps, 0.625);
        psdSet.removeMean();

        // handle diagnostics: append the peak PSD between lfFreq and hfFreq to a file
        if(_diagnostics.length() > 0 && _sps >= 200) {
          if(_chanId.equals(_diagnostics) || _diagnostics.equalsIgnoreCase("ALL")) {
            // Double.MIN_VALUE is the smallest positive double, and it is written unchanged when
            // no bin falls within 59–61 Hz.
            maxPsd = Double.MIN_VALUE;
            // The loop stops at the first bin above hfFreq, which relies on the bins being in
            // ascending frequency order.
            for(int i = 0; i < psdSet.psdPoints(); i++) {
              psdFreq = psdSet.psdFreqAt(i);
              if(psdFreq >= lfFreq && psdFreq <= hfFreq) {
                maxPsd = Math.max(maxPsd,psdSet.psdValueAt(i));
              } else if (psdFreq > hfFreq) {
                break;
              }
            }
            try {
              // Opened in append mode, so each refresh adds one line to PSD_<chanId>_psd.asc in
              // the user's home directory.
              BufferedWriter out = new BufferedWriter(new FileWriter(System.getProperty("user.home") + File.separatorChar + "PSD" + "_" + _chanId + "_psd" + ".asc",true));
              out.write("" + maxPsd);
              out.newLine();
              out.close();
            } catch(IOException e) {
              System.out.println("*** Error: " + e.toString());
            }
          }
        }

        _psdScopeFrame.setPSDDataSet(psdSet);
        _psdScopeFrame.render();
      }
    }
    
    double dataMean = 0.0;
    if(_removeMean) {
      dataMean = _mean;
    }

    // Sample count of the snapshot, shown as "Samples" in the status bar.
    _paintBufSampleNum = _ringBuf.getSnapshotSampleNum();

    requestRepaint();
 }
 
 
 
 /**
  * The frame is created once and then only re-shown; the title, colors, CPV and SNS given at
  * creation are kept.
  */
 public synchronized void openFFT(String title) {
   if(_fftScopeFrame == null) {
     _fftScopeFrame = new FFTScopeFrame(title, _chanId, false, _negative, _cpv, _sns);
     _fftScopeFrame.validate();
       GUI.centerComponent(_fftScopeFrame,null);
   }
   _fftScopeFrame.setVisible(true);
}
 
 
 
 public synchronized void openPSD(String title) {
   // do this unless open
   if(_psdScopeFrame == null) {
     _psdScopeFrame = new PSDScopeFrame(title, _chanId, false, _negative, _cpv, _sns);
     _psdScopeFrame.validate();
       GUI.centerComponent(_psdScopeFrame,null);
   }
   _psdScopeFrame.setVisible(true);
}
 
 
 
 /**
  * Wakes up render thread (if running) for repaint
  */
 public synchronized void render() {
   // Running: wakes the worker, which gets the monitor once this method returns. Paused: repaints
   // the existing buffer once so "PAUSED" appears, and later calls do nothing until resume.
   if(!_paused) {
    _instancePaused = false;
    notify();
  } else {
    // only render here if not running render thread
    if(!_instancePaused) {
      _instancePaused = true;
      requestRepaint();
    }
  }
 }
 
 
 
 
 /**
  * Renders graphic to screen (waits until notified)
  */
 private synchronized void renderLoop() {
   try {
      while(true) {
        wait();
        synchronized(_ObjSync) {  // so doesnt muck up refresh
          _origBuf = _ringBuf.getDoubleSnapshot();
          if(isViewingPSD()) {
            _psdbuf = _psdRingBuf.getDoubleSnapshot();
          }
          refresh();
        }
      }
    } catch(InterruptedException ie) {
      // interrupted by quit(), thread ends
    } catch(Exception e) {
      e.printStackTrace();
      GUI.error("renderLoop: " + e.getMessage());
    }
 }

 
  /**
   * Also called on the caller's thread from clear() and pause(), so it takes the panel monitor and
   * _ObjSync in the same order as renderLoop.
   */
  public synchronized void requestRepaint() {
    
    DataSet ds = null;
    double[] renderingBuf = null;

    if(_sps <= 0) {
      return;
    }
    
    // _ringBuf reallocated only if new width
    synchronized(_ObjSync) {

      // new Data Viewer ring buffer
      if(_windowWidth != _oldWindowWidth) {
        // A width change only reallocates the ring buffer at width*sps samples, dropping the old
        // samples, and draws nothing on that pass.
        _ringBuf = new IntRingBuf(_windowWidth*_sps);
        _oldWindowWidth = _windowWidth;
      } else {

        renderingBuf = _paintBuf;
        if(renderingBuf == null) {
          return;
        }
        
        ds = new DataSet(renderingBuf);

        if(_removeMean) {
          ds.removeMean();
        }

        _graphicPanel.setDataSet(0,ds);

        // Taken after any mean removal, so the limit matches the plotted values and not the raw
        // ones.
        _liveYLimits = ds.absPeak();

        if(_liveYLimits < _minBitLevel) {
          _liveYLimits = _minBitLevel;
        }

        _graphicPanel.setSps(_sps);
        // Each factor turns counts into display units; with cpv 1000 and sns 2, the g factor is
        // 1/2000, so 4000 counts shows as 2 g, and cm/s² multiplies that by 980.665.
        switch(_yDisplayUnits) {
          case _Y_DISPLAY_COUNTS:
            _graphicPanel.setYAxisFormat(1.0,0);
            break;
          case _Y_DISPLAY_VOLTS:
            _graphicPanel.setYAxisFormat((1.0/_cpv),6);
            break;
          case _Y_DISPLAY_G:
            _graphicPanel.setYAxisFormat((1.0/(_sns*_cpv)),6);
        	  break;
        	case _Y_DISPLAY_CM:
        	  _graphicPanel.setYAxisFormat((980.665/(_sns*_cpv)),6);
           break;
          case _Y_DISPLAY_GAL:
            _graphicPanel.setYAxisFormat((981.0/(_sns*_cpv)),6);
            break;
          case _Y_DISPLAY_OTHER:
            _graphicPanel.setYAxisFormat((1.0/_otherScaleFactor),_decimalPlaces);
            break;
        }
      
        if(_autoScale) {
          // Copying the live limit into _yLimits means that turning autoscale off keeps the last
          // automatic scale.
          _graphicPanel.setLinearDataLimits(0.0,0.0,renderingBuf.length,0.0);
          _yLimits = _liveYLimits;
          _graphicPanel.autoScaleLinearY(_minBitLevel);
        } else {
          // Fixed range, symmetric about zero.
          _graphicPanel.setLinearDataLimits(0.0,_yLimits,renderingBuf.length,-_yLimits);
        }
        
        updateStatusBar();
        _graphicPanel.repaint();
      }
    }
  }


  
  /**
   * Width is whole seconds from integer division: 3050 samples at 100 sps shows 30s.
   */
  private void updateStatusBar() {
    // produces status line of ScopePanel
    
    StringBuffer statusStrBuf = new StringBuffer();
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(2);
    df.setMaximumFractionDigits(2);
    
    if(_chTitle != null) {
      statusStrBuf.append(_chTitle);
      statusStrBuf.append("  ");
    }
    
    statusStrBuf.append(" Width: ");
    statusStrBuf.append(_paintBuf.length/_sps);
    statusStrBuf.append("s");
    statusStrBuf.append("  SPS: ");
    statusStrBuf.append(_sps);

    statusStrBuf.append("  RMS: ");
    if(_yDisplayUnits == _Y_DISPLAY_COUNTS) {
      statusStrBuf.append(Misc.places(_rms,2));
    } else {
      statusStrBuf.append(formatNumber(_rms));
    }
    statusStrBuf.append(" (");
    statusStrBuf.append(Misc.places(_rmsIndB,2));
    statusStrBuf.append("dB)");

    statusStrBuf.append("  PP: ");
    statusStrBuf.append(formatNumber(_peakToPeak));

    statusStrBuf.append("  Abs Peak: ");
    statusStrBuf.append(formatNumber(_peak));

    statusStrBuf.append("  Mean: ");
    statusStrBuf.append(formatNumber(_mean));

    statusStrBuf.append("   Samples: ");
    statusStrBuf.append(_paintBufSampleNum);

    if(_paused) {
      if(_kiosk != null && _pauseTime != 0) {
        // Steps back from the pause time by the seconds between the panel's left value and the
        // buffer end: length 3000, left 1000 at 100 sps gives 20000 ms earlier, truncated to whole
        // seconds before scaling.
        long pauseSecond = _pauseTime - ((long)_paintBuf.length - (long)_graphicPanel.getLeft())/(long)_sps * 1000L;
        statusStrBuf.append("  PAUSED at " + formatTimeString(pauseSecond));
      } else {
        statusStrBuf.append("  PAUSED");
      }
    }
    _statusBar.setText(statusStrBuf.toString());


    
  }
  
  
  
  /**
   * Volts are shown in millivolts: n=500 with cpv 1000 gives "500.00mv".
   */
  private String formatNumber(double n) {
    switch(_yDisplayUnits) {
      case _Y_DISPLAY_COUNTS:
        return Misc.places(n,0);
      case _Y_DISPLAY_VOLTS:
        return Misc.places(1000*n/_cpv,2) + "mv";
      case _Y_DISPLAY_G:
        return Misc.places(n/(_cpv*_sns),3) + "g";
      case _Y_DISPLAY_CM:
        return Misc.places(980.665*n/(_cpv*_sns),3) + "cm/s^2";
      case _Y_DISPLAY_GAL:
        return Misc.places(981*n/(_cpv*_sns),3) + "gal";
      case _Y_DISPLAY_OTHER:
        return Misc.places((n/_otherScaleFactor),3) + _abbreviation;
    }
    return "N/A";
  }



  /**
   * The formatter is fixed to GMT and the stored offset is added to the time itself, so the
   * printed clock is shifted by that offset and labelled with _utcTZ.
   */
  protected String formatTimeString(long ms) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    df.setTimeZone(TimeZone.getTimeZone("GMT"));
    long offset = 0;
    String label = "GMT";
    if(_utcTZ != null) {
      label = _utcTZ;
      offset = _utcOffset;
    }
    return(df.format(new Date(ms+offset)) + " " + label);
  }
  
  
  
  /**
   * Affects only the plotted trace; the status statistics are computed before any mean removal.
   */
  public void setMeanRemoval(boolean flag) {
    _removeMean = flag;
  }
  
  
  
  public void setSPS(int sps) {
    _sps = sps;
  }


  /**
   * Reports the panel as reachable by keyboard focus traversal.
   */
  public boolean isFocusTraversable() { return true; }


  
  /**
   * The first click pauses like pause() but without a repaint; a click while already paused with
   * no kiosk starts a mouse edit at the click point.
   */
  void this_mousePressed(MouseEvent ev) {

    // no kiosk, do click edit
    if(_paused && _kiosk == null) {
      _graphicPanel.setMouseEdit(true);
      _graphicPanel.mouseEditClick(ev.getX(),ev.getY(),true);
    }
    
    if(!_myPause) {
      _pauseTime = System.currentTimeMillis();
    }
    _myPause = true;
    _paused = true;
  }



  void this_mouseReleased(MouseEvent ev) {
    
    // In kiosk mode the panel's left value can move after a click, so the PAUSED time is
    // recomputed here.
    if(_paused && _kiosk != null && _paintBuf != null) {  // only updates statusbar when kiosk
      updateStatusBar();
    }
  }


  
  void this_keyPressed(KeyEvent ev) {
    
    // Same refresh of the paused status line after a key press in kiosk mode.
    if(_paused && _kiosk != null && _paintBuf != null) {  // only rewrites statusbar when kiosk
      updateStatusBar();
    }
  }

}
