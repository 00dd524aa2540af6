/*
 * Drives the layout configurator through SMARTSTalkDriver jobs, each in a fresh JVM on one shared
 * Xvfb display, then checks the config files, archives, manual and output it leaves behind.
 * SMARTSRun mostly just copies config/ into a folder and reads files back; only unit() starts a
 * runtime, whose command console the configurator talks to. talk writes SMARTSTalk.ini, runs one
 * job, requires exit code 0 within 120 s and returns the printed text. Tests search that text for
 * tags such as "status:" and "warned:". Xvfb is started once before all tests and destroyed after
 * them.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.smarts.smartstalk.SMARTSTalkDriver;

/**
 * The layout configurator under Xvfb: each job runs SMARTSTalk in its own JVM through
 * SMARTSTalkDriver, in a working directory holding a copy of config/, and the test reads
 * what it leaves on disk and prints; a unit is a runtime with its command console.
 */
class SMARTSTalkTest
{
  static Process xvfb;
  static String display;

  @TempDir
  Path tmp;

  @BeforeAll
  static void startXvfb() throws Exception
  {
    StringBuilder screen = new StringBuilder();
    // The display name is read from the builder passed to RelayBoard.xvfb.
    xvfb = RelayBoard.xvfb(screen);
    display = screen.toString();
  }

  @AfterAll
  static void stopXvfb()
  {
    xvfb.destroy();
  }

  /** Runs the driver's job in dir (with the given SMARTSTalk.ini) and gives what it printed. */
  static String talk(Path dir, List<String> ini, String... job) throws Exception
  {
    // SMARTSTalk.ini is written fresh on every call, replacing whatever a previous job left in
    // that folder.
    Files.write(dir.resolve("SMARTSTalk.ini"), ini);
    // The driver uses the test's java and classpath, with its temp folder inside dir, and takes
    // the job words after its class name.
    List<String> cmd = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"), SMARTSTalkDriver.class.getName()));
    cmd.addAll(Arrays.asList(job));
    // stderr is merged into stdout, so the returned text holds both.
    ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
    pb.environment().put("DISPLAY", display);
    Process p = pb.start();
    // All output is read before waiting; readAllBytes returns when the child closes its output,
    // and the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(120, TimeUnit.SECONDS));
    // A nonzero exit fails the test, with the driver's output as the message.
    assertEquals(0, p.exitValue(), out);
    return out;
  }

  @Test
  void editAndSaveTheLocalLayout() throws Exception
  {
    // Only copies config/ into tmp; no runtime is started in this test.
    SMARTSRun cfg = new SMARTSRun(tmp);
    // The "edit" job's expected results: the PseudoSampleGenerator replaces SampleGenerator,
    // Console becomes Console2, the archiver block and its file are dropped, and the hardware and
    // recorder settings change.
    String out = talk(tmp, List.of("Advanced=true", "AdvanceLevel=" + (0x8000 | 0x2000)), "edit");
    assertTrue(out.contains("warned: Unsaved changes have been made!"), out);
    String layout = cfg.read("config/layout.cfg");
    assertTrue(layout.contains("Type=PseudoSampleGenerator") && !layout.contains("Type=SampleGenerator"), layout);
    // The "\n" after Console keeps Name=Console2 from matching the negative check.
    assertTrue(layout.contains("Name=Console2") && !layout.contains("Name=Console\n"), layout);
    assertTrue(layout.contains("Type=CommandConsole") && !layout.contains("TextSampleArchiver\n"), layout);
    assertTrue(!Files.exists(tmp.resolve("config/modules/TextSampleArchiver.cfg")));
    assertTrue(cfg.read("config/hardware.cfg").contains("SMARTSId=TALK"));
    assertTrue(cfg.read("config/modules/ContinuousRecorder.cfg").contains("FileDurationSec=30"));
  }

  /** The key=value lines of a settings file. */
  static List<String> settings(String text)
  {
    // Keeps lines with '=' that do not start with '#', trimmed, so settings compare as sets
    // regardless of comments and order.
    List<String> lines = new ArrayList<>();
    for (String line : text.split("\n"))
      if (line.contains("=") && !line.startsWith("#"))
        lines.add(line.trim());
    return lines;
  }

