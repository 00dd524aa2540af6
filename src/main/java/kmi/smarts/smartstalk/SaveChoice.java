package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks how Frame1 saves a layout: getChoice() is 0 to write it to a local config directory, 1 to
 * write it and send it to the current unit, -1 when cancelled. The caller makes it modal and shows
 * it.
 */
public class SaveChoice extends JDialog
{
  private JRadioButton[] _buttons;
  private int _choice = -1;

  public SaveChoice(Frame parent, SMARTSConfig cfg)
  {
    this(parent, "Save Layout", new String[] {"Save to a local directory",
      "Save and send to unit " + cfg.getCurrentSMARTSName()});
  }

  SaveChoice(Frame parent, String title, String[] choices)
  {
    super(parent, title);
    JPanel list = new JPanel(new GridLayout(choices.length, 1));
    ButtonGroup group = new ButtonGroup();
    _buttons = new JRadioButton[choices.length];
    for (int i = 0; i < choices.length; i++)
    {
      _buttons[i] = new JRadioButton(choices[i], i == 0);
      group.add(_buttons[i]);
      list.add(_buttons[i]);
    }
    JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      for (int i = 0; i < _buttons.length; i++)
        if (_buttons[i].isSelected())
          _choice = i;
      dispose();
    });
    cancel.addActionListener(e -> dispose());
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().add(list, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);
    pack();
  }

  public int getChoice()
  {
    return _choice;
  }
}
