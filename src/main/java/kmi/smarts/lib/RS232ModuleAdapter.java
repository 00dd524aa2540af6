package kmi.smarts.lib;

import kmi.tools.DataConnection;
import kmi.tools.Parameters;
import kmi.tools.SimpleSerialPort;

/**
 * Connects a module to its serial device: the port of the module's PortName key (default: the
 * port it is given), at BaudRate (9600) with PortParams ("8N1N").
 */
public class RS232ModuleAdapter implements ModuleConnectionAdapter {
    private Parameters _cfg;
    private String _defaultPort;
    private DataConnection[] _connections = null;

    public RS232ModuleAdapter(Parameters cfg, String defaultPort) {
        _cfg = cfg;
        _defaultPort = defaultPort;
    }

    public DataConnection[] connect() throws Exception {
        disconnect();
        SimpleSerialPort port = new SimpleSerialPort(_cfg.getValue("PortName", _defaultPort),
            _cfg.getInt("BaudRate", 9600), _cfg.getValue("PortParams", "8N1N"));
        port.connect();
        _connections = new DataConnection[] { port };
        return _connections;
    }

    public void disconnect() {
        if (_connections != null)
            for (int i = 0; i < _connections.length; i++)
                _connections[i].disconnect();
        _connections = null;
    }

    public DataConnection[] getDataConnection() {
        return _connections;
    }
}
