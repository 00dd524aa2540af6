package kmi.smarts.guilib;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.guiutil.UsernamePasswordDialog;
import kmi.tools.ConfigFile;
import kmi.tools.FTPCom;
import kmi.tools.FileUtil;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SCPCom;
import kmi.tools.StrCrypt;

/**
 * This class handles file transfers between the SMARTS software and instruments running that software.<br>
 * Four types of files are transferred:
 *
 * <ol>
 * <li>Firmware files (".jar" files), or OS patch files.
 * <li>Configuration files (".jar" files).
 * <li>Documentation files (".jar" files). These files contain documentation packages loaded onto SMARTS instruments.
 * <li>Instrument registration files ("*.cfg" files).
 * </ol>
 *
 * <p>File transfer operations are performed in one of three ways, depending on the flags passed into the constructor
 * of this class.
 *
 * <ol>
 * <li>If the instrument is the box we are running on, the file is copied locally.
 * <li>If the FTP flag is set, FTP is used.
 * <li>Otherwise, the Secure Copy Protocol (SCP) is used.
 * </ol>
 */
public class SMARTSUploadContainer extends Container
{
	private BorderLayout borderLayout1 = new BorderLayout();
	private BorderLayout borderLayout4 = new BorderLayout();
	private GridLayout gridLayout1 = new GridLayout();
	private JButton configButton = new JButton();
	private JButton firmwareButton = new JButton();
	private JButton registrationButton = new JButton();
	private JButton documentationButton = new JButton();
	private JButton docBuilderButton = new JButton();
	private JPanel centerPanel = new JPanel();
	private JPanel statusPanel = new JPanel();
	private JLabel statusBar = new JLabel();

	// Local TCP/IP address.
	private String _localHost = "127.0.0.1";

	// Host address of the box to send files to.
	private String _hostAddr = null;

	// Local directory base path
	private String _baseDir = null;

	// Flag to indicate whether or not we are talking to the instrument on the same box we are running on.
	private boolean _localUnit = false;

	// Configuration file with file paths and cached username/password, etc.
	private ConfigFile _cfg = null;

	// PDF document chooser root.
	private String _pdfPath = null;

	// User name
	private String _username = "";

	// User password
	private String _password = "";

	// Device class - just for text messages, really.
	private String _deviceClass = "ROCK";

	// Cache_credential_flag
	private boolean _remember = false;

	// Set true if I am a ROCK
	private boolean _iAmARock = false;

	// Set true if I am a TSA
	private boolean _iAmATSA = false;

	// Set true if I am a FireFly
	private boolean _iAmAFireFly = false;

	// Use FTP instead of SCP.
	private boolean _useFTP = false;


	// TFTP operation codes.
	final private static int TFTP_RRQ = 1;  // Read request
	final private static int TFTP_WRQ = 2;  // Write request
	final private static int TFTP_DAT = 3;  // Data
	final private static int TFTP_ACK = 4;  // Acknowledgement/Confirmation
	final private static int TFTP_ERR = 5;  // Error

	// TFTP data bytes per packet max.
	final private static int TFTP_DATAMAX = 512;

	/**
	 * Preference keys under which the last-used directory for each file type is cached.
	 */
	final private static String FW_PATH = "PATH";
	final private static String CFG_PATH = "CFGPATH";
	final private static String DOC_PATH = "DOCPATH";
	final private static String OS_PATH = "OSPATH";
	final private static String REG_PATH = "REGPATH";


	/**
	 * Constructor.
	 *
	 * @param hostAddr The IP address to send data to.
	 * @param baseDir Path where the data should eventually end up (i.e. new firmware goes in baseDir+"/injar", the
	 *        registration file goes in baseDir+"/config").
	 * @param isRock "1" if the unit this should be sent to is a rock.
	 * @param isTSA "1" if the unit this should be sent to is a TSA.
	 * @param isFireFly "1" if the unit this should be sent to is a FireFly.
	 * @param use_ftp "1" if file transfers should be using FTP, "0" for SCP.
	 */
	public SMARTSUploadContainer(String hostAddr, String baseDir, String isRock, String isTSA, String isFireFly, String use_ftp)
	{
		_hostAddr = hostAddr;
		_baseDir = baseDir;

		_iAmARock = false;
		if (Misc.atoi(isRock) != 0)
		{
			_iAmARock = true;
		}

		_iAmATSA = false;
		if (Misc.atoi(isTSA) != 0)
		{
			_deviceClass = "TSA";
			_iAmATSA = true;
		}

		if (Misc.atoi(isFireFly) != 0)
		{
			_deviceClass = "TSA";
			_iAmAFireFly = true;
		}

		_useFTP = false;
		if (Misc.atoi(use_ftp) != 0)
		{
			_useFTP = true;
		}
	}


