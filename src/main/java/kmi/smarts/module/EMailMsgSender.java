package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.jsupport.JSupport;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SMTPMIMEEMailer;
import kmi.tools.UserMsg;

/**
 * Sends e-mail messages with formatted body text based on configurable message reasons.  
 *
 * <b style="color: red;">It is strongly advised that you verify all projects using this module prior to deployment to ensure that spurious or unwanted e-mails will not be transmitted.</b>
 * 
 * <p>E-mail messages are sent via SMTP to the configured <code>MailHost</code> and <code>Port</code>.
 * SMTP authentication details may be given in the <code>Password</code> parameter as
 * <code>user:password</code>.</p>
 * 
 * <p>A <em>NOTIFY</em> broadcast gives the message reason in <b>Argv1</b>. The message body is the
 * configuration value named by the reason; for an unknown, non-standard reason the <code>Other</code>
 * value is used. A value beginning with <code>@</code> names a file from which the body is read.
 * <code>^key^</code> tokens in the body are replaced from the runtime parameters, the broadcast
 * parameters or the configuration, in that order.</p>
 * 
 * <p>The <code>LogMsg</code> and <code>CriticalMsg</code> reasons send <b>Argv2</b> as the body when
 * enabled by the <code>LogMsgs</code> and <code>CriticalMsgs</code> parameters respectively.</p>
 * 
 * <p>If <code>ToUser</code> contains a path separator it names a file listing the recipients, one
 * address per line.</p>
 *
 * @category Telemetry
 *
 */
public class EMailMsgSender extends SMARTSModule
{
    private String _hostName = "";
	private String _clientName = "";
    private String _fromUser = "";
    private String _toUser = "";
    private String _subject = "";
    private Worker _worker = new Worker(this);
    private Vector _inputQueue = new Vector();
    private Object _wakeupSync = new Object();
    private int _retryCount = 0;
    private int _retryDelayMS = 0;
    private int _maxDelayMS = 0;
    private String _id = "";
    private int _smtpPort = 25;
    private boolean _logMsgs = false;
    private boolean _criticalMsgs = false;
    private String _authentication;
    private SMTPMIMEEMailer _mailer = null;
    private byte[] _servedMsg = null; // message whose first _nServed recipients have it
    private int _nServed = 0;

    private String[] standardReasons =
    {
    	"Startup",
    	"EventStart",
    	"EventEnd",
    	"AltReport",
    	"Other",
    	"Checkin"
    };
    
	static boolean _mailSocketInUse = false;

	protected void onInit()
    {
    	super.onInit();

    	_retryCount = getConfig().getInt("RetryCount", 10);
    	// Seconds are converted to milliseconds for Misc.sleep.
    	_retryDelayMS = 1000 * getConfig().getInt("RetryDelaySec", 10);
    	_maxDelayMS   = 1000 * getConfig().getInt("MaxDelaySec", 4 * 60 * 60);
    	_hostName = getConfig().getValue("MailHost", "");
    	_clientName = getConfig().getValue("MailClient", "");
    	_fromUser = getConfig().getValue("FromUser", "");
    	_toUser   = getConfig().getValue("ToUser", "");
    	_subject  = getConfig().getValue("Subject", "Message from RockHound");
    	_logMsgs  = getConfig().getBoolean("LogMsgs", false);
    	_criticalMsgs = getConfig().getBoolean("CriticalMsgs", false);
    	_authentication = getConfig().getValue("Password");
    	_smtpPort = getConfig().getInt("Port", 25);
    	
    	// The relay setting overrides the configured host, sender, port and login.
    	if(getConfig().getBoolean("UseKMIRelay", false))
    	{
    		_hostName = "mailrelay.example";
    		_fromUser = "noreply@mailrelay.example";
    		_smtpPort = 9925;
    		_authentication = "RELAY_USER:RELAY_PASSWORD";
    	}
    	
    	String user = null;
    	String password = null;
    	if(_authentication != null)
    	{
    		StringTokenizer tokens = new StringTokenizer(_authentication, ":");
    		// Exactly two non-empty parts are needed. Otherwise user and password stay null and
    		// the mailer is built without authentication.
    		if(tokens.countTokens() == 2)
    		{
    			user = tokens.nextToken();
    			password = tokens.nextToken();
    		}
    	}
    	
    	if(_fromUser.length() == 0)
    	{
    		// With no FromUser, the sender becomes SMARTSId@Domain, or just SMARTSId when Domain
    		// is empty.
    		_fromUser = getHardwareConfig().getValue("SMARTSId","Unk");
    		String dom = getHardwareConfig().getValue("Domain","");
    		if(dom.length() != 0)
    		{
    			_fromUser = _fromUser + "@" + dom;
    		}
    	}
    	
    	// In registration hack mode, or on a non-Windows host, use the
    	//  MAC address of interface 0
    	boolean getZeroIfce = getPersistentConfig().getBoolean("RegistrationHack", false);
    	// Hosts other than Windows always use interface 0.
    	if(!Misc.isWindows()) getZeroIfce = true;
		String id = "[" + JSupport.getMACAddr(getZeroIfce).toLowerCase() + "]";
		// This id is sent as the first body line of every message, after "UID: ".
		_id = id + " " + getHardwareConfig().getValue("SMARTSId", "Unk");
		
    	// The mailer is built once here, so later changes to host or port are not picked up.
    	_mailer = new SMTPMIMEEMailer(_hostName, "" + _smtpPort, user, password);
    	
    	_worker.setName(getName());
        // Anything queued before init is discarded.
        _inputQueue.removeAllElements();
    }
    
