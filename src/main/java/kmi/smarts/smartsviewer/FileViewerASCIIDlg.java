/*
 * A modal dialog that starts filled from the viewer's current text-file settings and writes them
 * back only when OK is pressed. Closing it any other way leaves the viewer's fields unchanged. It
 * is centred on the viewer each time it is shown.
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
 * Asks how to read a text file of sample columns: the sample rate, whether the first column is a
 * time to skip, and how many channel columns to take. OK puts them into the viewer's
 * _asciiSampleRate, _skipTheTimeChannel and _asciiChannelCount.
 */
public class FileViewerASCIIDlg extends JDialog
{
  private FileViewerFrame _fview;
  private JTextField _sps, _channels;
  private JCheckBox _skipTime = new JCheckBox(Language.translate("First column is time"));

  public FileViewerASCIIDlg(Frame frame, FileViewerFrame fview)
  {
    // The dialog is modal, so setVisible(true) blocks the caller until dispose runs.
    super(frame, Language.translate("Text file"), true);
    _fview = fview;
    _sps = new JTextField("" + fview._asciiSampleRate, 8);
    _channels = new JTextField("" + fview._asciiChannelCount, 8);
    _skipTime.setSelected(fview._skipTheTimeChannel);
    JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
    fields.setBorder(new EmptyBorder(10, 10, 10, 10));
    fields.add(new JLabel(Language.translate("Samples per second:")));
    fields.add(_sps);
    fields.add(new JLabel(Language.translate("Channels:")));
    fields.add(_channels);
    fields.add(_skipTime);
    JButton ok = new JButton(Language.translate("OK"));
    ok.addActionListener(e -> {
      // The values are stored unchecked. loadASCIIData rejects a rate of zero or less and a
      // negative channel count after the dialog closes.
      _fview._asciiSampleRate = Misc.atoi(_sps.getText().trim());
      _fview._asciiChannelCount = Misc.atoi(_channels.getText().trim());
      _fview._skipTheTimeChannel = _skipTime.isSelected();
      dispose();
    });
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(ok);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    // Pressing Enter applies the fields the same way as clicking OK.
    getRootPane().setDefaultButton(ok);
    pack();
  }

  public void setVisible(boolean visible)
  {
    // Centring runs at every show, so the position follows the viewer's location at that moment.
    if (visible)
      GUI.centerComponent(this, _fview);
    super.setVisible(visible);
  }
}