	/**
	 * GUI Component initializer.
	 */
	public void init() throws Exception
	{
		// Takes the first address of this machine that is not loopback. It is compared with the
		// target address below to decide whether to copy locally instead of using FTP or SCP.
		InetAddress ipAddrs[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());

		for (int n = 0; n < ipAddrs.length; n++)
		{
			String addr = ipAddrs[n].getHostAddress();
			if (addr.indexOf("127.0.0.1") == -1)
			{
				_localHost = addr;
				break;
			}
		}

		if (_localHost == null)
		{
			_localHost = ipAddrs[0].getHostAddress();
		}

		// A target that matches this machine's address, ignoring case, is handled by a plain local
		// file copy.
		if (_hostAddr != null && _hostAddr.equalsIgnoreCase(_localHost))
		{
			_localUnit = true;
		}

		// Create a preferences file for locating files to send in the users home directory
		_cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "uploadpreferences.cfg");

		// A missing preferences file is not an error; the defaults below are used instead.
		try
		{
			_cfg.read();
		}
		catch (FileNotFoundException e)
		{
		}

		_pdfPath = _cfg.getValue("PDFPATH", System.getProperty("user.home"));
		// Credentials are kept encrypted under UZOR and PAZWRD. They are empty strings when the
		// user chose not to remember them.
		_username = StrCrypt.decrypt(_cfg.getValue("UZOR", ""));
		_password = StrCrypt.decrypt(_cfg.getValue("PAZWRD", ""));
		_remember = _cfg.getBoolean("REMEMBER", false);

		this.setLayout(borderLayout1);
		centerPanel.setLayout(gridLayout1);
		gridLayout1.setColumns(1);

		// With no target host only the firmware button is added, so the grid needs one row;
		// otherwise it holds all five buttons.
		if (_hostAddr != null)
			gridLayout1.setRows(5);
		else
			gridLayout1.setRows(1);

