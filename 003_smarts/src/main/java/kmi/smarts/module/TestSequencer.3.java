package kmi.smarts.module;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
  Module that runs a test sequence and files the resulting data.
 */
public class TestSequencer extends SMARTSModule
{
  private String _rawDirectory = null;
  private String _targetDirectory = null;

  private int    _lastSCBits = -1;
  private boolean _isAnMPlus = false;

  // Converts platform file separators to forward slashes.

  private String fixname(String name)
  {
    return strReplace(name, File.separator, "/");
  }


  // Replaces every occurrence of pat in name with sub.

  private String strReplace(String name, String pat, String sub)
  {
    int position = 0;
    int len = pat.length();

    while(position >= 0)
    {
      position = name.indexOf(pat, position);
      if(position >= 0)
      {
        name = new StringBuffer().append(name.substring(0, position)).append(sub).append(name.substring(position + len)).toString();
        // Scanning resumes after the inserted text, so a sub that contains pat is not matched
        // again.
        position += sub.length();
      }
    }
    return(name);
  }

  /**
   * This method sends a broadcast message to a scsetup module to
   * change the SC bits. On first use it waits 10 seconds for the
   * setup to stabilize.
   *
   * @param scbits sensor control bits for an AN sensor.
   */
  private void setSCBits(int scbits)
  {
    // A repeated value sends nothing.
    if(_lastSCBits != scbits)
    {
      // -1 means nothing has been sent yet, so the setup request and its 10 second wait happen
      // only once.
      if(_lastSCBits < 0)
      {
        // first call, so send a scsetup request first

        Parameters parms = new Parameters();
        parms.setValue("Argc", "1");
        parms.setValue("Argv0", "q330scsetup");
        broadcast(parms);
        Misc.sleep(10000);
      }

      _lastSCBits = scbits;

      int sc;

      if(_isAnMPlus)
      {
        switch(scbits)
        {
	case 0x00: sc =  0; break;  // No SC at all
	case 0x08: sc =  0; break;
	case 0x0A: sc =  1; break;  // 20 V p-p
	case 0x1A: sc =  5; break;  //  5 K SRate 20 V
	case 0x1E: sc =  6; break;  //  5 K SRate 10 V
	case 0x83: sc =  8; break;
	case 0x8A: sc =  8; break;
	case 0x9A: sc =  3; break;
	case 0x9E: sc =  4; break;
	case 0xAA: sc = 11; break;  //  5 K SRate 2.5 V
	case 0xFA: sc = 12; break;  //  2 K SRate 20 V
	case 0xFE: sc = 13; break;  //  2 K SRate 10 V
	case 0x408A: sc = 10; break;
	case 0x8003: sc = 3; break;
	case 0x8004: sc = 4; break;
	case 0x8005: sc = 5; break;
	case 0x8006: sc = 6; break;
	case 0x8009: sc = 9; break;
	case 0x800E: sc = 14; break;
	case 0x800F: sc = 15; break;
	case 0x8010: sc = 16; break;
	case 0x8011: sc = 17; break;

	// Codes not listed are sent as 0.
	default: sc = 0; break;
        }
      }
      else
      {
        // only the low byte is used here

        if((scbits & 0x8000) != 0) scbits = 0;
        // With bit 0x8000 set, the value is sent as 0; otherwise only the low byte is sent, so
        // 0x408A goes out as 0x8A = 138.
        sc = scbits & 0x00ff;
      }

	Parameters parms = new Parameters();
	parms.setValue("Argc", "2");
	parms.setValue("Argv0", "q330ssc");
	parms.setValue("Argv1", ""+sc);
	broadcast(parms);
    }
  }


