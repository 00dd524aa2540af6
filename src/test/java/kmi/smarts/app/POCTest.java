package kmi.smarts.app;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 11, job 5: POCClient of one runtime reports to POCServer of another, which records the sender. */
class POCTest
{
  @TempDir
  Path tmp;

  @Test
  void clientReportsToServerOfAnotherRuntime() throws Exception
  {
    int port = ConsoleTest.freePort();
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
}
