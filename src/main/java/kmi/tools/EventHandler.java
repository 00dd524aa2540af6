package kmi.tools;

/** Receives the events of the topics it subscribes to at an EventMgr. */
public interface EventHandler
{
  public void handle(NamedEvent evt);

  /** A name for diagnostics. */
  public String getName();
}
