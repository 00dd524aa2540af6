package kmi.smarts.module;

import java.util.StringTokenizer;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/************************************************************************************/
/* OASISSimpleDrift.java: class kmi.smarts.module.OASISSimpleDrift 		    */
/************************************************************************************/
/* Description:									    */
/* A class that pairs blocks of two displacement channels with the same start time, */
/* scales the second channel to the units of the first and publishes the difference */
/* (the drift) on its own channel number.					    */
/*									    */
/* This class implements a SMARTS module category "OASISDrift".  SMARTS modules    */
/* are used for all data processing within SMARTS, including triggers,  data	    */
/* input, and data output.							    */
/************************************************************************************/

public class OASISSimpleDrift extends SMARTSModule {

	int _ch1Accel=-1;
	int _ch2Accel=-1;
	int _ch1Disp=-1;
	int _ch2Disp=-1;
	boolean _channelsValid=false;
	double div=0;
	// identifier of the digitizer associated with this module
	String _digitizerId=null;
	int _channelNumber=1;
	
	static final int DRIFT_ARRAY_SIZE=60;
	SMARTSData _ch1Data[]=new SMARTSData[DRIFT_ARRAY_SIZE];
	SMARTSData _ch2Data[]=new SMARTSData[DRIFT_ARRAY_SIZE];
  
  /************************************************************************************/
  /* onInit: called when the system is initialized.  Marks the module ready for shutdown */
  /************************************************************************************/
  public void onInit() {
    setReadyForShutdown();
  }
    
