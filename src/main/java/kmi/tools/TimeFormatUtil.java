package kmi.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Text forms of a calendar's time, in the calendar's own time zone. */
public class TimeFormatUtil
{
  /** The time in pattern (a SimpleDateFormat pattern). */
  static String format(Calendar cal, String pattern)
  {
    SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
    fmt.setTimeZone(cal.getTimeZone());
    return fmt.format(cal.getTime());
  }

  /** e.g. 2024-03-01T15:45:17.250 (the caller adds the zone). */
  public static String toISO8601(Calendar cal)
  {
    return format(cal, "yyyy-MM-dd'T'HH:mm:ss.SSS");
  }

  /** MATLAB's date string form 0, e.g. 01-Mar-2024 15:45:17. */
  public static String toMatLab0String(Calendar cal)
  {
    return format(cal, "dd-MMM-yyyy HH:mm:ss");
  }

  /** e.g. 20240301_154517, fit for a file name. */
  public static String toFileName(Calendar cal)
  {
    return format(cal, "yyyyMMdd_HHmmss");
  }
}
