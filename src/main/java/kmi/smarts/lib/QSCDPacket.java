/*
 * Wraps one fixed 120-byte QSCD packet buffer and gives typed access to each field at a fixed byte
 * offset, using ByteUtil to pack and unpack ints and floats. Each packet owns its buffer, filled
 * with zeros or copied from a received array. The static CRC mode is shared by every packet and
 * picks which checksum setCRC, calcCRC and checkCRC use. A sender sets the fields and then calls
 * setCRC last. A receiver wraps the bytes and calls checkCRC before trusting the values. toString
 * and outHex render the buffer for logs and debugging.
 */
package kmi.smarts.lib;

import java.util.zip.CRC32;

import kmi.q330.Q330CRC;
import kmi.tools.ByteUtil;
import kmi.tools.Misc;

/**
 * QSCD Packet
 * <p>
 * This object will manipulate a QSCD packet buffer.
 * <p>
 * All access to the packet buffer is provided through this class.
 */
public class QSCDPacket {

/*

The following table summarizes the packet format.
The packet size is 120 bytes.


                     QSCD Packet


1. 4        PKT_CRC                     - CRC

2. 1        PKT_QUALITY                 - Quality flags 
                                           See FLAGS_ constants below
                                           
3. 1        PKT_DATATYPE                - Data Type flags
                                           See DATATYPE_ constants below
                                           
4. 1        PKT_UNUSED1                 - Unused (reserved)

5. 5        PKT_STATIONCODE             - Station code
                                           Up to 5 chars, null padded
                                           
6. 4        PKT_DATATIME                - data time
                                           4-byte int value
                                           
7. 4        PKT_UD_WIN_MINIMUM          - float Up/Down
8. 4        PKT_UD_WIN_MAXIMUM          - float Up/Down
9. 4        PKT_UD_WIN_AVERAGE          - float Up/Down
                                           Windowed min/max/avg 

10. 4        PKT_NS_WIN_MINIMUM           - float North/South
11. 4        PKT_NS_WIN_MAXIMUM           - float North/South
12. 4        PKT_NS_WIN_AVERAGE           - float North/South
                                           Windowed min/max/avg

13. 4        PKT_EW_WIN_MINIMUM           - float East/West
14. 4        PKT_EW_WIN_MAXIMUM           - float East/West
15. 4        PKT_EW_WIN_AVERAGE           - float East/West
                                           Windowed min/max/avg


16. 4        PKT_UD_TRUE_MINIMUM          - float Up/Down
17. 4        PKT_UD_TRUE_MAXIMUM          - float Up/Down

18. 4        PKT_NS_TRUE_MINIMUM           - float North/South
19. 4        PKT_NS_TRUE_MAXIMUM           - float North/South

20. 4        PKT_EW_TRUE_MINIMUM           - float East/West
21. 4        PKT_EW_TRUE_MAXIMUM           - float East/West

22. 4        PKT_UD_MAXIMUM                - float Up/Down
23. 4        PKT_NS_MAXIMUM                - float North/South
24. 4        PKT_EW_MAXIMUM                - float East/West

25. 4        PKT_HORIZONTAL_PGA           - float Horizontal PGA
26. 4        PKT_TOTAL_PGA                - float Total PGA

27. 4        PKT_UD_SI                    - float Up/Down
28. 4        PKT_EW_SI                    - float East/West
29. 4        PKT_NS_SI                    - float North/South
30. 4        PKT_HORIZONTAL_SI            - float Horizontal


31. 4        PKT_CORRELATION              - float correlation

32. 1        PKT_CHANNEL_CODE_1           - Param channel code 1
33. 1        PKT_CHANNEL_CODE_2           - Param channel code 2

34. 2        PKT_LOCATIONCODE   - Location code, Null padded.

                     Total bytes for packet = 120 bytes
                                            
*/

