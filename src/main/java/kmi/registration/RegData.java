package kmi.registration;

/**
 * What a registration is asked to cover: a product and one of its modules (or "Main", the
 * product itself), on the hardware with the given id, from the vendor with its product key code.
 */
public class RegData
{
  String _product;
  String _module;
  String _version;
  String _vendor;
  String _years;
  String _hwId;
  short  _key;

  public RegData(String product, String module, String version, String vendor, String years, String hwId, short key)
  {
    _product = product;
    _module  = module;
    _version = version;
    _vendor  = vendor;
    _years   = years;
    _hwId    = hwId;
    _key     = key;
  }

  public void setModuleName(String module)
  {
    _module = module;
  }
}
