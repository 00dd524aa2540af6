package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.DiskStringQueue;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RetryMgr;
import kmi.tools.SMTPMIMEEMailer;
import kmi.tools.UserMsg;

/**
 * Module that e-mails newly written files as attachments.
 */
public class EMailFileSender extends SMARTSModule
{
   /// <summary> Handy SMTP parameter</summary>
   private String _hostName = "";

   /// <summary> Handy SMTP parameter</summary>
   private String _clientName = "";

   /// <summary> Handy SMTP parameter</summary>
   private String _fromUser = "";

   /// <summary> Handy SMTP parameter</summary>
   private String _toUser = "";

   /// <summary> Handy SMTP parameter</summary>
   private String _subject = "";

   /// <summary> Handy SMTP parameter</summary>
   private String _message = "";

   /// <summary> Handy SMTP parameter</summary>
   private String _id = "";

   /// <summary> mailer object for interfacing with the SMTP daemon</summary>
   private SMTPMIMEEMailer _mailer = null;

   /// <summary> worker bee to udertake the send as a background operation</summary>
   private SMTPWorker _worker = null;

   /// <summary> id of this smarts system</summary>
   private String _smartsID = null;

   /// <summary> authentication string (i.e. 'user:password')</summary>
   private String _authentication = null;

   /// <summary> disk-based queue of strings</summary>
   private DiskStringQueue _queue = null;

   /// <summary> maximum retry-delay in seconds</summary>
   private int _maxRetryDelaySec = 14400;

   /// <summary> number of retrys to make before giving up</summary>
   private int _nRetries = 10;

   /// <summary> initial retry delay in seconds</summary>
   private int _initialRetryDelaySec = 10;

   /**
    * array of file extensions we care about
    */
   private String _fileExtensions[] = null;

   private static Object _sync = new Object();

   /** default port */
   private int _smtpPort = 25;

   /**
    * create the module
    * 
    * @throws SMARTSException
    */
   protected void onCreate() throws SMARTSException
   {
      // The thread starts before onInit assigns _queue and _mailer; its initial ten-second sleep
      // comes before it touches either.
      _worker = new SMTPWorker(this);
      _worker.setName(this.getName());
      _worker.start();

   }// onCreate

   /***
    * initialize parameters
    */
   protected void onInit()
   {
      _nRetries = getConfig().getInt("RetryCount", 10);
      _initialRetryDelaySec = getConfig().getInt("RetryDelaySec", 10);
      _maxRetryDelaySec = getConfig().getInt("MaxDelaySec", 14400);

      _queue = new DiskStringQueue(getName() + "Queue.dat");

      String fileExts = getConfig().getValue("FileExtensions", "");
      StringTokenizer stk = new StringTokenizer(fileExts, ";");
      int nTokens = stk.countTokens();

      // An empty or missing FileExtensions setting falls through to "*", which matches every file.
      if (nTokens >= 1)
      {
         _fileExtensions = new String[nTokens];
         for (int i = 0; i < nTokens; i++)
            _fileExtensions[i] = stk.nextToken().toLowerCase();
      }
      else
      // match all files
      {
         _fileExtensions = new String[1];
         _fileExtensions[0] = "*";
      }

      // figure out the present system ID
      //
      Parameters p = RuntimeParams.getParams();
      _smartsID = getConfig().getValue("SMARTSId", "");
      // Precedence is module config, then runtime parameters, then the literal default.
      if (_smartsID.length() == 0)
      {
         _smartsID = p.getValue("SMARTSId", "");
         if (_smartsID.length() == 0)
            _smartsID = "ACME";
      }

      // copy parameters out of config
      //
      _hostName = getConfig().getValue("MailHost", "");
      _clientName = getConfig().getValue("MailClient", "");
      _fromUser = getConfig().getValue("FromUser", "");
      _toUser = getConfig().getValue("ToUser", "");
      _subject = getConfig().getValue("Subject", "File from RockHound");
      _message = getConfig().getValue("Message", "");
      _authentication = getConfig().getValue("Password"); // user:password
      _smtpPort = getConfig().getInt("Port", 25);

      if (getConfig().getBoolean("UseKMIRelay", false))
      // override with relay settings?
      {
         _hostName = "relay.example";
         _fromUser = "noreply@relay.example";
         _smtpPort = 9925;
         _authentication = "relayuser:RELAY_PASSWORD_PLACEHOLDER";
      }

      String user = null, password = null;
      if (_authentication != null)
      {
         StringTokenizer authStk = new StringTokenizer(_authentication, ":");
         // Only a value of exactly "user:password" yields credentials; anything else leaves both
         // null.
         if (authStk.countTokens() == 2)
         {
            user = authStk.nextToken();
            password = authStk.nextToken();
         }
      }

      // Without FromUser the sender becomes the hardware SMARTSId, with "@Domain" appended when a
      // domain is configured.
      if (_fromUser.length() == 0)
      {
         _fromUser = getHardwareConfig().getValue("SMARTSId", "Unk");
         String domain = getHardwareConfig().getValue("Domain", "");
         if (domain.length() != 0)
            _fromUser += "@" + domain;
      }

      /**
       * Non-Windows systems always use the registration hack to get the MAC address.
       */
      boolean useRegistrationHack = SMARTSModule.getPersistentConfig().getBoolean("RegistrationHack", false) || !Misc.isWindows();

      String mac = "[" + JSupport.getMACAddr(useRegistrationHack).toLowerCase() + "]";
      // Sent as the "UID: " line at the top of every mail body, e.g. "[00:11:22:33:44:55] Unk".
      _id = mac + " " + getHardwareConfig().getValue("SMARTSId", "Unk");

      // The port is passed as a string, e.g. 25 becomes "25".
      _mailer = new SMTPMIMEEMailer(_hostName, _smtpPort + "", user, password);
   }

