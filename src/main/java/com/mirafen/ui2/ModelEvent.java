/*
 * Mutable record of a change in a view model: the sending object, the kind of change, a start and
 * end index and a rectangle. Event kinds and source kinds are separate TypeTag instances matched
 * by reference, as isValueChange does with ==. The consumed flag is set by consume and read back
 * by isConsumed, and nothing here clears it again.
 */
package com.mirafen.ui2;

import com.mirafen.border.Rect;
import com.mirafen.core.TypeTag;
import com.mirafen.tool.Tool;

 
public class ModelEvent {

    public static class EventSource extends TypeTag {}
    public static class EventType extends TypeTag {}

    /**
     * Each constant is its own instance, so kinds are told apart by identity, not by value.
     */
    public static final EventType TEXT          = new EventType();
    public static final EventType SELECTION     = new EventType();
    public static final EventType CARET         = new EventType();
    public static final EventType FOCUS         = new EventType();
    public static final EventType VALUE         = new EventType();
    public static final EventType BOUNDS        = new EventType();
    public static final EventType VISIBILITY    = new EventType();

    public static final EventSource DEFAULT_SOURCE
                                                = new EventSource();

    public Object       source;
    public EventSource  sourceKind;
    public EventType    eventType;
    public int          startIndex;
    public int          endIndex;
    /**
     * Neither constructor sets length or flags, so they stay 0 unless assigned directly.
     */
    public int          length;
    public Rect         bounds;
    public int          flags;
    public boolean      consumed;

    /**
     * Maps a Tool onto the event: its owner becomes the source, its mode type the source kind, its
     * row and column the start and end indexes, and its cell range the bounds.
     */
    public ModelEvent(Tool source, EventType eventType) {
        this(source.getOwner(),
            eventType,
            source.getModeType(),
            source.getRow(),
            source.getColumn(),
            source.getCellRange());
    }

    public ModelEvent(Object source,
            EventType kind,
            EventSource eventSource,
            int startIndex,
            int endIndex,
            Rect bounds) {

        this.source         = source;
        this.eventType      = kind;
        this.sourceKind     = eventSource;
        this.startIndex     = startIndex;
        this.endIndex       = endIndex;
        this.bounds         = bounds;
    }

    public void consume() {
        consumed = true;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isValueChange() {
        return eventType == VALUE;
    }

    public EventSource getSourceKind() {
        return sourceKind;
    }

    public Object getSource() {
        return source;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

}
