/*
 * Shows a form with the prompt, two labelled fields and a checkbox through JOptionPane, all inside
 * the constructor. The fields stay in the object, so the getters read what the user left in them
 * after the dialog closes, even when it was cancelled. _accepted records whether OK was pressed.
 */
package kmi.guiutil;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for a user name and password, starting from the given ones, with a "Remember" box, when
 * made. accepted() is false when cancelled.
 */
public class UsernamePasswordDialog
{
  private boolean _accepted;
  private JTextField _user;
  private JPasswordField _password;
  private JCheckBox _remember;

  public UsernamePasswordDialog(Component parent, String prompt, String title, String user,
                                String password, boolean remember)
  {
    _user = new JTextField(user, 16);
    _password = new JPasswordField(password, 16);
    _remember = new JCheckBox("Remember", remember);
    Object[] form = {prompt, new JLabel("User name"), _user, new JLabel("Password"), _password, _remember};
    // showConfirmDialog blocks until the dialog closes. Cancel or closing the window counts as not
    // accepted.
    _accepted = JOptionPane.showConfirmDialog(parent, form, title, JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
  }

  public boolean accepted()
  {
    return _accepted;
  }

  public String username()
  {
    return _user.getText();
  }

  public String password()
  {
    // The password comes back from the field as a char array and is returned as a new String.
    return new String(_password.getPassword());
  }

  public boolean remember()
  {
    return _remember.isSelected();
  }
}
