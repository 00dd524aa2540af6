package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import kmi.orb.OrbBroadcastData;
import kmi.orb.OrbServer;
import kmi.rock.RockDPktType_Data;
import kmi.smarts.lib.ChIdPool;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.smarts.lib.SMARTSUtil;
import kmi.smarts.lib.SMARTSVersion;
import kmi.tools.ByteUtil;
import kmi.tools.Callback;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.GencPacket;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.RingBufferFile;
import kmi.tools.StrUtil;
import kmi.tools.UserMsg;

import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;

/**
 * A ring buffer server module that also produces Product Framework packets.
 */
public class RBServer extends SMARTSModule {
    private static final int PF_OASIS = 0;
    private static final int PF_ANTELOPE = 1;

    private static final int CMD_ERROR = -1;
    private static final int CMD_SILENT_OK = 0;
    private static final int CMD_DO_IT = 1;

    private OrbServer _orbServer = null;
    private String _orbDir = "";
    private String _orbTrusted = "";
    private String _rbModName = "";
    private long _orbSizeBytes = 0;
    private long _orbMaxRamBytes = 0;
    private int _nClients = 0;
    private int _tcpPort = 0;
    private long _statusInterval = 0;
    private long _pfCfgInterval = 0;
    private boolean _pfCfgReportReq = false;
    private boolean _jsonPackets = false;
    private long _orbTimeout = -1;
    private long _pingInterval = 0;
    private String _pingMsg = null;
    private boolean _pingTime = false;
    private long _nextStatusReportTime = 0;
    private long _nextPfCfgReportTime = 0;
    private long _nextPingTime = 0;
    private long _arrivalComplaint = 0;

    private boolean _remoteWrites = false;
    private boolean _ignoreCmdSrc = false;
    private boolean _startedWithSomething = false;
    private int _pfStyle = PF_OASIS;

    private Hashtable _srcTable = new Hashtable();
    private Hashtable _gencFormatters = new Hashtable();
    private String _remoteHost = null;
    private int _remotePort = 16001;
    private String _signer = null;

    private ConfigFile _orbStats = null;
    private int _lastRestartCount = 0;
    private Vector _restartVector = new Vector();
    private int _last1HourDataGapCount = 0;
    private int _last24HourDataGapCount = 0;
    private Vector _gap1HourVector = new Vector();
    private Vector _gap24HourVector = new Vector();

    private int _onlySPS = 0;
    private boolean _lowLatency = false;
    private boolean _fastResponse = false;
    private boolean _nageling = true;
    private boolean _iAmARock2 = false;
    private boolean _iAmAnEtna2 = false;
    private boolean _iAmAPebble = false;

    private Vector _dataVector = new Vector();
    private ArrivalThread _arrivalThread = new ArrivalThread(this);
    private EventSohThread _eventSohThread = null;
    private LowLatencyWorker _llWorker = null;
    private long _utcOffsetMS = 32768;

    protected void onCreate() throws SMARTSException {
        setReadyForShutdown();

        long rbM = 1024 * getConfig().getLong("RBSizeKB", 10000);
        _orbSizeBytes = rbM;
        rbM = 1024 * getConfig().getLong("RBMaxRam", 15000);
        _orbMaxRamBytes = rbM;
        _orbDir = FileUtil.fixPath(getConfig().getValue("RBDir",
                Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP));
        _nClients = getConfig().getInt("NClients", 4);
        _tcpPort = getConfig().getInt("TCPPort", 9500);
        _remoteWrites = getConfig().getBoolean("RemoteWrites", false);
        _ignoreCmdSrc = getConfig().getBoolean("IgnoreSource", false);
        _orbTrusted = getConfig().getValue("TrustClients", "");
        _statusInterval = 1000 * getConfig().getInt("StatusInterval", 0);
        _pfCfgInterval = 1000 * getConfig().getInt("PFCFGInterval", 0);
        _orbTimeout = 1000 * getConfig().getInt("ORBTimeout", 0);
        _pingInterval = 1000 * getConfig().getInt("PingInterval", 0);
        _pingMsg = getConfig().getValue("PingMsg");
        _pingTime = getConfig().getBoolean("PingTime", false);
        _remoteHost = getConfig().getValue("RemoteHost");
        _remotePort = getConfig().getInt("RemotePort", 16001);
        _signer = getConfig().getValue("Signer", "invite");
        _onlySPS = Misc.atoi(getConfig().getValue("OnlySPS", "Unused"));
        _lowLatency = getConfig().getBoolean("LowLatency", false);
        if (_lowLatency) {
            _fastResponse = true;
            _nageling = true;
        } else {
            if (Misc.atoi(System.getProperty("NBFBOARDS")) == 1)
                _fastResponse = true;
            _nageling = true;
        }
        if (getConfig().getBoolean("NoNagleing", false) == true && _fastResponse)
            _nageling = false;

        String pfStyle = getConfig().getValue("PFSTStyle", "OASIS");
        if (pfStyle.equalsIgnoreCase("OASIS"))
            _pfStyle = PF_OASIS;
        else if (pfStyle.equalsIgnoreCase("Antelope"))
            _pfStyle = PF_ANTELOPE;
        _jsonPackets = getConfig().getBoolean("ORBJSON", false);

        _rbModName = getName();

        try {
            // mkdirs if needed
            File file = new File(_orbDir);
            if (!file.isDirectory())
                file.mkdirs();

            if (_orbSizeBytes > _orbMaxRamBytes) {
                String boneHeadDlModName = getPersistentConfig().getValue("CorruptedRB", "");
                if (boneHeadDlModName.equals(_rbModName)) {
                    UserMsg.log(_rbModName + ": Deleting corrupted ring buffer: " + _rbModName + ".rb");
                    deleteAllRingBufferData();
                    getPersistentConfig().setValue("CorruptedRB", "");
                } else if (!(new File(_orbDir + _rbModName + ".cfg").exists())) {
                    UserMsg.log(_rbModName + ": CFG not found, deleting ring buffer: " + _rbModName + ".rb");
                    deleteAllRingBufferData();
                }

                _startedWithSomething = thereIsAnything();

                _orbServer = new OrbServer(_orbDir + _rbModName + ".rb", _orbSizeBytes, _nClients, _tcpPort,
                        RuntimeParams.getParams(), _orbTimeout, isAntelope(), SMARTSUtil.iAmARock());
            } else {
                deleteAllRingBufferData();
                _orbServer = new OrbServer(null, _orbSizeBytes, _nClients, _tcpPort, RuntimeParams.getParams(),
                        _orbTimeout, isAntelope(), SMARTSUtil.iAmARock());
            }

            _orbServer.clientConnection(_remoteHost, _remotePort, _signer);
            _orbServer.setVersion(System.getProperty("os.name") + " " + SMARTSVersion.getSWVersionStr() + " "
                    + SMARTSVersion.getModificationDate());

            _orbServer.setBroadcastCallback(new OrbBroadcastCallback());
            _orbServer.setRemotePutsAllowed(_remoteWrites);
            _orbServer.setTrustedClients(_orbTrusted);
            _orbServer.setLowLatency(_fastResponse, _nageling);

            _lastRestartCount = SMARTSModule.getPersistentConfig().getInt("NStartups", 0);

            // read the ring buffer statistics saved by onQuit
            try {
                _orbStats = new ConfigFile(_orbDir + _rbModName + ".cfg");
                _orbStats.read();
            } catch (FileNotFoundException ex) {
                // ignore and wait for first
                // ring buffer scan to complete
            }

            _arrivalThread.start();
            if (getConfig().getBoolean("ORBEventSOH", false)) {
                _eventSohThread = new EventSohThread(this);
                _eventSohThread.start();
            }

            if (_lowLatency) {
                _llWorker = new LowLatencyWorker(this);
                _llWorker.setName("LowLatency_Worker");
                _llWorker.start();
            }

        } catch (IOException e) {
            throw new SMARTSException(e.getMessage());
        }

    }

