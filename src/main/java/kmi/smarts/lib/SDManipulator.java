/*
 * Reads and writes marker flags in a SMARTSData item's parameter table, each flag being one "SD."
 * key that holds "true" while set. All flag accessors go through isFlag and setFlag, so an absent
 * flag and a cleared flag both read as false; the front end status check instead tests for any
 * value under its own key.
 */
package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * Marks and flags carried in a SMARTSData item's parameters: end of file, continuous recording,
 * system trigger information, data gap fill, trigger state, and the front end status that a
 * front end publishes with its name as the "FrontEndStatus" parameter.
 */
public class SDManipulator
{
    private static final String EOF_MARKER       = "SD.EOFMarker";
    private static final String CONTINUOUS       = "SD.ContinuousMarker";
    private static final String SYS_TRIGGER_INFO = "SD.SysTriggerInfo";
    private static final String DATA_GAP         = "SD.DataGapMarker";
    private static final String OPTIONAL_OFFLINE = "SD.OptionalOfflineMarker";
    private static final String TRIGGERED        = "SD.Triggered";
    private static final String KB_TRIGGERED     = "SD.KbTriggered";
    private static final String NW_TRIGGERED     = "SD.NwTriggered";
    private static final String FRONT_END_STATUS = "FrontEndStatus";

    /**
     * A missing key or a value that is not true gives the default, false.
     */
    private static boolean isFlag(SMARTSData data, String key)
    {
        return data.getParams().getBoolean(key, false);
    }

    /**
     * Clearing passes null instead of "false", so a cleared flag reads back false through isFlag's
     * default; getParams creates the table if the item has none yet.
     */
    private static void setFlag(SMARTSData data, String key, boolean flag)
    {
        data.getParams().setValue(key, flag ? "true" : null);
    }

    public static boolean isEOFMarker(SMARTSData data)
    {
        return isFlag(data, EOF_MARKER);
    }

    public static void setEOFMarker(SMARTSData data)
    {
        setFlag(data, EOF_MARKER, true);
    }

    public static boolean isContinuousMarker(SMARTSData data)
    {
        return isFlag(data, CONTINUOUS);
    }

    public static void setContinuousMarker(SMARTSData data)
    {
        setFlag(data, CONTINUOUS, true);
    }

    public static boolean isSysTriggerInfo(SMARTSData data)
    {
        return isFlag(data, SYS_TRIGGER_INFO);
    }

    /**
     * The item's parameters become the trigger information, marked as such.
     */
    public static void setSysTriggerInfo(SMARTSData data, Parameters info)
    {
        // Order matters: the flag must land in the new table, so it is set after the swap; since
        // setParams keeps the given object, the caller's info table gets the SD.SysTriggerInfo key
        // as well.
        data.setParams(info);
        setFlag(data, SYS_TRIGGER_INFO, true);
    }

    public static void setDataGapMarker(SMARTSData data)
    {
        setFlag(data, DATA_GAP, true);
    }

    public static boolean isOptionalOfflineMarker(SMARTSData data)
    {
        return isFlag(data, OPTIONAL_OFFLINE);
    }

    public static boolean isFrontEndStatus(SMARTSData data)
    {
        // Any value counts, even "false", because this key holds the front end's name rather than
        // a flag.
        return data.getParams().getValue(FRONT_END_STATUS) != null;
    }

    public static boolean isTriggered(SMARTSData data)
    {
        return isFlag(data, TRIGGERED);
    }

    public static void setTriggered(SMARTSData data, boolean flag)
    {
        setFlag(data, TRIGGERED, flag);
    }

    public static boolean isKbTriggered(SMARTSData data)
    {
        return isFlag(data, KB_TRIGGERED);
    }

    public static void setKbTriggered(SMARTSData data, boolean flag)
    {
        setFlag(data, KB_TRIGGERED, flag);
    }

    public static boolean isNwTriggered(SMARTSData data)
    {
        return isFlag(data, NW_TRIGGERED);
    }

    public static void setNwTriggered(SMARTSData data, boolean flag)
    {
        setFlag(data, NW_TRIGGERED, flag);
    }
}
