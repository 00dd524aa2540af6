package kmi.smarts.module;

/** The CGS variant of the legacy recorder emulation on a serial port. */
public class CGSAltusRS232Emulator extends AltusRS232Emulator
{
  public boolean isCGSUnit()
  {
    return true;
  }
}
