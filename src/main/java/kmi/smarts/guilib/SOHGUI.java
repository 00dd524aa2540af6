package kmi.smarts.guilib;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import kmi.smarts.lib.SMARTSData;
import kmi.tools.GMTCalendar;
import kmi.tools.Parameters;

/**
 * The SOH module's window: one row per channel that arrives from the modules it subscribes to,
 * with the number of arrivals and the start time of the last one.
 */
public class SOHGUI extends JFrame
{
  private final DefaultTableModel _model = new DefaultTableModel(
      new Object[] {"Channel", "SPS", "Arrivals", "Last start"}, 0)
  {
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }
  };
  /** Row of each channel by its unique id. */
  private final Map<String, Integer> _rows = new HashMap<>();

  public SOHGUI(Parameters cfg)
  {
    super(cfg.getValue("Name", "SOH"));
    getContentPane().add(new JScrollPane(new JTable(_model)));
    setSize(480, 240);
  }

  /** Counts one arrival in its channel's row. */
  public void arrivals(SMARTSData data)
  {
    final String id = data.getUniqId();
    final int sps = data.getSPS();
    final String start = new GMTCalendar(data.getStartTime()).toString();
    SwingUtilities.invokeLater(() -> {
      Integer row = _rows.get(id);
      if (row == null)
      {
        row = _model.getRowCount();
        _rows.put(id, row);
        _model.addRow(new Object[] {id, sps, 0, ""});
      }
      _model.setValueAt(sps, row, 1);
      _model.setValueAt((Integer) _model.getValueAt(row, 2) + 1, row, 2);
      _model.setValueAt(start, row, 3);
    });
  }
}
