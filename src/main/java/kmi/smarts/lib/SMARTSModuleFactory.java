package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.registration.RegData;
import kmi.registration.RegMgr;
import kmi.tools.ConfigFile;
import kmi.tools.EventMgr;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.ResourceBlockReader;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * This factory class is responsible for management of an organized set of
 * software modules which comprise an embedded SMARTS-like application.
 *
 * See subclasses of SMARTSModule for a description of each available building
 * block.
 *
 */
public class SMARTSModuleFactory
{
   /* Private Properties */
   private static Object   _sync                = new Object();
   private static RegData  _regDataW            = null;
   private static String   _layoutFile          = null;
   private static String   _packageName         = null;
   private static String   _descriptiveName     = null;
   private static Vector   _moduleList          = new Vector();
   private static Vector   _moduleNameList      = new Vector();
   private static boolean  _debug               = false;
   private static boolean  _demoMode            = false;
   private static boolean  _demoPeriodExpired   = false;
   private static boolean  _shutdown            = false;
   private static boolean  _shutdownNow         = false;
   private static boolean  _shutdownViaSignal   = false;

   private WatchdogZone    _zone                = new WatchdogZone("ROCKModuleFactory");

   private static boolean  _registrationHack    = false;
   private static boolean  _likelyKMIHardware   = false;
   private static boolean  _usesKMIHWFrontEnd   = false;

   private static String   _kmieidProcFile      = "/proc/kmieid";





   /**
    * Constructor.
    */
   public SMARTSModuleFactory()
   {
      // The registration hack defaults to true on all OS's except Microsoft Windows.
      _registrationHack = SMARTSModule.getPersistentConfig().getBoolean(
          "RegistrationHack", false) || !Misc.isWindows();

      // The JAVA software watchdog timer
      boolean swWDEnabled  = SMARTSModule.getSMARTSConfig().getBoolean("SWWatchdogEnabled", true);
      boolean swWDDumpEna  = SMARTSModule.getSMARTSConfig().getBoolean("SWWDDumpEnabled",   false);
      SWWatchdog.setEnabled(swWDEnabled);
      SWWatchdog.setDumpEnabled(swWDDumpEna);
      SWWatchdog.addZone(_zone);
      if (!swWDEnabled)  UserMsg.warning("Software watchdog disabled.");

      // Optional health monitor
      if (SMARTSModule.getSMARTSConfig().getBoolean("HealthMonitorEnabled", false)) new HealthMonitor(this);

      // Verify valid registration:
      boolean regValid = false;
      String fileName = "config" + Misc.FILESEP + "smartsregistration.cfg";

      // The base file is tried first, then smartsregistration1.cfg, 2, 3 and so on. The search
      // stops at the first missing number, so a gap in the numbering hides every file after it.
      if (!registrationFileCheck(fileName))
      {
            int suffix = 1;

            while (true)
            {
               fileName = "config" + Misc.FILESEP + "smartsregistration"+suffix+".cfg";
               if (!new File(fileName).exists()) break;
               regValid = registrationFileCheck(fileName);
               if (regValid) break;
               suffix++;
            }
      }
      else regValid = true;

      if (!regValid)
      {
        UserMsg.warning("HWId: " + getRegistrationCode());
        UserMsg.warning("Warning: Missing or invalid registration.");
    // Demo mode makes every module pass the registration check in produce() and starts a 12-hour
    // countdown to shutdown.
    _demoMode = true;
    new DemoTimer(this, 12);
      }

      // Stored persistently only when TrackNStartups is on; otherwise the saved count stays as it
      // was.
      int nStartups = SMARTSModule.getPersistentConfig().getInt("NStartups", 0);
      nStartups++;

      if (SMARTSModule.getSMARTSConfig().getBoolean("TrackNStartups", true))
      {
         SMARTSModule.getPersistentConfig().setValue("NStartups", "" + nStartups);
         // _descriptiveName was set by the registration check above, which must run before this
         // logging.
         UserMsg.log(_descriptiveName + " startup count: " + nStartups);
      }
      else
      {
         UserMsg.log(_descriptiveName + " startup counter disabled.");
      }

      UserMsg.log(_descriptiveName + " v"+ SMARTSVersion.getSWVersionStr());

if(SMARTSVersion.isHWWatchdog()){
 LPTIOWorker lptiow = new LPTIOWorker(this);
 lptiow.start();
}

   }





