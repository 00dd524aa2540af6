/*
 * Checks kmi.tools basics: Parameters' key=value parsing and typed getters, GEN and GENC packet
 * round trips, EventMgr delivery through a cached subscriber list with a failing handler, and
 * LogFile's size cap, including a log file deleted while in use.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the kmi.tools core that the runtime rests on: key=value text, events, log caps. */
class ToolsRulesTest
{
  @Test
  void keyValueTextAndTypedGetters()
  {
    Parameters p = new Parameters();
    p.load("# comment\n\n  Url = http://h/a=b  \nnot a setting\nMask=0x1F\nN=12 \nEmpty=\nOn=true\nOff=0\n");
    assertEquals("http://h/a=b", p.getValue("Url"));
    assertEquals(6, p.size());
    // "0x1F" parses as hex: 31.
    assertEquals(31, p.getInt("Mask", 0));
    assertEquals(12, p.getInt("N", 0));
    // An empty value falls back to the given default.
    assertEquals(7, p.getInt("Empty", 7));
    assertTrue(p.getBoolean("On", false));
    assertFalse(p.getBoolean("Off", true));
    p.setValue("N", null);
    assertNull(p.getValue("N"));
  }

  /** GEN and GENC packets keep their header and samples; GENC across the widest steps an int allows. */
  @Test
  void genAndGencPacketsRoundTrip()
  {
    // Neighbouring values make the largest possible steps, including ones that overflow an int.
    int[] samples = { 0, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, -1, 63, -64, 64, 0 };
    for (GenPacket packet : new GenPacket[] { new GenPacket(200, 0.5f, 1f, "A"), new GencPacket(200, 0.5f, 1f, "A") })
    {
      byte[] bytes = packet.makePacket(samples, samples.length);
      java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(bytes);
      // Header fields in order: the sample count (9), the rate and two more floats, taken at
      // offset 0.
      assertEquals(List.of(9, 200f, 0.5f, 1f), List.of(b.getInt(), b.getFloat(), b.getFloat(), b.getFloat()));
      assertEquals("A ", new String(bytes, 16, 2));
      // The short at byte 18 is 1 for GENC and 0 for plain GEN.
      assertEquals(packet instanceof GencPacket ? 1 : 0, b.getShort(18));
      // Reading the bytes back through the GenPacket constructor must recover every sample.
      assertArrayEquals(samples, new GenPacket(bytes).getSamples());
    }
    // GENC: a byte for a step within -64..63 (MIN_VALUE - MAX_VALUE wraps to 1), five for the widest
    assertEquals(20 + 1 + 5 + 1 + 1 + 5 + 2 + 2 + 2 + 1, new GencPacket(1, 0f, 0f, "").makePacket(samples).length);
  }

  @Test
  void subscribersListStaysLiveAndAFailingHandlerStopsNoOther()
  {
    EventMgr mgr = new EventMgr();
    // Fetched before any subscriber exists. Publishing through it must still reach subscribers
    // added later.
    EventSubscribers cached = mgr.getSubscribers("A_Output");
    List<Object> got = new ArrayList<Object>();
    mgr.subscribe("A_Output", handler(e -> { throw new IllegalStateException("bad"); }));
    mgr.subscribe("A_Output", handler(e -> got.add(e.getData())));
    mgr.publish(new NamedEvent("A_Output", null, "x"), cached);
    mgr.publish(new NamedEvent("A_Output", null, "y"));
    // The handler that throws comes first, and the second one still receives both events, "x" and
    // "y".
    assertEquals(List.of("x", "y"), got);
  }

  @Test
  void logFileDropsItsOldestLinesAtTheCap(@TempDir Path dir) throws Exception
  {
    LogFile log = new LogFile(dir.resolve("log.txt").toString());
    // The 30 lines below come to about 240 bytes, more than the 200-byte cap.
    log.setMaxSize(200, 3);
    for (int i = 0; i < 30; i++)
      log.appendPreFormatted("line " + i + Misc.EOL);
    log.flush();
    String text = Files.readString(dir.resolve("log.txt"));
    assertTrue(text.length() <= 200);
    assertTrue(text.endsWith("line 29" + Misc.EOL));
    // The oldest lines are dropped and the newest are kept.
    assertFalse(text.contains("line 0" + Misc.EOL));
  }

  @Test
  void logFileWritesOnWhenItsFileIsGoneAtTheCap(@TempDir Path dir) throws Exception
  {
    LogFile log = new LogFile(dir.resolve("log.txt").toString());
    log.setMaxSize(200, 3);
    log.appendPreFormatted("line 0" + Misc.EOL);
    // The file is removed after the first line. Later writes and the cap trim must recreate it
    // rather than fail.
    Files.delete(dir.resolve("log.txt"));
    for (int i = 1; i < 30; i++)
      log.appendPreFormatted("line " + i + Misc.EOL);
    log.flush();
    assertTrue(Files.exists(dir.resolve("log.txt")));
    assertTrue(Files.readString(dir.resolve("log.txt")).endsWith("line 29" + Misc.EOL));
  }

  private static EventHandler handler(java.util.function.Consumer<NamedEvent> body)
  {
    // Wraps a lambda as an EventHandler with a fixed name.
    return new EventHandler()
    {
      public void handle(NamedEvent evt) { body.accept(evt); }
      public String getName() { return "test"; }
    };
  }
}
