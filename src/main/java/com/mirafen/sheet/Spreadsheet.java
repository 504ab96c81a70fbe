/*
 * Ties a group of cell ranges and cells to formula entry: text given to evaluate is applied to
 * every cell using the first range's corner, and the result flags from all cells are ORed
 * together. refreshEvaluators chooses which evaluator handles an entry, based on the active
 * expression and the states of the registered expressions. That choice is cached in current and
 * rebuilt after any change, because afterChange sets needsRefresh. A suspend depth counter batches
 * work: while it is above zero, afterChange and prepare do nothing, and endBatch runs afterChange
 * once when the outermost batch ends. An active expression that is marked deferred is committed by
 * prepare the next time state is read outside a suspension.
 */
package com.mirafen.sheet;

import com.mirafen.core.FormulaException;
import com.mirafen.CellException;
import com.mirafen.tool.EventDispatcher;
import com.mirafen.border.FontRuns;
import com.mirafen.border.StyledString;
import com.mirafen.core.CellContext;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.Owner;
import com.mirafen.core.RecordTypes;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

import java.util.Arrays;

/**
 * The Spreadsheet class is used to represent a group of non-contiguous
 * ranges and the formula that contains references to those ranges.
 */

public class Spreadsheet extends ChangeTrackingSheet {

    /**
     * Scratch text shared by DirectEvaluator's toFormula and evaluate(String); each call
     * overwrites what the last one left.
     */
    private final transient TextBuffer buffer = new TextBuffer();
    /**
     * EvaluatorSlot clears this before it delegates; if it is still false afterwards, the direct
     * evaluator runs as well.
     */
    private boolean changed;
    /**
     * Counts nested suspend calls; suspend and resume must be paired, because any non-zero value,
     * including a negative one, counts as suspended.
     */
    private int suspendDepth;
    private DirectEvaluator directEvaluator;
    private CheckedEvaluator checkedEvaluator;
    /**
     * Created through createLayout in each constructor and registered as the first expression;
     * copyBase copies into it, so it must exist before a copy.
     */
    private com.mirafen.n.biffwriter.PivotTable layout;
    /**
     * Used as current when one expression, or the active one, handles entries alone.
     */
    private final EvaluatorSlot singleEvaluator = new EvaluatorSlot();
    /**
     * Used as current when several expressions contribute; after running them, it also runs the
     * direct evaluator.
     */
    private final EvaluatorList groupEvaluator = new EvaluatorList();
    /**
     * Starts true, so the first getEvaluator builds the selection.
     */
    private boolean needsRefresh = true;
    /**
     * Set by markDeferred; while it is true, the next prepare outside a suspension commits the
     * active expression.
     */
    private boolean deferred = false;
    private SheetHost owner;
    /**
     * Null unless attach was given a handled dispatcher; entries are reported to it only when it
     * is present.
     */
    private EventDispatcher listener;
    /**
     * All registered expressions, in the order refreshEvaluators visits them.
     */
    private final NodeArray expressions = new NodeArray(Expression.class);
    /**
     * The evaluator chosen by refreshEvaluators: the direct one, singleEvaluator or
     * groupEvaluator.
     */
    private FormulaEvaluator current;
    /**
     * While set, this expression takes all entries through singleEvaluator, and the other
     * expressions are kept cleared.
     */
    private Expression active;

    /**
     * True when assertions are disabled for this class.
     */
    static final boolean assertionsDisabled = !Spreadsheet.class
            .desiredAssertionStatus();

