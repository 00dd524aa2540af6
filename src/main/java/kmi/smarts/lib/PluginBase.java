package kmi.smarts.lib;

import kmi.tools.Parameters;

/**
 * Base of a plug-in in a module's input or output chain (package kmi.smarts.plugin). A plug-in
 * has a public no-argument constructor; PluginMgr makes one for each channel and calls init
 * before the first item.
 */
public abstract class PluginBase implements PluginInterface
{
    /**
     * @param smartsParams  the owning module's configuration.
     * @param pluginParams  the plug-in layout's parameters.
     */
    public abstract void init(Parameters smartsParams, Parameters pluginParams) throws Exception;

    public abstract SMARTSData process(SMARTSData data);
}
