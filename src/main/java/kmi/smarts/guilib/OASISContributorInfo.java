package kmi.smarts.guilib;

/**
 * What the OASIS console knows of a channel that contributed to an OASIS trigger: the highest
 * trigger level it contributed to since the last alarm reset.
 */
public class OASISContributorInfo
{
  public int _triggerLevel = 0;
}
