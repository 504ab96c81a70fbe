/*
 * Forms the abstract base of the typed cell values, with a shared format context and a change
 * mark. Type tests are instanceof checks on the concrete subclasses, and each typed getter raises
 * AssertionError when called on the wrong kind. Subclasses supply formatted text, an object form,
 * comparison, output through writeTo and a type code. ValueArray keeps a typed alias of its list's
 * backing array, so items can be read by index and searched from the end by formatted text.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.ElementList;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;
import com.mirafen.core.TextBuffer;

import java.util.Calendar;

public abstract class Value extends SharedObject implements DrawableItem, com.mirafen.n.biffwriter.CellValue, SeriesItem {
    private CellContext format;
    /**
     * In this class, isChanged reads this mark and reset clears it.
     */
    private boolean changed;

    protected abstract TextBuffer formatText(final CellContext context);

    protected abstract Object asObject();

    protected abstract int compareWith(final CellContext settings, final Value other, final boolean text, final boolean gregorian);

    public boolean isNumber() {
        return this instanceof DoubleValue;
    }

    public boolean isText() {
        return this instanceof TextValue;
    }

    public boolean isDate() {
        return this instanceof DateTimeValue;
    }

    public boolean isFormula() {
        return this instanceof IntValue;
    }

    public boolean isError() {
        return this instanceof StubSink;
    }

    public boolean isBoolean() {
        return this instanceof BoolValue;
    }

    /**
     * The typed getters fail fast. A call on the wrong kind raises AssertionError rather than
     * converting the value.
     */
    public double getNumberValue() {
        if (!this.isNumber()) {
            throw new AssertionError();
        }
        // The number comes from getNumber, which returns 0.0 in this base class.
        return this.getNumber();
    }

    public String getTextValue() {
        if (!this.isText()) {
            throw new AssertionError();
        }
        return this.formatText(this.getFormat()).toString();
    }

    public Calendar getDateValue() {
        if (!this.isDate()) {
            throw new AssertionError();
        }
        return ((DateTimeValue) this).getCalendar();
    }

    public boolean getBooleanValue() {
        if (!this.isBoolean()) {
            throw new AssertionError();
        }
        return ((BoolValue) this).getBoolean();
    }

    public String getFormulaText() {
        if (!this.isFormula()) {
            throw new AssertionError();
        }
        return this.formatText(this.getFormat()).toString();
    }

    protected abstract void writeTo(final CellValue out);

    protected abstract int getTypeCode();

    Value() {
    }

    Value(final Value source, final EvalContext context) {
        super(source, context);
    }

    protected boolean isChanged() {
        return this.changed;
    }

    /**
     * Makes the value a fresh group item again when a date series reuses it: the change mark is
     * cleared.
     */
    public void reset() {
        this.changed = false;
    }

    // Whole numbers within the int range are written without number formatting
    protected static void appendNumber(final CellContext context, final TextBuffer out, final double number) {
        // Example: 42.0 has remainder 0 and is within range, so it is written as 42. 3.5
        // (remainder -0.5) and 3.0E10 (out of range) go to formatNumber with the document's
        // decimal separator. NaN and infinities give a NaN remainder and are formatted too.
        if (Math.IEEEremainder(number, 1.0) == 0.0 && number <= 2.147483647E9 && number >= -2.147483648E9) {
            out.appendString(String.valueOf((int) number));
        } else {
            context.formatNumber(number, out, context.getSettings().decimalSep);
        }
    }

    protected boolean isBlank() {
        return false;
    }

    @Override
    public boolean hasValue() {
        // isEmpty comes from the inherited base. isBlank is false unless a subclass overrides it.
        return !isEmpty() && !isBlank();
    }

    protected double getNumber() {
        return 0.0;
    }

    public CellContext getFormat() {
        return this.format;
    }

    public void setFormat(final CellContext format) {
        this.format = format;
    }

    /**
     * These drawable-item members report no bounds, a z-order of 0, and false for every state
     * flag. The two ordering calls do nothing.
     */
    public TextBuffer getBounds() {
        return null;
    }

    public int getZOrder() {
        return 0;
    }

    public void bringToFront() {
    }

    public void sendToBack() {
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isFlagged() {
        return false;
    }

    public boolean isSelected() {
        return false;
    }

    public boolean isFloating() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public int getRowCount() {
        return this.getSlot();
    }

    /**
     * values mirrors the backing array each time setItems runs, so valueAt reads it directly. An
     * index is bounded only by the array length, not by size.
     */
    public static class ValueArray extends ElementList {
        private Value[] values;

        protected Value valueAt(final int index) {
            return this.values[index];
        }

        public int getCapacity() {
            // Capacity is size clamped to [100, 25000]. Example: size 40 gives 100, size 3000
            // gives 3000, and size 30000 gives 25000.
            return Math.min(25000, Math.max(100, this.size()));
        }

        protected int indexOfText(final TextBuffer text, final CellContext format) {
            // The scan runs from the last item down, so the highest matching index wins. Values
            // whose formatted text is null are skipped, and -1 means no match.
            int i = this.size();
            while (--i >= 0) {
                final TextBuffer formatted = this.valueAt(i).formatText(format);
                if (formatted != null && formatted.compareLocale(format, text, true) == 0) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected Copyable createCopy(final EvalContext context) {
            // Returns a new, empty list. This method carries over no items itself.
            return new ValueArray();
        }

        @Override
        protected void setItems(final Object[] array) {
            // The base list takes the array first, and then the typed alias is taken from the same
            // array. The array must really be a Value[], or the cast fails.
            super.setItems(array);
            this.values = (Value[]) array;
        }

        public ValueArray() {
            super(Value.class);
        }
    }
}
