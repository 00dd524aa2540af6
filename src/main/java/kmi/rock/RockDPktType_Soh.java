package kmi.rock;

import java.nio.ByteBuffer;

/**
 * A DSP board's state of health, sent once a second (type 3). The payload is big-endian ints in
 * this order: time seconds, time quality (0-100), time source, time status, time bits, RTC update
 * count, failed lock count, last lock (2), last power up (2), last RTC update (2), next power on,
 * next power off (all seconds since 1970), latitude and longitude (micro-degrees), altitude (m),
 * TCXO DAC, TCXO drift, board status flags, ADC skew, device status code, device status flags,
 * SOH volts (10, mV), mass positions (3, mV), satellites in view, then the number of SNR entries
 * and per entry the satellite number and its SNR in hundredths.
 */
public class RockDPktType_Soh
{
    private final int[] _v;
    private final int _nSNR;
    private final int[] _satNum;
    private final int[] _satSNR;

    public RockDPktType_Soh(RockDSPPacket pkt)
    {
        ByteBuffer b = ByteBuffer.wrap(pkt.getPayload());
        _v = new int[38];
        for (int i = 0; i < _v.length; i++)
            _v[i] = b.getInt();
        _nSNR = b.getInt();
        _satNum = new int[_nSNR];
        _satSNR = new int[_nSNR];
        for (int i = 0; i < _nSNR; i++)
        {
            _satNum[i] = b.getInt();
            _satSNR[i] = b.getInt();
        }
    }

    public int getTimeSec() { return _v[0]; }
    public int getTimeQual() { return _v[1]; }
    public int getTimeSrc() { return _v[2]; }
    public int getTimeStatus() { return _v[3]; }
    public int getTimeBits() { return _v[4]; }
    public int getTimeUpdateCount() { return _v[5]; }
    public int getFailedLockCount() { return _v[6]; }
    public int getLastTimeLockSec(int i) { return _v[7 + i]; }
    public int getLastPowerUpSec(int i) { return _v[9 + i]; }
    public int getLastRTCUpdateSec(int i) { return _v[11 + i]; }
    public int getNextPowerOnSec() { return _v[13]; }
    public int getNextPowerOffSec() { return _v[14]; }
    public double getLatitude() { return _v[15] / 1e6; }
    public double getLongitude() { return _v[16] / 1e6; }
    public int getAltitude() { return _v[17]; }
    public int getTcxoDac() { return _v[18]; }
    public int getTcxoDrift() { return _v[19]; }
    public int getBFStatus() { return _v[20]; }
    public void setBFStatusBit(int bit) { _v[20] |= bit; }
    public int getADCSkew() { return _v[21]; }
    public int getDeviceStatusCode() { return _v[22]; }
    public int getDeviceStatusFlags() { return _v[23]; }
    public int getSOHVolts(int i) { return _v[24 + i]; }
    public int getMassPos(int i) { return _v[34 + i]; }
    public int getGpsSatInView() { return _v[37]; }
    public int getGpsSatSNRCount() { return _nSNR; }
    public int getGpsSatNum(int i) { return _satNum[i]; }
    public double getGpsSatSNR(int i) { return _satSNR[i] / 100.0; }
}
