/*
 * Every test builds its own runtime in a fresh temporary folder. Its layout starts with the same
 * four-module chain: generated samples are integrated, recorded in two-second files and written as
 * text by the archiver, and the sender modules under test pick those files up. The servers they
 * talk to are started before the runtime and stopped in finally blocks, so they also go down when
 * a check fails. What reached each server is compared byte for byte with the local file of the
 * same name. The helpers at the end read the maildir and list server folders while leaving out
 * .partial files.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files that the shipped archiving path writes are mailed as attachments,
 * sent by FTP and by SCP to the configured folders; a server that is down gets the module's own
 * retries, and the queue survives a restart.
 */
class CommsSendersTest
{
  /**
   * Not static, so each test gets its own unit, mail and server roots.
   */
  @TempDir
  Path tmp;

  /**
   * Blank strings separate the module blocks of layout.cfg; the trailing blank lets layout()
   * append further blocks directly.
   */
  static final String[] GENERATOR = {
      "Type=SampleGenerator", "Name=SampleGenerator", "SubscribesTo=SampleGenerator_Enable", "",
      "Type=DataIntegrator", "Name=DataIntegrator", "SubscribesTo=SampleGenerator_Output", "",
      "Type=ContinuousRecorder", "Name=ContinuousRecorder", "SubscribesTo=DataIntegrator_Output", "",
      "Type=TextSampleArchiver", "Name=TextSampleArchiver", "SubscribesTo=ContinuousRecorder_Output", ""};

  /**
   * Copies GENERATOR into a new list before adding, so the shared array is never changed;
   * layout("Type=SCPSender", ...) yields the four chain blocks followed by the SCP block.
   */
  static String[] layout(String... more)
  {
    List<String> lines = new ArrayList<>(List.of(GENERATOR));
    lines.addAll(List.of(more));
    return lines.toArray(new String[0]);
  }

  @Test
  void newFilesAreMailedAndSentByFtpAndScp() throws Exception
  {
    Path maildir = tmp.resolve("mail"), ftpRoot = Files.createDirectories(tmp.resolve("ftp")),
        sshRoot = Files.createDirectories(tmp.resolve("ssh"));
    int smtpPort = ConsoleTest.freePort();
    // The FTP server listens on the fixed port 21, so no other test may use that port at the same
    // time.
    Process smtp = CommsServers.smtp(maildir, smtpPort), ftp = CommsServers.ftp(ftpRoot);
    SshServer sshd = CommsServers.ssh(sshRoot);
    // FTP files go to incoming/TEST because DirLayout=STATION adds the station id. SCP puts the
    // TEST_ prefix before names under /upload. SCPTree keeps the folders below data, so files of
    // data/site arrive in site on the server.
    try (SMARTSRun run = new SMARTSRun(tmp.resolve("unit"))
        .cfg("layout.cfg", layout(
            "Type=EMailFileSender", "Name=Mailer", "SubscribesTo=None", "",
            "Type=FTPSender", "Name=FTP", "SubscribesTo=None", "",
            "Type=SCPSender", "Name=SCP", "SubscribesTo=None", "",
            "Type=SCPSender", "Name=SCPTree", "SubscribesTo=None"))
        .cfg("modules/ContinuousRecorder.cfg", "FileDurationSec=2")
        .cfg("modules/TextSampleArchiver.cfg", "OutputDir=data/site/", "UniqueFilenames=true", "ForcedFlush=true")
        .cfg("modules/Mailer.cfg", "MailHost=127.0.0.1", "Port=" + smtpPort, "ToUser=ops@example.org",
            "Subject=Event file", "Message=Station ^SMARTSId^ serial ^SerialNumber^", "FileExtensions=txt")
        .cfg("modules/FTP.cfg", "Host=127.0.0.1", "User=smarts", "Password=secret", "SubDir=incoming",
            "DirLayout=STATION", "CompletionRename=true", "FileExtensions=txt")
        .cfg("modules/SCP.cfg", "Host=127.0.0.1", "Port=" + sshd.getPort(), "User=smarts", "Password=secret",
            "BaseDir=/upload", "Prefix=TEST_", "FileExtensions=*ARCHIVER_??????????.TXT")
        // the folders under SrcRelative again on the server
        .cfg("modules/SCPTree.cfg", "Host=127.0.0.1", "Port=" + sshd.getPort(), "User=smarts", "Password=secret",
            "BaseDir=*", "SrcRelative=data", "FileExtensions=txt"))
    {
      // The upload folder exists before start, so SCP has a target from its first send; data/site
      // is where the archiver writes.
      Files.createDirectories(sshRoot.resolve("upload"));
      Path local = Files.createDirectories(run.dir.resolve("data/site"));
      run.start();
      Path ftpDir = ftpRoot.resolve("incoming/TEST");
      // FTPSender starts a minute after the runtime
      run.waitFor("a file sent by each module", 100, () -> count(ftpDir) > 0 && count(sshRoot.resolve("upload")) > 0
          && count(sshRoot.resolve("site")) > 0 && !mails(maildir).isEmpty());

      // Only the first stored mail is checked; its subject and body come from Subject and Message,
      // with ^SMARTSId^ and ^SerialNumber^ filled.
      String mail = mails(maildir).get(0);
      assertTrue(mail.contains("Subject: Event file"), mail);
      assertTrue(mail.contains("To: ops@example.org"), mail);
      assertTrue(mail.contains("Station TEST serial 0000"), mail);
      // Takes the quoted filename= value from the whole message, with (?s) letting .* cross lines;
      // with no match replaceAll returns the mail unchanged and the lookup below fails.
      String name = mail.replaceAll("(?s).*filename=\"([^\"]+)\".*", "$1");
      assertArrayEquals(Files.readAllBytes(local.resolve(name)), CommsServers.attachment(mail));

      // Each sent file is matched by name with the archived file in data/site; list() leaves out
      // .partial names.
      for (Path sent : list(ftpDir))
        assertArrayEquals(Files.readAllBytes(local.resolve(sent.getFileName().toString())), Files.readAllBytes(sent));
      for (Path sent : list(sshRoot.resolve("site")))
        assertArrayEquals(Files.readAllBytes(local.resolve(sent.getFileName().toString())), Files.readAllBytes(sent));
      for (Path sent : list(sshRoot.resolve("upload")))
        assertArrayEquals(Files.readAllBytes(local.resolve(sent.getFileName().toString().substring(5))),
            Files.readAllBytes(sent));
      // FTPLog.txt in the run directory records the successful transfers.
      assertTrue(run.read("FTPLog.txt").contains("FTP succeeded for: "), run.read("FTPLog.txt"));
    }
    finally
    {
      // Runs after try-with-resources has closed the runtime, and also when a check has failed.
      smtp.destroy();
      ftp.destroy();
      sshd.stop(true);
    }
  }

