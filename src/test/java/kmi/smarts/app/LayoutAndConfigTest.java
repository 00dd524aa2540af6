/*
 * Checks layout parsing and config precedence in one runtime. GenA, GenB and GenC are 1 Hz sine
 * generators with Peak=100 in their module cfgs. persistent.cfg sets GenB and GenC to 200, and
 * transient.cfg sets GenC to 300. Each generator goes to its own TextSampleArchiver, and each test
 * reads the peak of the first archived block. After a block without Type, the layout declares
 * ArchLate, whose missing output shows that parsing stopped there.
 */
package kmi.smarts.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Layout parsing and config layering through one run: three sine generators with Peak set in
 * their module cfg, overridden in persistent.cfg, and again in transient.cfg, each archived
 * directly; the layout goes on after a block without Type.
 */
class LayoutAndConfigTest
{
  @TempDir
  static Path tmp;

  static SMARTSRun run;

  @BeforeAll
  static void startRuntime() throws Exception
  {
    // Blocks are separated by empty strings, and the first line is a # comment.
    run = new SMARTSRun(tmp).cfg("layout.cfg",
        "# generators archived directly",
        "Type=SampleGenerator", "Name=GenA", "SubscribesTo=GenA_Enable", "",
        "Type=SampleGenerator", "Name=GenB", "SubscribesTo=GenB_Enable", "",
        "Type=SampleGenerator", "Name=GenC", "SubscribesTo=GenC_Enable", "",
        "Type=TextSampleArchiver", "Name=ArchA", "SubscribesTo=GenA_Output", "",
        "Type=TextSampleArchiver", "Name=ArchB", "SubscribesTo=GenB_Output", "",
        "Type=TextSampleArchiver", "Name=ArchC", "SubscribesTo=GenC_Output", "",
        "Name=NoType", "SubscribesTo=GenA_Output", "",
        "Type=TextSampleArchiver", "Name=ArchLate", "SubscribesTo=GenA_Output");
    for (String name : new String[] {"A", "B", "C"})
    {
      run.cfg("modules/Gen" + name + ".cfg", "ChannelNumber=1", "DigitizerId=dig1", "FreqHz=1", "Peak=100");
      run.cfg("modules/Arch" + name + ".cfg", "OutputDir=./", "ForcedFlush=true");
    }
    run.cfg("modules/ArchLate.cfg", "OutputDir=./", "ForcedFlush=true");
    // GenBX shares GenB's prefix, yet GenB's peak must stay 200, so the key does not reach GenB.
    run.cfg("persistent.cfg", "GenB.Peak=200", "GenC.Peak=200", "GenBX.Peak=999");
    run.cfg("transient.cfg", "GenC.Peak=300");
    run.start();
    // More than 200 lines per archive means over two seconds of a 1 Hz sine, so a crest has been
    // archived.
    run.waitFor("two seconds of each generator", 30,
        () -> run.read("ArchC_Output.txt").split("\n").length > 200
            && run.read("ArchB_Output.txt").split("\n").length > 200
            && run.read("ArchA_Output.txt").split("\n").length > 200);
  }

  @AfterAll
  static void stopRuntime()
  {
    run.close();
  }

  private static int peak(String archiver) throws Exception
  {
    // Takes only the first archived block's samples, whose maximum is the configured Peak.
    List<Integer> samples = SMARTSRun.tsaBlocks(run.dir.resolve(archiver + "_Output.txt")).values().iterator().next();
    return samples.stream().mapToInt(Integer::intValue).max().getAsInt();
  }

  @Test
  void moduleCfgSetsTheModulesValue() throws Exception
  {
    assertEquals(100, peak("ArchA"));
  }

  @Test
  void persistentCfgOverridesTheModuleCfg() throws Exception
  {
    assertEquals(200, peak("ArchB"));
  }

  @Test
  void transientCfgOverridesThePersistentCfg() throws Exception
  {
    assertEquals(300, peak("ArchC"));
  }

  @Test
  void blockWithoutTypeEndsTheLayout() throws Exception
  {
    // ArchLate comes after the block without Type, so it must not have written any file.
    assertTrue(run.files("ArchLate*").isEmpty());
  }
}
