package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.guilib.BeeperApplet;

/**
 * Alarms in one run: the event of EventRecordingTest.driftEventRun (a burst of 20000
 * counts on channel 5) reaches four PGAGPIO modules, one per unit; the one in g drives a relay
 * board stand-in on TCP, writes its message file, serves its alarm page and sends BEEP to a
 * BeeperApplet under Xvfb.
 */
class AlarmsTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  static RelayBoard board;
  static Process xvfb;
  static Process beeper;
  static final List<String> beeperLabels = new CopyOnWriteArrayList<>();

  /** Under Xvfb: runs BeeperApplet.main(args) and prints each new text of its label. */
  public static void main(String[] args) throws Exception
  {
    BeeperApplet.main(args);
    String last = "";
    while (true)
    {
      for (Frame f : Frame.getFrames())
      {
        JLabel label = label(f);
        if (label != null && !label.getText().equals(last))
          System.out.println(last = label.getText());
      }
      Thread.sleep(20);
    }
  }

  static JLabel label(Container c)
  {
    for (Component child : c.getComponents())
    {
      if (child instanceof JLabel)
        return (JLabel) child;
      if (child instanceof Container && label((Container) child) != null)
        return label((Container) child);
    }
    return null;
  }

  @BeforeAll
  static void recordEvent() throws Exception
  {
    StringBuilder screen = new StringBuilder();
    xvfb = RelayBoard.xvfb(screen);
    String display = screen.toString();
    board = new RelayBoard("tcp", null);
    int web = ConsoleTest.freePort(), beep = ConsoleTest.freePort();
    run = EventRecordingTest.driftEventRun(tmp,
            "Type=PGAGPIO", "Name=PGA", "SubscribesTo=EventRecorder_Output", "",
            "Type=PGAGPIO", "Name=PGAcm", "SubscribesTo=EventRecorder_Output", "",
            "Type=PGAGPIO", "Name=PGAgal", "SubscribesTo=EventRecorder_Output", "",
            "Type=PGAGPIO", "Name=PGAVolts", "SubscribesTo=EventRecorder_Output")
        .cfg("modules/PGA.cfg", "Host=127.0.0.1", "Port=" + board.port, "Spacing=0", "Alarm1GPIO=7",
            "Alarm2GPIO=8", "Alarm3GPIO=9", "Alarm4GPIO=10", "Always1GPIO=14",
            "Alarm2Trigger=0.1", "Alarm3Trigger=0.3", "Alarm4Trigger=0.5",
            "Message=PGA.txt", "MSGDir=./msg/", "WebPort=" + web, "BeepPort=" + beep, "Pulsed=false")
        .cfg("modules/PGAcm.cfg", "PGAUnits=cm", "Message=PGAcm.txt", "MSGDir=./msgcm/")
        .cfg("modules/PGAgal.cfg", "PGAUnits=gal", "Message=PGAgal.txt", "MSGDir=./msggal/")
        .cfg("modules/PGAVolts.cfg", "PGAUnits=Volts", "Message=PGAVolts.txt", "MSGDir=./msgvolts/");
    for (String name : List.of("PGA", "PGAcm", "PGAgal", "PGAVolts"))
      Files.write(run.dir.resolve(name + ".txt"), List.of("PGA ^" + name + ".PGA^ ^" + name + ".UNITS^",
          "FS ^" + name + ".PGAFS^"));
    run.env.put("DISPLAY", display);
    run.start();
    ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), AlarmsTest.class.getName(), "127.0.0.1", "" + beep);
    pb.environment().put("DISPLAY", display);
    beeper = RelayBoard.start(pb, beeperLabels);
    run.waitFor("the message files", 60, () -> List.of("msg", "msgcm", "msggal", "msgvolts").stream()
        .allMatch(d -> run.read(d + "/MSG_KX_TEST.txt").contains("FS ")));
  }

  @AfterAll
  static void stop() throws Exception
  {
    run.close();
    board.close();
    beeper.destroyForcibly();
    xvfb.destroyForcibly();
  }

  /** The value after "name " on a line of the message file. */
  static double value(String msg, String name)
  {
    for (String line : msg.split("\r\n"))
      if (line.startsWith(name + " "))
        return Double.parseDouble(line.substring(name.length() + 1).split(" ")[0].replace(",", ""));
    throw new AssertionError(name + " not in " + msg);
  }

  @Test
  void pgaAlarmClosesRelaysWritesMessageServesPanelAndBeeps() throws Exception
  {
    String msg = run.read("msg/MSG_KX_TEST.txt");
    assertTrue(msg.contains("\r\nSOH: UNUSED\r\n"), msg);
    // 20000 counts of 2.5 V / 8388608 = 5.96 mV = 0.24 % of full scale: alarm 1 (every event) and
    // alarm 2 (0.1 %), not 3 (0.3 %) or 4 (0.5 %); Always1 on relay 14.
    assertTrue(msg.contains(" g\r\nFS 0.2\r\n"), msg);
    run.waitFor("relays 7, 8 and 14", 20, () -> board.mask() == 0x83);

    // The alarm page, to a client other than 127.0.0.1 (which it refuses): 127.0.0.2, which reaches
    // this unit at 127.0.0.1, the address that its links and the beeper's HTTPHost name.
    String page = get("/", web());
    assertTrue(page.contains("Alarm Panel") && page.contains("<PARAM NAME=\"HTTPHost\" VALUE=\"127.0.0.1\">"), page);
    String img = page.split("<IMG SRC=\"")[1].split("\"")[0];
    assertTrue(img.startsWith("/127.0.0.1:" + web() + "/"), img);
    byte[] png = getBytes(img, web());
    String text = new String(png, 0, Math.min(png.length, 200));
    int start = text.indexOf("\r\n\r\n") + 4;
    var image = ImageIO.read(new java.io.ByteArrayInputStream(png, start, png.length - start));
    assertEquals(600, image.getWidth());

    run.waitFor("ALERT on the beeper", 30, () -> beeperLabels.contains("ALERT"));
    assertTrue(beeperLabels.indexOf("Ready") < beeperLabels.indexOf("ALERT"), beeperLabels.toString());
  }

  @Test
  void pgaInEachUnit()
  {
    // The same peak in g, cm (x 980.665), gal (x 981) and volts (x sensitivity 1.25).
    double g = value(run.read("msg/MSG_KX_TEST.txt"), "PGA");
    assertTrue(g > 0.0045 && g < 0.0049, "" + g);
    assertEquals(g * 980.665, value(run.read("msgcm/MSG_KX_TEST.txt"), "PGA"), 0.002);
    assertEquals(g * 981, value(run.read("msggal/MSG_KX_TEST.txt"), "PGA"), 0.002);
    assertEquals(g * 1.25, value(run.read("msgvolts/MSG_KX_TEST.txt"), "PGA"), 0.000002);
  }

  static int web()
  {
    return Integer.parseInt(run.read("config/modules/PGA.cfg").split("WebPort=")[1].split("\n")[0].trim());
  }

  static String get(String path, int port) throws Exception
  {
    return new String(getBytes(path, port));
  }

  static byte[] getBytes(String path, int port) throws Exception
  {
    try (Socket s = new Socket("127.0.0.1", port, java.net.InetAddress.getByName("127.0.0.2"), 0))
    {
      s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
      return s.getInputStream().readAllBytes();
    }
  }
}
