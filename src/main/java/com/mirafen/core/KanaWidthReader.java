/*
 * Converts text one character at a time between width forms, using the Unicode ranges tested in
 * nextChar. setSource loads a buffer and range, and mode picks one of three conversions (1, 2 or
 * 4); any other mode makes nextChar return 0. Each nextChar call reads buffer[pos] and maps it by
 * a fixed offset or a static lookup table, and a zero table entry means "no mapping". Mode 1 can
 * split one character into two by holding the second in pendingChar. Mode 2 can merge a halfwidth
 * kana with a following sound mark and consume both.
 */
package com.mirafen.core;

public class KanaWidthReader extends Composite
{
    /**
     * Indexed by ch - 0x309B for U+309B..U+30FE in mode 1; it is also indexed a second time with
     * its own result to find a voiced form.
     */
    protected static char kanaVoicedTable[];

    protected static char symbolWidthTable[];

    protected static char punctuationTable[];

    /**
     * Reverse of halfwidthKanaMapTable, indexed by ch - 0x3131 for U+3131..U+3164 (52 slots),
     * built in the static block.
     */
    protected static char jamoTable[];

    protected static char halfwidthKanaTable[];

    protected static char halfwidthKanaMapTable[];

    /**
     * Reverse of symbolWidthTable, indexed by ch - 0xA2 for U+00A2..U+00AF (14 slots), built in
     * the static block.
     */
    protected static char halfwidthSymbolTable[];

    protected static char halfwidthArrowTable[];

    protected static char voicedMarkTable[];

    /**
     * Indexed by c - 0x30A6; a nonzero entry allows mode 2 to merge the kana with a following
     * sound mark.
     */
    protected static char dakutenCheckTable[];

    static
    {
        kanaVoicedTable = "".toCharArray();
        dakutenCheckTable = "".toCharArray();
        voicedMarkTable = "".toCharArray();
        punctuationTable = "".toCharArray();
        halfwidthKanaTable = "".toCharArray();
        halfwidthArrowTable = "".toCharArray();
        halfwidthKanaMapTable = "".toCharArray();
        symbolWidthTable = "".toCharArray();
        jamoTable = new char[52];
        for(int i = 0; i < jamoTable.length; i++)
        {
            jamoTable[i] = 0;
        }

        // Inverts halfwidthKanaMapTable: an entry U+3131..U+3164 at index i makes jamoTable[entry
        // - 0x3131] = 0xFFA0 + i; for example, an entry U+3131 at i = 1 stores U+FFA1 at slot 0.
        // Other entries are skipped, which keeps the index within 0..51.
        for(int i = 0; i < halfwidthKanaMapTable.length; i++)
        {
            char ch = halfwidthKanaMapTable[i];
            if(ch <= '\u3130' || ch >= '\u3165')
            {
                continue;
            }
            jamoTable[ch - 12593] = (char)(i + 65440);
        }

        halfwidthSymbolTable = new char[14];
        for(int i = 0; i < halfwidthSymbolTable.length; i++)
        {
            halfwidthSymbolTable[i] = 0;
        }

        // Inverts symbolWidthTable the same way: an entry U+00A2..U+00AF at index i gives
        // halfwidthSymbolTable[entry - 0xA2] = 0xFFE0 + i.
        for(int i = 0; i < symbolWidthTable.length; i++)
        {
            char ch = symbolWidthTable[i];
            if(ch <= '\241' || ch >= '\260')
            {
                continue;
            }
            halfwidthSymbolTable[ch - 162] = (char)(i + 65504);
        }

    }

    /**
     * Source characters, read from pos up to the exclusive limit; setSource shares the array
     * passed in.
     */
    public char buffer[];

    public int limit;

    public int pos;

    /**
     * Selects the conversion in nextChar; clear leaves it unchanged.
     */
    public int mode;

    /**
     * Second half of a split mode 1 character; while hasPending is set, the next consuming call
     * returns it without reading buffer.
     */
    public char pendingChar;

    public boolean hasPending;

    /**
     * Drops the source and any pending character, so nextChar returns 0 until setSource is called
     * again.
     */
    @Override
    public void clear()
    {
        buffer = null;
        limit = 0;
        pos = 0;
        hasPending = false;
        pendingChar = 0;
    }

