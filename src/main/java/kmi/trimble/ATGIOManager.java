package kmi.trimble;

import java.io.IOException;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Runs as its own thread. It configures the receiver, then reads packets, keeps the latest
 * verified time packet for getNextPPSTime and queues most other packets.
 */
public class ATGIOManager extends TSIPIOManager {
   /**
    * Number of verified time packets counted between pushes of the latest time packet and the
    * periodic requests.
    */
   static final int REPORT_RATE_SECS = 10;
   private int _timeRxCount = 0;
   private boolean _ppsTimePending = false;
	/**
	 * Guards _ppsTimePkt and _ppsTimePending, which the reader thread and getNextPPSTime callers
	 * share.
	 */
	private Object _timeSync = new Object();
   private TSIPPacket _ppsTimePkt = null;
   private String _port = "";

   public ATGIOManager(String port) throws Exception {
      // 9600 baud, with line settings passed as "8o1n".
      super(port, 9600, "8o1n");
      _port = port;

      //------- Query for info
      TSIPPacket ppsTimeOutputPkt = new TSIPPacket(0x26, null); //0x26
      TSIPPacket timeMsgPkt = new TSIPPacket(0x24, null); //0x24
      TSIPPacket tSIPVersReqPkt = new TSIPPacket(0x27, null); //0x27
      TSIPPacket userOffsetReqPkt = new TSIPPacket(0x37, null); //0x37
      TSIPPacket timingPktOutReqPkt = new TSIPPacket(0x8e, new byte[]{(byte)0xac, (byte)0x00}); //0x8e, 0xac
      TSIPPacket whoAreWePkt = new TSIPPacket(0x1f, null); //0x1f

      //-------- Add the periodic requests
      addPeriodicReqPkt(ppsTimeOutputPkt);
      addPeriodicReqPkt(timeMsgPkt);
      addPeriodicReqPkt(tSIPVersReqPkt);
      addPeriodicReqPkt(userOffsetReqPkt);
      addPeriodicReqPkt(timingPktOutReqPkt);
      addPeriodicReqPkt(whoAreWePkt);

      //----- Start the thread
      start();
   }

   /**
    * Sends every setting and sums the sendExpect results; a zero sum means configured and ends the
    * loop. It makes up to 30 attempts 10 s apart, about 5 minutes in all, and returns the sum from
    * the last attempt (0 on success).
    */
   private int sendConfigPkts() throws IOException {
      // Retry Loop
      int errCnt = 0, trys= 30, progress;
      TSIPPacket pkt;
      _isGPSConfigured = false;

      // Every byte stays 0xff except the three set inside the loop.
      byte[] datebuf = new byte[43];
      for (int i=0; i < datebuf.length; i++) datebuf[i]=(byte)0xff;

      while( 0 < trys-- ) {
         progress=0;
         UserMsg.info("ATGIOManager: Sending config pkts to GPS...");

         //------- Receiver configuration (0xbb)
         datebuf[0]=0x00;
         datebuf[1]=0x00;
         datebuf[3]=0x04;
         pkt = new TSIPPacket(187,datebuf);
         progress += sendExpect(pkt, 187);

         //------- Subcode 0x4a setting
         pkt = new TSIPPacket(0x8e, new byte[]{
         0x4a, 0x01, 0x01,
         0x00, 0x00, 0x00,
         0x00, 0x00, 0x00,
         0x00, 0x00, 0x00,
         0x43, (byte)0x96, 0x00, 0x00});
         progress += sendExpect(pkt,0x8f, 0x4a);

         //------- Subcode 0x4f setting
         pkt = new TSIPPacket(0x8e, new byte[]{0x4f, 0x3f, 0x50, 0x62, 0x4d, (byte)0xd2, (byte)0xf1, (byte)0xa9, (byte)0xfc});
         progress += sendExpect(pkt,0x8f, 0x4f);

         //------- Set binary report mode
         pkt = new TSIPPacket(0x8e, new byte[]{0x4e, 0x02});
         progress += sendExpect(pkt,0x8f, 0x4e);

         //------- Disable unecessary alarms
         pkt = new TSIPPacket(0x8e, new byte[]{(byte)0xa5, (byte)0x80, 0x00, 0x00, 0x00});
         progress += sendExpect(pkt,0x8f, 0xa5);

         //------ 1pps on /w pos fixes
         pkt = new TSIPPacket(0x8e, new byte[]{0x4d, 0x00, 0x00, 0x00, 0x00});
         progress += sendExpect(pkt,0x8f, 0x4d);

         //------ PPS Timing Output
         pkt = new TSIPPacket(0x35, new byte[]{0x02, 0x00, 0x01, 0x00});
         progress += sendExpect(pkt, 0x55);

         errCnt = progress;
         if( 0 == progress ) {
            UserMsg.info("ATGIOManager: GPS configured.");
            _isGPSConfigured = true;
            break;
         } else {
            Misc.sleep(10000);
         }
      }//-------- end loop

      if( 0 != errCnt ) UserMsg.error("ATGIOManager: Unable to configure the GPS.");
      // Settle, then drop what arrived during configuration so late replies aren't read as data.
      Misc.sleep(2000);
      flushIncoming();
      return errCnt;
   }

   private boolean timePktCheck(TSIPPacket pkt) {
      long secsSinceEpoch = PrimaryTimeParser.getSecsSinceEpoch(pkt);
      return timeCheck(secsSinceEpoch);
   }

