package kmi.smarts.smartsviewer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.seismic.COSMOSDataHolder;
import kmi.seismic.MSMDataHolder;
import kmi.seismic.MatLabDataHolder;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.seismic.SACChannelHolder;
import kmi.seismic.SEISANDataHolder;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FileUtil;
import kmi.tools.Language;

public class FileViewerFrame extends JFrame {
  JPanel parametersPane = new JPanel();
  KPrintPanel singleChanPane = new KPrintPanel();
  KPrintPanel multiChanPane = new KPrintPanel();

  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  Vector velocities = new Vector();
  Vector displacements = new Vector();
  Vector drifts = new Vector();
  /**
   * The superscript font is two points smaller than the title font.
   */
  Font titleFont = new Font( "Dialog", Font.BOLD,
      _fontSizes[0] ), superFont = new Font( "Dialog", Font.BOLD,
      _fontSizes[0] - 2 );
  boolean _isPrinting = false;
  int _multiChBitmap = -1;
  /**
   * These arrays are indexed by _units from 0 to 4. Entries repeat so that every index is valid
   * for each channel type.
   */
  String[] accelerationUnitChoices = { Language.translate( "Counts" ), Language.translate( "Volts" ),
      Language.translate( "g" ), Language.translate( "cm/s^2" ),
      Language.translate( "gal" ) };
  String[] velocityUnitChoices = { Language.translate( "Counts" ), Language.translate( "Volts" ),
      Language.translate( "cm/s" ), Language.translate( "cm/s" ), Language.translate( "cm/s" ) };
  String[] displacementUnitChoices = { Language.translate( "Counts" ), Language.translate( "Volts" ),
      Language.translate( "cm" ), Language.translate( "cm" ), Language.translate( "cm" ) };
  String[] driftUnitChoices = { Language.translate( "Counts" ), Language.translate( "Volts" ), Language
      .translate( "cm" ), Language.translate( "cm" ), Language.translate( "cm" ) };
  String[] _dfiles = null;
  String[] _tfiles = null;
  String[] supportedExtensions = { ".evt", ".trg", ".txt", ".asc", ".mat", ".v0" };
  String[] multiFileExtensions = { "MSEED", "SAC", ".v0" };
  int _fileTypeIndex = -1;
  ChannelStorage _channelStorage = null;
  KGraphicPanel[] _kPanels = null;
  ConfigFile _cfg = null;
  ConfigFile _msbCfg = null;
  int _autoScale = 1;
  int _meanRemoval = 1;
  int _columns = 1;
  int _units = 1;
  /**
   * This equals 2^23.
   */
  int _fullScaleADC = 8388608; // input count level
  double _fullScaleVolts = 2.5; // input voltage: +- 2.5V
  double _sensitivity = 1.25; // sensitivity of sensor
  boolean _grid = false;
  boolean _negDisplay = false;
  boolean _dacMode = false;
  boolean _multiCh = true;
  boolean _cursor = false;
  boolean _allChannelsAreTheSame = false;
  int _channelIndex = 0;
  Color _legendColor = Color.black;
  boolean openSuccess = false;
  private String _commonTimeString = null;

