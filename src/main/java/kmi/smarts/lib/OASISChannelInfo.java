package kmi.smarts.lib;

/**
 * A simple class to store all the info about a channel that OASIS wants
 * to send and get back in response
 */
public class OASISChannelInfo {
    /**
     * Values for _channelType. OTHER is -1, so 0 to 3 are the named types.
     */
    public static final int OTHER = -1;
    public static final int ACCELERATION = 0;
    public static final int VELOCITY = 1;
    public static final int DISPLACEMENT = 2;
    public static final int DRIFT = 3;

    // configuration items of this particular channel
    public String _channelName;
    public String _channelUniqID;
    public String _digitizer;
    public double _channelFullScale;
    public double _channelFullScaleADC;
    public double _channelSensitivity;

    // sensor offsets of the channel
    public double _offsetUp, _offsetN, _offsetE;

    // numeric configuration for OASIS
    public int _channelNumber, _channelSps, _channelType;

    /**
     * All fields are public and start at Java defaults: null strings and zero numbers.
     */
    public OASISChannelInfo() {

    }
}
