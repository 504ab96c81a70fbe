/*
 * RecordBase is a group of drawing objects: an ordered child list plus one bounds rectangle for
 * all of them. addChild with a DrawAction inserts a child, applies the action to it and grows the
 * bounds, while applyRedraw breaks the group up by reverting each child and moving it into the
 * root where the group sits. The dirty and refresh flag methods run on the group first and then on
 * every child. Adding or removing a child recalculates the workbook.
 */
package com.mirafen.core2;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.core.CellErrorTypes;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.NodeArray;
import com.mirafen.core.RecordMarker;
import com.mirafen.core.CellSink;
import com.mirafen.model.Visitor;
import com.mirafen.patterns.PatternStyle;

/*
 * A model that holds an ordered list of child models
 * together with their combined bounds.
 */
public
class RecordBase extends CellModel
{
    /**
     * Every access casts the entries to CellModel.
     */
    public NodeArray children = new NodeArray(CellModel.class);
    /**
     * Only addChild with a DrawAction and setBounds change this. removeAt and moveToFront leave it
     * as it was.
     */
    private Rect bounds = new Rect();

    protected RecordBase(RecordBase v, EvalContext c)
    {
        super(v, c);
    }

    RecordBase(Book book)
    {
        // Cell type 4 is the kind ObjectUtil.shapeTypeOf maps to GROUP.
        super(book, book.getIdRegistry().nextId(), book.getRoot(),
                  (short) 4, false);

        resetValue();
    }

    public RecordBase(Book book, ShapeContent note)
    {
        super(book, note, (short) 4);

        resetValue();
    }

    RecordBase(Book book, RecordBase parent)
    {
        super(book, book.getIdRegistry().nextId(), parent, (short) 4, false);

        resetValue();
    }

    RecordBase(Book book, int id, RecordBase parent, RecordMarker m)
        throws Exception
    {
        super(book, id, parent, (short) 4, false);

        resetValue();

    }

    @Override
    protected Copyable createCopy(EvalContext c)
    {
        return new RecordBase(this, c);
    }

    @Override
    protected void copyBase(CellSink v, EvalContext c)
    {
        super.copyBase(v, c);

        RecordBase b = (RecordBase) v;
        // For the root under a sealed context, the source's parent-dirty marks are set and the
        // flags refreshed before the children are copied. The dirty flag is synced over the whole
        // copy afterwards.
        if(isRoot() && c.isSealed()) {
            b.markParentDirty();
            refreshFlag();
        }

        children.copy(b.children, c);
        bounds.copy(b.bounds, c);

        if(isRoot() && c.isSealed()) {
            syncDirtyFlag();
        }
    }

    @Override
    void markParentDirty() {

        super.markParentDirty();

        // Each child is marked after the group itself, from the last child to the first.
        for (int i = children.size(); i-- > 0;) {
            CellModel k = (CellModel) children.get(i);
            k.markParentDirty();
        }
    }

    @Override
    void syncDirtyFlag() {

        super.syncDirtyFlag();

        for (int i = children.size(); i-- > 0;) {
            CellModel k = (CellModel) children.get(i);
            k.syncDirtyFlag();
        }
    }

    @Override
    void refreshFlag() {

        super.refreshFlag();

        for (int i = children.size(); i-- > 0;) {
            CellModel k = (CellModel) children.get(i);
            k.refreshFlag();
        }
    }

    public void addChild(CellModel child) {
        addChild(child, childCount());
    }

    public void addChild(CellModel child, int index) {
        // The parent is set before insertion, so the add and insert events already see the child
        // inside this group.
        child.setParent(this);
        addChild(child, index, true);
        workbook.recalculate();
    }

    public void addChild(CellModel cr, DrawAction ra)
        throws CellErrorTypes
    {
        // This has to be read before the add, because afterwards the count is at least 1.
        boolean calc = childCount() == 0;

        addChild(cr);

        ShapeContent v = cr.getContent();

        workbook.getEvents().notifyPending(cr);


        // The action runs after the pending event and before the child's bounds are read, so the
        // bounds take in the changed placement.
        ra.apply(cr);

        // The first child's bounds replace the empty rectangle instead of being merged with it.
        // Later children widen the rectangle after the refresh.
        if(calc) {
            setContent(v);

            bounds.copyFrom(cr.getBounds());

            refreshNow();
        }
        else {
            getContentRef().set(v);

            refreshNow();

            bounds.unionWith(cr.getBounds());
        }
    }

