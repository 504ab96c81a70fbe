package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A worksheet function. Every function is registered when it is constructed: functions of the
 * classic table (by their function number) on the main list, extended and add-in functions
 * (function number 255) on the extra list. Functions that the engine evaluates itself
 * (FormulaOperation, FinancialFunction, PairOp) are table entries marked special; classes that
 * evaluate a function replace the table entry of their number.
 */
public class BaseFunction {
    /** The registered functions, as the sorted name tables read them. */
    public static final class Registry {
        public BaseFunction head;
        public BaseFunction extraHead;
        BaseFunction[] byCode = new BaseFunction[512];
        int nextId = 1000;
    }

    public static final Registry registry = new Registry();
    /** Raised on every registration so cached name tables rebuild. */
    public static int tableVersion;

    public String name;
    public String altName;
    /** Evaluated by the engine's own switch rather than by this object. */
    public boolean special;
    /** The argument count varies per call (the call token carries it); CodeBuilder routes on it. */
    public boolean fixedArity;
    public boolean extended;
    /** Function number in the file format (255 for add-in and extended functions). */
    public int typeCode;
    public short code;
    /** The result changes without a changed input (RANDBETWEEN): formulas calling it are calculated on every pass. */
    public boolean volatileFlag;
    /** A cell calling it is calculated again whenever the book recalculates. */
    public boolean recalcFlag;
    /** Bit 16 of returnFlags: the function returns a reference. */
    public int returnFlags;
    public short id;
    public int minArgs;
    public int maxArgs;
    public int functionIndex;
    public int resultCount;
    public int flags;
    /** How values count: 16 takes text and booleans of references as numbers (the ...A functions). */
    public int valueFlags;
    public short opcode;
    public BaseFunction next;
    int refArgs;
    int optionIndex = -1;
    public boolean addIn;
    boolean returnsArray;
    boolean noMissing;

    /** The installer object of a function class: it registers the class's functions, not itself. */
    protected BaseFunction() {
        this.name = this.altName = "";
        this.id = -1;
    }

    /** An extended or named function. */
    public BaseFunction(String name, boolean extended, int typeCode, int minArgs, int maxArgs, short id) {
        this.name = name;
        this.altName = name;
        this.extended = extended;
        this.typeCode = typeCode;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
        this.fixedArity = minArgs != maxArgs;
        synchronized (registry) {
            this.id = id >= 0 ? id : (short) (typeCode != 255 ? typeCode : registry.nextId++);
            this.code = this.id;
            this.functionIndex = this.id;
            register();
        }
    }

    /** A function of the classic table; name and argument counts come from the table. */
    public BaseFunction(short code) {
        String[] entry = Table.entry(code);
        this.name = entry == null ? "" : entry[0];
        this.altName = this.name;
        this.minArgs = entry == null ? 0 : Integer.parseInt(entry[1]);
        this.maxArgs = entry == null ? 30 : Integer.parseInt(entry[2]);
        this.fixedArity = minArgs != maxArgs;
        this.typeCode = code;
        this.code = this.id = code;
        this.functionIndex = code;
        synchronized (registry) {
            register();
        }
    }

    /** A newer or add-in function (number 255): it stands in no file's function table. */
    public boolean isExtra() {
        return extended || typeCode == 255;
    }

    /** Links the function into its list and the number index, replacing an entry of the same number. */
    public void register() {
        synchronized (registry) {
            if (isExtra()) {
                unlink(false);
                next = registry.extraHead;
                registry.extraHead = this;
            } else {
                unlink(true);
                next = registry.head;
                registry.head = this;
            }
            if (id >= 0 && id < registry.byCode.length) {
                registry.byCode[id] = this;
            } else if (id >= registry.byCode.length) {
                registry.byCode = Arrays.copyOf(registry.byCode, id + 64);
                registry.byCode[id] = this;
            }
            tableVersion++;
        }
    }

