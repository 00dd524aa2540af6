/*
 * Holds fixed software version constants and, when the class loads, reads the hardware version
 * from a configuration file, exposing both through static getters. If the file can't be read, the
 * hardware numbers stay -1 and the string stays "N/A". A key missing from a readable file reads as
 * 0.
 */
package kmi.smarts.lib;

import java.io.File;
import java.io.IOException;

import kmi.tools.ConfigFile;

public class SMARTSVersion {
		
// ************************************

    private static final int _swMajor = 3;
    private static final int _swMinor = 22;
    private static final String _swRev = "002";
    private static final boolean _beta = false;

    private static final String _rockTalkVersion = "0.50";    
    private static final String _copyRightYear = "2024";
    private static final String _modificationDate = "Jan 10, 2024";
    private static final String _partNumber = "304708";
// ************************************


    private static int _hwMajor = -1;
    private static int _hwMinor = -1;
    private static int _hwRev = -1;
    /**
     * The watchdog flag stays false both when the file is absent and when its key is missing.
     */
    private static boolean _hwWatchdog = false;
    private static String _hwVersionStr = "N/A";

    static private final String _hwVersionPath = File.separator + "smartshwversion.cfg";

    static {
        // Runs once on first use of the class, so every hardware getter sees the loaded values.
        staticInit();
    }

    //return Actual Version, not A or B or C padded
    static public String getSWVersionStr() {
        // With the current constants this gives "3.22.002"; a beta build adds a trailing "b".
        String s = _swMajor + "." + _swMinor;
        if (_swRev != null) s += ("." + _swRev);
        if (_beta) s += "b";
        return s;
    }

    static public String getRockTalkVersion() {
      return _rockTalkVersion;
    }

    static public int getSWMajor() {
        return _swMajor;
    }
    static public int getSWMinor() {
        return _swMinor;
    }
    static public String getSWRev() {
        return _swRev;
    }

    static public String getHWVersionStr() {
        return _hwVersionStr;
    }
    static public int getHWMajor() {
        return _hwMajor;
    }
    static public int getHWMinor() {
        return _hwMinor;
    }
    static public int getHWRev() {
        return _hwRev;
    }
    static public boolean isHWWatchdog() {
        return _hwWatchdog;
    }

    static public String getCopyRightYear() {
        return _copyRightYear;
    }

    static public String getModificationDate() {
        return _modificationDate;
    }

    static public String getPartNumber() {
        return _partNumber;
    }

    static private void staticInit() {
        try {
            // The File.separator prefix places the file in the root directory, e.g.
            // "/smartshwversion.cfg" on Unix.
            ConfigFile hwvf = new ConfigFile(_hwVersionPath);
            hwvf.read();
            _hwMajor = hwvf.getInt("HWMajor", 0);
            _hwMinor = hwvf.getInt("HWMinor", 0);
            _hwRev = hwvf.getInt("HWRev", 0);
           _hwWatchdog = hwvf.getBoolean("HWWatchdog", false);
            
            // E.g. HWMajor 2, HWMinor 1 and no HWRev key give "2.1.0".
            _hwVersionStr = _hwMajor + "." + _hwMinor + "." + _hwRev;
            
            
           } catch (IOException e) {
            // missing hardware version file leaves the defaults in place
            return;
        }
    }


}
