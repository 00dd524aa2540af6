/*
 * Builds a grid with one row per prompt block and one input per key of that block, then shows it
 * as a modal dialog, so `edit` returns only after the dialog is closed. `_prompts` and `_widgets`
 * are parallel by block index, and `ok()` walks both to read every widget back. `ok()` checks the
 * number fields and only then copies the values into `_values`, the same object the caller passed
 * in or the `.ped` constructor's `cfg`. `_cancelled` stays true unless `ok()` ran, and the `.ped`
 * constructor checks it after `edit` returns to decide whether to write the cfg file.
 */
package kmi.parameditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Parameters;

/**
 * A modal editor of parameter values, shown when made. Each prompt block describes one entry:
 * Type (TitleParamWidget, BoolParamWidget, ChoiceParamWidget with '~'-separated Choices,
 * StringMapperParamWidget and StringGrouperParamWidget with one field per '~'-separated Tags key,
 * IntParamWidget and DoubleParamWidget checked against Low and High, else a text field), Name,
 * Prompt, Help and Default. OK puts the values in place; isCancelled() tells whether it was
 * cancelled. The .ped form reads the blocks (key=value lines, a blank line between blocks) from a
 * file and saves the values to a cfg file on OK.
 */
public class ParamEditor extends JDialog
{
  private Parameters[] _prompts;
  private Parameters _values;
  /**
   * Holds one row per prompt block, left null for title rows, and each row holds one widget per
   * key from `keys()`.
   */
  private JComponent[][] _widgets;
  /**
   * Starts true, so Cancel or closing the window leaves the edit cancelled; only `ok()` clears it.
   */
  private boolean _cancelled = true;

  public ParamEditor(Window parent, String title, Parameters[] prompts, Parameters values)
  {
    super(parent, title, ModalityType.APPLICATION_MODAL);
    edit(parent, prompts, values);
  }

  public ParamEditor(Window parent, String title, String pedFile, String cfgFile)
  {
    super(parent, title, ModalityType.APPLICATION_MODAL);
    ConfigFile cfg = new ConfigFile(cfgFile);
    Vector<Parameters> blocks = new Vector<Parameters>();
    try
    {
      try
      {
        // A cfg file that cannot be read does not stop the editor, so any key it lacks shows the
        // block's Default.
        cfg.read();
      }
      catch (IOException e)
      {
        // a new cfg file
      }
      try (BufferedReader in = new BufferedReader(new FileReader(pedFile)))
      {
        String text = "";
        // The loop ends only on a null line, and null is handled like a blank line so the last
        // block is kept even without a trailing blank line; for example "Name=a", "", "Name=b",
        // then end of file yields two blocks.
        for (String line = in.readLine(); ; line = in.readLine())
        {
          if (line == null || line.trim().length() == 0)
          {
            // Several blank lines in a row add no empty block.
            if (text.length() > 0)
            {
              Parameters p = new Parameters();
              p.load(text);
              blocks.addElement(p);
            }
            text = "";
            if (line == null)
              break;
          }
          else
            text += line + "\n";
        }
      }
    }
    catch (IOException e)
    {
      GUI.error("Parameter editor: " + e.getMessage());
      // The dialog is never laid out or shown here, and `_cancelled` stays true.
      return;
    }
    edit(parent, blocks.toArray(new Parameters[blocks.size()]), cfg);
    // `ok()` has already appended the values into `cfg`, so only the write to disk is left.
    if (_cancelled)
      return;
    try
    {
      cfg.write();
    }
    catch (IOException e)
    {
      GUI.error("Parameter editor: cannot write " + cfgFile + ": " + e.getMessage());
    }
  }

  public boolean isCancelled()
  {
    return _cancelled;
  }

