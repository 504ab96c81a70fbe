package com.mirafen.formula;

import com.mirafen.core.CellValue;
import com.mirafen.core.Slot;
import com.mirafen.sheet.CellFormat2;
import com.mirafen.sheet.FormulaHandle;
import com.mirafen.sheet.Watcher;
import com.mirafen.sheet.Workbook;

/**
 * Watches a formula on a sheet, or a named range of a book. After each recalculation the engine
 * lets it refresh: the formula is evaluated again and a changed value is counted. When cells move,
 * a watched range inside the moved block moves with it.
 */
public class FormulaWatcher extends Slot implements Watcher {
    final SheetEngine engine;
    com.mirafen.sheet.Cell sheet;
    FormulaHandle formula;
    final boolean asArray;
    final boolean keepReference;
    int row1;
    int col1;
    int row2;
    int col2;
    Workbook book;
    String name;
    final CellValue lastValue = new CellValue();
    int changes;

    public FormulaWatcher(SheetEngine engine, com.mirafen.sheet.Cell sheet, FormulaHandle formula, boolean asArray,
            boolean keepReference) {
        this.engine = engine;
        this.sheet = sheet;
        this.formula = formula;
        this.asArray = asArray;
        this.keepReference = keepReference;
        this.book = sheet == null ? null : sheet.getWorkbook();
    }

    public FormulaWatcher(SheetEngine engine, int row1, int col1, int row2, int col2, boolean asArray) {
        this(engine, null, null, asArray, false);
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
    }

    /** Binds the watcher to a book and, for a named range, to the name. */
    public void attach(SheetEngine engine, Workbook book, com.mirafen.sheet.Cell sheet, FormulaHandle formula, String name) {
        this.book = book;
        if (sheet != null) {
            this.sheet = sheet;
        }
        if (formula != null) {
            this.formula = formula;
        }
        this.name = name;
    }

    /** Evaluates the formula again; a different value than last time counts as a change. */
    public void refresh(SheetEngine engine) {
        if (formula == null || sheet == null) {
            return;
        }
        CellFormat2 result = engine.evaluate(formula, sheet, 0, 0, asArray, keepReference);
        if (result instanceof CellValue) {
            CellValue value = (CellValue) result;
            if (!value.equalsValue(lastValue)) {
                lastValue.assign(value);
                changes++;
            }
        }
    }

    public int getChangeCount() {
        return changes;
    }

    /**
     * A block of cells moved from the source book (sheets sourceTop..sourceBottom, rows and columns
     * of the two corners) to the target position; a watched range inside it moves along.
     */
    public void onMove(SheetEngine engine, Workbook sourceBook, int sourceTop, int sourceRowFrom, int sourceColFrom,
            int sourceBottom, int sourceRowTo, int sourceColTo, Workbook targetBook, int targetTop, int targetRowFrom,
            int targetColFrom, int targetBottom, int targetRowTo, int targetColTo, int flags) {
        if (sourceBook != book || formula != null) {
            return;
        }
        if (row1 >= sourceRowFrom && row2 <= sourceRowTo && col1 >= sourceColFrom && col2 <= sourceColTo) {
            int dr = targetRowFrom - sourceRowFrom;
            int dc = targetColFrom - sourceColFrom;
            row1 += dr;
            row2 += dr;
            col1 += dc;
            col2 += dc;
            book = targetBook;
        }
    }

    /** The watcher is dropped at the engine's next clean-up. */
    @Override
    public void remove() {
        mark();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FormulaWatcher)) {
            return false;
        }
        FormulaWatcher w = (FormulaWatcher) other;
        return w.engine == engine && w.sheet == sheet && w.formula == formula && w.row1 == row1 && w.col1 == col1
            && w.row2 == row2 && w.col2 == col2 && (name == null ? w.name == null : name.equals(w.name));
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(formula) * 31 + row1 * 17 + col1;
    }
}
