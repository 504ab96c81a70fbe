package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.LocalizedFunctionNames;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TokenScanner;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.DefinedName;
import com.mirafen.sheet.FormulaHandle;
import com.mirafen.sheet.ParseContext;
import com.mirafen.sheet.RefException;
import com.mirafen.sheet.ResultSink;
import com.mirafen.sheet.SlotProvider;
import com.mirafen.sheet.Table;
import com.mirafen.sheet.TableNames;
import com.mirafen.sheet.Workbook;

/**
 * Compiles formula text into tokens. The text is read by recursive descent with the spreadsheet
 * precedence (lowest first): comparison (= &lt;&gt; &lt; &gt; &lt;= &gt;=), &amp;, + -, * /, ^,
 * postfix %, prefix - +, then the reference operators: the union (the list separator, at the top
 * level and inside parentheses, not between arguments), the intersection (a space) and the range
 * ':'. Operands are numbers,
 * "text" (quotes doubled inside), TRUE and FALSE, error constants (#DIV/0! ...), array constants
 * {1,2;3,4}, cell and range references (A1, $A$1, A1:B2, A:A, 1:1) with an optional sheet part
 * (Sheet1!A1, 'My sheet'!A1, Sheet1:Sheet3!A1), defined names, and calls of the functions the
 * function table knows. Tokens come out in postfix order through the engine's CodeBuilder, so
 * the formula renders back as it was written (without spaces but those of intersections). With the localized option,
 * function names are translated through LocalizedFunctionNames and the list, decimal and array
 * separators come from the number format.
 */
public class ExprCompiler {
    /** Option bit: names and separators are localized. */
    public static final int LOCAL = 0x1000;

    final SheetEngine engine;
    public ExprCompiler next;
    public ParseContext parseContext;
    public SlotProvider primarySlots;
    public SlotProvider secondarySlots;
    public boolean primaryActive;
    public boolean secondaryActive;
    public ResultSink sink;
    Workbook book;
    com.mirafen.sheet.Cell sheet;
    FormulaHandle base;
    int row;
    int col;
    final Builder out;

    // the text being compiled
    char[] text;
    int pos;
    int end;
    boolean local;
    char listSep = ',';
    char decimalSep = '.';
    char arrayColSep = ',';
    char arrayRowSep = ';';
    /** The list separator joins references (union) here: not between the arguments of a call. */
    boolean union;
    /** The names of the LETs being read (upper case), each local to its LET. */
    java.util.HashMap<String, DefinedName> letNames = new java.util.HashMap<>();

    /** The builder with the appends the compiler needs. */
    static final class Builder extends CodeBuilder {
        Builder(SheetEngine owner) {
            super(owner);
        }

        void token(FormulaToken token) {
            append(token, 1);
        }

        void operator(short code) {
            appendOperator(Operator.find(code), 0);
        }

        void array(CellGrid grid) {
            appendArray(grid, false, (short) 0x60, 0);
        }

        void call(BaseFunction function, int argc) {
            if (function.minArgs == function.maxArgs) {
                appendFunction(function.code, (short) 0x40, argc);
            } else {
                appendFunction(function.code, argc, (short) 0x42, 0);
            }
        }

        void paren() {
            incrementDepth();
        }
    }

    public ExprCompiler(SheetEngine engine) {
        this.engine = engine;
        this.out = new Builder(engine);
    }

    /** Sets the book, sheet and cell the text is compiled for (base: the formula being edited). */
    public void init(Workbook book, com.mirafen.sheet.Cell sheet, FormulaHandle base, int row, int col) {
        this.book = book;
        this.sheet = sheet;
        this.base = base;
        this.row = row;
        this.col = col;
        this.parseContext = null;
        this.sink = null;
        this.primaryActive = false;
        this.secondaryActive = false;
    }

