package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the answer to a seek by time (message 12): the id of the packet it positioned at, as text. */
public class OrbAfterMsg extends OrbMessage
{
  public OrbAfterMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
