package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import kmi.tools.Parameters;
import org.junit.jupiter.api.Test;

/** The unit's state of health: each state has its own flag, so a change of one of them is seen. */
class SOHMonitorTest
{
    @Test
    void temperatureWarningDuringTheRestartWindowIsAChange()
    {
        // the runtime has just started: a recent restart
        SOHMonitor m = new SOHMonitor(new Parameters());
        RuntimeParams.setParam("dig1.LocalTemperature", "20");
        m.SOHCheck();
        m.ackChange();
        RuntimeParams.setParam("dig1.LocalTemperature", "80");
        m.SOHCheck();
        assertTrue(m.getSOHString().contains("TEMPERATURE RECENT_RESTART"), m.getSOHString());
        assertTrue(m.isChanged());
    }
}
