package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.Workbook;

/**
 * One token of a compiled formula. A plain FormulaToken is an operator (its id is the operator
 * code of formula.Operator: 3 + ... 20 %); the subclasses are operands and calls. extra holds the token id with its class bits (0x20 reference,
 * 0x40 value, 0x60 array); offset holds the token's auxiliary value (flags, argument count or
 * stack delta, depending on the token). Tokens are chained through next in list order; successor
 * is the token evaluated after this one and after the token that follows a jump.
 */
public class FormulaToken {
    public FormulaToken next;
    public FormulaToken successor;
    public FormulaToken after;
    short extra;
    int offset;
    /** Parentheses the text form of the operand this token closes is wrapped in. */
    int depth;

    public FormulaToken(short extra, int offset) {
        this.extra = extra;
        this.offset = offset;
    }

    public short getExtra() { return extra; }
    /** Sets the id; a value of class bits only (32, 64, 96) changes just the class. */
    public void setExtra(short extra) {
        this.extra = (extra & ~0x60) == 0 ? (short) ((this.extra & ~0x60) | extra) : extra;
    }
    public int getOffset() { return offset; }
    public short getType() { return extra; }
    public int getAux() { return offset; }
    public short getTokenId() { return extra; }
    public int getFlags() { return offset; }
    public int opcode() { return extra; }
    public int tokenClass() { return offset; }
    public int parenCount() { return depth; }
    public int getDepth() { return depth; }
    public void setDepth(int depth) { this.depth = depth; }

    /** The class of the value the token leaves: 1 reference, 2 value, 3 array. */
    public int valueType() { return (extra >> 5) & 3; }

    /** The class bits of the token id (32, 64 or 96). */
    public int getTypeCode() { return extra & 0x60; }

    /** Sets the class bits: a class 1..3 or the bits 32/64/96 themselves. */
    public void setFlag(short flag) {
        int bits = flag < 4 ? flag << 5 : flag & 0x60;
        extra = (short) ((extra & ~0x60) | bits);
    }

    public void setType(short type) { this.extra = type; }

    public boolean isRangeRef() { return false; }
    public boolean isReference() { return isRangeRef(); }
    boolean isArea() { return false; }
    public boolean isConstant() { return false; }
    public boolean isFunctionCall() { return false; }
    public boolean isExpandable() { return false; }
    public boolean hasSheetFlag() { return (extra & 0x1F) == 0x1A || (extra & 0x1F) == 0x1B || (extra & 0x1F) == 0x1D; }
    public boolean isStatic(CopyContext context) { return false; }
    public boolean isCacheable(CopyContext context) { return true; }
    public boolean isRow1Relative() { return false; }
    public boolean isCol1Relative() { return false; }
    public boolean isRow2Relative() { return false; }
    public boolean isCol2Relative() { return false; }
    boolean usesBook() { return false; }

    public int getRow1() { return 0; }
    public int getCol1() { return 0; }
    public int getRow2() { return 0; }
    public int getCol2() { return 0; }
    void setRow1(int row1) { }
    void setCol1(int col1) { }
    void setRow2(int row2) { }
    void setCol2(int col2) { }

    /**
     * Cells covered by a reference token (rows times columns); for an operator the stack cells of
     * its operands; 1 for other tokens.
     */
    public int getCellCount() {
        Operator op = getClass() == FormulaToken.class ? Operator.find((short) (extra & 0x1F)) : null;
        return op != null ? op.operandCount() : (getRow2() - getRow1() + 1) * (getCol2() - getCol1() + 1);
    }

    public int getMinParams() { return 0; }
    public int getMaxParams() { return 0; }
    public int getMinArgs() { return getMinParams(); }
    public int getMaxArgs() { return getMaxParams(); }
    int getFunctionIndex() { return -1; }

    SheetRef getSheetRef() { return null; }
    void setSheetRef(SheetRef ref) { }
    SheetRef getBook() { return null; }
    void setBook(SheetRef book) { }
    Workbook getSheet() { return null; }

