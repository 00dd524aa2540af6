/*
 * Forwards each action event it receives to the alarm4_actionPerformed method of the PGAGUI given
 * at construction.
 */
package kmi.smarts.guilib;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PGAGUI_alarm4_actionAdapter implements ActionListener {
  PGAGUI adaptee;

  PGAGUI_alarm4_actionAdapter(PGAGUI adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.alarm4_actionPerformed(e);
  }
}
