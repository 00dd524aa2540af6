package kmi.smarts.lib;

import java.util.Hashtable;

/**
 * Pool of channel ids: one shared ChIdData for each digitizer channel seen in this run, with its
 * uniq id string ("dig1.ch3") and a small index, from 0, in the order the channels were first
 * seen.
 */
public class ChIdPool
{
    private static Hashtable<String, ChIdData> _pool = new Hashtable<String, ChIdData>();

    public static synchronized ChIdData getIdData(String digitizerId, int chNumber)
    {
        String uniqStr = digitizerId + ".ch" + chNumber;
        ChIdData data = _pool.get(uniqStr);
        if (data == null) {
            data = new ChIdData(uniqStr, _pool.size());
            _pool.put(uniqStr, data);
        }
        return data;
    }

    /**
     * The id of one digitizer channel.
     */
    public static class ChIdData
    {
        private String _uniqStr;
        private int    _uniqIndex;

        ChIdData(String uniqStr, int uniqIndex)
        {
            _uniqStr = uniqStr;
            _uniqIndex = uniqIndex;
        }

        public String getUniqStr()
        {
            return _uniqStr;
        }

        public int getUniqIndex()
        {
            return _uniqIndex;
        }
    }
}