   public void run() {
      UserMsg.info("ATGIOManager: Managing GPS on port "+_port+"...");
   	TSIPPacket pkt = new TSIPPacket();
      long lastGoodStatus= 0;

      try{
         Misc.sleep(5000); //--wait for GPS port availability

         sendConfigPkts();
         Misc.sleep(2000); //---some settling time after config
         flushIncoming(); //---ensures getTime isn't confused

         lastGoodStatus = System.currentTimeMillis();

         while(!isInterrupted()) {
            // pkt is reused unless handed on. Any packet that is stored or queued must be replaced
            // by a new receiver before the next fill.
            pkt.fill(getInputStream()); //---blocking

            //------ Assume time packets are the most important for synchronizing on.
            if ( PrimaryTimeParser.verify(pkt) ) {

               //-------Update last time packet marker
               lastGoodStatus=System.currentTimeMillis();

               //--Prevent overflow
               _timeRxCount = 0xffff & ++_timeRxCount;

               //----Check the time, then determine if the stream is good
               timePktCheck(pkt);
               if ( isTimeStreamGood() ) {
   					//--------- We have a valid time packet
                  //--SYNCHRONIZE
                  synchronized(_timeSync) {

                     //---- Always have the last pps pkt
                     _ppsTimePkt = pkt;
                     pkt = new TSIPPacket(); //----Get a new receiver, THIS HOLDS THE TIME DON'T OVERWRITE

                     //---If pending then notify, the seeker should handle
                  	if ( _ppsTimePending ) {
                  		_ppsTimePending=false;
                  		// Wakes a single waiter; the flag is cleared first so only one notify goes
                  		// out per request.
                  		_timeSync.notify();
                  	}

                     //------- Post P,V, and T
                     if( _timeRxCount >= REPORT_RATE_SECS ) {
                        queueRxPkt(_ppsTimePkt); //--(don't reuse, clonning overhead is minimized)
                        sendPeriodicRequest();
                        _timeRxCount = 0;
                     }
                  }
               } else if( _timeRxCount >= REPORT_RATE_SECS ) {
                  pkt=new TSIPPacket();
                  sendPeriodicRequest();
                  _timeRxCount=0;
               }//---good time check

               //---- Time packets skip the time stream timeout check
               continue;
            } else {
               //-------- These pkts require no processing, they are dropped
               switch(pkt.getId()) {
                  case 0x00:
                  case 0x54:
                  case 0x5f:
                  case 0x82:
                     //---Reuse the receiver
                     //------don't queue it!
                     break;

                  default:
                     //---- Everything else is just passed up, hand over hand
                     queueRxPkt(pkt);
                     pkt=new TSIPPacket();
                     break;
               }
            }

            // 15 s without a verified time packet triggers a full reconfigure. The marker is reset
            // afterwards so the next wait is timed from now.
            if ((System.currentTimeMillis() - lastGoodStatus) > 15000) {
               UserMsg.error("ATGIOManager: The GPS time stream is missing. Attempting to reconfigure...");
               sendConfigPkts();
               Misc.sleep(2000); //---some settling time after config
               flushIncoming(); //---ensures getTime isn't confused
               lastGoodStatus = System.currentTimeMillis();
            }

         }//while
      } catch (IOException ioe) {
         UserMsg.error(ioe.getMessage());
      } finally {
         UserMsg.info("ATGIOManager: Exit!");
      }
   }

   /**
    * Clears the stored packet, then waits up to timeOutMSecs for the reader to store a new one.
    * Returns null if none arrives. Per Object.wait, 0 waits with no limit.
    */
   public TSIPPacket getNextPPSTime(int timeOutMSecs) throws InterruptedException {
      synchronized(_timeSync) {
         _ppsTimePkt=null;
         _ppsTimePending=true;
         _timeSync.wait(timeOutMSecs);
         _ppsTimePending=false;
         return _ppsTimePkt;
      }
   }

   /**
    * Test harness: args[0] is the port. It runs 90 s, printing times and queued packets, and exits
    * 1 on an exception or if nothing was received.
    */
   public static void main(String args[]) {
      TSIPIOManager ioMan;
      TSIPPacket pkt;
      int count = 0;
      try {
         System.out.println("\nRunning ATGIOManager Test...\n");
         long endTime = System.currentTimeMillis() + 90000;

         ioMan =	new ATGIOManager(args[0]);
         ioMan.gpsReportingOK(true);	// no status packets are read here: trust the receiver
         System.out.println(ioMan.toString());

         while(ioMan.isAlive()) {
            if( System.currentTimeMillis() >= endTime ) break;
            if(  null != (pkt = ioMan.getNextPPSTime(1200)) ) {
               count++;
               System.out.println("GPS Time: "+PrimaryTimeParser.getDateStr(pkt));
            }

            while(ioMan.isAlive()) {
               if( System.currentTimeMillis() >= endTime ) break;
               if( null == (pkt = ioMan.getNextPkt(0)) ) break;
               count++;
               System.out.println(pkt.toString());

            }
         }

      } catch(Exception e) {
         e.printStackTrace();
         System.exit(1);
      }	finally {
         System.out.println("\nEnd Test.\n");
      }
      if( count < 1 ) System.exit(1);
      System.exit(0);
   }
}
