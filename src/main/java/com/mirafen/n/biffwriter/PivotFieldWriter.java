/*
 * Serialises a PivotField back to pivotField XML text on an XmlWriter, mirroring PivotFieldReader.
 * writePivotField calls prepare on the field before any getter, then writes the attributes and
 * then the items list. Most attributes are passed to the writer's IfChanged calls together with a
 * default that equals the value the reader assigns when that attribute is absent. Numeric codes
 * for axis, sort type and item type are turned back into text by axisName, sortTypeName and
 * subtotalName, the inverses of the reader's parse helpers.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.XmlWriter;
import com.mirafen.sheet.XmlUtil;

import java.io.IOException;

public class PivotFieldWriter {

    /**
     * The writer holds no state, so a single instance can write any number of fields one after
     * another.
     */
    PivotFieldWriter() {
    }

    /**
     * Writes the pivot field as a pivotField element.
     */
    protected void writePivotField(PivotField pivotField, XmlWriter writer)
            throws IOException, DateFillErrors {
        writer.write("<pivotField ");
        // prepare runs after the start tag text is written but before any getter below, so the
        // attributes and items are taken from the prepared field.
        pivotField.prepare();
        writeAttributes(pivotField, writer);
        writer.write(">");
        writeItems(pivotField, writer);
        writeSortType(pivotField, writer);
        writer.write("</pivotField>");
    }

    // no autoSortScope element is written
    private void writeSortType(PivotField pivotField, XmlWriter writer) throws IOException {
        int sortType = pivotField.getSortType();
        if (sortType != 0) {
        }
    }


    private void writeItems(PivotField pivotField, XmlWriter writer) throws IOException, DateFillErrors {
        int itemCount = pivotField.getItemCount();

        // the items element is only written when there are items
        if (itemCount > 0) {
            writer.write("<items ");
            // The count written equals the number of item elements the loop emits, which is the
            // value readItems compares against countItems.
            writer.write("count=\"" + itemCount + "\" >");

            for (int i = 0; i < itemCount; i++) {
                PivotItem pivotItem = pivotField.getItem(i);
                writer.write("<item ");
                // The name is escaped before writing. Null is the default argument, the same value
                // readItems assumes when n is absent.
                writer.writeStringIfChanged("n", XmlUtil.escape(pivotItem.getName()), null);

                // the default type (data) is not written
                int type = pivotItem.getType();
                if (type != 0) {
                    // For example, type 3 writes t="countA", which parseSubtotal maps back to 3.
                    writer.write("t=\"" + subtotalName(type) + "\" ");

                }


                // The defaults passed here match the initial values in readItems: false for h, s,
                // f, m, c and d, and true for sd and e.
                writer.writeBooleanIfChanged("h", pivotItem.isHidden(), false);
                writer.writeBooleanIfChanged("s", pivotItem.isSelected(), false);


                writer.writeBooleanIfChanged("sd", pivotItem.isShowDetail(), true);

                writer.writeBooleanIfChanged("f", pivotItem.isFormula(), false);

                writer.writeBooleanIfChanged("m", pivotItem.isMissing(), false);

                writer.writeBooleanIfChanged("c", pivotItem.isCalculated(), false);
                // x is left out at -1, as for totals. The reader requires x on data items, which
                // stand in their field in the order of the cache items.
                writer.writeIntIfChanged("x", type == 0 ? pivotItem.getIndex() : -1, -1);

                writer.writeBooleanIfChanged("d", pivotItem.isDrilled(), false);

                writer.writeBooleanIfChanged("e", pivotItem.isEnabled(), true);

                writer.write(">");
                // Each item is written with an explicit closing tag and no child content.
                writer.write("</item>");
            }
            writer.write("</items>");
        }
    }


    /**
     * Inverse of parseSubtotal in PivotFieldReader for codes 0 to 14; any other code returns null.
     */
    private String subtotalName(int subtotalName) {
        switch (subtotalName) {
            case 0:
                return "data";
            case 1:
                return "default";
            case 2:
                return "sum";
            case 3:
                return "countA";
            case 4:
                return "avg";
            case 5:
                return "max";
            case 6:
                return "min";
            case 7:
                return "product";
            case 8:
                return "count";
            case 9:
                return "stdDev";
            case 10:
                return "stdDevP";
            case 11:
                return "var";
            case 12:
                return "varP";
            case 13:
                return "grand";
            case 14:
                return "blank";
        }
        return null;
    }

    /**
     * Inverse of parseAxis. Only codes 0, 1, 2, 4 and 8 have names; others, such as 3, return
     * null.
     */
    private String axisName(int axisName) {
        switch (axisName) {
            case 0:
                return "axisNone";
            case 1:
                return "axisRow";
            case 2:
                return "axisCol";
            case 4:
                return "axisPage";
            case 8:
                return "axisValues";
        }

        return null;
    }


    private void writeAttributes(PivotField pivotField, XmlWriter writer) throws IOException {
        // The name is escaped for XML, and null is passed as the default.
        writer.writeStringIfChanged("name", XmlUtil.escape(pivotField.getName()), null);

        // neither axisNone nor axisValues is written
        int axisName = pivotField.getAxisCode();
        // Example: axis code 1 writes axis="axisRow". For codes 0 and 8 no axis attribute is
        // written, and because applyDefaults does not reset the axis, reading this output back
        // leaves the target field's axis as it was.
        if (axisName != 0 && axisName != 8) {
            writer.writeStringIfChanged("axis", axisName(axisName), null);
        }

        writer.writeBooleanIfChanged("dataField", pivotField.getDataField(), false);
        writer.writeStringIfChanged("subtotalCaption", pivotField.getSubtotalCaption(), null);
        writer.writeBooleanIfChanged("showDropDowns", pivotField.getShowDropDowns(), true);
        writer.writeBooleanIfChanged("hiddenLevel", pivotField.getHiddenLevel(), false);

        writer.writeStringIfChanged("uniqueMemberProperty", pivotField.getUniqueMemberProperty(), null);

        writer.writeBooleanIfChanged("compact", pivotField.getCompact(), true);
        writer.writeBooleanIfChanged("allDrilled", pivotField.getAllDrilled(), false);
        // numFmtId uses 0 as its default. The reader has no default for it and leaves it unchanged
        // when the attribute is absent.
        writer.writeIntIfChanged("numFmtId", pivotField.getNumFmtId(), 0);
        writer.writeBooleanIfChanged("outline", pivotField.getOutline(), true);
        writer.writeBooleanIfChanged("subtotalTop", pivotField.getSubtotalTop(), true);
        writer.writeBooleanIfChanged("dragToRow", pivotField.getDragToRow(), true);
        writer.writeBooleanIfChanged("dragToCol", pivotField.getDragToCol(), true);
        writer.writeBooleanIfChanged("multipleItemSelectionAllowed", pivotField.getMultipleItemSelectionAllowed(), false);

        writer.writeBooleanIfChanged("dragToPage", pivotField.getDragToPage(), true);
        writer.writeBooleanIfChanged("dragToData", pivotField.getDragToData(), true);
        writer.writeBooleanIfChanged("dragOff", pivotField.getDragOff(), true);
        writer.writeBooleanIfChanged("showAll", pivotField.getShowAll(), true);
        writer.writeBooleanIfChanged("insertBlankRow", pivotField.getInsertBlankRow(), false);
        writer.writeBooleanIfChanged("serverField", pivotField.getServerField(), false);
        writer.writeBooleanIfChanged("insertPageBreak", pivotField.getInsertPageBreak(), false);

        // Kept in a local because it also decides below whether rankBy is written.
        boolean autoShow = pivotField.isAutoShow();

        writer.writeBooleanIfChanged("autoShow", autoShow, false);
        writer.writeBooleanIfChanged("topAutoShow", pivotField.getTopAutoShow(), true);
        writer.writeBooleanIfChanged("hideNewItems", pivotField.getHideNewItems(), false);
        writer.writeBooleanIfChanged("measureFilter", pivotField.getMeasureFilter(), false);

        writer.writeBooleanIfChanged("includeNewItemsInFilter", pivotField.getIncludeNewItemsInFilter(), false);
        writer.writeIntIfChanged("itemPageCount", pivotField.getItemPageCount(), 10);

        int sortType = pivotField.getSortType();
        if (sortType != 0) {
            // Written directly rather than through an IfChanged call, e.g. code 2 gives
            // sortType="descending"; code 0 (manual) is left out.
            writer.write("sortType=\"" + sortTypeName(sortType) + "\" ");
        }

        writer.writeBooleanIfChanged("dataSourceSort", pivotField.getDataSourceSort(), false);
        writer.writeBooleanIfChanged("nonAutoSortDefault", pivotField.getNonAutoSortDefault(), false);

        if (autoShow) {
            // rankBy is written whenever autoShow is true, whatever its value, and never when
            // autoShow is false.
            writer.write("rankBy=\"" + pivotField.getRankBy() + "\" ");
        }

        // The subtotal flags use the same defaults as applyDefaults: defaultSubtotal true and the
        // named subtotals false.
        writer.writeBooleanIfChanged("defaultSubtotal", pivotField.getDefaultSubtotal(), true);
        writer.writeBooleanIfChanged("sumSubtotal", pivotField.getSumSubtotal(), false);
        writer.writeBooleanIfChanged("countASubtotal", pivotField.getCountASubtotal(), false);
        writer.writeBooleanIfChanged("avgSubtotal", pivotField.getAvgSubtotal(), false);
        writer.writeBooleanIfChanged("maxSubtotal", pivotField.getMaxSubtotal(), false);
        writer.writeBooleanIfChanged("minSubtotal", pivotField.getMinSubtotal(), false);
        writer.writeBooleanIfChanged("productSubtotal", pivotField.getProductSubtotal(), false);
        writer.writeBooleanIfChanged("countSubtotal", pivotField.getCountSubtotal(), false);
        writer.writeBooleanIfChanged("stdDevSubtotal", pivotField.getStdDevSubtotal(), false);
        writer.writeBooleanIfChanged("stdDevPSubtotal", pivotField.getStdDevPSubtotal(), false);
        writer.writeBooleanIfChanged("varSubtotal", pivotField.getVarSubtotal(), false);
        writer.writeBooleanIfChanged("varPSubtotal", pivotField.getVarPSubtotal(), false);

        writer.writeBooleanIfChanged("showPropCell", pivotField.getShowPropCell(), false);
        writer.writeBooleanIfChanged("showPropTip", pivotField.getShowPropTip(), false);

    }


    /**
     * Inverse of parseSortType for codes 0 to 2; other codes return null.
     */
    private String sortTypeName(int sortType) {
        switch (sortType) {
            case 0:
                return "manual";
            case 1:
                return "ascending";
            case 2:
                return "descending";
        }
        return null;
    }
}
