package kmi.tools;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/** Small static helpers: sleeping, lenient number parsing and formatting, host facts. */
public class Misc
{
  public static final String FILESEP = System.getProperty("file.separator");
  public static final String EOL     = System.getProperty("line.separator");

  /** Sleeps the whole time, even when interrupted (the interrupt is kept). */
  public static void sleep(long ms)
  {
    long    end         = System.currentTimeMillis() + ms;
    boolean interrupted = false;

    for (long left = ms; left > 0; left = end - System.currentTimeMillis())
    {
      try
      {
        Thread.sleep(left);
      }
      catch (InterruptedException ie)
      {
        interrupted = true;
      }
    }
    if (interrupted)
      Thread.currentThread().interrupt();
  }

  /** Sleeps until the next multiple of ms on the clock. */
  public static void absoluteSleep(int ms)
  {
    sleep(ms - System.currentTimeMillis() % ms);
  }

  /** Sleeps until the clock reads time (ms since 1970). */
  public static void waitUntil(long time)
  {
    sleep(time - System.currentTimeMillis());
  }

  /** The leading number of str (sign, digits, and with fraction also '.', exponent); "" when none. */
  private static String leadingNumber(String str, boolean fraction)
  {
    if (str == null)
      return "";
    str = str.trim();
    int i = 0, n = str.length();
    if (i < n && (str.charAt(i) == '-' || str.charAt(i) == '+'))
      i++;
    while (i < n && Character.isDigit(str.charAt(i)))
      i++;
    if (fraction)
    {
      if (i < n && str.charAt(i) == '.')
        for (i++; i < n && Character.isDigit(str.charAt(i)); )
          i++;
      if (i + 1 < n && (str.charAt(i) == 'e' || str.charAt(i) == 'E'))
      {
        int j = i + 1;
        if (j < n && (str.charAt(j) == '-' || str.charAt(j) == '+'))
          j++;
        if (j < n && Character.isDigit(str.charAt(j)))
        {
          while (j < n && Character.isDigit(str.charAt(j)))
            j++;
          i = j;
        }
      }
    }
    return str.substring(0, i);
  }

  /** Lenient: the leading integer of str, 0 when there is none. */
  public static int atoi(String str)
  {
    return (int)atol(str);
  }

  public static long atol(String str)
  {
    try
    {
      return Long.parseLong(leadingNumber(str, false).replace("+", ""));
    }
    catch (NumberFormatException nfe)
    {
      return 0;
    }
  }

  /** Lenient: the leading decimal number of str, 0 when there is none. */
  public static double atod(String str)
  {
    try
    {
      return Double.parseDouble(leadingNumber(str, true));
    }
    catch (NumberFormatException nfe)
    {
      return 0;
    }
  }

  public static float atof(String str)
  {
    return (float)atod(str);
  }

  /** Lenient hex (an optional 0x prefix); 0 when there is none. */
  public static int htoi(String str)
  {
    if (str == null)
      return 0;
    str = str.trim();
    if (str.startsWith("0x") || str.startsWith("0X"))
      str = str.substring(2);
    int i = 0;
    while (i < str.length() && Character.digit(str.charAt(i), 16) >= 0)
      i++;
    return i == 0 ? 0 : (int)Long.parseLong(str.substring(0, i), 16);
  }

  /** value in decimal, zero-padded to at least minDigits. */
  public static String itoa(int value, int minDigits)
  {
    String str = Integer.toString(Math.abs(value));
    while (str.length() < minDigits)
      str = "0" + str;
    return value < 0 ? "-" + str : str;
  }

  /** The low digits hex digits of value, upper case, zero-padded. */
  public static String toHex(long value, int digits)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = digits - 1; i >= 0; i--)
      sb.append(Character.toUpperCase(Character.forDigit((int)(value >>> (4 * i)) & 0xF, 16)));
    return sb.toString();
  }

  public static String toHex(int value, int digits)
  {
    return toHex(value & 0xFFFFFFFFL, digits);
  }

  public static String toHex(byte value, int digits)
  {
    return toHex(value & 0xFFL, digits);
  }

  /** value with exactly decimals places after the point. */
  public static String places(double value, int decimals)
  {
    if (Double.isNaN(value) || Double.isInfinite(value))
      return Double.toString(value);
    return new java.math.BigDecimal(Double.toString(value)).setScale(Math.max(decimals, 0), java.math.RoundingMode.HALF_UP).toPlainString();
  }

  /** value in units of 10^-decimals, with that many places after the point: 140, 2 gives 1.40. */
  public static String places(long value, int decimals)
  {
    return java.math.BigDecimal.valueOf(value, Math.max(decimals, 0)).toPlainString();
  }

  /** value limited to -limit..limit. */
  public static int sampleClip(int value, int limit)
  {
    return Math.max(-limit, Math.min(limit, value));
  }

  public static String dateToGMTString(Date date)
  {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss 'GMT'");
    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    return fmt.format(date);
  }

  public static boolean isWindows()
  {
    return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
  }

  /**
   * This host's IPv4 address on its network interfaces: a site-local (inside) one when inside is
   * true, else a global (outside) one; the loopback address when there is none of that kind.
   */
  public static String getMyInsideIPAddress(boolean inside)
  {
    try
    {
      for (Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces(); ifs != null && ifs.hasMoreElements(); )
        for (Enumeration<InetAddress> as = ifs.nextElement().getInetAddresses(); as.hasMoreElements(); )
        {
          InetAddress a = as.nextElement();
          if (a.getAddress().length == 4 && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && a.isSiteLocalAddress() == inside)
            return a.getHostAddress();
        }
    }
    catch (Exception e)
    {
      UserMsg.debug(e);
    }
    return "127.0.0.1";
  }

  /** preferred when given, else this host's outside address, else its inside one. */
  public static String getMyOutsideIPAddress(String preferred)
  {
    if (preferred != null && preferred.length() > 0)
      return preferred;
    String addr = getMyInsideIPAddress(false);
    return addr.equals("127.0.0.1") ? getMyInsideIPAddress(true) : addr;
  }

  /** This host's address that the client at clientAddress reaches: that of the route to it; null when there is none. */
  public static String determineIPAddresstoUse(String clientAddress)
  {
    try (java.net.DatagramSocket s = new java.net.DatagramSocket())
    {
      s.connect(InetAddress.getByName(clientAddress), 9);
      return s.getLocalAddress().getHostAddress();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
