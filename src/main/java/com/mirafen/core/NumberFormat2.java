package com.mirafen.core;

import com.mirafen.distribution.DoubleCodec;

public class NumberFormat2 extends TextBuffer {
    ParseFlags[] parts = new ParseFlags[3];
    short mode;
    short compareOp;
    double compareValue;
    boolean hasSign;
    boolean exponentSeen;
    boolean bracketSeen;
    boolean conditionSeen;
    boolean hasDate;
    boolean hasTime;
    boolean hasCondition;
    short conditionIndex;
    int conditionArg;
    int trailingCount;
    int repeatCount;

    NumberFormat2() {
        for (int index = 0; index < 3; ++index) {
            this.parts[index] = new ParseFlags();
        }

        this.clear();
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return new NumberFormat2();
    }

    @Override
    public void copy(CellSink source, EvalContext context) {
        this.copyFrom((NumberFormat2) source);
    }

    void copyFrom(NumberFormat2 other) {
        this.clear();
        this.mode = other.mode;
        this.compareOp = other.compareOp;
        this.compareValue = other.compareValue;
        this.hasSign = other.hasSign;
        this.exponentSeen = other.exponentSeen;
        this.bracketSeen = other.bracketSeen;
        this.conditionSeen = other.conditionSeen;
        this.hasDate = other.hasDate;
        this.hasTime = other.hasTime;
        this.hasCondition = other.hasCondition;
        this.conditionIndex = other.conditionIndex;
        this.conditionArg = other.conditionArg;
        this.trailingCount = other.trailingCount;
        this.repeatCount = other.repeatCount;

        for (int index = 0; index < 3; ++index) {
            this.parts[index].copyFrom(other.parts[index]);
        }

        super.assignFrom(other);
    }

    boolean isEqualTo(NumberFormat2 other) {
        boolean equal = this.mode == other.mode && this.compareOp == other.compareOp && this.compareValue == other.compareValue && this.hasSign == other.hasSign && this.exponentSeen == other.exponentSeen && this.bracketSeen == other.bracketSeen && this.conditionSeen == other.conditionSeen && this.hasDate == other.hasDate && this.hasTime == other.hasTime && this.hasCondition == other.hasCondition && this.conditionIndex == other.conditionIndex && this.conditionArg == other.conditionArg && this.trailingCount == other.trailingCount && this.repeatCount == other.repeatCount && super.equalsBuffer(other);

        for (int index = 0; index < 3; ++index) {
            if (!this.parts[index].equalsState(other.parts[index])) {
                equal = false;
            }
        }

        return equal;
    }

    @Override
    public void clear() {
        super.clear();
        this.mode = 9;
        this.compareOp = 7;
        this.compareValue = 0.0D;
        this.hasSign = false;
        this.exponentSeen = false;
        this.bracketSeen = false;
        this.conditionSeen = false;
        this.hasDate = false;
        this.hasTime = false;
        this.hasCondition = false;
        this.conditionIndex = 9;
        this.conditionArg = 0;
        this.trailingCount = 0;
        this.repeatCount = 0;

        for (int index = 0; index < 3; ++index) {
            this.parts[index].reset();
        }

    }

