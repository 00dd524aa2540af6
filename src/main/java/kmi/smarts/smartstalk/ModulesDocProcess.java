/*
 * Runs a Swing dialog that regenerates module documentation topics inside a chosen documentation
 * text file and refreshes that document's entries in a chosen index file. The constructor builds
 * the layout and loads the last browse directory from ModulesDoc.ini. The Browse buttons fill the
 * two file-name fields and remember the directory. Run saves that directory and calls
 * processModulesInfo. processModulesInfo keeps the doc file's preamble, appends topics built from
 * the module descriptors plus text from canned.cfg and details.cfg, copies the result back, and
 * merges the new index lines into the index file. The two chosen file names are static, so a later
 * dialog opens with the same names prefilled.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.smarts.lib.SMARTSModuleDescriptor;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;

/**
 * Modal-style setup dialog owned by a Frame2. All work happens on the event thread when Run is
 * pressed, and the dialog disposes itself afterwards.
 */
public class ModulesDocProcess extends JDialog {
    /**
     * Titled line borders for the DOC and IX panes, created in jbInit before the panes use them.
     */
    Border titledBorder1;
    Border titledBorder2;
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel docFileNamePane = new JPanel();
    JPanel ixFileNamePane = new JPanel();
    JPanel internalUsePane = new JPanel();
    JPanel mainPane = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel okCancelPane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    JTextField docFileName = new JTextField();
    JButton docFileNameButton = new JButton();
    JTextField ixFileName = new JTextField();
    JButton ixFileNameButton = new JButton();
    JCheckBox internalUse = new JCheckBox();
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * Configuration that supplies the module descriptors. processModulesInfo reads them through
     * readModuleDescr and then mdescr.
     */
    SMARTSConfig _blrCfg = null;
    /**
     * Owner frame, used as the dialog parent and for status-bar messages when processing fails.
     */
    Frame2 _parent = null;
    /**
     * Directory where the file choosers start. It is loaded from ModulesDoc.ini, replaced by each
     * approved browse, and saved back with a trailing separator when Run is pressed.
     */
    String _cfgPath = "";
    /**
     * Static so the chosen index path outlives this dialog and prefills the next one. It is set by
     * the browse button or by a valid Run.
     */
    static String _ixFileName = "";
    /**
     * Static for the same reason as the index name. Only a browse or a Run that passes the
     * empty-field check updates it.
     */
    static String _docFileName = "";
    /**
     * Bare document name: the doc file name without its directories or extension. It is the prefix
     * of every index line this document owns.
     */
    String _docBasic = "";



