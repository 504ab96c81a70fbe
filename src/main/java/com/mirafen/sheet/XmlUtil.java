package com.mirafen.sheet;

/**
 * Values written into pivot cache XML, escaped as XmlEscaper does.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    public static String escape(String text) {
        return XmlEscaper.escape(text);
    }
}
