package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the statistics of the ring (message 4), as text. */
public class OrbStatMsg extends OrbMessage
{
  public OrbStatMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