    protected void onCreate() throws SMARTSException
    {
		setReadyForShutdown();
    }

    protected final void onArrival(String sourceName, SMARTSData arrivedData)
    {
        // unused
    }

    /**
     * Handle broadcast messages.  Accepts a single <b>arg0</b>
     * parameter of <em>NOTIFY</em>. The reason for the notification
     * is given in the <b>arg1</b> parameter.
     * 
     * @see kmi.smarts.lib.SMARTSModule#onBroadcast(kmi.tools.Parameters)
     */
    protected void onBroadcast(Parameters oMsg)
    {
        String arg0 = oMsg.getValue("Argv0", "none");

        if(arg0.equalsIgnoreCase("NOTIFY"))
        {
        	byte[] msg = doMsgFormat(oMsg);
            
            // An empty body, such as a disabled LogMsg, is never queued.
            if(msg.length == 0) return;
            
            _inputQueue.addElement(msg);
        	_worker.wakeup();
        }
    }
    
    /**
     * Override this if you need to fully re-build the message stream.
     * 
     * @param oMsg The Parameters object received within the broadcast.
     * @return The stream to be sent via e-mail to the recipient
     */
    public byte[] doMsgFormat(Parameters oMsg)
    {
    	String str = "";
        String reason = oMsg.getValue("Argv1", "");
        if(reason.length() == 0) reason = "Other";
        
    	String msg = "";
    	if(reason.length() != 0)
    	{
    		if(reason.equals("LogMsg"))
    		{
    			// When LogMsgs is false the body is empty and nothing is sent.
    			if(_logMsgs) msg = oMsg.getValue("Argv2", "");
    			
                return msg.getBytes();
    		}
    		else if(reason.equals("CriticalMsg"))
    		{
    			// When CriticalMsgs is false the body is empty and nothing is sent.
    			if(_criticalMsgs) msg = oMsg.getValue("Argv2", "");
    			
                return msg.getBytes();
    		}
    		
    		msg = getConfig().getValue(reason);
        	// A reason with no configured value falls back to Other. A standard reason (matched
        	// ignoring case) with no value gives an empty body instead, so nothing is queued.
        	if(msg == null)
        	{
        		msg = getConfig().getValue("Other", "");
        		for(int i = 0; i < standardReasons.length; ++i)
				{
            		if(reason.equalsIgnoreCase(standardReasons[i]))
            		{
            			msg = "";
            			break;
            		}
				}
        	}
    	}
    	if(msg.length() != 0)
    	{
    		if(msg.startsWith("@"))
			{
    			BufferedReader in = null;
				try
				{
					in = new BufferedReader(new FileReader(msg.substring(1)));
					
					str = "";
					while(true)
					{
						String line = in.readLine();						
						if(line == null) break;
						str += line;
						// Each line read from the file ends with Misc.EOL.
						str += Misc.EOL;
					}
					msg = str;
					try { in.close(); } catch(IOException e) { }
				}
				catch(IOException e)
				{
					// The body becomes the file reference plus " - unreadable" and is still sent.
					msg += " - unreadable";
					if(in != null) try { in.close(); } catch(IOException e2) { }
				}	
			}
            StringBuffer buf = new StringBuffer(msg.length()+100);
            
            // Replace each ^key^ token with its looked-up value
            while(true)
            {
                // Scanning restarts from the start after each replacement, so a looked-up value
                // that contains ^ is itself treated as a token. An unpaired ^ stops replacement
                // and is left in the text. For example, "Hi ^Name^!" becomes "Hi Bob!" when Name
                // is Bob.
                int i = msg.indexOf("^");
                if(i < 0) break;
                int j = msg.indexOf("^", i+1);
                if(j <= 0) break;
                String key = msg.substring(i+1,j);
                buf.setLength(0);
                if(i > 0) buf.append(msg.substring(0,i));
                buf.append(tokenLookup(key, oMsg));
                if(j + 1 < msg.length()) buf.append(msg.substring(j+1));
                msg = buf.toString();
            }			
    	}
    	
        return msg.getBytes();
    }

