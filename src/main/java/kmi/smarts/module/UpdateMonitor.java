package kmi.smarts.module;

import com.oroinc.net.ftp.FTP;
import com.oroinc.net.ftp.FTPClient;
import com.oroinc.net.ftp.FTPFile;
import com.oroinc.net.ftp.FTPFileListParser;
import com.oroinc.net.ftp.FTPReply;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.SFTPv3Client;
import com.trilead.ssh2.SFTPv3DirectoryEntry;
import com.trilead.ssh2.SFTPv3FileAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.smarts.lib.SMARTSConfigNonGUI;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.ConfigFile;
import kmi.tools.ConfigUtils;
import kmi.tools.DiskStringVector;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/**
 * Module to periodically connect to a remote server and check for
 * new software versions, firmware updates, configurations and documents.
 * The server to be checked is defined by the "Host" parameter. The
 * directory to be operated in is defined by the "BaseDir" parameter. 
 * The user can be anonymous (default) and a password can be specified
 * by the "Password" parameter. The "User" parameter must be set to
 * indicate a specific user. If SSH is used and the password is actually a
 * pathname to an existing SSH key file, then public key authentication is
 * used. Besides the basic module parameters, the remaining parameters include:
 * <I>ScanFrequency</I> - The number of hours between remote server checks.<BR>
 * <I>PassiveMode</I> - Requires the FTP server to allow passive mode connections.<BR>
 * <I>UseSSH</I> - When true, activates the SSH protocol for the connection.<BR>
 * <I>SSHPort</I> - When UseSSH is true, this can override the default SSH (port 22)<BR>
 * <I>AutoSave</I> - The number of days before the configuration is auto-saved (0 disables)<BR><BR>
 * 
 * Linux OS, transition and multi-update files are downloaded into the
 * directory /opt/kmi/updates/pending/, after which the system is rebooted.
 */
public class UpdateMonitor extends SMARTSModule {
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////// M E M B E R S ///////////////////////////////
    //////////////////////////////////////////////////////////////////////////

    // The worker thread completes tasks in parallel with the main thread
    private UpdateWorker _worker;
    
    private long _scanFrequency; 		///< The frequency between remote server scans
    private String _smartsId;			///< The SMARTS ID
    private String _hostName;			///< The name of the remote host
    private String _userName; 			///< Remote user name
    private String _password; 			///< Remote user password
    private String _baseDir;			///< The base directory on the server
    private boolean _passiveMode;		///< FTP passive mode
    private boolean _useSSH;			///< Use the SSH protocol
    private int _sshPort = 22;			///< The SSH port
    private int _conTimeout = 30000;	///< The connection timeout
    private boolean _isIIS;				///< Used to interpret the file list
    private String[] _iisDateTime;		///< Used to interpret the file list
    
    private DiskStringVector _configSaveQueue; ///< The config save queue
    
    // The protocol clients
    FTPClient _ftpClient;				///< A generic FTP client
    Connection _sshCon;					///< A generic SSH connection
    SFTPv3Client _sftpClient;			///< A generic SFTP client
    SCPClient _scpClient;				///< A generic SCP client

    private int _autoSave = 30; 		///< Auto-save algorithm control
    private long _systemStartTime;		///< Auto-save algorithm control
	private boolean _initialAutoSaveDone;///< Auto-save algorithm control
	private static final long ONE_DAY = (86400L * 1000L);///< Auto-save algorithm control
	private long _nextAutoSave;			///< Auto-save algorithm control
	private long _configTimeStamp;		///< Auto-save algorithm control
	private static final int MAX_CONFIG_SAVES = 5;///< Auto-save algorithm control
                                                   
    //////////////////////////////////////////////////////////////////////////
    ////////////////////// O V E R R I D E S /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * Reads the parameters and starts the configuration scan worker thread.
     */
    protected void onCreate() throws SMARTSException { 
        // Get other parameters
    	_smartsId = getHardwareConfig().getValue("SMARTSId", "Unk");
        _useSSH = getConfig().getBoolean("UseSSH", false);
        _sshPort = getConfig().getInt("SSHPort", 22);
       	rereadDynamicParameters(); 		
       	
       	// Get queue for saved configurations (FIFO)
       	String queueFile = System.getProperty("user.dir")+ File.separatorChar + "save"+File.separatorChar+"config_save.list";
       	_configSaveQueue = new DiskStringVector(queueFile);
       	_configSaveQueue.setDeferredWrite(true);

       	// Pop into the background to do the work
       	_worker = new UpdateWorker(this);
       	_worker.setName(getName());
       	_worker.start();
    }
    
    /**
     * The onInit() interface method is not used.
     */
    protected void onInit() { }
    
    /// 
    /// The onArrival() interface method
    /// 
    final protected void onArrival(String name, SMARTSData data) {
        UserMsg.error(getName()+": Unexpected call to onArrival()");
    }
   
    /// 
    /// The onBroadcast() interface method
    /// 
    protected void onBroadcast(Parameters p) {
    	if (p.getValue("Argv0", "none").equalsIgnoreCase("UPDATE")) {
    		if (p.getValue("Argv1", "none").equalsIgnoreCase("VALIDATION")) {
    			UserMsg.debug(getName()+": Requesting validation and restart");
               	_worker.immediateValidation(true);
    		}
    		if (p.getValue("Argv1", "none").equalsIgnoreCase("RECONFIG")) {
    			UserMsg.debug(getName()+": Requesting validation and reconfig");
               	_worker.immediateValidation(false);
    		}
    	}
    	
    	if (p.getValue("Argv0", "none").equalsIgnoreCase("NEWPARAMS")) {
    		if (p.getValue("Argv1", "none").equalsIgnoreCase("VALIDATION")) {
    			UserMsg.debug(getName()+": Requesting parameter update and restart");
               	_worker.immediateNewParameters(true);
    		}
    		if (p.getValue("Argv1", "none").equalsIgnoreCase("RECONFIG")) {
    			UserMsg.debug(getName()+": Requesting parameter update and reconfig");
               	_worker.immediateNewParameters(false);
    		}
    	}
    	
    }
    
    /**
     * Get most parameters.
     */
    protected void rereadDynamicParameters() {
        // Get scan frequency from config, but change hours to milliseconds
        _scanFrequency = getConfig().getInt("ScanFrequency", 24) * 3600L * 1000L;
        _hostName = getConfig().getValue("Host");  
        _userName = getConfig().getValue("User", "anonymous");  
        _password = getConfig().getValue("Password", "ROCK"); 
        _baseDir = getConfig().getValue("BaseDir"); 
        _passiveMode = getConfig().getBoolean("PassiveMode", false);
        _autoSave = getConfig().getInt("AutoSave", 30);
    }

    /**
     * For the benefit of outside callers of this module, set it up as
     * part of the monitor category.
     */ 
    public String getCategory() {
        return("Monitor");
    }

    //////////////////////////////////////////////////////////////////////////
    /////////////// P R I V A T E   D E F I N I T I O N S ////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * This FTP list parser was created to handle the different data format
     * sent by the IIS FTP server.
     */
    private class IISFTPFileListParser implements FTPFileListParser {
    	//////////////////////////////////////////////////////////////////////////
        ///
        /// parseFileList()
        ///
        //////////////////////////////////////////////////////////////////////////
    	public FTPFile[] parseFileList(InputStream input) throws IOException {
    		// Read an array of line strings until the end
    		ArrayList lines = new ArrayList();
			InputStreamReader iReader = new InputStreamReader(input);
			BufferedReader iBuffer = new BufferedReader(iReader);
			String aLine;
            while((aLine=iBuffer.readLine())!=null) {
            	lines.add(aLine);
            }
            if (lines.size() == 0) {
            	return(null);
            }
            // Allocate space for the file time, size, and name
			FTPFile retval[] = new FTPFile[lines.size()];
			_iisDateTime = new String[lines.size()];
			
			// Parse the lines
			for (int i=0; i<lines.size(); i++) {
				// Set the line to the line string and tokenize
				String aline = (String)lines.get(i);
				StringTokenizer st = new StringTokenizer(aline);
				retval[i] = new FTPFile();
				retval[i].setGroup("ftp");
				retval[i].setUser("ftp");
				retval[i].setName("noname");
				retval[i].setSize(0);
	            retval[i].setTimestamp(Calendar.getInstance());
	            retval[i].setType(FTPFile.FILE_TYPE);
	            _iisDateTime[i] = "Unknown";
	            if (st.countTokens() == 4) {
					// Date, time, size or <DIR>, and name
	    			String date = st.nextToken();
		            String time = st.nextToken();
		            _iisDateTime[i] = date+" "+time;
		            String size = st.nextToken();
		            
		            // File or directory
		            if (size.equalsIgnoreCase("<DIR>")) {
		            	retval[i].setType(FTPFile.DIRECTORY_TYPE);
		            } else {
		                retval[i].setSize(Misc.atol(size));
		            }
		            
		            // File name
		            String name = st.nextToken();
		            retval[i].setName(name);
	            }
			}
			return(retval);
    	}
    }
    
    // Cannned layout block class (for custom canned layouts)
    private class CannedBlock {
    	String _type;
    	Vector _lines;
    	public CannedBlock() {
        	_lines = new Vector();
    	}
    	void type(String val) {_type = val;}
    	String type() {return(_type);}
    	void line(String val) {_lines.add(val);}
    	String line(int index) {return((String)_lines.get(index));}
    	int size() {return(_lines.size());}
    }

    // Category block class (for custom canned layouts)
    private class CatBlock {
    	String _type;
    	public CatBlock() {
    	}
    	void type(String val) {_type = val;}
    	String type() {return(_type);}
    }
    
    // Modules block class (for custom module layouts)
    private class ModulesBlock {
    	String _type;
    	Vector _lines;
    	public ModulesBlock() {
        	_lines = new Vector();
    	}
    	void type(String val) {_type = val;}
    	String type() {return(_type);}
    	void line(String val) {_lines.add(val);}
    	String line(int index) {return((String)_lines.get(index));}
    	int size() {return(_lines.size());}
    }
    
