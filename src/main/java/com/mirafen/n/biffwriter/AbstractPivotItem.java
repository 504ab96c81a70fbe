/*
 * Provides the shared state and default behaviour for pivot items that belong to one SheetRecord
 * owner. Each item holds a range buffer, a parent RowManager, a word of flag bits, a filter
 * drawing and a filtered switch. Its parent's style id decides the item's value kind, its type
 * matching and, through indexOfRow, its index. A lazily built PivotAccessor exposes the item as a
 * CellSource and throws once invalidate has run, and ItemList finds items by comparing ranges.
 * Subclasses supply prepare, apply, attach, findIndex and the type tests, and override the methods
 * that here throw NotSupportedException.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellException2;
import com.mirafen.core.Copyable;
import com.mirafen.core.CellSink;
import com.mirafen.core.Criteria;
import com.mirafen.core.ElementList;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NotSupportedException;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.SharedObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.ObjectAnchor;
import com.mirafen.sheet.ShapeDrawing;

public abstract class AbstractPivotItem extends SharedObject implements Checkable, CellRef {
    /**
     * Final owner; getOwner, getBook and getProvider all read through it, and invalidate notifies
     * it.
     */
    private final SheetRecord owner;
    /**
     * Row manager the item sits in, or null. Its style id drives getValueKind and matchesType, and
     * its indexOfRow gives the default item index.
     */
    private RowManager parentItem;
    /**
     * Null until a constructor or setRange supplies it. After that, setRange writes into this same
     * buffer object instead of replacing it.
     */
    private TextBuffer range;
    private final TextBuffer scratchRange;
    /**
     * One placeholder per item, handed out by getPlaceholder.
     */
    private final Placeholder placeholder = new Placeholder();

    /**
     * Bit set in which flag n maps to bit 1 << n. Java masks an int shift to five bits, so flag 33
     * lands on the same bit as flag 1.
     */
    private int flags;
    /**
     * Set by invalidate, and nothing here clears it. While it is true, getValueKind and
     * getItemIndex on the accessor throw CellException2.
     */
    private boolean invalidated = false;
    private ShapeDrawing filter;
    /**
     * Filtered switch, set through setFiltered or initFromKind(8) and copied by copyState.
     */
    private boolean active;

    /**
     * Built on first use by getAccessor and reused afterward.
     */
    private transient PivotAccessor accessor;

    /**
     * CellSource view over the enclosing item. getCellRef always returns the outer instance, which
     * is what lets fromAccessor cast it back.
     */
    protected class PivotAccessor implements CellSource {
        @Override
        public final AbstractPivotItem getCellRef() {
            return AbstractPivotItem.this;
        }

        private void checkNotReleased() {
            if (getCellRef().isSatisfied()) {
                throw new CellException2();
            }
        }

        public RowManager getHost() {
            return getCellRef().getParentItem();
        }

        /**
         * Kind starts at 0. A host's style id wins over the filtered state: a filtered item with
         * no host gives kind 4, while a host with style id 2 gives 2 even when the item is
         * filtered.
         */
        @Override
        public SourceTable.ValueKind getValueKind() {
            checkNotReleased();
            SourceTable.ValueKind kind = SourceTable.ValueKind.of((short) 0);
            RowManager host = getHost();
            if (host != null) {
                kind = SourceTable.ValueKind.of(host.getStyleId());
            } else if (isFiltered()) {
                kind = SourceTable.ValueKind.of((short) 4);
            }
            return kind;
        }

        @Override
        public int getItemIndex() {
            checkNotReleased();
            return getCellRef().getItemIndex();
        }
    }

    private class Placeholder extends SharedObject implements DrawableItem {
        private boolean placeholderFlag;

        @Override
        public Copyable createInstance(EvalContext context) {
            return null;
        }

        @Override
        public TextBuffer getBounds() {
            return null;
        }

        @Override
        public boolean isVisible() {
            return placeholderFlag;
        }

        @Override
        public boolean isSelected() {
            return true;
        }

        @Override
        public boolean isLocked() {
            return false;
        }

        @Override
        public boolean isFloating() {
            return false;
        }

        @Override
        public int getZOrder() {
            return -1;
        }

        @Override
        public void bringToFront() {
            placeholderFlag = true;
        }

        @Override
        public void sendToBack() {
            placeholderFlag = false;
        }
    }

    public static class ItemList extends ElementList {

        private AbstractPivotItem[] items;

        @Override
        protected Copyable createCopy(EvalContext pc) {
            return new ItemList();
        }

        /**
         * The superclass gets the array first. The cast needs the array's runtime type to be
         * AbstractPivotItem[], otherwise it throws ClassCastException.
         */
        @Override
        protected void setItems(Object[] items) {
            super.setItems(items);
            this.items = (AbstractPivotItem[]) items;
        }

        protected AbstractPivotItem pivotItemAt(int i) {
            return items[i];
        }

        /**
         * Scans from the end, so when several items share a range the highest index is returned,
         * and -1 when none match. Each item's own provider is passed to the comparison, and every
         * item must have a non-null range because getRange is dereferenced.
         */
        protected int indexOfRange(TextBuffer range) {
            int i = size();
            while (--i >= 0) {
                AbstractPivotItem pivot = pivotItemAt(i);
                if (pivot.getRange().compareLocale(pivot.getProvider(), range, true) == 0) {
                    return i;
                }
            }
            return -1;
        }

        public ItemList() {
            super(AbstractPivotItem.class);
        }
    }

    AbstractPivotItem(SheetRecord sheetRecord) {
        owner = sheetRecord;
        parentItem = null;
        active = false;
        range = null;
        filter = null;
        scratchRange = new TextBuffer();
    }

    /**
     * Keeps the caller's buffer object itself, unlike setRange, which copies into a new buffer the
     * first time.
     */
    AbstractPivotItem(SheetRecord sheetRecord, TextBuffer range) {
        this(sheetRecord);
        this.range = range;
    }

    @Override
    public void copyState(CellSink source, EvalContext context) {
        // Range gets a fresh copy and active is copied, both before the superclass state. The
        // parent is not taken over directly: it is looked up by the source parent's style id in
        // this item's own owner. The filter is copied only for shared or deep copies, and
        // otherwise keeps its previous value.
        AbstractPivotItem other = (AbstractPivotItem) source;
        CopyContext copy = (CopyContext) context;
        range = other.range != null ? new TextBuffer(other.range) : null;
        active = other.active;
        super.copyState(source, context);
        RowManager otherRow = other.getParentItem();
        parentItem = otherRow != null ? getOwner().findRowManager(otherRow.getStyleId()) : null;
        if (context.isShared() || copy.isDeepCopy()) {
            filter = (ShapeDrawing) CopyUtil.copy(other.filter, context);
        }
    }

    @Override
    public boolean isSatisfied() {
        return invalidated;
    }

    /**
     * Also tells the owner, so the owner learns that one of its items is invalid.
     */
    public void invalidate() {
        invalidated = true;
        owner.invalidateOwner();
    }

    protected abstract void refresh();

    protected final SheetRecord getOwner() {
        return owner;
    }

    protected final com.mirafen.sheet.Workbook getBook() {
        return owner.getBook();
    }

    public final CellContext getProvider() {
        return getOwner().getContext();
    }

    protected Criteria createFormat() {
        return null;
    }

    protected Criteria createStyle(boolean fromReset) {
        return null;
    }

    /** The style criteria of the item, as subclasses build it. */
    public Criteria resolveCriteria(boolean fromReset) {
        return createStyle(fromReset);
    }

    /** The format criteria of the item, as subclasses build it. */
    public Criteria getCriteria() {
        return createFormat();
    }

    protected DrawableItem getPlaceholder() {
        return placeholder;
    }

    abstract void prepare();

    abstract void apply();

    abstract boolean isComplete();

    public final void setFlags(int s) {
        this.flags = s;
    }

    /**
     * Adds one bit without touching the others; for example, setFlag(3) on flags 0b0001 gives
     * 0b1001.
     */
    public final void setFlag(short flag) {
        this.flags |= 1 << flag;
    }

    /* sets the lower 16 flag bits */
    public final void setAllFlags() {
        this.flags = 0xFFFF;
    }

    public final void clearFlags() {
        this.flags = 0;
    }

    public final int getFlags() {
        return flags;
    }

    public final boolean hasFlags() {
        return flags != 0;
    }

    /**
     * Uses the same bit mapping as setFlag, so isFlagSet(3) tests the value 8.
     */
    public final boolean isFlagSet(short flag) {
        return (flags & (1 << flag)) != 0;
    }

    public boolean hasSupport(int feature) {
        return false;
    }

    protected boolean isEnabled() {
        return true;
    }

    protected boolean isFiltered() {
        return active;
    }

    protected void setFiltered(boolean f) {
        this.active = f;
    }

    protected RowManager getParentItem() {
        return parentItem;
    }

    protected void setParentItem(RowManager row) {
        this.parentItem = row;
    }

    /**
     * A grouped, filtered item takes its rank from the owner's ranker, which requires the subclass
     * to be a ReferenceObject. Otherwise the result is the parent's row index, or 0 with no
     * parent. With the default isGrouped of false, only the parent path is taken.
     */
    public int getItemIndex() {
        if (isGrouped() && isFiltered()) {
            return getOwner().getRanker().rank((ReferenceObject) this);
        } else {
            return parentItem != null ? parentItem.indexOfRow(this) : 0;
        }
    }

    /**
     * Builds a fixed-position anchor over the given bounds, wraps it in a fixed drawing with shape
     * style 2 and property flag 1, and adds it to the cell's shapes before recording it as this
     * item's filter.
     */
    protected void addRangeFilter(com.mirafen.sheet.Cell relativeCell, int topColumn, int leftRow, int bottomColumn, int rightRow, boolean visible) throws CellException {
        ObjectAnchor anchor = new ObjectAnchor();
        anchor.setBounds(topColumn, leftRow, bottomColumn, rightRow);
        anchor.fixedPosition = true;
        ShapeDrawing shapeDrawing = new ShapeDrawing(relativeCell, anchor, visible);
        shapeDrawing.setFixed(true);
        ShapeDrawing.Shape shape = shapeDrawing.getShape();
        shape.setStyle(2);
        shape.getProperties().setFlag((short) 1);
        relativeCell.getShapes().add(shapeDrawing);
        setFilter(shapeDrawing);
    }

    /**
     * Releases the drawing only if it is not already released; the reference is cleared in both
     * cases.
     */
    protected void clearFilter() throws CellException {
        if (filter != null && !filter.isReleased()) {
            filter.release();
        }
        filter = null;
    }

    /**
     * Null goes through clearFilter and so releases the current drawing. A non-null value just
     * overwrites the reference.
     */
    protected void setFilter(ShapeDrawing f) throws CellException {
        if (f == null) {
            clearFilter();
        } else {
            this.filter = f;
        }
    }

    protected ShapeDrawing getFilter() {
        return filter;
    }

    protected boolean isGrouped() {
        return false;
    }

    /** The area (rows, columns, page, data) the item is placed in, or null. */
    public RowManager getAxis() {
        return parentItem;
    }

    /** True for the data field ("Values") placed on an axis. */
    public boolean isDataField() {
        return false;
    }

    /** Index of the cache field the item shows; by default its index in its parent. */
    public int getCacheIndex() {
        return getItemIndex();
    }

    protected boolean isCalculated() {
        return false;
    }

    public TextBuffer getRange() {
        return range;
    }

    /**
     * The first call copies newRange into a new buffer; later calls assign into the existing one,
     * so the range object stays the same.
     */
    public void setRange(TextBuffer newRange) {
        if (range == null) {
            range = new TextBuffer(newRange);
        } else {
            range.assignFrom(newRange);
        }
    }

    protected void reset() throws CellException {
    }

    protected void refreshData() {
    }

    protected abstract void attach(SheetRecord p0);

    protected boolean isSpanning() {
        return false;
    }

    protected abstract boolean isNumeric();

    protected abstract boolean isText();

    protected abstract boolean isDate();

    protected abstract boolean isBlank();

    /**
     * A null row matches only blank items. Style id 1 asks isNumeric, 2 isText and 3 isDate; 0 and
     * any other id, such as 5, match everything.
     */
    protected boolean matchesType(RowManager row) {
        if (row == null) {
            return isBlank();
        }
        switch (row.getStyleId()) {
            case 0:
            default:
                return true;
            case 1:
                return isNumeric();
            case 2:
                return isText();
            case 3:
                return isDate();
        }
    }

    /**
     * This and the following getters throw NotSupportedException unless a subclass overrides them.
     */
    protected ReferenceObject getItem(int index) {
        throw new NotSupportedException();
    }

    protected int getCount() {
        throw new NotSupportedException();
    }

    protected int getSize() throws DateFillErrors {
        throw new NotSupportedException();
    }

    public DrawableItem getItemAt(int index) {
        throw new NotSupportedException();
    }

    protected abstract int findIndex(DrawableItem p0);

    protected int getFieldIndex() throws DateFillErrors {
        throw new NotSupportedException();
    }

    protected boolean isCollapsed() {
        return false;
    }

    public CellSource getAccessor() {
        if (accessor == null) {
            accessor = new PivotAccessor();
        }
        return accessor;
    }

    /**
     * Casts the accessor's getCellRef result, which holds for accessors from getAccessor. Any
     * other CellSource whose getCellRef returns a different type raises ClassCastException.
     */
    public static AbstractPivotItem fromAccessor(CellSource accessor) {
        return (AbstractPivotItem) accessor.getCellRef();
    }

    public int getMemberCountValue() {
        return getSlot();
    }

    /**
     * Returns null rather than text when no range has been set.
     */
    public String getRangeText() {
        TextBuffer buffer = getRangeOrNull();
        return buffer != null ? buffer.toString() : null;
    }

    private TextBuffer getRangeOrNull() {
        return range;
    }

    /**
     * Kinds 1, 2 and 4 copy the owner's row, column or page field into the range, 8 marks the item
     * filtered, and 0 does nothing. Kinds are single codes, not bit masks: 3 or 12 reach the
     * AssertionError.
     */
    public void initFromKind(int kind) {
        if (kind == 1) {
            setRange(getOwner().getRowField());
        } else if (kind == 2) {
            setRange(getOwner().getColumnField());
        } else if (kind == 4) {
            setRange(getOwner().getPageField());
        } else if (kind == 8) {
            setFiltered(true);
        } else if (kind != 0) {
            throw new AssertionError();
        }
    }
}
