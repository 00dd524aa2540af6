package kmi.smarts.smartsviewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Language;

/**
 * The OASIS preferences of the viewer: the channel IDs (separated by spaces or commas) whose data
 * are velocity, displacement or drift rather than acceleration. OK stores them under Velocity,
 * Displacement and Drift in the OASIS preferences file and reloads the viewer's data.
 */
public class FileViewerOASISDlg extends JDialog
{
  private static final String[] KEYS = { "Velocity", "Displacement", "Drift" };

  public FileViewerOASISDlg(Frame frame, FileViewerFrame fview, ConfigFile msbCfg)
  {
    super(frame, Language.translate("OASIS Preferences"), true);
    JTextField[] lists = new JTextField[KEYS.length];
    JPanel fields = new JPanel(new GridLayout(KEYS.length, 2, 5, 5));
    fields.setBorder(new EmptyBorder(10, 10, 10, 10));
    for (int i = 0; i < KEYS.length; i++)
    {
      lists[i] = new JTextField(msbCfg.getValue(KEYS[i], ""), 24);
      fields.add(new JLabel(Language.translate(KEYS[i] + " channels:")));
      fields.add(lists[i]);
    }
    JButton ok = new JButton(Language.translate("OK"));
    ok.addActionListener(e -> {
      for (int i = 0; i < KEYS.length; i++)
        msbCfg.setValue(KEYS[i], lists[i].getText().trim());
      fview.loadAndDisplayData();
      dispose();
    });
    JPanel buttons = new JPanel(new FlowLayout());
    buttons.add(ok);
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    GUI.centerComponent(this, fview);
  }
}
