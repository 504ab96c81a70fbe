/*
 * Collects row ids as a CopyEngine whose execute skips source validation. The first applyRows
 * after reset stores the ids, and each later call keeps only the ids present in both lists.
 * hasNext and next then walk what remains.
 */
package com.mirafen.n.pivot;

import com.mirafen.CellException;
import com.mirafen.sheet.RefException;

class SortedIntList extends CopyEngine
{
	private int[] values;
	private int size;
	private int cursor;

	SortedIntList()
	{
		super();
	}

	protected void validateSource(SelectionState selection) throws RefException
	{
		// don't validate
	}

	protected void reset()
	{
		values = null;
		size = 0;
		cursor = 0;
	}

	protected boolean hasNext()
	{
		return cursor < size;
	}

	protected int next()
	{
		return values[cursor++];
	}

	protected boolean isEmpty()
	{
		return values == null;
	}

	public void applyRows(int count, int[] rows) throws CellException
	{
		if (values == null)
		{
			values = new int[count];
			size = count;
			System.arraycopy(rows, 0, values, 0, count);
		}
		else
		{
			// intersection
			int[] union = new int[size + count];
			int m = 0;
			int i = 0;
			int j = 0;
			// Both arrays must be ascending: the smaller value advances and equal values are kept,
			// so 2,5,9 with 5,6,9 leaves 5,9.
			while (i < size && j < count)
			{
				if (rows[j] < values[i])
				{
					j++;
					continue;
				}

				if (values[i] < rows[j])
				{
					i++;
					continue;
				}

				union[m++] = rows[j++];
				i++;
			}

			size = m;
			values = new int[m];
			System.arraycopy(union, 0, values, 0, m);
		}
	}
}
