package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the list of clients of the ring (message 5), as text. */
public class OrbClientsMsg extends OrbMessage
{
  public OrbClientsMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
