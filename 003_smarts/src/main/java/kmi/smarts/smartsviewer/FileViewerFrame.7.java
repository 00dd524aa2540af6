package kmi.smarts.smartsviewer;

import java.io.File;
import javax.swing.JFrame;

import kmi.altus.GenericEvent;
import kmi.tools.DataSet;
import kmi.tools.Misc;

/**
 * Viewer frame for SMART/EVT files.
 */
public class FileViewerFrame extends JFrame {

  //Serial number of this unit.
  String _stationSN = null;
  ChannelStorage _channelStorage = null;

  /**
   * Line buffer used to lay out channel values in columns.
   */
  class ChannelInfoBuf {

    /**
     * Holds one output row; columns are added left to right and never rewritten.
     */
    StringBuffer _buf = new StringBuffer();

    public void append(String string) {
      _buf.append(string);
    }

    /**
     * Pad this.buf to a desired length with spaces (if not already longer).
     */
    public void padTo(int desiredLen) {
      // Does nothing if the buffer is already at least desiredLen long, and also for zero or
      // negative lengths.
      while (_buf.length() < desiredLen)
        _buf.append(' ');
    }

    /**
     * Pad string to final (total) length desired, then append to this.buf.
     */
    public void rightJustify(String string, int desiredTotalLength) {
      // If the buffer is already at or past the target length, the string is appended with no
      // padding, and later columns shift right instead of being truncated.
      padTo(desiredTotalLength - string.length());
      _buf.append(string);
    }

    public String toString() {
      return _buf.toString();
    }
  }

