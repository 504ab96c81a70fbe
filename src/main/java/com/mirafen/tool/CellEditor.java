/*
 * Wraps locking on a shared CellContext: beginEdit and setRow lock the current context, recheck it
 * and retry if it was swapped meanwhile, while endEdit and getRow release it. attachSheet
 * registers the editor as a listener under the context's lock, and the copy constructor resolves
 * the source's context through an EvalContext.
 */
package com.mirafen.tool;

import com.mirafen.core.Attachable;
import com.mirafen.core.CellContext;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.TrialSortedList;

public class CellEditor extends ReferenceObject implements EditorView, Attachable {

    private CellContext sheetRef;

    public CellEditor() {
        TrialSortedList.Trial.check();

    }

    protected CellEditor(CellEditor celleditor, EvalContext r) {
        super(celleditor, r);

        // Only attaches when the resolved context exists; calling attachSheet with null would
        // instead create a fresh CellContext.
        CellContext sheetctx = (CellContext) CopyUtil.resolve((Owner) celleditor.sheetRef, r);
        if (sheetctx != null) {
            attachSheet( sheetctx );
        }

    }

    /**
     * Returns the attached context.
     *
     * @return   The context
     */
    public CellContext getEditorSheet() {
        return sheetRef;

    }

    /**
     * Locks the current context, retrying if the context was replaced
     * while locking.
     */
    public void beginEdit() {

        for (;;) {
            CellContext sheet = getEditorSheet();
            sheet.lockCurrent();
            if (sheet == getEditorSheet()) {
                break;
            } else {
                sheet.unlockCurrent();
            }
        }

    }

    public void attachSheet(CellContext sheetctx) {

        // A null argument yields a new CellContext rather than failing.
        if (sheetctx == null) {
            sheetctx = new CellContext();
        }

        sheetctx.lockCurrent();
        // The finally block releases the lock even if addListener throws.
        try {
            sheetctx.addListener(this);

        } finally {

            sheetctx.unlockCurrent();
        }

    }

    public void detachSheet() {
        sheetRef.removeListener(this);
    }

    public void endEdit() {
        // Unlocks whichever context is current now, so it must follow a beginEdit on that same
        // context.
        getEditorSheet().unlockCurrent();
    }

    public void setRow(int i) {
            for (;;) {
            CellContext cellcontext = getEditorSheet();
            cellcontext.lockRecursive( i );
            if (cellcontext == getEditorSheet()) {
                break;
            }
            // Drops every hold taken on the stale context before retrying on the new one.
            cellcontext.releaseAllCurrent();
        }

    }

    public void attach(CellContext cellcontext) {
        sheetRef = cellcontext;

    }

    public int getRow() {
        return getEditorSheet().releaseAllCurrent();
    }

    /**
     * Makes the current thread hold the context's lock depth times; returns the depth held
     * before, so passing it back restores the earlier state.
     */
    public int mapIndex(int depth) {
        int previous = getRow();
        setRow(depth);
        return previous;
    }
}
