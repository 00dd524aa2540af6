/*
 * Runs a three-runtime NetworkTrigger check across Linux network namespaces, which the test
 * creates and wires with veth links, so creating them needs the rights that ip netns add requires.
 * startRuntimes builds the namespaces and links, configures A as the only source of triggers, and
 * configures B and C as bare NetworkTrigger peers. Each runtime's main is this class's main, which
 * echoes every Broadcast event to standard output. The tests then type commands at A's console and
 * search each runtime's output for those lines. The tests must run in their Order, because the
 * second one counts log lines that the first one leaves behind.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;

/**
 * NetworkTrigger between three runtimes, each in a network namespace that the
 * test makes (the trigger ports are fixed and peers are told apart by address): A (10.211.1.1 and
 * 10.211.2.1) includes B (10.211.1.2) and C (10.211.2.2) but excludes C. A keyboard trigger typed
 * at A's console goes through A's drift voter to its NetworkTrigger; B broadcasts NWTRI, C does not.
 * After an SNSCAL, keyboard triggers are held off.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTriggerTest
{
  /**
   * The process id in the name keeps the namespaces of two concurrent test runs on one host apart.
   */
  static final String NS = "smartsnwt" + ProcessHandle.current().pid();

  @TempDir
  static Path tmp;

  static SMARTSRun a, b, c;

  /** The runtime, printing each broadcast as "Broadcast: Argv0 Argv1". */
  public static void main(String[] args) throws Exception
  {
    // Subscribes before SMARTSApp.main starts the layout, so no broadcast is published before the
    // handler exists to print it.
    EventMgr.Global.subscribe("Broadcast", new EventHandler()
    {
      public void handle(NamedEvent event)
      {
        // Argv0 holds the command word and Argv1 its argument, so NWTRI caused by "KBTRI 2" prints
        // as "Broadcast: NWTRI 2", the text the tests look for.
        Parameters p = (Parameters) event.getData();
        System.out.println("Broadcast: " + p.getValue("Argv0") + " " + p.getValue("Argv1"));
      }

      public String getName()
      {
        return "NetworkTriggerTest";
      }
    });
    SMARTSApp.main(args);
  }

  @BeforeAll
  static void startRuntimes() throws Exception
  {
    for (String n : new String[] {"A", "B", "C"})
      ip("netns", "add", NS + n);
    // A gets one address on each /24, so B and C are on separate links and each sees A at a
    // different address; this is why peer is given A's address on that link.
    link("A", "10.211.1.1", "B", "10.211.1.2");
    link("A", "10.211.2.1", "C", "10.211.2.2");
    a = new SMARTSRun(tmp.resolve("a"))
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=2", "Sta1.ch1.Id=A1", "Sta1.ch2.Id=A2",
            "Sta1.ch1.OffsetUp=3", "Sta1.ch2.OffsetUp=0", "Sta1.FirstDriftChannel=7", "Sta1.NDigitizerChannels=7",
            "Sta1.ch7.FullScale=2.5", "Sta1.ch7.FullScaleADCCounts=8388608", "Sta1.ch7.Sensitivity=1.25")
        .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./", "PreEventSec=2")
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=SG5", "SubscribesTo=SG5_Enable", "",
            "Type=SampleGenerator", "Name=SG6", "SubscribesTo=SG6_Enable", "",
            "Type=DataIntegrator", "Name=DI", "SubscribesTo=SG5_Output SG6_Output", "",
            "Type=OASISSimpleDrift", "Name=Drift", "SubscribesTo=DI_Output", "",
            "Type=OASISDriftTrigger", "Name=Voter", "SubscribesTo=Drift_Output", "",
            "Type=NetworkTrigger", "Name=NetworkTrigger", "SubscribesTo=Voter_Output", "",
            "Type=CommandConsole", "Name=Console", "SubscribesTo=none")
        .cfg("modules/SG5.cfg", "ChannelNumber=5", "DigitizerId=Sta1", "SPS=100", "FreqHz=2", "Peak=1000")
        .cfg("modules/SG6.cfg", "ChannelNumber=6", "DigitizerId=Sta1", "SPS=100", "FreqHz=2", "Peak=1000")
        .cfg("modules/Drift.cfg", "Drift=A1:A2", "NPhysicalChannels=2", "DigitizerId=Sta1", "ChannelNumber=7")
        .cfg("modules/Voter.cfg", "DriftLevel1=0.5", "TriggerHoldOff=0")
        .cfg("modules/NetworkTrigger.cfg", "Discovery=false", "Include1=10.211.1.2 10.211.2.2",
            "Exclude1=10.211.2.2", "Holdoff=600")
        .cfg("modules/Console.cfg", "ConsolePassword=NONE");
    // The trigger ports are fixed, so only the separate namespaces let three runtimes bind them at
    // once.
    b = peer("b", "10.211.1.1");
    c = peer("c", "10.211.2.1");
    // start is given this class as the main class and an ip netns exec prefix that puts A in its
    // own namespace.
    a.start("kmi.smarts.app.NetworkTriggerTest", "ip", "netns", "exec", NS + "A");
    b.start("kmi.smarts.app.NetworkTriggerTest", "ip", "netns", "exec", NS + "B");
    c.start("kmi.smarts.app.NetworkTriggerTest", "ip", "netns", "exec", NS + "C");
    a.waitFor("A's data path", 60, () -> a.read("SMARTSLog.txt").contains("Pre-Event buffer ready"));
    // The connection is awaited from both sides before any test types a trigger; C's connection is
    // not awaited, since A excludes it.
    b.waitFor("B's connection to A", 30, () -> b.read("SMARTSLog.txt").contains("(in): Reconnected to 10.211.1.1"));
    a.waitFor("A's connection to B", 30, () -> a.read("SMARTSLog.txt").contains("(in): Reconnected to 10.211.1.2"));
  }

  /**
   * A peer runs only a NetworkTrigger that subscribes to nothing, with discovery off and A's
   * address on the shared link as its one included peer.
   */
  static SMARTSRun peer(String name, String peerAddress) throws Exception
  {
    return new SMARTSRun(tmp.resolve(name))
        .cfg("layout.cfg", "Type=NetworkTrigger", "Name=NetworkTrigger", "SubscribesTo=none")
        .cfg("modules/NetworkTrigger.cfg", "Discovery=false", "Include1=" + peerAddress);
  }

  @AfterAll
  static void stopRuntimes() throws Exception
  {
    // A runtime is null when startRuntimes failed before creating it.
    for (SMARTSRun r : new SMARTSRun[] {a, b, c})
      if (r != null)
        r.close();
    // ip returns non-zero while the namespace is still in use, so deletion is retried up to 20
    // times, about 10 s in all.
    for (String n : new String[] {"A", "B", "C"})
      for (int i = 0; i < 20 && ip("netns", "del", NS + n) != 0; i++)
        Thread.sleep(500);   // until the runtime has left it
  }

  @Test
  @Order(1)
  void keyboardTriggerInOneRuntimeMakesTheIncludedPeerBroadcastNWTRI() throws Exception
  {
    console("KBTRI 2");
    b.waitFor("NWTRI at B", 30, () -> b.out().contains("Broadcast: NWTRI 2"));
    // The absence check at C means something only after a wait, because C could receive a
    // broadcast later than B does.
    Thread.sleep(2000);
    assertFalse(c.out().contains("Broadcast: NWTRI"), "C is excluded by A");
  }

  @Test
  @Order(2)
  void keyboardTriggersAreHeldOffAfterSNSCAL() throws Exception
  {
    console("SNSCAL");
    // B must have received the SNSCAL before the next keyboard trigger, or that trigger would not
    // follow it.
    b.waitFor("SNSCAL passed on to B", 30, () -> b.out().contains("Broadcast: SNSCAL 0"));
    console("KBTRI 3");
    // More than two pieces after splitting means "Keyboard triggered" appears at least twice, once
    // from the first test and once for KBTRI 3, as long as the log goes on past the last one.
    a.waitFor("A's keyboard trigger", 30, () -> a.out().contains("Broadcast: KBTRI 3")
        && a.read("SMARTSLog.txt").split("Keyboard triggered").length > 2);
    Thread.sleep(3000);
    // On failure the message shows B's whole output.
    assertFalse(b.out().contains("Broadcast: NWTRI 3"), b.out());
  }

  /** Types a line at A's console (port 9900 in A's namespace). */
  static void console(String line) throws Exception
  {
    // python3 connects on loopback inside A's namespace, waits half a second, sends the line with
    // CRLF, and waits a second before closing; the line travels as sys.argv[1], so it needs no
    // quoting inside the script.
    run("ip", "netns", "exec", NS + "A", "python3", "-c",
        "import socket,sys,time; s=socket.create_connection(('127.0.0.1',9900)); time.sleep(0.5);"
        + " s.sendall(sys.argv[1].encode()+b'\\r\\n'); time.sleep(1); s.close()", line);
  }

  /** A veth pair between the namespaces x and y with an address on each end. */
  static void link(String x, String xAddr, String y, String yAddr) throws Exception
  {
    // For x=A and y=B the ends are named vAB in A's namespace and vBA in B's.
    ip("link", "add", "v" + x + y, "netns", NS + x, "type", "veth", "peer", "name", "v" + y + x, "netns", NS + y);
    // Each entry holds the interface-name suffix, the address and the namespace of one end.
    for (String[] end : new String[][] {{x + y, xAddr, x}, {y + x, yAddr, y}})
    {
      ip("-n", NS + end[2], "addr", "add", end[1] + "/24", "dev", "v" + end[0]);
      ip("-n", NS + end[2], "link", "set", "v" + end[0], "up");
      ip("-n", NS + end[2], "link", "set", "lo", "up");
    }
  }

  /**
   * Puts "ip" in front of the arguments and returns the exit code, which stopRuntimes uses to
   * retry.
   */
  static int ip(String... args) throws Exception
  {
    String[] cmd = new String[args.length + 1];
    cmd[0] = "ip";
    System.arraycopy(args, 0, cmd, 1, args.length);
    return run(cmd);
  }

  static int run(String... cmd) throws Exception
  {
    // inheritIO sends the child's output to the test's own output; waitFor blocks until the child
    // ends and returns its exit code.
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }
}
