package kmi.rock;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import kmi.tools.UserMsg;

/**
 * The host end of the NSSP link to the Blackfin DSP boards. A reader thread takes the packets of
 * all boards from the NSSP data device into a receive queue; commands go to one board or to all,
 * and a sender can wait until each addressed board acknowledges. Driver settings (board count,
 * transfer size, low-latency mode) are written to the NSSP control file as "key=value" lines.
 */
public class RockIOManifold
{
    private final int _nBF;
    private final String _ctlFilename;
    private final InputStream _in;
    private final OutputStream _out;
    private final Vector _rxQueue = new Vector();
    private int _xferSize = 4096;
    private boolean _discardData = false;
    private boolean _debug = false;
    private volatile boolean _bfError = false;
    private volatile boolean _quit = false;

    // Ack state: the command awaited, the boards that still owe its ack, and whether one failed.
    private final Object _ackSync = new Object();
    private final Object _waitSync = new Object();
    private String _ackInfo = null;
    private String _ackCmd = null;
    private boolean[] _ackPending = null;
    private boolean _ackFailed = false;

    public RockIOManifold(int nBF, String ioFilename, String ctlFilename) throws IOException
    {
        _nBF = nBF;
        _ctlFilename = ctlFilename;
        // Opened for reading first, so that a missing device fails instead of being created.
        _in = new FileInputStream(ioFilename);
        _out = new FileOutputStream(ioFilename);
        writeCtl("boards", nBF);
        Thread reader = new Thread("RockIOManifold")
        {
            public void run()
            {
                readLoop();
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void writeCtl(String key, int value) throws IOException
    {
        FileOutputStream ctl = new FileOutputStream(_ctlFilename, true);
        try
        {
            ctl.write((key + "=" + value + "\n").getBytes());
        }
        finally
        {
            ctl.close();
        }
    }

    public void setXferSize(int n) throws IOException
    {
        _xferSize = n;
        writeCtl("xfer", n);
    }

    public void setLLMode(boolean on) throws IOException
    {
        writeCtl("ll", on ? 1 : 0);
    }

    public void setDiscardData(boolean on) { _discardData = on; }
    public void setDebug(boolean on) { _debug = on; }

    /** True once the NSSP device failed. */
    public boolean isBFError() { return _bfError; }

    private void readLoop()
    {
        byte[] buf = new byte[2 * _xferSize];
        int len = 0;
        Vector pkts = new Vector();
        try
        {
            while (!_quit)
            {
                if (buf.length - len < _xferSize)
                {
                    byte[] b = new byte[len + 2 * _xferSize];
                    System.arraycopy(buf, 0, b, 0, len);
                    buf = b;
                }
                int n = _in.read(buf, len, _xferSize);
                if (n < 0)
                    throw new IOException("NSSP device closed");
                len += n;
                int used = RockDSPPacket.parse(buf, len, pkts);
                System.arraycopy(buf, used, buf, 0, len - used);
                len -= used;
                for (int i = 0; i < pkts.size(); i++)
                {
                    RockDSPPacket pkt = (RockDSPPacket) pkts.get(i);
                    if (_debug)
                        UserMsg.debug("RockIOManifold: rx " + pkt);
                    if (_discardData && pkt.getTypeCode() == RockDSPPacket.TYPE_DATA)
                        continue;
                    synchronized (_rxQueue)
                    {
                        _rxQueue.add(pkt);
                        _rxQueue.notifyAll();
                    }
                }
                pkts.clear();
            }
        }
        catch (IOException e)
        {
            if (!_quit)
            {
                _bfError = true;
                UserMsg.error("RockIOManifold: " + e);
            }
        }
    }

    public int getRxQueueSize() { return _rxQueue.size(); }

    /** @return the oldest received packet, or null if there is none */
    public RockDSPPacket getNextDSPPkt()
    {
        synchronized (_rxQueue)
        {
            return _rxQueue.isEmpty() ? null : (RockDSPPacket) _rxQueue.remove(0);
        }
    }

    public void clearRxQueue() { _rxQueue.clear(); }

    /** Waits until a packet is queued or ms have passed. */
    public void waitForData(int ms) throws InterruptedException
    {
        synchronized (_rxQueue)
        {
            if (_rxQueue.isEmpty())
                _rxQueue.wait(ms);
        }
    }

    /** Sends the packet to board bf, or to every board when bf is -1. */
    public synchronized void sendDSPPkt(RockDSPPacket pkt, int bf) throws RockDSPPacketException
    {
        try
        {
            for (int b = (bf < 0 ? 0 : bf); b < (bf < 0 ? _nBF : bf + 1); b++)
            {
                if (_debug)
                    UserMsg.debug("RockIOManifold: tx BF" + b + " " + pkt.getText());
                _out.write(pkt.toBytes(b));
            }
            _out.flush();
        }
        catch (IOException e)
        {
            _bfError = true;
            throw new RockDSPPacketException("NSSP write failed: " + e.getMessage());
        }
    }

    /**
     * Sends the packet to board bf (or all when -1) and waits until each of them acknowledges.
     * @return true when all acked with status 0 within timeoutMs
     */
    public boolean sendDSPPktWaitForAck(RockDSPPacket pkt, int bf, int timeoutMs) throws RockDSPPacketException
    {
        synchronized (_waitSync)
        {
            String cmd = pkt.getText();
            synchronized (_ackSync)
            {
                _ackCmd = cmd.indexOf(',') < 0 ? cmd.trim() : cmd.substring(0, cmd.indexOf(',')).trim();
                _ackPending = new boolean[_nBF];
                for (int b = 0; b < _nBF; b++)
                    _ackPending[b] = bf < 0 || b == bf;
                _ackFailed = false;
            }
            sendDSPPkt(pkt, bf);
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (_ackSync)
            {
                try
                {
                    for (long left = timeoutMs; left > 0 && anyPending(); left = end - System.currentTimeMillis())
                        _ackSync.wait(left);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                boolean ok = !anyPending() && !_ackFailed;
                _ackCmd = null;
                return ok;
            }
        }
    }

    private boolean anyPending()
    {
        for (int b = 0; b < _ackPending.length; b++)
            if (_ackPending[b])
                return true;
        return false;
    }

    /**
     * Hands a received ack to the waiting sender.
     * @return a console line when the board reports a failure, else null
     */
    public String notifyAckRx(RockDSPPacket pkt)
    {
        RockDPktType_Ack ack = new RockDPktType_Ack(pkt);
        int bf = pkt.getBFBoard();
        synchronized (_ackSync)
        {
            _ackInfo = ack.getMessage();
            if (_ackCmd != null && ack.getCommand().equalsIgnoreCase(_ackCmd) && bf < _nBF && _ackPending[bf])
            {
                _ackPending[bf] = false;
                if (ack.getStatus() != 0)
                    _ackFailed = true;
                _ackSync.notifyAll();
            }
        }
        if (ack.getStatus() != 0)
            return "BF" + bf + "; " + ack.getCommand() + " failed: " + ack.getMessage();
        return null;
    }

    public void clearAckInfo()
    {
        synchronized (_ackSync)
        {
            _ackInfo = null;
        }
    }

    /** The text of the last ack received. */
    public String ackInfo()
    {
        synchronized (_ackSync)
        {
            return _ackInfo;
        }
    }

    /** Stops the reader and closes the device. */
    public void cleanup()
    {
        _quit = true;
        try
        {
            _out.close();
            _in.close();
        }
        catch (IOException e)
        {
        }
    }
}
