/*
 * Represents an area as a list of non-overlapping Rects kept in bands. Rects are ordered by top, a
 * band is a run that shares one top, and within a band they run left to right. Add, subtract and
 * intersect rewrite the bands by splitting rows and by widening, trimming, inserting or removing
 * rects; coallesce then merges vertically touching bands whose spans match. The array only grows,
 * and Rect objects past count are kept as spares that the insert, remove and split helpers reuse.
 * Static scratch objects hold intermediate results, so the methods that use them lock them.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class Region extends Composite
{
	/**
	 * Starts with one spare Rect; every slot holds a Rect object, and those from count upward are
	 * spares.
	 */
	private Rect rects[] = new Rect[1];
	private int count;
	
	/**
	 * All instances share these objects. scratchRect is used only inside the scratchRegionA lock
	 * in intersect(Region), and xor uses scratchRegionB under its own lock.
	 */
	private static final Rect scratchRect = new Rect();
	private static final Region scratchRegionA = new Region();
	private static final Region scratchRegionB = new Region();
	
	public static final int eComplexRegion = 0;
	public static final int eError = 1;
	public static final int eNullRegion = 2;
	public static final int eSimpleRegion = 3;

public Region()
{
	rects[0] = new Rect();	
}

@Override
public Copyable newInstance(EvalContext sc)
{
	return new Region();
}

public void add( Region rgn )
{
	for( int i = 0 ; i < rgn.count ; i++ )
	{
		Rect r = rgn.rects[i];
		add(r.left,r.top,r.right,r.bottom,false);
	}
	coallesce();
}

public void add( int aLeft , int aTop , int aRight , int aBottom )
{
	add(aLeft,aTop,aRight,aBottom,true);
}

public void add( Rect rect )
{
	add(rect.left,rect.top,rect.right,rect.bottom,true);
}

public void clear()
{
	count = 0;
}

public void copy( CellSink ex , EvalContext sc )
{
	copy((Region)ex);
}

/**
 * Copies values into this region's own Rect objects rather than sharing rgn's objects.
 */
public void copy( Region rgn )
{
	setRectCount(rgn.count);
	for( int i = rgn.count ; i-- > 0 ; )
	{
		rects[i].copyFrom(rgn.rects[i]);
	}
}

public int getNrRects()
{
	return count;
}

public Rect getRect( int index )
{
	return rects[index];
}

/**
 * Relies on band order: top comes from the first rect and bottom from the last, while left and
 * right need a scan. An empty region yields all zeros and eNullRegion.
 */
public int getRgnBox( Rect clipper )
{
	if( count == 0 )
	{
		clipper.setBounds(0,0,0,0);
	}
	else
	{
		clipper.copyFrom(rects[0]);
		clipper.bottom = rects[count-1].bottom;
		for( int i = 1 ; i < count ; i++ )
		{
			Rect r = rects[i];
			if( r.left < clipper.left )
			{
				clipper.left = r.left;
			}
			if( r.right > clipper.right )
			{
				clipper.right = r.right;
			}
		}
	}
	return getRgnType();
}

public int getRgnType()
{
	return count == 1?eSimpleRegion:(byte)(count > 1?eComplexRegion:eNullRegion);
}

public void intersect( Rect r )
{
	intersect(r.left,r.top,r.right,r.bottom);
}

/**
 * Builds the result in scratchRegionA and then copies it in, because this region's rects are read
 * while the result grows. Bands wholly above rgn's first top are skipped, and the scan stops at
 * the first band starting at or below rgn's last bottom.
 */
public void intersect( Region rgn )
{
	if( rgn.count == 0 )
	{
		setRectCount(0);
	}
	else
	{
		synchronized(scratchRegionA)
		{
			scratchRegionA.setRectCount(0);
			int startHeight = rgn.rects[0].top;
			int endHeight = rgn.rects[rgn.count-1].bottom;
			int i;
			for( i = 0 ; i < count && rects[i].bottom <= startHeight ; i++ );
			for( ; i < count && rects[i].top < endHeight ; i++ )
			{
				Rect lastIntersection = null;
				int intersectionCount = 0;
				// For each of its own rects, counts the rgn rects that overlap it. If one covers
				// it whole, the rect is taken as is and the count is reset, so nothing more is
				// added for it.
				scratchRect.copyFrom(rects[i]);
				for( int j = 0 ; j < rgn.count && rgn.rects[j].top < scratchRect.bottom ; j++ )
				{
					Rect b = rgn.rects[j];
					if( b.bottom > scratchRect.top && b.left < scratchRect.right && b.right > scratchRect.left )
					{
						if( b.containsRect(scratchRect) )
						{
							scratchRegionA.appendRect(scratchRect);
							intersectionCount = 0;
							break;
						}
						if( intersectionCount == 0 )
						{
							lastIntersection = b;
						}
						intersectionCount++;							
					}
				}
				// Several overlaps clip the rect against every rgn rect, a single overlap clips it
				// against that rect alone, and no overlap drops it.
				if( intersectionCount > 1 )
				{
					for( int j = 0 ; j < rgn.count ; j++ )
					{
						if( scratchRect.intersectBoth(rects[i],rgn.rects[j]) )
						{
							scratchRegionA.appendRect(scratchRect);
						}
					}
				}
				else if( intersectionCount == 1 && scratchRect.intersectWith(lastIntersection) )
				{
					scratchRegionA.appendRect(scratchRect);
				}
			}
			copy(scratchRegionA);
		}
	}
	
	coallesce();
}

