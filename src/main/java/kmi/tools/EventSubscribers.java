package kmi.tools;

import java.util.Vector;

/**
 * The live list of handlers subscribed to one topic: a publisher may keep it, and handlers
 * subscribed later are still reached through it.
 */
public class EventSubscribers
{
  private Vector<EventHandler> _handlers = new Vector<EventHandler>();

  void add(EventHandler handler)
  {
    _handlers.add(handler);
  }

  void remove(EventHandler handler)
  {
    _handlers.remove(handler);
  }

  /** The handlers as they stand now. */
  EventHandler[] toArray()
  {
    return _handlers.toArray(new EventHandler[0]);
  }
}
