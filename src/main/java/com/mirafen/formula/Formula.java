package com.mirafen.formula;

import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaHandle;
import com.mirafen.sheet.FormulaSource;
import com.mirafen.sheet.ParsedFormula;
import com.mirafen.sheet.Workbook;

import java.util.Arrays;

/**
 * A compiled formula: the token chain (head), a byte code image of the tokens used to find equal
 * formulas (EntryTable interns them), and flags. Flag bits: 1 volatile, 0x2000 always pending,
 * 0x4000 sticky, 0x10000 wrapped for the owner, 0x20000 array being resized.
 */
public class Formula implements FormulaHandle, ParsedFormula, FormulaSource, com.mirafen.sheet.Reference {
    public FormulaToken head;
    public FormulaToken firstToken;
    public FormulaToken token;
    public int flags;
    /** Next formula in the same EntryTable bucket. */
    public Formula next;
    public int slotIndex;
    int[] code = new int[16];
    int codeLength;
    int hash;
    boolean marked;
    int users;

    public Formula() {
    }

    /** Appends a word to the byte code image. */
    public void writeInt(int value) {
        if (codeLength == code.length) {
            code = Arrays.copyOf(code, code.length * 2);
        }
        code[codeLength++] = value;
        addHash(value);
    }

    public void addHash(int value) {
        hash = hash * 31 + value;
    }

    /** Builds the byte code image and hash from the token chain; call after head is set. */
    public void finish() {
        codeLength = 0;
        hash = 0;
        firstToken = token = head;
        for (FormulaToken t = head; t != null; t = t.next) {
            // the evaluation successor of a plain token is the next token of the chain
            if (t.successor == null) {
                t.successor = t.next;
            }
            if (t.after == null) {
                t.after = t.next;
            }
            t.writeTo(this);
            t.hashInto(this);
        }
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Formula && matches((Formula) other);
    }

    /** Equal byte code and equal tokens. */
    public boolean matches(Formula other) {
        if (other.codeLength != codeLength || other.hash != hash || other.flags != flags) {
            return false;
        }
        for (int i = 0; i < codeLength; i++) {
            if (code[i] != other.code[i]) {
                return false;
            }
        }
        FormulaToken a = head;
        FormulaToken b = other.head;
        while (a != null && b != null) {
            if (!a.equalTo(b)) {
                return false;
            }
            a = a.next;
            b = b.next;
        }
        return a == b;
    }

    /** A copy of the formula with its own tokens, for the sheet with the given id. */
    public Formula copyFor(int sheetId) {
        Formula copy = copy(null);
        copy.addHash(sheetId);
        return copy;
    }

    /** A copy with its own tokens. */
    /** A reference formula copied for another place or book. */
    public com.mirafen.sheet.Reference duplicate(com.mirafen.sheet.CopyContext context) {
        return copy(context);
    }

    public Formula copy(com.mirafen.core.EvalContext context) {
        Formula copy = new Formula();
        copy.flags = flags;
        FormulaToken last = null;
        for (FormulaToken t = head; t != null; t = t.next) {
            FormulaToken c = t.copy(context instanceof com.mirafen.sheet.CopyContext ? (com.mirafen.sheet.CopyContext) context : null);
            c.depth = t.depth;
            if (last == null) {
                copy.head = c;
            } else {
                last.next = c;
            }
            last = c;
        }
        // the jumps of the copied block markers go to the copies of their targets
        for (FormulaToken t = head, c = copy.head; t != null; t = t.next, c = c.next) {
            for (FormulaToken u = copy.head; u != null; u = u.next) {
                u.replaceChild(t, c);
            }
        }
        copy.finish();
        return copy;
    }

    public void addUser() { users++; }

    /** Marks the formula dead when no cell uses it any more. */
    public void mark() { marked = users <= 0; }
    public boolean isMarked() { return marked; }
    public void setSlot(int slot) { slotIndex = slot; }

    public boolean isVolatile() { return (flags & 1) != 0; }
    public boolean isPending() { return (flags & 0x2000) != 0; }
    public boolean isSticky() { return (flags & 0x4000) != 0; }
    public boolean isArray() { return head instanceof AreaToken; }
    public boolean isResizing() { return (flags & 0x20000) != 0; }
    public void setResizing(boolean on) { flags = on ? flags | 0x20000 : flags & ~0x20000; }

    /** Moves the range of an array formula. */
    public void setArrayRange(SheetEngine engine, int row1, int col1, int row2, int col2) {
        if (head instanceof AreaToken) {
            AreaToken area = (AreaToken) head;
            area.setRow1(row1);
            area.setCol1(col1);
            area.setRow2(row2);
            area.setCol2(col2);
            finish();
        }
    }

    /** A formula that is just one cell or area reference. */
    public boolean isRange() {
        return head != null && head.next == null && (head instanceof AreaRef || head instanceof CellRef);
    }

    public int getRow1() { return head == null ? 0 : head.getRow1(); }
    public int getCol1() { return head == null ? 0 : head.getCol1(); }
    public int getRow2() { return head == null ? 0 : head.getRow2(); }
    public int getCol2() { return head == null ? 0 : head.getCol2(); }

    /** Lets the tokens drop what they hold. */
    public void release() {
        for (FormulaToken t = head; t != null; ) {
            FormulaToken n = t.next;
            t.release();
            t = n;
        }
    }

    /** The range of a formula that is one reference (relative parts taken as written); null otherwise. */
    @Override
    public CellRange resolve(Workbook book) {
        if (!isRange()) {
            return null;
        }
        if (label == null) {
            label = rangeLabel();
        }
        return new CellRange(getRow1(), getCol1(), getRow2(), getCol2());
    }

    /** A range formula is labelled with its area in A1 form (A1:B2); other formulas have no label. */
    @Override
    public String getLabel() {
        if (label == null) {
            label = isRange() ? rangeLabel() : "";
        }
        return label;
    }

    String rangeLabel() {
        com.mirafen.core.TextBuffer text = new com.mirafen.core.TextBuffer(16);
        RefText.appendCell(text, getRow1(), getCol1(), false, false);
        if (getRow1() != getRow2() || getCol1() != getCol2()) {
            text.appendChar(':');
            RefText.appendCell(text, getRow2(), getCol2(), false, false);
        }
        return text.toString();
    }

    @Override
    public boolean isSameAs(FormulaSource other) {
        return other instanceof Formula && matches((Formula) other);
    }

    @Override
    public void flush() {
        label = null;
    }

    String label;

    public void dispose() {
        release();
        head = firstToken = token = null;
        next = null;
        codeLength = 0;
    }
}