   /**
    * Decode a KMIEID string read from /proc/kmieid and return the ID value.
    * The hex byte at offset 4 is the scrambler; each hex byte from offset 12
    * on is XORed with it and shifted into the result.
    *
    * @param ID  the KMIEID string
    * @return  the decoded KMIEID
    */
   private long decodeKMIEID(String ID)
   {
      long value = 0;
      byte[] ba = ID.getBytes();
      // Only the two hex characters at offsets 4 and 5 act as the scrambler. Eight pairs are then
      // read at offsets 12, 14 through 26, so the string needs at least 28 characters; a shorter
      // or non-hex string throws out of this method.
      int scr = Integer.parseInt(new String(ba, 4, 2), 16);
      for (int i=12;i<27;i+=2)
      {
         // Each pair parses to 0..255 and the XOR stays in that range, so it fills exactly the low
         // byte before the shift.
         value |= (scr^Integer.parseInt(new String(ba, i, 2), 16));
         value <<= 8;
      }
      return value;
   }


   /**
    * Read the KMIEID string from /proc/kmieid.
    *
    * @return the KMIEID string, or null if it could not be read
    */
   private String readKMIEID()
   {
      String ID = null;
      BufferedReader reader = null;
      try
      {
         reader = new BufferedReader(new FileReader(_kmieidProcFile));
         ID = reader.readLine();
      }
      catch (Exception e) { /* fall through for null  */ }
      finally
      {
         try {if (reader != null) reader.close();} catch (IOException e1) {}
      }
      return ID;
   }





   boolean registrationFileCheck(String fileName)
   {
      RegData regDataS = new RegData("SMARTS",
                                     "Main",
                                     "v0.01",
                                   "Example Instruments Co.",
                                   "2000-2023",
                                   getRegistrationCode(),
                                   (short)6283);

      RegData regDataR = new RegData("ROCK",
                                     "Main",
                                     "v0.01",
                                   "Example Instruments Co.",
                                   "2000-2023",
                                   getRegistrationCode(),
                                   (short)6283);

      // The registration file is set globally, so it stays pointed at the last file checked.
      RegMgr.setRegFile(fileName);

      // This is the name used when nothing validates; each success below overwrites it. Because
      // every call resets it, the final value comes from the last file checked.
      _descriptiveName = "ROCK";

      if (RegMgr.validate(regDataS))
      {
         UserMsg.info(Misc.EOL+RegMgr.getInfoString(regDataS)+Misc.EOL);
         _descriptiveName = "SMARTS";
         _regDataW = regDataS;
         return true;
      }

      if (RegMgr.validate(regDataR))
      {
         UserMsg.info(Misc.EOL+RegMgr.getInfoString(regDataR)+Misc.EOL);
         _descriptiveName = "Rockhound";
         _regDataW = regDataR;
         return true;
      }

      if (JSupport.isKMIHardware())
      {
        _likelyKMIHardware = true;
        UserMsg.log("Attempting KMI hardware mode.");
        // A placeholder is written only when the file is absent, and write failures are ignored.
        // On this hardware the check returns true whatever the file holds.
        if (!new File(fileName).exists())
        {
          try
          {
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
            writer.write("Basic operation on KMI hardware does not require registration.");
            writer.newLine();
            writer.close();
          }
          catch (IOException ioe) {}
        }
        return true;
      }
      else if (new File(_kmieidProcFile).exists())
      {
        String ID1 = readKMIEID();
        // The two reads are taken 100 ms apart.
        Misc.sleep(100);
        String ID2 = readKMIEID();
        boolean decodedIDsMatch = false;
        // Hardware is accepted here only when both reads succeed, differ as raw text, and still
        // decode to the same value; two identical raw reads do not count.
        if (ID1 != null && ID2 != null && !ID1.equals(ID2))
        {
            if (decodeKMIEID(ID1) == decodeKMIEID(ID2)) decodedIDsMatch = true;
        }
        if (decodedIDsMatch)
        {
            _likelyKMIHardware = true;
            UserMsg.log("Attempting Rock hardware mode.");
            if (!new File(fileName).exists())
            {
              try
              {
                BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
                writer.write("# A basic Rock digitizer does not require registration.");
                writer.newLine();
                writer.close();
              }
              catch (IOException ioe) {}
            }
            return true;
        }
      }

      return false;
   }



