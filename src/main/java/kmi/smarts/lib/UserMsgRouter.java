/*
 * Routes UserMsg messages by severity to the console, to rotating run and error log files, to
 * short in-memory tails, and out as a module-wide Notify broadcast. doSetup reads the SMARTS
 * config, opens each log file unless its name is "console", and installs the handler classes on
 * UserMsg. Each handler prints to the console, writes through log or error, which also push the
 * text onto a tail of at most ten entries, then broadcasts. The tails and their cached joined
 * strings are shared static state, guarded by locking on each tail vector.
 */
package kmi.smarts.lib;

import java.io.IOException;
import java.util.Vector;

import kmi.tools.LogFile;
import kmi.tools.Parameters;
import kmi.tools.StringCallback;
import kmi.tools.UserMsg;

public class UserMsgRouter
{
  /**
   * Stays null when the error file is set to "console"; messages then skip the file but still
   * reach the error tail.
   */
  private static LogFile    _errorFile      = null;
  private static LogFile    _logFile        = null;
  /**
   * When false, debug messages are still printed and broadcast but never written to the run log.
   */
  private static boolean    _logDebug        = false;
  // Re-entry guards, per thread: another thread's message is still broadcast.
  private static final ThreadLocal<Boolean> _inCritical = ThreadLocal.withInitial(() -> false),
                                            _inDebug    = ThreadLocal.withInitial(() -> false),
                                            _inInfo     = ThreadLocal.withInitial(() -> false),
                                            _inLog      = ThreadLocal.withInitial(() -> false);
  /**
   * Maximum entries kept in each tail; the oldest is dropped to make room.
   */
  private static int        _TAIL_SIZE       = 10;
  private static Vector     _runLogTail      = new Vector();
  private static Vector     _errorLogTail    = new Vector();
  /**
   * Cached newline-joined run tail; null means it must be rebuilt by getRunLogTail.
   */
  private static String     _runLogTailStr   = null;
  private static String     _errorLogTailStr = null;
  
  
  public static void doSetup()
  {
    try
    { 
      // Both names are read before anything is opened, so "console" for either one leaves that
      // file null.
      String        logFn       = SMARTSModule.getSMARTSConfig().getValue("LogFile",   "SMARTSLog.txt");
      String        errorFn     = SMARTSModule.getSMARTSConfig().getValue("ErrorFile", "SMARTSError.txt");
      long          maxLogBytes = 0;
    
      _logDebug        = SMARTSModule.getSMARTSConfig().getBoolean("LogDebug", true);
      // Default cap is 100 * 1024 = 102400 bytes per log file.
      maxLogBytes      = SMARTSModule.getSMARTSConfig().getInt("MaxLogBytes", 100 * 1024);

      if (!logFn.equalsIgnoreCase("console"))
      {
        _logFile         = new LogFile(logFn);
        _logFile.setMaxSize(maxLogBytes,100);
      }

      if (!errorFn.equalsIgnoreCase("console"))
      {
        _errorFile         = new LogFile(errorFn);
        _errorFile.setMaxSize(maxLogBytes,100);
      }
      
      // If setAllHandlers replaces every handler, this call must stay first, or it would undo the
      // per-kind handlers installed after it.
      UserMsg.setAllHandlers(new LogHandler());
      ErrorHandler errorHandler = new ErrorHandler();
      UserMsg.setErrorHandler(errorHandler);
      UserMsg.setCriticalErrorHandler(errorHandler);
      UserMsg.setDebugHandler(new DebugHandler());
      UserMsg.setInfoHandler(new InfoHandler());
      UserMsg.setWarningHandler(new WarningHandler());
    }
    
    catch (IOException ioe)
    {
      // An IOException while opening either file skips every handler install below it, so UserMsg
      // keeps its previous handlers.
      System.err.println(ioe.toString());
    }
  }
  
  
  private static void log(String str)
  {
    if (_logFile!=null)
    {
      // The formatted text, not the raw message, goes into the tail when a file exists; in console
      // mode the raw message is stored.
      str = _logFile.getFormattedStr(null,str);
      if (!_logFile.appendPreFormatted(str))
        System.err.println("Unable to append SMARTS log.");
        
      // Flushed after each message so the file is current if the process stops.
      _logFile.flush();
    }
    
    manageRunLogTail(str);
  }
  
  
  private static void error(String str)
  {
    if (_errorFile!=null)
    {
      str = _errorFile.getFormattedStr(null,str);
      if (!_errorFile.appendPreFormatted(str))
        System.err.println("Unable to append Error log.");
        
      _errorFile.flush();
    }
    
    manageErrorLogTail(str);
  }
  
  
  /**
   * Warnings are written to the run log, not the error log.
   */
  private static void warning(String str)
  {
    log(str);
  }
  
  
  private static void broadcastLogMsg(String msg)
  {
    broadcastNotify(_inLog, "LogMsg", msg);
  }
  
  
  private static void broadcastCriticalMsg(String msg)
  {
    // Warnings and errors share this guard and this notification kind.
    broadcastNotify(_inCritical, "CriticalMsg", msg);
  }
  
  
  private static void broadcastDebugMsg(String msg)
  {
    broadcastNotify(_inDebug, "DebugMsg", msg);
  }
  
  
  private static void broadcastInfoMsg(String msg)
  {
    broadcastNotify(_inInfo, "InfoMsg", msg);
  }
  
  
  // Broadcasts msg as a Notify of this kind. Guard against re-entry: if broadcasting triggers
  // another message of the kind on the same thread, that nested message is written but not
  // broadcast again.
  private static void broadcastNotify(ThreadLocal<Boolean> guard, String kind, String msg)
  {
    if (!guard.get())
    {
      guard.set(true);
      
      try
      {
        Parameters	broadcast = new Parameters();
        
        // Argc and Argv0..2 form a command-style message, e.g. Notify, InfoMsg, then the text.
        broadcast.setValue("Argc","3");
        broadcast.setValue("Argv0","Notify");
        broadcast.setValue("Argv1",kind);
        broadcast.setValue("Argv2",msg);
        SMARTSModule.broadcast(broadcast);
      }
      finally
      {
        // Reset in finally so an exception from broadcast does not leave this thread unable to
        // broadcast this kind again.
        guard.set(false);
      }
    }
  }
  
  
  private static void manageRunLogTail(String msg)
  {
    synchronized (_runLogTail)
    {
      // With ten entries stored, the eleventh message evicts index 0, so the size never exceeds
      // ten.
      if (_runLogTail.size()>=_TAIL_SIZE)
        _runLogTail.removeElementAt(0);
        
      _runLogTail.addElement(msg);
      // Invalidate the cache so the next getRunLogTail rebuilds it.
      _runLogTailStr = null;
    }
  }
  
  
  private static void manageErrorLogTail(String msg)
  {
    synchronized (_errorLogTail)
    {
      if (_errorLogTail.size()>=_TAIL_SIZE)
        _errorLogTail.removeElementAt(0);
        
      _errorLogTail.addElement(msg);
      _errorLogTailStr = null;
    }
  }
  
  
  public static String getRunLogTail()
  {
    synchronized (_runLogTail)
    {
      if (_runLogTailStr==null)
      {
        // An empty tail returns "" without caching, so the cache stays null.
        if (_runLogTail.size()<1)
          return("");
        
        StringBuffer buffer = new StringBuffer();

        for (int i=0;i<_runLogTail.size();i++)
        {
          // Every entry, the last included, ends with a newline: "a","b" gives "a\nb\n".
          buffer.append((String)_runLogTail.elementAt(i));
          buffer.append("\n");
        }

        _runLogTailStr = buffer.toString();
      }
    
      return(_runLogTailStr);
    }
  }
  
  
  public static String getErrorLogTail()
  {
    synchronized (_errorLogTail)
    {
      if (_errorLogTailStr==null)
      {
        // Same empty-tail and caching rules as getRunLogTail, applied to the error tail.
        if (_errorLogTail.size()<1)
          return("");
        
        StringBuffer buffer = new StringBuffer();

        for (int i=0;i<_errorLogTail.size();i++)
        {
          buffer.append((String)_errorLogTail.elementAt(i));
          buffer.append("\n");
        }

        _errorLogTailStr = buffer.toString();
      }
    
      return(_errorLogTailStr);
    }
  }
  
  
  private static class InfoHandler implements StringCallback
  {
    public InfoHandler()
    {
      super();
    }
  