    /**
     * Compiles the scanner's text (a leading '=' is skipped). codes, when given, receives in
     * [0] the value class of the result (1 reference, 2 value, 3 array). Text that is no formula
     * throws a RefException with INVALID_FORMULA.
     */
    public Formula compile(TokenScanner scanner, int options, short[] codes, NumberFormatSpec format) throws RefException {
        this.text = scanner.chars;
        this.pos = scanner.pos;
        this.end = scanner.pos + scanner.remaining();
        this.local = (options & LOCAL) != 0;
        this.listSep = ',';
        this.decimalSep = '.';
        this.arrayColSep = ',';
        this.arrayRowSep = ';';
        if (local && format != null) {
            if (format.listSeparator != null) {
                listSep = format.listSeparator.ch;
            }
            if (format.arraySeparator != null) {
                arrayColSep = format.arraySeparator.ch;
            }
            if (format.rowSeparator != null) {
                arrayRowSep = format.rowSeparator.ch;
            }
            if (listSep == ';') {
                decimalSep = ',';
            }
        }
        out.init(false, false);
        union = true;
        letNames.clear();
        skipSpaces();
        if (peek() == '=') {
            pos++;
        }
        comparison();
        skipSpaces();
        if (pos < end || out.lastInstr == null) {
            throw fail();
        }
        if (codes != null && codes.length > 0) {
            codes[0] = (short) out.lastInstr.valueType();
        }
        scanner.pos = end;
        return (Formula) out.build();
    }

    RefException fail() {
        return new RefException(RefException.INVALID_FORMULA);
    }

    // ----- characters -----

    char peek() {
        return pos < end ? text[pos] : 0;
    }

    char peekAt(int offset) {
        return pos + offset < end ? text[pos + offset] : 0;
    }

    void skipSpaces() {
        while (pos < end && (text[pos] == ' ' || text[pos] == '\t' || text[pos] == '\n' || text[pos] == '\r')) {
            pos++;
        }
    }

    boolean take(char c) {
        skipSpaces();
        if (peek() == c) {
            pos++;
            return true;
        }
        return false;
    }

    // ----- expressions, lowest precedence first -----

    /** Parses one level of the grammar (the operands of a binary operator level). */
    interface Level {
        void parse() throws RefException;
    }

    /**
     * Operands of the next level joined, left to right, by the binary operators that Operator's
     * table gives this precedence; the longest operator text that matches is taken.
     */
    void binary(Level operand, int precedence) throws RefException {
        operand.parse();
        Operator op;
        while ((op = takeOperator(precedence)) != null) {
            operand.parse();
            out.operator(op.code);
        }
    }

    Operator takeOperator(int precedence) {
        skipSpaces();
        Operator found = null;
        for (Operator op = Operator.head; op != null; op = op.next) {
            if (op.precedence == precedence && matchesAt(new String(op.text))
                    && (found == null || op.text.length > found.text.length)) {
                found = op;
            }
        }
        if (found != null) {
            pos += found.text.length;
        }
        return found;
    }

    void comparison() throws RefException {
        binary(this::concatenation, 9); // = <> < > <= >=
    }

    void concatenation() throws RefException {
        binary(this::additive, 8); // &
    }

    void additive() throws RefException {
        binary(this::multiplicative, 7); // + -
    }

    void multiplicative() throws RefException {
        binary(this::power, 6); // * /
    }

    void power() throws RefException {
        binary(this::percent, 5); // ^
    }

    void percent() throws RefException {
        unary();
        while (take('%')) {
            out.operator((short) 20);
        }
    }

    void unary() throws RefException {
        if (take('-')) {
            unary();
            out.operator((short) 19);
        } else if (take('+')) {
            unary();
            out.operator((short) 18);
        } else {
            union();
        }
    }

    /** References joined by the list separator (union, code 16) where no argument list owns it. */
    void union() throws RefException {
        intersection();
        while (union && take(listSep)) {
            intersection();
            out.operator((short) 16);
        }
    }

    /** References joined by spaces (intersection, code 15): a space after one and another following. */
    void intersection() throws RefException {
        range();
        while (text[pos - 1] == ' ' && (Character.isLetterOrDigit(peek()) || peek() == '$' || peek() == '\'' || peek() == '(')) {
            range();
            out.operator((short) 15);
        }
    }

    /** An operand, and further operands joined to it with ':'. */
    void range() throws RefException {
        binary(this::primary, 0);
    }

    // ----- operands -----