    /**
     * A dialog box for the setup of documentation requirements
     * @param parent - the parent frame
     * @param blrCfg - the SMARTS configuration, including the modules documentation
     */
    public ModulesDocProcess(Frame2 parent, SMARTSConfig blrCfg) {
        // The dialog is parented to the frame so it stays with it on screen.
        super(parent);
        _parent = parent;
        _blrCfg = blrCfg;
        try {
            // Layout errors are printed rather than thrown, so the dialog still opens, possibly
            // incomplete.
            jbInit();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // A missing or unreadable ini is ignored, and the start directory then falls back to the
        // empty default.
        ConfigFile cfg = new ConfigFile("ModulesDoc.ini");
        try {
            cfg.read();
        } catch (IOException e) {
        }

        // An empty value makes JFileChooser open in its default directory.
        _cfgPath = cfg.getValue("ConfigPath", "");

        // Sizes the dialog to the 40-column fields set at the end of jbInit.
        pack();
    }

    /**
     * Builds the layout and prefills both name fields from the static names kept from the last
     * browse or run.
     */
    private void jbInit() throws Exception {
        this.getContentPane().setBackground(SystemColor.control);
        setTitle("Modules Documentation Setup");
        titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"SMARTS Modules DOC File (.txt)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
        titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"SMARTS Modules IX File (.txt)", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
        mainPane.setLayout(borderLayout2);
        innerPane.setMinimumSize(new Dimension(119, 91));
        innerPane.setLayout(borderLayout1);
        parametersPane.setLayout(gridLayout2);
        okCancelPane.setLayout(gridLayout1);
        // okCancelPane is a one-column, two-row grid, so Cancel sits above Run.
        gridLayout1.setColumns(1);
        gridLayout1.setRows(2);
        gridLayout1.setVgap(5);
        // Three rows hold the DOC pane, the IX pane and the internal-use checkbox, in the order
        // they are added below.
        gridLayout2.setColumns(1);
        gridLayout2.setRows(3);
        gridLayout2.setVgap(1);
        cancelButton.addActionListener(new ModulesDocProcess_cancelButton_actionAdapter(this));
        cancelButton.setToolTipText("Exit and discard changes");
        cancelButton.setText("Cancel");
        okButton.addActionListener(new ModulesDocProcess_okButton_actionAdapter(this));
        okButton.setText("Run");
        okButton.setToolTipText("Run the module documentation process");
        docFileNamePane.setLayout(flowLayout1);
        docFileNamePane.setBorder(titledBorder1);
        docFileName.setToolTipText("SMARTS module DOC file (the text file that is read by the manuals process)");
        docFileNameButton.addActionListener(new ModulesDocProcess_docFileNameButton_actionAdapter(this));
        docFileNameButton.setText("Browse");
        docFileNameButton.setToolTipText("Browse to locate file");
        ixFileNamePane.setLayout(flowLayout1);
        ixFileNamePane.setBorder(titledBorder2);
        ixFileName.setToolTipText("SMARTS module IX file (the index file that drives the manuals process)");
        ixFileNameButton.addActionListener(new ModulesDocProcess_ixFileNameButton_actionAdapter(this));
        ixFileNameButton.setText("Browse");
        ixFileNameButton.setToolTipText("Browse to locate file");
        internalUsePane.setLayout(flowLayout1);
        internalUse.setText("Internal Use Documentation");
        internalUse.setToolTipText("Documentation is for internal use");
        // flowLayout1 is shared by all three parameter panes, so this left alignment applies to
        // each of them.
        flowLayout1.setAlignment(FlowLayout.LEFT);
        this.getContentPane().setLayout(borderLayout4);
        this.getContentPane().add(innerPane, BorderLayout.CENTER);
        innerPane.add(parametersPane,  BorderLayout.NORTH);
        parametersPane.add(docFileNamePane, null);
        parametersPane.add(ixFileNamePane, null);
        parametersPane.add(internalUsePane, null);
        docFileNamePane.add(docFileName, null);
        docFileNamePane.add(docFileNameButton, null);
        ixFileNamePane.add(ixFileName, null);
        ixFileNamePane.add(ixFileNameButton, null);
        internalUsePane.add(internalUse, null);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        mainPane.add(okCancelPane, BorderLayout.EAST);
        okCancelPane.add(cancelButton, null);
        okCancelPane.add(okButton, null);



        // Prefill from the static names so a reopened dialog shows the files used last time.
        docFileName.setText(_docFileName);
        docFileName.setColumns(40);
        ixFileName.setText(_ixFileName);
        ixFileName.setColumns(40);
    }

    /**
     * Saves the browse directory back to ModulesDoc.ini, then runs the documentation build. The
     * existing ini is read first so that setValue keeps its other entries when it is rewritten.
     */
    void okButton_actionPerformed(ActionEvent e) {
        ConfigFile cfg = new ConfigFile("ModulesDoc.ini");
        try {
            cfg.read();
        } catch (IOException eio) {
        }

        try {
            // Adds a trailing separator, for example "C:\docs" becomes "C:\docs\". An empty path
            // becomes just the separator.
            if (!_cfgPath.endsWith(File.separator))
                _cfgPath += File.separator;
            cfg.setValue("ConfigPath", _cfgPath);
            // A failed write is ignored and does not stop the build.
            cfg.write();
        } catch (IOException eio2) {
        }

        // Runs before dispose. Any error inside is reported through dialogs or the status bar, and
        // the dialog still closes.
        processModulesInfo();

        dispose();
    }



    /**
     * Process the module list information into a series of formatted
     * topics for inclusion into the manuals
     */
    void processModulesInfo() {

        // Both names are required. With either field blank nothing is read or written, and Run
        // still closes the dialog.
        if (docFileName.getText().length() == 0 || ixFileName.getText().length() == 0) {
            GUI.info("Sorry - Filenames have not been defined yet!");
            return;
        }
        // Store the typed names in the statics so the next dialog shows them, even when they were
        // typed rather than browsed.
        _docFileName = docFileName.getText();
        _ixFileName = ixFileName.getText();

        // Advanced mode is switched on for the descriptor read below. The checkbox chooses between
        // the two fixed levels, with the first one used for internal-use output.
        SMARTSCfgSupport.setAdvanced(true);
        if (internalUse.isSelected())
            SMARTSCfgSupport.setAdvanceLevel(802816);
        else
            SMARTSCfgSupport.setAdvanceLevel(786432);

        // Module descriptors must load before mdescr is used. On failure the error is shown and no
        // files are touched.
        if (!_blrCfg.readModuleDescr("")) {
            GUI.error(SMARTSCfgSupport.getError());
            _parent.statusMsg("Problems reading module descriptor file.");
            return;
        }

        // Example: "/docs/modules.v2.txt" loses its directories to give "modules.v2.txt". The cut
        // at the first dot then leaves "modules".
        _docBasic = _docFileName;
        while (_docBasic.indexOf(File.separator) >= 0)
            _docBasic = _docBasic.substring(_docBasic.indexOf(File.separator) + 1);

        if (_docBasic.indexOf(".") >= 0)
            _docBasic = _docBasic.substring(0, _docBasic.indexOf("."));

        // Relative path, so canned.cfg is read from the working directory, as are details.cfg and
        // the temporary files below.
        String cannedPath = "canned.cfg";
        String documentPath = null;

        // Parallel lists: categoryDescr.get(c) is the description of categories.get(c). SYSTEM is
        // always at index 0 with a fixed description.
        ArrayList categories = new ArrayList();
        ArrayList categoryDescr = new ArrayList();
        categories.add("SYSTEM");
        categoryDescr.add("Configuration information common to all Rockhound layouts");

        try {
            // load the categories that will be used
            BufferedReader done = new BufferedReader(new FileReader(cannedPath));

            for (;;) {
                String line = done.readLine();
                if (line == null) break;
                // The prefix is 10 characters long, so substring(10) leaves the category name and
                // its description.
                if (line.startsWith(".category=")) {
                    line = line.substring(10);
                    // Lines carrying the test marker are dropped unless internal use is ticked.
                    if (!internalUse.isSelected() && line.indexOf("KMITEST") >= 0)
                        continue;
                    else {
                        // Blank category lines are skipped, so the two lists stay the same length.
                        StringTokenizer tok = new StringTokenizer(line);
                        if (!tok.hasMoreTokens())
                            continue;
                        String cat = tok.nextToken();
                        categories.add(cat);
                        // Description starts one character after the name. Example: "SENSORS
                        // Sensor modules" gives start 0+7+1=8 and the description "Sensor
                        // modules". A bare "SENSORS" gives start 8, past its length 7, so the
                        // description is empty.
                        int start = line.indexOf(cat) + cat.length() + 1;
                        String descr = start < line.length() ? line.substring(start) : "";
                        // Only reachable with internal use ticked, because otherwise these lines
                        // were skipped above.
                        if (line.indexOf("KMITEST") >= 0)
                            descr += " (KMI only)";
                        categoryDescr.add(descr);
                    }
                }
            }
            done.close();
        } catch (IOException eioc) {
            // Returns before any output file is opened, so the doc and index files stay unchanged.
            _parent.statusMsg("Problems reading categories from canned.cfg.");
            return;
        }

        try {
            //
            // Create the document file
            //
            BufferedReader docFile = new BufferedReader(new FileReader(_docFileName));
            // The new document and its index lines are staged in temporary files and only copied
            // over the chosen files after both are fully written.
            BufferedWriter out = new BufferedWriter(new FileWriter("docfile.txt"));
            BufferedWriter ix = new BufferedWriter(new FileWriter("docindex.txt"));

            // Copies the preamble, meaning every line before the first .topic or .section line.
            // Everything from that line on is dropped and rebuilt below, so hand edits to
            // generated topics are lost.
            for (;;) {
                String line = docFile.readLine();
                if (line == null)
                    break;
                else if (line.startsWith(".topic") ||
                         line.startsWith(".section")) {
                    break;
                }

                out.write(line + Misc.EOL);
            }
            docFile.close();

            //
            // Module configuration information
            //
            SMARTSModuleDescriptor descr = _blrCfg.mdescr();

            //
            // Category map
            //
            out.write(".topic CATEGORYMAP" + Misc.EOL);
            out.write(".language a" + Misc.EOL);
            out.write(".xi Available categories and modules" + Misc.EOL);
            insertDetails("BMC_CATEGORYMAP", ix, out);
            // Index lines are "<bare name> <target>". Topic targets have no marker, and section
            // targets below carry a ">" prefix.
            ix.write(_docBasic + " CATEGORYMAP" + Misc.EOL);

            out.write(".nf" + Misc.EOL);
            // Walks categories in canned.cfg order and lists each one that has at least one
            // module, with its modules indented beneath it.
            for (int c = 0; c < categories.size(); ++c) {
                String category = (String) categories.get(c);
                int count = 0;
                for (int i = 0; i < descr.count(); ++i)
                    if (category.equals(descr.category(i)))
                        ++count;

                if (count > 0) {
                    // SYSTEM is left out of the map but still gets its own section below.
                    if (category.equals("SYSTEM")) continue;
                    out.write((String) categoryDescr.get(c) + Misc.EOL);
                    for (int i = 0; i < descr.count(); ++i) {
                        if (category.equals(descr.category(i))) {
                            out.write("    - " + descr.descr(i) + Misc.EOL);
                        }
                    }
                }
            }
            out.write(".fi" + Misc.EOL);

            //
            // Write all the categories
            //
            for (int c = 0; c < categories.size(); ++c) {
                String category = (String) categories.get(c);
                int count = 0;
                for (int i = 0; i < descr.count(); ++i)
                    if (category.equals(descr.category(i)))
                        ++count;

                if (count > 0) {
                    ix.write(_docBasic + " >BM_" + category + Misc.EOL);
                    out.write(".section BM_" + category + Misc.EOL);
                    out.write(".language a" + Misc.EOL);
                    out.write(".xi " + (String) categoryDescr.get(c) + Misc.EOL);
                    // SYSTEM's section has no category label or name cross-reference, only its
                    // description.
                    if (!category.equals("SYSTEM")) {
                        out.write(".xi " + category + Misc.EOL);
                        out.write("Category: " + category + Misc.EOL);
                    }
                    insertDetails("BMC_" + category, ix, out);

                    //
                    // Write the category details
                    //
                    for (int i = 0; i < descr.count(); ++i) {
                        // True while a ".sp 1" spacer is still owed before this module's first
                        // parameter block. Plug-in and SYSTEM modules clear it, so they get no
                        // spacer.
                        boolean sp = true;
                        if (category.equals(descr.category(i))) {

                            // Each non-SYSTEM module gets its own topic and index entry. SYSTEM
                            // modules' parameters are written straight into the SYSTEM section.
                            if (!category.equals("SYSTEM")) {

                                ix.write(_docBasic + " BM_" + descr.type(i) + Misc.EOL);
                                out.write(".topic BM_" + descr.type(i) + Misc.EOL);
                                out.write(".language a" + Misc.EOL);
                                out.write(".xi " + descr.descr(i) + Misc.EOL);
                                out.write(".xi " + descr.type(i) + Misc.EOL);
                                insertDetails("BMD_" + descr.type(i), ix, out);

                                out.write(".nf" + Misc.EOL);

                                //
                                // Write the module info
                                //

                                if (category.equals("PLUGIN")) {
                                    // Don't show plug-ins
                                    sp = false;
                                } else {
                                    out.write("Category: " + category + Misc.EOL);

                                    // Published names joined with ", ", for example "EVENTS,
                                    // STATUS".
                                    String pubs = "";
                                    for (int p = 0; p < descr.pubsCount(i); ++p) {
                                        if (pubs.length() > 0)
                                            pubs += ", ";
                                        pubs += descr.pubsSelect(i, p);
                                    }
                                    if (pubs.length() > 0)
                                        out.write("Publishes: " + pubs + Misc.EOL);

                                    String cands = "";
                                    for (int p = 0; p < descr.candCount(i); ++p) {
                                        String candCategory = descr.candCategory(i, p);
                                        String candType = descr.candType(i, p);
                                        String candSelect = "";

                                        // skip KMI test categories unless for internal use
                                        if (!internalUse.isSelected() && candCategory.indexOf("KMITEST") >= 0)
                                            continue;

                                        // A category of "*" shows only the type. Otherwise the
                                        // result is "<category>_<type>", for example "SEIS_Z".
                                        // Later entries go on new lines, each starting "    and/or
                                        // ".
                                        if (candCategory.equals("*"))
                                            candSelect = candType;
                                        else
                                            candSelect = candCategory + "_" + candType;

                                        if (cands.length() > 0)
                                            cands += Misc.EOL + "    and/or ";
                                        cands += candSelect;
                                    }
                                    if (cands.length() > 0)
                                        out.write("Subscribes to: " + cands + Misc.EOL);
                                }
                            } else {
                                // SYSTEM modules open the same no-fill block as other modules, so
                                // the closing ".fi" below matches either path.
                                out.write(".nf" + Misc.EOL);
                                sp = false;
                            }

                            //
                            // Write the associated configuration file information
                            //
                            if (descr.extCfgCount(0, i) > 0) {
                                // The spacer is written once, before whichever parameter block
                                // comes first for this module.
                                if (sp) {
                                    out.write(".sp 1" + Misc.EOL);
                                    sp = false;
                                }
                                out.write("Parameters added to smarts.cfg:" + Misc.EOL);
                                out.write(".bo" + Misc.EOL);
                                out.write(".in +4" + Misc.EOL);
                                // Puts a ".bo" and ".sp 1" separator before every parameter except
                                // the first in the block.
                                boolean writeSpace = false;
                                for (int p = 0; p < descr.extCfgCount(0, i); ++p) {
                                    if (writeSpace) {
                                        out.write(".bo" + Misc.EOL);
                                        out.write(".sp 1" + Misc.EOL);
                                    }
                                    writeSpace = true;
                                    out.write(descr.extHelp(0, i, p) + Misc.EOL);
                                    out.write(".xn" + Misc.EOL);
                                    String param = descr.extParam(0, i, p);
                                    String low = descr.extLowRange(0, i, p);
                                    String high = descr.extHighRange(0, i, p);
                                    String def = descr.extDefault(0, i, p);
                                    // Name, bounds and default pass through the same token
                                    // substitution, so the Example line matches the Name and
                                    // Default lines.
                                    param = tokeIt(param);
                                    low = tokeIt(low);
                                    high = tokeIt(high);
                                    def = tokeIt(def);
                                    out.write("Name: " + param + Misc.EOL);
                                    out.write("Type: " + descr.extType(0, i, p) + Misc.EOL);
                                    if (descr.extType(0, i, p).equalsIgnoreCase("int"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(0, i, p).equalsIgnoreCase("double"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(0, i, p).equalsIgnoreCase("string"))
                                        out.write("Range: " + low + " to " + high + " characters" + Misc.EOL);
                                    // Choices come in the low-range field separated by '~'. For
                                    // example "fast~slow~off" prints as "fast,slow,off".
                                    if (descr.extType(0, i, p).equalsIgnoreCase("choice")) {
                                        String lows = low.replace('~', ',');
                                        out.write("Choices: " + lows + Misc.EOL);
                                    }

                                    // With a default, the example assigns it. Without one it uses
                                    // a placeholder for strings, and the low bound for every other
                                    // type.
                                    if (def.length() > 0) {
                                        out.write("Default: " + def + Misc.EOL);
                                        out.write("Example: " + param + "=" + def + Misc.EOL);
                                    } else {
                                        out.write("Default: none" + Misc.EOL);
                                        if (descr.extType(0, i, p).equalsIgnoreCase("string"))
                                            out.write("Example: " + param + "=string" + Misc.EOL);
                                        else
                                            out.write("Example: " + param + "=" + low + Misc.EOL);
                                    }
                                }
                                out.write(".in -4" + Misc.EOL);
                            }

                            if (descr.extCfgCount(1, i) > 0) {
                                if (sp) {
                                    out.write(".sp 1" + Misc.EOL);
                                    sp = false;
                                }
                                out.write("Parameters added to hardware.cfg:" + Misc.EOL);
                                out.write(".bo" + Misc.EOL);
                                out.write(".in +4" + Misc.EOL);
                                boolean writeSpace = false;
                                for (int p = 0; p < descr.extCfgCount(1, i); ++p) {
                                    if (writeSpace) {
                                        out.write(".bo" + Misc.EOL);
                                        out.write(".sp 1" + Misc.EOL);
                                    }
                                    writeSpace = true;
                                    out.write(descr.extHelp(1, i, p) + Misc.EOL);
                                    out.write(".xn" + Misc.EOL);
                                    String param = descr.extParam(1, i, p);
                                    String low = descr.extLowRange(1, i, p);
                                    String high = descr.extHighRange(1, i, p);
                                    String def = descr.extDefault(1, i, p);
                                    param = tokeIt(param);
                                    low = tokeIt(low);
                                    high = tokeIt(high);
                                    def = tokeIt(def);
                                    out.write("Name: " + param + Misc.EOL);
                                    out.write("Type: " + descr.extType(1, i, p) + Misc.EOL);
                                    if (descr.extType(1, i, p).equalsIgnoreCase("int"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(1, i, p).equalsIgnoreCase("double"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(1, i, p).equalsIgnoreCase("string"))
                                        out.write("Range: " + low + " to " + high + " characters" + Misc.EOL);
                                    // Board groups print a fixed selection line and no range.
                                    // Their example uses the "string" placeholder when there is no
                                    // default.
                                    if (descr.extType(1, i, p).equalsIgnoreCase("bdgroup"))
                                        out.write("Selections for each ADC board" + Misc.EOL);
                                    if (descr.extType(1, i, p).equalsIgnoreCase("bddouble"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(1, i, p).equalsIgnoreCase("choice")) {
                                        String lows = low.replace('~', ',');
                                        out.write("Choices: " + lows + Misc.EOL);
                                    }

                                    if (def.length() > 0) {
                                        out.write("Default: " + def + Misc.EOL);
                                        out.write("Example: " + param + "=" + def + Misc.EOL);
                                    } else {
                                        out.write("Default: none" + Misc.EOL);
                                        if (descr.extType(1, i, p).equalsIgnoreCase("string"))
                                            out.write("Example: " + param + "=string" + Misc.EOL);
                                        else if (descr.extType(1, i, p).equalsIgnoreCase("bdgroup"))
                                            out.write("Example: " + param + "=string" + Misc.EOL);
                                        else
                                            out.write("Example: " + param + "=" + low + Misc.EOL);
                                    }
                                }
                                out.write(".in -4" + Misc.EOL);
                            }


                            // count the parameters to show, leaving out 'T' flagged ones unless for internal use
                            int readCount = descr.extCfgCount(2, i);
                            for (int p = 0; p < descr.extCfgCount(2, i); ++p)
                                if (descr.extFlags(2, i, p).indexOf('T') >= 0)
                                    if (!internalUse.isSelected())
                                        --readCount;

                            if (readCount > 0) {
                                if (sp) {
                                    out.write(".sp 1" + Misc.EOL);
                                    sp = false;
                                }
                                out.write("Parameters added to module specific .cfg file:" + Misc.EOL);
                                out.write(".bo" + Misc.EOL);
                                out.write(".in +4" + Misc.EOL);
                                boolean writeSpace = false;
                                for (int p = 0; p < descr.extCfgCount(2, i); ++p) {
                                    String flags = descr.extFlags(2, i, p);
                                    // 'T' flagged parameters are skipped unless for internal use
                                    if (flags.indexOf('T') >= 0)
                                        if (!internalUse.isSelected())
                                            continue;

                                    if (writeSpace) {
                                        out.write(".bo" + Misc.EOL);
                                        out.write(".sp 1" + Misc.EOL);
                                    }
                                    writeSpace = true;
                                    out.write(descr.extHelp(2, i, p) + Misc.EOL);
                                    out.write(".xn" + Misc.EOL);
                                    String param = descr.extParam(2, i, p);
                                    String low = descr.extLowRange(2, i, p);
                                    String high = descr.extHighRange(2, i, p);
                                    String def = descr.extDefault(2, i, p);
                                    param = tokeIt(param);
                                    low = tokeIt(low);
                                    high = tokeIt(high);
                                    def = tokeIt(def);
                                    out.write("Name: " + param + Misc.EOL);
                                    out.write("Type: " + descr.extType(2, i, p) + Misc.EOL);
                                    if (descr.extType(2, i, p).equalsIgnoreCase("int"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(2, i, p).equalsIgnoreCase("double"))
                                        out.write("Range: " + low + " to " + high + Misc.EOL);
                                    if (descr.extType(2, i, p).equalsIgnoreCase("string"))
                                        out.write("Range: " + low + " to " + high + " characters" + Misc.EOL);
                                    if (descr.extType(2, i, p).equalsIgnoreCase("choice")) {
                                        String lows = low.replace('~', ',');
                                        out.write("Choices: " + lows + Misc.EOL);
                                    }
                                    // Mapping values carry '~'-separated choices in the low-range
                                    // field, just like the choice type.
                                    if (descr.extType(2, i, p).equalsIgnoreCase("mapping")) {
                                        String lows = low.replace('~', ',');
                                        out.write("Choices: " + lows + Misc.EOL);
                                    }
                                    // Channel groups print a fixed choices line rather than
                                    // reading the range fields.
                                    if (descr.extType(2, i, p).equalsIgnoreCase("chgroup")) {
                                        out.write("Choices: Sensor control CSQ scripts" + Misc.EOL);
                                    }

                                    if (def.length() > 0) {
                                        out.write("Default: " + def + Misc.EOL);
                                        out.write("Example: " + param + "=" + def + Misc.EOL);
                                    } else {
                                        out.write("Default: none" + Misc.EOL);
                                        if (descr.extType(2, i, p).equalsIgnoreCase("string"))
                                            out.write("Example: " + param + "=string" + Misc.EOL);
                                        else if (descr.extType(2, i, p).equalsIgnoreCase("mapping"))
                                            out.write("Example: " + param + "=mapping" + Misc.EOL);
                                        else if (descr.extType(2, i, p).equalsIgnoreCase("chgroup"))
                                            out.write("Example: " + param + "=CSQ control script" + Misc.EOL);
                                        else
                                            out.write("Example: " + param + "=" + low + Misc.EOL);
                                    }
                                }
                                out.write(".in -4" + Misc.EOL);
                            }

                            // Closes the no-fill block opened for this module, either in the topic
                            // branch or in the SYSTEM branch.
                            out.write(".fi" + Misc.EOL);
                        }
                    }
                }
            }

            // Both writers must be closed so they are flushed before the files are copied and
            // reread.
            out.close();
            ix.close();

            //
            // Copy docfile.txt onto the current doc
            //
            FileUtil.copy("docfile.txt", _docFileName);

            //
            // Now do the index file
            //
            BufferedReader cix = new BufferedReader(new FileReader(_ixFileName));
            // Merge: lines of the old index that start with this document's bare name and a space are dropped,
            // and the new entries are written once, where the first such line was, or at the end
            // if there was none.
            BufferedWriter nix = new BufferedWriter(new FileWriter("docix2.txt"));
            // Makes sure the new index lines are inserted exactly once, however many old lines
            // matched.
            boolean wroteIt = false;
            for (;;) {
                String l = cix.readLine();
                // At the end of the old index, append the new lines if no old entry of this
                // document was found.
                if (l == null) {
                    if (!wroteIt) {
                        // write the new index at the end of the index
                        BufferedReader nn = new BufferedReader(new FileReader("docindex.txt"));
                        for (;;) {
                            String n = nn.readLine();
                            if (n == null)  {
                                nn.close();
                                wroteIt = true;
                                break;
                            }
                            nix.write(n + Misc.EOL);
                        }
                    }
                    break;
                }

                // The trailing space stops one name matching another it prefixes. Example: with
                // bare name "modules", "modules A" and "modules >BM_X" are replaced, but "modules2
                // A" is kept. So "other X, modules A, modules B, zeta Y" becomes "other X", the
                // new lines, then "zeta Y".
                if (l.startsWith(_docBasic + " ")) {
                    // replace the existing index references
                    if (!wroteIt) {
                        BufferedReader nn = new BufferedReader(new FileReader("docindex.txt"));
                        for (;;) {
                            String n = nn.readLine();
                            if (n == null)  {
                                nn.close();
                                wroteIt = true;
                                break;
                            }
                            nix.write(n + Misc.EOL);
                        }
                    }
                } else
                    nix.write(l + Misc.EOL);
            }
            cix.close();
            nix.close();

            //
            // Replace the index file for this doc
            //
            FileUtil.copy("docix2.txt", _ixFileName);

            //
            // Cleanup
            //
            new File("docfile.txt").delete();
            new File("docindex.txt").delete();
            new File("docix2.txt").delete();

        } catch (IOException eout) {
            // Any I/O failure in this block ends up here. Whatever steps already finished stay
            // done, so a failure during the index merge leaves the doc file replaced but the index
            // file unchanged.
            _parent.statusMsg("Problems processing doc file.");
        }
    }



    /**
     * Token handling for module configuration information
     * @param src - a message in which to token information
     * @return the updated source message
     */
    String tokeIt(String src) {
        // Replacements run in sequence, each on the previous result. The compound names come
        // before digitizer and schannels appear on their own.
        String tk = ParamsList.tokenize(src, "$digitizer$schannels", "'digchannels'");
        tk = ParamsList.tokenize(tk, "$digitizer$pchannels", "'physical channels'");
        tk = ParamsList.tokenize(tk, "digitizer", "'digitizer'");
        tk = ParamsList.tokenize(tk, "chan", "'chan'");
        tk = ParamsList.tokenize(tk, "schannels", "'digchannels'");
        tk = ParamsList.tokenize(tk, "pchannels", "'physical channels'");
        tk = ParamsList.tokenize(tk, "nchannels", "'nchannels'");
        tk = ParamsList.tokenize(tk, "plugins", "'plug-ins list'");
        tk = ParamsList.tokenize(tk, "plugcfgs", "'plug-in layouts list'");
        tk = ParamsList.tokenize(tk, "curchan", "'chan'");
        tk = ParamsList.tokenize(tk, "bdgroup", "'ADC board'");
        tk = ParamsList.tokenize(tk, "bddouble", "'ADC board'");

        // Any '$' left after every replacement is shown to the user, but the partly replaced text
        // is still returned and written.
        if (tk.indexOf("$") >= 0)
            GUI.info("Mishandled token: " + tk);

        return tk;
    }

    /**
     * Place details from details.cfg into the named topic or category
     * @param topic - the topic to place
     * @param index - the index file being written (not used)
     * @param out - the topic file being written
     */
    void insertDetails(String topic, BufferedWriter index, BufferedWriter out) {
        // inside is true while lines belong to a block whose header matches topic. found records
        // whether any header matched.
        boolean inside = false;
        boolean found = false;
        try {
            BufferedReader canned = new BufferedReader(new FileReader("details.cfg"));
            for (;;) {
                String line = canned.readLine();
                if (line == null) break;
                // Every header line ends the current block. A matching header starts a new block
                // and is not copied itself. Later matching blocks are copied too.
                if (line.startsWith(".category=")) {
                    inside = false;
                    if (line.substring(10).equals(topic)) {
                        inside = true;
                        found = true;
                        continue;
                    }
                }
                // ".topic=" is 7 characters long, so substring(7) is the block name.
                if (line.startsWith(".topic=")) {
                    inside = false;
                    if (line.substring(7).equals(topic)) {
                        inside = true;
                        found = true;
                        continue;
                    }
                }
                if (inside) {
                    out.write(line + Misc.EOL);
                }
            }
            canned.close();
        } catch (IOException eget) {
        }

        // The notice is shown once per topic without a block. Generation still goes on, and the
        // topic is written without details.
        if (!found)
            GUI.info(topic + " details not found!");
    }

    void cancelButton_actionPerformed(ActionEvent e) {
        dispose();
    }

    /**
     * Opens in the remembered directory. On approval it stores the absolute path in the static
     * name and the field, and remembers the directory for the next browse and for the ini.
     * Cancelling the chooser changes nothing.
     */
    void docFileNameButton_actionPerformed(ActionEvent e) {
        JFileChooser dlg = new JFileChooser(_cfgPath);
        dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (dlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        _docFileName = dlg.getSelectedFile().getAbsolutePath();
        docFileName.setText(_docFileName);
        _cfgPath = dlg.getCurrentDirectory().getAbsolutePath();
    }

    /**
     * Same as the doc browse, but for the index file name.
     */
    void ixFileNameButton_actionPerformed(ActionEvent e) {
        JFileChooser dlg = new JFileChooser(_cfgPath);
        dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (dlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        _ixFileName = dlg.getSelectedFile().getAbsolutePath();
        ixFileName.setText(_ixFileName);
        _cfgPath = dlg.getCurrentDirectory().getAbsolutePath();
    }

    /**
     * Each adapter only forwards its button's action event to the matching handler method on the
     * dialog.
     */
    class ModulesDocProcess_cancelButton_actionAdapter implements ActionListener {
        ModulesDocProcess adaptee;

        ModulesDocProcess_cancelButton_actionAdapter(ModulesDocProcess adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.cancelButton_actionPerformed(e);
        }
    }

    class ModulesDocProcess_okButton_actionAdapter implements ActionListener {
        ModulesDocProcess adaptee;

        ModulesDocProcess_okButton_actionAdapter(ModulesDocProcess adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.okButton_actionPerformed(e);
        }
    }

    class ModulesDocProcess_docFileNameButton_actionAdapter implements ActionListener {
        ModulesDocProcess adaptee;

        ModulesDocProcess_docFileNameButton_actionAdapter(ModulesDocProcess adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.docFileNameButton_actionPerformed(e);
        }
    }

    class ModulesDocProcess_ixFileNameButton_actionAdapter implements ActionListener {
        ModulesDocProcess adaptee;

        ModulesDocProcess_ixFileNameButton_actionAdapter(ModulesDocProcess adaptee) {
            this.adaptee = adaptee;
        }

        public void actionPerformed(ActionEvent e) {
            adaptee.ixFileNameButton_actionPerformed(e);
        }
    }

}
