package kmi.tools;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Parameters read from and written to a key=value file. Each change is written to the file at
 * once, unless deferred writing is on; then only write() saves.
 */
public class ConfigFile extends Parameters
{
  private String  _fileName      = null;
  private boolean _deferredWrite = false;

  /** A table with no file behind it: it is never written. */
  public ConfigFile()
  {
  }

  public ConfigFile(String fileName)
  {
    _fileName = fileName;
  }

  /** Replaces the values by those of the file. */
  public void read() throws IOException
  {
    if (_fileName == null)
      throw new IOException("ConfigFile: no file name");
    FileReader in = new FileReader(_fileName);
    try
    {
      parse(in);
    }
    finally
    {
      in.close();
    }
  }

  public synchronized void write() throws IOException
  {
    if (_fileName == null)
      throw new IOException("ConfigFile: no file name");
    FileWriter out = new FileWriter(_fileName);
    try
    {
      out.write(toString());
    }
    finally
    {
      out.close();
    }
  }

  public synchronized void setDeferredWrite(boolean deferred)
  {
    _deferredWrite = deferred;
  }

  /** Adds n to the integer value of key (0 when missing). */
  public synchronized void incIntParam(String key, int n)
  {
    setValue(key, "" + (getInt(key, 0) + n));
  }

  protected synchronized void changed()
  {
    if (_deferredWrite || _fileName == null)
      return;
    try
    {
      write();
    }
    catch (IOException e)
    {
      UserMsg.error("ConfigFile " + _fileName + ": " + e.getMessage());
    }
  }
}
