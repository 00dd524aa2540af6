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
 * This class implements a simple GSM cell phone SMS messaging interface
 * Configuration parameters include:
 * ModemSetupCmd: string to check if modem is responding to commands
 * SetupCmd: string to tell modem to send an SMS message
 * ServiceCenterAddress (optional): phone number of an SMS service center ("00" or empty for none)
 * DestinationAddress (required): phone number to send message to
 * TextMode (optional): if true, send message in text mode, otherwise in PDU mode
 * Other (optional): message template to use for reasons that have no template of their own
 * Startup, EventStart, EventEnd, AltReport, Checkin (optional): message templates for these reasons,
 *      otherwise a blank message
 * CriticalMsgs (optional): if true, pass on critical messages
 */
public class SMSMessageSender extends RS232Com {
	// Message storage
	private byte[] _incoming = new byte[1024];
	// Static configuration settings
	private String _modemSetupCmd = null;
	private String _SetupCmd = null;
	private String _ServiceCenterAddress = null;
	private String _DestinationAddress = null;
	private boolean _logMsgs = false;
	private boolean _criticalMsgs = false;
	private boolean _textMode = false;
	private String  standardReasons[] = { 
			"Startup","EventStart","EventEnd","AltReport","Other","Checkin"
	};
	
	protected void onCreate() throws SMARTSException {
		_modemSetupCmd = getConfig().getValue("ModemSetupCmd", "");
		_SetupCmd = getConfig().getValue("SetupCmd", "");
		_ServiceCenterAddress = getConfig().getValue("ServiceCenterAddress", "");
		_DestinationAddress = getConfig().getValue("DestinationAddress", "");
		_logMsgs = getConfig().getBoolean("", false);
		_criticalMsgs = getConfig().getBoolean("CriticalMsgs", false);
		_textMode = getConfig().getBoolean("TextMode", false);
		setReadyForShutdown();
	}
	
	protected boolean onSessionUnavailable() {
		return true;
	}
	
	protected void threadLoopStartup() {
	    // Wait a minute, then queue a startup message
        Misc.sleep(60000L);
        Parameters msg = new Parameters();
        msg.setValue("", "2");
        msg.setValue("", "NOTIFY");
        msg.setValue("", "Startup");
        _inputQueue.addElement(doMsgFormat(msg));
	}
	
	/**
	 * This method builds an SMS message out of the parameter set supplied
	 * @param parameters has all params known to this runtime + params for this tx event
	 * @return the message bytes, empty if nothing is to be sent
	 */
	protected byte[] doMsgFormat(Parameters parameters) {
		// Check for special forms of Reason
		String reason = parameters.getValue("","");
		if (reason.length() == 0) {
			reason = "Other";
		}
		// Send message
		String msg = "";
		if (reason.length() != 0) {
			if(reason.equals("LogMsg")==true) {
				if(_logMsgs==true) {
					msg = parameters.getValue("","");
				}
				return msg.getBytes();
			}
			else if(reason.equals("CriticalMsg")==true) {
				if(_criticalMsgs==true) {
					msg = parameters.getValue("","");
				}
				return msg.getBytes();
			}
            // If no specific message defined, use "Other" unless the reason is a standard one
			msg = getConfig().getValue(reason);
			if (msg == null) {
				msg = getConfig().getValue("Other", "");
				for (int i=0; i<standardReasons.length; i++) {
				    if (reason.equalsIgnoreCase(standardReasons[i])) {
				        msg = ""; // will suppress empty SMS
				        break;
				    }
				}
			}
		}
		if (msg.length() != 0) {
			// Replace embedded ^Key^ tokens in message
			while ((msg.indexOf("^") >= 0)) {
				int n1 = msg.indexOf("^");
				int n2 = msg.indexOf("^", n1+1);
				if ((n2 <= 0)) {
					break;
				}
				String key = msg.substring(n1+1, n2);
				String s = "";
				if (n1 > 0) {
					s = msg.substring(0, n1);
				}
				s += tokenLookup(key,parameters);
				if ((n2+1 < msg.length())) {
					s += msg.substring(n2+1);
				}
				msg = s;
			}
		}
		return msg.getBytes();
	}
	
