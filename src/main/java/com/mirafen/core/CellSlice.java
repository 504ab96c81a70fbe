package com.mirafen.core;

/**
 * A shared array member of a merge (LazyReference): beside the SharedObjectOps copies it can be
 * merged into another slice or linked to one.
 */
public interface CellSlice extends SharedObjectOps {

    void mergeInto(CellSink target, EvalContext context);

    void link(CellSlice other, EvalContext context);
}
