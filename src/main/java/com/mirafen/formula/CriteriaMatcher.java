/*
 * Turns a criterion into a comparison operator and an operand, then tests cell values against it.
 * setCriteria must run before matches, and the operator and operand persist across calls, so one
 * matcher serves one criterion at a time.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.TokenScanner;

public class CriteriaMatcher {
    short op;
    CellValue operand = new CellValue();
    TokenScanner criteriaBuf;
    CellContext sheetRef;
    // Comparison prefixes as character codes: <=, >=, <>, <, =, >
    static final short[][] OPERATORS = new short[][]{{60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};

    public CriteriaMatcher(CellContext context) {
        this.criteriaBuf = new TokenScanner(context);
        this.sheetRef = context;
    }

    public void setCriteria(CellValue criteria) {
        // Numbers and booleans always compare for equality; only text can carry an operator
        // prefix.
        this.op = 4;
        if (criteria.isNumber()) {
            this.operand.setNumber(criteria.number);
        } else if (criteria.isBool()) {
            this.operand.setBool(criteria.isNonZero());
        } else {
            this.criteriaBuf.setSource(criteria.text);

            // The two-character operators are tried first, so "<=" is not read as "<" followed by
            // "="; for "<>5" the operator becomes 2 and "5" is left to parse.
            for(short i = 0; i < 6; ++i) {
                if (this.criteriaBuf.matchWordCodes(OPERATORS[i])) {
                    this.op = i;
                    break;
                }
            }

            if (!this.operand.parseBuffer(this.sheetRef, this.criteriaBuf, null)) {
                // When nothing parses and no text remains, the operand is emptied, which later
                // matches only text of length zero; otherwise the remaining buffer becomes the
                // operand.
                if (this.operand.text == null && this.criteriaBuf.remaining() == 0) {
                    this.operand.reset();
                    return;
                }

                this.operand.setFromBuffer(this.criteriaBuf);
            }

        }
    }

    public boolean matches(CellValue value, boolean strict) {
        // An empty operand matches text of length zero; apart from that, null or empty values
        // never match.
        if (value != null && this.operand.isEmpty() && value.isText() && value.text.size <= 0) {
            return true;
        } else if (value == null || value.isEmpty()) {
            return false;
        } else {
            byte savedType = value.type;
            // A numeric operand lets the value resolve first; every return below restores the
            // saved type, so the caller's value keeps it.
            if (this.operand.isNumber()) {
                value.resolve(this.sheetRef);
            }

            // Values of a different type match only under "<>"; in strict mode the operand type
            // must also be 1 and the saved value type 2.
            if (value.type != this.operand.type) {
                if (strict) {
                    boolean result = this.op == 2 && this.operand.type == 1 && savedType == 2;
                    value.type = savedType;
                    return result;
                } else {
                    boolean result = this.op == 2;
                    value.type = savedType;
                    return result;
                }
            } else {
                int cmp = value.compareWith(this.sheetRef, this.operand);
                boolean result;
                switch (this.op) {
                    case 0:
                        result = cmp <= 0;
                        value.type = savedType;
                        return result;
                    case 1:
                        result = cmp >= 0;
                        value.type = savedType;
                        return result;
                    case 2:
                        result = cmp != 0;
                        value.type = savedType;
                        return result;
                    case 3:
                        result = cmp < 0;
                        value.type = savedType;
                        return result;
                    case 4:
                        result = cmp == 0;
                        value.type = savedType;
                        return result;
                    case 5:
                    default:
                        result = cmp > 0;
                        value.type = savedType;
                        return result;
                }
            }
        }
    }
}