    //////////////////////////////////////////////////////////////////////////
    //////////////////////// INNER WORKER CLASS //////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    /**
     * The monitor class worker thread.
     */
    private static class UpdateWorker extends Thread {
		// State variables
		private long _scanGranularity;					///< Granularity of wait loops
		private long _pollInterval;						///< Polling interval
		private long _pollCounter;						///< Used to count poll intervals
		private long _pollValue;						///< Polling value
		private long _lastIntegrityTestTime;			///< Time of last integrity test
		// Finite state machine states
		private static final int LOOKING_FOR_FILES = 1;	///< Look for the presence of files
		private static final int CHECKING_STABILITY = 2;///< Check that the files have stabilized
		private static final int VALIDATING = 3;		///< Do other validation
		private static final int READY_TO_GO = 4;		///< At this state, restart or reconfig
		private static final int REJARRING = 5;			///< Restarting with new jar file(s)
		int _stage;										///< The finite state machine stage
		boolean _restartRequired;
		private int _requestedStage;					///< Stage requested by another thread, 0 if none
		private boolean _requestedRestart;				///< Restart flag requested with the stage
 		private final UpdateMonitor monitor;
    	
        //////////////////////////////////////////////////////////////////////////
        ///
        /// UpdateWorker() - Constructor.
        ///
        //////////////////////////////////////////////////////////////////////////    	
		private UpdateWorker(UpdateMonitor monitor) {
			this.monitor = monitor;
			_scanGranularity = 5L * 1000L;
			_pollInterval = 5L * 60L;
			_pollCounter = 0;
	       	_pollValue = 0L;
	       	_lastIntegrityTestTime = 0;
			_stage = LOOKING_FOR_FILES;
			_restartRequired = true;
		}

