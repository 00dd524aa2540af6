package kmi.guiutil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.StringCallback;

/**
 * A plot of data sets against their sample number, with a time axis (samples / sps, in seconds)
 * and a value axis (value times the Y scaling). Zoom: drag a rectangle with the mouse to show only
 * that part; mouse edit (cursor): a click puts a cursor line that reads out time and value.
 * Grid mode draws the tick lines across the plot; DAC mode draws the samples as steps.
 * Keys pressed on the panel go to the key press callback as their key codes.
 */
public class KGraphicPanel extends JPanel
{
  private static final int MAXSETS = 4;

  private DataSet[] _dataSets = new DataSet[MAXSETS];
  private Color[]   _dataColors = { Color.blue, Color.red, Color.green, Color.magenta };
  private double _left = 0, _right = 1, _top = 1, _bottom = -1;
  private double _sps = 1;
  private boolean _zoom, _grid, _dac, _mouseEdit;
  private Color _zoomColor = Color.red, _mouseEditColor = Color.red;
  private Color _legendColor = Color.black, _gridColor = Color.gray;
  private Font  _titleFont = new Font("Dialog", Font.BOLD, 12), _scaleFont = new Font("Dialog", Font.BOLD, 10);
  private String _leftTitle, _topTitle;
  private double _yScaling = 1;
  private int    _yDecimals = 6;
  private boolean _skipXScale, _skipYScale, _xTitle = true;
  private StringCallback _keyCallback, _clickCallback;
  private int _nSeries = MAXSETS;
  private int _dragX0 = -1, _dragY0, _dragX1, _dragY1;
  private double _cursorX = Double.NaN;

