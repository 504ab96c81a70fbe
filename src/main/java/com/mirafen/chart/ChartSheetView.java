package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Palette;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.Tool;

/**
 * The view of a chart that a panel shows: it draws the chart on its sheet at the size it is given
 * and runs the pointer passes for the tools of its event handler. The selection is the visitor
 * that holds the pointer's hit state. Batches hold the chart's lock.
 */
public class ChartSheetView extends ViewOwner {

    private final CellEnvironment environment;
    private final GridSheet sheet;
    private final BandVisitor selection;
    private CellFactory factory;
    private SheetEventHandler controller;
    private int originRow;
    private int originColumn;
    private int zoom = 100;

    public ChartSheetView(CellEnvironment environment, ComponentHost host) {
        super(createEditor(environment), host);
        this.environment = environment;
        this.sheet = new GridSheet(environment, null);
        this.selection = new BandVisitor(this);
    }

    /**
     * The editor locks the chart's cell context while the view edits it.
     */
    private static com.mirafen.tool.CellEditor createEditor(CellEnvironment environment) {
        com.mirafen.tool.CellEditor editor = new com.mirafen.tool.CellEditor();
        editor.attachSheet(environment.getCellContext());
        return editor;
    }

    @Override
    protected Copyable createCopy(EvalContext context) {
        // A view is bound to its host and cannot be copied.
        throw new UnsupportedOperationException();
    }

    public void setFactory(CellFactory factory) {
        this.factory = factory;
    }

    public void setEventHandler(SheetEventHandler controller) {
        this.controller = controller;
    }

    @Override
    public SheetEventHandler getController() {
        return this.controller;
    }

    public BandVisitor getSelection() {
        return this.selection;
    }

    @Override
    public CellEnvironment getEnvironment() {
        return this.environment;
    }

    @Override
    public GridSheet getSheet() {
        return this.sheet;
    }

    @Override
    public CellStore getGrid() {
        return this.sheet.getCells();
    }

    @Override
    public BandVisitor getCursor() {
        return this.selection;
    }

    @Override
    public Palette getDrawer() {
        return this.environment.getPalette();
    }

    /**
     * The visitor has been set up for the pass; the parts are passed to it from the topmost down,
     * and the tool is the one the event handler has current.
     */
    @Override
    public Tool hitTest(int row, int column, BandVisitor visitor) {
        this.sheet.drawItems(null, visitor);
        return this.controller.getCurrentTool();
    }

    @Override
    public void beginBatch() {
        this.environment.acquireLock();
    }

    @Override
    public void endBatch() {
        this.environment.releaseLock();
    }

    @Override
    public void pulse(int kind) {
        repaint();
    }

    @Override
    public void refreshView() {
        this.sheet.resetLayout();
        repaint();
    }

    @Override
    public void refresh() {
        repaint();
    }

    @Override
    public void repaint(Box area) {
        repaint();
    }

    /**
     * The upper-left row and column the view shows; the chart itself is drawn from its corner.
     */
    public void setOrigin(int row, int column) {
        this.originRow = row;
        this.originColumn = column;
    }

    /** The zoom in percent the chart is drawn at; the layout is made again at the new zoom. */
    public void setZoom(int zoom) {
        this.zoom = zoom;
        this.sheet.resetLayout();
    }

    /**
     * Draws the chart on canvas at the given size and the view's zoom; the layout is made again
     * when the size changes.
     */
    public void dispatch(AbstractCanvas canvas, int width, int height) {
        canvas.setZoom(this.zoom);
        if (this.sheet.width != width || this.sheet.height != height) {
            this.sheet.setSize(width, height);
            this.sheet.resetLayout();
        }
        this.sheet.draw(canvas);
    }
}
