/*
 * Keeps a file of comma-separated state-of-health lines in one of two modes. The first is a
 * rolling log trimmed to its newest _limit lines once it passes _maximum. The second is long-term
 * mode, with one "timestamp,min,max" line per day; today's range lives in memory and is written
 * only when a later day arrives. Readers call openForRead, then read until null, then closeRead,
 * and write blocks while a reader is open. Rewrites go through a .TMP copy, and _count is the
 * running line count that drives trimming.
 */
package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.Misc;

public class SOHArray {
 
    int _count = 0;             // count of values currently stored
    String _filename = null;    // file to read and write to

    int _maximum = 0;             // if more values than this, go through actions below
    int _limit = 0;             // cull the list down to this many values the next time the maximum is exceeded

    boolean _longterm = false;  // longterm files keep one "timestamp,min,max" line per day

    /**
     * Non-null while a read session is open; write waits on it.
     */
    BufferedReader _rfp = null;
    /**
     * Kept open between plain writes and closed before any rewrite or read, so buffered lines
     * reach the file.
     */
    BufferedWriter _wfp = null;

    // running minimum and maximum for the current day
    long       _todayStarts;        // day number since the epoch
    float      _todayMin;
    float      _todayMax;
    /**
     * Set once read has returned today's in-memory line, so each openForRead yields it at most
     * once.
     */
    boolean    _todayFabricated;

    ///////////////////////////////////////////////////////////////////
    public SOHArray(String filename, int maximum, int limit, boolean longterm)
    {
        _filename = filename;
        _maximum = maximum;
        _limit = limit;
        _longterm = longterm;

        // A day number from milliseconds; file timestamps are seconds divided by 86400, so both
        // count the same days.
        _todayStarts = System.currentTimeMillis() / (86400000L);
        _todayMin = Float.MAX_VALUE;
        _todayMax = -Float.MAX_VALUE;

        try {
            _rfp = new BufferedReader(new FileReader(_filename));
        } catch (FileNotFoundException e) { }

        if (_rfp != null) {
            // run through the file and cull as needed
            String l;
            try {
                while ((l = _rfp.readLine()) != null) {
                    if (_longterm) {
                        StringTokenizer st = new StringTokenizer(l, ",");
                        if (st.countTokens() == 3) {
                            long timestamp = Misc.atol(st.nextToken());
                            // A line dated today reloads the running minimum and maximum, so a
                            // restart continues the day's range.
                            if ((timestamp / 86400) == _todayStarts) {
                                _todayMin = Misc.atof(st.nextToken());
                                _todayMax = Misc.atof(st.nextToken());
                            }
                        }
                    }
                    // Every line is counted, malformed ones too; writeCurrentData subtracts those
                    // it drops.
                    _count++;
                }
            } catch (IOException e) { }

            if (_rfp != null) {
                try {
                    _rfp.close(); _rfp = null;
                } catch (IOException e) { }
            }
            // The forced rewrite trims to the newest _limit lines and drops lines without exactly
            // three fields.
            writeCurrentData(true);
        }
    }

    ///////////////////////////////////////////////////////////////////
    public synchronized boolean write(String line)
    {
        // wait releases the lock so closeRead can run; since nothing calls notify, this polls once
        // a second until the reader closes.
        while (_rfp != null) { try { wait(1000); } catch (InterruptedException e) { } } // wait until the reader is closed

        if (_longterm) {
            StringTokenizer st = new StringTokenizer(line, ",");
            // In long-term mode a line without three fields is ignored but still reported as
            // success.
            if (st.countTokens() != 3) return true;
            long timeStamp = Misc.atol(st.nextToken()) / 86400;
            String s = st.nextToken();
            float value = Misc.atof(st.nextToken());
            // A same-day value only widens today's range in memory and leaves the file alone; the
            // first write into an empty file always takes the rewrite path.
            if (_count > 0 && timeStamp == _todayStarts) {
                _todayMin = Math.min(_todayMin, value);
                _todayMax = Math.max(_todayMax, value);
                return true;
            }

            // time to do the rewrite
            if (!closeWrite()) return false;
            BufferedReader inbr = null;
            File ff = new File(_filename);
            File inf = new File(_filename + ".TMP");
            inf.delete();
            ff.renameTo(inf);
            try { inbr = new BufferedReader(new FileReader(_filename + ".TMP")); } catch (FileNotFoundException e) { }
            try {
                _wfp = new BufferedWriter(new FileWriter(_filename));
                // cull the list when it exceeds the maximum
                if ((inbr != null) && (_count > _maximum)) {
                    // Past _maximum, the oldest lines are skipped until _count reaches _limit;
                    // e.g. maximum 400 and limit 365 with 401 lines drops 36.
                    while (_count > _limit) { inbr.readLine(); _count--; }
                }
                while (true) {
                    if (inbr == null) break;
                    String old;
                    if ((old = inbr.readLine()) == null) break;
                    StringTokenizer st2 = new StringTokenizer(old, ",");
                    if (st2.countTokens() != 3) continue;
                    long timeStamp2 = Misc.atol(st2.nextToken()) / 86400;
                    // Today's stored line is dropped because the in-memory range written next
                    // replaces it.
                    if (timeStamp2 == _todayStarts) continue;
                    _wfp.write(old); _wfp.newLine();
                    if (flushesNeeded()) _wfp.flush();
                }
                // Skipped when no value has been seen today, as on the first write into an empty
                // file.
                if ((_todayMin != Float.MAX_VALUE) && (_todayMax != -Float.MAX_VALUE)) {
                    line = ("" + (_todayStarts * 86400) + "," + _todayMin + "," + _todayMax);
                    _wfp.write(line); _wfp.newLine();
                    if (flushesNeeded()) _wfp.flush();
                }
                if (inbr != null) { inbr.close(); inbr = null; }
                _wfp.close(); _wfp = null;
                inf.delete();
            } catch (IOException e) {
                return false;
            }
            // The new value reaches the file only at the next day change or cleanup, but it is
            // counted now.
            _todayStarts = timeStamp;
            _todayMin = value;
            _todayMax = value;
            _count++;
            return true;
        }

        // simple write for all the others
        try {
            if (_wfp == null) {
                // Append mode keeps earlier lines, and the writer stays open across calls.
                _wfp = new BufferedWriter(new FileWriter(_filename, true));
            }
            if (_wfp == null) return false;
            _wfp.write(line); _wfp.newLine();
            if (flushesNeeded()) _wfp.flush();
            _count++;

            // E.g. with maximum 1000 and limit 800, the 1001st line cuts the file to its newest
            // 800.
            if (_count > _maximum) {
                writeCurrentData(false);
            }

        } catch (IOException e) { return false; }
        return true;
    }

