package kmi.mzd24;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One MZD24 unit on an RS-485 line, addressed by its serial number. Every command is one
 * MZD24Pkt; the unit answers with the same command code plus REPLY and its own serial number.
 * Numbers in the data are 4-byte big-endian ints. Commands:
 * <pre>
 *   DISCOVER  lo, hi        (to every unit) each unit whose serial number is in lo..hi answers
 *   VERSION                 answer: the software version as text
 *   STOP                    stop data acquisition
 *   SELFTEST                answer: result bits (0x2 PPS missing, 0x4 PPS inverted)
 *   WAITPPS                 answered at the next PPS edge
 *   SETTIME   secs          the second that began at the last PPS edge is secs (since 1970)
 *   SPS       sps           GAIN  gain
 *   START     mode          start data acquisition
 *   DATA                    answer: the oldest complete second, or no data when none is ready:
 *                           secs, count, start of Y block, start of Z block (offsets in the data),
 *                           then the X, Y and Z blocks compressed as kmi.tools.GenComp reads them
 *   FT        secs          run the functional test (calibration) at secs
 *   IMAGE     off, bytes    part of a new runtime image
 *   WRITE     len           write the len bytes received as the runtime image; answered when done
 * </pre>
 * A status other than 0 in the answer means the unit refused the command.
 */
public class MZD24Digitizer {
	public	static	final	int		CMD_DISCOVER	= 0x01;
	public	static	final	int		CMD_VERSION		= 0x02;
	public	static	final	int		CMD_STOP		= 0x03;
	public	static	final	int		CMD_SELFTEST	= 0x04;
	public	static	final	int		CMD_WAITPPS		= 0x05;
	public	static	final	int		CMD_SETTIME		= 0x06;
	public	static	final	int		CMD_SPS			= 0x07;
	public	static	final	int		CMD_GAIN		= 0x08;
	public	static	final	int		CMD_START		= 0x09;
	public	static	final	int		CMD_DATA		= 0x0A;
	public	static	final	int		CMD_FT			= 0x0B;
	public	static	final	int		CMD_IMAGE		= 0x0C;
	public	static	final	int		CMD_WRITE		= 0x0D;
	public	static	final	int		REPLY			= 0x80;
	private	static	final	int		TRIES			= 3;
	private	static	final	int		IMAGE_CHUNK		= 512;

	private					InputStream		_in			= null;
	private					OutputStream	_out		= null;
	private					long			_serialNo	= 0;
	private					int				_digId		= 0;

	MZD24Digitizer(InputStream in, OutputStream out, long serialNo) {
		this._in = in;
		this._out = out;
		this._serialNo = serialNo;
	}

	/**
	 * Finds the units on a line. When answers collide (a bad packet), each half of the serial
	 * number range is asked again. Throws when no unit answers.
	 */
	public static MZD24Digitizer[] discover(InputStream in, OutputStream out) throws IOException {
		Vector	found = new Vector();

		discover(in, out, 0, MZD24Pkt.BROADCAST - 1, found);
		if (found.isEmpty()) {
			throw new IOException("No MZD24 unit answered.");
		}

		MZD24Digitizer[]	digs = new MZD24Digitizer[found.size()];
		found.copyInto(digs);

		return(digs);
	}

	private static void discover(InputStream in, OutputStream out, long lo, long hi, Vector found) throws IOException {
		boolean	garbled = false;
		byte[]	range = new byte[8];

		MZD24Pkt.putInt(range, 0, (int)lo);
		MZD24Pkt.putInt(range, 4, (int)hi);
		flushInput(in);
		new MZD24Pkt(CMD_DISCOVER, MZD24Pkt.BROADCAST, range).send(out);

		while(true) {
			MZD24Pkt	reply = null;
			try {
				if (null == (reply = MZD24Pkt.read(in))) {
					break;
				}
			} catch (IOException e) {
				garbled = true;
				continue;
			}

			if (reply.getCmd() == (CMD_DISCOVER | REPLY) && !isFound(found, reply.getSerialNo())) {
				MZD24Digitizer	d = new MZD24Digitizer(in, out, reply.getSerialNo());
				found.add(d);
				MZD24Debug.info(d, "Found.");
			}
		}

		if (garbled && lo < hi) {
			long	mid = lo + (hi - lo) / 2;
			discover(in, out, lo, mid, found);
			discover(in, out, mid + 1, hi, found);
		}
	}

