/*
 * Stores CellSink elements on top of ObjectStore, adding disposal, copying and sorting. A full
 * copy snapshots the old elements, lets ObjectStore copy, then disposes the old elements that are
 * no longer held. Sorting is an in-place Shell sort driven by compareElements.
 */
package com.mirafen.core;

public class ValueArray extends ObjectStore
{
    public static abstract class DefaultDisposeFilter extends ObjectStore.CopyStrategy
    implements DisposeFilter
    {
        @Override
        public boolean shouldDispose(CellSink obj, int i)
        {
            return true;
        }
    }
    
	public static interface DisposeFilter extends ObjectFilter
	{ 
		public boolean shouldDispose(CellSink obj, int i);
	}

	protected ValueArray(ValueArray obj, EvalContext node)
	{
		super(obj, node);
	}
	

	public ValueArray(Class clazz)
	{
		super(clazz);
	}


	public ValueArray(Class clazz, DisposeFilter disposeFilter)
	{
		super(clazz, disposeFilter);
	}


	public ValueArray(Class clazz, int minimumCapacity)
	{
		super(clazz, minimumCapacity);
	}


	public ValueArray(Class clazz, int minimumCapacity, boolean isFixed)
	{
		super(clazz, minimumCapacity, isFixed);
	}


	public ValueArray(Class clazz, int minimumCapacity, DisposeFilter disposeFilter)
	{
		super(clazz, minimumCapacity, disposeFilter);
	}


	@Override
	public Copyable newInstance(EvalContext node)
	{
		// Built from the element type alone; this array's capacity, filter and elements are not
		// passed on.
		return new ValueArray(getType());
	}

	
    /**
     * Disposes old elements that are no longer held anywhere in the current array. Matching is by
     * identity, so a kept element that moved to another index is not disposed.
     */
    protected void disposeUnused(CellSink[] oldElements)
    {
        // E.g. with old [a, b] and current [b], b is found by contains and kept, so only a is
        // disposed.
        for (int i = 0; i < oldElements.length; ++i)
        {
            CellSink oldChild = oldElements[i];
            
            // The current array may be shorter than the snapshot, and a kept element may have
            // moved to any other index of it.
            if (i < elements.length && oldChild == elements[i] || contains(oldChild))
               continue;

            if (oldChild != null)
                oldChild.dispose();
         }
    }
    
	@Override
	public void dispose()
	{
		DisposeFilter filter = (DisposeFilter)getFilter();
		
	    for (int i = 0; i < size(); ++i)
	    {
	        CellSink old = (CellSink)elements[i];

	        // The slot is cleared while onRemove and dispose run, then the old reference is put
	        // back, so the array still holds its elements afterwards.
	        elements[i] = null;
	        
	        onRemove(old);

	        if (old != null && filter.shouldDispose(old, i))
	            old.dispose();

	        elements[i] = old;
	    }
	}


	protected void onRemove(CellSink oldChild)
	{
	}


    @Override
    protected void copyFrom(CellSink oldObj, EvalContext node, boolean fullCopy)
    {
        CellSink[] old;
        
        // For a partial copy, or under a frozen or sealed context, the snapshot is empty, so
        // disposeUnused disposes nothing.
        if (!fullCopy || node != null && node.isShared())
            old = new CellSink[0];
        else
            old = (CellSink[])((CellSink[])elements).clone();
        
        super.copyFrom(oldObj, node, fullCopy);
        
        disposeUnused(old);
    }
	
	public void sortDescending()
	{
		sortWith(false, null);
	}


	public void sort()
	{
		sortWith(true, null);
	}


	public void sort(boolean isAscending)
	{
		sortWith(isAscending, null);
	}


	public void sortDescendingWith(Evaluation eval)
	{
		sortWith(false, eval);
	}


