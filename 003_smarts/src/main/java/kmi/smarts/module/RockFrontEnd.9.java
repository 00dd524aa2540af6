package kmi.smarts.module;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;
import kmi.rock.RockDPktType_Soh;
import kmi.smarts.lib.FrontEndBase;
import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RockSensorScript;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.smarts.lib.SMARTSModuleFactory;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

public class RockFrontEnd extends FrontEndBase
{	
	
	// Fields
	
	private boolean _internalDeck=false;
	private int _nBFBoards=0;
	private RockDPktType_Soh[] _sohPkts = null;
	private RockSensorScript [] _sensorScript = null;
	private PSIOWorker _psWorker= new PSIOWorker(this,"/proc/kmissp");
	
	private MASSCTRWorker _massCtrWorker = null;
	private SRTWorker _srtWorker = null;
	private FERWorker _ferWorker = null;
	private VCOCheckWorker _vcoChkWorker = null;
	private OWSBCheckWorker _owsbChkWorker = null;
	private FECWorker _fecWorker = null;
	private CALWorker _calWorker = null;
	
	private int _srtDataRate = 0; 
	private int _fileCreationTimer=0;
	private int _batteryTest=-1;
	private int _externalChargerTest=-1;

	private long _blackfinOpsSendTime=0;
	private boolean _declareSNSCALTime = false;
	private boolean _timingStatusFromSOH = false;

 	private boolean _snrFromSOH = false;
	private int _lowestSPS=1;
	private Vector _userstat=null;
	private int _rsReference=0;
	private int _wrange=0;

	private boolean _noisetestInternal=false;
	private int _noisetestDuration=0;
	private double _noisetestLowerLimit=-1.0;
	private double _noisetestUpperLimit=-1.0;
	private int _noisetestKbtri=-1;
	private double _noisetestLowFreq=-1.0;
	private double _noisetestHighFreq=-1.0;
	private double _noisetestFreqLimit=-1.0;
	private int _noisetestState=0;

	private int _snsrangeState=0;

	private int _calcheckState=0;
	private double _calcheckZeroLimit=-1.0;
	private double _calcheckFSLimit=-1.0;

	private int _daccheckState=0;
	private double _daccheckZeroLimit=-1.0;
	private double _daccheckFSLimit=-1.0;

	private String[] _lbArgs=null;
	private int _lbState=0;

	private double _utcOffset=0.0;

	// Sensor settling delay (ms) for each sample rate
	private int[] _groupDelaySPS={1,10,20,50,100,200,250,500,1000,2000,30000};
	private int[] _groupDelayValue={47642,4733,2402,947,493,238,238,110,36,16,0};

