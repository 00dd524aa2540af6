/*
 * One runtime, started once for all tests of the class, runs two file forwarders, a queue monitor,
 * an SOH generator and two mailers against an SMTP sink that stores each message in a temporary
 * maildir. start() puts every input in place before the runtime starts: a.dat in a fresh folder
 * under /data for Forwarder, b.dat named in nms.txt for the queue monitor, and the SOH line
 * template. Each test then polls the shared maildir and run directory for its own result. stop()
 * closes the runtime, the sink and what was made under /data.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Notices and forwarded files in one run against an SMTP sink: EMailMsgSender mails the Startup notice,
 * a critical log line and SOHFileGenerator's notice with their templates filled; FileForwarder
 * moves a stable file and NMSQueueMonitor posts the queued names, and EMailFileSender mails what
 * they broadcast; SOHFileGenerator writes its SOH file once its readings have settled (3 min).
 */
class CommsNotifyTest
{
  @TempDir
  static Path tmp;

  static Path maildir, incoming;
  /**
   * Records whether /data was absent before start(), so that stop() deletes /data only in that
   * case.
   */
  static boolean madeData;
  static Process smtp;
  static SMARTSRun run;

  @BeforeAll
  static void start() throws Exception
  {
    maildir = tmp.resolve("mail");
    // ConsoleTest.freePort never hands out a port twice in one JVM, so this sink cannot take a
    // port the console tests were given.
    int port = ConsoleTest.freePort();
    smtp = CommsServers.smtp(maildir, port);
    // FileForwarder takes its input only from under /data
    madeData = !Files.exists(Path.of("/data"));
    // A uniquely named folder under /data keeps runs apart; a.dat sits in a site1 subfolder, which
    // must reappear below OutDir as out/site1/a.dat.
    incoming = Files.createTempDirectory(Files.createDirectories(Path.of("/data")), "smarts-test-");
    Files.write(Files.createDirectories(incoming.resolve("site1")).resolve("a.dat"), "forwarded".getBytes());
    run = new SMARTSRun(tmp.resolve("unit"))
        .cfg("layout.cfg",
            "Type=FileForwarder", "Name=Forwarder", "SubscribesTo=None", "",
            "Type=FileForwarder", "Name=LateForwarder", "SubscribesTo=None", "",
            "Type=NMSQueueMonitor", "Name=NMS", "SubscribesTo=None", "",
            "Type=SOHFileGenerator", "Name=SOHGen", "SubscribesTo=None", "",
            "Type=EMailFileSender", "Name=FileMailer", "SubscribesTo=None", "",
            "Type=EMailMsgSender", "Name=MsgMailer", "SubscribesTo=None")
        .cfg("modules/Forwarder.cfg", "InDir=" + incoming, "OutDir=out", "ScanFrequency=1", "Stability=2",
            "FileExtensions=dat")
        // its input directory comes only later
        .cfg("modules/LateForwarder.cfg", "InDir=" + incoming.resolve("late"), "OutDir=out", "ScanFrequency=1",
            "Stability=2", "FileExtensions=dat")
        .cfg("modules/NMS.cfg", "NMSQueueFile=nms.txt", "ScanFrequency=0.05")
        .cfg("modules/SOHGen.cfg", "SOHDir=soh", "Message=sohlines.txt")
        .cfg("modules/FileMailer.cfg", "MailHost=127.0.0.1", "Port=" + port, "ToUser=ops@example.org",
            "FileExtensions=dat;txt")
        .cfg("modules/MsgMailer.cfg", "MailHost=127.0.0.1", "Port=" + port, "ToUser=ops@example.org",
            "Startup=Unit ^SMARTSId^ serial ^SerialNumber^ started", "Other=Notice ^Argv1^ of ^SMARTSId^",
            "CriticalMsgs=true");
    // b.dat lies in the run directory and nms.txt names it relative to it; the mail of b.dat must
    // carry these bytes.
    Files.write(run.dir.resolve("b.dat"), "queued".getBytes());
    Files.write(run.dir.resolve("nms.txt"), List.of("b.dat"));
    // SOHGen fills ^SMARTSId^ and ^SOHState^ in this line; the SOH test expects "Station TEST
    // state OK" from it.
    Files.write(run.dir.resolve("sohlines.txt"), List.of("Station ^SMARTSId^ state ^SOHState^"));
    run.start();
  }

