package com.mirafen.model;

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
    void paintBase(PrintGraphics g, Node p)
    {
    }
    @Override
    void paintExtra(PrintGraphics g, Node p)
    {                             
        // Base and frame paint nothing; each child is painted through its owner, in sibling order.
        p = ((CompositeNode)p).firstChild();

        while(p != null) {
            p.owner().paint(g, p);
            p = p.sibling();
        }
    }
    @Override
    void paintFrame(PrintGraphics g, Node p)
    {
    }
}
