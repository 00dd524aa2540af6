package kmi.smarts.lib;

import kmi.altus.SDSDataPacket;

/*====================================================================*
 * AltusSDSRingBuffer
 *====================================================================*/
/**
 * Keeps the last records of the real-time (SDS) stream, one record a second per channel, so that
 * a host can ask for a record again (resend request 33) while it is still in the buffer.
 */
public class AltusSDSRingBuffer {
  private int _bufSize = 0;        // records kept per channel
  private boolean _compress = true;
  private String _cmpLevel = null;
  private int _nChannels = 0;
  private SDSDataPacket[][] _ring = null;
  private boolean _running = false;
  private int _seq = 0;
  private int _pktSeq = 0;

  public synchronized void setParams(int bufSize, boolean compress, String cmpLevel) {
    _bufSize = bufSize;
    _compress = compress;
    _cmpLevel = cmpLevel;
  }

  /** Sizes the buffer for nChannels channels at sampleRate; false when the stream can't run. */
  public synchronized boolean setRecordSize(int sampleRate, int nChannels) {
    _nChannels = nChannels;
    _ring = (_bufSize > 0 && sampleRate > 0 && nChannels > 0) ? new SDSDataPacket[_bufSize][nChannels] : null;
    return getSDSBufferOK();
  }

  public synchronized boolean getSDSBufferOK() {
    return _ring != null;
  }

  public synchronized void setRunState(boolean running) {
    _running = running;
  }

  public synchronized boolean getRunState() {
    return _running;
  }

  /** Forgets the records kept. */
  public synchronized void reset() {
    if (_ring != null) {
      _ring = new SDSDataPacket[_bufSize][_nChannels];
    }
  }

  /** The sequence number of the next second's records. */
  public synchronized int nextSeq() {
    return ++_seq;
  }

  /** The sequence number (0..255) of the next unsolicited packet. */
  public synchronized int nextPktSeq() {
    _pktSeq = (_pktSeq + 1) & 0xFF;
    return _pktSeq;
  }

  /** Makes and keeps the record of one channel's second; null when there is no buffer. */
  public synchronized SDSDataPacket queue(SMARTSData data, int serial, int recSeq, int chIdx) {
    if (_ring == null || chIdx >= _nChannels) {
      return null;
    }
    SDSDataPacket p = new SDSDataPacket(serial, recSeq, chIdx, data.getStartTime(), data.getSPS(),
        data.getSamples(), data.getNSamples());
    _ring[Math.floorMod(recSeq, _bufSize)][chIdx] = p;
    return p;
  }

  /** The kept record of sequence seq and channel ch, or null when it is no longer kept. */
  public synchronized SDSDataPacket dequeue(int seq, int ch) {
    if (_ring == null || ch < 0 || ch >= _nChannels) {
      return null;
    }
    SDSDataPacket p = _ring[Math.floorMod(seq, _bufSize)][ch];
    return (p != null && p.getRecordSeq() == seq) ? p : null;
  }
}
