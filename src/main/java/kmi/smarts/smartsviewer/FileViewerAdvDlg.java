/*
 * A settings dialog for a FileViewerFrame, opened without being modal, that edits four display
 * options: graphic columns, mean removal, autoscale mode and font size. Each option is a
 * LabeledChoiceField whose combo box starts at the value the viewer currently holds. A change
 * passes that field to the matching method of the viewer. When a ConfigFile is supplied, a fifth
 * row holds a button that opens a modal FileViewerOASISDlg. The OK button and the window's close
 * box both dispose the dialog.
 */
package kmi.smarts.smartsviewer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.tools.ConfigFile;
import kmi.tools.Language;

public class FileViewerAdvDlg extends JDialog {

    JPanel panel1 = new JPanel();
    JPanel panel2 = new JPanel();
    JPanel insetsPanel1 = new JPanel();
    JPanel insetsPanel2 = new JPanel();
    JButton msbButton = new JButton();
    JButton closeButton = new JButton();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    GridLayout gridLayout1 = new GridLayout();
    /**
     * Kept only so the OASIS dialog gets the same owner frame.
     */
    Frame _parent = null;
    FileViewerFrame _fview = null;
    /**
     * A null value hides the OASIS button and leaves the grid at four rows.
     */
    ConfigFile _msbCfg = null;

    /**
     * These starting instances are replaced in jbInit. The inner listeners read the field when an
     * event fires, so they reach the replacement that is actually shown.
     */
    LabeledChoiceField columnsSelect = new LabeledChoiceField();
    LabeledChoiceField meanRemovalSelect = new LabeledChoiceField();
    LabeledChoiceField autoScaleSelect = new LabeledChoiceField();
    LabeledChoiceField fontSizeSelect = new LabeledChoiceField();

