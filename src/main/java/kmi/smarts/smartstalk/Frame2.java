package kmi.smarts.smartstalk;

import javax.swing.JFrame;

/** The frame that hosts ModulesDocProcess: it shows the dialog's status messages in its title. */
public class Frame2 extends JFrame
{
  public void statusMsg(String msg)
  {
    setTitle(msg);
  }
}
