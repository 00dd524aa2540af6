/*
 * Serves a block-mode packet protocol over a DataConnection: monitor() reads AltusEmulationPacket
 * requests in a loop, dispatches on the type code and answers with ack, status, parameter,
 * directory, file-block and event-summary packets. Replies go through sendPacket into the shared
 * _packetVector, which the BlockTxWorker thread drains in FIFO order to the output stream; a
 * StatusWorker thread adds status packets about every two minutes while SDS runs. sdsQueue feeds
 * continuous data into the AltusSDSRingBuffer and streams the packets it returns. A parameter
 * write from the peer is rebuilt by processNewParams into ./mconfig and config.jar, which a later
 * acquisition restart request installs.
 */
package kmi.smarts.lib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import kmi.altus.AltusDirEntry;
import kmi.altus.AltusEmulationPacket;
import kmi.altus.AltusPacket;
import kmi.altus.AltusPacketException;
import kmi.altus.AltusParms;
import kmi.altus.EvtSummaryPacket;
import kmi.altus.ExtStatusPacket;
import kmi.altus.GenericEvent;
import kmi.altus.SDSDataPacket;
import kmi.altus.StatusPacket;
import kmi.tools.ByteUtil;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/*====================================================================*
 * AltusEmulatedBlockMode
 *====================================================================*/
public class AltusEmulatedBlockMode {
  // Protocol modes
  public static final int BLOCKMODE = 1;
  /**
   * COMMANDMODE is returned when the packet reader reports "Command mode.", and MODEMMODE when a
   * packet read times out with the modem enabled; BLOCKMODE covers every other exit from
   * monitor().
   */
  public static final int COMMANDMODE = 2;
  public static final int MODEMMODE = 3;

  /**
   * Delay that request 11 adds before the acquisition restart: 5 * 60 * 1000 = 300000 ms, five
   * minutes.
   */
  static final int AQRESTARTTIME = (5 * 60 * 1000);
  // Seconds from 1970 to 1980
  static final int TENYEARS = (3652 * 24 * 3600);
  /**
   * 1000 * 1024 = 1,024,000, the same figure sendStatusPacket uses as the default free space for
   * drive A.
   */
  static final int MINSTORAGE = (1000 * 1024);


  /**
   * Supplies the name used in log messages, the quit, enabled and triggered state, and the pending
   * acquisition restart object that several requests test.
   */
  AltusEmulatorBase _parent;
  /**
   * Shared by monitor(), which reads its input stream, by the BlockTxWorker, which writes its
   * output stream, and by the watchdog thread, which may disconnect it.
   */
  DataConnection _altusDataCon;
  /**
   * Both workers are recreated on each monitor() call, and every return after they are built first
   * calls gracefulExit on both.
   */
  BlockTxWorker _blkTxWorker;
  StatusWorker _statusWorker;
  
  /**
   * Holds SDS records by sequence and channel so that request 33 can resend them, and carries the
   * SDS run state tested by sdsQueue, request 33 and the StatusWorker.
   */
  AltusSDSRingBuffer _sdsRingBuffer;   // Storage pool for packets

  /**
   * Outgoing packet queue that also serves as the lock: sendPacket and BlockTxWorker.gracefulExit
   * notify on it, the BlockTxWorker waits on it, and request 32 code 3 clears it together with the
   * ring buffer under the same lock.
   */
  Vector _packetVector;

  private final int TIME_SRC_OTHER =    -1;
  private final int TIME_SRC_RTC =       0;
  private final int TIME_SRC_KEYBOARD =  1;
  private final int TIME_SRC_GPS =       3;
  private final int TIME_SRC_TOE =       4;


  /**
   * Set by sdsRecordSizes from its channel count arguments.
   */
  int _nChannels = 0;
  int _strChannels = 0;
  String[] _digitizerNames;
  String[] _channelIDs;
  int[] _channelNumbers;

  /**
   * Seconds without a received packet before the watchdog in monitor() disconnects; zero or less
   * disables the watchdog. It is set by sdsParams.
   */
  int _packetTmo;
  /**
   * Filled from the first digitizer's LocalSerialNumber in sendStatusPacket and stamped on each
   * queued SDS record by sdsQueue, so it stays 0 until a status packet has been built.
   */
  int _serialNo;
  /**
   * _triggerState and _aqState are OR'd into the status packet's trigger field: setTriggered gives
   * 2 or 0, and setAqState gives 1 or 0.
   */
  int _triggerState;
  int _aqState;
  /**
   * Sequence for setMessage packets; it is narrowed to a byte when sent, so the number on the wire
   * wraps after 256 messages.
   */
  int _msgSeq;
  /**
   * Number of live SDS packets that sdsQueue drops without sending; request 33 with a mode byte of
   * 2 sets it to 6, and monitor() zeroes it on entry.
   */
  int _sdsToss;

  /**
   * Bits of _dialMask as received by modemParams; sendParameterPacket moves each one to the
   * position of the matching CALL_ON_* flag, with bit 0 used for modem enable.
   */
  private static final int DIAL_EVENT = (1 << 0);
  private static final int DIAL_CHECKIN = (1 << 1);
  private static final int DIAL_ALARM = (1 << 2);
  private static final int DIAL_LOSTAC = (1 << 3);
  private static final int DIAL_LOWBATTERY = (1 << 4);
  private static final int DIAL_LOSTGPS = (1 << 5);
  private static final int DIAL_TEMPERATURE = (1 << 6);

  /**
   * Bit positions of the modem flags word in the parameter packet; processNewParams decodes the
   * same positions from a received parameter packet.
   */
  private static final int CALL_ON_LOWBATTERY = (1 << 1);
  private static final int CALL_ON_LOSTAC = (1 << 2);
  private static final int CALL_ON_TEMPERATURE = (1 << 3);
  private static final int CALL_ON_EVENT = (1 << 4);
  private static final int CALL_ON_LOSTGPS = (1 << 5);
  private static final int CALL_ON_ALARM = (1 << 6);

  /**
   * Modem settings stored by modemParams and echoed into the parameter packet; _modemEnable also
   * decides whether a packet timeout in monitor() returns MODEMMODE.
   */
  boolean _modemEnable;
  int _dialMask;
  String _modemSetupCmd;
  String _modemDialCmd;
  String _modemHangupCmd;
  String _phNumber1;
  String _phNumber2;
  int _connectWait;
  int _retryCount;
  int _retryDelayS;
  int _maxDelayM;
  boolean _callCompletion;

  /**
   * Daily check-in settings, reported in the parameter packet only when _dailyCheckin is true.
   */
  boolean _dailyCheckin;
  /**
   * Set after request 2 has built a new configuration, so that a later request 10 installs
   * mconfig/config.jar; requests 1 and 2 clear it.
   */
  boolean _restartToLoadNewParams;
  int _dailyCKITime;
  int _dailyCKIDays;

  // download knowledge 
  ArrayList _openDir;
  /**
   * _openDir holds the AltusDirEntry list built by request 12, and _dirIndex is the next entry
   * request 4 will send; a null list means no listing is open.
   */
  int _dirIndex;
  /**
   * The file opened by request 14; _openFileFlag stays true until a short or failed read marks the
   * last block.
   */
  BufferedInputStream _openFile;
  boolean _openFileFlag;
  /**
   * Block buffer of _txSize bytes, kept while the peer repeats a sequence number; _lastSeqNo is
   * the sequence whose data it holds (-1 for none) and _nTxRead is the byte count read into it.
   */
  byte[] _transmitData;
  int _lastSeqNo;
  int _nTxRead;
  /**
   * Block size for file reads, chosen by closeOpenFile from _dynamicPackets and halved on repeated
   * retries, but not below 256; _txRetry counts repeats of one sequence before a halving.
   */
  int _txSize;
  int _txRetry;

  // SDS data values
  int _mode2retry;
  int _mode2Counter;
  /**
   * _bufSize and _compress are echoed in the parameter packet; a _bufSize of 0 reports the SDS
   * sample rate, block size and channel map as 0.
   */
  int _bufSize;
  boolean _compress;
  /**
   * Highest sample rate, from sdsRecordSizes; only data and channels at exactly this rate are
   * queued or mapped.
   */
  int _maxSPS;
  /**
   * Selects the file block size in closeOpenFile and is reported as the Buf256 setting.
   */
  int _dynamicPackets;
  /**
   * Watchdog countdown in seconds, reloaded from _packetTmo before each read. _tmoExit stops the
   * watchdog, and _tmoThread marks the current one, so a watchdog left from an earlier monitor()
   * call exits once a new one starts.
   */
  int _tmo;
  boolean _tmoExit;
  volatile Thread _tmoThread;

  /**
   * Resolved path of the file opened by request 14; it is passed to AltusEmulatorBase.clearArchive
   * once the last block has been sent.
   */
  String _reqFile;

  /*------------------------------------------------------------------*
   * Create:
   *//**
   * Create the Altus protocol object.
   *//*-------------------------------------------------------------------*/
  public AltusEmulatedBlockMode(AltusEmulatorBase parent, DataConnection dataCon) {
    // Only the vector and the ring buffer are created here; the workers and the watchdog are
    // created on each monitor() call, and most settings arrive later through the parameter
    // setters.
    _parent = parent;
    _altusDataCon = dataCon;
    _blkTxWorker = null;
    _statusWorker = null;
    _sdsRingBuffer = null;
    _packetVector = null;
    _nChannels = 0;
    _strChannels = 0;
    _mode2retry = 0;
    _mode2Counter = 0;
    _bufSize = 0;
    _packetTmo = 0;
    _compress = true;
    _digitizerNames = null;
    _channelIDs = null;
    _channelNumbers = null;
    _serialNo = 0;
    _triggerState = 0;
    _aqState = 1;
    _msgSeq = 0;
    _sdsToss = 0;

    _modemEnable = false;
    _dialMask = 0;
    _modemSetupCmd = null;
    _modemDialCmd = null;
    _modemHangupCmd = null;
    _phNumber1 = null;
    _phNumber2 = null;
    _connectWait = 0;
    _retryCount = 0;
    _retryDelayS = 0;
    _maxDelayM = 0;
    _callCompletion = true;
    _dailyCheckin = false;

    _restartToLoadNewParams = false;
    _dailyCKITime = 0;
    _dailyCKIDays = 0;

    _openDir = null;
    _dirIndex = 0;
    _openFile = null;
    _openFileFlag = false;
    _transmitData = null;
    _lastSeqNo = -1;
    _nTxRead = 0;
    // monitor() calls closeOpenFile on entry, which resets _txSize and _txRetry, so these starting
    // values are replaced before any file transfer.
    _txSize = 256;
    _txRetry = 4;

    _maxSPS = 0;

    _reqFile = null;

    // The default of 2 gives 4096-byte file blocks until bmParams changes it.
    _dynamicPackets = 2;
    // monitor() reloads this from _packetTmo before it is used.
    _tmo = 300;
    _tmoExit = false;

    _packetVector = new Vector();
    _sdsRingBuffer = new AltusSDSRingBuffer();

  } // End of method AltusEmulatedBlockMode


