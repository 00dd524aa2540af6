package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DiskStringQueue;
import kmi.tools.FileUtil;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.SCPCom;
import kmi.tools.UserMsg;

/**
* This module secure copies files to a host using SCP (secure copy) through SCPCom.
* A worker thread is started when the module is created and stopped when the module
* agrees to shut down.  UserMsg.error() will be called when errors occur in SCP. <P>
*
* SCPSender will listen for SMARTS broadcasts with the following format: <P>
*
* Message:      "NEWFILE"<BR>
* Parameter 1:  Name of additional file to secure copy <P>
*
* The file name is stored in a disk queue prior to sending it, so queued names
* are kept if the module is shut down.  When the module is restarted the queue is
* checked for data, and any queued files are sent using SCP. <P>
*
* Configuration parameters:  <BR>
*
* <UL>
* <LI>Host -  Only a single destination host can be used.</LI>
* <LI>Port (optional) - SCP port on the host (def 22).</LI>
* <LI>User - User name used to log into the host.</LI>
* <LI>Password (optional) - User password used to log into the host.</LI>
* <LI>BaseDir (optional) - Base directory in which files will arrive.
* To use relative-to-path (see below), set value to "*".</LI>
* <LI>SrcRelative (optional) - If BaseDir is set to "*" then all file arrivals are
* relative to their original directory.  This string is the "root" directory for the
* arrivals: the remainder of the source directory after this root is used as the
* destination directory, and is created on the host if needed.</LI>
* <LI>Prefix (optional) - File prefix to use for copied files.</LI>
* <LI>Permissions (optional) - Sets the permissions for the copied file in the destination
* host.</LI>
* <LI>FileExtensions - Set this to a list of extensions separated by semicolons, that SCPSender
* will match to the expected posted files.  "*" matches all filenames.
* <LI>MaxLogBytes - Maximum size of a log file in bytes (def 100K).
* <LI>RetryCount, RetryDelaySec, MaxDelaySec - retry settings (see below).
* <LI>SMARTSId (optional) - SMARTS identifier of this instance.
* </UL> <P>
*
* The runtime parameter AgeDelay (optional) makes the module only copy a file if it's older
* than this many milliseconds.  The time stamp of the file is compared against the current time.<P>
*
* <B>SCP Retries</B><P>
*
* If any transfer failure occurs, SCPSender will perform retries.
* This module will stop retrying when the retries are exhausted, in which case the
* file name is removed from the queue, or if the module is disabled.<P>
*
* <UL>
* <LI>RetryCount - number of retries to perform</LI>
* <LI>RetryDelaySec - initial delay between retries</LI>
* <LI>MaxDelaySec - maximum delay between retries</LI>
* </UL>
*<P>
*
* @see SCPCom
*/
public class SCPSender extends SMARTSModule {
  private final long _MSG_FREQ      = 10 * 60 * 1000;  //min freq for err msgs

  private SCPWorker _worker   = null;  //worker thread that does SCP
  private String    _baseDir  = null;  //host remote base dir
  private String    _srcRelative = null;  //base dir for file arrivals
  private String    _prefix   = null;  //file prefix for copied files
  private String    _host     = null;  //destination host
  private String    _lastCreatedDir = null; //last created directory
  private int       _port     = 22;	   //port number
  private String    _pass     = null;  //password
  private String    _user     = null;  //user name
  private String    _perm     = null;  //permission for copied files
  private String    _smartsID = null;  //SMARTS identifier
  private DiskStringQueue _queue  = null; //queue used for file names to copy
  private int       _maxRetryDelaySec = 4*3600; //max time to wait between retries (4 hrs)
  private int       _nRetries = 10;    //number of retries;
  private int       _initialRetryDelaySec = 10; //sec to wait between retries
  private String[]   _fileExtensions = null; //list of file extensions that will be copied

  //time of the last error msg
  private long      _lastErrMsgTime = System.currentTimeMillis() - _MSG_FREQ;

  private LogFile _logFile = null;