    public void handle(String msg)
    {
      System.out.println("I: " + msg);
      log(msg);
      broadcastInfoMsg(msg);
    }
  }
  
  
  private static class DebugHandler implements StringCallback
  {
    public DebugHandler()
    {
      super();
    }
  
    public void handle(String msg)
    {
      System.out.println("D: " + msg);
      // Only the file copy gets the "DEBUG: " prefix; the broadcast carries the bare message.
      if (_logDebug)
        log("DEBUG: " + msg);
      broadcastDebugMsg(msg);
    }
  }
  
  
  private static class WarningHandler implements StringCallback
  {
    public WarningHandler()
    {
      super();
    }
  
    public void handle(String msg)
    {
      // Counts every warning in the WarningCount runtime parameter before any output.
      RuntimeParams.incIntParam("WarningCount", 1);
      System.out.println("W: " + msg);
      warning(msg);
      // Warnings share the CriticalMsg kind and re-entry guard with errors.
      broadcastCriticalMsg(msg);
    }
  }
  
  
  private static class ErrorHandler implements StringCallback
  {
    public ErrorHandler()
    {
      super();
    }
  
    public void handle(String msg)
    {
      RuntimeParams.incIntParam("ErrorCount", 1);
      // Errors go to stderr, unlike the other kinds, which print to stdout.
      System.err.println("E: " + msg);
      error(msg);
      broadcastCriticalMsg(msg);
    }
  }
  
  
  private static class LogHandler implements StringCallback
  {
    public LogHandler()
    {
      super();
    }
  
    public void handle(String msg)
    {
      // Plain log messages have no console echo; they reach only the run log, its tail and the
      // broadcast.
      RuntimeParams.incIntParam("LogCount", 1);
      log(msg);
      broadcastLogMsg(msg);
    }
  }
  
}
