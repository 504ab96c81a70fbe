/*
 * Applies shape XML elements to a cell model's note text object and object anchor.
 * applyLockOptions is the main path: it ensures a note exists, reads move, size and text-lock
 * flags, applies the x:Anchor list, maps alignment names to codes and ends with the applyExtra
 * hook. Anchor parsing sets first and last cells from a comma-separated list and scales the
 * offsets against a rectangle computed by the workbook's ObjectModel. Font elements under a div
 * set the note's font and text, and style strings become key/value maps for overridable hooks.
 */
package com.mirafen.sheet;

import com.mirafen.border.CellFormat2;
import com.mirafen.border.Rect;
import com.mirafen.border.Rectangle2;
import com.mirafen.border.TextStyle;
import com.mirafen.core2.CellModel;
import com.mirafen.opc.XmlUtils;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * Handles shape objects.
 */
public class ShapeHandler {
    protected Cell context;

    /**
     * Returns the integer after the first "_s" in the id attribute, so "box_s12" gives 12. It
     * returns -1 when the marker is absent or any exception occurs, as with "a_s_s3", whose
     * remainder "_s3" does not parse.
     */
    public int parseId(Element element) {
        int shapeId = 1025;
        try {
            String id = XmlUtils.getAttribute(element, "id");
            int marker = id.indexOf("_s");
            if (marker == -1)
            {
                return -1;
            }
            String number = id.substring(marker + 2);
            if (number == null)
            {
                return -1;
            }
            return Integer.parseInt(number);
        }
        catch (Exception ex) {
        }
        return -1;
    }

    protected boolean applyLockOptions(Element element, CellModel ch) {
        // A missing note is created first so the later steps have a cf to write to.
        TextObject cf = ch.note;
        if (cf == null) {
            ch.ensureNote();
            cf = ch.note;
        }
        // The content ref must be an ObjectAnchor; this cast is not guarded, so another type
        // throws out of this method.
        ObjectAnchor anchor = (ObjectAnchor) ch.getContentRef();
        // Both flags start true and stay so if their element is absent. Text that is null, empty
        // or "true" in any case gives true, and other text such as "0" gives false; LockText sets
        // cf.autoSize by the same rule.
        anchor.fixedPosition = true;
        anchor.hasAnchor = true;
        Element option = XmlUtils.getChildElement(element, "x:MoveWithCells");
        if (option != null) {
            String s_1 = XmlUtils.getTextValue(option);
            anchor.fixedPosition = (s_1 == null) || (s_1.length() == 0) || (s_1.equalsIgnoreCase("true"));
        }
        option = XmlUtils.getChildElement(element, "x:SizeWithCells");
        if (option != null) {
            String s_1 = XmlUtils.getTextValue(option);
            anchor.hasAnchor = (s_1 == null) || (s_1.length() == 0) || (s_1.equalsIgnoreCase("true"));
        }
        Element anchorElement = XmlUtils.getChildElement(element, "x:Anchor");
        Element textOption = XmlUtils.getChildElement(element, "x:LockText");
        if (textOption != null) {
            String s_1 = XmlUtils.getTextValue(textOption);
            cf.autoSize = (s_1 == null) || (s_1.length() == 0) || (s_1.equalsIgnoreCase("true"));
        }
        // applyAnchor catches its own exceptions, so a malformed anchor does not stop the
        // alignment steps or applyExtra.
        if (anchorElement != null) {
            applyAnchor(ch, anchorElement);
        }
        textOption = XmlUtils.getChildElement(element, "x:TextHAlign");
        if (textOption != null) {
            String s_1 = XmlUtils.getTextValue(textOption);
            // Missing or unrecognised text maps to 0. Horizontal codes pass through
            // CellFormat2.mapFlag, and vertical codes through unmapCode.
            int hAlign = (s_1 == null) ? 0 : horizontalAlignCode(s_1);
            cf.getTextStyle().setAlignH(CellFormat2.mapFlag(hAlign));
        }
        textOption = XmlUtils.getChildElement(element, "x:TextVAlign");
        if (textOption != null) {
            String s_1 = XmlUtils.getTextValue(textOption);
            int vAlign = (s_1 == null) ? 0 : verticalAlignCode(s_1);
            int vAlignCode = CellFormat2.unmapCode(vAlign);
            cf.getTextStyle().setVertical(vAlignCode);
        }
        applyExtra(element, ch);
        return true;
    }

