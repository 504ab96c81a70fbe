/*
 * Evaluates a group of spreadsheet built-in functions, one instance per function token, where the
 * kind byte chosen at construction selects a branch in one of two evaluate methods: one for a
 * fixed argument layout and one that is told how many arguments were passed. Most branches read
 * their arguments from the evaluation stack or through the EvalContext and write the result, or an
 * error code, into the cell of the first argument. Static tables hold the names accepted by the
 * information functions, the date-difference units and the Roman numeral rules used by toRoman.
 * The statistics branch feeds every argument through accumulateSheet, accumulateRange,
 * accumulateCell and accumulateValue, which add into running totals kept on the shared
 * EvalContext, and finishStatistic turns those totals into the answer.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.KanaWidthReader;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.Collator;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.ObjectCopier;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.SheetRow;
import com.mirafen.sheet.Workbook;
import com.mirafen.n.biffwriter.SheetRecord;

/**
 * Each instance pairs a function token, handled by BaseFunction, with a kind byte. kind is the
 * only state an instance adds, and it selects a branch in whichever evaluate overload runs, so the
 * same kind number can stand for unrelated functions in the two overloads.
 */
class BuiltinFunction extends BaseFunction
{
    /**
     * Named kinds for the angle conversions of the fixed-argument evaluate; in the counted
     * evaluate, kinds 1 and 2 select the Roman numeral branch and a text branch instead.
     */
    static final byte RADIANS = 1;
    static final byte DEGREES = 2;

    /**
     * Branch selector for both evaluate methods, fixed once by the two-argument constructor.
     */
    byte kind;

    /**
     * Property names for the cell-information branch. The counted evaluate matches its first
     * argument against these ignoring case and switches on the index found, so the entries must
     * keep their order; an index equal to the length, 42, means no name matched.
     */
    private static final TextBuffer[] cellPropertyNames =
    {
        new TextBuffer("across"),
        new TextBuffer("address"),
        new TextBuffer("backgroundcolor"),
        new TextBuffer("bold"),
        new TextBuffer("bottomborder"),
        new TextBuffer("bottombordercolor"),
        new TextBuffer("col"),
        new TextBuffer("color"),
        new TextBuffer("contents"),
        new TextBuffer("coord"),
        new TextBuffer("datatype"),
        new TextBuffer("filedate"),
        new TextBuffer("filename"),
        new TextBuffer("fontface"),
        new TextBuffer("fontsize"),
        new TextBuffer("format"),
        new TextBuffer("formulatype"),
        new TextBuffer("halign"),
        new TextBuffer("height"),
        new TextBuffer("italic"),
        new TextBuffer("leftborder"),
        new TextBuffer("leftbordercolor"),
        new TextBuffer("orientation"),
        new TextBuffer("parentheses"),
        new TextBuffer("pattern"),
        new TextBuffer("patterncolor"),
        new TextBuffer("prefix"),
        new TextBuffer("protect"),
        new TextBuffer("rightborder"),
        new TextBuffer("rightbordercolor"),
        new TextBuffer("rotation"),
        new TextBuffer("row"),
        new TextBuffer("sheet"),
        new TextBuffer("sheetname"),
        new TextBuffer("textcolor"),
        new TextBuffer("topborder"),
        new TextBuffer("topbordercolor"),
        new TextBuffer("type"),
        new TextBuffer("underLine"),
        new TextBuffer("valign"),
        new TextBuffer("width"),
        new TextBuffer("wrap")
    };

    /**
     * Names for the information branch, matched ignoring case. The switch there uses the position
     * of each name, so the order must not change, and index 31, the length, means no match.
     */
    private static final TextBuffer[] documentInfoNames =
    {
        new TextBuffer("author"),
        new TextBuffer("creation-date"),
        new TextBuffer("editing-time"),
        new TextBuffer("dbreturncode"),
        new TextBuffer("dbdrivermessage"),
        new TextBuffer("dbrecordcount"),
        new TextBuffer("directory"),
        new TextBuffer("last-revision-by"),
        new TextBuffer("last-revision-date"),
        new TextBuffer("macro-step"),
        new TextBuffer("macro-trace"),
        new TextBuffer("memavail"),
        new TextBuffer("memused"),
        new TextBuffer("mode"),
        new TextBuffer("numfile"),
        new TextBuffer("origin"),
        new TextBuffer("osreturncode"),
        new TextBuffer("osversion"),
        new TextBuffer("recalc"),
        new TextBuffer("release"),
        new TextBuffer("setup-user-name"),
        new TextBuffer("screen-height"),
        new TextBuffer("screen-width"),
        new TextBuffer("selection"),
        new TextBuffer("selection-part"),
        new TextBuffer("selection-type"),
        new TextBuffer("system"),
        new TextBuffer("totmem"),
        new TextBuffer("windir"),
        new TextBuffer("worksheet-number"),
        new TextBuffer("worksheet-size")
    };

    /**
     * Units for the date-difference branch; indices 0 to 5 match its switch cases, and 6, the
     * length, is the unknown-unit case.
     */
    private static final TextBuffer[] dateUnitNames =
    {
        new TextBuffer("Y"),
        new TextBuffer("M"),
        new TextBuffer("D"),
        new TextBuffer("MD"),
        new TextBuffer("YM"),
        new TextBuffer("YD")
    };

    /**
     * Indexed by format.getPrefixIndex() in the prefix property branch, so that index must stay
     * within these seven entries.
     */
    private static final String[] labelPrefixes =
    {
        "'","'","^","\"", "\\", "'", "^"
    };

    /**
     * Values of I, V, X, L, C, D and M in ascending order; toRoman walks them from the end, and
     * its switch maps each index back to the matching letter.
     */
    private static final short[] romanValues = { 1, 5, 10, 50, 100, 500, 1000 };

    /**
     * One row per Roman style, 0 to 4. Each row lists the values that the two-letter pair at the
     * same position of symbolTable stands for, ascending and ended by 0. toRoman tries the
     * requested style's row first and then every lower style, so style 4 can still fall back to
     * the pairs of styles 3 down to 0.
     */
    private static final short[][] subtractiveTable =
        {
            { 4, 9, 40, 90, 400, 900, 0 },
            { 45, 95, 450, 950, 0 },
            { 49, 99, 490, 990, 0 },
            { 495, 995, 0 },
            { 499, 999, 0 },
        };

    /**
     * Largest remaining value for which the matching pair in subtractiveTable is used; in style 0,
     * 40 (XL) applies from 40 to 49 and 900 (CM) from 900 to 999. These rows have no 0 end mark,
     * because they are only read at positions where subtractiveTable holds a nonzero value.
     */
    private static final short[][] subtractiveLimits =
        {
            { 4, 9, 49, 99, 499, 999 },
            { 49, 99, 499, 999 },
            { 49, 99, 499, 999 },
            { 499, 999 },
            { 499, 999 },
        };

