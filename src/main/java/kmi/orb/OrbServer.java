package kmi.orb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ByteUtil;
import kmi.tools.Callback;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.UserMsg;

import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;

/**
 * A ring-buffer (ORB) server: stores packets (a source name, a time and data, numbered by packet
 * id) in a RingBufferFile and serves them to TCP clients. A client opens (20), selects sources by
 * a regular expression (9), positions by packet id (7; -14 = after the newest packet) or by time
 * (12), then gets (3): the server streams each later packet of the selected sources as message 3.
 * A client may write a packet (1); a command written to a source ending in /pf/dlcm goes to the
 * broadcast callback, and its reply is stored as a packet too. Replies carry the request's id
 * (see OrbMessage). Records in the ring: packet id (int32) at 0, source length (int16) at 6, time
 * (double, s) at 8, the source at 16, then the data.
 */
public class OrbServer
{
  /** Seek position: after the newest packet, so that only new packets are reaped. */
  public static final int SEEK_NEWEST = -14;

  private RingBufferFile _rb;
  private int            _nClients;
  private long           _timeoutMs;
  private ServerSocket   _serverSocket = null;
  private volatile boolean _terminated = false;
  private Vector         _clients = new Vector();
  private int            _latestId = -1;
  private String         _version = "";
  private Callback       _broadcastCallback = null;
  private boolean        _remotePuts = false;
  private String         _trusted = "";
  private boolean        _nagle = true;
  private boolean        _debug = false;
  private boolean        _gapChecks = false;
  private boolean        _scanInProgress = true;
  private boolean        _corrupted = false;
  private double         _started = System.currentTimeMillis() / 1000.0;
  private Vector         _sources = new Vector();
  private Hashtable      _sourceTable = new Hashtable();
  private Vector         _pktStats = new Vector();

  /** Statistics of one source in the ring. */
  private static class Source
  {
    String name;
    int    oldestId, newestId, count, bytes;
    double oldestTime, newestTime;
  }