    /**
     * Override this if you need to talk to an SMTP server in some way other than
     * as a client process.
     * 
     * @return <i>true</i> if the message is finished with, <i>false</i> if
     * sending failed and should be retried
     */
    public boolean doConversation(byte[] message)
    {
    	// Missing settings return true, so the message is dropped at once rather than retried.
    	if(_hostName.length() == 0)
    	{
    		UserMsg.error(getName() + ": No specified mail host.");
    		return true;
    	}
    	if(_fromUser.length() == 0)
    	{
    		UserMsg.error(getName() + ": No specified FROM user.");
    		return true;
    	}
    	if(_toUser.length() == 0)
    	{
    		UserMsg.error(getName() + ": No specified TO user.");
    		return true;
    	}
    	if(message.length == 0) return true;
        try 
        {
        	// A path separator means ToUser is a recipient file. Lines without @ are skipped.
        	if(_toUser.contains("/") || _toUser.contains("\\"))
        	{                
                BufferedReader reader = new BufferedReader(new FileReader(FileUtil.fixPath(_toUser)));
                
                try
                {
                String users = reader.readLine();
                // A retry of the same message skips the addresses already served.
                if(message != _servedMsg) { _servedMsg = message; _nServed = 0; }
                int lineNo = 0;
                
                while(users != null)
                {
                	if(users.contains("@") && lineNo++ >= _nServed)
                	{
                		UserMsg.info("sending file to: " + users);
                		_mailer.send(_fromUser, users, _subject, "UID: " + _id + "\r\n" + new String(message),null, null);
                		_nServed++;
                		UserMsg.log(getName() + ": Message E-Mailed to " + users);
                		
                	}
                	users = reader.readLine();
                }
                }
                finally
                {
                	try { reader.close(); } catch(IOException e) { }
                }
              }
        	else
        	{
	       		_mailer.send(_fromUser, _toUser, _subject, "UID: " + _id + "\r\n" + new String(message),null, null);
	    		UserMsg.log(getName() + ": Message E-Mailed to " + _toUser);
        	}
	    		
    		publishOutput(new SMARTSData("I sent the e-mail"));
            return true;
        } 
        catch (IOException se) 
        {
            // Returning false makes the worker retry this message with backoff.
            UserMsg.error(getName() + ": " + se);
            return false;
        } 
    }
    
    private String tokenLookup(String key, Parameters oMsg)
    {
        String strValue = "";
        
        
		// Runtime parameters take priority, then broadcast parameters, then configuration. An
		// empty value counts as absent, and an unresolved key gives N/A.
		strValue = RuntimeParams.getParams().getValue(key, "");
        if(strValue.length() == 0)
        {
			strValue = oMsg.getValue(key, "");
        }

        if(strValue.length() == 0)
        {
        	strValue = getConfig().getValue(key, "N/A");
        }
        
        // A missing SerialNumber is sent as 0000 instead of N/A.
        if(key.equals("SerialNumber") && strValue.equals("N/A"))
        {
        	strValue = "0000";
        }
        
        return strValue;
    }

    /**
     * Executed by the EMailMsgSender Worker thread when it cannot
     * allocate the E-Mail 'socket'.  Either tries again or drops 
     * the message.
     * 
     * @return <i>true</i> to keep waiting for an opportunity to 
     * send it, <i>false</i> to drop the message and remove it from
     * the queue.
     */
    public boolean onSessionUnavailable()
    {
    	// Default keeps waiting, polling every 10 seconds.
    	return true;
    }
    
    /**
     * Executed by the EMailMsgSender Worker thread when the retries
     * for a message have been exhausted.
     *
     */
    public void onGivingUp(byte[] message)
    {
        UserMsg.error(getName() + ": Retries exhausted, giving up on conversation.");
    }
	

