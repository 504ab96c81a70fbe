package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellArea;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.CellRenderer;
import com.mirafen.sheet.CellFormat2;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.Workbook;

import java.util.ArrayList;

/**
 * An operand of the formula evaluator: one slot of the evaluation stack (linked through next and
 * prev, numbered by index) holding either a value (the CellValue part) or a reference: a single
 * cell, a rectangular range, a list of areas, a range over several sheets, or an array (grid).
 * Error codes: 1 null, 2 division by zero, 3 value, 4 reference, 5 name, 6 number, 7 not available.
 */
public class Cell extends CellValue implements CellFormat2 {
    /** Reference kinds. */
    static final int VALUE = 0, CELL = 1, AREA = 2, AREAS = 3, SHEETS = 4, ARRAY = 5, RESULT = 6, LIST = 7;

    public int kind;
    public Cell next;
    public Cell prev;
    public int index;
    public EvalContext context;
    public Object defaults;
    public CellContext cellContext;

    /** Reference bounds; the aliases are kept equal by the setters. */
    public com.mirafen.sheet.Cell sheet;
    public int row, col, endRow, endCol;
    public int row1, col1, row2, col2;
    public int firstRow, firstCol, lastRow, lastCol;
    public int rowStart, rowEnd;
    public int refRow, refCol;
    public int firstSheet, lastSheet;
    public Workbook workbook;
    public Workbook book;
    public FormulaRenderer areas;
    public FormulaRenderer unions;
    public CellRenderer referenceList;
    public ArrayList<com.mirafen.sheet.Cell> sheetList;

    /** The working grid (own copy) and its aliases. */
    public CellGrid grid;
    public CellGrid array;
    public CellGrid values;
    public CellGrid range;
    public CellGrid cells;
    /** The shared source grid (array constant or computed array) and its aliases. */
    public CellGrid source;
    public CellGrid sourceGrid;
    public CellGrid original;
    public CellGrid pendingGrid;
    public CellGrid gridBackup;
    public CellGrid sourceArray;
    public CellGrid gridSource;
    public CellGrid cachedGrid;
    public CellGrid arrayValues;
    public CellGrid resultValues;
    public CellGrid arrayResult;

    public Cell other;
    public Cell scratch;
    public CellValue link;
    public FormulaCell origin;
    public FormulaCell address;
    public ChooseOperator chooser;
    public FormulaToken formula;
    public BaseFunction function;
    public BaseFunction externalFunction;
    public com.mirafen.sheet.Cell owner;
    public int state;
    public int argIndex;
    boolean flag;
    boolean hasTrue;
    boolean hasFalse;

    public Cell(EvalContext context, Object defaults) {
        this.context = context;
        this.defaults = defaults;
        if (defaults instanceof CellContext) {
            this.cellContext = (CellContext) defaults;
        }
    }

    CellContext host(EvalContext ctx) {
        if (ctx != null && ctx.engine != null && ctx.engine.host != null) {
            return ctx.engine.host;
        }
        return this.cellContext;
    }

    // ----- stack links -----

    public Cell next() { return next; }
    public Cell popCell() { return next; }
    public Cell nextOperand() { return next; }
    public Cell nextArgument() { return next; }

    // ----- scalar access -----

    public double number() { return number; }
    /** The value's type; a range of cells is 6, an array constant 9 and a worked-out array 10. */
    public short typeCode() { return kind == AREA ? 6 : kind == ARRAY ? 9 : kind == RESULT ? 10 : getType(); }
    public short getErrorCode() { return (short) number; }
    @Override
    public short errorCode() { return isError() ? (short) number : 0; }
    public boolean isString() { return isText(); }
    public boolean isBoolean() { return isBool(); }
    public boolean hasError() { return isError(); }
    public boolean isTrue() { return (isBool() || isNumber()) && number != 0; }
    public boolean isNumeric() { return isNumber() || isBool(); }
    public boolean isMissing() { return type == 0 && kind == VALUE; }
    public boolean isEmptyCell() { return kind == VALUE && type == 0; }
    public boolean hasValue() { return type != 0 || kind != VALUE; }
    public String getString() { return isText() && text != null ? text.toString() : ""; }
    public String stringValue() { return getString(); }

