/*
 * Turns the per-channel .pdat sample files and their .phdr text headers found in the KMI temp
 * directory into combined SUDS output files, using a background formatter thread. The archiver
 * handles broadcasts, reads its Separate option and starts a single SUDSFormatterThread when
 * enabled. The thread shares that option, the output settings and a transient stall counter with
 * the archiver. On each pass the thread sorts candidate files by station and channel and keeps
 * those whose header names this module or no module and that share the first file's nominal start.
 * It fills a SUDSDataHolder with per-channel calibration from the runtime parameters, writes it
 * through a working file, then passes the batch to finalFileProcessing.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import kmi.seismic.SUDSDataHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * Event archiver whose output is SUDS; the outer methods only configure, start and signal the
 * nested formatter thread, which does all of the file work.
 */
public class SUDSArchiver extends EvtArchiver
{
    /**
     * Passed to every FileBasedTempDataArray together with that file's own sample count from its
     * header.
     */
    static final int RAMSAMPLES = 40000;
    
    /**
     * When true, a batch only takes files whose header Station matches the first accepted file. It
     * is read at creation and read again by the thread whenever the configuration changes; the
     * default is false.
     */
    private boolean _separateByDigitizer = false;

    /**
     * Extension prefix reported to EvtArchiver; the .pdat and .phdr files handled below both start
     * with it.
     */
    protected String  GetExtensionPrefix()  { return(".p"); }

    /**
     * Empty override: system trigger information is ignored by this archiver.
     */
    protected void onSysTriggerInfo(SMARTSData D)  {}

    /**
     * Empty override: no trigger information is written.
     */
    protected void  writeTriggerInfo(BufferedWriter Out) {}

    /**
     * Only Notify broadcasts are handled. Argv1 is compared without regard to case, and the two
     * checks are independent, so each recognised value triggers its own action. A missing Argv0 or
     * Argv1 reads as "none" and matches nothing.
     */
    protected void  onBroadcast(Parameters Params)
    {
        // Is this a Notify?
        if (Params.getValue("Argv0","none").equalsIgnoreCase("Notify"))
        {
            // Should we stop formatting?
            if (Params.getValue("Argv1","none").equalsIgnoreCase("TerminateFormatting"))
            {
                // Before onEnable has created the formatter there is nothing to stop, so the
                // request is only logged.
                UserMsg.info(getName() + ": Notify TerminateFormatting");

                // If we have a formatter, tell it to stop
                if (_Thread != null)
                    _Thread.stopFormatting();
            }

            // Should we close any pending files and refresh?
            if (Params.getValue("Argv1","none").equalsIgnoreCase("PowerCycleSave"))
            {
                UserMsg.info(getName() + ": Notify PowerCycleSave");

                // Pending output is closed only in power-cycled mode; otherwise the notification
                // is just logged.
                if (_powerCycledMode)
                    closeAnythingPending(false);
            }
        }
    }

    protected void onCreate()
    {
        // Base setup runs first so the configuration is available before Separate is read from it.
        super.onCreate();

        _separateByDigitizer = getConfig().getBoolean("Separate", false);
        
    }

    protected void onEnable()
    {
        // The formatter is created at most once; enabling again while a thread exists leaves that
        // thread running instead of starting a second one.
        if (_Thread == null)
        {
            _Thread = new SUDSFormatterThread(this,getName());
            _Thread.start();
        }
    }

    public String  getCategory()  { return("Archiver"); }

    /**
     * This thread is the worker thread that does the formatting
     */
    private static class SUDSFormatterThread extends EvtArchiver.FormatterThread
    {
        /**
         * Archiver whose configuration, output directory and helper methods every pass uses; the
         * thread also writes its _separateByDigitizer field directly after a configuration change.
         */
        private final SUDSArchiver archiver;
        /**
         * Compared with the Module= line of each header so the thread takes only files meant for
         * its own module; also prefixes debug messages.
         */
        String _moduleName;

