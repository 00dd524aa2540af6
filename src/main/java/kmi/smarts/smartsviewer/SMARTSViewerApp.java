/*
 * Entry point that sets the system look and feel, loads translations from afalanguage.cfg in the
 * working directory, and opens a FileViewerFrame. The frame is loaded with the command-line files,
 * or left empty when there are none.
 */
package kmi.smarts.smartsviewer;

import java.io.File;
import java.io.IOException;

import javax.swing.UIManager;

import kmi.tools.Language;

public class SMARTSViewerApp 
{
    private boolean packFrame = false;
    private String[] dfiles = null;
    
    //Construct the application
    public SMARTSViewerApp(String[] args) 
    {
        FileViewerFrame frame = null;

        try {
            Language.init("."+File.separator+ 
                    "afalanguage.cfg");
        } catch (IOException exIO) {}
        
        if (args.length > 0)
        {
            // The argument array is copied, and the same copy is passed as both constructor
            // arguments.
            dfiles= new String[args.length];

            for (int i = 0; i < args.length; i++)
            {
                dfiles[i] = args[i];
            }

            frame = new FileViewerFrame(dfiles, dfiles);
        }
        else if (args.length == 0)
        {
            frame = new FileViewerFrame();
        }

        frame.setSysExitEnabled(true);
        frame.filesAreTemporary(false);
        //Validate frames that have preset sizes
        //Pack frames that have useful preferred size info, e.g. from their layout
        if (packFrame) 
        {
            frame.pack();
        }
        else 
        {
            frame.validate();
        }

        frame.setVisible(true);
    }

    //Main method
    public static void main(String[] args) 
    {
        try 
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        new SMARTSViewerApp(args);
    }
}