    boolean parse(CellContext context, TokenScanner scanner, NumberFormatSpec spec) {
        FormatCodes formatCodes = FormatCodes.forContext(context, spec);
        CharTable2 classifier = scanner.classifier;
        int start = scanner.pos;
        boolean parsed = false;

        // the second pass tries number codes before date codes for ambiguous letters
        for (int pass = 0; pass < 2 && !parsed; ++pass) {
            boolean questionInDenominator = false;
            scanner.pos = start;
            int ampmSeen = 0;
            int hourFlagIndex = -1;
            int part = 0;
            this.clear();

            parseLoop:
            while (true) {
                if (scanner.matchSymbol(formatCodes.generalText)) {
                    if (this.mode == 9) {
                        this.mode = 0;
                        this.appendChar('\u0000');
                        continue;
                    }
                } else {
                    short code = scanner.nextCode();
                    if (code != 0 && code != formatCodes.semicolonMark.index) {
                        for (int attempt = pass; attempt < pass + 2; ++attempt) {
                            boolean numeric = attempt % 2 != 0;
                            if (code == formatCodes.openBracket.index) {
                                if (!scanner.matchCode((short) 36)) {
                                    bracketContent:
                                    {
                                        for (int op = 0; op < 6; ++op) {
                                            if (scanner.matchSymbolNoSign(formatCodes.comparisonTokens[op])) {
                                                if (this.compareOp != 7) {
                                                    break parseLoop;
                                                }

                                                this.hasCondition = true;
                                                this.compareOp = (short) op;
                                                if (scanner.matchSymbolNoSign(spec.decimalSep)) {
                                                    this.compareValue = scanner.number;
                                                }
                                                break bracketContent;
                                            }
                                        }

                                        for (int color = 0; color < 9; ++color) {
                                            if (scanner.skipSymbol(formatCodes.colorTokens[color])) {
                                                if (!this.conditionSeen) {
                                                    this.conditionSeen = true;
                                                    this.conditionIndex = (short) color;
                                                    if (this.conditionIndex == 8 && scanner.parseInt()) {
                                                        if (scanner.intValue < 1 || scanner.intValue > 56) {
                                                            break parseLoop;
                                                        }

                                                        this.conditionArg = scanner.intValue - 1;
                                                    }
                                                }
                                                break bracketContent;
                                            }
                                        }

                                        // elapsed time such as [h], [mm] or [ss]
                                        if (!scanner.skipSymbol(formatCodes.hourLetter) && !scanner.skipSymbol(formatCodes.minuteLetter) && !scanner.skipSymbol(formatCodes.secondLetter)
                                                && (formatCodes.thaiLetterCho.ch == '\ufffd' || !scanner.skipSymbol(formatCodes.thaiLetterCho))
                                                && (formatCodes.thaiLetterNo.ch == '\ufffd' || !scanner.skipSymbol(formatCodes.thaiLetterNo))
                                                && (formatCodes.thaiLetterTho.ch == '\ufffd' || !scanner.skipSymbol(formatCodes.thaiLetterTho)) || numeric || this.mode != 9 && this.mode != 3) {
                                            break parseLoop;
                                        }

                                        this.mode = 4;
                                        short letter = scanner.codeAt(-1);
                                        if (letter == formatCodes.hourLetter.index) {
                                            this.appendChar('\u001a');
                                        } else if (letter == formatCodes.minuteLetter.index) {
                                            this.appendChar('\u001b');
                                        } else if (letter == formatCodes.secondLetter.index) {
                                            this.appendChar('\u001c');
                                        } else if (letter == formatCodes.thaiLetterCho.index) {
                                            this.appendChar('&');
                                        } else if (letter == formatCodes.thaiLetterNo.index) {
                                            this.appendChar('\'');
                                        } else {
                                            this.appendChar('(');
                                        }

                                        this.appendChar((char) scanner.matchCount);
                                        if (letter == formatCodes.secondLetter.index && scanner.peekCode() == spec.decimalSep.index && scanner.codeAt(1) == formatCodes.zeroDigit.index) {
                                            scanner.advance();
                                            if (!scanner.skipSymbol(formatCodes.zeroDigit)) {
                                                break parseLoop;
                                            }

                                            this.trailingCount = scanner.matchCount;
                                        }

                                        this.hasTime = true;
                                    }
                                } else {
                                    this.appendChar('\u0019');
                                    int end = scanner.indexOfCodeToEnd((short) 45);
                                    int close = scanner.indexOfCodeToEnd((short) 93);
                                    if (close < end || end < 0) {
                                        end = close;
                                    }

                                    if (end < 0) {
                                        break parseLoop;
                                    }

                                    int length = end - scanner.pos;
                                    if (length > 0) {
                                        if (!numeric || this.mode != 9 && !this.ensureSpace()) {
                                            break parseLoop;
                                        }

                                        this.mode = 2;
                                    }

                                    this.appendChar((char) length);
                                    this.appendChars(scanner.chars, scanner.pos, length);
                                    scanner.pos = end;
                                    int localeId = 0;
                                    if (scanner.matchCode((short) 45) && scanner.parseIntAny()) {
                                        localeId = scanner.intValue;
                                    }

                                    this.appendChar((char) localeId);
                                    this.appendChar((char) (localeId >>> 16));
                                }

                                int closeIndex = scanner.indexOfSymbol(formatCodes.closeBracket);
                                if (closeIndex < 0) {
                                    break parseLoop;
                                }

                                scanner.pos = closeIndex + 1;
                                continue parseLoop;
                            }

                            if (code == formatCodes.quoteMark.index) {
                                if (numeric && scanner.matchSymbol(spec.currencySymbol)) {
                                    if (scanner.nextCode() == formatCodes.quoteMark.index) {
                                        if (this.mode != 9 && !this.ensureSpace()) {
                                            break parseLoop;
                                        }

                                        this.mode = 2;
                                        this.appendChar('\u0005');
                                        continue parseLoop;
                                    }

                                    scanner.rewind();
                                }

                                this.appendChar('\u0013');
                                int closeIndex = scanner.indexOfSymbol(formatCodes.quoteMark);
                                if (closeIndex < 0) {
                                    break parseLoop;
                                }

                                int length = closeIndex - scanner.pos;
                                this.appendChar((char) length);
                                this.appendChars(scanner.chars, scanner.pos, length);
                                scanner.pos = closeIndex + 1;
                                continue parseLoop;
                            }

                            if (code == formatCodes.eLetter.index) {
                                if (this.exponentSeen) {
                                    break parseLoop;
                                }

                                this.exponentSeen = true;
                                this.appendChar('\u0015');
                                if (scanner.peekCode() == 0) {
                                    break parseLoop;
                                }

                                this.appendChar(scanner.nextChar());
                                continue parseLoop;
                            }

                            if (code == formatCodes.aLetter.index) {
                                this.appendChar('\u0016');
                                if (scanner.peekCode() == 0) {
                                    break parseLoop;
                                }

                                this.appendChar(scanner.nextChar());
                                continue parseLoop;
                            }

                            if (code == spec.escapeMark.index) {
                                if (scanner.atEnd()) {
                                    break parseLoop;
                                }

                                this.appendChar('\u0012');
                                if (scanner.peekCode() == 40) {
                                    this.bracketSeen = true;
                                }

                                this.appendChar(scanner.nextChar());
                                continue parseLoop;
                            }

                            if (formatCodes.thaiDigitsMark.ch != '\ufffd' && code == formatCodes.thaiDigitsMark.index) {
                                this.appendChar('*');
                                continue parseLoop;
                            }

                            if (!numeric) {
                                if (code == spec.dateSep.index && this.hasDate) {
                                    this.appendChar('\u0017');
                                    continue parseLoop;
                                }

                                if (code == spec.timeSep.index && this.hasTime) {
                                    this.appendChar('\u0018');
                                    continue parseLoop;
                                }
                            } else {
                                if (this.repeatCount == 0 && (code == formatCodes.zeroDigit.index || code == formatCodes.digitHash.index || code == formatCodes.questionDigit.index)) {
                                    if (this.mode == 9) {
                                        this.mode = 1;
                                    }

                                    if (!this.ensureSpace()) {
                                        break parseLoop;
                                    }

                                    this.appendChar((char) (code != formatCodes.zeroDigit.index ? (code != formatCodes.digitHash.index ? 3 : 2) : 1));
                                    if (this.mode == 6) {
                                        if (this.repeatCount != 0) {
                                            break parseLoop;
                                        }

                                        if (code == formatCodes.questionDigit.index) {
                                            if (this.parts[2].position == 0) {
                                                this.parts[2].hasError = true;
                                            }

                                            questionInDenominator = true;
                                        } else if (questionInDenominator) {
                                            break parseLoop;
                                        }
                                    }

                                    this.appendChar((char) part);
                                    ++this.parts[part].position;
                                    continue parseLoop;
                                }

                                // fixed denominator of a fraction
                                if (this.mode == 6 && this.repeatCount == 0 && classifier.isDigit(code)) {
                                    if (part == 2 && this.parts[2].position == 0) {
                                        this.parts[2].hasError = true;
                                        scanner.retreat();
                                        int digitStart = scanner.pos;
                                        scanner.parseInt();
                                        this.repeatCount = scanner.intValue;
                                        this.parts[2].position = scanner.pos - digitStart;

                                        while (digitStart++ < scanner.pos) {
                                            this.appendChar('\u0003');
                                            this.appendChar('\u0002');
                                        }
                                        continue parseLoop;
                                    }

                                    break parseLoop;
                                }

                                if (code == formatCodes.percentMark.index) {
                                    if (this.mode != 9 && this.mode != 1) {
                                        if (!this.ensureSpace()) {
                                            return false;
                                        }
                                    } else {
                                        this.mode = 5;
                                    }

                                    this.trailingCount -= 2;
                                    this.appendChar('\u0007');
                                    continue parseLoop;
                                }

                                if (code == formatCodes.exponentMark.index) {
                                    if (this.mode != 9 && !this.ensureSpace()) {
                                        break parseLoop;
                                    }

                                    this.mode = 7;
                                    this.appendChar('\u0006');
                                    char flags = (char) (classifier.sameClass(code, formatCodes.exponentMark.index) ? 0 : 1);
                                    short sign = scanner.nextCode();
                                    if (sign == 43) {
                                        flags |= 2;
                                    } else if (sign != 45) {
                                        break parseLoop;
                                    }

                                    this.appendChar(flags);
                                    part = 2;
                                    continue parseLoop;
                                }

                                if (this.mode == 1 && part <= 0 && code == formatCodes.slashMark.index) {
                                    this.appendChar('\b');
                                    this.mode = 6;

                                    // digits right before the slash belong to the numerator
                                    for (int back = 2; scanner.pos - back >= start; ++back) {
                                        short previous = scanner.codes[scanner.pos - back];
                                        if (previous != formatCodes.zeroDigit.index && previous != formatCodes.digitHash.index && previous != formatCodes.questionDigit.index) {
                                            break;
                                        }

                                        ++this.buffer[this.size - (back - 1) * 2];
                                        --this.parts[0].position;
                                        ++this.parts[1].position;
                                    }

                                    part = 2;
                                    continue parseLoop;
                                }

                                if (code == formatCodes.atSign.index) {
                                    if (this.mode == 9) {
                                        this.mode = 8;
                                    }

                                    if (this.mode == 8 && (this.compareOp == 7 || this.compareOp == 6)) {
                                        this.appendChar('\u0014');
                                        continue parseLoop;
                                    }

                                    break parseLoop;
                                }

                                if (code == spec.decimalSep.index) {
                                    this.appendChar('\u0004');
                                    if (part == 0) {
                                        part = 1;
                                        this.parts[1].hasError = true;
                                    }
                                    continue parseLoop;
                                }

                                if (code == spec.groupSep.index) {
                                    short before = scanner.codeAt(-2);
                                    if (before != formatCodes.zeroDigit.index && before != formatCodes.digitHash.index) {
                                        this.appendChar('\u0012');
                                        this.appendChar(scanner.charAtOffset(-1));
                                        continue parseLoop;
                                    }

                                    short after = scanner.peekCode();
                                    if (after != formatCodes.zeroDigit.index && after != formatCodes.digitHash.index) {
                                        do {
                                            this.trailingCount += 3;
                                        } while (scanner.matchSymbol(spec.groupSep));
                                        continue parseLoop;
                                    }

                                    this.parts[0].hasMatch = true;
                                    continue parseLoop;
                                }
                            }

                            scanner.retreat();
                            if (!numeric) {
                                int length = 0;
                                if (scanner.matchSymbol(formatCodes.ampmText)) {
                                    this.appendChar('\u000f');
                                    length = -5;
                                } else if (scanner.matchSymbol(formatCodes.apText)) {
                                    this.appendChar('\u0010');
                                    length = -3;
                                } else if (scanner.matchWordPattern(spec.trailer)) {
                                    this.appendChar('\u0011');
                                    length = -spec.trailer.chars.length;
                                }

                                if (length != 0) {
                                    this.appendChar((char) -length);

                                    while (length < 0) {
                                        this.appendChar(scanner.charAtOffset(length++));
                                    }

                                    ampmSeen = 1;
                                    if (hourFlagIndex >= 0) {
                                        this.buffer[hourFlagIndex] = '\u0001';
                                    }

                                    this.hasTime = true;
                                    if (this.mode == 9 || this.mode == 3) {
                                        this.mode = 4;
                                    }

                                    if (this.mode != 4) {
                                        break parseLoop;
                                    }
                                    continue parseLoop;
                                }

                                boolean timeFirst = this.hasTime && scanner.peekDifferentCode() != spec.dateSep.index || scanner.peekDifferentCode() == spec.timeSep.index;

                                for (int letterPass = 0; letterPass < 2; ++letterPass) {
                                    letters:
                                    {
                                        if (timeFirst) {
                                            if (scanner.skipSymbol(formatCodes.hourLetter)) {
                                                this.appendChar('\f');
                                                this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                                hourFlagIndex = this.size;
                                                this.appendChar((char) ampmSeen);
                                            } else if (scanner.skipSymbol(formatCodes.minuteLetter)) {
                                                this.appendChar('\r');
                                                this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                            } else if (scanner.skipSymbol(formatCodes.secondLetter)) {
                                                this.appendChar('\u000e');
                                                this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                                if (scanner.peekCode() == spec.decimalSep.index && scanner.codeAt(1) == formatCodes.zeroDigit.index) {
                                                    scanner.advance();
                                                    if (!scanner.skipSymbol(formatCodes.zeroDigit)) {
                                                        break parseLoop;
                                                    }

                                                    this.trailingCount = scanner.matchCount;
                                                }
                                            } else if (formatCodes.thaiLetterCho.ch != '\ufffd' && scanner.skipSymbol(formatCodes.thaiLetterCho)) {
                                                this.appendChar('#');
                                                this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                                hourFlagIndex = this.size;
                                                this.appendChar((char) ampmSeen);
                                            } else if (formatCodes.thaiLetterNo.ch != '\ufffd' && scanner.skipSymbol(formatCodes.thaiLetterNo)) {
                                                this.appendChar('$');
                                                this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                            } else {
                                                if (formatCodes.thaiLetterTho.ch == '\ufffd' || !scanner.skipSymbol(formatCodes.thaiLetterTho)) {
                                                    break letters;
                                                }

                                                this.appendChar('%');
                                                this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                                if (scanner.peekCode() == spec.decimalSep.index && scanner.codeAt(1) == formatCodes.zeroDigit.index) {
                                                    scanner.advance();
                                                    if (!scanner.skipSymbol(formatCodes.zeroDigit)) {
                                                        break parseLoop;
                                                    }

                                                    this.trailingCount = scanner.matchCount;
                                                }
                                            }

                                            this.hasTime = true;
                                            if (this.mode == 9 || this.mode == 3) {
                                                this.mode = 4;
                                            }

                                            if (this.mode != 4) {
                                                break parseLoop;
                                            }
                                            continue parseLoop;
                                        }

                                        if (scanner.skipSymbol(formatCodes.yearLetter)) {
                                            this.appendChar('\u000b');
                                            this.appendChar((char) (scanner.matchCount < 3 ? 2 : 4));
                                        } else if (scanner.skipSymbol(formatCodes.monthLetter)) {
                                            this.appendChar('\t');
                                            this.appendChar((char) (scanner.matchCount < 5 ? scanner.matchCount : 5));
                                        } else if (scanner.skipSymbol(formatCodes.dayLetter)) {
                                            this.appendChar('\n');
                                            this.appendChar((char) (scanner.matchCount < 4 ? scanner.matchCount : 4));
                                        } else if (formatCodes.eraLetter.ch != '\ufffd' && scanner.skipSymbol(formatCodes.eraLetter)) {
                                            this.appendChar('\u001d');
                                            this.appendChar((char) (scanner.matchCount < 3 ? scanner.matchCount : 3));
                                        } else if (formatCodes.eraYearLetter.ch != '\ufffd' && scanner.skipSymbol(formatCodes.eraYearLetter)) {
                                            this.appendChar('\u001e');
                                            this.appendChar((char) (scanner.matchCount < 2 ? 1 : 2));
                                        } else if (formatCodes.weekdayLetter.ch != '\ufffd' && scanner.skipSymbol(formatCodes.weekdayLetter)) {
                                            this.appendChar('\u001f');
                                            this.appendChar((char) (scanner.matchCount < 4 ? 3 : 4));
                                        } else if (formatCodes.thaiLetterPo.ch != '\ufffd' && scanner.skipSymbol(formatCodes.thaiLetterPo)) {
                                            this.appendChar('"');
                                            this.appendChar((char) (scanner.matchCount < 3 ? 2 : 4));
                                        } else if (formatCodes.thaiLetterDo.ch != '\ufffd' && scanner.skipSymbol(formatCodes.thaiLetterDo)) {
                                            this.appendChar(' ');
                                            this.appendChar((char) (scanner.matchCount < 5 ? scanner.matchCount : 5));
                                        } else if (formatCodes.thaiLetterWo.ch != '\ufffd' && scanner.skipSymbol(formatCodes.thaiLetterWo)) {
                                            this.appendChar('!');
                                            this.appendChar((char) (scanner.matchCount < 4 ? scanner.matchCount : 4));
                                        } else {
                                            if (formatCodes.altYearLetter.ch == '\ufffd' || !scanner.skipSymbol(formatCodes.altYearLetter)) {
                                                break letters;
                                            }

                                            this.appendChar(')');
                                            this.appendChar((char) (scanner.matchCount < 3 ? 2 : 4));
                                        }

                                        if (this.mode == 9) {
                                            this.mode = 3;
                                        }

                                        if (this.mode != 3 && this.mode != 4) {
                                            break parseLoop;
                                        }

                                        this.hasDate = true;
                                        continue parseLoop;
                                    }

                                    timeFirst = !timeFirst;
                                }
                            } else if (scanner.matchSymbol(spec.currencySymbol)) {
                                if (this.mode != 9 && !this.ensureSpace()) {
                                    break parseLoop;
                                }

                                this.mode = 2;
                                this.appendChar('\u0005');
                                continue parseLoop;
                            }

                            scanner.advance();
                        }

                        // anything else is kept as a literal character
                        this.appendChar('\u0012');
                        if (code == 40) {
                            this.bracketSeen = true;
                        }

                        this.appendChar(scanner.charAtOffset(-1));
                        continue;
                    }

                    if ((this.mode != 6 || this.parts[2].position != 0) && (pass != 0 || this.hasDate || this.hasTime)) {
                        if (NumberFormatTable.getDefaultType() == 0 && (this.hasCondition || this.conditionSeen)) {
                            this.mode = 0;
                            this.appendChar('\u0000');
                        }

                        this.appendChar('+');
                        if (this.mode == 6 || this.mode == 7) {
                            this.trailingCount = 0;
                        }

                        if (code == formatCodes.semicolonMark.index) {
                            scanner.retreat();
                        }

                        parsed = true;
                    }
                }
                break;
            }
        }

        return parsed;
    }

