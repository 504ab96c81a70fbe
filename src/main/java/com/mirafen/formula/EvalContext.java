/*
 * Evaluates compiled formula token chains for spreadsheet cells on an operand stack of linked Cell
 * slots, where cursor marks the top and each operator leaves its result in the lower operand's
 * slot. runPending, evaluateCell and evaluateFormula set the position (workbook, sheet, row, col)
 * and start the tokens; evaluateLoop then drives the normal chain (currentToken) and the deferred
 * chain (nextToken) and stores the result in currentCell. While trackDeps is on, every reference
 * read goes through checkCell or trackRect, which compare each cell's stamp with the current
 * stamp; an out-of-date formula makes enterCell suspend the reader, evaluate that formula first,
 * and leaveCell resume the reader. Named nodes run in place between enterNode and leaveNode, and
 * the later members give functions their argument protocol (beginArgs, nextArg, failAt) and
 * accumulator and formatting helpers.
 */
package com.mirafen.formula;

import com.mirafen.CellModifyEvent;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.Criteria;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellNode;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.CellRow;
import com.mirafen.sheet.ChangeTracker;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.ScratchState;
import com.mirafen.sheet.SheetScratch;
import com.mirafen.sheet.Workbook;

import java.util.HashMap;

public class EvalContext extends Base {
    /**
     * Shared empty value that the readCell variants return for a reference to a cell that does not
     * exist; every such read returns this same object, so a caller that changed it would change
     * what all later reads see.
     */
    public CellValue emptyValue = new CellValue();
    public Workbook workbook;
    public com.mirafen.sheet.Cell sheet;
    public int col;
    public int row;
    public boolean enabled;
    public int depthLimit;
    public int pendingCount;
    /**
     * Number of the calculation under way: a cell whose stamp is below it has not been visited in
     * this calculation yet, and checkCell, trackRect and evaluateLoop set visited or finished
     * cells to it; maxDepth is also set to it when a volatile input is read.
     */
    public int stamp;
    public Recalculator recalc;
    /**
     * Queue index from which an out-of-date formula cell is calculated on demand: checkCell and
     * trackRect call enterCell for a FormulaCell whose getQueueIndex() is at least this value and
     * only stamp one below it.
     */
    public short threshold;
    /**
     * Level given to a cell or named node whose stored level is 65535 before its formula is
     * evaluated with tracking, as runPending, loadCurrent and enterNode do.
     */
    public int maxSlot;
    public FormulaCell currentCell;
    /**
     * Next cell for runPending, linked through nextPending; leaveCell moves it on when the cell it
     * finishes is this head, so runPending does not pick that cell a second time.
     */
    public FormulaCell pendingHead;
    /**
     * Normal chain; null ends it. readCell and its variants advance it themselves only after a
     * read succeeds, so a read that suspends leaves the same token to run again once leaveCell has
     * resumed the reader.
     */
    public FormulaToken currentToken;
    /**
     * Deferred chain, run through evaluateDeferred once the normal chain is empty; runPending and
     * loadCurrent start it instead of the normal chain for a cell whose level is already known.
     */
    public FormulaToken nextToken;
    /**
     * Highest level among the inputs read so far by the running formula; checkCell and trackRect
     * raise it, leaveCell and leaveNode keep the larger of the inner and the saved value, and
     * evaluateLoop stores it as the cell's level.
     */
    public int maxDepth;
    /**
     * Set when a volatile input is read or the running cell is already marked volatile;
     * evaluateLoop then marks the result cell volatile, leaveCell hands the reader its own flag or
     * the dependency's, and leaveNode stores no value for a node while it is set.
     */
    public boolean errored;
    /**
     * True during a deferred pass, in which operand values are not pushed: enterNode pushes no
     * cached value, leaveNode drops the node's result, and leaveCell tests it to decide whether to
     * push or drop a slot for the reader.
     */
    public boolean deferred;
    /**
     * When true, each cell or range read is checked through checkCell or trackRect, which may
     * suspend the reader; it is false in evaluateCell, in evaluateFormula and in the full re-run
     * after a deferred pass.
     */
    public boolean trackDeps;
    /**
     * Set by runPending and cleared by evaluateCell and, for its own span, by evaluateFormula;
     * enterNode copies it into trackDeps, so named nodes track dependencies only during queue
     * recalculation.
     */
    public boolean busy;
    public boolean traceEnabled;
    public boolean verbose = false;
    public ChangeTracker tracker;
    /**
     * Top of the operand stack: its prev is the slot below, its next the free slot that a push
     * moves into.
     */
    public Cell cursor;
    EvalContext parentContext;
    NumberFormatSpec formatSpec;
    public SheetEngine engine;
    /**
     * Stack slots, each holding its position in index and linked to its neighbours through prev
     * and next; rootCell sits below index 0, and ensureCapacity keeps at least 50 slots above the
     * cursor.
     */
    public Cell[] cellStack;
    /**
     * Second chain of cells built beside the first; each of the first 100 stack slots reaches the
     * spare of the same index through its scratch field.
     */
    public Cell[] spareStack;
    public int cellCount;
    Cell leftCell;
    Cell rightCell;
    short code;
    boolean truncated;
    int flags = 0;
    int tmpCount;
    int tmpLimit;
    int tmpMin;
    int tmpMax;
    long tick;
    double accR;
    double accS;
    double accT;
    double accU;
    double accV;
    JapaneseDate dateFirst;
    JapaneseDate dateSecond;
    JapaneseDate dateThird;
    JapaneseDate dateFourth;
    JapaneseDate dateFifth;
    JapaneseDate dateSixth;
    CellGrid gridA;
    CellGrid gridB;
    CellGrid gridC;
    CellGrid gridD;
    CellGrid gridE;
    double[] bufA = null;
    double[] bufB = null;
    double[] bufC = null;
    double[] bufD = null;
    double[] bufE = null;
    int[] indexA = null;
    int[] indexB = null;
    int[] indexC = null;
    int bufCount = 0;
    FormulaRenderer renderer;
    ValueCollector statsAcc = null;
    CellGrid gridScratch = new CellGrid();
    Accumulator acc1 = null;
    Accumulator acc2 = null;
    Accumulator acc3 = null;
    Accumulator acc4 = null;
    Accumulator acc5 = null;
    Accumulator acc6 = null;
    Accumulator acc7 = null;
    Accumulator acc8 = null;
    Accumulator acc9 = null;
    Accumulator acc10 = null;
    Accumulator acc11 = null;
    Accumulator acc12 = null;
    Accumulator acc13 = null;
    Accumulator2 secondAcc1 = null;
    Accumulator2 secondAcc2 = null;
    Accumulator2 secondAcc3 = null;
    Accumulator2 secondAcc4 = null;
    Accumulator2 secondAcc5 = null;
    Accumulator2 secondAcc6 = null;
    Accumulator2 secondAcc7 = null;
    Accumulator2 secondAcc8 = null;
    Accumulator2 secondAcc9 = null;
    Accumulator2 secondAcc10 = null;
    Accumulator2 secondAcc11 = null;
    Accumulator2 secondAcc12 = null;
    PairwiseRangeFunction populationCovariance = null;
    PairwiseRangeFunction pairwise2 = null;
    PairwiseRangeFunction pairwise3 = null;
    PairwiseRangeFunction pairwise4 = null;
    PairwiseRangeFunction pairwise5 = null;
    PairwiseRangeFunction pairwise6 = null;
    PairwiseRangeFunction pairwise7 = null;
    PairwiseRangeFunction pairwise8 = null;
    PairwiseRangeFunction pairwise9 = null;
    PairwiseRangeFunction pairwise10 = null;
    PairwiseRangeFunction pairwise11 = null;
    JapaneseDate dateScratch;
    TokenScanner scanner;
    ScratchState helper;
    SheetScratch sheetScratch;
    CriteriaMatcher criteriaMatcher;
    Criteria criteriaSpec;
    FormatBuffer formatBuffer;
    com.mirafen.sheet.CellRange rangeA;
    com.mirafen.sheet.CellRange rangeB;
    FormulaRenderer renderer2;
    CellGrid gridF;
    /**
     * Bottom of the stack with index −1; an empty stack has the cursor on it, and argAt returns it
     * for any index outside cellStack.
     */
    Cell rootCell;
    TextBuffer[] textBuffers;
    CellValue[] values;
    /**
     * State of pushRandom's generator; the seed has its low bit set, so it is never zero, the one
     * state the generator would keep forever.
     */
    private int rngState;
    /**
     * Frames of cells suspended by enterCell, newest first; leaveCell pops the top one onto
     * freeFrames, so frames are reused rather than allocated once a chain of that depth has been
     * seen.
     */
    FrameState frameStack;
    FrameState freeFrames;
    /**
     * Named-node evaluations opened by enterNode, newest first; leaveNode closes the top one and
     * keeps its entry on freeSaved, and evaluateLoop calls leaveNode whenever both chains are
     * empty and this list is not.
     */
    SavedEntry pendingSaved;
    SavedEntry freeSaved;
    BaseFunction func1;
    BaseFunction func2;
    BaseFunction func3;
    BaseFunction func4;
    BaseFunction func5;
    public HashMap<String, Cell> cellNames;

    /**
     * State enterNode saves before a named node's formula takes over and leaveNode restores;
     * recalc holds the resolveOnExit flag and wasVolatile holds the caller's trackDeps.
     */
    static class SavedEntry {
        CellNode node;
        boolean recalc;
        boolean wasVolatile;
        FormulaToken prevToken;
        FormulaToken prevNext;
        boolean wasDeferred;
        int prevMax;
        com.mirafen.sheet.Cell prevSheet;
        SavedEntry next;
    }

    /**
     * State enterCell saves before a dependency's formula takes over and leaveCell restores,
     * followed by the resume point of a range scan that trackRect broke off: sheetRef is non-null
     * only when leaveCell must resume the scan, and iteration and maxIteration are the sheet
     * reached and the last sheet of a multi-sheet range.
     */
    static class FrameState {
        FormulaCell cell;
        int savedRow;
        int savedCol;
        int savedLevel;
        boolean savedFlag;
        boolean savedDeferred;
        CellData data;
        SavedEntry savedEntry;
        FormulaToken tokenA;
        FormulaToken tokenB;
        boolean savedTrack;
        boolean popAfter;
        com.mirafen.sheet.Cell sheetRef;
        int startRow;
        int startCol;
        int baseRow;
        int baseCol;
        int endRow;
        int endCol;
        boolean clipped;
        int iteration;
        int maxIteration;
        FrameState nextFrame;
    }

    /**
     * Array mode follows the cell under calculation, so it holds for every token of that cell,
     * including names evaluated in place; with no current cell it is false.
     */
    public final boolean isActive() {
        return this.currentCell != null && this.currentCell.formula.isArray();
    }

    /**
     * peekTop converts the top in place; when that fails it returns null and the conversion's
     * error stays in the slot as the result.
     */
    public final void absTop() {
        Cell cell = this.peekTop();
        if (cell != null) {
            cell.number = Math.abs(cell.number);
        }
    }

    /**
     * takeNumeric leaves the cursor on the lower operand and returns it, so the upper one is its
     * next: for 3 + 4 the lower slot becomes 7 and the slot that held 4 lies above the cursor,
     * free for the next push.
     */
    public final void addTop() {
        Cell cell = this.takeNumeric();
        if (cell != null) {
            cell.number += cell.next.number;
        }
    }

    /**
     * The count slots are checked upward from the cursor's own index, so the cursor must already
     * sit on the first of them.
     */
    public boolean hasCells(int count) {
        return this.checkNumeric(count, this.cursor.index);
    }

    /**
     * The upper operand's text is appended to the lower one's buffer, which holds the result: "ab"
     * & "cd" leaves "abcd" in the lower slot.
     */
    public final void concatTop() {
        Cell cell = this.takeString();
        if (cell != null) {
            cell.text.append(cell.next.text);
        }
    }

    public final void moveBack() {
        this.cursor = this.cursor.prev;
    }

    /**
     * A zero divisor leaves error 2 in the result slot instead of an infinite or NaN quotient; 1 /
     * 0 never reaches the division.
     */
    public final void divideTop() {
        Cell cell = this.takeNumeric();
        if (cell != null) {
            Cell divisor = cell.next;
            if (divisor.number != 0.0) {
                cell.number /= divisor.number;
            } else {
                cell.setError((short) 2);
            }
        }
    }

    /**
     * hasActiveCursor resolves both operands and leaves the cursor on the lower one; compare gives
     * a negative, zero or positive sign for lower against upper, and the boolean replaces the
     * lower slot. The other comparison operators differ only in how they test that sign.
     */
    public final void testEqual() {
        if (this.hasActiveCursor()) {
            this.cursor.setBoolean(this.cursor.compare(this.cursor.next, this) == 0);
        }
    }

    public final void expTop() {
        Cell cell = this.peekTop();
        if (cell != null) {
            cell.number = Math.exp(cell.number);
        }
    }

    public final void testGreaterEq() {
        if (this.hasActiveCursor()) {
            this.cursor.setBoolean(this.cursor.compare(this.cursor.next, this) >= 0);
        }
    }

    /**
     * When the upper operand cannot be a number the cursor drops to the lower one, which takes the
     * upper's error only if the lower itself converts; so when both fail the lower operand's own
     * error wins, the left operand's error coming first. The cursor ends on the lower slot and
     * null is returned.
     */
    public final Cell takeNumeric() {
        Cell cell = this.cursor;
        if (!cell.isNumber() && !cell.toNumber(this)) {
            if ((this.cursor = cell.prev).toNumber(this)) {
                this.cursor.copyFrom(cell);
            }
            return null;
        }
        // With the upper operand numeric the lower one is converted next, and its failure leaves
        // its own error in place as the result.
        Cell next = this.cursor = cell.prev;
        if (!next.isNumber() && !next.toNumber(this)) {
            return null;
        }
        return next;
    }

