/*
 * Reports user messages of six kinds (log, info, debug, warning, error, critical), each through
 * its own static handler that the program sets at any time and that all callers share. Each
 * reporting method passes its text and a console prefix to send(), which gives the text to the
 * kind's handler if one is set.
 */
package kmi.tools;

/**
 * Static entry for user messages. Each kind goes to its handler; without one it is printed to the
 * console with a one-letter prefix (I:, D:, W:, E:).
 */
public class UserMsg
{
  /**
   * One slot per kind, starting at null; a null slot sends that kind to the console.
   */
  private static StringCallback _logHandler      = null,
                                _infoHandler     = null,
                                _debugHandler    = null,
                                _warningHandler  = null,
                                _errorHandler    = null,
                                _criticalHandler = null;

  public static void setAllHandlers(StringCallback h)
  {
    // After this, a per-kind setter changes only its own kind; passing null sends every kind to
    // the console.
    _logHandler = _infoHandler = _debugHandler = _warningHandler = _errorHandler = _criticalHandler = h;
  }

  public static void setLogHandler(StringCallback h)           { _logHandler = h; }
  public static void setInfoHandler(StringCallback h)          { _infoHandler = h; }
  public static void setDebugHandler(StringCallback h)         { _debugHandler = h; }
  public static void setWarningHandler(StringCallback h)       { _warningHandler = h; }
  public static void setErrorHandler(StringCallback h)         { _errorHandler = h; }
  public static void setCriticalErrorHandler(StringCallback h) { _criticalHandler = h; }

  public static void log(String msg)     { send(_logHandler, "L: ", msg); }
  public static void info(String msg)    { send(_infoHandler, "I: ", msg); }
  public static void debug(String msg)   { send(_debugHandler, "D: ", msg); }
  /**
   * An exception is reported as its toString() text.
   */
  public static void debug(Exception e)  { debug(e.toString()); }
  public static void warning(String msg) { send(_warningHandler, "W: ", msg); }
  public static void error(String msg)   { send(_errorHandler, "E: ", msg); }
  public static void error(Exception e)  { error(e.toString()); }
  public static void critical(String msg){ send(_criticalHandler, "C: ", msg); }

  /**
   * A handler gets msg without the prefix. With no handler, error("x") prints "E: x".
   */
  private static void send(StringCallback h, String prefix, String msg)
  {
    if (h != null)
      h.handle(msg);
    else
      System.out.println(prefix + msg);
  }
}
