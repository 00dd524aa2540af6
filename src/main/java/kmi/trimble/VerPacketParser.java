package kmi.trimble;

/**
 * Reads the software version report 0x45: application version (major, minor) at data bytes 0-1,
 * core (signal processor) version at 5-6.
 */
public class VerPacketParser {
   public static boolean verify(TSIPPacket pkt) {
      return pkt.getId() == 0x45;
   }

   /**
    * "application/core", e.g. "1.30/2.05".
    */
   public static String getReceiverVer(TSIPPacket pkt) {
      return String.format("%d.%02d/%d.%02d", pkt.getDataVal(0), pkt.getDataVal(1), pkt.getDataVal(5), pkt.getDataVal(6));
   }
}