  /************************************************************************************/
  /* onCreate: called when SMARTS is executing a module, before data processing begins*/
  /************************************************************************************/
  protected void onCreate() throws SMARTSException {

    super.onCreate();

    Parameters hardwareConfig = getHardwareConfig();
	_digitizerId=getConfig().getValue("DigitizerId","dig1");
	_channelNumber=getConfig().getInt("ChannelNumber",1);
		
	String chIdTemplate=ParamsList.tokenize("$sta$.ch$ch$.Id","sta",_digitizerId);
	  	
    int nChannels = getConfig().getInt("NPhysicalChannels", 0);

	// Displacement channels are numbered after the first 2*nChannels channel numbers, so a
	// hardware channel at index i maps to displacement channel i+2*nChannels+1; with 3 physical
	// channels, channel 2 maps to 8.
	int dispOffset=nChannels*2;

    String configChanels = getConfig().getValue("Drift");
    
    if(configChanels != null){
    	
    	
		StringTokenizer tz=new StringTokenizer(configChanels, ":");
	
		// Drift must have exactly two colon-separated names; otherwise no message is logged and
		// the module is counted as offline.
		if(tz.countTokens()==2){
	
			String ch1 = tz.nextToken();
			String ch2 = tz.nextToken();
			
			// Names are compared ignoring case, so "A1:a1" is rejected.
			if(!ch1.equalsIgnoreCase(ch2))
			{
				
				_ch1Accel=-1;
				_ch2Accel=-1;
				_ch1Disp=-1;
				_ch2Disp=-1;
				// look for the acceleration channel
				for(int i=0;i<nChannels;i++){

					String chToken=ParamsList.tokenize(chIdTemplate,"ch",""+(i+1));
					if(hardwareConfig.getValue(chToken)!=null){
						if(hardwareConfig.getValue(chToken).equalsIgnoreCase(ch1)){
							_ch1Accel=i+1;
							_ch1Disp=i+dispOffset+1;
						}
						// If several hardware channels carry the same name, the highest-numbered
						// one wins.
						if(hardwareConfig.getValue(chToken).equalsIgnoreCase(ch2)){
							_ch2Accel=i+1;
							_ch2Disp=i+dispOffset+1;
						}
					}
				}
				
				// Both names must resolve to a hardware channel; -1 marks an unresolved one.
				if(_ch1Disp > 0 && _ch2Disp > 0)
					_channelsValid=true;
				else{
					if (_ch1Disp==-1) {
						UserMsg.error(getName()+": " + ch1 + " is not a valid input channel.");
					}
					if (_ch2Disp==-1) {
						UserMsg.error(getName()+": " + ch2 + " is not a valid input channel.");
					}
				}
			}
			else
			{
				UserMsg.error(getName()+": " + ch1 + " cannot be compared with itself to compute drift.");
			}
		}
    }

    // for the channel set, validate correctly
	if(_channelsValid){
		// initialize the buffer of prior arriving channel data
		for (int b=0;b<DRIFT_ARRAY_SIZE;b++) {
			_ch1Data[b]=null;
			_ch2Data[b]=null;
		}		
		
		// setup a params for the parameters for the channels
		double ch1Up = hardwareConfig.getDouble(
				ParamsList.tokenize(
						ParamsList.tokenize("$sta$.ch$ch$.OffsetUp", "sta", _digitizerId),
						"ch", 
						_ch1Accel+""), 0d);
		double ch2Up = hardwareConfig.getDouble(
								ParamsList.tokenize(
									ParamsList.tokenize("$sta$.ch$ch$.OffsetUp", "sta", _digitizerId),
									"ch", 
									_ch2Accel+""), 0d);		

		// Stores the absolute difference of the two OffsetUp values times 100, so offsets 3.5 and
		// 0.5 give "300.0".
		RuntimeParams.setParam(
			ParamsList.tokenize(
					ParamsList.tokenize("$sta$.ch$ch$.InterStoryOffset","sta",_digitizerId),
					"ch",
					_channelNumber+""),
			Math.abs(ch1Up-ch2Up)*100
			+"");		
		
		// Published as "disp1:disp2", for example "7:8".
		RuntimeParams.setParam(
				ParamsList.tokenize(
						ParamsList.tokenize("$sta$.ch$ch$.DriftPair","sta", _digitizerId),
						"ch",
						_channelNumber+""),
				_ch1Disp + ":" + _ch2Disp);
				

		// Alternate Drift Level Settings
	    String altDriftLevel1 = getConfig().getValue("AltDriftLevel1");
	    String altDriftLevel2 = getConfig().getValue("AltDriftLevel2");
	    String altDriftLevel3 = getConfig().getValue("AltDriftLevel3");
	    
	    String[] alternateDriftLevels={altDriftLevel1,altDriftLevel2,altDriftLevel3};
	   
	    // Validates the alternate drift levels
	    boolean validLevels = true;
	    boolean nonSpecified = false;
	    
	    // quick test to see if any don't exist.
	    for (int i = 0; i < alternateDriftLevels.length; i++){
	    	if (alternateDriftLevels[i] == null){
	    		validLevels = false;
	    		break;
	    	}
	    }
	    
	    // When no alternate level is configured at all, nothing is set and no error is reported;
	    // only a partial or invalid set is reported.
	    if (alternateDriftLevels[0] == null && alternateDriftLevels[1] == null && alternateDriftLevels[2] == null){
	    	nonSpecified = true;
	    }
	    
	    // Test the drift levels to see if they're legal
	    double lastLevel = 0;
	    if (validLevels){ 
		    
		    for (int i = 0; i < alternateDriftLevels.length; i++){
		    	double current = Misc.atof(alternateDriftLevels[i]);
		    	
		    	// Each level must be positive and strictly above the previous one, so 0.5, 1, 1.5
		    	// is accepted and 1, 1, 2 is rejected.
		    	if (current <= 0){
		    		validLevels = false;
		    		break;
		    	}
		    	
		    	// checking if level is greater than the one before.
		    	if (!(current > lastLevel)){
		    		validLevels = false;
		    		break;
		    	}
		    	
		    	lastLevel = current;
		    }	    	
	    }
	    
	    
	    // set params in the runtime params
	    if (validLevels){

		    for (int i = 0; i < alternateDriftLevels.length; i++){
		    	// Levels are stored divided by 100, so "0.5" becomes 0.005.
		    	double current = Misc.atof(alternateDriftLevels[i])/100.0;
		    	
		    	RuntimeParams.setParam(
		    			ParamsList.tokenize(
		    					ParamsList.tokenize("$sta$.ch$ch$.AltDriftLevel" + (i+1), "sta", _digitizerId),
		    					"ch",
		    					_channelNumber+""),
		    			current+"");
		    }
	    }
	    else if (!nonSpecified){ // levels missing, not positive or not ascending
	    	UserMsg.error(getName()+": 3 Alternate drift levels must be in ascending order - ignored.");
	    }

	}
	else{
		// increment the number of channels currently invalid
		RuntimeParams.incIntParam("NOfflineChannels",1);
	}
	// Reached whether or not the channels are valid, so an unconfigured module does not block
	// shutdown.
	setReadyForShutdown();
  }

