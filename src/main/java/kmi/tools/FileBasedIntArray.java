package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * An int array of fixed size that keeps at most ramSize values in memory. A larger array lives in
 * a scratch file in the KMI temp dir (4 bytes a value, big-endian), paged through the memory
 * window; cleanup deletes that file.
 */
public class FileBasedIntArray
{
  protected int              _size;
  protected int[]            _ram;
  protected int              _base   = 0;     // index held by _ram[0]
  protected boolean          _dirty  = false;
  protected File             _path   = null;
  protected RandomAccessFile _file   = null;

  public FileBasedIntArray(String name, int ramSize, int size) throws IOException
  {
    _size = size;
    if (size <= ramSize)
    {
      _ram = new int[Math.max(size, 1)];
    }
    else
    {
      _ram  = new int[Math.max(ramSize, 1)];
      _path = File.createTempFile(name + "_", ".fia", new File(FileUtil.getKMITempDir()));
      _file = new RandomAccessFile(_path, "rw");
      _file.setLength(4L * size);
    }
  }

  public int get(int index)
  {
    page(index);
    return _ram[index - _base];
  }

  public void set(int value, int index)
  {
    page(index);
    _ram[index - _base] = value;
    _dirty = true;
  }

  /** Brings the window holding index into memory, writing back the one it replaces. */
  private void page(int index)
  {
    if (_file == null || (index >= _base && index < _base + _ram.length))
      return;
    try
    {
      int n = Math.min(_ram.length, _size - _base);
      byte[] b = new byte[4 * _ram.length];
      IntBuffer ib = ByteBuffer.wrap(b).asIntBuffer();
      if (_dirty)
      {
        ib.put(_ram, 0, n);
        _file.seek(4L * _base);
        _file.write(b, 0, 4 * n);
        _dirty = false;
      }
      _base = index - index % _ram.length;
      n = Math.min(_ram.length, _size - _base);
      _file.seek(4L * _base);
      _file.readFully(b, 0, 4 * n);
      ib.rewind();
      ib.get(_ram, 0, n);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Frees the memory and deletes the scratch file; a second call does nothing. */
  public void cleanup()
  {
    try
    {
      if (_file != null)
        _file.close();
    }
    catch (IOException e)
    {
    }
    if (_path != null)
      _path.delete();
    _file = null;
    _path = null;
    _ram  = new int[1];
    _size = 0;
  }
}
