/*
 * Starts the application: it copies three bundled configuration resources into the working
 * directory, folds any customer-supplied module and canned-layout files into persistent merged
 * files, then opens the main frame centred on the screen. main first points java.io.tmpdir at a
 * per-user subdirectory and selects the system look and feel, then hands control to the
 * constructor, which runs these steps in a fixed order. Both merges follow the same pattern: read
 * the customer file into typed blocks, read the earlier merged file and keep only the blocks whose
 * type the customer file does not redefine, write the kept blocks followed by the customer blocks,
 * and delete the customer file.
 */
package kmi.smarts.smartstalk;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.UIManager;

import kmi.guiutil.GUI;

public class SMARTSTalk {

        /**
         * Left false, so the constructor calls validate() and keeps the frame's own preset size
         * instead of packing it to its contents' preferred size.
         */
        boolean packFrame = false;

        /**
         * Copy a resource stream into a local file, replacing any existing file of that name.
         * @param filename File name to save into
         * @return String containing the path to the file, or null on failure
         */
        public static String getResourceFile(InputStream is, String filename) {
                // A missing resource gives a null stream here, and the method returns before the
                // delete below, so an existing local file of that name is left untouched.
                if (is == null) {
                        return null;
                }

                // From here on the method owns the stream: every later exit path closes it, and
                // closing the buffered wrapper also closes the passed stream.
                BufferedInputStream bis = new BufferedInputStream(is);
                int i = 0; // non-negative so the copy loop starts

                String ofn = filename;

                // make sure we start fresh with a new file
                File tf = new File(ofn);
                // The boolean result is ignored; even if the delete fails, opening a
                // FileOutputStream in non-append mode truncates the file.
                tf.delete();
                BufferedOutputStream bos = null;
                try {
                        bos = new BufferedOutputStream(new FileOutputStream(ofn));
                } catch(FileNotFoundException e) {
                        try {
                                // The output could not be opened, so the input is closed before
                                // giving up; no file is produced and the caller gets null.
                                bis.close();
                        } catch(IOException ie) {
                        }

                        return null;
                }
                try {
                        // read() returns one byte at a time as 0..255 and -1 at end of stream, so
                        // the loop writes each byte and stops on the first -1.
                        while(i >= 0) {
                                i = bis.read();
                                if (i >= 0)
                                        bos.write(i);
                        }
                        bos.close();
                        // Each stream reference is cleared right after a successful close, so the
                        // catch block below only closes streams that are still open, and never
                        // closes one twice.
                        bos = null;

                        bis.close();
                        bis = null;

                } catch(IOException e) {
                        if (bos != null) {
                                try {
                                        bos.close();
                                } catch (IOException e2) {
                                }
                        }
                        if (bis != null) {
                                try {
                                        bis.close();
                                } catch (IOException e3) {
                                }
                        }

                        return null;
                }
                // The returned path is the name as given. A relative name resolves against the
                // process working directory.
                return ofn;
        }