		configButton.setToolTipText(
			Language.translate("Send parameters to the unit. You will need to press APPLY once the file has been sent."));
		configButton.setText(Language.translate("Send Parameters"));
		configButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				configButton_actionPerformed(e);
			}
		});

		if (_hostAddr != null)
		{
			firmwareButton.setToolTipText(Language.translate("Send a firmware update to the unit. You may need to press APPLY once the file has been sent."));
		}
		else
		{
			firmwareButton.setToolTipText(Language.translate("Send a firmware update to the unit."));
		}

		firmwareButton.setText(Language.translate("Send Firmware Update"));
		firmwareButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				firmwareButton_actionPerformed(e);
			}
		});

		registrationButton.setToolTipText(
			Language.translate("Send a registration file to the unit. You will need to press APPLY once the file has been sent."));
		registrationButton.setText(Language.translate("Send Registration File"));
		registrationButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				registrationButton_actionPerformed(e);
			}
		});

		docBuilderButton.setToolTipText(
			Language.translate("Create a documentation package to send to the unit. You will need to send the documentation package once it has been created."));
		docBuilderButton.setText(Language.translate("Create Documentation Package"));
		docBuilderButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				docBuilderButton_actionPerformed(e);
			}
		});

		documentationButton.setToolTipText(Language.translate(
				"Send a documentation package to the unit. You will need to press VALIDATE once the file has been sent."));
		documentationButton.setText(Language.translate("Send Documentation Package"));
		documentationButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				documentationButton_actionPerformed(e);
			}
		});
		statusPanel.setLayout(borderLayout4);
		statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
		statusBar.setToolTipText(Language.translate("Status bar"));

		add(centerPanel, BorderLayout.CENTER);

		if (_hostAddr != null)
			centerPanel.add(configButton, null);

		centerPanel.add(firmwareButton, null);

		if (_hostAddr != null)
		{
			centerPanel.add(registrationButton, null);
			centerPanel.add(docBuilderButton, null);
			centerPanel.add(documentationButton, null);
		}

		add(statusPanel, BorderLayout.SOUTH);
		statusPanel.add(statusBar, BorderLayout.CENTER);

		statusBar.setForeground(Color.blue);
		statusBar.setText(Language.translate("Ready"));
	}


	/**
	 * Displays dialogs and does most of GUI work related to file sending. It copies the file locally, or uses FTP or
	 * SCP, depending on the flags specified in the constructor.
	 *
	 * @param title Text to display in pop-up window for the file type to be sent. (i.e. "SMARTS Configuration").
	 * @param keyRef Key value to use to select the last used directory from the configuration file (i.e. "CFGPATH").
	 * @param filepathPath Destination directory on the unit (i.e. baseDir+"/injar").
	 * @param filename Destination file name, or null to use the name of the selected file.
	 * @param extension File extension to use (i.e. ".cfg"), or null for none.
	 * @param ftpPath Prefix to put in front of the destination file name (i.e. "ftp").
	 * @param binary TRUE if the file is a binary file (a .jar file for example).
	 *
	 * @return false if the file selection was aborted or the transfer failed, otherwise true.
	 */
	boolean fileSend(String title, String keyRef, String filepathPath, String filename, String extension, String ftpPath, boolean binary)
	{
		statusBar.setText(Language.translate("Select file to transfer"));

		// Opens in the directory last used for this kind of file, or in the user's home directory.
		JFileChooser fileChooser = new JFileChooser(_cfg.getValue(keyRef, System.getProperty("user.home")));

		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogTitle(Language.translate(title));

		if (extension != null)
			fileChooser.setFileFilter(new ExtFileFilter(extension));

		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			statusBar.setText(Language.translate("File transfer aborted"));
			paintComponents(this.getGraphics());

			return (false);
		}

		String filePath = fileChooser.getSelectedFile().getPath();

		// Make sure we have the correct extension.
		if (extension != null)
		{
			// The path is lowercased before comparing, so extension must be passed in lower case.
			// For example, "update" becomes "update.jar", while "UPDATE.JAR" is left alone.
			if (!filePath.toLowerCase().endsWith(extension))
				filePath += extension;
		}

		// Cache the current directory.
		_cfg.setValue(keyRef, fileChooser.getCurrentDirectory().getPath());

		// Make sure I have a file name.
		if (filename == null)
		{
			// A null filename keeps the chosen file's own name on the unit, as the OS patch upload
			// does.
			filename = fileChooser.getSelectedFile().getName();
		}

		if (_localUnit)
		{
			statusBar.setText(Language.translate("Transferring file..."));
			// Transfers run on the calling thread, so the status bar is repainted now so the
			// message shows before the work blocks.
			paintComponents(this.getGraphics());

			try
			{
				// ftpPath is joined to filename with no separator. For example, baseDir "/x" with
				// "injar", "ftp" and "update.jar" gives "/x/injar/ftpupdate.jar".
				FileUtil.copy(FileUtil.fixPath(filePath), FileUtil.fixPath(filepathPath + "/" + ftpPath + filename));
			}
			catch (IOException ex)
			{
				statusBar.setText(Language.translate("File transfer failed"));
				paintComponents(this.getGraphics());

				return (false);
			}
		}
		else if (_useFTP)
		{
			UsernamePasswordDialog sd = new UsernamePasswordDialog(this, Language.translate("Enter Username and Password"),
					Language.translate("FTP Transfer"), _username, _password, _remember);

			if (!sd.accepted())
			{
				statusBar.setText(Language.translate("File transfer aborted"));
				paintComponents(this.getGraphics());

				return (false);
			}

			// Remembered credentials are saved to the preferences. Otherwise any stored
			// credentials are wiped, so the dialog starts empty next time.
			if (sd.remember())
			{
				_cfg.setValue("UZOR", StrCrypt.encrypt(sd.username()));
				_cfg.setValue("PAZWRD", StrCrypt.encrypt(sd.password()));
				_cfg.setValue("REMEMBER", "" + sd.remember());
				_username = sd.username();
				_password = sd.password();
				_remember = sd.remember();
			}
			else
			{
				_cfg.setValue("UZOR", "");
				_cfg.setValue("PAZWRD", "");
				_cfg.setValue("REMEMBER", "" + sd.remember());
				_username = "";
				_password = "";
				_remember = false;
			}

			// Binary files such as jars use binary mode. The registration file is sent as text.
			if (binary)
			{
				statusBar.setText(Language.translate("Transferring file..."));
				paintComponents(this.getGraphics());

				FTPCom ftp = new FTPCom(_hostAddr);

				if (!ftp.putBinaryFile(FileUtil.fixPath(filePath), ftpPath + filename, filepathPath, sd.username(),
						sd.password(), 10, false))
				{
					statusBar.setText(Language.translate("File transfer failed"));
					paintComponents(this.getGraphics());

					return (false);
				}
			}
			else
			{
				FTPCom ftp = new FTPCom(_hostAddr);

				statusBar.setText(Language.translate("Transferring file..."));
				paintComponents(this.getGraphics());

				if (!ftp.putAsciiFile(FileUtil.fixPath(filePath), ftpPath + filename, filepathPath, sd.username(), sd.password(), 10,
						false))
				{
					statusBar.setText(Language.translate("File transfer failed"));
					paintComponents(this.getGraphics());

					return (false);
				}
			}
		}
		else
		{
			UsernamePasswordDialog sd = new UsernamePasswordDialog(this, Language.translate("Enter Username and Password"),
					Language.translate("SCP Transfer"), _username, _password, _remember);

			if (!sd.accepted())
			{
				statusBar.setText(Language.translate("File transfer aborted"));
				paintComponents(this.getGraphics());

				return (false);
			}

			if (sd.remember())
			{
				_cfg.setValue("UZOR", StrCrypt.encrypt(sd.username()));
				_cfg.setValue("PAZWRD", StrCrypt.encrypt(sd.password()));
				_cfg.setValue("REMEMBER", "" + sd.remember());
				_username = sd.username();
				_password = sd.password();
				_remember = sd.remember();
			}
			else
			{
				_cfg.setValue("UZOR", "");
				_cfg.setValue("PAZWRD", "");
				_cfg.setValue("REMEMBER", "" + sd.remember());
				_username = "";
				_password = "";
				_remember = false;
			}

			statusBar.setText(Language.translate("Transferring file..."));
			paintComponents(this.getGraphics());

			// Port 22 is the standard SSH port that SCP runs over. A nonzero result is treated as
			// failure.
			if (SCPCom.put(30, _hostAddr, 22, sd.username(), sd.password(), FileUtil.fixPath(filePath), filepathPath,
				ftpPath + filename) != 0)
			{
				statusBar.setText(Language.translate("Failed transfer"));
				paintComponents(this.getGraphics());

				return (false);
			}
		}

		statusBar.setText(Language.translate("File transfer completed"));
		paintComponents(this.getGraphics());

		return (true);
	}


	void configButton_actionPerformed(ActionEvent e)
	{
		// Sent as "ftpconfig.jar" into baseDir/injar.
		fileSend("Select Configuration File", CFG_PATH, _baseDir + "/injar", "config.jar", ".jar", "ftp", true);
	}


	/**
	 * Tracks one target string across a stream of characters fed one at a time through check().
	 * _str must be non-empty, because check reads _str.charAt(_index).
	 */
	private class sigObject
	{
		String _str;
		boolean _found = false;
		int _index = 0;

		public sigObject(String str)
		{
			_str = str;
			_index = 0;
			_found = false;
		}


		/**
		 * Returns true once every character of _str has arrived in a row, and stays true after
		 * that. A mismatch starts matching again from the first character. For "ab", feeding 'a'
		 * then 'b' returns false, then true.
		 */
		public boolean check(int chr)
		{
			if (!_found)
			{
				if (chr == _str.charAt(_index))
				{
					_index++;

					if (_index >= _str.length())
						_found = true;
				}
				else
				{
					_index = 0;
				}
			}

			return (_found);
		}
	}


	void firmwareButton_actionPerformed(ActionEvent e)
	{
		String[] options;

		// The OS patch choice is offered only for ROCK, TSA or FireFly units, so the array gets a
		// second slot only then.
		if (_iAmARock || _iAmATSA || _iAmAFireFly)
			options = new String[2];
		else
			options = new String[1];

		if (_baseDir != null)
			options[0] = "Application|" + Language.translate("Upload new Application firmware, which gives the unit its functionality as a " +
					_deviceClass + " instrument");
		else
			options[0] = "Select Address|" + Language.translate("Select the IP address of the unit to be updated.");

		if (_iAmARock || _iAmATSA || _iAmAFireFly)
			options[1] =
				"OS Patch|" +
				Language.translate("Upload Operating System Patch. APPLIES ONLY TO " + _deviceClass +
					" HARDWARE. Patch can include an updated kernel, drivers, bootloader, or UMON scripts. After uploading the patch, press \"Apply OS Patch\" to install");

		StringSelectDialog d = new StringSelectDialog(null, Language.translate("Firmware Type"),
				Language.translate("Firmware Update"), options);

		String result = d.getSelection();

		if (result != null)
		{
			// The choice is matched by its first letter, so the option labels must keep the
			// distinct leading letters A, O and S.
			if (result.startsWith("A"))
			{
				fileSend("Select Firmware File", FW_PATH, _baseDir + "/injar", "update.jar", ".jar", "ftp", true);
			}
			else if (result.startsWith("O"))
			{
				// OS patches go to a fixed directory on the unit. They keep their chosen name,
				// with no prefix and no extension filter.
				fileSend("Select OS Patch file", OS_PATH, "/opt/kmi/updates/pending", null, null, "", true);
			}
			else if (result.startsWith("S"))
			{
				_hostAddr = null;
			}
		}
	}


	void registrationButton_actionPerformed(ActionEvent e)
	{
		// Sent as text with no prefix, as baseDir/config/smartsregistration.cfg.
		fileSend("Select Registration File", REG_PATH, _baseDir + "/config", "smartsregistration.cfg", ".cfg", "", false);
	}


	void documentationButton_actionPerformed(ActionEvent e)
	{
		if (fileSend("Select Documentation Package", DOC_PATH, _baseDir + "/injar", "docs.jar", ".jar", "ftp", true))
		{
			GUI.info("Remember to load the new documentation\nusing the \"Validate\" button");
		}
	}


	/**
	 * Builds a documentation jar. It holds append.cfg, which maps each PDF name to
	 * "category|description", plus the chosen PDFs stored without their directories.
	 */
	void docBuilderButton_actionPerformed(ActionEvent e)
	{
		// Create files for the documentation append file.
		String tmpDir = System.getProperty("java.io.tmpdir");

		(new File(tmpDir + File.separator + "append.cfg")).delete();

		// Any earlier append.cfg is removed just above, so entries from an earlier package do not
		// carry over into this one.
		ConfigFile dfc = new ConfigFile(tmpDir + File.separator + "append.cfg");
		ArrayList pdfFiles = new ArrayList();

		int count = _cfg.getInt("CATEGORIES", 0);

		// With no stored categories, two defaults are seeded so the first category dialog has
		// something to offer.
		if (count <= 0)
		{
			_cfg.setValue("CATEGORIES", "2");
			_cfg.setValue("CAT" + 0, "Vendor Manuals");
			_cfg.setValue("CAT" + 1, "Vendor Application Notes");

			count = 2;
		}

		boolean entering = true;

		while (entering)
		{
			// Re-read on every pass because adding a category below raises CATEGORIES. Otherwise
			// the new category would not appear in the next dialog.
			count = _cfg.getInt("CATEGORIES", 0);
			String choices[] = new String[count];

			for (int loop = 0; loop < count; loop++)
				choices[loop] = _cfg.getValue("CAT" + loop);

			// Add ability to specify a new category.
			StringSelectDialog d = new StringSelectDialog(null, "Document Category", "Create Document Package", choices, false, 7);

			String catResult = d.getSelection();

			if (catResult == null)
			{
				if (d.isNew())
				{
					String newCat = GUI.getString("New Category", "Create Document Package");

					// A cancelled or empty category name is ignored, and the dialog is shown
					// again.
					if ((newCat != null) && (newCat.length() > 0))
					{
						_cfg.setValue("CAT" + count, newCat);
						_cfg.setValue("CATEGORIES", "" + (count + 1));
					}
				}
				else
				{
					// Cancelling without asking for a new category ends selection. The package is
					// then saved with whatever PDFs were picked, which may be none.
					entering = false;
				}
			}
			else
			{
				String description = GUI.getString("Description", "Create Document Package");

				if ((description != null) && (description.length() > 0))
				{
					String ext = ".pdf";
					JFileChooser fileChooser = new JFileChooser(_pdfPath);

					fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fileChooser.setDialogTitle(Language.translate("PDF Document Selection"));
					fileChooser.setFileFilter(new ExtFileFilter(ext));

					if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
					{
						String name = fileChooser.getSelectedFile().getName();

						// Names with spaces are refused and the PDF is not added.
						if (name.indexOf(" ") >= 0)
						{
							GUI.error("Filename cannot contain spaces: " + name);
						}
						else if (name.toLowerCase().endsWith(ext))
						{
							// The key is the file name minus its 4-character ".pdf" extension. For
							// example, "manual.pdf" in "Vendor Manuals" with description "Setup"
							// gives manual = Vendor Manuals|Setup.
							dfc.setValue(name.substring(0, name.length() - 4), catResult + "|" + description);
							pdfFiles.add(fileChooser.getSelectedFile().getPath());

							// Cache the current directory.
							_cfg.setValue("PDFPATH", fileChooser.getCurrentDirectory()
																.getPath());
							_pdfPath = fileChooser.getCurrentDirectory()
													.getPath();
						}
					}
				}
			}
		}

		// Ok, zip 'em up and save 'em.
		boolean notSaved = true;
		String name = null;
		JarOutputStream out = null;
		BufferedReader in = null;
		BufferedInputStream srcStream = null;

		// Repeats until the jar is written. Cancelling the save dialog returns without writing
		// anything, and the collected selections are discarded.
		while (notSaved)
		{
			String ext = ".jar";
			JFileChooser fileChooser = new JFileChooser(_cfg.getValue(DOC_PATH, System.getProperty("user.home")));

			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setDialogTitle(Language.translate("Document Package to Save"));
			fileChooser.setFileFilter(new ExtFileFilter(ext));

			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			{
				return;
			}

			try
			{
				String filePath = fileChooser.getSelectedFile()
												.getPath();

				// Make sure we have the correct extension.
				if (ext != null)
				{
					if (!filePath.toLowerCase().endsWith(ext))
						filePath += ext;
				}

				// Declining to overwrite re-shows the save dialog instead of leaving.
				if ((new File(filePath)).exists() && !GUI.getYesNo(
												filePath + "\n" + Language.translate("File exists. Overwrite?"),
												Language.translate("Confirm")))
					continue;

				(new File(filePath)).delete();

				// notSaved is cleared as soon as the stream opens. The catch below sets it back,
				// so any I/O failure while writing offers the save dialog again.
				out = new JarOutputStream(new FileOutputStream(filePath));
				notSaved = false;

				ZipEntry entry = new ZipEntry("append.cfg");

				out.putNextEntry(entry);

				in =
					new BufferedReader(new FileReader(tmpDir + File.separator + "append.cfg"));

				// Copies append.cfg into the entry until read returns -1 at end of file.
				while (true)
				{
					int chr = in.read();

					if (chr < 0)
						break;

					out.write(chr);
				}

				in.close();

				out.closeEntry();

				for (int loop = 0; loop < pdfFiles.size(); loop++)
				{
					String src = (String) pdfFiles.get(loop);

					// The entry is named after the last path component only. Two PDFs with the
					// same name from different directories produce a duplicate entry; the
					// resulting ZipException is an IOException and lands in the catch below.
					name = src.substring(src.lastIndexOf(File.separator) + 1);
					entry = new ZipEntry(name);

					out.putNextEntry(entry);

					srcStream = new BufferedInputStream(new FileInputStream(src));

					byte[] data = new byte[16 * 1024];
					int bytesRead = 0;

					// read returns -1 at end of stream, which ends the copy.
					while ((bytesRead = srcStream.read(data)) >= 0)
					{
						out.write(data, 0, bytesRead);
					}

					out.closeEntry();

					srcStream.close();
				}

				out.close();

				// Save the path for next time.
				_cfg.setValue(DOC_PATH, fileChooser.getCurrentDirectory()
													.getPath());

				return;
			}
			catch (IOException ex)
			{
				FileUtil.closeQuietly(srcStream);
				FileUtil.closeQuietly(in);
				FileUtil.closeQuietly(out);
				GUI.error("Cannot create JAR file: " + ex.toString());
				notSaved = true;
			}
		}
	}
}
