package kmi.smarts.guilib;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import kmi.guiutil.GUI;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Upkeep of the unit's ring buffers for the OASIS data extraction: the oldest data they hold,
 * from the statistics each ring-buffer server (RBServer) keeps in &lt;RBDir&gt;/&lt;Name&gt;.cfg.
 */
public class OASISRBMaintenance
{
  /**
   * Shows and returns the time (ms since 1970, 0 for none) of the oldest data in the ring
   * buffers of the modules whose Type begins with type ("rb": every RBServer).
   */
  public long oldestData(String type)
  {
    long oldest = Long.MAX_VALUE;
    Parameters p = RuntimeParams.getSnapshot();
    for (Enumeration e = p.getTags(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      if (!key.endsWith(".Type") || !p.getValue(key, "").toLowerCase().startsWith(type.toLowerCase()))
        continue;
      String name = key.substring(0, key.length() - 5);
      ConfigFile module = new ConfigFile("config" + Misc.FILESEP + "modules" + Misc.FILESEP + name + ".cfg");
      ConfigFile stats = null;
      try
      {
        module.read();
        stats = new ConfigFile(FileUtil.fixPath(module.getValue("RBDir",
            Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP)) + name + ".cfg");
        stats.read();
      }
      catch (IOException ioe)
      {
        continue;
      }
      for (int i = 0; i < stats.getInt("SourceCount", 0); i++)
      {
        long t = stats.getLong("Src" + i + "_OldestTime", 0);
        if (t > 0 && t < oldest)
          oldest = t;
      }
    }
    if (oldest == Long.MAX_VALUE)
    {
      GUI.info("No ring buffer data found", "Oldest Data");
      return 0;
    }
    GUI.info("Oldest ring buffer data: " + new GMTCalendar(oldest).toShortString() + " UTC", "Oldest Data");
    return oldest;
  }
}
