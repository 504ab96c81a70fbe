package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.TextBuffer;
import com.mirafen.opc.XmlUtils;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.PackageContext;
import com.mirafen.sheet.Workbook;

import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the pivot parts of a SpreadsheetML package into a book: a pivotCacheDefinition (its
 * source range and fields) with its pivotCacheRecords into a pivot cache of the book, and a
 * pivotTableDefinition into a pivot table on its sheet that shows the cache. The records go
 * through PivotCacheRecordReader and the fields through PivotFieldReader; the parts are what
 * PivotCacheWriter, PivotCacheRecordWriter and PivotTableWriter write.
 */
public class PivotTableReader
{
    private final Workbook book;

    /** The caches read so far, by definition part, with their fields in the order of the part. */
    private final HashMap<String, Cell[]> caches = new HashMap<String, Cell[]>();

    public PivotTableReader(Workbook book)
    {
        this.book = book;
    }

    /**
     * Reads a pivot table of the sheet; its cache is read from the definition and records the
     * first time the definition part is met. The table is put on the sheet.
     */
    public void readTable(com.mirafen.sheet.Cell sheet, Element table, String cachePart, Element definition,
        Element records) throws Exception
    {
        Cell[] fields = caches.get(cachePart);
        if (fields == null)
        {
            fields = readCache(definition, records);
            caches.put(cachePart, fields);
        }
        Worksheet cache = fields[0].getWorksheet();
        Element location = XmlUtils.getChildElement(table, "location");
        SheetRecord record = new SheetRecord(book, sheet, cache, new TextBuffer(XmlUtils.getAttribute(table, "name")),
            range(XmlUtils.getAttribute(location, "ref")));
        record.setFirstRows(intAttribute(location, "firstHeaderRow", 1), intAttribute(location, "firstDataRow", 1),
            intAttribute(location, "firstDataCol", 1));
        record.getCacheDefinition().cacheId = intAttribute(table, "cacheId", 0);
        record.setDataCaption(XmlUtils.getAttribute(table, "dataCaption"));
        record.setGrandTotalCaption(XmlUtils.getAttribute(table, "grandTotalCaption"));
        record.setRowGrandTotals(!"0".equals(XmlUtils.getAttribute(table, "rowGrandTotals")));
        record.setColGrandTotals(!"0".equals(XmlUtils.getAttribute(table, "colGrandTotals")));
        record.setDataOnRows(XmlUtils.getBooleanAttribute(table, "dataOnRows"));
        Element style = XmlUtils.getChildElement(table, "pivotTableStyleInfo");
        if (style != null && XmlUtils.hasAttribute(style, "name"))
        {
            record.setStyleName(new TextBuffer(XmlUtils.getAttribute(style, "name")));
        }
        PivotFieldReader fieldReader = new PivotFieldReader(new PivotTable2(record));
        NodeList pivotFields = children(table, "pivotFields", "pivotField");
        for (int i = 0; i < pivotFields.getLength() && i < fields.length; i++)
        {
            fieldReader.readPivotField(record.getField(cache.rank(fields[i])), (Element) pivotFields.item(i));
        }
        addFields(record, fields, children(table, "rowFields", "field"), "x", SheetRecord.ROWS);
        addFields(record, fields, children(table, "colFields", "field"), "x", SheetRecord.COLUMNS);
        addFields(record, fields, children(table, "pageFields", "pageField"), "fld", SheetRecord.PAGE);
        NodeList dataFields = children(table, "dataFields", "dataField");
        for (int i = 0; i < dataFields.getLength(); i++)
        {
            Element data = (Element) dataFields.item(i);
            record.addField(cache.rank(fields[intAttribute(data, "fld", 0)]), SheetRecord.DATA,
                subtotalCode(XmlUtils.getAttribute(data, "subtotal")));
            if (XmlUtils.hasAttribute(data, "name"))
            {
                record.getDataAxis().getDataField(i).setName(new TextBuffer(XmlUtils.getAttribute(data, "name")));
            }
        }
        sheet.addRecord(record);
        record.prepare();
    }

    /** The fields of an area; the data fields' place (x -2) is not a field. */
    private static void addFields(SheetRecord record, Cell[] fields, NodeList list, String attribute, short role)
        throws Exception
    {
        for (int i = 0; i < list.getLength(); i++)
        {
            int x = intAttribute((Element) list.item(i), attribute, -1);
            if (x >= 0 && x < fields.length)
            {
                record.addField(record.getCache().rank(fields[x]), role, (short) 0);
            }
        }
    }