	private final String[] timingType={"OTHER","RTC","KEYBOARD","EXT","GPS","TOE","NTP"};
	private int _recordingState=0;


/**
 * Dispatches on Argv0, ignoring case. Each block is a separate if, so a name is tested against
 * every block. Long actions run on their own threads so this handler returns at once.
 */
protected void onBroadcast(Parameters cmd)
//------------------------------------
{
String cmdName = cmd.getValue("Argv0","");

	// ROCK DSP Command
	if(cmdName.equalsIgnoreCase("ROCKDSPCMD"))
		{
		int nargs=cmd.getInt("Argc",0);
		int bnum=cmd.getInt("Argv1",-1);
		StringBuffer sargs=new StringBuffer();
		for(int i=2; i<=nargs; i++)
			{
			sargs.append(cmd.getValue("Argv"+i,""));
			sargs.append(" ");
			}

		// Force comma delimiters between parameters
		StringTokenizer st = new StringTokenizer(sargs.toString()," ,\t");
		sargs.setLength(0);
		sargs.append(st.nextToken());
		while(st.hasMoreTokens())
			{
			sargs.append(',');
			sargs.append(st.nextToken());
			}			
	
		sendDSPCmd(sargs.toString(),bnum);
		}
	
	// GPS simulator SOH controls
	if(cmdName.equalsIgnoreCase("ROCKGPSSOH"))
		{
		String type=cmd.getValue("Argv1","");
		if(type.equalsIgnoreCase("SOHON")){_timingStatusFromSOH=true;}
		if(type.equalsIgnoreCase("SOHOFF")){_timingStatusFromSOH=false;}
		if(type.equalsIgnoreCase("SNRON")){_snrFromSOH=true;}
		if(type.equalsIgnoreCase("SNROFF")){_snrFromSOH=false;}

		if(type.equalsIgnoreCase("STAT"))
			{
			Vector msgs=new Vector();
			if(isSOHAvailable())
				{
				String txtbuf=null;

				// Basic time status
				txtbuf=(((_sohPkts[0].getTimeBits()&0x01)!=0x00)?"ON":"OFF");
				msgs.add("Power is "+txtbuf);
				msgs.add("No. of RTC updates: "+_sohPkts[0].getTimeUpdateCount());
				msgs.add("No. of failed locks: "+_sohPkts[0].getFailedLockCount());										 
				msgs.add("Last power up at: "+gpsDateString(_sohPkts[0].getLastPowerUpSec(0)));
				msgs.add("Last power up at: "+gpsDateString(_sohPkts[0].getLastPowerUpSec(1)));
				if((_sohPkts[0].getTimeBits()&0x01)!=0x00)
				{
					if((_sohPkts[0].getTimeBits()&0x02)!=0x00)
					{msgs.add("Power always ON");}
					else if((_sohPkts[0].getTimeBits()&0x02)!=0x00)
					{msgs.add("Power always OFF");}
					else
					{
						msgs.add("Next power on at: "+gpsDateString(_sohPkts[0].getNextPowerOnSec()));
						msgs.add("Next power off at: "+gpsDateString(_sohPkts[0].getNextPowerOffSec()));
					}
				}
			
				// Position 
				DecimalFormat dfmt= new DecimalFormat();
				dfmt.setMinimumFractionDigits(6);dfmt.setMaximumFractionDigits(6);
				msgs.add("Last position: "+dfmt.format(_sohPkts[0].getLatitude())+"N "+
												dfmt.format(_sohPkts[0].getLongitude())+"E "+
												_sohPkts[0].getAltitude()+"m");					

				// RTC
				msgs.add("Last lock at: "+gpsDateString(_sohPkts[0].getLastTimeLockSec(0)));
				msgs.add("Last lock at: "+gpsDateString(_sohPkts[0].getLastTimeLockSec(1)));															
				msgs.add("Last RTC update at: "+gpsDateString(_sohPkts[0].getLastRTCUpdateSec(0)));
				msgs.add("Last RTC update at: "+gpsDateString(_sohPkts[0].getLastRTCUpdateSec(1)));										
				msgs.add("Time quality: "+getSystemTimeQual());										 
				msgs.add("DAC value (current): "+_sohPkts[0].getTcxoDac());	
				dfmt.setMinimumFractionDigits(2);dfmt.setMaximumFractionDigits(2);
				msgs.add("UTC offset (hrs): "+dfmt.format(_utcOffset));
				int lastupt = decodeTimeSource(_sohPkts[0].getTimeSrc());
				// The +1 shifts the index so a decoded source of -1 selects "OTHER" and 0 selects
				// "RTC". Any result outside -1..5 falls outside the array.
				msgs.add("Time source: "+timingType[lastupt+1]);
				
				if((_sohPkts[0].getTimeBits()&0x01)!=0x00)
				{
				   // GPS specific SOH
                  gpsDeviceMsgs(msgs);
				}					
				}
			else
				{
				msgs.add("No SOH data available yet");
				}
		
			displayToConsole("");
			for(int i=0; i<msgs.size(); i++)
				{
				displayToConsole((String)msgs.get(i));
				}
			}
		}
		

	// ROCK Fast Event Control
	if(cmdName.equalsIgnoreCase("ROCKFEC"))
		{
		(_fecWorker=new FECWorker(this)).setName(getName()); 
	   _fecWorker.start();
		}		
	
	// ROCK Fast Event Recording
	if(cmdName.equalsIgnoreCase("ROCKFER"))
		{
		String starttime=cmd.getValue("Argv1","");
		String durations=cmd.getValue("Argv2","");
		
		(_ferWorker=new FERWorker(this,starttime,durations)).setName(getName()); 
	   _ferWorker.start();
		}		

	// Collect the user status value (if collecting) and publish
	if(cmdName.equalsIgnoreCase("USERSTAT"))
		{
		// Values are collected only while _userstat exists, but the result is published either
		// way.
		if(_userstat!=null){_userstat.add(cmd.getValue("Argv1","0"));}
		
		publishResults("UserStat",null);
		}

	// Set VTD to given absolute value (interactive diagnostic)
	if(cmdName.equalsIgnoreCase("VTDSET"))
		{
		_wrange=cmd.getInt("Argv1",0);
		(new Thread(new Runnable(){public void run(){
			for(int i=0; i<_nBFBoards; i++){
				if(!sendVTDCmdWaitForAck("vtd,"+_wrange+","+
								_wrange+","+_wrange+","+_wrange+",1",i,30000,10))
					{
					UserMsg.error(getName()+": BF"+i+"; Timeout sending VTD,x,x,x,x,1 command");
					}
				}
			publishResults("VTDSet",null);				
			}
		})).start();
		}

	// Calibrate Rock request
	if(cmdName.equalsIgnoreCase("SNSCAL"))
		{
		String state=cmd.getValue("Argv1","0");
		
		if(state.equals("0"))
			{
			(new Thread(new Runnable(){public void run(){
				// The keyboard trigger is the largest value over all boards with a script. It
				// stays -1, and no KBTRI is sent, when no script gives one.
				int kbtri=-1;
				for(int i=0; i<_nBFBoards; i++)
					{
					if(_sensorScript[i]!=null)
						{
						int trialtri=-1;
					   // Choosing script 2 when _srtDataRate is positive must agree with the
					   // script number run below: 2 for the response test, 1 for the functional
					   // test.
					   if(_srtDataRate>0)
					   {
						   trialtri=_sensorScript[i].keyboardTrigger2();
					   }
					   else
						{
						trialtri=_sensorScript[i].keyboardTrigger1();
						}
						if(trialtri>kbtri)kbtri=trialtri;
						}
					}

				int notrigger=-1;
				for(int i=0; i<_nBFBoards; i++){
					if(_sensorScript[i]!=null)
						{
						int trytri=-1;
		               if(_srtDataRate>0)
		               {
		                	trytri=_sensorScript[i].noTrigger2();
		               }
		               else
											{
							  		 trytri=_sensorScript[i].noTrigger1();
							  		}
						if(trytri>notrigger)notrigger=trytri;
						}
					}

				// Triggers are suspended only if some script asks for a positive no-trigger time.
				// The suspension then covers the settling sleep and the keyboard trigger.
				if(notrigger>0) 
					{
					Parameters suspendtr=new Parameters();
					suspendtr.setValue("Argc","1");
					suspendtr.setValue("Argv0","TRSuspend");
					SMARTSModule.broadcast(suspendtr);
					}
					

				// Scripts start on a second boundary.
				waitTopOfSecond(true);

            if(_srtDataRate>0)
            {
   				displayToConsole("Requesting sensor response test");            			
					for(int i=0; i<_nBFBoards; i++)
	               {doSensorScript(2,i);}
            }
            else
            {
  				displayToConsole("Requesting sensor functional test");
					for(int i=0; i<_nBFBoards; i++)
					{doSensorScript(1,i);}
            }

				// Sleep to allow the sensor time to settle
				int snssettle=1;
				// Lookup needs an exact match on _lowestSPS; at 100 sps it waits 493 ms. A rate
				// missing from the table keeps the 1 ms default, and 30000 sps gives 0, which
				// skips the sleep.
				for(int i=0; i<_groupDelaySPS.length; i++){
					if(_groupDelaySPS[i]==_lowestSPS){snssettle=_groupDelayValue[i];break;}
					}
				if(snssettle>0){Misc.sleep(snssettle);}
					
						// The keyboard trigger goes here!
				if(kbtri>=0)
					{	
					Parameters kbcmd=new Parameters();
					kbcmd.setValue("Argc","2");
					kbcmd.setValue("Argv0","KBTRI");
					kbcmd.setValue("Argv1",kbtri+"");
					SMARTSModule.broadcast(kbcmd);
					}

				// Set only after the settle delay and the keyboard trigger.
				_declareSNSCALTime=true;
				

				if(notrigger>0) 
					{
					// The no-trigger value is in seconds, so 5 becomes 5000 ms before TRResume.
					Misc.sleep(notrigger*1000L);
					Parameters resumetr=new Parameters();
					resumetr.setValue("Argc","1");
					resumetr.setValue("Argv0","TRResume");
					SMARTSModule.broadcast(resumetr);
					}

				// Clear the manifold polling interval
				clearManifoldPollingInterval();
					
				}
			
			})).start();
			}
		else
			{
			displayToConsole("Sensor Response Test commanded, reconfiguring...");
			// PerformSRT must be set before the shutdown call.
			setTransientParam("PerformSRT","1000");
			SMARTSModuleFactory.shutdown();
			}
		}


    // Presentation of an event allows for the recovery of a sensor responce test
    if(cmdName.equalsIgnoreCase("PreEvent") && cmd.getValue("Argv1","").equalsIgnoreCase("Published"))
    	{
		 // A new SRTWorker starts on every published PreEvent, but only when a sensor response
		 // test rate is configured.
		 if(_srtDataRate>0){ _srtWorker = new SRTWorker(this); _srtWorker.setName(getName()); _srtWorker.start();}
		 }

	// Creation of a new file is signalled here
	if(cmdName.equalsIgnoreCase("NewFile"))
		{
		_fileCreationTimer=60;
		}
		
	// Script based sensor lock request
	if(cmdName.equalsIgnoreCase("SNSLOCK"))
		{
		(new Thread(new Runnable(){public void run(){

			// Triggers stay suspended until every board has run the script, because this thread
			// resumes them only after the loop.
			Parameters suspendtr=new Parameters();
			suspendtr.setValue("Argc","1");
			suspendtr.setValue("Argv0","TRSuspend");
			SMARTSModule.broadcast(suspendtr);
			
			displayToConsoleAndLog("Requesting sensor lock");

			for(int i=0; i<_nBFBoards; i++){doSensorScript(3,i);}

			Parameters resumetr=new Parameters();
			resumetr.setValue("Argc","1");
			resumetr.setValue("Argv0","TRResume");
			SMARTSModule.broadcast(resumetr);
			
			}
		})).start();
		}

	// Script based sensor unlock request
	if(cmdName.equalsIgnoreCase("SNSUNLOCK"))
		{
		(new Thread(new Runnable(){public void run(){

			Parameters suspendtr=new Parameters();
			suspendtr.setValue("Argc","1");
			suspendtr.setValue("Argv0","TRSuspend");
			SMARTSModule.broadcast(suspendtr);

			displayToConsoleAndLog("Requesting sensor unlock");

			for(int i=0; i<_nBFBoards; i++){doSensorScript(4,i);}

			Parameters resumetr=new Parameters();
			resumetr.setValue("Argc","1");
			resumetr.setValue("Argv0","TRResume");
			SMARTSModule.broadcast(resumetr);
			
			}
		})).start();
		}

	// Script based sensor mass centering request
	if(cmdName.equalsIgnoreCase("SNSMASSCTR"))
		{
		// Only one mass centering can run at a time. The other workers here start without such a
		// check and replace the stored reference.
		if(massCtrBusy())
			{UserMsg.error(getName()+": Mass centering is busy");}
		else
			{
			(_massCtrWorker=new MASSCTRWorker(this)).setName(getName()); 
			_massCtrWorker.start();
			}
		}


	// Script based calibrate step request
	if(cmdName.equalsIgnoreCase("SNSSTEP"))
		{
		(new Thread(new Runnable(){public void run(){
			for(int i=0; i<_nBFBoards; i++){doSensorScript(6,i);}
			}
		})).start();
		}

	// Script based calibrate unstep request
	if(cmdName.equalsIgnoreCase("SNSUNSTEP"))
		{
		(new Thread(new Runnable(){public void run(){
			for(int i=0; i<_nBFBoards; i++){doSensorScript(7,i);}
			}
		})).start();
		}
	
	// Sensor range test
	if(cmdName.equalsIgnoreCase("SNSRANGE"))
		{if(_snsrangeState==0)_snsrangeState=1;/* Start state */}

	// Battery test
	if(cmdName.equalsIgnoreCase("BATTTEST")) 
	{
		_batteryTest = cmd.getInt("Argv1",0);
	}
	
	if(cmdName.equalsIgnoreCase("EXTCHARGERTEST"))
	{
		_externalChargerTest = cmd.getInt("Argv1",0);
		displayToConsole("Requesting external charger test ("+_externalChargerTest+" minutes)");
	}
		
	
	// External event notification
	if(cmdName.equalsIgnoreCase("NOTIFY"))
		{
		String msgtoken=cmd.getValue("Argv1","");
		if(msgtoken.equalsIgnoreCase("EVENTSTART"))
			{
			_recordingState=1;
			
			RuntimeParams.getParams().setValue(
				ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x03");
			triggerState(true);
			// Make sure this goes out right away
			_blackfinOpsSendTime=0L;
			}
		else if(msgtoken.equalsIgnoreCase("EVENTEND"))
			{
			_recordingState=2;
			
			RuntimeParams.getParams().setValue(
				ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x01");
			triggerState(false);
			_blackfinOpsSendTime=0L;
			}
		else if(msgtoken.equalsIgnoreCase("ALARM"))
			{
			boolean alarm=false;
			
			// Anything other than ON, including a missing Argv2, means alarm off.
			if(cmd.getValue("Argv2","OFF").equalsIgnoreCase("ON")){alarm=true;}
			else{alarm=false;}
			
			RuntimeParams.setParam(
								ParamsList.tokenize("$sta$.LocalAlarmState","sta",getDigitizerId()),
								alarm+"");
			alarmState(alarm);
			}
		}
		
	// Disarm (suspend) station command
	if(cmdName.equalsIgnoreCase("DISUSPEND"))
		{
		RuntimeParams.getParams().setValue(
			ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x00");				
		triggerState(false);
		_blackfinOpsSendTime=0L;
		}

	// Arm (resume) station command
	if(cmdName.equalsIgnoreCase("DIRESUME"))
		{
		RuntimeParams.getParams().setValue(
			ParamsList.tokenize("$sta$.LocalTriggerStatus","sta",getDigitizerId()),"0x01");				
		triggerState(false);
		_blackfinOpsSendTime=0L;
		}

	// Calibrate command (COMPLETION notices are ignored)
	if(cmdName.equalsIgnoreCase("CALIBRATE"))
		{
		String type=cmd.getValue("Argv1","0");
		
		// Every type except COMPLETION starts a new calibration worker.
		if(!type.equalsIgnoreCase("COMPLETION"))
			{
			_calWorker= new CALWorker(this,type,cmd);
			_calWorker.setName(getName());
			_calWorker.start();
			}
		}
		
	// Noisetest test
   // /cmd TEST NOISETEST [ext || int] durn lower_limit upper_limit kb_tri fmin fmax freq_limit
	if(cmdName.equalsIgnoreCase("NOISETEST"))
		{
		// A NOISETEST arriving while a test is in progress is ignored, along with all its
		// arguments.
		if(_noisetestState==0)
			{
			_noisetestInternal=false;
			// A missing Argv1 counts as internal; any value other than "int" selects external.
			if(cmd.getValue("Argv1","int").equalsIgnoreCase("int")){_noisetestInternal=true;}
			_noisetestDuration=cmd.getInt("Argv2",60);
			_noisetestLowerLimit=cmd.getDouble("Argv3",-1.0D);
			_noisetestUpperLimit=cmd.getDouble("Argv4",-1.0D);
			_noisetestKbtri=cmd.getInt("Argv5",-1);
			_noisetestLowFreq=cmd.getDouble("Argv6",-1.0D);
			_noisetestHighFreq=cmd.getDouble("Argv7",-1.0D);
			_noisetestFreqLimit=cmd.getDouble("Argv8",-1.0D);
			_noisetestState=1;
			}
		}

	// Calcheck test
	if(cmdName.equalsIgnoreCase("CALCHECK")){
			// Unlike NOISETEST, this restarts the check even when one is already running.
			_calcheckZeroLimit=cmd.getDouble("Argv1",-1);
			_calcheckFSLimit=cmd.getDouble("Argv2",-1);
			_calcheckState=1;
			setFECMode(true);
			}

	// Daccheck test
	if(cmdName.equalsIgnoreCase("DACCHECK")){
			_daccheckZeroLimit=cmd.getDouble("Argv1",-1);
			_daccheckFSLimit=cmd.getDouble("Argv2",-1);
			_daccheckState=1;
			setFECMode(true);
			}
		
	// Loopback ATE
	if(cmdName.equalsIgnoreCase("LOOPBACKATE")){
			int nargs=cmd.getInt("Argc",0);
			// Holds Argv0..Argv(nargs-1), so index 0 is the command name itself.
			_lbArgs = new String[nargs];
			for(int i=0; i<nargs; i++){
				_lbArgs[i]=cmd.getValue("Argv"+i,"");
				}
			_lbState=1;
			setFECMode(true);
			}

	// New SPS Rate command
	if(cmdName.equalsIgnoreCase("NEWSPSATE"))
		{
		int newsps=cmd.getInt("Argv1",100);
		
		// Write the string into the configuration (for the reboot)
		String ccfgdir =System.getProperty("user.dir")+File.separatorChar+"config"+
								File.separatorChar+"modules"+File.separatorChar;
		String digitizer = RuntimeParams.getParams().getValue("System.Digitizer");

		if(digitizer != null)
			{
			try{
				
				ConfigFile cf= new ConfigFile(ccfgdir+digitizer+".cfg");
				cf.read();
				cf.setDeferredWrite(true);
				int i=1;
				// Rewrites consecutive VChN keys from VCh1 up to the first missing one; with three
				// channels and 200 sps, VCh2 becomes "ch2 200sps". With deferred write set, the
				// file is written once by write().
				while(cf.getValue("VCh"+i)!=null)
					{
					cf.setValue("VCh"+i,"ch"+i+" "+newsps+"sps");
					i++;
					}
				cf.write();
				
				UserMsg.log(getName()+": NEWSPSATE sample rate set to "+newsps);
				UserMsg.info(getName()+": NEWSPSATE sample rate set to "+newsps);
				
				// Shutdown follows the write so the new rate is in the file for the reboot. If
				// System.Digitizer is unset, nothing is written or published.
				SMARTSModuleFactory.shutdown();
				publishResults("NEWSPSATE",null);
				
				}
			catch(IOException e)
				{
				displayToConsole("NEWSPSATE error: "+e.toString());
				}
			}
		}
		
	// Send the current VCO DAC value to the DSP
	if(cmdName.equalsIgnoreCase("VCOSTABLE"))
		{
		String rslt=null;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			// Time quality must be exactly 100.
			if(getSystemTimeQual()==100)
				{sendDSPCmd("ntd "+soh.getTcxoDac(),0);}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}

		publishResults("VCOStable",rslt);
		}
	
	
	// PLL check
	if(cmdName.equalsIgnoreCase("PLLCHECK"))
		{
		int maxlce=cmd.getInt("Argv1",-1);
		int maxvco=cmd.getInt("Argv2",-1);
		String rslt=null;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100)
				{if(Math.abs(soh.getTcxoDrift())>maxlce)
					{rslt="LCE out of range ("+soh.getTcxoDrift()+")";}
				 if(Math.abs(soh.getTcxoDac())>maxvco)
				 	{rslt="VCO out of range ("+soh.getTcxoDac()+")";}
				}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}
	
		publishResults("PLLCheck",rslt);
		}
	
	// Internal board temperature check
	if(cmdName.equalsIgnoreCase("TEMPCHECK"))
		{
		int maxtemp=cmd.getInt("Argv1",-1);
		int tol=cmd.getInt("Argv2",-1);
		String rslt=null;
		
		if(_psWorker.getPSParams()!=null)
			{
			double temp=_psWorker.getPSParams().getDouble("Temp",0.0);
			// The window is Argv1 ± Argv2, inclusive at both ends; 40 and 5 accept 35 through 45.
			if(temp>(maxtemp+tol)||temp<(maxtemp-tol))
				{
				rslt="Temperature out of range. Is "+temp+", is expected between "+(maxtemp-tol)+" and "+(maxtemp+tol);
				}
			}
		else
			{
			rslt="No PSU data yet";
			}

		publishResults("TEMPCheck",rslt);
		}

	// SOH Limit check (nominal voltage and tolerance per channel)
	if(cmdName.equalsIgnoreCase("SOHCHECK"))
		{
		String rslt=null;
		Vector channelsOutofBounds = new Vector();
				
		double nomv[]=new double[10];
		double tolv[]=new double[10];
		// Arguments come in pairs per channel: Argv1/Argv2 give nominal and tolerance for channel
		// 0, up to Argv19/Argv20 for channel 9.
		for(int i=0; i<10; i++){
			nomv[i]=cmd.getDouble(new String("Argv"+(2*i+1)),0.0);
			tolv[i]=cmd.getDouble(new String("Argv"+(2*i+2)),0.0);
			}
		try
		{
			BufferedWriter ob = null;
			
			ob= new BufferedWriter(new FileWriter("/tmp/sohchk_results.txt"));
			
			if(ob != null)
			{
				StringBuffer sohPktStr = new StringBuffer();
				sohPktStr.append("At temperature: ");
				sohPktStr.append(Misc.places(_psWorker.getPSParams().getDouble("Temp",0.0),1));
				sohPktStr.append("C");
				
				ob.write(sohPktStr.toString());
				ob.write("\r\n");
			}
			
			for(int bfn=0; bfn<_nBFBoards; bfn++){
				// The first board without SOH stops the scan. Later boards go unchecked, and the
				// summary still reflects only the channels already tested.
				if(_sohPkts[bfn]==null)
					{
					rslt="No SOH data yet for BF"+(bfn+1);
					break;
					}
				
				else
				{
					for(int chan=0; chan<10; chan++)
					{
						double test=_sohPkts[bfn].getSOHVolts(chan);
						// The bounds are strict, so with a 3.3 V nominal and 0.1 V tolerance, only
						// readings between 3.2 and 3.4 V pass, and exactly 3.4 V fails.
						test=test/1000.0D; // Convert to Volts
						String resline;
						if(test<(nomv[chan]+tolv[chan])&&test>(nomv[chan]-tolv[chan])){
							resline="BF"+bfn+"/AVX"+chan+": "+Misc.places(test,6)+"V - Pass";
						}
						else
						{
						   resline="BF"+bfn+"/AVX"+chan+": "+Misc.places(test,6)+"V - Fail";
							// Each failing channel is listed once in the summary.
							if(!channelsOutofBounds.contains(new String("BF"+bfn+"/AVX"+chan))){
								channelsOutofBounds.add(new String("BF"+bfn+"/AVX"+chan));
							}
						}
					   displayToConsole(resline);
                  
					   /* Now write this to /tmp/sohchk_results.txt */
						
					   if(ob != null)
					   {
					   	ob.write(resline);
					   	ob.write("\r\n");
					   }
					}
				}
				
			}
			ob.close();
			ob = null;
			
			BufferedWriter ob2 = null;
			ob2= new BufferedWriter(new FileWriter("/tmp/sohcheck_result.txt"));
			
			String summary;
			// PASS only when no tested channel failed.
			if(channelsOutofBounds.size() == 0)
			{
				summary = "PASS";
			}
			else
			{
				summary = "FAILED SOH Check on channels ";
				for(int i = 0 ; i < channelsOutofBounds.size() ; i++)
				{
					if(i > 0)
					{
						summary+= ", ";
					}
					summary += (String)channelsOutofBounds.get(i);
				}
			}
			ob2.write(summary);
			ob2.newLine();
			ob2.close();
			ob2 = null;
		
			if(rslt==null)
			{
				displayToConsole("SOHCheck complete.");
			}
			else
			{
				displayToConsole("SOHCheck error: "+rslt);
			}
		}
		catch (IOException e)
		//---------------------
		{
			displayToConsole("SOHCheck error: "+e.toString());
		}
		
		}
		
	// Restart verification (startup sequence)
	if(cmdName.equalsIgnoreCase("RSVERIFY"))
		{
		int reference=cmd.getInt("Argv1",-1);
		String rslt=null;
				
		int startups=getPersistentConfig().getInt("NStartups",0);
		
		// Reference 0 records the current startup count. Any other value compares against it, so a
		// restart between the two calls is reported.
		if(reference==0)
			{_rsReference=startups;}
		else
			{if(_rsReference!=startups)
				{rslt="Unit has restarted!";}
			}
		
		publishResults("RSVerify",rslt);
		
		// Replaced after publishing, so the published result stays null on success while the file
		// gets readable text.
		if(rslt==null){rslt="Restart check: OK";}
		try
		{
			BufferedWriter ob = null;
			
			ob= new BufferedWriter(new FileWriter("/tmp/rsverify_results.txt",false));
			
			if(ob != null)
			{
				ob.write(rslt);
				ob.write("\r\n");
				ob.close();
				ob = null;
			}
	
		}
		catch (IOException e)
		//---------------------
		{
			// Don't do anything really
		}
		}
	
	// VCO verify
	if(cmdName.equalsIgnoreCase("VCOVERIFY"))
		{
		int maxvco=cmd.getInt("Argv1",-1);
		String rslt=null;
		int newdac=0;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100){
				newdac=soh.getTcxoDac();
				// Limit 0 stores the current DAC as the reference; any other limit compares
				// against the configured VCOReference.
				if(maxvco==0)
					{setTransientParam("VCOReference",""+newdac);}
				else
					{
					int refdac=getConfig().getInt("VCOReference",0);
					int test=Math.abs(refdac-newdac);
					if(test>maxvco)
						{rslt="VCO out of range ("+refdac+" vs "+newdac+")";}
					}
				}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}
	
