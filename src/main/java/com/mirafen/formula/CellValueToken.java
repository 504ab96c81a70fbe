/*
 * A constant operand in a compiled formula. It keeps its own copy of a value, pushes that value
 * onto the evaluation stack when run, writes its type, number bits and any text hash into the
 * formula's written form, and renders the value back as formula text.
 */
package com.mirafen.formula;

import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

/** A constant operand: number, text, boolean or error. */
public class CellValueToken extends FormulaToken {
    public final CellValue value;

    public CellValueToken(CellValue value, int offset) {
        super((short) (value.isText() ? 0x17 : value.isBool() ? 0x1D : value.isError() ? 0x1C : 0x1F), offset);
        // The token fills a CellValue of its own through assign rather than holding on to the
        // caller's object.
        this.value = new CellValue();
        this.value.assign(value);
    }

    @Override
    public FormulaToken copy(CopyContext context) {
        return new CellValueToken(value, getOffset());
    }

    @Override
    public boolean equalTo(FormulaToken other) {
        return super.equalTo(other) && value.equalsValue(((CellValueToken) other).value);
    }

    @Override
    public boolean isConstant() {
        return true;
    }

    @Override
    public void evaluate(EvalContext context) {
        (context.cursor = context.cursor.next).loadValue(value);
        context.currentToken = next;
    }

    @Override
    public void writeTo(Formula formula) {
        super.writeTo(formula);
        formula.writeInt(value.getType());
        // The double goes out as two ints, low half first; text adds only its string's hash.
        long bits = Double.doubleToLongBits(value.number);
        formula.writeInt((int) bits);
        formula.writeInt((int) (bits >>> 32));
        if (value.isText()) {
            formula.writeInt(value.text.toString().hashCode());
        }
    }

    @Override
    public void render(FormulaParser parser) {
        // Pre-incrementing bufferTop claims the next buffer on the parser's stack for this
        // operand's text.
        TextBuffer out = parser.buffers[++parser.bufferTop];
        out.clear();
        appendValue(parser, value, out);
    }

    /** Text in double quotes (inner quotes doubled), booleans and errors by name, numbers plain (with the parser's decimal separator). */
    static void appendValue(FormulaParser parser, CellValue value, TextBuffer out) {
        if (value.isEmpty()) {
            // a missing argument has no text
            return;
        }
        if (value.isText()) {
            out.appendChar('"');
            String s = value.text.toString();
            out.appendString(s.replace("\"", "\"\""));
            out.appendChar('"');
        } else if (value.isBool()) {
            out.appendString(value.number != 0 ? "TRUE" : "FALSE");
        } else if (value.isError()) {
            // The error code is clamped into the bounds of the NAMES table before lookup.
            out.appendString(ErrorToken.NAMES[Math.max(0, Math.min(ErrorToken.NAMES.length - 1, (int) value.number))]);
        } else {
            double d = value.number;
            // Whole numbers below 1e15 in magnitude print without a fraction, so 42.0 gives "42";
            // 1e15 itself takes the Double.toString path.
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                out.appendString(Long.toString((long) d));
            } else {
                String s = Double.toString(d);
                if (s.contains("E")) {
                    // Exponent form such as 1.0E20 is rounded to 16 significant digits with
                    // trailing zeros stripped, giving "1E+20".
                    s = new java.math.BigDecimal(d).round(java.math.MathContext.DECIMAL64).stripTrailingZeros().toString();
                }
                // in a locale whose list separator is ';' the decimal separator is ',' (as ExprCompiler reads it)
                out.appendString(parser.listSep == ';' ? s.replace('.', ',') : s);
            }
        }
    }
}
