package com.mirafen.chart;

import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.PointList;
import com.mirafen.border.Region;
import com.mirafen.border.Span;
import com.mirafen.core.NodeArray;
import com.mirafen.tool.Tool;
import java.util.ArrayList;
import java.util.List;

/**
 * The pointer's pass over the chart. The chart parts are drawn with a null canvas and this
 * visitor: in a pick pass (mode 2, or 6 when the selection is extended) the first part that
 * contains (x, y) becomes the target; a collect pass (mode 1) gathers every part; a deferred pass
 * (mode 4) records the bands to visit later; a drawing pass (mode 5) gathers the element lists to
 * render. Inherited column and row receive the visible size of the page that is visited.
 * The static helpers add the area of a part to a Region.
 */
public class BandVisitor extends Point2 {

    public static final short MODE_NONE = 0;
    public static final short MODE_COLLECT = 1;
    public static final short MODE_PICK = 2;
    public static final short MODE_QUERY = 3;
    public static final short MODE_DEFER = 4;
    public static final short MODE_DRAW = 5;
    public static final short MODE_EXTEND = 6;

    /** The pointer position. */
    public int x;
    public int y;
    /** The pointer position as bands test it. */
    public int pointX;
    public int pointY;

    private final ViewOwner owner;

    private short mode;
    private short queryType;
    private int rowsIndex;
    private int pointIndex;

    private Drawable target;
    private Object item;
    private short typeCode;
    private Object result;
    private boolean accepted;
    private boolean visible = true;

    private final List<Object> collected = new ArrayList<>();

    public BandVisitor(ViewOwner owner) {
        this.owner = owner;
    }

    /**
     * Starts a pass of the given mode at the pointer position (row = y, column = x).
     */
    public void setup(int row, int column, short mode) {
        this.reset();
        this.mode = mode;
        this.x = column;
        this.y = row;
        this.pointX = column;
        this.pointY = row;
    }

    /**
     * Starts a query pass: the part that answers it sets the result. rows and point name the
     * rows node and the point the query is about.
     */
    public void setupQuery(short queryType, int rows, int point) {
        this.reset();
        this.mode = MODE_QUERY;
        this.queryType = queryType;
        this.rowsIndex = rows;
        this.pointIndex = point;
    }

    /**
     * Runs a pick pass at the pointer position through the owner and returns the tool for the
     * part that was hit.
     */
    public Tool hitTest(int row, int column, boolean extend) {
        this.setup(row, column, extend ? MODE_EXTEND : MODE_PICK);
        return this.owner.hitTest(row, column, this);
    }

    /**
     * Forgets the pass and its result.
     */
    public void reset() {
        this.mode = MODE_NONE;
        this.queryType = 0;
        this.target = null;
        this.item = null;
        this.typeCode = 0;
        this.result = null;
        this.accepted = false;
        this.collected.clear();
    }

    // ---- modes ------------------------------------------------------------------------------

    public boolean isActive() {
        return this.mode != MODE_NONE;
    }

    public boolean isPicking() {
        return this.mode == MODE_PICK || this.mode == MODE_EXTEND;
    }

    public boolean isExtending() {
        return this.mode == MODE_EXTEND;
    }

    public boolean isCollecting() {
        return this.mode == MODE_COLLECT;
    }

    public boolean isQuery() {
        return this.mode == MODE_QUERY;
    }

    public boolean isDeferred() {
        return this.mode == MODE_DEFER;
    }

    public boolean isDrawing() {
        return this.mode == MODE_DRAW;
    }

    /**
     * A collect, query or deferred pass reaches every page, not only those on show.
     */
    public boolean isGlobal() {
        return this.mode == MODE_COLLECT || this.mode == MODE_QUERY || this.mode == MODE_DEFER;
    }

    /**
     * True when the page stack has nothing for this pass: a query already answered, or a
     * deferred pass that already recorded the stack.
     */
    public boolean skips(PageStack stack) {
        return this.mode == MODE_QUERY ? this.result != null : this.collected.contains(stack);
    }

    public short getQueryType() {
        return this.queryType;
    }

    public int getRowsIndex() {
        return this.rowsIndex;
    }

    public int getPointIndex() {
        return this.pointIndex;
    }

