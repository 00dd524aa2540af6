package kmi.q330;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import kmi.tools.IOTimeoutException;
import kmi.tools.Misc;
import kmi.tools.SimpleUDP;
import kmi.tools.UserMsg;

/**
 * One Q330 digitizer on one logical port, over UDP: registration by challenge and response on
 * the control port, information and status requests, the commands, and the data records of the
 * data port, acknowledged in order so that the digitizer keeps at most its window unacknowledged.
 * Commands given a fresh socket go to the digitizer's base (configuration) port, registering
 * there for the one command.
 */
public class Q330Digitizer {

  /** Tries of a command before giving up. */
  private static final int RETRIES = 3;

  /** Name used in messages. */
  private String _name;

  /** Serial number. */
  private long _serial;

  /** Authorization code. */
  private long _auth;

  /** Logical (data) port, 1 to 4. */
  private int _logicalPort;

  /** Control socket of the logical port. */
  private SimpleUDP _ctrl = null;

  /** Data socket of the logical port. */
  private SimpleUDP _data = null;

  /** Digitizer host. */
  private String _host = null;

  /** Digitizer base (configuration) port. */
  private int _basePort = 0;

  /** Digitizer control port of the logical port. */
  private int _ctrlPort = 0;

  private boolean _debug = false;

  private boolean _isSPlus = false;

  private boolean _ignoreData = false;

  private boolean _skipPGAAndHF = false;

  /** Gain of each input. */
  private int[] _gains = {1, 1, 1, 1, 1, 1};

  /** High sample rate, or zero. */
  private int _highSPS = 0;

  /** Received blockettes, in order. */
  private Vector _rxDataBuf = new Vector();

  /** False once acking has been stopped. */
  private volatile boolean _acking = true;

  /** True while the data worker runs. */
  private volatile boolean _running = false;

  private Thread _dataWorker = null;

  /** Command sequence number. */
  private int _seq = 0;

  /* Last readings. */
  private int _inputMilliVolts = 0;

  private int _sysTemperature = 0;

  private int _clockDrift = 0;

  private int _preampStatus = 0;

  private Q330Pkt_C1_FIX _fixedInfo = null;

  private IOStats _ioStats = new IOStats();

  /* Registrations, counted for power cycle mode. */
  private int _registrationCount = 0;

  private long _registrationSpacing = 0;

  private long _registrationReference = 0;

  private Random _random = new Random();

  /**
   * @param name Name used in messages.
   * @param serialHex Serial number, hex.
   * @param authHex Authorization code, hex.
   * @param logicalPort Logical port, 1 to 4.
   */
  public Q330Digitizer(String name, String serialHex, String authHex, int logicalPort) {
    _name = name;
    _serial = Long.parseUnsignedLong(serialHex, 16);
    _auth = Long.parseUnsignedLong(authHex, 16);
    _logicalPort = logicalPort;
  }

  /** Protocol counters. */
  public static class IOStats {
    int cmdsSent, answers, timeouts, crcErrors, records, outOfOrder, acks, blocketteErrors;

    public String toString() {
      return "Commands sent: " + cmdsSent + Misc.EOL + "Answers: " + answers + Misc.EOL +
             "Timeouts: " + timeouts + Misc.EOL + "CRC errors: " + crcErrors + Misc.EOL +
             "Data records: " + records + Misc.EOL + "Out of order: " + outOfOrder + Misc.EOL +
             "Acks sent: " + acks + Misc.EOL + "Bad blockettes: " + blocketteErrors;
    }
  }

  /** The token memory of data port 1, as far as it is read. */
  public static class TokenMemory {
    private String _stationID;

    TokenMemory(String stationID) {
      _stationID = stationID;
    }

    public String getStationID() {
      return _stationID;
    }
  }

  // ------------------------------------------------------------------ packets

