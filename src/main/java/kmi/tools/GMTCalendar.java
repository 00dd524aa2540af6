package kmi.tools;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** A calendar in UTC (GMT) with short text forms of its time. */
public class GMTCalendar extends GregorianCalendar
{
  public GMTCalendar()
  {
    this(System.currentTimeMillis());
  }

  public GMTCalendar(long ms)
  {
    super(TimeZone.getTimeZone("GMT"));
    setTimeInMillis(ms);
  }

  /** e.g. 2024/03/01 15:45:17 */
  public String toShortString()
  {
    return TimeFormatUtil.format(this, "yyyy/MM/dd HH:mm:ss");
  }

  public String toFileName()
  {
    return TimeFormatUtil.toFileName(this);
  }

  /** e.g. 2024/03/01 15:45:17.250 */
  public String toString()
  {
    return TimeFormatUtil.format(this, "yyyy/MM/dd HH:mm:ss.SSS");
  }
}
