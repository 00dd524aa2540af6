/*
 * Buffers consecutive one-second frames from a channel, merges them into one frame, and encodes
 * the merged samples as a GENC packet, or as GEN when the rate is one sample per second or lower.
 * init sets the latency limits. When the discovery check returns true, process refreshes the
 * calibration and the per-channel limit. It then either queues the frame and returns null, or
 * flushes the queue. _dataVector carries pending frames between calls, so process must see a
 * channel's frames in order.
 */
package kmi.smarts.plugin;

import java.util.Vector;

import kmi.smarts.lib.ChIdDiscovery;
import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GenPacket;
import kmi.tools.GencPacket;
import kmi.tools.Parameters;

public class GencFormatter extends PluginBase
{
  private float _calib = 0.0f;
  private float _calper = 0.0f;
  private String _segType = null;
  private String _uniqId = null;

  private ChIdDiscovery _chDiscovery = new ChIdDiscovery();

  private int _sohLatency = 0;
  private int _dataLatency = 0;
  private int _maxLatency = 0;

  private Vector _dataVector = new Vector();

  public void init(Parameters pfSmartsParams, Parameters pfPluginParams)
      throws Exception
  {
    // Both latencies stay 0 unless PFSTStyle is Antelope, compared case-insensitively; a limit of
    // 0 sends every frame straight through.
    if(pfPluginParams.getValue("PFSTStyle", "OASIS").equalsIgnoreCase("Antelope") == true)
    {
      _sohLatency = pfPluginParams.getInt("ORBSOHLatency", 0);
      _dataLatency = pfPluginParams.getInt("ORBDataLatency", 0);
    }
  }

  public SMARTSData process(SMARTSData frame)
  {
    // Set Calib, Calper, SegType
    if (_chDiscovery.discoveryCheck(frame) == true)
    {
      Parameters hcPf = SMARTSModule.getHardwareConfig();
      _calib = hcPf.getFloat(_chDiscovery.getUniqId()+ ".Calib", 0.0f);
      _calper= hcPf.getFloat(_chDiscovery.getUniqId() + ".Calper", -1.0f);
      _segType = hcPf.getValue(_chDiscovery.getUniqId() + ".SegType", "-");
      _uniqId = _chDiscovery.getUniqId();

      // Channels flagged .SOH in the runtime parameters use the SOH latency, and all others use
      // the data latency.
      if(RuntimeParams.getParams().getBoolean(_uniqId + ".SOH", false) == true)
      {
        _maxLatency = _sohLatency;
      }
      else
      {
        _maxLatency = _dataLatency;
      }
    }

    // bundle consecutive one-second frames, up to _maxLatency of them
    int[] data = null;
    if(_dataVector.size() > 0)
    {
      SMARTSData frameTm = (SMARTSData)_dataVector.get(_dataVector.size() - 1);
      // A frame joins the queue only if it and the last queued frame each hold exactly one second
      // of samples at the same rate, its nominal start is exactly 1000 after that frame's, and
      // fewer than _maxLatency frames are queued. With a limit of 3, frames at 0, 1000 and 2000
      // are queued, and the frame at 3000 flushes all three.
      if(frame.getSPS() == frame.getNSamples() &&
         frameTm.getSPS() == frame.getSPS() &&
         frameTm.getSPS() == frameTm.getNSamples() &&
         (frameTm.getNominalStartTime() + 1000) == frame.getNominalStartTime() &&
         _dataVector.size() < _maxLatency)
      {
        //same digitizer, continuous data
        _dataVector.add(frame);
        // With frame and data both null, this call encodes nothing and returns null.
        frame = null;
      }
      else
      {
        //flush _dataVector
        //generate bundled data
        int sum = 0;
        for(int i = 0; i < _dataVector.size(); i++)
        {
          SMARTSData tempFrame = (SMARTSData)_dataVector.get(i);
          sum += tempFrame.getNSamples();
        }

        // Holds the queued frames' samples back to back in queue order, sized from the total
        // counted above.
        int[] downSampledData = new int[sum];
        int count = 0;
        for(int i = 0; i < _dataVector.size(); i++)
        {
          SMARTSData tempFrame = (SMARTSData)_dataVector.get(i);
          int[] tempData = tempFrame.getSamples();
          for(int j = 0; j < tempFrame.getNSamples(); j++)
          {
            downSampledData[count++] = tempData[j];
          }
        }

        SMARTSData downSampleFrame = (SMARTSData)_dataVector.get(0);
        // The merged frame takes its start time, rate, channel and digitizer from the first queued
        // frame.
        SMARTSData rtnFrame = new SMARTSData(downSampledData, downSampleFrame.getStartTime(),
          downSampleFrame.getSPS(), downSampleFrame.getChNumber(), downSampleFrame.getDigitizerId());
        _dataVector = new Vector();
        // The frame that broke the run starts the next bundle, so a flush emits earlier frames,
        // never the current one.
        _dataVector.add(frame);
        
        frame = rtnFrame;
        data = frame.getSamples();
      }
    }
    else
    {
      // With a limit of 0 or 1 and an empty queue, the frame is encoded directly without
      // buffering.
      if(_maxLatency > 1)
      {
        _dataVector.add(frame);
        frame = null;
      }
      else
      {
        data = frame.getSamples();
      }
    }

    if (data != null)
    {
      // Rates above one sample per second get GENC, and lower rates get GEN.
      if(frame.getSPS() > 1)
      {
        GencPacket genc = new GencPacket(frame.getSPS(), _calib, _calper, _segType);
        genc.makePacket(data, frame.getNSamples());
        frame.setBinaryData("Samples", genc.getPacket());
        frame.getParams().setValue("BinaryDataFormat", "GENC");
      }
      else
      {
        GenPacket gen = new GenPacket(frame.getSPS(), _calib, _calper, _segType);
        gen.makePacket(data, frame.getNSamples());
        frame.setBinaryData("Samples", gen.getPacket());
        frame.getParams().setValue("BinaryDataFormat", "GEN");
      }
    }

    return frame;
  }
}
