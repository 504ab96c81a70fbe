/*
 * Checks the DrawingML gradFill XML for a red-to-translucent-blue gradient with an extra stop.
 * Stop positions come out in thousandths of a percent, and only the translucent stop gets an alpha
 * child. The 90 degree angle is written as 5400000.
 */
package com.mirafen.drawing;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.junit.Test;

import com.mirafen.core.XmlWriter;

public class GradientFillWriterTest {
    @Test
    public void writesStopsWithAlphaOnlyWhenTranslucentAndTheAngleIn60000ths() {
        // Alpha 0x80 is 128/255 of opaque, which is written as 50196 in 100000ths.
        GradientFill gradient = new GradientFill(0xFFFF0000, 0x800000FF, 90);
        gradient.addStop(0.25, 0xFF00FF00);
        StringWriter out = new StringWriter();
        new GradientFillWriter().write(new XmlWriter(out), gradient);

        assertEquals("<a:gradFill rotWithShape=\"1\"><a:gsLst>"
                + "<a:gs pos=\"0\"><a:srgbClr val=\"FF0000\" /></a:gs>"
                + "<a:gs pos=\"25000\"><a:srgbClr val=\"00FF00\" /></a:gs>"
                + "<a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"><a:alpha val=\"50196\" /></a:srgbClr></a:gs>"
                + "</a:gsLst><a:lin ang=\"5400000\" scaled=\"0\" /></a:gradFill>", out.toString());
    }
}
