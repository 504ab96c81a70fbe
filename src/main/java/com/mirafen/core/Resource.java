package com.mirafen.core;

/**
 * Base for string resource tables whose entries hold tagged records.
 */
public abstract class Resource extends Version {

    /**
     * Translation tables, indexed by source page * 4 + target page.
     */
    private int[][] table;

    protected Resource(int resourceVersion) {
        super(resourceVersion, 0, 0);
        table = new int[16][];
    }

    /**
     * Keeps bits 16..29 as the page, dropping the sign bit and bit 30; 0x40010005 gives page 1.
     * Pages must be 0..3, or page * 4 + page falls outside the 16 slots.
     */
    private static int pageOf(int value) {
        return (value & 0x3fff0000) >>> 16;
    }

    private int[] tableFor(int key, int value) {
        return table[pageOf(key) * 4 + pageOf(value)];
    }

    /**
     * Translates a code to the given page.
     * @param code the code to look up
     * @param page the target page
     * @return the code itself if it is negative or already on that page, otherwise its entry
     *  in the translation table
     */
    public final int lookup(int code, int page) {

        // Bit 30 stays in page here but pageOf drops it, so 0x40010000 and 0x00010000 pick the
        // same table.
        page = (page & 0x7fff0000);


        // Negative codes and codes already on the target page come back unchanged, with no table
        // access.
        if((code < 0) || ((code & 0x7fff0000) == page)) {
            return code;
        }

        // The low 16 bits index the table. For example, code 0x00020007 to page 1 reads slot 2 * 4
        // + 1 = 9, entry 7.
        int[] p = tableFor(code & 0x7fff0000, page);
        return p[code & 0xffff];
    }

    /**
     * Returns the low 16 bits only when the translated code lands on page, else -1. page is
     * compared unmasked, so it must carry no low bits and no sign bit.
     */
    protected final int lookupIndex(int code, int page) {
        if(code >= 0) {
            int c = lookup(code, page);
            if((c & 0x7fff0000) == page) {
                return c & 0xffff;
            }
        }

        return -1;
    }

    /**
     * The raw entry of a message id, read from the table the subclass provides: messages
     * (StringSource), labels (Labeled) or names (Named).
     */
    public String stringAt(int index) {
        if (this instanceof StringSource) {
            return ((StringSource) this).getMessage(index);
        }
        if (this instanceof Labeled) {
            return ((Labeled) this).labelFor(index);
        }
        if (this instanceof Named) {
            return ((Named) this).getName(index);
        }
        return null;
    }


    // Each record is a key char, two length chars (low and high half), then the text.
    public String findRecord(short key, String s) {
        if(s != null) {
            // Each pass needs at least three chars (key plus two length chars). A shorter trailing
            // fragment is ignored.
            for(int i = 0, len = s.length(); i + 2 < len; )     {
                short c = (short) s.charAt(i++);
                // Length chars 0x0005, 0x0000 give 5. A length running past the end of s makes
                // substring throw.
                int end = s.charAt(i++) & 0xffff | s.charAt(i++) << 16;

                // The first record with a matching key wins; later duplicates are never seen.
                if(c == key) {
                    return s.substring(i, i + end);
                }

                i += end;
            }
        }

        return null;
    }

    public String recordAt(short key, int index) {
        return findRecord(key, stringAt(index));
    }

    public String firstRecord(String s) {
        return findRecord((short) 1, s);
    }

    public String stringOf(int index) {
        String s = stringAt(index);
        return firstRecord(s);
    }