  private static final int PACKET_SIZE            =120;
  /**
   * The CRC fills bytes 0-3 and is left out of the checksummed region, which starts at
   * PKT_QUALITY, so storing the CRC does not change its own input.
   */
  private static final int PKT_CRC                =0;
  private static final int PKT_QUALITY            =4;
  private static final int PKT_DATATYPE           =5;
  private static final int PKT_UNUSED1            =6;
  /**
   * The station code takes bytes 7-11, five bytes ending just before the 4-byte time at offset 12.
   */
  private static final int PKT_STATIONCODE        =7;
  private static final int PKT_DATATIME           =12;
  /**
   * From here the float fields follow one another in 4-byte steps, from offset 16 through the
   * correlation at 112.
   */
  private static final int PKT_UD_WIN_MINIMUM     =16;
  private static final int PKT_UD_WIN_MAXIMUM     =20;
  private static final int PKT_UD_WIN_AVERAGE     =24;
  private static final int PKT_NS_WIN_MINIMUM     =28;
  private static final int PKT_NS_WIN_MAXIMUM     =32;
  private static final int PKT_NS_WIN_AVERAGE     =36;
  private static final int PKT_EW_WIN_MINIMUM     =40;
  private static final int PKT_EW_WIN_MAXIMUM     =44;
  private static final int PKT_EW_WIN_AVERAGE     =48;
  private static final int PKT_UD_TRUE_MINIMUM    =52;
  private static final int PKT_UD_TRUE_MAXIMUM    =56;
  private static final int PKT_NS_TRUE_MINIMUM    =60;
  private static final int PKT_NS_TRUE_MAXIMUM    =64;
  private static final int PKT_EW_TRUE_MINIMUM    =68;
  private static final int PKT_EW_TRUE_MAXIMUM    =72;
  private static final int PKT_UD_MAXIMUM         =76;
  private static final int PKT_NS_MAXIMUM         =80;
  private static final int PKT_EW_MAXIMUM         =84;
  private static final int PKT_HORIZONTAL_PGA     =88;
  private static final int PKT_TOTAL_PGA          =92;
  private static final int PKT_UD_SI              =96;
  private static final int PKT_EW_SI              =100;
  private static final int PKT_NS_SI              =104;
  private static final int PKT_HORIZONTAL_SI      =108;
  private static final int PKT_CORRELATION        =112;
  /**
   * The two channel codes are single bytes at 116 and 117, and the location code fills bytes
   * 118-119, which ends exactly at PACKET_SIZE.
   */
  private static final int PKT_CHANNEL_CODE_1     =116;
  private static final int PKT_CHANNEL_CODE_2     =117;
  private static final int PKT_LOCATIONCODE       =118;
  
  
  // Field values/flags
  public static final int  FLAGS_TIMEBAD          =1;                                             
  /**
   * setQualityFlags stores the quality byte whole, so a packet carries one of these values rather
   * than a sum of them.
   */
  public static final int  FLAGS_STARTUP          =2;
  public static final int  FLAGS_SPIKE            =3;
  public static final int  FLAGS_CALIBRATE        =4;
  /**
   * The data type values are distinct single bits and are combined by setDataTypeFlags with OR.
   * For example, WMMA and TPGA together give 1 | 16 = 17.
   */
  public static final int  DATATYPE_WMMA          =1;
  public static final int  DATATYPE_TMM           =2;
  public static final int  DATATYPE_MEC           =4;
  public static final int  DATATYPE_HPGA          =8; 
  public static final int  DATATYPE_TPGA          =16;  
  public static final int  DATATYPE_SI            =32; 
  public static final int  DATATYPE_CORR          =64;   
  public static final int  MIN_GOOD_CLOCKQUAL     =90;
  
  /**
   * Packet storage
   */
  byte[] _pkt = new byte[PACKET_SIZE];
  
  /**
   * CRC method
   */
  static boolean _crcMode = false;
  
  /**
   * A new packet starts all zero. That makes the string fields read as empty, clears the
   * OR-accumulated type flags, and gives the null padding that limitedStringCopy relies on.
   */
  public QSCDPacket() {
    for (int i = 0; i < PACKET_SIZE; i++) {
      _pkt[i] = (byte) 0;
    }
  }
  
  /**
   * Copies the first 120 bytes, so later changes to the caller's array do not reach this packet. A
   * source shorter than 120 bytes throws ArrayIndexOutOfBoundsException.
   */
  public QSCDPacket(byte[] pkt) {
    for (int i = 0; i < PACKET_SIZE; i++) {
      _pkt[i] = pkt[i];
    }
  }


  /**
   * For CRC checks: crcMode(true)  - use the Q330 CRC
   *                 crcMode(false) - use CRC32
   *                 Default is to use CRC32
   */
  public static void crcMode(boolean useQ330CRC) {
    // This field is static, so the setting applies to all packets at once. The writer and the
    // reader must use the same mode, or checkCRC fails on unchanged packets.
    _crcMode = useQ330CRC;
  }


  /**
   * Returns the live internal array, not a copy. Writes through it change this packet and can
   * invalidate a CRC that was stored earlier.
   */
  public byte[] getPkt() {
    return _pkt;
  }


  public static int getPktSize() {
    return PACKET_SIZE;
  }


  public void setTime(int dataTime) {
    ByteUtil.stuffInt(dataTime, _pkt, PKT_DATATIME);
  }


