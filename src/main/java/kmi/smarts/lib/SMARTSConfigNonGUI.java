/*
 * Holds the configuration of a set of remote units and of the module layout that runs on them, and
 * reads and writes it as text files under a config directory. The constructor loads per-unit
 * connection settings from SMARTSTalk.ini into parallel arrays indexed by unit. readModuleDescr
 * fills the module descriptor, and readLayout then fills the layout, plugin and hardware settings;
 * the descriptor must be read first because readLayout looks up each entry's type in it to count
 * instances. validateLayout checks the layout against the descriptor, the make*ReadyForEdit
 * methods rebuild the cached debug, smarts and hardware Parameters, and the build*PED methods turn
 * those into widget descriptions for an editor. writeLayout rebuilds the caches again and writes
 * layout.cfg, the three config files, one file per layout entry and the plugin files.
 */
package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.ResourceBlockReader;

/**
 * displaySMARTSName and hardwareParamGet are public, non-final methods that do nothing or return a
 * constant here; they are the points where a subclass can react to state changes or supply
 * hardware values that must be set by hand.
 */
public class SMARTSConfigNonGUI
{
    /**
     * Directory prefix for every config file. File names are appended to it directly, so it must
     * end with the separator; the constructor default does, and writeUpdatedConfig and
     * chooseConfigPath add one when it is missing.
     */
    protected String _cfgPath;

    /**
     * Index into the per-unit arrays of the unit currently selected. It is -1 only until the
     * constructor reads CurrentIndex, and it is never range-checked when set, which is why
     * getCurrentSMARTSName tests it before use.
     */
    protected int _currentSMARTSIndex = -1;

    /**
     * Replaced in the constructor by the ArchiveDirectory entry, which defaults to the user.home
     * system property, so the "." value holds only during construction.
     */
    protected String _archiveDirectory = ".";

    /**
     * Same life cycle as the archive directory, read from FirmwareDirectory; its setter saves
     * SMARTSTalk.ini at once through writeUpdatedConfig.
     */
    protected String _firmwareDirectory = ".";

    /*
     * Rock communication parameters
     */
    protected String[] _smartsPath;

    /**
     * This path and the two below are shared by all units, unlike the per-unit arrays. Their
     * setters only change memory, so writeUpdatedConfig must be called to save them.
     */
    protected String _fileXferPath;

    protected String _consoleConnectPath;

    protected String _osConnectPath;

    /**
     * This array and the others through _smartsNames are parallel: element i of each describes
     * unit i, and they are created, grown and shrunk together so that all have length
     * _smartsSelectCount.
     */
    protected boolean[] _useSCP;

    protected boolean[] _useFTP;

    /**
     * Port numbers per unit. They default to 22 for SCP and 21 for FTP when the ini has no entry,
     * and addSMARTSInfo gives a newly added unit these same values.
     */
    protected int[] _useSCPPort;

    protected int[] _useFTPPort;

    protected String[] _smartsIPAddress;

    protected String[] _smartsCommandPort;

    protected String[] _smartsFTPName;

    /**
     * Decoded from the KMICode entry of SMARTSTalk.ini; a missing or empty entry yields an empty
     * string, because PasswordSimpleDecrypt returns an empty string for empty input.
     */
    protected String _password;

    /**
     * Per-unit passwords held in decoded form; they are encoded again by PasswordSimpleCrypt only
     * when writeUpdatedConfig stores them as ConsoleCode and FTPCode.
     */
    protected String[] _consolePassword;

    protected String[] _ftpPassword;

    protected boolean[] _ftpBasedir;

    /**
     * Number of configured units and the length every per-unit array must have. The constructor
     * raises values below 1 to 1, and addSMARTSInfo and delSMARTSInfo keep it in step with the
     * arrays.
     */
    protected int _smartsSelectCount;

    protected String[] _smartsNames;

    /**
     * Set to true only as the last statement of the constructor, so it remains false if
     * construction ended with an exception.
     */
    protected boolean _createdOK;

    /**
     * True when the constructor read SMARTSTalk.ini. When false, every connection setting takes
     * its built-in default and advanced mode is forced off.
     */
    protected boolean _diskBased;

    /*
     * Layout information
     */
    protected SMARTSLayout _layout = new SMARTSLayout();

    /**
     * Saved copies of the layout and the three configurations; checkLayoutSaving sets all four to
     * null.
     */
    protected SMARTSLayout _oldLayout = null;

    protected Parameters _oldDebug = null;

    protected Parameters _oldSMARTS = null;

    protected Parameters _oldHardware = null;

    public class forEach
    {
        public String symbol;

        public int range;

        public int lineCount;
    }

    public class modLinks
    {
        public int mtype;

        public String name;

        public String category;

        public long seq;

        public ArrayList list;
    }

    /*
     * SMARTS Extended Configuration information
     */
    protected SMARTSCfgSupport _support = new SMARTSCfgSupport();

    /**
     * Module descriptor handed to _support in the constructor. It holds the module types, the
     * per-type instance counts changed through adjustInstance, and the extended configuration
     * groups that the build and update methods walk by group number.
     */
    protected SMARTSModuleDescriptor _mdescr = new SMARTSModuleDescriptor();

    /**
     * Cached debug, smarts and hardware configurations. Null means not loaded: updateDebugConfig
     * and updateSMARTSConfig then read their files, while updateHardwareConfig starts from an
     * empty set. clearLayout resets all three to null.
     */
    public Parameters _debug = null;

    public Parameters _smarts = null;

    public Parameters _hardware = null;

    /*
     * Change status
     */
    protected boolean somethingChanged = false;

    /**
     * Once raised by changeStatus it stays true until resetChangeStatus; writeLayout clears only
     * somethingChanged.
     */
    protected boolean restartRequired = false;

    protected final long SUB_OFFS = 100;

    protected final int MAX_NESTS = 10;

    /*
     * Constants.
     */
    public final static int FILE_BASED = 0;

    /**
     * Selectors for chooseConfigPath: FILE_BASED takes the path from SMARTSTalk.ini, SMARTS_BASED
     * uses the system temporary directory.
     */
    public final static int SMARTS_BASED = 1;

    /**
     * Constructor -- Initialize everything
     */
    public SMARTSConfigNonGUI(boolean fromDisk)
    {
        ConfigFile smartsCfg;

        // The flag decides both where settings come from and, further down, whether advanced mode
        // may be kept.
        _diskBased = fromDisk;

        _createdOK = false;

        if (_diskBased)
        {
            smartsCfg = new ConfigFile("SMARTSTalk.ini");

            try
            {
                // A failed read leaves the ConfigFile empty, so every lookup below falls back to
                // its default and construction carries on after recording the error.
                smartsCfg.read();
            }

            catch (IOException e)
            {
                SMARTSCfgSupport.setError("** Can't read configuration file, using defaults");
            }
        }

        else
        {
            smartsCfg = new ConfigFile();
        }

        // Hands the layout and descriptor to _support before any other use; writeArchive passes
        // the layout again before writing an archive.
        _support.setLayout(_layout);

        _support.setModuleDescriptor(_mdescr);

        // The default is the config folder under the working directory, built with the platform
        // separator, for example ./config/ on systems using a slash.
        _cfgPath = smartsCfg.getValue("ConfigPath", "." + File.separator + "config" + File.separator);
        _support.setAdvanced(smartsCfg.getBoolean("Advanced", false));
        _support.setAdvanceLevel(smartsCfg.getInt("AdvanceLevel", 0));

        // A missing, zero or negative SelectCount becomes 1, so every per-unit array created below
        // has at least one element.
        _smartsSelectCount = smartsCfg.getInt("SelectCount", 1);

        if (_smartsSelectCount < 1)
        {
            _smartsSelectCount = 1;
        }

        _smartsNames = new String[_smartsSelectCount];
        _smartsIPAddress = new String[_smartsSelectCount];
        _smartsCommandPort = new String[_smartsSelectCount];
        _smartsFTPName = new String[_smartsSelectCount];
        _ftpPassword = new String[_smartsSelectCount];
        _ftpBasedir = new boolean[_smartsSelectCount];
        _consolePassword = new String[_smartsSelectCount];
        _smartsPath = new String[_smartsSelectCount];
        _useSCP = new boolean[_smartsSelectCount];
        _useFTP = new boolean[_smartsSelectCount];
        _useSCPPort = new int[_smartsSelectCount];
        _useFTPPort = new int[_smartsSelectCount];

        // Keys carry the unit index as a suffix: unit 0 reads Name0, IPAddress0, CommandPort0 and
        // so on. Its default name is ROCK1 because the name default uses i + 1, while the key uses
        // i.
        for (int i = 0; i < _smartsSelectCount; i++)
        {
            _smartsNames[i] = smartsCfg.getValue("Name" + i, "ROCK" + (i + 1));
            _smartsIPAddress[i] = smartsCfg.getValue("IPAddress" + i, "127.0.0.1");
            _smartsCommandPort[i] = smartsCfg.getValue("CommandPort" + i, "9900");
            _smartsFTPName[i] = smartsCfg.getValue("FTPUser" + i, "admin");
            // Passwords are stored encoded in the ini under FTPCode and ConsoleCode and are
            // decoded here; the default text goes through the same decoding as a stored value.
            _ftpPassword[i] = PasswordSimpleDecrypt(smartsCfg.getValue("FTPCode" + i, "267441451155786515"));
            _ftpBasedir[i] = smartsCfg.getBoolean("FTPBasedir" + i, false);
            _consolePassword[i] = PasswordSimpleDecrypt(smartsCfg.getValue("ConsoleCode" + i, "267441451155786515"));
            _smartsPath[i] = smartsCfg.getValue("SMARTSPath" + i, "");
            _useSCP[i] = smartsCfg.getBoolean("UseSCP" + i, false);
            // FTP is on and SCP is off for a unit unless the ini says otherwise.
            _useFTP[i] = smartsCfg.getBoolean("UseFTP" + i, true);

            _useSCPPort[i] = smartsCfg.getInt("UseSCPPort" + i, 22);

            _useFTPPort[i] = smartsCfg.getInt("UseFTPPort" + i, 21);
        }

        _consoleConnectPath = smartsCfg.getValue("ConsoleConnectPath", "");
        _osConnectPath = smartsCfg.getValue("OSConnectPath", "");
        _fileXferPath = smartsCfg.getValue("FileXferPath", "");

        // CurrentIndex is taken as stored, without checking it against the number of units just
        // read.
        _currentSMARTSIndex = smartsCfg.getInt("CurrentIndex", 0);
        _archiveDirectory = smartsCfg.getValue("ArchiveDirectory", System.getProperty("user.home"));
        _firmwareDirectory = smartsCfg.getValue("FirmwareDirectory", System.getProperty("user.home"));

        // Calls the notification hook once the connection settings are in place.
        displaySMARTSName();

        // When settings come from disk, the stored AdvanceLevel only survives if Advanced is true;
        // an instance not read from disk always runs with advanced mode off and level 0.
        if (_diskBased)
        {
            if (!_support.getAdvanced())
            {
                _support.setAdvanceLevel(0);
            }
        }

        else
        {
            _support.setAdvanced(false);
            _support.setAdvanceLevel(0);
        }

        // An absent KMICode entry yields an empty password rather than null.
        _password = PasswordSimpleDecrypt(smartsCfg.getValue("KMICode", ""));
        _createdOK = true; 
    }

    public SMARTSModuleDescriptor mdescr()
    {
        // Returns the descriptor object this class itself updates, so changes made through the
        // result are seen here.
        return _mdescr;
    }

