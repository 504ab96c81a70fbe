/*
 * Acts as the formula engine for a list of books. It compiles text, values and ranges into token
 * formulas, evaluates them through pooled evaluation contexts, and rewrites references when cells,
 * sheets or defined names move or are copied. Shared tables of book nodes, sheet references, slot
 * holders and providers, chains and watchers live in element lists, and recalculate
 * garbage-collects them by marking what the books still reference and sweeping the rest. Changes
 * raise dirty flags and submit the engine to the host's worker pool as a task; run then flushes
 * the flags, calculates the chain of each open book and applies queued array resizes. Reference
 * rewriting keeps the move parameters, the current token and the current formula in fields.
 * adjustReferences, copySheets and updateNameReferences drive one Pass over cell formulas, then
 * over names, formats, drawings, chart ranges, validations and sheet formulas, and a shared
 * formula is copied at its first real change.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.CharTable2;
import com.mirafen.core.Copyable;
import com.mirafen.core.ElementList;
import com.mirafen.core.EncodedText;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.Owner;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;
import com.mirafen.core.CellSink;
import com.mirafen.core.WorkbookRefSource;
import com.mirafen.core.WorkerPool;
import com.mirafen.drawing.DrawingObject;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.CalcManager;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellArea;
import com.mirafen.sheet.CellCursor;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellEntry;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.CellVisitor;
import com.mirafen.sheet.ChainEvent;
import com.mirafen.sheet.DefinedName;
import com.mirafen.sheet.CellFormat2;
import com.mirafen.sheet.FormatGroup;
import com.mirafen.sheet.FormatRule;
import com.mirafen.sheet.FormulaHandle;
import com.mirafen.sheet.FormulaList;
import com.mirafen.sheet.FormulaManager;
import com.mirafen.sheet.FormulaRef;
import com.mirafen.sheet.Grid;
import com.mirafen.sheet.ItemSource;
import com.mirafen.sheet.ObjectModel;
import com.mirafen.sheet.ParseContext;
import com.mirafen.sheet.RefException;
import com.mirafen.sheet.RefHolder;
import com.mirafen.sheet.ReferenceScanner;
import com.mirafen.sheet.ReferenceWalker;
import com.mirafen.sheet.ResultSink;
import com.mirafen.core.Slot;
import com.mirafen.sheet.SheetBase;
import com.mirafen.sheet.SlotProvider;
import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.ValidationRule;
import com.mirafen.sheet.Watcher;
import com.mirafen.sheet.WatcherException;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.WorkbookList;
import com.mirafen.n.pivot.SelectionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The wake and retry flags are changed under this object's monitor, and run takes the host's
 * current lock before it touches the rest of the state.
 */
public class SheetEngine extends SharedObject implements FormulaManager, Runnable {

    /**
     * Result handed to a sink when evaluating a formula for that sink throws; it is created once
     * with error code 3 and shared by all engines.
     */
    private static CellValue sharedSettings;

    static {
        sharedSettings = new CellValue();
        sharedSettings.setErrorCode((short) 3);
    }

    public CellContext host;
    /**
     * Set by onCopy when the copy context is frozen.
     */
    boolean copied = false;
    /**
     * Set by requestRecalc and cleared at the end of recalculate; while it is set, further
     * requests schedule no further task.
     */
    boolean pending;
    /**
     * Dirty flags read by the flush methods: rebuildNeeded leads to rebuildCells, and each of the
     * other three leads to reapplying one holder list against its provider list.
     */
    boolean rebuildNeeded;
    boolean formulaFlushNeeded;
    boolean nameFlushNeeded;
    boolean linkFlushNeeded;

    /**
     * While set, flushGroups, flushRanges and flushLinks do nothing and leave their flags raised
     * for a later flush.
     */
    boolean frozen = false;
    private static final ChainEvent.Listener NO_OP_LISTENER = new ChainEvent.Listener() {
        @Override
        public void onEvent(ChainEvent event) {
        }
    };
    /**
     * While set, calculation is only requested, not run, and compilers switch to primarySlots and
     * secondarySlots.
     */
    ChainEvent.Listener listener;
    SlotProvider lookupA;
    /**
     * Slot providers that acquireExpr hands to each compiler while a listener is set.
     */
    SlotProvider primarySlots;
    SlotProvider secondarySlots;
    /**
     * Builds FormulaCell data with no formula, and lets cell data that reports itself unused be
     * reused.
     */
    private final CellData.Factory cellFactory;
    AreaRef defaultArea;
    /**
     * Set while a run of this engine is submitted to the pool, so at most one submission is
     * outstanding; wakeRequested and retryPending track a run that was interrupted and must retry.
     */
    private boolean scheduled;
    private boolean wakeRequested;
    private boolean retryPending;
    /**
     * Cursor over the formula cells of the books; ensureCursor creates it on demand and
     * recalculate drops it.
     */
    CellCursor cursor;
    WorkbookList sheets;
    boolean structural;
    /**
     * Shared tables: book nodes, sheet-range references, three holder lists each paired with a
     * provider list (groupsA with linkSlots, groupsB with slotsB, groupsC with slotsC), chains and
     * watchers.
     */
    ElementList nodes;
    ElementList refs;
    ElementList linkSlots;
    ElementList groupsA;
    ElementList groupsB;
    ElementList groupsC;
    ElementList slotsB;
    ElementList slotsC;
    ElementList linkItems;
    ElementList observers;
    /**
     * Interned formulas, so equal rewritten formulas share one instance.
     */
    EntryTable interned;
    /**
     * Accumulator and solver instances created once in init and kept on the engine for reuse.
     */
    SumAccumulator dataCache;
    LogicalAccumulator ctxAll;
    LogicalAccumulator ctxAny;
    CountFunction countState;
    SweepState sweepState;
    CountAFunction scratchA;
    AverageAccumulator scratchB;
    RunningMomentAggregate scratchC;
    SimpleMaxAggregate scratchD;
    MinAccumulator scratchE;
    DiscountAccumulator scratchF;
    Product scratchG;
    VarianceAccumulator varA;
    VarianceAccumulator varB;
    VarianceAccumulator varC;
    VarianceAccumulator varD;
    SumSquaresAccumulator sumSq;
    XirrSolver xirr;
    /**
     * Source book of the move or copy being applied; reference tokens are compared with it.
     */
    Workbook sheet;
    /**
     * srcTop to srcBottom bound the sheet indices of the source block, srcRowFrom to srcRowTo its
     * rows and srcColFrom to srcColTo its columns, all inclusive; the tgt fields give the same for
     * the target block.
     */
    int srcTop;
    int srcRowFrom;
    int srcColFrom;
    int srcBottom;
    int srcRowTo;
    int srcColTo;
    Workbook target;
    int tgtTop;
    int tgtRowFrom;
    int tgtColFrom;
    int tgtBottom;
    int tgtRowTo;
    int tgtColTo;
    /**
     * Copied sheets indexed by source sheet index, set to a non-null array only by copySheets;
     * targetMarks flags, by target sheet index, the target sheets that are copies.
     */
    Cell[] targetCells;
    boolean[] targetMarks;
    /**
     * Options decoded from the flags argument of adjustReferences.
     */
    boolean wrapFlag;
    boolean allowTrim;
    boolean keepEnds;
    boolean shiftMode;
    boolean expandMode;
    boolean plainMode;
    /**
     * Name being redefined; while it is set, rewriteFor only re-resolves name tokens.
     */
    DefinedName activeRecord;
    /**
     * Anchor cell of the formula being rewritten, to which relative offsets are added; rowShift
     * and colShift are the target start minus the source start.
     */
    int anchorRow;
    int anchorCol;
    int rowShift;
    int colShift;
    /**
     * While rowScanDone is false, adjustToken treats relative coordinates as free to move;
     * firstPass is true only during the cell phase of adjustReferences.
     */
    boolean rowScanDone;
    boolean firstPass;
    /**
     * True while curFormula is still the shared formula; commitFormula copies it at the first
     * change.
     */
    boolean pendingRewrite;
    /**
     * Whether the anchor lies inside the target area on a target sheet; if so, adjustRow and
     * adjustCol subtract the shift.
     */
    boolean onTargetSheet;
    FormulaToken curToken;
    /**
     * Set by adjustToken when the reference must be replaced by an error token.
     */
    boolean needsReplace;
    Formula curFormula;
    /**
     * Heads of singly linked free lists of compilers, evaluation contexts and parsers; recalculate
     * drops all three.
     */
    private ExprCompiler exprPool;
    com.mirafen.formula.EvalContext calcPool;
    FormulaParser parserPool;
    /**
     * Text buffers shared by every parser this engine creates.
     */
    TextBuffer[] parseBuffers;
    protected CodeBuilder builderPool;

    /**
     * Array formula cells waiting to be resized, each mapped to its requested extent.
     */
    private HashMap<Cell2, CellRange> pendingRects;

    /**
     * Builds only the cell factory and the default area; init must run before other use, because
     * it creates the tables and accumulators that the other methods dereference.
     */
    public SheetEngine() {

        this.cellFactory = new CellData.Factory() {

            @Override
            protected CellData create(Cell sheet, CellEntry entry, int row, int col) {
                // Cells made by the factory start with no formula.
                return SheetEngine.this.createCell(sheet, entry, row, col, null);
            }

            @Override
            protected boolean isReusable(CellData data) {
                return data.isUnused();
            }
        };
        this.listener = null;
        this.lookupA = null;
        this.primarySlots = null;
        this.secondarySlots = null;
        this.defaultArea =
            new AreaRef(0, 0, 0, 0, false, false, false, false, (short) 37, 0);
    }

    /**
     * Creates the ten shared element lists, each typed by the class of its members; onCopy and
     * recalculate expect all of them to exist.
     */
    public void initTypeTables() {
        this.nodes = new ElementList(CellNode.class);
        this.refs = new ElementList(SheetRef.class);
        this.linkSlots = new ElementList(SlotProvider.class);
        this.groupsA = new ElementList(ArrayHolder.class);
        this.groupsB = new ElementList(ArrayHolder.class);
        this.groupsC = new ElementList(ArrayHolder.class);
        this.slotsB = new ElementList(SlotProvider.class);
        this.slotsC = new ElementList(SlotProvider.class);
        this.linkItems = new ElementList(Chain.class);
        this.observers = new ElementList(FormulaWatcher.class);
    }

    @Override
    public void init(WorkbookList books, CellContext context) {
        this.sheets = books;
        this.host = context;
        this.dataCache = new SumAccumulator();
        this.ctxAll = new LogicalAccumulator(true);
        this.ctxAny = new LogicalAccumulator(false);
        this.countState = new CountFunction();
        this.sweepState = new SweepState();
        this.scratchA = new CountAFunction();
        this.scratchB = new AverageAccumulator();
        this.scratchC = new RunningMomentAggregate();
        this.scratchD = new SimpleMaxAggregate();
        this.scratchE = new MinAccumulator();
        this.scratchF = new DiscountAccumulator();
        this.scratchG = new Product();
        this.varA = new VarianceAccumulator(true, false);
        this.varB = new VarianceAccumulator(false, false);
        this.varC = new VarianceAccumulator(true, true);
        this.varD = new VarianceAccumulator(false, true);
        this.sumSq = new SumSquaresAccumulator();
        this.xirr = new XirrSolver();
        this.initTypeTables();
        this.interned = new EntryTable();
    }

    static final boolean alwaysTrue() {
        return true;
    }

    @Override
    public void calculateChain(Workbook book, boolean check, boolean onlyModified) throws InterruptedException {
        this.flushAll();
        CalcManager manager = book.calculator;
        if (manager.linked && this.listener == null) {
            Workbook[] books = manager.books;
            int length = books.length;
            Workbook linked;
            do {
                if (length-- <= 0) {
                    return;
                }
                linked = books[length];
            } while (!linked.needsFullCalc && onlyModified && !linked.isModified());
            this.calculateBook(linked, check, linked.needsFullCalc);
            return;
        }
    }

    @Override
    public void flushIfDirty() {
        if (this.rebuildNeeded) {
            this.rebuildCells();
        }
    }