  private static void put16(byte[] buf, int off, int value) {
    buf[off] = (byte) (value >> 8);
    buf[off + 1] = (byte) value;
  }

  private static void put32(byte[] buf, int off, int value) {
    put16(buf, off, value >> 16);
    put16(buf, off + 2, value);
  }

  private static void put64(byte[] buf, int off, long value) {
    put32(buf, off, (int) (value >> 32));
    put32(buf, off + 4, (int) value);
  }

  private static long get64(byte[] buf, int off) {
    return ((long) SampleDataBlockette.i32(buf, off) << 32) |
           (SampleDataBlockette.i32(buf, off + 4) & 0xFFFFFFFFL);
  }

  /**
   * Build a packet.
   * @return Header, payload and CRC.
   */
  static byte[] packet(int cmd, int seq, int ack, byte[] payload) {
    byte[] pkt = new byte[Q330Defs.HEADER_LEN + payload.length];
    pkt[Q330Defs.OFF_CMD] = (byte) cmd;
    pkt[Q330Defs.OFF_VER] = (byte) Q330Defs.VERSION;
    put16(pkt, Q330Defs.OFF_LEN, payload.length);
    put16(pkt, Q330Defs.OFF_SEQ, seq);
    put16(pkt, Q330Defs.OFF_ACK, ack);
    System.arraycopy(payload, 0, pkt, Q330Defs.HEADER_LEN, payload.length);
    put32(pkt, 0, Q330CRC.calc(pkt, 4, pkt.length - 4));
    return pkt;
  }

  /** @return True when a received packet's length and CRC are right. */
  static boolean isValid(byte[] buf, int len) {
    return len >= Q330Defs.HEADER_LEN &&
           SampleDataBlockette.u16(buf, Q330Defs.OFF_LEN) + Q330Defs.HEADER_LEN == len &&
           SampleDataBlockette.i32(buf, 0) == Q330CRC.calc(buf, 4, len - 4);
  }

  /**
   * Send a command and wait for its answer, trying again on silence.
   * @param answer The expected answer code.
   * @return The answer packet.
   * @throws IOException when refused or unanswered.
   */
  private synchronized byte[] exchange(SimpleUDP udp, int cmd, byte[] payload, int answer)
      throws IOException {
    _seq = (_seq + 1) & 0xFFFF;
    byte[] pkt = packet(cmd, _seq, 0, payload);
    byte[] buf = new byte[Q330Defs.MAX_PKT];
    for (int attempt = 1; ; attempt++) {
      udp.send(pkt, pkt.length);
      _ioStats.cmdsSent++;
      try {
        while (true) {
          int len = udp.receive(buf);
          if (!isValid(buf, len)) {
            _ioStats.crcErrors++;
            continue;
          }
          // An answer to an earlier try or command.
          if (SampleDataBlockette.u16(buf, Q330Defs.OFF_ACK) != _seq) continue;
          _ioStats.answers++;
          int code = buf[Q330Defs.OFF_CMD] & 0xFF;
          if (code == Q330Defs.C1_CERR) {
            throw new IOException(_name + ": command 0x" + Misc.toHex(cmd, 2) + " refused, error " +
                                  SampleDataBlockette.u16(buf, Q330Defs.HEADER_LEN));
          }
          if (code != answer) {
            throw new IOException(_name + ": command 0x" + Misc.toHex(cmd, 2) +
                                  " got answer 0x" + Misc.toHex(code, 2));
          }
          return Arrays.copyOf(buf, len);
        }
      }
      catch (IOTimeoutException e) {
        _ioStats.timeouts++;
        if (attempt >= RETRIES) {
          throw new IOTimeoutException(_name + ": no answer to command 0x" + Misc.toHex(cmd, 2) +
                                       " after " + RETRIES + " tries");
        }
        if (_debug) {
          UserMsg.debug(_name + ": no answer to command 0x" + Misc.toHex(cmd, 2) + ", trying again");
        }
      }
    }
  }