  /**
   * Checks incoming packets, processes them and also send records to
   * the Altus.
   *  BLOCKMODE = 1;     The connection was lost or monitoring ended
   *  COMMANDMODE = 2;   The Altus is configuring itself
   *  MODEMMODE = 3;     The modem call timed out
   *
   * @return            - returns a integer to define the reason the
   *                      connection was lost
   */
  public int monitor() {
    // Only used if _packetTmo is greater than zero:
    if (_packetTmo > 0) {
      // The watchdog counts _tmo down once per second while monitor() reloads it before every
      // read, so the link is dropped only after _packetTmo seconds with no packet; with 300 that
      // is five minutes of silence. The disconnect makes the blocked read fail, which ends the
      // loop.
      _tmo = _packetTmo;
      _tmoExit = false;
      _tmoThread = new Thread(new Runnable() {
        public void run() {
          while (!_tmoExit) {
            Misc.sleep(1000);
            // The thread exits when told to, or when a newer monitor() call has replaced
            // _tmoThread, so only one watchdog counts at a time.
            if (_tmoExit || Thread.currentThread() != _tmoThread) {
              break;
            }
            _tmo--;
            if (_tmo <= 0) {
              if (_altusDataCon != null) {
                _altusDataCon.disconnect();
              }
              break;
            }
          }
        }
      });
      _tmoThread.start();
    }

    try {
      // A failed connect returns BLOCKMODE after a two-second pause and stops the watchdog through
      // _tmoExit; no workers have been built at that point.
      if (!_altusDataCon.isConnected()) {
        _altusDataCon.connect();
      }
    } catch (Exception ex) {
      UserMsg.error(_parent.getName()+":Catch 13  "+ex.toString());
      new Throwable().printStackTrace();

      Misc.sleep(2000);
      _tmoExit = true;
      return BLOCKMODE;
    }
    // One buffered stream is reused for every packet, so bytes read ahead while parsing one packet
    // are kept for the next.
    BufferedInputStream stream = 
      new BufferedInputStream(_altusDataCon.getInputStream());

    // Initialize the tranmission workers
    _blkTxWorker = new BlockTxWorker(this);
    // Each worker starts its thread in its constructor, and both must exist before any sendPacket
    // call.
    _statusWorker = new StatusWorker(this);

    // Reset the toss counter for SDS data
    _sdsToss = 0;

    // Reset
    AltusEmulationPacket thePacket = null;
    // A listing or open file left from an earlier session is discarded; closeOpenFile also resets
    // the block size from _dynamicPackets.
    _openDir = null;
    _dirIndex = 0;
    closeOpenFile();

    // A real protocol monitor
    while (!_parent.isQuit()) {
      // The loop ends on quit or pending shutdown. While the parent is disabled it polls every 100
      // ms without reading, so incoming bytes wait in the stream.
      if (AltusEmulatorBase.isShutdownPending()) {
        break;
      }
      if (!_parent.isEnabled()) {
        Misc.sleep(100);
        continue;
      }

      // Read the packet
      thePacket = null;

      try {
        // Initialize the tmo count for every packet
        _tmo = _packetTmo;

        // Parses one packet from the stream; the reader reports mode changes and timeouts through
        // AltusPacketException messages, which are compared by exact text below.
        thePacket = new AltusEmulationPacket(stream);
      } catch (AltusPacketException ex1) {
        // Command mode always ends the loop. A timeout ends it with MODEMMODE when the modem is
        // enabled, or with BLOCKMODE when the modem is disabled and the connection has dropped.
        // Any other packet error is ignored and the next packet is read.
        if (ex1.getMessage().equals("Command mode.")) {
          _blkTxWorker.gracefulExit();
          _statusWorker.gracefulExit();
          _tmoExit = true;
          return COMMANDMODE;
        } else if (_modemEnable && 
            ex1.getMessage().equals("Packet timeout.")) {
          _blkTxWorker.gracefulExit();
          _statusWorker.gracefulExit();
          _tmoExit = true;
          return MODEMMODE;
        } else if (!_modemEnable && 
            ex1.getMessage().equals("Packet timeout.")&&
            !_altusDataCon.isConnected()) {
          _blkTxWorker.gracefulExit();
          _statusWorker.gracefulExit();
          _tmoExit = true;
          return BLOCKMODE;
        }
        continue;
      } catch (IOException ex) {
        // A stream failure disconnects and falls out of the loop to the common exit, which returns
        // BLOCKMODE.
        UserMsg.debug(_parent.getName()+": Disconnect 3 "+ex.toString());
        new Throwable().printStackTrace();

        _altusDataCon.disconnect();
        break;
      } 

      // Replies go back to the sender's source id on sub-channel 0 and carry the request's
      // sequence number.
      int destSubChan = 0;
      int destID = thePacket.getSourceId();

      // Process the packet by its request type code
      switch (thePacket.getTypeCode()) {
        // The answer is a 0x81 packet, or a 0 ack when the name and channel tables are not yet
        // set; clearing the flag cancels any pending configuration install.
        case 1:
          // Parameter request
          _restartToLoadNewParams = false;
          sendParameterPacket(thePacket.getSeqNo(), destSubChan, destID);
          break;

        // New parameters are accepted only on hosts where SMARTSUtil.iAmARockOrTSA() holds, and
        // only if processNewParams built the new configuration. The ack's status byte is 1 or 0,
        // and the flag arms request 10 to install the result.
        case 2:
          // New parameters written by the Altus
          _restartToLoadNewParams = false;
          if (SMARTSUtil.iAmARockOrTSA() && 
              processNewParams(thePacket)) {
              sendAckPacket(thePacket.getSeqNo(), destSubChan,
                  destID, 2, 1);
              _restartToLoadNewParams = true;
          }
          else {
              sendAckPacket(thePacket.getSeqNo(), destSubChan,
                  destID, 2, 0);
          }
          break;

        case 3:
          sendStatusPacket(thePacket.getSeqNo(), destSubChan, destID);
          break;

        // Sends the next entries of the listing opened by request 12, at most ten 22-byte entries
        // per 0x84 packet. With 25 entries the replies carry 10, 10 and 5 entries (220, 220 and
        // 110 bytes). The next request gets an empty 0x84, which ends the list and closes the
        // listing.
        case 4: {
          // Next block of directory entries
          if (_openDir != null) {
            int nSend = _openDir.size() - _dirIndex;
            long utcOffset = utcOffset();

            if (nSend > 0) {
              if (nSend > 10) {
                nSend = 10;
              }
              byte[] mark = new byte[nSend * 22];

              int cnt = 0;
              for (int i = 0; i < nSend; i++) {
                AltusDirEntry entry = (AltusDirEntry)_openDir.get(_dirIndex++);

                // Creation times come from File.lastModified and are shifted by the GPS-to-UTC
                // offset just before sending; each entry goes out once, because _dirIndex only
                // moves forward.
                entry.setCreationTime(entry.getCreationTime() + utcOffset);
                System.arraycopy(entry.getData(), 0, mark, cnt, 22);
                cnt += 22;
              }

              sendPacket(new AltusEmulationPacket((byte)0x84,
                    (byte)thePacket.getSeqNo(), destSubChan, destID, mark.length, mark));
              break;
            }
          }

          // If beyond the list signal the end of the list.
          sendPacket(new AltusEmulationPacket((byte)0x84,
                (byte)thePacket.getSeqNo(), destSubChan, destID, 0, null));
          _openDir = null;
          _dirIndex = 0;
          break;
        }

        // Streams the open file as 0x85 blocks. A repeated sequence number resends the same data.
        // When the block is larger than 256 bytes, the fourth repeat rewinds to the mark and
        // halves the size, for example from 4096 to 2048, and then rereads at once because
        // _lastSeqNo is cleared.
        case 5:
          // Read the next block of the open file
          if (_openFile != null) {
            // If the same sequence number then do not change the data
            if (_lastSeqNo == thePacket.getSeqNo()) {
              // If the last block was not complete reduce the size and retry
              if (_txSize > 256) {
                // Failed, reduce the size and try again
                if (--_txRetry <= 0) {
                  // reset() returns to the mark set before this block's read, so the smaller read
                  // starts at the same file offset.
                  try {
                    // Reset the file to this block so next read can
                    // be the correct length
                    _openFile.reset();
                    _transmitData = null;
                    _txSize = _txSize >> 1;
                    _txRetry = 4;
                    _lastSeqNo = -1;
                  } catch (IOException ex) {
                    UserMsg.error(_parent.getName()+":Catch 15  "+ex.toString());
                    new Throwable().printStackTrace();
                    closeOpenFile();
                    break;
                  }
                }
              }
            }

            // A new sequence number reads the next block and restores the retry count.
            if (_lastSeqNo != thePacket.getSeqNo()) {
              // Reset the retry count
              _txRetry = 4;

              // If new sequence number read the data
              // Check if buffer exists and create if not
              if (null == _transmitData) {
                _transmitData = new byte[_txSize];
              }

              try {
                // The mark is set before each read so the block can be reread at a smaller size;
                // the 4096 read limit matches the largest block size closeOpenFile chooses.
                _openFile.mark(4096);
                _nTxRead = _openFile.read(_transmitData);

                // If less than declared size then try to close the file
                if (_nTxRead < _transmitData.length) {
                  if (_nTxRead < 0) {
                    closeOpenFile();
                    _openFileFlag = false;
                  } else if (_openFile != null) {
                    // Signal that this is the last block
                    _openFileFlag = false;
                  }
                }

                _lastSeqNo = thePacket.getSeqNo();
              } catch (IOException ex) {
                closeOpenFile();
                UserMsg.error(_parent.getName()+
                    ":  Catch 17 failed to read next block because .close() "+
                    "file "+ex.toString());
                new Throwable().printStackTrace();
              }
            }
          }

          // The reply is also sent when no file is open; its length is then the 0 that
          // closeOpenFile leaves in _nTxRead.
          sendPacket(new AltusEmulationPacket((byte)0x85,
                (byte)thePacket.getSeqNo(), destSubChan, destID, _nTxRead, _transmitData));
          // If the end of the file delete clear all flags
          if (!_openFileFlag) {
            // Once the last block is out, the file is closed and AltusEmulatorBase.clearArchive
            // receives the requested path; since _openFileFlag is false with no file open, this
            // also runs on every request 5 that arrives without an open file.
            closeOpenFile();
            AltusEmulatorBase.clearArchive(_reqFile);
          }
          break;

        // Requests 6 and 18 both delete, and the ack names request 6 for either one. A file is
        // deleted outright; a directory is deleted only when it is empty.
        case 6:
        case 18: {
          // Delete a file or an empty directory
          closeOpenFile();
          String file = new String(thePacket.getData()).trim();

          file = AltusEmulatorBase.evtMapping(file);

          boolean deleted = false;
          if (file != null) {
            // If the mapped path does not exist, the same name with an underscore before its last
            // component is tried: dir/evt.dat becomes dir/_evt.dat, and evt.dat becomes _evt.dat.
            // A backslash separator is searched for first, then a forward slash.
            if (!(new File(file)).exists()) {
              int indx = file.lastIndexOf('\\');

              if (indx < 0) {
                indx = file.lastIndexOf('/');
              }
              if (indx >= 0) {
                String base = file.substring(indx + 1);
                String direct = file.substring(0, indx + 1);

                file = direct + "_" + base;
              }
              else {
                file = "_" + file;
              }
            }
            File deleteFile = new File(file);

            if (deleteFile.exists()) {
              if (deleteFile.isDirectory()) {
                if (deleteFile.listFiles().length == 0) {
                  deleted = deleteFile.delete();
                }
              }
              else {
                deleted = deleteFile.delete();
              }
            }
          }

          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 6, deleted ? 1 : 0);
          break;
        }

        // Echo: the request's data comes back unchanged in a 0x88 packet.
        case 8:
          // Just send back whatever we get
          sendPacket(new AltusEmulationPacket((byte)0x88,
                (byte)thePacket.getSeqNo(), destSubChan, destID, thePacket.getDataLen(), thePacket.getData()));
          break;

        // Without a pending restart object this only acks. With one and a configuration built by
        // request 2, mconfig/config.jar is copied to injar/ftpconfig.jar, acked, and UPDATE
        // VALIDATION is broadcast; the break then skips the restart time and the second ack. If
        // the copy fails, the restart is made due as in the plain case.
        case 10:
          // Acquisition restart
          if (_parent.aqRestart() != null) {
            if (_restartToLoadNewParams) {
              String mDir =
                new String(System.getProperty("user.dir")+
                    File.separatorChar+"mconfig");
              String iDir =
                new String(System.getProperty("user.dir")+
                    File.separatorChar+"injar");

              try {
                FileUtil.copy(mDir+File.separatorChar+"config.jar", iDir+
                    File.separatorChar+"ftpconfig.jar");
                sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 10, 1);
                UserMsg.log(
                    _parent.getName()+": Updated Parameteters, system will now restart");
                Parameters params = new Parameters();

                params.setValue("Argc", "2");
                params.setValue("Argv0", "UPDATE");
                params.setValue("Argv1", "VALIDATION");
                SMARTSModule.broadcast(params);
                break;
              } catch (IOException ex) {
                UserMsg.error(_parent.getName()+": "+ex.toString());
                new Throwable().printStackTrace();
              }
            }
            // A time of 0 is already past, so the pending restart becomes due.
            _parent.aqRestart().setTime(0);
          }
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 10, 1);
          break;

