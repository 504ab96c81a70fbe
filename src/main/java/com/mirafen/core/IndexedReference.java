/*
 * Reference object that holds an integer index, which mapIndex swaps. It counts as a trivial copy
 * when that index equals the id of the given evaluation context.
 */
package com.mirafen.core;

public class IndexedReference extends ReferenceObject implements IndexMapper {
    /** Value set by mapIndex; compared with the context id in isTrivialCopy. */
    private int index;

    protected IndexedReference(IndexedReference other, EvalContext ctx) {
        super(other, ctx);
    }

    public IndexedReference() {
    }

    public int getIndex() {
        return index;
    }

    public int mapIndex(int index) {
        // Hands back the previous index, so the caller can put it back later.
        int idx = this.index;
        this.index = index;
        return idx;
    }

    protected final boolean isTrivialCopy(EvalContext ctx) {
        // A null context never counts as a trivial copy.
        return ctx != null && index == ctx.getId();
    }
}