    /**
     * readLayout -- Read the layout, plugin and hardware configuration files.
     *
     * @return true on success, false on failure
     */
    public boolean readLayout()
    {
        String cfgFile;
        ConfigFile pluginCfg;
        Parameters layParms;
        File pdir;
        File pfiles[];

        // Starts from a cleared layout; clearLayout(false) also drops the cached smarts, debug and
        // hardware configs but leaves debug.cfg on disk.
        cfgFile = _cfgPath + "layout.cfg";

        clearLayout(false);

        ResourceBlockReader layIn = null;

        try
        {
            // Each block from the reader is one layout entry with Type, Name and SubscribesTo. A
            // block without Type ends the read, and a block with an empty value in any of the
            // three fails the whole read, leaving the entries added so far in the layout.
            layIn = new ResourceBlockReader(cfgFile);
            String type = null;
            String ident = null;
            layParms = null;

            do
            {
                layParms = layIn.getNextBlock();

                if (layParms != null)
                {
                    type = layParms.getValue("Type");
                    ident = layParms.getValue("Name", "");

                    String subs = layParms.getValue("SubscribesTo", "");

                    if (type == null)
                    {
                        break;
                    }

                    if (type.length() <= 0 || ident.length() <= 0 || subs.length() <= 0)
                    {
                        SMARTSCfgSupport.setError("Layout file organizational error.");

                        return false;
                    }

                    else
                    {
                        // Instance counts are raised only for types the descriptor knows; entries
                        // of unknown type still enter the layout and are reported later by
                        // validateLayout.
                        _layout.entry(type, ident, subs);

                        int moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

                        if (moduleIndex >= 0)
                        {
                            _mdescr.adjustInstance(moduleIndex, 1);
                        }
                    }
                }
            }

            while (layParms != null);

            // mkdirs creates pluginlo when it is absent, since listFiles gives null for a path
            // that is not a directory.
            pdir = new File(_cfgPath + "pluginlo");
            pdir.mkdirs();
            pfiles = pdir.listFiles();

            for (int i = 0; i < pfiles.length; i++)
            {
                String filenameext = pfiles[i].getName();
                // The plugin name is the file name up to its first dot, so a.b.cfg gives a; every
                // file in this directory must contain a dot, or substring is called with -1 and
                // throws.
                String filename = filenameext.substring(0, filenameext.indexOf('.'));

                // Each plugin file's key-value pairs are loaded into a fresh Parameters and
                // registered on the layout under the plugin name; writeLayout later writes them
                // back into the same directory.
                pluginCfg = new ConfigFile(pfiles[i].getAbsolutePath());
                pluginCfg.read();

                Parameters plugParms = new Parameters();
                plugParms.load(pluginCfg);

                _layout.pluginCreate(filename, plugParms);
            }
        }

        catch (IOException e)
        {
            // An IOException from the layout reader or from any plugin file ends the read with
            // false; the finally block still closes the reader.
            SMARTSCfgSupport.setError("Can't read layout file.");

            return (false);
        }
        
        finally
        {
            if (layIn != null)
            {
                layIn.close();
            }
        }

        // hardware.cfg is optional: a read failure leaves an empty ConfigFile, NChannels then
        // becomes 0, and the method still returns true.
        cfgFile = _cfgPath + "hardware.cfg";

        ConfigFile hardwareCfg = new ConfigFile(cfgFile);

        try
        {
            hardwareCfg.read();
        }

        catch (IOException e)
        {
            // missing hardware configuration: continue with defaults
        }

        int nPhysicalChannels = hardwareCfg.getInt("NChannels", 0);
        // Publishes the physical channel count as the layout symbol nchannels, so token
        // replacement in later steps can use it.
        _layout._symbols.setValue("nchannels", nPhysicalChannels + "");

        // The ConfigFile itself becomes the cached hardware Parameters, which is possible because
        // ConfigFile is assignable to Parameters.
        _hardware = hardwareCfg;

        return (true);
    }

    /**
     * readModuleDescr -- Read the standard and the merged custom module
     * descriptor files.
     *
     * @return true on success, false on failure
     */

    public boolean readModuleDescr(String mdescrPath)
    {
        // Resets the descriptor, then reads the standard modules.cfg, which must succeed, and the
        // merged custom file, whose absence is tolerated; both reads apply the same
        // disallowed.cfg.
        _mdescr.init();

        if (!readMDescFile(mdescrPath + "disallowed.cfg", mdescrPath + "modules.cfg", false))
        {
            return false;
        }

        else
        {
          // ignoreFailure only forgives a file that cannot be read; a malformed or unrecognized
          // line in the custom file still returns false.
          if (! readMDescFile(mdescrPath + "disallowed.cfg", mdescrPath + "mergedcustmodules.cfg", true))
          {
              return false;
          }
        }
        
        return true;
    }

    /**
     * Parses a list of disallowed type names, one per line, and then a module descriptor made of
     * records of Key=value lines separated by blank lines, each complete record becoming one
     * descriptor entry. Returns false at the first malformed or unrecognized line; if the modules
     * file cannot be read, returns ignoreFailure.
     */
    public boolean readMDescFile(String disallowedFile, String modulesFile, boolean ignoreFailure)
    {
        BufferedReader locBfi = null;
        BufferedReader globBfi = null;
        
        // Type names whose records get a maximum usage of 0.
        Vector<String> disallowed = new Vector<String>();

        try
        {
            // A missing or unreadable disallowed file is treated as an empty list.
            globBfi = new BufferedReader(new FileReader(disallowedFile));
            
            String nextLine;
            
            do
            {
                nextLine = globBfi.readLine();
                
                if (nextLine == null)
                {
                    globBfi.close();
                    break;
                }
                
                int length = nextLine.length();
                
                // Empty lines and lines starting with # or ; are skipped; other lines are trimmed,
                // so a line reading "  Foo " disallows Foo and a line of only spaces trims to
                // nothing and is dropped.
                if (length == 0 || nextLine.startsWith("#") || nextLine.startsWith(";"))
                {
                    continue;
                }
                
                nextLine = nextLine.trim();
                
                if (nextLine.length() > 0)
                {
                    disallowed.add(nextLine);
                }
            }
            
            while (true);
        }

        catch (IOException e)
        {
            // no disallowed modules; don't care
        }

        try
        {
            locBfi = new BufferedReader(new FileReader(modulesFile));

            // State of the record being read. Every field is reset when a Type= line starts a
            // record and again after the record is stored; publishes defaults to Output and both
            // usage limits to -1.
            String nextLine;
            String type = null;
            String descr = "";
            String help = "";
            String category = "";
            String publishes = "Output";
            String subscribes = "";
            SMARTSExtendedCfg sysCfg = null;
            SMARTSExtendedCfg hardCfg = null;
            SMARTSExtendedCfg modCfg = null;
            int maxUsage = -1;
            int minUsage = -1;
            String displayAbbrev = "";
            String pluginFiles = "";
            int kmiTest = 0;
            int advanced = 0;

            do
            {
                nextLine = locBfi.readLine();
                
                // At end of file an open record is flushed by treating the end as a blank line;
                // the next pass reads null again, now with type null, and leaves the loop. So the
                // last record needs no trailing blank line.
                if (nextLine == null)
                {
                    if (type == null)
                    {
                        break;
                    }

                    nextLine = "";
                }

                int length = nextLine.length();

                // Keys are matched with startsWith on the untrimmed line, so a line with leading
                // spaces is unrecognized, and the value is taken verbatim after the prefix, e.g.
                // "Descr= x" gives " x".
                if (nextLine.startsWith("Type="))
                {
                    type = nextLine.substring(5);
                    descr = "";
                    help = "";
                    category = "";
                    publishes = "Output";
                    subscribes = "";
                    sysCfg = null;
                    hardCfg = null;
                    modCfg = null;
                    maxUsage = -1;
                    minUsage = -1;
                    displayAbbrev = "";
                    pluginFiles = "";
                    kmiTest = 0;
                    advanced = 0;

                    // Disallowed names match case-insensitively and force maxUsage to 0; the
                    // MaxUses= branch then keeps that 0.
                    for (int i = 0; i < disallowed.size(); i++)
                    {
                      if (type.equalsIgnoreCase((String)disallowed.get(i)))
                      {
                        maxUsage = 0;
                      }
                    }
                }

                else if (nextLine.startsWith("Descr="))
                {
                    descr = nextLine.substring(6);
                }

                else if (nextLine.startsWith("Help="))
                {
                    help = nextLine.substring(5);
                }

                else if (nextLine.startsWith("Category="))
                {
                    // test modules only with test advance level (0x4000)
                    if ((_support.getAdvanceLevel() & 0x4000) == 0)
                    {
                        // A record is dropped by setting type to null: its remaining lines are
                        // still parsed, so a malformed line in it still fails the file, but the
                        // blank line ending it sees type null and stores nothing.
                        if (nextLine.indexOf("KMITEST") >= 0)
                        {
                            type = null;
                            continue;
                        }
                    }

                    // With the test bit set the record is kept and marked, which later appends "
                    // (KMI only)" to its description.
                    if (nextLine.indexOf("KMITEST") >= 0)
                    {
                        kmiTest = 1;
                    }

                    category = nextLine.substring(9);
                }

                else if (nextLine.startsWith("KMITest"))
                {
                    kmiTest = 1;

                    // A KMITest line drops the record unless bit 0x4000 of the advance level is
                    // set.
                    if ((_support.getAdvanceLevel() & 0x4000) == 0)
                    {
                        type = null;
                    }
                }

                else if (nextLine.startsWith("KMIAdvanced"))
                {
                    advanced = 1;

                    // An advanced record survives when either bit 0x4000 or bit 0x40000 of the
                    // advance level is set; for example level 0x40000 keeps it and level 0 drops
                    // it.
                    if ((_support.getAdvanceLevel() & 0x4000) == 0)
                    {
                        if ((_support.getAdvanceLevel() & 0x40000) == 0)
                        {
                            type = null;
                        }
                    }
                }

                else if (nextLine.startsWith("Publishes="))
                {
                    publishes = nextLine.substring(10);
                }

                else if (nextLine.startsWith("Subscribes="))
                {
                    subscribes = nextLine.substring(11);
                }

                else if (nextLine.startsWith("SMARTS="))
                {
                    // Each of the three extended groups is created on its first line, and each
                    // following line of the same kind adds one entry; an entry the parser rejects
                    // aborts the whole file with false.
                    if (sysCfg == null)
                    {
                        sysCfg = new SMARTSExtendedCfg();
                    }

                    if (!sysCfg.entry(nextLine.substring(7)))
                    {
                        SMARTSCfgSupport.setError(nextLine + ": Malformed " + "ROCK"
                                + " CFG data.");

                        return false;
                    }
                }
                else if (nextLine.startsWith("Hardware="))
                {
                    if (hardCfg == null)
                    {
                        hardCfg = new SMARTSExtendedCfg();
                    }

                    if (!hardCfg.entry(nextLine.substring(9)))
                    {
                        SMARTSCfgSupport.setError(nextLine + ": Malformed Hardware"
                                + " CFG data.");

                        return false;
                    }
                }

                else if (nextLine.startsWith("Config="))
                {
                    if (modCfg == null)
                    {
                        modCfg = new SMARTSExtendedCfg();
                    }

                    if (!modCfg.entry(nextLine.substring(7)))
                    {
                        SMARTSCfgSupport.setError(nextLine + ": Malformed Module"
                                + " CFG data.");

                        return false;
                    }
                }

                else if (nextLine.startsWith("MaxUses="))
                {
                  // Keeps the 0 limit of a disallowed type even when the record states its own
                  // MaxUses.
                  if (maxUsage != 0)
                  {
                    maxUsage = Misc.atoi(nextLine.substring(8));
                  }
                }

                else if (nextLine.startsWith("MinUses="))
                {
                    // The -1 set at Type= stays when the record has no MinUses line.
                    minUsage = Misc.atoi(nextLine.substring(8));
                }

                else if (nextLine.startsWith("Abbrev="))
                {
                    displayAbbrev = nextLine.substring(7);
                }

                else if (nextLine.startsWith("Plugin="))
                {
                    // The plugin string is kept as written; writeLayout later splits it on ~ and |
                    // to create files under pluginlo.
                    pluginFiles = nextLine.substring(7);
                }

                else if (nextLine.startsWith("#") || nextLine.startsWith(";"))
                {
                    // comment
                }

                else if (length == 0)
                {
                    // Blank lines between records, or the blank line after a dropped record, reach
                    // here with type null and are ignored.
                    if (type == null)
                    {
                        // Whatever came before this wasn't
                        // needed.
                        continue;
                    }

                    // A record must have non-empty Type, Descr, Help, Category and Subscribes;
                    // Publishes, the usage limits, the abbreviation, the plugins and the extended
                    // groups are optional.
                    if (type.length() <= 0 || descr.length() <= 0 || help.length() <= 0
                            || category.length() <= 0 || subscribes.length() <= 0)
                    {
                        SMARTSCfgSupport.setError("Module Descriptor file organizational error.");

                        return false;
                    }

                    else
                    {
                        // Both suffixes can apply, so a description Scope can become "Scope (KMI
                        // only) (Advanced)".
                        if (kmiTest == 1)
                        {
                            descr = descr + " (KMI only)";
                        }

                        if (advanced == 1)
                        {
                            descr = descr + " (Advanced)";
                        }

                        // The extended groups are passed in the order SMARTS, Hardware, Config.
                        _mdescr.entry(type, category, descr, help, publishes, subscribes, sysCfg,
                            hardCfg, modCfg, maxUsage, minUsage, displayAbbrev, pluginFiles);
                    }

                    // Reset after storing, so the next record starts from the same defaults a
                    // Type= line sets.
                    type = null;
                    descr = "";
                    help = "";
                    category = "";
                    publishes = "Output";
                    subscribes = "";
                    sysCfg = null;
                    hardCfg = null;
                    modCfg = null;
                    maxUsage = -1;
                    minUsage = -1;
                    displayAbbrev = "";
                    pluginFiles = "";
                    kmiTest = 0;
                    advanced = 0;
                }

                else
                {
                    // Any other line fails the whole read, so a misspelt key stops loading at that
                    // line.
                    SMARTSCfgSupport.setError(nextLine + ": Unrecognized module descriptor information.");

                    return false;
                }
            }
            while (true);
        }

        catch (IOException e)
        {
            // The error is recorded even when ignoreFailure makes the method report success.
            SMARTSCfgSupport.setError("Can't read module descriptor file.");

            return (ignoreFailure);
        }
        
        finally
        {
          if (locBfi != null)
          {
            try
            {
              locBfi.close();
            }
            
            catch (IOException e)
            {
            }
          }
        }

        return (true);
    }

