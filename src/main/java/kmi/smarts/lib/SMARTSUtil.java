/*
 * Static helpers over the hardware configuration and runtime parameters. They scale a percentage
 * to ADC counts, test whether a channel is enabled, parse a channel list into caller-supplied
 * arrays, pick a channel Id and test device-type flags. None keep state; each call rereads the
 * shared configuration objects.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class SMARTSUtil
{
    // Convert a percent into an ADC count representation
    // prefix is the hardware.cfg keyword prefix.
    public static int percentToADCCounts(double pct, String prefix)
    {
        // Percentages outside 0..100 abort with an Error instead of being clamped.
        if ((pct > 100) || (pct < 0)) throw new Error("Invalid scale percentage.");

        // The default value is only used if the keyword is missing from hardware.cfg.

        String esc;
        esc = prefix + ".FullScaleADCCounts";
        // A default of -1 lets a missing keyword be told apart from a configured count.
        int fullScaleCounts = SMARTSModule.getHardwareConfig().getInt(esc, -1);
        if (fullScaleCounts == -1) {
            UserMsg.warning(esc + " missing in hardware.cfg, using default, " + 8388608);
            fullScaleCounts = 8388608;
        }
        // The result truncates toward zero; e.g. 50 percent of 8388608 counts gives 4194304.
        return (int) (pct / 100 * fullScaleCounts);
    }

    public static boolean isChEnabled(String prefix, int chno)
    {
        // Builds "prefix.chN.Enabled", or "chN.Enabled" when prefix is null; a channel with no
        // such keyword counts as enabled.
        StringBuffer esc = new StringBuffer(16);
        if (prefix != null) {
            esc.append(prefix);
            esc.append('.');
        }
        esc.append("ch");
        esc.append(chno);
        esc.append(".Enabled");

        return SMARTSModule.getHardwareConfig().getBoolean(esc.toString(), true);
    }

    // return code is the number of channels added to the arrays
    // the input list looks like "cumbre,2cerroblanco:1,1cumbre:1"
    public static int GetChanList(String sChanList, String[] sCodes, int[] iNums)
    {
        // iNums.length sets both the capacity and the highest allowed channel number; free slots
        // must hold 0 in iNums.
        int iHowMany = iNums.length;

        // A "*" list adds nothing and leaves both arrays untouched.
        if (sChanList.equals("*")) return (0);

        int iStationCount = 0;
        StringTokenizer slist = new StringTokenizer(sChanList, ", ");
        int snum = slist.countTokens();

        while (slist.hasMoreTokens()) {
            // Only "code:number" tokens are used; a token without exactly one colon, such as a
            // bare station name, is skipped.
            StringTokenizer s2 = new StringTokenizer(slist.nextToken(), ":");
            if (s2.countTokens() == 2) {
                String esc = s2.nextToken();
                int inum = Misc.atoi(s2.nextToken());
                if ((inum >= 1) && (inum <= iHowMany)) {
                    // Slots fill in order, so an existing match is met before the first free slot
                    // and is not added twice; with no free slot the pair is dropped. E.g.
                    // "abc:1,def:2,abc:1" with three zeroed slots fills two slots and returns 2.
                    for (int stndx = 0; stndx < iHowMany; stndx++) {
                        // already in the list
                        if ((sCodes[stndx] != null) && sCodes[stndx].equals(esc) && (iNums[stndx] == inum)) break;
                        if (iNums[stndx] == 0) {
                            sCodes[stndx] = esc;
                            iNums[stndx] = inum;
                            iStationCount++;
                            break;
                        }
                    }
                }
            }
        }

        return iStationCount;
    }


    public static String GetChID(String sta, int iNum, int chanNdx)
    {
        String id = null;

        // Looks up a configured Id under a key built from the template with the station and
        // channel number filled in.
        id = RuntimeParams.getParams().getValue(
                ParamsList.tokenize(
                    ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", sta),
                    "ch", iNum + ""));
         
        if (id == null) {
            // With no configured Id, the zero-based index becomes a one-based label of at least
            // two digits: 0 gives "C01", 11 gives "C12", 99 gives "C100".
            id = ((chanNdx + 1) + "");
            while (id.length() < 2) id = "0" + id;
            id = "C" + id;
        }

        return id;
    }

    public static boolean iAmAQ330()
    {
        // Each device flag reads false when its runtime parameter is absent.
        return RuntimeParams.getParams().getBoolean("Q330", false);
    }

    public static boolean iAmAnAltus()
    {
        return RuntimeParams.getParams().getBoolean("Altus", false);
    }

    public static boolean iAmARock()
    {
        return RuntimeParams.getParams().getBoolean("Rock", false);
    }
    public static boolean iAmARock2()
    {
        return RuntimeParams.getParams().getBoolean("Rock2", false);
    }

    public static boolean iAmAnEtna2()
    {
        return RuntimeParams.getParams().getBoolean("Etna2", false);
    }

    public static boolean iAmAnICOBI3()
    {
        return RuntimeParams.getParams().getBoolean("iCOBI3", false);
    }

    public static boolean iAmAPebble()
    {
        return RuntimeParams.getParams().getBoolean("Pebble", false);
    }

    public static boolean iAmATSA()
    {
        return RuntimeParams.getParams().getBoolean("TSA", false);
    }

    public static boolean iAmAniCOBI()
    {
        // Needs the TSA flag and a TSATYPE of exactly "iCOBI"; a missing TSATYPE compares as empty
        // and gives false.
        if (iAmATSA()) {
            return RuntimeParams.getParams().getValue("TSATYPE", "").equals("iCOBI");
        }
        return false;
    }

    public static boolean iAmAniDAS()
    {
        if (iAmATSA()) {
            return RuntimeParams.getParams().getValue("TSATYPE", "").equals("iDAS");
        }
        return false;
    }

    public static boolean iAmAFireFly()
    {
        return RuntimeParams.getParams().getBoolean("FireFly", false);
    }

    public static boolean iAmARockOrTSA()
    {
        return iAmARock() || iAmATSA();
    }

    public static boolean iAmARockOrEtna2()
    {
        return iAmARock() || iAmAnEtna2();
    }

    public static boolean iAmARockOrEtna2OrPebble()
    {
        return iAmARock() || iAmAnEtna2() || iAmAPebble();
    }

    public static boolean iAmARockOrTSAOrEtna2()
    {
        return iAmARock() || iAmATSA() || iAmAnEtna2();
    }

    public static boolean iAmARockOrTSAOrEtna2OrPebble()
    {
        return iAmARock() || iAmATSA() || iAmAnEtna2() || iAmAPebble();
    }
}