    void primary() throws RefException {
        skipSpaces();
        char c = peek();
        if (c == 0) {
            throw fail();
        }
        if (c == '(') {
            pos++;
            boolean outer = union;
            union = true;
            comparison();
            union = outer;
            if (!take(')')) {
                throw fail();
            }
            out.paren();
        } else if (c == '"') {
            string();
        } else if (c == '#') {
            error();
        } else if (c == '{') {
            array();
        } else if (Character.isDigit(c) || c == decimalSep || c == '$' && pos + 1 < end && Character.isDigit(text[pos + 1])) {
            if (!rowRange(null)) {
                number();
            }
        } else if (c == '\'' ) {
            sheetReference(quoted('\''));
        } else if (c == '$' || Character.isLetter(c) || c == '_' || c == '\\' || c == '[') {
            identifier();
        } else {
            throw fail();
        }
    }

    void string() throws RefException {
        CellValue v = new CellValue();
        v.setString(quoted('"'));
        out.appendValue(v, 0);
    }

    /** Text between quote characters (the one at pos opens it); a doubled quote stands for one. */
    String quoted(char quote) throws RefException {
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= end) {
                throw fail();
            }
            char c = text[pos++];
            if (c == quote) {
                if (peek() == quote) {
                    sb.append(quote);
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
    }

    void error() throws RefException {
        CellValue v = new CellValue();
        v.setError(errorCode());
        out.appendValue(v, 0);
    }

    /** The code of the error constant (#DIV/0! ...) at pos. */
    short errorCode() throws RefException {
        for (int code = 1; code < ErrorToken.NAMES.length; code++) {
            String name = ErrorToken.NAMES[code];
            if (matchesAt(name)) {
                pos += name.length();
                return (short) code;
            }
        }
        throw fail();
    }

    boolean matchesAt(String s) {
        if (pos + s.length() > end) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.toUpperCase(text[pos + i]) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** A number: digits with an optional decimal part and exponent. */
    double readNumber() throws RefException {
        int start = pos;
        StringBuilder sb = new StringBuilder();
        while (pos < end && Character.isDigit(text[pos])) {
            sb.append(text[pos++]);
        }
        if (pos < end && text[pos] == decimalSep) {
            sb.append('.');
            pos++;
            while (pos < end && Character.isDigit(text[pos])) {
                sb.append(text[pos++]);
            }
        }
        if (pos < end && (text[pos] == 'e' || text[pos] == 'E')) {
            int mark = pos;
            StringBuilder exp = new StringBuilder("E");
            pos++;
            if (pos < end && (text[pos] == '+' || text[pos] == '-')) {
                exp.append(text[pos++]);
            }
            if (pos < end && Character.isDigit(text[pos])) {
                while (pos < end && Character.isDigit(text[pos])) {
                    exp.append(text[pos++]);
                }
                sb.append(exp);
            } else {
                pos = mark;
            }
        }
        if (pos == start || sb.length() == 0 || sb.toString().equals(".")) {
            throw fail();
        }
        try {
            return Double.parseDouble(sb.toString());
        } catch (NumberFormatException e) {
            throw fail();
        }
    }

    void number() throws RefException {
        double d = readNumber();
        CellValue v = new CellValue();
        v.setNumber(d);
        out.appendValue(v, 0);
    }

    /** {1,2;3,4}: constants only, every row as long as the first. */
    void array() throws RefException {
        pos++;
        java.util.ArrayList<java.util.ArrayList<CellValue>> rows = new java.util.ArrayList<>();
        java.util.ArrayList<CellValue> current = new java.util.ArrayList<>();
        rows.add(current);
        while (true) {
            current.add(constant());
            skipSpaces();
            char c = peek();
            pos++;
            if (c == '}') {
                break;
            } else if (c == arrayColSep) {
                continue;
            } else if (c == arrayRowSep) {
                current = new java.util.ArrayList<>();
                rows.add(current);
            } else {
                throw fail();
            }
        }
        int width = rows.get(0).size();
        CellGrid grid = new CellGrid();
        grid.resize(rows.size(), width);
        for (int r = 0; r < rows.size(); r++) {
            if (rows.get(r).size() != width) {
                throw fail();
            }
            for (int c = 0; c < width; c++) {
                grid.getCell(r, c).assign(rows.get(r).get(c));
            }
        }
        out.array(grid);
    }

    CellValue constant() throws RefException {
        skipSpaces();
        CellValue v = new CellValue();
        char c = peek();
        boolean negative = false;
        if (c == '-' || c == '+') {
            negative = c == '-';
            pos++;
            c = peek();
        }
        if (c == '"') {
            v.setString(quoted('"'));
        } else if (c == '#') {
            v.setError(errorCode());
        } else if (matchesAt("TRUE")) {
            pos += 4;
            v.setBool(true);
        } else if (matchesAt("FALSE")) {
            pos += 5;
            v.setBool(false);
        } else {
            double d = readNumber();
            v.setNumber(negative ? -d : d);
        }
        return v;
    }

    // ----- names, functions and references -----

    static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '\\' || c == '?' || c == '$';
    }

    void identifier() throws RefException {
        int start = pos;
        if (peek() == '[') {
            // an external book: [Book]Sheet!A1
            int close = indexOf(']');
            if (close < 0) {
                throw fail();
            }
            pos = close + 1;
        }
        while (pos < end && isNameChar(text[pos])) {
            pos++;
        }
        String word = new String(text, start, pos - start);
        if (peek() == '[' && tableReference(word)) {
            return;
        }
        // Sheet1!A1 or Sheet1:Sheet2!A1
        if (peek() == '!' || (peek() == ':' && sheetSpanFollows())) {
            sheetReference(word);
            return;
        }
        skipSpaces();
        if (peek() == '(' && word.indexOf('$') < 0) {
            pos++;
            function(word);
            return;
        }
        if (reference(null, word)) {
            return;
        }
        if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE")) {
            CellValue v = new CellValue();
            v.setBool(word.equalsIgnoreCase("TRUE"));
            out.appendValue(v, 0);
            return;
        }
        name(word);
    }

