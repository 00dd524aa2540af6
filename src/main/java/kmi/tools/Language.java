package kmi.tools;

import java.io.IOException;

/**
 * Translation of user-interface texts from a language file of "text=translation" lines; a text
 * without a translation stays as it is.
 */
public class Language
{
  private static ConfigFile _table = new ConfigFile();

  public static void init(String fileName) throws IOException
  {
    ConfigFile table = new ConfigFile(fileName);
    table.read();
    _table = table;
  }

  public static String translate(String text)
  {
    return _table.getValue(text, text);
  }
}