	/**
	 * This method sends an SMS message out of the local client to the
	 * destination specified in the config
	 * @param bMsg is the formatted message to send
	 */
	protected boolean doConversation(byte[] bMsg) {
		if (_DestinationAddress.length() == 0) {
			UserMsg.error(getName()+": No Destination Address.");
			return true;
		}
		if (bMsg.length == 0) {
			return true;
		}
		//
		String cmd = null;
		StringBuffer cmd_Msg = new StringBuffer(1024);
		String cmd_Address = null;
		String cmd_GetResponse = null;
		//
		try {
			// Clear modem until it responds ok - wait up to 5 attempts
			boolean ok = false;
			for (int i=0; i<5; i++) {
				cmd = _modemSetupCmd;
				byte[] b = cmd.getBytes();
				writeModemCommand(b, b.length);
				if (isDebugMask(2)) {
					UserMsg.debug(getName()+": "+cmd);
					ok = true;
					break;
				}
				// Wait up to 2 seconds for response
				if (replyContains("", 2000, _incoming)) {
					ok = true;
					break;
				}
			}
			if (!ok) {
				UserMsg.error(getName()+": Modem not ready.");
				return false;
			}
			if (isDebugMask(1)) {
				UserMsg.debug(getName()+": Modem ready, attempting message send.");
			}
			String strMsg = new String(bMsg);
			if (strMsg.length() > 160) {
				strMsg = strMsg.substring(0, 160);
			}
			if (!_textMode) {
				String SCA; // Service Center Address
				if ((_ServiceCenterAddress.equals("00") == true) || (_ServiceCenterAddress.length() == 0)) {
					SCA = "00";
				} else {
					SCA = formatAddress(_ServiceCenterAddress,"91",0);
				}
				// Build message as hex characters
				cmd_Msg.append("01"); // format as the tail end of submit message packet
				cmd_Msg.append(toHex(messageReference, 2)); // reference number
			    messageReference = (messageReference + 1) & 0xFF; // keep it a byte
				cmd_Msg.append(formatAddress(_DestinationAddress,"81",1)); // type of address "81"
				cmd_Msg.append("00"); // PID (protocol id)
				cmd_Msg.append("00"); // DCS (data coding scheme)
				String encStr = sevenBitEncode(strMsg);
				cmd_Msg.append(toHex(strMsg.length(), 2)); // msg len in chars
				cmd_Msg.append(encStr); // msg itself
				cmd_Address = "";
				cmd_Address += (cmd_Msg.length() / 2); // len of cmd_Msg not counting octets of SCA address
				cmd_GetResponse = SCA + cmd_Msg.toString() + ""; // SCA + PDU
			} else {
				cmd_Address = "";
				cmd_Address += _DestinationAddress; // Phone number
				cmd_Address += '"';
				cmd_GetResponse = strMsg + ""; // message itself
			}
			// Send the SMS setup command
			cmd = _SetupCmd;
			byte[] tmp = cmd.getBytes();
			writeRS232wNL(tmp, tmp.length);
			if (isDebugMask(2)) {
				UserMsg.debug(getName()+": "+cmd);
			}
			replyContains("SSS", 1000, _incoming);
			// Send the cmd_Address item
			cmd = cmd_Address;
			tmp = cmd.getBytes();
			writeRS232wNL(tmp, tmp.length);
			if (isDebugMask(2)) {
				UserMsg.debug(getName()+": "+cmd);
			}
			if (replyContains(">", 3000, _incoming)==true || (isDebugMask(2)==true)) {
				if (isDebugMask(1)) {
					UserMsg.debug(getName()+": Got message request.");
				}
				// Send the message itself
				replyContains("SSS", 100, _incoming);
				tmp = cmd_GetResponse.getBytes();
				writeRS232wNL(tmp, tmp.length);
				if (isDebugMask(2)) {
					UserMsg.debug(getName()+": "+cmd_GetResponse);
				}
				// Wait up to 60 seconds for a response
				int wait = 60000;
				if (isDebugMask(2)) {
					wait = 1000;
				}
				if (replyContains("", wait, _incoming)==false && (isDebugMask(2)==false)) {
					if (isDebugMask(1)) {
						UserMsg.debug(getName()+": Message accepted.");
					}
					return false;
				}
				if (isDebugMask(1)) {
					UserMsg.debug(getName()+": Got message OK.");
				}
                replyContains("SSS", 100, _incoming);
                // Publish a notice that the message was sent
                SMARTSData msg = new SMARTSData("I sent the message");
                publishOutput(msg);
                // Log this as well
                UserMsg.log(getName()+": SMS message sent.");
                return true;
			}
		} catch (IOException ex) {
			UserMsg.error(ex);
		}
		if (isDebugMask(1)) {
			UserMsg.debug(getName()+": Message could not be sent.");
		}
		return false;
	}
	
