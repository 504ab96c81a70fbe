package com.mirafen.sheet;

/**
 * The reference of custom error-bar values (c:plus / c:minus of c:errBars): the formula of the
 * cells and the values cached with it.
 */
public class SeriesRef {

    private String formula;
    private double[] cached = new double[0];

    public SeriesRef() {
    }

    public SeriesRef(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        return formula != null && formula.length() > 0;
    }

    public void setCachedValues(double[] values) {
        this.cached = values != null ? values.clone() : new double[0];
    }

    public int getCachedCount() {
        return cached.length;
    }

    /** The cached value of point, NaN beyond the cached values. */
    public double getCachedValue(int point) {
        return point >= 0 && point < cached.length ? cached[point] : Double.NaN;
    }
}