        // Moves an existing restart, or creates a new one, AQRESTARTTIME (300000 ms) ahead of now.
        case 11:
          // Delayed acquisition restart
          if (_parent.aqRestart() != null) {
            _parent.aqRestart().setTime(System.currentTimeMillis() +
                AQRESTARTTIME);
          } else {
            _parent.newAqRestart(AQRESTARTTIME);
          }

          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 11, 1);
          break;

        // Builds a listing with a ".." entry for the parent when one exists, then every entry of
        // the mapped directory. An existing path that is not a directory is still acked with 1 but
        // leaves an empty list; a missing or unmapped path gets 0.
        case 12: {
          // Open a directory listing
          closeOpenFile();
          // Save the name of the Directory requested
          String dirRequested = new String(thePacket.getData()).trim();

          // Reset the directory
          _openDir = new ArrayList();
          _dirIndex = 0;

          File dir = null;

          String mapping = AltusEmulatorBase.evtMapping(dirRequested);

          if (mapping != null) {
            dir = new File(mapping);
          }
          if ((dir != null) && dir.exists()) {
            if (dir.isDirectory()) {
              // Process the dir entry
              File up = dir.getParentFile();

              if (up != null) {
                _openDir.add(dirEntry(up, ".."));
              }
              // Loop through the file list
              File[] files = dir.listFiles();

              for (int i = 0; i < files.length; i++) {
                _openDir.add(dirEntry(files[i], files[i].getName()));
              }
            }
            sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 12, 1);
            break;
          }
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 12, 0);
          break;
        }

        // Closes both the listing and the file, and always acks success.
        case 13:
          // Close the open file and directory listing
          closeOpenFile();
          _openDir = null;
          _dirIndex = 0;
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 13, 1);
          break;

        // Opens the file for block reads by request 5, using the same underscore fallback as the
        // delete request. _reqFile keeps the resolved path for the archive clear at the end of the
        // transfer, and a missing file is logged and acked with 0.
        case 14: {
          // Open a file for reading
          closeOpenFile();

          boolean success = false;

          _reqFile = new String(thePacket.getData()).trim();
          _reqFile = AltusEmulatorBase.evtMapping(_reqFile);
          if (_reqFile != null) {
            if (!(new File(_reqFile)).exists()) {
              int indx = _reqFile.lastIndexOf('\\');

              if (indx < 0) {
                indx = _reqFile.lastIndexOf('/');
              }
              if (indx >= 0) {
                String base = _reqFile.substring(indx + 1);
                String dir = _reqFile.substring(0, indx + 1);

                _reqFile = dir + "_" + base;
              }
              else {
                _reqFile = "_" + _reqFile;
              }
            }

            try {
              _openFile = new BufferedInputStream(
                  new FileInputStream(_reqFile));
              _openFileFlag = true;
              sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 14, 1);
              success = true;
            } catch (FileNotFoundException ex) {
              UserMsg.error(_parent.getName()+":  Catch 14  "+ex.toString());
              new Throwable().printStackTrace();
            }
          }

          if (!success) {
            sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 14, 0);
          }
          break;
        }

        case 15:
          // Close the open file
          closeOpenFile();
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 15, 1);
          break;

        // The mapped path must be a directory; a trailing separator is added before it is stored
        // in AltusEmulatorBase._chDir.
        case 20: {
          // Change directory
          closeOpenFile();
          String file = new String(thePacket.getData()).trim();

          file = AltusEmulatorBase.evtMapping(file);

          if ((file != null) && (new File(file)).isDirectory()) {
            if (!file.endsWith(""+File.separatorChar)) {
              file = file + File.separatorChar;
            }
            AltusEmulatorBase._chDir = file;

            sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 20, 1);
          } else {
            sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 20, 0);
          }

          break;
        }

        // Sensor calibration, and alarm-off below, are passed to other modules as broadcast
        // argument lists and acked with 1 without waiting for a result.
        case 21: {
          // Sensor calibration
          Parameters myParams = new Parameters();

          myParams.setValue("Argc", "1");
          myParams.setValue("Argv0", "SNSCAL");
          SMARTSModule.broadcast(myParams);
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 21, 1);

          break;
        }

        // Replies 0x96 with the mapped current directory followed by one zero byte; the array is
        // one byte longer than the copied characters, so its last byte stays 0.
        case 22: {
          // Current directory request
          closeOpenFile();

          String mapping = AltusEmulatorBase.evtMapping(".");

          if (mapping != null) {
            byte data[] = new byte[mapping.length()+1];
            byte[] tmpDir = mapping.getBytes();

            for (int i=0;i<mapping.length();i++) {
              data[i] = tmpDir[i];
            }

            sendPacket(new AltusEmulationPacket((byte)0x96,
                  (byte)thePacket.getSeqNo(), destSubChan, destID, data.length, data));
          }
          else {
            sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 22, 0);
          }

          break;
        }

        case 23: {
          // Alarm off
          Parameters myParams = new Parameters();
          myParams.setValue("Argc", "3");
          myParams.setValue("Argv0", "Notify");
          myParams.setValue("Argv1", "Alarm");
          myParams.setValue("Argv2", "OFF");
          SMARTSModule.broadcast(myParams);
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 23, 1);
          break;
        }

        // Refused with ack 0 while an acquisition restart is pending or when already triggered;
        // otherwise KBTRI is broadcast with 7200 as its second argument. Detrigger below mirrors
        // this with 1 and requires the triggered state.
        case 24: {
          // Keyboard trigger
          int resp = 1;
          // the test of aqRestart 
          // is to prevent a data loss problem.
          if (_parent.aqRestart() != null) {
            resp = 0;
          }
          else {
            if (!_parent.isTriggered()) {
              Parameters myParams = new Parameters();

              myParams.setValue("Argc", "2");
              myParams.setValue("Argv0", "KBTRI");
              myParams.setValue("Argv1", "7200");
              SMARTSModule.broadcast(myParams);
            }
            else {
              resp = 0;
            }
          }
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 24, resp);
          UserMsg.debug(_parent.getName()+
              ":  send "+" pkc.trigger");
          break;
        }

        case 25: {
          // Keyboard detrigger
          int resp = 1;
          // the test of aqRestart 
          // is to prevent a data loss problem.
          if (_parent.aqRestart() != null) {
            resp = 0;
          }
          else {
            if (_parent.isTriggered()) {
              Parameters myParams = new Parameters();

              myParams.setValue("Argc", "2");
              myParams.setValue("Argv0", "KBTRI");
              myParams.setValue("Argv1", "1");
              SMARTSModule.broadcast(myParams);
            }
            else {
              resp = 0;
            }
          }
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 25, resp);
          UserMsg.debug(_parent.getName()+":  "+" pkc.detrigger");
          break;
        }

        // On hosts where SMARTSUtil.iAmARock() holds, the 4-byte value is read as seconds since
        // 1980, moved to the 1970 base by adding TENYEARS (315532800 s) and converted to ms, so 0
        // gives 315532800000 ms. The ack is sent with 1 either way.
        case 26: {
          // Set the system time
          if (SMARTSUtil.iAmARock()) {
            int iTime = ByteUtil.toInt4(thePacket.getData(), 0);
            long lTime = (iTime + TENYEARS) * 1000l;

            GregorianCalendar thisCal = null;

            if (0 == TIME_SRC_KEYBOARD) {
              thisCal = new LocalCalendar(lTime);
            } else {
              thisCal = new GMTCalendar(lTime);
            }

            // Format as MMDDhhmmYYYY.ss for the date command
            StringBuffer tmp = new StringBuffer();

            // Misc.itoa pads each field with zeros to the width given: month 3, day 2 and 14:05:09
            // give 03021405, then the four-digit year, then .09.
            tmp.append(Misc.itoa(
                  thisCal.get(Calendar.MONTH) + 1, 2));
            tmp.append(Misc.itoa(
                  thisCal.get(Calendar.DATE), 2));
            tmp.append(Misc.itoa(
                  thisCal.get(Calendar.HOUR_OF_DAY), 2));
            tmp.append(Misc.itoa(
                  thisCal.get(Calendar.MINUTE), 2));
            tmp.append(Misc.itoa(
                  thisCal.get(Calendar.YEAR), 4));
            tmp.append("."+
                Misc.itoa(thisCal.get(Calendar.SECOND), 2));

            String resultValue = tmp.toString();

            // Write a script that sets the date and reboots, then run it.
            try {
              // The script is rewritten from scratch on each request; it sets the date and then
              // reboots, and is started through bash before the ack below is queued.
              String scriptFileName = "altustimeset.sh";
              File file2 = new File(scriptFileName);

              if (file2.exists()) {
                file2.delete();
              }

              BufferedWriter zScript = new BufferedWriter(
                  new FileWriter(scriptFileName));

              zScript.write("date "+resultValue);
              zScript.newLine();
              zScript.write("reboot");
              zScript.newLine();
              zScript.flush();
              zScript.close();

              String[] command = new String[2];

              command[0] = "bash";
              command[1] = "./"+scriptFileName;
              SystemCall.run(command, false);
            } catch (Exception ex2) {
              System.err.println(
                  "Can't start time set script: "+ex2);
            }
          }
          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 26, 1);
          break;
        }

        // The mapped file, with the underscore fallback, is parsed by sendSummaryPacket; if it is
        // missing or cannot be summarised, a 0 ack for request 27 replaces the 0x9B reply.
        case 27: {
          // Event summary request
          String file = new String(thePacket.getData()).trim();

          file = AltusEmulatorBase.evtMapping(file);
          if (file != null) {
            if (!(new File(file)).exists()) {
              int indx = file.lastIndexOf('\\');

              if (indx < 0) {
                indx = file.lastIndexOf('/');
              }
              if (indx >= 0) {
                String base = file.substring(indx + 1);
                String direct = file.substring(0, indx + 1);

                file = direct + "_" + base;
              } else {
                file = "_" + file;
              }
            }

            File file1 = new File(file);

            if (file1.exists() && sendSummaryPacket(thePacket.getSeqNo(), destSubChan,
                  destID, file)) {
              break;
            }
          }

          sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 27, 0);
          break;
        }

        case 30:
          sendExtStatusPacket(thePacket.getSeqNo(), destSubChan, destID);
          break;

        // The first data byte selects the action: 0 stops and 1 starts the ring buffer's run
        // state, 2 only resets the send counter, and 3 empties both the outgoing queue and the
        // ring buffer under the queue lock. Codes 1 to 3 reset _mode2Counter, which reopens the
        // _mode2retry window; any other code gets no reply.
        case 32:
          // SDS control
          switch (thePacket.getData()[0]) {
            case 0:
              _sdsRingBuffer.setRunState(false);
              sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 32, 1);
              break;
            case 1:
              _sdsRingBuffer.setRunState(true);
              _mode2Counter = 0;
              sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 32, 1);
              break;
            case 2:
              _mode2Counter = 0;
              sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 32, 1);
              break;
            case 3:
              synchronized (_packetVector) {
                _packetVector.clear();
                _sdsRingBuffer.reset();
              }
              _mode2Counter = 0;
              sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 32, 1);
              break;
            default:
              break;
          }
          break;

        // Bytes 0-3 give the record sequence and byte 4 the channel. While SDS is stopped the
        // request is acked with 0, and when dequeue returns null no reply is sent. A mode byte of
        // 2 also makes sdsQueue drop its next six live packets.
        case 33: {
          // Resend of a buffered SDS record
          if (!_sdsRingBuffer.getRunState()) {
            sendAckPacket(thePacket.getSeqNo(), destSubChan, destID, 33, 0);
            break;
          }
          byte[] data = thePacket.getData();
          int seq = ByteUtil.toInt4(data, 0);
          int channel = ByteUtil.toInt1(data, 4);

          if (ByteUtil.toInt1(data, 5) == 2) {
            _sdsToss = 6;
          }
          SDSDataPacket sdsData = _sdsRingBuffer.dequeue(seq, channel);

          if (_sdsRingBuffer.getRunState() && sdsData != null) {
            sendPacket(new AltusEmulationPacket((byte)0x8B,
                  (byte)thePacket.getSeqNo(), destSubChan, destID, sdsData.getDataLen(), sdsData.getBuf()));
            // Resends count toward the same _mode2retry limit as live packets.
            _mode2Counter++;
          }
          break;
        }

        default:
          break;
      }
    }
    // Common exit for quit, shutdown and stream failure.
    _blkTxWorker.gracefulExit();
    _statusWorker.gracefulExit();
    _tmoExit = true;
    return BLOCKMODE;
  } // method monitor


  /* 
   * sdsRun
   */
  void sdsRun(boolean running) {
    // Starts or stops SDS sending from outside the protocol; request 32 toggles the same state.
    _sdsRingBuffer.setRunState(running);
  }


  /**
   * The last parameter shadows the field _tmo, so its value goes only to _packetTmo, and monitor()
   * loads the watchdog countdown from there. Buffer size, compression and level go to the ring
   * buffer as well as to the fields reported in the parameter packet.
   */
  void sdsParams(int bufSize, int retry, 
      boolean compress, String cmpLevel, int _tmo) {
    _mode2retry = retry;
    _bufSize = bufSize;
    _compress = compress;
    _sdsRingBuffer.setParams(bufSize, compress, cmpLevel);
    _packetTmo = _tmo;
  }

  /**
   * These values are stored only for reporting in the parameter packet; _modemEnable also changes
   * how monitor() treats packet timeouts.
   */
  void modemParams(boolean enable, int dialMask,
      boolean cComplete, String setupCmd,
      String dialCmd,
      String hangupCmd, String phNumber1,
      String phNumber2, int connectWait,
      int retryCount,
      int retryDelayS,
      int maxDelayM,
      boolean dailyCheckin, int dailyCKITime, int dailyCKIDays) {
    _modemEnable = enable;
    _dialMask = dialMask;
    _callCompletion = cComplete;
    _modemSetupCmd = setupCmd;
    _modemDialCmd = dialCmd;
    _modemHangupCmd = hangupCmd;
    _phNumber1 = phNumber1;
    _phNumber2 = phNumber2;
    _connectWait = connectWait;
    _retryCount = retryCount;
    _retryDelayS = retryDelayS;
    _maxDelayM = maxDelayM;
    _dailyCheckin = dailyCheckin;
    _dailyCKITime = dailyCKITime;
    _dailyCKIDays = dailyCKIDays;
  }

  /**
   * The new block-size selector takes effect at the next closeOpenFile and is reported as Buf256.
   */
  void bmParams(int dynamicPackets) {
    _dynamicPackets = dynamicPackets;
  }

  /* Checks the sample rates and computes the record size and sets
   * up the ring buffer.
   * 
   * sampleRate is in samples per second
   *
   */
  boolean sdsRecordSizes(int sampleRate, int nChannels, int stdChannels) {
    // The rate stored in _maxSPS is the one sdsQueue filters on and sendParameterPacket reports;
    // the result is the ring buffer's answer on whether it accepted the record size.
    _nChannels = nChannels;
    _strChannels = stdChannels;

    _maxSPS = sampleRate;

    // Setup the ring buffer
    return _sdsRingBuffer.setRecordSize(sampleRate, stdChannels);
  }

  /**
   * All three tables must be set before a parameter request is answered with data;
   * sendParameterPacket pairs the name and number at each index to build the SDS channel map.
   */
  void setDigitizerNames(String[] names) {
    _digitizerNames = names;
  }

  void setChannelIDs(String[] ids) {
    _channelIDs = ids;
  }

  void setChannelNums(int[] nums) {
    _channelNumbers = nums;
  }

  boolean sdsBufferOK() {
    return _sdsRingBuffer.getSDSBufferOK();
  }


  /*
   * The StatusWorker transmits status packets every 2 minutes while
   * SDS is running, alternating regular and extended status.
   */
  protected static class StatusWorker extends Thread {
    /**
     * _isrunning is cleared by gracefulExit, _statusSync exists only for wait and notify, baseTime
     * marks the last send check, and regularStatus chooses which packet goes next.
     */
    private boolean _isrunning;
    private Object _statusSync;
    private AltusEmulatedBlockMode owner;
    private long baseTime;
    private boolean regularStatus;

    /**
     * The thread starts in the constructor, so the worker runs as soon as it is built.
     */
    public StatusWorker(AltusEmulatedBlockMode obj) {
      owner = obj;
      _isrunning = false;
      _statusSync = new Object();
      baseTime = 0;
      regularStatus = true;
      start();
    }

    public void run() {
      _isrunning = true;
      mainLoop();
    }

    /**
     * Clearing the flag and then notifying ends the wait at once; the loop then sees _isrunning
     * false and stops without sending.
     */
    public void gracefulExit() {
      _isrunning = false;
      synchronized (_statusSync) {
        _statusSync.notify();
      }
    }

    private void mainLoop() {
      baseTime = System.currentTimeMillis();

      while (!owner._parent.isQuit() && !AltusEmulatorBase.isShutdownPending() &&
          _isrunning) {
        synchronized (_statusSync) {
          try {
            // Wait up to 10 seconds
            _statusSync.wait(10000);
          } catch (InterruptedException ex) {
            UserMsg.error(owner._parent.getName()+":  Catch 22  "+ex.toString());
            new Throwable().printStackTrace();
          }

          // This is checked on each wake, so with 10-second waits a send happens roughly 120 to
          // 130 s after baseTime. baseTime also resets while SDS is stopped, so nothing is sent
          // then, and the next send waits a full interval after SDS starts.
          if (System.currentTimeMillis() - baseTime > 120000) {

            if (_isrunning &&
                owner._sdsRingBuffer.getRunState()) {
              // send status packets
              if (regularStatus) {
                // Unsolicited status uses the ring buffer's next packet sequence and destination
                // 0, alternating the regular and extended forms.
                owner.sendStatusPacket(owner._sdsRingBuffer.nextPktSeq(), 0, 0);
                regularStatus = false;
              } else {
                owner.sendExtStatusPacket(owner._sdsRingBuffer.nextPktSeq(), 0, 0);
                regularStatus = true;
              }
            }
            baseTime = System.currentTimeMillis();
          }
        }
      }
    }
  }

  /*--------------------------------------------------------------------*/
  /**
   *  The AltusEmulatedBlockMode.BlockTxWorker retrieves packets from the vector and peforms the write
   *  operation to the socket. The vector is monitored and loaded and a
   *  packet is written when the output stream is open.
   */
  /*--------------------------------------------------------------------*/
  protected static class BlockTxWorker extends Thread {
    /**
     * _out is taken from the connection once when the thread starts, and writes go through the
     * synchronized writePacket.
     */
    private boolean _isrunning;
    private AltusEmulatedBlockMode owner;
    OutputStream _out = null;

    public BlockTxWorker(AltusEmulatedBlockMode obj) {
      owner = obj;
      _isrunning = false;
      _out = null;
      start();
    }

    public void run() {
      _isrunning = true;
      mainLoop();
    }

    /**
     * Notifying on the shared vector wakes a waiting mainLoop, which then sees _isrunning false;
     * any packets still queued stay in the vector.
     */
    public void gracefulExit() {
      _isrunning = false;
      synchronized (owner._packetVector) {
        owner._packetVector.notify();
      }
    }

    private void mainLoop() {
      AltusEmulationPacket thePacket = null;
      // Open the output stream
      _out = owner._altusDataCon.getOutputStream();

      while (!owner._parent.isQuit() && !AltusEmulatorBase.isShutdownPending() &&
          _isrunning) {
        synchronized (owner._packetVector) {
          // The worker waits only when the queue is empty, and sendPacket's notify wakes it. The
          // head is taken under the lock and written outside it, so sendPacket can keep queueing
          // during a slow write while packets still leave in arrival order.
          if (owner._packetVector.size() == 0) {
            try {
              // Wait for data
              owner._packetVector.wait();
            } catch (InterruptedException ex) {
              UserMsg.error(owner._parent.getName()+":  Catch 21  "+ex.toString());
              new Throwable().printStackTrace();
            }
          }
          // If running get the vector
          if (_isrunning && owner._packetVector.size() > 0) {
            thePacket = (AltusEmulationPacket)owner._packetVector.elementAt(0);
            owner._packetVector.removeElementAt(0);
          }
        }

        // Got a packet
        if (thePacket != null) {
          // A failed packet is dropped; after the disconnect, sendPacket queues nothing more
          // because it checks isConnected first.
          try {
            writePacket(thePacket);
          } catch (IOException ex) {
            // If a write to a socket fails issue a disconnect in order to
            // prevent a mis-write.  This can probably only occur if a disconnect
            // occurs in the middle of an operation
            UserMsg.error(owner._parent.getName()+": Disconnect 4  "+
                ex.toString());
            new Throwable().printStackTrace();

            owner._altusDataCon.disconnect();
          }
          thePacket = null;
        }
      }
    }

    /**
     * Each packet's transmit form is written and flushed, so a reply leaves as soon as it is
     * dequeued; nothing is written while _out is null.
     */
    private synchronized void writePacket(AltusEmulationPacket aPacket) throws IOException {
      if (_out != null) {
        _out.write(aPacket.prepForTx());
        _out.flush();
      }
    }
  }

  /*------------------------------------------------------------------*
   * sdsQueue:
   *//**
   * Take the buffered data and stows the particular type of data
   * into the ring buffer.
   *//*-------------------------------------------------------------------*/
  void sdsQueue(SMARTSData[] theData, int count) {
    // One record sequence number is taken for the whole batch and passed to the ring buffer with
    // each item's index.
    int recSeq = _sdsRingBuffer.nextSeq();
    SDSDataPacket sdsPacket = null;

    for (int i=0;i<count; i++) {
      // Ignore any packet whose sampling rate doesn't match the highest 
      // sampling rate
      if (theData[i].getSPS() == _maxSPS) {
        // queue is called whatever the run state, and only transmission depends on it; a null
        // result sends nothing.
        sdsPacket = _sdsRingBuffer.queue(theData[i], _serialNo, recSeq, i);

        // Don't transmit if the times isn't synched or data if disabled
        if (_sdsRingBuffer.getRunState()) {

          if (sdsPacket != null) {
            // If not timeout or the timeout period hasn't expired
            if (0 == _mode2retry ||
                _mode2Counter <= _mode2retry) {

              // With _mode2retry at 10, packets go out while the counter is 0 through 10, eleven
              // in all, and then stop until request 32 codes 1-3 reset it. A pending toss count
              // swallows packets first, without counting them.
              if (_sdsToss > 0) {
                _sdsToss--;
              }
              else {
                // Send data for the given channel
                sendPacket(new AltusEmulationPacket((byte)0x8A,
                      (byte)_sdsRingBuffer.nextPktSeq(), 0, 0, sdsPacket.getDataLen(), sdsPacket.getBuf()));

                _mode2Counter++;
              }
            }
          }
        }
      }
    }
  }

  /*--------------------------------------------------------------------*
   * sendAckPacket:
   *//**
   * Send an acknowledgement packet.
   *//*-------------------------------------------------------------------*/
  void sendAckPacket(int seqNo, int subChannel, int ackID, int request,
      int status) {
    // The ack body is two bytes, the request code answered and a status, where callers here use 1
    // for success and 0 for refusal; both are truncated to a byte.
    byte[] data = new byte[2];

    data[0] = (byte)request;
    data[1] = (byte)(status);
    sendPacket(new AltusEmulationPacket((byte)0x80,
          (byte)seqNo, subChannel, ackID, data.length, data));
  } // m sendAckPacket


  /*--------------------------------------------------------------------*
   * sendStatusPacket:
   *//**
   * Queries all the SMARTS processes for data that will fill the
   * Altus status packet. Sends the status back to the requester.
   *//*-------------------------------------------------------------------*/
  void sendStatusPacket(int sequenceNumber, int destSubChan, int destID) {
    StatusPacket sta = new StatusPacket();
    // Values come from the shared runtime parameters, not from the digitizers directly.
    Parameters params = RuntimeParams.getParams();

    // The last event publication time in ms relative to 1970.  Convert
    // it to seconds since 1980.
    long lastEvtTime1970 = params.getLong(
        "DataIntegrator.LastNomTPublished", 0);
    // The last publication time goes from ms since 1970 to whole seconds since 1980; an unset
    // value of 0 gives a negative result, which is clamped to 0 below.
    long lastEvtTime1980 = (lastEvtTime1970 - AltusEmulationPacket.get1970To1980MS())/1000;

    if (lastEvtTime1980 < 0) {
      lastEvtTime1980 = 0; // time must be in the past
    }

    sta.setSystemTime(lastEvtTime1980);
    sta.setEventCount(SMARTSModule.getPersistentConfig().getInt("EventCount", 0));
    sta.setStationId(params.getValue("SMARTSId", ""));

    // Get status from the data integrator.
    boolean populated = false;
    double battery = 0.0;
    int recordingErrors = 0;
    int radios = 0;
    long driveA = 1024000;  // Minimum file system free space
    long driveB = -1;
    int clockSource = 0;

    // Walks dig1, dig2 and so on until a digitizer has no Name parameter. The first digitizer
    // alone supplies serial number, battery, drive space and clock source, while recording errors
    // are summed and fault flags OR'd across all of them. With no dig1, no status packet is sent
    // at all, not even an ack.
    for (int i=1; null != params.getValue(ParamsList.tokenize(
        "$sta$.Name", "sta", "dig"+i)); i++) {
      String digId = "dig"+i;

      if (!populated) {
        // Get the serial number from the DI
        _serialNo = params.getInt(ParamsList.tokenize(
            "$sta$.LocalSerialNumber", "sta", digId), 0);

        // Get the battery status from the DI
        battery = params.getDouble(ParamsList.tokenize(
            "$sta$.LocalBattery", "sta", digId), 0);
        if (SMARTSUtil.iAmARockOrTSA()) {
          double rdc = params.getDouble(ParamsList.tokenize(
              "$sta$.LocalRockDCVolts", "sta", digId), 0);
          // On hosts where SMARTSUtil.iAmARockOrTSA() holds, a DC supply reading at or above the
          // battery reading reports the battery as 0.
          if (rdc >= battery) {
            battery = 0;
          }
        }

        // Get the amount of drive space available from the DI
        driveA = params.getLong(ParamsList.tokenize(
            "$sta$.LocalDriveABytesFree", "sta", digId), 1024000);
        driveB = params.getLong(ParamsList.tokenize(
            "$sta$.LocalDriveBBytesFree", "sta", digId), -1);

        // Get the clock reference from the DI
        clockSource = params.getInt(ParamsList.tokenize(
            "$sta$.LocalClockSource", "sta", digId), 0);

        // Ensure we only do this once.
        populated = true;
      }

      // Sum the recording errors of all digitizers
      recordingErrors += params.getInt(ParamsList.tokenize(
          "$sta$.LocalRecordingErrors", "sta", digId), 0);

      // Get the radio status or'ing the values together
      radios |= params.getInt(ParamsList.tokenize(
          "$sta$.LocalFaultFlags", "sta", digId), 0);
    }

    if (populated) {
      // _aqState is refreshed from the pending restart before it is combined below.
      setAqState();  // Set the acquisition state

      sta.setSerialNumber(_serialNo);
      sta.setRecordingErrors(recordingErrors);
      int i = Misc.htoi(params.getValue("EVTFormattingStatus", "0"));
      // The trigger status ORs _triggerState (2 when triggered), the hex EVTFormattingStatus
      // parameter and _aqState (1 with no restart pending); triggered, no restart pending and a
      // status of 0 give 3.
      sta.setTriggerStatus(_triggerState | i | _aqState);

      sta.setDriveABytesAvailable(driveA);

      // Set the drive B space
      sta.setDriveBBytesAvailable(driveB);

      sta.setBatteryVolts(battery);

      // Set the clock source
      sta.setClockSource(clockSource);

      sta.setHardwareFaults(radios);

      sendPacket(new AltusEmulationPacket((byte)0x83,
          (byte)sequenceNumber, destSubChan, destID, sta.getDataLen(), sta.getData()));
    }
  } // method sendStatusPacket


  /*--------------------------------------------------------------------*
   * sendExtStatusPacket:
   *//**
   * Queries all the SMARTS processes for data that will fill the
   * Altus extended status packet.
   * Sends the status back to the requester.
   *//*-------------------------------------------------------------------*/
  void sendExtStatusPacket(int sequenceNumber, int destSubChan, int destID) {
    ExtStatusPacket sta = new ExtStatusPacket();
    Parameters params = RuntimeParams.getParams();

    // Get status from the data integrator.
    boolean populated = false;
    double temperature = 0.0;
    double battery = 0.0;
    int clockSource = 0;
    int gpsStatus = 0;
    double latitude = 0.0;
    double longitude = 0.0;
    int altitude = 0;
    long lastGPSLock = 0;
    int radioData = 0;
    int lastRAMErrors = 0;
    long lastRestart = 0;

    // Only the first named digitizer is read, and as with the regular status nothing is sent when
    // dig1 has no Name.
    for (int i=1; null != params.getValue(ParamsList.tokenize(
        "$sta$.Name", "sta", "dig"+i)); i++) {
      if (!populated) {
        String digId = "dig"+i;

        // Get the temperature from the DI
        temperature = params.getDouble(ParamsList.tokenize(
            "$sta$.LocalTemperature", "sta", digId), 0);

        // Get the battery status from the DI
        battery = params.getDouble(ParamsList.tokenize(
            "$sta$.LocalBattery", "sta", digId), 0);
        if (SMARTSUtil.iAmARockOrTSA()) {
          double rdc = params.getDouble(ParamsList.tokenize(
              "$sta$.LocalRockDCVolts", "sta", digId), 0);
          // When the DC supply reading is at or above the battery, a battery reading of 6 or less
          // is reported as 0 and a higher one is negated, so 12.4 becomes -12.4.
          if (rdc >= battery) {
            if (battery <= 6) {
              battery = 0;
            }
            else {
              battery = -battery;
            }
          }
        }

        // Get the clock reference from the DI
        clockSource = params.getInt(ParamsList.tokenize(
            "$sta$.LocalClockSource", "sta", digId), 0);

        // Get the GPS status from the DI
        gpsStatus = Misc.htoi(params.getValue(ParamsList.tokenize(
            "$sta$.LocalGPSStatus", "sta", digId), "0"));

        // Get the GPS latitude from the DI
        latitude = params.getDouble(ParamsList.tokenize(
            "$sta$.LocalGPSLatitude", "sta", digId), 0);

        // Get the GPS longitude from the DI
        longitude = params.getDouble(ParamsList.tokenize(
            "$sta$.LocalGPSLongitude", "sta", digId), 0);

        // Get the GPS altitude from the DI
        altitude = params.getInt(ParamsList.tokenize(
            "$sta$.LocalGPSAltitude", "sta", digId), 0);

        // Get the last GPS lock time from the DI
        lastGPSLock = params.getLong(ParamsList.tokenize(
            "$sta$.LocalLastGPSLock", "sta", digId), 0);

        // Get the radio data from the DI
        radioData = params.getInt(ParamsList.tokenize(
            "$sta$.LocalFaultFlags", "sta", digId), 0);

        // Get the RAM errors from the DI
        lastRAMErrors = Misc.htoi(params.getValue(ParamsList.tokenize(
            "$sta$.LocalLastRAMError", "sta", digId), ""));

        // Get the last restart from the DI
        lastRestart = params.getLong(ParamsList.tokenize(
            "$sta$.LocalLastRestart", "sta", digId), 0);

        // Ensure we only do this once.
        populated = true;
      }
    }

    if (populated) {
      // Temperature is sent in tenths and truncated, so 23.47 becomes 234; the extended battery
      // value is scaled the same way and is set only when the boolean parameter tested here is
      // true.
      sta.setTemperature((int)(temperature*10));
      sta.setClockSource(clockSource);
      sta.setGPSStatus(gpsStatus);
      sta.setLatitude(latitude);
      sta.setLongitude(longitude);
      sta.setAltitude(altitude);
      sta.setLastGPSLock(lastGPSLock);
      sta.setFaultFlags(radioData);
      sta.setLastRAMError(lastRAMErrors);
      sta.setLastRestart(lastRestart);
      if (params.getBoolean("CondorBattery", false)) {
        sta.setExtBattery((int)(battery*10));
      }

      sendPacket(new AltusEmulationPacket((byte)0x86,
          (byte)sequenceNumber, destSubChan, destID, sta.getDataLen(), sta.getData()));
    }
  } // method sendExtStatusPacket


  /*--------------------------------------------------------------------*
   * sendParameterPacket:
   *//**
   * Queries all the SMARTS processes for data that will fill the
   * Altus parameter packet. Sends the packet to the requester.
   *//*-------------------------------------------------------------------*/
  void sendParameterPacket(int sequenceNumber, int destSubChan, int destID) {
    AltusParms altParms;
    int version;
    int channels = 0;
    // Up to 12 channels at the top rate use a 140-byte parameter buffer; more switch the buffer to
    // 150 and the maximum to 18 channels.
    int minAHchannels = 12;
    int maxAHchannels = 18;
    int bufferSize = 140;
    int chan = minAHchannels;
    int usedChan = 0;
    int chanMap = 0;

    // Get the parameters and determine how much data has been received
    Parameters params = RuntimeParams.getParams();

    // Across all named digitizers, this counts the channels whose SPS equals _maxSPS, stopping at
    // the first channel with no positive rate, and sums the physical channel counts. Two
    // digitizers with 12 channels each at the top rate give 24 and 24, so the larger layout is
    // chosen and both counts are capped at 18.
    for (int i=1; null != params.getValue(ParamsList.tokenize(
        "$sta$.Name", "sta", "dig"+i)); i++) {
      String digId = "dig"+i;
      int group = 0;

      // Count the channels at the maximum sample rate
      for (int z=0; (group = params.getInt(ParamsList.tokenize(
          ParamsList.tokenize("$sta$.ch$ch$.SPS", 
            "sta", digId), "ch", ""+(z+1)), 0)) > 0; z++) {
        if (group == _maxSPS) {
          usedChan++;
        }
      }
      channels += params.getInt(ParamsList.tokenize(
          "$sta$.NPhysicalChannels", "sta", digId), 0);
    }

    if (usedChan > minAHchannels) {
      bufferSize = 150;
      chan = maxAHchannels;

      if (usedChan > maxAHchannels) {
        usedChan = maxAHchannels;
      }
      if (channels > maxAHchannels) {
        channels = maxAHchannels;
      }
    }

    // Until setDigitizerNames, setChannelIDs and setChannelNums have all been called, the request
    // is refused with a 0 ack.
    if (_digitizerNames == null || 
        _channelIDs == null || _channelNumbers == null) {
      sendAckPacket(sequenceNumber, destSubChan, destID, 1, 0);
    }
    else {
      altParms = new AltusParms(bufferSize);

      altParms.setInstrumentType(30);
      altParms.setHeaderSize(altParms.getHeaderSize());
      altParms.setInstalledChan(channels);
      // Installed and used channels are both reported as the physical channel count.
      altParms.setUsedChannels(channels);
      altParms.setMaxChannels(chan);

      // The version string is parsed as a number and sent in hundredths, so 1.25 is sent as 125.
      version = (int)(Misc.atof(SMARTSVersion.getSWVersionStr())*100);
      altParms.setAppVersion(version);
      altParms.setStationID(params.getValue("SMARTSId",""));
      altParms.setSiteID(params.getValue("SiteId",""));
      altParms.setComment(params.getValue("Comment",""));

      altParms.setUserCode(0, params.getInt("UserCode1", 0));
      altParms.setUserCode(1, params.getInt("UserCode2", 0));
      altParms.setUserCode(2, params.getInt("UserCode3", 0));
      altParms.setUserCode(3, params.getInt("UserCode4", 0));

      altParms.setKeyboardVotes(9999);
      altParms.setExternalVotes(params.getInt("NetworkTriggerVotes", 0));

      int serialNo = 0;
      boolean statusComplete = false;
      float latitude = (float)0.0;
      float longitude = (float)0.0;
      int altitude = 0;
      long lastGPSLock = 0;
      long lastGPSLock2 = 0;
      int gpsStatus = 0;
      double battery = 0.0;
      double temperature = 0.0;
      int clockSource = 0;

      // Init the GPS status variables.
      for (int i=1; null != params.getValue(ParamsList.tokenize(
          "$sta$.Name", "sta", "dig"+i)); i++) {
        // GPS, battery, temperature and clock values come from the first named digitizer only.
        if (!statusComplete) {
          String digId = "dig"+i;

          // Get the digitizer serial number from the DI
          serialNo = params.getInt(ParamsList.tokenize(
              "$sta$.LocalSerialNumber", "sta", digId), 0);

          // Get the latitude
          latitude = params.getFloat(ParamsList.tokenize(
              "$sta$.LocalGPSLatitude", "sta", digId), 0);

          // Get the GPS longitude from the DI
          longitude = params.getFloat(ParamsList.tokenize(
              "$sta$.LocalGPSLongitude", "sta", digId), 0);

          // Get the GPS altitude from the DI
          altitude = params.getInt(ParamsList.tokenize(
              "$sta$.LocalGPSAltitude", "sta", digId), 0);

          // Get the last GPS lock time from the DI
          lastGPSLock = params.getLong(ParamsList.tokenize(
              "$sta$.LocalLastGPSLock", "sta", digId), 0);

          // Get the last GPS lock time 2 from the DI
          lastGPSLock2 = params.getLong(ParamsList.tokenize(
              "$sta$.LocalLastGPSLock2", "sta", digId), 0);

          // Get the GPS status from the DI
          gpsStatus = Misc.htoi(params.getValue(ParamsList.tokenize(
              "$sta$.LocalGPSStatus", "sta", digId), "0"));

          // Get the battery status from the DI
          battery = params.getDouble(ParamsList.tokenize(
              "$sta$.LocalBattery", "sta", digId), 0);
          String battStatus = params.getValue(ParamsList.tokenize(
              "$sta$.LocalBattStatus", "sta", digId), "");
          // A battery reported as Charging is sent negated.
          if (battStatus.equalsIgnoreCase("Charging")) {
            battery = -battery;
          }

          // Get the temperature from the DI
          temperature = params.getDouble(ParamsList.tokenize(
              "$sta$.LocalTemperature", "sta", digId), 0);

          // Get the clock reference from the DI
          clockSource = params.getInt(ParamsList.tokenize(
              "$sta$.LocalClockSource", "sta", digId), 0);

          statusComplete = true;
        }
      }

      if (statusComplete) {
        altParms.setSerialNumber(serialNo);

        altParms.setLatitude(latitude);
        altParms.setLongitude(longitude);
        altParms.setElevation(altitude);

        // Lock times are sent as seconds since 1980
        if (lastGPSLock != 0) {
          // A lock time in ms since 1970 is moved to the 1980 base, adjusted by the GPS-to-UTC
          // offset and divided to seconds, while 0 stays 0; the second argument selects lock slot
          // 0 or 1.
          altParms.setGPSLastLock((int)((lastGPSLock
                - AltusPacket.get1970To1980MS()+utcOffset())/1000), 0);
        } 
        else {
          altParms.setGPSLastLock(0, 0);
        }
        if (lastGPSLock2 != 0) {
          altParms.setGPSLastLock((int)((lastGPSLock2
                - AltusPacket.get1970To1980MS()+utcOffset())/1000), 1);
        } 
        else {
          altParms.setGPSLastLock(0, 1);
        }
        altParms.setGpsStatus(gpsStatus);
        altParms.setBatteryVoltage(battery);
        altParms.setTemperature(temperature);
        altParms.setClockSource(clockSource);
      }

      int sampleRate = _maxSPS;

      // Per-channel settings read dig1 only, for at most min(channels, 18) channels. A channel at
      // the top rate sets bit z in chanMap (channels 1 and 3 give 0b101) and reads settings under
      // its own number; any other reads them under channel number 0.
      for (int z=0; z<Math.min(channels, maxAHchannels); z++) {
        altParms.setChannelID(params.getValue(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Id", 
                "sta", "dig1"), "ch", ""+(z+1)), ""),  z+1);

        altParms.setChannelPhysicalMapping(z, z+1);

        // Channels not at the maximum rate read their settings as channel 0
        if (params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.SPS", 
                "sta", "dig1"), "ch", ""+(z+1)), 0) != _maxSPS) {
          usedChan = 0;
        } 
        else {
          usedChan = z+1;
          chanMap = chanMap | (1<<z);
        }

        altParms.setChannelOffsetNorth(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelOffsetEast(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.OffsetEast", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelOffsetUp(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.OffsetUp", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelAzimuth(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Azimuth", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelAltitude(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Altitude", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelNaturalFrequency(params.getFloat(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.NaturalFreq", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelDamping(params.getFloat(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Damping", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelSensorSerialNumber(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.SensorSN", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelSensorType(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.SensorType", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelSensorGain(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Gain", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelFullScale(params.getFloat(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.FullScale", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelSensitivity(params.getFloat(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        altParms.setChannelVotes(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.TriggerVotes", 
                "sta", "dig1"), "ch", ""+(usedChan)), 0),  z+1);

        String triggerModName = params.getValue(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.Trigger", 
                "sta", "dig1"), "ch", ""+(usedChan)));

        // Episensor gain and range default to 1 and the cal coil sensitivity to 0.05; the sensed
        // range code reads the same EpiRange parameter as the range code.
        altParms.setChannelEpiSensorGain(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.EpiGain", 
                "sta", "dig1"), "ch", ""+(usedChan)), 1),  z+1);

        altParms.setChannelEpiSensorRangeCode(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.EpiRange", 
                "sta", "dig1"), "ch", ""+(usedChan)), 1),  z+1);

        altParms.setChannelEpiSensorSensedRangeCode(params.getInt(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.EpiRange", 
                "sta", "dig1"), "ch", ""+(usedChan)), 1),  z+1);

        altParms.setChannelEpiSensorCalCoilSensitivity(params.getFloat(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.EpiCalCoil", 
                "sta", "dig1"), "ch", ""+(usedChan)), (float).05),  z+1);

        // Convert the location code
        altParms.setChannelLocationCode(params.getValue(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.LocationCode",
                "sta", "dig1"), "ch", ""+(usedChan)), ""),  z+1);

        // Convert the network code
        altParms.setChannelNetworkCode(params.getValue(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", 
                "sta", "dig1"), "ch", ""+(usedChan)), ""),  z+1);

        // STALength and TriggerRatio are sent in tenths (0.5 gives 5, 3.5 gives 35), thresholds
        // are divided by 100 (the default 2 gives 0.02), and the type code is 1 for STALTATrigger
        // and 0 for any other type. processNewParams reverses these scalings.
        if (null != triggerModName) {
          // Assume that both triggers have similar parameter names and only the values
          // will change
          String modName = params.getValue(ParamsList.tokenize("$mod$.Type", 
                "mod", triggerModName));
          int triggerType = 0;

          if (modName.equalsIgnoreCase("STALTATrigger")) {
            triggerType = 1;
            altParms.setChannelSTALength((int)(params.getFloat(ParamsList.tokenize(
                    "$mod$.STALength", "mod", triggerModName), 0) * 10.0), z+1);

            altParms.setChannelLTALength(params.getInt(ParamsList.tokenize(
                    "$mod$.LTALength", "mod", triggerModName), 0), z+1);

            altParms.setChannelSTALTATriggerRatio((int)(params.getFloat(ParamsList.tokenize(
                    "$mod$.TriggerRatio", "mod", triggerModName), 0) * 10.0), z+1);

            altParms.setChannelSTALTADetriggerPercent((int)params.getFloat(ParamsList.tokenize(
                    "$mod$.DetriggerPercent", "mod", triggerModName), 0), z+1);
          }
          else {
            // Else is by default the ThresholdTrigger
            altParms.setChannelTriggerThreshold((float)(params.getFloat(ParamsList.tokenize(
                      "$mod$.TriggerThreshold", "mod", triggerModName), 2) / 100.0), z+1);

            altParms.setChannelDetriggerThreshold((float)(params.getFloat(ParamsList.tokenize(
                      "$mod$.DetriggerThreshold", "mod", triggerModName), 2) / 100.0), z+1);
          }
          altParms.setChannelAlarmThreshold((float)(params.getFloat(ParamsList.tokenize(
                    "$mod$.AlarmThreshold", "mod", triggerModName), 2) / 100.0), z+1);
          altParms.setChannelTriggerType(triggerType, z+1);	
        }

        String triggerFilterName = params.getValue(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.TriggerFilter", 
                "sta", "dig1"), "ch", ""+(usedChan)));

        // Filter codes are 0 for IIRAFilter, 1 for CSMFilter, 2 for IIRCFilter and -1 for any
        // other type; processNewParams decodes the same table.
        if (null != triggerFilterName) {
          String modName = params.getValue(ParamsList.tokenize("$mod$.Type", 
                "mod", triggerFilterName));

          int triggerFilterType = -1;

          if (modName.equalsIgnoreCase("IIRAFilter")) {
            triggerFilterType = 0;
          }
          if (modName.equalsIgnoreCase("CSMFilter")) {
            triggerFilterType = 1;
          }
          if (modName.equalsIgnoreCase("IIRCFilter")) {
            triggerFilterType = 2;
          }
          altParms.setChannelTriggerFilterType(triggerFilterType, z+1);
        }
      }

      // The voter's type name becomes the prefix of the parameter keys for its vote counts.
      String inst = params.getValue("Voter.Type", "");

      altParms.setInstrumentVotesToTrigger(params.getInt(inst+".VotesToTrigger", 0));
      altParms.setInstrumentVotesToDetrigger(params.getInt(inst+".VotesToDetrigger", 0));

      altParms.setPreEvent(params.getInt("PreEventSec", 0));
      altParms.setPostEvent(params.getInt("PostEventSec", 0));
      altParms.setMinRunTime(params.getInt("MinRunTimeSec", 0));

      altParms.setSampleRate(sampleRate);

      altParms.setAntiAliasFilter(params.getInt("FilterType"+sampleRate,0));
      // The offset in ms is converted to hours, so -25200000 ms gives -7.0.
      altParms.setUTCOffset(utcOffset()/3600000.0);
      altParms.setGPSTurnOnInterval(0);
      altParms.setGPSMaxTurnOnTime(30);
      // If there is source of 4 (TOE), pass it back.  Else there is
      // always GPS internal.
      clockSource = params.getInt(ParamsList.tokenize(
          "$sta$.LocalClockSource", "sta", "dig1"), 0);
      // Clock source 4 is reported as GPS mode 2, which processNewParams reads back as 1-TOE; any
      // other source is reported as mode 0, read back as 2-GPS Internal.
      if (clockSource == 4) {
        altParms.setGpsMode(2);
      }
      else {
        altParms.setGpsMode(0);
      }
      altParms.setChannelMap(chanMap);
      // DFS is advertised only when its configured rate equals the top rate, and its map keeps the
      // low four channel bits, so a chanMap of 0x3F gives 0x0F.
      if (params.getInt("DFSDataRate", 0) == sampleRate) {
        altParms.setDFSBaudRate(3);
        altParms.setDFSChannelMap(chanMap&0x0F);
      }
      else {
        altParms.setDFSBaudRate(0);
        altParms.setDFSChannelMap(0);
      }

      // set the mode 2 SDS parameters and DCP channels
      altParms.setSdsCompression(_compress);
      altParms.setSdsBufferSize(_bufSize);

      if (_bufSize > 0) {
        altParms.setSdsSampleRate(_maxSPS);
        altParms.setSdsTxBlockSize(_maxSPS);
      }
      else {
        altParms.setSdsSampleRate(0);
        altParms.setSdsTxBlockSize(0);
      }

      // chanMap is rebuilt for SDS: bit z is set when the digitizer and channel number at index z
      // of the tables run at the top rate. With no SDS buffer the map stays 0.
      chanMap = 0;
      if (_bufSize > 0) {
        for (int z=0; z<_channelNumbers.length; z++) {
          if (params.getInt(ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.SPS", 
                  "sta", _digitizerNames[z]), "ch", ""+(_channelNumbers[z])), 0) == _maxSPS) {
            chanMap = chanMap | (1<<z);
          }
        }
      }
      altParms.setSdsChannelMap(chanMap);

      altParms.setSdsTimeOut(_mode2retry);
      altParms.setBuf256(_dynamicPackets);

      // Each DIAL_* bit moves to its CALL_ON_* position, with bit 0 for modem enable; modem on
      // with event and lost-AC dialling gives 0x01 | 0x10 | 0x04 = 0x15.
      int dialTest = 0;

      if (_modemEnable) {
        dialTest = dialTest | 0x01;
      }
      if ((_dialMask & DIAL_EVENT) != 0) {
        dialTest = dialTest | (1 << 4);
      }
      if ((_dialMask & DIAL_ALARM) != 0) {
        dialTest = dialTest | (1 << 6);
      }
      if ((_dialMask & DIAL_LOSTAC) != 0) {
        dialTest = dialTest | (1 << 2);
      }
      if ((_dialMask & DIAL_LOWBATTERY) != 0) {
        dialTest = dialTest | (1 << 1);
      }
      if ((_dialMask & DIAL_LOSTGPS) != 0) {
        dialTest = dialTest | (1 << 5);
      }
      if ((_dialMask & DIAL_TEMPERATURE) != 0) {
        dialTest = dialTest | (1 << 3);
      }
      altParms.setModemFlags(dialTest);

      altParms.setModemInit(_modemSetupCmd);
      altParms.setModemPrefix(_modemDialCmd);
      altParms.setModemHangup(_modemHangupCmd);
      altParms.setPhoneNumber(_phNumber1, 0);
      altParms.setPhoneNumber(_phNumber2, 1);
      altParms.setModemWait(_connectWait);
      altParms.setModemPause(_retryDelayS);
      altParms.setModemMaxDials(_retryCount);
      // The extend-call minutes are capped at 127.
      altParms.setModemExtendCall(Math.min(_maxDelayM, 127));
      altParms.setModemCompleteCall(_callCompletion);
      altParms.setDailyCheckin(_dailyCheckin);
      if (_dailyCheckin) {
        altParms.setDailyCkiMinutes(_dailyCKITime);
        altParms.setDailyCkiDays(_dailyCKIDays);
      }

      // Send the packet of the particular type
      sendPacket(new AltusEmulationPacket((byte)0x81,
            (byte)sequenceNumber, destSubChan, destID, altParms.getHeaderSize(), altParms.getBuf()));
    }
  } // method sendParameterPacket


  /*--------------------------------------------------------------------*
   * sendSummaryPacket:
   *//**
   * Sends the event summary response packet.
   *//*-------------------------------------------------------------------*/
  boolean sendSummaryPacket(int sequenceNumber, int destSubChan, int destID,
      String evt) {
    // Returns true only after the 0x9B reply has been queued; false makes request 27 send a 0 ack
    // instead.
    EvtSummaryPacket eventSum = new EvtSummaryPacket();

    try {
      GenericEvent ev = new GenericEvent();

      if (ev.loadFromFile(evt)) {

        eventSum.setNChannels(ev.getUsedChannels());

        eventSum.setA2DBits(24);

        eventSum.setFlags(ev.getStreamFlags());
        eventSum.setSPS(ev.getSampleRate());
        eventSum.setScans(ev.getScanCount());

        // Round off the time to truncate the milliseconds as we will
        // store them separately.
        long triggerTime = ev.getTriggerTime();

        // Times become whole seconds since 1980, with the milliseconds sent separately; a time of
        // 315532800123 ms gives 0 s and 123 ms.
        eventSum.setTriggerTime((triggerTime - AltusPacket.get1970To1980MS())/1000);
        eventSum.setTriggerTimeMSec((int)(triggerTime%1000));

        // Round off the time to truncate the milliseconds as we will
        // store them separately.
        long startTime = ev.getStartTime();

        eventSum.setStartTime((startTime - AltusPacket.get1970To1980MS())/1000);
        eventSum.setStartTimeMSec((int)(startTime%1000));

        eventSum.setTriggerBitMap(ev.getTriggerBitmap());

        int j=1, k=0;

        // k collects one bit per used channel, so three channels give 0b111.
        for (int i=0;i<ev.getUsedChannels(); i++) {
          eventSum.setMaxPeak(i, (int)ev.getChannelMaxPeak(i));
          eventSum.setMaxPeakOffset(i, ev.getChannelMaxPeakOffset(i));
          eventSum.setMinPeak(i, (int)ev.getChannelMinPeak(i));
          eventSum.setMinPeakOffset(i, ev.getChannelMinPeakOffset(i));
          eventSum.setFullScale(i, ev.getFullScale(i));
          eventSum.setSensitivity(i, ev.getSensitivity(i));
          eventSum.setChannelId(i, ev.getChannelID(i));
          eventSum.setGain(i, ev.getSensorGain(i));
          k |= j;    // Set this channel if it exists
          j = j << 1;
        }

        eventSum.setChannelBitMap(k);
        ev.cleanupBeforeExit();
      }
      else {
        return false;
      }
    } 
    catch (IOException ioe) {
      UserMsg.error(_parent.getName()+":  Catch 20  "+ioe.toString());
      new Throwable().printStackTrace();
      return false;
    }

    sendPacket(new AltusEmulationPacket((byte)0x9B,
          (byte)sequenceNumber, destSubChan, destID, eventSum.getDataLen(), eventSum.getData()));
    return true;
  } // m sendSummaryPacket 


  /*
   * setAqState
   *
   * The state of the data is good as long as the AqRestart object is null
   *
   */
  void setAqState() {
    if (_parent.aqRestart() != null) {
      _aqState = 0;
    } 
    else {
      _aqState = 1;
    }
  }


  /*
   * setTriggered
   *
   * Sets the triggered flag of the trigger state.
   *
   */
  void setTriggered(boolean state) {
    if (state) {
      _triggerState = 2;
    }
    else {
      _triggerState = 0;
    }
  }


  // Sends the message text, terminated by CR and NUL, to the Altus
  void setMessage(String msg) {
    // Message packets use type 0 and their own sequence counter; "ABC" becomes five bytes: A, B,
    // C, 0x0D and 0x00.
    int k = msg.length();
    byte[] data = new byte[k+2];

    for (int i=0;i<k;i++) {
      data[i] = msg.getBytes()[i];
    }
    data[k++] = 0x0D;
    data[k] = 0x00;

    sendPacket(new AltusEmulationPacket((byte)0,
          (byte)_msgSeq++, 0, 0, data.length, data));
  } // m setMessage


  /*
   * utcOffset
   *
   * Returns the time offset from the GPS to UTC in milliseconds
   *
   */
  long utcOffset() {
    long offset = 0;

    // The offset is used only when a GPS time zone string exists for dig1; otherwise 0 is returned
    // and times are sent unshifted.
    if (RuntimeParams.getParams().getValue(ParamsList.tokenize(
            "$sta$.LocalGPSTZString", "sta", "dig1")) != null) {
      offset = RuntimeParams.getParams().getLong(ParamsList.tokenize(
              "$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 0);
    }
    return offset;
  }


  /*
   * Send a packet via  the BlockTxWorker
   */
  void sendPacket(AltusEmulationPacket aPack) {
    // Packets queued while disconnected are dropped without notice, so callers need no connection
    // check; the notify wakes the BlockTxWorker if it is waiting on an empty queue.
    if (_altusDataCon.isConnected()) {
      synchronized (_packetVector) {
        // Add th packet and notify the worker to write it
        _packetVector.addElement(aPack);
        _packetVector.notify();
      }
    }
  }


  /**
   * Record of one module block written to the new layout.cfg: its type, instance name and
   * subscription. processNewParams collects these to find modules by category and to decide which
   * module files to keep.
   */
  class LayoutBlock {
    private String _type;
    private String _name;
    private String _subs;

    public LayoutBlock(String type, String name, String subs) {
      _type = type;
      _name = name;
      _subs = subs;
    }
    public String type() {
      return _type;
    }
    public String name() {
      return _name;
    }
    public String subs() {
      return _subs;
    }
  }


  /*
   * processNewParams
   *
   * Builds a new configuration in ./mconfig from the current ./config
   * and the parameters received from the Altus, and packs it into
   * ./mconfig/config.jar.
   *
   */
  boolean processNewParams(AltusEmulationPacket thePacket) {
    // These three files are neither copied into mconfig nor packed into the jar.
    final String[] exclude = { "transient.cfg", "persistent.cfg", "smartsregistration.cfg" };
    String pDir = new String(System.getProperty("user.dir") + 
        File.separatorChar+"config");
    String mDir = new String(System.getProperty("user.dir") + 
        File.separatorChar+"mconfig");

    // Modules directory of the new configuration
    String oDir = mDir+File.separatorChar+"modules";

    String myStation = "N/A";

    // Clear the config location
    rmdir(mDir);

    // Setup a fresh temporary directory
    File tDir = new File(mDir);

    // mconfig is removed and recreated on each call, so every build starts from a fresh copy of
    // ./config.
    if (!tDir.exists()) {
      tDir.mkdirs();
    }

    try {
      // Top-level .cfg and .tag files, module .cfg files, and the whole plugins and pluginlo
      // directories are copied; copydir skips a source directory that cannot be listed.
      copydir(pDir, mDir, ".cfg", exclude);
      copydir(pDir, mDir, ".tag", null);

      // Do the modules
      tDir = new File(oDir);

      tDir.mkdirs();
      copydir(pDir+File.separatorChar+"modules", oDir, ".cfg", null);

      tDir = new File(mDir+File.separatorChar+"plugins");
      tDir.mkdirs();
      copydir(pDir+File.separatorChar+"plugins", mDir+File.separatorChar+"plugins", null, null);

      // Setup the pluginlo directory
      tDir = new File(mDir+File.separatorChar+"pluginlo");
      tDir.mkdirs();
      copydir(pDir+File.separatorChar+"pluginlo", mDir+File.separatorChar+"pluginlo", null, null);

      // Get the module categories
      String templateConf = System.getProperty("user.dir")+File.separatorChar+"modules.cfg";
      // Maps each module type to its category using modules.cfg in the working directory; a
      // missing file fails the whole build through IOException.
      Parameters categories = loadCategoryList(templateConf);

      // Initialize the destination station parameters
      AltusParms parm = new AltusParms(thePacket);
      int sampleRate = parm.getSampleRate();
      int channelsInstalled = parm.getInstalledChan();
      int usedChannels = parm.getUsedChannels();
      int maxChannels = parm.getMaxChannels();
      // Holds one trigger name and one filter name per installed channel, decoded from the
      // packet's per-channel type codes with channel numbers starting at 1; unknown codes stay
      // N/A.
      String[] triggers = new String[channelsInstalled];
      String[] filters = new String[channelsInstalled];


      for (int i=0;i<channelsInstalled; i++) {
        // Init the filter name and type
        String trigger = "N/A";
        String filter = "N/A";

        // Get the filter information
        int filterData = parm.getChannelTriggerFilterType(i+1);

        switch (filterData) {
          case 0:
            filter = "IIRAFilter";
            break;
          case 1:
            filter = "CSMFilter";
            break;
          case 2:
            filter = "IIRCFilter";
            break;
          default:
            break;
        }

        // Get the trigger type
        int triggerData = parm.getChannelTriggerType(i+1);

        switch (triggerData) {
          case 0:
            trigger = "ThresholdTrigger";
            break;
          case 1:
            trigger = "STALTATrigger";
            break;
          default:
            break;
        }
        triggers[i] = trigger;
        filters[i] = filter;
      }

      // The layout is rebuilt from ./config/layout.cfg, where each block is a Type= line followed
      // directly by Name= and SubscribesTo= lines. A comment inside a block drops the block, while
      // a wrong key ends reading and keeps the blocks already written. Types with no category
      // become N/A and are copied unchanged.
      int voterSubs = 0;
      String extractorSubs = null;
      Vector v = new Vector();

      BufferedReader br = new BufferedReader(new FileReader(pDir+File.separatorChar+"layout.cfg"));
      BufferedWriter bw = new BufferedWriter(new FileWriter(mDir+File.separatorChar+"layout.cfg"));

      bw.write("#./config/layout.cfg"+Misc.EOL);
      bw.write("#"+(new Date()).toString() + Misc.EOL);
      String line;

      while ((line = br.readLine()) != null) {
        // Init the line variables
        String typeName = "N/A";
        String instanceName = "N/A";
        String subs = "N/A";

        // Process the line
        line = line.trim();
        if (line.startsWith("#")) {
          continue;
        }
        if (!line.startsWith("Type=")) {
          continue;
        }
        // A value that contains '=' gives more than two tokens, so the line is skipped.
        StringTokenizer st = new StringTokenizer(line, "=");

        if (st.countTokens() != 2) {
          continue;
        }
        String key = st.nextToken();

        if (!key.equals("Type")) {
          continue;
        }
        typeName = st.nextToken();

        // Get the next line (Name)
        line = br.readLine();
        if (line == null) {
          break;
        }
        line = line.trim();
        if (line.startsWith("#")) {
          continue;
        }
        st = new StringTokenizer(line, "=");
        if (st.countTokens() == 2) {
          key = st.nextToken();
          if (!key.equals("Name")) {
            break;
          }
          instanceName = st.nextToken();
        }

        // Get the next line (SubscribesTo)
        line = br.readLine();
        if (line == null) {
          break;
        }
        line = line.trim();
        if (line.startsWith("#")) {
          continue;
        }
        st = new StringTokenizer(line, "=");
        if (st.countTokens() == 2) {
          key = st.nextToken();
          if (!key.equals("SubscribesTo")) {
            break;
          }
          subs = st.nextToken();
        }

        // Now re-create the file
        // Get the category for the item
        String cat = categories.getValue(typeName, "N/A");

        // Construct the change if needed
        if (cat.equalsIgnoreCase("VOTER")) {
          // The voter is resubscribed to every channel's trigger output; two channels with
          // ThresholdTrigger give _dig1_1_ThresholdTrigger_Output _dig1_2_ThresholdTrigger_Output.
          // voterSubs records that per-channel chains must be written.
          voterSubs = 1;
          subs = "";
          for (int i=0; i<channelsInstalled; i++) {
            if (subs.length() != 0) {
              subs = subs + " ";
            }
            subs = subs + "_dig1_"+(i+1)+"_"+triggers[i];
            subs = subs + "_Output";
          }
        }
        else if (cat.equalsIgnoreCase("CHANNELTRGFILTER") ||
            cat.equalsIgnoreCase("CHANNELTRIGGER")) {
          // Per channel filters and triggers are regenerated below
          voterSubs = 1;
          // Existing per-channel filter and trigger blocks are dropped, because they are
          // regenerated from the packet at the data source block.
          continue;
        }
        else if (cat.equalsIgnoreCase("CHANNELEXTRACTOR")) {
          // The extractor block is not written as is; its subscription is reused by every
          // generated per-channel extractor.
          extractorSubs = subs;
          continue;
        }
        else if (cat.equalsIgnoreCase("CHANNELDATASOURCE")) {
          // At a data source block, if a voter or per-channel block came first, a chain is written
          // before it for each channel: a filter subscribed to the channel extractor, the
          // extractor subscribed to the saved extractor subscription, and a trigger subscribed to
          // the filter. extractorSubs holds whatever extractor block preceded it.
          myStation = instanceName;
          // Write the filter and channel extraction
          if (voterSubs != 0) {
            // Append the channels and triggers
            for (int i=0; i<channelsInstalled; i++) {
              // Write the channel filter
              bw.write("Type="+filters[i]+Misc.EOL);
              bw.write("Name=_dig1_"+(i+1)+"_"+filters[i]+Misc.EOL);
              v.add(new LayoutBlock(filters[i], "_dig1_"+
                (i+1)+"_"+filters[i], "_dig1_"+(i+1)+"_ChannelExtractor_Output"));
              bw.write("SubscribesTo=_dig1_"+(i+1)+
                  "_ChannelExtractor_Output"+Misc.EOL);
              bw.newLine();

              // Write the filter parameters
              String filterPath = new String(oDir+File.separatorChar+
                  "_dig1_"+(i+1)+"_"+filters[i]+".cfg");
              ConfigFile filterFile = new ConfigFile(filterPath);
              File fCheck = new File(filterPath);

              if (fCheck.exists()) {
                filterFile.read();
              }
              // SamplesToSettle is set to 3000 only when the filter file does not already contain
              // it.
              if (filterFile.getValue("SamplesToSettle") == null) {
                filterFile.setValue("SamplesToSettle", "3000");
              }

              // Write the channel extractor
              bw.write("Type=ChannelExtractor"+Misc.EOL);
              bw.write("Name=_dig1_"+(i+1)+"_ChannelExtractor"+Misc.EOL);
              v.add(new LayoutBlock("ChannelExtractor", "_dig1_"+
                (i+1)+"_ChannelExtractor", extractorSubs));
              bw.write("SubscribesTo="+extractorSubs+Misc.EOL);
              bw.newLine();

              // Write the channel extractor parameters
              ConfigFile CEFile = new ConfigFile(oDir+File.separatorChar+
                  "_dig1_"+(i+1)+"_ChannelExtractor.cfg");

              // Each generated extractor selects dig1 and its own channel number.
              CEFile.setValue("DigitizerId", "dig1");
              CEFile.setValue("ChannelNumber", ""+(i+1));

              // Write the trigger
              bw.write("Type="+triggers[i]+Misc.EOL);
              bw.write("Name=_dig1_"+(i+1)+"_"+triggers[i]+Misc.EOL);
              v.add(new LayoutBlock(triggers[i], "_dig1_"+
                (i+1)+"_"+triggers[i], "_dig1_"+(i+1)+"_"+filters[i]+"_Output"));
              bw.write("SubscribesTo=_dig1_"+(i+1)+"_"+filters[i]+
                  "_Output"+Misc.EOL);
              bw.newLine();
            }
            // Chains are written once; a later data source block gets none unless another voter or
            // per-channel block comes before it.
            voterSubs = 0;
          }
        }
        // Every written block is recorded, including the data source; generated chain blocks were
        // recorded above.
        v.add(new LayoutBlock(typeName, instanceName, subs));

        // Add things together
        bw.write("Type="+typeName+Misc.EOL);
        bw.write("Name="+instanceName+Misc.EOL);
        bw.write("SubscribesTo="+subs+Misc.EOL);
        bw.newLine();
      }
      // Close files
      br.close();
      bw.close();

      // Read in the hardware configuration file
      String hFile = new String(mDir+File.separatorChar+"hardware.cfg");
      ConfigFile configFile = new ConfigFile(hFile);
      File fCheck = new File(hFile);

      if (fCheck.exists()) {
        configFile.read();
      }
      // Set the global parameters
      configFile.setDeferredWrite(true);

      // Deferred writing is switched on, so the station values and the per-channel identity and
      // geometry set below are written by the single write() call.
      configFile.setValue("Comment", parm.getComment());
      configFile.setValue("SMARTSId", parm.getStationID());
      configFile.setValue("SiteId", parm.getSiteID());
      configFile.setValue("UserCode1", ""+parm.getUserCode(0));
      configFile.setValue("UserCode2", ""+parm.getUserCode(1));
      configFile.setValue("UserCode3", ""+parm.getUserCode(2));
      configFile.setValue("UserCode4", ""+parm.getUserCode(3));
      configFile.setValue("NChannels", ""+channelsInstalled);

      // Set the channel parameters
      String digitizer = "dig1";

      // Channel z+1 of dig1 receives its id, network and location codes, offsets, altitude and
      // azimuth from the packet.
      for (int z=0; z < channelsInstalled; z++) {
        String id = digitizer;
        int channel = z+1;

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
                "$sta$.ch$ch$.Id", 
                "sta", id), 
              "ch", ""+channel),
            parm.getChannelID(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", id), 
              "ch", ""+channel),
            parm.getChannelNetworkCode(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
                "$sta$.ch$ch$.LocationCode", 
                "sta", id), 
              "ch", ""+channel),
            parm.getChannelLocationCode(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
                "$sta$.ch$ch$.OffsetNorth", 
                "sta", id), 
              "ch", ""+channel),
            ""+parm.getChannelOffsetNorth(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
                "$sta$.ch$ch$.OffsetEast", 
                "sta", id), 
              "ch", ""+channel),
            ""+parm.getChannelOffsetEast(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
                "$sta$.ch$ch$.OffsetUp", 
                "sta", id), 
              "ch", ""+channel),
            ""+parm.getChannelOffsetUp(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
              "$sta$.ch$ch$.Altitude", 
              "sta", id), 
            "ch", ""+channel),
          ""+parm.getChannelAltitude(z+1));

        configFile.setValue(ParamsList.tokenize(
              ParamsList.tokenize(
                "$sta$.ch$ch$.Azimuth", 
                "sta", id), 
              "ch", ""+channel),
            ""+parm.getChannelAzimuth(z+1));
      }
      // write out the configuration file
      configFile.write();

      // Set the interconnect parameters
      String instanceName = moduleLookup(v, categories, "INTERCONNECT");

      // moduleLookup returns the first recorded block whose type is in the category; without one,
      // that module's settings are skipped.
      if (instanceName != null) {
        String mPath = new String(mDir + 
            File.separatorChar+"modules"+ 
            File.separatorChar + 
            instanceName + ".cfg");
        ConfigFile mFile = new ConfigFile(mPath);
        File mCheck = new File(mPath);

        if (mCheck.exists()) {
          mFile.read();
        }
        int i = parm.getExternalVotes();
        mFile.setValue("NetworkTriggerVotes", ""+i);
      }

      // Set the voter parameters
      instanceName = moduleLookup(v, categories, "VOTER");
      if (instanceName != null) {
        String mPath = new String(mDir + 
            File.separatorChar+"modules"+ 
            File.separatorChar + 
            instanceName + ".cfg");
        ConfigFile mFile = new ConfigFile(mPath);
        File mCheck = new File(mPath);

        if (mCheck.exists()) {
          mFile.read();
        }
        int i = parm.getInstrumentVotesToTrigger();

        mFile.setValue("VotesToTrigger", ""+i);
        i = parm.getInstrumentVotesToDetrigger();
        mFile.setValue("VotesToDetrigger", ""+i);
      }

      // Set the smarts parameters
      String sPath = new String(mDir + File.separatorChar + "smarts.cfg");
      ConfigFile sFile = new ConfigFile(sPath);
      File sCheck = new File(sPath);

      if (sCheck.exists()) {
        sFile.read();
      }
      sFile.setValue("PreEventSec", ""+parm.getPreEvent());
      sFile.setValue("PostEventSec", ""+parm.getPostEvent());

      // Set the recorder parameters
      instanceName = moduleLookup(v, categories, "RECORDER");
      if (instanceName != null) {
        String mPath = new String(mDir + 
            File.separatorChar+"modules"+ 
            File.separatorChar + 
            instanceName + ".cfg");
        ConfigFile mFile = new ConfigFile(mPath);
        File mCheck = new File(mPath);

        if (mCheck.exists()) {
          mFile.read();
        }
        int i = parm.getMinRunTime();
        mFile.setValue("MinRunTime", ""+i);
      }

      // Set the trigger parameters
      for (int i=0; i<channelsInstalled; i++) {
        // Trigger files are named after the generated blocks. Alarm and threshold fractions are
        // stored times 100 to three places (0.02 gives 2.0), and STA length and ratio in tenths
        // are divided by 10 (5 gives 0.5), reversing sendParameterPacket's scaling.
        String mPath = new String(mDir + File.separatorChar +
            "modules" + File.separatorChar +
            "_dig1"+"_"+(i+1)+"_"+triggers[i]+".cfg");
        ConfigFile mFile = new ConfigFile(mPath);
        File mCheck = new File(mPath);

        if (mCheck.exists()) {
          mFile.read();
        }
        int j = i+1;
        mFile.setValue("TriggerVotes", ""+parm.getChannelVotes(j));
        double v1 = parm.getChannelAlarmThreshold(j);

        mFile.setValue("AlarmThreshold", ""+Misc.places(100*v1,3));
        if (triggers[i].equalsIgnoreCase("ThresholdTrigger")) {
          v1 = parm.getChannelTriggerThreshold(j);
          mFile.setValue("TriggerThreshold", ""+Misc.places(100.*v1,3));
          v1 = parm.getChannelDetriggerThreshold(j);
          mFile.setValue("DetriggerThreshold", ""+Misc.places(100.*v1,3));
        }
        else {
          v1 = parm.getChannelSTALength(j)/10.;
          mFile.setValue("STALength", ""+Misc.places(v1,1));
          mFile.setValue("LTALength", ""+parm.getChannelLTALength(j));
          v1 = parm.getChannelSTALTATriggerRatio(j)/10.;
          mFile.setValue("TriggerRatio", ""+Misc.places(v1,1));
          v1 = parm.getChannelSTALTADetriggerPercent(j);
          mFile.setValue("DetriggerPercent", ""+Misc.places(v1,1));
        }
      }   

      // Set the data relay parameters
      instanceName = moduleLookup(v, categories, "DATARELAY");
      if (instanceName != null) {
        String mPath = new String(mDir + File.separatorChar + 
            "modules" + File.separatorChar +
            instanceName + ".cfg");
        ConfigFile mFile = new ConfigFile(mPath);
        File vCheck = new File(mPath);

        if (vCheck.exists()) {
          mFile.read();
        }
        mFile.setValue("TXSize256", "" +parm.getBuf256());
        mFile.setValue("ModeTimeout", ""+parm.getSdsTimeOut());
        mFile.setValue("Compress", boolString(parm.getSdsCompression()));
        int i = parm.getSdsBufferSize();
        int k = parm.getSdsChannelMap() & parm.getChannelMap();
        int m = parm.getSdsSampleRate();

        // SDS buffering is written only if the buffer size is positive, the SDS and channel maps
        // overlap, and the SDS rate equals the sample rate; the channel list then names the common
        // bits, so 0b101 gives dig1:1, dig1:3. Otherwise Buffer is 0 and Channels is *.
        if (i > 0 && k != 0 && m == sampleRate) {
          mFile.setValue("Buffer", ""+i);
          // Create the channel list
          String channels = "";

          for (int z=0; z<channelsInstalled; z++) {
            // If the channel is set
            if ((k & (1<<z)) != 0) {
              if (channels.length() > 0) {
                channels = channels + ", ";
              }
              channels = channels + "dig1:"+(z+1);
            }
          }
          mFile.setValue("Channels", channels);
        }
        else {
          mFile.setValue("Buffer", "0");
          mFile.setValue("Channels", "*");
        }

        // Modem flags are decoded with the same bit positions sendParameterPacket encodes, and
        // extend-call minutes become seconds by multiplying by 60.
        i = parm.getModemFlags();
        mFile.setValue("ModemEnable", boolString(i & 0x01));
        mFile.setValue("OnEvent", boolString(i & (1 << 4)));
        mFile.setValue("OnAlarm", boolString(i & (1 << 6)));
        mFile.setValue("OnLostAC", boolString(i & (1 << 2)));
        mFile.setValue("OnLowBatt", boolString(i & (1 << 1)));
        mFile.setValue("OnLostGPS", boolString(i & (1 << 5)));
        mFile.setValue("OnExtTemp", boolString(i & (1 << 3)));
        mFile.setValue("ModemSetupCmd", parm.getModemInit());
        mFile.setValue("ModemDialCmd", parm.getModemPrefix());
        mFile.setValue("ModemHangupCmd", parm.getModemHangup());
        mFile.setValue("PhoneNumber1", parm.getPhoneNumber(0));
        mFile.setValue("PhoneNumber2", parm.getPhoneNumber(1));
        mFile.setValue("ConnectWait", ""+parm.getModemWait());
        mFile.setValue("RetryDelaySec", ""+parm.getModemPause());
        mFile.setValue("RetryCount", ""+parm.getModemMaxDials());
        mFile.setValue("MaxDelaySec", ""+(parm.getModemExtendCall() * 60));
        mFile.setValue("CallCompletion", boolString(parm.getModemCompleteCall()));
        mFile.setValue("OnCheckin", boolString(parm.getDailyCheckin()));
        mFile.setValue("DailyCKIDays", ""+parm.getDailyCkiDays());
        // Check-in minutes after midnight become HH:MM, so 485 gives 08:05 and 725 gives 12:05.
        i = parm.getDailyCkiMinutes();
        String time = "";

        if (i < 600) {
          time = time+"0";
        }
        time = time+(i/60)+":";
        i %= 60;
        if (i < 10) {
          time = time+"0";
        }
        time = time+i;
        mFile.setValue("DailyCKITime", time);
      }

      // Set the data source parameters
      String mysPath = new String(mDir + File.separatorChar +
          "modules" + File.separatorChar +
          myStation + ".cfg");
      // myStation is the instance name of the last data source block in the layout, or N/A when
      // there was none.
      ConfigFile mysFile = new ConfigFile(mysPath);
      File mysCheck = new File(mysPath);

      if (mysCheck.exists()) {
        mysFile.read();
      }
      mysFile.setDeferredWrite(true);
      // Set the triggered channels
      mysFile.setValue("NDigitizerChannels", ""+channelsInstalled);
      mysFile.setValue("NPhysicalChannels", ""+channelsInstalled);

      // Set the MAX.
      int max = mysFile.getInt("MaxSampleRate", 200);
      // MaxSampleRate is only ever raised; with no stored value, the comparison uses 200.
      if (sampleRate > max) {
        mysFile.setValue("MaxSampleRate", ""+sampleRate);
      }

      // Get the antialiasing filter type
      String antiAlias = "N/A";
      int i = parm.getAntiAliasFilter();

      // Anti-alias code 0 means acausal and 1 causal, stored under a key that includes the rate,
      // such as FilterType100.
      switch (i) {
        case 0:
          antiAlias = "acausal";
          break;
        case 1:
          antiAlias = "causal";
          break;
        default:
          break;
      }
      mysFile.setValue("FilterType"+sampleRate, antiAlias);

      // Set the UTC offset
      mysFile.setValue("UTCOffset", ""+Misc.places(parm.getUTCOffset(), 2));

      // Set the GPS mode
      String gps = "N/A";
      i = parm.getGpsMode();
      // GPS mode codes mirror the encoding in sendParameterPacket; an unknown code stores N/A.
      switch (i) {
        case 0:
          gps = "2-GPS Internal";
          break;
        case 1:
          gps = "3-GPS External";
          break;
        case 2:
          gps = "1-TOE";
          break;
        default:
          break;
      }
      mysFile.setValue("TimeSource", gps);

      // Get the channel map and set all channels
      i = parm.getChannelMap();

      // Enabled channels get a value such as "ch2 100sps" and others "disabled". Entries past the
      // installed count are set to null until the first missing one, so three installed channels
      // clear VCh4 onward.
      for (int z=0; z < channelsInstalled; z++) {
        // If the channel is set
        if ((i & (1<<z)) != 0) {
          mysFile.setValue("VCh"+(z+1), "ch"+(z+1)+" "+sampleRate+"sps");
        }
        else {
          mysFile.setValue("VCh"+(z+1), "disabled");
        }
      }
      // Remove all the others that may exist
      for (int k=channelsInstalled; mysFile.getValue("VCh"+(k+1)) != null; k++) {
        mysFile.setValue("VCh"+(k+1), null);
      }

      // Get the DFS values
      if ((parm.getDFSBaudRate() == 3) && (parm.getDFSChannelMap() != 0) &&
          sampleRate <= 100) {
        // DFS is on only with baud code 3, a non-empty DFS map and a rate of 100 or less.
        mysFile.setValue("DFS", sampleRate+"sps");
      }
      else {
        mysFile.setValue("DFS", "OFF");
      }

      mysFile.write();

      // Remove any module configurations which are unused
      File myModules = new File(oDir);

      // Module files that no recorded block names are deleted, which removes the files of dropped
      // per-channel blocks.
      if (myModules.exists() && myModules.isDirectory()) {
        File[] configs = myModules.listFiles();
        // Loop through the file list
        for (int j=0; j<configs.length; j++) {
          boolean found = false;
          String fName = configs[j].getName();

          // Check all of the modules
          for (int e=0; e < v.size(); e++) {
            String myModule = ((LayoutBlock)v.get(e)).name();

            if (fName.equals(myModule+".cfg")) {
              found = true;
              break;
            }
          }
          if (!found) {
            File dFile = new File(oDir+File.separatorChar+fName);

            dFile.delete();
          }
        }
      }

      // Delete the old config.jar file and then rebuild it.
      String configjar = new String(mDir+File.separatorChar+"config.jar");
      // The jar is rebuilt from mconfig with the same exclusions: top-level .cfg and .tag files at
      // the root, plugins and pluginlo under their own names, and module .cfg files under
      // modules/.
      File cJar = new File(configjar);

      cJar.delete();

      JarOutputStream oStream = new JarOutputStream(new FileOutputStream(configjar));

      // Do the top level configuration files
      jardir(oStream, mDir, null, ".cfg", exclude);

      // Do the pluginlo directory
      jardir(oStream, mDir+File.separatorChar+"pluginlo", "pluginlo", null, null);

      // Do the plugins directory
      jardir(oStream, mDir+File.separatorChar+"plugins", "plugins", null, null);

      // Do the modules
      jardir(oStream, oDir, "modules", ".cfg", null);

      // Do the tag files
      jardir(oStream, mDir, null, ".tag", null);

      oStream.close();

      // Success
      return true;
    } catch (IOException ex1) {
      // Any IOException during the build returns false, which request 2 reports with a 0 ack.
      UserMsg.error(_parent.getName()+":  Catch 18  "+ex1.toString());
      new Throwable().printStackTrace();
    } 
    // Failure
    return false;
  }

  /*
   * boolString
   */
  public String boolString(boolean state) {
    if (state) {
      return "true";
    }
    return "false";
  }

  /*
   * boolString
   */
  public String boolString(int state) {
    // Any nonzero value counts as true, so masked flag bits can be passed directly.
    if (state != 0) {
      return "true";
    }
    return "false";
  }


  /*
   * rmdir
   *
   * Obliterates the directory and all sub-directories regardless of what is in them
   */
  public void rmdir(String dirName) {
    // Works depth first, removing children before the directory itself; delete results are
    // ignored.
    File dirCheck = new File(dirName);
    if (dirCheck.exists()) {
      if (dirCheck.isDirectory()) {
        File[] files = dirCheck.listFiles();
        for (int i=0; i<files.length; i++) {
          String fName = files[i].getName();
          rmdir(dirName+File.separatorChar+fName);
        }
        dirCheck.delete();
      }
      else {
        dirCheck.delete();
      }
    }
  }

  /*
   * copydir
   *
   * Copies the files with the given extension from the src directory
   * to the dest directory, skipping the excluded names.
   *
   */
  public void copydir(String src, String dest, String extension,
      String[] exclude) throws IOException {
    // A null extension copies every entry, and exclusions compare names ignoring case; a source
    // that cannot be listed leaves nothing copied.
    File dirCheck = new File(src);

    File[] files = dirCheck.listFiles();

    if (files == null) {
      return;
    }

    // Loop through the file list
    for (int i=0; i<files.length; i++) {
      boolean allowed = true;
      String fName = files[i].getName();

      if (extension == null || fName.endsWith(extension)) {
        // Check the exclusion list
        if (null != exclude) {
          for (int k=0; k<exclude.length; k++) {
            if (fName.equalsIgnoreCase(exclude[k])) {
              allowed = false;
              break;
            }
          }
        }
        if (allowed) {
          // Do the copy
          FileUtil.copy(src+File.separatorChar+fName,
              dest+File.separatorChar+fName);
        }
      }
    }
  }

  /*
   * jardir
   *
   * Adds the files with the given extension from the src directory
   * to the jar under the dest path, skipping the excluded names.
   *
   */
  public void jardir(JarOutputStream oStream, String src, String dest,
      String extension,
      String[] exclude) throws IOException {
    // Entries are named dest, the platform separator, then the file name, or just the file name
    // when dest is null; each file is streamed in 16 KB chunks.
    File dirCheck = new File(src);

    File[] files = dirCheck.listFiles();

    // Loop through the file list
    for (int i=0; i<files.length; i++) {
      boolean allowed = true;
      String fName = files[i].getName();

      if (extension == null || fName.endsWith(extension)) {
        // Check the exclusion list
        if (null != exclude) {
          for (int k=0; k<exclude.length; k++) {
            if (fName.equalsIgnoreCase(exclude[k])) {
              allowed = false;
              break;
            }
          }
        }
        if (allowed) {
          // Do the add
          String file = new String(src+File.separatorChar+fName);

          if (dest != null) {
            fName = new String(dest+File.separatorChar+fName);
          }
          ZipEntry jentry = new ZipEntry(fName);
          oStream.putNextEntry(jentry);
          BufferedInputStream oIn = new BufferedInputStream(new FileInputStream(file));

          // Do the write
          byte[] buf = new byte[16384];
          int bytesRead = 0;

          while ((bytesRead = oIn.read(buf)) >= 0) {
            oStream.write(buf, 0, bytesRead);
          }
          oStream.closeEntry();
          oIn.close();
        }
      }
    }
  }

  /*
   * moduleLookup
   *
   * Looks through the module names in the vector
   * and returns the name of the first one in the category.
   * 
   */
  String moduleLookup(Vector v, Parameters cat, String category) {
    String value = null;

    for (int i=0; i < v.size(); i++) {
      // Get the items
      String typeName = ((LayoutBlock)v.get(i)).type();
      // Types without a category are passed over, and the category match ignores case.
      String subcat = cat.getValue(typeName);

      if (subcat != null && subcat.equalsIgnoreCase(category)) {
        value = ((LayoutBlock)v.get(i)).name();
        break;
      }
    }
    return value;
  }

  /*
   * loadCategoryList
   *
   * Reads the module type to category mapping.
   *
   */
  Parameters loadCategoryList(String fileName) throws IOException {
    // A Category= line applies only when the last non-comment line before it was a valid Type=
    // line, and any other line clears the pending type. Type=STALTATrigger followed by
    // Category=CHANNELTRIGGER maps that type to that category.
    String typeName = null;
    Parameters p = new Parameters();
    BufferedReader br = new BufferedReader(new FileReader(fileName));
    String line;

    while ((line = br.readLine()) != null) {
      // Process the line
      line = line.trim();
      if (line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("Type=")) {
        // Start of a module
        StringTokenizer st = new StringTokenizer(line, "=");
        if (st.countTokens() != 2) {
          continue;
        }
        String key = st.nextToken();
        if (!key.equals("Type")) {
          continue;
        }
        typeName = st.nextToken();
        continue;
      }
      else if (line.startsWith("Category=")) {
        // Category of the module
        StringTokenizer st = new StringTokenizer(line, "=");
        if (st.countTokens() != 2) {
          continue;
        }
        String key = st.nextToken();
        if (!key.equals("Category")) {
          continue;
        }
        String category = st.nextToken();
        if (typeName != null) {
          p.setValue(typeName, category);
          typeName = null;
        }
        continue;
      }
      typeName = null;
    }
    br.close();
    return p;
  }

  /**
   * Builds one 22-byte listing entry from the modification time, length, directory flag and
   * AltusEmulatorBase.isArchive. Names accepted by AltusEmulatorBase.isClearedArchive lose their
   * first character; the underscore fallback in the delete, open and summary requests lets such a
   * shortened name still resolve.
   */
  AltusDirEntry dirEntry(File f, String name) {
    AltusDirEntry ent = new AltusDirEntry();

    ent.setCreationTime(f.lastModified());
    ent.setSize(f.length());

    if (AltusEmulatorBase.isClearedArchive(name)) { 
      ent.setName(name.substring(1));
    }
    else {
      ent.setName(name);
    }
    ent.setDir(f.isDirectory());
    ent.setArchiveBit(AltusEmulatorBase.isArchive(name));
    return ent;
  } // method dirEntry

  void closeOpenFile() {
    // Also resets the transfer state so the next file starts fresh: the block size comes from
    // _dynamicPackets (0 gives 2048, 1 gives 256, 2 gives 4096, others 2048), with four retries
    // and no held block. A close error is logged and the state is reset anyway.
    if (_openFile != null) {
      try {
        _openFile.close();
      }
      catch (IOException ex) {
        UserMsg.error(_parent.getName()+":  Catch 19  "+ex.toString());
        new Throwable().printStackTrace();
      }
    }
    _openFile = null;
    _transmitData = null;
    _lastSeqNo = -1;
    _nTxRead = 0;
    _txSize = 2048;
    switch (_dynamicPackets) {
      case 0:
        _txSize = 2048;
        break;
      case 1:
        _txSize = 256;
        break;
      case 2:
        _txSize = 4096;
        break;
    }
    _txRetry = 4;
  }
}
