/*
 * Starts one SMARTS runtime for all three tests, with HTTPServ, SnmpHandler, RockMonClient and
 * NetworkTrigger configured, and a Python monitor server that RockMonClient reports to.
 * startRuntime waits for the startup log line and then for the HTTP port to accept connections, so
 * no test runs against a half-started runtime. The tests share the static runtime, ports and MIB
 * file path, and each checks pages, SNMP replies, the report file or log text that this one
 * runtime produces. stopRuntime closes the runtime and kills the monitor process.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The station's outward services in one run: HTTPServ's pages, SnmpHandler's values read through
 * snmpd, RockMonClient's report to the monitor stand-in and its keyboard-trigger request
 * (NetworkTrigger's debug output shows the KBTRI broadcast).
 */
class StationServicesTest
{
  /**
   * A fixed path outside the temp directory, so a file left by an earlier run would satisfy the
   * wait in the SNMP test at once; startRuntime deletes it first for that reason.
   */
  static final Path MIB_FILE = Paths.get("/tmp/KmiMibValues.txt");

  @TempDir
  static Path tmp;

  static SMARTSRun run;
  /**
   * Taken once when the class loads, so the configuration written in startRuntime and the tests
   * use the same port numbers.
   */
  static int httpPort = ConsoleTest.freePort(), monitorPort = ConsoleTest.freePort();
  static Process monitor;

  @BeforeAll
  static void startRuntime() throws Exception
  {
    Files.deleteIfExists(MIB_FILE);
    run = new SMARTSRun(tmp)
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.LocalTemperature=21.5",
            "RockType=Rock", "SerialNumber=1234")
        .cfg("layout.cfg",
            "Type=HTTPServ", "Name=HTTPServ", "SubscribesTo=none", "",
            "Type=SnmpHandler", "Name=SnmpHandler", "SubscribesTo=none", "",
            "Type=RockMonClient", "Name=RockMonClient", "SubscribesTo=none", "",
            "Type=NetworkTrigger", "Name=NetworkTrigger", "SubscribesTo=none")
        .cfg("modules/HTTPServ.cfg", "TCPPort=" + httpPort, "SMARTSConsolePort=9900")
        .cfg("modules/RockMonClient.cfg", "ServerIPAddr=127.0.0.1", "TCPPort=" + monitorPort, "NoiseRecSecs=45")
        .cfg("modules/NetworkTrigger.cfg", "Discovery=false", "TPort=" + ConsoleTest.freePort())
        .cfg("debug.cfg", "NetworkTrigger=1");
    // Started before the runtime so it is listening when RockMonClient connects; the value 45 that
    // the third test waits for in the KBTRI log line is the NoiseRecSecs set in RockMonClient.cfg.
    monitor = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/rockmon/monitor-server.py").toString(),
        "" + monitorPort, tmp.resolve("reports.txt").toString(), "KBTri").start();
    run.start();
    run.waitFor("the runtime", 30, () -> run.read("SMARTSLog.txt").contains("startup count"));
    // A probe connection that is closed at once: true on the first accepted connect, false on any
    // IOException, so the wait keeps polling.
    run.waitFor("HTTPServ's port", 30, () -> {
      try (java.net.Socket s = new java.net.Socket("127.0.0.1", httpPort)) { return true; }
      catch (IOException e) { return false; }
    });
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
    monitor.destroy();
  }

  @Test
  void httpServServesStatusPageAndLogsButNotToLoopback() throws Exception
  {
    String page = get("127.0.0.2", "/");
    assertTrue(page.startsWith("HTTP/1.1 200 OK"), page);
    assertTrue(page.contains("TEST") && page.contains("Software version") && page.contains("telnet://127.0.0.1:9900/\">Console"), page);
    assertTrue(get("127.0.0.2", "/rtlog").contains("Runtime Log"));
    assertTrue(get("127.0.0.2", "/rtlog").contains("startup count"));
    assertTrue(get("127.0.0.2", "/errlog").contains("Error Log"));
    assertEquals("", get("127.0.0.1", "/"));
  }

  @Test
  void snmpdServesSnmpHandlerValues() throws Exception
  {
    int port;
    // Binding port 0 yields a free UDP port, and the socket is closed before snmpd binds it.
    try (DatagramSocket s = new DatagramSocket(0))
    {
      port = s.getLocalPort();
    }
    Path conf = tmp.resolve("snmpd.conf");
    Files.write(conf, Arrays.asList("agentAddress udp:127.0.0.1:" + port, "rocommunity public 127.0.0.1",
        "pass .1.3.6.1.4.1.59635 /usr/bin/python3 " + SMARTSRun.ROOT.resolve("stubs/snmp/kmimib-pass.py")));
    // -f keeps snmpd in the foreground so destroy stops it, -C skips the default config files, and
    // -Lf sends its log to a file.
    Process snmpd = new ProcessBuilder("snmpd", "-f", "-C", "-c", conf.toString(), "-Lf", tmp.resolve("snmpd.log").toString())
        .redirectOutput(new File("/dev/null")).start();
    try
    {
      run.waitFor("SnmpHandler's file (written each minute)", 90, () -> Files.exists(MIB_FILE));
      Process get = new ProcessBuilder("snmpget", "-v2c", "-c", "public", "-Oqv", "127.0.0.1:" + port,
          ".1.3.6.1.4.1.59635.1.6", ".1.3.6.1.4.1.59635.1.2").redirectErrorStream(true).start();
      // -Oqv prints only the values, one per line: the quoted string from
      // dig1.LocalTemperature=21.5, then 1.
      assertEquals("\"21.5\"\n1\n", new String(get.getInputStream().readAllBytes()));
    }
    finally
    {
      snmpd.destroy();
    }
  }

  @Test
  void rockMonClientReportsSOHAndCarriesOutKeyboardTrigger() throws Exception
  {
    run.waitFor("a report (about 40 s after the start)", 90, () -> run.read("reports.txt").contains("--"));
    String report = run.read("reports.txt");
    // StationID and ReportIntervalMins are not set in this configuration, so these are the
    // client's own values.
    assertTrue(report.contains("RockType=Rock\nSerialNumber=1234\nStationID=Unk\nReportIntervalMins=20\n"), report);
    assertTrue(report.contains("RHVersion=") && report.contains("SOHInfo="), report);
    run.waitFor("the KBTRI broadcast", 10, () -> run.read("SMARTSLog.txt").contains("Received KBTRI broadcast: 45"));
  }

  /** The answer of a GET request sent from a given loopback address ("" if refused). */
  static String get(String from, String path) throws Exception
  {
    try (ConsoleTest.Term t = new ConsoleTest.Term(from, httpPort))
    {
      // An HTTP/1.0 request with the blank line that ends the headers.
      t.s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
      return t.rest();
    }
  }
}
