package kmi.tools;

/**
 * Paces the retries of a failing operation: hasRetries() answers true at once for the first
 * try, then waits before each of nRetries retries. The wait starts at initialDelaySec and
 * doubles after each retriesPerStep retries, up to maxDelaySec.
 */
public class RetryMgr
{
  private int _nRetries;
  private int _initialDelaySec;
  private int _maxDelaySec;
  private int _retriesPerStep;
  private int _tries;
  private boolean _exhausted;

  public RetryMgr(int nRetries, int initialDelaySec, int maxDelaySec, int retriesPerStep)
  {
    _nRetries        = nRetries;
    _initialDelaySec = initialDelaySec;
    _maxDelaySec     = maxDelaySec;
    _retriesPerStep  = Math.max(retriesPerStep, 1);
  }

  /** Starts over for a new operation. */
  public void reset()
  {
    _tries = 0;
    _exhausted = false;
  }

  /** True when another try may be made, after the wait that it is due; false when none is left. */
  public boolean hasRetries()
  {
    if (_tries > _nRetries)
    {
      _exhausted = true;
      return false;
    }
    if (_tries > 0)
      Misc.sleep(1000L * delaySec(_tries));
    _tries++;
    return true;
  }

  /** The wait in seconds before the retry that follows try number tries. */
  private int delaySec(int tries)
  {
    long delay = _initialDelaySec;
    for (int step = (tries - 1) / _retriesPerStep; step > 0 && delay < _maxDelaySec; step--)
      delay *= 2;
    return (int) Math.min(delay, _maxDelaySec);
  }

  /** True when hasRetries() has answered that no try is left. */
  public boolean isExhausted()
  {
    return _exhausted;
  }
}