    boolean matchesValue(CellValue value) {
        boolean matches = true;
        switch (this.compareOp) {
            case 0:
                if (value.number > this.compareValue) {
                    matches = false;
                }
                break;
            case 1:
                if (value.number < this.compareValue) {
                    matches = false;
                }
                break;
            case 2:
                if (value.number == this.compareValue) {
                    matches = false;
                }
                break;
            case 3:
                if (value.number >= this.compareValue) {
                    matches = false;
                }
                break;
            case 4:
                if (value.number != this.compareValue) {
                    matches = false;
                }
                break;
            case 5:
                if (value.number <= this.compareValue) {
                    matches = false;
                }
                break;
            default:
                break;
        }

        return matches;
    }

    void writeTo(CellContext context, TextBuffer target, NumberFormatSpec spec) {
        TokenScanner scanner = context.tokenFromBuffer(this);
        FormatCodes formatCodes = FormatCodes.forContext(context, spec);
        boolean slashIsSeparator = spec.dateSep.index == 47;
        int[] remaining = new int[3];
        int total = 0;

        for (int index = 0; index < 3; ++index) {
            total += remaining[index] = this.parts[index].position;
        }

        if (this.conditionSeen) {
            target.appendSymbol(formatCodes.openBracket);
            target.appendSymbol(formatCodes.colorTokens[this.conditionIndex]);
            if (this.conditionIndex == 8) {
                target.appendInt(this.conditionArg + 1);
            }

            target.appendSymbol(formatCodes.closeBracket);
        }

        if (this.hasCondition) {
            target.appendSymbol(formatCodes.openBracket);
            target.appendSymbol(formatCodes.comparisonTokens[this.compareOp]);
            context.formatNumber(this.compareValue, target, spec.decimalSep);
            target.appendSymbol(formatCodes.closeBracket);
        }

        boolean bracketed = false;

        while (true) {
            if (scanner.remaining() == 0) {
                context.releaseToken(scanner);
                return;
            }

            short op = (short) scanner.nextChar();
            switch (op) {
                case 0:
                    target.appendSymbol(formatCodes.generalText);
                    continue;
                case 1:
                case 2:
                case 3: {
                    char partIndex = scanner.nextChar();
                    boolean repeatDigits = partIndex == '\u0002' && this.repeatCount != 0;
                    if (!repeatDigits) {
                        target.appendSymbol(op != 2 ? (op != 3 ? formatCodes.zeroDigit : formatCodes.questionDigit) : formatCodes.digitHash);
                    }

                    if (remaining[partIndex] == 0 && partIndex == '\u0000') {
                        ++partIndex;
                    }

                    --remaining[partIndex];
                    if (repeatDigits) {
                        if (remaining[partIndex] == 0) {
                            target.appendInt(this.repeatCount);
                        }
                    } else if (this.parts[partIndex].hasMatch && remaining[partIndex] != 0 && remaining[partIndex] % 3 == 0) {
                        target.appendSymbol(spec.groupSep);
                    }

                    if (--total == 0) {
                        int scaling = this.trailingCount;
                        if (this.mode == 5) {
                            scaling += 2;
                        }

                        for (; scaling > 0; scaling -= 3) {
                            target.appendSymbol(spec.groupSep);
                        }
                    }
                    continue;
                }
                case 4:
                    target.appendSymbol(spec.decimalSep);
                    continue;
                case 5:
                    if (LocaleRules.quotesCurrency(spec.collationId)) {
                        target.appendSymbol(formatCodes.quoteMark);
                    }

                    target.appendSymbol(spec.currencySymbol);
                    if (LocaleRules.quotesCurrency(spec.collationId)) {
                        target.appendSymbol(formatCodes.quoteMark);
                    }
                    continue;
                case 6: {
                    short flags = (short) scanner.nextChar();
                    target.appendChar((flags & 1) == 0 ? formatCodes.exponentMark.ch : Character.toLowerCase(formatCodes.exponentMark.ch));
                    target.appendChar((flags & 2) == 0 ? '-' : '+');
                    continue;
                }
                case 7:
                    target.appendSymbol(formatCodes.percentMark);
                    continue;
                case 8:
                    slashIsSeparator = formatCodes.slashMark.index == 47;
                    target.appendSymbol(formatCodes.slashMark);
                    continue;
                case 9:
                case 10:
                case 11:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 41:
                    slashIsSeparator = false;
                    break;
                case 12:
                case 13:
                case 26:
                case 27:
                case 35:
                case 36:
                case 38:
                case 39:
                    break;
                case 28:
                case 40:
                    bracketed = true;
                case 14:
                case 37:
                    if (bracketed) {
                        target.appendSymbol(formatCodes.openBracket);
                    }

                    target.appendRepeatedSymbol(op != 14 && op != 28 ? formatCodes.thaiLetterTho : formatCodes.secondLetter, scanner.nextChar());
                    if (bracketed) {
                        target.appendSymbol(formatCodes.closeBracket);
                    }

                    if (this.trailingCount != 0) {
                        target.appendSymbol(spec.decimalSep);
                        target.appendRepeatedSymbol(formatCodes.zeroDigit, this.trailingCount);
                    }

                    bracketed = false;
                    continue;
                case 15:
                case 16:
                case 17:
                    target.appendByteSource(scanner, scanner.nextChar());
                    continue;
                case 18: {
                    short literal = scanner.nextCode();
                    boolean escape = LocaleRules.escapesLiterals(spec.collationId) || LocaleRules.escapesAllLiterals(spec.collationId);
                    if (!escape && (literal != 47 || slashIsSeparator)) {
                        CharTable table = CharTable.getOrCreate(context, spec.collationId);
                        TextBuffer specials = !this.hasDate && !this.hasTime ? formatCodes.formatTokens : formatCodes.conditionTokens;

                        for (int index = 0; index < specials.size; ++index) {
                            if (table.shortCodeOf(specials.buffer[index]) == literal) {
                                escape = true;
                                break;
                            }
                        }
                    }

                    if (escape) {
                        target.appendSymbol(spec.escapeMark);
                    }

                    target.appendChar(scanner.charAtOffset(-1));
                    continue;
                }
                case 19:
                    target.appendSymbol(formatCodes.quoteMark);
                    target.appendByteSource(scanner, scanner.nextChar());
                    target.appendSymbol(formatCodes.quoteMark);
                    continue;
                case 20:
                    target.appendSymbol(formatCodes.atSign);
                    continue;
                case 21:
                    target.appendSymbol(formatCodes.eLetter);
                    target.appendChar(scanner.nextChar());
                    continue;
                case 22:
                    target.appendSymbol(formatCodes.aLetter);
                    target.appendChar(scanner.nextChar());
                    continue;
                case 23:
                    target.appendSymbol(spec.dateSep);
                    continue;
                case 24:
                    target.appendSymbol(spec.timeSep);
                    continue;
                case 25: {
                    target.appendSymbol(formatCodes.openBracket);
                    target.appendChar('$');
                    target.appendByteSource(scanner, scanner.nextChar());
                    int localeId = scanner.nextChar() | scanner.nextChar() << 16;
                    if (localeId != 0) {
                        target.appendChar('-');
                        target.appendHex(localeId);
                    }

                    target.appendSymbol(formatCodes.closeBracket);
                    continue;
                }
                case 42:
                    bracketed = true;
                    target.appendSymbol(formatCodes.thaiDigitsMark);
                    continue;
                default:
                    context.releaseToken(scanner);
                    return;
            }

            char count = scanner.nextChar();
            CharIndex letter = null;
            switch (op) {
                case 9:
                    letter = formatCodes.monthLetter;
                    break;
                case 10:
                    letter = formatCodes.dayLetter;
                    break;
                case 11:
                    letter = formatCodes.yearLetter;
                    break;
                case 12:
                    letter = formatCodes.hourLetter;
                    scanner.advance();
                    break;
                case 27:
                    bracketed = true;
                case 13:
                    letter = formatCodes.minuteLetter;
                    break;
                case 26:
                    bracketed = true;
                    letter = formatCodes.hourLetter;
                    break;
                case 29:
                    letter = formatCodes.eraLetter;
                    break;
                case 30:
                    letter = formatCodes.eraYearLetter;
                    break;
                case 31:
                    letter = formatCodes.weekdayLetter;
                    break;
                case 32:
                    letter = formatCodes.thaiLetterDo;
                    break;
                case 33:
                    letter = formatCodes.thaiLetterWo;
                    break;
                case 34:
                    letter = formatCodes.thaiLetterPo;
                    break;
                case 35:
                    letter = formatCodes.thaiLetterCho;
                    scanner.advance();
                    break;
                case 39:
                    bracketed = true;
                case 36:
                    letter = formatCodes.thaiLetterNo;
                    break;
                case 38:
                    bracketed = true;
                    letter = formatCodes.thaiLetterCho;
                    break;
                case 41:
                    letter = formatCodes.altYearLetter;
                    break;
                default:
                    break;
            }

            if (bracketed) {
                target.appendSymbol(formatCodes.openBracket);
            }

            target.appendRepeatedSymbol(letter, count);
            if (bracketed) {
                target.appendSymbol(formatCodes.closeBracket);
            }

            bracketed = false;
        }
    }

