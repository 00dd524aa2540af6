/*
 * Builds a panel holding a label and a text field, with the label at the west edge, or the north
 * edge when vertical, and the field filling the centre; the shorter constructors chain into the
 * five-argument one, and the accessors hand out the label and field themselves.
 */
package kmi.guiutil;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/** A label beside (or above, when vertical) a text field. */
public class LabeledTextField extends JPanel
{
  private JLabel _label = new JLabel();
  private JTextField _field = new JTextField();

  public LabeledTextField()
  {
    // The default is an empty, editable field with an empty label and no tool tip.
    this("", "", true, null, false);
  }

  public LabeledTextField(String label, String text, boolean editable, String toolTip)
  {
    this(label, text, editable, toolTip, false);
  }

  /** toolTip: the field's tool tip (null: none). */
  public LabeledTextField(String label, String text, boolean editable, String toolTip, boolean vertical)
  {
    super(new BorderLayout(4, 2));
    _label.setText(label);
    _field.setText(text);
    _field.setEditable(editable);
    // This calls the overridden setToolTipText below, so the tip is set on both the panel and the
    // field.
    if (toolTip != null)
      setToolTipText(toolTip);
    add(_label, vertical ? BorderLayout.NORTH : BorderLayout.WEST);
    add(_field, BorderLayout.CENTER);
  }

  public String getText()
  {
    return _field.getText();
  }

  public void setText(String text)
  {
    _field.setText(text);
  }

  public JTextField getTextField()
  {
    return _field;
  }

  public JLabel getLabel()
  {
    return _label;
  }

  public void setToolTipText(String text)
  {
    super.setToolTipText(text);
    // The field gets the tip too, so it also shows while the pointer is over the field.
    _field.setToolTipText(text);
  }

  /** The borders of the label and of the field (null: none). */
  public void setBorders(Border labelBorder, Border fieldBorder)
  {
    _label.setBorder(labelBorder);
    _field.setBorder(fieldBorder);
  }
}
