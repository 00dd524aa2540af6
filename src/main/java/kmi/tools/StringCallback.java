package kmi.tools;

/** Receives one string, e.g. a formatted user message. */
public interface StringCallback
{
  public void handle(String str);
}
