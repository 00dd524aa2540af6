/*
 * Lets the user edit a list of digitizer parameter entries taken from the parent OASISGUI window
 * and save them to its configuration. The form fields show the entry at _parameterSelectIndex.
 * Before the selection moves (combo pick, Up, Down, OK), select_actionPerformed copies the form
 * back into that entry and checks numeric limits, and a false result stops the calling action. Up,
 * Down, Delete and List Update change the _wParameters vector, then rebuild the combo with
 * updateParameterDisplays followed by updateParameterSelection. OK hands the vector to the parent,
 * writes every entry under numbered keys with enabled entries first, and refreshes the parent's
 * layout. Cancel and the window close box only dispose the dialog.
 */
package kmi.smarts.guilib;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.Misc;
import kmi.tools.Parameters;

public class OASISDigitizerConfigDlg extends JDialog
 {
    JPanel			panel1 = new JPanel();
    JPanel			panel2 = new JPanel();
    JPanel			insetsPanel1 = new JPanel();
    JPanel			insetsPanel2 = new JPanel();
    JPanel			insetsPanel3 = new JPanel();
    JPanel			insetsPanel4 = new JPanel();
    JPanel			insetsPanel5 = new JPanel();
    JButton			closeButton = new JButton();
    JButton			cancelButton = new JButton();
    JButton			paramUpdate = new JButton();
    JButton			paramUp = new JButton();
    JButton			paramDown = new JButton();
    JButton			paramDelete = new JButton();
    /**
     * Lists entries by keyname in the same order as _wParameters, so a combo position is also the
     * index of the entry in the vector.
     */
    JComboBox<String>	paramSelect = new JComboBox<String>();
    JLabel			statusBar = new JLabel();
    LabeledTextField	paramTitle = null;
    LabeledChoiceField	paramEnable = null;
    LabeledTextField	paramTooltip = null;
    LabeledChoiceField	paramType = null;
    LabeledTextField	paramHighLimit = null;
    LabeledTextField	paramLowLimit = null;
    LabeledTextField	paramFlagAlert = null;
    Border			paraOASISorder;
    Border			propertiesBorder;
    BorderLayout	borderLayout1 = new BorderLayout();
    BorderLayout	borderLayout2 = new BorderLayout();
    FlowLayout  	flowLayout1 = new FlowLayout();
    FlowLayout		flowLayout2 = new FlowLayout();
    GridLayout		gridLayout2 = new GridLayout();
    OASISGUI    	_parent = null;
    /**
     * Working list of OASISDigitizerParameters. Null stands for an empty list, and delete turns an
     * emptied vector back into null so the empty-state display is used.
     */
    Vector			_wParameters = null;
    /**
     * Index of the entry the form currently shows, or -1 when none. Edit handlers return early on
     * -1, and select_actionPerformed saves the form into this entry before moving.
     */
    private int		_parameterSelectIndex = -1;

    /////////////////////////////////////////////////////////////////////////////
    //Construct the dialog
    public OASISDigitizerConfigDlg(OASISGUI parent)
    {
        super(parent);
        _parent = parent;
    	// Must be read before jbInit, because jbInit ends by filling the combo from this list.
    	_wParameters = _parent.parameters();
        // Turns on window-event delivery so processWindowEvent below receives the closing event.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        //    Initialize instance
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            // A failure while building components is only printed; the dialog is still packed.
            e.printStackTrace();
        }
        pack();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Position this dialog relative to the OASIS GUI
    public void setVisible( boolean show )
    {
        // Centers on the parent on every call, for hiding as well as showing.
        kmi.guiutil.GUI.centerComponent( this, _parent );
        super.setVisible(show);
    }
    
    /////////////////////////////////////////////////////////////////////////////
    //Component initialization
    private void jbInit() throws Exception
    {
        setTitle("Digitizer Parameter Setup");
        setResizable(false);

        // Every selection change in the combo routes through select_actionPerformed, and
        // programmatic setSelectedIndex calls can arrive here too.
        paramSelect.addActionListener( new DigitizerConfigDlg_select_actionAdapter(this) );
        paramSelect.setToolTipText( "Parameter selection for editing or deletion" );
        paramSelect.removeAllItems();

		paramTitle = new LabeledTextField( "Title", "", true, null );
		paramTitle.getTextField().setColumns( 30 );
        paramTitle.setToolTipText( "Parameter title to be displayed on the main page" );

		// The position in this array is the stored enable value: 0 means No, 1 means Yes.
		String[] enable = {
			"No", "Yes" };
		paramEnable = new LabeledChoiceField( "Enabled", enable, false, null );
        paramEnable.setToolTipText( "Parameter enabled for display" );

		paramTooltip = new LabeledTextField( "Tool Tip", "", true, null );
        paramTooltip.setToolTipText( "Parameter tool tip to be displayed on the main page (blank is none)" );

		// The position is the stored type code used by the enable rules below: 1 and 2 take both
		// limits, 3 only a low limit, 5 flag alerts, and 0 and 4 none of these.
		String[] type = {
			"Text Only (no limits)", "Numeric (with limits)", "Battery Voltage (with limits)", 
			"Storage Free Space (with limits)", "Time Value (no limits)", "Flags" };
		paramType = new LabeledChoiceField( "Type", type, false, null );
		// Re-applies those field enable rules as soon as the type changes, before the entry is
		// saved.
		paramType.getComboBox().addActionListener( new DigitizerConfigDlg_type_actionAdapter(this) );
        paramType.setToolTipText( "Parameter type - NOTE: Use Numeric for Battery voltage on Q330" );

		paramHighLimit = new LabeledTextField( "High Limit", "", true, null );
        paramHighLimit.setToolTipText( "Numeric parameter high limits" );

 		paramLowLimit = new LabeledTextField( "Low Limit", "", true, null );
        paramLowLimit.setToolTipText( "Numeric parameter low limit" );

		paramFlagAlert = new LabeledTextField( "Flag Alerts", "", true, null );
        paramFlagAlert.setToolTipText( "Flag parameter alert conditions" );

        paraOASISorder  = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Parameter Selection",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);
        propertiesBorder  = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Parameter Properties",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", 0, 12),Color.black);

        panel1.setLayout(borderLayout1);
        panel2.setLayout(borderLayout2);
        insetsPanel1.setLayout(flowLayout1);
        // Seven rows, one for each property field added to insetsPanel4 below.
        gridLayout2.setRows(7);
        gridLayout2.setColumns(1);
        insetsPanel2.setLayout(new BorderLayout(10, 10));
        insetsPanel2.setBorder( BorderFactory.createEmptyBorder(10,10,10,10) );
        flowLayout2.setAlignment(FlowLayout.LEFT);
        insetsPanel3.setLayout(flowLayout2);
        insetsPanel4.setLayout(gridLayout2);
        closeButton.addActionListener(new DigitizerConfigDlg_close_actionAdapter(this));
        closeButton.setText("OK");
        cancelButton.addActionListener(new DigitizerConfigDlg_cancel_actionAdapter(this));
        cancelButton.setText("Cancel");
        paramUpdate.addActionListener(new DigitizerConfigDlg_update_actionAdapter(this));
        paramUpdate.setToolTipText( "Load all available parameters" );
        paramUpdate.setText("List Update");
        paramDelete.addActionListener(new DigitizerConfigDlg_delete_actionAdapter(this));
        paramDelete.setToolTipText( "Delete a parameter entry" );
        paramDelete.setText("Delete");
        paramUp.addActionListener(new DigitizerConfigDlg_up_actionAdapter(this));
        paramUp.setToolTipText( "Move a parameter entry up in the list" );
        paramUp.setText("Up");
        paramDown.addActionListener(new DigitizerConfigDlg_down_actionAdapter(this));
        paramDown.setToolTipText( "Move a parameter entry down in the list" );
        paramDown.setText("Down");
        this.getContentPane().add(panel1, null);

        statusBar.setBackground( Color.lightGray );
        statusBar.setForeground( Color.blue );
        statusBar.setText( " " );

        insetsPanel2.add(insetsPanel3, BorderLayout.NORTH);
        insetsPanel2.add(insetsPanel4, BorderLayout.SOUTH);
        insetsPanel3.setBorder(paraOASISorder);
        insetsPanel3.add( paramSelect, null );
        insetsPanel3.add(paramUpdate, null);
        insetsPanel3.add(paramUp, null);
        insetsPanel3.add(paramDown, null);
        insetsPanel3.add(paramDelete, null);

        insetsPanel4.setBorder(propertiesBorder);
		insetsPanel4.add(paramTitle, null);
		insetsPanel4.add(paramEnable, null);
		insetsPanel4.add(paramTooltip, null);
		insetsPanel4.add(paramType, null);
		insetsPanel4.add(paramHighLimit, null);
		insetsPanel4.add(paramLowLimit, null);
		insetsPanel4.add(paramFlagAlert, null);

        insetsPanel5.setLayout(new BorderLayout(10, 0));
        insetsPanel5.setBorder( BorderFactory.createEmptyBorder(0,10,0,10) );
        insetsPanel5.add(statusBar, null);

        panel2.add(insetsPanel2, BorderLayout.CENTER);
        panel2.add(insetsPanel5, BorderLayout.SOUTH);

        insetsPanel1.add(closeButton, null);
        insetsPanel1.add(cancelButton, null);
        panel1.add(insetsPanel1, BorderLayout.SOUTH);
        panel1.add(panel2, BorderLayout.NORTH);

        // Fills the combo and the form from _wParameters, so the dialog opens showing the first
        // entry.
        updateParameterDisplays();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Update the display list
    void updateParameterDisplays()
    {
		OASISDigitizerParameters		selectVars = null;

		// Cleared first so that a selection callback run while the combo is emptied and refilled
		// skips the save step and cannot write form text into an entry.
		_parameterSelectIndex = -1;

		paramSelect.removeAllItems();

		// With a null list the combo shows a single placeholder line and every property field is
		// disabled, so there is nothing to edit.
		if (_wParameters == null)
		{
			paramSelect.addItem( "Parameter List is Empty" );
			paramTitle.getTextField().setEnabled(false);
			paramEnable.getComboBox().setEnabled(false);
			paramTooltip.getTextField().setEnabled(false);
			paramType.getComboBox().setEnabled(false);
			paramHighLimit.getTextField().setEnabled(false);
			paramLowLimit.getTextField().setEnabled(false);
			paramFlagAlert.getTextField().setEnabled(false);
		}
		else
		{
			for (int select=0; select < _wParameters.size(); select++)
			{
				selectVars = (OASISDigitizerParameters) _wParameters.get( select );
				paramSelect.addItem( selectVars.getKeyname() );
			}

			// Starts at the first entry after every rebuild; callers that want another entry
			// reselect it afterwards.
			updateParameterSelection( _wParameters, 0 );
		}
    }

    /////////////////////////////////////////////////////////////////////////////
    // Show the properties of the selected parameter
    void updateParameterSelection( Vector params, int select )
    {
		OASISDigitizerParameters		selectVars = null;

		// Out-of-range or missing input leaves the form as it was and only blanks the status bar.
		if ((select >= 0) && (params != null) && (select < params.size()))
		{
			selectVars = (OASISDigitizerParameters) params.get( select );
            // Keeps the combo in step when the call comes from code rather than from a user pick.
            paramSelect.setSelectedIndex( select );

			paramTitle.setText( selectVars.getTitle() );
			paramTitle.getTextField().setEnabled(true);

			// getEnable and getType are used directly as combo positions, so they must stay within
			// the choice arrays built in jbInit.
			paramEnable.getComboBox().setSelectedIndex( selectVars.getEnable() );
			paramEnable.getComboBox().setEnabled(true);

			paramTooltip.setText( selectVars.getTooltip() );
			paramTooltip.getTextField().setEnabled(true);

			paramType.getComboBox().setSelectedIndex( selectVars.getType() );
			paramType.getComboBox().setEnabled(true);

			paramHighLimit.setText( selectVars.getHighLimit() );
			// These enable rules repeat the ones in type_actionPerformed, so both places must
			// change together.
			paramHighLimit.getTextField().setEnabled( selectVars.getType() == 1 || selectVars.getType() == 2 );

			paramLowLimit.setText( selectVars.getLowLimit() );
			paramLowLimit.getTextField().setEnabled(
				selectVars.getType() == 1 || selectVars.getType() == 2 || selectVars.getType() == 3 );

			paramFlagAlert.setText( selectVars.getAlerts() );
			paramFlagAlert.getTextField().setEnabled( selectVars.getType() == 5 );

			// Shown one-based: select 1 in a list of 4 reads "Parameter 2 of 4".
			statusBar.setText( new StringBuffer().append("Parameter ").append(select+1).append(" of ").append(params.size()).toString() );
		}
		else
		{
			statusBar.setText( " " );
		}

		// Stored even when select was out of range; a -1 from an empty combo then makes the edit
		// handlers return early.
		_parameterSelectIndex = select;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Handle parameter move up
    void up_actionPerformed(ActionEvent e)
    {
		OASISDigitizerParameters		newVars = null;
		OASISDigitizerParameters		oldVars = null;
		int 					oldSelect = 0;

		if ( (_wParameters == null) ||  (_parameterSelectIndex < 0) )
			return;

		// Kept because select_actionPerformed resets _parameterSelectIndex to the combo position.
		oldSelect = _parameterSelectIndex;
		// Saves and validates the form first; a limit error cancels the move.
		if (!select_actionPerformed(e)) 
			return;

		// Do move up
		if (_parameterSelectIndex > 0)
		{
			// Example: with 4 entries and index 2 shown, entries 2 and 1 swap, and the form then
			// shows index 1, where the moved entry now sits.
			oldVars = (OASISDigitizerParameters) _wParameters.get( _parameterSelectIndex );
			newVars = (OASISDigitizerParameters) _wParameters.get( _parameterSelectIndex-1 );

			_wParameters.set( _parameterSelectIndex, newVars );
			_wParameters.set( _parameterSelectIndex-1, oldVars );

			// Rebuilding the combo resets the view to entry 0, so the moved entry is reselected
			// right after.
			updateParameterDisplays();
			updateParameterSelection( _wParameters, oldSelect-1 );
		}
		else GUI.error( "This parameter is already at the front of the list" );
    }

    /////////////////////////////////////////////////////////////////////////////
    // Handle parameter move down
    void down_actionPerformed(ActionEvent e)
    {
		OASISDigitizerParameters		newVars = null;
		OASISDigitizerParameters		oldVars = null;
		int						oldSelect = 0;

		if ( (_wParameters == null) ||  (_parameterSelectIndex < 0) )
			return;

		oldSelect = _parameterSelectIndex;
		if (!select_actionPerformed(e)) 
			return;

		// Do move down
		if (_parameterSelectIndex < (_wParameters.size()-1))
		{
			// The last index is size-1; with 4 entries, an entry at index 3 cannot move, and the
			// error below is shown instead.
			oldVars = (OASISDigitizerParameters) _wParameters.get( _parameterSelectIndex );
			newVars = (OASISDigitizerParameters) _wParameters.get( _parameterSelectIndex+1 );

			_wParameters.set( _parameterSelectIndex, newVars );
			_wParameters.set( _parameterSelectIndex+1, oldVars );

			updateParameterDisplays();
			// oldSelect+1 is where the moved entry now sits.
			updateParameterSelection( _wParameters, oldSelect+1 );
		}
		else GUI.error( "This parameter is already at the end of the list" );
    }

    /////////////////////////////////////////////////////////////////////////////
    // Handle parameter delete
    void delete_actionPerformed(ActionEvent e)
    {
		int 	currentSelection = 0;

		if ( (_wParameters == null) ||  (_parameterSelectIndex < 0) )
			return;

		if ( !GUI.getYesNo( "This will delete the current parameter from the list", "Are you sure you want to do this?" ) ) 
			return;

		// The form is not saved first, so unsaved edits to the deleted entry are dropped with it.
		currentSelection = _parameterSelectIndex;

		// Do deletion of current selection
		_wParameters.remove( _parameterSelectIndex );
		// An emptied list becomes null so updateParameterDisplays shows the empty placeholder.
		if (_wParameters.size() <= 0)
			_wParameters = null;

		updateParameterDisplays();
		if ( _wParameters != null )
		{
			// Deleting the last entry wraps to the front: with 3 entries and index 2 deleted, size
			// is 2, so entry 0 is shown. Otherwise the entry that slid into the deleted slot is
			// shown.
			if ( currentSelection >= _wParameters.size() )
				updateParameterSelection( _wParameters, 0 );
			else updateParameterSelection( _wParameters, currentSelection );
		}
    }

    /////////////////////////////////////////////////////////////////////////////
    // Fixup some text field states based on type
    void type_actionPerformed(ActionEvent e)
    {
		// Ignored while there is no list or no shown entry.
		if ( (_wParameters == null) ||  (_parameterSelectIndex < 0) )
			return;

		// Reads the combo rather than the saved entry, so the fields follow the user's pick before
		// it is stored.
		paramHighLimit.getTextField().setEnabled( 
			paramType.getComboBox().getSelectedIndex() == 1 || paramType.getComboBox().getSelectedIndex() == 2 );
		paramLowLimit.getTextField().setEnabled(
			paramType.getComboBox().getSelectedIndex() == 1 || paramType.getComboBox().getSelectedIndex() == 2 || 
			paramType.getComboBox().getSelectedIndex() == 3 );
		paramFlagAlert.getTextField().setEnabled( paramType.getComboBox().getSelectedIndex() == 5 );
    }

    /////////////////////////////////////////////////////////////////////////////
    // Select a variable to edit
    boolean select_actionPerformed(ActionEvent e)
    {
		OASISDigitizerParameters		selectVars = null;
		int 					newSelect = 0;

		if ( (_wParameters != null) ) 
		{
			// Save any changes for current selection
			if ( _parameterSelectIndex >= 0)
			{
				// Every form field is written back into the shown entry before any check, so
				// values that fail the limit test below are still kept in the entry.
				selectVars = (OASISDigitizerParameters) _wParameters.get(_parameterSelectIndex);
				selectVars.setTitle( paramTitle.getText() );
				selectVars.setEnable( paramEnable.getComboBox().getSelectedIndex() );
				selectVars.setTooltip( paramTooltip.getText() );
				selectVars.setType( paramType.getComboBox().getSelectedIndex() );
				selectVars.setHighLimit( paramHighLimit.getText() );
				selectVars.setLowLimit( paramLowLimit.getText() );
				selectVars.setAlerts( paramFlagAlert.getText() );

				// Check limits
				if (((paramType.getComboBox().getSelectedIndex() == 1) ||
					(paramType.getComboBox().getSelectedIndex() == 2))
					&& (Misc.atod( paramHighLimit.getText() ) < Misc.atod( paramLowLimit.getText() )))
				{
					// Only Numeric and Battery Voltage types are checked. For example, high 10 and
					// low 12 fail, while equal limits pass.
					GUI.error( "High and Low parameter limits misordered!" );

					// If the combo has already moved to another entry, the form is pointed back at
					// the entry that failed so the user can correct it.
					if (paramSelect.getSelectedIndex() != _parameterSelectIndex)
						updateParameterSelection( _wParameters, _parameterSelectIndex );

					// false tells up, down and close to stop; the combo-driven callback ignores
					// the result.
					return false;
				}
			}
		}

		// Proceed with new selection
		newSelect = paramSelect.getSelectedIndex();
		// With a null list the combo holds only the placeholder, so updateParameterSelection just
		// blanks the status bar and records the index.
		updateParameterSelection( _wParameters, newSelect );

		return true;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Update the variable list based on current system definitions
    void update_actionPerformed(ActionEvent e)
    {
		if ( !GUI.getYesNo( "This will load and make available all digitizer run time parameters", "Are you sure you want to do this?" ) ) 
			return;

		// Merges tag-derived entries into the current list. Entries already present keep their
		// settings, and a null result leaves the list empty.
		_wParameters = lookUpNOASISFields( _wParameters );

		updateParameterDisplays();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Close this screen
    void close_actionPerformed(ActionEvent e)
    {
		// Save any changes for current selection
		if (!select_actionPerformed(e))
			return;

		// Stores the form into the shown entry first; a limit error leaves the dialog open and
		// writes nothing.
		_parent.setParameters( _wParameters );

		// Deferred write batches the setValue calls below until the explicit write; it is switched
		// off again on both the failure and the success path.
		OASISGUI.cfg().setDeferredWrite( true );
		if (_parent.parameters() == null)
			OASISGUI.cfg().setValue( "DigParamCount", "0" );
		else
		{
			int	enableIndex = 0;

			// The count covers all entries, enabled and disabled.
			OASISGUI.cfg().setValue( "DigParamCount", new StringBuffer().append("").append(_parent.parameters().size()).toString() );

			// Display enabled first
			for (int i=enableIndex=0; i<_parent.parameters().size(); i++)
			{
				// Two passes share enableIndex, so keys are numbered without gaps. For entries A
				// (disabled), B (enabled) and C (enabled), B is written as index 0, C as 1 and A
				// as 2.
				OASISDigitizerParameters params = (OASISDigitizerParameters) _parent.parameters().get( i );
				if (params.getEnable() == 0)
					continue;

				// Each entry produces eight keys suffixed with its index, from ParamKey to
				// ParamAlerts; the enable and type codes are stored as decimal text.
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamKey").append(enableIndex).toString(), params.getKeyname() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamTitle").append(enableIndex).toString(), params.getTitle() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamEnable").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getEnable()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamToolTip").append(enableIndex).toString(), params.getTooltip() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamType").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getType()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamHighLimit").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getHighLimit()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamLowLimit").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getLowLimit()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamAlerts").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getAlerts()).toString() );

				enableIndex++;
			}

			// Then the disabled parameters 
			for (int i=0; i<_parent.parameters().size(); i++)
			{
				// Same eight keys as the first pass, with numbering continuing after the last
				// enabled entry.
				OASISDigitizerParameters params = (OASISDigitizerParameters) _parent.parameters().get( i );
				if (params.getEnable() != 0)
					continue;

				OASISGUI.cfg().setValue( new StringBuffer().append("ParamKey").append(enableIndex).toString(), params.getKeyname() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamTitle").append(enableIndex).toString(), params.getTitle() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamEnable").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getEnable()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamToolTip").append(enableIndex).toString(), params.getTooltip() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamType").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getType()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamHighLimit").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getHighLimit()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamLowLimit").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getLowLimit()).toString() );
				OASISGUI.cfg().setValue( new StringBuffer().append("ParamAlerts").append(enableIndex).toString(), 
					new StringBuffer().append("").append(params.getAlerts()).toString() );

				enableIndex++;
			}
		}

		try
		{
			// Only here does the batched configuration go out; a failure keeps the dialog open so
			// OK can be tried again.
			OASISGUI.cfg().write();
		}
		catch (IOException ioe)
		{
			GUI.error( "Failed to write updated parameters" );
			OASISGUI.cfg().setDeferredWrite( false );
			return;
		}

		OASISGUI.cfg().setDeferredWrite( false );

		// Update the display
		_parent.updateDisplayOrganization();

		// Logged after the parent has rebuilt its display from the new list; the parent is then
		// repacked and maximized before this dialog is disposed.
		_parent.systemLog( "Digitizer parameter configuration updated" );

		_parent.pack();

		_parent.setExtendedState( Frame.MAXIMIZED_BOTH );

		dispose();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Cancel this diaglog without any changes
    void cancel_actionPerformed(ActionEvent e)
    {
        // Only disposes; any moves, deletions or form saves already made to the list are not
        // undone here.
        dispose();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Load up OASIS defined fields to deal with
    private Vector lookUpNOASISFields( Vector fromVector )
    {
		Vector			retVars = null;
		// Source of the tag names scanned below.
		Parameters		params = RuntimeParams.getParams();

		// Copy existing tables, with enable state preserved
		if (fromVector != null)
		{
			// The new vector holds the same entry objects, so their settings carry over unchanged.
			retVars = new Vector();
			for (int f=0; f<fromVector.size(); f++)
				retVars.add( fromVector.get( f ) );
		}

		// For each source name in the parent's list, every runtime tag is tested against a
		// source-specific prefix.
		for ( int i=0; i<_parent.srcList().size(); i++ )
		{
			for (Enumeration e = params.getTags(); e.hasMoreElements(); )
			{
				String label = (String) e.nextElement();
				boolean republish = params.getBoolean("Republish", false);
				// The first source uses source.Local unless Republish is true; any later source
				// always uses source.dig1.Local.
				String prefix = new StringBuffer().append(_parent.srcList().get(i)).append(".Local").toString();
				if(republish)
					prefix = new StringBuffer().append(_parent.srcList().get(i)).append(".dig1.Local").toString();
				if(i > 0)
					prefix = new StringBuffer().append(_parent.srcList().get(i)).append(".dig1.Local").toString();
				if(label.startsWith( prefix ))
				{
					if (retVars == null)
						retVars = new Vector();

					// The text after the prefix becomes the keyname: for a source S, tag
					// S.Local.Temp gives Temp.
					String temp = label.substring(prefix.length());
					boolean found = false;

					// Keynames are compared across all sources, so the same suffix from two
					// sources yields one entry, and existing entries are never duplicated.
					for (int l=0; l < retVars.size(); l++)
						if (temp.equals( ((OASISDigitizerParameters) retVars.get(l)).getKeyname() )) 
						{	found = true;	break; 	}

					if (found == false) 
						retVars.add( new OASISDigitizerParameters( temp ) );
				}
			}
		}

		// Null when there was no list and no tag matched.
		return retVars;
    }

	/////////////////////////////////////////////////////////////////////////////
	//Overridden so we can dispose when window is closed
	protected void processWindowEvent(WindowEvent e)
	{
		// The base handling runs first; the closing event then disposes the dialog without saving,
		// like Cancel.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) 
			dispose();
	}

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_cancel_actionAdapter implements ActionListener
   {
      /**
       * Forwards a button click to cancel_actionPerformed on the dialog; each adapter below
       * forwards to its own handler in the same way.
       */
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_cancel_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          adaptee.cancel_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_close_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_close_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          // Wired to the OK button.
          adaptee.close_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_update_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_update_actionAdapter(OASISDigitizerConfigDlg adaptee) {
         this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
         adaptee.update_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_select_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_select_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          // The boolean result is dropped; for combo picks, a failed check is handled inside by
          // reselecting the previous entry.
          adaptee.select_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_type_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_type_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          // Fires for every change of the type combo, including those made by
          // updateParameterSelection.
          adaptee.type_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_delete_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_delete_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          // Wired to the Delete button; the confirmation prompt is inside the handler.
          adaptee.delete_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_down_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_down_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          adaptee.down_actionPerformed(e);
      }
   }

	/////////////////////////////////////////////////////////////////////////////
   class DigitizerConfigDlg_up_actionAdapter implements ActionListener
   {
      OASISDigitizerConfigDlg adaptee;

      DigitizerConfigDlg_up_actionAdapter(OASISDigitizerConfigDlg adaptee) {
          this.adaptee = adaptee;
      }
      public void actionPerformed(ActionEvent e) {
          // Wired to the Up button; moves the shown entry one place toward index 0.
          adaptee.up_actionPerformed(e);
      }
   }

}
