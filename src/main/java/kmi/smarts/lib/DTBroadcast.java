package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * Detached broadcast: publishes a broadcast message from its own thread, so the caller does not
 * wait for the subscribers.
 */
public class DTBroadcast implements Runnable
{
    private Parameters _params;

    public DTBroadcast(Parameters params)
    {
        _params = params;
    }

    public void run()
    {
        SMARTSModule.broadcast(_params);
    }
}
