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
            final char[] chars = this.chars;
            final int index = i;
            chars[index] += offset;
        }
    }
    public boolean roundUp;
    public boolean ignoreZeros;
    public int scale;
}
