/*
 * Paints a CompositeNode by handing each of its children, in chain order, to the painter that
 * child's owner() returns. The base and frame hooks draw nothing, so a composite adds no marks of
 * its own.
 */
package com.mirafen.model;

import com.mirafen.core2.PaintContext;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.core2.SelectionPainter;
import com.mirafen.core2.ShapeHandle;

/**
 *  CompositePainter paints a CompositeNode by
 *  painting each of its children in turn.
 */
public 
class CompositePainter extends SelectionPainter
{
	CompositePainter(PaintContext c)
    {
        super(c);
    }
    @Override
    protected void paintBase(PrintGraphics g, ShapeHandle p)
    {
    }
    @Override
    protected void paintExtra(PrintGraphics g, ShapeHandle p)
    {                             
        // The cast needs p to be a CompositeNode; the loop then paints every child.
        p = ((CompositeNode)p).firstChild();

        while(p != null) {
            p.owner().paint(g, p);
            p = p.sibling();
        }
    }
    @Override
    protected void paintFrame(PrintGraphics g, ShapeHandle p)
    {
    }
}
