/*
 * Builds the status area of the filter design window: a caption, a monitor panel, Start and Save
 * buttons and two checkboxes that open or close animated plot windows. Start runs a design through
 * the calling FilterScreen, but only while that screen is in the "Ready" state, and a successful
 * run enables Save. Save copies the temporary coefficient file named from document.basename to a
 * file picked in a chooser, then remembers the chosen directory. Two boolean flags track the open
 * plot windows, and updateMonitor, notify_of_state and the checkbox listener check them before
 * touching the window fields.
 */
package kmi.filtergen;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ActivityPanel
extends MyPanel 
implements ActionListener{

/****************************************************************    

Object:   ActivityPanel

Methods:  public void notify_of_state(); 
          public String getState();
          public void updateMonitor();
          public String getStatus(); 
          public String getFDS(); 
          public int get_b_degree();
          public int get_a_degree();            
          public void openMagTsScreen();
          public void deleteMagTsScreen();
          public void openZpScreen();
          public void deleteZpScreen();
          public void done();
 
****************************************************************/	                                  
public static final String EOL = 
           System.getProperty("line.separator");

public static final boolean doFilterDoc = true;

public static final Font  buttonFont= 
             new Font("Helvetica", Font.BOLD, 12);

Button bStart, 
       bSave;

/**
 * Owning screen that holds the design state string, status, polynomial degrees, result path and
 * config; the getters below forward to it, and every state change made here goes through it.
 */
FilterScreen callingScreen;

/**
 * Copy of the screen state taken in notify_of_state; getState returns this cached value, which is
 * null until the first notification.
 */
String str_current_state;

public static final Font labelFont= 
            new Font("Helvetica", Font.BOLD, 14);

Label  lbCaption;

public MonitorPanel monitorPanel;

Checkbox magPlotCheckBox,
         zpPlotCheckBox;

/**
 * A window handle is only valid while its matching flag is true, and the flags, not null checks,
 * guard every use, so each handle and its flag must be set and cleared together.
 */
public MagTsAnimatedPlotScreen magTsAnimatedPlotScreen; 
public boolean mag_animated_plot_screen_exists = false; 

public ZpAnimatedPlotScreen zpAnimatedPlotScreen; 
public boolean zp_animated_plot_screen_exists = false;  

/**
 * With document.basename these form the Save file names; for a basename of "lp4" the temporary
 * file is "filter-lp4.tmp" and the suggested output is "filter-lp4.out".
 */
public static String outname_base = new String("filter-");
public static String outname_ext  = new String(".out");
public static String tempname_ext = new String(".tmp");

/**
 * Last names built by the Save handler; outname is overwritten with the user's chosen path once
 * the copy begins.
 */
public String tempname = "";
public String outname  = "";

public String[] design_identifier  = {"Butterworth         (IIR)  "
                                     };

static final int Butterw       = 0;
static final int Chebyshev_T1  = 1;    
static final int Chebyshev_T2  = 2;  
static final int EllipticF     = 3;

public String[] filter_identifier  = {"Low pass          ", 
                                      "High pass         ", 
                                      "Band pass         "  
                                     };

/**
 * Filter type codes are 1, 2 and 4, separate from the 0-based positions of the labels in
 * filter_identifier.
 */
static final int LOWPASS      = 1;
static final int HIGHPASS     = 2;
static final int BANDPASS     = 4;

public ActivityPanel(FilterScreen cs){

    callingScreen = cs;

    setLayout(new GridBagLayout());        

    lbCaption = new Label("Design Status");
    lbCaption.setFont(labelFont);    

    constrain(this, lbCaption, 
               0,0, 3,1, 
               GridBagConstraints.HORIZONTAL, 
                GridBagConstraints.CENTER, 1.0,1.0, 5,5,0,0);      
        
    bStart = new Button();   
    bStart.setFont(buttonFont);
    bStart.setLabel("Start");
    bStart.addActionListener(this);

    constrain(this, bStart, 
               1,12, 1,1, 
               GridBagConstraints.VERTICAL, 
                GridBagConstraints.CENTER, 1.0,1.0 ,5,5,0,0);

    bSave = new Button();   
    bSave.setFont(buttonFont);
    bSave.setLabel("Save");
    bSave.addActionListener(this);

    constrain(this, bSave, 
               0,12, 1,1, 
               GridBagConstraints.VERTICAL, 
                GridBagConstraints.CENTER, 1.0,1.0 ,5,5,0,0);

    // Save starts disabled; only a successful Start run enables it.
    bSave.setEnabled(false);
                   
    monitorPanel = new MonitorPanel(this, cs);
 
    constrain(this, monitorPanel, 
              0,1,10,10, 
               GridBagConstraints.BOTH, 
                GridBagConstraints.CENTER, 1.0,1.0,5,5,0,2);

    // One listener serves both checkboxes and tells them apart by event source.
    CBL cbl = new CBL();

    magPlotCheckBox = new Checkbox("Magnitude Plot");
    // Both boxes start unchecked, matching the false window flags.
    magPlotCheckBox.setState(false);
    magPlotCheckBox.addItemListener(cbl);
    zpPlotCheckBox = new Checkbox("Poles and Zeros Plot");
    zpPlotCheckBox.setState(false);
    zpPlotCheckBox.addItemListener(cbl);

    constrain(this, magPlotCheckBox, 0,14, 1,1, 2,   
               10,   1.0,1.0, 5,5,0,0);            
    constrain(this, zpPlotCheckBox,  0,15,  1,1, 2,   
               10,   1.0,1.0, 5,5,0,0);
        
    } 
   
/*****************************************************************
*****************************************************************/
public void notify_of_state(){
    // Caches the screen's current state for getState and refreshes the design and filter ID
    // strings held by the monitor panel.
    str_current_state = callingScreen.get_state();
    
    monitorPanel.getDesignIDString();

    monitorPanel.getFilterIDString();                          

    if(mag_animated_plot_screen_exists)  
     {
         // Each open plot window gets its init flag set to 1; the existence flags keep closed
         // windows, whose fields may be null, from being touched.
         magTsAnimatedPlotScreen.setInitFlag(1); 
     }                         
     if(zp_animated_plot_screen_exists) 
     {
         zpAnimatedPlotScreen.setInitFlag(1);
     } 
    
    // Any state notification disables Save, so coefficients can be saved only after a run that
    // actionPerformed has checked as successful.
    bSave.setEnabled(false);    
   
    }
   
/*****************************************************************
*****************************************************************/
public String getState(){
   return str_current_state; 
}
   
/*****************************************************************
*****************************************************************/
public String getStatus(){
     return callingScreen.getStatus();      
}   
          
/*****************************************************************
*****************************************************************/
public String getFDS(){
     return callingScreen.getFDS();      
}     

/*****************************************************************
*****************************************************************/
public Color getBackgroundColor(){
     return FilterScreen.BACKGROUNDCOLOR;
}
          
/*****************************************************************
*****************************************************************/
public void updateMonitor(){                      

     // Repaints the monitor and redraws only the plot windows whose flags show them open.
     monitorPanel.repaint();

     if(mag_animated_plot_screen_exists)  
         {  
           magTsAnimatedPlotScreen.refreshImage();
         }                         
     if(zp_animated_plot_screen_exists)  
         {  
           zpAnimatedPlotScreen.refreshImage();
         } 

}
   
/*****************************************************************
*****************************************************************/
        public void done(){
             // Returns the screen to "Ready", the only state in which Start begins a new design,
             // then redraws the monitor and any open plots.
             callingScreen.set_state("Ready");
             callingScreen.notify_of_state();
             updateMonitor();
              }           
/*****************************************************************
*****************************************************************/
public void openMagTsScreen(){

    // A new window is built on every call and replaces the old reference, so this should only run
    // while the flag is false, as CBL ensures.
    magTsAnimatedPlotScreen = new MagTsAnimatedPlotScreen(
                        this, callingScreen);

        magTsAnimatedPlotScreen.setLocationRelativeTo(callingScreen);
        magTsAnimatedPlotScreen.pack();
        magTsAnimatedPlotScreen.show();
        // Set after show, so updateMonitor and notify_of_state start driving this window from now
        // on.
        mag_animated_plot_screen_exists = true;
}            
   
/*****************************************************************
*****************************************************************/
public void openZpScreen(){

    zpAnimatedPlotScreen = new ZpAnimatedPlotScreen(
                        this, callingScreen);

        zpAnimatedPlotScreen.setLocationRelativeTo(callingScreen);
        zpAnimatedPlotScreen.pack();
        zpAnimatedPlotScreen.show();
        zp_animated_plot_screen_exists = true;
}            
   
/*****************************************************************
*****************************************************************/
public void deleteMagTsScreen(){
        magTsAnimatedPlotScreen.dispose();
        mag_animated_plot_screen_exists = false;
        // Checkbox.setState does not fire item events, so unchecking the box here does not
        // re-enter CBL.
        magPlotCheckBox.setState(false);    
}   
   
/*****************************************************************
*****************************************************************/
public void deleteZpScreen(){
        zpAnimatedPlotScreen.dispose();
        zp_animated_plot_screen_exists  = false;
        zpPlotCheckBox.setState(false);    
}   
   
/*****************************************************************
*****************************************************************/
public int get_a_degree(){
      return callingScreen.get_a_degree();
}
   
/*****************************************************************
*****************************************************************/
public int get_b_degree(){
      return callingScreen.get_b_degree();
}
/*****************************************************************
*****************************************************************/
public void actionPerformed(ActionEvent evt){

    if( evt.getSource() == bStart ) {
    
        // Start does nothing unless the screen is "Ready"; a press in any other state, such as
        // "Running", has no effect.
        if(callingScreen.get_state().equals("Ready")){
                   
          // Opens the design log for the current filter type and design index before any log line
          // below is written.
          document.openDoc(false,
                           callingScreen.getFilterType(),
                           callingScreen.getDesignIdentifierIdx()
                           ); 
 
              callingScreen.setStatus("Initializing");

              // Log lines are written only when the document's doFilterDoc switch is on.
              if(document.doFilterDoc)
                 {
                 document.fds = "activityPanel.action() "
                           + " START BUTTON Pushed  ";                          
                 document.writeDoc(document.fds); 
                 }

            
             // The order matters: initLR runs first, then the state becomes "Running" and is
             // broadcast, and the success flag is reset just before start_Design so checkSuccess
             // reports only this run.
             callingScreen.initLR();
             callingScreen.set_state("Running");
             callingScreen.notify_of_state();
             callingScreen.initDesignSuccessFlag();

              if(document.doFilterDoc)
                 {
                 document.fds = "activityPanel.action() "
                           + " cS.start_Design()  "; 
                                                     
                 document.writeDoc(document.fds); 
                 }

             callingScreen.start_Design();

            // On success Save is enabled and the screen is marked as holding unsaved coefficients;
            // otherwise Save stays disabled.
            if(callingScreen.checkSuccess())
             {
                bSave.setEnabled(true);
                callingScreen.setSaveNeeded(true);
             }      

             }
        else {
              if(callingScreen.get_state().equals("Running")){

        }}}

    // copy the temporary coefficient file to the file chosen by the user
    if( evt.getSource() == bSave ) 
      {       
        // The temporary name is rebuilt on each press from the current basename, so it always
        // points at the file of the latest design.
        tempname = outname_base 
                 + document.basename                   
                 + tempname_ext;
            
         File tempFilePtr = new File(tempname); 
       
        outname = outname_base 
                + document.basename                   
                + outname_ext;


        // The chooser opens in the last result directory and proposes the default output name;
        // cancelling returns before any file is read or the directory is remembered.
        JFileChooser fd = new JFileChooser(callingScreen.resultPath); 
        fd.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fd.setDialogTitle("Save filter coefficients"); 
        fd.setSelectedFile(new File(outname));     
        if(fd.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        FileReader in  = null;
        FileWriter out = null;

        try { 

            in   = new FileReader(tempFilePtr); 
            
            outname = fd.getSelectedFile().getPath(); 
            out  = new FileWriter(outname); 
            // Copies one character at a time until read returns -1, so an empty temporary file
            // yields an empty output file.
            int    ch=0;

            while(ch != -1){
             ch = in.read();
             if(ch != -1)out.write(ch);
            }
            
            out.close(); 
            in.close();             
            // The temporary file is removed and the unsaved mark cleared only after a copy with no
            // exception; on an IOException both remain and Save stays enabled, so the save can be
            // retried.
            tempFilePtr.delete();  
            
            callingScreen.setSaveNeeded(false);             

        } 
        catch (IOException iox) {
                // The error goes only to standard error; the user sees no dialog.
                System.err.println(tempname + "/" + outname
                            + " read/write error: " 
                            + iox.toString());
        }  
        finally {
            // These closes cover the paths where an exception skipped the closes in the try block.
            try { if (out != null) out.close(); } catch (IOException e) { }
            try { if (in != null) in.close(); } catch (IOException e) { }
        }

        // The chosen directory is remembered even when the copy failed, and it is stored under
        // pathVar when a config file is loaded.
        callingScreen.resultPath = fd.getCurrentDirectory().getPath(); 
        if (callingScreen.configFile != null){ 
        callingScreen.configFile.setValue(callingScreen.pathVar, 
                                           callingScreen.resultPath); 
        } 
      }            
        
   // Both button paths end by repainting this panel and the monitor.
   repaint();
   monitorPanel.repaint(); 
     
}       
  
    /**
     * Toggles each plot window from its existence flag rather than from the checkbox state, so box
     * and window stay paired as long as only this listener and the delete methods change them.
     */
    private class CBL  
        implements ItemListener{
        
    public void itemStateChanged(ItemEvent e){        
        
        if(e.getSource() == magPlotCheckBox ){
           if(!mag_animated_plot_screen_exists){
             openMagTsScreen();
            }
            else {
                  deleteMagTsScreen();
                 }
        }
           
        if(e.getSource() == zpPlotCheckBox ){
           if(!zp_animated_plot_screen_exists){
             openZpScreen();
            }
            else {
                  deleteZpScreen();
                 }
        }
           
        // Repaints after either toggle so the panel and monitor reflect the opened or closed
        // window.
        repaint();

        monitorPanel.repaint();
                 
          }         
    }

}

        
// class ActivityPanel