  public KGraphicPanel()
  {
    setFocusable(true);
    MouseAdapter mouse = new MouseAdapter()
    {
      public void mousePressed(MouseEvent e)
      {
        requestFocusInWindow();
        if (_clickCallback != null)
          _clickCallback.handle(e.getButton() + " " + e.getX() + " " + e.getY());
        if (_mouseEdit)
          mouseEditClick(e.getX(), e.getY(), true);
        else if (_zoom)
        {
          _dragX0 = _dragX1 = e.getX();
          _dragY0 = _dragY1 = e.getY();
        }
      }

      public void mouseDragged(MouseEvent e)
      {
        if (_dragX0 >= 0)
        {
          _dragX1 = e.getX();
          _dragY1 = e.getY();
          repaint();
        }
      }

      public void mouseReleased(MouseEvent e)
      {
        if (_dragX0 >= 0 && Math.abs(_dragX1 - _dragX0) > 3 && Math.abs(_dragY1 - _dragY0) > 3)
          setLinearDataLimits(toX(Math.min(_dragX0, _dragX1)), toY(Math.min(_dragY0, _dragY1)),
                              toX(Math.max(_dragX0, _dragX1)), toY(Math.max(_dragY0, _dragY1)));
        _dragX0 = -1;
        repaint();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
    addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent e)
      {
        if (_keyCallback != null)
          _keyCallback.handle(String.valueOf(e.getKeyCode()));
      }
    });
  }

  public void setDataSet(int i, DataSet ds)        { _dataSets[i] = ds; repaint(); }
  public DataSet dataSet(int i)                    { return _dataSets[i]; }
  public void setDataColor(int i, Color c)         { _dataColors[i] = c; }
  public void setZoomColor(Color c)                { _zoomColor = c; }
  public void setMouseEditColor(Color c)           { _mouseEditColor = c; }
  public void setSps(double sps)                   { _sps = sps > 0 ? sps : 1; }
  public double getSps()                           { return _sps; }
  public void setZoom(boolean on)                  { _zoom = on; }
  public void setGridMode(boolean on)              { _grid = on; }
  public void setDacMode(boolean on)               { _dac = on; }
  public void setKeyPressCallback(StringCallback c) { _keyCallback = c; }
  /** Mouse presses go to c as "button x y". */
  public void setMouseClickCallback(StringCallback c) { _clickCallback = c; }
  /** Only the first n data sets are drawn. */
  public void numberOfSeries(int n)                { _nSeries = Math.min(n, MAXSETS); }
  /** With the axes on, both scales and the time title are drawn. */
  public void setAxes(boolean on)                  { skipAxisScale(!on, !on, on); }
  public double getLeft()                          { return _left; }
  public double getRight()                         { return _right; }
  public double getTop()                           { return _top; }
  public double getBottom()                        { return _bottom; }

  /** Cursor mode; leaving it takes the cursor away. */
  public void setMouseEdit(boolean on)
  {
    _mouseEdit = on;
    if (!on)
      _cursorX = Double.NaN;
  }

  /** In cursor mode, puts the cursor at pixel x (y is not used); show repaints at once. */
  public void mouseEditClick(int x, int y, boolean show)
  {
    if (!_mouseEdit)
      return;
    _cursorX = toX(x);
    if (show)
      repaint();
  }

  /** The fonts of the titles and of the scales, the legend and grid colours. */
  public void setAxisLegends(Font title, Font scale, Color legend, Color grid)
  {
    _titleFont = title;
    _scaleFont = scale;
    _legendColor = legend;
    _gridColor = grid;
  }

  public void setLeftTitle(String title, Font font, Color color)
  {
    _leftTitle = title;
    _titleFont = font;
    _legendColor = color;
  }

  public void setTopTitle(String title, Font font, Color color)
  {
    _topTitle = title;
    _titleFont = font;
    _legendColor = color;
  }

  /** Values are shown times scaling, with decimals places. */
  public void setYAxisFormat(double scaling, int decimals)
  {
    _yScaling = scaling;
    _yDecimals = decimals;
  }

  /** The shown part: samples left to right, values bottom to top. */
  public void setLinearDataLimits(double left, double top, double right, double bottom)
  {
    _left = left;
    _top = top;
    _right = right > left ? right : left + 1;
    _bottom = bottom < top ? bottom : top - 1;
    repaint();
  }

  /** Fits the value range to the data of set i in the shown samples, with a tenth to spare. */
  public void autoScaleLinearY(int i)
  {
    DataSet ds = _dataSets[i < MAXSETS && _dataSets[i] != null ? i : 0];
    if (ds == null || ds.points() == 0)
      return;
    double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
    for (int s = Math.max(0, (int) _left); s <= Math.min(ds.points() - 1, (int) Math.ceil(_right)); s++)
    {
      min = Math.min(min, ds.valueAt(s));
      max = Math.max(max, ds.valueAt(s));
    }
    if (min > max)
      return;
    double pad = max > min ? 0.1 * (max - min) : 1;
    setLinearDataLimits(_left, max + pad, _right, min - pad);
  }

  /** For printing a stack of panels: leave out the time scale, the value scale, or add the time title. */
  public void skipAxisScale(boolean skipX, boolean skipY, boolean xTitle)
  {
    _skipXScale = skipX;
    _skipYScale = skipY;
    _xTitle = !skipX || xTitle;
  }

  private int _x0, _y0, _w, _h;   // the plot area of the last rendering

  private double toX(int px) { return _left + (px - _x0) * (_right - _left) / Math.max(1, _w); }
  private double toY(int py) { return _top - (py - _y0) * (_top - _bottom) / Math.max(1, _h); }
  private int px(double x)   { return _x0 + (int) Math.round((x - _left) * _w / (_right - _left)); }
  private int py(double y)   { return _y0 + (int) Math.round((_top - y) * _h / (_top - _bottom)); }

  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    render(g, 0, 0, getWidth(), getHeight());
  }

  /** Draws the plot into the rectangle x, y, w, h of g (the screen or a printed page). */
  public void render(Graphics g, int x, int y, int w, int h)
  {
    Graphics g2 = g.create();   // a plain Graphics on the page of an AWT print job
    FontMetrics sm = g2.getFontMetrics(_scaleFont);
    FontMetrics tm = g2.getFontMetrics(_titleFont);
    int leftMargin = (_leftTitle != null ? tm.getHeight() : 0) + (_skipYScale ? 4 : sm.stringWidth("-0000000.000000") + 4);
    int topMargin = (_topTitle != null ? tm.getHeight() : 0) + sm.getHeight() / 2 + 2;
    int bottomMargin = (_skipXScale ? 4 : sm.getHeight() + 4) + (_xTitle && !_skipXScale ? sm.getHeight() : 0);
    _x0 = x + leftMargin;
    _y0 = y + topMargin;
    _w = Math.max(1, w - leftMargin - 10);
    _h = Math.max(1, h - topMargin - bottomMargin);
    g2.setColor(_legendColor);
    g2.setFont(_titleFont);
    if (_topTitle != null)
      g2.drawString(_topTitle, _x0, y + tm.getAscent());
    if (_leftTitle != null && g2 instanceof Graphics2D)
    {
      Graphics2D r = (Graphics2D) g2.create();
      r.translate(x + tm.getAscent(), _y0 + _h / 2 + tm.stringWidth(_leftTitle) / 2);
      r.rotate(-Math.PI / 2);
      r.drawString(_leftTitle, 0, 0);
      r.dispose();
    }
    else if (_leftTitle != null)   // text that can't be turned: one letter under another
      for (int k = 0; k < _leftTitle.length(); k++)
        g2.drawString(_leftTitle.substring(k, k + 1), x, _y0 + _h / 2 + (k - _leftTitle.length() / 2) * tm.getAscent());
    g2.setFont(_scaleFont);
    // value ticks
    double yStep = step(_top - _bottom);
    for (double v = Math.ceil(_bottom / yStep) * yStep; v <= _top; v += yStep)
    {
      int p = py(v);
      g2.setColor(_gridColor);
      if (_grid)
        g2.drawLine(_x0, p, _x0 + _w, p);
      else
        g2.drawLine(_x0 - 4, p, _x0, p);
      if (!_skipYScale)
      {
        g2.setColor(_legendColor);
        String s = Misc.places(v * _yScaling, _yDecimals);
        g2.drawString(s, _x0 - 6 - sm.stringWidth(s), p + sm.getAscent() / 2);
      }
    }
    // time ticks, in seconds
    double xStep = step((_right - _left) / _sps) * _sps;
    for (double t = Math.ceil(_left / xStep) * xStep; t <= _right; t += xStep)
    {
      int p = px(t);
      g2.setColor(_gridColor);
      if (_grid)
        g2.drawLine(p, _y0, p, _y0 + _h);
      else
        g2.drawLine(p, _y0 + _h, p, _y0 + _h + 4);
      if (!_skipXScale)
      {
        g2.setColor(_legendColor);
        String s = Misc.places(t / _sps, xStep / _sps >= 1 ? 0 : 2);
        g2.drawString(s, p - sm.stringWidth(s) / 2, _y0 + _h + 4 + sm.getAscent());
      }
    }
    if (_xTitle && !_skipXScale)
    {
      g2.setColor(_legendColor);
      g2.drawString("s", _x0 + _w - sm.stringWidth("s"), _y0 + _h + 4 + sm.getHeight() + sm.getAscent());
    }
    g2.setColor(_legendColor);
    g2.drawRect(_x0, _y0, _w, _h);
    g2.clipRect(_x0, _y0, _w + 1, _h + 1);
    for (int i = 0; i < _nSeries; i++)
      if (_dataSets[i] != null)
        drawData(g2, _dataSets[i], _dataColors[i]);
    if (_dragX0 >= 0)
    {
      g2.setColor(_zoomColor);
      g2.drawRect(Math.min(_dragX0, _dragX1), Math.min(_dragY0, _dragY1), Math.abs(_dragX1 - _dragX0), Math.abs(_dragY1 - _dragY0));
    }
    if (!Double.isNaN(_cursorX) && _dataSets[0] != null)
    {
      int s = (int) Math.round(_cursorX);
      int p = px(s);
      g2.setColor(_mouseEditColor);
      g2.drawLine(p, _y0, p, _y0 + _h);
      if (s >= 0 && s < _dataSets[0].points())
      {
        String readout = Misc.places(s / _sps, 3) + " s: " + Misc.places(_dataSets[0].valueAt(s) * _yScaling, _yDecimals);
        g2.drawString(readout, Math.min(p + 4, _x0 + _w - sm.stringWidth(readout)), _y0 + sm.getAscent() + 2);
      }
    }
    g2.dispose();
  }

  /** The samples in the shown part, one point per pixel column at most (its minimum and maximum). */
  private void drawData(Graphics g, DataSet ds, Color color)
  {
    g.setColor(color);
    int first = Math.max(0, (int) Math.floor(_left));
    int last = Math.min(ds.points() - 1, (int) Math.ceil(_right));
    int prevX = -1, prevY = 0;
    for (int s = first; s <= last; s++)
    {
      int x = px(s), y = py(ds.valueAt(s));
      if (prevX >= 0)
      {
        if (_dac)
        {
          g.drawLine(prevX, prevY, x, prevY);
          g.drawLine(x, prevY, x, y);
        }
        else
          g.drawLine(prevX, prevY, x, y);
      }
      prevX = x;
      prevY = y;
    }
  }

  /** A round step (1, 2 or 5 times a power of ten) giving about 5 ticks over range. */
  private static double step(double range)
  {
    if (!(range > 0))
      return 1;
    double raw = range / 5, p = Math.pow(10, Math.floor(Math.log10(raw)));
    double m = raw / p;
    return (m < 1.5 ? 1 : m < 3.5 ? 2 : m < 7.5 ? 5 : 10) * p;
  }
}