  /************************************************************************************/
  /* onArrival: called when SMARTS data arrives from some input (trigger, source, etc.*/
  /************************************************************************************/
  public void onArrival(String arrivingFrom, SMARTSData newData) {
	// make sure that we validated the channels.
	if(_channelsValid){
		boolean didAdd=false;
		// check if we have a displacement data element that matches what was given
		if(newData.getChNumber()==_ch1Disp){		
			// take the first empty slot, or else the slot with the oldest start time
			long minTimeStamp = Long.MAX_VALUE;
			int writeIndex=-1;
			for(int k=0;k<DRIFT_ARRAY_SIZE;k++) {
				if (_ch1Data[k] == null) {
					writeIndex=k;
					break;
				} else if (_ch1Data[k].getNominalStartTime() < minTimeStamp) {
					minTimeStamp = _ch1Data[k].getNominalStartTime();
					writeIndex=k;
				}				
			}
			if (writeIndex>=0) {		
				// write the block to the buffer of the first channel
				_ch1Data[writeIndex]=newData;
				didAdd=true;
			}
		} else if(newData.getChNumber()==_ch2Disp) {
			// take the first empty slot, or else the slot with the oldest start time
			long minTimeStamp = Long.MAX_VALUE;
			int writeIndex=-1;
			for(int k=0;k<DRIFT_ARRAY_SIZE;k++) {
				if (_ch2Data[k] == null) {
					writeIndex=k;
					break;
				} else if (_ch2Data[k].getNominalStartTime() < minTimeStamp) {
					minTimeStamp = _ch2Data[k].getNominalStartTime();
					writeIndex=k;
				}				
			}
			if (writeIndex>=0) {		
				// write the block to the buffer of the second channel
				_ch2Data[writeIndex]=newData;
				didAdd=true;
			}
		}
		// if new data was added, attempt to process the data!
		if (didAdd) {
			// Every buffered channel 1 block is checked against every channel 2 block, so blocks
			// can arrive in any order and still pair on equal nominal start times.
			for (int i1=0;i1<DRIFT_ARRAY_SIZE;i1++) {
				if (_ch1Data[i1]==null) {
					continue;
				} else {
					SMARTSData d1=_ch1Data[i1];
					long t1=d1.getNominalStartTime();
					for (int i2=0;i2<DRIFT_ARRAY_SIZE;i2++) {
						if (_ch2Data[i2]==null) {
							continue;
						} else {
							SMARTSData d2=_ch2Data[i2];
							if (d1.getNominalStartTime()==d2.getNominalStartTime()) {
								// same block.
								int ns=d1.getNSamples();
								int ns2=d2.getNSamples();
								// take the min of the two samples
								if (ns2<ns) { ns=ns2; }
								
								// The scale factor is computed on the first matched pair and
								// reused for all later blocks, so runtime parameters changed after
								// that point have no effect here.
								if(div==0.0)
								{
									
									double lsbTerm1=1.0/RuntimeParams.getParams().getDouble(
											ParamsList.tokenize(
													ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId),
													"ch", _ch1Accel+""),
													8388608.0);
									lsbTerm1=lsbTerm1*RuntimeParams.getParams().getDouble(
											ParamsList.tokenize(
													ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", _digitizerId),
													"ch", _ch1Accel+""),
													2.5);
									lsbTerm1=lsbTerm1/RuntimeParams.getParams().getDouble(
											ParamsList.tokenize(
													ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", _digitizerId),
													"ch", _ch1Accel+""),
													1.25);
									
									
									double lsbTerm2=1.0/RuntimeParams.getParams().getDouble(
											ParamsList.tokenize(
													ParamsList.tokenize("$sta$.ch$ch$.FullScaleADCCounts", "sta", _digitizerId),
													"ch", _ch2Accel+""),
													8388608.0);
									lsbTerm2=lsbTerm2*RuntimeParams.getParams().getDouble(
											ParamsList.tokenize(
													ParamsList.tokenize("$sta$.ch$ch$.FullScale", "sta", _digitizerId),
													"ch", _ch2Accel+""),
													2.5);
									lsbTerm2=lsbTerm2/RuntimeParams.getParams().getDouble(
											ParamsList.tokenize(
													ParamsList.tokenize("$sta$.ch$ch$.Sensitivity", "sta", _digitizerId),
													"ch", _ch2Accel+""),
													1.25);
									
									// div is channel 2's units per count over channel 1's units
									// per count, so multiplying channel 2 counts by it gives
									// channel 1 counts; with identical settings on both channels
									// div is 1.
									div=lsbTerm2/lsbTerm1;
								}
								
								// division scaling set
								// scale the displacement data
								double scaledDisp[]=new double[ns];
								int dispSamples[]=d2.getSamples();
								for (int i3=0;i3<ns;i3++) { scaledDisp[i3]=dispSamples[i3]*div; }

								int result[]=new int[ns];
								int s1[]=d1.getSamples();
								// copy the final answer in
								for (int i3=0;i3<ns;i3++) { result[i3]=s1[i3]-(int)Math.round(scaledDisp[i3]); }
								
								// add the new data (using a different channel number)
								SMARTSData newData2=new SMARTSData(result, d1.getStartTime(), ns,_channelNumber, _digitizerId);
								publishOutput(newData2);
								
								// clear the used buffer slots
								_ch1Data[i1]=null;
								_ch2Data[i2]=null;
							}
						}
					}				
				}
			}
			
		}
	    
	}
  }

  /************************************************************************************/
  /* getCategory: returns the name/category of the module, as used in SMARTS module XML lists*/
  /************************************************************************************/
  public String getCategory() {		
    return("OASISDrift");
  }

}
