package kmi.trimble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kmi.tools.Misc;

/**
 * One Trimble TSIP packet: DLE, id, data with each DLE doubled, DLE, ETX. Data index 0 is the
 * byte after the id (the subcode of a 0x8E or 0x8F packet); values are big-endian.
 */
public class TSIPPacket
{
	static final int DLE = 0x10;
	static final int ETX = 0x03;

	private int _id = 0;
	private byte[] _data = new byte[0];
	private long _rxSysTime = 0;				// System time (ms) when fill() completed the packet.

	public TSIPPacket()
	{
	}

	/**
	 * @param id packet id
	 * @param data bytes after the id, or null for none
	 */
	public TSIPPacket(int id, byte[] data)
	{
		_id = id;
		if (data != null) _data = data;
	}

	/**
	 * Reads the next whole packet, skipping bytes up to its start. A read that ends or times out
	 * (the port's read timeout) leaves an empty packet of id 0.
	 *
	 * @param in stream from the receiver
	 * @throws IOException
	 */
	public void fill(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int b, prev = -1;

		_id = 0;
		_data = new byte[0];
		// Find DLE followed by an id; DLE DLE (stuffed data) and DLE ETX (an end) are not starts.
		while (true)
		{
			if ((b = in.read()) < 0) return;
			if (prev == DLE && b != DLE && b != ETX) break;
			prev = (prev == DLE && b == DLE) ? -1 : b;
		}
		_id = b;

		while (true)
		{
			if ((b = in.read()) < 0) break;
			if (b != DLE)
			{
				data.write(b);
				continue;
			}
			if ((b = in.read()) < 0) break;
			if (b == ETX)
			{
				_data = data.toByteArray();
				_rxSysTime = System.currentTimeMillis();
				return;
			}
			if (b != DLE)							// A lone DLE starts the next packet: drop this one.
			{
				_id = b;
				data.reset();
				continue;
			}
			data.write(DLE);
		}
		_id = 0;
	}

	/**
	 * Writes the packet, framed and DLE-stuffed, in one write.
	 *
	 * @param out stream to the receiver
	 * @throws IOException
	 */
	public void send(OutputStream out) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream(_data.length + 8);

		buf.write(DLE);
		buf.write(_id);
		for (int i = 0; i < _data.length; i++)
		{
			buf.write(_data[i]);
			if ((_data[i] & 0xff) == DLE) buf.write(DLE);
		}
		buf.write(DLE);
		buf.write(ETX);
		out.write(buf.toByteArray());
	}

	public int getId()
	{
		return _id;
	}

	/**
	 * @return the first data byte, the subcode of 0x8E/0x8F packets
	 */
	public int getSubCode()
	{
		return getDataVal(0);
	}

	/**
	 * @return unsigned data byte i, 0 past the end of the data
	 */
	public int getDataVal(int i)
	{
		return (i < _data.length) ? (_data[i] & 0xff) : 0;
	}

	/**
	 * @return the unsigned big-endian 16-bit value at data byte i
	 */
	public int getInt2(int i)
	{
		return (getDataVal(i) << 8) | getDataVal(i + 1);
	}

	/**
	 * @return the big-endian 32-bit value at data byte i
	 */
	int getInt4(int i)
	{
		return (getInt2(i) << 16) | getInt2(i + 2);
	}

	/**
	 * @return the big-endian IEEE single at data byte i
	 */
	float getFloat(int i)
	{
		return Float.intBitsToFloat(getInt4(i));
	}


	/**
	 * @return System time (ms) when the packet was received, 0 if it was not received
	 */
	public long getRxSysTime()
	{
		return _rxSysTime;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("TSIP 0x").append(Misc.toHex(_id, 2)).append(" [").append(_data.length).append("]:");
		for (int i = 0; i < _data.length; i++) sb.append(' ').append(Misc.toHex(_data[i], 2));
		return sb.toString();
	}
}
