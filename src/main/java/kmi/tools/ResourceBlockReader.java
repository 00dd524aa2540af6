package kmi.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a file of key=value blocks, such as the layout: the lines of a block follow each other,
 * blank lines separate blocks, and '#' lines are comments.
 */
public class ResourceBlockReader
{
  private BufferedReader _in;

  public ResourceBlockReader(String fileName) throws IOException
  {
    _in = new BufferedReader(new FileReader(fileName));
  }

  /** The next block, or null at the end of the file. */
  public Parameters getNextBlock() throws IOException
  {
    Parameters block = null;
    for (String line = _in.readLine(); line != null; line = _in.readLine())
    {
      line = line.trim();
      if (line.length() == 0)
      {
        if (block != null)
          break;
        continue;
      }
      int eq = line.indexOf('=');
      if (line.startsWith("#") || eq <= 0)
        continue;
      if (block == null)
        block = new Parameters();
      block.setValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }
    return block;
  }

  public void close()
  {
    try
    {
      _in.close();
    }
    catch (IOException e)
    {
    }
  }
}
