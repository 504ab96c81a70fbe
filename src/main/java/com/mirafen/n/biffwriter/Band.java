package com.mirafen.n.biffwriter;

import com.mirafen.core.Composite;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellSpec;

/**
 * One part of the source of a series binding: a range of the pivot cache sheet, given as
 * reference text, which follows the cell it is bound to.
 */
public class Band extends Composite
{
    /** The bands of a binding, in order. */
    public static class List extends NodeArray
    {
        public List()
        {
            super(Band.class);
        }

        public Band get(int index)
        {
            return (Band) super.get(index);
        }
    }

    private TextBuffer area;

    public Band(TextBuffer area)
    {
        this.area = area != null ? new TextBuffer(area) : null;
    }

    @Override
    public Copyable newInstance(EvalContext context)
    {
        return new Band(area);
    }

    @Override
    public void copy(CellSink source, EvalContext context)
    {
        Band other = (Band) source;
        area = other.area != null ? new TextBuffer(other.area) : null;
        super.copy(source, context);
    }

    public TextBuffer getArea()
    {
        return area;
    }

    /** Follows the area of the bound cell. */
    public void update(TextBuffer newArea)
    {
        area = newArea != null ? new TextBuffer(newArea) : null;
    }

    /** Makes the worksheet take its content from the band's area. */
    protected void applyTo(Worksheet worksheet)
    {
        if (area == null)
        {
            return;
        }
        try
        {
            worksheet.applyFormula(new CellSpec(null, area.toString()));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("band " + area + " does not apply: " + e, e);
        }
    }
}