/**
 * Clips each rect in place and slides the survivors down by copying values, so Rect objects stay
 * in their slots. An empty clip area empties the region.
 */
public void intersect( int aLeft , int aTop , int aRight , int aBottom )
{
	int newCount = 0;
	if( aLeft >= aRight || aTop >= aBottom )
	{
		count = 0;
	}
	else
	{
		for( int i = 0 ; i < count ; i++ )
		{
			if( rects[i].intersectWithBounds( aLeft , aTop , aRight , aBottom ) )
			{
				if( newCount < i )
				{
					rects[newCount].copyFrom(rects[i]);
				}
    				newCount++;
			}
		}
   	}
    	count = newCount;
    	coallesce();
}

public boolean isEmpty()
{
	return count == 0;
}

public void offset( int dx , int dy )
{
	for( int i = 0 ; i < count ; i++ )
	{
		rects[i].offset(dx,dy);
	}
}

public boolean overlaps( int aLeft , int aTop , int aRight , int aBottom)
{
	for( int i = 0 ; i < count ; i++ )
	{
		if( rects[i].overlapsRange(aLeft,aTop,aRight,aBottom) )
		{
			return true;
		}
	}
	return false;
}

public boolean intersects( int aLeft , int aTop , int aRight , int aBottom)
{
	for( int i = 0 ; i < count ; i++ )
	{
		if( rects[i].overlaps(aLeft,aTop,aRight,aBottom) )
		{
			return true;
		}
	}
	return false;
}

public void setRectRgn( Rect rect )
{
	if( rect.left >= rect.right || rect.top >= rect.bottom )
	{
		setRectCount(0);
	}
	else
	{
		setRectCount(1);
		rects[0].copyFrom(rect);
	}
}

public void setRectRgn( int aLeft , int aTop , int aRight , int aBottom )
{
	if( aLeft >= aRight || aTop >= aBottom )
	{
		setRectCount(0);
	}
	else
	{
		setRectCount(1);
		rects[0].setBounds(aLeft,aTop,aRight,aBottom);
	}
}

public void subtract( int aLeft , int aTop , int aRight , int aBottom )
{
	subtract( aLeft , aTop , aRight , aBottom , true );
}

public void subtract( Region rgn )
{		
	for( int i = 0 ; i < rgn.count ; i++ )
	{
		Rect r = rgn.rects[i];
		subtract(r.left,r.top,r.right,r.bottom,false);
	}
	coallesce();
}

public void subtract( Rect rc )
{
	subtract( rc.left , rc.top , rc.right , rc.bottom , true );	
}

public String toString()
{
	return super.toString();
}

public void verifyCoallesce()
{
}

/**
 * Computes the union minus the intersection, storing the intersection in scratchRegionB before add
 * changes this region.
 */
public void xor( Region rgn )
{
	synchronized(scratchRegionB)
	{
	    scratchRegionB.copy(this);
	    scratchRegionB.intersect(rgn);
	    add(rgn);
	    subtract(scratchRegionB);
	}
}

/**
 * Grows the array to exactly i slots when needed and fills the new slots with fresh Rects;
 * shrinking only lowers count.
 */
private void setRectCount( int i )
{
	int j = rects.length;
	if(i>j)
	{
		Rect[] arect = new Rect[i];
		System.arraycopy( rects , 0 , arect , 0 , j );
		while(j<i)
		{
			arect[j++] = new Rect();
		}
		rects = arect;
	}
	count = i;
}

/**
 * Appends at the end when the rect starts at or below the last rect's bottom, or shares that
 * rect's top and bottom. Otherwise add places it without coalescing.
 */
