package kmi.smarts.app;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: the servers the comms modules talk to, on 127.0.0.1 only. An SMTP sink and an FTP
 * server from Debian's packages (python3-aiosmtpd, python3-pyftpdlib; FTP on port 21, which
 * FTPSender fixes), and an SSH server (Apache MINA sshd, SCP and SFTP) with the legacy key
 * exchange that trilead needs, all logging in user "smarts" with password "secret".
 */
class CommsServers
{
  static final String USER = "smarts", PASSWORD = "secret";

  /** Starts a program of Debian's python3 and waits until it listens on port. */
  static Process python(Path log, int port, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of("/usr/bin/python3", "-m"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    for (int i = 0; i < 100; i++)
    {
      try (Socket s = new Socket("127.0.0.1", port))
      {
        return p;
      }
      catch (IOException e)
      {
        Thread.sleep(100);
      }
    }
    p.destroyForcibly();
    throw new IOException("server did not start: " + cmd + "\n" + Files.readString(log));
  }

  /** An SMTP sink on port that stores each message as a file of maildir/new. */
  static Process smtp(Path maildir, int port) throws Exception
  {
    return python(maildir.resolveSibling("smtp.log"), port, "aiosmtpd", "-n", "-l", "127.0.0.1:" + port,
        "-c", "aiosmtpd.handlers.Mailbox", maildir.toString());
  }

  /** The messages of maildir. */
  static List<String> mails(Path maildir) throws IOException
  {
    List<String> mails = new ArrayList<>();
    Path dir = maildir.resolve("new");
    if (Files.isDirectory(dir))
      try (var files = Files.list(dir))
      {
        for (Path p : (Iterable<Path>) files::iterator)
          mails.add(Files.readString(p));
      }
    return mails;
  }

  /** The bytes of the base64 attachment of a MIME message. */
  static byte[] attachment(String mail)
  {
    String part = mail.substring(mail.indexOf("Content-Disposition: attachment"));
    part = part.substring(part.indexOf("\n\n") + 2);
    return Base64.getMimeDecoder().decode(part.substring(0, part.indexOf("--")));
  }

  /** An FTP server on 127.0.0.1:21 that writes to root. */
  static Process ftp(Path root) throws Exception
  {
    return python(root.resolveSibling("ftp.log"), 21, "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-w",
        "-d", root.toString(), "-u", USER, "-P", PASSWORD);
  }

  /** An SSH server on 127.0.0.1 whose file system is root. */
  static SshServer ssh(Path root) throws Exception
  {
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(root.resolveSibling("hostkey.ser"));
    keys.setAlgorithm("RSA");
    // made now, not at the first login
    keys.loadKeys(null);
    sshd.setKeyPairProvider(keys);
    sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
        List.of(BuiltinDHFactories.dhg14, BuiltinDHFactories.dhgex), ServerBuilder.DH2KEX));
    sshd.setSignatureFactories(List.of(BuiltinSignatures.rsa));
    sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
    sshd.setCommandFactory(new ScpCommandFactory());
    sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    sshd.start();
    return sshd;
  }
}