    /**
     * s must hold a key-1 record, since the result of findRecord is used without a null check.
     */
    public String[] splitList(String s) {
        s = findRecord((short) 1, s);
        // One more entry than separators: "a;b;" gives 3 entries, the last one empty.
        int count = 1;

        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == ';') {
                count++;
            }
        }

        String [] r = new String[count];
        int start = 0;
        for(int i = 0; i < count; i++, start++) {
            int end = s.indexOf(";", start);
            if(end >= 0) {
                r[i] = s.substring(start, end);
            } else {
                r[i] = s.substring(start);
            }
            // The loop's start++ steps past the ';'. For "a;b", end is 1, so the next search
            // starts at 2.
            start = end;
        }
        return r;
    }

    public String[] splitAt(int index) {
        return splitList(stringAt(index));
    }

    public EncodedText encodedText(CharTable ct, String def) {
        // A blank resource holds no record: its text is blank.
        String text = findRecord((short) 1, def);
        return new EncodedText(ct, text != null ? text : "");
    }

    public EncodedText encodedText(CharTable ct, int index) {
        return encodedText(ct, stringAt(index));
    }

    public EncodedText encodedText(CellContext ctx, int index) {
        return encodedText(CharTable.getInstance(ctx), stringAt(index));
    }

    public CharIndex firstChar(CharTable ct, String s) {
        // Only the first char of the key-2 record is used. A missing or empty record gives null.
        s = findRecord((short) 2, s);
        if(s == null || s.length() < 1) {
            return null;
        }

        return new CharIndex(ct, s.charAt(0));
    }

    public CharIndex firstChar(CharTable ct, int index) {
        return firstChar(ct, stringAt(index));
    }

    public CharIndex firstChar(CellContext ctx, int index) {
        return firstChar(CharTable.getInstance(ctx), stringAt(index));
    }

    /** The symbol char of a message id (its key-2 record), coded for the context. */
    public CharIndex charFor(CellContext ctx, int index) {
        return firstChar(ctx, index);
    }

    /** The text of a message id, coded for the context. */
    public EncodedText textFor(CellContext ctx, int index) {
        return encodedText(ctx, index);
    }

    public static byte[] toBytes(String s) {
        return bytesFrom(s, 0);
    }

    public static byte[] bytesFrom(String s, int start) {
        return toBytes(s, start);
    }

    public static byte[] rawBytes(String s) {
        return toBytes(s, 0);
    }

    // Each char becomes two bytes, low byte first.
    public static byte[] toBytes(String s, int start) {
        // Two bytes per char from start on, low byte first: "A" (0x0041) gives {0x41, 0x00}.
        byte [] bts = new byte[(s.length() - start) * 2];
        for(int i = 0; i < bts.length; i += 2) {
            char c = s.charAt(start + i / 2);
            bts[i] = (byte) (c & 0xff);
            bts[i + 1] = (byte) ((c & 0xff00) >> 8);
        }
        return bts;
    }

    public byte[] recordBytes(int index) {
        // A missing or empty key-5 record yields null, not an empty array.
        String s = recordAt((short) 5, index);

        if(s == null || s.length() < 1) {
            return null;
        }

        return toBytes(s);
    }

    public byte[] rawRecordBytes(int index) {
        String s = recordAt((short) 10, index);
        if(s == null || s.length() < 1) {
            return null;
        }
        return rawBytes(s);

    }

    public static String formatTemplate(String templ, String p1, String p2, String p3) {
        TextBuffer sb = new TextBuffer();
        for(int i = 0, len = templ.length(); i < len; i++) {
            char c= templ.charAt(i);
            // A '%' as the last char is copied literally.
            if(c != '%' || !(i < len - 1 )) {
                sb.append(c);
                continue;
            }

            // The char after '%' is always consumed, so an unknown pair such as "%x" produces
            // nothing.
            switch(templ.charAt(++i)) {
                case '1':
                    sb.append(p1);
                    break;
                case '2':
                    sb.append(p2);
                    break;
                case '3':
                    sb.append(p3);
                    break;
                case '%':
                    sb.append('%');
                    break;
            }
        }

        return sb.toString();
    }

    public static String formatTemplate(String templ, String p1, String p2) {
        return formatTemplate(templ, p1, p2, null);
    }

    public static String formatTemplate(String templ, String p1) {
        return formatTemplate(templ, p1, null, null);
    }

    public String formatRecord(int index, String p1, String p2, String p3) {
        String templ = stringOf(index);
        return formatTemplate(templ, p1, p2, p3);

    }

    public String formatRecord(int index, String p1, String p2) {
        return formatRecord(index, p1, p2, null);
    }

    public String formatRecord(int index, String p1) {
        return formatRecord(index, p1, null, null);
    }


    /**
     * Marker type of namedFlags.
     */
    public static interface Named {
        String getName(int id);
    }

    /**
     * A table of messages looked up by id.
     */
    public static interface StringSource {
        String getMessage(int id);
    }

    /**
     * A table of command labels looked up by id.
     */
    public static interface Labeled {
        String labelFor(int id);
    }

    /**
     * Marker type of tagFlags.
     */
    public static interface Tag {
    }

    private static int[] masks = {
        0x40000000,
        0x40000000,
        0x40010000,
        0x40010000
    };

    public static class ClassFlags extends CollationFactory.FlagSet {
        private Class type;

        public ClassFlags(Class type) {
            super(true, false, false, true);
            this.type = type;
        }
    }


    protected static ClassFlags namedFlags = new ClassFlags(Named.class);

    protected static ClassFlags tagFlags = new ClassFlags(Tag.class);

    private static ClassFlags[] flagTypes = {
        namedFlags, tagFlags
    };

}
