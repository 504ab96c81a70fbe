package com.mirafen.distribution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

    /**
     * The rule the pie explode dragger signs its distance with: a drag away from the centre along
     * the slice's angle is outward, a drag back toward the centre is not, whatever the sideways
     * movement; an ellipse's radii weigh the axes.
     */
    @Test
    public void dragOutwardAlongSliceAngle() {
        // slice at 90 degrees (straight down on screen) of a circle centred at (100, 100)
        assertTrue(Geometry.isSameDirection(100, 150, 120, 170, 100, 100, 50, 50, 90));
        assertFalse(Geometry.isSameDirection(100, 150, 140, 140, 100, 100, 50, 50, 90));
        // at 45 degrees on a flat ellipse (radius y 10): 10 px up outweighs 10 px right, while
        // 30 px right outweighs 1 px up
        assertFalse(Geometry.isSameDirection(100, 100, 110, 90, 100, 100, 100, 10, 45));
        assertTrue(Geometry.isSameDirection(100, 100, 130, 99, 100, 100, 100, 10, 45));
    }
}
