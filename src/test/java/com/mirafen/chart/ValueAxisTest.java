/*
 * Checks how ValueAxis picks its scale from a data range: automatic bounds round out to whole
 * major units, a set maximum stays put, and negative data lowers the minimum.
 */
package com.mirafen.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirafen.CellException;
import org.junit.Test;

public class ValueAxisTest {

    @Test
    public void automaticScaleFollowsTheDataAndFixedBoundsStay() throws CellException {
        ValueAxis axis = new ValueAxis();
        // Data from 3 to 47 gives the bounds 0 and 50 with a major unit of 10.
        axis.scaleTo(3, 47);
        assertEquals(0, axis.getScaleMinimum(), 0);
        assertEquals(10, axis.getMajorUnit(), 0);
        assertEquals(50, axis.getScaleMaximum(), 0);
        try {
            axis.getMax();
            fail("an automatic maximum has no stored value");
        } catch (CellException expected) {
        }

        // Once set, the maximum is stored and used even though the data reaches 470.
        axis.setMaximum(40);
        axis.scaleTo(3, 470);
        assertEquals(40, axis.getMax(), 0);
        assertEquals(40, axis.getScaleMaximum(), 0);
    }

    @Test
    public void negativeDataKeepsItsMinimumAndAMaximumOnTheDataGetsHeadroom() {
        ValueAxis axis = new ValueAxis();
        // Data from -12 to 20 gives -20 and 30, so a maximum landing on a unit still gets one unit
        // of headroom.
        axis.scaleTo(-12, 20);
        assertEquals(-20, axis.getScaleMinimum(), 0);
        assertEquals(30, axis.getScaleMaximum(), 0);
    }
}
