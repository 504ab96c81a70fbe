package com.mirafen.drawing;

import com.mirafen.core.XmlWriter;

/**
 * Writes a gradient as DrawingML a:gradFill: each stop as a:gs with its position in thousandths
 * of a percent and an a:srgbClr (with a:alpha when not opaque), then the direction as a:lin with
 * the angle in 60000ths of a degree.
 */
public class GradientFillWriter {
    public void write(XmlWriter writer, GradientFill gradient) {
        writer.startElement("a:gradFill");
        writer.writeStringAttribute("rotWithShape", "1");
        writer.startElement("a:gsLst");
        for (int i = 0; i < gradient.getStopCount(); i++) {
            GradientFill.Stop stop = gradient.getStop(i);
            writer.startElement("a:gs");
            writer.writeIntAttribute("pos", (int) Math.round(stop.position * 100000));
            writer.startElement("a:srgbClr");
            writer.writeStringAttribute("val", String.format("%06X", stop.argb & 0xFFFFFF));
            int alpha = stop.argb >>> 24;
            if (alpha != 255) {
                writer.startElement("a:alpha");
                writer.writeIntAttribute("val", (int) Math.round(alpha * 100000 / 255.0));
                writer.endElement();
            }
            writer.endElement();
            writer.endElement();
        }
        writer.endElement();
        writer.startElement("a:lin");
        writer.writeIntAttribute("ang", (int) Math.round(gradient.getAngle() * 60000) % 21600000);
        writer.writeStringAttribute("scaled", gradient.isScaled() ? "1" : "0");
        writer.endElement();
        writer.endElement();
    }
}
