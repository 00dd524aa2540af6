/*
 * Modal dialog that edits the viewer's three scaling values for one channel, starting from the
 * values the viewer holds now. The caller shows it, which blocks until the dialog closes, and then
 * asks allChannelsSame whether to skip asking for later channels. Only an OK that passes the check
 * writes back to the viewer.
 */
package kmi.smarts.smartsviewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.tools.Language;
import kmi.tools.Misc;

/**
 * Asks for the bit weights of one channel of a file that doesn't hold them: full scale in counts
 * and in volts, and the sensor's sensitivity (V/g). OK puts them into the viewer's _fullScaleADC,
 * _fullScaleVolts and _sensitivity; "All channels the same" spares the questions for the rest.
 */
public class FileViewerSensitivityDlg extends JDialog
{
  private FileViewerFrame _fview;
  private JTextField _fsADC, _fsVolts, _sensitivity;
  private JCheckBox _allSame = new JCheckBox(Language.translate("All channels the same"));
  /**
   * Set only by an OK that passes the check; if the dialog is closed any other way it stays false,
   * so the caller keeps asking for the next channel.
   */
  private boolean _all = false;

  public FileViewerSensitivityDlg(Frame frame, FileViewerFrame fview, String chanId)
  {
    super(frame, Language.translate("Channel") + " " + chanId, true);
    _fview = fview;
    _fsADC = new JTextField("" + fview._fullScaleADC, 10);
    _fsVolts = new JTextField("" + fview._fullScaleVolts, 10);
    _sensitivity = new JTextField("" + fview._sensitivity, 10);
    JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
    fields.setBorder(new EmptyBorder(10, 10, 10, 10));
    fields.add(new JLabel(Language.translate("Full scale (counts):")));
    fields.add(_fsADC);
    fields.add(new JLabel(Language.translate("Full scale (V):")));
    fields.add(_fsVolts);
    fields.add(new JLabel(Language.translate("Sensitivity (V/g):")));
    fields.add(_sensitivity);
    fields.add(_allSame);
    JButton ok = new JButton(Language.translate("OK"));
    ok.addActionListener(e -> ok());
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(ok);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);
    pack();
  }

  /**
   * Centering here rather than in the constructor places the dialog over wherever the viewer is at
   * the moment it is shown.
   */
  public void setVisible(boolean visible)
  {
    if (visible)
      GUI.centerComponent(this, _fview);
    super.setVisible(visible);
  }

  private void ok()
  {
    int adc = Misc.atoi(_fsADC.getText().trim());
    double volts = Misc.atod(_fsVolts.getText().trim()), sens = Misc.atod(_sensitivity.getText().trim());
    // A zero or negative value, including text the parser turns into zero or less, shows the error
    // and returns with the dialog still open and the viewer's values untouched.
    if (adc <= 0 || volts <= 0 || sens <= 0)
    {
      GUI.error(Language.translate("Values must be greater than zero"));
      return;
    }
    _fview._fullScaleADC = adc;
    _fview._fullScaleVolts = volts;
    _fview._sensitivity = sens;
    // The checkbox is read only after the check passes, so a rejected OK records nothing.
    _all = _allSame.isSelected();
    dispose();
  }

  public boolean allChannelsSame()
  {
    return _all;
  }
}
