package kmi.jsupport;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import kmi.tools.Misc;

/**
 * Facts about the computer the runtime runs on: disk space, MAC address, load. The parallel
 * port (LPT) members were direct port I/O on the maker's own boards; here they do nothing and
 * report failure, and isKMIHardware() answers false, as no such board is present.
 */
public class JSupport
{
  /** The nearest existing directory of path ("" is the working directory). */
  private static File existing(String path)
  {
    File file = new File(path).getAbsoluteFile();
    while (!file.exists() && file.getParentFile() != null)
      file = file.getParentFile();
    return file;
  }

  /** KB free for this program on the disk that holds path. */
  public static long getDiskKBAvailable(String path)
  {
    return existing(path).getUsableSpace() / 1024;
  }

  /** KB size of the disk that holds path. */
  public static long getDiskKBTotal(String path)
  {
    return existing(path).getTotalSpace() / 1024;
  }

  /**
   * The MAC address (e.g. 00:1A:2B:3C:4D:5E) of interface 0, the network interface of lowest
   * index that has one, when zeroIfce; else of the first such interface that is up, if any.
   * "Unknown" when there is none.
   */
  public static String getMACAddr(boolean zeroIfce)
  {
    byte[] mac = null;
    try
    {
      ArrayList<NetworkInterface> ifs = new ArrayList<NetworkInterface>();
      for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); )
        ifs.add(e.nextElement());
      Collections.sort(ifs, Comparator.comparingInt(NetworkInterface::getIndex));
      for (NetworkInterface ni : ifs)
      {
        byte[] addr = ni.getHardwareAddress();
        if (addr == null || addr.length != 6 || ni.isLoopback())
          continue;
        if (mac == null)
          mac = addr;
        if (zeroIfce)
          break;
        if (ni.isUp())
        {
          mac = addr;
          break;
        }
      }
    }
    catch (Exception e)
    {
      // no interfaces to be had
    }
    if (mac == null)
      return "Unknown";
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < mac.length; i++)
      sb.append(i > 0 ? ":" : "").append(Misc.toHex(mac[i], 2));
    return sb.toString();
  }

  /** Whether this is one of the maker's own boards: never, here. */
  public static boolean isKMIHardware()
  {
    return false;
  }

  /** The system load average of the last minute, e.g. "0.57"; null when unknown. */
  public static String getCPULoad()
  {
    double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
    return load < 0 ? null : Misc.places(load, 2);
  }

  /** Asks for access to I/O ports: refused. */
  public static boolean ioPerm(int addr, int n, boolean on)
  {
    return false;
  }

  /** Reads an I/O port: -1, no port. */
  public static int inB(int addr)
  {
    return -1;
  }

  /** Writes an I/O port: nothing is written. */
  public static void outB(int value, int addr)
  {
  }
}
