package kmi.smarts.lib;

/**
 * Tells a plug-in when the channel of the items it sees changes, so it reloads its channel's
 * settings only then.
 */
public class ChIdDiscovery
{
    private String _uniqId = null;

    /**
     * @return true for the first item and for each item whose channel differs from the last one.
     */
    public boolean discoveryCheck(SMARTSData data)
    {
        String uniqId = data.getUniqId();
        if (uniqId.equals(_uniqId)) {
            return false;
        }
        _uniqId = uniqId;
        return true;
    }

    /**
     * @return the uniq id of the channel found by the last discoveryCheck.
     */
    public String getUniqId()
    {
        return _uniqId;
    }
}
