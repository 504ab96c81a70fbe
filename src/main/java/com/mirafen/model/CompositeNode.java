/*
 * Keeps the child nodes of a shape tree as a singly linked chain, starting at firstChild and
 * followed through sibling(), and passes reset, draw, hit-test, invalidate and find calls down
 * that chain in order. A dirty flag, set at creation and by markDirty, makes invalidate and find
 * call rebuild first. rebuild recreates the chain from the model's children through the
 * PaintContext, reuses nodes it can find in the old chain, and disposes of the nodes that are left
 * over.
 */
package com.mirafen.model;

import com.mirafen.core2.CellModel;
import com.mirafen.core2.PaintContext;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.core2.RecordBase;
import com.mirafen.core2.ShapeHandle;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.Point2;
import com.mirafen.sheet.Drawing;

/**
 *  Base class for nodes that have children of
 *  their own.
 */
public 
class CompositeNode extends ShapeHandle
{
    /**
     * Head of the child chain, or null when there are no children; rebuild replaces it on every
     * run.
     */
    private ShapeHandle firstChild;

    /**
     * Set by rebuild to the OR of isFlagA and isFlagB over the linked children; the flags are
     * cleared only when the sheet is open, so they keep their old values otherwise.
     */
    boolean anyA;
    boolean anyB;
    
    /**
     * Starts as true, so the first invalidate or find builds the chain before it is used.
     */
    boolean dirty = true;
    
    public ShapeHandle firstChild()
    {
        return firstChild;
    }    
    @Override
    public void reset()
    { 		
        // Children are reset before this node's own super.reset().
        ShapeHandle p = firstChild;
        
        while(p != null) {
            p.reset();
            p = p.sibling();
        }
        
        super.reset();
    }
    @Override
    public boolean isComposite()
    {
        return true;
    }
    @Override
    public void draw(PrintGraphics g, Point2 x, Matrix2D t)
    {                
        // Each child gets the same graphics, point and matrix, in chain order.
        ShapeHandle p = firstChild;
        
        while (p != null)
        {
            p.draw(g, x, t);
            p = p.sibling();
        }
    }
    @Override
    public void drawValue(PrintGraphics g, short numfmt, double[] format, Point2 font)
    {
        ShapeHandle p = firstChild;

        while(p != null)
        {
            p.drawValue(g, numfmt, format, font);
            p = p.sibling();
        }
    }
    @Override
    public void drawScaled(PrintGraphics g, double c, Matrix2D x)
    {
        ShapeHandle p = firstChild;

        while(p != null)
        {
            p.drawScaled(g, c, x);
            p = p.sibling();
        }        
    }
    void rebuildIfDirty()
    {
        // The chain is rebuilt only while dirty; rebuild clears the flag, so repeated calls cost
        // nothing until markDirty is called again.
        if(dirty) rebuild();
    }
    
    
    /**
     * Composite children are marked recursively and leaf children are left alone; this node's flag
     * is set after its subtree is marked.
     */
    void markDirty()
    {    
    	/*
            Only composite children are traversed further down.
        */                        
        
        ShapeHandle p = firstChild;
        
        while(p != null) {
            if(p.isComposite()) ((CompositeNode) p).markDirty();
            p = p.sibling();
        }

        dirty = true;               
    }
    @Override
    public boolean hitTest(int x, int y)
    {
        ShapeHandle p = firstChild;
        
        while(p != null) {
            // Returns true at the first child that reports a hit, so later children are not
            // tested; an empty chain gives false.
            if(p.hitTest(x, y)) return true;
            p = p.sibling();
        }
        
        return false;
    }
    /**
     * rebuild consults this only for model children the selector does not match, so returning
     * false drops unmatched children and keeps matched ones.
     */
    protected boolean accepts(CellModel child)
    {
        return true;   // accept all children by default
    }
    @Override
    public void invalidate()
    {
        // Rebuilding first means nodes created by the rebuild are invalidated as well.
        rebuildIfDirty();
        
        ShapeHandle p = firstChild;

        while (p != null)
        {
            p.invalidate();
            p = p.sibling();
        }            
        
        super.invalidate();
    }
    @Override
    public Object find(Object x)
    {   
        rebuildIfDirty();
        
        Object h = null;
        ShapeHandle p = firstChild;
                
        // The search stops at the first child that returns a non-null result; null comes back if
        // none does.
        while (h == null && p != null)
        {
            h = p.find(x);                
            p = p.sibling();
        }        
        
        return h;
    }
    /**
     * Rebuilds the child chain from the children of the model,
     * reusing existing nodes where possible and disposing of
     * the ones left over.
     */    
    void rebuild()
    {
        CellValue v = cell();
        
        PaintContext c = v.context;
        
        // The context is reset before the selector is read from it.
        c.reset();
        
        Selector s = c.selector(); 
        
        // The old chain is held in p while firstChild is cleared, so any old node that is not
        // reused can be disposed of at the end.
        ShapeHandle p = firstChild;
        firstChild = null;
                        
        ShapeHandle b = null, n;
        
        // While no sheet is open, no child is built; the chain stays empty and every old node is
        // disposed of below.
        if(c.book.isSheetOpen()) {
            
            RecordBase book = (RecordBase) model();

            anyB = anyA = false;
                        
            for(int i = 0; i < book.childCount(); i++) {
                
                CellModel pr = book.getChild(i);		                                
                
                if((pr instanceof Hideable) && ((Hideable) pr).isHidden()) continue; //skip hidden
                
                boolean match = s.matches(pr);
                
                // A child is kept if the selector matches it or accepts allows it; with the
                // default accepts, every visible child is kept.
                if(!match && !accepts(pr)) continue;
                
                // A returned node is reused and p moves on through n.next(p); a null result
                // creates a new node from the context, initialised with the model, match flag,
                // cell value and this parent.
                n = ShapeHandle.findFor(p, pr);
                
                if(n == null) {
                	
                    if(pr instanceof Drawing) {
                    }
                    n = c.createNode(pr);                      
                    n.init(pr, match, v, this);
                } 
                    
                else {        
                     
                    /*
                     * Reuse the existing node and keep
                     * the rest of the old chain.
                     */
                    p = n.next(p);
                }
                
                // b holds the node linked just before, and it is passed to link each time a new
                // node is added.
                firstChild = n.link(firstChild, b);
                b = n;                                   
                
                // The selection is recomputed from the node's own model, including for reused nodes.
                n.setSelected(s.matches(n.model()));
                
                n.attach();
                
                anyA |= n.isFlagA();
                anyB |= n.isFlagB();
                
                // Composite children are rebuilt only after they are linked and attached, so the
                // recursion runs depth-first.
                if(n.isComposite()) ((CompositeNode) n).rebuildIfDirty(); // recursion
            }
            
            int size = s.size();
            
            n = firstChild;
            
            while(n != null) {

                // Leaf nodes skip recalc when the selector holds at most one item. For example,
                // with a size of 1 only composite nodes are recalculated; with a size of 2 every
                // node is.
                if(n.isLeaf() && size <= 1) {
                    n = n.sibling();
                    continue;
                }

                n.recalc();
                n = n.sibling();
            }
        }
                    
        // Whatever is still in p was not reused, and it is disposed of by walking with next(p).
        while(p != null) {
            p.dispose();
            p = p.next(p);
        }
        // Cleared on both paths, including when no sheet is open.
        dirty = false;       
    }
}
