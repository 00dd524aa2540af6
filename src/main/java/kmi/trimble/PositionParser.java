package kmi.trimble;

/**
 * Reads the single-precision position fix 0x4A: latitude and longitude (radians) and altitude
 * (metres) as floats at data bytes 0, 4 and 8.
 */
public class PositionParser {
   public static boolean verify(TSIPPacket pkt) {
      return pkt.getId() == 0x4a;
   }

   /**
    * @return latitude in degrees, north positive
    */
   public static float getLatitude(TSIPPacket pkt) {
      return (float)Math.toDegrees(pkt.getFloat(0));
   }

   /**
    * @return longitude in degrees, east positive
    */
   public static float getLongitude(TSIPPacket pkt) {
      return (float)Math.toDegrees(pkt.getFloat(4));
   }

   /**
    * @return altitude in whole metres
    */
   public static int getAltitude(TSIPPacket pkt) {
      return Math.round(pkt.getFloat(8));
   }
}
