package kmi.smarts.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import kmi.tools.CRC16;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * The SMARTS module power cycle recovery functions.
 * <p>
 * When power cycling is enabled in the hardware configuration, a module
 * saves its state to a state file on shutdown and restores it on the
 * following startup. If the restore fails, powerCycleRecoveryFailed()
 * shuts the system down so it can restart cleanly.
 */

public class PowerCycleSupport {
    /**
     * Shared by every module in the JVM. initialize() sets these on its first call only, so later
     * calls with another module change none of them.
     */
    static boolean _initialized = false;
    static boolean _isPowerCycled = false;
    static String  _stateDir = "";
    static int     _versionAccum = 0;
    /**
     * Stays 0 unless initialize() is given a non-null module.
     */
    static int     _configCRC = 0;

    // Operational error indicators
    static boolean _stateSaveError = false;
    static boolean _stateRestoreError = false;

    /**
     * Repeats passes over the first partSize entries until a pass makes no swap. Entries at or
     * past partSize are never read, so unfilled array slots may be null.
     */
    static void sort(String[] str, int partSize) {
	boolean dirty = true;
	while (dirty) {
	    dirty = false;
	    // Each pass moves the largest remaining string to the end of the range.
	    for (int i = 0; i < partSize - 1; i++) {
		if (str[i].compareTo(str[i+1]) > 0) {
		    String s = str[i];
		    str[i] = str[i+1];
		    str[i+1] = s;
		    dirty = true;
		}
	    }
	}
    }

    // Accumulate the CRC of a text file method, ignoring comments.
    static void accumCRC(String filename, CRC16 crc) {
	// Reads the file twice: once to size the array, then to fill it. Lines are sorted before
	// hashing, so reordering lines or editing comments leaves the CRC unchanged.
	int partcount = 0;
	int i = 0;
	
        try {
	    String line = null;
	    BufferedReader nLines = new BufferedReader(new FileReader(filename));
	    while ((line = nLines.readLine()) != null) {
		// Only lines whose first character is '#' are skipped; an indented '#' line is counted and
		// hashed.
		if (line.startsWith("#")) continue;	// Skip comment lines
		partcount++;				// Count real lines
	    }
	    nLines.close();
	    
	    // A file holding only comments adds nothing to the CRC.
	    if (partcount == 0) {
		return;
	    }
	    String[] str = new String[partcount];	// Prepare buffer to accum lines

	    BufferedReader capitLines = new BufferedReader(new FileReader(filename));
	    line = null;
	    while ((line = capitLines.readLine()) != null) {
		if (line.startsWith("#")) continue;	// Skip comment lines
		str[i] = line;				// Capture all real lines
		i++;
	    }
	    capitLines.close();
	    
	    // Sorting makes the CRC depend on the set of lines, not their order.
	    PowerCycleSupport.sort(str, i);		// Sort all file lines

            // update the CRC with all lines
            for (int j = 0; j < i; j++) {
                // Line terminators are not hashed, and bytes come from the platform default
                // charset. A blank line is counted but adds no bytes.
                byte[] data = str[j].getBytes();
                for (int k = 0; k < data.length; k++) {
                    crc.update(data[k]);
                }
	    }

        } catch (FileNotFoundException e) {
            return;

        } catch (IOException e) {
            return;
        }
    }


    /**
     * Initialize power cycle support once.
     * <p>
     * Reads the power cycle setting from the hardware configuration,
     * creates the state directory and computes the version signature
     * and the CRC of the configuration files.
     */
    public static void initialize(SMARTSModule mod) {
	// One-shot guard. Clearing the error flags only here means they stay set for the rest of the
	// run.
	if (!_initialized) {
	    // Extract power cycle setting from hardware info
	    _isPowerCycled = SMARTSModule.getHardwareConfig().getBoolean("PowerCycled", false);

	    // Get to current directory as the working directory
	    _stateDir = System.getProperty("user.dir") + 
			File.separatorChar + 
			"pcstate";

	    // Create the Power Cycle State directory if necessary
	    File dir = new File(_stateDir);
	    if (!dir.exists()) {
		dir.mkdirs();
	    }

	    // Form a signature of the current version for detecting version
	    // changes across power cycle.
	    _versionAccum = 0;
	    // Plain byte sum, e.g. "1.0" gives 49 + 46 + 48 = 143.
	    byte[] buf = SMARTSVersion.getSWVersionStr().getBytes();
	    for (int i = 0; i < buf.length; i++) {
		_versionAccum += buf[i];
	    }

	    // CRC the defining configuration files (along with module config).
	    if (mod != null) {
		_configCRC = 0;
		CRC16 crc = new CRC16();
		// The CRC runs across the three files in this order, so changing the order changes
		// _configCRC.
		accumCRC(System.getProperty("user.dir") + 
				File.separatorChar +
				"config" + File.separatorChar + 
				"layout.cfg", crc);
		accumCRC(System.getProperty("user.dir") + 
				File.separatorChar +
				"config" + File.separatorChar + 
				"hardware.cfg", crc);
		accumCRC(System.getProperty("user.dir") + 
				File.separatorChar +
				"config" + File.separatorChar +
				"modules" + File.separatorChar +
				mod.getName() + ".cfg", crc);
		_configCRC = crc.value();
	    }

	    // Clear error indicators.
	    _stateSaveError = false;
	    _stateRestoreError = false;
	    _initialized = true;
	}
    }

