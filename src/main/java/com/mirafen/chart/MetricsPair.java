package com.mirafen.chart;

/**
 * Band metrics set as a pair of values (for example the major and minor time units of a date
 * axis).
 */
public abstract class MetricsPair extends BandMetrics {

    private short first;
    private short second;

    public void setPair(short first, short second) {
        this.first = first;
        this.second = second;
        setValid(false);
    }

    public short getFirst() {
        return first;
    }

    public short getSecond() {
        return second;
    }
}
