package kmi.trimble;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Reads the primary timing packet 0x8F-AB: UTC seconds, minutes, hours, day and month at data
 * bytes 10 to 14 and the year at 15.
 */
public class GPSTimeParser {
   public static boolean verify(TSIPPacket pkt) {
      if ( pkt.getId() != 0x8f ) return false;
      return pkt.getSubCode() == 0xab;
   }

   /**
    * The date and time fields read as UTC, in seconds since 1970.
    */
   public static long getSecsSinceEpoch(TSIPPacket pkt) {
      Calendar cal = new GregorianCalendar(pkt.getInt2(15), pkt.getDataVal(14)-1, pkt.getDataVal(13), pkt.getDataVal(12), pkt.getDataVal(11), pkt.getDataVal(10));
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      return cal.getTime().getTime() / 1000;
   }

   /**
    * "MM/DD/YYYY hh:mm:ss"
    */
   public static String getDateStr(TSIPPacket pkt) {
      return String.format("%02d/%02d/%04d %02d:%02d:%02d", pkt.getDataVal(14), pkt.getDataVal(13), pkt.getInt2(15),
                           pkt.getDataVal(12), pkt.getDataVal(11), pkt.getDataVal(10));
   }
}