  /**
   * Builds the full text report for one event file. As side effects it sets _stationSN and stores
   * the report as the channel storage header.
   */
  private void buildEvtHeader(String pathname, GenericEvent event) {
    String buf = "";

    int i;//general loop variable

    int dumpBaseHeader = 0;

    //decode Restart Source
    int argv_Restart[] = { 0x20, 0x80 };
    // Each argv_ array is matched by position to the choice array that follows it, so the two must
    // keep the same length and order.
    String choiceRestart[] = { "Watchdog reset", "Power down"
    };

    //decode System Errors bit-wise
    int argv_SystemErrs[] = { 1 };
    String choiceSystemErrs[] = {
        "DSP error",
    };

    //decode Memory Mode
    int argv_MemMode[] = { 0, 1, 2
    };
    String choiceMemMode[] = { "Dynamic 256-2048", "Fixed 256",
        "Dynamic 256-4096"
    };

    //decode Clock Source
    int argv_ClockSrc[] = { 0, 1, 2, 3, 4, 5
    };
    String choiceClockSrc[] = { "RTC", "Keyboard", "External pulse", "GPS", "TOE",
        "NTP"
    };

    //decode Primary/Secondary Storage
    int argv_Storage[] = { 0, 1
    };
    String choiceStorage[] = { "A:", "B:"
    };

    //decode Digital Field Station
    int argv_DFS[] = { 0, 1, 2, 3
    };
    String choiceDFS[] = { "OFF", "4800 baud", "9600 baud", "19200 baud"
    };

    //decode Trigger Filter
    int argv_TrigFilter[] = {0, 1, 2};
    String choiceTrigFilter[] = {"IIR A", "Classic SM", "IIR C"};
    
    //decode Trigger Type
    int argv_TrigType[] = {0, 1};
    String choiceTrigType[] = {"Threshold", "STA/LTA"};
    
    //decode instrument type
    int argv_UnitType[] = {
                     0, 1, 2, 3, 4, 5, 6, 7, 8,	//7=ETNA-SI, 8=ETNA-JM
                     41, 42, 43, 44, 45,
                     46, 47,
    };
    String choiceUnitType[] = {"K2","Etna","MW","Makalu","ROCK","QDR","SSA","Etna-SI","Etna-JM",
    		"Basalt", "Granite", "Obsidian", "Obsidian L", "Etna2", "iCOBI3", "Pebble"
    };

    //decode GPS mode
    int argv_GpsMode[] = { 0, 1, 2
    };
    String choiceGpsMode[] = { "Free Field", "Master", "Slave"
    };

    //decode GPS status byte
    int argv_GpsStatus[] = { 1, 2, 4, 8, 0x10, 0x20
    };
    String choiceGpsStatus[] = { "Checking GPS presence", "GPS present",
        "GPS comm error", "GPS lock timed out", "GPS not locked",
        "GPS power is ON"
    };

    //decode GPS SOH byte
    int argv_GpsSOH[] = { 0, 1, 3, 8, 9, 10, 11, 12
    };
    String choiceGpsSOH[] = { "Doing position fixes", "Don't have GPS time yet",
        "PDOP is too high", "No usable satellites",
        "Only 1 usable satellite", "Only 2 usable satellites",
        "Only 3 usable satellites", "The chosen satellite is unusable"
    };

    //decode Modem Flags
    int argv_ModemFlags[] = { 1, 0x10, 2, 4, 0x20, 8, 0x40
    };

    // Matched by position to argv_ModemFlags, whose bit values are not in ascending order.
    // Reordering either array changes which text goes with which bit.
    String choiceModemFlags[] = { "Auto answer on", "Call on event",
        "Call on low battery", "Call on loss of AC",
        "Call on loss of GPS lock", "Call on overtemperature",
        "call on alarm trigger"
    };

    //Extended header fields are present for header versions 1.40 and 1.50.
    boolean vol140 = event.getHeaderVersion()	== 140 ||							//defined for 1.40
    		         event.getHeaderVersion()	== 150 ;					//defined for 1.50 == 140 + 10

    boolean vol018 = event.getHeaderVersion()    <=  130 ;							//version numbers <= 130 are ALL from the pre-1.40 header era.

    buf = buf + "File: " + pathname;
    // File.lastModified returns 0 when the file does not exist or cannot be read.
    buf = buf + "  " + convertTime(new File(pathname).lastModified(), true);
    buf = buf + "\n";

    int temp = event.getHeaderVersion();
    buf = buf + "EVT Header, Version " + Misc.places(temp, 2)
                  + ", S/N " + event.getSerialNumber();
    // The serial number is kept as a field as well as printed.
    _stationSN =      ""   + event.getSerialNumber();

    buf = buf + "\n";

    //Build decoded unit type string
    buf = buf + eVal(event.getExtUnitType(), argv_UnitType, choiceUnitType);
    buf = buf + "  Stn: " + event.getStationID() + "  Site: " + event.getSiteID();
    if ((event.getStreamFlags() & 1) == 1) buf  += "  Functional Test";
    if ((event.getStreamFlags() & 2) == 2) buf  += "  Sensor Response Test";
    buf = buf + "\n";

    //Build number channels selected display
    buf = buf + " " + event.getMaxChannels() + "  channel unit, "
                    + event.getUsedChannels() + " channel(s) selected: ";
    // All 18 possible channel slots are checked, regardless of getMaxChannels, and are printed
    // 1-based.
    for (i = 0; i < 18; i++) {
      if (event.isChannelEnabled(i))
        buf = buf + " " + (i+1);
    }
    buf = buf + "\n";

    //Build number channels triggered display
    temp = event.getTriggerBitmap();
    // A zero bitmap means no channel triggered, so the trigger came from the keyboard or an
    // external input.
    if (temp != 0) {
      buf = buf + " Channel(s) triggered: ";
      for (i = 0; i < 18; i++)
        if ((temp & (1<<i)) != 0) buf +=  " " + (i+1);
    }
    else buf = buf + " Keyboard or External Trigger";
    buf = buf + "\n";

    buf = buf + "Comment: " + event.getComment();
    buf = buf + "\n";
    buf = buf + "UserCodes: ";
    for (i = 0; i < 4; i++)
      buf = buf + "  " + event.getUserCode(i);
    buf = buf + "\n\n";

    //A negative battery voltage means the battery is charging
    double voltage = event.getBatteryVoltage();
    String voltagestring;
    // A negative reading is shown as its magnitude followed by "charging".
    if (voltage >= 0) {
    	voltagestring = "" + event.getBatteryVoltage() + "V";
    }
    else {
    	voltagestring = "" + -voltage + "V, charging";
    }
    
    if(event.getMinAlarmVoltage() >= 10) //only report a minimum alarm voltage of 10V or more
      buf = buf +"Main battery: " + voltagestring
                      + ", minimum alarm voltage: "+event.getMinAlarmVoltage()+"V";
    else
      buf = buf +"Main battery: " + voltagestring;


    
    
    buf = buf + "\n";

    buf = buf + "   " + event.getA2DBits() + " bit A/D with group delay: "
                      + event.getGroupDelay() + " msec";
    buf = buf + "\n";

    buf = buf + "Temperature: " + event.getTemperature() + " deg.C";
    buf = buf + "\n\n";

    buf = buf + "Restart Source(s):\n";
    buf = buf + eMask(event.getRestartSource(), argv_Restart, choiceRestart);
    buf = buf + "\n";

    buf = buf + "System Error(s):\n";
    buf = buf + eMask(event.getSystemErrors(), argv_SystemErrs, choiceSystemErrs);
    buf = buf + "\n";

    buf = buf + "I/O Error(s): " + event.getIOErrors();
    buf = buf + "\n\n";

    buf = buf + "Block File Transfer Buffer:";
    buf = buf + eVal(event.getBuf256(), argv_MemMode, choiceMemMode);
    buf = buf + "\n\n";

    buf = buf + "Altus Time Source:";
    buf = buf + eVal(event.getClockSource(), argv_ClockSrc, choiceClockSrc);
    buf = buf + "\n";

    buf = buf + "Event Start Time: ";
    buf = buf + convertTime(event.getStartTime(),false);
    buf = buf + "\n";

    buf = buf + "Event Trigger Time: ";
    buf = buf + convertTime(event.getTriggerTime(),false);
    buf = buf + "\n";

    buf = buf + "\n";

    buf = buf + "Samples per second: " + event.getSampleRate() + "\n";
    buf = buf + "Duration: " + event.getDuration() + " seconds\n";
    buf = buf + "Pre-event: " + event.getPreEvent() + " seconds\n";
    buf = buf + "Minimum runtime: " + event.getMinRunTime() + " seconds\n";
    buf = buf + "Post-event: " + event.getPostEvent() + " seconds\n";
    buf = buf + "Array propagation window: " + event.getAPW() + " seconds\n";

    buf = buf + "Storage: Primary";
    buf = buf + eVal(event.getPrimaryStorage(), argv_Storage, choiceStorage);
    buf = buf + ", Secondary";
    buf = buf + eVal(event.getSecondaryStorage(), argv_Storage, choiceStorage);

    buf = buf + "\n\n";

    buf = buf + "Digital Field Station:";
    buf = buf + eVal(event.getDFSBaudRate(), argv_DFS, choiceDFS);
    buf = buf + "\n\n";

    buf = buf + "Program versions:";
    buf = buf + " bootBlk " + Misc.places(event.getBootVersion(), 2);
    buf = buf + ", appBlk " + Misc.places(event.getAppVersion(), 2);
    buf = buf + ", dspBlk " + Misc.places(event.getDspVersion(), 2);

    buf = buf + "\n\n";

    //Lat, long, and altitude as set by user OR by GPS averaging mechanism
    buf = buf + "User input or GPS averaged:\n";
    buf = buf + "Instrument latitude: " + Misc.places(event.getLatitude(), 6) + " Degrees North\n";
    buf = buf + "Instrument longitude: " + Misc.places(event.getLongitude(), 6) + " Degrees East\n";
    buf = buf + "Instrument elevation: " + event.getElevation() + " Meters relative sea level\n";
    buf = buf + "\n";

    buf = buf + "GPS latitude: " + Misc.places(event.getGpsLatitude(), 2)  + " Degrees North\n";
    buf = buf + "GPS longitude: " + Misc.places(event.getGpsLongitude(), 2) + " Degrees East\n";
    buf = buf + "GPS altitude: " + event.getGpsAltitude()                    + " Meters relative sea level\n";
    buf = buf + "\n";

    //Channel tables are laid out three channels per block.
    for( i = 0; i < event.getUsedChannels();	i+=3 ) {
      int channel = i; //field is one int

      ChannelInfoBuf chanid	    	= new ChannelInfoBuf();
      chanid.append("Ch");
      ChannelInfoBuf Peaks		= new ChannelInfoBuf();
      Peaks.append("  MaxPeak:");
      ChannelInfoBuf PeakLocations	= new ChannelInfoBuf();
      PeakLocations.append("   at seconds:");
      ChannelInfoBuf Valleys		= new ChannelInfoBuf();
      Valleys.append("  MinPeak:");
      ChannelInfoBuf ValleyLocations	= new ChannelInfoBuf();
      ValleyLocations.append("   at seconds:");
      ChannelInfoBuf Mean		= new ChannelInfoBuf();
      Mean.append("  Mean:");
      ChannelInfoBuf AcqOffset		= new ChannelInfoBuf();
      AcqOffset.append("  AcqOffset:");

      // This loop stops at the used-channel count as well as at three, so the last block may hold
      // only one or two columns.
      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        // Columns are 16 wide and start after a 2-character margin, so the three channel ids end
        // near 22, 38 and 54 and the values end at 28, 44 and 60.
        int cur_column = 2+16*(chcnt+1);
        // The first value column ends at 18 + 10 = 28.
        int value_column = cur_column + 10;

        chanid.padTo(cur_column + 4);
        chanid.append("" + event.channelIndex(channel));

        // The peak-statistics block passes the position among used channels to the getters, not
        // channelIndex - 1 as the later blocks do. Counts become volts as value / full-scale
        // counts * full-scale volts; for example, half of full-scale counts at 2.5 V full scale
        // prints 1.25 V.
        Peaks.rightJustify(Misc.places(event.getChannelMaxPeak(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel), 7)+"V", value_column);

        // The offset is in samples, and dividing by the sample rate gives seconds; 250 samples at
        // 100 sps prints 2.500. The cast keeps this from being integer division.
        PeakLocations.rightJustify(Misc.places((double)event.getChannelMaxPeakOffset(channel)/event.getSampleRate(), 3), value_column);

        Valleys.rightJustify(Misc.places(event.getChannelMinPeak(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel),
        				7)	+"V", value_column);

        ValleyLocations.rightJustify(Misc.places((double)event.getChannelMinPeakOffset(channel)/event.getSampleRate(), 3),value_column);

        Mean.rightJustify(Misc.places(event.getChannelMean(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel), 7)+"V", value_column);

        AcqOffset.rightJustify(Misc.places(event.getChannelAcqOffset(channel)/event.getFullScaleADC(channel)*event.getFullScale(channel), 7)+"V", value_column);
      }

      buf = buf + chanid.toString(	) + "\n";
      buf = buf + Peaks.toString(	        ) + "\n";
      buf = buf + PeakLocations.toString(   ) + "\n";
      buf = buf + Valleys.toString(	        ) + "\n";
      buf = buf + ValleyLocations.toString(	) + "\n";
      buf = buf + Mean.toString(	        ) + "\n";
      buf = buf + AcqOffset.toString(       ) + "\n";

      buf = buf + "\n";
    }

