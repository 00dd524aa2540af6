package com.oroinc.net.ftp;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for an FTP library of old that no registry serves: turns a LIST reply into entries. */
public interface FTPFileListParser
{
  FTPFile[] parseFileList(InputStream listStream) throws IOException;
}
