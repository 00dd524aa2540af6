package kmi.guiutil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;

import kmi.tools.ConfigFile;

/**
 * Keeps a window's place and size in a file (X, Y, Width, Height) between runs: setXYWH puts the
 * window where it was last (or, the first time, at the default size in the middle of the screen),
 * saveXYWH writes where it is now.
 */
public class WinMetricsMgr
{
  private Window _win;
  private Dimension _default;
  private String _file;
  private ConfigFile _cfg;

  public WinMetricsMgr(Window win, Dimension defaultSize, String file)
  {
    _win = win;
    _default = defaultSize;
    _file = file;
    _cfg = new ConfigFile(file);
  }

  /** The window's settings file, where a window keeps its other settings too (written as they are set). */
  public ConfigFile getConfig()
  {
    return _cfg;
  }

  public void setXYWH()
  {
    try
    {
      _cfg.read();
    }
    catch (IOException e)
    {
      // first time: the default
    }
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int w = _cfg.getInt("Width", _default.width), h = _cfg.getInt("Height", _default.height);
    _win.setBounds(_cfg.getInt("X", (screen.width - w) / 2), _cfg.getInt("Y", (screen.height - h) / 2), w, h);
  }

  public void saveXYWH()
  {
    _cfg.setDeferredWrite(true);
    _cfg.setValue("X", "" + _win.getX());
    _cfg.setValue("Y", "" + _win.getY());
    _cfg.setValue("Width", "" + _win.getWidth());
    _cfg.setValue("Height", "" + _win.getHeight());
    try
    {
      _cfg.write();
    }
    catch (IOException e)
    {
      GUI.error("Window metrics " + _file + ": " + e.getMessage());
    }
    _cfg.setDeferredWrite(false);
  }
}
