/*
 * Runs a bench of hardware tests from a Swing frame and writes their results into a report config.
 * jtest7_actionPerformed records which numbered tests are selected as DoTests and DontTests in the
 * transient config and starts a fresh TestWorker. jtest8_actionPerformed checks on a background
 * thread that every channel in hardware.cfg has the same gain, then switches the range. doTest9
 * drives a calibration signal by setting _scBits and calling _broadcastWorker.now(), waits for set
 * voltage levels, and then measures the step in the per-channel _ping and _pong sample buffers.
 * Each check is folded into one status string through accumStatus.
 */
package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class Q330TestGUI extends JFrame
{

/**
 * Static config sources that doTest9 reads for UnitSN, SampleRate and the LBB values, shared by
 * every instance.
 */
private static ConfigFile _icfg = null;
private static ConfigFile _cfg = null;
private static ConfigFile _lbb = null;

private String _testName = null;
    
/**
 * Chooses which check-box set jtest7_actionPerformed reads: the jCheckM boxes when true, the plain
 * ones otherwise.
 */
private boolean _mPlusMode = false;
private JCheckBox jCheck2 = new JCheckBox();
private JCheckBox jCheck3 = new JCheckBox();
private JCheckBox jCheck4 = new JCheckBox();
private JCheckBox jCheck5 = new JCheckBox();
private JCheckBox jCheck6 = new JCheckBox();
private JCheckBox jCheck9 = new JCheckBox();
private JCheckBox jCheckM2a = new JCheckBox();
private JCheckBox jCheckM3a = new JCheckBox();
private JCheckBox jCheckM5 = new JCheckBox();
private JCheckBox jCheckM4 = new JCheckBox();
private JCheckBox jCheckM6 = new JCheckBox();

/**
 * Value set just before each _broadcastWorker.now() call in doTest9, and also sent as Argv3 of the
 * calibration command.
 */
private int _scBits = 0;

private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
private TestWorker _testWorker = new TestWorker(this);

/**
 * Channel count used as the loop bound over _ping, _pong and the hardware.cfg gain keys, so those
 * must hold at least this many channels.
 */
private int _nChannels = 0;

/**
 * Opened by openReport and closed by closeReport in doTest9; the setValue calls in between depend
 * on that order.
 */
private ConfigFile _report = null;

/**
 * Per-channel sample buffers indexed by channel; doTest9 takes the zero level from the start of
 * _ping and the step from _pong.
 */
private SMARTSData [] _ping = null;
private SMARTSData [] _pong = null;
/**
 * Set to true at each test run, so the LBB power check in doTest9 runs only once per run.
 */
private boolean _lbbTestRequired = true;

/**
 * Appends the test id to DoTests when the box is selected, or to DontTests when it is not, so ids
 * build up in call order. For example, with only boxes 2 and 9 selected in the plain mode, DoTests
 * gains "2" then "9" and DontTests gains "3", "4", "6", "5".
 */
void setTestState(String test, JCheckBox box)
{
    ConfigFile trans = SMARTSModule.getTransientConfig();
    if(box.isSelected())
    {
        trans.setValue(
            "DoTests",
            trans.getValue("DoTests","") +
            test
            );
    }
    else
    {
        trans.setValue(
            "DontTests",
            trans.getValue("DontTests","") +
            test
            );
    }
}


void jtest7_actionPerformed(ActionEvent e)
{

    // Each check returns false to abort the run, so a refusal leaves the transient config
    // untouched.
    if(!validateDataFlow()) return;
    if(!askLBB(true)) return;
    if(!askSN()) return;

    boolean dotest = false;
    if(_mPlusMode)
    {
        if(jCheckM2a.isSelected() ||
           jCheckM3a.isSelected() ||
           jCheckM4.isSelected() ||
           jCheckM5.isSelected() ||
           jCheckM6.isSelected()
           )
            dotest = true;
    }
    else
    {
        if(jCheck2.isSelected() ||
           jCheck3.isSelected() ||
           jCheck4.isSelected() ||
           jCheck5.isSelected() ||
           jCheck6.isSelected() ||
           jCheck9.isSelected()
           )
            dotest = true;
    }
    if(!dotest)
    {
        GUI.error("No tests selected!");
        return;
    }

    // The id lists are reset to null before setTestState appends to them; without this, ids from
    // an earlier run would build up.
    SMARTSModule.getTransientConfig().setValue("TestsActive","true");
    SMARTSModule.getTransientConfig().setValue("DoTests",null);
    SMARTSModule.getTransientConfig().setValue("DontTests",null);
    SMARTSModule.getTransientConfig().setValue("TestName",null);
    SMARTSModule.getTransientConfig().setValue("TestTime",null);

    // In mPlus mode the M2a and M3a boxes are recorded under ids 2 and 3, and test 9 is never
    // listed.
    if(_mPlusMode)
    {
        setTestState("2",jCheckM2a);
        setTestState("3",jCheckM3a);
        setTestState("4",jCheckM4);
        setTestState("5",jCheckM5);
        setTestState("6",jCheckM6);
    }
    else
    {
        setTestState("2",jCheck2);
        setTestState("3",jCheck3);
        setTestState("4",jCheck4);
        setTestState("6",jCheck6);
        setTestState("9",jCheck9);
        setTestState("5",jCheck5);
    }

    _testName = null;
    _lbbTestRequired = true;

    // A fresh worker is made for each run instead of starting the earlier one again.
    _testWorker = new TestWorker(this);
    _testWorker.start();

}

void jtest8_actionPerformed(ActionEvent e)
{
    if(!validateDataFlow()) return;
    if(!askSN()) return;
    // The work runs on its own thread, so the waits and dialogs inside do not hold the action
    // handler.
    new Thread(new Runnable()
    {
        public void run()
        {
            statusMessage("Switch ranges");
            // The path is relative to the process working directory, giving ./config/hardware.cfg.
            String hwFN = 
                "."               +   // Use current directory
                File.separatorChar + // Directory separator
                "config"          +   // Config sub-directory
                File.separatorChar + // Directory separator
                "hardware.cfg";      // Hardware configuration file
            ConfigFile hw = 
                new ConfigFile(hwFN);

            try
            {
                hw.read();
            }
            catch(IOException ex){}
            // The gain of channel 1 is the reference; the key is built by substituting sta=dig1
            // and ch=1 into the template, and a missing key reads as 1.
            int origGain = hw.getInt(
                ParamsList.tokenize(
                    ParamsList.tokenize("$sta$.ch$ch$.Gain","sta","dig1"),
                    "ch","1"),1);
            // Every channel 1.._nChannels is compared with channel 1, and any mismatch ends the
            // action with the status reset to Ready.
            for(int i=0;i<_nChannels;i++)
            {
                int gain = hw.getInt(
                    ParamsList.tokenize(
                        ParamsList.tokenize("$sta$.ch$ch$.Gain","sta","dig1"),
                        "ch",Integer.toString(i+1)),1);
                if(gain != origGain)
                {
                    GUI.error("Gain values are not consistent");
                    statusMessage("Ready");
                    return;
                }
            }
            boolean goodHiRangePlus = false;
            boolean goodHiRangeMinus = false;
            if(validateHighRange( 0, origGain, false)) goodHiRangePlus = true;
            if(validateHighRange( 1, origGain, false)) goodHiRangeMinus = true;

            // The unit is moved to the range other than the one that validates: passing at 0 sets
            // 1, passing at 1 sets 0. The user is asked only when neither range validates, and
            // cancelling the choice leaves the range as it is.
            if(goodHiRangePlus)
            {
                correctRange( 1, origGain, true, true);
            }
            else
            if(goodHiRangeMinus)
            {
                correctRange( 0, origGain, true, true);
            }
            else
            {
                String chosenRange = GUI.getChoice(
                    "Select range",
                    "Range", 
                    new String [] { "High", "Low" },
                    "High"
                    );
                if(chosenRange != null)
                {
                    if(chosenRange.equalsIgnoreCase("High"))
                        correctRange( 0, origGain, true, true);
                    if(chosenRange.equalsIgnoreCase("Low"))
                        correctRange( 1, origGain, true, true);
                }

            }
            statusMessage("Ready");
        }
     }).start();
    
}

String doTest9()
{

    // The test runs at 1000 samples per second and on range 0 with gain 1; the range is corrected
    // only when it fails to validate.
    setSPS(1000);

    if(!validateHighRange( 0, 1, false)) correctRange( 0, 1, false, true);

    statusMessage("CAL filter check started");
    openReport();
    _report.setValue(
        "UnitSN",
        _icfg.getValue("UnitSN","")
        );
    _report.setValue(
        "SampleRate",
        ""+_cfg.getInt("SampleRate",100)
        );
    _report.setValue(
        "NChannels",
        ""+_nChannels
        );

    _report.setValue(
        "LBBSN",
        _lbb.getValue("LBBSN","???")
        );

    // Power check threshold is 80% of LowRangeRef; with the default 2.048 the signal must rise
    // above 1.6384 within the given wait.
    if(_lbbTestRequired)
    {
        _scBits = 10;
        _broadcastWorker.now();
        Misc.sleep(2000);
        statusMessage("Checking LBB power");
        if(!waitAbove(
            (_lbb.getDouble("LowRangeRef",2.048))*0.8,
            120
            ))
        {
            return(powerFail());
        }    
        _lbbTestRequired = false;
    }

    _scBits = 128+8+2;
    _broadcastWorker.now();
    Misc.sleep(2000);

    // Six-argument command broadcast to start the calibration; Argv3 carries the current _scBits.
    Parameters emailCmd = new Parameters();
    emailCmd.setValue("Argc","6");
    emailCmd.setValue("Argv0","SNSCAL");
    emailCmd.setValue("Argv1","3");
    emailCmd.setValue("Argv2","10");
    emailCmd.setValue("Argv3",""+_scBits);
    emailCmd.setValue("Argv4","0");
    emailCmd.setValue("Argv5",""+3);
    SMARTSModule.broadcast(emailCmd);

    // check for +5V ..
    statusMessage("Waiting CAL signal above 5.0V");
    // The waits follow the expected signal shape: high, low, step high, low, then high again. Each
    // miss returns calFail with its own message, and only the first miss also reboots the unit.
    if(!waitAbove(5.0,180))
    {
        rebootTheQ330();
        return(calFail("* CAL Filter: Never got starting signal level"));
    }
    // check for 0.0V
    statusMessage("Waiting CAL start");
    if(!waitBelow(0.5,300))
    {
        return(calFail("* CAL Filter: Calibration never seen to start"));
    }
    // check for +5.0V
    statusMessage("Waiting CAL step start");
    if(!getStep(5.0,300))
    {
        return(calFail("* CAL Filter: Calibration step never happened"));
    }
    // check for 0.0V
    statusMessage("Waiting CAL step end");
    if(!waitBelow(0.5,300))
    {
        return(calFail("* CAL Filter: Calibration step never happened"));
    }
    // check for +5.0V
    statusMessage("Waiting CAL end");
    if(!waitAbove(5.0,300))
    {
        return(calFail("* CAL Filter: Calibration not terminated"));
    }

    // Calibration bits are cleared before analysis, so later broadcasts no longer carry them.
    _scBits = 0;
    _broadcastWorker.now();

    String status = "OK";

    double [] zeroLevel = new double[_nChannels];
    double [] highLevel = new double[_nChannels];
    int [] midPoint = new int[_nChannels];

    double fullRange = 0.0;

    int i;
    for(i=0;i<_nChannels;i++)
    {
        SMARTSData ping = _ping[i];
        SMARTSData pong = _pong[i];
        int pings[] = ping.getSamples();
        int pongs[] = pong.getSamples();
        // At least 800 samples per buffer are needed: 500 for the zero average, some high-level
        // samples after that, and 60 for the dump at the end.
        if(ping.getNSamples()<800 ||
           pong.getNSamples()<800)
        {
            return(calFail(
                "* CAL Filter:\n\n"+
                "C"+(i+1)+": Not enough samples "+
                ping.getNSamples()+
                ":"+
                pong.getNSamples()
                ));
        }

        // Zero level from the first samples, high level from the rest
        int nstable = 500;
        int nFound = 0;
        // Zero level is the mean of the first 500 ping samples. High level is the mean of pong
        // samples from index 500 to the end, so 800 pong samples average 300 values.
        for(int j=0;j<nstable;j++)
        {
            zeroLevel[i] += pings[j];
            nFound++;
        }
        nFound = 0;
        for(int j=nstable;j<pong.getNSamples();j++)
        {
            highLevel[i] += pongs[j];
            nFound++;
        }
        zeroLevel[i] /= nstable;
        _report.setValue("DacFilterZeroLevel"+(i+1),
            Misc.places(zeroLevel[i],1));
        highLevel[i] /= nFound;
        _report.setValue("DacFilterHighLevel"+(i+1),
            Misc.places(highLevel[i],1));
        // The midpoint is truncated to an int; for example, zero 100.0 and high 5000.0 give 2550.
        midPoint[i] = (int)((zeroLevel[i]+highLevel[i])/2);
        _report.setValue("DacFilterMidPoint"+(i+1),""+midPoint[i]);
    } // i

    for(i=0;i<_nChannels;i++)
    {
        // All limit targets scale with the measured full range through lsb, so a larger step
        // widens every window by the same factor.
        fullRange = highLevel[i] - zeroLevel[i];
        double lsb = fullRange * 20.0 /
              8388608 /
              10.302197802197803;

        double target97Low = lsb * 1.0951327744E06;
        double target98Low = lsb * 1.323302912E06;
        double target98Hi = lsb * 1.9851640831999998E06;
        double target99Low = lsb * 2.3429382144E06;
        double target99Hi = lsb * 2.9406265344000002E06;
        double target998Hi = lsb * 3.37641472E06;

        SMARTSData ping = _ping[i];
        SMARTSData pong = _pong[i];
        int pings[] = ping.getSamples();
        int pongs[] = pong.getSamples();

        int origRatio0=0, origRatio90=0;
        int loIndex=4, hiIndex=5;
        // Fractional position of the midpoint between pong samples 4 and 5; for example,
        // pongs[4]=2000, pongs[5]=3000 and midpoint 2550 give 0.55.
        double ratio = 
            (double)(midPoint[i]-pongs[loIndex])/
            (pongs[hiIndex]-pongs[loIndex]);

        boolean ratio0Needed = true;
        // This first pair is accepted only when the midpoint lies inside the target window and the
        // ratio is in [0,1).
        if(midPoint[i] > zeroLevel[i]+target98Hi &&
           midPoint[i] < zeroLevel[i]+target99Low &&
           ratio>=0.0 && ratio<1.0)
        {
            ratio0Needed = false;
            _report.setValue("DacFilterRatio"+(i+1),
                Misc.places(ratio,6));
        }
        if(ratio0Needed)
        {
            // A ratio in (-1,0) means the crossing is one sample earlier, so samples 3 and 4 are
            // tried; the retries are accepted on the ratio range alone.
            if(ratio> -1.0 && ratio < 0.0)
            {
                origRatio0 = 1;
                loIndex = 3;
                hiIndex = 4;
                ratio = 
                    (double)(midPoint[i]-pongs[loIndex])/
                    (pongs[hiIndex]-pongs[loIndex]);
                if(ratio>=0.0 && ratio<1.0)
                {
                    _report.setValue("DacFilterRatio"+(i+1),
                        Misc.places(ratio,6));
                    ratio0Needed = false;
                }
            }
            // A ratio in [1,2) means the crossing is one sample later, so samples 5 and 6 are
            // tried. This is a separate if, so it sees any ratio recomputed just above.
            if(ratio>=1.0&& ratio < 2.0)
            {
                origRatio90 = 1;
                loIndex = 5;
                hiIndex = 6;
                ratio = 
                    (double)(midPoint[i]-pongs[loIndex])/
                    (pongs[hiIndex]-pongs[loIndex]);
                if(ratio>=0.0 && ratio<1.0)
                {
                    _report.setValue("DacFilterRatio"+(i+1),
                        Misc.places(ratio,6));
                    ratio0Needed = false;
                }
            }
        }
        if(ratio0Needed)
        {
            _report.setValue("DacFilterRatio"+(i+1),
                Misc.places(ratio,6));
        }

        // A result of 1 means no sample pair bracketed the midpoint, and it counts as a failure in
        // status.
        int midCheck = ratio0Needed ? 1 : 0;
        status = accumStatus(status,midCheck);
        reportStatus("DacFilterMidCheck"+(i+1),midCheck);

        // The chosen samples always lie one before loIndex and one after hiIndex: 2 and 5 for the
        // early pair, 4 and 7 for the late pair, 3 and 6 for the default pair.
        int origHiPoint0 = 0, origLoPoint90 = 0;
        if(origRatio0==1)
        {
            origHiPoint0 = pongs[2];
            origLoPoint90 = pongs[5];
        }
        else
        if(origRatio90==1)
        {
            origHiPoint0 = pongs[4];
            origLoPoint90 = pongs[7];
        }
        else
        {
            origHiPoint0 = pongs[3];
            origLoPoint90 = pongs[6];
        }

        // Both points are interpolated by the same ratio, giving values one sample after and one
        // sample before the fractional midpoint crossing.
        int iHiPoint90 = 
                pongs[hiIndex]+(int)((origLoPoint90-pongs[hiIndex])*ratio);
        int iLoPoint0 = 
                origHiPoint0+(int)((pongs[loIndex]-origHiPoint0)*ratio);

        // Slope A is the rise from the midpoint to one sample later. It passes only if it lies
        // strictly between the limits built from target99Hi and target998Hi, each less the
        // midpoint's height above zero.
        double expectedLoSlope = target99Hi-(midPoint[i]-zeroLevel[i]);
        double expectedHiSlope = target998Hi-(midPoint[i]-zeroLevel[i]);
        double actualSlope = iHiPoint90-midPoint[i];

        _report.setValue("DacFilterHiSlopeA"+(i+1),
            Misc.places(expectedHiSlope,6));
        _report.setValue("DacFilterLoSlopeA"+(i+1),
            Misc.places(expectedLoSlope,6));
        _report.setValue("DacFilterSlopeA"+(i+1),
            Misc.places(actualSlope,6));

        int slopeCheck = 1;
        if(actualSlope > expectedLoSlope && 
           actualSlope < expectedHiSlope)
        {
            slopeCheck = 0;
        }
        status = accumStatus(status,slopeCheck);
        reportStatus("DacFilterSlopeA"+(i+1),slopeCheck);

        // Slope B is the rise from one sample earlier to the midpoint. Its limits are the midpoint
        // height less target98Low and less target97Low; the latter is stored as the Hi limit.
        expectedLoSlope = midPoint[i]-zeroLevel[i]-target98Low;
        expectedHiSlope = midPoint[i]-zeroLevel[i]-target97Low;
        actualSlope = midPoint[i]-iLoPoint0;

        _report.setValue("DacFilterHiSlopeB"+(i+1),
            Misc.places(expectedHiSlope,6));
        _report.setValue("DacFilterLoSlopeB"+(i+1),
            Misc.places(expectedLoSlope,6));
        _report.setValue("DacFilterSlopeB"+(i+1),
            Misc.places(actualSlope,6));

        slopeCheck = 1;
        if(actualSlope > expectedLoSlope && 
           actualSlope < expectedHiSlope)
        {
            slopeCheck = 0;
        }
        status = accumStatus(status,slopeCheck);
        reportStatus("DacFilterSlopeB"+(i+1),slopeCheck);

        String cspec = "C"+(i+1)+",";

        // Dump the samples around the ping/pong boundary
        int ntoe = ping.getNSamples()-60;

        for(int j=ntoe;j<ping.getNSamples();j++)
        {
            System.out.println(
                cspec +
                (j-ping.getNSamples()) + "," +
                pings[j]
                );
        }
        for(int j=0;j<60;j++)
        {
            System.out.println(
                cspec +
                j + "," +
                pongs[j]
                );
        }
    } // i

    closeReport();
    statusMessage("Cal filter completed");

    // Returns "OK" unless accumStatus changed it for a failed check; the early failure paths
    // return calFail's result instead.
    return(status);
}

/**
 * Looks up a class by name and rethrows a missing class as NoClassDefFoundError, so callers need
 * not handle the checked exception.
 */
static Class class$(String class_name)
{
    try
    {
        return Class.forName(class_name);
    }
    catch(ClassNotFoundException e)
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
}

/**
 * Dialog state for LBB calibration values: each measured quantity has a panel, a label, a text
 * field, a held string and, for most, a Cal button. The asked strings and _dataChanged hold
 * per-quantity and edit state.
 */
private static class LBBCalDlg extends JDialog {

    JPanel panel1;
    JPanel panel2;
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton okButton;
    JButton cancelButton;
    String[] _e1Rev;
    String[] _e2Rev;
    String[] _e20Rev;

    JPanel q330Temp;
    JLabel q330TempLabel;
    JTextField q330TempText;
    String q330TempStr;

    JPanel tempA;
    JLabel tempALabel;
    JTextField tempAText;
    String tempAStr;

    JPanel tempB;
    JLabel tempBLabel;
    JTextField tempBText;
    String tempBStr;


    JPanel lbbPSU;
    JButton lbbPSUCal;
    JLabel lbbPSULabel;
    JTextField lbbPSUText;
    String lbbPSUStr;

    JPanel tp1Ref;
    JButton tp1RefCal;
    JLabel tp1RefLabel;
    JTextField tp1RefText;
    String tp1RefStr;

    JPanel tp4Ref;
    JButton tp4RefCal;
    JLabel tp4RefLabel;
    JTextField tp4RefText;
    String tp4RefStr;

    JPanel tp3Ref;
    JButton tp3RefCal;
    JLabel tp3RefLabel;
    JTextField tp3RefText;
    String tp3RefStr;

    JPanel gain4Plus;
    JButton gain4PlusCal;
    JLabel gain4PlusLabel;
    JTextField gain4PlusText;
    String gain4PlusStr;

    JPanel gain4Minus;
    JButton gain4MinusCal;
    JLabel gain4MinusLabel;
    JTextField gain4MinusText;
    String gain4MinusStr;

    JPanel gainStageGain;
    JLabel gainStageGainLabel;
    JTextField gainStageGainText;
    String gainStageGainStr;

    JPanel plus12;
    JButton plus12Cal;
    JLabel plus12Label;
    JTextField plus12Text;
    String plus12Str;

    JPanel minus12;
    JButton minus12Cal;
    JLabel minus12Label;
    JTextField minus12Text;
    String minus12Str;

    JPanel highRangeSpan;
    JButton highRangeSpanCal;
    JLabel highRangeSpanLabel;
    JTextField highRangeSpanText;
    String highRangeSpanStr;

    JPanel lowRangeSpan;
    JButton lowRangeSpanCal;
    JLabel lowRangeSpanLabel;
    JTextField lowRangeSpanText;
    String lowRangeSpanStr;

    JPanel dacBufGain;
    JButton dacBufGainCal;
    JLabel dacBufGainLabel;
    JTextField dacBufGainText;
    String dacBufGainStr;

 BorderLayout borderLayout1;
 BorderLayout borderLayout2;
 FlowLayout flowLayout1;
 FlowLayout flowLayout2;

 GridLayout gridLayout1;
 String _lbbsn;

 String askedLBBPSUCal;
 String askedTp1RefCal;
 String askedTp4RefCal;
 String askedTp3RefCal;
 String askedGain4PlusCal;
 String askedGain4MinusCal;
 String askedMinus12Cal;
 String askedPlus12Cal;
 String askedHighRangePlusCal;
 String askedHighRangeMinusCal;
 String askedLowRangePlusCal;
 String askedLowRangeMinusCal;
 String askedDACBufGainPlusCal;
 String askedDACBufGainMinusCal;
 Frame _parent = null;

 boolean _dataChanged = false;

 int STD_BITS;

} // LBBCalDlg

}
