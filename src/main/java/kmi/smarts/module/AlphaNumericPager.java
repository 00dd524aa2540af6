package kmi.smarts.module;

import java.io.IOException;

import kmi.smarts.lib.RS232Com;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Sends pages to an alphanumeric pager via a dialup modem controlled by AT commands.
 * <p>
 * Message texts are read from the config under the notification reason (Argv1) and may
 * contain ^Token^ fields, which are filled from the runtime parameters, the notification
 * parameters or the config, in that order.
 **/
public class AlphaNumericPager extends RS232Com
    {
    /**
     * Every replyContains call fills this buffer, so after each wait it holds the latest modem
     * reply. The CONNECT reply is read back from it before the next wait overwrites it.
     */
    private byte []
        _incoming = new byte[1024];
    private String 
        _modemSetupCmd = null,
        _modemDialCmd = null,
        _modemHangupCmd = null,
        _phNumber = null,
        _pagerID = null;
    private int
        _connectWait;
    private boolean
        _logMsgs = false,
        _criticalMsgs = false;
    /**
     * Reasons with no message text of their own send no page. Any other unknown reason uses the
     * "Other" text instead.
     */
    private String
        standardReasons[] =
            {
            "Startup",
            "EventStart",
            "EventEnd",
            "AltReport",
            "Other",
            "Checkin"
            };


    /**
     * Called by base class constructor to configure this module.
     */
    protected void onCreate ( ) throws SMARTSException
        {
        _modemSetupCmd = getConfig().getValue("ModemSetupCmd", "AT&FE0&C1S0=1&W");
        _modemDialCmd = getConfig().getValue("ModemDialCmd", "ATDT");
        _modemHangupCmd = getConfig().getValue("ModemHangupCmd", "ATH0");
        _phNumber = getConfig().getValue("PhoneNumber", "");
        _pagerID = getConfig().getValue("PagerID", "");
        // ConnectWait is in seconds and is multiplied by 1000 for the CONNECT wait, so the default
        // 30 gives 30000 ms.
        _connectWait = getConfig().getInt("ConnectWait", 30);
        _logMsgs = getConfig().getBoolean("LogMsgs",false);
        _criticalMsgs = getConfig().getBoolean("CriticalMsgs",false);
        setReadyForShutdown ( );
        }
    /**
     * Called when there is no connection to the equipment.
     **/
    protected boolean onSessionUnavailable()
        {
        return(true);
        }
    /**
     * Called when module starts up by base class thread mainline.<BR>
     * Waits 60 seconds and then inserts a startup message into the input queue.
     */
    protected void threadLoopStartup ( )
        {
        // The startup notice goes through doMsgFormat like any arriving notification, so its text
        // and ^Token^ fields come from the "Startup" config entry.
        Misc.sleep(60000L);//wait 60 seconds before queueing the startup message
        Parameters p = new Parameters();
        p.setValue("Argc","2");
        p.setValue("Argv0","NOTIFY");
        p.setValue("Argv1","Startup");
        _inputQueue.addElement(doMsgFormat(p));
        }
    /**
     * Builds the message text for a notification.
     * @return the assembled string
     **/
    protected byte [] doMsgFormat(Parameters dataLine)
        {
        String keywd = "", strValue;

        keywd = dataLine.getValue("Argv1","");
        if ( keywd.length() == 0 )//Argv1 holds event Id
            keywd = "Other";//reason is unclassified

        String strMsg = "";
        strValue = "";

        if ( keywd.length() != 0 )
            {
            // LogMsg and CriticalMsg send Argv2 verbatim only when their flag is set. Otherwise
            // they return an empty array, which doConversation skips without dialling.
            if ( keywd.equals("LogMsg") )
                {
                 if (_logMsgs)
                    strValue = dataLine.getValue("Argv2","");
                return(strValue.getBytes());//return the string now without further argument substitution
                }
            else if ( keywd.equals("CriticalMsg") )
                {
                 if (_criticalMsgs)
                    strValue = dataLine.getValue("Argv2","");
                return(strValue.getBytes());//return the string now without further argument substitution
                }
            // A null result means the config has no text for this reason.
            strMsg = getConfig().getValue(keywd);
            if ( strMsg == null )
                {
                strMsg = getConfig().getValue("Other","");
                // A standard reason without configured text yields an empty message, so no page is
                // sent.
                for ( int i = 0; i < standardReasons.length; i++ )
                    if ( keywd.equalsIgnoreCase(standardReasons[i]) )
                        {
                        strMsg = "";//won't print anything for normal events
                        break;
                        }
                }
            }

        if ( strMsg.length() != 0 )
            {
            // Each pass replaces the leftmost ^KEY^ and rescans from the start, so a ^ inside a
            // substituted value is parsed as a delimiter too. For example, "At ^Site^ ch ^Ch^"
            // takes two passes. "^^" looks up an empty key.
            for ( ;; )//substitute all occurrences of keywords ^XX^
                {
                 //find first delimiter
                int i = strMsg.indexOf("^" ),//field start
                    k = -1;
                // The loop ends when fewer than two ^ remain; an unpaired ^ stays in the text as
                // is.
                if ( i < 0 || (k = strMsg.indexOf("^" ,i + 1)) <= 0 )
                    break;//no first delimiter found in whole string or no second delimiter found; all done

                 //replace keyword
                keywd = strMsg.substring(i+1,k);//e.g., KEY for ^KEY^
                String temp = "";
                if ( i > 0 ) temp = strMsg.substring(0,i);//pick up first half of the string
                temp += tokenLookup(keywd,dataLine);//add replacement string
                if ( k + 1 < strMsg.length() ) temp += strMsg.substring(k+1);//if there anything else left, add it
                strMsg = temp;
                }
            }
        // Converted with the platform default charset.
        return(strMsg.getBytes());
        }
    /**
     * Dials the paging service and sends one message.
     *
     * @return true if operation may continue, false if not
     **/
    protected boolean doConversation(byte [] aInput)
        {
        // This is set only when the setup command is answered with OK. The finally block hangs up
        // only in that case.
        boolean modemOK = false;
        boolean response;
        String dialCmd;

         // make sure we have a number to call
        if (_phNumber.length() == 0)
            {
            UserMsg.error(getName()+": No phone number to dial.");
            return(true);
            }

        // check whether any data to send
        if (aInput.length == 0)
            return(true);

        dialCmd = _modemDialCmd + _phNumber;

        try
            {

            //tell the modem to warm up so we can do dialout
            for (int i = 0; i < 5; i++)
                {
                byte b[] = _modemSetupCmd.getBytes();
                writeModemCommand(b, b.length);
                if(replyContains("OK", 2000, _incoming) == true)
                    {
                    modemOK = true;
                    break;
                    }
                }
            if (modemOK == false)
                {
                UserMsg.error(getName()+": Modem not ready.");
                return(false);
                }

            if(isDebugMask(1)) UserMsg.debug(getName()+": Modem ready, attempting dialout.");


            //tell the modem to hang up in case it is already connected
            byte b[] = _modemHangupCmd.getBytes();
            writeModemCommand(b, b.length);

            Misc.sleep(2000L);

            //tell the modem to dial out
            b = dialCmd.getBytes();
            writeModemCommand(b, b.length);

            //get a CONNECT reply
            response = replyContains("CONNECT", _connectWait * 1000, _incoming);

            if (response)
                {
                if(isDebugMask(1)) UserMsg.debug(getName()+": Modem connected.");
                // check in the remote response to see if we are connected with the ID text already
                String strResp = new String(_incoming);
                if (strResp.toUpperCase().indexOf("ID=") >= 0)
                    {
                    if(isDebugMask(1)) UserMsg.debug(getName()+": Got ID request with connect.");
                    }
                else
                    {
                    // wait for the request from the remote system to send our message
                    response = replyContains("ID=", 10000, _incoming);
                    if (response)
                        {
                        if(isDebugMask(1)) UserMsg.debug(getName()+": Got ID request.");
                        }
                    else
                        {
                        UserMsg.error(getName()+": Unable to get ID");
                        return(false);
                        }
                    }

                //wait a little for SSS to disappear
                replyContains("SSS", 1000, _incoming);

                // send the M character to get to next prompt
                b = "M".getBytes();
                writeModemCommand(b, b.length);

                // wait for the request from the remote system to send our paging ID
                response = replyContains("PAGER ID", 10000, _incoming);
                if (response)
                    {
                    if(isDebugMask(1)) UserMsg.debug(getName()+": Got Service ID request.");
                    }
                else
                    {
                    UserMsg.error(getName()+": Unable to get Service ID");
                    return(false);
                    }

                //wait a little for SSS to disappear
                replyContains("SSS", 1000, _incoming);

                // send our pager ID
                b = _pagerID.getBytes();
                writeModemCommand(b, b.length);

                // wait for the alpha numeric message request prompt
                response = replyContains("ENTER ", 2000, _incoming);
                if (response)
                    {
                    if(isDebugMask(1)) UserMsg.debug(getName()+": Got message request.");
                    }
                else
                    {
                    UserMsg.error(getName()+": Unable to get message request");
                    return(false);
                    }

                //wait a little for SSS to disappear
                replyContains("SSS", 1000, _incoming);

                // send out the alpha numeric message
                b = aInput;
                writeModemCommand(b, b.length);

                // wait for the message OK query
                response = replyContains("MORE PAGES?", 10000, _incoming);
                if (response)
                    {
                    if(isDebugMask(1)) UserMsg.debug(getName()+": Got message OK.");
                    }
                else
                    {
                    UserMsg.error(getName()+": Unable to get message OK");
                    return(false);
                    }

                // send N response to the message OK query
                b = "N".getBytes();
                writeModemCommand(b, b.length);

                //wait a little for SSS to disappear
                replyContains("SSS", 1000, _incoming);

                //fake publish some data
                String str = "I sent the page";
                // Publishes a fixed text after each sent page.
                publishOutput(new SMARTSData(str));

                UserMsg.log(getName()+": Pager message sent.");
                }
            else
                {
                UserMsg.warning(getName()+": Unable to connect to "+_phNumber);
                return(false);
                }

            }
        catch(IOException ioe)
            {
            UserMsg.error(ioe);
            return(false);
            }
        finally
            {
            // This also runs on the early false returns. The hangup command is sent twice, with up
            // to 2 s between.
            if (modemOK == true)
                {
                if(isDebugMask(1)) UserMsg.debug(getName()+": Hanging up.");

                //tell the modem to hang up
                byte b[] = _modemHangupCmd.getBytes();
                try
                    {
                    writeModemCommand(b, b.length);
                    waitForReply(2000);
                    writeModemCommand(b, b.length);
                    }
                catch(IOException ioe)
                    {
                    UserMsg.error(ioe);
                    }


                }
            }

        return(true);
        }
    /**
     * Gets the value of a keyword for filling in a message.
     * Runtime parameters are tried first, then the notification parameters, then the config.
     *
     * @return the value, or "N/A" if the keyword is undefined
     **/
    private String tokenLookup(String key, Parameters dataLine)
        {
        // An empty string counts as undefined at each step, so the lookup falls through to the
        // next source.
        String strValue = "";

        strValue = RuntimeParams.getParams().getValue(key,"");
        //if not in runtime parameters, then try in arrival parameters
        if (strValue.length() == 0 )
            strValue = dataLine.getValue(key,"");
        if (strValue.length() == 0 )
            strValue = getConfig().getValue(key,"N/A");//keyword N/A for 'not available'

        // SerialNumber gets "0000" rather than "N/A" when it is found nowhere.
        if (key.equals("SerialNumber") && strValue.equals("N/A"))
            strValue = "0000";

        return(strValue);
        }
    }
