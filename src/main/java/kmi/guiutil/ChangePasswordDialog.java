package kmi.guiutil;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks for the old password and the new one, typed twice, when made. getOldPassword() and
 * getNewPassword() are null when cancelled or when the two new ones differ (the user is told).
 */
public class ChangePasswordDialog
{
  private String _old = null;
  private String _new = null;

  public ChangePasswordDialog(Component parent, String title, String application)
  {
    JPasswordField oldField = new JPasswordField(16), newField = new JPasswordField(16),
      againField = new JPasswordField(16);
    Object[] form = {new JLabel("Old password"), oldField, new JLabel("New password"), newField,
      new JLabel("New password again"), againField};
    if (JOptionPane.showConfirmDialog(parent, form, application + ": " + title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
      return;
    String newPassword = new String(newField.getPassword());
    if (!newPassword.equals(new String(againField.getPassword())))
    {
      GUI.error("The two new passwords differ: the password is not changed");
      return;
    }
    _old = new String(oldField.getPassword());
    _new = newPassword;
  }

  public String getOldPassword()
  {
    return _old;
  }

  public String getNewPassword()
  {
    return _new;
  }
}
