package kmi.smarts.module;

import java.io.IOException;

/** An FTP command that the server refused; the message is the command. */
public class FTPCommandException extends IOException
{
  public FTPCommandException(String command)
  {
    super(command);
  }
}