   /*
    * (non-Javadoc)
    * 
    * @see kmi.smarts.lib.SMARTSModule#isAgreeableToShutdown()
    */
   public boolean isAgreeableToShutdown()
   {
      // Always agrees; the worker stops after its current send, and isReadyForShutdown reports
      // whether that send has finished.
      _worker.stopSending();
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see kmi.smarts.lib.SMARTSModule#isReadyForShutdown()
    */
   public boolean isReadyForShutdown()
   {
      return _worker.isSendingIdle();
   }

   /**
    * This module only reacts to broadcasts, so any direct message is logged as an error.
    */
   protected final void onArrival(String from, SMARTSData msg)
   {
      UserMsg.error(getName() + " Unexpected call to onArrival()");

   }

   /**
    * check to see if the file matches this module's list of extensions
    */
   private boolean isMatchingExt(String fileName, String ext[])
   {
      // Lower-cased to match the extensions, which onInit stores in lower case, so matching
      // ignores case.
      fileName = fileName.toLowerCase();

      for (int i = 0; i < ext.length; i++)
      {
         if (ext[i].equals("*"))
            return true;
         // A bare extension such as "csv" becomes "*.csv"; an entry containing a dot is used as a
         // complete name pattern.
         if (ext[i].indexOf(".") < 0)
         {
            if (wildcardMatch("*." + ext[i], fileName))
               return true;
         }
         else
         {
            if (wildcardMatch(ext[i], fileName))
               return true;
         }
      }
      return false;
   }

   /**
    * wild card matching routine, supports '*' and '?'
    */
   private boolean wildcardMatch(String pattern, String source)
   {
      if (pattern == null)
         return true;
      // Both strings end in a NUL sentinel so the pattern can only reach its final state after
      // consuming the source's last character; a pattern that merely matches a prefix of the name
      // is rejected.
      source += '\0';
      pattern += '\0';
      int len = pattern.length();

      boolean[] S = new boolean[len + 1];
      boolean[] T = new boolean[len + 1];
      // T holds the pattern positions reachable before the current source character, S those
      // reachable after it. Example: "*.txt" against "a.txt" keeps position 0 alive through '*',
      // and the sentinels finally set S[len].
      T[0] = true;

      for (int i = 0; i < source.length(); i++)
      {
         char c = source.charAt(i);
         S = new boolean[len + 1];
         for (int j = 0; j < len; j++)
         {
            char p = pattern.charAt(j);
            // set T[j+1] and S according to the various cases
            if (T[j] && p == '*')
               T[j + 1] = true;
            if (T[j] && p == c)
               S[j + 1] = true;
            if (T[j] && p == '?')
               S[j + 1] = true;
            if (T[j] && p == '*')
               S[j] = true;
            if (T[j] && p == '*')
               S[j + 1] = true;
         }
         T = S;
      }
      return (S[len]);
   }

   /**
    * when we get a broadcast indicating that a file has been written, add it to the mail queue
    */
   protected void onBroadcast(Parameters broadcastParams)
   {
      if (broadcastParams.getValue("Argv0", "none").equalsIgnoreCase("NEWFILE"))
      {
         String fileName = broadcastParams.getValue("Argv1");
         if (fileName != null && isMatchingExt(fileName, _fileExtensions))
         {
            if (isDebugMask(1))
               UserMsg.debug("SMTPSender queueing " + fileName);

            // open our message file and store the content in _message
            //
            String msgBody = null;
            // Re-read on every broadcast because the ^token^ expansion below overwrites _message.
            _message = getConfig().getValue("Message", "");
            if (_message.length() > 0)
            {
               // A leading '@' names a file whose lines become the message; if it cannot be read,
               // the path plus " - unreadable" is used as the text.
               if (_message.startsWith("@"))
               {
                  try
                  {
                     BufferedReader r = new BufferedReader(new FileReader(_message.substring(1)));
                     String line, s = "";
                     try
                     {
                        while ((line = r.readLine()) != null)
                        {
                           s += line;
                           s += Misc.EOL;
                        }
                     }
                     finally
                     {
                        r.close();
                     }
                     _message = s;
                  }
                  catch (IOException e)
                  {
                     _message += " - unreadable";
                  }
               }

               int idx;
               StringBuffer msg = new StringBuffer(_message.length() + 100);
               // Each pass replaces the first ^token^ pair with its looked-up value; an unpaired
               // '^' ends the expansion and stays in the text.
               while ((idx = _message.indexOf("^")) >= 0)
               {
                  int idx2 = _message.indexOf("^", idx + 1);
                  if (idx2 > 0)
                  {
                     String token = _message.substring(idx + 1, idx2);
                     msg.setLength(0);
                     if (idx > 0)
                        msg.append(_message.substring(0, idx));
                     msg.append(tokenLookup(token));
                     if (idx2 + 1 < _message.length())
                        msg.append(_message.substring(idx2 + 1));
                     _message = msg.toString();
                  }
                  else
                     break;
               }

               // change the new line characters to '^'
               msgBody = strReplace(_message + Misc.EOL, Misc.EOL, "^");
            }

            if (msgBody == null)
            {
               _queue.put(fileName);
            }
            else
            {
               // Queue entry format is "fileName^line1^line2^...".
               _queue.put(fileName + "^" + msgBody);
            }
            // The disk queue holds the entry even if the worker is busy and misses this notify; it
            // is picked up on the next scan.
            _worker.wakeup();
         }
      }
   }

   // utility function used to replace all occurences of the specified string
   // toFind in the specified string original by toReplace
   //
   String strReplace(String original, String toFind, String toReplace)
   {
      int loc = 0;
      int ll = toFind.length();
      while (loc >= 0)
      {
         loc = original.indexOf(toFind);
         if (loc >= 0)
         {
            original = original.substring(0, loc) + toReplace + original.substring(loc + ll);
         }
      }
      return original;
   }

   // utility to translate a ^keyword^ replacement token.
   // This will draw data from the configuration file, or from the
   // local runtime parameter set.
   //
   private String tokenLookup(String token)
   {
      String value = "";
      Parameters p = RuntimeParams.getParams();

      // check the runtime parameters
      //
      value = p.getValue(token, "");

      if (value.length() == 0)
         // not found, check the config file
         value = this.getConfig().getValue(token, "N/A");

      // SerialNumber alone falls back to "0000" instead of "N/A".
      if (token.equals("SerialNumber") && value.equals("N/A"))
         // default serial number when none is configured
         //
         value = "0000";

      return value;
   }

   /**
    * sending thread
    */
   private static class SMTPWorker extends Thread
   {
      protected boolean _terminate;

      protected boolean _sendingIsIdle;

      private final EMailFileSender sender;

      /**
       * create the worker for the given module
       */
      private SMTPWorker(EMailFileSender sender)
      {
         this.sender = sender;
         _terminate = false;
         _sendingIsIdle = true;
      }

      /**
       * the thread works here!
       */
      public void run()
      {
         boolean first = true;

         // wait for the system to be ready.
         //
         Misc.sleep(10 * 1000);
         while (_terminate == false)
         {
            // wait for wakeup
            //
            if (!first)
               waitForWakeup();
            first = false;

            if (sender.isDebugMask(1))
               UserMsg.debug("SMTPSender thread awake");

            // Built anew on every wakeup and reset for each file, so every file gets the full
            // retry budget.
            RetryMgr retryMgr = new RetryMgr(sender._nRetries, //
                  sender._initialRetryDelaySec, //
                  sender._maxRetryDelaySec, //
                  1);

            // scan the send queue
            //
            if (!sender.isEnabled() || _terminate == true)
            {
               Misc.sleep(1000);
               if (sender.isDebugMask(1))
                  UserMsg.debug("SMTPSender thread completed");
               continue;
            }

            while (sender._queue.nQueued() > 0 && _terminate == false && sender.isEnabled())
            {
               // get the item, if there is anything here
               //
               String item = sender._queue.peek();
               if (item == null)
                  // nothing readable yet, check the queue again
                  //
                  continue;

               if (sender._hostName == null)
               {
                  sender._queue.get();
                  continue;
               }

               String fileName = "";
               String msgBody = "";

               // extract the fileName and body
               //
               StringTokenizer stk = new StringTokenizer(item, "^");
               // Entries without '^' are just a file name. The tokenizer skips empty tokens, so
               // blank lines in the body are not kept.
               if (stk.countTokens() <= 1)
               {
                  fileName = item;
               }
               else
               {
                  fileName = stk.nextToken(); // first token
                  while (stk.hasMoreTokens())
                  {
                     msgBody += stk.nextToken();
                     msgBody += Misc.EOL;
                  }
               }

               // make sure the file exists
               //
               File f = new File(fileName);
               // Files deleted before sending are dropped silently.
               if (f.exists() == false)
               {
                  sender._queue.get();
                  continue;
               }
               
               // see how long the file has been around, perhaps give it time to stabilize
               //
               long n = RuntimeParams.getParams().getLong("AgeDelay", 0);
               // AgeDelay is in milliseconds since the last modification. Example: 5000 with a
               // file changed 3 s ago sleeps 2 s and re-examines the same head entry, holding back
               // the whole queue until the file is old enough.
               if (n > 0)
               {
                  File ff = new File(fileName);
                  if (ff.exists())
                  {
                     if (ff.lastModified() + n > System.currentTimeMillis())
                     {
                        Misc.sleep(2000);
                        continue;
                     }
                  }
               }

               // send-file loop - tries to send the file some number of times
               //
               if (sender.isDebugMask(2))
                  UserMsg.debug("SMTPSender sending: " + fileName);

               retryMgr.reset();
               int nServed = 0;
               while (_terminate == false && sender.isEnabled() && retryMgr.hasRetries())
               {
                  if (_terminate == false && sender.isEnabled())
                  {
                     // Cleared while a send is in progress so isReadyForShutdown waits for it.
                     _sendingIsIdle = false;
                     try
                     {
                        // send the file
                        //
                        if (sender.isDebugMask(4))
                           UserMsg.debug("SMTPSender begin send");

                        // if the user specified a file then send it to all users
                        // in the file else send only to the specified user
                        //
                        if (sender._toUser.contains("/") || sender._toUser.contains("\\"))
                        {
                           BufferedReader r = new BufferedReader(new FileReader(FileUtil.fixPath(sender._toUser)));
                           try
                           {
                              String addressLine = r.readLine();
                              int lineNo = 0;

                              while (addressLine != null)
                              {
                                 if(!addressLine.contains("@") || lineNo++ < nServed)
                                 {
                                    addressLine = r.readLine();
                                    continue;
                                 }
                                 sender._mailer.send(sender._fromUser, addressLine, sender._subject, "UID: " + sender._id + "\r\n" + msgBody,//
                                       fileName, null);
                                 nServed++;
                                 UserMsg.log(getName() + ": File (" + fileName + ") E-Mailed to " + addressLine);
                                 addressLine = r.readLine();
                              }
                           }
                           finally
                           {
                              r.close();
                           }
                        }
                        else       
                        {
                           sender._mailer.send(sender._fromUser, sender._toUser, sender._subject, "UID: " + sender._id + "\r\n" + msgBody,//
                                 fileName, null);
                           UserMsg.log(getName() + ": File (" + fileName + ") E-Mailed to " + sender._toUser);
                        }

                        // successful send so remove the item from the queue
                        sender._queue.get();
                        _sendingIsIdle = true;
                        break;
                     }
                     catch (IOException e)
                     {
                        if (sender.isDebugMask(4))
                           UserMsg.debug("SMTPSender failed send");
                        _sendingIsIdle = true;
                     }
                  }
               }

               // After the last failed attempt the entry is discarded and logged, so one bad file
               // cannot block the queue forever.
               if (retryMgr.isExhausted())
               {
                  sender._queue.get();
                  UserMsg.error("E-Mail retries exhausted for file: " + fileName);
               }
            }
            if (sender.isDebugMask(1))
               UserMsg.debug("SMTPSender thread completed");
         }
      }

      /**
       * function to stop the sender
       */
      public void stopSending()
      {
         _terminate = true;
         wakeup();
      }

      /**
       * true there is nothing in progress
       */
      public boolean isSendingIdle()
      {
         return _sendingIsIdle;
      }

      /**
       * threadsafe way to wakeup the thread to scan the send queue
       */
      public synchronized void wakeup()
      {
         notify();
      }

      /**
       * waits until someone awakens this thread to scan the send queue
       */
      private synchronized void waitForWakeup()
      {
         try
         {
            // Any notify or interrupt simply triggers another queue scan.
            if (!_terminate)
               wait();
         }
         catch (InterruptedException e)
         {
            // just a notification, we might not even need it
         }
      }
   }

   /**
    * return the category name
    */
   public String getCategory()
   {
      return "Telemetry";
   }

}// class
