package com.mirafen.sheet;

import com.mirafen.core.EvalContext;
import com.mirafen.core2.Book;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.ShapeContent;

import java.util.ArrayList;

/**
 * A chart as a drawing object of a sheet (cell type 2): its chart type and the stored form of its
 * records, one per point with the point's style record, which are marked dirty when the chart
 * changes so that they are rebuilt before writing.
 */
public abstract class ChartShape extends CellModel {

    /** The cell type of chart objects. */
    public static final short CELL_TYPE = 2;

    /** The chart type (0 column, 1 line, ... as in chart.ChartGroup). */
    public short chartType;

    private final ArrayList<CellRecord> records = new ArrayList<CellRecord>();
    private final ArrayList<CellStyleRecord> styleRecords = new ArrayList<CellStyleRecord>();
    private final ObjectContainer container = new ObjectContainer();

    protected ChartShape(Book book, ShapeContent anchor) {
        super(book, anchor, CELL_TYPE);
    }

    protected ChartShape(ChartShape source, EvalContext context) {
        super(source, context);
        this.chartType = source.chartType;
    }

    /** The number of points of the chart, the records it is stored in. */
    protected abstract int getPointCount();

    public int getRecordCount() {
        ensureRecords();
        return records.size();
    }

    public CellRecord getRecord(int index) {
        ensureRecords();
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    public CellStyleRecord getStyleRecord(int index) {
        ensureRecords();
        return index >= 0 && index < styleRecords.size() ? styleRecords.get(index) : null;
    }

    private void ensureRecords() {
        int count = Math.max(0, getPointCount());
        while (records.size() < count) {
            CellRecord record = new CellRecord();
            record.markDirty();
            records.add(record);
            CellStyleRecord style = new CellStyleRecord();
            style.markDirty();
            styleRecords.add(style);
        }
        while (records.size() > count) {
            records.remove(records.size() - 1);
            styleRecords.remove(styleRecords.size() - 1);
        }
    }

    /**
     * Marks every record dirty, last first, after the chart changed.
     */
    public void rebuild() {
        ensureRecords();
        for (int i = records.size(); i-- > 0;) {
            records.get(i).markDirty();
            styleRecords.get(i).markDirty();
        }
    }

    /** A copy of the chart object in the copy context. */
    public ChartShape duplicate(EvalContext context) {
        return (ChartShape) clone(context);
    }

    /** The embedded objects shown over the chart. */
    public ObjectContainer getContainer() {
        return container;
    }
}
