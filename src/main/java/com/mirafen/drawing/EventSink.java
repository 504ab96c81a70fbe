package com.mirafen.drawing;

import com.mirafen.border.Rect;
import com.mirafen.sheet.TextObject;

/** Passes the events of one source on to an edit handler; it attaches itself to the source. */
public class EventSink
{
   private final EditHandler handler;
   private final EventSource source;

   public EventSink(EditHandler handler, EventSource source)
   {
      this.handler = handler;
      this.source = source;
      source.attach(this);
   }

   public EventSource getSource() { return source; }

   public void boundsChanged(Rect bounds) { handler.onBoundsChanged(bounds); }

   public void textBoundsChanged(TextObject text, Rect bounds) { handler.onTextBoundsChanged(text, bounds); }
}
