/*
 * Runs two POCServer checks: one where a POCClient runtime reports its serial number, and one
 * where raw connections stand in for units. In the first, the server logs the client's serial
 * number with its address. In the second, two connections from different loopback addresses are
 * attached, only the second one sends an identification, and the recorded address must be the
 * second one's.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** POCClient of one runtime reports to POCServer of another, which records the sender. */
class POCTest
{
  @TempDir
  Path tmp;

  @Test
  void clientReportsToServerOfAnotherRuntime() throws Exception
  {
    int port = ConsoleTest.freePort();
    // try-with-resources closes both runtimes even when the wait fails.
    try (SMARTSRun server = new SMARTSRun(tmp.resolve("server"))
            .cfg("layout.cfg", "Type=POCServer", "Name=POCServer", "SubscribesTo=None")
            .cfg("modules/POCServer.cfg", "TCPPort=" + port);
        SMARTSRun client = new SMARTSRun(tmp.resolve("client"))
            .cfg("hardware.cfg", "SMARTSId=UNIT2", "NetworkId=KX", "NChannels=3",
                "dig1.LocalESerialNumber=0123456789ABCDEF")
            .cfg("layout.cfg", "Type=POCClient", "Name=POCClient", "SubscribesTo=None")
            .cfg("modules/POCClient.cfg", "Host=127.0.0.1", "TCPPort=" + port, "Duration=5"))
    {
      server.start();
      client.start();
      // the client waits a minute before its first report
      server.waitFor("the report recorded", 90,
          () -> server.read("SMARTSLog.txt").contains("POCServer: 0123456789ABCDEF is at 127.0.0.1"));
    }
  }

  @Test
  void unitIsRecordedAtItsOwnAddressWhileAnEarlierClientIsStillAttached() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun server = new SMARTSRun(tmp)
        .cfg("layout.cfg", "Type=POCServer", "Name=POCServer", "SubscribesTo=None")
        .cfg("modules/POCServer.cfg", "TCPPort=" + port, "UseJSON=false").start())
    {
      // Connecting before the server listens would fail, hence this wait.
      server.waitFor("the POC port", 30, () -> ConsoleTest.listens(port));
      try (ConsoleTest.Term first = new ConsoleTest.Term("127.0.0.2", port);
          ConsoleTest.Term second = new ConsoleTest.Term("127.0.0.3", port))
      {
        second.send("KMI_0123456789ABCDEF");
        // Waits for any record of the serial, then checks below that it names the sender's address
        // and not the first client's.
        server.waitFor("the report recorded", 30, () -> server.read("SMARTSLog.txt").contains("0123456789ABCDEF is at "));
        assertTrue(server.read("SMARTSLog.txt").contains("0123456789ABCDEF is at 127.0.0.3"), server.read("SMARTSLog.txt"));
      }
    }
  }
}