        /**
         * Reads custmodules.cfg from user.dir as blocks, each starting at a "Type=" line. It
         * merges them into mergedcustmodules.cfg so that a customer block replaces any earlier
         * merged block with the same type, compared case-insensitively, while other earlier blocks
         * are kept. Any read failure returns before the merged file is rewritten.
         */
        private void mergeCustomerModules() {
                String wd = System.getProperty("user.dir");
                String custFile = wd + File.separatorChar + "custmodules.cfg";
                String actFile = wd + File.separatorChar + "mergedcustmodules.cfg";

                File custf = new File(custFile);
                // With no customer file nothing happens, so the merged file from an earlier run
                // stays as it is.
                if (!custf.exists())
                        return;

                // cbs holds the blocks from the customer file; dbs holds the earlier merged blocks
                // that survive because no customer block has their type.
                Vector cbs = new Vector();
                Vector dbs = new Vector();

                BufferedWriter bw = null;

                // read the customer modules.cfg file
                try {
                        // A missing or unreadable file raises FileNotFoundException, which the
                        // outer IOException handler catches, ending the merge quietly.
                        BufferedReader br = new BufferedReader(new FileReader(custFile));
                        ModulesBlock cb = null;
                        String str;
                        try {
                                while((str = br.readLine()) != null) {
                                        // Lines of two characters or fewer are dropped, which
                                        // removes the blank separator lines the writer emits
                                        // between blocks.
                                        if (str.length() <= 2)
                                                continue;
                                        // The type is the text after the five-character "Type="
                                        // prefix; for example "Type=Sensor" gives "Sensor". Lines
                                        // before the first header are ignored because cb is still
                                        // null.
                                        if (str.startsWith("Type=")) {
                                                cb = new ModulesBlock();
                                                cbs.add(cb);
                                                cb.type(str.substring(5));
                                        }
                                        if (cb != null) {
                                                // The header line is stored too, because it is added
                                                // after the block is created in the same pass, so
                                                // writing a block's lines reproduces its header.
                                                cb.line(str);
                                        }
                                }
                                br.close();
                                br = null;
                        }
                        catch (IOException e) {
                                return;
                        }
                } catch (IOException ioe) {
                        return;
                }

                File actf = new File(actFile);
                if (actf.exists()) {
                        // read the previously merged modules file
                        try {
                                BufferedReader br = new BufferedReader(new FileReader(actFile));
                                ModulesBlock cb = null;
                                String str;
                                try {
                                        while((str = br.readLine()) != null) {
                                                if (str.length() <= 2)
                                                        continue;
                                                if (str.startsWith("Type=")) {
                                                        boolean found = false;
                                                        for (int i=0; i<cbs.size(); i++) {
                                                                ModulesBlock cbx = (ModulesBlock) cbs.get(i);
                                                                // A case-insensitive match means the customer file
                                                                // redefines this type. Setting cb to null drops this
                                                                // block's lines until the next header. For example,
                                                                // an old "Type=sensor" block is discarded when the
                                                                // customer file has "Type=Sensor".
                                                                if (cbx.type().equalsIgnoreCase(str.substring(5))) {
                                                                        cb = null;
                                                                        found = true;
                                                                        break;
                                                                }
                                                        }
                                                        if (!found) {
                                                                cb = new ModulesBlock();
                                                                dbs.add(cb);
                                                                cb.type(str.substring(5));
                                                        }
                                                }
                                                if (cb != null) {
                                                        cb.line(str);
                                                }
                                        }
                                        br.close();
                                        br = null;
                                }
                                catch (IOException e) {
                                        return;
                                }
                        } catch (IOException ioe) {
                                return;
                        }
                }

                // merge the two and write out the resulting file
                try {
                        // FileWriter truncates the merged file; it is rebuilt entirely from the
                        // two block lists gathered above.
                        bw = new BufferedWriter(new FileWriter(actFile));
                        int i,j;
                        // Surviving earlier blocks are written first and the customer blocks after
                        // them, each followed by two empty lines. The next read skips those empty
                        // lines.
                        for (i=0; i<dbs.size(); i++) {
                                ModulesBlock cb = (ModulesBlock) dbs.get(i);
                                for (j=0; j<cb.size(); j++) {
                                        bw.write(cb.line(j));
                                        bw.newLine();
                                }
                                bw.newLine();
                                bw.newLine();
                        }
                        for (i=0; i<cbs.size(); i++) {
                                ModulesBlock cb = (ModulesBlock) cbs.get(i);
                                for (j=0; j<cb.size(); j++) {
                                        bw.write(cb.line(j));
                                        bw.newLine();
                                }
                                bw.newLine();
                                bw.newLine();
                        }

                        bw.close();
                        bw = null;
                        GUI.info("Custom module information merged");
                        // The customer file is deleted only after the merged file has been fully
                        // written and closed. The next start then returns early at the existence
                        // check, while the merged file keeps the accumulated result.
                        custf.delete();
                }
                catch(IOException e) {
                        return;
                }
        }

        /**
         * Holds one module block: its type name and all of its raw lines in file order, header
         * line included.
         */
        private class ModulesBlock {
                String _type;
                Vector _lines;

                public ModulesBlock() {
                        _lines = new Vector();
                }

                void type(String t) {
                        _type = t;
                }

                String type() {
                        return _type;
                }

                void line(String l) {
                        _lines.add(l);
                }

                String line(int i) {
                        return (String) _lines.get(i);
                }

                int size() {
                        return _lines.size();
                }

        }

