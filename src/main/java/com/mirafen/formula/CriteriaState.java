/*
 * Stores one criterion and tests sheet cells against it. setCriteria, setReference,
 * setWildcardMode or setNever choose an op code and load the CriteriaCell matcher. matches then
 * reads the cell at the given row and at the criterion's column index, checks that its type suits
 * the matcher, and turns the matcher's comparison result into true or false according to op. A
 * text criterion that takes the pattern route gets a collator compiled into a slot of the shared
 * CopyEngine table, and cacheIndex records that slot. A reference criterion is evaluated again for
 * each row, and its state is put back when matches returns.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Collator;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.Composite;
import com.mirafen.core.TokenScanner;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.Expression;
import com.mirafen.sheet.Shape;
import com.mirafen.sheet.Workbook;
import com.mirafen.n.pivot.CopyEngine;

class CriteriaState extends Composite {

    private final CopyEngine table;
    private final CellContext position;
    /**
     * -1 until a criterion is set. 0 to 5 is the position of the OPERATOR_CODES entry found at the
     * start of the text; 4 is also used when no entry is found or the value is not text. 6 is a
     * formula reference, 7 rejects every cell, and 9 and 10 are set by setWildcardMode.
     */
    private short op;
    /**
     * Column that matches reads; the row comes from its caller.
     */
    private short index;
    private CriteriaCell matcher;
    private TokenScanner criteria;
    private boolean found;
    private boolean plain;
    private boolean strict;
    /**
     * Slot in the table's collator array that holds this criterion's compiled pattern. It is -1
     * when there is none, and also while matches compares an evaluated reference.
     */
    private int cacheIndex;
    private Formula ref;
    /**
     * Non-null only while matches is comparing a reference result; the finally block uses it and
     * the two fields below to restore ref, op and cacheIndex.
     */
    private Formula savedRef;
    private short savedOp;
    private int savedIndex;

    /**
     * setCriteria tries the entries in order, and the position of the first one that matches
     * becomes op. The two-code entries are tried before the one-code entries that share their
     * first code.
     */
    private static final short[][] OPERATOR_CODES = {
            {60, 61}, {62, 61}, {60, 62}, {60}, {61}, {62}};

    CriteriaState(CopyEngine table, CellContext position) {
        this.table = table;
        this.position = position;
        this.op = (short) -1;
        this.matcher = new CriteriaCell(this);
        this.criteria = new TokenScanner(position);
        this.ref = null;
        this.savedRef = null;
        this.savedOp = (short) 0;
        this.cacheIndex = -1;
    }

    @Override
    public void clear() {
        this.op = (short) -1;
        this.matcher.clear();
        this.criteria.reset();
        this.ref = null;
    }

    /**
     * A null value clears the matcher and leaves an equality criterion (op 4). Numbers, booleans
     * and errors go straight into the matcher with op 4. Only text goes through the operator scan
     * and, if needed, the pattern route.
     */
    protected void setCriteria(com.mirafen.sheet.Cell sheet, CellValue value, short index, boolean strict) {
        this.strict = strict;
        this.op = 4;
        this.index = index;
        this.ref = null;

        if (value == null) {
            this.matcher.clear();
            return;
        }
        if (value.isNumber()) {
            this.matcher.setNumber(value.number);
            return;
        }
        if (value.isBool()) {
            this.matcher.setBool(value.number != 0.0);
            return;
        }
        if (value.isError()) {
            this.matcher.setError((short) value.number);
            return;
        }

        this.criteria.setSource(value.text);
        boolean hasOp = false;
        for (short i = 0; i < (short) 6; ++i) {
            if (this.criteria.matchWordCodes(OPERATOR_CODES[i])) {
                this.op = i;
                hasOp = true;
                break;
            }
        }
        // The pattern route is taken for text with no operator under strict type matching, for a
        // strict equality criterion, or when the matcher cannot parse the rest of the text.
        // Because of short-circuiting, parseBuffer runs only when the first two tests are false.
        if (sheet.strictTypeMatch && !hasOp || this.op == 4
                && this.strict || !this.matcher.parseBuffer(sheet.context, this.criteria, null)) {
            CopyEngine engine = this.getTable();
            int count = engine.getElementCount();
            int width = engine.getMode();
            // A slot is appended when the array is empty or has no entry past the used width.
            // Example: with mode 2 and two elements, the array grows to three, the new collator
            // goes in slot 2, cacheIndex becomes 2 and mode becomes 3. If the array already has
            // more entries than mode, the element in that slot is reused.
            if (count == 0 || count <= width) {
                Collator[] arr = new Collator[width + 1];
                if (count > 0 && width >= 0) {
                    System.arraycopy(engine.getElements(), 0, arr, 0, width);
                }
                arr[width] = CollationFactory.create(null,
                        this.position.getLocaleId(),
                        this.position.getLanguageId());
                engine.setElements(arr);
            }
            this.cacheIndex = width;
            engine.setMode(width + 1);
            // The pattern is what the scanner has not consumed, so an operator prefix is left out
            // of it.
            char[] pattern = new char[this.criteria.remaining()];
            if (this.criteria.remaining() > 0) {
                System.arraycopy(this.criteria.chars, this.criteria.pos,
                        pattern, 0, this.criteria.remaining());
            }
            // found and plain are written only on this route. matches reads found when a type
            // mismatch occurs without strict typing.
            this.found = engine.getElement(this.cacheIndex)
                    .compile(pattern, pattern.length, true);
            this.plain = !hasOp;
            this.matcher.setFromBuffer(this.criteria);
        }
    }

    protected void setCriteria(com.mirafen.sheet.Cell sheet, CellValue value, short index) {
        this.setCriteria(sheet, value, index, false);
    }

    /**
     * Any other value leaves op unchanged.
     */
    protected void setWildcardMode(int wildcard) {
        if (wildcard == 4) {
            this.op = 9;
            return;
        }
        if (wildcard == 8) {
            this.op = 10;
        }
    }

    protected void setReference(Expression ref, short index) {
        this.op = 6;
        this.ref = (Formula) ref;
        this.index = index;
        this.strict = false;
    }

    protected void setNever() {
        this.op = 7;
    }

    protected short getOp() {
        return this.op;
    }

    protected boolean isStrict() {
        return this.strict;
    }

    protected boolean isFound() {
        return this.found;
    }

    protected boolean isPlain() {
        return this.plain;
    }

    protected int getCacheIndex() {
        return this.cacheIndex;
    }

    protected boolean matches(int r, int c, com.mirafen.sheet.Cell sheet) {
        boolean typed = sheet.strictTypeMatch;
        this.savedRef = null;
        try {
            boolean matched;
            // Ops 9 and 10 compare palette indexes with the matcher's number instead of the cell's
            // value. Op 9 uses the font's shadow colour and op 10 the fill colour, which counts as
            // 0 when the fill pattern is 0. A missing cell or a cell with no format gives false.
            if (this.op == 9
                    || this.op == 10) {
                CellData cellData = sheet.getCell(r, this.index);
                if (cellData == null) {
                    return false;
                }
                Shape shape = cellData.getFormat();
                if (shape != null) {
                    Workbook bookCore = sheet.getWorkbook();
                    int left = shape.fillPattern
                            == 0 ? 0 : bookCore.getPalette().nearestColor(shape.fillColor.getRgb());

                    int right = bookCore.getPalette().nearestColor(shape.getFont().getShadowColorValue().getRgb());
                    if (this.op == 9) {
                        return DoubleCodec.compare(right, this.matcher.number) == 0;
                    }
                    if (this.op == 10) {
                        return DoubleCodec.compare(left, this.matcher.number) == 0;
                    }
                }
                return false;
            }
            if (this.op == 6) {
                Cell result;
                Recalculator grid = (Recalculator) sheet.getWorkbook().calculator;
                // While the workbook calculator is mid-evaluation, its shared context is reused
                // and its result resolved. Otherwise the formula manager evaluates the reference
                // at this row and column.
                if (grid.evaluating) {
                    EvalContext calc = grid.d_ctx;
                    try {
                        calc.evaluate(this.ref, sheet, r, c);
                    } catch (InterruptedException interruptedException) {
                        // an interrupted evaluation still leaves its partial result
                    }
                    result = calc.result();
                    result.resolve(calc);
                } else {
                    result = (Cell) sheet.getWorkbook().getFormulaManager().evaluate(this.ref, sheet, r, c, true);
                }

                // A boolean result decides the match by itself. A number or text result is loaded
                // into the matcher and compared below, and any other result rejects the row.
                int kind = this.classify(typed, result);
                if (kind > -1) {
                    return kind != 0;
                }
                this.matcher.assign(result);
                // op stays 6, so the switch below tests equality. cacheIndex is set to -1 for that
                // comparison and, like ref and op, is restored in finally.
                this.savedRef = this.ref;
                this.savedOp = this.op;
                this.savedIndex = this.cacheIndex;
                this.cacheIndex = -1;
            }
            if (this.op == 7) {
                return false;
            }
            // An empty text criterion is used only with op 4 and op 2; with any other op no cell
            // matches.
            if (this.matcher.isText()
                    && this.matcher.text.length() == 0
                    && this.op != 4
                    && this.op != 2) {
                return false;
            }

            CellData cellData = sheet.getCell(r, this.index);
            // A missing or empty cell matches op 2 when the criterion text is non-empty, or op 4
            // when it is empty. Example: an empty text criterion with op 4 selects blank cells,
            // while a number criterion rejects them.
            if (cellData == null || cellData.isEmpty()) {
                return this.op == 2 && this.matcher.isText()
                        && this.matcher.text.length() > 0
                        || this.op == 4
                        && this.matcher.isText()
                        && this.matcher.text.length() == 0;
            }

            if (!typed) {
                // Without strict typing, a type mismatch counts as a match for op 2 and fails for
                // other ops. The exception is a strict equality text criterion whose compile call
                // returned false, which still goes on to the comparison.
                if (cellData.typeCode() != this.matcher.typeCode()) {
                    if (this.op == 2) {
                        return true;
                    }
                    if (!this.matcher.isText()
                            || !this.strict
                            || this.found
                            || this.op != 4) {
                        return false;
                    }
                }
            } else {
                typeCheck:
                {
                    // With strict typing, cell types 1 and 3 accept matcher types 1 and 3, type 2
                    // needs matcher type 2, and type 4 needs matcher type 4. Any other cell type
                    // goes straight to the comparison.
                    switch (cellData.typeCode()) {
                        case 1:
                            if (this.matcher.typeCode() != 1
                                    && this.matcher.typeCode() != 3) {
                                return false;
                            }
                            break typeCheck;
                        case 2:
                            if (this.matcher.typeCode() != 2) {
                                return false;
                            }
                            break typeCheck;
                        case 3:
                            if (this.matcher.typeCode() != 1
                                    && this.matcher.typeCode() != 3) {
                                return false;
                            }
                            break typeCheck;
                        case 4:
                            break;
                        default:
                            break typeCheck;
                    }
                    if (this.matcher.typeCode() != 4) {
                        return false;
                    }
                }
            }

            // op 4 and the reference op 6 share the equality test, and any op not listed, such as
            // 5, falls to the default.
            int cmp = this.matcher.compareCriterion(cellData, this.position);
            switch (this.op) {
                case 0:
                    matched = cmp >= 0;
                    break;
                case 1:
                    matched = cmp <= 0;
                    break;
                case 2:
                    matched = cmp != 0;
                    break;
                case 3:
                    matched = cmp > 0;
                    break;
                case 4:
                case 6:
                    matched = cmp == 0;
                    break;
                default:
                    matched = cmp < 0;
            }
            return matched;
        } finally {
            // This runs on every exit from matches, including the early returns, so a reference
            // criterion is ready for the next row. restoreState is an empty hook in this class.
            if (this.savedRef != null) {
                this.ref = this.savedRef;
                this.op = this.savedOp;
                this.savedRef = null;
                this.cacheIndex = this.savedIndex;
                this.restoreState();
            }
        }
    }

    protected void restoreState() {
    }

    private int classify(boolean typed, Cell result) {
        if (result.isBool()) {
            return result.isTrue() ? 1 : 0;
        }
        return result.isNumber() || result.isText() ? -1 : 0;
    }

    protected CopyEngine getTable() {
        return this.table;
    }
}