    for( i = 0; i < event.getUsedChannels();	i+=3 ) {
      int channel = i; //field is one int

      ChannelInfoBuf chanid		= new ChannelInfoBuf();
      chanid.append("Ch");
      ChannelInfoBuf SensorTypes	= new ChannelInfoBuf();
      SensorTypes.append("  Chan ID:");
      ChannelInfoBuf SensorType		= new ChannelInfoBuf();
      SensorType.append("  Sensors:");
      ChannelInfoBuf SensorSNs		= new ChannelInfoBuf();
      ChannelInfoBuf mappedChan = new ChannelInfoBuf();
      mappedChan.append("  Mapped Channel:");
      ChannelInfoBuf inverted = new ChannelInfoBuf();
      inverted.append("  Inverted:");
      ChannelInfoBuf PosLat		= new ChannelInfoBuf();
      PosLat.append("  Displace, N:");
      ChannelInfoBuf PosLong		= new ChannelInfoBuf();
      PosLong.append("  Displace, E:");
      ChannelInfoBuf Pos_el		= new ChannelInfoBuf();
      Pos_el.append("  Displace, U:");
      ChannelInfoBuf Orients		= new ChannelInfoBuf();
      Orients.append("  Alt,Azi(deg):");

      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        int cur_column = 2+16*(chcnt+1);
        // The first value column ends at 18 + 9 = 27; the ID column ends at 22.
        int value_column = cur_column + 9;
        int id_column = cur_column + 4;
        // channelIndex returns the 1-based channel number that is printed in the Ch row.
        // Subtracting 1 gives the zero-based index that the per-channel getters below take.
        int chanIdx = event.channelIndex(channel) - 1;

        chanid.padTo(id_column); 
        chanid.append("" + event.channelIndex(channel));

        // The ID ends two columns short of the value column to leave room for the trailing comma.
        SensorTypes.rightJustify(event.getChannelID(chanIdx)+",", value_column-2);

        String sensorType = GenericEvent.intToSensorType(event.getSensorType(chanIdx));
        // For an unrecognised sensor type, the raw numeric code is appended so the value is not
        // lost.
        if (sensorType.equalsIgnoreCase("UNKNOWN")) {
          sensorType = sensorType + " (" + event.getSensorType(chanIdx)+")";
        }

        SensorType.rightJustify(sensorType, value_column + 1);

        SensorSNs.rightJustify("s/n "+ event.getSensorSN(chanIdx)	, value_column);

        // Channel mapping fields exist only from application version 260 onward. The rows are
        // printed under the same test further down.
        if (event.getAppVersion() >= 260) {
          // Validate channel mappings
          if(chanIdx % 3 == 0) {
            // Validate once per group.
            validateChannelMapping(event, chanIdx);
          }

          // The low 7 bits give the zero-based physical channel and bit 0x80 marks inversion; for
          // example 0x82 is shown as mapped channel 3, inverted.
          mappedChan.rightJustify("" + ((event.getChannelPhysicalMapping(chanIdx)&0x7f)+1), value_column);
          String inv = "no";
          if((event.getChannelPhysicalMapping(chanIdx)&0x80) != 0) {
            inv = "yes";
          }
          inverted.rightJustify(inv, value_column);
        }


        PosLat.rightJustify(event.getSensorOffsetN(chanIdx) + "", value_column);

        PosLong.rightJustify(event.getSensorOffsetE(chanIdx)+""	, value_column);

        Pos_el.rightJustify(event.getSensorOffsetUp(chanIdx)+""	, value_column);

        // The altitude and its comma end five columns before the azimuth, so both fit in one
        // column as "alt, azi".
        Orients.rightJustify(event.getSensorAltitude(chanIdx)	+",", value_column-5);

        Orients.rightJustify(event.getSensorAzimuth(chanIdx)+""		, value_column);
      }

