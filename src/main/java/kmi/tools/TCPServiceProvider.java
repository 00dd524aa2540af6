package kmi.tools;

/** Serves one accepted TCP connection of a TCPServer. */
public interface TCPServiceProvider
{
  public void provideService(SimpleSocket sock);
}
