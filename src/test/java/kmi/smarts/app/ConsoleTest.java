/*
 * One runtime, started once, holds both consoles. Each test opens its own socket sessions through
 * Term and reads text up to an expected prompt, or until the console closes the connection. The
 * static port fields get their values from freePort while the class initializes, before
 * startRuntime writes them into the console configs. The mail tests call freePort too, and its set
 * of ports handed out spans the whole test JVM.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CommandConsole through a socket client, and its login and white-list rules: a
 * console with a password and the default white list, and one with no login and WhiteList=127.0.0.3.
 */
class ConsoleTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  /**
   * A concurrent set, so calls from different threads cannot both claim the same port.
   */
  static final java.util.Set<Integer> givenPorts = java.util.concurrent.ConcurrentHashMap.newKeySet();
  static int port = freePort(), openPort = freePort();

  @BeforeAll
  static void startRuntime() throws Exception
  {
    run = new SMARTSRun(tmp)
        .cfg("layout.cfg",
            "Type=CommandConsole", "Name=Console", "SubscribesTo=none", "",
            "Type=CommandConsole", "Name=OpenConsole", "SubscribesTo=none")
        .cfg("modules/Console.cfg", "TCPPort=" + port, "ConsolePassword=secret", "AutoEcho=false")
        .cfg("modules/OpenConsole.cfg", "TCPPort=" + openPort, "ConsolePassword=NONE", "WhiteList=127.0.0.3");
    run.start();
    // Waits until both ports accept a connection; each probe connection is closed again at once.
    run.waitFor("the consoles", 30, () -> listens(port) && listens(openPort));
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
  }

  @Test
  void userLogsInAndRunsCommands() throws Exception
  {
    try (Term t = new Term("127.0.0.1", port))
    {
      // Before the password prompt, the console greets with the station id TEST.
      assertTrue(t.until("Enter password:").contains("Welcome to Station TEST"));
      t.send("wrong");
      // A wrong password prints an error and repeats the prompt.
      assertTrue(t.until("Enter password:").contains("Password incorrect"));
      t.send("secret");
      // The command prompt is the station id followed by "> ".
      t.until("TEST> ");
      assertTrue(t.cmd("VER").contains("SW: "));
      // CTIME answers with a date and time in the form yyyy/MM/dd HH:mm:ss.
      assertTrue(t.cmd("CTIME").matches("(?s).*\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
      assertTrue(t.cmd("RTPARAMS SMARTS").contains("SMARTSId=TEST"));
      assertTrue(t.cmd("DIR .").contains("config"));
      assertTrue(t.cmd("HELP").contains("Help Options"));
      assertTrue(t.cmd("HELP std").contains("CTIME"));
      // The answers to KBTRI and MSGLEVEL 2 are not checked, but the broadcast after them must
      // echo its log line as "LOG: hello".
      t.cmd("BROADCAST KBTRI 5");
      t.cmd("MSGLEVEL 2");
      assertTrue(t.cmd("BROADCAST NOTIFY LogMsg hello").contains("LOG: hello"));
      // Compared with the real path of the temporary folder, with any links in it resolved.
      assertTrue(t.cmd("BASEDIR").contains(tmp.toRealPath().toString()));
      assertTrue(t.cmd("HOSTSERVICES").contains("Console:" + port));
      assertTrue(t.cmd("VALIDATE").contains("VALIDATE UPDATE"));
      assertTrue(t.cmd("FOO").contains("FOO: Command not found"));
      t.send("EXIT");
      // After EXIT the console says Bye and closes the connection, which lets rest() return.
      assertTrue(t.rest().contains("Bye"));
    }
  }

  @Test
  void threeWrongPasswordsEndTheSession() throws Exception
  {
    try (Term t = new Term("127.0.0.1", port))
    {
      t.until("Enter password:");
      // Three passwords are sent without reading in between; after the third wrong one the session
      // ends with Bye and never shows the command prompt.
      t.send("a");
      t.send("b");
      t.send("c");
      String rest = t.rest();
      assertTrue(rest.contains("Bye"), rest);
      assertFalse(rest.contains("TEST> "), rest);
    }
  }

  @Test
  void whiteListAllowsLoopbackAndListedAddressesOnly() throws Exception
  {
    try (Term t = new Term("127.0.0.2", openPort))
    {
      String rest = t.rest();
      assertTrue(rest.contains("Bye") && !rest.contains("TEST> "), rest);
    }
    for (String from : new String[] {"127.0.0.3", "127.0.0.1"})
      try (Term t = new Term(from, openPort))
      {
        assertTrue(t.until("TEST> ").contains("OK"), "no login with ConsolePassword=NONE");
      }
  }

  @Test
  void batchLinesTypedBeforeTheSessionDropsAreKept() throws Exception
  {
    try (Term t = new Term("127.0.0.1", openPort))
    {
      t.until("TEST> ");
      // MKBATCH opens a batch, whose prompt ends in "> " rather than in TEST> .
      t.send("MKBATCH DROPPED");
      t.until("> ");
      t.send("VER");
      t.until("> ");
      // With SO_LINGER set to 0, close() resets the connection instead of closing it normally, so
      // the console sees the session drop in the middle of the batch.
      t.s.setSoLinger(true, 0);
    }
    // The line typed before the drop must still be written to DROPPED.BAT.
    run.waitFor("the batch file", 10, () -> run.read("DROPPED.BAT").equals("VER\n"));
  }

  static boolean listens(int port)
  {
    try (Socket s = new Socket("127.0.0.1", port))
    {
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** A free TCP port, never one that an earlier call gave (two calls may find the same port free). */
  static int freePort()
  {
    // Each port found free is released at once; if it was handed out before, the loop asks the
    // system for another.
    while (true)
      try (ServerSocket s = new ServerSocket(0))
      {
        if (givenPorts.add(s.getLocalPort()))
          return s.getLocalPort();
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }
  }

  /** A line client of a console, connecting from a given loopback address. */
  static class Term implements AutoCloseable
  {
    /**
     * Created unbound, so the constructor can choose the source address before connecting.
     */
    final Socket s = new Socket();
    final InputStream in;

    Term(String from, int port) throws IOException
    {
      // Port 0 lets the system choose the local port; only the source address matters.
      s.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
      s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
      // Reads block for at most 15 s, so a missing prompt fails the test with a
      // SocketTimeoutException instead of hanging.
      s.setSoTimeout(15000);
      in = s.getInputStream();
    }

    void send(String line) throws IOException
    {
      // Lines end in CR LF; getBytes uses the platform charset.
      s.getOutputStream().write((line + "\r\n").getBytes());
    }

    /** What arrives up to and including text. */
    String until(String text) throws IOException
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      // Reads one byte at a time, so it stops right after the text and leaves the rest unread; if
      // the stream ends first, that is an error.
      while (!b.toString().endsWith(text))
      {
        int c = in.read();
        if (c < 0)
          throw new IOException("closed after: " + b);
        b.write(c);
      }
      return b.toString();
    }

    /** Runs a command line and returns its answer up to the next prompt. */
    String cmd(String line) throws IOException
    {
      send(line);
      return until("TEST> ");
    }

    /** All that arrives until the console closes the connection. */
    String rest() throws IOException
    {
      // Blocks until the peer closes the connection or the 15 s read timeout expires.
      return new String(in.readAllBytes());
    }

    @Override
    public void close() throws IOException
    {
      s.close();
    }
  }
}
