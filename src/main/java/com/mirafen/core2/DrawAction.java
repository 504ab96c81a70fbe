package com.mirafen.core2;

/**
 * A change applied to each object moved into a group (apply) and undone when the group is broken
 * up again (revert), e.g. turning the object's placement into one relative to the group.
 */
public interface DrawAction
{
   void apply(CellModel shape);

   void revert(CellModel shape);
}
