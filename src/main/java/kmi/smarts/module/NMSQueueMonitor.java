/*
 * Watches a queue file named by the NMSQueueFile setting and turns each of its lines into a
 * NewFile command that is broadcast with the "forward" option. onCreate reads the settings and
 * starts a Worker thread. The Worker waits until the module is enabled, then sweeps the file once
 * and again at each scan interval until the module quits. The _sweepingNow flag is shared between
 * the sweep and onShutdownPending, so shutdown readiness is signalled either at once or by the
 * Worker after the sweep in progress ends.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class NMSQueueMonitor extends SMARTSModule
{
  /**
   * Milliseconds per minute, used to convert ScanFrequency into a sleep interval.
   */
  protected final long _minuteMS=60*1000;

  /**
   * Volatile because the Worker thread writes it and the shutdown callback reads it on another
   * thread.
   */
  protected volatile boolean _sweepingNow=false;

  protected void onCreate()
           throws SMARTSException
  {
    // With no queue file the Worker is never started, so onShutdownPending finds no sweep running
    // and is ready at once.
    if (FileUtil.fixPath(getConfig().getValue("NMSQueueFile")) == null)
    {
      UserMsg.warning(getName()+": Missing NMSQueueFile parameter.");
      return;
    }

    // ScanFrequency is in minutes: the default 1.0 gives 60000 ms, and 0.5 gives 30000 ms.
    _scanFrequency=(long)(getConfig().getDouble("ScanFrequency",1.0)*_minuteMS);

    (new Worker(this)).start();
  }


  protected void onArrival(String channel,SMARTSData sd)
  {
    UserMsg.error(getName()+" Unexpected call to onArrival()");
  }

  protected void onShutdownPending()
  {
    // While a sweep runs, readiness is not set here; the Worker sets it when the sweep ends.
    if (!_sweepingNow)
    {
      setReadyForShutdown();
      return;
    }
  }

  protected long _scanFrequency=0;

  protected static class Worker extends Thread
  {
    private final NMSQueueMonitor monitor;
    protected Worker(NMSQueueMonitor monitor)
    {
      this.monitor = monitor;
    }

    public void run()
    {
      // Polls once a second until the module is enabled or quitting, then waits another 10 s
      // before the first sweep.
      while (!monitor.isQuit() && !monitor.isEnabled())
        Misc.sleep(1000L);

      Misc.sleep(10000L);

      sweep();

      while (!monitor.isQuit())
      {
        Misc.sleep(monitor._scanFrequency);

        sweep();
      }
    }

    private void sweep()
    {
      if (!monitor.isEnabled())
        return;

      // Raised before the shutdown check, so a shutdown request arriving from here on is left for
      // this sweep to acknowledge.
      monitor._sweepingNow=true;

      if (isShutdownPending())
      {
        monitor._sweepingNow=false;
        monitor.setReadyForShutdown();
        return;
      }

      String nmsFileName=FileUtil.fixPath(monitor.getConfig()
                                            .getValue("NMSQueueFile"));

      if (nmsFileName != null)
      {
        if (monitor.isDebugMask(2))
          UserMsg.debug(monitor.getName()+": Sweeping "+nmsFileName);

        // The queue is taken under another name before it is read, so lines appended meanwhile
        // go to a new queue file; a taken queue that could not be read whole is read again.
        File f=new File(nmsFileName + ".taken");
        // A .taken file left by an earlier failed read is read first, and the live queue is not
        // renamed on this sweep.
        if (!f.exists())
          new File(nmsFileName).renameTo(f);
        boolean nmsOpened=false;
        boolean readFailed=false;

        if (f.exists())
        {
          nmsOpened=true;

          BufferedReader fIn=null;
          try
          {
            fIn=new BufferedReader(new FileReader(f));
          }
          catch (FileNotFoundException e)
          {
            if (monitor.isDebugMask(2))
              UserMsg.debug(monitor.getName()+": File not found exception");

            nmsOpened=false;
          }

          // Each line read is broadcast in turn; the loop stops at end of file or on a read error.
          while (nmsOpened)
          {
            String txtString=null;
            try
            {
              txtString=fIn.readLine();
            }
            catch (IOException e)
            {
              if (monitor.isDebugMask(2))
                UserMsg.debug(monitor.getName()+": IO exception while reading");

              readFailed=true;
              break;
            }

            if (txtString != null)
            {
              if (monitor.isDebugMask(2))
                UserMsg.debug(monitor.getName()+": line is "+txtString);

              Parameters newFileCmd=new Parameters();

              // Argc is 3 to match the three Argv values set below.
              newFileCmd.setValue("Argc","3");
              newFileCmd.setValue("Argv0","NewFile");
              newFileCmd.setValue("Argv1",txtString);
              newFileCmd.setValue("Argv2","forward");

              broadcast(newFileCmd);

              if (monitor.isDebugMask(2))
                UserMsg.debug(monitor.getName()+": Post new file "+txtString);
            }
            else
            {
              if (monitor.isDebugMask(2))
                UserMsg.debug(monitor.getName()+": EOF");

              break;
            }
          }

          if (fIn != null)
          {
            try { fIn.close(); } catch (IOException e) { }
            fIn=null;
          }

          // Deleting the file after reading stops the same lines being posted again on the next
          // sweep.
          if (!readFailed)
            f.delete();
        }
      }

      monitor._sweepingNow=false;

      // Checked again after the sweep because onShutdownPending defers readiness while
      // _sweepingNow is true.
      if (isShutdownPending())
      {
        monitor.setReadyForShutdown();
      }
    }
  }

  public String getCategory()
  {
    return "Base";
  }
}
