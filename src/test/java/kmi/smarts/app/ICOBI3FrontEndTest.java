/*
 * Runs two runtimes, each with an ICOBI3FrontEnd talking to its own RockDSP: one asks for 200 sps
 * on two virtual channels, the other for 250 on one. The first must archive channel 2 at 200 sps,
 * send the BF0 sps command, log its version and write disallowed.cfg without itself. The second
 * must log the refusal.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ICOBI3FrontEnd on the DSP board stand-in: at 200 sps, and refusing 250. */
class ICOBI3FrontEndTest
{
  @TempDir
  Path tmp;

  @Test
  void startsAsICOBI3AndRefusesRatesOutside100To200() throws Exception
  {
    // Try-with-resources closes the DSPs first and then the runs, in reverse order.
    try (SMARTSRun ok = new SMARTSRun(tmp.resolve("ok")); SMARTSRun bad = new SMARTSRun(tmp.resolve("bad"));
         RockDSP okDsp = new RockDSP(ok); RockDSP badDsp = new RockDSP(bad))
    {
      for (SMARTSRun r : new SMARTSRun[] {ok, bad})
        r.cfg("layout.cfg", "Type=ICOBI3FrontEnd", "Name=FE", "SubscribesTo=none", "",
            "Type=TextSampleArchiver", "Name=Text", "SubscribesTo=FE_Output")
            .cfg("modules/Text.cfg", "OutputDir=./", "ForcedFlush=true");
      okDsp.frontEnd("FE", "VCh1=Ch1,200", "VCh2=Ch2,200");
      badDsp.frontEnd("FE", "VCh1=Ch1,250");
      ok.start();
      bad.start();
      // The text archive's block header for Sta1 channel 2 at 200 sps proves data is flowing.
      ok.waitFor("channel 2 at 200 sps", 90, () -> ok.read("Text_Output.txt").contains("#TSA|Sta1|2|200|"));
      assertTrue(okDsp.commands.contains("BF0 sps,2,0,200,1,200"));
      assertTrue(ok.read("SMARTSLog.txt").contains("ICOBI3FrontEnd v1.0.0"));
      // It disables the modules of its own list, which leaves its own front end allowed.
      String disallowed = ok.read("disallowed.cfg");
      assertTrue(disallowed.contains("# Disabled on the ICOBI3"));
      assertFalse(disallowed.contains("ICOBI3FrontEnd"));
      assertFalse(ok.out().contains("Invalid sample rates"));
      bad.waitFor("the refusal", 30, () -> bad.out().contains("Invalid sample rates selected (250:250) - Must be 100-200 only"));
      ok.stop();
      bad.stop();
    }
  }
}
