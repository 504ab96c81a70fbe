/*
 * Ordered list of DragCursorProvider objects that resolves one cursor for a drag event by asking
 * each provider, in insertion order, for the cursor matching the event's action.
 */
package com.mirafen.ui;

import java.awt.Cursor;
import java.util.Vector;

public class DragCursorList extends Vector
{
    public void addCursorProvider(DragCursorProvider provider)
    {
        // Null providers are rejected here and merely ignored by removeCursorProvider.
        if (provider == null)
        {
            throw new IllegalArgumentException();
        }
        addElement(provider);
    }

    public boolean removeCursorProvider(DragCursorProvider provider)
    {
        if (provider == null)
        {
            return false;
        }
        return removeElement(provider);
    }

    public Cursor resolveCursor(DragDropEvent evt)
    {
        DragCursorProvider provider;
        Cursor cursor = null, providerCursor;

        // Stops as soon as a provider consumes the event, so providers after it are not asked.
        for (int i = 0; i < size() && !evt.isConsumed(); i++)
        {
            provider = (DragCursorProvider) elementAt(i);
            providerCursor = null;
            switch (evt.getAction())
            {
                case 1: // drag
                {
                    providerCursor = provider.getDragCursor(evt);
                    break;
                }
                case 2: // drop
                {
                    providerCursor = provider.getDropCursor(evt);
                    break;
                }
                case 3: // enter
                {
                    providerCursor = provider.getEnterCursor(evt);
                    break;
                }
                case 4: // exit
                {
                    providerCursor = provider.getExitCursor(evt);
                    break;
                }
                default:
                    break;
            }
            // The last non-null answer wins: if A returns c1, B returns null and C returns c2, the
            // result is c2. An unknown action, or null from every provider, gives null.
            if (providerCursor != null)
            {
                cursor = providerCursor;
            }
        }
        return cursor;
    }
}
