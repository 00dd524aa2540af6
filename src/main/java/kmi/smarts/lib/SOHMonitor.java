package kmi.smarts.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kmi.jsupport.JSupport;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * Detects logical states that should be reported to the SOH server. Logical states can be warnings or problems.
 * Each warning or problem state is specified by a separate bit in an internal bit map.
 *
 * This StateOfHealth monitor does *NOT* send packets. Instead
 * it has an "isChanged()" method which indicates that the state of health has changed.
 * The owner of this monitor asks for notifications such that packets get sent when
 * appropriate.
 *
 */
public class SOHMonitor
{
    //SOH state flags
    final int SOH_OK              = 0x0000;
    final int SOH_RESTARTED       = 0x0020;
    final int SOH_TEMPERATURE     = 0x0001;
    final int SOH_HUMIDITY        = 0x0002;
    final int SOH_BATTERY         = 0x0004;
    final int SOH_VOLTAGE         = 0x0008;
    final int SOH_CLKQUAL         = 0x0010;
    /**
     * Bits below _problem are warnings; any flag value at or above it counts as a problem in
     * isWarning and isProblem.
     */
    private final int _problem    = 0x0040;
    /**
     * Storage is the only state set to the problem bit, so a disk failure makes isProblem true
     * whatever else is set.
     */
    final int SOH_STORAGE         = 0x0000 | _problem;
    /**
     * 8 * 60 * 60000 = 28,800,000 ms between write/read tests.
     */
    final int FSTEST_PERIOD_MILLIS= 8 * 60 * 60000; //8 hours

    //config state
    private int _sohLimitTimeQuality;
    private int _sohLimitStorage;
    private int _sohLimitLowUptimeMins;
    private double _sohLimitVoltsMin;
    private double _sohLimitVoltsMax;
    private double _sohLimitBattery;
    private double _sohLimitTempCMin;
    private double _sohLimitTempCMax;
    private double _sohLimitHumidity;
    private Parameters _config;

    //SOH state (logical)
    private int _sohFlags = 0;
    private int _prevSOHFlags = 0;
    private StringBuffer _sohStrings = new StringBuffer();
    private StringBuffer _sohDetails = new StringBuffer();
    private boolean _isFSCKError = false;   //file system check failed (once)
    private boolean _isWRTestError = false; //read/write test error
    /**
     * Starts at 0 so the first check always runs the write/read test.
     */
    private long _lastWRTestMillis = 0;

    /**
     * Class constructor.
     *
     * @param config
     */
    public SOHMonitor(Parameters config)
    {
        _config = config;

        // Limits are read only here, so later config changes are not seen by this monitor.
        _sohLimitBattery      = _config.getDouble("SOHLimitBatt", 11.9);
        _sohLimitHumidity     = _config.getDouble("SOHLimitHumidity", 60.0);
        _sohLimitLowUptimeMins= _config.getInt("SOHLimitLowUptimeMins", 30);    
        _sohLimitStorage      = _config.getInt("SOHLimitStorage", 95);
        _sohLimitTempCMax     = _config.getDouble("SOHLimitTempCMax", 65.0);
        _sohLimitTempCMin     = _config.getDouble("SOHLimitTempCMin", -20.0);
        _sohLimitTimeQuality  = _config.getInt("SOHLimitTimeQuality", 75);
        _sohLimitVoltsMax     = _config.getDouble("SOHLimitVoltsMax", 24.9);
        _sohLimitVoltsMin     = _config.getDouble("SOHLimitVoltsMin", 11.9);
        
        //Only do the slow fs or old log checks once...
        _isFSCKError          = isFSCKLogError();
    }

