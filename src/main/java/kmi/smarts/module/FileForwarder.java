/*
 * Watches the subdirectories of an incoming folder and moves each file whose name matches a
 * configured extension into a same-named subdirectory of an outgoing folder. A file moves only
 * once its size has stayed the same across enough scans, and a NewFile message naming the new path
 * is then broadcast. onCreate reads the folders, scan period, stability time and extension list
 * into fields, and onInit starts a single Worker thread that reads those fields on every scan. The
 * Worker keeps a list of candidate records, one per file path it has seen, holding the last size
 * and how many later scans found that same size. Name matching goes through isMatchingExt, which
 * wraps each extension as a '*.ext' pattern for wildcardMatch.
 */
package kmi.smarts.module;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class FileForwarder extends SMARTSModule {

    /**
     * Created by the first onInit only; a later onInit leaves the running thread in place.
     */
    private FileForwarder.Worker _worker = null;

    private String _incoming = null;
    private String _outgoing = null;
    private String[] _fileExtensions = null;
    /**
     * Seconds between scans; the Worker counts one-second sleeps down from this value.
     */
    private int _frequency = 30;
    /**
     * Seconds a file's size must stay unchanged before it is forwarded; used only to derive
     * _stabilizeCount.
     */
    private int _stability = 300;
    /**
     * Number of consecutive same-size scans required, e.g. frequency 30 and stability 300 give 10,
     * while frequency 60 and stability 30 give 1.
     */
    private int _stabilizeCount = 1;
    static final int READY_TO_SEND = 300;

    protected void onCreate() throws SMARTSException {

      _incoming = getConfig().getValue("InDir",
        Misc.FILESEP + "data" + Misc.FILESEP + "incoming" + Misc.FILESEP);
      _incoming = FileUtil.fixPath(_incoming);

      // An input path outside /data ends setup here, leaving _fileExtensions null, so the Worker
      // skips every scan.
      if (!_incoming.startsWith(Misc.FILESEP + "data" + Misc.FILESEP)) {
        UserMsg.warning(getName() + ": Input directory is not in /data folder.");
        return;
      }

      if ( !_incoming.endsWith(File.separator) ) {
        _incoming += Misc.FILESEP;
      }

      _outgoing = getConfig().getValue("OutDir",
        Misc.FILESEP + "data" + Misc.FILESEP + "outgoing" + Misc.FILESEP);
      _outgoing = FileUtil.fixPath(_outgoing);

      if ( !_outgoing.endsWith(File.separator) ) {
        _outgoing += Misc.FILESEP;
      }

      _frequency = getConfig().getInt( "ScanFrequency", 30 );

      _stability = getConfig().getInt( "Stability", 300 );

      if ( _frequency > _stability ) {
        _stabilizeCount = 1;
      } else {
        // Integer division rounds down: frequency 40 and stability 300 give 7 scans, about 280 s
        // rather than 300.
        _stabilizeCount = _stability / _frequency;
      }

      String s = getConfig().getValue( "FileExtensions" );

      // Without this parameter _fileExtensions also stays null and no scan ever runs.
      if ( s == null ) {
        UserMsg.warning(getName() + ": Missing FileExtensions parameter.");
        return;
      }

      StringTokenizer tokenizer = new StringTokenizer(s, ";");

      int ntok = tokenizer.countTokens();

      // A value holding only separators, such as ";;", yields no tokens and likewise disables
      // scanning.
      if ( ntok < 1 ) {
        return;
      }

      _fileExtensions = new String[ntok];

      for ( int i = 0; i < ntok; i++ ) {
        // Lowercased here because isMatchingExt lowercases the file name before comparing.
        _fileExtensions[i] = tokenizer.nextToken().toLowerCase();
      }

    }

    protected void onInit() {
      if (_worker == null) {
          _worker = new FileForwarder.Worker(this);
          // The thread takes the module name, so getName() inside Worker prefixes its log messages
          // with it.
          _worker.setName(getName());
          _worker.start();
      }
      return;
    }

    /**
     * This method is never called.
     */
    protected final void onArrival(String ch, SMARTSData data) {
      UserMsg.error(getName() + ": Unexpected call to onArrival()");
    }

    /**
     * Case-insensitive; an entry of "*" accepts any name, and other entries may contain '?' or
     * '*'. Example: entry "dat" and file "EVT01.DAT" become pattern "*.dat" against "evt01.dat",
     * which matches.
     */
    private boolean isMatchingExt( String file, String[] exts ) {

      file = file.toLowerCase();

      for ( int counter = 0; counter < exts.length; counter++ ) {
        if ( exts[counter].equals("*") ) {
          return true;
        }
        if ( wildcardMatch( "*." + exts[counter], file ) ) {
          return true;
        }
      }
      return false;
    }

    // Matches a name against a pattern with '*' and '?' wildcards,
    // tracking the reachable pattern positions for each character.
    private boolean wildcardMatch(String pattern, String cand) {
      if (pattern == null) {
        return true;
      }

      // Each string gets a '\0' terminator, so the last step must pair the two terminators, which
      // forces the whole pattern to be used up. back[x] marks pattern positions reachable before
      // the current character, and match[x] marks those reachable after it.
      String pTerm = pattern + '\0';
      String sTerm = cand + '\0';
      int pLen = pTerm.length();
      boolean match[] = new boolean[pLen + 1];
      boolean back[] = new boolean[pLen + 1];

      back[0] = true;

      for (int a = 0; a < sTerm.length(); ++a) {
        char sChar = sTerm.charAt(a);
        match = new boolean[pLen + 1];

        for (int x = 0; x < pLen; ++x) {
          char pChar = pTerm.charAt(x);
          // '*' may match nothing: setting back[x+1] in the same pass lets the next position,
          // visited later in this ascending loop, also try the current character.
          if ((back[x]) && (pChar == '*')) {
            back[x + 1] = true;
          }

          if ((back[x]) && (pChar == sChar)) {
            match[x + 1] = true;
          }

          if ((back[x]) && (pChar == '?')) {
            match[x + 1] = true;
          }

          // '*' may also consume the character and either stay on itself (match[x]) or move past
          // it (match[x+1]).
          if ((back[x]) && (pChar == '*')) {
            match[x] = true;
          }

          if ((back[x]) && (pChar == '*')) {
            match[x + 1] = true;
          }
        }

        back = match;
      }

      // Example: pattern "*.dat" has pLen 6, and for "a.dat" the terminator step reaches position
      // 6, so the result is true. For "a.da" the chain never reaches the pattern's terminator, so
      // the result is false.
      return match[pLen];
    }

    public String getCategory() {
        return "Notifier";
    }

    /**
     * One tracked file: its full path, the size seen at the last scan, the count of later scans
     * that found that same size, and whether it was forwarded without being deleted.
     */
    private class candidate {
      private String _name;
      private long _len;
      private int _count;
      private boolean _sent = false;

      public candidate( String name ) {
        _name = name;
        // The size is read at creation, and this first sighting does not count toward stability.
        _len = new File( name ).length();
        _count = 0;
      }

      public String name() { return _name; }

      public long length() { return _len; }

      public int countup() {
        _count++;
        return _count;
      }

      /**
       * A size change restarts the count, so a file that keeps growing is never forwarded, and
       * a forwarded file that could not be deleted is forwarded again once it has changed.
       */
      public void newsize( long len ) {
        _len = len;
        _count = 0;
        _sent = false;
      }

    }

    private static class Worker extends Thread {

        /**
         *  The parent object.
         */
        private final FileForwarder forwarder;

        /**
         * Constructor.
         *
         * @param parent		The module's parent object.
         */
        private Worker(FileForwarder parent) {
            forwarder = parent;
        }

        /**
         * Scans the incoming subdirectories and forwards files whose size
         * has stayed the same for long enough.
         */
        public void run() {

            String dirName = null;
            String file = null;
            boolean found;

            long size = 0;
            File d = null;

            // Candidates persist across scans; an entry leaves only when its file was forwarded
            // and deleted.
            Vector cands = new Vector();
            File[] dirs = null;

            int i;
            int countdown = forwarder._frequency;
            File[] files = null;
            candidate cand = null;

            // When this loop ends on quit or a pending shutdown, the module is marked ready for
            // shutdown.
            while (!forwarder.isQuit() && !SMARTSModule.isShutdownPending()) {

                if (!forwarder.isEnabled()) {
                    continue;
                }
                Misc.sleep(1000);
                // A scan runs once countdown has passed zero: with frequency 30 the test sees 30
                // down to 1 and skips, so a scan follows every 31 one-second sleeps.
                if (countdown-- > 0) {
                    continue;
                }

                countdown = forwarder._frequency;

                try {
                  if ( forwarder._fileExtensions != null ) {
                    d = new File(forwarder._incoming);
                    dirs = d.listFiles();
                    for (i = 0; dirs != null && i < dirs.length; i++) {
                      dirName = dirs[i].getName();
                      // Only files one level below the incoming folder are examined; plain files
                      // directly in it are skipped, and the subdirectory name is kept in the
                      // outgoing path.
                      if ( dirs[i].isDirectory() ) {
                        files = dirs[i].listFiles();
                        for ( int j = 0; files != null && j < files.length; j++ ) {
                          file = files[j].getName();
                          if ( forwarder.isMatchingExt( file,
                                forwarder._fileExtensions ) ) {
                            // Example: incoming /data/incoming/, subdirectory st1 and file a.dat
                            // give /data/incoming/st1/a.dat, forwarded to
                            // /data/outgoing/st1/a.dat.
                            String fullpath = forwarder._incoming + dirName +
                                Misc.FILESEP + file;
                            String newpath = forwarder._outgoing + dirName +
                                Misc.FILESEP + file;
                            found = false;
                            if ( cands.size() > 0 ) {
                              // Walking backward lets cands.remove(k) drop the current entry
                              // without shifting the entries still to be visited.
                              for ( int k = cands.size()-1; k >= 0; k-- ) {
                                cand = (candidate) cands.get( k );
                                if ( cand.name().equals(fullpath) ) {
                                  found = true;
                                  size = new File( fullpath ).length();
                                  if ( cand.length() == size ) {
                                    // With _stabilizeCount 10, the file is forwarded on the tenth
                                    // scan after its first sighting that still finds the same
                                    // size. _sent blocks repeat forwarding while the undeletable
                                    // original keeps that size.
                                    if ( !cand._sent && cand.countup() >=
                                                forwarder._stabilizeCount ) {
                                      // mkdirs creates the outgoing subdirectory on first use, and
                                      // the copy finishes before the original is deleted.
                                      new File(forwarder._outgoing + dirName)
                                        .mkdirs();
                                      FileUtil.copy( fullpath, newpath );
                                      boolean deleted = new File( fullpath ).delete();
                                      if ( !deleted ) {
                                        UserMsg.error(getName() + ": Cannot delete " + fullpath);
                                      }
                                      Parameters args = new Parameters();
                                      args.setValue( "Argc", "3" );
                                      args.setValue( "Argv0", "NewFile" );
                                      args.setValue( "Argv1", newpath );
                                      args.setValue( "Argv2", "forward" );
                                      // Listeners get Argc 3 with NewFile, the outgoing path and
                                      // "forward"; this is sent even when the delete failed.
                                      SMARTSModule.broadcast( args );
                                      if ( deleted ) {
                                        cands.remove( k );
                                      } else {
                                        cand._sent = true;
                                      }
                                    }
                                  } else {
                                    // A changed size restarts the count from this scan.
                                    cand.newsize(size);
                                  }
                                }
                              }
                            }
                            if ( !found ) {
                              // A first sighting only records the file; forwarding needs later
                              // scans.
                              cands.add( forwarder.new candidate( fullpath ) );
                            }
                          }
                        }
                      }
                    }
                  }
                } catch (IOException ex) {
                    // An IOException, such as one from the copy, ends the rest of this scan. The
                    // candidate's count has already reached the limit, so the copy is tried again
                    // on the next scan.
                    UserMsg.error(getName() + ": IO Error: " + ex.toString());
                }
            }

             forwarder.setReadyForShutdown();
        }


    }


}
