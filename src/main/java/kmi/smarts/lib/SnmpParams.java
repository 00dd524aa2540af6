/*
 * Keeps a fixed table of 17 entries, each pairing a parameter key with an OID under a shared stem,
 * a type label and a default value, and writes the table to a text file. setup must run first: it
 * fills the table and sets the target file, and update and write depend on both. update changes
 * values only in memory; write then rewrites the whole file.
 */
package kmi.smarts.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Object for constructing and setting the values in the snmp write file
 * that is used by an external snmp agent to generate real-time status
 * for selected SMARTS parameters 
 */
public class SnmpParams {

    String oidstem = ".1.3.6.1.4.1.59635.";
    public SnmpStruct[] snmparray = new SnmpStruct[17];
    private File TxFile;

    public SnmpParams(){
    }

    public boolean setup(String p){
	TxFile = new File(p);
	snmparray[0] = new SnmpStruct("dig1.LocalStation",oidstem+"1.1","String","N/A");
	snmparray[1] = new SnmpStruct("restarts",oidstem+"1.2","Integer","-1");
	snmparray[2] = new SnmpStruct("SMARTS.SystemStartTime",oidstem+"1.3","Timeticks","0");
	snmparray[3] = new SnmpStruct("dig1.LocalRockDCVolts",oidstem+"1.4","String","N/A");
	snmparray[4] = new SnmpStruct("dig1.LocalRockCurrent",oidstem+"1.5","String","N/A");
	snmparray[5] = new SnmpStruct("dig1.LocalTemperature",oidstem+"1.6","String","N/A");
	snmparray[6] = new SnmpStruct("dig1.LocalHumidity",oidstem+"1.7","String","N/A");
	snmparray[7] = new SnmpStruct("dig1.LocalGPSLatitude",oidstem+"2.1","String","N/A");
	snmparray[8] = new SnmpStruct("dig1.LocalGPSLongitude",oidstem+"2.2","String","N/A");
	snmparray[9] = new SnmpStruct("dig1.LocalGPSAltitude",oidstem+"2.3","String","N/A");
	snmparray[10] = new SnmpStruct("dig1.LocalLastGPSLock",oidstem+"2.4","String","N/A");
	snmparray[11] = new SnmpStruct("dig1.LocalClockQuality",oidstem+"3.1","Integer","-1");
	snmparray[12] = new SnmpStruct("dig1.LocalTriggerStatus",oidstem+"3.2","Integer","-1");
	snmparray[13] = new SnmpStruct("dig1.LocalTcxoDrift",oidstem+"3.3","Integer","-1");
	snmparray[14] = new SnmpStruct("dig1.LocalAlarmState",oidstem+"3.4","String","N/A");
	snmparray[15] = new SnmpStruct("dig1.LocalTimeSinceDataArrival",oidstem+"3.5","Integer","-1");
	snmparray[16] = new SnmpStruct("drivefill",oidstem+"3.6","Integer","-1");
	return true;
    }

    /**
     * Sets the value of each entry whose key equals k; an unknown key changes nothing.
     */
    public void update(String k, String v){
	for(int i=0; i < snmparray.length; i++){
	    if(snmparray[i].key.equals(k)){
		snmparray[i].value = v;
	    }
	}
    }

    public boolean write(){
	try{
	    // FileWriter truncates the file, so each write replaces the previous contents with one
	    // line per entry: the OID, the type and the value, such as Integer -1 for restarts before
	    // any update.
	    BufferedWriter br = new BufferedWriter(new FileWriter(TxFile));
	    try{
	    for(int i=0; i < snmparray.length; i++){
		br.write(snmparray[i].oid+" "+snmparray[i].type+" "+snmparray[i].value);
		br.newLine();
	    }
	    br.flush();
	    }finally{br.close();}
	    return true;
	}catch(Exception e){e.printStackTrace();}
	return false;
    }
}
