package kmi.trimble;

/**
 * Reads the signal levels report 0x47: a count at data byte 0, then per satellite its PRN (1 byte)
 * and signal level (float).
 */
public class SNRPacketParser {
   public static boolean verify(TSIPPacket pkt) {
      return pkt.getId() == 0x47;
   }

   public static int getSNRCount(TSIPPacket pkt) {
      return pkt.getDataVal(0);
   }

   public static int getGpsSatNum(TSIPPacket pkt, int i) {
      return pkt.getDataVal(1 + 5*i);
   }

   public static float getGpsSatSNR(TSIPPacket pkt, int i) {
      return pkt.getFloat(2 + 5*i);
   }
}
