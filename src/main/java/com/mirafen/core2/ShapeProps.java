package com.mirafen.core2;

import com.mirafen.border.Rect;
import com.mirafen.core.XmlWriter;
import com.mirafen.model.ColorUtil;
import com.mirafen.opc.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the DrawingML shape properties (spPr) of a drawing object: the transform, the
 * preset geometry, the solid fill and the outline. Colours are kept as drawing colour codes
 * (ColorUtil) in the OfficeArt fill colour (0x181) and line colour (0x1C0) properties and written
 * as the RGB the painter resolves them to, the line width in EMU (0x1CB); the transform position
 * itself comes from the anchor.
 */
public class ShapeProps
{
   public static final short FILL_COLOR = 0x181;
   public static final short LINE_COLOR = 0x1C0;
   public static final short LINE_WIDTH = 0x1CB;
   /** Rotation in degrees, as CellModel.CellProps keeps it. */
   public static final short ROTATION = 386;
   /** OfficeArt has no ids for these; they are kept beside its range. */
   public static final short PRESET = 0x0C00;
   public static final short FLIP_H = 0x0C01;
   public static final short FLIP_V = 0x0C02;
   public static final short NO_FILL = 0x0C03;
   public static final short NO_LINE = 0x0C04;
   /** A group's box on the sheet and its child space, in EMU, as read. */
   static final short GROUP_OFF_X = 0x0C10, GROUP_OFF_Y = 0x0C11, GROUP_EXT_CX = 0x0C12, GROUP_EXT_CY = 0x0C13;
   static final short GROUP_CH_X = 0x0C14, GROUP_CH_Y = 0x0C15, GROUP_CH_CX = 0x0C16, GROUP_CH_CY = 0x0C17;

   private static final int EMU_PER_PIXEL = 9525;

   /** drawing: the drawing part being read or written. */
   public ShapeProps(DrawingXml drawing)
   {
   }

   // ---------------------------------------------------------------- reading

   /**
    * a:xfrm: rotation (60000ths of a degree) and flips. Position and size come from the anchor,
    * except inside a group: there off/ext are in the group's child space (chOff/chExt), mapped
    * onto the group's box, and give the object its own anchor. A group keeps that mapping.
    */
   public void readXfrm(CellModel shape, Element xfrm)
   {
      String rot = xfrm.getAttribute("rot");
      if (rot.length() > 0) shape.setDoubleProperty(ROTATION, Integer.parseInt(rot) / 60000.0);
      if (isTrue(xfrm.getAttribute("flipH"))) shape.setBoolProperty(FLIP_H, true);
      if (isTrue(xfrm.getAttribute("flipV"))) shape.setBoolProperty(FLIP_V, true);
      long[] box = readBox(xfrm, "off", "ext");
      if (box == null) return;
      RecordBase parent = shape.getParent();
      boolean grouped = parent != null && !parent.isRoot() && parent.hasProperty(GROUP_EXT_CX);
      if (grouped)
      {
         box = mapToSheet(parent, box);
         Object content = shape.getContentRef();
         if (content instanceof Anchor)
         {
            Anchor anchor = (Anchor) ((Anchor) content).clone(null);
            shape.workbook.anchorFromPixels(anchor, new Rect(pixels(box[0]), pixels(box[1]),
                                                             pixels(box[0] + box[2]), pixels(box[1] + box[3])));
            shape.setAnchor(anchor);
         }
      }
      if (shape instanceof RecordBase)
      {
         long[] child = readBox(xfrm, "chOff", "chExt");
         if (child == null) child = readBox(xfrm, "off", "ext");
         shape.setDoubleProperty(GROUP_OFF_X, box[0]);
         shape.setDoubleProperty(GROUP_OFF_Y, box[1]);
         shape.setDoubleProperty(GROUP_EXT_CX, box[2]);
         shape.setDoubleProperty(GROUP_EXT_CY, box[3]);
         shape.setDoubleProperty(GROUP_CH_X, child[0]);
         shape.setDoubleProperty(GROUP_CH_Y, child[1]);
         shape.setDoubleProperty(GROUP_CH_CX, child[2]);
         shape.setDoubleProperty(GROUP_CH_CY, child[3]);
      }
   }

