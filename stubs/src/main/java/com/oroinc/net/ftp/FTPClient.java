package com.oroinc.net.ftp;

import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in for an FTP library of old that no registry serves: an FTP client, handing on to
 * commons-net's FTPClient. Listings come back as this package's FTPFile, and may be parsed by
 * an FTPFileListParser of the caller.
 */
public class FTPClient extends org.apache.commons.net.ftp.FTPClient
{
  /** The entries of the working directory. */
  @Override
  public FTPFile[] listFiles() throws IOException
  {
    org.apache.commons.net.ftp.FTPFile[] files = super.listFiles();
    FTPFile[] list = new FTPFile[files.length];
    for (int i = 0; i < files.length; i++)
    {
      list[i] = new FTPFile();
      list[i].setName(files[i].getName());
      list[i].setType(files[i].getType());
      list[i].setSize(files[i].getSize());
      list[i].setTimestamp(files[i].getTimestamp());
      list[i].setUser(files[i].getUser());
      list[i].setGroup(files[i].getGroup());
    }
    return list;
  }

  /** The entries of the working directory, as parser reads the LIST reply; null on failure. */
  public FTPFile[] listFiles(FTPFileListParser parser) throws IOException
  {
    Socket socket = _openDataConnection_("LIST", null);
    if (socket == null)
      return null;
    FTPFile[] list;
    try
    {
      list = parser.parseFileList(socket.getInputStream());
    }
    finally
    {
      socket.close();
    }
    return completePendingCommand() ? list : null;
  }
}
