/*
 * Base state for one virtual channel, extended by subclasses that supply calcPfv and calcPid. Each
 * object holds its parent channel ids, the pfa, pfv and pid threshold levels, the running peak
 * values curPfa to curPid, an alarm level, and IIR filters that createFilter builds from a
 * coefficient file. resetAlarm returns the peaks and alarm level to zero and restarts the nested
 * MeanCalculator, which keeps a running mean over a window derived from totalSeconds. Most other
 * members are plain accessors for display and test data.
 */
package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import kmi.seismic.IIRFilterImpl1;
import kmi.tools.Misc;

public abstract class VirtualChannelObject {


  Vector parentChannels = new Vector();
  double pfa1 = 0;
  double pfa2 = 0;
  double pfa3 = 0;
  double pfa4 = 0;
  double pfv1 = 0;
  double pfv2 = 0;
  double pfv3 = 0;
  double pid1 = 0;
  double pid2 = 0;
  double pid3 = 0;
  double chfsadc = 0;
  double chfs = 0;
  double chsens = 0;
  double scaleFactor = 0;

  public double curPfa = 0;
  public double curPfv = 0;
  public double curPfd = 0;
  public double curPid = 0;

  int    totalSeconds = 0;

  int    floor = 0;

  double  vOffset = 0;

  public IIRFilterImpl1 pfaFilter;
  public IIRFilterImpl1 pfvFilter;
  public IIRFilterImpl1 pfdFilter1;
  public IIRFilterImpl1 pfdFilter2;

  public int[] lastFilteredPfd;

  MeanCalculator meanCalc = null;

  double[] _ntCoefficients = {1.991644878406077,
                              -0.991663577966392,
                               0.995827113976702,
                              -1.991654227953404,
                               0.995827113976702,
                               1.993871771264821,
                              -0.9938904917798936,
                               0.9969405657611787,
                              -1.993881131522357,
                               0.9969405657611787,
                               1.997740668710321,
                              -0.9977594255469739,
                               0.9988750235643237,
                              -1.997750047128647,
                               0.9988750235643237};


   ////////////////////////////////////////
   // test Virtual Channel Properties

   public String pairedVChannelNum;
   /**
    * Defaults to false, and nothing in this class changes it.
    */
   public boolean testChannel=false;
   public int[] testData;

   //////////////////////////////////////

   int vChannelNumber;
   public SMARTSData[] dataArray;
   public int[][] testDataArray;
   String graphicCoord;

   int vChannelType=0;


   int sensorNumber;

   /**
    * Codes 0 to 6 for vChannelType as passed to setType; they are per-instance int fields, not
    * static constants.
    */
   int UNUSED = 0;
   int ABSMAX = 1;
   int ALGSUM = 2;
   int GEORESULT = 3;
   int STORYMOTION = 4;
   int VERTLININTERPOL = 5;
   int VERTCUBESPLINE = 6;

   /**
    * Cleared to 0 by resetAlarm and read through getAlarmLevel; nothing in this class sets it
    * higher.
    */
   int currentAlarmLevel = 0;



  /**
   * Reads the file twice: the first pass sizes the arrays, and the second parses the values. Blank
   * lines and lines starting with ';' are skipped. The first remaining line is the gain, and each
   * later line gives an a then a b value. For lines "; c", "0.5", "1 2", "3 4", this yields tab
   * 0.5, a {1,3} and b {2,4}. The values go into a filter with decimation factor 30.
   */
  public IIRFilterImpl1 createFilter
     (String coeffileName) throws Exception {
              String cFile = coeffileName;
              // These three values are fixed here, so only an empty file name can trip the check
              // below.
              int dFactor = 30;
              int delayC = 1;
              int timeo = 0;

              if (cFile.length() == 0 ||
                  delayC <= 0 || timeo < 0) {
                  throw(new SMARTSException(
                      "Invalid coefficient file name, decimation factor or " +
                      "group delay."));
              }
                 String tempc;
                 double tab = 0.0;
                 int count = 0;
                 int ncoeff = 0;

                 try (BufferedReader br = new BufferedReader(
                         new FileReader(cFile))) {

                     while ( (tempc = br.readLine()) != null) {
                         tempc = tempc.trim();
                         if (tempc.startsWith(";") || tempc.length() <= 0) {
                             continue;
                         }
                         // The gain line is skipped, so ncoeff ends as the number of coefficient
                         // lines, which matches the second pass.
                         if (count++ == 0) {
                             continue;
                         }
                         ncoeff++;
                     }
                 } catch (IOException e) {
                     throw(new SMARTSException(
                         "Problems reading coefficients file"));
                 }


              //Create double arrays

              double []b = new double[ncoeff];
              double []a = new double[ncoeff];

              count = 0;
              BufferedReader br = null;
              try {
                   ncoeff = 0;
                   count = 0;
                   String s;
                   // skip comment lines in coefficient file
                   br = new BufferedReader(
                       new FileReader(cFile));
                   while ( (s = br.readLine()) != null) {
                       s = s.trim();
                       if (s.startsWith(";") || s.length() <= 0) {
                           continue;
                       }
                       // Splits on spaces, tabs and line-end characters, so columns can be
                       // separated by any mix of these.
                       StringTokenizer st = new StringTokenizer(s, " \r\n\t");
                       if (count++ == 0) { // should be gain premultiplier
                           if (st.countTokens() == 1) // got the right count
                                                     // of tokens
                           {
                               tab = Misc.atod(st.nextToken());
                           } else {
                               throw (new SMARTSException(
                                   "Wrong gain count"));
                           }
                       } else {
                           // Any line other than the gain line must have exactly two tokens, or
                           // the whole load fails with SMARTSException.
                           if (st.countTokens() == 2) // got the right count
                                                     // of tokens
                           {
                               a[ncoeff] = Misc.atod(st.nextToken());
                               b[ncoeff] = Misc.atod(st.nextToken());

                           } else {
                               throw (new SMARTSException(
                                   "Wrong coefficient count"));
                           }
                           ncoeff++;
                       }
                   }
                   br.close();
               } catch (IOException e) {
                   throw (new SMARTSException("Problems reading coefficients file"));
              } finally {
                  // Closes the reader when parsing threw before the close above; closing an
                  // already closed BufferedReader has no effect.
                  if (br != null) {
                      br.close();
                  }
              }




              IIRFilterImpl1 _filter = new IIRFilterImpl1(dFactor);
              _filter.setCoefficients(b, a, tab, (long)timeo, 1);
              return _filter;
  }

