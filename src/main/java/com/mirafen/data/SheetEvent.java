package com.mirafen.data;

import com.mirafen.border.Rect;
import com.mirafen.ui2.ModelEvent;

/**
 * A ModelEvent posted by the sheet's editors (for example when an in-place editor changes size).
 */
public class SheetEvent extends ModelEvent {

	/** The source kind of events that come from no particular part of the sheet. */
	public static final EventSource DEFAULT_SOURCE = new EventSource();

	public SheetEvent(Object source, EventType kind, EventSource sourceKind, int startIndex, int endIndex, Rect bounds) {
		super(source, kind, sourceKind, startIndex, endIndex, bounds);
	}
}
