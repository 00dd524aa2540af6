package com.oroinc.net.ftp;

/**
 * Stand-in for an FTP library of old that no registry serves: an entry of a remote listing, as
 * commons-net's FTPFile holds it.
 */
public class FTPFile extends org.apache.commons.net.ftp.FTPFile
{
}
