package kmi.smarts.lib;

/**
 * Structure to contain parameter values for updating the snmpwrite file
 */
public class SnmpStruct {
    /**
     * Parameter name that SnmpParams.update matches against.
     */
    public String key;
    public String oid;
    public String type;
    public String value;
    
    SnmpStruct(String k, String o, String t, String v){
	key = k;
	oid = o;
	type = t;
	value = v;
    }
}
