package com.mirafen.n.biffwriter;

import com.mirafen.core.Resettable;

/**
 * Computes a rank for a {@link Checkable} instance.
 */
public interface Ranker
    extends Resettable
{
    /**
     * Returns the rank of the given instance.
     */
    public int rank(Checkable instance);
}
