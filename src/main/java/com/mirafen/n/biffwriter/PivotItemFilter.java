/*
 * Filter that marks items of one field's row list by their position, following a bit mode. apply
 * looks up the rows for the field, picks positions from the mode and passes each item to markItem,
 * which only changes an item that supports the stored item index. The other filter hooks are
 * inert: no checkable, no per-index application, no merging, no matching, and reset does nothing.
 */
package com.mirafen.n.biffwriter;

public class PivotItemFilter extends PivotFilter
{
      /**
       * mode decides which positions apply visits, itemIndex is the support test in markItem and
       * value the flags set on a match.
       */
      public PivotItemFilter(short fieldIndex, int mode, int itemIndex, int value)
      {
            this.fieldIndex = fieldIndex;
            this.mode = mode;
            this.itemIndex = itemIndex;
            this.value = value;
      }
      
      @Override
      Checkable getCheckable()
      {
            return null;
      }
      
      /**
       * Returns whether the item supported itemIndex and was changed; unsupported items are left
       * untouched.
       */
      boolean markItem(AbstractPivotItem item)
      {
            boolean ret = item.hasSupport(itemIndex);
            
            if(ret)
            {
                  item.setFlags(value);
                  item.setFlag((short)0x001F);
            }
            
            return ret;
      }
      
      @Override
      boolean apply(SheetRecord sheet)
      {
            RowManager rows = sheet.getFieldRows(fieldIndex);

            boolean ret = false;
            
            // An absent row list is treated as empty, so apply returns false without marking
            // anything.
            int rowItemCount = rows != null ? rows.getRowCount() : 0;
            
            if(rows != null && rowItemCount > 0)
            {
                  if(mode == 8) //only the last item
                  {
                        ret |= markItem(rows.rowAt(rowItemCount - 1));
                        
                        return ret;
                  }
                  
                  // Mode 0 marks the lone item only when the field has exactly one row; with more
                  // rows nothing is marked.
                  if(mode == 0) //only a single item
                  {
                        if(rowItemCount == 1)
                        {
                              ret |= markItem(rows.rowAt(0));
                        }
                        
                        return ret;
                  }
                  
                  // bit 0 selects the first item, bits 1 and 2 alternate over
                  // the following ones; the last item also needs bit 3
                  boolean show = (mode & 1) != 0;
                  
                  int skip = 0;

                  // Worked case, mode 3 with four rows: row 0 is marked (bit 1 of the mode), row 1
                  // is marked since the 2 bit is set, row 2 is skipped since the 4 bit is clear,
                  // and show turns true for row 3, but with no 8 bit the last row is not marked.
                  for(int i=1;i<rowItemCount;i++) 
                  {
                        if(show) ret |= markItem(rows.rowAt(i-1));
        
                        show = (mode & (skip != 0 ? 4 : 2)) != 0 ? true : false;
        
                        skip = skip == 0 ? 1 : 0;
                  }
                  
                  // With a single row the loop never runs, so that row is marked only when mode
                  // has both the 1 and the 8 bit.
                  if(show && (mode & 8) != 0)
                  {
                        ret |= markItem(rows.rowAt(rowItemCount-1));
                  }
            }
            
            return ret;
      }

      @Override
      boolean isValueFilter()
      {
            return false;
      }

      @Override
      boolean applyAt(SheetRecord sheet,int index,int count)
      {
            return false;
      }

      @Override
      boolean merge(PivotFilter filter)
      {
            return false;
      }

      @Override
      boolean matches(FieldList list,Record.Source source, int tweak)
      {
            return false;
      }

      @Override
      protected boolean isItemFilter()
      {
            return true;
      }

      @Override
      void reset()
      {
      }

      private final short fieldIndex;
      
      private final int mode, itemIndex, value;
}
