/*
 * Gathers the reference tokens of one formula and steps through them, giving each one's sheet and
 * corner bounds. reset must come first: it clears what was collected, gathers the references of
 * every token in the formula's chain (only tokens with a sheet part when sheetRefsOnly is set) and
 * rewinds the position. Each next call moves to the following collected reference, and the getters
 * read from that current token.
 */
package com.mirafen.formula;

import com.mirafen.sheet.FormulaHandle;
import com.mirafen.sheet.ReferenceScanner;
import com.mirafen.sheet.ReferenceWalker;
import com.mirafen.sheet.Workbook;

/**
 * Walks the reference tokens of a formula: their sheet (for a sheet reference the first sheet it
 * names, else the book's sheet given by the code) and their bounds. With sheetRefsOnly set, only
 * references with a sheet part are visited.
 */
public class ReferenceIterator implements ReferenceScanner, ReferenceWalker {
    final SheetEngine engine;
    final Workbook book;
    final short sheetIndex;
    final boolean sheetRefsOnly;
    final ReferenceSet refs = new ReferenceSet();
    /**
     * -1 stands before the first reference, so the first next call lands on index 0.
     */
    int position = -1;
    FormulaToken current;

    public ReferenceIterator(SheetEngine engine, Workbook book, short sheetIndex, boolean sheetRefsOnly) {
        this.engine = engine;
        this.book = book;
        this.sheetIndex = sheetIndex;
        this.sheetRefsOnly = sheetRefsOnly;
    }

    @Override
    public void reset(FormulaHandle formula) {
        refs.tokens.clear();
        refs.sheets.clear();
        position = -1;
        current = null;
        if (formula instanceof Formula) {
            for (FormulaToken t = ((Formula) formula).head; t != null; t = t.next) {
                if (!sheetRefsOnly || t.getSheetRef() != null) {
                    t.collectReferences(refs);
                }
            }
        }
    }

    @Override
    public boolean next() {
        if (position + 1 >= refs.size()) {
            current = null;
            return false;
        }
        current = refs.get(++position);
        return true;
    }

    @Override
    public com.mirafen.sheet.Cell getSheet() {
        SheetRef ref = current == null ? null : current.getSheetRef();
        // A sheet reference with no node or a negative first sheet gives null rather than falling
        // back to the book's sheet.
        if (ref != null) {
            Workbook b = ref.node == null ? null : ref.node.book;
            return b == null || ref.firstSheet < 0 ? null : b.getSheet(ref.firstSheet);
        }
        return book == null || sheetIndex < 0 ? null : book.getSheet(sheetIndex);
    }

    @Override
    public int getRow1() { return current == null ? -1 : current.getRow1(); }
    @Override
    public int getCol1() { return current == null ? -1 : current.getCol1(); }
    @Override
    public int getRow2() { return current == null ? -1 : current.getRow2(); }
    @Override
    public int getCol2() { return current == null ? -1 : current.getCol2(); }
}