    protected int compareElements(CellSink item1, CellSink item2, Evaluation eval)
    {
        // Identical references give 0 without calling compare, and any other result is clamped to
        // -1, 0 or 1.
        int result = item1 != item2 ? 
                item1.compare(item2, eval) : 0;
        
        if (result < -1)
        {
            result = -1;
        }
        else if (result > 1)
        {
            result = 1;
        }

        return result;
    }


	protected void sortWith(boolean isAscending, Evaluation eval)
	{
		sortRange(isAscending, eval, 0, size());		
	}
	
	private static int signum(int compareResult)
    {
        return (compareResult < 0 ? -1 : (compareResult == 0 ? 0 : 1));
    }


	protected void sortRange(boolean isAscending, Evaluation eval, int fromIndex, int toIndex)
	{
	    CellSink[] items = (CellSink[])elements;
	    
	    /*
	     * The sort is implemented using Shell sort.
	     */
	    
	    CellSink v,w;
	    int count = toIndex - fromIndex;
	    if (count > 1)
	    {
	        int gap, beginIndx, endIndx, indx;
	        /*
	         * Determine Shell increment sequence
	         * [3^k -1] / 2 < Filled-Array-Size ,
	         * k = 1,2, ...
	         */
	        gap = 1;
	        // gap grows through 1, 4, 13, 40, ... until it exceeds the range length; e.g. the
	        // range 0..10 stops at 13, so the first pass uses 13 / 3 = 4.
	        do
	        {
	            gap = 3 * gap + 1;
	        } while (fromIndex + gap <= toIndex);
	        
	        // v moves left past w while compare(v, w) has this sign: -1 if isAscending, else +1.
	        byte order = (byte)  (isAscending ? -1 : 1);
	        
	        do
	        {
	            // Integer division walks the sequence back down, and the last pass has gap 1,
	            // which is a plain insertion sort.
	            gap = gap / 3;
	            
	            // perform insertion sort in the divided list.
	            beginIndx = gap + fromIndex;
	            for (indx = beginIndx; indx < toIndex; ++ indx)
	            {
	                v = items[indx];
	                w = items[indx - gap];
	                
	                // Elements gap apart shift right while v belongs before w; a tie gives 0, so v
	                // stops behind an equal element.
	                for (endIndx = indx; 
	                    signum(compareElements(v, w, eval)) == order;
	                    w = items[endIndx - gap])
	                {
	                    items[endIndx] = w;
	                    endIndx = endIndx - gap;
	                    // Breaks before the loop step reads items[endIndx - gap] at an index below
	                    // fromIndex.
	                    if (endIndx < beginIndx)
	                        break;
	                }
	                items[endIndx] = v;
	            } // end of for
	            
	        } while (gap > 1);
	    } // end of count > 1                  
	}

	/**
	 * Arrays of different sizes always give 1, whichever is longer. Equal-sized arrays compare
	 * elements from the last index down and return the first non-zero result, so each element of
	 * this array is dereferenced; two empty arrays give 0.
	 */
	@Override
	public int compare(CellSink obj, EvalContext node)
	{
		ValueArray oldArray = (ValueArray)obj;
		
		int size = size();
		
		int result = size - oldArray.size();
		
		if (result != 0)
		    return 1;
		
		CellSink[] children = (CellSink[])elements;
		
		int oldIndex = size;
		
		for (CellSink[] oldChildren = (CellSink[])oldArray.elements;
		     --oldIndex >= 0; )
		{
		    CellSink child = children[oldIndex];
		    CellSink oldChild = oldChildren[oldIndex];
			result = child.compare(oldChild);
			
			if (result != 0)
				break;
		}
		
		return result;
	}

	
	/**
	 * Returns the first index whose element obj.equals accepts, or -1 for a null obj or no match.
	 * Because element is typed CellSink, the equals(CellSink) overload is the one called.
	 */
	public int indexOf(CellSink obj) 
	{
		if (obj != null)
		{
			for (int i = 0; i < size(); ++i)
			{
				CellSink element = (CellSink)elements[i];
				
				if (obj.equals(element))
				{
					return i;
				}
			}
		}

		return -1;
	}
}