  @AfterAll
  static void stop() throws Exception
  {
    run.close();
    smtp.destroy();
    if (Files.exists(incoming))
      try (Stream<Path> files = Files.walk(incoming))
      {
        // Reverse order puts each file before its folder, so every folder is already empty when
        // deleted; File.delete returns false instead of throwing.
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    // /data itself only when this test made it and nothing else is in it
    if (madeData)
      Path.of("/data").toFile().delete();
  }

  /**
   * Reads every stored message on each call, which suits polling; a substring found in any mail
   * counts.
   */
  static boolean mailWith(String text)
  {
    return CommsSendersTest.mails(maildir).stream().anyMatch(m -> m.contains(text));
  }

  static String attachedMail(String name)
  {
    // Returns null while no message names the file in a quoted filename= parameter, which the
    // waits treat as not done yet.
    return CommsSendersTest.mails(maildir).stream().filter(m -> m.contains("filename=\"" + name + "\""))
        .findFirst().orElse(null);
  }

  @Test
  void forwardedAndQueuedFilesAreBroadcast() throws Exception
  {
    run.waitFor("the forwarded and the queued file mailed", 60,
        () -> attachedMail("a.dat") != null && attachedMail("b.dat") != null);
    // The forwarder moves the file: the source is gone and the copy under out keeps the site1
    // folder.
    assertFalse(Files.exists(incoming.resolve("site1/a.dat")));
    assertArrayEquals("forwarded".getBytes(), Files.readAllBytes(run.dir.resolve("out/site1/a.dat")));
    assertArrayEquals("forwarded".getBytes(), CommsServers.attachment(attachedMail("a.dat")));
    assertArrayEquals("queued".getBytes(), CommsServers.attachment(attachedMail("b.dat")));
    // Once its names have been taken, nms.txt is removed.
    assertFalse(Files.exists(run.dir.resolve("nms.txt")));
  }

  @Test
  void inputDirectoryMadeAfterStartIsForwarded() throws Exception
  {
    // by then the late forwarder has scanned its missing input directory too
    run.waitFor("the other forwarder's first file", 60, () -> Files.exists(run.dir.resolve("out/site1/a.dat")));
    // The late folder and its site2 subfolder exist only from now on; c.dat must come out as
    // out/site2/c.dat.
    Files.write(Files.createDirectories(incoming.resolve("late/site2")).resolve("c.dat"), "late".getBytes());
    run.waitFor("the file of the late directory mailed", 60, () -> attachedMail("c.dat") != null);
    assertArrayEquals("late".getBytes(), Files.readAllBytes(run.dir.resolve("out/site2/c.dat")));
  }

  @Test
  void notifiesAreMailedWithTemplatesFilled() throws Exception
  {
    // TEST and 0000 are the runtime's SMARTSId and serial number as filled into the Startup
    // template.
    run.waitFor("the startup mail", 90, () -> mailWith("Unit TEST serial 0000 started"));
    // The Other template is filled with Argv1 = SOHFile. "SOHGen: SOH Check OK" is the critical
    // log line, which is mailed because CriticalMsgs=true. The long limit covers SOHGen's settling
    // time.
    run.waitFor("the SOH notice and the critical line", 240,
        () -> mailWith("Notice SOHFile of TEST") && mailWith("SOHGen: SOH Check OK"));
  }

  @Test
  void sohFileIsWrittenOnceReadingsSettle() throws Exception
  {
    Path soh = run.dir.resolve("soh/SOH_KX_TEST.txt");
    // Waiting for the template line rather than for the file keeps a half-written file from
    // passing.
    run.waitFor("the SOH file, written whole", 240, () -> run.read("soh/SOH_KX_TEST.txt").contains("Station TEST state"));
    String text = Files.readString(soh);
    // Both SOHGen's own "SOH: OK" line and the filled template must be present.
    assertTrue(text.contains("SOH: OK") && text.contains("Station TEST state OK"), text);
    // FileMailer also takes txt files, so the SOH file is attached to a mail as well.
    run.waitFor("the SOH file mailed", 30, () -> attachedMail("SOH_KX_TEST.txt") != null);
  }
}
