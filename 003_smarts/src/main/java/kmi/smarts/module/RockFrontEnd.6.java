package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import kmi.rock.RockDPktType_Msg;
import kmi.rock.RockDSPPacket;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.LocalCalendar;
import kmi.tools.LogFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase
{
// Data members.

    private PSOCLoadWorker _psocLoadWorker = null;
    private boolean _gradingActive = false;
    private boolean _skipCalReport = false;
    private boolean _forceCalToFile = false;
    private boolean _waitFERResponse = false;

// Methods.

// FrontEndBase.processStatusPacket
protected void processStatusPacket(RockDSPPacket nextPacket)
//
//      Parses a comma separated "name=value" status message, builds a
// console report for fecreport, dacreport and avxreport data types,
// optionally writes the calibration values to calibration_history.txt
// and appends the report to /tmp/calibration.txt.
//
//      Example input:
// datatype=fecreport,numrpt=16,clean=0,psflags=88,...,reportindex=10,
// pots=100 100 100 100 100 100,spanadj=1.8885,zerolimit=39341
    {
        RockDPktType_Msg aMsgPkt = new RockDPktType_Msg(nextPacket);

        String[] pszOrdinalADCName =
        {
            "2.5V w/ IPB",
            "5V w/ IPB",
            "20V w/ IPB",
            "2.5V w/o IPB",
            "5V w/o IPB",
            "20V w/o IPB",
            "Cal DAC",
            "SOH ADC"
        };


        // BEG MAGIC VALUES
        int[] intNominalPots =
        {
            124,
            126,
            129,
            124,
            126,
            129,
        };

        double[] doubNominalSpanAdj =
        {
            0.175964505,
            0.175964505,
            0.175964505,
            0.171543586,
            0.171543586,
            0.171543586,
        };

        double[] doubSOHADC_CountLimitOffset = // In Counts +/-
        {
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819,
            819
        };

        // END MAGIC VALUES

        try
        {
            StringTokenizer st = new StringTokenizer( aMsgPkt.getMessage(), "," );

            String datatype = "unknown";
            int nextPacketIndex = -1;
            String cleanState = null;
            String pots = "ALL BAD";
            String spanadj = "ALL BAD";
            String statusMsg = "";
            String dacOffsetCount = null;
            String[] szDACOffsets = null;
            String[] szDACSpanAdjs = null;

            LogFile calFile = null;

            while ( st.hasMoreTokens() )
            {
                String theToken = st.nextToken(); // datatype=fecreport,numrpt=16,clean=0,...
                StringTokenizer varValTokens = new StringTokenizer( theToken, "=" );
                // Skips tokens with no value, such as "name=" or a bare word.
                if ( varValTokens.countTokens() != 2 )
                    continue;
                String varName = varValTokens.nextToken();
                String varValue = varValTokens.nextToken();

                // The datatype must come first. Until it is seen, datatype stays "unknown" and
                // every field is reported as UNKNOWN.
                if ( varName.equalsIgnoreCase( "datatype" ) )
                    datatype = varValue;
                else if ( datatype.equalsIgnoreCase( "fecreport" ) || datatype.equalsIgnoreCase( "dacreport" ) || datatype.equalsIgnoreCase( "avxreport" ) )
                {
                    if ( varName.equalsIgnoreCase( "clean" ) )
                    {
                        if ( varValue.equals( "1" ) )
                            cleanState = "COMPLETE";
                        else
                            cleanState = "*** INCOMPLETE ***";
                    }
                    else if ( varName.equalsIgnoreCase( "psflags" ) )
                    {
                        if ( varValue.equalsIgnoreCase( "ff" ) )
                        {
                            pots = "OK";
                            spanadj = "OK";
                        }
                        else if ( varValue.equalsIgnoreCase( "00" ) )
                        {
                            pots = "ALL BAD";
                            spanadj = "ALL BAD";
                        }
                        else
                        {
                            int bitmask = Misc.htoi( varValue );
                            pots = "FAILED";
                            spanadj = "FAILED";
                            int ci;

                            // Low nibble flags the pots, high nibble the span, one bit per chip.
                            for ( ci = 0 ; ci < 4 ; ci++ )
                            {
                                // With a bitmask of 0x88, only bits 3 and 7 are set, so both lists
                                // read "FAILED 1 2 3".
                                if ( ( bitmask & ( 0x00000010 << ci ) ) == 0 )
                                    spanadj += " " + ( ci + 1 );
                                if ( ( bitmask & ( 0x00000001 << ci ) ) == 0 )
                                    pots += " " + ( ci + 1 );
                            }
                            if ( ( bitmask & 0x000000F0 ) == 0x000000F0 )
                                spanadj = "OK";
                            if ( ( bitmask & 0x0000000F ) == 0x0000000F )
                                pots = "OK";
                        }
                        // The summary line is built when psflags arrives. It uses the current
                        // reportindex and clean values, so both must come before psflags in the
                        // message.
                        statusMsg = accumConsoleMsgs( statusMsg, ordinalName( pszOrdinalADCName, nextPacketIndex ) + " Cal for BF" + nextPacket.getBFBoard() + ": " + cleanState + ", Pots: " + pots + ", Span: " + spanadj );

                        String rowVal = "Value";
                        rowVal = padTo( rowVal, 16 );
                        // EXAMPLE: Value        Ch 1         Ch 2          Ch 3          Ch 4
                        int cc;
                        for ( cc = 0 ; cc < 4 ; cc++ )
                        {
                            rowVal += "Ch ";
                            // The first column is 16 wide and each later column 13 wide. Channel
                            // numbers run four per board, so BF2 gives Ch 9 to Ch 12.
                            rowVal = padTo( rowVal + ( nextPacket.getBFBoard() * 4 + ( cc + 1 ) ), 16 + 13 * ( cc + 1 ) );
                        }
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                    }
                    else if ( varName.equalsIgnoreCase( "reportindex" ) )
                    {
                        // A new reportindex resets the clean, pots and span states. A clean field
                        // only counts if it follows the reportindex.
                        nextPacketIndex = Misc.atoi( varValue );
                        cleanState = "*** INCOMPLETE ***";
                        pots = "ALL BAD";
                        spanadj = "ALL BAD";
                    }
                    else if ( varName.equalsIgnoreCase( "cal" ) )
                    {
                        // The history file is opened only at the cal field. Fields before it are
                        // not written to the file, and fields after it are.
                        if ( ( Misc.atoi( varValue ) == 1 || _forceCalToFile ) && !_skipCalReport )
                        {
                            calFile = new LogFile( "calibration_history.txt" );

                            calFile.setMaxSize( 100*1024, 20 );

                            writeToCalFile( calFile, "===========================================================" );
                            writeToCalFile( calFile, new LocalCalendar().toString() + " (GMT)");

                            writeToCalFile( calFile, "For BF"+nextPacket.getBFBoard() );
                            writeToCalFile( calFile, "===========================================================" );
                            writeToCalFile( calFile, "ReportIndex=" + nextPacketIndex );
                        }
                    }
                    else if ( varName.equalsIgnoreCase( "calpsocdacoffset" ) )
                    {
                        dacOffsetCount = varValue;
                    }
                    else if ( varName.equalsIgnoreCase( "calpsocdacspanadj" ) )
                    {
                        // Relies on calpsocdacoffset arriving earlier in the same message.
                        // Otherwise the offset column holds null.
                        statusMsg = accumConsoleMsgs( statusMsg, ordinalName( pszOrdinalADCName, nextPacketIndex ) + " Cal for BF" + nextPacket.getBFBoard() + ": " + cleanState );
                        String rowVal = "Value";
                        rowVal = padTo( rowVal, 16 );
                        rowVal = padTo( rowVal + "Offset", 32 );
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal + "Span" );
                        rowVal = ordinalName( pszOrdinalADCName, nextPacketIndex );
                        rowVal = padTo( rowVal, 16 );

                        rowVal += dacOffsetCount;
                        // Flags an offset beyond 2% of 32767, which is more than about 655 counts
                        // either way.
                        if ( _gradingActive && Math.abs( ( Misc.atod( dacOffsetCount ) / 32767 ) ) > .02 )
                            rowVal += "*";
                        rowVal = padTo( rowVal, 32 );

                        rowVal += varValue;
                        // Flags a span whose shifted value leaves about -0.0935 to -0.0565.
                        if ( _gradingActive && Math.abs( ( ( Misc.atod( varValue ) + .074995 ) / .925005 ) ) > .02 )
                            rowVal += "*";
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                    }
                    else if ( varName.equalsIgnoreCase( "avoffset" ) )
                    {
                        StringTokenizer cc = new StringTokenizer( varValue, " " );
                        // One slot per offset token. Spans default to "0.0" until avspanadj
                        // overwrites them.
                        szDACOffsets = new String[cc.countTokens()];
                        szDACSpanAdjs = new String[cc.countTokens()];
                        int hh = 0;
                        while ( cc.hasMoreTokens() )
                        {
                            szDACOffsets[hh] = cc.nextToken();
                            szDACSpanAdjs[hh++] = "0.0";
                        }
                    }
                    else if ( varName.equalsIgnoreCase( "avspanadj" ) )
                    {
                        statusMsg = accumConsoleMsgs( statusMsg, ordinalName( pszOrdinalADCName, nextPacketIndex ) + " Cal for BF" + nextPacket.getBFBoard() + ": " + cleanState );
                        String rowVal = "Value";
                        rowVal = padTo( rowVal, 16 );
                        rowVal = padTo( rowVal + "Offset", 32 );
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal + "Span" );
                        StringTokenizer cc = new StringTokenizer( varValue, " " );
                        // An avspanadj with no avoffset before it prints only the header lines.
                        if ( szDACSpanAdjs == null || szDACOffsets == null )
                        {
                            szDACOffsets = new String[0];
                            szDACSpanAdjs = new String[0];
                        }
                        // Align the associated spans with the larger token list for raw presentation to screen.
                        int ch2 = szDACSpanAdjs.length - ( cc.countTokens() + 2 );
                        while ( cc.hasMoreTokens() )
                        {
                            String aSpan = cc.nextToken();
                            if ( ch2 >= 0 && ch2 < szDACSpanAdjs.length )
                                szDACSpanAdjs[ch2] = aSpan;
                            ch2++;
                        }

                        int ch;
                        for ( ch = 0 ; ch < szDACSpanAdjs.length ; ch++ )
                        {
                            rowVal = padTo( "SOH Ch" + ( ch + 1 ), 16 );
                            rowVal += szDACOffsets[ch];
                            // Only the first 13 channels have a limit of ±819 counts. Channels
                            // beyond that are never starred.
                            if ( _gradingActive && ch < doubSOHADC_CountLimitOffset.length && Math.abs( Misc.atod( szDACOffsets[ch] ) ) > doubSOHADC_CountLimitOffset[ch] )
                                rowVal += "*";
                            rowVal = padTo( rowVal, 32 );

                            rowVal += szDACSpanAdjs[ch];
                            if ( _gradingActive && Math.abs( Misc.atod( szDACSpanAdjs[ch] ) ) > .05 )
                                rowVal += "*";
                            statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                        }
                    }
                    else
                    {
                        String rowVal = varName;
                        rowVal = padTo( rowVal + ":", 16 );
                        StringTokenizer cc = new StringTokenizer( varValue, " " );
                        int ch = 0;
                        String[] szChNames = new String[4];
                        if ( varName.equalsIgnoreCase( "pots" ) )
                        {
                            // A longer pots report starts with the labels for the first three channels and the fourth.
                            if ( cc.countTokens() > 2 )
                            {
                                String aTokenVal = cc.nextToken();
                                String aTokenVal2 = cc.nextToken();
                                szChNames[0] = szChNames[1] = szChNames[2] = aTokenVal;
                                szChNames[3] = aTokenVal2;
                            }
                        }
                        while ( cc.hasMoreTokens() )
                        {
                            String aTokenVal = cc.nextToken();
                            if ( ch < szChNames.length && szChNames[ch] != null )
                            {
                                rowVal += szChNames[ch];
                                rowVal += " & ";
                            }
                            // Only report indexes 0 to 5 have nominal values. Cal DAC (6), SOH ADC
                            // (7) and reports with no reportindex (-1) are never graded here.
                            if ( _gradingActive && nextPacketIndex >= 0 && nextPacketIndex < intNominalPots.length && nextPacketIndex < doubNominalSpanAdj.length )
                            {
                                if ( varName.equalsIgnoreCase( "pots" ) )
                                    if ( Math.abs( Misc.htoi( aTokenVal ) - intNominalPots[nextPacketIndex] ) > 5 )
                                        aTokenVal += "*";
                                if ( varName.equalsIgnoreCase( "spanadj" ) )
                                    if ( Math.abs( ( Misc.atod( aTokenVal ) - doubNominalSpanAdj[nextPacketIndex] ) / ( 1 + doubNominalSpanAdj[nextPacketIndex] ) ) > .0025 )
                                        aTokenVal += "*";
                                if ( varName.equalsIgnoreCase( "zerolimit" ) )
                                    if ( Math.abs( Misc.atoi( aTokenVal ) - 39078 ) > 350 )
                                        aTokenVal += "*";
                            }
                            // padTo never truncates, so a long value, label or "*" shifts every
                            // later column right.
                            rowVal = padTo( rowVal + aTokenVal, 16 + 13 * ( ch + 1 ) );

                            ch++;
                        }
                        statusMsg = accumConsoleMsgs( statusMsg, rowVal );
                    }
                    // Every recognised field except datatype is copied to the history file, but
                    // only once cal has opened it.
                    writeToCalFile( calFile, varName + "=" + varValue );
                }
                else
                    statusMsg = accumConsoleMsgs( statusMsg, "BF" + nextPacket.getBFBoard() + "; UNKNOWN " + theToken );
            }

            displayToConsole( statusMsg );

            // Opens in append mode. A line is written even when the message produced no report.
            BufferedWriter fout = new BufferedWriter(
                new FileWriter( "/tmp/calibration.txt", true ) );

            if ( fout != null )
            {
                fout.write( statusMsg );
                fout.write( "\r\n" );
                fout.close();
                fout = null;
            }
            if ( calFile != null )
                calFile.close();
        }
        catch ( IOException x )
        {
        }

        // These flags are cleared after every status packet, even after an IOException. Grading
        // and forced saving therefore apply to one report only.
        _gradingActive = false;
        _forceCalToFile = false;

        _waitFERResponse = false;
    }

    protected void writeToCalFile( LogFile fl, String nextLine )
    {
        if ( fl != null )
            fl.appendPreFormatted( nextLine + "\r\n" );
    }

    protected String accumConsoleMsgs( String accumSoFar, String nextLine )
    {
        // Only lines after the first get a separator, so the result has no leading blank line.
        if ( accumSoFar.length() > 0 )
            accumSoFar += "\r\n";
        return accumSoFar + nextLine;
    }

    protected void displayToConsoleAndLog( String msg )
    {
        displayToConsole( msg );
        UserMsg.log( getName() + ": " + msg );
    }

    protected void displayToConsole( String msg )
    {
        if ( isDebugMask( 2 ) )
            UserMsg.debug( getName() + ": " + msg );

        // Broadcast as a two-argument CONSOLEMSG command to the other modules.
        Parameters mp = new Parameters();
        mp.setValue( "Argc", "2" );
        mp.setValue( "Argv0", "CONSOLEMSG" );
        mp.setValue( "Argv1", msg );
        SMARTSModule.broadcast( mp );
    }

    /** Maps a time source code to its index.
        @param orderFromLMain time source code
        @returns the index, or -1 for an unknown code.
    */
    protected int decodeTimeSource( int orderFromLMain )
    {
        int id = -1;
        // Maps 0 to 0, 1 to 4, 2 to 3 and 5 to 5. Codes 3, 4 and all others give -1.
        switch ( orderFromLMain )
        {
        case 0:
            id = 0;

            break;
        case 1:
            id = 4;

            break;
        case 2:
            id = 3;
            break;

        case 5:
            id = 5;
            break;

        default:
        }
        return id;
    }

    private String ordinalName( String[] names, int index )
    {
        if ( index >= 0 && index < names.length )
            return names[index];
        // An index before any reportindex shows as "UNKNOWN -1".
        return "UNKNOWN " + index;
    }

    private String padTo( String text, int width )
    {
        // Pads only and never truncates, so text longer than width is returned unchanged.
        StringBuffer padded = new StringBuffer( text );
        while ( padded.length() < width )
            padded.append( ' ' );
        return padded.toString();
    }

    protected boolean checkOnPSOCLoad( String fseoName, int tidOption )
    {
        File fileNew = new File( fseoName + ".new" );
        File fileCurrent = new File( fseoName + ".current" );
        // A load starts only when a .new file exists.
        if ( fileNew.exists() == false )
            return false;
        if ( fileCurrent.exists() )
        {
            try
            {
                // A .new file identical to .current is deleted and nothing is loaded.
                if ( FileUtil.binaryCompare( fseoName + ".new", fseoName + ".current" ) == 0 )
                {
                    fileNew.delete();
                    return false;
                }
            }
            catch ( IOException x )
            {
                // On a compare failure the .new file is kept and no load is started.
                UserMsg.error( getName() + ": Can't compare PSOC files: " + x.toString() );
                return false;
            }
        }
        // The clr command is issued before the worker thread starts.
        sendDSPCmd( "clr", -1 );
        _psocLoadWorker = new PSOCLoadWorker( this, fseoName, tidOption );
        _psocLoadWorker.setName( getName() );
        _psocLoadWorker.start();
        return true;
    }

    protected void digitizerTxLoop()
    throws Exception
    {
        for ( ;; )
        {
            // Polls once a second and returns normally on quit or a pending shutdown.
            if ( isQuit() || isShutdownPending() )
                break;

            Misc.sleep( 1000 );
        }
    }
}
