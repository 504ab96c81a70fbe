/*
 * An error constant token: evaluate pushes its errorIndex as an error code, render writes the
 * matching text from NAMES, and writeTo appends the index after the base token data. copy carries
 * both errorIndex and value, but equalTo compares only errorIndex.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

/** An error constant, for example a reference that was deleted (#REF!). */
public class ErrorToken extends FormulaToken {
    /** Texts of the error codes 1..7. */
    static final String[] NAMES = {"#NULL!", "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};

    public int errorIndex;
    public double value;

    public ErrorToken(short extra, int offset) {
        super(extra, offset);
    }

    /** Code of the error text (1..7), or 0 when the text is no error. */
    static int codeOf(String text) {
        // The search starts at 1 and ignores case, so the text #NULL! gives 1 and the unused entry
        // 0 is never returned.
        for (int i = 1; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(text)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        ErrorToken copy = new ErrorToken(getExtra(), getOffset());
        copy.errorIndex = errorIndex;
        copy.value = value;
        return copy;
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && ((ErrorToken) other).errorIndex == errorIndex;
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public void evaluate(EvalContext context) {
        context.pushError((short) errorIndex);
        context.currentToken = next;
    }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.writeInt(errorIndex);
    }

    @Override
    public void render(FormulaParser parser) {
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        // The index is clamped to 0..7 before the lookup, so 9 renders as #N/A and -1 as #NULL!.
        out.appendString(NAMES[Math.max(0, Math.min(NAMES.length - 1, errorIndex))]);
    }
}
