package kmi.orb;

import java.io.DataInputStream;
import java.io.IOException;

import kmi.tools.SimpleSocket;

/** The status (int32) that follows the id of every ORB message; 0 is OK, anything else an error. */
public class OrbMsgStatus extends OrbMessage
{
  private int _status;

  public OrbMsgStatus(SimpleSocket ss, int id) throws IOException
  {
    super(id);
    _status = new DataInputStream(ss.getInputStream()).readInt();
  }

  public boolean isOK()
  {
    return _status == 0;
  }

  public String toString()
  {
    return "OrbMsgStatus " + _id + ": error " + _status;
  }
}