        /**
         * Reads custcanned.cfg from user.dir, where ".category=" lines name categories and
         * ".cannedlayout=" lines start multi-line layout blocks. It rewrites mergedcustcanned.cfg
         * so that customer categories and layouts replace earlier ones with the same name,
         * compared case-insensitively. The file is written back as all categories first, then all
         * layouts.
         */
        private void mergeCustomerCanned() {
                String wd = System.getProperty("user.dir");
                String custFile = wd + File.separatorChar + "custcanned.cfg";

                String actFile = wd + File.separatorChar + "mergedcustcanned.cfg";

                File custf = new File(custFile);
                if (!custf.exists())
                        return;

                // cats and cbss hold customer categories and layouts; dats and dbss hold the
                // earlier merged categories and layouts that the customer file does not redefine.
                Vector cats = new Vector();
                Vector cbss = new Vector();
                Vector dats = new Vector();
                Vector dbss = new Vector();

                BufferedWriter bw = null;

                // read the customer canned.cfg file
                try {
                        BufferedReader br = new BufferedReader(new FileReader(custFile));
                        CatBlock cat = null;
                        CannedBlock cb = null;
                        String str;
                        try {
                                while((str = br.readLine()) != null) {
                                        if (str.length() <= 2)
                                                continue;
                                        // The category name is the text after the ten-character
                                        // ".category=" prefix. Only the name is kept, because the
                                        // line is rebuilt when the file is written.
                                        if (str.startsWith(".category=")) {
                                                cat = new CatBlock();
                                                cats.add(cat);
                                                cat.type(str.substring(10));
                                        }
                                        // The layout name is the text after the fourteen-character
                                        // ".cannedlayout=" prefix. As with modules, the header
                                        // line becomes the first stored line of the block.
                                        if (str.startsWith(".cannedlayout=")) {
                                                cb = new CannedBlock();
                                                cbss.add(cb);
                                                cb.type(str.substring(14));
                                        }
                                        if (cb != null) {
                                                cb.line(str);
                                        }
                                }
                                br.close();
                                br = null;
                        }
                        catch (IOException e) {
                                return;
                        }
                } catch (IOException ioe) {
                        return;
                }

                File actf = new File(actFile);
                if (actf.exists()) {
                        // read the previously merged canned file
                        try {
                                BufferedReader br = new BufferedReader(new FileReader(actFile));
                                CatBlock cat = null;
                                CannedBlock cb = null;
                                String str;
                                try {
                                        while((str = br.readLine()) != null) {
                                                if (str.length() <= 2)
                                                        continue;
                                                // An earlier category is kept only if no customer
                                                // category has the same name ignoring case. A match
                                                // is simply skipped, so the customer spelling is the
                                                // one written.
                                                if (str.startsWith(".category=")) {
                                                        boolean found = false;
                                                        for (int i=0; i<cats.size(); i++) {
                                                                CatBlock catx = (CatBlock) cats.get(i);
                                                                if (catx.type().equalsIgnoreCase(str.substring(10))) {
                                                                        found = true;
                                                                        break;
                                                                }
                                                        }
                                                        if (!found) {
                                                                cat = new CatBlock();
                                                                dats.add(cat);
                                                                cat.type(str.substring(10));
                                                        }
                                                }
                                                if (str.startsWith(".cannedlayout=")) {
                                                        boolean found = false;
                                                        for (int i=0; i<cbss.size(); i++) {
                                                                CannedBlock cbx = (CannedBlock) cbss.get(i);
                                                                // A matching layout is replaced by the customer's
                                                                // version. cb is cleared so the old block's
                                                                // following lines are discarded until the next
                                                                // layout header.
                                                                if (cbx.type().equalsIgnoreCase(str.substring(14))) {
                                                                        cb = null;
                                                                        found = true;
                                                                        break;
                                                                }
                                                        }
                                                        if (!found) {
                                                                cb = new CannedBlock();
                                                                dbss.add(cb);
                                                                cb.type(str.substring(14));
                                                        }
                                                }
                                                if (cb != null) {
                                                        cb.line(str);
                                                }
                                        }
                                        br.close();
                                        br = null;
                                }
                                catch (IOException e) {
                                        return;
                                }
                        } catch (IOException ioe) {
                                return;
                        }
                }

                // merge the two and write out the resulting file
                try {
                        bw = new BufferedWriter(new FileWriter(actFile));
                        int i,j;
                        // Every category line comes first, earlier ones before customer ones, as a
                        // single group followed by two empty lines. Layout blocks follow in the
                        // same earlier-then-customer order.
                        for (i=0; i<dats.size(); i++) {
                                CatBlock cb = (CatBlock) dats.get(i);
                                bw.write(".category=" + cb.type());
                                bw.newLine();
                        }
                        for (i=0; i<cats.size(); i++) {
                                CatBlock cb = (CatBlock) cats.get(i);
                                bw.write(".category=" + cb.type());
                                bw.newLine();
                        }
                        bw.newLine();
                        bw.newLine();
                        for (i=0; i<dbss.size(); i++) {
                                CannedBlock cb = (CannedBlock) dbss.get(i);
                                for (j=0; j<cb.size(); j++) {
                                        bw.write(cb.line(j));
                                        bw.newLine();
                                }
                                bw.newLine();
                                bw.newLine();
                        }
                        for (i=0; i<cbss.size(); i++) {
                                CannedBlock cb = (CannedBlock) cbss.get(i);
                                for (j=0; j<cb.size(); j++) {
                                        bw.write(cb.line(j));
                                        bw.newLine();
                                }
                                bw.newLine();
                                bw.newLine();
                        }

                        bw.close();
                        bw = null;
                        GUI.info("Custom canned layout information merged");
                        // As with modules, removing the customer file after a complete write makes
                        // each supplied file merge only once.
                        custf.delete();
                }
                catch(IOException e) {
                        return;
                }
        }

