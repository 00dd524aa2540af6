package kmi.smarts.lib;

import kmi.tools.DataConnection;

/**
 * This interface or implementing class is able to establish a connection
 * to the outside world.  This just connects, returns the
 * DataConnection objects, and disconnects when done.
 */
public interface ModuleConnectionAdapter {
    /**
     * connect to the data source
     * @return the established connections
     */
    public DataConnection[] connect() throws Exception;
    
    /**
     * Simple and robust -- always close all connections made!
     */
    public void disconnect();
    
    /**
     * Returns the cached DataConnection that has already been used.
     */
    public DataConnection[] getDataConnection();    
}
