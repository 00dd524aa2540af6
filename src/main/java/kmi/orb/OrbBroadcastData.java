package kmi.orb;

/**
 * A command packet written to the ring (a source ending in /pf/dlcm), handed to the server's
 * broadcast callback, which may set the source and packet of a reply.
 */
public class OrbBroadcastData
{
  private byte[] _src;
  private byte[] _pkt;
  private byte[] _replySrc = null;
  private byte[] _replyPkt = null;

  public OrbBroadcastData(byte[] src, byte[] pkt)
  {
    _src = src;
    _pkt = pkt;
  }

  public byte[] getSrc()
  {
    return _src;
  }

  public byte[] getPkt()
  {
    return _pkt;
  }

  public void setReplySrc(byte[] src)
  {
    _replySrc = src;
  }

  public void setReplyPkt(byte[] pkt)
  {
    _replyPkt = pkt;
  }

  public byte[] getReplySrc()
  {
    return _replySrc;
  }

  public byte[] getReplyPkt()
  {
    return _replyPkt;
  }
}