  /**
   * This method moves files from the raw directory into per serial
   * number evt and data directories under the target directory.
   * ASC files are deleted.
   */
  private void reorder()
  {
    File raw = new File(_rawDirectory);
    File files[] = raw.listFiles();
    if(files == null) return;

    int index = 0;
    while(index < files.length)
    {
      String path = files[index].getAbsolutePath();
      String fname = files[index].getName();

      if(path.toUpperCase().indexOf(".ASC") == path.length() - 4)
      {
	// toss it

	files[index].delete();
      }
      if(path.toUpperCase().indexOf(".EVT") == path.length() - 4)
      {
	StringTokenizer st = new StringTokenizer(fname, ".");
	// Only names with exactly five dot-separated tokens are moved; the first token needs at least
	// 8 characters for the directory name.
	if(st.countTokens() == 5)
	{
	  String name = st.nextToken();
          String sn = st.nextToken();
	  // _targetDirectory is joined without a separator, so it must end with one.
	  String newname = _targetDirectory + sn + Misc.FILESEP + "evt" + Misc.FILESEP + "D" + name.substring(2, 8) + Misc.FILESEP;
	  File f = new File(newname);
	  if(!f.isDirectory()) f.mkdirs();
	  try
	  {
	    // The file is copied, and the source is deleted only after the copy succeeds; on failure
	    // it stays in the raw directory.
	    FileUtil.copy(path, newname + fname);
	    files[index].delete();
	  }
	  catch (IOException ioe)
	  {
	    UserMsg.info("Can't move " + path);
	  }
	}
      }
      // This matches names whose last token is "M" in either case; the fourth token is the
      // extension.
      if(path.toUpperCase().indexOf(".M") == path.length() - 2)
      {
	StringTokenizer st = new StringTokenizer(fname, ".");
	if(st.countTokens() == 5)
	{
	  String name = st.nextToken();
          String sn = st.nextToken();
	  Misc.atoi(st.nextToken());
	  String extension = st.nextToken();
	  String newname = _targetDirectory + sn + Misc.FILESEP + "data" + Misc.FILESEP + "D" + name.substring(2, 8) + Misc.FILESEP;
	  File f = new File(newname);
	  if(!f.isDirectory()) f.mkdirs();
	  try
	  {
	    StringBuffer fout = new StringBuffer(80);
	    StringBuffer fend = new StringBuffer(80);
            StringBuffer fext = new StringBuffer(80);
	    // Each two-digit field below becomes one base-36 character and must be 0 to 35, or charAt
	    // throws, which the IOException handler does not catch.
	    String sky = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    fout.append("C");
	    // The first token needs at least 10 characters. For example, digits "12", "23" and "15" at
	    // positions 4 to 9 give "CCNF" and the target "CCNF00__.ext".
	    fout.append(sky.charAt(Misc.atoi(name.substring(4, 6))));
	    fout.append(sky.charAt(Misc.atoi(name.substring(6, 8))));
	    fout.append(sky.charAt(Misc.atoi(name.substring(8, 10))));
	    fend.append("00__.");
	    String archive = sn + "." + extension;
	    if(extension.equals("deg"))
	      fext.append("deg");
	    else
	      fext.append(extension);
	    String fullname = newname + fout.toString() + fend.toString() + fext.toString();
	    File tf = new File(fullname);
	    // On a name clash, the "00" is replaced by characters 10 and 11 of the first token, which
	    // then must exist. For example, "45" gives "CCNF45__.ext"; that file is overwritten if it
	    // already exists.
	    if(tf.exists())
	    {
	      fend.setLength(0);
	      fend.append(name.substring(10,12));
              fend.append("__.");
              fullname = newname + fout.toString() + fend.toString() + fext.toString();
	    }
	    UserMsg.info("Moving " + path + " to " + fullname);

	    FileUtil.copy(path, fullname);
	    files[index].delete();
	  }
	  catch (IOException ioe)
	  {
	    UserMsg.info("Can't move " + path);
	  }
	}
      }


      index++;
    }
  }

  /**
   * Writes Windows batch commands; the caller owns the writer and closes it.
   */
  private void saveReports(BufferedWriter output)
  {
     // Write batch commands that archive the reports into a
     // time-stamped directory under the raw directory

     Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
     cal.setTime(new Date(System.currentTimeMillis()));
     // This builds a GMT stamp of four year digits, then two digits each for month, day, hour and
     // minute. MONTH is 0-based, hence the +1.
     String newdir = "R" + Misc.itoa(cal.get(Calendar.YEAR), 4) + 
                    Misc.itoa(cal.get(Calendar.MONTH)+1, 2) +
                    Misc.itoa(cal.get(Calendar.DAY_OF_MONTH), 2) +
                    Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2) +
                    Misc.itoa(cal.get(Calendar.MINUTE), 2);
     try
     {
       output.write("mkdir " + _rawDirectory + newdir + Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.png " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.rpt " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.rtf " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("move  " + _rawDirectory + "*.cfg " +  _rawDirectory + newdir +  Misc.FILESEP);
       output.newLine();
       output.write("copy  SMARTS*.txt " + _rawDirectory + newdir + Misc.FILESEP);
       output.newLine();
       // The zip must be built and moved before the del below removes the rdx files.
       output.write("zip -9 " + _rawDirectory + "rdxarchive.zip " + _rawDirectory + "*.rdx");
       output.newLine();
       output.write("move  " + _rawDirectory + "rdxarchive.zip " + _rawDirectory + newdir + Misc.FILESEP);
       output.newLine();
       output.write("del /f /q " + _rawDirectory + "*.rdx");
       output.newLine();
       output.write("exit");
       output.newLine();
     }
     catch(IOException ioe)
     {
       UserMsg.info("Can't write to report batch file");
     }
  }

  /*
   * Returns the module category.
   */
  public String getCategory()
  {
    return "Recorder";
  }


  private static class TestWorker extends Thread
  {
    private final TestSequencer owner;

    private TestWorker(TestSequencer sequencer)
    {
      owner = sequencer;
    }
 
    public void run()
    {
      // Polls once a second; testLoop runs even when the wait ended because of quit.
      while(!owner.isQuit() && !owner.isEnabled())
        Misc.sleep(1000);
      try
      {
        owner.testLoop();
      } catch(Exception e) { UserMsg.error(e); }
      // Runs after testLoop returns or throws.
      SMARTSModuleFactory.shutdown();
    }
  }

  private class variable
  {
    String _name;
    String _value;
    int    _limit;
    int    _lineno;

    public variable(String name, String value)
    {
      _name = name;
      _value = value;
    }

    public String getName()
    {
      return(_name);
    }

    public String getValue()
    {
      return(_value);
    }

    public void setLimit(int limit)
    {
      _limit = limit;
    }

    public int getLimit()
    {
      return(_limit);
    }

    /**
     * Below the limit, the value is incremented and false is returned. For example, "3" with limit
     * 5 becomes "4". At or above the limit, the value is left unchanged.
     */
    public boolean atLimit()
    {
      if(Misc.atoi(_value) >= _limit) return(true);
      _value = "" + (Misc.atoi(_value)+1);
      return(false);
    }

    public void setLineNo(int ln)
    {
      _lineno = ln;
    }

    public int getLineNo()
    {
      return(_lineno);
    }
  }

}
