package kmi.guiutil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A file chooser filter for the files whose name ends with an extension (any case), and folders. */
public class ExtFileFilter extends FileFilter
{
  private String _ext;

  public ExtFileFilter(String ext)
  {
    _ext = ext;
  }

  public boolean accept(File f)
  {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(_ext.toLowerCase());
  }

  /** The extension itself, e.g. ".evt". */
  public String getDescription()
  {
    return _ext;
  }
}
