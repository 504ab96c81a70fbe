package com.mirafen.drawing;

/** Bounds that can be cut down to their overlap with other bounds of the same kind. */
public interface MergeableBounds
{
   void intersect(MergeableBounds other);
}
