package kmi.q330;

/**
 * The digitizer's fixed information. Payload: u64 system, analog board, sensor 1 and sensor 2
 * serial numbers, u32 QAP 1 and QAP 2 serial numbers, u16 versions (major in the high byte) of
 * system, slave processor, calibrator, auxiliary board and PLD, then i32 filter delays in
 * microseconds for the frequency bits 0 to 7.
 */
public class Q330Pkt_C1_FIX {

  private byte[] _pkt;

  /**
   * @param pkt A C1_FIX packet, header included.
   */
  public Q330Pkt_C1_FIX(byte[] pkt) {
    _pkt = pkt;
  }

  private String serial(int index) {
    int off = Q330Defs.HEADER_LEN + 8 * index;
    long value = ((long) SampleDataBlockette.i32(_pkt, off) << 32) |
                 (SampleDataBlockette.i32(_pkt, off + 4) & 0xFFFFFFFFL);
    return String.format("%016X", value);
  }

  private String version(int index) {
    int value = SampleDataBlockette.u16(_pkt, Q330Defs.HEADER_LEN + 40 + 2 * index);
    return (value >> 8) + "." + (value & 0xFF);
  }

  public String getSysSerialNum() {
    return serial(0);
  }

  public String getAnalogMBSerialNum() {
    return serial(1);
  }

  public String getSeismo1SerialNum() {
    return serial(2);
  }

  public String getSeismo2SerialNum() {
    return serial(3);
  }

  public int getQAP1SerialNum() {
    return SampleDataBlockette.i32(_pkt, Q330Defs.HEADER_LEN + 32);
  }

  public int getQAP2SerialNum() {
    return SampleDataBlockette.i32(_pkt, Q330Defs.HEADER_LEN + 36);
  }

  public String getSysVer() {
    return version(0);
  }

  public String getSlaveProcessorVer() {
    return version(1);
  }

  public String getCalibratorVer() {
    return version(2);
  }

  public String getAuxVer() {
    return version(3);
  }

  public String getPLDVer() {
    return version(4);
  }

  /**
   * @param freqBit Frequency bit, 0 to 7.
   * @return The filter delay of that rate in microseconds.
   */
  public int getFilterDelayMicros(int freqBit) {
    return SampleDataBlockette.i32(_pkt, Q330Defs.HEADER_LEN + 50 + 4 * freqBit);
  }
}
