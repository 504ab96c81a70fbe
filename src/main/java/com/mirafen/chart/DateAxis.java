package com.mirafen.chart;

/**
 * Date axis scale (c:dateAx): label offset, base/major/minor time units (0 days, 1 months,
 * 2 years) and steps, and the fixed or automatic minimum and maximum. A time unit of -1 is
 * automatic.
 */
public class DateAxis extends BandMetrics {

    private int labelOffset = -1;
    private short baseTimeUnit = -1;
    private short majorTimeUnit = -1;
    private short minorTimeUnit = -1;
    private int majorStep;
    private int minorStep;
    private boolean majorAuto = true;
    private boolean minorAuto = true;

    @Override
    public short getCellType() {
        return 2;
    }

    public void setLabelOffset(int offset) {
        this.labelOffset = offset;
    }

    public int getLabelOffset() {
        return labelOffset;
    }

    public void setMajorUnit(int step) {
        this.majorStep = step;
        this.majorAuto = false;
    }

    public void setMinorUnit(int step) {
        this.minorStep = step;
        this.minorAuto = false;
    }

    public void setBaseTimeUnit(short unit) {
        this.baseTimeUnit = unit;
    }

    public void setMajorTimeUnit(short unit) {
        this.majorTimeUnit = unit;
        this.majorAuto = false;
    }

    public void setMinorTimeUnit(short unit) {
        this.minorTimeUnit = unit;
        this.minorAuto = false;
    }

    public boolean isBaseTimeUnitAuto() {
        return baseTimeUnit == -1;
    }

    public short getBaseTimeUnit() {
        return baseTimeUnit;
    }

    public boolean isMajorUnitAuto() {
        return majorAuto;
    }

    public boolean isMinorUnitAuto() {
        return minorAuto;
    }

    public int getMajorStep() {
        return majorStep;
    }

    public int getMinorStep() {
        return minorStep;
    }

    /**
     * An automatic major unit falls back to the base unit.
     */
    public short getMajorTimeUnit() {
        return majorTimeUnit != -1 ? majorTimeUnit : (short) Math.max(0, baseTimeUnit);
    }

    public short getMinorTimeUnit() {
        return minorTimeUnit != -1 ? minorTimeUnit : (short) Math.max(0, baseTimeUnit);
    }
}
