package com.mirafen.formula;

import java.util.Arrays;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.FormulaHandle;

/**
 * Builds the token chain that represents a parsed formula and interns
 * the finished formula with its owner. Label and block tables track the
 * emitted tokens so that block markers can be patched with their targets.
 */
public class CodeBuilder
    extends Base
{
    /** Engine that interns the built formulas. */
    SheetEngine owner;
    /** Link to the next CodeBuilder in the owner's chain. */
    public CodeBuilder next;
    /** When true, the chain starts with a CellRef head token. */
    protected boolean stackMode;
    /** Head of the instruction chain emitted so far. */
    protected FormulaToken firstInstr;
    /** Tail of the instruction chain; append position. */
    protected FormulaToken lastInstr;
    /** Backing store for the labels recorded when each token is emitted. */
    protected FormulaToken[] labelTable;
    /** Index of the most recent label in labelTable. */
    protected int labelCount;
    /** Pending block markers whose target is set by the next appended token. */
    protected CopyRangeOp[] blockTable;
    /** Index of the top of the blockTable stack. */
    protected int blockCount;
    /** Counts how many formulas this builder has built. */
    protected int passCount;
    /** Spare formula kept for reuse by the next build. */
    protected Formula cachedEntry;
    /** A function whose result changes without a changed input was appended: the formula is volatile. */
    private boolean volatileCall;

    /**
     * Constructs a new CodeBuilder owned by the specified engine.
     *
     * @param owner The engine that interns the built formulas.
     */
    public CodeBuilder(SheetEngine owner)
    {
        this.owner = owner;
    }

    @Override
    public final Copyable newInstance(com.mirafen.core.EvalContext copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(CellSink value, com.mirafen.core.EvalContext copyinfo)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds and returns an entry from this builder.
     *
     * @return The interned entry.
     */
    public FormulaHandle build()
    {
        // Reuses the formula left over when the previous build matched an existing interned
        // formula, so a duplicate build allocates no new Formula.
        Formula entry = cachedEntry;
        if (entry != null)
            cachedEntry = null;
        else
            entry = new Formula();
        entry.head = firstInstr;
        entry.finish();
        entry.flags = volatileCall ? entry.flags | 1 : entry.flags & ~1;
        passCount++;
        if ((entry.flags & 0x10000) != 0)
            entry = new EntryWrapper(owner, entry);
        Formula result = owner.internEntry(entry);
        // The owner already held an equal formula. The one just built is unused, so its chain link
        // and slot are cleared and it is kept for the next build.
        if (result != entry)
        {
            cachedEntry = entry;
            entry.slotIndex = 0;
            entry.head = null;
        }
        // The chain and both tables are cleared for the next compile. Arrays.fill needs the tables
        // to exist, so reset or init must have run before build.
        firstInstr = null;
        lastInstr = null;
        Arrays.fill(blockTable, null);
        Arrays.fill(labelTable, null);
        return result;
    }

    /**
     * Initializes the builder for a new compile.
     *
     * @param type Passed on to {@link #reset(boolean)}.
     * @param frozen Ignored.
     */
    public void init(boolean type, boolean frozen)
    {
        reset(type);
    }

    /**
     * Resets the builder tables for a fresh compile.
     *
     * @param stackMode True to start the chain with a CellRef head token.
     */
    public void reset(boolean stackMode)
    {
        // The tables are allocated on the first reset only and kept across compiles, together with
        // any growth they went through.
        if (labelTable == null)
        {
            blockTable = new CopyRangeOp[10];
            labelTable = new FormulaToken[10];
        }
        // -1 marks an empty stack; the first push lands at index 0.
        blockCount = -1;
        labelCount = -1;
        volatileCall = false;
        this.stackMode = stackMode;
        // In stack mode a CellRef head is already in place, so firstInstr is never null and
        // appends link after it.
        lastInstr =  firstInstr = stackMode ? new CellRef() : null;
    }

    /**
     * Registers a block marker whose target is set to the next
     * appended token.
     *
     * @param block The block marker.
     */
    protected void addBlock(CopyRangeOp block)
    {
        try
        {
            // Pre-increment: blockCount is the index of the new top and is checked against the
            // length before the store.
            if (++blockCount == blockTable.length)
                blockTable = (CopyRangeOp[])
                    checkSize(CopyRangeOp.class, blockTable, blockCount+1, blockCount/2);
            blockTable[blockCount] = block;
        }
        catch(Throwable x) {
        }
    }

    /**
     * Appends a token to the instruction list and records it as a label,
     * moving the label index by the given delta. Pending block markers
     * get the token as their target.
     *
     * @param instr Token to append.
     * @param delta Change of the label index.
     */
    protected void append(FormulaToken instr, int delta)
    {
        try
        {
            if (lastInstr != null)
                lastInstr.next = instr;
            else
                firstInstr = instr;
            lastInstr = instr;
            // labelTable works as an operand stack whose slots hold the last token of each
            // operand. delta is 1 minus the operands consumed; a 3-argument call passes -2, so
            // from labelCount 5 the call token is written at 3, over its first argument.
            if ((labelCount += delta) >= labelTable.length)
                labelTable = (FormulaToken[])
                    checkSize(FormulaToken.class, labelTable, labelCount+1, labelCount/2);
            labelTable[labelCount] = instr;
            // Every pending marker is popped, and each gets this token as its target.
            while (blockCount >= 0)
                blockTable[blockCount--].next = instr;
        }
        catch(Throwable x) {
        }
    }

    /**
     * Appends an array constant operand.
     *
     * @param cells Array values.
     * @param relative Passed to the array constant.
     * @param row Passed to the array constant.
     * @param col Passed to the array constant.
     */
    protected void appendArray(CellGrid cells, boolean relative, short row, int col)
    {
        append(new ArrayConstant(cells, relative, row, col), 1);
    }

    /**
     * Appends a cell value operand.
     *
     * @param value The cell value.
     * @param delta Passed to the value token.
     */
    public void appendValue(CellValue value, int delta)
    {
        append(new CellValueToken(value, delta), 1);
    }

    /**
     * Appends a pair operator.
     *
     * @param row Number of arguments for the pair.
     * @param col Passed to the pair token.
     */
    protected void appendPair(int row, int col)
    {
        // coerceArgs reads the operands relative to labelCount, so it must run before append
        // collapses them.
        coerceArgs(BaseFunction.forCode(4), row);
        append(new PairOp(row, col), 1 - row);
    }

    /**
     * Appends a CopyRangeOp block marker.
     */
    protected void emitBlock()
    {
        append(new CopyRangeOp(), 1);
    }

    /**
     * Appends a RangeTestOp block marker.
     */
    protected void emitLoop()
    {
        append(new RangeTestOp(), 1);
    }

    /**
     * Appends a ChooseOperator branch marker.
     */
    protected void emitBranch()
    {
        append(new ChooseOperator(), 1);
    }

    /**
     * Appends an integer operator token.
     *
     * @param delta Stack delta.
     * @param left Left operand.
     * @param right Right operand.
     */
    protected void appendIntOp(short delta, int left, int right)
    {
        append(new IntOp(delta, left, right), 1);
    }

    /**
     * Appends an integer constant token.
     *
     * @param left Left operand.
     * @param right Right operand.
     */
    protected void appendIntConst(int left, int right)
    {
        append(new IntOp(left, (short) 2176, right), 1);
    }

    /**
     * Appends a cell reference.
     *
     * @param row Row of the cell.
     * @param col Column of the cell.
     * @param rowAbsolute True if row is absolute.
     * @param colAbsolute True if column is absolute.
     * @param flags Flags describing the reference.
     * @param depth Stack depth associated with the reference.
     */
    protected void appendRef(int row, int col, boolean rowAbsolute, boolean colAbsolute, short flags, int depth)
    {
        append(new IntRefOp(row, col, rowAbsolute, colAbsolute, flags, depth), 1);
    }

    /**
     * Appends a range reference.
     *
     * @param startRow Start row.
     * @param startCol Start column.
     * @param endRow End row.
     * @param endCol End column.
     * @param startRowAbsolute True if start row is absolute.
     * @param startColAbsolute True if start column is absolute.
     * @param endRowAbsolute True if end row is absolute.
     * @param endColAbsolute True if end column is absolute.
     * @param flags Flags describing the reference.
     * @param depth Stack depth associated with the reference.
     */
    protected void appendArea(int startRow, int startCol, int endRow, int endCol, boolean startRowAbsolute, boolean startColAbsolute, boolean endRowAbsolute, boolean endColAbsolute, short flags, int depth)
    {
        append(new AreaRef(startRow, startCol, endRow, endCol, startRowAbsolute, startColAbsolute, endRowAbsolute, endColAbsolute, flags, depth), 1);
    }

    /**
     * Appends a cell reference on a Sheet.
     *
     * @param sheet Sheet containing the cell.
     * @param row Row of the cell.
     * @param col Column of the cell.
     * @param rowAbsolute True if row is absolute.
     * @param colAbsolute True if column is absolute.
     * @param flags Flags describing the reference.
     * @param depth Stack depth associated with the reference.
     */
    protected void appendSheetRef(SheetRef sheet, int row, int col, boolean rowAbsolute, boolean colAbsolute, short flags, int depth)
    {
        append(new SheetRangeOp(sheet, row, col, rowAbsolute, colAbsolute, flags, depth), 1);
    }

    /**
     * Appends a range reference on a Sheet.
     *
     * @param sheet Sheet containing the range.
     * @param startRow Start row.
     * @param startCol Start column.
     * @param endRow End row.
     * @param endCol End column.
     * @param startRowAbsolute True if start row is absolute.
     * @param startColAbsolute True if start column is absolute.
     * @param endRowAbsolute True if end row is absolute.
     * @param endColAbsolute True if end column is absolute.
     * @param flags Flags describing the reference.
     * @param depth Stack depth associated with the reference.
     */
    protected void appendSheetArea(SheetRef sheet, int startRow, int startCol, int endRow, int endCol, boolean startRowAbsolute, boolean startColAbsolute, boolean endRowAbsolute, boolean endColAbsolute, short flags, int depth)
    {
        append(new SheetAreaRef(sheet, startRow, startCol, endRow, endCol, startRowAbsolute, startColAbsolute, endRowAbsolute, endColAbsolute, flags, depth), 1);
    }

    /**
     * Appends a table reference token.
     *
     * @param sheet Sheet containing the table.
     */
    protected void appendTableRef(SheetRef sheet, int tableRow, int tableCol, int columnRow, int columnCol, int callerRow, int callerCol, int startRow, int endRow, int depth, boolean tableFlags, boolean columnFlags, boolean startRow2, boolean endRow2, short row, int col)
    {
        append(new TableRefOp(sheet, tableRow, tableCol, columnRow, columnCol, callerRow, callerCol, startRow, endRow, depth, tableFlags, columnFlags, startRow2, endRow2, row, col), 1);
    }

    /**
     * Appends a function invocation. Functions with a fixed argument
     * count are passed on with their minimum argument count.
     *
     * @param op Function opcode.
     * @param delta Flags for the call.
     * @param argumentCount Passed to the call token.
     */
    protected void appendFunction(int op, short delta, int argumentCount)
    {
        BaseFunction function = BaseFunction.forCode(op);
        volatileCall |= function.volatileFlag;
        // Fixed-arity functions go through the range-checked overload with minArgs as the count
        // and delta + 1 as flags.
        if (function.fixedArity)
            appendFunction(op, function.minArgs, (short)(delta + 1), argumentCount);
        else
        {
            // Coercion runs before the append for the same reason as in appendPair. The flag is
            // then stored on lastInstr, which is the token just appended.
            short flag = coerceArgs(function, function.minArgs);
            append(function.special
                ? new FormulaOperation(function, delta, argumentCount)
                : new FunctionCall(function, delta, argumentCount),
                1 - function.minArgs);
            lastInstr.setFlag(flag);
        }
    }

    /**
     * Marks the most recent function call as hidden, if applicable.
     */
    protected void clearPendingFlag()
    {
        if (lastInstr instanceof FunctionCall)
            ((FunctionCall) lastInstr).hidden = true;
    }

    /**
     * Appends a function invocation with the given argument count. Calls
     * outside the function's argument range are ignored. Block operators
     * (opcodes 1 and 100) have their block markers patched.
     *
     * @param op Function opcode.
     * @param argc Number of incoming arguments.
     * @param flags Flags for the call.
     * @param reference Passed to the call token.
     */
    protected void appendFunction(int op, int argc, short flags, int reference)
    {
        BaseFunction function = BaseFunction.forCode(op);
        volatileCall |= function.volatileFlag;
        // For type code 255, bit 0x60 is cleared and 0x40 is set in the flags.
        if (function.typeCode == 255)
            flags = (short) (flags & ~0x60 | 0x40);
        // When argc is out of range nothing is appended, and the operands stay on the label stack.
        if (argc >= function.minArgs
            && argc <= function.maxArgs)
        {
            FormulaToken token = function.special
                ? op != 4
                    ? new FinancialFunction(function, argc, flags, reference)
                    : new PairOp(argc, reference)
                : new FunctionRef(function, argc, flags, reference);
            // RangeTestOp is a CopyRangeOp (addBlock accepts it), so this test matches both
            // layouts below. It reads five slots below labelCount, so the markers must already be
            // on the stack.
            if (op == 1
                && labelTable[labelCount - 2] instanceof CopyRangeOp)
            {
                if (argc == 3)
                {
                    // The stack from labelCount-5 up holds: arg1, RangeTestOp, arg2, CopyRangeOp,
                    // arg3, CopyRangeOp.
                    RangeTestOp range = (RangeTestOp) labelTable[labelCount - 4];
                    CopyRangeOp first = (CopyRangeOp) labelTable[labelCount - 2];
                    CopyRangeOp last = (CopyRangeOp) labelTable[labelCount];
                    // Value types 1 and 3 always qualify, and 2 qualifies only in stack mode (case
                    // 2 falls through). The same rule applies in every switch below.
                    switch (labelTable[labelCount - 5].valueType())
                    {
                        case 2:
                            if (!stackMode)
                                break;
                        case 1:
                        case 3:
                            // coerceRanges walks the argument spans through the current labels, so
                            // it must run before the append collapses them.
                            coerceRanges(function, argc);
                            range.kind = CopyRangeOp.KIND_MIN;
                            first.kind = CopyRangeOp.KIND_SELF;
                            last.kind = CopyRangeOp.KIND_RANGE_BASE;
                            token.setFlag((short) 1);
                            break;
                        default:
                            break;
                    }
                    // The six slots collapse into one, and the call replaces arg1.
                    append(token, -5);
                    // The test jumps to the first token of arg3, which directly follows the first
                    // CopyRangeOp.
                    range.next = ((FormulaToken) first).next;
                    // Both markers become pending and are targeted at whatever token is appended
                    // after this call.
                    addBlock(last);
                    addBlock(first);
                }
                else
                {
                    // The stack from labelCount-3 up holds: arg1, RangeTestOp, arg2, CopyRangeOp.
                    // Four slots collapse into one.
                    RangeTestOp test = (RangeTestOp) labelTable[labelCount - 2];
                    CopyRangeOp add = (CopyRangeOp) labelTable[labelCount];
                    switch (labelTable[labelCount - 3].valueType())
                    {
                        case 2:
                            if (!stackMode)
                                break;
                        case 1:
                        case 3:
                            coerceRanges(function, argc);
                            test.kind = CopyRangeOp.KIND_MIN;
                            add.kind = CopyRangeOp.KIND_MAX;
                            token.setFlag((short) 1);
                            break;
                        default:
                            break;
                    }
                    append(token, -3);
                    addBlock(test);
                    addBlock(add);
                    test.inverted = true;
                }
            }
            else if (op == 100
                && (labelCount - (argc - 1)) * 2 > 0)
            {
                int pairs = argc - 1;
                ChooseOperator branch = (ChooseOperator)
                    labelTable[labelCount - pairs * 2];
                switch (labelTable[labelCount - pairs * 2 - 1].valueType())
                {
                    case 2:
                        if (!stackMode)
                            break;
                    case 1:
                    case 3:
                        coerceRanges(function, argc);
                        branch.selector = CopyRangeOp.KIND_OFFSET_BASE;
                        token.setFlag((short) 1);
                        break;
                    default:
                        break;
                }
                // The call replaces the selector slot. The slots above the new labelCount are not
                // overwritten, so the loop can still read the markers there.
                append(token, pairs * -2 - 1);
                branch.operands = new FormulaToken[pairs];
                int i = 0;
                // At i = 0 the span is the ChooseOperator itself, and the next spans are the
                // markers after each operand. All of them become pending for the token appended
                // after the call.
                for (;;)
                {
                    CopyRangeOp span =
                        (CopyRangeOp) labelTable[labelCount + i * 2 + 1];
                    addBlock(span);
                    if (i > 0
                        && branch.selector != CopyRangeOp.KIND_NONE)
                        span.kind = (short) i;
                    if (i == pairs)
                        break;
                    // Each operand entry is the first token of that choice, which is the one after
                    // the preceding marker.
                    branch.operands[i++] = ((FormulaToken) span).next;
                }
                return;
            }
            else
            {
                if (op == 8
                        && (argc == 1))
                {
                    // A single-column area spanning more than one row as the only argument gets
                    // bits 0x60 set on the call token.
                    FormulaToken arg0 = labelTable[labelCount];
                    if ((arg0 instanceof AreaRef || arg0 instanceof SheetAreaRef)
                        && arg0.getCol1() == arg0.getCol2()
                        && arg0.getRow1() != arg0.getRow2())
                    {
                        token.setExtra((short) (token.getFlags() | 0x60));
                    }
                    short flag = coerceArgs(function, argc);
                    append(token, -0 + 1 - argc);
                    lastInstr.setFlag(flag);
                    return;
                }
                short flag = coerceArgs(function, argc);
                append(token, 1 - argc);
                lastInstr.setFlag(flag);
            }
        }
    }

    /**
     * Appends a chain token.
     *
     * @param chain The chain holding additional formula segments.
     * @param row Passed to the chain token.
     * @param col Passed to the chain token.
     */
    protected void appendChain(Chain chain, short row, int col)
    {
        append(new ChainOp(chain, row, col), 1);
    }

    /**
     * Appends a generic formula token.
     *
     * @param op The operator or token id.
     * @param value Passed to the token.
     * @param delta Change of the label index.
     */
    protected void appendToken(short op, int value, int delta)
    {
        append(new FormulaToken(op, value), delta);
    }

    /**
     * Adjusts the type codes of an operator's operands and returns the
     * flag for the operator token.
     *
     * @param op The operator.
     */
    protected short coerceOperands(Operator op)
    {
        int operandCount = op.operandCount();
        // Binary operators with codes 9 to 14 on two array-like operands get flag 3.
        if (operandCount == 2 && op.code >= 9
            && op.code <= 14)
        {
            FormulaToken argr = labelTable[labelCount];
            FormulaToken argl = labelTable[labelCount - 1];
            if ((argr instanceof ArrayConstant
                | argr instanceof AreaRef
                | argr instanceof IntRefOp)
                && (argl instanceof ArrayConstant
                    | argl instanceof AreaRef
                    | argl instanceof SheetAreaRef))
                return 3;
        }
        // i = 0 is the top of the stack, so the operands are visited right to left.
        int i = 0;
        boolean multi = false;
        for (; i < operandCount; i++)
        {
            FormulaToken operand = labelTable[labelCount - i];
            short flag = (short) (operand.getExtra() & 0x60);
            short extra = flag;
            if (op.separator)
            {
                // Separators turn type 64, and type 96 on a range reference, into 32.
                if (flag == 64
                    || flag == 96 && operand.isRangeRef())
                    extra = 32;
            }
            else
            {
                // Other operators promote 32 to 64, and in stack mode promote 64 (including a
                // just-promoted 32) to 96.
                if (flag == 32)
                    extra = 64;
                if (extra == 64
                    && stackMode)
                    extra = 96;
                switch (operand.valueType())
                {
                    case 2:
                        if (!stackMode)
                            break;
                    case 1:
                    case 3:
                        multi = true;
                        break;
                    default:
                        break;
                }
            }
            // Only operands whose type code actually changes are written.
            if (extra != flag)
                setExtra(operand, extra);
        }
        // The returned flag is 2 for separators, 3 if any operand is multi-valued, and 0
        // otherwise.
        return op.separator
            ? (short) 2
            : (short) (byte) (multi ? 3 : 0);
    }

    /**
     * Applies argument coercions and returns flags for a function.
     *
     * @param function Function being invoked.
     * @param argc Number of incoming arguments.
     */
    protected short coerceArgs(BaseFunction function, int argc)
    {
        // The multi-value check over the top argc operands; an argument that the function takes
        // as a reference is not one of its values.
        boolean multi = false;
        for (int i = 0; i < argc; i++)
        {
            if (function.isRefArg(argc - i))
                continue;
            switch (labelTable[labelCount - i].valueType())
            {
                case 2:
                    if (!stackMode)
                        break;
                case 1:
                case 3:
                    multi = true;
                    break;
                default:
                    break;
            }
        }
        // Functions without reference arguments and without a result count only need that check.
        if (!function.hasRefArgs()
            && function.resultCount == 0)
            return multi ? (short) 3 : (short) 0;
        int i = 0;
        while (i < argc)
        {
            // This finds argument i's token span: from the token after the previous operand's last
            // token (or from firstInstr) up to its own last token. i is already incremented, so
            // isRefArg gets the 1-based position. With argc 2 and labelCount 4, argument 1 spans
            // labelTable[2].next to labelTable[3].
            int index = labelCount - argc + i++;
            FormulaToken arg0 = index < 0 ? firstInstr : labelTable[index].next;
            FormulaToken arg1 = labelTable[index + 1];
            boolean protect = function.isRefArg(i);
            boolean wrapped = false;
            while (arg0 != null)
            {
                // In a reference position an operator or a call of one value, of any class, runs
                // over the elements of an array that a call in it gives (ROW, LARGE, TRANSPOSE,
                // INDEX), unless an inner argument's span has wrapped it already.
                boolean element = protect && !wrapped && (isElementCall(arg0) || isValueOperator(arg0));
                if (arg0.valueType() == 3 || element)
                {
                    if (protect)
                    {
                        // A value-type-3 token in a reference position gets a MultiCellFormula
                        // linked directly in front of it (op.next is the token). Elsewhere the
                        // token's flag is set to 0.
                        MultiCellFormula op =
                            new MultiCellFormula(arg0.getCellCount());
                        replaceInChain(firstInstr, arg0, op);
                        arg0.next = op.next;
                        op.next = arg0;
                        if (arg0.valueType() == 3)
                            arg0.setFlag((short) 1);
                    }
                    else
                    {
                        arg0.setFlag((short) 0);
                    }
                }
                wrapped = arg0 instanceof MultiCellFormula;
                // The span ends at the argument's last token, so the walk never enters the next
                // argument.
                if (arg0 == arg1)
                    break;
                arg0 = arg0.next;
            }
        }
        return multi ? (short) 3 : (short) function.resultCount;
    }

    /**
     * Scans the slots above labelCount and hides HideableTokens at odd 1-based positions that have
     * at least two arguments after them.
     */
    protected short markRefArgs(BaseFunction function, int numArgs)
    {
        int i = 0;
        while (i < numArgs)
        {
            int index = labelCount + ++i;
            FormulaToken arg0 = index < 0 ? firstInstr : labelTable[index];
            if (arg0 != null
                && arg0 instanceof HideableToken
                && (i % 2) == 1
                && (i + 2) <= numArgs)
            {
                ((HideableToken) arg0).hidden = true;
            }
        }
        return (short) function.resultCount;
    }

    protected short coerceRanges(BaseFunction function, int pairs)
    {
        int i = 0;
        while (i < pairs)
        {
            // Arguments are spaced two slots apart because each is followed by a marker, so
            // markers are skipped. For op 1 with 3 arguments at labelCount L, the spans start
            // after slots L-6, L-4 and L-2.
            int index = labelCount - pairs * 2 + i++ * 2;
            FormulaToken begin0 = index < 0 ? firstInstr : labelTable[index].next;
            FormulaToken last = labelTable[index + 1];
            boolean protect = function.isRefArg(i);
            while (begin0 != null)
            {
                if (begin0.valueType() == 3)
                {
                    if (protect)
                    {
                        MultiCellFormula op =
                            new MultiCellFormula(begin0.getCellCount());
                        replaceInChain(firstInstr, begin0, op);
                        begin0.next = op.next;
                        op.next = begin0;
                        begin0.setFlag((short) 1);
                    }
                    else
                    {
                        begin0.setFlag((short) 0);
                    }
                }
                if (begin0 == last)
                    break;
                begin0 = begin0.next;
            }
        }
        return 0;
    }

    /**
     * Wraps every value-type-3 token in the whole chain. The inserted wrapper comes before the
     * token, so it is not visited again.
     */
    protected void resolveLabels()
    {
        FormulaToken arg = firstInstr;
        while (arg != null)
        {
            // a token that the compile wrapped already keeps that one wrapper
            if (arg instanceof MultiCellFormula)
                arg = arg.next;
            else if (arg.valueType() == 3 || isElementCall(arg))
            {
                MultiCellFormula op =
                    new MultiCellFormula(arg.getCellCount());
                replaceInChain(firstInstr, arg, op);
                arg.next = op.next;
                op.next = arg;
                // a call wrapped for the elements its arguments may bring keeps its class
                if (arg.valueType() == 3)
                    arg.setFlag((short) 1);
            }
            arg = arg.next;
        }
        resolveConditions();
    }

    /**
     * In an array formula IF works on the elements of its condition whatever class the compile
     * gave the condition (a range that IF, CHOOSE, INDEX or ROW gives shows only as it runs): the
     * test and blocks of an IF compiled for one value get the kinds that appendFunction gives the
     * IF of an array. Each test or CHOOSE branch opens the blocks up to its call.
     */
    protected void resolveConditions()
    {
        java.util.ArrayDeque<java.util.List<CopyRangeOp>> open = new java.util.ArrayDeque<>();
        for (FormulaToken token = firstInstr; token != null; token = token.next)
        {
            if (token instanceof RangeTestOp || token instanceof ChooseOperator)
                open.push(new java.util.ArrayList<CopyRangeOp>());
            if (token instanceof CopyRangeOp && !open.isEmpty())
                open.peek().add((CopyRangeOp) token);
            BaseFunction function = functionOf(token);
            if (function == null || (function.code != 1 && function.code != 100) || open.isEmpty())
                continue;
            java.util.List<CopyRangeOp> blocks = open.pop();
            if (function.code != 1 || blocks.get(0).kind != CopyRangeOp.KIND_NONE)
                continue;
            blocks.get(0).kind = CopyRangeOp.KIND_MIN;
            if (blocks.size() == 3)
            {
                blocks.get(1).kind = CopyRangeOp.KIND_SELF;
                blocks.get(2).kind = CopyRangeOp.KIND_RANGE_BASE;
            }
            else
                blocks.get(1).kind = CopyRangeOp.KIND_MAX;
            token.setFlag((short) 1);
        }
    }

    /**
     * When the entry's chain holds a token of value type 3 or a call,
     * copies the entry for the owner's sheet, wraps its multi-cell tokens
     * and calls, gives its IFs the kinds of an array condition and interns
     * the copy.
     *
     * @param entry The candidate entry.
     *
     * @return Either the interned copy or the original entry.
     */
    public Formula resolveMultiCell(Formula entry)
    {
        for (FormulaToken token = entry.head; token != null; token = token.next)
        {
            if (token.valueType() == 3 || functionOf(token) != null)
            {
                // firstInstr is borrowed as scratch and left null, so an unfinished chain in this
                // builder would be lost.
                entry = entry.copyFor(System.identityHashCode(owner.sheet));
                firstInstr = entry.head;
                resolveLabels();
                firstInstr = null;
                // the one pass wraps every token, and each wrapper goes on to the token it wraps
                entry.finish();
                return owner.internEntry(entry);
            }
        }
        return entry;
    }

    /**
     * A call with arguments other than IF and CHOOSE (which choose by elements themselves): in an
     * array formula a range or array that reaches an argument it takes one value in, from a
     * reference or from a call that gives one (IF, CHOOSE, INDEX, OFFSET), runs over its elements
     * whatever class the compile gave the call, so its MultiCellFormula looks at the arguments as
     * they are worked out.
     */
    static boolean isElementCall(FormulaToken token)
    {
        BaseFunction function = functionOf(token);
        return function != null && function.code != 1 && function.code != 100 && token.getCellCount() > 0;
    }

    /** An operator of values (arithmetic, comparison, &, the unary ones and %), not of references. */
    static boolean isValueOperator(FormulaToken token)
    {
        int op = token.getExtra() & 0x1F;
        return token.getClass() == FormulaToken.class && (op >= 3 && op <= 14 || op >= 18 && op <= 20);
    }

    /** The function a call token calls, or null for any other token. */
    static BaseFunction functionOf(FormulaToken token)
    {
        return token instanceof FunctionCall ? ((FunctionCall) token).function
            : token instanceof FunctionRef ? ((FunctionRef) token).operation : null;
    }

    /**
     * Sets the extra field of a token.
     *
     * @param token The token to update.
     * @param extra The new extra value.
     */
    protected void setExtra(FormulaToken token, short extra)
    {
        token.setExtra(extra);
    }

    /**
     * Appends an operator token after coercing its operands.
     *
     * @param operator The operator.
     * @param delta Passed to the operator token.
     */
    protected void appendOperator(Operator operator, int delta)
    {
        short flag = coerceOperands(operator);
        appendToken(operator.code, delta, 1 - operator.operandCount());
        lastInstr.setFlag(flag);
    }

    /**
     * Increments the depth on the last emitted token.
     */
    protected void incrementDepth()
    {
        lastInstr.setDepth(lastInstr.getDepth() + 1);
    }

    /**
     * Replaces a token in the chain and all label associations.
     *
     * @param existing Token currently in the chain.
     * @param replacement Token that should replace it.
     */
    protected void replaceToken(FormulaToken existing, FormulaToken replacement)
    {
        // The replacement takes over the link to the rest of the chain. Every token is asked to
        // swap references, and the head, tail and label slots are redirected.
        replacement.next = existing.next;
        FormulaToken token = firstInstr;
        while (token != null)
        {
            token.replaceChild(existing, replacement);
            token = token.next;
        }
        if (firstInstr == existing)
            firstInstr = replacement;
        if (lastInstr == existing)
            lastInstr = replacement;
        for (int i = labelCount + 1; i-- > 0; )
        {
            if (labelTable[i] == existing)
                labelTable[i] = replacement;
        }
    }


    protected static FormulaToken replaceInChain
        (FormulaToken chain, FormulaToken existing, FormulaToken replacement)
    {
        replacement.next = existing.next;
        FormulaToken token = chain;
        while (token != null)
        {
            token.replaceChild(existing, replacement);
            token = token.next;
        }
        // When the replaced token was the head, the replacement becomes the new head.
        return chain != existing ? chain : replacement;
    }

    // ----- the building calls of the engine (compile of values, ranges and names) -----

    public void addConstant(CellValue value, int delta) {
        appendValue(value, delta);
    }

    public void addToken(FormulaToken token, int delta) {
        append(token, delta);
    }

    /** A cell reference; relative parts are offsets from the formula's cell. */
    public void addCell(int row, int col, boolean rowRelative, boolean colRelative, short extra, int offset) {
        append(new IntRefOp(row, col, !rowRelative, !colRelative, extra, offset), 1);
    }

    public void addCell(SheetRef sheet, int row, int col, boolean rowRelative, boolean colRelative, short extra, int offset) {
        append(new SheetRangeOp(sheet, row, col, !rowRelative, !colRelative, extra, offset), 1);
    }

    public void addArea(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short extra, int offset) {
        append(new AreaRef(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, extra, offset), 1);
    }

    public void addArea(SheetRef sheet, int row1, int col1, int row2, int col2, boolean row1Relative,
            boolean col1Relative, boolean row2Relative, boolean col2Relative, short extra, int offset) {
        append(new SheetAreaRef(sheet, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative,
            col2Relative, extra, offset), 1);
    }

    /**
     * A reference to a whole workbook (an external link): its sheet part names the book with the
     * sheet pair -2, -2.
     */
    public void addBookRef(com.mirafen.core.WorkbookRefSource source, boolean internal, short extra, int offset) {
        Object open = source.getBook();
        com.mirafen.sheet.Workbook book = open instanceof com.mirafen.sheet.Workbook ? (com.mirafen.sheet.Workbook) open : null;
        CellNode node = owner.findOrAddNode(book, internal, source.getBookName(), null);
        SheetRef ref = owner.findOrAddRef(node, -2, -2);
        append(new SheetRangeOp(ref, 0, 0, true, true, extra, offset), 1);
    }

    /** Links insert into the chain starting at head, in front of before; returns the new head. */
    public static FormulaToken insertToken(FormulaToken head, FormulaToken before, FormulaToken insert) {
        insert.next = before;
        if (head == before || head == null) {
            return insert;
        }
        FormulaToken t = head;
        while (t.next != null && t.next != before) {
            t = t.next;
        }
        t.next = insert;
        return head;
    }
}