    boolean writeFormatted(CellContext context, CellValue value, Criteria criteria, FormatBuffer out) {
        NumberFormatTable table = context.getFormatter();
        FormatCodes formatCodes = FormatCodes.forContext(context, table);
        CharIndex decimalSep = table.decimalSep;
        NumberFormatter formatter = context.formatSpec;
        JapaneseDate date = context.dateScratch;
        DigitBuffer[] digits = context.workers;
        boolean negative = false;
        boolean integerOnly = false;
        TokenScanner scanner = context.tokenFromBuffer(this);
        out.clear();
        if (this.conditionSeen) {
            out.hasColor = true;
            switch (this.conditionIndex) {
                case 0:
                    out.padWidth = 4;
                    break;
                case 1:
                    out.padWidth = 64;
                    break;
                case 2:
                    out.padWidth = 69;
                    break;
                case 3:
                    out.padWidth = 7;
                    break;
                case 4:
                    out.padWidth = 70;
                    break;
                case 5:
                    out.padWidth = 6;
                    break;
                case 6:
                    out.padWidth = 5;
                    break;
                case 7:
                    out.padWidth = 68;
                    break;
                case 8:
                    out.padWidth = this.conditionArg + 8;
                    break;
                default:
                    out.hasColor = false;
                    break;
            }
        }

        if (this.mode != 3 && this.mode != 4) {
            if (this.mode != 8 && (this.mode != 0 || value.isNumber()) && this.mode != 0) {
                double number = value.number;
                if (this.trailingCount != 0) {
                    number = DoubleCodec.scaleByPowerOfTen(number, -this.trailingCount);
                }

                for (int index = 0; index < 3; ++index) {
                    digits[index].scale = this.parts[index].position;
                    digits[index].ignoreZeros = this.parts[index].hasError;
                    digits[index].roundUp = this.parts[index].hasMatch;
                    digits[index].reset();
                }

                if (this.mode == 7) {
                    formatter.computeDigits(number, digits[0].scale + digits[1].scale - 1, 0, 14, true, digits[0].scale);
                    negative = formatter.negative;
                    digits[0].addDigit(formatter.intDigits);
                    digits[1].addDigit(formatter.fracDigits);
                    digits[2].addDigit(formatter.expDigits);
                } else if (this.mode == 6) {
                    formatter.computeSignificand(number, this.parts[0].position, this.parts[2].position, this.repeatCount);
                    negative = formatter.negative;
                    if (digits[0].scale != 0 && (formatter.integerPart != 0.0D || formatter.significand == 0.0D)) {
                        context.formatNumberFresh(formatter.integerPart, formatter.intDigits, table.decimalSep);
                        digits[0].addDigit(formatter.intDigits);
                    }

                    if (formatter.significand == 0.0D && digits[2].ignoreZeros && !digits[0].isOwnedByCurrentThread()) {
                        integerOnly = true;
                        if (digits[0].isOwnedByCurrentThread()) {
                            negative = false;
                        }
                    }

                    if (!integerOnly) {
                        context.formatNumberFresh(formatter.significand, formatter.fracDigits, decimalSep);
                        digits[1].addDigit(formatter.fracDigits);
                        context.formatNumberFresh(formatter.scale, formatter.expDigits, decimalSep);
                        digits[2].addDigit(formatter.expDigits);
                    }
                } else {
                    formatter.computeDigits(number, digits[1].scale, -1, 14, true, 0);
                    negative = formatter.negative;
                    digits[0].addDigit(formatter.intDigits);
                    digits[1].addDigit(formatter.fracDigits);
                    digits[2].addDigit(formatter.expDigits);
                }
            }
        } else {
            boolean decoded;
            if (this.hasDate) {
                if (this.hasTime) {
                    decoded = date.decodeDateTime(table, value.number, this.trailingCount);
                } else {
                    decoded = date.decodeSerial(table, value.number, this.trailingCount);
                }
            } else {
                decoded = date.decodeTime(value.number, this.trailingCount);
            }

            if (!decoded) {
                out.addEntry('#', 255);
                context.releaseToken(scanner);
                return false;
            }
        }

        if (negative && (this.compareOp != 3 || this.compareValue != 0.0D)) {
            out.append('-');
        }

        boolean thaiDigits = false;

        while (true) {
            short op = (short) scanner.nextChar();
            switch (op) {
                case 0: {
                    if (!value.isNumber()) {
                        value.emit(out, context, context.getSettings());
                        continue;
                    }

                    NumberWriter writer = new NumberWriter(out, formatter);
                    writer.writeNumber(value.number, this.compareOp, this.compareValue);
                    writer.writeFormatted(table.decimalSep, thaiDigits);
                    continue;
                }
                case 1:
                case 2:
                case 3: {
                    char partIndex = scanner.nextChar();
                    DigitBuffer digitBuffer = digits[partIndex];
                    int left = digitBuffer.remainingDigits();

                    while (left > digitBuffer.scale) {
                        out.append(digitBuffer.nextDigit());
                        --left;
                        if (digitBuffer.roundUp && left > 0 && left % 3 == 0) {
                            out.append(table.groupSep);
                        }
                    }

                    char digit = '\u0000';
                    if (!digitBuffer.ignoreZeros && (this.mode != 6 || partIndex != '\u0002' || op != 3) ? left == digitBuffer.scale : left > 0) {
                        digit = digitBuffer.nextDigit();
                    } else if (op != 1 && (partIndex != '\u0000' || this.mode != 6 || !integerOnly)) {
                        if (op == 3) {
                            digit = ' ';
                        }
                    } else {
                        digit = '0';
                    }

                    if (digit != '\u0000') {
                        if (digit == ' ') {
                            out.addEntry('0', out.size);
                        } else {
                            out.append(digit);
                        }

                        int after = digitBuffer.remainingDigits();
                        if (digitBuffer.roundUp && after > 0 && after % 3 == 0) {
                            out.append(table.groupSep);
                        }
                    }

                    --digitBuffer.scale;
                    continue;
                }
                case 4: {
                    DigitBuffer whole = digits[0];

                    for (int left = whole.remainingDigits(); left > 0; --left) {
                        out.append(whole.nextDigit());
                    }

                    out.append(table.decimalSep);
                    continue;
                }
                case 5:
                    out.append(table.currencySymbol);
                    continue;
                case 6: {
                    char flags = scanner.nextChar();
                    out.append((flags & 1) == 0 ? formatCodes.exponentMark.ch : Character.toLowerCase(formatCodes.exponentMark.ch));
                    if (formatter.exponentNegative) {
                        out.append('-');
                        continue;
                    }

                    if ((flags & 2) != 0) {
                        out.append('+');
                    }
                    continue;
                }
                case 7:
                    out.append(formatCodes.percentMark);
                    continue;
                case 8:
                    if (integerOnly) {
                        out.addPatternEntry(formatCodes.slashMark, out.size);
                        continue;
                    }

                    out.append(formatCodes.slashMark);
                    continue;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 41:
                    break;
                case 15:
                case 16:
                case 17: {
                    char length = scanner.nextChar();
                    int from = 0;
                    int to = 0;
                    int index = 0;

                    // choose the morning or afternoon half of "AM/PM"
                    while (index < length) {
                        if (scanner.codeAt(index) != 47) {
                            ++index;
                            continue;
                        }

                        if (date.hour < 12) {
                            to = index;
                        } else {
                            from = index + 1;
                            to = length;
                        }
                        break;
                    }

                    while (from < to) {
                        out.append(scanner.charAtOffset(from++));
                    }

                    scanner.skip(length);
                    continue;
                }
                case 18:
                    if (scanner.nextChar() == formatCodes.underscoreMark.ch && scanner.charAtOffset(0) == '\u0012') {
                        // "_x" keeps the room of x: a space
                        scanner.skip(2);
                        out.append(' ');
                        continue;
                    }
                    out.append(scanner.charAtOffset(-1));
                    continue;
                case 19:
                    out.append(scanner, scanner.nextChar());
                    continue;
                case 20:
                    value.emit(out, context, context.getSettings());
                    continue;
                case 21:
                    out.fillPosition = out.size;
                    out.fillChar = scanner.nextChar();
                    continue;
                case 22:
                    out.addEntry(scanner.nextChar(), out.size);
                    continue;
                case 23:
                    out.append(table.dateSep);
                    continue;
                case 24:
                    out.append(table.timeSep);
                    continue;
                case 25:
                    out.append(scanner, scanner.nextChar());
                    scanner.advance();
                    scanner.advance();
                    continue;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                    break;
                case 42:
                    thaiDigits = true;

                    for (int index = 0; index < digits.length; ++index) {
                        digits[index].setZeroDigit('\u0e50');
                    }
                    continue;
                default:
                    context.releaseToken(scanner);
                    return true;
            }

            char count = scanner.nextChar();
            int field = 0;
            switch (op) {
                case 9:
                    switch (count) {
                        case '\u0001':
                        case '\u0002':
                            field = date.month;
                            break;
                        case '\u0003':
                            out.append(table.monthAbbrev(date.month));
                            continue;
                        case '\u0004':
                            out.append(table.monthName(date.month));
                            continue;
                        default:
                            out.append(table.monthName(date.month), 0, 1);
                            continue;
                    }
                    break;
                case 10:
                    switch (count) {
                        case '\u0001':
                        case '\u0002':
                            field = date.day;
                            break;
                        case '\u0003':
                            out.append(table.dayAbbrev(date.weekday));
                            continue;
                        default:
                            out.append(table.dayName(date.weekday));
                            continue;
                    }
                    break;
                case 11:
                    if (out.hasDecimal) {
                        count = '\u0004';
                    }

                    field = count < '\u0003' ? date.year % 100 : (int) date.year;
                    break;
                case 12:
                    field = scanner.nextChar() == '\u0000' ? (int) date.hour : (int) date.hour12;
                    break;
                case 13:
                    field = date.minute;
                    break;
                case 14:
                case 28:
                    if (op == 28) {
                        int elapsedStart = out.size;
                        formatter.formatFixed(date.getTotalSeconds(), out, decimalSep);

                        while (out.size - elapsedStart < count) {
                            out.insertChar('0', elapsedStart);
                        }
                    } else {
                        out.addEntry(date.second, count);
                    }

                    if (this.trailingCount != 0) {
                        out.append(table.decimalSep);
                        out.addEntry(date.millisecond, this.trailingCount);
                    }
                    continue;
                case 27:
                    field = date.getTotalMinutes();
                    break;
                case 29:
                    switch (count) {
                        case '\u0001':
                            out.addPatternEntry(date.eraAbbrev);
                            break;
                        case '\u0002':
                            out.addPatternEntry(date.eraShortName);
                            break;
                        default:
                            out.addPatternEntry(date.eraName);
                            break;
                    }
                    break;
                case 30:
                    // first year of an era is written as a single character
                    if (date.eraYear == 1 && date.year != 1911) {
                        out.append('\u5143');
                        continue;
                    }

                    field = date.eraYear;
                    break;
                case 31:
                    switch (count) {
                        case '\u0003':
                            out.append(table.altDayAbbrev(date.weekday));
                            break;
                        default:
                            out.append(table.altDayName(date.weekday));
                            break;
                    }
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                    break;
                default:
                    field = date.getTotalHours();
                    break;
            }

            out.addEntry(field, count);
        }
    }