private final void appendRect( Rect rc1 )
{
	if( count > 0 )
	{
		Rect r = rects[count-1];
		if( r.bottom > rc1.top && (r.top != rc1.top || r.bottom != rc1.bottom) )
		{
			add( rc1.left , rc1.top , rc1.right , rc1.bottom , false );
			return;
		}
	}
	setRectCount(count+1);
	rects[count-1].setBounds(rc1.left,rc1.top,rc1.right,rc1.bottom);
}

/**
 * Merges a rect into the bands from the top down. Bands above it are skipped, and a band starting
 * at or below its bottom gets it inserted before. Where it meets a band, the part above becomes
 * its own rect and the band is split to match. The part below the band is handled on the next
 * pass, using next and k.
 */
protected void add( int aLeft , int aTop , int aRight , int aBottom , boolean doCoallesce )
{
	if( aLeft >= aRight || aTop >= aBottom)
	{
		return;
	}
	int i = 0;
	int next = 0;
	int k = 0;
	rows:
	while( true )
	{
		if( i == count )
		{
			setRectCount(i+1);
			rects[i].setBounds(aLeft,aTop,aRight,aBottom);
			break;
		}
		Rect s = rects[i];
		if( s.bottom <= aTop )
		{
			i++;
			continue;
		}
		if( s.top >= aBottom )
		{
			insertRect(aLeft,aTop,aRight,aBottom,i);
			break;
		}
		int m = countRowRects(i);
		// When the band starts above the new rect and one of its rects already spans it across,
		// the new top moves to the band's bottom. Otherwise the band is split at aTop and i moves
		// to the lower half.
		if( s.top < aTop )
		{
			Rect s1;
			for( int i1 = 0 ; i1 < m ; i1++ )
			{
				if( (s1=rects[i+i1]).left <= aLeft && s1.right >= aRight )
				{
					// this row already covers the span, go on below it
					aTop = s1.bottom;
					if( aTop >= aBottom )
					{
						break rows;
					}
					i += m;
					continue rows;
				}
			}
			splitRow(i,m,aTop);
			i += m;
		}
		else if( aTop < s.top )
		{
			insertRect(aLeft,aTop,aRight,s.top,i);
			i++;
			aTop = s.top;
		}
		boolean doSplit = false;
		if( rects[i].bottom > aBottom )
		{
			splitRow(i,m,aBottom);
		}
		else if( aBottom > rects[i].bottom )
		{
			// handle the part inside this row now, the rest on the next pass
			doSplit = true;
			next = aBottom;
			k = aBottom = rects[i].bottom;
		}
		// Finds the first rect reaching aLeft. If it starts past aRight, the new rect is inserted
		// before it; otherwise it is widened and absorbs the following rects it now reaches. If no
		// rect reaches aLeft, the new rect goes at the band's end.
		for( int i2 = 0 ; ; i2++ )
		{
			Rect t = rects[i+i2];
			if( t.right >= aLeft )
			{
				if( t.left > aRight )
				{
					insertRect(aLeft,aTop,aRight,aBottom,i+i2);
					i++;
				}
				else
				{
					if( aLeft < t.left )
					{
						t.left = aLeft;
					}
					if( aRight > t.right )
					{
						t.right = aRight;
						while( ++i2 < m && rects[i+i2].left <= t.right )
						{
							if( rects[i+i2].right > t.right )
							{
								t.right = rects[i+i2].right;
							}
							removeRect(i+i2);
							i2--;
							m--;
						}
					}
				}
				break;
			}
			if( i2 + 1 >= m )
			{
				insertRect(aLeft,aTop,aRight,aBottom,i+m);
				i++;
				break;
			}
		}
		i += m;
		if( !doSplit )
		{
			break;
		}
		aTop = k;
		aBottom = next;
	}	
	if(doCoallesce)
	{
		coallesce();
	}
}

/**
 * Cuts a rect out of each band it overlaps. At the first overlapping rect, the band is split at
 * aTop and aBottom so only the covered slice changes, and aTop moves to that slice's bottom. Each
 * rect is trimmed on one side, or split in two when the cut lies strictly inside it, and rects
 * left with no width are removed.
 */
