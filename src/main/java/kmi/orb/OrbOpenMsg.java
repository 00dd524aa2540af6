package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** The answer to an open (message 20); its text is the id of the latest packet in the ring. */
public class OrbOpenMsg extends OrbMessage
{
  public OrbOpenMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }

  public int latestPacket()
  {
    return Integer.parseInt(new String(_body).trim());
  }
}
