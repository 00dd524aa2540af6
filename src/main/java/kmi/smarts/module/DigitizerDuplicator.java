package kmi.smarts.module;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleCategory;

/**
 * One digitizer of a ring buffer extraction (the layout OASISDataExtractDlg writes). The replay
 * front end rb0 carries the channels of all the digitizers one after the other; this module, named
 * as the digitizer's own front end was, takes rb0's channels ChannelOffset+1 to
 * ChannelOffset+NDigitizerChannels and publishes them as channels 1 to NDigitizerChannels of
 * digitizer NewName, so the modules downstream of that front end get their data unchanged.
 */
public class DigitizerDuplicator extends SMARTSModule
{
    private int _channelOffset = 0;
    private int _nChannels = 0;
    private String _newName = null;

    protected void onCreate() throws SMARTSException
    {
        _channelOffset = getConfig().getInt("ChannelOffset", 0);
        _nChannels = getConfig().getInt("NDigitizerChannels", 0);
        _newName = getConfig().getValue("NewName");
        setReadyForShutdown();
    }

    protected void onArrival(String name, SMARTSData data)
    {
        int ch = data.getChNumber() - _channelOffset;

        if (ch < 1 || ch > _nChannels)
            return;
        // rb0's item goes on to the other digitizers' duplicators too, so this one is a copy.
        SMARTSData copy = (SMARTSData) data.clone();
        copy.setDigitizerId(_newName);
        copy.setChNumber(ch);
        publishOutput(copy);
    }

    public String getCategory()
    {
        return SMARTSModuleCategory.DIGITIZER;
    }
}
