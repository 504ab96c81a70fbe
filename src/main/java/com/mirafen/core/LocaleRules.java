package com.mirafen.core;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Locale rules for writing number format codes.
 */
public final class LocaleRules {

    private LocaleRules() {
    }

    private static Locale localeOf(int id) {
        return new Locale(CollationFactory.languageCode(id), CollationFactory.countryCode(id));
    }

    /**
     * Whether the currency symbol of the locale must be quoted in a format code: it holds
     * letters, which would otherwise be read as format codes ("kr", "Kč").
     */
    public static boolean quotesCurrency(int id) {
        String symbol = DecimalFormatSymbols.getInstance(localeOf(id)).getCurrencySymbol();
        for (int i = 0; i < symbol.length(); i++) {
            if (Character.isLetter(symbol.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether literal chars must be escaped in the locale's format codes: its separators are not
     * the ',' and '.' of the codes, so a literal ',' or '.' would be misread.
     */
    public static boolean escapesLiterals(int id) {
        DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(localeOf(id));
        return s.getDecimalSeparator() != '.' || s.getGroupingSeparator() != ',';
    }

    /**
     * Whether every literal is escaped: in right-to-left languages, so that literals keep their
     * place in the mixed-direction text.
     */
    public static boolean escapesAllLiterals(int id) {
        return CollationFactory.getKind(id) == 4;
    }
}