  @Test
  void defaultFolderOpensAndSaveKeepsTheSettings() throws Exception
  {
    SMARTSRun cfg = new SMARTSRun(tmp);
    // Adds settings that must survive an open and save round trip.
    cfg.cfg("smarts.cfg", (cfg.read("config/smarts.cfg") + "StatusPort=9123\nPostEventSec=7\nTempDataDir=tmpdata").split("\n"));
    // a Q330 whose digitizer is not q3_1: its keys and its channel's settings stay too
    cfg.cfg("layout.cfg", (cfg.read("config/layout.cfg") + "\nType=Q330FrontEnd\nName=Q330\nSubscribesTo=none").split("\n"))
        .cfg("modules/Q330.cfg", "DigitizerId=q3_7", "VCh1=CH1,100")
        .cfg("hardware.cfg", (cfg.read("config/hardware.cfg") + "q3_7.SerialNo=0100000A1B2C3D4E\nq3_7.AuthCode=00000000000004D2\n"
            + "q3_7.ch1.FullScale=20\nq3_7.ch1.Sensitivity=0.5").split("\n"));
    // Snapshot taken before the job; containsAll afterwards allows added keys but no lost or
    // changed ones.
    List<String> smarts = settings(cfg.read("config/smarts.cfg")), hardware = settings(cfg.read("config/hardware.cfg"));
    // the chooser's own offer, ./config as a first start has it
    String out = talk(tmp, List.of("ConfigPath=./config/", "Advanced=true"), "open");
    // The "open" job opens and saves the folder, and both steps must report completion.
    assertTrue(out.contains("status: Open completed") && out.contains("status: Save completed"), out);
    assertTrue(cfg.read("config/layout.cfg").contains("Type=CommandConsole\nName=Console\n"), cfg.read("config/layout.cfg"));
    assertTrue(settings(cfg.read("config/smarts.cfg")).containsAll(smarts), cfg.read("config/smarts.cfg"));
    assertTrue(settings(cfg.read("config/hardware.cfg")).containsAll(hardware), cfg.read("config/hardware.cfg"));
  }

  @Test
  void layoutWizardBuildsACannedLayout() throws Exception
  {
    // A bare config copy; the "wizard" job with an empty ini builds and saves the canned layout.
    SMARTSRun cfg = new SMARTSRun(tmp);
    assertTrue(talk(tmp, List.of(), "wizard").contains("status: Save completed"));
    String layout = cfg.read("config/layout.cfg");
    assertTrue(layout.contains("Type=PseudoSampleGenerator\nName=PseudoSampleGenerator\nSubscribesTo=none")
        && layout.contains("Type=DataIntegrator\nName=DataIntegrator\nSubscribesTo=PseudoSampleGenerator_Output")
        && layout.contains("Type=CommandConsole\nName=CommandConsole\nSubscribesTo=none"), layout);
    assertTrue(Files.exists(tmp.resolve("config/modules/PseudoSampleGenerator.cfg")));
  }

  @Test
  void layoutIsArchivedAndRestored() throws Exception
  {
    // Only copies config/; the "archive" job then writes talk.jar in tmp, which the restore step
    // reads.
    new SMARTSRun(tmp);
    String out = talk(tmp, List.of("Advanced=true", "AdvanceLevel=" + 0x10000), "archive");
    assertTrue(out.contains("status: Layout has been successfully archived"), out);
    // archive mode: -i restores the archive, Archive writes the -o one
    Path restore = Files.createDirectories(tmp.resolve("restore"));
    // Run in a second folder: -i names the archive to restore and -o the one to write.
    out = talk(restore, List.of("ConfigPath=./config/"), "-i", tmp.resolve("talk.jar").toString(), "-o", "out.jar");
    assertTrue(out.contains("status: Layout has been successfully archived"), out);
    try (java.util.jar.JarFile jar = new java.util.jar.JarFile(restore.resolve("out.jar").toFile()))
    {
      // The restored archive must hold the hardware and layout written by the first job.
      assertTrue(new String(jar.getInputStream(jar.getEntry("hardware.cfg")).readAllBytes()).contains("SMARTSId=TALK"));
      assertTrue(new String(jar.getInputStream(jar.getEntry("layout.cfg")).readAllBytes()).contains("Type=ContinuousRecorder"));
    }
  }

