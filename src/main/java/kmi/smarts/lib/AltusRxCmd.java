/*
 * Handles RX file: it receives a file over the data connection with XMODEM checksum mode and
 * writes it into the event tree. Bytes are read through readByte of a private AltusTxCmd on the
 * same connection, which also supplies the protocol constants. Blocks collect in memory, and the
 * file is written only when EOT arrives.
 */
package kmi.smarts.lib;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import kmi.tools.DataConnection;

// ============================================================================
/** Receive a file from the terminal with XMODEM (128-byte blocks, checksum) into the event tree */

public class AltusRxCmd extends AltusEmulatedCommand
{
	private DataConnection _altusDataCon;
	private AltusTxCmd _link;

	public AltusRxCmd(String name, DataConnection dc)
	{
		super(name);
		_altusDataCon = dc;
		_link = new AltusTxCmd("TX", dc);
	}

	public String helpString()
	{
		return("Receives a file with XMODEM\r\n   RX file");
	}

	public boolean requiresPassword()	{ return(true); }
	public boolean allowedFromBatch()	{ return(false); }

	public String exec(StringTokenizer stok)
	{
		if(stok.hasMoreTokens() == false)
			return(null);
		String file = AltusEmulatorBase.evtMapping(stok.nextToken());
		if(file == null)
			return("Invalid file name");
		try(ByteArrayOutputStream received = new ByteArrayOutputStream())
		{
			OutputStream out = _altusDataCon.getOutputStream();
			out.write("Start the XMODEM send\r\n".getBytes()); out.flush();
			// After SOH come 131 bytes: the block number, its complement, 128 data bytes and a
			// one-byte sum of the data.
			byte [] block = new byte[131];
			int expected = 1;
			// tries counts NAKs sent without a usable answer; after 20 the transfer is cancelled.
			// A good block resets it. The first wait is 60 s and later waits are 10 s.
			for(int tries = 0; tries < 20; )
			{
				out.write(AltusTxCmd.NAK); out.flush();
				int c = _link.readByte(tries == 0 ? 60000 : 10000);
				while(c == AltusTxCmd.SOH)
				{
					int n = 0;
					for(int b; n < 131 && (b = _link.readByte(1000)) >= 0; ++n)
						block[n] = (byte)b;
					int sum = 0;
					for(int i = 2; i < 130; ++i)
						sum += block[i] & 0xFF;
					// A short read, a bad complement or a bad sum leaves the inner loop. The outer
					// loop then counts a try and sends NAK to ask for a resend.
					if(n < 131 || (block[0] & 0xFF) != (~block[1] & 0xFF) || (sum & 0xFF) != (block[130] & 0xFF))
						break;
					// A good block with an unexpected number, such as a repeat, is acknowledged
					// but not stored. The comparison uses the low 8 bits, so block 256 arrives
					// numbered 0.
					if((block[0] & 0xFF) == (expected & 0xFF))
					{
						received.write(block, 2, 128);
						expected++;
					}
					out.write(AltusTxCmd.ACK); out.flush();
					tries = 0;
					c = _link.readByte(10000);
				}
				if(c == AltusTxCmd.EOT)
				{
					try(OutputStream fo = new FileOutputStream(file))
					{ received.writeTo(fo); }
					out.write(AltusTxCmd.ACK); out.flush();
					return("\r\nTransfer complete");
				}
				if(c == AltusTxCmd.CAN)
					break;
				tries++;
			}
			return("\r\nTransfer cancelled");
		}
		catch(IOException e)
		{ return("IO Error"); }
	}
}
