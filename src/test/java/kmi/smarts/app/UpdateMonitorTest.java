package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UpdateMonitor, by FTP and by SSH, lists the server, fetches the unit's newer
 * configuration (by FTP a config jar, by SSH its XML form) into injar/, validates and applies it,
 * writes the XML form of the running configuration to outjar/ and uploads its status file; then it
 * asks for the restart, which ends the runtime. Nothing is installed and nothing is rebooted.
 */
class UpdateMonitorTest
{
  @TempDir
  Path tmp;

  static void configJar(Path jar) throws Exception
  {
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile())))
    {
      out.putNextEntry(new JarEntry("modules/Fetched.cfg"));
      out.write("Greeting=hello\n".getBytes());
      out.closeEntry();
    }
  }

  static SMARTSRun unit(Path dir, String... updateCfg) throws Exception
  {
    SMARTSRun run = new SMARTSRun(dir)
        .cfg("layout.cfg", "Type=UpdateMonitor", "Name=Update", "SubscribesTo=None")
        .cfg("modules/Update.cfg", updateCfg);
    // a unit's installation: the module descriptor file and the transfer folders
    Files.write(dir.resolve("modules.cfg"), List.of("Type=UpdateMonitor", "Descr=Update monitor",
        "Help=Fetches updates", "Category=Monitor", "Subscribes=None", ""));
    for (String d : new String[] {"injar", "outjar", "save"})
      Files.createDirectories(dir.resolve(d));
    return run;
  }

  static void checkApplied(SMARTSRun run, Path server) throws Exception
  {
    assertEquals("Greeting=hello\n", run.read("config/modules/Fetched.cfg"), run.out() + run.read("SMARTSLog.txt"));
    assertTrue(run.read("config/done.tag").contains("Config de-zip complete"));
    assertTrue(run.read("SMARTSLog.txt").contains("Validation completed - Update restart requested"));
    assertTrue(Files.readString(server.resolve("stat_TEST.txt")).contains("Station: TEST"));
    assertTrue(run.read("outjar/config.xml").contains("<item name=\"Version\">3.22.002</item>"), run.read("outjar/config.xml"));
    assertFalse(run.read("stubcalls.txt").contains("reboot"));
  }

  @Test
  void fetchesValidatesAndAppliesConfigJarByFtpAndSsh() throws Exception
  {
    Path ftpRoot = Files.createDirectories(tmp.resolve("ftp/updates")).getParent();
    Path sshRoot = Files.createDirectories(tmp.resolve("ssh/updates")).getParent();
    configJar(ftpRoot.resolve("updates/config_TEST.jar"));
    Files.write(sshRoot.resolve("updates/config_TEST.xml"), List.of("<config><manifest><item name=\"ESN\">X1</item>"
        + "</manifest><file name=\"modules/Fetched.cfg\">Greeting=hello", "</file></config>"));
    Process ftp = CommsServers.ftp(ftpRoot);
    SshServer sshd = CommsServers.ssh(sshRoot);
    try (SMARTSRun byFtp = unit(tmp.resolve("unitftp"), "Host=127.0.0.1", "User=smarts", "Password=secret",
            "BaseDir=updates", "PassiveMode=true");
        SMARTSRun bySsh = unit(tmp.resolve("unitssh"), "Host=127.0.0.1", "User=smarts", "Password=secret",
            "BaseDir=/updates", "UseSSH=true", "SSHPort=" + sshd.getPort()))
    {
      byFtp.start();
      bySsh.start();
      // the monitor waits a minute, then checks the server; the update ends the runtime
      byFtp.waitFor("the update applied by FTP", 120, () -> !byFtp.isRunning());
      bySsh.waitFor("the update applied by SSH", 60, () -> !bySsh.isRunning());
      checkApplied(byFtp, ftpRoot.resolve("updates"));
      checkApplied(bySsh, sshRoot.resolve("updates"));
    }
    finally
    {
      ftp.destroy();
      sshd.stop(true);
    }
  }

  @Test
  void scanFrequencyOfAMonthStillScans() throws Exception
  {
    // 720 h (30 days) in milliseconds is beyond an int; the first scan is due at once all the same
    Path sshRoot = Files.createDirectories(tmp.resolve("ssh/updates")).getParent();
    SshServer sshd = CommsServers.ssh(sshRoot);
    try (SMARTSRun run = unit(tmp.resolve("unit"), "Host=127.0.0.1", "User=smarts", "Password=secret",
        "BaseDir=/updates", "UseSSH=true", "SSHPort=" + sshd.getPort(), "ScanFrequency=720"))
    {
      run.start();
      run.waitFor("the status file on the server", 120, () -> Files.exists(sshRoot.resolve("updates/stat_TEST.txt")));
    }
    finally
    {
      sshd.stop(true);
    }
  }
}
