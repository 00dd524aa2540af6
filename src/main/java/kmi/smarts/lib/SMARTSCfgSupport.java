package kmi.smarts.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Support of the configuration tools: the last error message and the user's advance level
 * (shared by all), the easy mode, module type look-up, and the configuration archive (a jar of
 * layout.cfg, hardware.cfg, smarts.cfg, debug.cfg, modules/*.cfg and pluginlo/*.cfg).
 */
public class SMARTSCfgSupport
{
    private static String  _error = null;
    private static boolean _advanced = false;
    private static int     _advanceLevel = 0;

    private boolean _easyMode = false;
    private SMARTSLayout _layout = null;
    private SMARTSModuleDescriptor _mdescr = null;

    private static final String[] CONFIG_FILES =
        { "layout.cfg", "hardware.cfg", "smarts.cfg", "debug.cfg" };

    public static String getError()
    {
        return _error;
    }

    /**
     * @param error  the message, or null to clear it.
     */
    public static void setError(String error)
    {
        _error = error;
    }

    public static boolean getAdvanced()
    {
        return _advanced;
    }

    public static void setAdvanced(boolean advanced)
    {
        _advanced = advanced;
    }

    public static int getAdvanceLevel()
    {
        return _advanceLevel;
    }

    public static void setAdvanceLevel(int level)
    {
        _advanceLevel = level;
    }

    public boolean getEasyMode()
    {
        return _easyMode;
    }

    public void setEasyMode(boolean easyMode)
    {
        _easyMode = easyMode;
    }

    public void setLayout(SMARTSLayout layout)
    {
        _layout = layout;
    }

    public void setModuleDescriptor(SMARTSModuleDescriptor mdescr)
    {
        _mdescr = mdescr;
    }

    /**
     * @return the index of the module type (any case) in the descriptions, or -1.
     */
    public static int findModule(SMARTSModuleDescriptor mdescr, String type)
    {
        for (int i = 0; i < mdescr.count(); i++) {
            if (mdescr.type(i).equalsIgnoreCase(type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the configuration in configDir to the archive jarFile. With a layout set, only the
     * module files of its modules go in.
     */
    public boolean writeArchive(String configDir, String jarFile)
    {
        try {
            JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
            try {
                for (int i = 0; i < CONFIG_FILES.length; i++) {
                    addFile(jar, new File(configDir, CONFIG_FILES[i]), CONFIG_FILES[i]);
                }
                String[] dirs = { "modules", "pluginlo" };
                for (int d = 0; d < dirs.length; d++) {
                    File[] files = new File(configDir, dirs[d]).listFiles();
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (d == 0 && _layout != null && !inLayout(files[i].getName())) {
                            continue;
                        }
                        addFile(jar, files[i], dirs[d] + "/" + files[i].getName());
                    }
                }
            } finally {
                jar.close();
            }
            return true;
        } catch (IOException e) {
            setError("Can't write archive " + jarFile + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Unpacks the archive jarFile into configDir. Mode 'F' restores all of it; mode 'M' (a model
     * configuration) keeps the unit's own hardware.cfg.
     */
    public boolean readArchive(String jarFile, String configDir, char mode)
    {
        try {
            JarFile jar = new JarFile(jarFile);
            try {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                    JarEntry entry = en.nextElement();
                    if (entry.isDirectory() || entry.getName().startsWith("META-INF")
                        || (mode == 'M' && entry.getName().equals("hardware.cfg"))) {
                        continue;
                    }
                    File file = new File(configDir, entry.getName());
                    String base = new File(configDir).getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(base)) {
                        throw new IOException("Entry outside configuration directory: " + entry.getName());
                    }
                    file.getParentFile().mkdirs();
                    copy(jar.getInputStream(entry), new FileOutputStream(file));
                }
            } finally {
                jar.close();
            }
            return true;
        } catch (IOException e) {
            setError("Can't read archive " + jarFile + ": " + e.getMessage());
            return false;
        }
    }

    private boolean inLayout(String fileName)
    {
        for (int i = 0; i < _layout.count(); i++) {
            if (fileName.equals(_layout.name(i) + ".cfg")) {
                return true;
            }
        }
        return false;
    }

    private static void addFile(JarOutputStream jar, File file, String name) throws IOException
    {
        if (file.isFile()) {
            jar.putNextEntry(new JarEntry(name));
            copy(new FileInputStream(file), jar);
            jar.closeEntry();
        }
    }

    /**
     * Copies in to out and closes in, and out unless it is a jar.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try {
            in.transferTo(out);
        } finally {
            in.close();
            if (!(out instanceof JarOutputStream)) {
                out.close();
            }
        }
    }
}
