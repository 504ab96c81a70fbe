package com.mirafen.core;

/**
 * A merge member holding a copyable node value; merge policies copy, share or link it.
 */
public interface CellNode extends Copyable {

    /**
     * Makes this node follow other in the given copy context.
     */
    void link(CellNode other, EvalContext context);
}
