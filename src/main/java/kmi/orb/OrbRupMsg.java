package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: a remote update notice (message 24), as text. */
public class OrbRupMsg extends OrbMessage
{
  public OrbRupMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