	private static boolean isFound(Vector found, long serialNo) {
		for (int i = 0; i < found.size(); ++i) {
			if (((MZD24Digitizer)found.get(i)).getSerialNo() == serialNo) {
				return(true);
			}
		}

		return(false);
	}

	private static void flushInput(InputStream in) throws IOException {
		int		n = 0;
		while ((n = in.available()) > 0) {
			in.skip(n);
		}
	}

	private static byte[] intData(int v) {
		byte[]	data = new byte[4];
		MZD24Pkt.putInt(data, 0, v);

		return(data);
	}

	/**
	 * Sends a command and returns the unit's answer, sending again up to TRIES times when no
	 * answer or a bad one comes back. The units of a line share it: one command at a time.
	 */
	private MZD24Pkt command(int cmd, byte[] data) throws IOException {
		synchronized(this._in) {
			return(commandOnLine(cmd, data));
		}
	}

	private MZD24Pkt commandOnLine(int cmd, byte[] data) throws IOException {
		for (int t = 0; t < TRIES; ++t) {
			flushInput(this._in);
			new MZD24Pkt(cmd, this._serialNo, data).send(this._out);

			try {
				MZD24Pkt	reply = null;
				while (null != (reply = MZD24Pkt.read(this._in))) {
					if ((reply.getCmd() == (cmd | REPLY)) && (reply.getSerialNo() == this._serialNo)) {
						return(reply);
					}
				}
			} catch (IOException e) {
				MZD24Debug.debug(this + ": " + e.getMessage());
			}
		}

		throw new IOException(this + ": no answer to command 0x" + Integer.toHexString(cmd));
	}

	/** Sends a command that must be done; throws when the unit refuses it. */
	private MZD24Pkt order(int cmd, byte[] data) throws IOException {
		MZD24Pkt	reply = command(cmd, data);
		if (reply.getStatus() != 0) {
			throw new IOException(this + ": command 0x" + Integer.toHexString(cmd) + " refused, status " + reply.getStatus());
		}

		return(reply);
	}

	public void setDigId(int id) {
		this._digId = id;
	}

	public int getDigId() {
		return(this._digId);
	}

	public long getSerialNo() {
		return(this._serialNo);
	}

	public String getSoftwareVer() throws IOException {
		MZD24Pkt	reply = order(CMD_VERSION, null);

		return(new String(reply.getPktBuf(), MZD24Pkt.HDR_LEN, reply.getDataLen(), "US-ASCII"));
	}

	public void stopData() throws IOException {
		order(CMD_STOP, null);
	}

	public int selfTest() throws IOException {
		return(order(CMD_SELFTEST, null).getDataInt(0));
	}

	/** Returns at the unit's next PPS edge. */
	public void waitPPS() throws IOException {
		order(CMD_WAITPPS, null);
	}

	public boolean setSecondsTime(long secs) throws IOException {
		return(command(CMD_SETTIME, intData((int)secs)).getStatus() == 0);
	}

	public void setSPS(int sps) throws IOException {
		order(CMD_SPS, intData(sps));
	}

	public void setGains(int gain) throws IOException {
		order(CMD_GAIN, intData(gain));
	}

	public void startData(int mode) throws IOException {
		order(CMD_START, intData(mode));
	}

	/** The oldest complete second of compressed data; it has no data when none is ready. */
	public MZD24Pkt get1SecCData() throws IOException {
		MZD24Pkt	reply = order(CMD_DATA, null);
		reply.setDigId(this._digId);

		return(reply);
	}

	public void scheduleFT(int secs) throws IOException {
		order(CMD_FT, intData(secs));
	}

	/** Sends the runtime image in the file; returns its length. */
	public int uploadImage(String file) throws IOException {
		byte[]			image = null;
		FileInputStream	fis = new FileInputStream(file);
		try {
			image = fis.readAllBytes();
		} finally {
			fis.close();
		}

		for (int off = 0; off < image.length; off += IMAGE_CHUNK) {
			int		n = Math.min(IMAGE_CHUNK, image.length - off);
			byte[]	data = new byte[4 + n];
			MZD24Pkt.putInt(data, 0, off);
			System.arraycopy(image, off, data, 4, n);
			order(CMD_IMAGE, data);
		}

		return(image.length);
	}

	public void writeImage(int len) throws IOException {
		order(CMD_WRITE, intData(len));
	}

	public String toString() {
		return("MZD24 " + this._digId + " (SN " + (this._serialNo & 0x00FFFFFF) + ")");
	}
}