    /**
     * Letters written for each subtractive value, aligned position by position with
     * subtractiveTable; in style 4, for example, 499 is written ID and 999 IM.
     */
    private static final String[][] symbolTable =
        {
            { "IV", "IX", "XL", "XC", "CD", "CM" },
            { "VL", "VC", "LD", "LM" },
            { "IL", "IC", "XD", "XM" },
            { "VD", "VM" },
            { "ID", "IM" }
        };

    /**
     * Statistic codes accepted by kind 0 of the counted evaluate: 1 to 11 choose the operation
     * directly, while 101 to 111 choose the same operation after 100 is subtracted and also turn
     * on skipping of hidden rows.
     */
    private static int monthMinCode = 1;
    private static int monthMaxCode = 11;
    private static int yearMinCode = 101;
    private static int yearMaxCode = 111;

    // creates and configures the instances for every token handled here
    BuiltinFunction()
    {
        // Instances must be built before the markRefArg calls below, because those calls find them
        // again through registry.byCode by token. Kinds repeat across tokens, as 337 and 344 both
        // use 0, since each kind is read by whichever evaluate overload runs.
        new BuiltinFunction((short) 337, (byte) 0).flags = 4128;
        new BuiltinFunction((short) 342, (byte) 1).flags = 4128;
        new BuiltinFunction((short) 343, (byte) 2).flags = 4128;
        new BuiltinFunction((short) 75, (byte) 3).flags = 4128;
        // These two instances are the only ones here given a returnFlags value, and they use a
        // different flags value from the rest.
        BuiltinFunction first = new BuiltinFunction((short) 358, (byte) 10);
        first.flags = 4144;
        first.returnFlags = 16;
        new BuiltinFunction((short) 125, (byte) 5).flags = 4128;
        new BuiltinFunction((short) 347, (byte) 4).flags = 4128;
        new BuiltinFunction((short) 244, (byte) 5).flags = 4128;
        new BuiltinFunction((short) 344, (byte) 0).flags = 4128;
        new BuiltinFunction((short) 354, (byte) 1).flags = 4128;
        BuiltinFunction second = new BuiltinFunction((short) 359, (byte) 2);
        second.flags = 4144;
        second.returnFlags = 16;
        BuiltinFunction sumProduct = new BuiltinFunction((short) 228, (byte) 3);
        sumProduct.flags = 4128;
        // SUMPRODUCT takes its arguments as arrays: the operators in them work element by element
        for (int i = 1; i <= sumProduct.maxArgs; i++)
            sumProduct.markRefArg(i);
        // AREAS and COUNTBLANK take their reference, SUBTOTAL every argument after its number, as a range
        registry.byCode[75].markRefArg(1);
        registry.byCode[347].markRefArg(1);
        for (int i = 2; i <= 30; i++)
            registry.byCode[344].markRefArg(i);
        new BuiltinFunction((short) 267, (byte) 4).flags = 4128;
        new BuiltinFunction((short) 351, (byte) 6).flags = 4128;
        new BuiltinFunction((short) 205, (byte) 6).flags = 4128;
        new BuiltinFunction((short) 206, (byte) 7).flags = 4128;
        new BuiltinFunction((short) 207, (byte) 7).flags = 4128;
        new BuiltinFunction((short) 208, (byte) 8).flags = 4128;
        new BuiltinFunction((short) 209, (byte) 9).flags = 4128;
        new BuiltinFunction((short) 210, (byte) 8).flags = 4128;
        new BuiltinFunction((short) 211, (byte) 9).flags = 4128;
        new BuiltinFunction((short) 214, (byte) 10).flags = 4128;
        new BuiltinFunction((short) 215, (byte) 11).flags = 4128;
    }

    /**
     * Only the kind is kept here; everything tied to the token is left to BaseFunction.
     */
    BuiltinFunction(short token, byte kind)
    {
        super(token);
        this.kind = kind;
    }

    /**
     * Multiplies by 180/π, so π becomes 180; toRadians below is the inverse, multiplying by π/180.
     */
    private final static double toDegrees(double radians)
    {
        return radians * (180/Math.PI);
    }

    private final static double toRadians(double degrees)
    {
        return degrees * (Math.PI / 180);
    }

    /**
     * Stores a JVM system property as the cell's text. Any Throwable raised while reading or
     * storing it, such as a SecurityException from a security manager, becomes error code 10 in
     * the cell instead of leaving the evaluation.
     */
    private static final void loadSystemProperty(Cell s, String name)
    {
        try
        {
            s.setString(System.getProperty(name));
        }
        catch (Throwable anythingElse)
        {
            s.setError((short)10);
        }
    }

    //------------------------------------------------------------------------
    //	evaluate - evaluates this node
    //------------------------------------------------------------------------

