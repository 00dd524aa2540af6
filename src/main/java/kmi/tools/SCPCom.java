package kmi.tools;

import java.io.IOException;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.SFTPv3Client;

/**
 * Copies files to and from an SSH server by SCP, and makes remote directories by SFTP, logging
 * in with a password. Each call opens and closes its own connection; each answers 0 on success,
 * -1 when the server can't be reached, -2 when the login is refused, -3 when the work failed.
 */
public class SCPCom
{
  /** Copies localFile to remoteDir/remoteName on host:port, with mode 0644. */
  public static int put(int timeoutSec, String host, int port, String user, String password,
                        String localFile, String remoteDir, String remoteName)
  {
    return put(timeoutSec, host, port, user, password, localFile, remoteDir, remoteName, "0644");
  }

  /** Copies localFile to remoteDir/remoteName on host:port, with the given mode ("0644"). */
  public static int put(int timeoutSec, String host, int port, String user, String password,
                        String localFile, String remoteDir, String remoteName, String mode)
  {
    return run(timeoutSec, host, port, user, password, 'P', localFile, remoteDir, remoteName, mode);
  }

  /** Copies remoteFile of host:port into the local directory localDir, under its own name. */
  public static int get(int timeoutSec, String host, int port, String user, String password,
                        String remoteFile, String localDir)
  {
    return run(timeoutSec, host, port, user, password, 'G', remoteFile, localDir, null, null);
  }

  /** Makes the directory dir on host:port, and its parents, where they don't exist yet. */
  public static int mkdir(int timeoutSec, String host, int port, String user, String password,
                          String dir)
  {
    return run(timeoutSec, host, port, user, password, 'M', dir, null, null, null);
  }

  private static int run(int timeoutSec, String host, int port, String user, String password,
                         char op, String arg1, String arg2, String arg3, String mode)
  {
    Connection conn = new Connection(host, port);
    try
    {
      try
      {
        conn.connect(null, timeoutSec * 1000, timeoutSec * 1000);
      }
      catch (IOException e)
      {
        UserMsg.error("SCP: cannot connect to " + host + ":" + port + ": " + e.getMessage());
        return -1;
      }
      if (!conn.authenticateWithPassword(user, password))
      {
        UserMsg.error("SCP: login refused by " + host + " for " + user);
        return -2;
      }
      if (op == 'P')
        new SCPClient(conn).put(arg1, arg3, arg2, mode);
      else if (op == 'G')
        new SCPClient(conn).get(arg1, arg2);
      else
      {
        SFTPv3Client sftp = new SFTPv3Client(conn);
        try
        {
          StringBuffer path = new StringBuffer(arg1.startsWith("/") ? "/" : "");
          for (String part : arg1.split("/"))
          {
            if (part.length() == 0)
              continue;
            path.append(part);
            try
            {
              sftp.stat(path.toString());
            }
            catch (IOException e)
            {
              sftp.mkdir(path.toString(), 0755);
            }
            path.append('/');
          }
        }
        finally
        {
          sftp.close();
        }
      }
      return 0;
    }
    catch (IOException e)
    {
      UserMsg.error("SCP: " + host + ": " + e.getMessage());
      return -3;
    }
    finally
    {
      conn.close();
    }
  }
}