  public int getTime() {
    return ByteUtil.toInt4(_pkt, PKT_DATATIME);
  }

    
  public void setQualityFlags(int flags) {
    // Replaces the whole quality byte and keeps only the low 8 bits of the argument.
    _pkt[PKT_QUALITY] = (byte)flags;
  }


  public int getQualityFlags() {
    return ByteUtil.toInt1(_pkt, PKT_QUALITY);
  }


  public void setDataTypeFlags(int flags) {
    // ORs the bits into the existing byte, so calls accumulate: DATATYPE_WMMA and then
    // DATATYPE_HPGA leave 9. This method can never clear a bit.
    _pkt[PKT_DATATYPE] |= (byte)flags;
  }


  public int getDataTypeFlags() {
    return ByteUtil.toInt1(_pkt, PKT_DATATYPE);
  }


  public void setStationCode(String stationCode) {
    // Writes at most 5 bytes and never writes padding. Putting "AB" over a stored "ABCDE" gives
    // "ABCDE", so each name field should be set only once on a zeroed packet.
    limitedStringCopy(stationCode, PKT_STATIONCODE, 5);
  }

  
  public String getStationCode() {
    return limitedStringFetch(PKT_STATIONCODE, 5);
  }


  public void setLocationCode(String locationCode) {
    // The location code is capped at 2 bytes. It gets the same overwrite behaviour as the station
    // code, because no null padding is written.
    limitedStringCopy(locationCode, PKT_LOCATIONCODE, 2);
  }

  
  public String getLocationCode() {
    return limitedStringFetch(PKT_LOCATIONCODE, 2);
  }


