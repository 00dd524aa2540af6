package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the answer to a seek (message 7): the id of the packet it positioned at, as text. */
public class OrbSeekMsg extends OrbMessage
{
  public OrbSeekMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