    /**
     * Returns the state of health for all digitizers connected to this logger.
     *
     * @return SOH flags.
     */
    public int SOHCheckAllDigitizers()
    {
        // Counts digitizers by probing dig1.Name, dig2.Name, ... until one is missing, so
        // numbering must be contiguous from 1; a gap hides every digitizer after it.
        int digCount;
        //TODO: get this from config file
        for(digCount=0; RuntimeParams.getParams().getValue("dig"+(digCount + 1) + ".Name") != null; digCount++) {        }

        // Saving the old flags before clearing is what lets isChanged compare this check with the
        // last one.
        _prevSOHFlags = _sohFlags;
        _sohFlags = 0;
        _sohStrings.setLength(0);
        Parameters p = RuntimeParams.getParams();

        //for each digitizer on this system
        for(int x=0; x < digCount; x++) {
            // Flags are OR'd across digitizers, so the result is the union of all their states.
            String digID = "dig"+(x + 1);
            if(_sohStrings.toString().equals("OK"))
                _sohStrings.setLength(0);
            else if(_sohStrings.length() > 0)
                _sohStrings.append(" ");

            //temperature SOH check -- check only if non-null
            String val; String paramName;
            paramName = ParamsList.tokenize("$sta$.LocalTemperature", "sta", digID);
            val = p.getValue(paramName);
            if (val != null) {
                double tempC = Misc.atod(val);
        	    if(tempC < _sohLimitTempCMin || tempC > _sohLimitTempCMax) {
                    _sohFlags |= SOH_TEMPERATURE;
                    _sohStrings.append("TEMPERATURE ");
                }
            }

            //humidity SOH check -- check only if non-null
            paramName = ParamsList.tokenize("$sta$.LocalHumidity", "sta", digID);
            val = p.getValue(paramName);
            if (val != null) {
        	    if(Misc.atod(val) > _sohLimitHumidity) {
                    _sohFlags |= SOH_HUMIDITY;
                    _sohStrings.append("HUMIDITY ");
                }
            }

            //battery voltage SOH check -- check only if non-null
            paramName = ParamsList.tokenize("$sta$.LocalBattery", "sta", digID);
            val = p.getValue(paramName);
            if (val != null) {
				// Units that are not a rock or TSA report the battery as a negative value, so for
				// them any reading of zero or more is flagged.
				double batt = Misc.atod(val);
				boolean rock     = p.getBoolean(digID + ".Rock", false);
				boolean tsa      = p.getBoolean(digID + ".TSA", false);
				//if you aren't a rock or TSA, only flag a non-negative battery reading.
				if(SMARTSUtil.iAmARockOrTSA() || rock || tsa) {
				    // Default limit 11.9: a reading of 11.8 is flagged, 11.9 is not.
				    if (batt < _sohLimitBattery) {
				        _sohFlags |= SOH_BATTERY;
				        _sohStrings.append("BATTERY ");
				    }
				} else if(batt >= 0) {
				    //now battery should be negative, however,
				    //on some dataloggers, the battery is
				    //positive, so, log if it's ever positive
				    _sohFlags |= SOH_BATTERY;
				    _sohStrings.append("BATTERY ");
				}
            }

            //power supply voltage SOH check
            paramName = ParamsList.tokenize("$sta$.LocalVoltage", "sta", digID);
            val = p.getValue(paramName);
            if (val != null) {
                double voltage = Misc.atod(val);
                if(voltage < _sohLimitVoltsMin) {
                    _sohFlags |= SOH_VOLTAGE;
                    _sohStrings.append("VOLTAGE ");
                }
                else if(voltage > _sohLimitVoltsMax) {
                    _sohFlags |= SOH_VOLTAGE;
                    _sohStrings.append("VOLTAGE ");
                }
            }

            //time quality SOH check  -- check only if non-null
            paramName = ParamsList.tokenize("$sta$.LocalClockQuality", "sta", digID);
            val = p.getValue(paramName);
            if (val != null) {
        	    if(Misc.atod(val) < _sohLimitTimeQuality) {
                    _sohFlags |= SOH_CLKQUAL;
                    _sohStrings.append("TIME_QUALITY ");
                }
            }

            //disk storage available SOH check  
            String dataDir = p.getValue("DataDir", "");
            dataDir = FileUtil.fixPath(dataDir);
            if (!dataDir.endsWith(File.separator)) {
                dataDir = dataDir + File.separator;
            }
            
	        //run test ~every 8 hours
	        if(System.currentTimeMillis() - _lastWRTestMillis > FSTEST_PERIOD_MILLIS)
	        {
	            _lastWRTestMillis = System.currentTimeMillis();
	            // The test targets the data directory under the root, not DataDir; its result is
	            // reused until the period passes again.
	            _isWRTestError = isWriteReadError(""+File.separator+"data");
	    	}
	
            //get the disk size
	        long total = JSupport.getDiskKBTotal(dataDir);
	        // Under 1000 KB total is treated as a failed disk; this also keeps the percentage
	        // below from dividing by zero.
	        if( _isFSCKError || _isWRTestError || total < 1000) {
	            _sohFlags |= SOH_STORAGE;
	            _sohStrings.append("DISK_FAIL ");
	        } else {
		        long free    = JSupport.getDiskKBAvailable(dataDir);
		        long used    = total-free;
		        // Long division truncates before the double conversion: 999 used of 1000 gives 99,
		        // not 99.9, so the default 95 limit trips at a whole 95% or more.
		        double perc  = (used*100)/total;
		        if( perc >= _sohLimitStorage ) {
		            _sohFlags |= SOH_STORAGE;
		            _sohStrings.append("LOW_DISK ");
		        }
	        }

            // check for low uptime restart
            long systemStartTime = p.getLong("SMARTS.SystemStartTime", 0) / 1000; // system start time in seconds
            long nowTime = System.currentTimeMillis() / 1000; // system current time in seconds
            // With no SMARTS.SystemStartTime the start is 0, the uptime is huge and no restart is
            // flagged. Default limit is 30 min = 1800 s.
            if (nowTime - systemStartTime < _sohLimitLowUptimeMins * 60) {
                _sohFlags |= SOH_RESTARTED;
                _sohStrings.append("RECENT_RESTART ");
            }

            //finally, drop the last space from the soh string
            if(_sohStrings.length() > 0)
                _sohStrings.setLength(_sohStrings.length() - 1);
            else {
                // OK is written only when no state string was added.
                _sohStrings.append("OK");
            }

        }//end for each digitizer on this system

        // With no digitizers the flags are 0 and the string stays empty.
        return _sohFlags;
   }