   /**
    * Produce new modules as specified in some layout file.
    *
    * @param packageName  package prefix of the module class names
    * @param layoutFile   layout file listing the modules
    * @param max          maximum number of modules to produce, or 0 for no limit
    * @return the number of modules produced
    */
   public int produce(String packageName, String layoutFile, int max)
   throws Exception, SMARTSException
   {
     synchronized (_sync)
     {
      int n = 0;
      String name, subscrStr;
      SMARTSModule module = null;

      _packageName   = packageName;
      _layoutFile    = layoutFile;
      ResourceBlockReader reader = null;

      try
      {
         reader = new ResourceBlockReader(layoutFile);

         for (Parameters params=reader.getNextBlock(); ;params=reader.getNextBlock())
         {
            if (params != null)
            {
                String type = params.getValue("Type");

                if (_likelyKMIHardware && type != null &&
                    (type.equals("RockFrontEnd") ||
                     type.equals("Rock2FrontEnd") ||
                     type.equals("Etna2FrontEnd") ||
                     type.equals("ICOBI3FrontEnd")  ||
                     type.equals("PebbleFrontEnd") ||
                     type.equals("MZD24FrontEnd") ||
                     type.equals("TSASMAFrontEnd")))
                    _usesKMIHWFrontEnd = true;
                name = params.getValue("Name");

                subscrStr = params.getValue("SubscribesTo");

                if (type != null)
                {
                   // A typed block must also have Name and SubscribesTo, or the whole layout is
                   // rejected.
                   if ((name == null) || (subscrStr == null))
                   {
                      throw new SMARTSException("Syntax error in " + layoutFile);
                   }
                }
                else
                {
                   // A block without Type ends the layout; any blocks after it are never read.
                   break;
                }

                StringTokenizer st = new StringTokenizer(subscrStr);
                int count = st.countTokens();

                // SubscribesTo must hold at least one whitespace-separated token.
                if (count < 1)
                {
                   throw new SMARTSException("Syntax error in " + layoutFile);
                }

                String[] opts = new String[count];
                for (int i=0; i<count; i++) opts[i] = st.nextToken();

                // The class name is the package prefix joined directly to Type, so the prefix must
                // end with a dot. The class needs a public no-argument constructor.
                Class anyClass = Class.forName(_packageName+type);
                module = (SMARTSModule)anyClass.newInstance();
                if (moduleRegistrationCheck(module, type))
                {
                  n++;
                  module.create(name, opts);
                  _moduleNameList.add(name);
                  _moduleList.add(module);
                }
                else
                {
                  // An unregistered module is logged and skipped and does not count towards n or
                  // max.
                  UserMsg.error("HWId: " + getRegistrationCode());
                  UserMsg.error("Unregistered module in layout: "+type);
                }
            }

            // Only accepted modules count against max; zero or a negative max means no limit.
            if ((max > 0) && (n >= max)) break;
            if (params == null) break;
         }

         int size = _moduleList.size();
         // Modules are initialised in reverse order of creation, after all of them have been
         // created.
         for (int i=size-1; i >=0; i--)
         {
            SMARTSModule m = (SMARTSModule)_moduleList.elementAt(i);
            m.init();
         }
         // The watchdog zone added in the constructor covers everything up to module init. It is
         // removed only when production finishes without an exception.
         SWWatchdog.removeZone(_zone);

         // On this hardware, a layout without one of the listed front ends still creates its
         // modules but starts the 12-hour demo countdown.
         if (_likelyKMIHardware)
         {
           if (_usesKMIHWFrontEnd) UserMsg.log("Running on KMI Rock hardware.");
           else
           {
             _demoMode = true;
             new DemoTimer(this, 12);
           }
         }
      }
      finally
      {
         if (reader != null) reader.close();
      }
      return n;
     }
   }



   /**
    * Use a config file (if any) to set any special debug mask values for named
    * modules using naming convention
    *
    *    <b>_SetDebugMask</b>
    *
    * as a post-fix on a named SMARTS message which the module subscribes to.
    *
    * You can also set the debug flag on the <b>ROCKModuleFactory</b> component
    * to " != 0" to increase its level of verbosity.
    *
    *
    * @param path
    */
   public void setDebugMasks(String path)
   {
       ConfigFile config = new ConfigFile(path);
       try
       {
          config.read();
          // A nonzero ROCKModuleFactory entry turns on factory debug output. Every tag, that one
          // included, is also published as "<tag>_SetDebugMask".
          int mask = config.getInt("ROCKModuleFactory", 0);
          _debug = mask != 0;
          Enumeration tags = config.getTags();
          while (tags.hasMoreElements())
          {
             String tag = (String)tags.nextElement();
             mask = config.getInt(tag, 0);
             NamedEvent event = new NamedEvent(tag+"_SetDebugMask", null, new Integer(mask));
             EventMgr.Global.publish(event);
          }
       }
       catch (IOException e) {}
   }




