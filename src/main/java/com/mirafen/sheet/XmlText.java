package com.mirafen.sheet;

/**
 * Text written into drawing XML, escaped as XmlEscaper does.
 */
public final class XmlText {

    private XmlText() {
    }

    public static String escape(String text) {
        return XmlEscaper.escape(text);
    }
}
