package kmi.smarts.lib;

import kmi.tools.StrUtil;

/**
 * Property list of the known (names) parameter values so that
 * when subsystems are pushing data around, they can be
 * consistent!
 */
public class ParamsList {
    /**
     * Each value is the literal name looked up or published, so changing a value changes which
     * setting is read. Keys are case-sensitive, which is why the lowercase product id is a
     * separate constant.
     */
    public static final String PRODUCTID = "ROCK";
    public static final String PRODUCTIDLC = "rock";

    /**
     * Package ID is used by subsystems when registering.
     */
    public static final String PACKAGEID = "smarts";

    /** Digitizer ID - used in processing */
    public static final String DIGITIZERID = "DigitizerId";

    /** What SMARTS the the digitizer represents? */
    public static final String SMARTSID = "SMARTSId";
    /**
     * Site, comment and serial number are plain keys with no $...$ token, so tokenize leaves them
     * unchanged.
     */
    public static final String SITEID = "SiteId";
    public static final String COMMENT = "Comment";
    public static final String SMARTSSN= "SerialNumber";

    /** What network does this comply with? */
    public static final String NETWORKID = "NetworkId";
    public static final String PREEVENT = "PreEventSec";
    public static final String POSTEVENT = "PostEventSec";
    public static final String MINRUNTIME = "MinRunTimeSec";
    /**
     * Latitude, longitude and elevation carry the units noted beside them. Readers must use those
     * units.
     */
    public static final String LATITUDE = "Latitude"; ///< deg N
    public static final String LONGITUDE = "Longitude"; ///< deg E
    public static final String ELEVATION = "Elevation"; ///< +MSL meters

    /** How many channels (SMARTS has?), and how many 
     * phisically exist
     *
     * NOTE: For a normal OASIS configuration, Phisical has become standard for
     * this, and the old Optional accounts are deprecated
     */
    public static final String NCHANNELS = "NChannels";
    public static final String NDIGITIZERS = "NDigitizers";
    /**
     * FrontEndBase.onCreate reads this as the requested channel count, default 1. Missing channels
     * up to that count are then published as blanks.
     */
    public static final String NDIGITIZERCHANNELS = "NDigitizerChannels";
    /**
     * Per the NChannels note, the physical count is the standard one for OASIS, and the optional
     * offline counts below are the older accounts.
     */
    public static final String NPHYSICALCHANNELS = "NPhysicalChannels";
    public static final String NOFFLINECHANNELS = "NOfflineChannels";
    public static final String NOFFLINEDIGITIZERS = "NOfflineDigitizers";
    
    /**
     * Kept as separate keys from NOFFLINECHANNELS and NOFFLINEDIGITIZERS, not aliases of them.
     */
    public static final String NOPTIONALOFFLINECHANNELS = "NOptionalOfflineChannels";
    public static final String NOPTIONALOFFLINEDIGITIZERS = "NOptionalOfflineDigitizers";

    /**
     * How many network channels will be used?  This is the number
     * of modem modules, and this many channels generally are directly
     * connected to a SMARTSTX.  When the channel is detected, it finds
     * the serial file corresponding to this channel in this configuration
     * segment, and then registers the the module-to channel.
     */
    public static final String NMODEMMODULES = "NModemModules";
    /**
     * A single key, unlike NMODEMMODULES, which is a count.
     */
    public static final String GLOBALMODEMMODULE = "GlobalModemModule";
    /** Code to say our clock is stale */
    public static final String POWERCYCLED = "PowerCycled";
    /** Put in the DataStorage if we've saved it already */
    public static final String PCSTATESAVED = "PowerCycledStateSaved";
    /** Do we need to put in PoE mode, not AC mode? */
    public static final String POEINPCMODE = "PoEInPCMode";
    /**
     * based on this, we figure out our time-delta for the trigger times
     */
    public static final String SPS = "SPS";

