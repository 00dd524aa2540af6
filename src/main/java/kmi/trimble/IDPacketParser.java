package kmi.trimble;

import kmi.tools.Misc;

/**
 * Reads the machine code/status report 0x4B: machine id at data byte 0, status 1 at byte 1.
 */
public class IDPacketParser {
   static final int STATUS1_ALMANAC_INCOMPLETE = 0x08;

   public static boolean verify(TSIPPacket pkt) {
      return pkt.getId() == 0x4b;
   }

   public static String getReceiverType(TSIPPacket pkt) {
      return "Machine ID 0x" + Misc.toHex(pkt.getDataVal(0), 2);
   }

   public static String almanacStatus(TSIPPacket pkt) {
      if ( (pkt.getDataVal(1) & STATUS1_ALMANAC_INCOMPLETE) == 0 ) return "OK";
      return "Incomplete";
   }
}
