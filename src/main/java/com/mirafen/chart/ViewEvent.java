package com.mirafen.chart;

import java.util.EventObject;

/**
 * A change of a chart view (selection or view state) reported to a {@link ViewEventListener}; the
 * target is the chart the change happened in.
 */
public class ViewEvent extends EventObject {

    private final transient WorkbookFacade target;

    public ViewEvent(Object source, WorkbookFacade target) {
        super(source);
        this.target = target;
    }

    public WorkbookFacade getTarget() {
        return target;
    }
}
