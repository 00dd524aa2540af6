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
    ConfigFile cfg = _cfg;
    try
    {
      cfg.read();
    }
    catch (IOException e)
    {
      // first time: the default
    }
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int w = cfg.getInt("Width", _default.width), h = cfg.getInt("Height", _default.height);
    _win.setBounds(cfg.getInt("X", (screen.width - w) / 2), cfg.getInt("Y", (screen.height - h) / 2), w, h);
  }

  public void saveXYWH()
  {
    ConfigFile cfg = _cfg;
    cfg.setDeferredWrite(true);
    cfg.setValue("X", "" + _win.getX());
    cfg.setValue("Y", "" + _win.getY());
    cfg.setValue("Width", "" + _win.getWidth());
    cfg.setValue("Height", "" + _win.getHeight());
    try
    {
      cfg.write();
    }
    catch (IOException e)
    {
      GUI.error("Window metrics " + _file + ": " + e.getMessage());
    }
    cfg.setDeferredWrite(false);
  }
}