    @Override
    public void evaluate (EvalContext ctx, Cell[] stack, int top)
    {
        // Branches for the fixed-argument layout. Arguments are either already at stack[top] and
        // above or are fetched through ctx.topArg, ctx.nextArg or ctx.singleArg, and the result
        // replaces the cell of the argument that is treated as the first.
        switch (kind)
        {
            case 0:
            {
                // The whole computation is delegated to the context, which works on its own top of
                // stack; this branch touches no cell of stack itself.
                ctx.powerTop();
                break;
            }

            case RADIANS:
            {
                Cell s = stack[top];
                // Only a cell that passes isNumber is converted, so 180 becomes π; for anything
                // else this branch writes no new value.
                if (s.isNumber(ctx))
                    s.number = toRadians(s.number);
                break;
            }

            case DEGREES:
            {
                Cell s = stack[top];
                if (s.isNumber(ctx))
                    s.number = toDegrees(s.number);
                break;
            }

            case 3: // number of areas
            {
                Cell s = stack[top];
                // toRange fills the shared ctx.areaList with the argument's areas. A reference
                // that yields no areas gives error 1, a value that is not a range gives error 3,
                // and an argument that already holds an error keeps it.
                if (s.toRange(ctx.areaList))
                {
                    if (ctx.areaList.count() > 0)
                        s.setInteger(ctx.areaList.count());
                    else
                        s.setError((short)1);
                }
                else if (!s.isError())
                    s.setError((short)3);
                break;
            }

            case 4:
            {
                Cell s = stack[top];
                // A non-reference argument is left exactly as it came, with no error set.
                if (!s.isReference())
                    break;

                // number of cells in the reference minus the result of the nested function
                double value = s.rowSpan() * s.columnSpan();
                // The span is read before runFunction because the nested function leaves its
                // result in the same cell s. A 3 by 4 reference whose nested result is 5 gives 12
                // − 5 = 7, and a non-numeric nested result, such as an error, is left in place as
                // the answer.
                ctx.runFunction(ctx.engine.scratchA, 1, top, true);
                if (s.isNumeric())
                    s.number = value - s.number;
                break;
            }

            case 5:
            {
                Cell s = stack[top];

                // The info name must convert to text; otherwise error 3 replaces the argument.
                if (!s.toText(ctx))
                {
                    s.setError((short)3);
                    break;
                }

                TextBuffer arg = s.text;

                int i = 0;
                // Case-insensitive linear search. When no name matches, i ends at
                // documentInfoNames.length, which is 31, and the switch below relies on that
                // value.
                while (i < documentInfoNames.length)
                {
                    if (documentInfoNames[i].equalsIgnoreCase(arg))
                        break;
                    ++i;
                }

                // Only osreturncode, osversion, recalc, release, system and directory produce a
                // value. Every other known name falls to the default and gives error 7, while an
                // unknown name gives error 3.
                switch (i)
                {
                    case 16: // osreturncode
                        s.setNumber(0.0);
                        break;

                    case 17: // osversion
                    {
                        loadSystemProperty(s, "os.version");
                        break;
                    }

                    case 18: // recalc
                    {
                        // Reflects the workbook's recalculation setting at the moment of
                        // evaluation, so the answer can change without the formula changing.
                        s.setString(ctx.book.isAutoRecalc() ?
                            "Automatic" : "Manual");
                        break;
                    }

                    case 19: // release
                    {
                        s.setString("2.2.8");
                        break;
                    }

                    case 31: // not a known name
                    {
                        s.setError((short)3);
                        break;
                    }

                    case 26: // system
                    {
                        loadSystemProperty(s, "os.name");
                        break;
                    }

                    case 6: // directory
                    {
                        loadSystemProperty(s, "user.dir");
                        break;
                    }

                    default:
                    {
                        s.setError((short)7);
                        break;
                    }
                }
                break;
            }

            case 6:
            {
                // The first two arguments must pass hasNumericArgs and the third must convert to
                // text; otherwise error 3 is propagated to the result.
                if (!ctx.hasNumericArgs(top) || !stack[top + 2].toText(ctx))
                    ctx.propagateError(3);
                else
                {
                    JapaneseDate start;
                    JapaneseDate end;

                    Cell s = stack[top];
                    // Serial numbers are truncated to whole days before decoding, so a time-of-day
                    // fraction never changes the result.
                    int startd = (int)s.number;
                    int endd = (int)stack[top + 1].number;
                    TextBuffer unitarg = stack[top+2].text;

                    // ctx.startDate and ctx.endDate are scratch objects owned by the context and
                    // overwritten by every call, so their fields are valid only until the next
                    // evaluation that uses them.
                    start = ctx.startDate;
                    end = ctx.endDate;

                    // A serial that does not decode, or an end before the start, gives error 6.
                    // Equal serials are allowed and give 0 for every unit.
                    if (!start.decodeSerial((double)startd, 0) ||
                        !end.decodeSerial((double)endd, 0)
                        || endd < startd)
                    {
                        s.setError((short)6);
                    }
                    else
                    {
                        int i = 0;
                        // Units are matched ignoring case; i reaches 6 when none matches, which
                        // the switch below turns into error 6.
                        while (i < dateUnitNames.length)
                        {
                            if (dateUnitNames[i].equalsIgnoreCase(unitarg))
                                break;
                            ++i;
                        }

                        switch (i)
                        {
                            case 0: // Y
                            {
                                // Counts whole years and takes one off when the end's month and
                                // day fall before the start's. A start of month 3, day 15 and an
                                // end of month 3, day 14 three years later give 3 − 1 = 2.
                                i = (end.year - start.year) -
                                    (
                                    end.month >= start.month &&
                                    (end.month != start.month || end.day >= start.day) ? 0 : 1
                                        );
                                s.setInteger(i);
                                break;
                            }
                            case 1: // M
                            {
                                // Whole months: the month difference plus 12 per year, less one
                                // when the end day is earlier than the start day. A start of month
                                // 1, day 31 and an end of month 3, day 1 in the same year give 2 −
                                // 1 = 1.
                                i = (end.month - start.month) -
                                    (end.day >= start.day ? 0 : 1) +
                                    12 * (end.year - start.year);
                                s.setInteger(i);
                                break;
                            }

                            case 2: // D
                            {
                                // Plain difference of the truncated serials, so time fractions
                                // never add a day.
                                s.setInteger(endd - startd);
                                break;
                            }

                            case 3: // MD
                            {
                                short startDay = start.day;
                                short endDay = end.day;

                                // Days, ignoring months and years. When the end day is smaller,
                                // the length of the month before the end month is borrowed, so a
                                // start day of 20 and an end of month 3, day 5 in a non-leap year
                                // give 5 + 28 − 20 = 13.
                                if (endDay >= startDay)
                                    s.setInteger(endDay - startDay);
                                else
                                {
                                    int prev = end.month - 1;
                                    // January borrows from December, whose length is 31 in any
                                    // year, so passing end.year does not matter here.
                                    if (prev == 0)
                                        prev = 12;
                                    i = endDay + JapaneseDate.daysInMonth(prev,
                                                                    end.year) - startDay;
                                    s.setInteger(i);
                                }
                                break;
                            }

                            case 4: // YM
                            {
                                // Months, ignoring years. 12 is added unless the end month is
                                // later, then one is taken off for an earlier end day, and a total
                                // of exactly 12 wraps to 0. A start of month 10, day 5 and an end
                                // of month 2, day 10 give 2 − 10 + 12 = 4, while the same month
                                // and day give 12, which becomes 0.
                                i = (end.month - start.month) +
                                    (end.month > start.month ? 0 : 12) -
                                    (end.day >= start.day ? 0 : 1);

                                if (i == 12)
                                    i = 0;
                                s.setInteger(i);
                                break;
                            }

                            case 5: // YD
                            {
                                // Days, ignoring years, worked out from the day-of-year numbers of
                                // both dates.
                                int startDays = start.dayOfYear();
                                int endDays = end.dayOfYear();

                                if (endDays >= startDays)
                                {
                                    // If only the start year is a leap year and the end month is
                                    // after February, the start's day number drops by one. If only
                                    // the end year is a leap year and the end month is March or
                                    // later, the end's day number drops by one instead.
                                    if (JapaneseDate.isLeapYear(start.year)
                                            && !JapaneseDate.isLeapYear(end.year)
                                            && end.month > 2)
                                        --startDays;
                                    else if (!JapaneseDate.isLeapYear(start.year)
                                                 && JapaneseDate.isLeapYear(end.year)
                                                 && end.month >= 3)
                                        --endDays;
                                    i = endDays - startDays;
                                }
                                else
                                {
                                    // A smaller end day number means the count crosses a year end,
                                    // so the length of the start year is added. A start day number
                                    // of 300 and an end of 20 after a non-leap start year give 20
                                    // + 365 − 300 = 85.
                                    i = JapaneseDate.isLeapYear(start.year)
                                            ? 366 : 365;
                                    i = endDays + i - startDays;
                                }
                                s.setInteger(i);
                                break;
                            }

                            case 6: // invalid unit
                            {
                                s.setError((short)6);
                                break;
                            }

                        }
                    }
                }
                break;
            }

            case 7:
            {
                // Four arguments are taken with topArg and then nextArg, and s, the last one
                // taken, receives the result. Both numeric arguments must pass checkInteger and
                // the other two must convert to text, or error 4 is propagated.
                Cell db = ctx.topArg();
                Cell searchColumn = ctx.nextArg();
                Cell searchValue = ctx.nextArg();
                Cell s = ctx.nextArg();

                if (!s.toText(ctx) ||
                    !searchValue.checkInteger(ctx) ||
                    !searchColumn.checkInteger(ctx) ||
                    !db.toText(ctx))
                {
                    ctx.propagateError(4);
                    break;
                }

                // The number taken from searchValue is a 1-based position, so 0 gives error 3. Any
                // other value is passed to copyRangeTo as position − 1, together with the number
                // from searchColumn and db's text.
                int col = (int)searchValue.number;
                int row = (int)searchColumn.number;

                if (col == 0)
                    s.setError((short)3);
                else
                    s.text.copyRangeTo(col - 1, row, db.text);
                break;
            }

            case 8:
            {
                // Three arguments are taken the same way. s must convert to text and the other two
                // must pass checkInteger, otherwise error 3 is propagated.
                Cell type = ctx.topArg();
                Cell reference = ctx.nextArg();
                Cell s = ctx.nextArg();
                if (s.toText(ctx)
                    && reference.checkInteger(ctx)
                    && type.checkInteger(ctx))
                {
                    // The position is made zero-based here, so any position below 1 gives error 3.
                    // keepRange then changes s's own text using that start and the count taken
                    // from type.
                    int col = (int)reference.number - 1;
                    int row = (int)type.number;

                    if (col < 0)
                        s.setError((short)3);
                    else
                    {
                        TextBuffer out = s.text;
                        out.keepRange(col, row);
                    }
                }
                else
                    ctx.propagateError(3);
                break;
            }

            case 9:
            {
                // A null from singleArg ends the branch without writing anything; otherwise the
                // character count of the text replaces the argument.
                Cell s = ctx.singleArg();
                if (s != null)
                    s.setInteger(s.text.length());
                break;
            }

            case 10:
            {
                Cell s = ctx.singleArg();
                if (s == null)
                    break;
                // The argument's string is run through a KanaWidthReader in mode 1, one character
                // at a time, into a new buffer. A character value of 0 marks the end of input, so
                // copying stops at the first one, and the reader is cleared only after the result
                // is stored.
                TextBuffer sb = new TextBuffer();
                KanaWidthReader filter = new KanaWidthReader(s.getString(), (short)1);
                for (;;)
                {
                    char c = filter.nextChar(true);
                    if (c == 0)
                        break;
                    sb.append(c);
                }
                s.setText(sb);
                filter.clear();
                break;
            }

            case 11:
            {
                Cell s = ctx.singleArg();
                if (s == null)
                    break;
                TextBuffer sb = new TextBuffer();
                // Same loop as kind 10, with the reader in mode 2.
                KanaWidthReader filter = new KanaWidthReader(s.getString(), (short)2);
                for (;;)
                {
                    char c = filter.nextChar(true);
                    if (c == 0)
                        break;
                    sb.append(c);
                }
                s.setText(sb);
                filter.clear();
                break;
            }

            default :
                break;
        }
    }