    /**
     * Query PowerCycleSupport on whether or not power cycling is enabled
     *
     * @return true if power cycling is active
     */
    public static boolean isPowerCycled() {
	return _isPowerCycled;
    }


    /**
     * Disable power cycling for subsequent runs.
     * <p>
     * Sets PowerCycled to false in the hardware configuration and
     * rewrites the locked config archive if one exists.
     * This sets the package into NOT powercycled mode, so any subsequent shutdowns
     * will not formally store power cycle information.
     *
     * @param mod	The invoking module
     */
    public static void disablePowerCycling(SMARTSModule mod) {
        // This path is relative to the process working directory, while the rest of the class
        // builds paths from user.dir.
        ConfigFile cfg = new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP
                                       + "hardware.cfg");
        try {
            cfg.read();
            // If read() throws, setValue is skipped, but the archive rewrite and the flag clearing
            // below still run.
            cfg.setValue("PowerCycled", "false");
        } catch (java.io.IOException e) {
            UserMsg.error(mod.getName() + ": Hardware info read: " + e.toString());
        }

	// Rewrite the locked config archive if one exists
	if ((new File(System.getProperty("user.dir") + File.separatorChar +
		      "save" + File.separatorChar +
		      "locked_config.jar")).exists()) {
	    boolean success;
	    String destJar = System.getProperty("user.dir") +
		        File.separatorChar +
		        "save" +
		        File.separatorChar +
		        "locked_config.jar";
	    // Read config
	    SMARTSConfigNonGUI cfgGet = new SMARTSConfigNonGUI(false);
	    String parentDir = System.getProperty("user.dir") +
				File.separatorChar +
				"config" +
				File.separatorChar;
	    // The layout is read only if the module descriptions were read; either failure means no
	    // archive is written.
	    if (cfgGet.readModuleDescr("") && cfgGet.readLayout()) {
		// Write out jar
	        success = cfgGet.writeArchive(parentDir, destJar);
	    } else {
		success = false;
	    }

	    if (!success) {
	        UserMsg.error(mod.getName() + ": Could not create locked_config.jar.");
	    }
	}