  void loadAndDisplayData() {
    openSuccess = false;
    _channelIndex = 0;
    multiChanPane.removeAll();
    singleChanPane.removeAll();
    // Both views are detached before reloading so that stale panels from the previous file are
    // never shown.
    parametersPane.remove( multiChanPane );
    parametersPane.remove( singleChanPane );
    velocities = new Vector();
    displacements = new Vector();
    drifts = new Vector();
    if ( _msbCfg != null ) {
      // Analyze Properties into appropriate vectors
      String velList = _msbCfg.getValue( "Velocity" );
      if ( velList != null ) {
        // The lists may separate channel IDs by spaces, commas or both.
        StringTokenizer t = new StringTokenizer( velList, " ," );
        while ( t.hasMoreTokens() ) {
          velocities.add( t.nextToken() );
        }
      }
      String disList = _msbCfg.getValue( "Displacement" );
      if ( disList != null ) {
        StringTokenizer t = new StringTokenizer( disList, " ," );
        while ( t.hasMoreTokens() ) {
          displacements.add( t.nextToken() );
        }
      }
      String driftList = _msbCfg.getValue( "Drift" );
      if ( driftList != null ) {
        StringTokenizer t = new StringTokenizer( driftList, " ," );
        while ( t.hasMoreTokens() ) {
          drifts.add( t.nextToken() );
        }
      }
    }
    if ( verifyFileTypes() && loadFileData() ) {
      _kPanels = new KGraphicPanel[_channelStorage.getChannels()];
      multiChanPane.setLayout( gridLayout2 );
      gridLayout2.setColumns( _columns );
      int nch = 0;
      // The scan covers all 32 bits, so a bitmap of -1 counts 32 and is capped just below to the
      // channel count. Rows are then rounded up, e.g. 7 channels in 2 columns give 4 rows.
      for ( int i = 0; i < 32; i++ ) {
        if ( ( _multiChBitmap & ( 1 << i ) ) != 0 ) {
          nch++;
        }
      }
      if ( nch > _channelStorage.getChannels() ) {
        nch = _channelStorage.getChannels();
      }
      int rows = ( nch + _columns - 1 ) / _columns;
      gridLayout2.setRows( rows );
      gridLayout2.setVgap( 5 );
      singleChanPane.setLayout( gridLayout3 );
      gridLayout3.setColumns( 1 );
      gridLayout3.setRows( 1 );
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        // Determine type of channel data
        int chType = 0; // assume acceleration
        String id = _channelStorage.getChannelID( ch );
        // The first list containing the ID wins. IDs found in no list stay acceleration (0), while
        // 1 is velocity, 2 displacement and 3 drift.
        if ( velocities.contains( id ) ) {
          chType = 1;
        }
        else if ( displacements.contains( id ) ) {
          chType = 2;
        }
        else if ( drifts.contains( id ) ) {
          chType = 3;
        }
        _channelStorage.setChannelType( ch, chType );
        // create graphic panel for channel
        _kPanels[ch] = new KGraphicPanel();
        // set graphic component parameter
        _kPanels[ch].setBorder( BorderFactory.createRaisedBevelBorder() );
        displayColors( _kPanels[ch], _negDisplay );
        // set the right sample rate of this channel
        _kPanels[ch].setSps( _channelStorage.getIndividualSPS( ch ) );
        // enable zoom
        _kPanels[ch].setZoom( true );
        // set grid mode for this channel if neccessary
        _kPanels[ch].setGridMode( _grid );
        // set dac mode
        _kPanels[ch].setDacMode( _dacMode );
        // move data in panel
        DataSet ds = new DataSet( _channelStorage.getData( ch ) );
        // if enabled: always remove mean
        if ( _meanRemoval == 1 ) {
          // The mean is removed before setInitialDisplayLimits reads the peaks, so the autoscale
          // limits describe the demeaned data.
          ds.removeMean();
        }
        _kPanels[ch].setDataSet( 0, ds );
      }
      openSuccess = true;
      _channelIndex = 0;
      // After a load every channel is selected, since -1 sets every bit.
      _multiChBitmap = -1;
      setInitialDisplayLimits();
    }
  }

  void setInitialDisplayLimits() {
    double xmin, xmax, ymin, ymax, minall = Double.POSITIVE_INFINITY, maxall = Double.NEGATIVE_INFINITY;
    if ( openSuccess ) {
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        // set exact linear limits
        xmin = 0.0;
        // Limits are 1000 times the full scale because the samples are stored in mV, and the cast
        // truncates. E.g. a full scale of 2.5 gives +-2500.
        ymax = (int) ( 1000d * _channelStorage.getFullScale( ch ) );
        xmax = _channelStorage.getIndividualNScans( ch );
        ymin = -(int) ymax;
        // Mode 0 uses fixed full scale limits, mode 1 shares a common peak range across channels,
        // and mode 2 autoscales each channel alone.
        switch ( _autoScale ) {
          case 0: {
            // fixed limits from full scale
            _kPanels[ch].setLinearDataLimits( xmin, ymax, xmax, ymin );
            break;
          }
          case 1: {
            // collect the common peak range; limits are set below for all channels
            DataSet ds = _kPanels[ch].dataSet( 0 );
            ymin = ds.minPeak();
            ymax = ds.maxPeak();
            if ( ymin < minall ) {
              minall = ymin;
            }
            if ( ymax > maxall ) {
              maxall = ymax;
            }
            break;
          }
          case 2: {
            _kPanels[ch].setLinearDataLimits( xmin, ymax, xmax, ymin );
            _kPanels[ch].autoScaleLinearY( 1 );
            break;
          }
        } // end switch ( _autoScale )
      } // end for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ )
      if ( _autoScale == 1 ) {
        for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
          xmin = (double) 0.0;
          xmax = _channelStorage.getIndividualNScans( ch );
          // All channels share one centre and half-range, padded by 10 percent. E.g. peaks -40 and
          // 60 give ya 10, dy 50 and limits 65 and -45.
          double ya = 0.5 * ( maxall + minall );
          double dy = 0.5 * ( maxall - minall );
          ymax = ya + 1.1 * dy;
          ymin = ya - 1.1 * dy;
          _kPanels[ch].setLinearDataLimits( xmin, ymax, xmax, ymin );
        }
      }
      rePaintAll();
    } // end if( openSuccess )
  } // end void setInitialDisplayLimits()

  void displayColors( KGraphicPanel kvg, boolean dc ) {
    if ( dc == true ) {
      kvg.setBackground( Color.black );
      kvg.setDataColor( 0, Color.green );
      kvg.setAxisLegends( titleFont, superFont, Color.white, Color.gray );
      kvg.setZoomColor( Color.blue );
      kvg.setMouseEditColor( Color.red );
      _legendColor = Color.white;
    }
    else {
      kvg.setBackground( Color.white );
      kvg.setDataColor( 0, Color.blue );
      kvg.setAxisLegends( titleFont, superFont, Color.black, Color.gray );
      kvg.setZoomColor( Color.red );
      kvg.setMouseEditColor( Color.red );
      _legendColor = Color.black;
    }
  }

  void rePaintAll() {
    // This returns early when there are no channels, before any panel is touched.
    if ( _channelStorage.getChannels() <= 0 ) {
      return;
    }
    // update data in all channels
    for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
      if ( !_isPrinting ) {
        // set title left
        switch ( _channelStorage.getChannelType( ch ) ) {
          case 0: // acceleration in: Counts, Volts, g, cm/s^2, gal
            _kPanels[ch].setLeftTitle( accelerationUnitChoices[_units], titleFont, _legendColor );
            break;
          case 1: // velocity in: Counts, Volts, cm/s
            _kPanels[ch].setLeftTitle( velocityUnitChoices[_units], titleFont, _legendColor );
            break;
          case 2: // displacement in: Counts, Volts, cm
            _kPanels[ch].setLeftTitle( displacementUnitChoices[_units], titleFont, _legendColor );
            break;
          case 3: // drift in: Counts, Volts, cm
            _kPanels[ch].setLeftTitle( driftUnitChoices[_units], titleFont, _legendColor );
            break;
          default:
            break;
        }// end switch
        // set title top
        _kPanels[ch].setTopTitle( _channelStorage.getTitle( ch ), titleFont, _legendColor );
      } // end if ( !_isPrinting )
      else {
        _kPanels[ch].setTopTitle( null, titleFont, _legendColor );
        _kPanels[ch].setLeftTitle( _channelStorage.getChannelID( ch ), titleFont, _legendColor );
      }
      _kPanels[ch].setMouseEdit( _cursor );
      _kPanels[ch].setZoom( !_cursor );
      // set yaxis format
      double scaling = 1.0;
      int decpl = 6; // six decimal places
      switch ( _units ) {
        case 0: // Counts
          // Samples are held in mV, so 1.0e-3 gives volts, and dividing by full scale volts then
          // multiplying by full scale counts gives counts. E.g. 2.5 V and 8388608 counts make 1 mV
          // about 3355.4 counts.
          scaling = 1.0e-3 / _channelStorage.getFullScale( ch ) * _channelStorage.getFullScaleADC( ch );
          decpl = 0;
          break;
        case 1: // Volts
          scaling = 1.0e-3; // scale to Volts
          break;
        case 2: // g
          // Volts are divided by sensitivity to give g. E.g. 1 V at 1.25 gives 0.8 g.
          scaling = 1.0e-3 / _channelStorage.getSensitivity( ch );
          break;
        case 3: // cm/s^2
          // Cm/s^2 uses 980.665, while gal at 296 uses 981.0, so the two units differ slightly.
          scaling = 1.0e-3 / _channelStorage.getSensitivity( ch ) * 980.665;
          break;
        case 4: // gal
          scaling = 1.0e-3 / _channelStorage.getSensitivity( ch ) * 981.0;
          break;
        default:
          break;
      }
      // For velocity, displacement and drift channels, units 2 to 4 all use the 980.665 factor, so
      // these three choices give the same axis scaling.
      if ( _channelStorage.getChannelType( ch ) != 0 ) { // _units:
        // Counts, Volts, g, cm/s^2, gal
        switch ( _units ) {
          case 2: // g
          case 3: // cm/s^2
          case 4: // gal
            scaling = 1.0e-3 / _channelStorage.getSensitivity( ch ) * 980.665;
            break;
          default:
            break;
        }
      }
      _kPanels[ch].setYAxisFormat( scaling, decpl );
      // clear all graphic panels
      multiChanPane.remove( _kPanels[ch] );
      singleChanPane.remove( _kPanels[ch] );
    }
    // clear panel
    parametersPane.remove( multiChanPane );
    parametersPane.remove( singleChanPane );
    parametersPane.repaint();
    if ( _multiCh ) {
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        // Each channel is shown only if its bit is set. Java masks the shift count to five bits,
        // so channel 32 tests the same bit as channel 0.
        if ( ( _multiChBitmap & ( 1 << ch ) ) != 0 ) {
          // Key callbacks are cleared in the multi-channel view and set only on the single panel
          // shown below.
          _kPanels[ch].setKeyPressCallback( null );
          multiChanPane.add( _kPanels[ch], null );
        }
      }
      parametersPane.add( multiChanPane, BorderLayout.NORTH );
      for ( int ch = 0; ch < _channelStorage.getChannels(); ch++ ) {
        if ( ( _multiChBitmap & ( 1 << ch ) ) != 0 ) {
          _kPanels[ch].repaint();
        }
      }
    }
    else {
      _kPanels[_channelIndex].setKeyPressCallback( new KeyPressCallback( this ) );
      singleChanPane.add( _kPanels[_channelIndex], null );
      parametersPane.add( singleChanPane, BorderLayout.NORTH );
      _kPanels[_channelIndex].repaint();
    }
    validate();
  }

  ImageIcon loadImage( String imageName ) {
    ImageIcon image = null;
    // This returns null and logs when the resource is missing.
    URL imageURL = getClass().getResource( imageName );

    if ( imageURL != null ) {
      image = new ImageIcon( imageURL );
    }
    else {
      System.err.println( "Unable to open " + imageName );
    }
    return image;
  }

  boolean verifyFileTypes() {
    _fileTypeIndex = -1;
    if ( _dfiles == null ) {
      return true;
    }
    String type = null;
    /* ind is file index counter */
    for ( int ind = 0; ind < _dfiles.length; ind++ ) {
      boolean isFound = false; // mark a filetype as unknown
      String suffix = null;
      // Matching needs a dot after the first character, and the test ignores case. Indices 0 to 5
      // follow supportedExtensions, and content probes set 6 to 10.
      int jnd = _dfiles[ind].lastIndexOf( '.' );
      if ( jnd > 0 ) {
        suffix = _dfiles[ind].toLowerCase().substring( jnd );
        for ( int index = 0; index < supportedExtensions.length; index++ ) {
          if ( suffix.equals( supportedExtensions[index] ) ) {
            if ( type == null ) {
              type = suffix;
            }
            isFound = true;
            _fileTypeIndex = index;
            break;
          }
        }
      }
      // if file not yet identified: probe the file content
      if ( !isFound ) {
        // MiniSEED is tried with three constructor arguments in turn, stopping at the first
        // successful read. An IOException counts as a failed probe.
        MiniSeedChannelHolder miniHolder = new MiniSeedChannelHolder( 9 );
        StringBuffer errMSG = new StringBuffer();
        boolean not = false; // mark not as successfully identified
        try {
          not = miniHolder.readFile( _tfiles[ind], errMSG );
          if ( !not ) {
            miniHolder = new MiniSeedChannelHolder( 10 );
            StringBuffer errMSG1 = new StringBuffer();
            not = miniHolder.readFile( _tfiles[ind], errMSG1 );
            if ( !not ) {
              miniHolder = new MiniSeedChannelHolder( 12 );
              StringBuffer errMSG2 = new StringBuffer();
              not = miniHolder.readFile( _tfiles[ind], errMSG2 );
            }
          }
        }
        catch ( final IOException ex ) {
          // treated as not MiniSEED
        }
        if ( not ) {
          suffix = "MSEED";
          if ( type == null ) {
            type = suffix;
          }
          miniHolder.cleanupBeforeExit();
          isFound = true;
          _fileTypeIndex = 6; // MSEED
        }
        else {
          SACChannelHolder sacHolder = new SACChannelHolder();
          if ( sacHolder.readFile( _tfiles[ind] ) ) {
            suffix = "SAC";
            if ( type == null ) {
              type = suffix;
            }
            sacHolder.cleanupBeforeExit();
            isFound = true;
            _fileTypeIndex = 7; // SAC
          }
          else {
            SEISANDataHolder seisanHolder = new SEISANDataHolder();
            // If the SEISAN style resource cannot be loaded, the whole verification fails, even
            // for files that might match a later probe.
            if ( !seisanHolder.loadStyle( FileUtil.getResourceFile( getClass().getResourceAsStream( "seisan.cfg" ),
                "seisan.cfg" ) ) ) {
              GUI.error( "*** " + seisanHolder.error() );
              _fileTypeIndex = -1;
              return false;
            }
            if ( seisanHolder.readFile( _tfiles[ind] ) ) {
              suffix = "SEISAN";
              if ( type == null ) {
                type = suffix;
              }
              seisanHolder.cleanupBeforeExit();
              isFound = true;
              _fileTypeIndex = 8; // SEISAN
            }
            else {
              MatLabDataHolder matlabHolder = new MatLabDataHolder( true );
              if ( matlabHolder.readFile( _tfiles[ind] ) ) {
                suffix = "ML";
                if ( type == null ) {
                  type = suffix;
                }
                matlabHolder.cleanupBeforeExit();
                isFound = true;
                _fileTypeIndex = 9; // Matlab m
              }
              else {
                MSMDataHolder msmHolder = new MSMDataHolder();
                if ( !msmHolder.readFile( _tfiles[ind] ) ) {
                  // still not found - give up!
                  GUI.error( _dfiles[ind] + " " + Language.translate( "is not a supported file type!" ) );
                  _fileTypeIndex = -1;
                  return false;
                }
                suffix = "MSM";
                if ( type == null ) {
                  type = suffix;
                }
                msmHolder.cleanup();
                isFound = true;
                _fileTypeIndex = 10; // MSM
              }
            }
          }
        }
      } // end if ( !isFound )
        // test if the other files could be of the same kind
      if ( !suffix.equals( type ) ) {
        GUI.error( Language.translate( "Unsupported mixture of file types!" ) );
        _fileTypeIndex = -1;
        return false;
      }
    } // end for( int ind = 0; ind < _dfiles.length; ind++ )
    boolean ms = false;
    // Only MiniSEED, SAC and ".v0" files may be given as several files. Every other type must be a
    // single file.
    for ( int i = 0; i < multiFileExtensions.length; i++ ) {
      if ( type.equals( multiFileExtensions[i] ) ) {
        ms = true;
        break;
      }
    }
    if ( !ms && ( _dfiles.length > 1 ) ) {
      GUI.error( Language.translate( "Unsupported use of multiple multichannel files!" ) );
      _fileTypeIndex = -1;
      return false;
    }
    return true;
  }

  boolean loadFileData() {
    _channelStorage = new ChannelStorage();
    if ( _tfiles == null ) {
      return true;
    }
    for ( int fi = 0; fi < _tfiles.length; fi++ ) {
      if ( ( _fileTypeIndex == 0 ) || ( _fileTypeIndex == 1 ) ) {
        if ( !loadEvtData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 4 ) {
        if ( !loadMatlabLatData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 5 ) {
        if ( !loadCosmosData( _tfiles[fi], fi, _tfiles.length ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 6 ) { // MSEED
        if ( !loadMSeedData( _tfiles[fi], fi, _tfiles.length ) ) {
          return false;
        }
      }
      // Text files are tried as MSM first. On success the loop returns at once, and any remaining
      // files are not read.
      if ( ( _fileTypeIndex == 2 ) || ( _fileTypeIndex == 3 ) ) {
        // first try MSM
        if ( loadMSMData( _tfiles[fi] ) ) {
          return true; // stop iteration
        }
        if ( !loadASCIIData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 7 ) { // SAC
        if ( !loadSACData( _tfiles[fi], fi, _tfiles.length ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 8 ) { // SEISAN
        if ( !loadSEISANData( _tfiles[fi] ) ) {
          return false;
        }
      }
      if ( _fileTypeIndex == 9 ) { // Matlab m
        if ( !loadMatlabMData( _tfiles[fi] ) ) {
          return false;
        }
      }
    } // end for( int fi = 0; fi < _tfiles.length; fi++ )
    return true;
  }

  boolean loadCosmosData( String fn, int fi, int nf ) {
    COSMOSDataHolder dh = new COSMOSDataHolder();
    // read cosmos file
    if ( dh.readFile( fn ) ) {
      // get generated variables
      int unknowni = dh.getHeaderInteger( "UNKNOWNI" );
      double unknownr = dh.getHeaderReal( "UNKNOWNR" );
      // The cast truncates the rate, e.g. an interval of 0.005 gives 200. The scan count is that
      // rate times the record length value, e.g. 200 * 30 = 6000.
      int SPS = (int) ( 1.0 / dh.getHeaderReal( "SAMPLEINTERVAL" ) );
      int xpts = (int) ( SPS * dh.getHeaderReal( "RAWRECORDLENR" ) );
      int ChannelID = dh.getHeaderInteger( "RECORDERCHNUM" );
      // check if first file to read
      if ( fi == 0 ) {
        // Each file supplies one channel, so the storage for all nf channels is allocated when the
        // first file is read. Its start time becomes the reference that every later file must
        // match.
        _channelStorage.allocStorage( nf );
        _channelStorage.setHeader( "" );
        _commonTimeString = dh.getHeaderString( "RECORDSTART" );
        _allChannelsAreTheSame = false;
      }
      else {
        if ( !_commonTimeString.equals( dh.getHeaderString( "RECORDSTART" ) ) ) {
          GUI.error( "* Files to not have the same start time" );
          dh.cleanup();
          return false;
        }
      }
      // set SPS for this channel
      _channelStorage.setIndividualSPS( fi, SPS );
      // set scan count for this channel
      _channelStorage.setIndividualNScans( fi, xpts );
      // set start time
      _channelStorage.setIndividualStartTime( fi, (long) 0 );
      // set station ID
      _channelStorage.setIndividualStationID( fi, dh.getHeaderString( "RECORDERNAME" ) );
      // set channel id e.g., Ch 1; Ch 2; etc.
      if ( ChannelID == 0 ) {
        _channelStorage.setChannelID( fi, "Ch " + ( fi + 1 ) );
      }
      else {
        _channelStorage.setChannelID( fi, "Ch " + ChannelID );
      }
      // ask for the bit weights of this channel unless all channels share them
      if ( !_allChannelsAreTheSame ) {
        _fullScaleADC = _cfg.getInt( "FULLSCALEADC" + fi, _fullScaleADC );
        _fullScaleVolts = _cfg.getDouble( "FULLSCALEVOLTS" + fi, _fullScaleVolts );
        _sensitivity = _cfg.getDouble( "SENSITIVITY" + fi, _sensitivity );
        FileViewerSensitivityDlg dlg = new FileViewerSensitivityDlg( this, this, _channelStorage
            .getChannelID( fi ) );
        dlg.setModal( true );
        dlg.setVisible( true );
        _cfg.setValue( "FULLSCALEADC" + fi, "" + _fullScaleADC );
        _cfg.setValue( "FULLSCALEVOLTS" + fi, "" + _fullScaleVolts );
        _cfg.setValue( "SENSITIVITY" + fi, "" + _sensitivity );
        _allChannelsAreTheSame = dlg.allChannelsSame();
      }
      _channelStorage.setBitWeights( fi, _fullScaleADC, _fullScaleVolts, _sensitivity );
      // convert data from counts to 'mV'
      double c2mV = 1000.0 * _fullScaleVolts / _fullScaleADC; // conversion factor: counts
      // to mV
      // transfer sample data from COSMOS object to ChannelStorage
      for ( int jj = 0; jj < xpts; jj++ ) {
        _channelStorage.setData( fi, jj, dh.getSampleinADC( jj ) * c2mV );
      }
      // set the titles of all channels once the last file is read
      if ( fi == ( nf - 1 ) ) {
        for ( int i = 0; i < nf; i++ ) {
          _channelStorage.setTitle( i, Language.translate( "Station ID:" ) + " "
              + _channelStorage.getIndividualStationID( i ) + "  " + Language.translate( "Channel" ) + " "
              + ( i + 1 ) + ": " + _channelStorage.getChannelID( i ) + " "
              + dh.getHeaderString( "RECORDSTART" ) );
        }
      }
      // create header
      String header = _channelStorage.getHeader();
      // Headers of later files are appended after a separator line.
      if ( fi != 0 ) {
        header += "---\n\n";
      }
      header += dh.getHeader();
      _channelStorage.setHeader( header );
      // cleanup COSMOS object
      dh.cleanup();
      return true;
    }
    GUI.error( "* Can't open input file" );
    // cleanup COSMOS object
    dh.cleanup();
    return false;
  }
}
