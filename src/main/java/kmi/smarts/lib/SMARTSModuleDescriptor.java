package kmi.smarts.lib;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The module descriptions read from the module descriptor files (modules.cfg and
 * mergedcustmodules.cfg): for each module type its category, description, help, what it
 * publishes and may subscribe to, the configuration entries it adds (list 0: smarts.cfg, 1:
 * hardware.cfg, 2: its own module .cfg), its use limits, and how often the layout uses it.
 * A subscription candidate is "CATEGORY_Name" (any module of that category publishing Name) or a
 * plain topic name (category "*").
 */
public class SMARTSModuleDescriptor
{
    private static class Descr
    {
        String type, category, descr, help, abbrev, pluginFiles;
        Vector<String> pubs = new Vector<String>();
        Vector<String> candCategories = new Vector<String>();
        Vector<String> candTypes = new Vector<String>();
        SMARTSExtendedCfg[] ext = new SMARTSExtendedCfg[3];
        int maxUses, minUses, instances;
    }

    private Vector<Descr> _descrs = new Vector<Descr>();

    public void init()
    {
        _descrs.removeAllElements();
    }

    public void entry(String type, String category, String descr, String help, String publishes,
        String subscribes, SMARTSExtendedCfg sysCfg, SMARTSExtendedCfg hardCfg,
        SMARTSExtendedCfg modCfg, int maxUses, int minUses, String abbrev, String pluginFiles)
    {
        Descr d = new Descr();
        d.type = type;
        d.category = category;
        d.descr = descr;
        d.help = help;
        d.abbrev = abbrev;
        d.pluginFiles = pluginFiles;
        StringTokenizer st = new StringTokenizer(publishes);
        while (st.hasMoreTokens()) {
            d.pubs.addElement(st.nextToken());
        }
        st = new StringTokenizer(subscribes);
        while (st.hasMoreTokens()) {
            String cand = st.nextToken();
            int pos = cand.lastIndexOf('_');
            d.candCategories.addElement(pos < 0 ? "*" : cand.substring(0, pos));
            d.candTypes.addElement(cand.substring(pos + 1));
        }
        d.ext[0] = sysCfg == null ? new SMARTSExtendedCfg() : sysCfg;
        d.ext[1] = hardCfg == null ? new SMARTSExtendedCfg() : hardCfg;
        d.ext[2] = modCfg == null ? new SMARTSExtendedCfg() : modCfg;
        d.maxUses = maxUses;
        d.minUses = minUses;
        _descrs.addElement(d);
    }

    public int count()
    {
        return _descrs.size();
    }

    private Descr get(int i)
    {
        return _descrs.elementAt(i);
    }

    public String type(int i)
    {
        return get(i).type;
    }

    public String category(int i)
    {
        return get(i).category;
    }

    public String descr(int i)
    {
        return get(i).descr;
    }

    public String help(int i)
    {
        return get(i).help;
    }

    public String abbrev(int i)
    {
        return get(i).abbrev;
    }

    /**
     * @return the plug-in layout files the module brings: groups separated by '~', each
     *   "name|line|line|...".
     */
    public String pluginfiles(int i)
    {
        return get(i).pluginFiles;
    }

    public int pubsCount(int i)
    {
        return get(i).pubs.size();
    }

    public String pubsSelect(int i, int p)
    {
        return get(i).pubs.elementAt(p);
    }

    public int candCount(int i)
    {
        return get(i).candTypes.size();
    }

    public String candCategory(int i, int k)
    {
        return get(i).candCategories.elementAt(k);
    }

    public String candType(int i, int k)
    {
        return get(i).candTypes.elementAt(k);
    }

    /**
     * @return the maximum number of uses in a layout, or -1 for no limit.
     */
    public int getMaxUses(int i)
    {
        return get(i).maxUses;
    }

    public int instanceCount(int i)
    {
        return get(i).instances;
    }

    /**
     * Counts delta more (or fewer) uses of the module type in the layout.
     */
    public void adjustInstance(int i, int delta)
    {
        if (i >= 0) {
            get(i).instances += delta;
        }
    }

    /**
     * @return true if delta more (or fewer) uses stay within the type's use limits.
     */
    public boolean checkBeforeAdjust(int i, int delta)
    {
        Descr d = get(i);
        int n = d.instances + delta;
        return n >= 0 && (d.maxUses < 0 || n <= d.maxUses) && (delta >= 0 || d.minUses < 0 || n >= d.minUses);
    }

    public boolean checkMaxUsage(int i)
    {
        return get(i).maxUses < 0 || get(i).instances <= get(i).maxUses;
    }

    public boolean checkMinUsage(int i)
    {
        return get(i).minUses < 0 || get(i).instances >= get(i).minUses;
    }

    /**
     * @param list  0: smarts.cfg, 1: hardware.cfg, 2: module .cfg entries.
     */
    public SMARTSExtendedCfg extendedList(int list, int i)
    {
        return get(i).ext[list];
    }

    public int extCfgCount(int list, int i)
    {
        return extendedList(list, i).count();
    }

    /**
     * @return the number of entries a user may edit: those before the first internal one.
     */
    public int extEditableCfgCount(int list, int i)
    {
        return extendedList(list, i).editableCount();
    }

    public String extParam(int list, int i, int m)
    {
        return extendedList(list, i).parm(m);
    }

    public String extType(int list, int i, int m)
    {
        return extendedList(list, i).type(m);
    }

    public String extDefault(int list, int i, int m)
    {
        return extendedList(list, i).def(m);
    }

    public String extLowRange(int list, int i, int m)
    {
        return extendedList(list, i).low(m);
    }

    public String extHighRange(int list, int i, int m)
    {
        return extendedList(list, i).high(m);
    }

    public String extFlags(int list, int i, int m)
    {
        return extendedList(list, i).flags(m);
    }

    public String extTitle(int list, int i, int m)
    {
        return extendedList(list, i).title(m);
    }

    public String extHelp(int list, int i, int m)
    {
        return extendedList(list, i).help(m);
    }

    public String extLimits(int list, int i, int m)
    {
        return extendedList(list, i).limits(m);
    }
}
