package kmi.tools;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The samples of one channel with a clock quality byte for each, as a FileBasedIntArray. With
 * readFile set, the named file is an archiver temp file, read record by record: a 4-byte
 * big-endian length, one clock quality byte, then a GencPacket of that length. Samples the file
 * lacks stay 0; those past size are dropped.
 */
public class FileBasedTempDataArray extends FileBasedIntArray
{
  protected byte[] _clock;

  public FileBasedTempDataArray(String name, int ramSize, int size) throws IOException
  {
    this(name, ramSize, size, false);
  }

  public FileBasedTempDataArray(String name, int ramSize, int size, boolean readFile)
      throws IOException
  {
    // A scratch file named after the temp file would match the archivers' temp file scans.
    super(readFile ? "tempdata" : name, ramSize, size);
    _clock = new byte[size];
    if (!readFile)
      return;
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(name)));
    try
    {
      int index = 0;
      while (index < size)
      {
        int length;
        try
        {
          length = in.readInt();
        }
        catch (EOFException e)
        {
          break;
        }
        byte clock = in.readByte();
        byte[] packet = new byte[length];
        in.readFully(packet);
        int[] samples = new GencPacket(packet).getSamples();
        for (int i = 0; i < samples.length && index < size; i++, index++)
        {
          set(samples[i], index);
          _clock[index] = clock;
        }
      }
    }
    finally
    {
      in.close();
    }
  }

  public void setClock(byte clock, int index)
  {
    _clock[index] = clock;
  }

  public byte getClock(int index)
  {
    return _clock[index];
  }
}
