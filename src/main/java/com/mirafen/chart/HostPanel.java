package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.EditorView;
import com.mirafen.tool.ViewComponent;

/**
 * The panel that shows a chart. While a drag draws its feedback directly, canvas is the overlay
 * canvas it draws on (set by the panel when the overlay starts); otherwise it is null.
 */
public abstract class HostPanel extends ViewComponent {

    public AbstractCanvas canvas;

    protected HostPanel(EditorView editor, ComponentHost host) {
        super(editor, host);
    }

    /**
     * Repaints the whole chart.
     */
    public abstract void refresh();

    /**
     * Repaints the given area of the chart.
     */
    public abstract void repaint(Box area);

    public boolean isOverlayActive() {
        return this.canvas != null;
    }

    /**
     * Drops the overlay and repaints the chart, which erases the feedback drawn on it.
     */
    public void endOverlay() {
        this.canvas = null;
        this.refresh();
    }
}
