package kmi.orb;

import java.io.IOException;

import kmi.tools.SimpleSocket;

/**
 * The notice that the server closes the connection (message 11), as text; being the last message
 * of the connection, it ends the client's side too, so that the client connects anew.
 */
public class OrbCloseMsg extends OrbMessage
{
  public OrbCloseMsg(SimpleSocket ss, int id) throws IOException
  {
    super(ss, id);
    ss.disconnect();
  }
}