        //////////////////////////////////////////////////////////////////////////
        ///
        /// run() 
        ///
        //////////////////////////////////////////////////////////////////////////
		public void run() {
			// Start in initial state
			_stage = LOOKING_FOR_FILES;
			
			// Get needed paths
	       	String injarPath = System.getProperty("user.dir")+ File.separatorChar + "injar"+File.separatorChar;
	       	String outjarPath = System.getProperty("user.dir")+File.separatorChar + "outjar"+File.separatorChar;
           	String configPath = System.getProperty("user.dir")+File.separatorChar + "config" + File.separatorChar;
           	String savePath = System.getProperty("user.dir")+File.separatorChar + "save" + File.separatorChar;
	   		
	       	// Get rid of the old config.xml files in config and outjar
           	new File(configPath+"config.xml").delete();
	       	new File(outjarPath+"config.xml").delete();
	       	
	       	// Wait a few cycles per config changes are completed
	       	Misc.sleep(1 * 60L * 1000L);
	    	if (SMARTSModule.isShutdownPending()) {
	    		monitor.setReadyForShutdown();
       			return;
	    	}
	    	
	    	// Merge in new custom description files
	    	mergeCustomerModules();
	    	mergeCustomerCanned();
           	
           	// Set the poll interval total time (seconds) and the number of poll cycles per interval
	       	_pollCounter = _pollInterval * 1000 / _scanGranularity;
	       	_pollValue = 0;
	       	
	       	// File lengths used to determine completion of file is incoming files
	       	long injarUpdateLen = 0;
	       	long injarConfigLen = 0;
	       	long injarConfigXmlLen = 0;
	       	long injarDocsLen = 0;
	       	long outjarUpdateLen = 0;
	       	long outjarConfigLen = 0;
	       	long outjarConfigXmlLen = 0;
	       	long outjarDocsLen = 0;
	       	
            // Rebuild config.jar from the current configuration first. If this does not work,
            // then restart.
	       	if (!SMARTSModule.isShutdownPending()) {
	           	new File(configPath+"newconfig.jar").delete();
	           	Misc.sleep(2*1000);
	           	if (!handleNewConfig(configPath+"newconfig.jar")) {
	           		monitor.setReadyForShutdown();
	           		SMARTSModuleFactory.shutdown();
       				return;
	           	}
	           	
	           	// Replace config.jar with the new one and copy it to outjar
	           	new File(configPath+"config.jar").delete();
	           	new File(configPath+"newconfig.jar").renameTo(new File(configPath+"config.jar"));
	       	   	if (!copyConfigToOutJar(configPath+"config.jar")) {
	           		monitor.setReadyForShutdown();
	           		SMARTSModuleFactory.shutdown();
       				return;
	       	   	} 
	       	}
	       	
	       	// Save the system start time
	       	monitor._systemStartTime = System.currentTimeMillis();
	       	
	       	while(!monitor.isQuit()) {
         		// Take up any stage change requested by another thread
         		applyRequestedStage();
         		// Quit if directed, as long as we are not in the middle of an update/reconfig
         		if ((_stage == LOOKING_FOR_FILES) && SMARTSModule.isShutdownPending()) {
         			monitor.setReadyForShutdown();
         			return;
         		}
        		
        		// Work only when module is enabled
        		if (monitor.isEnabled()) {    		
        			// Handle each stage of operation
        			switch(_stage) {
	        			default:
	        			break;
	        			
	        			case LOOKING_FOR_FILES:
	        				// Lookout for dynamic changes
	        	           	if (monitor.isConfigChanged()) {
	        	                monitor.rereadDynamicParameters();
	        	           	}
	        				
	        	            // Wait for polling interval
	        	            if (_pollValue > 1) {
	        	            	_pollValue -= 1;
	        	            	break;
	        	            }
	        	            _pollValue = _pollCounter;
	        	
	        	            // Record length of all files
	        	           	injarUpdateLen = new File(injarPath+"ftpupdate.jar").length();
	        	           	injarConfigLen = new File(injarPath+"ftpconfig.jar").length();
	        	           	injarConfigXmlLen = new File(injarPath+"ftpconfig.xml").length();
	        	           	injarDocsLen = new File(injarPath+"ftpdocs.jar").length();
	        	
	        	            // If all files are empty, then run an integrity test, which also updates remote zips
	        	            if ((injarUpdateLen == 0) && (injarConfigLen == 0) && (injarDocsLen == 0) && (injarConfigXmlLen == 0)) {
	        	            	// Only match zips to remote sites based on polling interval
	        	            	if ((monitor._scanFrequency > 0L) && ((_lastIntegrityTestTime+monitor._scanFrequency) < System.currentTimeMillis())) {
	        	            		if (doIntegrityAndUpdateTest()) {
	        	            			if (monitor.isDebugMask(1)) {
	        	            				UserMsg.debug(getName()+": Scan complete");
	        	            			}
	        	                        _lastIntegrityTestTime = System.currentTimeMillis();
	        	            		}
	        	            	} 
	        	            	
	        	            	// Use the time the config.jar was last written to know when to re-write the config.xml file
	        	            	if (new File(configPath+"config.jar").exists()) {
	        	            		String oldConfigTimestamp = SMARTSModule.getPersistentConfig().getValue(getName()+".LastConfigConfigTimeStamp", "na");
	        	            		String newConfigTimestamp = ""+new File(configPath+"config.jar").lastModified();
	        	            		if (!oldConfigTimestamp.equals(newConfigTimestamp) || !(new File(configPath+"config.xml").exists())) {
	        	            			// Build the manifest info
	        	            		    Parameters p = new Parameters();  
	        	            		    Parameters sysParams = RuntimeParams.getParams();
	        	            		    
	        	            		    // Override config file manifest items with current runtime params
	        	            		    String tag = sysParams.getValue(ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", "dig1"));
	        	            		    if (tag != null) p.setValue("Tag", tag);
	        	            		    tag = sysParams.getValue("RockType");
	        	            		    if (tag != null) p.setValue("UnitType", tag);
	        	            		    tag = sysParams.getValue(ParamsList.tokenize("$sta$.LocalESerialNumber", "sta", "dig1"));
	        	            		    if (tag != null) p.setValue("ESN", tag);
	        	            		    p.setValue("Version", SMARTSVersion.getSWVersionStr());
	        	            			
	        	            			// Re-write the config.xml file
	        	        				if (!ConfigUtils.convertJarToXml(configPath+"config.jar", configPath+"config.xml", p)) {
	        	        					UserMsg.warning(getName()+": "+ConfigUtils.error());
	        	        				}
	        	        				
	        	        				// Copy to outjar directory
	        	    					if (new File(configPath+"config.xml").exists()) {
	        	    						new File(outjarPath+"config.xml").delete();
	        	    						try {
	        	    							FileUtil.copy(configPath+"config.xml", outjarPath+"config.xml");
	        	    						} catch (IOException e) {
	        	    							UserMsg.warning(getName()+": Can't copy config.xml to outjar");
	        	    						}
	        	    					}
	        	    			
	        	    					// Set the last successful write time so we don't do unneeded writes
	        	    					SMARTSModule.getPersistentConfig().setValue(getName()+".LastConfigConfigTimeStamp", newConfigTimestamp);
	        	            		}
	        	            	}
	        	            	break;
	        	            }
	        	            
	        	            // Move to wait for file stability state
	        	            _stage = CHECKING_STABILITY;
	        			break;
	        			
	        			case CHECKING_STABILITY:
	        	            // Wait for polling interval
	        	            if (_pollValue > 1) {
	        	            	_pollValue -= 1;
	        	            	break;
	        	            }
	        	            _pollValue = _pollCounter;
	        			
	        				//Test length of files, waiting for a change
	        				long newInjarUpdateLen = new File(injarPath+"ftpupdate.jar").length();
	        				long newInjarConfigLen = new File(injarPath+"ftpconfig.jar").length();
	        				long newInjarConfigXmlLen = new File(injarPath+"ftpconfig.xml").length();
	        				long newInjarDocsLen = new File(injarPath+"ftpdocs.jar").length();

	        				if (injarUpdateLen != newInjarUpdateLen) {
	        					injarUpdateLen = newInjarUpdateLen;
	        					break;
	        				}
	        				if (injarConfigLen != newInjarConfigLen) {
	        					injarConfigLen = newInjarConfigLen;
	        					break;
	        				}
	        				if (injarConfigXmlLen != newInjarConfigXmlLen) {
	        					injarConfigXmlLen = newInjarConfigXmlLen;
	        					break;
	        				}
	        				if (injarDocsLen != newInjarDocsLen) {
	        					injarDocsLen = newInjarDocsLen;
	        					break;
	        				}
	        				
	        				// Move to validate state
	        				_stage = VALIDATING;
	        			// FALL THROUGH
	        			
	        			case VALIDATING:
	        	            boolean invalidFiles = false;
	        	            
	        	            // If needed, reload config.jar and config.xml. Force a restart. New config.xml is forced.
	        	            injarUpdateLen = new File(injarPath+"ftpupdate.jar").length();
	        	            injarConfigLen = new File(injarPath+"ftpconfig.jar").length();
	        	            injarConfigXmlLen = new File(injarPath+"ftpconfig.xml").length();
	        	            injarDocsLen = new File(injarPath+"ftpdocs.jar").length();
	        	
	        	            if ((injarUpdateLen == 0) && (injarConfigLen == 0) && (injarDocsLen == 0) && (injarConfigXmlLen == 0)) {
	        	                _pollValue = _pollCounter;
	        	                _restartRequired = true;
	        	                _stage = LOOKING_FOR_FILES;
	        	                break;
	        	            }
	        	            
	        	            // All files must be complete and valid
	        	            if ((injarUpdateLen != 0) && !validate(injarPath+"ftpupdate.jar")) {
	        	            	invalidFiles = true;
	        	            }
	        	            if ((injarConfigLen != 0) && !validate(injarPath+"ftpconfig.jar")) {
	        	            	invalidFiles = true;
	        	            }
	        	            if ((injarDocsLen != 0) && !validate(injarPath+"ftpdocs.jar")) {
	        	            	invalidFiles = true;
	        	            }
	        	            
	        	            if (invalidFiles) {
	        	            	new File(injarPath+"ftpupdate.jar").delete();
	        	            	new File(injarPath+"ftpconfig.jar").delete();
	        	            	new File(injarPath+"ftpdocs.jar").delete();
	        	            	new File(injarPath+"ftpconfig.xml").delete();
	        	            	UserMsg.warning(getName()+": Partial or invalid files ignored and deleted"); 
	        	            	_pollValue = _pollCounter;
	        	            	_restartRequired = true;
	        	            	_stage = LOOKING_FOR_FILES;
	        	            	break; 
	        	            }
	        	            
	        	            _stage = READY_TO_GO;
	        			// FALL THROUGH
	        			
	        			case READY_TO_GO: 
	        				// Rename whatever files were obtained to become the update, config and/or docs
	            	        new File(injarPath+"ftpupdate.jar").renameTo(new File(injarPath+"update.jar"));
	            	        new File(injarPath+"ftpconfig.jar").renameTo(new File(injarPath+"config.jar"));
	            	        new File(injarPath+"ftpdocs.jar").renameTo(new File(injarPath+"docs.jar"));
	            	        new File(injarPath+"ftpconfig.xml").renameTo(new File(injarPath+"config.xml"));
	            	
	            	        // If there are new XML files, recreate the JAR files and remove XML files
	               	        if (new File(injarPath+"config.xml").exists()) {
	            	        	if (!ConfigUtils.convertXmlToJar(injarPath+"config.xml", injarPath+"config.jar")) {
	            	        		UserMsg.error("* "+ConfigUtils.error());
	            	        	}
	            	        	new File(injarPath+"config.xml").delete();
	               	        }
	            	        
	            	        // Use the update and config files in order, with error checking
	            	        if (new File(injarPath+"config.jar").exists()) {
	            	        	// Copy the config file into outjar and point to it  
	            	        	if (!copyConfigToOutJar(injarPath+"config.jar")) {
	            	        		new File(injarPath+"config.jar").delete();
	            	        		_restartRequired = true;
	            	        		_stage = LOOKING_FOR_FILES;
	            	        		break;
	            	        	}
	            	        	
	            	        	// Unzip the config file into the config directory
	            	        	if (!handleInjarConfig(injarPath+"config.jar", false)) {
	            	        		_restartRequired = true;
	            	        		_stage = LOOKING_FOR_FILES;
	            	        		break;
	            	        	}
	            	        	
	            	        	// Queue the config files for later use
	            	        	queueConfigFiles(outjarPath+"config.jar");
	            	        }
	            	        
	                       	// If the docs file exists and we cannot handle it, then try again later
	            	        if (new File(injarPath+"docs.jar").exists()) {
	            	        	if (!handleInjarDocs(injarPath+"docs.jar", false)) {
	            	        		_stage = LOOKING_FOR_FILES;
	            	        		break;
	            	        	}
	            	        }
	            	        
	            	        // Either restart the system or reconfigure all modules
	            	        if (_restartRequired) {
				                // Force a DSP reconfig after the restart
				                SMARTSModule.getPersistentConfig().setValue("ForceDSPReconfig", "true");
	            	        	// Restart the system 
	            	        	UserMsg.info(getName()+": Validation completed - Update restart requested");
	            	            monitor.setReadyForShutdown();
	            	            SMARTSModuleFactory.shutdown();
	            	            return;
	            	        } 
	            	        UserMsg.info(getName()+": Validation completed - Reconfig requested");
	            	        SMARTSModuleFactory.reconfigAll();
	            	        _pollValue = _pollCounter;
	            	        _restartRequired = true;
	            	        _stage = LOOKING_FOR_FILES;
	    	        	break;
	    	        	
	    	        	// Handle new incoming configuration files
	    	        	case REJARRING:
	            	        new File(injarPath+"config.jar").delete();
	            	        Misc.sleep(2*1000);
	            	        if (!handleNewConfig(injarPath+"config.jar")) {
	            	        	_restartRequired = true;
	            	        	_stage = LOOKING_FOR_FILES;
	            	        	break;
	        	        	}
	            	        _stage = READY_TO_GO;
	            	    break;
        			}
        		}
	       	
        		// Look for auto-saves
	       	    // To save config every AutoSave days, if that feature is enabled
		       	if (monitor._autoSave != 0) {
		       		
		       		// Be sure we should be doing auto-save
       				if (!monitor._initialAutoSaveDone) {
       					if (System.currentTimeMillis() > (monitor._systemStartTime + ((long)monitor._autoSave)*ONE_DAY)) {
		                   	new File(savePath+"user.jar").delete();
		                   	try {
		                   		FileUtil.copy(configPath+"config.jar", savePath+"user.jar");
	                   			UserMsg.info(getName()+": Configuration auto-saved");
		                   	} catch (IOException e) {
		                   		UserMsg.error(getName()+": Auto-save failed: "+e.toString());
		                   	}
		                   	// Schedule the next one for 24 hours later
		                   	monitor._initialAutoSaveDone = true;
		                   	monitor._nextAutoSave = System.currentTimeMillis()+ONE_DAY;
		                   	monitor._configTimeStamp = new File(configPath+"config.jar").lastModified();
       					}
       				} else {
       					if (System.currentTimeMillis() > monitor._nextAutoSave) {
       						
       						// Update only if the config stamp has changed!
       						if (monitor._configTimeStamp != new File(configPath+"config.jar").lastModified()) {
		                       	new File(savePath+"user.jar").delete();
		                       	try {
		                       		FileUtil.copy(configPath+"config.jar", savePath+"user.jar");
		                       		UserMsg.info(getName()+": Configuration auto-updated");
		                       	} catch (IOException e) {
		                       		UserMsg.error(getName()+": Auto-update failed: "+e.toString());
		                       	}
			                   	// Schedule save time and config file stamp for next time
			                   	monitor._configTimeStamp = new File(configPath+"config.jar").lastModified();
			                   	monitor._nextAutoSave = System.currentTimeMillis()+ONE_DAY;
       						}
       					}
       				}
		       	}
	       	
       			
       			// Sleep between loop evaluations
       			Misc.sleep(_scanGranularity);
   	       	}
		}

		//////////////////////////////////////////////////////////////////////////
        ///
        /// queueConfigFiles() - Takes the source config JAR file and copies it into
        /// the save directory. Also copies the configuration PNG file.
        ///
        //////////////////////////////////////////////////////////////////////////		
		private boolean queueConfigFiles(String src) {
           	String outsavePath = System.getProperty("user.dir")+File.separatorChar + "save" + File.separatorChar;
	       	String userDir = System.getProperty("user.dir");
			File dir = new File("save");
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			
			// Create a backup file based on the time now
	       	GMTCalendar gmt = new GMTCalendar(System.currentTimeMillis());
						
			// Get the file names
	       	String fileName = "config_"+gmt.toFileName()+".jar";
	       	String fileNamePNG = outsavePath+fileName+".png";
	       	String fileNameJAR = outsavePath+fileName;
	       	
	       	// Find PNG files in the user directory that match "layout*"
			FilenameFilter filter = new FilenameFilter() {
	            public boolean accept(File dir, String name) {
	            	return(name.toLowerCase().endsWith(".png"));
	            }
	        };
			File[] files = new File(userDir).listFiles(filter);
			for (int i=0; i<files.length; i++) {
				if (files[i].getName().startsWith("layout") && files[i].getName().endsWith(".png")) {
					try {
						FileUtil.copy(files[i].getName(), fileNamePNG);
					} catch (IOException e) {
						return(false);
					}
				}
			}
						
			// Copy the matching JAR file
			try {
				FileUtil.copy(src, fileNameJAR);
			} catch (IOException e) {
				return(false);
			}
			
			// Save this in the list
			monitor._configSaveQueue.put(fileName);
			
			// Delete excess files of all extensions (FIFO)
       		while (monitor._configSaveQueue.size() > MAX_CONFIG_SAVES) {
       			String oldFileName = monitor._configSaveQueue.remove(0);
               	String oldfileNameJAR = outsavePath+oldFileName;
               	new File(oldfileNameJAR).delete();
               	new File(oldfileNameJAR+".png").delete();
       		}

       		// Write the new file list to disk in case of power fault
       		monitor._configSaveQueue.write();
			return(true);
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// mergeCustomerModules() - Looks for a custom module definition file.
        ///
        //////////////////////////////////////////////////////////////////////////		
		private void mergeCustomerModules() {
			final String fileName = "custmodules.cfg";
           	String custmodulesPath = System.getProperty("user.dir")+ File.separatorChar + fileName;
           	String mergedcustmodulesPath = System.getProperty("user.dir")+ File.separatorChar + "merged"+fileName;
           	File file = new File(custmodulesPath);
           	Vector ctypes = new Vector();
           	Vector mtypes = new Vector();
           	if (file.exists()) {
               	ModulesBlock cblock = null;
               	BufferedReader input =  null;
				try {
					input = new BufferedReader(new FileReader(custmodulesPath));

					while (true) {
						// Stop when done
						String num = input.readLine();
						if (num == null) break;
						// Ignore short lines
						if (num.length() <= 2) continue;
						// Collect block lines
						if (num.startsWith("Type=")) {
							// For code unlocking, do the mandatory check for custom code unlock
							if (SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble()) {
								if ((num.indexOf("RockToEW") < 0) &&
									(num.indexOf("RockToSLink") < 0) &&
									(num.indexOf("RockToSNW") < 0) &&
									!SMARTSModuleFactory.stringRegCheck("Feature.CustomCode")) {
									input.close();
									input = null;
									file.delete();
									new File(mergedcustmodulesPath).delete();
									return;
								}
							}
							
							// Define a new block below
							cblock = monitor.new ModulesBlock();
							ctypes.add(cblock);
							cblock.type(num.substring(5));
						}
						// Save the type and the lines
						if (cblock != null) cblock.line(num);
					}
					input.close();
					input = null;
											
					// Re-read the merge file from punch
					ModulesBlock mblock = null;
	           		if (new File(mergedcustmodulesPath).exists()) {
	               		input =  null;
	               		BufferedReader binput = new BufferedReader(new FileReader(mergedcustmodulesPath));
						while (true) {
							// Stop when done
							String num = binput.readLine();
							if (num == null) break;
							// Ignore short lines
							if (num.length() <= 2) continue;
							if (num.startsWith("Type=")) {
								// If name matches new, ignore it and flush
								boolean found = false;
								for (int b=0; b<ctypes.size(); b++) {
									if (((ModulesBlock)ctypes.get(b)).type().equalsIgnoreCase(num.substring(5))) {
										found = true;
										mblock = null;
										break;
									}
								}
								if (!found) {
									// Define a new block below
									mblock = monitor.new ModulesBlock();
									mtypes.add(mblock);
									mblock.type(num.substring(5));
								}
							}
							// Save the type and the lines
							if (mblock != null) mblock.line(num);
						}
						binput.close();
						binput = null;
	           		}
	           		
	           		// Write out the file
	           		BufferedWriter output = new BufferedWriter(new FileWriter(mergedcustmodulesPath));
	           		for (int z=0; z<mtypes.size(); z++) {
	           			// Write the lines in the block 
	           			ModulesBlock b = (ModulesBlock)mtypes.get(z);
	           			for (int i=0; i<b.size(); i ++) {
	           				output.write(b.line(i));
	           				output.newLine();
	           			}
	           			// Add some spacing between block
	           			output.newLine();
	           			output.newLine();
	           		}
	           		for (int z=0; z<ctypes.size(); z++) {
	           			// Write the lines in the block 
	           			ModulesBlock b = (ModulesBlock)ctypes.get(z);
	           			for (int i=0; i<b.size(); i ++) {
	           				output.write(b.line(i));
	           				output.newLine();
	           			}
	           			// Add some spacing between block
	           			output.newLine();
	           			output.newLine();
	           		}
	           		output.close();
	           		output = null;
	           		UserMsg.info(getName()+": Custom module information merged");
	           		file.delete();
				} catch (IOException e) {
					return;
				}
           	}
			
           	// For etna2 and pebble units without the custom code feature, remove the merged
           	// file if it contains modules that are not allowed
			if ((SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble()) && !SMARTSModuleFactory.stringRegCheck("Feature.CustomCode")) {
           	    // Merge file
           		File binput = new File(mergedcustmodulesPath);
				if (binput.exists()) {
					BufferedReader input = null;
					try {
						input = new BufferedReader(new FileReader(mergedcustmodulesPath));
						while (true) {
							// Stop when done
							String num = input.readLine();
							if (num == null) break;
							// Ignore short lines
							if (num.length() <= 2) continue;
							if (num.startsWith("Type=")) {
								if ((num.indexOf("RockToEW") < 0) &&
									(num.indexOf("RockToSLink") < 0) &&
									(num.indexOf("RockToSNW") < 0)) {
									input.close();
									input = null;
									binput.delete();
									file.delete();
									return;
								}
							}
						}
					} catch (IOException e) {
						return;
					}
				}
			}
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// mergeCustomerCanned() - Looks for a custom canned layout definition file.
        ///
        //////////////////////////////////////////////////////////////////////////		
		private void mergeCustomerCanned() {
			final String fileName = "custcanned.cfg";
           	String custcannedPath = System.getProperty("user.dir")+ File.separatorChar + fileName;
           	String mergedcustcannedPath = System.getProperty("user.dir")+ File.separatorChar + "merged"+fileName;
           	File file = new File(custcannedPath);
           	Vector ctypes = new Vector();
           	Vector mtypes = new Vector();
           	Vector ccatalog = new Vector();
           	Vector mcatalog = new Vector();
           	if (file.exists()) {

               	CannedBlock cblock = null;
               	CatBlock ucat = null;
               	BufferedReader input =  null;
				try {
					input = new BufferedReader(new FileReader(custcannedPath));

					while (true) {
						// Stop when done
						String num = input.readLine();
						if (num == null) break;
						// Ignore short lines
						if (num.length() <= 2) continue;
						// Save category lines
						if (num.startsWith(".category=")) {
							ucat = monitor.new CatBlock();
							ccatalog.add(ucat);
							ucat.type(num.substring(10));
						}
						// Collect block lines
						if (num.startsWith(".cannedlayout=")) {
							cblock = monitor.new CannedBlock();
							ctypes.add(cblock);
							cblock.type(num.substring(14));
						}
						// Save the type and the lines
						if (cblock != null) cblock.line(num);
					}
					input.close();
					input = null;
											
					// Re-read the merge file from punch
					CannedBlock mblock = null;
					CatBlock mcat = null;
	           		if (new File(mergedcustcannedPath).exists()) {
	               		input =  null;
	               		BufferedReader binput = new BufferedReader(new FileReader(mergedcustcannedPath));
						while (true) {
							// Stop when done
							String num = binput.readLine();
							if (num == null) break;
							// Ignore short lines
							if (num.length() <= 2) continue;
							// Save the category
							if (num.startsWith(".category=")) {
								boolean found = false;
								for (int b=0; b<ccatalog.size(); b++) {
									if (((CatBlock)ccatalog.get(b)).type().equalsIgnoreCase(num.substring(10))) {
										found = true;
										mcat = null;
										break;
									}
								}
								if (!found) {
									// Save a new category from the punch old file
									mcat = monitor.new CatBlock();
									mcatalog.add(mcat);
									mcat.type(num.substring(10));
								}
							}
							// If name matches new, ignore it and flush
							if (num.startsWith(".cannedlayout=")) {
								boolean found = false;
								for (int b=0; b<ctypes.size(); b++) {
									if (((CannedBlock)ctypes.get(b)).type().equalsIgnoreCase(num.substring(14))) {
										found = true;
										mblock = null;
										
										break;
									}
								}
								if (!found) {
									// Define a new block below
									mblock = monitor.new CannedBlock();
									mtypes.add(mblock);
									mblock.type(num.substring(14));
								}
							}
							// Save the type and the lines
							if (mblock != null) mblock.line(num);
						}
						binput.close();
						binput = null;
	           		}
	           		
	           		// Write out the file
	           		BufferedWriter output = new BufferedWriter(new FileWriter(mergedcustcannedPath));
					
	           		// Add missing categories from the punch vector (old)
	           		for (int c=0; c<mcatalog.size(); c++) {
	           			CatBlock mbcat = (CatBlock)mcatalog.get(c);
        				output.write(".category="+mbcat.type());
        				output.newLine();
	           		}
	           		
	           		// Add our categories from the customer's file
	           		for (int c=0; c<ccatalog.size(); c++) {
	           			CatBlock ccat = (CatBlock)ccatalog.get(c);
        				output.write(".category="+ccat.type());
        				output.newLine();
	           		}
	           		output.newLine();
	           		output.newLine();
	           		
	           		// Previously merged canned blocks first
	           		for (int z=0; z<mtypes.size(); z++) {
	           			// Write the lines in the block 
	           			CannedBlock b = (CannedBlock)mtypes.get(z);
	           			for (int i=0; i<b.size(); i ++) {
	           				output.write(b.line(i));
	           				output.newLine();
	           			}
	           			// Add some spacing between block
	           			output.newLine();
	           			output.newLine();
	           		}
	           		
	           		// Add the customer's canned layouts second
	           		for (int z=0; z<ctypes.size(); z++) {
	           			// Write the lines in the block 
	           			CannedBlock b = (CannedBlock)ctypes.get(z);
	           			for (int i=0; i<b.size(); i ++) {
	           				output.write(b.line(i));
	           				output.newLine();
	           			}
	           			// Add some spacing between block
	           			output.newLine();
	           			output.newLine();
	           		}
	           		output.close();
	           		output = null;
	           		UserMsg.info(getName()+": Custom canned layout information merged");
	           		file.delete();
				} catch (IOException e) {
					return;
				}
           	}
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// copyConfigToOutJar() - Takes the source config JAR (from injar) and copies
        /// it into the outjar location
        ///
        //////////////////////////////////////////////////////////////////////////		
		private boolean copyConfigToOutJar(String src) {
	        String outjarPath = System.getProperty("user.dir")+File.separatorChar + "outjar" + File.separatorChar;

	        try {
	        	FileUtil.copy(src, outjarPath+"config.jar");
	        } catch (IOException e) {
	    		// Remove the outjar copy and restart to get the defaults
	        	new File(outjarPath+"config.jar").delete();
	    		UserMsg.error(getName()+": config.jar missing. Restarting to get defaults.");
	    		monitor.setReadyForShutdown();
	    		SMARTSModuleFactory.shutdown();
	    		return(false);
	        }
	        return(true);
		}
	        
		//////////////////////////////////////////////////////////////////////////
        ///
        /// handleInjarConfig() - Takes the source config JAR file, optionally
        /// validates it, then uses it. The source file is consumed afterwards.
        /// This is prevent mid-process restarts from getting false file directories.
        ///
        //////////////////////////////////////////////////////////////////////////
		private boolean handleInjarConfig(String src, boolean validateFirst) {
	       	boolean retval = true;
	       	boolean targetExists = false;
           	String configPath = System.getProperty("user.dir")+File.separatorChar + "config" + File.separatorChar;

           	// Copy source file into configuration directory
           	try {
	           	FileUtil.copy(src, configPath+"config.jar");
	           	
	        	// When validation is requested, de-zip only if the source file is not corrupt
	           	if (validateFirst) {
			    	if (validate(src)) {
			    		retval = new SMARTSCfgSupport().readArchive(src, configPath, 'F');
			    		targetExists = true;
			    	} else {
				    	UserMsg.warning(getName()+": Deleting non-validated configuration.");
			    	}
	           	} else {
	           		retval = new SMARTSCfgSupport().readArchive(src, configPath, 'F');
	           		targetExists = true;
	           	}
           	} catch (IOException e) {
           		UserMsg.error(getName()+": Could not copy config.jar.");
           		retval = false;
           	}
           	
           	// Consume the source file regardless
           	new File(src).delete();
           	
        	// Create the completion file separately, after we know the ZIP has been expanded
        	if (retval && targetExists) {
        		try {
	        		BufferedWriter output = new BufferedWriter(new FileWriter(configPath+"done.tag",true));
		    		output.write("Config de-zip complete");
		    		output.newLine();
		    		output.close();
        		} catch (IOException e) {
               		UserMsg.error(getName()+": Could not create done.tag.");
               	}
        	}
        	
           	return(retval);
		}
		
        //////////////////////////////////////////////////////////////////////////
        ///
        /// handleInjarDocs() - Takes the source docs JAR file, optionally
        /// validates it, then uses it. The source file is consumed afterwards.
        /// This is prevent mid-process restarts from getting false file directories.
        ///
        //////////////////////////////////////////////////////////////////////////
		private boolean handleInjarDocs(String src, boolean validateFirst) {
	       	boolean retval = true;

	       	// An invalid file only gives a warning; the file is consumed anyway
	       	// in order to prevent restart hang-ups.
	        if (validateFirst) {
	        	if (!validate(src)) {
	            	UserMsg.warning(getName()+": Deleting non-validated documentation.");
	        	}
	       	}
	       	
	        JarInputStream jarFile = null;
	        BufferedWriter output = null;
	        
	        // Re-read the JAR file for per-document operations
	        try {
	    		// Make sure we've got a docs directory
	    		File CDir = new File("docs");
	    		if (!CDir.isDirectory()) {
	    			CDir.mkdirs();
	    		}
	        	// Open for read
	        	jarFile = new JarInputStream(new FileInputStream(src));			
	    		ZipEntry entry = null;
	    		
	    		// Extract and process each docuement
	    		while((entry = jarFile.getNextEntry()) != null) {
	    			// Handle a PDF document
	    			if (entry.getName().endsWith(".pdf")) {
	    				BufferedOutputStream oStream = new BufferedOutputStream(new FileOutputStream("docs"+File.separator+entry.getName()));
	    				byte buff[] = new byte[16384];
	    				int totRead = 0;
	    				int thisCount = 0;
	    				while((thisCount = jarFile.read(buff, 0, buff.length))>=0) {
	    					oStream.write(buff,0,thisCount);
	    				}
	    				jarFile.closeEntry();
	    				// Flush the one document
	    				oStream.close();
	    				oStream = null;
	    			} else {
	    				if (entry.getName().equalsIgnoreCase("append.cfg")) {
	    					if (output != null) {
	    						output.close();
	    						output = null;
	    					}
	    					String tmpDir =FileUtil.getKMITempDir();
	    					new File(tmpDir+File.separator+"append.cfg").delete();
	    					output = new BufferedWriter(new FileWriter(tmpDir+File.separator+"append.cfg"));
	    					while (true) {
		    					int thisChar = jarFile.read();
		    					if (thisChar < 0) break;
		    					output.write(thisChar);
	    					}
	    					if (output != null) {
	    						output.close();
	    						output = null;
	    					}
	    					// Merge the appended configuration into the docserver.cfg file
	    			        ConfigFile cfg = new ConfigFile("docs"+File.separator+"docserver.cfg");
	    			        try {
	    			        	cfg.read();
	    		            } catch (IOException e) {
	    			        }
	    			        // Read the config file from disk 
	    			        ConfigFile append = new ConfigFile(tmpDir+File.separator+"append.cfg");
	    			        try {
	    			        	append.read();
	    		            } catch (IOException e) {
	    			        }
	    			        Enumeration<String> etags = append.getTags();
	    			        String etag;
	    			        // Copy each entry whose value has two '|' separated parts
	    			        while (etags.hasMoreElements()) {
	    			        	etag = etags.nextElement();
	    			        	// Ignore entries with weird file system characters
	    			        	if (etag.indexOf("/") >= 0) continue;
	    			        	if (etag.indexOf("\\") >= 0) continue;
	    			        	if (etag.indexOf(".") >= 0) continue;
	    			        	if (etag.indexOf("~") >= 0) continue;
	    			        	String cit = append.getValue(etag);
	    			        	// Write the cites to config
	    			        	if (cit != null && new StringTokenizer(cit, "|").countTokens() == 2) {
	    			        		cfg.setValue(etag, cit);
	    			        	}
	    			        }
	    			        cfg.write();
	    			        cfg = null;
	    			        append = null;
	    					continue;
	    				}
	    				// Stop at the first entry of any other kind
	    				break;
	    			}
	    		}
	        } catch (IOException e) {
	        	UserMsg.error(getName()+": Could not extract documentation: "+e.getMessage());
	        	retval = false;
	    	} finally {
	    		// Close the file
	    		if (jarFile != null) try {jarFile.close();} catch (IOException e) { }
	    	}
	            	
        	// Remove the source file
        	new File(src).delete();
        	
           	return(retval);
		}
		
        //////////////////////////////////////////////////////////////////////////
        ///
        /// handleNewConfig() - Creates a new config JAR file from the current
        /// module descriptions and layout
        ///
        //////////////////////////////////////////////////////////////////////////
		private boolean handleNewConfig(String dest) {
			boolean retval = true;
			
	    	// Re-create
    		String configPath = System.getProperty("user.dir")+File.separatorChar + "config" + File.separatorChar;
    		SMARTSConfigNonGUI config = new SMARTSConfigNonGUI(false);
	        if (config.readModuleDescr("")) {
	    	   if (config.readLayout() ) {
            	   retval = config.writeArchive(configPath, dest);
	    	   } else retval = false;
	        } else retval = false;
			if (!retval) {
				UserMsg.error(getName()+": Could not create config.jar.");
				return(false);
			}
			return(true);
		}
		
        //////////////////////////////////////////////////////////////////////////
        ///
        /// validate()
        ///
        //////////////////////////////////////////////////////////////////////////
		private boolean validate(String fName) {
	        // Validate the JAR file by reading through each entry in small reads
	        JarInputStream jStream = null;
	        try {
	        	jStream = new JarInputStream(new BufferedInputStream(new FileInputStream(fName)));
				byte buff[] = new byte[512];
				int totRead = 0;
				int thisCount = 0;
	
				// Verify each reading of each zip file
				ZipEntry entry = null;
				while((entry = jStream.getNextEntry()) != null) {
					// Probably someone messing with our system here. Prevent it at all costs.
					if (entry.getName().startsWith("/") ||
						entry.getName().startsWith("\\") ||
						(entry.getName().indexOf("..") >= 0) ||
						(entry.getName().indexOf("~") >= 0)) {
			    		UserMsg.error(getName()+": Potential security problem with update file: "+entry.getName());
						return(false);
					}
					while((thisCount = jStream.read(buff)) == buff.length) {
					}
				}
			} catch (IOException e) {
	        	return(false);
			} finally {
				if (jStream != null) {
					try {jStream.close();} catch (IOException ioe) { }
				}
			}
	        return(true);
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// authenticate() - Can be more then just a password
        ///
        //////////////////////////////////////////////////////////////////////////
		protected boolean authenticate(Connection con, String user, String password) throws IOException {
			// Try the password, either as a password or a key
			if ((password.indexOf('\\') != -1) || (password.indexOf('/') != -1)) {
				File key = new File(password); 
				if (key.exists()) {
					return(con.authenticateWithPublicKey(user, key, null));
				}
			}
			return(con.authenticateWithPassword(user, password));
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// makeConnection() - Opens an SSH or FTP connection to the host
        ///
        //////////////////////////////////////////////////////////////////////////
		protected boolean makeConnection() throws IOException {
			if (monitor._useSSH) {
				// Create a connection instance
				monitor._sshCon = new Connection(monitor._hostName, monitor._sshPort);

				// Open the connection	
				monitor._sshCon.connect(null, monitor._conTimeout, monitor._conTimeout);

				// Authenticate using the method established
				if (!authenticate(monitor._sshCon, monitor._userName, monitor._password)) {
					monitor._sshCon.close();
					throw new IOException("Authentication failure.");
				}
			
				// Make the client instances
				monitor._sftpClient = new SFTPv3Client(monitor._sshCon);
				monitor._scpClient = new SCPClient(monitor._sshCon); 
				return(true);
			}
			
		    // Create an FTPClient instance
			monitor._ftpClient = new FTPClient();
			 
	        // connect to an FTP server on the default port
			monitor._ftpClient.connect(monitor._hostName);
	
			if (FTPReply.isPositiveCompletion(monitor._ftpClient.getReplyCode())) {
				verifyFTPCmd(monitor._ftpClient.login(monitor._userName, monitor._password), "login");
				if (monitor._passiveMode) {
					monitor._ftpClient.enterLocalPassiveMode();
				} else {
					monitor._ftpClient.enterLocalActiveMode();
				}
			}
				    				        	
			// Change the default directory
		    if (monitor._baseDir != null) {
		    	verifyFTPCmd(monitor._ftpClient.changeWorkingDirectory(monitor._baseDir), "cwd "+monitor._baseDir);
		    }
		    return(true);
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// getListOfFiles()
        ///
        //////////////////////////////////////////////////////////////////////////
		protected FTPFile[] getListOfFiles() throws IOException {
			String _currentDirectory = "/";
			if (monitor._useSSH) {
				monitor._isIIS = false;
				if (monitor._baseDir != null) {
					if (monitor._baseDir.startsWith("/")) {
						_currentDirectory = monitor._baseDir;
					} else {
						_currentDirectory += monitor._baseDir;
					}
					if (!_currentDirectory.endsWith("/")) {
						_currentDirectory += "/";
					}
				}
				
				// Read the directory				
				Vector files = monitor._sftpClient.ls(_currentDirectory); 
				
				// Build a simple FTPFile array
				int nFiles = 0;
				for (int i=0; i<files.size(); i++) {
					if (((SFTPv3DirectoryEntry)files.get(i)).attributes.isRegularFile()) nFiles++;
				}
				if (nFiles > 0) {
					FTPFile retval[] = new FTPFile[nFiles];
					nFiles = 0;
					for (int i=0; i<files.size(); i++) {
						SFTPv3DirectoryEntry dEntry = (SFTPv3DirectoryEntry)files.get(i);
						if (dEntry.attributes.isRegularFile()) {
							retval[nFiles] = new FTPFile();
							retval[nFiles].setName(dEntry.filename);
							// Determine the file time
							SFTPv3FileAttributes attr = monitor._sftpClient.stat(_currentDirectory+dEntry.filename);
							GMTCalendar cal = new GMTCalendar(attr.mtime.longValue()*1000L);
							retval[nFiles].setTimestamp(cal);
							retval[nFiles].setType(FTPFile.FILE_TYPE);
							nFiles ++;
						}
					}
					return(retval);
				}
				return(null);
			} 
			FTPFile[] files = monitor._ftpClient.listFiles();
			monitor._isIIS = false;
			if (files == null || files.length == 0) {
				files = monitor._ftpClient.listFiles(monitor.new IISFTPFileListParser());
				monitor._isIIS = true;
			}
			return(files);
		}
		
	    //////////////////////////////////////////////////////////////////////////
	    ///
	    /// getRemoteFile()
	    ///
	    //////////////////////////////////////////////////////////////////////////
		protected boolean getRemoteFile(String remoteFile, String localFile) throws IOException {
			String _currentDirectory = "/";
			// If SSH is used, download via SCP
			if (monitor._useSSH) {
				if (monitor._baseDir != null) {
					if (monitor._baseDir.startsWith("/")) {
						_currentDirectory = monitor._baseDir;
					} else {
						_currentDirectory += monitor._baseDir;
					}
					if (!_currentDirectory.endsWith("/")) {
						_currentDirectory += "/";
					}
				}
				if (monitor.isDebugMask(1)) {
					UserMsg.debug(getName()+": Want "+_currentDirectory+remoteFile+" --> "+localFile);
				}
				
				// Trilead "Get" returns a file with the remote file name, so RENAME after the fact
				String localFileSplitDirectory = "/";
				String localFinalFile = localFile;
				int slash = localFile.lastIndexOf("/");
				if (slash >0) {
					localFileSplitDirectory = localFile.substring(0, slash);
					localFinalFile = localFile.substring(slash+1);
				}
				monitor._scpClient.get(_currentDirectory+remoteFile, localFileSplitDirectory);
		
				if (!localFinalFile.equals(remoteFile)) {
					File destination = new File(localFile);
					destination.delete();
					destination = new File(localFileSplitDirectory+"/"+remoteFile);
					if (monitor.isDebugMask(1)) {
						UserMsg.debug(getName()+": Rename "+localFileSplitDirectory+"/"+remoteFile+" --> "+localFile);
					}
					destination.renameTo(new File(localFile));
				}
				if (monitor.isDebugMask(1)) {
					UserMsg.debug(getName()+": Got "+localFile);
				}
				return(true);
			}
			
			// Open the local file
			OutputStream output = new FileOutputStream(localFile);
		
			// Retrieve the file
			boolean retrieved;
			try {
				retrieved = monitor._ftpClient.retrieveFile(remoteFile, output);
			} catch (IOException e) {
				output.close();
				new File(localFile).delete();
				throw e;
			}
			if (retrieved) {
				if (output != null) {
					output.close();
					output = null;
					if (monitor.isDebugMask(1)) {
						UserMsg.debug(getName()+": Got "+localFile);
					}
					return(true);
				}
			} else {
				if (output != null) {
					output.close();
					output = null;
			        new File(localFile).delete();
				}
			}
			return(false);
		}
		

	    //////////////////////////////////////////////////////////////////////////
	    ///
	    /// putRemoteFile()
	    ///
	    //////////////////////////////////////////////////////////////////////////
		protected boolean putRemoteFile(String localLocation) throws IOException {
			String _currentDirectory = "/";
			if (monitor._useSSH) {
				if (monitor._baseDir != null) {
					if (monitor._baseDir.startsWith("/")) {
						_currentDirectory = monitor._baseDir;
					} else {
						_currentDirectory += monitor._baseDir;
					}
					if (!_currentDirectory.endsWith("/")) {
						_currentDirectory += "/";
					}
				}
				
				// Send the file to a directory
				monitor._scpClient.put(localLocation, _currentDirectory, "0644");
				
				if (monitor.isDebugMask(1)) {
					UserMsg.debug(getName()+": Sent "+localLocation);
				}
				return(false);
			} 
			
			// Send the file content
	        InputStream dataIn = new FileInputStream(localLocation);
	        try {
	        	verifyFTPCmd(monitor._ftpClient.storeFile(localLocation, dataIn), "put "+localLocation);
	        	if (monitor.isDebugMask(1)) {
	        		UserMsg.debug(getName()+": Sent "+localLocation);
	        	}
	        } finally {
	        	dataIn.close();
	        }
	        dataIn = null;
	        return(true);
		}
		
	    //////////////////////////////////////////////////////////////////////////
	    ///
	    /// doIntegrityAndUpdateTest() - Polls for new files and then obtain them,
	    /// cancelling any downloads that cannot complete.
	    ///
	    //////////////////////////////////////////////////////////////////////////
		protected boolean doIntegrityAndUpdateTest() {
			// Get a valid time test, and say it failed if not.
			boolean testPassed = true;
			boolean connectionOpen = false;
			boolean loggedIn = false;
			boolean statusFileMade = false;
			boolean rebootSystem = false;

	       	String configPath = System.getProperty("user.dir")+File.separatorChar + "config"+File.separatorChar;
	       	String injarPath = System.getProperty("user.dir")+ File.separatorChar + "injar"+File.separatorChar;
	
	    	if (monitor.isDebugMask(1)) {
	    		UserMsg.debug(getName()+": Polling for files");
	    	}
	    	
	    	if (monitor._hostName != null) {
	            // Catch IO errors   
	    		try {
	    		    String nonValue = "N/A";

		            try {
		                // Connect to server
		                connectionOpen = true;
		            	if (!makeConnection()) {
		            		return(false);
		            	}
		            	loggedIn = true;
		            	testPassed = false;
		            	
			          	// Get the list of remote files
		                FTPFile[] files = getListOfFiles();

		                // Unit specific file name
		    		    String fName = null;

		                // Read the OS file's modification date
		                String fileUpdate = null;
		                String fileUpdateTime = null;
		                
		                // Read the transition file's modification date.
		                String fileTransUpdate = null;
		                String fileTransUpdateTime = null;
		                
		                // Read the firmware file's modification date
		                String fileFirmware = null;
		                String fileFirmwareTime = null;
		                
		                // Read the muliupdate file's modification date
		                String fileMultiupdate = null;
		                String fileMultiupdateTime = null;
		                
		                // Read the config file's modification date.
		                String fileJAR = null;
		                String fileJARTime = null;
		                String fileXML = null;
		                String fileXMLTime = null;
		                
		                // Read the docs file's modification date.
		                String fileDocs = null;
		                String fileDocsTime = null;
		                
		                // Read the Linux OS/FrontEnd/DSP version files based on platform type
		                if ((files != null) && (SMARTSUtil.iAmARockOrTSA())) {
		                	// Check for Linux file names - Start at an old ROCK
		                	String platformName = "RockFS";
		                	if (!System.getProperty("java.vm.name").equalsIgnoreCase("J9")) platformName = "Rock1EABI";
		                	if (SMARTSUtil.iAmARock2()) platformName = "Rock2";
		                	if (SMARTSUtil.iAmAnEtna2()) {
		                		platformName = "Etna2";
		                		if (SMARTSUtil.iAmAnICOBI3()) {
		                			platformName = "iCOBI3";
		                		}
		                	}
		                	if (SMARTSUtil.iAmAPebble()) {
		                		platformName = "Pebble";
		                	}
		                	if (SMARTSUtil.iAmAFireFly()) {
		                		platformName = "TSASMA";
		                	}

		                	int countFiles = 0;
		                	for (int i=0; i<files.length; i++) {
		                    	if (monitor.isDebugMask(1)) {
		                    		UserMsg.debug(getName()+": File found: "+files[i].getName());
		                    	}
		                    	// Check prefix and file name
		                		if (files[i].getName().indexOf("Trans-"+platformName) > 0) {
			                        fileTransUpdateTime = getTimeString(files[i], i);
			                        if (!fileTransUpdateTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".LinuxTransTimeStamp", nonValue))) {
			                        	fileTransUpdate = files[i].getName();
			                        }
			                        countFiles ++;
		                		}
		               		}
		                	// If there are multiple transition files, kill them all
		                	if (countFiles > 1) {
		                		UserMsg.error(getName()+": There are multiple Linux transition files");
		                		fileTransUpdate = null;
		                	}
		                	
		                	// Don't use the OS update file if we also have a transition file to use
		                	if (fileTransUpdate == null) {
			                	countFiles = 0;
			                	for (int i=0; i<files.length; i++) {
			                    	// Check prefix and file name
			                		if (files[i].getName().indexOf("Update-"+platformName) > 0) {
				                        fileUpdateTime = getTimeString(files[i], i);
				                        if (!fileUpdateTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".LinuxOSTimeStamp", nonValue))) {
				                        	fileUpdate = files[i].getName();
				                        }
				                        countFiles ++;
			                		}
			               		}
			                	// If there are multiple OS files, kill them all
			                	if (countFiles > 1) {
			                		UserMsg.error(getName()+": There are multiple Linux update files");
			                		fileUpdate = null;
			                	}
		                	}
		                }

		                // Read the file dates, if files exists at the server
		                if ((files != null) && (files.length > 0)) {
		                	String fModuleFlashUpdateAll =  "firmware_allunits.jar";
			                for (int i=0; i<files.length; i++) {
		                    	if (monitor.isDebugMask(2)) {
		                    		UserMsg.debug(getName()+": Saw "+files[i].getName()+", "+getTimeString(files[i], i));
		                    	}
			                	if (files[i].getName().equalsIgnoreCase(fModuleFlashUpdateAll)) {
			                        fileFirmwareTime = getTimeString(files[i], i);
			                        if (!fileFirmwareTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".FirmwareTimeStamp", nonValue))) {
			                        	fileFirmware = fModuleFlashUpdateAll;
			                        }
			                    }
			                }

			                // Unit specific firmware file
			               	fName = "firmware_"+monitor._smartsId+".jar";
		                	for (int i=0; i<files.length; i++) {
			                	if (files[i].getName().equalsIgnoreCase(fName)) {
			                        fileFirmwareTime = getTimeString(files[i], i);
			                        if (!fileFirmwareTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".FirmwareTimeStamp", nonValue))) {
			                        	fileFirmware = fName;
			                        } else {
			                        	fileFirmware = null;
			                        }
			                  	}
			                }
		                	
			                // Rock2, etna2 and pebble units use multi-update files instead of firmware files
			                if (SMARTSUtil.iAmARock2() || SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmAPebble()) {
			                	fileFirmware = null;
			                	// Don't use the multiupdate file if we also have a OS or transition file to use
			                	if ((fileUpdate == null) && (fileTransUpdate == null)) {
				                	String fMultiupdateAll =  "multiupdate_allunits.tgz";
					                for (int i=0; i<files.length; i++) {
				                    	if (monitor.isDebugMask(2)) {
				                    		UserMsg.debug(getName()+": Saw "+files[i].getName()+", "+getTimeString(files[i], i));
				                    	}
					                	if (files[i].getName().equalsIgnoreCase(fMultiupdateAll)) {
					                        fileMultiupdateTime = getTimeString(files[i], i);
					                        if (!fileMultiupdateTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".MultiupdateTimeStamp", nonValue))) {
					                        	fileMultiupdate = fMultiupdateAll;
					                        }
					                    }
					                }

					                // Unit specific multi-update file
					               	fName = "multiupdate_"+monitor._smartsId+".tgz";
				                	for (int i=0; i<files.length; i++) {
					                	if (files[i].getName().equalsIgnoreCase(fName)) {
					                        fileMultiupdateTime = getTimeString(files[i], i);
					                        if (!fileMultiupdateTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".MultiupdateTimeStamp", nonValue))) {
					                        	fileMultiupdate = fName;
					                        } else {
					                        	fileMultiupdate = null;
					                        }
					                  	}
					                }
			                	}
			                }
		                	