    /**
     * In an array formula an operator or a function of one value works on the elements of arrays
     * and ranges: the result is an array as large as the larger of its operands (one or two on top
     * of the stack), where a one-row or one-column operand repeats along the other direction
     * (elements past a smaller operand are #N/A). False when the operator takes single values here.
     */
    final boolean applyToElements(FormulaToken operator, int operands) throws InterruptedException {
        // For a unary operator left and right are the same slot, so the loop below loads each
        // element into that one slot.
        Cell right = this.cursor;
        Cell left = operands == 2 ? right.prev : right;
        // Outside array formulas, or when neither operand holds an array or range, the operator
        // handles plain values itself.
        if (!this.isActive() || !left.isGridLike() && !right.isGridLike()) {
            return false;
        }
        // The non-short-circuit | makes both operands attempt the conversion; on failure the
        // result is the left operand's error when it has one, else what the right operand holds.
        if (!left.toGrid() | !right.toGrid()) {
            if (!left.isError()) {
                left.copyFrom(right);
            }
            this.cursor = left;
            return true;
        }
        CellGrid a = left.getGrid();
        CellGrid b = right.getGrid();
        // The output takes the larger height and width: a 1×3 left operand and a 2×1 right one
        // give a 2×3 result, whose cell (i, j) combines left[0][j] with right[i][0] through
        // element.
        int rows = Math.max(a.getHeight(), b.getHeight());
        int cols = Math.max(a.getWidth(), b.getWidth());
        CellGrid out = new CellGrid();
        out.resize(rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Each pair of elements is loaded as plain values and the operator runs with the
                // cursor on the right slot, as for scalar operands; its result is left in left and
                // copied out before the next pair overwrites both slots.
                left.loadValue(element(a, i, j));
                right.loadValue(element(b, i, j));
                this.cursor = right;
                operator.evaluate(this);
                out.getCell(i, j).assign(left);
            }
        }
        // Only after every element has been read does left give up its grid for the result, since
        // a is left's grid and is read inside the loop.
        left.clearGrid();
        left.ensureGrid(rows, cols).copyFrom(out);
        this.cursor = left;
        return true;
    }

    /** Element i, j of grid; a single row or column repeats, an element past it is #N/A. */
    static CellValue element(CellGrid grid, int i, int j) {
        // Example: in a 1×3 grid element(2, 1) reads row 0, column 1; in a 2×2 grid element(2, 0)
        // has r = 2, past the last row, and returns a new #N/A value rather than a cell of the
        // grid.
        int r = grid.getHeight() == 1 ? 0 : i;
        int c = grid.getWidth() == 1 ? 0 : j;
        if (r < grid.getHeight() && c < grid.getWidth()) {
            return grid.getCell(r, c);
        }
        CellValue missing = new CellValue();
        missing.setError((short) 7);
        return missing;
    }

    /**
     * The text form of takeNumeric: the lower operand's own error wins when both fail, and on
     * success the lower slot is returned with the cursor on it.
     */
    public final Cell takeString() {
        Cell cell = this.cursor;
        if (!cell.isString() && !cell.toText(this)) {
            if ((this.cursor = cell.prev).toText(this)) {
                this.cursor.copyFrom(cell);
            }
            return null;
        }
        Cell next = this.cursor = cell.prev;
        if (!next.isString() && !next.toText(this)) {
            return null;
        }
        return next;
    }

    /**
     * Picks one cell of the rectangle for a formula that needs a single value and pushes its
     * value. A single-column range takes the formula's row, a single-row range its column, a
     * single cell itself; in an array formula the row and column move from the range's first cell
     * by currentCell's distance from row and col. Example: a range over rows 2..9 of column 1 read
     * from row 4 pushes the value at row 4, column 1; read from row 12 it pushes an error.
     */
    public void moveWithin(com.mirafen.sheet.Cell cellIn, int minRow, int minCol, int maxRow, int maxCol) throws InterruptedException {
        int curRow = this.row;
        int curCol = this.col;
        if (this.isActive()) {
            curRow = minRow != maxRow ? minRow + (this.currentCell.row - curRow) : minRow;
            curCol = minCol != maxCol ? minCol + (this.currentCell.col - curCol) : minCol;
        } else if (minCol == maxCol && curRow >= minRow && curRow <= maxRow) {
            curCol = minCol;
        } else if (minRow == maxRow && curCol >= minCol && curCol <= maxCol) {
            curRow = minRow;
        } else if (minRow == maxRow && minCol == maxCol) {
            curRow = minRow;
            curCol = minCol;
        }
        // A position outside the rectangle pushes #N/A in an array formula and #VALUE! otherwise,
        // the codes 7 and 3 that element and failAt use.
        if (curRow >= minRow && curRow <= maxRow && curCol >= minCol && curCol <= maxCol) {
            this.pushCellValue(cellIn, curRow, curCol);
        } else {
            (this.cursor = this.cursor.next).setErrorCode(this.isActive() ? 7 : 3);
        }
    }

    /**
     * Chooses the cell as moveWithin does but only checks it as a dependency through trackCell,
     * pushing nothing; a position outside the rectangle is skipped, as there is no value to fail.
     */
    public void moveWithinTo(com.mirafen.sheet.Cell cellIn, int minRow, int minCol, int maxRow, int maxCol) throws InterruptedException {
        int curRow = this.row;
        int curCol = this.col;
        if (this.isActive()) {
            curRow = minRow != maxRow ? minRow + (this.currentCell.row - curRow) : minRow;
            curCol = minCol != maxCol ? minCol + (this.currentCell.col - curCol) : minCol;
        } else if (minCol == maxCol && curRow >= minRow && curRow <= maxRow) {
            curCol = minCol;
        } else if (minRow == maxRow && curCol >= minCol && curCol <= maxCol) {
            curRow = minRow;
        } else if (minRow == maxRow && minCol == maxCol) {
            curRow = minRow;
            curCol = minCol;
        }
        if (curRow >= minRow && curRow <= maxRow && curCol >= minCol && curCol <= maxCol) {
            this.trackCell(cellIn, curRow, curCol);
        }
    }

    /**
     * moveWithin on the current sheet.
     */
    public final void moveWithinSheet(int minRow, int minCol, int maxRow, int maxCol) throws InterruptedException {
        int curRow = this.row;
        int curCol = this.col;
        if (this.isActive()) {
            curRow = minRow != maxRow ? minRow + (this.currentCell.row - curRow) : minRow;
            curCol = minCol != maxCol ? minCol + (this.currentCell.col - curCol) : minCol;
        } else if (minCol == maxCol && curRow >= minRow && curRow <= maxRow) {
            curCol = minCol;
        } else if (minRow == maxRow && curCol >= minCol && curCol <= maxCol) {
            curRow = minRow;
        } else if (minRow == maxRow && minCol == maxCol) {
            curRow = minRow;
            curCol = minCol;
        }
        if (curRow >= minRow && curRow <= maxRow && curCol >= minCol && curCol <= maxCol) {
            this.pushCellValue(this.sheet, curRow, curCol);
        } else {
            (this.cursor = this.cursor.next).setErrorCode(this.isActive() ? 7 : 3);
        }
    }

    public final Workbook getWorkbook() {
        return this.workbook;
    }

    public final int getCol() {
        return this.col;
    }

    public final Cell getCursor() {
        return this.cursor;
    }

    public final Cell peekNext() {
        return this.cursor.next;
    }

    /**
     * Reads a referenced cell as a number for an operator whose other operand is on top of the
     * stack, returning the value instead of pushing it. Null means the result is already settled:
     * an error is on the cursor, or a dependency was suspended. Numbers, empty cells and booleans
     * come back as the stored cell, a missing cell as emptyValue, and text as its converted number
     * in the slot above the cursor.
     */
    public com.mirafen.core.CellValue readCell(int rowOff, boolean relRow, int colOff, boolean relCol) throws InterruptedException {
        // When the top operand itself fails, the token is skipped and the cell is never read,
        // since that error is the result.
        if (!this.cursor.isNumber() && !this.cursor.toNumber(this)) {
            this.currentToken = this.currentToken.next;
            return null;
        }
        // The masks wrap a relative address into 2^20 rows and 2^14 columns: from row 3 an offset
        // of −5 gives −2 & 0xfffff = 1048574, the last row, instead of a negative index.
        com.mirafen.sheet.CellData data = this.sheet.getCell(relRow ? rowOff + this.row & 0xfffff : rowOff, relCol ? colOff + this.col & 0x3fff : colOff);
        // A suspension returns before currentToken moves on, so this token runs again after
        // leaveCell, when the dependency is up to date.
        if (this.trackDeps && !this.checkCell(data, true)) {
            return null;
        }
        this.currentToken = this.currentToken.next;
        if (data != null) {
            if (!data.isNumber() && !data.isEmpty() && !data.isBoolean()) {
                if (data.isString()) {
                    // With sheet.lotusMode set, text in a referenced cell reads as zero instead of
                    // being parsed.
                    if (this.sheet.lotusMode) {
                        return com.mirafen.core.CellValue.ZERO;
                    }
                    // The slot above the cursor is scratch for the conversion; when the text does
                    // not parse, its error is copied onto the cursor so it becomes the operator's
                    // result.
                    Cell cell = this.cursor.next;
                    cell.assign(data);
                    if (cell.toNumber(this)) {
                        return cell;
                    }
                    this.cursor.copyFrom(cell);
                    return null;
                }
                // An error cell passes on its own code; any other kind of value becomes error 3.
                this.cursor.setError(data.isError() ? data.getErrorCode() : 3);
                return null;
            }
            return data;
        }
        return this.emptyValue;
    }

    /**
     * readCell with both offsets relative to the current row and column.
     */
    public com.mirafen.core.CellValue readCellAt(int rowOff, int colOff) throws InterruptedException {
        if (!this.cursor.isNumber() && !this.cursor.toNumber(this)) {
            this.currentToken = this.currentToken.next;
            return null;
        }
        com.mirafen.sheet.CellData data = this.sheet.getCell(rowOff + this.row & 0xfffff, colOff + this.col & 0x3fff);
        if (this.trackDeps && !this.checkCell(data, true)) {
            return null;
        }
        this.currentToken = this.currentToken.next;
        if (data != null) {
            if (!data.isNumber() && !data.isEmpty() && !data.isBoolean()) {
                if (data.isString()) {
                    if (this.sheet.lotusMode) {
                        return com.mirafen.core.CellValue.ZERO;
                    }
                    Cell cell = this.cursor.next;
                    cell.assign(data);
                    if (cell.toNumber(this)) {
                        return cell;
                    }
                    this.cursor.copyFrom(cell);
                    return null;
                }
                this.cursor.setError(data.isError() ? data.getErrorCode() : 3);
                return null;
            }
            return data;
        }
        return this.emptyValue;
    }

    public final Cell peekTop() {
        Cell cell = this.cursor;
        return !cell.isNumber() && !cell.toNumber(this) ? null : cell;
    }

    public final Cell popCursor() {
        Cell cell = this.cursor;
        this.cursor = cell.prev;
        return cell;
    }

    public final Cell backCursor() {
        return this.cursor = this.cursor.prev;
    }

    public final Cell forwardCursor() {
        return this.cursor = this.cursor.next;
    }

    /**
     * Like readCell, but it pushes a new slot typed 1, the type evaluateLoop gives numeric
     * results, and returns the value for the caller rather than storing it there; the top operand
     * is not checked first.
     */
    public com.mirafen.core.CellValue readCellMarked(int rowOff, boolean relRow, int colOff, boolean relCol) throws InterruptedException {
        CellData data;
        data = sheet.getCell(relRow ? rowOff + this.row & 0xfffff : rowOff, relCol ?
                colOff + this.col & 0x3fff : colOff);
        // The slot is pushed only after checkCell succeeds, so a token that suspends and runs
        // again does not push twice.
        if (this.trackDeps && !this.checkCell(data, true)) {
            return null;
        }
        (this.cursor = this.cursor.next).type = 1;
        this.currentToken = this.currentToken.next;
        if (data != null) {
            if (!data.isNumber() && !data.isEmpty() && !data.isBoolean()) {
                if (data.isString()) {
                    if (this.sheet.lotusMode) {
                        return com.mirafen.core.CellValue.ZERO;
                    }
                    Cell cell = this.cursor.next;
                    cell.assign(data);
                    if (cell.toNumber(this)) {
                        return cell;
                    }
                    this.cursor.copyFrom(cell);
                    return null;
                }
                this.cursor.setError(data.isError() ? data.getErrorCode() : 3);
                return null;
            }
            return data;
        }
        return this.emptyValue;
    }

    /**
     * readCellMarked with both offsets relative to the current row and column.
     */
    public com.mirafen.core.CellValue readCellMarkedAt(int rowOff, int colOff) throws InterruptedException {
        CellData data;
        data = sheet.getCell(rowOff + this.row & 0xfffff, colOff + this.col & 0x3fff);
        if (this.trackDeps && !this.checkCell(data, true)) {
            return null;
        }
        (this.cursor = this.cursor.next).type = 1;
        this.currentToken = this.currentToken.next;
        if (data != null) {
            if (!data.isNumber() && !data.isEmpty() && !data.isBoolean()) {
                if (data.isString()) {
                    if (this.sheet.lotusMode) {
                        return com.mirafen.core.CellValue.ZERO;
                    }
                    Cell cell = this.cursor.next;
                    cell.assign(data);
                    if (cell.toNumber(this)) {
                        return cell;
                    }
                    this.cursor.copyFrom(cell);
                    return null;
                }
                this.cursor.setError(data.isError() ? data.getErrorCode() : 3);
                return null;
            }
            return data;
        }
        return this.emptyValue;
    }

    public final int getRow() {
        return this.row;
    }

    public final Cell peekString() {
        Cell cell = this.cursor;
        return !cell.isString() && !cell.toText(this) ? null : cell;
    }

    public final void greaterThanTop() {
        if (this.hasActiveCursor()) {
            this.cursor.setBoolean(this.cursor.compare(this.cursor.next, this) > 0);
        }
    }

    public final void advanceCursor() {
        this.cursor = this.cursor.next;
    }

    /**
     * Intersection operator: replaces the lower operand with the part both areas share, as a plain
     * cell reference when that part is one cell; areas on different sheets, operands that are not
     * areas, or areas that do not meet leave an error in the lower slot.
     */
    public final void intersectTop() {
        Cell cell = this.cursor;
        Cell next = this.cursor = cell.prev;
        // merged records whether both operands are areas; it chooses error 1 for areas that do not
        // meet against error 3 for an operand that is no area.
        int merged = next.getArea(this.rangeA) && cell.getArea(this.rangeB) ? 1 : 0;
        com.mirafen.sheet.Cell targetSheet;
        if (merged != 0 && (targetSheet = next.sheet) == cell.sheet && this.rangeA.intersect(this.rangeB)) {
            // A one-cell intersection becomes a plain cell reference (getArea puts the column left, the row on top).
            if (this.rangeA.getFirstRow() == this.rangeA.getLastRow() && this.rangeA.getFirstCol() == this.rangeA.getLastCol()) {
                next.setCellRef(targetSheet, this.rangeA.getTop(), this.rangeA.getLeft());
            } else {
                next.setArea(targetSheet, this.rangeA);
            }
        } else {
            // propagateError(2) looks at the lower and then the upper slot and copies the first
            // error found into the lower one, so an operand's own error wins over the code the
            // operator would choose.
            this.propagateError(2);
            if (!next.isError()) {
                next.setErrorCode(merged != 0 ? 1 : 3);
            }
        }
    }

    public final void lessEqTop() {
        if (this.hasActiveCursor()) {
            this.cursor.setBoolean(this.cursor.compare(this.cursor.next, this) <= 0);
        }
    }

    public final void logTop() {
        Cell cell = this.peekTop();
        if (cell != null) {
            cell.number = Math.log(cell.number);
        }
    }

    public final void lessTop() {
        if (this.hasActiveCursor()) {
            this.cursor.setBoolean(this.cursor.compare(this.cursor.next, this) < 0);
        }
    }

    /**
     * Pushes an empty slot, whatever the slot held from an earlier use.
     */
    public final void clearCursor() {
        (this.cursor = this.cursor.next).setEmpty();
    }

    public final void multiplyTop() {
        Cell cell = this.takeNumeric();
        if (cell != null) {
            cell.number *= cell.next.number;
        }
    }

    public final void notEqualTop() {
        if (this.hasActiveCursor()) {
            this.cursor.setBoolean(this.cursor.compare(this.cursor.next, this) != 0);
        }
    }

    public final void percentTop() {
        Cell cell = this.peekTop();
        if (cell != null) {
            // Example: 50% reaches the stack as 50 and becomes 0.5 in place.
            cell.number /= 100.0;
        }
    }

    /**
     * Both operands come from takeNumeric and the result replaces the base in the lower slot; 0 ^
     * 0 gives error 6, and a negative base with an exponent strictly between 0 and 1 is accepted
     * only as an odd root.
     */
    public final void powerTop() {
        Cell cell = this.takeNumeric();
        if (cell != null) {
            try {
                double base = cell.number;
                double exponent = cell.next.number;
                if (base == 0.0 && exponent == 0.0) {
                    cell.setError((short) 6);
                } else if (base < 0.0 && exponent < 1.0 && exponent > 0.0) {
                    // a negative base only has a real root when the exponent is 1/n with odd n
                    double inv = 1.0 / exponent;
                    int rounded = (int) inv;
                    // The exponent's reciprocal must be an odd whole number within a tolerance
                    // relative to its size: −8 ^ (1/3) gives a reciprocal near 3, so the result is
                    // −(8^(1/3)) = −2; an exponent of 0.5 gives 2, which is even, and 0.4 gives
                    // 2.5, outside the tolerance, both error 6.
                    if (Math.abs(inv - rounded) < 1e-15 * (double) rounded && (rounded & 1) == 1) {
                        cell.number = -Math.pow(-base, exponent);
                    } else {
                        cell.setError((short) 6);
                    }
                } else {
                    cell.number = Math.pow(base, exponent);
                }
            } catch (ArithmeticException ex) {
                cell.setError((short) 6);
            }
        }
    }

    /**
     * Pushes a range over sheets firstSheet..lastSheet and, with tracking on, checks each sheet's
     * cells in turn. When a sheet's scan suspends, the frame enterCell has just pushed records
     * that sheet and the last one, so leaveCell carries the scan on over the later sheets.
     */
    void evalRows(Workbook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) throws InterruptedException {
        (this.cursor = this.cursor.next).setSheetsRange(book, firstSheet, firstRow, firstCol,
                lastSheet, lastRow, lastCol);
        if (this.trackDeps) {
            for (int sheetIndex = firstSheet; sheetIndex <= lastSheet; sheetIndex++) {
                if (!this.trackRect(book.getSheet(sheetIndex), firstRow, firstCol, firstRow,
                        firstCol, lastRow, lastCol, false)) {
                    this.frameStack.iteration = sheetIndex;
                    this.frameStack.maxIteration = lastSheet;
                    return;
                }
            }
        }
    }

    /**
     * evalRows without pushing the range, with the scan run whatever trackDeps says, for passes
     * that only follow dependencies.
     */
    void evalRowsRaw(Workbook book, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) throws InterruptedException {
        for (int sheetIndex = firstSheet; sheetIndex <= lastSheet; sheetIndex++) {
            if (!this.trackRect(book.getSheet(sheetIndex), firstRow, firstCol, firstRow,
                    firstCol, lastRow, lastCol, false)) {
                this.frameStack.iteration = sheetIndex;
                this.frameStack.maxIteration = lastSheet;
                return;
            }
        }
    }

    /**
     * Pushes a range on the current sheet and, with tracking on, scans its cells from the top-left
     * corner; a scan that suspends is resumed by leaveCell.
     */
    void pushRange(int startRow, int startCol, int endRow, int endCol) throws InterruptedException {
        (this.cursor = this.cursor.next).setRange(this.sheet, startRow, startCol, endRow, endCol);
        if (this.trackDeps) {
            this.trackRect(this.sheet, startRow, startCol, startRow,
                    startCol, endRow, endCol, false);
        }
    }

    /**
     * Dependency scan only, for passes where no value is pushed.
     */
    void evalRange(int startRow, int startCol, int endRow, int endCol) throws InterruptedException {
        this.trackRect(this.sheet, startRow, startCol, startRow,
                startCol, endRow, endCol, false);
    }

    /**
     * pushRange on the sheet given instead of the current one.
     */
    void pushSheetCell(com.mirafen.sheet.Cell cellIn, int startRow, int startCol, int endRow, int endCol) throws InterruptedException {
        (this.cursor = this.cursor.next).setRange(cellIn, startRow, startCol, endRow, endCol);
        if (this.trackDeps) {
            this.trackRect(cellIn, startRow, startCol, startRow, startCol, endRow, endCol, false);
        }
    }

    /**
     * evalRange on the sheet given instead of the current one.
     */
    void evalSheetCell(com.mirafen.sheet.Cell cellIn, int startRow, int startCol, int endRow, int endCol) throws InterruptedException {
        this.trackRect(cellIn, startRow, startCol, startRow, startCol,
                endRow, endCol, false);
    }

    /**
     * Scans the rectangle row by row from (rowIndex, colIndex), later rows starting at baseCol,
     * and raises maxDepth by what each cell says about its freshness. It returns false after
     * suspending at the first out-of-date formula at or past the threshold queue, true once the
     * scan ends. baseRow is only stored for leaveCell, which restarts later sheets of a
     * multi-sheet range from it.
     */
    boolean trackRect(com.mirafen.sheet.Cell sheetIn, int rowIndex, int colIndex, int baseRow, int baseCol, int lastRow, int lastCol, boolean clipped) throws InterruptedException {
        // Rows and columns past the stored cells are clipped; clipped records that part of the
        // rectangle has no cell, which finally raises maxDepth to recalc.maxLevel.
        // a resumed scan goes on over later sheets to the rectangle's own last row
        int endRow = lastRow;
        // Clamping uses sheetIn's own size, and endRow keeps the unclamped value, so each sheet of
        // a multi-sheet scan is clamped against its own rows.
        if (lastRow >= sheetIn.getRowCount()) {
            lastRow = sheetIn.getRowCount() - 1;
            clipped = true;
        }
        for (; rowIndex <= lastRow; rowIndex++) {
            CellRow cellRow = sheetIn.getRow(rowIndex);
            if (cellRow != null) {
                int rowLastCol = lastCol;
                com.mirafen.sheet.CellData[] cells = cellRow.cells;
                if (rowLastCol >= cellRow.size()) {
                    rowLastCol = cellRow.size() - 1;
                    clipped = true;
                }
                for (; colIndex <= rowLastCol; colIndex++) {
                    com.mirafen.sheet.CellData data = cells[colIndex];
                    if (data != null) {
                        // A stamp below the current one means the cell has not been visited in
                        // this calculation; any such cell that is not volatile is taken to be a
                        // FormulaCell.
                        if (data.getStamp() < this.stamp) {
                            if (!data.isVolatile()) {
                                FormulaCell formulaCell = (FormulaCell) data;
                                // Suspending leaves the stamp alone: evaluateLoop stamps the cell
                                // when it finishes, and the resumed scan starts at this very cell,
                                // now finds it up to date and counts its level.
                                if (formulaCell.getQueueIndex() >= this.threshold) {
                                    // suspend the scan and evaluate the dependency first
                                    this.enterCell(formulaCell, true);
                                    // The resume point keeps the unclamped endRow and lastCol, so
                                    // the resumed scan and any later sheet clamp again against
                                    // their own rows.
                                    this.frameStack.sheetRef = sheetIn;
                                    this.frameStack.startRow = rowIndex;
                                    this.frameStack.startCol = colIndex;
                                    this.frameStack.baseRow = baseRow;
                                    this.frameStack.baseCol = baseCol;
                                    this.frameStack.endRow = endRow;
                                    this.frameStack.endCol = lastCol;
                                    this.frameStack.clipped = clipped;
                                    // Zero and zero mean no further sheets; evalRows, evalRowsRaw
                                    // and pushSpanRef overwrite them for a multi-sheet range.
                                    this.frameStack.iteration = 0;
                                    this.frameStack.maxIteration = 0;
                                    return false;
                                }
                            } else {
                                // A volatile input sets maxDepth to the stamp and sets errored, so
                                // the reader is marked volatile itself when it finishes.
                                this.maxDepth = this.stamp;
                                this.errored = true;
                            }
                            // Stamping the visited cell makes a second read in this calculation
                            // take the up-to-date branch below.
                            data.setStamp(this.stamp);
                        } else if (!data.isVolatileResult()) {
                            if (data.getLevel() > this.maxDepth) {
                                this.maxDepth = data.getLevel();
                            }
                        } else {
                            this.maxDepth = this.stamp;
                            this.errored = true;
                        }
                    } else {
                        // An empty position inside the rectangle counts like a clipped one.
                        clipped = true;
                    }
                }
                // Only the first row resumes at colIndex: a scan of columns 2..6 suspended at (5,
                // 3) goes on from column 3 in row 5 but from column 2 in row 6 and below.
                colIndex = baseCol;
            } else {
                clipped = true;
            }
        }
        // When any part of the rectangle had no cell, the reader's level is raised to at least
        // recalc.maxLevel.
        if (clipped && this.recalc.maxLevel > this.maxDepth) {
            this.maxDepth = this.recalc.maxLevel;
        }
        return true;
    }

    /**
     * Single-cell form of trackRect's test: an out-of-date formula cell at or past the threshold
     * queue is entered, with popAfter passed on to enterCell, and false is returned; otherwise the
     * cell's level or volatility is folded into maxDepth and true is returned. A missing cell
     * raises maxDepth to recalc.maxLevel.
     */
    public boolean checkCell(com.mirafen.sheet.CellData data, boolean popAfter) throws InterruptedException {
        if (data != null) {
            if (data.getStamp() < this.stamp) {
                if (!data.isVolatile()) {
                    FormulaCell formulaCell = (FormulaCell) data;
                    if (formulaCell.getQueueIndex() >= this.threshold) {
                        this.enterCell(formulaCell, popAfter);
                        return false;
                    }
                } else {
                    this.maxDepth = this.stamp;
                    this.errored = true;
                }
                data.setStamp(this.stamp);
            } else if (!data.isVolatileResult()) {
                if (data.getLevel() > this.maxDepth) {
                    this.maxDepth = data.getLevel();
                }
            } else {
                this.maxDepth = this.stamp;
                this.errored = true;
            }
        } else if (this.recalc.maxLevel > this.maxDepth) {
            this.maxDepth = this.recalc.maxLevel;
        }
        return true;
    }

    /**
     * Pushes a reference, not a value; as the reference is already on the stack when checkCell
     * runs, it passes popAfter = true, and leaveCell drops whatever the dependency's evaluation
     * leaves above it.
     */
    public void pushRef(int rowOff, boolean relRow, int colOff, boolean relCol) throws InterruptedException {
        this.pushCellRef(this.sheet, relRow ? rowOff + this.row & 0xfffff : rowOff, relCol ? colOff + this.col & 0x3fff : colOff);
    }

    public void pushCellRef(com.mirafen.sheet.Cell sheetIn, int rowIndex, int colIndex) throws InterruptedException {
        this.forwardCursor().setCellRef(sheetIn, rowIndex, colIndex);
        if (this.trackDeps) {
            this.checkCell(sheetIn.getCell(rowIndex, colIndex), true);
        }
    }

    /**
     * Pushes the value of one cell; checkCell gets popAfter = false, so when it suspends nothing
     * is pushed here and leaveCell supplies the value, either the dependency's fresh result left
     * on top or, after a deferred pass, its stored value.
     */
    public void pushCellValue(com.mirafen.sheet.Cell sheetIn, int rowIndex, int colIndex) throws InterruptedException {
        com.mirafen.sheet.CellData data = sheetIn.getCell(rowIndex, colIndex);
        if (!this.trackDeps || this.checkCell(data, false)) {
            // The slot becomes a plain value whatever an earlier operand (a reference, an array)
            // left in it.
            this.cursor.next.clearRef();
            if (data != null) {
                // Types other than 2 carry their whole value in number, so only type 2 needs
                // assign to copy the rest.
                if (((this.cursor = this.cursor.next).type = data.type) != 2) {
                    this.cursor.number = data.number;
                } else {
                    this.cursor.assign(data);
                }
            } else {
                (this.cursor = this.cursor.next).setEmpty();
            }
        }
    }

    /**
     * Dependency check of a relative or absolute reference without pushing anything, for passes
     * that only follow dependencies.
     */
    public void trackRef(int rowOff, boolean relRow, int colOff, boolean relCol) throws InterruptedException {
        this.checkCell(this.sheet.getCell(relRow ? rowOff + this.row & 0xfffff : rowOff, relCol ? colOff + this.col & 0x3fff : colOff), true);
    }

    public void trackCell(com.mirafen.sheet.Cell sheetIn, int rowIndex, int colIndex) throws InterruptedException {
        this.checkCell(sheetIn.getCell(rowIndex, colIndex), true);
    }

    /**
     * The address wraps as in readCell before the value is pushed.
     */
    public void pushValue(int rowOff, boolean relRow, int colOff, boolean relCol) throws InterruptedException {
        this.pushCellValue(this.sheet, relRow ? rowOff + this.row & 0xfffff : rowOff, relCol ? colOff + this.col & 0x3fff : colOff);
    }

    public void pushValueAt(int rowOff, int colOff) throws InterruptedException {
        this.pushCellValue(this.sheet, rowOff + this.row & 0xfffff, colOff + this.col & 0x3fff);
    }

    public final void pushRandom() {
        // Park-Miller minimal standard generator (Schrage's method)
        int quotient = this.rngState / 127773;
        // 127773 and 2836 are the quotient and remainder of 2^31 − 1 by 16807, so neither product
        // overflows an int; a negative result is brought back into range by adding 2^31 − 1.
        this.rngState = 16807 * (this.rngState - quotient * 127773) - quotient * 2836;
        // The state stays in 1 .. 2^31 − 2, and the push below scales it by 1 / (2^31 − 1) into
        // (0, 1).
        if (this.rngState < 0) {
            this.rngState += Integer.MAX_VALUE;
        }
        (this.cursor = this.cursor.next).setNumber(4.656612875245797e-10 * this.rngState);
    }

    /**
     * Union operator: both operands must be areas on the same sheet; rangeA becomes what
     * CellRange.union gives for the two and replaces the lower operand as one area, whose cells
     * are checked when tracking is on. Other operands leave the first operand error or error 3.
     */
    public final void unionTop() throws InterruptedException {
        Cell cell = this.cursor;
        Cell next = this.cursor = cell.prev;
        if (next.getArea(this.rangeA) && cell.getArea(this.rangeB) && next.sheet == cell.sheet) {
            this.rangeA.union(this.rangeB);
            next.setArea(next.sheet, this.rangeA);
            if (this.trackDeps) {
                this.trackRect(next.sheet, this.rangeA.getFirstRow(), this.rangeA.getFirstCol(), this.rangeA.getFirstRow(),
                        this.rangeA.getFirstCol(), this.rangeA.getLastRow(), this.rangeA.getLastCol(), false);
            }
        } else {
            this.propagateError(2);
            if (!next.isError()) {
                next.setError((short) 3);
            }
        }
    }

    public final void signTop() {
        Cell cell = this.peekTop();
        if (cell != null && cell.number != 0.0) {
            // Zero is excluded by the test above, so <= 0 meets only negatives: −7 gives −1, 0.2
            // gives 1.
            cell.number = cell.number <= 0.0 ? -1.0 : 1.0;
        }
    }

    public final void sqrtTop() {
        Cell cell = this.peekTop();
        if (cell != null) {
            double value = cell.number;
            if (value > 0.0) {
                cell.number = Math.sqrt(value);
            } else if (value == 0.0) {
                // The zero branch writes +0.0, so −0.0 does not come out as the −0.0 Math.sqrt
                // would give.
                cell.number = 0.0;
            } else {
                cell.setError((short) 6);
            }
        }
    }

    public final void subtractTop() {
        Cell cell = this.takeNumeric();
        if (cell != null) {
            cell.number -= cell.next.number;
        }
    }

    public final void negateTop() {
        Cell cell = this.peekTop();
        if (cell != null) {
            cell.number = -cell.number;
        }
    }

    /**
     * Reads the upper operand through renderer2 and writes it into the lower one, which holds the
     * result; when reading fails, the first operand error or error 3 is left there.
     */
    public final void renderPairTop() {
        Cell cell = this.cursor;
        Cell next = this.cursor = cell.prev;
        if (cell.readRenderer(this.renderer2)) {
            next.writeRenderer(this.renderer2);
        } else {
            this.propagateError(2);
            if (!next.isError()) {
                next.setError((short) 3);
            }
        }
    }

    /**
     * Computed at most once per calculation: recalc remembers the stamp of its last computation,
     * so every formula that asks in the same calculation gets the cached value.
     */
    double primaryStatistic() {
        Recalculator recalc = this.recalc;
        if (recalc.firstStamp != this.stamp) {
            recalc.stats.load(this.engine.host);
            recalc.stats.computeFirst();
            recalc.firstValue = recalc.stats.result;
            recalc.firstStamp = this.stamp;
        }
        return recalc.firstValue;
    }

    /**
     * computeSecond works on what primaryStatistic loads, so primaryStatistic runs first to make
     * sure that load belongs to this calculation.
     */
    double secondaryStatistic() {
        Recalculator recalc = this.recalc;
        if (recalc.secondStamp != this.stamp) {
            this.primaryStatistic();
            recalc.stats.computeSecond();
            recalc.secondValue = recalc.stats.result;
            recalc.secondStamp = this.stamp;
        }
        return recalc.secondValue;
    }

    /**
     * Keeps at least 50 slots above the cursor: with cellCount 100 and the cursor at index 60, 110
     * > 100 and the stack grows.
     */
    final void ensureCapacity() {
        if (this.cursor.index + 50 > this.cellCount) {
            this.growStack();
        }
    }

    /**
     * Grows by half, or further when the cursor needs it: 100 slots with the cursor at 60 become
     * 150; a 150-slot stack with the cursor at 140 needs 190 and becomes 225. Old cells keep their
     * links and indexes, so the cursor stays valid.
     */
    void growStack() {
        int newSize = this.cellCount + this.cellCount / 2;
        if (this.cursor.index + 50 > newSize) {
            newSize = this.cursor.index + 50;
        }
        Cell[] grown = new Cell[newSize];
        System.arraycopy(this.cellStack, 0, grown, 0, this.cellCount);
        Cell last = grown[this.cellCount - 1];
        for (int i = this.cellCount; i < newSize; i++) {
            Cell added = grown[i] = new Cell(this, this.engine.host);
            added.index = i;
            if (i > this.cellCount) {
                last.next = added;
            }
            added.prev = last;
            last = added;
        }
        // The loop links the first new slot back to the old last one but not forward; this
        // completes the chain.
        grown[this.cellCount - 1].next = grown[this.cellCount];
        this.cellStack = grown;
        this.cellCount = newSize;
    }

    /**
     * Builds rootCell with 100 linked stack slots above it, the spare chain and the scratch
     * objects the functions share. The closing pushRandom mixes the seed once and leaves the
     * cursor on slot 0; runPending, evaluateCell, evaluate and reset put it back on rootCell.
     */
    EvalContext(SheetEngine engine) {
        this.engine = engine;
        this.formatSpec = this.engine.host.getSettings();
        Cell root = new Cell(this, engine.host);
        this.rootCell = root;
        this.cursor = root;
        Cell last = root;
        this.rootCell.index = -1;
        int size = 100;
        Cell[] stack = new Cell[size];
        for (int i = 0; i < size; i++) {
            Cell added = new Cell(this, engine.host);
            last.next = added;
            stack[i] = added;
            added.index = i;
            added.prev = last;
            last = added;
        }
        // spareLast starts as a head cell outside the spare array, so spare[0].prev is that head
        // rather than null.
        Cell spareLast = new Cell(this, engine.host);
        Cell[] spare = new Cell[size];
        for (int i = 0; i < size; i++) {
            Cell added = new Cell(this, engine.host);
            spareLast.next = added;
            spare[i] = added;
            stack[i].scratch = added;
            added.index = i;
            added.prev = spareLast;
            spareLast = added;
        }
        this.cellStack = stack;
        this.cellCount = stack.length;
        this.spareStack = spare;
        // the snapshot of a multi-valued token's operands (MultiCellFormula), up to 255 arguments
        this.tempCells = new Cell[255];
        for (int i = 0; i < this.tempCells.length; i++) {
            this.tempCells[i] = new Cell(this, engine.host);
        }
        this.dateScratch = new JapaneseDate();
        this.dateFirst = new JapaneseDate();
        this.dateSecond = new JapaneseDate();
        this.dateThird = new JapaneseDate();
        this.dateFourth = new JapaneseDate();
        this.dateFifth = new JapaneseDate();
        this.dateSixth = new JapaneseDate();
        this.gridA = new CellGrid();
        this.gridB = new CellGrid();
        this.gridC = new CellGrid();
        this.gridD = new CellGrid();
        this.gridE = new CellGrid();
        this.scanner = new TokenScanner(this.engine.host);
        this.helper = new ScratchState();
        this.sheetScratch = new SheetScratch();
        this.criteriaMatcher = new CriteriaMatcher(this.engine.host);
        this.criteriaSpec = new Criteria();
        this.formatBuffer = new FormatBuffer();
        this.rangeA = new CellRange();
        this.rangeB = new CellRange();
        this.renderer2 = new FormulaRenderer();
        this.renderer = new FormulaRenderer();
        this.gridF = new CellGrid();
        // Setting the low bit keeps the seed from ever being zero.
        this.rngState = Math.abs((int) System.currentTimeMillis()) | 1;
        this.pushRandom();
    }

    @Override
    public Copyable newInstance(com.mirafen.core.EvalContext copyInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CellSink source, com.mirafen.core.EvalContext copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Drops the references to the book, the sheet and the chains so the context keeps none between
     * evaluations; reset calls it.
     */
    void release() {
        this.workbook = null;
        this.sheet = null;
        this.pendingHead = null;
        this.currentCell = null;
        this.nextToken = null;
        this.currentToken = null;
        this.recalc = null;
        this.helper.clear();
    }

    /**
     * Suspends the running formula to evaluate an out-of-date formula cell first: the reader's
     * position, tokens, flags and open named nodes go onto a frame, and loadCurrent makes the
     * dependency current. Its tokens then run in evaluateLoop on the same stack above the reader's
     * operands until leaveCell restores the reader.
     */
    final void enterCell(FormulaCell cell, boolean popAfter) throws InterruptedException {
        FrameState frame = this.freeFrames;
        if (frame != null) {
            this.freeFrames = frame.nextFrame;
        } else {
            frame = new FrameState();
        }
        frame.cell = this.currentCell;
        frame.savedRow = this.row;
        frame.savedCol = this.col;
        frame.savedLevel = this.maxDepth;
        frame.savedFlag = this.errored;
        frame.data = cell;
        // The dependency starts with no open named nodes, so evaluateLoop's pendingSaved == null
        // test sees only its own; leaveCell restores the reader's list.
        frame.savedEntry = this.pendingSaved;
        this.pendingSaved = null;
        frame.tokenA = this.currentToken;
        frame.tokenB = this.nextToken;
        frame.savedDeferred = this.deferred;
        frame.savedTrack = this.trackDeps;
        frame.popAfter = popAfter;
        frame.nextFrame = this.frameStack;
        this.frameStack = frame;
        this.currentCell = cell;
        this.loadCurrent();
        // Room is made here for the dependency's operands above the reader's.
        this.ensureCapacity();
    }

    /**
     * Calculates each cell on the pendingHead chain in turn. A cell already stamped in this
     * calculation, such as one calculated earlier as another cell's dependency, is skipped;
     * otherwise the same choice as in loadCurrent is made between a deferred pass and a full
     * evaluation with tracking, and evaluateLoop finishes the cell.
     */
    void runPending() throws InterruptedException {
        this.cursor = this.rootCell;
        this.busy = true;
        while (this.pendingHead != null) {
            if (this.traceEnabled) {
                this.engine.host.checkInterrupted();
            }
            FormulaCell pending = this.pendingHead;
            if (pending.row == 6 && pending.col == 192) {
                int marker = 0;
                marker++;
            }
            this.currentCell = pending;
            this.pendingHead = pending.nextPending;
            if (pending.getStamp() < this.stamp) {
                pending.prepare();
                this.errored = pending.isMarkedVolatile();
                this.maxDepth = pending.getLevel();
                this.row = pending.row;
                this.col = pending.col;
                this.workbook = (this.sheet = pending.sheet).workbook;
                Formula formula = pending.formula;
                // With none of the 0x6001 flag bits set and a level already known, only the
                // deferred chain runs to check the inputs' levels; evaluateLoop re-runs the normal
                // chain if one turns out above the cell's level.
                if ((formula.flags & 0x6001) == 0) {
                    if (this.maxDepth != 65535) {
                        this.deferred = true;
                        (this.nextToken = formula.firstToken).evaluateDeferred(this);
                    } else {
                        pending.setLevel(this.maxDepth = this.maxSlot);
                        this.trackDeps = true;
                        (this.currentToken = formula.firstToken).evaluate(this);
                    }
                } else {
                    // Flag bit 1 sets maxDepth to the stamp from the start, the value a volatile
                    // input gives.
                    if (this.maxDepth == 65535) {
                        pending.setLevel(this.maxDepth = this.maxSlot);
                    }
                    if ((formula.flags & 1) != 0) {
                        this.maxDepth = this.stamp;
                    }
                    this.trackDeps = true;
                    (this.currentToken = formula.firstToken).evaluate(this);
                }
                this.evaluateLoop();
            }
        }
    }

    /**
     * Evaluates one cell outside queue recalculation, without dependency tracking; an interruption
     * abandons the result and gives false, a function that fails leaves error 8 in the cell.
     */
    boolean evaluateCell(FormulaCell cell) {
        this.cursor = this.rootCell;
        this.trackDeps = false;
        this.busy = false;
        this.errored = false;
        this.traceEnabled = false;
        this.pendingHead = null;
        this.currentCell = cell;
        cell.prepare();
        this.row = cell.row;
        this.col = cell.col;
        this.workbook = (this.sheet = cell.sheet).workbook;
        boolean done = true;
        try {
            (this.currentToken = cell.formula.firstToken).evaluate(this);
            this.evaluateLoop();
        } catch (InterruptedException ex) {
            // an interrupted evaluation is abandoned
            done = false;
        } catch (RuntimeException ex) {
            // the cells after it are still calculated
            cell.setError((short) 8);
        }
        // Level 65535 and stamp 0 leave the cell as if never calculated, so the next queue
        // recalculation gives it a level again and does not take this result as current.
        cell.setLevel(65535);
        cell.setStamp(0);
        return done;
    }

    /**
     * Makes the same decision as runPending but only sets the chains for evaluateLoop to run: a
     * deferred pass has currentToken null, so the loop goes straight to nextToken.
     */
    final void loadCurrent() throws InterruptedException {
        this.currentCell.prepare();
        this.errored = this.currentCell.isMarkedVolatile();
        this.maxDepth = this.currentCell.getLevel();
        this.row = this.currentCell.row;
        this.col = this.currentCell.col;
        this.workbook = (this.sheet = this.currentCell.sheet).workbook;
        Formula formula = this.currentCell.formula;
        if ((formula.flags & 0x6001) == 0) {
            if (this.maxDepth != 65535) {
                this.nextToken = formula.firstToken;
                this.currentToken = null;
                this.deferred = true;
            } else {
                this.currentCell.setLevel(this.maxDepth = this.maxSlot);
                this.currentToken = formula.firstToken;
                this.nextToken = null;
                this.deferred = false;
                this.trackDeps = true;
            }
        } else {
            if (this.maxDepth == 65535) {
                this.currentCell.setLevel(this.maxDepth = this.maxSlot);
            }
            if ((formula.flags & 1) != 0) {
                this.maxDepth = this.stamp;
            }
            this.currentToken = formula.firstToken;
            this.nextToken = null;
            this.deferred = false;
            this.trackDeps = true;
        }
    }

    /**
     * Evaluates a named node in place. A node already stamped in this calculation supplies its
     * stored value, not pushed in a deferred pass, and its level. Otherwise the caller's chain
     * state is saved on pendingSaved and the node's formula becomes the current chain, evaluated
     * in full even inside a deferred pass, until evaluateLoop calls leaveNode when it ends.
     */
    final void enterNode(CellNode node, com.mirafen.sheet.Cell sheetIn, boolean resolveOnExit) {
        if (node.getStamp() >= this.stamp) {
            if (!this.deferred) {
                (this.cursor = this.cursor.next).copyFrom((Cell) node.value);
            }
            if (node.getLevel() > this.maxDepth) {
                this.maxDepth = node.getLevel();
            }
        } else {
            SavedEntry saved = this.freeSaved;
            if (saved != null) {
                this.freeSaved = saved.next;
            } else {
                saved = new SavedEntry();
            }
            saved.node = node;
            saved.recalc = resolveOnExit;
            saved.prevToken = this.currentToken;
            saved.prevNext = this.nextToken;
            saved.wasDeferred = this.deferred;
            saved.wasVolatile = this.trackDeps;
            saved.prevMax = this.maxDepth;
            saved.prevSheet = this.sheet;
            this.maxDepth = node.getLevel();
            if (this.maxDepth == 65535) {
                node.setLevel(this.maxDepth = this.maxSlot);
            }
            Formula formula = node.getFormula();
            if ((formula.flags & 1) != 0) {
                this.maxDepth = this.stamp;
            }
            this.sheet = sheetIn;
            this.workbook = sheetIn.workbook;
            this.currentToken = formula.firstToken;
            this.nextToken = null;
            this.deferred = false;
            // Tracking inside the node follows busy, so it is on only during queue recalculation,
            // whatever the caller had.
            this.trackDeps = this.busy;
            saved.next = this.pendingSaved;
            this.pendingSaved = saved;
            this.ensureCapacity();
        }
    }

    /**
     * Finishes a dependency started by enterCell and resumes its reader: the dependency moves
     * between the recalculation queues by the level it reached, the reader's state comes back from
     * the frame, and a range scan that the suspension broke off is resumed.
     */
    final void leaveCell() throws InterruptedException {
        FrameState frame = this.frameStack;
        // Moving the head on keeps runPending from picking the same cell again.
        if (this.currentCell == this.pendingHead) {
            this.pendingHead = this.currentCell.nextPending;
        }
        this.recalc.queues[this.currentCell.getQueueIndex()].remove(this.currentCell);
        // Example: a finished level of 0 or 1 gives queue 1, a level of 5 queue 2; in the reader's
        // own queue replace is used with the reader as its first argument, elsewhere add.
        byte queueIndex = (byte) (this.maxDepth < 2 ? 1 : 2);
        if (queueIndex == frame.cell.getQueueIndex()) {
            this.recalc.queues[queueIndex].replace(frame.cell, this.currentCell);
        } else {
            this.recalc.queues[queueIndex].add(this.currentCell);
        }
        this.frameStack = frame.nextFrame;
        this.currentToken = frame.tokenA;
        this.nextToken = frame.tokenB;
        this.pendingSaved = frame.savedEntry;
        this.currentCell = frame.cell;
        // errored becomes the dependency's flag or the reader's, so a volatile input anywhere
        // along the chain marks the reader too.
        if (frame.savedFlag) {
            this.errored = true;
        }
        // With popAfter the reader pushed its reference itself, so a result the dependency left on
        // the stack after a full evaluation is dropped. Otherwise the reader expects a value:
        // after a full evaluation the dependency's result is already on top, and after a deferred
        // pass, which pushed nothing, the stored value is pushed here.
        if (frame.popAfter) {
            if (!this.deferred) {
                this.cursor = this.cursor.prev;
            }
        } else if (this.deferred) {
            CellData data = frame.data;
            if (((this.cursor = this.cursor.next).type = data.type) != 2) {
                this.cursor.number = data.number;
            } else {
                this.cursor.assign(data);
            }
        }
        this.deferred = frame.savedDeferred;
        this.trackDeps = frame.savedTrack;
        // The reader's level stays at least what it had read before the suspension as well as what
        // the dependency reached.
        if (frame.savedLevel > this.maxDepth) {
            this.maxDepth = frame.savedLevel;
        }
        this.row = frame.savedRow;
        this.col = frame.savedCol;
        this.workbook = (this.sheet = this.currentCell.sheet).workbook;
        // Example: a scan over sheets 2..4 suspended on sheet 2 has iteration 2 and maxIteration
        // 4; the loop finishes sheet 2 and then scans sheets 3 and 4 from baseRow and baseCol. A
        // single-sheet scan has both at 0 and ends after the first trackRect.
        if (frame.sheetRef != null) {
            // resume the interrupted range scan, continuing over the remaining sheets
            boolean scanned;
            while ((scanned = this.trackRect(frame.sheetRef, frame.startRow, frame.startCol, frame.baseRow, frame.baseCol, frame.endRow, frame.endCol, frame.clipped))
                    && ++frame.iteration <= frame.maxIteration) {
                frame.sheetRef = frame.sheetRef.workbook.getSheet(frame.iteration);
                frame.startRow = frame.baseRow;
                frame.startCol = frame.baseCol;
            }
            if (!scanned) {
                // suspended again: the new frame goes on over the sheets left
                this.frameStack.iteration = frame.iteration;
                this.frameStack.maxIteration = frame.maxIteration;
            }
            // Clearing the resume point keeps a reused frame from resuming this scan again.
            frame.sheetRef = null;
        }
        frame.nextFrame = this.freeFrames;
        this.freeFrames = frame;
    }

    public void pushError(short errorCode) {
        this.forwardCursor().setError(errorCode);
    }

    /**
     * Evaluates a formula at another position without dependency tracking, leaves its result on
     * top of the stack and restores the position and flags afterwards. The loop runs the chain and
     * closes each named node opened within it, stopping once pendingSaved is back to the entry it
     * had on entry, so the caller's open nodes stay open.
     */
    public void evaluateFormula(Formula formula, com.mirafen.sheet.Cell sheetIn, int rowIndex, int colIndex) throws InterruptedException {
        this.ensureCapacity();
        Workbook savedWorkbook = this.workbook;
        com.mirafen.sheet.Cell savedSheet = this.sheet;
        int savedRow = this.row;
        int savedCol = this.col;
        boolean savedTrack = this.trackDeps;
        boolean savedBusy = this.busy;
        FormulaToken savedToken = this.currentToken;
        SavedEntry savedEntry = this.pendingSaved;
        this.sheet = sheetIn;
        this.workbook = sheetIn.workbook;
        this.row = rowIndex;
        this.col = colIndex;
        this.deferred = false;
        this.busy = false;
        this.trackDeps = false;
        this.nextToken = null;
        (this.currentToken = formula.firstToken).evaluate(this);
        while (true) {
            if (this.currentToken != null) {
                this.currentToken.evaluate(this);
                continue;
            }
            if (this.pendingSaved == savedEntry) {
                break;
            }
            this.leaveNode();
        }
        this.currentToken = savedToken;
        this.busy = savedBusy;
        this.trackDeps = savedTrack;
        this.col = savedCol;
        this.row = savedRow;
        this.sheet = savedSheet;
        this.workbook = savedWorkbook;
    }

    /**
     * Runs the current cell's chains to the end, closing named nodes as their chains end and
     * resuming suspended readers through leaveCell, until the cell that started it is finished
     * with no frame left. A deferred pass ends either in a full re-run, when an input's level is
     * above the cell's, or with the stored value kept; a full evaluation stores the result, level
     * and stamp.
     */
    void evaluateLoop() throws InterruptedException {
        while (true) {
            if (this.currentCell.row == 0 && this.currentCell.col == 7) {
                int marker = 0;
                marker++;
            }
            while (this.currentToken != null) {
                this.currentToken.evaluate(this);
            }
            // A deferred token can set currentToken, in which case the outer loop goes back to the
            // normal chain.
            if (this.nextToken != null) {
                do {
                    this.nextToken.evaluateDeferred(this);
                } while (this.nextToken != null);
                if (this.currentToken != null) {
                    continue;
                }
            }
            if (this.pendingSaved == null) {
                Cell result = this.cursor;
                if (this.deferred) {
                    // An input above the cell's own level means the stored value may be out of
                    // date: the formula runs again in full, with tracking off, and ends in the
                    // full-evaluation branch below.
                    if (this.maxDepth > this.currentCell.getLevel()) {
                        this.trackDeps = false;
                        this.deferred = false;
                        (this.currentToken = this.currentCell.formula.firstToken).evaluate(this);
                        continue;
                    }
                    if (this.errored) {
                        this.currentCell.markVolatile();
                    }
                    this.currentCell.setStamp(this.stamp);
                    this.currentCell.finishCalc();
                    // The outermost cell returns here; a dependency finished in a deferred pass
                    // resumes its reader through leaveCell.
                    if (this.frameStack == null) {
                        this.deferred = false;
                        return;
                    }
                    this.leaveCell();
                    continue;
                }
                // In an array formula an array or range result stays whole: setResult gives each
                // cell of the array its element.
                if (!this.isActive() || !result.isGridLike() || !result.toGrid()) {
                    // a range that neither the cell's row nor its column crosses gives its first cell, as an array gives its first element
                    if (result.isAreaReference() && (this.row < result.row || this.row > result.endRow) && (this.col < result.col || this.col > result.endCol)) {
                        result.setRef(result.sheet, result.row, result.col);
                    }
                    result.resolve(this);
                }
                // An empty single result is stored as 0.
                if (result.isEmpty() && !result.isArray()) {
                    result.setZero();
                }
                if (result.isNumber() && !result.isArray()) {
                    if (this.workbook.recordTrace) {
                        this.currentCell.getTrace().record(this.engine.host, result);
                    }
                    // With iterative calculation another round is asked for when the value moves
                    // by more than maxChange and iterations remain: old 10, new 10.0005 and
                    // maxChange 0.001 ask for none, new 10.01 for one. An old value that was not a
                    // number always asks for another round.
                    if (this.errored) {
                        this.currentCell.markVolatile();
                        if (this.workbook.iterate && !this.recalc.hasPending) {
                            if (this.currentCell.isNumber()) {
                                double delta = result.number - this.currentCell.number;
                                if ((delta < 0.0 ? -delta : delta) > this.workbook.maxChange && this.recalc.iteration < this.workbook.maxIterations) {
                                    this.recalc.hasPending = true;
                                }
                            } else {
                                this.recalc.hasPending = true;
                            }
                        }
                    }
                    this.currentCell.type = 1;
                    this.currentCell.number = result.number;
                } else {
                    if (this.errored) {
                        this.currentCell.markVolatile();
                    }
                    this.currentCell.setResult(result);
                }
                this.fireRecalc(this.currentCell.getRow(), this.currentCell.getCol());
                this.currentCell.setLevel(this.maxDepth);
                this.currentCell.setStamp(this.stamp);
                this.currentCell.finishCalc();
                // A top-level cell still in queue 1 whose level reached 2 or more moves to
                // deferredQueue.
                if (this.frameStack == null) {
                    if (this.currentCell.getQueueIndex() == 1 && this.maxDepth >= 2) {
                        this.recalc.activeQueue.remove(this.currentCell);
                        this.recalc.deferredQueue.add(this.currentCell);
                    }
                    this.cursor = this.rootCell;
                    return;
                }
                this.leaveCell();
                continue;
            }
            this.leaveNode();
        }
    }

    /**
     * Reports one recalculated cell to the workbook's listeners as a RECALC change covering just
     * that cell on the current sheet.
     */
    void fireRecalc(int rowIndex, int colIndex) {
        int sheetIndex = this.sheet.getIndex();
        int firstRow = rowIndex;
        int firstCol = colIndex;
        int lastRow = rowIndex;
        int lastCol = colIndex;
        this.workbook.fireModify(CellModifyEvent.ModifyAction.RECALC, sheetIndex, firstRow, firstCol, firstRow, firstCol, -1, -1, -1, -1, -1);
    }

    /**
     * True while the node's own evaluation is open, so an evaluation of the same node inside it
     * can be recognised.
     */
    boolean isPending(CellNode node) {
        for (SavedEntry saved = this.pendingSaved; saved != null; saved = saved.next) {
            if (saved.node == node) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the newest named-node evaluation: the node's value and level are stored in node.value
     * unless errored is set, and the caller's chain, tracking, deferred flag and sheet come back.
     * In the caller's deferred pass the node's result is dropped, as such a pass pushes no values;
     * otherwise resolveOnExit makes it resolve the result.
     */
    void leaveNode() {
        SavedEntry saved = this.pendingSaved;
        CellNode node = saved.node;
        this.pendingSaved = saved.next;
        if (node.value != null && !this.errored) {
            ((Cell) node.value).copyFrom(this.cursor);
            node.storeLevel((char) this.maxDepth);
            node.setStamp(0);
        }
        this.currentToken = saved.prevToken;
        this.trackDeps = saved.wasVolatile;
        this.nextToken = saved.prevNext;
        this.deferred = saved.wasDeferred;
        if (saved.prevMax > this.maxDepth) {
            this.maxDepth = saved.prevMax;
        }
        this.workbook = (this.sheet = saved.prevSheet).workbook;
        if (!this.deferred) {
            if (saved.recalc) {
                this.cursor.resolve(this);
            }
        } else {
            this.cursor = this.cursor.prev;
        }
        saved.next = this.freeSaved;
        this.freeSaved = saved;
    }

    /**
     * Resolves the two top operands to values and leaves the cursor on the lower one. True when
     * neither holds an error; otherwise the lower one keeps its own error or receives the upper
     * one's, so the comparison's result slot holds the first operand's error.
     */
    boolean hasActiveCursor() {
        Cell cell = this.cursor;
        this.cursor.resolve(this);
        (this.cursor = this.cursor.prev).resolve(this);
        if (!this.cursor.isError()) {
            if (!cell.isError()) {
                return true;
            }
            this.cursor.copyFrom(cell);
        }
        return false;
    }

    /**
     * Converts stack slots index and index + 1 to numbers and keeps them in leftCell and
     * rightCell; when the first fails its own error stays, and when only the second fails its
     * error is copied into the first, the result slot.
     */
    boolean checkPair(int index) {
        if ((this.leftCell = this.cellStack[index]).toNumber(this)) {
            if ((this.rightCell = this.cellStack[index + 1]).toNumber(this)) {
                return true;
            }
            this.leftCell.copyFrom(this.rightCell);
        }
        return false;
    }

    /**
     * Converts count slots from base in place and stops at the first failure; the slots before it
     * are good numbers, so spreadErrors leaves that failing argument's error in the result slot at
     * base.
     */
    boolean checkNumeric(int count, int base) {
        for (int i = 0; i < count; i++) {
            if (!this.cellStack[base + i].toNumber(this)) {
                this.spreadErrors(count, base);
                return false;
            }
        }
        return true;
    }

    boolean checkString(int count, int base) {
        for (int i = 0; i < count; i++) {
            if (!this.cellStack[base + i].toText(this)) {
                this.spreadErrors(count, base);
                return false;
            }
        }
        return true;
    }

    /**
     * Looks at count slots upward from the cursor and copies the first error found into the
     * cursor, leaving it alone when none holds one; with count 2 the lower operand's error wins
     * over the upper one's.
     */
    void propagateError(int count) {
        Cell cell = this.cursor;
        while (true) {
            if (cell.isError()) {
                this.cursor.setError(cell.getErrorCode());
                return;
            }
            if (--count <= 0) {
                break;
            }
            cell = cell.next;
        }
    }

    void propagateErrorOr(int count, short fallback) {
        this.propagateError(count);
        if (!this.cursor.isError()) {
            this.cursor.setError(fallback);
        }
    }

    /**
     * Walks from the top argument down, writing the latest error seen into every slot below it, so
     * base ends with the lowest failing argument's error: errors A at slot 11 and B at slot 12
     * over base 10 leave A in slots 11 and 10.
     */
    void spreadErrors(int count, int base) {
        short errorCode = 0;
        while (count-- > 0) {
            Cell cell = this.cellStack[base + count];
            if (cell.isError()) {
                errorCode = cell.getErrorCode();
            }
            if (errorCode != 0) {
                cell.setError(errorCode);
            }
        }
    }

    /**
     * Feeds every stored cell of the rectangle on sheetIn to acc, clamped to the sheet's last row
     * and each row's last column; truncated is set whenever part of it has no cell. Unless
     * allowErr, the first error cell stops the scan with its code in the slot at stackIndex, and a
     * null sheet gives error 4 the same way.
     */
    boolean scanCells(Accumulator acc, com.mirafen.sheet.Cell sheetIn, int firstRow, int firstCol, int lastRow, int lastCol, int stackIndex, boolean allowErr) {
        if (sheetIn == null) {
            this.cellStack[stackIndex].setError((short) 4);
            return false;
        }
        if (lastRow > sheetIn.getLastRow()) {
            lastRow = sheetIn.getLastRow();
            this.truncated = true;
        }
        for (int r = firstRow; r <= lastRow; r++) {
            CellRow colBlock = sheetIn.getRow(r);
            if (colBlock != null) {
                int c = lastCol;
                if (c > colBlock.getLastCol()) {
                    c = colBlock.getLastCol();
                    this.truncated = true;
                }
                com.mirafen.sheet.CellData[] cellsInCol = colBlock.cells;
                for (int i5 = firstCol; i5 <= c; i5++) {
                    com.mirafen.sheet.CellData data = cellsInCol[i5];
                    if (data != null) {
                        if (data.isError() && !allowErr) {
                            this.cellStack[stackIndex].setError(data.getErrorCode());
                            return false;
                        }
                        acc.accumulateValue(this.engine.host, data);
                    } else {
                        this.truncated = true;
                    }
                }
            } else {
                this.truncated = true;
            }
        }
        return true;
    }

    /**
     * Resets acc and feeds it every argument from base: a single reference its cell, ranges, area
     * lists and multi-sheet ranges their stored cells through scanCells, arrays each element, and
     * any other value through accumulateCell. The first error, when errors are not allowed, is
     * spread down to the result slot and no result is written; otherwise acc.setResult writes into
     * the slot at base.
     */
    void accumulateRect(Accumulator acc, int count, int base, boolean allowErr) {
        this.truncated = false;
        acc.reset();
        for (int i = 0; i < count; i++) {
            Cell cell = this.cellStack[base + i];
            if (cell.isCellRef()) {
                if (cell.sheet == null) {
                    cell.setError((short) 4);
                    this.spreadErrors(count, base);
                    return;
                }
                com.mirafen.sheet.CellData data = cell.sheet.getCell(cell.getRefRow(), cell.getRefCol());
                if (data != null) {
                    if (data.isError() && !allowErr) {
                        cell.setError(data.getErrorCode());
                        this.spreadErrors(count, base);
                        return;
                    }
                    acc.accumulateValue(this.engine.host, data);
                } else {
                    this.truncated = true;
                }
            } else if (cell.isRange()) {
                if (!this.scanCells(acc, cell.sheet, cell.getRefRow(), cell.getRefCol(), cell.getRefLastRow(), cell.getRefLastCol(), base, allowErr)) {
                    this.spreadErrors(count, base);
                    return;
                }
            } else {
                if (cell.isAreaList()) {
                    for (int k = 0; k < cell.areas.size(); k++) {
                        CellRange range = cell.areas.getRange(k);
                        if (!this.scanCells(acc, cell.areas.sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), base, allowErr)) {
                            this.spreadErrors(count, base);
                            return;
                        }
                    }
                    continue;
                }
                if (cell.isSheetsRange()) {
                    for (int j = cell.firstSheet; j <= cell.lastSheet; j++) {
                        if (!this.scanCells(acc, cell.workbook.getSheet(j), cell.firstRow, cell.firstCol, cell.lastRow, cell.lastCol, base, allowErr)) {
                            this.spreadErrors(count, base);
                            return;
                        }
                    }
                    continue;
                }
                if (cell.isArrayConst() || cell.isArrayResult()) {
                    CellGrid grid = cell.getGrid();
                    int rowsCount = grid.getRowCount();
                    int colsCount = grid.getColCount();
                    for (int k = 0; k < rowsCount; k++) {
                        CellValue[] valuesRow = grid.getRow(k);
                        for (int cc = 0; cc < colsCount; cc++) {
                            CellValue value = valuesRow[cc];
                            if (allowErr || !value.isError()) {
                                acc.accumulateValue(this.engine.host, value);
                            } else {
                                cell.assign(value);
                                this.spreadErrors(count, base);
                                return;
                            }
                        }
                    }
                    continue;
                }
                if (cell.isError() && !allowErr) {
                    this.spreadErrors(count, base);
                    return;
                }
                acc.accumulateCell(this, cell);
            }
        }
        acc.setResult(this.cellStack[base]);
    }

    /**
     * Feeds the numbers of the rectangle to acc, and an error cell stops with its code at
     * stackIndex. Other cells are skipped, except with sheet.lotusMode set and flag bit 1 clear,
     * where text counts as 0 and any other value as 0 or 1 by whether its number is zero.
     */
    boolean collectRect(Accumulator2 acc, com.mirafen.sheet.Cell sheetIn, int firstRow,
                        int firstCol, int lastRow, int lastCol, int stackIndex) {
        if (sheetIn == null) {
            this.cellStack[stackIndex].setError((short) 4);
            return false;
        }
        if (lastRow > sheetIn.getLastRow()) {
            lastRow = sheetIn.getLastRow();
        }
        for (int r = firstRow; r <= lastRow; r++) {
            CellRow colBlock = sheetIn.getRow(r);
            if (colBlock != null) {
                int c = lastCol;
                if (c > colBlock.getLastCol()) {
                    c = colBlock.getLastCol();
                }
                for (int cc = firstCol; cc <= c; cc++) {
                    com.mirafen.sheet.CellData data = colBlock.getCell(cc);
                    if (data != null) {
                        if (data.isNumber()) {
                            acc.accumulate(data.number);
                        } else if (data.isError()) {
                            this.cellStack[stackIndex].setError(data.getErrorCode());
                            return false;
                        } else if (this.sheet.lotusMode && (this.flags & 1) == 0) {
                            if (data.isString()) {
                                acc.accumulate(0.0);
                            } else {
                                acc.accumulate(data.number == 0.0 ? 0.0 : 1.0);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * The number-only form of accumulateRect: referenced cells follow collectRect's rules, but an
     * argument given directly must convert with toNumber, so a text argument counts where text in
     * a range is skipped. A conversion that fails without an error gives error 3.
     */
    void collectStack(Accumulator2 acc, int count, int base) {
        acc.reset();
        for (int i = 0; i < count; i++) {
            Cell cell = this.cellStack[base + i];
            if (cell.isCellRef()) {
                if (cell.sheet == null) {
                    cell.setError((short) 4);
                    this.spreadErrors(count, base);
                    return;
                }
                com.mirafen.sheet.CellData data = cell.sheet.getCell(cell.getRefRow(), cell.getRefCol());
                if (data != null) {
                    if (data.isNumber()) {
                        acc.accumulate(data.number);
                    } else if (data.isError()) {
                        cell.setError(data.getErrorCode());
                        this.spreadErrors(count, base);
                        return;
                    } else if (this.sheet.lotusMode && (this.flags & 1) == 0) {
                        if (data.isString()) {
                            acc.accumulate(0.0);
                        } else {
                            acc.accumulate(data.number == 0.0 ? 0.0 : 1.0);
                        }
                    }
                }
            } else if (cell.isRange()) {
                if (!this.collectRect(acc, cell.sheet, cell.getRefRow(), cell.getRefCol(), cell.getRefLastRow(), cell.getRefLastCol(), base)) {
                    this.spreadErrors(count, base);
                    return;
                }
            } else {
                if (cell.isAreaList()) {
                    for (int k = 0; k < cell.areas.size(); k++) {
                        CellRange range = cell.areas.getRange(k);
                        if (!this.collectRect(acc, cell.areas.sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), base)) {
                            this.spreadErrors(count, base);
                            return;
                        }
                    }
                    continue;
                }
                if (cell.isNumber()) {
                    acc.accumulate(cell.number);
                } else {
                    if (cell.isSheetsRange()) {
                        for (int j = cell.firstSheet; j <= cell.lastSheet; j++) {
                            if (!this.collectRect(acc, cell.workbook.getSheet(j), cell.firstRow, cell.firstCol, cell.lastRow, cell.lastCol, base)) {
                                this.spreadErrors(count, base);
                                return;
                            }
                        }
                        continue;
                    }
                    if (cell.isArrayConst() || cell.isArrayResult()) {
                        CellGrid grid = cell.getGrid();
                        int rowsCount = grid.getRowCount();
                        int colsCount = grid.getColCount();
                        for (int k = 0; k < rowsCount; k++) {
                            CellValue[] valuesRow = grid.getRow(k);
                            for (int cc = 0; cc < colsCount; cc++) {
                                CellValue value = valuesRow[cc];
                                if (value.isNumber()) {
                                    acc.accumulate(value.number);
                                } else if (value.isError()) {
                                    cell.setError(value.getErrorCode());
                                    this.spreadErrors(count, base);
                                    return;
                                }
                            }
                        }
                        continue;
                    }
                    if (!cell.toNumber(this)) {
                        if (!cell.isError()) {
                            cell.setError((short) 3);
                        }
                        this.spreadErrors(count, base);
                        return;
                    }
                    acc.accumulate(cell.number);
                }
            }
        }
        acc.writeResult(this.cellStack[base]);
    }

    // ------------------------------------------------------------------------------------------
    // The calling protocol of the function classes (what they called CalcContext): the arguments
    // of a call are argCount stack cells from argBase upward, the result goes into the first.
    // ------------------------------------------------------------------------------------------

    /** Where the arguments of the running function call start, and how many there are. */
    public static class CallFrame {
        /**
         * base and top are set by beginArgs, random by nextRandom.
         */
        public int base;
        public int top;
        public double random;
    }

    /** Options of the running evaluation that the functions read. */
    public static class Settings {
        /** Criteria compare types strictly (text "1" does not match the number 1). */
        public boolean strict;
        /** The alternate (Lotus) matching rules. */
        public boolean alternate;
        /** Text is converted with the sheet's locale (compatibility mode). */
        public boolean compatMode;
        Workbook book;
        final EvalContext context;

        Settings(EvalContext context) {
            this.context = context;
        }

        /**
         * A book set on the settings wins; without one the context's current workbook is used.
         */
        public Workbook book() {
            return book != null ? book : context.workbook;
        }

        public TokenScanner acquireScanner() {
            return context.engine.obtainScanner();
        }

        public void releaseScanner(TokenScanner scanner) {
            context.engine.release(scanner);
        }
    }

    public int argCount;
    public int argBase;
    /**
     * Index of the slot nextArg returns next; argStep is +1 after beginArgs and −1 after topArg.
     */
    int argPos;
    int argStep = 1;
    public final CallFrame frame = new CallFrame();
    public final Settings settings = new Settings(this);
    /** The cell of an evaluation outside any sheet cell (a name, a validation rule). */
    public Cell result;
    /**
     * reset points result back at this cell.
     */
    public Cell defaultResult = new Cell(this, null);
    public com.mirafen.sheet.ResultSink sink;
    public Workbook book;
    public EvalContext next;
    public BaseFunction currentFunction;
    public int currentPos;
    public int pending;
    public int rowOffset;
    public int colOffset;
    public int currentRow;
    public int currentColumn;
    public int aggregateMode;
    public boolean arrayMode;
    public int arrayRow;
    public int arrayCol;
    public boolean batching;
    public boolean tracing;
    public boolean dryRun;
    public boolean sawEmpty;
    public boolean strictMode;
    public int version;
    public int currentVersion;
    public int nameLevel;
    public int defaultLevel;
    public com.mirafen.sheet.Cell defaultSheet;
    public com.mirafen.sheet.Cell activeSheet;
    public HashMap namedCache;
    public HashMap cache;
    public FormulaToken savedNext;
    // running sums of the list functions
    public int count;
    public double sum;
    public double sumOfSquares;
    public double product;
    public double min;
    public double max;
    // the coupon and bond functions
    public JapaneseDate settlement = new JapaneseDate();
    public JapaneseDate maturity = new JapaneseDate();
    public JapaneseDate issue = new JapaneseDate();
    public JapaneseDate prevCoupon = new JapaneseDate();
    public JapaneseDate startDate = new JapaneseDate();
    public JapaneseDate endDate = new JapaneseDate();
    public JapaneseDate tempA = new JapaneseDate();
    public JapaneseDate tempB = new JapaneseDate();
    public JapaneseDate work = new JapaneseDate();
    public JapaneseDate dateA = new JapaneseDate();
    public JapaneseDate dateB = new JapaneseDate();
    public JapaneseDate scratchDate = new JapaneseDate();
    public JapaneseDate dates = new JapaneseDate();
    public int frequency;
    public int basis;
    public int couponCount;
    public int periodOffset;
    public double fraction;
    public double accrued;
    public double discount;
    // range walking and criteria
    public final RangeWalker rangeIter = new RangeWalker();
    public final RangeWalker rangeIterator = new RangeWalker();
    public final RangeWalker cellWalker = new RangeWalker();
    public final RangeWalker cells = new RangeWalker();
    public FormulaRenderer criteriaRange = new FormulaRenderer();
    public FormulaRenderer secondaryRange = new FormulaRenderer();
    public FormulaRenderer areaList = new FormulaRenderer();
    public CellRange lookupArea;
    public CellGrid resultGrid = new CellGrid();
    public Cell[] tempCells;
    public TextBuffer[] filterNames;
    public Cell[] filterValues;
    public CellValue blankCell = new CellValue();
    public TextBuffer tmpBuf = new TextBuffer();
    public FormatBuffer buffer = new FormatBuffer();
    public int[] pivotRow;
    public int[] pivotCol;
    public int[] pivotOrder;
    public int rowCap;
    // handlers and accumulators, created on first use
    public Accumulator holder;
    public Object collector;
    public Object valueCollector;
    public Object varianceAcc;
    public Object varianceAccumulator;
    public Object arrayAcc;
    public GcdLcmAggregate gcdAggregate;
    public GcdLcmAggregate lcmAggregate;
    public Object largeFunc;
    public Object smallFunc;
    public Object largeHandler;
    public Object smallHandler;
    public Object modeCollector;
    public Object geomeanHandler;
    public Object harmeanHandler;
    public Object kurtHandler;
    public Object skewHandler;
    public Object maxaHandler;
    public Object minaHandler;
    public Object avedevHandler;
    public Object devsqHandler;
    public Object averageaHandler;
    public Object stdevpaHandler;
    public Object stdevaHandler;
    public Object varpaHandler;
    public Object varaHandler;
    public Object interceptHandler;
    public Object slopeHandler;
    public Object forecastHandler;
    public Object steyxHandler;
    public Object correlHandler;
    public Object covarHandler;
    public Object rsqHandler;
    public Object frequencyHandler;
    public Object sumX2pY2Handler;
    public Object sumX2mY2Handler;
    public Object sumXmY2Handler;
    public Object zTestAccumulator;
    public Object chiTestAccumulator;
    public Object pairedAccumulator;
    public StatisticsAccumulator statistics;
    public IfErrorFunction ifErrorFn;
    public CountIfsFunction countIfsFn;
    public SumIfsFunction sumIfsFn;
    public AverageIfFunction averageIfFn;
    public AverageIfsFunction averageIfsFn;
    public StatisticsAccumulator boundAccumulator;

    /** Starts a function call with argc arguments ending at the top of the stack. */
    public void beginArgs(int argc) {
        // Example: with the cursor at index 7 and argc 3 the arguments are slots 5, 6 and 7,
        // giving argBase 5 and frame.top 7; with argc 0 argBase is 8, the free slot above the top,
        // which is cleared to take the result.
        updateEnvironment();
        this.argCount = argc;
        this.argBase = this.cursor.index - (argc - 1);
        this.argPos = this.argBase;
        this.argStep = 1;
        this.frame.base = this.argBase;
        this.frame.top = this.cursor.index;
        if (argc == 0) {
            // the result of a call without arguments starts empty, not with what an earlier operand left there
            argAt(this.argBase).clearValue();
        }
    }

    /**
     * Any index outside the array, such as −1 or one past a full stack, gives rootCell, so a count
     * that does not fit reads the root instead of throwing.
     */
    Cell argAt(int index) {
        return index >= 0 && index < this.cellStack.length ? this.cellStack[index] : this.rootCell;
    }

    /** The next argument of the call, the first one first, or after topArg the one below; the result slot becomes the top. */
    public Cell nextArg() {
        // Each call also puts the cursor back on the result slot, so after reading its arguments a
        // function finds that slot on top; with argBase 5 successive calls return slots 5, 6 and
        // 7.
        Cell arg = argAt(this.argPos);
        this.argPos += this.argStep;
        this.cursor = argAt(this.argBase);
        return arg;
    }

    public Cell nextArgument() { return nextArg(); }

    /** The last argument; nextArg continues downward with the one below it. */
    public Cell topArg() {
        // Example: argBase 5 and argCount 3 return slot 7 here, and nextArg then returns 6 and
        // then 5.
        this.argStep = -1;
        this.argPos = this.argBase + this.argCount - 2;
        return argAt(this.argPos + 1);
    }

    public Cell firstArgument() { return resultCell(); }
    public Cell firstOperand() { return resultCell(); }
    public Cell lastOperand() { return argAt(this.argBase + this.argCount - 1); }

    /** The cell the result of the call goes into (its first argument). */
    public Cell resultCell() {
        return this.cursor = argAt(this.argBase);
    }

    public Cell popCell() { return resultCell(); }

    /** Pushes a new cell for a function without arguments. */
    public Cell result() {
        // Pushes a new slot; pushNow, pushDate and pushTime put their number into it.
        return this.cursor = this.cursor.next;
    }

    public Cell getResult() { return result(); }

    /** The top argument of a fixed-arity operation (the cursor stays on it). */
    public Cell popArg() {
        // The cursor does not move.
        return this.cursor;
    }

    public Cell popArgument() { return peekTop(); }

    /** The argument below the current one; it becomes the cursor (it receives the result). */
    public Cell popRef() {
        return this.cursor = this.cursor.prev;
    }

    /** Drops count arguments from the top. */
    public void popArgs(int count) {
        while (count-- > 0) {
            this.cursor = this.cursor.prev;
        }
    }

    /** Drops the top cell. */
    public void popFrame() {
        this.cursor = this.cursor.prev;
    }

    /** The top argument pair (two numbers); the lower one receives the result. */
    public Cell popArgumentPair() {
        return takeNumeric();
    }

    /** The top cell as a number, or null with the error left on it. */
    public Cell popValue() {
        Cell cell = this.cursor;
        return !cell.isNumber() && !cell.toNumber(this) ? null : cell;
    }

    public Cell currentValueCell() { return popValue(); }

    /** The top cell as a number, or null with the error left on it. */
    public Cell peekCell() { return peekTop(); }

    public Cell takeCell() { return peekTop(); }

    /** The top cell as text, or null with the error left on it. */
    public Cell peekRange() { return peekString(); }

    public Cell singleArg() { return peekString(); }

    public Cell takeText() { return peekString(); }

    /**
     * A range is kept as a reference; any other operand must resolve, and null is returned when
     * resolve fails.
     */
    public Cell peekRangeArg() {
        Cell cell = this.cursor;
        return cell.isRange() || cell.resolve(this) ? cell : null;
    }

    /**
     * The two top cells as numbers: the lower one is returned (it receives the result) and its
     * other field points at the upper one; null when either is not a number.
     */
    public Cell peekSecond() {
        // takeNumeric leaves the cursor on the lower slot; other lets the caller reach the upper
        // operand from the returned cell.
        Cell upper = this.cursor;
        Cell lower = takeNumeric();
        if (lower != null) {
            lower.other = upper;
        }
        return lower;
    }

    /**
     * The overload with a base checks text, while the one without checks numbers.
     */
    public boolean checkArgs(int count) { return checkNumeric(count, this.argBase); }
    public boolean checkArgs(int count, int base) { return checkString(count, base); }
    public boolean checkArgCount(int count) { return checkNumeric(count, this.argBase); }
    public boolean checkRange(int count) { return checkNumeric(count, this.argBase); }
    /** The start and end of a date span, from base, as numbers. */
    public boolean hasNumericArgs(int base) { return checkNumeric(2, base); }
    public boolean checkNumbers(int count, int base) { return checkNumeric(count, base); }
    public boolean evaluateNumbers(int count, int base) { return checkNumeric(count, base); }
    public boolean evaluateNumberPair(int base) { return checkNumeric(2, base); }
    public boolean checkTexts(int count, int base) { return checkString(count, base); }

    /** Like failAt: the first error among count arguments from base, or #VALUE!, becomes the result. */
    public void fail(int count, int base) { failAt(count, base); }

    public void fail(int count) { badArgs(count); }

    public void flagError(int count, int base) { fail(count, base); }

    public void passError(int count, int base) { failAt(count, base); }

    public void abort(int count, int base) { passError(count, base); }

    /** The arguments did not fit: the first error among them, or #VALUE!, becomes the result. */
    public void badArgs(int argc) {
        failAt(argc, this.argBase);
    }

    public void reportError(int argc) { badArgs(argc); }

    /**
     * Example: arguments at 5..7 with errors at 6 and 7 leave slot 6's code in slot 5, which
     * becomes the cursor; with no error anywhere slot 5 gets #VALUE!.
     */
    public void failAt(int count, int base) {
        spreadErrors(count, base);
        Cell cell = this.cursor = argAt(base);
        if (!cell.isError()) {
            cell.setError((short) 3);
        }
    }

    /** Like failAt for the arguments of a fixed-arity operation (from the cursor upward). */
    public void failArgs(int count) {
        failAt(count, this.cursor.index);
    }

    public void failArgsWith(int count, short code) {
        // As failArgs, but the code given replaces #VALUE! when none of the arguments holds an
        // error.
        spreadErrors(count, this.cursor.index);
        if (!this.cursor.isError()) {
            this.cursor.setError(code);
        }
    }

    /** An argument failed: the first error among the count arguments at base, or #VALUE!, becomes the result. */
    public void dropArgs(int count, int base) {
        failAt(count, base);
    }

    public void setResultError(short code) { resultCell().setError(code); }
    public void setErrorStatus(short code) { this.cursor.setError(code); }

    public boolean isArrayFormula() { return isActive(); }
    /** Whether the formula is an array formula over more than one cell. */
    public boolean hasOrigin() {
        // Example: an array formula over rows 2..4 of one column has getRow1() ≠ getRow2() and
        // counts.
        Formula f = isActive() ? this.currentCell.formula : null;
        return f != null && (f.getRow1() != f.getRow2() || f.getCol1() != f.getCol2());
    }
    public Workbook workbook() { return this.workbook; }
    public com.mirafen.core.CellContext cellContext() { return this.engine.host; }

    /** The serial date-time of now, in the book's date system. */
    public double currentValue() {
        // Example: a serial of 45000.75 gives pushDate 45000 and pushTime 0.75, three quarters of
        // a day.
        JapaneseDate now = new JapaneseDate();
        now.setToNow(this.engine.host);
        now.finalizeSerial();
        return now.serial;
    }

    public void pushNow() {
        result().setNumber(currentValue());
    }

    public void pushDate() {
        result().setNumber(Math.floor(currentValue()));
    }

    public void pushTime() {
        double now = currentValue();
        result().setNumber(now - Math.floor(now));
    }

    /** A fresh random number in (0, 1). */
    public double nextRandom() {
        // pushRandom pushes the number and the cursor moves back, so the stack is unchanged; the
        // value stays readable in frame.random.
        pushRandom();
        Cell cell = this.cursor;
        this.cursor = cell.prev;
        this.frame.random = cell.number;
        return cell.number;
    }

    public void pushArea(int row1, int col1, int row2, int col2) throws InterruptedException {
        pushRange(row1, col1, row2, col2);
    }

    public void pushAreaRef(int row1, int col1, int row2, int col2) throws InterruptedException {
        pushRange(row1, col1, row2, col2);
    }

    /** Deferred mode: only the dependencies of the area are followed. */
    public void pushAreaCopy(int row1, int col1, int row2, int col2) throws InterruptedException {
        evalRange(row1, col1, row2, col2);
    }

    public void pushSheetArea(com.mirafen.sheet.Cell sheetIn, int row1, int col1, int row2, int col2) throws InterruptedException {
        pushSheetCell(sheetIn, row1, col1, row2, col2);
    }

    public void pushSheetAreaRef(com.mirafen.sheet.Cell sheetIn, int row1, int col1, int row2, int col2) throws InterruptedException {
        pushSheetCell(sheetIn, row1, col1, row2, col2);
    }

    public void pushSheetAreaAlt(com.mirafen.sheet.Cell sheetIn, int row1, int col1, int row2, int col2) throws InterruptedException {
        evalSheetCell(sheetIn, row1, col1, row2, col2);
    }

    public void pushSheetAreaCopy(com.mirafen.sheet.Cell sheetIn, int row1, int col1, int row2, int col2) throws InterruptedException {
        evalSheetCell(sheetIn, row1, col1, row2, col2);
    }

    /** A range over several sheets of a book. */
    public void pushSpanRef(Workbook bookIn, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) throws InterruptedException {
        (this.cursor = this.cursor.next).setSheetsRange(bookIn, firstSheet, row1, col1, lastSheet, row2, col2);
        // With tracking on, each sheet is scanned as in evalRows, and a suspended scan records its
        // sheet and the last one in the new frame.
        if (this.trackDeps) {
            for (int s = firstSheet; s <= lastSheet; s++) {
                com.mirafen.sheet.Cell sheetAt = bookIn.getSheet(s);
                if (!this.trackRect(sheetAt, row1, col1, row1, col1, row2, col2, false)) {
                    this.frameStack.iteration = s;
                    this.frameStack.maxIteration = lastSheet;
                    return;
                }
            }
        }
    }

    public void pushSpan(Workbook bookIn, short firstSheet, int row1, int col1, short lastSheet, int row2, int col2) throws InterruptedException {
        pushSpanRef(bookIn, firstSheet, row1, col1, lastSheet, row2, col2);
    }

    public void setCellReference(com.mirafen.sheet.Cell sheetIn, int rowIn, int colIn) {
        resultCell().setCellRef(sheetIn, rowIn, colIn);
    }

    public void setCellReference(CellRange range, int rowIn, int colIn) {
        // Offsets count from the range's top-left corner and the result stays on the cursor, where
        // the sheet overload writes into the result slot: a top-left of (4, 2) with rowIn 1 and
        // colIn 0 refers to (5, 2) on the current sheet.
        this.cursor.setCellRef(this.sheet, range.getTop() + rowIn, range.getLeft() + colIn);
    }

    public void setRangeReference(com.mirafen.sheet.Cell sheetIn, int row1, int col1, int row2, int col2) {
        resultCell().setRange(sheetIn, row1, col1, row2, col2);
    }

    public void setRangeReference(CellRange range, int row1, int col1, int row2, int col2) {
        this.cursor.setRange(this.sheet, range.getTop() + row1, range.getLeft() + col1, range.getTop() + row2, range.getLeft() + col2);
    }

    // ----- running accumulators over the arguments -----

    /** reset, the numbers of count arguments from base, then the result into cellStack[base]. */
    public void forEachNumber(Accumulator2 acc, int count, int base) {
        collectStack(acc, count, base);
        this.cursor = argAt(base);
    }

    public void run(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }
    public void collect(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }
    public void accumulate(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }
    public void iterate(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }
    public void runAccumulator(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }
    public void accumulateArgs(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }

    /** Hands the numbers of count arguments to acc without resetting it first. */
    public void attach(Accumulator2 acc, int count, int base) {
        // The first argument for which ValueLists.forEach gives false ends the call with no result
        // written; values are added to whatever acc already holds.
        Cell result = argAt(base);
        for (int i = 0; i < count; i++) {
            if (!ValueLists.forEach(this, argAt(base + i), false, acc::accumulate, result)) {
                return;
            }
        }
        acc.writeResult(result);
    }

    /** reset, every argument and referenced value, then setResult into cellStack[base]. */
    public void forEachValue(Accumulator acc, int count, int base, boolean allowErrors) {
        accumulateRect(acc, count, base, allowErrors);
        this.cursor = argAt(base);
    }

    public void runFunction(Accumulator acc, int count, int base, boolean allowErrors) { forEachValue(acc, count, base, allowErrors); }
    public void collect(Accumulator acc, int count, int base, boolean allowErrors) { forEachValue(acc, count, base, allowErrors); }
    public void accumulate(Accumulator acc, int count, int base, boolean allowErrors) { forEachValue(acc, count, base, allowErrors); }
    public void aggregate(Accumulator acc, int count, int base, boolean allowErrors) { forEachValue(acc, count, base, allowErrors); }
    public void runAccumulator(Accumulator acc, int count, int base, boolean allowErrors) { forEachValue(acc, count, base, allowErrors); }

    // ----- names -----

    /** A name whose evaluation is under way uses itself. */
    public boolean isCircular(com.mirafen.sheet.DefinedName name) {
        // Formulas are compared by identity with those of the open named-node evaluations.
        Formula f = name.getFormula();
        for (SavedEntry saved = this.pendingSaved; saved != null; saved = saved.next) {
            if (saved.node != null && saved.node.getFormula() == f) {
                return true;
            }
        }
        return false;
    }

    /** Evaluates a defined name in place at the current position; its result is pushed. */
    public void evaluateName(com.mirafen.sheet.DefinedName name, com.mirafen.sheet.Cell sheetIn, boolean asReference) throws InterruptedException {
        // A name without a formula pushes error 5. With asReference a reference result stays a
        // reference; otherwise the value pushed is resolved, and nothing is resolved when the
        // formula left the stack where it was.
        Formula f = name.getFormula();
        if (f == null) {
            pushError((short) 5);
            return;
        }
        Cell below = this.cursor;
        evaluateFormula(f, sheetIn != null ? sheetIn : this.sheet, this.row, this.col);
        // evaluateFormula leaves the name's value on top of the stack
        if (!asReference && this.cursor != below) {
            this.cursor.resolve(this);
        }
    }

    /** Evaluates a compiled formula at a position of a row/sheet and leaves the result on top. */
    public void evaluate(Formula formula, com.mirafen.sheet.Cell sheetIn, int rowIndex, int colIndex) throws InterruptedException {
        // Starts on an empty stack, so the result is the one slot above rootCell; result, when
        // set, receives a copy of it.
        this.cursor = this.rootCell;
        evaluateFormula(formula, sheetIn, rowIndex, colIndex);
        if (this.result != null) {
            this.result.copyFrom(this.cursor);
        }
    }

    /** Recalculates one formula cell. */
    public void evaluate(Cell2 cell) {
        if (cell instanceof FormulaCell) {
            evaluateCell((FormulaCell) cell);
        }
    }

    /** Leaves every named-node evaluation that is still open. */
    public void unwind() throws InterruptedException {
        while (this.pendingSaved != null) {
            leaveNode();
        }
    }

    /** Resets the per-evaluation state before the context goes back to the pool. */
    public void reset() {
        // Beyond release, the result cell goes back to defaultResult and the stack to empty.
        release();
        this.result = this.defaultResult;
        this.sink = null;
        this.argCount = 0;
        this.argBase = 0;
        this.cursor = this.rootCell;
    }

    public void resetState() { reset(); }

    /** Where the running function finds its book and sheet, and the growth-rate solver. */
    public static class Environment {
        public com.mirafen.core.CellContext context;
        public com.mirafen.sheet.Cell sheet;
        public final Solver solver = new Solver();
    }

    /**
     * The growth model of the rate solver: alpha·x and beta·y^gamma. solve gives the rate at
     * which the two agree: (beta·y^gamma / (alpha·x))^(1 / (gamma − 1)) − 1.
     */
    public static class Solver {
        public double alpha = 1;
        public double beta = 1;
        public double gamma = 2;
        public double x;
        public double y;
        public double result;

        /**
         * Example: alpha 1, beta 1, gamma 2, x 100 and y 110 give (12100 / 100)^1 − 1 = 120. alpha
         * or beta 0 and gamma 1 give false before dividing by zero, as does a NaN or infinite
         * result.
         */
        public boolean solve() {
            if (alpha == 0 || beta == 0 || gamma == 1) {
                return false;
            }
            result = Math.pow(beta * Math.pow(y, gamma) / (alpha * x), 1 / (gamma - 1)) - 1;
            return !Double.isNaN(result) && !Double.isInfinite(result);
        }
    }

    /** Options of the book being calculated that the functions read. */
    public static class DocumentOptions {
        /** Criteria text compares with case. */
        public boolean caseSensitive;
        /** Text in referenced cells counts as a number where it reads as one. */
        public boolean textAsNumber;
        final EvalContext context;

        DocumentOptions(EvalContext context) {
            this.context = context;
        }

        public Workbook workbook() {
            return context.workbook;
        }
    }

    public final Environment env = new Environment();
    public final DocumentOptions document = new DocumentOptions(this);
    public final NumberText numberParser = new NumberText();
    public final NumberText buf = new NumberText();

    /** Points the environment at the current book and sheet. */
    public void updateEnvironment() {
        this.env.context = this.engine.host;
        this.env.sheet = this.sheet;
    }

    /** Runs the solver for the target cell; an unsolvable model puts error 6 into the cursor. */
    public void iterate(Solver solver, int rounds, Object target) {
        // Only the last round's success counts, and a rounds value of 0 or less still solves once;
        // the error goes to the cursor only when it holds none yet.
        updateEnvironment();
        boolean ok = false;
        for (int i = 0; i < Math.max(1, rounds); i++) {
            ok = solver.solve();
        }
        if (!ok && !this.cursor.isError()) {
            this.cursor.setError((short) 6);
        }
    }

    /** Evaluation goes on with the deferred chain when the normal one ended. */
    public void continueEval() {
        if (this.currentToken == null && this.nextToken != null) {
            // Nothing changes while the normal chain still has a token.
            this.currentToken = this.nextToken;
            this.nextToken = null;
        }
    }

    /** A name is resolved in this context while its evaluation is under way. */
    public boolean isResolved(com.mirafen.sheet.DefinedName name) {
        return isCircular(name);
    }

    /** Evaluates a name at the current position and pushes its value. */
    public void resolveName(com.mirafen.sheet.DefinedName name, com.mirafen.sheet.Cell sheetIn, int offset) throws InterruptedException {
        evaluateName(name, sheetIn, false);
    }

    public void aggregate(Accumulator2 acc, int count, int base) { forEachNumber(acc, count, base); }

    /** The value cell handed to callers of an evaluation outside cells. */
    public Cell resultSlot = new Cell(this, null);
    public boolean forced;
    public int stage;

    /**
     * Calculates the cells of the current queue from currentCell on, in rounds in queue order until
     * no value moves. A formula that reads a formula later in the queue sees its new value one round
     * later, so an acyclic chain of n formulas settles within n + 1 rounds. Cells still moving then
     * read themselves through a circular reference: with iterative calculation the rounds go on up
     * to maxIterations while a value moves by more than maxChange; without it they show 0.
     */
    public void calculate() throws InterruptedException {
        java.util.ArrayList<FormulaCell> cells = new java.util.ArrayList<FormulaCell>();
        // The cells come from currentCell onward along next, keeping only those with a formula.
        for (Cell2 cell = this.currentCell; cell != null; cell = cell.next) {
            if (cell instanceof FormulaCell && cell.formula != null) {
                cells.add((FormulaCell) cell);
            }
        }
        if (cells.isEmpty()) {
            return;
        }
        Workbook book = cells.get(0).sheet.workbook;
        boolean iterative = book != null && book.iterate;
        // Example: 4 formulas give 5 rounds; with iterative calculation and maxIterations 100, 100
        // rounds.
        int rounds = cells.size() + 1;
        if (iterative && book.maxIterations > rounds) {
            rounds = book.maxIterations;
        }
        java.util.ArrayList<FormulaCell> moving = cells;
        // A round runs only while some cell moved in the round before, and each round evaluates
        // every collected cell, not just the ones that moved.
        for (int round = 0; round < rounds && !moving.isEmpty(); round++) {
            java.util.ArrayList<FormulaCell> moved = new java.util.ArrayList<FormulaCell>();
            for (FormulaCell cell : cells) {
                // a volatile formula gets one new value a calculation; the rounds settle its readers
                if (round > 0 && cell.formula.isVolatile()) {
                    continue;
                }
                // The old value is copied before evaluateCell overwrites the cell, text into a
                // String so the comparison below sees the old text.
                short type = cell.type;
                double number = cell.number;
                String text = cell.isText() && cell.text != null ? cell.text.toString() : null;
                if (!evaluateCell(cell)) {
                    // An interrupted cell ends the whole calculation.
                    throw new InterruptedException();
                }
                if (cell.getLevel() > this.recalc.maxLevel) {
                    this.recalc.maxLevel = cell.getLevel();
                }
                // a volatile formula's new value counts as a move, so its readers before it in
                // the queue get another round
                boolean same = type == cell.type && (text != null ? cell.isText() && text.equals(cell.text.toString())
                        : (iterative ? Math.abs(number - cell.number) <= book.maxChange : number == cell.number));
                if (!same) {
                    moved.add(cell);
                }
            }
            moving = moved;
        }
        // Without iterative calculation, cells still moving after the last round are taken to read
        // themselves and are set to 0.
        if (!iterative) {
            for (FormulaCell cell : moving) {
                cell.setNumber(0.0);
            }
        }
    }
    // ---------------------------------------------------------------- helpers the functions read

    /** The currency format of the book's locale, as DOLLAR writes it around a number. */
    public static class CurrencyFormat {
        public int decimals;
        private final java.text.DecimalFormat format;

        CurrencyFormat(java.util.Locale locale) {
            java.text.NumberFormat nf = java.text.NumberFormat.getCurrencyInstance(locale);
            // A locale whose currency format is not a DecimalFormat falls back to the US one, so
            // the prefix and suffix methods always have a format to read.
            this.format = nf instanceof java.text.DecimalFormat ? (java.text.DecimalFormat) nf
                    : (java.text.DecimalFormat) java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US);
            // decimals is the format's maximum fraction digits, for example 2 for a format that
            // shows cents.
            this.decimals = this.format.getMaximumFractionDigits();
        }

        public void appendPrefix(TextBuffer out, int flags) { out.append(this.format.getPositivePrefix()); }
        public void appendSuffix(TextBuffer out, int flags) { out.append(this.format.getPositiveSuffix()); }
        public void appendNegativePrefix(TextBuffer out, boolean currency) { out.append(this.format.getNegativePrefix()); }
        public void appendNegativeSuffix(TextBuffer out, boolean currency) { out.append(this.format.getNegativeSuffix()); }
    }

    private CurrencyFormat currencyFormat;

    /** The currency format of the host's locale (made on first use). */
    public CurrencyFormat formatter() {
        // Created once with the host's locale at the first call; later calls reuse it.
        if (this.currencyFormat == null) {
            this.currencyFormat = new CurrencyFormat(this.engine.host.getLocale());
        }
        return this.currencyFormat;
    }

    /**
     * TEXT: formats a value with a number format code. Codes with date or time parts format the
     * value as a date serial; other codes as a decimal pattern (0, #, thousands separator, %).
     */
    public static class TextFormatter {
        /**
         * The code is kept between calls: the first resolve stores it and the second formats with
         * the one stored last.
         */
        private String code = "";

        /** Takes the format code. */
        public boolean resolve(com.mirafen.sheet.Cell sheet, TextBuffer code, Object style, int maxRow) {
            this.code = code == null ? "" : code.toString();
            return true;
        }

        /** Formats value with the code taken last into out; false when the value cannot be formatted. */
        public boolean resolve(com.mirafen.sheet.Cell sheet, Cell value, TextBuffer out) {
            // A value that is not a number is written as its text, and an error gives false.
            out.clear();
            if (!value.isNumber()) {
                if (value.isError()) {
                    return false;
                }
                out.append(value.getString());
                return true;
            }
            // The limit −1 keeps empty sections, so "0;;0" has three. A negative number uses the
            // second section with its sign dropped and zero the third: −5 with "0.00;(0.00)" gives
            // "(5.00)".
            String[] sections = this.code.split(";", -1);
            double number = value.number;
            String section = sections[0];
            if (number < 0 && sections.length > 1) {
                section = sections[1];
                number = -number;
            } else if (number == 0 && sections.length > 2) {
                section = sections[2];
            }
            try {
                // General: 2.50 gives "2.5" and 1000.0 gives "1000"; toPlainString keeps
                // stripTrailingZeros from showing 1000 as 1E+3.
                if (section.isEmpty() || section.equalsIgnoreCase("General")) {
                    out.append(java.math.BigDecimal.valueOf(number).stripTrailingZeros().toPlainString());
                } else if (section.matches("(?i).*[ydhs].*|(?i).*m.*") && !section.matches("[0#.,%\\s]*")) {
                    out.append(formatDate(section, number));
                } else {
                    // Double quotes become single quotes, DecimalFormat's quote character; a
                    // pattern DecimalFormat rejects throws IllegalArgumentException and ends in
                    // false.
                    out.append(new java.text.DecimalFormat(section.replace("\"", "'")).format(number));
                }
            } catch (IllegalArgumentException e) {
                return false;
            }
            return true;
        }

        /**
         * Turns a date serial and a spreadsheet-style format section into a java.time pattern and
         * formats the instant in UTC.
         */
        private static String formatDate(String section, double serial) {
            // Serial 25569 maps to epoch time 0 and the fraction to milliseconds: 25569.5 gives
            // 43,200,000 ms, noon of that day.
            long millis = Math.round((serial - 25569) * 86400000.0);
            // AM/PM becomes java.time's a, yyyy the proleptic year uuuu, and dddd and ddd the day
            // names EEEE and EEE, before the loop below maps the remaining letters.
            String pattern = section.replace("\"", "'").replace("AM/PM", "a")
                    .replace("yyyy", "uuuu").replace("dddd", "EEEE").replace("ddd", "EEE");
            boolean hours = false;
            StringBuilder converted = new StringBuilder();
            for (int i = 0; i < pattern.length(); i++) {
                char c = Character.toLowerCase(pattern.charAt(i));
                // An hour is 12-hour when an a is present and 24-hour otherwise, so "hh:mm"
                // becomes "HH:mm".
                if (c == 'h') {
                    hours = true;
                    converted.append(pattern.indexOf('a') >= 0 ? 'h' : 'H');
                } else if (c == 'm') {
                    int j = i;
                    while (j < pattern.length() && Character.toLowerCase(pattern.charAt(j)) == 'm') {
                        j++;
                    }
                    boolean minutes = hours || pattern.substring(j).trim().startsWith(":s") || pattern.substring(j).trim().startsWith("s");
                    for (int k = i; k < j; k++) {
                        converted.append(minutes ? 'm' : 'M');
                    }
                    hours = false;
                    i = j - 1;
                } else if (c == 'd' || c == 's' || c == 'u') {
                    converted.append(c);
                } else {
                    converted.append(pattern.charAt(i));
                }
            }
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern(converted.toString());
            // The instant is built from whole seconds, so the milliseconds of the serial's
            // fraction are dropped by floorDiv.
            return f.format(java.time.LocalDateTime.ofEpochSecond(Math.floorDiv(millis, 1000), 0, java.time.ZoneOffset.UTC));
        }
    }

    public final TextFormatter cellResolver = new TextFormatter();
}
