package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.lib.StatusPkt_0;
import kmi.smarts.smartsmonitor.MonitorWidget;
import kmi.smarts.smartsmonitor.SMARTSMonitorApp;
import kmi.smarts.smartsmonitor.StationInfoDialog;

/**
 * The unit monitor (SMARTSMonitorApp under Xvfb) polls two runtimes through their
 * status services, a unit that is down, and a unit found through a POCClient report, and a click
 * shows a station's info; its help text without SMARTSMonitor.cfg; the status packet; the
 * monitor's colour rules.
 */
class MonitorTest
{
  @TempDir
  Path tmp;

  /**
   * Under Xvfb: runs SMARTSMonitorApp.main and prints each widget's "host:port text colour" when
   * it changes; once the widget args[0] shows a ping, clicks it and prints the info dialog's text.
   */
  public static void main(String[] args) throws Exception
  {
    SMARTSMonitorApp.main(new String[0]);
    Map<String, String> last = new HashMap<>();
    boolean clicked = false;
    while (true)
    {
      for (Frame f : Frame.getFrames())
        for (MonitorWidget w : widgets(f, new java.util.ArrayList<>()))
        {
          String key = w.getHostSpecification() + ":" + w.getPort();
          String s = key + " " + w.getText().trim() + " " + Integer.toHexString(w.getBackground().getRGB() & 0xFFFFFF);
          if (!s.equals(last.put(key, s)))
            System.out.println(s);
          if (!clicked && key.equals(args[0]) && w.getText().endsWith("ms"))
          {
            clicked = true;
            SwingUtilities.invokeAndWait(w::doClick);
            for (Window d : Window.getWindows())
              if (d instanceof StationInfoDialog && d.isVisible())
                System.out.println("dialog " + ((StationInfoDialog) d).getTitle() + " | " + text(d));
          }
        }
      Thread.sleep(100);
    }
  }

  static List<MonitorWidget> widgets(Container c, List<MonitorWidget> list)
  {
    for (Component child : c.getComponents())
      if (child instanceof MonitorWidget)
        list.add((MonitorWidget) child);
      else if (child instanceof Container)
        widgets((Container) child, list);
    return list;
  }

  static String text(Container c)
  {
    StringBuilder sb = new StringBuilder();
    for (Component child : c.getComponents())
      if (child instanceof JLabel)
        sb.append(((JLabel) child).getText()).append(" | ");
      else if (child instanceof JTextArea)
        sb.append(((JTextArea) child).getText().replace("\n", " / ")).append(" | ");
      else if (child instanceof Container)
        sb.append(text((Container) child));
    return sb.toString();
  }

