/*
 * Renders a pivot cache definition as XML into a caller's StringWriter and returns the
 * relationships that part needs. A root start tag is opened and filled with attributes read from
 * the worksheet, then closed before the cacheSource, cacheFields and calculatedItems children are
 * written in that order. When worksheet.isAtCurrentRow holds, the records are also rendered into a
 * separate buffer, stored as their own package part, and linked through a relationship. Each cache
 * field is prepared before it is read, and its flags decide whether it gets sharedItems, a
 * fieldGroup, or both. The calculated item count is stored on the instance at the start of each
 * call and read again when the last section is written.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.XmlWriter;
import com.mirafen.opc.PackageWriter;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.XmlUtil;

import java.io.IOException;
import java.io.StringWriter;

public class PivotCacheWriter {

    /**
     * Used only to supply the formatting context applied to shared items.
     */
    private final Workbook workbook;
    /**
     * Overwritten at the start of every writePivotCacheDefinition call and read by
     * writeCalculatedItems later in the same call.
     */
    private int calculatedItemCount;

    public PivotCacheWriter(Workbook workbook) {
        this.workbook = workbook;
    }

    /**
     * The returned relationships contain the records link only when the records part was written,
     * and are empty otherwise. The root tag stays open until every attribute has been appended.
     */
    public Relationships writePivotCacheDefinition(Worksheet worksheet, StringWriter stringWriter, PackageWriter packageWriter) throws IOException {

        XmlWriter writer = new XmlWriter(stringWriter);

        calculatedItemCount = worksheet.countRanges();

        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        writer.write("<pivotCacheDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"" +
                " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");

        Relationships pivotRelationships = new Relationships();

        if (worksheet.isAtCurrentRow()) {

            // The part number is the last row plus one, so a last row of 0 gives
            // pivotCacheRecords1.xml. The relationship target is this bare name, while the package
            // part is stored under xl/pivotCache/.
            String pivotCacheRecords = "pivotCacheRecords" + (worksheet.getLastRow() + 1) + ".xml";
            String pivotCacheRelId = pivotRelationships.nextId();

            pivotRelationships.addWithId(pivotCacheRelId, new Relationship(pivotCacheRecords,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            writer.write("r:id=\"" + pivotCacheRelId + "\" ");

            String pivotCacheRecordsLocation = "xl/pivotCache/" + pivotCacheRecords;

            PivotCacheRecordWriter pivotCacheRecordWriter = new PivotCacheRecordWriter();

            StringWriter recordsBuffer = new StringWriter();
            // Records are rendered fully into their own buffer first and then stored as UTF-8
            // bytes, so the definition writer is not interleaved with them.
            pivotCacheRecordWriter.writeRecords(worksheet, recordsBuffer);

            packageWriter.createPart(pivotCacheRecordsLocation,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml")
                    .write(recordsBuffer.toString().getBytes("UTF-8"));
        }

        // Written only when the worksheet is not enabled.
        if (!worksheet.isEnabled()) {
            writer.write("saveData=\"0\" ");
        }
        writer.writeBooleanIfChanged("refreshOnLoad", true, false);

        if (isUnknownSource(worksheet)) {
            /* sources without a known type are written as not refreshable */
            writer.write("enableRefresh=\"0\" ");
        }

        // Values are taken from the worksheet getters as they stand, and only refreshedBy passes
        // through XML escaping.
        writer.write("refreshedBy=\"" + XmlUtil.escape(worksheet.getUserName()) + "\" ");
        writer.write("refreshedDate=\"" + String.valueOf(worksheet.getZoomLevel()) + "\" ");
        writer.write("createdVersion=\"" + worksheet.getHeaderRows() + "\" ");
        writer.write("refreshedVersion=\"" + worksheet.getFooterRows() + "\" ");
        writer.write("minRefreshableVersion=\"" + worksheet.getTabStop() + "\" ");
        writer.write("recordCount=\"" + worksheet.getRowIndex() + "\" ");

        writer.write(">");

        writeCacheSource(worksheet, writer);

        writeCacheFields(worksheet, writer);

        writeCalculatedItems(worksheet, writer);

        writer.write("</pivotCacheDefinition>");

        return pivotRelationships;
    }

    /**
     * Unknown means sourceTypeName has no name for the code, which is any code outside 0 to 4.
     */
    private boolean isUnknownSource(Worksheet worksheet) {
        return sourceTypeName(worksheet.getTypeCode()) == null;
    }

    /**
     * Codes 0 and 3 both map to the worksheet type.
     */
    private String sourceTypeName(int i) {

        switch (i) {
            case 0:
                return "worksheet";
            case 1:
                return "external";
            case 2:
                return "consolidation";
            case 3:
                return "worksheet";
            case 4:
                return "scenario";
            default:
                return null;
        }

    }

    /**
     * A non-null name always yields type external, with the name as connectionId and no escaping.
     * Otherwise unknown codes fall back to worksheet. worksheetSource appears only for codes 0 or
     * 3 with no name, so code 7 with no name gives type worksheet but no worksheetSource child.
     */
    private void writeCacheSource(Worksheet worksheet, XmlWriter writer) throws IOException {

        writer.write("<cacheSource ");

        int typeCode = worksheet.getTypeCode();

        String sourceType = sourceTypeName(typeCode);

        String name = worksheet.getName();

        boolean unknownSource = isUnknownSource(worksheet);

        String valueToWrite = sourceType;

        if (unknownSource) {
            valueToWrite = "worksheet";
        }

        if (name != null) {
            writer.write("type=\"external\" connectionId=\"" + name + "\">");
        } else {
            writer.write("type=\"" + valueToWrite + "\">");
        }

        if (typeCode == 0 || typeCode == 3) {

            if (name == null) {
                writer.write("<worksheetSource ");
                // The reference comes from the print settings' string form unescaped, while the
                // sheet name is escaped.
                String ref = worksheet.getPrintSettings().toString();
                writer.write("ref=\"" + ref + "\" ");
                String sheetName = worksheet.getDisplayName();
                writer.write("sheet=\"" + XmlUtil.escape(sheetName) + "\">");
                writer.write("</worksheetSource>");
            }

        }

        writer.write("</cacheSource>");
    }

    private void writeCacheFields(Worksheet worksheet, XmlWriter writer) throws IOException {

        writer.write("<cacheFields ");
        int count = worksheet.getCellCount();
        writer.write("count=\"" + count + "\">");

        // Writes one cacheField per cell index, in index order, so the element count matches the
        // count attribute.
        for (int i = 0; i < count; i++) {

            Cell cell = worksheet.getCell(i);
            writeCacheField(cell, writer);
        }

        writer.write("</cacheFields>");
    }

    private void writeCacheField(Cell cell, XmlWriter writer) throws IOException {
        // Must run before any of the field's getters are read below.
        cell.prepare();

        writer.write("<cacheField ");
        writer.write("name=\"" + XmlUtil.escape(String.valueOf(cell.getName())) + "\" ");
        // Falls back to 0 when the field has no number format.
        writer.write("numFmtId=\"" + (cell.getNumberFormat() != null ? cell.getNumberFormat().getSlot() : 0) + "\" ");
        if (cell.hasFormula()) {
            writer.write("formula=\"" + XmlUtil.escape(cell.getFormula()) + "\" ");
        }

        // Because && binds tighter than ||, this reads as formula, or a group field that is not a
        // numeric group.
        if (cell.hasFormula() || cell.isGroupField() && !cell.isNumericGroup()) {
            writer.write("databaseField=\"0\" ");
        }
        writer.write(">");

        // Plain fields and numeric groups get sharedItems, non-numeric groups do not, and a
        // numeric group field gets both sharedItems and a fieldGroup.
        if (!cell.isGroupField() || cell.isNumericGroup()) {
            writeSharedItems(cell, writer);
        }

        if (cell.isGroupField()) {
            writeFieldGroup(cell, writer);
        }

        writer.write("</cacheField>");
    }

    private void writeFieldGroup(Cell cell, XmlWriter writer) throws IOException {

        writer.write("<fieldGroup ");
        if (cell.hasParent()) {
            writer.write("par=\"" + cell.getParentIndex() + "\" ");
        }

        // Date and number fields use the base name. Other fields use the base index unless they
        // are discrete numeric groups, which get no base attribute at all.
        if (cell.isDateField() || cell.isNumberField()) {
            writer.write("base=\"" + cell.getBaseName() + "\" ");
        } else if (!cell.isDiscreteGroup() || !cell.isNumericGroup()) {
            writer.write("base=\"" + cell.getBaseIndex() + "\" ");
        }

        writer.write(">");

        // Discrete non-numeric groups get discretePr, non-discrete groups get rangePr, and
        // discrete numeric groups get neither, nor groupItems below, so they leave only par inside
        // the element.
        if (cell.isDiscreteGroup() && !cell.isNumericGroup()) {
            writeDiscretePr(cell, writer);
        } else if (!cell.isDiscreteGroup()) {
            writeRangePr(cell, writer);
        }

        if (!cell.isDiscreteGroup() || !cell.isNumericGroup()) {
            writeGroupItems(cell, writer);
        }

        writer.write("</fieldGroup>");
    }

    private void writeGroupItems(Cell cell, XmlWriter writer) throws IOException {
        writer.write("<groupItems ");

        int count;
        // Discrete groups list their shared items, range groups their group items. The discrete
        // numeric branch cannot be reached from writeFieldGroup, whose guard excludes that case.
        if (cell.isDiscreteGroup()) {
            if (cell.isNumericGroup()) {
                throw new AssertionError();
            } else {
                count = cell.getSharedItemCount();
                writer.write("count=\"" + count + "\" >");
                for (int i = 0; i < count; i++) {
                    Value sharedItem = cell.getSharedItem(i);
                    writeSharedItem(sharedItem, writer);
                }
            }
        } else {
            count = cell.getGroupItemCount();
            writer.write("count=\"" + count + "\" >");
            for (int i = 0; i < count; i++) {
                Value sharedItem = cell.getGroupItem(i);
                writeSharedItem(sharedItem, writer);
            }
        }

        writer.write("</groupItems>");
    }

    private void writeRangePr(Cell cell, XmlWriter writer) throws IOException {
        writer.write("<rangePr ");

        writer.write("autoStart=\"" + (cell.isAutoStart() ? "1" : "0") + "\" ");
        writer.write("autoEnd=\"" + (cell.isAutoEnd() ? "1" : "0") + "\" ");
        // With date grouping, groupInterval is written only for grouping by days (code 3) on a
        // numeric group with no parent. For example, an interval of 7.0 writes
        // groupInterval="7.0", while 1.0 is left out.
        if (cell.isDateGrouping()) {
            int groupBy = cell.getGroupBy();
            writer.write("groupBy=\"" + groupByName(groupBy) + "\" ");
            writer.write("startDate=\"" + XmlWriter.formatIso8601(cell.getStartDate()) + "\" ");
            writer.write("endDate=\"" + XmlWriter.formatIso8601(cell.getEndDate()) + "\" ");
            double groupInterval = cell.getGroupInterval();
            if (groupBy == 3 && cell.isNumericGroup() && !cell.hasParent() && groupInterval != 1.0) {
                writer.write("groupInterval=\"" + groupInterval + "\" ");
            }
        } else {
            // Number ranges write groupInterval for any interval other than 1.0.
            writer.write("startNum=\"" + cell.getStartNum() + "\" ");
            writer.write("endNum=\"" + cell.getEndNum() + "\" ");
            double groupInterval = cell.getGroupInterval();
            if (groupInterval != 1.0) {
                writer.write("groupInterval=\"" + groupInterval + "\" ");
            }
        }


        writer.write("/>");
    }

    /**
     * Maps codes 0 to 7 to grouping unit names and returns null for any other code.
     */
    private String groupByName(int b) {
        switch (b) {
            default:
                return null;
            case 0:
                return "seconds";
            case 1:
                return "minutes";
            case 2:
                return "hours";
            case 3:
                return "days";
            case 4:
                return "months";
            case 5:
                return "quarters";
            case 6:
                return "years";
            case 7:
                return "range";
        }
    }

    private void writeDiscretePr(Cell cell, XmlWriter writer) throws IOException {
        writer.write("<discretePr ");
        int count = cell.getDiscreteCount();
        writer.write("count=\"" + count + "\">");
        // Writes one x element per discrete index, holding that index's value.
        for (int i = 0; i < count; i++) {
            writer.write("<x ");
            writer.write("v=\"" + cell.getDiscreteValue(i) + "\" ");
            writer.write("/>");
        }
        writer.write("</discretePr>");
    }

    private void writeSharedItems(Cell cell, XmlWriter writer) throws IOException {

        int count = cell.getSharedItemCount();
        // A field with no shared items gets no sharedItems element at all.
        if (count < 1) return;
        writer.write("<sharedItems ");

        writer.writeBooleanIfChanged("containsSemiMixedTypes", cell.containsSemiMixed(), true);
        writer.writeBooleanIfChanged("containsNonDate", cell.containsNonDate(), true);
        writer.writeBooleanIfChanged("containsDate", cell.isDateField(), false);
        writer.writeBooleanIfChanged("containsString", cell.containsString(), true);
        writer.writeBooleanIfChanged("containsBlank", cell.containsBlank(), false);
        writer.writeBooleanIfChanged("containsMixedTypes", cell.containsMixedTypes(), false);
        writer.writeBooleanIfChanged("containsNumber", cell.isNumberField(), false);
        writer.writeBooleanIfChanged("containsInteger", cell.containsInteger(), false);
        // Min and max bounds are written only for group fields, as dates for date fields and as
        // numbers for number fields.
        if (cell.isGroupField() && cell.isDateField()) {
            writer.write("minDate=\"" + cell.getMinDate() + "\" ");
            writer.write("maxDate=\"" + cell.getMaxDate() + "\" ");
        } else if (cell.isGroupField() && cell.isNumberField()) {
            writer.write("minValue=\"" + cell.getMinValue() + "\" ");
            writer.write("maxValue=\"" + cell.getMaxValue() + "\" ");
        }

        boolean written = false;
        // When items are present, the count attribute also closes the start tag and each item is
        // formatted with the workbook context before it is written. Otherwise the start tag is
        // closed bare, leaving an empty element.
        if (cell.hasSharedItems()) {
            written = true;
            writer.write(" count=\"" + count + "\">");
            for (int i = 0; i < count; i++) {
                Value sharedItem = cell.getSharedItem(i);
                sharedItem.setFormat(workbook.getContext());
                writeSharedItem(sharedItem, writer);
            }
        }

        if (!written) {
            writer.write(">");
        }

        writer.write("</sharedItems>");
    }

    private void writeSharedItem(Value value, XmlWriter writer) throws IOException {
        String tag;
        // The first matching test wins, in the order number, text, date, boolean, error, formula.
        // Errors use tag m, and formulas and unmatched values both use e.
        if (value.isNumber()) {
            tag = "n";
        } else if (value.isText()) {
            tag = "s";
        } else if (value.isDate()) {
            tag = "d";
        } else if (value.isBoolean()) {
            tag = "b";
        } else if (value.isError()) {
            tag = "m";
        } else if (value.isFormula()) {
            tag = "e";
        } else {
            tag = "e";
        }

        writer.write("<" + tag + " ");

        // Numbers are written unescaped and text and formula strings escaped, with f="1" added to
        // flagged text. Errors and unmatched values get no v attribute.
        if (value.isNumber()) {
            writer.write("v=\"" + value.getNumberValue() + "\" ");
        } else if (value.isText()) {
            writer.write("v=\"" + XmlUtil.escape(value.getTextValue()) + "\" ");
            if (value.isFlagged()) {
                writer.write("f=\"1\" ");
            }
        } else if (value.isDate()) {
            writer.write("v=\"" + XmlUtil.escape(XmlWriter.formatIso8601(value.getDateValue())) + "\" ");
        } else if (value.isBoolean()) {
            writer.write("v=\"" + (value.getBooleanValue() ? "1" : "0") + "\" ");
        } else if (value.isError()) {
            /* "m" items are written without a value attribute */
        } else if (value.isFormula()) {
            writer.write("v=\"" + XmlUtil.escape(value.getFormulaText()) + "\" ");
        }

        // Every item is written as an open and close tag pair, never as a self-closing tag.
        writer.write(">");

        writer.write("</" + tag + ">");
    }

    private void writeCalculatedItems(Worksheet worksheet, XmlWriter writer) throws IOException {

        // With a count of zero, no calculatedItems element is written at all.
        if (calculatedItemCount > 0) {
            writer.write("<calculatedItems ");
            writer.write("count=\"" + calculatedItemCount + "\">");

            for (int i = 0; i < calculatedItemCount; i++) {
                writeCalculatedItem(worksheet, writer, i);
            }

            writer.write("</calculatedItems>");
        }
    }

    private void writeCalculatedItem(Worksheet worksheet, XmlWriter writer, int i) throws IOException {

    }
}