    int indexOf(char c) {
        for (int i = pos; i < end; i++) {
            if (text[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /** After "Sheet1", a ':' starts a sheet span when a "Sheet2!" follows. */
    boolean sheetSpanFollows() {
        int i = pos + 1;
        if (i < end && text[i] == '\'') {
            return true;
        }
        while (i < end && isNameChar(text[i])) {
            i++;
        }
        return i < end && text[i] == '!';
    }

    /** A column letter part and row number part: {row, col, rowAbsolute, colAbsolute}. */
    static int[] parseCell(String word) {
        int i = 0;
        int n = word.length();
        boolean colAbs = false;
        boolean rowAbs = false;
        if (i < n && word.charAt(i) == '$') {
            colAbs = true;
            i++;
        }
        int col = 0;
        int letters = 0;
        while (i < n && Character.isLetter(word.charAt(i)) && word.charAt(i) < 128) {
            col = col * 26 + (Character.toUpperCase(word.charAt(i)) - 'A' + 1);
            i++;
            letters++;
        }
        if (letters == 0 || letters > 3) {
            return null;
        }
        if (i < n && word.charAt(i) == '$') {
            rowAbs = true;
            i++;
        }
        int digits = 0;
        long row = 0;
        while (i < n && Character.isDigit(word.charAt(i))) {
            row = row * 10 + (word.charAt(i) - '0');
            i++;
            digits++;
        }
        if (i != n || digits == 0 || digits > 7 || row < 1 || row > 1048576 || col > 16384) {
            return null;
        }
        return new int[] {(int) row - 1, col - 1, rowAbs ? 1 : 0, colAbs ? 1 : 0};
    }

    /** A column alone (for A:C): {col, absolute}. */
    static int[] parseColumn(String word) {
        int i = 0;
        boolean abs = false;
        if (word.startsWith("$")) {
            abs = true;
            i++;
        }
        int col = 0;
        int letters = 0;
        for (; i < word.length(); i++) {
            char c = word.charAt(i);
            if (!Character.isLetter(c) || c >= 128) {
                return null;
            }
            col = col * 26 + (Character.toUpperCase(c) - 'A' + 1);
            letters++;
        }
        return letters == 0 || letters > 3 || col > 16384 ? null : new int[] {col - 1, abs ? 1 : 0};
    }

    /** A reference word at the current position (after a sheet part or a ':'). */
    String referenceWord() {
        skipSpaces();
        int start = pos;
        while (pos < end && isNameChar(text[pos])) {
            pos++;
        }
        return new String(text, start, pos - start);
    }

    /** A cell, range or column range starting with word; false when word is none of them. */
    boolean reference(SheetRef sheetRef, String word) throws RefException {
        int[] cell = parseCell(word);
        if (cell != null) {
            cellOrArea(sheetRef, cell);
            return true;
        }
        int[] column = parseColumn(word);
        if (column != null && peek() == ':') {
            columnRange(sheetRef, column);
            return true;
        }
        return false;
    }

    /** A cell, or a range when ':' and a second cell follow; sheetRef null for the own sheet. */
    void cellOrArea(SheetRef sheetRef, int[] first) throws RefException {
        int mark = pos;
        if (take(':')) {
            int[] second = parseCell(referenceWord());
            if (second != null) {
                area(sheetRef, first[0], first[1], second[0], second[1], first[2] == 1, first[3] == 1,
                    second[2] == 1, second[3] == 1);
                return;
            }
            pos = mark;
        }
        boolean rowAbs = first[2] == 1;
        boolean colAbs = first[3] == 1;
        int r = rowAbs ? first[0] : first[0] - row;
        int c = colAbs ? first[1] : first[1] - col;
        note(sheetRef, first[0], first[1], first[0], first[1]);
        if (sheetRef == null) {
            out.token(new IntRefOp(r, c, rowAbs, colAbs, (short) 0x24, 0));
        } else {
            out.token(new SheetRangeOp(sheetRef, r, c, rowAbs, colAbs, (short) 0x3A, 0));
        }
    }

    /** A:C — whole columns. */
    void columnRange(SheetRef sheetRef, int[] first) throws RefException {
        if (!take(':')) {
            throw fail();
        }
        int[] second = parseColumn(referenceWord());
        if (second == null) {
            throw fail();
        }
        area(sheetRef, 0, first[0], 1048575, second[0], true, first[1] == 1, true, second[1] == 1);
    }

    /** 1:3 — whole rows. */
    boolean rowRange(SheetRef sheetRef) throws RefException {
        int mark = pos;
        boolean abs1 = peek() == '$';
        if (abs1) {
            pos++;
        }
        int r1 = 0;
        int digits = 0;
        while (pos < end && Character.isDigit(text[pos])) {
            r1 = r1 * 10 + (text[pos++] - '0');
            digits++;
        }
        if (digits == 0 || peek() != ':') {
            pos = mark;
            return false;
        }
        pos++;
        boolean abs2 = false;
        if (peek() == '$') {
            abs2 = true;
            pos++;
        }
        int r2 = 0;
        int digits2 = 0;
        while (pos < end && Character.isDigit(text[pos])) {
            r2 = r2 * 10 + (text[pos++] - '0');
            digits2++;
        }
        if (digits2 == 0 || r1 < 1 || r2 < 1 || (pos < end && Character.isLetter(text[pos]))) {
            pos = mark;
            return false;
        }
        area(sheetRef, r1 - 1, 0, r2 - 1, 16383, abs1, true, abs2, true);
        return true;
    }

    void area(SheetRef sheetRef, int r1, int c1, int r2, int c2, boolean r1Abs, boolean c1Abs, boolean r2Abs,
            boolean c2Abs) {
        note(sheetRef, Math.min(r1, r2), Math.min(c1, c2), Math.max(r1, r2), Math.max(c1, c2));
        int sr1 = r1Abs ? r1 : r1 - row;
        int sc1 = c1Abs ? c1 : c1 - col;
        int sr2 = r2Abs ? r2 : r2 - row;
        int sc2 = c2Abs ? c2 : c2 - col;
        if (sheetRef == null) {
            out.token(new AreaRef(sr1, sc1, sr2, sc2, !r1Abs, !c1Abs, !r2Abs, !c2Abs, (short) 0x25, 0));
        } else {
            out.token(new SheetAreaRef(sheetRef, sr1, sc1, sr2, sc2, !r1Abs, !c1Abs, !r2Abs, !c2Abs, (short) 0x3B, 0));
        }
    }

    void note(SheetRef ref, int r1, int c1, int r2, int c2) {
        if (parseContext != null) {
            com.mirafen.sheet.Cell target = sheet;
            if (ref != null && ref.node != null && ref.node.book != null && ref.firstSheet >= 0) {
                target = ref.node.book.getSheet(ref.firstSheet);
            }
            parseContext.onReference(target, r1, c1, r2, c2);
        }
    }

    /** The sheet part was read (first sheet name); an optional :LastSheet, then '!' and cells. */
    void sheetReference(String first) throws RefException {
        String last = first;
        if (peek() == ':') {
            pos++;
            last = peek() == '\'' ? quoted('\'') : referenceWord();
        }
        if (!take('!')) {
            throw fail();
        }
        if (book == null) {
            throw fail();
        }
        int i1 = sheetIndex(first);
        int i2 = sheetIndex(last);
        if (i1 < 0 || i2 < 0) {
            throw fail();
        }
        SheetRef ref = engine.refFor(book, Math.min(i1, i2), Math.max(i1, i2), book);
        if (!rowRange(ref) && !reference(ref, referenceWord())) {
            throw fail();
        }
    }

    int sheetIndex(String name) {
        for (int i = 0; i < book.getSheetCount(); i++) {
            if (book.getSheet(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Table[...] at '[': a structured reference to a table of the book (Sales[Qty], Sales[],
     * Sales[#Totals], Sales[[#Headers],[Qty]:[Price]], Sales[@Qty]); false when no table has
     * that name. The area is the table's range as it is now: its first row holds the headers
     * and its last getEndRow() rows the totals.
     */
    boolean tableReference(String word) throws RefException {
        if (book == null) {
            return false;
        }
        TableNames names = new TableNames(book);
        int index = 0;
        Table table;
        while ((table = names.lookupTable(index)) != null && !word.equalsIgnoreCase(table.getName())) {
            index++;
        }
        if (table == null) {
            names.close();
            return false;
        }
        pos++;
        int section = 0;
        int[] columns = {-1, -1};
        skipSpaces();
        if (peek() == '@') {
            pos++;
            section = 16;
        }
        skipSpaces();
        try {
        if (peek() == '[') {
            do {
                skipSpaces();
                if (peek() != '[') {
                    throw fail();
                }
                pos++;
                section |= tableItem(names, table, bracketText(), columns);
            } while (take(','));
            if (!take(']')) {
                throw fail();
            }
        } else {
            section |= tableItem(names, table, bracketText(), columns);
        }
        } finally {
            names.close();
        }
        CellRange range = table.getRange();
        int top = range.getLeft();
        int bottom = range.getRight();
        int totals = bottom - table.getEndRow();
        int r1 = top + 1;
        int r2 = totals;
        if (section == 1) {
            r1 = top;
            r2 = bottom;
        } else if (section == 2) {
            r1 = top;
            r2 = top;
        } else if (section == 6) {
            r1 = top;
        } else if (section == 8) {
            r1 = totals + 1;
            r2 = bottom;
        } else if (section == 12) {
            r2 = bottom;
        } else if (section == 16) {
            r1 = row;
            r2 = row;
        } else if (section != 0 && section != 4) {
            throw fail();
        }
        if (r1 > r2) {
            throw fail();
        }
        int part = columns[0] < 0 ? 0 : columns[1] != columns[0] ? 2 : 1;
        int c1 = part == 0 ? range.getTop() : range.getTop() + Math.min(columns[0], columns[1]);
        int c2 = part == 0 ? range.getBottom() : range.getTop() + Math.max(columns[0], columns[1]);
        int sheetIndex = table.getSheet().getIndex();
        SheetRef ref = engine.refFor(book, sheetIndex, sheetIndex, book);
        note(ref, r1, c1, r2, c2);
        boolean thisRow = section == 16;
        out.appendTableRef(ref, index, part, section, columns[0] < 0 ? 0 : columns[0], columns[1] < 0 ? 0 : columns[1],
            thisRow ? 0 : r1, c1, thisRow ? 0 : r2, c2, thisRow, false, thisRow, false, (short) 0x3B, 0);
        return true;
    }

    /** Text up to the closing ']' (taken); a ' takes the next character as it is. */
    String bracketText() throws RefException {
        StringBuilder sb = new StringBuilder();
        while (pos < end && text[pos] != ']') {
            if (text[pos] == '\'' && pos + 1 < end) {
                pos++;
            }
            sb.append(text[pos++]);
        }
        if (pos >= end) {
            throw fail();
        }
        pos++;
        return sb.toString();
    }

    /**
     * One item of a structured reference: a #section (its bit) or a column, or a column range when
     * ":[Column]" follows, put in columns; 0 for a column.
     */
    int tableItem(TableNames names, Table table, String item, int[] columns) throws RefException {
        String key = item.trim();
        if (key.startsWith("#")) {
            String[] sections = {"#ALL", "#HEADERS", "#DATA", "#TOTALS", "#THIS ROW"};
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].equalsIgnoreCase(key)) {
                    return 1 << i;
                }
            }
            throw fail();
        }
        if (item.isEmpty()) {
            return 0;
        }
        int first = tableColumn(names, table, item);
        int last = first;
        if (peek() == ':' && peekAt(1) == '[') {
            pos += 2;
            last = tableColumn(names, table, bracketText());
        }
        if (columns[0] >= 0) {
            throw fail();
        }
        columns[0] = first;
        columns[1] = last;
        return 0;
    }

    int tableColumn(TableNames names, Table table, String name) throws RefException {
        for (int i = 0; i < table.getColumns().size(); i++) {
            if (name.equalsIgnoreCase(names.columnName(table, i))) {
                return i;
            }
        }
        throw fail();
    }

    /** NAME( args ) — the arguments are separated by the list separator; empty ones are missing. */
    void function(String word) throws RefException {
        String name = local ? LocalizedFunctionNames.translate(word) : word;
        BaseFunction f = BaseFunction.findInTable(engine.host == null ? null : SortedFunctionTable.getOrCreate(engine.host), name, engine.host);
        if (f == null || f.special && f.name.isEmpty()) {
            throw fail();
        }
        int argc = 0;
        boolean outer = union;
        union = false;
        java.util.HashMap<String, DefinedName> outerNames = letNames;
        boolean let = f.name.equals("LET");
        if (let) {
            letNames = new java.util.HashMap<>(letNames);
        }
        skipSpaces();
        if (peek() == ')') {
            pos++;
        } else {
            while (true) {
                skipSpaces();
                int mark = pos;
                String letWord = let && argc % 2 == 0 ? referenceWord() : "";
                skipSpaces();
                boolean letName = !letWord.isEmpty() && (Character.isLetter(letWord.charAt(0)) || letWord.charAt(0) == '_') && peek() == listSep;
                if (!letName) {
                    pos = mark;
                }
                if (letName) {
                    // a name of the LET: it takes the value of the next argument, and later arguments read it
                    DefinedName local = new DefinedName(book, letWord, sheet, 0);
                    letNames.put(letWord.toUpperCase(), local);
                    NamedFunctionOp op = new NamedFunctionOp(local, (short) 0x39, 0);
                    op.cacheResult = true;
                    out.token(op);
                } else if (peek() == listSep || peek() == ')') {
                    CellValue missing = new CellValue();
                    out.appendValue(missing, 0);
                } else {
                    comparison();
                }
                // IF and CHOOSE keep their arguments apart with the block markers that
                // CodeBuilder.appendFunction patches: a test after IF's condition, a branch after
                // CHOOSE's index, and a block after every value
                if (f.code == 1 || f.code == 100) {
                    if (argc > 0) {
                        out.emitBlock();
                    } else if (f.code == 1) {
                        out.emitLoop();
                    } else {
                        out.emitBranch();
                    }
                }
                argc++;
                skipSpaces();
                char c = peek();
                pos++;
                if (c == ')') {
                    break;
                }
                if (c != listSep) {
                    throw fail();
                }
            }
        }
        union = outer;
        letNames = outerNames;
        if (argc < f.minArgs || argc > f.maxArgs) {
            throw fail();
        }
        out.call(f, argc);
    }

    /** A defined name; a name the book does not know is added undefined (it evaluates to #NAME?). */
    void name(String word) throws RefException {
        if (book == null) {
            throw fail();
        }
        DefinedName name = letNames.get(word.toUpperCase());
        if (name != null) {
            out.token(new NamedFunctionOp(name, (short) 0x39, 0));
            return;
        }
        name = book.lookupName(word, sheet);
        if (name == null) {
            if (parseContext != null && !parseContext.allowsUndefinedNames()) {
                throw fail();
            }
            try {
                name = book.addName(null, null, 0, 0, word, null, 0, false);
            } catch (CellException e) {
                throw fail();
            }
        }
        out.token(new NameToken(name, (short) 0x23, 0));
    }
}
