package kmi.smarts.module;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import kmi.rock.RockDPktType_Soh;
import kmi.rock.RockIOManifold;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * RockFrontEnd.java
 *
 * Front end module for a Rock digitizer.
 */
public class RockFrontEnd extends FrontEndBase
{
    private boolean _internalDeck = false;

    private int _nBFBoards = 0;

    private RockDPktType_Soh []_sohPkts = null;

    private RockIOManifold _ioManifold = null;

    private String _digitizerId = null;

    private PSIOWorker _psWorker = new PSIOWorker(this, "/proc/kmissp");

    private boolean _gradingActive = false;

    private String []_vtdBaseCmd = null;

    private int []_ipbPerBF = null;

    private boolean _xscaleBasedCalibration = false;

    private boolean _skipCalReport = false;

    private boolean _forceCalToFile = false;

    private boolean _waitFERResponse = false;

    private int _mposSave = 0;

    /**
     * A calibration worker. Launch one of these to do extended calibrations.
     */
    private static class CALWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _type;

        Parameters _params;

        public CALWorker(RockFrontEnd frontEnd, String type, Parameters params)
        {
            this.frontEnd = frontEnd;

            _type = type;

            _params = params;
        }

        /**
         * Every branch broadcasts exactly one CALIBRATE COMPLETION message. Each known type reads
         * the board number from Argv2.
         */
        public void run()
        {
            if (_type.equalsIgnoreCase("DAC")) {

                // Setup so that the ADC is given DAC output

                frontEnd._xscaleBasedCalibration = true;

                int bfNum = _params.getInt("Argv2", 0);

                // Each board's first channel is 4*bfNum+1, so BF2 uses channel 9. Its full-scale
                // count defaults to 8388608 when the station config has no entry.
                int adcNum = (bfNum * 4) + 1;

                double fullScale = 20.0;

                double maxAdcCount = SMARTSModule.getHardwareConfig().getDouble(
                    ParamsList.tokenize(ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", frontEnd._digitizerId), "ch", ""+adcNum), 
                    8388608.0);

                double offsetTol = _params.getDouble("Argv3", 0.5);

                double gainTol = _params.getDouble("Argv4", 0.5);

                // Range to max

                frontEnd.displayToConsole("Set to 20V range");

                frontEnd.sendVTDCmdWaitForAck("vtd,5,5,5,5,1", bfNum, 30000, 10);

                frontEnd.displayToConsole("BF"+bfNum+"; Connect DAC to inputs");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 00,psc 16 10", bfNum, 120000, 5);

                Misc.sleep(10000);

                // Clear any previous DAC calibration

                frontEnd.displayToConsole("BF"+bfNum+"; Clear any previous DAC calibration");

                frontEnd._skipCalReport = true;
                
                frontEnd.sendDSPCmd("cdc,0,0", bfNum);

                Misc.sleep(3000);

                // Measure zero

                frontEnd.displayToConsole("BF"+bfNum+"; Measure DAC at zero");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 8000", bfNum, 120000, 5);

                Misc.sleep(10000);

                // Converts ADC counts to volts over fullScale. With the default 8388608 counts, a
                // reading of 4194304 is 10.0 V.
                double dacAtZero = ((double)frontEnd.calAcquire(bfNum, 3000) * fullScale) / maxAdcCount;

                // Measure full scale

                frontEnd.displayToConsole("BF"+bfNum+"; Measure DAC at +full scale");

                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 ffff", bfNum, 120000, 5);

                Misc.sleep(10000);

                double dacAtFullScale = ((double)frontEnd.calAcquire(bfNum, 3000) * fullScale) / maxAdcCount;

                // Compute the computed changes to the calibration

                int offsetV = (int)java.lang.Math.round((dacAtZero / 2.0) * 1000.0);

                // offsetV above is half the zero reading in millivolts. For example, 0.004 V gives
                // 2.
                double fullSwingV = 5.00;

                // Gain correction is scaled by 0x7fffffff, so a measured zero-to-full span of
                // exactly fullSwingV gives 0. For example, a 4.9 V span gives 0x7fffffff * (5/4.9
                // - 1), about 43.8 million.
                int gainV = (int)java.lang.Math.round((0x7fffffff * ((fullSwingV / (dacAtFullScale - dacAtZero)) - 1.0)));

                // Is anything out of range?

                boolean err = false;

                // The default offsetTol of 0.5 rejects a zero reading beyond 2.5 V. The default
                // gainTol of 0.5 rejects a gain beyond about 1.07 billion.
                if (java.lang.Math.abs(dacAtZero) > (fullSwingV * offsetTol)) {

                    err = true;
                }

                if (java.lang.Math.abs(gainV) > (0x7fffffff * gainTol)) {

                    err = true;
                }

                // Set the range back to normal

                frontEnd.displayToConsole("Return to original voltage range.");

                // Restores this board's base range before any result is applied.
                frontEnd.sendVTDCmdWaitForAck(frontEnd._vtdBaseCmd[bfNum]+",1", bfNum, 30000, 10);

                // Reset the DAC 

                frontEnd.displayToConsole("BF"+bfNum+"; Return DAC to original state");

                // Returns the DAC to its normal state before the sensor script re-runs for this
                // board.
                frontEnd.sendDSPCmdWaitForAck("scr,psc 30 8000,psc 1c 03,psc 16 0f", bfNum, 120000, 5);

                Misc.sleep(5000);

                frontEnd.doSensorScript(0, bfNum);

                // Both flags are cleared before the final cdc command is sent. The earlier cdc,0,0
                // went out with _skipCalReport set.
                frontEnd._xscaleBasedCalibration = false;

                frontEnd._skipCalReport = false;

                // Apply or toss the updated calibration

                if (!err) {

                    frontEnd.displayToConsole("BF"+bfNum+"; Save new DAC calibration");

                    frontEnd.sendDSPCmd("cdc,"+offsetV+","+gainV, bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    // An out-of-range result still writes a fixed offset and gain rather than
                    // leaving the cleared values.
                    frontEnd.displayToConsole("Computed DAC calibration out of range: " + offsetV + ", " + gainV);

                    // Zero offset with a fixed gain

                    frontEnd.sendDSPCmd("cdc,0,-161050686", bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Out of range");

                    SMARTSModule.broadcast(p);
                }

            } else if (_type.equalsIgnoreCase("AVXCLEAR")) {

                // Erase calibration

                boolean err = false;

                int bfNum = _params.getInt("Argv2", 0);

                frontEnd.displayToConsole("BF"+bfNum+"; Clear any previous AVX calibration");

                // _skipCalReport stays true after this step until a later AVXMPOS or AVXSINGLE
                // step, or the end of a DAC run, clears it.
                frontEnd._skipCalReport = true;

                // Zeroes AVX entries 1 through 13.
                for (int i = 0; i < 13; i++) {

                    frontEnd.sendDSPCmd("avx,"+(i+1)+",0,0", bfNum);
                }

                // Wait for any SOH responses

                Misc.sleep(5000);

                frontEnd._mposSave = 0;

                // This only fails when no SOH packet has been received for the board. The erase
                // commands themselves are not acknowledged.
                if (frontEnd._sohPkts[bfNum] == null) {

                    err = true;
                }

                // Tell the caller

                if (!err) {

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Failed to erase");

                    SMARTSModule.broadcast(p);
                }

            } else if (_type.equalsIgnoreCase("AVXMPOS1")) {

                // Collect mass position values for averaging

                frontEnd._skipCalReport = false;

                int bfNum = _params.getInt("Argv2", 0);

                int mposType = _params.getInt("Argv5", 0);

                int channel = _params.getInt("Argv4", 0);

                int nSamples = 4;

                frontEnd.displayToConsole("BF"+bfNum+"; Collecting data...");

                double sum = 0.0;

                // A 10 s settle, then four readings 12 s apart, takes about 58 s in total.
                Misc.sleep(10000);

                for (int j = 0; j < nSamples; j++) {

                    // Wait for values to update

                    Misc.sleep(12000);

                    // Take reading

                    sum += frontEnd._sohPkts[bfNum].getMassPos(channel);
                }

                // Saved for the following AVXMPOS2 step, which uses it as the reverse position.
                // The int cast truncates toward zero.
                frontEnd._mposSave = (int)(sum / (double)nSamples);

                // Report back

                Parameters p = new Parameters();

                p.setValue("Argc", "3");

                p.setValue("Argv0", "CALIBRATE");

                p.setValue("Argv1", "COMPLETION");

                p.setValue("Argv2", "OK");

                SMARTSModule.broadcast(p);

            } else if (_type.equalsIgnoreCase("AVXMPOS2")) {

                // Average and send to DSP

                frontEnd._skipCalReport = false;

                int bfNum = _params.getInt("Argv2", 0);

                int fwdRev = _params.getInt("Argv3", 0);

                int channel = _params.getInt("Argv4", 0);

                int mposType = _params.getInt("Argv5", 0);

                double rangeMin = _params.getDouble("Argv7", -0.05);

                double rangeMax = _params.getDouble("Argv8", 0.05);

                double gainMin = _params.getDouble("Argv9", -0.05);

                double gainMax = _params.getDouble("Argv10", 0.05);

                int nSamples = 4;

                frontEnd.displayToConsole("BF"+bfNum+"; Collecting data...");

                double sum = 0.0;

                Misc.sleep(10000);

                for (int j = 0; j < nSamples; j++) {

                    Misc.sleep(12000);

                    sum += frontEnd._sohPkts[bfNum].getMassPos(channel);
                }

                int fwdPos = (int)(sum / (double)nSamples);

                // The reverse position is the average saved by an earlier AVXMPOS1 run. AVXCLEAR
                // resets it to 0, so this step relies on AVXMPOS1 having run first.
                int revPos = frontEnd._mposSave;

                // Compute the values

                int offset = (int)((fwdPos + revPos) / 2.0);

                // Nominal full range

                double fullRange = 30000.0;

                // The span is revPos - fwdPos, and gain is its fractional shortfall from 30000
                // scaled by 0x7fffffff. For example, rev 15000 and fwd -14700 give a span of
                // 29700, a gain of about 21.7 million and an offset of 150. Equal positions make
                // the quotient infinite, the int cast clamps it to Integer.MAX_VALUE, and the
                // default gainMax then rejects it.
                int gain = (int)((fullRange - (revPos - fwdPos)) / (double)(revPos - fwdPos) * 0x7fffffff);

                boolean err = false;

                // With the defaults, offset must lie within ±1500 counts (0.05 × 30000) and gain
                // within about ±107 million.
                if (offset < (rangeMin * fullRange)) {

                    err = true;
                }
                if (offset > (rangeMax * fullRange)) {

                    err = true;
                }
                if (gain < (gainMin * 0x7fffffff)) {

                    err = true;
                }
                if (gain > (gainMax * 0x7fffffff)) {

                    err = true;
                }

                if (!err) {

                    frontEnd.sendDSPCmd("avx,"+(mposType+1)+","+offset+","+gain, bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    frontEnd.displayToConsole("Computed AVX calibration out of range: " + offset + ", " + gain);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Out of range");

                    SMARTSModule.broadcast(p);
                }

            } else if (_type.equalsIgnoreCase("AVXSINGLE")) {

                frontEnd._skipCalReport = false;

                int bfNum = _params.getInt("Argv2", 0);

                int expect = _params.getInt("Argv3", 0);

                int channel = _params.getInt("Argv4", 0);

                int mposType = _params.getInt("Argv5", 0);

                double fullRange = _params.getDouble("Argv6", 0.0);

                double rangeMin = _params.getDouble("Argv7", -0.05);

                double rangeMax = _params.getDouble("Argv8", 0.05);

                int nSamples = 1;

                frontEnd.displayToConsole("BF"+bfNum+"; Collecting data...");

                double sum = 0.0;

                for (int j = 0; j < nSamples; j++) {

                    // Reads the latest SOH volts once, without waiting for a fresh packet.
                    sum += frontEnd._sohPkts[bfNum].getSOHVolts(channel);
                }

                int value = (int)(sum / (double)nSamples);

                // Compute offset + verify

                int offset = value - expect;

                boolean err = false;

                // Both bounds scale with |expect|, so with expect 0 only an offset of exactly 0
                // passes.
                if (offset < (java.lang.Math.abs(expect) * rangeMin)) {

                    err = true;
                }
                if (offset > (java.lang.Math.abs(expect) * rangeMax)) {

                    err = true;
                }

                if (!err) {

                    if (mposType == 12) {

                        frontEnd.displayToConsole("BF"+bfNum+"; Save new AVX calibration");
                    }

                    // The index is mposType+1, within the 1 to 13 range that AVXCLEAR zeroes. Only
                    // mposType 12 prints the save message.
                    frontEnd.sendDSPCmd("avx,"+(mposType+1)+","+offset+",0", bfNum);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "OK");

                    SMARTSModule.broadcast(p);

                } else {

                    frontEnd.displayToConsole("Computed AVX calibration out of range: " + offset);

                    // Report back

                    Parameters p = new Parameters();

                    p.setValue("Argc", "3");

                    p.setValue("Argv0", "CALIBRATE");

                    p.setValue("Argv1", "COMPLETION");

                    p.setValue("Argv2", "Out of range");

                    SMARTSModule.broadcast(p);
                }

            } else {

                Parameters p = new Parameters();

                p.setValue("Argc", "3");

                p.setValue("Argv0", "CALIBRATE");

                p.setValue("Argv1", "COMPLETION");

                p.setValue("Argv2", "Unknown " + _type);

                SMARTSModule.broadcast(p);
            }
        }
    }

    /**
     * A Worker for just checking for one-wire devices.
     */
    private static class OWSBCheckWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _name;

        public OWSBCheckWorker(RockFrontEnd frontEnd, String name)
        {
            this.frontEnd = frontEnd;

            _name = name;
        }

        public void run()
        {
            String err = null;

            frontEnd.displayToConsole(_name+" Checking for one-wire devices...");

            boolean pass = false;

            // Stops at the first board that fails, so a null err means every board passed.
            for (int i = 0; i < frontEnd._nBFBoards && err == null; i++) {

                // Cleared before each request so a previous board's ACK text is never read as this
                // board's.
                frontEnd._ioManifold.clearAckInfo();

                pass = frontEnd.sendDSPCmdWaitForAck("scr,psc 7 0 0 0 0", i, 120000, 5);

                if (!pass) {

                    err = "BF"+i+": Failed to send OWSB request";

                    break;
                }

                if (frontEnd._ioManifold.ackInfo() == null) {

                    err = "BF"+i+": Got no OWSB ACK response";

                    break;

                } else {

                    StringTokenizer st = new StringTokenizer(frontEnd._ioManifold.ackInfo(), ",");

                    // Requires exactly 18 comma-separated fields. The first two are skipped and
                    // the next three are checked.
                    if (st.countTokens() != 18) {

                        err = "BF"+i+": OWSB response not 16 values: " + st.countTokens();

                        break;
                    }

                    // Toss the first two values

                    st.nextToken(); st.nextToken();

                    int afOffset = Misc.atoi(st.nextToken());

                    int afGain = Misc.atoi(st.nextToken());

                    int typeValue = Misc.atoi(st.nextToken());

                    // Check the device values against the IPB channel combination

                    switch(frontEnd._ipbPerBF[i]) {
                        // Expected (afOffset, afGain, type) per IPB combination are 7 → 1,1,1, 8 →
                        // 2,2,30 and 0xf → 3,3,31. The exception is board 0 with an internal deck,
                        // which expects 2,2,30.
                        case 0:

                            // No IPBs

                            frontEnd.displayToConsole(_name+" BF"+i+": No IPBs being used");

                            break;

                        case 7:

                            if (afOffset != 1 || afGain != 1 || typeValue != 1) {

                                err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;                                
                            }

                            break;

                        case 8:

                            if (afOffset != 2 || afGain != 2 || typeValue != 30) {

                                err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;
                            }

                            break;

                        case 0xf:

                            if (i == 0 && frontEnd._internalDeck) {

                                // Internal deck on the first board

                                if (afOffset != 2 || afGain != 2 || typeValue != 30) {

                                    err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;
                                }

                            } else {

                                if (afOffset != 3 || afGain != 3 || typeValue != 31) {

                                    err = "BF"+i+": Failed device tests: " + afOffset + "," + afGain + "," + typeValue;
                                }
                            }

                            break;

                        default:

                            err = "BF"+i+": Invalid IPB channel combination";

                            break;
                    }
                }
            }

            frontEnd.publishResults(_name, err);
        }
    }

    /**
     * A Worker for running a simple VCO pull rate test.
     */
    private static class VCOCheckWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _name;

        int _secs;

        int _vcoDelta;

        int _minDrift;

        int _maxDrift;

        public VCOCheckWorker(RockFrontEnd frontEnd, String name, int secs, int vcoDelta, int minDrift, int maxDrift)
        {
            this.frontEnd = frontEnd;

            _name = name;

            _secs = secs;

            _vcoDelta = vcoDelta;

            _minDrift = minDrift;

            _maxDrift = maxDrift;
        }

        public void run()
        {
            String err = null;

            // Open the timing loop

            frontEnd.displayToConsole(_name+" Opening the timing loop...");

            frontEnd.sendDSPCmd("tim,dol,1", 0);

            Misc.sleep(10000);

            // Read after the 10 s settle with the loop open. The DAC is later offset from this
            // value.
            int baseDac = frontEnd._sohPkts[0].getTcxoDac();

            int drift0 = frontEnd._sohPkts[0].getTcxoDrift();

            // Baseline, over _secs seconds

            frontEnd.displayToConsole(_name+" Determining baseline drift...");

            // All drift readings come from board 0's SOH packet, _secs apart.
            Misc.sleep(_secs * 1000);

            int drift1 = frontEnd._sohPkts[0].getTcxoDrift();

            // Start the shift

            frontEnd.displayToConsole(_name+" Offsetting the VCO...");

            frontEnd.sendDSPCmd("tim,dac,"+(baseDac+_vcoDelta), 0);

            // Compute over _secs seconds

            frontEnd.displayToConsole(_name+" Determining VCO pull...");

            Misc.sleep(_secs * 1000);

            int drift2 = frontEnd._sohPkts[0].getTcxoDrift();

            // Check drift amount

            double pull = (drift2 - drift1 - (drift1 - drift0)) / ((double)_secs * (double)_vcoDelta);

            // The pull above removes the baseline drift (drift1 - drift0) from the drift seen
            // while offset (drift2 - drift1), then divides by seconds and DAC counts. For example,
            // secs 60, delta 100 and drifts 0, 30, 630 give (600 - 30) / 6000 = 0.095.
            if (pull < _minDrift || pull > _maxDrift) {

                err = "Invalid pull of " + Misc.places(pull, 2) + " (s/b " + _minDrift + " to " + _maxDrift + ")";
            }

            // Close the timing loop

            frontEnd.displayToConsole(_name+" Closing the timing loop...");

            frontEnd.sendDSPCmd("tim,dol,0", 0);

            // Announce results

            frontEnd.publishResults(_name, err);

            // Let results be read and then print out to file

            Misc.sleep(120000);

            // Results are published first. After 120 s the file is overwritten with the pull value
            // on success, or with the error text otherwise.
            if (err == null) {

                err = "VCO pull rate: " + Misc.places(pull, 2) + " ns/count/sec";
            }

            // Write failures are ignored.
            try {

                BufferedWriter bw = new BufferedWriter(new FileWriter("/tmp/vcochk_results.txt", false));

                if (bw != null) {

                    bw.write("At temperature: " + Misc.places(frontEnd._psWorker.getPSParams().getDouble("Temp", 0.0), 1) + "C");

                    bw.write("\r\n");

                    bw.write(err);

                    bw.write("\r\n");

                    bw.close();

                    bw = null;
                }

            } catch (IOException e) {
            }
        }
    }

