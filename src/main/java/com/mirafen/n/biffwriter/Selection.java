/*
 * Describes a selection over a sheet as a kind code, a growable list of SelectionItem entries, an
 * optional target, state and level values, cell bounds and an optional attachment. Static
 * factories fix the kind and the final flags, and every kind except the plain, marked and default
 * forms starts locked. Matching and resolution (matches, matchesAny, matchesAll, resolveTarget)
 * walk the item list against a record, axis or target, while the size, bound and flag accessors
 * expose the same fields for writing. Copying is two-phase: createCopy builds the shell from the
 * final fields, then copyBase fills in the mutable state and items.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellRange;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.CellSink;

public class Selection extends ReferenceObject {
   
    
    /**
     * Position stored by setIndex; refresh turns it into a target cell, and any value of zero or
     * below clears the target.
     */
    transient int index;

    /**
     * Kind codes; the values 1 to 6 pass straight through getType, while 16 and 17 are reported as
     * 1.
     */
    private static final short SIMPLE = 1;

    private static final short LOCKED = 2;

    private static final short NULL = 3;

    private static final short GRID = 4;

    private static final short TARGET = 5;

    private static final short ALTERNATE = 6;

    private static final short CHRONO = 16;

    private static final short STATEFUL = 17;

    /**
     * Marker type for the single object a selection carries; add and setFormat both store into
     * this one slot.
     */
    public static interface Attachment extends Copyable{
    };

    /**
     * Typed array of selections that keeps its own Selection[] view next to the base storage.
     */
    static class SelectionArray extends NodeArray {
        private Selection[] items;

        @Override
        public Copyable newInstance(EvalContext copyinfo) {
            return new SelectionArray();
        }

        /**
         * The cast needs the runtime type of the array to be Selection[], otherwise it throws
         * ClassCastException.
         */
        @Override
        protected void setItems(Object[] items) {
            super.setItems(items);
            this.items = (Selection[]) items;
        }

        protected Selection selectionAt(int index) {
            return items[index];
        }

        public SelectionArray() {
            super(Selection.class);
        }

    };

    public boolean processed = false;

    private final Ranker sheet;

    private final boolean fullSpan;

    private Checkable target;

    private short state;

    private int level;

    private final short kind;

    private int size = 0;

    /**
     * Backing store for the entries, starting with room for two; only the first size slots are
     * live.
     */
    private SelectionItem[] items = new SelectionItem[2]; 
    
    private boolean marked;

    private boolean locked;

    private boolean selectedOnly;

    private boolean anchored;

    private boolean reversed;

    private boolean extended;

    private boolean dirty;

    private int depth;

    private final boolean wholeRows;

    /**
     * Starts at -1 on all four sides, which makes isPartial false until a left and a top bound of
     * zero or more are stored.
     */
    private final CellRange bounds;

    /**
     * Filled by copyBase in a frozen context with the source's item objects; a later sealed copy
     * from this selection reuses them instead of cloning.
     */
    private SelectionItem[] backup;

    private Attachment attachment;

    /**
     * Three-flag form that leaves wholeRows false.
     */
    private Selection(Ranker sheet, boolean fullSpan, boolean extended,
            short kind) {
        this(sheet, fullSpan, false, extended, kind);
    }

    private Selection(Ranker sheet, boolean fullSpan, boolean wholeRows,
            boolean extended, short kind) {
        this.sheet = sheet;
        this.fullSpan = fullSpan;
        this.wholeRows = wholeRows;
        this.extended = extended;
        this.kind = kind;
        bounds = new CellRange(-1, -1, -1, -1);
    }

    /**
     * Shortest form, with both fullSpan and wholeRows false.
     */
    private Selection(Ranker sheet, boolean extended, short kind) {
        this(sheet, false, extended, kind);
    }

    /**
     * Locked selections never pass matches, whatever their items.
     */
    public static Selection createFlagged(Ranker sheet, boolean fullSpan) {
        Selection m = new Selection(sheet, fullSpan, false, ALTERNATE);
        m.setLocked(true);
        return m;
    }

  
    /**
     * Plain form: unlocked, unmarked and not extended, so matches tests only its items.
     */
    public static Selection create(Ranker sheet) {
        return new Selection(sheet, false, false, SIMPLE);
    }

    /**
     * Marked and extended but unlocked, so matches may take the extended-target branch once a
     * target is set.
     */
    public static Selection createMarked(Ranker sheet) {
        Selection m = new Selection(sheet, false, true, SIMPLE);
        m.setMarked(true);
        return m;
    }
    
    public static Selection createMarkedFlag(Ranker sheet, boolean fullSpan, boolean extended) {
        Selection m = new Selection(sheet, fullSpan, extended, SIMPLE);
        m.setMarked(true);
        return m;
    }
    
    /**
     * Kind SIMPLE but locked, so matches returns false for it unlike the other SIMPLE factories.
     */
    public static Selection createExtended(Ranker sheet, boolean fullSpan,
            boolean wholeRows, boolean extended) {
        Selection m = new Selection(sheet, fullSpan, wholeRows, extended,
                SIMPLE);
        m.setLocked(true);
        return m;
    }

    public static Selection createLocked(Ranker sheet, boolean fullSpan) {
        Selection m = new Selection(sheet, fullSpan, false, false, LOCKED);
        m.setLocked(true);
        return m;
    }

    public static Selection createWithTarget(Ranker sheet, AbstractPivotItem target) {
        Selection m = new Selection(sheet, false, false, TARGET);
        m.target = target;
        m.setLocked(true);
        return m;
    }

    public static Selection createWithLevel(Ranker sheet, short state, int level) {
        Selection m = new Selection(sheet, false, false, CHRONO);
        m.state = state;
        m.level = level;
        m.setLocked(true);
        return m;
    }

    public static Selection createWithState(Ranker sheet, short state) {
        Selection m = new Selection(sheet, false, false, STATEFUL);
        m.state = state;
        m.setLocked(true);
        return m;
    }

    public static Selection createAnchored(Ranker sheet, boolean fullSpan) {
        Selection m = new Selection(sheet, fullSpan, false, GRID);
        m.setLocked(true);
        return m;
    }


    /**
     * Kind NULL is unlocked, so matches accepts every cell.
     */
    public static Selection createDefault(Ranker sheet) {
        return new Selection(sheet, false, NULL);
    }

    /**
     * True when the target is satisfied or, scanning from the last item down, any item is; with no
     * target and no items it is false.
     */
    boolean matchesAny() {
        boolean matched = target != null && target.isSatisfied();
        int count = size;
        while (!matched && count-- > 0) {
            matched = items[count].isSatisfied();
        }
        return matched;
    }

    @Override
    public Copyable createCopy(EvalContext context) {
        // The final fields are passed to the constructor, so the copy keeps wholeRows.
        // Everything else is filled in by copyBase.
        return new Selection((Ranker) sheet.copyFor(context), fullSpan, 
              wholeRows, extended, kind);
    }

    /**
     * The sealed branch writes into the source's backup objects in place, while otherwise each
     * item is cloned; the target is copied only after super.copyBase has run.
     */
    @Override
    public void copyBase(CellSink source, EvalContext context) {
        Selection m = (Selection) source;
        bounds.assign(m.bounds);
        level = m.level;
        state = m.state;
        marked = m.marked;
        locked = m.locked;
        selectedOnly = m.selectedOnly;
        anchored = m.anchored;
        reversed = m.reversed;
        extended = m.extended;
        dirty = m.dirty;
        size = m.size;
        // Same capacity as the source, so later appends grow at the same points.
        items = new SelectionItem[m.items.length];
        depth = m.depth;
        for (int i = 0; i < size; i++) {
            if (context.isSealed()) {
                items[i] = m.backup[i];
                items[i].copy(m.items[i], context);
            } else {
                items[i] = (SelectionItem) m.items[i].clone(context);
                // In a frozen context the source's item objects are recorded as this copy's backup
                // for reuse by a later sealed copy.
                if (context.isFrozen()) {
                    backup = new SelectionItem[size];
                    System.arraycopy(m.items, 0, backup, 0, size);
                }
            }
        }
        attachment = m.attachment != null ? (Attachment) m.attachment
              .clone(context) : null;
        super.copyBase(source, context);
        target = m.target != null ? (Checkable) m.target.copyFor(context): null;
    }

    /**
     * Always false, whatever the argument.
     */
    public boolean isCompatible(Selection other) {
        return false;
    }

    /**
     * Row or col of -1 means that axis is not given; the result is false when locked, for every
     * kind except SIMPLE, LOCKED and NULL, or when any item fails.
     */
    boolean matches(SheetRecord record, int row, int col) {
        if (isLocked()) {
            return false;
        }
        switch (getKind()) {
        case SIMPLE:
        case LOCKED:
            for (int k = 0; k < size(); k++) {
                if (!getItem(k).matches(record, row, col)) {
                    return false;
                }
            }
            // Without the extended flag or a target, all items passing is enough.
            if (!isExtended() || target == null) {
                return true;
            }
            // check for extended defaults
            int index = row;
            Axis holder;
            // Prefers the row axis when row is given and that axis is active, and falls back to
            // the column axis on the same terms.
            if (row == -1 || !(holder = record.getRowAxis()).isActive()) {
                index = col;
                if (col == -1 || !(holder = record.getColumnAxis()).isActive()) {
                    // With neither axis usable, a record holding exactly one cell must belong to
                    // this target; any other cell count passes.
                    return record.getCellList().size() == 1 ? target == record
                          .getCellList().get(0).getOwner().getTarget()
                          : true;
                }
            }
            // Compares the owner target of the cell at the axis position of the chosen entry with
            // this selection's target, by identity.
            AxisEntry cell = holder.getEntry(index);
            return target == ((CellNode) cell.getCell(holder.getPosition())).getOwner()
                  .getTarget();
        case NULL:
            return true;
        default:
            return false;
        }
    }

    /**
     * Starts from the stored target only for kind TARGET, then folds in the target of every plain
     * item and every resolved composite item; unresolved composites are skipped.
     */
    public Checkable resolveTarget() {
        // checks for validity of reference, if any
                
        Checkable result = null;
        switch (kind) {
        case TARGET:
            result = target;
            break;
        }

        for (int i = 0; i < size(); i++) {
            SelectionItem item = getItem(i);
            if (!item.isComposite() || ((CompositeItem)item).isResolved()) {
                if (result == null) {
                    result = item.getTarget();
                } else if (result != item.getTarget()) {
                    // Two differing targets throw; for example, items targeting A and A give A,
                    // but A and B throw.
                    throw new AssertionError("not multiple selections");
                }
            }
        }
        return result;
    }


    public Ranker getSheet() {
        return sheet;
    }

    public Checkable getTarget() {
        return target;
    }

    public short getState() {
        return state;
    }

    public int getLevel() {
        return level;
    }

    public short getKind() {
        return kind;
    }
    
    boolean isSimple() {
        return kind == SIMPLE || kind == LOCKED;
    }

    public boolean isExtended() {
        return extended;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isMarked() {
        return marked;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public boolean isAnchored() {
        return anchored;
    }
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setTarget(Checkable target) {
        this.target = target;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
    
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    
    public void setAnchored(boolean anchored) {
        this.anchored = anchored;
    }
    
    /**
     * An empty selection only flips back while reversed is set; otherwise an empty selection stays
     * as it is.
     */
    void toggleAnchored() {
        if (size()==0 && !reversed) {
            return;
        }
        anchored = !anchored;
    }
    
    /**
     * Same rule as toggleAnchored with the two flags swapped: an empty selection flips only while
     * anchored is set.
     */
    void toggleReversed() {
        if (size()==0 && !anchored) {
            return;
        }
        reversed = !reversed;
    }
    
    /**
     * Scans from the last item down and compares targets by identity, so with duplicate targets
     * the highest index wins; returns null if none match.
     */
    SelectionItem findByTarget(Checkable target) {
        int i = size();
        while (i-- > 0) {
            SelectionItem item = getItem(i);
            if (item.getTarget() == target) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Kind CHRONO always counts as the whole sheet; any other kind does only if some item does.
     */
    public boolean isWholeSheet() {
        if (kind == CHRONO) {
            return true;
        }
        int i = size();
        while (i-- > 0) {
            if (getItem(i).isWholeSheet()) {
                return true;
            }
        }
        return false;
    }

    boolean isWholeRows() {
        return wholeRows;
    }

    public boolean isFullSpan() {
        return fullSpan;
    }

    public void reset() {
        bounds.transpose();
    }

    public int getBoundLeft() {
        return bounds.getLeft();
    }

    public int getBoundRight() {
        return bounds.getRight();
    }

    public int getBoundTop() {
        return bounds.getTop();
    }

    public int getBoundBottom() {
        return bounds.getBottom();
    }

    public void setBoundLeft(int left) {
        bounds.storeLeft(left);
    }

    public void setBoundRight(int right) {
        bounds.storeRight(right);
    }

    public void setBoundTop(int top) {
        bounds.storeTop(top);
    }

    public void setBoundBottom(int bottom) {
        bounds.storeBottom(bottom);
    }

    public SelectionItem getItem(int index) {
        return items[index];
    }

    public int size() {
        return size;
    }

    /**
     * Writing at index size appends and adds one to size, doubling the array when the new size
     * passes its length: with size 2 and length 2, addItem grows to 4 and stores at slot 2.
     * Writing below size replaces in place.
     */
    public void setItem(int index, SelectionItem item) {
        if (index >= size && ++size > items.length) {
            grow();
        }
        items[index] = item;
    }

    public void addItem(SelectionItem item) {
        setItem(size, item);
    }

    /**
     * Doubles capacity and keeps the existing entries; the capacity never falls below 2, so
     * doubling always adds room.
     */
    protected void grow() {
        SelectionItem[] grown = new SelectionItem[items.length * 2];
        System.arraycopy(items, 0, grown, 0, items.length);
        items = grown;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    /** Attaches a formula link; a later link replaces an earlier one. */
    public void add(Attachment link) {
        setAttachment(link);
    }

    /** The format record the selection applies; it is the selection's attachment. */
    public void setFormat(FormatRecord format) {
        setAttachment(format);
    }

    /** Narrows the selection to the items the filter marks. */
    public void setFilter(PivotFilter filter) {
        this.filter = filter;
    }

    public PivotFilter getFilter() {
        return filter;
    }

    /** The attached format record, or null. */
    public Attachment getFormat() {
        return attachment;
    }

    /**
     * The pivot area type written to the file: the kind for kinds 1 to 6 (5 one field's
     * button), 1 (normal) for level and state selections.
     */
    public short getType() {
        return kind <= ALTERNATE ? kind : SIMPLE;
    }

    /** The fields of the table the selection belongs to, in order. */
    public java.util.List<Object> getItemList() {
        // Empty unless the sheet is a SheetRecord, in which case fields are listed from index 0 up
        // to getFieldCount.
        java.util.List<Object> list = new java.util.ArrayList<Object>();
        if (sheet instanceof SheetRecord) {
            SheetRecord record = (SheetRecord) sheet;
            for (int i = 0; i < record.getFieldCount(); i++) {
                list.add(record.getField(i));
            }
        }
        return list;
    }

    /** True when the selection is limited to its bounds. */
    public boolean isPartial() {
        // The right and bottom bounds are not consulted here.
        return bounds.getLeft() >= 0 && bounds.getTop() >= 0;
    }

    /** A marked selection covers the labels only; an extended unmarked one the data only. */
    public boolean isLabelOnly() {
        return marked;
    }

    public boolean isDataOnly() {
        return extended && !marked;
    }

    /** State bit 2 selects the row grand totals, bit 1 the column grand totals. */
    public boolean isRowGrandTotal() {
        // For example, state 3 reports both grand totals, and state 2 only the row one; any kind
        // other than STATEFUL reports neither.
        return kind == STATEFUL && (state & 2) != 0;
    }

    public boolean isColumnGrandTotal() {
        return kind == STATEFUL && (state & 1) != 0;
    }

    /** True when the target is a field of the cache rather than an item of the table. */
    public boolean isCacheBased() {
        return target instanceof Cell;
    }

    public boolean isFiltered() {
        return filter != null;
    }

    public int getEntryCount() {
        return size;
    }

    public SelectionItem getEntry(int index) {
        return getItem(index);
    }

    /**
     * Row accessors read the left and right bounds and column accessors the top and bottom ones,
     * matching getBoundLeft and the others.
     */
    public int getFirstRow() {
        return bounds.getLeft();
    }

    public int getLastRow() {
        return bounds.getRight();
    }

    public int getFirstColumn() {
        return bounds.getTop();
    }

    public int getLastColumn() {
        return bounds.getBottom();
    }

    private PivotFilter filter;

    Attachment getAttachment() {
        return attachment;
    }
    
    // resolves the target from the stored index and refreshes the items
    protected void refresh() {
        // Only extended selections change; the sheet must then be a Worksheet, or the cast throws.
        if (isExtended()) {
            target = index <= 0 ? null : ((Worksheet) sheet).getCell(index);
            int count = size;
            while (count-- > 0) {
                items[count].refresh();
            }
        }
    }

    /**
     * Sheet and target are compared by identity and bounds through compare; wholeRows, state,
     * level, attachment and filter are not part of the test.
     */
    protected boolean sameAs(Selection other) {
        if (sheet != other.sheet) return false;
        if (fullSpan != other.fullSpan)
            return false;
        if (kind != other.kind)
            return false;
        if (bounds.compare(other.bounds, (EvalContext) null) != 0) return false;
        if (target != other.target)
            return false;
        if (marked != other.marked)
            return false;
        if (locked != other.locked)
            return false;
        if (anchored != other.anchored)
            return false;
        if (reversed != other.reversed)
            return false;
        if (extended != other.extended)
            return false;
        if (dirty != other.dirty)
            return false;
        if (depth != other.depth)
            return false;
        if (size != other.size)
            return false;
        int i;
        // Order-insensitive: each item here must be sameAs some item at any position in the other
        // list, and the loop stops at the first one with no partner.
        for (i = 0; i < size; i++) {
            int i1;
            for (i1 = 0; i1 < size
                  && !items[i].sameAs(other.items[i1]); i1++)
                ;
            if (i1 == size)
                break;
        }
        return i == size;
    }
    
    /**
     * True when every item matches the axis binding at position i, checked in order and stopping
     * at the first failure; an empty selection matches.
     */
    protected boolean matchesAll(Axis holder, AxisEntry.Binding binding, int i) {
        int i1;
        for (i1 = 0; i1 < size
              && items[i1].matches(holder, binding, i); i1++)
            ;
        return i1 == size;
    }

    void setDepth(int setDepth) {
        this.depth = setDepth;
    }

    
}
