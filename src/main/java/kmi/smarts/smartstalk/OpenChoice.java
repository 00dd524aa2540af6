package kmi.smarts.smartstalk;

import java.awt.Frame;

/**
 * Asks where Frame1 opens a layout from: getChoice() is 0 for a local config directory, 1 to fetch
 * it from the current unit, -1 when cancelled.
 */
public class OpenChoice extends SaveChoice
{
  public OpenChoice(Frame parent, SMARTSConfig cfg)
  {
    super(parent, "Open Layout", new String[] {"Open from a local directory",
      "Open from unit " + cfg.getCurrentSMARTSName()});
  }
}
