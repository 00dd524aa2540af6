package kmi.smarts.module;

import com.oroinc.net.ftp.FTPClient;
import com.oroinc.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DiskStringQueue;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.UserMsg;

/** Outgoing FTP module.
 * 
 *  Files announced via a broadcast are enqueued on disk.
 *  A worker sends the queued files when woken up through a notify().
 *  FTP retries are obeyed in cases of non-fatal errors.
 */


public class FTPSender extends SMARTSModule {
  /** Minimum interval between repeated error messages in milliseconds. */
  private final long _MSG_FREQ = 10 * 60 * 1000L;
  private final String _partialExtention = ".partial";

  private FTPWorker _worker = null;
  private String _baseDir = null;
  private String _subDir = null;
  private String _prefix = null;
  private String _host = null;
  private String _pass = null;
  private String _user = null;
  private String _dirLayout = "FLAT";
  private String _smartsID = null;
  private DiskStringQueue _queue = null;

  private int _maxRetryDelaySec = 4 * 3600;
  private int _nRetries = 10;
  private int _initialRetryDelaySec = 10;
    
  private volatile int _ftpResult = 0;
  private String[] _fileExtensions = null;

  private boolean _passiveMode = false;
  private long _lastErrMsgTime = System.currentTimeMillis() - _MSG_FREQ;

  private LogFile _logFile = null;
  
  private boolean _completionRename = false;
  