    public void set(short error) { clearRef(); setError(error); }
    public void set(double n) { clearRef(); setNumber(n); }
    public void setInteger(int n) { clearRef(); setNumber((double) n); }
    public void setInt(int n) { clearRef(); setNumber((double) n); }
    public void setBoolean(boolean b) { clearRef(); setBool(b); }
    public void setErrorValue(short code) { clearRef(); setError(code); }
    public void setErrorIndex(int code) { clearRef(); setError((short) code); }
    // A value written into the operand replaces a reference or array it held.
    @Override
    public void setError(short code) { kind = VALUE; super.setError(code); }
    @Override
    public void setErrorCode(int code) { kind = VALUE; super.setErrorCode(code); }
    @Override
    public void setNumber(double n) { kind = VALUE; super.setNumber(n); }
    @Override
    public void setNumber(int n) { kind = VALUE; super.setNumber(n); }
    @Override
    public void setBool(boolean b) { kind = VALUE; super.setBool(b); }
    @Override
    public void setText(TextBuffer t) { kind = VALUE; super.setText(t); }
    @Override
    public void setSharedText(TextBuffer t) { kind = VALUE; super.setSharedText(t); }
    @Override
    public void setString(String t) { kind = VALUE; super.setString(t); }
    @Override
    public void setEmpty() { kind = VALUE; super.setEmpty(); }
    @Override
    public void setZero() { kind = VALUE; super.setZero(); }
    public void negate() { number = -number; }
    public void setValue(CellValue v) { loadValue(v); }
    public void setCurrent(CellValue v) { loadValue(v); }

    /** Loads a plain value; a missing cell reads as empty. */
    public void loadValue(CellValue v) {
        kind = VALUE;
        if (v == null) {
            setEmpty();
        } else {
            assign(v);
        }
    }

    public void load(CellValue v) { loadValue(v); }

    public void clearValue() { clearRef(); setEmpty(); }
    /** Clears the scalar value; an operand holding a grid becomes that array. */
    public void resetValue() {
        type = 0;
        number = 0;
        if (grid != null) {
            kind = RESULT;
        } else {
            clearRef();
        }
    }
    public void reset() { clearRef(); setEmpty(); flag = false; state = 0; }

    void clearRef() {
        clearGrid();
        kind = VALUE;
        sheet = null;
        areas = unions = null;
        referenceList = null;
    }

    public TextBuffer ensureText(int capacity) {
        if (!isText() || text == null) {
            return initText(capacity);
        }
        return text;
    }

    /** Dereferences and makes sure the text buffer exists; false when the value is not text. */
    public boolean prepareText() {
        if (!resolve(context) || !isText()) {
            return false;
        }
        if (text == null) {
            text = new TextBuffer(16);
        }
        return true;
    }

    // ----- copying -----

    public void copyFrom(Cell other) {
        kind = other.kind;
        type = other.type;
        number = other.number;
        if (other.type == 2) {
            if (text == null) {
                text = new TextBuffer(other.text);
            } else {
                text.assignFrom(other.text);
            }
        }
        sheet = other.sheet;
        workbook = other.workbook;
        setBounds(other.row, other.col, other.endRow, other.endCol);
        firstSheet = other.firstSheet;
        lastSheet = other.lastSheet;
        areas = other.areas;
        unions = other.unions;
        referenceList = other.referenceList;
        sheetList = other.sheetList;
        if (other.kind == ARRAY || other.kind == RESULT || other.grid != null) {
            setSourceGrid(other.grid != null ? other.grid : other.source);
        }
    }

    public void setFrom(Cell other) { copyFrom(other); }
    public void assignFrom(Cell other) { copyFrom(other); }
    public void select(Cell other) { copyFrom(other); }
    public void setCell(Cell other) { copyFrom(other); }
    public void setRange(Cell other) { copyFrom(other); }

    public void setFunction(BaseFunction f) { this.function = f; }

    // ----- references -----

    void setBounds(int r1, int c1, int r2, int c2) {
        row = row1 = firstRow = rowStart = refRow = r1;
        col = col1 = firstCol = refCol = c1;
        endRow = row2 = lastRow = rowEnd = r2;
        endCol = col2 = lastCol = c2;
    }

    public void setCellRef(com.mirafen.sheet.Cell sheet, int r, int c) {
        clearRef();
        type = 0;
        this.kind = CELL;
        this.sheet = sheet;
        setBounds(r, c, r, c);
    }

    public void setRef(com.mirafen.sheet.Cell sheet, int r, int c) { setCellRef(sheet, r, c); }
    public void setReference(com.mirafen.sheet.Cell sheet, int r, int c) { setCellRef(sheet, r, c); }
    public void setCellReference(com.mirafen.sheet.Cell sheet, int r, int c) { setCellRef(sheet, r, c); }

    public void setCellReference(CellRange range, int r, int c) {
        setCellRef(this.sheet, range.getTop() + r, range.getLeft() + c);
    }

