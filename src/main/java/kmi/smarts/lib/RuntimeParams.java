package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * The system's live runtime parameters, one table shared by all modules. It starts with the
 * hardware.cfg and smarts.cfg values, SMARTS.SystemStartTime (ms) and SMARTS.SWVersion; modules
 * add their names, types, states and counters while they run.
 */
public class RuntimeParams extends Parameters
{
    private static final RuntimeParams _params = new RuntimeParams();
    private static final long _systemStartTime = System.currentTimeMillis();

    static {
        _params.append(SMARTSModule.getHardwareConfig());
        _params.append(SMARTSModule.getSMARTSConfig());
        _params.setValue("SMARTS.SystemStartTime", "" + _systemStartTime);
        _params.setValue("SMARTS.SWVersion", SMARTSVersion.getSWVersionStr());
    }

    private RuntimeParams()
    {
    }

    /**
     * @return the live table itself.
     */
    public static RuntimeParams getParams()
    {
        return _params;
    }

    /**
     * @return a copy of the table as it stands now.
     */
    public static Parameters getSnapshot()
    {
        Parameters p = new Parameters();
        p.load(_params);
        return p;
    }

    public static String getParam(String key, String def)
    {
        return _params.getValue(key, def);
    }

    public static int getIntParam(String key)
    {
        return _params.getInt(key, 0);
    }

    /**
     * Sets key to value; a null value removes it.
     */
    public static void setParam(String key, String value)
    {
        _params.setValue(key, value);
    }

    /**
     * Adds n to the integer value of key (missing counts as 0).
     */
    public static void incIntParam(String key, int n)
    {
        synchronized (_params) {
            _params.setValue(key, "" + (_params.getInt(key, 0) + n));
        }
    }

    /**
     * Appends value to the '~'-separated list held by key.
     */
    public static void appendParam(String key, String value)
    {
        synchronized (_params) {
            String old = _params.getValue(key);
            _params.setValue(key, old == null || old.length() == 0 ? value : old + "~" + value);
        }
    }

    public static long getSystemStartTime()
    {
        return _systemStartTime;
    }
}
