/*
 * Builds a panel with two buttons. The first makes a new module layout from canned layouts; the
 * second uploads that layout to a unit. The wizard button starts a RemoteDownloadWorker thread,
 * which fetches configuration files from the host into the system temp directory, and waits until
 * it finishes. Only when modules.cfg and canned.cfg arrived first does it load them into the
 * shared static blrCfg, run the layout wizard, write the layout under temp/config and enable the
 * send button. The send button then walks temp/config and copies each file locally, by FTP or by
 * SCP. init must run before either button is used, since it builds the widgets and loads the local
 * address and stored credentials.
 */
package kmi.smarts.smartstalk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.GUI;
import kmi.guiutil.UsernamePasswordDialog;
import kmi.smarts.lib.SMARTSCfgSupport;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.FTPCom;
import kmi.tools.FileUtil;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SCPCom;
import kmi.tools.SimpleSocket;
import kmi.tools.StrCrypt;

/**
 * A plain AWT Container holding a one-column grid of the two action buttons above a status label;
 * the status text is set both from the event thread and from the download worker thread.
 */
public class LayoutWizardContainer extends Container
{

    private BorderLayout  borderLayout1 = new BorderLayout();
    private BorderLayout  borderLayout4 = new BorderLayout();
    private GridLayout  gridLayout1 = new GridLayout();
    private JButton  wizardButton = new JButton();
    private JButton  transferButton = new JButton();
    private JPanel  centerPanel = new JPanel();
    private JPanel  statusPanel = new JPanel();
    private JLabel  statusBar = new JLabel();
    /**
     * Starts as the loopback address and is replaced in init by the first non-loopback address of
     * this machine; it decides _localUnit and is sent as the Host header by the download worker.
     */
    private String _localHost = "127.0.0.1";
    private String _hostAddr = null;
    /**
     * _outsideAddr is the address used for FTP and SCP uploads, while _hostAddr is used for
     * downloads and for the local-unit test.
     */
    private String _outsideAddr = null;
    private String _hostPort = null;
    private String _baseDir = null;
    /**
     * _advanced and _hostPort are kept as strings and parsed with Misc.atoi only when used.
     */
    private String _advanced = null;
    /**
     * When true, files are copied on the local file system instead of being uploaded, and no
     * credentials are asked for.
     */
    private boolean _localUnit = false;
    private ConfigFile _cfg = null;
    private String _filePath = null;
    /**
     * Credentials are filled from the preferences file in init, and are cleared before the dialog
     * opens when remembering is off.
     */
    private String _username = "";
    private String _password = "";
    private boolean _remember = false;
    private boolean _useFTP = false;
    /**
     * Holds the most recent download worker; that worker reads this field back when it finishes in
     * order to quit itself.
     */
    private RemoteDownloadWorker _dnlWorker = null;

    /**
     * Static, so it is shared by every instance; the wizard clears and reloads it on each run.
     */
    static SMARTSConfig blrCfg = new SMARTSConfig(false);


    /**
     * Only stores the arguments and builds no widgets. Any useFtp string that Misc.atoi turns into
     * a non-zero number selects FTP; anything else selects SCP for remote uploads.
     */
    public LayoutWizardContainer(String hostAddr, String outside, String port, String adv, String bdir, String useFtp)
    {
        _hostAddr = hostAddr;
        _outsideAddr = outside;
        _hostPort = port;
        _advanced = adv;
        _baseDir = bdir;
        _useFTP = false;
        if(Misc.atoi(useFtp) != 0)
        {
            _useFTP = true;
        }
    }
    /**
     * Must run once before the container is used, since the buttons have no text or listeners
     * until then. Throws if the local host name cannot be resolved.
     */
    public void init() throws Exception
    {
        InetAddress addr = InetAddress.getLocalHost();
        InetAddress[] allHostAddrs = InetAddress.getAllByName(addr.getHostName());
        for(int i=0; i<allHostAddrs.length; ++i)
        {
            String candidate = allHostAddrs[i].getHostAddress();
            if(candidate.indexOf("127.0.0.1") == -1)
            {
                _localHost = candidate;
                break;
            }
        }
        if(_localHost == null) _localHost = allHostAddrs[0].getHostAddress();

        // The comparison is textual, so a host given by name rather than by the same dotted
        // address is treated as remote.
        if(_hostAddr.equalsIgnoreCase(_localHost)) _localUnit = true;
        _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "uploadpreferences.cfg");
        // A missing preferences file is not an error; the getValue defaults below then apply, e.g.
        // PATH becomes the user's home directory and REMEMBER false.
        try
        {
            _cfg.read();
        }
        catch(java.io.FileNotFoundException f) {}
        _filePath = _cfg.getValue("PATH", System.getProperty("user.home"));
        _username = StrCrypt.decrypt(_cfg.getValue("UZOR",""));
        _password = StrCrypt.decrypt(_cfg.getValue("PAZWRD",""));
        _remember = _cfg.getBoolean("REMEMBER", false);