  /**
   * @param rbFile      the ring's file, or null to keep the ring in memory
   * @param bytes       the ring's size
   * @param nClients    the most clients served at once
   * @param tcpPort     the port it listens on
   * @param runtime     the runtime parameters (not needed by the server itself)
   * @param timeoutMs   a client that sends nothing for this long, before it gets, is dropped (0 = never)
   * @param antelopeStyle, isRock how the caller formats its status packets (not needed by the server itself)
   */
  public OrbServer(String rbFile, long bytes, int nClients, int tcpPort, Parameters runtime, long timeoutMs,
                   boolean antelopeStyle, boolean isRock) throws IOException
  {
    _rb = new RingBufferFile(rbFile, bytes);
    _nClients = nClients;
    _timeoutMs = timeoutMs;
    for (long off = firstOffset(); off >= 0; off = nextOffset(off))
      _latestId = ByteUtil.toInt4(_rb.readBufferedRecord(off), 0);
    _serverSocket = new ServerSocket();
    _serverSocket.setReuseAddress(true);
    _serverSocket.bind(new java.net.InetSocketAddress(tcpPort));
    Thread t = new Thread("OrbServer:" + tcpPort)
    {
      public void run()
      {
        while (!_terminated)
        {
          try
          {
            Socket s = _serverSocket.accept();
            new Client(s).start();
          }
          catch (IOException e)
          {
            if (!_terminated)
              UserMsg.error("OrbServer: " + e.getMessage());
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /** Dials a hub at host:port (when host is set), sends the signer (NUL-terminated) and serves it as a client. */
  public void clientConnection(final String host, final int port, final String signer)
  {
    if (host == null)
      return;
    Thread t = new Thread("OrbServer:" + host + ":" + port)
    {
      public void run()
      {
        while (!_terminated)
        {
          Socket s = null;
          try
          {
            s = new Socket(host, port);
            s.getOutputStream().write((signer + "\0").getBytes());
            new Client(s).run();
          }
          catch (IOException e)
          {
            UserMsg.debug("OrbServer: " + host + ":" + port + ": " + e.getMessage());
            if (s != null)
            {
              try
              {
                s.close();
              }
              catch (IOException x)
              {
              }
            }
          }
          Misc.sleep(30000);
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  public void setVersion(String version)
  {
    _version = version;
  }

  public String getVersion()
  {
    return _version;
  }

  public void setBroadcastCallback(Callback callback)
  {
    _broadcastCallback = callback;
  }

  public void setRemotePutsAllowed(boolean allowed)
  {
    _remotePuts = allowed;
  }

  /** @param trusted addresses (separated by commas or spaces) whose clients may write */
  public void setTrustedClients(String trusted)
  {
    _trusted = trusted == null ? "" : trusted;
  }

  /** @param nagle false to send each packet at once (TCP_NODELAY) */
  public void setLowLatency(boolean fast, boolean nagle)
  {
    _nagle = nagle;
  }

  public void setDebug(boolean debug)
  {
    _debug = debug;
  }

  /** @param gapChecks true to log each gap in the packet ids that a client reaps */
  public void setGapChecks(boolean gapChecks)
  {
    _gapChecks = gapChecks;
  }

  /** Stores a packet of len bytes of data from source src (srcLen bytes) at time timeS (s). */
  public void storePacket(int len, int srcLen, double timeS, byte[] src, byte[] data)
  {
    byte[] rec = new byte[16 + srcLen + len];
    ByteUtil.stuff2ByteInt(srcLen, rec, 6);
    ByteUtil.stuffDouble(timeS, rec, 8);
    System.arraycopy(src, 0, rec, 16, srcLen);
    System.arraycopy(data, 0, rec, 16 + srcLen, len);
    synchronized (this)
    {
      if (_terminated)
        return;
      int id = _latestId + 1;
      ByteUtil.stuffInt(id, rec, 0);
      try
      {
        _rb.append(rec);
      }
      catch (IOException e)
      {
        UserMsg.error("OrbServer: " + e.getMessage());
        return;
      }
      _latestId = id;
      String name = new String(src, 0, srcLen);
      Source s = (Source) _sourceTable.get(name);
      if (s == null)
        s = addSource(name, id, timeS);
      s.newestId = id;
      s.newestTime = timeS;
      s.count++;
      s.bytes += len;
      addPktStats(len, 1, timeS);
      notifyAll();
    }
  }

  public RingBufferFile getRingBuffer()
  {
    return _rb;
  }

  public synchronized int latestPacketId()
  {
    return _latestId;
  }

  public synchronized void setLatestPacketId(int id)
  {
    if (id >= 0)
      _latestId = id;
  }

  public synchronized int getSourcesCount()
  {
    return _sources.size();
  }

  private Source source(int i)
  {
    return (Source) _sources.get(i);
  }

  public synchronized String getSourceNameStr(int i)
  {
    return source(i).name;
  }

  public synchronized int getOldestPktId(int i)
  {
    return source(i).oldestId;
  }

  public synchronized int getNewestPktId(int i)
  {
    return source(i).newestId;
  }

  public synchronized double getOldestTime(int i)
  {
    return source(i).oldestTime;
  }

  public synchronized double getNewestTime(int i)
  {
    return source(i).newestTime;
  }

  public synchronized int getPacketCount(int i)
  {
    return source(i).count;
  }

  public synchronized int getByteCount(int i)
  {
    return source(i).bytes;
  }

  /** Restores the statistics of a source (from a previous run). */
  public synchronized void newSource(String name, int oldestId, int newestId, int count, int bytes,
                                     double oldestTime, double newestTime)
  {
    Source s = addSource(name, oldestId, oldestTime);
    s.newestId = newestId;
    s.newestTime = newestTime;
    s.count = count;
    s.bytes = bytes;
  }

  private Source addSource(String name, int oldestId, double oldestTime)
  {
    Source s = new Source();
    s.name = name;
    s.oldestId = oldestId;
    s.oldestTime = oldestTime;
    _sources.add(s);
    _sourceTable.put(name, s);
    return s;
  }

  /** Counts n packets of size bytes, the last at time t. */
  public synchronized void addPktStats(int size, long n, double t)
  {
    for (int i = 0; i < _pktStats.size(); i++)
    {
      Object[] e = (Object[]) _pktStats.get(i);
      if (((Integer) e[0]).intValue() == size)
      {
        e[1] = Long.valueOf(((Long) e[1]).longValue() + n);
        e[2] = Double.valueOf(t);
        return;
      }
    }
    _pktStats.add(new Object[] { Integer.valueOf(size), Long.valueOf(n), Double.valueOf(t) });
  }

  public synchronized int pktVectorSize()
  {
    return _pktStats.size();
  }

  /** @return "size,count,last time" of the i-th packet size */
  public synchronized String pktStatsString(int i)
  {
    Object[] e = (Object[]) _pktStats.get(i);
    return e[0] + "," + e[1] + "," + e[2];
  }

  /** Sets each source's oldest packet to the oldest of its packets still in the ring. */
  public synchronized void updateOldestSources()
  {
    Hashtable seen = new Hashtable();
    try
    {
      for (long off = firstOffset(); off >= 0; off = nextOffset(off))
      {
        byte[] rec = _rb.readBufferedRecord(off);
        String name = new String(rec, 16, ByteUtil.toInt2(rec, 6));
        Source s = (Source) _sourceTable.get(name);
        if (s != null && seen.put(name, name) == null)
        {
          s.oldestId = ByteUtil.toInt4(rec, 0);
          s.oldestTime = Double.longBitsToDouble(ByteUtil.toLong(rec, 8, 8));
        }
      }
    }
    catch (IOException e)
    {
      UserMsg.error("OrbServer: " + e.getMessage());
    }
  }

  /** @return -1 when the ring was found corrupted, 0 while its statistics scan runs, 1 after */
  public synchronized int statisticsScanComplete()
  {
    return _corrupted ? -1 : _scanInProgress ? 0 : 1;
  }

  public synchronized void ringBufferScanInProgress(boolean inProgress)
  {
    _scanInProgress = inProgress;
  }

  public synchronized void ringBufferCorrupted(boolean corrupted)
  {
    _corrupted = corrupted;
  }

  /** The caller's count of packets waiting to be stored; shown in debug output only. */
  public void setDataVectorSize(int n)
  {
    if (_debug && n > 100)
      UserMsg.debug("OrbServer: " + n + " packets waiting");
  }

  /** @return the time the server started (s) */
  public double serverStarted()
  {
    return _started;
  }

  /** @return the seconds the server has run, with 3 decimals */
  public String getRTMTime()
  {
    DecimalFormat df = new DecimalFormat();
    df.setMinimumFractionDigits(3);
    df.setMaximumFractionDigits(3);
    df.setGroupingUsed(false);
    return df.format(System.currentTimeMillis() / 1000.0 - _started);
  }

  /** Stops serving and storing; tells each client that it closes (message 11) and drops them. */
  public void terminate()
  {
    _terminated = true;
    try
    {
      _serverSocket.close();
    }
    catch (IOException e)
    {
    }
    synchronized (_clients)
    {
      for (int i = 0; i < _clients.size(); i++)
      {
        Client c = (Client) _clients.get(i);
        try
        {
          c.reply(11, 0, "server terminating");
        }
        catch (IOException e)
        {
        }
        c.close();
      }
    }
    synchronized (this)
    {
      notifyAll();
    }
  }

  private long firstOffset()
  {
    return _rb.isEmpty() ? -1 : _rb.getOldestDataOffset();
  }

  /** @return the offset after the record at off, -1 after the newest */
  private long nextOffset(long off) throws IOException
  {
    long n = _rb.nextRecordOffset(off);
    return n == _rb.getNextDataOffset() ? -1 : n;
  }

  /**
   * @return the offset of the first record whose id is at least id (by time: whose time is at
   *         least t), or the next offset when there is none
   */
  private synchronized long locate(int id, double t, boolean byTime) throws IOException
  {
    for (long off = firstOffset(); off >= 0; off = nextOffset(off))
    {
      byte[] rec = _rb.readBufferedRecord(off);
      if (byTime ? Double.longBitsToDouble(ByteUtil.toLong(rec, 8, 8)) >= t : ByteUtil.toInt4(rec, 0) >= id)
        return off;
    }
    return _rb.getNextDataOffset();
  }

  private boolean trusted(String address)
  {
    StringTokenizer st = new StringTokenizer(_trusted, ", ");
    while (st.hasMoreTokens())
      if (st.nextToken().equals(address))
        return true;
    return false;
  }

  /** Serves one client: reads its requests and, after a get, streams it the packets. */
  private class Client extends Thread
  {
    private Socket           _socket;
    private DataInputStream  _in;
    private OutputStream     _out;
    private volatile RE      _select = null;
    private long             _pos;
    private int              _nextId;
    private boolean          _reaping = false;

    Client(Socket socket) throws IOException
    {
      super("OrbClient:" + socket.getInetAddress().getHostAddress());
      _socket = socket;
      _socket.setTcpNoDelay(!_nagle);
      _in = new DataInputStream(socket.getInputStream());
      _out = socket.getOutputStream();
      synchronized (OrbServer.this)
      {
        _pos = _rb.getNextDataOffset();
        _nextId = _latestId + 1;
      }
    }

    void close()
    {
      try
      {
        _socket.close();
      }
      catch (IOException e)
      {
      }
    }

    private void reply(int id, int status, String text) throws IOException
    {
      synchronized (_out)
      {
        OrbMessage.write(_out, id, status, text.getBytes());
      }
    }

    private void position(long off) throws IOException
    {
      synchronized (OrbServer.this)
      {
        _pos = off;
        byte[] rec = off == _rb.getNextDataOffset() ? null : _rb.readBufferedRecord(off);
        _nextId = rec == null ? _latestId + 1 : ByteUtil.toInt4(rec, 0);
      }
    }

    public void run()
    {
      synchronized (_clients)
      {
        if (_clients.size() >= _nClients)
        {
          try
          {
            reply(10, -1, "");
          }
          catch (IOException e)
          {
          }
          close();
          return;
        }
        _clients.add(this);
      }
      try
      {
        if (_timeoutMs > 0)
          _socket.setSoTimeout((int) _timeoutMs);
        while (!_terminated)
        {
          for (int i = 0, c; i < 4; i++)
            if ((c = _in.readUnsignedByte()) != OrbMessage.MARKER[i])
              i = c == OrbMessage.MARKER[0] ? 0 : -1;
          int cmd = _in.readInt();
          if (_debug)
            UserMsg.debug(getName() + ": request " + cmd);
          switch (cmd)
          {
            case 20: // open: "mbro", station id (24), sender (128), max hold, access
              _in.readFully(new byte[4 + 24 + 128 + 4 + 1]);
              reply(20, 0, "" + latestPacketId());
              break;
            case 9: // select: length, sources (regular expression) with NUL
            {
              byte[] b = new byte[_in.readInt()];
              _in.readFully(b);
              String expr = new String(b, 0, Math.max(b.length - 1, 0));
              RE select = new RE();
              select.setProgram(new RECompiler().compile(expr));
              int n = 0;
              synchronized (OrbServer.this)
              {
                for (int i = 0; i < _sources.size(); i++)
                  if (select.match(source(i).name))
                    n++;
              }
              _select = select;
              reply(9, 0, "" + n);
              break;
            }
            case 7: // seek: packet id
            {
              int id = _in.readInt();
              position(id == SEEK_NEWEST ? _rb.getNextDataOffset() : locate(id, 0, false));
              reply(7, 0, "" + _nextId);
              break;
            }
            case 12: // after: time (s)
              position(locate(0, _in.readDouble(), true));
              reply(12, 0, "" + _nextId);
              break;
            case 3: // get
              _in.readFully(new byte[16]);
              _socket.setSoTimeout(0);
              if (!_reaping)
              {
                _reaping = true;
                Thread t = new Thread(this::reap, getName() + ":reap");
                t.setDaemon(true);
                t.start();
              }
              break;
            case 1: // write: packet id, data length, source length, time, source, data
            {
              _in.readInt();
              int dataLen = _in.readUnsignedShort();
              int srcLen = _in.readUnsignedShort();
              double time = _in.readDouble();
              byte[] src = new byte[srcLen];
              byte[] data = new byte[dataLen];
              _in.readFully(src);
              _in.readFully(data);
              put(src, data, time);
              break;
            }
            default:
              reply(10, -1, "");
          }
        }
      }
      catch (Exception e)
      {
        if (_debug)
          UserMsg.debug(getName() + ": " + e);
      }
      finally
      {
        close();
        _clients.remove(this);
        _reaping = false;
        synchronized (OrbServer.this)
        {
          OrbServer.this.notifyAll();
        }
      }
    }

    private void put(byte[] src, byte[] data, double time) throws IOException
    {
      if (!_remotePuts && !trusted(_socket.getInetAddress().getHostAddress()))
      {
        UserMsg.log("OrbServer: write of " + new String(src) + " by " + getName() + " refused");
        reply(10, -2, "");
        return;
      }
      storePacket(data.length, src.length, time, src, data);
      if (new String(src).endsWith("/pf/dlcm") && _broadcastCallback != null)
      {
        OrbBroadcastData bd = new OrbBroadcastData(src, data);
        if (_broadcastCallback.invoke(OrbServer.this, bd) && bd.getReplySrc() != null)
          storePacket(bd.getReplyPkt().length, bd.getReplySrc().length, System.currentTimeMillis() / 1000.0,
                      bd.getReplySrc(), bd.getReplyPkt());
      }
    }

    /** Streams the selected packets from the client's position on. */
    private void reap()
    {
      try
      {
        while (_reaping && !_terminated)
        {
          byte[] rec;
          synchronized (OrbServer.this)
          {
            if (_pos == _rb.getNextDataOffset() && _nextId > _latestId)
            {
              OrbServer.this.wait(1000);
              continue;
            }
            rec = _rb.readBufferedRecord(_pos);
            if (rec == null || rec.length < 16 || ByteUtil.toInt4(rec, 0) != _nextId)
            {
              // overwritten by newer packets (or numbered anew): go on at the oldest one still there
              long off = locate(_nextId, 0, false);
              if (_gapChecks && off != _rb.getNextDataOffset())
                UserMsg.log(getName() + ": gap after packet " + (_nextId - 1));
              position(off);
              continue;
            }
            _pos = _rb.nextRecordOffset(_pos);
            _nextId++;
          }
          int srcLen = ByteUtil.toInt2(rec, 6);
          String src = new String(rec, 16, srcLen);
          RE select = _select;
          if (select != null && !select.match(src))
            continue;
          byte[] data = new byte[rec.length - 16 - srcLen];
          System.arraycopy(rec, 16 + srcLen, data, 0, data.length);
          synchronized (_out)
          {
            OrbMessage.write(_out, 3, 0, OrbGetMsg.body(ByteUtil.toInt4(rec, 0),
                Double.longBitsToDouble(ByteUtil.toLong(rec, 8, 8)), src.getBytes(), data));
          }
        }
      }
      catch (Exception e)
      {
        close();
      }
    }
  }
}