  /** Overwrite remote files with the same name. */
  private boolean _overwrite = true;
  
    
  protected void onCreate() throws SMARTSException {
    //--- Activate a log file
    //--- Will complain on error but will run anyways
    long maxBytes = getConfig().getInt("MaxLogBytes", 100 * 1024);
    // A MaxLogBytes of zero or less disables the log, and ftpLog() then does nothing.
    if (maxBytes > 0L) {
      try {
        _logFile = new LogFile(getName() + "Log.txt");
        _logFile.setMaxSize(maxBytes, 100);
      }
      catch (IOException e) {
        UserMsg.error(getName() + ": " + e.getMessage());
      }
    }
    
    _worker = new FTPWorker(this);
    _worker.setName(getName());
    _worker.start();
  }
  
  
  /** Initialization. 
   */
  protected void onInit() {
    //--- Retry variables
    _nRetries = getConfig().getInt("RetryCount", 10);
    _initialRetryDelaySec = getConfig().getInt("RetryDelaySec", 10);
    _maxRetryDelaySec = getConfig().getInt("MaxDelaySec", 4 * 3600);

    //--- FTP parms
    _host = getConfig().getValue("Host");
    _user = getConfig().getValue("User", "anonymous");
    _pass = getConfig().getValue("Password", "ROCK");
    _baseDir = getConfig().getValue("BaseDir");
    _subDir = getConfig().getValue("SubDir");
    _prefix = getConfig().getValue("Prefix");
    _passiveMode = getConfig().getBoolean("PassiveMode", false);
    _completionRename = getConfig().getBoolean("CompletionRename", false);
    _overwrite = getConfig().getBoolean("Overwrite", true);

    //-- Queue and layout
    _queue = new DiskStringQueue(getName() + "Queue.dat");
    _dirLayout = getConfig().getValue("DirLayout", "FLAT").toUpperCase();    
    
    //-- Filter by extension
    String extlist = getConfig().getValue("FileExtensions", "");
    // FileExtensions is a ';'-separated list, compared in lower case. An empty list becomes a
    // single "*", which matches every file.
    StringTokenizer tokenizer = new StringTokenizer(extlist, ";");
    int ntokens = tokenizer.countTokens();
    if (ntokens >= 1) {
      _fileExtensions = new String[ntokens];
      for (int i = 0; i < ntokens; i++) {
        _fileExtensions[i] = tokenizer.nextToken().toLowerCase();
      }
    }
    else {
      _fileExtensions = new String[1];
      _fileExtensions[0] = "*";            
    }
    
    //--- Find the SMARTSId, the module configuration taking priority
    //    over the runtime parameters.
    Parameters params = RuntimeParams.getParams();
    // The module setting wins, then the runtime parameter, then "KMI". This value is used as the
    // directory name in the STATION layout.
    _smartsID = getConfig().getValue("SMARTSId", "");
    if (_smartsID.length() == 0) {
      _smartsID = params.getValue("SMARTSId", "");
      if (_smartsID.length() == 0) {
        _smartsID = "KMI";        
      }
    }

  }
  
  
  /** Agree to shutdown, by breaking out of the retry loop.
   */
  public boolean isAgreeableToShutdown() {
    // This sets the termination flag and wakes the worker. It stops at its next check, and an
    // attempt already started runs until it finishes or times out.
    _worker.stopSending();
    return true;
  }
  
  
  /** Ready for shutdown when sending is completed.
   */
  public boolean isReadyForShutdown() {
    return _worker.isSendingIdle();
  }  
  
  
  /** Called when a SMARTS data frame arrives for a given data category.
   */  
  protected final void onArrival(String category, SMARTSData data) {
    UserMsg.error(getName() + " Unexpected call to onArrival()");
  }
  
  
  /** Check if a file name matches the extension list.
   *  @param file File to check.
   *  @param extensions List of extensions to match.
   *  @return True if file matches an extension on the list. Always returns true
   *  if a single "*" is found on the list.
   */
  private boolean isMatchingExt(String file, String[] extensions) {
    String fname = file.toLowerCase();
    
    int n = extensions.length;
    for (int i = 0; i < n; i++) {
      if (extensions[i].equals("*")) {
        return true;
      }
      else if (extensions[i].indexOf(".") < 0) {
        if (wildcardMatch("*." + extensions[i], fname)) {
          return true;
        }
      }
      else if (wildcardMatch(extensions[i], fname)) {
        return true;
      }
    }
    
    return false;    
  }
  
  
  /** Wildcard matching.
   *  Syntax:  ? = any single char, * = any number of chars.
   *  @param mask Mask string
   *  @param fullString String to match mask against.
   *  @return True if string matches mask.
   */
  private boolean wildcardMatch(String mask, String fullString) {
    if (mask == null) {
      return true;
    }
        
    // Both strings end in the same '\0', which must be matched last, so the mask must consume the
    // whole string. A trailing '*' still works because it also matches zero characters.
    fullString += '\0';  // avoid problem at end of string
    mask += '\0';  

    int       z,i;
    int mlength = mask.length();

    boolean[] th = new boolean[mlength + 1];
    boolean[] vh = new boolean[mlength + 1];
    
    // Only position 0 is active before any character is read, so a match must start at the
    // beginning of the string and cannot skip a prefix.
    vh[0] = true;
    for (i = 0; i<fullString.length(); i++) {
      char c = fullString.charAt(i);
      th = new boolean[mlength + 1];
      for (z = 0; z<mlength; z++) {
        char a = mask.charAt(z);
        // A '*' may match zero characters: the next mask position becomes active in the same pass.
        // Because z increases, that position is still tested against the current character.
        if (vh[z] && a == '*')      vh[z+1] = true;
        if (vh[z] && a == c)        th[z+1] = true;
        if (vh[z] && a == '?')      th[z+1] = true;
        // A '*' stays active after consuming a character, so it can match any number of them.
        if (vh[z] && a == '*')      th[z]   = true;
        if (vh[z] && a == '*')      th[z+1] = true;
      }
      vh = th;
    }
    // For example, mask "*.txt" matches "a.txt" but not "a.txt.bak", since the final '\0' must
    // line up with the end of the string.
    return(th[mlength]);    
  }   
   
  
  
