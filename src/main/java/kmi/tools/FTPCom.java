package kmi.tools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Moves single files to and from an FTP server (passive mode). A session logs in at the first
 * transfer and, unless told otherwise, logs out again after each one; quit() ends it.
 */
public class FTPCom
{
  private String    _host;
  private int       _port;
  private FTPClient _client      = null;
  private String    _homeDir     = "/";
  private boolean   _logoutAtEnd = true;

  public FTPCom(String host)
  {
    this(host, FTP.DEFAULT_PORT);
  }

  public FTPCom(String host, int port)
  {
    _host = host;
    _port = port;
  }

  /** With false, the session stays logged in from one transfer to the next, until quit(). */
  public void logoutAtEndOfSessionForced(boolean logout)
  {
    _logoutAtEnd = logout;
  }

  /** Logs out and disconnects. */
  public void quit()
  {
    if (_client != null)
    {
      try
      {
        _client.logout();
      }
      catch (IOException e)
      {
      }
      try
      {
        _client.disconnect();
      }
      catch (IOException e)
      {
      }
      _client = null;
    }
  }

  /** Stores localFile as remoteDir/remoteName in binary mode (appended to it when append). */
  public boolean putBinaryFile(String localFile, String remoteName, String remoteDir, String user,
                               String password, int timeoutSec, boolean append)
  {
    return put(FTP.BINARY_FILE_TYPE, localFile, remoteName, remoteDir, user, password, timeoutSec, append);
  }

  /** Stores localFile as remoteDir/remoteName in text mode (appended to it when append). */
  public boolean putAsciiFile(String localFile, String remoteName, String remoteDir, String user,
                              String password, int timeoutSec, boolean append)
  {
    return put(FTP.ASCII_FILE_TYPE, localFile, remoteName, remoteDir, user, password, timeoutSec, append);
  }

  /**
   * Fetches remoteDir/remoteName into localFile in binary mode: -1 on failure, 0 when the server
   * has no such file, else the number of bytes (at least 1).
   */
  public int getBinaryFile(String remoteName, String localFile, String remoteDir, String user,
                           String password, int timeoutSec)
  {
    return get(FTP.BINARY_FILE_TYPE, remoteName, localFile, remoteDir, user, password, timeoutSec);
  }

  /** As getBinaryFile, in text mode. */
  public int getAsciiFile(String remoteName, String localFile, String remoteDir, String user,
                          String password, int timeoutSec)
  {
    return get(FTP.ASCII_FILE_TYPE, remoteName, localFile, remoteDir, user, password, timeoutSec);
  }

  private boolean put(int type, String localFile, String remoteName, String remoteDir, String user,
                      String password, int timeoutSec, boolean append)
  {
    try
    {
      open(type, remoteDir, user, password, timeoutSec);
      InputStream in = new FileInputStream(localFile);
      try
      {
        return append ? _client.appendFile(remoteName, in) : _client.storeFile(remoteName, in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      UserMsg.error("FTP " + _host + ": " + e.getMessage());
      quit();
      return false;
    }
    finally
    {
      end();
    }
  }

  private int get(int type, String remoteName, String localFile, String remoteDir, String user,
                  String password, int timeoutSec)
  {
    try
    {
      open(type, remoteDir, user, password, timeoutSec);
      FTPFile[] found = _client.listFiles(remoteName);
      if (found == null || found.length == 0)
        return 0;
      OutputStream out = new FileOutputStream(localFile);
      try
      {
        if (!_client.retrieveFile(remoteName, out))
          return -1;
      }
      finally
      {
        out.close();
      }
      return (int) Math.max(1, new java.io.File(localFile).length());
    }
    catch (IOException e)
    {
      UserMsg.error("FTP " + _host + ": " + e.getMessage());
      quit();
      return -1;
    }
    finally
    {
      end();
    }
  }

  /** Logs in, unless the session is open, and goes to remoteDir (relative to the login folder). */
  private void open(int type, String remoteDir, String user, String password, int timeoutSec) throws IOException
  {
    if (_client == null)
    {
      _client = new FTPClient();
      _client.setConnectTimeout(timeoutSec * 1000);
      _client.setDefaultTimeout(timeoutSec * 1000);
      _client.connect(_host, _port);
      if (!FTPReply.isPositiveCompletion(_client.getReplyCode()) || !_client.login(user, password))
        throw new IOException("login refused");
      _client.enterLocalPassiveMode();
      _homeDir = _client.printWorkingDirectory();
    }
    if (!_client.setFileType(type) || !_client.changeWorkingDirectory(_homeDir)
        || (remoteDir != null && remoteDir.length() > 0 && !_client.changeWorkingDirectory(remoteDir)))
      throw new IOException("cannot go to " + remoteDir);
  }

  private void end()
  {
    if (_logoutAtEnd)
      quit();
  }
}
