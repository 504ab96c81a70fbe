package com.mirafen.model;

/** The value a reference holder points at, as recalculation sees it. */
public interface RefTarget
{
   /** Whether it is linked into the recalculation chain. */
   boolean isLinked();
}
