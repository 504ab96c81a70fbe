package com.mirafen.n.biffwriter;

/**
 * A condition of a pivot area selection: it marks the items it applies to on a sheet record, or
 * tests one line of a field's item list.
 */
public abstract class PivotFilter
{
      /** The checkable item the filter depends on, or null. */
      abstract Checkable getCheckable();

      /** Marks the items of the sheet record this filter selects; true when any was marked. */
      abstract boolean apply(SheetRecord sheet);

      /** True for filters on values rather than on item positions. */
      abstract boolean isValueFilter();

      /** Applies the filter to count items of the sheet record from index on. */
      abstract boolean applyAt(SheetRecord sheet, int index, int count);

      /** Takes over the other filter when both select the same thing; true when merged. */
      abstract boolean merge(PivotFilter filter);

      /** True when the line of the item list matches this filter. */
      abstract boolean matches(FieldList list, Record.Source source, int tweak);

      /** True for filters that select items by position. */
      protected abstract boolean isItemFilter();

      /** Forgets any state computed by an earlier apply. */
      abstract void reset();
}
