/*
 * Turns one VML shape element into sheet objects. Checkbox and Drop/List form controls are handed
 * to their own shape classes. Every other shape becomes a ShapeDrawing registered with the cell's
 * ObjectModel; it keeps its serialized source XML and any matching shape-type XML from
 * DrawingState, then goes through the style, fill, image, client-data and textbox steps in that
 * order. The client-data step reads the x:Anchor list and converts its offsets against the
 * rectangle the ObjectModel computes.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.border.Rectangle2;
import com.mirafen.core.CellErrorTypes;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.opc.XmlUtils;

import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Reads VML shapes and stores them as shape drawings.
 */
public class VmlShapeReader {
    public void markSkipped(Element vmlShape, Cell cell, DrawingState state) throws CellErrorTypes {
        String id = XmlUtils.getAttribute(vmlShape, "id");
        cell.getObjectModel();
        // Records the shape's id in state.shapeTypes with the fixed string "201" instead of
        // importing the shape.
        state.shapeTypes.put(id, "201");
    }

    public void importShape(Element vmlShape, Cell cell, Relationships drawingRels, DrawingState state) throws CellException {
        String type = XmlUtils.getAttribute(vmlShape, "type");
        // Drops the leading character so the rest can be looked up in state.shapeTypeXml; for
        // example, "#abc" becomes "abc".
        type = type.substring(1);

        String objectType = getObjectType(vmlShape);
        if (objectType != null) {
            // intercept form components
            if (objectType.equalsIgnoreCase("Checkbox")) {
                CheckboxShape checkbox = new CheckboxShape();
                checkbox.parse(vmlShape, cell);
                checkbox.create(vmlShape, null, null, null);
                return;
            } else if (objectType.equalsIgnoreCase("Drop") || objectType.equalsIgnoreCase("List")) {
                ListShape list = new ListShape();
                list.parse(vmlShape, cell);
                list.create(vmlShape, null, null, null);
                return;
            }
        }
        ObjectModel model = cell.getObjectModel();
        ObjectAnchor anchor = new ObjectAnchor();
        // The container is initialized before the ShapeDrawing is built, and the shape is added
        // and the model refreshed before any element content is read.
        model.getContainer().ensureInitialized();
        ShapeDrawing shape = new ShapeDrawing(cell, anchor);
        shape.initialize();
        model.addShape(shape);
        model.refresh();
        shape.shapeType = 20;
        // Relationships are kept on the shape only when they are non-null and non-empty.
        if (drawingRels != null) {
            if (drawingRels.size() > 0) {
                shape.relationships = new Relationships(drawingRels);
            }
        }
        {
            // keep the shape's source XML
            StringWriter writer = new StringWriter();
            try {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(vmlShape), new StreamResult(writer));
                String xml = writer.toString();
                // Everything up to and including the "?>" that closes the XML declaration is cut
                // off before storing.
                xml = xml.substring(xml.indexOf("?>") + 2);
                shape.setSourceXml(xml);
                if (state.shapeTypeXml.containsKey(type))
                    shape.setShapeTypeXml((String) state.shapeTypeXml.get(type));
            } catch (Exception ex) {
                // Serialization failures are printed and skipped, and the shape stays in the model
                // without source XML.
                ex.printStackTrace();
            }
        }
        applyStyle(shape, vmlShape);
        applyFill(shape, vmlShape);
        attachImage(shape, vmlShape, drawingRels, cell);
        applyClientData(shape, vmlShape);
        applyTextbox(shape, vmlShape);
    }

    private void attachImage(ShapeDrawing shape, Element vmlShape, Relationships drawingRels, Cell cell) {
        Element imageData = XmlUtils.getChildElement(vmlShape, "v:imagedata");
        if (imageData == null) {
            return;
        }
        // When an o:relid is present, the related target is resolved against "xl/drawings/" and
        // added to the workbook's image paths; drawingRels is dereferenced directly in that case.
        String relId = XmlUtils.getAttribute(imageData, "o:relid");
        if (relId != null) {
            Relationship rel = drawingRels.getRelationship(relId);
            cell.workbook.getImagePaths().add(PathUtil.resolve("xl/drawings/", rel.getTarget()));
        }
    }

    private String getObjectType(Element vmlShape) {
        Element clientData = XmlUtils.getChildElement(vmlShape, "x:ClientData");
        if (clientData == null) {
            return null;
        }
        return XmlUtils.getAttribute(clientData, "ObjectType");
    }

    private void applyTextbox(ShapeDrawing shape, Element vmlShape) {
        Element textbox = XmlUtils.getChildElement(vmlShape, "v:textbox");
        if (textbox == null) {
            return;
        }
        Hashtable attributes = parseStyle(XmlUtils.getAttribute(textbox, "style"));
        applyTextFlow(shape, attributes);
    }

    private void applyTextFlow(ShapeDrawing shape, Hashtable attributes) {
        String layoutFlow = (String) attributes.get("mso-layout-flow-alt");
        if (layoutFlow == null) {
            layoutFlow = (String) attributes.get("layout-flow");
            if (layoutFlow != null && layoutFlow.equalsIgnoreCase("vertical")) {
            }
        }
    }

    private void applyClientData(ShapeDrawing shape, Element vmlShape) {
        Element clientData = XmlUtils.getChildElement(vmlShape, "x:ClientData");
        if (clientData == null) {
            return;
        }
        {
            String attr = XmlUtils.getAttribute(clientData, "ObjectType");
            if (attr != null) {
                EmbeddedObject note = shape.embeddedObject;
                // Button leaves the shape as it is; Checkbox sets both the shape type and the
                // embedded object's type to 11.
                if (attr.equalsIgnoreCase("Button")) {
                } else if (attr.equalsIgnoreCase("Checkbox")) {
                    shape.shapeType = 11;
                    note.objectType = 11;
                }
            }
        }
        XmlUtils.getChildElement(clientData, "x:MoveWithCells");
        XmlUtils.getChildElement(clientData, "x:SizeWithCells");
        {
            Element anchor = XmlUtils.getChildElement(clientData, "x:Anchor");
            // The anchor element is passed on even when absent; any exception that results is
            // swallowed inside applyAnchor.
            applyAnchor(shape, anchor);
        }
        XmlUtils.getChildElement(clientData, "x:TextHAlign");
        XmlUtils.getChildElement(clientData, "x:TextVAlign");
    }

    /**
     * Uses the same scaling as ShapeHandler.convertAnchorSize. For example, anchorRect.left 1440
     * gives divisor 96, so shapeRect.left 48 becomes 512, and row sides use 256, so anchorRect.top
     * 2880 with shapeRect.top 96 gives 128. A zero side gives offset 0.
     */
    public void convertAnchorSize(ObjectAnchor anchor, Rectangle2 anchorRect, Rect shapeRect) {
        if (anchorRect.left == 0L) {
            anchor.firstColumnOffset = 0;
        } else {
            anchor.firstColumnOffset = (short) (int) (shapeRect.left * 1024.0 / (int) (anchorRect.left / 1440.0 * 96.0));
        }
        if (anchorRect.right == 0L) {
            anchor.lastColumnOffset = 0;
        } else {
            anchor.lastColumnOffset = (short) (int) (shapeRect.right * 1024.0 / (int) (anchorRect.right / 1440.0 * 96.0));
        }
        if (anchorRect.top == 0L) {
            anchor.firstRowOffset = 0;
        } else {
            anchor.firstRowOffset = (short) (int) (shapeRect.top * 256.0 / (anchorRect.top / 1440.0 * 96.0));
        }
        if (anchorRect.bottom == 0L) {
            anchor.lastRowOffset = 0;
        } else {
            anchor.lastRowOffset = (short) (int) ((long) (shapeRect.bottom * 256.0) / (anchorRect.bottom / 1440.0 * 96.0));
        }
    }

    private void applyAnchor(ShapeDrawing shape, Element anchorElement) {
        try {
            String anchorStr = XmlUtils.getTextValue(anchorElement);
            anchorStr = anchorStr.trim();
            String[] coords = anchorStr.split(",");
            // getContentRef must return an ObjectAnchor; a failed cast is caught below like any
            // parse error.
            ObjectAnchor anchor = (ObjectAnchor) shape.getContentRef();
            // coord order is
            // left col, left offset, top row, top offset
            // right col right offset, bottom row, bottom offset
            int r1 = Integer.parseInt(coords[2].trim()); // top row
            int c1 = Integer.parseInt(coords[0].trim()); // left column
            int r2 = Integer.parseInt(coords[6].trim()); // bottom row
            int c2 = Integer.parseInt(coords[4].trim()); // right column
            // The four indices are parsed before any setter runs, so a list shorter than seven
            // fields changes nothing.
            anchor.setFirstRow(r1);
            anchor.setFirstColumn(c1);
            anchor.setLastRow(r2);
            anchor.setLastColumn(c2);
            Rect shapeRect = new Rect();
            short topOffset = (short) Integer.parseInt(coords[3].trim());
            short leftOffset = (short) Integer.parseInt(coords[1].trim());
            short bottomOffset = (short) Integer.parseInt(coords[7].trim());
            short rightOffset = (short) Integer.parseInt(coords[5].trim());
            shapeRect.setBounds(leftOffset, topOffset, rightOffset, bottomOffset);
            Rectangle2 anchorRect = new Rectangle2();
            // shape.workbook must be an ObjectModel; it computes the rectangle that
            // convertAnchorSize divides by.
            ObjectModel model = (ObjectModel) shape.workbook;
            model.computeAnchorRect(anchor, anchorRect);
            convertAnchorSize(anchor, anchorRect, shapeRect);
            shape.setContentRef(anchor);
        } catch (Exception ex) {
            // Errors are printed and swallowed, leaving anchor fields set before the failure in
            // place.
            ex.printStackTrace();
        }
    }

    private void applyFill(ShapeDrawing shape, Element vmlShape) {
    }

    private void applyStyle(ShapeDrawing shape, Element vmlShape) {
        String styleString = XmlUtils.getAttribute(vmlShape, "style");
        Hashtable attributes = parseStyle(styleString);
        applyVisibility(shape, attributes);
    }

    private void applyVisibility(ShapeDrawing shape, Hashtable attributes) {
        String visibility = (String) attributes.get("visibility");
    }

    /**
     * Splits on ";" and then at the first colon, trimming both parts, so "a: 1; b:x:y;c" gives a=1
     * and b=x:y and drops c. Later duplicate keys win, and a null string gives an empty Hashtable.
     */
    private Hashtable parseStyle(String styleString) {
        Hashtable map = new Hashtable();
        if (styleString != null) {
            String[] parts = styleString.split(";");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                int colon = part.indexOf((int) ':');
                if (colon >= 0) {
                    String key = part.substring(0, colon).trim();
                    String value = part.substring(colon + 1).trim();
                    map.put(key, value);
                }
            }
        }
        return map;
    }
}
