package kmi.tools;

import java.util.GregorianCalendar;

/** A calendar in this computer's time zone with short text forms of its time. */
public class LocalCalendar extends GregorianCalendar
{
  public LocalCalendar()
  {
    this(System.currentTimeMillis());
  }

  public LocalCalendar(long ms)
  {
    setTimeInMillis(ms);
  }

  public String toFileName()
  {
    return TimeFormatUtil.toFileName(this);
  }

  /** e.g. 03/01/2024 15:45:17 */
  public String toUSAString()
  {
    return TimeFormatUtil.format(this, "MM/dd/yyyy HH:mm:ss");
  }

  /** e.g. 2024/03/01 15:45:17.250 */
  public String toString()
  {
    return TimeFormatUtil.format(this, "yyyy/MM/dd HH:mm:ss.SSS");
  }
}
