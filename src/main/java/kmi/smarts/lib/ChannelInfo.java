package kmi.smarts.lib;

/**
 * What VIM knows of one of its channels: the SEED names, the scaling from counts, the clock
 * quality, its place in VIM's sorted channel list and the structures it maps to.
 */
public class ChannelInfo
{
    private String _stationName = "";
    private String _channelId = "";
    private String _networkCode = "";
    private String _locationCode = "";
    private String _uniqueId = "";
    private double _clockQuality = 0.0;
    private double _scalingFactor = 1.0;
    private int    _vimNumber = 0;
    private int    _chNumber = 0;
    private int[]  _structureMaps = new int[0];

    public String getStationName() { return _stationName; }
    public void setStationName(String s) { _stationName = s; }
    public String getChannelId() { return _channelId; }
    public void setChannelId(String s) { _channelId = s; }
    public String getNetworkCode() { return _networkCode; }
    public void setNetworkCode(String s) { _networkCode = s; }
    public String getLocationCode() { return _locationCode; }
    public void setLocationCode(String s) { _locationCode = s; }
    public String getUniqueId() { return _uniqueId; }
    public void setUniqueId(String s) { _uniqueId = s; }
    public double getClockQuality() { return _clockQuality; }
    public void setClockQuality(double q) { _clockQuality = q; }
    public double getScalingFactor() { return _scalingFactor; }
    public void setScalingFactor(double f) { _scalingFactor = f; }
    public int getVIMNumber() { return _vimNumber; }
    public void setVIMNumber(int n) { _vimNumber = n; }
    public int getChNumber() { return _chNumber; }
    public void setChNumber(int n) { _chNumber = n; }

    /** The structure numbers this channel maps to, in the order they were added. */
    public int[] getStructureMaps() { return _structureMaps; }

    public void addStructureMap(int structure)
    {
        int[] maps = new int[_structureMaps.length + 1];
        System.arraycopy(_structureMaps, 0, maps, 0, _structureMaps.length);
        maps[_structureMaps.length] = structure;
        _structureMaps = maps;
    }
}