    protected void onEnable() {
        if (_orbServer != null) {
            _orbServer.setDebug(isDebugMask(8));
            _orbServer.setGapChecks(isDebugMask(128));
        }
    }

    /**
     * Test if there is any RB old data.
     */
    protected boolean thereIsAnything() {
        if ((new File(_orbDir + _rbModName + ".rb").exists()) || (new File(_orbDir + _rbModName + ".cfg").exists()))
            return true;
        return false;
    }

    /**
     * Delete all RB data.
     */
    protected void deleteAllRingBufferData() {
        if (new File(_orbDir + _rbModName + ".rb").exists())
            new File(_orbDir + _rbModName + ".rb").delete();
        if (new File(_orbDir + _rbModName + ".cfg").exists())
            new File(_orbDir + _rbModName + ".cfg").delete();
    }

    protected boolean isAntelope() {
        return _pfStyle == PF_ANTELOPE;
    }

    /**
     * Overriden parent broadcast method called when a broadcast message is received.
     */
    protected void onBroadcast(Parameters params) {
        if (_orbServer != null && _orbServer.statisticsScanComplete() == 1) {
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            String year = Misc.itoa(now.get(Calendar.YEAR), 4);
            String date = year + Misc.itoa(now.get(Calendar.DAY_OF_YEAR), 3);
            String time = date + " " + Misc.itoa(now.get(Calendar.HOUR_OF_DAY), 2) + ":"
                    + Misc.itoa(now.get(Calendar.MINUTE), 2) + ":" + Misc.itoa(now.get(Calendar.SECOND), 2) + "."
                    + Misc.itoa(now.get(Calendar.MILLISECOND), 3);
            Parameters defaultParams = RuntimeParams.getParams();
            String source = defaultParams.getValue("NetworkId", "UNK") + "_"
                    + defaultParams.getValue("SMARTSId", "UNK");
            String head = time + ": " + source + ": ";

            if (params.getValue("Argv0", "").equalsIgnoreCase("NOTIFY")
                    && getConfig().getBoolean("LogsOK", true) == true) {
                if (params.getValue("Argv1", "").equalsIgnoreCase("CriticalMsg")) {
                    final String errMsg = new String(head + "E:" + params.getValue("Argv2", ""));
                    _errMsgObject = errMsg;
                    new Thread(new Runnable() {
                        public void run() {
                            RBServer.this.reportLog(errMsg);
                        }
                    }).start();
                    return;
                } else if (params.getValue("Argv1", "").equalsIgnoreCase("LogMsg")) {
                    final String logMsg = new String(head + "L:" + params.getValue("Argv2", ""));
                    _logMsgObject = logMsg;
                    new Thread(new Runnable() {
                        public void run() {
                            RBServer.this.reportLog(logMsg);
                        }
                    }).start();
                    return;
                }
            }

            if (params.getValue("Argv0", "").equalsIgnoreCase("OASIS_JSON")) {
                String jsonFileName = params.getValue("Argv1");
                if (_jsonPackets && jsonFileName != null) {
                    if (new File(jsonFileName).exists()) {
                        SrcBytes src = null;
                        String jsonMsgKey = _rbModName + ".json";
                        src = (SrcBytes) _srcTable.get(jsonMsgKey);
                        if (src == null) {
                            StringBuffer newSrcKey = new StringBuffer(32);
                            newSrcKey.append(source.toUpperCase());
                            newSrcKey.append("/pf/json");
                            String newSrc = newSrcKey.toString();
                            src = new SrcBytes(newSrc);
                            _srcTable.put(jsonMsgKey, src);
                        }

                        StringBuffer outBuf = new StringBuffer();
                        outBuf.append("  ");
                        try {
                            BufferedReader reader = new BufferedReader(new FileReader(jsonFileName));
                            while (true) {
                                String line = null;
                                try {
                                    line = reader.readLine();
                                } catch (IOException ie) {
                                    break;
                                }

                                if (line == null)
                                    break;
                                line.trim();
                                outBuf.append(line);
                                outBuf.append("\n");
                            }
                            reader.close();
                            reader = null;

                            int len = outBuf.toString().getBytes().length;
                            if (len > 0) {
                                byte[] packet = outBuf.toString().getBytes();
                                packet[0] = 1;
                                packet[1] = 0;
                                double time_s = System.currentTimeMillis() / 1000.0;
                                _orbServer.storePacket(len, src.getLength(), time_s, src.getBytes(), packet);

                                if (isDebugMask(4)) {
                                    UserMsg.debug(getName() + src.toString());
                                    UserMsg.debug(outBuf.toString());
                                }
                            } else {
                                UserMsg.error(getName() + ": " + jsonFileName + " is zero length");
                            }
                        } catch (IOException e) {
                            UserMsg.error(getName() + ": " + jsonFileName + " " + e.toString());
                        }

                        new File(jsonFileName).delete();
                    } else {
                        UserMsg.error(getName() + ": " + jsonFileName + " does not exist");
                    }
                }
            }
        }
    }

    protected void onQuit() {
        if (_orbServer != null) {
            _orbServer.terminate();
            if (_orbSizeBytes > _orbMaxRamBytes) {
                _orbServer.updateOldestSources();
                if (_orbStats != null) {
                    _orbStats.clear();
                    _orbStats.setDeferredWrite(true);
                    _orbStats.setValue("LatestPacketID", "" + _orbServer.latestPacketId());
                    RingBufferFile ringBuffer = _orbServer.getRingBuffer();
                    if (ringBuffer != null) {
                        _orbStats.setValue("OldestDataOffset", "" + ringBuffer.getOldestDataOffset());
                        _orbStats.setValue("NextDataOffset", "" + ringBuffer.getNextDataOffset());
                        _orbStats.setValue("RingBufferStartTime", "" + ringBuffer.getRingBufferStartTime());
                    }

                    _orbStats.setValue("SourceCount", "" + _orbServer.getSourcesCount());
                    for (int i = 0; i < _orbServer.getSourcesCount(); i++) {
                        _orbStats.setValue("Src" + i + "_Name", _orbServer.getSourceNameStr(i));
                        _orbStats.setValue("Src" + i + "_OldestPktId", "" + _orbServer.getOldestPktId(i));
                        _orbStats.setValue("Src" + i + "_NewestPktId", "" + _orbServer.getNewestPktId(i));
                        _orbStats.setValue("Src" + i + "_PacketCount", "" + _orbServer.getPacketCount(i));
                        _orbStats.setValue("Src" + i + "_ByteCount", "" + _orbServer.getByteCount(i));
                        _orbStats.setValue("Src" + i + "_OldestTime", "" + _orbServer.getOldestTime(i));
                        _orbStats.setValue("Src" + i + "_NewestTime", "" + _orbServer.getNewestTime(i));
                    }
                    for (int i = 0; i < _orbServer.pktVectorSize(); i++) {
                        _orbStats.setValue("PktStats" + i, _orbServer.pktStatsString(i));
                    }

                    _orbStats.setValue("LastRestart", "" + _lastRestartCount);
                    if (_restartVector != null) {
                        for (int i = 0; i < _restartVector.size(); i++) {
                            _orbStats.setValue("Restart" + i, ((RestartHistory) _restartVector.get(i)).toString());
                        }
                    }
                    if (_gap24HourVector != null) {
                        for (int i = 0; i < _gap24HourVector.size(); i++) {
                            _orbStats.setValue("DataGaps" + i, ((Long) _gap24HourVector.get(i)).toString());
                        }
                    }

                    try {
                        _orbStats.write();
                        UserMsg.log(_rbModName + ": RB config written");
                    } catch (IOException ioe) {
                    }
                }
            } else {
                deleteAllRingBufferData();
            }
        }
        if (_arrivalThread != null)
            _arrivalThread.shutdown();
        if (_eventSohThread != null)
            _eventSohThread.shutdown();
    }

