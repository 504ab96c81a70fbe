package com.mirafen.drawing;

/** Something that sends edit events (a text box or a shape view) to the sinks attached to it. */
public interface EventSource
{
   void attach(EventSink sink);
}
