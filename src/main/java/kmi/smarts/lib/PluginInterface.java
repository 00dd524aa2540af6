package kmi.smarts.lib;

/**
 * A step that processes each data item on its way into or out of a module. It returns the item
 * to pass on, or null to drop it.
 */
public interface PluginInterface
{
    public SMARTSData process(SMARTSData data);
}