    protected final void onArrival(String msgSrc, SMARTSData data) {
        try {
            if (_lowLatency) {
                String tag = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", data.getDigitizerId());
                tag = ParamsList.tokenize(tag, "ch", "" + data.getChNumber());
                if (RuntimeParams.getParams().getBoolean(tag, false) == false) {
                    if (data.getSPS() >= 10)
                        return;
                }
            }

            _dataVector.add(data);
            _orbServer.setDataVectorSize(_dataVector.size());
            if (_dataVector.size() > 500 && System.currentTimeMillis() > _arrivalComplaint) {
                UserMsg.error(_rbModName + ": Arrival vector size: " + _dataVector.size());
                _arrivalComplaint = System.currentTimeMillis() + 10000;
                if (_arrivalThread == null) {
                    _arrivalThread = new ArrivalThread(this);
                    _arrivalThread.start();
                }
            }
        } catch (Throwable t) {
            UserMsg.error("RBServer OnArrival Exception: " + t.getMessage());
        }
    }

    void arrivalHandler(SMARTSData data) {
        if (_onlySPS > 0) {
            String tag = ParamsList.tokenize("$sta$.ch$ch$.SOH", "sta", data.getDigitizerId());
            tag = ParamsList.tokenize(tag, "ch", "" + data.getChNumber());
            if (RuntimeParams.getParams().getBoolean(tag, false) == false) {
                if (data.getSPS() != _onlySPS)
                    return;
            }
        }

        byte[] pktData = data.getBinaryData("Samples");
        if (pktData != null) {
            SrcBytes src = null;
            String mapKey = data.getUniqId();
            src = (SrcBytes) _srcTable.get(mapKey);
            if (src == null) {
                Parameters params = RuntimeParams.getParams();
                StringBuffer newSrcKey = new StringBuffer(32);
                String t;
                t = ParamsList.tokenize("$sta$.ch$ch$.NetworkCode", "sta", data.getDigitizerId());
                t = ParamsList.tokenize(t, "ch", "" + data.getChNumber());
                newSrcKey.append(params.getValue(t, params.getValue("NetworkId", "UNK")).toUpperCase());
                newSrcKey.append('_');
                t = ParamsList.tokenize("$sta$.ch$ch$.StationCode", "sta", data.getDigitizerId());
                t = ParamsList.tokenize(t, "ch", "" + data.getChNumber());
                newSrcKey.append(params.getValue(t, params.getValue("SMARTSId", "UNK")).toUpperCase());
                newSrcKey.append('_');
                t = ParamsList.tokenize("$sta$.ch$ch$.Id", "sta", data.getDigitizerId());
                t = ParamsList.tokenize(t, "ch", "" + data.getChNumber());
                newSrcKey.append(params.getValue(t, "UNK").toUpperCase());
                t = ParamsList.tokenize("$sta$.ch$ch$.LocationCode", "sta", data.getDigitizerId());
                t = ParamsList.tokenize(t, "ch", "" + data.getChNumber());
                String loc = params.getValue(t);
                if (loc != null) {
                    newSrcKey.append('_');
                    newSrcKey.append(loc.toUpperCase());
                }
                newSrcKey.append('/');
                newSrcKey.append(data.getParams().getValue("BinaryDataFormat", "UNK"));
                String newSrc = newSrcKey.toString();
                src = new SrcBytes(newSrc);
                _srcTable.put(mapKey, src);

                UserMsg.debug(getName() + " registered data source " + newSrc);
            }
            _orbServer.storePacket(pktData.length, src.getLength(), data.getStartTime() / 1000.0, src.getBytes(),
                    pktData);

            int msec = (int) (data.getStartTime() % 1000);
            if (isDebugMask(32) && data.getSPS() > 1 && msec >= 500 && msec < 600) {
                if (_onlyChannel == null || _onlyChannel.equals(src.toString())) {
                    UserMsg.debug(getName() + " " + src.toString() + " " + data.getStartTime() + ": "
                            + (System.currentTimeMillis() - data.getStartTime()) + "ms" + " (" + data.getNSamples()
                            + "samp)");
                    if (_onlyChannel == null)
                        _onlyChannel = src.toString();
                }
            }

            if (isDebugMask(64)) {
                if (_onlyChannel == null || _onlyChannel.equals(src.toString())) {
                    UserMsg.debug(getName() + " " + src.toString() + " " + data.getStartTime() + ": "
                            + (System.currentTimeMillis() - data.getStartTime()) + "ms" + " (" + data.getNSamples()
                            + "samp)");
                    if (_onlyChannel == null)
                        _onlyChannel = src.toString();
                }
            }
        }

        if (_statusInterval > 0 && data.getNSamples() > 0 && data.getNominalStartTime() >= _nextStatusReportTime) {
            final SMARTSData sohData = (SMARTSData) (data.clone());
            _sohDataObject = sohData;
            new Thread(new Runnable() {
                public void run() {
                    RBServer.this.reportStatus(sohData);
                }
            }).start();
            _nextStatusReportTime = data.getNominalStartTime() + _statusInterval;
        }

        if (_pfCfgInterval > 0 && data.getNSamples() > 0 && data.getNominalStartTime() >= _nextPfCfgReportTime) {
            _pfCfgReportReq = true;
            _nextPfCfgReportTime = data.getNominalStartTime() + _pfCfgInterval;
        }
        if (_pfCfgReportReq) {
            new Thread(new Runnable() {
                public void run() {
                    RBServer.this.reportPfCfg();
                }
            }).start();
            _pfCfgReportReq = false;
        }

        if (_pingInterval > 0 && _pingMsg != null && data.getNSamples() > 0
                && data.getNominalStartTime() >= _nextPingTime) {
            String head = "";
            if (_pingTime) {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                String year = Misc.itoa(now.get(Calendar.YEAR), 4);
                String date = year + Misc.itoa(now.get(Calendar.DAY_OF_YEAR), 3);
                String time = date + " " + Misc.itoa(now.get(Calendar.HOUR_OF_DAY), 2) + ":"
                        + Misc.itoa(now.get(Calendar.MINUTE), 2) + ":" + Misc.itoa(now.get(Calendar.SECOND), 2) + "."
                        + Misc.itoa(now.get(Calendar.MILLISECOND), 3);
                Parameters defaultParams = RuntimeParams.getParams();
                String source = defaultParams.getValue("NetworkId", "UNK") + "_"
                        + defaultParams.getValue("SMARTSId", "UNK");
                head = time + ": " + source + ": ";
            }
            reportLog(head + _pingMsg);
            _nextPingTime = data.getNominalStartTime() + _pingInterval;
        }
    }

    private static SMARTSData _sohDataObject; // handed to the status report thread
    private static String _logMsgObject; // handed to the log report thread
    private static String _errMsgObject; // handed to the log report thread

    private void reportLog(String report) {
        SrcBytes src = null;
        String logMsgKey = _rbModName + ".log";
        src = (SrcBytes) _srcTable.get(logMsgKey);
        Parameters params = RuntimeParams.getParams();
        String source = params.getValue("NetworkId", "UNK") + "_" + params.getValue("SMARTSId", "UNK");
        if (src == null) {
            StringBuffer newSrcKey = new StringBuffer(32);
            newSrcKey.append(source.toUpperCase());
            newSrcKey.append("/log");
            String newSrc = newSrcKey.toString();
            src = new SrcBytes(newSrc);
            _srcTable.put(logMsgKey, src);
        }

        StringBuffer outBuf = new StringBuffer();
        outBuf.append("        ");
        outBuf.append(report + '\0');
        int len = outBuf.toString().getBytes().length;
        byte[] packet = outBuf.toString().getBytes();
        packet[0] = 1;
        packet[1] = 0;
        double time_s = System.currentTimeMillis() / 1000.0;
        _orbServer.storePacket(len, src.getLength(), time_s, src.getBytes(), packet);
        if (isDebugMask(4)) {
            UserMsg.debug(getName() + src.toString());
            UserMsg.debug(outBuf.toString());
        }
    }

