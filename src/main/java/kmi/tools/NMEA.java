package kmi.tools;

/** NMEA 0183 sentences built from values. */
public class NMEA
{
  /**
   * A $GPRMC sentence with its checksum that carries only a valid UTC time and date (no position).
   */
  public static String GPMRCStr(int hour, int min, int sec, int day, int month, int year)
  {
    String body = String.format("GPRMC,%02d%02d%02d,A,,,,,,,%02d%02d%02d,,", hour, min, sec, day, month, year % 100);
    int cs = 0;
    for (int i = 0; i < body.length(); i++)
      cs ^= body.charAt(i);
    return "$" + body + "*" + Misc.toHex(cs, 2);
  }
}