  /** @return A payload holding the serial number. */
  private byte[] serialPayload() {
    byte[] payload = new byte[8];
    put64(payload, 0, _serial);
    return payload;
  }

  /**
   * Register with the server behind a socket: ask, answer its challenge with the MD5 of the
   * challenge, server address, port, registration number, authorization code, serial number and
   * a random number, all in hex, and take its ack.
   */
  private void registerOn(SimpleUDP udp) throws IOException {
    byte[] ch = exchange(udp, Q330Defs.C1_RQSRV, serialPayload(), Q330Defs.C1_SRVCH);
    int h = Q330Defs.HEADER_LEN;
    long challenge = get64(ch, h);
    int ip = SampleDataBlockette.i32(ch, h + 8);
    int port = SampleDataBlockette.u16(ch, h + 12);
    int reg = SampleDataBlockette.u16(ch, h + 14);
    long random = _random.nextLong();
    String text = String.format("%016x%08x%04x%04x%016x%016x%016x", challenge, ip, port, reg, _auth,
                                _serial, random);
    byte[] md5;
    try {
      md5 = MessageDigest.getInstance("MD5").digest(text.getBytes());
    }
    catch (NoSuchAlgorithmException e) {
      throw new IOException(e.toString());
    }
    byte[] rsp = new byte[48];
    put64(rsp, 0, _serial);
    put64(rsp, 8, challenge);
    put32(rsp, 16, ip);
    put16(rsp, 20, port);
    put16(rsp, 22, reg);
    put64(rsp, 24, random);
    System.arraycopy(md5, 0, rsp, 32, 16);
    exchange(udp, Q330Defs.C1_SRVRSP, rsp, Q330Defs.C1_CACK);
  }

  /**
   * Send one command to the base port: register, command, deregister.
   */
  private void command(SimpleUDP udp, int cmd, byte[] payload) throws IOException {
    try {
      registerOn(udp);
      exchange(udp, cmd, payload, Q330Defs.C1_CACK);
      exchange(udp, Q330Defs.C1_DSRV, serialPayload(), Q330Defs.C1_CACK);
    }
    finally {
      udp.close();
    }
  }

  private void control(SimpleUDP udp, int flags) throws IOException {
    byte[] payload = new byte[2];
    put16(payload, 0, flags);
    command(udp, Q330Defs.C1_CTRL, payload);
  }

  private void command16(SimpleUDP udp, int cmd, int value) throws IOException {
    byte[] payload = new byte[2];
    put16(payload, 0, value);
    command(udp, cmd, payload);
  }

  // ------------------------------------------------------------------ connection

  /**
   * @param ctrl Control socket of the logical port.
   * @param data Data socket of the logical port.
   */
  public void connect(SimpleUDP ctrl, SimpleUDP data) {
    _ctrl = ctrl;
    _data = data;
  }

  /**
   * @param host Digitizer host.
   * @param basePort Its base (configuration) port.
   * @param ctrlPort Its control port of this logical port.
   */
  public void setHostAndBasePort(String host, int basePort, int ctrlPort) {
    _host = host;
    _basePort = basePort;
    _ctrlPort = ctrlPort;
  }

  /**
   * Register on the control port and read the fixed information.
   */
  public void register() throws IOException {
    if (_debug) UserMsg.debug(_name + ": registering on " + _host + ":" + _ctrlPort);
    registerOn(_ctrl);
    long now = System.currentTimeMillis();
    if (_registrationCount == 0) {
      _registrationReference = now;
    }
    else {
      _registrationSpacing = now - _lastRegistration;
    }
    _lastRegistration = now;
    _registrationCount++;
    requestFixedPkt();
  }

  /** Time of the last registration. */
  private long _lastRegistration = 0;

