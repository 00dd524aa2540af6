/*
 * Handles TX file: it sends a file from the event tree over the data connection with XMODEM
 * checksum mode. It waits up to 60 s for the receiver's NAK, sends 128-byte blocks numbered from
 * 1, retries each block until ACK, then ends with EOT. readByte polls the input stream and is also
 * used by AltusRxCmd.
 */
package kmi.smarts.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** Send a file of the event tree to the terminal with XMODEM (128-byte blocks, checksum) */

public class AltusTxCmd extends AltusEmulatedCommand
{
	/**
	 * XMODEM control bytes: start of block, end of transfer, acknowledge, negative acknowledge and
	 * cancel.
	 */
	static final int SOH = 1, EOT = 4, ACK = 6, NAK = 0x15, CAN = 0x18;
	private DataConnection _altusDataCon;

	public AltusTxCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
	}

	public String helpString()
	{
		return("Transmits a file with XMODEM\r\n   TX file");
	}

	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String file = AltusEmulatorBase.evtFileMapping(stok.nextToken());
		if(file == null || new File(file).isFile() == false)
			return("File not found");
		try(InputStream fin = new FileInputStream(file))
		{
			OutputStream out = _altusDataCon.getOutputStream();
			out.write("Start the XMODEM receive\r\n".getBytes()); out.flush();
			if(readByte(60000) != NAK)
				return("\r\nTransfer cancelled");
			byte [] block = new byte[128];
			for(int blk = 1; ; ++blk)
			{
				int n = fin.readNBytes(block, 0, 128);
				if(n <= 0)
					break;
				// The last block is padded with 0x1A. A 300-byte file goes as blocks holding 128,
				// 128 and 44 data bytes, the last one with 84 pad bytes.
				java.util.Arrays.fill(block, n, 128, (byte)0x1A);
				int sum = 0;
				for(int i = 0; i < 128; ++i)
					sum += block[i] & 0xFF;
				int reply;
				int tries = 0;
				do {
					// The block number and its complement are cut to 8 bits, so block 256 goes out
					// as 0. write(int) sends only the low byte of the sum.
					out.write(new byte [] { SOH, (byte)blk, (byte)~blk });
					out.write(block);
					out.write(sum);
					out.flush();
					reply = readByte(10000);
				} while(reply != ACK && reply != CAN && ++tries < 10);
				if(reply != ACK)
					return("\r\nTransfer cancelled");
			}
			out.write(EOT); out.flush();
			// The reply to EOT is awaited for up to 10 s, but its value is not checked.
			readByte(10000);
			return("\r\nTransfer complete");
		}
		catch(IOException e)
		{ return("IO Error"); }
	}

	/** The next byte from the link within ms, or -1 */
	int readByte(long ms) throws IOException
	{
		// Checks available() every 10 ms until the deadline, so read() is called only when a byte
		// is ready and cannot block.
		long end = System.currentTimeMillis() + ms;
		InputStream in = _altusDataCon.getInputStream();
		while(System.currentTimeMillis() < end)
		{
			if(in.available() > 0)
				return(in.read());
			kmi.tools.Misc.sleep(10);
		}
		return(-1);
	}
}