    //Construct the dialog
    public FileViewerAdvDlg(Frame frame , FileViewerFrame fview, ConfigFile msbCfg) {
	super(frame);
	_parent = frame;
	_fview = fview;
	_msbCfg = msbCfg;
	// Without this, processWindowEvent would not receive close events unless a WindowListener were
	// registered.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	try  {
	    // Any exception is printed and construction goes on, so the dialog may be only partly
	    // built.
	    jbInit();
	}
	catch(Exception e) {
	    e.printStackTrace();
	}
	// Must run after jbInit so the size fits the components that were added.
	pack();
    }

    /**
     * Centers the dialog over the viewer before showing it.
     */
    public void setVisible(boolean visible) {

        // Positions the dialog relative to the viewer on every call, including calls that hide it.
        GUI.centerComponent(this, _fview);
	super.setVisible(visible);

    }

    //Component initialization
    private void jbInit() throws Exception {
	this.setTitle(Language.translate("File Viewer Advanced Setup"));
	this.setResizable(false);

	String[] columnOptions = { "1", "2", "3" };
	columnsSelect = new LabeledChoiceField(Language.translate("Columns:"), columnOptions, false,
					       null, false);
	// The listener is attached before the initial index is set, so that selection can already call
	// back into the viewer.
	columnsSelect.getComboBox().addActionListener(new FileViewerFrame_columns_actionAdapter(_fview));
	columnsSelect.setToolTipText(Language.translate("Graphic columns"));
	// The viewer stores a column count from 1 to 3, and the list is zero-based, so 2 columns
	// selects index 1. Any value outside 1 to 3 makes setSelectedIndex throw
	// IllegalArgumentException.
	columnsSelect.getComboBox().setSelectedIndex(_fview._columns-1);

	String[] meanRemovalOptions = { Language.translate("As Read"), Language.translate("Removed") };
	meanRemovalSelect = new LabeledChoiceField(Language.translate("Mean:"), meanRemovalOptions, false,
						   null, false);
	meanRemovalSelect.getComboBox().addActionListener(new FileViewerFrame_meanRemoval_actionAdapter(_fview));
	meanRemovalSelect.setToolTipText(Language.translate("Mean Removal"));
	// The viewer's value is used directly as the index: 0 is As Read and 1 is Removed.
	meanRemovalSelect.getComboBox().setSelectedIndex(_fview._meanRemoval);

	String[] autoScaleOptions = { Language.translate("None"), Language.translate("Global"), Language.translate("Individual") };
	autoScaleSelect = new LabeledChoiceField(Language.translate("Autoscale:"), autoScaleOptions, false,
						 null, false);
	autoScaleSelect.getComboBox().addActionListener(new FileViewerFrame_autoScale_actionAdapter(_fview));
	autoScaleSelect.setToolTipText(Language.translate("Autoscale mode"));
	autoScaleSelect.getComboBox().setSelectedIndex(_fview._autoScale);

	String[] fontSizeOptions = { "12", "14", "16", "18", "20", "22", "24" };
	fontSizeSelect = new LabeledChoiceField(Language.translate("Font size:"), fontSizeOptions, false,
						 null, false);
	fontSizeSelect.getComboBox().addActionListener(new FileViewerFrame_fontSize_actionAdapter(_fview));
	fontSizeSelect.setToolTipText(Language.translate("Font size"));
	// _fontSize is an index into the list, not a point size, so 0 shows 12 and 3 shows 18.
	fontSizeSelect.getComboBox().setSelectedIndex(_fview._fontSize);

	panel1.setLayout(borderLayout1);
	panel2.setLayout(borderLayout2);
	insetsPanel1.setLayout(flowLayout1);

	// There is one row per control, plus a row for the OASIS button when a config is present.
	if (_msbCfg != null)
	    gridLayout1.setRows(5);
	else
	    gridLayout1.setRows(4);

	gridLayout1.setColumns(1);

	insetsPanel2.setLayout(gridLayout1);
	// The wide left inset moves the option column away from the dialog edge.
	insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
	closeButton.addActionListener(new FileViewerAdvDlg_close_actionAdapter(this));
	closeButton.setText(Language.translate("OK"));
	msbButton.addActionListener(new FileViewerAdvDlg_msb_actionAdapter(this));
	msbButton.setText(Language.translate("OASIS Preferences"));

	// A null constraint in the content pane's default BorderLayout places panel1 in the center.
	getContentPane().add(panel1, null);

	insetsPanel2.add(columnsSelect);
	insetsPanel2.add(meanRemovalSelect);
	insetsPanel2.add(autoScaleSelect);
	insetsPanel2.add(fontSizeSelect);

	if (_msbCfg != null)
	    insetsPanel2.add(msbButton);

	panel2.add(insetsPanel2, BorderLayout.CENTER);

	insetsPanel1.add(closeButton, null);
	panel1.add(insetsPanel1, BorderLayout.SOUTH);
	panel1.add(panel2, BorderLayout.NORTH);
    }


    void msb_actionPerformed(ActionEvent event) {
        // Being modal, setVisible blocks until the OASIS dialog closes. The method can only be
        // reached when _msbCfg is non-null, because the button is added only then.
        FileViewerOASISDlg dlg = new FileViewerOASISDlg(_parent, _fview, _msbCfg);
        dlg.setModal(true);
        dlg.setVisible(true);
    }


    void close_actionPerformed(ActionEvent event) {
	dispose();
    }

    //Overridden so we can dispose when window is closed
    protected void processWindowEvent(WindowEvent e) {
	super.processWindowEvent(e);
	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            dispose();
	}
    }

    /**
     * These are non-static inner classes, so the viewer adapters below can read this dialog's
     * choice fields when an event fires.
     */
    class FileViewerAdvDlg_close_actionAdapter implements java.awt.event.ActionListener {
	FileViewerAdvDlg adaptee;

	FileViewerAdvDlg_close_actionAdapter(FileViewerAdvDlg adaptee) {
	    this.adaptee = adaptee;
	}
	
	public void actionPerformed(ActionEvent e) {
	    adaptee.close_actionPerformed(e);
	}
    }

    class FileViewerAdvDlg_msb_actionAdapter implements java.awt.event.ActionListener {
    FileViewerAdvDlg adaptee;

    FileViewerAdvDlg_msb_actionAdapter(FileViewerAdvDlg adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee.msb_actionPerformed(e);
    }
}

    class FileViewerFrame_columns_actionAdapter implements java.awt.event.ActionListener {
	FileViewerFrame adaptee;

	FileViewerFrame_columns_actionAdapter(FileViewerFrame adaptee) {
	    this.adaptee = adaptee;
	}
	
	public void actionPerformed(ActionEvent e) {
	    adaptee.columns_actionPerformed(columnsSelect);
	}
    }

    class FileViewerFrame_meanRemoval_actionAdapter implements java.awt.event.ActionListener {
	FileViewerFrame adaptee;

	FileViewerFrame_meanRemoval_actionAdapter(FileViewerFrame adaptee) {
	    this.adaptee = adaptee;
	}
	
	public void actionPerformed(ActionEvent e) {
	    adaptee.meanRemoval_actionPerformed(meanRemovalSelect);
	}
    }

    class FileViewerFrame_autoScale_actionAdapter implements java.awt.event.ActionListener {
	FileViewerFrame adaptee;

	FileViewerFrame_autoScale_actionAdapter(FileViewerFrame adaptee) {
	    this.adaptee = adaptee;
	}
	
	public void actionPerformed(ActionEvent e) {
	    adaptee.autoScale_actionPerformed(autoScaleSelect);
	}
    }

    class FileViewerFrame_fontSize_actionAdapter implements java.awt.event.ActionListener {
	FileViewerFrame adaptee;

	FileViewerFrame_fontSize_actionAdapter(FileViewerFrame adaptee) {
	    this.adaptee = adaptee;
	}
	
	public void actionPerformed(ActionEvent e) {
	    adaptee.fontSize_actionPerformed(fontSizeSelect);
	}
    }

}