    /** A new cache of the book: its source range, its fields with their shared items, and the records. */
    private Cell[] readCache(Element definition, Element records) throws CellException, IOException
    {
        Worksheet cache = new Worksheet(book);
        NodeList list = children(definition, "cacheFields", "cacheField");
        if (list.getLength() == 0)
        {
            throw new CellException("InvalidFile");
        }
        Cell[] fields = new Cell[list.getLength()];
        PivotTable2 context = new PivotTable2(null);
        for (int i = 0; i < fields.length; i++)
        {
            Element field = (Element) list.item(i);
            fields[i] = cache.newCell(XmlUtils.hasAttribute(field, "formula"));
            fields[i].setText(new TextBuffer(XmlUtils.getAttribute(field, "name")));
            fields[i].setFormulaText(XmlUtils.getAttribute(field, "formula"));
            fields[i].setNumberFormat(intAttribute(field, "numFmtId", 0));
            Element shared = XmlUtils.getChildElement(field, "sharedItems");
            for (Node n = shared != null ? shared.getFirstChild() : null; n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                {
                    fields[i].addSharedItem(item(fields[i], (Element) n, context));
                }
            }
        }
        int count = records != null ? intAttribute(records, "count", 0) : 0;
        cache.setFieldCount(fields.length);
        cache.setCurrentRow(count);
        if (records != null)
        {
            new PivotCacheRecordReader(context).readRecords(cache, records);
        }
        for (int i = 0; i < fields.length; i++)
        {
            fields[i].setRow(count);
        }
        Element source = XmlUtils.getChildElement(XmlUtils.getChildElement(definition, "cacheSource"), "worksheetSource");
        if (source != null && XmlUtils.hasAttribute(source, "ref"))
        {
            String sheetName = XmlUtils.getAttribute(source, "sheet");
            for (int i = 0; i < book.getSheetCount(); i++)
            {
                if (sheetName == null || book.getSheet(i).getName().equalsIgnoreCase(sheetName))
                {
                    cache.setContent(new RangeSource(book.getSheet(i), range(XmlUtils.getAttribute(source, "ref"))));
                    break;
                }
            }
        }
        book.getShapeList().add(cache);
        return fields;
    }

    /** A shared item: n, s, b, d, e or m (missing). */
    private static Value item(Cell field, Element item, PivotTable2 context) throws CellException
    {
        String v = XmlUtils.getAttribute(item, "v");
        switch (item.getTagName())
        {
            case "n":
                return field.numberValue(Double.parseDouble(v));
            case "s":
                return field.textValue(v != null ? v : "");
            case "b":
                return field.booleanValue("1".equals(v) || "true".equalsIgnoreCase(v));
            case "d":
                return field.dateValue(XmlUtils.parseDateTime(v));
            case "e":
                return field.errorValue(context.getErrorCode(v));
            case "m":
                return field.missingValue();
            default:
                throw new CellException("InvalidFile");
        }
    }

    /** The data field function of a subtotal name (sum, count, average, ...): PivotTableWriter's codes. */
    private static short subtotalCode(String name)
    {
        for (short i = 0; PivotTableWriter.subtotalName(i) != null; i++)
        {
            if (PivotTableWriter.subtotalName(i).equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return 0;
    }

    private static NodeList children(Element parent, String list, String item)
    {
        Element e = XmlUtils.getChildElement(parent, list);
        return e != null ? XmlUtils.getChildElements(e, item) : parent.getOwnerDocument().createElement(list).getChildNodes();
    }

    private static int intAttribute(Element e, String name, int otherwise)
    {
        return XmlUtils.hasAttribute(e, name) ? XmlUtils.getIntegerAttribute(e, name) : otherwise;
    }

    /** "A1:B4" as a range (rows in left and right, columns in top and bottom). */
    private static CellRange range(String ref)
    {
        String[] ends = ref.split(":");
        int[] first = PackageContext.parseRef(ends[0]);
        int[] last = PackageContext.parseRef(ends[ends.length - 1]);
        return new CellRange(first[0], first[1], last[0], last[1]);
    }
}