    /** SMARTS *specific* tokens.  These aren't set in the "p files,"
     * but OASIS adds them to the json data record, based on similar
     * events like registrations
     */
    public static final String SEISMOMETERFUNCTIONS = "SeismometerFunctions";
    public static final String SEISMOMETERLOCKFUNC = "SeismometerLockFunctions";
    public static final String SEISMOMETERMASSCTRFUNC = "SeismometerMassCtrFunctions";
    public static final String EVTFORMATTINGSTATUS = "EVTFormattingStatus";
    public static final String EVENTRECORDERRETRIEVING = "EventRecorderRetrieving";


    /** Generic user codes that work in the system.  These are generically
     * discarded.
     */
    public static final String USERCODE1 = "UserCode1";
    public static final String USERCODE2 = "UserCode2";
    public static final String USERCODE3 = "UserCode3";
    public static final String USERCODE4 = "UserCode4";

    // //////////////////////////////////////////////////////////////////
    // Token %name%
    // /////////////////////////////////////////////////////////////////
    public static final String STXNAME = "$sta$.Name";

    // //////////////////////////////////////////////////////////////////
    // Token %sta%
    // /////////////////////////////////////////////////////////////////

    // Station default definitions
    public static final String STXTEMPERATURE = "$sta$.LocalTemperature";
    public static final String STXFAULTFLAGS = "$sta$.LocalFaultFlags";
    public static final String STXLASTRAMERROR = "$sta$.LocalLastRAMError";
    public static final String STXLASTGPSLOCK = "$sta$.LocalLastGPSLock";
    /**
     * The "2" keys are separate entries, not aliases of the unnumbered ones.
     */
    public static final String STXLASTGPSLOCK2 = "$sta$.LocalLastGPSLock2";
    public static final String STXGPSLOCKCHANGED = "$sta$.LocalGPSLockChanged";
    public static final String STXLASTGPSTURNON = "$sta$.LocalLastGPSTurnOn";

    public static final String STXLASTGPSTURNON2 = "$sta$.LocalLastGPSTurnOn2";

    /**
     * As with the other "2" keys, STXLASTGPSUPDATE2 is read or written under its own name.
     */
    public static final String STXLASTGPSUPDATE = "$sta$.LocalLastGPSUpdate";
    public static final String STXLASTGPSUPDATE2 = "$sta$.LocalLastGPSUpdate2";
    public static final String STXGPSUPDATECOUNT = "$sta$.LocalGPSUpdateCount";
    public static final String STXCLOCKSOURCE = "$sta$.LocalClockSource";

    /**
     * GPS specific address
     */
    public static final String STXPOWERSOURCE = "$sta$.LocalPowerSource";
    public static final String STXGPSSTATUS = "$sta$.LocalGPSStatus";
    public static final String STXGPSDECODED = "$sta$.LocalGPSDecoded";
    public static final String STXGPSALMANAC = "$sta$.LocalGPSAlmanac";
    public static final String STXGPSANTENNA = "$sta$.LocalGPSAntenna";
    public static final String STXGPSANTCURRENT = "$sta$.LocalGPSAntCurrent";
    public static final String STXGPSSATELLITESINVIEW = "$sta$.LocalGPSSatellitesInView";
    public static final String STXGPSSATELLITESREPORTING = "$sta$.LocalGPSSatellitesReporting";
    public static final String STXGPSSATELLITENUMBER = "$sta$.LocalGPSSatelliteNumber";
    public static final String STXGPSSATELLITESNR = "$sta$.LocalGPSSatelliteSNR";
    public static final String STXGPSLOCKEDSINCE = "$sta$.LocalGPSLockedSince";
    public static final String STXGPSLATITUDE = "$sta$.LocalGPSLatitude";
    public static final String STXGPSLONGITUDE = "$sta$.LocalGPSLongitude";
    public static final String STXGPSALTITUDE = "$sta$.LocalGPSAltitude";
    public static final String STXGPSUTCOFFSET = "$sta$.LocalGPSUTCOffset";
    public static final String STXGPSUTCOFFSETMS = "$sta$.LocalGPSUTCOffsetMS";
    public static final String STXGPSTZSTRING = "$sta$.LocalGPSTZString";
    public static final String STXGPSMODEL = "$sta$.LocalGPSModelString";

