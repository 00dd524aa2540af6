package kmi.q330;

/**
 * Packet codes and constants of the Q330 UDP protocol as this package uses them.
 * Every packet starts with a 12-byte header: CRC (4), command (1), version (1), payload length
 * (2), sequence (2), acknowledge (2); all fields big-endian.
 */
public class Q330Defs {

  public static final int HEADER_LEN = 12;
  public static final int VERSION = 2;
  public static final int MAX_PKT = 576;

  /* Header offsets. */
  public static final int OFF_CMD = 4;
  public static final int OFF_VER = 5;
  public static final int OFF_LEN = 6;
  public static final int OFF_SEQ = 8;
  public static final int OFF_ACK = 10;

  /* Commands to the digitizer. */
  public static final int C1_RQSRV = 0x10;
  public static final int C1_SRVRSP = 0x11;
  public static final int C1_DSRV = 0x12;
  public static final int C1_SLOG = 0x15;
  public static final int C1_CTRL = 0x17;
  public static final int C1_SMUX = 0x18;
  public static final int C1_SPREAMP = 0x19;
  public static final int C1_SPGA = 0x1A;
  public static final int C1_RQFIX = 0x1C;
  public static final int C1_RQLOG = 0x1D;
  public static final int C1_QCAL = 0x1E;
  public static final int C1_RQSTAT = 0x1F;
  public static final int C1_SRTC = 0x20;
  public static final int C1_SSC = 0x21;
  public static final int C1_SMODE = 0x22;
  public static final int C1_RQCCNT = 0x23;
  public static final int C1_RQMEM = 0x41;

  /* Answers from the digitizer. */
  public static final int C1_CACK = 0xA0;
  public static final int C1_SRVCH = 0xA1;
  public static final int C1_CERR = 0xA2;
  public static final int C1_FIX = 0xA3;
  public static final int C1_LOG = 0xA4;
  public static final int C1_CCNT = 0xA5;
  public static final int C1_MEM = 0xA6;
  public static final int C1_STAT = 0xA9;

  /* Data port. */
  public static final int DT_DATA = 0x00;
  public static final int DT_DACK = 0x0A;
  public static final int DT_OPEN = 0x0B;

  /* C1_CTRL flags. */
  public static final int CTRL_SAVE = 0x01;
  public static final int CTRL_REBOOT = 0x02;
  public static final int CTRL_RESYNC = 0x04;
  public static final int CTRL_FLUSH = 0x100;
  public static final int CTRL_POWER_CYCLE = 0x200;
  public static final int CTRL_NO_POWER_CYCLE = 0x400;

  /* C1_SLOG flags. */
  public static final int SLOG_FLUSH = 0x01;

  /* Data record blockette types. */
  public static final int BT_SOH = 0x10;
  public static final int BT_COMP = 0xA0;
  public static final int BT_SEGMENTED = 0xF0;

  /** Seconds from 1970 to the protocol's epoch, 2000-01-01 UTC. */
  public static final long EPOCH_2000_SEC = 946684800L;

  /** Sample rate of each frequency bit; bit 7 is the high rate set with C1_SPGA. */
  public static final int[] BIT_SPS = {1, 10, 20, 40, 50, 100, 200};

  /**
   * Frequency bit of a sample rate.
   * @param sps Samples per second.
   * @return The bit number, or -1 for a rate the digitizer doesn't give.
   */
  public static int spsToBitNo(int sps) {
    for (int bit = 0; bit < BIT_SPS.length; bit++) {
      if (BIT_SPS[bit] == sps) return bit;
    }
    return (sps == 250 || sps == 500 || sps == 1000) ? 7 : -1;
  }
}
