package kmi.smarts.lib;

/**
 * State-of-health files shared between modules: _fileSync is the lock held while such a file is
 * written or served, so no reader sees it half-written.
 */
public class SOHData
{
  public static final Object _fileSync = new Object();
}
