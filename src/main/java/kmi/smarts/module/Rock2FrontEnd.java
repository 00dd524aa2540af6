package kmi.smarts.module;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSException;

/**
 * Front end of the Rock2 units: the Etna2 front end under the Rock2 unit type and flag.
 */
public class Rock2FrontEnd extends Etna2FrontEnd
{
    public Rock2FrontEnd()
    {
        _expectedUnitType = "Rock2";
        _frontEndName = "Rock2FrontEnd";
    }

    protected void onCreate() throws SMARTSException
    {
        super.onCreate();
        RuntimeParams.getParams().setValue("Etna2", "false");
        RuntimeParams.getParams().setValue("Rock2", "true");
    }
}
