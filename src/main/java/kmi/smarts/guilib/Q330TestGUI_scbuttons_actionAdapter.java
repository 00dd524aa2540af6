package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class for handling button events in Q330TestGUI; the frame wires it up.
 */

class Q330TestGUI_scbuttons_actionAdapter implements ActionListener {
  Q330TestGUI adaptee;
  int ndx;

  Q330TestGUI_scbuttons_actionAdapter(Q330TestGUI adaptee, int ndx) {
    this.adaptee = adaptee;
    this.ndx = ndx;
  }
  /**
   * Forwards the action of SC button ndx so its handling stays in Q330TestGUI.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.scbuttons_actionPerformed(e, ndx);
  }
}
