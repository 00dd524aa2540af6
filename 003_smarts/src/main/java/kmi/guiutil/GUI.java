package kmi.guiutil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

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

  /** Logs the message and, with a display, shows it in a window that does not wait to be closed. */
  public static void info(String msg)
  {
    info(msg, "Information");
  }

  public static void info(String msg, String title)
  {
    UserMsg.log(msg);
    show(msg, title, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void warning(String msg)
  {
    UserMsg.warning(msg);
    show(msg, "Warning", JOptionPane.WARNING_MESSAGE);
  }

  private static void show(String msg, String title, int type)
  {
    if (GraphicsEnvironment.isHeadless())
      return;
    SwingUtilities.invokeLater(() -> {
      JDialog dialog = new JOptionPane(msg, type).createDialog(title);
      dialog.setModal(false);
      dialog.setVisible(true);
    });
  }

  /** The choice the user picks (dflt first), or null when cancelled or with no display. */
  public static String getChoice(String title, String prompt, String[] choices, String dflt)
  {
    if (GraphicsEnvironment.isHeadless())
      return null;
    return (String) JOptionPane.showInputDialog(null, prompt, title, JOptionPane.QUESTION_MESSAGE,
                                                null, choices, dflt);
  }

  /** Puts c in the middle of over, or of the screen when over is null. */
  public static void centerComponent(Component c, Component over)
  {
    Dimension size = c.getSize();
    if (over != null && over.isShowing())
    {
      java.awt.Point p = over.getLocationOnScreen();
      c.setLocation(p.x + (over.getWidth() - size.width) / 2, p.y + (over.getHeight() - size.height) / 2);
    }
    else
    {
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      c.setLocation((screen.width - size.width) / 2, (screen.height - size.height) / 2);
    }
  }

  private static String _iconFile = null;

  /** The icon (an image resource beside the window's class) that setGUIObject gives a window. */
  public static void setIconFile(String name)
  {
    _iconFile = name;
  }

  /** Gives the window the icon named by setIconFile, when there is one. */
  public static void setGUIObject(java.awt.Window w)
  {
    java.net.URL url = _iconFile == null ? null : w.getClass().getResource(_iconFile);
    if (url != null)
      w.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
  }
}