    /**
     * Clock specific
     */
    public static final String STXCLOCKQUALITY = "$sta$.LocalClockQuality";
    /** for SMARTS24, internal PTP master quality parameter **/
    public static final String STXPTPMASTERQUALITY = "$sta$.LocalPTPMasterQuality";
    public static final String STXCLOCKDRIFT = "$sta$.LocalClockDrift";
    public static final String STXCLOCKVCO = "$sta$.LocalClockVCO";
    public static final String STXCLOCKFEVCO = "$sta$.LocalClockFEVCO";
    public static final String STXTIMINGTYPE = "$sta$.LocalTimingType";

    /**
     * Overall / system
     */
    public static final String STXGPSPOWER = "$sta$.LocalGPSPower";
    public static final String STXSYSTEMTIME = "$sta$.LocalSystemTime";
    public static final String STXSERIALNUMBER = "$sta$.LocalSerialNumber";
    public static final String STXESERIALNUMBER = "$sta$.LocalESerialNumber";
    public static final String STXSTATIONID = "$sta$.LocalStationID";
    public static final String STXDIGTYPE = "$sta$.LocalDigitizerType";
    public static final String STXEVENTCOUNT = "$sta$.LocalEventCount";
    public static final String STXALARMSTATE = "$sta$.LocalAlarmState";
    public static final String STXALARM1STATE = "$sta$.LocalAlarm1State";
    public static final String STXALARM2STATE = "$sta$.LocalAlarm2State";
    public static final String STXALARM3STATE = "$sta$.LocalAlarm3State";
    public static final String STXALARM4STATE = "$sta$.LocalAlarm4State";
    public static final String STXSOHSTATE = "$sta$.LocalSOHState";
    public static final String STXRECORDERRORS = "$sta$.LocalRecordingErrors";

    public static final String STXTRIGGERSTATUS = "$sta$.LocalTriggerStatus";
    public static final String STXLASTRESTART = "$sta$.LocalLastRestart";
    public static final String STXDRIVEAFREE = "$sta$.LocalDriveABytesFree";
    public static final String STXDRIVEBFREE = "$sta$.LocalDriveBBytesFree";
    public static final String STXBATTERY = "$sta$.LocalBattery";
    public static final String STXBATTERYSTATUS = "$sta$.LocalBattStatus";
    public static final String STXVOLTAGE = "$sta$.LocalVoltage";
    public static final String STXVOLTAGESTATUS = "$sta$.LocalVoltStatus";
    public static final String STXTCXODAC = "$sta$.LocalTcxoDAC";
    public static final String STXTCXODRIFT = "$sta$.LocalTcxoDrift";
    /** MSDI humidity token in STATION bucket */
    public static final String STXHUMIDITY = "$sta$.LocalHumidity";
    /**
     * Thresholds for STXHUMIDITY readings: yellow from 60, red from 70. Keep yellow below red.
     */
    public static final double HUMIDITY_YELLOW = 60.;
    public static final double HUMIDITY_RED = 70.;

    /** Drift specific */
    public static final String STXFIRSTDRIFTCHANNEL = "$sta$.FirstDriftChannel";

    ///\todo -- are these *LOCAL*?  If so remove Local...
    public static final String STXNPHYSICALCHANNELS = "$sta$.NPhysicalChannels";
    /**
     * The station-scoped form of NDIGITIZERCHANNELS. It needs the "sta" token replaced before use.
     */
    public static final String STXNDIGITIZERCHANNELS = "$sta$.NDigitizerChannels";
    ///\todo -- are these *LOCAL*? should be in same net
    public static final String STXLOADAVERAGE = "$sta$.LocalLoadAverage";
    public static final String STXMEMUSED = "$sta$.LocalMemoryUsed";
    public static final String STXSTORAGEPERCENTUSED = "$sta$.LocalStoragePercentUsed";
    public static final String STXUSERSTATUS = "$sta$.LocalUserStatus";
    public static final String STXTIMESINCEDATAARRIVAL = "$sta$.LocalTimeSinceDataArrival";