    public void setReference(com.mirafen.sheet.Cell sheet, CellRange range) {
        setRange(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
    }

    public void setRange(com.mirafen.sheet.Cell sheet, int r1, int c1, int r2, int c2) {
        clearRef();
        type = 0;
        this.sheet = sheet;
        // A range of one cell is a cell reference.
        this.kind = (r1 == r2 && c1 == c2) ? CELL : AREA;
        setBounds(Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2), Math.max(c1, c2));
    }

    public void setRangeReference(com.mirafen.sheet.Cell sheet, int r1, int c1, int r2, int c2) {
        setRange(sheet, r1, c1, r2, c2);
    }

    public void setArea(CellRange range) {
        setRange(this.sheet, range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
    }

    public void setArea(com.mirafen.sheet.Cell sheet, CellRange range) {
        setRange(sheet, range.getTop(), range.getLeft(), range.getBottom(), range.getRight());
    }

    public void setSheetsRange(Workbook book, int firstSheet, int r1, int c1, int lastSheet, int r2, int c2) {
        clearRef();
        type = 0;
        this.kind = SHEETS;
        this.workbook = this.book = book;
        this.firstSheet = firstSheet;
        this.lastSheet = lastSheet;
        setBounds(r1, c1, r2, c2);
    }

    public void setRow1(int r) { row = row1 = firstRow = rowStart = refRow = r; }
    public void setCol1(int c) { col = col1 = firstCol = refCol = c; }
    public void setRow2(int r) { endRow = row2 = lastRow = rowEnd = r; }
    public void setCol2(int c) { endCol = col2 = lastCol = c; }

    /** Stores the reference into the given range list; false when this is no reference. */
    public boolean writeRenderer(FormulaRenderer list) {
        if (kind == CELL || kind == AREA) {
            list.define(row, col, endRow, endCol, FormulaRenderer.Policy.ADD);
            return true;
        }
        return false;
    }

    /** Takes the areas of a range list as this operand; false when the list is empty. */
    public boolean readRenderer(FormulaRenderer list) {
        if (list == null || list.size() == 0) {
            return false;
        }
        if (list.size() == 1) {
            CellRange r = list.getRange(0);
            setRange(list.sheet, r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        } else {
            clearRef();
            type = 0;
            kind = AREAS;
            areas = unions = list;
            sheet = list.sheet;
        }
        return true;
    }

    /** Copies the referenced area into range; false when this is no single area. */
    public boolean getArea(CellRange range) {
        if (kind != CELL && kind != AREA) {
            return false;
        }
        range.setBounds(col, row, endCol, endRow);
        return true;
    }

    public com.mirafen.sheet.Cell getSheet() { return sheet; }

    public int getRow() { return row; }
    public int getRow1() { return row; }
    public int row() { return row; }
    public int firstRow() { return row; }
    public int getRefRow() { return row; }
    public int getColumn() { return col; }
    public int getCol() { return col; }
    public int getCol1() { return col; }
    public int col() { return col; }
    public int firstCol() { return col; }
    public int getRefCol() { return col; }
    public int getRow2() { return endRow; }
    public int endRow() { return endRow; }
    public int lastRow() { return endRow; }
    public int getLastRow() { return endRow; }
    public int getEndRow() { return endRow; }
    public int getRowEnd() { return endRow; }
    public int getRefLastRow() { return endRow; }
    public int getCol2() { return endCol; }
    public int endCol() { return endCol; }
    public int lastCol() { return endCol; }
    public int getLastColumn() { return endCol; }
    public int getEndColumn() { return endCol; }
    public int getColEnd() { return endCol; }
    public int getRefLastCol() { return endCol; }

    /** Rows of the operand: of the grid for arrays, of the area for references, else 1. */
    public int getRowCount() {
        if (kind == ARRAY || kind == RESULT) {
            CellGrid g = grid != null ? grid : source;
            return g == null ? 0 : g.getHeight();
        }
        return isReference() ? endRow - row + 1 : 1;
    }

    public int getColCount() {
        if (kind == ARRAY || kind == RESULT) {
            CellGrid g = grid != null ? grid : source;
            return g == null ? 0 : g.getWidth();
        }
        return isReference() ? endCol - col + 1 : 1;
    }

    public int rowCount() { return getRowCount(); }
    public int rowSpan() { return getRowCount(); }
    public int getRowSpan() { return getRowCount(); }
    public int rowsOf() { return getRowCount(); }
    public int colCount() { return getColCount(); }
    public int columnSpan() { return getColCount(); }
    public int getColumnSpan() { return getColCount(); }
    public int colsOf() { return getColCount(); }

    public CellGrid range() { return toGridCopy(); }

    public boolean isCellRef() { return kind == CELL; }
    public boolean isCellReference() { return kind == CELL; }
    public boolean isRefCell() { return kind == CELL; }
    public boolean isRefArg() { return kind == CELL; }
    public boolean isRange() { return kind == CELL || kind == AREA; }
    public boolean isRangeRef() { return kind == CELL || kind == AREA; }
    /** An argument of several values of its own (an array), each giving its own result. */
    public boolean isRangeArg() { return isArray(); }
    public boolean isAreaReference() { return kind == AREA; }
    public boolean isRowRange() { return kind == AREA && row == endRow; }
    public boolean isSingleCell() { return kind == CELL || (kind == AREA && row == endRow && col == endCol); }
    public boolean isSingle() { return kind != AREAS && kind != SHEETS && kind != LIST; }
    public boolean isSingleField() { return isSingleCell(); }
    public boolean isAreaList() { return kind == AREAS; }
    public boolean isUnion() { return kind == AREAS; }
    /** A list of areas; referenceList then holds them. */
    public boolean isReferenceList() {
        if (kind == AREAS) {
            referenceList = new CellRenderer(areas.sheet);
            for (int i = 0; i < areas.size(); i++) {
                CellRange r = areas.getRange(i);
                referenceList.addArea(new CellArea(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol()));
            }
        }
        return kind == LIST || kind == AREAS;
    }
    public boolean isSheetsRange() { return kind == SHEETS; }
    public boolean isReference() { return kind >= CELL && kind <= SHEETS || kind == LIST; }
    public boolean isArray() { return kind == ARRAY || kind == RESULT; }
    public boolean isArrayRef() { return kind == ARRAY || kind == RESULT; }
    public boolean isArrayConst() { return kind == ARRAY; }
    public boolean isArrayResult() { return kind == RESULT; }
    public boolean isGrid() { return kind == ARRAY || kind == RESULT; }
    public boolean isGridRef() { return kind == ARRAY || kind == RESULT; }
    public boolean isGridLike() { return isArray() || kind == AREA || kind == AREAS; }
    public boolean isArrayCell() { return kind == ARRAY || kind == RESULT; }
    public boolean isArrayOrigin() { return isArray() && source != null; }
    public boolean isCachedGrid() { return isArray() && cachedGrid != null; }
    public boolean hasPendingGrid() { return pendingGrid != null; }
    public boolean hasResultGrid() { return kind == RESULT && grid != null; }
    public CellGrid getResultGrid() { return grid; }
    public boolean hasSource() { return source != null; }
    public boolean hasSourceArray() { return sourceArray != null; }
    /** An array whose source grid its own grid must be copied from before it is written. */
    public boolean isDetached() { return isArrayOrigin(); }
    public boolean isValidRange() { return isRange() && sheet != null && row >= 0 && col >= 0 && row <= endRow && col <= endCol; }
    public boolean isBadReference() { return isReference() && sheet == null && workbook == null; }
    public boolean isValid() { return !isError() && (kind == VALUE || sheet != null || isArray() || workbook != null); }
    /** A condition with false elements: the else value is needed. */
    public boolean isReady() { return hasFalse; }
    public boolean isExternalCall() { return externalFunction != null; }

    public String key() { return getString(); }

    // ----- grids -----

    /** Shares g as the source grid and as the working grid until a copy is taken. */
    public void setSourceGrid(CellGrid g) {
        source = sourceGrid = original = pendingGrid = gridBackup = sourceArray = gridSource = cachedGrid = g;
        if (kind == RESULT) {
            resultValues = g;
        } else {
            arrayValues = arrayResult = g;
        }
        grid = array = values = range = cells = g;
    }

    /** A new own grid; the operand keeps its kind (a reference argument stays readable). */
    public CellGrid createGrid() {
        grid = array = values = range = cells = new CellGrid();
        return grid;
    }

    /** The grid, copied first when it is still the shared source. */
    public CellGrid ensureGrid() {
        if (grid == null || grid == source) {
            CellGrid own = new CellGrid();
            if (grid != null) {
                own.copyFrom(grid);
            }
            grid = array = values = range = cells = own;
        }
        return grid;
    }

    public CellGrid ensureArray() { return ensureGrid(); }
    public CellGrid prepareGrid() { return ensureGrid(); }
    public CellGrid getArray() { return ensureGrid(); }

    /** Makes the operand an array result of the given size. */
    public CellGrid ensureGrid(int rows, int cols) {
        ensureGrid().resize(rows, cols);
        kind = RESULT;
        type = 0;
        return grid;
    }

    public CellGrid allocate(int rows, int cols) { return ensureGrid(rows, cols); }
    public CellGrid createArray(int rows, int cols) { return ensureGrid(rows, cols); }
    public CellGrid resize(int rows, int cols) { return ensureGrid(rows, cols); }
    public void resizeTo(int rows, int cols) { ensureGrid(rows, cols); }
    public void setArraySize(int rows, int cols) { ensureGrid(rows, cols); }

    public void clearGrid() {
        grid = array = values = range = cells = null;
        source = sourceGrid = original = pendingGrid = gridBackup = sourceArray = gridSource = cachedGrid = null;
        arrayValues = resultValues = arrayResult = null;
        if (isArray()) {
            kind = VALUE;
        }
    }

    public void clearArray() { clearGrid(); }
    /** Drops the working grid of a reference; an array keeps its values. */
    public void clearRange() { if (!isArray()) clearGrid(); }
    public void resetRange() { clearRange(); }

    public CellGrid takeGrid() {
        CellGrid g = grid;
        clearGrid();
        return g;
    }

    public CellGrid getGrid() { return grid != null ? grid : source; }

    /** The operand as a grid: arrays as they are, references loaded, a value as a 1x1 grid. */
    public CellGrid asGrid() {
        toGrid();
        return grid;
    }

    /** Turns the operand into its own grid of values (an array constant stays as written); false when it is an error or unreadable. */
    public boolean toGrid() {
        if (isArray()) {
            return (grid != null || source != null) && ensureGrid() != null;
        }
        if (kind == CELL || kind == AREA) {
            if (sheet == null) {
                setError((short) 4);
                return false;
            }
            int rows = endRow - row + 1;
            int cols = endCol - col + 1;
            CellGrid g = new CellGrid();
            g.resize(rows, cols);
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    CellData data = sheet.getCell(row + i, col + j);
                    if (data == null) {
                        g.getCell(i, j).setEmpty();
                    } else {
                        g.getCell(i, j).assign(data);
                    }
                }
            }
            kind = RESULT;
            setSourceGrid(g);
            return true;
        }
        if (kind != VALUE) {
            setError((short) 3);
            return false;
        }
        CellGrid g = new CellGrid();
        g.resize(1, 1);
        g.getCell(0, 0).assign(this);
        kind = RESULT;
        setSourceGrid(g);
        return !isError();
    }

