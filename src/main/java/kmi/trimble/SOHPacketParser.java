/*
 * Decodes a TSIP health report with id 0x46: data byte 0 is a status code turned into text or a
 * pass/fail, and byte 1 carries antenna fault bits. verify checks the id only, and getStatusStr
 * joins both readings into one line.
 */
package kmi.trimble;

import kmi.tools.Misc;

public class SOHPacketParser {
	public static boolean verify(TSIPPacket pkt) {
		if ( pkt.getId() != 0x46) return false;
		return true;
	}

	static final int DEVICEBITS_ANT_FAULT = 0x10;
	static final int DEVICEBITS_ANT_FAULT_TYPE = 0x20;

	public static String statusCode(TSIPPacket pkt) {

      int code = pkt.getDataVal(0);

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
		// Codes 2 and 4 to 7 give an empty string; anything past 12, such as 13, keeps the
		// invalid-code message with its hex value.
		if( 0 <= code && code < statusMsg.length ) {
			msg = statusMsg[code];
		}
		return msg;
	}

   public static boolean statusCheck(TSIPPacket pkt) {
      switch( pkt.getDataVal(0) ) {
         // Passes while doing fixes (0) or with 1 to 3 usable satellites (9 to 11); codes 8 and 12
         // fail.
         case 0x00:
         case 0x09:
         case 0x0a:
         case 0x0b:
            return true;

         default:
            return false;
      }

   }

   public static String antennaStatus(TSIPPacket pkt) {
		String status = "Unknown";
		int bits = pkt.getDataVal(1);

		if( (bits & DEVICEBITS_ANT_FAULT) == 0 ) {
         status = "OK";
      } else {
         // Once the fault bit is set these two tests are exclusive, so the result is Open or Short
         // and never Unknown.
         if( (bits & DEVICEBITS_ANT_FAULT_TYPE) == 0 ) status="Open";
         if( (bits & DEVICEBITS_ANT_FAULT_TYPE) != 0 ) status="Short";
      }
      return status;
   }

   public static String getStatusStr(TSIPPacket pkt) {
      StringBuffer statusStr = new StringBuffer();
		statusStr.append("Antenna:");
		statusStr.append(antennaStatus(pkt));
		statusStr.append(", Status:");
		statusStr.append(statusCode(pkt));
      return statusStr.toString();
   }

}
