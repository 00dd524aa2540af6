package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime's start and stop, its refusal of a broken layout and its prompt end when a module
 * exits during start-up.
 */
class SMARTSAppTest
{
  @TempDir
  Path tmp;

  @Test
  void startsUnregisteredRunsTheLayoutAndStopsOnSignal() throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp).start())
    {
      // modules created and enabled: the archiver at the end of the data path writes samples
      run.waitFor("archived samples", 30, () -> !run.read("TextSampleArchiver_Output.txt").isEmpty()
          || !run.files("TextSampleArchiver_*.txt").isEmpty());
      assertTrue(run.out().contains("Missing or invalid registration"), run.out());
      assertTrue(run.read("SMARTSLog.txt").contains("startup count: 1"), run.read("SMARTSLog.txt"));
      assertTrue(run.read("config/persistent.cfg").contains("NStartups=1"));

      assertEquals(143, run.stop(), run.out());
      assertTrue(run.read("SMARTSLog.txt").contains("software is going down"), run.read("SMARTSLog.txt"));
      assertFalse(run.out().contains("Exception"), run.out());
    }
  }

  @Test
  void endsPromptlyWhenAModuleExitsDuringStartUp() throws Exception
  {
    StringBuilder display = new StringBuilder();
    Process xvfb = RelayBoard.xvfb(display);
    // without ~/Q330CfgDB.cfg the Q330 test window exits while the factory builds the modules
    try (SMARTSRun run = new SMARTSRun(tmp).cfg("layout.cfg", "Type=Q330Test", "Name=Q330Test", "SubscribesTo=none"))
    {
      run.env.put("DISPLAY", display.toString());
      run.env.put("JAVA_TOOL_OPTIONS", "-Duser.home=" + tmp);
      run.start();
      run.waitFor("the runtime to end", 20, () -> !run.isRunning());
      assertTrue(run.out().contains("Can't find home/Q330CfgDB.cfg"), run.out());
    }
    finally
    {
      xvfb.destroy();
    }
  }

  /** A signal while a requested reboot still waits for a module to agree stops the runtime at once. */
  @Test
  void signalDuringAPendingRebootStopsPromptly() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun run = withRBServer(new SMARTSRun(tmp), port,
            "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=SampleGenerator_Output").start())
    {
      RingBufferLinkTest.dlcmd(port, "command reboot\0");
      run.waitFor("a module not agreeing yet", 10, () -> run.out().contains("Not agreeable to shutdown"));
      assertEquals(143, run.stop(), run.out());
      assertTrue(run.read("SMARTSLog.txt").contains("software is going down"), run.read("SMARTSLog.txt"));
    }
  }

  /** A requested reboot switches off even an always-on modem (WindowDuration -1) and goes down. */
  @Test
  void rebootWithAnAlwaysOnModemGoesDown() throws Exception
  {
    int port = ConsoleTest.freePort();
    try (SMARTSRun run = withRBServer(new SMARTSRun(tmp), port,
            "Type=ModemPower", "Name=ModemPower", "SubscribesTo=ModemPower_Enable")
        .cfg("modules/ModemPower.cfg", "WindowDuration=-1").start())
    {
      RingBufferLinkTest.dlcmd(port, "command reboot\0");
      run.waitFor("the runtime going down", 90, () -> run.read("SMARTSLog.txt").contains("software is going down"));
    }
  }

  @Test
  void blockWithoutNameIsASyntaxError() throws Exception
  {
    assertRefused("Type=TextSampleArchiver", "SubscribesTo=SampleGenerator_Output");
  }

  @Test
  void blockWithEmptySubscribesToIsASyntaxError() throws Exception
  {
    assertRefused("Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=");
  }

  /** The layout's blocks and an RBServer on port that takes remote commands (a dlcmd reboot). */
  static SMARTSRun withRBServer(SMARTSRun run, int port, String... blocks) throws Exception
  {
    List<String> layout = new ArrayList<>(List.of(blocks));
    layout.addAll(List.of("", "Type=RBServer", "Name=RBServer", "SubscribesTo=none"));
    return run.cfg("layout.cfg", layout.toArray(new String[0]))
        .cfg("modules/RBServer.cfg", "TCPPort=" + port, "RBDir=./rb/", "RBSizeKB=200", "RBMaxRam=100",
            "RemoteWrites=true", "PFSTStyle=Antelope");
  }

  private void assertRefused(String... block) throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp).cfg("layout.cfg", block).start())
    {
      run.waitFor("the runtime to end", 30, () -> !run.isRunning());
      assertTrue(run.out().contains("Syntax error in config/layout.cfg"), run.out());
    }
  }
}