    /**
     * An evaluator that checks the group is exactly one single-cell range before passing a call to
     * the currently selected evaluator.
     */
    protected class CheckedEvaluator extends BatchBase implements
            FormulaEvaluator {

        @Override
        protected Copyable createCopy(EvalContext mergeContext) {
            return ((Spreadsheet) resolve(mergeContext)).new CheckedEvaluator();
        }

        @Override
        protected void copyBase(CellSink other, EvalContext mergeContext) {
            super.copyBase(other, mergeContext);
        }

        @Override
        public String toFormula() throws CellException {
            // Unlike the evaluate methods, this does not lock the context.
            requireSingleRange();
            return getEvaluator().toFormula();
        }

        @Override
        public int evaluate(String formula) throws CellException {
            // begin and end lock the context around the call; the nested evaluate(TextBuffer)
            // locks again, so the lock calls nest in pairs.
            begin();
            try {
                return evaluate(new TextBuffer(formula));
            } finally {
                end();
            }
        }

        @Override
        public int evaluate(TextBuffer buffer) throws CellException {
            begin();
            try {
                // Throws NOT_SINGLE_CELL unless there is exactly one 1x1 range; getEvaluator then
                // rebuilds the selection if needed.
                requireSingleRange();
                return getEvaluator().evaluate(buffer);
            } finally {
                end();
            }
        }

        @Override
        public int evaluateWithParams(TextBuffer buffer, FontRuns runs)
                throws CellException {
            begin();
            try {
                requireSingleRange();
                return getEvaluator().evaluateWithParams(buffer, runs);
            } finally {
                end();
            }
        }

        protected CheckedEvaluator() {
        }
    }

    /**
     * An evaluator that applies entries straight to the spreadsheet's cells with no expression
     * involved; the slot and list evaluators finish with it.
     */
    protected class DirectEvaluator extends BatchBase implements
            FormulaEvaluator {

        @Override
        protected Copyable createCopy(EvalContext mergeContext) {
            return ((Spreadsheet) resolve(mergeContext)).new DirectEvaluator();
        }

        @Override
        protected void copyBase(CellSink other, EvalContext mergeContext) {
            super.copyBase(other, mergeContext);
        }

        @Override
        public String toFormula() {
            // Renders the first range's corner reference through cell 0, so it needs at least one
            // range and one cell.
            renderFirstRange(buffer);
            return buffer.toString();
        }

        @Override
        public int evaluate(String formula) throws CellException {
            // The shared buffer is reused, so the text it holds lasts only until the next call.
            buffer.setString(formula);
            return Spreadsheet.this.evaluate(buffer);
        }

        @Override
        public int evaluate(TextBuffer buffer) throws CellException {
            return Spreadsheet.this.evaluate(buffer);
        }

        @Override
        public int evaluateWithParams(TextBuffer buffer, FontRuns runs)
                throws CellException {
            return Spreadsheet.this.evaluateWithParams(buffer, runs);
        }

        protected DirectEvaluator() {
        }
    }

    /**
     * begin and end call the context's lockCurrent and unlockCurrent through startUpdate and
     * endUpdate.
     */
    protected abstract class BatchBase extends ReferenceObject {

        public void begin() {
            startUpdate();
        }

        public void end() {
            endUpdate();
        }
    }

    class EvaluatorList extends SheetEvaluator {
        /**
         * Starts with room for four evaluators and doubles when full; only the first count slots
         * are in use.
         */
        FormulaEvaluator[] evaluators = new FormulaEvaluator[4];
        int count;

        @Override
        public Copyable createCopy(EvalContext mergeContext) {
            return ((Spreadsheet) resolve(mergeContext)).new EvaluatorList();
        }

        @Override
        public void copyBase(CellSink other, EvalContext mergeContext) {
            EvaluatorList source = (EvaluatorList) other;
            // Grows by doubling until the source fits: a capacity of 4 with a source count of 9
            // goes to 8 and then 16.
            if (evaluators.length < source.count) {
                int newCapacity = evaluators.length * 2;
                while (newCapacity < source.count)
                    newCapacity *= 2;
                evaluators = new FormulaEvaluator[newCapacity];
            }
            for (int i = 0; i < source.count; i++) {
                FormulaEvaluator sourceEvaluator = source.evaluators[i];
                // Each evaluator is mapped into the merge target through resolve, and null slots
                // stay null.
                evaluators[i] = sourceEvaluator != null ? (FormulaEvaluator) sourceEvaluator
                        .resolve(mergeContext)
                        : null;
            }
            // Slots past count are nulled so that no evaluator from before the copy is kept.
            Arrays.fill(evaluators, source.count, evaluators.length, null);

            count = source.count;
        }

