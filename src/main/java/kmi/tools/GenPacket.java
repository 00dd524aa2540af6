package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A generic waveform packet: a 20-byte big-endian header (int sample count, float sample rate,
 * float calib, float calper, 2 bytes segment type, short format) and the samples. Format 0 (GEN)
 * holds the samples as 32-bit ints; format 1 (GENC, see GencPacket) holds the first differences,
 * each zigzag-mapped and written 7 bits a byte, low group first, the high bit set on every byte
 * but the last.
 */
public class GenPacket
{
  public static final int HEADER_SIZE = 20;

  protected float   _sampleRate;
  protected float   _calib;
  protected float   _calper;
  protected String  _segType;
  protected boolean _compressed = false;
  protected int[]   _samples    = new int[0];
  protected byte[]  _packet     = null;

  public GenPacket(int sps, float calib, float calper, String segType)
  {
    _sampleRate = sps;
    _calib      = calib;
    _calper     = calper;
    _segType    = (segType == null) ? "" : segType;
  }

  /** Parses a packet of either format. */
  public GenPacket(byte[] packet)
  {
    ByteBuffer b = ByteBuffer.wrap(packet);
    int n       = b.getInt();
    _sampleRate = b.getFloat();
    _calib      = b.getFloat();
    _calper     = b.getFloat();
    _segType    = new String(packet, 16, 2).trim();
    b.position(18);
    _compressed = b.getShort() == 1;
    _samples    = new int[n];
    int last = 0;
    for (int i = 0; i < n; i++)
    {
      if (!_compressed)
      {
        _samples[i] = b.getInt();
        continue;
      }
      int z = 0;
      for (int shift = 0; ; shift += 7)
      {
        int v = b.get();
        z |= (v & 0x7F) << shift;
        if ((v & 0x80) == 0)
          break;
      }
      last += (z >>> 1) ^ -(z & 1);
      _samples[i] = last;
    }
    _packet = packet;
  }

  /** Builds the packet of the first n samples; getPacket returns it too. */
  public byte[] makePacket(int[] samples, int n)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(HEADER_SIZE + 4 * n);
    DataOutputStream out = new DataOutputStream(bytes);
    try
    {
      out.writeInt(n);
      out.writeFloat(_sampleRate);
      out.writeFloat(_calib);
      out.writeFloat(_calper);
      out.write((_segType + "  ").substring(0, 2).getBytes());
      out.writeShort(_compressed ? 1 : 0);
      int last = 0;
      for (int i = 0; i < n; i++)
      {
        if (!_compressed)
        {
          out.writeInt(samples[i]);
          continue;
        }
        int d = samples[i] - last;
        last = samples[i];
        int z = (d << 1) ^ (d >> 31);
        while ((z & ~0x7F) != 0)
        {
          out.write((z & 0x7F) | 0x80);
          z >>>= 7;
        }
        out.write(z);
      }
    }
    catch (IOException e)
    {
    }
    _samples = new int[n];
    System.arraycopy(samples, 0, _samples, 0, n);
    _packet = bytes.toByteArray();
    return _packet;
  }

  public byte[] getPacket()
  {
    return _packet;
  }

  public double getSampleRate()
  {
    return _sampleRate;
  }

  public int[] getSamples()
  {
    return _samples;
  }
}
