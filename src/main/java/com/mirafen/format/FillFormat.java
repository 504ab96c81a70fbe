package com.mirafen.format;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TransformColor;
import com.mirafen.border.color.ColorParser;
import com.mirafen.border.ColorTransform;
import com.mirafen.drawing.GradientFill;
import com.mirafen.drawing.ImageData;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The fill of a chart element as chart XML reads and writes it: automatic until set, then no
 * fill, a solid colour, a pattern of two colours, a gradient (kept as its a:gradFill XML) or a
 * picture.
 */
public class FillFormat {
    public static final int AUTOMATIC = 0;
    public static final int NONE = 1;
    public static final int SOLID = 2;
    public static final int PATTERN = 3;
    public static final int GRADIENT = 4;
    public static final int PICTURE = 5;

    private int type = AUTOMATIC;
    private PaletteColor foreground = new PaletteColor(true);
    private PaletteColor background = new PaletteColor(true);
    private int pattern;
    private double transparency;
    private ImageData image;
    private String xml;

    public boolean isAutomatic() {
        return type == AUTOMATIC;
    }

    public boolean isNoFill() {
        return type == NONE;
    }

    /**
     * An automatic fill paints solid with the automatic colour.
     */
    public boolean isSolid() {
        return type == SOLID || type == AUTOMATIC;
    }

    public boolean isPattern() {
        return type == PATTERN;
    }

    public boolean isGradient() {
        return type == GRADIENT;
    }

    public boolean isPicture() {
        return type == PICTURE;
    }

    public PaletteColor getForeground() {
        return foreground;
    }

    public PaletteColor getBackground() {
        return background;
    }

    public int getPattern() {
        return pattern;
    }

    /**
     * 0 is opaque, 1 fully transparent.
     */
    public double getTransparency() {
        return transparency;
    }

    public void setTransparency(double transparency) {
        this.transparency = transparency;
    }

    public ImageData getImage() {
        return image;
    }

    /**
     * The raw XML kept for this fill (a gradient's a:gradFill), or null.
     */
    public String getFillXml() {
        return xml;
    }

    public void setNoFill() {
        type = NONE;
        xml = null;
    }

    public void setColor(PaletteColor color) {
        type = SOLID;
        foreground = color;
        xml = null;
    }

    public void setPattern(int pattern, PaletteColor foreground, PaletteColor background) {
        type = PATTERN;
        this.pattern = pattern;
        this.foreground = foreground;
        this.background = background;
        xml = null;
    }

    /**
     * Makes this a gradient fill described by an a:gradFill element.
     */
    public void setGradientXml(String gradientXml) {
        type = GRADIENT;
        xml = gradientXml;
    }

    public void setImage(ImageData image) {
        type = PICTURE;
        this.image = image;
        xml = null;
    }

    /**
     * The gradient of a gradient fill: the stops and the direction of its a:gradFill XML, or,
     * without XML, foreground to background from top to bottom. Null for other fills.
     */
    public GradientFill getGradient() {
        if (type != GRADIENT) {
            return null;
        }
        if (xml == null) {
            return new GradientFill(argb(foreground, transparency), argb(background, transparency), 90);
        }
        Element gradFill;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            gradFill = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception badXml) {
            return null;
        }
        GradientFill gradient = new GradientFill();
        ColorParser parser = new ColorParser();
        for (Element gs : children(gradFill, "gsLst", "gs")) {
            TransformColor color = parser.parse(gs, null, null);
            if (color != null) {
                Object alpha = color.transforms.get(ColorTransform.alpha);
                int a = alpha == null ? 255 : (int) Math.round(((Integer) alpha) * 255 / 100000.0);
                gradient.addStop(Integer.parseInt(gs.getAttribute("pos").trim()) / 100000.0,
                        a << 24 | (color.rgb & 0xFFFFFF));
            }
        }
        for (Element lin : children(gradFill, null, "lin")) {
            if (lin.hasAttribute("ang")) {
                gradient.setAngle(Long.parseLong(lin.getAttribute("ang").trim()) / 60000.0);
            }
            gradient.setScaled("1".equals(lin.getAttribute("scaled")) || "true".equals(lin.getAttribute("scaled")));
        }
        return gradient;
    }

    private static int argb(PaletteColor color, double transparency) {
        return (int) Math.round((1 - transparency) * 255) << 24 | (color.getRgb() & 0xFFFFFF);
    }

    /** Child elements named name (ignoring prefixes), under the child named list when given. */
    private static java.util.List<Element> children(Element parent, String list, String name) {
        java.util.List<Element> found = new java.util.ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                String local = node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
                if (list != null && local.equals(list)) {
                    found.addAll(children((Element) node, null, name));
                } else if (list == null && local.equals(name)) {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }
}