    /** Internal seismometer specific facilities */
    public static final String STXSEISMOTEMP1 = "$sta$.LocalSeismoTemp1";
    public static final String STXSEISMOTEMP2 = "$sta$.LocalSeismoTemp2";
    public static final String STXSEISMOSER1 = "$sta$.LocalSeismoSer1";
    public static final String STXSEISMOSER2 = "$sta$.LocalSeismoSer2";
    public static final String STXVSC = "$sta$.LocalSCVoltage";
    /**
     * From here several $sta$ keys drop the "Local" prefix, so match the exact strings and don't
     * assume a pattern.
     */
    public static final String STXPOWERCYCLECOUNT = "$sta$.PowerCycleCount";
    public static final String STXREGISTRATIONSPACING = "$sta$.RegistrationSpacing";
    public static final String STXREGISTRATIONREFERENCE = "$sta$.RegistrationReference";

    /** Rock power and I/O facilities */
    public static final String STXROCKBATTERY = "$sta$.LocalRockBattery";
    public static final String STXROCKDCVOLTS = "$sta$.LocalRockDCVolts";
    public static final String STXROCKCURRENT = "$sta$.LocalRockCurrent";
    public static final String STXROCK12EXTDC = "$sta$.LocalRockExtDC";
    public static final String STXROCK12VPOE = "$sta$.LocalRockPOE";
    public static final String STXROCKIOFBC = "$sta$.LocalRockIofBC";
    public static final String STXROCKIOFBB = "$sta$.LocalRockIofBB";
    public static final String STXROCKSNSRPWR = "$sta$.LocalRockSnsrPwr";
    public static final String STXROCKSNSRCUR = "$sta$.LocalRockSnsrCurrent";
    public static final String STXROCKIOPWR1 = "$sta$.LocalRockIOPwr1";
    public static final String STXROCKIOPWR2 = "$sta$.LocalRockIOPwr2";
    public static final String STXROCKIOPWR3 = "$sta$.LocalRockIOPwr3";
    public static final String STXSCVOLTS = "$sta$.LocalSCVolts";
    /**
     * SensorRange also has no "Local" prefix.
     */
    public static final String STXSENSORRANGE = "$sta$.SensorRange";

    // //////////////////////////////////////////////////////////////////
    // Token %bd%
    // /////////////////////////////////////////////////////////////////

    /**
     * Digitizer segment identification tokens.
     * These token-values are in the digitinzer segment
     */
    public static final String STXBDXADCSKEW = "$sta$.bd$bd$.LocalADCSkew";
    public static final String STXBDXSOHVOLTS = "$sta$.bd$bd$.LocalSOHVolts";
    public static final String STXBDXMASSPOS = "$sta$.bd$bd$.LocalMassPos";

    // //////////////////////////////////////////////////////////////////
    // Token %mz%
    // /////////////////////////////////////////////////////////////////
    public static final String STXMZXUNITSN = "$sta$.mz$mz$.LocalUnitSN";

    // //////////////////////////////////////////////////////////////////
    // Token %ch%
    // /////////////////////////////////////////////////////////////////