    CellGrid toGridCopy() {
        toGrid();
        return grid;
    }

    // ----- evaluation -----

    /**
     * Dereferences a cell reference (or the implicit intersection of a range with the current row
     * or column) to its value. False when the result is an error.
     */
    public boolean resolve(EvalContext ctx) {
        switch (kind) {
            case VALUE:
                return !isError();
            case CELL:
                return readAt(row, col);
            case AREA: {
                if (ctx != null && ctx.arrayMode) {
                    // the element being worked out; a single row or column repeats
                    int r = row == endRow ? row : row + ctx.arrayRow;
                    int c = col == endCol ? col : col + ctx.arrayCol;
                    if (r > endRow || c > endCol) {
                        setError((short) 7);
                        return false;
                    }
                    return readAt(r, c);
                }
                int r = ctx == null ? row : ctx.row;
                int c = ctx == null ? col : ctx.col;
                if (row == endRow && c >= col && c <= endCol) {
                    return readAt(row, c);
                }
                if (col == endCol && r >= row && r <= endRow) {
                    return readAt(r, col);
                }
                setError((short) 3);
                return false;
            }
            case ARRAY:
            case RESULT: {
                CellGrid g = getGrid();
                if (g == null || g.getHeight() == 0 || g.getWidth() == 0) {
                    setError((short) 3);
                    return false;
                }
                // in array mode the element being worked out
                CellValue first = ctx != null && ctx.arrayMode ? EvalContext.element(g, ctx.arrayRow, ctx.arrayCol) : g.getCell(0, 0);
                kind = VALUE;
                assign(first);
                return !isError();
            }
            default:
                setError((short) 3);
                return false;
        }
    }

