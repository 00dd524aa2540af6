package kmi.smarts.guilib;

import java.awt.Color;

import kmi.tools.GMTCalendar;
import kmi.tools.Misc;

/**
 * One digitizer status parameter shown as a column of the OASIS console: the key of its runtime
 * parameter (&lt;source&gt;.Local&lt;key&gt;), its title and tool tip, whether it is shown, and how
 * its value is judged. Types: 0 text, 1 numeric, 2 battery voltage and 3 storage free space
 * (within LowLimit..HighLimit, 3 only a low limit), 4 a time value (ms since 1970), 5 flags (a
 * value holding any of the Alerts characters is an alert).
 */
public class OASISDigitizerParameters
{
  private String _keyname;
  private String _title;
  private String _tooltip = "";
  private int    _type = 0;
  private int    _enable = 0;
  private String _highLimit = "";
  private String _lowLimit = "";
  private String _alerts = "";

  public OASISDigitizerParameters(String keyname)
  {
    _keyname = keyname;
    _title = keyname;
  }

  public String getKeyname() { return _keyname; }
  public void setKeyname(String s) { _keyname = s; }
  public String getTitle() { return _title; }
  public void setTitle(String s) { _title = s; }
  public String getTooltip() { return _tooltip; }
  public void setTooltip(String s) { _tooltip = s; }
  public int getType() { return _type; }
  public void setType(int t) { _type = t; }
  public int getEnable() { return _enable; }
  public void setEnable(int e) { _enable = e; }
  public String getHighLimit() { return _highLimit; }
  public void setHighLimit(String s) { _highLimit = s; }
  public String getLowLimit() { return _lowLimit; }
  public void setLowLimit(String s) { _lowLimit = s; }
  public String getAlerts() { return _alerts; }
  public void setAlerts(String s) { _alerts = s; }

  /** The value as shown: a time value as a UTC time, anything else as it is. */
  public String format(String value)
  {
    if (_type == 4)
      return new GMTCalendar(Misc.atol(value)).toShortString();
    return value;
  }

  /** Red for a value out of its limits or with an alert flag, else green; white for no rule. */
  public Color color(String value)
  {
    switch (_type)
    {
      case 1:
      case 2:
      case 3:
        double v = Misc.atod(value);
        boolean low = _lowLimit.trim().length() > 0 && v < Misc.atod(_lowLimit);
        boolean high = _type != 3 && _highLimit.trim().length() > 0 && v > Misc.atod(_highLimit);
        return low || high ? Color.red : Color.green;
      case 5:
        for (int i = 0; i < _alerts.length(); i++)
          if (value.indexOf(_alerts.charAt(i)) >= 0)
            return Color.red;
        return Color.green;
      default:
        return Color.white;
    }
  }

  public Color fontColor(String value)
  {
    return color(value) == Color.red ? Color.white : Color.black;
  }
}
