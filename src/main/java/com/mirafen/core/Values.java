package com.mirafen.core;

/**
 * Null-safe tests of text and flag values read from documents.
 */
public final class Values {

    private Values() {
    }

    /**
     * Whether text is null or empty.
     *
     * @param trim when true, text of white space only counts as empty too
     */
    public static boolean isEmpty(String text, boolean trim) {
        return text == null || (trim ? text.trim().length() == 0 : text.length() == 0);
    }

    public static boolean hasText(String text, boolean trim) {
        return !isEmpty(text, trim);
    }

    /**
     * A flag read as a Boolean, a number (nonzero is true) or text ("1", "true", "on"); anything
     * else, null included, gives the default.
     */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on")) {
                return true;
            }
            if (s.equals("0") || s.equalsIgnoreCase("false") || s.equalsIgnoreCase("off")) {
                return false;
            }
        }
        return defaultValue;
    }
}
