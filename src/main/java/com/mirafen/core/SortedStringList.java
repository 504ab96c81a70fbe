/*
 * Keeps a list of strings in an array that may be longer than size, in order whenever sorted is
 * set, comparing case-insensitively by default and optionally in descending direction. Every
 * lookup goes through binarySearch, which bisects a sorted list or scans an unsorted one and
 * records the last hit or insertion point in lastIndex; insertSorted then reuses that index.
 * Changing the sort options re-sorts the list, and disallowing duplicates removes existing ones,
 * both with the same comparison.
 */
package com.mirafen.core;

//
// A sorted list of strings.
//
public class SortedStringList extends Composite
{

    /**
     * Backing array; slots past size hold null or stale entries, and the array is null when its
     * length is zero.
     */
    private String[] items = null;
    private int size = 0;
    private boolean sorted = false;
    private boolean caseInsensitive = true;
    /**
     * 1 for ascending, -1 for descending; every comparison result is multiplied by it.
     */
    private int direction = 1;
    /**
     * Last search hit or, after a sorted miss, the insertion point; the next search checks it
     * first.
     */
    private int lastIndex = 0;

    public SortedStringList()
    {
    }

    public SortedStringList( String[] strings, boolean sort, boolean ci, boolean duplicates )
    {
        if( strings != null && strings.length != 0)
        {
            this.setLength( strings.length );
            System.arraycopy( strings, 0, this.items, 0, strings.length );
        }
        else
        {
            this.setLength( 0 );
        }
    	// Defaults are unsorted, case-insensitive and duplicates allowed, so these calls only sort
    	// or prune when the arguments differ from them.
    	this.setSortOptions( sort, ci );
    	this.setAllowDuplicates( duplicates );
    }


    public Copyable newInstance(EvalContext copyInfo)
    {
        return new SortedStringList();
    }

    private boolean allowDuplicates = true;
    
    public int insertSorted( String value )
    {
        // A search is needed only to reject a duplicate or, in a sorted list, to find the
        // insertion point left in lastIndex.
        int index = ( !allowDuplicates || sorted == true ) ? indexOf( value ) : -1;
        if( index >= 0 && !allowDuplicates )
        {
            return index;
        }

        grow( 1 );

        if( sorted )
        {
            if( index < 0 )
            {
                // A miss left lastIndex at the insertion point; inserting "b" into ["a","c"] ends
                // the search with start 1, so "b" goes to index 1 and "c" shifts to 2.
                index = lastIndex;
            }
            // move elements after this one
            for( int a=size-1; a>index; a-- )
            {
                items[a] = items[a-1];
            }
        }
        else
        {
            // add at end
            index = size-1;
        }
        items[index] = value;

        return index;
    }

    public void clear()
    {
        this.setLength( 0 );
    }

    public int compare(CellSink source, EvalContext c)
    {
        SortedStringList other = (SortedStringList)source;
        return (other == null) ? 1 : compareWith( other.toArray() );
    }

    public void copy( CellSink _other, EvalContext c )
    {
        super.copy( _other, c );
        SortedStringList other = (SortedStringList)_other;
        // The copy is trimmed to the other list's size rather than its array length.
        this.items = new String[other.size];
        if( other.items != null )
        {
            System.arraycopy( other.items, 0, this.items, 0, other.size );
        }
        this.size = other.size;
        this.sorted = other.sorted;
        this.caseInsensitive = other.caseInsensitive;
        this.allowDuplicates = other.allowDuplicates;
    }

    public int indexOf( String value )
    {
        // Searches the whole list; with size 0 the range is empty and -1 comes back.
        return binarySearch( value, 0, size-1 );
    }

    public String[] toArray()
    {
        String[] result = new String[ size() ];
        for( int i = 0; i < result.length; i++ )
        {
            result[ i ] = items[ i ];
        }
        return result;
    }

    public int size()
    {
        return size;
    }

    public String get( int index )
    {
        return items[index];
    }

    public boolean isEmpty()
    {
        return size==0;
    }

    public void removeAt( int index )
    {
        for( int a=index; a<size-1; a++ )
        {
            items[a] = items[a+1];
        }
        size--;
        // Clears the freed slot so no stale reference stays past size.
        items[size] = null;
    }

    public void setAllowDuplicates( boolean allow )
    {
        // Only a change acts; allowing duplicates again leaves the contents as they are.
        if( allow != allowDuplicates )
        {
            allowDuplicates = allow;
            if( !allow )
            {
                // remove duplicates
                removeDuplicates();
            }
        }
    }

    public void setSortOptions( boolean sorted, boolean caseInsensitive )
    {
    	setSortOptions(sorted, caseInsensitive, false);
    }
    
