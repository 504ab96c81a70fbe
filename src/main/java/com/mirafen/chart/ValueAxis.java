package com.mirafen.chart;

/**
 * Value axis scale (c:valAx): minimum, maximum, major and minor units with their automatic
 * flags, logarithmic scaling and the display unit (0 none, 1..9 built-in, -1 custom).
 */
public class ValueAxis extends BandMetrics {

    public short displayUnit;
    public short customUnit;
    private double majorUnit;
    private double minorUnit;
    private boolean majorUnitAuto = true;
    private boolean minorUnitAuto = true;
    private boolean logScale;

    @Override
    public short getCellType() {
        return 1;
    }

    /**
     * A custom unit (-1) takes its factor from custom; a built-in one ignores it.
     */
    public void setDisplayUnit(short unit, short custom) {
        this.displayUnit = unit;
        this.customUnit = unit == -1 ? custom : 0;
    }

    public void setMajorUnit(double unit) {
        this.majorUnit = unit;
        this.majorUnitAuto = false;
        setValid(false);
    }

    public void setMinorUnit(double unit) {
        this.minorUnit = unit;
        this.minorUnitAuto = false;
        setValid(false);
    }

    public boolean isMajorUnitAuto() {
        return majorUnitAuto;
    }

    public boolean isMinorUnitAuto() {
        return minorUnitAuto;
    }

    public double getMajorUnit() {
        return majorUnit;
    }

    public double getMinorUnit() {
        return minorUnit;
    }

    public void setLogScale(boolean log) {
        this.logScale = log;
        setValid(false);
    }

    public boolean isLogScale() {
        return logScale;
    }

    @Override
    public void setMaximum(double max) {
        super.setMaximum(max);
        setValid(false);
    }

    @Override
    public void setMinimum(double min) {
        super.setMinimum(min);
        setValid(false);
    }

    /**
     * Scales to the data when the bounds are automatic: the minimum goes to zero unless all
     * values are far above it, the maximum rounds up to a whole major unit.
     */
    public void scaleTo(double low, double high) {
        if (low > high) {
            double t = low;
            low = high;
            high = t;
        }
        if (logScale) {
            // a log scale runs between whole powers of ten below and above the values, one major unit each
            this.minimum = minAuto ? Math.pow(10, Math.ceil(Math.log10(low > 0 ? low : 1)) - 1) : minimum;
            this.maximum = maxAuto ? Math.pow(10, Math.max(Math.floor(Math.log10(high)), Math.log10(minimum)) + 1) : maximum;
            update();
            return;
        }
        double min = minAuto ? (low >= 0 && low < high * 5 / 6 ? 0 : low) : minimum;
        double max = maxAuto ? high : maximum;
        if (max <= min) {
            max = min + 1;
        }
        double unit = majorUnitAuto ? niceUnit(max - min) : majorUnit;
        if (maxAuto) {
            max = Math.ceil(max / unit) * unit;
            if (max <= high && high > min) {
                max += unit;
            }
        }
        if (minAuto && min != 0) {
            min = Math.floor(min / unit) * unit;
        }
        this.minimum = min;
        this.maximum = max;
        if (majorUnitAuto) {
            this.majorUnit = unit;
        }
        if (minorUnitAuto) {
            this.minorUnit = unit / 5;
        }
        update();
    }

    /** On a log scale the ticks stand at the powers of ten. */
    @Override
    public double getEntry(int index) {
        return logScale ? minimum * Math.pow(10, index) : super.getEntry(index);
    }

    public double getScaleMinimum() {
        return minimum;
    }

    public double getScaleMaximum() {
        return maximum;
    }

    static double niceUnit(double span) {
        double raw = span / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double nice = f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10;
        return nice * magnitude;
    }
}
