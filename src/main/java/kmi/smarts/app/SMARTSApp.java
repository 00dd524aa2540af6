package kmi.smarts.app;

import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.UserMsgRouter;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * The runtime program.  Started in a working directory holding config/, it
 * routes the user messages to the log files, builds the modules of
 * config/layout.cfg with the module factory, sets their debug masks from
 * config/debug.cfg and enables them; it answers the unit monitor's status
 * requests (StatusService).  The module threads then keep it
 * running; on SIGINT or SIGTERM it shuts the modules down in order.
 */
public class SMARTSApp
{
   public static void main(String[] args)
   {
      UserMsgRouter.doSetup();

      SMARTSModuleFactory factory = new SMARTSModuleFactory();
      StatusService.start();
      final Thread starter = Thread.currentThread();

      Runtime.getRuntime().addShutdownHook(new Thread("SMARTSAppSignal")
      {
         public void run()
         {
            // a module that calls System.exit while the factory builds the modules holds its
            // lock, which shutdownViaSignal would wait for for ever: during start-up, end at once
            for (StackTraceElement f : starter.getStackTrace())
               if (f.getClassName().equals("java.lang.Runtime") && f.getMethodName().equals("exit"))
                  return;
            SMARTSModuleFactory.shutdownViaSignal();
            // the JVM ends with this hook: give the modules time to quit first
            long end = System.currentTimeMillis() + 70000;
            while (SMARTSModule.getNQuit() < SMARTSModule.getNCreated()
                   && System.currentTimeMillis() < end)
            {
               Misc.sleep(100);
            }
         }
      });

      try
      {
         factory.produce("kmi.smarts.module.", "config" + Misc.FILESEP + "layout.cfg", 0);
         factory.setDebugMasks("config" + Misc.FILESEP + "debug.cfg");
         factory.enableAll();
      }
      catch (Exception e)
      {
         UserMsg.error(e);
         SMARTSModuleFactory.shutdownNow();
      }
   }
}
