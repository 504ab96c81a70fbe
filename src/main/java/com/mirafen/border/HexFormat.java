/*
 * Formats an int as upper-case hex: toUnsignedHex gives all eight digits, e.g. -1 as FFFFFFFF, and
 * toHexWord the low six, e.g. 0x1234 as 001234.
 */
package com.mirafen.border;

public class HexFormat {
    public static String toUnsignedHex(int i1) {
        return (Long.toHexString(0x100000000L | 0xffffffffL & i1)).substring(1).toUpperCase();
    }

    public static String toHexWord(int i1) {
        return (Integer.toHexString(0x80000000 | i1)).substring(2).toUpperCase();
    }
}
