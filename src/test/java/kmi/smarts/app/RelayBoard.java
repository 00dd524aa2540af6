package kmi.smarts.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the relay board stand-in (stubs/relayboard.py) on a free port of 127.0.0.1 or on a
 * path, with the states it printed ("mask 83", "relay AB H", …). Also starts other test
 * processes (Xvfb, a GUI main) the same way.
 */
class RelayBoard implements AutoCloseable
{
  final List<String> states = new CopyOnWriteArrayList<>();
  final int port;
  private final Process _proc;

  /** mode tcp or http on a free port; serial on path; extra "ascii" for the ASCII command set. */
  RelayBoard(String mode, String path, String... extra) throws Exception
  {
    port = ConsoleTest.freePort();
    List<String> cmd = new java.util.ArrayList<>(List.of("python3",
        SMARTSRun.ROOT.resolve("stubs/relayboard.py").toString(), mode, path == null ? "" + port : path));
    cmd.addAll(List.of(extra));
    _proc = start(new ProcessBuilder(cmd), states);
    long end = System.currentTimeMillis() + 10000;
    while (!states.contains("ready") && System.currentTimeMillis() < end)
      Thread.sleep(50);
  }

  /** The last relay mask the board printed, or -1. */
  int mask()
  {
    for (int i = states.size() - 1; i >= 0; i--)
      if (states.get(i).startsWith("mask "))
        return Integer.parseInt(states.get(i).substring(5), 16);
    return -1;
  }

  /** Starts Xvfb on a display that it picks itself, and appends that display (":N") to display. */
  static Process xvfb(StringBuilder display) throws Exception
  {
    Process p = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    display.append(":").append(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().trim());
    return p;
  }

  /** Starts the process and collects the lines it prints. */
  static Process start(ProcessBuilder pb, List<String> lines) throws Exception
  {
    Process p = pb.redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    Thread t = new Thread(() -> {
      try
      {
        for (String s; (s = in.readLine()) != null;)
          lines.add(s);
      }
      catch (Exception e)
      {
      }
    });
    t.setDaemon(true);
    t.start();
    return p;
  }

  @Override
  public void close()
  {
    _proc.destroyForcibly();
  }
}
