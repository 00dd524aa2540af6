package kmi.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Codes a value the program saves in its own settings files (a remembered user name or password),
 * so that it is not kept there as typed: Base64 of its UTF-8 bytes. A value that is not such a code
 * decodes to "".
 */
public class StrCrypt
{
  public static String encrypt(String s)
  {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  public static String decrypt(String s)
  {
    try
    {
      return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      return "";
    }
  }
}
