package kmi.smarts.module;

import java.net.ServerSocket;
import java.io.IOException;

import kmi.smarts.lib.AltusEmulatorBase;
import kmi.tools.DataConnection;
import kmi.tools.SimpleSocket;

/** The legacy recorder emulation on a TCP port (setting TCPPort, default 5000): one caller at a time. */
public class AltusTCPEmulator extends AltusEmulatorBase
{
  protected DataConnection createDataConnection() throws IOException
  {
    return new SimpleSocket(new ServerSocket(getConfig().getInt("TCPPort", 5000)));
  }
}
