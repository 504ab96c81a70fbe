/*
 * Declares the cell values that can be cloned under a context, compared, tested for emptiness and
 * disposed. It also defines a shared copy strategy that deep-copies a CellSink array by cloning
 * each element under the given context.
 */
package com.mirafen.core;

public interface CellSink {
    public static final ArrayStrategy arrayStrategy = new ArrayStrategy();
    
    
	public CellSink clone(EvalContext node);

	public int compare(CellSink obj);
	
	public int compare(CellSink obj, Evaluation eval);

    public boolean equals(CellSink obj);
    
    public boolean equals(CellSink obj, EvalContext node);
    
    public boolean isEmpty();
    
	public void dispose();
	
	/**
	 * Inherits a dispose filter whose shouldDispose approves every element.
	 */
	static class ArrayStrategy extends ValueArray.DefaultDisposeFilter
	{
	
    @Override
    public void copyElements(Object[] oldElements, Object[] newElements, 
                                int used, ObjectStore oldObj, int start, 
                                EvalContext node)
    {
        CellSink[] oldChildren = (CellSink[])oldElements;
        
        // Only the first used slots are copied, and null entries stay null instead of being
        // cloned.
        for (int i = 0; i < used; ++i)
        {
            CellSink child = oldChildren[i];

            newElements[i] = (child != null) ? child.clone(node) : null;
        }
    }
	}
}