    /**
     * Returns the state of health for the first digitizer on this
     * logger. Will return > 0 if there is a warning or problem.
     *
     * @return SOH flags.
     */
    public int SOHCheck()
    {
        // Details are cleared and filled only by this method.
        _prevSOHFlags = _sohFlags;
        _sohFlags = 0;
        _sohStrings.setLength(0);
        _sohDetails.setLength(0);
        Parameters p = RuntimeParams.getParams();

        //Check only the first digitizer on this logger
        String digID = "dig1";

        //temperature SOH check -- check only if non-null
        String val; String paramName;
        paramName = ParamsList.tokenize("$sta$.LocalTemperature", "sta", digID);
        val = p.getValue(paramName);
        if (val != null) {
            double tempC = Misc.atod(val);
	        if(tempC < _sohLimitTempCMin || tempC > _sohLimitTempCMax) {
                _sohFlags |= SOH_TEMPERATURE;
                _sohStrings.append("TEMPERATURE ");
            }
            // Details record every reading present, in range or not.
            _sohDetails.append("Temperature="+Misc.places(tempC,1)+" ");
        }

        //humidity SOH check -- check only if non-null
        paramName = ParamsList.tokenize("$sta$.LocalHumidity", "sta", digID);
        val = p.getValue(paramName);
        if (val != null) {
            double humid = Misc.atod(val);
    	    if(humid > _sohLimitHumidity) {
                _sohFlags |= SOH_HUMIDITY;
                _sohStrings.append("HUMIDITY ");
            }
            _sohDetails.append("Humidity="+Misc.places(humid,1)+" ");
        }

        //battery voltage SOH check -- check only if non-null
        paramName = ParamsList.tokenize("$sta$.LocalBattery", "sta", digID);
        val = p.getValue(paramName);
        if (val != null) {
			double batt = Misc.atod(val);
			boolean rock     = p.getBoolean("dig1.Rock", false);
			boolean tsa      = p.getBoolean("dig1.TSA", false);
			//if you aren't a rock or TSA, only flag a non-negative battery reading.
			if(SMARTSUtil.iAmARockOrTSA() || rock || tsa) {
			    if (batt < _sohLimitBattery) {
			        _sohFlags |= SOH_BATTERY;
			        _sohStrings.append("BATTERY ");
			    }
			} else if(batt >= 0) {
			    //now battery should be negative, however,
			    //on some dataloggers, the battery is
			    //positive, so, log if it's ever positive
			    _sohFlags |= SOH_BATTERY;
			    _sohStrings.append("BATTERY ");
			}
            // Absolute value so a negative battery reading shows as positive volts.
            _sohDetails.append("Battery="+Misc.places(Math.abs(batt),1)+" ");
        }

        //power supply voltage SOH check
        paramName = ParamsList.tokenize("$sta$.LocalVoltage", "sta", digID);
        val = p.getValue(paramName);
        if (val != null) {
            double voltage = Misc.atod(val);
            if(voltage < _sohLimitVoltsMin) {
                _sohFlags |= SOH_VOLTAGE;
                _sohStrings.append("VOLTAGE ");
            }
            else if(voltage > _sohLimitVoltsMax) {
                _sohFlags |= SOH_VOLTAGE;
                _sohStrings.append("VOLTAGE ");
            }
            _sohDetails.append("Voltage="+Misc.places(voltage,1)+" ");
        }

        //time quality SOH check  -- check only if non-null
        paramName = ParamsList.tokenize("$sta$.LocalClockQuality", "sta", digID);
        val = p.getValue(paramName);
        if (val != null) {
            double qual = Misc.atod(val);
    	    if(qual < _sohLimitTimeQuality) {
                _sohFlags |= SOH_CLKQUAL;
                _sohStrings.append("TIME_QUALITY ");
            }
            // Truncated to a whole number for the details text.
            _sohDetails.append("TimeQuality="+(int)qual+" ");
        }

        //disk storage available SOH check  
        String dataDir = p.getValue("DataDir", "");
        dataDir = FileUtil.fixPath(dataDir);
        if (!dataDir.endsWith(File.separator)) {
            dataDir = dataDir + File.separator;
        }
        
        //run test ~every 8 hours
        if(System.currentTimeMillis() - _lastWRTestMillis > FSTEST_PERIOD_MILLIS)
        {
            _lastWRTestMillis = System.currentTimeMillis();
            _isWRTestError = isWriteReadError(""+File.separator+"data");
    	}

        //get the disk size
        long total = JSupport.getDiskKBTotal(dataDir);
        if( _isFSCKError || _isWRTestError || total < 1000) {
            _sohFlags |= SOH_STORAGE;
            _sohStrings.append("DISK_FAIL ");
            // Details say FAIL instead of a percentage when the disk test failed.
            _sohDetails.append("Storage=FAIL ");
        } else {
	        long free = JSupport.getDiskKBAvailable(dataDir);
	        long used = total-free;
	        double perc = (used*100)/total;
	        if( perc >= _sohLimitStorage ) {
	            _sohFlags |= SOH_STORAGE;
	            _sohStrings.append("LOW_DISK ");
	        }
	        _sohDetails.append("Storage="+Misc.places(perc,1)+" ");
        }

        // check for low uptime restart
        long systemStartTime = p.getLong("SMARTS.SystemStartTime", 0) / 1000; // system start time in seconds
        long nowTime = System.currentTimeMillis() / 1000; // system current time in seconds
        if (nowTime - systemStartTime < _sohLimitLowUptimeMins * 60) {
            _sohFlags |= SOH_RESTARTED;
            _sohStrings.append("RECENT_RESTART ");
        }

        //finally, drop the last space from the soh string
        if(_sohStrings.length() > 0)
            _sohStrings.setLength(_sohStrings.length() - 1);
        else {
            _sohStrings.append("OK");
        }

        // Nonzero when any check fired; isWarning and isProblem tell the level.
        return _sohFlags;
    }

