package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import kmi.smarts.guilib.SOHGUI;

/**
 * Relays, GPIO lines and screens in one run: RockGPIO on a ProXR board behind a pty,
 * OASISAlarms on a Standard board on TCP, TriaxAlarm on an ASCII board on TCP, RECMIDSRelays on an
 * X600M-style HTTP board, ModemPower through RockGPIO, InfoDisplay's debug screens and the SOH
 * window under Xvfb. Broadcasts go through TestBroadcaster; owgpio is the stubs/bin stand-in.
 */
class RelaysTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  static RelayBoard rock, oasis, triax, recmids;
  static Process socat, xvfb;

  /** Starts the runtime and prints the rows of the SOH window every second. */
  public static void main(String[] args) throws Exception
  {
    SMARTSApp.main(args);
    while (true)
    {
      Thread.sleep(1000);
      for (Frame f : Frame.getFrames())
        if (f instanceof SOHGUI)
        {
          JTable table = (JTable) ((JScrollPane) ((SOHGUI) f).getContentPane().getComponent(0))
              .getViewport().getView();
          for (int r = 0; r < table.getRowCount(); r++)
            System.out.println("SOH row: " + table.getValueAt(r, 0) + " " + table.getValueAt(r, 1) + " "
                + table.getValueAt(r, 2));
        }
    }
  }

  @BeforeAll
  static void start() throws Exception
  {
    StringBuilder display = new StringBuilder();
    xvfb = RelayBoard.xvfb(display);
    Path pty = tmp.resolve("relay_0");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "pty,raw,echo=0,link=" + tmp.resolve("relay_1"))
        .redirectErrorStream(true).redirectOutput(tmp.resolve("socat.txt").toFile()).start();
    for (int i = 0; i < 50 && !Files.exists(tmp.resolve("relay_1")); i++)
      Thread.sleep(100);
    rock = new RelayBoard("serial", tmp.resolve("relay_1").toString());
    oasis = new RelayBoard("tcp", null);
    triax = new RelayBoard("tcp", null, "ascii");
    recmids = new RelayBoard("http", null);
    run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=1", "Sta1.Name=ST1", "Sta1.ch1.Id=HNZ",
            "dig1.Name=ST1")
        .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./data/")
        .cfg("layout.cfg",
            "Type=TestBroadcaster", "Name=TB", "SubscribesTo=TB_Enable", "",
            "Type=SampleGenerator", "Name=SG", "SubscribesTo=SG_Enable", "",
            "Type=RockGPIO", "Name=RockGPIO", "SubscribesTo=RockGPIO_Enable", "",
            "Type=OASISAlarms", "Name=OASISAlarms", "SubscribesTo=OASISAlarms_Enable", "",
            "Type=TriaxAlarm", "Name=Triax", "SubscribesTo=SG_Output", "",
            "Type=RECMIDSRelays", "Name=RECMIDS", "SubscribesTo=RECMIDS_Enable", "",
            "Type=InfoDisplay", "Name=Info", "SubscribesTo=Info_Enable", "",
            "Type=ModemPower", "Name=ModemPower", "SubscribesTo=ModemPower_Enable", "",
            "Type=SOH", "Name=SOHWindow", "SubscribesTo=SG_Output")
        .cfg("modules/SG.cfg", "ChannelNumber=1", "DigitizerId=Sta1", "Mode=0", "SPS=100", "FreqHz=1", "Peak=1000")
        .cfg("modules/RockGPIO.cfg", "PortName=" + pty, "CommandSet=ProXR", "Spacing=0", "AlarmGPIO=2",
            "Always1GPIO=1", "TriggerGPIO=7", "ModemPwrGPIO=8", "HeartbeatGPIO=9", "HBInterval=2",
            "RadioPwrGPIO=10")
        .cfg("modules/OASISAlarms.cfg", "Host=127.0.0.1", "Port=" + oasis.port, "Spacing=0", "Pulsed=false",
            "SOHLimitStorage=0")
        .cfg("modules/Triax.cfg", "IPAddress=127.0.0.1:" + triax.port, "Relay 1 Channel Map=TRG",
            "Relay 2 Channel Map=EVT", "Relay 2 Inverse=true", "Duration=2")
        .cfg("modules/RECMIDS.cfg", "Host=127.0.0.1", "Port=" + recmids.port, "CommandSet=X600M",
            "InDir=./recmids/", "RelayMnem1=SIREN", "RelayMnem3=STROBE", "TriggerRelay=STROBE")
        .cfg("modules/Info.cfg", "Type=Debug", "Config=screens.txt")
        .cfg("modules/SOHWindow.cfg")
        .cfg("modules/ModemPower.cfg", "WindowDuration=3",
            "CallWindows=" + new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date()));
    Files.write(tmp.resolve("screens.txt"), List.of("; station screens", ".IDLE", "Idle screen",
        ".TRIGGER:5", "Triggered at ^Time^"));
    Files.createDirectories(tmp.resolve("recmids"));
    run.env.put("DISPLAY", display.toString());
    run.env.put("JAVA_TOOL_OPTIONS", "-Dgnu.io.rxtx.SerialPorts=" + pty);
    run.start(RelaysTest.class.getName());
  }

  @AfterAll
  static void stop()
  {
    run.close();
    for (RelayBoard b : new RelayBoard[] {rock, oasis, triax, recmids})
      b.close();
    socat.destroyForcibly();
    xvfb.destroyForcibly();
  }

  /** Broadcasts each line through the layout's TestBroadcaster. */
  static void broadcast(String... lines) throws Exception
  {
    run.waitFor("the last broadcast", 10, () -> !Files.exists(tmp.resolve("broadcast.txt")));
    Files.write(tmp.resolve("broadcast.tmp"), List.of(lines));
    Files.move(tmp.resolve("broadcast.tmp"), tmp.resolve("broadcast.txt"));
  }

  @Test
  void rockGPIOSetsLinesAndRelaysFromBroadcasts() throws Exception
  {
    // Always1 on GPIO 1 at the start; the heartbeat on relay 9 (mask bit 2) toggles every 2 s.
    run.waitFor("owgpio W 1 1", 30, () -> run.read("stubcalls.txt").contains("owgpio W 1 1\n"));
    run.waitFor("the heartbeat", 30, () -> rock.states.contains("mask 04") && rock.states.contains("mask 00"));
    broadcast("Notify Alarm ON", "RadioPwrGPIO On");
    run.waitFor("owgpio W 2 1", 30, () -> run.read("stubcalls.txt").contains("owgpio W 2 1\n"));
    run.waitFor("the radio relay 10", 30, () -> (rock.mask() & 0x08) != 0);
  }

  @Test
  void modemPowerSwitchesTheModemInsideItsCallWindow() throws Exception
  {
    // After its first minute ModemPower switches the modem off, then on for the window that
    // began at the start (ModemPwrGPIO on RockGPIO's relay 8, mask bit 1).
    run.waitFor("the modem relay 8", 90, () -> (rock.mask() & 0x02) != 0);
  }

  @Test
  void oasisAlarmsLightsTheTriggerLevel() throws Exception
  {
    // Level 0 is green (0x01); OASIS Trigger 3 is orange (0x04) plus the steady audible (0x10).
    run.waitFor("green", 30, () -> oasis.mask() == 0x01);
    broadcast("OASIS Trigger 3");
    run.waitFor("orange and audible", 30, () -> oasis.mask() == 0x14);
    broadcast("OASIS AlarmReset");
    run.waitFor("green again", 30, () -> oasis.mask() == 0x01);
  }

  /** The SOH of each digitizer that the unit names is checked: any disk is full at SOHLimitStorage 0. */
  @Test
  void oasisAlarmsChecksTheStateOfHealthOfEachDigitizer() throws Exception
  {
    run.waitFor("the storage fault", 30, () -> run.out().contains("OASISAlarms: SOH Check - Storage filled fault on ST1"));
  }

  /** A board that restarts (its connection dropped) is connected again and given the relays. */
  @Test
  void oasisAlarmsConnectsAgainToARestartedBoard() throws Exception
  {
    run.waitFor("green", 30, () -> oasis.mask() == 0x01);
    String port = "" + oasis.port;
    oasis.close();
    oasis = new RelayBoard("tcp", port);
    run.waitFor("green on the restarted board", 60, () -> oasis.mask() == 0x01);
  }

  @Test
  void triaxAlarmSwitchesTriggerAndEventRelays() throws Exception
  {
    // Relay 1 (board A, channel A) goes high on EVENTSTART and back low after Duration 2 s; the
    // inverse relay 2 (channel B) goes high on EVENTEND.
    run.waitFor("the relays set low", 30, () -> triax.states.contains("relay AB L"));
    broadcast("Notify EventStart");
    run.waitFor("relay 1 high", 5, () -> triax.states.contains("relay AA H"));
    broadcast("Notify EventEnd");
    run.waitFor("relay 2 high", 30, () -> triax.states.contains("relay AB H"));
    run.waitFor("relay 1 low again", 30,
        () -> triax.states.lastIndexOf("relay AA L") > triax.states.indexOf("relay AA H"));
    // every command names one of the module's 24 relays: board A channels A-N, board B A-J
    for (String s : triax.states)
      assertTrue(s.equals("ready") || s.matches("relay (A[A-N]|B[A-J]) [HL]"), s);
  }

  @Test
  void triaxAlarmFlipsAThresholdRelayOncePerCrossing() throws Exception
  {
    // Relay 3 (board A, channel C) follows channel 1 above 0.01 % of full scale (838 counts): each
    // one-second block of the 1000-count sine has some 18 samples above it, yet the relay gets one
    // H per block that finds it low, and L after Duration 2 s: H and L take turns, each whole.
    try (RelayBoard board = new RelayBoard("tcp", null, "ascii");
        SMARTSRun unit = new SMARTSRun(Files.createDirectories(tmp.resolve("threshold"))))
    {
      unit.cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=1", "Sta1.Name=ST1", "Sta1.ch1.Id=HNZ",
              "Sta1.ch1.Trigger=Trig1", "Trig1.AlarmThreshold=0.01")
          .cfg("layout.cfg", "Type=SampleGenerator", "Name=SG", "SubscribesTo=SG_Enable", "",
              "Type=TriaxAlarm", "Name=Triax", "SubscribesTo=SG_Output")
          .cfg("modules/SG.cfg", "ChannelNumber=1", "DigitizerId=Sta1", "Mode=0", "SPS=100", "FreqHz=1", "Peak=1000")
          .cfg("modules/Triax.cfg", "IPAddress=127.0.0.1:" + board.port, "Relay 3 Channel Map=1:1", "Duration=2")
          .start();
      unit.waitFor("relay 3 high twice", 60,
          () -> board.states.stream().filter(s -> s.equals("relay AC H")).count() >= 2);
      Thread.sleep(1000);
      List<String> relay3 = board.states.stream().filter(s -> s.startsWith("relay AC ") || s.startsWith("bad command"))
          .toList();
      // the start sets it low with the others
      assertEquals("relay AC L", relay3.get(0), board.states.toString());
      for (int i = 1; i < relay3.size(); i++)
        assertEquals(i % 2 == 1 ? "relay AC H" : "relay AC L", relay3.get(i), relay3.toString());
    }
  }

  @Test
  void recmidsAlarmFileSwitchesRelayAndSendFileBecomesPdf() throws Exception
  {
    Files.write(tmp.resolve("recmids/report.txt"), List.of("Station TEST", "Alarm at level 2"));
    Files.write(tmp.resolve("recmids/01ALARM.TXT"), List.of("ALARM,SIREN,ON", "ALARM,STROBE,ON"));
    Files.write(tmp.resolve("recmids/02SEND.TXT"), List.of("SEND," + tmp.resolve("recmids/report.txt")));
    // Relays 1 and 3, and the watchdog relay 10 (WDRelay) that every X600M command sets.
    run.waitFor("relays 1, 3 and 10", 30, () -> recmids.mask() == 0x205);
    Path pdf = tmp.resolve("recmids/report.pdf");
    run.waitFor("the PDF", 30, () -> Files.exists(pdf) && !Files.exists(tmp.resolve("recmids/02SEND.TXT")));
    PdfReader reader = new PdfReader(pdf.toString());
    String text = new PdfTextExtractor(reader).getTextFromPage(1);
    reader.close();
    assertTrue(text.contains("Station TEST") && text.contains("Alarm at level 2"), text);
  }

  @Test
  void infoDisplayPrintsTheStationStateScreens() throws Exception
  {
    run.waitFor("the idle screen", 30, () -> run.out().contains("Idle screen"));
    broadcast("Notify EventStart");
    run.waitFor("the triggered screen", 30, () -> run.out().contains("Triggered at 2"));
  }

  @Test
  void sohWindowListsArrivals() throws Exception
  {
    run.waitFor("a row in the SOH window", 30, () -> run.out().contains("SOH row: "));
    String row = run.out().substring(run.out().lastIndexOf("SOH row: "));
    assertEquals("100", row.split(" ")[3], row);
  }
}