   /** x, y, cx, cy of the two children, or null when one is missing. */
   private static long[] readBox(Element xfrm, String offName, String extName)
   {
      Element off = XmlUtils.getChildElementByLocalName(xfrm, offName);
      Element ext = XmlUtils.getChildElementByLocalName(xfrm, extName);
      if (off == null || ext == null) return null;
      return new long[] { Long.parseLong(off.getAttribute("x")), Long.parseLong(off.getAttribute("y")),
                          Long.parseLong(ext.getAttribute("cx")), Long.parseLong(ext.getAttribute("cy")) };
   }

   /** A box in the group's child space, in sheet EMU. */
   private static long[] mapToSheet(CellModel group, long[] box)
   {
      double chCx = group.getDoubleProperty(GROUP_CH_CX);
      double chCy = group.getDoubleProperty(GROUP_CH_CY);
      double sx = chCx == 0 ? 1 : group.getDoubleProperty(GROUP_EXT_CX) / chCx;
      double sy = chCy == 0 ? 1 : group.getDoubleProperty(GROUP_EXT_CY) / chCy;
      return new long[] {
         Math.round(group.getDoubleProperty(GROUP_OFF_X) + (box[0] - group.getDoubleProperty(GROUP_CH_X)) * sx),
         Math.round(group.getDoubleProperty(GROUP_OFF_Y) + (box[1] - group.getDoubleProperty(GROUP_CH_Y)) * sy),
         Math.round(box[2] * sx), Math.round(box[3] * sy) };
   }

   private static int pixels(long emu)
   {
      return (int) Math.round(emu / (double) EMU_PER_PIXEL);
   }

   public void readPresetGeometry(CellModel shape, Element prstGeom)
   {
      String prst = prstGeom.getAttribute("prst");
      if (prst.length() > 0) shape.setStringProperty(PRESET, prst);
   }

