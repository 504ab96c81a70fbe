package com.mirafen.chart;

/**
 * The tick marks on one side of an axis cell: their style (0 none, 1 inside, 2 outside, 3 cross)
 * and an alternative style, and whether their colour is custom or automatic.
 */
public class BandBorder {

    public short style;
    public short altStyle;
    private final CellBase owner;
    private boolean custom;
    private boolean set;

    BandBorder(CellBase owner) {
        this.owner = owner;
    }

    public short getStyle() {
        return style;
    }

    /** The kind of the axis cell the border belongs to. */
    public short getType() {
        return owner.getCellType();
    }

    public boolean hasStyle() {
        return style != 0;
    }

    public void clearStyle() {
        style = 0;
        altStyle = 0;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isAuto() {
        return !custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
        this.set = true;
    }

    public boolean isSet() {
        return set;
    }

    /** The colour follows the axis again. */
    public void resetColor() {
        custom = false;
    }

    public void reset() {
        style = 0;
        altStyle = 0;
        custom = false;
        set = false;
    }
}
