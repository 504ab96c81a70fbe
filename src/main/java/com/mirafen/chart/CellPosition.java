package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.DoubleArray;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * A point with x, y and z coordinates.
 */

public class CellPosition extends DoubleArray {

    /**
     * Values are stored in reverse order: X at index 2, Y at 1, Z at 0. The getters need a count
     * of at least 3.
     */
    CellPosition(int count) {
        resize(count, true);
    }

    @Override
    public Copyable newInstance(EvalContext root) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CellSink value, EvalContext root) {
        throw new UnsupportedOperationException();
    }

    public double getX() {
        return get(2);
    }

    public double getY() {
        return get(1);
    }

    public double getZ() {
        return get(0);
    }

    void setX(double value) {
        set(2, value);
    }

    void setY(double value) {
        set(1, value);
    }

    void setZ(double value) {
        set(0, value);
    }

    /** The category (X) of the point. */
    public double getPrimary() {
        return getX();
    }

    /** The value (Y) of the point. */
    public double getSecondary() {
        return getY();
    }

    /** The top of a band (the Y slot). */
    public double getUpper() {
        return getY();
    }

    /** The bottom of a band (the Z slot). */
    public double getLower() {
        return getZ();
    }

    /** Where an error bar from the point ends (the Z slot). */
    public double getEnd() {
        return getZ();
    }

    void setValue(double value) {
        setZ(value);
    }

}
