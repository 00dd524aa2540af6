/*
 * Builds the console window on the Swing event thread at creation, then passes each data arrival
 * and broadcast to it unchanged. The forwarding methods rely on onCreate having set _gui.
 */
package kmi.smarts.module;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import kmi.smarts.guilib.OASISGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Parameters;

/**
 * Opens the OASIS building-monitoring console (OASISGUI) and hands it the module's arrivals and
 * broadcasts.
 */
public class OASIS extends SMARTSModule
{
  private OASISGUI _gui = null;

  protected void onCreate() throws SMARTSException
  {
    try
    {
      // invokeAndWait blocks until the window is built and shown, so _gui is set before onCreate
      // goes on. A failure inside the lambda arrives wrapped as InvocationTargetException.
      SwingUtilities.invokeAndWait(() -> {
        _gui = new OASISGUI();
        _gui.setVisible(true);
      });
    }
    catch (InterruptedException | InvocationTargetException e)
    {
      throw new SMARTSException(getName() + ": the OASIS console failed to open: " + e);
    }
    setReadyForShutdown();
  }

  protected void onArrival(String itemName, SMARTSData data)
  {
    _gui.arrivals(data);
  }

  protected void onBroadcast(Parameters p)
  {
    _gui.broadcasts(p);
  }

  public String getCategory()
  {
    return "OASIS";
  }
}
