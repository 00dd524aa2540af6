package kmi.registration;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;

/**
 * Checks a registration file: key=value lines (Product, HWId, Owner, Modules, optionally Expires
 * as yyyy-MM-dd, SerialNumber, ...) and a Signature over all the others, made with the vendor's
 * private key. Only the public key is here; no registration file is made by this program.
 */
public class RegMgr
{
  private static final String PUBLIC_KEY =
    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEN+vS3pG6PPNqOUfO0K2obUcHjpa12XBR4/JhgODr1nLTYtplsafAY5P2r03s0mvMwf0zxT/3favl9BFUmL/dog==";

  private static String _regFile = null;

  public static synchronized void setRegFile(String fileName)
  {
    _regFile = fileName;
  }

  /** The registration file's values when it is signed and covers data, else null. */
  private static synchronized ConfigFile read(RegData data)
  {
    try
    {
      ConfigFile reg = new ConfigFile(_regFile);
      reg.read();
      if (!isSigned(reg, data)
          || !data._product.equals(reg.getValue("Product"))
          || !data._hwId.equalsIgnoreCase(reg.getValue("HWId", "")))
        return null;
      String expires = reg.getValue("Expires", "");
      if (expires.length() > 0 && new SimpleDateFormat("yyyy-MM-dd").format(new Date()).compareTo(expires) > 0)
        return null;
      if (data._module.equals("Main"))
        return reg;
      for (StringTokenizer st = new StringTokenizer(reg.getValue("Modules", ""), " ,"); st.hasMoreTokens(); )
        if (st.nextToken().equals(data._module))
          return reg;
    }
    catch (Exception e)
    {
      // no file, or not one of ours
    }
    return null;
  }

  /** Whether Signature signs the other values (sorted by key) with the vendor and key code. */
  private static boolean isSigned(ConfigFile reg, RegData data) throws Exception
  {
    ArrayList<String> keys = new ArrayList<String>();
    for (Enumeration<String> e = reg.getTags(); e.hasMoreElements(); )
      keys.add(e.nextElement());
    Collections.sort(keys);
    StringBuffer text = new StringBuffer();
    for (String key : keys)
      if (!key.equals("Signature"))
        text.append(key).append('=').append(reg.getValue(key)).append('\n');
    text.append(data._vendor).append('\n').append(data._key).append('\n');

    PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
    Signature sig = Signature.getInstance("SHA256withECDSA");
    sig.initVerify(key);
    sig.update(text.toString().getBytes("UTF-8"));
    return sig.verify(Base64.getDecoder().decode(reg.getValue("Signature", "")));
  }

  public static boolean validate(RegData data)
  {
    return read(data) != null;
  }

  /** A description of the registration that covers data. */
  public static String getInfoString(RegData data)
  {
    ConfigFile reg = read(data);
    if (reg == null)
      return data._product + " " + data._version + ": not registered";
    return data._product + " " + data._version + " (" + data._vendor + " " + data._years + ") registered to "
      + reg.getValue("Owner", "?") + ", HWId " + data._hwId + ", expires " + reg.getValue("Expires", "never");
  }
}