  /** Handles broadcast calls: a NEWFILE command enqueues the file, if it
   *  matches the extension list, and wakes up the worker.
   */  
  protected void onBroadcast(Parameters uconfig) {
    String command = uconfig.getValue("Argv0", "none");

    if (command.equalsIgnoreCase("NEWFILE")) {
      String fname = uconfig.getValue("Argv1");
      if (fname != null && isMatchingExt(fname, _fileExtensions)) {
        _queue.put(fname);
      }
      // The worker is woken even when the file was filtered out or missing, so a wakeup does not
      // always mean new work.
      _worker.wakeup();
    }    
  }  
  
  
  /** Category description. */
  public String getCategory() {
    return "Telemetry";    
  }  
  
  
  /** Send through FTP one local file.
   *
   *  @param fname Local file to send.
   *  @param baseDir Remote base directory (can be null)
   *  @param subDir Remote sub-directory (can be null)
   *  @param host FTP host name.
   *  @param user FTP user name.
   *  @param pass FTP password.
   *  @param completionRename Use file name completion rename
   *  @return True if FTP succeeded or the file is not to be retried, false on
   *  a recoverable error.
   */
  private boolean ftpFile(String fname, String baseDir, String subDir, String host,
                          String user, String pass, boolean completionRename) {  
    if (isDebugMask(1)) {
      UserMsg.debug("ftpFile: " + fname + ", " + baseDir + ", " + subDir + ", " 
                    + host + ", " + user + ", ****");
    }
    
    //--- Check if local file is still there.
    if (!(new File(fname)).exists()) {
      UserMsg.log("FTP file is missing and will be ignored: " + fname);
      
      //--- Minimum wait before try next one
      Misc.sleep(2000L);
      
      // Returning true makes the worker drop the entry. A missing local file is never retried.
      return true;
    }

    //--- Set up a new FTP client as per request
    //---------------------------------------------------------------------------
    FTPClient client = new FTPClient();
    InputStream input = null;
     
    try {
      client.connect(host);
      if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
        UserMsg.error(getName() + " FTP connection refused.");
        return false;
      }
    
      verifyFTPCmd(client.login(user, pass), "login");
      
      //--- Short pause after login
      Misc.sleep(200L);
      
      //--- Firewall friendly
      if (_passiveMode) {
        client.enterLocalPassiveMode();
      }
      else {
        client.enterLocalActiveMode();        
      }
      
      //--- Base dir
      //----------------------------------------------------------------------------------
      if (baseDir != null) {
        verifyFTPCmd(client.changeWorkingDirectory(baseDir),
                     "cwd " + baseDir);
      }
      
      //--- Sub dir
      //----------------------------------------------------------------------------------
      if (subDir != null) {
        //--- Create dir if needed
        client.makeDirectory(subDir);
        verifyFTPCmd(client.changeWorkingDirectory(subDir),
                     "cwd " + subDir);
      }
      
      //--- Directory layout
      //----------------------------------------------------------------------------------
      String mkdir = null;
      
      if (_dirLayout.equals("BYDATE")) {
        File file = new File(fname);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        //--- Adjust for local time if a GPS time zone is configured
        long lastModified = file.lastModified();
        if (RuntimeParams.getParams().getValue(ParamsList.tokenize( "$sta$.LocalGPSTZString", "sta", "dig1")) != null) {
          lastModified += RuntimeParams.getParams().getLong( ParamsList.tokenize( "$sta$.LocalGPSUTCOffsetMS", "sta", "dig1" ), 0L );
        }
        
        cal.setTime(new Date( lastModified ));
        // The directory name is YYYYMMDD from the file's modification time in GMT, shifted by the
        // configured GPS UTC offset. Calendar months start at 0, hence the +1.
        mkdir = Misc.itoa(cal.get(Calendar.YEAR), 4) 
                + Misc.itoa(cal.get(Calendar.MONTH) + 1, 2)
                + Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2);
      }
      else if (_dirLayout.equals("CLONE")) {
        int pos = fname.lastIndexOf(File.separatorChar);
        if (pos >= 0) {
          mkdir = fname.substring(0, pos);
        }        
      }
      else if (_dirLayout.equals("DCLONE")) {
        int pos = fname.lastIndexOf(File.separatorChar);
        if (pos >= 0) {
          mkdir = fname.substring(0, pos);
        }
        
        // DCLONE keeps only the last directory name. For example, "/data/in/a.txt" gives "in".
        pos = mkdir == null ? -1 : mkdir.lastIndexOf(File.separatorChar);
        if (pos >= 0) {
          mkdir = mkdir.substring(pos + 1);
        }
      }
      else if (_dirLayout.equals("STATION")) {
        mkdir = _smartsID;
      }     
      