    void applyScale(CellContext context, CellValue value) {
        double number = value.number;
        if (number != 0.0D) {
            NumberFormatter formatter = context.formatSpec;
            int exponent = this.trailingCount;
            int digitCount;
            switch (this.mode) {
                case 0:
                    digitCount = 15;
                    exponent = DoubleCodec.floorToInt(DoubleCodec.log10(number));
                    break;
                case 1:
                case 2:
                case 5:
                    digitCount = this.parts[1].position;
                    break;
                case 6: {
                    formatter.computeSignificand(number, this.parts[0].position, this.parts[2].position, this.repeatCount);
                    double fraction = formatter.integerPart + formatter.significand / formatter.scale;
                    if (formatter.negative) {
                        fraction = -fraction;
                    }
                    value.number = fraction;
                    return;
                }
                case 7:
                    digitCount = this.parts[0].position + this.parts[1].position;
                    exponent = DoubleCodec.floorToInt(DoubleCodec.log10(number));
                    break;
                default:
                    return;
            }

            value.number = DoubleCodec.roundToDecimals(number, digitCount - exponent);
        }

    }

    boolean ensureSpace() {
        return this.mode == 1 || this.mode == 2 || this.mode == 5 || this.mode == 7 || this.mode == 6;
    }
    /** The sections of the format code, split at the semicolons outside quotes. */
    private java.util.List<String> sections() {
        java.util.List<String> list = new java.util.ArrayList<String>();
        String code = toString();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\') {
                i++;
            } else if (c == ';' && !quoted) {
                list.add(code.substring(start, i));
                start = i + 1;
            }
        }
        list.add(code.substring(start));
        return list;
    }

    /** This section shows its numbers in a colour: it was read with a [Colour] (conditionIndex). */
    public boolean hasColor() {
        return this.conditionSeen;
    }

    /** The format puts positive (or all) numbers between parentheses. */
    public boolean hasParentheses() {
        return sections().get(0).indexOf('(') >= 0;
    }
}
