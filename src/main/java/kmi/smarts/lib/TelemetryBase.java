package kmi.smarts.lib;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * A telemetry module serving one TCP client on TCPPort: a new client replaces the one before.
 * Arrivals queue in a channel buffer (at most MaxBufferPkts, oldest dropped) while a client is
 * connected; the connection's worker calls onTxDataAvailable() while the buffer holds data and
 * onRxDataAvailable() while the client has sent bytes, until a hook throws or the client leaves.
 */
public abstract class TelemetryBase extends SMARTSModule {
    protected int _tcpPort = 9700;
    private int _maxBufferPkts = 1000;
    private Vector _chDataBuffer = new Vector();
    private boolean _sending = false; // guarded by _chDataBuffer
    private TCPServer _tcpServer = null;
    private volatile ConnectionWorker _worker = null;

    protected void onCreate() throws SMARTSException {
        _tcpPort = getConfig().getInt("TCPPort", 9700);
        _maxBufferPkts = getConfig().getInt("MaxBufferPkts", 1000);
        _tcpServer = new TCPServer(new TCPServiceProvider() {
            public void provideService(SimpleSocket socket) {
                newConnection(socket);
            }
        }, _tcpPort);
        new Thread(_tcpServer, getName() + "_TCPServer").start();
    }

    protected void onQuit() {
        _tcpServer.quit();
        ConnectionWorker w = _worker;
        if (w != null) w._con.disconnect();
    }

    private synchronized void newConnection(SimpleSocket socket) {
        if (_worker != null) {
            UserMsg.log(getName() + ": connection of " + _worker._con.getRemoteAddressString()
                + " replaced by " + socket.getRemoteAddressString());
            _worker._con.disconnect();
            try {
                _worker.join(5000);
            } catch (InterruptedException e) { /* go on */ }
        }
        _worker = new ConnectionWorker(socket);
        _worker.start();
    }

    protected void onArrival(String name, SMARTSData data) {
        if (_worker == null) return;
        synchronized (_chDataBuffer) {
            _chDataBuffer.add(data);
            if (!_sending)
                while (_chDataBuffer.size() > _maxBufferPkts)
                    _chDataBuffer.removeElementAt(0);
        }
    }

    public String getCategory() {
        return "Telemetry";
    }

    protected int chDataBufferNAvailable() {
        return _chDataBuffer.size();
    }

    protected SMARTSData chDataBufferGet(int i) {
        return (SMARTSData)_chDataBuffer.elementAt(i);
    }

    protected void chDataBufferRemoveOldest(int n) {
        for (int i = 0; i < n && _chDataBuffer.size() > 0; i++)
            _chDataBuffer.removeElementAt(0);
    }

    protected void chDataBufferClear() {
        _chDataBuffer.clear();
    }

    /** @return the connection of the current client, null when there is none */
    protected DataConnection dataCon() {
        ConnectionWorker w = _worker;
        return w == null ? null : w._con;
    }

    /** @return the number of bytes the client has sent that are not read yet */
    protected int nAvailable() throws IOException {
        DataConnection c = dataCon();
        return c == null ? 0 : c.getInputStream().available();
    }

    /** @return the next byte the client sent, -1 at its end */
    protected int read() throws IOException {
        DataConnection c = dataCon();
        return c == null ? -1 : c.getInputStream().read();
    }

    protected abstract void onConnect() throws IOException;
    protected abstract void onDisconnect() throws IOException;
    protected abstract void onTxDataAvailable() throws IOException;
    protected abstract void onRxDataAvailable() throws IOException;

    /** Serves one client connection. */
    private class ConnectionWorker extends Thread {
        private final SimpleSocket _con;

        ConnectionWorker(SimpleSocket con) {
            super(TelemetryBase.this.getName() + "_Connection");
            _con = con;
        }

        public void run() {
            try {
                chDataBufferClear();
                onConnect();
                UserMsg.log(getName() + ": connected " + _con.getRemoteAddressString());
                while (!isQuit() && _con.isConnected()) {
                    boolean idle = true;
                    if (nAvailable() > 0) {
                        onRxDataAvailable();
                        idle = false;
                    }
                    if (chDataBufferNAvailable() > 0) {
                        synchronized (_chDataBuffer) { _sending = true; }
                        try {
                            onTxDataAvailable();
                        } finally {
                            synchronized (_chDataBuffer) {
                                _sending = false;
                                while (_chDataBuffer.size() > _maxBufferPkts)
                                    _chDataBuffer.removeElementAt(0);
                            }
                        }
                        idle = false;
                    }
                    if (idle) Misc.sleep(50);
                }
            } catch (IOException e) {
                UserMsg.log(getName() + ": " + e.getMessage());
            } finally {
                _con.disconnect();
                try {
                    onDisconnect();
                } catch (IOException e) { /* gone anyway */ }
                if (_worker == this) _worker = null;
            }
        }
    }
}
