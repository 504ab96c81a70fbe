package com.mirafen.sheet;

/**
 * Escapes text for XML content and attribute values: &amp;, &lt;, &gt;, &quot; and &apos;.
 */
public final class XmlEscaper {

    private XmlEscaper() {
    }

    /**
     * Returns null for null; a text with nothing to escape is returned as is.
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String entity;
            switch (c) {
                case '&': entity = "&amp;"; break;
                case '<': entity = "&lt;"; break;
                case '>': entity = "&gt;"; break;
                case '"': entity = "&quot;"; break;
                case '\'': entity = "&apos;"; break;
                default: entity = null;
            }
            if (entity != null && out == null) {
                out = new StringBuilder(text.length() + 16).append(text, 0, i);
            }
            if (entity != null) {
                out.append(entity);
            } else if (out != null) {
                out.append(c);
            }
        }
        return out != null ? out.toString() : text;
    }
}