      if (mkdir != null) {
        // Same as for the sub dir: creation may fail when the directory exists, and only the cwd
        // is checked.
        client.makeDirectory(mkdir);
        verifyFTPCmd(client.changeWorkingDirectory(mkdir),
                     "cwd " + mkdir);        
      }
      
      //--- Binary mode always
      //----------------------------------------------------------------------------------
      verifyFTPCmd(client.setFileType(FTPClient.BINARY_FILE_TYPE), "bin");
      
      //--- Generate destination file name
      //----------------------------------------------------------------------------------
      String destFile = fname;      
      int pos = destFile.lastIndexOf(File.separatorChar);
      if (pos >= 0) {
        destFile = destFile.substring(pos + 1);
      }
      if (_prefix != null) {
        destFile = _prefix + destFile;
      }
      
      String uniqueDestFile = destFile;
      int collidesPos = -1;
      String[] remoteFiles = client.listNames(destFile);
      if (remoteFiles != null) {
         for (int i = 0; i < remoteFiles.length; i++) {
           // The name comparison ignores case, so names differing only in case count as a
           // collision.
           if (destFile.equalsIgnoreCase(remoteFiles[i])) {
             collidesPos = i;
             break;
           }
         }
      }

      
      //--- Deal with collisions
      //----------------------------------------------------------------------------------
      if (collidesPos >= 0) {
        if (!_overwrite) {   
          // With Overwrite off, an existing remote file means the local file is dropped from the
          // queue without being sent.
          ftpLog( "FTP skipped (exists): " + fname );
          return true;
        }
        else if (!client.deleteFile(destFile)) {
          // If the existing file cannot be deleted, a timestamp goes before the last dot. For
          // example, "data.csv" becomes "data_<millis>.csv". Any Prefix is part of destFile here.
          pos = destFile.lastIndexOf('.');  
          if ( pos == -1 )
            uniqueDestFile += "_" + System.currentTimeMillis();
          else
            uniqueDestFile = destFile.substring(0, pos) + "_" + System.currentTimeMillis() + destFile.substring(pos);  
           ftpLog( "FTP file " + destFile + " exists at destination, new file save as " + uniqueDestFile );
        }
      }
      
      //--- Optionally use a partial file name during transfer
      //----------------------------------------------------------------------------------
      input = new FileInputStream(fname);
      
      if (completionRename) {
        // Uploading under a ".partial" name and then renaming means the final name only appears
        // once the whole file is stored.
        String tmpFile = uniqueDestFile + _partialExtention;
        verifyFTPCmd(client.storeFile(tmpFile, input), "put " + tmpFile);
        
        //--- Short pause before rename.
        Misc.sleep(200L);
        
        verifyFTPCmd(client.rename(tmpFile, uniqueDestFile), "ren " + tmpFile + " to " + uniqueDestFile);
      }
      else {
        verifyFTPCmd(client.storeFile(uniqueDestFile, input), "put " + uniqueDestFile);
      }
     
      //--- Log 
      ftpLog( "FTP succeeded for: " + fname );
      
