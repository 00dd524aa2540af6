package kmi.trimble;

import java.io.IOException;

import kmi.tools.BitField;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

/**
 * Same flow as ATGIOManager at 38400 baud. Non-time packets other than replies pass through a
 * once-per-id filter.
 */
public class CopernicusIOManager extends TSIPIOManager {
   static final int REQUEST_RATE_SECS = 10;
   private int _timeRxCount = 0;
   private boolean _ppsTimePending = false;
	private Object _timeSync = new Object();
   private TSIPPacket _ppsTimePkt = null;
   private String _port = "";

   /**
    * One bit per packet id already forwarded. A 0x45 packet clears it.
    */
   private BitField _pktTrack = new BitField(new int[4]); //----Filter out periodic packets

   public CopernicusIOManager(String port) throws Exception {
      super(port, 38400, "8n1n");
      _port = port;

      //------- Query for info
      TSIPPacket whoAreWePkt = new TSIPPacket(0x1f, null); //0x1f
      // The periodic request holds only 0x1f.
      addPeriodicReqPkt(whoAreWePkt);
      start();
   }

   /**
    * Sums the sendExpect results; zero means configured. It makes up to 30 attempts 10 s apart and
    * returns the last attempt's sum.
    */
   private int sendConfigPkts() throws IOException {
      // Retry Loop
      int errCnt = 0, trys= 30, progress;
      TSIPPacket pkt;
      _isGPSConfigured = false;

      while( 0 < trys-- ) {
         progress=0;
         UserMsg.info("CopernicusIOManager: Sending config pkts to GPS...");

         //------ Single Satellite Options
         pkt = new TSIPPacket(0x8e, new byte[]{0x4a, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x43, (byte)0x96, 0x00, 0x00});
         progress += sendExpect(pkt,0x8f, 0x4a);

         //------- Subcode 0x4f setting
         pkt = new TSIPPacket(0x8e, new byte[]{0x4f, 0x3f, (byte)0xc9, (byte)0x99, (byte)0x99, (byte)0x99, (byte)0x99, (byte)0x99, (byte)0x9a});
         progress += sendExpect(pkt,0x8f, 0x4f);

         //------ PPS Timing Output
         pkt = new TSIPPacket(0x35, new byte[]{0x02, 0x00, 0x01, 0x20});
         progress += sendExpect(pkt, 0x55);

         errCnt = progress;
         if( 0 == progress ) {
            UserMsg.info("CopernicusIOManager: GPS configured.");
            _isGPSConfigured = true;
            break;
         } else {
            Misc.sleep(10000);
         }
      }//-------- end loop

      if( 0 != errCnt ) UserMsg.error("CopernicusIOManager: Unable to configure the GPS.");
      // Settle, then drop late replies so they aren't read as data.
      Misc.sleep(2000);
      flushIncoming();
      return errCnt;
   }

   private boolean timePktCheck(TSIPPacket pkt) {
      return timeCheck(GPSTimeParser.getSecsSinceEpoch(pkt));
   }

