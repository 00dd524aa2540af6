package kmi.tools;

/** An event published under a topic name, with its source and data (either may be null). */
public class NamedEvent
{
  private String _name;
  private Object _source;
  private Object _data;

  public NamedEvent(String name, Object source, Object data)
  {
    _name   = name;
    _source = source;
    _data   = data;
  }

  public String getName()
  {
    return _name;
  }

  public Object getData()
  {
    return _data;
  }
}