  /** A star matches no character too: "*_Output*.txt" takes the archiver's "..._Output.txt". */
  @Test
  void scpFilterStarMatchesNothing() throws Exception
  {
    Path sshRoot = tmp.resolve("ssh"), upload = Files.createDirectories(sshRoot.resolve("upload"));
    SshServer sshd = CommsServers.ssh(sshRoot);
    try (SMARTSRun run = new SMARTSRun(tmp.resolve("unit"))
        .cfg("layout.cfg", layout("Type=SCPSender", "Name=SCP", "SubscribesTo=None"))
        .cfg("modules/ContinuousRecorder.cfg", "FileDurationSec=2")
        .cfg("modules/TextSampleArchiver.cfg", "OutputDir=./", "UniqueFilenames=false")
        .cfg("modules/SCP.cfg", "Host=127.0.0.1", "Port=" + sshd.getPort(), "User=smarts", "Password=secret",
            "BaseDir=/upload", "FileExtensions=*_Output*.txt"))
    {
      run.start();
      run.waitFor("the archiver's file sent", 40, () -> count(upload) > 0);
    }
    finally
    {
      sshd.stop(true);
    }
  }

  /** The configured Permissions are the mode that the server is sent with the file. */
  @Test
  void scpSendsWithTheConfiguredPermissions() throws Exception
  {
    Path sshRoot = tmp.resolve("ssh"), upload = Files.createDirectories(sshRoot.resolve("upload"));
    SshServer sshd = CommsServers.ssh(sshRoot);
    // A copy-on-write list, because the listener runs on a server thread while the test thread
    // reads.
    List<String> modes = new java.util.concurrent.CopyOnWriteArrayList<>();
    ((org.apache.sshd.scp.server.ScpCommandFactory) sshd.getCommandFactory()).addEventListener(
        new org.apache.sshd.scp.common.ScpTransferEventListener()
        {
          public void startFileEvent(org.apache.sshd.common.session.Session session, FileOperation op, Path file,
                                     long length, java.util.Set<java.nio.file.attribute.PosixFilePermission> perms)
          {
            // PosixFilePermissions.toString gives the nine-letter form, so mode 0600 reads
            // rw-------.
            modes.add(java.nio.file.attribute.PosixFilePermissions.toString(perms));
          }
        });
    try (SMARTSRun run = new SMARTSRun(tmp.resolve("unit"))
        .cfg("layout.cfg", layout("Type=SCPSender", "Name=SCP", "SubscribesTo=None"))
        .cfg("modules/ContinuousRecorder.cfg", "FileDurationSec=2")
        .cfg("modules/TextSampleArchiver.cfg", "OutputDir=./", "UniqueFilenames=false")
        .cfg("modules/SCP.cfg", "Host=127.0.0.1", "Port=" + sshd.getPort(), "User=smarts", "Password=secret",
            "BaseDir=/upload", "FileExtensions=txt", "Permissions=0600"))
    {
      run.start();
      run.waitFor("the archiver's file sent", 40, () -> count(upload) > 0);
      // Only the mode of the first transfer is checked.
      assertEquals("rw-------", modes.get(0));
    }
    finally
    {
      sshd.stop(true);
    }
  }

