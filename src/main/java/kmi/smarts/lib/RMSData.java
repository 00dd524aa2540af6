package kmi.smarts.lib;

/**
 * One RMS value of VIM: the band-filtered RMS of one channel's second of data, for one filter
 * (frequency band), of a source channel or of a structure it maps to.
 */
public class RMSData extends SMARTSData
{
    private String  _stationName;
    private String  _uniqId;
    private int     _filterNumber;
    private boolean _structure;
    private double  _value = 0.0;

    public RMSData(String stationName, int chNumber, String uniqId, int filterNumber,
                   long nominalStartTime, boolean structure)
    {
        super(null, nominalStartTime, 0, chNumber, stationName);
        _stationName = stationName;
        _uniqId = uniqId;
        _filterNumber = filterNumber;
        _structure = structure;
    }

    public double getValue()
    {
        return _value;
    }

    public void setValue(double value)
    {
        _value = value;
    }

    public String getStationName()
    {
        return _stationName;
    }

    public String getUniqId()
    {
        return _uniqId;
    }

    public int getFilterNumber()
    {
        return _filterNumber;
    }

    public boolean isStructure()
    {
        return _structure;
    }
}