  /**
   * Stop the data worker, deregister and close the sockets.
   * @param waitMs Time to wait for the deregistration ack; 0 sends it without waiting.
   */
  public void disconnect(int waitMs) throws IOException {
    _running = false;
    try {
      if (_ctrl != null) {
        if (waitMs > 0) {
          _ctrl.setTimeout(waitMs);
          exchange(_ctrl, Q330Defs.C1_DSRV, serialPayload(), Q330Defs.C1_CACK);
        }
        else {
          byte[] pkt = packet(Q330Defs.C1_DSRV, ++_seq & 0xFFFF, 0, serialPayload());
          _ctrl.send(pkt, pkt.length);
        }
      }
    }
    finally {
      if (_ctrl != null) _ctrl.close();
      if (_data != null) _data.close();
    }
  }

  public void setDebug(boolean debug) {
    _debug = debug;
  }

  // ------------------------------------------------------------------ model, gains and rates

  /**
   * @param isSPlus True for a Q330S+ (or M+), which has programmable gains and a high rate.
   * @param ignoreData Power cycle mode.
   * @param skipPGAAndHF True to never send the gains and high rate.
   * @param isMPlus True for a Q330M+, which takes the same packets here.
   */
  public void setQ330SPlus(boolean isSPlus, boolean ignoreData, boolean skipPGAAndHF,
                           boolean isMPlus) {
    _isSPlus = isSPlus;
    _ignoreData = ignoreData;
    _skipPGAAndHF = skipPGAAndHF;
  }

  public boolean isQ330SPlus() {
    return _isSPlus;
  }

  /**
   * @param channel Input, 0 to 5.
   * @param gain Gain.
   */
  public void setGain(int channel, int gain) {
    _gains[channel] = gain;
  }

  /**
   * @param sps The high sample rate (frequency bit 7), or zero.
   */
  public void setHighFrequency(int sps) {
    _highSPS = sps;
  }

  /**
   * Send the gains and the high rate to a Q330S+ (u8 gain per input, u16 high rate).
   */
  public void setPGAAndHF(SimpleUDP udp) throws IOException {
    if (!_isSPlus || _skipPGAAndHF) {
      udp.close();
      return;
    }
    byte[] payload = new byte[8];
    for (int i = 0; i < 6; i++) {
      payload[i] = (byte) _gains[i];
    }
    put16(payload, 6, _highSPS);
    command(udp, Q330Defs.C1_SPGA, payload);
  }

  // ------------------------------------------------------------------ information

  /** @return The logical port settings. */
  public Q330Pkt_C1_LOG getLogicalPortInfo() throws IOException {
    byte[] payload = new byte[2];
    put16(payload, 0, _logicalPort);
    return new Q330Pkt_C1_LOG(exchange(_ctrl, Q330Defs.C1_RQLOG, payload, Q330Defs.C1_LOG));
  }

  /**
   * Read the status: u16 input power in 150 mV steps, i16 temperature in degrees C, i32 clock
   * phase in microseconds, u16 preamp status.
   */
  public void getStatusInfo() throws IOException {
    byte[] stat = exchange(_ctrl, Q330Defs.C1_RQSTAT, new byte[0], Q330Defs.C1_STAT);
    int h = Q330Defs.HEADER_LEN;
    _inputMilliVolts = SampleDataBlockette.u16(stat, h) * 150;
    _sysTemperature = (short) SampleDataBlockette.u16(stat, h + 2);
    _clockDrift = SampleDataBlockette.i32(stat, h + 4);
    _preampStatus = SampleDataBlockette.u16(stat, h + 8);
  }

  /** @return The preamp status bits of the last status. */
  public int getPreampStatus() {
    return _preampStatus;
  }

  /**
   * @return Counts of the 6 inputs grounded, then of the 6 inputs on the reference.
   */
  public int[] getCalibrationCounts() throws IOException {
    byte[] pkt = exchange(_ctrl, Q330Defs.C1_RQCCNT, new byte[0], Q330Defs.C1_CCNT);
    int[] counts = new int[12];
    for (int i = 0; i < 12; i++) {
      counts[i] = SampleDataBlockette.i32(pkt, Q330Defs.HEADER_LEN + 4 * i);
    }
    return counts;
  }