        SUDSFormatterThread(SUDSArchiver arch, String Name)
        {
            // The qualified super call supplies arch as the enclosing EvtArchiver instance, which
            // Java requires when a static nested class extends an inner class.
            arch.super();
            this.archiver = arch;
            _moduleName = "";

            // Save the name so we can filter on it later...
            _moduleName = Name;

            // The thread is named after the module, and getName() later builds the working output
            // file name from it, so each module writes its own working file.
            setName(Name);
        }

        /**
         * Cleans every data array and then the holder; an exception from any cleanup is swallowed
         * and ends the remaining cleanup early.
         */
        private static void releaseArrays(ArrayList ArrList, SUDSDataHolder SD)
        {
            try {
                for (int j=0; j<ArrList.size(); j++)
                    ((FileBasedTempDataArray) ArrList.get(j)).cleanup();
                SD.cleanup();
            }
            catch (Exception E)  {}
        }

        public void run()
        {
            // One step below the priority it started with, so the scheduler favours other threads
            // of that base priority over formatting.
            setPriority(getPriority() - 1);

            _terminate = false;
            // Starting with _newFiles true makes the first pass scan instead of skipping. Before
            // that pass the thread waits until the DataIntegrator.NGroupsPublished runtime counter
            // exceeds one, polled each second and abandoned on termination, then waits five more
            // seconds.
            _newFiles = true;

            // Cleanup anything in the temp dir
            cleanupTempFiles();

            // Wait for the data integrator to publish groups
            while (!_terminate && RuntimeParams.getParams().getLong(
                "DataIntegrator.NGroupsPublished",0) <= 1)
                Misc.sleep(1000);

            // Wait a while longer to avoid flooding the system
            Misc.sleep(5*1000);

            // Continue looping while there are files to process
            Formatting: while (!_terminate || _newFiles)
            {
                // We're idle
                _formattingIsIdle = true;

                // Sleep before checking for new files
                Misc.sleep(5*1000);

                // Make sure we didn't just startup
                if (!_formattingLoopFirstPass)
                    archiver.setTransientParam("FormatterThreadStalls","0");
                // Cleared after the check so only the very first wake-up skips resetting
                // FormatterThreadStalls to 0; every later wake-up resets it, even one with no
                // work.
                _formattingLoopFirstPass = false;

                // Did we wake up because we want to?
                if (_newFiles)
                {
                   // Check to see if we need to refresh
                   if (archiver.isConfigChanged())
                   {
                       // Reread just the dynamic parameters for now
                       archiver.rereadDynamicParameters();

                       // Read the only one of interest now
                       archiver._separateByDigitizer = archiver.getConfig().getBoolean("Separate", false);
                   }
                }
                else
                    continue;

                // Cleared before scanning, so a flag set while this pass runs survives to the
                // next. Without the flag the loop just sleeps again, and it ends only once
                // _terminate is set and no new files are flagged.
                _newFiles = false;

                // We're no longer idle
                _formattingIsIdle = false;

                // Debug mask bit 1 gates the verbose per-file messages.
                if (archiver.isDebugMask(1))
                    UserMsg.debug(_moduleName + ": Formatting thread looking for files");

                // Header fields shared by both parsing loops; each is reset before a header is
                // read, so a missing line leaves 0 or an empty string.
                int SPS;
                long Start;
                long NominalStart = 0;
                String SMARTSName;
                int Samples;
                String Module = "";
                String Station = "";
                String Network = "";

                // Values of the first file, the other files must match them
                long FirstNominalStart = 0;
                // Taken from the first accepted file. Later files are compared with them, and the
                // first network and nominal start also name and place the output.
                String FirstStation = "";
                String FirstNetwork = "";

                // Counts accepted files, capped at 61, which is also the length of the Channels
                // string used for component letters, so every accepted file gets its own letter.
                int NFiles = 0;

                // Get exclusive access to files
                synchronized (this)
                {
                    // The whole scan, build and write runs while holding this thread's monitor, so
                    // other code synchronizing on the formatter waits until the batch is done.
                    // FileList and HdrList hold paired data and header paths in the same order;
                    // ArrList keeps each opened data array for cleanup.
                    ArrayList FileList = new ArrayList();
                    ArrayList HdrList = new ArrayList();
                    ArrayList ArrList = new ArrayList();

                    // Every entry of the temp directory is considered; only names containing .pdat
                    // in any letter case are used.
                    File Listing = new File(FileUtil.getKMITempDir());
                    File Files[] = Listing.listFiles();

                    // We need this so we can order the files in a predictable way...
                    String [] FileStations = new String[Files.length];
                    // Parallel to Files and swapped together during sorting; a null station or a
                    // negative channel marks a file that is left out of the ordering.
                    int [] FileChannels = new int[Files.length];
                    int [] FileRawRates = new int[Files.length];

                    // Open each file and get the station and channel
                    for (int i=0; i<Files.length; i++)
                    {
                        // Marks the file as unsortable until its header supplies both Station= and
                        // Chnum=.
                        FileStations[i] = null;
                        FileChannels[i] = -1;

                        String PathName = Files[i].getAbsolutePath();

                        // Searching the upper-cased path matches .pdat in any case, and the header
                        // path replaces everything from the match onward, so X.pdat pairs with
                        // X.phdr. An absolute path never matches at 0, so > 0 just means found.
                        int Suffix = PathName.toUpperCase().indexOf(".PDAT");
                        if (Suffix > 0)
                        {
                            String HeaderName = PathName.substring(0,Suffix) + ".phdr";
                            BufferedReader In = null;
                            try {
                                // A data file without a readable header is skipped and stays
                                // unsorted.
                                In = new BufferedReader(new FileReader(HeaderName));
                            }
                            catch (FileNotFoundException E)  { continue; }
                            if (In != null)
                            {
                                String Line;

                                try {
                                // Only Station= and Chnum= matter here; when a key repeats, its
                                // last occurrence wins.
                                while ((Line = In.readLine()) != null)
                                {
                                    // Grab station
                                    if (Line.startsWith("Station="))
                                        FileStations[i] = Line.substring(8);
 
                                    // Grab chnum
                                    if (Line.startsWith("Chnum="))
                                        FileChannels[i] = Misc.atoi(Line.substring(6));
                                }
                                In.close();
                                }
                                catch (IOException E)
                                {
                                    // On a read error, whatever was parsed so far stays in the
                                    // arrays.
                                    try { In.close(); } catch (IOException E2) {}
                                }
                            }
                        }
                    }

                    // We now know all file station/channel pairs, reorder bubble sort style
                    boolean anotherPass = true;
                    int Loopy = 0;
                    // Each pass walks the sortable entries, comparing each with the previous
                    // sortable one (WaterMark), swaps the first pair out of order by station then
                    // channel, and starts over. Passes repeat until one finishes with no swap.
                    // Unsortable entries keep their slots and are jumped over.
                    while (anotherPass)
                    {
                        // Example with station/channel entries B1, A2, A1: pass one gives A2, B1,
                        // A1, pass two A2, A1, B1, pass three A1, A2, B1, and pass four swaps
                        // nothing and stops.
                        anotherPass = false;
                        boolean First = false;
                        int WaterMark = -1;
                        for (int i=0; i<Files.length; i++)
                        {
                            // Unsortable entries are passed over without becoming the comparison
                            // point.
                            if (FileStations[i] == null || FileStations[i].length() <= 0 || FileChannels[i] < 0)
                                continue;

                            // The first sortable entry only sets the comparison point.
                            if (!First)
                            {
                                First = true;
                                WaterMark = i;
                                continue;
                            }
                                                      
                            // Compare to the watered index, see where we're at
                            if (FileStations[WaterMark].compareTo(FileStations[i]) > 0)
                                anotherPass = true;
                            // Stations compare as case-sensitive strings; ties are broken by
                            // ascending channel. Equal pairs are never swapped, so duplicates
                            // cannot make the sort loop forever.
                            if (FileStations[WaterMark].equals(FileStations[i])
                                && FileChannels[WaterMark] > FileChannels[i])
                                anotherPass = true;

                            // Do we need to reorder
                            if (anotherPass)
                            {
                                // All three parallel arrays are swapped so each file keeps its own
                                // station and channel; the break restarts the walk with
                                // anotherPass still true.
                                File MyFile = Files[WaterMark];
                                String MyStation = FileStations[WaterMark];
                                int MyChnum = FileChannels[WaterMark];
                                Files[WaterMark] = Files[i];
                                FileStations[WaterMark] = FileStations[i];
                                FileChannels[WaterMark] = FileChannels[i];
                                Files[i] = MyFile;
                                FileStations[i] = MyStation;
                                FileChannels[i] = MyChnum;
                                break;
                            }
                            else
                                WaterMark = i;
                        }
                    }


                    // Compile our information
                    for (int i=0; i<Files.length; i++)
                    {
                        // Second walk over the ordered list builds the batch, so sortable files
                        // enter the output in station and channel order.
                        String PathName = Files[i].getAbsolutePath();

                        // Make sure we're the proper file type
                        int Suffix = PathName.toUpperCase().indexOf(".PDAT");
                        // A termination request stops adding files, but files already accepted are
                        // still written on this pass.
                        if (_terminate)
                            break;

                        // Make sure all files are from the same minute
                        if (Suffix > 0)
                        {
                            // Verbose
                            if (archiver.isDebugMask(1))
                                UserMsg.debug(_moduleName + ": Verifying " + PathName);



                            // Same pairing rule as in the first walk.
                            String HeaderName = PathName.substring(0,Suffix) + ".phdr";
                            BufferedReader In = null;
                            try {
                                In = new BufferedReader(new FileReader(HeaderName));
                            }
                            catch (FileNotFoundException E)  { continue; }
                            if (In != null)
                            {
                                String Line;

                                // Initialize to nothing
                                SPS = 0;
                                // Reset per header so a key missing from this header cannot
                                // inherit the previous file's value.
                                Start = 0;
                                NominalStart = 0;
                                SMARTSName = "";
                                Samples = 0;
                                Module = "";
                                Station = "";
                                Network = "";

                                try {
                                // Unlike the first walk, all fields are kept here because they
                                // decide batch membership.
                                while ((Line = In.readLine()) != null)
                                {
                                    // Grab SPS
                                    if (Line.startsWith("SPS="))
                                        SPS = Misc.atoi(Line.substring(4));
                                    // Grab start
                                    if (Line.startsWith("Start="))
                                        Start = Misc.atol(Line.substring(6));
                                    // Grab nominal start
                                    if (Line.startsWith("NomStart="))
                                        NominalStart = Misc.atol(Line.substring(9));
                                    // Grab SMARTS
                                    if (Line.startsWith("SMARTS="))
                                        SMARTSName = Line.substring(7);
                                    // Grab Samples
                                    if (Line.startsWith("Samples="))
                                        Samples = Misc.atoi(Line.substring(8));
                                    // Grab Module
                                    if (Line.startsWith("Module="))
                                        Module = Line.substring(7);
                                    // Grab station
                                    if (Line.startsWith("Station="))
                                        Station = Line.substring(8);
                                    // Grab network
                                    if (Line.startsWith("Network="))
                                        Network = Line.substring(8);
                                }
                                // After parsing, a header whose Module= names another module is
                                // skipped; an empty Module is accepted by every archiver.
                                In.close();

                                // Is this for us?
                                if (Module.length() > 0 && !Module.equals(_moduleName))
                                    continue;
                                }
                                catch (IOException E)
                                {
                                    try { In.close(); } catch (IOException E2) {}
                                    // An unreadable header drops that file from the batch.
                                    continue;
                                }

                                // Is this the first one?
                                if (NFiles == 0)
                                {
                                    // Initialize
                                    FirstNominalStart = NominalStart;
                                    // The first accepted file becomes the reference and is taken
                                    // without further checks, whatever its station.
                                    FirstStation = Station;
                                    FirstNetwork = Network;

                                    FileList.add(PathName);
                                    HdrList.add(HeaderName);
                                    NFiles ++;
                                }
                                // Filter out any files that are not contiguous with the rest,
                                // and any from other digitizers if splitting by digitizer
                                else if (NFiles < 61 && FirstNominalStart == NominalStart &&
                                    (!archiver._separateByDigitizer ||
                                    (archiver._separateByDigitizer && FirstStation.equals(Station))))
                                {
                                    // Save the file path since it looks good
                                    FileList.add(PathName);
                                    // Later files are accepted only while fewer than 61 are taken,
                                    // with the reference nominal start and, when separating by
                                    // digitizer, the reference station. With Separate on and
                                    // reference station X, a station Y file with the same start is
                                    // not part of this batch.
                                    HdrList.add(HeaderName);

                                    // Increment counter
                                    NFiles ++;
                                }
                            }
                        }
                    }

                    // Anything to do?
                    if (FileList.size() <= 0)  { continue; }

                    // Create a new SUDS file
                    SUDSDataHolder SD = new SUDSDataHolder(NFiles);

                    // Setup our type information
                    SD.setDataType("2");
                    // The holder was sized for NFiles components, one per accepted file, before
                    // these fixed codes are applied to the whole holder.
                    SD.setDataUnits("d");
                    SD.setDescriptor("g");

                    // For components, we use the channel listing
                    String Channels = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

                    // OK, now read the header information from each file and use it populate the SUDSDataHolder
                    for (int i=0; i<FileList.size(); i++)
                    {
                        // Each accepted header is parsed again, this time also for Chnum, and
                        // component i is filled from it. Its letter is character i of Channels:
                        // i=0 gives 1, i=9 gives A and i=60 gives z.
                        BufferedReader In = null;
                        try {
                            In = new BufferedReader(new FileReader((String) HdrList.get(i)));
                        }
                        catch (FileNotFoundException E)  { continue; }
                        if (In == null)
                             continue;

                        String Line;

                        // Initialize to nothing
                        SPS = 0;
                        // Reset again so each component starts from empty values.
                        Start = 0;
                        NominalStart = 0;
                        SMARTSName = "";
                        Samples = 0;
                        Module = "";
                        Station = "";
                        Network = "";
                        // Defaults to 0 when the header lacks Chnum, so per-channel keys are then
                        // looked up for channel 0.
                        int Chnum = 0;

                        try {
                        while ((Line = In.readLine()) != null)
                        {
                            // Grab SPS
                            if (Line.startsWith("SPS="))
                                SPS = Misc.atoi(Line.substring(4));
                            // Grab start
                            if (Line.startsWith("Start="))
                                Start = Misc.atol(Line.substring(6));
                            // Grab nominal start
                            if (Line.startsWith("NomStart="))
                                NominalStart = Misc.atol(Line.substring(9));
                            // Grab SMARTS
                            if (Line.startsWith("SMARTS="))
                                SMARTSName = Line.substring(7);
                            // Grab Samples
                            if (Line.startsWith("Samples="))
                                Samples = Misc.atoi(Line.substring(8));
                            // Grab Module
                            if (Line.startsWith("Module="))
                                Module = Line.substring(7);
                            // Grab station
                            if (Line.startsWith("Station="))
                                Station = Line.substring(8);
                            // Grab channel
                            if (Line.startsWith("Chnum="))
                                Chnum = Misc.atoi(Line.substring(6));
                            // Grab network
                            if (Line.startsWith("Network="))
                                Network = Line.substring(8);
                        }
                        // Values below come from the shared runtime parameters, keyed by this
                        // header's station and channel.
                        In.close();

                        // Fully calibrate this channel by gain, preamp gain and sensitivity
                        Parameters ParamsCopy = RuntimeParams.getParams();

                        // So we can calibrate the file
                        double FullScale = ParamsCopy.getDouble(
                            ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale","sta",Station),
                            "ch",Chnum+""),2.5);

                        // The preamplifier full scale converts voltage to counts
                        double FullScaleADCCounts = ParamsCopy.getDouble(
                            ParamsList.tokenize(ParamsList.tokenize(
                                "$sta$.ch$ch$.FullScaleADCCounts","sta",Station),"ch",Chnum+""),
                            8388608.0);

                        // Now sensitivity can be used to realize amplitude/count
                        double Sensitivity = ParamsCopy.getDouble(
                            ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Sensitivity","sta",Station),
                            "ch",Chnum+""),-32767.);

                        // Per-channel keys substitute both station and channel number into the
                        // pattern; per-station keys, like this offset, substitute only the
                        // station. Each lookup falls back to its literal default when the key is
                        // absent: 2.5 for FullScale, 8388608 for the ADC counts, -32767 for
                        // sensitivity, 0 here.
                        double UTCOffset = ParamsCopy.getDouble(
                            ParamsList.tokenize("$sta$.LocalGPSUTCOffset","sta",Station),
                            0.0);


                        // Use this information to populate our SUDS file
                        SD.setNetworkName(Network);
                        // Network, station and start time apply to the whole holder but are set on
                        // every component's pass, so the last file's Network and SMARTS= value
                        // win; the station name comes from SMARTS=, not Station=.
                        SD.setStationName(SMARTSName);
                        // NomStart is divided by 1000 before narrowing to int, so 60000 becomes
                        // 60; every file in the batch shares this value.
                        SD.setDataStartTime((int) (NominalStart / 1000L));
                        // Rounded to the nearest whole number with halves going up, so -4.5 gives
                        // -4.
                        SD.setUTCOffset((int) Math.round(UTCOffset));

                        // Pre-event seconds and full-scale bit range are also holder-wide; the
                        // double count is truncated to int.
                        SD.setPreEvent(ParamsCopy.getInt("PreEventSec", -32767));
                        SD.setFullScaleBitRange((int) FullScaleADCCounts);
                        // From here each setter fills component i only.
                        SD.setSampleRate(i,SPS);
                        SD.setComponentStatus(i,"g");
                        SD.setComponentPolarity(i,"n");
                        SD.setComponentType(i,Channels.substring(i,i+1));
                        SD.setSensorType(i,"a");

                        // Azimuth is per channel and falls back to -32767.
                        SD.setComponentAzimuth(
                            i,
                            ParamsCopy.getInt(
                                ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Azimuth","sta",Station),
                                "ch",Chnum+""),-32767));

                        // Latitude, longitude and altitude come from station-level GPS keys, so
                        // every channel of one station gets the same position, with -32767 when a
                        // key is absent.
                        SD.setComponentLatitude(i,ParamsCopy.getDouble(ParamsList.tokenize("$sta$.LocalGPSLatitude","sta",Station),-32767.));
                        SD.setComponentLongitude(i,ParamsCopy.getDouble(ParamsList.tokenize("$sta$.LocalGPSLongitude","sta",Station),-32767.));
                        SD.setComponentElevation(i,ParamsCopy.getDouble(ParamsList.tokenize("$sta$.LocalGPSAltitude","sta",Station),-32767.));
                        SD.setComponentFullScale(i,FullScale);

                        // Gain is read as an int per channel, defaulting to 1.
                        SD.setComponentGain(
                            i,
                            ParamsCopy.getInt(
                                ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Gain","sta",Station),
                                "ch",Chnum+""),1));

                        SD.setSensorSensitivity(i, Sensitivity);
                        // North, east and up offsets are per channel and fall back to -32767.
                        SD.setOffsetNorth(i, ParamsCopy.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetNorth","sta",Station),"ch",Chnum+""),-32767.));
                        SD.setOffsetEast(i, ParamsCopy.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetEast","sta",Station),"ch",Chnum+""), -32767.));
                        SD.setOffsetUp(i, ParamsCopy.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.OffsetUp","sta",Station),"ch",Chnum+""), -32767.));
                        }
                        catch (IOException E)
                        {
                            try { In.close(); } catch (IOException E2) {}
                            UserMsg.error("*** Can't read header " + HdrList.get(i));
                            releaseArrays(ArrList, SD);
                            // A read error abandons the whole batch: the arrays opened so far and
                            // the holder are released and the outer loop restarts, so nothing is
                            // written and finalFileProcessing is not reached.
                            continue Formatting;
                        }

                        // Now populate the data object

                        FileBasedTempDataArray DataArr = null;

                        try {
                        // A data file that cannot be opened is ignored: component i gets no
                        // samples, and the batch is still written.
                        DataArr = new FileBasedTempDataArray((String) FileList.get(i),RAMSAMPLES,Samples,true);
                        }
                        catch (IOException E)  {};
                        if (DataArr != null)
                        {
	                    // Arrays kept in ArrList are released after writing or on failure.
	                    SD.setSamples(i,DataArr,Samples);

	                    // Save for later
	                    ArrList.add(DataArr);
       	                }
                    }

                    // Output our SUDS file now...first, who we say we are
                    String Name = null;

                    // Get a writable directory name
                    String OutDir = archiver.modifiedDirectory(archiver._outputDir,
                            archiver._dirLayout,FirstNominalStart);

                    // The directory comes from the configured output directory, its layout and the
                    // first file's nominal start, and is created when missing. File names are
                    // appended to OutDir with no separator added here.
                    if (!(new File(OutDir)).exists())
                        (new File(OutDir)).mkdirs();

                    // Create the file name
                    String FileName = SD.makeFileName((int) (FirstNominalStart / 1000L),FirstNetwork,archiver._julianDay);


                    // Output first goes to a working file named after this thread. Only a
                    // successful rename gives it the final name from makeFileName, built from the
                    // first start in seconds, the first network and archiver._julianDay.
                    DataOutputStream OutS = null;
                    try {
                    // Create our basic SUDS file
                    OutS = new DataOutputStream(
                        new FileOutputStream(OutDir + getName() + "_suds_" + "working.tmp"));

                    // We want to save the file now...
                    SD.write(OutS);

                    // Close it out
                    OutS.flush();
                    // Closed before renaming so the full contents are on disk under the working
                    // name.
                    OutS.close();

                    // renameTo reports failure by returning false, so it is turned into an
                    // IOException to share the error path below.
                    if (!(new File(OutDir + getName() + "_suds_" + "working.tmp")).
                        renameTo(new File(OutDir + FileName)))
                        throw new IOException("Can't rename " + FileName);

                    // Set only after the rename succeeds; on any failure Name stays null.
                    Name = OutDir + FileName;

                    // Clean up the temp files
                    for (int i=0; i<ArrList.size(); i++)
                       ((FileBasedTempDataArray) ArrList.get(i)).cleanup();
                    // Nulling ArrList after its arrays are cleaned keeps the catch block from
                    // releasing them a second time.
                    ArrList = null;
                    SD.cleanup();
                    }
                    catch (IOException E)
                    {
                        // On failure the stream is closed and any arrays not yet released are
                        // released with the holder; this code does not delete the working file.
                        UserMsg.error("*** Can't write output file");
                        if (OutS != null)
                            try { OutS.close(); } catch (IOException E2) {}
                        if (ArrList != null)
                            releaseArrays(ArrList, SD);
                    }

                    // Process the new file
                    Vector Names = new Vector();
                    // Copies the batch paths into Vectors, in the same order as FileList and
                    // HdrList.
                    Vector HeaderNames = new Vector();
                    for (int i=0; i<FileList.size(); i++)
                    {
                        Names.add((String) FileList.get(i));
                        HeaderNames.add((String) HdrList.get(i));
                    }

                    // Reached even when writing failed, in which case Name is null; it receives
                    // the output path with the batch's data and header paths.
                    finalFileProcessing(Name,FileList,Names,HeaderNames);
                }
            }

            // We're idle now...
            _formattingIsIdle = true;
        }
    }
}
