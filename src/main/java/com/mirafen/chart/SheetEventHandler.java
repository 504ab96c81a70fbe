/*
 * Extends the event dispatcher for a ChartSheetView with a fallback row filter. A batch counts as
 * dispatched when the base dispatcher says so or, failing that, when the filter matches its tools.
 * The constructor hands the view to the base dispatcher and builds a DelayedTask on the view and
 * this handler.
 */
package com.mirafen.chart;

import com.mirafen.border.Rect;
import com.mirafen.core.CellContext;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.WorkerPool;
import com.mirafen.drawing.EditHandler;
import com.mirafen.drawing.EventSink;
import com.mirafen.drawing.EventSource;
import com.mirafen.tool.EventDispatcher2;
import com.mirafen.tool.Tool;
import com.mirafen.ui2.TextEditor;
import com.mirafen.ui2.ViewComponent;
import com.mirafen.sheet.TextObject;

/**
 * Edit handler that accepts no component or text and has no editor. setActive only records
 * whether the handler is enabled; the bounds callbacks do nothing.
 */
public class SheetEventHandler extends EventDispatcher2
        implements EditHandler
{
    private ChartSheetView sheetView;
    private DelayedTask selectionHandler;
    private RowFilter filter;
    /**
     * Starts true; setActive is the only method of this class that writes it.
     */
    boolean enabled = true;

    public SheetEventHandler(ChartSheetView sheetView)
    {
        super(sheetView);
        this.sheetView = sheetView;
        this.selectionHandler = new DelayedTask(sheetView, this);
    }

    @Override
    protected Copyable createCopy(EvalContext context)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The worker pool of the host's settings, attached on first use; delayed tasks run on it.
     */
    public WorkerPool getQueue()
    {
        CellContext settings = getTracker().getSettings();
        settings.ensurePool();
        return settings.getPool();
    }

    public EventSink createEventSink(EventSource source)
    {
        // Returns a fresh EventSink tied to this handler and the given source on each call.
        return new EventSink(this, source);
    }

    @Override
    protected boolean dispatchBatch(Tool[] tools)
    {
        boolean bool = super.dispatchBatch(tools);
        // The filter is consulted only when the base dispatcher returns false. With no filter set,
        // the result stays false.
        if (!bool)
        {
            bool = (this.filter != null) && (this.filter.matches(tools));
        }
        return bool;
    }

    @Override
    protected boolean handleBatch(Tool[] tools)
    {
        return super.handleBatch(tools);
    }

    @Override
    public boolean acceptComponent(ViewComponent viewComponent, int n) {
        return false;
    }

    public void addListener(RowFilter filter)
    {
        // Holds one filter: a later call replaces the earlier one instead of adding to it.
        this.filter = filter;
    }

    @Override
    public void setActive(boolean active)
    {
        this.enabled = active;
    }

    @Override
    public TextEditor getEditor()
    {
        return null;
    }

    @Override
    public void onTextBoundsChanged(TextObject textObject, Rect rect) {

    }

    @Override
    public boolean acceptsText(TextObject textObject) {
        return false;
    }

    @Override
    public boolean canAccept(ViewComponent viewComponent) {
        return false;
    }

    @Override
    public void onBoundsChanged(Rect rect) {

    }
}