    /**
     * Checks the entries in layout order and stops at the first problem, recording it with
     * setError: the type must be known, the instance count within the descriptor's limits, the
     * name non-empty, and every subscription allowed for the type. Returns true only when all
     * entries pass.
     */
    public boolean validateLayout()
    {
        if (_layout == null)
        {
            SMARTSCfgSupport.setError("No layout to validate.");

            return (false);
        }

        if (_mdescr == null)
        {
            SMARTSCfgSupport.setError("No module description to validate against.");

            return (false);
        }

        for (int i = 0; i < getLayoutCount(); i++)
        {
            String type = getLayoutType(i);
            int moduleIndex;

            moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type
                        + " in layout is an unrecognized type.");

                return false;
            }

            // The usage checks read the instance counts the descriptor keeps through
            // adjustInstance, as raised by readLayout and addToLayout and lowered by deletions and
            // replacements.
            if (!_mdescr.checkMaxUsage(moduleIndex))
            {
                SMARTSCfgSupport.setError("Too many uses of the " + type
                        + " module type in the layout.");

                return false;
            }

            if (!_mdescr.checkMinUsage(moduleIndex))
            {
                SMARTSCfgSupport.setError("Not enough uses of the " + type
                        + " module type in the layout.");

                return false;
            }
            
            if (getLayoutName(i).length() == 0)
            {
              SMARTSCfgSupport.setError("Module type " + getLayoutType(i) + " in layout has no name.");
              
              return false;
            }

            // Subscription checks

