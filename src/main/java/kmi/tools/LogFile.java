package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedList;

/**
 * A text log file that is appended to. With a maximum size set, its oldest lines are dropped, a
 * given number at a time, whenever an append would take it past that size.
 */
public class LogFile
{
  private String     _fileName;
  private FileWriter _out;
  private long       _size;
  private long       _maxSize  = 0;
  private int        _dropLines = 0;

  public LogFile(String fileName) throws IOException
  {
    _fileName = fileName;
    _out      = new FileWriter(fileName, true);
    _size     = new File(fileName).length();
  }

  /** Caps the file at maxBytes (0: no cap), dropping dropLines oldest lines at a time. */
  public synchronized void setMaxSize(long maxBytes, int dropLines)
  {
    _maxSize   = maxBytes;
    _dropLines = Math.max(dropLines, 1);
  }

  /** msg as a line of the log, stamped with the time of cal (null: now, in UTC). */
  public String getFormattedStr(Calendar cal, String msg)
  {
    if (cal == null)
      cal = new GMTCalendar();
    return TimeFormatUtil.format(cal, "yyyy/MM/dd HH:mm:ss") + " " + msg + Misc.EOL;
  }

  /** Writes str as it is, through to the file; false when that failed. */
  public synchronized boolean appendPreFormatted(String str)
  {
    try
    {
      if (_maxSize > 0 && _size + str.length() > _maxSize)
        trim(_maxSize - str.length());
      _out.write(str);
      _out.flush();
      _size += str.length();
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /** Writes msg as a line stamped with the time of cal (null: now). */
  public boolean append(Calendar cal, String msg)
  {
    return appendPreFormatted(getFormattedStr(cal, msg));
  }

  public synchronized void flush()
  {
    try
    {
      _out.flush();
    }
    catch (IOException e)
    {
    }
  }

  public synchronized void close()
  {
    try
    {
      _out.close();
    }
    catch (IOException e)
    {
    }
  }

  /** Drops the oldest lines, _dropLines at a time, until the file holds at most size chars. */
  private void trim(long size) throws IOException
  {
    _out.close();
    LinkedList<String> lines = new LinkedList<String>();
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(_fileName));
      for (String line = in.readLine(); line != null; line = in.readLine())
        lines.add(line + Misc.EOL);
      in.close();
    }
    catch (IOException e)
    {
      _out  = new FileWriter(_fileName, true);
      _size = new File(_fileName).length();
      throw e;
    }
    long total = 0;
    for (String line : lines)
      total += line.length();
    while (total > size && !lines.isEmpty())
      for (int i = 0; i < _dropLines && !lines.isEmpty(); i++)
        total -= lines.removeFirst().length();
    _out = new FileWriter(_fileName);
    for (String line : lines)
      _out.write(line);
    _size = total;
  }
}