    public void flushGroups() {
        // Fills each holder in groupsA with one slot per provider in linkSlots, then clears the
        // flag.
        if (this.formulaFlushNeeded && !this.frozen) {
            this.applyList(this.groupsA, this.linkSlots);
            this.formulaFlushNeeded = false;
        }
    }

    public void flushRanges() {
        if (this.nameFlushNeeded && !this.frozen) {
            this.applyList(this.groupsB, this.slotsB);
            this.nameFlushNeeded = false;
        }
    }

    public void flushLinks() {
        if (this.linkFlushNeeded && !this.frozen) {
            this.applyList(this.groupsC, this.slotsC);
            this.linkFlushNeeded = false;
        }
    }

    /**
     * Applies every pending flag, rebuild first; calculateChain, calculateBook, evaluateAt,
     * recalculateIfPending and the scanner-based parse methods call it before doing their work.
     */
    @Override
    public void flushAll() {
        this.flushIfDirty();
        this.flushGroups();
        this.flushRanges();
        this.flushLinks();
    }

    @Override
    public void onBookChanged(Workbook book) {
        if (book.calculator.linked && this.listener == null) {
            this.scheduleTask();
        }
    }

    @Override
    public CellFormat2 evaluate(FormulaHandle formula, Cell sheet, int row, int col, boolean asArray) {
        return this.evaluate(formula, sheet, row, col, asArray, false);
    }

    @Override
    public CellFormat2 evaluate(FormulaHandle formula, Cell sheet, int row, int col, boolean asArray,
                               boolean keepReference) {
        this.flushAll();
        return ((Recalculator) sheet.book.calculator)
            .evaluate((Formula) formula, sheet, row, col, asArray, keepReference);
    }

    @Override
    public CellFormat2 evaluate(String text, Cell sheet, int row, int col, boolean asArray,
                               NumberFormatSpec format) throws RefException {
        FormulaHandle formula =
            this.parse(text, sheet.getWorkbook(), sheet, row, col, 1048576, null, format);
        if (formula == null) {
            throw new RefException(RefException.INVALID_FORMULA);
        } else {
            return this.evaluate(formula, sheet, row, col, asArray);
        }
    }

    @Override
    public CellFormat2 evaluate(FormulaHandle formula, Cell sheet, ResultSink sink) {
        com.mirafen.formula.EvalContext context = this.acquireCalc((Recalculator) sheet.book.calculator);
        context.result = context.defaultResult;

        try {
            context.sink = sink;
            // Row and column are zero, because a formula evaluated for a sink has no cell
            // position.
            context.row = 0;
            context.col = 0;
            context.sheet = sheet;
            context.book = sheet.book;
            context.currentToken = ((Formula) formula).head;

            while (context.currentToken != null) {
                context.currentToken.evaluate(context);
            }

            context.result.resolve();
            sink.accept(context.result);
            context.result = context.defaultResult;
        } catch (Exception e) {
            sink.accept(sharedSettings);
            return null;
        } finally {
            // The sink is cleared before the context goes back to the pool.
            context.sink = null;
            if (context != null) {
                this.releaseCalc(context);
            }
        }
        return null;
    }

    @Override
    public void adjustReferences(Workbook sourceBook, int sourceTop, int sourceRowFrom, int sourceColFrom,
                                 int sourceBottom, int sourceRowTo, int sourceColTo, Workbook targetBook,
                                 int targetTop, int targetRowFrom, int targetColFrom, int targetBottom,
                                 int targetRowTo, int targetColTo, int flags) {
        this.sheet = sourceBook;
        // sheets are retargeted only while sheets are copied (copySheets)
        this.targetCells = null;
        this.srcTop = sourceTop;
        this.srcRowFrom = sourceRowFrom;
        this.srcColFrom = sourceColFrom;
        this.srcBottom = sourceBottom;
        this.srcRowTo = sourceRowTo;
        this.srcColTo = sourceColTo;
        this.target = targetBook;
        this.tgtTop = targetTop;
        this.tgtRowFrom = targetRowFrom;
        this.tgtColFrom = targetColFrom;
        this.tgtBottom = targetBottom;
        this.tgtRowTo = targetRowTo;
        this.tgtColTo = targetColTo;
        this.wrapFlag = (flags & 128) != 0;
        this.allowTrim = (flags & 1) != 0;
        this.keepEnds = (flags & 4) != 0;
        this.shiftMode = (flags & 80) == 16;
        this.expandMode = (flags & 96) == 32;
        this.plainMode = !(this.shiftMode | this.expandMode);
        // Example: a move of rows 5..9 to rows 8..12 gives rowShift 3, and a move of columns 4..6
        // to columns 1..3 gives colShift -3.
        this.rowShift = targetRowFrom - sourceRowFrom;
        this.colShift = targetColFrom - sourceColFrom;
        // The cell phase runs with firstPass set and relative parts free to move; start clears
        // firstPass for the second phase.
        this.rowScanDone = false;
        this.firstPass = true;
        this.runPass(new SheetEngine.Pass() {

            @Override
            boolean accepts(Cell2 cell) {
                return true;
            }

            @Override
            void begin(CellCursor cellCursor, Cell2 cell) {
                // The position of each formula cell becomes the anchor for its relative offsets,
                // and it is also stored on the cell.
                cell.setPosition(SheetEngine.this.anchorRow = cellCursor.getRow(),
                    SheetEngine.this.anchorCol = cellCursor.getCol());
            }

            @Override
            Formula rewrite(Cell cellSheet, Formula formula) {
                // Cell formulas are adjusted token by token through rewriteFor.
                return SheetEngine.this.rewriteFor(cellSheet, formula);
            }

            @Override
            boolean acceptsRef(Workbook book) {
                return true;
            }

            @Override
            void start() {
                SheetEngine.this.anchorCol = 0;
                SheetEngine.this.anchorRow = 0;
                SheetEngine.this.onTargetSheet = false;
                SheetEngine.this.firstPass = false;
            }

            @Override
            boolean matchesSheet(Workbook book) {
                return true;
            }

            @Override
            void finish() {
                // Clears the token and formula left in the fields by the last rewrite.
                SheetEngine.this.curToken = null;
                SheetEngine.this.curFormula = null;
            }

            @Override
            boolean acceptsCell(Cell cellSheet) {
                return true;
            }

            @Override
            void visitCell(Cell cellSheet) {
            }

            @Override
            void updateCell(Workbook book, Cell cellSheet) {
                // Conditional formats are rewritten area by area, with each area anchored at its
                // first cell.
                SheetEngine.this.updateCells(book, cellSheet);
            }

            @Override
            void end() {
                // Watchers are told of the move last, from the end of the list down.
                int index = SheetEngine.this.observers.size();
                while (index-- > 0) {
                    ((FormulaWatcher) SheetEngine.this.observers.get(index))
                        .onMove(SheetEngine.this, sourceBook, sourceTop, sourceRowFrom, sourceColFrom,
                            sourceBottom, sourceRowTo, sourceColTo, targetBook, targetTop, targetRowFrom,
                            targetColFrom, targetBottom, targetRowTo, targetColTo, flags);
                }
            }
        });
    }

    /**
     * Rewrites both conditions of every conditional format rule on a copied sheet through
     * rewriteTree, which only retargets sheet references, so one rule list serves all areas. The
     * cursor names the sheet while this runs and is cleared afterwards.
     */
    private void rewriteCell(Cell sheet) {
        this.cursor.setBook(sheet.book);
        this.cursor.setSheet(sheet);
        int groupIndex = sheet.getFormatGroupCount();

        while (groupIndex-- > 0) {
            FormatGroup group = sheet.getFormatGroup(groupIndex);
            int ruleIndex = group.getRuleCount();

            while (ruleIndex-- > 0) {
                FormatRule rule = group.getRule(ruleIndex);
                Formula first = (Formula) rule.condition1.formula;
                if (first != null) {
                    Formula rewritten = this.rewriteTree(first);
                    if (rewritten != first) {
                        rule.condition1.formula = rewritten;
                    }
                }

                Formula second = (Formula) rule.condition2.formula;
                if (second != null) {
                    Formula rewritten = this.rewriteTree(second);
                    if (rewritten != second) {
                        rule.condition2.formula = rewritten;
                    }
                }
            }
        }

        this.cursor.clearSheet();
        this.cursor.clearBook();
    }

    /**
     * Adjusts each format area separately, because relative references depend on the area's first
     * cell. Groups are walked from the last down, and so are the areas within a group. The first
     * area processed sets the group's rules; a later area whose rewritten rules differ from the
     * last kept result moves to a new group of its own. Example: in a group with areas 0 and 1,
     * area 1 sets the rules, and if area 0's rewritten rules differ, area 0 leaves and gets its
     * own group.
     */
    private void updateCells(Workbook book, Cell sheet) {
        // Relative parts are free to move while the areas are processed; the flag is set again at
        // the end.
        this.rowScanDone = false;
        this.cursor.setBook(book);
        this.cursor.setSheet(sheet);
        int groupIndex = sheet.getFormatGroupCount();

        while (groupIndex-- > 0) {
            FormatGroup group = sheet.getFormatGroup(groupIndex);
            FormatRule.RuleList rules = group.getRules();
            FormatRule.RuleList previous = null;
            int areaIndex = group.getAreaCount();

            while (areaIndex-- > 0) {
                CellArea area = group.getArea(areaIndex);
                this.anchorRow = area.getFirstRow();
                this.anchorCol = area.getFirstCol();
                // Relative references of this area are mapped back by the shift when its anchor
                // lies in the target block of a target sheet.
                this.onTargetSheet = book == this.target && sheet.getIndex() >= this.tgtTop
                    && sheet.getIndex() <= this.tgtBottom
                    && this.inBounds(this.anchorRow, this.anchorCol);
                // Works on a clone, so the group keeps its current rules until setRules.
                FormatRule.RuleList rewritten = this.rewriteRefs(rules, sheet);
                // A split area doesn't become previous, so the next area is still compared with
                // the last rules the group kept.
                if (previous != null && !previous.equals(rewritten)) {
                    // areas whose rewritten rules differ are split into their own group
                    group.removeArea(area);
                    FormatGroup split = FormatGroup.create(sheet);
                    split.addArea(area);
                    split.setRules(rewritten);
                    sheet.addFormatGroup(split);
                    continue;
                }
                group.setRules(rewritten);
                previous = rewritten;
            }
        }

        this.cursor.clearSheet();
        this.cursor.clearBook();
        this.anchorCol = 0;
        this.anchorRow = 0;
        this.onTargetSheet = false;
        this.firstPass = false;
        this.rowScanDone = true;
    }

    /**
     * Clones the rule list in a pooled copy context, rewrites both conditions of each cloned rule
     * with rewriteFor, and releases the context before it returns the clone.
     */
    private FormatRule.RuleList rewriteRefs(FormatRule.RuleList rules, Cell sheet) {
        EvalContext context = EvalContext.acquire();
        FormatRule.RuleList copy = (FormatRule.RuleList) rules.clone(context);
        int index = copy.size();

        while (index-- > 0) {
            FormatRule rule = copy.get(index);
            Formula first = (Formula) rule.condition1.formula;
            if (first != null) {
                Formula rewritten = this.rewriteFor(sheet, first);
                if (rewritten != first) {
                    rule.condition1.formula = rewritten;
                }
            }

            Formula second = (Formula) rule.condition2.formula;
            if (second != null) {
                Formula rewritten = this.rewriteFor(sheet, second);
                if (rewritten != second) {
                    rule.condition2.formula = rewritten;
                }
            }
        }

        FormatRule.RuleList result = copy;
        context.release();
        return result;
    }

    @Override
    public void updateNameReferences(DefinedName name) {
        this.activeRecord = name;
        Workbook book = name.getWorkbook();
        this.adjustReferences(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0);
        this.activeRecord = null;
    }

    /**
     * Passes each token of the formula to retargetToken, which points sheet references of copied
     * sheets at their copies; the formula must have at least one token. A changed formula is by
     * then a private copy and is interned, and an unchanged one is returned as it was.
     */
    Formula rewriteTree(Formula formula) {
        this.curFormula = formula;
        this.pendingRewrite = true;
        this.curToken = formula.head;

        do {
            this.retargetToken(this.curToken);
        } while ((this.curToken = this.curToken.next) != null);

        return formula != this.curFormula ? this.internFormula(this.curFormula) : formula;
    }

