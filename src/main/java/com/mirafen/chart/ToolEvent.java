package com.mirafen.chart;

import com.mirafen.tool.Tool;
import com.mirafen.ui2.ModelEvent;

/**
 * A ModelEvent posted by a chart's pointer tool; its source, indices and bounds are read from the
 * tool.
 */
public class ToolEvent extends ModelEvent {

    /** The source kind of the events of chart pointer tools. */
    public static final EventSource DEFAULT_MODE = new EventSource();

    public ToolEvent(Tool tool, EventType eventType) {
        super(tool, eventType);
    }
}
