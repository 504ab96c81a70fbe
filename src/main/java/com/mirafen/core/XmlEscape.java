/*
 * Escapes and unescapes text in the _xHHHH_ form: an underscore, an x, four hex digits and an
 * underscore. escape returns the input unchanged up to the first char that needs escaping, found
 * by firstUnsafe, and escapeFrom rewrites the rest. unescape works the same way with firstEscape
 * and unescapeFrom. A char needs escaping if it is illegal in XML and not part of a valid
 * surrogate pair, if it is a carriage return with no following line feed, or if it starts text
 * already shaped like an escape. In that last case only the leading underscore is escaped, so
 * unescape restores the literal text.
 */
package com.mirafen.core;

public class XmlEscape {

    public static String escape(String s, boolean uniform) {
        if (s == null)
            return null;
        // Null input, or a string that needs no change, is returned as the same instance.
        int pos = firstUnsafe(s);
        if (pos < 0)
            return s;
        return escapeFrom(s, pos, uniform);
    }

    /** Escapes with upper-case hex digits. */
    public static String escape(String s) {
        return escape(s, true);
    }

    public static String unescape(String s) {
        if (s == null)
            return null;
        int pos = firstEscape(s);
        if (pos < 0)
            return s;
        return unescapeFrom(s, pos);
    }

    private static int firstUnsafe(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (isEscapeAt(s, i) || isLoneCarriageReturn(s, i))
                return i;
            char c = s.charAt(i);
            // A valid high-low surrogate pair is kept whole and both chars are skipped; an
            // unpaired surrogate is unsafe.
            if (!isLegalChar(c)) {
                // Check for surrogate pairs
                if (i + 1 <= s.length() - 1 && Character.isHighSurrogate(c) && Character.isLowSurrogate(s.charAt(i + 1)))
                    i++;
                else
                    return i;
            }
        }
        return -1;
    }

    private static String escapeFrom(CharSequence s, int from, boolean uniform) {
        StringBuilder sb = new StringBuilder(s.length() + 20);
        // Copies the prefix already known to need no escaping.
        sb.append(s, 0, from);
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isEscapeAt(s, i) || isLoneCarriageReturn(s, i))
                appendEscaped(sb, c, uniform);
            else if (isLegalChar(c))
                sb.append(c);
            else if (i + 1 <= s.length() - 1 && Character.isHighSurrogate(c) && Character.isLowSurrogate(s.charAt(i + 1))) {
                sb.append(c);
                sb.append(s.charAt(++i));
            } else
                appendEscaped(sb, c, uniform);
        }
        return sb.toString();
    }

    public static String unescapeFrom(CharSequence s, int from) {
        StringBuilder sb = new StringBuilder(s.length());
        sb.append(s, 0, from);
        for (int i = from; i < s.length(); i++)
            if (isEscapeAt(s, i)) {
                sb.append(decodeEscapeAt(s, i));
                // Skips the rest of the seven-char escape; the loop's own increment covers the
                // last char. For example, "_x005F_x0041_" decodes _x005F_ to '_' and resumes at
                // the next x, giving "_x0041_".
                i += 6;
            } else
                sb.append(s.charAt(i));
        return sb.toString();
    }

    private static int firstEscape(CharSequence s) {
        for (int i = 0; i < s.length(); i++)
            if (isEscapeAt(s, i))
                return i;
        return -1;
    }

    private static void appendEscaped(StringBuilder sb, char c, boolean uniform) {
        String hex = uniform ? Integer.toHexString(c).toUpperCase() : Integer.toHexString(c);
        // Pads the hex to four digits, so '\r' (hex d) becomes _x000D_ when uniform and _x000d_
        // otherwise.
        int pad = 4 - hex.length();
        sb.append("_x");
        for (int i = 0; i < pad; i++)
            sb.append('0');
        sb.append(hex);
        sb.append('_');
    }

    private static boolean isLegalChar(char c) {
        // Surrogates fall outside these ranges; the callers handle them as pairs.
        return c >= 0x20 && c <= 0xD7FF
                || c == '\t' || c == '\n' || c == '\r'
                || c >= 0xE000 && c <= 0xFFFD;
    }

    private static boolean isLoneCarriageReturn(CharSequence s, int i) {
        if (i < 0 || i >= s.length())
            throw new AssertionError("Program error; position out of range");
        // A '\r' followed by '\n' is kept, and only a lone '\r' is escaped; for example, "a\rb"
        // becomes "a_x000D_b".
        return s.charAt(i) == '\r' && !(i + 1 < s.length() && s.charAt(i + 1) == '\n');
    }

    private static boolean isEscapeAt(CharSequence s, int i) {
        // _xxxx_
        return s.length() >= i + 7
                && s.charAt(i) == '_'
                && s.charAt(i + 1) == 'x'
                && Character.digit(s.charAt(i + 2), 16) != -1
                && Character.digit(s.charAt(i + 3), 16) != -1
                && Character.digit(s.charAt(i + 4), 16) != -1
                && Character.digit(s.charAt(i + 5), 16) != -1
                && s.charAt(i + 6) == '_';
    }

    private static char decodeEscapeAt(CharSequence s, int i) {
        if (!isEscapeAt(s, i))
            throw new AssertionError();
        // Four hex digits cannot exceed 0xFFFF, so the cast to char loses nothing.
        int n = Integer.parseInt(s.subSequence(i + 2, i + 6).toString(), 16);
        return (char) n;
    }


}
