package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helper: runs the runtime (SMARTSApp) as its own process in a working directory holding a
 * copy of config/, with stubs/bin first on PATH, and reads what it leaves there.
 */
class SMARTSRun implements AutoCloseable
{
  static final Path ROOT = Paths.get(System.getProperty("user.dir"));

  final Path dir;
  /** More environment for the runtime (DISPLAY, …). */
  final Map<String, String> env = new LinkedHashMap<>();
  private Process _proc = null;

  SMARTSRun(Path dir) throws IOException
  {
    this.dir = dir;
    Path from = ROOT.resolve("config");
    try (Stream<Path> files = Files.walk(from))
    {
      for (Path p : (Iterable<Path>) files::iterator)
      {
        Path to = dir.resolve("config").resolve(from.relativize(p).toString());
        if (Files.isDirectory(p))
          Files.createDirectories(to);
        else
          Files.copy(p, to);
      }
    }
  }

  /** Writes config/name (relative to config/) with the given lines. */
  SMARTSRun cfg(String name, String... lines) throws IOException
  {
    Files.write(dir.resolve("config").resolve(name), Arrays.asList(lines));
    return this;
  }

  SMARTSRun start() throws IOException
  {
    return start("kmi.smarts.app.SMARTSApp");
  }

  /**
   * Starts the runtime through mainClass: SMARTSApp, or a test class that calls its main; through
   * the prefix command when one is given (e.g. "ip netns exec ns").
   */
  SMARTSRun start(String mainClass, String... prefix) throws IOException
  {
    List<String> cmd = new ArrayList<>(Arrays.asList(prefix));
    cmd.addAll(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), mainClass));
    // its own temp folder: two runtimes that unpack the serial library into one file at once crash
    cmd.add(prefix.length + 1, "-Djava.io.tmpdir=" + dir);
    // serial devices the test made (socat pseudo-terminals) are handed on to the runtime
    String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
    if (ports != null)
      cmd.add(prefix.length + 1, "-Dgnu.io.rxtx.SerialPorts=" + ports);
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.directory(dir.toFile());
    pb.environment().put("PATH",
        ROOT.resolve("stubs/bin") + File.pathSeparator + System.getenv("PATH"));
    pb.environment().putAll(env);
    pb.redirectErrorStream(true);
    pb.redirectOutput(dir.resolve("out.txt").toFile());
    _proc = pb.start();
    return this;
  }

  /** The text of a file in the working directory, "" when there is none. */
  String read(String name)
  {
    try
    {
      return new String(Files.readAllBytes(dir.resolve(name)));
    }
    catch (IOException e)
    {
      return "";
    }
  }

  /** What the runtime printed. */
  String out()
  {
    return read("out.txt");
  }

  void waitFor(String what, long seconds, BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + seconds * 1000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("Timed out waiting for " + what + "; runtime printed:\n" + out());
      Thread.sleep(200);
    }
  }

  boolean isRunning()
  {
    return _proc.isAlive();
  }

  /** Sends SIGTERM and returns the exit code, or -1 if the runtime did not end within 60 s. */
  int stop() throws InterruptedException
  {
    _proc.destroy();
    return _proc.waitFor(60, TimeUnit.SECONDS) ? _proc.exitValue() : -1;
  }

  /** Files of the working directory whose names match the glob, sorted by name. */
  List<Path> files(String glob)
  {
    List<Path> list = new ArrayList<>();
    try (java.nio.file.DirectoryStream<Path> ds = Files.newDirectoryStream(dir, glob))
    {
      ds.forEach(list::add);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    list.sort(null);
    return list;
  }

  /**
   * The samples of a TextSampleArchiver file by "#TSA|" header: each header line (digitizer,
   * channel, SPS, start time) followed by the samples written under it.
   */
  static Map<String, List<Integer>> tsaBlocks(Path file) throws IOException
  {
    Map<String, List<Integer>> blocks = new LinkedHashMap<>();
    List<Integer> current = null;
    for (String line : Files.readAllLines(file))
    {
      if (line.startsWith("#TSA|"))
        blocks.put(line.substring(5), current = new ArrayList<>());
      else if (current != null && !line.isEmpty())
        current.add(Integer.parseInt(line.trim()));
    }
    return blocks;
  }

  @Override
  public void close()
  {
    if (_proc != null && _proc.isAlive())
    {
      _proc.destroyForcibly();
      // it writes in the test's temporary folder until it is gone
      try { _proc.waitFor(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
    }
  }
}
