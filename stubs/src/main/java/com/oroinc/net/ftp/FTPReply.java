package com.oroinc.net.ftp;

/** Stand-in for an FTP library of old that no registry serves: reply codes, by commons-net. */
public class FTPReply
{
  public static boolean isPositiveCompletion(int reply)
  {
    return org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply);
  }
}
