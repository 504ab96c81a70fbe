/*
 * Keeps the range rules in one place and leaves storage to subclasses, which supply the four
 * getters and the apply methods. Each setter derives a complete set of values and hands it to
 * setValues. setValues normalizes them, writes only the fields that differ from the current
 * getters, and fires the host-created listener once if anything changed. The adjusting flag is
 * kept here unless applyAdjusting and isAdjusting are overridden.
 */
package com.mirafen.ui2;

import com.mirafen.tool.ComponentHost;

 
public abstract class RangeModelBase implements RangeModel {

    private final ChangeListener2 listener;
    private boolean adjusting = false;

    public RangeModelBase(ComponentHost waterfall) {
        listener = waterfall.createTracker(this);
    }

    @Override
    public final ChangeListener2 getListener() {
        return listener;
    }

    @Override
    public abstract int getValue();
    @Override
    public abstract int getExtent();
    @Override
    public abstract int getMinimum();
    @Override
    public abstract int getMaximum();

    @Override
    public final void setValue(int newValue) {
        int extent  = getExtent();
        int min     = getMinimum();
        int max     = getMaximum();

        // With clamping the value stays in min..max-extent, and capping at Integer.MAX_VALUE -
        // extent first keeps newValue + extent from overflowing. Example: min 0, max 100, extent
        // 10, setValue(95) gives 90; without clamping only min..max applies and 95 stays.
        if (isClamping()) {
            newValue  = Math.max(Math.min(newValue, Integer.MAX_VALUE - extent), min);
            if (newValue + extent > max) {
                newValue = max - extent;
            }
        }
        else {
            newValue = Math.min(Math.max(newValue, min), max);
        }
        setValues(newValue, extent, min, max, isAdjusting());

    }

    protected boolean isClamping() {
        return true;
    }

    @Override
    public final void setExtent(int newExtent) {
        int value   = getValue();
        int max     = getMaximum();

        // A negative extent becomes 0, and with clamping it is cut to max - value: value 90, max
        // 100, extent 30 gives 10.
        newExtent   = Math.max(0, newExtent);
        if (isClamping() && value + newExtent > max) {
            newExtent = max - value;
        }
        setValues(value, newExtent, getMinimum(), max, isAdjusting());
    }

    @Override
    public final void setMinimum(int newMin) {
        // Raising the minimum drags max and value up to it and shrinks the extent to fit: min 0,
        // max 50, value 10, extent 20, then setMinimum(40) gives value 40, extent 10.
        int max     = Math.max(newMin, getMaximum());
        int value   = Math.max(newMin, getValue());
        int extent  = Math.min(max - value, getExtent());

        setValues(value, extent, newMin, max, isAdjusting());
    }

    @Override
    public final void setMaximum(int newMax) {
        // Lowering the maximum lowers min if needed, then the extent, then the value: min 0, value
        // 25, extent 10, then setMaximum(30) gives value 20.
        int min     = Math.min(newMax, getMinimum());
        int extent  = Math.min(newMax - min, getExtent());
        int value   = Math.min(newMax - extent, getValue());

        setValues(value, extent, min, newMax, isAdjusting());
    }

    @Override
    public final void setAdjusting(boolean b) {
        setValues(getValue(), getExtent(), getMinimum(), getMaximum(), b);
    }

    @Override
    public boolean isAdjusting() {
        return adjusting;
    }

    @Override
    public final void setValues(int newValue, int newExtent,
                    int newMin, int newMax, boolean adjusting) {
        // Fields are normalized in order: min drops to max, max rises or min drops to take in the
        // value, then the extent is cut to max - value (computed in long against overflow) and
        // floored at 0. Example: value 120, extent 5, min 0, max 100 raises max to 120 and leaves
        // extent 0.
        boolean changed     = false;

        // Clearly this is an impossible (invalid) case
        //
        if (newMin > newMax) {
            newMin = newMax;
        }

        // also meaningless
        //
        if (newValue > newMax) {
            newMax = newValue;
        }

        if (newValue < newMin) {
            newMin = newValue;
        }

        // Bound the extent to the range of 0 .. (Max-Value)
        //
        if (isClamping() && (long)newExtent + newValue > newMax) {
            newExtent = newMax - newValue;
        }

        if (newExtent < 0) {
            newExtent = 0;
        }

        if (newValue != getValue()) {
            applyValue(newValue);
            changed = true;
        }

        if (newExtent != getExtent()) {
            applyExtent(newExtent);
            changed = true;
        }

        if (newMin != getMinimum()) {
            applyMinimum(newMin);
            changed = true;
        }

        if (newMax != getMaximum()) {
            applyMaximum(newMax);
            changed = true;
        }

        if (adjusting != isAdjusting()) {
            applyAdjusting(adjusting);
            changed = true;
        }

        if (changed) {
            fireStateChanged();
        }
    }

    protected abstract void applyValue(int value);
    protected abstract void applyExtent(int extent);
    protected abstract void applyMinimum(int min);
    protected abstract void applyMaximum(int max);

    protected void applyAdjusting(boolean adjusting) {
        this.adjusting = adjusting;
    }

    public void fireStateChanged() {
        listener.stateChanged();
    }

    @Override
    public String toString() {
        String params = "value="          + getValue()
                      + ", extent="       + getExtent()
                      + ", min="          + getMinimum()
                      + ", max="          + getMaximum()
                      + ", adj="          + isAdjusting();

        return getClass().getName() + "[" + params + "]";
    }

}
