package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.ElementList;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedArrayElement;
import com.mirafen.core.TextBuffer;

public interface DrawableItem extends SharedArrayElement
{
    /**
     * Ordered element list of drawable items that keeps a typed view of the backing array.
     */
    static class DrawableList
        extends ElementList
    {
        private DrawableItem[] drawableItems;

        @Override
        protected Copyable createCopy(EvalContext copyinfo)
        {
            return new DrawableList();
        }

        @Override
        protected void setItems(Object[] array)
        {
            super.setItems(array);
            // The cast needs the backing array to really be a DrawableItem[]; any other array type
            // throws ClassCastException.
            drawableItems = (DrawableItem[])array;
        }

        public boolean isOrdered()
        {
            return true;
        }

        /**
         * Reads the typed array directly, bypassing the list's own accessors.
         */
        protected DrawableItem drawableAt(int pos)
        {
            return drawableItems[pos];
        }

        public DrawableList()
        {
            super(com.mirafen.n.biffwriter.DrawableItem.class);
        }
    }

    /**
     * Returns the drawing bounds.
     *
     * @return The drawing bounds.
     */
    TextBuffer getBounds();

    /** True when the item holds a value, not a blank (BorderCalc draws a line after it). */
    default boolean hasValue() {
        return !isEmpty();
    }

    boolean isSelected();

    boolean isLocked();

    boolean isVisible();

    boolean isFloating();

    /**
     * Returns the item's z-order.
     *
     * @return the item's z-order.
     */
    int getZOrder();

    /**
     * Brings the item to the front.
     */
    void bringToFront();

    /**
     * Brings the item to the back.
     */
    void sendToBack();
}