  /**
  * Create the module - SCP worker thread starts in onCreate().
  */
  public SCPSender() {
    super();
  }

  /** Creates the SCP worker thread. */
  protected void onCreate() throws SMARTSException {

    //set up logging if it's turned on
    long maxLogBytes = getConfig().getInt("MaxLogBytes", 100 * 1024);
    // A MaxLogBytes of zero or less turns the transfer log off. A failure to open the log is only
    // reported, and scpLog() then writes nothing.
    if (maxLogBytes > 0) {
      try {
        _logFile = new LogFile(getName() + "Log.txt");
        _logFile.setMaxSize(maxLogBytes, 100);
      } catch (IOException ex) {
	UserMsg.error(getName() + ": " + ex.getMessage());
      }
    }

    _worker = new SCPWorker(this);
    _worker.setName(getName());
    _worker.start();
  }

  /** Sets params that can change before the module starts or restarts. */
  protected void onInit() {
    _nRetries            = getConfig().getInt("RetryCount",  10);
    _initialRetryDelaySec= getConfig().getInt("RetryDelaySec", 10);
    _maxRetryDelaySec    = getConfig().getInt("MaxDelaySec", 4*3600);

    _host = getConfig().getValue("Host");
    _port = getConfig().getInt("Port", 22);
    _user = getConfig().getValue("User", "anonymous");
    _pass = getConfig().getValue("Password", "");

    _baseDir = getConfig().getValue("BaseDir", "/");

    // base/prefix/permissions for copied files
    _srcRelative = getConfig().getValue("SrcRelative", "");
    _prefix =  getConfig().getValue("Prefix");
    _perm =  getConfig().getValue("Permissions", "0644");

    //queue of file names to copy
    _queue  = new DiskStringQueue(getName() + "Queue.dat");

    //get the list of file extensions to copy
    String paramName = "FileExtensions";
    //create the list of file extensions to copy
    String extensions = getConfig().getValue(paramName, "");
    // StringTokenizer skips empty tokens, so "" or ";;" gives no filters and falls back to "*".
    // Tokens are not trimmed, so "txt; dat" keeps the space in " dat".
    StringTokenizer st = new StringTokenizer(extensions, ";");
    int nTokens = st.countTokens();
    if (nTokens >= 1) {
      _fileExtensions = new String[nTokens];
      for (int i = 0; i < nTokens; i++) {
	extensions = st.nextToken();
        _fileExtensions[i] = extensions.toLowerCase();
      }
    } else {
      _fileExtensions = new String[1];
      _fileExtensions[0] = "*";
    }

    //get this instance's SMARTS ID
    Parameters rtParam = RuntimeParams.getParams();
    // SMARTSId comes from the module config first, then the runtime parameters, and is "KMI" if
    // neither sets it.
    _smartsID = getConfig().getValue("SMARTSId", "");
    //1st the module config, 2nd the runtime params
    if (_smartsID.length() == 0) {
      _smartsID = rtParam.getValue("SMARTSId", "");
      //3rd, in case no SMARTS id is given anywhere use a default ID
      if (_smartsID.length() == 0) {
        _smartsID = "KMI";
      }
    }
  }
  /** Stops the SCP worker thread. */
  public boolean isAgreeableToShutdown() {
    // This only sets a flag. The current transfer finishes, and isReadyForShutdown() reports when
    // the worker is idle.
    _worker.stopSending();
    return true;
  }
  /** Returns true when the worker thread has finished its current transfer. */
  public boolean isReadyForShutdown() {
    return _worker.isSendingIdle();
  }

  /** Called only when an unexpected message is received (should never be called). */
  protected final void onArrival(String msg, SMARTSData obj) {
    UserMsg.error(getName() + " Unexpected call to onArrival()");
  }

