package com.mirafen.formula;

import com.mirafen.core.CharIndex;
import com.mirafen.core.TextBuffer;

/**
 * Reads a number from text with given group and decimal separators (for NUMBERVALUE and VALUE):
 * optional sign, digits with group separators, a decimal part, an exponent and a trailing %.
 * After a failed try, next retries with the separators swapped and skip retries ignoring group
 * separators.
 */
public class NumberText {
    String text = "";
    char group = ',';
    char decimal = '.';
    boolean ignoreGroups;
    boolean valid;
    public double value;

    public void load(TextBuffer source) {
        this.text = source == null ? "" : source.toString().trim();
        this.valid = false;
        this.ignoreGroups = false;
    }

    public void setFrom(TextBuffer source) {
        load(source);
    }

    /** Parses with the given separators; true when the whole text is a number. */
    public boolean matchSeparators(CharIndex groupSeparator, CharIndex decimalSeparator) {
        this.group = groupSeparator.ch;
        this.decimal = decimalSeparator.ch;
        return parse();
    }

    /** Parses with the separators of a locale (java.util.Locale or its name), else the defaults. */
    public boolean parseNumber(Object locale) {
        java.util.Locale l = locale instanceof java.util.Locale ? (java.util.Locale) locale
            : locale != null ? java.util.Locale.forLanguageTag(locale.toString().replace('_', '-')) : java.util.Locale.US;
        java.text.DecimalFormatSymbols symbols = java.text.DecimalFormatSymbols.getInstance(l);
        this.group = symbols.getGroupingSeparator();
        this.decimal = symbols.getDecimalSeparator();
        return parse();
    }

    public void next() {
        char g = group;
        group = decimal;
        decimal = g;
        parse();
    }

    public void skip() {
        ignoreGroups = true;
        parse();
    }

    public boolean isValid() {
        return valid;
    }

    boolean parse() {
        StringBuilder sb = new StringBuilder();
        String s = text.replace(" ", "");
        double scale = 1;
        while (s.endsWith("%")) {
            scale /= 100;
            s = s.substring(0, s.length() - 1);
        }
        boolean seenDecimal = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == decimal && !seenDecimal) {
                sb.append('.');
                seenDecimal = true;
            } else if (c == group && !seenDecimal) {
                if (!ignoreGroups && (i == 0 || !Character.isDigit(s.charAt(i - 1)))) {
                    valid = false;
                    return false;
                }
            } else {
                sb.append(c);
            }
        }
        try {
            value = Double.parseDouble(sb.toString()) * scale;
            valid = !sb.toString().isEmpty() && !Double.isNaN(value) && !sb.toString().matches(".*[a-df-zA-DF-Z].*");
        } catch (NumberFormatException e) {
            valid = false;
        }
        return valid;
    }
}
