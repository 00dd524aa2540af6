package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.DataConnection;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;
import kmi.tools.UserMsg;

/**
 * An abstract base class for line consoles on a TCP port (TCPPort, 9900): one telnet-style
 * session at a time, read by the RxWorker, which hands each typed line, or each line of a batch
 * file being played, to onCommand().
 */
public abstract class ConsoleBase extends SMARTSModule
{
    protected int _tcpPort = 9900;
    protected RxWorker _rxWorker = null;

    private TCPServer _tcpServer = null;
    private boolean _echo = true;
    private boolean _autoEcho = true;
    private BufferedReader _batch = null;

    /**
     * Session hooks
     */
    public abstract void onConnect();
    public abstract void onDisconnect();
    public abstract void onCommand(String line);
    protected abstract void rereadDynamicParameters();

    protected void onCreate() throws SMARTSException
    {
        _tcpPort = getConfig().getInt("TCPPort", _tcpPort);
        _rxWorker = new RxWorker();
        _tcpServer = new TCPServer(_rxWorker, _tcpPort);
        new Thread(_tcpServer, getName() + ".RxWorker").start();
    }

    protected void onQuit()
    {
        _tcpServer.quit();
        _rxWorker.disconnect();
    }

    public String getCategory()
    {
        return SMARTSModuleCategory.CONSOLE;
    }

    public boolean getEcho()
    {
        return _echo;
    }

    public void setEcho(boolean echo)
    {
        _echo = echo;
    }

    public boolean getAutoEcho()
    {
        return _autoEcho;
    }

    public void setAutoEcho(boolean autoEcho)
    {
        _autoEcho = autoEcho;
    }

    public synchronized boolean batchActive()
    {
        return _batch != null;
    }

    /**
     * Starts playing the lines of a batch file as commands; false if it cannot be read.
     */
    public synchronized boolean batchOpen(String fileName)
    {
        try
        {
            batchClose();
            _batch = new BufferedReader(new FileReader(fileName));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * The next line of the batch file being played, or null (and the batch ends) when none is left.
     */
    private synchronized String batchLine()
    {
        try
        {
            if (_batch == null) return null;
            String line = _batch.readLine();
            if (line == null) batchClose();
            return line;
        }
        catch (IOException e)
        {
            batchClose();
            return null;
        }
    }

    private synchronized void batchClose()
    {
        try
        {
            if (_batch != null) _batch.close();
        }
        catch (IOException e)
        {
        }
        _batch = null;
    }

    /**
     * Serves one console session: greets via onConnect(), then passes each line to onCommand()
     * until the connection ends.
     */
    public class RxWorker implements TCPServiceProvider
    {
        private SimpleSocket _conn = null;
        private volatile boolean _loggedIn = false;
        private boolean _lastWasCR = false;

        public void provideService(SimpleSocket sock)
        {
            _conn = sock;
            _lastWasCR = false;
            try
            {
                onConnect();
                while (!isQuit() && _conn.isConnected())
                {
                    String line = batchLine();
                    if (line != null) tx(line + "\r\n");
                    else line = getLine(getEcho());
                    if (line == null) break;
                    onCommand(line);
                }
            }
            catch (IOException e)
            {
            }
            batchClose();
            _conn.disconnect();
            onDisconnect();
        }

        public DataConnection connection()
        {
            return _conn;
        }

        public boolean loggedIn()
        {
            return _loggedIn;
        }

        public void loggedIn(boolean loggedIn)
        {
            _loggedIn = loggedIn;
        }

        public void disconnect()
        {
            if (_conn != null) _conn.disconnect();
        }

        public void tx(String s)
        {
            tx(s.getBytes());
        }

        public synchronized void tx(byte[] b)
        {
            try
            {
                OutputStream os = (_conn == null) ? null : _conn.getOutputStream();
                if (os == null) return;
                os.write(b);
                os.flush();
            }
            catch (IOException e)
            {
                disconnect();
            }
        }

        public void errorMsg(String s)
        {
            tx("ERROR: " + s + "\r\n");
        }

        public void prompt()
        {
            tx(getHardwareConfig().getValue("SMARTSId", "") + "> ");
        }

        /**
         * Reads a line typed by the user (CR, LF or CR LF ends it; backspace edits it; telnet
         * option sequences are skipped), echoing the characters when echo is true. Null at the
         * end of the stream.
         */
        public String getLine(boolean echo) throws IOException
        {
            InputStream is = _conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            while (true)
            {
                int c = is.read();
                if (c < 0) return null;
                boolean afterCR = _lastWasCR;
                _lastWasCR = (c == '\r');
                if (c == 0xFF)
                {
                    skipTelnetCommand(is);
                }
                else if ((c == '\r') || ((c == '\n') && !afterCR))
                {
                    if (echo) tx("\r\n");
                    return sb.toString();
                }
                else if ((c == 8) || (c == 127))
                {
                    if (sb.length() > 0)
                    {
                        sb.setLength(sb.length() - 1);
                        if (echo) tx("\b \b");
                    }
                }
                else if (c >= ' ')
                {
                    sb.append((char)c);
                    if (echo) tx(new byte[] { (byte)c });
                }
            }
        }

        //  Skips the rest of a telnet command that began with IAC
        private void skipTelnetCommand(InputStream is) throws IOException
        {
            int cmd = is.read();
            if ((cmd >= 0xFB) && (cmd <= 0xFE)) is.read();
            else if (cmd == 0xFA)
            {
                int c = 0;
                while ((c >= 0) && !((c == 0xFF) && ((c = is.read()) == 0xF0))) c = is.read();
            }
        }

        public boolean isIncoming()
        {
            return rxIsIncoming();
        }

        public void flushIncoming()
        {
            rxFlushIncoming();
        }

        public boolean rxIsIncoming()
        {
            return (_conn != null) && _conn.isRxReady();
        }

        public void rxFlushIncoming()
        {
            while (rxInputCheck() >= 0);
        }

        /**
         * The next character waiting from the user (3 = Ctrl-C), or -1 when there is none.
         */
        public int rxInputCheck()
        {
            try
            {
                if (!rxIsIncoming()) return -1;
                return _conn.getInputStream().read();
            }
            catch (IOException e)
            {
                UserMsg.debug(e);
                return -1;
            }
        }
    }
}
