package kmi.tools;

/** String helpers: token replacement. */
public class StrUtil
{
  /**
   * Replaces each target in sb, from index start on, by replacement (null: removes it).
   * @return true when something was replaced
   */
  public static boolean stringBufferReplace(StringBuffer sb, int start, String target, String replacement)
  {
    if (replacement == null)
      replacement = "";
    boolean replaced = false;
    for (int i = sb.indexOf(target, start); i >= 0; i = sb.indexOf(target, i + replacement.length()))
    {
      sb.replace(i, i + target.length(), replacement);
      replaced = true;
    }
    return replaced;
  }

  /** text with each "$key$" replaced by value. */
  public static String tokenize(String text, String key, String value)
  {
    StringBuffer sb = new StringBuffer(text);
    stringBufferReplace(sb, 0, "$" + key + "$", value);
    return sb.toString();
  }
}