    /**
     * Case-insensitive; "Justified" and "Justify" both give 4, and unmatched names give 0.
     */
    int horizontalAlignCode(String str) {
        if (str.equalsIgnoreCase("left")) {
            return 1;
        } else if (str.equalsIgnoreCase("Center")) {
            return 2;
        } else if (str.equalsIgnoreCase("Right")) {
            return 3;
        } else if (str.equalsIgnoreCase("Justified")) {
            return 4;
        } else if (str.equalsIgnoreCase("Justify")) {
            return 4;
        } else if (str.equalsIgnoreCase("Distributed")) {
            return 7;
        }
        return 0;
    }

    int verticalAlignCode(String str) {
        if (str.equalsIgnoreCase("Top")) {
            return 1;
        } else if (str.equalsIgnoreCase("Center")) {
            return 2;
        } else if (str.equalsIgnoreCase("Bottom")) {
            return 3;
        } else if (str.equalsIgnoreCase("Justify")) {
            return 4;
        } else if (str.equalsIgnoreCase("Distributed")) {
            return 7;
        }
        return 0;
    }

    protected void applyExtra(Element element, CellModel ch) {
    }

    protected void applyStyle(Element element, CellModel ch) {
        HashMap attributes = parseStyle(XmlUtils.getAttribute(element, "style"));
        applyStyleProps(ch, attributes);
    }

    protected void applyStyleProps(CellModel pCellModel, HashMap attributes) {
    }

    protected void applyNothing(Element element, CellModel ch) {
    }

    /**
     * Each offset is the shape offset scaled against the matching anchor side converted as x /
     * 1440 * 96. Columns use 1024 and an int-truncated divisor, and rows use 256 and an
     * untruncated one. For example, rect.left 1440 gives divisor 96, so rect2.left 48 becomes 48 *
     * 1024 / 96 = 512, and rect.top 2880 with rect2.top 96 gives 128. A zero side yields offset 0
     * without dividing.
     */
    public void convertAnchorSize(ObjectAnchor oanc, Rectangle2 rect, Rect rect2) {
        if (rect.left == 0L) {
            oanc.firstColumnOffset = 0;
        } else {
            oanc.firstColumnOffset = (short) (int) (rect2.left * 1024.0 / (int) (rect.left / 1440.0 * 96.0));
        }
        if (rect.right == 0L) {
            oanc.lastColumnOffset = 0;
        } else {
            oanc.lastColumnOffset = (short) (int) (rect2.right * 1024.0 / (int) (rect.right / 1440.0 * 96.0));
        }
        if (rect.top == 0L) {
            oanc.firstRowOffset = 0;
        } else {
            oanc.firstRowOffset = (short) (int) (rect2.top * 256.0 / (rect.top / 1440.0 * 96.0));
        }
        if (rect.bottom == 0L) {
            oanc.lastRowOffset = 0;
        } else {
            oanc.lastRowOffset = (short) (int) ((long) (rect2.bottom * 256.0) / (rect.bottom / 1440.0 * 96.0));
        }
    }

