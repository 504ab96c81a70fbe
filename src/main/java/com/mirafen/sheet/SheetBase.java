package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.chart.CellEnvironment;
import com.mirafen.chart.DataSource;
import com.mirafen.chart.PlotArea;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellSink;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.SharedObject;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of a chart's data sheet (Worksheet): the rows of series data (name, values, categories,
 * bubble sizes) the chart reads as its DataSource, the chart title and axis titles, and the link
 * to the chart frame (BookContext) the sheet belongs to, its workbook and formula engine.
 * Reads and writes run between lock() and unlock(); markChanged() tells the chart its data
 * changed. A locked sheet (isLocked) takes its data from ranges and cannot be edited directly.
 */
public abstract class SheetBase extends SharedObject implements DataSource {

    /** How series are built from the ranges. */
    public static class Options {
        /** Categories span several rows or columns (multi-level labels). */
        public boolean multiLevel;
    }

    /** Set when the series must be resynced from their ranges on the next update(). */
    protected boolean dirty;
    protected Options options = new Options();

    private BookContext book;
    private final ReentrantLock mutex = new ReentrantLock();
    private boolean locked;
    private boolean writable = true;
    private Boolean titleDeleted;
    private String emptyTitle;
    private int changes;

    SheetBase(BookContext book) {
        this.book = book;
    }

    protected SheetBase(SheetBase source, EvalContext context) {
        super(source, context);
        this.book = source.book;
    }

    public abstract Copyable createCopy(EvalContext context);

    /**
     * Takes over the state kept here; subclasses copy their rows.
     */
    public void copyFrom(CellSink source, EvalContext context) {
        SheetBase other = (SheetBase) source;
        this.book = other.book;
        this.locked = other.locked;
        this.writable = other.writable;
        this.titleDeleted = other.titleDeleted;
        this.emptyTitle = other.emptyTitle;
        this.options = new Options();
        this.options.multiLevel = other.options.multiLevel;
    }

    @Override
    protected Copyable createInstance(EvalContext context) {
        return createCopy(context);
    }

    @Override
    protected void copyState(CellSink source, EvalContext context) {
        copyFrom(source, context);
    }

    /** This sheet's copy in a copy context (itself outside a copy). */
    public SheetBase getCopy(EvalContext context) {
        return (SheetBase) resolve(context);
    }

    // ----- the data sheet's own parts (Worksheet) -----

    public abstract String getText(short kind, int index) throws RefException;

    public abstract void setText(short kind, int index, String text) throws RefException;

    public abstract String getTitle();

    public abstract void setTitle(String text) throws RefException;

    public abstract String getTitleRefText();

    public abstract short getType();

    public abstract void validate() throws CellException;

    public abstract void fillValues(NodeArray target);

    public abstract CellValue valueFor(short kind, int index);

    public abstract CellValue firstValueOf(int row);

    public abstract CellValue getTitleValue();

    public abstract boolean isFree(int row);

    public abstract void update();

    public abstract void setCellText(int row, int slot, String text);

    public abstract void setCellTextQuiet(int row, int slot, String text);

    public abstract void setRichText(int row, int slot, CellGrid grid) throws CellException;

    abstract void apply(Command command);

    abstract void compact();

    abstract FormulaRef refAt(int index);

    public abstract RefHolder holderAt(int index);

    public abstract int refCount();

    abstract void invalidate();

    DataSource getDataSource() {
        return this;
    }

    // ----- locking and changes -----

    public void lock() {
        mutex.lock();
    }

    public void unlock() {
        mutex.unlock();
    }