    private void reportPfCfg() {
        SrcBytes src = null;
        String statusKey = "dig1" + ".cfg";
        src = (SrcBytes) _srcTable.get(statusKey);
        Parameters params = RuntimeParams.getParams();
        String source = params.getValue("NetworkId", "UNK") + "_" + params.getValue("SMARTSId", "UNK");
        if (src == null) {
            StringBuffer newSrcKey = new StringBuffer(32);
            newSrcKey.append(source.toUpperCase());
            newSrcKey.append("/pf/cfg");
            String newSrc = newSrcKey.toString();
            src = new SrcBytes(newSrc);
            _srcTable.put(statusKey, src);
        }
        Enumeration tags = params.getTags();
        while (true) {
            int entries = 0;
            if (true) {
                StringBuffer outBuf = new StringBuffer();
                outBuf.append("  ");
                outBuf.append("dls" + "\t" + "&Arr{" + "\n");
                outBuf.append("    " + src.toString() + "\t" + "&Arr{" + "\n");

                while (tags.hasMoreElements()) {
                    String tag = (String) tags.nextElement();
                    String val = params.getValue(tag);
                    if (val != null) {
                        outBuf.append("        " + tag + "\t" + val + "\n");
                        entries++;
                    }

                    if (outBuf.length() > 32000)
                        break;
                }

                outBuf.append("    }\n");
                outBuf.append("}\n");

                String host = null;
                String ipAddr = Misc.getMyOutsideIPAddress(null);
                try {
                    InetAddress[] locals = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                    for (int i = 0; i < locals.length; i++) {
                        if (!locals[i].isLoopbackAddress()) {
                            host = locals[i].getHostName();
                            break;
                        }
                    }
                    if (host == null)
                        host = locals[0].getHostName();
                } catch (UnknownHostException e) {
                    host = "localhost";
                }
                if (host != null)
                    outBuf.append("hostname" + "\t" + host + " " + ipAddr + "\n");

                outBuf.append("itvl" + "\t" + (_pfCfgInterval / 1000) + "\n");
                outBuf.append("model" + "\t" + params.getValue("RockType", "Rock") + "\n");
                if (_remoteWrites)
                    outBuf.append("orbc" + "\t" + ipAddr + ":" + _tcpPort + "\n");
                else
                    outBuf.append("orbc" + "\t" + "-" + "\n");
                outBuf.append("pid" + "\t" + "-1" + "\n");
                DecimalFormat df = new DecimalFormat();
                df.setMinimumFractionDigits(3);
                df.setMaximumFractionDigits(3);
                df.setGroupingUsed(false);
                outBuf.append("rtm" + "\t"
                        + df.format(System.currentTimeMillis() / 1000.0 - _orbServer.serverStarted()) + "\n");
                outBuf.append("target" + "\t" + source + "\n");
                outBuf.append("type" + "\t" + "dl" + "\n");
                outBuf.append("ver" + "\t" + _orbServer.getVersion() + "\n");

                if (entries <= 1) {
                    break;
                }

                int len = outBuf.toString().getBytes().length;
                byte[] packet = outBuf.toString().getBytes();
                packet[0] = 1;
                packet[1] = 0;
                double time_s = System.currentTimeMillis() / 1000.0;
                _orbServer.storePacket(len, src.getLength(), time_s, src.getBytes(), packet);

                if (isDebugMask(4)) {
                    UserMsg.debug(getName() + src.toString());
                    UserMsg.debug(outBuf.toString());
                }
            }
        }
    }