      return true;
    }
    catch (FTPCommandException e) {
      UserMsg.error(getName() + " FTP command failed: " + e.getMessage());
      return false;
    }
    catch (FileNotFoundException e) {
      UserMsg.log("FTP file is missing (late) and will be ignored: " + fname);
      
      //--- Will not retry
      return true;
    }
    catch (IOException e) {    
      //--- Contain frequency of error display
      long now = System.currentTimeMillis();
      // The last-message time starts one interval in the past, so the first IOException is
      // reported at once. Later ones are shown at most every 10 minutes.
      if (now - _lastErrMsgTime > _MSG_FREQ) {
        _lastErrMsgTime = now;
        UserMsg.error(getName() + " FTP error: " + e.getMessage());
      }
      
      return false;
    }
    catch (Exception e) {
      UserMsg.error(getName() + " Transfer failed.");
      return false;
    }
    finally {
      //--- Log out and disconnect
      if (client.isConnected()) {
        Misc.sleep(200L);
        try {
          client.logout();
        }
        catch (IOException e) { }
        try {
          client.disconnect();
        }
        catch (IOException e) { }
      }
      
      //-- Clean up IO streams
      if (input != null) {
        try {
          input.close();
        }
        catch (IOException e) { }      
      }
    }
  }
  
  
  /** Facilitate error checking on FTP operations returning a boolean value.
   * 
   *  @param success Success flag
   *  @param command String describing the command/operation, for diagnostics use only.
   *  @throws FTPCommandException Failed command operation
   */
  private void verifyFTPCmd(boolean success, String command) throws FTPCommandException {
    // Commands that return false are turned into an exception, so any failed step ends the
    // transfer as a recoverable error.
    if (!success) {
      throw new FTPCommandException(command);
    }
  } 
  
  
  /** Log into the FTP log file.
   */
  private void ftpLog( String message ) {
    if (_logFile != null) {
      _logFile.append(null, message);
    }
  }


  /** Worker thread that will remove files from the send queue.
   */
  private static class FTPWorker extends Thread {
    private final FTPSender sender;

    /** Termination flag - set to true to terminate gracefully.
     */
    protected volatile boolean _terminate;
    
    /** Idle flag - false while a transfer is in progress.
     */
    protected boolean _sendingIsIdle;

    /** Wakeup received while not waiting, guarded by this. */
    private boolean _wakeupPending;

    /** Send thread of the current attempt, guarded by this. */
    private FTPSendWorker _currentSendWorker;
    
    
    private FTPWorker(FTPSender sender) {
        super();
        this.sender = sender;
        _terminate = false;
        _sendingIsIdle = true;
    }
    
    
    public void run() {
			//--- The first run does not wait for a wakeup call
			boolean avoidDelayOnFirstRun = true;
			
      //--- Initial delay before the first run
      Misc.sleep(60000L);
			
      while (!_terminate) {
				//--- After the first run, wait for a wakeup call before processing the queue again
				if ( !avoidDelayOnFirstRun ) {
        	// Only a notify() ends this wait. It comes from wakeup() on each NEWFILE broadcast and
        	// on shutdown.
        	waitForWakeup();
				}
				
				avoidDelayOnFirstRun = false;
        
        if (sender.isDebugMask(1)) {
          UserMsg.debug("FTPSender thread awake");
        }
        
        //--- Retry manager, reset for each processed file
        RetryMgr mgr = new RetryMgr(sender._nRetries,
                                    sender._initialRetryDelaySec,
                                    sender._maxRetryDelaySec,
                                    1);        
        
        //--- Once woken up, will keep working until the work queue is empty,
        //    unless reset from a change in enabled/disabled configuration.
        if (sender.isEnabled() && !_terminate) {
          //--- The work queue is shared between the receiver - put() - 
          //    and the sender - get(), so test for data to proceed.
          while (sender._queue.hasData() && !_terminate && sender.isEnabled()) {
            // The entry is only looked at here. It is removed from the disk queue after a success,
            // a skip or exhausted retries, so an unsent file stays queued across a restart.
            String fname = sender._queue.peek();
            
            //--- Corrupted file in the queue
            if (fname == null) {
              // A null entry is dropped so it cannot block the head of the queue forever.
              sender._queue.get();
              continue;
            }
            
            //--- Cannot send with empty or missing FTP host
            if (sender._host == null) {
              // With no Host configured, every queued entry is discarded rather than kept.
              sender._queue.get();
              continue;
            }
						
						//--- Only send out files old enough, having in mind that
						// other processes are writing files that cannot yet be sent.
						long ageDelayMs = RuntimeParams.getParams().getLong( "AgeDelay", 0L ); 
						if ( ageDelayMs > 0L ) {
							File sendFile = new File( fname );
							if ( sendFile.exists() ) {
								//--- If file is too fresh, wait without retries spent
								if ( sendFile.lastModified() + ageDelayMs > System.currentTimeMillis() ) {
									//--- Idle two seconds without spinning
									Misc.sleep( 2000L );
									// The entry is not removed, so the same head is rechecked
									// until it is old enough. Files further back in the queue wait
									// behind it.
									continue;
								}
							}
						}

            //--- Reset retries for each file       
            mgr.reset();
            
            //--- Retry if transfer failed and is retriable
            while (!_terminate && sender.isEnabled() && mgr.hasRetries()) {
              //--- Service request to terminate/restart without failing retry
              if (_terminate || !sender.isEnabled()) {
                // Continuing re-evaluates the loop condition, which is false here, so the loop
                // ends without another attempt.
                continue;
              }
              
              //--- Reload parameters if applicable
              if (sender.isConfigChanged()) {
                rereadDynamicParameters();
              }              

              //--- Do the work on a parallel worker
              FTPSendWorker sendWorker = new FTPSendWorker(this, fname);
              synchronized (this) {
                sender._ftpResult = 0;
                _currentSendWorker = sendWorker;
              }
              // isReadyForShutdown() reports false while this flag is false, so shutdown waits for
              // the attempt in progress.
              _sendingIsIdle = false;
              sendWorker.start();
              
              //--- Have the status updated from within the send worker
              int timeoutSecs = 60 * 100;
              // _ftpResult is 0 while pending, 1 on success or when the file is to be dropped, and
              // -1 on a recoverable error. It is reset before each attempt.
              while (timeoutSecs > 0 && sender._ftpResult == 0) {
                Misc.sleep(100L);
                timeoutSecs -= 1;
              }
              
              //--- No result before the timeout
              if (sender._ftpResult == 0) {
                UserMsg.error("*** FTP Timeout");
                sendWorker.interrupt();
                sendWorker = null;
              }
              
              //--- Exit on first success
              if (sender._ftpResult == 1) {
                sender._queue.get();
                _sendingIsIdle = true;
                break;
              }
              
              _sendingIsIdle = true;
            }  // Retry mgr control
            
            //--- Retries exhausted: skip and log
            if (mgr.isExhausted()) {
              sender._queue.get();
              UserMsg.error("FTP retries exhausted for file: " + fname);
            }
          
            //--- Minimal courtesy wait before next file
            Misc.sleep(500L);
          
          } // Hard worker loop
        }
        else {
          Misc.sleep(1000L);
        }
      
        if (sender.isDebugMask(1)) {
          UserMsg.debug("FTPSender thread completed");
        }
        
      } // Single worker loop  
    }

    
    /** Reload parameters when change detected.
     */
    protected void rereadDynamicParameters() {    
      // Only the directory layout is reloaded. Host, credentials and retry settings keep their
      // values from onInit().
      sender._dirLayout = sender.getConfig().getValue("DirLayout", "FLAT").toUpperCase();
    }
  
    
    /** Wakeup from any idle condition.
     */
    public synchronized void wakeup() {
      _wakeupPending = true;
      this.notify();
    }    
    
    
    public void stopSending() {
        _terminate = true;
        wakeup();
    }
    
    
    public boolean isSendingIdle() {
    	return _sendingIsIdle;
    }


    /** Wait till we get a wakeup call.
     */
    private synchronized void waitForWakeup() {
      try {
        while (!_wakeupPending) {
          this.wait();
        }
      }
      catch (InterruptedException e) { }
      _wakeupPending = false;
    }
    
    
    /** Worker thread that will do the actual FTP transfer.
     */
    private static class FTPSendWorker extends Thread {
      FTPWorker ftpWorker;
      String _fileName;

      FTPSendWorker(FTPWorker ftpWorker, String fileName) {
        this.ftpWorker = ftpWorker;
        _fileName = fileName;
      }


      /**
       * This runs ftpFile() on its own thread so the worker can give up after the timeout. The
       * outcome is reported only through _ftpResult.
       */
      public void run() {
        boolean ok = ftpWorker.sender.ftpFile(_fileName, ftpWorker.sender._baseDir, ftpWorker.sender._subDir,
                				             ftpWorker.sender._host, ftpWorker.sender._user, ftpWorker.sender._pass,
                                     ftpWorker.sender._completionRename);
        synchronized (ftpWorker) {
          if (ftpWorker._currentSendWorker == this) {
            ftpWorker.sender._ftpResult = ok ? 1 : -1;
          }
        }
      }
  	}
  }


}