   /** xdr:spPr: transform, geometry, fill and outline. */
   public void readShapeProperties(CellModel shape, Element spPr)
   {
      NodeList children = spPr.getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
         Node node = children.item(i);
         if (!(node instanceof Element)) continue;
         Element e = (Element) node;
         String name = e.getLocalName();
         if ("xfrm".equals(name)) readXfrm(shape, e);
         else if ("prstGeom".equals(name)) readPresetGeometry(shape, e);
         else if ("noFill".equals(name)) shape.setBoolProperty(NO_FILL, true);
         else if ("solidFill".equals(name))
         {
            int rgb = readColor(e);
            if (rgb >= 0) shape.setIntProperty(FILL_COLOR, rgb);
         }
         else if ("ln".equals(name)) readLine(shape, e);
      }
   }

   private void readLine(CellModel shape, Element ln)
   {
      String w = ln.getAttribute("w");
      if (w.length() > 0) shape.setIntProperty(LINE_WIDTH, Integer.parseInt(w));
      if (XmlUtils.getChildElementByLocalName(ln, "noFill") != null) shape.setBoolProperty(NO_LINE, true);
      Element fill = XmlUtils.getChildElementByLocalName(ln, "solidFill");
      if (fill != null)
      {
         int rgb = readColor(fill);
         if (rgb >= 0) shape.setIntProperty(LINE_COLOR, rgb);
      }
   }

   /** The a:srgbClr value of a fill as a drawing colour code, or -1 when it has none. */
   private static int readColor(Element fill)
   {
      Element srgb = XmlUtils.getChildElementByLocalName(fill, "srgbClr");
      if (srgb == null) return -1;
      String val = srgb.getAttribute("val");
      return val.length() == 6 ? ColorUtil.swapRedBlue(Integer.parseInt(val, 16)) : -1;
   }

   private static boolean isTrue(String value)
   {
      return "1".equals(value) || "true".equals(value);
   }

   // ---------------------------------------------------------------- writing

   /** a:xfrm from the anchor's place on the sheet, in EMU. */
   public void writeXfrm(CellModel shape, XmlWriter w)
   {
      w.startElement("a:xfrm");
      double rotation = shape.getDoubleProperty(ROTATION);
      if (rotation != 0) w.attribute("rot", (int) Math.round(rotation * 60000));
      if (shape.getBoolProperty(FLIP_H)) w.attribute("flipH", "1");
      if (shape.getBoolProperty(FLIP_V)) w.attribute("flipV", "1");
      Object content = shape.getContentRef();
      Rect px = (content instanceof Anchor) ? shape.workbook.toPixels((Anchor) content) : shape.getBounds();
      w.startElement("a:off");
      w.attribute("x", String.valueOf((long) px.left * EMU_PER_PIXEL));
      w.attribute("y", String.valueOf((long) px.top * EMU_PER_PIXEL));
      w.endElement();
      w.startElement("a:ext");
      w.attribute("cx", String.valueOf((long) px.getWidth() * EMU_PER_PIXEL));
      w.attribute("cy", String.valueOf((long) px.getHeight() * EMU_PER_PIXEL));
      w.endElement();
      if (shape instanceof RecordBase)
      {
         // A group's children are placed in sheet coordinates, so its child space is its own box.
         w.startElement("a:chOff");
         w.attribute("x", String.valueOf((long) px.left * EMU_PER_PIXEL));
         w.attribute("y", String.valueOf((long) px.top * EMU_PER_PIXEL));
         w.endElement();
         w.startElement("a:chExt");
         w.attribute("cx", String.valueOf((long) px.getWidth() * EMU_PER_PIXEL));
         w.attribute("cy", String.valueOf((long) px.getHeight() * EMU_PER_PIXEL));
         w.endElement();
      }
      w.endElement();
   }

   /** a:prstGeom: the preset read, else the one of the shape's kind (rect, ellipse, line). */
   public void writePresetGeometry(CellModel shape, XmlWriter w)
   {
      String prst = shape.getStringProperty(PRESET);
      if (prst == null)
      {
         switch (shape.status)
         {
         case 1: prst = "ellipse"; break;
         case 2: prst = "line"; break;
         default: prst = "rect"; break;
         }
      }
      w.startElement("a:prstGeom");
      w.attribute("prst", prst);
      w.startElement("a:avLst");
      w.endElement();
      w.endElement();
   }

   public void writeShapeProperties(CellModel shape, XmlWriter w)
   {
      writeXfrm(shape, w);
      writePresetGeometry(shape, w);
      if (shape.getBoolProperty(NO_FILL))
      {
         w.startElement("a:noFill");
         w.endElement();
      }
      else if (shape.hasProperty(FILL_COLOR))
         writeSolidFill(shape, FILL_COLOR, 0xFFFFFF, w);
      boolean line = shape.hasProperty(LINE_WIDTH) || shape.hasProperty(LINE_COLOR) || shape.getBoolProperty(NO_LINE);
      if (line)
      {
         w.startElement("a:ln");
         if (shape.hasProperty(LINE_WIDTH)) w.attribute("w", shape.getIntProperty(LINE_WIDTH));
         if (shape.getBoolProperty(NO_LINE))
         {
            w.startElement("a:noFill");
            w.endElement();
         }
         else if (shape.hasProperty(LINE_COLOR)) writeSolidFill(shape, LINE_COLOR, 0, w);
         w.endElement();
      }
   }

   /** The colour property id as the painter resolves it through the book's palette (def for a system colour). */
   private static void writeSolidFill(CellModel shape, short id, int def, XmlWriter w)
   {
      int rgb = ColorUtil.argbOf(shape.workbook.book::getPalette, shape.getIntProperty(id), def);
      w.startElement("a:solidFill");
      w.startElement("a:srgbClr");
      w.attribute("val", String.format("%06X", rgb & 0xFFFFFF));
      w.endElement();
      w.endElement();
   }
}
