package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;

/**
 * Reads a number format code as written in chart XML. When the book cannot parse a code as it
 * is, normalize rewrites it into the plain form: locale and currency tags [$sym-lcid] become the
 * symbol, padding (_x) becomes a space and repeat fills (*x) are dropped.
 */
public class Parser extends TokenScanner {
    public Parser(CellContext context, TextBuffer code) {
        super(context, code);
    }

    public void normalize() {
        String s = toString();
        StringBuilder out = new StringBuilder(s.length());
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                out.append(c);
            } else if (quoted) {
                out.append(c);
            } else if (c == '[' && s.startsWith("[$", i) && s.indexOf(']', i) > 0) {
                int end = s.indexOf(']', i);
                String inner = s.substring(i + 2, end);
                int dash = inner.indexOf('-');
                out.append(dash < 0 ? inner : inner.substring(0, dash));
                i = end;
            } else if (c == '\\' && i + 1 < s.length()) {
                out.append(c).append(s.charAt(++i));
            } else if (c == '_' && i + 1 < s.length()) {
                out.append(' ');
                i++;
            } else if (c == '*' && i + 1 < s.length()) {
                i++;
            } else {
                out.append(c);
            }
        }
        setText(out.toString());
    }
}
