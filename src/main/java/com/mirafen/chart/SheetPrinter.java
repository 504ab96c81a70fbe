/*
 * Abstract plot view over a GridSheet that keeps one PrinterChild per rows list of the sheet's
 * SheetModel. markStale flags the children, refresh rebuilds them on demand and attaches or
 * detaches the label renderer, and ensureRendered also renders the image when the host is dirty.
 * renderPlot and the renderChild methods share one pattern: a null canvas means a BandVisitor
 * pass, either a query answered here or a visit handed to visible children, while a real canvas
 * means painting.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.ImageMap;
import com.mirafen.border.Rect;
import com.mirafen.core.NodeArray;
import com.mirafen.core.ObjectStore;

public abstract class SheetPrinter extends CellView {

    /**
     * Copied from the model on each rebuild.
     */
    public boolean selected;

    /**
     * After a rebuild, indexed the same as the model's rows list.
     */
    public ObjectStore children = new ObjectStore(PrinterChild.class);
    public DataLabelCollection renderer;
    /**
     * A single layout object reused for every load and apply, so its contents last only until the
     * next child is loaded.
     */
    SheetLayout layout;
    /** The sheet this printer lays out on (CellView's grid, set before this initializer runs). */
    final GridSheet host = grid;
    private Box scratchRect = new Box(); // a scratch rectangle
    private boolean stale;               // true if rebuild needs to be called
    /**
     * Filled by collectHotAreas and read by addImageMaps.
     */
    private final NodeArray hotAreas = new NodeArray(Rect.class);


    public abstract boolean supports(short type);

    public abstract PrinterChild createSeries(short type);

    public abstract void renderPlotContent(AbstractCanvas canvas, BandVisitor visitor);

    public abstract boolean hasContent();

    public abstract void renderImage(AbstractCanvas canvas);

    // constructor
    public SheetPrinter(GridSheet sheet) {
        super(sheet);

        layout = new SheetLayout();

        renderer = new DataLabelCollection(host, 1073741844, (short) 13, true, false);
        // Starts stale so that the first refresh builds the children.
        markStale();
    }

    /**
     * Passes the same box to every child, from the last index down.
     */
    @Override
    public void applyBounds(Box t) {
        int count = childCount();
        while (count --> 0)
            getChild(count).applyBounds(t);
    }

    // refresh contents
    public void refresh() {
        // Rebuilds at most once per markStale, but notifies the renderer on every call.
        if (stale) {
            rebuild();
            stale = false;
        }
        notifyRenderer();
    }

    /**
     * For query type 10, the visitor gets a freshly loaded layout, and only a true result from
     * updateLayout writes it back to the child. Type 12 answers with the series name's listener,
     * and other types are ignored.
     */
    public void answerShapeQuery(BandVisitor t) {
        switch (t.getQueryType()) {
            case 10:
                PrinterChild child = findOrCreateChild(t);
                layout.load(child);
                if (t.updateLayout(layout))
                    child.applyLayout(layout);
              break;
            case 12:
                t.setResult(getSeriesName(t).listener);
        }
    }

    public void answerLabelQuery(BandVisitor t) {
        renderer.visit(t);
    }

    /**
     * Type 9 answers with the child for the visitor's rows index and type 11 with its series name;
     * other types set no result.
     */
    public void answerContentQuery(BandVisitor t) {
        switch (t.getQueryType()) {
            case 9:
                t.setResult(findOrCreateChild(t));
                break;
            case 11:
                t.setResult(getSeriesName(t));
        }
    }

	public boolean isReady() {
		return getModel().isReady();
	}

    @Override
    public boolean isPrintable() {
        return true;
    }

    SheetLayout getLayout() {
        return layout;
    }

    public CellEnvironment getSheet() {
        return host.getEnvironment();
    }

    /** The chart type of the plot. */
    short getChartType() {
        return getSheet().getChartType();
    }

    /** True when the plot is drawn with 3-D depth. */
    boolean hasDepth() {
        return host.depthX != 0 || host.depthY != 0;
    }

    public short getFlags() {
        return getSheet().getFlags();
    }

    public SheetModel getModel() {
        return host.getModel();
    }

	public SheetState getView() {
		return getModel().getView();
	}

    public int childCount() {
        return children.size();
    }

    public PrintContext getPrinterInfo() {
        return host.getPrintContext();
    }

    /**
     * Walks the model's rows lists in order. It keeps a child whose matches accepts the rows,
     * replaces any other with a new series view, and then syncs every child. While host property 9
     * is present, a replacement also sets host.rebuilt.
     */
    public void rebuild() {
        SheetModel sheet = getModel();
        selected = sheet.isSelected();

        renderer.setLabels(sheet.getLabels());

        NodeArray nodes = sheet.getRowsList(false);
        Object nodeList = host.getProperty((short) 9);
        int count = nodes.size();
        children.resize(count, true);
        for (int i = 0; i < count; i++) {
            CellRows clone = (CellRows)nodes.get(i);

            // reuse the existing child when it still fits the rows, else replace it
            PrinterChild child = getChild(i);
            if (child == null || !child.matches(clone)) {
                if (nodeList != null)
                    host.rebuilt = true;
                child = createSeries(clone.getType());
                // a type without a series view of its own is kept as a plain
                // child, which has no points laid out and draws nothing
                if (child == null)
                    child = new PrinterChild();
                children.set(i, child);
                child.parent = this;
            }

            child.sync(clone);
        }
    }

    /**
     * Takes the host's bounds and shifts them back by its offset plus margin. With a draw target,
     * the box is inflated by the heights of spans 2 and 1, and its height shrinks by that of span
     * 0.
     */
    public void alignToHost(AbstractCanvas canvas) {
        int dx = host.offsetX + host.marginX;
        int dy = host.offsetY + host.marginY;
        copyBounds(host);
        translate(-dx, -dy);
        if (host.hasDrawTarget()) {
            DrawTarget target = host.getDrawTarget();
            target.prepare(canvas);
            SpanInfo bounds = target.getSpan(2);
            SpanInfo bounds2 = target.getSpan(0);
            SpanInfo bounds3 = target.getSpan(1);
            inflate(bounds.height);
            inflate(bounds3.height);
            height -= bounds2.height;
        }
    }

    @Override
    protected void adjustPosition(BoundedShape shape) {
        // For a relative shape under auto layout, the ratios times the sheet's bounds give the
        // target position (w holds the x value). The gap to the anchor rectangle's origin shifts
        // the model rectangle, and only the physical origin is kept. Example: ratio 0.25 of width
        // 800 is 200, and with an anchor origin of 150 the rectangle moves 50.
        if (shape.isRelative() && host.getEnvironment().isAutoLayout()) {
            // get w,y in virtual coordinates
            int w = (int)(shape.getRatios().getXRatio() * getSheet().getBounds().width);
            int y = (int)(shape.getRatios().getYRatio() * getSheet().getBounds().height);

            // subtract current w,y
            Box temp = new Box();
            getSheet().anchorToRect(getModel().getAnchor(0), temp);
            int width = w - temp.originX;
            int height = y - temp.originY;

            Box rect = new Box(getModel().getRect());
            rect.originX += width;
            rect.originY += height;

            // convert to physical
            Box result = new Box();
            host.getEnvironment().toPhysical(rect, result);

            shape.originX = result.originX;
            shape.originY = result.originY;
        } else
            super.adjustPosition(shape);
    }

    @Override
    protected void adjustSize(BoundedShape shape) {
        // Size follows the same scheme: ratio 0.5 of width 800 is 400, so with an anchor width of
        // 300 the rectangle grows by 100; only width and height are copied back.
        if (shape.isRelative() && host.getEnvironment().isAutoLayout()) {
            int width = (int)(shape.getRatios().getWidthRatio() * getSheet().getBounds().width);
            int height = (int)(shape.getRatios().getHeightRatio() * getSheet().getBounds().height);

            Box temp = new Box();
            getSheet().anchorToRect(getModel().getAnchor(0), temp);
            int dw = width - temp.width;
            int dh = height - temp.height;

            Box rect = new Box(getModel().getRect());
            rect.width += dw;
            rect.height += dh;

            // convert to physical
            Box result = new Box();
            host.getEnvironment().toPhysical(rect, result);

            shape.width = result.width;
            shape.height = result.height;
        } else
            super.adjustSize(shape);
    }

    public void drawOverlay(AbstractCanvas canvas) {}

    @Override
    public void revalidate() {
        SheetModel model = getModel();
        if (host.freeform) {
            model.setScale(1.0, 1.0);
            super.revalidate();
        } else {
            BoundedShape bounds = getShape();
            double originalWidth = bounds.width;
            double originalHeight = bounds.height;

            super.revalidate();

            double newWidth = bounds.width;
            double newHeight = bounds.height;

            // if resizing
            if (originalWidth != newWidth || originalHeight != newHeight) {
                model.setScale(newWidth / originalWidth * model.getScaleX(),
                    newHeight / originalHeight * model.getScaleY());
            }
        }
    }

    @Override
    void paint(AbstractCanvas canvas) {
        ImageMap map = canvas.getMapFactory().createMap(ChartElementType.PLOT);
        map.setOwner(this);
        // Push and pop stay paired so the canvas's map stack is left as it was found.
        canvas.pushMap(map);

        paintChildren(canvas);
        canvas.popMap();
    }

    /**
     * Paints visible children in index order from their cached drawing.
     */
    void paintChildren(AbstractCanvas canvas) {
        int count = childCount();
        for (int i=0; i<count; i++) {
            PrinterChild child = getChild(i);
            if (child.isVisible())
                child.paintCached(canvas);
        }
    }

    /**
     * Refreshes first so the image comes from current children, and clears dirty only after
     * rendering and anchoring.
     */
    void ensureRendered(AbstractCanvas canvas) {
        refresh();

        if (host.dirty) {
            renderImage(canvas);
            applyAnchor(getTargetFor(null), getModel().getAnchor(0));
            host.dirty = false;
        }
    }

    /**
     * With no canvas, a query first goes to t.handle, and only if it is unhandled does the plot
     * refresh and render content; a plain visit happens only when the host overlaps the layout
     * bounds. With a canvas, the plot renders itself if needed and draws content only when it has
     * some and overlaps.
     */
    void renderPlot(AbstractCanvas gc, BandVisitor t) {
        if (gc == null) {
            if (t.isQuery()) {
                if (!t.handle(this)) {
                    refresh();
                    renderPlotContent(gc, t);
                }
            } else
            if (host.overlaps(layoutBounds((AbstractCanvas)null))) {
                visit(t);

                if (hasContent())
                renderPlotContent(gc, t);
            }
        } else {
            ensureRendered(gc);
            if (hasContent() && host.overlaps(layoutBounds((AbstractCanvas)null)))
                renderPlotContent(gc, t);
        }
    }

    /** The plot takes part in the sheet's painting and visitor passes through renderPlot. */
    @Override
    public void visit(AbstractCanvas canvas, BandVisitor visitor) {
        renderPlot(canvas, visitor);
    }

    /**
     * With a null canvas, queries answer shape queries and plain visits go to each visible child;
     * with a canvas, every shape slot of each visible child is drawn.
     */
    void renderChildShapes(AbstractCanvas gc, BandVisitor t) {
        if (gc == null) {
            if (t.isQuery()) {
                answerShapeQuery(t);
            } else {
                int count = childCount();
                for (int i=0; i<count; i++) {
                    PrinterChild child = getChild(i);
                    if (child.isVisible())
                        child.visitShapes(t);
                }
            }
        } else {
            int count = childCount();
            for (int i=0; i<count; i++) {
                PrinterChild child = getChild(i);
                if (child.isVisible()) {
                    int slots = child.getShapeCount();
                    for (int j=0; j<slots; j++) {
                        child.getShape(j).draw(gc);
                    }
                }
            }
        }
    }

    void renderLabels(AbstractCanvas gc, BandVisitor t) {
        renderer.visit(gc, t);
    }

    void renderChildOverlays(AbstractCanvas gc, BandVisitor t) {
        if (gc == null) {
            // Queries get no answer here; only plain visits reach the children.
            if (!t.isQuery()) {
                int count = childCount();
                for (int i=0; i<count; i++) {
                    PrinterChild child = getChild(i);
                    if (child.isVisible())
                        child.visitOverlays(t);
                }
            }
        } else {
            int count = childCount();
            for (int i=0; i<count; i++) {
                PrinterChild child = getChild(i);
                if (child.isVisible())
                    child.paintOverlays(gc);
            }
        }
    }

    void renderChildContent(AbstractCanvas gc, BandVisitor t) {
        if (gc == null) {
            if (t.isQuery()) {
                answerContentQuery(t);
            } else {
                int count = childCount();
                for (int i=0; i<count; i++) {
                    PrinterChild child = getChild(i);
                    if (child.isVisible())
                        child.visitContent(t);
                }
            }
        } else {
            int count = childCount();
            for (int i = 0; i < count; i++) {
                PrinterChild child = getChild(i);
                if (child.isVisible()) {
                    child.beginContent(gc);
                    child.paintContent(gc);
                    child.endContent(gc);
                }
            }
        }
    }

    void renderChildExtras(AbstractCanvas canvas, BandVisitor t) {
        // This pass also reaches children that are not visible.
        int count = childCount();
        for (int i=0; i<count; i++)
            getChild(i).renderExtras(canvas, t);
    }

    int indexOf(PrinterChild child) {
        return children.indexOf(child);
    }

    @Override
    protected VarianceAccumulator getAccumulator() {
        return getModel().getAccumulator();
    }

    @Override
    protected DrawingObject getDrawingObject() {
        return null;
    }

    @Override
    protected BoundedShape getShape() {
        return getModel().getShape();
    }

    @Override
    Box fillBounds(Box t) {
        // A pending print context supplies the bounds once, from a layout on its canvas, and is
        // then cleared; a clean host or a later call lays out without a canvas.
        boolean newImageSize = true;
        // a pending print canvas supplies the bounds once
        if (host.dirty) {
            PrintContext info = getPrinterInfo();
            if (info.isPending()) {
                t.assign(layoutBounds(info.canvas));
                info.clearPending();
                newImageSize = false;
            }
        }

        if (newImageSize)
            t.assign(layoutBounds((AbstractCanvas)null));

        return t;
   }

    /**
     * Collects the areas of the plot that answer the pointer: by default the printer's box.
     */
    public void collectHotAreas(AbstractCanvas canvas) {
        // Clears first so repeated calls do not pile up areas.
        clearHotAreas();
        addHotArea(new Rect(this));
    }

    void clearHotAreas() {
        hotAreas.clear();
    }

    /** Keeps a copy of area, so a pooled rectangle may be given back afterwards. */
    void addHotArea(Rect area) {
        hotAreas.add(new Rect(area));
    }

    /**
     * Adds a PLOT image map entry for each hot area below the current map node.
     */
    void addImageMaps(AbstractCanvas canvas) {
        for (int i = 0, n = hotAreas.size(); i < n; i++) {
            Rect area = (Rect) hotAreas.get(i);
            ImageMap map = canvas.getImageMaps().add(ChartElementType.PLOT);
            Box box = new Box();
            box.setFromRect(area);
            map.addItem(box);
        }
    }

    Box getPrimaryTarget() {
        return this;
    }

    /** Lays the target over the rectangle the anchor covers on the sheet; a plot without an
     *  anchor keeps the box its layout gave it. */
    void applyAnchor(Box target, CellAnchor anchor) {
        if (anchor != null)
            getSheet().anchorToRect(anchor, target);
    }

    Box getTargetFor(CellRows child) {
        return this;
    }

	@Override
	boolean isClipped() { return false; }

    PrinterChild getChild(int index) {
        return (PrinterChild)children.get(index);
    }

    /**
     * Matches by identity of the source rows, searching from the last child, and returns null when
     * none matches.
     */
    PrinterChild findChild(CellRows model) {
        int count = childCount();
        while (count --> 0) {
            PrinterChild child = getChild(count);
            if (child.source == model)
                return child;
        }
        return null;
    }

    int totalChildFlags() {
        int total = 0;
        int count = childCount();
        // Flags are summed rather than OR-ed, so two children reporting 1 give 2.
        while (count --> 0)
            total += getChild(count).getFlags();
        return total;
    }

    void markStale() {
        stale = true;
    }

    void renderChildMarkers(AbstractCanvas gc) {
        int count = childCount();
        for (int i=0; i<count; i++) {
            PrinterChild child = getChild(i);
            if (child.isVisible())
                child.paintMarkers(gc);
        }
    }

    /**
     * The visitor reads the layout only after the child has applied it.
     */
    void readChildLayout(BandVisitor t, PrinterChild child) {
        layout.load(child);
        child.applyLayout(layout);
        t.readLayout(layout);
    }

    /**
     * Sets size and position validity together; setLayoutValid takes the same path.
     */
    @Override
    void setValid(boolean valid) {
        BoundedShape bounds = getShape();
        bounds.setSizeValid(valid);
        bounds.setPositionValid(valid);
    }

    @Override
    void setLayoutValid(boolean valid) {
        setValid(valid);
    }

    /**
     * A named series returns the child's stored name, while an unnamed one gets a new SeriesName
     * on each call.
     */
    private SeriesName getSeriesName(BandVisitor t) {
        PrinterChild child = findOrCreateChild(t);
        int index = t.getPointIndex();
        ChartSeries series = child.source.get(index);
        if (series.hasName())
            return child.getSeriesName(index);

        SeriesName name = new SeriesName();
        name.attachSeries(child, series);
        return name;
    }

    /** The bounds the children take, as laid out now (the shared scratch box of layoutBounds). */
    public Box getInnerBounds() {
        return layoutBounds((AbstractCanvas) null);
    }

    private Box layoutBounds(AbstractCanvas canvas) {
        // Calls CellView's fillBounds directly, because this class's override calls layoutBounds
        // and would recurse.
        super.fillBounds(scratchRect);
        applyBounds(scratchRect);

        // In render mode 1 with a canvas, the plot is rendered and the children adjust the box
        // once more.
        if (canvas != null && getSheet().getRenderMode() == 1) {
            ensureRendered(canvas);
            applyBounds(scratchRect);
        }

        // Returns the same scratch box every time, so a caller that keeps it must copy it before
        // the next call.
        return scratchRect;
    }

    /**
     * Picks the first child whose source index equals the visitor's rows index. On a miss it
     * builds a new child over the model's rows, which is never stored.
     */
    private PrinterChild findOrCreateChild(BandVisitor t) {
        int count = childCount();
        int type = t.getRowsIndex();
        for (int i=0; i<count; i++) {
            PrinterChild child = getChild(i);
            if (child.source.getIndex() == type)
                return child;
        }

        // not among the children: build a detached one
        PrinterChild cs = new PrinterChild();
        cs.setSource(getModel().getRows(type));
        return cs;
    }

    private void notifyRenderer() {
        SheetModel model = getModel();
        // The renderer stays attached only while the model has labels.
        if (model.hasLabels())
            renderer.attach(this);
        else
            renderer.detach();
    }

    @Override
    public Object getModelObject() {
        return getModel();
    }

    @Override
    public String getTitle() {
        return host.getString(1073741834);
    }

    @Override
    public short getKind() {
        return 3;
    }

    @Override
    public boolean isHidden() {
        return !host.getEnvironment().isShown();
    }

}