    @Override
    public void copySheets(Workbook sourceBook, Workbook targetBook, Cell[] copiedSheets) {
        this.sheet = sourceBook;
        this.target = targetBook;
        this.targetCells = copiedSheets;
        // Example: copying source sheets 0 and 2 to target indices 4 and 5 sets targetMarks[4] and
        // targetMarks[5].
        this.targetMarks = new boolean[this.target.getSheetCount()];
        for (int i = 0; i < copiedSheets.length; ++i) {
            if (copiedSheets[i] != null) {
                this.targetMarks[copiedSheets[i].getIndex()] = true;
            }
        }

        this.runPass(new SheetEngine.Pass() {
            @Override
            boolean accepts(Cell2 cell) {
                // Cells are filtered with the same sheet test that whole sheets use.
                return acceptsCell(cell.sheet);
            }

            @Override
            void begin(CellCursor cellCursor, Cell2 cell) {
            }

            @Override
            Formula rewrite(Cell cellSheet, Formula formula) {
                return SheetEngine.this.rewriteTree(formula);
            }

            @Override
            boolean acceptsRef(Workbook book) {
                return book == SheetEngine.this.target;
            }

            @Override
            void start() {
            }

            @Override
            boolean matchesSheet(Workbook book) {
                return false;
            }

            @Override
            void finish() {
            }

            @Override
            boolean acceptsCell(Cell cellSheet) {
                return cellSheet.book == SheetEngine.this.target
                    && SheetEngine.this.targetMarks[cellSheet.getIndex()];
            }

            @Override
            void visitCell(Cell cellSheet) {
                // A Sweep rewrites and re-interns the formula references of the copied sheet's
                // cells before its formats are handled.
                new Sweep(cellSheet).sweep();
            }

            @Override
            void updateCell(Workbook book, Cell cellSheet) {
                // Formats use rewriteTree without per-area anchoring, because rewriteTree leaves
                // coordinates alone.
                SheetEngine.this.rewriteCell(cellSheet);
            }

            @Override
            void end() {
            }
        });
    }

    @Override
    public void reorderSheets(Workbook book, int[] order) {
        int index = this.refs.size();

        while (index-- > 0) {
            SheetRef ref = this.refAt(index);
            // References with a negative first sheet keep their range.
            if (ref.node.book == book && ref.firstSheet >= 0) {
                assert ref.lastSheet >= ref.firstSheet;

                // the high bit marks sheets that moved
                int first = order[ref.firstSheet] & Integer.MAX_VALUE;
                int last = order[ref.lastSheet] & Integer.MAX_VALUE;
                if (first > last) {
                    if (order[ref.firstSheet] < 0) {
                        int position = ref.firstSheet;
                        do {
                            assert position <= ref.lastSheet;
                            first = order[position++] & Integer.MAX_VALUE;
                        } while (first > last);
                    } else {
                        int position = ref.lastSheet;
                        do {
                            assert position >= ref.firstSheet;
                            last = order[position--] & Integer.MAX_VALUE;
                        } while (first > last);
                    }
                }

                assert first <= last;

                ref.firstSheet = (short) first;
                ref.lastSheet = (short) last;
            }
        }

        // Sheet indices changed, so a rebuild is scheduled to re-link books and clamp ranges.
        this.markRebuild();
    }

    @Override
    public void shiftSheets(Workbook book, int first, int last, int delta) {
        int index = this.refs.size();

        while (index-- > 0) {
            SheetRef ref = this.refAt(index);
            if (ref.node.book == book && delta < 0) {
                int refFirst = ref.firstSheet;
                int refLast = ref.lastSheet;
                if (refLast >= first && refFirst <= last && (refFirst >= first || refLast <= last)) {
                    if (refFirst < first) {
                        refLast = first - 1;
                    } else if (refLast > last) {
                        refFirst = last + 1;
                    } else {
                        refLast = -1;
                        refFirst = -1;
                    }

                    ref.firstSheet = (short) refFirst;
                    ref.lastSheet = (short) refLast;
                }
            }
        }

        this.markRebuild();
    }

    @Override
    public CellData.Factory getCellFactory() {
        return this.cellFactory;
    }

    @Override
    public CellData createCell(Cell sheet, CellEntry entry, int row, int col, FormulaHandle formula) {
        Cell2 cell = new FormulaCell(sheet, entry, row, col);
        cell.formula = (Formula) formula;
        return cell;
    }

    @Override
    public String getFunctionName(int index, short code) {
        SortedFunctionTable registry = SortedFunctionTable.getOrCreateAt(this.host, index);
        if (registry != null) {
            BaseFunction[] entries = registry.secondItems;
            EncodedText[] names = registry.secondKeys;

            for (int i = 0; i < entries.length; ++i) {
                if (entries[i] != null && entries[i].id == code) {
                    return names[i].toString();
                }
            }
        }

        return null;
    }

    @Override
    public ReferenceScanner createScanner(Workbook book, short code, boolean flag) {
        return new ReferenceIterator(this, book, code, flag);
    }

    @Override
    public CalcManager createCalculator(Workbook book) {
        return new Recalculator(book);
    }

    @Override
    public CellFormat2 createResult() {
        return new ResultValue(null, this.host);
    }

    @Override
    public ReferenceWalker createWalker(Workbook book, short code, boolean flag) {
        return new ReferenceIterator(this, book, code, flag);
    }

    @Override
    public void resetCalculation(Workbook book) {
        ((Recalculator) book.calculator).iteration = 0;
        this.invalidate(book);
    }

    @Override
    public void invalidate(Workbook book) {
        book.calculator.invalidate();
        this.scheduleTask();
    }

    @Override
    public void markRebuild() {
        this.rebuildNeeded = true;
        this.scheduleTask();
    }

    public void markFormulaFlush() {
        this.formulaFlushNeeded = true;
        this.scheduleTask();
    }

    public void markNameFlush() {
        this.nameFlushNeeded = true;
        this.scheduleTask();
    }

    /**
     * Unlike the other mark methods, this one raises the flag without scheduling a task, so the
     * next flushAll picks it up.
     */
    public void markLinkFlush() {
        this.linkFlushNeeded = true;
    }

    @Override
    public void requestRecalc() {
        if (!this.pending) {
            this.pending = true;
            this.scheduleTask();
        }

    }

    private boolean scheduleTask() {
        // Submits this engine to the host's pool unless a run is already submitted. With no pool
        // nothing is submitted and false is returned, and the raised flags wait for a later call.
        // wakeRequested is cleared under the monitor, because an interrupted run reads it there to
        // decide whether to retry.
        if (!this.scheduled) {
            WorkerPool pool = this.host.getPool();
            if (pool != null) {
                this.scheduled = true;
                synchronized (this) {
                    this.wakeRequested = false;
                }

                pool.execute(this);
            }
        }

        return this.scheduled;
    }

    @Override
    public void recalculateIfPending(boolean check) throws InterruptedException {
        if (this.pending && this.listener == null) {
            this.flushAll();
            this.recalculate(check, this.sheets.size() == 0);
        }
    }

    @Override
    public void run() {
        boolean retry = false;
        boolean calculated = false;

        try {
            this.host.lockCurrent();
            this.flushAll();

            for (int i = 0; i < this.sheets.size(); ++i) {
                Workbook book = this.sheets.get(i);
                if (!book.closed) {
                    this.calculateChain(book, true, true);
                }
            }

            calculated = true;
            this.recalculateIfPending(true);
            this.applyPendingResizes(true);
        } catch (InterruptedException e) {
            synchronized (this) {
                // retryPending keeps retries from overlapping, so only the first interrupted run
                // retries.
                retry = !this.retryPending;
                this.wakeRequested = true;
                this.retryPending = true;
            }

            this.scheduled = false;
        } finally {
            this.scheduled = false;
            this.host.unlockCurrent();
        }

        if (!retry) {
            return;
        }
        if (!calculated) {
            Thread.yield();
        } else {
            try {
                Thread.sleep(1000L);
            } catch (Throwable ignored) {
            }
        }

        // If scheduleTask cleared wakeRequested during the wait, a fresh run was already
        // submitted, so this retry ends.
        synchronized (this) {
            if (!this.wakeRequested) {
                this.retryPending = false;
                return;
            }
        }

        // The check is repeated under the host lock, because a run may have been scheduled while
        // waiting for it.
        this.host.lockCurrent();

        try {
            synchronized (this) {
                this.retryPending = false;
                if (!this.wakeRequested) {
                    return;
                }
            }

            this.scheduleTask();
        } finally {
            this.host.unlockCurrent();
        }
    }