    boolean readAt(int r, int c) {
        if (sheet == null) {
            setError((short) 4);
            return false;
        }
        CellData data = sheet.getCell(r, c);
        kind = VALUE;
        if (data == null) {
            setEmpty();
        } else {
            assign(data);
        }
        return !isError();
    }

    public boolean resolveIn(EvalContext ctx) { return toNumber(ctx); }
    public boolean resolve() { return resolve(context); }
    public boolean resolveValue(EvalContext ctx) { return resolve(ctx); }
    public boolean tryEvaluate(EvalContext ctx) { return toNumber(ctx); }
    public boolean checkValue(EvalContext ctx) { return toNumber(ctx); }
    public boolean isValid(EvalContext ctx) { return toNumber(ctx); }
    public boolean isValidIn(EvalContext ctx) { return toNumber(ctx); }
    public boolean validate(EvalContext ctx) { return toNumber(ctx); }
    public boolean test(EvalContext ctx, boolean strict) { return resolve(ctx) && (!strict || !isEmpty()) && toBoolean(ctx); }

    public void evaluate(EvalContext ctx) { resolve(ctx); }
    public void evaluateIn(EvalContext ctx) { resolve(ctx); }
    public boolean boolValue() { return number != 0; }
    public void setSize(int rows, int cols) { ensureGrid(rows, cols); }

