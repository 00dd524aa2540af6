/*
 * Turns the temporary sample files in the KMI temp directory into SAC files. onEnable starts a
 * single formatter thread. That thread waits until DataIntegrator.NGroupsPublished exceeds 1, then
 * checks every 5 seconds and, whenever _newFiles is set, scans for ".sdat" files that have a
 * matching ".shdr" header. For each one it fills a SACChannelHolder from the header and from
 * per-station and per-channel runtime parameters, writes it to a working file, renames that file
 * into a time-based output directory, and hands the result to finalFileProcessing. onBroadcast can
 * stop the thread or flush pending work in power-cycled mode.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.util.ArrayList;

import kmi.altus.GenericEvent;
import kmi.seismic.SACChannelHolder;
import kmi.smarts.lib.EvtArchiver;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class SACArchiver extends EvtArchiver {
    /**
     * Passed to every FileBasedTempDataArray the thread opens, together with the sample count from
     * the header.
     */
    static final int RAMSAMPLES = 40000;
    /**
     * Read from the SACExtension config key and passed to makeFileName for every output file.
     */
    protected boolean _sacExtension = false;

    protected String GetExtensionPrefix(){
	return (".s");
    }

    protected void onSysTriggerInfo(SMARTSData doc){
    }

    protected void writeTriggerInfo(BufferedWriter writer){
    }

    /**
     * Only "Notify" broadcasts are handled, and the two second arguments are tested independently.
     */
    protected void onBroadcast(Parameters prms){
	String arg0, arg1;

	arg0 = prms.getValue("Argv0", "none");
	if (arg0.equalsIgnoreCase("Notify")){
	    arg1 = prms.getValue("Argv1", "none");
	    if (arg1.equalsIgnoreCase("TerminateFormatting")){
		UserMsg.info(getName() + ": Notify TerminateFormatting");
		if (_Thread != null) _Thread.stopFormatting();
	    }
	    if (arg1.equalsIgnoreCase("PowerCycleSave")){
		UserMsg.info(getName() + ": Notify PowerCycleSave");
		if (_powerCycledMode) closeAnythingPending(false);
	    }
	}
    }

    protected void onEnable(){
	// Only one formatter thread is ever created; later enables do nothing once it exists.
	if (_Thread == null){
	    _Thread = new SACArchiver.SACFormatterThread(this, getName());
	    _Thread.start();
	}
    }

    protected void onCreate(){
	super.onCreate();
	_sacExtension = getConfig().getBoolean("SACExtension", false);
    }

    public String getCategory() {
        return("Archiver");
    }

    private static class SACFormatterThread extends EvtArchiver.FormatterThread {
	String _moduleName;
	SACArchiver owner;

	SACFormatterThread(SACArchiver parent, String moduleName){
	    // The base thread class is an inner class, so it must be built with an explicit outer
	    // archiver instance.
	    parent.super();
	    owner = parent;
	    _moduleName = "";
	    _moduleName = moduleName;
	    setName(moduleName);
	}

	public void run(){
	    String inputFile = null, outputFile = null;
	    ArrayList inputFileSets = null;

	    setPriority(getPriority()-1);
	    int samples = 0;
	    int sps = 0;
	    long start = 0, nominal_start = 0;
	    String station = "", network = "", module = "";
	    int chnum = 0;
	    String channel = "";

	    String line;
	    BufferedReader r;
	    FileBasedTempDataArray f;
	    // Starting with _newFiles set guarantees a scan on the first pass.
	    _terminate = false;
	    _newFiles = true;
	    cleanupTempFiles();
	    // Waits until more than one group has been published, unless termination is requested
	    // first.
	    while (!_terminate && RuntimeParams.getParams().getLong("DataIntegrator.NGroupsPublished", 0) <= 1)
		Misc.sleep(1000);
	    Misc.sleep(5000);
	    // The loop keeps running after termination only while a scan is still pending; the scan
	    // itself stops at its first file once _terminate is set.
	    while (!_terminate || _newFiles){
		_formattingIsIdle = true;
		Misc.sleep(5000);

		if (_formattingLoopFirstPass == false)
		    owner.setTransientParam("FormatterThreadStalls", "0");
		_formattingLoopFirstPass = false;

		if (_newFiles){
		    if (owner.isConfigChanged())
			owner.rereadDynamicParameters();
		    _newFiles = false;
		    _formattingIsIdle = false;
		    java.io.File fp;
		    if (owner.isDebugMask(1))
			UserMsg.debug(_moduleName +
			    ": Formatting thread looking for files");
		    fp = new java.io.File(kmi.tools.FileUtil.getKMITempDir());
		    java.io.File listOfFiles[] = fp.listFiles();
		    for (int i = 0; i < listOfFiles.length; i++) {
			inputFile = listOfFiles[i].getAbsolutePath();
			// The match ignores case and can fall anywhere in the path. The header path keeps the
			// text before the match, so "/t/a.sdat" pairs with "/t/a.shdr".
			int x = inputFile.toUpperCase().indexOf(".SDAT");
			if (_terminate) break;
			if (x > 0){
			    if (owner.isDebugMask(1))
				UserMsg.debug(_moduleName + ": Formatting " +
				    inputFile);
			    String shdrFile =
				inputFile.substring(0, x) + ".shdr";
			    r = null;
			    try {
				r = new BufferedReader(new FileReader(shdrFile));
			    } catch (java.io.FileNotFoundException e){
				r = null;
			    }
			    // A data file with no header is skipped and left in place.
			    if (r == null) continue;
			    sps = 0;
			    start = 0;
			    nominal_start = 0;
			    station = "";
			    network = "";
			    chnum = 0;
			    channel = "";
			    module = "";
			    samples = 0; // "0" Flag File Not Read
			    try {
				// Lines are matched by prefix; if a key appears twice, the later line wins.
				while ((line = r.readLine()) != null){
				    if (line.startsWith("SPS="))
					sps = Misc.atoi(line.substring(4));
				    if (line.startsWith("Start="))
					start = Misc.atol(line.substring(6));
				    if (line.startsWith("NomStart="))
					nominal_start = Misc.atol(line.substring(9));
				    if (line.startsWith("Module="))
					module = line.substring(7);
				    if (line.startsWith("Station="))
					station = line.substring(8);
				    if (line.startsWith("Network="))
					network = line.substring(8);
				    if (line.startsWith("Chnum="))
					chnum = Misc.atoi(line.substring(6));
				    if (line.startsWith("ChID="))
					channel = line.substring(5);
				    if (line.startsWith("Samples="))
					samples = Misc.atoi(line.substring(8));
				}
				r.close();
				// Headers naming another module are left for that module; a header with no Module
				// line is handled by any archiver.
				if (module.length() > 0 &&
				    !module.equals(_moduleName))
				    continue;
			    } catch (java.io.IOException e){
			    }
			    // Samples stays 0 when the header has no Samples line or reading failed early.
			    if (samples <= 0) continue; // skip file total fail
			    f = null;
			    try {
				f = new FileBasedTempDataArray(inputFile,
					RAMSAMPLES,
					samples,
					true);
			    } catch (java.io.IOException e){
			    }
			    if (f == null) continue; // skip open .dat fail
			    Parameters localhdr = RuntimeParams.getParams();
			    // The station code comes from the channel's StationCode, falling back to the
			    // station's Name and then to "KMI".
			    String ladName = localhdr.getValue(ParamsList.tokenize("$sta$.Name", "sta", station), "KMI");
			    String stnCode = localhdr.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.StationCode", "sta", station), "ch", "" + chnum), ladName);
			    SACChannelHolder sac = new SACChannelHolder(samples, sps);
			    sac.setStationName(stnCode.getBytes());
			    String stkey = ParamsList.tokenize("$sta$.LocalSerialNumber", "sta", station);
			    if (localhdr.getValue(stkey) != null)
				sac.setStationSN(localhdr.getInt(stkey, 0));
			    sac.setNetworkCode(localhdr.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", station), "ch", "" + chnum), "").getBytes());
			    sac.setLocationCode(localhdr.getValue(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", station), "ch", "" + chnum), "").getBytes());
			    sac.loadData(f);            // Channel data
			    sac.setChannelName(channel.getBytes());
			    sac.setChannelNumber(chnum);
			    String chkey = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorSN", "sta", station), "ch", "" + chnum);
			    if (localhdr.getValue(chkey) != null)
				sac.setChannelSN(localhdr.getInt(chkey, 0));
			    chkey = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.NaturalFreq", "sta", station), "ch", "" + chnum);
			    if (localhdr.getValue(chkey) != null)
				sac.setChannelNaturalFreq(localhdr.getFloat(chkey, 0.0F));
			    chkey = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Damping", "sta", station), "ch", "" + chnum);
			    if (localhdr.getValue(chkey) != null)
				sac.setChannelDamping(localhdr.getFloat(chkey, 0.0F));
			    chkey = ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorType", "sta", station), "ch", "" + chnum);
			    if (localhdr.getValue(chkey) != null)
				sac.setChannelType(GenericEvent.intToSensorType(localhdr.getInt(chkey, 0)).getBytes());
			    // Bit weight is FullScale / FullScaleADCCounts × 1e6; with both defaults that is
			    // 2.5 / 8388608 × 1e6 ≈ 0.298.
			    sac.setChannelBitWt(localhdr.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", station), "ch", "" + chnum), 2.5) / localhdr.getDouble(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", station), "ch", "" + chnum), (java.lang.Math.pow(2.0, 23.0))) * 1E+06);
			    // Milliseconds are split into seconds and remainder, so 1234567 becomes 1234 and
			    // 567.
			    sac.setTime((int) (start/1000), (short) (start % 1000));
			    // The same SensorType value that sets the channel type is passed here as the
			    // left-hand-rule setting.
			    sac.setLeftHandRule(localhdr.getInt(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.SensorType", "sta", station), "ch", "" + chnum), 0));
			    float lat = localhdr.getFloat(ParamsList.tokenize("$sta$.LocalGPSLatitude", "sta", station), -12345F);
			    float lon = localhdr.getFloat(ParamsList.tokenize("$sta$.LocalGPSLongitude", "sta", station), -12345F);
			    float alt = localhdr.getFloat(ParamsList.tokenize("$sta$.LocalGPSAltitude", "sta", station), -12345F);
			    sac.setLatitude(lat);
			    sac.setLongitude(lon);
			    // Altitude is passed to setDepth unchanged.
			    sac.setDepth(alt);
			    sac.setAzimuth(localhdr.getFloat(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Azimuth", "sta", station), "ch", "" + chnum), -12345F));
			    sac.setIncident(localhdr.getFloat(ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.Altitude", "sta", station), "ch", "" + chnum), -12345F));
			    String outputFileName = null;
			    // The file name is based on the nominal start, not the actual start used for the
			    // header time.
			    outputFile = SACChannelHolder.makeFileName((int) (nominal_start/1000), 0, stnCode.getBytes(), chnum, channel.getBytes(), owner._julianDay, owner._sacExtension);
			    try{
				// Writing to a working file and then renaming it means the final name only ever
				// refers to a complete file. Any IOException, including a failed rename, leaves
				// outputFileName null.
				String timePath = owner.modifiedDirectory(owner._outputDir, owner._dirLayout, nominal_start);
				java.io.File tp = new java.io.File(timePath);
				if (!tp.isDirectory()) tp.mkdirs();
				java.io.DataOutputStream dos =
				    new java.io.DataOutputStream(
					new java.io.FileOutputStream(timePath + getName() + "_sac_" + "working.tmp"));
				try {
				    sac.writeHeader(dos);
				    sac.writeSamples(dos);
				    dos.flush();
				} finally {
				    dos.close();
				}
				if (!new java.io.File(timePath + getName() + "_sac_" + "working.tmp").renameTo(new java.io.File(timePath + outputFile)))
				    throw new java.io.IOException("Cannot rename working file to " + timePath + outputFile);
				outputFileName = timePath + outputFile;
			    } catch (java.io.IOException e) {
			    }
			    // The temporary array is cleaned up whether or not the write succeeded.
			    f.cleanup();
			    // Each data file is passed on as its own set, with its header as the only metadata
			    // file.
			    inputFileSets = new ArrayList();
			    inputFileSets.add(inputFile);
			    java.util.Vector origFiles = new java.util.Vector();
			    origFiles.add(inputFile);
			    java.util.Vector metaFiles = new java.util.Vector();
			    metaFiles.add(shdrFile);
			    finalFileProcessing(outputFileName, inputFileSets, origFiles, metaFiles);
			}
		    }
		}
	    }
	    // The thread reports idle once it exits.
	    _formattingIsIdle = true;
	}
    }
}
