/*
 * Funnels copying, assignment and disposal through dispatchEvent, which calls the matching
 * base-class step chosen by a MergePolicy.
 */
package com.mirafen.tool;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.MergePolicy;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;

public class ExtendedEditor extends CellEditor {

    public ExtendedEditor() {
    }

    protected ExtendedEditor(ExtendedEditor nextendededitor, EvalContext r) {
        super(nextendededitor, r);

    }

    protected void assertValidImpl() {

    }

    protected final Copyable createCopy(EvalContext r) {
        // copyEditorBase is the overridable hook for the raw copy; the new copy then runs
        // dispatchEvent with this as source under the always-shared policy.
        ExtendedEditor nextendededitor = (ExtendedEditor) copyEditorBase(r);
        nextendededitor.dispatchEvent(this, r, MergePolicy.alwaysShared());
        return nextendededitor;

    }

    protected Copyable copyEditorBase(EvalContext r) {
        return super.createCopy(r);

    }

    protected final void assignWith(Owner owner, EvalContext ownerbase, boolean flag) {
        if (flag && owner != null) {
            ((ExtendedEditor) owner).dispatchEvent(this, ownerbase, MergePolicy.borrowedPolicy());
        } else {
            super.assignWith(owner, ownerbase, flag);
        }

    }

    private void copyFromParent(Owner owner, EvalContext ownerbase, boolean flag) {
        super.assignWith(owner, ownerbase, flag);

    }

    protected final void onCopied(CellSink _value, EvalContext r) {
        dispatchEvent(_value, r, MergePolicy.defaultPolicy());

    }

    protected final void copyBase(CellSink _value, EvalContext r) {
        dispatchEvent(_value, r, MergePolicy.copyOnWritePolicy());

    }

    protected final void disposeBase() {
        EvalContext r = EvalContext.acquire();
        dispatchEvent(this, r, MergePolicy.transientPolicy());
        // Releases the acquired context after the transient dispatch has run the base disposeBase.
        r.release();

    }

    protected void dispatchEvent(CellSink _value, EvalContext r, MergePolicy ownermergepolicy) {
        // The cast runs before any policy test, so every sink must be an ExtendedEditor even on
        // the copy path.
        ExtendedEditor nextendededitor = (ExtendedEditor) _value;
        // Policies are tested copied, then borrowed, then transient; one matching none does
        // nothing.
        if (ownermergepolicy.isCopied()) {
            super.copyBase(_value, r);
        } else if (ownermergepolicy.isBorrowed()) {
            nextendededitor.copyFromParent(this, r, true);
        } else if (ownermergepolicy.isTransient()) {
            super.disposeBase();
        }

    }

    private static Class[] editorTypes = {CellSink.class, EvalContext.class, MergePolicy.class};
}
