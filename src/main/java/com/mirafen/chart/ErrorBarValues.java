package com.mirafen.chart;

/**
 * How the length of error bars is given (c:errValType): 0 fixed value, 1 percentage, 2 standard
 * deviation, 3 standard error, 4 custom; and whether the bars are shown.
 */
public class ErrorBarValues {

    private final ErrorBars bars;
    private short valueType;

    public ErrorBarValues(ErrorBars bars) {
        this.bars = bars;
    }

    public void setActive(boolean active) {
        bars.enabled = active;
    }

    public boolean isActive() {
        return bars.enabled;
    }

    public void setValueType(short type) {
        if (type < 0 || type > 4) {
            throw new IllegalArgumentException("error value type " + type);
        }
        this.valueType = type;
    }

    public short getValueType() {
        return valueType;
    }
}
