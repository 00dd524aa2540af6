package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * The layout being edited by the configuration tools: its module entries (type, name,
 * subscriptions and module configuration), its plug-in layouts, and the symbols that
 * $tokens$ in descriptor entries are replaced with. A module's configuration is held with its
 * keys prefixed by "<name>_". A channel module is named "_<station>_<channel>_<type>".
 */
public class SMARTSLayout
{
    /** Symbols for $token$ replacement (nchannels, curchan, bdgroup, ...). */
    public Parameters _symbols = new Parameters();

    private static class Entry
    {
        String type, name;
        Vector<String> subs = new Vector<String>();
        Parameters config = new Parameters();
        boolean loaded = false;
        String sortKey;
    }

    private Vector<Entry> _entries = new Vector<Entry>();
    private Vector<String> _pluginNames = new Vector<String>();
    private Vector<Parameters> _pluginParms = new Vector<Parameters>();
    private Hashtable<String, Integer> _preSelected = new Hashtable<String, Integer>();

    public void init()
    {
        _entries.removeAllElements();
        _pluginNames.removeAllElements();
        _pluginParms.removeAllElements();
        _symbols = new Parameters();
    }

    /**
     * Adds a module entry.
     *
     * @param subs  its subscriptions, separated by spaces.
     */
    public void entry(String type, String name, String subs)
    {
        Entry e = new Entry();
        e.type = type;
        e.name = name;
        _entries.addElement(e);
        subscriptions(subs, _entries.size() - 1);
    }

    public void removeEntry(int i)
    {
        _entries.removeElementAt(i);
    }

    public int count()
    {
        return _entries.size();
    }

    private Entry get(int i)
    {
        return _entries.elementAt(i);
    }

    public String name(int i)
    {
        return get(i).name;
    }

    public void name(String name, int i)
    {
        get(i).name = name;
    }

    public String type(int i)
    {
        return get(i).type;
    }

    public void type(String type, int i)
    {
        get(i).type = type;
    }

