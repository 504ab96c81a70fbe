/*
 * Keeps a vector of EventHandlers and ignores null adds; fire, dispatch and isHandled each walk
 * the vector from the last-added handler back to the first.
 */
package com.mirafen.tool;

import com.mirafen.core.ReferenceObject;

import java.util.Vector;

public class EventDispatcher extends ReferenceObject
{
  private Vector handlers;

  public EventDispatcher()
  {
    handlers = new Vector();
  }

  public void addHandler(EventHandler handler)
  {
    if(handler != null)
    {
      handlers.addElement(handler);
    }
  }

  public void fire()
  {
    int i = handlers.size();
    while(i-- > 0)
    {
      ((EventHandler)(handlers.elementAt(i))).handle();
    }
  }

  public void dispatch(ViewEvent event)
  {
    // A null event reaches no handler.
    if(event != null)
    {
      int i = handlers.size();
      while(i-- > 0)
      {
        ((EventHandler)(handlers.elementAt(i))).handleEvent(event);
      }
    }
  }

  /**
   * Returns at the first consuming handler met in that reverse walk, and false when there is none.
   */
  public boolean isHandled()
  {
    int i = handlers.size();
    while(i-- > 0)
    {
      EventHandler h = (EventHandler)(handlers.elementAt(i));

      if(h.isConsuming())
      {
        return true;
      }
    }
    return false;
  }
}
