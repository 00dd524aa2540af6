/*
 * Displays read-only text in a scrolling dialog and offers to write it to a file. The constructor
 * builds the layout, centres the dialog on the parent and shows it. The Save button runs save(),
 * which writes the text and records the chosen folder for getSavePath and for the next save.
 */
package kmi.guiutil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows a text in a scrolling area, with Save (to a text file the user picks, starting in
 * defaultSaveDir with the extension ext) and Close. It shows itself when made; getSavePath is the
 * folder of the last save (defaultSaveDir until then).
 */
public class ScrollMessageDialog extends JDialog
{
  private String _savePath;
  private String _ext;
  private JTextArea _text = new JTextArea();

  public ScrollMessageDialog(Frame parent, String text, String title, Font font, int width,
                             int height, boolean modal, String defaultSaveDir, String ext)
  {
    super(parent, title, modal);
    _savePath = defaultSaveDir;
    _ext = ext;
    _text.setText(text);
    _text.setFont(font);
    _text.setEditable(false);
    // Puts the caret at the start so the scroll pane opens at the top of the text.
    _text.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(_text);
    scroll.setPreferredSize(new Dimension(width, height));
    JButton save = new JButton("Save"), close = new JButton("Close");
    save.addActionListener(e -> save());
    close.addActionListener(e -> dispose());
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(save);
    buttons.add(close);
    getContentPane().add(scroll, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Packing first gives the dialog its size, so the centring can use it. With modal true,
    // setVisible blocks, and the constructor returns only after the dialog closes.
    pack();
    GUI.centerComponent(this, parent);
    setVisible(true);
  }

  private void save()
  {
    JFileChooser fc = new JFileChooser(_savePath);
    fc.setFileFilter(new ExtFileFilter(_ext));
    if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    File f = fc.getSelectedFile();
    // A name without a dot gets _ext appended as it is, so with ".txt" the name "report" becomes
    // "report.txt". A name such as "v1.2" already has a dot and is kept unchanged.
    if (!f.getName().contains("."))
      f = new File(f.getPath() + _ext);
    try (FileWriter out = new FileWriter(f))
    {
      out.write(_text.getText());
      // The folder is updated only after a successful write, so a failed save keeps the previous
      // folder.
      _savePath = f.getParent();
    }
    catch (IOException e)
    {
      // A write failure is reported through GUI.error and leaves the dialog open, so the user can
      // try again.
      GUI.error("Save: " + e.getMessage());
    }
  }

  public String getSavePath()
  {
    return _savePath;
  }
}