  /** Check for a match between a proposed filename and a filename mask. */
  private boolean isMatchingExt(String fname, String[] filters) {
    // Filters are already lower-cased in onInit(), so matching ignores case.
    fname = fname.toLowerCase();
    for (int i = 0; i < filters.length; i++) {
      // A "*" anywhere in the list accepts every name, whatever the other filters say.
      if (filters[i].equals("*")) {
	return true;
      } else {
	if (filters[i].indexOf(".") < 0) {
	  // A filter without a dot counts as an extension: "txt" becomes "*.txt", which matches
	  // "data.txt" and, after lower-casing, "DATA.TXT".
	  if (wildcardMatch("*." + filters[i], fname)) {
	    return true;
	  }
	} else {
	  if (wildcardMatch(filters[i], fname)) {
	    return true;
	  }
	}
      }
    }
    return false;
  }

  /**
   * Unix-style wildcard matching function.  Handles only * and ?
   * characters.  Content strings are the text that is to be tested for
   * a match.  Caching of the pattern to speed up testing of many
   * text content strings is NOT implemented.<P>
   *
   * Note that the 'text' parameter is the pattern, and the 'content' parameter
   * is the one that is tested <B><I>against</I></B> the pattern.<P>
   */
  private boolean wildcardMatch(String text, String content) {
    if (text == null)
      return true;

    // add  eol char
    text += '\0';
    content += '\0';

    // this is a small subset of the regular expressions -- only supports
    // * and ?, for speed of execution in most common cases
    int len = text.length();
    boolean[] thisRow = new boolean[len + 1];
    boolean[] prevRow = new boolean[len + 1]; 
    // Before any content is read, the empty pattern prefix and any leading stars match.
    prevRow[0] = true;
    for (int j = 0; j < len && text.charAt(j) == '*'; j++) {
      prevRow[j+1] = true;
    }
    // Each row marks which pattern prefixes match the content read so far: thisRow[j] is true when
    // the first j pattern characters match it. The result is the column for the whole pattern,
    // terminator included.
    for (int i = 0; i < content.length(); i++) {
      char contentChar = content.charAt(i);
      //clear the current row from previous iterations
      thisRow = new boolean[len+1];
      for (int j = 0; j < len; j++) {
        char c = text.charAt(j);
        if ((prevRow[j] || thisRow[j]) && c == '*') {
          //handle zero-width
          thisRow[j+1] = true;
        }
        //straight character match
        if (prevRow[j] && c == contentChar) {
          thisRow[j+1] = true;
        }
        if (prevRow[j] && c == '?') {
          thisRow[j+1] = true;
        }
        //keep the '*' matcher awake
        if (prevRow[j] && c == '*') {
          thisRow[j] = true;
        }
        //match * against the content, wake up the next matcher
        if (prevRow[j] && c == '*') {
          thisRow[j+1] = true;
        }
      }
      prevRow = thisRow;
    }
    return thisRow[len];
  }


  /** Adds received file names to the SCP queue. */
  protected void onBroadcast(Parameters p) {
    String msg = p.getValue("Argv0", "none");
    if (msg.equalsIgnoreCase("NEWFILE")) {
      String name = p.getValue("Argv1");
      if (name != null && isMatchingExt(name, _fileExtensions)) {
	_queue.put(name);
      }
      // The worker is woken even if the name was filtered out. Any names already queued are then
      // sent on that pass.
      _worker.wakeup();
    }
  }

  public String getCategory() {
    return "Telemetry";
  }

