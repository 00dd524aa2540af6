/*
 * A Swing frame and its calibration dialog for an LBB board, keyed to a Q330 digitizer. The dialog
 * reads stored calibration values from the static `_lbb` config and live temperatures from
 * `RuntimeParams`, and shows each in a read-only row. Each Cal button refreshes the temperatures
 * and resets the owner's `_scBits` from `_mPlusMode`. It then asks for a DMM reading, range-checks
 * it, and on success updates the row and marks the data as changed. `_icfg` and `_lbb` must be
 * assigned before a dialog is built, because `jbInit` dereferences both.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 * Holds the state the nested dialog reads and writes. The dialog reaches the two static configs
 * directly and the instance flags through its `owner` reference.
 */
public class Q330TestGUI extends JFrame {
  /**
   * Source of the board serial number (`LBBSN`) shown in the dialog title.
   */
  private static ConfigFile _icfg = null;
  /**
   * Source of the stored calibration values that `jbInit` shows as defaults, and of `BOMRev` used
   * by `lookupTP`.
   */
  private static ConfigFile _lbb = null;
  /**
   * Chooses what `_scBits` is set to: `STD_BITS` when false, 0 when true.
   */
  private boolean _mPlusMode = false;
  /**
   * Overwritten by the dialog at the end of `jbInit` and again at the start of every Cal handler,
   * so it always reflects the current `_mPlusMode`.
   */
  private int _scBits = 0;

  /**
   * Each measured quantity follows one pattern: a row panel, an optional Cal button, a label, a
   * read-only text field, and a String mirroring the field's text.
   */
  private static class LBBCalDlg extends JDialog {
    JPanel panel1;
    JPanel panel2;
    JPanel insetsPanel1;
    JPanel insetsPanel2;
    JButton okButton;
    JButton cancelButton;
    /**
     * Each pair gives a test-point name per board revision. `lookupTP` picks index 0 when no
     * revision is recorded and index 1 for revision A.
     */
    String []_e1Rev = {"E1","TP31"};
    String []_e2Rev = {"E2","TP30"};
    String []_e20Rev = {"E20","TP33"};

    JPanel q330Temp;
    JLabel q330TempLabel;
    JTextField q330TempText;
    String q330TempStr = null;

    JPanel tempA;
    JLabel tempALabel;
    JTextField tempAText;
    String tempAStr = null;

    JPanel tempB;
    JLabel tempBLabel;
    JTextField tempBText;
    String tempBStr = null;

    JPanel lbbPSU;
    JButton lbbPSUCal;
    JLabel lbbPSULabel;
    JTextField lbbPSUText;
    String lbbPSUStr = null;

    JPanel tp1Ref;
    JButton tp1RefCal;
    JLabel tp1RefLabel;
    JTextField tp1RefText;
    String tp1RefStr = null;

    JPanel tp4Ref;
    JButton tp4RefCal;
    JLabel tp4RefLabel;
    JTextField tp4RefText;
    String tp4RefStr = null;

    JPanel tp3Ref;
    JButton tp3RefCal;
    JLabel tp3RefLabel;
    JTextField tp3RefText;
    String tp3RefStr = null;

    JPanel gain4Plus;
    JButton gain4PlusCal;
    JLabel gain4PlusLabel;
    JTextField gain4PlusText;
    String gain4PlusStr = null;

    JPanel gain4Minus;
    JButton gain4MinusCal;
    JLabel gain4MinusLabel;
    JTextField gain4MinusText;
    String gain4MinusStr = null;

    JPanel gainStageGain;
    JLabel gainStageGainLabel;
    JTextField gainStageGainText;
    String gainStageGainStr = null;

    JPanel plus12;
    JButton plus12Cal;
    JLabel plus12Label;
    JTextField plus12Text;
    String plus12Str = null;

    JPanel minus12;
    JButton minus12Cal;
    JLabel minus12Label;
    JTextField minus12Text;
    String minus12Str = null;

    JPanel highRangeSpan;
    JButton highRangeSpanCal;
    JLabel highRangeSpanLabel;
    JTextField highRangeSpanText;
    String highRangeSpanStr = null;