  /** @return The fixed information read at registration or by requestFixedPkt. */
  public Q330Pkt_C1_FIX getFixedInfo() {
    return _fixedInfo;
  }

  /** Read the fixed information again. */
  public void requestFixedPkt() throws IOException {
    _fixedInfo = new Q330Pkt_C1_FIX(exchange(_ctrl, Q330Defs.C1_RQFIX, new byte[0],
                                             Q330Defs.C1_FIX));
  }

  /**
   * Read the token memory of data port 1 through the base port. Answer: u16 memory type, u16
   * length, then tokens of u8 id, u8 length, data; token 3 holds the network (2) and station (5)
   * codes.
   * @return The tokens, or null when they can't be read.
   */
  public TokenMemory requestDP1TokenMemory() {
    SimpleUDP udp = null;
    try {
      udp = new SimpleUDP(_host, _basePort, 10000);
      registerOn(udp);
      byte[] payload = new byte[2];
      put16(payload, 0, 1);
      byte[] mem = exchange(udp, Q330Defs.C1_RQMEM, payload, Q330Defs.C1_MEM);
      exchange(udp, Q330Defs.C1_DSRV, serialPayload(), Q330Defs.C1_CACK);
      int off = Q330Defs.HEADER_LEN + 4;
      int end = Math.min(mem.length, off + SampleDataBlockette.u16(mem, Q330Defs.HEADER_LEN + 2));
      while (off + 2 <= end) {
        int id = mem[off] & 0xFF;
        int len = mem[off + 1] & 0xFF;
        if (id == 3 && len >= 7) {
          return new TokenMemory(new String(mem, off + 4, 5).trim());
        }
        off += 2 + len;
      }
    }
    catch (IOException e) {
      UserMsg.error(_name + ": can't read the DP1 tokens - " + e.getMessage());
    }
    finally {
      if (udp != null) udp.close();
    }
    return null;
  }

  /**
   * @param channel Input (all inputs share the filters).
   * @param sps Sample rate.
   * @return The filter delay of that rate in ms.
   */
  public int getFilterDelay(int channel, int sps) {
    int bit = Q330Defs.spsToBitNo(sps);
    if (_fixedInfo == null || bit < 0) return 0;
    return Math.round(_fixedInfo.getFilterDelayMicros(bit) / 1000.0f);
  }

  public int getInputPowerMilliVolts() {
    return _inputMilliVolts;
  }

  public int getSysTemperatureCelsius() {
    return _sysTemperature;
  }

  /** @return The clock phase of the last data record or status, microseconds. */
  public int getClockDrift() {
    return _clockDrift;
  }

  public IOStats getIOStats() {
    return _ioStats;
  }

  public int getRegistrationCount() {
    return _registrationCount;
  }

  public void setRegistrationCount(int count) {
    _registrationCount = count;
  }

  /** @return Time between the last two registrations, ms. */
  public long getRegistrationSpacing() {
    return _registrationSpacing;
  }

  /** @return Time of the first registration, ms. */
  public long getRegistrationReference() {
    return _registrationReference;
  }

  // ------------------------------------------------------------------ data flow

  /**
   * Select the channels and rates of the logical port and open its data port. C1_SLOG payload:
   * u16 logical port, u16 flags (flush), a frequency bit mask for each of the 6 inputs, 2 spare.
   * @param freqBitMask Frequency bits of each input.
   * @param flush True to drop the data buffered in the digitizer first.
   */
  public void startDataFlow(byte[] freqBitMask, boolean flush) throws IOException {
    exchange(_ctrl, Q330Defs.C1_SLOG, slogPayload(freqBitMask, flush), Q330Defs.C1_CACK);
    _acking = true;
    _running = true;
    _dataWorker = new DataWorker();
    _dataWorker.setName(_name + ".data");
    _dataWorker.start();
    byte[] payload = new byte[2];
    put16(payload, 0, _logicalPort);
    byte[] pkt = packet(Q330Defs.DT_OPEN, 0, 0, payload);
    _data.send(pkt, pkt.length);
  }

