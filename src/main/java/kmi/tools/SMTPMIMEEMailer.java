package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Sends a mail through an SMTP server: a MIME message of a text part and, optionally, one file
 * attached in base64. With a user name it logs in (AUTH LOGIN) first.
 */
public class SMTPMIMEEMailer
{
  private String _host;
  private int    _port;
  private String _user;
  private String _password;

  private BufferedReader _in;
  private OutputStream   _out;

  /** host and port (a number as text) of the SMTP server; user null for no login. */
  public SMTPMIMEEMailer(String host, String port, String user, String password)
  {
    _host     = host;
    _port     = Misc.atoi(port);
    _user     = user;
    _password = password;
  }

  /**
   * Mails body from from to each address of to (separated by ',' or ';'), with the file
   * attachFile attached when it is not null, as attachType (null: application/octet-stream).
   */
  public synchronized void send(String from, String to, String subject, String body,
                                String attachFile, String attachType) throws IOException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(_host, _port), 60000);
      socket.setSoTimeout(60000);
      _in  = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      _out = socket.getOutputStream();
      reply(220);
      command("EHLO " + InetAddress.getLocalHost().getHostName(), 250);
      if (_user != null)
      {
        command("AUTH LOGIN", 334);
        command(base64(_user.getBytes()), 334);
        command(base64(_password.getBytes()), 235);
      }
      command("MAIL FROM:<" + from + ">", 250);
      StringTokenizer stk = new StringTokenizer(to, ",;");
      while (stk.hasMoreTokens())
        command("RCPT TO:<" + stk.nextToken().trim() + ">", 250);
      command("DATA", 354);

      String boundary = "=_SMARTS_" + System.currentTimeMillis();
      StringBuffer msg = new StringBuffer();
      msg.append("From: " + from + "\r\n");
      msg.append("To: " + to + "\r\n");
      msg.append("Subject: " + subject + "\r\n");
      msg.append("Date: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()) + "\r\n");
      msg.append("MIME-Version: 1.0\r\n");
      msg.append("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n\r\n");
      msg.append("--" + boundary + "\r\n");
      msg.append("Content-Type: text/plain; charset=ISO-8859-1\r\n\r\n");
      for (String line : body.split("\r?\n", -1))
        msg.append(line.startsWith(".") ? "." + line : line).append("\r\n");
      if (attachFile != null)
      {
        String name = new File(attachFile).getName();
        msg.append("--" + boundary + "\r\n");
        msg.append("Content-Type: " + (attachType == null ? "application/octet-stream" : attachType)
                   + "; name=\"" + name + "\"\r\n");
        msg.append("Content-Transfer-Encoding: base64\r\n");
        msg.append("Content-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n");
        String data = base64(Files.readAllBytes(new File(attachFile).toPath()));
        for (int i = 0; i < data.length(); i += 76)
          msg.append(data, i, Math.min(i + 76, data.length())).append("\r\n");
      }
      msg.append("--" + boundary + "--\r\n");
      _out.write(msg.toString().getBytes(StandardCharsets.ISO_8859_1));
      command(".", 250);
      command("QUIT", 221);
    }
    finally
    {
      socket.close();
    }
  }

  private static String base64(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /** Sends a command line and reads the reply, which must have the code expected. */
  private void command(String line, int expected) throws IOException
  {
    _out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    _out.flush();
    reply(expected);
  }

  /** Reads a reply, of one or more lines, which must have the code expected. */
  private void reply(int expected) throws IOException
  {
    String line;
    do
    {
      line = _in.readLine();
      if (line == null)
        throw new IOException("SMTP server " + _host + " closed the connection");
    }
    while (line.length() > 3 && line.charAt(3) == '-');
    if (Misc.atoi(line.substring(0, Math.min(3, line.length()))) != expected)
      throw new IOException("SMTP server " + _host + ": " + line);
  }
}
