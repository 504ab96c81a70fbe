/*
 * Value key for cached shapes that combines a kind, the attributes (compared through hashFor and
 * matches with the value 320) and the width and height of a bounds rectangle; position is ignored.
 * hashCode and equals read the same fields, and kind -1 marks a key with no shape kind.
 */
package com.mirafen.ui;

import com.mirafen.border.Rect;
import com.mirafen.model.Attributes;

public class ShapeKey
{
    public ShapeKey()
    {
    }

    public ShapeKey(Attributes attributes, Rect bounds)
    {
        this((short)-1,attributes,bounds);
    }

    public ShapeKey(short kind, Attributes attributes, Rect bounds)
    {
        set(kind, attributes, bounds);
    }

    public void reset()
    {
        this.kind = -1;
        this.attributes = null;
        this.bounds = null;
    }

    public void set(Attributes attributes, Rect bounds)
    {
        set((short)-1,attributes,bounds);
    }


    public void set(short kind, Attributes attributes, Rect bounds)
    {
        this.kind = kind;
        this.attributes = attributes;
        this.bounds = bounds;
    }

    short kind;

    Attributes attributes;

    Rect bounds;

    @Override
    public int hashCode()
    {
        // Needs non-null attributes and bounds, so a key must be set again after reset before use.
        // For example, width 10 and height 4 contribute 40 and 64.
        return attributes.hashFor((short)320) ^ kind ^ (bounds.getWidth()<<2) ^ (bounds.getHeight()<<4);
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof ShapeKey))
        {
            // Lets a non-key object such as ShapeRegion decide equality through its own equals.
            return object==this || (object!=null && object.equals(this));
        }

        ShapeKey otherKey = (ShapeKey)object;

        return
            kind == otherKey.kind &&
            bounds.getWidth() == otherKey.bounds.getWidth() &&
            bounds.getHeight() == otherKey.bounds.getHeight() &&
            attributes.matches(otherKey.attributes,(short)320);
    }
}
