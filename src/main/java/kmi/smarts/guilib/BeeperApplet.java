/*
 * Runs a BeeperContainer either as an applet, which reads the HTTPHost and Port parameters, or as
 * a standalone window, which takes host and port from the first two command-line arguments.
 * makeContentPane builds and initialises the container. start calls it once and keeps the result
 * in builtPane, so a later start, after stop has cleared svc, restores the same container.
 */
package kmi.smarts.guilib;

import java.awt.Container;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class BeeperApplet extends JApplet {

  private boolean inAnApplet = true;
  /** HTTPHost and Port when run as an application (main's arguments). */
  private String[] mainArgs = null;
  BeeperContainer svc = null;
  private BeeperContainer builtPane = null;

  public BeeperApplet() {
    this(true);
  }

  public BeeperApplet(boolean inAnApplet) {
    this.inAnApplet = inAnApplet;
    if (inAnApplet) {
      getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
    }
  }

  /**
   * The first start builds the content pane; later starts reuse it.
   */
  public void start() {
    if (builtPane == null) {
      setContentPane(makeContentPane());
      builtPane = svc;
    } else {
      svc = builtPane;
    }
  }

  public void stop() {
    if (svc != null) {
	svc = null;
    }
  }

  public Container makeContentPane() {
    // In application mode mainArgs must hold at least two elements, host then port, or this
    // indexing throws.
    String hostAddr = inAnApplet ? getParameter("HTTPHost") : mainArgs[0];
    String port = inAnApplet ? getParameter("Port") : mainArgs[1];

    svc = new BeeperContainer(hostAddr, port);
    try {
        svc.init();
    } catch (Exception e) {
	e.printStackTrace();
	// A failed init ends the whole process rather than returning a half-built pane.
	System.exit(0);
    }
    return svc;
  }

  public static void main(String[] args) {
    BeeperApplet cp;
    JFrame frame = new JFrame("Application version: " + "BeeperApplet");
    try {
      cp = new BeeperApplet(false);
      cp.mainArgs = args;
      frame.setContentPane(cp.makeContentPane());
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.pack();
      frame.setVisible(true);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
