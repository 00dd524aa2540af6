/*
 * Defines a fixed set of public string constants that name module categories; the class holds no
 * state and has no behavior of its own.
 */
package kmi.smarts.lib;

/**
 * The constants are plain Strings rather than an enum, so getCategory may return any string and
 * nothing restricts it to these values. about() writes the result after "Cat=", and
 * idSelfToRTParams appends it after a dot. For example, a module whose category is ANALYZER and
 * which passes a null childStr gets the runtime parameter key "System.Analyzer".
 */
public class SMARTSModuleCategory
{
    /**
     * Changing a value here changes every runtime parameter key and about() string built from it,
     * so match on the value rather than the field name.
     */
    public static final String ANALYZER            = "Analyzer";
    public static final String ARCHIVER            = "Archiver";
    public static final String BASE                = "Base";
    public static final String CHANNELEXTRACTOR    = "ChannelExtractor";
    public static final String TYPEEXTRACTOR       = "TypeExtractor";
    public static final String CONSOLE             = "Console";
    public static final String CUSTOM              = "Custom";
    public static final String DEBUG               = "Debug";
    public static final String DIGITIZER           = "Digitizer";
    public static final String FILTER              = "Filter";
    public static final String FORMATTER           = "Formatter";
    public static final String GUI                 = "GUI";
    public static final String MIRROR              = "Mirror";
    public static final String NOTIFIER            = "Notifier";
    public static final String INTERCONNECT        = "Interconnect";
    public static final String OASISINTEGRATOR     = "OASISIntegrator";
    public static final String OASISDRIFT          = "OASISDrift";
    public static final String OASISDRIFTTRIGGER   = "OASISDriftTrigger";
    public static final String OASISDATABRIDGE     = "OASISDataBridge";
    public static final String OASISALARM          = "OASISAlarm";
    public static final String OASISSTATISTICS     = "OASISStatistics";
    public static final String POCCLIENT           = "POCClient";
    public static final String POCSERVER           = "POCServer";
    public static final String MONITOR             = "Monitor";
    public static final String RECORDER            = "Recorder";
    public static final String STATISTICS          = "Statistics";
    public static final String TELEMETRY           = "Telemetry";
    public static final String TEST                = "Test";
    public static final String TESTDATASOURCE      = "TestDataSource";
    public static final String TIMER               = "Timer";
    public static final String TRIGGER             = "Trigger";
    public static final String TRIGGERFILTER       = "TriggerFilter";
    public static final String VOTER               = "Voter";
}