  @Test
  void layoutWizardPanelSendsToAUnitOnThisPC() throws Exception
  {
    // The unit's folder is only given config/ and is never started; the panel job writes into it
    // directly.
    SMARTSRun unit = new SMARTSRun(Files.createDirectories(tmp.resolve("unit")));
    unit.cfg("hardware.cfg", unit.read("config/hardware.cfg").replace("SMARTSId=TEST", "SMARTSId=WIZU").split("\n"));
    unit.cfg("smarts.cfg", (unit.read("config/smarts.cfg") + "StatusPort=28423").split("\n"));
    // the unit's web server: the configurator's descriptors, no customer ones, the unit's config.jar
    Path web = Files.createDirectories(tmp.resolve("web"));
    // The web folder holds what the unit's web server offers: the configurator's own descriptors,
    // empty customer descriptor files and a config.jar of the unit's current settings.
    for (String f : new String[] {"modules.cfg", "canned.cfg"})
      Files.copy(SMARTSRun.ROOT.resolve("src/main/resources/kmi/smarts/smartstalk/" + f), web.resolve(f));
    Files.createFile(web.resolve("mergedcustmodules.cfg"));
    Files.createFile(web.resolve("mergedcustcanned.cfg"));
    try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(web.resolve("config.jar"))))
    {
      for (String f : new String[] {"layout.cfg", "hardware.cfg", "smarts.cfg"})
      {
        jar.putNextEntry(new JarEntry(f));
        jar.write(Files.readAllBytes(unit.dir.resolve("config").resolve(f)));
      }
    }
    int port = ConsoleTest.freePort();
    // stubs/filelist_server.py serves the web folder on a free port and shares the test's console.
    Process server = new ProcessBuilder("python3", SMARTSRun.ROOT.resolve("stubs/filelist_server.py").toString(),
        web.toString(), "" + port).inheritIO().start();
    try
    {
      // The panel job may start only once the server accepts connections.
      unit.waitFor("the web server", 10, () -> ConsoleTest.listens(port));
      String out = talk(Files.createDirectories(tmp.resolve("panel")), List.of(), "panel", "" + port, unit.dir.toString());
      assertTrue(out.contains("status: File transfers complete!"), out);
      assertTrue(unit.read("config/layout.cfg").contains("Type=CommandConsole"), unit.read("config/layout.cfg"));
      assertTrue(Files.exists(unit.dir.resolve("config/modules/CommandConsole.cfg")));
      // No file named configlayout.cfg, the config path and file name joined without a separator,
      // may appear in the unit's folder.
      assertTrue(!Files.exists(unit.dir.resolve("configlayout.cfg")));
      // the unit's own settings, kept from its config.jar
      assertTrue(unit.read("config/hardware.cfg").contains("SMARTSId=WIZU"), unit.read("config/hardware.cfg"));
      assertTrue(unit.read("config/smarts.cfg").contains("StatusPort=28423"), unit.read("config/smarts.cfg"));
    }
    finally
    {
      // The server is stopped and reaped even when an assertion fails.
      server.destroy();
      server.waitFor();
    }
  }

  @Test
  void modulesDocumentationIsWritten() throws Exception
  {
    // A manual with a preamble and an old section, and an index mixing that manual's entries with
    // lines from other documents.
    Files.write(tmp.resolve("manual.txt"), List.of("Preamble", ".section BM_OLD", "old text"));
    Files.write(tmp.resolve("manual.ix"), List.of("other A", "manual >BM_OLD", "other B"));
    talk(tmp, List.of(), "doc");
    String doc = Files.readString(tmp.resolve("manual.txt"));
    // The preamble is kept, the category map follows it, and the old section is gone.
    assertTrue(doc.startsWith("Preamble\n.topic CATEGORYMAP\n") && !doc.contains("BM_OLD"), doc);
    assertTrue(doc.contains(".xi ContinuousRecorder\nContinuousRecorder forms waveforms into a continuous file-length record\n"
        + ".nf\nCategory: RECORDER\n") && doc.contains("Name: FileDurationSec\nType: int\n"), doc);
    assertTrue(doc.contains(".topic BM_CommandConsole\n") && doc.contains(".topic BM_TextSampleArchiver\n"), doc);
    String ix = Files.readString(tmp.resolve("manual.ix"));
    // The manual's new index entries replace its old ones in place: "other A" stays first and
    // "other B" stays last.
    assertTrue(ix.startsWith("other A\nmanual CATEGORYMAP\n") && ix.endsWith("manual BM_Plugin\nother B\n")
        && ix.contains("manual >BM_RECORDER\nmanual BM_ContinuousRecorder\n") && ix.contains("manual BM_CommandConsole\n"), ix);
  }

  @Test
  void lastCustomerModuleWithoutABlankLineAfterItIsRead() throws Exception
  {
    Files.write(tmp.resolve("manual.txt"), List.of("Preamble"));
    Files.write(tmp.resolve("manual.ix"), List.of("other A"));
    // The customer module file ends with no newline and no blank line; its module must still get a
    // topic.
    Files.writeString(tmp.resolve("mergedcustmodules.cfg"), "Type=SiteLog\nDescr=SiteLog keeps a site diary\n"
        + "Help=SiteLog keeps a site diary.\nCategory=SERVICE\nSubscribes=none");
    talk(tmp, List.of(), "doc");
    String doc = Files.readString(tmp.resolve("manual.txt"));
    assertTrue(doc.contains(".topic BM_SiteLog\n"), doc);
  }

  @Test
  void anotherDocumentsIndexEntriesAreKept() throws Exception
  {
    Files.write(tmp.resolve("manual.txt"), List.of("Preamble"));
    // "manual2" begins with "manual", yet its entry must not be taken for one of this manual's
    // entries.
    Files.write(tmp.resolve("manual.ix"), List.of("manual2 BM_Other", "manual >BM_OLD"));
    talk(tmp, List.of(), "doc");
    String ix = Files.readString(tmp.resolve("manual.ix"));
    assertTrue(ix.startsWith("manual2 BM_Other\nmanual CATEGORYMAP\n") && !ix.contains("BM_OLD"), ix);
  }

  @Test
  void subscriptionWhoseNameEndsAnotherIsKept() throws Exception
  {
    SMARTSRun cfg = new SMARTSRun(tmp);
    // Adds a PseudoSampleGenerator, whose output name ends with "SampleGenerator_Output".
    cfg.cfg("layout.cfg", (cfg.read("config/layout.cfg") + "\nType=PseudoSampleGenerator\nName=PseudoSampleGenerator\nSubscribesTo=none").split("\n"));
    String out = talk(tmp, List.of("Advanced=true", "AdvanceLevel=" + 0x400), "subs");
    assertTrue(out.contains("status: Save completed"), out);
    String layout = cfg.read("config/layout.cfg");
    // The "subs" job must leave both subscriptions on DataIntegrator, in this order.
    assertTrue(layout.contains("Name=DataIntegrator\nSubscribesTo=PseudoSampleGenerator_Output SampleGenerator_Output\n"), layout);
  }

  @Test
  void renamingASingleUseModuleIsRefusedOnce() throws Exception
  {
    new SMARTSRun(tmp);
    // A customer module that may be used once; the blank line ends its block.
    Files.writeString(tmp.resolve("mergedcustmodules.cfg"), "Type=SiteLog\nDescr=SiteLog keeps a site diary\n"
        + "Help=SiteLog keeps a site diary.\nCategory=SERVICE\nSubscribes=none\nMaxUses=1\n\n");
    String out = talk(tmp, List.of("Advanced=true", "AdvanceLevel=" + 0x2000), "rename");
    // The rename is refused with an error, and the layout still lists the module as "SiteLog
    // SiteLog".
    assertTrue(out.contains("error: Error\n") && out.contains("SiteLog SiteLog]"), out);
  }

  @Test
  void layoutWizardNamesASourcePickedOnSecondAsking() throws Exception
  {
    SMARTSRun cfg = new SMARTSRun(tmp);
    // The "retry" job picks the source only when asked a second time; the layout must still name
    // it.
    assertTrue(talk(tmp, List.of(), "retry").contains("status: Save completed"));
    String layout = cfg.read("config/layout.cfg");
    assertTrue(layout.contains("Type=PseudoSampleGenerator\nName=PseudoSampleGenerator\nSubscribesTo=none")
        && layout.contains("Name=DataIntegrator\nSubscribesTo=PseudoSampleGenerator_Output"), layout);
  }

  @Test
  void layoutWizardKeepsTheDebugLevels() throws Exception
  {
    // A debug level set before the wizard runs must still be in debug.cfg after it saves.
    SMARTSRun cfg = new SMARTSRun(tmp).cfg("debug.cfg", "DataIntegrator=16");
    String out = talk(tmp, List.of(), "rewizard");
    assertTrue(out.contains("status: Save completed"), out);
    assertTrue(settings(cfg.read("config/debug.cfg")).contains("DataIntegrator=16"), cfg.read("config/debug.cfg"));
  }

  @Test
  void failedArchiveOnExitKeepsTheChanges() throws Exception
  {
    new SMARTSRun(tmp);
    // Writes talk.jar in tmp for the restore below.
    talk(tmp, List.of("Advanced=true", "AdvanceLevel=" + 0x10000), "archive");
    Path restore = Files.createDirectories(tmp.resolve("restore"));
    // the -o archive cannot be written: a folder of that name is in the way
    Files.createDirectories(restore.resolve("out.jar"));
    // With the archive unwritten, "exit" must warn about unsaved changes instead of quitting
    // silently.
    String out = talk(restore, List.of("ConfigPath=./config/"), "-i", tmp.resolve("talk.jar").toString(), "-o", "out.jar", "exit");
    assertTrue(out.contains("warned: Unsaved changes have been made!"), out);
  }

  /** A unit: a runtime with its console (password secret) and update monitor, and the configurator's folder. */
  SMARTSRun unit(String password) throws Exception
  {
    int port = ConsoleTest.freePort();
    String[] layout = {"Type=CommandConsole", "Name=Console", "SubscribesTo=none", "",
        "Type=UpdateMonitor", "Name=Update", "SubscribesTo=none"};
    // The unit runs a command console on a free port with password "secret", plus an update
    // monitor.
    SMARTSRun unit = new SMARTSRun(Files.createDirectories(tmp.resolve("unit")))
        .cfg("layout.cfg", layout)
        .cfg("modules/Console.cfg", "TCPPort=" + port, "ConsolePassword=secret");
    // modules.cfg, injar, outjar and save are put in the unit's folder, where the send and update
    // steps expect them.
    Files.copy(SMARTSRun.ROOT.resolve("src/main/resources/kmi/smarts/smartstalk/modules.cfg"),
        unit.dir.resolve("modules.cfg"));
    for (String d : new String[] {"injar", "outjar", "save"})
      Files.createDirectories(unit.dir.resolve(d));
    unit.start();
    // The configurator connects only after the console listens.
    unit.waitFor("the console", 30, () -> ConsoleTest.listens(port));
    Path talk = Files.createDirectories(tmp.resolve("talk"));
    // The configurator's folder holds a config/ copy with the same layout.
    new SMARTSRun(talk).cfg("layout.cfg", layout);
    // env is a side channel for the port and the job output; start copies env into the runtime's
    // environment, so a later restart carries both as variables.
    unit.env.put("port", "" + port);
    // Sends the layout with the given password; the output is kept for the caller to check.
    unit.env.put("out", talk(talk, List.of(), "send", password, "" + port, unit.dir.toString()));
    return unit;
  }

  @Test
  void wrongConsolePasswordIsRefused() throws Exception
  {
    try (SMARTSRun unit = unit("wrong"))
    {
      String out = unit.env.get("out");
      assertTrue(out.contains("status: Unable to connect to command port..."), out);
      // With the wrong password, the jar still reaches injar but the unit's hardware settings stay
      // unchanged.
      assertTrue(Files.exists(unit.dir.resolve("injar/ftpconfig.jar")));
      assertTrue(unit.read("config/hardware.cfg").contains("SMARTSId=TEST"));
    }
  }

  @Test
  void layoutIsSentToAndOpenedFromAUnit() throws Exception
  {
    try (SMARTSRun unit = unit("secret"))
    {
      assertTrue(unit.env.get("out").contains("status: Save completed"), unit.env.get("out"));
      // the unit validates the layout it was sent, applies it and restarts
      unit.waitFor("the update", 60, () -> !unit.isRunning());
      assertTrue(unit.read("SMARTSLog.txt").contains("Validation completed"), unit.out());
      assertTrue(unit.read("config/hardware.cfg").contains("SMARTSId=TALK"));
      // the unit's own layout, as it keeps it in outjar
      String out = talk(tmp.resolve("talk"), Files.readAllLines(tmp.resolve("talk/SMARTSTalk.ini")), "fetch");
      assertTrue(out.contains("status: Open completed\nlayout: [CommandConsole Console, UpdateMonitor Update]"), out);
      // registration info: copied to the unit, which exits on VMEXIT, then fetched back
      unit.cfg("modules/Console.cfg", "TCPPort=" + unit.env.get("port"), "ConsolePassword=secret")
          .cfg("layout.cfg", "Type=CommandConsole", "Name=Console", "SubscribesTo=none").start();
      unit.waitFor("the console", 30, () -> ConsoleTest.listens(Integer.parseInt(unit.env.get("port"))));
      Files.write(tmp.resolve("talk/reginfo.cfg"), List.of("Site=Bench"));
      // The "register" job sets the registration info from reginfo.cfg, and the unit exits on
      // VMEXIT.
      out = talk(tmp.resolve("talk"), Files.readAllLines(tmp.resolve("talk/SMARTSTalk.ini")), "register");
      assertEquals("Site=Bench\n", unit.read("config/smartsregistration.cfg"));
      unit.waitFor("VMEXIT", 30, () -> !unit.isRunning());
      // Both steps must complete, and the fetched text must equal what was set.
      assertTrue(out.contains("status: Registration Info set completed")
          && out.contains("status: Registration Info fetch completed\ntext: Site=Bench"), out);
      // The fetched registration info must be written to got.cfg exactly as it was set.
      assertEquals("Site=Bench\n", new String(Files.readAllBytes(tmp.resolve("talk/got.cfg"))));
    }
  }
}
