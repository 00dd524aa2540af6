/*
 * Configures the front end for iCOBI3 units on top of the Etna2 front end. The constructor sets
 * the expected unit type, the name, the version and a default of four channels. onCreate runs the
 * parent setup first and then applies its own steps: it turns off _llMode, checks the sample-rate
 * range, sets the iCOBI3 runtime flag and passes disableList to purgeModulesICantUse.
 */
package kmi.smarts.module;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class ICOBI3FrontEnd extends Etna2FrontEnd {
  public ICOBI3FrontEnd() {
    _expectedUnitType = "iCOBI3";
    _frontEndName = "ICOBI3FrontEnd";
    _frontEndVersion = "1.0.0";
    _defaultMaxChan = 4;
  }

  /**
   * Module names passed to purgeModulesICantUse under the tag "ICOBI3". Some entries carry an "x "
   * prefix and others do not, and both kinds are passed exactly as written.
   */
  String disableList[]={

     "x TwitterMsgSender",
     "x FileForwarder",
     "x SampleGenerator",
     "x HTTPServ",
     "x HTTPConfig",
     "x DFSTelemetry",
     "x SVDRTelemetry",
     "x AltusTCPFrontEnd",
     "x AltusRS232FrontEnd",
     "x Q330FrontEnd",
     "x PebbleFrontEnd",
     "x RockFrontEnd",
     "x Rock2FrontEnd",
     "x TSASMAFrontEnd",
     "x MZD24FrontEnd",
     "x RBFrontEnd",
     "x PseudoSampleGenerator",
     "x F200FrontEnd",
     "x DFSFrontEnd",
     "x DFSTCPFrontEnd",
     "x DigitizerDuplicator",

     "x RECMIDSRelays",
     "x OASISDataBridge",
     "x OASISIntegrator",
     "x OASISSimpleDrift",
     "x OASISDriftTrigger",
     "x OASISAlarms",
     "x OASISStatistics",
     "x OASIS",
     "x F200Archiver",

     "x Q330Test",
     "x SOH",
     "x PGASOH",
     "x InfoDisplay",

     "x NMSQueueMonitor",
     "x TempController",
     "x TestSequencer",
     "x ToneDACStepper",
     "x ModBus",

     "AlphaNumericPager",
     "EMailMsgSender",
     "SMSMessageSender",
     "EMailFileSender",
     "FTPSender",
     "SCPSender",
     "PPPDialer",
     "AltusRS232Emulator",
     "AltusTCPEmulator",
     "CGSAltusRS232Emulator",
     "CGSAltusTCPEmulator",
     "SimpleTCPTelemetry",

     "LPSROFilter",
     "LPWWSSFilter",
     "GS21Filter",
     "SPWWSSFilter",
     "FIRAFilter",
     "DIYFIRFilter",
     "ButterworthFilter",
     "DIYIIRFilter",
     "VelocityIIRFilter",
     "DisplacementIIRFilter",
     "PostIntegrationIIRFilter",
     "DIYSimpleIIRFilter",
     "DIYIIRTRGFilter",
     "CGSVoter",
     "ContinuousRecorder",
     "JMASummary",
     "SOHFileGenerator",
     
     "MiniSeedArchiver",
     "SACArchiver",
     "COSMOSArchiver",
     "MSMArchiver",
     "MatLabL5Archiver",
     "MatLabArchiver",
     "SEISANArchiver",
     "MultiChTextSampleArchiver",
     "SUDSArchiver",
     "BCSIMSArchiver",
     "SEISLOGArchiver",
     "TextSampleArchiver",
     "SLinkMirror",

     "TriaxAlarm",
     "VIM",
     "EventAlarmClock",     
  };
  public void onCreate() throws SMARTSException {
    // The parent setup runs before the assignment below, so the false set here wins over any
    // _llMode value the parent leaves.
    super.onCreate();
    _llMode = false;
    // Only a range lying wholly inside 100 to 200 passes; for example 50:200 or 100:250 is
    // rejected. The error does not stop startup at once.
    if (_lowestSPS < 100 || _highestSPS > 200) {
      UserMsg.error("Invalid sample rates selected (" + _lowestSPS + 
	                ":" + _highestSPS + ") - Must be 100-200 only");
      // A background thread sleeps 1800000 ms (30 minutes) and then shuts down the whole module
      // factory, so a rejected rate setting keeps running for that long only.
      new Thread(new Runnable() {
  		    public void run () {
  		      Misc.sleep(1800000L);
  		      SMARTSModuleFactory.shutdown();
  		    }
	    }).start();
    }
    RuntimeParams.getParams().setValue("iCOBI3", "true");
    
    purgeModulesICantUse(disableList, "ICOBI3");
  }


}
