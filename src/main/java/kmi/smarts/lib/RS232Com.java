package kmi.smarts.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.SimpleSerialPort;
import kmi.tools.UserMsg;

/**
 * Base of the modules that send messages through a modem on a serial port (PortName, BaudRate,
 * PortParams). Each Notify broadcast is turned into a message by doMsgFormat() and queued; a
 * worker hands the queued messages one at a time to doConversation(), which talks to the modem,
 * and retries a failed one (RetryCount, RetryDelaySec, doubling up to MaxDelaySec) before it
 * gives up. Only one conversation runs at a time across all such modules.
 */
public abstract class RS232Com extends SMARTSModule
{
    /** Messages (byte[]) waiting to be sent, oldest first. */
    protected Vector _inputQueue = new Vector();

    private static boolean _sessionInUse = false;

    private SimpleSerialPort _port = null;
    private InputStream _in = null;
    private OutputStream _out = null;
    private Worker _worker = null;

    /** Builds the message for a Notify broadcast; an empty one is not sent. */
    protected abstract byte[] doMsgFormat(Parameters params);

    /** Sends one message: true when it is done with, false to retry it. */
    protected abstract boolean doConversation(byte[] message);

    /** Runs once in the worker before it takes the first message. */
    protected void threadLoopStartup()
    {
    }

    /** Another conversation holds the modem: true to wait for it, false to drop the message. */
    protected boolean onSessionUnavailable()
    {
        return true;
    }

    protected void onInit()
    {
        if (_worker == null)
        {
            _port = new SimpleSerialPort(getConfig().getValue("PortName", "/dev/ttyS0"),
                getConfig().getInt("BaudRate", 9600), getConfig().getValue("PortParams", "8N1N"),
                false, 100, 1000);
            _worker = new Worker();
            _worker.setName(getName());
            _worker.start();
        }
    }

    protected void onQuit()
    {
        if (_port != null)
            _port.disconnect();
    }

    protected void onBroadcast(Parameters params)
    {
        if (params.getValue("Argv0", "none").equalsIgnoreCase("NOTIFY"))
        {
            byte[] msg = doMsgFormat(params);
            if (msg.length > 0)
            {
                _inputQueue.addElement(msg);
                synchronized (_inputQueue)
                {
                    _inputQueue.notify();
                }
            }
        }
    }

    /** This module takes no data. */
    protected void onArrival(String name, SMARTSData data)
    {
    }

    public String getCategory()
    {
        return "Telemetry";
    }

    /** Sends a modem command: len bytes of cmd and a carriage return. */
    protected void writeModemCommand(byte[] cmd, int len) throws IOException
    {
        write(cmd, len, "\r");
    }

    /** Sends len bytes of data and a new line. */
    protected void writeRS232wNL(byte[] data, int len) throws IOException
    {
        write(data, len, "\r\n");
    }

    private void write(byte[] data, int len, String end) throws IOException
    {
        if (_out == null)
            throw new IOException(getName() + ": port not open");
        _out.write(data, 0, len);
        _out.write(end.getBytes());
        _out.flush();
    }

    /**
     * Reads the reply of the modem into buf (the rest of buf zeroed) until it holds text, or
     * until timeoutMs have passed: true when the text came.
     */
    protected boolean replyContains(String text, int timeoutMs, byte[] buf)
    {
        java.util.Arrays.fill(buf, (byte) 0);
        int n = 0;
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            if (new String(buf, 0, n).contains(text))
                return true;
            if (System.currentTimeMillis() >= end || _in == null)
                return false;
            try
            {
                int got = _in.read(buf, n, buf.length - n);
                if (got > 0)
                    n += got;
            }
            catch (IOException e)
            {
                return false;
            }
            // a full buffer starts over
            if (n == buf.length)
            {
                java.util.Arrays.fill(buf, (byte) 0);
                n = 0;
            }
        }
    }

    /** Waits up to timeoutMs for the modem to answer, and reads the answer. */
    protected void waitForReply(int timeoutMs)
    {
        replyContains("\n", timeoutMs, new byte[256]);
    }

    /** The worker: opens the port and hands the queued messages to doConversation(). */
    private class Worker extends Thread
    {
        public void run()
        {
            threadLoopStartup();
            RetryMgr retries = new RetryMgr(getConfig().getInt("RetryCount", 10),
                getConfig().getInt("RetryDelaySec", 10), getConfig().getInt("MaxDelaySec", 4 * 3600), 1);
            while (!isQuit())
            {
                synchronized (_inputQueue)
                {
                    if (_inputQueue.isEmpty())
                    {
                        try
                        {
                            _inputQueue.wait(1000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        continue;
                    }
                }
                retries.reset();
                while (!isQuit() && retries.hasRetries())
                    if (attemptConversation())
                        break;
                if (retries.isExhausted())
                {
                    _inputQueue.removeElementAt(0);
                    UserMsg.error(getName() + ": Retries exhausted, giving up on conversation.");
                }
            }
        }

        /** One try at the oldest message: true when it is done with. */
        private boolean attemptConversation()
        {
            while (!isQuit() && !beginSession())
            {
                if (!onSessionUnavailable())
                {
                    _inputQueue.removeElementAt(0);
                    return true;
                }
                Misc.sleep(10000);
            }
            try
            {
                if (!_port.isConnected())
                {
                    _port.connect();
                    _in = _port.getInputStream();
                    _out = _port.getOutputStream();
                }
            }
            catch (IOException e)
            {
                UserMsg.error(getName() + ": " + e.getMessage());
                endSession();
                return false;
            }
            boolean done = doConversation((byte[]) _inputQueue.elementAt(0));
            endSession();
            if (done)
                _inputQueue.removeElementAt(0);
            return done;
        }
    }

    private static synchronized boolean beginSession()
    {
        if (_sessionInUse)
            return false;
        _sessionInUse = true;
        return true;
    }

    private static synchronized void endSession()
    {
        _sessionInUse = false;
    }
}
