/*
 * Scans a character buffer together with a parallel array of short class codes that a CharTable2
 * classifier assigns to each character. setSource or setText loads chars, and setFrom fills codes
 * from limit down to pos, with a 0 at codes[limit] as end marker. The match and parse methods
 * compare codes at pos and advance pos only on success. Their results are left in number,
 * intValue, shortValue, matchCount and markPos. Scanners with the same classifier can share one
 * codes array through setFrom or copyFrom, and fillPos records how far down that array has been
 * filled.
 */
package com.mirafen.core;

import com.mirafen.distribution.DoubleCodec;

public class TokenScanner
{
    public char chars[];

    /**
     * Class code per character; characters below 'a' are stored as their own value, and the rest
     * go through classifier.shortCodeOf.
     */
    public short codes[];

    public double number;

    public TokenScanner parent;

    /**
     * Position before the last successful string or word match, which restoreMark returns to.
     */
    public int markPos;

    public int intValue;

    /**
     * Set by parseNumber when a decimal separator is seen.
     */
    public boolean hasDigits;

    /**
     * Set by parseNumber once a group separator has been accepted.
     */
    public boolean hasRepeatedDigits;

    public boolean hasExponent;

    public int limit;

    public int pos;

    /**
     * Lowest index whose code has been filled; indices from fillPos up to limit are valid.
     */
    public int fillPos;

    public short shortValue;

    public int matchCount;

    public CharTable2 classifier;

    /**
     * True when chars was allocated by setText, so the next setText may overwrite it in place.
     */
    boolean sourceShared;

    /**
     * False when codes borrows another scanner's array; reset and setFrom then switch back to
     * codesBacking.
     */
    boolean codesShared;

    short codesBacking[];

    static final long digitValues[] = {};

    public final void advance()
    {
        pos++;
    }

    public final boolean atEnd()
    {
        return pos >= limit;
    }

    public final void retreat()
    {
        pos--;
    }

    /**
     * Fills codes for positions between pos and fillPos after pos has moved back. The fast path
     * copies characters below 'a', and at the first other character it hands the rest to
     * fillBackSlow.
     */
    public final void fillBack()
    {
        while(fillPos > pos) 
        {
            char ch;
            if((ch = chars[--fillPos]) >= 'a')
            {
                fillPos++;
                fillBackSlow();
                return;
            }
            codes[fillPos] = (short)ch;
        }
    }

    protected final void fillBackSlow()
    {
        while(fillPos > pos) 
        {
            fillPos--;
            codes[fillPos] = classifier.shortCodeOf(chars[fillPos]);
        }
    }

    public final void reset()
    {
        chars = null;
        fillPos = 0;
        limit = 0;
        pos = 0;
        sourceShared = false;
        if(!codesShared)
        {
            codes = codesBacking;
            codesShared = true;
        }
    }