  /**
   * Ids are compared with equals, so a repeated id is ignored and the vector keeps each parent
   * once.
   */
  public void addParentChannel(String childNum) {
    if(parentChannels.contains(childNum)){
      return;
    }
    else{
      parentChannels.add(childNum);
    }
  }

  /**
   * Returns the field itself, so changes made by the caller affect this object's list.
   */
  public Vector getParentChannels() {
    return parentChannels;
  }

  public void setVerticalOffset(double vOffset) {
    this.vOffset=vOffset;
  }

  public double getVerticalOffset() {
    return vOffset;
  }

  public void setType(int vType) {
    vChannelType=vType;
  }

  public SMARTSData[] getDataArray() {
    return dataArray;
  }

  public int[][] getTestDataArray() {
     return testDataArray;
  }

  public void setTestDataArray(int[][] i) {
     testDataArray = i;
 }

  /**
   * Resetting meanCalc makes its next getMean call start over from a full block of samples rather
   * than continue the old average.
   */
  public void resetAlarm()
  {
      currentAlarmLevel = 0;

      curPfa = 0;
      curPfv = 0;
      curPfd = 0;
      curPid = 0;

      if (meanCalc != null)
          meanCalc.reset();
  }

  public int getAlarmLevel()
  {
      return currentAlarmLevel;
  }

/**
 * Subclasses compute the channel's pfv and pid values here.
 */
abstract double calcPfv();
abstract double calcPid();


  public void setPairedVch(String pVC) {
    pairedVChannelNum=pVC;
  }

  public String getPairedVch() {
    return pairedVChannelNum;
  }

  public void setPfa1Thresh(double pfa1) {
      this.pfa1 = pfa1;
  }

  public void setPfa2Thresh(double pfa2) {
      this.pfa2 = pfa2;
  }

  public void setPfa3Thresh(double pfa3) {
      this.pfa3 = pfa3;
  }

  public void setPfa4Thresh(double pfa4) {
      this.pfa4 = pfa4;
  }

  public void setPfv1Thresh(double pfv1) {
      this.pfv1 = pfv1;
  }

  public void setPfv2Thresh(double pfv2) {
      this.pfv2 = pfv2;
  }

  public void setPfv3Thresh(double pfv3) {
      this.pfv3 = pfv3;
  }

  public void setPid1Thresh(double pid1) {
      this.pid1 = pid1;
  }

  public void setPid2Thresh(double pid2) {
      this.pid2 = pid2;
  }

  public void setPid3Thresh(double pid3) {
      this.pid3 = pid3;
  }


  public void setCoord(String c) {
    graphicCoord = c;
  }

  public String getCoord() {
    return graphicCoord;
  }

  public void setVChNum(int c) {
    vChannelNumber = c;
  }

  public int getVChNum() {
    return vChannelNumber;
  }

  public int[] getPfdArray() {
      return lastFilteredPfd;
  }

  public double getScaleFactor()
  {
      return scaleFactor;
  }

  public double getCurPid()
  {
      return curPid;
  }

  /**
   * Keeps a running maximum: with curPid 2.0, passing 1.5 leaves 2.0 and passing 3.0 stores 3.0;
   * only resetAlarm brings it back to 0.
   */
  public void setCurPid(double pid)
  {
      if (pid > this.curPid)
      this.curPid = pid;
  }

  public int[] getTestData() {
    return testData;
  }

  public void setFloor(int floor) {
    this.floor = floor;
  }

  public int getFloor() {
    return floor;
  }

  /**
   * Inner class, so it reads the enclosing object's totalSeconds when constructed.
   */
  public class MeanCalculator
  {
      double totalSamples = 0;

      boolean init = false;

      double curValue = 0;

      int sps = 100;

      public MeanCalculator(int sps)
      {
          this.sps = sps;

          // Computed once here, so later changes to totalSeconds do not change the window size.
          totalSamples = sps * totalSeconds;

      }

      /**
       * The first call, or the first after reset, averages data[0] to data[sps-1], so data must
       * hold at least sps values. Later calls blend in the single sample data[dataSize] as
       * (mean*(N-1)+x)/N. For example, with sps 100 and totalSeconds 10, N is 1000, and a mean of
       * 50 with x = 1050 becomes 51.
       */
      public double getMean(int[] data, int dataSize)
      {
          if (!init) {
              double total = 0;
              for(int i=0; i<sps; i++)
                  total += data[i];

              curValue = total / sps;
              init = true;
          }
          else {
              curValue = ((curValue*(totalSamples-1))+data[dataSize])/totalSamples;
          }

          return curValue;
      }

      public double getCurrentMean()
      {
          return curValue;
      }

      /**
       * Only clears the flag; curValue keeps its old value until the next getMean call replaces
       * it.
       */
      public void reset()
      {
          init = false;
      }
  }

}
