/*
 * Builds formatted cell text on top of TextBuffer while keeping positions inside it: marked spans
 * (entries), the digit, point and decimal positions, and fill settings. Any insertion has to move
 * those positions through shiftPositions. ensureSpace resets the per-format state, and
 * trimFraction uses a NumberFormatter to rewrite the number with fewer fraction digits.
 * newInstance and copy throw UnsupportedOperationException, so the buffer cannot be duplicated
 * through them.
 */
package com.mirafen.core;

public class FormatBuffer extends TextBuffer
{
    @Override
    public Copyable newInstance(final EvalContext mergeContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(final CellSink cellSink, final EvalContext mergeContext) {
        throw new UnsupportedOperationException();
    }

    /**
     * Entries grow through 0, 1, 3 and 7 slots (capacity * 2 + 1). New slots are filled with
     * CharSpan objects, so later calls reuse them instead of allocating, including after
     * ensureSpace sets entryCount back to 0.
     */
    public void addEntry(final char symbol, final int end) {
        int capacity;
        if (this.entries != null) {
            capacity = this.entries.length;
        }
        else {
            capacity = 0;
        }
        if (this.entryCount == capacity) {
            final int newCapacity = capacity * 2 + 1;
            final CharSpan[] entries = new CharSpan[newCapacity];
            if (capacity > 0) {
                System.arraycopy(this.entries, 0, entries, 0, capacity);
            }
            while (capacity < newCapacity) {
                entries[capacity++] = new CharSpan();
            }
            this.entries = entries;
        }
        this.entries[this.entryCount].end = end;
        this.entries[this.entryCount++].symbol = symbol;
    }

    /**
     * Appends value in decimal, padded with leading zeros to width digits (a date or time field).
     */
    public void addEntry(final int value, final int width) {
        // The sign is written separately and the padding counts digits only: value -7 with width 2
        // gives -07.
        final String digits = Integer.toString(Math.abs(value));
        if (value < 0) {
            appendChar('-');
        }
        for (int i = digits.length(); i < width; ++i) {
            appendChar('0');
        }
        appendString(digits);
    }

    /** Appends a name (an era name) to the output. */
    public void addPatternEntry(final String text) {
        appendString(text);
    }

    /** Appends literal text. */
    public void addText(final String text) {
        appendString(text);
    }

    /** Appends a coded text (a format part or symbol). */
    public void addValue(final EncodedText text) {
        appendCharArrayRef(text);
    }

    public void addInt(final int value) {
        appendInt(value);
    }

    public void addPatternEntry(final CharIndex charIndex, final int end) {
        int capacity;
        if (this.entries != null) {
            capacity = this.entries.length;
        }
        else {
            capacity = 0;
        }
        if (this.entryCount == capacity) {
            final int newCapacity = capacity * 2 + 1;
            final CharSpan[] entries = new CharSpan[newCapacity];
            if (capacity > 0) {
                System.arraycopy(this.entries, 0, entries, 0, capacity);
            }
            while (capacity < newCapacity) {
                entries[capacity++] = new CharSpan();
            }
            this.entries = entries;
        }
        this.entries[this.entryCount].end = end;
        this.entries[this.entryCount++].symbol = charIndex.ch;
    }

    /**
     * Moves every tracked position at or after from by delta. With from 5 and delta 2, an entry
     * ending at 5 moves to 7, while one ending at 4 stays.
     */
    public void shiftPositions(final int from, final int delta) {
        for (int index = 0; index < this.entryCount; ++index) {
            if (this.entries[index].end >= from) {
                final CharSpan charSpan = this.entries[index];
                charSpan.end += delta;
            }
        }
        if (this.digitsBefore >= from) {
            this.digitsBefore += delta;
        }
        if (this.pointPosition >= from) {
            this.pointPosition += delta;
        }
        if (this.decimalPosition >= from) {
            this.decimalPosition += delta;
        }
    }
    public void hexDigit(final int count) {
        // Inserts count fill chars at the decimal position; because the shift uses >=,
        // decimalPosition itself also moves past the inserted chars.
        this.insertRepeated(this.fillChar, this.decimalPosition, count);
        this.shiftPositions(this.decimalPosition, count);
    }
    /**
     * Clears the text and the entry count along with the fill, sign and quote state; the digit and
     * point positions are left as they are.
     */
    public void ensureSpace() {
        this.fillChar = '\0';
        this.isNegative = false;
        this.inQuotes = false;
        this.entryCount = 0;
        this.clear();
    }
    public void markFinished() {
        this.hasDecimal = true;
    }
    public boolean trimFraction() {
        final int length = this.size;
        // Each pass drops one more fraction digit. The decrement of remainingDigits persists, so a
        // later call continues from the lower count.
        while (this.remainingDigits > 0) {
            --this.remainingDigits;
            // The formatter and its scratch buffer are created on first need and then reused.
            if (this.numberFormatter == null) {
                this.scratch = new TextBuffer();
                this.numberFormatter = new NumberFormatter();
            }
            this.scratch.clear();
            this.numberFormatter.computeDigits(this.value, this.remainingDigits, -1, 14, true, 0);
            this.numberFormatter.writeTo(this.scratch, CharacterContext.get(null, CharacterContext.current()).decimalPoint);
            // The text from digitsBefore to pointPosition holds the current number. If the
            // reformatted number is shorter, it replaces that span and the positions from
            // pointPosition on move left by the difference; a span of 6 and a scratch size of 5
            // give excess 1.
            final int excess = this.pointPosition - this.digitsBefore - this.scratch.size;
            if (excess > 0) {
                final int span = this.pointPosition - this.digitsBefore;
                this.replaceRange(this.scratch.buffer, 0, this.scratch.size, this.digitsBefore, span);
                this.shiftPositions(this.pointPosition, -excess);
                return true;
            }
        }
        return false;
    }
    public TextBuffer toNumberBuffer() {
        final TextBuffer textBuffer = new TextBuffer(this);
        if (this.entries != null) {
            int index = this.entryCount;
            // Entries are visited from last to first, so when their ends ascend, a space inserted
            // at one end does not move the ends still to be handled.
            while (index-- > 0) {
                if (this.entries[index].symbol != '\0') {
                    textBuffer.insertChar(' ', this.entries[index].end);
                }
            }
            return textBuffer;
        }
        return textBuffer;
    }
    public TextBuffer scratch;
    public CharSpan[] entries;
    public int entryCount;
    public NumberFormatter numberFormatter;
    public int remainingDigits;
    public double value;
    public boolean isNegative;
    public boolean inQuotes;
    public int padWidth;
    public boolean hasDecimal;
    public int digitsBefore;
    public int decimalPosition;
    public int pointPosition;
    public char fillChar;
    /** Whether the format chose a color. */
    public boolean hasColor;
    /** The output position where the fill char applies. */
    public int fillPosition;
}