    void addChild(CellModel child, boolean b) {
        addChild(child, childCount(), b);
    }

    void addChild(CellModel child, int index, boolean b) {

        // Passing false for b skips only the added event. The inserted event is always sent.
        child.needsRefresh = false;

        if(b) workbook.getEvents().notifyAdded(child);

        children.insert(child, index);

        workbook.getEvents().notifyInserted(child);
    }

    public void removeAt(int i) {

        CellModel k = getChild(i);

        // Later children move down one slot. Example: [A,B,C,D] with removeAt(1) gives [A,C,D].
        children.removeRange(i, 1);

        updateListeners();

        // The child is released only after it has left the list and the listeners have been
        // updated.
        k.release();

        workbook.recalculate();
    }

    public void remove(CellModel child) throws CellErrorTypes, FormatException {

        workbook.getEvents().notifyRemoving(child);

        removeAt(indexOf(child));
    }

    public Rect getChildBounds() {
        return bounds;
    }

    public CellModel getChild(int i) {
        return (CellModel) children.get(i);
    }

    public CellModel childAt(int i) {
        return (CellModel) children.get(i);
    }

    public int childCount() {
        return children.size();
    }

    public int indexOfChild(CellModel child) {
        for (int i = childCount(); i-- > 0;) {
            if (child == children.get(i)) return i;
        }
        return -1;
    }

    public int indexOf(CellModel child) throws FormatException {

        int i = childCount();
        // The loop has an empty body and stops at the match or at -1. Unlike indexOfChild, a
        // missing child throws FormatException.
        for (; i-- > 0 && child != children.get(i););

        if (i < 0) throw new FormatException();

        return i;
    }

    @Override
    public boolean isUnlocked() {

        // A group counts as unlocked only when every child and the group itself are.
        for (int i = childCount(); i-- > 0;) {
            if(!getChild(i).isUnlocked()) return false;
        }

        return super.isUnlocked();
    }

    public void moveToFront(int i) {

        CellModel k = getChild(i);

        // The child taken from index i ends up at index 0.
        children.shift(0, 1, i);
        children.set(0, k);

        updateListeners();

        k.release();

        workbook.recalculate();
    }

    public void moveToFront(CellModel child) throws CellErrorTypes, FormatException {
        workbook.getEvents().notifyRemoving(child);
        moveToFront(indexOf(child));
    }

    @Override
    public void accept(Visitor w) {

        // Children are visited from last to first, and the group itself is visited after them.
        for (int i = childCount(); i-- > 0;) {
            getChild(i).accept(w);
        }

        super.accept(w);
    }

    @Override
    public void applyRedraw(DrawAction ra) throws CellErrorTypes, CellException {

        workbook.getEvents().notifyRemoving(this);


        // The group's format is mapped once, then given to each moved child and finally to the
        // group.
        short map = (short) getNumberFormat();
        map = workbook.mapStyle(map);

        // k rises with each insert, so the children keep their order in the root starting at the
        // group's own slot.
        int k = workbook.getRoot().indexOfChild(this);

        // move every child up into the root, right where this model sits
        while (childCount() > 0) {

            // Index 0 is taken every time because removeRange below shortens the list, and the
            // loop ends when the list is empty.
            CellModel cr = getChild(0);

            if (cr != null) {

                ra.revert(cr);

                workbook.getRoot().children.insert(cr, k++);

                children.removeRange(0, 1);

                workbook.getEvents().notifyRemoved(cr);

                // When the group is marked merged, each child's own merged flag is flipped.
                if (isMergedTop()) cr.setMergedTop(!cr.isMergedTop());

                if (isMergedBottom()) cr.setMergedBottom(!cr.isMergedBottom());

                // A positive value on the group is added to each child's value.
                if (getDoubleValue() > 0)
                    cr.setDoubleValue(cr.getDoubleValue() + getDoubleValue());

                cr.setParent(getParent());

                int i2 = (int) map;

                cr.setNumberFormat(i2);
            }
        }

        setNumberFormat((int)map);

        addToBook();
        updateListeners();
    }

    @Override
    public void flushNote() {
        for (int i = 0; i < childCount(); i++) {
            getChild(i).flushNote();
        }
    }

    public void setBounds(Rect bounds) {
        this.bounds.copyFrom(bounds);
    }

    @Override
    public String getDefaultText(int kind) {
        // The kind is inserted as text into the pattern that the string pool formats.
        return PatternStyle.getInstance(getStringPool()).formatWith(1073741877, Integer.toString(kind));
    }
}
