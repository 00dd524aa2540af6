package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 TextSampleArchiver.java  A subclass of SMARTSModule that
 writes incoming data to a text file.

 Control File Parameters:

 OutputDir - The path for output files.

 ScaleDivisor - Sample values are divided by this value before output.
 Defaults to 1.0.
 As long as the value is not 1.0,
 the output will be in floating point format.

 ForcedFlush - If set to true, the output is flushed to disk after
 each incoming packet.

 UniqueFilenames - by default, the filename is a constant, add the
 unix-time to make certain every event gets a unique name.
 */

public class TextSampleArchiver extends SMARTSModule
{
	private BufferedWriter _out = null;
	private String _outputDir = null;
	/**
	 * "/001" is the reset value compared against each packet's digitizer id when deciding whether
	 * to write a header.
	 */
	private String _prevDigitizer = "/001";
	private String _outFileName = "";
	private boolean _floatingPointOut = false;
	private boolean _forcedFlush = false;
	private boolean _uniqueFilenames = false;
	private double _scaleDivisor = 0.0;
	/**
	 * -1 makes the first packet after a reset write a "#TSA|" header.
	 */
	private int _prevChNumber = -1;

	/**
	 * Reads the configuration.
	 */

	protected void onCreate() throws SMARTSException
	{
		_outputDir = FileUtil.fixPath(
				getConfig().getValue("OutputDir",
						Misc.FILESEP + "data" + Misc.FILESEP + "events"
								+ Misc.FILESEP));

		_scaleDivisor = getConfig().getDouble("ScaleDivisor", 1.0);

		if (_scaleDivisor != 1.0)
			_floatingPointOut = true;

		_forcedFlush = getConfig().getBoolean("ForcedFlush", false);
		_uniqueFilenames = getConfig().getBoolean("UniqueFilenames", false);

		// No thread or open file needs to finish here, so shutdown readiness is signalled at once.
		this.setReadyForShutdown();
	}

    protected void onQuit()
    {
        close();
    }

	/**
	 * A reset method, just calls close, which forces a reopen next time around.
	 */

	protected void onInit()
	{
		close();
	}

	/**
	 * Open an output file.
	 */

	private boolean open()
	{
		boolean rc = false;

		// Closing first also broadcasts NewFile for any file that was open.
		close();

		// While shutdown is pending no file is opened, and onArrival drops the packet.
		if (isShutdownPending())
		{
			return (rc);
		}

		if (isConfigChanged())
		{
			rereadDynamicParameters();
		}

		if (isDebugMask(4))
		{
			UserMsg.debug("TextSampleArchiver: " + getName()
					+ " Opening file.");
		}

		try
		{
			if (_uniqueFilenames)
			{
				// Names carry whole seconds; when that name already exists the next free second
				// is taken, so an earlier file is never truncated.
				long sec = System.currentTimeMillis() / 1000L;
				do
				{
					_outFileName = _outputDir + getName() + "_" + (sec++) + ".txt";
				} while (new File(_outFileName).exists());
			}
			else
			{
				_outFileName = _outputDir + getName() + "_Output.txt";
			}
			
			_out = new BufferedWriter(new FileWriter(_outFileName));
			rc = true;
		}
		catch (IOException e)
		{
			UserMsg.error(e);
		}

		return (rc);
	}

	/**
	 * Close an output file, if it's open.
	 */

	private void close()
	{
		// Resetting the header state means the next file starts with a header.
		_prevChNumber = -1;
		_prevDigitizer = "/001";

		try
		{
			if (_out != null)
			{
				if (isDebugMask(4))
				{
					UserMsg.debug("TextSampleArchiver: " + getName()
							+ " Closing file.");
				}

				_out.close();

				Parameters p = new Parameters();

				p.setValue("Argc", "3");
				p.setValue("Argv0", "NewFile");
				p.setValue("Argv1", _outFileName);
				p.setValue("Argv2", "event");
				
				// NewFile is broadcast only when a file was actually open; Argv1 carries the full
				// path.
				broadcast(p);
			}
		}
		catch (IOException e)
		{
			UserMsg.error(e);
		}

		// Cleared even if close threw, so the next packet reopens a file.
		_out = null;
	}

	/**
	 * Re-read the dynamic parameter stored in the config object
	 */

	protected void rereadDynamicParameters()
	{
		_outputDir = FileUtil.fixPath(
				getConfig().getValue("OutputDir",
						Misc.FILESEP + "data" + Misc.FILESEP + "events"
								+ Misc.FILESEP));
	}

	/**
	 * Reset method: We close the file.
	 */

	protected void onDisable()
	{
		close();
	}

	/**
	 * Incoming data method: Write the data to disk.
	 */

	protected final void onArrival(String source, SMARTSData sd)
	{
		// An EOF marker closes the current file; the next data packet opens a new one.
		if (SDManipulator.isEOFMarker(sd))
		{
			close();
			return;
		}

		if (SDManipulator.isSysTriggerInfo(sd))
		{
			return;
		}

		if (isEnabled())
		{
			synchronized (this)
			{
				if (_out == null)
				{
					if (!open())
					{
						return;
					}
				}
				
				try
				{
					int n = sd.getNSamples();
					int chNum = sd.getChNumber();

					if (_prevChNumber != chNum
							|| !_prevDigitizer.equals(sd.getDigitizerId()))
					{
						_prevChNumber = chNum;
						_prevDigitizer = sd.getDigitizerId();

						_out.write("#TSA|" + sd.toShortString());
						_out.newLine();
					}

					if (n > 0)
					{
						int[] iarray = sd.getSamples();

						for (int i = 0; i < n; i++)
						{
							if (_floatingPointOut)
							{
								// Rounds to 12 decimal places, so 1234 / 1000.0 gives 1.234.
								double places = 1000000000000.0;
								
								double nextSample = (double) iarray[i] /
									_scaleDivisor;
								
								if (Math.abs(places * nextSample) < Long.MAX_VALUE)
								{
									nextSample = Math.round(places * nextSample);
								
									nextSample = nextSample / places;
								}
								
								StringBuffer sb = new StringBuffer();
								
								sb.append(nextSample);
								
								int len = sb.length();
								
								// Only one trailing zero is trimmed, and "5.0" is kept as is.
								if (len > 1)
								{
									// trim a trailing zero, but keep one
									// digit after the decimal point:
									
									if ((sb.charAt(len - 1) == '0') &&
										(sb.charAt(len - 2) != '.'))
									{
										sb.setLength(len - 1);
									}
								}
								
								_out.write(sb.toString());
							}
							else
							{
								// Reached only when the divisor is exactly 1.0, so dividing by
								// (int) 1 leaves the sample unchanged.
								_out.write("" + (iarray[i] /
										(int) _scaleDivisor));
							}

							_out.newLine();
						}
					}
					else
					{
						// An empty packet resets the header state, so the next packet writes a
						// fresh header.
						_prevChNumber = -1;
						_prevDigitizer = "/001";
					}

					if (_forcedFlush)
					{
						_out.flush();
					}
				}
				catch (Exception e)
				{
					UserMsg.error(e);
				}
			}
		}
	}

	public String getCategory()
	{
		return ("Archiver");
	}
}
