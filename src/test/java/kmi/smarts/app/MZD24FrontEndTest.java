package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MZD24FrontEnd and TSASMAFrontEnd in the runtime with two MZD24 units
 * (stubs/mzd24_units.py, serial numbers 1001 and 1002) and a GPS receiver (stubs/tsip_gps.py), each
 * on a socat pseudo-terminal pair; and a line where no unit answers.
 */
class MZD24FrontEndTest
{
  @TempDir
  Path tmp;

  List<Process> _procs = new ArrayList<Process>();

  @AfterEach
  void stop() throws Exception
  {
    // socat removes its links on exit: done before the temporary folder goes
    for (Process p : _procs)
      p.destroy();
    for (Process p : _procs)
      p.waitFor();
    System.clearProperty("gnu.io.rxtx.SerialPorts");
  }

  /** A socat pty pair: returns the runtime's end, name + "0"; the device's end is name + "1". */
  String pty(String name) throws Exception
  {
    Path end0 = tmp.resolve(name + "0"), end1 = tmp.resolve(name + "1");
    _procs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + end0, "pty,raw,echo=0,link=" + end1).inheritIO().start());
    for (int i = 0; i < 50 && !(Files.exists(end0) && Files.exists(end1)); i++)
      Thread.sleep(100);
    String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
    System.setProperty("gnu.io.rxtx.SerialPorts", (ports == null ? "" : ports + File.pathSeparator) + end0);
    return end0.toString();
  }

  void device(String... command) throws Exception
  {
    _procs.add(new ProcessBuilder(command).directory(SMARTSRun.ROOT.toFile()).inheritIO().start());
  }

  /** The runtime with one front end block (Type type, Name FE) archiving through the recorder. */
  SMARTSRun runtime(String type, String... cfg) throws Exception
  {
    return new SMARTSRun(tmp.resolve("unit"))
        .cfg("hardware.cfg", "NChannels=6")
        .cfg("layout.cfg",
            "Type=" + type, "Name=FE", "SubscribesTo=none", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=FE_Output", "",
            "Type=ContinuousRecorder", "Name=ContinuousRecorder", "SubscribesTo=DataIntegrator_Output", "",
            "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=ContinuousRecorder_Output")
        .cfg("modules/FE.cfg", cfg)
        .start();
  }

  /** Two units and a GPS receiver of the given model; returns the FE.cfg lines that name them. */
  String[] unitsAndGps(String gpsModel, String... unitArgs) throws Exception
  {
    String rs485 = pty("mzd"), gps = pty("gps");
    List<String> units = new ArrayList<String>(List.of("python3", "stubs/mzd24_units.py", tmp.resolve("mzd1").toString(), "1001,1002"));
    units.addAll(List.of(unitArgs));
    device(units.toArray(new String[0]));
    device("python3", "stubs/tsip_gps.py", tmp.resolve("gps1").toString(), gpsModel);
    return new String[] {"NPhysicalChannels=6", "NDigitizerChannels=6", "SPS=100", "Gain=1",
                         "RS485Ports=" + rs485, "GPSPort=" + gps};
  }

  /** The archived blocks of channel ch (header, samples) of n samples, from every archive file. */
  static List<Map.Entry<String, List<Integer>>> blocks(SMARTSRun run, int ch, int n) throws Exception
  {
    List<Map.Entry<String, List<Integer>>> list = new ArrayList<Map.Entry<String, List<Integer>>>();
    for (Path f : run.files("TextSampleArchiver_*.txt"))
      for (Map.Entry<String, List<Integer>> e : SMARTSRun.tsaBlocks(f).entrySet())
        if (e.getKey().split("\\|")[1].equals("" + ch) && e.getValue().size() == n)
          list.add(e);
    return list;
  }

  static List<Map.Entry<String, List<Integer>>> blocks(SMARTSRun run, int ch) throws Exception
  {
    return blocks(run, ch, 100);
  }

  /** Sample i of a stand-in channel: frequency f Hz, offset dc, unit serial number serial. */
  static int wave(int f, int dc, int serial, int i)
  {
    return (int) Math.round(1000 * Math.sin(2 * Math.PI * f * i / 100.0)) + dc + serial % 1000;
  }

  /**
   * Checks each archived second of channels 1-6: the samples of unit (ch-1)/3 at that channel's
   * place in order (f, dc, sign by the place), and a whole-second time of the last minute.
   */
  static void assertUnitChannels(SMARTSRun run, int[][] fDcSign) throws Exception
  {
    for (int ch = 1; ch <= 6; ch++)
    {
      int[] w = fDcSign[(ch - 1) % 3];
      int serial = 1001 + (ch - 1) / 3;
      for (Map.Entry<String, List<Integer>> b : blocks(run, ch))
      {
        long t = Long.parseLong(b.getKey().split("\\|")[3]);
        assertEquals(0, t % 1000, b.getKey());
        assertTrue(Math.abs(System.currentTimeMillis() - t) < 60000, b.getKey());
        for (int i = 0; i < 100; i++)
          assertEquals(w[2] * wave(w[0], w[1], serial, i), (int) b.getValue().get(i), b.getKey() + " sample " + i);
      }
    }
  }

  @Test
  void mzd24UnitsAreFoundSyncedToGpsAndArchived() throws Exception
  {
    List<String> cfg = new ArrayList<String>(List.of(unitsAndGps("atg")));
    cfg.add("TimeQual=true");   // the time quality as channel 7, one sample a second
    try (SMARTSRun run = runtime("MZD24FrontEnd", cfg.toArray(new String[0])))
    {
      run.waitFor("two seconds of the six channels", 90, () -> {
        try { for (int ch = 1; ch <= 6; ch++) if (blocks(run, ch).size() < 2) return false; return true; }
        catch (Exception e) { return false; }
      });
      // X, Y, Z of each unit on channels 1, 2, 3
      assertUnitChannels(run, new int[][] {{1, 0, 1}, {2, 50000, 1}, {5, -50000, 1}});
      // quality 100 (locked) needs a GPS time sync of the units
      run.waitFor("the GPS time sync", 90, () -> {
        try { return blocks(run, 7, 1).stream().anyMatch(b -> b.getValue().get(0) == 100); }
        catch (Exception e) { return false; }
      });
      assertTrue(run.read("SMARTSLog.txt").contains("Synchronized time to GPS."));
      assertTrue(run.read("stubcalls.txt").contains("mz485ppsmode 1"), run.read("stubcalls.txt"));
    }
  }

  @Test
  void tsasmaUnitsPublishZInvertedYX() throws Exception
  {
    try (SMARTSRun run = runtime("TSASMAFrontEnd", unitsAndGps("copernicus", "firefly")))
    {
      run.waitFor("two seconds of the six channels", 90, () -> {
        try { for (int ch = 1; ch <= 6; ch++) if (blocks(run, ch).size() < 2) return false; return true; }
        catch (Exception e) { return false; }
      });
      // Z, -Y, X of each unit on channels 1, 2, 3
      assertUnitChannels(run, new int[][] {{5, -50000, 1}, {2, 50000, -1}, {1, 0, 1}});
      assertTrue(run.read("SMARTSLog.txt").contains("CopernicusIOManager: GPS configured."));
    }
  }

  @Test
  void silentLineIsRetriedThenReported() throws Exception
  {
    try (SMARTSRun run = runtime("MZD24FrontEnd", "NPhysicalChannels=6", "RS485Ports=" + pty("mzd")))
    {
      run.waitFor("the front end's message", 60, () -> run.out().contains("FE: Incorrect number of units discovered."));
      String out = run.out();
      assertEquals(2, out.split("No unit answered on " + tmp.resolve("mzd0") + ", retrying discovery.", -1).length - 1, out);
      run.waitFor("the end of acquisition", 20, () -> run.out().contains("FE: MZD24: data acquisition has stopped."));
    }
  }
}
