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
 * answers null (cancelled), so a runtime module never waits on a window; a prompt for text fails
 * as its Swing dialog does (HeadlessException).
 */
public class GUI
{
  /** The screen's size (a plain 1024x768 with no display). */
  public static final Dimension SCREEN_SIZE = GraphicsEnvironment.isHeadless()
      ? new Dimension(1024, 768) : Toolkit.getDefaultToolkit().getScreenSize();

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

  /** The text the user types at the prompt, or null when cancelled; with no display Swing's HeadlessException. */
  public static String getString(String prompt, String title)
  {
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

  public static final javax.swing.border.Border STANDARD_LOWERED_BORDER =
      javax.swing.BorderFactory.createLoweredBevelBorder();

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

  /** True when the user answers Yes; false on No, when closed, or with no display. */
  public static boolean getYesNo(String prompt, String title)
  {
    return getYesNo(null, prompt, title);
  }

  public static boolean getYesNo(Component parent, String prompt, String title)
  {
    if (GraphicsEnvironment.isHeadless())
      return false;
    return JOptionPane.showConfirmDialog(parent, prompt, title, JOptionPane.YES_NO_OPTION)
        == JOptionPane.YES_OPTION;
  }

  /** The text typed at the prompt (starting as dflt), or null when cancelled; headless as above. */
  public static String getString(String prompt, String title, String dflt)
  {
    return (String) JOptionPane.showInputDialog(null, prompt, title, JOptionPane.QUESTION_MESSAGE,
                                                null, null, dflt);
  }

  public static String getChoice(Component parent, String title, String prompt, String[] choices, String dflt)
  {
    if (GraphicsEnvironment.isHeadless())
      return null;
    return (String) JOptionPane.showInputDialog(parent, prompt, title, JOptionPane.QUESTION_MESSAGE,
                                                null, choices, dflt);
  }

  public static void error(Component parent, String msg)
  {
    UserMsg.error(msg);
    if (!GraphicsEnvironment.isHeadless())
      JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
  }

  public static void info(Component parent, String msg)
  {
    UserMsg.log(msg);
    if (!GraphicsEnvironment.isHeadless())
      JOptionPane.showMessageDialog(parent, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  /** Long text in a scrolling box that waits to be closed. */
  public static void scrollInfo(String text, String title)
  {
    UserMsg.log(title + ":\n" + text);
    if (GraphicsEnvironment.isHeadless())
      return;
    javax.swing.JTextArea area = new javax.swing.JTextArea(text, 20, 60);
    area.setEditable(false);
    JOptionPane.showMessageDialog(null, new javax.swing.JScrollPane(area), title, JOptionPane.INFORMATION_MESSAGE);
  }

  private static javax.swing.JWindow _floater = null;
  private static javax.swing.JLabel _floaterText = null;

  /** A small note of work in progress, in the middle of the screen, that does not wait; null hides it. */
  public static void floater(String msg)
  {
    if (msg != null)
      UserMsg.log(msg);
    if (GraphicsEnvironment.isHeadless())
      return;
    SwingUtilities.invokeLater(() -> {
      if (_floater == null)
      {
        _floater = new javax.swing.JWindow();
        _floaterText = new javax.swing.JLabel("", javax.swing.SwingConstants.CENTER);
        _floaterText.setBorder(javax.swing.BorderFactory.createCompoundBorder(STANDARD_LOWERED_BORDER,
            javax.swing.BorderFactory.createEmptyBorder(8, 16, 8, 16)));
        _floater.getContentPane().add(_floaterText);
      }
      if (msg == null)
      {
        _floater.setVisible(false);
        return;
      }
      _floaterText.setText(msg);
      _floater.pack();
      centerComponent(_floater, null);
      _floater.setVisible(true);
    });
  }
}