        void clearEvaluators() {
            count = 0;
            // Nulls every slot, not just the used ones, so dropped evaluators are not kept
            // reachable.
            Arrays.fill(evaluators, null);
        }

        void addEvaluator(FormulaEvaluator evaluator) {
            if (count == evaluators.length) {
                FormulaEvaluator[] newArray = new FormulaEvaluator[evaluators.length * 2];
                System.arraycopy(evaluators, 0, newArray, 0, evaluators.length);
                evaluators = newArray;
            }
            evaluators[count++] = evaluator;
        }

        @Override
        public String toFormula() throws FormulaException, CellException {
            return getDirectEvaluator().toFormula();
        }

        @Override
        public int evaluate(TextBuffer buffer) throws FormulaException,
                CellException {
            int flags = 0;
            // Each listed evaluator gets the same buffer and the direct evaluator runs last; their
            // flags are ORed, so with count 0 only the direct result is returned.
            for (int i = 0; i < count; i++) {
                flags |= evaluators[i].evaluate(buffer);
            }
            flags |= getDirectEvaluator().evaluate(buffer);
            return flags;
        }

        @Override
        public int evaluateWithParams(TextBuffer buffer, FontRuns runs)
                throws FormulaException, CellException {
            int flags = 0;

            for (int i = 0; i < count; i++) {
                flags |= evaluators[i].evaluateWithParams(buffer, runs);
            }
            flags |= getDirectEvaluator().evaluateWithParams(buffer, runs);
            return flags;
        }

        EvaluatorList() {
            super(Spreadsheet.this);
        }
    }

    class EvaluatorSlot extends SheetEvaluator {
        /**
         * Set by refreshEvaluators before the slot becomes current; it must be non-null before any
         * call is passed through the slot.
         */
        FormulaEvaluator evaluator;

        void clearEvaluator() {
            evaluator = null;
        }

        void setEvaluator(FormulaEvaluator evaluator) {
            this.evaluator = evaluator;
        }

        @Override
        public Copyable createCopy(EvalContext mergeContext) {
            return ((Spreadsheet) resolve(mergeContext)).new EvaluatorSlot();
        }

        @Override
        public void copyBase(CellSink other, EvalContext mergeContext) {
            EvaluatorSlot source = (EvaluatorSlot) other;
            evaluator = source.evaluator != null ? (FormulaEvaluator) source.evaluator
                    .resolve(mergeContext)
                    : null;
        }

        @Override
        public String toFormula() throws FormulaException, CellException {
            FormulaEvaluator evaluator;
            // changed is reset before delegating so that the check below sees only what happened
            // during this call.
            changed = false;
            evaluator = this.evaluator;
            String _toFormula = evaluator.toFormula();
            if (!changed) {
                _toFormula = getDirectEvaluator().toFormula();
            }
            return _toFormula;
        }

        @Override
        public int evaluate(TextBuffer buffer) throws FormulaException,
                CellException {
            int flags = 0;
            changed = false;
            flags |= evaluator.evaluate(buffer);
            // When changed is still false after the slot's evaluator ran, the entry is also
            // applied directly and both sets of flags are ORed.
            if (!changed) {
                flags |= getDirectEvaluator().evaluate(buffer);
            }
            return flags;
        }

        @Override
        public int evaluateWithParams(TextBuffer buffer, FontRuns runs)
                throws FormulaException, CellException {
            int flags = 0;
            changed = false;
            flags |= evaluator.evaluateWithParams(buffer, runs);
            if (!changed) {
                flags |= getDirectEvaluator().evaluateWithParams(buffer, runs);
            }
            return flags;
        }

        EvaluatorSlot() {
            super(Spreadsheet.this);
        }
    }