  @Test
  void monitorShowsTwoUnitsADownUnitAndAPOCUnitAndStationInfo() throws Exception
  {
    int a = ConsoleTest.freePort(), b = ConsoleTest.freePort(), down = ConsoleTest.freePort(),
        poc = ConsoleTest.freePort();
    StringBuilder display = new StringBuilder();
    Process xvfb = RelayBoard.xvfb(display);
    Process monitor = null;
    List<String> lines = new CopyOnWriteArrayList<>();
    try (SMARTSRun unitA = new SMARTSRun(tmp.resolve("a"))
            .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "StatusPort=" + a)
            .cfg("hardware.cfg", "SMARTSId=UNITA", "NetworkId=KX", "NChannels=3",
                "dig1.LocalESerialNumber=0123456789ABCDEF")
            .cfg("layout.cfg", "Type=POCClient", "Name=POCClient", "SubscribesTo=None")
            .cfg("modules/POCClient.cfg", "Host=127.0.0.1", "TCPPort=" + poc, "Duration=5",
                "UseJSON=false");
        SMARTSRun unitB = new SMARTSRun(tmp.resolve("b"))
            .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./",
                "StatusPort=" + b))
    {
      unitA.start();
      unitB.start();
      unitB.waitFor("unit B up", 30, () -> unitB.read("SMARTSLog.txt").contains("startup count"));
      // POCClient (in the plain form that the monitor reads) reports 65 s after its start: the
      // monitor's second poll, a minute after its first, comes after it
      Thread.sleep(20000);
      Path dir = Files.createDirectories(tmp.resolve("monitor"));
      Files.write(dir.resolve("SMARTSMonitor.cfg"), List.of("Host1=127.0.0.1:" + a, "Host2=127.0.0.1:" + b,
          "Host3=127.0.0.1:" + down, "Host4=POC_0123456789ABCDEF:" + a, "POCPort=" + poc));
      ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path"), MonitorTest.class.getName(), "127.0.0.1:" + b)
          .directory(dir.toFile());
      pb.environment().put("DISPLAY", display.toString());
      monitor = RelayBoard.start(pb, lines);
      unitB.waitFor("both units green (B is TEST), the one down blue", 30, () ->
          lines.stream().anyMatch(l -> l.matches("127.0.0.1:" + a + " UNITA  (<1|\\d+)ms ff00")) &&
          lines.stream().anyMatch(l -> l.matches("127.0.0.1:" + b + " TEST  (<1|\\d+)ms ff00")) &&
          lines.contains("127.0.0.1:" + down + " ??? 50a0ff") &&
          lines.stream().anyMatch(l -> l.startsWith("dialog ")));
      String dialog = lines.stream().filter(l -> l.startsWith("dialog ")).findFirst().get();
      assertTrue(dialog.startsWith("dialog Station: TEST @ 127.0.0.1 | <html><TABLE>") && dialog.contains("<B>Errors:</B> 0")
          && dialog.contains("Error Log Tail:") && dialog.contains("Ping history up to "), dialog);
      // the run log tail ends as the unit's log did
      String[] tail = dialog.split("Run Log Tail: / ")[1].split(" \\| ")[0].split(" / ");
      assertTrue(unitB.read("SMARTSLog.txt").contains(tail[tail.length - 1].trim()), dialog);
      unitA.waitFor("the POC unit found", 150, () ->
          lines.stream().anyMatch(l -> l.matches("POC_0123456789ABCDEF:" + a + " UNITA  (<1|\\d+)ms ff00")));
    }
    finally
    {
      if (monitor != null)
        monitor.destroyForcibly();
      xvfb.destroyForcibly();
    }
  }

  @Test
  void withoutItsCfgTheMonitorPrintsItsHelpAndExits1() throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), SMARTSMonitorApp.class.getName())
        .directory(tmp.toFile()).redirectErrorStream(true);
    pb.environment().remove("DISPLAY");
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(out.contains("Create SMARTSMonitor.cfg") && out.contains("Host2=y.y.y.y(:port)"), out);
  }

  @Test
  void statusPacketCarriesTheHeaderAndTheLogTails()
  {
    StatusPkt_0 pkt = new StatusPkt_0();
    pkt.setEcho(123456789L);
    pkt.setStatus(1000L, 500L, 1, 2, 3, 4, 2, 6, 77, 88, "A_STATION_ID_OF_30_CHARACTERS");
    pkt.setRunLogTail("x".repeat(100) + "y".repeat(520));
    pkt.setErrorLogTail("error 1\n");
    StatusPkt_0 copy = new StatusPkt_0(pkt);
    assertTrue(copy.testMagic());
    assertEquals(List.of(0, 123456789L, 1000L, 500L, 1, 2, 3, 4, 2, 6, 77, 88, "A_STATION_ID_OF_30_CHA"),
        List.of(copy.getType(), copy.getEcho(), copy.getSMARTSRTC(), copy.getStartupRTC(), copy.getErrorCount(),
            copy.getWarningCount(), copy.getLogCount(), copy.getEventCount(), copy.getStatusCode(),
            copy.getNStartups(), copy.getStoragePercentFree(), copy.getPowerPercentAvail(), copy.getStationId()));
    // the run log keeps its last 520 characters, the error log all of its 8
    assertEquals("y".repeat(520), copy.getRunLogTail());
    assertEquals("error 1\n", copy.getErrorLogTail());
  }

  /**
   * A unit stand-in that answers each request with the echo and the next of the given statuses
   * (error count, event count, status code, storage free), or with a wrong echo for null.
   */
  static ServerSocket unit(List<int[]> statuses)
  {
    try
    {
      ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
      Thread t = new Thread(() -> {
        for (int[] s : statuses)
          try (Socket sock = server.accept())
          {
            StatusPkt_0 pkt = new StatusPkt_0();
            new DataInputStream(sock.getInputStream()).readFully(pkt.getBuf());
            if (s == null)
              pkt.setEcho(pkt.getEcho() - 1);
            else
              pkt.setStatus(0, 0, s[0], 0, 0, s[1], s[2], 1, s[3], 100, "U");
            sock.getOutputStream().write(pkt.getBuf());
          }
          catch (Exception e)
          {
            return;
          }
      });
      t.setDaemon(true);
      t.start();
      return server;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Test
  void monitorColoursFollowTheUnitsCounts() throws Exception
  {
    Color comm = new Color(80, 160, 255);
    // per case: the replies, then the colour after each
    Object[][] cases = {
        // events rise: magenta, kept until the click; unchanged errors stay green
        {List.of(new int[] {3, 0, 0, 50}, new int[] {3, 1, 0, 50}, new int[] {3, 1, 0, 50}),
            List.of(Color.green, Color.magenta, Color.magenta)},
        // the error count changes, the status code says error: red
        {List.of(new int[] {0, 0, 0, 50}, new int[] {1, 0, 0, 50}), List.of(Color.green, Color.red)},
        {List.of(new int[] {0, 0, 2, 50}), List.of(Color.red)},
        // storage below 15 % or the warning bit: yellow
        {List.of(new int[] {0, 0, 0, 10}), List.of(Color.yellow)},
        {List.of(new int[] {0, 0, 1, 50}), List.of(Color.yellow)},
        // a reply with the wrong echo counts as none
        {java.util.Arrays.asList((int[]) null), List.of(comm)}};
    for (Object[] c : cases)
    {
      @SuppressWarnings("unchecked") List<int[]> replies = (List<int[]>) c[0];
      try (ServerSocket server = unit(replies))
      {
        MonitorWidget w = new MonitorWidget("?", null, "127.0.0.1", server.getLocalPort());
        for (Object colour : (List<?>) c[1])
        {
          w.doRequest(new StatusPkt_0());
          w.updateDisplay();
          assertEquals(colour, w.getBackground());
        }
      }
    }
  }

  @Test
  void aReplyThatArrivesInTwoPartsIsReadWhole() throws Exception
  {
    // a healthy unit (status OK, storage 50 % free) whose reply arrives as 16 bytes, then the rest
    try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1")))
    {
      Thread t = new Thread(() -> {
        try (Socket sock = server.accept())
        {
          StatusPkt_0 pkt = new StatusPkt_0();
          new DataInputStream(sock.getInputStream()).readFully(pkt.getBuf());
          pkt.setStatus(0, 0, 0, 0, 0, 0, 0, 1, 50, 100, "U");
          sock.getOutputStream().write(pkt.getBuf(), 0, 16);
          Thread.sleep(300);
          sock.getOutputStream().write(pkt.getBuf(), 16, pkt.getBuf().length - 16);
        }
        catch (Exception e)
        {
        }
      });
      t.setDaemon(true);
      t.start();
      MonitorWidget w = new MonitorWidget("?", null, "127.0.0.1", server.getLocalPort());
      w.doRequest(new StatusPkt_0());
      w.updateDisplay();
      assertEquals(Color.green, w.getBackground());
    }
  }
}