    private void reportStatus(SMARTSData lastData) {
        SrcBytes src = null;
        if (lastData == null) {
            int[] statArr = new int[1];
            statArr[0] = 0;
            long currTimeMillis = System.currentTimeMillis();
            currTimeMillis /= 1000;
            currTimeMillis *= 1000;
            lastData = new SMARTSData(statArr, currTimeMillis, 1, 1, "dig1");
        }
        String statusKey = lastData.getDigitizerId() + ".soh";
        src = (SrcBytes) _srcTable.get(statusKey);
        Parameters params = RuntimeParams.getParams();
        String source = params.getValue("NetworkId", "UNK") + "_" + params.getValue("SMARTSId", "UNK");
        if (src == null) {
            StringBuffer newSrcKey = new StringBuffer(32);
            newSrcKey.append(source.toUpperCase());
            newSrcKey.append("/pf/st");
            String newSrc = newSrcKey.toString();
            src = new SrcBytes(newSrc);
            _srcTable.put(statusKey, src);
        }
        Enumeration tags = params.getTags();
        BufferedReader reader = null;
        if ((new File("pfst.cfg")).exists()) {
            try {
                reader = new BufferedReader(new FileReader("pfst.cfg"));
            } catch (IOException e) {
                reader = null;
            }
        }
        while (true) {
            int entries = 0;
            if (true) {
                StringBuffer outBuf = new StringBuffer();
                outBuf.append("  ");
                outBuf.append("dls" + "\t" + "&Arr{" + "\n");
                if (_pfStyle == PF_OASIS) {
                    outBuf.append("    " + src.toString() + "\t" + "&Arr{" + "\n");
                    while (tags.hasMoreElements()) {
                        String tag = (String) tags.nextElement();
                        String val = params.getValue(tag);
                        if (val != null) {
                            outBuf.append("        " + tag + "\t" + val + "\n");
                            entries++;
                        }
                        if (outBuf.length() > 5000)
                            break;
                    }
                } else if (_pfStyle == PF_ANTELOPE) {
                    outBuf.append("    " + source + "\t" + "&Arr{" + "\n");
                    if (!(new File("pfst.cfg")).exists()) {
                        if ((new File("defaultpfst.cfg")).exists()) {
                            try {
                                FileUtil.copy("defaultpfst.cfg", "pfst.cfg");
                            } catch (IOException e) {
                                UserMsg.error(getName() + ": Cannot copy default pfst configuration");
                            }
                        }
                    }

                    if (reader != null) {
                        outBuf.append("        " + "con" + "\t" + "yes" + "\n");
                        String nextLine = null;
                        while (true) {
                            nextLine = null;
                            try {
                                nextLine = reader.readLine();
                            } catch (IOException ie) {
                                FileUtil.closeQuietly(reader);
                                reader = null;
                                break;
                            }

                            if (nextLine == null) {
                                FileUtil.closeQuietly(reader);
                                reader = null;
                                break;
                            }
                            nextLine = nextLine.trim();
                            if (nextLine.length() <= 0)
                                continue;
                            if (nextLine.startsWith("#"))
                                continue;

                            StringTokenizer st = new StringTokenizer(nextLine);
                            if (st.countTokens() < 2)
                                continue;

                            boolean readFromPersistent = false;
                            boolean generateSpecial = false;
                            boolean scaleValue = false;
                            double dScaler = 0;
                            DecimalFormat df = null;
                            int fracDigits = 0;
                            int nHack = 0;
                            double[] hackParms = new double[12];
                            String[] hackResponses = new String[12];
                            long deltaVal = 0;
                            String tag = (String) st.nextToken();
                            String parm = (String) st.nextToken();
                            String nullValue = null;

                            while (st.hasMoreTokens()) {
                                String token = st.nextToken();
                                String uCaseToken = token.toUpperCase();
                                if (uCaseToken.equals("P")) {
                                    readFromPersistent = true;
                                } else if (uCaseToken.startsWith("*")) {
                                    dScaler = Misc.atod(token.substring(1));
                                    scaleValue = true;
                                } else if (uCaseToken.startsWith("D")) {
                                    deltaVal = params.getLong(token.substring(1), 0);
                                } else if (uCaseToken.startsWith("F")) {
                                    fracDigits = Misc.atoi(token.substring(1));
                                    df = new DecimalFormat();
                                    df.setMinimumFractionDigits(fracDigits);
                                    df.setMaximumFractionDigits(fracDigits);
                                    df.setGroupingUsed(false);
                                } else if (uCaseToken.startsWith("H")) {
                                    generateSpecial = true;
                                } else if (uCaseToken.startsWith("N")) {
                                    nullValue = token.substring(1);
                                } else if (uCaseToken.startsWith(">")) {
                                    StringTokenizer thSt = new StringTokenizer(token.substring(1), ":");
                                    if (thSt.countTokens() == 2) {
                                        hackParms[nHack] = Misc.atod((String) thSt.nextToken());
                                        hackResponses[nHack] = (String) thSt.nextToken();
                                        nHack++;
                                    } else if (thSt.countTokens() == 1) {
                                        hackParms[nHack] = Misc.atod((String) thSt.nextToken());
                                        hackResponses[nHack] = null;
                                        nHack++;
                                    }
                                }
                            }

                            String val = null;
                            if (readFromPersistent)
                                val = getPersistentConfig().getValue(parm);
                            else if (!generateSpecial)
                                val = params.getValue(parm);
                            else {
                                if (parm.equalsIgnoreCase("rtm"))
                                    val = _orbServer.getRTMTime();
                                if (parm.equalsIgnoreCase("nr24")) {
                                    manageRestartVector();
                                    val = "" + _restartVector.size();
                                }
                                if (parm.equalsIgnoreCase("gp1")) {
                                    manage1HourDataGapsVector();
                                    val = "" + _gap1HourVector.size();
                                }
                                if (parm.equalsIgnoreCase("gp24")) {
                                    manage24HourDataGapsVector();
                                    val = "" + _gap24HourVector.size();
                                }
                            }
                            if (val != null) {
                                if (deltaVal != 0) {
                                    val = "" + (Misc.atol(val) - deltaVal);
                                }
                                if (scaleValue) {
                                    if (df != null) {
                                        double dVal = dScaler * (Misc.atod(val));
                                        if (fracDigits > 0)
                                            val = df.format(dVal);
                                        else
                                            val = "" + Math.round(dVal);
                                    } else
                                        val = "" + Math.round(dScaler * (Misc.atod(val)));
                                }
                                if (nHack > 0) {
                                    double v = Misc.atod(val);
                                    for (int i = 0; i < nHack; i++) {
                                        if (hackResponses[i] != null) {
                                            if (v > hackParms[i])
                                                val = hackResponses[i];
                                        } else {
                                            if (v <= hackParms[i])
                                                val = null;
                                        }
                                    }
                                }
                                if (val != null) {
                                    outBuf.append("        " + tag + "\t" + val + "\n");
                                    entries++;
                                }
                            } else {
                                if (nullValue != null) {
                                    outBuf.append("        " + tag + "\t" + nullValue + "\n");
                                    entries++;
                                }
                            }
                            if (outBuf.length() > 5000)
                                break;
                        }
                    }
                }

                outBuf.append("    }\n");
                outBuf.append("}\n");

                if (_pfStyle == PF_ANTELOPE) {
                    String host = null;
                    String ipAddr = Misc.getMyOutsideIPAddress(null);
                    try {
                        InetAddress[] locals = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                        for (int i = 0; i < locals.length; i++) {
                            if (!locals[i].isLoopbackAddress()) {
                                host = locals[i].getHostName();
                                break;
                            }
                        }
                        if (host == null)
                            host = locals[0].getHostName();
                    } catch (UnknownHostException e) {
                        host = "localhost";
                    }
                    if (host != null)
                        outBuf.append("hostname" + "\t" + host + " " + ipAddr + "\n");

                    outBuf.append("itvl" + "\t" + (_statusInterval / 1000) + "\n");
                    outBuf.append("model" + "\t" + params.getValue("RockType", "Rock") + "\n");
                    if (_remoteWrites)
                        outBuf.append("orbc" + "\t" + ipAddr + ":" + _tcpPort + "\n");
                    else
                        outBuf.append("orbc" + "\t" + "-" + "\n");
                    outBuf.append("pid" + "\t" + "-1" + "\n");
                    DecimalFormat df = new DecimalFormat();
                    df.setMinimumFractionDigits(3);
                    df.setMaximumFractionDigits(3);
                    df.setGroupingUsed(false);
                    outBuf.append("rtm" + "\t"
                            + df.format(System.currentTimeMillis() / 1000.0 - _orbServer.serverStarted()) + "\n");
                    outBuf.append("target" + "\t" + source + "\n");
                    outBuf.append("type" + "\t" + "dl" + "\n");
                    outBuf.append("ver" + "\t" + _orbServer.getVersion() + "\n");

                }

                if (entries <= 1) {
                    break;
                }

                int len = outBuf.toString().getBytes().length;
                byte[] packet = outBuf.toString().getBytes();
                packet[0] = 1;
                packet[1] = 0;
                double time_s = lastData.getStartTime() / 1000.0;
                _orbServer.storePacket(len, src.getLength(), time_s, src.getBytes(), packet);

                if (isDebugMask(4)) {
                    UserMsg.debug(getName() + src.toString());
                    UserMsg.debug(outBuf.toString());
                }
            }
        }
        FileUtil.closeQuietly(reader);
    }

    public String getCategory() {
        return "Telemetry";
    }