        /**
         * Holds one canned layout: its name and raw lines, starting with its ".cannedlayout="
         * header.
         */
        private class CannedBlock {
                String _type;
                Vector _lines;

                public CannedBlock() {
                        _lines = new Vector();
                }

                void type(String t) {
                        _type = t;
                }

                String type() {
                        return _type;
                }

                void line(String l) {
                        _lines.add(l);
                }

                String line(int i) {
                        return (String) _lines.get(i);
                }

                int size() {
                        return _lines.size();
                }

        }

        /**
         * Holds only a category name; no lines are stored, because a category is written back as
         * one reconstructed ".category=" line.
         */
        private class CatBlock {
                String _type;

                public CatBlock() {
                }

                void type(String t) {
                        _type = t;
                }

                String type() {
                        return _type;
                }
        }

        /**
         * The resources are extracted first, the two merges run next, and the frame is built last
         * with the command-line arguments. Failures in any of the earlier steps are silent and do
         * not stop the frame from opening.
         */
        public SMARTSTalk(String [] args) {
                // Each call rewrites the local copy from the bundled resource at every start. A
                // relative name puts the copy in the working directory.
                getResourceFile(this.getClass().getResourceAsStream("modules.cfg"), "modules.cfg");
                getResourceFile(this.getClass().getResourceAsStream("canned.cfg"), "canned.cfg");
                getResourceFile(this.getClass().getResourceAsStream("details.cfg"), "details.cfg");

                mergeCustomerModules();
                mergeCustomerCanned();

                Frame1 frame = new Frame1(args);
                // Pack frame to get sizes
                if (packFrame) {
                        frame.pack();
                }
                else {
                        frame.validate();
                }
                // Center frame
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // getSize returns a separate Dimension, so clamping it below only affects the
                // computed position and never resizes the frame.
                Dimension frameSize = frame.getSize();
                // Clamping to the screen keeps the computed origin from going negative when the
                // frame is larger than the screen.
                if (frameSize.height > screenSize.height) {
                        frameSize.height = screenSize.height;
                }
                if (frameSize.width > screenSize.width) {
                        frameSize.width = screenSize.width;
                }
                // Centres the frame; for example, an 800x600 frame on a 1280x1024 screen is placed
                // at (240, 212).
                frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
                frame.setVisible(true);
        }

        /**
         * Main method.
         * @param args String[] command-line arguments.
         */
        public static void main(String[] args) {

                // change java.io.tmpdir (System Temp folder) to user-specific directory
                String tmpDir = System.getProperty("java.io.tmpdir");
                // A trailing separator is added only when it is missing. For example, "/tmp" with
                // user "user1" becomes "/tmp/user1", and "/tmp/" gives the same result.
                if (!tmpDir.endsWith(File.separator)) {
                        tmpDir = tmpDir + File.separator;
                }
                tmpDir = tmpDir + System.getProperty("user.name");
                File dir = new File(tmpDir);
                // The result of mkdir is ignored; it returns false when the directory already
                // exists, which is the normal case after the first run.
                dir.mkdir();
                // Code that reads java.io.tmpdir from here on sees the per-user directory, so
                // temporary files of different users on a shared machine do not share one folder.
                System.setProperty("java.io.tmpdir", tmpDir);

                // select the operating system Look and Feel
                try {
                        // If the system look and feel cannot be set, the stack trace is printed
                        // and the default look and feel stays in effect.
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                catch (Exception e) {
                        e.printStackTrace();
                }

                // All setup and window creation happens in the constructor; the instance is not
                // kept.
                new SMARTSTalk(args);
        }
}
