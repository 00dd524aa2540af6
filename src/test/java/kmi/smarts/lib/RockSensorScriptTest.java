/*
 * Checks that the sensor script compiler reads the .csq file named by a path given without its
 * extension. Each section closed by END compiles into its commands joined by commas. A section
 * stays null when it holds an error or is never ended, and each error is counted and can be read
 * back. Every test writes its script into its own JUnit temporary directory.
 */
package kmi.smarts.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sensor script compiler: sections, equates, scaling and the errors that reject a section. */
class RockSensorScriptTest
{
    @Test
    void compilesEndedSectionsAndRejectsFaultyOnes(@TempDir Path dir) throws Exception
    {
        // The script has a good INIT section that uses the equate lvl, a CAL1 whose DAC value must
        // be rejected, and a SCALED CAL2. LOCK has no END before the next label, and UNLOCK has an
        // EQU inside it.
        Files.writeString(dir.resolve("grp1.csq"), String.join("\n",
            "; sensor group 1", "EQU lvl 100",
            ":INIT", "DAC $lvl$", "SCSET 1 3", "RLYCLR 1", "END",
            ":CAL1", "DAC 40000", "END",
            ":CAL2", "SCALED", "DAC 20000", "END",
            ":LOCK", "SCSET 2",
            ":UNLOCK", "EQU x 1", "END", ""));
        RockSensorScript s = new RockSensorScript(dir.resolve("grp1").toString(), 2.0, 0, 0);
        // Each command gives one entry in file order, and $lvl$ is replaced by the equate's value
        // before DAC is compiled.
        assertEquals("psc 30 8064,psc 1d 05,psc 16 0e", s.script(RockSensorScript.SECTION_INIT));
        assertNull(s.script(RockSensorScript.SECTION_CAL1));
        assertEquals("psc 30 ffff", s.script(RockSensorScript.SECTION_CAL2));
        // LOCK is dropped because :UNLOCK starts before its END, UNLOCK because of the EQU inside
        // it, and STEP is not in the file at all.
        assertNull(s.script(RockSensorScript.SECTION_LOCK));
        assertNull(s.script(RockSensorScript.SECTION_UNLOCK));
        assertNull(s.script(RockSensorScript.SECTION_STEP));
        // Errors keep the order in which their lines were read: CAL1, then LOCK, then UNLOCK.
        assertEquals(3, s.errors());
        assertTrue(s.error(0).contains("DAC argument 40000"));
        assertTrue(s.error(1).contains("LOCK was not ended"));
        assertTrue(s.error(2).contains("can't be in a section"));
        // A path with no script file still builds a compiler, which reports errors instead of
        // throwing.
        assertNotEquals(0, new RockSensorScript(dir.resolve("none").toString(), 1, 0, 1).errors());
    }

    @Test
    void takesIndentedCommandsAndLowerCaseEquatesOnlyOutsideSections(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("grp2.csq"), String.join("\n",
            "equ lvl 100", ":INIT", "  DAC $lvl$", "\tSCSET 1 3", "END",
            ":CAL1", "SWP_FRQ 0.0001", "END", ":STEP", "equ x 1", "END", ""));
        RockSensorScript s = new RockSensorScript(dir.resolve("grp2").toString(), 2.0, 0, 0);
        // Leading spaces and tabs are skipped and a lower-case equ works outside sections, so INIT
        // compiles as in the first test.
        assertEquals("psc 30 8064,psc 1d 05", s.script(RockSensorScript.SECTION_INIT));
        assertNotNull(s.script(RockSensorScript.SECTION_CAL1));
        assertNull(s.script(RockSensorScript.SECTION_STEP));
        // The single error is the equ inside STEP.
        assertEquals(1, s.errors());
    }

    @Test
    void pebbleSectionsStartWithTheCallersAttenuation(@TempDir Path dir) throws Exception
    {
        Files.writeString(dir.resolve("peb.csq"), String.join("\n",
            ":CAL1", "GO", "END", ":CAL2", "ATTEN 1", "GO", "END", ""));
        PebbleSensorScript s = new PebbleSensorScript(dir.resolve("peb").toString(), 1.0, 3, 0);
        // CAL1 has no ATTEN line, so its value comes from the constructor's third argument, while
        // ATTEN 1 in CAL2 gives a different value.
        assertEquals("cgo 2 0.125 1.0 60", s.script(PebbleSensorScript.SECTION_CAL1));
        assertEquals("cgo 2 0.5 1.0 60", s.script(PebbleSensorScript.SECTION_CAL2));
    }
}
