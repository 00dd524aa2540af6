/*
 * Swing frame for a multi-channel unit test station. It converts voltage limits into per-channel
 * ADC count thresholds and waits for a shared state word to clear, and it keeps a per-unit report
 * config whose fields are flattened into an appended CSV row. It also handles the menu and button
 * actions. The static configs _icfg (unit and board serials), _cfg (directories and the mode flag)
 * and _lbb (board database record) are read by most handlers, so they must be loaded before those
 * handlers run. Long actions run on their own threads with their button disabled, and board
 * records are edited, calibrated through a modal dialog and exported, with a NeedExport flag
 * gating recalibration.
 */
package kmi.smarts.guilib;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class Q330TestGUI extends JFrame
{
    /**
     * Static unit config that supplies UnitSN and LBBSN, which name the report, CSV and board
     * database files.
     */
    private static ConfigFile _icfg  = null;//!< Config file
    private String       _cfgName  = null;  //!<Configuration file name
    /**
     * Static main config loaded from _cfgName; it supplies ReportDir, DBDir and the MPlus flag and
     * is reread after the parameter editor is accepted.
     */
    private static ConfigFile _cfg = null;  //!< Config file
    private String       _lbbName  = null;  //!< LBB DB file name
    /**
     * Static record of the selected board, stored as LBB_<LBBSN>.cfg in DBDir;
     * database_actionPerformed replaces it and lbbcal_actionPerformed rereads it.
     */
    private static ConfigFile _lbb = null;  //!< LBB DB file
    /**
     * Mode at startup; MPlusSPlus_actionPerformed compares the checkbox against it to decide
     * whether a restart is needed.
     */
    private boolean _mPlusMode = false;     //!< Starting M+ mode flag

    private JButton dacOut   = new JButton("DAC Step");
    private JButton q330Gain = new JButton("Gain");
    private JCheckBox  jCheck11 = new JCheckBox();
    
    /**
     * Passed unchanged as Argv3 of the DAC step command.
     */
    private int          _scBits   = 0;
    private int          _nChannels = 0; //!< Total channels on unit
    private ConfigFile   _report = null; //!< Current report file
    /**
     * Per-channel thresholds in ADC counts filled by waitBelow and waitBelowMinus; both arrays
     * must already hold at least _nChannels entries when those are called.
     */
    private int []       _calLimit = null;
    private boolean[]    _calValidate = null;
    /**
     * Handshake word: waitBelow sets 4 and waitBelowMinus sets 5, then both poll until some other
     * thread puts it back to 0, the idle value.
     */
    private int          _arrivalState = 0;

    /**
     * Parent window handed to the ParamEditor dialogs.
     */
    private Q330TestGUI _testGUI = null;

    /**
     * Converts a voltage limit to counts on every channel, arms state 4, then polls once a second
     * until the state clears (true) or tout seconds pass (false). Config keys come from
     * substituting dig1 and the 1-based channel number into the pattern, e.g. dig1.ch3.FullScale.
     */
    boolean waitBelow(double limit, int tout)
    {
    long t = System.currentTimeMillis() + (tout * 1000);
        for(int i=0; i< _nChannels; i++)
        {
        double _fs = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            2.5);
        double _adcCounts = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            0x800000);

            // With the defaults of 2.5 full scale and 0x800000 (8388608) counts, a limit of 0.5
            // gives 0.5/2.5*8388608 = 1677721.6, which the cast truncates to 1677721. The validate
            // flag is reset so each channel starts unconfirmed.
            _calLimit[i] = (int)((limit/_fs)*_adcCounts);
            _calValidate[i] = false;
        }
        // Armed only after all thresholds are written, so the watcher never sees a half-filled
        // table.
        _arrivalState = 4;
        while(_arrivalState != 0)
        {
            // The deadline is checked before each sleep, so the wait can run up to a second past
            // tout; a state already at 0 returns true at once.
            if(System.currentTimeMillis() > t)
            return false;
            Misc.sleep(1000);
        }
        return true;
    }

    /**
     * Identical conversion and timeout to waitBelow, but it arms state 5 so the code watching
     * _arrivalState can apply the negative-side check.
     */
    boolean waitBelowMinus(double limit, int tout)
    {
    long t = System.currentTimeMillis() + (tout * 1000);
        for(int i=0; i< _nChannels; i++)
        {
        double _fs = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            2.5);
        double _adcCounts = SMARTSModule.getHardwareConfig().getDouble(
            ParamsList.tokenize(
                ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", "dig1"), 
                "ch", (""+(i+1))), 
            0x800000);

            _calLimit[i] = (int)((limit/_fs)*_adcCounts);
            _calValidate[i] = false;
        }
        _arrivalState = 5;
        while(_arrivalState != 0)
        {
            if(System.currentTimeMillis() > t)
            return false;
            Misc.sleep(1000);
        }
        return true;
    }

    /**
     * Loads Unit_Test_<UnitSN>.cfg from ReportDir into _report and returns false if the read
     * fails; _report is replaced either way.
     */
    boolean openReport()
    {
        _report = 
            new ConfigFile(
                _cfg.getValue("ReportDir", "C:\\Temp\\")+              
                "Unit_Test_"+
                _icfg.getValue("UnitSN", "")+
                ".cfg");

        try
        {
            _report.read();
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Stores a pass/fail code under Result_<what> and returns text to append to a status message:
     * 0 gives " (OK)\n", 1 gives " (BAD)\n", and any other code gives " (??)\n". openReport must
     * come first, because _report is dereferenced.
     */
    String
    reportStatus(String what, int status)
    {
    String t = "??";
        switch(status)
        {
            case 0: t = "OK"; break;
            case 1: t = "BAD"; break;
        }

        _report.setValue("Result_"+what, t);
        return " ("+t+")\n";
    }

    /**
     * Only drops the reference and writes nothing, so a later reportStatus needs another
     * openReport.
     */
    boolean closeReport()
    {
        _report = null;
        return true;
    }

    /**
     * Appends one row for the current unit to Unit_Test_<UnitSN>.csv in ReportDir, writing the
     * header first if the file did not exist yet; returns false on an I/O error.
     */
    boolean
    writeCSV(String when)
    {                                       
    // Column order of the CSV. The header and data rows both follow it, so editing it keeps new
    // rows consistent but shifts them against rows already in an existing file.
    String Order[] = new String[]
    {
    "UnitSN",
    "When",
    "NChannels",
    "LBBSN",

    "Result_LowZero1",
    "Result_LowZero2",
    "Result_LowZero3",
    "Result_LowZero4",
    "Result_LowZero5",
    "Result_LowZero6",

    "Result_LowNoise1",
    "Result_LowNoise2",
    "Result_LowNoise3",
    "Result_LowNoise4",
    "Result_LowNoise5",
    "Result_LowNoise6",

    "Result_LowSpan1",
    "Result_LowSpan2",
    "Result_LowSpan3",
    "Result_LowSpan4",
    "Result_LowSpan5",
    "Result_LowSpan6",

    "Result_LowSpanError1",
    "Result_LowSpanError2",
    "Result_LowSpanError3",
    "Result_LowSpanError4",
    "Result_LowSpanError5",
    "Result_LowSpanError6",

    "Result_SymmetryLow1",
    "Result_SymmetryLow2",
    "Result_SymmetryLow3",
    "Result_SymmetryLow4",
    "Result_SymmetryLow5",
    "Result_SymmetryLow6",

    "Result_HighZero1",
    "Result_HighZero2",
    "Result_HighZero3",
    "Result_HighZero4",
    "Result_HighZero5",
    "Result_HighZero6",

    "Result_HighNoise1",
    "Result_HighNoise2",
    "Result_HighNoise3",
    "Result_HighNoise4",
    "Result_HighNoise5",
    "Result_HighNoise6",

    "Result_HighSpan1",
    "Result_HighSpan2",
    "Result_HighSpan3",
    "Result_HighSpan4",
    "Result_HighSpan5",
    "Result_HighSpan6",

    "Result_HighSpan1",
    "Result_HighSpan2",
    "Result_HighSpan3",
    "Result_HighSpan4",
    "Result_HighSpan5",
    "Result_HighSpan6",

    "Result_SymmetryHighError1",
    "Result_SymmetryHighError2",
    "Result_SymmetryHighError3",
    "Result_SymmetryHighError4",
    "Result_SymmetryHighError5",
    "Result_SymmetryHighError6",

    "Result_DACZero",

    "Result_DacFilterMidCheck1",
    "Result_DacFilterMidCheck2",
    "Result_DacFilterMidCheck3",
    "Result_DacFilterMidCheck4",
    "Result_DacFilterMidCheck5",
    "Result_DacFilterMidCheck6",

    "Result_DacFilterSlopeA1",
    "Result_DacFilterSlopeA2",
    "Result_DacFilterSlopeA3",
    "Result_DacFilterSlopeA4",
    "Result_DacFilterSlopeA5",
    "Result_DacFilterSlopeA6",

    "Result_DacFilterSlopeB1",
    "Result_DacFilterSlopeB2",
    "Result_DacFilterSlopeB3",
    "Result_DacFilterSlopeB4",
    "Result_DacFilterSlopeB5",
    "Result_DacFilterSlopeB6",

    "Result_DACSpan",
    "Result_DACSpan2",
    "Result_DACSymmetry",
    "Result_DACSymmetry2",

    "Result_MPOSGnd1",
    "Result_MPOSGnd2",
    "Result_MPOSGnd3",
    "Result_MPOSGnd4",
    "Result_MPOSGnd5",
    "Result_MPOSGnd6",

    "Result_MPOSOpen1",
    "Result_MPOSOpen2",
    "Result_MPOSOpen3",
    "Result_MPOSOpen4",
    "Result_MPOSOpen5",
    "Result_MPOSOpen6",

    "Result_MPOSSpan1",
    "Result_MPOSSpan2",
    "Result_MPOSSpan3",
    "Result_MPOSSpan4",
    "Result_MPOSSpan5",
    "Result_MPOSSpan6",

    "LowZero1",
    "LowZero2",
    "LowZero3",
    "LowZero4",
    "LowZero5",
    "LowZero6",

    "LowNoise1",
    "LowNoise2",
    "LowNoise3",
    "LowNoise4",
    "LowNoise5",
    "LowNoise6",

    "LowMinus1",
    "LowMinus2",
    "LowMinus3",
    "LowMinus4",
    "LowMinus5",
    "LowMinus6",

    "LowPlus1",
    "LowPlus2",
    "LowPlus3",
    "LowPlus4",
    "LowPlus5",
    "LowPlus6",

    "Low2Zero1",
    "Low2Zero2",
    "Low2Zero3",
    "Low2Zero4",
    "Low2Zero5",
    "Low2Zero6",

    "Low2Noise1",
    "Low2Noise2",
    "Low2Noise3",
    "Low2Noise4",
    "Low2Noise5",
    "Low2Noise6",

    "SymmetryLow1",
    "SymmetryLow2",
    "SymmetryLow3",
    "SymmetryLow4",
    "SymmetryLow5",
    "SymmetryLow6",

    "HighZero1",
    "HighZero2",
    "HighZero3",
    "HighZero4",
    "HighZero5",
    "HighZero6",

    "HighNoise1",
    "HighNoise2",
    "HighNoise3",
    "HighNoise4",
    "HighNoise5",
    "HighNoise6",

    "HighMinus1",
    "HighMinus2",
    "HighMinus3",
    "HighMinus4",
    "HighMinus5",
    "HighMinus6",

    "HighPlus1",
    "HighPlus2",
    "HighPlus3",
    "HighPlus4",
    "HighPlus5",
    "HighPlus6",

    "High2Zero1",
    "High2Zero2",
    "High2Zero3",
    "High2Zero4",
    "High2Zero5",
    "High2Zero6",

    "High2Noise1",
    "High2Noise2",
    "High2Noise3",
    "High2Noise4",
    "High2Noise5",
    "High2Noise6",

    "SymmetryHigh1",
    "SymmetryHigh2",
    "SymmetryHigh3",
    "SymmetryHigh4",
    "SymmetryHigh5",
    "SymmetryHigh6",
    
    "DACMinus",
    "DACMinusRaw",
    "DACMinusZero",
    "DACMinusZeroRaw",
    "DACPlus",
    "DACPlusRaw",
    "DACPlusZero",
    "DACPlusZeroRaw",
    "DACSymmetry",

    "MPOSGnd1",
    "MPOSGnd2",
    "MPOSGnd3",
    "MPOSGnd4",
    "MPOSGnd5",
    "MPOSGnd6",

    "MPOSMinus1",
    "MPOSMinus2",
    "MPOSMinus3",
    "MPOSMinus4",
    "MPOSMinus5",
    "MPOSMinus6",

    "MPOSOpen1",
    "MPOSOpen2",
    "MPOSOpen3",
    "MPOSOpen4",
    "MPOSOpen5",
    "MPOSOpen6",

    "MPOSPlus1",
    "MPOSPlus2",
    "MPOSPlus3",
    "MPOSPlus4",
    "MPOSPlus5",
    "MPOSPlus6",

    "TemperatureA",
    "TemperatureB",
    "LBBESNA",
    "LBBESNB",

    "Result_HighSettle1",
    "Result_HighSettle2",
    "Result_HighSettle3",
    "Result_HighSettle4",
    "Result_HighSettle5",
    "Result_HighSettle6",

    "HighSettle1",
    "HighSettle2",
    "HighSettle3",
    "HighSettle4",
    "HighSettle5",
    "HighSettle6",
    }; 

    String fname = _cfg.getValue("ReportDir", "C:\\Temp\\")+              
        "Unit_Test_"+
        _icfg.getValue("UnitSN", "")+
        ".csv";
    boolean first = false;

        // Checked before the stream opens, because opening in append mode creates the file and the
        // header decision would then be lost.
        if(!(new File(fname).exists())) first = true;

        try
        {
            // Rereads the report from disk so the row reflects the latest saved results; any field
            // the report lacks comes out as NA.
            openReport();
            BufferedOutputStream s =
                new BufferedOutputStream((new FileOutputStream(fname, true)));

            if(first) //Write header first
            {
            String b = "";

                for(int i=0; i < Order.length; i++)
                {
                    if(i != 0) b+=",";
                    b+=Order[i];
                }

                s.write(b.getBytes());
                s.write("\r\n".getBytes());
            }

        String b = "";
            for(int i=0; i < Order.length; i++)
            {
                if(i != 0) b+=",";
                // Only the When column comes from the argument; every other column, including
                // UnitSN and LBBSN, is taken from the report file.
                if(Order[i].equalsIgnoreCase("when"))
                    b+=when;
                else
                    b+=_report.getValue(Order[i], "NA");
            }
            s.write(b.getBytes());
            s.write("\r\n".getBytes());

            s.close();
            closeReport();
        }
        catch (IOException e)
        {
            System.out.println("CSV write error: "+e.toString());
            return false;
        }
        return true;
    }
    
    public void jMenuHelpAbout_actionPerformed(ActionEvent e) 
    {
        GUI.info("Q330S+ Test GUI, v2.10\nCopyright (c) Example Corp 2011-2019");
    }

    /**
     * Opens the parameter editor on the main config using Q330Test.ped from the working directory.
     * If the edit is accepted, _cfg is reread so the in-memory settings match; a read failure is
     * ignored and the old values stay.
     */
    void testgui_actionPerformed(ActionEvent e)
    {
		if(!(new File("Q330Test.ped")).exists())
		{
			GUI.error("Q330Test.ped does not exist!");
			return;
		}

        ParamEditor dlg = 
            new ParamEditor(_testGUI, "Test GUI Parameter Editor", 
                "Q330Test.ped", _cfgName);

        if(!dlg.isCancelled())
        {
            try { _cfg.read(); } catch (IOException ee) {}
        }
    }

    /**
     * Acts only when the checkbox differs from the starting mode: it stores MPlus as "true" or
     * "false" in _cfg, then shuts the module factory down so the program restarts in the other
     * mode.
     */
    void MPlusSPlus_actionPerformed(ActionEvent e)
    {
        if(jCheck11.isSelected() != _mPlusMode)
        {
            if(jCheck11.isSelected())
                _cfg.setValue("MPlus", "true");
            else
                _cfg.setValue("MPlus", "false");

            GUI.info("Restarting to change M+/S+ modes");
            SMARTSModuleFactory.shutdown();
        }
    }

    /**
     * Sends one DAC step command on its own thread, because it then waits 60 seconds. The button
     * stays disabled for that time and is re-enabled on every exit path.
     */
    void dacOut_actionPerformed(ActionEvent e) 
    {
        new Thread (
            new Runnable()
            {
                public void run() 
                {
                    dacOut.setEnabled(false);

                int amp = 0;
                String ss = GUI.getString(
                    "Enter amplitude",
                    "Amplitude? -6 to -102 dB");

                    if(ss == null){dacOut.setEnabled(true); return;}

                    amp=Misc.atoi(ss);

                    if( amp >= 0)  //!< invalid
                    {
                        GUI.error(
                            "Amplitude must be < 0");
                        dacOut.setEnabled(true);
                        return;
                    }

                    // Integer division truncates toward zero. For example, -30 gives -5+1 = -4, so
                    // 4 steps are sent and -(4+1)*6 = -30 is reported; -6 and -10 both give 0
                    // steps and report -6; -102 gives 16 steps. Only amp >= 0 is rejected, so -3
                    // gives 1 step and reports -12.
                    ss = ""+Math.abs((amp/6)+1);
                int steps = Misc.atoi(ss);
                
                    // Reports the amplitude implied by the step count, not the value typed.
                    statusMessage("Amplitude set to -"+
                        ((steps+1)*6));

                Parameters p = new Parameters();
                    p.setValue("Argc", "6");
                    p.setValue("Argv0", "SNSCAL");
                    p.setValue("Argv1", "3");
                    p.setValue("Argv2", "30");
                    p.setValue("Argv3", ""+_scBits);
                    p.setValue("Argv4", "0");
                    // Argv5 carries the step count computed above; the other arguments are fixed.
                    p.setValue("Argv5", ss);

                    SMARTSModule.broadcast(p);
                    // Pressing the button again during this wait is impossible, because it stays
                    // disabled until after the sleep.
                    Misc.sleep(60000);
                    statusMessage("Ready");
                    dacOut.setEnabled(true);
                }
            }).start();
    }

    /**
     * Changes the gain on its own thread, accepting only powers of two from 1 to 64, and checks
     * the request against the range implied by the current hardware config.
     */
    void q330Gain_actionPerformed(ActionEvent e) 
    {
        new Thread (
            new Runnable()
            {
                public void run() 
                {
                    q330Gain.setEnabled(false);

                int newgain;
                String ss = GUI.getString(
                    "Enter Gain",
                    "Gain? 1-64");

                    if(ss == null)
                    {
                        GUI.error("No gain entered");
                        q330Gain.setEnabled(true);
                        return;
                    }

                    newgain=Misc.atoi(ss);

                    switch(newgain)
                    {
                        case 1:
                        case 2:
                        case 4:
                        case 8:
                        case 16:
                        case 32:
                        case 64:
                            break;
                        default:
                            GUI.error("Invalid gain entered");
                            q330Gain.setEnabled(true);
                            return;
                    }

                String strGain = ""+newgain;
                String _hardwareFile = "."+File.separatorChar+"config"+
                    File.separatorChar+"hardware.cfg";
                // Read from config/hardware.cfg under the working directory; if that file is
                // unreadable, the current gain defaults to 1.
                ConfigFile _hardwareCFG=new ConfigFile(_hardwareFile);

                    try{_hardwareCFG.read();}catch(IOException ex){}

                // Only channel 1's gain is taken as the current gain.
                int gain1 = _hardwareCFG.getInt(
                        ParamsList.tokenize(
                            ParamsList.tokenize("$sta$.ch$ch$.Gain", "sta", "dig1"), 
                            "ch", "1"), 
                        1);

                    //Range check from actual range, not previous set gain
                int range=0;

                    // When validateHighRange accepts channel 1's current gain, range 0 applies and
                    // gains above 8 are rejected; otherwise range 1 applies, with the 64 ceiling.
                    if(validateHighRange(range, gain1, false))
                    {
                        range = 0;        
                        if(newgain > 8) //!< High range limit
                        {
                            GUI.error("Invalid gain entered for this range");
                            q330Gain.setEnabled(true);
                            return;
                        }
                    }
                    else
                    {
                        range = 1;
                        if(newgain > 64) //!< Low range limit
                        {
                            GUI.error("Invalid gain entered for this range");
                            q330Gain.setEnabled(true);
                            return;
                        }
                    }

                Parameters p = new Parameters();
                    // correctRange runs only when the gain actually changes; picking the current
                    // gain just reports Ready.
                    if(newgain != gain1)
                    {
                        correctRange(range, newgain, false, true);
                    }                     
                    statusMessage("Ready");
                    Misc.sleep(2000);
                    q330Gain.setEnabled(true);
                }
            }).start();
    }

    /**
     * Opens LBB_<LBBSN>.cfg in DBDir for the board chosen through askLBB(false) and makes it the
     * shared _lbb record.
     */
    void database_actionPerformed(ActionEvent e)
    {
        if(!(new File("Q330LBB.ped")).exists())
        {
            GUI.error("Q330LBB.ped does not exist!");
            return;
        }

        if(!askLBB(false)) return;

        _lbbName = _cfg.getValue("DBDir", "C:\\Temp\\")+
            "LBB_"+
            _icfg.getValue("LBBSN", "")+
            ".cfg";
        _lbb = new ConfigFile (_lbbName);

        try
        { 
            _lbb.read();
        } catch (IOException ee) 
        {
           // A missing or unreadable record is seeded with the serial and these fixed values, so
           // the editor opens on a filled-in record.
           _lbb.setValue("LBBSN", _icfg.getValue("LBBSN", ""));
           _lbb.setValue("HighRangeRef", "16.875");
           _lbb.setValue("LowRangeRef", "2.048");
           _lbb.setValue("DACBufferGain", "2.000");
        }

        ParamEditor dlg = 
            new ParamEditor(_testGUI, "LBB DataBase Parameter Editor", 
                "Q330LBB.ped", _lbbName);
        // Reread after acceptance so _lbb holds what the editor saved.
        if(!dlg.isCancelled())
        {
            try{_lbb.read();}catch(IOException ee){}
        }
    }

    /**
     * Runs the checks in order: the definition file, validateDataFlow, askLBB(true), then a fresh
     * read of _lbb. Any failure stops before the modal calibration dialog opens.
     */
    void lbbcal_actionPerformed(ActionEvent e)
    {
        if(!(new File("Q330LBB.ped")).exists())
        {
            GUI.error("Q330LBB.ped does not exist!");
            return;
        }

        if(!validateDataFlow()) return;
        if(!askLBB(true)) return;

        try { _lbb.read(); } catch (IOException ee) 
        {
            GUI.error("Can't read LBB data!");
            return;
        }

        // Recalibration is refused while the record is flagged NeedExport=Yes; the export handler
        // below is what sets the flag back to No.
        if(_lbb.getValue("NeedExport", "No").equalsIgnoreCase("Yes"))
        {
            GUI.error("You must export LBB data before you can recalibrate!");
            return;
        }

        LBBCalDlg dlg = new LBBCalDlg(this, this);
        dlg.setModal(true);
        // The dialog is modal, so this handler returns only after it closes.
        dlg.setVisible(true);
    }

    /**
     * Writes one long-format CSV row: board serial, SensorAULAN, CalDoneDate, the variable name
     * and its value, with NA for any missing field. Writer exceptions propagate to the caller.
     */
    void expWrite(BufferedWriter bos,
        ConfigFile icfg, String what) throws IOException
    {
        bos.write(
            icfg.getValue("LBBSN", "NA")+","+
            icfg.getValue("SensorAULAN", "NA")+","+
            icfg.getValue("CalDoneDate", "NA")+","+
            what+","+
            icfg.getValue(what, "NA")+
            "\r\n");
    }

    /**
     * After confirmation, scans DBDir for LBB_*.cfg files, matching the name case-insensitively.
     * Each readable record flagged NeedExport=Yes has its 16 variables written as rows to
     * LBBExport_<timestamp>.csv, and then its flag is set to No.
     */
    void lbbexport_actionPerformed(ActionEvent e)
    {
        if(!(new File("Q330LBB.ped")).exists())
        {
            GUI.error("Q330LBB.ped does not exist!");
            return;
        }

    String fname;
    String dbDir;

        if(GUI.getYesNo("Export recent LBB calibration data?", "Export?"))
        {
        LocalCalendar dc = new LocalCalendar(System.currentTimeMillis());
        BufferedWriter bos = null;
            dbDir = _cfg.getValue("DBDir", "C:\\Temp\\");
            fname = dbDir+"LBBExport_"+dc.toFileName()+".csv";
        ConfigFile lbbDB;

        int records = 0;
        File dbDirFiles = new File(dbDir);
        // File.listFiles returns null when DBDir is missing or not a directory; the loop then
        // throws a NullPointerException, which the general catch reports as LBB Export2.
        File[] files = dbDirFiles.listFiles();

               try
                {
                    for(int i=0; i < files.length; i++)
                    {
                    String fn = files[i].getName();

                        if(
                            (fn.toUpperCase().startsWith("LBB_")) &&
                            (fn.toUpperCase().endsWith(".CFG"))
                        )
                        {
                            //Path+fn
                            lbbDB = new ConfigFile(dbDir+fn);

                            try { 
                                lbbDB.read();
                                } catch (IOException ee) 
                                {
                                    // An unreadable record is skipped without stopping the export.
                                    continue;
                                }

                        //>Add changed ones to the export file
                            if(lbbDB.getValue("NeedExport", "No").equalsIgnoreCase("Yes"))
                            {
                                // The writer and header are created only at the first record that
                                // needs export, so nothing is written when there are no changes;
                                // bos staying null selects the message below.
                                if(bos == null)
                                {
                                    bos = new BufferedWriter(new FileWriter(fname));
                                    bos.write(
                                        "LBBSN,"+
                                        "SensorAULAN,"+
                                        "CalDoneDate,"+
                                        "Variable,"+
                                        "Value\r\n");
                                }
                                expWrite(bos, lbbDB, "CalWho");
                                expWrite(bos, lbbDB, "TP1REF");
                                expWrite(bos, lbbDB, "TP4REF");
                                expWrite(bos, lbbDB, "TP3REF");
                                expWrite(bos, lbbDB, "Gain4Plus");
                                expWrite(bos, lbbDB, "Gain4Minus");
                                expWrite(bos, lbbDB, "GainStageGain");
                                expWrite(bos, lbbDB, "Plus12Supply");
                                expWrite(bos, lbbDB, "Minus12Supply");

                                expWrite(bos, lbbDB, "HighRangeRef");
                                expWrite(bos, lbbDB, "LowRangeRef");
                                expWrite(bos, lbbDB, "DACBufferGain");

                                expWrite(bos, lbbDB, "DMMSN");
                                expWrite(bos, lbbDB, "Q330Temp");
                                expWrite(bos, lbbDB, "SnsATemp");
                                expWrite(bos, lbbDB, "SnsBTemp");

                                // Changes the flag in the loaded ConfigFile object.
                                lbbDB.setValue("NeedExport", "No");
                            }
                        }
                    } //end for files.length

                    if(bos != null)
                    {
                        bos.close();
                        // Opens the finished export file with notepad.
                        SystemCall.run("notepad "+fname, false);
                    }
                    else
                        GUI.info("No LBB records have had any changes since last export!");
                }
                catch (IOException ee)
                {
                    GUI.error("LBB Export1: "+ee.toString());
                }
                catch (Exception eee)
                {
                    GUI.error("LBB Export2: "+eee.toString());
                }
        }
    }
}
