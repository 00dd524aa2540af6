package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the server's identity and version (message 23), as text. */
public class OrbIdMsg extends OrbMessage
{
  public OrbIdMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
