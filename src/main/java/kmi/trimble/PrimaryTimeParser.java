/*
 * Reads the UTC date and time out of a TSIP report with id 0x8f and subcode 0xad, which the I/O
 * managers treat as their per-second time packet. Single-byte fields sit at data offsets 11 to 15,
 * and the year is a two-byte value at 16. None of the getters check the id, so callers run verify
 * first. The epoch seconds feed the managers' time check, and the same fields are formatted for
 * display or handed to the NMEA builder.
 */
package kmi.trimble;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import kmi.tools.NMEA;

public class PrimaryTimeParser {
	public static boolean verify(TSIPPacket pkt) {
		if ( pkt.getId() != 0x8f ) return false;
		return pkt.getSubCode() == 0xad;
	}

	public static int getHour(TSIPPacket pkt) {
		return pkt.getDataVal(11);
	}

	public static int getMin(TSIPPacket pkt) {
		return pkt.getDataVal(12);
	}

	public static int getSec(TSIPPacket pkt) {
		return pkt.getDataVal(13);
	}

	public static int getDay(TSIPPacket pkt) {
		return pkt.getDataVal(14);
	}

	public static int getMonth(TSIPPacket pkt) {
		return pkt.getDataVal(15);
	}

	public static int getYear(TSIPPacket pkt) {
		return pkt.getInt2(16);
	}

   public static int getTrackingStatus(TSIPPacket pkt) {
      return pkt.getDataVal(18);
   }

   /**
    * Calendar months are 0-based, so month 1 becomes 0 (January). The fields are read as UTC.
    * Milliseconds are zero, so dividing by 1000 loses nothing.
    */
   public static long getSecsSinceEpoch(TSIPPacket pkt) {
      Calendar cal = new GregorianCalendar(getYear(pkt),getMonth(pkt)-1,getDay(pkt),getHour(pkt),getMin(pkt),getSec(pkt));
      // The constructor only stores the fields and they are turned into a time when getTime runs,
      // so setting the zone here still makes them count as UTC.
      cal.setTimeZone(TimeZone.getTimeZone("UTC"));
      return cal.getTime().getTime() / 1000;
   }

   public static String getNMEAStr(TSIPPacket pkt) {
		return NMEA.GPMRCStr(getHour(pkt), getMin(pkt), getSec(pkt), getDay(pkt), getMonth(pkt), getYear(pkt));
	}

   private static String places(int iVal, int cnt) {
      String val = ""+iVal;
      while( val.length() < cnt ) val = "0"+val;
      return val;
   }

   public static String getDateStr(TSIPPacket pkt) {
      StringBuffer confStr = new StringBuffer();

		confStr.append(places(getMonth(pkt), 2));
		confStr.append("/");
		confStr.append(places(getDay(pkt), 2));
		confStr.append("/");
		confStr.append(places(getYear(pkt), 4));
      confStr.append(" ");
		confStr.append(places(getHour(pkt), 2));
		confStr.append(":");
		confStr.append(places(getMin(pkt), 2));
		confStr.append(":");
		confStr.append(places(getSec(pkt), 2));

      return confStr.toString();
   }

}