    @Override
    public FormulaHandle compile(WorkbookRefSource source) throws CellException {
        CodeBuilder builder = this.newBuilder();
        builder.reset(false);
        builder.addBookRef(source, true, (short) 64, 0);
        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    @Override
    public FormulaHandle compile(CellValue value) {
        CodeBuilder builder = this.newBuilder();
        builder.init(false, false);
        builder.addConstant(value, 0);
        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    @Override
    public FormulaHandle compile(CellRange range) {
        CodeBuilder builder = this.newBuilder();
        builder.init(false, false);
        if (range.isSingleCell()) {
            builder.addCell(range.getFirstRow(), range.getFirstCol(), false, false, (short) 36, 0);
        } else {
            builder.addArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(),
                false, false, false, false, (short) 37, 0);
        }

        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    @Override
    public FormulaHandle compile(Cell sheet, Workbook book, CellRange range) {
        CodeBuilder builder = this.newBuilder();
        SheetRef ref = this.refFor(sheet.book, sheet.getIndex(), sheet.getIndex(), book);
        builder.init(false, false);
        if (range.isSingleCell()) {
            builder.addCell(ref, range.getFirstRow(), range.getFirstCol(), false, false, (short) 58, 0);
        } else {
            builder.addArea(ref, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(),
                false, false, false, false, (short) 59, 0);
        }

        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    @Override
    public FormulaHandle compileName(DefinedName name) {
        CodeBuilder builder = this.newBuilder();
        builder.init(false, false);
        builder.addToken(new NameToken(name, (short) 67, 0), 1);
        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    @Override
    public FormulaHandle compileExternalName(Workbook book, Workbook externalBook, DefinedName name) {
        CellNode node = this.refFor(externalBook, -2, -2, book).node;
        NameEntry entry = null;
        if (book != externalBook) {
            entry = node.findEntry(externalBook.getFullName(), null, -1);
        }

        CodeBuilder builder = this.newBuilder();
        builder.init(false, false);
        builder.addToken(new ExternalNameToken(node, name, entry, (short) 89, 0), 1);
        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    public FormulaHandle compileItems(Cell sheet, Workbook book, ItemSource items) {
        // Builds one formula over all areas of the item source on one sheet, joined in postfix
        // order: areas A, B and C give A, B, union, C, union. A single item gets no operator, and
        // with no items the builder gets no token.
        CodeBuilder builder = this.newBuilder();
        SheetRef ref = this.refFor(sheet.book, sheet.getIndex(), sheet.getIndex(), book);
        builder.init(false, false);

        for (int i = 0; i < items.getCount(); ++i) {
            CellArea area = (CellArea) items.getItem(i);
            if (area.isSingleCell()) {
                builder.addCell(ref, area.getFirstRow(), area.getFirstCol(), false, false, (short) 58, 0);
            } else {
                builder.addArea(ref, area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(),
                    false, false, false, false, (short) 59, 0);
            }

            // join the areas with the union operator
            if (i > 0) {
                builder.addToken(OperatorToken.of((short) 16), 0);
            }
        }

        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return formula;
    }

    @Override
    public FormulaHandle parse(String text, Workbook book, Cell sheet, int row, int col, int options,
                               short[] codes, NumberFormatSpec format) throws RefException {
        if (text != null && text.length() != 0) {
            TokenScanner scanner = this.host.getScanner(text);
            FormulaHandle formula = this.parse(scanner, book, sheet, row, col, options, codes, format);
            this.host.releaseScanner(scanner);
            return formula;
        } else {
            return null;
        }
    }

    @Override
    public FormulaHandle parse(TokenScanner scanner, Workbook book, Cell sheet, int row, int col, int options,
                               short[] codes, NumberFormatSpec format) throws RefException {
        this.flushAll();
        ExprCompiler compiler = this.acquireExpr(book, sheet, row, col);
        Formula formula = compiler.compile(scanner, options, codes, format);
        this.releaseExpr(compiler);
        return formula;
    }

    @Override
    public FormulaHandle parse(TokenScanner scanner, ParseContext context, Workbook book, Cell sheet, int row,
                               int col, int options, short[] codes, NumberFormatSpec format) throws RefException {
        this.flushAll();
        ExprCompiler compiler = this.acquireExpr(book, sheet, row, col);
        compiler.parseContext = context;
        Formula formula = compiler.compile(scanner, options, codes, format);
        this.releaseExpr(compiler);
        return formula;
    }

    @Override
    public FormulaHandle parse(TextBuffer text, Workbook book, Cell sheet, int row, int col, int options,
                               short[] codes, NumberFormatSpec format) throws RefException {
        TokenScanner scanner = this.host.getScanner(text);
        FormulaHandle formula = this.parse(scanner, book, sheet, row, col, options, codes, format);
        this.host.releaseScanner(scanner);
        return formula;
    }

    @Override
    public FormulaHandle parse(TextBuffer text, Workbook book, ResultSink sink, short[] codes,
                               NumberFormatSpec format) throws RefException {
        this.flushIfDirty();
        TokenScanner scanner = this.host.getScanner(text);
        Formula formula = this.acquireExprFor(book, sink).compile(scanner, 8192, codes, format);
        this.host.releaseScanner(scanner);
        return formula;
    }

    @Override
    public void calculateBook(Workbook book, boolean check, boolean full) throws InterruptedException {
        this.flushAll();
        // A full calculation rebuilds the queues, so every formula is calculated again.
        if (full) {
            book.calculator.invalidate();
        }
        ((Recalculator) book.calculator).calculate(full, check);
    }

    @Override
    public void evaluateAt(Cell sheet, int row, int col) {
        this.flushAll();
        ((Recalculator) sheet.book.calculator).evaluateAt(sheet, row, col);
    }

    @Override
    public TextBuffer evaluateRef(FormulaHandle formula, Workbook book, Cell sheet, int row, int col,
                                  NumberFormatSpec format) {
        return this.evaluateRef(formula, book, sheet, row, col, format, 0);
    }

    public TextBuffer evaluateRef(FormulaHandle formula, Workbook book, Cell sheet, int row, int col,
                                  NumberFormatSpec format, int mode) {
        return this.acquireParser(book, sheet, (Formula) formula, row, col).toText(-1, format, mode, null);
    }

    @Override
    public TextBuffer evaluateRef(FormulaHandle formula, Workbook book, ResultSink sink, NumberFormatSpec format) {
        FormulaParser parser = this.acquireParser(book, null, (Formula) formula, 0, 0);
        parser.setSink(sink);
        TextBuffer text = parser.toText(-1, format, 0, null);
        parser.setSink(null);
        return text;
    }

    @Override
    protected final Copyable createShared(EvalContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onLinked(Owner owner, EvalContext context, boolean flag) {
        super.onLinked(owner, context, flag);
        context.putSlot(SLOT_KEY, this);
    }

    @Override
    protected void onCopy(CellSink value, EvalContext context) {
        SheetEngine other = (SheetEngine) value;
        if (context.isFrozen()) {
            this.copied = true;
        }

        this.nodes.copy(other.nodes, context);
        this.refs.copy(other.refs, context);
        this.linkSlots.shareFrom(other.linkSlots, context);
        this.groupsA.copy(other.groupsA, context);
        this.groupsB.copy(other.groupsB, context);
        this.groupsC.copy(other.groupsC, context);
        this.slotsB.shareFrom(other.slotsB, context);
        this.slotsC.shareFrom(other.slotsC, context);
        this.linkItems.copy(other.linkItems, context);
        this.observers.copy(other.observers, context);
    }

    int adjustRow(int row) {
        // Turns a relative row offset into an absolute row, masked to 20 bits so negative offsets
        // wrap. Example: offset -1 is stored as 1048575, and with anchorRow 10, 1048575 + 10 =
        // 1048585 masks to 9. When the anchor is on the target, the shift is also subtracted,
        // which maps the position back into the source.
        return (this.onTargetSheet ? row + this.anchorRow - this.rowShift : row + this.anchorRow) & 1048575;
    }

    int adjustCol(int col) {
        // Same for columns in 14 bits: offset -2 is stored as 16382, and with anchorCol 5, 16387 &
        // 16383 gives 3.
        return (this.onTargetSheet ? col + this.anchorCol - this.colShift : col + this.anchorCol) & 16383;
    }

    Formula rewriteFor(Cell sheet, Formula formula) {
        // Passes each token to its adjust method with this engine as argument. While a name is
        // being redefined, it instead swaps tokens naming that name for the name resolved for the
        // sheet. With keepEnds set, a first token whose extra value is 1 is skipped. A formula
        // that changed is a private copy by then and is interned.
        this.curFormula = formula;
        this.pendingRewrite = true;
        this.curToken = formula.head;

        if (this.activeRecord == null) {
            if (this.curToken.getExtra() == 1 && this.keepEnds) {
                this.curToken = this.curToken.next;
            }

            do {
                this.curToken.adjust(this);
            } while ((this.curToken = this.curToken.next) != null);
        } else {
            do {
                if (this.curToken.opcode() == 35) {
                    DefinedName name = ((NameToken) this.curToken).name;
                    DefinedName resolved = this.resolveNode(sheet, name);
                    if (resolved != name) {
                        ((NameToken) this.curToken).name = resolved;
                    }
                }
            } while ((this.curToken = this.curToken.next) != null);
        }

        return formula != this.curFormula ? this.internFormula(this.curFormula) : formula;
    }

    private DefinedName resolveNode(Cell sheet, DefinedName name) {
        // Only the active name is resolved again; the first time it resolves to another name, the
        // formula is copied so the shared formula stays untouched.
        if (name == this.activeRecord) {
            name = name.resolveFor(sheet);
            if (name != this.activeRecord && this.pendingRewrite) {
                this.commitFormula(false);
            }
        }

        return name;
    }

    /**
     * Copy-on-write step. While pendingRewrite is set, curFormula is still shared, so it is copied
     * once and curToken moves to the token at the same position in the copy; later calls reuse
     * that copy. With insertError, an error token with index 4 is added, and every link and
     * formula field that pointed at the reference is pointed at it instead.
     */
    void commitFormula(boolean insertError) {
        if (this.pendingRewrite) {
            // switch to a private copy of the formula, keeping the position of the current token
            Formula copy = this.curFormula.copy(this.sheets.getEvalContext());
            FormulaToken original = this.curFormula.head;
            FormulaToken copyToken = copy.head;
            // Walks both chains in step. Example: when curToken is the third token of the shared
            // formula, copyToken ends on the third token of the copy.
            for (; original != this.curToken; original = original.next) {
                copyToken = copyToken.next;
            }

            this.curToken = copyToken;
            this.curFormula = copy;
            this.pendingRewrite = false;
        }

        if (insertError) {
            ErrorToken error = new ErrorToken((short) 28, this.curToken.tokenClass());
            error.errorIndex = 4;
            error.value = 4.0;
            this.curFormula.head = CodeBuilder.insertToken(this.curFormula.head, this.curToken, error);
            // the error takes the place of the reference, in the chain and in the evaluation links
            FormulaToken ref = this.curToken;
            error.next = ref.next;
            error.successor = ref.successor;
            error.after = ref.after;
            for (FormulaToken t = this.curFormula.head; t != null; t = t.next) {
                if (t.successor == ref) t.successor = error;
                if (t.after == ref) t.after = error;
            }
            if (this.curFormula.firstToken == ref) this.curFormula.firstToken = error;
            if (this.curFormula.token == ref) this.curFormula.token = error;
            this.curToken = error;
        }

    }

    /**
     * Points a sheet reference whose whole range was copied at the sheet indices of the copies in
     * the target book, copying the formula first while it is still shared. References partly
     * outside the copied sheets, or to another book, keep their sheets.
     */
    void retargetToken(FormulaToken token) {
        SheetRef ref = token.getSheetRef();
        if (ref != null && this.matchesTarget(ref)) {
            // Example: a reference to source sheets 1..2, copied as target sheets 5 and 6, becomes
            // 5..6.
            int first = this.targetCells[ref.firstSheet].getIndex();
            int last = this.targetCells[ref.lastSheet].getIndex();
            SheetRef retargeted = this.refFor(this.target, first, last, this.target);
            if (retargeted != ref) {
                if (this.pendingRewrite) {
                    this.commitFormula(false);
                    token = this.curToken;
                }

                token.setSheetRef(retargeted);
            }
        }

    }

    /**
     * Decides how one reference token changes when the source block moves to the target block. Its
     * sheets come from its sheet reference or, when it has none, from the cursor's current sheet.
     * Relative parts are first made absolute through the anchor. A reference wholly inside the
     * source moves by the shifts; one partly inside along an axis may have its inside end moved.
     * An unchanged reference that the move covers in the target becomes an error, or with
     * allowTrim is cut back. The results are made relative again and written only when something
     * changed.
     */
    void adjustToken(FormulaToken token) {
        SheetRef oldRef = token.getSheetRef();
        SheetRef newRef = oldRef;
        Workbook book;
        int firstSheet;
        int lastSheet;
        if (oldRef != null) {
            book = oldRef.node.book;
            // A reversed sheet range with a non-negative last sheet is put in order before the
            // comparisons.
            if ((firstSheet = oldRef.firstSheet) > (lastSheet = oldRef.lastSheet) && lastSheet >= 0) {
                int swap = firstSheet;
                firstSheet = lastSheet;
                lastSheet = swap;
            }
        } else {
            book = this.cursor.getBook();
            firstSheet = lastSheet = this.cursor.getSheetIndex();
        }

        boolean inSource = book == this.sheet && firstSheet >= this.srcTop && lastSheet <= this.srcBottom;
        boolean inTarget = book == this.target && firstSheet >= this.tgtTop && lastSheet <= this.tgtBottom;
        // Relative coordinates are free to move only while rowScanDone is false; absolute ones are
        // always free.
        boolean firstScan = !this.rowScanDone;
        // A reference outside both blocks, in a formula not anchored in the target, is left alone.
        if (!inSource && !inTarget && !this.onTargetSheet) {
            return;
        }

        // sameArea means the move stays on the same sheets of the same book.
        boolean sameArea = this.sheet == this.target && this.srcTop == this.tgtTop
            && this.srcBottom == this.tgtBottom;

        int row1 = token.getRow1();
        int oldRow1 = row1;
        boolean row1Free = true;
        boolean row1Rel = token.isRow1Relative();
        if (row1Rel) {
            row1Free = firstScan;
            row1 = this.adjustRow(row1);
        }

        int col1 = token.getCol1();
        int oldCol1 = col1;
        boolean col1Free = true;
        boolean col1Rel = token.isCol1Relative();
        if (col1Rel) {
            col1Free = firstScan;
            col1 = this.adjustCol(col1);
        }

        int row2 = token.getRow2();
        int oldRow2 = row2;
        boolean row2Free = true;
        boolean row2Rel = token.isRow2Relative();
        if (row2Rel) {
            row2Free = firstScan;
            row2 = this.adjustRow(row2);
        }

        // Ends that crossed after anchoring are swapped back into order, but only when both are
        // free and of the same kind.
        if (row1 > row2 && row1Rel == row2Rel && row1Free && row2Free) {
            int swap = row1;
            row1 = row2;
            row2 = swap;
        }

        int col2 = token.getCol2();
        int oldCol2 = col2;
        boolean col2Free = true;
        boolean col2Rel = token.isCol2Relative();
        if (col2Rel) {
            col2Free = firstScan;
            col2 = this.adjustCol(col2);
        }

        if (col1 > col2 && col1Rel == col2Rel && col1Free && col2Free) {
            int swap = col1;
            col1 = col2;
            col2 = swap;
        }

        // A reference spanning all columns counts as whole rows, and one spanning all rows as
        // whole columns; these extents are restored before writing.
        boolean wholeRows = col1 == 0 && col2 == 16383;
        boolean wholeCols = row1 == 0 && row2 == 1048575;

        // When the source spans every row, each reference counts as inside along rows.
        boolean rowsInside = this.srcRowFrom == 0 && this.srcRowTo == 1048575;
        boolean row1Inside = rowsInside;
        boolean row2Inside = rowsInside;
        if (!rowsInside && (row1Free & row2Free)) {
            row1Inside = row1 >= this.srcRowFrom && row1 <= this.srcRowTo;
            row2Inside = row2 >= this.srcRowFrom && row2 <= this.srcRowTo;
            // Expandable references get edge rules in shift and expand modes. In expand mode, a
            // range ending on the row just above srcRowFrom counts its end as inside unless the
            // listed exception holds; in shift mode, a range starting at srcRowFrom counts its
            // start as outside. Example in expand mode, on a later pass: srcRowFrom 10 and range
            // 3..9 make row2Inside true, so with the columns covered and a vertical move on the
            // same sheets, only row 9 moves.
            if (!this.plainMode && this.rowShift != 0 && token.isExpandable()) {
                if (this.expandMode) {
                    if (row2 == this.srcRowFrom - 1 && (!this.firstPass
                        || !inSource
                        || row2 > row1
                        || row1 != this.anchorRow
                        || !inTarget
                        || this.anchorCol < this.srcColFrom
                        || this.anchorCol > this.srcColTo)) {
                        row2Inside = true;
                    }
                } else if (row1 == this.srcRowFrom && (!this.firstPass
                    || !inTarget
                    || row2 > row1
                    || row1 != this.anchorRow - this.rowShift
                    || !inTarget
                    || this.anchorCol < this.srcColFrom
                    || this.anchorCol > this.srcColTo)) {
                    row1Inside = false;
                }
            }

            rowsInside = row1Inside & row2Inside;
        }

        boolean rowsTouched = row1Inside | row2Inside;
        boolean colsInside = this.srcColFrom == 0 && this.srcColTo == 16383;
        boolean col1Inside = colsInside;
        boolean col2Inside = colsInside;
        if (!colsInside && (col1Free & col2Free)) {
            col1Inside = col1 >= this.srcColFrom && col1 <= this.srcColTo;
            col2Inside = col2 >= this.srcColFrom && col2 <= this.srcColTo;
            // The same edge rules as for rows, applied to columns with colShift.
            if (!this.plainMode && this.colShift != 0 && token.isExpandable()) {
                if (this.expandMode) {
                    if (col2 == this.srcColFrom - 1 && (!this.firstPass
                        || !inSource
                        || col2 > col1
                        || col1 != this.anchorCol
                        || !inTarget
                        || this.anchorRow < this.srcRowFrom
                        || this.anchorRow > this.srcRowTo)) {
                        col2Inside = true;
                    }
                } else if (col1 == this.srcColFrom && (!this.firstPass
                    || !inTarget
                    || col2 > col1
                    || col1 != this.anchorCol - this.colShift
                    || !inTarget
                    || this.anchorRow < this.srcRowFrom
                    || this.anchorRow > this.srcRowTo)) {
                    col1Inside = false;
                }
            }

            colsInside = col1Inside & col2Inside;
        }

        boolean colsTouched = col1Inside | col2Inside;
        this.needsReplace = false;
        int startRow1 = row1;
        int startCol1 = col1;
        int startRow2 = row2;
        int startCol2 = col2;
        // Labelled block, so a reference that spans sheets can leave without shifting in a move
        // between different sheet areas.
        shift:
        {
            if (inSource) {
                if (rowsInside && colsInside) {
                    if (!sameArea && oldRef != null) {
                        // A move to other sheets re-points only a single-sheet reference moving to
                        // a single target sheet; other references keep their coordinates.
                        if (firstSheet != lastSheet || this.tgtTop != this.tgtBottom) {
                            break shift;
                        }
                        newRef = this.refFor(this.target, this.tgtTop, this.tgtTop, this.cursor.getBook());
                    }

                    // Each free end moves by its shift; an end leaving the grid, such as row 2
                    // with rowShift -5 giving -3, turns the reference into an error.
                    if (row1Free && ((row1 += this.rowShift) < 0 || row1 > 1048575)
                        || row2Free && ((row2 += this.rowShift) < 0 || row2 > 1048575)
                        || col1Free && ((col1 += this.colShift) < 0 || col1 > 16383)
                        || col2Free && ((col2 += this.colShift) < 0 || col2 > 16383)) {
                        this.needsReplace = true;
                    }
                } else if (rowsInside && colsTouched && this.rowShift == 0 && !wholeRows && sameArea) {
                    if (col1Inside) {
                        if (col1Free && col1 + this.colShift <= col2) {
                            col1 += this.colShift;
                        }
                    } else if (col2Free && col2 + this.colShift >= col1) {
                        col2 += this.colShift;
                    }
                } else if (colsInside && rowsTouched && this.colShift == 0 && !wholeCols && sameArea) {
                    if (row1Inside) {
                        if (row1Free && row1 + this.rowShift <= row2) {
                            row1 += this.rowShift;
                        }
                    } else if (row2Free && row2 + this.rowShift >= row1) {
                        row2 += this.rowShift;
                    }
                }
            }
        }

        // A reference the move didn't change but that lies in the target becomes an error when it
        // lies fully inside; with allowTrim, a partly covered one has the overlapped end cut back
        // to the target edge. This needs free ends, or a target that spans the whole axis.
        if (inTarget && row1 == startRow1 && row2 == startRow2 && col1 == startCol1 && col2 == startCol2
            && ((row1Free & row2Free) || this.tgtRowFrom == 0 && this.tgtRowTo == 1048575)
            && ((col1Free & col2Free) || this.tgtColFrom == 0 && this.tgtColTo == 16383)) {
            if (row1 >= this.tgtRowFrom && row2 <= this.tgtRowTo) {
                if (col1 >= this.tgtColFrom && col2 <= this.tgtColTo) {
                    this.needsReplace = true;
                } else if (this.allowTrim) {
                    if (col1 < this.tgtColFrom) {
                        if (col2 >= this.tgtColFrom && col2 <= this.tgtColTo) {
                            // Example: columns 2..6 with target columns 5..9 become 2..4.
                            col2 = this.tgtColFrom - 1;
                        }
                    } else if (col2 > this.tgtColTo && col1 <= this.tgtColTo) {
                        col1 = this.tgtColTo + 1;
                    }
                }
            } else if (col1 >= this.tgtColFrom && col2 <= this.tgtColTo && this.allowTrim) {
                if (row1 < this.tgtRowFrom) {
                    if (row2 >= this.tgtRowFrom && row2 <= this.tgtRowTo) {
                        row2 = this.tgtRowFrom - 1;
                    }
                } else if (row2 > this.tgtRowTo && row1 <= this.tgtRowTo) {
                    // Example: rows 8..15 with target rows 5..10 become 11..15.
                    row1 = this.tgtRowTo + 1;
                }
            }
        }

        // An error token is inserted only while a formula walk has a current token.
        if (this.needsReplace && this.curToken != null) {
            this.commitFormula(true);
        } else {
            if (wholeRows) {
                col1 = 0;
                col2 = 16383;
            }

            if (wholeCols) {
                row1 = 0;
                row2 = 1048575;
            }

            // Relative parts go back to offsets from the anchor and are masked below; example: row
            // 9 with anchorRow 10 gives -1, which is stored as 1048575.
            if (row1Rel) {
                row1 -= this.anchorRow;
            }

            if (col1Rel) {
                col1 -= this.anchorCol;
            }

            if (row2Rel) {
                row2 -= this.anchorRow;
            }

            if (col2Rel) {
                col2 -= this.anchorCol;
            }

            int newRow1;
            int newCol1;
            int newRow2;
            int newCol2;
            // The non-short-circuit ORs compute all four masked values before the test, since all
            // four are written when it passes.
            if (((newRow1 = row1 & 0xfffff) != oldRow1 | (newCol1 = col1 & 0x3fff) != oldCol1
                | (newRow2 = row2 & 0xfffff) != oldRow2 | (newCol2 = col2 & 0x3fff) != oldCol2)
                || newRef != oldRef) {
                // The shared formula is copied before the first write, and token then refers to
                // the copy's token at the same place.
                if (this.pendingRewrite) {
                    this.commitFormula(false);
                    token = this.curToken;
                }

                token.setRow1(newRow1);
                token.setCol1(newCol1);
                token.setRow2(newRow2);
                token.setCol2(newCol2);
                if (newRef != oldRef) {
                    token.setSheetRef(newRef);
                }
            }
        }
    }

    boolean bothPresent(int first, int last) {
        // targetCells is set only while sheets are copied; a move or insert retargets nothing
        return this.targetCells != null && this.targetCells[first] != null && this.targetCells[last] != null;
    }

    /**
     * A reference is retargeted only when it names the source book and both its first and last
     * sheets were copied.
     */
    boolean matchesTarget(SheetRef ref) {
        return ref.node.book == this.sheet && this.bothPresent(ref.firstSheet, ref.lastSheet);
    }

    /**
     * Inclusive test against the target rows and columns.
     */
    boolean inBounds(int row, int col) {
        return row >= this.tgtRowFrom && row <= this.tgtRowTo
            && col >= this.tgtColFrom && col <= this.tgtColTo;
    }

    /**
     * Brings the shared tables in line with the open books. It drops books no longer in the list
     * from each node and refreshes the node. Books whose calculator doesn't hold exactly one book
     * get a fresh Recalculator. Each open book listed on a node becomes a dependent of the node's
     * own open book, and the sheet range of each reference is clamped to its node's sheet count.
     * Watchers are refreshed, a run is scheduled and the flag is cleared last.
     */
    void rebuildCells() {
        int nodeIndex = this.nodes.size();

        while (nodeIndex-- > 0) {
            CellNode node = this.nodeAt(nodeIndex);
            for (int i = node.getBookCount(); i-- > 0; ) {
                Workbook book = node.getBook(i);
                if (!this.sheets.contains(book)) {
                    node.removeBook(book);
                }
            }

            node.update(this.host);
        }

        for (int i = 0; i < this.sheets.size(); ++i) {
            Workbook book = this.sheets.get(i);
            // Calculators linked to other books are replaced, so the links are built afresh below.
            if (book.calculator.books.length != 1) {
                book.calculator = new Recalculator(book);
            }
        }

        int linkIndex = this.nodes.size();

        while (linkIndex-- > 0) {
            CellNode node = this.nodeAt(linkIndex);
            Workbook owner = node.book;
            if (owner != null && !owner.closed) {
                int bookIndex = node.getBookCount();
                while (bookIndex-- > 0) {
                    Workbook book = node.getBook(bookIndex);
                    if (!book.closed && !owner.calculator.contains(book)) {
                        ((Recalculator) owner.calculator).addDependent(book);
                    }
                }
            }
        }

        for (int i = 0; i < this.refCount(); ++i) {
            SheetRef ref = this.refAt(i);
            int first = ref.firstSheet;
            int last = ref.lastSheet;
            CellNode node = ref.node;
            Workbook book = node.book;
            // Ranges are clamped only for nodes with no book or with a loaded, open book.
            if (book == null || book.isLoaded() && !book.closed) {
                int count = node.getSheetCount();
                // Example with 3 sheets: 1..5 becomes 1..2, 4..5 becomes 2..2, and 5..1 becomes
                // 1..2 after clamping and swapping.
                if (first >= count) {
                    first = count - 1;
                }

                if (last >= count) {
                    last = count - 1;
                }

                if (first >= 0 && last >= 0) {
                    if (first > last) {
                        int swap = first;
                        first = last;
                        last = swap;
                    }
                } else if (first != -2 || last != -2) {
                    last = -1;
                    first = -1;
                }

                ref.firstSheet = (short) first;
                ref.lastSheet = (short) last;
            }
        }

        int observerIndex = this.observers.size();

        while (observerIndex-- > 0) {
            ((FormulaWatcher) this.observers.get(observerIndex)).refresh(this);
        }

        this.scheduleTask();
        this.rebuildNeeded = false;
    }

    @Override
    public void recalculateQuietly() {
        try {
            this.flushAll();
            this.recalculate(false, false);
        } catch (Throwable ignored) {
        }

    }

    /**
     * Garbage-collects the shared tables, or with a listener set only requests a later run. The
     * pools, the cursor and the rewrite state are dropped first. It returns whether the count of
     * interned formulas, nodes or references changed. A change in the size of a provider list
     * raises the matching flush flag, so holders get new slot arrays.
     */
    public boolean recalculate(boolean check, boolean noBooks) throws InterruptedException {
        if (this.listener != null) {
            this.requestRecalc();
            return false;
        }
        this.cursor = null;
        this.target = null;
        this.sheet = null;
        this.curToken = null;
        this.curFormula = null;
        this.exprPool = null;
        this.calcPool = null;
        this.parserPool = null;
        this.parseBuffers = null;
        boolean changed = false;
        int internedCount = this.interned.size();
        int nodeCount = this.nodes.size();
        int refCount = this.refs.size();
        // mark everything unused, let the books mark what they reference, then sweep the rest
        this.interned.forEachNotify();
        this.nodes.clearMarks();
        this.refs.clearMarks();
        this.groupsA.clearMarks();
        this.groupsB.clearMarks();
        this.groupsC.clearMarks();
        this.linkItems.clearMarks();
        this.observers.clearMarks();

        for (int i = 0; i < this.sheets.size(); ++i) {
            // Interruption is checked between books only when check is set.
            if (check) {
                this.host.checkInterrupted();
            }

            this.sheets.get(i).markReferences(true, false, null, true, true, check, (short) 0);
        }

        if (check) {
            this.host.checkInterrupted();
        }

        // Referencing entries are swept first; surviving references mark their nodes used before
        // the nodes are swept.
        this.observers.removeMarkedFrom(0);
        this.linkItems.removeMarkedFrom(0);
        this.groupsC.removeMarkedFrom(0);
        this.groupsB.removeMarkedFrom(0);
        this.groupsA.removeMarkedFrom(0);
        this.refs.removeMarkedFrom(0);

        int refIndex = this.refCount();
        while (refIndex-- > 0) {
            this.refAt(refIndex).node.markUsed();
        }

        this.nodes.removeMarkedFrom(0);
        int nodeIndex = this.nodeCount();
        while (nodeIndex-- > 0) {
            // The name entries of each surviving node are swept too.
            this.nodeAt(nodeIndex).entries.removeMarkedFrom(0);
        }

        this.interned.removeDead();
        if (internedCount != this.interned.size() || nodeCount != this.nodes.size()
            || refCount != this.refs.size()) {
            changed = true;
        }

        int linkCount = this.linkSlots.size();
        int slotsBCount = this.slotsB.size();
        int slotsCCount = this.slotsC.size();

        try {
            this.linkSlots.clearMarks();
            this.slotsB.clearMarks();
            this.slotsC.clearMarks();
            this.linkSlots.removeMarkedFrom(0);
            this.slotsB.removeMarkedFrom(0);
            this.slotsC.removeMarkedFrom(0);
        } finally {
            this.linkSlots.resetAll();
            this.slotsB.resetAll();
            this.slotsC.resetAll();
            if (linkCount != this.linkSlots.size()) {
                this.markFormulaFlush();
            }

            if (slotsBCount != this.slotsB.size()) {
                this.markNameFlush();
            }

            if (slotsCCount != this.slotsC.size()) {
                this.markLinkFlush();
            }

        }

        this.host.fireChanged();
        this.pending = false;
        return changed;
    }

    CellCursor ensureCursor() {
        if (this.cursor == null) {
            this.cursor = new CellCursor(this.sheets);
        }

        return this.cursor;
    }

    /**
     * Compilers come from a singly linked free list. With a listener, the compiler uses the
     * primarySlots and secondarySlots slot providers.
     */
    ExprCompiler acquireExpr(Workbook book, Cell sheet, int row, int col) {
        ExprCompiler compiler = this.exprPool;
        if (compiler != null) {
            this.exprPool = compiler.next;
            compiler.next = null;
        } else {
            compiler = new ExprCompiler(this);
        }

        compiler.init(book, sheet, null, row, col);
        if (this.hasListener()) {
            compiler.primarySlots = this.primarySlots;
            compiler.secondarySlots = this.secondarySlots;
            compiler.secondaryActive = true;
            compiler.primaryActive = true;
        }

        return compiler;
    }

    /**
     * Takes a pooled compiler for sink-based parsing, with no sheet or cell position and without
     * the listener's providers.
     */
    ExprCompiler acquireExprFor(Workbook book, ResultSink sink) {
        ExprCompiler compiler = this.exprPool;
        if (compiler != null) {
            this.exprPool = compiler.next;
            compiler.next = null;
        } else {
            compiler = new ExprCompiler(this);
        }

        compiler.init(book, null, null, 0, 0);
        compiler.sink = sink;
        return compiler;
    }

    /**
     * Pushes the compiler onto the free list, so the caller must not use it afterwards.
     */
    void releaseExpr(ExprCompiler compiler) {
        compiler.next = this.exprPool;
        this.exprPool = compiler;
    }

    /**
     * Pops a pooled context or makes one, and binds it to the calculator; releaseCalc resets it
     * and returns it to the pool.
     */
    com.mirafen.formula.EvalContext acquireCalc(Recalculator calculator) {
        com.mirafen.formula.EvalContext context = this.calcPool;
        if (context != null) {
            this.calcPool = context.next;
            context.next = null;
        } else {
            context = new com.mirafen.formula.EvalContext(this);
        }

        context.recalc = calculator;
        return context;
    }

    void releaseCalc(com.mirafen.formula.EvalContext context) {
        context.reset();
        context.next = this.calcPool;
        this.calcPool = context;
    }

    FormulaParser acquireParser(Workbook book, Cell sheet, Formula formula, int row, int col) {
        // The buffers are made on first use and dropped by recalculate.
        if (this.parseBuffers == null) {
            int count = 128;
            TextBuffer[] buffers = new TextBuffer[count];
            for (int i = 0; i < count; i++) {
                buffers[i] = new TextBuffer();
            }
            this.parseBuffers = buffers;
        }

        FormulaParser parser = this.parserPool;
        if (parser != null) {
            this.parserPool = parser.next;
            parser.next = null;
        } else {
            parser = new FormulaParser(this, this.parseBuffers);
        }

        parser.init(book, sheet, formula, row, col);
        return parser;
    }

    final SheetRef refAt(int index) {
        return (SheetRef) this.refs.get(index);
    }

    final int refCount() {
        return this.refs.size();
    }

    SheetRef refFor(Workbook book, int firstSheet, int lastSheet, Workbook requester) {
        // Finds or creates the node for book and registers requester on it, then finds or creates
        // the reference to sheets firstSheet..lastSheet of that node.
        return this.findOrAddRef(this.findOrAddNode(book, false, null, requester), firstSheet, lastSheet);
    }

    SheetRef findOrAddRef(CellNode node, int firstSheet, int lastSheet) {
        // Linear search by node identity and exact sheet range. A hit gets its slot refreshed to
        // its current index; a miss is added with the old table size as its slot.
        for (int i = 0; i < this.refs.size(); ++i) {
            SheetRef ref = this.refAt(i);
            if (ref.node == node && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet) {
                ref.setSlot(i);
                return ref;
            }
        }

        SheetRef ref = new SheetRef(node, firstSheet, lastSheet);
        ref.setSlot(this.refs.size());
        this.refs.indexOrInsert(ref);
        return ref;
    }

    /**
     * Same search without creating anything; it returns null when no reference matches.
     */
    SheetRef findRef(CellNode node, int firstSheet, int lastSheet) {
        for (int i = 0; i < this.refs.size(); ++i) {
            SheetRef ref = this.refAt(i);
            if (ref.node == node && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet) {
                return ref;
            }
        }

        return null;
    }

    public final int nodeCount() {
        return this.nodes.size();
    }

    public final CellNode nodeAt(int index) {
        return (CellNode) this.nodes.get(index);
    }

    /**
     * Linear search for a node matching book, internal and name. A hit registers requester and
     * raises the rebuild flag when addBook reports a change. A miss creates, refreshes and adds a
     * node named after the book, or after name when book is null, and raises the flag.
     */
    public CellNode findOrAddNode(Workbook book, boolean internal, String name, Workbook requester) {
        for (int i = 0; i < this.nodes.size(); ++i) {
            CellNode node = this.nodeAt(i);
            if (node.matches(book, internal, name)) {
                node.setSlot(i);
                if (node.addBook(requester)) {
                    this.rebuildNeeded = true;
                }

                return node;
            }
        }

        CellNode node = new CellNode(this);
        node.book = book;
        node.internal = internal;
        node.setName(book == null ? name : book.getName());
        node.update(this.host);
        node.setSlot(this.nodes.size());
        node.addBook(requester);
        this.nodes.indexOrInsert(node);
        this.rebuildNeeded = true;
        return node;
    }

    /**
     * Finds a node for book with no name and no internal flag; it returns null when none matches.
     */
    CellNode findNode(Workbook book) {
        for (int i = 0; i < this.nodes.size(); ++i) {
            CellNode node = this.nodeAt(i);
            if (node.matches(book, false, null)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Fills slot arrays for each holder, last first, then schedules a run.
     */
    protected void applyList(ElementList holders, ElementList providers) {
        int index = holders.size();
        while (index-- > 0) {
            this.fillSlots((ArrayHolder) holders.get(index), providers);
        }

        this.scheduleTask();
    }

    /**
     * Each holder gets one slot per provider, made from the holder's key and stored at the
     * provider's index. The array is replaced only when it is missing or too short, so it may be
     * longer than the provider count and keep old slots past it.
     */
    protected void fillSlots(ArrayHolder holder, ElementList providers) {
        int count = providers.size();
        if (holder.slots == null || holder.slots.length < count) {
            holder.slots = new Slot[count];
        }

        while (count-- > 0) {
            holder.slots[count] = ((SlotProvider) providers.get(count)).createSlot(holder.key);
        }
    }

    @Override
    public boolean hasListener() {
        return this.listener != null;
    }

    /**
     * Tells the listener about a chain only once; without a listener the chain stays unlinked, so
     * a later call made while a listener is set still reports it.
     */
    public void linkChain(Chain chain) {
        if (!chain.linked && this.listener != null) {
            this.listener.onEvent(chain);
            chain.linked = true;
        }

    }

    /**
     * Returns the already interned formula equal to this one, or this one when it is new.
     */
    Formula internFormula(Formula formula) {
        return this.interned.intern(formula);
    }

    /**
     * Pops a builder from the free list, making one when the list is empty; each call must be
     * paired with releaseBuilder.
     */
    public CodeBuilder newBuilder() {
        if (this.builderPool == null) {
            this.builderPool = new CodeBuilder(this);
        }

        CodeBuilder builder = this.builderPool;
        this.builderPool = builder.next;
        builder.next = null;
        return builder;
    }

    public void releaseBuilder(CodeBuilder builder) {
        builder.next = this.builderPool;
        this.builderPool = builder;
    }

    @Override
    public Watcher addWatcher(Cell sheet, FormulaHandle formula, boolean first, boolean second)
        throws WatcherException {
        return (FormulaWatcher) this.observers.lookup(new FormulaWatcher(this, sheet, formula, first, second));
    }

    @Override
    public Watcher addWatcher(Workbook book, String name, CellRange range) {
        FormulaWatcher watcher = (FormulaWatcher) this.observers
            .lookup(new FormulaWatcher(this, range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                range.getLastCol(), false));

        watcher.attach(this, book, null, null, name);
        return watcher;
    }

    @Override
    public Grid createGrid(Workbook book) {
        return CellGrid.create(book);
    }

    @Override
    public Grid createGrid(Workbook book, Spreadsheet spreadsheet) {
        return CellGrid.create(book, spreadsheet);
    }

    /**
     * Identifier start: a letter, an underscore, a backslash, or one of the codes -4 and -3.
     */
    public final boolean isIdentStart(CharTable2 table, short ch) {
        return table.isLetter(ch) || ch == '_' || ch == '\\' || ch == -4
            || ch == -3;
    }

    /**
     * Identifier part also allows digits, a dot, a question mark, and characters in the table's
     * special range.
     */
    public final boolean isIdentPart(CharTable2 table, short ch) {
        return table.isAlphanumeric(ch) || ch == '_' || ch == '.' || ch == '\\'
            || ch == '?' || ch == -4 || ch == -3 || table.isSpecialRange(ch);
    }

    @Override
    public SelectionHandler createSelectionHandler() {
        return new DefaultSelectionHandler();
    }

    /**
     * Drives one rewrite pass. Phase one covers every formula cell the cursor yields. Phase two
     * covers, per open accepted book, defined names (only when matchesSheet), then per accepted
     * sheet the conditional formats, drawing formulas, charts' ranges, validations and the sheet formula.
     */
    private void runPass(Pass pass) {
        CellCursor cellCursor = this.ensureCursor();
        // Phase one visits the formula cells the cursor yields, one at a time.
        if (cellCursor.first()) {
            do {
                Cell2 cell = (Cell2) cellCursor.current();
                if (pass.accepts(cell)) {
                    pass.begin(cellCursor, cell);
                    Formula formula = cell.formula;
                    boolean isArray = formula.isArray();
                    if (isArray) {
                        // an array formula is rewritten once, from its top-left cell
                        int row = cellCursor.getRow();
                        int col = cellCursor.getCol();
                        if (row > 0) {
                            CellData above = cellCursor.getSheet().getCell(row - 1, col);
                            if (above != null && above.getFormula() == formula) {
                                // continue in a do-while jumps to the next() test, so the cell is
                                // skipped. Example: for an array over rows 2..4 and columns 1..3,
                                // only the cell at row 2, column 1 passes both tests.
                                continue;
                            }
                        }
                        if (col > 0) {
                            CellData left = cellCursor.getSheet().getCell(row, col - 1);
                            if (left != null && left.getFormula() == formula) {
                                continue;
                            }
                        }
                    }
                    // The anchor set by begin decides whether relative parts are mapped back by
                    // the shift.
                    this.onTargetSheet = cellCursor.getBook() == this.target
                        && cellCursor.getSheetIndex() >= this.tgtTop
                        && cellCursor.getSheetIndex() <= this.tgtBottom
                        && this.inBounds(this.anchorRow, this.anchorCol);
                    Formula rewritten = pass.rewrite(cell.sheet, formula);
                    if (rewritten != formula) {
                        // A changed formula is stamped with the calculator's generation. For an
                        // array, the head area token of the rewritten formula gives the cells to
                        // update, so all member cells share the one new formula.
                        int generation = cellCursor.getBook().calculator.generation();
                        if (isArray) {
                            AreaToken area = (AreaToken) rewritten.head;
                            for (int row = area.firstRow; row <= area.lastRow; row++) {
                                for (int col = area.firstCol; col <= area.lastCol; col++) {
                                    Cell2 member = (Cell2) cellCursor.getSheet().getCell(row, col);
                                    member.formula = rewritten;
                                    member.setGeneration(generation);
                                }
                            }
                        } else {
                            cell.formula = rewritten;
                            cell.setGeneration(generation);
                        }
                    }
                }
            } while (cellCursor.next());
        }

        // Phase two covers the names and the sheet-level formulas of each open book the pass
        // accepts.
        WorkbookList books = this.sheets;
        int savedAnchorRow = this.anchorRow;
        int savedAnchorCol = this.anchorCol;
        int savedRowShift = this.rowShift;
        int savedColShift = this.colShift;
        boolean savedOnTarget = this.onTargetSheet;
        ArrayList<SheetBase> movedCharts = new ArrayList<SheetBase>();
        for (int i = 0; i < books.size(); i++) {
            Workbook book = books.get(i);
            if (!book.closed && pass.acceptsRef(book)) {
                pass.start();
                this.rowScanDone = true;
                if (pass.matchesSheet(book)) {
                    int nameIndex = book.getNameCount();
                    while (nameIndex-- > 0) {
                        DefinedName ref = book.getNameRef(nameIndex);
                        Formula formula = ref.formula;
                        if (formula != null) {
                            // a sheet's name refers to its own sheet; the built-in ones (print area, titles,
                            // filter area) hold positions, as the sheet formula does, whose relative parts move too
                            boolean builtin = (ref.getFlags() & DefinedName.BUILTIN) != 0;
                            // A scoped name is rewritten with the cursor on its sheet, and only
                            // built-in ones have relative parts that are free to move.
                            if (ref.scope != null) {
                                this.cursor.setBook(book);
                                this.cursor.setSheet(ref.scope);
                                this.rowScanDone = !builtin;
                            }
                            Formula rewritten = pass.rewrite(null, formula);
                            if (ref.scope != null) {
                                this.cursor.clearSheet();
                                this.cursor.clearBook();
                                this.rowScanDone = true;
                            }
                            if (rewritten != formula) {
                                ref.formula = rewritten;
                            }
                        }
                    }
                }
                // finish runs after each book's names, and once more after all books.
                pass.finish();
                int sheetIndex = book.getSheetCount();
                while (sheetIndex-- > 0) {
                    Cell bookSheet = book.getSheet(sheetIndex);
                    if (!pass.acceptsCell(bookSheet)) {
                        continue;
                    }
                    this.rowScanDone = true;
                    // visitCell runs only for passes that skip names, which in this class is the
                    // copySheets pass.
                    if (!pass.matchesSheet(book)) {
                        pass.visitCell(bookSheet);
                    }
                    pass.updateCell(book, bookSheet);
                    // Drawing formulas, chart ranges, validations and the sheet formula are
                    // rewritten with relative parts free to move.
                    this.rowScanDone = false;
                    for (int j = 0; j < bookSheet.drawings.size(); j++) {
                        DrawingObject drawing = (DrawingObject) bookSheet.drawings.get(j);
                        if (drawing != null) {
                            FormulaList formulas = drawing.formulas;
                            int formulaIndex = formulas.size();
                            while (formulaIndex-- > 0) {
                                Formula current = (Formula) formulas.get(formulaIndex);
                                Formula rewritten = pass.rewrite(bookSheet, current);
                                if (rewritten != current) {
                                    formulas.entryAt(formulaIndex).setFormula(rewritten);
                                }
                            }
                        }
                    }
                    // a chart's series, category and title ranges are held by its data sheet's slots
                    ObjectModel objects = bookSheet.getObjects();
                    for (int j = 0; j < objects.size(); j++) {
                        if (objects.get(j) instanceof BookContext) {
                            SheetBase data = ((BookContext) objects.get(j)).getWorksheet();
                            int refIndex = data.refCount();
                            while (refIndex-- > 0) {
                                RefHolder holder = data.holderAt(refIndex);
                                Formula current = (Formula) holder.getTarget();
                                Formula rewritten = pass.rewrite(bookSheet, current);
                                // A changed range is written back, its data sheet is marked
                                // changed and remembered once, so its series are updated after the
                                // pass.
                                if (rewritten != current) {
                                    holder.setValue(rewritten);
                                    data.markChanged();
                                    if (!movedCharts.contains(data)) {
                                        movedCharts.add(data);
                                    }
                                }
                            }
                        }
                    }
                    // Validations and the sheet formula are rewritten with the cursor on this
                    // sheet, so references without a sheet are judged against it.
                    this.cursor.setBook(bookSheet.book);
                    this.cursor.setSheet(bookSheet);
                    // The shifts are restored from the values saved before phase two.
                    this.rowShift = savedRowShift;
                    this.colShift = savedColShift;
                    int validationCount = bookSheet.getValidationCount();
                    for (int j = 0; j < validationCount; j++) {
                        ValidationRule rule = bookSheet.getValidation(j);
                        if (rule != null) {
                            Formula first = (Formula) rule.formula1;
                            if (first != null) {
                                Formula rewritten = pass.rewrite(bookSheet, first);
                                if (rewritten != first) {
                                    rule.formula1 = rewritten;
                                }
                            }
                            Formula second = (Formula) rule.formula2;
                            if (second != null) {
                                Formula rewritten = pass.rewrite(bookSheet, second);
                                if (rewritten != second) {
                                    rule.formula2 = rewritten;
                                }
                            }
                        }
                    }
                    Formula sheetFormula = (Formula) bookSheet.getSheetFormula();
                    if (sheetFormula != null) {
                        Formula rewritten = pass.rewrite(bookSheet, sheetFormula);
                        if (rewritten != sheetFormula) {
                            try {
                                // Any exception from setProperty is swallowed, and the pass goes
                                // on.
                                bookSheet.setProperty(13, rewritten);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    this.cursor.clearSheet();
                    this.cursor.clearBook();
                }
            }
        }
        pass.finish();
        // the charts whose ranges moved read their data again once the pass is over
        for (SheetBase data : movedCharts) {
            data.updateSeries();
        }
        // Watchers hear of the change only after the chart series are updated.
        pass.end();
    }

    @Override
    public CellNode createNode() {
        // The new node is not added to the node table.
        return new CellNode(this);
    }

    @Override
    public CellNode mergeNode(CellNode node, Workbook book) {
        int index = this.nodes.indexOrInsert(node);
        node.setSlot(index);
        CellNode existing = this.nodeAt(index);
        existing.addBook(book);
        if (existing != node) {
            for (int i = 0; i < node.getSheetCount(); i++) {
                SheetEntry entry = node.getSheetEntry(i);
                entry.setSlot(existing.indexOfSheet(entry.name));
            }
        }
        this.markRebuild();
        return existing;
    }

    public CellNode findNodeByName(String name) {
        // Compares names through scanners with Workbook.namesEqual and a false third argument;
        // both scanners go back to the host on every path.
        TokenScanner wanted = this.host.getScanner(name);
        for (int i = 0; i < this.nodes.size(); i++) {
            CellNode node = this.nodeAt(i);
            TokenScanner candidate = this.host.getScanner(node.getName());
            if (Workbook.namesEqual(wanted, candidate, false)) {
                this.host.releaseScanner(candidate);
                this.host.releaseScanner(wanted);
                return node;
            }
            this.host.releaseScanner(candidate);
        }
        this.host.releaseScanner(wanted);
        return null;
    }

    public CellNode getNode(int index) {
        return this.nodeAt(index);
    }

    public ArrayList getExternalNodes(Workbook book) {
        // Collects nodes that are not internal and don't match book under its own name; the list
        // is empty when there are none.
        ArrayList list = new ArrayList<>();
        for (int i = 0; i < this.nodeCount(); i++) {
            CellNode node = this.nodeAt(i);
            if (!node.internal && !node.matches(book, false, book.getName())) {
                list.add(node);
            }
        }
        return list;
    }

    public void moveNodeToFront(Workbook book) {
        // Puts the node for book at index 0, moving it from its place or creating it, and marks it
        // used.
        int found = -1;
        int count = this.nodes.size();
        for (int i = 0; i < count; i++) {
            if (book == this.nodeAt(i).getWorkbook()) {
                found = i;
                break;
            }
        }
        if (found == -1) {
            CellNode node = new CellNode(this);
            node.book = book;
            node.markUsed();
            this.nodes.insert(node, 0);
        } else {
            CellNode node = (CellNode) this.nodes.get(found);
            this.nodes.remove(node);
            this.nodes.insert(node, 0);
            node.markUsed();
        }
    }

    /**
     * Queues a resize when the array's extent differs from rows by cols, where both are last minus
     * first, so a 3 by 2 array has rows 2 and cols 1. The formula is flagged as resizing, so
     * further requests return at once until applyResize clears the flag. The request is applied at
     * the end of the next run.
     */
    public void resizeArray(Cell2 cell, int rows, int cols) {
        if (cell.formula.head instanceof AreaToken) {
            if (cell.formula.isResizing()) {
                return;
            }
            AreaToken area = (AreaToken) cell.formula.head;
            int row1 = area.getRow1();
            int row2 = area.getRow2();
            int col1 = area.getCol1();
            int col2 = area.getCol2();
            if (row2 - row1 != rows || col2 - col1 != cols) {
                if (this.pendingRects == null) {
                    this.pendingRects = new HashMap<>();
                }
                // CellRange serves as a pair here: applyResize reads rows from getFirstRow and
                // cols from getFirstCol.
                this.pendingRects.put(cell, new CellRange(rows, cols));
                cell.formula.setResizing(true);
                this.scheduleTask();
            }
        }
    }

    /**
     * Applies the queued resizes in map order, then drops the map.
     */
    private void applyPendingResizes(boolean check) throws InterruptedException {
        if (this.pendingRects != null) {
            for (Map.Entry entry : this.pendingRects.entrySet()) {
                this.applyResize((Cell2) entry.getKey(), (CellRange) entry.getValue());
            }
            this.pendingRects.clear();
            this.pendingRects = null;
        }
    }

    /**
     * Growing: the new rows below, the new columns to the right and the corner between them must
     * be empty; otherwise the anchor cell gets error state 3 and nothing changes. The grown rows
     * and columns are then filled with the shared formula, and shrinking removes the cells past
     * the new extent. Example: an area on rows 0..2 growing to rows 4 checks rows 3..4 over the
     * old columns before filling.
     */
    private void applyResize(Cell2 cell, CellRange size) throws InterruptedException {
        AreaToken area = (AreaToken) cell.formula.head;
        int row1 = area.getRow1();
        int row2 = area.getRow2();
        int col1 = area.getCol1();
        int col2 = area.getCol2();
        int rows = size.getFirstRow();
        int cols = size.getFirstCol();
        Cell sheet = cell.sheet;
        Formula formula = cell.formula;
        boolean blocked = false;
        if (row1 + rows > row2 || col1 + cols > col2) {
            // growing: refuse when the new area would overwrite existing content
            for (int row = row2 + 1; row <= row1 + rows; row++) {
                for (int col = col1; col <= col2; col++) {
                    CellData data = sheet.getCell(row, col);
                    if (data != null && !data.isEmpty()) {
                        blocked = true;
                        // break ends only the inner loop; the outer loop keeps scanning, but
                        // blocked stays set.
                        break;
                    }
                }
            }
            for (int col = col2 + 1; col <= col1 + cols; col++) {
                for (int row = row1; row <= row2; row++) {
                    CellData data = sheet.getCell(row, col);
                    if (data != null && !data.isEmpty()) {
                        blocked = true;
                        break;
                    }
                }
            }
            for (int row = row2 + 1; row <= row1 + rows; row++) {
                for (int col = col2 + 1; col <= col1 + cols; col++) {
                    CellData data = sheet.getCell(row, col);
                    if (data != null && !data.isEmpty()) {
                        blocked = true;
                        break;
                    }
                }
            }
            if (blocked) {
                cell.setErrorState(3);
                return;
            }
            for (int row = row2; row <= row1 + rows; row++) {
                for (int col = col1; col <= col1 + cols; col++) {
                    this.fillCell(sheet, row, col, formula);
                }
            }
            for (int row = row1; row <= row1 + rows; row++) {
                for (int col = col2; col <= col1 + cols; col++) {
                    this.fillCell(sheet, row, col, formula);
                }
            }
        } else if (row1 + rows < row2 || col1 + cols < col2) {
            for (int row = row1 + rows + 1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    sheet.removeCell(row, col);
                }
            }
            for (int col = col1 + cols + 1; col <= col2; col++) {
                for (int row = row1; row <= row2; row++) {
                    sheet.removeCell(row, col);
                }
            }
            for (int row = row1 + rows + 1; row <= row2; row++) {
                for (int col = col1 + cols + 1; col <= col2; col++) {
                    sheet.removeCell(row, col);
                }
            }
        }
        // The formula's array range is set to the new extent and the resizing flag is cleared, so
        // later requests are accepted again.
        cell.formula.setArrayRange(this, row1, col1, row1 + rows, col1 + cols);
        cell.formula.setResizing(false);
    }

    private CellData fillCell(Cell sheet, int row, int col, Formula formula) {
        CellData data = sheet.getOrCreateCell(row, col, false, true, false);
        data.setFormula(formula);
        return data;
    }

    /**
     * Hooks of one rewrite pass, called by runPass in this order: accepts, begin and rewrite for
     * each formula cell; then for each book acceptsRef, start, matchesSheet, rewrite for each name
     * and finish; for each sheet acceptsCell, visitCell when matchesSheet is false, updateCell and
     * rewrite for its formulas; finally finish and end once.
     */
    private abstract class Pass {

        abstract boolean accepts(Cell2 cell);

        abstract void begin(CellCursor cellCursor, Cell2 cell);

        abstract Formula rewrite(Cell sheet, Formula formula);

        abstract boolean acceptsRef(Workbook book);

        abstract void start();

        abstract boolean matchesSheet(Workbook book);

        abstract void finish();

        abstract boolean acceptsCell(Cell sheet);

        abstract void visitCell(Cell sheet);

        abstract void updateCell(Workbook book, Cell sheet);

        abstract void end();
    }

    /**
     * Visits the formula entries of a whole sheet and rebuilds the store's formula reference
     * table. Each direct reference is cloned, its formula is rewritten with rewriteTree, and the
     * clone is interned into the table. Indirect references are not cloned. Each entry is then
     * pointed at the table's reference at its reference's slot.
     */
    class Sweep extends CellVisitor {

        void sweep() {
            this.store.formulaRefs.clearMarks();
            this.visitAll(false);
        }

        @Override
        public void visitValue(CellEntry entry) {
            // formulasOnly is set, so no value entry is expected here.
            throw new AssertionError("This wasn't supposed to happen");
        }

        @Override
        public void visitFormula(CellEntry entry) {
            FormulaRef ref = entry.getFormulaRef();
            if (ref != null) {
                if (!ref.isIndirect()) {
                    FormulaRef copy = (FormulaRef) ref.clone(this.store.getContext());
                    Formula formula = (Formula) ref.target;
                    if (formula != null) {
                        Formula rewritten = SheetEngine.this.rewriteTree(formula);
                        if (rewritten != formula) {
                            copy.target = rewritten;
                        }
                    }

                    ref.setSlot(this.store.formulaRefs.indexOrInsert(copy));
                }

                entry.setFormulaRef(this.store.getFormulaRef(ref.getSlot()));
            }

        }

        Sweep(Cell sheet) {
            // Covers the full grid, formulas only, without empty cells.
            super(sheet, new CellRange(0, 0, 1048575, 16383));
            this.formulasOnly = true;
            this.includeEmpty = false;
        }
    }

    // ----- members the tokens, contexts and tasks use -----

    /** The index of the engine's slot in a copy context. */
    static final int SLOT_KEY = EvalContext.allocateIndex();
    /**
     * Free list of scanners used by obtainScanner and release.
     */
    private final ArrayList<TokenScanner> scanners = new ArrayList<>();
    /** Tables that intern the chains between books and the arrays they carry. */
    final InternTable arrayTable = new InternTable();
    final InternTable chainTable = new InternTable();
    /** Bounds of the move being applied by adjustReferences. */
    int rowCount = 1048576;
    int minCol;
    int maxCol = 16383;
    boolean ready;
    private static boolean identityCompare;

    /** Tokens compare by identity while a copy maps shared tokens one to one. */
    static boolean compareByIdentity() {
        return identityCompare;
    }

    static void setCompareByIdentity(boolean on) {
        identityCompare = on;
    }

    public CellContext getContext() {
        return this.host;
    }

    /** A pooled scanner over the engine's character tables. */
    public TokenScanner obtainScanner() {
        // Takes the scanner released last, or makes a new one over the host when none is left.
        return this.scanners.isEmpty() ? new TokenScanner(this.host) : this.scanners.remove(this.scanners.size() - 1);
    }

    public void release(TokenScanner scanner) {
        // Null is ignored.
        if (scanner != null) {
            this.scanners.add(scanner);
        }
    }

    /** An evaluation context for a calculator; released with releaseContext. */
    public com.mirafen.formula.EvalContext createContext(Recalculator calculator) {
        return this.acquireCalc(calculator);
    }

    public void releaseContext(com.mirafen.formula.EvalContext context) {
        this.releaseCalc(context);
    }

    /** The interned formula equal to the one just built (the one itself when it is new). */
    public Formula internEntry(Formula formula) {
        return this.internFormula(formula);
    }

    /** A plain pass: no name is being redefined, so every token is adjusted. */
    boolean isSimple() {
        return this.activeRecord == null;
    }

    /**
     * Area and cell references are adjusted for the move; sheet area references are first
     * retargeted to copies, then adjusted.
     */
    void visit(AreaRef token) {
        this.adjustToken(token);
    }

    void visit(CellRef token) {
        this.adjustToken(token);
    }

    void visit(SheetAreaRef token) {
        this.retargetToken(token);
        this.adjustToken(token);
    }

    /** Registers a chain between books and tells the listener about it. */
    void registerChain(Chain chain) {
        // The rebuild flag is raised too, so the next flush re-links the books.
        this.linkChain(chain);
        this.markRebuild();
    }

    /** A new array was interned: the link groups are applied again at the next flush. */
    public void resetTable() {
        this.linkFlushNeeded = true;
    }

    /**
     * Count and items of the node table.
     */
    public int getItemCount() {
        return this.nodes.size();
    }

    public CellNode getItem(int index) {
        return (CellNode) this.nodes.get(index);
    }
    // ---------------------------------------------------------------- references held outside cells

    @Override
    public FormulaRef refFor(FormulaHandle formula) {
        // Wraps the formula in a new holder without interning it.
        return holderFor(formula);
    }

    private static FormulaRef holderFor(FormulaHandle formula) {
        FormulaRef ref = new FormulaRef();
        ref.target = (com.mirafen.sheet.Reference) formula;
        return ref;
    }

    @Override
    public FormulaRef refForRange(Cell sheet, int index, CellRange range) {
        Workbook book = sheet.getWorkbook();
        return holderFor(this.compile(index == sheet.getIndex() ? sheet : book.getSheet(index), book, range));
    }

    @Override
    public FormulaRef refForGrid(com.mirafen.core.CellGrid grid) {
        CodeBuilder builder = this.newBuilder();
        builder.init(false, false);
        builder.appendArray(grid, false, (short) 0x60, 0);
        FormulaHandle formula = builder.build();
        this.releaseBuilder(builder);
        return holderFor(formula);
    }

    @Override
    public CellFormat2 formatFor(FormulaRef ref, Cell sheet, int row, int col, boolean asArray) {
        return this.evaluate((FormulaHandle) ref.target, sheet, row, col, asArray);
    }

    @Override
    public TextBuffer toText(FormulaRef ref, Workbook book, Cell sheet, int row, int col, NumberFormatSpec format) {
        return this.evaluateRef((FormulaHandle) ref.target, book, sheet, row, col, format);
    }

    @Override
    public CellFormat2 createFormat() {
        return this.createResult();
    }
    /** The reference holders of the formula cells in the engine's books, in book, sheet, row, column order. */
    public com.mirafen.model.CellIterator getCells() {
        final ArrayList<com.mirafen.sheet.RefHolder> holders = new ArrayList<com.mirafen.sheet.RefHolder>();
        for (int b = 0; this.sheets != null && b < this.sheets.size(); b++) {
            Workbook book = this.sheets.get(b);
            for (int s = 0; s < book.getSheetCount(); s++) {
                Cell sheet = book.getSheet(s);
                for (int r = 0; r <= sheet.getLastRow(); r++) {
                    com.mirafen.sheet.SheetRow row = sheet.getRow(r);
                    for (int c = 0; row != null && c < row.size(); c++) {
                        com.mirafen.sheet.CellData data = row.getCell(c);
                        if (data != null && data.getEntry() != null && data.getEntry().getFormulaRef() != null) {
                            holders.add(data.getEntry().getFormulaRef());
                        }
                    }
                }
            }
        }
        // start must be called before current; includeEmpty is ignored, because only formula
        // holders were collected.
        return new com.mirafen.model.CellIterator() {
            private int index = -1;

            @Override
            public boolean start(boolean includeEmpty) {
                // start rewinds to the first holder and reports whether there is one.
                index = 0;
                return index < holders.size();
            }

            @Override
            public com.mirafen.sheet.RefHolder current() {
                return holders.get(index);
            }

            @Override
            public boolean advance() {
                return ++index < holders.size();
            }
        };
    }
}