  private byte[] slogPayload(byte[] freqBitMask, boolean flush) {
    byte[] payload = new byte[12];
    put16(payload, 0, _logicalPort);
    put16(payload, 2, flush ? Q330Defs.SLOG_FLUSH : 0);
    System.arraycopy(freqBitMask, 0, payload, 4, 6);
    return payload;
  }

  /** Deselect all channels, so the digitizer stops sending. */
  public void stopDataFlow() throws IOException {
    exchange(_ctrl, Q330Defs.C1_SLOG, slogPayload(new byte[6], false), Q330Defs.C1_CACK);
  }

  /** Take and acknowledge no more data records; the digitizer keeps them for the next time. */
  public void stopAcking() {
    _acking = false;
  }

  /** @return The received blockettes, oldest first; the caller removes what it takes. */
  public Vector getRxDataBuf() {
    return _rxDataBuf;
  }

  public int getRxDataBufSize() {
    return _rxDataBuf.size();
  }

  /**
   * Take the data records in sequence order and acknowledge the last one taken. A record is
   * u32 seconds since 2000, i32 clock phase in microseconds, then blockettes to its end.
   */
  private class DataWorker extends Thread {
    public void run() {
      byte[] buf = new byte[Q330Defs.MAX_PKT];
      int expected = -1;
      while (_running) {
        int len;
        try {
          len = _data.receive(buf);
        }
        catch (IOTimeoutException e) {
          continue;
        }
        catch (IOException e) {
          if (_running && !_ignoreData) UserMsg.error(_name + ": data port - " + e.getMessage());
          break;
        }
        if (!isValid(buf, len)) {
          _ioStats.crcErrors++;
          continue;
        }
        if ((buf[Q330Defs.OFF_CMD] & 0xFF) != Q330Defs.DT_DATA || !_acking) continue;
        _ioStats.records++;
        int seq = SampleDataBlockette.u16(buf, Q330Defs.OFF_SEQ);
        if (expected >= 0 && seq != expected) {
          // A repeat or a record after a lost one: the last ack makes the digitizer resend.
          _ioStats.outOfOrder++;
        }
        else {
          takeRecord(buf, len);
          expected = (seq + 1) & 0xFFFF;
        }
        byte[] ack = packet(Q330Defs.DT_DACK, 0, (expected - 1) & 0xFFFF, new byte[0]);
        try {
          _data.send(ack, ack.length);
          _ioStats.acks++;
        }
        catch (IOException e) {
          if (_running) UserMsg.error(_name + ": data ack - " + e.getMessage());
        }
      }
    }
  }

  /** Decode a data record's blockettes into the receive buffer. */
  private void takeRecord(byte[] buf, int len) {
    int h = Q330Defs.HEADER_LEN;
    long timeMs = ((SampleDataBlockette.i32(buf, h) & 0xFFFFFFFFL) + Q330Defs.EPOCH_2000_SEC) *
                  1000L;
    _clockDrift = SampleDataBlockette.i32(buf, h + 4);
    int off = h + 8;
    try {
      while (off < len) {
        SampleDataBlockette blk = SampleDataBlockette.parse(buf, off, len, timeMs);
        off += blk.getLength();
        if (blk.getChannel() == 1001) _inputMilliVolts = blk.getSamples()[0] * 150;
        if (blk.getChannel() == 1002) _sysTemperature = blk.getSamples()[0];
        _rxDataBuf.addElement(blk);
      }
    }
    catch (IOException e) {
      _ioStats.blocketteErrors++;
      if (_debug) UserMsg.debug(_name + ": " + e.getMessage());
    }
  }