            for (int j = 0; j < _layout.subCount(i); j++)
            {
                String cat;
                String var;
                String select = _layout.subSelect(i, j);
                String stationCode = "";
                String channelID = "";
                int found = 0;

                // A subscription is split at its last underscore into publisher name and published
                // item; one without an underscore gets the category "*". For example Filt_2_Out
                // gives cat Filt_2 and var Out, and NOTHING gives * and NOTHING.
                if (select.indexOf('_') < 0)
                {
                    cat = "*";
                    var = select;
                }

                else
                {
                    int pos = select.lastIndexOf('_');
                    cat = select.substring(0, pos);
                    var = select.substring(pos + 1);
                }

                // A subscription whose publisher part equals the entry's own name is rejected.
                if (cat.equals(getLayoutName(i)))
                {
                    SMARTSCfgSupport.setError("Module " + getLayoutName(i) + " in layout subscribes to itself.");

                    return false;
                }

                // A subscription passes when one of the module's candidate pairs matches it
                // directly, or when the layout entry named cat has a module type whose category
                // equals the candidate's category and which publishes the candidate's item.
                for (int k = 0; k < _mdescr.candCount(moduleIndex); k++)
                {
                    String checkCat = _mdescr.candCategory(moduleIndex, k);
                    String checkVar = _mdescr.candType(moduleIndex, k);

                    if (checkCat.equals(cat) && checkVar.equals(var))
                    {
                        found = 1;
                        break;
                    }

                    // This search runs for every candidate that did not match directly. Entries of
                    // unknown type are skipped here; the outer loop reports them when it reaches
                    // them.
                    for (int m = 0; m < getLayoutCount(); m++)
                    {
                        if (cat.equals(getLayoutName(m)))
                        {
                            String chkType = getLayoutType(m);
                            int chkModuleIndex = SMARTSCfgSupport.findModule(_mdescr, chkType);

                            if (chkModuleIndex < 0)
                            {
                                continue;
                            }

                            String chkLayCategory = _mdescr.category(chkModuleIndex);

                            if (checkCat.equals(chkLayCategory))
                            {
                                for (int q = 0; q < _mdescr.pubsCount(chkModuleIndex); q++)
                                {
                                    if (checkVar.equals(_mdescr.pubsSelect(chkModuleIndex, q)))
                                    {
                                        found = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached with found still 0 only when no candidate matched either way.
                if (found == 0)
                {
                    SMARTSCfgSupport.setError("Module " + getLayoutName(i) +
                        " in layout has an unsupported subscription.");

                    return false;
                }
            }
        }

        return (true);
    }

    /**
     * checkLayoutSaving -- Forget the saved copies of the layout and
     * configurations.
     *
     * @param inFrame
     *
     */
    public void checkLayoutSaving(Object inFrame)
    {
        // Drops the four saved references so none of them holds earlier state.
        _oldLayout = null;
        _oldDebug = null;
        _oldSMARTS = null;
        _oldHardware = null;
    }

    /**
     * getModuleParams -- Obtain the configuration parameters of the module
     * at the given layout entry number.
     */

    public Parameters getModuleParams(int layEntry)
    {
        // Passes the entry's name plus an underscore as both prefixes, e.g. F1_; writeModuleCfg
        // passes an empty second prefix instead.
        return _layout.updateModule(_cfgPath, _mdescr, layEntry, getLayoutName(layEntry) + "_", getLayoutName(layEntry) + "_");
    }

    public String getModuleCurrentParam(int currLayout, String parm)
    {
        // Returns an empty string when the entry's module config has no such parameter.
        return _layout.modconfig(currLayout).getValue(parm, "");
    }

    public void setModuleParams(int currLayout, String name, String val)
    {
        // Changes only the in-memory module config; nothing is written until writeLayout.
        _layout.modconfig(currLayout).setValue(name, val);
    }

    public void makeHardwareReadyForEdit(boolean ccConfig)
    {
        // Prepares the state buildHardwarePED reads: sorts the layout, loads smarts.cfg once when
        // no smarts config is cached so EasyMode can be read, refreshes every entry's parameters
        // and rebuilds the hardware config, passing ccConfig on to decide how manual values are
        // filled.
        _layout.nameSort(_mdescr);

        if (_smarts == null)
        {
            String cfgFile = _cfgPath + "smarts.cfg";
            ConfigFile smartsCfg = new ConfigFile(cfgFile);
            
            try
            {
                smartsCfg.read();
            }
            
            catch (IOException e)
            {
                // continue with defaults
            }
            
            _smarts = smartsCfg;
        }

        // EasyMode decides, through the V and E flags, which channel entries buildHardwarePED
        // shows.
        boolean bas = _smarts.getBoolean("EasyMode", false);

        _support.setEasyMode(bas);

        for (int i = 0; i < getLayoutCount(); i++)
        {
            _layout.updateModule(_cfgPath, _mdescr, i, getLayoutName(i) + "_", getLayoutName(i) + "_");
        }

        _hardware = updateHardwareConfig(_hardware, ccConfig);
    }

    public String getExtChanId(int ch, int layoutIndex)
    {
        // build the external channel id from the
        // $sta$.ch$ch$ hardware entries using channel #

        String idExt = null;

        // With no hardware config loaded the result is null.
        if (_hardware != null)
        {
            // Each key is built by filling $sta$ with the entry's station and $ch$ with the
            // channel number, e.g. station ST1 and channel 3 give ST1.ch3.Id.
            String si = ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", _layout.station(layoutIndex));
            si = ParamsList.tokenize(si, "ch", ch + "");

            String id = _hardware.getValue(si);

            si = ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", _layout.station(layoutIndex));
            si = ParamsList.tokenize(si, "ch", ch + "");

            String net = _hardware.getValue(si);

            si = ParamsList.tokenize("$sta$.ch$ch$.StationCode", "sta", _layout.station(layoutIndex));
            si = ParamsList.tokenize(si, "ch", ch + "");

            String stat = _hardware.getValue(si);

            si = ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", _layout.station(layoutIndex));
            si = ParamsList.tokenize(si, "ch", ch + "");

            String loc = _hardware.getValue(si);
            
            // Only the Id is required; the other parts join in the order station, network, Id,
            // location when present, e.g. ABC, XX, Z1 and 00 give ABC_XX_Z1_00, and without a
            // location ABC_XX_Z1.
            if (id != null)
            {
              String fullId = "";
              
              if (stat != null)
              {
                fullId += stat + "_";
              }
              
              if (net != null)
              {
                fullId += net + "_";
              }
            
              fullId += id;
              
              if (loc != null)
              {
                fullId += "_" + loc;
              }
            
              idExt = fullId;
            }
        }

        return idExt;
    }

    public Parameters[] buildHardwarePED()
    {
        // Builds the widget list for the hardware editor from _hardware, which must be set before
        // the call, e.g. by readLayout or makeHardwareReadyForEdit. The array size is one title
        // plus the hardware config's size, and the list is trimmed to the entries actually added
        // at the end.
        int parmCount = 1 + _hardware.size();
        int pi = 1;

        Parameters[] hardwareCfgPED = new Parameters[parmCount];

        hardwareCfgPED[0] = new Parameters();
        hardwareCfgPED[0].setValue("Type", "TitleParamWidget");
        hardwareCfgPED[0].setValue("Prompt", "Hardware Configuration");

        int moduleIndex;

        // Returns null when the descriptor has no System module, and likewise for any unknown
        // layout type further down, dropping the entries built so far.
        moduleIndex = SMARTSCfgSupport.findModule(_mdescr, "System");

        if (moduleIndex < 0)
        {
            SMARTSCfgSupport.setError("Module type System in layout is an unrecognized type.");

            return null;
        }

        // System configuration entries

        for (int m = 0; m < _mdescr.extEditableCfgCount(1, moduleIndex); m++)
        {
            // System items are global: -1 is passed as layout index, as updateHardwareConfig does
            // for the same items.
            hardwareCfgPED[pi++] = _layout.getPedEntry(_mdescr, 1, "", "hardware_",
                    moduleIndex, m, -1, false);
        }

        for (int i = 0; i < getLayoutCount(); i++)
        {
            String type = getLayoutType(i);
            moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");

                return null;
            }

            for (int m = 0; m < _mdescr.extEditableCfgCount(1, moduleIndex); m++)
            {
                // chCount is how many times the item repeats: once for a plain item, the entry's
                // digitizer channel count with flag C, or its physical channel count with flag P,
                // which wins when both are present.
                int chCount = 1;

                if (_mdescr.extFlags(1, moduleIndex, m).indexOf("C") >= 0)
                {
                    String channelParm = tokenReplace("$NDigitizerChannels$", i);
                    int nChannels = Misc.atoi(channelParm);

                    chCount = nChannels;

                    // With C or P, flag V hides the item in easy mode and flag E shows it only in
                    // easy mode; hiding works by setting the count to 0.
                    if (_mdescr.extFlags(1, moduleIndex, m).indexOf("V") >= 0)
                    {
                        if (_support.getEasyMode())
                        {
                            chCount = 0;
                        }
                    }

                    if (_mdescr.extFlags(1, moduleIndex, m).indexOf("E") >= 0)
                    {
                        if (!_support.getEasyMode())
                        {
                            chCount = 0;
                        }
                    }
                }

                if (_mdescr.extFlags(1, moduleIndex, m).indexOf("P") >= 0)
                {
                    // Same rules as for flag C, reading NPhysicalChannels for this entry instead.
                    String channelParm = tokenReplace("$NPhysicalChannels$", i);
                    int nChannels = Misc.atoi(channelParm);

                    chCount = nChannels;

                    if (_mdescr.extFlags(1, moduleIndex, m).indexOf("V") >= 0)
                    {
                        if (_support.getEasyMode())
                        {
                            chCount = 0;
                        }
                    }

                    if (_mdescr.extFlags(1, moduleIndex, m).indexOf("E") >= 0)
                    {
                        if (!_support.getEasyMode())
                        {
                            chCount = 0;
                        }
                    }
                }

                // Module limits on use

                String moduleLimits = _mdescr.extLimits(1, moduleIndex, m);

                // A non-empty limits field keeps the item only if some layout entry's module
                // abbreviation appears in it after a star, e.g. limits "*AB *CD" keep it when a
                // module with abbreviation CD is in the layout. The test is a substring search, so
                // abbreviation AB also matches "*ABC".
                if (moduleLimits.length() > 0)
                {
                    int useProhibited = 0;

                    /*
                     * The entry applies only if some module in the layout has
                     * an abbreviation listed ("*abbrev") in the limits field.
                     */

                    for (int j = 0; j < getLayoutCount(); j++)
                    {
                        String ttype = getLayoutType(j);

                        int moduleJIndex = SMARTSCfgSupport.findModule(_mdescr, ttype);

                        // An unknown type anywhere in the layout aborts the whole build with null.
                        if (moduleJIndex < 0)
                        {
                            SMARTSCfgSupport
                                    .setError("Module type " + ttype + " in layout is an unrecognized type.");

                            return null;
                        }

                        String extra = _mdescr.abbrev(moduleJIndex);

                        if (extra.length() > 0)
                        {
                            if (moduleLimits.indexOf("*" + extra) >= 0)
                            {
                                useProhibited = 1;
                            }
                        }
                    }

                    if (useProhibited == 0)
                    {
                        // Ok, no module abbrev matched what it should match,
                        // so clear the count for this section
                        chCount = 0;
                    }
                }

                String extParm = _mdescr.extParam(1, moduleIndex, m);

                /*
                 * Board groups: one entry per group of four channels.
                 */

                if (_mdescr.extType(1, moduleIndex, m).equals("bdgroup"))
                {
                    // Each pass sets the bdgroup symbol before the name is tokenised, so 10
                    // channels give passes for groups 1, 2 and 3 at cCount 0, 4 and 8.
                    int cCount = 0;
                    int bdgroup = 1;
                    int skip = 4;

                    while (cCount < chCount)
                    {
                        _layout._symbols.setValue("bdgroup", Integer.toString(bdgroup++));
                        String nameVal = tokenReplace(extParm, i);

                        boolean found = false;

                        // The search starts at 1 because index 0 is the title, which has no Name
                        // to compare.
                        for (int f = 1; f < pi; f++)
                        {
                            if (hardwareCfgPED[f].getValue("Name").equals(nameVal))
                            {
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                            hardwareCfgPED[pi++] = _layout.getPedEntry(_mdescr, 1, "", "hardware_",
                                    moduleIndex, m, i, false);

                        cCount += skip;
                    }
                }

                else if (_mdescr.extType(1, moduleIndex, m).equals("bddouble"))
                {
                    // bddouble items are expanded exactly like bdgroup items here.
                    int cCount = 0;
                    int bdgroup = 1;
                    int skip = 4;

                    while (cCount < chCount)
                    {
                        _layout._symbols.setValue("bdgroup", Integer.toString(bdgroup++));
                        String nameVal = tokenReplace(extParm, i);

                        boolean found = false;

                        for (int f = 1; f < pi; f++)
                        {
                            if (hardwareCfgPED[f].getValue("Name").equals(nameVal))
                            {
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                            hardwareCfgPED[pi++] = _layout.getPedEntry(_mdescr, 1, "", "hardware_",
                                    moduleIndex, m, i, false);

                        cCount += skip;
                    }
                }

                // This loop runs for every item, board-group items included, with curchan set to
                // the 1-based channel before the name is tokenised; an entry is added only when no
                // earlier entry has the same Name.
                for (int c = 0; c < chCount; c++)
                {
                    _layout._symbols.setValue("curchan", (c + 1) + "");

                    String extId = getExtChanId(c + 1, i);

                    // When no external id exists, curchanid keeps the value from its last
                    // assignment.
                    if (extId != null)
                    {
                      _layout._symbols.setValue("curchanid", extId);
                    }

                    // get name value for the channel

                    String nameVal = tokenReplace(extParm, i);

                    // See if the entry already exists

                    boolean found = false;

                    for (int f = 1; f < pi; f++)
                    {
                        if (hardwareCfgPED[f].getValue("Name").equals(nameVal))
                        {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        hardwareCfgPED[pi++] = _layout.getPedEntry(_mdescr, 1, "",
                                "hardware_", moduleIndex, m, i, false);
                }
            }
        }

        // Trims the array when fewer entries were added than its capacity.
        if (hardwareCfgPED.length != pi)
        {
            Parameters[] copyPED = new Parameters[pi];
            System.arraycopy(hardwareCfgPED, 0, copyPED, 0, pi);

            return copyPED;

        }

        return hardwareCfgPED;
    }

    public void makeModulesReadyForEdit()
    {
        // Prepares buildModulesPED: sorts the layout, rebuilds the smarts config, which also sets
        // EasyMode, and refreshes every entry's parameters.
        _layout.nameSort(_mdescr);

        _smarts = updateSMARTSConfig(_smarts);

        for (int i = 0; i < getLayoutCount(); i++)
        {
            _layout.updateModule(_cfgPath, _mdescr, i, getLayoutName(i) + "_", getLayoutName(i) + "_");
        }
    }

    public Parameters[] buildModulesPED(boolean forExport)
    {
        // Makes the widget list for the module parameter editor in two passes over the layout: the
        // first counts entries to size the array and the second fills it, so both must apply the
        // same limits filter. Order: a title, the System module's group 0 items, then per entry a
        // section header, its group 0 items and its group 2 items.
        int parmCount = 1;
        int pi = 1;
        int moduleIndex;

        for (int i = 0; i < getLayoutCount(); i++)
        {
            String type = getLayoutType(i);
            moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");

                return null;
            }

            // A section title is counted only for entries with at least one group 0 or group 2
            // item, matching the header test of the second pass.
            if (_mdescr.extEditableCfgCount(2, moduleIndex) + _mdescr.extEditableCfgCount(0, moduleIndex) > 0)
            {
                parmCount++; // section title
            }

            for (int m = 0; m < _mdescr.extEditableCfgCount(2, moduleIndex); m++)
            {
                // Module limits on use

                String moduleLimits = _mdescr.extLimits(2, moduleIndex, m);

                // Limits filtering applies only to group 2 items; group 0 items are counted
                // without it.
                if (moduleLimits.length() > 0)
                {
                    int useProhibited = 0;

                    /*
                     * The entry applies only if some module in the layout has
                     * an abbreviation listed ("*abbrev") in the limits field.
                     */

                    for (int j = 0; j < getLayoutCount(); j++)
                    {
                        String ttype = getLayoutType(j);

                        int moduleJIndex = SMARTSCfgSupport.findModule(_mdescr, ttype);

                        if (moduleJIndex < 0)
                        {
                            SMARTSCfgSupport
                                    .setError("Module type " + ttype + " in layout is an unrecognized type.");

                            return null;
                        }

                        String extra = _mdescr.abbrev(moduleJIndex);

                        if (extra.length() > 0)
                        {
                            if (moduleLimits.indexOf("*" + extra) >= 0)
                            {
                                useProhibited = 1;
                            }
                        }
                    }

                    if (useProhibited == 0)
                    {
                        // Ok, no module abbrev matched what it should match,
                        // so skip this entry.
                        continue;
                    }
                }

                parmCount++;
            }

            for (int m = 0; m < _mdescr.extEditableCfgCount(0, moduleIndex); m++)
            {
                parmCount++;
            }
        }

        /*
         *  System module entries
         */

        moduleIndex = SMARTSCfgSupport.findModule(_mdescr, "System");

        if (moduleIndex < 0)
        {
            SMARTSCfgSupport.setError("Module type System in layout is an unrecognized type.");

            return null;
        }

        // System items are added on top of the counted entries; parmCount started at 1 for the
        // title at index 0.
        Parameters[] modulesCfgPED = new Parameters[parmCount + _mdescr.extEditableCfgCount(0, moduleIndex)];

        modulesCfgPED[0] = new Parameters();
        modulesCfgPED[0].setValue("Type", "TitleParamWidget");
        modulesCfgPED[0].setValue("Prompt", "Parameters");
        modulesCfgPED[0].setValue("Name", "Parameters");

        for (int m = 0; m < _mdescr.extEditableCfgCount(0, moduleIndex); m++)
        {
            // System items get the smarts_ prefix and layout index -1; forExport is passed through
            // to getPedEntry.
            modulesCfgPED[pi++] = _layout.getPedEntry(_mdescr, 0, "", "smarts_", moduleIndex,
                    m, -1, forExport);
        }

        for (int i = 0; i < getLayoutCount(); i++)
        {
            String type = getLayoutType(i);
            moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");

                return null;
            }

            if (_mdescr.extEditableCfgCount(2, moduleIndex) + _mdescr.extEditableCfgCount(0, moduleIndex) > 0)
            {
                // section headers

                modulesCfgPED[pi] = new Parameters();
                // The header's Name is the entry's layout name and its prompt the descriptive name
                // without help text.
                modulesCfgPED[pi].setValue("Type", "TitleParamWidget");

                String sectionTitle = getDescriptiveLayoutName(i, false);

                modulesCfgPED[pi].setValue("Prompt", sectionTitle);
                modulesCfgPED[pi++].setValue("Name", getLayoutName(i));
            }

            for (int m = 0; m < _mdescr.extEditableCfgCount(0, moduleIndex); m++)
            {
                modulesCfgPED[pi++] = _layout.getPedEntry(_mdescr, 0, "", "smarts_", moduleIndex,
                        m, i, forExport);
            }

            for (int m = 0; m < _mdescr.extEditableCfgCount(2, moduleIndex); m++)
            {
                // Module limits on use

                String moduleLimits = _mdescr.extLimits(2, moduleIndex, m);

                if (moduleLimits.length() > 0)
                {
                    int useProhibited = 0;

                    /*
                     * The entry applies only if some module in the layout has
                     * an abbreviation listed ("*abbrev") in the limits field.
                     */

                    for (int j = 0; j < getLayoutCount(); j++)
                    {
                        String ttype = getLayoutType(j);

                        int moduleJIndex = SMARTSCfgSupport.findModule(_mdescr, ttype);

                        if (moduleJIndex < 0)
                        {
                            SMARTSCfgSupport
                                    .setError("Module type " + ttype + " in layout is an unrecognized type.");

                            return null;
                        }

                        String extra = _mdescr.abbrev(moduleJIndex);

                        if (extra.length() > 0)
                        {
                            if (moduleLimits.indexOf("*" + extra) >= 0)
                            {
                                useProhibited = 1;
                            }
                        }
                    }

                    if (useProhibited == 0)
                    {
                        // Ok, no module abbrev matched what it should match,
                        // so skip this entry.

                        continue;
                    }
                }

                // Group 2 items are prefixed with the entry's name and an underscore, e.g. F1_,
                // instead of smarts_.
                modulesCfgPED[pi++] = _layout.getPedEntry(_mdescr, 2,
                    getLayoutName(i) + "_", "", moduleIndex, m, i, forExport);
            }
        }

        return modulesCfgPED;
    }

    public void makeDebugReadyForEdit()
    {
        // Sorts the layout and makes sure the debug config holds a level for every entry, reading
        // debug.cfg on first use.
        _layout.nameSort(_mdescr);

        _debug = updateDebugConfig(_debug);
    }

    public Parameters[] buildDebugPED()
    {
        // One string widget per layout entry, keyed by its name, after a title at index 0; an
        // unknown type returns null and discards the entries already made.
        int nLayout = getLayoutCount();

        Parameters[] debugCfgPED = new Parameters[nLayout + 1];

        debugCfgPED[0] = new Parameters();
        debugCfgPED[0].setValue("Type", "TitleParamWidget");
        debugCfgPED[0].setValue("Prompt", "Module Debug Levels");

        for (int i = 0; i < nLayout; i++)
        {
            debugCfgPED[1 + i] = new Parameters();

            debugCfgPED[1 + i].setValue("Type", "StringParamWidget");
            debugCfgPED[1 + i].setValue("Name", getLayoutName(i));
            debugCfgPED[1 + i].setValue("ExtName", getLayoutName(i));
            debugCfgPED[1 + i].setValue("Prompt", getDescriptiveLayoutName(i, false));
            // The widget default is 0, while updateDebugConfig stores 00000000 for entries without
            // a level.
            debugCfgPED[1 + i].setValue("Default", "0");

            String type = getLayoutType(i);
            int moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");

                return null;
            }

            debugCfgPED[1 + i].setValue("Help", "Hexadecimal Debug level for " + _mdescr.descr(moduleIndex));
            debugCfgPED[1 + i].setValue("Validate", "8,8,0,0,0");
        }

        return debugCfgPED;
    }

    /**
     * addToLayout -- Update the layout entry list.
     * @return true
     */

    public boolean addToLayout(int moduleIndex, String name, String subscribeTo)
    {
        // Adds the entry and raises its type's instance count in one step, keeping the counts used
        // by the usage checks in line with the layout; moduleIndex must be a valid descriptor
        // index.
        _layout.entry(_mdescr.type(moduleIndex), name, subscribeTo);

        _mdescr.adjustInstance(moduleIndex, 1);
        return true;
    }

    /**
     * blindModuleDelete -- Remove a layout entry without any checks.
     * @return true
     */

    public boolean blindModuleDelete(int entryNo)
    {
        String layType = getLayoutType(entryNo);
        int mdType;

        // Lowers the instance count before removing the entry; subscriptions in other entries that
        // name it are left as they are.
        mdType = SMARTSCfgSupport.findModule(_mdescr, layType);

        _mdescr.adjustInstance(mdType, -1);
        _layout.removeEntry(entryNo);

        return true;
    }

    /**
     * checkModuleMinMax.
     *
     * @return  true if after the addition is ok, false otherwise
     *
     */
    public boolean checkModuleMinMax(int entryNo, int count)
    {
        String layType = getLayoutType(entryNo);
        int mdType;

        // count is the planned change, e.g. 1 for another instance or -1 for a removal; an unknown
        // type gives false.
        mdType = SMARTSCfgSupport.findModule(_mdescr, layType);

        if (mdType < 0)
        {
            return false;
        }

        return _mdescr.checkBeforeAdjust(mdType, count);
    }

    /**
     * setLayoutName -- Rename a layout entry and the subscriptions to it.
     *
     * @return the number of subscriptions renamed in other modules
     */
    public int setLayoutName(String name, int layEntry)
    {
        // Rewrites every subscription in the layout that starts with the old name and an
        // underscore, then renames the entry; the rename must come last because the loop reads the
        // old name from the entry on each test. Renaming F1 to F2 turns F1_Out into F2_Out but
        // leaves F10_Out alone.
        int notesAffected = 0;

        for (int i = 0; i < getLayoutCount(); i++)
        {
            for (int j = 0; j < _layout.subCount(i); j++)
            {
                if (_layout.subSelect(i, j).indexOf(getLayoutName(layEntry) + "_") == 0)
                {
                    // The new subscription is the new name plus the old one with the old name cut
                    // off, so the underscore and the item are kept.
                    _layout.subSelect(name + _layout.subSelect(i, j).substring(getLayoutName(layEntry).length()),
                            i, j);

                    notesAffected++;
                }
            }
        }

        _layout.name(name, layEntry);

        return notesAffected;
    }

    /**
     * subscribersToMe --
     *
     * @return the number of subscriptions to the given layout entry
     *
     */
    public int subscribersToMe(int layEntry)
    {
        // Counts subscriptions in all entries, the entry's own included, that start with its name
        // and an underscore; one entry can contribute more than one.
        int subsToMe = 0;

        for (int i = 0; i < getLayoutCount(); i++)
        {
            for (int j = 0; j < _layout.subCount(i); j++)
            {
                if (_layout.subSelect(i, j).indexOf(getLayoutName(layEntry) + "_") == 0)
                {
                    subsToMe++;
                }
            }
        }

        return subsToMe;
    }

    /**
     * moduleSubscribesToMe --
     *
     * @return true if the entry at layInd subscribes to the entry at entryNo
     *
     */
    public boolean moduleSubscribesToMe(int entryNo, int layInd)
    {
        // Same prefix test as subscribersToMe, limited to the entry at layInd and stopping at the
        // first match.
        for (int j = 0; j < _layout.subCount(layInd); j++)
        {
            if (_layout.subSelect(layInd, j).indexOf(getLayoutName(entryNo) + "_") == 0)
            {
                return true;
            }
        }

        return false;
    }

    /*
     * Don't include NOTHING and BeginTest
     */

    public int subscriptionCount(int layInd)
    {
        int subs = 0;

        for (int j = 0; j < _layout.subCount(layInd); j++)
        {
            // The comparison ignores case, so nothing or begintest are left out too.
            if (!_layout.subSelect(layInd, j).equalsIgnoreCase("NOTHING")
                    && !_layout.subSelect(layInd, j).equalsIgnoreCase("BeginTest"))
            {
                subs++;
            }
        }

        return subs;
    }

    public String subscriptionName(int layInd, int selectInd)
    {
        return _layout.subSelect(layInd, selectInd);
    }

    /**
     * writeLayout -- Write the layout and all configuration files.
     *
     * @return true on success, false on failure
     *
     */
    public boolean writeLayout(boolean ccConfig)
    {
        // Writes in a fixed order: the cached configs are rebuilt from the current layout, then
        // layout.cfg, debug.cfg, smarts.cfg, hardware.cfg, the per-entry module files and the
        // plugin files. A failure returns false with earlier files already written, and
        // somethingChanged is cleared only when every step succeeds.
        String cfgFile = _cfgPath + "layout.cfg";
        BufferedWriter out = null;

        // With ccConfig the recorded error state is left as it is; otherwise setError(null) is
        // called before writing.
        if (!ccConfig)
        {
            SMARTSCfgSupport.setError(null);
        }

        if (_layout == null)
        {
            SMARTSCfgSupport.setError("No layout to write.");
            
            return (false);
        }

        try
        {
            // The rebuilds replace the caches: smarts and hardware then hold only items the
            // descriptor describes for the current layout, while debug keeps levels for names
            // already present.
            _debug = updateDebugConfig(_debug);

            _smarts = updateSMARTSConfig(_smarts);

            for (int i = 0; i < getLayoutCount(); i++)
            {
                _layout.updateModule(_cfgPath, _mdescr, i, getLayoutName(i) + "_", getLayoutName(i) + "_");
            }

            _hardware = updateHardwareConfig(_hardware, ccConfig);

            out = new BufferedWriter(new FileWriter(cfgFile));

            // Two # lines with the file path and current time head the file; each entry follows as
            // the Type, Name and SubscribesTo block readLayout reads back, subscriptions joined by
            // single spaces and each block followed by a blank line.
            out.write("#" + cfgFile + Misc.EOL);
            out.write("#" + (new Date()).toString() + Misc.EOL);

            for (int i = 0; i < getLayoutCount(); i++)
            {
                out.write("Type=" + getLayoutType(i) + Misc.EOL);
                out.write("Name=" + getLayoutName(i) + Misc.EOL);

                out.write("SubscribesTo=");

                for (int j = 0; j < _layout.subCount(i); j++)
                {
                    if (j > 0)
                    {
                        out.write(" ");
                    }

                    out.write(_layout.subSelect(i, j));
                }

                out.newLine();
                out.newLine();
            }

            // Closed here so layout.cfg is complete before the other files are written; the second
            // close in the finally block does nothing on an already closed BufferedWriter.
            out.close();

            // debug config

            cfgFile = _cfgPath + "debug.cfg";

            ConfigFile debugCfg = new ConfigFile(cfgFile);

            // Each of the three configs is written from the rebuilt Parameters, with deferred
            // writing turned on before loading.
            debugCfg.setDeferredWrite(true);
            debugCfg.load(_debug);
            debugCfg.write();

            cfgFile = _cfgPath + "smarts.cfg";

            ConfigFile smartsCfg = new ConfigFile(cfgFile);

            smartsCfg.setDeferredWrite(true);
            smartsCfg.load(_smarts);
            smartsCfg.write();

            cfgFile = _cfgPath + "hardware.cfg";

            ConfigFile hardwareCfg = new ConfigFile(cfgFile);

            hardwareCfg.setDeferredWrite(true);
            hardwareCfg.load(_hardware);
            hardwareCfg.write();

            if (!writeModuleCfg())
            {
                return (false);
            }

            // Every file in pluginlo is deleted and regenerated, so files placed there by hand do
            // not survive a write.
            File pluginlocDir = new File(_cfgPath + "pluginlo");
            pluginlocDir.mkdirs();
            File[] pluginlocFiles = pluginlocDir.listFiles();
            for (int i = 0; i < pluginlocFiles.length; i++)
            {
                pluginlocFiles[i].delete();
            }

            // Plugin format: groups separated by '~', each
            // "plugin name|line|line|..."
            
            for (int i = 0; i < getLayoutCount(); i++)
            {
                String type = getLayoutType(i);
                int moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

                if (moduleIndex < 0)
                {
                    SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");

                    return false;
                }

                String pluginFiles = _mdescr.pluginfiles(moduleIndex);

                if (pluginFiles.length() > 0)
                {
                    // Example: a|x=1|y=2~b|z=3 writes pluginlo/a.cfg with lines x=1 and y=2 and
                    // pluginlo/b.cfg with z=3; the first token of each group is the file name,
                    // hence countTokens minus 1 lines.
                    StringTokenizer groupst = new StringTokenizer(pluginFiles, "~");
                    int groupsCountt = groupst.countTokens();
                    
                    for (int g = 0; g < groupsCountt; g++)
                    {
                      StringTokenizer lines = new StringTokenizer(groupst.nextToken(), "|");
                      
                      int noLines = lines.countTokens()-1;
                                    
                      cfgFile = _cfgPath + "pluginlo" + File.separator + lines.nextToken() + ".cfg";

                      out = new BufferedWriter(new FileWriter(FileUtil.fixPath(cfgFile)));
    
                      for (int t = 0; t < (noLines); t++)
                      {
                        String line = lines.nextToken();
                        // Lines here end with a newline character, while layout.cfg uses Misc.EOL.
                        out.write(line + "\n");
                      }
    
                      out.close();
                    }
                }
            }

            // Plugins loaded by readLayout are written after the descriptor-generated files, each
            // to its own name in the same directory.
            for (int i = 0; i < _layout.pluginCount(); i++)
            {
                cfgFile = _cfgPath + "pluginlo" + File.separator + _layout.pluginName(i) + ".cfg";

                ConfigFile pluginCfg = new ConfigFile(cfgFile);

                pluginCfg.load(_layout.pluginParms(i));
                pluginCfg.write();
            }
        }
        
        catch (IOException e)
        {
          SMARTSCfgSupport.setError("Can't write layout file.");
          
          return (false);
        }

        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }

                catch (IOException e)
                {
                }
            }
        }

        // Reached only when no step returned false or threw.
        somethingChanged = false;

        displaySMARTSName();

        return (true);
    }

    /**
     * writeModuleCfg -- Write one config file per layout entry.
     *
     * @return true on success, false on failure
     *
     */
    private boolean writeModuleCfg()
    {
        // Removes files in modules that match no layout entry, then writes a fresh file for each
        // entry.
        if (_layout == null)
        {
          SMARTSCfgSupport.setError("ModuleCfg: No layout to write from.");

          return (false);
        }
        
        if (_mdescr == null)
        {
          SMARTSCfgSupport.setError("ModuleCfg: No module descriptor to write from.");

          return (false);
        }

        File pdir = new File(_cfgPath + "modules");
        pdir.mkdirs();
        File[] pfiles = pdir.listFiles();
        String filename;

        // look for files not belonging to the current layout
        // and delete

        for (int i = 0; i < pfiles.length; i++)
        {
            filename = pfiles[i].getAbsolutePath();

            boolean found = false;

            for (int j = 0; j < getLayoutCount(); j++)
            {
                // The match is a substring test on the full path, so a file named XF1.cfg is kept
                // while an entry named F1 exists.
                if (filename.indexOf(getLayoutName(j) + ".cfg") >= 0)
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                pfiles[i].delete();
            }
        }

        int i = 0;

        while (i < getLayoutCount())
        {
            // The parameters come from updateModule with the entry's name prefix and an empty
            // second prefix, unlike the F1_ and F1_ pair used elsewhere.
            Parameters mParms = _layout.updateModule(_cfgPath, _mdescr, i, getLayoutName(i) + "_", "");

            filename = _cfgPath + "modules" + File.separator + getLayoutName(i) + ".cfg";

            File oldCfg = new File(filename);

            oldCfg.delete(); // toss out whatever was there before

            ConfigFile moduleCfg = new ConfigFile(filename);
            moduleCfg.setDeferredWrite(true);
            moduleCfg.load(mParms);

            try
            {
                moduleCfg.write();
                // The index advances only after a successful write; a failure returns at once and
                // later entries are not written.
                i++;
            }

            catch (IOException e)
            {
                SMARTSCfgSupport.setError("Can't write module specific config file.");

                return false;
            }
        }

        return true;
    }

    public void chooseConfigPath(int chosenPath)
    {
        // FILE_BASED reads ConfigPath from SMARTSTalk.ini and falls back to ./config/ only when
        // the file cannot be read; a readable file without ConfigPath gives an empty prefix, so
        // files resolve against the working directory.
        if (chosenPath == FILE_BASED)
        {
            ConfigFile smartsCfg = new ConfigFile("SMARTSTalk.ini");

            try
            {
                smartsCfg.read();
            }

            catch (IOException e)
            {
                SMARTSCfgSupport.setError("** Can't read configuration file");
                _cfgPath =  "." + File.separator + "config" + File.separator;

                return;
            }

            _cfgPath = smartsCfg.getValue("ConfigPath", "");
        }

        if (chosenPath == SMARTS_BASED)
        {
            // SMARTS_BASED keeps config files in the java.io.tmpdir directory, adding a separator
            // when the property lacks one; any other value leaves the path unchanged.
            _cfgPath = System.getProperty("java.io.tmpdir");

            if (!_cfgPath.endsWith(File.separator))
            {
                _cfgPath += File.separator;
            }
        }
    }

    public String getConfigPath()
    {
        return _cfgPath;
    }

    public void setConfigPath(String cfgpath)
    {
        // This setter saves at once: writeUpdatedConfig stores the whole SMARTSTalk.ini, every
        // unit's settings included, and appends a separator to the path if missing.
        _cfgPath = cfgpath;

        writeUpdatedConfig();
    }

    public String getArchiveDirectory()
    {
        return _archiveDirectory;
    }

    public String getFirmwareDirectory()
    {
        return _firmwareDirectory;
    }

    public void setArchiveDirectory(String archiveDirectory_)
    {
        // Saved immediately through writeUpdatedConfig, together with all other settings.
        _archiveDirectory = archiveDirectory_;

        writeUpdatedConfig();
    }

    public void setFirmwareDirectory(String firmwareDirectory_)
    {
        _firmwareDirectory = firmwareDirectory_;

        writeUpdatedConfig();
    }

    public String getPassword()
    {
        return _password;
    }

    public void setPassword(String password)
    {
        // Kept in memory only; writeUpdatedConfig saves it encoded as KMICode.
        _password = password;
    }

    public String getConsolePassword(int i)
    {
        // Index i must be below getSMARTSSelectCount(), as for every per-unit accessor here; the
        // arrays are indexed directly.
        return _consolePassword[i];
    }

    public void setConsolePassword(String password, int i)
    {
        // Like the other per-unit setters, this changes memory only until writeUpdatedConfig runs.
        _consolePassword[i] = password;
    }

    public String getFTPPassword(int i)
    {
        return _ftpPassword[i];
    }

    public void setFTPPassword(String password, int i)
    {
        _ftpPassword[i] = password;
    }

    public boolean getFTPBasedir(int i)
    {
        return _ftpBasedir[i];
    }

    public void setFTPBasedir(boolean ftpBasedir, int i)
    {
        _ftpBasedir[i] = ftpBasedir;
    }

    public String getSMARTSPath(int i)
    {
        return _smartsPath[i];
    }

    public void setSMARTSPath(String smartsPath_, int i)
    {
        _smartsPath[i] = smartsPath_;
    }

    public String getConsoleConnectPath()
    {
        return _consoleConnectPath;
    }

    public void setConsoleConnectPath(String consoleConnectPath_)
    {
        _consoleConnectPath = consoleConnectPath_;
    }

    public String getOSConnectPath()
    {
        return _osConnectPath;
    }

    public void setOSConnectPath(String osConnectPath_)
    {
        _osConnectPath = osConnectPath_;
    }

    public String getFileXferPath()
    {
        return _fileXferPath;
    }

    public void setFileXferPath(String fileXferPath_)
    {
        _fileXferPath = fileXferPath_;
    }

    public boolean getUseFTP(int i)
    {
        return _useFTP[i];
    }

    public int getUseFTPPort(int i)
    {
        return _useFTPPort[i];
    }

    public boolean getUseSCP(int i)
    {
        return _useSCP[i];
    }

    public int getUseSCPPort(int i)
    {
        return _useSCPPort[i];
    }

    public void setUseFTP(boolean useFTP, int i)
    {
        _useFTP[i] = useFTP;
    }

    public void setUseFTPPort(int useFTPPort, int i)
    {
        _useFTPPort[i] = useFTPPort;
    }

    public void setUseSCP(boolean useSCP, int i)
    {
        _useSCP[i] = useSCP;
    }

    public void setUseSCPPort(int useSCPPort, int i)
    {
        _useSCPPort[i] = useSCPPort;
    }

    public String getSMARTSIPAddress(int i)
    {
        return _smartsIPAddress[i];
    }

    public void setSMARTSIPAddress(String smartsIPAddress_, int i)
    {
        _smartsIPAddress[i] = smartsIPAddress_;
    }

    public void setCurrentSMARTSIndex(int idx)
    {
        // Stores the index without range check and calls the notification hook.
        _currentSMARTSIndex = idx;

        displaySMARTSName();
    }

    /**
     * Empty here; it is called after construction, after writeLayout, and after each selection or
     * status change, so a subclass overriding it is told whenever the shown name or status may
     * have changed.
     */
    public void displaySMARTSName()
    {
    }

    public int getCurrentSMARTSIndex()
    {
        return _currentSMARTSIndex;
    }

    public String getSMARTSCommandPort(int i)
    {
        return _smartsCommandPort[i];
    }

    public void setSMARTSCommandPort(String smartsCommandPort_, int i)
    {
        _smartsCommandPort[i] = smartsCommandPort_;
    }

    public String getSMARTSFTPName(int i)
    {
        return _smartsFTPName[i];
    }

    public void setSMARTSFTPName(String smartsFTPName_, int i)
    {
        _smartsFTPName[i] = smartsFTPName_;
    }

    public int getSMARTSSelectCount()
    {
        return _smartsSelectCount;
    }

    public void setSMARTSSelectCount(int smartsSelectCount_)
    {
        // Only the count changes; the per-unit arrays keep their length, so the value must not
        // exceed it before writeUpdatedConfig or another loop over the units runs.
        _smartsSelectCount = smartsSelectCount_;
    }

    public String getCurrentSMARTSName()
    {
        // Any index outside 0 to count minus 1, including -1, gives the fixed name ROCK.
        if ((_currentSMARTSIndex >= 0) && (_currentSMARTSIndex < _smartsSelectCount))
        {
            return _smartsNames[_currentSMARTSIndex];
        }

        return "ROCK";
    }

    public String getSMARTSName(int i)
    {
        return _smartsNames[i];
    }

    public void setSMARTSName(String smartsName_, int i)
    {
        _smartsNames[i] = smartsName_;
    }

    public void addSMARTSInfo(String smartsName_, String smartsIPAddress_, String smartsCommandPort_,
                              String smartsFTPName_, String ftpPassword,
                              String smartsPath_, String consolePassword,
                              boolean useSCP_, boolean useFTP_, boolean ftpBasedir)
    {
        // Appends a unit at index _smartsSelectCount by copying every per-unit array into one a
        // slot longer; the new unit gets SCP port 22 and FTP port 21 whatever its other settings.
        // Nothing is saved until writeUpdatedConfig.
        String[] tempName = new String[_smartsSelectCount + 1];
        String[] tempIPAddress = new String[_smartsSelectCount + 1];
        String[] tempCommandPort = new String[_smartsSelectCount + 1];
        String[] tempFTPName = new String[_smartsSelectCount + 1];
        String[] tempFTPPassword = new String[_smartsSelectCount + 1];
        boolean[] tempFTPBasedir = new boolean[_smartsSelectCount + 1];
        String[] tempConsolePassword = new String[_smartsSelectCount + 1];
        String[] tempPath = new String[_smartsSelectCount + 1];
        boolean[] tempUseSCP = new boolean[_smartsSelectCount + 1];
        boolean[] tempUseFTP = new boolean[_smartsSelectCount + 1];
        int[] tempSCPPort = new int[_smartsSelectCount + 1];
        int[] tempFTPPort = new int[_smartsSelectCount + 1];

        for (int i = 0; i < _smartsSelectCount; i++)
        {
            tempName[i] = _smartsNames[i];
            tempIPAddress[i] = _smartsIPAddress[i];
            tempCommandPort[i] = _smartsCommandPort[i];
            tempFTPName[i] = _smartsFTPName[i];
            tempFTPPassword[i] = _ftpPassword[i];
            tempFTPBasedir[i] = _ftpBasedir[i];
            tempConsolePassword[i] = _consolePassword[i];
            tempPath[i] = _smartsPath[i];
            tempUseSCP[i] = _useSCP[i];
            tempUseFTP[i] = _useFTP[i];
            tempSCPPort[i] = _useSCPPort[i];
            tempFTPPort[i] = _useFTPPort[i];
        }

        tempName[_smartsSelectCount] = smartsName_;
        tempIPAddress[_smartsSelectCount] = smartsIPAddress_;
        tempCommandPort[_smartsSelectCount] = smartsCommandPort_;
        tempFTPName[_smartsSelectCount] = smartsFTPName_;
        tempFTPPassword[_smartsSelectCount] = ftpPassword;
        tempFTPBasedir[_smartsSelectCount] = ftpBasedir;
        tempPath[_smartsSelectCount] = smartsPath_;
        tempConsolePassword[_smartsSelectCount] = consolePassword;
        tempUseSCP[_smartsSelectCount] = useSCP_;
        tempUseFTP[_smartsSelectCount] = useFTP_;
        tempSCPPort[_smartsSelectCount] = 22;
        tempFTPPort[_smartsSelectCount] = 21;

        _smartsNames = tempName;
        _smartsIPAddress = tempIPAddress;
        _smartsCommandPort = tempCommandPort;
        _smartsFTPName = tempFTPName;
        _ftpPassword = tempFTPPassword;
        _ftpBasedir = tempFTPBasedir;
        _consolePassword = tempConsolePassword;
        _smartsPath = tempPath;
        _useSCP = tempUseSCP;
        _useFTP = tempUseFTP;
        _useSCPPort = tempSCPPort;
        _useFTPPort = tempFTPPort;

        _smartsSelectCount++;
    }

    public void delSMARTSInfo(int selectIndex)
    {
        // Removes unit selectIndex by copying the other units in order into arrays one shorter, so
        // later units move down one index. selectIndex must be a valid index, and removing the
        // only unit leaves empty arrays; _currentSMARTSIndex is not changed.
        String[] tempName = new String[_smartsSelectCount - 1];
        String[] tempIPAddress = new String[_smartsSelectCount - 1];
        String[] tempCommandPort = new String[_smartsSelectCount - 1];
        String[] tempFTPName = new String[_smartsSelectCount - 1];
        String[] tempFTPPassword = new String[_smartsSelectCount - 1];
        boolean[] tempFTPBasedir = new boolean[_smartsSelectCount - 1];
        String[] tempConsolePassword = new String[_smartsSelectCount - 1];
        String[] tempPath = new String[_smartsSelectCount - 1];
        boolean[] tempUseSCP = new boolean[_smartsSelectCount - 1];
        boolean[] tempUseFTP = new boolean[_smartsSelectCount - 1];
        int[] tempSCPPort = new int[_smartsSelectCount - 1];
        int[] tempFTPPort = new int[_smartsSelectCount - 1];

        int j = 0;

        for (int i = 0; i < _smartsSelectCount; i++)
        {
            if (i != selectIndex)
            {
                tempName[j] = _smartsNames[i];
                tempIPAddress[j] = _smartsIPAddress[i];
                tempCommandPort[j] = _smartsCommandPort[i];
                tempFTPName[j] = _smartsFTPName[i];
                tempFTPPassword[j] = _ftpPassword[i];
                tempFTPBasedir[j] = _ftpBasedir[i];
                tempConsolePassword[j] = _consolePassword[i];
                tempPath[j] = _smartsPath[i];
                tempUseSCP[j] = _useSCP[i];
                tempUseFTP[j] = _useFTP[i];
                tempSCPPort[j] = _useSCPPort[i];
                tempFTPPort[j] = _useFTPPort[i];

                j++;
            }
        }

        _smartsNames = tempName;
        _smartsIPAddress = tempIPAddress;
        _smartsCommandPort = tempCommandPort;
        _smartsFTPName = tempFTPName;
        _ftpPassword = tempFTPPassword;
        _ftpBasedir = tempFTPBasedir;
        _consolePassword = tempConsolePassword;
        _smartsPath = tempPath;
        _useSCP = tempUseSCP;
        _useFTP = tempUseFTP;
        _useSCPPort = tempSCPPort;
        _useFTPPort = tempFTPPort;

        _smartsSelectCount--;
    }

    /**
     * clearLayout -- Clear the contents of all configuration information.
     * Used to clear all windows for a new layout.
     */

    public void clearLayout(boolean clearComms)
    {
        // clearComms also deletes debug.cfg, so the next updateDebugConfig gives every entry the
        // level 00000000.
        if (clearComms)
        {
            new File(_cfgPath + "debug.cfg").delete();
        }

        _layout.init();

        // Dropping the caches makes the next update calls reload smarts.cfg and debug.cfg and
        // rebuild hardware values from an empty set.
        _smarts = null;
        _debug = null;
        _hardware = null;
    }

    public void changeStatus(boolean somethingChanged_, boolean restartRequired_)
    {
        // somethingChanged follows the argument either way, but restartRequired can only be raised
        // here; resetChangeStatus is the only method that clears it.
        somethingChanged = somethingChanged_;

        if (restartRequired_)
        {
            restartRequired = restartRequired_;
        }

        displaySMARTSName();
    }

    public void resetChangeStatus()
    {
        somethingChanged = false;
        restartRequired = false;

        displaySMARTSName();
    }

    public boolean somethingChangedStatus()
    {
        return somethingChanged;
    }

    public boolean restartRequiredStatus()
    {
        return restartRequired;
    }

    public void writeUpdatedConfig()
    {
        // Reads the existing SMARTSTalk.ini first so keys not set here are kept, then overwrites
        // the path, advanced settings, every unit's entries and the shared paths, and writes the
        // file. Entries of units at indexes at or above the new count stay in the file but are not
        // read back, since the constructor stops at SelectCount.
        ConfigFile smartsCfg = new ConfigFile("SMARTSTalk.ini");

        try
        {
            smartsCfg.read();
        }

        catch (IOException e)
        {
            // start from an empty configuration
        }

        try
        {
            // Changes _cfgPath itself, so callers see the added separator as well.
            if (!_cfgPath.endsWith(File.separator))
            {
                _cfgPath += File.separator;
            }

            smartsCfg.setValue("ConfigPath", _cfgPath);

            smartsCfg.setValue("Advanced", new Boolean(_support.getAdvanced()).toString());

            // Turning Advanced off resets the live advance level to 0, not only the stored value.
            if (!_support.getAdvanced())
            {
                _support.setAdvanceLevel(0);
            }

            smartsCfg.setValue("AdvanceLevel", "" + _support.getAdvanceLevel());

            smartsCfg.setValue("SelectCount", "" + _smartsSelectCount);

            for (int i = 0; i < _smartsSelectCount; i++)
            {
                smartsCfg.setValue("Name" + i, _smartsNames[i]);
                smartsCfg.setValue("IPAddress" + i, _smartsIPAddress[i]);
                smartsCfg.setValue("CommandPort" + i, _smartsCommandPort[i]);
                // Passwords are stored encoded, under the same index-suffixed keys the constructor
                // reads.
                smartsCfg.setValue("ConsoleCode" + i, PasswordSimpleCrypt(_consolePassword[i]));
                smartsCfg.setValue("FTPUser" + i, _smartsFTPName[i]);
                smartsCfg.setValue("FTPCode" + i, PasswordSimpleCrypt(_ftpPassword[i]));
                smartsCfg.setValue("FTPBasedir" + i, _ftpBasedir[i] + "");
                smartsCfg.setValue("SMARTSPath" + i, _smartsPath[i]);
                smartsCfg.setValue("UseSCP" + i, new Boolean(_useSCP[i]).toString());
                smartsCfg.setValue("UseSCPPort" + i, _useSCPPort[i] + "");
                smartsCfg.setValue("UseFTP" + i, new Boolean(_useFTP[i]).toString());
                smartsCfg.setValue("UseFTPPort" + i, _useFTPPort[i] + "");
            }

            smartsCfg.setValue("ConsoleConnectPath", _consoleConnectPath);
            smartsCfg.setValue("OSConnectPath", _osConnectPath);
            smartsCfg.setValue("FileXferPath", _fileXferPath);

            smartsCfg.setValue("CurrentIndex", _currentSMARTSIndex + "");
            smartsCfg.setValue("ArchiveDirectory", _archiveDirectory);
            smartsCfg.setValue("FirmwareDirectory", _firmwareDirectory);
            smartsCfg.setValue("KMICode", PasswordSimpleCrypt(_password));

            smartsCfg.write();
        }

        catch (IOException e)
        {
            // A write failure only records an error; callers get no return value to test.
            SMARTSCfgSupport.setError("Can't write configuration file.");
        }
    }

    public Parameters updateDebugConfig(Parameters cfg)
    {
        // read in debug defaults

        int nLayout = getLayoutCount();

        // Makes sure every layout entry has a debug level under its name. With cfg null, debug.cfg
        // is loaded, a missing file counting as empty; existing levels are kept, missing ones
        // become 00000000, and names no longer in the layout remain. The argument object is
        // changed and returned.
        if (cfg == null)
        {
            cfg = new Parameters();
            String fName = _cfgPath + "debug.cfg";

            ConfigFile debugCfg = new ConfigFile(fName);

            try
            {
                debugCfg.read();
            }

            catch (IOException e)
            {
                // When it doesn't exist, we don't care
            }

            cfg.load(debugCfg);
        }

        for (int i = 0; i < nLayout; i++)
        {
            // entries without a level get the default

            String resObj = cfg.getValue(getLayoutName(i), "00000000");

            // Writing back the value just read is what adds the default for absent names.
            cfg.setValue(getLayoutName(i), resObj);
        }

        return cfg;
    }

    public Parameters updateSMARTSConfig(Parameters cfg)
    {
        // read in smarts config

        if (cfg == null)
        {
            // Builds a new Parameters with one value per group 0 item of the System module and of
            // every layout entry, keys and values passed through tokenReplace. With cfg null,
            // smarts.cfg is read first, a missing file counting as empty. Unknown types record an
            // error and are skipped.
            String fName = _cfgPath + "smarts.cfg";

            ConfigFile smartsCfg = new ConfigFile(fName);

            try
            {
                smartsCfg.read();
            }

            catch (IOException e)
            {
                // continue with defaults
            }

            cfg = smartsCfg;
        }

        // EasyMode is read from the incoming config, not the rebuilt one, and stored in _support
        // for the hardware editor.
        boolean bas = cfg.getBoolean("EasyMode", false);

        _support.setEasyMode(bas);

        // resulting config with $tags$ replaced

        Parameters tosp = new Parameters();

        int moduleIndex;

        moduleIndex = SMARTSCfgSupport.findModule(_mdescr, "System");

        if (moduleIndex < 0)
        {
            SMARTSCfgSupport.setError("Module type System in layout is an unrecognized type.");

        } else
        {
            for (int c = 0; c < _mdescr.extCfgCount(0, moduleIndex); c++)
            {

                String runTimeParam = _mdescr.extParam(0, moduleIndex, c);

                // -1 is the layout index for System items and i for each entry, so per-entry
                // tokens in the key expand for that entry.
                String tok = tokenReplace(runTimeParam, -1);

                String rDef = _mdescr.extDefault(0, moduleIndex, c);
                rDef = tokenReplace(rDef, -1);

                if (_mdescr.extFlags(0, moduleIndex, c).indexOf("F") < 0)
                {
                    // Without flag F the stored value wins over the default, e.g. default 10 and
                    // stored 20 give 20, while with F the result stays 10. The stored value is
                    // tokenised again, so tags in it are filled too; keys not produced here are
                    // not copied to the result.
                    rDef = tokenReplace(cfg.getValue(tok, rDef), -1);
                }

                tosp.setValue(tok, rDef);
            }
        }

        for (int i = 0; i < getLayoutCount(); i++)
        {
            String type = getLayoutType(i);

            moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");
            } else
            {
                for (int c = 0; c < _mdescr.extCfgCount(0, moduleIndex); c++)
                {

                    String runTimeParam = _mdescr.extParam(0, moduleIndex, c);

                    String tok = tokenReplace(runTimeParam, i);

                    String rDef = _mdescr.extDefault(0, moduleIndex, c);
                    rDef = tokenReplace(rDef, i);

                    if (_mdescr.extFlags(0, moduleIndex, c).indexOf("F") < 0)
                    {
                        rDef = tokenReplace(cfg.getValue(tok, rDef), i);
                    }

                    tosp.setValue(tok, rDef);
                }
            }
        }

        return tosp;
    }

    public Parameters updateHardwareConfig(Parameters cfg, boolean ccConfig)
    {
        // Same rebuild as updateSMARTSConfig for group 1, with items repeated per channel or per
        // board group as in buildHardwarePED. A null cfg gives an empty source, so every item
        // takes its default. The V and E easy-mode flags are not applied here, so items hidden in
        // the editor keep their values.
        if (cfg == null)
        {
            cfg = new Parameters();
        }

        // resulting config with $tags$ replaced

        Parameters tosp = new Parameters();

        // global

        int moduleIndex;

        moduleIndex = SMARTSCfgSupport.findModule(_mdescr, "System");

        if (moduleIndex < 0)
        {
            SMARTSCfgSupport.setError("Module type System in layout is an unrecognized type.");

        } else
        {
            for (int c = 0; c < _mdescr.extCfgCount(1, moduleIndex); c++)
            {
                String runTimeParam = _mdescr.extParam(1, moduleIndex, c);

                String tok = tokenReplace(runTimeParam, -1);

                String rDef = _mdescr.extDefault(1, moduleIndex, c);
                rDef = tokenReplace(rDef, -1);

                if (_mdescr.extFlags(1, moduleIndex, c).indexOf("F") < 0)
                {
                    rDef = tokenReplace(cfg.getValue(tok, rDef), -1);
                }

                tosp.setValue(tok, rDef);
            }
        }

        // by module type

        for (int i = 0; i < getLayoutCount(); i++)
        {
            String type = getLayoutType(i);
            
            moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

            if (moduleIndex < 0)
            {
                SMARTSCfgSupport.setError("Module type " + type + " in layout is an unrecognized type.");
            } 
            
            else
            {
              for (int m = 0; m < _mdescr.extCfgCount(1, moduleIndex); m++)
              {
                int chCount = 1;

                // C and P choose the repeat count as in buildHardwarePED; with neither flag the
                // item is stored once.
                if (_mdescr.extFlags(1, moduleIndex, m).indexOf("C") >= 0)
                {                
                  String channelParm = tokenReplace("$NDigitizerChannels$", i);
                  int nChannels = Misc.atoi(channelParm);

                  chCount = nChannels;
                }
                 
                if (_mdescr.extFlags(1, moduleIndex, m).indexOf("P") >= 0)
                {                
                  String channelParm = tokenReplace("$NPhysicalChannels$", i);
                  int nChannels = Misc.atoi(channelParm);

                  chCount = nChannels;
                }

                // Module limits on use

                String moduleLimits = _mdescr.extLimits(1, moduleIndex, m);

                if (moduleLimits.length() > 0)
                {
                    int useProhibited = 0;

                    /*
                     * The entry applies only if some module in the layout has
                     * an abbreviation listed ("*abbrev") in the limits field.
                     */

                    for (int j = 0; j < getLayoutCount(); j++)
                    {
                        String ttype = getLayoutType(j);

                        int moduleJIndex = SMARTSCfgSupport.findModule(_mdescr, ttype);

                        // Unlike the editor builders, an unknown type here only records an error
                        // and the scan continues.
                        if (moduleJIndex < 0)
                        {
                            SMARTSCfgSupport
                                    .setError("Module type " + ttype + " in layout is an unrecognized type.");
                        } else
                        {
                            String extra = _mdescr.abbrev(moduleJIndex);

                            if (extra.length() > 0)
                            {
                                if (moduleLimits.indexOf("*" + extra) >= 0)
                                {
                                    useProhibited = 1;
                                }
                            }
                        }
                    }

                    if (useProhibited == 0)
                    {
                        // Ok, no module abbrev matched what it should match,
                        // so clear the count for this section
                        chCount = 0;
                    }
                }

                /*
                 * Board groups: one entry per group of four channels.
                 */

                if (_mdescr.extType(1, moduleIndex, m).equals("bdgroup"))
                {
                    int cCount = 0;
                    int bdgroup = 1;
                    int skip = 4;

                    // One value per four channels, e.g. 6 digitizer channels give bdgroup 1 and 2.
                    while (cCount < chCount)
                    {
                        _layout._symbols.setValue("bdgroup", Integer.toString(bdgroup++));

                        String runTimeParam = _mdescr.extParam(1, moduleIndex, m);
                        String tok = tokenReplace(runTimeParam, i);

                        String rDef = _mdescr.extDefault(1, moduleIndex, m);
                        rDef = tokenReplace(rDef, i);

                        if (_mdescr.extFlags(1, moduleIndex, m).indexOf("F") < 0)
                        {
                            rDef = tokenReplace(cfg.getValue(tok, rDef), i);
                        }

                        tosp.setValue(tok, rDef);

                        cCount += skip;
                    }
                } else if (_mdescr.extType(1, moduleIndex, m).equals("bddouble"))
                {
                    int cCount = 0;
                    int bdgroup = 1;
                    int skip = 4;

                    while (cCount < chCount)
                    {
                        _layout._symbols.setValue("bdgroup", Integer.toString(bdgroup++));

                        String runTimeParam = _mdescr.extParam(1, moduleIndex, m);
                        String tok = tokenReplace(runTimeParam, i);

                        String rDef = _mdescr.extDefault(1, moduleIndex, m);
                        rDef = tokenReplace(rDef, i);

                        if (_mdescr.extFlags(1, moduleIndex, m).indexOf("F") < 0)
                        {
                            rDef = tokenReplace(cfg.getValue(tok, rDef), i);
                        }

                        tosp.setValue(tok, rDef);

                        cCount += skip;
                    }
                } else
                {
                    for (int c = 0; c < chCount; c++)
                    {
                        // curchan, and curchanid when an external id exists, must be set before
                        // the key is tokenised, since the key template is expanded with these
                        // symbols.
                        _layout._symbols.setValue("curchan", (c + 1) + "");

                        String extId = getExtChanId(c + 1, i);

                        if (extId != null)
                        {
                            _layout._symbols.setValue("curchanid", extId);
                        }

                        String runTimeParam = _mdescr.extParam(1, moduleIndex, m);
                        String tok = tokenReplace(runTimeParam, i);

                        String rDef = _mdescr.extDefault(1, moduleIndex, m);
                        rDef = tokenReplace(rDef, i);

                        if (_mdescr.extFlags(1, moduleIndex, m).indexOf("F") < 0)
                        {
                            rDef = tokenReplace(cfg.getValue(tok, rDef), i);
                        }

                        // values that must be set manually

                        if (_mdescr.extFlags(1, moduleIndex, m).indexOf("M") >= 0 && rDef.length() == 0)
                        {
                            // For an empty value with flag M: with ccConfig, hardwareParamGet is
                            // asked, and it returns an empty string in this class, so the value
                            // stays empty unless a subclass supplies one; without ccConfig an
                            // error is recorded.
                            if (ccConfig)
                            {
                                rDef = hardwareParamGet(tokenReplace(_mdescr.extTitle(1, moduleIndex, m), i));
                            } else
                            {
                                SMARTSCfgSupport.setError("New values added that must be set manually in HARDWARE parameters!");

                                rDef = "";
                            }
                        }

                        tosp.setValue(tok, rDef);
                    }
                }
              }
            }
        }

        return tosp;
    }

    /*
     * New layout name for a replacement module
     */

    private String newLayoutName(String oldName, int moduleIndex)
    {
        // Builds the name an entry gets after its type changes to moduleIndex. For a CHANNEL
        // category the old name must start with an underscore and is read as
        // _station_channel_rest, e.g. _ST1_3_Filt with new type New becomes _ST1_3_New; fewer than
        // three parts give station empty and channel 0, i.e. __0_New. A channel name without the
        // leading underscore gives an empty string, and other categories take the bare type name.
        // Every path leaves the loop on its first pass.
        String newName = oldName;
        boolean doDigit = true;

        while (doDigit)
        {
            if (_mdescr.category(moduleIndex).startsWith("CHANNEL"))
            {
                String station = "";
                int trueChan = 0;

                if (oldName.charAt(0) == '_')
                {

                    StringTokenizer st = new StringTokenizer(oldName, "_", false);

                    int nTokens = st.countTokens();

                    if (nTokens >= 3)
                    {

                        station = st.nextToken();
                        trueChan = Misc.atoi(st.nextToken());
                    }

                    newName = "_" + station + "_" + trueChan + "_" + _mdescr.type(moduleIndex);

                    doDigit = false;
                } else
                {
                    return ("");
                }
            } else
            {
                newName = _mdescr.type(moduleIndex);

                doDigit = false;
            }
        }

        return newName;
    }

    /**
     * performModuleReplacement -- Replace the module type of a layout entry,
     * renaming the entry, its parameters and the subscriptions to it.
     */

    public boolean performModuleReplacement(int curLayout, int desType)
    {
        // An empty new name means no valid replacement, and nothing is changed.
        String newName = newLayoutName(getLayoutName(curLayout), desType);

        if (newName.length() > 0)
        {
            String oldName = getLayoutName(curLayout);
            String newNote = newName;

            Parameters mParms = _layout.modconfig(curLayout);

            // Each module parameter whose tag starts with the old name is copied to the same tag
            // under the new name, and the old tag is set to null; e.g. _S_1_A_Gain becomes
            // _S_1_B_Gain when type A is replaced by B.
            Enumeration tokens = mParms.getTags();

            while (tokens.hasMoreElements())
            {

                String tok = (String)tokens.nextElement();
                String param = mParms.getValue(tok);

                if (param != null)
                {
                    String newTok = null;

                    if (tok.indexOf(oldName) == 0)
                    {
                        newTok = newNote + tok.substring(oldName.length());
                    }

                    if (newTok != null)
                    {
                        mParms.setValue(newTok, param);
                        mParms.setValue(tok, null);
                    }
                }
            }

            // Instance counts move from the old type, when it is known, to the new one before the
            // entry's type is changed.
            int oldType = SMARTSCfgSupport.findModule(_mdescr, getLayoutType(curLayout));

            if (oldType >= 0)
            {
                _mdescr.adjustInstance(oldType, -1);
            }

            _mdescr.adjustInstance(desType, 1);

            setLayoutType(_mdescr.type(desType), curLayout);

            // setLayoutName must come last: it finds subscriptions by the entry's current, still
            // old, name and rewrites them before renaming the entry.
            if (setLayoutName(newName, curLayout) > 0)
            {
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * hardwareParamGet -- Returns an empty value here.
     */

    public String hardwareParamGet(String param)
    {
        // Reached from updateHardwareConfig only for empty values of M-flagged items when ccConfig
        // is true.
        return "";
    }

    public Parameters[] getAdditionCandidates()
    {
        // Count the modules that may still be added,
        // excluding system, plugin and channel modules

        int moduleCount = 0;

        // Starts at index 1, so descriptor entry 0 is never offered. Both passes use the same
        // test, which must stay identical or the array is left partly unfilled or overrun: one
        // more instance must be allowed, and the type must be neither SYSTEM nor PLUGIN, ignoring
        // case, nor in a category starting with CHANNEL.
        for (int i = 1; i < _mdescr.count(); i++)
        {
            if (_mdescr.checkBeforeAdjust(i, 1))
            {
                if (!_mdescr.type(i).equalsIgnoreCase("SYSTEM") && !_mdescr.type(i).equalsIgnoreCase("PLUGIN") &&
                        !_mdescr.category(i).startsWith("CHANNEL"))
                {
                    moduleCount++;
                }
            }
        }

        if (moduleCount < 1)
        {
            // null, not an empty array, when nothing can be added.
            return null;
        }

        Parameters[] candidates = new Parameters[moduleCount];

        int j = 0;

        for (int i = 1; i < _mdescr.count(); i++)
        {
            if (_mdescr.checkBeforeAdjust(i, 1))
            {
                if (!_mdescr.type(i).equalsIgnoreCase("SYSTEM") && !_mdescr.type(i).equalsIgnoreCase("PLUGIN") &&
                        !_mdescr.category(i).startsWith("CHANNEL"))
                {
                    candidates[j] = new Parameters();
                    candidates[j].setValue("Name", _mdescr.descr(i));
                    // Index carries the descriptor index as text, the same number addToLayout
                    // takes as moduleIndex.
                    candidates[j].setValue("Index", "" + i);
                    candidates[j].setValue("Category", "" + _mdescr.category(i));

                    if (_mdescr.help(i).length() > 0)
                    {
                        candidates[j].setValue("Descr", _mdescr.help(i));
                    }

                    j++;
                }
            }
        }

        return candidates;
    }

    /**
     * getReplacementCandidates -- Modules of the same category as the layout
     * entry that may still be added.
     *
     * @return  null if no replacements available
     *
     */
    public Parameters[] getReplacementCandidates(int curLayout)
    {
        String layType = getLayoutType(curLayout);

        // Lists modules of the entry's category that allow one more instance; the current type
        // itself is included when it passes that test.
        int moduleIndex = SMARTSCfgSupport.findModule(_mdescr, layType);

        String cat = _mdescr.category(moduleIndex);
        int moduleCount = 0;

        for (int i = 1; i < _mdescr.count(); i++)
        {
            if (_mdescr.category(i).equals(cat) && _mdescr.checkBeforeAdjust(i, 1))
            {
                moduleCount++;
            }
        }

        if (moduleCount < 1)
        {
            // Currently, no replacements

            return null;
        }

        Parameters[] candidates = new Parameters[moduleCount];

        int j = 0;

        for (int i = 1; i < _mdescr.count(); i++)
        {
            if (_mdescr.category(i).equals(cat) && _mdescr.checkBeforeAdjust(i, 1))
            {
                candidates[j] = new Parameters();
                candidates[j].setValue("Name", _mdescr.descr(i));
                candidates[j].setValue("Index", "" + i);

                if (_mdescr.help(i).length() > 0)
                {
                    candidates[j].setValue("Descr", _mdescr.help(i));
                }

                j++;
            }
        }

        return candidates;
    }

    public int getLayoutCount()
    {
        return _layout.count();
    }

    /**
     * getLayoutName -- Return the layout entry's module instance name, which
     * can be set to anything.
     */
    public String getLayoutName(int layoutEntry)
    {
        return _layout.name(layoutEntry);
    }

    /**
     * getSortableLayoutName -- Return the layout entry's name in a sortable
     * form.
     */
    public String getSortableLayoutName(int layoutEntry)
    {
        return _layout.sortableLayoutName(_mdescr, layoutEntry);
    }

    /**
     * getDescriptiveLayoutName -- Return the layout name for designated
     * layout entry, modified with a descriptive suffix.
     *
     * @return The layout name for use in dialog boxes, suitable for
     * informing the user.
     *
     */
    public String getDescriptiveLayoutName(int layoutEntry, boolean withHelp)
    {
        // Builds "station, Ch n, (extId) description", adding a distinguishing suffix and, with
        // withHelp, "|help". The station part appears when the entry has one; the channel and
        // external id parts are left out for modules of category CHANNELDATASOURCE.
        String type = getLayoutType(layoutEntry);
        int moduleIndex = SMARTSCfgSupport.findModule(_mdescr, type);

        if (moduleIndex < 0)
        {
            // Module type isn't recognized

            return _layout.name(layoutEntry);
        }

        String prefix = "";

        if (_layout.station(layoutEntry).length() > 0)
        {
            prefix += _layout.station(layoutEntry) + ", ";
        }

        if (!_mdescr.category(moduleIndex).equalsIgnoreCase("CHANNELDATASOURCE"))
        {
            // The channel number is shown only when positive, but the external id lookup runs for
            // any channel value.
            if (_layout.channel(layoutEntry) > 0)
            {
                prefix += "Ch " + _layout.channel(layoutEntry) + ", ";
            }

            String extId = getExtChanId(_layout.channel(layoutEntry), layoutEntry);

            if (extId != null)
            {
                prefix += "(" + extId + ") ";
            }
        }

        String desc;

        // With several instances of the type, subName shrinks to the prefix common to the names of
        // all entries of that type on the same station and channel, the entry itself included.
        // Names _S_1_FiltA and _S_1_FiltB give _S_1_Filt, so the entry gets the suffix A.
        if (_mdescr.instanceCount(moduleIndex) > 1)
        {
            // Find the common name prefix of the entries of this type
            // on the same station and channel

            int matches = 0;

            String subName = _layout.name(layoutEntry);

            for (int i = 0; i < getLayoutCount(); i++)
            {
                if (getLayoutType(i).equals(type) && _layout.station(layoutEntry).length() > 0 &&
                        _layout.station(layoutEntry).equals(_layout.station(i)) &&
                        _layout.channel(layoutEntry) > 0 &&
                        _layout.channel(layoutEntry) == _layout.channel(i))
                {
                    // reduce to the prefix common with this entry

                    String newSub = "";

                    for (int j = 0; j < subName.length(); j++)
                    {
                        if (j >= _layout.name(i).length() || subName.charAt(j) != _layout.name(i).charAt(j))
                        {
                            break;
                        }

                        newSub += subName.charAt(j);
                    }

                    subName = newSub;
                    matches++;
                }
            }

            // matches counts the entry itself, so more than one means another entry shares its
            // station and channel; an entry without a station or a positive channel matches
            // nothing and gets no suffix.
            if (matches > 1)
            {
                desc = prefix + _mdescr.descr(moduleIndex) + ", " + _layout.name(layoutEntry).substring(
                        subName.length());
            } else
            {
                desc = prefix + _mdescr.descr(moduleIndex);
            }
        } else
        {
            desc = prefix + _mdescr.descr(moduleIndex);
        }

        // The help text follows a | so the caller can split it from the name.
        if (withHelp)
        {
            if (_mdescr.help(moduleIndex).length() > 0)
            {
                desc += "|" + _mdescr.help(moduleIndex);
            }
        }

        return desc;
    }

    public String getLayoutType(int layoutEntry)
    {
        return (_layout.type(layoutEntry));
    }

    public void setLayoutType(String ntype, int entryNo)
    {
        _layout.type(ntype, entryNo);
    }

    /**
     * setRevisedSubscriptions
     */

    public void setRevisedSubscriptions(String subText, int currLayout)
    {
        // Only the entry's subscriptions change; instance counts and other entries are left as
        // they are.
        _layout.subscriptions(subText, currLayout);
    }

    private String PasswordSimpleCrypt(String in)
    {

        // Packs the characters into a long as base-128 digits, first character most significant,
        // XORs a fixed constant and returns the decimal text; empty input gives an empty string.
        // Example: AB gives 65 * 128 + 66 = 8386 before the XOR.
        if (in.length() <= 0)
        {
            return "";
        }

        long ret = 0;

        for (int i = 0; i < in.length(); i++)
        {
            ret *= 128;
            ret += in.charAt(i);
        }

        ret ^= 0x003b624953641FDFAL;

        return ret + "";
    }

    private String PasswordSimpleDecrypt(String in)
    {
        if (in.length() <= 0)
        {
            return "";
        }

        // Reverses PasswordSimpleCrypt: parses the decimal text with Misc.atol and undoes the XOR
        // with the same constant.
        long ret = Misc.atol(in);

        ret ^= 0x003b624953641FDFAL;

        String sret = "";

        // Peels base-128 digits from the low end and prepends each as a character until the value
        // is 0, so 8386 gives 66 then 65, building B and then AB.
        while (ret != 0)
        {
            char c = (char)(int)(ret % 128);
            sret = c + sret;
            ret /= 128;
        }

        return sret;
    }


    public String tokenReplace(String instr, int layoutIndex)
    {

        // Delegates to the layout, whose _symbols table the hardware methods change before each
        // call, so the result depends on the bdgroup, curchan and curchanid values last set.
        return _layout.tokenReplace(instr, layoutIndex);
    }

    public boolean writeArchive(String file, String layoutdir)
    {
        // Passes the current layout again before writing the archive.
        _support.setLayout(_layout);
        return _support.writeArchive(file, layoutdir);
    }

    public boolean readArchive(String file, String ext, char pass)
    {
        // Delegates reading entirely to _support.
        return _support.readArchive(file, ext, pass);
    }

    /**
     * createdOK
     *
     * @return true once the constructor has completed
     *
     */
    public boolean createdOK()
    {
      return _createdOK;
    }
}