		publishResults("VCOVerify",rslt);
				
		// On success the file reports the drift; reference 1200 and current 1185 give "15 counts".
		if(rslt==null)
			{rslt="VCO stability check: "+Math.abs(getConfig().getInt("VCOReference",0)-newdac)+
					" counts";}
				
				try
				{
					BufferedWriter ob = null;
					
					ob= new BufferedWriter(new FileWriter("/tmp/vcoverify_results.txt",false));
					
					if(ob != null)
					{
						StringBuffer sohPktStr = new StringBuffer();
						sohPktStr.append("At temperature: ");
						sohPktStr.append(Misc.places(_psWorker.getPSParams().getDouble("Temp",0.0),1));
						sohPktStr.append("C");
						
						ob.write(sohPktStr.toString());
						ob.write("\r\n");
						ob.write(rslt);
						ob.write("\r\n");
						ob.close();
								ob = null;
					}
			
				}
				catch (IOException e)
				//---------------------
				{
					// Don't do anything really
				}

		}
		
	// VCO check
	if(cmdName.equalsIgnoreCase("VCOCHECK"))
		{
		int maxdpctcxerr=cmd.getInt("Argv1",-1);
		int maxdpcdac=cmd.getInt("Argv2",-1);
		int mintlcerr=cmd.getInt("Argv3",-1);
		int mintdac=cmd.getInt("Argv4",-1);
		String rslt=null;
		
		if(isSOHAvailable())
			{
			RockDPktType_Soh soh=_sohPkts[0];
			if(getSystemTimeQual()==100)
				{
				(_vcoChkWorker=new VCOCheckWorker(this,"VCOCheck",maxdpctcxerr,
					maxdpcdac,mintlcerr,mintdac)).setName(getName()); 
				_vcoChkWorker.start();
				}
			else
				{rslt="Time quality not 100";}
			}
		else{rslt="No SOH data yet";}
	
		// Published here only on an early failure; once the worker starts, nothing is published by
		// this handler.
		if(rslt!=null)
			{publishResults("VCOCheck",rslt);}
		}

		
	// Orientation Sensor Board check
	if(cmdName.equalsIgnoreCase("OWSBCHECK"))
		{
		(_owsbChkWorker=new OWSBCheckWorker(this,"OWSBCheck")).setName(getName()); 
		_owsbChkWorker.start();
		}

		
	// Default deck 
	if(cmdName.equalsIgnoreCase("DEFDECK"))
		{
		// Only an internal deck is reloaded.
		if(_internalDeck)
			{
			getConfig().setValue("ReloadDeck","true");
			rereadDynamicParameters();
			}
		}
}

}