  /**
   * A server that takes connections and closes them: RetryCount=2 gives three tries of the first
   * file, 1 s and 2 s apart, then the file is dropped. The files queued meanwhile are mailed after a restart.
   */
  @Test
  void downServerGetsRetriesAndQueueSurvivesRestart() throws Exception
  {
    List<Long> tries = new ArrayList<>();
    // Port 0 picks a free port; each connection is accepted, its time recorded and then closed at
    // once, so every mail attempt fails.
    ServerSocket down = new ServerSocket(0);
    Thread acceptor = new Thread(() -> {
      try
      {
        // Loops until accept throws, which happens when down is closed in finally; the exception
        // is ignored and the thread ends.
        while (true)
          try (Socket s = down.accept())
          {
            synchronized (tries)
            {
              tries.add(System.currentTimeMillis());
            }
          }
      }
      catch (Exception e)
      {
      }
    });
    acceptor.start();
    Path maildir = tmp.resolve("mail");
    int smtpPort = ConsoleTest.freePort();
    // Stays null until the second phase, so finally destroys the sink only if it was started.
    Process smtp = null;
    try (SMARTSRun run = new SMARTSRun(tmp.resolve("unit"))
        .cfg("layout.cfg", layout("Type=EMailFileSender", "Name=Mailer", "SubscribesTo=None"))
        .cfg("modules/ContinuousRecorder.cfg", "FileDurationSec=2")
        .cfg("modules/Mailer.cfg", "MailHost=127.0.0.1", "Port=" + down.getLocalPort(), "ToUser=ops@example.org",
            "RetryCount=2", "RetryDelaySec=1", "MaxDelaySec=2", "FileExtensions=txt"))
    {
      run.start();
      // Polls the error log until the mailer gives up on the first file after its three tries.
      run.waitFor("retries exhausted", 40, () -> run.read("SMARTSError.txt").contains("E-Mail retries exhausted"));
      assertTrue(tries.size() >= 3, "" + tries);
      // The first retry comes after RetryDelaySec=1 and the second after 2 s, capped by
      // MaxDelaySec=2; each gap may be off by up to 500 ms.
      assertEquals(1000, tries.get(1) - tries.get(0), 500);
      assertEquals(2000, tries.get(2) - tries.get(1), 500);
      // The runtime is stopped rather than closed, so the restart reuses the same run directory
      // and its MailerQueue.dat.
      assertTrue(run.stop() >= 0);

      // The queue file lists the paths still waiting, one per line; new recordings kept arriving
      // while the first file was being retried.
      List<String> queued = Files.readAllLines(run.dir.resolve("MailerQueue.dat"));
      assertTrue(queued.size() > 0, "files queued while retrying");
      smtp = CommsServers.smtp(maildir, smtpPort);
      // The new layout holds only the mailer, so no further files are recorded and the count of
      // mails must equal the queue length; the mailer now points at the live sink.
      run.cfg("layout.cfg", "Type=EMailFileSender", "Name=Mailer", "SubscribesTo=None")
          .cfg("modules/Mailer.cfg", "MailHost=127.0.0.1", "Port=" + smtpPort, "ToUser=ops@example.org")
          .start();
      run.waitFor("the queued files mailed", 40, () -> mails(maildir).size() == queued.size());
      for (String mail : mails(maildir))
        assertTrue(queued.stream().anyMatch(f -> mail.contains(Path.of(f).getFileName().toString())), mail);
    }
    finally
    {
      down.close();
      if (smtp != null)
        smtp.destroy();
    }
  }

  /**
   * Wraps the checked exception so this helper can be used inside the lambdas passed to waitFor.
   */
  static List<String> mails(Path maildir)
  {
    try
    {
      return CommsServers.mails(maildir);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static List<Path> list(Path dir)
  {
    List<Path> files = new ArrayList<>();
    // A folder that does not exist yet, or cannot be listed, gives an empty list, so a poll just
    // sees zero files.
    try (var s = Files.list(dir))
    {
      // Names ending in .partial belong to transfers in progress and are not counted.
      s.filter(p -> !p.toString().endsWith(".partial")).forEach(files::add);
    }
    catch (Exception e)
    {
    }
    return files;
  }

  static int count(Path dir)
  {
    return list(dir).size();
  }
}
