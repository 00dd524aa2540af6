/*
 * Decodes the TSIP report with id 0x8f and subcode 0xac, which the ATG manager requests
 * periodically: a 16-bit device bit field at data offset 10 gives antenna and almanac state, and
 * byte 12 is a status code read with the same table as the 0x46 health report. Only verify checks
 * the id.
 */
package kmi.trimble;

import kmi.tools.Misc;

public class StatusParser {
   public static boolean verify(TSIPPacket pkt) {
		if ( pkt.getId() != 0x8f ) return false;
		return pkt.getSubCode() == 0xac;
	}

	//----- Data offset = 10 = 2 Bytes
	static final int DEVICEBITS_ANTENNAOPEN  = 0x01;
	static final int DEVICEBITS_ANTENNASHORT = 0x02;
	static final int DEVICEBITS_ANTENNAOK    = DEVICEBITS_ANTENNAOPEN | DEVICEBITS_ANTENNASHORT;
	static final int DEVICE_BITS_ALMANACOK = 0x0800;

   public static String antennaStatus(TSIPPacket pkt){
		String antStatus = "Unknown";
		int devbits = pkt.getInt2(10);
		// Either antenna bit set counts as a fault; when both are set the short test runs last, so
		// a value of 0x03 reports Short.
		if ( (devbits & DEVICEBITS_ANTENNAOK) == 0 ) antStatus="OK";
		else {
			if ( (devbits & DEVICEBITS_ANTENNAOPEN) != 0 ) antStatus="Open";
			if ( (devbits & DEVICEBITS_ANTENNASHORT) != 0 ) antStatus="Short";
		}
		return antStatus;
	}

	public static String almanacStatus(TSIPPacket pkt){
		String almStatus = "Unknown";
		int devbits = pkt.getInt2(10);
		// The bit is set while the almanac is incomplete, so 0x0800 in the field gives Incomplete
		// and a clear bit gives OK.
		if ( (devbits & DEVICE_BITS_ALMANACOK) == 0 ) almStatus="OK";
		else almStatus="Incomplete";
		return almStatus;
	}

	public static String statusCode(TSIPPacket pkt) {

      int code = pkt.getDataVal(12);

		String[] statusMsg = {		"Doing position fixes",
											"Don't have GPS time yet",
											"",
											"PDOP too high",
											"",
											"",
											"",
											"",
											"No useable satellites",
											"1 useable satellite",
											"2 useable satellites",
											"3 useable satellites",
											"Chosen satellite unuseable"
										};

		String msg = "Invalid GPS code of 0x"+Misc.toHex(code,2);
		if( 0 <= code && code < statusMsg.length ) {
			msg = statusMsg[code];
		}
		return msg;
	}

   public static boolean statusCheck(TSIPPacket pkt) {
      // Same pass set as the code table: 0, or 9 to 11 for one to three usable satellites.
      switch( pkt.getDataVal(12) ) {
         case 0x00:
         case 0x09:
         case 0x0a:
         case 0x0b:
            return true;

         default:
            return false;
      }
   }

   public static String getStatusStr(TSIPPacket pkt) {
      StringBuffer statusStr = new StringBuffer();

		statusStr.append("Antenna:");
		statusStr.append(antennaStatus(pkt));
		statusStr.append(", Almanac: ");
		statusStr.append(almanacStatus(pkt));
		statusStr.append(", Status:");
		statusStr.append(statusCode(pkt));

      return statusStr.toString();
   }

}
