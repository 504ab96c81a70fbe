package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.PointList;
import com.mirafen.core.ObjectStore;

/**
 * Draws one rows node (a series group) of a plot for a SheetPrinter. It keeps one outline per
 * point of its rows, in device pixels, which the kind of chart lays out; the base class paints
 * and hit-tests these outlines, gives their round geometry to draggers, and names each point.
 */
public class PrinterChild implements DataModel, SourceModel {

    /** The rows node drawn. */
    public CellRows source;

    private final ObjectStore outlines = new ObjectStore(PointList.class);
    private final ObjectStore names = new ObjectStore(SeriesName.class);
    private final ObjectStore shapes = new ObjectStore(ChartShape.class);
    private final Box bounds = new Box();
    private final ReferenceObject shapeData = new ReferenceObject();
    private short typeCode = -1;

    /** The printer whose child this is; set when the printer adopts it in rebuild. */
    SheetPrinter parent;

    SheetPrinter getParent() {
        return parent;
    }

    public void setSource(CellRows source) {
        this.source = source;
    }

    /**
     * True when this child was made for rows and still has the rows' type.
     */
    public boolean matches(CellRows rows) {
        return this.source == rows && this.typeCode == rows.getType();
    }

    /**
     * Takes rows as the node drawn and sizes the outlines and names to its points.
     */
    public void sync(CellRows rows) {
        this.source = rows;
        this.typeCode = rows.getType();
        int count = rows.size();
        int old = this.outlines.size();
        this.outlines.resize(count, true);
        this.names.resize(count, true);
        for (int i = old; i < count; i += 1) {
            this.outlines.set(i, new PointList());
            this.names.set(i, null);
        }
    }

    public boolean isVisible() {
        return this.source != null && this.source.isActive();
    }

    /**
     * The number of points the child draws; each contributes one to the printer's total.
     */
    public int getFlags() {
        return this.outlines.size();
    }

    /**
     * Takes box as the plot area, and fits the round geometry of the points into it.
     */
    public void applyBounds(Box box) {
        this.bounds.assign(box);
        this.shapeData.centerX = box.getCenterX();
        this.shapeData.centerY = box.getCenterY();
        this.shapeData.radiusX = box.width / 2;
        this.shapeData.radiusY = box.height / 2;
        this.shapeData.area.assign(box);
    }

    /**
     * Writes the plot area into box.
     */
    public void fillBounds(Box box) {
        box.assign(this.bounds);
    }

    /**
     * Takes the plot area of layout, which a query may have changed.
     */
    public void applyLayout(SheetLayout layout) {
        this.applyBounds(layout.bounds);
    }

    public ReferenceObject getShapeData() {
        return this.shapeData;
    }

    /**
     * The outline of point index; empty until the point is laid out.
     */
    public PointList getPoints(int index) {
        return (PointList) this.outlines.get(index);
    }

    /**
     * The name of point index, made on first use and kept.
     */
    public SeriesName getSeriesName(int index) {
        SeriesName name = (SeriesName) this.names.get(index);
        if (name == null) {
            name = new SeriesName();
            name.attachSeries(this, this.source.get(index));
            this.names.set(index, name);
        }
        return name;
    }

    // ---- shapes drawn above the points ---------------------------------------------------------

    public void addShape(ChartShape shape) {
        this.shapes.add(shape);
    }

    public int getShapeCount() {
        return this.shapes.size();
    }

    public ChartShape getShape(int index) {
        return (ChartShape) this.shapes.get(index);
    }

    // ---- painting -----------------------------------------------------------------------------

    /**
     * Paints the laid out points: each outline filled and framed.
     */
    public void paintContent(AbstractCanvas canvas) {
        for (int i = 0, n = this.outlines.size(); i < n; i += 1) {
            PointList outline = this.getPoints(i);
            if (outline.count > 2) {
                canvas.drawShape(outline);
            }
        }
    }

    /**
     * Prepares the canvas for the points: drawing is clipped to the plot area.
     */
    public void beginContent(AbstractCanvas canvas) {
        canvas.drawClipRect(this.bounds);
    }

    /**
     * Ends the points: the outlines are framed once more so that neighbours do not cover edges.
     */
    public void endContent(AbstractCanvas canvas) {
        for (int i = 0, n = this.outlines.size(); i < n; i += 1) {
            PointList outline = this.getPoints(i);
            if (outline.count > 1) {
                canvas.strokeShape(outline);
            }
        }
    }

    /**
     * Paints the whole child at once, as a cached image of it is made.
     */
    public void paintCached(AbstractCanvas canvas) {
        this.beginContent(canvas);
        this.paintContent(canvas);
        this.endContent(canvas);
    }

    /**
     * Marks each point with a small square at the first corner of its outline.
     */
    public void paintMarkers(AbstractCanvas canvas) {
        for (int i = 0, n = this.outlines.size(); i < n; i += 1) {
            PointList outline = this.getPoints(i);
            if (outline.count > 0) {
                int x = outline.xs[0];
                int y = outline.ys[0];
                canvas.fillRect(x - 2, y - 2, 5, 5);
            }
        }
    }

    /**
     * Paints the shapes drawn above the points.
     */
    public void paintOverlays(AbstractCanvas canvas) {
        for (int i = 0, n = this.getShapeCount(); i < n; i += 1) {
            this.getShape(i).draw(canvas);
        }
    }

    /**
     * Paints the overlays on canvas, or, for a null canvas, passes the points to visitor.
     */
    public void renderExtras(AbstractCanvas canvas, BandVisitor visitor) {
        if (canvas == null) {
            this.visitContent(visitor);
        } else {
            this.paintOverlays(canvas);
        }
    }

    // ---- hit testing --------------------------------------------------------------------------

    /**
     * A point whose outline holds the visitor's point answers it with its name.
     */
    public void visitContent(BandVisitor visitor) {
        for (int i = this.outlines.size(); i-- > 0;) {
            if (this.getPoints(i).containsPoint(visitor.x, visitor.y)) {
                visitor.setResult(this.getSeriesName(i));
                return;
            }
        }
    }

    public void visitShapes(BandVisitor visitor) {
        this.visitContent(visitor);
    }

    /**
     * The overlays take part in collecting passes only.
     */
    public void visitOverlays(BandVisitor visitor) {
        if (visitor.isCollecting()) {
            for (int i = 0, n = this.getShapeCount(); i < n; i += 1) {
                visitor.collect(this.getShape(i));
            }
        }
    }
}
