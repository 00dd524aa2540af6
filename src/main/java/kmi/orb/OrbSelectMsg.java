package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the answer to a select (message 9): the number of sources that match, as text. */
public class OrbSelectMsg extends OrbMessage
{
  public OrbSelectMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
