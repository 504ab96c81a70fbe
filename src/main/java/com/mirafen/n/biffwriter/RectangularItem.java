package com.mirafen.n.biffwriter;

/**
 * The item a line of an axis shows on one level: a pivot item, or just an index into the field's
 * item list; a default entry (index -1) repeats the item of the line above.
 */
public interface RectangularItem
{
    boolean isDefault();

    int getIndex();

    /** An item given by its index only. */
    public static class Index implements RectangularItem
    {
        private final int index;

        public Index(int index)
        {
            this.index = index;
        }

        public boolean isDefault()
        {
            return index < 0;
        }

        public int getIndex()
        {
            return index;
        }
    }
}