    /** Locked sheets take their series from ranges and cannot be edited row by row. */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isWritable() {
        return writable && !locked;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    /**
     * Records a change of the data and tells the chart.
     */
    public void markChanged() {
        changes++;
        dirty = true;
        CellEnvironment chart = getChart();
        if (chart != null) {
            chart.notifyChange(CellEnvironment.CHANGE_DATA);
        }
    }

    public int getChangeCount() {
        return changes;
    }

    // ----- context -----

    public BookContext getBookContext() {
        return book;
    }

    /** The chart the sheet holds the data of. */
    public CellEnvironment getChart() {
        return book != null ? book.getEnvironment() : null;
    }

    /** The plot whose series are this sheet's rows. */
    public PlotArea getOwner() {
        return getChart().getPlotArea();
    }

    /** The worksheet the chart is placed on; its cells are the series' sources. */
    public Cell getAnchorCell() {
        return book.getSheet();
    }

    public Workbook getBook() {
        Cell sheet = getAnchorCell();
        return sheet != null ? sheet.getWorkbook() : null;
    }

    /** The book references of the series formulas are resolved in. */
    public Workbook getRefContext() {
        return getBook();
    }

    public FormulaManager getFormulaEngine() {
        Workbook workbook = getBook();
        return workbook != null ? workbook.getFormulaManager() : null;
    }

    public CellContext getContext() {
        return getChart().getCellContext();
    }

    public CellContext getFormatContext() {
        return getContext();
    }

    // ----- values -----

    /**
     * Fills target with count empty arrays of type.
     */
    protected void setArrayOfArrays(NodeArray target, Class type, int count) {
        target.setSize(count, true);
        for (int i = 0; i < count; i++) {
            target.set(i, new NodeArray(type));
        }
    }

    /** The value of a point without data: its position from 1. */
    protected CellValue defaultValue(int point) {
        CellValue value = new CellValue();
        value.setNumber((double) (point + 1));
        return value;
    }

    // ----- series -----

    /**
     * Sets the formula of a slot of series row (0 name, 1 values, 2 categories, 3 bubble sizes,
     * 4 value-label range).
     */
    public void setSeriesFormula(int row, int slot, String formula) {
        setCellText(row, slot, formula);
        markChanged();
    }

    /** Sets literal text (a series name read from c:v) into a slot of series row. */
    public void setSeriesText(int row, int slot, String text) {
        setCellTextQuiet(row, slot, text);
        markChanged();
    }

    /** Sets literal values (c:numLit, c:strLit) into a slot of series row. */
    public void setSeriesValues(int row, int slot, CellGrid values) throws CellException {
        setRichText(row, slot, values);
        markChanged();
    }

    /** Brings the rows up to date with their ranges. */
    public void sync() {
        update();
    }

    /** Drops emptied rows and resyncs the rows and the chart's series. */
    public void rebuild() {
        lock();
        try {
            compact();
            update();
        } finally {
            unlock();
        }
        updateSeries();
    }

    /** The chart's series reread their data. */
    public void updateSeries() {
        update();
        CellEnvironment chart = getChart();
        if (chart != null) {
            chart.getPlotArea().update();
        }
    }

    /** The axes are rescaled to the data. */
    public void updateAxes() {
        updateSeries();
        CellEnvironment chart = getChart();
        if (chart != null) {
            chart.markLayoutDirty();
        }
    }

    // ----- titles -----

    /** The reference formula of the chart title; null when the title is literal. */
    public String getTitleRef() {
        return getTitleRefText();
    }

    public Boolean getTitleDeleted() {
        return titleDeleted;
    }

    /** The automatic title (the series name of a one-series chart) is not shown. */
    public void deleteAutoTitle() {
        titleDeleted = Boolean.TRUE;
    }

    /** The title is shown without text of its own (text is its automatic text). */
    public void setEmptyTitle(String text) {
        this.emptyTitle = text;
        this.titleDeleted = Boolean.FALSE;
    }

    public String getEmptyTitle() {
        return emptyTitle;
    }

    /** The axis titles, by axis kind and index. */
    public SheetBase getAxisTitles() {
        return this;
    }

    public void setTitle(short kind, int index, String text) throws RefException {
        setText(kind, index, text);
    }

    public void setEmptyTitle(short kind, int index, String text) throws RefException {
        setText(kind, index, text);
    }

    /** The text of an axis title; null when there is none. */
    public String resolveAxisTitle(short kind, int index) {
        try {
            return getText(kind, index);
        } catch (RefException e) {
            return null;
        }
    }
}