        // Cleared even after errors above, so later shutdowns in this run write no state files.
        _isPowerCycled = false;
    }


    /**
     * Has the power cycle state restore process had any errors?
     *
     * @returns the restore error state
     */ 
    public static boolean stateRestoreError() {
	return _stateRestoreError;
    }


    /**
     * Where are all the state files?
     *
     * @returns	the full path to the state directory
     */
    public static String stateDir() {
	return _stateDir;
    }


    /**
     * Name the local state file
     * <p>
     * Each module can have a separate state variable save file.
     * The standard name is "<module name>.pcs".
     *
     * @returns	the full name of the state file - use for read from or write to
     */
    public static String myStateFile(SMARTSModule mod) {
	// Call after initialize(). Before that _stateDir is empty and the path starts at the
	// separator.
	return _stateDir + File.separator + mod.getName() + ".pcs";
    }


    /**
     * Interpret the signature.
     *
     * @returns	an int describing the summary of the version string
     */
    public static int versionAccum() {
	return _versionAccum;
    }


    /**
     * Retrieve the Config CRC.
     *
     * @returns an int describing the CRC of the relevant config info
     */
     public static int configCRC() {
	return _configCRC;
     }


    /**
     * clear the state directory.
     * <p>
     * This will purge all files from the state directory and clear
     * the module's saved-state flag.
     */
    public static void purgePowerCycleStates(SMARTSModule mod) {
	File mydir = new File(stateDir());
	if (mydir != null) {
	    // Deletes every file in the directory, whatever its extension and whichever module wrote
	    // it. listFiles() gives null when the directory is missing, and then nothing is deleted.
	    File[] dirContents = mydir.listFiles();
	    if (dirContents != null) {
		for (int i = 0; i < dirContents.length; i++) {
		    String nextFilename = dirContents[i].getAbsolutePath();
		    File nextFile = new File(nextFilename);
		    nextFile.delete();
		}
	    }
	}
        // Clearing the saved flag stops the next powerCycledStartup() from trying a restore.
        mod.setPersistentParam("PowerCycledStateSaved", null);
    }

    /**
     * Trigger restart based on a recovery failure.
     * <p>
     * If the state restore had an error, reports it, shuts down
     * and marks the module ready for shutdown.
     *
     * @return true if a restore error occurred
     */
    public static boolean powerCycleRecoveryFailed(SMARTSModule mod) {
	// Set only by powerCycledStartup(), so call this after it.
	if (_stateRestoreError) {
	    UserMsg.error(mod.getName() + ": " +
			    "Power Cycle states corrupted. Restarting to recover.");
	    kmi.smarts.lib.SMARTSModuleFactory.shutdown();
	    mod.setReadyForShutdown();
	    return true;
	}
	return false;
    }


    /**
     * Prepare the persistent parameter summary telling if state save
     * was done successfully.
     */
    public static void finalPowerCycleSaveStatus(SMARTSModule mod) {
	// Nothing is recorded when power cycling is off. Call this after powerCycledShutdown(), since
	// any failed save since initialize() makes it write "false".
	if (_isPowerCycled) {
	    if (_stateSaveError) {
		// Clear the flag indicating successful power cycle save
		mod.setPersistentParam("PowerCycledStateSaved", "false");

	    } else {
		// Set a flag to indicate successful power cycle save
		mod.setPersistentParam("PowerCycledStateSaved", "true");
	    }
	}
    }


    /**
     * Help initiate power cycle recovery.
     * <p>
     * If power cycling is enabled and a state save was recorded, the
     * module restores its state from its state file.
     * A return from here of true indicates that no problems occurred
     * and that recovery of module specifics can continue.
     *
     * @return 		true if all goes well, false if an error occurs.
     */
    public static boolean powerCycledStartup(SMARTSModule mod) {
	boolean success = true;
	// Off, or no recorded save: returns true without touching the state directory.
	if (_isPowerCycled) {
	    // Only get recovery state if a state save was recorded.
	    if (SMARTSModule.getPersistentConfig()
		   .getBoolean(mod.getName() + "." + "PowerCycledStateSaved", 
			       false)) {

		// Check whether any state files exist.
		File mydir = new File(stateDir());
		if (mydir != null) {
		    File[] dirContents = mydir.listFiles();
		    if (dirContents != null) {
			// A .pcs file from any module counts. If another module's file exists but this
			// module's does not, the open below fails.
			boolean havePCStates = false;
			for (int i = 0; i < dirContents.length; i++) {
			    String nextFilename = dirContents[i].getAbsolutePath();
			    if (nextFilename.endsWith(".pcs")) {
				havePCStates = true;
				break;
			    }
			}
			// No state files: nothing to restore.
			if (!havePCStates) return true;

		    }
		}

		// Read the module state from its state file.
		DataInputStream din = null;
		// A missing state file for this module is reported as a restore failure.
		try {
		    din = new DataInputStream(
			new BufferedInputStream(new FileInputStream(myStateFile(mod))));
		    success = mod.handlePowerCycleRestore(din);

		} catch (FileNotFoundException e) {
		    success = false;
		} catch (IOException e) {
		    success = false;
		}
		// A close failure also counts as a restore failure.
		try {
		    if (din != null) {
			din.close();
		    }
		} catch (IOException e) {
		    success = false;
		}
	    }
	}

	if (!success) {
	    // Sticky: stays set until the process restarts, and powerCycleRecoveryFailed() reads it.
	    _stateRestoreError = true;
	}
	return success;
    }


    /**
     * Capture state data at power-cycle.
     * <p>
     * If power cycling is enabled, the module writes its state to its state file.
     * 
     * @return 		 true if all goes well, false in an error occurs.
     */
    public static boolean powerCycledShutdown(SMARTSModule mod) {
	boolean success = true;
	if (_isPowerCycled) {
	    DataOutputStream dout = null;
	    try {
		// FileOutputStream truncates any previous state file. A failed save can therefore leave a
		// partial file behind.
		dout = new DataOutputStream(
			    new BufferedOutputStream(new FileOutputStream(myStateFile(mod))));
		success = mod.handlePowerCycleSave(dout);
		// Flushing inside the try means a write error in the buffered data is caught here, not
		// lost in close().
		dout.flush();

	    } catch (IOException e) {
		// Show event but allow finish
		success = false;
	    }
	    try {
		if (dout != null) {
		    dout.close();
		}
	    } catch (IOException e) {
		// Show event but allow finish
		success = false;
	    }
	}

	if (!success) {
	    // Sticky, so one failed module save makes finalPowerCycleSaveStatus() record "false".
	    _stateSaveError = true;
	}
	return success;
    }
}
