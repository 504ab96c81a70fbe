/*
 * Holds the list of Worksheet items for one workbook and runs events over its listeners.
 * Validation events ask listeners whether a rename, undo or redo may go ahead; a listener vetoes
 * by throwing from validate, and the check methods turn that into false. Change events hand
 * listeners an event kind through a shared field on the change dispatcher. refresh gathers every
 * record of every sheet in the workbook and refreshes each one. addSheet sorts a record's rows
 * when the record asks for it, then publishes the record to an observable value.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.ElementList;
import com.mirafen.core.EvalContext;
import com.mirafen.core.EventDispatcher;
import com.mirafen.core.EventNotifier;
import com.mirafen.core.FormulaException;
import com.mirafen.core.NodeArray;
import com.mirafen.core.ObservableValue;
import com.mirafen.core.Owner;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.Workbook;

import java.util.EventListener;
import java.util.EventObject;

public class ShapeList extends ReferenceObject implements Observers.ListObserver
{
    private static class NameCheckEvent extends ValidationEvent
    {
        final String firstName;

        final String secondName;

        @Override
        protected void validate(ValidationListener listener)
            throws FormulaException
        {
            // A listener refuses the rename by returning false, which is turned into a thrown
            // PivotCacheErrors.
            if (!listener.confirmChange(firstName, secondName))
            {
                throw new PivotCacheErrors();
            }
        }

        NameCheckEvent(ShapeList dataManager, String firstName,
            String secondName)
        {
            super(dataManager);
            this.firstName = firstName;
            this.secondName = secondName;
        }
    }

    protected class DefaultContext implements PivotFieldVisitor
    {
    }

    protected abstract static class NotifyEvent
        extends EventObject
    {
        protected abstract void notifyListener(CellEventListener listener);

        NotifyEvent(PivotFieldVisitor source)
        {
            super(source);
        }
    }

    private abstract static class ValidationEvent
        extends EventObject
    {
        /**
         * Base events veto nothing; subclasses override this method to throw.
         */
        protected void validate(ValidationListener listener)
            throws FormulaException
        {
            // Do nothing.
        }

        protected ValidationEvent(ShapeList dataManager)
        {
            super(dataManager);
        }
    }

    private static class ValidationDispatcher
        extends EventNotifier
    {
        /**
         * Every event on this dispatcher must be a ValidationEvent and every listener a
         * ValidationListener, or the casts fail.
         */
        @Override
        protected void notifyListener(EventListener listener,
            EventObject object)
            throws FormulaException
        {
            ((ValidationEvent)object).validate((ValidationListener)listener);
        }
    }

    public static class ChangeDispatcher
        extends EventDispatcher
    {
        /**
         * Event kind for the dispatch in progress: dispatch sets it first, and notifyEvent reads
         * it while listeners are notified.
         */
        private CellEventListener.EventKind listener;

        @Override
        protected void notifyListener(EventListener listener, EventObject object)
        {
            ((NotifyEvent)object).notifyListener((CellEventListener)listener);
        }

        private void dispatch(EventObject object,
            CellEventListener.EventKind eventKind)
            throws CellException
        {
            // Must be stored before dispatching so that notifyEvent hands listeners this kind
            // rather than the previous one.
            listener = eventKind;
            dispatch(object);
        }
    }

    // The shapes in the list.
    private final ElementList shapes;

    // The workbook to which these shapes belong.
    private final Workbook book;

    // Scratch list of sheet records, refilled by refresh().
    private final NodeArray sheetList;

    /**
     * Built in a field initializer, so getContext runs before the context field's own declaration.
     * This works because that field has no initializer that would overwrite the lazily created
     * value.
     */
    private final ObservableValue sheetObserver =
        new ObservableValue(getContext());

    /**
     * Event for checking if undo can proceed.
     */
    private final ValidationEvent undoCheck =
        new ValidationEvent(this)
        {
            @Override
            protected void validate(ValidationListener listener)
                throws FormulaException
            {
                // Undo is vetoed as soon as a listener reports that it cannot undo.
                if (!listener.canUndo())
                {
                    throw new PivotCacheErrors();
                }
            }
        };

    /**
     * Event for checking if redo can proceed.
     */
    private final ValidationEvent redoCheck =
        new ValidationEvent(this)
        {
            @Override
            protected void validate(ValidationListener listener)
                throws FormulaException
            {
                // Redo is vetoed by any read-only listener.
                if (listener.isReadOnly())
                {
                    throw new PivotCacheErrors();
                }
            }
        };

    private final NotifyEvent notifyEvent = new NotifyEvent(getContext())
    {
        @Override
        protected void notifyListener(CellEventListener listener)
        {
            // Passes the kind stored by ChangeDispatcher.dispatch, not a kind carried in the
            // event.
            listener.onSelected(changeDispatcher.listener);
        }
    };

    private final ValidationDispatcher validationDispatcher =
        new ValidationDispatcher();

    private final ChangeDispatcher changeDispatcher = new ChangeDispatcher();

    private transient DefaultContext context;

    public ShapeList(Workbook book)
    {
        this.book = book;
        shapes = new ElementList(Worksheet.class);
        sheetList = new NodeArray(SheetRecord.class);
    }

    @Override
    public Copyable createCopy(EvalContext copyinfo)
    {
        CopyContext copyContext = (CopyContext)copyinfo;
        // A copy of the whole workbook, or into another workbook, binds to the target book;
        // otherwise the copy shares this list's book.
        Workbook sharedBook = copyContext.isWorkbookCopy() ||
                              copyContext.isCrossWorkbook() ?
                              copyContext.getTargetBook() : getBook();

        return new ShapeList(sharedBook);
    }

    @Override
    public void copyBase(CellSink source, EvalContext copyinfo)
    {
        ShapeList other = (ShapeList)source;

        shapes.copy(other.shapes, copyinfo);

        super.copyBase(source, copyinfo);
    }

    @Override
    public void clear()
    {
        super.clear();
        shapes.clear();
    }

    @Override
    protected void disposeBase()
    {
        super.clear();
        shapes.dispose();
    }

    /**
     * Releases the cells of all shapes.
     */
    protected void refreshAll()
    {
        for (int i = 0; i < size(); ++i)
        {
            Worksheet shape = getShape(i);
            shape.releaseCells();
        }
    }

    /**
     * Fetches the workbook associated with the receiver.
     *
     * @return The workbook associated with the receiver.
     */
    protected Workbook getBook()
    {
        return book;
    }

    /**
     * Fetchs the number of shapes in the list.
     *
     * @return The number of shapes in the list.
     */
    public int size()
    {
        return shapes.size();
    }

    /**
     * Fetches the <code>pos</code>th shape in the list.
     *
     * @param pos The index of the shape to fetch.
     *
     * @return The shape fetched.
     */
    public Worksheet getShape(int pos)
    {
        return (Worksheet)shapes.get(pos);
    }

    /**
     * Adds the <code>shape</code> to the end of the list.
     *
     * @param shape The shape to add.
     */
    public void add(Worksheet shape)
    {
        // The slot is the shape's index at the time it is added; remove does not update the slots
        // of later shapes.
        shape.setSlot(shapes.size());
        shapes.add((Object)shape);
    }

    /**
     * Adds a new shape to the end of the list and returns that new Worksheet.
     *
     * @return The newly created shape.
     */
    public Worksheet addNew()
    {
        Worksheet shape = new Worksheet(book);
        add(shape);
        removeAll();
        return shape;
    }

    public void remove(Worksheet shape)
    {
        shapes.removeAt(shapes.indexOf(shape));
    }

    @Override
    protected void assignWith(Owner owner, EvalContext copyinfo, boolean forced)
    {
        // A null owner assigns the list against null; otherwise it is assigned against the other
        // list's shapes.
        CopyUtil.assign((Owner)shapes, owner != null ?
            (Owner)((ShapeList)owner).shapes : (Owner)null, copyinfo);
    }

    /**
     * Applies the style flags to every shape in the list.
     */
    public void applyStyle(boolean anUseBorder, boolean anUseFont,
        boolean anUseAlignment, boolean anUsePattern, short anStyle)
        throws InterruptedException
    {
        int n = shapes.size();

        // Walks from the end and skips null entries.
        while (--n >= 0)
        {
            Worksheet shape = (Worksheet)shapes.get(n);

            if (shape != null)
            {
                shape.flushRanges(anUseBorder, anUseFont,
                    anUseAlignment, anUsePattern, anStyle);
            }
        }
    }

    public void removeAll()
    {
        shapes.resetAll();
    }

    public void removeFirst()
    {
        shapes.resetBefore(0);
    }

    public void releaseAll()
    {
        int pos = shapes.size();

        while (--pos >= 0)
        {
            Worksheet shape = (Worksheet)shapes.get(pos);

            // Only releasable shapes lose their content; removeMarkedFrom(0) then runs over the
            // whole list.
            if ((shape != null) && shape.isReleasable())
            {
                shape.clearContent();
            }
        }

        shapes.removeMarkedFrom(0);
    }

    protected void fullReset()
    {
        // Order of steps: removeFirst, detach any listeners, release content, then removeAll.
        removeFirst();

        for (int i = shapes.size(); --i >= 0; )
        {
            Worksheet shape = (Worksheet)shapes.get(i);

            if ((shape != null) && shape.hasListeners())
            {
                shape.detachListeners();
            }
        }

        releaseAll();
        removeAll();
    }

    public void applyToAll(NodeArray result)
    {
        // Visits sheets from last to first and each sheet's records from first to last. Results
        // are appended to the given array, which is not cleared.
        int i = book.getSheetCount();

        while (--i >= 0)
        {
            com.mirafen.sheet.Cell sheet = book.getSheet(i);
            for (int r = 0; r < sheet.getRecordCount(); r++)
            {
                result.add(sheet.getRecord(r));
            }
        }
    }

    @Override
    public void refresh() throws CellException
    {
        // Clearing first keeps records from an earlier call from being listed again.
        sheetList.clear();
        applyToAll(sheetList);

        int i = sheetList.size();

        // Walks the collected list backwards, so sheets are refreshed first to last and each
        // sheet's records last to first. For example, records a0, a1 on sheet 0 and b0, b1 on
        // sheet 1 are collected as b0, b1, a0, a1 and refreshed as a1, a0, b1, b0.
        while (i-- > 0)
        {
            SheetRecord sheet = (SheetRecord)sheetList.get(i);
            sheet.refresh();
        }
    }

    protected boolean validateName(String firstName, String secondName)
    {
        NameCheckEvent event = new NameCheckEvent(this, firstName, secondName);

        try
        {
            // Any FormulaException thrown by a listener means the name is refused.
            validationDispatcher.fireEvent(event);

            return true;
        }
        catch (FormulaException ex)
        {
            return false;
        }
    }

    protected boolean canUndo()
    {
        try
        {
            validationDispatcher.fireEvent(undoCheck);

            return true;
        }
        catch (FormulaException ex)
        {
            return false;
        }
    }

    protected boolean canRedo()
    {
        try
        {
            validationDispatcher.fireEvent(redoCheck);

            return true;
        }
        catch (FormulaException ex)
        {
            return false;
        }
    }

    public boolean checkName(String firstName, String secondName)
    {
        return validateName(firstName, secondName);
    }

    public boolean isUndoAvailable()
    {
        return canUndo();
    }

    public boolean isRedoAvailable()
    {
        return canRedo();
    }

    public void addListener(CellEventListener.EventKind eventKind)
    {
        try
        {
            // Failures from listeners are swallowed, and the call gives no sign of them.
            changeDispatcher.dispatch(notifyEvent, eventKind);
        }
        catch (CellException ex)
        {
        }
    }

    public void addSheet(SheetRecord sheet)
    {
        try
        {
            // Rows are sorted before the record is published, so observers of sheetObserver
            // receive it after reorderRows has run.
            if (sheet.isSortRequired())
            {
                reorderRows(sheet);
            }

            sheetObserver.setValue((Object)sheet);
        }
        catch (CellException ex)
        {
        }
    }

    protected void reorderRows(SheetRecord sheetRecord)
    {
        // Data rows run from the record's first data row to the bottom of the source range, and
        // columns from its left edge to its right edge.
        RangeBase dataRange = sheetRecord.getSource().getRange();
        int firstPivotRow = sheetRecord.getFirstDataRow();
        int lastPivotRow = dataRange.getBottom();
        int firstPivotCol = dataRange.getLeft();
        int lastPivotCol = dataRange.getRight();

        Cell cell = sheetRecord.getCells();
        Workbook book = getBook();

        // Edits are grouped between beginEdit and endEdit; the finally block ends the edit even
        // when a CellException makes the method return early.
        book.beginEdit();

        try
        {
            book.setSilent(true);

            // The sort range starts one row above the first data row, so it includes that row.
            cell.prepareSort(firstPivotCol, firstPivotRow - 1,
                lastPivotCol, lastPivotRow, false);

            cell.sort(firstPivotCol, firstPivotRow - 1,
                lastPivotCol, lastPivotRow, false);

            // Find the ordering.
            int[] order = new int[lastPivotRow - (firstPivotRow - 1)];
            // order has one entry per data row, from the first data row through the bottom row,
            // and each entry is that row's sorted index.
            int row = sheetRecord.getFirstDataRow();

            for (int i = row; i <= lastPivotRow; ++i)
            {
                order[i - row] = cell.getSortedIndex(i);
            }

            sheetRecord.setRowOrder(order);

            // Move the rows according to the order.
            int start = row;

            for (int i = row; i <= lastPivotRow; ++i)
            {
                // Moves each run of consecutive rows that share one sorted index as a single
                // block. The i == lastPivotRow test comes first, so order[i + 1 - row] is never
                // read past the end. For example, with rows 10 to 12 and order 3, 3, 5, rows 10 to
                // 11 move to 3 and row 12 moves to 5.
                if ((i == lastPivotRow) || (order[i - row] != order[i + 1 - row]))
                {
                    if (start == i)
                    {
                        cell.moveRows(i, i, order[i - row], false);
                    }
                    else
                    {
                        cell.moveRows(start, i, order[start - row], false);
                    }

                    start = i + 1;
                }
            }
        }
        catch (CellException ex)
        {
            return;
        }
        finally
        {
            book.endEdit();
        }
    }

    public PivotFieldVisitor getContext()
    {
        // Created on first use and then reused, so every event built from getContext shares one
        // source object.
        if (context == null)
        {
            context = new DefaultContext();
        }

        return context;
    }

    public Worksheet getShapeAt(int index)
    {
        return getShape(index);
    }

    public void disposeShape(Worksheet shape)
    {
        // Destroys the shape but leaves it in the list.
        shape.destroy();
    }
}