    /**
     * Branches for calls that carry their argument count. bottom is the stack index of the first
     * argument when numArgs values end at ctx.frame.top: with a frame top of 10 and 3 arguments it
     * is 8. Some branches address their arguments from stack[top] and others from bottom, and each
     * writes its result into the cell it treats as the first argument.
     */
    @Override
    public void evaluate(EvalContext ctx, Cell[] stack, int top, int numArgs)
    {
		Cell s;

        int bottom = ctx.frame.top - (numArgs - 1);

        switch (kind)
        {
            case 0:
            {
                s = stack[top];
                // A code that is not a number returns without writing a result here.
                if (!s.isNumber(ctx))
                    return;

                // The code is truncated, so 9.7 acts as 9. Values outside both code ranges give
                // error index 3.
                int value = (int)s.number;

                boolean useValStyle;

                if (value < monthMinCode || value > monthMaxCode)
                {
                    if (value < yearMinCode || value > yearMaxCode)
                    {
                        s.setErrorIndex(3);
                        return;
                    }
                    // the higher codes also skip hidden rows
                    value -= 100;
                    useValStyle = true;
                }
                else
                    useValStyle = false;

                // The statistics start at the cell after the code, so numArgs − 1 values are read.
                // accumulateSheet stores its result or error in that cell, which is then copied
                // over the code's cell. For example, code 109 over a range gives a sum that leaves
                // out hidden rows.
                Cell tempPtr = s.next();

                accumulateSheet(ctx, value, useValStyle, numArgs - 1, tempPtr);

                s.copyFrom(tempPtr);

                break;
            }

            case 2:
            {
                s = stack[top];
                // The first argument must convert to text. If it does not, its own error code is
                // kept, or error 3 is set. With one argument, or in strict mode, that text is the
                // result.
                if (s.toText(ctx))
                {
                    // In non-strict mode a second argument decides the result: its text when that
                    // text is not empty and it does not pass isNumber, otherwise its number. A
                    // second argument that will not convert to text passes on its error code, or
                    // 3.
                    if (numArgs == 2 && !ctx.strictMode)
                    {
                        Cell tempPtr = stack[top + 1];
                        if (tempPtr.toText(ctx))
                            if (!tempPtr.text.equalsString("") && !tempPtr.isNumber(ctx))
                                s.setText(tempPtr.text);
                            else
                                s.setNumber(tempPtr.number);
                        else
                            s.setError(tempPtr.isError() ?
                                        tempPtr.errorCode() :
                                        (short)3);
                    }
                }
                else
                    s.setError(s.isError() ?
                                s.errorCode() : (short)3);
                break;
            }

            case 1: //   roman
            {
                s = stack[top];
                // When checkNumber fails the branch ends, and whatever it left in s is the result.
                if (!s.checkNumber(ctx))
                {
                    break;
                }
                int value = (int)s.number;
                int style = 0;

                // The optional style argument: a boolean FALSE selects style 4 and TRUE keeps 0, a
                // number must truncate to 0 through 4, and anything else gives error 3.
                if (numArgs == 2)
                {
                    Cell tempPtr = stack[top+1];
                    if (tempPtr.isBoolean())
                    {
                        if (tempPtr.number == 0.0)
                            style = 4;
                    }
                    else if (tempPtr.isNumber(ctx))
                    {
                        style = (int)tempPtr.number;
                        if (style < 0 || style > 4)
                        {
                            s.setError((short)3);
                            break;
                        }
                    }
                    else
                    {
                        s.setError((short)3);
                        break;
                    }
                }
                // Values are truncated first, so 3999.9 is accepted as 3999. 0 produces empty
                // text, because toRoman writes nothing for it.
                if (value < 0 || value > 3999)
                {
                    s.setError((short)3);
                    break;
                }
                // The result text is started empty and then filled in place by toRoman.
                s.initText(0);
                toRoman(value, style, s.text);
                break;
            }

            case 4:
            {
                // This kind always returns error 7, whatever its arguments.
                stack[top].setError((short)7);
                break;
            }

            case 3:
            {

                s = stack[top];
                // Every argument must become a grid; the first one that fails sets error 3 on the
                // result and ends the call.
                for (int i = 0; i < numArgs; ++i)
                {
                    if (!stack[top + i].toGrid())
                    {
                        s.setError((short)3);
                        return;
                    }
                }

                // multiply the contents of every further arg into the first arg

                CellGrid contents = s.grid;

                int numberOfRows = contents.rowCount();
                int numberOfColumns = contents.columnCount();

                // Products are written into the first argument's own copy of its grid, so an
                // array constant keeps its values. A non-numeric cell in a later grid makes that
                // product 0.
                // For example, {1,2} and {3,4} become {3,8}, for a total of 11.
                for (int i = 1; i < numArgs; ++i)
                {
                    CellGrid contents2 = stack[top + i].grid;

                    // Shapes must match exactly, so a 2 by 3 grid against a 3 by 2 grid gives
                    // error 3.
                    if (contents2.rowCount() != numberOfRows ||
                        contents2.columnCount() != numberOfColumns)
                    {
                        s.setError((short)3);
                        return;
                    }

                    for (int row = 0; row < numberOfRows; row++)
                    {
                        CellValue[] rowContents1 =
                            contents.getRow(row);
                        CellValue[] rowContents2 =
                            contents2.getRow(row);
                        for (int column = 0;
                                column < numberOfColumns; column++)
                        {
                            // an error cell of the first grid is left for the total below
                            if (rowContents1[column].isError())
                                continue;
                            if (!rowContents1[column].isNumeric()
                                    || !rowContents2[column].isNumeric())
                            {
                                rowContents1[column].setNumber(0.0);
                            }
                            else
                                rowContents1[column].number =
                                    rowContents1[column].number *
                                            rowContents2[column].number;
                        }
                    }
                }

                // Totals in row-major order. The first error met ends the call with that error's
                // code, so an error cell in the first grid wins over every number.
                double total = 0;
                for (int row = 0; row < numberOfRows; ++row)
                {
                    CellValue[] rowContents =
                        contents.getRow(row);
                    for (int column = 0;
                            column < numberOfColumns; column++)
                    {
                        if (rowContents[column].isNumeric())
                            total += rowContents[column].number;
                        else if (rowContents[column].isError())
                        {
                            s.setError(rowContents[column].errorCode());
                            return;
                        }
                    }
                }
                s.setNumber(total);
                break;
            }

            case 5 : //   cell
            {

                Cell type = stack[top];
                Cell reference = stack[top+1];

                // The property name must convert to text; otherwise the branch returns with
                // whatever toText left in type.
                if (!type.toText(ctx))
                {
                    return;
                }

                // With two arguments, a second argument that is not a reference is copied over the
                // result, so an error passed in comes back unchanged. With one argument, stack[top
                // + 1] is overwritten with a reference to the current cell, or to ctx.row and
                // ctx.col when no current cell is set, so that stack slot must exist.
                if (numArgs == 2)
                {
                    if (!reference.isReference())
                    {
                        type.copyFrom(reference);
                        break;
                    }
                }
                else if (ctx.currentCell != null)
                {
                    reference.setReference(ctx.sheet,
                                ctx.currentCell.row,
                                ctx.currentCell.col);
                }
                else
                    reference.setReference(ctx.sheet, ctx.row, ctx.col);

                TextBuffer ref = type.text;

                int i = 0;
                // Property names are matched ignoring case; 42 means no match.
                while (i < cellPropertyNames.length)
                {
                    if (cellPropertyNames[i].equalsIgnoreCase(ref))
                        break;
                    ++i;
                }
                int row = reference.getRow();
                int column = reference.getColumn();
                com.mirafen.sheet.Cell sheet = reference.getSheet();
                // A reference without a sheet gives error 4 before any property is read.
                if (sheet == null)
                {
                    type.setError((short)4);
                    break;
                }
                else
                {
                    Workbook book = sheet.workbook;
                    CellData cellData = sheet.getCell(row, column);
                    // A missing cell falls back to the workbook's default format, so the
                    // format-based properties still answer for cells that hold nothing.
                    ShapeRecord format = cellData == null ? book.getDefaultFormat() : cellData.format;
                    switch (i)
                    {
                        // Properties that are recognised by name but not computed here all give
                        // error 7.
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                        case 28:
                        case 29:
                        case 30:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 38:
                        case 39:
                        case 41:
                            type.setError((short)7);
                            break;

                        case 1: // address
                            // The address is written into type's own text buffer, which is cleared
                            // first, passing true for both flags.
                            ref.clear();
                            ObjectCopier.formatAddress(reference.getRow(), reference.getColumn(), true, true, ref);
                            break;

                        case 6: // col
                            // Rows and columns are stored zero-based, so one is added to give the
                            // 1-based answer; the row property does the same.
                            type.setInteger(column + 1);
                            break;

                        case 7: // color
                        {
                            cellData = sheet.getCell(row, column);
                            format = cellData == null ? book.getDefaultFormat() : cellData.format;
                            // 1 when the number format has a color, else 0.
                            type.setInteger(format.numberFormat.hasColor() ? 1 : 0);
                            break;
                        }

                        case 8: // contents
                            sheet.getContents(row, column, type);
                            break;

                        case 15: // format
                        {
                            type.setError((short)7);
                            break;
                        }

                        case 23: // parentheses
                        {
                            cellData = sheet.getCell(row, column);
                            format = cellData == null ? book.getDefaultFormat() : cellData.format;
                            type.setInteger(format.numberFormat.hasParentheses() ? 1 : 0);
                            break;
                        }

                        case 26: // prefix
                        {
                            // Only a cell whose isText() is true gets a prefix, taken from
                            // labelPrefixes by its format's prefix index; any other cell, or a
                            // missing one, gives empty text.
                            if (cellData != null && cellData.isText())
                                type.setString(labelPrefixes[format.getPrefixIndex()]);
                            else
                                type.setString("");
                            break;
                        }

                        case 27: // protect
                        {
                            cellData = sheet.getCell(row, column);
                            format = cellData == null ? book.getDefaultFormat() : cellData.format;
                            type.setInteger(format.isLocked() ? 1 : 0);
                            break;
                        }

                        case 31: // row
                            type.setInteger(row + 1);
                            break;

                        case 37: // type
                        {
                            String reply;
                            // b for a missing or empty cell, l for text that is not a formula, and
                            // v for everything else, including formulas that produce text.
                            if (cellData == null ||
                                    cellData.isEmpty())
                                reply = "b";
                            else if (!cellData.isFormula() &&
                                     cellData.isText())
                                reply = "l";
                            else
                                reply = "v";
                            type.setString(reply);
                            break;
                        }

                        case 40: // width
                        {
                            // Stored widths are divided by 256 unless the workbook counts widths
                            // in characters, in which case the value is used as is; 2304 becomes
                            // 9.
                            int width = sheet.getColumnWidth(column);
                            type.setInteger(book.widthInCharacters() ?
                                            width / 1 : width / 256);
                            break;
                        }

                        case 42: // not a known property
                        {
                            type.setError((short)3);
                            break;
                        }

                        default:
                            break;
                    }
                }
                break;
            }

            case 6:
            {
                // Searches for the first argument's text inside the second's. An optional third
                // argument gives the 1-based start and must pass toIntegerAtLeast(ctx, 1),
                // otherwise error 3 is passed down from bottom. checkArgs must then accept the
                // first two before their text is read.
                Cell s0 = stack[bottom];
                int matchType = 1;
                if (numArgs == 3)
                {
                    if (!stack[bottom + 2].toIntegerAtLeast(ctx, 1))
                    {
                        ctx.passError(3, bottom);
                        return;
                    }
                    matchType = (int)stack[bottom+2].number;
                }
                if (!ctx.checkArgs(2, bottom))
                    return;

                int result = -1;
                TextBuffer s0buf = s0.text;
                TextBuffer buf = stack[bottom+1].text;

                // The start is made zero-based, and a start past the end of the searched text
                // gives error 3 without searching. A zero-based hit is returned 1-based, so a hit
                // at index 1 yields 2.
                if (--matchType >= 0 && matchType < buf.length())
                    result = buf.indexOfBuffer(matchType, s0buf);
                if (result >= 0)
                    s0.setInteger(result+1);
                else
                    s0.setError((short)3);
                break;
            }

            case 7:
            {
                // Works like kind 6, but the match is done by matchAt with the host's CharTable,
                // starting at the zero-based position taken from the third argument.
                Cell s0 = stack[bottom];
                Cell s1 = stack[bottom+1];
                Cell s2 = stack[bottom+2];
                int matchType = 1;
                if (numArgs == 3)
                {
                    if (!s2.toIntegerAtLeast(ctx, 1))
                    {
                        ctx.passError(3, bottom);
                        return;
                    }
                    matchType = (int)s2.number;
                }
                if (!ctx.checkArgs(2, bottom))
                    return;

                int result = -1;

                if (--matchType >= 0 && matchType < s1.text.length())
                {
                    result = s1.text.matchAt(
                        com.mirafen.core.CharTable.getInstance(ctx.engine.host),
                                            matchType,
                                            s0.text,
                                            0,
                                            true,
                                            true,
                                            null);
                }
                if (result >= 0)
                {
                    s0.setInteger(result + 1);
                }
                else
                    s0.setError((short)3);
                break;
            }

            case 8:
            {
                // keeps the leading characters, one unless a count is given
                s = stack[bottom];
                // A failed text conversion or count check passes an error over all numArgs
                // arguments, starting at bottom.
                if (!s.toText(ctx) ||
                    (numArgs != 1 && !stack[bottom + 1].toCountAtLeast(ctx, 1)))
                {
                    ctx.passError(numArgs, bottom);
                    return;
                }
                // With a single argument one character is kept; a given count is cast to int
                // before use.
                int value = numArgs < 2 ? 1 : (int)stack[bottom + 1].number;
                s.text.truncate(value);
                break;
            }

            case 9:
            {
                // keeps the trailing characters, one unless a count is given
                s = stack[bottom];
                if (!s.toText(ctx) ||
                    (numArgs != 1 && !stack[bottom + 1].toCountAtLeast(ctx, 1)))
                {
                    ctx.passError(numArgs, bottom);
                    return;
                }
                // As in kind 8, the default is one character; keepTail changes the argument's own
                // text.
                int value = numArgs < 2 ? 1 : (int)stack[bottom + 1].number;
                s.text.keepTail(value);
                break;
            }

            case 10:
            {
                s = stack[top];
                // Two arguments with a single-field first argument look up a single key. Any other
                // call is read as a search text, a reference, and then key/value pairs.
                if (numArgs == 2 && s.isSingleField())
                {
                    Cell s2 = stack[top+1];
                    if (!s.isReference() || !s2.toText(ctx))
                    {
                        ctx.passError(numArgs, bottom);
                        break;
                    }
                    com.mirafen.sheet.Cell sheet = s.isReference() ? s.sheet : stack[top+1].sheet;
                    // The searched area is stored on the context as ctx.lookupArea before the
                    // record is fetched, and it stays set after the call.
                    ctx.lookupArea = new CellRange(s.getRow(), s.getCol(), s.getEndRow(), s.getCol2());
                    SheetRecord data = sheet.getLookupRecord(ctx.lookupArea);
                    // No record for the area, or a second argument that is not text after toText,
                    // gives error 4.
                    if (data == null || !s2.isText())
                    {
                        s.setError((short)4);
                        return;
                    }
                    // A missing match gives error 4, an empty match gives 0, and any other value
                    // is copied into s.
                    CellValue cv = data.lookup(s2.text, s);
                    if (cv == null)
                        s.setError((short)4);
                    else if (cv.isEmpty())
                        s.setNumber(0.0);
                    else
                        s.setValue(cv);
                }
                else
                {
                    // Both filter arrays are made once per context with 30 slots and reused by
                    // later calls. Each call fills only its first argCount slots, and only that
                    // count is passed to lookupFiltered.
                    if (ctx.filterNames == null)
                        ctx.filterNames = new TextBuffer[30];
                    if (ctx.filterValues == null)
                        ctx.filterValues = new Cell[30];
                    Cell s2 = stack[top+1];
                    if (!s.toText(ctx) || !s2.isReference())
                    {
                        ctx.passError(numArgs, bottom);
                        break;
                    }
                    com.mirafen.sheet.Cell sheet = s.isReference() ? s.sheet : stack[top+1].sheet;
                    ctx.lookupArea = new CellRange(s2.getRow(), s2.getCol(), s2.getEndRow(), s2.getCol2());
                    SheetRecord data = sheet.getLookupRecord(ctx.lookupArea);
                    // The search text and the reference are followed by key/value pairs: numArgs 6
                    // gives argCount 2, with pairs at top + 2 / top + 3 and top + 4 / top + 5. An
                    // odd numArgs, more than 14 pairs, or no lookup record gives error 4.
                    int argCount = (numArgs - 2)/2;
                    TextBuffer searchValue = s.text;
                    if (data == null || argCount > 14 ||
                        (numArgs & 1) != 0)
                    {
                        s.setError((short)4);
                        return;
                    }
                    for (int i = 0; i < argCount; ++i)
                    {
                        Cell keyCell = stack[top + 2 + i * 2];
                        Cell resultCell = stack[top + 3 + i * 2];
                        if (!keyCell.toText(ctx))
                        {
                            s.setError((short)4);
                            return;
                        }
                        // Each value is resolved before it is stored, and each key must convert to
                        // text, or the call ends with error 4 part way through filling the arrays.
                        resultCell.resolve(ctx);
                        ctx.filterNames[i] = keyCell.text;
                        ctx.filterValues[i] = resultCell;
                    }
                    CellValue cv = data.lookupFiltered(argCount, searchValue, ctx.filterNames, ctx.filterValues);
                    if (cv == null)
                        s.setError((short)4);
                    else if (cv.isEmpty())
                        s.setNumber(0.0);
                    else
                        s.setValue(cv);
                }
                break;
            }

        }
    }

