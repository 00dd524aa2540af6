package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class for handling button events in Q330TestGUI
 */

class Q330TestGUI_dacOut_actionAdapter implements ActionListener {
  Q330TestGUI adaptee;

  Q330TestGUI_dacOut_actionAdapter(Q330TestGUI adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Forwards the dacOut button action so its handling stays in Q330TestGUI.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.dacOut_actionPerformed(e);
  }
}