  // ------------------------------------------------------------------ calibration and commands

  /**
   * Start a sensor calibration on the control port. C1_QCAL payload: u16 mode (waveform in the
   * low 6 bits), u16 duration in s, then the five further words as given.
   */
  public void startSensorCal(int mode, int durationSec, int cmd2, int cmd3, int cmd4, int cmd5,
                             int cmd6) {
    byte[] payload = new byte[14];
    int[] words = {mode, durationSec, cmd2, cmd3, cmd4, cmd5, cmd6};
    for (int i = 0; i < words.length; i++) {
      put16(payload, 2 * i, words[i]);
    }
    try {
      exchange(_ctrl, Q330Defs.C1_QCAL, payload, Q330Defs.C1_CACK);
    }
    catch (IOException e) {
      UserMsg.error(_name + ": sensor calibration not started - " + e.getMessage());
    }
  }

  /** Input multiplexer: 0 normal, 1 grounded with the preamps on, 2 reference. */
  public void setInputsNormal(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SMUX, 0);
  }

  public void setInputsGroundedPreampsOn(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SMUX, 1);
  }

  public void setInputsReferenceOn(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SMUX, 2);
  }

  /** Preamps: 0 off, 1 on at low gain, 2 on at high gain. */
  public void configurePreampsOff(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SPREAMP, 0);
  }

  public void configurePreampsOnLowGain(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SPREAMP, 1);
  }

  public void configurePreampsOnHighGain(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SPREAMP, 2);
  }

  /** Timing mode of a Q330M+: 0 GPS, 1 PTP. */
  public void setMPlusGPSMode(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SMODE, 0);
  }

  public void setMPlusPTPMode(SimpleUDP udp) throws IOException {
    command16(udp, Q330Defs.C1_SMODE, 1);
  }

  public void saveConfigToEEPROM(SimpleUDP udp) throws IOException {
    control(udp, Q330Defs.CTRL_SAVE);
  }

  public void rebootQ330(SimpleUDP udp) throws IOException {
    control(udp, Q330Defs.CTRL_REBOOT);
  }

  public void resyncQ330(SimpleUDP udp) throws IOException {
    control(udp, Q330Defs.CTRL_RESYNC);
  }

  public void flushQ330(SimpleUDP udp) throws IOException {
    control(udp, Q330Defs.CTRL_FLUSH);
  }

  public void setPowerCycle(SimpleUDP udp) throws IOException {
    control(udp, Q330Defs.CTRL_POWER_CYCLE);
  }

  public void setNoPowerCycle(SimpleUDP udp) throws IOException {
    control(udp, Q330Defs.CTRL_NO_POWER_CYCLE);
  }

  /** Set the real-time clock to this computer's clock: u32 s since 2000, u32 microseconds. */
  public void setRTCToPCClock(SimpleUDP udp) throws IOException {
    long now = System.currentTimeMillis();
    byte[] payload = new byte[8];
    put32(payload, 0, (int) (now / 1000 - Q330Defs.EPOCH_2000_SEC));
    put32(payload, 4, (int) (now % 1000) * 1000);
    command(udp, Q330Defs.C1_SRTC, payload);
  }

  /** Sensor control: u16 0 = the active control lines, 1 = the SSC mapping; u16 bits. */
  public void setSensorControlBits(SimpleUDP udp, int bits) throws IOException {
    byte[] payload = new byte[4];
    put16(payload, 2, bits);
    command(udp, Q330Defs.C1_SSC, payload);
  }

  public void setSSCSensorControl(SimpleUDP udp, int bits) throws IOException {
    byte[] payload = new byte[4];
    put16(payload, 0, 1);
    put16(payload, 2, bits);
    command(udp, Q330Defs.C1_SSC, payload);
  }
}
