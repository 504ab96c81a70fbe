package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.border.Box;
import com.mirafen.border.Palette;
import com.mirafen.border.Point2;
import com.mirafen.core.CellContext;
import com.mirafen.core.Copyable;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.opc.Relationships;
import com.mirafen.sheet.Workbook;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The document context of one chart: the workbook and cell context it lives in, its elements
 * (plot area, title, legend, the root drawing objects), the series data source, the chart-part
 * XML kept verbatim for round trips, the images and relationships of the part, and the edit,
 * print and layout state. Change notifications go through {@link #notifyChange(int)}.
 */
public class CellEnvironment extends SharedObject {

    /** Change bits passed to notifyChange. */
    public static final int CHANGE_LAYOUT = 0x200;
    public static final int CHANGE_DATA = 0x400;

    /** Most points a series shows. */
    public static final int MAX_POINTS = 32000;

    // ----- chart-part state read and written by the chart XML -----
    public HashMap images = new HashMap();
    public Relationships imageRels;
    public Relationships userShapeRels;
    public Boolean showLabelsOverMax;
    /** c:chartSpace/c:extLst kept verbatim. */
    public String extensionXml;
    public boolean enabled = true;
    public GroupDrawingObject drawingGroup;

    // ----- drawing objects -----
    /** The formats the child drawing objects fall back to. */
    public static class Defaults {
        /** Parent of the child objects of kinds other than 1. */
        public DrawingObject base;
    }

    public final Defaults defaults = new Defaults();

    /** Root of the inherited text formats. */
    DrawingObject chartObject;
    /** Parent of the secondary (kind 1) objects. */
    DrawingObject secondaryObject;
    /** Text format of the whole chart (c:chartSpace/c:txPr). */
    public DrawingObject chartFormat;
    /** Layout and fill of the chart area. */
    public DrawingObject drawing;
    /** The element that currently has the focus. */
    VarianceAccumulator focused;

    private Workbook book;
    private CellContext cellContext;
    private Palette palette;
    private PlotArea plotArea;
    private ChartTitle title;
    private Legend legend;
    private DataSource dataSource;
    private final XmlWrapper wrapper = new XmlWrapper();
    private LabelText chartText;
    private String rawXml;
    private String rawHeaderXml;
    private String rawLayoutXml;
    private String rawViewXml;
    private String pivotSource;
    private String pivotFormats;
    private short chartType = -1;

    private EditContext editContext;
    private PrintOptions printOptions;
    private Box bounds = new Box(0, 0, 4000, 3000);
    private ZoomLevel zoomLevel;
    private SheetAccess sheetAccess;
    private LayoutState layoutState;
    private BandRef bandRef;
    private ChartModel activeModel;
    private final HashMap cells = new HashMap();
    private final ArrayList<Point2> points = new ArrayList<Point2>();

    private boolean active;
    private boolean readOnly;
    private boolean attached;
    private boolean interactive = true;
    private boolean gridVisible = true;
    private boolean autoLayout = true;
    private boolean legacyMode;
    private boolean header;
    private boolean footer;
    private boolean dirty;
    private boolean layoutDirty;
    private boolean sectionsPrepared;
    private int locks;
    private int changes;
    private short flags;
    private short state;
    private int renderMode;

    public CellEnvironment() {
        init();
    }

    /** The parts that every environment, a copy too, starts with. */
    private void init() {
        this.palette = new Palette();
        this.printOptions = new PrintOptions();
        this.chartObject = new RootDrawingObject(this);
        this.defaults.base = this.chartObject;
        this.secondaryObject = new ChildDrawingObject(this, (short) 0);
        this.chartFormat = this.chartObject;
        this.drawing = new ChildDrawingObject(this, (short) 0);
        this.plotArea = new PlotArea(this);
        this.title = new ChartTitle(this);
        this.legend = new Legend(this);
        this.sheetAccess = new SheetAccess(this);
        this.layoutState = new LayoutState(this);
        this.bandRef = new BandRef();
    }

    protected CellEnvironment(CellEnvironment source, EvalContext context) {
        super(source, context);
        init();
    }

    @Override
    protected Copyable createInstance(EvalContext context) {
        return new CellEnvironment(this, context);
    }

    // ----- owner -----

    public Workbook getBook() {
        return book;
    }

    public void setBook(Workbook book, CellContext context) {
        this.book = book;
        this.cellContext = context;
        this.attached = book != null;
        // the root text format is the book's default text style, which every chart text inherits
        if (book != null) {
            this.chartObject.resetState();
        }
        // a chart in a book has the page defaults of its settings (paper, margins) until a file
        // or the page setup gives it others
        if (context != null) {
            this.printOptions.applyDefaults(context.getSettings());
        }
    }

    public CellContext getCellContext() {
        if (cellContext == null) {
            cellContext = new CellContext();
        }
        return cellContext;
    }

    public Palette getPalette() {
        return palette;
    }

    /** The chart is shown while it is enabled. */
    public boolean isShown() {
        return enabled;
    }

    public boolean isAttached() {
        return attached;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource source) {
        this.dataSource = source;
        notifyChange(CHANGE_DATA);
    }

    // ----- elements -----

    public PlotArea getPlotArea() {
        return plotArea;
    }

    /** The options of the plot (visible cells only, blanks) are kept on the plot area. */
    public PlotArea getOptions() {
        return plotArea;
    }

    public ChartTitle getTitle() {
        return title;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Text of the whole chart; its settings are the chart format's.
     */
    public LabelText resolve(CellAnchor anchor) {
        if (chartText == null) {
            chartText = new LabelText(chartFormat);
        }
        return chartText;
    }

    public LabelText getTextLabel(CellAnchor anchor) {
        return resolve(anchor);
    }

    /** The drawing object of the chart's text format (c:chartSpace/c:txPr). */
    public DrawingObject createDrawing() {
        return chartFormat;
    }

    public GroupDrawingObject getGroup() {
        return plotArea.getGroupDrawing();
    }

    public short getChartType() {
        return chartType;
    }

    /**
     * Sets the chart type. With groups false only the recorded type changes; otherwise every
     * chart group of the plot area gets it (5, a combination, leaves the groups alone).
     */
    public void setChartType(short type, boolean groups, boolean notify) {
        this.chartType = type;
        if (groups && type != 5) {
            PlotArea.GroupList list = plotArea.getChartGroups(false);
            for (int i = 0; i < list.getCount(); i++) {
                list.getItem(i).setType(type);
            }
        }
        if (notify) {
            notifyChange(CHANGE_LAYOUT);
        }
    }

    public CellRows getRows(int index) throws CellException {
        CellRows rows = plotArea.getSeriesAt(index);
        if (rows == null) {
            throw new CellException((short) 2);
        }
        return rows;
    }

    public ChartSeries getSeries(int series, int point) throws CellException {
        CellRows rows = getRows(series);
        if (point < 0 || point >= rows.size()) {
            throw new CellException((short) 2);
        }
        return rows.get(point);
    }

    /**
     * The cell registered for an element kind and index (axes, walls...).
     */
    public CellBase getCell(short kind, int index) throws CellException {
        CellBase cell = (CellBase) cells.get(kind + ":" + index);
        if (cell == null) {
            throw new CellException((short) 2);
        }
        return cell;
    }

    public void putCell(short kind, int index, CellBase cell) {
        cells.put(kind + ":" + index, cell);
    }

    // ----- series data -----

    public int getPointCount() {
        return plotArea.getPointCount();
    }

    public int getMaxPoints() {
        return MAX_POINTS;
    }

    /**
     * The default name of series index: "Series1", "Series2"...
     */
    public String seriesName(int index) {
        return "Series" + (index + 1);
    }

    // ----- raw XML kept for round trips -----

    public XmlWrapper getWrapper() {
        return wrapper;
    }

    public void setRawXml(String xml) {
        this.rawXml = xml;
        this.rawHeaderXml = xml;
    }

    public String getRawXml() {
        return rawXml;
    }

    public String getRawHeaderXml() {
        return rawHeaderXml;
    }

    /** Chart-level XML written back inside c:chart after c:autoTitleDeleted. */
    public String getRawViewXml() {
        return rawViewXml;
    }

    public void setRawViewXml(String xml) {
        this.rawViewXml = xml;
    }

    public String getRawLayoutXml() {
        return rawLayoutXml;
    }

    public void setRawLayoutXml(String xml) {
        this.rawLayoutXml = xml;
    }

    /** Keeps the c:pivotSource of a pivot chart as read. */
    public void setPivotSource(String xml) {
        this.pivotSource = xml;
    }

    public String getRawPivotXml() {
        return pivotSource;
    }

    /** The pivot table a chart built from one takes its data from; null for other charts. */
    private com.mirafen.sheet.pivot.PivotSource pivotTable;

    public com.mirafen.sheet.pivot.PivotSource getPivotSource() {
        return pivotTable;
    }

    public void setPivotTable(com.mirafen.sheet.pivot.PivotSource pivotTable) {
        this.pivotTable = pivotTable;
    }

    public void setPivotFormats(String xml) {
        this.pivotFormats = xml;
    }

    public String getPivotFormats() {
        return pivotFormats;
    }

    // ----- changes and validation -----

    /**
     * Records a change; layout changes also invalidate the layout.
     */
    public void notifyChange(int what) {
        changes |= what;
        dirty = true;
        if ((what & CHANGE_LAYOUT) != 0) {
            layoutDirty = true;
        }
    }

    public void markChanged(int mode) {
        notifyChange(mode);
    }

    public void markLayoutDirty() {
        layoutDirty = true;
    }

    public boolean isLayoutDirty() {
        return layoutDirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            changes = 0;
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public int getChanges() {
        return changes;
    }

    /**
     * Brings the elements up to date with the data before they are read: the plot area
     * rescales its axes and the change state is cleared.
     */
    public void validate() {
        plotArea.update();
        layoutDirty = false;
        setDirty(false);
    }

    // ----- editing and locking -----

    public EditContext getEditContext() {
        return editContext;
    }

    public void setEditContext(EditContext context) {
        this.editContext = context;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /** A read-only chart cannot be edited through its elements. */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isInteractive() {
        return interactive && active;
    }

    public ChartModel getActiveModel() {
        return activeModel;
    }

    public void setActiveModel(ChartModel model) {
        this.activeModel = model;
    }

    /**
     * A fresh model of the chart format when none is active.
     */
    public ChartModel defaultModel() {
        return activeModel != null ? activeModel : new ChartModel(this);
    }

    public void acquireLock() {
        locks++;
    }

    public void releaseLock() {
        if (locks == 0) {
            throw new IllegalStateException("not locked");
        }
        locks--;
    }

    public boolean isLocked() {
        return locks > 0;
    }

    public short getFlags() {
        return flags;
    }

    public short getState() {
        return state;
    }

    public void applyStyle(short style, boolean fill, boolean text) {
        if (style < 0) {
            throw new IllegalArgumentException("style " + style);
        }
        this.state = style;
        if (fill) {
            flags |= 1;
        }
        if (text) {
            flags |= 2;
        }
        notifyChange(CHANGE_LAYOUT);
    }

    public LayoutState getLayoutState() {
        return layoutState;
    }

    /** The display options of the legend and labels, kept in the layout state. */
    public LayoutState getDisplayOptions() {
        return layoutState;
    }

    public BandRef getBandRef() {
        return bandRef;
    }

    public SheetAccess getSheetAccess() {
        return sheetAccess;
    }

    public ZoomLevel getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(ZoomLevel zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    // ----- layout and printing -----

    public Box getBounds() {
        return bounds;
    }

    public Box getChartBounds() {
        return bounds;
    }

    public void setBounds(Box bounds) {
        this.bounds = bounds;
        markLayoutDirty();
    }

    /**
     * The box of a text body inside the chart: its offset and size, clipped to the chart.
     */
    public void computeBounds(BoundedShape body, Box box) {
        Point2 offset = body.getOffset();
        box.originX = offset != null ? offset.column : 0;
        box.originY = offset != null ? offset.row : 0;
        box.width = Math.max(0, bounds.width - box.originX);
        box.height = Math.max(0, bounds.height - box.originY);
    }

    /**
     * Maps an anchor onto the chart bounds (the chart fills its anchor).
     */
    public void anchorToRect(Object anchor, Box rect) {
        rect.assign(bounds);
    }

    /**
     * Converts a box in the chart's virtual coordinates, which start at the chart's corner, to
     * physical ones: moved by the origin of the chart bounds.
     */
    public void toPhysical(Box rect, Box result) {
        result.assign(rect);
        result.originX += bounds.originX;
        result.originY += bounds.originY;
    }

    public Point2 newPoint() {
        Point2 p = points.isEmpty() ? new Point2() : points.remove(points.size() - 1);
        p.column = 0;
        p.row = 0;
        return p;
    }

    public void releasePoint(Point2 p) {
        points.add(p);
    }

    /**
     * The size of the chart as a point (column = width, row = height).
     */
    public void measure(Point2 size) {
        size.column = bounds.width;
        size.row = bounds.height;
    }

    public boolean isAutoLayout() {
        return autoLayout;
    }

    public void setAutoLayout(boolean auto) {
        this.autoLayout = auto;
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean visible) {
        this.gridVisible = visible;
    }

    public boolean isLegacyMode() {
        return legacyMode;
    }

    public boolean isGroupMode() {
        return plotArea.getGroupCount() > 0;
    }

    public PrintOptions getPrintOptions() {
        return printOptions;
    }

    public boolean hasHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setFooter(boolean footer) {
        this.footer = footer;
    }

    public boolean hasFooter() {
        return footer;
    }

    public void prepareSections() {
        sectionsPrepared = true;
    }

    public void releaseSections() {
        sectionsPrepared = false;
    }

    public boolean areSectionsPrepared() {
        return sectionsPrepared;
    }

    public int getRenderMode() {
        return renderMode;
    }

    public void setRenderMode(int mode) {
        this.renderMode = mode;
    }

    /**
     * A number format parsed from its code (for example "General") in a cell context.
     */
    public static Criteria createFormat(String code, CellContext context) {
        Criteria format = new Criteria();
        if (!format.parse(context, new TextBuffer(code), null, context.getSettings())) {
            format.formatText = new TextBuffer(code);
        }
        return format;
    }

    /**
     * Converts a level in twips to whole points, rounding half up.
     */
    public static int convert(int twips) {
        return (twips + 10) / 20;
    }
}
