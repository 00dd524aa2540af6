package kmi.guiutil;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kmi.tools.UserMsg;

/**
 * Messages and prompts for the user. Without a display the message is only logged and a prompt
 * answers null (cancelled), so a runtime module never waits on a window.
 */
public class GUI
{
  /** Logs the error and, with a display, shows it in a window that does not wait to be closed. */
  public static void error(String msg)
  {
    UserMsg.error(msg);
    if (GraphicsEnvironment.isHeadless())
      return;
    SwingUtilities.invokeLater(() -> {
      JDialog dialog = new JOptionPane(msg, JOptionPane.ERROR_MESSAGE).createDialog("Error");
      dialog.setModal(false);
      dialog.setVisible(true);
    });
  }

  /** The text the user types at the prompt, or null when cancelled or with no display. */
  public static String getString(String prompt, String title)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      UserMsg.warning(title + ": no display to ask \"" + prompt + "\"");
      return null;
    }
    return JOptionPane.showInputDialog(null, prompt, title, JOptionPane.QUESTION_MESSAGE);
  }
}
