/*
 * Combines the samples of one or more physical channels into one virtual trace per block, then
 * filters and integrates it to track peak values published as runtime parameters with an alarm
 * level. Callers fill the inherited dataArray, check readyForProcessing, then call doCalculations,
 * which runs doCalcs, holds off publishing for the first calls, publishes, and clears the slots.
 * The type picks how channels combine: 1 per-sample maximum, 2 weighted sum with weights from
 * OASISBeSafeSettings.cfg, 3 root of summed squares. Peaks, the alarm level and the two integrator
 * sums persist across blocks and are only ever raised or accumulated here. Test channels use
 * testDataArray, skip filter and config setup, and stop after the Pfa step.
 */
package kmi.smarts.lib;

import java.util.StringTokenizer;
import java.util.Vector;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class VirtualChannel extends VirtualChannelObject {
	
	boolean firstPass = true;
	boolean readyForProcessing = false;
	/**
	 * True for type 0 or below; such a channel always counts as ready and publishes zeros.
	 */
	boolean unused = true;
	/**
	 * Running integrator sums carried across blocks so integration is continuous: _lastOutput2 for
	 * the first integral, _lastOutput for the second.
	 */
	double _lastOutput = 0, _lastOutput2 = 0;
	
	/**
	 * Number of used doCalculations calls that compute but publish nothing; peaks can still rise
	 * during them because doCalcs runs first.
	 */
	int triggerHoldOff = 90;
	
	/**
	 * Weight strings loaded once, indexed by position in dataArray.
	 */
	Vector constants = null; //for weighting the algebraic sum
	
	/**
	 * Cleared after the first SPS check, so a mismatch is reported at most once per instance.
	 */
	boolean spsWarning = true;

	
	
	public VirtualChannel(int type) { 
		setType(type);
		if (type > 0) unused = false;
		
		if(!testChannel){
			try {
				// If one filter throws, those created before it are kept and the rest stay
				// unassigned.
				pfaFilter = createFilter("vCoeffs.txt");				
				pfvFilter = createFilter("pIntCoeffs.txt"); 
				pfdFilter1 = createFilter("dCoeffs.txt");
				pfdFilter2 = createFilter("pIntCoeffs2.txt");
			}
			catch (Exception ex) {
				UserMsg.error("Failed to create filter(s).  Please check filter files and definitions. Error: " + ex);
			}
			
			try {
				ConfigFile beSafeCfg = new ConfigFile("OASISBeSafeSettings.cfg");
				beSafeCfg.read();
				// Rolling mean window length; defaults to 100 when the setting is absent.
				totalSeconds = Misc.atoi(beSafeCfg.getValue("RollingMeanSeconds", "100"));
				} //get the length of time that the rolling mean covers
			catch (Exception ex) {
				UserMsg.error("Failed to get rolling mean seconds value from config for vch " + 
								vChannelNumber + ".  Error: " + ex);
				}
		}
	}

	//for creating test vChannels
	public VirtualChannel(int type, boolean isTestChannel){
		// Builds no filters and reads no config, so only the type-combination and Pfa steps of
		// doCalcs can run.
		setType(type);
		if (type > 0) unused = false;
		if (isTestChannel) testChannel = isTestChannel;
	}
	
	public boolean readyForProcessing(){
		if (unused) return true;
		
		// Any empty slot means data for this block is still arriving.
		for (int i = 0; i < dataArray.length; i++) {
			if (dataArray[i] == null) return false;
		}	
		return true;
	}
	
	public void clearDataArray(){
		if(dataArray != null && dataArray.length > 0){
			for (int i = 0; i < dataArray.length; i++) {
				dataArray[i] = null;
			}
		}
	}

	public boolean isUnused() {
		return unused;
	}

	public void doCalculations(){
		//if this vChannel is unused, publish zeroes and do nothing
		if(unused){
			// Unused channels publish zero for every value and skip all processing.
			RuntimeParams.setParam("OASISVch" + 
					vChannelNumber + 
					"AlarmLevel", "0");
			RuntimeParams.setParam("OASISVCh" + 
					vChannelNumber + 
					"Pfa" , "0");
			RuntimeParams.setParam("OASISVCh" + 
					vChannelNumber + 
					"Pfv" , "0");
			RuntimeParams.setParam("OASISVCh" + 
					vChannelNumber + 
					"Pfd" , "0");
			RuntimeParams.setParam("OASISVCh" + 
					vChannelNumber + 
					"Pid" , "0");
			return;
		}

		doCalcs();
		if (this.testChannel) return;

		// Data is dropped during hold-off so the next block starts with empty slots.
		if (triggerHoldOff > 0) {
			triggerHoldOff--;
			for (int i = 0; i < this.dataArray.length; i++) this.dataArray[i] = null;
			return;
		}

		//publish data
		RuntimeParams.setParam("OASISVCh" + 
				vChannelNumber + 
				"Pfa" , "" + curPfa);
		RuntimeParams.setParam("OASISVCh" + 
				vChannelNumber + 
				"Pfv" , "" + curPfv);
		RuntimeParams.setParam("OASISVCh" + 
				vChannelNumber + 
				"Pfd" , "" + curPfd);

		int temp = 0;

		//Is this over a threshold?
		if (curPfa > pfa1 || curPfv > pfv1) temp = 1;
		if (curPfa > pfa2 || curPfv > pfv2) temp = 2;
		if (curPfa > pfa3 || curPfv > pfv3) temp = 3;
		if (curPfa > pfa4 || curPid > pid1) temp = 4;
		if (curPid > pid2) temp = 5;
		if (curPid > pid3) temp = 6;

		// The alarm level latches: a lower result never lowers it.
		if (temp > currentAlarmLevel) currentAlarmLevel = temp;
		RuntimeParams.setParam("OASISVch" + 
				vChannelNumber + 
				"AlarmLevel" , "" + currentAlarmLevel);

		this.clearDataArray();//release data arrays
	}

	public void doCalcs(){
		int numEntries = 0;
	
		// The first channel's sample count sets the block length for all channels.
		if (!this.testChannel) numEntries = this.dataArray[0].getNSamples();
		else numEntries = testDataArray[0].length;
	
		//Check to see that the virtual channel is constructed with physical
		//channels that have all the same, SPS.
		if (spsWarning) { 
			int tempSPS = 0;
			SMARTSData tempData = null;
			for (int i = 0; i < this.dataArray.length; i++) {
				tempData = dataArray[i];
				// The first channel's SPS is the reference; the first differing channel triggers
				// one error and ends the check.
				if (tempSPS == 0) tempSPS = tempData.getSPS();
				else if (tempData.getSPS() != tempSPS) {
					UserMsg.error("SPS mismatch in physical channels assigned to virtual channel " + 
		    						this.vChannelNumber + ".  Problems may occur.  Please correct.");
					break;
				}
			}
			spsWarning = false;
		}
		
		int[] vResults = new int[numEntries];
		// A block is assumed to be one second, so its sample count doubles as the rate.
		int samplesPerSecond = numEntries; //only handling one second samples right now
	
		//Grab the meanCalc so that we don't have to create a new one all the time.
		if (this.meanCalc == null) //get the mean calculator
			meanCalc = new MeanCalculator(samplesPerSecond);
		
		//Set the filters' SPS at run time
		if (!this.testChannel) {
			pfaFilter.setSPS(samplesPerSecond);
			pfvFilter.setSPS(samplesPerSecond);
			pfdFilter1.setSPS(samplesPerSecond);
			pfdFilter2.setSPS(samplesPerSecond);
			firstPass = false;
		}

		if (!this.testChannel) {
			// Zero means not yet looked up, so each lookup runs once, keyed by the first channel's
			// digitizer id and channel number substituted into the template.
			if (chfsadc == 0) {
				Parameters fschparams = RuntimeParams.getParams();
				String fschdoublekey = "$sta$.ch$ch$.FullScaleADCCounts";
				String temp1 = ParamsList.tokenize(fschdoublekey, "sta", dataArray[0].getDigitizerId());
				String temp2 = ParamsList.tokenize(temp1, "ch", dataArray[0].getChNumber() + "");
				chfsadc = fschparams.getDouble(temp2, 8388608);
			}
			if (chfs == 0) {
				Parameters fschparams = RuntimeParams.getParams();
				String chdoublekey = "$sta$.ch$ch$.FullScale";
				String temp1 = ParamsList.tokenize(chdoublekey, "sta", dataArray[0].getDigitizerId());
				String temp2 = ParamsList.tokenize(temp1, "ch", dataArray[0].getChNumber() + "");
				chfs = fschparams.getDouble(temp2, 2.5);
			}
			if (chsens == 0) {
				Parameters fschparams = RuntimeParams.getParams();
				String chsensdoublekey = "$sta$.ch$ch$.Sensitivity";
				String temp1 = ParamsList.tokenize(chsensdoublekey, "sta", dataArray[0].getDigitizerId());
				String temp2 = ParamsList.tokenize(temp1, "ch", dataArray[0].getChNumber() + "");
				chsens = fschparams.getDouble(temp2, 1.25);	
			}
		}
		else{
			chfsadc = 8388608;
			chfs = 2.5;
			chsens = 1.25;
			scaleFactor = (1.0 / chfsadc * chfs / chsens * 980.665);
		}
		
		// Converts counts to output units: with the defaults, 1 / 8388608 * 2.5 / 1.25 * 980.665
		// is about 0.000234 per count.
		if (scaleFactor == 0) scaleFactor = (1.0 / chfsadc * chfs / chsens * 980.665);

		// Any other type leaves vResults all zero.
		switch (this.vChannelType){
			case 1: vResults = getMaxAccelResult(numEntries);
				break;
			case 2: vResults = getAlgebraicSum(numEntries);
				break;
			case 3: vResults = getGeoResultant(numEntries);
				break;
		}
				
		//PFA filter
		int[] vFiltered = new int[numEntries];
		for (int i = 0; i < numEntries; i++) {
			// Samples for which filter returns false stay 0 in vFiltered.
			if (pfaFilter.filter(vResults[i])) vFiltered[i] = pfaFilter.filtered();
		}
	
		double temp = -1;
		// Pfa is the largest scaled deviation of the unfiltered combined sample from the mean
		// computed by meanCalc.
		for (int i = 0; i < numEntries; i++) {
			temp = meanCalc.getMean(vResults, i);
			temp = Math.abs(vResults[i] - temp) * scaleFactor;
			if (temp > curPfa) curPfa = temp;
		}
	
		if(this.testChannel){
			this.testData = vResults;
			return;
		}
	
		//Integrate vFiltered
		int[] pIntAccel = new int[numEntries];
		// Rectangular integration with step 1/SPS, e.g. 0.01 at 100 SPS; results round half away
		// from zero, so 2.5 gives 3 and -2.5 gives -3.
		double Dt = 1.0 / this.dataArray[0].getSPS();
		for (int i = 0; i < numEntries; i++) {
			_lastOutput2 += vFiltered[i] * Dt;
	
			if (_lastOutput2 < 0) pIntAccel[i] = (int) (_lastOutput2 - 0.5);
			else pIntAccel[i] = (int) (_lastOutput2 + 0.5);
		}
	
		//Filter the results
		int[] pIntFiltered = new int[numEntries];
		for (int i = 0; i < numEntries; i++) {
			// Pfv is the largest scaled magnitude of the filtered first integral.
			if (pfvFilter.filter(pIntAccel[i])) { //pfv filter
				pIntFiltered[i] = pfvFilter.filtered();
				if (Math.abs(pIntFiltered[i]) * scaleFactor
						> this.curPfv)
					this.curPfv = Math.abs(pIntFiltered[i]) * scaleFactor;
			}
		}		
	
		//PFD filter
		int[] pfdTemp = new int[numEntries];
		for (int i = 0; i < numEntries; i++) {
			// A second filter and integration stage derives Pfd from the filtered first integral.
			if (pfdFilter1.filter(pIntFiltered[i])) pfdTemp[i] = pfdFilter1.filtered();
		}
	
		// Integrate pfdTemp.
		int[] pfdTemp2 = new int[numEntries];
		double Dt2 = 1.0 / this.dataArray[0].getSPS();
		for (int i = 0; i < numEntries; i++) {
			_lastOutput += pfdTemp[i] * Dt2;
	
			if (_lastOutput < 0) pfdTemp2[i] = (int) (_lastOutput - 0.5);
			else pfdTemp2[i] = (int) (_lastOutput + 0.5);
		}
	
		//Filter the integral.
		lastFilteredPfd = new int[numEntries];
		for (int i = 0; i < numEntries; i++) {
			if (pfdFilter2.filter(pfdTemp2[i]))	{ //pfd filter
				lastFilteredPfd[i] = pfdFilter2.filtered();
				if (Math.abs(lastFilteredPfd[i]) * scaleFactor > this.curPfd)
					this.curPfd = Math.abs(lastFilteredPfd[i]) * scaleFactor;
			}
		}
	}
	
	public double calcPfv() {

		return 0;
	}

	public double calcPid() {
		return 0;
	}

	public int[] getMaxAccelResult(int numEntries){
		int[] maxAccelResult = new int[numEntries];

		if (!this.testChannel) {
			// With one channel the result is a copy of its samples.
			if (dataArray.length == 1){ // Only one physical channel...this is easy
				int[] chData = dataArray[0].getSamples();
				for(int i = 0; i < numEntries; i++){
					int tempMax = chData[i];
					if (chData[i] > tempMax)
						tempMax = chData[i];
					maxAccelResult[i] = tempMax;
				}
			}
			else if (dataArray.length > 1){
				for(int i = 0; i < numEntries; i++){
					// Signed maximum seeded by the first channel, not the largest magnitude:
					// samples -5 and 3 give 3; channels shorter than the index are skipped.
					int tempMax = dataArray[0].getSamples()[i];
					for (int j = 0; j < dataArray.length; j++) {
						int[] tempData = dataArray[j].getSamples();
						if (i + 1 <= tempData.length)
							if(tempData[i] > tempMax) tempMax = tempData[i];
						maxAccelResult[i] = tempMax;
					}
				}
			}
		}
		else { //This is for a test vChannel
			if (testDataArray.length == 1){ // Only one physical channel...this is easy
				int[] chData = testDataArray[0];
				for(int i = 0; i < numEntries; i++){
					int tempMax = chData[i];
					if (chData[i] > tempMax)
						tempMax = chData[i];
					maxAccelResult[i] = tempMax;
				}
			}
			else if (testDataArray.length > 1){
				for(int i = 0; i < numEntries; i++){
					int tempMax = testDataArray[0][i];
					for (int j = 0; j < testDataArray.length; j++) {
						int[] tempData = testDataArray[j];
						if (i + 1 <= tempData.length)
							if(tempData[i] > tempMax) tempMax = tempData[i];
						maxAccelResult[i] = tempMax;
					}
				}
			}
		}
		
		return maxAccelResult;
	}

	public int[] getAlgebraicSum(int numEntries){
		int[] algebraicSumResult = new int[numEntries];
		if (!this.testChannel) {
			for(int i = 0; i < numEntries; i++){
				double tempSum = 0;			
				for (int j = 0; j < dataArray.length; j++) {
					// Each channel gets the weight at its position; e.g. weights "1,-1" with
					// samples 10 and 4 give 6.
					double a = getAConstant(j);
					if (i + 1 <= this.dataArray[j].getSamples().length)
						tempSum += a * this.dataArray[j].getSamples()[i];
				}
				algebraicSumResult[i] = (int) Math.round(tempSum);			
			}
		}
		//This is a test vChannel.
		else {
			for(int i = 0; i < numEntries; i++){
				double tempSum = 0;			
				for (int j = 0; j < testDataArray.length; j++) {
					double a = getAConstant(j);
					if (i + 1 <= testDataArray[j].length)
						tempSum += a * testDataArray[j][i];
				}
				algebraicSumResult[i] = (int) Math.round(tempSum);			
			}
			
		}
		return algebraicSumResult;
	}

	public int[] getGeoResultant(int numEntries){
		int[] geoResult = new int[numEntries];
		double tempSum = 0;

		if (!this.testChannel) {
			for(int i = 0; i < numEntries; i++){
				tempSum = 0;
				for (int j = 0; j < dataArray.length; j++) {
					// Root of summed squares across channels: samples 3 and 4 give 5.
					if (i + 1 <= dataArray[j].getSamples().length)
						tempSum += Math.pow(dataArray[j].getSamples()[i], 2);
				}
				geoResult[i] = (int) Math.round(Math.sqrt(tempSum));			
			}
		}
		else {
			for(int i = 0; i < numEntries; i++){
				tempSum = 0;
				for (int j = 0; j < testDataArray.length; j++) {
					if (i + 1 <= testDataArray[j].length)
						tempSum += Math.pow(testDataArray[j][i], 2);
				}
				geoResult[i] = (int) Math.round(Math.sqrt(tempSum));			
			}

		}
		return geoResult;
	}

	public double getAConstant(int index) {
		//Grab the constants file if it hasn't already been done
		if (constants == null) {
			constants = new Vector();
			try {
				ConfigFile beSafeCfg = new ConfigFile("OASISBeSafeSettings.cfg");
				beSafeCfg.read();
				String constantsStr = beSafeCfg.getValue("VChannel" + this.vChannelNumber + "Constants", "NONE");
				if(constantsStr.equals("NONE")) return 1;
				StringTokenizer strTok = new StringTokenizer(constantsStr, (","));
				int numTokens = strTok.countTokens();
				for(int i = 0; i < numTokens; i++){
					constants.add(strTok.nextToken());
				}
			}
			catch (Exception ex) {
				UserMsg.error("Failed to get constant value from config for vch " + 
								vChannelNumber + ".  Error: " + ex);
				return 1;
			}
		}
		//Test channels are treated as channel 1.
		if (this.testChannel) this.vChannelNumber = 1; 
		
		try {
			// An index past the listed weights, or a value that fails to parse, falls back to
			// weight 1.
			if (constants.size() < index + 1) return 1;
			return Misc.atod((String)constants.elementAt(index));
		}
		catch (Exception ex) {
			UserMsg.error("Failed to get constant value from config for vch " + 
							vChannelNumber + ".  Error: " + ex);
			return 1;
		}
	}

	
}