    /** Readies the operand to collect values into its grid: a shared grid is copied first. */
    public void prepare() {
        if (grid != null && grid == source) {
            ensureGrid();
        }
    }
    public void recalc(EvalContext ctx) { resolve(ctx); }
    public void attach(EvalContext ctx) { this.context = ctx; }

    /** Dereferences and converts to a number; text that does not parse gives error 3. */
    public boolean toNumber(EvalContext ctx) {
        if (!resolve(ctx)) {
            return false;
        }
        switch (type) {
            case 1:
                return true;
            case 0:
            case 3:
                kind = VALUE;
                type = 1;
                return true;
            case 2: {
                CellContext cc = host(ctx);
                if (cc != null && parse(cc) && isNumber()) {
                    return true;
                }
                if (!isError()) {
                    setError((short) 3);
                }
                return false;
            }
            default:
                return false;
        }
    }

    public boolean requireNumber(EvalContext ctx) { return toNumber(ctx); }
    public boolean coerceToNumber(EvalContext ctx) { return toNumber(ctx); }
    public boolean tryNumber(EvalContext ctx) { return toNumber(ctx); }
    public boolean evaluateNumber(EvalContext ctx) { return toNumber(ctx); }
    public boolean evaluateDouble(EvalContext ctx) { return toNumber(ctx); }
    public boolean checkNumber(EvalContext ctx) { return toNumber(ctx); }
    public boolean isNumber(EvalContext ctx) { return toNumber(ctx); }
    public boolean isNumericIn(EvalContext ctx) { return resolve(ctx) && isText(); }

    public boolean isPositiveIn(EvalContext ctx) { return toNumber(ctx); }

    /** Number truncated towards zero. */
    public boolean toInteger(EvalContext ctx) {
        if (!toNumber(ctx)) {
            return false;
        }
        number = number < 0 ? Math.ceil(number) : Math.floor(number);
        return true;
    }

    public boolean tryInt(EvalContext ctx) { return toInteger(ctx); }
    public boolean tryInteger(EvalContext ctx) { return toInteger(ctx); }
    public boolean tryIndex(EvalContext ctx) { return toInteger(ctx); }
    public boolean checkInteger(EvalContext ctx) { return toInteger(ctx); }
    public boolean evaluateWhole(EvalContext ctx) { return toInteger(ctx); }
    public boolean isIntegerIn(EvalContext ctx) { return toNumber(ctx) && number == Math.floor(number); }

    /** An integer of at least min; smaller values give error 3. */
    public boolean toIntegerAtLeast(EvalContext ctx, int min) {
        if (!toInteger(ctx)) {
            return false;
        }
        if (number < min) {
            setError((short) 3);
            return false;
        }
        return true;
    }

    public boolean toCountAtLeast(EvalContext ctx, int dflt) { return evaluateCount(ctx, dflt); }

    /** An empty operand takes the default; otherwise an integer is required. */
    public boolean evaluateInt(EvalContext ctx, int dflt) {
        if (kind == VALUE && type == 0) {
            setNumber((double) dflt);
            return true;
        }
        return toInteger(ctx);
    }

    /**
     * A count: an integer of 0 or more, an empty operand taking dflt (LEFT's count defaults to 1,
     * OFFSET's height to the base's). A negative count gives error 3.
     */
    public boolean evaluateCount(EvalContext ctx, int dflt) {
        if (!evaluateInt(ctx, dflt)) {
            return false;
        }
        if (number < 0) {
            setError((short) 3);
            return false;
        }
        return true;
    }