    private class OrbBroadcastCallback implements Callback {
        public boolean invoke(Object sender, Object eData) {
            OrbBroadcastData data = (OrbBroadcastData) eData;
            byte[] src = data.getSrc();
            byte[] cmd = data.getPkt();

            StringBuffer replySrc = new StringBuffer(32);
            Parameters params = RuntimeParams.getParams();
            replySrc.append(params.getValue("NetworkId", "UNK"));
            replySrc.append('_');
            replySrc.append(params.getValue("SMARTSId", "UNK"));
            replySrc.append("/pf/dlcm");

            String[] compat_commandName = { "massrecenter", "masslock", "massunlock", "calibrate" };
            String[] commandName = { "snsmassctr", "snslock", "snsunlock", "snscal" };
            String[] triggerCommandName = { "snscal", "userstat", "kbtri", "rockdspcmd", "rockgpssoh", "snslock",
                    "snsunlock", "snsmassctr", "snsstep", "snsunstep", "batttest", "extchargertest", "noisetest",
                    "defdeck" };

            if (isAntelope()) {
                if (new String(src).endsWith("/pf/dlcm")) {
                    String opReplySrc = replySrc + "r";
                    String commDlName = params.getValue("NetworkId", "UNK") + "_"
                            + params.getValue("SMARTSId", "UNK");
                    String type = params.getValue("RockType", "Rock");
                    String prolog = "  " + "dlname" + "\t" + commDlName + "\n" + "target" + "\t" + commDlName + "\n"
                            + "type" + "\t" + type + "\n";
                    String content = "error" + "\t" + "unrecognized command" + "\n" + "disposition" + "\t" + "error"
                            + "\n";
                    String postlog = "";
                    postlog += "dlserial" + "\t" + params.getValue("SerialNumber", "na") + "\n";
                    Parameters commandParams = null;
                    String commandResult = null;
                    int commandOption = CMD_ERROR;
                    boolean rebootRequest = false;
                    boolean selected = true;

                    BufferedReader cmdReader = new BufferedReader(new StringReader(new String(cmd)));
                    while (true) {
                        String line = null;
                        try {
                            line = cmdReader.readLine();
                        } catch (IOException ie) {
                            break;
                        }

                        if (line == null)
                            break;
                        line.trim();
                        if (line.indexOf('#') >= 0)
                            line = line.substring(0, line.indexOf('#'));

                        StringBuffer buf = new StringBuffer(line);
                        StrUtil.stringBufferReplace(buf, 0, "\"", null);
                        StrUtil.stringBufferReplace(buf, 0, "'", null);
                        String cleanLine = new String(buf);
                        int offset = cleanLine.indexOf((char) 0);
                        if (offset > 0)
                            cleanLine = cleanLine.substring(0, offset);

                        StringTokenizer st = new StringTokenizer(cleanLine);
                        if (st.countTokens() < 2)
                            continue;

                        int n = 0;
                        Parameters lineParams = new Parameters();
                        lineParams.setValue("Argc", "" + (st.countTokens() - 1));
                        String key = (String) st.nextToken();
                        String value = null;
                        String commandString = null;
                        while (st.hasMoreTokens()) {
                            String w = st.nextToken();
                            if (n == 0) {
                                commandString = w;
                                if (key.equalsIgnoreCase("command")) {
                                    for (int i = 0; i < compat_commandName.length; i++) {
                                        if (w.equalsIgnoreCase(compat_commandName[i])) {
                                            commandString = commandName[i];
                                            break;
                                        }
                                    }
                                }
                                lineParams.setValue("Argv" + (n++), commandString);
                            } else {
                                lineParams.setValue("Argv" + (n++), w);
                            }
                            if (value == null)
                                value = w;
                            else
                                value += (" " + w);
                        }
                        if (key.equalsIgnoreCase("command")) {
                            boolean triggerable = false;
                            for (int i = 0; i < triggerCommandName.length; i++) {
                                if (commandString.equalsIgnoreCase(triggerCommandName[i])) {
                                    triggerable = true;
                                }
                            }

                            commandResult = value;

                            if (commandString.equalsIgnoreCase("reboot")) {
                                commandOption = CMD_SILENT_OK;
                                rebootRequest = true;
                                triggerable = false;
                            }
                            if (commandString.equalsIgnoreCase("cfgrequest")) {
                                commandOption = CMD_SILENT_OK;
                                triggerable = false;
                                _pfCfgReportReq = true;
                            }

                            if (triggerable) {
                                commandParams = lineParams;
                                commandOption = CMD_DO_IT;
                            }
                        } else if (key.equalsIgnoreCase("reply")) {
                            opReplySrc = value;
                        } else if (key.equalsIgnoreCase("targets")) {
                            if (checkForMatch(key, value, commDlName, 0) == false) {
                                commandOption = CMD_SILENT_OK;
                                selected = false;
                            }
                        } else if (key.equalsIgnoreCase("dlnames")) {
                            if (checkForMatch(key, value, commDlName, 0) == false) {
                                commandOption = CMD_SILENT_OK;
                                selected = false;
                            }
                        } else if (key.equalsIgnoreCase("types")) {
                            if ((checkForMatch(key, value, type, 0) == false)
                                    && (checkForMatch(key, value, "rock", RE.MATCH_CASEINDEPENDENT) == false)) {
                                commandOption = CMD_SILENT_OK;
                                selected = false;
                            }
                        } else if (key.equalsIgnoreCase("sequence")) {
                            postlog += "sequence" + "\t" + value + "\n";
                        } else if (key.equalsIgnoreCase("ip")) {
                            postlog += "tip" + "\t" + value + "\n";
                        } else if (key.equalsIgnoreCase("hostname")) {
                            postlog += "thostname" + "\t" + value + "\n";
                        } else if (key.equalsIgnoreCase("pid")) {
                            postlog += "tpid" + "\t" + value + "\n";
                        } else if (key.equalsIgnoreCase("username")) {
                            postlog += "tusername" + "\t" + value + "\n";
                        }
                    }

                    switch (commandOption) {
                    case CMD_ERROR:
                        if (commandResult == null)
                            break;
                        content = "command" + "\t" + commandResult + "\n" + "error" + "\t" + "unrecognized command"
                                + "\n" + "disposition" + "\t" + "error" + "\n";
                        break;
                    case CMD_DO_IT:
                        broadcast(commandParams);
                    case CMD_SILENT_OK:
                        content = "command" + "\t" + commandResult + "\n" + "disposition" + "\t" + "done" + "\n";
                        break;
                    }

                    data.setReplySrc(opReplySrc.getBytes());
                    String opCmdResult = prolog + content + postlog;
                    opCmdResult += ('\u0000');
                    byte[] bOpCmdResult = opCmdResult.getBytes();
                    bOpCmdResult[0] = 1;
                    bOpCmdResult[1] = 0;
                    data.setReplyPkt(bOpCmdResult);

                    if (rebootRequest && selected) {
                        UserMsg.log(_rbModName + ": Reboot request sent by dlcmd...");
                        SMARTSModuleFactory.shutdown();
                    }

                    return true;
                }
            } else {
                if (_ignoreCmdSrc || new String(src).equals(new String(replySrc))) {
                    String opReplySrc = replySrc + "r";
                    String opDlName = "dlname" + "\t" + params.getValue("NetworkId", "UNK") + "_"
                            + params.getValue("SMARTSId", "UNK") + "\n" + "type" + "\t" + "rock" + "\n";
                    String opCmdResult = "disposition" + "\t" + "no_command" + "\n";

                    BufferedReader cmdReader = new BufferedReader(new StringReader(new String(cmd)));
                    while (true) {
                        String line = null;
                        try {
                            line = cmdReader.readLine();
                        } catch (IOException ie) {
                            break;
                        }

                        if (line == null)
                            break;
                        line.trim();
                        if (line.indexOf('#') >= 0)
                            line = line.substring(0, line.indexOf('#'));

                        StringBuffer buf = new StringBuffer(line);
                        StrUtil.stringBufferReplace(buf, 0, "\"", null);
                        StrUtil.stringBufferReplace(buf, 0, "'", null);
                        String cleanLine = new String(buf);

                        StringTokenizer st = new StringTokenizer(cleanLine);
                        if (st.countTokens() < 2)
                            continue;

                        int n = 0;
                        Parameters commandParams = new Parameters();
                        commandParams.setValue("Argc", "" + (st.countTokens() - 1));
                        String key = (String) st.nextToken();
                        String value = null;
                        while (st.hasMoreTokens()) {
                            String w = st.nextToken();
                            commandParams.setValue("Argv" + (n++), w);

                            if (value == null)
                                value = w;
                            else
                                value += (" " + w);
                        }
                        if (key.equalsIgnoreCase("command")) {
                            if (!commandParams.getValue("Argv0", "").equalsIgnoreCase("OASIS_JSON"))
                                broadcast(commandParams);
                            opCmdResult = "command" + "\t" + value + "\n" + "disposition" + "\t" + "done" + "\n";
                        } else if (key.equalsIgnoreCase("reply")) {
                            opReplySrc = value;
                        }
                    }
                    data.setReplySrc(opReplySrc.getBytes());
                    data.setReplyPkt((opDlName + opCmdResult).getBytes());
                    return true;
                } else if (isDebugMask(16))
                    UserMsg.debug(getName() + ": Source mismatch " + new String(src) + " vs " + new String(replySrc));
            }

            return false;
        }
    }

