/*
 * Holds a named watchdog's timeout in milliseconds, the System.currentTimeMillis time of its last
 * hit, and a free-form state string; the class itself never compares them, so callers decide when
 * the zone has expired.
 */
package kmi.smarts.lib;

public class WatchdogZone {

    private String _name = null;
    private String _state = null;
    private long _timeoutMS = 0;
    private long _lastHitRTC = 0;

    public WatchdogZone(String name, int timeoutSeconds) {
        _name = name;
        // The 1000L literal makes the product a long, so large second counts cannot overflow int;
        // 300 seconds gives 300000.
        _timeoutMS = 1000L * timeoutSeconds; // to millis
        // Construction counts as the first hit, so the timeout runs from creation.
        _lastHitRTC = System.currentTimeMillis();
    }

    public WatchdogZone(String name) {
        this(name, 300 /* five minutes */);
    }

    public String getName() {
        return _name;
    }

    public long getTimeoutMS() {
        return _timeoutMS;
    }

    public void hit() {
        _lastHitRTC = System.currentTimeMillis();
    }

    public void setState(String state) {
        _state = state;
    }

    public String getState() {
        return _state;
    }

    public long getLastHitRTC() {
        return _lastHitRTC;
    }

}
