package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notices by modem: AlphaNumericPager pages a critical log line and, a minute after the
 * start, the Startup notice, filled from its templates, through the paging-service stand-in;
 * SMSMessageSender, whose commands are hidden strings, goes as far as the destination address.
 * Both modems are stubs/modem.py on socat pseudo-terminals.
 */
class ModemSendersTest
{
  @TempDir
  Path tmp;

  List<Process> procs = new ArrayList<>();

  /** Runs the runtime with its ends of the pseudo-terminals known to gnu.io. */
  public static class Main
  {
    public static void main(String[] args)
    {
      String dir = System.getProperty("user.dir") + File.separator;
      System.setProperty("gnu.io.rxtx.SerialPorts", dir + "pager0" + File.pathSeparator + dir + "gsm0");
      SMARTSApp.main(args);
    }
  }

  /** A socat pty pair name0/name1 in dir, with the stand-in modem of kind on name1. */
  void modem(Path dir, String name, String kind) throws Exception
  {
    String end0 = dir.resolve(name + "0").toString(), end1 = dir.resolve(name + "1").toString();
    procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end0, "pty,raw,echo=0,link=" + end1).start());
    for (int i = 0; i < 50 && !new File(end1).exists(); i++)
      Thread.sleep(100);
    procs.add(new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/modem.py").toString(), end1, kind,
        dir.resolve(kind + ".txt").toString()).start());
  }

  @AfterEach
  void stop() throws Exception
  {
    procs.forEach(Process::destroy);
    for (Process p : procs)
      p.waitFor();
  }

  /** A runtime in tmp/name with module and a FileForwarder whose warning is a critical line. */
  SMARTSRun unit(String name, String type, String... cfg) throws Exception
  {
    Path dir = tmp.resolve(name);
    SMARTSRun run = new SMARTSRun(dir)
        // two runtimes at once: each its own status port
        .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "StatusPort=" + ConsoleTest.freePort())
        .cfg("layout.cfg", "Type=" + type, "Name=" + name, "SubscribesTo=None", "",
            // its input folder lies outside /data: a warning
            "Type=FileForwarder", "Name=Forwarder", "SubscribesTo=None")
        .cfg("modules/" + name + ".cfg", cfg)
        .cfg("modules/Forwarder.cfg", "InDir=in");
    modem(dir, name.toLowerCase(), name.toLowerCase());
    return run;
  }

  @Test
  void pagerPagesNotifiesAndSmsGoesAsFarAsTheAddress() throws Exception
  {
    try (SMARTSRun pager = unit("Pager", "AlphaNumericPager", "PortName=" + tmp.resolve("Pager/pager0"),
            "PhoneNumber=5551234", "PagerID=777", "Startup=Unit ^SMARTSId^ serial ^SerialNumber^ up",
            "CriticalMsgs=true", "ConnectWait=5");
        SMARTSRun sms = unit("GSM", "SMSMessageSender", "PortName=" + tmp.resolve("GSM/gsm0"), "ModemSetupCmd=AT",
            "SetupCmd=AT+CMGF=1", "DestinationAddress=+15551234", "TextMode=true", "Other=Notice from ^SMARTSId^",
            "RetryCount=0"))
    {
      pager.start("kmi.smarts.app.ModemSendersTest$Main");
      sms.start("kmi.smarts.app.ModemSendersTest$Main");
      // both wait a minute before their first message
      pager.waitFor("two pages", 120, () -> pager.read("pager.txt").split("PAGE ").length > 2);
      String pages = pager.read("pager.txt");
      assertTrue(pages.startsWith("RX AT&FE0&C1S0=1&W\nRX ATH0\nRX ATDT5551234\nRX M\nRX 777\n"), pages);
      assertTrue(pages.contains("PAGE 777 Forwarder: Input directory is not in /data folder.\nRX N\nRX ATH0\n"), pages);
      assertTrue(pages.contains("PAGE 777 Unit TEST serial 0000 up"), pages);

      sms.waitFor("the SMS attempt given up", 30, () -> sms.read("SMARTSError.txt").contains("GSM: Retries exhausted"));
      String gsm = sms.read("gsm.txt");
      assertTrue(gsm.startsWith("RX AT\nRX AT+CMGF=1\nRX +15551234\"\n"), gsm);
      assertFalse(gsm.contains("SMS "), gsm);
    }
  }

  /** In PDU mode a character outside ISO 8859-1 is encoded too, and the PDU's length goes out. */
  @Test
  void smsInPduModeEncodesACharacterOutsideLatin1() throws Exception
  {
    try (SMARTSRun sms = unit("GSM", "SMSMessageSender", "PortName=" + tmp.resolve("GSM/gsm0"), "ModemSetupCmd=AT",
            "SetupCmd=AT+CMGF=0", "DestinationAddress=5551234567", "TextMode=false", "Other=Notice \u20ac",
            "RetryCount=0"))
    {
      sms.start("kmi.smarts.app.ModemSendersTest$Main");
      sms.waitFor("the PDU's length", 120, () -> sms.read("gsm.txt").matches("(?s)RX AT\nRX AT\\+CMGF=0\nRX \\d+\n.*"));
    }
  }
}
