package kmi.smarts.lib;

import kmi.tools.UserMsg;

/**
 * Power cycle manager. In power cycled mode (hardware.cfg PowerCycled=true) the unit runs only
 * while there is data to take: once a front end reports that its digitizer's buffer is empty and
 * no event is being recorded, the system shuts down and asks for the CPU power to go off.
 */
public class PowerCycleMgr
{
    private static boolean _bufferEmpty = false;
    private static boolean _recordingEvent = false;
    private static boolean _powerCycledShutdown = false;

    public static boolean isPowerCycled()
    {
        return SMARTSModule.getHardwareConfig().getBoolean("PowerCycled", false);
    }

    /**
     * Is a shutdown under way because the power cycle's work is done?
     */
    public static synchronized boolean isPowerCycledShutdown()
    {
        return _powerCycledShutdown;
    }

    public static synchronized boolean isRecordingEvent()
    {
        return _recordingEvent;
    }

    /**
     * A front end's digitizer buffer has been emptied.
     */
    public static void notifyBufferEmpty(String name)
    {
        UserMsg.debug("PowerCycleMgr: Buffer empty - " + name);
        synchronized (PowerCycleMgr.class) {
            _bufferEmpty = true;
        }
        checkShutdown();
    }

    public static synchronized void notifyEventRecordingStarted()
    {
        _recordingEvent = true;
    }

    public static void notifyEventRecordingEnded()
    {
        synchronized (PowerCycleMgr.class) {
            _recordingEvent = false;
        }
        checkShutdown();
    }

    /**
     * Called last on every shutdown. Only the unit's own power control could take the power
     * off; on other hardware this does nothing.
     */
    public static void requestCPUPowerOff()
    {
        if (isPowerCycled()) {
            UserMsg.info("PowerCycleMgr: CPU power off requested.");
        }
    }

    private static void checkShutdown()
    {
        synchronized (PowerCycleMgr.class) {
            if (!isPowerCycled() || !_bufferEmpty || _recordingEvent || _powerCycledShutdown) {
                return;
            }
            _powerCycledShutdown = true;
        }
        UserMsg.info("PowerCycleMgr: Power cycle complete, shutting down.");
        SMARTSModuleFactory.shutdown();
    }
}
