package com.mirafen.sheet;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.opc.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * State shared by the readers and writers of one package: the VML shape types written so far, and
 * the reading of SpreadsheetML run properties.
 */
public class PackageContext implements ResourceResolver {

    /**
     * VML shape types already written, by type id.
     */
    public HashMap shapeCache = new HashMap();

    /**
     * Names of the external workbooks of the package; external reference n is at index n - 1.
     */
    public ArrayList externalBooks = new ArrayList();

    /**
     * Resolves a part name against a folder, as PathUtil.resolve does.
     */
    public static String resolvePath(String folder, String target) {
        return PathUtil.resolve(folder, target);
    }

    /**
     * Applies a run properties element (rPr) to a text style: b, i, strike, u, vertAlign, sz (in
     * points; the style keeps twips), rFont, charset and color (indexed or rgb). A null element
     * leaves the style as it is.
     */
    public void readRunProperties(Element rPr, TextStyle style) {
        if (rPr == null) {
            return;
        }
        NodeList children = rPr.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element e = (Element) node;
            String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
            String val = XmlUtils.getAttribute(e, "val");
            if (name.equals("b")) {
                style.bold = isOn(val);
            } else if (name.equals("i")) {
                style.italic = isOn(val);
            } else if (name.equals("strike")) {
                style.strikethrough = isOn(val);
            } else if (name.equals("u")) {
                style.underline = val == null || !val.equals("none");
            } else if (name.equals("vertAlign")) {
                style.superscript = "superscript".equals(val);
                style.subscript = "subscript".equals(val);
            } else if (name.equals("sz") && val != null) {
                style.fontSize = (int) Math.round(Double.parseDouble(val) * 20);
            } else if (name.equals("rFont") && val != null) {
                style.setFontName(val);
            } else if (name.equals("charset") && val != null) {
                style.charset = Integer.parseInt(val);
            } else if (name.equals("color")) {
                PaletteColor color = readColor(e);
                if (color != null) {
                    style.setShadowColor(color);
                }
            }
        }
    }

    /**
     * Replaces each workbook index "[n]" outside quotes by the name of external workbook n, and
     * drops "[0]", which is the package's own workbook. Unknown indexes are left as they are.
     */
    @Override
    public String resolveFormula(String formula) {
        if (formula == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(formula.length());
        boolean quoted = false;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            int close = c == '[' && !quoted ? formula.indexOf(']', i) : -1;
            if (close > i + 1 && isDigits(formula, i + 1, close)) {
                int index = Integer.parseInt(formula.substring(i + 1, close));
                if (index == 0) {
                    i = close;
                    continue;
                }
                if (index <= externalBooks.size()) {
                    out.append('[').append(externalBooks.get(index - 1)).append(']');
                    i = close;
                    continue;
                }
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static boolean isDigits(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOn(String val) {
        return val == null || val.equals("1") || val.equalsIgnoreCase("true");
    }

    private static PaletteColor readColor(Element color) {
        if (XmlUtils.getBooleanAttribute(color, "auto")) {
            return new PaletteColor(true);
        }
        String indexed = XmlUtils.getAttribute(color, "indexed");
        if (indexed != null) {
            return new PaletteColor(Integer.parseInt(indexed));
        }
        String rgb = XmlUtils.getAttribute(color, "rgb");
        if (rgb != null) {
            return new PaletteColor(XmlUtils.parseHex(rgb) & 0xFFFFFF, false);
        }
        return null;
    }
}
