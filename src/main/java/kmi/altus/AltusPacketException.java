package kmi.altus;

/** A block-mode request that could not be read: "Command mode." (a terminal user's carriage
 * return came instead of a packet), "Packet timeout." (a packet stopped short) or "Bad checksum.". */
public class AltusPacketException extends Exception
{
  public AltusPacketException(String message)
  {
    super(message);
  }
}