    /**
     * Greedy conversion from the largest numeral down. At each numeral that fits, a subtractive
     * pair is tried first, from the requested style down to style 0, and then the numeral itself
     * is repeated while it still fits. In style 0, 1999 gives M, then CM for 999, XC for 99 and IX
     * for 9, that is MCMXCIX; in style 4, 499 becomes ID at once.
     */
    private TextBuffer toRoman(int value, int style, TextBuffer result)
    {
        short current;

        int digitIndex = romanValues.length - 1;
        while (value > 0)
        {
            current = romanValues[digitIndex];
            // Numerals larger than the remaining value are passed over without writing anything.
            if (value < (int)current)
            {
                --digitIndex;
                continue;
            }

            for (int styleIndex = style; styleIndex >= 0; --styleIndex)
            {
                int limitIndex = 0;
                short subtractiveValue;
                // Walks the style's row while its values are nonzero and not above the remaining
                // value; the first pair whose range holds that value is written and subtracted.
                while ((subtractiveValue =
                            subtractiveTable[styleIndex][limitIndex]) > 0 &&
                        subtractiveValue <= value)
                {
                    short limit = subtractiveLimits[styleIndex][limitIndex];
                    if (value >= (int)subtractiveValue && value <= (int)limit)
                    {
                        result.appendString(symbolTable[styleIndex][limitIndex]);
                        value -= (int)subtractiveValue;
                        break;
                    }
                    ++limitIndex;
                }
                // Once the remainder is below the current numeral no lower style is tried;
                // otherwise the next lower style gets its turn.
                if (value < (int)current)
                    break;
            }

            // Writes the current numeral as often as it still fits, so 3000 gives MMM.
            while (value >= (int)current)
            {
                switch (digitIndex)
                {
                    case 0 : result.append('I'); break;
                    case 1 : result.append('V'); break;
                    case 2 : result.append('X'); break;
                    case 3 : result.append('L'); break;
                    case 4 : result.append('C'); break;
                    case 5 : result.append('D'); break;
                    case 6 : result.append('M'); break;
                }
                value -= (int)current;
            }
            --digitIndex;
        }
        return result;
    }