   public void run() {
      UserMsg.info("CopernicusIOManager: Managing GPS on port "+_port+"...");
   	TSIPPacket pkt = new TSIPPacket();
      long lastGoodStatus= 0;

      try{
         Misc.sleep(5000); //--wait for GPS port availability

         sendConfigPkts();
         Misc.sleep(2000); //---some settling time after config
         flushIncoming(); //---ensures getTime isn't confused

         lastGoodStatus = System.currentTimeMillis();

         while(!isInterrupted()) {
            // pkt is reused unless handed on. A stored or queued packet must be replaced before
            // the next fill.
            pkt.fill(getInputStream()); //---blocking

            //------ Assume time packets are the most important for synchronizing on.
            if ( GPSTimeParser.verify(pkt) ) {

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

                     //---If pending then notify, the seeker should handle
                  	if ( _ppsTimePending ) {
                  		_ppsTimePending=false;
                  		_timeSync.notify();
                        pkt = new TSIPPacket(); //----Get a new receiver, THIS HOLDS THE TIME DON'T OVERWRITE
                  	}

                     //------- Post P,V, and T
                     if( _timeRxCount >= REQUEST_RATE_SECS ) {
                        queueRxPkt(_ppsTimePkt);
                        pkt = new TSIPPacket(); //----Get a new receiver, THIS HOLDS THE TIME DON'T OVERWRITE
                        sendPeriodicRequest();
                        _timeRxCount = 0;
                     }
                  }
               } else if( _timeRxCount >= REQUEST_RATE_SECS ) {
                  pkt=new TSIPPacket();
                  sendPeriodicRequest();
                  _timeRxCount=0;
               }//---good time check

            } else {
               // Cleared for dropped ids, 0x45 and 0x8f, so none goes through the filter below.
               boolean checkFilter = true;

               switch(pkt.getId()) {
                  //-------- These pkts require no processing, they are dropped
                  case 0x00:
                  case 0x54:
                  case 0x5f:
                  case 0x82:
                     //---Reuse the receiver
                     //------don't queue it!
                     checkFilter = false;
                     break;

                  // 0x45 is always forwarded and restarts the filter, so each id may be forwarded
                  // once more afterwards.
                  case 0x45:
                     queueRxPkt(pkt);
                     pkt=new TSIPPacket();
                     //------ Reset filter
                     _pktTrack.clear();
                     checkFilter = false;
                     break;

                  case 0x8f:
                     //---- Replies are always passed up, hand over hand
                     queueRxPkt(pkt);
                     pkt=new TSIPPacket();
                     checkFilter = false;
                     break;
               }

               //-------- Filter out periodic messages
               if( checkFilter && !_pktTrack.isSet(pkt.getId()) ) {
                  _pktTrack.setBit(pkt.getId());
                  queueRxPkt(pkt);
                  pkt=new TSIPPacket();
               }

            }

            // There is no skip here, so this runs after every packet. 15 s without a verified time
            // packet forces a reconfigure.
            if ((System.currentTimeMillis() - lastGoodStatus) > 15000) {
               UserMsg.error("CopernicusIOManager: The GPS time stream is missing. Attempting to reconfigure...");
               sendConfigPkts();
               Misc.sleep(2000); //---some settling time after config
               flushIncoming(); //---ensures getTime isn't confused
               lastGoodStatus = System.currentTimeMillis();
            }

         }//while
      } catch (IOException ioe) {
         UserMsg.error(ioe.getMessage());
      } finally {
         UserMsg.info("CopernicusIOManager: Exit!");
      }
   }

   /**
    * Waits up to timeOutMSecs for a fresh time packet and returns null if none arrives. Per
    * Object.wait, 0 waits with no limit.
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
    * Test harness: args[0] is the port. It runs 90 s and exits 1 on an exception or when nothing
    * was received.
    */
   public static void main(String args[]) {
      TSIPIOManager ioMan;
      TSIPPacket pkt;
      int count = 0;
      try {
         System.out.println("\nRunning CopernicusIOManager Test...\n");
         long endTime = System.currentTimeMillis() + 90000;

         ioMan =	new CopernicusIOManager(args[0]);
         ioMan.gpsReportingOK(true);	// no status packets are read here: trust the receiver
         System.out.println(ioMan.toString());

         while(ioMan.isAlive()) {
            if( System.currentTimeMillis() >= endTime ) break;
            if(  null != (pkt = ioMan.getNextPPSTime(1200)) ) {
               count++;
               System.out.println("GPS Time: "+GPSTimeParser.getDateStr(pkt));
            }

            while(ioMan.isAlive()) {
               if( System.currentTimeMillis() >= endTime ) break;
               if( null == (pkt = ioMan.getNextPkt(0)) ) break;
               count++;
               System.out.println(pkt.toString());

            }
            System.out.println();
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
