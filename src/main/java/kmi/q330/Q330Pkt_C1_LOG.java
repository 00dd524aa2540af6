package kmi.q330;

/**
 * The logical port (data port) settings the digitizer reports: payload u16 data port, u16 flags,
 * u16 acknowledge window in data records.
 */
public class Q330Pkt_C1_LOG {

  /** Acknowledge window. */
  private int _windowSize;

  /**
   * @param pkt A C1_LOG packet, header included.
   */
  public Q330Pkt_C1_LOG(byte[] pkt) {
    _windowSize = SampleDataBlockette.u16(pkt, Q330Defs.HEADER_LEN + 4);
  }

  /** @return The number of data records the digitizer sends before it waits for an ack. */
  public int getWindowSize() {
    return _windowSize;
  }
}
