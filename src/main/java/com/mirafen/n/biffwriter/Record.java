package com.mirafen.n.biffwriter;

import com.mirafen.core.ObjectStore;

/**
 * One line of a pivot axis: the items it shows on each field level, its line type (data, subtotal,
 * grand total ...), flags and the key it is hashed by in a {@link RecordTable}.
 */
public class Record
{
      /** Supplies the item shown on each level of a line being looked up. */
      public interface Source
      {
            DrawableItem getItem(int index);
      }

      /** Records that share one hash bucket of a {@link RecordTable}. */
      public static class Bucket extends ObjectStore
      {
            public Bucket()
            {
                  super(Record.class);
            }

            @Override
            public Record get(int index)
            {
                  return (Record) super.get(index);
            }
      }

      private final long key;
      private final DrawableItem[] items;
      private final short type;
      private final int flags;
      private final boolean flagged;
      private int firstIndex;
      private int itemIndex;

      public Record(long key, DrawableItem[] items, short type, int flags, boolean flagged)
      {
            this.key = key;
            this.items = items.clone();
            this.type = type;
            this.flags = flags;
            this.flagged = flagged;
      }

      public long getKey()
      {
            return key;
      }

      public int getItemCount()
      {
            return items.length;
      }

      public DrawableItem getItem(int index)
      {
            return items[index];
      }

      public short getType()
      {
            return type;
      }

      public int getFlags()
      {
            return flags;
      }

      public boolean isFlagged()
      {
            return flagged;
      }

      /** Level of the first item that differs from the line before; earlier levels repeat. */
      public int getFirstIndex()
      {
            return firstIndex;
      }

      public void setFirstIndex(int firstIndex)
      {
            this.firstIndex = firstIndex;
      }

      /** Index of the data field the line shows, 0 with a single data field. */
      public int getItemIndex()
      {
            return itemIndex;
      }

      public void setItemIndex(int itemIndex)
      {
            this.itemIndex = itemIndex;
      }

      /**
       * Index of the line's item on the given level within its field, or -1 when the level holds
       * no item. field is the field of the line's first level.
       */
      public int indexFor(int level, AbstractPivotItem field)
      {
            if(level < 0 || level >= items.length) return -1;
            DrawableItem item = items[level];
            if(item == null) return -1;
            if(item instanceof PivotItem) return ((PivotItem) item).getIndex();
            return field.findIndex(item);
      }
}