    /**
     * Replaces the entry's subscriptions by those in subs, separated by spaces.
     */
    public void subscriptions(String subs, int i)
    {
        Vector<String> v = get(i).subs;
        v.removeAllElements();
        StringTokenizer st = new StringTokenizer(subs);
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken());
        }
    }

    public int subCount(int i)
    {
        return get(i).subs.size();
    }

    public String subSelect(int i, int j)
    {
        return get(i).subs.elementAt(j);
    }

    public void subSelect(String sub, int i, int j)
    {
        get(i).subs.setElementAt(sub, j);
    }

    /**
     * @return the station of a channel module ("_<station>_<channel>_<type>"), else the
     *   module's DigitizerId, else "".
     */
    public String station(int i)
    {
        String[] parts = channelName(i);
        if (parts != null) {
            return parts[0];
        }
        return get(i).config.getValue(name(i) + "_DigitizerId", "");
    }

    /**
     * @return the channel of a channel module, else 0.
     */
    public int channel(int i)
    {
        String[] parts = channelName(i);
        return parts == null ? 0 : Misc.atoi(parts[1]);
    }

    private String[] channelName(int i)
    {
        String name = name(i);
        if (!name.startsWith("_")) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(name, "_");
        if (st.countTokens() < 3) {
            return null;
        }
        return new String[] { st.nextToken(), st.nextToken() };
    }

    /**
     * @return the module's configuration, keys prefixed by "<name>_".
     */
    public Parameters modconfig(int i)
    {
        return get(i).config;
    }

    /**
     * Brings the module configuration of entry i up to date: on first use it reads
     * modules/<name>.cfg under cfgPath, then adds each entry of the module type's descriptor
     * that is missing (with its default; an 'F' entry is always set to its default).
     *
     * @param prefix     the prefix of the keys held (the name and '_').
     * @param outPrefix  the prefix that the returned keys get instead.
     * @return a copy of the module's configuration.
     */
    public Parameters updateModule(String cfgPath, SMARTSModuleDescriptor mdescr, int i,
        String prefix, String outPrefix)
    {
        Entry e = get(i);
        if (!e.loaded) {
            e.loaded = true;
            ConfigFile file = new ConfigFile(cfgPath + "modules" + File.separator + e.name + ".cfg");
            try {
                file.read();
                for (Enumeration en = file.getTags(); en.hasMoreElements(); ) {
                    String key = (String) en.nextElement();
                    if (e.config.getValue(prefix + key) == null) {
                        e.config.setValue(prefix + key, file.getValue(key));
                    }
                }
            } catch (IOException ex) {
                // a new module: no file yet
            }
        }
        int mi = SMARTSCfgSupport.findModule(mdescr, e.type);
        for (int m = 0; mi >= 0 && m < mdescr.extCfgCount(2, mi); m++) {
            String def = tokenReplace(mdescr.extDefault(2, mi, m), i);
            boolean fixed = mdescr.extFlags(2, mi, m).indexOf('F') >= 0;
            StringTokenizer st = new StringTokenizer(mdescr.extParam(2, mi, m), "~");
            while (st.hasMoreTokens()) {
                String key = prefix + tokenReplace(st.nextToken(), i);
                if (fixed || e.config.getValue(key) == null) {
                    e.config.setValue(key, def);
                }
            }
        }
        Parameters out = new Parameters();
        for (Enumeration en = e.config.getTags(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            if (key.startsWith(prefix)) {
                out.setValue(outPrefix + key.substring(prefix.length()), e.config.getValue(key));
            }
        }
        return out;
    }

    /**
     * Replaces each $token$ in text: for a layout entry (index >= 0) $name$, $type$, $sta$ (or
     * $digitizer$), $ch$ and the entry's own configuration values, then the symbols. A token with
     * no value stays.
     */
    public String tokenReplace(String text, int i)
    {
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            int start = text.indexOf('$', pos);
            int end = start < 0 ? -1 : text.indexOf('$', start + 1);
            if (end < 0) {
                sb.append(text.substring(pos));
                return sb.toString();
            }
            String key = text.substring(start + 1, end);
            String value = tokenValue(key, i);
            sb.append(text.substring(pos, start));
            if (value == null) {
                sb.append(text.substring(start, end));
                pos = end;
            } else {
                sb.append(value);
                pos = end + 1;
            }
        }
    }

    private String tokenValue(String key, int i)
    {
        if (i >= 0 && i < count()) {
            if (key.equals("name")) {
                return name(i);
            }
            if (key.equals("type")) {
                return type(i);
            }
            if ((key.equals("sta") || key.equals("digitizer")) && station(i).length() > 0) {
                return station(i);
            }
            if (key.equals("ch") && channel(i) > 0) {
                return "" + channel(i);
            }
            String value = get(i).config.getValue(name(i) + "_" + key);
            if (value != null) {
                return value;
            }
        }
        return _symbols.getValue(key);
    }

    /**
     * @return a key that orders entries by category, station, channel and name.
     */
    public String sortableLayoutName(SMARTSModuleDescriptor mdescr, int i)
    {
        int mi = SMARTSCfgSupport.findModule(mdescr, type(i));
        String category = mi < 0 ? "" : mdescr.category(mi);
        return category + "|" + station(i) + "|" + Misc.itoa(channel(i), 4) + "|" + name(i);
    }

    /**
     * Sorts the entries by sortableLayoutName.
     */
    public void nameSort(SMARTSModuleDescriptor mdescr)
    {
        for (int i = 0; i < count(); i++) {
            get(i).sortKey = sortableLayoutName(mdescr, i);
        }
        Collections.sort(_entries, (a, b) -> a.sortKey.compareTo(b.sortKey));
    }

    /**
     * Builds the parameter editor entry of descriptor entry m of list (0: smarts.cfg, 1:
     * hardware.cfg, 2: module .cfg) of module type moduleIndex, for layout entry i (or -1).
     *
     * @param namePrefix  prefix of the edited key ("<name>_" for module entries).
     * @param extPrefix   prefix of its "ExtName", which tells the file ("smarts_", "hardware_").
     * @param forExport   the prompt shows the parameter name too.
     */
    public Parameters getPedEntry(SMARTSModuleDescriptor mdescr, int list, String namePrefix,
        String extPrefix, int moduleIndex, int m, int i, boolean forExport)
    {
        Parameters p = new Parameters();
        String type = mdescr.extType(list, moduleIndex, m);
        String low = tokenReplace(mdescr.extLowRange(list, moduleIndex, m), i);
        StringTokenizer st = new StringTokenizer(mdescr.extParam(list, moduleIndex, m), "~");
        String name = namePrefix + tokenReplace(st.nextToken(), i);
        String tags = name;
        while (st.hasMoreTokens()) {
            tags += "~" + namePrefix + tokenReplace(st.nextToken(), i);
        }
        String prompt = tokenReplace(mdescr.extTitle(list, moduleIndex, m), i);
        p.setValue("Type", widgetType(type));
        p.setValue("Name", name);
        p.setValue("ExtName", extPrefix + name);
        p.setValue("Prompt", forExport ? prompt + " (" + name + ")" : prompt);
        p.setValue("Help", mdescr.extHelp(list, moduleIndex, m));
        p.setValue("Default", tokenReplace(mdescr.extDefault(list, moduleIndex, m), i));
        p.setValue("Low", low);
        p.setValue("High", tokenReplace(mdescr.extHighRange(list, moduleIndex, m), i));
        p.setValue("Flags", mdescr.extFlags(list, moduleIndex, m));
        p.setValue("Layout", "" + i);
        if (type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("mapping")) {
            p.setValue("Choices", low);
        }
        if (type.equalsIgnoreCase("mapping") || type.equalsIgnoreCase("chgroup")) {
            p.setValue("Tags", tags);
        }
        return p;
    }

    private static String widgetType(String type)
    {
        if (type.equalsIgnoreCase("int")) {
            return "IntParamWidget";
        }
        if (type.equalsIgnoreCase("double") || type.equalsIgnoreCase("bddouble")) {
            return "DoubleParamWidget";
        }
        if (type.equalsIgnoreCase("bool")) {
            return "BoolParamWidget";
        }
        if (type.equalsIgnoreCase("choice") || type.equalsIgnoreCase("bdgroup")) {
            return "ChoiceParamWidget";
        }
        if (type.equalsIgnoreCase("mapping")) {
            return "StringMapperParamWidget";
        }
        if (type.equalsIgnoreCase("chgroup")) {
            return "StringGrouperParamWidget";
        }
        return "StringParamWidget";
    }

    //
    // Plug-in layouts
    //

    public void pluginCreate(String name, Parameters params)
    {
        _pluginNames.addElement(name);
        _pluginParms.addElement(params);
    }

    public int pluginCount()
    {
        return _pluginNames.size();
    }

    public String pluginName(int i)
    {
        return _pluginNames.elementAt(i);
    }

    public void pluginSetName(String name, int i)
    {
        _pluginNames.setElementAt(name, i);
    }

    public Parameters pluginParms(int i)
    {
        return _pluginParms.elementAt(i);
    }

    public void pluginSetParms(Parameters params, int i)
    {
        _pluginParms.setElementAt(params, i);
    }

    public void pluginDelete(int i)
    {
        _pluginNames.removeElementAt(i);
        _pluginParms.removeElementAt(i);
    }

    //
    // The module type the user picked for each category, so it is not asked again.
    //

    /**
     * Forgets the picks. The flag is not used.
     */
    public void clearPreSelect(boolean flag)
    {
        _preSelected.clear();
    }

    /**
     * @return the module index picked for the category, or -1.
     */
    public int getPreSelectedModule(String category)
    {
        Integer i = _preSelected.get(category);
        return i == null ? -1 : i.intValue();
    }

    /**
     * @param descr  the picked module's description (not kept).
     */
    public void setPreSelectedModule(String category, int moduleIndex, String descr)
    {
        _preSelected.put(category, Integer.valueOf(moduleIndex));
    }
}
