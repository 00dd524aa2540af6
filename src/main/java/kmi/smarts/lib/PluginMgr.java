package kmi.smarts.lib;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Runs a module's plug-in layout: a chain of plug-ins that each item passes through in turn.
 * The layout is the file config/pluginlo/<layout>.cfg; its "Plugins" parameter lists the plug-in
 * classes (names in kmi.smarts.plugin, or full class names) in order, and "<uniqId>.Plugins"
 * (e.g. "dig1.ch1.Plugins") gives one channel its own list. Each channel gets its own plug-in
 * objects, so a plug-in that holds state sees one channel only.
 */
public class PluginMgr implements PluginInterface
{
    private static final String PLUGIN_PACKAGE = "kmi.smarts.plugin.";

    private Parameters _moduleCfg;
    private ConfigFile _layout;
    private Hashtable<String, PluginInterface[]> _chains = new Hashtable<String, PluginInterface[]>();

    /**
     * @param moduleCfg   the owning module's configuration.
     * @param layoutFile  the layout's file name in config/pluginlo, e.g. "GENC.cfg".
     * @exception IOException if the layout can't be read.
     * @exception ClassNotFoundException if a listed plug-in doesn't exist.
     */
    public PluginMgr(Parameters moduleCfg, String layoutFile) throws IOException, ClassNotFoundException
    {
        _moduleCfg = moduleCfg;
        _layout = new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP + "pluginlo"
            + Misc.FILESEP + layoutFile);
        _layout.read();
        for (java.util.Enumeration en = _layout.getTags(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            if (key.equals("Plugins") || key.endsWith(".Plugins")) {
                StringTokenizer st = new StringTokenizer(_layout.getValue(key), " ,");
                while (st.hasMoreTokens()) {
                    pluginClass(st.nextToken());
                }
            }
        }
    }

    public synchronized SMARTSData process(SMARTSData data)
    {
        PluginInterface[] chain = getChain(data.getUniqId());
        for (int i = 0; i < chain.length && data != null; i++) {
            data = chain[i].process(data);
        }
        return data;
    }

    private static Class pluginClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name.indexOf('.') < 0 ? PLUGIN_PACKAGE + name : name);
    }

    private PluginInterface[] getChain(String uniqId)
    {
        PluginInterface[] chain = _chains.get(uniqId);
        if (chain == null) {
            Vector<PluginInterface> plugins = new Vector<PluginInterface>();
            String list = _layout.getValue(uniqId + ".Plugins", _layout.getValue("Plugins", ""));
            StringTokenizer st = new StringTokenizer(list, " ,");
            while (st.hasMoreTokens()) {
                String name = st.nextToken();
                try {
                    PluginBase plugin = (PluginBase) pluginClass(name).getDeclaredConstructor().newInstance();
                    plugin.init(_moduleCfg, _layout);
                    plugins.addElement(plugin);
                } catch (Exception e) {
                    UserMsg.error("PluginMgr: " + name + " for " + uniqId + " - " + e.toString());
                }
            }
            chain = plugins.toArray(new PluginInterface[plugins.size()]);
            _chains.put(uniqId, chain);
        }
        return chain;
    }
}
