package kmi.altus;

/** The legacy EVT event file; so far the sensor type names that the archivers write. */
public class GenericEvent
{
  /** The short name of a sensor type code, as the COSMOS and MSM archivers name them. */
  public static String intToSensorType(int type)
  {
    if (type >= 10 && type <= 16)
      return "FBA-11";
    switch (type)
    {
      case 20: return "FBA-23";
      case 32: return "EpiSnsr";
      case 34: return "MarkL22";
      case 35: return "MarkL4";
      case 37: return "CMG3T";
      case 38: return "CMG40T";
      case 39: return "CMG5";
      default: return "UNKNOWN";
    }
  }
}
