package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: the current ring position (message 8), as text. */
public class OrbTellMsg extends OrbMessage
{
  public OrbTellMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