    /** Removes this function, or the earlier entry with the same number, from a list. */
    private void unlink(boolean main) {
        BaseFunction prev = null;
        for (BaseFunction f = main ? registry.head : registry.extraHead; f != null; prev = f, f = f.next) {
            if (f == this || (id < 1000 && f.id == id)) {
                if (prev == null) {
                    if (main) {
                        registry.head = f.next;
                    } else {
                        registry.extraHead = f.next;
                    }
                } else {
                    prev.next = f.next;
                }
                // a class taking over a table entry keeps the table's name when it has none
                if (name.isEmpty()) {
                    name = altName = f.name;
                    minArgs = f.minArgs;
                    maxArgs = f.maxArgs;
                    fixedArity = f.fixedArity;
                }
                return;
            }
        }
    }

    // ----- lookup -----

    /** The function with the given number (classic or extended); table entries are created on demand. */
    public static BaseFunction forCode(int code) {
        Table.load();
        synchronized (registry) {
            return code >= 0 && code < registry.byCode.length ? registry.byCode[code] : null;
        }
    }

    public static BaseFunction findById(int id) { return forCode(id); }
    public static BaseFunction forId(int id) { return forCode(id); }

    /** Finds a function by name (case-insensitive), first in the main, then in the extra list. */
    public static BaseFunction findInTable(SortedFunctionTable table, String name, CellContext context) {
        Table.load();
        String key = name.toUpperCase();
        if (key.startsWith("_XLFN.")) {
            key = key.substring(6);
        }
        BaseFunction[][] lists = table == null ? new BaseFunction[0][] : new BaseFunction[][] {table.secondItems, table.firstItems, table.items};
        for (BaseFunction[] list : lists) {
            if (list == null) {
                continue;
            }
            for (BaseFunction f : list) {
                if (f != null && (key.equalsIgnoreCase(f.name) || key.equalsIgnoreCase(f.altName))) {
                    return f;
                }
            }
        }
        synchronized (registry) {
            for (int pass = 0; pass < 2; pass++) {
                for (BaseFunction f = pass == 0 ? registry.head : registry.extraHead; f != null; f = f.next) {
                    if (key.equalsIgnoreCase(f.name)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    // ----- setup helpers -----

    /** Fixed arity when the counts agree. */
    public void initArgs() { fixedArity = minArgs != maxArgs; }
    /** No argument is taken as a reference unless marked. */
    public void initRefs() { refArgs = 0; }
    public void markRefArg(int position) { refArgs |= 1 << position; }
    public void markAddIn() { addIn = true; typeCode = 255; }
    public void finishSetup() { initArgs(); initRefs(); register(); }
    public void setReturnsArray() { returnsArray = true; resultCount = 1; }
    public void setNoMissing() { noMissing = true; }
    public void setOptionIndex(int index) { optionIndex = index; }
    public void initialize() { initArgs(); initRefs(); }
    public void install() { register(); }
    public void finish() { fixedArity = minArgs != maxArgs; tableVersion++; }

    /** Argument position (1-based) taken as a reference. */
    public boolean isRefArg(int position) { return (refArgs & (1 << position)) != 0; }
    public boolean hasRefArgs() { return refArgs != 0; }

    public int getTypeCode() { return typeCode == 255 ? 64 : 32; }
    public int getMinParams() { return minArgs; }
    public int getMaxParams() { return maxArgs; }
    public int getParamCount() { return maxArgs; }
    public short getCode() { return code; }
    public int argCount() { return minArgs; }
    public int minArgs() { return minArgs; }
    public int maxArgs() { return maxArgs; }

    // ----- evaluation -----

    /** A call with its fixed number of arguments. */
    public void evaluate(EvalContext ctx) {
        ctx.beginArgs(minArgs);
        evaluate(ctx, minArgs);
    }

    /** The arguments are the argc cells ending at the top of the stack; the result goes into the first. */
    public void evaluate(EvalContext ctx, int argc) {
        calculate(ctx, argc);
        ctx.cursor = ctx.cellStack[Math.max(0, ctx.argBase)];
    }

    /** A call of a function with a fixed argument count (fixedArity is set when minArgs != maxArgs) goes to evaluateFixed, any other to the argc form. */
    public void calculate(EvalContext ctx, int argc) {
        if (fixedArity) {
            evaluate(ctx, ctx.cellStack, ctx.argBase, argc);
        } else {
            evaluateFixed(ctx, ctx.cellStack, ctx.argBase);
        }
    }

    public void evaluate(EvalContext ctx, Cell[] stack, int top, int argc) {
        evaluate(ctx, stack, top);
    }

    /** A function without an implementation in this engine gives the name error. */
    public void evaluate(EvalContext ctx, Cell[] stack, int top) {
        stack[top].setError((short) 5);
    }

    public void evaluateArray(EvalContext ctx, Cell[] stack, int top) { evaluate(ctx, stack, top); }
    public void evaluateFixed(EvalContext ctx, Cell[] stack, int top) { evaluateArray(ctx, stack, top); }

    // ----- sorting -----

    /** Sorts the first count values: numbers before text before booleans, empty values last. */
    public static void sortValues(CellValue[] values, int count, boolean descending) {
        Comparator<CellValue> cmp = (a, b) -> a.compareCells(null, b, false, true);
        Arrays.sort(values, 0, count, descending ? cmp.reversed() : cmp);
    }

    public static void sort(CellValue[] values, int count, boolean descending) { sortValues(values, count, descending); }
    public void sortCells(CellValue[] values, int count, boolean descending) { sortValues(values, count, descending); }
    public void calculateByCount(CellValue[] values, int count, boolean descending) { sortValues(values, count, descending); }

    /** Wildcard match: * any run, ? one character, ~ escapes; case is ignored. */
    public static boolean strMatch(TokenScanner pattern, TokenScanner text) {
        return wildcard(pattern.chars, pattern.pos, pattern.pos + pattern.remaining(), text.chars, text.pos, text.pos + text.remaining());
    }

    static boolean wildcard(char[] p, int pi, int pe, char[] t, int ti, int te) {
        while (pi < pe) {
            char c = p[pi];
            if (c == '*') {
                for (int k = te; k >= ti; k--) {
                    if (wildcard(p, pi + 1, pe, t, k, te)) {
                        return true;
                    }
                }
                return false;
            }
            if (ti >= te) {
                return false;
            }
            if (c == '~' && pi + 1 < pe) {
                c = p[++pi];
            } else if (c == '?') {
                pi++;
                ti++;
                continue;
            }
            if (Character.toUpperCase(c) != Character.toUpperCase(t[ti])) {
                return false;
            }
            pi++;
            ti++;
        }
        return ti == te;
    }

    // ----- text form -----

    /** Renders a call with argc arguments taken from the parser's buffer stack; returns the new top. */
    public int apply(FormulaParser parser, int argc, int top) {
        int first = top - argc + 1;
        TextBuffer args = new TextBuffer(16);
        for (int i = first; i <= top; i++) {
            if (i > first) {
                args.appendChar(parser.listSep != 0 ? parser.listSep : ',');
            }
            args.appendBuffer(parser.buffers[i]);
        }
        TextBuffer out = parser.buffers[first];
        out.clear();
        String upper = name.toUpperCase(java.util.Locale.ROOT);
        // written to a file (a non-zero mode), a newer function goes with its "_xlfn." prefix
        String prefix = parser.mode != 0 ? SortedFunctionTable.xlfnPrefix(parser.book, upper) : null;
        out.appendString(prefix != null ? prefix + upper : upper);
        out.appendChar('(');
        out.appendBuffer(args);
        out.appendChar(')');
        return first;
    }

    /** Renders a call with the fixed number of arguments. */
    public int renderArgs(FormulaParser parser, int index, int top) {
        return apply(parser, minArgs, top);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The classic function table: number, name, least and most arguments. Entries without a class
     * of their own are evaluated by the engine (special).
     */
    static final class Table {
        static final String DATA =
            "0 COUNT 0 30;1 IF 2 3;2 ISNA 1 1;3 ISERROR 1 1;4 SUM 0 30;5 AVERAGE 1 30;6 MIN 1 30;7 MAX 1 30;"
            + "8 ROW 0 1;9 COLUMN 0 1;10 NA 0 0;11 NPV 2 30;12 STDEV 1 30;13 DOLLAR 1 2;14 FIXED 1 3;15 SIN 1 1;"
            + "16 COS 1 1;17 TAN 1 1;18 ATAN 1 1;19 PI 0 0;20 SQRT 1 1;21 EXP 1 1;22 LN 1 1;23 LOG10 1 1;"
            + "24 ABS 1 1;25 INT 1 1;26 SIGN 1 1;27 ROUND 2 2;28 LOOKUP 2 3;29 INDEX 2 4;30 REPT 2 2;31 MID 3 3;"
            + "32 LEN 1 1;33 VALUE 1 1;34 TRUE 0 0;35 FALSE 0 0;36 AND 1 30;37 OR 1 30;38 NOT 1 1;39 MOD 2 2;"
            + "40 DCOUNT 3 3;41 DSUM 3 3;42 DAVERAGE 3 3;43 DMIN 3 3;44 DMAX 3 3;45 DSTDEV 3 3;46 VAR 1 30;"
            + "47 DVAR 3 3;48 TEXT 2 2;49 LINEST 1 4;50 TREND 1 4;51 LOGEST 1 4;52 GROWTH 1 4;56 PV 3 5;"
            + "57 FV 3 5;58 NPER 3 5;59 PMT 3 5;60 RATE 3 6;61 MIRR 3 3;62 IRR 1 2;63 RAND 0 0;64 MATCH 2 3;"
            + "65 DATE 3 3;66 TIME 3 3;67 DAY 1 1;68 MONTH 1 1;69 YEAR 1 1;70 WEEKDAY 1 2;71 HOUR 1 1;"
            + "72 MINUTE 1 1;73 SECOND 1 1;74 NOW 0 0;75 AREAS 1 1;76 ROWS 1 1;77 COLUMNS 1 1;78 OFFSET 3 5;"
            + "82 SEARCH 2 3;83 TRANSPOSE 1 1;86 TYPE 1 1;97 ATAN2 2 2;98 ASIN 1 1;99 ACOS 1 1;100 CHOOSE 2 30;"
            + "101 HLOOKUP 3 4;102 VLOOKUP 3 4;105 ISREF 1 1;109 LOG 1 2;111 CHAR 1 1;112 LOWER 1 1;"
            + "113 UPPER 1 1;114 PROPER 1 1;115 LEFT 1 2;116 RIGHT 1 2;117 EXACT 2 2;118 TRIM 1 1;"
            + "119 REPLACE 4 4;120 SUBSTITUTE 3 4;121 CODE 1 1;124 FIND 2 3;125 CELL 1 2;126 ISERR 1 1;"
            + "127 ISTEXT 1 1;128 ISNUMBER 1 1;129 ISBLANK 1 1;130 T 1 1;131 N 1 1;140 DATEVALUE 1 1;"
            + "141 TIMEVALUE 1 1;142 SLN 3 3;143 SYD 4 4;144 DDB 4 5;148 INDIRECT 1 2;150 CALL 1 30;"
            + "162 CLEAN 1 1;163 MDETERM 1 1;164 MINVERSE 1 1;165 MMULT 2 2;167 IPMT 4 6;168 PPMT 4 6;"
            + "169 COUNTA 0 30;183 PRODUCT 0 30;184 FACT 1 1;189 DPRODUCT 3 3;190 ISNONTEXT 1 1;"
            + "193 STDEVP 1 30;194 VARP 1 30;195 DSTDEVP 3 3;196 DVARP 3 3;197 TRUNC 1 2;198 ISLOGICAL 1 1;"
            + "199 DCOUNTA 3 3;204 USDOLLAR 1 2;205 FINDB 2 3;206 SEARCHB 2 3;207 REPLACEB 4 4;"
            + "208 LEFTB 1 2;209 RIGHTB 1 2;210 MIDB 3 3;211 LENB 1 1;212 ROUNDUP 2 2;213 ROUNDDOWN 2 2;"
            + "214 ASC 1 1;215 DBCS 1 1;216 RANK 2 3;219 ADDRESS 2 5;220 DAYS360 2 3;221 TODAY 0 0;"
            + "222 VDB 5 7;227 MEDIAN 1 30;228 SUMPRODUCT 1 30;229 SINH 1 1;230 COSH 1 1;231 TANH 1 1;"
            + "232 ASINH 1 1;233 ACOSH 1 1;234 ATANH 1 1;235 DGET 3 3;244 INFO 1 1;247 DB 4 5;"
            + "252 FREQUENCY 2 2;261 ERROR.TYPE 1 1;269 AVEDEV 1 30;270 BETADIST 3 5;271 GAMMALN 1 1;"
            + "272 BETAINV 3 5;273 BINOMDIST 4 4;274 CHIDIST 2 2;275 CHIINV 2 2;276 COMBIN 2 2;"
            + "277 CONFIDENCE 3 3;278 CRITBINOM 3 3;279 EVEN 1 1;280 EXPONDIST 3 3;281 FDIST 3 3;"
            + "282 FINV 3 3;283 FISHER 1 1;284 FISHERINV 1 1;285 FLOOR 2 2;286 GAMMADIST 4 4;"
            + "287 GAMMAINV 3 3;288 CEILING 2 2;289 HYPGEOMDIST 4 4;290 LOGNORMDIST 3 3;291 LOGINV 3 3;"
            + "292 NEGBINOMDIST 3 3;293 NORMDIST 4 4;294 NORMSDIST 1 1;295 NORMINV 3 3;296 NORMSINV 1 1;"
            + "297 STANDARDIZE 3 3;298 ODD 1 1;299 PERMUT 2 2;300 POISSON 3 3;301 TDIST 3 3;302 WEIBULL 4 4;"
            + "303 SUMXMY2 2 2;304 SUMX2MY2 2 2;305 SUMX2PY2 2 2;306 CHITEST 2 2;307 CORREL 2 2;"
            + "308 COVAR 2 2;309 FORECAST 3 3;310 FTEST 2 2;311 INTERCEPT 2 2;312 PEARSON 2 2;313 RSQ 2 2;"
            + "314 STEYX 2 2;315 SLOPE 2 2;316 TTEST 4 4;317 PROB 3 4;318 DEVSQ 1 30;319 GEOMEAN 1 30;"
            + "320 HARMEAN 1 30;321 SUMSQ 0 30;322 KURT 1 30;323 SKEW 1 30;324 ZTEST 2 3;325 LARGE 2 2;"
            + "326 SMALL 2 2;327 QUARTILE 2 2;328 PERCENTILE 2 2;329 PERCENTRANK 2 3;330 MODE 1 30;"
            + "331 TRIMMEAN 2 2;332 TINV 2 2;336 CONCATENATE 0 30;337 POWER 2 2;342 RADIANS 1 1;"
            + "343 DEGREES 1 1;344 SUBTOTAL 2 30;345 SUMIF 2 3;346 COUNTIF 2 2;347 COUNTBLANK 1 1;"
            + "350 ISPMT 4 4;351 DATEDIF 3 3;352 DATESTRING 1 1;353 NUMBERSTRING 2 2;354 ROMAN 1 2;"
            + "358 GETPIVOTDATA 2 30;359 HYPERLINK 1 2;360 PHONETIC 1 1;361 AVERAGEA 1 30;362 MAXA 1 30;"
            + "363 MINA 1 30;364 STDEVPA 1 30;365 VARPA 1 30;366 STDEVA 1 30;367 VARA 1 30";

        static String[][] entries;
        static boolean loaded;

        static synchronized String[] entry(int code) {
            if (entries == null) {
                entries = new String[512][];
                for (String item : DATA.split(";")) {
                    String[] p = item.split(" ");
                    entries[Integer.parseInt(p[0])] = new String[] {p[1], p[2], p[3]};
                }
            }
            return code >= 0 && code < entries.length ? entries[code] : null;
        }

        /**
         * Registers the classes that evaluate functions, then a special entry for every table
         * function that still has none. Another thread waits until the registry is filled.
         */
        static synchronized void load() {
            if (loaded) {
                return;
            }
            loaded = true;
            entry(0);
            String[] classes = {"BuiltinFunction", "StatFunction", "StatisticalFunction", "StatisticFunction",
                "FunctionDef", "ExtendedFunction", "ExtendedFinancialFunction", "CountIfsFunction",
                "SumIfsFunction", "AverageIfFunction", "AverageIfsFunction", "IfErrorFunction",
                "EuroconvertFunction"};
            for (String c : classes) {
                try {
                    java.lang.reflect.Constructor<?> installer = Class.forName(
                            BaseFunction.class.getPackage().getName() + "." + c).getDeclaredConstructor();
                    installer.setAccessible(true);
                    installer.newInstance();
                } catch (ReflectiveOperationException | LinkageError e) {
                    // a class that is not part of this build adds no functions
                }
            }
            synchronized (registry) {
                for (int code = 0; code < entries.length; code++) {
                    if (entries[code] != null && registry.byCode[code] == null) {
                        BaseFunction f = new BaseFunction((short) code);
                        f.special = true;
                        f.opcode = (short) code;
                        // RAND, NOW and TODAY give another result on every calculation
                        f.volatileFlag = code == 63 || code == 74 || code == 221;
                        // ROW, COLUMN, ROWS, COLUMNS, TYPE, ISREF, T and N take their argument as a reference or array
                        if (code == 8 || code == 9 || code == 76 || code == 77 || code == 86 || code == 105 || code == 130 || code == 131) {
                            f.markRefArg(1);
                        }
                    }
                }
                // INDEX, LARGE, SMALL, QUARTILE, PERCENTILE, SUMIF, COUNTIF, AVERAGEIF and AVERAGEIFS take their first
                // argument (SUMIF and AVERAGEIF their third too, AVERAGEIFS its second, LARGE and SMALL their k, which
                // may be a range or array of k) as a range or array
                for (int code : new int[] {29, 325, 326, 327, 328, 345, 346, 483, 484}) {
                    registry.byCode[code].markRefArg(1);
                }
                registry.byCode[325].markRefArg(2);
                registry.byCode[326].markRefArg(2);
                registry.byCode[345].markRefArg(3);
                registry.byCode[483].markRefArg(3);
                registry.byCode[484].markRefArg(2);
                // COUNTIFS takes each of its criteria ranges, SUMIFS its sum range and each criteria range, and
                // AVERAGEIFS each criteria range after the first, as ranges
                registry.byCode[482].markRefArg(1);
                for (int i = 2; i < 32; i += 2) {
                    registry.byCode[481].markRefArg(i - 1);
                    registry.byCode[482].markRefArg(i);
                    registry.byCode[484].markRefArg(i);
                }
                // COUNT, SUM, AVERAGE, MIN, MAX, STDEV, AND, OR, VAR, COUNTA, PRODUCT, STDEVP, VARP and SUMSQ take
                // every argument, NPV every one after the rate, as a range or array
                for (int code : new int[] {0, 4, 5, 6, 7, 12, 36, 37, 46, 169, 183, 193, 194, 321, 11}) {
                    for (int i = code == 11 ? 2 : 1; i <= 30; i++) {
                        registry.byCode[code].markRefArg(i);
                    }
                }
                // IRR and MIRR take their values, LOOKUP, MATCH, HLOOKUP and VLOOKUP their table (LOOKUP its
                // result vector too) as a range or array
                registry.byCode[62].markRefArg(1);
                registry.byCode[61].markRefArg(1);
                for (int code : new int[] {28, 64, 101, 102}) {
                    registry.byCode[code].markRefArg(2);
                }
                registry.byCode[28].markRefArg(3);
            }
        }
    }
}
