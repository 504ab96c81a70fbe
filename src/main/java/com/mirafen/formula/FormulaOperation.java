/*
 * Evaluates built-in spreadsheet-style functions against an evaluation context's argument stack,
 * choosing the computation by an opcode copied from the function descriptor. evaluate first stores
 * the following token in the context and, for one-argument functions without a reference argument,
 * may let the context apply the function to each element of a range or array. It then refreshes
 * the environment, records its offset and switches on the opcode. Most cases either take the
 * arguments off last to first and write the result into the cell taken last, or overwrite the top
 * cell in place; failures become error codes on that cell or go through failArgs. solveGrowthRate
 * handles one opcode by loading cash flow sums into the environment's shared solver before reading
 * the answer back from it.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellValue;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.sheet.CopyContext;

public class FormulaOperation extends FunctionCall {
    /**
     * Selects the switch case in evaluate. The constructor sets it from function.code and copy
     * builds through the constructor again, so a value assigned here later is not carried into
     * copies.
     */
    public short opcode;

    @Override // com.mirafen.formula.FormulaToken
    public FormulaToken copy(CopyContext ctx) {
        FormulaOperation copy = new FormulaOperation(this.function, getExtra(), getMaxParams());
        copy.hidden = this.hidden;
        return copy;
    }

    @Override // com.mirafen.formula.FormulaToken
    public void evaluate(EvalContext h) throws InterruptedException {
        // Stored before any work, so every return path below leaves the context pointing at the
        // following token, including the early return after element-wise evaluation.
        h.currentToken = next;
        // A function of one value takes the elements of a range or array one by one.
        if (function.minArgs == 1 && function.maxArgs == 1 && !function.isRefArg(1) && h.applyToElements(this, 1)) {
            return;
        }
        h.updateEnvironment();
        // Set after updateEnvironment and before the switch, so every helper the cases call sees
        // this token's offset.
        h.currentPos = this.offset;
        switch (this.opcode) {
            case 2:
                // The popped cell is resolved and then replaced by the boolean, so the argument's
                // value becomes the function's result.
                Cell naArg = h.popArg();
                naArg.resolve(h);
                naArg.setBool(naArg.isNotAvailable());
                return;
            case 3:
                // Works on the context's cursor cell in place rather than popping, and the cell
                // ends up holding only the boolean.
                Cell acc = h.cursor;
                acc.resolve(h);
                acc.setBool(acc.isError());
                return;
            case 10:
                // Takes no argument: result() supplies the cell that receives error code 7.
                h.result().setError((short) 7);
                return;
            case 15:
                // peekCell returning null means there is no usable number on top, and the case
                // leaves everything as it is. The same null rule holds for every peekCell,
                // peekSecond and peekRange case below.
                Cell sinArg = h.peekCell();
                if (sinArg != null) {
                    sinArg.number = Math.sin(sinArg.number);
                    return;
                }
                return;
            case 16:
                Cell cosArg = h.peekCell();
                if (cosArg != null) {
                    cosArg.number = Math.cos(cosArg.number);
                    return;
                }
                return;
            case 17:
                Cell tanArg = h.peekCell();
                if (tanArg != null) {
                    tanArg.number = Math.tan(tanArg.number);
                    return;
                }
                return;
            case 18:
                Cell atanArg = h.peekCell();
                if (atanArg != null) {
                    atanArg.number = Math.atan(atanArg.number);
                    return;
                }
                return;
            case 19:
                // A constant written into a fresh result cell, with no argument consumed.
                h.result().setNumber(3.141592653589793d);
                return;
            case 20:
                h.sqrtTop();
                return;
            case 21:
                h.expTop();
                return;
            case 22:
                h.logTop();
                return;
            case 23:
                Cell logCell = h.peekCell();
                if (logCell == null) {
                    return;
                }
                // Only strictly positive values get a logarithm; zero, negatives and NaN (which
                // fails the comparison) all become code 6.
                if (logCell.number > 0.0d) {
                    logCell.number = DoubleCodec.log10(logCell.number);
                    return;
                } else {
                    logCell.setError((short) 6);
                    return;
                }
            case 24:
                Cell absArg = h.peekCell();
                // Only negative values are flipped, so zero and positive numbers pass through
                // unchanged.
                if (absArg != null && absArg.isNegative()) {
                    absArg.negate();
                    return;
                }
                return;
            case 25:
                Cell intArg = h.peekCell();
                if (intArg != null) {
                    intArg.number = DoubleCodec.floor(intArg.number);
                    return;
                }
                return;
            case 26:
                h.signTop();
                return;
            case 27:
                // The last argument, the digit count, comes off first; the value comes off next
                // and receives the result. Both must convert, the value to a number and the count
                // to an integer, or both argument slots fail together.
                Cell numCell = h.popArg();
                Cell roundArg = h.popRef();
                if (!roundArg.tryNumber(h) || !numCell.tryInt(h)) {
                    h.failArgs(2);
                    return;
                } else {
                    roundArg.number = DoubleCodec.roundDigits(roundArg.number, (int) numCell.number);
                    return;
                }
            case 30:
                Cell timesArg = h.popArg();
                Cell repeatArg = h.popRef();
                if (repeatArg.tryEval(h) && timesArg.tryIndex(h)) {
                    int num = (int) timesArg.number;
                    TextBuffer td = repeatArg.text;
                    // A count of zero empties the text and skips the length check.
                    if (num == 0) {
                        td.clear();
                        return;
                    }
                    int i = td.size;
                    int total = num * i;
                    // The product is checked against 32767 before the buffer grows, so an
                    // oversized result becomes code 3 without any allocation.
                    if (total > 32767) {
                        repeatArg.setError((short) 3);
                        return;
                    }
                    if (i == 1) {
                        // A single character is handled with one bulk insert of total - 1 copies
                        // after the existing character.
                        td.insertRepeated(td.buffer[0], 1, total - 1);
                        return;
                    }
                    // Capacity for the whole result is reserved once. The loop then appends the
                    // buffer's own prefix, doubling each time and clamping the last chunk. For 3
                    // characters repeated 5 times (total 15) the size goes 3, 6, 12, then a
                    // clamped append of 3 gives 15, and the next pass finds m = 0 and stops. An
                    // empty text gives total 0 and returns on the first pass.
                    td.grow(total - i);
                    // doubles the text by appending its own content until the total length is reached
                    while (true) {
                        int m = total - i;
                        if (m < i) {
                            i = m;
                        }
                        if (i == 0) {
                            return;
                        }
                        td.appendOwnRange(0, i);
                        i = td.size;
                    }
                } else {
                    h.failArgs(2);
                    return;
                }
            case 31:
                Cell lengthArg = h.popArg();
                Cell startArg = h.popRef();
                Cell midArg = h.popRef();
                if (!midArg.tryEval(h) || !startArg.tryIndex(h) || !lengthArg.tryIndex(h)) {
                    h.failArgs(3);
                    return;
                }
                // The start position is 1-based, so a start of 0 gives index -1 and code 3; any
                // larger start becomes a 0-based index for keepRange along with the length.
                int rowIdx = ((int) startArg.number) - 1;
                int colCount = (int) lengthArg.number;
                if (rowIdx < 0) {
                    midArg.setError((short) 3);
                    return;
                } else {
                    midArg.text.keepRange(rowIdx, colCount);
                    return;
                }
            case 32:
                Cell lenArg = h.peekRange();
                if (lenArg != null) {
                    lenArg.setInt(lenArg.text.getSize());
                    return;
                }
                return;
            case 33:
                Cell text = h.popArg();
                // Booleans are refused outright, even though other non-text values go through
                // tryNumber.
                if (text.isBool()) {
                    text.setError((short) 3);
                    return;
                }
                // The locale-aware parse runs only for text in compatMode. Any other input uses
                // the plain tryNumber conversion.
                if (!text.isText() || !h.settings.compatMode) {
                    text.tryNumber(h);
                    return;
                }
                h.buf.setFrom(text.text);
                // The text is copied into the shared h.buf and parsed with the host's locale;
                // either a failed parse or an invalid value gives code 3.
                if (!h.buf.parseNumber(h.engine.host.getLocale()) || !h.buf.isValid()) {
                    text.setError((short) 3);
                    return;
                } else {
                    text.setNumber(h.buf.value);
                    return;
                }
            case 34:
                h.result().setBool(true);
                return;
            case 35:
                h.result().setBool(false);
                return;
            case 38:
                Cell lastArg = h.popArg();
                // When isTruthy reports failure the cell is left as isTruthy left it; otherwise it
                // becomes the negation of its non-zero test.
                if (lastArg.isTruthy(h, false)) {
                    lastArg.setBool(!lastArg.isNonZero());
                    return;
                }
                return;
            case 39:
                Cell modArg = h.peekSecond();
                if (modArg == null) {
                    return;
                }
                // peekSecond yields the dividend cell, with the divisor reached through other; the
                // result overwrites the dividend.
                Cell divisor = modArg.other;
                if (divisor.isZero()) {
                    modArg.setError((short) 2);
                    return;
                } else if (h.settings.compatMode) {
                    modArg.number %= divisor.number;
                    return;
                } else {
                    // Outside compatMode the remainder is dividend minus divisor times the floor
                    // of their quotient. With -7 and 3, floor(-7 / 3) is -3, so the result is -7 +
                    // 9 = 2, which takes the divisor's sign.
                    modArg.number -= divisor.number * DoubleCodec.floor(modArg.number / divisor.number);
                    return;
                }
            case 48:
                Cell formatArg = h.popArg();
                Cell valueArg = h.popRef();
                // Text that converts to a number is used as that number. Otherwise the cell's type
                // is set to 2 and it is resolved again; any non-text value is simply resolved.
                if (valueArg.isText()) {
                    if (!valueArg.tryNumber(h)) {
                        Cell valueCopy = valueArg;
                        valueArg.setType((short) 2);
                        valueArg.resolve(h);
                    }
                } else {
                    valueArg.resolve(h);
                }
                if (valueArg.isError() || !formatArg.tryEval(h)) {
                    h.failArgs(2);
                    return;
                }
                // The format text is resolved against the current sheet and its maximum row first.
                // Then the value is formatted into h.tmpBuf, and a result longer than 32767
                // characters is treated like a failed format (code 3).
                if (!h.cellResolver.resolve(h.env.sheet, formatArg.text, null, h.env.sheet.maxRow()) || !h.cellResolver.resolve(h.env.sheet, valueArg, h.tmpBuf) || h.tmpBuf.length() > 32767) {
                    valueArg.setError((short) 3);
                    return;
                } else {
                    valueArg.setText(h.tmpBuf);
                    return;
                }
            case 61:
                solveGrowthRate(h);
                return;
            case 63:
                h.pushRandom();
                return;
            case 65:
                Cell dayArg = h.popArg();
                Cell monthArg = h.popRef();
                Cell yearArg = h.popRef();
                // Arguments come off as day, month, year; all three must be integers or all three
                // slots fail.
                if (!yearArg.tryInteger(h) || !monthArg.tryInteger(h) || !dayArg.tryInteger(h)) {
                    h.failArgs(3);
                    return;
                }
                // Years from 0 to 1899 are offset by 1900, so 99 becomes 1999, while 1900 and
                // later and negative years are passed as given.
                if (yearArg.number >= 0.0d && yearArg.number < 1900.0d) {
                    yearArg.number += 1900.0d;
                }
                // setDate takes month, day, year in that order; recomputeSerial then decides
                // whether the combination yields a serial, and code 6 is set when it does not.
                h.dates.setDate((int) monthArg.number, (int) dayArg.number, (int) yearArg.number);
                if (h.dates.recomputeSerial()) {
                    yearArg.setNumber(h.dates.serial);
                    return;
                } else {
                    yearArg.setError((short) 6);
                    return;
                }
            case 66:
                Cell secondArg = h.popArg();
                Cell minuteArg = h.popRef();
                Cell hourArg = h.popRef();
                // Without three usable cells this case returns with no further change, unlike the
                // depreciation case that also calls failArgs.
                if (!h.hasCells(3)) {
                    return;
                }
                // The negated form also sends NaN in any argument to code 6.
                if (!(hourArg.number >= 0.0d && minuteArg.number >= 0.0d && secondArg.number >= 0.0d)) {
                    hourArg.setError((short) 6);
                    return;
                }
                // The time is turned into seconds and divided by seconds per day. For 12, 30, 0
                // this is 45000 / 86400, about 0.5208.
                hourArg.number = ((((hourArg.number * 60.0d) + minuteArg.number) * 60.0d) + secondArg.number) / 86400.0d;
                if (!JapaneseDate.isSerialInRange(hourArg.number)) {
                    hourArg.setError((short) 6);
                    return;
                } else {
                    // Results of a full day or more keep only the fraction. For 25, 0, 0 the value
                    // 90000 / 86400, about 1.0417, becomes about 0.0417.
                    if (hourArg.number >= 1.0d) {
                        hourArg.number -= DoubleCodec.floor(hourArg.number);
                        return;
                    }
                    return;
                }
            case 67:
                Cell daySerial = h.peekCell();
                if (daySerial == null) {
                    return;
                }
                // The serial is decoded with a second argument of 0; the day, month and year cases
                // that follow differ only in which decoded field they read.
                if (h.dates.decodeSerial(daySerial.number, 0)) {
                    daySerial.setInt(h.dates.day);
                    return;
                } else {
                    daySerial.setError((short) 6);
                    return;
                }
            case 68:
                Cell monthSerial = h.peekCell();
                if (monthSerial == null) {
                    return;
                }
                if (h.dates.decodeSerial(monthSerial.number, 0)) {
                    monthSerial.setInt(h.dates.month);
                    return;
                } else {
                    monthSerial.setError((short) 6);
                    return;
                }
            case 69:
                Cell yearSerial = h.peekCell();
                if (yearSerial == null) {
                    return;
                }
                if (h.dates.decodeSerial(yearSerial.number, 0)) {
                    yearSerial.setInt(h.dates.year);
                    return;
                } else {
                    yearSerial.setError((short) 6);
                    return;
                }
            case 71:
                Cell hourSerial = h.peekCell();
                if (hourSerial == null) {
                    return;
                }
                // Time parts come from decodeTime rather than decodeSerial, and a failed decode
                // gives code 6 as it does for the date parts.
                if (h.dates.decodeTime(hourSerial.number, 0)) {
                    hourSerial.setInt(h.dates.hour);
                    return;
                } else {
                    hourSerial.setError((short) 6);
                    return;
                }
            case 72:
                Cell minuteSerial = h.peekCell();
                if (minuteSerial == null) {
                    return;
                }
                if (h.dates.decodeTime(minuteSerial.number, 0)) {
                    minuteSerial.setInt(h.dates.minute);
                    return;
                } else {
                    minuteSerial.setError((short) 6);
                    return;
                }
            case 73:
                Cell secondSerial = h.peekCell();
                if (secondSerial == null) {
                    return;
                }
                if (h.dates.decodeTime(secondSerial.number, 0)) {
                    secondSerial.setInt(h.dates.second);
                    return;
                } else {
                    secondSerial.setError((short) 6);
                    return;
                }
            case 74:
                h.result().setNumber(h.currentValue());
                return;
            case 76:
                Cell rowsArg = h.popArg();
                // An empty argument counts as 1. Arrays and ranges report their real row count,
                // text is refused with code 3, and any other value that resolves without error
                // counts as 1.
                if (rowsArg.isEmptyCell()) {
                    rowsArg.setInt(1);
                    return;
                }
                if (rowsArg.isArrayCell()) {
                    rowsArg.setInt(rowsArg.rowsOf());
                    return;
                }
                if (rowsArg.isRange()) {
                    rowsArg.setInt(rowsArg.range().getHeight());
                    return;
                } else if (rowsArg.isText()) {
                    rowsArg.setError((short) 3);
                    return;
                } else {
                    rowsArg.resolve(h);
                    if (!rowsArg.isError()) {
                        rowsArg.setInt(1);
                        return;
                    }
                    return;
                }
            case 77:
                Cell colsArg = h.popArg();
                // Mirrors the row count above but reports widths and column counts.
                if (colsArg.isEmptyCell()) {
                    colsArg.setInt(1);
                    return;
                }
                if (colsArg.isArrayCell()) {
                    colsArg.setInt(colsArg.colsOf());
                    return;
                }
                if (colsArg.isRange()) {
                    colsArg.setInt(colsArg.range().getWidth());
                    return;
                } else if (colsArg.isText()) {
                    colsArg.setError((short) 3);
                    return;
                } else {
                    colsArg.resolve(h);
                    if (!colsArg.isError()) {
                        colsArg.setInt(1);
                        return;
                    }
                    return;
                }
            case 86:
                Cell typeArg = h.popArg();
                // Codes produced: 1 number or empty, 2 text, 4 bool, 16 a reference to several
                // areas or sheets or anything else after resolving, 64 range or array; a single
                // cell gives the type of its value.
                int typeCode = 16;
                if (typeArg.isAreaReference() || typeArg.isArrayCell()) {
                    typeCode = 64;
                } else if (typeArg.isAreaList() || typeArg.isSheetsRange()) {
                    typeCode = 16;
                } else {
                    typeArg.resolve(h);
                    if (typeArg.isNumber() || typeArg.isEmpty()) {
                        typeCode = 1;
                    } else if (typeArg.isText()) {
                        typeCode = 2;
                    } else if (typeArg.isBool()) {
                        typeCode = 4;
                    }
                }
                typeArg.setInt(typeCode);
                return;
            case 97:
                // The first argument is the x coordinate and the linked other cell is y; atan2
                // takes y first. With x = 1 and y = 1 the result is about 0.785. Both zero gives
                // code 2.
                Cell xArg = h.peekSecond();
                if (xArg == null) {
                    return;
                }
                Cell yArg = xArg.other;
                if (xArg.number == 0.0d && yArg.number == 0.0d) {
                    xArg.setError((short) 2);
                    return;
                } else {
                    xArg.number = Math.atan2(yArg.number, xArg.number);
                    return;
                }
            case 98:
                Cell asinArg = h.peekCell();
                if (asinArg == null) {
                    return;
                }
                // Inputs outside -1 to 1 get code 6 instead of a trigonometric result.
                if (asinArg.number < -1.0d || asinArg.number > 1.0d) {
                    asinArg.setError((short) 6);
                    return;
                } else {
                    asinArg.number = Math.asin(asinArg.number);
                    return;
                }
            case 99:
                Cell acosArg = h.peekCell();
                if (acosArg == null) {
                    return;
                }
                if (acosArg.number < -1.0d || acosArg.number > 1.0d) {
                    acosArg.setError((short) 6);
                    return;
                } else {
                    acosArg.number = Math.acos(acosArg.number);
                    return;
                }
            case 105:
                Cell refArg = h.popArg();
                refArg.setBool(refArg.isReference());
                return;
            case 111:
                Cell charArg = h.peekCell();
                if (charArg == null) {
                    return;
                }
                // The number is truncated toward zero before the check, so 65.7 is treated as 65.
                // Zero, negatives and values above 65535 give code 3.
                int val = (int) charArg.number;
                if (val < 1 || val > 65535) {
                    charArg.setError((short) 3);
                    return;
                } else {
                    charArg.setChar((char) val);
                    return;
                }
            case 112:
                Cell lowerArg = h.peekRange();
                if (lowerArg != null) {
                    // The case changes act on the text buffer in place, so the cell keeps its
                    // identity and only its characters change.
                    lowerArg.text.toLowerCase();
                    return;
                }
                return;
            case 113:
                Cell upperArg = h.peekRange();
                if (upperArg != null) {
                    upperArg.text.toUpperCase();
                    return;
                }
                return;
            case 114:
                Cell properArg = h.peekRange();
                if (properArg != null) {
                    properArg.text.capitalizeWords();
                    return;
                }
                return;
            case 117:
                // takeString supplies the first text, and the second one is reached through its
                // next cell; the boolean overwrites the first.
                Cell exactArg = h.takeString();
                if (exactArg != null) {
                    exactArg.setBool(exactArg.text.equalsBuffer(exactArg.next.text));
                    return;
                }
                return;
            case 118:
                Cell trimArg = h.peekRange();
                if (trimArg != null) {
                    trimArg.text.collapseWhitespace();
                    return;
                }
                return;
            case 119:
                Cell newTextArg = h.popArg();
                Cell countArg = h.popRef();
                Cell startPosArg = h.popRef();
                Cell oldTextArg = h.popRef();
                // Arguments come off as new text, count, start and original text. The original and
                // new text must evaluate and the start and count must be valid indexes, or all
                // four slots fail.
                if (!oldTextArg.tryEval(h) || !startPosArg.tryIndex(h) || !countArg.tryIndex(h) || !newTextArg.tryEval(h)) {
                    h.failArgs(4);
                    return;
                }
                int start = (int) startPosArg.number;
                int count = (int) countArg.number;
                // Start is 1-based: 0 gives code 3, and every other start is shifted down by one
                // before the copy with the count and the new text.
                if (start == 0) {
                    oldTextArg.setError((short) 3);
                    return;
                } else {
                    oldTextArg.text.copyRangeTo(start - 1, count, newTextArg.text);
                    return;
                }
            case 121:
                Cell codeArg = h.peekRange();
                if (codeArg == null) {
                    return;
                }
                char ch = codeArg.text.charAt(0);
                // A zero character at index 0 gives code 3 instead of a code of 0.
                if (ch != 0) {
                    codeArg.setInt(ch);
                    return;
                } else {
                    codeArg.setError((short) 3);
                    return;
                }
            case 126:
                Cell errArg = h.cursor;
                errArg.resolve(h);
                // Error code 7 is excluded from this test, so a cell holding that code reports
                // false while every other error reports true.
                errArg.setBool(errArg.isError() && errArg.errorCode() != 7);
                return;
            case 127:
                Cell textArg = h.cursor;
                textArg.resolve(h);
                textArg.setBool(textArg.isText());
                return;
            case 128:
                Cell sum = h.cursor;
                sum.resolve(h);
                sum.setBool(sum.isNumber());
                return;
            case 129:
                Cell blankArg = h.cursor;
                blankArg.resolve(h);
                blankArg.setBool(blankArg.isEmpty());
                return;
            case 130:
                // Outside array mode, an array cell with an owner first reports its row and column
                // to that owner. The cell is then resolved, and anything other than text or an
                // error becomes an empty string.
                if (!h.arrayMode) {
                    Cell tArg = h.popArg();
                    if (tArg.isArrayCell() && tArg.owner != null) {
                        tArg.owner.notifyChange(tArg.row(), tArg.col(), tArg);
                    }
                    tArg.resolve(h);
                    if (!tArg.isText() && !tArg.isError()) {
                        tArg.setString("");
                        return;
                    }
                    return;
                }
                Cell tValueArg = h.popArg();
                // In array mode only range arguments are resolved; every other value stays as
                // popped.
                if (tValueArg.isRange()) {
                    tValueArg.resolve(h);
                    return;
                }
                return;
            case 131:
                Cell nArg = h.popArg();
                if (nArg.isArrayCell() && nArg.owner != null) {
                    nArg.owner.notifyChange(nArg.row(), nArg.col(), nArg);
                }
                nArg.resolve(h);
                // Numbers pass through and booleans are converted by tryNumber. Errors are kept,
                // and any other value becomes zero.
                if (nArg.isNumber()) {
                    return;
                }
                if (nArg.isBool()) {
                    nArg.tryNumber(h);
                    return;
                } else if (!nArg.isError()) {
                    nArg.setZero();
                    return;
                } else {
                    return;
                }
            case 140:
                Cell dateAcc = h.cursor;
                dateAcc.resolve(h);
                // In compatMode numbers and booleans count as dates already; a boolean only
                // changes type to number while keeping its numeric value.
                if (h.settings.compatMode && (dateAcc.isNumber() || dateAcc.isBool())) {
                    if (dateAcc.isBool()) {
                        dateAcc.setNumber(dateAcc.number);
                        return;
                    }
                    return;
                }
                Cell dateText = h.peekRange();
                if (dateText == null) {
                    return;
                }
                h.buf.setFrom(dateText.text);
                // Parsing reads the text through the host's scanner. When it fails the cell gets
                // code 3; when it succeeds the serial is recomputed and written as the result.
                if (!h.dates.parse(h.engine.host, h.engine.host.getScanner(dateText.text), null)) {
                    dateText.setError((short) 3);
                    return;
                }
                h.dates.recomputeSerial();
                dateText.setNumber(h.dates.serial);
                return;
            case 141:
                Cell timeAcc = h.cursor;
                timeAcc.resolve(h);
                if (h.settings.compatMode && (timeAcc.isNumber() || timeAcc.isBool())) {
                    if (timeAcc.isBool()) {
                        timeAcc.setNumber(timeAcc.number);
                        return;
                    }
                    return;
                }
                Cell timeText = h.peekRange();
                if (timeText == null) {
                    return;
                }
                h.buf.setFrom(timeText.text);
                if (!h.dates.parse(h.engine.host, h.engine.host.getScanner(timeText.text), null)) {
                    timeText.setError((short) 3);
                    return;
                }
                // Unlike the date case above, the serial here comes from setSerialFromTime after a
                // successful parse.
                h.dates.setSerialFromTime(true);
                timeText.setNumber(h.dates.serial);
                return;
            case 142:
                Cell slnLife = h.popArg();
                Cell slnSalvage = h.popRef();
                Cell slnCost = h.popRef();
                if (!h.hasCells(3)) {
                    return;
                }
                // Cost less salvage is spread evenly over the life; for 1000, 100 and 9 the result
                // is 100. A life of zero gives code 2.
                if (slnLife.isZero()) {
                    slnCost.setError((short) 2);
                    return;
                } else {
                    slnCost.number = (slnCost.number - slnSalvage.number) / slnLife.number;
                    return;
                }
            case 143:
                Cell sydPeriod = h.popArg();
                Cell sydLife = h.popRef();
                Cell sydSalvage = h.popRef();
                Cell sydCost = h.popRef();
                if (!h.hasCells(4)) {
                    h.failArgs(4);
                    return;
                }
                // Period and life must be positive, the period may not exceed the life, and
                // salvage may not be negative; any breach gives code 6.
                if (sydPeriod.number <= 0.0d || sydLife.number <= 0.0d || sydPeriod.number > sydLife.number || sydSalvage.number < 0.0d) {
                    sydCost.setError((short) 6);
                    return;
                } else {
                    // Each period takes the remaining life plus one, over the sum of 1 to life.
                    // For cost 1000, salvage 100, life 5 and period 1 this is 900 × 5 / 15 = 300.
                    sydCost.number = ((sydCost.number - sydSalvage.number) * ((sydLife.number - sydPeriod.number) + 1.0d)) / ((sydLife.number * (sydLife.number + 1.0d)) / 2.0d);
                    return;
                }
            case 162:
                Cell cleanArg = h.peekRange();
                if (cleanArg != null) {
                    cleanArg.text.removeNonPrintable();
                    return;
                }
                return;
            case 184:
                Cell fc = h.peekCell();
                if (fc == null) {
                    return;
                }
                // The value is truncated to an int first, so 5.9 is treated as 5. The upper bound
                // of 170 keeps the product within a double, because 171! is larger than the
                // biggest double.
                int n = (int) fc.number;
                if (n < 0 || n > 170) {
                    fc.setError((short) 6);
                    return;
                }
                // Values up to 100 are read straight from the shared table in StatisticalFunction.
                if (n < 101) {
                    fc.number = StatisticalFunction.factorials[n];
                    return;
                }
                double result = 1.0d;
                // Larger values multiply down to 101 and then apply the table entry for 100; for
                // 103 the result is 103 × 102 × 101 × factorials[100].
                while (true) {
                    if (n >= 101) {
                        int factor = n;
                        n--;
                        result *= factor;
                    } else {
                        fc.number = result * StatisticalFunction.factorials[n];
                        return;
                    }
                }
            case 190:
                Cell nonTextArg = h.cursor;
                nonTextArg.resolve(h);
                nonTextArg.setBool(!nonTextArg.isText());
                return;
            case 198:
                Cell boolArg = h.cursor;
                boolArg.resolve(h);
                boolArg.setBool(boolArg.isBool());
                return;
            case 212:
            case 213:
                Cell digitsArg = h.popArg();
                Cell numberArg = h.popRef();
                if (!numberArg.tryNumber(h) || !digitsArg.tryInt(h)) {
                    h.failArgs(2);
                    return;
                } else {
                    // Both opcodes share this path; 212 passes up = true and 213 passes false to
                    // roundMode.
                    boolean up = this.opcode == 212;
                    numberArg.number = DoubleCodec.roundMode(numberArg.number, (int) digitsArg.number, up);
                    return;
                }
            case 221:
                h.pushDate();
                return;
            case 229:
                Cell sinhArg = h.peekCell();
                if (sinhArg == null) {
                    return;
                }
                try {
                    sinhArg.number = (Math.exp(sinhArg.number) - Math.exp(-sinhArg.number)) * 0.5d;
                    return;
                } catch (ArithmeticException e) {
                    sinhArg.setError((short) 6);
                    return;
                }
            case 230:
                Cell coshArg = h.peekCell();
                if (coshArg == null) {
                    return;
                }
                try {
                    coshArg.number = (Math.exp(coshArg.number) + Math.exp(-coshArg.number)) * 0.5d;
                    return;
                } catch (ArithmeticException e) {
                    coshArg.setError((short) 6);
                    return;
                }
            case 231:
                Cell tanhArg = h.peekCell();
                // Zero is left unchanged because its result is zero.
                if (tanhArg == null || tanhArg.isZero()) {
                    return;
                }
                // Beyond ±100 the result is clamped to ±1, which keeps Math.exp from reaching
                // infinity for very large inputs; past about 709, infinity over infinity would
                // give NaN.
                if (tanhArg.number < -100.0d) {
                    tanhArg.number = -1.0d;
                    return;
                }
                if (tanhArg.number > 100.0d) {
                    tanhArg.number = 1.0d;
                    return;
                }
                try {
                    double pos = Math.exp(tanhArg.number);
                    double neg = Math.exp(-tanhArg.number);
                    tanhArg.number = ((pos - neg) * 0.5d) / ((pos + neg) * 0.5d);
                    return;
                } catch (ArithmeticException e) {
                    tanhArg.setError((short) 6);
                    return;
                }
            case 232:
                Cell asinhArg = h.peekCell();
                if (asinhArg == null) {
                    return;
                }
                try {
                    asinhArg.number = Math.log(asinhArg.number + Math.sqrt((asinhArg.number * asinhArg.number) + 1.0d));
                    return;
                } catch (ArithmeticException e) {
                    asinhArg.setError((short) 6);
                    return;
                }
            case 233:
                Cell acoshArg = h.peekCell();
                if (acoshArg == null) {
                    return;
                }
                try {
                    acoshArg.number = Math.log(acoshArg.number + Math.sqrt((acoshArg.number * acoshArg.number) - 1.0d));
                    return;
                } catch (ArithmeticException e) {
                    acoshArg.setError((short) 6);
                    return;
                }
            case 234:
                Cell atanhArg = h.peekCell();
                if (atanhArg == null) {
                    return;
                }
                // Written as !(-1 < x < 1) so that NaN also goes to error along with values of -1
                // and below or 1 and above.
                if (!(atanhArg.number > -1.0d && atanhArg.number < 1.0d)) {
                    atanhArg.setError((short) 6);
                    return;
                }
                try {
                    atanhArg.number = 0.5d * Math.log((1.0d + atanhArg.number) / (1.0d - atanhArg.number));
                    return;
                } catch (ArithmeticException e) {
                    atanhArg.setError((short) 6);
                    return;
                }
            case 261:
                // An error cell becomes its error code as an integer, and any non-error value
                // becomes error code 7.
                Cell errCell = h.popArg();
                errCell.resolve(h);
                if (errCell.isError()) {
                    errCell.setInt(errCell.errorCode());
                    return;
                } else {
                    errCell.setError((short) 7);
                    return;
                }
            case 279:
                Cell evenArg = h.peekCell();
                if (evenArg != null) {
                    // The number is halved, passed through awayFromZero and doubled again, so the
                    // result is always a multiple of 2.
                    evenArg.number = DoubleCodec.awayFromZero(evenArg.number * 0.5d) * 2.0d;
                    return;
                }
                return;
            case 285:
                Cell floorArg = h.peekSecond();
                if (floorArg == null) {
                    return;
                }
                Cell significance = floorArg.other;
                // A number and a significance of opposite signs give code 6. A zero significance
                // gives code 2 unless the number is also zero, in which case it stays 0.
                if (floorArg.number * significance.number < 0.0d) {
                    floorArg.setError((short) 6);
                    return;
                } else if (significance.isZero()) {
                    if (!floorArg.isZero()) {
                        floorArg.setError((short) 2);
                        return;
                    }
                    return;
                } else {
                    // With 7 and a significance of 2, floor receives 3.5 and its result is scaled
                    // back by 2.
                    floorArg.number = DoubleCodec.floor(floorArg.number / significance.number) * significance.number;
                    return;
                }
            case 288:
                Cell ceilArg = h.peekSecond();
                if (ceilArg == null) {
                    return;
                }
                double value = ceilArg.number;
                double step = ceilArg.other.number;
                if (value * step < 0.0d) {
                    ceilArg.setError((short) 6);
                    return;
                } else if (step == 0.0d) {
                    ceilArg.setZero();
                    return;
                } else {
                    ceilArg.number = DoubleCodec.ceiling(value / step) * step;
                    return;
                }
            case 298:
                Cell oddArg = h.peekCell();
                if (oddArg != null) {
                    double half = 0.5d;
                    // The sign of half follows the input, so negative numbers are rounded away
                    // from zero in the same way as positive ones before the result is scaled back.
                    if (oddArg.number < 0.0d) {
                        half = -0.5d;
                    }
                    oddArg.number = (DoubleCodec.ceiling((oddArg.number * half) - 0.5d) + 0.5d) / half;
                    return;
                }
                return;
            case 346:
                Cell rangeArg = h.popArg();
                Cell countRange = h.popRef();
                // The criteria argument, which comes off first, may be an array; each element is
                // then counted separately. An array with a source is first copied into a grid of
                // its own, and a fresh grid is created whenever the grid is missing or is the
                // source itself, so writing counts never changes the source.
                boolean isArray = rangeArg.isArray();
                if (isArray && rangeArg.hasSource()) {
                    if (rangeArg.source == rangeArg.grid || rangeArg.grid == null) {
                        rangeArg.grid = new CellGrid();
                    }
                    rangeArg.grid.copyFrom(rangeArg.source);
                }
                // The counted range must pass isSingle; otherwise both arguments fail with
                // code 3.
                if (!countRange.isSingle()) {
                    h.failArgsWith(2, (short) 3);
                    return;
                }
                int available = 0;
                // Outside array mode both loops run once, and target is only a placeholder because
                // no per-element result is stored.
                for (int row = 0; row < (isArray ? rangeArg.grid.getHeight() : 1); row++) {
                    for (int col = 0; col < (isArray ? rangeArg.grid.getWidth() : 1); col++) {
                        CellValue target;
                        if (isArray) {
                            target = rangeArg.grid.getCell(row, col);
                            // Each array element is loaded into the criteria cell, which serves as
                            // scratch for resolving and matching.
                            rangeArg.loadValue(target);
                        } else {
                            target = countRange;
                        }
                        rangeArg.resolve(h);
                        // An empty criterion is turned into a number before the type test, so it
                        // can still count.
                        if (rangeArg.isEmpty()) {
                            rangeArg.tryNumber(h);
                        }
                        if (rangeArg.isNumber() || rangeArg.isText() || rangeArg.isBool()) {
                            // The iterator is set over the counted range's corners, and the count
                            // is reset for each criterion so every element gets its own total.
                            h.rangeIter.setup(countRange.sheet, countRange.row(), countRange.col(), countRange.lastRow(), countRange.lastCol());
                            available = 0;
                            if (h.rangeIter.hasNext()) {
                                h.criteriaMatcher.setCriteria(rangeArg);
                                do {
                                    if (h.criteriaMatcher.matches(h.rangeIter.current, h.settings.compatMode)) {
                                        available++;
                                    }
                                } while (h.rangeIter.advance());
                            }
                            if (isArray) {
                                target.setInt(available);
                            }
                        } else if (isArray) {
                            if (rangeArg.isError()) {
                                target.setError((short) 3);
                            } else {
                                target.setError((short) 3);
                            }
                        }
                    }
                }
                // A single criterion writes its count into the range cell. When the criterion is
                // not a number, text or boolean and not an error either, the count stays at 0.
                if (!isArray && !rangeArg.isError()) {
                    countRange.setInt(available);
                }
                if (isArray) {
                    // For arrays the range cell is resized to the criteria grid and receives the
                    // per-element counts.
                    countRange.resize(rangeArg.grid.getHeight(), rangeArg.grid.getWidth());
                    countRange.grid.copyFrom(rangeArg.grid);
                    return;
                }
                return;
            case 368:
                Cell fallbackArg = h.popArg();
                Cell primaryArg = h.popRef();
                // The primary cell is loaded from its link first. When that leaves an error, the
                // fallback argument supplies the value instead.
                primaryArg.load(primaryArg.link);
                Cell chosen = primaryArg.isError() ? fallbackArg : primaryArg;
                // Only numbers, text and booleans are copied into the primary cell; any other kind
                // of chosen value leaves the primary cell as loaded.
                if (chosen.isNumber()) {
                    primaryArg.setNumber(chosen.rawNumber());
                    return;
                } else if (chosen.isText()) {
                    primaryArg.setText(chosen.text);
                    return;
                } else {
                    if (chosen.isBool()) {
                        primaryArg.setBool(chosen.isNonZero());
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Arguments come off as rate, result and target, and the answer is written into target. The
     * two rates are stored as growth factors on the shared solver, the cash flows are summed with
     * those factors, and iterate runs over target's address before the result is read back from
     * the solver.
     */
    public void solveGrowthRate(EvalContext h) {
        Cell rateArg = h.popArg();
        Cell result = h.popRef();
        Cell target = h.popRef();
        // Target is only checked for an existing error, while the two rates must convert to
        // numbers; any failure fails all three slots.
        if (target.isError() || !result.tryNumber(h) || !rateArg.tryNumber(h)) {
            h.failArgs(3);
            return;
        }
        h.env.solver.x = 1.0d + result.number;
        h.env.solver.y = 1.0d + rateArg.number;
        // The cash flows give the model: the negatives discounted at the finance rate, the
        // positives at the reinvestment rate, and their number.
        WeightedAggregate flows = new WeightedAggregate();
        flows.multiplierA = h.env.solver.x;
        flows.multiplierB = h.env.solver.y;
        h.accumulate(flows, 1, target.index);
        h.env.solver.alpha = flows.sumNegative;
        h.env.solver.beta = flows.sumPositive;
        h.env.solver.gamma = flows.count;
        h.iterate(h.env.solver, 1, target.address);
        // iterate may leave an error on target, in which case the result is not computed.
        if (target.isError()) {
            return;
        }
        // Zero for either sum would give a zero or infinite ratio, so it gives code 2.
        if (h.env.solver.alpha == 0.0d || h.env.solver.beta == 0.0d) {
            target.setError((short) 2);
            return;
        }
        try {
            // The result is the ratio of the positive sum times y to the power gamma over the
            // negative sum times x, taken to the power 1 / (gamma - 1), minus 1.
            target.setNumber(Math.pow(h.env.solver.beta * Math.pow(h.env.solver.y, h.env.solver.gamma) / (h.env.solver.alpha * h.env.solver.x), 1.0d / (h.env.solver.gamma - 1L)) - 1.0d);
        } catch (ArithmeticException e) {
            target.setError((short) 3);
        }
    }

    public FormulaOperation(BaseFunction function, short op, int nArgs) {
        super(function, op, nArgs);
        // The opcode comes from function.code, not from op; op only goes to the superclass along
        // with nArgs.
        this.opcode = function.code;
    }
}
