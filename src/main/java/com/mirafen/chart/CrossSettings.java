package com.mirafen.chart;

/**
 * Where an axis crosses its partner axis (c:crosses / c:crossesAt) and the scale kind it belongs
 * to. At most one of atMaximum, atMinimum, autoCross and an explicit value applies.
 */
public class CrossSettings {

    public boolean atMaximum;
    public boolean atMinimum;
    public boolean autoCross;
    private double crossesAt;
    private boolean explicit;
    private boolean reversed;
    private short scaleKind;

    public CrossSettings(short scaleKind) {
        this.scaleKind = scaleKind;
        this.autoCross = true;
    }

    /**
     * An explicit crossing value replaces the max/min/auto choices.
     */
    public void setCrossesAt(double value) {
        this.crossesAt = value;
        this.explicit = true;
        this.atMaximum = false;
        this.atMinimum = false;
        this.autoCross = false;
    }

    public double getCrossesAt() {
        return crossesAt;
    }

    public boolean hasCrossesAt() {
        return explicit;
    }

    public short getScaleKind() {
        return scaleKind;
    }

    public void setScaleKind(short scaleKind) {
        this.scaleKind = scaleKind;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isReversed() {
        return reversed;
    }
}