  /**
  * Secure copies the file to the specified host.<P>
  *
  * @param file        Name of a local file to copy
  * @param baseDir     Destination directory on remote host ("*" for relative to SrcRelative).
  * @param host        IP hostname
  * @param port        port number
  * @param user        user name
  * @param password    password
  * @param perm        permissions for the copied file
  */
  private boolean scpFile(String file, String baseDir, String host, int port,
                                   String user, String password, String perm) {

      if (isDebugMask(1))
          UserMsg.debug("SCPFile: " + file + ", " + baseDir + ", " + host + ", " + user);

      File fil = new File(file);
      // A missing file returns true, so the worker drops its name from the queue instead of
      // retrying it.
      if(!fil.exists()) {
          UserMsg.log("SCP file is missing and will be ignored: " + file);
          //Note that retries are not executed when scpFile() returns true,
          //when we ignore sending a missing file this sleep will prevent retries
          //from executing too quickly.
          Misc.sleep(2000);
          return true;
      }

      String origFile = file;
      file = FileUtil.fixPath(file);
      
      //get the file component from the full file path
      int ndx = file.lastIndexOf(File.separator);
      String fileComp = null;
      String relPathComp = null;
      // A separator at index 0, as in "/a.dat", is not split off: the whole path becomes the file
      // component with an empty directory.
      if (ndx > 0 && ndx < file.length()) {
          fileComp = file.substring(ndx + 1);
          relPathComp = file.substring(0, ndx);
      }
      else {
          fileComp = file;
          relPathComp = "";
      }

      //prepend the configured prefix to the file name
      if (_prefix != null) {
          fileComp = _prefix + fileComp;
      }

      String err = null;
      if (fileComp != null) {
          String baseDirTmp = baseDir;
          // With BaseDir "*", SrcRelative "/data" and source "/data/in/a.dat", the remote
          // directory is "/in". A source outside SrcRelative goes to "/".
          if(baseDir.equals("*")) {
              //transfer the file relative to the path to the original file
              if(relPathComp.startsWith(_srcRelative)) {
                  //the remainder of the source path is the destination dir
                  relPathComp = relPathComp.substring(_srcRelative.length());
                  //check if the subdir has already been created for this file
                  if(_lastCreatedDir == null  ||  !_lastCreatedDir.equalsIgnoreCase(relPathComp)) {
                      SCPCom.mkdir(30, host, port, user, password, relPathComp);
                      _lastCreatedDir = relPathComp;
                  }
                  baseDirTmp = relPathComp;
              }
              else {
                  baseDirTmp = "/";
              }
          }


          if (SCPCom.put(30, host, port, user, password,
                              file, baseDirTmp, fileComp, perm) != 0) {
              err = "Failed transfer";
              //no matter what went wrong, in particular if the src dir was removed
              //the next attempt to create a dir could succeed, so the cache
              //of the last created dir cannot be trusted
              _lastCreatedDir = null;
          }
      }
    else {
      err = "Malformed filename: " + file;
    }

    //record and print any error message
    if (err != null) {
      UserMsg.error(getName() + " " + err + ".");
      return false;
    }
    scpLog("SCP succeeded for: " + origFile);
    return true;
  }
  /** Appends information to the SCP log file. */
  private void scpLog(String msg) {
    if (_logFile != null) {
      _logFile.append(null, msg);
    }
  }


  /**
  * Retrieves files stored in the file name queue, and performs a SCP transfer, deleting them
  * once transfered.
  */
  private static class SCPWorker extends Thread {
    private final SCPSender sender;

    protected volatile boolean _terminate; //true to stop run()
    private boolean _wakeupPending; //true when a wakeup has not yet been consumed by a wait
    protected boolean _sendingIsIdle; //true when not in the middle of SCPCom

    private SCPWorker(SCPSender sender) {
      super();
      this.sender = sender;
      _terminate = false;
      _sendingIsIdle = true;
    }