    /**
     * Base for evaluators tied to a spreadsheet; evaluate(String) is final and goes straight to
     * the sheet's direct evaluator, bypassing any subclass's evaluate(TextBuffer).
     */
    public static abstract class SheetEvaluator extends ReferenceObject
            implements FormulaEvaluator {
        protected Spreadsheet sheet;

        @Override
        public final int evaluate(String formula) throws CellException {
            return sheet.getDirectEvaluator().evaluate(formula);
        }

        protected SheetEvaluator(Spreadsheet sheet) {
            this.sheet = sheet;
        }
    }

    public Spreadsheet(CellContext context) {
        super(context);
        initEvaluators();
    }

    public Spreadsheet(Cell cell) {
        // Suspended while the cell is added, so afterChange does not flush; needsRefresh is still
        // true from its initializer, so the first entry builds the evaluators.
        this(cell.container.context);
        suspend();
        addCell(cell);
        resume();
    }

    protected Spreadsheet(Spreadsheet source, EvalContext mergeContext) {
        super(source, mergeContext);
        // Builds a fresh layout for copyBase to copy the source's layout into.
        initEvaluators();
    }

    @Override
    protected Copyable createCopy(EvalContext mergeContext) {
        return new Spreadsheet(this, mergeContext);
    }

    @Override
    protected void copyBase(CellSink other, EvalContext mergeContext) {
        // Suspended for the whole copy so the afterChange and prepare hooks reached through the
        // base copy neither flush nor commit a half-copied state.
        suspend();

        Spreadsheet source = (Spreadsheet) other;
        // The lazily made evaluators are created on this side only when the source has them.
        if (source.directEvaluator != null) {
            source.directEvaluator.copyInto(getDirectEvaluator(),
                    mergeContext);
        }
        if (source.checkedEvaluator != null) {
            source.checkedEvaluator.copyInto(getCheckedEvaluator(),
                    mergeContext);
        }
        layout.copy(source.layout, mergeContext);
        singleEvaluator.copy(source.singleEvaluator, mergeContext);
        groupEvaluator.copy(source.groupEvaluator, mergeContext);
        needsRefresh = source.needsRefresh;
        deferred = source.deferred;

        super.copyBase(other, mergeContext);

        // Owner, listener, current and active are mapped through the merge context, like the inner
        // evaluators.
        owner = (SheetHost) ObjectCopier.copyRef((Owner) source.owner, mergeContext);
        listener = (EventDispatcher) ObjectCopier.copyRef((Owner) source.listener,
                mergeContext);

        expressions.copyFrom(source.expressions, mergeContext);

        current = (FormulaEvaluator) ObjectCopier.copyRef(source.current,
                mergeContext);

        active = (Expression) ObjectCopier.copyRef(source.active, mergeContext);

        resume();
    }

    @Override
    protected void afterChange() {
        // While suspended nothing happens; otherwise pending work is flushed and needsRefresh is
        // set again, so the next getEvaluator rebuilds the selection.
        if (!isSuspended()) {
            flushPending();
            needsRefresh = true;
        }
    }

