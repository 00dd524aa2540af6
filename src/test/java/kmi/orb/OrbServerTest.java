/*
 * The first test fills a server with 20 packets from two alternating sources and checks what the
 * ring keeps after it wraps. The second connects a SimpleSocket to such a server and sends raw
 * requests, each one the marker "orbm" and a big-endian int, then reads the replies with the ORB
 * message classes.
 */
package kmi.orb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;

import kmi.tools.SimpleSocket;

import org.junit.jupiter.api.Test;

/** The ring of an OrbServer when it wraps around, and the ORB messages a client exchanges with it. */
class OrbServerTest
{
  /**
   * Binding port 0 lets the system choose a free port, which is released when the socket closes.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** 20 packets of 2 sources in a ring that holds about 6: the oldest are dropped. */
  static OrbServer filled(int port) throws Exception
  {
    OrbServer server = new OrbServer(null, 400, 2, port, null, 0, false, false);
    // Packet i has time 100 + i, source S0 for even i and S1 for odd i, and 40 data bytes whose
    // first and last hold i; the tests expect it to get id i.
    for (int i = 0; i < 20; i++)
      server.storePacket(40, 2, 100 + i, ("S" + i % 2).getBytes(), new byte[] { (byte) i, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0,
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) i });
    return server;
  }

  @Test
  void wrapAroundKeepsTheNewestPacketsAndTheirIds() throws Exception
  {
    OrbServer server = filled(freePort());
    try
    {
      assertEquals(19, server.latestPacketId());
      byte[] oldest = server.getRingBuffer().readBufferedRecord(server.getRingBuffer().getOldestDataOffset());
      // A stored record begins with its packet id, so the oldest id left must lie between 11 and
      // 18 once the ring has wrapped.
      int first = kmi.tools.ByteUtil.toInt4(oldest, 0);
      assertTrue(first > 10 && first < 19, "" + first);
      server.updateOldestSources();
      assertEquals(2, server.getSourcesCount());
      for (int i = 0; i < 2; i++)
      {
        int src = server.getSourceNameStr(i).charAt(1) - '0';
        assertEquals(18 + src, server.getNewestPktId(i));
        // Even ids belong to S0 and odd ids to S1, so when first is 13 the oldest is 14 for S0 and
        // 13 for S1.
        assertEquals(first % 2 == src ? first : first + 1, server.getOldestPktId(i));
        assertEquals(100 + server.getOldestPktId(i), server.getOldestTime(i));
        // The count stays at the 10 packets stored per source, although the oldest have left the
        // ring.
        assertEquals(10, server.getPacketCount(i));
      }
    }
    finally
    {
      server.terminate();
    }
  }

  static int readId(SimpleSocket c) throws Exception
  {
    DataInputStream in = new DataInputStream(c.getInputStream());
    byte[] marker = new byte[4];
    in.readFully(marker);
    assertEquals("orbm", new String(marker));
    return in.readInt();
  }

  @Test
  void clientOpensSelectsSeeksAndReapsItsSourceOnly() throws Exception
  {
    int port = freePort();
    OrbServer server = filled(port);
    SimpleSocket c = new SimpleSocket("127.0.0.1", port);
    try
    {
      c.connect();
      DataOutputStream out = new DataOutputStream(c.getOutputStream());
      out.write("xoorbm".getBytes());  // bytes ahead of a request are skipped
      out.writeInt(20);
      out.write(new byte[4 + 24 + 128 + 4 + 1]);
      assertEquals(20, readId(c));
      assertTrue(new OrbMsgStatus(c, 20).isOK());
      assertEquals(19, new OrbOpenMsg(c, 20).latestPacket());

      out.write("orbm".getBytes());
      out.writeInt(9);
      out.writeInt(3);
      out.write("S1\0".getBytes());
      assertEquals(9, readId(c));
      new OrbMsgStatus(c, 9);
      assertTrue(new OrbSelectMsg(c, 9).toString().endsWith("\n1"));

      out.write("orbm".getBytes());
      out.writeInt(7);
      out.writeInt(0);  // dropped: the oldest packet still in the ring
      assertEquals(7, readId(c));
      new OrbMsgStatus(c, 7);
      int from = Integer.parseInt(new OrbSeekMsg(c, 7).toString().split("\n")[1]);
      // The seek lands on the oldest packet still held, which lies past id 10 because the ring has
      // dropped the earlier ones.
      assertTrue(from > 10);

      out.write("orbm".getBytes());
      out.writeInt(3);
      out.write(new byte[16]);
      // Only S1 was selected, so the gets return the odd ids from the first one at or after from:
      // a from of 12 yields 13, 15, 17 and 19.
      for (int id = from + (from % 2 == 1 ? 0 : 1); id <= 19; id += 2)
      {
        assertEquals(3, readId(c));
        assertTrue(new OrbMsgStatus(c, 3).isOK());
        OrbGetMsg m = new OrbGetMsg(c, 3);
        assertEquals(id, m.packetID());
        assertEquals("S1", m.packetSource());
        assertEquals(100.0 + id, m.packetTime());
        assertEquals(40, m.packetData().length);
        assertEquals(id, m.packetData()[39]);
      }

      // a write while remote writes are off is refused
      out.write("orbm".getBytes());
      out.writeInt(1);
      out.writeInt(-1);
      out.writeShort(2);
      out.writeShort(2);
      out.writeDouble(200);
      out.write("S1xx".getBytes());
      assertEquals(10, readId(c));
      // The refused write comes back with a status that is not OK, and the latest id stays 19, so
      // nothing was stored.
      assertFalse(new OrbMsgStatus(c, 10).isOK());
      assertEquals(19, server.latestPacketId());
    }
    finally
    {
      c.disconnect();
      server.terminate();
    }
  }
}