    // ---- hits -------------------------------------------------------------------------------

    /**
     * Makes part the target of the pass; its model object and type code become the selection.
     */
    public void setTarget(Drawable part) {
        this.target = part;
        this.item = part.getTarget();
        this.typeCode = part.getTypeCode();
    }

    public void setHit(CellView view) {
        this.setTarget(view);
    }

    public void accept(ElementList list) {
        this.setTarget(list);
    }

    /**
     * A band was hit on its own bounds: its cell is selected, with type code 5.
     */
    public void hitBand(Band band) {
        this.target = band;
        this.item = band.model;
        this.typeCode = 5;
    }

    /**
     * The group of band holds the hit point.
     */
    public void select(Band band) {
        this.hitBand(band);
    }

    public boolean isFound() {
        return this.target != null;
    }

    public Drawable getDrawable() {
        return this.target;
    }

    public Object getItem() {
        return this.item;
    }

    public short getTypeCode() {
        return this.typeCode;
    }

    /**
     * A pick pass is complete when it hit something.
     */
    public boolean isComplete() {
        return this.isPicking() && this.target != null;
    }

    /**
     * The hit part asks for a drag tool.
     */
    public boolean isRequested() {
        return this.target != null && this.target.isFixed();
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Shows or hides the pointer feedback of the hit part.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ---- collecting and answering --------------------------------------------------------------

    public void collect(Object part) {
        this.collected.add(part);
    }

    public void visitBand(Band band) {
        this.collected.add(band);
    }

    public void render(ElementList list) {
        this.collected.add(list);
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * A layout query that carries a new plot area (a Box result) writes it into layout: true
     * when it did, so that the child takes the layout back.
     */
    public boolean updateLayout(SheetLayout layout) {
        if (this.result instanceof Box) {
            layout.bounds.assign((Box) this.result);
            return true;
        }
        return false;
    }

    /**
     * Answers with a copy of the plot area of layout.
     */
    public void readLayout(SheetLayout layout) {
        this.result = new Box(layout.bounds);
    }

    /**
     * Gives the printer the chance to answer the query itself: true when the query is answered.
     */
    public boolean handle(SheetPrinter printer) {
        return this.result != null;
    }

    // ---- regions ----------------------------------------------------------------------------

    /**
     * Adds the area of a span: its bounding box when filled (grown by a pixel when it also has a
     * border), or only the band of its outline, 3 pixels wide, when it has a border alone.
     */
    public static void fillRegion(Region region, Span span, boolean border, boolean fill) {
        int left = Math.min(span.x1, span.x2);
        int top = Math.min(span.y1, span.y2);
        int right = Math.max(span.x1, span.x2);
        int bottom = Math.max(span.y1, span.y2);
        if (fill) {
            int grow = border ? 1 : 0;
            region.add(left - grow, top - grow, right + grow + 1, bottom + grow + 1);
        } else if (border) {
            region.add(left - 1, top - 1, right + 2, top + 2);
            region.add(left - 1, bottom - 1, right + 2, bottom + 2);
            region.add(left - 1, top - 1, left + 2, bottom + 2);
            region.add(right - 1, top - 1, right + 2, bottom + 2);
        }
    }

    public static void addSpan(Region region, Span span, boolean border, boolean fill) {
        fillRegion(region, span, border, fill);
    }

    public static void addToRegion(Region region, Span span, boolean border, boolean fill) {
        fillRegion(region, span, border, fill);
    }

    public static void addBox(Region region, Box box) {
        region.add(box.originX, box.originY, box.getRight(), box.getBottom());
    }

    public static void collect(Region region, Box box) {
        addBox(region, box);
    }

    public static void add(Region region, CellView view) {
        addBox(region, view);
    }

    public static void addBounds(Region region, CellEditor editor) {
        addBox(region, editor);
    }

    /**
     * Adds every box of the list.
     */
    public static void addBoxes(Region region, NodeArray boxes) {
        for (int i = 0, n = boxes.size(); i < n; i += 1) {
            addBox(region, (Box) boxes.get(i));
        }
    }

    /**
     * Adds the bounding box of the points.
     */
    public static void addPoints(Region region, PointList points) {
        if (points.count > 0) {
            addBox(region, points.getBounds());
        }
    }
}
