/*
 * Runs a Swing frame for testing Q330 digitizers, with three background threads that share its
 * fields. A broadcast thread asks the frame for a status update about every three seconds. A
 * status thread polls runtime parameters every two seconds: it colors the activity indicator,
 * shows the newest data time, finds the LBB serial and sets which test buttons are enabled. A test
 * thread waits for data, a defined sample rate, an optional GPS lock and a known LBB, then runs
 * the checked tests in a fixed order. The transient config's TestsActive flag links them, since it
 * decides the button states and the test thread clears it at the end, and _mPlusMode picks both
 * the test set and how the LBB serial is found.
 */
package kmi.smarts.guilib;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.ConfigFile;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;

/**
 * The nested static worker classes hold a reference to the frame and read and write its private
 * fields directly, which is why the buttons, check boxes and status values are fields rather than
 * locals.
 */
public class Q330TestGUI extends JFrame
{

    /**
     * Holds the LBBSN value, which the status thread fills from a matching LBB_*.CFG record or
     * through askLBB; the test thread will not start until it is non-empty. Being static, it is
     * shared by every frame and by the static worker classes.
     */
    private static ConfigFile _icfg = null;
    /**
     * Supplies DBDir, where LBB_*.CFG records are searched, and WaitGPS, which adds a
     * clock-quality wait before testing.
     */
    private static ConfigFile _cfg = null;
    /**
     * Supplies LowRangeRef and HighRangeRef for the M-mode span tests; 2.048 and 19.504762 are
     * used when a key is absent.
     */
    private static ConfigFile _lbb = null;

    /**
     * Selects the M test set in TestWorker and, in StatusUpdateWorker, whether a missing LBB
     * serial is asked for through askLBB or looked up by sensor serial in the DBDir records.
     */
    private boolean _mPlusMode = false;

    // Clock time of the most recent status update pass
    private long _lastStatusUpdateTime = 0;

    // Panels
    private JPanel statusPane = new JPanel();

    //  main testing buttons
    private JButton jTestA = new JButton("Abort Tests"); // Terminate currently running/waiting set
    /**
     * Both buttons are enabled and disabled only by StatusUpdateWorker from the TestsActive flag;
     * while it is true Abort is on and All is off.
     */
    private JButton jTestB = new JButton("All"); // Start a set of all tests

    /**
     * The M-prefixed boxes are read only in _mPlusMode and the numbered ones otherwise; jCheck10
     * is not a test but the repeat option, checked after every result.
     */
    private JCheckBox jCheck2 = new JCheckBox(); // These are the individual test selections
    private JCheckBox jCheck3 = new JCheckBox();
    private JCheckBox jCheck4 = new JCheckBox();
    private JCheckBox jCheck5 = new JCheckBox();
    private JCheckBox jCheck6 = new JCheckBox();
    private JCheckBox jCheck9 = new JCheckBox();
    private JCheckBox jCheck10 = new JCheckBox();
    private JCheckBox jCheckM2a = new JCheckBox();
    private JCheckBox jCheckM3a = new JCheckBox();
    private JCheckBox jCheckM5 = new JCheckBox();
    private JCheckBox jCheckM4 = new JCheckBox();
    private JCheckBox jCheckM6 = new JCheckBox();

    /**
     * Its background shows arrival activity: green when the arrivals count changes, red once the
     * count has stayed unchanged for over 30 seconds.
     */
    private JButton systemActivity = new JButton();
    /**
     * Mirrors systemActivity's background so that red is set once rather than on every stale pass.
     */
    private Color activityColor = Color.gray;
    /**
     * Must be assigned before StatusUpdateWorker first sees a nonzero NewestNomTQueued, since that
     * is when it calls setText.
     */
    private LabeledTextField lastDataTime = null;

    //	Workers
    private BroadcastWorker _broadcastWorker = new BroadcastWorker(this);
    /**
     * TestWorker holds off testing until this is 0, posting a sample-rate message every 10
     * seconds.
     */
    private int _arrivalState = 0;

    // LBB Calibration Dialog
    private static class LBBCalDlg extends JDialog
    {