    public void setSortOptions( boolean sorted, boolean caseInsensitive, boolean descending )
    {
        // Re-sorts only when an option changes and sorting is on; turning sorting off keeps the
        // current order.
        if( this.sorted != sorted || this.caseInsensitive != caseInsensitive || this.direction != (descending ? -1 : 1) )
        {
            this.direction = descending ? -1 : 1;
            this.sorted = sorted;
            this.caseInsensitive = caseInsensitive;
            if( sorted )
            {
                sort();
            }
        }
    }

    public void shrink()
    {
        resizeArray(size);
    }
    
	private void resizeArray( int newSize )
	{
		if( this.items == null || this.items.length != newSize )
		{
			if( newSize == 0 )
			{
				this.items = null;
			}
			else
			{
				String[] oldItems = this.items;
				this.items = new String[ newSize ];
				if( oldItems != null )
				{
					System.arraycopy( oldItems, 0, this.items, 0, Math.min( oldItems.length, newSize ) );
				}
			}
		}
	}
    
    private void setLength( int newSize )
    {
    	resizeArray( newSize );
        this.size = newSize;
    }

    private void swap( int a, int b )
    {
        if( a != b )
        {
            String tmp = items[a];
            items[a] = items[b];
            items[b] = tmp;
        }
    }

    private int compareStrings( String s1, String s2 )
    {
        // Identical references, including two nulls, compare equal.
        if( s1 == s2 )
        {
            return 0;
        }
        else if( s1 == null || s2 == null )
        {
            return direction * -1;
        }
        return direction * ( caseInsensitive ? s1.compareToIgnoreCase( s2 ) : s1.compareTo( s2 ) );
    }

    private int compareAt( String _string, int index )
    {
        return compareStrings( _string, get( index ) );
    }

    private int compareElements( int a, int b )
    {
        return compareStrings( get( a ), get( b ) );
    }

    private void sort()
    {
        // selection sort
        for( int a=0; a<size-1; a++ )
        {
            int minIndex = a;
            for( int b=a+1; b<size; b++ )
            {
                // Goes through compareStrings, so a descending direction puts the largest string
                // first.
                if( compareElements( minIndex, b ) > 0 )
                {
                    minIndex = b;
                }
            }
            swap( a,minIndex );
        }
    }


    private int binarySearch( String item, int start, int end )
    {
        // A repeated lookup of the value found last returns at once, without searching.
        if( lastIndex >= start && lastIndex <= end && compareAt( item, lastIndex ) == 0 )
        {
            return lastIndex;
        }

        int r;
        if( sorted )
        {
            while ( start <= end )
            {
                int mid = ( start + end ) / 2;

                r = compareAt( item, mid );
                if( r == 0 )
                {
                    lastIndex = mid;
                    return mid;
                }
                else if( r < 0 )
                {
                    end = mid - 1;
                }
                else
                {
                    start = mid + 1;
                }

            }
            // When the loop ends, end sits just below start, so a miss leaves start, the insertion
            // point, in lastIndex.
            lastIndex = (end>=start) ? end : start;
        }
        else
        {
            while ( start <= end )
            {
                if( compareAt( item, start ) == 0 )
                {
                    lastIndex = start;
                    return start;
                }
                start++;
            }
            // An unsorted miss has no insertion point, so lastIndex resets to 0.
            lastIndex = 0;
        }
        return -1;
    }

    private void removeDuplicates()
    {
        if( size > 1 )
        {
            for( int a=0; a<size; a++ )
            {
                // Searches only after index a, so the first occurrence stays; matching uses the
                // list's comparison, so with case-insensitivity "A" and "a" count as duplicates.
                int index = binarySearch( get( a ), a+1, size - 1 );
                while( index >= 0 )
                {
                    removeAt( index );
                    index = binarySearch( get( a ), a+1, size - 1 );
                }
            }
        }
    }

	private void grow( int growSize )
	{
		if( size == 0 )
		{
			// first insert allocates a small initial array
			resizeArray(8);
			size = growSize;
		}
		else
		{
			size += growSize;
			if( size > items.length )
			{
				// Capacity doubles, but by at most 1024 extra slots; a length of 8 with size
				// becoming 9 grows to min(18, 1033) = 18.
				int growStep = Math.min(size << 1, size + 1024);
				resizeArray(growStep);
			}
		}
	}

    public String toString()
    {
        return super.toString();
    }


	public int compareWith( String[] sortedArray )
    {
        // Passing the backing array itself counts as equal without comparing any elements.
        if( sortedArray != items )
        {
	        if( sortedArray == null || size != sortedArray.length)
            {
                return -1;
            }
	        for( int i = 0; i < size; i++ )
	        {
		        int compareResult = compareAt( sortedArray[i], i );
				if( compareResult != 0 )
		        {
			        // compareAt compares the argument against this list, so the sign is flipped to
			        // give this list's order relative to sortedArray.
			        return -compareResult;
		        }
	        }
	        return 0;
        }
        else
        {
            return 0;
        }
    }


}
