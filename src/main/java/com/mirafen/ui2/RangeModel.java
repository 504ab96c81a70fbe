/*
 * Bounded integer range of value, extent, minimum and maximum with an adjusting flag; setValues
 * changes all five together and getListener returns its change callback.
 */
package com.mirafen.ui2;

 
public interface RangeModel {

    ChangeListener2 getListener();

    int getMinimum();

    void setMinimum(int min);

    int getMaximum();

    void setMaximum(int max);

    int getValue();

    void setValue(int value);

    void setAdjusting(boolean adjusting);

    boolean isAdjusting();

    int getExtent();

    void setExtent(int extent);

    void setValues(int newValue, int newExtent,
                    int newMin, int newMax, boolean adjusting);
}
