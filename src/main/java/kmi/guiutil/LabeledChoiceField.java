/*
 * Builds a panel holding a label and a combo box of choices, with the label at the west edge, or
 * the north edge when vertical, and the combo filling the centre; both shorter constructors chain
 * into the five-argument one.
 */
package kmi.guiutil;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A label beside (or above, when vertical) a combo box of choices. */
public class LabeledChoiceField extends JPanel
{
  private JLabel _label = new JLabel();
  private JComboBox<String> _combo = new JComboBox<String>();

  public LabeledChoiceField()
  {
    this("", new String[0], false, null, false);
  }

  public LabeledChoiceField(String label, String[] choices, boolean editable, String selected)
  {
    this(label, choices, editable, selected, false);
  }

  /** selected: the choice shown first (null: the first one). */
  public LabeledChoiceField(String label, String[] choices, boolean editable, String selected, boolean vertical)
  {
    // The layout gaps keep 4 pixels between label and combo side by side, or 2 when stacked.
    super(new BorderLayout(4, 2));
    _label.setText(label);
    for (String c : choices)
      _combo.addItem(c);
    _combo.setEditable(editable);
    // A non-editable combo ignores a selected value that is not among the choices, while an
    // editable one shows it.
    if (selected != null)
      _combo.setSelectedItem(selected);
    add(_label, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
    add(_combo, BorderLayout.CENTER);
  }

  public JComboBox<String> getComboBox()
  {
    return _combo;
  }

  /** The choice shown. */
  public String getText()
  {
    Object o = _combo.getSelectedItem();
    // With no choices there is no selected item, so the empty string is returned instead of null.
    return o == null ? "" : o.toString();
  }

  public void setToolTipText(String text)
  {
    super.setToolTipText(text);
    // The tip is set on the combo as well, so it also shows while the pointer is over the combo.
    _combo.setToolTipText(text);
  }
}
