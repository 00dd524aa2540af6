package kmi.guiutil;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/** Asks for a password (shown as dots) when made; getPassword() is null when cancelled. */
public class PasswordDialog
{
  private String _password = null;

  public PasswordDialog(Frame parent, String prompt, String title)
  {
    JPasswordField field = new JPasswordField(16);
    if (JOptionPane.showConfirmDialog(parent, new Object[] {prompt, field}, title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
      _password = new String(field.getPassword());
  }

  public String getPassword()
  {
    return _password;
  }
}