        this.setLayout(borderLayout1);
        centerPanel.setLayout(gridLayout1);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(2);
        wizardButton.setToolTipText(Language.translate("Create a new layout from a series of available canned module layouts."));
        wizardButton.setText(Language.translate("Create Layout"));
        wizardButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                wizardButton_actionPerformed(e);
            }

        });
        transferButton.setToolTipText(Language.translate("Send the created (but as yet unfinished) layout to the unit."));
        transferButton.setText(Language.translate("Send Created Layout"));
        transferButton.addActionListener(new java.awt.event.ActionListener()
        {

            public void actionPerformed(ActionEvent e)
            {
                transferButton_actionPerformed(e);
            }

        });
        // Sending stays disabled until the wizard writes a layout successfully.
        transferButton.setEnabled(false);
        statusPanel.setLayout(borderLayout4);
        statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
        statusBar.setToolTipText(Language.translate("Status bar"));
        this.add(centerPanel, BorderLayout.CENTER);
        centerPanel.add(wizardButton, null);
        centerPanel.add(transferButton, null);
        this.add(statusPanel, BorderLayout.SOUTH);
        statusPanel.add(statusBar,  BorderLayout.CENTER);
        statusBar.setForeground(Color.blue);
        statusBar.setText(Language.translate("Ready"));
    }

    /**
     * Recursively sends every file under the temp directory plus dir, mirroring the tree under
     * _baseDir. Local paths use Misc.FILESEP, while the name passed to the recursive call uses
     * '/', so nested remote paths stay slash separated. Stops and returns false at the first
     * failed file, leaving later files unsent; ftp is only passed through and may be null.
     */
    boolean sendDirectory(FTPCom ftp, String dir)
    {
        // The temp directory is made to end in a separator so relative names can be appended
        // directly.
        String tmpDir = System.getProperty("java.io.tmpdir");
        if(!tmpDir.endsWith(File.separator))
        {
            tmpDir = tmpDir + File.separator;
        }
        File dirFile = new File(tmpDir + dir);
        String[] list = dirFile.list();
        for(int i=0; i<list.length; ++i)
        {
            String itemName = dir + Misc.FILESEP + list[i];
            String fixeditemName = dir + "/" + list[i];
            File item = new File(tmpDir + itemName);
            // For example, a subdirectory modules under /config recurses with /config/modules,
            // whose files then go to _baseDir + /config/modules.
            if(item.isDirectory())
            {
                if(!sendDirectory(ftp, fixeditemName))
                {
                    return false;
                }
            }
            else
            {
                // Files are always sent with binary false, so the FTP route uses putAsciiFile;
                // dstPath is the remote directory and list[i] the bare file name.
                if(!fileSend(ftp, tmpDir + itemName, _baseDir + dir, list[i],false))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sends one file by one of three routes: a local copy when the unit is this machine, FTP when
     * _useFTP is set, otherwise SCP to _outsideAddr on port 22. Each route shows the file name on
     * the status bar first, and on failure reports it there and returns false.
     */
    boolean fileSend(FTPCom ftp, String srcPath, String dstPath, String fileName, boolean binary)
    {
        if(_localUnit)
        {
            statusBar.setText(Language.translate("Transferring") + " " + fileName + "...");
            // Painting directly is needed because this runs on the event thread, which cannot
            // otherwise repaint the status bar until the whole transfer ends.
            paintComponents(getGraphics());
            try
            {
                // The destination is dstPath joined to the file name with '/', then adjusted by
                // FileUtil.fixPath for the local platform.
                FileUtil.copy(FileUtil.fixPath(srcPath), FileUtil.fixPath(dstPath + "/" + fileName));
            }
            catch(IOException ioe)
            {
                statusBar.setText(Language.translate("File transfer failed"));
                paintComponents(getGraphics());
                return false;
            }
        }
        else
        {
            if(_useFTP)
            {
                if(binary)
                {
                    statusBar.setText(Language.translate("Transferring") + " " + fileName + "...");
                    paintComponents(getGraphics());
                    if(!ftp.putBinaryFile(FileUtil.fixPath(srcPath), fileName, dstPath, _username, _password, 10, false))
                    {
                        statusBar.setText(Language.translate("File transfer failed"));
                        paintComponents(getGraphics());
                        return false;
                    }
                }
                else
                {
                    statusBar.setText(Language.translate("Transferring") + " " + fileName + "...");
                    paintComponents(getGraphics());
                    if(!ftp.putAsciiFile(FileUtil.fixPath(srcPath), fileName, dstPath, _username, _password, 10, false))
                    {
                        statusBar.setText(Language.translate("File transfer failed"));
                        paintComponents(getGraphics());
                        return false;
                    }
                }
            }
            else
            {
                statusBar.setText(Language.translate("Transferring") + " " + fileName + "...");
                paintComponents(getGraphics());
                // Any non-zero result from SCPCom.put counts as failure.
                if(SCPCom.put(30, _outsideAddr, 22, _username, _password, FileUtil.fixPath(srcPath), dstPath, fileName) != 0)
                {
                    statusBar.setText(Language.translate("File transfer failed"));
                    paintComponents(getGraphics());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the whole wizard on the event thread: download, load descriptors, optionally check the
     * existing layout from config.jar, then build and write a new layout. Every failure path
     * returns with the send button still disabled.
     */
    void wizardButton_actionPerformed(ActionEvent e)
    {
        if(GUI.getYesNo(this, Language.translate("This will allow you to create a new layout from a series of available canned module layouts.\n\nOnce completed, you will need to send the completed layout to the system and\nthen finish its configuration BEFORE applying the changes.\n\nNOTE! Sending an uncompleted or improperly configured layout can cause unexpected\nand undesired behavior!"),Language.translate("Do you want to continue?")))
        {
            transferButton.setEnabled(false);
            // Order matters: the checks below expect modules.cfg and canned.cfg first and
            // config.jar third.
            String[] dnFiles = new String[5];
            dnFiles[0] = "modules.cfg";
            dnFiles[1] = "canned.cfg";
            dnFiles[2] = "config.jar";
            dnFiles[3] = "mergedcustmodules.cfg";
            dnFiles[4] = "mergedcustcanned.cfg";
            int port = Misc.atoi(_hostPort);
            _dnlWorker = new RemoteDownloadWorker(this, _hostAddr, port, dnFiles);
            _dnlWorker.start();
            // Blocks the event thread, polling every 500 ms, until the worker's finally block sets
            // its done flag; the worker paints the status bar itself so that progress still shows
            // meanwhile.
            while(!_dnlWorker.completed())
            {
                Misc.sleep(500);
            }
            // download(i) returns the i-th file that downloaded validly, not the i-th requested,
            // so both required files must have succeeded as the first two; if modules.cfg failed,
            // slot 0 holds canned.cfg and the wizard stops here.
            if(dnFiles[0].equalsIgnoreCase(_dnlWorker.download(0)) && dnFiles[1].equalsIgnoreCase(_dnlWorker.download(1)))
            {
                String tmpDir = System.getProperty("java.io.tmpdir");
                if(!tmpDir.endsWith(File.separator))
                {
                    tmpDir = tmpDir + File.separator;
                }
                // The configuration is pointed at temp/config, created if needed; this is the
                // directory the send button later uploads.
                blrCfg.chooseConfigPath(1);
                (new File(tmpDir + "config")).mkdirs();
                blrCfg.setConfigPath(tmpDir + "config");
                // For example, an _advanced of "3" enables advanced mode at level 3, while "0"
                // turns it off with level 0.
                int adv = Misc.atoi(_advanced);
                if(adv != 0)
                {
                    SMARTSCfgSupport.setAdvanced(true);
                    SMARTSCfgSupport.setAdvanceLevel(adv);
                }
                else
                {
                    SMARTSCfgSupport.setAdvanced(false);
                    SMARTSCfgSupport.setAdvanceLevel(0);
                }
                (new File("SMARTSTalk.ini")).delete();
                // Descriptors are read from the temp directory, where the worker saved the
                // downloads.
                if(!blrCfg.readModuleDescr(tmpDir))
                {
                    GUI.error(this, SMARTSCfgSupport.getError());
                    statusBar.setText("Problems reading module descriptor file.");
                    return;
                }
                // The existing layout is checked only when more than two files came through and
                // the third valid one is config.jar; if config.jar failed but
                // mergedcustmodules.cfg succeeded, slot 2 holds that name and this step is
                // skipped.
                if(_dnlWorker.downloads() > 2)
                {
                    if(dnFiles[2].equalsIgnoreCase(_dnlWorker.download(2)))
                    {
                        // Unpacks the archive into the config path and reads the current layout,
                        // so checkLayoutSaving can act on it before it is cleared.
                        if(blrCfg.readArchive(tmpDir + "config.jar", blrCfg.getConfigPath(), 'F'))
                        {
                            if(blrCfg.readLayout())
                            {
                                blrCfg.checkLayoutSaving(this);
                            }
                        }
                    }
                }
                // The loaded layout is cleared and the descriptors read again, so the wizard
                // starts from an empty layout with fresh module descriptions.
                blrCfg.clearLayout(true);
                if(!blrCfg.readModuleDescr(tmpDir))
                {
                    GUI.error(this, SMARTSCfgSupport.getError());
                    statusBar.setText("Problems reading module descriptor file.");
                    return;
                }
                // A result of zero or less aborts and clears the partial layout.
                int adds = blrCfg.layoutWizard("Select Layout", ".cannedlayout=", false, tmpDir);
                if(adds <= 0)
                {
                    GUI.error(this, SMARTSCfgSupport.getError());
                    statusBar.setText("Problems creating new layout");
                    blrCfg.clearLayout(true);
                    return;
                }
                // The layout is marked changed and then written; only a successful write shows the
                // review and enables sending.
                blrCfg.changeStatus(true, true);
                statusBar.setText("Layout created - validating");
                paintComponents(this.getGraphics());
                if(blrCfg.writeLayout(true))
                {
                    statusBar.setText("Layout creation is complete");
                    paintComponents(this.getGraphics());
                    GUI.scrollInfo(blrCfg.layoutReview(), "Layout Validation");
                    transferButton.setEnabled(true);
                }
                else
                {
                    GUI.info(this, SMARTSCfgSupport.getError());
                }
            }
            else
            {
                GUI.error(this, "Required files not successfuly downloaded!");
            }
        }
    }

    /**
     * Uploads the temp/config tree written by the wizard. For a remote unit it first asks for
     * credentials and, with FTP selected, opens one FTPCom session reused for every file; for a
     * local unit ftp stays null and files are copied.
     */
    void transferButton_actionPerformed(ActionEvent e)
    {
        FTPCom ftp = null;

        if(GUI.getYesNo(this, Language.translate("This will allow you to send the created (but as yet unfinished) layout to the unit.\n\nAfter finishing the layout by adding any additionally needed modules and/or\nconfiguring the Hardware or System Operation parameters, press Apply Changes Now\nto put the new layout into operation."),Language.translate("Do you want to continue?")))
        {
            if(!_localUnit)
            {
                // Without remembering, the dialog opens with empty fields rather than the values
                // loaded in init.
                if(!_remember)
                {
                    _username = new String("");
                    _password = new String("");
                }
                String transferTitle = "SCP Transfer";
                if(_useFTP) transferTitle = "FTP Transfer";
                UsernamePasswordDialog pwDialog = new UsernamePasswordDialog(this, Language.translate("Enter Username and Password"), Language.translate(transferTitle), _username, _password, _remember);
                if(!pwDialog.accepted())
                {
                    statusBar.setText(Language.translate("File transfer aborted"));
                    return;                    
                }
                // Credentials are stored encrypted only when remembering is chosen; otherwise the
                // stored values are blanked, but the entered ones are still used for this
                // transfer.
                if(pwDialog.remember())
                {
                    _cfg.setValue("UZOR",StrCrypt.encrypt(pwDialog.username()));
                    _cfg.setValue("PAZWRD",StrCrypt.encrypt(pwDialog.password()));
                    _cfg.setValue("REMEMBER", "" + pwDialog.remember());
                    _username = pwDialog.username();
                    _password = pwDialog.password();
                    _remember = pwDialog.remember();
                }
                else
                {
                    _cfg.setValue("UZOR", "");
                    _cfg.setValue("PAZWRD", "");
                    _cfg.setValue("REMEMBER", "" + pwDialog.remember());
                    _username = pwDialog.username();
                    _password = pwDialog.password();
                    _remember = false;
                }
                if(_useFTP)
                {
                    ftp = new FTPCom(_outsideAddr);
                    // The session is kept open across files and closed by quit after the directory
                    // is sent or on failure.
                    ftp.logoutAtEndOfSessionForced(false);
                }
            }
            // Sends from temp/config to _baseDir + /config; the first failed file ends the
            // transfer.
            if(!sendDirectory(ftp,"/config"))
            {
                if(ftp != null) ftp.quit();
                statusBar.setText(Language.translate("File transfer failed"));
                return;
            }
            Misc.sleep(200);
            // disconnect ftp if we're using it
            if(ftp != null) ftp.quit();
            statusBar.setText("File transfers complete!");
            paintComponents(this.getGraphics());
            GUI.info(this, "Remember to review the parameters of\nyour new layout before applying the changes!!");
        }
    }

    /**
     * Downloads each requested file in turn over a SimpleSocket using a hand-built HTTP GET, and
     * saves it under the temp directory. Names of files that pass a header check are appended to
     * _cFiles in the order they finish.
     */
    static class RemoteDownloadWorker extends Thread
    {
        String _host;
        String[] _dfiles;
        String[] _cFiles;
        DataConnection _dataCon;
        /**
         * _completedFiles is written before the volatile _downloadsDone, so a thread that sees
         * completed() return true also sees the final count and the _cFiles entries.
         */
        int _completedFiles;
        volatile boolean _downloadsDone;
        private final LayoutWizardContainer owner;

        RemoteDownloadWorker(LayoutWizardContainer owner,String host,int port, String[] dfiles)
        {
            this.owner = owner;
            _completedFiles = 0;
            _downloadsDone = false;
            _dataCon = null;
            _dataCon = new SimpleSocket(host,port);
            _host = host;
            _dfiles = dfiles;
            _cFiles = new String[_dfiles.length];
            _completedFiles = 0;
            _downloadsDone = false;
        }

        /**
         * Interrupts the thread, which run checks after each connect, and closes the connection.
         */
        public void quit()
        {
            interrupt();
            _dataCon.disconnect();
        }

        public boolean isConnected()
        {
            return _dataCon.isConnected();
        }

        public boolean completed()
        {
            return _downloadsDone;
        }

        public int downloads()
        {
            return _completedFiles;
        }

        /**
         * indx counts successful downloads, so valid indexes run from 0 to downloads() - 1; later
         * slots hold null.
         */
        public String download(int indx)
        {
            return _cFiles[indx];
        }

        /**
         * Each file uses its own connection: connect, send the request, read until the connection
         * drops, then check and save the body. Any exception stops all remaining downloads, but
         * the finally block still disconnects and marks the worker done.
         */
        public void run()
        {
            try
            {    
                String tmpDir = System.getProperty("java.io.tmpdir");
                if(!tmpDir.endsWith(File.separator))
                {
                    tmpDir = tmpDir + File.separator;
                }
                for(int counter = 0; counter < _dfiles.length; ++counter)
                {
                    DataOutputStream out = null;
                    BufferedReader fileR = null;
                    BufferedWriter fileW = null;
                    try
                    {
                        _dataCon.connect();
                        // An interrupt from quit ends the work before anything is requested.
                        if(isInterrupted())
                        {
                            return;
                        }
                        owner.statusBar.setText("Downloading " + _dfiles[counter] + "...");
                        owner.paintComponents(owner.getGraphics());
                        // The path repeats the host name twice before the file name, with
                        // backslashes turned into slashes; e.g. host h and file a\b.cfg give GET
                        // /h/h/a/b.cfg.
                        String httpReq = "GET /" + _host + "/" + _host + "/" + _dfiles[counter].replace('\\','/') +
                             " HTTP/1.1\r\n" +
                             "User-Agent: Acme Layout Wizard\r\n" +
                             "Host: " + owner._localHost + "\r\n" +
                             "Connection: Keep-Alive\r\n";
                        // getBytes uses the platform default charset.
                        _dataCon.getOutputStream().write(httpReq.getBytes());

                        int bytesRead = 0;
                        byte[] buffer = new byte[2048];
                        DataInputStream in = null;
                        // the first chunk read is skipped for .jar downloads
                        boolean lastNL = true;
                        (new File(tmpDir + "download.tmp")).delete();
                        (new File(tmpDir + _dfiles[counter])).delete();
                        // Old temp and target files were deleted just above, so a failed download
                        // leaves no stale copy. Jars go straight to their final name with lastNL
                        // still true, so the first chunk read is dropped; text files go to
                        // download.tmp with nothing dropped, and their headers are stripped line
                        // by line afterwards.
                        if(_dataCon.isConnected())
                        {
                            in = new DataInputStream(_dataCon.getInputStream());
                            if(_dfiles[counter].endsWith(".jar"))
                            {
                                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpDir + _dfiles[counter])));
                            }
                            else
                            {
                                out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpDir + "download.tmp")));
                                lastNL = false;
                            }
                        }
                        // Reads in 2048-byte chunks for as long as the connection reports itself
                        // connected, so the connection closing is what ends each download.
                        while(_dataCon.isConnected())
                        {
                            synchronized(this)
                            {
                                bytesRead = in.read(buffer);
                                if(bytesRead > 0)
                                {
                                    if(lastNL)
                                    {
                                        lastNL = false;
                                    }
                                    else
                                    {
                                        out.write(buffer,0,bytesRead);
                                    }
                                }
                            }
                        }
                        // out is null only when the connection was not up, in which case nothing
                        // is checked or recorded for this file.
                        if(out != null)
                        {
                            out.close();
                            String buf;
                            boolean valid = true;
                            int foundTotal = 0;
                            boolean foundHttp = false;
                            // For jars the file is scanned as text only to validate it: an Allow:
                            // line among the first six lines marks it invalid. foundHttp is never
                            // set in this branch, so scanning always stops at the first empty
                            // line.
                            if(_dfiles[counter].endsWith(".jar"))
                            {
                                fileR = new BufferedReader(new FileReader(tmpDir + _dfiles[counter]));
                                while((buf = fileR.readLine()) != null)
                                {
                                    ++foundTotal;
                                    if((foundTotal < 7) && buf.startsWith("Allow:"))
                                    {
                                        valid = false;
                                    }
                                    if((!foundHttp) && (buf.length() < 1))
                                    {
                                        break;
                                    }
                                }
                                fileR.close();
                            }
                            else
                            {
                                // For text files everything up to and including the first empty
                                // line is skipped as header, and every later line is copied with
                                // the platform line separator, so line endings may change.
                                fileR = new BufferedReader(new FileReader(tmpDir + "download.tmp"));
                                fileW = new BufferedWriter(new FileWriter(tmpDir + _dfiles[counter]));
                                while((buf = fileR.readLine()) != null)
                                {
                                    ++foundTotal;
                                    if((foundTotal < 7) && buf.startsWith("Allow:"))
                                    {
                                        valid = false;
                                    }
                                    if((!foundHttp) && (buf.length() < 1))
                                    {
                                        foundHttp = true;
                                    }
                                    else if(foundHttp)
                                    {
                                        fileW.write(buf);
                                        fileW.newLine();
                                    }
                                }
                                fileR.close();
                                fileW.close();
                            }
                            // A valid file takes the next free slot; e.g. if canned.cfg is
                            // rejected, modules.cfg is slot 0 and config.jar slot 1. An invalid
                            // file is deleted so it cannot be read later.
                            if(valid)
                            {
                                _cFiles[_completedFiles++] = _dfiles[counter];
                            }
                            else
                            {
                                (new File(tmpDir + _dfiles[counter])).delete();
                            }
                        }
                        _dataCon.disconnect();
                    }
                    catch (Exception e)
                    {
                        // Closes whichever streams were opened; the return skips every later file.
                        FileUtil.closeQuietly(out);
                        FileUtil.closeQuietly(fileR);
                        FileUtil.closeQuietly(fileW);
                        owner.statusBar.setText("Failed to download " + _dfiles[counter] + "...");
                        owner.paintComponents(owner.getGraphics());
                        return;
                    }
                }
            }
            finally
            {
                // Runs after normal completion, an interrupt or a failure.
                owner.statusBar.setText("Disconnecting...");
                owner.paintComponents(owner.getGraphics());
                _dataCon.disconnect();
                // onDisconnect calls quit on the owner's current worker, which is normally this
                // thread, so it interrupts itself and disconnects again.
                onDisconnect();
                owner.statusBar.setText("Ready");
                owner.paintComponents(owner.getGraphics());
                // Set last, so the wizard's polling loop only continues once the connection is
                // closed and the status bar reads Ready.
                _downloadsDone = true;
            }
        }
        /**
         * Does nothing when the owner holds no worker.
         */
        private void onDisconnect()
        {
            if(owner._dnlWorker != null)
            {
                owner._dnlWorker.quit();
            }
        }
    }
}
