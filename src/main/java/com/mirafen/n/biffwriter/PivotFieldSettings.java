/*
 * Setter contract for a pivot field's layout and display options, plus a field count and a
 * per-item lookup. The nested adapter lets an implementation supply only getFieldCount and
 * getItem: the flag and index setters silently do nothing, while setLevel, setSortOption and
 * setCount throw UnsupportedOperationException, so callers going through the adapter must not rely
 * on those three.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellRange;

public interface PivotFieldSettings
{
      public void setSortOrder(int order);

      public void setCompact(boolean compact);

      public void setOutline(boolean outline);

      public void setShowHeaders(boolean showHeaders);

      public void setShowTotals(boolean showTotals);

      public void setEnabled(boolean enabled);

      public void setHidden(boolean hidden);

      public void setRepeatLabels(boolean repeatLabels);

      public void setSubtotalIndex(int subtotalIndex);

      public void setLevel(int level);

      public void setSortOption(CellRange sortOption);

      /**
       * Implementations built on the adapter below reject this call rather than ignore it.
       */
      public abstract void setCount(int count);

      public abstract int getFieldCount();
      
      /**
       * Left abstract in the adapter, as is getFieldCount, so every concrete implementation must
       * provide both.
       */
      public abstract IndexListener getItem(int item, boolean visible);

      /**
       * Ignores the flag and index setters; level, sort option and count
       * are not supported.
       */
      abstract class PivotFieldSettingsAdapter implements PivotFieldSettings
      {
            @Override
            public void setLevel(int level)
            {
                  throw new UnsupportedOperationException();
            }

            /**
             * The sort order is dropped with no error, unlike the sort option, which throws.
             */
            @Override
            public void setSortOrder(int order)
            {
            }

            @Override
            public void setCompact(boolean compact)
            {
            }

            @Override
            public void setOutline(boolean outline)
            {
            }

            @Override
            public void setShowHeaders(boolean showHeaders)
            {
            }

            @Override
            public void setShowTotals(boolean showTotals)
            {
            }

            @Override
            public void setEnabled(boolean enabled)
            {
            }

            @Override
            public void setHidden(boolean hidden)
            {
            }

            @Override
            public void setSortOption(CellRange sortOption)
            {
                  throw new UnsupportedOperationException();
            }

            @Override
            public void setRepeatLabels(boolean repeatLabels)
            {
            }

            @Override
            public void setSubtotalIndex(int subtotalIndex)
            {
            }

            @Override
            public void setCount(int count)
            {
                  throw new UnsupportedOperationException();
            }

            /**
             * Package-private, so only classes in this package can extend the adapter.
             */
            PivotFieldSettingsAdapter()
            {
            }
      }
}