			                // Unit specific config JAR and XML files
			               	fName = "config_"+monitor._smartsId+".jar";
		                	for (int i=0; i<files.length; i++) {
			                	if (files[i].getName().equalsIgnoreCase(fName)) {
			                        fileJARTime = getTimeString(files[i], i);
			                        if (!fileJARTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".ConfigTimeStamp", nonValue))) {
			                        	fileJAR = fName;
			                        }
			                  	}
			                }
			               	fName = "config_"+monitor._smartsId+".xml";
		                	for (int i=0; i<files.length; i++) {
			                	if (files[i].getName().equalsIgnoreCase(fName)) {
			                        fileXMLTime = getTimeString(files[i], i);
			                        if (!fileXMLTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".ConfigXMLTimeStamp", nonValue))) {
			                        	fileXML = fName;
			                        }
			                  	}
			                }				                

			                String fDocs =  "docs_allunits.jar";
		                	for (int i=0; i<files.length; i++) {
			                	if (files[i].getName().equalsIgnoreCase(fDocs)) {
			                        fileDocsTime = getTimeString(files[i], i);
			                        if (!fileDocsTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".DocsTimeStamp", nonValue))) {
			                        	fileDocs = fDocs;
			                        }
			                  	}
			                }

			                fDocs =  "docs_"+monitor._smartsId+".jar";
		                	for (int i=0; i<files.length; i++) {
			                	if (files[i].getName().equalsIgnoreCase(fDocs)) {
			                        fileDocsTime = getTimeString(files[i], i);
			                        if (!fileDocsTime.equalsIgnoreCase(SMARTSModule.getPersistentConfig().getValue(getName()+".DocsTimeStamp", nonValue))) {
			                        	fileDocs = fDocs;
			                        } else {
			                        	fileDocs = null;
			                        }
			                  	}
			                }
		                } else {
		                	if (monitor.isDebugMask(2)) {
		                		UserMsg.debug(getName()+": No files found");
		                	}
		                }
	    	
		                // Fetch files in binary mode
		                if (!monitor._useSSH) {
		                	verifyFTPCmd(monitor._ftpClient.setFileType(FTP.BINARY_FILE_TYPE), "bin");
		                }
		                
		                // Transition files have priority over all other updates
		                if (fileTransUpdate != null) {
		                    String remote = fileTransUpdate;
		                    if (getRemoteFile(remote, "/opt/kmi/updates/pending/"+fileTransUpdate)) {
	        		                // Clear the failure flag and make the pending files executable
	        	                    new File("/opt/kmi/updates/update.failure").delete();
	        		                String[] pendingFiles = new File("/opt/kmi/updates/pending").list();
	        		                boolean isGood = false;
	        		                for (int k=0; k<pendingFiles.length; k++) {
	        		                	try {
		        			            	SystemCall.run("chmod 755 /opt/kmi/updates/pending/"+pendingFiles[k], false);
		        			            	isGood = true;
		        		                } catch (Exception e) { }
		        		                
	        		                }
	        		                if (!isGood) {
	        		                    if (monitor.isDebugMask(1)) {
	        		                    	UserMsg.debug(getName()+": No transition patch exists to be installed");
	        		                    }
	        		                    return(true);
	        		                }
	        		                
	        		                // Mark this one as done. Assume file is good!
	        		                SMARTSModule.getPersistentConfig().setValue(getName()+".LinuxTransTimeStamp", fileTransUpdateTime);
	        		                if (monitor.isDebugMask(1)) {
	        		                	UserMsg.debug(getName()+": Got "+remote);
	        		                }
	        		                
	    	                    // Should only be one file
	        		                fileUpdate = null;
		                    	fileFirmware = null;
		                    	fileMultiupdate = null;
	        		    		fileJAR = null;
	        		    		fileXML = null;
	        		    		fileDocs = null;
		                    	rebootSystem = true;
		                    }
		                }

		                if (fileUpdate != null) {
		                    String remote = fileUpdate;
		                    if (getRemoteFile(remote, "/opt/kmi/updates/pending/"+fileUpdate)) {
	        		                // Clear the failure flag and make the pending files executable
	        	                    new File("/opt/kmi/updates/update.failure").delete();
	        		                String[] pendingFiles = new File("/opt/kmi/updates/pending").list();
	        		                boolean isGood = false;
	        		                for (int k=0; k<pendingFiles.length; k++) {
	        		                	try {
		        			            	SystemCall.run("chmod 755 /opt/kmi/updates/pending/"+pendingFiles[k], false);
		        			            	isGood = true;
		        		                } catch (Exception e) { }
		                
	        		                }
	        		                if (!isGood) {
	        		                    if (monitor.isDebugMask(1)) {
	        		                    	UserMsg.debug(getName()+": No OS patch exists to be installed");
	        		                    }
	        		                    return(true);
	        		                }
	        		                
	        		                // Mark this one as done. Assume file is good!
	        		                SMARTSModule.getPersistentConfig().setValue(getName()+".LinuxOSTimeStamp", fileUpdateTime);
	        		                if (monitor.isDebugMask(1)) {
	        		                	UserMsg.debug(getName()+": Got "+remote);
	        		                }
	        		                
	    	                    // Should only be one file
		                    	fileFirmware = null;
		                    	fileMultiupdate = null;
	        		    		fileJAR = null;
	        		    		fileXML = null;
	        		    		fileDocs = null;
		                    	rebootSystem = true;
		                    }
		                }



		                // Multi-update files are downloaded for process by another process
		                if (fileMultiupdate != null) {
		                    String remote = fileMultiupdate;
		                    if (getRemoteFile(remote, "/opt/kmi/updates/pending/multi_update.tgz")) {
		                    	// Clear the failure flag and make the pending files executable
	     	                    new File("/opt/kmi/updates/update.failure").delete();
	     		                String[] pendingFiles = new File("/opt/kmi/updates/pending").list();
	     		                boolean isGood = false;
	     		                for (int k=0; k<pendingFiles.length; k++) {
	     		                	try {
		        			           	SystemCall.run("chmod 755 /opt/kmi/updates/pending/"+pendingFiles[k], false);
		        			           	isGood = true;
	     		                	} catch (Exception e) { }
	     		                
	     		                }
	     		                if (!isGood) {
	     		                    if (monitor.isDebugMask(1)) {
	     		                    	UserMsg.debug(getName()+": No multiupdate exists to be installed");
	     		                    }
	     		                    return(true);
	     		                }
	     		                
		                    	SMARTSModule.getPersistentConfig().setValue(getName()+".MultiupdateTimeStamp", fileMultiupdateTime);
		            	        if (monitor.isDebugMask(1)) UserMsg.debug(getName()+": Got "+remote);
		                    	
			                    // Should only be one file
		        		    	fileFirmware = null;
		        		    	fileJAR = null;
		        		    	fileXML = null;
		        		    	fileDocs = null;
		                    	rebootSystem = true;
		            		}
		                }


		                if (fileFirmware != null) {
		                    String remote = fileFirmware;
		                    if (getRemoteFile(remote, injarPath+"ftpupdate.jar")) {
		                    	// Request validation of the downloaded file
		                    	immediateValidation(true);
		                    	// Mark this one as done - assume the file will be good!
		                    	SMARTSModule.getPersistentConfig().setValue(getName()+".FirmwareTimeStamp", fileFirmwareTime);
		            	        if (monitor.isDebugMask(1)) UserMsg.debug(getName()+": Got "+remote);
							}
		                }
		                if (fileJAR != null) {
		                    String remote = fileJAR;
		                    if (getRemoteFile(remote, injarPath+"ftpconfig.jar")) {
	        		                // Request validation of the downloaded file
	                    	immediateValidation(true);
	                    	// Mark this one as done - assume the file will be good!
	                    	SMARTSModule.getPersistentConfig().setValue(getName()+".ConfigTimeStamp", fileJARTime);
	                    	if (monitor.isDebugMask(1)) UserMsg.debug(getName()+": Got "+remote);
						 }
		                }
		                if (fileXML != null) {
		                    String remote = fileXML;
		                    if (getRemoteFile(remote, injarPath+"ftpconfig.xml")) {
		                    	immediateValidation(true);
		                    	// Mark this one as done - assume the file will be good!
		                    	SMARTSModule.getPersistentConfig().setValue(getName()+".ConfigXMLTimeStamp", fileXMLTime);
		            	        if (monitor.isDebugMask(1)) UserMsg.debug(getName()+": Got "+remote);
							 }
		                }
		                if (fileDocs != null) {
		                    String remote = fileDocs;
		                    if (getRemoteFile(remote, injarPath+"ftpdocs.jar")) {
		                    	// Request validation of the downloaded file
		                    	immediateValidation(true);
		                    	// Mark this one as done - assume the file will be good!
		                    	SMARTSModule.getPersistentConfig().setValue(getName()+".DocsTimeStamp", fileDocsTime);
		                    	if (monitor.isDebugMask(1)) UserMsg.debug(getName()+": Got "+remote);
		                    }
		                }
		                
		                // Create a status file every file scan
		                statusFileMade = true;
	                	String smartsId = monitor._smartsId;
	                	String fileStatus = "stat_"+smartsId+".txt";
	                	if (monitor.isDebugMask(1)) UserMsg.debug(getName()+": Creating status file");
	                	BufferedWriter output = new BufferedWriter(new FileWriter(fileStatus));
				    	output.write("Station: "+smartsId);
				    	output.newLine();
				    	String value = SMARTSModule.getPersistentConfig().getValue("EventCount", "0");
	               		output.write("Events count: "+value);
			    		output.newLine();
			    		value = RuntimeParams.getParams().getValue("LastTriggerTime", nonValue);
	               		output.write("Last trigger data time: "+value);
			    		output.newLine();
				    	output.write("Last checkin: "+(new Date()).toString());
				    	output.newLine();
				    	output.write("System started on: "+(new Date(RuntimeParams.getSystemStartTime())).toString());
				    	output.newLine();
				    	int startups = SMARTSModule.getPersistentConfig().getInt("NStartups", 1);
	               		output.write("Restart count: "+startups);
			    		output.newLine();
				    	output.write("Software version: "+SMARTSVersion.getSWVersionStr());
			    		output.newLine();
			    		String hwVersion = SMARTSVersion.getHWVersionStr();
			    		if (!hwVersion.equals("N/A")) {
					    	output.write("Hardware version: "+hwVersion);
				    		output.newLine();
			    		}
			    		if (SMARTSUtil.iAmARockOrTSA()) {
			    			// Linux OS use Linux time stamp
				    		String xValue = SMARTSModule.getPersistentConfig().getValue(getName()+".LinuxOSTimeStamp", nonValue);
				    		output.write("Last Linux Update fetch: "+xValue);
				    		output.newLine();
			    		}
		    			if (SMARTSUtil.iAmAnEtna2() || SMARTSUtil.iAmARock2() || SMARTSUtil.iAmAPebble()) {
		    				String yValue = SMARTSModule.getPersistentConfig().getValue(getName()+".MultiupdateTimeStamp", nonValue);
				    		output.write("Last firmware fetch: "+yValue);
		    		    } else {
				    		String yValue = SMARTSModule.getPersistentConfig().getValue(getName()+".FirmwareTimeStamp", nonValue);
				    		output.write("Last firmware fetch: "+yValue);
		    		    }
			    		output.newLine();
			    		value = SMARTSModule.getPersistentConfig().getValue(getName()+".ConfigTimeStamp", nonValue);
			    		output.write("Last config JAR fetch: "+value);
			    		output.newLine();
			    		value = SMARTSModule.getPersistentConfig().getValue(getName()+".ConfigXMLTimeStamp", nonValue);
			    		output.write("Last config XML fetch: "+value);
			    		output.newLine();
			    		value = SMARTSModule.getPersistentConfig().getValue(getName()+".DocsTimeStamp", nonValue);
			    		output.write("Last docs fetch: "+value);
				    	output.newLine();
				    	output.close();
				    	
		                if (!monitor._useSSH) {
			                // Send text content
			                verifyFTPCmd(monitor._ftpClient.setFileType(FTP.ASCII_FILE_TYPE), "ascii");
		                }
		                putRemoteFile(fileStatus);
		            } catch (FTPCommandException e) {
		            	if (!e.getMessage().startsWith("put ")) {
		            		UserMsg.error(getName()+": Command failed: "+e.getMessage());
		                } else {
	                    	if (monitor.isDebugMask(1)) {
	                    		UserMsg.debug(getName()+": Command failed: "+e.getMessage());
	                    	}
		                }
			            if (!statusFileMade) testPassed = false;
		            }
	    		} catch (IOException e) {
	           		UserMsg.error(getName()+": IO Error: "+e.getMessage());
		    		testPassed = false;
	    		}

	            // Disconnect from server
	    		if (connectionOpen) {		    		
		    		try {
			            // Logout from the FTP server and disconnect
		    			if (loggedIn && !monitor._useSSH) {
		    				verifyFTPCmd(monitor._ftpClient.logout(), "quit");
		    			}
		    			loggedIn = false;
		            } catch (FTPCommandException e) {
	           			UserMsg.error(getName()+": Command failed: "+e.getMessage());
		            } catch (IOException ioe) {
		            	
		            }
		    		try {
		    			if (monitor._ftpClient != null) monitor._ftpClient.disconnect();
		    			if (monitor._sftpClient != null) monitor._sftpClient.close();
		    			if (monitor._sshCon != null) monitor._sshCon.close();
		    	    } catch (IOException ioe) {            	
	                }
		    		monitor._ftpClient = null;
		    		monitor._scpClient = null;
		    		monitor._sftpClient = null;
		    		monitor._sshCon = null;
	    			connectionOpen = false;
				}
				
				// If requested, reboot the system
				if (rebootSystem) {
					try {
						SystemCall.run("reboot", false);
						UserMsg.debug(getName()+": The system will now reboot");
					} catch (Exception e) {
						UserMsg.error(getName()+": Unable to send command to reboot the OS");
					}
				}

	        } 
	    	return(testPassed);
		}
	
		private void verifyFTPCmd(boolean goodReturnValue, String cmd) throws FTPCommandException {
			if (!goodReturnValue) {
				throw new FTPCommandException(cmd);
			}
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// immediateValidation() - Requests immediate validation of incoming files.
        ///
        //////////////////////////////////////////////////////////////////////////		
		public synchronized void immediateValidation(boolean restartRequired) {
			_requestedStage = VALIDATING;
			_requestedRestart = restartRequired;
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// immediateNewParameters() - Requests an immediate rebuild of the config JAR.
        ///
        //////////////////////////////////////////////////////////////////////////		
		public synchronized void immediateNewParameters(boolean restartRequired) {
			_requestedStage = REJARRING;
			_requestedRestart = restartRequired;
		}
		
		private synchronized void applyRequestedStage() {
			if (_requestedStage != 0) {
				_stage = _requestedStage;
				_restartRequired = _requestedRestart;
				_requestedStage = 0;
			}
		}
		
		//////////////////////////////////////////////////////////////////////////
        ///
        /// getTimeString()
        ///
        //////////////////////////////////////////////////////////////////////////		
		public String getTimeString(FTPFile f, int index) {
			if (monitor._isIIS) {
				return(monitor._iisDateTime[index]);
			}
	        return((new Date(f.getTimestamp().getTime().getTime())).toString());
		}
    }
}