    /**
     * With consume false, nothing changes: pos stays put, no pending character is stored and a
     * sound mark is not skipped. A pending character lets a call succeed even after pos has
     * reached limit.
     */
    public char nextChar(boolean consume)
    {
        if(pos >= limit && !hasPending)
        {
            return 0;
        }
        char ch;
        char mapped;
        switch(mode)
        {
        default:
            return 0;

        // Mode 4 handles the halfwidth and fullwidth forms block; characters in the gaps between
        // its ranges fall through and come back unchanged.
        case 4: // '\004'
            ch = buffer[pos];
            if(consume)
            {
                pos++;
            }
            if(ch <= 65280)
            {
                break;
            }
            // U+FF01..U+FF5E shift down by 0xFEE0, so U+FF21 becomes 0x41.
            if(ch < 65375)
            {
                return (char)(ch - 65248);
            }
            if(ch <= 65376)
            {
                break;
            }
            if(ch < 65440)
            {
                return halfwidthKanaTable[ch - 65377];
            }
            if(ch <= 65439)
            {
                break;
            }
            if(ch < 65501)
            {
                // U+FFA0..U+FFDC; a zero entry keeps the original character.
                mapped = halfwidthKanaMapTable[ch - 65440];
                return mapped != 0 ? mapped : ch;
            }
            if(ch <= 65503)
            {
                break;
            }
            if(ch < 65511)
            {
                return symbolWidthTable[ch - 65504];
            }
            // Only U+FFE8..U+FFEE reach the arrow table.
            if(ch <= 65511 || ch >= 65519)
            {
                break;
            }
            return halfwidthArrowTable[ch - 65512];

        // Mode 2 goes the other way: ASCII and a few Latin-1 symbols are widened, and halfwidth
        // forms are mapped through the same tables as mode 4. nextIndex is taken before pos moves,
        // so it always points just past ch.
        case 2: // '\002'
        {
            int nextIndex = pos + 1;
            ch = buffer[pos];
            if(consume)
            {
                pos++;
            }
            if(ch <= ' ')
            {
                break;
            }
            // 0x21..0x7E shift up by 0xFEE0, so 'A' (0x41) becomes U+FF21, which is the exact
            // reverse of mode 4.
            if(ch < '\177')
            {
                return (char)(ch + 65248);
            }
            if(ch <= '\241')
            {
                break;
            }
            if(ch < '\260')
            {
                char halfwidth = halfwidthSymbolTable[ch - 162];
                return halfwidth != 0 ? halfwidth : ch;
            }
            if(ch > '\uFF60' && ch < '\uFFA0')
            {
                char c = halfwidthKanaTable[ch - 65377];
                // a following sound mark is combined with the kana into one character
                if(nextIndex < limit)
                {
                    char next = buffer[nextIndex];
                    // The dakuten mark U+FF9E only merges when the mapped kana lies in
                    // U+30A6..U+30FD and its check entry is nonzero; when it merges, the extra
                    // pos++ consumes the mark.
                    if(next == '\uFF9E' && c > '\u30A5' && c < '\u30FE' && dakutenCheckTable[c - 12454] != 0)
                    {
                        // For these, the voiced form is the next code point: U+30AB followed by
                        // U+FF9E yields U+30AC.
                        if(c > '\u30AA' && c < '\u30DC' || c == '\u30FD')
                        {
                            if(consume)
                            {
                                pos++;
                            }
                            return (char)(c + 1);
                        }
                        // U+30EF..U+30F2 have voiced forms 8 code points later, for example U+30EF
                        // to U+30F7.
                        if(c > '\u30EE' && c < '\u30F3')
                        {
                            if(consume)
                            {
                                pos++;
                            }
                            return (char)(c + 8);
                        }
                        if(c == '\u30A6')
                        {
                            if(consume)
                            {
                                pos++;
                            }
                            return '\u30F4';
                        }
                    }
                    // The handakuten mark U+FF9F adds 2 for U+30D0..U+30DB, with the same
                    // check-table test.
                    if(next == '\uFF9F' && c > '\u30CF' && c < '\u30DC' && dakutenCheckTable[c - 12454] != 0)
                    {
                        if(consume)
                        {
                            pos++;
                        }
                        return (char)(c + 2);
                    }
                }
                return c;
            }
            if(ch <= '\uFF9F')
            {
                break;
            }
            if(ch < '\uFFDD')
            {
                mapped = halfwidthKanaMapTable[ch - 65440];
                return mapped != 0 ? mapped : ch;
            }
            if(ch <= '\uFFE7' || ch >= '\uFFEF')
            {
                break;
            }
            return halfwidthArrowTable[ch - 65512];
        }

        // Mode 1 narrows fullwidth and wide characters back to halfwidth forms; a character split
        // into two gives its second half through pendingChar.
        case 1: // '\001'
        {
            // The pending character is returned before buffer is read, and pos does not move.
            if(hasPending)
            {
                if(consume)
                {
                    hasPending = false;
                }
                return pendingChar;
            }
            ch = buffer[pos];
            if(consume)
            {
                pos++;
            }
            if(ch <= '\u2189')
            {
                break;
            }
            if(ch < '\u2194')
            {
                // U+218A..U+2193 shift by 0xDE59 into the high halfwidth range.
                return (char)(ch + 56921);
            }
            if(ch <= '\u2501')
            {
                break;
            }
            if(ch < '\u25CC')
            {
                // Between U+2502 and U+25CB, only these three characters have mappings; the others
                // are returned unchanged.
                switch(ch)
                {
                case 9474: 
                    return '\uFFE8';

                case 9632: 
                    return '\uFFED';

                case 9675: 
                    return '\uFFEE';
                }
                break;
            }
            if(ch <= '\u3000')
            {
                break;
            }
            if(ch < '\u300E')
            {
                // U+3001..U+300D; a zero entry keeps the character.
                mapped = punctuationTable[ch - 12289];
                return mapped != 0 ? mapped : ch;
            }
            if(ch <= '\u309A')
            {
                break;
            }
            if(ch < '\u30FF')
            {
                // U+309B..U+30FE: a zero entry leaves the kana as it is. A nonzero voicedMarkTable
                // entry means the kana is split into a base plus a mark, and the mark is stored
                // for the next consuming call.
                char c = kanaVoicedTable[ch - 12443];
                if(c == 0)
                {
                    return ch;
                }
                char pending = voicedMarkTable[ch - 12443];
                if(pending == 0)
                {
                    return c;
                }
                if(consume)
                {
                    pendingChar = pending;
                    hasPending = true;
                }
                // The mapped value is looked up once more in the same table, and a nonzero result
                // replaces it.
                char voiced = kanaVoicedTable[c - 12443];
                if(voiced == 0)
                {
                    return c;
                } else
                {
                    return voiced;
                }
            }
            if(ch <= '\u3130')
            {
                break;
            }
            if(ch < '\u3165')
            {
                // Uses the reverse table from the static block, so an unmapped jamo yields 0
                // rather than ch.
                return jamoTable[ch - 12593];
            }
            if(ch <= '\uFF00')
            {
                break;
            }
            if(ch < '\uFF5F')
            {
                // U+FF01..U+FF5E down to ASCII, as in mode 4.
                return (char)(ch - 65248);
            }
            if(ch <= '\uFFDF' || ch >= '\uFFE7')
            {
                break;
            }
            return symbolWidthTable[ch - 65504];
        }
        }
        // Reached by every break: characters outside the handled ranges come back unchanged.
        return ch;
    }

    public char nextChar()
    {
        return nextChar(true);
    }

    public void setSource(String text)
    {
        setSource(text.toCharArray(), 0, text.length());
    }

    /**
     * Resets any pending character, so output from the previous source does not leak into the new
     * one.
     */
    public void setSource(char source[], int start, int limit)
    {
        buffer = source;
        pos = start;
        this.limit = limit;
        hasPending = false;
        pendingChar = 0;
    }

    /**
     * Mode is set before the source is loaded; the short value is stored as an int.
     */
    public KanaWidthReader(String text, short mode)
    {
        this.mode = mode;
        setSource(text);
    }

    public KanaWidthReader()
    {
    }
}
