/*
 * Halts the JVM when any registered zone goes longer than its timeout without a hit. One worker
 * thread, started when the class initializes, wakes every 10 seconds and scans the shared zone
 * list while holding its lock, the same lock that addZone and removeZone take. When enabled, a
 * timeout is logged and counted in persistent config before the halt; when disabled, only a
 * warning is given, unless dump collection is on.
 */
package kmi.smarts.lib;

import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Resets the system by halting the JVM if any of the registered watchdog zones times out.
 * The reset can be disabled, and calls to dumpkilljvm on a timeout can be enabled.
 *
 */
public final class SWWatchdog
{
    private static boolean _quit = false;
    private static boolean _enabled = true;
    private static boolean _dumpEnabled = false;
    private static Vector _zoneList = new Vector();
    /**
     * Constructing the worker starts the monitoring thread at class initialization, so any use of
     * the class begins the checks.
     */
    private static Worker _worker = new Worker();

    private static class Worker extends Thread
    {
        public Worker()
        {
            setName("SWWatchdog.Worker");
            start();
        }

        public void run()
        {
            setPriority(Thread.MAX_PRIORITY);
            while( !_quit )
            {
                // Zones are checked once per 10-second pass, so a timeout is noticed up to about
                // 10 seconds after it expires, and quit can take as long to take effect.
                Misc.sleep(10000);
                if( _quit )
                    return;

                long delta, nowRTC = System.currentTimeMillis();
                synchronized(_zoneList)
                {
                    for(int i=_zoneList.size()-1; i >= 0; i--)
                    {
                        WatchdogZone wdz = (WatchdogZone)_zoneList.elementAt(i);
                        delta = nowRTC - wdz.getLastHitRTC();
                        // Example: a zone with a 30000 ms timeout last hit 45000 ms ago gives
                        // delta 45000 > 30000 and fires; at exactly 30000 it does not.
                        if( delta > wdz.getTimeoutMS() )
                        {
                            if( _enabled )
                            {
                                if ( wdz.getState() == null ) {
                                    UserMsg.error(Misc.EOL+"System reset by software watchdog. Zone: "+wdz.getName());
                                } else {
                                    UserMsg.error(Misc.EOL+"System reset by software watchdog. Zone: "+wdz.getName()+", State: "+wdz.getState());
                                }
                            
                                // remember that the system was reset in persistent config
                                SMARTSModule.getPersistentConfig().incIntParam("SWWatchdog."+wdz.getName(), 1);

                                Misc.sleep(1000);
                                if( _dumpEnabled )
                                {
                                    dumpKillJVM(false);
                                }
                                Runtime.getRuntime().halt(1);
                            }
                            else
                            {
                                UserMsg.warning(Misc.EOL+"Software watchdog disabled - System would have reset. Zone: "+wdz.getName());
                                // dumpKillJVM always ends in a halt, so with dumps on, a disabled
                                // watchdog still stops the JVM, after recording the cause in
                                // exit.cfg.
                                if( _dumpEnabled )
                                {
                                    dumpKillJVM(true);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        private void dumpKillJVM(boolean writeExitCause)
        {
            String path = "dumpkilljvm";
            UserMsg.warning("BEGIN FAILURE DATA COLLECTION...");
            if( writeExitCause )
            {
                new ConfigFile("exit.cfg").setValue("Cause", "dumpkilljvm");
            }
            try
            {
                SystemCall.run(path+" &", false);
            }
            catch(Exception x)
            {
                UserMsg.error("Error calling "+path);
            }
            // Sets all module debug masks to 0xFF for 30 seconds so the failure period is logged
            // verbosely, then sets them to zero.
            SMARTSModuleFactory.setAllDebugMasks(0xFF);
            Misc.sleep(30000); //30 sec to record debug output
            SMARTSModuleFactory.setAllDebugMasks(0x00);
            UserMsg.warning("WAITING FOR JVM TO DUMP STACK TRACE AND EXIT...");
            // If the external tool has not ended the JVM within two minutes, the halt below stops
            // it.
            Misc.sleep(120000); //2 min to dump the jvm stack trace & exit
            UserMsg.warning(path+" FAILED!");
            Misc.sleep(1000);
            Runtime.getRuntime().halt(1);
        }

    }

    public static void addZone(WatchdogZone wdz)
    {
        synchronized(_zoneList)
        {
            if( !_zoneList.contains(wdz) )
            {
                // Hitting before adding makes the timeout count from registration; a zone already
                // in the list, by equals, is neither added again nor hit.
                wdz.hit();  //be nice and start the zone with a hit this millisecond
                _zoneList.addElement(wdz);
            }
        }
    }
    public static void removeZone(WatchdogZone wdz)
    {
        synchronized(_zoneList)
        {
            _zoneList.removeElement(wdz);
        }
    }
    public static void quit()
    {
        _quit = true;
    }
    public static void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }
    public static void setDumpEnabled(boolean enabled)
    {
        _dumpEnabled = enabled;
    }
}
