package kmi.smarts.module;

import java.util.Vector;
import kmi.rock.RockDPktType_Data;
import kmi.rock.RockDSPPacket;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Front end of the Etna2 units: the DSP board front end of RockFrontEnd under the unit type and
 * channel count that a subclass names. In low-latency mode each data packet is also queued for
 * the telemetry modules (popLLData).
 */
public class Etna2FrontEnd extends RockFrontEnd
{
    private static final int LL_QUEUE_MAX = 1000;
    private static final Vector _llData = new Vector();

    protected String _expectedUnitType = "Etna2";
    protected String _frontEndName = "Etna2FrontEnd";
    protected String _frontEndVersion = "1.0.0";
    protected int _defaultMaxChan = 1;

    public Etna2FrontEnd()
    {
        // The Rock's list disables this family's own front ends; subclasses purge with their own.
        disableList = new String[0];
    }

    protected void onCreate() throws SMARTSException
    {
        if (getConfig().getValue("NDigitizerChannels") == null)
            getConfig().setValue("NDigitizerChannels", "" + _defaultMaxChan);
        super.onCreate();
        UserMsg.log(_frontEndName + " v" + _frontEndVersion);
        RuntimeParams.getParams().setValue("Etna2", "true");
        RuntimeParams.getParams().setValue("RockType", _expectedUnitType);
    }

    protected void incomingQueuePut(Object o)
    {
        if (_llMode)
        {
            synchronized (_llData)
            {
                _llData.add(new RockDPktType_Data((RockDSPPacket) o));
                if (_llData.size() > LL_QUEUE_MAX)
                    _llData.remove(0);
            }
        }
        super.incomingQueuePut(o);
    }

    /** @return the oldest low-latency data packet, or null */
    public static RockDPktType_Data popLLData()
    {
        synchronized (_llData)
        {
            return _llData.isEmpty() ? null : (RockDPktType_Data) _llData.remove(0);
        }
    }

    /**
     * Etna2UserStat is the user status; Etna2Stacking (channel stacking group) and Etna2SensorCtl
     * (S shorts the sensor inputs, N reconnects them) become the DSP commands "stk" and "pex" for
     * every board.
     */
    protected void onBroadcast(Parameters cmd)
    {
        String cmdName = cmd.getValue("Argv0", "");
        String op = null;
        if (cmdName.equalsIgnoreCase("Etna2UserStat"))
            op = "USERSTAT";
        else if (cmdName.equalsIgnoreCase("Etna2Stacking"))
            op = "stk";
        else if (cmdName.equalsIgnoreCase("Etna2SensorCtl"))
            op = "pex";
        if (op == null)
        {
            super.onBroadcast(cmd);
            return;
        }
        Parameters p = new Parameters();
        if (op.equals("USERSTAT"))
        {
            p.setValue("Argc", "2");
            p.setValue("Argv0", op);
            p.setValue("Argv1", cmd.getValue("Argv1", "0"));
        }
        else
        {
            p.setValue("Argc", "3");
            p.setValue("Argv0", "ROCKDSPCMD");
            p.setValue("Argv1", "-1");
            p.setValue("Argv2", op + "," + cmd.getValue("Argv1", ""));
        }
        super.onBroadcast(p);
    }
}