   /**
    * Send each managed module an integer mask for activation of its internal
    * debug ouput.  Bitwise selection of debug output is in the domain of the
    * module writer.
    *
    *
    * @param mask
    */
   public static void setAllDebugMasks(int mask)
   {
       String name;
       int size = _moduleNameList.size();
       for (int i=0;i<size;i++)
       {
          name = (String)_moduleNameList.elementAt(i);
          NamedEvent event = new NamedEvent(name+"_SetDebugMask", null, new Integer(mask));
          EventMgr.Global.publish(event);
       }
   }




   /**
    * Get the module package associated with the factory.
    */
   public String getPackageName() { return _packageName; }



   /**
    * Get the filename of the module layout.
    */
   public String getLayoutFile()  { return _layoutFile;  }



   /**
    * Broadcast a SMARTS message to all modules, regardless of subscription
    * status.  Functionally identical to "subscribing" to all and the
    * individual messages.
    *
    *
    * @param type     SMARTS message type string
    * @param arg      Parameter object
    */
   public int broadcast(String type, Object arg)
   {
       String name;
       int size = _moduleNameList.size();
       // Events go out in reverse module order as "<name>_<type>". The return value counts module
       // names, not receivers.
       for (int i=size-1; i >= 0; i--)
       {
          name = (String)_moduleNameList.elementAt(i);
          NamedEvent event = new NamedEvent(name+"_"+type, null, arg);
          EventMgr.Global.publish(event);
       }
    return size;
   }



   /**
    * Enable all modules.
    *
    * @return the number of modules.
    */
   public int enableAll()
   {
      String name;
      int size = _moduleNameList.size();
      for (int i=size-1; i >= 0; i--)
      {
         name = (String)_moduleNameList.elementAt(i);
         NamedEvent event = new NamedEvent(name+"_"+"Enable", null, null);
         EventMgr.Global.publish(event);
      }
      return size;
   }



   /**
    * Disable all modules.
    *
    * @return the number of modules.
    */
   public static int disableAll()
   {
      String name;
      int size = _moduleNameList.size();

      // Disable and Quit go out in creation order, while Enable and broadcast go out in reverse.
      for (int i=0; i<size; i++)
      {
         name = (String)_moduleNameList.elementAt(i);
         NamedEvent event = new NamedEvent(name+"_"+"Disable", null, null);
         EventMgr.Global.publish(event);
      }
      return size;
   }



   /**
    * Quit all modules.
    *
    * @return the number of modules.
    */
   public static int quitAll()
   {
      // SMARTSModule.quitAll() runs before the per-module Quit events are published.
      SMARTSModule.quitAll();
      String name;
      int size = _moduleNameList.size();

      for (int i=0; i<size; i++)
      {
         name = (String)_moduleNameList.elementAt(i);
         NamedEvent event = new NamedEvent(name+"_"+"Quit", null, null);
         EventMgr.Global.publish(event);
      }
      return size;
   }






   private boolean moduleRegistrationCheck(SMARTSModule module, String type)
   {
      // In demo mode every module is accepted, so a demo run creates every module in the layout.
      if (_demoMode || !module.requiresRegistration()) return true;
      if (_regDataW != null)
      {
          // This and stringRegCheck() set the module name on the same shared RegData before
          // validating, so it holds the last type checked.
          _regDataW.setModuleName(type);
          return RegMgr.validate(_regDataW);
      }
      else return false;
   }



   public static String[] getModuleNames()
   {
      // The array is sized from _moduleList but filled from _moduleNameList; produce() always adds
      // to both together, so their sizes match.
      String[] names = new String[_moduleList.size()];
      for (int i=0; i<names.length; i++)
      {
        names[i] = (String)_moduleNameList.elementAt(i);
      }
      return names;
   }


   /**
    * Check if the given module type is registered with and currently
    * licensed by the users hardware.
    * @param moduleType
    */
   public static boolean stringRegCheck(String moduleType)
   {
      if (_regDataW != null)
      {
          _regDataW.setModuleName(moduleType);
          return RegMgr.validate(_regDataW);
      }
      else return false;
   }


