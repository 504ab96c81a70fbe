/*
 * Fills a PivotField from a pivotField XML element. readPivotField is the entry point.
 * readAttributes first resets the field's flags through applyDefaults and then overrides each flag
 * whose attribute is present. After that, the optional items child becomes PivotItem objects and
 * the optional autoSortScope child is visited. Enumerated attribute text (axis, sortType, item
 * type) becomes short codes through the parse helpers, which compare case-insensitively and fall
 * back to 0 for null or unknown text. Malformed items content is reported as
 * CellException("InvalidFile"), sometimes after some items were already added to the field.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.CopyException;
import com.mirafen.core.TextBuffer;
import com.mirafen.opc.XmlUtils;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PivotFieldReader {
    /**
     * Keeps the PivotTable2 in the final context field. The target PivotField is passed to each
     * read method rather than stored, so no per-field state carries over between calls.
     */
    public PivotFieldReader(PivotTable2 context) {
        this.context = context;
    }

    // make all defaults explicit
    private void applyDefaults(PivotField pivotField) {
        // Every flag set here has a matching if-present branch in readAttributes, so a missing
        // attribute ends up with this value. Each value equals the default the writer passes for
        // that attribute, e.g. itemPageCount 10 and showDropDowns true. Name, axis,
        // subtotalCaption, uniqueMemberProperty, numFmtId, sortType and rankBy are not reset here,
        // so when their attributes are absent they keep whatever the passed-in PivotField already
        // held.
        pivotField.setDataField(false);
        pivotField.setShowDropDowns(true);
        pivotField.setHiddenLevel(false);
        pivotField.setCompact(true);
        pivotField.setAllDrilled(false);
        pivotField.setOutline(true);
        pivotField.setSubtotalTop(true);
        pivotField.setDragToRow(true);
        pivotField.setDragToCol(true);
        pivotField.setMultipleItemSelectionAllowed(false);
        pivotField.setDragToPage(true);
        pivotField.setDragToData(true);
        pivotField.setDragOff(true);
        pivotField.setShowAll(true);
        pivotField.setInsertBlankRow(false);
        pivotField.setServerField(false);
        pivotField.setInsertPageBreak(false);
        pivotField.setAutoShow(false);
        pivotField.setTopAutoShow(true);
        pivotField.setHideNewItems(false);
        pivotField.setMeasureFilter(false);
        pivotField.setIncludeNewItemsInFilter(false);
        pivotField.setItemPageCount(10);
        pivotField.setDataSourceSort(false);
        pivotField.setNonAutoSortDefault(false);

        // Only defaultSubtotal starts on. A field that lists e.g. sumSubtotal="1" without
        // defaultSubtotal therefore ends up with both the sum and the default subtotal set.
        pivotField.setDefaultSubtotal(true);
        pivotField.setSumSubtotal(false);
        pivotField.setCountASubtotal(false);
        pivotField.setAvgSubtotal(false);
        pivotField.setMaxSubtotal(false);
        pivotField.setMinSubtotal(false);
        pivotField.setProductSubtotal(false);
        pivotField.setCountSubtotal(false);
        pivotField.setStdDevSubtotal(false);
        pivotField.setStdDevPSubtotal(false);
        pivotField.setVarSubtotal(false);
        pivotField.setVarPSubtotal(false);
        pivotField.setShowPropCell(false);
        pivotField.setShowPropTip(false);


    }

    /**
     * Order matters: defaults are applied first and each branch below writes only an attribute
     * that is present, so explicit values win and absent ones keep the defaults. Every branch
     * checks hasAttribute before calling a typed getter, so getBooleanAttribute and
     * getIntegerAttribute are never called for a missing attribute.
     */
    private void readAttributes(PivotField pivotField, Element element) throws CopyException, IOException {
        // Calling this after the branches would overwrite every parsed flag with its default.
        applyDefaults(pivotField);

        if (XmlUtils.hasAttribute(element, "name")) {
            // The name is stored wrapped in a TextBuffer rather than as the plain attribute
            // string.
            pivotField.setName(new TextBuffer(XmlUtils.getAttribute(element, "name")));
        }

        int i = 0;
        if (XmlUtils.hasAttribute(element, "axis")) {
            // parseAxis maps the text to a code, e.g. "axisPage" gives 4 and "AXISROW" gives 1
            // because matching ignores case. Unrecognised text becomes 0, the same as "axisNone".
            short axis = parseAxis(XmlUtils.getAttribute(element, "axis"));
            pivotField.setAxis(axis);
        }

        if (XmlUtils.hasAttribute(element, "dataField")) {
            boolean dataField = XmlUtils.getBooleanAttribute(element, "dataField");
            pivotField.setDataField(dataField);
        }

        if (XmlUtils.hasAttribute(element, "subtotalCaption")) {
            pivotField.setSubtotalCaption(XmlUtils.getAttribute(element, "subtotalCaption"));
        }

        if (XmlUtils.hasAttribute(element, "showDropDowns")) {
            boolean showDropDowns = XmlUtils.getBooleanAttribute(element, "showDropDowns");
            pivotField.setShowDropDowns(showDropDowns);
        }

        if (XmlUtils.hasAttribute(element, "hiddenLevel")) {
            boolean hiddenLevel = XmlUtils.getBooleanAttribute(element, "hiddenLevel");
            pivotField.setHiddenLevel(hiddenLevel);
        }

        if (XmlUtils.hasAttribute(element, "uniqueMemberProperty")) {
            pivotField.setUniqueMemberProperty(XmlUtils.getAttribute(element, "uniqueMemberProperty"));
        }

        if (XmlUtils.hasAttribute(element, "compact")) {
            boolean compact = XmlUtils.getBooleanAttribute(element, "compact");
            pivotField.setCompact(compact);
        }

        if (XmlUtils.hasAttribute(element, "allDrilled")) {
            boolean allDrilled = XmlUtils.getBooleanAttribute(element, "allDrilled");
            pivotField.setAllDrilled(allDrilled);
        }

        if (XmlUtils.hasAttribute(element, "numFmtId")) {
            // numFmtId is read as an integer; the writer leaves it out when it is 0.
            int numFmtId = XmlUtils.getIntegerAttribute(element, "numFmtId");
            pivotField.setNumFmtId(numFmtId);
        }

        if (XmlUtils.hasAttribute(element, "outline")) {
            boolean outline = XmlUtils.getBooleanAttribute(element, "outline");
            pivotField.setOutline(outline);
        }

        if (XmlUtils.hasAttribute(element, "subtotalTop")) {
            boolean subtotalTop = XmlUtils.getBooleanAttribute(element, "subtotalTop");
            pivotField.setSubtotalTop(subtotalTop);
        }

        if (XmlUtils.hasAttribute(element, "dragToRow")) {
            boolean dragToRow = XmlUtils.getBooleanAttribute(element, "dragToRow");
            pivotField.setDragToRow(dragToRow);
        }

        if (XmlUtils.hasAttribute(element, "dragToCol")) {
            boolean dragToCol = XmlUtils.getBooleanAttribute(element, "dragToCol");
            pivotField.setDragToCol(dragToCol);
        }

        if (XmlUtils.hasAttribute(element, "multipleItemSelectionAllowed")) {
            boolean multipleItemSelectionAllowed = XmlUtils.getBooleanAttribute(element, "multipleItemSelectionAllowed");
            pivotField.setMultipleItemSelectionAllowed(multipleItemSelectionAllowed);
        }

        if (XmlUtils.hasAttribute(element, "dragToPage")) {
            boolean dragToPage = XmlUtils.getBooleanAttribute(element, "dragToPage");
            pivotField.setDragToPage(dragToPage);
        }

        if (XmlUtils.hasAttribute(element, "dragToData")) {
            boolean dragToData = XmlUtils.getBooleanAttribute(element, "dragToData");
            pivotField.setDragToData(dragToData);
        }

        if (XmlUtils.hasAttribute(element, "dragOff")) {
            boolean dragOff = XmlUtils.getBooleanAttribute(element, "dragOff");
            pivotField.setDragOff(dragOff);
        }

        if (XmlUtils.hasAttribute(element, "showAll")) {
            boolean showAll = XmlUtils.getBooleanAttribute(element, "showAll");
            pivotField.setShowAll(showAll);
        }

        if (XmlUtils.hasAttribute(element, "insertBlankRow")) {
            boolean insertBlankRow = XmlUtils.getBooleanAttribute(element, "insertBlankRow");
            pivotField.setInsertBlankRow(insertBlankRow);
        }

        if (XmlUtils.hasAttribute(element, "serverField")) {
            boolean serverField = XmlUtils.getBooleanAttribute(element, "serverField");
            pivotField.setServerField(serverField);
        }

        if (XmlUtils.hasAttribute(element, "insertPageBreak")) {
            boolean insertPageBreak = XmlUtils.getBooleanAttribute(element, "insertPageBreak");
            pivotField.setInsertPageBreak(insertPageBreak);
        }

        if (XmlUtils.hasAttribute(element, "autoShow")) {
            boolean autoShow = XmlUtils.getBooleanAttribute(element, "autoShow");
            pivotField.setAutoShow(autoShow);
        }

        if (XmlUtils.hasAttribute(element, "topAutoShow")) {
            boolean topAutoShow = XmlUtils.getBooleanAttribute(element, "topAutoShow");
            pivotField.setTopAutoShow(topAutoShow);
        }

        if (XmlUtils.hasAttribute(element, "hideNewItems")) {
            boolean hideNewItems = XmlUtils.getBooleanAttribute(element, "hideNewItems");
            pivotField.setHideNewItems(hideNewItems);
        }

        if (XmlUtils.hasAttribute(element, "measureFilter")) {
            boolean measureFilter = XmlUtils.getBooleanAttribute(element, "measureFilter");
            pivotField.setMeasureFilter(measureFilter);
        }

        if (XmlUtils.hasAttribute(element, "includeNewItemsInFilter")) {
            boolean includeNewItemsInFilter = XmlUtils.getBooleanAttribute(element, "includeNewItemsInFilter");
            pivotField.setIncludeNewItemsInFilter(includeNewItemsInFilter);
        }

        if (XmlUtils.hasAttribute(element, "itemPageCount")) {
            // Replaces the page count of 10 set by applyDefaults.
            int itemPageCount = XmlUtils.getIntegerAttribute(element, "itemPageCount");
            pivotField.setItemPageCount(itemPageCount);
        }

        i = 0;
        if (XmlUtils.hasAttribute(element, "sortType")) {
            // parseSortType turns "ascending" into 1 and "descending" into 2. Any other text,
            // including "manual", gives 0.
            short sortType = parseSortType(XmlUtils.getAttribute(element, "sortType"));
            pivotField.setSortType(sortType);
        }

        if (XmlUtils.hasAttribute(element, "dataSourceSort")) {
            boolean dataSourceSort = XmlUtils.getBooleanAttribute(element, "dataSourceSort");
            pivotField.setDataSourceSort(dataSourceSort);
        }

        if (XmlUtils.hasAttribute(element, "nonAutoSortDefault")) {
            boolean nonAutoSortDefault = XmlUtils.getBooleanAttribute(element, "nonAutoSortDefault");
            pivotField.setNonAutoSortDefault(nonAutoSortDefault);
        }

        if (XmlUtils.hasAttribute(element, "rankBy")) {
            // rankBy is read whenever it is present, but the writer emits it only while autoShow
            // is true. A rankBy on a field with autoShow off is therefore not written back.
            int rankBy = XmlUtils.getIntegerAttribute(element, "rankBy");
            pivotField.setRankBy(rankBy);
        }

        // defaultSubtotal="0" is the only way to turn off the default subtotal, since
        // applyDefaults turns it on.
        if (XmlUtils.hasAttribute(element, "defaultSubtotal")) {
            boolean defaultSubtotal = XmlUtils.getBooleanAttribute(element, "defaultSubtotal");
            pivotField.setDefaultSubtotal(defaultSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "sumSubtotal")) {
            boolean sumSubtotal = XmlUtils.getBooleanAttribute(element, "sumSubtotal");
            pivotField.setSumSubtotal(sumSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "countASubtotal")) {
            boolean countASubtotal = XmlUtils.getBooleanAttribute(element, "countASubtotal");
            pivotField.setCountASubtotal(countASubtotal);
        }

        if (XmlUtils.hasAttribute(element, "avgSubtotal")) {
            boolean avgSubtotal = XmlUtils.getBooleanAttribute(element, "avgSubtotal");
            pivotField.setAvgSubtotal(avgSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "maxSubtotal")) {
            boolean maxSubtotal = XmlUtils.getBooleanAttribute(element, "maxSubtotal");
            pivotField.setMaxSubtotal(maxSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "minSubtotal")) {
            boolean minSubtotal = XmlUtils.getBooleanAttribute(element, "minSubtotal");
            pivotField.setMinSubtotal(minSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "productSubtotal")) {
            boolean productSubtotal = XmlUtils.getBooleanAttribute(element, "productSubtotal");
            pivotField.setProductSubtotal(productSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "countSubtotal")) {
            boolean countSubtotal = XmlUtils.getBooleanAttribute(element, "countSubtotal");
            pivotField.setCountSubtotal(countSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "stdDevSubtotal")) {
            boolean stdDevSubtotal = XmlUtils.getBooleanAttribute(element, "stdDevSubtotal");
            pivotField.setStdDevSubtotal(stdDevSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "stdDevPSubtotal")) {
            boolean stdDevPSubtotal = XmlUtils.getBooleanAttribute(element, "stdDevPSubtotal");
            pivotField.setStdDevPSubtotal(stdDevPSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "varSubtotal")) {
            boolean varSubtotal = XmlUtils.getBooleanAttribute(element, "varSubtotal");
            pivotField.setVarSubtotal(varSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "varPSubtotal")) {
            boolean varPSubtotal = XmlUtils.getBooleanAttribute(element, "varPSubtotal");
            pivotField.setVarPSubtotal(varPSubtotal);
        }

        if (XmlUtils.hasAttribute(element, "showPropCell")) {
            boolean showPropCell = XmlUtils.getBooleanAttribute(element, "showPropCell");
            pivotField.setShowPropCell(showPropCell);
        }

        if (XmlUtils.hasAttribute(element, "showPropTip")) {
            boolean showPropTip = XmlUtils.getBooleanAttribute(element, "showPropTip");
            pivotField.setShowPropTip(showPropTip);
        }

    }

    protected PivotField readPivotField(PivotField pivotField,
                                        org.w3c.dom.Element pivotFieldElement) throws CellException, IOException {

        // readAttributes runs first and resets the field's flags, so any flag values set on
        // pivotField before this call are replaced.
        readAttributes(pivotField, pivotFieldElement);

        // Without an items child nothing is added and the count check in readItems is skipped, so
        // the field keeps the items it already had.
        Element items = XmlUtils.getChildElement(pivotFieldElement, "items");
        if (items != null) {
            readItems(pivotField, items);
        }


        Element autoSortScope = XmlUtils.getChildElement(pivotFieldElement, "autoSortScope");
        if (autoSortScope != null) {
            readAutoSortScope(pivotField, autoSortScope);
        }

        // Returns the same instance it was given, now filled, so callers may chain the call or
        // ignore the result.
        return pivotField;
    }

    /**
     * Set once in the constructor and never reassigned.
     */
    private final PivotTable2 context;

    /**
     * Codes are 0, 1, 2, 4 and 8, matching the cases of axisName in PivotFieldWriter, so a parsed
     * axis maps back to the same text. Null and unknown names fall through to 0.
     */
    private short parseAxis(String name) {
        if (name != null) {
            if (name.equalsIgnoreCase("axisNone")) {
                return 0;
            } else if (name.equalsIgnoreCase("axisRow")) {
                return 1;
            } else if (name.equalsIgnoreCase("axisCol")) {
                return 2;
            } else if (name.equalsIgnoreCase("axisPage")) {
                return 4;
            } else if (name.equalsIgnoreCase("axisValues")) {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Inverse of sortTypeName in PivotFieldWriter: manual 0, ascending 1, descending 2. Null or
     * unknown text falls back to 0.
     */
    private short parseSortType(String name) {
        if (name != null) {
            if (name.equalsIgnoreCase("manual")) {
                return 0;
            } else if (name.equalsIgnoreCase("ascending")) {
                return 1;
            } else if (name.equalsIgnoreCase("descending")) {
                return 2;
            }

        }

        return 0;
    }

    /**
     * Maps the fifteen item type names to 0..14 in the same order as subtotalName in
     * PivotFieldWriter, e.g. "countA" gives 3, which writes back as "countA". Because "data", null
     * and unknown text all give 0, readItems treats an item with an unrecognised t as a data item
     * that needs an x index.
     */
    private short parseSubtotal(String name) {
        if (name != null) {
            if (name.equalsIgnoreCase("data")) {
                return 0;
            } else if (name.equalsIgnoreCase("default")) {
                return 1;
            } else if (name.equalsIgnoreCase("sum")) {
                return 2;
            } else if (name.equalsIgnoreCase("countA")) {
                return 3;
            } else if (name.equalsIgnoreCase("avg")) {
                return 4;
            } else if (name.equalsIgnoreCase("max")) {
                return 5;
            } else if (name.equalsIgnoreCase("min")) {
                return 6;
            } else if (name.equalsIgnoreCase("product")) {
                return 7;
            } else if (name.equalsIgnoreCase("count")) {
                return 8;
            } else if (name.equalsIgnoreCase("stdDev")) {
                return 9;
            } else if (name.equalsIgnoreCase("stdDevP")) {
                return 10;
            } else if (name.equalsIgnoreCase("var")) {
                return 11;
            } else if (name.equalsIgnoreCase("varP")) {
                return 12;
            } else if (name.equalsIgnoreCase("grand")) {
                return 13;
            } else if (name.equalsIgnoreCase("blank")) {
                return 14;
            }
        }
        return 0;
    }

    /**
     * Turns each item child into a PivotItem on the field through createItem(type, index), then
     * applies the per-item flags. The count attribute is required and must not be negative.
     */
    private void readItems(PivotField pivotField, Element items) throws CellException {
        // -1 marks a missing count so that the check below rejects it; count="0" is accepted.
        int count1 = -1;

        if (XmlUtils.hasAttribute(items, "count")) {
            count1 = XmlUtils.getIntegerAttribute(items, "count");
        }

        if (count1 < 0) {
            throw new CellException("InvalidFile");
        }

        NodeList item = XmlUtils.getChildElements(items, "item");

        // Example: count="3" with three item children passes. count="3" with two children ends in
        // CellException, after both items have already been added.
        for (int i = 0; i < item.getLength(); i++) {
            Element item_e = (Element) item.item(i);

            // Per-item defaults: every flag is false except sd and e, which start true, and x
            // starts at -1, meaning no cache index. These equal the default arguments
            // PivotFieldWriter passes for the same attributes.
            String n_s = null;
            boolean h_b = false;
            boolean s_b = false;
            boolean sd_b = true;
            boolean f_b = false;
            boolean m_b = false;
            boolean c_b = false;
            int x_i = -1;
            boolean d_b = false;
            boolean e_b = true;

            if (XmlUtils.hasAttribute(item_e, "n")) {
                n_s = XmlUtils.getAttribute(item_e, "n");
            }

            // 0 is the data type; it stays 0 when t is absent.
            short t_e = 0;

            if (XmlUtils.hasAttribute(item_e, "t")) {
                // An unrecognised t value is not rejected here; parseSubtotal returns 0 for it.
                t_e = parseSubtotal(XmlUtils.getAttribute(item_e, "t"));
            }

            if (XmlUtils.hasAttribute(item_e, "h")) {
                h_b = XmlUtils.getBooleanAttribute(item_e, "h");
            }

            if (XmlUtils.hasAttribute(item_e, "s")) {
                s_b = XmlUtils.getBooleanAttribute(item_e, "s");
            }

            if (XmlUtils.hasAttribute(item_e, "sd")) {
                // Besides e, sd is the only flag read with a true default, so only sd="0" changes
                // it.
                sd_b = XmlUtils.getBooleanAttribute(item_e, "sd");
            }

            if (XmlUtils.hasAttribute(item_e, "f")) {
                f_b = XmlUtils.getBooleanAttribute(item_e, "f");
            }

            if (XmlUtils.hasAttribute(item_e, "m")) {
                m_b = XmlUtils.getBooleanAttribute(item_e, "m");
            }

            if (XmlUtils.hasAttribute(item_e, "c")) {
                c_b = XmlUtils.getBooleanAttribute(item_e, "c");
            }

            if (XmlUtils.hasAttribute(item_e, "x")) {
                // x is the item's cache index. It stays -1 when absent, which is accepted only for
                // non-data types.
                x_i = XmlUtils.getIntegerAttribute(item_e, "x");
            }

            if (XmlUtils.hasAttribute(item_e, "d")) {
                d_b = XmlUtils.getBooleanAttribute(item_e, "d");
            }

            if (XmlUtils.hasAttribute(item_e, "e")) {
                e_b = XmlUtils.getBooleanAttribute(item_e, "e");
            }

            // a data item must reference a cache index
            if (t_e == 0 && x_i < 0) {
                // Example: <item t="default"/> passes with x -1, while <item/> or <item
                // t="unknown"/> without x throws, since both give type 0.
                throw new CellException("InvalidFile");
            }

            // The name is applied only when n is present, so otherwise the item keeps whatever
            // name createItem gave it. The flags are always set, defaults included.
            PivotItem pivotItem = pivotField.createItem(t_e, x_i);

            if (n_s != null) {
                pivotItem.setName(n_s);
            }
            pivotItem.setHidden(h_b);
            pivotItem.setSelected(s_b);
            pivotItem.setShowDetail(sd_b);
            pivotItem.setFormula(f_b);
            pivotItem.setMissing(m_b);
            pivotItem.setCalculated(c_b);
            pivotItem.setDrilled(d_b);
            pivotItem.setEnabled(e_b);
        }

        // Compares the declared count with the field's item count after the loop. A mismatch
        // raises CellException.
        if (count1 != pivotField.countItems()) {
            // Example: count="2" with three item children throws after all three were added, so
            // the caller gets the exception with the field already changed.
            throw new CellException("InvalidFile");
        }
    }

    /**
     * Only the sortType attribute of autoSortScope is inspected, parsed as an integer rather than
     * through parseSortType. Child elements of autoSortScope are not visited.
     */
    private void readAutoSortScope(PivotField pivotField, Element autoSortScope) throws CopyException, IOException {
        int i = 0;

        // the sort type is read but not applied
        if (XmlUtils.hasAttribute(autoSortScope, "sortType")) {
            XmlUtils.getIntegerAttribute(autoSortScope, "sortType");
        }
    }
}
