/*
 * Encodes each frame's integer samples as a GEN packet, attaches it to the frame as binary data
 * named Samples, and sets BinaryDataFormat to GEN. Calibration values are read from the hardware
 * configuration only when the channel discovery check on a frame returns true. They are kept in
 * fields and reused for later frames until the check passes again.
 */
package kmi.smarts.plugin;

import kmi.smarts.lib.ChIdDiscovery;
import kmi.smarts.lib.PluginBase;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GenPacket;
import kmi.tools.Parameters;

public class GenFormatter extends PluginBase
{
  private float _calib = 0.0f;
  private float _calper = 0.0f;
  private String _segType = null;

  private ChIdDiscovery _chDiscovery = new ChIdDiscovery();

  public void init(Parameters pfSmartsParams, Parameters pfPluginParams)
      throws Exception
  {
  }

  public SMARTSData process(SMARTSData frame)
  {
    // Set Calib, Calper, SegType
    if (_chDiscovery.discoveryCheck(frame) == true)
    {
      Parameters hcPf = SMARTSModule.getHardwareConfig();
      _calib = hcPf.getFloat(_chDiscovery.getUniqId()+ ".Calib", 0.0f);
      // Missing keys fall back to Calib 0.0, Calper -1.0 and SegType "-".
      _calper= hcPf.getFloat(_chDiscovery.getUniqId() + ".Calper", -1.0f);
      _segType = hcPf.getValue(_chDiscovery.getUniqId() + ".SegType", "-");
    }

    int[] data = frame.getSamples();
    if (data != null)
    {
      GenPacket gen = new GenPacket(frame.getSPS(), _calib, _calper, _segType);
      gen.makePacket(data, frame.getNSamples());
      frame.setBinaryData("Samples", gen.getPacket());
      frame.getParams().setValue("BinaryDataFormat", "GEN");
    }

    return frame;
  }
}