  private void edit(Window parent, Parameters[] prompts, Parameters values)
  {
    _prompts = prompts;
    _values = values;
    _widgets = new JComponent[prompts.length][];
    JPanel form = new JPanel(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.insets = new Insets(2, 4, 2, 4);
    gc.anchor = GridBagConstraints.WEST;
    gc.fill = GridBagConstraints.HORIZONTAL;
    for (int i = 0; i < prompts.length; i++)
    {
      Parameters p = prompts[i];
      // A block without a Type falls through to the plain text field.
      String type = p.getValue("Type", "StringParamWidget");
      String[] names = keys(p);
      JLabel label = new JLabel(p.getValue("Prompt", p.getValue("Name", "")));
      label.setToolTipText(p.getValue("Help"));
      gc.gridy = i;
      gc.gridx = 0;
      gc.gridwidth = 1;
      gc.weightx = 0;
      // A title spans both columns and gets no widget, which leaves `_widgets[i]` null for `ok()`
      // to skip.
      if (type.equals("TitleParamWidget"))
      {
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        gc.gridwidth = 2;
        form.add(label, gc);
        continue;
      }
      form.add(label, gc);
      _widgets[i] = new JComponent[names.length];
      JPanel fields = new JPanel(new GridBagLayout());
      for (int k = 0; k < names.length; k++)
      {
        // Every key of a mapper or grouper falls back to the same Default.
        String value = values.getValue(names[k], p.getValue("Default", ""));
        JComponent w;
        if (type.equals("BoolParamWidget"))
          w = new JCheckBox("", isTrue(value));
        else if (type.equals("ChoiceParamWidget"))
        {
          // Without Choices, the list is the current value split at '~'.
          JComboBox<String> box = new JComboBox<String>(split(p.getValue("Choices", value)));
          box.setSelectedItem(value);
          w = box;
        }
        else
          w = new JTextField(value, 16);
        w.setName(names[k]);
        w.setToolTipText(p.getValue("Help"));
        _widgets[i][k] = w;
        GridBagConstraints fc = new GridBagConstraints();
        fc.gridy = k;
        fc.anchor = GridBagConstraints.WEST;
        // Per-key labels are shown only when a block edits more than one key.
        if (names.length > 1)
          fields.add(new JLabel(names[k] + " "), fc);
        fc.gridx = 1;
        fc.weightx = 1;
        fc.fill = GridBagConstraints.HORIZONTAL;
        fields.add(w, fc);
      }
      gc.gridx = 1;
      gc.weightx = 1;
      form.add(fields, gc);
    }
    JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
    ok.addActionListener(e -> ok());
    cancel.addActionListener(e -> dispose());
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().add(new JScrollPane(form), BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(ok);
    pack();
    Dimension size = getSize();
    // Caps the window at 800 by 600, and the scroll pane takes any overflow.
    setSize(Math.min(size.width + 24, 800), Math.min(size.height, 600));
    GUI.centerComponent(this, parent);
    // Being modal, this blocks until OK or Cancel disposes the dialog.
    setVisible(true);
  }

  /** The keys an entry edits: its Tags for a mapper or grouper, else its Name. */
  private static String[] keys(Parameters p)
  {
    String type = p.getValue("Type", "");
    if (type.equals("StringMapperParamWidget") || type.equals("StringGrouperParamWidget"))
      return split(p.getValue("Tags", p.getValue("Name", "")));
    return new String[] {p.getValue("Name", "")};
  }

  private static String[] split(String s)
  {
    // Empty parts are dropped, so "a~~b" gives two parts and "" gives none.
    StringTokenizer st = new StringTokenizer(s, "~");
    String[] parts = new String[st.countTokens()];
    for (int i = 0; i < parts.length; i++)
      parts[i] = st.nextToken();
    return parts;
  }

  private static boolean isTrue(String value)
  {
    // "yes" and "true" match in any case, but "1" must match exactly.
    return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1");
  }

  /** Checks the numbers against their limits, then puts every value in place and closes. */
  private void ok()
  {
    // Values are gathered apart from `_values`, so a failed range check returns before any value
    // has changed.
    Parameters edited = new Parameters();
    for (int i = 0; i < _prompts.length; i++)
    {
      if (_widgets[i] == null)
        continue;
      String type = _prompts[i].getValue("Type", "");
      for (JComponent w : _widgets[i])
      {
        String value;
        if (w instanceof JCheckBox)
        {
          // Keeps the Yes/No spelling when the current value or the Default is yes or no in any
          // case, and otherwise writes true or false; for example, Default "No" with the box
          // ticked gives "Yes".
          boolean yesNo = _values.getValue(w.getName(), "").matches("(?i)yes|no")
              || _prompts[i].getValue("Default", "").matches("(?i)yes|no");
          boolean on = ((JCheckBox) w).isSelected();
          value = yesNo ? (on ? "Yes" : "No") : "" + on;
        }
        else if (w instanceof JComboBox)
          value = "" + ((JComboBox<?>) w).getSelectedItem();
        else
          value = ((JTextField) w).getText().trim();
        // The check runs for each field, and the first failure shows an error and leaves the
        // dialog open.
        if (type.equals("IntParamWidget") || type.equals("DoubleParamWidget"))
        {
          String err = outOfRange(_prompts[i], value, type.equals("IntParamWidget"));
          if (err != null)
          {
            GUI.error(_prompts[i].getValue("Prompt", w.getName()) + ": " + err);
            return;
          }
        }
        edited.setValue(w.getName(), value);
      }
    }
    // Reached only after every field passed its check.
    _values.append(edited);
    _cancelled = false;
    dispose();
  }

  /** Why value is no number of the kind or lies outside Low..High (either may be empty), or null. */
  private static String outOfRange(Parameters p, String value, boolean integer)
  {
    double v;
    try
    {
      // `Long.parseLong` rejects "2.5" for an integer field; the whole number is then compared as
      // a double.
      v = integer ? Long.parseLong(value) : Double.parseDouble(value);
    }
    catch (NumberFormatException e)
    {
      return value + " is not " + (integer ? "a whole number" : "a number");
    }
    String low = p.getValue("Low", ""), high = p.getValue("High", "");
    // An empty or non-numeric limit means no bound on that side; with Low=1 and High empty, the
    // value 0 gives "0 is outside 1 to ".
    if (v < limit(low, -Double.MAX_VALUE) || v > limit(high, Double.MAX_VALUE))
      return value + " is outside " + low + " to " + high;
    return null;
  }

  private static double limit(String s, double none)
  {
    try
    {
      return Double.parseDouble(s);
    }
    catch (NumberFormatException e)
    {
      // Callers pass the extreme double for the missing side, so the comparison always passes
      // there.
      return none;
    }
  }
}
