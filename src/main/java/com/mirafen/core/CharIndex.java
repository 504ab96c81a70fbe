package com.mirafen.core;

/**
 * Pairs a character with the short code its CharTable gives it.
 */
public final class CharIndex
{
	public CharIndex(CellContext node, char ch)
	{
		this(CharTable.getInstance(node), ch);
	}


	public CharIndex(CellContext node, int lineIndex, char ch)
	{
		this(CharTable.getOrCreate(node, lineIndex), ch);
	}


	public CharIndex(CharTable reflector, char ch)
	{
		this.ch = ch;
		index = reflector.shortCodeOf(this.ch);
	}


	public CharIndex(CharTable reflector, String line, int pos)
	{
		this(reflector, line.charAt(pos));
	}


	@Override
	public boolean equals(Object obj)
	{
		// Only the code counts, so two characters with one code are equal. An obj that is not
		// a CharIndex is never equal.
		return (obj instanceof CharIndex) && (index == ((CharIndex) obj).index);
	}


	@Override
	public int hashCode()
	{
		return index;
	}


	public boolean hasSameIndex(CharIndex charDescription)
	{
		return (index == charDescription.index);
	}

	public final char ch;
	public final short index;
}
