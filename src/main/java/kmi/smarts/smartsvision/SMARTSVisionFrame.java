/*
 * Builds a Swing window whose content is a SMARTSVisionContainer. Its settings come either from
 * KioskMode.cfg in the user's home directory or from explicit constructor arguments. Each
 * constructor stores the settings in fields and then calls jbInit, which creates and connects the
 * container through makeContentPane, sets the icon and centers the window. Closing the window
 * cleans up the container and exits the JVM only if setSysExitEnabled(true) was called.
 */
package kmi.smarts.smartsvision;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

public class SMARTSVisionFrame extends JFrame {
  SMARTSVisionContainer svc = null;
  private String _hostAddr;
  private String _port;
  private boolean _realTimeFFT = false;
  private boolean _negative = false;
  private int _minBitLevel = 15;
  private int _maxTxChannels = 24;
  private boolean _sysExitEnabled = false;
  private Parameters _cpvValues = new Parameters();
  private Parameters _snsValues = new Parameters();
  private String _diagnostics = "";
  private boolean _singlePane = true;

  public SMARTSVisionFrame() {
    // Connection settings come from the kiosk config file in the user's home directory
    ConfigFile cf = new ConfigFile(System.getProperty("user.home") +
        File.separatorChar + "KioskMode.cfg");
    // Read errors are swallowed, so the fields keep their defaults unless a Host value is still
    // found.
    try {
      cf.read();
    }
    catch (IOException e) {}
    String hostAddr = cf.getValue("Host");
    // The other settings are applied only when Host is present; otherwise _hostAddr and _port stay
    // null and are passed to the container that way.
    if(hostAddr != null) {
      _hostAddr = hostAddr;
      // Port falls back to "9999", while real-time FFT and single pane are forced no matter what
      // the file says.
      _port = cf.getValue("Port", "9999");
      _realTimeFFT = false;
      _negative = cf.getBoolean("Negative", false);
      _singlePane = true;
    }
    
    // Window events must be enabled for processWindowEvent to receive WINDOW_CLOSING.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  public SMARTSVisionFrame(String hostAddr, String port,
      boolean realTimeFFT, boolean negative, int minBitLevel, int maxTxChannels,
      Parameters cpvValues, Parameters snsValues, String diagnostics,
      boolean singlePane)
  {
    _hostAddr = hostAddr;
    _port = port;
    _realTimeFFT = realTimeFFT;
    _negative = negative;
    _minBitLevel = minBitLevel;
    _maxTxChannels = maxTxChannels;
    _cpvValues = cpvValues;
    _snsValues = snsValues;
    _diagnostics = diagnostics;
    _singlePane = singlePane;
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Defaults to false, so closing the window cleans up the container but leaves the JVM running.
   */
  public void setSysExitEnabled(boolean sysExitEnabled) {
    _sysExitEnabled = sysExitEnabled;
  }
  
  private void jbInit() throws Exception {
    setSize(new Dimension(400, 300));
    setTitle("ROCKVision");
    // A connection failure inside makeContentPane ends the process even when _sysExitEnabled is
    // false.
    setContentPane(this.makeContentPane());
    // A missing icon is reported but does not stop the window from opening.
    try {
      setIconImage(new ImageIcon(SMARTSVisionFrame.class.
          getResource("SMARTSVisionIcon.gif")).getImage());
    }
    catch (Exception ex) {
      GUI.error("Unable to access SMARTSVisionIcon.gif");
    }
    this.validate();   
    GUI.centerComponent(this, null);
  }
  
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
      // svc is cleared so that a repeated closing event does not run cleanup twice.
      if(svc != null) {
        svc.cleanup();
        svc = null;
      }
      if(_sysExitEnabled)
        System.exit(0);
    }
  }
  
  public Container makeContentPane() {
    svc = new SMARTSVisionContainer(_hostAddr, _port, _realTimeFFT,
         _negative, _minBitLevel, _maxTxChannels, 
         _cpvValues, _snsValues, _diagnostics, _singlePane);
    try {
      // The container is initialised before it connects.
      svc.init();
      svc.connect();
    }
    catch (Exception ex) {
        ex.printStackTrace();
      System.exit(0);
    }
    return svc;
  }

}