    /**
     * A boolean; text is refused unless allowText. An argument left empty is FALSE: dflt is the
     * value of an argument left out, which the callers give by their argument count.
     */
    public boolean evaluateBoolean(EvalContext ctx, boolean dflt, boolean allowText) {
        if (!resolve(ctx)) {
            return false;
        }
        if (isText() && !allowText) {
            setError((short) 3);
            return false;
        }
        return toBoolean(ctx);
    }

    public boolean evaluateCondition(EvalContext ctx, boolean dflt) { return evaluateBoolean(ctx, dflt, false); }
    public boolean isTruthy(EvalContext ctx, boolean dflt) { return evaluateBoolean(ctx, dflt, true); }

    /** Converts to a boolean: numbers by zero test, text TRUE/FALSE, else error 3. */
    public boolean toBoolean(EvalContext ctx) {
        if (!resolve(ctx)) {
            return false;
        }
        switch (type) {
            case 0:
                setBool(false);
                return true;
            case 1:
            case 3:
                setBool(number != 0);
                return true;
            case 2: {
                String s = getString().trim();
                if (s.equalsIgnoreCase("TRUE")) {
                    setBool(true);
                    return true;
                }
                if (s.equalsIgnoreCase("FALSE")) {
                    setBool(false);
                    return true;
                }
                setError((short) 3);
                return false;
            }
            default:
                return false;
        }
    }

    public boolean requireBool(EvalContext ctx) { return toBoolean(ctx); }