   /**
    * Reconfigure all modules.
    */
   public static void reconfigAll()
   {
      // The config is reread before each module's reconfig() so they see the new values. The
      // global ReconfigureRequest event follows after all of them.
      SMARTSModule.rereadSMARTSConfig();
      int size = _moduleList.size();
      for (int i=0; i<size; i++)
      {
         SMARTSModule m = (SMARTSModule)_moduleList.elementAt(i);
         m.reconfig();
      }

      NamedEvent event = new NamedEvent("ReconfigureRequest", null, null);
      EventMgr.Global.publish(event);

      UserMsg.info("Reconfigured all modules.");
   }



   /**
    * Get a brief description of each module.
    */
   public static String aboutAll()
   {
      StringBuffer info = new StringBuffer(2048);
      int size = _moduleList.size();
      for (int i=0; i<size; i++)
      {
         SMARTSModule m = (SMARTSModule)_moduleList.elementAt(i);
         info.append(m.about());
         info.append("\r\n");
      }
      info.append("Number of modules: "+size);
      return info.toString();
   }



   /**
    * Quit all modules gracefully first, then gently
    * degrade all threads to expiration.
    */
   public static void shutdown()
   {
    synchronized (_sync)
    {
      // Only the first call starts the worker, with a 61-minute wait. After shutdownNow() this
      // does nothing.
      if (_shutdown || _shutdownNow) return;
      _shutdown = true;
    }
      ShutdownWorker.getCreateShutdownWorker(61);
   }



   /**
    * Quit all modules gracefully as above but then, halt all threads no matter
    * what state they're in right now.
    */
   public static void shutdownNow()
   {
    synchronized (_sync)
    {
      if (_shutdownNow) return;
      _shutdown    = true;
      _shutdownNow = true;
    }
      // The worker is a singleton, so if shutdown() already created it, the 61-minute timeout
      // stays and this interrupt cuts its wait short.
      ShutdownWorker.getCreateShutdownWorker(0).shutdownNow();
   }



   /**
    * A variation on shutdownNow() for the case when a shutdown must be
    * initiated from a system signal handler.  The system doesn't call
    * System.exit() at the end of the shutdown; control is handed back to
    * the signal handler.
    */
   public static void shutdownViaSignal()
   {
       // This flag is set before the duplicate check, so even a repeated call keeps System.exit()
       // from running.
       _shutdownViaSignal = true;
    synchronized (_sync)
    {
      if (_shutdownNow) return;
      _shutdown    = true;
      _shutdownNow = true;
    }
      ShutdownWorker.getCreateShutdownWorker(0).shutdownNow();
   }




   /**
    * Hardware ID: the KUID from /proc/kmiuid when present, otherwise the
    * MAC address of the first NIC.
    */
   public String getRegistrationCode()
   {
      boolean rockframe = new File("/proc/kmiuid").exists();

      if (rockframe)
      {
         String uid = "Unknown";
         String[] args = new String[2];
         args[0] = "cat";
         args[1] = "/proc/kmiuid";
         try
         {
            String[] result = SystemCall.runWithStdIO(args, null, null);
            if (result != null)
            {
               for (int i=0;i<result.length;i++)
               {
                  if (result[i].startsWith("KUID=")) uid = result[i].substring(5);
               }
            }
         }
         catch (Exception e) {}
         return uid;
      }
      else
      {
         return JSupport.getMACAddr(_registrationHack);
      }
   }




   /**
    * Class to shutdown all modules after all are ready to quit.  Timeout
    * gracefully to catch any "lost" threads and maybe even quit in a brutal
    * way (see below).
    */
   private static class ShutdownWorker extends Thread
   {
      private static ShutdownWorker _singleInstance = null;
      private static boolean _readyNow = false;
      private static int _timeoutMinutes = 0;

      /**
       * Only the first caller's timeout is used; later calls return the existing worker.
       */
      public static synchronized ShutdownWorker getCreateShutdownWorker(int timeoutMinutes)
      {
         if (_singleInstance == null)
         {
            _singleInstance = new ShutdownWorker(timeoutMinutes);
         }
         return _singleInstance;
      }



