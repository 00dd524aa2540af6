package kmi.smarts.lib;

import java.util.Vector;

/**
 * The configuration entries that a module type adds to one configuration file (smarts.cfg,
 * hardware.cfg or its own module .cfg), as listed in the module descriptor file by "SMARTS=",
 * "Hardware=" and "Config=" lines. Each line holds one entry, its fields separated by '|':
 * <pre>
 *   Param|Type|Default|Low|High|Flags|Title|Help|Limits
 * </pre>
 * Param may hold $tokens$ (e.g. "$sta$.ch$ch$.Gain"); Type is int, double, string, bool, choice,
 * mapping, chgroup, bdgroup or bddouble; for choice and mapping, Low holds the '~'-separated
 * choices; Flags are letters (C per digitizer channel, P per physical channel, F fixed to the
 * default, M must be set by hand, T internal, ...); Limits lists "*abbrev" of the modules the
 * entry needs. Only Param and Type are required.
 */
public class SMARTSExtendedCfg
{
    private static final int PARAM = 0, TYPE = 1, DEFAULT = 2, LOW = 3, HIGH = 4, FLAGS = 5,
        TITLE = 6, HELP = 7, LIMITS = 8, NFIELDS = 9;

    private Vector<String[]> _entries = new Vector<String[]>();

    /**
     * Adds the entry of one descriptor line.
     *
     * @return false if the line is malformed.
     */
    public boolean entry(String line)
    {
        String[] fields = new String[NFIELDS];
        int n = 0;
        int start = 0;
        while (n < NFIELDS) {
            int end = line.indexOf('|', start);
            if (end < 0 || n == NFIELDS - 1) {
                end = line.length();
            }
            fields[n++] = line.substring(start, end).trim();
            if (end >= line.length()) {
                break;
            }
            start = end + 1;
        }
        if (n < 2 || fields[PARAM].length() == 0 || fields[TYPE].length() == 0) {
            return false;
        }
        for (int i = n; i < NFIELDS; i++) {
            fields[i] = "";
        }
        if (fields[TITLE].length() == 0) {
            fields[TITLE] = fields[PARAM];
        }
        _entries.addElement(fields);
        return true;
    }

    public int count()
    {
        return _entries.size();
    }

    public String parm(int i)
    {
        return field(i, PARAM);
    }

    String type(int i)
    {
        return field(i, TYPE);
    }

    String def(int i)
    {
        return field(i, DEFAULT);
    }

    String low(int i)
    {
        return field(i, LOW);
    }

    String high(int i)
    {
        return field(i, HIGH);
    }

    String flags(int i)
    {
        return field(i, FLAGS);
    }

    String title(int i)
    {
        return field(i, TITLE);
    }

    String help(int i)
    {
        return field(i, HELP);
    }

    String limits(int i)
    {
        return field(i, LIMITS);
    }

    /**
     * @return the number of entries before the first internal ('T') one.
     */
    int editableCount()
    {
        int i = 0;
        while (i < count() && flags(i).indexOf('T') < 0) {
            i++;
        }
        return i;
    }

    private String field(int i, int f)
    {
        return _entries.elementAt(i)[f];
    }
}