    public int getSOHFlags()
    {
        return _sohFlags;
    }

    public String getSOHString()
    {
        return _sohStrings.toString();
    }

    public String getSOHDetails()
    {
        return _sohDetails.toString();
    }

    /**
     * Returns true if the state of health has changed.
     *
     * @return
     */
    public boolean isChanged()
    {
        // True after a check whose flags differ from the check before, until ackChange is called.
        return _sohFlags != _prevSOHFlags;
    }

    /**
     * Acknowledges a change was detected.
     */
    public void ackChange()
    {
        // isChanged returns false until a later check changes the flags.
        _prevSOHFlags = _sohFlags;
    }

    public boolean isOK()
    {
        return _sohFlags == 0;
    }
    public boolean isWarning()
    {
        // Some warning bit is set and the storage bit is not.
        return _sohFlags > 0 && _sohFlags < _problem;
    }
    public boolean isProblem()
    {
        return _sohFlags >= _problem;
    }

    /**
     * Tests if a call to fsck failed on startup. Looks in /var/log/fsck/checkfs and checkroot
     * for "FAIL".
     *
     * @return
     */
    private boolean isFSCKLogError()
    {
        // grep -q exits 0 on a match, so rc 0 means a log contains "fail" in any case.
        String FSCK_LOG_PATH = "/var/log/fsck/";
        String findFail = "grep -iq fail ";
        boolean b = false;

        try {
            File f = new File(FSCK_LOG_PATH);
            // No log directory means no recorded check; treated as no error.
            if(!f.isDirectory())
                return false;

            //try to find "fail" in the checkroot log
            Process p;
            p = Runtime.getRuntime().exec(findFail + FSCK_LOG_PATH+"checkroot");
            // Waits for grep to end so exitValue does not throw.
            p.waitFor();

            int rc = p.exitValue();
            if(rc == 0)
                return true;
            else {
                //try to find "fail" in the checkfs log
                p = Runtime.getRuntime().exec(findFail + FSCK_LOG_PATH+"checkfs");
                p.waitFor();

                rc = p.exitValue();
                if(rc == 0)
                    return true;
            }
        }
        catch(Exception x) {}

        // Any exception, such as grep not being runnable, ends up here as false.
        return b;
    }

