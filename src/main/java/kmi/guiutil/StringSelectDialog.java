package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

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
 * cancelled. With multiple, all the strings start selected. A "title|description" string
 * answers its title; flag 1 shows the description under the bold title, flag 4 adds a "New" button
 * (isNew()).
 */
public class StringSelectDialog extends JDialog
{
  private JList<String> _list;
  private boolean _ok = false;
  private boolean _new = false;
  private String[] _selections;

  public StringSelectDialog(Frame parent, String prompt, String title, String[] selections)
  {
    this(parent, prompt, title, selections, false, 3);
  }

  public StringSelectDialog(Frame parent, String prompt, String title, String[] selections,
                            boolean multiple, int flags)
  {
    super(parent, title, true);
    _selections = selections.clone();
    String[] shown = selections.clone();
    for (int i = 0; i < shown.length; i++)
    {
      int bar = shown[i].indexOf('|');
      if (bar >= 0)
      {
        _selections[i] = shown[i].substring(0, bar);
        shown[i] = (flags & 1) == 0 ? _selections[i]
          : "<html><b>" + _selections[i] + "</b><br>" + shown[i].substring(bar + 1) + "</html>";
      }
    }
    _list = new JList<String>(shown);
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
    if ((flags & 4) != 0)
    {
      JButton add = new JButton("New");
      add.addActionListener(e -> { _new = true; dispose(); });
      buttons.add(add);
    }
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
    int[] idx = _list.getSelectedIndices();
    String[] s = new String[idx.length];
    for (int i = 0; i < idx.length; i++)
      s[i] = _selections[idx[i]];
    return s;
  }

  /** The string picked, or null when cancelled. */
  public String getSelection()
  {
    int i = getIndex();
    return i < 0 ? null : _selections[i];
  }

  /** True when the user asked for a new entry instead of picking one. */
  public boolean isNew()
  {
    return _new;
  }
}
