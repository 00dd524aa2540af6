/*
 * The first two tests run the decoding classes on built buffers: two compressed segments are
 * parsed and merged into one second, and SampleData records pass through a sorting window. The
 * third runs a Q330Digitizer over loopback UDP against two local sockets that play its control and
 * data ports, and checks which records it keeps and acknowledges.
 */
package kmi.q330;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import kmi.tools.SimpleUDP;

/** Blockette decoding, grouping into seconds, sorting and the acknowledged data window. */
class Q330ProtocolTest {

  /** Segment 0 of channel 2 at the high rate: 9 samples in 8-, 16- and 32-bit differences. */
  static final byte[] SEG0 = ByteBuffer.allocate(31).put((byte) 0xF0).put((byte) 2).put((byte) 7)
      .put((byte) 0).putShort((short) 31).putShort((short) 9).putInt(100).putShort((short) 4)
      .put((byte) 0x6D).put(new byte[] {3, -2, -11, 5}).putShort((short) 205).putShort((short) 700)
      .putInt(69700).put(new byte[] {-1, 0, 0, 0}).array();

  /** Segment 1, the last, holding one sample. */
  static final byte[] SEG1 = ByteBuffer.allocate(14).put((byte) 0xF0).put((byte) 2).put((byte) 7)
      .put((byte) 0x81).putShort((short) 14).putShort((short) 1).putInt(5).putShort((short) 0)
      .array();

  @Test
  void compressedSegmentsDecodeAndGroupIntoOneSecond() throws IOException {
    byte[] rec = ByteBuffer.allocate(45).put(SEG0).put(SEG1).array();
    // The last argument is the time given to the blockette; the grouped second later reports 7000.
    SampleDataBlockette b0 = SampleDataBlockette.parse(rec, 0, rec.length, 7000);
    SampleDataBlockette b1 = SampleDataBlockette.parse(rec, b0.getLength(), rec.length, 7000);
    assertEquals(240, b0.getType());
    // Each sample adds one difference to the one before: from 100, the differences 3, -2, -11, 5,
    // 205, 700, 69700 and -1 give 103, 101, 90, 95, 300, 1000, 70700 and 70699.
    assertArrayEquals(new int[] {100, 103, 101, 90, 95, 300, 1000, 70700, 70699}, b0.getSamples());
    assertEquals(250, b0.getSPS(250, true));

    SegmentedDataGrouper grouper = new SegmentedDataGrouper(true, false);
    // The grouper holds the first segment and returns nothing until the last segment of that
    // second arrives, then hands out all 10 samples, 9 plus 1, at the first segment's time.
    assertNull(grouper.add((CompressedSegmentedBlockette) b0, 250));
    SampleData second = grouper.add((CompressedSegmentedBlockette) b1, 250);
    assertEquals(10, second.getSamples().length);
    assertEquals(5, second.getSamples()[9]);
    assertEquals(7000, second.getTime());
    assertEquals(250, second.getSPS());

    // A last segment without its first is dropped, and the next whole second still comes out.
    assertNull(grouper.add((CompressedSegmentedBlockette) b1, 250));
    assertNull(grouper.add((CompressedSegmentedBlockette) b0, 250));
    assertEquals(10, grouper.add((CompressedSegmentedBlockette) b1, 250).getSamples().length);

    // A truncated blockette is refused.
    assertThrows(IOException.class, () -> SampleDataBlockette.parse(rec, 0, 20, 7000));
  }

  @Test
  void sortedDataWaitsAWindowAndSortsByTimeThenChannel() {
    SortedSampleDataCollection sorted = new SortedSampleDataCollection();
    sorted.setWindowSize(1);
    sorted.add(new SampleData(2000, 2, 1, new int[1]));
    sorted.add(new SampleData(1990, 1, 1, new int[1]));
    sorted.add(new SampleData(2000, 1001, 1, new int[1]));
    assertEquals(0, sorted.size());
    // The three entries are held until this one at 3000 arrives; they then come out by time and,
    // for equal times, by channel: 1990/1, then 2000/2, then 2000/1001.
    sorted.add(new SampleData(3000, 1, 1, new int[1]));
    assertEquals(3, sorted.size());
    assertEquals(1, sorted.getFirstChannel());
    assertEquals(1, sorted.get().getChannel());
    assertEquals(2, sorted.get().getChannel());
    assertEquals(1001, sorted.get().getChannel());
    sorted.setShutdownMode();
    assertEquals(1, sorted.size());
  }

