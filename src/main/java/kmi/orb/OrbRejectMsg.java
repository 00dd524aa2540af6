package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the rejection of a request (message 10), as text. */
public class OrbRejectMsg extends OrbMessage
{
  public OrbRejectMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