    /** Run method, repeatedly check for and transfers any files in the queue. */
    public void run() {
      // The first pass does not wait for a broadcast, so names left in the disk queue from an
      // earlier run are sent on start.
      boolean didSleepOnce = false;

      //take a 10 second nap upon module start
      Misc.sleep(10000);

      while (!_terminate) {
        //wait until woken up, except on the first pass
        if (didSleepOnce) {
          waitForWakeup();
        }
        didSleepOnce = true;

        if (sender.isDebugMask(1)) {
          UserMsg.debug("SCPSender thread awake");
        }

        //set up retry manager
        RetryMgr retryMgr = new RetryMgr(sender._nRetries, sender._initialRetryDelaySec,
                                         sender._maxRetryDelaySec, 1);

        //halt our loop until the module is enabled
        if (sender.isEnabled() && !_terminate) {
	  //transfer the file
	  while (sender._queue.hasData() && !_terminate && sender.isEnabled()) {
	    String filename = sender._queue.peek();
	    if (filename == null) {
	      //the entry is null, so get rid of it
	      sender._queue.get();
	      continue;
	    }
	    // With no Host configured, queued names are dropped, not kept.
	    if (sender._host == null) {
	      //no host has been configured yet
	      sender._queue.get();
	      continue;
	    }

	    //check if we shouldn't send the file over because it's too fresh
	    //i.e. if AgeDelay is more than 0, then the file must be at least
	    //AgeDelay ms old before it's sent off.
	    //The age delay is useful, for example, when other processes are
	    //still writing the file and it's not yet time to send it off.
	    long ageDelay = RuntimeParams.getParams().getLong("AgeDelay", 0);
	    if (ageDelay > 0) {

	      File fil = new File(filename);

	      // A file changed less than AgeDelay ms ago stays at the head of the queue and is checked
	      // again every 2 s, holding back the files behind it. Missing files skip this check, and
	      // scpFile() drops them.
	      if (fil.exists() && fil.lastModified() + ageDelay > System.currentTimeMillis()) {
		Misc.sleep(2000);
		continue;
	      }
	    }

	    //reset the retry expiration time for this attempt
	    retryMgr.reset();

	    //attempt to transfer N times
	    while (!_terminate && sender.isEnabled() && retryMgr.hasRetries()) {
	      if (_terminate || !sender.isEnabled()) {
		continue;
	      }

              //pick up new host parameters
              if (sender.isConfigChanged()) {
                rereadDynamicParameters();
              }

	      //set the idle flag before and after the transfer attempt
	      //(no chance of going idle if we set it immed before going into
	      //SCPCom block)
	      _sendingIsIdle = false;
	      boolean transferSucceeded =
	             sender.scpFile(filename, sender._baseDir, sender._host,sender._port, sender._user, sender._pass, sender._perm);
	      if (transferSucceeded) {
		//remove the element from the queue
		sender._queue.get();
		//kick off another transfer without waiting for any more messages
		_sendingIsIdle = true;
		break;
	      }
	      _sendingIsIdle = true;
	    } //finished waiting for N retries
	    // The name is dropped only when retries ran out. If the loop ended because of shutdown or
	    // disable, the name stays queued for the next run.
	    if (retryMgr.isExhausted()) {
	      //remove the filename from the queue
	      sender._queue.get();
	      UserMsg.error("SCP retries exhausted for file: " + filename);
	    }
	  }
        } else {
          // While disabled, the worker polls once a second instead of waiting for a broadcast.
          Misc.sleep(1000);
        } //module not enabled

        if (sender.isDebugMask(1)) {
          UserMsg.debug("SCPSender thread completed");
        }
      }
    }

    /** Rereads any options that might have changed during the past execution cycle. */
    protected void rereadDynamicParameters() {
      // get params
      sender._host = sender.getConfig().getValue("Host");
      sender._port = sender.getConfig().getInt("Port", 22);
      sender._user = sender.getConfig().getValue("User", "anonymous");
      sender._pass = sender.getConfig().getValue("Password", "");
      sender._baseDir = sender.getConfig().getValue("BaseDir", "/");
      sender._srcRelative = sender.getConfig().getValue("SrcRelative", "");
      sender._perm = sender.getConfig().getValue("Permissions", "0644");
    }

    /** Instruct the worker thread to terminate after it completes its current file transfer. */
    public void stopSending() {
      _terminate = true;
      wakeup();
    }

    /** Returns true when the worker is not transferring a file to a remote host. */
    public boolean isSendingIdle() {
      return _sendingIsIdle;
    }

    /** Wakeup the transfer thread. */
    public synchronized void wakeup() {
      _wakeupPending = true;
      notify();
    }

    /** Put the transfer thread to sleep until woken up. */
    private synchronized void waitForWakeup() {
      try {
          // An interrupt ends the wait like a wakeup, and the loop then checks the queue again.
          while (!_wakeupPending) {
            wait();
          }
      } catch (InterruptedException ex) {}
      _wakeupPending = false;
    }
  }

}
