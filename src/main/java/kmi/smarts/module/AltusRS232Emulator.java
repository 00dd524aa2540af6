package kmi.smarts.module;

import kmi.smarts.lib.AltusEmulatorBase;
import kmi.tools.DataConnection;
import kmi.tools.SimpleSerialPort;

/** The legacy recorder emulation on a serial port (settings PortName, BaudRate, PortParams). */
public class AltusRS232Emulator extends AltusEmulatorBase
{
  protected DataConnection createDataConnection()
  {
    return new SimpleSerialPort(getConfig().getValue("PortName", "/dev/ttyS0"), getConfig().getInt("BaudRate", 9600),
        getConfig().getValue("PortParams", "8N1N"), false, 0, 0);
  }
}
