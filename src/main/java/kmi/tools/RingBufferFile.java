package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A ring of variable-length records in a file, or in memory when no file is named. The data area
 * holds each record as a 4-byte length and its bytes; a record that does not fit before the end
 * leaves a wrap marker (length -1) and starts at offset 0, and the oldest records are dropped to
 * make room. A file starts with a header (oldest offset, next offset, empty flag, start time), so
 * a ring reopened from its file goes on where it stopped.
 */
public class RingBufferFile
{
  private static final int HEADER = 32;

  private RandomAccessFile _file = null;
  private byte[]           _ram  = null;
  private long             _size;
  private long             _oldest = 0;
  private long             _next = 0;
  private boolean          _empty = true;
  private long             _startTime;

  /**
   * @param fileName the ring's file (kept, and reopened when it exists with this size), or null to
   *                 keep the ring in memory
   * @param size     bytes of the data area
   */
  public RingBufferFile(String fileName, long size) throws IOException
  {
    _size = size;
    _startTime = System.currentTimeMillis();
    if (fileName == null)
    {
      _ram = new byte[(int) size];
      return;
    }
    boolean reopen = new File(fileName).length() == HEADER + size;
    _file = new RandomAccessFile(fileName, "rw");
    if (reopen)
    {
      _file.seek(0);
      _oldest = _file.readLong();
      _next = _file.readLong();
      _empty = _file.readLong() != 0;
      _startTime = _file.readLong();
    }
    else
    {
      _file.setLength(HEADER + size);
      writeHeader();
    }
  }

  public synchronized long getOldestDataOffset()
  {
    return _oldest;
  }

  public synchronized long getNextDataOffset()
  {
    return _next;
  }

  public synchronized long getRingBufferStartTime()
  {
    return _startTime;
  }

  public synchronized boolean isEmpty()
  {
    return _empty;
  }

  /**
   * Appends a record, dropping the oldest ones that it overwrites.
   * @return the offset of the new record
   */
  public synchronized long append(byte[] record) throws IOException
  {
    long need = 4 + record.length;
    if (need > _size)
      throw new IOException("RingBufferFile: record of " + record.length + " bytes exceeds the ring");
    long start = _next;
    boolean wrap = start + need > _size;
    long end = wrap ? need : start + need;
    while (!_empty && (wrap ? (_oldest >= start || _oldest < end) : (_oldest >= start && _oldest < end)))
      dropOldest();
    if (wrap)
    {
      if (start + 4 <= _size)
        writeInt(start, -1);
      start = 0;
    }
    writeInt(start, record.length);
    write(start + 4, record, record.length);
    if (_empty)
      _oldest = start;
    _empty = false;
    _next = start + need;
    writeHeader();
    return start;
  }

  /** @return the record at offset, or null when none starts there */
  public synchronized byte[] readBufferedRecord(long offset) throws IOException
  {
    if (_empty || offset < 0 || offset + 4 > _size)
      return null;
    int len = readInt(offset);
    if (len < 0 || offset + 4 + len > _size)
      return null;
    byte[] b = new byte[len];
    read(offset + 4, b, len);
    return b;
  }

  /** @return the offset of the record after the one at offset, or the next offset after the newest */
  public synchronized long nextRecordOffset(long offset) throws IOException
  {
    long n = offset + 4 + readInt(offset);
    return n == _next ? n : wrapped(n);
  }

  public synchronized void close()
  {
    try
    {
      if (_file != null)
        _file.close();
    }
    catch (IOException e)
    {
    }
    _file = null;
  }

  private long wrapped(long p) throws IOException
  {
    return (p + 4 > _size || readInt(p) == -1) ? 0 : p;
  }

  private void dropOldest() throws IOException
  {
    long n = _oldest + 4 + readInt(_oldest);
    if (n != _next)
      n = wrapped(n);
    _oldest = n;
    _empty = n == _next;
  }

  private void writeHeader() throws IOException
  {
    if (_file == null)
      return;
    byte[] b = new byte[HEADER];
    ByteUtil.stuffLong(_oldest, b, 0);
    ByteUtil.stuffLong(_next, b, 8);
    ByteUtil.stuffLong(_empty ? 1 : 0, b, 16);
    ByteUtil.stuffLong(_startTime, b, 24);
    _file.seek(0);
    _file.write(b);
  }

  private int readInt(long pos) throws IOException
  {
    byte[] b = new byte[4];
    read(pos, b, 4);
    return ByteUtil.toInt4(b, 0);
  }

  private void writeInt(long pos, int v) throws IOException
  {
    byte[] b = new byte[4];
    ByteUtil.stuffInt(v, b, 0);
    write(pos, b, 4);
  }

  private void read(long pos, byte[] b, int len) throws IOException
  {
    if (_ram != null)
      System.arraycopy(_ram, (int) pos, b, 0, len);
    else
    {
      _file.seek(HEADER + pos);
      _file.readFully(b, 0, len);
    }
  }

  private void write(long pos, byte[] b, int len) throws IOException
  {
    if (_ram != null)
      System.arraycopy(b, 0, _ram, (int) pos, len);
    else
    {
      _file.seek(HEADER + pos);
      _file.write(b, 0, len);
    }
  }
}