    public final boolean matchSymbol(CharIndex m)
    {
        if(codes[pos] == m.index)
        {
            pos++;
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean matchCode(short code)
    {
        if(codes[pos] == code)
        {
            pos++;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Skips a run of digit codes; the loop relies on a non-digit code, such as the 0 at limit, to
     * stop.
     */
    public final boolean skipWord()
    {
        if(classifier.isDigit(codes[pos]))
        {
            while(classifier.isDigit(codes[++pos])) ;
            return true;
        } else
        {
            return false;
        }
    }

    // Reads up to 14 five-bit digits terminated by '=' as the raw bits of a double.
    public final boolean parseHexDouble()
    {
        int begin = pos;
        long bits = 0L;
        for(int max = begin + 14; pos < max;)
        {
            short ch = codes[pos++];
            if(ch < 50 || ch > 90)
            {
                break;
            }
            // Codes 50..90 index digitValues, and a negative entry marks a non-digit. Only '='
            // after at least one digit ends the value successfully; any other stop restores pos.
            long digit = digitValues[ch - 50];
            if(digit < 0L)
            {
                if(ch == '=' && pos > begin)
                {
                    number = Double.longBitsToDouble(bits);
                    return true;
                } else
                {
                    break;
                }
            }
            bits = bits << 5 | digit;
        }

        pos = begin;
        return false;
    }

    /** Matches a symbol of several chars (a keyword such as "General"), as matchPattern. */
    public final boolean matchSymbol(EncodedText s)
    {
        return matchPattern(s);
    }

    public final boolean matchSymbolNoSign(EncodedText s)
    {
        return matchPattern(s);
    }

    public final boolean skipSymbol(EncodedText s)
    {
        return matchPattern(s);
    }

    /**
     * Delegates to parseNumber with code 48 as the group separator and m.index as the decimal
     * separator.
     */
    public final boolean matchSymbolNoSign(CharIndex m)
    {
        return parseNumber((short)48, m.index);
    }

    public final boolean matchSymbolPair(CharIndex m, CharIndex n)
    {
        return parseNumber(m.index, n.index);
    }

    public final boolean matchCodeNoSign(short code)
    {
        return parseNumber((short)48, code);
    }

    public final boolean parseNumber(short groupSeparator, short decimalSeparator)
    {
        return parseNumber(groupSeparator, decimalSeparator, false);
    }

    // Parses a signed decimal number with optional group separators, fraction and exponent.
    public final boolean parseNumber(short groupSeparator, short decimalSeparator, boolean relaxed)
    {
        // Works on a local index p, so pos changes only on success. Leading spaces, tabs and
        // U+3000 are skipped only when the first code is not a digit.
        int p = pos;
        hasExponent = false;
        hasDigits = false;
        hasRepeatedDigits = false;
        short c = codes[p];
        if(c > 57 || c < 48)
        {
            for(char h = charAt(p); h == ' ' || h == '\t' || h ==  12288; h = charAt(p))
            {
                p++;
            }

            c = codes[p];
        }
        boolean neg = c == 45;
        if(neg || c == 43)
        {
            c = codes[++p];
        }
        if(c > 57 || c < 48)
        {
            // A number may start with the decimal separator only when a digit follows it.
            if(c != decimalSeparator || !classifier.isDigit(codes[p + 1]))
            {
                return false;
            }
        }
        long u;
        int d = 0;
        int e = 0;
        // Leading zeros are skipped; u holds at most 16 significant digits, and each further
        // integer digit raises the exponent e instead.
        for(; c == 48; c = codes[++p]);
        if(c <= 57 && c >= 48)
        {
            d++;
            u = c - 48;
            while(true)
            {
                if((c = codes[++p]) <= 57 && c >= 48)
                {
                    if(++d < 17)
                    {
                        u = u * 10L + (long)(c - 48);
                    } else
                    {
                        e++;
                    }
                    continue;
                }
                // A group separator is accepted only when three digits follow it. The first one
                // also needs a digit after pos just before it, and each later one must sit 4 codes
                // after the previous one. For "1,234,567" at pos 0, the commas at 1 and 5 both
                // pass.
                if(c != groupSeparator || (hasRepeatedDigits ? p < pos + 4 || codes[p - 4] != groupSeparator : p <= pos || !classifier.isDigit(codes[p - 1])) || !classifier.isDigit(codes[p + 1]) || !classifier.isDigit(codes[p + 2]) || !classifier.isDigit(codes[p + 3]))
                {
                    break;
                }
                hasRepeatedDigits = true;
            }
        } else
        {
            u = 0L;
        }
        if(c == decimalSeparator)
        {
            hasDigits = true;
            int q = p + 1;
            short last;
            while((last = codes[++p]) <= 57 && last >= 48);
            int o;
            // Trailing fraction zeros are trimmed first. Each digit that is taken decrements e,
            // and zeros before any significant digit are skipped without changing d. For "0.05", u
            // = 5 and e = -2.
            for(o = p - 1; o >= q && codes[o] == 48; o--);
            for(; q <= o && d < 17; e--)
            {
                short dd = codes[q++];
                if(dd == 48)
                {
                    if(d != 0)
                    {
                        u *= 10L;
                        d++;
                    }
                    continue;
                }
                u = u * 10L + (long)(dd - 48);
                d++;
            }

        }
        if((c = codes[p]) == 'E')
        {
            hasExponent = true;
            // After 'E', an optional sign must be followed by at least one digit, or the whole
            // number fails.
            short sign = codes[++p];
            boolean negExponent = sign == 45;
            if(negExponent || sign == 43)
            {
                sign = codes[++p];
            }
            if(sign > 57 || sign < 48)
            {
                return false;
            }
            int X = sign - 48;
            while((c = codes[++p]) <= 57 && c >= 48)
            {
                X = (X * 10 + c) - 48;
            }
            if(negExponent)
            {
                X = -X;
            }
            e += X;
        }
        // A number directly followed by a letter (unless relaxed), a second decimal separator,
        // '!', ':', '_' or a special-range code is rejected.
        if(classifier.isLetter(c) && !relaxed || c == decimalSeparator || c == '!' || c == ':' || c == '_' || classifier.isSpecialRange(c))
        {
            return false;
        }
        // Passes the mantissa and the decimal exponent to DoubleCodec.compose, and rejects a
        // result that is not finite.
        number = !neg ? DoubleCodec.compose((double)u, e) : DoubleCodec.compose((double)(-u), e);
        if(!DoubleCodec.isFinite(number))
        {
            return false;
        } else
        {
            pos = p;
            return true;
        }
    }

    protected final boolean parseHex(int n)
    {
        // A negative n reads one or more hex digits with no upper bound; otherwise exactly n are
        // required. Only uppercase A..F are accepted.
        boolean unlimited = n < 0;
        if(unlimited)
        {
            n = 0x7fffffff;
        }
        int start = pos;
        intValue = 0;
        int count = 0;
        short c = 0;
        for(; unlimited || count < n; count++)
        {
            c = codes[pos++];
            if(c <= 57 && c >= 48)
            {
                intValue = intValue * 16 + (c - 48);
            } else
            if(c <= 70 && c >= 65)
            {
                intValue = intValue * 16 + ((c - 65) + 10);
            } else
            {
                break;
            }
        }

        boolean ok = unlimited ? count > 0 : count == n;
        if(ok)
        {
            if(unlimited && c != 0)
            {
                pos--;
            }
        } else
        {
            pos = start;
        }
        return ok;
    }

    public final boolean parseIntAny()
    {
        return parseHex(-1);
    }

    public final boolean parseIntRange(int min, int max)
    {
        int start = pos;
        if(parseInt() && intValue >= min && intValue <= max)
        {
            return true;
        } else
        {
            pos = start;
            return false;
        }
    }

    public final boolean parseInt()
    {
        int start = pos;
        short c;
        boolean neg = false;
        // An optional '-' or '+' must be followed by a digit. The loop reads one code past the
        // last digit, which the pos-- undoes.
        if((c = codes[pos++]) != 0 && (!(neg = c == 45) && c != 43 || (c = codes[pos++]) != 0) && classifier.isDigit(c))
        {
            intValue = c - 48;
            while(classifier.isDigit(c = codes[pos++]))
            {
                intValue = (intValue * 10 + c) - 48;
            }
            pos--;
            if(neg)
            {
                intValue = -intValue;
            }
            return true;
        } else
        {
            pos = start;
            return false;
        }
    }

    public final boolean parseIntInRange(int min, int max)
    {
        int start = pos;
        if(parseUnsignedInt() && intValue >= min && intValue <= max)
        {
            return true;
        } else
        {
            pos = start;
            return false;
        }
    }

    public final boolean parseUnsignedInt()
    {
        int start = pos;
        short c;
        if(classifier.isDigit(c = codes[pos++]))
        {
            intValue = c - 48;
            while(classifier.isDigit(c = codes[pos++]))
            {
                intValue = (intValue * 10 + c) - 48;
            }
            pos--;
            return true;
        } else
        {
            pos = start;
            return false;
        }
    }

    public final boolean skipSymbol(CharIndex m)
    {
        int begin = pos;
        while(codes[pos] == m.index) 
        {
            pos++;
        }
        matchCount = pos - begin;
        return matchCount > 0;
    }

    /**
     * Returns -1 and restores pos when there is no digit or more than 4 codes are consumed;
     * "12345" therefore fails and "1234" gives 1234.
     */
    public final short parseShort()
    {
        int start = pos;
        do
        {
            short c;
            if((c = codes[pos++]) < 48 || c > 57)
            {
                break;
            }
            shortValue = (short)(c - 48);
            while((c = codes[pos++]) >= 48 && c <= 57)
            {
                shortValue = (short)((shortValue * 10 + c) - 48);
            }
            pos--;
            if(pos - start <= 4)
            {
                return shortValue;
            }
            break;
        } while(true);
        pos = start;
        return -1;
    }

    public final void skipSpaces()
    {
        // Skips only ' ' and U+3000, whereas skipWhitespace also skips tabs and line breaks.
        while(pos < limit && (chars[pos] == ' ' || chars[pos] ==  12288)) 
        {
            pos++;
        }
    }

    /**
     * Classifies each character of s with the same classifier, so it matches whatever the codes
     * match rather than the raw chars.
     */
    public final boolean matchString(String s)
    {
        int len = s.length();
        if(len == 0 || pos + len > limit)
        {
            return false;
        }
        for(int i = 0; i < len; i++)
        {
            if(classifier.shortCodeOf(s.charAt(i)) != codes[pos + i])
            {
                return false;
            }
        }

        markPos = pos;
        pos += len;
        return true;
    }

    public final boolean matchCodes(short seq[])
    {
        int len = seq.length;
        if(len == 0 || pos + len > limit)
        {
            return false;
        }
        for(int i = 0; i < len; i++)
        {
            if(seq[i] != codes[pos + i])
            {
                return false;
            }
        }

        markPos = pos;
        pos += len;
        return true;
    }

    /**
     * A negative offset is clamped so that pos never goes below 0, and it is undone if the match
     * fails.
     */
    public final boolean matchCodesOffset(short seq[], int offset)
    {
        if(pos + offset < 0)
        {
            offset = -pos;
        }
        pos += offset;
        if(matchCodes(seq))
        {
            return true;
        } else
        {
            pos -= offset;
            return false;
        }
    }

    public final boolean matchPattern(EncodedText s)
    {
        return matchCodes(s.codes);
    }

    public final boolean matchPatternOffset(EncodedText s, int offset)
    {
        return matchCodesOffset(s.codes, offset);
    }

    public final boolean matchWord(String s)
    {
        int len = s.length();
        if(len == 0 || pos + len > limit)
        {
            return false;
        }
        // Rejects a match that would split a word: "for" fails before "format" because the code
        // after it and the last 'r' are both word characters.
        if(classifier.isWordChar(codeAt(len)) && classifier.isWordChar(classifier.shortCodeOf(s.charAt(len - 1))))
        {
            return false;
        }
        for(int i = 0; i < len; i++)
        {
            if(classifier.shortCodeOf(s.charAt(i)) != codes[pos + i])
            {
                return false;
            }
        }

        markPos = pos;
        pos += len;
        return true;
    }

    public final boolean matchWordCodes(short seq[])
    {
        int len = seq.length;
        if(len == 0 || pos + len > limit)
        {
            return false;
        }
        if(classifier.isWordChar(codeAt(len)) && classifier.isWordChar(seq[len - 1]))
        {
            return false;
        }
        for(int i = 0; i < len; i++)
        {
            if(seq[i] != codes[pos + i])
            {
                return false;
            }
        }

        markPos = pos;
        pos += len;
        return true;
    }

    public final boolean matchWordPattern(EncodedText s)
    {
        return matchWordCodes(s.codes);
    }

    public final boolean matchWordCodesBounded(short seq[])
    {
        int len = seq.length;
        if(len == 0 || pos + len > limit)
        {
            return false;
        }
        short next;
        // Like matchWordCodes, but a following digit does not block the match, so a word may be
        // directly followed by a number.
        if(classifier.isWordChar(next = codeAt(len)) && !classifier.isDigit(next) && classifier.isWordChar(seq[len - 1]))
        {
            return false;
        }
        for(int i = 0; i < len; i++)
        {
            if(seq[i] != codes[pos + i])
            {
                return false;
            }
        }

        markPos = pos;
        pos += len;
        return true;
    }

    public final boolean matchWordPatternBounded(EncodedText s)
    {
        return matchWordCodesBounded(s.codes);
    }

    public final void skipWhitespace()
    {
        while(pos < limit && isWhitespace(chars[pos])) 
        {
            pos++;
        }
    }

    /**
     * Shares p's chars and codes arrays, and marks codes as borrowed so that this scanner's own
     * backing array is not replaced.
     */
    public final void copyFrom(TokenScanner p)
    {
        chars = p.chars;
        pos = p.pos;
        limit = p.limit;
        codes = p.codes;
        fillPos = p.fillPos;
        codesShared = false;
        sourceShared = false;
    }

    /**
     * Compares the remaining text from the end towards pos. With the same classifier, codes are
     * compared directly; otherwise p's chars are classified with this scanner's classifier.
     */
    public final boolean sameContent(TokenScanner p)
    {
        int len = limit - pos;
        if(len != p.limit - p.pos)
        {
            return false;
        }
        int a = pos;
        int b = p.pos;
        if(classifier == p.classifier)
        {
            do
            {
                if(len-- == 0)
                {
                    return true;
                }
            } while(codes[a + len] == p.codes[b + len]);
        } else
        {
            do
            {
                if(len-- == 0)
                {
                    return true;
                }
            } while(codes[a + len] == classifier.shortCodeOf(p.chars[b + len]));
        }
        return false;
    }

    /**
     * Succeeds only when the word ends exactly at limit; otherwise pos returns to the mark.
     */
    public final boolean matchWordAndSkip(short codes[])
    {
        boolean res;
        if((res = matchWordCodes(codes)) && pos < limit)
        {
            res = false;
            restoreMark();
        }
        return res;
    }

    public final boolean matchWordPatternAndSkip(EncodedText s)
    {
        return matchWordAndSkip(s.codes);
    }

    public final int indexOfSymbol(CharIndex m)
    {
        for(int i = pos; i < limit; i++)
        {
            if(codes[i] == m.index)
            {
                return i;
            }
        }

        return -1;
    }

    public int indexOfCode(short x, int end)
    {
        assert end <= limit;
        for(int i = pos; i < end; i++)
        {
            if(codes[i] == x)
            {
                return i;
            }
        }

        return -1;
    }

    public final int indexOfCodeToEnd(short x)
    {
        return indexOfCode(x, limit);
    }

    public final char charAt(int i)
    {
        // Returns '\0' outside 0..limit-1, which ends the whitespace loop in parseNumber at the
        // text's end.
        return i < 0 || i >= limit ? '\0' : chars[i];
    }

    public final char charAtOffset(int i)
    {
        i += pos;
        return i < 0 || i >= limit ? '\0' : chars[i];
    }

    public final char nextChar()
    {
        return pos >= limit ? '\0' : chars[pos++];
    }

    public final char peekChar()
    {
        return pos >= limit ? '\0' : chars[pos];
    }

    public final short nextCode()
    {
        return pos >= limit ? 0 : codes[pos++];
    }

    public final short peekCode()
    {
        return pos >= limit ? 0 : codes[pos];
    }

    public final int remaining()
    {
        return limit - pos;
    }

    public final String substring(int pos, int n)
    {
        return new String(chars, pos, n);
    }

    public final String consumeString(int n)
    {
        pos += n;
        return new String(chars, pos - n, n);
    }

    /**
     * The argument is an offset from the current pos; an index outside the text yields 0.
     */
    public final short codeAt(int pos)
    {
        pos += this.pos;
        return pos < 0 || pos >= limit ? 0 : codes[pos];
    }

    /**
     * Reuses the array from an earlier setText when it is large enough, and otherwise allocates a
     * new one and marks it as reusable. Codes are rebuilt each time.
     */
    public final void setText(String s)
    {
        int len = s.length();
        if(sourceShared && chars.length >= len)
        {
            pos = 0;
            limit = len;
            s.getChars(0, len, chars, 0);
        } else
        {
            setSource(s.toCharArray(), 0, s.length());
            sourceShared = true;
        }
        setFrom(null);
    }

    public TokenScanner setSource(TextBuffer cb)
    {
        sourceShared = false;
        chars = cb.buffer;
        pos = 0;
        // Uses cb.size rather than the buffer length as the limit.
        limit = cb.size;
        setFrom(null);
        return this;
    }

    public final void setSource(char source[], int pos, int limit)
    {
        sourceShared = false;
        chars = source;
        this.pos = pos;
        this.limit = limit;
        setFrom(null);
    }

    public final void setSource(EncodedText s)
    {
        setSource(s.chars, 0, s.chars.length);
    }

    public static final boolean isNotControl(char ch)
    {
        return !Character.isISOControl(ch);
    }

    public static final boolean isSpace(char ch)
    {
        return ch == ' ' || ch ==  12288;
    }

    public static final boolean isWhitespace(char ch)
    {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch ==  12288;
    }

    public final boolean isWhitespaceAt(int pos)
    {
        if(this.pos + pos >= limit)
        {
            return false;
        }
        pos = chars[this.pos + pos];
        return pos == 32 || pos == 9 || pos == 13 || pos == 10 || pos ==  12288;
    }

    /**
     * Skips the run of codes equal to the one at pos and returns the first code that differs, or 0
     * at the end: for "aab" at pos 0, it returns the code of 'b'.
     */
    public final short peekDifferentCode()
    {
        int i = pos + 1;
        do
        {
            if(i >= limit || codes[i] != codes[i - 1])
            {
                break;
            }
            i++;
        } while(true);
        return i >= limit ? 0 : codes[i];
    }

    public final void setFrom(TokenScanner p)
    {
        // With the same classifier, p's codes array is reused, filled down to pos, and p.fillPos
        // is updated so both scanners agree.
        boolean sharedCodes = p != null && classifier == p.classifier;
        if(sharedCodes)
        {
            codesShared = false;
            codes = p.codes;
            for(fillPos = p.fillPos; fillPos > pos;)
            {
                fillPos--;
                codes[fillPos] = classifier.shortCodeOf(chars[fillPos]);
            }

            p.fillPos = fillPos;
            return;
        }
        if(!codesShared)
        {
            codes = codesBacking;
            codesShared = true;
        }
        // The array grows to limit + 32 when it cannot hold limit plus the end marker.
        if(codes == null || codes.length <= limit)
        {
            codesBacking = codes = new short[limit + 32];
        }
        // The 0 written at limit stops the digit loops, since 0 is outside '0'..'9'.
        for(codes[fillPos = limit] = 0; fillPos > pos;)
        {
            char ch;
            if((ch = chars[--fillPos]) >= 'a')
            {
                fillPos++;
                fillBackSlow();
                return;
            }
            codes[fillPos] = (short) ch;
        }

    }

    /**
     * Moving to 0 may go below fillPos, so the missing codes are filled first.
     */
    public final void rewind()
    {
        pos = 0;
        fillBack();
    }

    public final void skip(int n)
    {
        pos += n;
    }

    /**
     * No source is set, so setSource or setText must be called before any scanning.
     */
    public TokenScanner(CellContext context)
    {
        classifier = CharTable.getInstance(context);
    }

    public TokenScanner(CellContext context, TextBuffer cb)
    {
        classifier = CharTable.getInstance(context);
        setSource(cb);
    }

    @Override
    public String toString()
    {
        return new String(chars, pos, limit - pos);
    }

    public final void restoreMark()
    {
        pos = markPos;
    }

    public void seek(int i)
    {
        pos = DoubleCodec.clamp(i, limit);
    }
}
