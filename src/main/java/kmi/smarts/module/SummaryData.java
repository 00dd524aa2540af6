/*
 * Collects each session's incoming data packets into one temporary object file per channel slot,
 * then turns them into a fixed-column text summary when the session closes. onInit reads the
 * settings and an optional IIR coefficient file, sizes the per-slot arrays and deletes leftover
 * .sumtmp files. onArrival opens a session lazily, maps each packet's digitizer and channel to a
 * slot and serializes the packet into that slot's temp file. An end-of-file marker, or the next
 * open, calls close, which runs finishProcessing: it sorts the slots, reads the packets back,
 * calibrates them and writes a header plus one line per channel through summaryHeader and
 * doDataSetProcessing, then renames the file, publishes the peak values and broadcasts the new
 * file name. Session state lives in _sessionData, and onArrival and the end-of-file thread change
 * it only while holding the instance lock.
 */
package kmi.smarts.module;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import kmi.seismic.IIRFilterImpl1;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SDManipulator;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSUtil;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
  * SummaryData writes a summary text file at the close of each session.
  */

public class SummaryData
   extends SMARTSModule
{
   /**
    * Slot count taken from getLiveChannels in onInit; every per-slot array here and in SessionData
    * has this length.
    */
   protected int _nChannels = 0;
   /**
    * True from open until close has finished writing the summary; onArrival uses it to decide
    * whether a new session must be opened.
    */
   protected boolean _opened = false;
   protected String _outputDir = "";
   /**
    * Layout keyword read by modifiedDirectory: BYDATE, STATION or NETWORK adds one subdirectory,
    * and any other value writes straight into _outputDir.
    */
   protected String _dirLayout = "FLAT";
   protected String _extension = "txt";
   protected String _smartsID = "KMI";
   protected String _networkID = "KMI";
   /**
    * Value returned by GetChanList for the Channels setting; when it is 0, onArrival lets an
    * unseen source claim the first free slot.
    */
   protected int _selectChannels = 0;
   /**
    * Parallel with _channelNumbers: index j is one channel slot, and a slot whose channel number
    * is 0 counts as free in onArrival's lookup.
    */
   protected String[] _digitizerNames = null;
   protected int[] _channelNumbers = null;
   /**
    * Both arrays are rebuilt by each finishProcessing from the first packet read back for each
    * slot.
    */
   protected String[] _channelID = null;
   protected int[] _sps = null;
   protected boolean _julianDay = false;
   /**
    * Cleared after the first full sort in finishProcessing, so later sessions reuse the slot order
    * that sort produced.
    */
   protected boolean _sortRequired = true;
   /**
    * Largest absolute peaks over all channels of one summary; reset in finishProcessing, raised in
    * doDataSetProcessing, then published as runtime parameters.
    */
   protected double _pga = 0;
   protected double _pgv = 0;
   protected double _pgd = 0;
   protected SessionData _sessionData = null;
   /**
    * Wall-clock time of the last pause taken by conditionalSleep.
    */
   protected long _lastSleepTime = 0;
   /**
    * PGV is computed only in cm units and PGD only when PGV is on; onInit enforces both rules.
    */
   protected boolean _enablePGV = false;
   protected boolean _enablePGD = false;
   /**
    * Number of coefficient lines, meaning non-blank, non-comment lines after the first one, which
    * holds the gain.
    */
   protected int _coeffCount = 0;
   /**
    * Filled by the second pass over the coefficient file: each line after the gain gives a
    * denominator and then a numerator value.
    */
   protected double _NumeratorCoefficients[];
   protected double _DenominatorCoefficients[];
   protected double _gain=0;
   /**
    * Set once the gain line has been seen; onInit reuses it for both passes and resets it in
    * between.
    */
   protected boolean _coeffs = false;
   /**
    * Unit codes for _unitType; the switch in finishProcessing turns each one into a scale factor
    * for raw sample counts.
    */
   static final int UNITS_BITS = 0;
   static final int UNITS_VOLTS = 1;
   static final int UNITS_G = 2;
   static final int UNITS_CM = 3;
   static final int UNITS_GAL = 4;
   protected int _unitType = UNITS_G;
   /**
    * Decimal places used for the min, max and PGA values: 6 for g and Volts, 3 for cm and gal.
    */
   protected int _unitPrecision = 6;

   protected void onCreate()
      throws SMARTSException
   {
   }

   /**
    * Reads the settings once at start-up, loads the filter coefficients in two passes over the
    * same file, builds the channel list and removes temp files left by earlier runs.
    */
   protected void onInit()
   {
      _outputDir =
         FileUtil.fixPath( getConfig().getValue(
                              "OutputDir",
                              Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP ) );
      _dirLayout = getConfig().getValue( "DirLayout", "FLAT" );
      _extension = getConfig().getValue( "FileExtension", "txt" );
      _julianDay = getConfig().getBoolean( "Julian", false );

      Parameters params = RuntimeParams.getParams();
      // The station and network IDs come from the module settings first, then from the global
      // runtime parameters, and fall back to "KMI" when both are empty.
      _smartsID = getConfig().getValue( "SMARTSId", "" );
      if( _smartsID.length() == 0 ) {
         _smartsID = params.getValue( "SMARTSId", "" );
         if( _smartsID.length() == 0 ) _smartsID = "KMI";
      }

      _networkID = getConfig().getValue( "NetworkId", "" );
      if( _networkID.length() == 0 ) {
         _networkID = params.getValue( "NetworkId", "" );
         if( _networkID.length() == 0 ) _networkID = "KMI";
      }
      
      // Each test may overwrite the previous one; a value matching none of them keeps the default
      // of g with 6 decimals.
      String pgaUnits = getConfig().getValue( "PGAUnits", "g" );
      if( pgaUnits.equalsIgnoreCase( "g" ) ) {
         _unitType = UNITS_G;
         _unitPrecision = 6;
      }
      if( pgaUnits.equalsIgnoreCase( "cm" ) ) {
         _unitType = UNITS_CM;
         _unitPrecision = 3;
      }
      if( pgaUnits.equalsIgnoreCase( "gal" ) ) {
         _unitType = UNITS_GAL;
         _unitPrecision = 3;
      }
      if( pgaUnits.equalsIgnoreCase( "Volts" ) ) {
         _unitType = UNITS_VOLTS;
         _unitPrecision = 6;
      }
      
      _enablePGV = getConfig().getBoolean( "PGV", false );
      _enablePGD = getConfig().getBoolean( "PGD", false );
      // The velocity integration works on cm-scaled data, so PGV is forced off for other units,
      // and PGD, which integrates PGV, is forced off with it.
      if( _unitType != UNITS_CM ) _enablePGV = false;
      if( !_enablePGV ) _enablePGD = false;
      if( _enablePGV ) {
         String s = getConfig().getValue( "Coefficients", "" );
         if( s.length() == 0 ) {
            UserMsg.error( getName() + ": Invalid coefficient file name." );
            _enablePGD = false;
            _enablePGV = false;
         }
         if( _enablePGV ) {
            String fname = FileUtil.fixPath( s );
            // First pass only counts. For a file with one gain line and three two-value lines, the
            // gain line sets _coeffs and the other three raise _coeffCount to 3.
            try {
               BufferedReader input =
                  new BufferedReader( new FileReader( fname ) );

               String line;
               while( true ) {
                  line = input.readLine();
                  if( line == null ) break;

                  line = line.trim();
                  if( line.startsWith( ";" ) ) {
                     continue;
                  }

                  // Lines starting with ";" are comments and blank lines are ignored; both passes
                  // skip the same lines, so the count matches the lines parsed below.
                  if( line.length() > 0 ) {
                     if( _coeffs ) {
                        _coeffCount += 1;
                     }
                     else {
                        _coeffs = true;
                     }
                  }
               }
               input.close();

               // Arrays are sized from the first pass, and _coeffs is reset so the second pass
               // again treats the first data line as the gain.
               _NumeratorCoefficients = new double[ _coeffCount ];
               _DenominatorCoefficients = new double[ _coeffCount ];
               _coeffs = false;
               input =
                  new BufferedReader( new FileReader( fname ) );
               int i = 0;
               String token;
               StringTokenizer stok;
               while( true ) {
                  line = input.readLine();
                  if( line == null ) break;

                  line = line.trim();
                  if( line.startsWith( ";" ) || (line.length() == 0) ) {
                     continue;
                  }
                  // Tokens are split on spaces, tabs and line ends, so values may be separated by
                  // any mix of them.
                  stok = new StringTokenizer( line, " \r\n\t" );
                  if( _coeffs ) {
                     // A coefficient line with anything other than two tokens stops the parse and
                     // turns off both PGV and PGD.
                     if( stok.countTokens() == 2 ) {
                        token = stok.nextToken();
                        _DenominatorCoefficients[ i ] = Misc.atod( token );
                        token = stok.nextToken();
                        _NumeratorCoefficients[ i ] = Misc.atod( token ); 
                        i += 1;
                     }
                     else {
                        UserMsg.error( getName() + ": Wrong coefficient count" );
                        _enablePGD = false;
                        _enablePGV = false;
                        break;
                     }
                  }
                  else {
                     _coeffs = true;
                     // The gain line must hold exactly one token; any other count disables PGV and
                     // PGD.
                     if( stok.countTokens() == 1 ) {
                        _gain = Misc.atod( stok.nextToken() );
                     }
                     else {
                        UserMsg.error( getName() + ": Wrong gain count" );
                        _enablePGD = false;
                        _enablePGV = false;
                        break;
                     }
                  }
               }
               input.close();
            }
            catch( IOException e ) {
               UserMsg.error( getName() + ": Problems reading coefficients file: " + e.toString() );
               _enablePGD = false;
               _enablePGV = false;
            }
         }
      }

      // GetChanList fills the name and number arrays from the Channels pattern, which defaults to
      // "*".
      _nChannels = getLiveChannels();
      _digitizerNames = new String [ _nChannels ];
      _channelNumbers = new int [ _nChannels ];
      _selectChannels =
         SMARTSUtil.GetChanList( getConfig().getValue( "Channels", "*" ),
                                 _digitizerNames, _channelNumbers );

      // Initialize instance variables.

      _opened = false;

      // If there are any orphaned temp files, delete them now.

      File file = null;
      String path = null;

      // SessionData names its per-slot temp files with a .sumtmp suffix, and finishProcessing
      // normally deletes them; any still present here are removed before a new session can create
      // more.
      File directory = new File( FileUtil.getKMITempDir() );
      File list[] = directory.listFiles();

      for( int i = 0; i < list.length; i = i + 1 ) {
         path = list[ i ].getAbsolutePath();
         if( path.toLowerCase().indexOf( ".sumtmp" ) > 0 ) {
            file = new File( path );
            file.delete();
         }
      }

      setReadyForShutdown();
    }

   protected void onQuit()
   {
   }

   /**
    * Closes any open session first, which writes its summary, then starts a fresh session with new
    * temp file names. Returns false without opening if shutdown is pending.
    */
   protected boolean open()
   {
      boolean result = false;

      close();  // Just in case something wasn't closed properly.

      if( isShutdownPending() ) return result;
      // Config changes are applied only here, between sessions, so one summary is never split
      // across two output settings.
      if( isConfigChanged() ) rereadDynamicParameters();

      if( isDebugMask( 4 ) ) {
         UserMsg.debug( getName() + ": Opening." );
      }

      _sessionData = new SessionData();
      _sessionData.init();
      _opened = true;

      return _opened;
   }

   /**
     * Finishes the current session and writes its summary file.
     */
   protected void close()
   {
      SessionData sd = null;

      // _sessionData is cleared before processing, so a second close call finds nothing to do;
      // _opened stays true until finishProcessing returns.
      if( _opened && (_sessionData != null) ) {
         sd = _sessionData;
         _sessionData = null;

         finishProcessing( sd );
         _opened = false;

         if( isDebugMask( 4 ) ) {
            UserMsg.debug( getName() + ": Closing." );
         }
      }
   }

   /**
    * Entry point for each incoming packet: an end-of-file marker ends the session, a trigger-info
    * packet is kept for the header, and any other packet is appended to its slot's temp file.
    */
   protected void onArrival( String src, SMARTSData sd )
   {
      int i;
      String digitizerId;
      int chNumber;
      long stime;

      // The marker is handled even when the module is disabled. The close runs on its own thread
      // so the caller is not held up writing the summary, and it takes the same instance lock as
      // the data path below, so it cannot overlap a write.
      if( SDManipulator.isEOFMarker( sd ) ) {
         (new Thread(
             new Runnable() {
                public void run() {
                   synchronized( SummaryData.this ) {
                      close();
                   }
                }
            })).start();
         return;
      }

      if( !isEnabled() ) return;

      synchronized( this ) {
         // The first packet after a close opens the next session.
         if( !_opened ) {
            if( !open() ) return;
         }

         // Trigger-info packets are not written to temp files; summaryHeader reads their
         // parameters, and a later one in the same session replaces an earlier one.
         if( SDManipulator.isSysTriggerInfo( sd ) ) {
            _sessionData.trigInfo = sd.getParams();
            return;
         }

         digitizerId = sd.getDigitizerId();
         chNumber = sd.getChNumber();

         if( isDebugMask( 1 ) ) {
            UserMsg.debug( getName() +
                           ": Data arrival from " +
                           digitizerId + ", ch" + chNumber );
         }

         // Scans the slots in order. A matching slot wins; otherwise the scan continues past used
         // slots and stops at the first free one (channel number 0), which the source claims only
         // when _selectChannels is 0. Example: with slots (A,1), (A,2) and then a free one, a
         // packet from B ch1 takes the third slot; with _selectChannels non-zero it is dropped.
         i = (-1);
         for( int j = 0; j < _nChannels; j = j + 1 ) {

            if( (_digitizerNames[ j ] != null) &&
                digitizerId.equals( _digitizerNames[ j ] ) &&
                (chNumber == _channelNumbers[ j ]) ) {
               i = j;
               break;
            }

            if( _channelNumbers[ j ] != 0 ) continue;

            if( _selectChannels == 0 ) {
               _digitizerNames[ j ] = digitizerId;
               _channelNumbers[ j ] = chNumber;
               i = j;
            }

            break;
         }

         if( i < 0 ) return;

         // These bound the session by packet start times; summaryHeader turns them into the start
         // time and runtime.
         stime = sd.getStartTime();
         if( stime < _sessionData.earliestTime ) {
            _sessionData.earliestTime = stime;
         }

         if( stime > _sessionData.latestTime ) {
            _sessionData.latestTime = stime;
         }

         try {
            // The slot's temp stream is created on its first packet. If the file cannot be created
            // the packet is dropped, and the next packet for that slot tries again.
            if( _sessionData.outStream[ i ] == null ) {
               // This is first occurrence of data from this source.
               try {
                  _sessionData.outFile[ i ] =
                     new FileOutputStream( _sessionData.tempFileName[ i ] );
                  _sessionData.outStream[ i ] =
                     new ObjectOutputStream(
                        new BufferedOutputStream( _sessionData.outFile[ i ] ) );
               }
               catch( FileNotFoundException e ) {
                  UserMsg.error( getName() + ": Problems creating temp file: " + e.toString() );
                  return;
               }

               _sessionData.outSMARTSData[ i ] = 0;
            }

            // outSMARTSData counts the packets written, and finishProcessing reads back exactly
            // that many; a failed write is ignored and not counted.
            _sessionData.outStream[ i ].writeObject( sd );
            _sessionData.outSMARTSData[ i ] += 1;
         }
         catch( IOException e ) {
         }
         return;
      }
   }

   /**
    * Appends one layout subdirectory to outputDir and returns the result; only a separator follows
    * the subdirectory, so outputDir must already end with one. The layout keyword is matched
    * without regard to case.
    */
   public String modifiedDirectory( String outputDir, String dirLayout, long timeInMsec )
   {
      String calString;
      String relativeDir = null;
      String layoutKeyWord = dirLayout.toUpperCase();

      // Construct the new output directory.

      // "BYDATE" construction.
      if( layoutKeyWord.equals( "BYDATE" ) ) {
         // BYDATE uses the GMT calendar date of the given time: the four-digit year, then either
         // the three-digit day of year (day 45 gives 045) or a two-digit month and two-digit day.
         Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
         calendar.setTime( new Date( timeInMsec ) );

         calString = Misc.itoa( calendar.get( Calendar.YEAR ), 4 );
         if( _julianDay ) {
            calString += Misc.itoa( calendar.get( Calendar.DAY_OF_YEAR ), 3 );
         }
         else {
            calString += Misc.itoa( calendar.get( Calendar.MONTH ) + 1, 2 );
            calString += Misc.itoa( calendar.get( Calendar.DATE ), 2 );
         }
         relativeDir = calString + Misc.FILESEP;
         outputDir += relativeDir;
      }
      else if( layoutKeyWord.equals( "STATION" ) ) {
         relativeDir = _smartsID + Misc.FILESEP;
         outputDir += relativeDir;
      }
      else if( layoutKeyWord.equals( "NETWORK" ) ) {
         relativeDir = _networkID + Misc.FILESEP;
         outputDir += relativeDir;
      }

      return outputDir;
   }

   /**
    * Builds the file name as a GMT timestamp (year, day or month and day, then hour, minute and
    * second), followed by ".uniqId", ".smartsId" and the extension. Spaces become underscores, so
    * a uniqId "U 1" yields "...U_1.KMI.txt".
    */
   protected String makeFileName( int nowSeconds, byte[] smartsId, String uniqId )
   {
      Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );

      // Multiplying by 1000L makes the product a long; the int seconds value times 1000 would
      // overflow int.
      calendar.setTime( new Date( nowSeconds * 1000L ) );

      String fileName = Misc.itoa( calendar.get( Calendar.YEAR ), 4 );
      if( _julianDay ) {
         fileName += Misc.itoa( calendar.get( Calendar.DAY_OF_YEAR ), 3 );
      }
      else {
         fileName += Misc.itoa( calendar.get( Calendar.MONTH ) + 1, 2 );
         fileName += Misc.itoa( calendar.get( Calendar.DATE ), 2 );
      }

      fileName += Misc.itoa( calendar.get( Calendar.HOUR_OF_DAY ), 2 );
      fileName += Misc.itoa( calendar.get( Calendar.MINUTE ), 2 );
      fileName += Misc.itoa( calendar.get( Calendar.SECOND ), 2 );

      fileName += "." + uniqId;

      fileName += "." + new String( smartsId ) + "." + _extension;

      fileName = strReplace( fileName, " ", "_" );

      return fileName;
   }

   /**
    * Replaces every occurrence by searching again from the start after each replacement. pattern
    * must be non-empty and replace must not contain pattern, or the loop never ends.
    */
   String strReplace( String str, String pattern, String replace )
   {
      int s = 0;
      int strLength = pattern.length();

      while( s >= 0 ) {
         s = str.indexOf( pattern );
         if( s >= 0 ) {
            str = str.substring( 0, s ) + replace + str.substring( s + strLength );
         }
      }

      return str;
   }

   /**
    * Reloads only the output location, layout, extension and day format; the IDs, units and filter
    * coefficients keep the values set in onInit.
    */
   protected void rereadDynamicParameters()
   {
      _outputDir =
         FileUtil.fixPath( getConfig().getValue(
                              "OutputDir",
                              Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP ) );
      _dirLayout = getConfig().getValue( "DirLayout", "FLAT" );
      _extension = getConfig().getValue( "FileExtension", "txt" );
      _julianDay = getConfig().getBoolean( "Julian", false );

   }

   /**
    * Turns a closed session into the summary file. It sorts the slots, reopens each temp file to
    * read its first packet for metadata, and names the file after the first slot with data. It
    * then writes the header and one calibrated line per channel to a working file, publishes the
    * peaks, renames the file and broadcasts its path, and finally deletes the session's temp
    * files.
    */
   protected void finishProcessing( SessionData sd )
   {
      int i;
      boolean sorted = false;
      int nFilled = 0;

      double[] windowArray = null;
      double cal = 0;
      String unsortedOFName;
      String ofName = null;
      BufferedWriter output = null;
      String[] uniqId = new String[ _nChannels ];
      // Reallocated for each session, so the channel IDs always come from the current session's
      // packets.
      _channelID = new String[ _nChannels ];
      Parameters params = RuntimeParams.getParams();
      FileInputStream savedInFile;
      ObjectInputStream savedInStream;
      FileOutputStream savedOutFile;
      ObjectOutputStream savedOutStream;
      String savedTmpName;
      int savedN;
      String savedDig;
      int savedCh;

      // Sort the channels by digitizer and channel number.  Because the
      // arrival order depends upon which digitizers are awake as well as
      // networking & broadcasting issues, the incoming data can't
      // be trusted to have the streams in the same order
      // each time.  So we impose an order.

      sd.channelDataIsThere = new boolean[ _nChannels ];

      double[] sensitivity = new double[ _nChannels ];
      double[] fullScale = new double[ _nChannels ];
      double[] fullScaleADCCounts = new double[ _nChannels ];
      SMARTSData sampleSD = null;
      _sps = new int[ _nChannels ];

      boolean status = false;

      boolean completelySorted = !_sortRequired;

      // Simple exchange sort: swap the first out-of-order pair and rescan.
      while( !completelySorted ) {
         completelySorted = true;
         for( i = 0; i < (_nChannels - 1); i = i + 1 ) {
            // Pairs with an unclaimed slot are skipped. Slots are ordered by digitizer name, then
            // channel number, and each swap moves every per-slot field together so each temp file
            // stays with its channel. Example: (B,1),(A,2) swaps to (A,2),(B,1), and the scan
            // restarts from the first slot.
            if( (_digitizerNames[ i ] == null) || (_digitizerNames[ i + 1 ] == null) ) continue;
            sorted = true;
            if( _digitizerNames[ i ].compareTo( _digitizerNames[ i + 1 ] ) > 0 ) {
               sorted = false;
            }
            if( _digitizerNames[ i ].equals( _digitizerNames[ i + 1 ] ) &&
                (_channelNumbers[ i ] > _channelNumbers[ i + 1 ]) ) {
               sorted = false;
            }

            if( sorted ) continue;

            savedTmpName = sd.tempFileName[ i + 1 ];
            savedOutFile = sd.outFile[ i + 1 ];
            savedOutStream = sd.outStream[ i + 1 ];
            savedInFile = sd.inFile[ i + 1 ];
            savedInStream = sd.inStream[ i + 1 ];
            savedN = sd.outSMARTSData[ i + 1 ];
            savedDig = _digitizerNames[ i + 1 ];
            savedCh = _channelNumbers[ i + 1 ];

            sd.tempFileName[ i + 1 ] = sd.tempFileName[ i ];
            sd.outFile[ i + 1 ] = sd.outFile[ i ];
            sd.outStream[ i + 1 ] = sd.outStream[ i ];
            sd.inFile[ i + 1 ] = sd.inFile[ i ];
            sd.inStream[ i + 1 ] = sd.inStream[ i ];
            sd.outSMARTSData[ i + 1 ] = sd.outSMARTSData[ i ];
            _digitizerNames[ i + 1 ] = _digitizerNames[ i ];
            _channelNumbers[ i + 1 ] = _channelNumbers[ i ];

            sd.tempFileName[ i ] = savedTmpName;
            sd.outFile[ i ] = savedOutFile;
            sd.outStream[ i ] = savedOutStream;
            sd.inFile[ i ] = savedInFile;
            sd.inStream[ i ] = savedInStream;
            sd.outSMARTSData[ i ] = savedN;
            _digitizerNames[ i ] = savedDig;
            _channelNumbers[ i ] = savedCh;

            completelySorted = false;
            break;
         }

         // Cleared once the scan finds no out-of-order pair, so later sessions do not sort again.
         _sortRequired = false;
      }

      // For each slot that received data, the writer is closed and the file reopened for reading,
      // and only its first packet is read, for uniqId, channel ID and SPS. A failure to reopen
      // stops the loop with status false and no summary is written.
      for( i = 0; i < _nChannels; i = i + 1 ) {
         sd.channelDataIsThere[ i ] = false;
         if( sd.outStream[ i ] == null ) continue;

         try {
            sd.outStream[ i ].flush();
            sd.outFile[ i ].close();
            sd.outStream[ i ] = null;
            sd.outFile[ i ] = null;

            sd.inFile[ i ] =
               new FileInputStream( sd.tempFileName[ i ] );
            sd.inStream[ i ] =
               new ObjectInputStream(
                  new BufferedInputStream( sd.inFile[ i ] ) );
         }
         catch( IOException e ) {
            status = false;
            break;
         }

         for( int j = 0; j < sd.outSMARTSData[ i ]; j = j + 1 ) {
            status = true;
            try {
               sampleSD = (SMARTSData)sd.inStream[ i ].readObject();
            }
            catch( ClassNotFoundException | IOException e ) {
               status = false;
               break;
            }
            sd.channelDataIsThere[ i ] = true;
            if( j == 0 ) {
               uniqId[ i ] = sampleSD.getUniqId();
               _channelID[ i ] = SMARTSUtil.GetChID( sampleSD.getDigitizerId(),
                                                     sampleSD.getChNumber(), i );
               _sps[ i ] = sampleSD.getSPS();
               // The reader is left just after the first packet; the write loop below closes it
               // and reopens the file from the start.
               break;
            }
         }
      }

      // status reflects the last slot read above; when false, only the cleanup at the end runs.
      if( status ) {
         for( i = 0; i < _nChannels; i = i + 1 ) {
            if( sd.channelDataIsThere[ i ] ) {
               // The file name uses the session's earliest start time, truncated to whole seconds,
               // and the uniqId of the first slot in sorted order that has data.
               ofName = makeFileName( (int)(sd.earliestTime / 1000),
                                      _smartsID.getBytes(), uniqId[ i ] );
               break;
            }
         }

         try {

            String newOutputDir = modifiedDirectory( _outputDir, _dirLayout, sd.earliestTime );

            // Determine if the parent directory exists.
            File file = new File( newOutputDir );
            // The mkdirs result is not checked; if the directory is still missing, opening the
            // writer throws and the catch below logs it.
            if( !file.isDirectory() ) file.mkdirs();

            if( ofName != null ) {
               // The text is written under a fixed working name in the target directory and gets
               // its final name only by the rename after it is complete.
               unsortedOFName =
                  newOutputDir +
                  this.getName() + "_sum_" +
                  "working.tmp";
               output =
                  new BufferedWriter( new FileWriter( unsortedOFName ) );
            }
            else {
               UserMsg.debug( getName() + ": Null OFNAME" );
               return;
            }

            // Write the new output file
            summaryHeader( sd, output );

            // Peaks start from zero for each summary, so the published values cover this session
            // only.
            _pga = 0;
            _pgv = 0;
            _pgd = 0;
            for( i = 0; i < _nChannels; i = i + 1 ) {
               // Runtime key "<digitizer>.ch<n>.SOH" marks a state-of-health channel; those
               // channels, and slots with no data, get no line.
               String soh = ParamsList.tokenize(
                               ParamsList.tokenize( "$sta$.ch$ch$.SOH", "sta", _digitizerNames[ i ] ),
                               "ch", _channelNumbers[ i ]+"" );
               boolean isSOH = RuntimeParams.getParams().getBoolean( soh, false );
               if( !sd.channelDataIsThere[ i ] || isSOH ) continue;

               // Defaults until the first packet's overrides are read: cal is full-scale volts per
               // count. Example: 4194304 counts × 2.5/8388608 = 1.25 V, and 1.25 V ÷ 1.25
               // sensitivity = 1 g.
               fullScaleADCCounts[ i ] = 8388608.0;
               sensitivity[ i ] = 1.25;
               fullScale[ i ] = 2.5;
               cal = fullScale[ i ] / fullScaleADCCounts[ i ];

               nFilled = 0;

               try {
                  // Closing the reader left by the first pass and reopening the file restarts the
                  // read at the first packet.
                  if( sd.inFile[ i ] != null ) sd.inFile[ i ].close();
                  sd.inFile[ i ] =
                     new FileInputStream( sd.tempFileName[ i ] );
                  sd.inStream[ i ] =
                     new ObjectInputStream( new BufferedInputStream( sd.inFile[ i ] ) );
                  nFilled = 0;
               }
               catch( IOException e ) {
                  status = false;
                  break;
               }

               int[] samples = null;
               for( int j = 0; j < sd.outSMARTSData[ i ]; j = j + 1 ) {
                  status = true;
                  try {
                     sampleSD = (SMARTSData)sd.inStream[ i ].readObject();

                     // Reading back a lot of data can take a while, so
                     // yield occasionally to give other threads a chance to run.
                     conditionalSleep();
                  }
                  catch( ClassNotFoundException | IOException e ) {
                     status = false;
                     break;
                  }

                  if( j == 0 ) {
                     if( !isSOH) {
                        // Per-unit overrides are runtime parameters keyed by uniqId, with the same
                        // defaults as above.
                        fullScaleADCCounts[ i ] = params.getDouble( (uniqId[ i ] + ".FullScaleADCCounts"), 8388608.0 );
                        sensitivity[ i ] = params.getDouble( (uniqId[ i ] + ".Sensitivity"), 1.25 );
                        fullScale[ i ] = params.getDouble( (uniqId[ i ] + ".FullScale"), 2.5 );
                        cal = fullScale[ i ] / fullScaleADCCounts[ i ];
                     } else {
                        fullScaleADCCounts[ i ] = 1;
                        sensitivity[ i ] = 1;
                        fullScale[ i ] = 1;
                        cal = 1;
                     }
                     // Sized as SPS times packet count, so each packet must carry no more than SPS
                     // samples or the index runs past the end.
                     windowArray =
                        new double[ sampleSD.getSPS() * sd.outSMARTSData[ i ] ];
                     nFilled = 0;
                  }

                  samples = sampleSD.getSamples();

                  // Example for the same 1 g sample: g keeps 1.0, cm gives 980.665 and gal gives
                  // 981.0; Volts gives 1.25, and bits leaves the raw count.
                  double calUnits = 1;
                  switch( _unitType ) {
                     case UNITS_BITS:
                        calUnits = 1;
                        break;
                     case UNITS_VOLTS:
                        calUnits = cal;
                        break;
                     case UNITS_G:
                        calUnits = cal / sensitivity[ i ];
                        break;
                     case UNITS_CM:
                        calUnits = ( cal / sensitivity[ i ] ) * 980.665;
                        break;
                     case UNITS_GAL:
                        calUnits = ( cal / sensitivity[ i ] ) * 981.0;
                        break;
                     default:
                        break;
                  }
                  
                  for( int k = 0; k < sampleSD.getNSamples(); k = k + 1 ) {
                     windowArray[ nFilled++ ] = samples[ k ] * calUnits;
                  }
               }

               // A read failure skips this channel's line; the loop goes on to the next channel.
               if( status ) {
                  doDataSetProcessing( output, new DataSet( windowArray ),
                                       uniqId[ i ], _channelID[ i ], _sps[ i ], sensitivity[ i ] );
               }
            }

            output.close();

            // PGA is formatted with the unit precision and PGV and PGD with one decimal, then
            // stored as "<module>.PGA", ".PGV" and ".PGD" runtime parameters.
            DecimalFormat dformatter = new DecimalFormat();
            dformatter.setMinimumFractionDigits( _unitPrecision );
            dformatter.setMaximumFractionDigits( _unitPrecision );
            DecimalFormat dformatterPGV = new DecimalFormat();
            dformatterPGV.setMinimumFractionDigits( 1 );
            dformatterPGV.setMaximumFractionDigits( 1 );
            String modname = this.getName();
            RuntimeParams.getParams().setValue( modname  + ".PGA", dformatter.format( _pga ) );
            if( _enablePGV ) {
               RuntimeParams.getParams().setValue( modname  + ".PGV", dformatterPGV.format( _pgv ) );
            }
            if( _enablePGD ) {
               RuntimeParams.getParams().setValue( modname  + ".PGD", dformatterPGV.format( _pgd ) );
            }

            // Now that the file is complete, rename it to its real name.
            (new File( unsortedOFName )).renameTo( (new File( newOutputDir + ofName )) );
            if( isDebugMask( 1 ) ) {
               UserMsg.debug( getName() + ": Created " + newOutputDir + ofName );
            }

            // The broadcast gives the new file's full path in argc/argv-style parameters, with
            // "summary" as the third argument.
            Parameters param = new Parameters();
            param.setValue( "Argc", "3" );
            param.setValue( "Argv0", "NewFile" );
            param.setValue( "Argv1", newOutputDir + ofName );
            param.setValue( "Argv2", "summary" );
            broadcast( param );
         }
         catch( IOException e ) {
            // On a write error the working file is closed but not renamed, and nothing is
            // published or broadcast.
            UserMsg.error( getName() + ": Problems writing summary file: " + e.toString() );
            if( output != null ) {
               try {
                  output.close();
               }
               catch( IOException e2 ) {
               }
            }
         }
      }

      // Every slot's streams are closed, its count reset and its temp file deleted, whether or not
      // a summary was written.
      for( i = 0; i < _nChannels; i = i + 1 ) {
         try {
            if( sd.outStream[ i ] != null ) {
               sd.outStream[ i ].flush();
               sd.outFile[ i ].close();
               sd.outStream[ i ] = null;
               sd.outFile[ i ] = null;
            }
            if( sd.inStream[ i ] != null ) {
               sd.inFile[ i ].close();
               sd.inStream[ i ] = null;
               sd.inFile[ i ] = null;
            }
            sd.outSMARTSData[ i ] = 0;
            (new File( sd.tempFileName[ i ] )).delete();
         }
         catch( IOException e ) {
         }
      }

      // Clearing the trigger info keeps an earlier trigger out of the next session's header.
      sd.trigInfo = null;
   }

   /**
     * Sleeps for 100 msec, at most once per second.
     */
   protected void conditionalSleep()
   {
      // Called once per packet read back. A 100 ms pause is taken only when more than a second has
      // passed since the last one, so a long read pauses roughly once per second.
      long nowMsec = System.currentTimeMillis();
      if( (nowMsec - _lastSleepTime) > 1000 ) {
         _lastSleepTime = nowMsec;
         Misc.sleep( 100 );
      }
   }

   /**
    * Writes the unit ID, start time, optional trigger details, runtime and column headings; write
    * errors are ignored.
    */
   protected void summaryHeader( SessionData sd, BufferedWriter output )
   {
      try {
         output.write( "UnitID: " + _smartsID + Misc.EOL );
         output.write( "Start Time: " +
                       new GMTCalendar( sd.earliestTime ).toString() +
                       Misc.EOL );

         if( sd.trigInfo != null ) {
            // "Current.Recorder" names the prefix for "<prefix>.TriggerTime"; if the key is
            // missing the time defaults to 0 ms.
            String s = sd.trigInfo.getValue( "Current.Recorder", "" );
            long trigTimeMsec = sd.trigInfo.getLong( s + ".TriggerTime", 0L );
            output.write( "Trigger Time: " +
                          new GMTCalendar( trigTimeMsec ).toString() +
                          Misc.EOL );

            s = sd.trigInfo.getValue( "Current.Voter", "" );
            if( s.length() != 0 ) {
               String contribs =
                  sd.trigInfo.getValue( s + ".Contributors", "" );
               int voterCount = 0;

               String voterId = "";
               // Contributors are "~"-separated. Example: "A~B~C" gives "3 Channel(s) Triggered: A
               // B C".
               StringTokenizer stok = new StringTokenizer( contribs, "~" );
               String token;
               while( stok.hasMoreTokens() ) {
                  if( voterCount > 0 ) voterId += " ";
                  token = stok.nextToken();
                  voterId = voterId + token;
                  ++voterCount;
               }
               output.write( "" + voterCount + " Channel(s) Triggered: " +
                             voterId + Misc.EOL );
            }
         }

         // Example: earliest 0 ms and latest 59000 ms give (59000 + 1500) / 1000 = 60 seconds. The
         // value is also published as "<module>.Duration".
         long runSeconds = (sd.latestTime - sd.earliestTime + 1500) / 1000;
         RuntimeParams.getParams().setValue( getName() + ".Duration", runSeconds + "" );
         output.write( "Runtime: " + runSeconds +
                       " seconds" + Misc.EOL );

         output.write( "Digitizer/Ch    ChannelID   SPS   Min         Max" );
         // These headings match the columns doDataSetProcessing adds: PGA and PGV appear only when
         // PGV is on, PGD only when PGD is on.
         if( _enablePGV ) output.write( "         PGA         PGV" );
         if( _enablePGD ) output.write( "         PGD" );
         output.write( Misc.EOL );
      }
      catch( IOException e ) {
      }
   }

   /**
    * Writes one fixed-column line for a channel: the ID from column 0, channel ID at 16, SPS at
    * 28, min at 34 and max at 46, then PGA at 58, PGV at 70 and PGD at 82 when enabled. Each
    * column is padded with spaces up to its start.
    */
   protected void doDataSetProcessing( BufferedWriter output, DataSet data,
                                       String digId, String chId, int sps, double sensitivity )
   {
      String line;
      boolean isSOH = RuntimeParams.getParams().getBoolean( digId + ".SOH", false );
      // The mean is removed first, so min, max and peaks measure deviation from the channel's
      // average.
      if( !isSOH ) { data.removeMean(); }

      // Write line data;
      line = "" + digId;
      while( line.length() < 16 ) line = line + " ";
      line = line + chId;
      while( line.length() < 28 ) line = line + " ";
      line = line + sps;
      while( line.length() < 34 ) line = line + " ";
      if( !isSOH ) {
         DecimalFormat dformatter = new DecimalFormat();
         dformatter.setMinimumFractionDigits( _unitPrecision );
         dformatter.setMaximumFractionDigits( _unitPrecision );
         line = line + dformatter.format( data.minPeak() );
         while( line.length() < 46 ) line = line + " ";
         line = line + dformatter.format( data.maxPeak() );
      } else {
         line = line + (int)Math.round( data.minPeak() );
         while( line.length() < 46 ) line = line + " ";
         line = line + (int)Math.round( data.maxPeak() );
      }
      double absPeak = data.absPeak();
      if( absPeak > _pga ) _pga = absPeak;
      if( !isSOH && _enablePGV ) {
         DecimalFormat dformatter = new DecimalFormat();
         dformatter.setMinimumFractionDigits( _unitPrecision );
         dformatter.setMaximumFractionDigits( _unitPrecision );
         DecimalFormat dformatterPGV = new DecimalFormat();
         dformatterPGV.setMinimumFractionDigits( 1 );
         dformatterPGV.setMaximumFractionDigits( 1 );

         double val;
         // Each integration stage has its own filter with the same coefficients; 1000 zero inputs
         // settle its state before real data is fed in.
         IIRFilterImpl1 pgvFilt = new IIRFilterImpl1( 100 );
         pgvFilt.setCoefficients( _NumeratorCoefficients, _DenominatorCoefficients, _gain, 0, 1 );

         IIRFilterImpl1 pgdFilt = new IIRFilterImpl1( 100 );
         pgdFilt.setCoefficients( _NumeratorCoefficients, _DenominatorCoefficients, _gain, 0, 1 );


         // Prime both filters with zeros.
         for( int a = 0; a < 1000; a++ ) {
            pgvFilt.filter( 0 );
            pgdFilt.filter( 0 );
         }

         // Integrate acceleration and filter it to get velocity.
         int npts =  data.points();
         double [] pgvvals = new double[ npts ];
         double acumulator = 0.0d;
         int valuein;
         double dt = 1.0d / ( double )sps;
         // Samples are scaled by 1000 before the running sum is rounded to an integer filter
         // input, then scaled back. Example: 1 cm/s² at 100 SPS adds 1 × 1000 × 0.01 = 10 per
         // sample, so after 100 samples the sum is 1000, about 1 cm/s before filtering.
         double sc = 1 * 1000;
         for( int i = 0; i < npts; i++ ) {
            val = data.valueAt( i );

            val = val * sc;
            acumulator += val * dt;

            // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
            if( acumulator < 0.0d ) {
               valuein = (int)( acumulator - 0.5 );
            } else {
               valuein = (int)( acumulator + 0.5 );
            }

            pgvFilt.filter( valuein );
            val = pgvFilt.filtered();
            val = val / sc;
            pgvvals[ i ] = val;
         }

         // Integrate velocity and filter it to get displacement.
         DataSet pgvData = new DataSet( pgvvals );

         double [] pgdvals = new double[ npts ];
         // The running sum restarts from zero, and the second stage integrates the filtered
         // velocity.
         acumulator = 0.0d;
         for( int i = 0; i < npts; i++ ) {
            val = pgvData.valueAt( i );

            val = val * sc;
            acumulator += val * dt;

            if( acumulator < 0.0d ) {
              valuein = (int)( acumulator -0.5 );
            } else {
              valuein = (int)( acumulator +0.5 );
            }

            pgdFilt.filter( valuein );
            val = pgdFilt.filtered();
            val = val / sc;
            pgdvals[ i ] = val;
         }

         // PGA, then PGV
         DataSet pgdData = new DataSet( pgdvals );
         while( line.length() < 58 ) line = line + " ";
         // PGA here is the absolute peak of the mean-removed acceleration.
         line = line + dformatter.format( data.absPeak() );

         double pgvPeak = pgvData.absPeak();
         if( pgvPeak > _pgv ) _pgv = pgvPeak;
         if( _enablePGV ) {
            while( line.length() < 70 ) line = line + " ";
            line = line + dformatterPGV.format( pgvData.absPeak() );
         }

         //now PGD
         double pgdPeak = pgdData.absPeak();
         if( pgdPeak > _pgd ) _pgd = pgdPeak;
         if( _enablePGD ) {
            while( line.length() < 82 ) line = line + " ";
            line = line + dformatterPGV.format( pgdData.absPeak() );
         }
      }


      // Write errors are ignored, so a failed line leaves a gap in the file and is not reported.
      try {
         output.write( line + Misc.EOL );
      }
      catch( IOException e ) {
      }
   }

   /**
     * Temp files and stream state of each channel for one session.
     */
   private class SessionData
   {
      /**
       * Start times of the earliest and latest packets in the session, in milliseconds.
       */
      public long earliestTime;
      public long latestTime;
      public String[] tempFileName;
      /**
       * Packets written per slot; finishProcessing reads back exactly this many.
       */
      public int[] outSMARTSData;
      public FileInputStream[] inFile;
      public ObjectInputStream[] inStream;
      public FileOutputStream[] outFile;
      public ObjectOutputStream[] outStream;
      /**
       * Per-slot flag set by finishProcessing when at least one packet was read back.
       */
      public boolean[] channelDataIsThere;
      public Parameters trigInfo;

      public void init()
      {
         // The extreme starting values let the first packet set both bounds.
         earliestTime = Long.MAX_VALUE;
         latestTime = Long.MIN_VALUE;

         tempFileName = new String [ _nChannels ];
         outSMARTSData = new int [ _nChannels ];
         inFile = new FileInputStream [ _nChannels ];
         inStream = new ObjectInputStream [ _nChannels ];
         outFile = new FileOutputStream [ _nChannels ];
         outStream = new ObjectOutputStream [ _nChannels ];

         for( int i = 0; i < _nChannels; i = i + 1 ) {
            this.outSMARTSData[ i ] = 0;
            this.inFile[ i ] = null;
            this.inStream[ i ] = null;
            this.outFile[ i ] = null;
            this.outStream[ i ] = null;
            // The name is built from the temp dir, module name, current milliseconds and slot
            // index, ending in .sumtmp. The index keeps names distinct within one call, and the
            // suffix is what onInit's cleanup looks for.
            this.tempFileName[ i ] = FileUtil.getKMITempDir();
            if( !this.tempFileName[ i ].endsWith( File.separator ) ) {
               this.tempFileName[ i ] += File.separator;
            }
            this.tempFileName[ i ] += getName() + "_" + System.currentTimeMillis() +
                                      "_C" + i + ".sumtmp";
         }
      }
   }

   /**
    * Category name reported for this module.
    */
   public String getCategory()
   {
      return "Statistics";
   }
}
