package com.mirafen.core;

/**
 * A merge member that refers to another one of its kind; merge policies link the copy's
 * reference to the original's instead of copying it.
 */
public interface CellRef extends CellSink {

    /**
     * Makes this reference follow other in the given copy context.
     */
    void link(CellRef other, EvalContext context);

    /**
     * True when this reference was already linked in the given copy context.
     */
    boolean isLinked(EvalContext context);
}