    /**
     * Feeds one non-error cell into the running statistics unless it has to be left out. Cells
     * whose isSubtotal() is true are always dropped, and cells in hidden rows are dropped when
     * useWeights holds. An op above 11 is brought back into 1 to 11 before accumulateValue.
     */
    private void accumulateCell(EvalContext ctx, int op, boolean useValues, com.mirafen.sheet.Cell sheet, int rownum, CellData cellData)
    {
        // hidden rows are skipped for the higher codes or on filtered sheets
        boolean useWeights = false;
        if  (useValues || sheet.getRefreshable() != null)
            useWeights = true;
        //	  if the cell is filtered out or a sub total
        if ((cellData.isSubtotal() ||
                    (useWeights && sheet.getRowInfo(rownum).isHidden())))
            ;
        else
        {
            accumulateValue(ctx, op > monthMaxCode ? op - 100 : op, cellData);
        }
    }

    //	accumulate the statistics over all arguments and store the result
    private void accumulateSheet(EvalContext ctx, int op, boolean useValue, int numArgs, Cell cell)
    {
		Cell arg;

        // arg keeps the first argument cell, which receives the result or the first error, while
        // cell walks forward with next(). Because arg is also read as the first argument, it is
        // written only after all reading, or on an early error return.
        arg = cell;

        // The running totals live on the shared EvalContext and are reset here, so every call
        // starts from zero; min and max start at the extreme doubles, so the first value replaces
        // both.
        ctx.count = 0;
        ctx.sum = 0;
        ctx.sumOfSquares = 0;
        ctx.product = 1;
        ctx.min = Double.MAX_VALUE;
        ctx.max = -Double.MAX_VALUE;

        while (numArgs-- > 0)
        {
            // A single cell reference: a missing cell is skipped, an error cell ends the call with
            // its code, and any other cell goes through accumulateCell, which can still drop it as
            // a subtotal or a hidden row.
            if (cell.isCellReference())
            {
                if (cell.sheet == null)
                {
                    arg.setErrorIndex(4);
                    return;
                }

                CellData cellData = cell.sheet.getCell(cell.getRow(), cell.getColumn());
                if (cellData == null)
                    ;
                else if (cellData.isError())
                {
                    // pass error up to result
                    arg.setError(cellData.errorCode());
                    return;
                }
                else
                {
                    accumulateCell(ctx, op, useValue,
                                                 cell.getSheet(),
                                                 cellData.getRow(), cellData);
                }
            }
            else if (cell.isAreaReference())
            {
                if (!accumulateRange(ctx, op, useValue,
                                          cell.sheet,
                                          cell.getRow(), cell.getColumn(),
                                          cell.getLastRow(), cell.getLastColumn(),
                                          arg))
                    // the error is already stored in the result
                    return;
            }
            else if (cell.isAreaList())
            {
                // Each area of a list is walked in turn against the list's single sheet, and the
                // first area that meets an error stops the whole call.
                for (int i = 0; i < cell.areas.size(); i++)
                {
                    CellRange within = cell.areas.get(i);
                    if (!accumulateRange(ctx, op, useValue,
                                              cell.areas.sheet,
                                              within.getFirstRow(),
                                              within.getFirstColumn(),
                                              within.getLastRow(),
                                              within.getLastColumn(),
                                              arg))
                        // the error is already stored in the result
                        return;
                }
            }
            else if (cell.isBadReference() )
            {
                // pass error up to result
                arg.setErrorIndex(3);
                return;
            }
            else if (cell.isArray())
            {
                // Array constants are walked row by row. Every non-error element goes straight to
                // accumulateValue with no subtotal or hidden-row check, and the first error
                // element becomes the result.
                CellGrid valArg = cell.getArray();
                int numberOfRows = valArg.rowCount();
                int numberOfColumns = valArg.columnCount();
                for (int i = 0; i < numberOfRows; ++i)
                {
                    CellValue[] rows = valArg.getRow(i);
                    for (int j = 0; j < numberOfColumns; j++)
                    {
                        CellValue s2 = rows[j];
                        if (s2.isError())
                        {
                            arg.setValue(s2);
                            return;
                        }
                        else
                            accumulateValue(ctx, op, s2);
                    }
                }
            }
            else if (cell.isError())
            {
                // pass error up to result
                arg.copyFrom(cell);
                return;
            }
            else
            if (cell.isNumeric() ||
                    op == 3)
                accumulateValue(ctx, op, cell);
            cell = cell.next();
        }
        // Reached only when every argument was read without an error.
        finishStatistic(ctx, op, arg);
    }

