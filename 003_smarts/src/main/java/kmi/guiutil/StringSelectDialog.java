package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A modal dialog that lets the user pick one string (or several when multiple) from a list. It
 * shows itself when made; afterwards getIndex / getSelections give the choice, -1 / null when
 * cancelled. With multiple, all the strings start selected.
 */
public class StringSelectDialog extends JDialog
{
  private JList<String> _list;
  private boolean _ok = false;

  /** flags: unused bits for the caller's own variants (0 for plain). */
  public StringSelectDialog(Frame parent, String prompt, String title, String[] selections,
                            boolean multiple, int flags)
  {
    super(parent, title, true);
    _list = new JList<String>(selections);
    _list.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                                    : ListSelectionModel.SINGLE_SELECTION);
    if (multiple && selections.length > 0)
      _list.setSelectionInterval(0, selections.length - 1);
    else if (selections.length > 0)
      _list.setSelectedIndex(0);
    JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
    ok.addActionListener(e -> { _ok = true; dispose(); });
    cancel.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().add(new JLabel(prompt), BorderLayout.NORTH);
    getContentPane().add(new JScrollPane(_list), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);
    pack();
    GUI.centerComponent(this, parent);
    setVisible(true);
  }

  public int getIndex()
  {
    return _ok ? _list.getSelectedIndex() : -1;
  }

  public String[] getSelections()
  {
    if (!_ok)
      return null;
    List<String> s = _list.getSelectedValuesList();
    return s.toArray(new String[s.size()]);
  }
}
