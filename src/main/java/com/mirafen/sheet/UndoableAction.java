/*
 * Keeps an undoable change as two workbooks: the live sheet and a snapshot copied from it. Undo
 * and redo both swap the two by copying. The view constructor also records the selection ranges
 * that limit each copy, and saves the view state. The workbook-only constructor leaves the view,
 * label and ranges unset. While alive, the action listens to workbook state changes and mirrors
 * them onto the snapshot. finish and cancel wrap the swap in beginUpdate and endUpdate plus before
 * and after modify events, and start releases the listener and the snapshot.
 */
package com.mirafen.sheet;

import com.mirafen.CellModifyEvent;
import com.mirafen.tool.ViewEvent;

import java.util.ArrayList;

public abstract class UndoableAction implements ViewEvent, StateChangeListener {
    /*
     * 应用更改的视图
     */
    SheetHost view;
    /*
     * 应用更改的 Sheet
     */
    Workbook sheet;
    /*
     * 此操作的文本描述
     */
    String label;
    /**
     * Selection ranges captured at construction. They limit what copySnapshot copies and are the
     * ranges reported in modify events.
     */
    Spreadsheet cellStyle;
    /**
     * Optional. It is told when each swap begins, ends or aborts, receives forwarded state changes
     * and is disposed by start.
     */
    UndoListener listener;
    /**
     * Holds the other side of the change; after every swap it holds what the sheet held just
     * before that swap.
     */
    Workbook snapshot;
    /*
     * 自定义视图状态
     */
    Object savedState;
    /*
     * 链接到下一个操作
     */
    private ViewEvent chained;
    /**
     * Lets start release the action only once.
     */
    private boolean done;

    protected UndoableAction(SheetHost component, String label) {

        this.view = component;
        this.label = label;
        this.sheet = this.view.getWorkbook();
        this.cellStyle = this.view.getSelection(null);

        // Registered so applyState keeps the snapshot in step with later state changes; start
        // unregisters it.
        sheet.addStateListener(this);

        snapshot = new Workbook(sheet.getDocument(), true);
        copySnapshot(snapshot, sheet, false);

        savedState = this.view.saveViewState(sheet.getActiveSheet());
    }

    protected UndoableAction(Workbook sheet) {
        this.sheet = sheet;

        this.sheet.addStateListener(this);

        snapshot = new Workbook(this.sheet.getDocument(), true);
        copySnapshot(snapshot, this.sheet, false);
    }

    /**
     * Picks one of two fixed flag values for the copy context.
     */
    protected short encodeFlag(boolean execute) {
        return execute ?
                (short) 16385 :
                (short) -32767;
    }

    protected void copySnapshot(Workbook to, Workbook from, boolean changeFormulas) {
        CopyContext copyContext = new CopyContext();
        copyContext.setRanges(cellStyle);
        copyContext.setFlags(encodeFlag(changeFormulas));
        to.copy(from, copyContext);
    }

    /**
     * Copies the sheet into a new workbook, copies the old snapshot back into the sheet with
     * changeFormulas true, then keeps the new copy as the snapshot. Two calls therefore return the
     * sheet to where it started. View state is swapped the same way when a view exists. A runtime
     * exception or error anywhere in the body calls abortSwap before it is rethrown.
     */
    protected void swapSnapshot() {
        try {
            if (listener != null) {
                listener.beginSwap();
            }
            Object currentState = null;
            if (view != null) {
                currentState = view.saveViewState(sheet.getActiveSheet());
            }
            Workbook save = new Workbook(sheet.getDocument(), true);
            copySnapshot(save, sheet, false);
            if (listener != null) {
                listener.endSwap();
            }
            copySnapshot(sheet, snapshot, true);
            // The old snapshot is disposed only after its contents are back in the sheet.
            snapshot.dispose();
            snapshot = save;

            // currentState stays null without a view, so the workbook-only form skips restoring
            // the view.
            if (currentState != null) {
                view.restoreViewState(savedState, sheet.getActiveSheet());
                savedState = currentState;
            }
        } catch (RuntimeException ex) {
            if (listener != null) {
                listener.abortSwap();
            }
            throw ex;
        } catch (Error er) {
            if (listener != null) {
                listener.abortSwap();
            }
            throw er;
        }
    }

    @Override
    public void start() {
        // Later calls return at once. After the first call the snapshot is disposed, so no swap
        // should follow.
        if (done) {
            return;
        }
        done = true;
        if (listener != null) {
            listener.dispose();
        }
        sheet.removeStateListener(this);
        snapshot.dispose();
    }