    /**
     * A FER grading worker.
     */
    private static class FERWorker extends java.lang.Thread
    {
        private RockFrontEnd frontEnd;

        String _type, _option;

        public FERWorker(RockFrontEnd frontEnd, String type, String option)
        {
            this.frontEnd = frontEnd;

            _type = type;

            _option = option;
        }

        public void run()
        {
            // Delete current calibration file

            new File("/tmp/calibration.txt").delete();

            for (int i = 0; i < frontEnd._nBFBoards; i++) {

                for (int j = 0; j < 8; j++) {

                    frontEnd._gradingActive = _type.equalsIgnoreCase("GRADE");

                    frontEnd._forceCalToFile = _option.equalsIgnoreCase("WRITE");

                    frontEnd.sendDSPCmd("fer,"+j, i);

                    // Each of the 8 fer channels per board waits up to 50 × 100 ms = 5 s. A
                    // missing response just moves on to the next channel.
                    frontEnd._waitFERResponse = true;

                    // Wait up to 5 seconds for the response

                    for (int k = 0; k < 50; k++) {

                        Misc.sleep(100);

                        if (!frontEnd._waitFERResponse) {

                            break;
                        }
                    }
                }
            }

            // Always reports with no error, whatever the responses were.
            frontEnd.publishResults("Calibrate", null);
        }
    }

}