    private boolean checkForMatch(String proltag, String obj, String candidate, int type) {
        RE myRE = new RE();
        RECompiler myRECompiler = new RECompiler();
        try {
            myRE.setProgram(myRECompiler.compile(obj));
            myRE.setMatchFlags(type);
            if (myRE.match(candidate)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            UserMsg.error(proltag + " select err1: " + e.toString());
            return false;
        } catch (Throwable t) {
            UserMsg.error(proltag + " select err2: " + t.toString());
            return false;
        }
    }

    private class SrcBytes {
        private byte[] _bytes = null;

        public SrcBytes(String src) {
            _bytes = src.getBytes();
        }

        public byte[] getBytes() {
            return _bytes;
        }

        public int getLength() {
            return _bytes.length;
        }

        public String toString() {
            return new String(_bytes);
        }
    }

    private class RestartHistory {
        int _count;
        long _time;

        public RestartHistory(int count, long time) {
            _count = count;
            _time = time;
        }

        public String toString() {
            return "" + _count + "," + _time;
        }

        public long getTime() {
            return _time;
        }
    }

    private void manageRestartVector() {
        long cutoffTime = System.currentTimeMillis() - (24 * 3600 * 1000);
        for (int i = 0; i < _restartVector.size();) {
            RestartHistory rh = (RestartHistory) _restartVector.get(i);
            if (rh.getTime() < cutoffTime) {
                _restartVector.remove(0);
                i = 0;
            } else {
                i++;
            }
        }
        int newCount = SMARTSModule.getPersistentConfig().getInt("NStartups", 0);
        while (newCount > _lastRestartCount) {
            _lastRestartCount++;
            _restartVector.add(new RestartHistory(_lastRestartCount, System.currentTimeMillis()));
        }
    }

    private void manage1HourDataGapsVector() {
        long cutoffTime = System.currentTimeMillis() - (3600 * 1000);
        for (int i = 0; i < _gap1HourVector.size();) {
            Long l = (Long) _gap1HourVector.get(i);
            if (l.longValue() < cutoffTime) {
                _gap1HourVector.remove(0);
                i = 0;
            } else {
                i++;
            }
        }
        int newCount = RuntimeParams.getParams().getInt("DataIntegrator.NMissingGroups", 0);
        while (newCount > _last1HourDataGapCount) {
            _last1HourDataGapCount++;
            _gap1HourVector.add(new Long(System.currentTimeMillis()));
        }
    }

    private void manage24HourDataGapsVector() {
        long cutoffTime = System.currentTimeMillis() - (24 * 3600 * 1000);
        for (int i = 0; i < _gap24HourVector.size();) {
            Long l = (Long) _gap24HourVector.get(i);
            if (l.longValue() < cutoffTime) {
                _gap24HourVector.remove(0);
                i = 0;
            } else {
                i++;
            }
        }
        int newCount = RuntimeParams.getParams().getInt("DataIntegrator.NMissingGroups", 0);
        while (newCount > _last24HourDataGapCount) {
            _last24HourDataGapCount++;
            _gap24HourVector.add(new Long(System.currentTimeMillis()));
        }
    }

    protected static class ArrivalThread extends Thread {
        /** The main shared object. */
        private final RBServer owner;

        /** The queue state. */
        private boolean _terminate;

        protected ArrivalThread(RBServer owner) {
            /* save the pointer to shared object */
            this.owner = owner;
            _terminate = false;
        }

        /**
         * Notify the session thread to shut down.
         */
        public void shutdown() {
            _terminate = true;
            interrupt();
        }

        /**
         * Start the thread. This is invoked indirectly when a new thread is started.
         * This method is called when the thread is started. It usually runs forever.
         * 
         * @see java.lang.Thread#run()
         */
        public void run() {
            try {
                Misc.sleep(20000);
                UserMsg.info("RB Server beginning statistics scan");

                boolean okSoFar = true;
                int latestId = owner._orbStats.getInt("LatestPacketID", -1);
                owner._orbServer.setLatestPacketId(latestId);

                boolean latestPktIdOK = false;

                int nSources = owner._orbStats.getInt("SourceCount", 0);

                boolean getRingBuffSuccess = false;
                RingBufferFile rb = owner._orbServer.getRingBuffer();
                long oldestOffset = owner._orbStats.getLong("OldestDataOffset", 0);
                if (oldestOffset != rb.getOldestDataOffset()) {
                    UserMsg.error(owner._rbModName + ": OldestDataOffset wrong " + oldestOffset + " vs "
                            + rb.getOldestDataOffset());
                    okSoFar = false;
                }
                long nextOffset = owner._orbStats.getLong("NextDataOffset", 0);
                if (nextOffset != rb.getNextDataOffset()) {
                    UserMsg.error(owner._rbModName + ": NextDataOffset wrong " + nextOffset + " vs "
                            + rb.getNextDataOffset());
                    okSoFar = false;
                }
                if (owner._orbStats.getLong("RingBufferStartTime", 0) != rb.getRingBufferStartTime()) {
                    if (nSources > 0)
                        UserMsg.error(owner._rbModName + ": RingBufferStartTime wrong "
                                + owner._orbStats.getLong("RingBufferStartTime", 0) + " vs "
                                + rb.getRingBufferStartTime());
                    okSoFar = false;
                }

                if (okSoFar) {
                    for (int i = 0; i < nSources; i++) {
                        String key = "Src" + i + "_Name";
                        String value = owner._orbStats.getValue(key, "");

                        key = "Src" + i + "_OldestPktId";
                        int oldestPktId = owner._orbStats.getInt(key, 0);

                        key = "Src" + i + "_NewestPktId";
                        int newestPktId = owner._orbStats.getInt(key, 0);

                        key = "Src" + i + "_PacketCount";
                        int packetCount = owner._orbStats.getInt(key, 0);

                        key = "Src" + i + "_ByteCount";
                        int byteCount = owner._orbStats.getInt(key, 0);

                        key = "Src" + i + "_OldestTime";
                        double oldestTime = owner._orbStats.getDouble(key, 0);
                        key = "Src" + i + "_NewestTime";
                        double newestTime = owner._orbStats.getDouble(key, 0);

                        for (int j = 0; j < owner._orbServer.getSourcesCount(); j++) {
                            if (value.equals(owner._orbServer.getSourceNameStr(j))) {
                                UserMsg.error(owner._rbModName + ": Duplicate source: " + value);
                                okSoFar = false;
                            }
                        }

                        if (okSoFar) {
                            owner._orbServer.newSource(value, oldestPktId, newestPktId, packetCount, byteCount,
                                    oldestTime, newestTime);
                            if (newestPktId == latestId)
                                latestPktIdOK = true;
                        }
                    }
                }

                if (okSoFar) {
                    String value;
                    int sEntry = 0;
                    do {
                        value = owner._orbStats.getValue("PktStats" + sEntry);
                        if (value != null) {
                            StringTokenizer st = new StringTokenizer(value, ",");
                            if (st.countTokens() == 3) {
                                int pktSize = Misc.atoi(st.nextToken());
                                long nPkts = Misc.atol(st.nextToken());
                                double t = Misc.atod(st.nextToken());
                                owner._orbServer.addPktStats(pktSize, nPkts, t);
                            } else {
                                UserMsg.error(owner._rbModName + ": Bad packet stats: PktStats" + sEntry + "=" + value);
                                okSoFar = false;
                                break;
                            }
                            sEntry++;
                        }
                    } while (value != null);
                }

                if (okSoFar) {
                    int sEntry = 0;
                    String value;

                    owner._lastRestartCount = owner._orbStats.getInt("LastRestart", SMARTSModule.getPersistentConfig()
                            .getInt("NStartups", 0));
                    owner._lastRestartCount = Math.min(owner._lastRestartCount, SMARTSModule.getPersistentConfig()
                            .getInt("NStartups", 0));
                    owner._restartVector = new Vector();
                    do {
                        value = owner._orbStats.getValue("Restart" + sEntry);
                        if (value != null) {
                            StringTokenizer st = new StringTokenizer(value, ",");
                            if (st.countTokens() == 2) {
                                int restartCount = Misc.atoi(st.nextToken());
                                long restartTime = Misc.atol(st.nextToken());
                                owner._restartVector.add(owner.new RestartHistory(restartCount, restartTime));
                                sEntry++;
                            } else {
                                UserMsg.error(owner._rbModName + ": Bad restart stats: Restart" + sEntry + "="
                                        + value);
                                okSoFar = false;
                                break;
                            }
                        }
                    } while (value != null);
                    owner.manageRestartVector();
                }

                if (okSoFar) {
                    int sEntry = 0;
                    String value;

                    owner._last1HourDataGapCount = 0;
                    owner._last24HourDataGapCount = 0;
                    owner._gap1HourVector = new Vector();
                    owner._gap24HourVector = new Vector();
                    do {
                        value = owner._orbStats.getValue("DataGaps" + sEntry);
                        if (value != null) {
                            long t = Misc.atol(value);
                            owner._gap1HourVector.add(new Long(t));
                            owner._gap24HourVector.add(new Long(t));
                            sEntry++;
                        }
                    } while (value != null);
                    owner.manage1HourDataGapsVector();
                    owner.manage24HourDataGapsVector();
                }

                // the oldest record must belong to a restored source
                byte[] header = rb.readBufferedRecord(oldestOffset);
                if (header != null && okSoFar) {
                    int pktId = ByteUtil.toInt4(header, 0);
                    String newSrc = new String(header, 16, ByteUtil.toInt2(header, 6));
                    double bTime = Double.longBitsToDouble(ByteUtil.toLong(header, 8, 8));

                    getRingBuffSuccess = false;
                    for (int i = 0; i < owner._orbServer.getSourcesCount(); i++) {
                        if (newSrc.equals(owner._orbServer.getSourceNameStr(i))) {
                            if (pktId == owner._orbServer.getOldestPktId(i)) {
                                if (bTime == owner._orbServer.getOldestTime(i)) {
                                    getRingBuffSuccess = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!getRingBuffSuccess) {
                        UserMsg.error(owner._rbModName + ": First source does not match!");
                        okSoFar = false;
                    }
                } else {
                    okSoFar = false;
                }

                if (nSources > 0 || owner._startedWithSomething) {
                    if (!latestPktIdOK) {
                        UserMsg.error(owner._rbModName + ": Last packet does not match!");
                        okSoFar = false;
                    }

                    if (!okSoFar) {
                        UserMsg.error(owner._rbModName + ": Ring buffer corrupted");
                        owner._orbServer.ringBufferCorrupted(true);
                    }

                }

                owner._iAmARock2 = SMARTSUtil.iAmARock2();
                owner._iAmAnEtna2 = SMARTSUtil.iAmAnEtna2();
                owner._iAmAPebble = SMARTSUtil.iAmAPebble();
                if (owner._iAmAnEtna2 || owner._iAmAPebble) {
                    owner._fastResponse = true;
                    owner._orbServer.setLowLatency(owner._fastResponse, owner._nageling);
                }

                owner._orbServer.ringBufferScanInProgress(false);
                UserMsg.info("RB Server completed statistics scan");
                int sleepInterval = 500;
                if (owner._fastResponse)
                    sleepInterval = 10;

                while (!_terminate) {
                    if (owner._orbServer.statisticsScanComplete() == -1) {
                        UserMsg.warning("Ring buffer corrupted: Deleting and restarting...");
                        SMARTSModule.getPersistentConfig().setValue("CorruptedRB", owner._rbModName);
                        SMARTSModuleFactory.shutdown();
                        break;
                    }
                    while (owner._dataVector.size() > 0) {
                        SMARTSData data = null;
                        data = (SMARTSData) owner._dataVector.elementAt(0);
                        owner.arrivalHandler(data);
                        owner._dataVector.removeElementAt(0);
                        data = null;
                    }
                    if (owner._fastResponse && (owner._iAmAnEtna2 || owner._iAmAPebble))
                        Misc.sleep(10);
                    else
                        Misc.sleep(sleepInterval);
                }
            } catch (IOException e) {
                UserMsg.error(owner._rbModName + ": " + e.getMessage());
                UserMsg.warning("Ring buffer corrupted: Deleting and restarting...");
                SMARTSModule.getPersistentConfig().setValue("CorruptedRB", owner._rbModName);
                SMARTSModuleFactory.shutdown();
            } catch (Throwable t) {
                UserMsg.error(owner._rbModName + ": " + t.getMessage());
                t.printStackTrace();
            }
            owner._arrivalThread = null;
        }
    }

    protected static class EventSohThread extends Thread {
        /** The main shared object. */
        private final RBServer owner;

        /** The queue state. */
        private boolean _terminate;
        private long _nextStatusReportTime;;
        private long _nextPfCfgReportTime;;

        protected EventSohThread(RBServer owner) {
            /* save the pointer to shared object */
            this.owner = owner;
            _terminate = false;
            _nextStatusReportTime = 0;
            _nextPfCfgReportTime = 0;
        }

        /**
         * Notify the session thread to shut down.
         */
        public void shutdown() {
            _terminate = true;
            interrupt();
        }

        /**
         * Start the thread. This is invoked indirectly when a new thread is started.
         * This method is called when the thread is started. It usually runs forever.
         * 
         * @see java.lang.Thread#run()
         */
        public void run() {
            Misc.sleep(10000);
            while (!_terminate) {
                if (owner._orbServer != null && owner._orbServer.statisticsScanComplete() == 1) {
                    if (owner._statusInterval > 0 && System.currentTimeMillis() >= _nextStatusReportTime) {
                        owner.reportStatus(null);
                        _nextStatusReportTime = System.currentTimeMillis() + owner._statusInterval;
                    }

                    if (owner._pfCfgInterval > 0 && System.currentTimeMillis() >= _nextPfCfgReportTime) {
                        owner._pfCfgReportReq = true;
                        _nextPfCfgReportTime = System.currentTimeMillis() + owner._pfCfgInterval;
                    }
                    if (owner._pfCfgReportReq) {
                        owner.reportPfCfg();
                        owner._pfCfgReportReq = false;
                    }
                }
                Misc.sleep(1000);
            }
        }
    }

    private static class LowLatencyWorker extends Thread {
        /** The main shared object. */
        private final RBServer owner;

        /**
         * Constructor that does general initialization.
         */
        private LowLatencyWorker(RBServer owner) {
            super();
            this.owner = owner;
        }

        /**
         * Moves low latency packets from the front end into the data vector as GENC
         * formatted data until the module quits.
         * 
         * @see java.lang.Thread#run()
         */
        public void run() {
            float calib = 0, calPer;
            String segType = null;

            RockDPktType_Data lowLatData = null;
            SMARTSData data;
            UserMsg.info(getName() + ": Starting...");

            while (!owner.isQuit() && !SMARTSModule.isShutdownPending()) {
                if (owner._iAmARock2)
                    lowLatData = Rock2FrontEnd.popLLData();
                else if (owner._iAmAnEtna2)
                    lowLatData = Etna2FrontEnd.popLLData();
                else if (!owner._iAmAPebble)
                    lowLatData = null;
                if (lowLatData != null && owner._dataVector != null) {
                    int chIdx = lowLatData.getChannelIndex();
                    String chUniqId = ChIdPool.getIdData("dig1", chIdx + 1).getUniqStr();
                    int[] data2 = lowLatData.getSamples();
                    if (data2 != null) {
                        long offset = owner._utcOffsetMS;
                        if (owner._utcOffsetMS == 32768) {
                            owner._utcOffsetMS = RuntimeParams.getParams().getLong(
                                    ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1"), 32768);
                            offset = owner._utcOffsetMS;
                            if (owner._utcOffsetMS == 32768) {
                                offset = 0;
                            }
                        }

                        if (lowLatData.getTimeNanoSec() >= 500000) {
                            offset += ((lowLatData.getTimeNanoSec() + 500000) / 1000000);
                        }
                        data = new SMARTSData(data2, (lowLatData.getTimeSec() * 1000L) + offset, lowLatData.getSPS(),
                                chIdx, "dig1");

                        Parameters hwConfig = SMARTSModule.getHardwareConfig();
                        calib = hwConfig.getFloat(chUniqId + ".Calib", 0.0f);
                        calPer = hwConfig.getFloat(chUniqId + ".Calper", -1);
                        segType = hwConfig.getValue(chUniqId + ".SegType", "-");
                        GencPacket gencFormatter = new GencPacket(lowLatData.getSPS(), calib, calPer, segType);
                        gencFormatter.makePacket(data2);
                        data.setBinaryData("Samples", gencFormatter.getPacket());
                        data.getParams().setValue("BinaryDataFormat", "GENC");

                        owner._dataVector.add(data);
                        owner._orbServer.setDataVectorSize(owner._dataVector.size());
                        if (owner._dataVector.size() > 500 && System.currentTimeMillis() > owner._arrivalComplaint) {
                            UserMsg.error(owner._rbModName + ": LL Arrival vector size: " + owner._dataVector.size());
                            owner._arrivalComplaint = System.currentTimeMillis() + 10000;
                            if (owner._arrivalThread == null) {
                                owner._arrivalThread = new ArrivalThread(owner);
                                owner._arrivalThread.start();
                            }
                        }
                    }

                    data = null;
                    lowLatData = null;
                } else {
                    Misc.sleep(10); // nothing from the front end: don't spin
                }
            }
            UserMsg.info(getName() + ": Exiting...");
        }
    }

    String _onlyChannel = null;
}
