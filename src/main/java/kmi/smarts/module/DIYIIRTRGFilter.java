/*
 * Runs each arriving single-channel block through an IIR filter built from a coefficient file, or
 * passes samples through unchanged when the file cannot be used. onCreate reads the file twice,
 * first counting the coefficient lines after the gain line and then filling two arrays of that
 * size. onArrival feeds the block sample by sample and keeps only the samples for which the filter
 * reports an output, so a block can come out shorter. Start time, rate, channel and digitizer id
 * are copied to the published block.
 */
package kmi.smarts.module;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import kmi.seismic.Filter;
import kmi.seismic.IIRFilterImpl1;
import kmi.smarts.lib.SMARTSData;
import kmi.smarts.lib.SMARTSException;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class DIYIIRTRGFilter extends SMARTSModule {

    /**
     * Null when pass-through is selected; onArrival then copies input to output.
     */
    protected Filter _filter =           null;
    protected boolean _passThrough =     false;
    
    /**
     * Resetting here clears the filter history, so samples from before a restart do not feed into
     * new output.
     */
    public void onInit() {
        setReadyForShutdown();
        if(_filter != null) _filter.reset();
    }
    
    protected boolean isSingleChModule() { return true; }
    
/**
  *  A request has arrived on one of DataIn ports.
  */
    public void onArrival(String name, SMARTSData request) {        
        int input[] = null;
        int output[] = null;
        
        int nSamples = request.getNSamples();
        // The filter is given the rate of each block as it arrives.
        if(_filter != null)
            _filter.setSPS(request.getSPS());
        
        int oSamples = nSamples;
        input = request.getSamples();
        // Sized for the full input; oSample counts the filled entries and is the length passed to
        // setSamples.
        output = new int[oSamples];
        int i = 0;
        int oSample = 0;
        try {
            for(; i < nSamples; i++) {
                if(_filter != null) {
                    if(_filter.filter(input[i]) == true)
                        output[oSample++] = _filter.filtered();
                    } else
                        output[oSample++] = input[i];
                }
    
            SMARTSData data = new SMARTSData();
            data.setSamples(output, oSample);
            data.setStartTime(request.getStartTime());
            data.setSPS(request.getSPS());
            data.setChNumber(request.getChNumber());
            data.setDigitizerId(request.getDigitizerId());
    
            publishOutput(data);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Logs the sizes involved and then passes the exception on.
            System.err.println("nSamples=" + nSamples 
                + ", oSamples=" + oSamples + ", input.length=" + input.length);
            System.err.println(e.toString());
            throw e;
        }
    }
    
        
    protected void onCreate() throws SMARTSException {
       String coefficientFile = null;
       int delay, order, nDataLines, flag, index;
       // Number of settling samples handed to the IIR filter; defaults to 0.
       int nSettleSamples = getConfig().getInt("SamplesToSettle",0);
       nDataLines = 0;
       delay = flag = 0;
       order = 1;
       coefficientFile = FileUtil.fixPath(getConfig().getValue("Coefficients",""));
       
       // An empty name selects pass-through, and the read below still runs and fails into the
       // catch, which selects pass-through again.
       if(coefficientFile.length() == 0) {
           UserMsg.error(
               "Invalid coefficient file name, defaulting to pass-thru filter.");
           _passThrough = true;
       }
       double gain = 0;
       double co1[] = null;
       double co2[] = null;

       try {        
            BufferedReader br = 
                new BufferedReader(new FileReader(coefficientFile));
            String line;
            flag = 0;
            // First pass: the first non-comment, non-empty line is the gain line and is not
            // counted. Example: a gain line and three coefficient lines give nDataLines 3.
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(";") || line.length() <= 0 )
                    continue;
                if(flag != 0)
                    ++nDataLines;
                else  flag = 1;
            }
            br.close();
            co1 = new double[nDataLines];
            co2 = new double[nDataLines];
            // Fill arrays
            flag = 0;
            index = 0;
            br = 
                new BufferedReader(new FileReader(coefficientFile));
            // Second pass: a gain line with exactly one token, then lines of exactly two tokens,
            // the first stored in co2 and the second in co1. Any other count selects
            // pass-through; blank lines are skipped as in the first pass.
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if(line.startsWith(";") || line.length() <= 0)
                    continue;
                StringTokenizer tok = new StringTokenizer(line," \r\n\t");
                if(flag != 0) {
                    if(tok.countTokens() == 2) {
                        co2[index] = 
                          Misc.atod(tok.nextToken());
                        co1[index++] = 
                          Misc.atod(tok.nextToken());
                    } else {
                        UserMsg.error("Wrong coefficient count, "
                           + "defaulting to pass-thru filter.");
                        _passThrough = true;
                   }
               } else {
                    flag = 1;               
                    if(tok.countTokens() == 1) {
                        gain = Misc.atod(tok.nextToken());
                   } else {
                        UserMsg.error("Wrong gain count, "
                          + "defaulting to pass-thru filter.");
                        _passThrough = true;
                   }
                }
            }
            br.close();
            } catch (IOException e) {
                UserMsg.error(e.toString() 
                    + ": Problems reading coefficients file, "
                    + "defaulting to pass-thru filter.");
                _passThrough = true;
            }
        // With pass-through selected the arrays are dropped; otherwise the filter is built with
        // delay 0 and order 1 and the gain read from the file.
        if (_passThrough == true) _filter = null;
        else {
            IIRFilterImpl1 iir = 
                new IIRFilterImpl1(nSettleSamples);
            iir.setCoefficients(co1,co2, gain, delay, order);
            _filter = iir;
        } 
    }
    
    
 
    
    /**
     * Category reported for this module.
     */
    public String getCategory()
        {
        return "TriggerFilter";
        }
} /* DIYIIRTRGFilter */