    /**
     * Tests if a file system read/write test failed.
     *
     * @param dirPath   path to root dir of file system to test
     * @return
     */
    private boolean isWriteReadError(String dirPath)
    {
        // Hidden file inside dirPath, overwritten on each run.
        String filespec = dirPath+File.separator+".kmifstest.tmp";
        boolean b = false;
        String contents = "TEST0123456789012345678901234567890123456789TEST";
        byte[] bytesIn = new byte[contents.length()];

        FileOutputStream fos = null;
        FileInputStream fis = null;

        File f = new File(dirPath);
        // A missing directory reports no error.
        if( f.isDirectory() )
        {
            b = true; //assume failure until the test passes
            try
            {
                //write 1 file
                fos = new FileOutputStream(filespec);
                // The contents are ASCII, so the bytes match the string length read back.
                fos.write(contents.getBytes());
                fos.close();
                fos=null;
            
                //read 1 file
                fis = new FileInputStream(filespec);
                fis.read(bytesIn);
                fis.close();
                fis=null;
                
                //if we read the file successfully, and it has the same contents,
                //assume the file system isn't corrupted
                b =  !(new String(bytesIn).equals(contents));

            }
            catch(Exception x)
            {
            } finally {
            	// The test file is deleted whether or not the test passed.
            	try { 
            		(new File(filespec)).delete(); 
            		if( fos != null ) {
            			fos.close();
            		}
            		if( fis != null ) {
            			fis.close();
            		}
            	} catch (Exception x) {}
            }
        }
        return b;
    }

}