	public String sevenBitEncode( String s ) {
		if (s == null) {
			return s;
		}
		StringBuffer ss = new StringBuffer(s);
		StringBuffer dest = new StringBuffer(320);
		int out = 0, bits = 0, value0 = 0, value1 = 0;
		for( int i = 0 ; i<ss.length() || bits>=8 ; ) {
			if ( i<ss.length() ) {
				char c = ss.charAt(i++);
				// A character outside ISO 8859-1 has no GSM code: it is sent as '?'
				value0 = c < isoToGsmMap.length ? isoToGsmMap[c] : isoToGsmMap['?'];
				// keep only the 7 bits
				value0 = (~128)&value0;
				out += value0 << bits;
				bits += 7;
			}
			while ( bits>=8 ) {
				dest.append(toHexString((char) (out&255)));
				out >>>= 8;
				bits-=8;
			}
		}
		if ( bits>0 ) {
			dest.append(toHexString((char) out));
		}
		return dest.toString();
	}
	
	private static char[] hexDigits = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	public String toHexString( int n ) {
		char[] c = new char[2];
		n = n&255;
		c[0] =  hexDigits[ n / 16 ];
		c[1] =  hexDigits[ n % 16 ];
		return new String(c);
	}
	
	private String formatAddress(String toa, String ton, int dst) {
		int tLen;
		int i;
		StringBuffer toaStr = new StringBuffer(1024);
		StringBuffer sb = new StringBuffer(1024);
		tLen = toa.length();
		toaStr.append(toa);
		if ((tLen & 1) == 1) {
			toaStr.append("");
			tLen++;
		}
		if (dst == 0) {
			sb.append(toHex(tLen / 2 + 1, 2));
		} else {
			sb.append(toHex(toa.length(), 2));
		}
		sb.append(ton);
		// Swap the digits of each pair
		for (i = 0; i < tLen; i += 2) {
			sb.append(toaStr.charAt(i+1));
			sb.append(toaStr.charAt(i));
		}
		return sb.toString();
	}
	
	private String formatMessage(String message) {
		StringBuffer sb = new StringBuffer(1024);
		int msgLen = message.length();
		sb.append(toHex(msgLen,2));
		for (int i = 0; i < msgLen; i++) {
			sb.append(toHex(message.charAt(i),2));
		}
		return sb.toString();
	}
	
	/**
	 * Convert integer to hex string with padding to total width
	 * @param i value to convert
	 * @param totalSize number of hex digits to return
	 * @return the hex string
	 */
	private String toHex(int i,int totalSize) {
		String is = Integer.toHexString(i).toUpperCase();
		while (is.length() < totalSize) {
			is = "0" + is;
		}
		// Keep only the last "totalSize" digits
		return is.substring(is.length()-totalSize);
	}
	
	/**
	 * Token lookup within message, can use config and runtime parameters
	 * @param token
	 * @param parameters event specific parameters
	 * @return the token value
	 */
	private String tokenLookup(String token,Parameters parameters) {
		String val = "";
		val = RuntimeParams.getParams().getValue(token,"");
		if (val.length() == 0) {
			val = parameters.getValue(token,"");
		}
		if (val.length() == 0) {
			val = getConfig().getValue(token,"");
		}
		// Check some syntax-specific checks
		if (token.equals("SerialNumber")) {
			if (val.equals("")) {
				// Default serial number
				val = "0000";
			}
		}
		return val;
	}
	
	private static char[] gsmToIsoMap={};
	private static char[] gsmToIsoExtMap={};
	private static char[] isoToGsmMap={};
	private static int messageReference = 0;
	private static char[] isoToGsmExtMap={};
	
	static {
		// Construct arrays to map all values up to 255
		SMSMessageSender.gsmToIsoMap=new char[256];
		SMSMessageSender.gsmToIsoExtMap=new char[256];
		SMSMessageSender.isoToGsmMap=new char[256];
		SMSMessageSender.isoToGsmExtMap=new char[256];
		// Pre-load all values with their unicode value
		for (char i=0;i<256;i++) {
			SMSMessageSender.gsmToIsoMap[i]=i;
			SMSMessageSender.gsmToIsoExtMap[i]=i;
			SMSMessageSender.isoToGsmMap[i]=i;
		}
		// Now do special mappings
		char[] cStr={};
		int size  = cStr.length;
		for (int i=0;i+1<size;i+=2) {
			SMSMessageSender.gsmToIsoMap[cStr[i]]=cStr[i+1];
			SMSMessageSender.isoToGsmMap[cStr[i+1]]=cStr[i];
		}
		cStr=new char[]{};
		size  = cStr.length;
		for (int i=0;i+1<size;i+=2) {
			SMSMessageSender.gsmToIsoExtMap[cStr[i]]=cStr[i+1];
		}
	}
	
}
