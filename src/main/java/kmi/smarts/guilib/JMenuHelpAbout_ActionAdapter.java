package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class for handling button events in Q330TestGUI; the frame wires it up.
 */

class JMenuHelpAbout_ActionAdapter implements ActionListener {
  Q330TestGUI adaptee;

  JMenuHelpAbout_ActionAdapter(Q330TestGUI adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Forwards the Help/About menu action so its handling stays in Q330TestGUI.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.jMenuHelpAbout_actionPerformed(e);
  }
}