    /** Dereferences and converts to text using the workbook's number formatting. */
    public boolean toText(EvalContext ctx) {
        if (!resolve(ctx)) {
            return false;
        }
        if (isText()) {
            return true;
        }
        if (type == 0) {
            initText(0);
            return true;
        }
        CellContext cc = host(ctx);
        TextBuffer tb = new TextBuffer(16);
        if (cc != null) {
            emit(tb, cc, cc.getSettings());
        } else if (isBool()) {
            tb.appendString(number != 0 ? "TRUE" : "FALSE");
        } else {
            double d = number;
            tb.appendString(d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d));
        }
        kind = VALUE;
        setSharedText(tb);
        return true;
    }

    public boolean tryEval(EvalContext ctx) { return toText(ctx); }
    public boolean evaluateText(EvalContext ctx) { return toText(ctx); }

    /** Text; an empty operand takes dflt. */
    public boolean evaluateString(EvalContext ctx, String dflt) {
        if (kind == VALUE && type == 0) {
            setString(dflt);
            return true;
        }
        return toText(ctx);
    }

    /**
     * True when the operand is present and holds a value of the wanted kind: when numeric, strict
     * takes any value that converts to a number and otherwise a number or boolean after
     * dereferencing; else text.
     */
    public boolean isPresent(EvalContext ctx, boolean numeric, boolean strict) {
        if (kind == VALUE && type == 0) {
            return false;
        }
        if (isArray()) {
            return true;
        }
        if (numeric) {
            return strict ? (isNumber() || toNumber(ctx)) : resolve(ctx) && isNumeric();
        }
        return isText() || (!strict && toText(ctx));
    }

    public boolean hasValue(EvalContext ctx) { return hasValue() && toBoolean(ctx); }

    /** Compares two operands as values (numbers before text before booleans, text without case). */
    public int compare(Cell other, EvalContext ctx) {
        return compareWithCell(other, ctx);
    }

    public int compareWithCell(CellValue other, EvalContext ctx) {
        return compareCells(host(ctx), other, false, true);
    }

    /**
     * Joins the values of this operand (the cells of a reference, the elements of an array, or its
     * own value) into its text, with the text of sep (none when null) before each value that has
     * text before it; empty values are left out when skipEmpty. appended tells that text came
     * before this operand, the answer that text comes before the next one. An error value ends the
     * join as the operand's value.
     */
    public boolean joinInto(EvalContext ctx, Cell sep, boolean skipEmpty, boolean appended) {
        int count = getRowCount() * getColCount();
        TextBuffer out = new TextBuffer(16);
        Cell item = new Cell(ctx, defaults);
        for (int i = 0; i < count; i++) {
            if (kind == CELL || kind == AREA || isArray()) {
                item.loadValue(valueAt(i, false, false));
            } else {
                item.copyFrom(this);
            }
            if (!item.toText(ctx)) {
                copyFrom(item);
                return appended;
            }
            if (skipEmpty && item.text.size == 0) {
                continue;
            }
            if (appended && sep != null) {
                out.appendBuffer(sep.text);
            }
            out.appendBuffer(item.text);
            appended = true;
        }
        setSharedText(out);
        return appended;
    }

    public void setFlag(boolean flag) { this.flag = flag; }

    public void setFlags(boolean hasTrue, boolean hasFalse) {
        this.hasTrue = hasTrue;
        this.hasFalse = hasFalse;
    }

    // ----- the result as the sheet sees it (CellFormat2) -----

    public com.mirafen.sheet.Cell getCell() { return sheet; }
    public int getLeft() { return col; }
    public int getTop() { return row; }
    public int getWidth() { return getColCount(); }
    public int getHeight() { return getRowCount(); }
    public boolean isAreaRef() { return kind == AREA; }
    public boolean isFlagSet(int mask) { return (state & mask) != 0; }
    public boolean isCleared() { return kind == VALUE && type == 0; }
    public FormulaRenderer getRangeList() { return areas; }

    public void getBounds(CellRange range) {
        range.setBounds(col, row, endCol, endRow);
    }

    /** Several series: a multi-level reference spanning more than one row and column. */
    public boolean isMultiple(boolean multiLevel) {
        return multiLevel && getRowCount() > 1 && getColCount() > 1;
    }

    /** Adds the areas of this reference to list; false when it is no reference. */
    public boolean collectRanges(FormulaRenderer list) {
        if (kind == CELL || kind == AREA) {
            return writeRenderer(list);
        }
        if (kind == AREAS && areas != null) {
            for (int i = 0; i < areas.size(); i++) {
                CellRange r = areas.getRange(i);
                list.define(r.getLeft(), r.getTop(), r.getRight(), r.getBottom(), FormulaRenderer.Policy.ADD);
            }
            return true;
        }
        return false;
    }

    public boolean resolve(FormulaRenderer list) { return readRenderer(list); }

    /** Puts the areas of this reference into list (emptied first); false when it is no reference. */
    public boolean toRange(FormulaRenderer list) {
        list.reset();
        list.sheet = sheet;
        return collectRanges(list);
    }

    /** Number of values: cells of the reference or grid (one series when multi-level), else 1. */
    public int valueCount(boolean multiLevel, boolean byColumns) {
        int rows = getRowCount();
        int cols = getColCount();
        if (kind == VALUE) {
            return type == 0 ? 0 : 1;
        }
        if (isMultiple(multiLevel)) {
            return byColumns ? cols : rows;
        }
        return rows * cols;
    }

    /** The value at a point, counted along rows first; null past the end. */
    public CellValue valueAt(int point, boolean multiLevel, boolean byColumns) {
        if (kind == VALUE) {
            return point == 0 ? this : null;
        }
        int rows = getRowCount();
        int cols = getColCount();
        if (point < 0 || point >= rows * cols) {
            return null;
        }
        int r = rows == 1 ? 0 : (cols == 1 ? point : point / cols);
        int c = rows == 1 ? point : (cols == 1 ? 0 : point % cols);
        if (isArray()) {
            return getGrid().getCell(r, c);
        }
        if (sheet == null) {
            return null;
        }
        return sheet.getCell(row + r, col + c);
    }

    /**
     * Splits a multi-level reference into series: one per column when increases, else one per
     * row; each series holds points values.
     */
    public void fillSeries(com.mirafen.core.NodeArray target, int points, boolean increases, boolean multiLevel) {
        int rows = getRowCount();
        int cols = getColCount();
        int series = increases ? cols : rows;
        target.setSize(series, true);
        for (int s = 0; s < series; s++) {
            com.mirafen.core.NodeArray list = new com.mirafen.core.NodeArray(CellValue.class);
            list.setSize(points, true);
            for (int p = 0; p < points; p++) {
                int r = increases ? p : s;
                int c = increases ? s : p;
                CellValue v = null;
                if (r < rows && c < cols) {
                    v = isArray() ? getGrid().getCell(r, c) : (sheet == null ? null : sheet.getCell(row + r, col + c));
                }
                list.set(p, v);
            }
            target.set(s, list);
        }
    }

    public void setText(String s) { clearRef(); setString(s); }

    public void copyFrom(CellFormat2 other) { copyFrom((Cell) other); }

    /** Writes the value as text (a reference writes the value of its first cell). */
    public void writeText(TextBuffer out) {
        CellValue v = kind == VALUE ? this : valueAt(0, false, false);
        if (v == null) {
            return;
        }
        CellContext cc = host(context);
        if (cc != null) {
            v.emit(out, cc, cc.getSettings());
        } else if (v.isText()) {
            out.appendBuffer(v.text);
        } else {
            out.appendString(Double.toString(v.number));
        }
    }
}
