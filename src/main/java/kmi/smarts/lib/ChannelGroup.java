package kmi.smarts.lib;

/**
 * The channels of one digitizer sample block, collected until every channel is in: slot i holds
 * channel i+1.
 */
public class ChannelGroup
{
    private SMARTSData[] _group;
    private int _nIn = 0;

    public ChannelGroup(int nChannels)
    {
        _group = new SMARTSData[nChannels];
    }

    /**
     * Puts the data in its channel's slot; a channel outside the group is ignored.
     */
    public void addChannelData(SMARTSData data)
    {
        int i = data.getChNumber() - 1;
        if (i >= 0 && i < _group.length) {
            if (_group[i] == null) {
                _nIn++;
            }
            _group[i] = data;
        }
    }

    public boolean isFull()
    {
        return _nIn == _group.length;
    }

    /**
     * @return the slots, in channel order, as a new array.
     */
    public SMARTSData[] getArray()
    {
        return _group.clone();
    }

    public void clear()
    {
        for (int i = 0; i < _group.length; i++) {
            _group[i] = null;
        }
        _nIn = 0;
    }
}