    /**
     * Channel segment identification
     */
    public static final String STXCHXID = "$sta$.ch$ch$.Id";
    public static final String STXCHXSOH = "$sta$.ch$ch$.SOH";
    public static final String STXCHXFULLSCALEADC = "$sta$.ch$ch$.FullScaleADCCounts";
    public static final String STXCHXNETWORKCODE = "$sta$.ch$ch$.NetworkCode";
    public static final String STXCHXSTATIONCODE = "$sta$.ch$ch$.StationCode";
    public static final String STXCHXLOCATIONCODE = "$sta$.ch$ch$.LocationCode";
    public static final String STXCHXCALIB = "$sta$.ch$ch$.Calib";
    public static final String STXCHXCALPER = "$sta$.ch$ch$.Calper";
    public static final String STXCHXSEGTYPE = "$sta$.ch$ch$.SegType";
    public static final String STXCHXSENSORSN = "$sta$.ch$ch$.SensorSN";
    public static final String STXCHXSENSORTYPE = "$sta$.ch$ch$.SensorType";
    public static final String STXCHXSENSITIVITY = "$sta$.ch$ch$.Sensitivity";
    public static final String STXCHXTRIGGERVOTES = "$sta$.ch$ch$.TriggerVotes";
    public static final String STXCHXDETRIGGERVOTES = "$sta$.ch$ch$.DetriggerVotes";
    public static final String STXCHXFULLSCALE = "$sta$.ch$ch$.FullScale";
    public static final String STXCHXGAIN = "$sta$.ch$ch$.Gain";
    public static final String STXCHXEPIGAIN = "$sta$.ch$ch$.EpiGain";
    public static final String STXCHXEPIRANGE = "$sta$.ch$ch$.EpiRange";
    public static final String STXCHXEPICALCOIL = "$sta$.ch$ch$.EpiCalCoil";
    public static final String STXCHXOFFSETN = "$sta$.ch$ch$.OffsetNorth";
    public static final String STXCHXOFFSETE = "$sta$.ch$ch$.OffsetEast";
    public static final String STXCHXOFFSETUP = "$sta$.ch$ch$.OffsetUp";
    public static final String STXCHXAZIMUTH = "$sta$.ch$ch$.Azimuth";
    public static final String STXCHXALTITUDE = "$sta$.ch$ch$.Altitude";
    public static final String STXCHXNATFREQ = "$sta$.ch$ch$.NaturalFreq";
    public static final String STXCHXDAMPING = "$sta$.ch$ch$.Damping";
    public static final String STXCHXRESIDUALDELAY = "$sta$.ch$ch$.Residual";
    public static final String STXCHXTRIGGER = "$sta$.ch$ch$.Trigger";
    public static final String STXCHXTRIGFILTER = "$sta$.ch$ch$.TriggerFilter";
    public static final String STXCHXSOURCE = "$sta$.ch$ch$.Source";
    public static final String STXCHXSPS = "$sta$.ch$ch$.SPS";
    public static final String STXCHXINTERSTORYOFFSET = "$sta$.ch$ch$.InterStoryOffset";
    /** Pair (for specific individual drift records) */
    public static final String STXCHXDRIFTPAIR = "$sta$.ch$ch$.DriftPair";
    public static final String STXCHXALTDRIFTLEVEL = "$sta$.ch$ch$.AltDriftLevel";

    // //////////////////////////////////////////////////////////////////
    // Token %mod%
    // /////////////////////////////////////////////////////////////////

    /**
     * DSP Module module identification
     */
    public static final String MODTRIGGER = "$mod$.Type";
    public static final String MODTRIGGERTHRESHOLD = "$mod$.TriggerThreshold";
    public static final String MODDETRIGGERTHRESHOLD = "$mod$.DetriggerThreshold";
    public static final String MODDETRIGGERPERCENT = "$mod$.DetriggerPercent";
    public static final String MODLTALENGTH = "$mod$.LTALength";
    public static final String MODSTALENGTH = "$mod$.STALength";
    public static final String MODTRIGGERRATIO = "$mod$.TriggerRatio";
    public static final String MODALARMLEVEL = "$mod$.AlarmThreshold";
    public static final String MODTRIGFILTER = "$mod$.Type";

    // //////////////////////////////////////////////////////////////////
    // HELPER FUNCTIONS!!!
    // /////////////////////////////////////////////////////////////////

    /**
     * Replaces the "$key$" token in text with value.
     * @return the replaced text, or the original text if no token was found
     */
    public static String tokenize(String text, String key, String value) {
        // Only the exact "$key$" form is searched, with the dollar signs added here, so pass the
        // key bare, e.g. "sta". If no token is found, the original text is returned unchanged.
        StringBuffer sb = new StringBuffer(text);
        if ( StrUtil.stringBufferReplace(sb,0,"$" + key + "$", value) ) {
            return sb.toString();
        }
        
        return text;
    }

    /**
     * Plain configuration and file names with no $...$ token, so tokenize returns them unchanged.
     */
    public static final String DIR_LAYOUT = "DirLayout";
    public static final String WORKING_FILE = "working.tmp";
    public static final String UEM = "rhmail";
    public static final String PEM = "k4b494e45m4d455452i494353";
    public static final String FORCEDSPRECONFIG = "ForceDSPReconfig";

    /**
     * A plain key with no token, used like the names above.
     */
    public static final String LASTCHANORGINFO = "LastChanOrgInfo";
}
