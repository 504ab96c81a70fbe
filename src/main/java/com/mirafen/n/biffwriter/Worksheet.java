/*
 * Keeps a sorted cell list, formula slots, range selections and a single content source, and sends
 * open, close, save and cell events to WorksheetListeners. setContent sets the type (0 for a
 * FormulaSource, 3 for a RangeSource), and compare, flushRanges, getPrintSettings and
 * getDisplayName branch on that type. Cells enter through newCell, insertCell or addCellFromValue,
 * and each add or remove is followed by a rebuild of the list. RangeBuilder parses label formulas
 * into links and fills a marked Selection through its listener callbacks. Copies start from the
 * copy constructor, and applyStrategy merges state from a source under a MergePolicy.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.AbstractListenerSet;
import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.Collator;
import com.mirafen.core.Copyable;
import com.mirafen.core.FormatException;
import com.mirafen.core.EvalContext;
import com.mirafen.core.MergePolicy;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.Owner;
import com.mirafen.core.Range;
import com.mirafen.core.SharedObjectImpl;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.CellSpec;
import com.mirafen.sheet.FormulaSource;
import com.mirafen.sheet.ParsedFormula;
import com.mirafen.sheet.ReferenceParser;
import com.mirafen.sheet.SheetException;
import com.mirafen.sheet.ValueSource;
import com.mirafen.sheet.Workbook;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

public class Worksheet extends SharedObjectImpl implements Ranker, Range {
    private final Cell.CellList cells;
    private boolean enabled;
    private boolean hidden;
    private boolean locked;
    private boolean printable;
    private boolean frozen;
    private boolean autoRecalc;
    /**
     * Gets the CellEvents. While it is non-empty, isReleasable reports the cache as still in use.
     */
    private final EventDispatcher changeListeners;
    /**
     * updateStale sets this. isClean reports its negation, and compare treats a difference as a
     * mismatch.
     */
    private boolean stale;
    /**
     * Cell accessors, rank, findCell and the event adapters all index into this list. Every add
     * and remove here is followed by rebuild.
     */
    private final Cell.CellList sortedCells;
    private final StyleBase ranges;
    /**
     * Formula entries by slot. setFormula appends when the index equals the count, and otherwise
     * rebinds the cell of the existing slot.
     */
    private final FormulaTable.Slots formulas;
    /**
     * 0 when the content is a FormulaSource and 3 when it is a RangeSource. Content of any other
     * kind leaves the previous value in place.
     */
    private short type;
    private int currentRow;
    private int columnCount;
    private int fieldCount;
    private TextBuffer userName;
    private double zoom;
    /**
     * setContent sets this when the content is a RangeSource and nulls it otherwise. clearContent
     * also nulls it.
     */
    private RangeSource rangeSource;
    private ValueSource content;
    private CellEvent evtOpened;
    private CellEvent evtClosed;
    private CellEvent evtSaved;
    private CellEvent evtCellAdded;
    private CellEvent evtCellRemoved;
    private CellEvent evtCellChanged;
    private int headerRows;
    private int footerRows;
    private int tabStop;
    public String name;
    public String title;
    public Integer sheetId;
    private final Workbook workbook;
    /**
     * Built lazily by getFormatter from the workbook's document context, and then kept.
     */
    private Collator formatter;

    /**
     * The new lists and event objects start empty, and the workbook is mapped through CopyUtil
     * with the given context. Flags, counts, names and content are not copied here; applyStrategy
     * merges them from a source.
     */
    protected Worksheet(final Worksheet source, final EvalContext context) {
        super(source, context);
        this.cells = new Cell.CellList();
        this.changeListeners = new EventDispatcher();
        this.sortedCells = new Cell.CellList();
        this.ranges = new StyleBase();
        this.formulas = new FormulaTable.Slots();
        this.headerRows = 3;
        this.footerRows = 3;
        this.tabStop = 3;
        // Each event object ties fire to one listener callback. EventDispatcher calls fire once
        // for each registered listener.
        this.evtOpened = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onOpened(this.getWorksheet());
            }
        };
        this.evtClosed = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onClosed(this.getWorksheet());
            }
        };
        this.evtSaved = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onSaved();
            }
        };
        this.evtCellAdded = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onCellAdded(this.getCell());
            }
        };
        this.evtCellRemoved = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onCellRemoved(this.getCell());
            }
        };
        this.evtCellChanged = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onCellChanged(this.getCell());
            }
        };
        this.workbook = (Workbook) CopyUtil.copyOf((Owner) source.workbook, context);
    }

    public Worksheet(final Workbook workbook) {
        this.cells = new Cell.CellList();
        this.changeListeners = new EventDispatcher();
        this.sortedCells = new Cell.CellList();
        this.ranges = new StyleBase();
        this.formulas = new FormulaTable.Slots();
        this.headerRows = 3;
        this.footerRows = 3;
        this.tabStop = 3;
        this.evtOpened = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onOpened(this.getWorksheet());
            }
        };
        this.evtClosed = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onClosed(this.getWorksheet());
            }
        };
        this.evtSaved = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onSaved();
            }
        };
        this.evtCellAdded = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onCellAdded(this.getCell());
            }
        };
        this.evtCellRemoved = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onCellRemoved(this.getCell());
            }
        };
        this.evtCellChanged = new CellEvent(this) {
            @Override
            protected void fire(final WorksheetListener l) {
                l.onCellChanged(this.getCell());
            }
        };
        this.workbook = workbook;
        // A new sheet starts enabled, visible, unlocked, not printable, unfrozen and with auto
        // recalculation on.
        this.enabled = true;
        this.hidden = false;
        this.locked = false;
        this.printable = false;
        this.frozen = false;
        this.autoRecalc = true;
    }

    @Override
    public Copyable createBase(final EvalContext context) {
        return new Worksheet(this, context);
    }

    @Override
    protected void applyStrategy(final com.mirafen.core.CellSink source, final EvalContext context, final MergePolicy policy) {
        final Worksheet other = (Worksheet) source;
        policy.getWriteMode().mergeInto(other.workbook, this.workbook, context);
        final MergePolicy.MergeMode mode = policy.getInsertMode();
        mode.mergeInto(other.changeListeners, this.changeListeners, context);
        this.enabled = mode.merge(other.enabled, this.enabled, context);
        this.hidden = mode.merge(other.hidden, this.hidden, context);
        this.locked = mode.merge(other.locked, this.locked, context);
        this.printable = mode.merge(other.printable, this.printable, context);
        this.frozen = mode.merge(other.frozen, this.frozen, context);
        this.autoRecalc = mode.merge(other.autoRecalc, this.autoRecalc, context);
        this.stale = mode.merge(other.stale, this.stale, context);
        this.type = mode.merge(other.type, this.type, context);
        this.currentRow = mode.merge(other.currentRow, this.currentRow, context);
        this.columnCount = mode.merge(other.columnCount, this.columnCount, context);
        this.fieldCount = mode.merge(other.fieldCount, this.fieldCount, context);
        // userName bypasses the merge mode. The source's value, rebuilt as a new buffer, replaces
        // this one even when it is null.
        this.userName = ((other.userName != null) ? new TextBuffer(other.userName) : null);
        this.zoom = mode.merge(other.zoom, this.zoom, context);
        this.headerRows = mode.merge(other.headerRows, this.headerRows, context);
        this.footerRows = mode.merge(other.footerRows, this.footerRows, context);
        this.tabStop = mode.merge(other.tabStop, this.tabStop, context);
        mode.mergeInto(other.formulas, this.formulas, context);
        mode.mergeInto(other.sortedCells, this.sortedCells, context);
        mode.mergeInto(other.ranges, this.ranges, context);
        this.rangeSource = (RangeSource) mode.merge(other.rangeSource, this.rangeSource, context);
        super.applyStrategy(source, context, policy);
        this.content = (ValueSource) policy.getRemoveMode().merge(other.content, this.content, context);
    }

    @Override
    public int compare(final com.mirafen.core.CellSink value, final EvalContext context) {
        final Worksheet other = (Worksheet) value;
        if (this.zoom != other.zoom || this.currentRow != other.currentRow || this.stale != other.stale || this.columnCount != other.columnCount || this.fieldCount != other.fieldCount || this.type != other.type || ((this.userName != null) ? this.userName.compareLocale(this.getDocument(), other.userName, true) != 0 : other.userName != null) || this.enabled != other.enabled || this.hidden != other.hidden || this.locked != other.locked || this.printable != other.printable || this.frozen != other.frozen || this.autoRecalc != other.autoRecalc || !this.sortedCells.equals(other.sortedCells)) {
            return 1;
        }
        switch (this.type) {
            case 0: {
                // For formula content, two nulls match and a single null does not. Otherwise
                // FormulaSource.isSameAs decides between 0 and 1.
                if (this.content == null || other.content == null) {
                    return (this.content == other.content) ? 0 : 1;
                }
                return ((FormulaSource) this.content).isSameAs((FormulaSource) other.content) ? 0 : 1;
            }
            case 3: {
                // Range content returns RangeSource.compare's result, called with the same
                // context, as it is.
                return ((RangeSource) this.content).compare((RangeSource) other.content, context);
            }
            // Any other type counts as different, even when every field matched above.
            default: {
                return 1;
            }
        }
    }

    protected void clearContent() {
        // Both fields are cleared only when content was set. When content is already null,
        // rangeSource is left as it is.
        if (this.content != null) {
            this.content = null;
            this.rangeSource = null;
        }
    }

    protected boolean hasListeners() {
        return this.changeListeners.size() > 0;
    }

    /** A cache that no listener (pivot table) uses any more, so its content may be released. */
    protected boolean isReleasable() {
        return !this.hasListeners();
    }

    /** Drops every listener of the cache. */
    protected void detachListeners() {
        this.changeListeners.clear();
    }

    /** Disposes of the cache: its listeners and content first, then the shared object. */
    protected void destroy() {
        this.detachListeners();
        this.clearContent();
        this.dispose();
    }

    protected final boolean isClean() {
        return !this.stale;
    }

    protected final boolean isEnabled() {
        return this.enabled;
    }

    protected final boolean isHidden() {
        return this.hidden;
    }

    protected final boolean isLocked() {
        return this.locked;
    }

    protected final boolean isPrintable() {
        return this.printable;
    }

    protected final boolean isFrozen() {
        return this.frozen;
    }

    protected final boolean isReferenced() {
        return this.autoRecalc;
    }

    protected final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    protected final void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    protected final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    protected final void setPrintable(final boolean printable) {
        this.printable = printable;
    }

    protected final void setFrozen(final boolean frozen) {
        this.frozen = frozen;
    }

    protected final void setAutoRecalc(final boolean autoRecalc) {
        this.autoRecalc = autoRecalc;
    }

    protected final void setCurrentRow(final int currentRow) {
        this.currentRow = currentRow;
    }

    protected final void setColumnCount(final int columnCount) {
        this.columnCount = columnCount;
    }

    protected final void setFieldCount(final int fieldCount) {
        this.fieldCount = fieldCount;
    }

    protected final void setUserName(final TextBuffer userName) {
        this.userName = userName;
    }

    protected final void setZoom(final double zoom) {
        this.zoom = zoom;
    }

    protected final void setType(final short type) {
        this.type = type;
    }

    protected void removeCellAt(final int index) {
        this.sortedCells.removeAt(index);
    }

    protected ValueSource getContent() {
        return this.content;
    }

    /**
     * rangeSource is reset first, so switching from range content to formula content leaves no
     * range behind. A RangeSource is then attached back to this sheet.
     */
    public void setContent(final ValueSource content) {
        this.content = content;
        this.rangeSource = null;
        if (content instanceof FormulaSource) {
            this.setType((short) 0);
        } else if (content instanceof RangeSource) {
            this.rangeSource = (RangeSource) content;
            this.setType((short) 3);
            this.rangeSource.attach(this);
        }
    }

    protected final Workbook getWorkbook() {
        return this.workbook;
    }

    protected final CellContext getDocument() {
        return this.getWorkbook().getContext();
    }

    protected int getCurrentRow() {
        return this.currentRow;
    }

    protected int getCellCount() {
        return this.sortedCells.size();
    }

    protected int getFieldCount() {
        return this.fieldCount;
    }

    protected int getRangeCount() {
        return this.ranges.size();
    }

    protected Selection getRange(final int index) {
        return this.ranges.get(index);
    }

    protected void addRange(final Selection range) {
        this.ranges.add(range);
    }

    protected int getFormulaCount() {
        return this.formulas.size();
    }

    protected FormulaTable.Entry getFormula(final int index) {
        return (FormulaTable.Entry) this.formulas.get(index);
    }

    protected void setFormula(final FormulaTable.Entry entry, final int index) {
        // Example: with 2 slots, index 2 appends a new slot, while index 1 binds the entry to the
        // cell of slot 1. Any other index must refer to an existing slot.
        if (index == this.getFormulaCount()) {
            this.formulas.add(entry);
        } else {
            // Replace the formula of the cell that owns the existing slot
            final Cell cell = ((FormulaTable.Entry) this.formulas.get(index)).getCell();
            entry.setCell(cell);
            ((FormulaCell) cell).setFormula(entry);
        }
    }

    /** The kind of source the cache is filled from (0 formula, 3 range), as the writer names it. */
    protected short getSourceType() {
        return this.getType();
    }

    /** The content as a data source, or null when the content is not one. */
    protected com.mirafen.sheet.DataSource getDataSource() {
        return (this.content instanceof com.mirafen.sheet.DataSource) ? (com.mirafen.sheet.DataSource) this.content : null;
    }

    protected short getType() {
        return this.type;
    }

    protected double getZoomRaw() {
        return this.zoom;
    }

    /**
     * userName is created on first use and then overwritten on every call with the JVM's user.name
     * property. A name stored through setUserName is therefore replaced when it is read here.
     */
    protected String currentUserName() {
        if (this.userName == null) {
            this.userName = new TextBuffer();
        }
        this.userName.setString(System.getProperty("user.name"));
        return this.userName.toString();
    }

    protected final Collator getFormatter() {
        // Created once. Later calls return the same collator even if the document context changes.
        if (this.formatter == null) {
            this.formatter = CollationFactory.forDocument(this.getDocument());
        }
        return this.formatter;
    }

    protected Cell getCell(final int index) {
        return (Cell) this.sortedCells.elementAt(index);
    }

    protected Cell newCell(final boolean isFormula) {
        // A formula cell is a FormulaCell, with that class's flag defaults. Each new cell is
        // rebuilt into the list before it is returned.
        final Cell cell = isFormula ? new FormulaCell(this) : new Cell(this);
        this.sortedCells.add(cell);
        this.sortedCells.rebuild();
        return cell;
    }

    protected void insertCell(final Cell cell) {
        // Puts back a cell that a grouping had taken out; rebuilt like newCell.
        this.sortedCells.add(cell);
        this.sortedCells.rebuild();
    }

    protected void removeCell(final Cell cell) {
        this.sortedCells.remove(cell);
        this.sortedCells.rebuild();
    }

    @Override
    public AbstractListenerSet getChangeListeners() {
        return this.changeListeners;
    }

    protected void releaseCells() {
        for (int i = 0; i < this.sortedCells.size(); ++i) {
            this.sortedCells.get(i).refresh();
        }
    }

    /**
     * There are three passes in order: finish every cell, reset every formula entry, then bind
     * each range's link to this sheet. The last loop's body is empty, and bind runs in its update
     * clause. With 3 ranges it binds indexes 2, 1 and 0. Every range attachment must be a
     * FormulaTable.Link, or the cast fails.
     */
    protected void recalculate() {
        for (int i = 0; i < this.sortedCells.size(); ++i) {
            this.sortedCells.get(i).finish();
        }
        for (int i = 0; i < this.getFormulaCount(); ++i) {
            this.getFormula(i).reset();
        }
        for (int index = this.getRangeCount(); index-- > 0; ((FormulaTable.Link) this.ranges.get(index).getAttachment()).bind(this)) {}
    }

    protected void detachCells() {
        this.sortedCells.rebuild();
        // The list is rebuilt first. Cells are then released from last to first through the loop's
        // update clause; with 3 cells, release runs on indexes 2, 1 and 0.
        for (int index = this.getCellCount(); --index >= 0; this.sortedCells.get(index).release()) {}
    }

    /**
     * Flushes the formula content (type 0 only), then the source of each range link that has one,
     * and finally clears every formula slot.
     */
    public void flushRanges(final boolean recalc, final boolean refresh, final boolean clear, final boolean notify, final short mode) throws InterruptedException {
        if (this.content != null && this.getType() == 0) {
            ((FormulaSource) this.content).flush();
        }
        for (int i = 0; i < this.ranges.size(); ++i) {
            final FormulaTable.Link link = (FormulaTable.Link) this.ranges.get(i).getAttachment();
            // Ranges without a link, or whose link has no source, are skipped.
            if (link != null && link.getSource() != null) {
                link.getSource().flush();
            }
        }
        this.formulas.clearAll();
    }

    /**
     * Clears the modified and stale marks on every cell. activate runs this before it fires the
     * opened event.
     */
    private void resetCellFlags() {
        for (int count = this.sortedCells.size(), i = 0; i < count; ++i) {
            final Cell cell = this.sortedCells.get(i);
            cell.setModified(false);
            cell.setStale(false);
        }
    }

    protected void sync() {
        this.sortedCells.rebuild();
    }

    /**
     * The sheet is clean only when it has at least one cell, a positive field count, and row equals
     * the current row. With 5 cells, fieldCount 10 and currentRow 2: row 2 gives clean and row 3
     * gives stale.
     */
    protected void updateStale(final int row) {
        this.stale = false;
        if (this.getCellCount() <= 0 || this.fieldCount <= 0 || this.currentRow != row) {
            this.stale = true;
        }
    }

    @Override
    public int rank(final Checkable item) {
        // An item's rank is its position in sortedCells, as indexOf reports it.
        return this.sortedCells.indexOf(item);
    }

    protected StyleBase.RangeSlot createRange(final SheetRecord record) {
        // The slot is created as an inner instance of this sheet's range store.
        return this.ranges.new RangeSlot(record);
    }

    protected Cell findCell(final TextBuffer text) {
        // An index of -1 from the list means no cell was found, and yields null.
        final int index = this.sortedCells.indexOf(text, -1);
        return (index == -1) ? null : this.getCell(index);
    }

    public void setMarked(final boolean marked) {
    }

    public void setUserName(final String userName) {
        this.setUserName(new TextBuffer(userName));
    }

    public void setZoomValue(final double zoom) {
        this.setZoom(zoom);
    }

    public void setHeaderRows(final int headerRows) {
        this.headerRows = headerRows;
    }

    public void setFooterRows(final int footerRows) {
        this.footerRows = footerRows;
    }

    public void setTabStop(final int tabStop) {
        this.tabStop = tabStop;
    }

    public void selectRow(final int row) {
        this.setCurrentRow(row);
    }

    public void setFormulaText(final String text, final CellRange range) throws FormatError, FormatErrors {
        // The parsed source goes through setContent, so the type follows the class of the returned
        // source.
        this.setContent(this.getWorkbook().getParser().parse(this.getWorkbook(), text, range));
    }

    public void applyFormula(final CellSpec spec) throws SheetException, FormatException {
        final ReferenceParser parser = this.getWorkbook().getParser();
        final ParsedFormula formula = parser.resolve(spec);
        // A spec without a cell uses the workbook's sheet 0 as the anchor for build.
        com.mirafen.sheet.Cell cell = spec.cell;
        if (cell == null) {
            cell = this.getWorkbook().getSheet(0);
        }
        this.setContent(parser.build(cell, formula, true, false));
    }

    public Cell addCellFromText(final String text, final boolean isFormula) {
        return this.addCellFromValue(new TextBuffer(text), isFormula);
    }

    Cell addCellFromValue(final TextBuffer text, final boolean isFormula) {
        // Works like newCell, except that the text is set before the cell enters the list, so the
        // text is already present when rebuild runs.
        final Cell cell = isFormula ? new FormulaCell(this) : new Cell(this);
        cell.setText(text);
        this.sortedCells.add(cell);
        this.sortedCells.rebuild();
        return cell;
    }

    int getHeaderRows() {
        return this.headerRows;
    }

    public int getLastRow() {
        return this.getSlot();
    }

    public int getRowIndex() {
        return this.getCurrentRow();
    }

    public int countRanges() {
        return this.getRangeCount();
    }

    boolean isAtCurrentRow() {
        // Reads cell 0, so the sheet must hold at least one cell.
        return this.getCell(0).getRow() == this.getCurrentRow();
    }

    public int getTypeCode() {
        return this.getType();
    }

    public String getUserName() {
        // Goes through currentUserName, so this returns the system user name and refreshes the
        // stored buffer.
        return this.currentUserName();
    }

    public double getZoomLevel() {
        return this.getZoomRaw();
    }

    public int getFooterRows() {
        return this.footerRows;
    }

    public int getTabStop() {
        return this.tabStop;
    }

    /**
     * The range the content reads (a formula source's, or a range source's); else empty.
     */
    public CellRange getPrintSettings() {
        final CellRange range = new CellRange();
        if (this.getType() == 0 && this.getContent() != null) {
            ((FormulaSource) this.getContent()).resolve(this.getWorkbook()).copyInto(range);
        } else if (this.rangeSource != null) {
            range.assign(this.rangeSource.getRange());
        }
        return range;
    }

    public String getDisplayName() {
        // Formula content supplies its own label, a range source its sheet's name. Otherwise the
        // text of the workbook's first element is used.
        if (this.getType() == 0 && this.getContent() != null) {
            return ((FormulaSource) this.getContent()).getLabel();
        }
        return this.rangeSource != null ? this.rangeSource.getSheet().getName() : this.getWorkbook().getSheet(0).getName();
    }

    int getTabStopValue() {
        return this.tabStop;
    }

    public void activate() throws CellException {
        // Cell marks are cleared before listeners hear the opened event.
        this.resetCellFlags();
        this.changeListeners.fireEvent(this.evtOpened);
    }

    public RangeBuilder newRangeBuilder() {
        return new RangeBuilder();
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The base of the adapters that openCellAt returns. setLevel is ignored.
     */
    private abstract class CellAdapter implements IndexListener {
        public void setLevel(final int level) {
        }
    }

    /**
     * Builds one marked Selection for this sheet. addFormula appends parsed label links to it and
     * registers it with the sheet. The listener adds cells, depth and attachments to it as
     * callbacks arrive.
     */
    public class RangeBuilder {
        private final Selection range;
        private final RangeListener listener;

        public void addFormula(final String labelText) throws CellException {
            final TextBuffer buffer = new TextBuffer(labelText);
            final NumberFormatSpec settings = Worksheet.this.getDocument().getSettings();
            final ParseContext parseContext = new ParseContext(Worksheet.this, false);
            // A null label skips parsing and produces a link with a null formula. parseContext's
            // result is passed to the link in both cases.
            final ParsedFormula formula = (labelText != null) ? Worksheet.this.getWorkbook().getParser().parse(buffer, Worksheet.this.getWorkbook(), parseContext, null, settings) : null;
            final FormulaTable.Link link = new FormulaTable.Link(formula, parseContext.getResult());
            this.range.add(link);
            // addRange runs on every call. Two labels therefore register this same selection twice
            // in the sheet's ranges.
            Worksheet.this.addRange(this.range);
        }

        public PivotFieldSettings getListener() {
            return this.listener;
        }

        public RangeBuilder() {
            this.listener = new RangeListener();
            this.range = Selection.createMarked(Worksheet.this);
        }

        private class RangeListener extends PivotFieldSettingsAdapter {
            /**
             * Keeps every adapter that openCellAt hands out.
             */
            private final List pending;

            @Override
            public void onCellAdded(final int index) {
                // Wraps the sheet's cell at that index together with the index itself.
                RangeBuilder.this.range.addItem(new SelectionItem(Worksheet.this.getCell(index), index));
            }

            @Override
            public void onEnabledChanged(final boolean newValue) {
            }

            @Override
            public void onEditChanged(final boolean newValue) {
            }

            @Override
            public void onRowRemoved(final int span) {
                // The removed span becomes the selection's depth.
                RangeBuilder.this.range.setDepth(span);
            }

            @Override
            public void checkRowZero(final int index) {
                // Only index 0 is accepted. Any other index raises AssertionError.
                if (index != 0) {
                    throw new AssertionError();
                }
            }

            @Override
            public int getRangeSize() {
                return RangeBuilder.this.range.size();
            }

            @Override
            public IndexListener openCellAt(final int row, final boolean wrap) {
                final Cell cell = Worksheet.this.getCell(row);
                final CellAttachment attachment = new CellAttachment(RangeBuilder.this.range, cell, wrap);
                attachment.setRow(row);
                if (!RangeBuilder.this.range.isExtended()) {
                    throw new AssertionError();
                }
                attachment.setLevel(1);
                RangeBuilder.this.range.setAttachment(attachment);
                final CellAdapter adapter = new CellAdapter() {
                    @Override
                    public void setSubtotalIndex(final int column) {
                        final Value value = cell.getValueAt(column);
                        attachment.addValue(value);
                    }
                };
                this.pending.add(adapter);
                return adapter;
            }

            private RangeListener() {
                this.pending = new ArrayList();
            }
        }
    }

    /**
     * Each event is cast to CellEvent and each listener to WorksheetListener, so only those types
     * can be dispatched.
     */
    public static class EventDispatcher extends AbstractListenerSet {
        protected void dispatch(final EventListener listener, final EventObject evt) {
            ((CellEvent) evt).fire((WorksheetListener) listener);
        }

        public EventDispatcher() {
            super(WorksheetListener.class);
        }
    }

    protected abstract static class CellEvent extends EventObject {
        private Cell cell;

        protected abstract void fire(final WorksheetListener listener);

        public Worksheet getWorksheet() {
            return (Worksheet) this.getSource();
        }

        protected Cell getCell() {
            return this.cell;
        }

        /**
         * The sheet becomes the event source, which getWorksheet casts back.
         */
        CellEvent(final Worksheet source) {
            super(source);
        }
    }

    public interface WorksheetListener extends EventListener {
        void onOpened(final Worksheet worksheet);

        void onClosed(final Worksheet worksheet);

        void onSaved();

        void onCellAdded(final Cell cell);

        void onCellRemoved(final Cell cell);

        void onCellChanged(final Cell cell);
    }
}
