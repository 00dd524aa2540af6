/*
 * Builds an ICOBI3 front end feeding a DataIntegrator that feeds BenchNoise, with RockDSP
 * capturing the commands sent to the board. It waits for the final input command, then checks that
 * the stacking and input commands came in the expected order and that BenchNoise reported
 * completion.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BenchNoise: once DataIntegrator has published its pre-event buffer, its
 * broadcasts reach the board of an ICOBI3 front end as stacking and input commands.
 */
class BenchNoiseTest
{
  @TempDir
  Path tmp;

  @Test
  void afterThePreEventBufferItSendsItsSequence() throws Exception
  {
    try (SMARTSRun run = new SMARTSRun(tmp); RockDSP dsp = new RockDSP(run))
    {
      run.cfg("layout.cfg", "Type=ICOBI3FrontEnd", "Name=FE", "SubscribesTo=none", "",
          "Type=DataIntegrator", "Name=DI", "SubscribesTo=FE_Output", "",
          "Type=BenchNoise", "Name=Noise", "SubscribesTo=DI_Output")
          .cfg("modules/DI.cfg", "MinLatencySec=1")
          .cfg("modules/Noise.cfg", "Startup=0", "Settle=0", "UserStat=0", "Data1=1", "Data2=1", "Data3=1");
      dsp.frontEnd("FE", "NDigitizerChannels=1", "VCh1=Ch1,100");
      run.start();
      // BF0 pex,N is the last command expected, so its arrival ends the wait; the limit is 120 s.
      run.waitFor("the inputs reconnected", 120, () -> dsp.commands.contains("BF0 pex,N"));
      // The filter drops the front end's other commands so that only BenchNoise's stk and pex
      // sequence is compared.
      assertEquals(List.of("BF0 stk,1", "BF0 pex,S", "BF0 stk,2", "BF0 stk,3", "BF0 stk,1", "BF0 pex,N"),
          dsp.commands.stream().filter(s -> s.matches("BF0 (stk|pex),.*")).toList());
      assertTrue(run.out().contains("BenchNoise: Noise test complete"));
      run.stop();
    }
  }
}
