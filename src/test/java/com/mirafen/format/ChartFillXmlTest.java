/*
 * Parses DrawingML snippets into colours and fills. ColorParser handles srgbClr, schemeClr, sysClr
 * and prstClr with their transforms, and returns null for noFill. FillFormat reads a gradFill back
 * into a GradientFill and drops it after setNoFill.
 */
package com.mirafen.format;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

import com.mirafen.border.ColorTransform;
import com.mirafen.border.TransformColor;
import com.mirafen.border.color.ColorParser;
import com.mirafen.drawing.GradientFill;

public class ChartFillXmlTest {
    /**
     * A default DocumentBuilderFactory is not namespace aware, so the undeclared a: prefixes still
     * parse.
     */
    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
    }

    @Test
    public void colorParserReadsTheColorFormsWithTheirTransforms() throws Exception {
        ColorParser parser = new ColorParser();
        // The parser is given the wrapper element and finds the colour inside it.
        TransformColor srgb = parser.parse(parse("<a:solidFill><a:srgbClr val=\"336699\"><a:alpha val=\"50000\"/></a:srgbClr></a:solidFill>"), null, null);
        assertEquals(0x336699, srgb.getRgb());
        // The alpha value is kept as written, in 100000ths.
        assertEquals(50000, srgb.transforms.get(ColorTransform.alpha));
        TransformColor scheme = parser.parse(parse("<a:gs pos=\"0\"><a:schemeClr val=\"accent1\"><a:lumMod val=\"75000\"/></a:schemeClr></a:gs>"), null, null);
        assertEquals("accent1", scheme.colorName);
        // The scheme name is kept, and the resolved RGB already has lumMod applied.
        assertEquals(0x376092, scheme.getRgb());
        assertEquals(0, parser.parse(parse("<a:sysClr val=\"windowText\" lastClr=\"000000\"/>"), null, null).getRgb());
        // A 50 percent tint moves red halfway toward white: FF0000 becomes FF8080.
        assertEquals(0xFF8080, parser.parse(parse("<a:fgClr><a:prstClr val=\"red\"><a:tint val=\"50000\"/></a:prstClr></a:fgClr>"), null, null).getRgb());
        assertNull(parser.parse(parse("<a:noFill/>"), null, null));
    }

    @Test
    public void gradientFillIsReadBackFromItsXml() {
        FillFormat fill = new FillFormat();
        fill.setGradientXml("<a:gradFill><a:gsLst><a:gs pos=\"0\"><a:srgbClr val=\"FF0000\"/></a:gs>"
                + "<a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"><a:alpha val=\"50000\"/></a:srgbClr></a:gs></a:gsLst>"
                + "<a:lin ang=\"5400000\" scaled=\"0\"/></a:gradFill>");
        GradientFill gradient = fill.getGradient();
        assertTrue(fill.isGradient());
        // 5400000 sixty-thousandths of a degree is 90 degrees.
        assertEquals(90.0, gradient.getAngle(), 0);
        // At 0.5, opaque red and blue at alpha 50000 (0x80) average to alpha 0xC0, red 0x80 and
        // blue 0x80.
        assertEquals(0xC0800080, gradient.colorAt(0.5));
        fill.setNoFill();
        assertNull(fill.getGradient());
    }
}
