package kmi.tools;

/** A GenPacket in its compressed format (GENC): first differences in 1 to 5 bytes each. */
public class GencPacket extends GenPacket
{
  public GencPacket(int sps, float calib, float calper, String segType)
  {
    super(sps, calib, calper, segType);
    _compressed = true;
  }

  public GencPacket(byte[] packet)
  {
    super(packet);
  }

  public byte[] makePacket(int[] samples)
  {
    return makePacket(samples, samples.length);
  }
}
