/*
 * Walks the set bits of an int from lowest to highest and yields each one's 1-based position.
 * setBits loads a value and precomputes the first position, and advance returns the pending
 * position and precomputes the next.
 */
package com.mirafen.core;

public class BitIndexTracker {
    int bits;
    int shifts;
    int bitIndex;

    public BitIndexTracker(int value) {
        super();
        this.setBits(value);
    }

    public void setBits(int set) {
        this.bits = set;
        this.shifts = 0;
        this.bitIndex = this.computeBitIndex();
    }

    public boolean hasLowestBit() {
        return this.bitIndex != 0;
    }

    public int advance() {
        int result = this.bitIndex;
        this.bitIndex = this.computeBitIndex();
        return result;
    }

    /**
     * Returns the 1-based position of the next set bit and consumes it, or 0 when no bits remain.
     */
    private int computeBitIndex() {
        int result = 0;
        while (this.bits != 0 && (this.bits & 1) == 0) {
            // The unsigned shift lets a set sign bit still empty the value, so bit 31 yields 32.
            this.bits >>>= 1;
            ++this.shifts;
        }
        if (this.bits != 0) {
            this.bits >>>= 1;
            // For example, 0b1010 yields 2, then 4, then 0.
            result = ++this.shifts;
        }
        return result;
    }
}
