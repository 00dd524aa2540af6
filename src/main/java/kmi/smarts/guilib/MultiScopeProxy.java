/*
 * Owns one MultiScopeFrame per station and feeds it sample blocks by channel. create records the
 * channel settings, replaces a frame the user has closed and adds a panel for the channel.
 * addSamples passes each block through a per-channel TimeLimitedSDSorter and appends the blocks it
 * releases, inserting a blank gap marker when start times jump. destroy clears the frame and the
 * sorter table, so channel history restarts with the next frame.
 */
package kmi.smarts.guilib;

import java.util.Hashtable;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.TimeLimitedSDSorter;
import kmi.tools.Parameters;

public class MultiScopeProxy {
	
  private String _stationId = null;
  private String _chanId = null;
  private String _longChName = null;
  private MultiScopeFrame _mscope = null;
  private int _meanRemoval = -1;
  private boolean _realTimeFFT = false;
  private boolean _negative = false;
  private int _minBitLevel = 15;
  private double _cpv = 1.0;
  private double _sns = 1.25;
  private String _diagnostics = "";
  private Hashtable _sorters = null;
  // Blank samples inserted into the display where data is missing
  private final static int[] _gapMarker = new int[100];
  
  public synchronized void create(String stationId, String longChName, String chanId, int meanRemoval, boolean realTimeFFT, boolean negative, int minBitLevel, double cpv, double sns, String diagnostics, Parameters parameters) {

    _stationId = stationId;
    _chanId = chanId;
    _longChName = longChName;
    _meanRemoval = meanRemoval;
    _realTimeFFT = realTimeFFT;
    _negative = negative;
    _minBitLevel = minBitLevel;
    _cpv = cpv;
    _sns = sns;
    _diagnostics = diagnostics;

    if (isCreated() && _mscope.isClosed()) { 
      destroy();
    }

    // The result of createFrame is checked again below, so the panel is added only when a frame
    // exists.
    if (!isCreated()) {
        _mscope = MultiScopeApp.createFrame("MScope " + _stationId);
    }

    if (isCreated()) {
      _mscope.createPanel(_longChName, _chanId, false, _realTimeFFT, _negative, _minBitLevel, _cpv, _sns, _diagnostics, parameters);
      _mscope.setMeanRemoval(_chanId, _meanRemoval);
    }
  }

  public synchronized void destroy() { 
    if (isCreated()) {
      _mscope.close();
      _mscope = null;
      _sorters = null;
    }
  }
  
  public void addSamples(String channel, SMARTSData data) {

    // This unlocked check is only a fast exit; the state is tested again under the lock.
    if (!isCreated()) {
      return;
    }

    synchronized(this) {
      if (isCreated() && _mscope.isClosed()) {
	destroy();
      }
      if (isCreated()) {
        if (_sorters == null) {
	    _sorters = new Hashtable();
	}
	if (!_sorters.containsKey(channel)) {
	    // Each channel gets its own sorter, created with queue capacity 8.
	    _sorters.put(channel, new channelDetails(8));
        }
        channelDetails chanDetails = (channelDetails)_sorters.get(channel);
        chanDetails._sorter.put(data);
        // At most 10 ordered blocks are drained per call, and the loop stops early once the sorter
        // returns null.
        for (int i = 0; i < 10; i++) {
	  SMARTSData orderedData = chanDetails._sorter.get();
	  if (orderedData == null) {
	      break;
	  } 
	  // A last start time of 0 marks the channel's first block. Otherwise a block is continuous
	  // when it starts at most 1010 after the previous one: 5000 then 6000 differ by 1000 and are
	  // appended directly, while 5000 then 7500 differ by 1500 and take the else branch.
	  if ((chanDetails._lastStartTime == 0) || ((orderedData.getStartTime() - chanDetails._lastStartTime) <= 1010)) {
	    chanDetails._lastStartTime = orderedData.getStartTime();
	    _mscope.addSamples(channel, orderedData.getSamples());
	    _mscope.setSPS(channel, orderedData.getSPS());
	    _mscope.render(channel);
	  } else {
	    System.err.println("MultiScopeProxy gap detected: " + (orderedData.getStartTime() - chanDetails._lastStartTime));
	    chanDetails._lastStartTime = orderedData.getStartTime();
	    // The marker goes in before the new samples, so the display shows a break at the jump.
	    _mscope.addSamples(channel, _gapMarker);
	    _mscope.addSamples(channel, orderedData.getSamples());
	    _mscope.setSPS(channel, orderedData.getSPS());
	    _mscope.render(channel);
	  }
        }
      }
    }
  }
  
  public boolean isCreated() {
    return (_mscope != null);
  }

  public synchronized boolean isClosed(String channel) {
    if (_mscope != null) {
	return _mscope.isClosed(channel);
    } 
    
    // With no frame, every channel is reported closed.
    return true;
  }

  public String getChanId() {
    return _chanId;
  }

  private class channelDetails {
      public long _lastStartTime = 0l;
      public TimeLimitedSDSorter _sorter;

      public channelDetails(int queueCapacity) {
	  _sorter = new TimeLimitedSDSorter(queueCapacity);
      }
  }
}
