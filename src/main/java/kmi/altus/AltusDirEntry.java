package kmi.altus;

import java.nio.ByteBuffer;

/**
 * One 22-byte directory entry of a directory block reply (0x84), big-endian: 13 bytes file name
 * (NUL-padded, 8.3 names), byte attributes (0x10 directory, 0x20 archive: not yet downloaded), int
 * size in bytes, int creation time in seconds since 1980.
 */
public class AltusDirEntry extends AltusPacket
{
  public static final int SIZE = 22, DIRECTORY = 0x10, ARCHIVE = 0x20;
  private final ByteBuffer _b = ByteBuffer.allocate(SIZE);

  public void setName(String name)  { putText(_b, 0, 13, name); }
  public void setSize(long bytes)   { _b.putInt(14, (int) bytes); }
  public void setDir(boolean dir)   { flag(DIRECTORY, dir); }
  public void setArchiveBit(boolean on) { flag(ARCHIVE, on); }

  /** ms since 1970, kept to the second. */
  public void setCreationTime(long ms)
  {
    _b.putInt(18, (int) ((ms - get1970To1980MS()) / 1000));
  }

  public long getCreationTime()
  {
    return _b.getInt(18) * 1000L + get1970To1980MS();
  }

  private void flag(int bit, boolean on)
  {
    _b.put(13, (byte) (on ? _b.get(13) | bit : _b.get(13) & ~bit));
  }

  public byte[] getData()  { return _b.array(); }
}