    JPanel lowRangeSpan;
    JButton lowRangeSpanCal;
    JLabel lowRangeSpanLabel;
    JTextField lowRangeSpanText;
    String lowRangeSpanStr = null;

    JPanel dacBufGain;
    JButton dacBufGainCal;
    JLabel dacBufGainLabel;
    JTextField dacBufGainText;
    String dacBufGainStr = null;

    /**
     * Raw text the user typed for each calibration, stored only after it passes `rangeCheck`. Null
     * means that quantity has not been measured in this dialog.
     */
    String askedLBBPSUCal = null;
    String askedTp1RefCal = null;
    String askedTp4RefCal = null;
    String askedTp3RefCal = null;
    String askedGain4PlusCal = null;
    String askedGain4MinusCal = null;
    String askedMinus12Cal = null;
    String askedPlus12Cal = null;
    String askedHighRangePlusCal = null;
    String askedHighRangeMinusCal = null;
    String askedLowRangePlusCal = null;
    String askedLowRangeMinusCal = null;
    String askedDACBufGainPlusCal = null;
    String askedDACBufGainMinusCal = null;
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    /**
     * Configured in `jbInit` as a single column of 15 rows, one per row panel.
     */
    GridLayout gridLayout1 = new GridLayout();
    /**
     * Serial number read from `_icfg` in `jbInit`, defaulting to "Unknown", and used in the window
     * title.
     */
    String _lbbsn = null;
    /**
     * Frame the dialog is centered over each time `setVisible` is called.
     */
    Frame _parent = null;
    /**
     * Set true by any Cal handler whose input passes the range check. It is never reset in the
     * shown code.
     */
    boolean _dataChanged = false;
    /**
     * Value written to the owner's `_scBits` when not in `_mPlusMode`.
     */
    int STD_BITS = 0xba;
    private final Q330TestGUI owner;

    /**
     * Forwards OK button clicks to the dialog's handler, so the handler logic stays on the dialog
     * itself.
     */
    class LBBCalDlg_ok_actionAdapter implements ActionListener {
      LBBCalDlg adaptee;

      LBBCalDlg_ok_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.ok_actionPerformed(e);
      }
    }

    class LBBCalDlg_cancel_actionAdapter implements ActionListener {
      LBBCalDlg adaptee;

