/*
 * Scroll bar view exposing value, visible amount and bounds, settable together or through a
 * RangeModel.
 */
package com.mirafen.ui2;
 
public interface ScrollBarComponent extends ViewComponent {

    int getMaximum();

    int getMinimum();

    int getValue();

    boolean getValueIsAdjusting();

    int getVisibleAmount();

    void setValues(int newValue, int newExtent, int newMin, int newMax);

    void setModel(RangeModel rangeModel);

}
