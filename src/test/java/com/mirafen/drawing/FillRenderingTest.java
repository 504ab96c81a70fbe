/*
 * Paints an 80 by 40 cell into a transparent 100 by 60 image and checks chosen pixels. The fill is
 * drawn with the Paint a FillInfo creates, and the border with an ArrowFormat's Stroke and colour.
 * The cases are a solid fill under a dashed border, and a two-stop gradient in plain and reflected
 * form. GradientFill's interpolation between stops is also checked directly, with stops out of
 * order, shared positions and alpha.
 */
package com.mirafen.drawing;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class FillRenderingTest {
    /**
     * The cell spans x 10 to 90 and y 10 to 50, so (50, 30) is its centre and (5, 5) lies outside
     * it.
     */
    private static final Rectangle CELL = new Rectangle(10, 10, 80, 40);

    /**
     * The fill is painted before the border, so border pixels cover the fill along the edges.
     */
    private static BufferedImage drawCell(FillInfo fill, ArrowFormat border) {
        BufferedImage image = new BufferedImage(100, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(fill.createPaint(CELL));
        g.fill(CELL);
        g.setStroke(border.createStroke(96 / 914400.0)); // EMU to pixels at 96 dpi
        g.setColor(new Color(border.getColor(), true));
        g.draw(CELL);
        g.dispose();
        return image;
    }

    /**
     * Compares each 8-bit channel separately: blue, green, red, then alpha at shifts 0, 8, 16 and
     * 24. A gradient or blended pixel may be off by up to 3.
     */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals("channel " + shift + " of " + Integer.toHexString(actual),
                    (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 3);
        }
    }

    @Test
    public void cellWithSolidFillAndDashedBorder() {
        FillBuilder builder = new FillBuilder();
        builder.setForeground(new Color(0x336699));
        ArrowFormat border = new ArrowFormat();
        border.color = 0xFFCC0000;
        border.size = 19050; // 1.5 pt: 2 pixels
        border.lineMode = 4; // dash: 4 widths on, 3 off
        BufferedImage image = drawCell(builder.build(), border);

        assertEquals(0xFF336699, image.getRGB(50, 30));
        assertEquals(0xFFCC0000, image.getRGB(11, 10)); // first dash on the top edge
        assertEquals(0xFF336699, image.getRGB(20, 10)); // the gap after it shows the fill
        assertEquals(0, image.getRGB(5, 5));             // outside the cell
    }

    @Test
    public void cellWithGradientFillReadsBackItsStops() {
        FillBuilder builder = new FillBuilder();
        builder.setFillType(FillType.Gradient);
        builder.setForeground(Color.WHITE);
        builder.setBackground(new Color(0x0000FF));
        builder.setStartSpec(new GradientSpec.Start(0, 0));
        builder.setEndSpec(new GradientSpec.End(1, 0)); // left to right
        ArrowFormat border = new ArrowFormat();
        FillInfo fill = builder.build();
        BufferedImage image = drawCell(fill, border);

        GradientFill gradient = fill.toGradient();
        // The pixel at x 30 is sampled at its centre, 30.5, which lies (30.5 - 10) / 80, about
        // 0.256, of the way across from the cell's left edge.
        assertNear(gradient.colorAt((30.5 - 10) / 80), image.getRGB(30, 30));
        // Halfway between white and 0x0000FF, each channel averages to 0x80 except blue, which
        // stays 0xFF.
        assertNear(0xFF8080FF, image.getRGB(50, 30));
        assertEquals(0xFF000000, image.getRGB(50, 10)); // black border over the gradient

        builder.setIndex(2); // reflected: foreground at both ends, background in the middle
        image = drawCell(builder.build(), border);
        assertNear(0xFF0000FF, image.getRGB(50, 30));
        // A reflected gradient is symmetric about the centre, so x 20 and x 80 show the same
        // colour.
        assertNear(image.getRGB(20, 30), image.getRGB(80, 30));
    }

    @Test
    public void gradientInterpolatesBetweenStopsIncludingAlpha() {
        GradientFill gradient = new GradientFill();
        // The stops are added out of order; the results below show they are read by position.
        gradient.addStop(1, 0x00FF0000);
        gradient.addStop(0, 0xFF000000);
        gradient.addStop(0.5, 0xFF00FF00);
        gradient.addStop(0.5, 0xFF0000FF); // same position: a hard edge

        // Positions before the first stop or after the last keep that stop's colour.
        assertEquals(0xFF000000, gradient.colorAt(-1));
        // 0.25 is halfway from black at 0 to the green stop at 0.5, so green is 0x80.
        assertEquals(0xFF008000, gradient.colorAt(0.25));
        // Just past 0.5 the later-added blue stop applies, which makes a hard edge between the two
        // stops at 0.5.
        assertEquals(0xFF0000FF, gradient.colorAt(0.5000001));
        // Halfway from opaque blue to transparent red, alpha, red and blue all average to 0x80.
        assertEquals(0x80800080, gradient.colorAt(0.75));
        assertEquals(0x00FF0000, gradient.colorAt(2));
    }
}
