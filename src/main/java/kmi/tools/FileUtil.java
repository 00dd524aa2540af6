package kmi.tools;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** File helpers: path separators, the temporary directory, copy and compare. */
public class FileUtil
{
  private static String _kmiTempDir = "." + Misc.FILESEP + "tmp" + Misc.FILESEP;

  /** path with each '/' or '\' turned into this system's separator; null stays null. */
  public static String fixPath(String path)
  {
    if (path == null)
      return null;
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  /** The directory for temporary data files (made when missing); ./tmp/ unless set. */
  public static synchronized String getKMITempDir()
  {
    new File(_kmiTempDir).mkdirs();
    return _kmiTempDir;
  }

  public static synchronized void setKMITempDir(String dir)
  {
    _kmiTempDir = dir;
  }

  /** Copies the file src to dest, replacing dest. */
  public static void copy(String src, String dest) throws IOException
  {
    Files.copy(Paths.get(src), Paths.get(dest), StandardCopyOption.REPLACE_EXISTING);
  }

  /** 0 when the two files hold the same bytes, else 1. */
  public static int binaryCompare(String file1, String file2) throws IOException
  {
    BufferedInputStream in1 = new BufferedInputStream(new FileInputStream(file1));
    try
    {
      BufferedInputStream in2 = new BufferedInputStream(new FileInputStream(file2));
      try
      {
        int b;
        do
        {
          b = in1.read();
          if (b != in2.read())
            return 1;
        }
        while (b >= 0);
        return 0;
      }
      finally
      {
        in2.close();
      }
    }
    finally
    {
      in1.close();
    }
  }

  /** Copies a resource stream into the file fileName (replaced); its path, or null on failure. */
  public static String getResourceFile(InputStream in, String fileName)
  {
    if (in == null)
      return null;
    try (InputStream is = in)
    {
      Files.copy(is, Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
      return fileName;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** Closes c, when there is one, ignoring an error on the way. */
  public static void closeQuietly(Closeable c)
  {
    if (c == null)
      return;
    try
    {
      c.close();
    }
    catch (IOException ignored)
    {
    }
  }
}
