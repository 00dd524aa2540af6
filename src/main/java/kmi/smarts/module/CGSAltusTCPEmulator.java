package kmi.smarts.module;

/** The CGS variant of the legacy recorder emulation on a TCP port. */
public class CGSAltusTCPEmulator extends AltusTCPEmulator
{
  public boolean isCGSUnit()
  {
    return true;
  }
}