    @Override
    public String getName() {
        return label;
    }

    /**
     * Redo. The chained action is finished first. A veto from any before-modify event stops this
     * action's swap, but the chained action has already run by then. Exceptions are passed on, and
     * endUpdate runs on every path, including the veto return.
     */
    @Override
    public void finish() {
        try {
            sheet.beginUpdate();
            if (chained != null) {
                chained.finish();
            }
            // New CellRange objects are built from the ranges before the swap and reused for the
            // after-modify events.
            ArrayList saved = new ArrayList();
            int undoId = view.getUndoState().id;

            int count = cellStyle.size();
            boolean veto = false;
            // Every range gets its before event even after a veto has been seen, and a single veto
            // cancels the swap.
            for (int i = 0; i < count; i++) {
                RangeBase cr = cellStyle.getRange(i);
                CellRange range = new CellRange(cr);
                saved.add(range);
                if (sheet.fireBeforeModify(CellModifyEvent.ModifyAction.REDO, undoId, 
                        cr.getLeft(), cr.getTop(), 
                        cr.getRight(), cr.getBottom(),-1, -1, -1, -1, -1)) {
                    veto = true;
                }
            }

            if (veto) {
                return;
            }

            swapSnapshot();            
            for (int i = 0; i < count; i++) {
                CellRange cr = (CellRange) saved.get(i);
                sheet.fireAfterModify(CellModifyEvent.ModifyAction.REDO, undoId,
                        cr.getLeft(),
                        cr.getTop(),
                        cr.getRight(),
                        cr.getBottom(), -1, -1, -1, -1, -1);
            }
        } finally {
            sheet.endUpdate();
        }
    }

    @Override
    public void cancel() {
        try {
            sheet.beginUpdate();

            int undoId = view.getUndoState().id;

            int count = cellStyle.size();
            ArrayList saved = new ArrayList();
            boolean veto = false;
            for (int i = 0; i < count; i++) {
                RangeBase cr = cellStyle.getRange(i);
                CellRange range = new CellRange(cr);
                saved.add(range);
                if (sheet.fireBeforeModify(CellModifyEvent.ModifyAction.UNDO, undoId,
                        cr.getLeft(),
                        cr.getTop(),
                        cr.getRight(),
                        cr.getBottom(), -1, -1, -1, -1, -1)) {
                    veto = true;
                }
            }

            if (veto) {
                return;
            }

            // Undo runs in the reverse order of redo: this action's swap happens first and the
            // chained action's cancel after it. A veto skips the chained undo as well.
            swapSnapshot();

            for (int i = 0; i < count; i++) {
                CellRange cr = (CellRange) saved.get(i);
                sheet.fireAfterModify(CellModifyEvent.ModifyAction.UNDO, undoId,
                        cr.getLeft(),
                        cr.getTop(),
                        cr.getRight(),
                        cr.getBottom(), -1, -1, -1, -1, -1);
            }

            if (chained != null) {
                chained.cancel();
            }
        } finally {
            sheet.endUpdate();
        }
    }

    public void setChained(ViewEvent e) {
        chained = e;
    }

    @Override
    public void applyState(boolean clearOnChange, boolean userInitiated, boolean notifyFormatting, short cellState) throws InterruptedException {
        // The snapshot receives every state change, so the state it holds stays consistent when a
        // later swap copies it back. The change is then forwarded to the listener.
        snapshot.updateState(clearOnChange, userInitiated, null, true, false, notifyFormatting, cellState);
        if (listener != null) {
            listener.applyState(clearOnChange, userInitiated, notifyFormatting, cellState);
        }
    }

    /**
     * The factories pick the subclass; forSheet builds an action with no view or label.
     */
    public static UndoableAction forSheet(Workbook sheet) {
        return new SheetUndoAction(sheet);
    }

    public static UndoableAction forView(SheetHost view, String label) {
        return new SheetUndoAction(view, label);
    }

    public static UndoableAction forViewLabel(SheetHost view, String label) {
        return new LabelUndoAction(view, label);
    }

    public static UndoableAction forViewRange(SheetHost view, String label) {
        return new RangeUndoAction(view, label);
    }

    public static UndoableAction forViewFlagged(SheetHost view, String label, boolean update) {
        return new FlaggedUndoAction(view, label, update);
    }
}
