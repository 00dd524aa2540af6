package kmi.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A panel of KGraphicPanels that also prints them: printJobSetup starts a page, printGraphic adds
 * a plot, printLegend a title line, and printJobCompleted stacks the plots under the legend on the
 * page, one above the other, and ends the job.
 */
public class KPrintPanel extends JPanel
{
  private Vector<KGraphicPanel> _printed = new Vector<KGraphicPanel>();
  private String _legend;
  private Font   _legendFont;
  private Color  _legendColor;
  private boolean _legendOnTop;

  public void printJobSetup(PrintJob pj)
  {
    _printed.clear();
    _legend = null;
  }

  public void printGraphic(KGraphicPanel panel)
  {
    _printed.add(panel);
  }

  /** A line of text, above the plots when onTop, else below them. */
  public void printLegend(Font font, Color color, String text, boolean onTop)
  {
    _legendFont = font;
    _legendColor = color;
    _legend = text;
    _legendOnTop = onTop;
  }

  /** Draws the page and ends the job (unless endJob is false: then another page may follow). */
  public void printJobCompleted(PrintJob pj, boolean endJob)
  {
    Graphics g = pj.getGraphics();
    if (g != null)
    {
      Dimension page = pj.getPageDimension();
      int margin = 36, x = margin, y = margin, w = page.width - 2 * margin, h = page.height - 2 * margin;
      int legendHeight = 0;
      if (_legend != null)
      {
        g.setFont(_legendFont);
        g.setColor(_legendColor);
        legendHeight = g.getFontMetrics().getHeight() + 4;
        g.drawString(_legend, x, _legendOnTop ? y + g.getFontMetrics().getAscent() : y + h - 2);
        if (_legendOnTop)
          y += legendHeight;
      }
      int n = Math.max(1, _printed.size()), each = (h - legendHeight) / n;
      for (KGraphicPanel p : _printed)
      {
        p.render(g, x, y, w, each);
        y += each;
      }
      g.dispose();
    }
    _printed.clear();
    if (endJob)
      pj.end();
  }
}
