package kmi.smarts.module;
import kmi.rock.RockDPktType_Soh;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.SMARTSData;
import kmi.tools.DataSet;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase
{
  /**
   * Flag indicating that this deck uses internal Virtual Deck hardware
   */
  private boolean _internalDeck = false;

  /**
   * Number of Backfill Boards to look for
   */
  private int _nBFBoards = 0;

  /**
   * Number of V-Channels to look for
   */
  private int _nVChannels = 0;

  /**
   * Array of SOH packets for each Backfill Board
   */
  private RockDPktType_Soh _sohPkts[] = null;

  /**
   * Base VTD command for each Backfill Board
   */
  private String _vtdBaseCmd[] = null;

  /**
   * Arguments and parameters from loopback test event
   */
  private String _lbArgs[] = null;

  /**
   * Expected voltages during loopback test
   */
  private double _lbVExpected[] = new double[4];

  /**
   * Sensor control bit settings in loopback test
   */
  private int _lbSCtlBits[] = { 0x0, 0x1, 0x2, 0x3, 0x4, 0x8, 0xC };

  /**
   * Indices of expected MPOS outputs in loopback test
   */
  private int _lbExpMPOSIx[] = { 1, 1, 1, 1, 2, 2, 2 };

  /**
   * Indices of non expected MPOS outputs in loopback test
   */
  private int _lbOtherMPOSIx[] = { 2, 2, 2, 2, 1, 1, 1 };

  /**
   * Indices of expected voltages in loopback test
   */
  private int _lbExpVoltage[] = { 0, 1, 2, 3, 1, 2, 3 };

  /**
   * Loopback test DAC values
   */
  private int _lbDACVal[] = new int[3];

  /**
   * Array of data packets
   */
  private SMARTSData _lbData[] = null;

  /**
   * Allowed voltage range during loopback test
   */
  private double _lbVRange = 0.0;

  /**
   * Index of current expected value in test arrays
   */
  private int _lbCheckIx = 0;

  /**
   * I/P channel used for synchronization in loopback tests
   */
  private int _lbSyncChannel = 0;

  /**
   * Delay (in sync channel packets) to allow settling
   */
  private int _lbDelay = 0;

  /**
   * Error message for this test
   */
  private String _lbError = null;

  /**
   * State engine state in loopback test
   */
  private int _lbState = 0;

  /**
   * Start time of test
   */
  private long _lbTimeStart = 0L;

  /**
   * Loopback test state machine, advanced by one incoming packet per call. _lbArgs[1] picks the
   * test: 0 runs sensor control bits (states 4-6), 1 runs CAL DAC steps (7-9), 2 runs sensor power
   * and voltage range (10-12). All tests finish through 98 (restore and publish) and 99 (wait,
   * then idle). Every delay counts packets of the sync channel only, not time.
   */
  void processLoopBackData ( SMARTSData pData )
  {
    double vExp, vAct;

    /*
     * Do not do anything if a large amount of packets still in queue. This
     * makes sure that we process only current data packets.
     */
    if ( incomingQueueSize() > _nVChannels )
    {
      return;
    }

    switch ( _lbState )
    {
      // Test is idle. Waiting for event.
      case 0:
        break;

      // Start-up. Select the sync channel
      case 1:
        // The sync channel is simply the channel of the first packet seen after start-up.
        _lbSyncChannel = pData.getChNumber();
        _lbDelay = 3;
        _lbState = 2;
        break;

      // Settling. Waiting a while before doing anything
      case 2:
        if ( _lbSyncChannel == pData.getChNumber() )
        {
          _lbDelay -= 1;
          if ( _lbDelay <= 0)
            _lbState = 3;
        }
        break;

      // Start the selected test
      case 3:
        _lbError = null;

        /*
         * Start timer
         */
        _lbTimeStart = System.currentTimeMillis();

        // The argument layout depends on the test: case 0 reads _lbArgs[2..6], and cases 1 and 2
        // read _lbArgs[2..4].
        switch ( Misc.atoi(_lbArgs[1]) )
        {
          case 0:
            _lbVExpected[0] = Misc.atod(_lbArgs[2]);
            _lbVExpected[1] = Misc.atod(_lbArgs[3]);
            _lbVExpected[2] = Misc.atod(_lbArgs[4]);
            _lbVExpected[3] = Misc.atod(_lbArgs[5]);
            _lbVRange = Misc.atod(_lbArgs[6]);
            _lbCheckIx = 0;
            _lbState = 4;
            break;

          case 1:
            for ( int b = 0; b < _nBFBoards; b++)
            {
              if ( b == 0 && _internalDeck )
              {
                /*
                 * Internal deck; send the base VTD command with ",0" and
                 * configure the DSP.
                 */
                if ( !sendVTDCmdWaitForAck(_vtdBaseCmd[b] + ",0", b, 30000, 10) )
                  UserMsg.error(getName() + ": BF" + b + "; Timeout sending VTD,x,x,x,x,0 command");
                sendDSPCmdWaitForAck("scr,psc 30 8000,psc 16 DF", b, 60000, 4);
              }
              else
              {
                /*
                 * External deck; configure the DSP.
                 */
                sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 00,psc 16 4F", b, 60000, 4);
              }
            }
            // Three DAC steps, 0, +n and -n, each checked against 0, +v and -v. _lbDACVal.length
            // (3) ends the loop in state 9.
            _lbDACVal[0] = 0;
            _lbDACVal[1] = Misc.atoi(_lbArgs[2]);
            _lbDACVal[2] = - Misc.atoi(_lbArgs[2]);
            _lbVExpected[0] = 0.0;
            _lbVExpected[1] = Misc.atod(_lbArgs[3]);
            _lbVExpected[2] = - Misc.atod(_lbArgs[3]);
            _lbVRange = Misc.atod(_lbArgs[4]);
            _lbCheckIx = 0;
            _lbState = 7;
            break;

          case 2:
            /*
             * Configure the DSP on all boards.
             */
            
          sendDSPCmdWaitForAck("scr,psc 30 8000,psc 16 2F", -1, 60000, 4);

          /*
           * DSP: Set CAL DAC value from argument
           */
          sendDSPCmdWaitForAck("scr,psc 30 " + Misc.toHex(0x8000 + Misc.atoi(_lbArgs[2]), 4), -1, 60000, 4);

          // In the power test, _lbVExpected[0] is used with power bit 0 and _lbVExpected[1] with
          // power bit 1.
          _lbVExpected[0] = Misc.atod(_lbArgs[3]);
          _lbVExpected[1] = - Misc.atod(_lbArgs[3]);
          _lbVRange = Misc.atod(_lbArgs[4]);

          _lbCheckIx = 0;
          _lbState = 10;
          break;

        default:
          break;
      }
      break;

    // Set calibration DAC to LB value
    case 7:
      /*
       * Set CAL DAC to 0 or specified value
       */
      displayToConsole("Setting CAL DAC value to " + _lbDACVal[_lbCheckIx]);
      // The DAC value is sent as a 4-digit hex value offset by 0x8000: 0 gives "8000", 1000 gives
      // "83E8" and -1000 gives "7C18".
      sendDSPCmdWaitForAck("scr,psc 30 " + Misc.toHex(0x8000 + _lbDACVal[_lbCheckIx], 4), -1, 60000, 4);

      /*
       * Wait a while to make sure that data from previous iteration were
       * flushed
       */
      _lbDelay = 30 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
      _lbState = 8;
      // A fresh array is used so a channel with no new packet stays null instead of keeping data
      // from the previous step.
      _lbData = new SMARTSData[_nVChannels];
      displayToConsole("Waiting data to settle");
      break;

    // Settling. Collecting channel data
    case 8:
      // Channel numbers are 1-based. Packets outside 1.._nVChannels are not stored.
      int chIx = pData.getChNumber() - 1;
      if ( chIx >= 0 && chIx < _nVChannels )
        _lbData[chIx] = pData;
      if ( _lbSyncChannel == pData.getChNumber() )
      {
        _lbDelay -= 1;
        if ( _lbDelay <= 0)
          _lbState = 9;
      }
      break;

    // Check DAC voltages
    case 9:
      for ( int b = 0; b < _nBFBoards; b++)
      {
        // A board without an SOH packet is reported as an error, and no voltage check is done for
        // it.
        if ( _sohPkts[b] == null )
        {
          _lbError = errorAccum(_lbError, "DAC " + _lbDACVal[_lbCheckIx] + ": NO SOH data for BF" + b);
        }
        else
        {
          if ( b == 0 && _internalDeck )
          {
            // On an internal deck, board 0 is checked from the channel 4 sample mean. The mean is
            // scaled so that 0x800000 counts equals 5.0, so a mean of 0x400000 gives 2.5.
            DataSet chData = new DataSet(_lbData[3].getSamples());
            vAct = (chData.mean() / 0x00800000) * 5.0;
          }
          else
            vAct = (double)_sohPkts[b].getMassPos(0)/1000.0;
          if ( Math.abs(vAct - _lbVExpected[_lbCheckIx]) > _lbVRange )
          {
            if ( b == 0 && _internalDeck )
              _lbError = errorAccum(_lbError, "DAC " + _lbDACVal[_lbCheckIx] + ": Voltage check for " +
                                      "Ch4" + " for BF" + b + " - s/b " + _lbVExpected[_lbCheckIx] + ", is " + vAct);
            else
              _lbError = errorAccum(_lbError, "DAC " + _lbDACVal[_lbCheckIx] + ": Voltage check for " +
                                      "MPOS1" + " for BF" + b + " - s/b " + _lbVExpected[_lbCheckIx] + ", is " + vAct);
          }
        }
      }
      _lbCheckIx += 1;
      if ( _lbCheckIx >= _lbDACVal.length)
        _lbState = 98;
      else
      {
        _lbTimeStart = System.currentTimeMillis();
        _lbState = 7;
      }
      break;

    // Set sensor power
    case 10:
      /*
       * Set four-channel power mode for given power and voltage range setting
       */
      int pwBits = _lbCheckIx & 0x0001;
      int vtdBits = _lbCheckIx / 2;
      _lbData = new SMARTSData[_nVChannels];
      displayToConsole("Setting sensor power bits to " + pwBits);
      for (int b = 0; b < _nBFBoards; b++)
      {
        if ( b == 0 && _internalDeck )
        {
          if ( !sendVTDCmdWaitForAck("vtd," + vtdBits + "," + vtdBits + "," + vtdBits + "," + vtdBits + ",1", b, 30000, 10) )
            _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending VTD,x,x,x,x,1 command");
          // pwBits*8 is written in decimal, so the command ends in "0" or "8".
          if ( !sendDSPCmdWaitForAck("scr,psc 1D " + pwBits*8, b, 60000, 4) )
            _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending psc 1D command");
        }
        else
        {
          if ( !sendVTDCmdWaitForAck("vtd," + vtdBits + "," + vtdBits + "," + vtdBits + "," + vtdBits + "," + pwBits, b, 30000, 10) )
            _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending VTD,x,x,x,x,p command");
        }
      }
      if ( !sendDSPCmdWaitForAck("scr,psc 16 2F", -1, 60000, 4) )
        _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Timeout sending psc 16 command");
      _lbDelay = 30 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
      _lbState = 11;
      displayToConsole("Waiting input data to settle");
      break;

    // Wait for 4-chan packet
    case 11:
      chIx = pData.getChNumber() - 1;
      if ( chIx >= 0 && chIx < _nVChannels )
        _lbData[chIx] = pData;
      if ( _lbSyncChannel == pData.getChNumber() )
      {
        _lbDelay -= 1;
        if ( _lbDelay <= 0)
          _lbState = 12;
      }
      break;

    // Check voltages of 4-chan packet
    case 12:
      vtdBits = _lbCheckIx / 2;
      pwBits = _lbCheckIx & 0x0001;
      // On an internal deck, channels 1-3 are not checked.
      int firstCh = 0;
      if ( _internalDeck )
        firstCh = 3;
      for ( int ch = firstCh; ch < _nVChannels; ch++)
      {
        if ( _lbData[ch] == null )
          _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": NO data for channel " + (ch+1));
        else
        {
          double fscl = 0.0;
          // Full scale for ranges 0, 1 and 2. vtdBits never exceeds 2 because the loop stops at 6
          // checks.
          switch ( vtdBits )
          {
            case 0:
              fscl = 2.5; break;
            case 1:
              fscl = 5.0; break;
            case 2:
              fscl = 20.0; break;
          }
          DataSet chData = new DataSet(_lbData[ch].getSamples());
          vAct = (chData.mean() / 0x00800000) * fscl;
          // On an internal deck with power bit 0, channel 4 is only checked for being within
          // _lbVRange of zero. The message still prints _lbVExpected[0].
          if ( ch == 3 && (pwBits == 0) && _internalDeck)
          {
            if ( Math.abs(vAct) > _lbVRange )
              _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Voltage check for " +
                                      "channel " + (ch+1) + " - s/b " + _lbVExpected[pwBits] + ", is " + vAct);
          }
          else
          {
            vExp = _lbVExpected[pwBits];
            if ( Math.abs(vAct - vExp) > _lbVRange )
              _lbError = errorAccum(_lbError, "VTD " + (_lbCheckIx/2) + ", PWR: " + (_lbCheckIx&1) + ": Voltage check for " +
                                      "channel " + (ch+1) + " - s/b " + vExp + ", is " + vAct);
          }
        }
      }
      _lbCheckIx += 1;
      // Six checks in total: three ranges times two power bits.
      if ( _lbCheckIx >= 6 )
        _lbState = 98;
      else
      {
        _lbTimeStart = System.currentTimeMillis();
        _lbState = 10;
      }
      break;

      // Set sensor control bits to LB value
      case 4:
        // _lbSCtlBits, _lbExpMPOSIx, _lbOtherMPOSIx and _lbExpVoltage are parallel arrays and must
        // stay the same length (7). For example, index 5 sets bits 0x8, expects _lbVExpected[2] on
        // mass position 2, and expects _lbVExpected[0] on mass position 1.
        displayToConsole("Setting sensor control bits to 0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2));
        /*
         * Set sensor control bits to selected value
         */
        sendDSPCmdWaitForAck("scr,psc 1D " + Misc.toHex(_lbSCtlBits[_lbCheckIx], 1), -1, 60000, 4);

        /*
         * Wait a while to make sure that data from previous iteration were
         * flushed
         */
        _lbDelay = 30 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
        _lbState = 5;
        displayToConsole("Waiting MPOS data to settle");
        break;

      // Settling. Waiting a while to collect MPOS data
      case 5:
        if ( _lbSyncChannel == pData.getChNumber() )
        {
          _lbDelay -= 1;
          if ( _lbDelay <= 0)
            _lbState = 6;
        }
        break;

      // Check MPOS voltages
      case 6:
        for ( int b = 0; b < _nBFBoards; b++)
        {
          if ( _sohPkts[b] == null )
          {
            _lbError = errorAccum(_lbError, "0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2) + ": NO SOH data for BF" + b);
          }
          else
          {
            // On an internal deck, board 0 is skipped in this test.
            if ( b != 0 || ! _internalDeck )
            {
              vAct = (double)_sohPkts[b].getMassPos(_lbExpMPOSIx[_lbCheckIx])/1000.0;
              // The messages print the mass position index plus one, as MPOS1 or MPOS2.
              vExp = _lbVExpected[_lbExpVoltage[_lbCheckIx]];
              if ( Math.abs(vAct - vExp) > _lbVRange )
              {
                _lbError = errorAccum(_lbError, "0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2) +
                                      ": Voltage check for MPOS" + (_lbExpMPOSIx[_lbCheckIx]+1) +
                                      " for BF" + b + " - s/b " + vExp + ", is " + vAct);
              }
              vAct = (double)_sohPkts[b].getMassPos(_lbOtherMPOSIx[_lbCheckIx])/1000.0;
              vExp = _lbVExpected[0];
              if ( Math.abs(vAct - vExp) > _lbVRange )
              {
                _lbError = errorAccum(_lbError, "0x" + Misc.toHex(_lbSCtlBits[_lbCheckIx], 2) +
                                      ": Voltage check for MPOS" + (_lbOtherMPOSIx[_lbCheckIx]+1) +
                                      " for BF" + b + " - s/b " + vExp + ", is " + vAct);
              }
            }
          }
        }
        _lbCheckIx += 1;
        if ( _lbCheckIx >= _lbSCtlBits.length)
          _lbState = 98;
        else
        {
          _lbTimeStart = System.currentTimeMillis();
          _lbState = 4;
        }
        break;

      // Restore settings and publish results
      case 98:
        // The timer restarts here so the final wait also grows with the time the restore commands
        // take.
        _lbTimeStart = System.currentTimeMillis();
        /*
         * Return to original voltage range. Return sensor control to original
         * setting.
         */
        displayToConsole("Return to original voltage range.");
        if ( !sendVTDCommandsAndWait(null, ",1") )
          UserMsg.error(getName() + ": Timeout sending VTD,x,x,x,x,1 command");
        sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 03,psc 16 0F", -1, 60000, 4);
        sendDSPCmdWaitForAck("scr,psc 1D 0", -1, 60000, 4);
        for ( int b = 0; b < _nBFBoards; b++)
          doSensorScript(0, b);
        /*
         * Publish test results
         */
        publishResults("LOOPBACKATE", _lbError);
        _lbDelay = 10 + (int)((System.currentTimeMillis() - _lbTimeStart)/1000L);
        _lbState = 99;
        break;

      // Wait a bit more before going to idle
      case 99:
        if ( _lbSyncChannel == pData.getChNumber() )
        {
          _lbDelay -= 1;
          if ( _lbDelay <= 0)
          {
            /*
             * Clear memory
             */
            _lbArgs = null;
            _lbData = null;
            _lbState = 0;
          }
        }
        break;

      default:
        break;
    }
  }

}
