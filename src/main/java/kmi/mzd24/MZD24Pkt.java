package kmi.mzd24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.CRC16;

/**
 * One packet of the MZD24 RS-485 line, in either direction. Layout (big-endian):
 * <pre>
 *   0-1  sync 0xAA 0x55
 *   2    command
 *   3    status (0 in commands; 0 = done in replies)
 *   4-7  unit serial number (0xFFFFFFFF = every unit)
 *   8-9  data length n
 *   10-  data (n bytes)
 *   then CRC-16 (kmi.tools.CRC16) of bytes 0 .. 9+n
 * </pre>
 * A reply carries the command it answers and the serial number of the unit that sends it.
 */
public class MZD24Pkt {
	public	static	final	int		HDR_LEN		= 10;
	public	static	final	long	BROADCAST	= 0xFFFFFFFFL;

	private					byte[]	_buf		= null;
	private					int		_digId		= 0;

	public MZD24Pkt(int cmd, long serialNo, byte[] data) {
		int		n = (data == null) ? 0 : data.length;

		this._buf = new byte[HDR_LEN + n + 2];
		this._buf[0] = (byte)0xAA;
		this._buf[1] = (byte)0x55;
		this._buf[2] = (byte)cmd;
		putInt(this._buf, 4, (int)serialNo);
		this._buf[8] = (byte)(n >> 8);
		this._buf[9] = (byte)n;
		if (n > 0) {
			System.arraycopy(data, 0, this._buf, HDR_LEN, n);
		}

		int		crc = crc(this._buf, HDR_LEN + n);
		this._buf[HDR_LEN + n] = (byte)(crc >> 8);
		this._buf[HDR_LEN + n + 1] = (byte)crc;
	}

	private MZD24Pkt(byte[] buf) {
		this._buf = buf;
	}

	/**
	 * Reads the next packet, skipping bytes up to a sync. Returns null when the stream reports no
	 * byte (a read timeout of the port); throws on a bad CRC.
	 */
	public static MZD24Pkt read(InputStream in) throws IOException {
		byte[]	hdr = new byte[HDR_LEN];
		int		prev = 0;
		int		b = 0;

		while (true) {
			if ((b = in.read()) < 0) {
				return(null);
			}
			if ((prev == 0xAA) && (b == 0x55)) {
				break;
			}
			prev = b;
		}

		hdr[0] = (byte)0xAA;
		hdr[1] = (byte)0x55;
		if (!readFully(in, hdr, 2, HDR_LEN - 2)) {
			return(null);
		}

		int		n = ((hdr[8] & 0xFF) << 8) | (hdr[9] & 0xFF);
		byte[]	buf = new byte[HDR_LEN + n + 2];
		System.arraycopy(hdr, 0, buf, 0, HDR_LEN);
		if (!readFully(in, buf, HDR_LEN, n + 2)) {
			return(null);
		}

		int		crc = ((buf[HDR_LEN + n] & 0xFF) << 8) | (buf[HDR_LEN + n + 1] & 0xFF);
		if (crc != crc(buf, HDR_LEN + n)) {
			throw new IOException("MZD24Pkt: CRC error");
		}

		return(new MZD24Pkt(buf));
	}

	private static boolean readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			int		n = in.read(buf, off, len);
			if (n < 0) {
				return(false);
			}
			off += n;
			len -= n;
		}

		return(true);
	}

	private static int crc(byte[] buf, int len) {
		CRC16	crc = new CRC16();
		for (int i = 0; i < len; ++i) {
			crc.update(buf[i]);
		}

		return(crc.value());
	}

	static void putInt(byte[] buf, int off, int v) {
		buf[off] = (byte)(v >> 24);
		buf[off + 1] = (byte)(v >> 16);
		buf[off + 2] = (byte)(v >> 8);
		buf[off + 3] = (byte)v;
	}

	public void send(OutputStream out) throws IOException {
		out.write(this._buf);
		out.flush();
	}

	public int getCmd() {
		return(this._buf[2] & 0xFF);
	}

	public int getStatus() {
		return(this._buf[3] & 0xFF);
	}

	public long getSerialNo() {
		return(getDataInt(-6) & 0xFFFFFFFFL);
	}

	public int getDataLen() {
		return(this._buf.length - HDR_LEN - 2);
	}

	/** The 4-byte big-endian int at byteOff of the data area. */
	public int getDataInt(int byteOff) {
		int		i = HDR_LEN + byteOff;

		return(((this._buf[i] & 0xFF) << 24) | ((this._buf[i + 1] & 0xFF) << 16) | ((this._buf[i + 2] & 0xFF) << 8) | (this._buf[i + 3] & 0xFF));
	}

	/** The whole packet; the data area starts at byte HDR_LEN. */
	public byte[] getPktBuf() {
		return(this._buf);
	}

	/** Id of the unit that sent the packet (1-based; its channels are 3(id-1)+1 .. 3id). */
	public int getDigId() {
		return(this._digId);
	}

	void setDigId(int id) {
		this._digId = id;
	}
}