protected void subtract( int aLeft , int aTop , int aRight , int aBottom , boolean doCoallesce )
{
	if( aLeft >= aRight || aTop >= aBottom )
	{
		return;
	}
	int i = 0;
	while( i < count )
	{
		Rect s = rects[i];
		int sBottom = s.bottom;
		int sTop = s.top;
		if( sTop >= aBottom )
		{
			break;
		}
		int m = countRowRects(i);
		if( sBottom <= aTop )
		{
			i += m;
			continue;
		}
		boolean flag = false;
		for( int i1 = 0 ; i1 < m ; i1++ )
		{
			Rect s1;
			if( (s1=rects[i+i1]).left >= aRight )
			{
				break;
			}
			if( s1.right <= aLeft )
			{
				continue;
			}
			if( !flag )
			{
				// split the row so that only the covered band is cut
				if( sTop < aTop )
				{
					splitRow(i,m,aTop);			
					i += m;
					// After the split, the upper half keeps indices i to i+m-1, so the same
					// position is read from the lower half.
					s1 = rects[i+i1];
				}
				if( sBottom > aBottom )
				{						
					splitRow(i,m,aBottom);
				}
				aTop = s1.bottom;
				flag = true;
			}
			if( aLeft <= s1.left )
			{
				s1.left = aRight;
			}
			else if( aRight < s1.right )
			{
				insertRectAt(s1,i+i1);
				rects[i+i1].right = aLeft;
				rects[i+i1+1].left = aRight;
				m++;
				break;
			}
			else
			{
				s1.right = aLeft;
			}
			if( s1.left >= s1.right )
			{
				removeRect(i+i1);
				m--;
				if( m == 0 )
				{
					break;
				}
				i1--;
			}
		}	
		i += m;
	}		
	if( doCoallesce )
	{
		coallesce();
	}
}

/**
 * Walks the region band by band, with i as the band's first index and j as its size. Two bands
 * merge when they touch vertically, have equal rect counts, and pair off with equal left and right
 * edges. The next band is then removed and j is kept, so the grown band is tested again.
 */
protected void coallesce()
{
	if( count > 1 )
	{			
		int i = 0;
		for( int j = countRowRects(i) ; i+j != count ; )
		{
			int k = countRowRects(i+j);
			if( j == k && rects[i].bottom == rects[i+j].top )
			{
				boolean intensionToCoallesce = true;
				for( int i2 = 0 ; i2 != j ; i2++ )
				{
					if( rects[i+i2].left != rects[i+j+i2].left || rects[i+i2].right != rects[i+j+i2].right )
					{
						intensionToCoallesce = false;
						break;
					}
				}
				if(intensionToCoallesce)
				{
					for( int i1 = j ; --i1 >= 0 ; )
					{
						rects[i+i1].bottom = rects[i+j+i1].bottom;
					}
					removeRange( i + j , j );
				}
				else
				{
					i += j;
					j = k;
				}
			}
			else
			{
				i += j;
				j = k;
			}
		}			
	}
}

/**
 * Reuses the spare Rect just past the old count by moving it into slot i.
 */
private void insertRect( int l , int t , int r , int b , int i )
{
	setRectCount(count + 1);
	if( i < count - 1 )
	{
		Rect s = rects[count-1];
		System.arraycopy( rects , i , rects , i + 1 , (count-i) - 1 );
		rects[i] = s;
	}
	rects[i].setBounds(l, t, r, b);
}

private final void insertRectAt( Rect rc1 , int i )
{
	insertRect( rc1.left , rc1.top , rc1.right , rc1.bottom , i );
}

private void removeRect( int i )
{
	if( i + 1 < count )
	{
		Rect s = rects[i];
		System.arraycopy( rects , i + 1 , rects , i , (count-i) - 1 );
		rects[count-1] = s;
	}
	count--;
}

private void removeRange( int i , int j )
{
	if( j == 1 )
	{
		removeRect(i);
	}
	else
	{
		for( int k = i + j ; k < count ; k++ )
		{
			rects[i].copyFrom(rects[k]);
			i++;
		}
		count -= j;
	}
}

/**
 * Counts the rects from i that share rects[i].top; the result is at least 1, and i must be below
 * count.
 */
private int countRowRects( int i )
{
	int p = rects[i].top;
	int j;
	for( j = i ; ++j < count && p == rects[j].top ; );
	return j - i;
}

/**
 * The parameter count is the band size, so Region.this.count names the field. For example, a
 * two-rect band at 3 and 4 spanning 0 to 10, split at 4, leaves 3 and 4 spanning 0 to 4 and new
 * rects 5 and 6 spanning 4 to 10.
 */
private void splitRow( int i , int count , int aLocation )
{
	setRectCount(Region.this.count+count);
	if( Region.this.count > i+count*2)
	{
		Rect[] arect = new Rect[count];
		System.arraycopy( rects , Region.this.count - count , arect , 0 , count );
		System.arraycopy( rects , (i+count) , rects , (i+count*2) , (Region.this.count-(i+count*2)) );
		System.arraycopy( arect , 0 , rects , (i+count) , count );
	}
	for( int k = 0 ; k < count ; k++ )
	{
		Rect s = rects[i+k];
		Rect s1 = rects[i+count+k];
		s1.copyFrom(s);
		s1.top = aLocation;
		s.bottom = aLocation;
	}
}

}