      private void waitForAllModulesAgreement()
      {
         try
         {
            int size  = _moduleList.size();
            boolean loopForLunacy = true;
            long future = System.currentTimeMillis();

            // Modules get up to one hour to agree after a power-cycle shutdown, otherwise one
            // minute. They are polled every 5 seconds, and a forced shutdown ends the wait early.
            if (PowerCycleMgr.isPowerCycledShutdown()) future += 60*60*1000;   // one hour.
            else future += 60*1000;   // one minute.

            do
            {
               boolean allAgreeable = true;

               for (int i=0; i<size; i++)
               {
                  SMARTSModule module = (SMARTSModule)_moduleList.elementAt(i);
                  if (!module.isAgreeableToShutdown())
                  {
                     allAgreeable = false;
                     UserMsg.debug(module.getName() + ": Not agreeable to shutdown.");
                  }
               }

               if (allAgreeable || _shutdownNow) break;
               if (System.currentTimeMillis() >= future) break;
               Thread.sleep(5000);
            }
            while (loopForLunacy);
         }
         catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      }




      /**
       * Constructor.
       */
      private ShutdownWorker(int timeoutMinutes)
      {
         _timeoutMinutes = timeoutMinutes;
         // The thread starts before the warning is logged; its fields are static, so they are set
         // first.
         start();
         UserMsg.warning(_descriptiveName + " software shutdown is pending...");
         Misc.sleep(200);
      }



      public void shutdownNow()
      {
         interrupt();
      }



      private void readyNow()
      {
         _readyNow = true;
         interrupt();
      }



      public void run()
      {
         SMARTSModule.setShutdownPending();

         // Do an initial, time-limited wait for each module to agree to
         // the shutdown.
         waitForAllModulesAgreement();

         EveryModuleReadyWorker emrw = new EveryModuleReadyWorker(this);

         try { setPriority(getPriority()+1); }
         catch (Exception e) {}
         try
         {
            // The wait runs in whole minutes and ends early on interrupt from readyNow() or
            // shutdownNow(); a timeout of 0 skips it.
            for (int i=0; i<_timeoutMinutes; i++)
            {
               Thread.sleep(60*1000);
            }
         }
         catch (InterruptedException e) {}

         // This stops the EveryModuleReadyWorker loop once the wait is over.
         _shutdownNow = true;

         SMARTSModule.quitAll();

         // Leave a message on the wall...
         UserMsg.info(_descriptiveName + " software is going down...");
         Misc.sleep(1000);

         QuitAllWorker qaw = new QuitAllWorker(this);

         // Gives the QuitAllWorker two seconds before power-off and exit.
         Misc.absoluteSleep(2000);
         // When the demo period has expired, this thread parks forever instead of powering off or
         // exiting. DemoTimer must set that flag before it calls shutdown().
         if (_demoPeriodExpired)
         {
           while (true) { Misc.sleep(1000); }
         }
         PowerCycleMgr.requestCPUPowerOff();
         /******************************************************
          * Skipped when shutdownViaSignal() was called, in which case the
          * thread returns to the signal handler instead.
          */
         if (!_shutdownViaSignal) System.exit(0);
      }




      private static class QuitAllWorker extends Thread
      {
         private final ShutdownWorker worker;

         public QuitAllWorker(ShutdownWorker worker)
         {
            this.worker = worker;
            start();
         }

         public void run()
         {
            // This calls the factory's static quitAll(), so SMARTSModule.quitAll() runs again and
            // every module gets a Quit event.
            quitAll();
         }
      }





      /**
       * Send a ShutdownPending event, then wait here until ALL modules report
       * themselves ready, polling every 5 seconds.
       *
       *
       */
      private static class EveryModuleReadyWorker extends Thread
      {
         private final ShutdownWorker worker;

         public EveryModuleReadyWorker(ShutdownWorker worker)
         {
            this.worker = worker;
            start();
         }

         public void run()
         {
            // The module count is read once, so modules added later are not polled.
            int size = SMARTSModuleFactory._moduleList.size();

            boolean loopForLunacy = true;

            NamedEvent event = new NamedEvent("ShutdownPending", null, null);
            EventMgr.Global.publish(event);

            do
            {
               boolean allReady = true;
               for (int i=0; i<size; i++)
               {
                  SMARTSModule module = (SMARTSModule)SMARTSModuleFactory._moduleList.elementAt(i);
                  if (!module.isReadyForShutdown())
                  {
                     allReady = false;
                     if (_debug) UserMsg.debug(module.getName() + ": Not ready for shutdown.");
                  }
               }

               // A forced shutdown is checked before readiness, so readyNow() is never signalled
               // after the worker has been forced.
               if (_shutdownNow) break;
               if (allReady)
               {
                  worker.readyNow();
                  break;
               }

               Misc.sleep(5000);
            }
            while (loopForLunacy);
         }
      }

   }

