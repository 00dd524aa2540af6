package kmi.tools;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the file names that end with the given extension, in any case. */
public class ExtFilenameFilter implements FilenameFilter
{
  private String _ext;

  public ExtFilenameFilter(String ext)
  {
    _ext = ext.toLowerCase();
  }

  public boolean accept(File dir, String name)
  {
    return name.toLowerCase().endsWith(_ext);
  }
}