    /**
     * Returns the category of this module, <em>Telemetry</em>.
     * @return the string "Telemetry".
     */
    public String getCategory()
    {
    	return "Telemetry";
    }
        
    private static class Worker extends Thread
    {
        private final EMailMsgSender owner; 

    	public Worker(EMailMsgSender owner)
    	{
    		this.owner = owner;
    		// The thread starts when the field is initialised, before onInit. mainLoop first
    		// sleeps a minute.
    		start();
    	}
        
        public void run()
        {
            mainLoop();
        }
        
        public void wakeup()
        {
        	synchronized(owner._wakeupSync)
        	{
        		owner._wakeupSync.notify();
        	}
        }
        
        private synchronized boolean beginMailSession()
        {
        	// The flag is static, so it is shared by every EMailMsgSender instance.
        	synchronized(EMailMsgSender.class)
        	{
        	if(EMailMsgSender._mailSocketInUse) return false;
        	
        	EMailMsgSender._mailSocketInUse = true;
        	return true;
        	}
        }
        
        private synchronized void endMailSession()
        {
        	synchronized(EMailMsgSender.class)
        	{
        		EMailMsgSender._mailSocketInUse = false;
        	}
        }
        
        private void mainLoop()
        {
        	// Delay for the first minute
        	Misc.sleep(60000);
        	
            // Insert a Startup notify msg into the queue
        	Parameters params = new Parameters();
        	params.setValue("Argc","2");
        	params.setValue("Argv0", "NOTIFY");
        	params.setValue("Argv1", "Startup");
        	// If no Startup value is configured, this queues an empty body. doConversation returns
        	// true for empty bodies, so the body is removed without sending.
        	owner._inputQueue.addElement(owner.doMsgFormat(params));
			
        	// This outer loop sleeps until it has some input to process
            while(true)
            {
            	if(owner.isQuit()) return;
            	
            	// Sleeps until onBroadcast calls wakeup.
            	if(owner._inputQueue.size() < 1)
            	{
            		waitForWakeup();
            		continue;
            	}
            	            	
            	// The inner loop tries to process 1 input until it
            	// gets through, exhausts the available retries so it gives up,
            	// or receives a quit command
            	if(owner.isQuit()) return;
            	int retry = owner._retryCount;
            	int delay = owner._retryDelayMS;
            	while(true)
            	{
            		if(owner.isQuit()) return;
            		
            		if(attemptConversation()) break;
            		
            		// With RetryCount 10 the message is dropped after 11 failed attempts. The head
            		// of the queue is removed before onGivingUp is called.
            		if(--retry < 0)
            		{
            			byte[] msg = (byte[]) owner._inputQueue.elementAt(0);
            			owner._inputQueue.removeElementAt(0);
            			owner.onGivingUp(msg);
            			break;
            		}
            		
            		Misc.sleep(delay);
            		delay *= 2;
            		// Delay doubles after each failed attempt and resets to RetryDelaySec once it
            		// passes MaxDelaySec. With the defaults the sleeps run 10 s, 20 s, 40 s and so
            		// on up to 5120 s.
            		if(delay > owner._maxDelayMS) delay = owner._retryDelayMS;
            	}
            }
        }
        
        private boolean attemptConversation()
        {
        	while(!owner.isQuit() && !beginMailSession())
        	{
        		if(!owner.onSessionUnavailable())
        		{
                    // Returning true makes the caller treat the message as finished, so onGivingUp
                    // is not called.
                    owner._inputQueue.removeElementAt(0);
        			return true;
        		}
        		
        		// sleep for 10 sec before trying again
        		Misc.sleep(10000);
        	}
        	
        	// On quit the message stays queued and the session flag stays unchanged.
        	if(owner.isQuit()) return false;
        	
        	byte[] msg = (byte[]) owner._inputQueue.elementAt(0);
            boolean success = owner.doConversation(msg);
            
            // Sleep for 1 sec before ending the session.
            Misc.sleep(1000);
            
            endMailSession();

            // The message is removed only on success, so failed attempts keep it at the head of
            // the queue for the retry loop.
            if(success) owner._inputQueue.removeElementAt(0);
            return success;
        }
        
        private void waitForWakeup()
        {
            // Only want to execute if the inputqueue is empty
            try
            {
            	synchronized(owner._wakeupSync)
            	{
            		if(owner._inputQueue.size() < 1) owner._wakeupSync.wait();
            	}
            }
            catch(Exception e)
            {
                UserMsg.error(getName() + ": " + e);
            }
        }
    }
}
