package kmi.smarts.app;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.StatusPkt_0;
import kmi.smarts.lib.UserMsgRouter;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.TCPServer;
import kmi.tools.TCPServiceProvider;

/**
 * The unit side of the unit monitor's status request: on TCP port StatusPort of smarts.cfg
 * (default 9007) it answers each StatusPkt_0 request with the unit's status and its run and error
 * log tails, echoing the request's time.
 */
class StatusService implements TCPServiceProvider
{
   static void start()
   {
      Thread t = new Thread(new TCPServer(new StatusService(),
            RuntimeParams.getParams().getInt("StatusPort", 9007)), "StatusService");
      t.setDaemon(true);
      t.start();
   }

   public void provideService(SimpleSocket sock)
   {
      try
      {
         sock.getSocket().setSoTimeout(2000);
         StatusPkt_0 pkt = new StatusPkt_0();
         new DataInputStream(sock.getInputStream()).readFully(pkt.getBuf());
         if (pkt.testMagic() && pkt.getType() == 0)
         {
            long echo = pkt.getEcho();
            pkt.clear();
            pkt.setEcho(echo);
            Parameters p = RuntimeParams.getParams();
            File dataDir = new File(p.getValue("DataDir", "./"));
            long total = dataDir.getTotalSpace();
            // status code 0: the unit answers and runs; the monitor judges the counts. A unit
            // without a battery gauge reports its power as full.
            pkt.setStatus(System.currentTimeMillis(), RuntimeParams.getSystemStartTime(),
                  p.getInt("ErrorCount", 0), p.getInt("WarningCount", 0), p.getInt("LogCount", 0),
                  SMARTSModule.getPersistentConfig().getInt("EventCount", 0), 0,
                  SMARTSModule.getPersistentConfig().getInt("NStartups", 0),
                  total > 0 ? (int) (dataDir.getUsableSpace() * 100 / total) : 0xFF, 100,
                  p.getValue("SMARTSId", "Unk"));
            pkt.setRunLogTail(UserMsgRouter.getRunLogTail());
            pkt.setErrorLogTail(UserMsgRouter.getErrorLogTail());
            sock.getOutputStream().write(pkt.getBuf());
         }
      }
      catch (IOException e)
      {
         // a request cut short gets no answer; the monitor counts it as lost
      }
      finally
      {
         sock.disconnect();
      }
   }
}
