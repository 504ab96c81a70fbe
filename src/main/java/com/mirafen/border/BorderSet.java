/*
 * Holds the top, left, bottom and right border widths of one TextStyle, which owns the set and
 * supplies the font size used as the default bottom width.
 */
package com.mirafen.border;

public class BorderSet {

    BorderSet(TextStyle TextStyle) {
        owner = TextStyle;
    }

    public int compareBorders(BorderSet BorderSet1) {
        boolean b1 = top == BorderSet1.top;
        boolean b2 = left == BorderSet1.left;
        boolean b3 = bottom == BorderSet1.bottom;
        boolean b4 = right == BorderSet1.right;
        // Any side that differs gives 1 and never a negative number, so the result tells equal
        // from unequal but gives no order.
        return b1 && b2 && b3 && b4 ? 0 : 1;
    }

    public void copyBorders(BorderSet BorderSet1) {
        top = BorderSet1.top;
        left = BorderSet1.left;
        bottom = BorderSet1.bottom;
        right = BorderSet1.right;
    }

    public void resetBorders() {
        top = 0;
        left = 0;
        bottom = (short) owner.fontSize;
        right = 0;
    }

    public boolean hasAnyBorder() {
        return top != 0 || left != 0;
    }


    public short top;
    public short left;
    public short bottom;
    public short right;
    public TextStyle owner;

}
