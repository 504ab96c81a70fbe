/*
 * Declares a modified check and an abstract Flag type that maps each flag to one bit of a 64-bit
 * mask.
 */
package com.mirafen.core;

public interface Flagged
{
    boolean isModified();

    abstract class Flag extends TypeTag
    {
        public final long getMask() {
            return Flag.bitMasks[this.bitIndex];
        }
        public Flag() {
            // getBitIndex runs inside the constructor, before subclass fields are set, so it must
            // return a fixed value from 0 to 63 or getMask fails on the table lookup.
            this.bitIndex = this.getBitIndex();
        }
        public Flag(final short type) {
            super(type);
            this.bitIndex = this.getBitIndex();
        }
        public abstract int getBitIndex();
        private final int bitIndex;
        private static long[] bitMasks = null;
        static {
            Flag.bitMasks = new long[64];
            long mask = 1L;
            for (int index = 0; index < Flag.bitMasks.length; ++index) {
                Flag.bitMasks[index] = mask;
                mask <<= 1;
            }
        }
    }
}
