package kmi.smarts.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import kmi.tools.UserMsg;

/**
 * Keeps the newest data items of a run, up to a fixed count, so they can be saved to disk when
 * the power goes off and put back ahead of the data of the next run.
 */
public class SDPowerCycleBuffer
{
    private int _maxSize;
    private Vector<SMARTSData> _buffer = new Vector<SMARTSData>();
    private int _next = 0;
    private int _end = 0;

    public SDPowerCycleBuffer(int maxSize)
    {
        _maxSize = maxSize;
    }

    public synchronized void put(SMARTSData data)
    {
        _buffer.addElement(data);
        if (_buffer.size() > _maxSize) {
            _buffer.removeElementAt(0);
        }
    }

    public synchronized void clear()
    {
        _buffer.removeAllElements();
        _next = _end = 0;
    }

    /**
     * Finds where the saved items meet the given current item: the saved items must reach the
     * channel's second before it (or that second itself). getNext() then returns, in order, the
     * saved items older than the current item, at most maxBack of them.
     *
     * @return false if the saved items don't meet the current one.
     */
    public synchronized boolean alignTo(SMARTSData current, int maxBack)
    {
        long nomT = current.getNominalStartTime();
        String uniqId = current.getUniqId();
        boolean meets = false;
        _end = 0;
        for (int i = 0; i < _buffer.size(); i++) {
            SMARTSData data = _buffer.elementAt(i);
            long t = data.getNominalStartTime();
            if (t < nomT) {
                _end = i + 1;
            }
            if (uniqId.equals(data.getUniqId()) && (t == nomT || t == nomT - 1000L)) {
                meets = true;
            }
        }
        _next = Math.max(0, _end - maxBack);
        if (!meets) {
            _next = _end = 0;
        }
        return meets;
    }

    /**
     * @return the next aligned saved item, or null after the last one.
     */
    public synchronized SMARTSData getNext()
    {
        return _next < _end ? _buffer.elementAt(_next++) : null;
    }

    public synchronized boolean readFromDisk(String fileName)
    {
        clear();
        try {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
            try {
                int n = dis.readInt();
                for (int i = 0; i < n; i++) {
                    put(SMARTSData.read(dis));
                }
            } finally {
                dis.close();
            }
            return true;
        } catch (IOException e) {
            clear();
            return false;
        }
    }

    public synchronized void writeToDisk(String fileName)
    {
        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
            try {
                dos.writeInt(_buffer.size());
                for (int i = 0; i < _buffer.size(); i++) {
                    _buffer.elementAt(i).write(dos);
                }
            } finally {
                dos.close();
            }
        } catch (IOException e) {
            UserMsg.error("PowerCycleBuffer: " + e.toString());
        }
    }

    public synchronized String toString()
    {
        String s = "Size=" + _buffer.size() + ", Aligned=" + (_end - _next);
        if (_buffer.size() > 0) {
            s += ", First=" + _buffer.firstElement().toShortString()
                + ", Last=" + _buffer.lastElement().toShortString();
        }
        return s;
    }
}