      buf = buf + chanid.toString(	  ) + "\n";
      buf = buf + SensorTypes.toString(   ) + "\n";
      buf = buf + SensorType.toString(    ) + "\n";
      buf = buf + SensorSNs.toString(     ) + "\n";
      // Must match the application-version test used when filling the rows, so that empty mapping
      // rows are never printed.
      if (event.getAppVersion() >= 260) {
        //Don't know this data until firmware 2.60 was in use.
        buf = buf + mappedChan.toString() + "\n";
        buf = buf + inverted.toString() + "\n";
      }
      buf = buf + PosLat.toString(	  ) + "\n";
      buf = buf + PosLong.toString(	  ) + "\n";
      buf = buf + Pos_el.toString(	  ) + "\n";
      buf = buf + Orients.toString(	  ) + "\n";

      buf = buf + "\n";
    }

    for (i = 0; i < event.getUsedChannels(); i+=3) {
      int channel = i;

      ChannelInfoBuf channelNum = new ChannelInfoBuf();
      channelNum.append("Ch");

      ChannelInfoBuf gain = new ChannelInfoBuf();
      gain.append("  Gain:");

      ChannelInfoBuf fullscale = new ChannelInfoBuf();
      fullscale.append("  Fullscale:");

      ChannelInfoBuf sensitivity = new ChannelInfoBuf();
      sensitivity.append("  Sensitivity:");

      ChannelInfoBuf damping = new ChannelInfoBuf();
      damping.append("  Damping:");

      ChannelInfoBuf natFreq = new ChannelInfoBuf();
      natFreq.append("  NatFreq:");

      ChannelInfoBuf epiGain = new ChannelInfoBuf();
      epiGain.append("  EpiSensor only:");

      ChannelInfoBuf calCoil = new ChannelInfoBuf();
      calCoil.append("   CalCoil:");

      ChannelInfoBuf epiSensorGain = new ChannelInfoBuf();
      epiSensorGain.append("   Sensor Gain:");

      ChannelInfoBuf epiRange = new ChannelInfoBuf();
      epiRange.append("   Range:");

      ChannelInfoBuf epiSensedRange = new ChannelInfoBuf();
      epiSensedRange.append("   Sensed Range:");

      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        int cur_column = 2+16*(chcnt+1);
        int value_column = cur_column + 9;
        int id_column = cur_column + 4;
        int chanIdx = event.channelIndex(channel) - 1;

        channelNum.padTo(id_column);
        channelNum.append("" + event.channelIndex(channel));

        gain.rightJustify(event.getSensorGain(chanIdx)+"", value_column);

        fullscale.rightJustify(Misc.places(event.getFullScale(chanIdx), 2)+"V", value_column);

        sensitivity.rightJustify(Misc.places(event.getSensitivity(chanIdx), 4) +"V/g", value_column);

        damping.rightJustify(Misc.places(event.getDamping(chanIdx), 4), value_column);

        natFreq.rightJustify(Misc.places(event.getNaturalFrequency(chanIdx),2)+"Hz", value_column);

        // Only sensor type code 32 fills the EpiSensor-only rows. Every other type gets "---" so
        // the columns stay aligned.
        if(event.getSensorType(chanIdx) == 32) {
          calCoil.rightJustify(Misc.places(event.getCalCoilSensitivity(chanIdx),4), value_column);

          epiSensorGain.rightJustify("" + event.getEpiSensorGain(chanIdx)                                               , value_column);

          epiRange.rightJustify(GenericEvent.intToRangeCodeString(event.getSensorRangeCode(chanIdx)), value_column);

          epiSensedRange.rightJustify(GenericEvent.intToRangeCodeString(event.getSensorSensedRangeCode(chanIdx)), value_column);
        }
        else {
          String na = "---";
          calCoil.rightJustify(na, value_column);
          epiSensorGain.rightJustify(na,value_column);
          epiRange.rightJustify(na, value_column);
          epiSensedRange.rightJustify(na, value_column);
        }
      }
      buf = buf + channelNum.toString(	) + "\n";
      buf = buf + gain.toString(    	) + "\n";
      buf = buf + fullscale.toString(	) + "\n";
      buf = buf + sensitivity.toString(	) + "\n";
      buf = buf + damping.toString(	) + "\n";
      buf = buf + natFreq.toString( 	) + "\n";
      // This row is only a heading for the rows beneath it and never receives values.
      buf = buf + epiGain.toString( 	) + "\n";
      buf = buf + calCoil.toString(	) + "\n";
      buf = buf + epiSensorGain.toString() + "\n";
      buf = buf + epiRange.toString( 	 ) + "\n";
      buf = buf + epiSensedRange.toString() + "\n";

      buf = buf + "\n";
    }

    //Trigger settings per channel
    for( i = 0; i < event.getUsedChannels();	i+=3 ) {
      int channel = i;

      ChannelInfoBuf channelNumber		= new ChannelInfoBuf();
      channelNumber.append("Ch");
      ChannelInfoBuf TriggerFilter		= new ChannelInfoBuf();
      TriggerFilter.append("Trigger Filter:");
      ChannelInfoBuf TriggerType	        = new ChannelInfoBuf();
      TriggerType.append("Trigger Type:");
      ChannelInfoBuf Tthreshold		        = new ChannelInfoBuf();
      ChannelInfoBuf DeTthreshold		= new ChannelInfoBuf();
      // This condition decides which header layout holds trigger filter, trigger type and STA/LTA
      // fields. The same test appears again below when filling and printing those rows; all copies
      // must stay identical or rows are filled but not printed, or printed empty.
      if (vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
        // Must run before the labels are appended so that the space comes first.
        Tthreshold.append(" ");//Add a space to make sure these are the same column width.
        DeTthreshold.append(" ");
      }
      Tthreshold.append("Trigger Threshold:");
      DeTthreshold.append("Detrigger Threshold:");
      ChannelInfoBuf staDuration		= new ChannelInfoBuf();
      staDuration.append(" STA Length(sec):");
      ChannelInfoBuf ltaDuration		= new ChannelInfoBuf();
      ltaDuration.append(" LTA Length(sec):");
      ChannelInfoBuf staLtaRatio		= new ChannelInfoBuf();
      staLtaRatio.append(" Trigger Ratio:");
      ChannelInfoBuf detriggerPercent	        = new ChannelInfoBuf();
      detriggerPercent.append(" Detrigger% of Trigger:");
      ChannelInfoBuf AlarmThreshold		= new ChannelInfoBuf();
      AlarmThreshold.append("Alarm Trig Threshold:");
      ChannelInfoBuf ChanVotes			= new ChannelInfoBuf();
      ChanVotes.append("Votes:");

      for (int chcnt = 0; chcnt < 3 && channel < event.getUsedChannels(); channel++, chcnt++) {

        // The trigger table starts each column six places further right than the other tables (24,
        // 40, 56), because its row labels are longer; "Detrigger% of Trigger:" with its leading
        // space is 23 characters. The first value then ends at column 33.
        int cur_column = 8+16*(chcnt+1);
        int value_column = cur_column + 9;
        int id_column = cur_column + 4;
        int chanIdx = event.channelIndex(channel) - 1;

        channelNumber.padTo(id_column);
        channelNumber.append("" + event.channelIndex(channel));

        //0 = amplitude threshold trigger
        int triggerType = 0;
        if(vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
          triggerType = event.getTriggerType(chanIdx);

          TriggerFilter.rightJustify(eVal(event.getTriggerFilterType(chanIdx), argv_TrigFilter, choiceTrigFilter), value_column);

          TriggerType.rightJustify(eVal(triggerType, argv_TrigType, choiceTrigType), value_column);
        }

        if(triggerType == 0) {
          // Thresholds are stored as fractions of full scale; 0.01 prints as 1.000%FS.
          Tthreshold.rightJustify(Misc.places(event.getThreshold(chanIdx)*100, 3)+"%FS", value_column);
          DeTthreshold.rightJustify(Misc.places(event.getDetriggerThreshold(chanIdx) *100,3)+"%FS", value_column);
          staDuration.rightJustify("----", value_column);
          ltaDuration.rightJustify("----", value_column);
          staLtaRatio.rightJustify("----", value_column);
          detriggerPercent.rightJustify("----", value_column);
        }
        else {
          Tthreshold.rightJustify("----", value_column);
          DeTthreshold.rightJustify("----", value_column);
          staDuration.rightJustify(Misc.places(event.getSTALength(chanIdx),		1), value_column);
          // The LTA length is printed as stored, with no rounding.
          ltaDuration.rightJustify(""+event.getLTALength(chanIdx), value_column);
          staLtaRatio.rightJustify(Misc.places(event.getSTALTATriggerRatio(chanIdx),	1), value_column);
          detriggerPercent.rightJustify(Misc.places(event.getSTALTADetriggerPercent(chanIdx),	0)+"%", value_column);
        }

        AlarmThreshold.rightJustify(Misc.places(event.getAlarmThreshold(chanIdx)	*100, 3)+"%FS", value_column);

        ChanVotes.rightJustify(""+event.getChannelVotes(chanIdx)			     , value_column);
      }
      buf = buf + channelNumber.toString(     ) + "\n";
      // Same extended-layout test as when filling, so placeholder rows for old headers stay
      // hidden.
      if(vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
        buf = buf + TriggerFilter.toString(     ) + "\n";
        buf = buf + TriggerType.toString(     ) + "\n";
      }
      buf = buf + Tthreshold.toString(	) + "\n";
      buf = buf + DeTthreshold.toString(	) + "\n";
      if(vol140 || (event.getRawInstrumentType() == 20 && event.getAppVersion() >= 1000)) {
        buf = buf + staDuration.toString(   ) + "\n";
        buf = buf + ltaDuration.toString(	) + "\n";
        buf = buf + staLtaRatio.toString(	) + "\n";
        buf = buf + detriggerPercent.toString(     ) + "\n";
      }
      buf = buf + AlarmThreshold.toString(	) + "\n";
      buf = buf + ChanVotes.toString(		) + "\n";

      buf = buf + "\n";
    }

    if (vol140) {
      String choiceAntiAliasString = "Causal";
      // Only the value 1 means causal; any other value is shown as non-causal.
      if (event.getAntiAliasFilter() != 1) choiceAntiAliasString = "Non-Causal";
      buf += "Anti-alias Filter: " + choiceAntiAliasString + "\n";
    }
    buf = buf + "External Trigger Votes: " + event.getExternalVotes() + "\n";
    buf = buf + "Keyboard Trigger Votes: " + event.getKeyboardVotes() + "\n";
    buf = buf + "Stream: Votes to trigger: " + event.getTriggerVotes()
                    + ", Votes to detrigger: " + event.getDetriggerVotes() + "\n";
    buf = buf + "\n";

    buf = buf + "GPS";
    buf = buf + eVal(event.getGpsMode(), argv_GpsMode, choiceGpsMode);
    buf = buf + "\n";

    buf = buf + "GPS turn on interval: " + event.getGpsTurnOnInterval() + " minute(s)\n";
    buf = buf + "GPS maximum on time: " + event.getGpsMaxTurnOnTime() + " minute(s)\n";
    buf = buf + "All times as set manually, or "
                  + Misc.places(event.getGpsLocalOffset(), 2) + " hour(s) from UTC if from GPS\n";

    buf = buf + "Clock Source:";
    buf = buf + eVal(event.getClockSource(), argv_ClockSrc, choiceClockSrc);
    buf = buf + "\n";

    buf = buf + "GPS Status byte decoded:\n";
    buf = buf + eMask(event.getGpsStatus(), argv_GpsStatus, choiceGpsStatus);

    buf = buf + "GPS SOH byte:\n";
    buf = buf + eVal(event.getGpsSOH(), argv_GpsSOH, choiceGpsSOH);
    buf = buf + "\n";

    buf = buf + "GPS updated the RTC "+event.getGPSRTCUpdates()+" times since last reset\n";

    buf = buf + "Drift at last two RTC updates to UTC: " + event.getGPSDrift(0) + " & " + event.getGPSDrift(1) + " msec\n";

    // Holds the two most recent GPS update times, each formatted like the event times.
    long updateTimes[] = {0, 0};
    updateTimes[0] = event.getGPSUpdate(0);
    updateTimes[1] = event.getGPSUpdate(1);
    buf = buf + "Last GPS update times were:\n  ";
    buf = buf + convertTime(updateTimes[0],false);
    buf = buf + " & ";
    buf = buf + convertTime(updateTimes[1],false);
    buf = buf + "\n";

    long updateTurnOnTimes[] = {0, 0};
    updateTurnOnTimes[0] = event.getGPSTurnOn(0);
    updateTurnOnTimes[1] = event.getGPSTurnOn(1);
    buf = buf + "Last GPS turn on times were:\n  ";
    buf = buf + convertTime(updateTurnOnTimes[0],false);
    buf = buf + " & ";
    buf = buf + convertTime(updateTurnOnTimes[1],false);
    buf = buf + "\n";

    long lastLocks[] = {0, 0};
    lastLocks[0] = event.getGpsLastLock(0);
    lastLocks[1] = event.getGpsLastLock(1);
    buf += "Last GPS lock times were:" + "\n  ";
    buf = buf + convertTime(lastLocks[0],false);
    buf = buf + " & ";
    buf = buf + convertTime(lastLocks[1],false);
    buf = buf + "\n";

    buf = buf + "Count of times GPS lock timed out: "+event.getGPSLockfailures()+"\n";
    buf = buf + "\n";

    buf = buf + "Modem strings [null terminated] from header:\n";
    buf = buf + "  Initialization: " + event.getModemInit() + "\n";
    buf = buf + "  Dialing prefix: " + event.getModemPrefix() + "\n";
    buf = buf + "  Dialing suffix: " + event.getModemSuffix() + "\n";
    buf = buf + "  Hangup command: " + event.getModemHangup() + "\n";
    buf = buf + "  Callout message: " + event.getModemCallMsg() + "\n";
    buf = buf + "  Callout acknowledge message: " + event.getModemAckMsg() + "\n";

    buf = buf + "Cellular phone parameters:\n";
    if (vol140) {
      String enabled = "disabled";
      // Bit 0 of the CPPC byte is reported only for the 1.40/1.50 header layout.
      if ((event.getModemCPPC() & 1) == 1) enabled = "enabled";

      buf = buf + "  Cellular Phone Power Control (CPPC) output " + enabled + "\n";
    }
    buf = buf + "  CPPC duration: " + event.getModemCPPCDuration() + " minutes\n";
    buf = buf + "  CPPC warmup: " + event.getModemCPPCWarmup() + " minutes\n";

    String issue_trigger = "disabled";
    // Bit 1 of the CPPC byte enables the cellular trigger, and bit 2 then chooses impulse timing
    // over duration timing. Bit 2 is ignored while bit 1 is clear.
    if ((event.getModemCPPC() & 2) == 2) issue_trigger = "enabled";
    buf = buf + "  Cellular trigger " + issue_trigger + "\n";
    if ((event.getModemCPPC() & 2) == 2) {
      if ((event.getModemCPPC() & 4) == 4) {
        buf = buf + "    Impulse trigger: pre-event + post-event\n";
      }
      else {
        buf = buf + "    Duration: CPPC duration + CPPC warmup\n";
      }
    }
    buf = buf + "  Call-in windows times or timed event start times:\n";

    // There are five windows, each given in minutes after midnight, and a negative value means
    // OFF. For example, 605 prints as 10:05.
    for (int cw = 0; cw < 5; cw++) {
      int offset = event.getModemCPPCWindow(cw);

      if (offset < 0) {
        buf = buf + "   OFF  ";
      }
      else {
        buf = buf + "   " + Misc.itoa(offset / 60, 2);
        buf = buf + ":" + Misc.itoa(offset % 60, 2);
      }
    }
    buf = buf + "\n";

    buf = buf + "Checkin Time (callout): ";
    if (event.getDailyCheckin()) {
      // Check-in time is given in minutes after midnight, split into hours and minutes the same
      // way as the call-in windows.
      buf = buf + Misc.itoa(event.getDailyCkiMinutes() / 60, 2);
      buf = buf + ":" + Misc.itoa(event.getDailyCkiMinutes() % 60, 2);
      buf = buf + ", skip " + event.getDailyCkiDays() + " days\n";
    }
    else {
      buf = buf + "Not active\n";
    }

    buf = buf + "Phone Numbers:\n";
    buf = buf + "  1: " + event.getPhoneNumber(0) + "    2: "+ event.getPhoneNumber(1) + "\n";

    buf = buf + "Auto answer/call modes:\n";
    // When no modem flags are set, "None" is printed and the call-completion line is skipped.
    if (event.getModemFlags() == 0) {
      buf = buf + "  None\n";
    }
    else {
      buf = buf + eMask(event.getModemFlags(), argv_ModemFlags, choiceModemFlags);
      buf = buf + "  Call completion ";
      if (event.getModemCompleteCall()) {
        buf = buf + "enabled\n";
      }
      else {
        buf = buf + "disabled\n";
      }
    }
    buf = buf + "Wait for connection "  + event.getModemWait()       + " seconds\n";
    buf = buf + "Pause "                + event.getModemPause()      + " seconds between calls\n";
    buf = buf + "Extend pause between calls " + event.getModemExtendCall() + " minutes\n";
    buf = buf + "Max dial attempts: "   + event.getModemMaxDials()   + "\n";
    buf = buf + "\n";
    
    // This block counts channels from _channelStorage rather than from the event header, and it
    // needs _channelStorage to be set; otherwise a NullPointerException is thrown here.
    for (i = 0; i < this._channelStorage.getChannels();	i+=3) {
      int channel = i; // field is one int.

      ChannelInfoBuf chanid = new ChannelInfoBuf();
      chanid.append("Ch");
      ChannelInfoBuf PeakToPeak = new ChannelInfoBuf();
      PeakToPeak.append("  Peak-to-peak:");

      for (int chcnt = 0; chcnt < 3 && channel < this._channelStorage.getChannels(); channel++, chcnt++) {

        int cur_column = 2+16*(chcnt+1);
        int value_column = cur_column + 10;

        chanid.padTo(cur_column + 4);
        chanid.append("" + this._channelStorage.getChannelID(channel));

        DataSet cdara = new DataSet(this._channelStorage.getData(channel));

        // Peak-to-peak is taken from the stored sample data and divided by 1000 for display in
        // volts; a span of 2500 prints as 2.500000V.
        PeakToPeak.rightJustify(Misc.places((cdara.maxPeak()-cdara.minPeak())/1000., 6)+"V", value_column);
      }

      buf = buf + chanid.toString(	) + "\n";
      buf = buf + PeakToPeak.toString() + "\n";

      buf = buf + "\n";
    }
    buf = buf + "\n";

    // The finished text is handed to the channel storage; the method returns nothing.
    this._channelStorage.setHeader(buf);

  }
}
