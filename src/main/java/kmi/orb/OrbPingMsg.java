package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/** An ORB message: a keep-alive of the server (message 14), as text. */
public class OrbPingMsg extends OrbMessage
{
  public OrbPingMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
  }
}
