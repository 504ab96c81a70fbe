/*
 * Walks a range of a char array as a java.text.CharacterIterator. The index runs from start to
 * end, and end marks the position past the last char, where DONE is returned. The constructors,
 * clone, copy and newInstance all pass along the same array reference rather than copying the
 * chars.
 */
package com.mirafen.core;

import java.text.CharacterIterator;

public class CharArrayIterator 
    extends Composite 
    implements Cloneable, CharacterIterator 
{
	public CharArrayIterator(TextBuffer buf)
	{
		this(buf.buffer, 0, buf.size, 0);
	}
	
    
    protected CharArrayIterator(char[] text, int start, int end, int pos) {
        this.text = text;
        this.start = start;
        this.end = end;
        // lastIndex caches end - 1 so next() can tell whether another char follows; for an empty
        // range it lies below start.
        lastIndex = end - 1;
        this.current = pos;
    }
    
	
    /**
     * An iterator over the same chars at the same position (CharacterIterator.clone).
     */
    @Override
    public Object clone()
    {
        return new CharArrayIterator(text, start, end, current);
    }

    @Override
    public void copy(CellSink obj, EvalContext node)
    {
    	// obj must be a CharArrayIterator, or the cast throws ClassCastException.
    	CharArrayIterator iter = (CharArrayIterator)obj;
    	
    	this.text = iter.text;
    	this.start = iter.start;
    	this.lastIndex = iter.lastIndex;
    	this.end = iter.end;
    	this.current = iter.current;
    }

    char[] text;
    int start;
    int end;
    int lastIndex;
    int current;

    
    /**
     * Implements CharacterIterator.first()
     */
    @Override
    public char first() {
        current = start;
        return end <= start ? DONE : text[start];
    }


    /**
     * Implements CharacterIterator.last()
     */
    @Override
    public char last() {
        current = end;
        // For a non-empty range current ends on end - 1, the last char; for an empty range it
        // stays at end.
        return end <= start ? DONE : text[--current];
    }
    
    
    /**
     * Implements CharacterIterator.current()
     */
    @Override
    public char current() {
        return (current >= end ? DONE : text[current]);
    }

    
    /**
     * Implements CharacterIterator.next()
     */
    @Override
    public char next() {
        // Stepping from end - 1 or later parks current at end; e.g. with start 0 and end 3, next()
        // from index 2 returns DONE and leaves the index at 3.
        if (current < lastIndex) {
            return text[++current];
        } else {
            current = end;
            return DONE;
        }
    }
        

    /**
     * Implements CharacterIterator.previous()
     */
    @Override
    public char previous() {
        // At start it returns DONE without moving; from end it steps back onto end - 1.
        return (current <= start  ?  DONE : text[--current]);
    }
        

    /**
     * Implements CharacterIterator.setIndex()
     */
    @Override
    public char setIndex(int pPosition) {
        // end itself is an accepted position that yields DONE; any position outside start..end is
        // rejected.
        if (pPosition < start  ||  pPosition > end) {
            throw new IllegalArgumentException();
        } else {
            current = pPosition;
            return (pPosition >= end ? DONE : text[current]);
        }
    }


    /**
     * Implements CharacterIterator.getBeginIndex()
     */
    @Override
    public int getBeginIndex() {
        return start;
    }


    /**
     * Implements CharacterIterator.getEndIndex()
     */
    @Override
    public int getEndIndex() {
        return end;
    }


    /**
     * Implements CharacterIterator.getIndex()
     */
    @Override
    public int getIndex() {
        return current;
    }
    
    
    /**
     * Creates a new iterator over the same text, positioned at its start.
     */
    @Override
    public Copyable newInstance(EvalContext node) 
    {
        return new CharArrayIterator(text, start, end, start);
    }
}
