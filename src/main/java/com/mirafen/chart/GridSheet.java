package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Cell2;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.Point2;
import com.mirafen.border.PointList;
import com.mirafen.border.Rect;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.NodeArray;
import com.mirafen.core.ObjectStore;
import com.mirafen.format.FormatContext;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The chart's layout and render surface. Its box is the chart area in device pixels; the margins
 * inset the grid in which the elements are placed. Element shapes store positions in 1/4000 of
 * the grid unit (the grid's width and height inside the margins), which getUnitSize reports.
 * Layout code takes scratch points and boxes from the pools here and gives them back in
 * reverse order.
 */
public class GridSheet extends Box {

    /** Inset of the grid from the chart area, in pixels. */
    public int marginX = 8;
    public int marginY = 8;

    /** Offset of the chart in its host, in pixels. */
    public int offsetX;
    public int offsetY;

    /** Size of an element's drop shadow. */
    public int shadowWidth = 3;
    public int shadowHeight = 3;

    /** Smallest gap wanted between neighbouring axis labels before they are rotated. */
    public int minLabelGap = 2;
    /** Step, in degrees, by which such labels are rotated until they fit. */
    public int rotationStep = 15;

    /** The 3-D depth offsets and half the thickness of a 2-D series line. */
    public int depthX;
    public int depthY;
    public int halfThickness = 1;

    /** Size of the plot area, and the row and column counts of the data. */
    public int plotWidth;
    public int plotHeight;
    public int rowCount;
    public int columnCount;

    /** Set when the series groups must be rebuilt before the next layout. */
    public boolean groupsDirty = true;
    /** Set when the chart must be rendered again; cleared by the printer that renders it. */
    public boolean dirty = true;
    /** Set when a printer replaced one of its children. */
    public boolean rebuilt;
    /** A freeform chart keeps a fixed scale of 1. */
    public boolean freeform;

    /** Insets of the chart body from the chart area: left, top, and left plus right, in pixels. */
    public int insetLeft = marginX;
    public int insetTop = marginY;
    public int insetWidth = 2 * marginX;

    /** Legend entry layout: gap between sample and text, gap below an entry, and the sample width
     *  used when an entry shows its data extent (0 until measured). */
    public int spacing = 5;
    public int lineGap = 2;
    public int labelExtent;
    /** Gap the legend keeps from the plot area, across and down. */
    public int spacingX = 8;
    public int spacingY = 8;
    /** Lift of a band label above its box, in pixels. */
    public int textOffset;

    /** Legend state: measure and place it again on the next paint, centre it after placing, and
     *  whether it takes part in the layout at all. */
    public boolean needsLayout = true;
    public boolean needsCentering;
    public boolean active = true;
    /** Scroll offset of the legend's pages, in pixels. */
    public int scrollX;
    public int scrollY;

    private final SheetHeader header = new SheetHeader();
    private final SheetState view = new SheetState();
    private final CellMeasurer measurer = new CellMeasurer();
    private DrawTarget drawTarget;
    private CellGroupStore groupStore;
    private CellGroupList groupList;
    private final ObjectStore lists = new ObjectStore(NodeArray.class);
    private int listsInUse;
    private final ObjectStore sizes = new ObjectStore(Cell2.class);
    private final ObjectStore rects = new ObjectStore(Rect.class);
    private int rectsInUse;
    private int sizesInUse;

    private final CellEnvironment environment;
    private final PrintContext printContext;
    private final CellDrawer cellDrawer = new CellDrawer();

    private final ObjectStore points = new ObjectStore(Point2.class);
    private int pointsInUse;
    private final ObjectStore boxes = new ObjectStore(Box.class);
    private int boxesInUse;

    private static ResourceBundle strings;
    private static boolean stringsLoaded;

    /** The chart's top-level elements (plot, legend, titles), in painting order. */
    private final java.util.List<LayoutItem> views = new java.util.ArrayList<>();

    private final Box dirtyBounds = new Box();
    private boolean modified;
    private boolean layoutValid;

    public GridSheet(CellEnvironment environment, PrintContext printContext) {
        this.environment = environment;
        this.printContext = printContext;
        Box bounds = environment.getBounds();
        if (bounds != null) {
            this.assign(bounds);
        }
    }

    /** The workbook the chart belongs to. */
    public com.mirafen.sheet.Workbook getWorkbook() {
        return this.environment.getBook();
    }

    /** The book that makes the undoable edits of drags on the chart (see Workbook.create). */
    public com.mirafen.sheet.Workbook getFactory() {
        return getWorkbook();
    }

    /** Properties of the surface by id; an id without a property gives null. */
    private final java.util.HashMap<Short, Object> properties = new java.util.HashMap<>();

    public Object getProperty(short id) {
        return this.properties.get(id);
    }

    public CellEnvironment getEnvironment() {
        return this.environment;
    }

    /**
     * The chart document this surface draws.
     */
    public CellEnvironment getChart() {
        return this.environment;
    }

    public PrintContext getPrintContext() {
        return this.printContext;
    }

    /** The chart cells the parts of the plot are bound to (slot 0 the category axis of the
     *  primary axis group); made on first use. */
    private CellStore cells;

    public CellStore getCells() {
        if (this.cells == null) {
            this.cells = new CellStore(this.environment);
            this.cells.add(getPlot().getTextCell(0));
        }
        return this.cells;
    }

    /** The model of the sheet being laid out; set by whoever binds a model to this surface. */
    SheetModel model;

    public SheetModel getModel() {
        return model;
    }

    /**
     * The number format context of the chart that is being shown.
     */
    public FormatContext getFormatContext() {
        return this.environment.defaultModel().getFormatContext();
    }

    public GroupDrawingObject getGroupDrawing() {
        return this.environment.getGroup();
    }

    /** The legend's model: the group whose children are the legend entries. */
    public GroupDrawingObject getLegendModel() {
        return getGroupDrawing();
    }

    /** The plot's view among the top-level views (the cell area the legend is placed around). */
    public SheetPrinter getCellArea() {
        for (LayoutItem view : this.views) {
            if (view instanceof SheetPrinter) {
                return (SheetPrinter) view;
            }
        }
        return null;
    }

    /**
     * A model width in twips (as the legend stores its size) in pixels, at the resolution of the
     * canvas the chart is laid out on, else at the screen's 96 pixels an inch.
     */
    public int toPixelWidth(int twips) {
        AbstractCanvas canvas = this.printContext != null ? this.printContext.canvas : null;
        return canvas != null ? canvas.toDeviceX(twips) : AbstractCanvas.computeScaledSize(twips, 96, 100);
    }

    public int toPixelHeight(int twips) {
        AbstractCanvas canvas = this.printContext != null ? this.printContext.canvas : null;
        return canvas != null ? canvas.toDeviceY(twips) : AbstractCanvas.computeScaledSize(twips, 96, 100);
    }

    /** The format of the chart that is being shown (its text format sets the label size). */
    public ChartFormat getChartFormat() {
        return this.environment.defaultModel().getChartFormat();
    }

    /**
     * Turns a size given in percent (row across, col down) into pixels of the chart area.
     */
    public void resolveSize(Cell2 size) {
        size.row = this.width * size.row / 100;
        size.col = this.height * size.col / 100;
    }

    /** The model of the header band: the chart title. */
    public ChartTitle getHeaderModel() {
        return this.environment.getTitle();
    }

    /**
     * With automatic layout the legend is laid out again below the header when it would overlap
     * it.
     */
    public boolean isWrapEnabled() {
        return this.environment.isAutoLayout();
    }

    /** The chart's edit context: it tells whether the selection is locked. */
    public EditContext getSelectionModel() {
        return this.environment.getEditContext();
    }

    /** The parts drawn around the plot's area (none unless one is set). */
    public boolean hasDrawTarget() {
        return this.drawTarget != null;
    }

    DrawTarget getDrawTarget() {
        return this.drawTarget;
    }

    void setDrawTarget(DrawTarget target) {
        this.drawTarget = target;
    }

    /** The sheet is its own render context, as it is its own container. */
    public GridSheet getRenderContext() {
        return this;
    }

    public CellMeasurer getMeasurer() {
        return this.measurer;
    }

    /** The item lists of the four group kinds, made on first use. */
    public CellGroupStore getGroupStore() {
        if (this.groupStore == null) {
            this.groupStore = new CellGroupStore(this.environment);
        }
        return this.groupStore;
    }

    /** The four group views, made on first use. */
    public CellGroupList getGroupList() {
        if (this.groupList == null) {
            this.groupList = new CellGroupList(this);
        }
        return this.groupList;
    }

    /**
     * A scratch copy of list from the pool, to be changed without touching list; releaseList gives
     * the last one back.
     */
    public NodeArray copyList(NodeArray list) {
        if (this.listsInUse >= this.lists.size()) {
            this.lists.add(new NodeArray(Object.class));
        }
        NodeArray copy = (NodeArray) this.lists.get(this.listsInUse++);
        copy.clear();
        for (int i = 0, n = list.size(); i < n; i++) {
            copy.add(list.get(i));
        }
        return copy;
    }

    public void releaseList() {
        if (this.listsInUse > 0) {
            this.listsInUse -= 1;
        }
    }

    /** The frame of the plot: the plot's view (the cell area). */
    public SheetPrinter getPlotFrame() {
        return getCellArea();
    }

    /** The legend's view among the top-level views. */
    public PageStack getPageStack() {
        for (LayoutItem view : this.views) {
            if (view instanceof PageStack) {
                return (PageStack) view;
            }
        }
        return null;
    }

    /**
     * A length in pixels at 100% zoom, scaled by the zoom of the canvas the chart is laid out on
     * (unchanged while there is none).
     */
    public int scale(int pixels) {
        AbstractCanvas canvas = this.printContext != null ? this.printContext.canvas : null;
        return canvas != null ? canvas.scale(pixels, true) : pixels;
    }

    /** Stores the visible size of the chart area: width in column, height in row. */
    public void getVisibleSize(Point2 size) {
        size.column = this.width;
        size.row = this.height;
    }

    public PlotArea getPlotArea() {
        return this.environment.getPlotArea();
    }

    /**
     * The plot whose layers the sections and series are built from.
     */
    public ChartPlot getPlot() {
        return this.environment.getPlotArea();
    }

    public CellDrawer getCellDrawer() {
        return this.cellDrawer;
    }

    /**
     * The surface is its own container: its bounds are the chart's bounds.
     */
    public GridSheet getContainer() {
        return this;
    }

    public Box getBounds() {
        return this.environment.getBounds();
    }

    /**
     * Converts a box in pixels of the container to element units (1/4000 of the grid unit,
     * measured from the margins), rounding to the nearest unit.
     */
    public void toLocal(Box pixels, Box local) {
        int column = Math.max(1, this.width - 2 * this.marginX);
        int row = Math.max(1, this.height - 2 * this.marginY);
        local.originX = ((pixels.originX - this.marginX) * 4000 + column / 2) / column;
        local.originY = ((pixels.originY - this.marginY) * 4000 + row / 2) / row;
        local.width = (pixels.width * 4000 + column / 2) / column;
        local.height = (pixels.height * 4000 + row / 2) / row;
    }

    /**
     * Writes the grid unit, the grid's size inside the margins, into column (x) and row (y).
     * It is never less than 1.
     */
    public void getUnitSize(Point2 unit) {
        unit.column = Math.max(1, this.width - 2 * this.marginX);
        unit.row = Math.max(1, this.height - 2 * this.marginY);
    }

    /**
     * How far a line of the given weight reaches out of its path, horizontally and vertically:
     * half its width, at least one pixel.
     */
    public int lineExtentX(int weight) {
        return Math.max(1, (weight + 1) / 2);
    }

    public int lineExtentY(int weight) {
        return Math.max(1, (weight + 1) / 2);
    }

    // ---- pools ------------------------------------------------------------------------------

    /**
     * Takes a cleared point from the layout pool. Points of a layout session are given back
     * together by endSession or one at a time by endLayout.
     */
    public Point2 newPoint() {
        if (this.pointsInUse >= this.points.size()) {
            this.points.add(new Point2());
        }
        Point2 point = (Point2) this.points.get(this.pointsInUse++);
        point.column = 0;
        point.row = 0;
        return point;
    }

    public Point2 borrowPoint() {
        return this.newPoint();
    }

    public Point2 obtainPoint() {
        return this.newPoint();
    }

    public void releasePoint() {
        this.endSession(1);
    }

    public void endLayout() {
        this.endSession(1);
    }

    /**
     * Gives the last count pool points back.
     */
    public void endSession(int count) {
        this.pointsInUse = Math.max(0, this.pointsInUse - count);
    }

    public Box borrowBox() {
        if (this.boxesInUse >= this.boxes.size()) {
            this.boxes.add(new Box());
        }
        Box box = (Box) this.boxes.get(this.boxesInUse++);
        box.clear();
        return box;
    }

    public Box obtainBox() {
        return this.borrowBox();
    }

    public void releaseBox() {
        if (this.boxesInUse > 0) {
            this.boxesInUse -= 1;
        }
    }

    /** Takes a cleared size from the layout pool; releaseSize gives the last one back. */
    public Cell2 obtainSize() {
        if (this.sizesInUse >= this.sizes.size()) {
            this.sizes.add(new Cell2());
        }
        Cell2 size = (Cell2) this.sizes.get(this.sizesInUse++);
        size.row = 0;
        size.col = 0;
        return size;
    }

    public void releaseSize() {
        if (this.sizesInUse > 0) {
            this.sizesInUse -= 1;
        }
    }

    /** The band above the plot (the chart title's place); empty while there is none. */
    public SheetHeader getHeader() {
        return this.header;
    }

    public SheetState getView() {
        return this.view;
    }

    /** True while the legend's pages scroll inside the scroll band of the view. */
    public boolean isScrolling() {
        return this.active && !this.view.getScrollBounds().isEmpty();
    }

    /** A view is shown when the legend is active and the view has area on this sheet. */
    public boolean isShowing(CellView view) {
        return this.active && !view.isEmpty() && view.overlapsBox(0, 0, this.width, this.height);
    }

    /** A box is worth drawing into when it has area. */
    public boolean isDrawable(Box box) {
        return !box.isEmpty();
    }

    /** Takes a cleared rectangle from the layout pool; releaseRect gives the last one back. */
    public Rect obtainRect() {
        if (this.rectsInUse >= this.rects.size()) {
            this.rects.add(new Rect());
        }
        Rect rect = (Rect) this.rects.get(this.rectsInUse++);
        rect.setBounds(0, 0, 0, 0);
        return rect;
    }

    public void releaseRect() {
        if (this.rectsInUse > 0) {
            this.rectsInUse -= 1;
        }
    }

    public Rect createRect() {
        return new Rect();
    }

    public FormatBuffer newFormat() {
        return new FormatBuffer();
    }

    /**
     * Grows list of boxes to at least size entries; each new entry is an empty box.
     */
    public static void ensureSize(NodeArray list, int size) {
        int old = list.size();
        if (old < size) {
            list.resize(size, true);
            for (int i = old; i < size; i++) {
                list.set(i, new Box());
            }
        }
    }

    /**
     * Keeps a box from having a negative size, moving its origin to the far edge instead.
     */
    public static void adjustBounds(Box bounds) {
        if (bounds.width < 0) {
            bounds.originX += bounds.width;
            bounds.width = -bounds.width;
        }
        if (bounds.height < 0) {
            bounds.originY += bounds.height;
            bounds.height = -bounds.height;
        }
    }

    // ---- texts ------------------------------------------------------------------------------

    /**
     * The text of a resource id of the chart, from the bundle com.mirafen.chart.ChartStrings; an
     * id without a text gives "".
     */
    public String getString(int id) {
        ResourceBundle texts = strings();
        if (texts == null) {
            return "";
        }
        try {
            return texts.getString(Integer.toString(id));
        } catch (MissingResourceException e) {
            return "";
        }
    }

    private static synchronized ResourceBundle strings() {
        if (!stringsLoaded) {
            stringsLoaded = true;
            try {
                strings = ResourceBundle.getBundle("com.mirafen.chart.ChartStrings");
            } catch (MissingResourceException e) {
                strings = null;
            }
        }
        return strings;
    }

    public String getText(int id) {
        return this.getString(id);
    }

    /**
     * The pattern text of resource id with every {0} replaced by argument.
     */
    public String formatText(int id, String argument) {
        String pattern = this.getString(id);
        return pattern == null ? argument : pattern.replace("{0}", argument == null ? "" : argument);
    }

    /**
     * The pattern text of resource id filled in with the label's caption.
     */
    public String formatString(int id, DataLabel label) {
        return this.formatText(id, label == null ? null : label.caption);
    }

    // ---- state ------------------------------------------------------------------------------

    public void markModified() {
        this.modified = true;
        this.environment.setDirty(true);
    }

    public boolean isModified() {
        return this.modified;
    }

    /**
     * The area changed since the last repaint.
     */
    public Box getDirtyBounds() {
        return this.dirtyBounds;
    }

    public void clearDirtyBounds() {
        this.dirtyBounds.clear();
    }

    /**
     * Marks the view's area for repainting, and the layout for rebuilding when layout is set.
     */
    public void invalidate(CellView view, boolean repaint, boolean layout) {
        if (repaint) {
            Box area = new Box();
            view.adjustTo(area);
            if (this.dirtyBounds.isEmpty()) {
                this.dirtyBounds.assign(area);
            } else {
                this.dirtyBounds.unionWith(area);
            }
            this.dirty = true;
        }
        if (layout) {
            this.layoutValid = false;
        }
    }

    /**
     * Applies a change of the given kind: 1 the objects, 2 the layout, anything else the whole
     * chart.
     */
    public void update(int what) {
        this.dirty = true;
        if (what != 1) {
            this.layoutValid = false;
        }
        if (what != 2) {
            this.groupsDirty = true;
        }
        this.environment.notifyChange(what);
    }

    public void refreshLayout() {
        this.update(2);
    }

    public void refreshObjects() {
        this.update(1);
    }

    public void resetLayout() {
        buildViews();
        this.layoutValid = false;
        this.groupsDirty = true;
        this.dirty = true;
    }

    public boolean isLayoutValid() {
        return this.layoutValid;
    }

    /**
     * True when drags update the chart as they go rather than when they end.
     */
    public boolean isLiveUpdate() {
        return this.environment.isInteractive();
    }

    public GridSheet getSettings() {
        return this;
    }

    /**
     * True when the cell at (row, column) lies in the data the chart shows.
     */
    public boolean containsCell(int row, int column) {
        return row >= 0 && column >= 0 && row < this.rowCount && column < this.columnCount;
    }

    // ---- painting ---------------------------------------------------------------------------

    /**
     * Sets the canvas up for drawing obj: its text style at the canvas zoom.
     */
    public void prepareCanvas(AbstractCanvas canvas, DrawingObject obj) {
        if (obj != null && obj.getCell() != null) {
            canvas.drawStyle(obj.getCell());
        }
    }

    public void applyTextStyle(AbstractCanvas canvas, DrawingObject obj) {
        this.prepareCanvas(canvas, obj);
    }

    /**
     * Applies the text style of obj scaled to the given percentage.
     */
    public void applyTextStyle(AbstractCanvas canvas, DrawingObject obj, int percent) {
        if (obj != null && obj.getCell() != null) {
            canvas.setStyleAndPos(obj.getCell(), percent, canvas.getScaledYPx());
        }
    }

    /**
     * Recomputes the pool state for a new pass over obj's points: every point taken for the
     * previous object is given back first.
     */
    public void updatePoints(AbstractCanvas canvas, DrawingObject obj) {
        this.pointsInUse = 0;
        this.boxesInUse = 0;
        this.prepareCanvas(canvas, obj);
    }

    /**
     * Lays text out in view: the view's box inset by the margins (left, top, right) and, when
     * wrap is set, wrapped to the resulting width. center centres the text in the box.
     */
    public void layoutText(AbstractCanvas canvas, DrawingObject obj, CellView view, FormatBuffer text,
            int left, int top, int right, boolean wrap, boolean center) {
        this.prepareCanvas(canvas, obj);
        int available = Math.max(0, view.width - left - right);
        int measured = canvas.measureText(text);
        int textWidth = wrap ? Math.min(measured, available) : measured;
        int x = view.originX + left + (center ? (available - textWidth) / 2 : 0);
        int y = view.originY + top;
        Rect clip = new Rect(view);
        canvas.drawTextBasic(x, y, wrap, clip, text);
    }

    /**
     * Draws a rectangle outline, or fills it when filled is set.
     */
    public static void drawFrame(AbstractCanvas canvas, int x, int y, int width, int height, boolean filled) {
        if (filled) {
            canvas.fillRect(x, y, width, height);
        } else {
            canvas.strokeRect(x, y, width, height);
        }
    }

    public static void fillBox(AbstractCanvas canvas, Box box, boolean filled) {
        drawFrame(canvas, box.originX, box.originY, box.width, box.height, filled);
    }

    public static void paintItem(AbstractCanvas canvas, Box item, boolean filled) {
        fillBox(canvas, item, filled);
    }

    /**
     * Fills and outlines a shape.
     */
    public static void renderShape(AbstractCanvas canvas, PointList shape) {
        canvas.drawShape(shape);
    }

    /**
     * Takes an element's area format as the fill of what is drawn next, in the given colour and
     * pattern; a hidden format leaves nothing to fill.
     */
    public void fillBackground(AbstractCanvas canvas, CellAlignment format, int color, int pattern) {
        canvas.applyFormat(format);
        if (!format.isHidden()) {
            canvas.setColor(pattern, format.getShadeCode(), color);
        }
    }

    /**
     * Paints the frame of the plot area with its area format; nothing is painted for a hidden
     * format. kind 0 draws the whole box, other kinds only its outline.
     */
    public void paintFrame(AbstractCanvas canvas, CellAlignment format, int clearFirst, int kind) {
        if (format == null || format.isHidden()) {
            return;
        }
        PaletteColor color = format.getColor();
        if (color != null) {
            canvas.setColor(format.getPattern(), 0, color.getRgb());
        }
        drawFrame(canvas, this.originX + this.marginX, this.originY + this.marginY,
                this.width - 2 * this.marginX, this.height - 2 * this.marginY, kind == 0 && clearFirst == 0);
    }

    /** Builds the chart's views from its model once: the plot, whose series views follow the
     *  chart groups. */
    private void buildViews() {
        if (this.views.isEmpty()) {
            this.model = new SectionModel(this, this.environment, this.view, getPlotArea().drawing);
            addView(new SeriesCollection(this));
            addView(new PageStack(this));
        }
    }

    /**
     * Adds a top-level element; elements added later are painted above earlier ones.
     */
    public void addView(LayoutItem view) {
        this.views.add(view);
    }

    /**
     * The element added first (the plot), painted below the others; null before any is added.
     */
    public LayoutItem getFirst() {
        return this.views.isEmpty() ? null : this.views.get(0);
    }

    /**
     * Draws the chart: every top-level element in order.
     */
    public void draw(AbstractCanvas canvas) {
        buildViews();
        // The plot is laid out on the canvas it is drawn on, with the data as it is now.
        this.dirty = true;
        // so is the legend, with an entry for each series (or point) there is now
        this.needsLayout = true;
        getLegendModel().invalidateLayout();
        getPageStack().reset();
        paintChartArea(canvas);
        this.drawItems(canvas, null);
        this.layoutValid = true;
        this.dirty = false;
    }

    /** The area the plot takes: the chart area inside its margins less the room of the title
     *  and the legend; set as the chart is drawn. */
    final Box plotBounds = new Box();

    /**
     * Paints the chart area (white, framed) and the title centred above, lays the legend out at the
     * side its position gives (PageStack draws it with the other views), and leaves the rest to
     * the plot in plotBounds.
     */
    private void paintChartArea(AbstractCanvas canvas) {
        PointList area = new PointList();
        area.addRectangle(this);
        canvas.setColor(1, 0, 9);
        canvas.drawShape(area);
        SeriesCollection.setLineColor(canvas, 23);
        area.count = 0;
        area.addRectangle(new Box(this.originX, this.originY, this.width - 1, this.height - 1));
        canvas.strokeShape(area);
        int left = this.originX + this.marginX;
        int top = this.originY + this.marginY;
        int right = this.originX + this.width - this.marginX;
        int bottom = this.originY + this.height - this.marginY;
        int line = Math.max(1, canvas.getLineHeight());
        SeriesCollection.setLineColor(canvas, 8);
        ChartTitle title = getHeaderModel();
        com.mirafen.sheet.SheetBase source = (com.mirafen.sheet.SheetBase) this.environment.getDataSource();
        String text = title != null && title.isShown() ? titleText(title, source != null ? source.getTitleValue() : null) : null;
        this.header.clear();
        if (text != null && text.length() > 0) {
            // in the title's own font, as a file gives its size and weight
            applyTextStyle(canvas, title);
            int height = Math.max(1, canvas.getLineHeight());
            drawString(canvas, (left + right - canvas.measureStr(text)) / 2, top, text);
            this.header.setBounds(left, top, right - left, height);
            top += height + line / 2;
        }
        this.plotBounds.setBounds(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
        // the legend is measured and placed at its position first, and the plot takes the rest
        PageStack legend = getPageStack();
        getCellArea().assign(this.plotBounds);
        if (legend.hasChildren()) {
            legend.processInput(canvas);
            legend.dragPages(canvas);
        }
        this.plotBounds.assign(getCellArea());
        // the primary axes' titles (their links in the data sheet's slots 0 and 1): a vertical
        // axis's turned up at the plot's left, the other's under the plot
        CellRange axes = getPlotArea().getAssignedGroup(0);
        for (int k = 0; axes != null && k < 2; k++) {
            Axis axis = k == 0 ? axes.getCategoryAxis() : axes.getValueAxis();
            String name = axis.getTitle().isShown() ? titleText(axis.getTitle(), source != null ? source.valueFor((short) k, 0) : null) : null;
            if (name == null || name.length() == 0)
                continue;
            applyTextStyle(canvas, axis.getTitle());
            line = Math.max(1, canvas.getLineHeight());
            Box box = this.plotBounds;
            if (axis.isVertical()) {
                char[] chars = name.toCharArray();
                canvas.drawRotatedText(chars, 0, chars.length, box.originX + canvas.getAscent(), box.originY + (box.height + canvas.measureStr(name)) / 2, Math.PI / 2);
                box.setBounds(box.originX + line + line / 2, box.originY, Math.max(1, box.width - line - line / 2), box.height);
            } else {
                drawString(canvas, box.originX + (box.width - canvas.measureStr(name)) / 2, box.getBottom() - line, name);
                box.setBounds(box.originX, box.originY, box.width, Math.max(1, box.height - line - line / 2));
            }
        }
    }

    /**
     * The text of a title: the cell's value where it is linked to a cell (linked), else its own text;
     * a chart title's automatic text is the name of its only series.
     */
    private String titleText(ChartTitle title, com.mirafen.core.CellValue linked) {
        LabelText label = (LabelText) title.resolve((CellAnchor) null);
        if (label.getFormulaText() != null && linked != null)
            return linked.asText(this.environment.getCellContext()).toString();
        if (label.getText() == null && title.autoText && title == getHeaderModel())
            return getPlotArea().getSeriesCount() == 1 ? getPlotArea().getSeriesAt(0).appendText(newFormat()).toString() : "Chart Title";
        return label.getText();
    }

    private void drawString(AbstractCanvas canvas, int x, int y, String text) {
        FormatBuffer buffer = newFormat();
        buffer.appendString(text);
        canvas.drawTextBasic(x, y, false, null, buffer);
    }

    /**
     * Paints the top-level elements, or, for a null canvas, passes them to the visitor from the
     * topmost down, stopping at the first hit of a pick pass.
     */
    public void drawItems(AbstractCanvas canvas, BandVisitor visitor) {
        if (canvas == null) {
            for (int i = this.views.size(); i-- > 0;) {
                this.views.get(i).visit(null, visitor);
                if (visitor.isFound()) {
                    return;
                }
            }
        } else {
            for (LayoutItem view : this.views) {
                view.visit(canvas, visitor);
            }
        }
    }

    /**
     * The selection handles of a view: a frame around it and a handle at each corner and edge
     * midpoint.
     */
    public GridSheet getOverlay() {
        return this;
    }

    public void paint(AbstractCanvas canvas, CellView view) {
        canvas.strokeRect(view.originX, view.originY, view.width, view.height);
        int h = Math.max(2, this.marginX / 2);
        int[] xs = {view.originX, view.getCenterX(), view.getRight()};
        int[] ys = {view.originY, view.getCenterY(), view.getBottom()};
        for (int i = 0; i < 3; i += 1) {
            for (int k = 0; k < 3; k += 1) {
                if (i != 1 || k != 1) {
                    canvas.fillRect(xs[i] - h, ys[k] - h, 2 * h, 2 * h);
                }
            }
        }
    }


}