   public static class HealthMonitor extends Thread
   {
      private final SMARTSModuleFactory factory;
      public HealthMonitor(SMARTSModuleFactory factory)
      {
         this.factory = factory;
         // As a daemon it never keeps the JVM alive on its own.
         setDaemon(true);
         start();
      }
      public void run()
      {
         long begin, end, startSkew, lastDisplay = 0L;
         long loopSleepMs = (long)(1000 * 5);
         long maxSkew = 0;
         StringBuffer entry = new StringBuffer(80);
         try
         {
            while (!_shutdown)
            {
               begin = System.currentTimeMillis();
               Thread.sleep(loopSleepMs);
               end = System.currentTimeMillis();
               // This is how far the 5-second sleep overran, in milliseconds. For example, waking
               // after 5030 ms gives 30.
               startSkew = (end - begin) - loopSleepMs;
               if (startSkew > maxSkew) maxSkew = startSkew;
               // lastDisplay starts at 0, so the first report comes after the first sleep, then
               // about once a minute. The maximum is reset after each report.
               if ((end - lastDisplay) >= (60*1000))
               {
                  lastDisplay = end;
                  // CPU= worst case sleep overrun since the last report.
                  entry.setLength(0);
                  entry.append("HealthMonitor: ");
                  entry.append("CPU=");
                  entry.append(maxSkew);
                  entry.append(", ");
                  entry.append("KBTotal=");
                  entry.append(Runtime.getRuntime().totalMemory()/1024L);
                  entry.append(", ");
                  entry.append("KBFree=");
                  entry.append(Runtime.getRuntime().freeMemory()/1024L);
                  UserMsg.debug(entry.toString());
                  maxSkew = 0;
               }
            }
         }
         catch (Exception e)
         {
            UserMsg.debug("HealthMonitor Quit: " + e.getMessage());
         }
      }

   }


   public static class DemoTimer extends Thread
   {
      private int _hours;
      private final SMARTSModuleFactory factory;
      public DemoTimer(SMARTSModuleFactory factory, int hours)
      {
         this.factory = factory;
         _hours = hours;
         start();
      }

      public void run()
      {
         long tt;
         int i, n;
         UserMsg.warning("Demo Mode: " + _descriptiveName + " software will halt in " + _hours + " hours!");
         n = _hours * 60;
         for (i=0; i<n; i++)
         {
            tt = System.currentTimeMillis();
            Misc.sleep(60*1000);                                 // sleep a minute
            // A sleep returning in under 30 seconds ends the countdown at once and expires the
            // demo. With 12 hours the loop runs up to 720 one-minute sleeps.
            if ((System.currentTimeMillis()-tt) < 30*1000) break; // woke early?
         }
         // This must be set before shutdown() so the worker parks instead of exiting.
         _demoPeriodExpired = true;
         UserMsg.warning("Demo period expired.");
         SWWatchdog.setEnabled(false);
         SWWatchdog.quit();
         shutdown();
      }
   }


   static class LPTIOWorker extends Thread
   {
    private final int _LPT_CONTROL_ADDR = 0x37a;
    private final int _WATCHDOG_PING_BIT = 0x04;

    private final SMARTSModuleFactory factory;
    /**
     * The constructor does not start the thread; the caller must.
     */
    LPTIOWorker(SMARTSModuleFactory factory)
    {
      this.factory = factory;
    }

    public void run()
    {
    try
    {

     if(JSupport.ioPerm(_LPT_CONTROL_ADDR, 1, true))
     {
       // The port is read once. Flipping only the ping bit keeps the other bits as they were: a
       // read of 0x0C writes 0x08, 0x0C, 0x08 and so on, every 15 seconds, forever.
       int lptw = JSupport.inB(_LPT_CONTROL_ADDR);
       while(true)
       {
         lptw = (lptw ^ _WATCHDOG_PING_BIT);
         JSupport.outB(lptw, _LPT_CONTROL_ADDR);
         Misc.sleep(15*1000);
       }
     }
     else
       throw new Exception("LPT Port access permission denied.");
    }
    catch(Exception e)
    {
      UserMsg.error(e);
    }

    }
  }

}
