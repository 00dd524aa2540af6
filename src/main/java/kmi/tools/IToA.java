package kmi.tools;

/** Appends integers as decimal text, e.g. sample values to an output line. */
public class IToA
{
  public void append(StringBuffer sb, int value)
  {
    sb.append(value);
  }
}