    /**
     * Tests whether any range of this Spreadsheet contains the specified
     * position.
     * 
     * @param refRow
     *            the row reference for the cell.
     * @param refCol
     *            the column reference for the cell.
     * 
     * @return true if a range contains the position.
     */
    public boolean hasCellAt(int refRow, int refCol) {
        // Each pass calls getCount and getItem, and both of these call prepare.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).containsPoint(refRow, refCol)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsCell(Cell cell) {
        for (int i = getCellCount(); i-- > 0;) {
            if (getCell(i) == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the lowest row number within the range of cells referred to by
     * this Spreadsheet.
     * 
     * @return the row number.
     * @see #maxRow
     * @see #minCol
     * @see #maxCol
     */
    public int minRow() {
        // With no ranges, the start value 16383 is returned unchanged.
        int min = 16383;
        for (int i = getCount(); i-- > 0;) {
            RangeBase r = getItem(i);
            if (r.getTop() < min) {
                min = r.getTop();
            }
        }
        return min;
    }

    /**
     * Retrieves the highest row number within the range of cells referred to by
     * this Spreadsheet.
     * 
     * @return the row number.
     * @see #minRow
     * @see #minCol
     * @see #maxCol
     */
    public int maxRow() {
        // With no ranges, 0 is returned.
        int max = 0;
        for (int i = getCount(); i-- > 0;) {
            RangeBase r = getItem(i);
            if (r.getBottom() > max) {
                max = r.getBottom();
            }
        }
        return max;
    }

    public void renderFirstRange(TextBuffer buffer) {
        RangeBase r = getItem(0);
        getCell(0).appendReference(r.getLeft(), r.getTop(), true, buffer);
    }

    /**
     * Retrieves the lowest column number within the range of cells referred to
     * by this Spreadsheet.
     * 
     * @return the column number.
     * @see #minRow
     * @see #maxRow
     * @see #maxCol
     */
    public int minCol() {
        // With no ranges, the start value 1048575 is returned unchanged.
        int min = 1048575;
        for (int i = getCount(); i-- > 0;) {
            RangeBase r = getItem(i);
            if (r.getLeft() < min) {
                min = r.getLeft();
            }
        }
        return min;
    }

    /**
     * Retrieves the highest column number within the range of cells referred to
     * by this Spreadsheet.
     * 
     * @return the column number.
     * @see #minRow
     * @see #maxRow
     * @see #minCol
     */
    public int maxCol() {
        int max = 0;
        for (int i = getCount(); i-- > 0;) {
            RangeBase r = getItem(i);
            if (r.getRight() > max) {
                max = r.getRight();
            }
        }
        return max;
    }

    /**
     * Evaluates the formula for all cells in this {@link Spreadsheet}.
     * 
     * @param buffer
     *            the buffer containing the formula.
     * 
     * @return a flags field indicating the changes made.
     * @see #evaluateWithParams
     * @see #setCellFlags
     * @see #setFlagsAll
     */
    public int evaluate(TextBuffer buffer) throws CellException {
        // Plain text has no font runs, so it goes through evaluateWithParams with null.
        return evaluateWithParams(buffer, null);
    }

    public int evaluateWithParams(TextBuffer buffer, FontRuns runs)
            throws CellException {
        // An undoable action labelled Entry is made only when a listener is attached.
        UndoableAction handlerList = hasListener() ? UndoableAction
                .forViewLabel(owner, "Entry") : null;
        int flags = 0;
        try {
            NumberFormatSpec settings = getContext().getSettings();
            RangeBase r = getItem(0);
            int top = r.getLeft();
            int left = r.getTop();

            // Flags are set on the one-position area at the first range's corner, in each cell,
            // before any entry is applied.
            setCellFlags(top, left, top, left, (short) 11);

            // Each run's font is swapped for its entry in cell 0's font table, and then the text
            // is wrapped with the runs as a StyledString.
            if (runs != null) {
                for (int i = 0; i < runs.getRunCount(); i++) {
                    runs.setFontAtIndex(i, getCell(0).getFontTable().lookup(
                            runs.getFont(i)));
                }
                buffer = new StyledString(buffer, runs);
            }

            for (int i = 0; i < getCellCount(); i++) {
                // Every cell gets the entry with the same owner, settings and corner, and their
                // result flags are ORed.
                flags |= getCell(i).applyEntry(getOwner(), settings,
                        top, left, buffer);
            }
        } catch (FormulaException e) {
            // On failure, the action is started instead of dispatched and the exception is
            // rethrown, so the listener is notified only when every cell succeeded.
            if (handlerList != null) {
                handlerList.start();
                handlerList = null;
            }
            // throw again
            throw e;
        } catch (com.mirafen.CellException e) {
            if (handlerList != null) {
                handlerList.start();
                handlerList = null;
            }
            // throw again
            throw e;
        }

        if (handlerList != null) {
            notifyListener(handlerList);
        }

        return flags;
    }

    /**
     * 
     * Returns the {@link com.mirafen.n.pivot.Refreshable} object of the
     * pivot table built from the single range of this spreadsheet.
     * 
     */
    public com.mirafen.n.pivot.Refreshable toPivotTable()
            throws CellException {
        // The pivot needs exactly one cell and at most one range; more of either throws.
        if (getCellCount() > 1) {
            throw new FormulaException(FormulaException.TOO_MANY_CELLS);
        }

        int cnt = getCount();

        if (cnt > 1) {
            throw new FormulaException(FormulaException.TOO_MANY_RANGES);
        }

        Cell cell = getCell(0);
        com.mirafen.n.pivot.PivotTable pivot = cell.getPivotTable();
        CellRange range = new CellRange();
        copyRangeTo(0, range);
        // An empty range is filled in by the cell and rejected if it is invalid; a given range is
        // tested against the cell's used range and rejected if they do not overlap.
        if (range.isEmpty()) {
            cell.fillRange(range, 0);
            if (cell.isInvalidRange(range)) {
                throw new FormulaException();
            }
        } else {
            CellRange rng = new CellRange();
            cell.getUsedRange(rng);
            if (!range.intersect(rng)) {
                throw new FormulaException();
            }
        }

        // Ranges taller than 16383 rows are refused.
        if (range.getHeight() > 16383) {
            throw new FormulaException();
        }

        com.mirafen.n.pivot.Refreshable refreshable = cell.getRefreshable();
        // The cell's refreshable, if there is one, is refreshed before the pivot gets the new
        // range.
        if (refreshable != null) {
            refreshable.refresh();
        }

        pivot.setRange(range);
        return pivot.getRefreshHandle();
    }

    // --------------------------------------------------
    // Cell Format Methods
    // --------------------------------------------------

    public void setCellFlags(int top, int left, int bottom, int right,
            short flags) throws CellException, RecordTypes {

        // With exactly one cell, bit 0x20 is cleared, so 0x0021 becomes 0x0001.
        if (getCellCount() == 1) {
            flags &= 0xffdf;
        }

        // Only the low twelve bits decide whether anything is applied: 0x1000 alone is ignored,
        // and so is 0x0020 on a single cell, which the mask above turns into 0.
        if ((flags & 0xfff) != 0) {

            for (int i = 0; i < getCellCount(); i++) {
                getCell(i).setFlags(top, left, bottom, right, flags);
            }
        }
    }

    public void setFlagsAll(short flags) throws CellException, RecordTypes {
        // Each range in turn goes through setCellFlags, so the single-cell mask applies here as
        // well.
        for (int i = 0; i < getCount(); i++) {
            RangeBase r = getItem(i);
            setCellFlags(r.getLeft(), r.getTop(), r.getRight(), r.getBottom(),
                    flags);
        }
    }

    /**
     * Attaches an event listener and the owner to this {@link Spreadsheet}.
     * <p/>
     * 
     * The listener is kept only if it is handled; entries are then reported
     * to it as undoable actions.
     * 
     * @see #getOwner
     */
    public final void attach(EventDispatcher listener, SheetHost owner) {
        this.listener = (listener == null || !listener.isHandled()) ? null
                : listener;
        // The owner is stored even when the listener is dropped.
        this.owner = owner;
    }

    SheetHostBase getOwner() {
        return owner;
    }

    public final boolean hasListener() {
        return listener != null;
    }

    public final void notifyListener(UndoableAction action) {
        // A null action is ignored; a non-null one needs an attached listener, which is why
        // evaluateWithParams checks hasListener first.
        if (action != null) {
            listener.dispatch(action);
        }
    }

    /**
     * 
     * Adds an expression to this spreadsheet.
     * 
     */
    public void addExpression(Expression expression) {
        expressions.add((Object) expression);
    }

    private void initEvaluators() {
        // The layout returned by createLayout must also be an Expression, because it is registered
        // as the first expression.
        addExpression((Expression) setLayout(createLayout()));
    }

    /**
     * 
     * Creates the layout object used by the {@link Spreadsheet}.
     * 
     */
    protected com.mirafen.n.biffwriter.PivotTable createLayout() {
        return new com.mirafen.n.biffwriter.PivotTable(this);
    }

    protected com.mirafen.n.biffwriter.PivotTable setLayout(
            com.mirafen.n.biffwriter.PivotTable newLayout) {
        this.layout = newLayout;
        return newLayout;
    }

    /**
     * Rebuilds the evaluators used to evaluate entries when a refresh is
     * needed.
     */
    public final void refreshEvaluators() {
        // this will also initialize list, since need refresh is initially true
        if (needsRefresh) {
            // The direct evaluator is the default, and the slot and list start empty on each
            // rebuild.
            current = getDirectEvaluator();
            getSingleEvaluator().clearEvaluator();
            getGroupEvaluator().clearEvaluators();
            // An active expression takes the slot alone, and every other expression is cleared.
            if (active != null) {
                EvaluatorSlot slot = getSingleEvaluator();
                slot.setEvaluator(active.createEvaluator());
                current = slot;
                for (int i = 0; i < expressions.size(); i++) {
                    Expression node = (Expression) expressions.getAt(i);
                    if (node != active) {
                        node.clear();
                    }
                }
            } else {
                // build evaluator list and evaluate expressions
                for (int i = 0; i < expressions.size(); i++) {
                    Expression node = (Expression) expressions.getAt(i);
                    short flags = node.getState();
                    // State 2 takes the slot only while nothing else is selected; any later
                    // non-zero state moves the selection to the list and empties the slot. With
                    // states [1, 2], both evaluators end up in the list and current is the list.
                    if (flags == 2 && current == getDirectEvaluator()) {
                        EvaluatorSlot slot = getSingleEvaluator();
                        slot.setEvaluator(node.createEvaluator());
                        current = slot;
                    } else if (flags != 0) {
                        EvaluatorList list = getGroupEvaluator();
                        list.addEvaluator(node.createEvaluator());
                        current = list;
                        getSingleEvaluator().clearEvaluator();
                    }
                    // Expressions with state 0 are cleared, and the others are refreshed after
                    // their evaluator has been taken.
                    if (flags == 0) {
                        node.clear();
                    } else {
                        node.refresh();
                    }
                }
            }
        }
        // This sits outside the if, so a call with no refresh pending just keeps the cached
        // choice.
        needsRefresh = false;
    }

    protected final FormulaEvaluator getEvaluator() {
        // Rebuilds the choice first if a change made it stale.
        refreshEvaluators();
        return current;
    }

    // ------------------------------------------------------
    // Entry Mode
    // ------------------------------------------------------

    public void markDeferred() {
        deferred = true;
    }

    /**
     * Returns the active expression, or null if there is none.
     */
    public Expression getActiveExpression() {
        return active;
    }

    public void resetActive() {
        if (active != null) {
            active.reset();
        }
    }

    public void setActiveExpression(Expression expression) {
        // Suspended so that prepare and afterChange do nothing while the expressions are switched
        // and refreshed.
        suspend();
        try {
            Expression oldActive = this.active;
            // active is cleared before the old expression is released, and setting the same
            // expression again does not release it.
            active = null;
            if (oldActive != null && oldActive != expression) {
                oldActive.release();
            }
            active = expression;
            needsRefresh = true;
            refreshEvaluators();
            // Marked deferred so that the first prepare after resume commits the new expression.
            markDeferred();
        } finally {
            resume();
        }
    }

    // ------------------------------------------------------
    // Application Methods
    // ------------------------------------------------------

    /**
     * Applies the pending changes while updates are suspended.
     */
    public void flushPending() {
        // prepare runs before the suspension, so a deferred expression is committed before
        // applyPending releases it.
        prepare();
        suspend();
        try {
            applyPending();
        } finally {
            resume();
        }
    }

    /**
     * Commits deferred changes, releases the active expression and refreshes
     * the evaluators.
     */
    void applyPending() {
        prepare();
        // The active expression is released and cleared, deferred work is dropped, and the
        // evaluators are rebuilt without it.
        Expression oldActive = active;
        active = null;
        if (oldActive != null) {
            oldActive.release();
        }
        deferred = false;
        needsRefresh = true;
        refreshEvaluators();
    }

    @Override
    protected void prepare() {
        // There is nothing to do unless a commit is pending, and nothing is committed while
        // suspended, which also stops the commit from re-entering here.
        if (!deferred || isSuspended()) {
            return;
        }

        suspend();
        try {
            active.commit();
            // deferred is cleared only after commit returns, so a commit that throws is tried
            // again on the next prepare.
            deferred = false;
        } finally {
            resume();
        }
    }

    void suspend() {
        suspendDepth++;
    }

    void resume() {
        --suspendDepth;
    }

    boolean isSuspended() {
        return suspendDepth != 0;
    }

    public void beginBatch() {
        suspend();
    }

    public void endBatch() {
        // Only the outermost endBatch runs afterChange: after two beginBatch calls, the first
        // endBatch leaves the depth at 1 and does nothing more.
        resume();
        if (!isSuspended()) {
            afterChange();
        }
    }

    // ------------------------------------------------------
    // Accessors
    // ------------------------------------------------------

    protected final EvaluatorSlot getSingleEvaluator() {
        return singleEvaluator;
    }

    protected final EvaluatorList getGroupEvaluator() {
        return groupEvaluator;
    }

    public FormulaEvaluator getDirectEvaluator() {
        // Created on first use and then reused.
        if (directEvaluator == null) {
            this.directEvaluator = new DirectEvaluator();
        }
        return directEvaluator;
    }

    public final void requireSingleRange() throws FormulaException {
        int cnt = getCount();
        if (cnt != 1) {
            throw new FormulaException(FormulaException.NOT_SINGLE_CELL);
        }

        RangeBase ptr = getItem(0);
        // A single range two columns wide fails here, just as two ranges do.
        if (ptr.getWidth() != 1 || ptr.getHeight() != 1) {
            throw new FormulaException(FormulaException.NOT_SINGLE_CELL);
        }
    }

    public FormulaEvaluator getCheckedEvaluator() {
        if (checkedEvaluator == null) {
            this.checkedEvaluator = new CheckedEvaluator();
        }
        return checkedEvaluator;
    }

    /**
     * Takes the ranges of source, placed on sheet alone (TextShape copies a selection onto the
     * active sheet).
     */
    public void copy(Spreadsheet source, Cell sheet) {
        // Everything runs in one batch, so clear, addCell and each recordArea do not flush;
        // endBatch runs afterChange once at the end.
        beginBatch();
        try {
            // The cells and ranges are replaced with the given cell and copies of the source's
            // ranges.
            clear();
            addCell(sheet);
            for (int i = 0; i < source.getCount(); i++) {
                recordArea(source.getItem(i));
            }
        } finally {
            endBatch();
        }
    }

    /** The sheets of the group, as getCells (ViewPrinter prints them in this order). */
    public Cell[] getSelectedSheets() {
        // Returns a new array on each call, as built by getCells.
        return getCells();
    }

    /** Copies of the group's ranges, in order. */
    public java.util.Iterator<CellRange> rangeIterator() {
        // The ranges are copied into new CellRange objects, so later edits to the group do not
        // show through the iterator.
        java.util.List<CellRange> ranges = new java.util.ArrayList<CellRange>();
        for (int i = 0; i < getCount(); i++) {
            CellRange r = new CellRange(0, 0, 0, 0);
            copyRangeTo(i, r);
            ranges.add(r);
        }
        return ranges.iterator();
    }
}