    /**
     * Expects at least eight comma-separated integers in the order first column, offset, first
     * row, offset, last column, offset, last row, offset. For example, "1,15,2,10,3,15,6,4" spans
     * columns 1 to 3 and rows 2 to 6.
     */
    protected void applyAnchor(CellModel ch, Element element) {
        try {
            String anchorStr = XmlUtils.getTextValue(element);
            anchorStr = anchorStr.trim();
            String[] coords = anchorStr.split(",");
            ObjectAnchor oanc = (ObjectAnchor) ch.getContentRef();
            // All four cell indices are parsed before any setter runs, so a list with fewer than
            // seven fields changes nothing. With exactly seven fields the cells are set, but the
            // offsets then fail.
            int r1 = Integer.parseInt(coords[2].trim());
            int c1 = Integer.parseInt(coords[0].trim());
            int r2 = Integer.parseInt(coords[6].trim());
            int c2 = Integer.parseInt(coords[4].trim());
            oanc.setFirstRow(r1);
            oanc.setFirstColumn(c1);
            oanc.setLastRow(r2);
            oanc.setLastColumn(c2);
            Rect rect = new Rect();
            short topOffset = (short) Integer.parseInt(coords[3].trim());
            short leftOffset = (short) Integer.parseInt(coords[1].trim());
            short bottomOffset = (short) Integer.parseInt(coords[7].trim());
            short rightOffset = (short) Integer.parseInt(coords[5].trim());
            rect.setBounds(leftOffset, topOffset, rightOffset, bottomOffset);
            Rectangle2 anchorRect = new Rectangle2();
            // The workbook must be an ObjectModel; it computes the rectangle that
            // convertAnchorSize divides by, and the anchor is stored back last.
            ObjectModel model = (ObjectModel) ch.workbook;
            model.computeAnchorRect(oanc, anchorRect);
            convertAnchorSize(oanc, anchorRect, rect);
            ch.setContentRef(oanc);
        }
        catch (Exception ex) {
            // Failures are printed and swallowed, leaving whatever was set before them.
            ex.printStackTrace();
        }
    }

    /**
     * Splits on ";" and then at the first colon, trimming both parts, so "a: 1; b:x:y;c" gives a=1
     * and b=x:y and drops c. Later duplicate keys win, and a null string gives an empty map.
     */
    protected HashMap parseStyle(String styleString) {
        HashMap map = new HashMap();
        if (styleString != null) {
            String[] parts = styleString.split(";");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                int colon = part.indexOf((int) ':');
                if (colon >= 0) {
                    String key = part.substring(0, colon).trim();
                    String value = part.substring(colon + 1).trim();
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    protected void applyFontStyle(Element element, CellModel ch) {
        if (XmlUtils.hasAttribute(element, "style")) {
            HashMap attributes = parseStyle(XmlUtils.getAttribute(element, "style"));
            applyLayoutFlow(ch, attributes);
        }
        Element div = XmlUtils.getChildElement(element, "div");
        if (div != null) {
            applyFontElement(div, ch);
        }
    }

    private void applyLayoutFlow(CellModel ch, HashMap attributes) {
        String flowAlt = (String) attributes.get("mso-layout-flow-alt");
        if (flowAlt == null) {
            String lf = (String) attributes.get("layout-flow");
            if (lf != null) {
            }
        }
    }

    private void applyFontElement(Element divElement, CellModel ch) {
        Element font = XmlUtils.getChildElement(divElement, "font");
        if (font != null) {
            applyFont(font, ch);
        }
    }

    /**
     * Sets face and size on the note's first font. Size text is parsed as a double and truncated,
     * so "10.5" becomes 10, and text that does not parse throws NumberFormatException.
     */
    protected void applyFont(Element ifont, CellModel ch) {
        TextObject cf = ch.note;
        if (cf == null) {
            ch.ensureNote();
            cf = ch.note;
        }
        TextStyle font = cf.getTextStyle().getFont(0);
        if (XmlUtils.hasAttribute(ifont, "face")) {
            font.setFontNameRaw(XmlUtils.getAttribute(ifont, "face"));
        }
        if (XmlUtils.hasAttribute(ifont, "size")) {
            double size = Double.parseDouble(XmlUtils.getAttribute(ifont, "size"));
            font.setSizeFromShort((short) (int) size);
        }
        // The font element's text becomes the note text, and vertical is then set to 1 on the
        // model's note as it stands after setNote.
        ch.setNote(XmlUtils.getTextValue(ifont));
        ch.note.getTextStyle().setVertical(1);
    }
}