  public void setUDWinMin(double adj) {
    // Each setter of this kind narrows the double to a 4-byte float, so the getter returns the
    // float precision only. For example, 0.1 comes back as about 0.10000000149.
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_UD_WIN_MINIMUM);
  }


  public double getUDWinMin() {
    return ByteUtil.toFloat4(_pkt, PKT_UD_WIN_MINIMUM);
  }


  public void setUDWinMax(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_UD_WIN_MAXIMUM);
  }


  public double getUDWinMax() {
    return ByteUtil.toFloat4(_pkt, PKT_UD_WIN_MAXIMUM);
  }


  public void setUDWinMean(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_UD_WIN_AVERAGE);
  }


  public double getUDWinMean() {
    return ByteUtil.toFloat4(_pkt, PKT_UD_WIN_AVERAGE);
  }


  public void setNSWinMin(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_NS_WIN_MINIMUM);
  }


  public double getNSWinMin() {
    return ByteUtil.toFloat4(_pkt, PKT_NS_WIN_MINIMUM);
  }


  public void setNSWinMax(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_NS_WIN_MAXIMUM);
  }


  public double getNSWinMax() {
    return ByteUtil.toFloat4(_pkt, PKT_NS_WIN_MAXIMUM);
  }


  public void setNSWinMean(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_NS_WIN_AVERAGE);
  }


  public double getNSWinMean() {
    return ByteUtil.toFloat4(_pkt, PKT_NS_WIN_AVERAGE);
  }


  public void setEWWinMin(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_EW_WIN_MINIMUM);
  }


  public double getEWWinMin() {
    return ByteUtil.toFloat4(_pkt, PKT_EW_WIN_MINIMUM);
  }


  public void setEWWinMax(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_EW_WIN_MAXIMUM);
  }


  public double getEWWinMax() {
    return ByteUtil.toFloat4(_pkt, PKT_EW_WIN_MAXIMUM);
  }


  public void setEWWinMean(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_EW_WIN_AVERAGE);
  }


  public double getEWWinMean() {
    return ByteUtil.toFloat4(_pkt, PKT_EW_WIN_AVERAGE);
  }


  public void setUDTrueMin(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_UD_TRUE_MINIMUM);
  }


  public double getUDTrueMin() {
    return ByteUtil.toFloat4(_pkt, PKT_UD_TRUE_MINIMUM);
  }


  public void setUDTrueMax(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_UD_TRUE_MAXIMUM);
  }


  public double getUDTrueMax() {
    return ByteUtil.toFloat4(_pkt, PKT_UD_TRUE_MAXIMUM);
  }


  public void setNSTrueMin(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_NS_TRUE_MINIMUM);
  }


  public double getNSTrueMin() {
    return ByteUtil.toFloat4(_pkt, PKT_NS_TRUE_MINIMUM);
  }


  public void setNSTrueMax(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_NS_TRUE_MAXIMUM);
  }


  public double getNSTrueMax() {
    return ByteUtil.toFloat4(_pkt, PKT_NS_TRUE_MAXIMUM);
  }


  public void setEWTrueMin(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_EW_TRUE_MINIMUM);
  }


  public double getEWTrueMin() {
    return ByteUtil.toFloat4(_pkt, PKT_EW_TRUE_MINIMUM);
  }


  public void setEWTrueMax(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_EW_TRUE_MAXIMUM);
  }


  public double getEWTrueMax() {
    return ByteUtil.toFloat4(_pkt, PKT_EW_TRUE_MAXIMUM);
  }


  public void setUDMEC(double adj) {
    // The MEC accessors read and write the UD/NS/EW_MAXIMUM slots at offsets 76, 80 and 84.
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_UD_MAXIMUM);
  }


  public double getUDMEC() {
    return ByteUtil.toFloat4(_pkt, PKT_UD_MAXIMUM);
  }


  public void setNSMEC(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_NS_MAXIMUM);
  }


  public double getNSMEC() {
    return ByteUtil.toFloat4(_pkt, PKT_NS_MAXIMUM);
  }


  public void setEWMEC(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_EW_MAXIMUM);
  }


  public double getEWMEC() {
    return ByteUtil.toFloat4(_pkt, PKT_EW_MAXIMUM);
  }


  public void setHorizontalPGA(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_HORIZONTAL_PGA);
  }


  public double getHorizontalPGA() {
    return ByteUtil.toFloat4(_pkt, PKT_HORIZONTAL_PGA);
  }


  public void setTotalPGA(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_TOTAL_PGA);
  }


  public double getTotalPGA() {
    return ByteUtil.toFloat4(_pkt, PKT_TOTAL_PGA);
  }


  public void setCorrelation(double adj) {
    ByteUtil.stuffFloat((float)adj, _pkt, PKT_CORRELATION);
  }


  public double getCorrelation() {
    return ByteUtil.toFloat4(_pkt, PKT_CORRELATION);
  }


  public void setChannelCode1(int channelCode) {
    _pkt[PKT_CHANNEL_CODE_1] = (byte)channelCode;
  }

  
  public int getChannelCode1() {
    return ByteUtil.toInt1(_pkt, PKT_CHANNEL_CODE_1);
  }


  public void setChannelCode2(int channelCode) {
    _pkt[PKT_CHANNEL_CODE_2] = (byte)channelCode;
  }

  
  public int getChannelCode2() {
    return ByteUtil.toInt1(_pkt, PKT_CHANNEL_CODE_2);
  }


  public void setCRC() {
    if (_crcMode) {
      // Setting the CRC must be the last step after all field writes, because it covers every byte
      // from the quality flag onward. It uses the same arguments as calcCRC.
      ByteUtil.stuffInt(Q330CRC.calc(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1), 
			_pkt, PKT_CRC);
    } else {
      CRC32 crc = new CRC32();
      crc.reset();
      // CRC32.update takes an offset and a length, so offset 4 with length 116 covers bytes 4-119:
      // everything after the stored CRC, through the location code.
      crc.update(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1);
      // CRC32 returns a long between 0 and 2^32-1. The int cast keeps the low 32 bits, so
      // checksums above Integer.MAX_VALUE are stored as negative ints. checkCRC compares the same
      // cast value.
      ByteUtil.stuffInt((int)crc.getValue(), _pkt, PKT_CRC);
    }
  }


  public int getCRC() {
    return ByteUtil.toInt4(_pkt, PKT_CRC);
  }


  /**
   * Computes the checksum without storing it. It must mirror setCRC exactly, or checkCRC would
   * reject packets that setCRC produced.
   */
  public int calcCRC() {
    if (_crcMode) {
      return Q330CRC.calc(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1);
    } else {
      CRC32 crc = new CRC32();
      crc.reset();
      crc.update(_pkt, PKT_QUALITY, PKT_CHANNEL_CODE_1);
      return (int)crc.getValue();
    }
  }


  public boolean checkCRC() {
    // Fails if any byte from 4 to 119 changed after setCRC, or if the current static mode differs
    // from the one the writer used.
    if (calcCRC() == ByteUtil.toInt4(_pkt, PKT_CRC)) {
      return true;
    }
    return false;
  }


  // PRIVATE FUNCTIONS

  private void limitedStringCopy(String fromStr,  int offset, int maxLen) {
    // getBytes uses the platform default charset. The copy length is taken from the character
    // count, which matches the byte count only for single-byte characters.
    byte[] fromChr = fromStr.getBytes();
    int len = fromStr.length();
    if (len > maxLen) {
      len = maxLen;
    }
    for (int i = 0; i < len; i++) {
      _pkt[offset + i] = fromChr[i];
    }
  }

  /**
   * Reads up to maxLen bytes and stops at the first zero. For "AB" followed by zeros it returns
   * "AB". When all five station bytes are nonzero it returns five characters, with no terminator
   * needed.
   */
  private String limitedStringFetch(int offset, int maxLen) {
    int len = 0;
    for (int i = 0; i < maxLen; i++) {
      if (_pkt[offset + i] != 0) {
        len++;
      } else {
        break;
      }
    }
    // Decodes with the platform default charset, which mirrors the getBytes call in
    // limitedStringCopy.
    return new String(_pkt, offset, len);
  }


  /**
   * Convert the packet to the textual string representation.
   *
   * @return   The String value
   */
  public String toString() {
    // Builds one pipe-separated record framed by start and end tags. The time appears as a decimal
    // and as 8-digit hex, and the flags and channel codes appear as 2-digit hex. Floats are
    // rounded to 4 places, and the SI fields are not included.
    StringBuffer output = new StringBuffer(128);
    output.append("|#QSCDPkt|");

    output.append("Time=");
    output.append(getTime());
    output.append("(");
    output.append(Misc.toHex(getTime(), 8));
    output.append("}");
        
    output.append("|");
    output.append("Qual=");
    output.append(Misc.toHex(getQualityFlags(), 2));

    output.append("|");
    output.append("Type=");
    output.append(Misc.toHex(getDataTypeFlags(), 2));
    
    output.append("|");
    output.append("STN=");
    output.append(getStationCode());
    
    output.append("|");
    output.append("Loc=");
    output.append(getLocationCode());
    
    output.append("|");
    output.append("ZWm=");
    output.append(Misc.places(getUDWinMin(), 4));

    output.append("|");
    output.append("ZWM=");
    output.append(Misc.places(getUDWinMax(), 4));

    output.append("|");
    output.append("ZWA=");
    output.append(Misc.places(getUDWinMean(), 4));

    output.append("|");
    output.append("NWm=");
    output.append(Misc.places(getNSWinMin(), 4));

    output.append("|");
    output.append("NWM=");
    output.append(Misc.places(getNSWinMax(), 4));

    output.append("|");
    output.append("NWA=");
    output.append(Misc.places(getNSWinMean(), 4));

    output.append("|");
    output.append("EWm=");
    output.append(Misc.places(getEWWinMin(), 4));

    output.append("|");
    output.append("EWM=");
    output.append(Misc.places(getEWWinMax(), 4));

    output.append("|");
    output.append("EWA=");
    output.append(Misc.places(getEWWinMean(), 4));

    output.append("|");
    output.append("ZTm=");
    output.append(Misc.places(getUDTrueMin(), 4));

    output.append("|");
    output.append("ZTM=");
    output.append(Misc.places(getUDTrueMax(), 4));

    output.append("|");
    output.append("NTm=");
    output.append(Misc.places(getNSTrueMin(), 4));

    output.append("|");
    output.append("NTM=");
    output.append(Misc.places(getNSTrueMax(), 4));

    output.append("|");
    output.append("ETm=");
    output.append(Misc.places(getEWTrueMin(), 4));

    output.append("|");
    output.append("ETM=");
    output.append(Misc.places(getEWTrueMax(), 4));

    output.append("|");
    output.append("ZM=");
    output.append(Misc.places(getUDMEC(), 4));

    output.append("|");
    output.append("NM=");
    output.append(Misc.places(getNSMEC(), 4));

    output.append("|");
    output.append("EM=");
    output.append(Misc.places(getEWMEC(), 4));

    output.append("|");
    output.append("HPGA=");
    output.append(Misc.places(getHorizontalPGA(), 4));

    output.append("|");
    output.append("TPGA=");
    output.append(Misc.places(getTotalPGA(), 4));

    output.append("|");
    output.append("Corr=");
    output.append(Misc.places(getCorrelation(), 4));

    output.append("|");
    output.append("CC1=");
    output.append(Misc.toHex(getChannelCode1(), 2));

    output.append("|");
    output.append("CC2=");
    output.append(Misc.toHex(getChannelCode2(), 2));

    output.append("|#/QSCDPkt|");
    return output.toString();
  }

  /*
   * Dump the hex bytes of the packet
   */
  // Debugging routine
  public void outHex() {
      // Prints each byte as 2 hex digits with no separator and starts a new line after every 20th
      // byte, so the 120 bytes print as 6 lines of 40 characters.
      for (int i = 0; i < PACKET_SIZE; i++) {
        System.out.print(Misc.toHex(_pkt[i], 2));
        if ((i % 20) == 19) System.out.println("");
      }
  }
}
