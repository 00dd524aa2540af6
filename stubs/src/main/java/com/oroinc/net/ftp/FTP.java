package com.oroinc.net.ftp;

/**
 * Stand-in for an FTP library of old that no registry serves: its constants (file types), as
 * commons-net's FTP holds them.
 */
public class FTP extends org.apache.commons.net.ftp.FTP
{
}
