package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class for handling button events in Q330TestGUI; the frame wires it up.
 */

class Q330TestGUI_database_actionAdapter implements ActionListener {
  Q330TestGUI adaptee;

  Q330TestGUI_database_actionAdapter(Q330TestGUI adaptee) {
    this.adaptee = adaptee;
  }
  /**
   * Forwards the database menu action so its handling stays in Q330TestGUI.
   */
  public void actionPerformed(ActionEvent e) {
    adaptee.database_actionPerformed(e);
  }
}
