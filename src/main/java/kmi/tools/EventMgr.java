package kmi.tools;

import java.util.Hashtable;

/**
 * Publish/subscribe by topic name. Publishing is synchronous: each subscribed handler runs in
 * the publisher's thread, in order of subscription, before publish returns.
 */
public class EventMgr
{
  public static final EventMgr Global = new EventMgr();

  private Hashtable<String, EventSubscribers> _topics = new Hashtable<String, EventSubscribers>();
  private int _diag = 0;

  /** The live subscriber list of topic (made empty when the topic is new). */
  public synchronized EventSubscribers getSubscribers(String topic)
  {
    EventSubscribers subs = _topics.get(topic);
    if (subs == null)
    {
      subs = new EventSubscribers();
      _topics.put(topic, subs);
    }
    return subs;
  }

  public void subscribe(String topic, EventHandler handler)
  {
    getSubscribers(topic).add(handler);
  }

  public void unsubscribe(String topic, EventHandler handler)
  {
    getSubscribers(topic).remove(handler);
  }

  public void publish(String topic)
  {
    publish(new NamedEvent(topic, null, null));
  }

  public void publish(NamedEvent evt)
  {
    publish(evt, _topics.get(evt.getName()));
  }

  /** Hands evt to subs (null: nobody); a failing handler is reported and the others still run. */
  public void publish(NamedEvent evt, EventSubscribers subs)
  {
    EventHandler[] handlers = subs == null ? new EventHandler[0] : subs.toArray();
    if (_diag > 0)
      UserMsg.debug("EventMgr: " + evt.getName() + " to " + handlers.length + " handler(s)");
    for (int i = 0; i < handlers.length; i++)
    {
      if (_diag > 1)
        UserMsg.debug("EventMgr: " + evt.getName() + " -> " + handlers[i].getName());
      try
      {
        handlers[i].handle(evt);
      }
      catch (RuntimeException e)
      {
        UserMsg.error("EventMgr: " + handlers[i].getName() + " on " + evt.getName() + ": " + e);
      }
    }
  }

  /** Diagnostics: 1 logs each publication, 2 also each delivery. */
  public void enableDiag(int level)
  {
    _diag = level;
  }
}
