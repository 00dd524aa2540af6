package kmi.smarts.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the DSP board stand-in (stubs/rockdsp.py) on NSSP paths in a run's working
 * directory, with the commands it got ("BF0 run", …).
 */
class RockDSP implements AutoCloseable
{
  final List<String> commands = new CopyOnWriteArrayList<>();
  private final SMARTSRun _run;
  private final Process _proc;

  RockDSP(SMARTSRun run) throws Exception
  {
    _run = run;
    _proc = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/rockdsp.py").toString(),
        run.dir.resolve("nssp").toString(), run.dir.resolve("nssp_ctl").toString()).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(_proc.getInputStream()));
    if (!"ready".equals(in.readLine()))
      throw new IllegalStateException("DSP stand-in did not start");
    Thread t = new Thread(() -> {
      try
      {
        for (String s; (s = in.readLine()) != null;)
          commands.add(s);
      }
      catch (Exception e)
      {
      }
    });
    t.setDaemon(true);
    t.start();
    run.cfg("hardware.cfg", "SMARTSId=TEST", "NBFBoards=1");
    run.cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./", "PreEventSec=1");
  }

  /** Writes the settings of a front end on this stand-in. */
  void frontEnd(String name, String... lines) throws Exception
  {
    _run.cfg("modules/" + name + ".cfg", "NSSPIOFilename=" + _run.dir.resolve("nssp"),
        "NSSPCtlFilename=" + _run.dir.resolve("nssp_ctl"), "NoPSU=true", String.join("\n", lines));
  }

  /** Broadcasts the commands through the layout's TestBroadcaster. */
  void broadcast(String... commands) throws Exception
  {
    Files.write(_run.dir.resolve("broadcast.tmp"), List.of(commands));
    Files.move(_run.dir.resolve("broadcast.tmp"), _run.dir.resolve("broadcast.txt"));
  }

  @Override
  public void close() throws Exception
  {
    _proc.destroy();
    _proc.waitFor();
  }
}
