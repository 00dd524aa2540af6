package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the list of sources in the ring (message 6), as text. */
public class OrbSourcesMsg extends OrbMessage
{
  public OrbSourcesMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
