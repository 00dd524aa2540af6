package kmi.seismic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.tools.Misc;

/*-------------------------------------------------------------------------*//**

File playback test generator.  Reads numbers from a text file (any white
space or commas between them; lines starting with ';' are comments) and returns
bias + value * scaleFactor for each.  The file is played nSweeps times
(0 = forever); when it runs out the generator is no longer ready.

*//*=========================================================================*/
public class FileWaveGenerator implements WaveFormGenerator
{
	private int _sps = 0;
	private double _bias = 0.0;
	private double _scaleFactor = 1.0;
	private String _fileName = null;
	private int _nSweeps = 0;
	private int _sweepsDone = 0;
	private long _nGenerated = 0L;
	private boolean _ready = true;
	private BufferedReader _reader = null;
	private StringTokenizer _tokens = null;

	/**
	@throws IOException if the file cannot be opened
	*/
	public FileWaveGenerator(int sps, double bias, double scaleFactor, String fileName, int nSweeps)
		throws IOException
	{
		_sps = sps;
		_bias = bias;
		_scaleFactor = scaleFactor;
		_fileName = fileName;
		_nSweeps = nSweeps;
		_reader = new BufferedReader(new FileReader(_fileName));
	}

	public double getBias() { return _bias; }

	public int getSPS() { return _sps; }

	public boolean isReady() { return _ready; }

	public void reset()
	{
		_sweepsDone = 0;
		_nGenerated = 0L;
		_ready = rewind();
	}

	public void stop()
	{
		_ready = false;
		close();
	}

	public long nGenerated() { return _nGenerated; }

	public int nextSample()
	{
		String token = nextToken();
		if (token == null)
		{
			stop();
			return 0;
		}
		++_nGenerated;
		return (int)Math.round(_bias + Misc.atod(token) * _scaleFactor);
	}

	// next number from the file, starting over at its end while passes remain; null when done
	private String nextToken()
	{
		while (_ready)
		{
			if (_tokens != null && _tokens.hasMoreTokens())
				return _tokens.nextToken();
			String line = null;
			try { line = _reader.readLine(); }
			catch (IOException e) { }
			if (line == null)
			{
				// end of one pass; a file without any number ends at once
				if (_nGenerated == 0 || (_nSweeps > 0 && ++_sweepsDone >= _nSweeps) || !rewind())
					return null;
			}
			else if (!line.trim().startsWith(";"))
				_tokens = new StringTokenizer(line, " \t,");
		}
		return null;
	}

	private boolean rewind()
	{
		close();
		_tokens = null;
		try { _reader = new BufferedReader(new FileReader(_fileName)); }
		catch (IOException e) { return false; }
		return true;
	}

	private void close()
	{
		try { if (_reader != null) _reader.close(); }
		catch (IOException e) { }
		_reader = null;
	}
}
