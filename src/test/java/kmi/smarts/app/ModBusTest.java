package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kmi.tools.ModBusCRC16;

/**
 * ModBus with the Modbus master stand-in: coil and input-register reads answer
 * with the runtime's values, a coil write becomes a KBTRI broadcast (shown by NetworkTrigger's
 * debug output) and leaves the runtime table alone; requests to another slave get no answer; a
 * second TCP master after the first is answered too. RTU
 * on a socat pseudo-terminal pair: frames with a bad CRC get no answer.
 */
class ModBusTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;
  static Process socat;
  static int tcpPort = ConsoleTest.freePort(), consolePort = ConsoleTest.freePort();

  @BeforeAll
  static void startRuntime() throws Exception
  {
    String pty = tmp.resolve("ttyModBus").toString();
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + pty, "pty,raw,echo=0,link=" + pty + "Master").start();
    run = new SMARTSRun(tmp)
        .cfg("smarts.cfg", "LogFile=SMARTSLog.txt", "ErrorFile=SMARTSError.txt", "DataDir=./", "PreEventSec=2")
        .cfg("hardware.cfg", "SMARTSId=TEST", "NetworkId=KX", "NChannels=3", "dig1.LocalBattery=12.5")
        .cfg("layout.cfg",
            "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
            "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=SampleGenerator_Output", "",
            "Type=ModBus", "Name=ModBus", "SubscribesTo=none", "",
            "Type=ModBus", "Name=ModBusRTU", "SubscribesTo=none", "",
            "Type=CommandConsole", "Name=Console", "SubscribesTo=none", "",
            "Type=NetworkTrigger", "Name=NetworkTrigger", "SubscribesTo=none")
        .cfg("modules/ModBus.cfg", "Port=" + tcpPort, "Protocol=TCP", "SlaveAddress=1")
        .cfg("modules/ModBusRTU.cfg", "ComPort=" + pty, "Protocol=RTU", "SlaveAddress=1")
        .cfg("modules/Console.cfg", "TCPPort=" + consolePort, "ConsolePassword=NONE")
        .cfg("modules/NetworkTrigger.cfg", "Discovery=false", "TPort=" + ConsoleTest.freePort())
        .cfg("debug.cfg", "NetworkTrigger=1");
    run.start("kmi.smarts.app.SMARTSApp", "env", "JAVA_TOOL_OPTIONS=-Dgnu.io.rxtx.SerialPorts=" + pty);
    run.waitFor("the pre-event buffer (ModBus starts then)", 30,
        () -> run.read("SMARTSLog.txt").contains("Pre-Event buffer ready"));
    Thread.sleep(3000); // ModBus fills its tables 2 s after its start
  }

  @AfterAll
  static void stopRuntime() throws Exception
  {
    run.close();
    socat.destroy();
    socat.waitFor();
  }

  @Test
  void masterReadsRuntimeValuesAndCoilWriteTriggers() throws Exception
  {
    List<String> answers = master("tcp", "127.0.0.1", "" + tcpPort, "coils:0:4", "inputs:0:2", "inputs:640:2",
        "coil:10:on", "unit:2", "coils:0:4", "unit:1", "inputs:0:2");
    assertEquals(Arrays.asList("0 0 0 0", "41480000", "54455354", "coil 10 255", "no answer", "41480000"), answers);
    run.waitFor("the KBTRI broadcast", 10, () -> run.read("SMARTSLog.txt").contains("Received KBTRI broadcast: 7200"));
    Thread.sleep(3000); // the slave listens again 2 s after a master has gone
    assertEquals(Arrays.asList("41480000", "coil 10 0"), master("tcp", "127.0.0.1", "" + tcpPort, "inputs:0:2", "coil:10:off"),
        "a second master is answered too");
    run.waitFor("the KBTRI 1 broadcast", 10, () -> run.read("SMARTSLog.txt").contains("Received KBTRI broadcast: 1\n"));
    try (ConsoleTest.Term t = new ConsoleTest.Term("127.0.0.1", consolePort))
    {
      t.until("TEST> ");
      assertEquals("RTPARAMS Argv\r\n\r\nTEST> ", t.cmd("RTPARAMS Argv"), "the command is not written into the runtime table");
    }
  }

  @Test
  void rtuAnswersFramesWithGoodCRCOnly() throws Exception
  {
    // 01 01 0000 0004 with its CRC 3dc9, then with a wrong one
    assertEquals(Arrays.asList("010101005188", "no answer", "0 0 0 0", "41480000"),
        master("rtu", tmp.resolve("ttyModBusMaster").toString(), "raw:010100000004" + "3dc9", "raw:0101000000043dca",
            "coils:0:4", "inputs:0:2"));
  }

  @Test
  void crcIsTheModbusOne()
  {
    ModBusCRC16 crc = new ModBusCRC16();
    for (byte b : new byte[] {1, 3, 0, 0, 0, 10})
      crc.update(b);
    assertEquals(0xCDC5, crc.value());
  }

  /** The answer lines of the master stand-in to the given arguments. */
  static List<String> master(String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(Arrays.asList("python3", SMARTSRun.ROOT.resolve("stubs/modbus/modbus-master.py").toString()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    return Arrays.asList(new String(p.getInputStream().readAllBytes()).split("\n"));
  }
}
