package com.mirafen.chart;

import java.util.EventListener;

/**
 * Receives the changes of an embedded chart view: its selection, its view state, and a child
 * becoming active.
 */
public interface ViewEventListener extends EventListener {

    void selectionChanged(ViewEvent event);

    void viewChanged(ViewEvent event);

    void childIsActive();
}