    ///////////////////////////////////////////////////////////////
    public synchronized boolean openForRead() {
        if (_wfp != null) {
            try {
                _wfp.close(); _wfp = null;
            } catch (IOException e) { return false; }
        }

        try {
            _rfp = new BufferedReader(new FileReader(_filename));
            // Skips the oldest lines so the reader sees at most the newest _limit.
            for (int ii = _count; ii > _limit; ii--) { _rfp.readLine(); }
        } catch (FileNotFoundException e) { return false; }
          catch (IOException e) { return false; }
        _todayFabricated = false;
        return true;
    }

    /**
     * Not synchronized, so it can run while write waits for the reader to close.
     */
    public String read()
    {
        try {
            if (_rfp == null) return null;
            String line = _rfp.readLine();
            if (!_longterm) return line;
            if (line == null) {
                // At end of file in long-term mode, today's in-memory range is returned once as a
                // final line.
                if (!_todayFabricated && (_todayMin != Float.MAX_VALUE) && (_todayMax != -Float.MAX_VALUE)) {
                    _todayFabricated = true;
                    return ("" + (_todayStarts * 86400) + "," + _todayMin + "," + _todayMax);
                }
                return null;
            }
            StringTokenizer st2 = new StringTokenizer(line, ",");
            // Malformed lines, and the stored line for today, are skipped by calling read again.
            if (st2.countTokens() != 3)  return read(); // skip junk
            if ((Misc.atol(st2.nextToken()) / 86400) != _todayStarts) return line;
            return read();
        } catch (IOException e) { return null; }
    }

    public synchronized boolean closeRead() {
        if (_rfp != null) {
            try {
                _rfp.close(); _rfp = null;
            } catch (IOException e) { return false; }
        }
        return true;
    }

    public synchronized boolean closeWrite()
    {
        if (_wfp != null) {
            try {
                _wfp.close(); _wfp = null;
            } catch (IOException e) { return false; }
        }
        return true;
    }

    public boolean writeCurrentData(boolean force)
    {
        // Closing first puts appended lines in the file before it is renamed.
        if (!closeWrite()) return false;
        String line;
        BufferedReader inbr;

        // Without force, nothing is rewritten while _count is at most _limit.
        if ((_count > _limit) || force) {
            File ff = new File(_filename);
            File inf = new File(_filename + ".TMP");
            inf.delete();
            ff.renameTo(inf);
            // If the file was missing, there is no .TMP to open, and false is returned.
            try { inbr = new BufferedReader(new FileReader(_filename + ".TMP")); } catch (FileNotFoundException e) { return false; }
            try {
                _wfp = new BufferedWriter(new FileWriter(_filename));
                while (_count > _limit) {
                    inbr.readLine(); _count--;
                }
                while ((line = inbr.readLine()) != null) {
                    StringTokenizer st = new StringTokenizer(line, ",");
                    // Malformed lines are dropped and taken off _count.
                    if (st.countTokens() != 3) { _count--; continue; }
                    _wfp.write(line); _wfp.newLine();
                    if (flushesNeeded()) _wfp.flush();
                }
                inbr.close();
                _wfp.close(); _wfp = null;
                inf.delete();
            } catch (IOException e) { return false; }
        }
        return true;
    }

    boolean flushesNeeded() {
        // On Etna2 or Pebble devices each line is flushed right away rather than at close.
        return SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble();
    }

    public synchronized void cleanup()
    {
        try {
            if (_rfp != null) { _rfp.close(); _rfp = null; }
        } catch (IOException e) { return; }
        // A dummy line dated day 0 differs from today and forces the rewrite that saves today's
        // range before the writer closes.
        if (_longterm) write("0,0,0");
        closeWrite();
    }
}
