package kmi.trimble;

/**
 * Reads the satellite selection report 0x6D: the satellite count in the high nibble of data byte
 * 0, four DOP floats, then one PRN byte per satellite from byte 17 (negative: not used in the fix).
 */
public class SVPacketParser {
   public static boolean verify(TSIPPacket pkt) {
      return pkt.getId() == 0x6d;
   }

   public static int getSatCount(TSIPPacket pkt) {
      return pkt.getDataVal(0) >> 4;
   }

   public static int getGpsSVS(TSIPPacket pkt, int i) {
      return (byte)pkt.getDataVal(17 + i);
   }
}