  @Test
  void dataRecordsAreTakenAndAckedInOrderOnly() throws Exception {
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    try (DatagramSocket ctrl = new DatagramSocket(0, lo); DatagramSocket data = new DatagramSocket(0, lo)) {
      Thread server = new Thread(() -> {
        try {
          byte[] buf = new byte[600];
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          ctrl.receive(p);
          // The thread answers the first control request with C1_CACK, copying the 16-bit value at
          // offset 8 of that request, and then ends.
          byte[] ack = Q330Digitizer.packet(Q330Defs.C1_CACK, 0, SampleDataBlockette.u16(buf, 8), new byte[0]);
          ctrl.send(new DatagramPacket(ack, ack.length, p.getSocketAddress()));
        }
        catch (IOException e) {
          // the test fails on the missing ack
        }
      });
      server.start();
      Q330Digitizer dig = new Q330Digitizer("t", "1", "2", 1);
      dig.connect(new SimpleUDP("127.0.0.1", 0, "127.0.0.1", ctrl.getLocalPort()),
                  new SimpleUDP("127.0.0.1", 0, "127.0.0.1", data.getLocalPort()));
      dig.startDataFlow(new byte[] {1, 0, 0, 0, 0, 0}, false);
      data.setSoTimeout(2000);
      byte[] buf = new byte[600];
      DatagramPacket open = new DatagramPacket(buf, buf.length);
      // The first datagram on the data port is an open, and its source address is where the
      // records are sent.
      data.receive(open);
      assertEquals(Q330Defs.DT_OPEN, buf[4]);

      // Pairs of sequence sent and acknowledgement expected: a 7 ahead of 6 is not taken and the
      // ack stays at 5, and a repeated 6 is acknowledged again but not stored twice.
      int[][] sendAndAck = {{5, 5}, {7, 5}, {6, 6}, {6, 6}, {7, 7}};
      for (int[] step : sendAndAck) {
        assertEquals(step[1], sendRecord(data, open, step[0], false));
      }
      assertEquals(-1, sendRecord(data, open, 8, true));
      dig.stopAcking();
      // After stopAcking, even a sound record 8 gets no acknowledgement.
      assertEquals(-1, sendRecord(data, open, 8, false));

      assertEquals(3, dig.getRxDataBufSize());
      for (int seq = 5; seq <= 7; seq++) {
        SampleDataBlockette soh = (SampleDataBlockette) dig.getRxDataBuf().remove(0);
        assertEquals(1001, soh.getChannel());
        assertEquals(seq, soh.getSamples()[0]);
        // The record's first int, 10, is added to EPOCH_2000_SEC and the sum is multiplied by
        // 1000.
        assertEquals((Q330Defs.EPOCH_2000_SEC + 10) * 1000, soh.getTime());
      }
      dig.disconnect(0);
    }
  }

  /** Send a data record holding SOH value seq; return the ack, or -1 for none. */
  private static int sendRecord(DatagramSocket data, DatagramPacket to, int seq, boolean badCrc)
      throws IOException {
    // The record carries 10 at its start, channel 1001 as a short and seq as its single sample
    // value.
    byte[] rec = ByteBuffer.allocate(16).putInt(10).putInt(0).put((byte) 0x10).put((byte) 0)
        .putShort((short) 1001).putInt(seq).array();
    byte[] pkt = Q330Digitizer.packet(Q330Defs.DT_DATA, seq, 0, rec);
    if (badCrc) pkt[20]++;
    data.send(new DatagramPacket(pkt, pkt.length, to.getSocketAddress()));
    byte[] buf = new byte[600];
    // A shorter wait where no ack is expected, so those steps return -1 quickly.
    data.setSoTimeout(badCrc || seq == 8 ? 500 : 2000);
    try {
      data.receive(new DatagramPacket(buf, buf.length));
    }
    catch (SocketTimeoutException e) {
      return -1;
    }
    assertEquals(Q330Defs.DT_DACK, buf[4]);
    return SampleDataBlockette.u16(buf, 10);
  }
}
