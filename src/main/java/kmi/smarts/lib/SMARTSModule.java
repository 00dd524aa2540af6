package kmi.smarts.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import kmi.tools.ConfigFile;
import kmi.tools.EventHandler;
import kmi.tools.EventMgr;
import kmi.tools.EventSubscribers;
import kmi.tools.Misc;
import kmi.tools.NamedEvent;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * SMARTS module. This class is the base SMARTS module
 *   implementation.
 */
public abstract class SMARTSModule 
{
    // static data
    private static Parameters _hwCfg      = new Parameters();
    private static Parameters _smartsCfg  = new Parameters();
    private static Parameters _regCfg     = new Parameters();
    private static ConfigFile _persistentCfg =
        new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP +
                       "persistent.cfg");
    private static ConfigFile _transientCfg =
        new ConfigFile("." + Misc.FILESEP + "config" + Misc.FILESEP +
                       "transient.cfg");

    private static SMARTSException _staticInitException = null;

    private static boolean _quitAll = false;
    private static boolean _shutdownPending = false;
    private static int  _nCreated   = 0;
    private static int  _nQuit      = 0;
    private static int  _nFinalized = 0;

    static {
        staticInit();
    }

    private static void staticInit()
    {
        String CONFIG_PATH = "." + Misc.FILESEP + "config" 
            + Misc.FILESEP;

        // One try covers both files: the first failure skips the rest, and the stored exception is
        // rethrown by every later create(), so no module can be created without hardware.cfg and
        // smarts.cfg.
        try {
            ConfigFile hwCfgFile =
                 new ConfigFile(CONFIG_PATH + "hardware.cfg");
            ConfigFile smartsCfgFile =
                 new ConfigFile(CONFIG_PATH + "smarts.cfg");
            hwCfgFile.read();
            smartsCfgFile.read();
            _hwCfg.load(hwCfgFile);
            _smartsCfg.load(smartsCfgFile);
        } catch (Exception e) {
            _staticInitException = new SMARTSException(e.toString());
        }

        // Registration config is optional; on failure _regCfg stays empty.
        try {
            ConfigFile regCfgFile =
                new ConfigFile(CONFIG_PATH + "smartsregistration.cfg");
            regCfgFile.read();
            _regCfg.load(regCfgFile);
        } catch (Exception e) {
            // ignore
        }
        // If the constructor succeeds but read() throws, the new, unread object stays assigned.
        try {
            _persistentCfg =
                new ConfigFile(CONFIG_PATH + "persistent.cfg");
            _persistentCfg.read();
        } catch (Exception e) {
            // ignore
        }
        try {
            _transientCfg =
                new ConfigFile(CONFIG_PATH + "transient.cfg");
            _transientCfg.read();
        } catch (Exception e) {
            // ignore
        }

        // Only a positive PublishDebug enables diagnostics; 0 or a missing key (also after a
        // failed smarts.cfg read) leaves them off.
        int diag = _smartsCfg.getInt("PublishDebug", 0);
        if (diag > 0) {
            EventMgr.Global.enableDiag(diag);
        }
    }

    public static int getNCreated()
    {
        return _nCreated;
    }
 
    public static int getNQuit()
    {
        return _nQuit;
    }

    public static int getNFinalized()
    {
        return _nFinalized;
    }

    /**
     * Only sets the flag that isQuit() reports; no quit handler runs.
     */
    public static void quitAll()
    {
        _quitAll = true;
    }

    public static void setShutdownPending()
    {
        _shutdownPending = true;
    }

    public static boolean isShutdownPending()
    {
        return _shutdownPending;
    }

    /**
     * Per instance, while the shutdown-pending flag is shared by all modules.
     */
    public void setReadyForShutdown()
    {
        _readyForShutdown = true;
    }

    /**
     * Default agrees; subclasses override to object.
     */
    public boolean isAgreeableToShutdown()
    {
        return true;        // default
    }

    public boolean isReadyForShutdown()
    {
        return _readyForShutdown;
    }

    public String getClassName()
    {
        return _className;
    }
 
    /**
     * Create module.
     * <p>
     * @param  name    module name.
     * @param  subscriptions   array of subscription strings.
     * @exception SMARTSException if create failed.
     */
    public void create(String name, String subscriptions[])
        throws SMARTSException
    {
        // Only the first call with _name unset does anything; later calls return silently, even
        // with another name.
        if (_name == null) {
            // check for static init exceptions
            if (_staticInitException != null) {
                throw _staticInitException;
            }                    
            _name = name;
            _subscriptions = subscriptions;

            _outputPubStr = _name + "_Output";
            _requestPubStr = _name + "_Request";

            // Simple class name, e.g. "kmi.x.Foo" gives "Foo". With no dot, lastIndexOf gives -1
            // and the full name is kept.
            String className = this.getClass().getName();
            _className = className.substring(className.lastIndexOf('.') + 1);

            // onCreate runs before any subscription, so no event reaches the module while it runs.
            onCreate();

            EventMgr.Global.subscribe("Init", _initHandler);
            EventMgr.Global.subscribe("ModuleAbout", _aboutHandler);
            EventMgr.Global.subscribe("Broadcast", _broadcastHandler);
            EventMgr.Global.subscribe("ShutdownPending",
                _shutdownPendingHandler);
            EventMgr.Global.subscribe("ReconfigureRequest", 
                _reconfigurationHandler);

            // Class-name topics reach every instance of the class at once; name topics reach this
            // instance only.
            EventMgr.Global.subscribe(_className + "_Enable", _enableHandler);
            EventMgr.Global.subscribe(_className + "_Disable", _disableHandler);
            EventMgr.Global.subscribe(_className + "_Status", _statusHandler);
            
            // The same handler serves the global "Init" and this module's own init topic.
            EventMgr.Global.subscribe(_name + "_Init", _initHandler);
            EventMgr.Global.subscribe(_name + "_SetDebugMask",
                _setDebugMaskHandler);
            EventMgr.Global.subscribe(_name + "_Enable",
                _enableHandler);
            EventMgr.Global.subscribe(_name + "_Disable",
                _disableHandler);
            EventMgr.Global.subscribe(_name + "_Reply",
                _replyHandler);
            EventMgr.Global.subscribe(_name + "_Status",
                _statusHandler);
            EventMgr.Global.subscribe(_name + "_Quit",
                _quitHandler);

            // _subscriptions must not be null; an empty array leaves only the control topics.
            for (int i = 0; i < _subscriptions.length; i++) {
                EventMgr.Global.subscribe(_subscriptions[i],
                    _subscriptionHandler);
            }
    
            // cache subscribers for publishOutput and publishRequest...
            _requestSubscribers = EventMgr.Global.getSubscribers(_name + "_Request");
            // Subscribers are looked up once here and reused by publishOutput and publishRequest.
            _outputSubscribers = EventMgr.Global.getSubscribers(_name + "_Output");

            // Counted only after all subscriptions are in place.
            _nCreated++;

            // add the module type to the runtime params
            RuntimeParams.appendParam(getName() + ".Type", _className);

            // add the module name to the runtime params
            if (!isSingleChModule()) {
                // Single-channel modules defer this to onFirstArrival, where the data's unique id
                // becomes the parent key.
                idSelfToRTParams(null);
            }

            // create the plugin interfaces
            createPluginLayouts();

            // The event data is the module name.
            EventMgr.Global.publish(
                new NamedEvent("CreateCompleted", null, _name));
        }
    }

    /**
     * Initialize the module.
     */
    public void init()
    {
        // Fire dummy init event.
        _initHandler.handle(null);
    }

    /**
     * Module about method.
     * <p>
     * @return  string describing module
     */
    public String about()
    {
        // Built once and cached; a later change in getCategory() is not reflected. Example:
        // "|#SMA|Name=Rec1|Cla=Foo|Cat=Filter|#/SMA|".
        if (_about == null) {
            _about = "|#SMA|" +
                "Name=" + _name +
                "|Cla=" + _className +
                "|Cat=" + getCategory() +
                "|#/SMA|";
        }
        return _about;
    }

    /**
     * Create input and output plugin layouts
     */
    private void createPluginLayouts()
    {
        // input layout
        String inputLayout = getConfig().getValue("InputPluginLayout");
        // A missing key or "NONE" means no plugin. A construction error is logged and the
        // interface stays null, so data passes through unprocessed.
        if (inputLayout != null && !inputLayout.equals("NONE")) {
            try {
                _inputPluginInterface = new PluginMgr(getConfig(),
                    inputLayout + ".cfg");
            } catch (Exception e) {
                UserMsg.error(getName() + ": Input plugin layout error - "
                    + e.getMessage());
            }
        }

        // output layout
        String outputLayout = getConfig().getValue("OutputPluginLayout");
        if (outputLayout != null && !outputLayout.equals("NONE")) {
            try {
                _outputPluginInterface = new PluginMgr(getConfig(),
                    outputLayout + ".cfg");
            } catch (Exception e) {
                UserMsg.error(getName() + ": Output plugin layout error - "
                    + e.getMessage());
            }
        }
    }


    //
    // Call back methods
    //

    /**
     * On module create callback method.
     * <p>
     * @exception SMARTSException if create failed.
     */
    protected void onCreate() throws SMARTSException {}

    /**
     * On module init callback method.
     * <p>
     */
    protected void onInit() {}

    /**
     * On module enable callback method.
     * <p>
     */
    protected void onEnable() {}

    /**
     * On module disable callback method.
     * <p>
     */
    protected void onDisable() {}

    /**
     * On module quit callback method.
     * <p>
     */
    protected void onQuit() {}

    /**
     * On broadcast received callback method.
     * <p>
     */
    protected void onBroadcast(Parameters params) {}

    /**
     * On shutdown pending callback method.
     * <p>
     */
    protected void onShutdownPending() {}

    /**
     * On reconfiguration callback method.
     * <p>
     */
    protected void onReconfiguration() {}

    public long getNArrivals()
    {
        return _nArrivals;
    }

    // add self name to system runtime params object, or to
    // given parent object, if applicable - intended for
    // single channel modules to be called from onFirstArrival
    protected void idSelfToRTParams(String childStr)
    {
        StringBuffer sb = new StringBuffer();

        // Without a parent the key is "System.<category>", e.g. "System.Filter", with the module
        // name as the value.
        if (childStr == null) {
            sb.append("System");
        } else {
            sb.append(childStr);
        }
        sb.append('.');
        sb.append(getCategory());
        RuntimeParams.appendParam(sb.toString(), getName());
    }

    // is this a single-data, single-channel module?
    // intended for subclass override...
    protected boolean isSingleChModule()
    {
        return false;
    }

    /**
     * On FIRST data item received callback method. Subclass
     * will override if special 'first time' handling is
     * needed. This method is called only once, regardless
     * of how many data subscriptions the subclass module has.
     * <p>
     * @param  name    subscription event name.
     * @param  data    subsciption data.
     */
    protected void onFirstArrival(String name, SMARTSData data) 
    {
        if (isSingleChModule()) {
	        // Only reached with non-null data, since the arrival handler filters null first.
	        idSelfToRTParams(data.getUniqId());
        }
    }

    /**
     * On SMARTSData item received callback method. All
     * child classes must implement this method.
     * <p>
     * @param  name    name of incoming subscription event.
     * @param  data    subscription data.
     */
    protected abstract void onArrival(String name, SMARTSData data);

    /**
     * On SMARTSData Request packet received. 
     * <p>
     * @param  name    name of incoming subscription event.
     * @param  data    subscription data.
     */
    protected void onRequest(String name, SMARTSData data)
    {
        UserMsg.debug(getName() + ": Unhandled request.");
    }

    protected void onReply(SMARTSData data)
    {
        UserMsg.debug(getName() + ": Unhandled reply.");
    }

    protected void publishOutput(SMARTSData data)
    {
        // apply output plugin layout
        if (_outputPluginInterface != null) {
            // Items with SPS 0 bypass the output plugin. Whatever process returns is published,
            // null included.
            if (data.getSPS() != 0) {
                data = _outputPluginInterface.process(data);
            }
        }
        // Null before create and after quit, so output is then dropped.
        if (_outputSubscribers != null) {
            NamedEvent ev = new NamedEvent(_outputPubStr, null, data);
            EventMgr.Global.publish(ev, _outputSubscribers);
        }
    }

    /**
     * Request the named module to tx its data.
     * <p>
     * @param  data    SMARTS data object containing entity, span, etc.
     *   information about data being requested.
     */
    protected void publishRequest(SMARTSData data)
    {
        NamedEvent evt = new NamedEvent(_requestPubStr, null, data);
        EventMgr.Global.publish(evt, _requestSubscribers);
    }

    /**
     * Susbclasses may use to send a data reply to the nominated
     * request module.
     * <p>
     * @param  name    the name of the requesting module.
     * @param  data    the SMARTS data object being returned.
     */
    public static void publishReply(String name, SMARTSData data)
    {
        // Matches the "<name>_Reply" topic that module subscribed in create(), which leads to its
        // onReply.
        NamedEvent evt = new NamedEvent(name + "_Reply", null, data);
        EventMgr.Global.publish(evt);
    }

    /**
     * Issue a broadcast message.
     * <p>
     * @param  params  message content cast as name/value pair parameters.
     */
    public static void broadcast(Parameters params)
    {
        NamedEvent evt = new NamedEvent("Broadcast", null, params);
        EventMgr.Global.publish(evt);
    }

    public static void broadcastDetached(Parameters p)
    {
        // Each call starts a new thread named DetachedBroadcast.
        Thread dtThread = new Thread(new DTBroadcast(p), "DetachedBroadcast");
        dtThread.start();
    }

    /**
     * Get module name.
     * <p>
     * @return module name.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Re-read the smarts.cfg parameters file.
     */
    static void rereadSMARTSConfig()
    {
        try {
            ConfigFile smartsCfgFile =
                 new ConfigFile("." + Misc.FILESEP + "config" 
                            + Misc.FILESEP + "smarts.cfg");
            smartsCfgFile.read();
            _smartsCfg = smartsCfgFile;
        } catch (Exception e) {
            UserMsg.error(e.getMessage());
        }
    }

    /**
     * Set the reconfigure flag.
     */
    synchronized void reconfig()
    {
        // Files are re-read now; subclasses see the change only through isConfigChanged().
        _config = readConfig();
        _configChanged = true;
    }

    /**
     * Has configuration changed?
     * <p>
     * @return <code>true</code> if config has changed.
     */
    public synchronized boolean isConfigChanged()
    {
        // Test-and-clear: returns true once per reconfig(), then false until the next one.
        boolean flag = _configChanged;
        _configChanged = false;
        return flag;
    }

    /**
     * Layers are applied in order and later ones win: modules/<name>.cfg, then persistent, then
     * transient. For module "Rec1", persistent "Rec1.Rate=10" sets Rate to 10 and transient
     * "Rec1.Rate=20" overrides it to 20. The prefix includes the dot, so "Rec10.Rate" is not
     * taken. Any exception stops the layering and returns what was loaded so far.
     */
    private Parameters readConfig()
    {        
        Parameters params = new Parameters();

        try {
            ConfigFile configFile =
                new ConfigFile("." + Misc.FILESEP + "config" 
                               + Misc.FILESEP + "modules"
                               + Misc.FILESEP 
                               + _name + ".cfg");
            configFile.read();
            params.load(configFile);

            // overwrite with persistent config
            String prefix = _name + ".";
            String key;
            for (Enumeration en = _persistentCfg.getTags();
                en.hasMoreElements(); )
            {
                key = (String) en.nextElement();
                if (key.startsWith(prefix)) {
                    params.setValue(
                        key.substring(prefix.length()),
                        _persistentCfg.getValue(key));
                }
            }
            // overwrite with transient config
            for (Enumeration en = _transientCfg.getTags();
                en.hasMoreElements(); )
            {
                key = (String) en.nextElement();
                if (key.startsWith(prefix)) {
                    params.setValue(
                        key.substring(prefix.length()),
                        _transientCfg.getValue(key));
                }
            }
        } catch (Exception e) {
            UserMsg.error(e.getMessage());
        }
        return params;
    }

    /**
     * Get the config parameters for this module.
     */
    protected Parameters getConfig()
    {
        // First use reads the files; later calls return the cached object until reconfig()
        // replaces it.
        if (_config == null) {
            _config = readConfig();
        }
        return _config;
    }

    /**
     * Is given mask bit on?
     * <p>
     * @return <code>true</code> if mask is on.
     */
    protected boolean isDebugMask(int mask)
    {
        // True if any bit overlaps; mask 0 always gives false.
        return (_debugMask & mask) != 0;
    }

    /**
     * Is module enabled?
     * <p>
     * @return <code>true</code> if module is enabled.
     */
    public boolean isEnabled()
    {
        return _enabled;
    }

    /**
     * Has module been quit?
     * <p>
     * @return <code>true</code> if module has been quit.
     */
    protected boolean isQuit()
    {
        // True if this module was quit or quitAll() was called.
        return (_quit | _quitAll);
    }

    /**
     * Has everything been quit?
     * <p>
     * @return <code>true</code> if module has been quit.
     */
    public static boolean isQuitAll()
    {
        return _quitAll;
    }

    public synchronized int getError()
    {
        return _error;
    }

    protected synchronized void setError(int error)
    {
        _error = error;
        // The top bit gates the debug output here and in finalize.
        if (isDebugMask(0x80000000)) {
            UserMsg.debug("SMARTSModule " + _name + " setError " + _error);
        }
    }

    // Get persistent configuration object.
    public static ConfigFile getPersistentConfig()
    {
        return _persistentCfg;
    }

    // Get transient configuration object.
    public static ConfigFile getTransientConfig()
    {
        return _transientCfg;
    }

    // Save name/value param in persistent config object.
    public void setPersistentParam(String name, String value)
    {
        // Stored as "<name>.<key>" in the shared file, where readConfig picks it up, and applied
        // to the live config at once. Requires getConfig() to have run first, since _config is
        // used directly.
        String prefix = _name + ".";

        _persistentCfg.setValue(prefix + name, value);
        _config.setValue(name, value);
    }

    // Save name/value param in transient config object.
    public void setTransientParam(String name, String value)
    {
        // Same as the persistent form, but in the transient file, which readConfig applies last.
        String prefix = _name + ".";

        _transientCfg.setValue(prefix + name, value);
        _config.setValue(name, value);
    }

    // Get the SMARTS configuration object.
    public static Parameters getSMARTSConfig()
    {
        return _smartsCfg;
    }

    // Get the hardware configuration object.
    public static Parameters getHardwareConfig()
    {
        return _hwCfg;
    }

    // Get the registration configuration object.
    public static Parameters getRegistrationConfig()
    {
        return _regCfg;
    }

    //
    // Implementation Section
    //

    private Parameters _config         = null;

    /**
     * Kept as fields so unsubscribe() removes exactly the instances given to subscribe.
     */
    private EventHandler _aboutHandler = new OnAbout();
    private EventHandler _broadcastHandler = new OnBroadcast();
    private EventHandler _disableHandler   = new OnDisable();
    private EventHandler _enableHandler    = new OnEnable();
    private EventHandler _initHandler      = new OnInit();
    private EventHandler _quitHandler      = new OnQuit();
    private EventHandler _replyHandler     = new OnReply();
    private EventHandler _setDebugMaskHandler = new OnSetDebugMask();
    private EventHandler _shutdownPendingHandler =
        new OnShutdownPending();
    private EventHandler _statusHandler    = new OnStatus();

    private EventHandler _subscriptionHandler =
        new OnIncomingSubscription();
    private EventHandler _reconfigurationHandler =
        new OnReconfiguration();

    // Cache the output and request subscribers.
    private EventSubscribers _outputSubscribers = null;
    private EventSubscribers _requestSubscribers = null;

    // Input plugin layout interface
    private PluginInterface _inputPluginInterface = null;

    // Output plugin layout interface
    private PluginInterface _outputPluginInterface = null;

    private String   _about = null;
    private String   _className = null;
    private String   _name = null;
    private String   _outputPubStr = null;
    private String   _requestPubStr = null;
    private String[] _subscriptions   = null;

    private boolean  _configChanged = false;
    private boolean  _enabled       = false;
    private boolean  _quit          = false;
    private boolean  _readyForShutdown = false;

    private int      _debugMask    = 0;
    private int      _error        = 0;

    private long     _nArrivals = 0;

    //
    // Event handler implementations
    //

    private class OnStatus implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            UserMsg.log(status());
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnStatus";
        }
    }

    private class OnAbout implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            EventMgr.Global.publish(
                new NamedEvent("ModuleAboutCompleted", null, about()));
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnAbout";
        }
    }

    private class OnBroadcast implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            Parameters params = (Parameters) evt.getData();
            onBroadcast(params);
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnBroadcast";
        }
    }

    private class OnReply implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            onReply((SMARTSData) evt.getData());
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnReply";
        }
    }

    private class OnIncomingSubscription implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            try {
                SMARTSData data = (SMARTSData) evt.getData();
                // Null data is logged, then still passed to onArrival; subclasses must accept null
                // here. It is not counted as an arrival.
                if (data == null) {
                    System.err.println("Null data for event: "
                        + evt.getName());
                    onArrival(evt.getName(), data);
                } else if (data.isRequest()) {
                    onRequest(evt.getName(), data);
                } else {
                    // call first arrival?
                    if (++_nArrivals == 1) {
                        onFirstArrival(evt.getName(), data);
                    }
                    // Same rule as the output side: no plugin, or SPS 0, passes the item through
                    // unchanged.
                    if (SMARTSModule.this._inputPluginInterface != null) {
                        if (data.getSPS() != 0) {
                            data = SMARTSModule.this._inputPluginInterface.process(data);
                        }
                    }
                    // The input plugin may drop an item by returning null; the item has already
                    // been counted.
                    if (data != null) {
                        onArrival(evt.getName(), data);
                    }
                }
            } catch (OutOfMemoryError e) {
                System.err.println("SMARTSModule: JVM OUT OF MEMORY!");
                // Out of memory ends the JVM with status 9; other throwables propagate to the
                // caller of handle.
                System.exit(9);
            }
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnIncomingSubscription";
        }
    }

    private class OnShutdownPending implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            // No callback once the module has quit.
            if (!_quit) {
                onShutdownPending();
            }
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnShutdownPending";
        }
    }

    private class OnReconfiguration implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            // No callback once the module has quit.
            if (!_quit) {
                onReconfiguration();
            }
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnReconfiguration";
        }
    }

    private class OnQuit implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            // Quit runs once. onQuit runs while subscriptions and cached subscribers are still in
            // place, so it can still publish output; both are cleared only afterwards.
            if (!_quit) {
                _quit = true;
                onQuit();
                unsubscribe();
                _outputSubscribers = null;
                _requestSubscribers = null;
                _nQuit++;
            }
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnQuit";
        }
    }

    private class OnDisable implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            setEnabled(false);
            onDisable();
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnDisable";
        }
    }

    private class OnEnable implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            setEnabled(true);
            onEnable();
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnEnable";
        }
    }

    private class OnSetDebugMask implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            // The event data must be an Integer; mask 0 is applied without a message.
            int mask = ((Integer) evt.getData()).intValue();
            if (mask != 0) {
                UserMsg.debug(SMARTSModule.this._name +
                    " Debug Mask = 0x" + Misc.toHex(mask, 8));
            }
            setDebugMask(mask);
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnSetDebugMask";
        }
    }

    private class OnInit implements EventHandler
    {
        public void handle(NamedEvent evt)
        {
            onInit();
        }

        public String getName()
        {
            return SMARTSModule.this.getName() + ".OnInit";
        }
    }

    /*
     * Finalize method.
     */
    protected void finalize() throws Throwable
    {
        if (isDebugMask(0x80000000)) {
            UserMsg.debug("Finalizing SMARTSModule " + _name);
        }
        // A quit module has already unsubscribed.
        if (!_quit) {
            unsubscribe();
        }
        _nFinalized++;
    }

    private void unsubscribe()
    {
        // Nothing is subscribed before create(), so there is nothing to remove.
        if (_name != null) {
            for (int i = 0; i < _subscriptions.length; i++) {
                EventMgr.Global.unsubscribe(_subscriptions[i],
                    _subscriptionHandler);
            }

            EventMgr.Global.unsubscribe(_name + "_Init", _initHandler);
            EventMgr.Global.unsubscribe(_name + "_SetDebugMask",
                _setDebugMaskHandler);
            EventMgr.Global.unsubscribe(_name + "_Enable", _enableHandler);
            EventMgr.Global.unsubscribe(_name + "_Disable", _disableHandler);
            EventMgr.Global.unsubscribe(_name + "_Reply", _replyHandler);
            EventMgr.Global.unsubscribe(_name + "_Status", _statusHandler);
            EventMgr.Global.unsubscribe(_name + "_Quit", _quitHandler);

            EventMgr.Global.unsubscribe(_className + "_Enable",
                _enableHandler);
            EventMgr.Global.unsubscribe(_className + "_Disable",
                _disableHandler);
            EventMgr.Global.unsubscribe(_className + "_Status",
                _statusHandler);

            EventMgr.Global.unsubscribe("Broadcast", _broadcastHandler);
            EventMgr.Global.unsubscribe("ModuleAbout", _aboutHandler);
            EventMgr.Global.unsubscribe("Init", _initHandler);
            EventMgr.Global.unsubscribe("ShutdownPending",
                _shutdownPendingHandler);
            EventMgr.Global.unsubscribe("ReconfigureRequest", 
                _reconfigurationHandler);
        }
    }

    /**
     * Get a status description of current module status.
     * <p>
     */
    private String status()
    {
        return toString();
    }

    protected synchronized void setEnabled(boolean flag)
    {
        _enabled = flag;
    }

    protected synchronized int getDebugMask()
    {
        return _debugMask;
    }

    protected synchronized void setDebugMask(int mask)
    {
        _debugMask = mask;
    }

    // Get #live digitized channels: configured channels less
    // offline channels.
    protected synchronized int getLiveChannels()
    {
        // Example: NChannels 8 and NOfflineChannels "2" give 6. Defaults are 1 and "0"; nothing
        // stops the result from dropping to zero or below.
        int nCh = RuntimeParams.getParams().getInt("NChannels", 1) -
            Misc.atoi(RuntimeParams.getParam("NOfflineChannels", "0"));
        return nCh;
    }

    /**
     * Get the module's category.
     * <p>
     */
    public abstract String getCategory();

    /**
     * Default: no registration needed.
     */
    public boolean requiresRegistration()
    {
        return false; // default
    }

    /**
     * Handle power cycle restore.
     */
    protected boolean handlePowerCycleRestore(DataInputStream dis) throws IOException
    {
        // default - do nothing
        return true;
    }

    /**
     * Handle power cycle save.
     */
    protected boolean handlePowerCycleSave(DataOutputStream dos) throws IOException
    {
        // default - do nothing
        return true;
    }
}