    public FormulaToken copy(CopyContext context) {
        return duplicate(context);
    }

    public FormulaToken duplicate(CopyContext context) {
        return new FormulaToken(extra, offset);
    }

    /** The token leaves one value (not an array): the marker before it works it out element by element. */
    boolean isSingleResult() {
        return valueType() == 2;
    }

    /** Same kind of token with the same id. */
    public boolean equalTo(FormulaToken other) {
        return other != null && other.getClass() == getClass() && other.extra == extra;
    }

    public boolean matches(FormulaToken other) { return equalTo(other); }

    /** Applies the operator to the operands on top of the stack. */
    public void evaluate(EvalContext context) throws InterruptedException {
        context.currentToken = this.next;
        int op = extra & 0x1F;
        if ((op >= 3 && op <= 14 || op >= 18 && op <= 20) && context.applyToElements(this, op < 18 ? 2 : 1)) {
            return;
        }
        switch (op) {
            case 3: context.addTop(); break;
            case 4: context.subtractTop(); break;
            case 5: context.multiplyTop(); break;
            case 6: context.divideTop(); break;
            case 7: context.powerTop(); break;
            case 8: context.concatTop(); break;
            case 9: context.lessTop(); break;
            case 10: context.lessEqTop(); break;
            case 11: context.testEqual(); break;
            case 12: context.testGreaterEq(); break;
            case 13: context.greaterThanTop(); break;
            case 14: context.notEqualTop(); break;
            case 15: context.intersectTop(); break;
            case 16: {
                // list union: both operands become the areas of one reference
                Cell right = context.cursor;
                Cell left = context.cursor = right.prev;
                if (left.sheet != null && left.sheet == right.sheet && (left.isRange() || left.isAreaList())
                        && (right.isRange() || right.isAreaList())) {
                    com.mirafen.sheet.FormulaRenderer list = new com.mirafen.sheet.FormulaRenderer(left.sheet);
                    left.collectRanges(list);
                    right.collectRanges(list);
                    left.readRenderer(list);
                } else if (!left.isError()) {
                    left.setError(right.isError() ? right.errorCode() : 3);
                }
                break;
            }
            case 17: context.unionTop(); break;
            case 19: context.negateTop(); break;
            case 20: context.percentTop(); break;
            case 18:
                // unary plus leaves the operand as it is
                break;
            default:
                context.cursor.setError((short) 3);
                break;
        }
    }

    /** In deferred mode only the dependencies are followed; no value is pushed. */
    public void evaluateDeferred(EvalContext context) throws InterruptedException {
        evaluateInto(context);
    }

    /** The deferred step of a token: by default it only moves on. */
    public void evaluateInto(EvalContext context) throws InterruptedException {
        context.nextToken = this.next;
    }
    public void evaluateNamed(EvalContext context) throws InterruptedException { evaluate(context); }

    public void accept(SheetEngine engine) { }

    public void adjust(SheetEngine engine) { accept(engine); }

    public void collectReferences(ReferenceSet refs) { refs.add(this); }

    /** Writes the token's identity into the formula's byte code. */
    public void writeTo(Formula formula) {
        formula.writeInt(extra);
        formula.writeInt(offset);
    }

    public void hashInto(Formula formula) {
        formula.addHash(extra);
    }

    /** Writes the text form onto the parser's buffer stack. */
    public void render(FormulaParser parser) {
        Operator.emit((short) (extra & 0x1F), parser);
    }

    public void appendTo(FormulaParser parser) {
        render(parser);
    }

    public void writeRecord(RecordBuffer buffer) {
        buffer.writeTokenIdCopy(extra);
    }

    public void serialize(RecordBuffer buffer) { writeRecord(buffer); }

    /** Replaces an operand token that this one refers to. */
    public void replaceChild(FormulaToken old, FormulaToken replacement) {
        if (next == old) {
            next = replacement;
        }
        if (successor == old) {
            successor = replacement;
        }
        if (after == old) {
            after = replacement;
        }
    }

    public void release() {
        next = successor = after = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + extra + "," + offset + "]";
    }
}
