package kmi.smarts.lib;

/**
 * SMARTS exception: a module or the factory could not be created, configured or run.
 */
public class SMARTSException extends Exception
{
    public SMARTSException(String msg)
    {
        super(msg);
    }
}