        /**
         * Each adapter only forwards its event to the matching *_actionPerformed method of the
         * dialog it was built with.
         */
        class LBBCalDlg_lbbpsucal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_lbbpsucal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.lbbpsucal_actionPerformed(event);
            }
        }

        class LBBCalDlg_tp1refcal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_tp1refcal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.tp1refcal_actionPerformed(event);
            }
        }

        class LBBCalDlg_tp4refcal_actionAdapter implements ActionListener
        {
            LBBCalDlg adaptee;

            LBBCalDlg_tp4refcal_actionAdapter(LBBCalDlg adaptee)
            {
                this.adaptee = adaptee;
            }

            public void actionPerformed(ActionEvent event)
            {
                adaptee.tp4refcal_actionPerformed(event);
            }
        }

    };

    /**
     * An internal thread that periodically asks the GUI for a status update
     * (about every three seconds) unless it is paused.
     */
    static class BroadcastWorker extends Thread
    {

        /**
         * Read only at the top of each cycle, so pause and unpause take effect on the next cycle,
         * up to about three seconds later.
         */
        boolean _paused;
        /**
         * Remaining 100 ms ticks before the next update; now() zeroes it from another thread.
         */
        int _count;
        private final Q330TestGUI gui;

        BroadcastWorker(Q330TestGUI gui)
        {
            this.gui = gui;
            _paused = false;
            _count = 0;
        }

        public void run()
        {
            RuntimeParams.getParams();
            try
            {
                // An interrupt ends the thread: either this check fails or sleep throws, and the
                // empty catch lets run return quietly.
                while (!isInterrupted())
                {
                    // Count down 30 ticks of 100 ms between updates;
                    // now() cuts the wait short
                    _count = 30;  // about three seconds worth
                    // While paused the countdown still runs, so the thread just idles through each
                    // cycle.
                    if (!_paused)
                        gui.scStatusUpdate();
                    // With _count at 30 this loop sleeps 30 times, about 3000 ms. If now() sets it
                    // to 0 mid-wait, the loop exits after the current 100 ms sleep, so the next
                    // scStatusUpdate follows within about 100 ms.
                    while (_count > 0)
                    {
                        sleep(100);
                        _count--;
                    }
                }
            }
            catch (InterruptedException ex)
            {
            }
        }

        public void pause()
        {
            _paused = true;
        }

        public void unpause()
        {
            _paused = false;
        }

        public void now()
        {
            // StatusUpdateWorker calls this on each unpaused pass, so while it runs the updates
            // follow its two-second rhythm rather than the three-second default.
            _count = 0;
        }//  trigger the next update right away
    };	//	end of BroadcastWorker class

    /**
     * An internal thread that every 2 seconds tracks data arrivals and the
     * last data time, looks up the LBB serial number and enables or disables
     * the test buttons.
     */
    static class StatusUpdateWorker extends Thread
    {

        boolean _paused;
        /**
         * _timeOfLastSystemActivity starts at -1 so the red timeout cannot fire before any arrival
         * is seen; the other two hold the last counter values seen, for change detection.
         */
        long _timeOfLastSystemActivity, _lastNArrivals, _lastDataTime;
        String pvalue, fvalue;
        StringBuffer lvalue;
        private final Q330TestGUI gui;

        StatusUpdateWorker(Q330TestGUI gui)
        {
            this.gui = gui;
            _paused = false;
            _timeOfLastSystemActivity = -1;
            _lastNArrivals = 0;
            _lastDataTime = 0;
        }

        public void run()
        {
            // One Parameters handle is fetched up front and polled on every pass for the arrival
            // count and the newest data time.
            Parameters myParam = RuntimeParams.getParams();
            try
            {
                while (!isInterrupted())
                {
                    // Pausing only skips the activity and data-time updates; the LBB lookup and
                    // button management below still run on every pass.
                    if (!_paused)
                    {
                        // Cuts the broadcast countdown short so that a scStatusUpdate follows this
                        // status pass.
                        gui._broadcastWorker.now();
                        // start a new broadcast cycle
                        gui._lastStatusUpdateTime = System.currentTimeMillis();

                        // look for the number of arrivals
                        long nArrivals = myParam.getLong("DataIntegrator.NArrivals", 0);
                        // Any change in the count, up or down, counts as activity and refreshes
                        // the timestamp.
                        if (nArrivals != _lastNArrivals)
                        {
                            // Runs on the pass where the count leaves zero: a two-argument
                            // PreEvent Published command is broadcast and the title is redrawn. If
                            // the count ever fell back to 0 and rose again, this would run again.
                            if (_lastNArrivals == 0)
                            {
                                // Started handling arrivals
                                // set the runtime params to 'published'
                                Parameters p = new Parameters();
                                p.setValue("Argc", "2");
                                p.setValue("Argv0", "PreEvent");
                                p.setValue("Argv1", "Published");
                                SMARTSModule.broadcast(p);

                                // Update the titles
                                gui.displayTitle();
                            }
                            // set the active flag in sys status box and
                            // remember when we first saw this arrival number
                            _lastNArrivals = nArrivals;
                            // Stamps the activity with this pass's start time, which the stale
                            // check below compares against.
                            _timeOfLastSystemActivity = gui._lastStatusUpdateTime;
                            gui.systemActivity.setBackground(Color.green);
                            gui.activityColor = Color.green;
                        }
                        else if (_timeOfLastSystemActivity > 0 && gui._lastStatusUpdateTime > _timeOfLastSystemActivity + 30000
                                && gui.activityColor != Color.red)
                        {
                            // For example, a change seen at a pass time of 100000 ms turns the
                            // indicator red on the first later pass whose time exceeds 130000 ms,
                            // provided no newer change came first; activityColor keeps this from
                            // repeating.
                            gui.systemActivity.setBackground(Color.red);
                            gui.activityColor = Color.red;
                        }

                        //  look for the last nominal time queued by integrator
                        // but we only need to keep track of changes
                        boolean changes = false;
                        long dataTimeNow = myParam.getLong("DataIntegrator.NewestNomTQueued", 0);
                        // Only a change rewrites the label and revalidates the panel; an unchanged
                        // time leaves the display alone.
                        if (dataTimeNow != _lastDataTime)
                        {	//  oops...it's different
                            _lastDataTime = dataTimeNow;
                            changes = true;
                        }

                        if (changes)
                        {
                            // Show the last data time
                            if (_lastDataTime == 0)
                            {
                                // A value of 0, which is also the default when the key is absent,
                                // shows a translated None rather than a date.
                                gui.lastDataTime.setText(Language.translate("None"));
                            }
                            else
                            {
                                // The nominal time is handed to GMTCalendar and shown in its short
                                // form.
                                GMTCalendar gc = new GMTCalendar(_lastDataTime);
                                gui.lastDataTime.setText(gc.toShortString());
                            }

                            // Update the Panel
                            gui.statusPane.revalidate();
                        }

                    } //  end of 'not paused' block

                    // Check for the LBB serial number
                    if (_icfg.getValue("LBBSN") == null)
                    {
                        // In M mode the user is asked through askLBB; a false answer leaves LBBSN
                        // null, so the question comes again on the next pass, about two seconds
                        // later.
                        if (gui._mPlusMode)
                        {	//  fire dialog and hope for some response
                            if (gui.askLBB(true))
                            {	//  answered yes and results stored
                                // A true answer is followed by a second check of LBBSN, and the
                                // title is refreshed only when a value is actually present.
                                if (_icfg.getValue("LBBSN") == null)
                                {
                                    System.out.println("Re-reading LBB serial number (got zeros)");
                                }
                                else
                                {
                                    gui.displayTitle();
                                }
                            }
                        }
                        else
                        {
                            // Otherwise the sensor serial is read from the runtime parameters,
                            // using the key that ParamsList.tokenize builds from the
                            // LocalSeismoSer1 template with dig1 for sta.
                            String esn = RuntimeParams.getParams().
                                    getValue(ParamsList.tokenize("$sta$.LocalSeismoSer1", "sta", "dig1"));
                            if (esn != null)
                            {
                                // see if we can find it in our DB
                                String dbdir = _cfg.getValue("DBDir", "C:\\Temp\\");
                                // listFiles returns null when DBDir is missing or is not a
                                // directory; the loop guard then skips the scan and the not-found
                                // branch below runs.
                                File[] files = new File(dbdir).listFiles();
                                for (int fi = 0; files != null && fi < files.length; fi++)
                                {
                                    String name = files[fi].getName();
                                    // The name match ignores case, so lbb_x.cfg and LBB_X.CFG both
                                    // qualify.
                                    if (name.toUpperCase().startsWith("LBB_") && name.toUpperCase().endsWith(".CFG"))
                                    {	// scan this one
                                        ConfigFile lcf = new ConfigFile(dbdir + name);
                                        try
                                        {
                                            lcf.read();
                                            String esn1 = lcf.getValue("SensorAULAN");
                                            // A record with no SensorAULAN, or with a different
                                            // serial compared ignoring case, is skipped.
                                            if (esn1 == null || !esn1.equalsIgnoreCase(esn))
                                            {
                                                continue;
                                            };
                                            // The first matching record wins: its LBBSN is copied
                                            // into _icfg and its path is handed to lbbRead, and
                                            // the break stops the scan so later duplicates are
                                            // ignored.
                                            _icfg.setValue("LBBSN", lcf.getValue("LBBSN"));
                                            gui.lbbRead(dbdir + name);
                                            break;
                                        }
                                        catch (IOException ex)
                                        {
                                            // A record that fails to read is skipped, and the scan
                                            // continues with the next file.
                                            continue;
                                        }
                                    }
                                }
                                // When no record matched, the whole lookup repeats on every pass
                                // until LBBSN is set.
                                if (_icfg.getValue("LBBSN") == null)
                                {
                                    // failed to find a record for this sensor!
                                    if (esn.equals("0000000000000000"))
                                    {
                                        // An all-zero serial leads to a one-argument q330rqfixpkt
                                        // broadcast before the next attempt; any other unmatched
                                        // serial only prints a console message, once per pass.
                                        System.out.println("Re-reading LBB serial number (got zeros)");
                                        Parameters p = new Parameters();
                                        p.setValue("Argc", "1");
                                        p.setValue("Argv0", "q330rqfixpkt");
                                        SMARTSModule.broadcast(p);
                                    }
                                    else
                                    {
                                        System.out.println("New LBB " + esn + " found - not in database?");
                                    }
                                }
                                else
                                {
                                    // Got it - update titles
                                    gui.displayTitle();
                                }
                            }
                            else
                            {
                                // don't have LBB info
                                Parameters p = new Parameters();
                                // When no serial is reported at all, a one-argument q330rqfixed
                                // request is broadcast; this repeats every pass until the serial
                                // appears.
                                p.setValue("Argc", "1");
                                p.setValue("Argv0", "q330rqfixed");
                                SMARTSModule.broadcast(p);
                            }
                        }
                    }

                    // Manage the button set - grey out the start button while tests are active,
                    // reactivate it when they are idle
                    if (SMARTSModule.getTransientConfig().getBoolean("TestsActive", true))
                    {
                        // TestsActive defaults to true when absent, so until the flag is written
                        // Abort is enabled and All is disabled.
                        gui.jTestA.setEnabled(true);
                        gui.jTestB.setEnabled(false);
                    }
                    else
                    {
                        gui.jTestA.setEnabled(false);
                        // All is enabled only once arrivals have been seen; with none it keeps
                        // whatever state it already had, since nothing in this branch disables it.
                        if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) > 0)
                        {
                            gui.jTestB.setEnabled(true);
                        }
                    }

                    // A fixed two-second gap follows each pass; an interrupt here ends the thread
                    // through the catch below.
                    sleep(2000);
                } //  end of outer while

            }
            catch (InterruptedException ex)
            {
            }
        }

        public void pause()
        {
            _paused = true;
        }

        public void unpause()
        {
            _paused = false;
        }
    };	//	end of StatusUpdateWorker class

    /**
     * The test driver thread waits for the conditions that must exist to start
     * any testing, then runs each selected test in sequence. With the repeat
     * option checked, the set is run again until a test fails or is aborted.
     * Finally the CSV is written, the transient test settings are cleared and
     * the report is shown.
     */
    static class TestWorker extends Thread
    {

        private final Q330TestGUI gui;

        TestWorker(Q330TestGUI gui)
        {
            this.gui = gui;
        }

        public void run()
        {
            String res;	//	result
            // Wait for all conditions to arrive before proceeding
            do
            {
                // The conditions are checked in a fixed order: arrivals, _arrivalState, GPS when
                // WaitGPS is set, then LBBSN. Each failure posts its message, sleeps 10 seconds
                // and continues, which restarts the checks from the first, so a condition that
                // lapses while the thread waits on a later one is caught again.
                if (RuntimeParams.getParams().getLong("DataIntegrator.NArrivals", 0) <= 0)
                {
                    gui.statusMessage("Waiting for data to be published");
                    Misc.sleep(10000);
                    continue;
                }

                if (gui._arrivalState != 0)
                {
                    gui.statusMessage("Waiting for sample rate to be defined");
                    Misc.sleep(10000);
                    continue;
                }

                if (_cfg.getBoolean("WaitGPS", false))
                {	// also wait for GPS to be available
                    // The clock quality must equal the string 100 exactly; a missing value
                    // defaults to 0 and keeps the thread waiting.
                    if (!RuntimeParams.getParams().getValue(ParamsList.tokenize("$sta$.LocalClockQuality", "sta", "dig1"), "0").
                            equals("100"))
                    {
                        gui.statusMessage("Waiting for GPS at 100%");
                        Misc.sleep(10000);
                        continue;
                    }
                }

                // The empty-string default makes a missing LBBSN and an empty one both count as
                // undiscovered.
                if (_icfg.getValue("LBBSN", "").length() <= 0)
                {
                    gui.statusMessage("Waiting for LBB to be discovered");
                    Misc.sleep(10000);
                    continue;
                }
                break; // passed all conditions
            }
            while (true);

            gui.statusMessage("Testing ready to start...");

            while (true)	//  do again until cancelled
            {
                // Reset on every pass so that a pass with no boxes checked leaves it null for the
                // check after the test blocks.
                res = null;
                // Now go through all checked tests in sequence
                if (gui._mPlusMode)
                {
                    // Each block runs one checked test and returns from run when the result is
                    // null, which also skips the CSV, the clearing of TestsActive and the report.
                    // With jCheck10 checked, any result other than OK, compared ignoring case,
                    // returns before accumTestResults records it.
                    if (gui.jCheckM3a.isSelected())
                    {
                        // The reference value comes from _lbb, or the default when the key is
                        // absent; the other arguments are passed as they stand.
                        res = gui.doTestM2("Low", _lbb.getDouble("LowRangeRef", (double) 2.048), 131, 1, 1);
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        // In M mode the low-range test runs before the high-range one and is
                        // recorded under id 3.
                        gui.accumTestResults("3", "Lo Span/Zero", res, gui.jCheckM3a);
                    }
                    if (gui.jCheckM2a.isSelected())
                    {
                        res = gui.doTestM2("High", _lbb.getDouble("HighRangeRef", (double) 19.504762), 132, 0, 1);
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("2", "Hi Span/Zero", res, gui.jCheckM2a);
                    }
                    if (gui.jCheckM4.isSelected())
                    {
                        res = gui.doTestM4();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("4", "DAC Span/Zero", res, gui.jCheckM4);
                    }
                    if (gui.jCheckM5.isSelected())
                    {
                        res = gui.doTestM5();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("5", "CMRR Test", res, gui.jCheckM5);
                    }
                    if (gui.jCheckM6.isSelected())
                    {
                        res = gui.doTestM6();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("6", "MPOS Span/Zero", res, gui.jCheckM6);
                    }
                }	//  end of M generation specific tests
                else
                {	// Q330-1 tests
                    // The Q330-1 order is low span, high span, DAC, MPOS, calibration filter, then
                    // temperature and serial; each result's id comes from its accumTestResults
                    // call, not from the order of the runs.
                    if (gui.jCheck3.isSelected())
                    {
                        res = gui.doTest3();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("3", "Low Span/Zero", res, gui.jCheck3);
                    }
                    if (gui.jCheck2.isSelected())
                    {
                        res = gui.doTest2();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("2", "High Span/Zero", res, gui.jCheck2);
                    }
                    if (gui.jCheck4.isSelected())
                    {
                        res = gui.doTest4();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("4", "DAC Span/Zero", res, gui.jCheck4);
                    }
                    if (gui.jCheck6.isSelected())
                    {
                        res = gui.doTest6();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("6", "MPOS Span/Zero", res, gui.jCheck6);
                    }
                    if (gui.jCheck9.isSelected())
                    {
                        res = gui.doTest9();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("9", "Cal Filter", res, gui.jCheck9);
                    }
                    if (gui.jCheck5.isSelected())
                    {
                        res = gui.doTest5();
                        if (res == null)
                        {
                            return;
                        }
                        if (gui.jCheck10.isSelected() && !res.equalsIgnoreCase("OK"))
                        {
                            return; // trap error
                        };
                        gui.accumTestResults("5", "Temperature & ESN", res, gui.jCheck5);
                    }
                } // end of Q330 generation-specific else block

                // no test was run in this pass
                if (res == null)
                {
                    // res is null here only when no box was checked, because a test returning null
                    // has already left run; the thread then ends with a restart message and does
                    // not touch TestsActive.
                    gui.statusMessage("Test will restart");
                    return;
                }
                // With repeat checked the whole selected set runs again; because the only exits
                // are the returns above, the CSV and report steps below are reached only when
                // repeat is off.
                if (gui.jCheck10.isSelected())
                {
                    continue;
                    //	no need to set results for UNselected tests to DONE
                }
                // The flag is passed into and returned from each accumNotRun call in turn, so each
                // call sees what the earlier ones produced.
                boolean not = false;

                // place the not-run status into the results of the tests that were not selected
                if (gui._mPlusMode)
                {
                    // The not-run entries list this mode's test ids and labels in the same order
                    // as the runs above.
                    not = gui.accumNotRun("3", "Low Span/Zero", not);
                    not = gui.accumNotRun("2", "High Span/Zero", not);
                    not = gui.accumNotRun("4", "DAC Span/Zero", not);
                    not = gui.accumNotRun("5", "CMRR Test", not);
                    not = gui.accumNotRun("6", "MPOS Span/Zero", not);
                }
                else
                {
                    // for Q330-1
                    not = gui.accumNotRun("3", "Low Span/Zero", not);
                    not = gui.accumNotRun("2", "High Span/Zero", not);
                    not = gui.accumNotRun("4", "DAC Span/Zero", not);
                    not = gui.accumNotRun("6", "MPOS Span/Zero", not);
                    not = gui.accumNotRun("9", "Cal Filter", not);
                    not = gui.accumNotRun("5", "Temperature & ESN", not);
                }
                break;
            }

            // Write the CSV, clear the transient test settings and generate the report
            ConfigFile icfg = SMARTSModule.getTransientConfig();
            // TestTime, or NA when absent, is passed to writeCSV before the transient keys are
            // cleared, since TestTime is cleared just below.
            gui.writeCSV(icfg.getValue("TestTime", "NA"));

            // Writing false lets StatusUpdateWorker, on its next pass, disable Abort and, once
            // arrivals have been seen, enable All again.
            icfg.setValue("TestsActive", "false");
            icfg.setValue("DoTests", null);
            icfg.setValue("DontTests", null);
            icfg.setValue("TestName", null);
            icfg.setValue("TestTime", null);

            // The report is shown only after the CSV is written and the transient test keys are
            // cleared.
            gui.displayReport();
        }

    };	//	end of TestWorker
}