      LBBCalDlg_cancel_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.cancel_actionPerformed(e);
      }
    }

    class LBBCalDlg_dacbufgaincal_actionAdapter implements ActionListener {
      LBBCalDlg adaptee;

      LBBCalDlg_dacbufgaincal_actionAdapter(LBBCalDlg adaptee) {
        this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
        adaptee.dacbufgaincal_actionPerformed(e);
      }
    }

    /**
     * All components are created here before `jbInit` runs, because `jbInit` wires listeners and
     * adds these exact instances to panels. Text field widths in columns are sized to each value's
     * expected length, for example 3 for temperatures and 10 for the range spans.
     */
    public LBBCalDlg(Q330TestGUI owner, Frame parent) {
      this.owner = owner;
      _parent = parent;
      panel1 = new JPanel();
      panel2 = new JPanel();
      insetsPanel1 = new JPanel();
      insetsPanel2 = new JPanel();
      okButton = new JButton();
      cancelButton = new JButton();
      q330Temp = new JPanel();
      q330TempLabel = new JLabel("Q330S+ Temp: ");
      q330TempText = new JTextField(3);
      tempA = new JPanel();
      tempALabel = new JLabel("Sensor A Temp: ");
      tempAText = new JTextField(3);
      tempB = new JPanel();
      tempBLabel = new JLabel("Sensor B Temp: ");
      tempBText = new JTextField(3);
      lbbPSU = new JPanel();
      lbbPSULabel = new JLabel("V3P0MSP: ");
      lbbPSUText = new JTextField(9);
      lbbPSUCal = new JButton("Cal");
      tp1Ref = new JPanel();
      tp1RefCal = new JButton("Cal");
      tp1RefLabel = new JLabel("TP1 REF: ");
      tp1RefText = new JTextField(9);
      tp4Ref = new JPanel();
      tp4RefCal = new JButton("Cal");
      tp4RefLabel = new JLabel("TP4 REF: ");
      tp4RefText = new JTextField(9);
      tp3Ref = new JPanel();
      tp3RefCal = new JButton("Cal");
      tp3RefLabel = new JLabel("TP3 REF: ");
      tp3RefText = new JTextField(9);
      gain4Plus = new JPanel();
      gain4PlusCal = new JButton("Cal");
      gain4PlusLabel = new JLabel("Gain4+: ");
      gain4PlusText = new JTextField(9);
      gain4Minus = new JPanel();
      gain4MinusCal = new JButton("Cal");
      gain4MinusLabel = new JLabel("Gain4-: ");
      gain4MinusText = new JTextField(9);
      gainStageGain = new JPanel();
      gainStageGainLabel = new JLabel("Gain stage gain: ");
      gainStageGainText = new JTextField(9);
      plus12 = new JPanel();
      plus12Cal = new JButton("Cal");
      plus12Label = new JLabel("Plus 12V supply: ");
      plus12Text = new JTextField(6);
      minus12 = new JPanel();
      minus12Cal = new JButton("Cal");
      minus12Label = new JLabel("Minus 12V supply: ");
      minus12Text = new JTextField(7);
      highRangeSpan = new JPanel();
      highRangeSpanCal = new JButton("Cal");
      highRangeSpanLabel = new JLabel("High range span: ");
      highRangeSpanText = new JTextField(10);
      lowRangeSpan = new JPanel();
      lowRangeSpanCal = new JButton("Cal");
      lowRangeSpanLabel = new JLabel("Low range span: ");
      lowRangeSpanText = new JTextField(10);
      dacBufGain = new JPanel();
      dacBufGainCal = new JButton("Cal");
      dacBufGainLabel = new JLabel("DAC buffer gain: ");
      dacBufGainText = new JTextField(9);
      // Window events are enabled so the dialog receives them through its own event processing,
      // not only through added listeners.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      // Any failure while building the layout is reported with `GUI.error` and a stack trace, not
      // thrown. The dialog is then packed with whatever had been added up to that point.
      try {
        jbInit();
      }
      catch(Exception ex) {
        GUI.error("LBBCalDlg 1: " + ex.toString());
        ex.printStackTrace();
      }
      // `pack` runs after layout so the dialog takes the preferred size of its 15 rows plus the
      // button bar.
      pack();
    }

    /**
     * Re-centers on `_parent` on every call, including when hiding, before delegating to the
     * normal show/hide.
     */
    public void setVisible(boolean b) {
      GUI.centerComponent(this,_parent);
      super.setVisible(b);
    }

    /**
     * Returns a test-point name for the board revision in `_lbb`'s `BOMRev`. A missing key
     * defaults to "NC", so that case returns `s[0]` (for example "E1"). `BOMRev` "A" or "a"
     * returns `s[1]` (for example "TP31"). Any other revision, for example "B", returns "UNK_TP".
     */
    private String lookupTP(String []s) {
      String revLevel =
        Q330TestGUI._lbb.getValue("BOMRev","NC");
      if(revLevel != null && revLevel.length() > 0 && !revLevel.equalsIgnoreCase("NC")) {
        if(revLevel.equalsIgnoreCase("A")) {
          return s[1];
        }
        else {
          return "UNK_TP";
        }
      }
      else {
        return s[0];
      }
    }

    /**
     * Reads the two sensor temperatures and the Q330 temperature from the runtime parameters and
     * pushes them into their fields. Keys are built from a `$sta$` template with "sta" bound to
     * "dig1". This runs at init and before every Cal prompt, so the temperatures shown match the
     * moment of measurement.
     */
    private void updDynamics() {
        tempAStr = RuntimeParams.getParams().getValue(
          ParamsList.tokenize("$sta$.LocalSeismoTemp1","sta","dig1"));
        tempAText.setText(tempAStr);
        tempBStr = RuntimeParams.getParams().getValue(
          ParamsList.tokenize("$sta$.LocalSeismoTemp2","sta","dig1"));
        tempBText.setText(tempBStr);
        q330TempStr = RuntimeParams.getParams().getValue(
          ParamsList.tokenize("$sta$.LocalTemperature","sta","dig1"));
        q330TempText.setText(q330TempStr);
    }

    //Component initialization
    private void jbInit() throws Exception  {
      _lbbsn = _icfg.getValue("LBBSN","Unknown");
      this.setTitle("LBB " + _lbbsn + " Calibration");
      this.setResizable(false);

      q330Temp.setLayout(new FlowLayout(FlowLayout.LEFT));
      q330Temp.add(q330TempLabel);
      q330Temp.add(q330TempText);
      // All value fields are read-only; they change only through a Cal handler or `updDynamics`.
      q330TempText.setEditable(false);

      tempA.setLayout(new FlowLayout(FlowLayout.LEFT));
      tempA.add(tempALabel);
      tempA.add(tempAText);
      tempAText.setEditable(false);

      tempB.setLayout(new FlowLayout(FlowLayout.LEFT));;
      tempB.add(tempBLabel);
      tempB.add(tempBText);
      tempBText.setEditable(false);

      lbbPSU.setLayout(new FlowLayout(FlowLayout.LEFT));
      lbbPSUCal.addActionListener(new LBBCalDlg_lbbpsucal_actionAdapter(this));
      lbbPSU.add(lbbPSUCal);
      lbbPSU.add(lbbPSULabel);
      // Stored V3P0MSP, or 5.0 if absent, formatted to 6 decimal places for display. The other
      // calibration rows below follow the same pattern, each with its own key and default.
      lbbPSUStr = Misc.places(
        Q330TestGUI._lbb.getDouble("V3P0MSP",5.0),6);
      lbbPSUText.setText(lbbPSUStr);
      lbbPSU.add(lbbPSUText);
      lbbPSUText.setEditable(false);

      tp1Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp1RefCal.addActionListener(new LBBCalDlg_tp1refcal_actionAdapter(this));
      tp1Ref.add(tp1RefCal);
      tp1Ref.add(tp1RefLabel);
      tp1RefStr = Misc.places(
        Q330TestGUI._lbb.getDouble("TP1REF",2.048),6);
      tp1RefText.setText(tp1RefStr);
      tp1Ref.add(tp1RefText);
      tp1RefText.setEditable(false);

      tp4Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp4RefCal.addActionListener(new LBBCalDlg_tp4refcal_actionAdapter(this));
      tp4Ref.add(tp4RefCal);
      tp4Ref.add(tp4RefLabel);
      tp4RefStr = Misc.places(
        Q330TestGUI._lbb.getDouble("TP4REF",1.024),6);
      tp4RefText.setText(tp4RefStr);
      tp4Ref.add(tp4RefText);
      tp4RefText.setEditable(false);

      tp3Ref.setLayout(new FlowLayout(FlowLayout.LEFT));
      tp3RefCal.addActionListener(new LBBCalDlg_tp3refcal_actionAdapter(this));
      tp3Ref.add(tp3RefCal);
      tp3Ref.add(tp3RefLabel);
      tp3RefStr = Misc.places(
        Q330TestGUI._lbb.getDouble("TP3REF",-1.024),6);
      tp3RefText.setText(tp3RefStr);
      tp3Ref.add(tp3RefText);
      tp3RefText.setEditable(false);

      gain4Plus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4PlusCal.addActionListener(new LBBCalDlg_gain4pluscal_actionAdapter(this));
      gain4Plus.add(gain4PlusCal);
      gain4Plus.add(gain4PlusLabel);
      gain4PlusStr = Misc.places(
        Q330TestGUI._lbb.getDouble("Gain4Plus",8.4396),6);
      gain4PlusText.setText(gain4PlusStr);
      gain4Plus.add(gain4PlusText);
      gain4PlusText.setEditable(false);

      gain4Minus.setLayout(new FlowLayout(FlowLayout.LEFT));
      gain4MinusCal.addActionListener(new LBBCalDlg_gain4minuscal_actionAdapter(this));
      gain4Minus.add(gain4MinusCal);
      gain4Minus.add(gain4MinusLabel);
      gain4MinusStr = Misc.places(
        Q330TestGUI._lbb.getDouble("Gain4Minus",-8.4396),6);
      gain4MinusText.setText(gain4MinusStr);
      gain4Minus.add(gain4MinusText);
      gain4MinusText.setEditable(false);

      // Gain stage gain has no Cal button, so it only displays the stored or default value (8.0).
      gainStageGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      gainStageGain.add(gainStageGainLabel);
      gainStageGainStr = Misc.places(
        Q330TestGUI._lbb.getDouble("GainStageGain",8.0),6);
      gainStageGainText.setText(gainStageGainStr);
      gainStageGain.add(gainStageGainText);
      gainStageGainText.setEditable(false);

      plus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      plus12Cal.addActionListener(new LBBCalDlg_plus12cal_actionAdapter(this));
      plus12.add(plus12Cal);
      plus12.add(plus12Label);
      // The two 12V supply readings are shown with 2 decimal places, unlike the 6 used for the
      // references and gains.
      plus12Str = Misc.places(
        Q330TestGUI._lbb.getDouble("Plus12Supply",12.0),2);
      plus12Text.setText(plus12Str);
      plus12.add(plus12Text);
      plus12Text.setEditable(false);

      minus12.setLayout(new FlowLayout(FlowLayout.LEFT));
      minus12Cal.addActionListener(new LBBCalDlg_minus12cal_actionAdapter(this));
      minus12.add(minus12Cal);
      minus12.add(minus12Label);
      minus12Str = Misc.places(
        Q330TestGUI._lbb.getDouble("Minus12Supply",12.0),2);
      minus12Text.setText(minus12Str);
      minus12.add(minus12Text);
      minus12Text.setEditable(false);

      highRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      highRangeSpanCal.addActionListener(new LBBCalDlg_highrangespancal_actionAdapter(this));
      highRangeSpan.add(highRangeSpanCal);
      highRangeSpan.add(highRangeSpanLabel);
      highRangeSpanStr = Misc.places(
        Q330TestGUI._lbb.getDouble("HighRangeRef",16.875),6);
      highRangeSpanText.setText(highRangeSpanStr);
      highRangeSpan.add(highRangeSpanText);
      highRangeSpanText.setEditable(false);

      lowRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
      lowRangeSpanCal.addActionListener(new LBBCalDlg_lowrangespancal_actionAdapter(this));
      lowRangeSpan.add(lowRangeSpanCal);
      lowRangeSpan.add(lowRangeSpanLabel);
      lowRangeSpanStr = Misc.places(
        Q330TestGUI._lbb.getDouble("LowRangeRef",2.048),6);
      lowRangeSpanText.setText(lowRangeSpanStr);
      lowRangeSpan.add(lowRangeSpanText);
      lowRangeSpanText.setEditable(false);

      dacBufGain.setLayout(new FlowLayout(FlowLayout.LEFT));
      dacBufGainCal.addActionListener(new LBBCalDlg_dacbufgaincal_actionAdapter(this));
      dacBufGain.add(dacBufGainCal);
      dacBufGain.add(dacBufGainLabel);
      dacBufGainStr = Misc.places(
        Q330TestGUI._lbb.getDouble("DACBufferGain",2.0),6);
      dacBufGainText.setText(dacBufGainStr);
      dacBufGain.add(dacBufGainText);
      dacBufGainText.setEditable(false);

      // Must run after the temperature fields exist. It fills them before the dialog is first
      // shown.
      updDynamics();
      panel1.setLayout(borderLayout1);
      panel2.setLayout(borderLayout2);
      insetsPanel1.setLayout(flowLayout1);
      // The row count must match the 15 panels added below; adding a row panel needs this raised
      // too.
      gridLayout1.setRows(15);
      gridLayout1.setColumns(1);
      insetsPanel2.setLayout(gridLayout1);
      // Left inset of 60 pixels indents the rows from the dialog edge.
      insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
      okButton.addActionListener(new LBBCalDlg_ok_actionAdapter(this));
      okButton.setText("OK");
      cancelButton.addActionListener(new LBBCalDlg_cancel_actionAdapter(this));
      cancelButton.setText("Cancel");
      this.getContentPane().add(panel1, null);
      insetsPanel2.add(q330Temp);
      insetsPanel2.add(tempA);
      insetsPanel2.add(tempB);
      insetsPanel2.add(lbbPSU);
      insetsPanel2.add(tp1Ref);
      insetsPanel2.add(tp4Ref);
      insetsPanel2.add(tp3Ref);
      insetsPanel2.add(gain4Plus);
      insetsPanel2.add(gain4Minus);
      insetsPanel2.add(gainStageGain);
      insetsPanel2.add(plus12);
      insetsPanel2.add(minus12);
      insetsPanel2.add(highRangeSpan);
      insetsPanel2.add(lowRangeSpan);
      insetsPanel2.add(dacBufGain);
      panel2.add(insetsPanel2, BorderLayout.CENTER);
      insetsPanel1.add(okButton, null);
      insetsPanel1.add(cancelButton, null);
      // Buttons go at the bottom and the grid of rows at the top of `panel1`.
      panel1.add(insetsPanel1, BorderLayout.SOUTH);
      panel1.add(panel2, BorderLayout.NORTH);
      // Initializes the owner's `_scBits` as soon as the dialog is built, using the same rule the
      // Cal handlers apply.
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS;;
      }
      else {
        owner._scBits = 0;
      }
    }

    //
    // Checks that the value in s lies between lo and hi
    //
    boolean rangeCheck(String s, double lo, double hi) {
      double val = Misc.atod(s);
      if(val < lo) {
        GUI.error("Value of " + s + " is too low. Minimum is " + lo);
        return false;
      }
      if(val > hi) {
        GUI.error("Value of " + s + " is too high. Maximum is " + hi);
        return false;
      }
      return true;
    }

    /**
     * Handles the V3P0MSP Cal button. It refreshes temperatures, resets `_scBits`, then prompts
     * for the DMM reading.
     */
    void lbbpsucal_actionPerformed(ActionEvent e) {
      updDynamics();
      // `_scBits` is reapplied on every calibration, so a change to `_mPlusMode` since the dialog
      // opened takes effect here.
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS ;
      }
      else {
        owner._scBits = 0;
      }
      String s = GUI.getString(
        "Enter measurement using DMM between E66(+) and TP2(gnd)",
        "V3P0MSP");
      // A null result means no value was entered, and nothing changes.
      if(s != null) {
        // Accepts 3.25 to 3.35 V. For example, "3.3" passes: the field shows the value reformatted
        // to 6 places, while `askedLBBPSUCal` keeps the raw "3.3".
        if(rangeCheck(s,3.25,3.35)) {
          lbbPSUStr = Misc.places(Misc.atod(s),6);
          lbbPSUText.setText(lbbPSUStr);
          askedLBBPSUCal = s;
          // Marks that at least one calibration value in the dialog now differs from what was
          // loaded.
          _dataChanged = true;
        }
      }
    }

    /**
     * Handles the TP1 REF Cal button with the same sequence as the V3P0MSP handler.
     */
    void tp1refcal_actionPerformed(ActionEvent e) {
      updDynamics();
      if(!owner._mPlusMode) {
        owner._scBits = STD_BITS;
      }
      else {
        owner._scBits = 0;
      }
      String s = GUI.getString(
        "Enter measurement using DMM between TP1(+) and TP2(gnd)",
        "TP1 Ref");
      if(s != null) {
        // The window is ±0.0008 around the 2.048 default, so "2.0485" passes while "2.0490" is
        // rejected as too high.
        if(rangeCheck(s,2.0472,2.0488)) {
          tp1RefStr = Misc.places(Misc.atod(s),6);
          tp1RefText.setText(tp1RefStr);
          askedTp1RefCal = s;
          _dataChanged = true;
        }
      }
    }
  }
}
