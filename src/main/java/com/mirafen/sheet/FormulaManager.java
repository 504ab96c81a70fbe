/*
 * Declares the formula engine's side of its contract with the sheet model and holds no state
 * itself. Formulas enter as text, token scanners, values, ranges or defined names and come back as
 * FormulaHandle objects, which callers keep and later pass back to the evaluate, evaluateRef,
 * refFor or addWatcher methods. The recalculation methods are declared to throw
 * InterruptedException, and every parse overload and text evaluation is declared to throw
 * RefException, so callers of those must handle both.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;
import com.mirafen.core.WorkbookRefSource;
import com.mirafen.formula.CellNode;
import com.mirafen.n.pivot.SelectionHandler;

/**
 * The formula engine as the sheet model uses it: compiling and parsing formulas, evaluating them,
 * recalculating books and keeping references right when sheets and cells move.
 * Implemented by formula.SheetEngine.
 */
public interface FormulaManager {
    void init(WorkbookList books, CellContext context);
    /**
     * calculateBook and recalculateIfPending share this InterruptedException contract, so any
     * caller driving a recalculation has to catch or pass it on.
     */
    void calculateChain(Workbook book, boolean check, boolean onlyModified) throws InterruptedException;
    void flushIfDirty();
    void flushAll();
    void onBookChanged(Workbook book);
    /**
     * The handle overloads evaluate at a row and column of a sheet or through a ResultSink and
     * declare no checked exception; only the text overload can throw RefException.
     */
    CellFormat2 evaluate(FormulaHandle formula, Cell sheet, int row, int col, boolean asArray);
    CellFormat2 evaluate(FormulaHandle formula, Cell sheet, int row, int col, boolean asArray, boolean keepReference);
    CellFormat2 evaluate(String text, Cell sheet, int row, int col, boolean asArray, NumberFormatSpec format) throws RefException;
    CellFormat2 evaluate(FormulaHandle formula, Cell sheet, ResultSink sink);
    /**
     * Takes a source block and a target block, each given as a book followed by six coordinates,
     * plus one flags word that applies to the whole move.
     */
    void adjustReferences(Workbook sourceBook, int sourceTop, int sourceRowFrom, int sourceColFrom, int sourceBottom,
            int sourceRowTo, int sourceColTo, Workbook targetBook, int targetTop, int targetRowFrom, int targetColFrom,
            int targetBottom, int targetRowTo, int targetColTo, int flags);
    void updateNameReferences(DefinedName name);
    void copySheets(Workbook sourceBook, Workbook targetBook, Cell[] copiedSheets);
    void reorderSheets(Workbook book, int[] order);
    void shiftSheets(Workbook book, int first, int last, int delta);
    CellData.Factory getCellFactory();
    CellData createCell(Cell sheet, CellEntry entry, int row, int col, FormulaHandle formula);
    String getFunctionName(int index, short code);
    ReferenceScanner createScanner(Workbook book, short code, boolean flag);
    CalcManager createCalculator(Workbook book);
    CellFormat2 createResult();
    ReferenceWalker createWalker(Workbook book, short code, boolean flag);
    void resetCalculation(Workbook book);
    void invalidate(Workbook book);
    void markRebuild();
    void requestRecalc();
    void recalculateIfPending(boolean check) throws InterruptedException;
    FormulaHandle compile(WorkbookRefSource source) throws CellException;
    FormulaHandle compile(CellValue value);
    FormulaHandle compile(CellRange range);
    /**
     * FormulaBuilder.resolveRange calls this overload on the target book it was given, or on its
     * own book when that target is null, so the same range may be compiled for different books.
     */
    FormulaHandle compile(Cell sheet, Workbook book, CellRange range);
    FormulaHandle compileName(DefinedName name);
    FormulaHandle compileExternalName(Workbook book, Workbook externalBook, DefinedName name);
    /**
     * The five parse overloads differ only in where the text comes from (String, TokenScanner with
     * or without ParseContext, TextBuffer) and in giving the position either as sheet, row and col
     * or as a ResultSink.
     */
    FormulaHandle parse(String text, Workbook book, Cell sheet, int row, int col, int options, short[] codes,
            NumberFormatSpec format) throws RefException;
    FormulaHandle parse(TokenScanner scanner, Workbook book, Cell sheet, int row, int col, int options, short[] codes,
            NumberFormatSpec format) throws RefException;
    FormulaHandle parse(TokenScanner scanner, ParseContext context, Workbook book, Cell sheet, int row, int col,
            int options, short[] codes, NumberFormatSpec format) throws RefException;
    FormulaHandle parse(TextBuffer text, Workbook book, Cell sheet, int row, int col, int options, short[] codes,
            NumberFormatSpec format) throws RefException;
    FormulaHandle parse(TextBuffer text, Workbook book, ResultSink sink, short[] codes, NumberFormatSpec format)
            throws RefException;
    void calculateBook(Workbook book, boolean check, boolean full) throws InterruptedException;
    void evaluateAt(Cell sheet, int row, int col);
    /**
     * FormulaBuilder's pivot data source calls this at row 0, col 0 with the book's settings as
     * the format, and turns a null result into a null reference string.
     */
    TextBuffer evaluateRef(FormulaHandle formula, Workbook book, Cell sheet, int row, int col, NumberFormatSpec format);
    TextBuffer evaluateRef(FormulaHandle formula, Workbook book, ResultSink sink, NumberFormatSpec format);
    void recalculateQuietly();
    boolean hasListener();
    /**
     * Only this overload declares WatcherException; the named-range overload below declares none.
     */
    Watcher addWatcher(Cell sheet, FormulaHandle formula, boolean first, boolean second) throws WatcherException;
    Watcher addWatcher(Workbook book, String name, CellRange range);
    Grid createGrid(Workbook book);
    Grid createGrid(Workbook book, Spreadsheet spreadsheet);
    SelectionHandler createSelectionHandler();
    CellNode createNode();
    CellNode mergeNode(CellNode node, Workbook book);
    /** A reference holder for a range of a sheet (chart series and other references held outside cells). */
    FormulaRef refForRange(Cell sheet, int index, CellRange range);

    /** A reference holder for a compiled formula. */
    FormulaRef refFor(FormulaHandle formula);

    /** A reference holder for an array of constant values. */
    FormulaRef refForGrid(com.mirafen.core.CellGrid grid);

    /** The value of a held reference, evaluated at row and col of sheet. */
    CellFormat2 formatFor(FormulaRef ref, Cell sheet, int row, int col, boolean asArray);

    /** The text of a held reference. */
    TextBuffer toText(FormulaRef ref, Workbook book, Cell sheet, int row, int col, NumberFormatSpec format);

    /** An empty value of the engine's kind. */
    CellFormat2 createFormat();
}
