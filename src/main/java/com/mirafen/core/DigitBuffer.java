package com.mirafen.core;

public class DigitBuffer extends TokenScanner
{
    public DigitBuffer(final CellContext context) {
        super(context);
    }
    /**
     * Adds the digit's value to each of the first limit characters. For example, '3' turns '0'
     * into '3'.
     */
    public void addDigit(final char digit) {
        final int offset = digit - '0';
        for (int i = 0; i < this.limit; ++i) {
            this.chars[i] += offset;
        }
    }
    /**
     * Takes the digits of buffer (shared, not copied) as the digits to hand out.
     */
    public void addDigit(final TextBuffer buffer) {
        setSource(buffer);
    }

    /**
     * Shifts the digits to the digit set whose zero is zero (e.g. Thai digits).
     */
    public void setZeroDigit(final char zero) {
        addDigit(zero);
    }

    public int remainingDigits() {
        return this.limit - this.pos;
    }

    public char nextDigit() {
        return this.chars[this.pos++];
    }

    /** Whether digits are left to hand out. */
    public boolean isOwnedByCurrentThread() {
        return this.pos < this.limit;
    }

    public boolean roundUp;
    public boolean ignoreZeros;
    public int scale;
}
