/*
 * Abstract base for conditions that decide whether a sheet record, one of its cells or a source
 * row matches; subclasses supply the checks, and isHidden and isOpen return false unless
 * overridden.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Composite;

/**
 * Условие сопоставления для записей листа.
 */
public abstract class ItemMatcher extends Composite {

   protected boolean isHidden() {
      return false;
   }

   protected boolean isOpen() {
      return false;
   }

   abstract boolean matches(SheetRecord record);
   abstract boolean matches(SheetRecord record, int row, int column);
   abstract boolean accepts(ItemMatcher other);
   abstract boolean isActive();
   abstract void reset();
   abstract boolean matchesAll(CellSource source, RowInfo.Mode mode, int index);

   abstract Checkable checkable();
}
