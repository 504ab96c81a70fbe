package com.mirafen.core;

/**
 * Keeps the slot state of an element in a single field: either a marker
 * value, or a slot index shifted left by two bits with flags in the low bits.
 */
public class Slot extends AbstractTask {

    /**
     * New instances start unknown, with both low bits set, so isIndirect and hasIndex are false.
     */
    private int state = MG_REF_UNKNOWN;
    /**
     * Every marker value has both low bits set, so none reads as an index. getSlot gives -1, -2
     * and -3 for mark, removed and unknown.
     */
    private static final int MG_MARK = -1;
    private static final int MG_POINTER = 0;
    private static final int MG_REF_REMOVED = -5;
    private static final int MG_REF_UNKNOWN = -9;
    private static final int MG_INDIRECT_MASK = 0x0003;

    public String toString() {
        return super.toString();
    }

    /**
     * Returns true if a previous mark was reset by <code>resetMark</code>.
     */
    public final boolean isRemoved() {        
		return state == MG_REF_REMOVED;
	}

    /**
     * Turns a marked state into the removed state.
     */
    public void resetMark() {
        if ( state == MG_MARK ) {
            state = MG_REF_REMOVED;
        }
    }

    /**
     * Returns true if this element is marked.
     */
    public final boolean isMarked() {
        return state == MG_MARK;
    }

    /**
     * Marks this element.
     */
    public void mark() {
        state = MG_MARK;
    }

    /**
     * Keeps a marked element from being swept: the mark is cleared.
     */
    public void markUsed() {
        if ( state == MG_MARK ) {
            state = MG_REF_UNKNOWN;
        }
    }

    /**
     * Checks whether the low two bits of the state are clear, i.e. an index is held.
     */
    public boolean isIndirect() {
        return ( state & MG_INDIRECT_MASK ) == MG_POINTER;
    }

    /**
     * Gets a previously stored index.
     */
    public int getIndex() {
        return ( state >> 2 );
    }

    /**
     * Stores an index of this element.
     * 
     * @param index
     *            The slot index of this instance.
     * @param context
     *            Not used.
     */
    public void setIndex( int index, EvalContext context ) {
        // The index must fit in 30 bits, since higher bits are lost in the shift. Example: index 5
        // is stored as 20.
        state = ( index << 2 ) | MG_POINTER;
    }

    public void setIndexFrom( int index, CellSink source, EvalContext context ) {
        setIndex( index, context );
    }

    /**
     * Marks this element.
     */
    public final void markBy( ElementList sink, EvalContext context ) {
        // Both arguments are ignored.
        state = MG_MARK;
    }

    /**
     * Stores an index of this element.
     * 
     * @param sink
     *            Not used.
     * @param index
     *            The slot index of this instance.
     * @param context
     *            Not used.
     */
    public void setIndexBy( ElementList sink, int index, EvalContext context ) {
        setIndex( index, context );
    }

    /**
     * Tells whether the stored slot index is not negative.
     */
    public final boolean hasIndex() {        
		return getSlot() >= 0;
	}

    /**
     * Gets a previously stored slot index of this element.
     */
    public int getSlot() {
        return state >> 2;
    }

    /**
     * Stores a slot index of this element; a negative index also sets both low flag bits.
     * 
     * @param slot
     *            The slot index of this instance.
     */
    public void setSlot( int slot ) {
        // Negative slots land on the markers: setSlot(-1) marks the element and setSlot(-2) makes
        // it read as removed.
        state = ( slot << 2 ) | ( slot < 0 ? MG_INDIRECT_MASK : MG_POINTER );
    }
}