    /**
     * Walks a rectangle row by row, clamping the last row to the sheet's last row and the last
     * column of each row to that row's last column, so a whole-column reference visits only stored
     * cells. Missing rows and missing or empty cells are skipped. The first error cell stores its
     * code in arg and returns false; true means the caller can go on.
     */
    private boolean accumulateRange(EvalContext ctx, int op, boolean useValue, com.mirafen.sheet.Cell sheet, int firstRow, int firstCol, int lastRow, int lastCol, Cell arg)
    {
		CellData cellData;

        if (sheet == null)
        {
            arg.setErrorIndex(4);
            return false;
        }
        if (lastRow > sheet.getLastRow())
            lastRow = sheet.getLastRow();
        for (int i = firstRow; i <= lastRow; i++)
        {
            SheetRow row = sheet.getRow(i);
            if (row == null)
                ;
            else
            {
                int lastColumn = lastCol;
                if (lastColumn > row.getLastColumn())
                    lastColumn = row.getLastColumn();
                for (int j = firstCol; j <= lastColumn; j++)
                {
                    cellData = row.getCell(j);
                    if (cellData == null ||
                        cellData.isEmpty())
                        ;
                    else if (cellData.isError())
                    {
                        // pass error up to result
                        arg.setError(cellData.errorCode());
                        return false;
                    }
                    else
                    {
                        accumulateCell(ctx, op, useValue, sheet, i, cellData);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Turns a value into a number and adds it to the count, sum, sum of squares, product, minimum
     * and maximum. Numbers count as they are. Other values count only for op 3, or for ops 9 and 6
     * when the document's textAsNumber is set; then a boolean counts as 0 or 1 and anything else
     * as 0, so with textAsNumber a text cell makes a product 0.
     */
    private void accumulateValue(EvalContext ctx, int op, CellValue value)
    {
        double v;

        if (value.isNumeric())
            v = value.number;
        else
        {
            if (op != 3)
            {
                if (!ctx.document.textAsNumber ||
                        (op != 9 &&
                                 op != 6))
                    return;
            }
            if (value.isBool())
                v = value.number == 0 ? 0 : 1;
            else
                v = 0;
        }
        ++ctx.count;
        ctx.sum += v;
        ctx.sumOfSquares += v*v;
        ctx.product *= v;
        if (v < ctx.min)
            ctx.min = v;
        if (v > ctx.max)
            ctx.max = v;
    }

    /**
     * Turns the running totals into the result of op. Ops 2 and 3 report the count and op 9 the
     * sum. The average needs at least one value, and the variances and deviations need two for the
     * sample forms or one for the population forms, else error 2. An empty max, min or product
     * reports 0 instead of the start values, and any other op writes nothing.
     */
    private void finishStatistic(EvalContext ctx, int op, Cell s)
    {
        switch (op)
        {
            case 2 :
            case 3 : // count
                s.setNumber(ctx.count);
                break;
            case 9 : // sum
                s.setNumber(ctx.sum);
                break;
            case 1 : // average
                if (ctx.count <= 0)
                    s.setError((short)2);
                else
                    s.setNumber(ctx.sum / ctx.count);
                break;
            case 7 : // sample standard deviation

                if (ctx.count < 2)
                    s.setError((short)2);
                else
                {
                    // Variance is worked out from the totals as n·Σx² − (Σx)², divided by n(n −
                    // 1), or by n² for the population forms. Values 2 and 4 give n = 2, Σx = 6 and
                    // Σx² = 20, so a sample variance of (40 − 36)/2 = 2, a sample deviation of √2,
                    // and a population variance of 4/4 = 1.
                    s.setNumber(Math.sqrt((ctx.count * ctx.sumOfSquares -
                                    ctx.sum * ctx.sum) /
                                   (ctx.count * (ctx.count - 1))));
                }
                break;

            case 8 : // population standard deviation
                if (ctx.count < 1)
                    s.setError((short)2);
                else
                {
                    s.setNumber(Math.sqrt((ctx.count * ctx.sumOfSquares -
                                    ctx.sum * ctx.sum) /
                                   (ctx.count * ctx.count)));
                }
                break;

            case 10 : // sample variance
            {
                if (ctx.count < 2)
                    s.setError((short)2);
                else
                {
                    s.setNumber((ctx.count * ctx.sumOfSquares -
                           ctx.sum * ctx.sum) /
                          (ctx.count * (ctx.count - 1)));
                }
                break;
            }

            case 11 : // population variance
            {
                if (ctx.count < 1)
                    s.setError((short)2);
                else
                {
                    s.setNumber((ctx.count * ctx.sumOfSquares -
                           ctx.sum * ctx.sum) /
                          (ctx.count * ctx.count));
                }
                break;
            }

            case 4 : // maximum
                s.setNumber(ctx.count > 0 ? ctx.max : 0.0);
                break;

            case 5 : // minimum
                s.setNumber(ctx.count > 0 ? ctx.min : 0.0);
                break;

            case 6 : // product
                s.setNumber(ctx.count > 0 ? ctx.product : 0.0);
                break;

            default:
            {
                break;
            }
        }
    }

}
