/*
 * A pivot table field: it keeps the layout, sort, auto-show and subtotal attributes as get/set
 * pairs, and a list of items built from the items of the cache field it is bound to. attach looks
 * up that cache field by the field's fixed position in the table's cache. prepare runs refresh,
 * which rebuilds the item list from the cache field's items and carries each matching item's
 * settings across. apply only invalidates the owning table. refresh does nothing while no cache
 * field is bound, so attach or setCacheField must come first. The subtotal queries derive their
 * answers from eleven per-function flags plus the default-subtotal flag.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.ShapeDrawing;

/**
 * A field of a pivot table: the cache field it shows, the area it is placed in, its items, which
 * subtotals it shows, how its items are sorted and auto-shown, and its layout flags. The
 * get/set pairs below hold the attributes as the pivot table XML names them.
 */
public class PivotField extends AbstractPivotItem
{
    /** Where the field's page drop-down is drawn. */
    public static class PageInfo
    {
        /**
         * Public and mutable; callers read and assign it directly on the object returned by
         * getPageInfo.
         */
        public ShapeDrawing dropDown;
    }

    /** Subtotal functions, in the order of the BIFF SXVD flags. */
    public static final int SUM = 0, COUNTA = 1, AVERAGE = 2, MAX = 3, MIN = 4, PRODUCT = 5,
        COUNT = 6, STDDEV = 7, STDDEVP = 8, VAR = 9, VARP = 10;

    /**
     * Fixed at construction; it is returned both as the field index and as the cache index, and
     * attach uses it to find the cache field.
     */
    private final int position;
    /**
     * Null until attach or setCacheField runs; while null, refresh does nothing, isComplete and
     * isBlank report true, and the type predicates report false.
     */
    private Cell cacheField;
    /**
     * After a refresh, holds the data items in cache-field order first, followed by the totals and
     * calculated items.
     */
    private final java.util.List<PivotItem> items = new java.util.ArrayList<PivotItem>();
    /**
     * When null, getCaption falls back to the cache field's name and getName returns null.
     */
    private TextBuffer name;
    private short axisCode;
    private String subtotalCaption;
    private String uniqueMemberProperty;
    private int numFmtId;
    /**
     * Starts at 10.
     */
    private int itemPageCount = 10;
    /**
     * 0 means manual order; isAutoSort is true for any other value, and isSortAscending only for
     * 1.
     */
    private short sortType;
    /**
     * Shared by sorting and auto-show: getSortFieldIndex and getAutoShowFieldIndex both return
     * this value, and -1 means no data field.
     */
    private int rankBy = -1;
    /**
     * Starts at 10.
     */
    private int autoShowCount = 10;
    /**
     * Both getSelectedItem and getSelectedItemIndex return this value; -1 means no selection.
     */
    private int selectedItem = -1;
    private int hierarchy = -1;
    private String pageFieldName;
    private String pageFieldCaption;
    private final PageInfo pageInfo = new PageInfo();
    private com.mirafen.core.Criteria style;

    /**
     * Each flag is read through its get/set pair below, and several are also read through the is*
     * aliases further down.
     */
    private boolean dataField = false;
    private boolean showDropDowns = true;
    private boolean hiddenLevel = false;
    private boolean compact = true;
    private boolean allDrilled = false;
    private boolean outline = true;
    private boolean subtotalTop = true;
    private boolean dragToRow = true;
    private boolean dragToCol = true;
    private boolean multipleItemSelectionAllowed = false;
    private boolean dragToPage = true;
    private boolean dragToData = true;
    private boolean dragOff = true;
    private boolean showAll = true;
    private boolean insertBlankRow = false;
    private boolean serverField = false;
    private boolean insertPageBreak = false;
    private boolean autoShow = false;
    private boolean topAutoShow = true;
    private boolean hideNewItems = false;
    private boolean measureFilter = false;
    private boolean includeNewItemsInFilter = false;
    private boolean dataSourceSort = false;
    private boolean nonAutoSortDefault = false;
    /**
     * When no custom flag is set, this flag alone decides between AUTOMATIC and NONE in
     * getSubtotalType.
     */
    private boolean defaultSubtotal = true;
    /**
     * The eleven function flags from here on are gathered by customSubtotals in the order of the
     * SUM..VARP constants, so that a constant can be used as an index.
     */
    private boolean sumSubtotal = false;
    private boolean countASubtotal = false;
    private boolean avgSubtotal = false;
    private boolean maxSubtotal = false;
    private boolean minSubtotal = false;
    private boolean productSubtotal = false;
    private boolean countSubtotal = false;
    private boolean stdDevSubtotal = false;
    private boolean stdDevPSubtotal = false;
    private boolean varSubtotal = false;
    private boolean varPSubtotal = false;
    private boolean showPropCell = false;
    private boolean showPropTip = false;

    public void setDataField(boolean dataField) { this.dataField = dataField; }
    public boolean getDataField() { return dataField; }
    public void setShowDropDowns(boolean showDropDowns) { this.showDropDowns = showDropDowns; }
    public boolean getShowDropDowns() { return showDropDowns; }
    public void setHiddenLevel(boolean hiddenLevel) { this.hiddenLevel = hiddenLevel; }
    public boolean getHiddenLevel() { return hiddenLevel; }
    public void setCompact(boolean compact) { this.compact = compact; }
    public boolean getCompact() { return compact; }
    public void setAllDrilled(boolean allDrilled) { this.allDrilled = allDrilled; }
    public boolean getAllDrilled() { return allDrilled; }
    public void setOutline(boolean outline) { this.outline = outline; }
    public boolean getOutline() { return outline; }
    public void setSubtotalTop(boolean subtotalTop) { this.subtotalTop = subtotalTop; }
    public boolean getSubtotalTop() { return subtotalTop; }
    public void setDragToRow(boolean dragToRow) { this.dragToRow = dragToRow; }
    public boolean getDragToRow() { return dragToRow; }
    public void setDragToCol(boolean dragToCol) { this.dragToCol = dragToCol; }
    public boolean getDragToCol() { return dragToCol; }
    public void setMultipleItemSelectionAllowed(boolean multipleItemSelectionAllowed) { this.multipleItemSelectionAllowed = multipleItemSelectionAllowed; }
    public boolean getMultipleItemSelectionAllowed() { return multipleItemSelectionAllowed; }
    public void setDragToPage(boolean dragToPage) { this.dragToPage = dragToPage; }
    public boolean getDragToPage() { return dragToPage; }
    public void setDragToData(boolean dragToData) { this.dragToData = dragToData; }
    public boolean getDragToData() { return dragToData; }
    public void setDragOff(boolean dragOff) { this.dragOff = dragOff; }
    public boolean getDragOff() { return dragOff; }
    public void setShowAll(boolean showAll) { this.showAll = showAll; }
    public boolean getShowAll() { return showAll; }
    public void setInsertBlankRow(boolean insertBlankRow) { this.insertBlankRow = insertBlankRow; }
    public boolean getInsertBlankRow() { return insertBlankRow; }
    public void setServerField(boolean serverField) { this.serverField = serverField; }
    public boolean getServerField() { return serverField; }
    public void setInsertPageBreak(boolean insertPageBreak) { this.insertPageBreak = insertPageBreak; }
    public boolean getInsertPageBreak() { return insertPageBreak; }
    public void setAutoShow(boolean autoShow) { this.autoShow = autoShow; }
    public boolean getAutoShow() { return autoShow; }
    public void setTopAutoShow(boolean topAutoShow) { this.topAutoShow = topAutoShow; }
    public boolean getTopAutoShow() { return topAutoShow; }
    public void setHideNewItems(boolean hideNewItems) { this.hideNewItems = hideNewItems; }
    public boolean getHideNewItems() { return hideNewItems; }
    public void setMeasureFilter(boolean measureFilter) { this.measureFilter = measureFilter; }
    public boolean getMeasureFilter() { return measureFilter; }
    public void setIncludeNewItemsInFilter(boolean includeNewItemsInFilter) { this.includeNewItemsInFilter = includeNewItemsInFilter; }
    public boolean getIncludeNewItemsInFilter() { return includeNewItemsInFilter; }
    public void setDataSourceSort(boolean dataSourceSort) { this.dataSourceSort = dataSourceSort; }
    public boolean getDataSourceSort() { return dataSourceSort; }
    public void setNonAutoSortDefault(boolean nonAutoSortDefault) { this.nonAutoSortDefault = nonAutoSortDefault; }
    public boolean getNonAutoSortDefault() { return nonAutoSortDefault; }
    public void setDefaultSubtotal(boolean defaultSubtotal) { this.defaultSubtotal = defaultSubtotal; }
    public boolean getDefaultSubtotal() { return defaultSubtotal; }
    public void setSumSubtotal(boolean sumSubtotal) { this.sumSubtotal = sumSubtotal; }
    public boolean getSumSubtotal() { return sumSubtotal; }
    public void setCountASubtotal(boolean countASubtotal) { this.countASubtotal = countASubtotal; }
    public boolean getCountASubtotal() { return countASubtotal; }
    public void setAvgSubtotal(boolean avgSubtotal) { this.avgSubtotal = avgSubtotal; }
    public boolean getAvgSubtotal() { return avgSubtotal; }
    public void setMaxSubtotal(boolean maxSubtotal) { this.maxSubtotal = maxSubtotal; }
    public boolean getMaxSubtotal() { return maxSubtotal; }
    public void setMinSubtotal(boolean minSubtotal) { this.minSubtotal = minSubtotal; }
    public boolean getMinSubtotal() { return minSubtotal; }
    public void setProductSubtotal(boolean productSubtotal) { this.productSubtotal = productSubtotal; }
    public boolean getProductSubtotal() { return productSubtotal; }
    public void setCountSubtotal(boolean countSubtotal) { this.countSubtotal = countSubtotal; }
    public boolean getCountSubtotal() { return countSubtotal; }
    public void setStdDevSubtotal(boolean stdDevSubtotal) { this.stdDevSubtotal = stdDevSubtotal; }
    public boolean getStdDevSubtotal() { return stdDevSubtotal; }
    public void setStdDevPSubtotal(boolean stdDevPSubtotal) { this.stdDevPSubtotal = stdDevPSubtotal; }
    public boolean getStdDevPSubtotal() { return stdDevPSubtotal; }
    public void setVarSubtotal(boolean varSubtotal) { this.varSubtotal = varSubtotal; }
    public boolean getVarSubtotal() { return varSubtotal; }
    public void setVarPSubtotal(boolean varPSubtotal) { this.varPSubtotal = varPSubtotal; }
    public boolean getVarPSubtotal() { return varPSubtotal; }
    public void setShowPropCell(boolean showPropCell) { this.showPropCell = showPropCell; }
    public boolean getShowPropCell() { return showPropCell; }
    public void setShowPropTip(boolean showPropTip) { this.showPropTip = showPropTip; }
    public boolean getShowPropTip() { return showPropTip; }

    /**
     * The position must be the field's index in the cache, because attach reads the cache field at
     * that index.
     */
    PivotField(SheetRecord table, int position)
    {
        super(table);
        this.position = position;
    }

    /** Position of the field among the table's fields (and of its cache field). */
    @Override
    public int getIndex()
    {
        // Both getIndex and getCacheIndex return the same value, so a field and its cache field
        // are always matched one to one by position.
        return position;
    }

    @Override
    public int getCacheIndex()
    {
        return position;
    }

    public SheetRecord getTable()
    {
        // The owner is the table passed to the constructor.
        return getOwner();
    }

    public Cell getCacheField()
    {
        return cacheField;
    }

    public void setCacheField(Cell cacheField)
    {
        this.cacheField = cacheField;
    }

    public String getName()
    {
        // Converts the buffer on each call, so later edits to the buffer show up in the result.
        return name != null ? name.toString() : null;
    }

    public void setName(TextBuffer name)
    {
        this.name = name;
    }

    /** The caption shown for the field: its name, or the cache field's name. */
    private boolean locked;

    /** A locked field cannot be moved to another area. */
    public boolean isLocked() { return locked; }
    /**
     * Only stores the flag.
     */
    public void setLocked(boolean locked) { this.locked = locked; }

    /**
     * Returns the field's own buffer when a name is set; otherwise it builds a new TextBuffer from
     * the cache field's name on each call, and returns null when neither the name nor the cache
     * field's name exists.
     */
    public TextBuffer getCaption()
    {
        if (name != null)
        {
            return name;
        }
        return cacheField != null && cacheField.getName() != null ? new TextBuffer(cacheField.getName().toString()) : null;
    }

    /** Axis code as the XML names it: 0 none, 1 rows, 2 columns, 3 page, 4 values. */
    public int getAxisCode()
    {
        return axisCode;
    }

    public void setAxis(short axisCode)
    {
        this.axisCode = axisCode;
    }

    /** True when the field is also summarized by a data field. */
    public boolean isOnDataAxis()
    {
        // Reads the dataField flag, not the axis code, so a field placed on the row axis can also
        // report true here.
        return getDataField();
    }

    @Override
    public boolean isDataField()
    {
        return getDataField();
    }

    public String getSubtotalCaption() { return subtotalCaption; }
    public void setSubtotalCaption(String caption) { subtotalCaption = caption; }
    /** The name of the field's subtotal lines, or null for the default. */
    public String getSubtotalName() { return subtotalCaption; }
    public String getUniqueMemberProperty() { return uniqueMemberProperty; }
    public void setUniqueMemberProperty(String property) { uniqueMemberProperty = property; }
    public int getNumFmtId() { return numFmtId; }
    public void setNumFmtId(int id) { numFmtId = id; }
    /**
     * Builds a new format object from numFmtId on each call.
     */
    public ChartObject.NumberFormat getNumberFormat() { return new ChartObject.NumberFormat(numFmtId); }
    public int getItemPageCount() { return itemPageCount; }
    public void setItemPageCount(int count) { itemPageCount = count; }
    /** 0 manual, 1 ascending, 2 descending. */
    public int getSortType() { return sortType; }
    public void setSortType(short sortType) { this.sortType = sortType; }
    public int getRankBy() { return rankBy; }
    public void setRankBy(int rankBy) { this.rankBy = rankBy; }
    public int getAutoShowCount() { return autoShowCount; }
    public int getSelectedItem() { return selectedItem; }
    public int getSelectedItemIndex() { return selectedItem; }
    public int getHierarchy() { return hierarchy; }
    public String getPageFieldName() { return pageFieldName; }
    public String getPageFieldCaption() { return pageFieldCaption; }
    public PageInfo getPageInfo() { return pageInfo; }
    public com.mirafen.core.Criteria getStyle() { return style; }
    public void setStyle(com.mirafen.core.Criteria style) { this.style = style; }

    /**
     * These aliases read the same flags as the get/set pairs above, so setting either form changes
     * both.
     */
    public boolean isShowAllItems() { return getShowAll(); }
    public boolean isDragToRow() { return getDragToRow(); }
    public boolean isDragToColumn() { return getDragToCol(); }
    public boolean isDragToPage() { return getDragToPage(); }
    public boolean isDragToHide() { return getDragOff(); }
    /**
     * For example, sortType 2 gives isAutoSort true and isSortAscending false.
     */
    public boolean isAutoSort() { return sortType != 0; }
    public boolean isSortAscending() { return sortType == 1; }
    public boolean isAutoShow() { return getAutoShow(); }
    public boolean isAutoShowTop() { return getTopAutoShow(); }
    public boolean isPageBreakAfter() { return getInsertPageBreak(); }
    public boolean isInsertBlankRow() { return getInsertBlankRow(); }
    public boolean isSubtotalAtTop() { return getSubtotalTop(); }
    public boolean isOutlineForm() { return getOutline(); }

    /** The data field items are sorted by (-1 by the items themselves); with local, in this table. */
    public int getSortFieldIndex(boolean local)
    {
        // The result depends only on sortType and rankBy, whatever value local has; with manual
        // sorting it is -1 even when rankBy is set.
        return sortType != 0 ? rankBy : -1;
    }

    /** The data field the auto-show ranks by, or -1. */
    public int getAutoShowFieldIndex(boolean local)
    {
        // The result depends only on the autoShow flag and rankBy, whatever value local has.
        return getAutoShow() ? rankBy : -1;
    }

    private boolean[] customSubtotals()
    {
        // Each array slot matches a function constant; for example, AVERAGE is 2 and slot 2 holds
        // avgSubtotal.
        return new boolean[] { getSumSubtotal(), getCountASubtotal(), getAvgSubtotal(), getMaxSubtotal(),
            getMinSubtotal(), getProductSubtotal(), getCountSubtotal(), getStdDevSubtotal(),
            getStdDevPSubtotal(), getVarSubtotal(), getVarPSubtotal() };
    }

    /** True when the field shows the subtotal function (SUM ... VARP) as a custom subtotal. */
    public boolean hasSubtotal(int function)
    {
        boolean[] custom = customSubtotals();
        // A function outside 0..10 gives false instead of an index error; for example,
        // hasSubtotal(11) and hasSubtotal(-1) both return false.
        return function >= 0 && function < custom.length && custom[function];
    }

    /** Custom when any function is chosen, else automatic or none by the default subtotal. */
    public ItemKind.Subtotals getSubtotalType()
    {
        // Together with the loop that follows, this returns CUSTOM whenever any function flag is
        // set, whatever defaultSubtotal holds. For example, defaultSubtotal true with maxSubtotal
        // true gives CUSTOM, and all flags false with defaultSubtotal false gives NONE.
        if (getSubtotalCount() > 0 && !getDefaultSubtotal())
        {
            return ItemKind.Subtotals.CUSTOM;
        }
        for (boolean b : customSubtotals())
        {
            if (b)
            {
                return ItemKind.Subtotals.CUSTOM;
            }
        }
        return getDefaultSubtotal() ? ItemKind.Subtotals.AUTOMATIC : ItemKind.Subtotals.NONE;
    }

    /** Number of custom subtotal functions chosen. */
    public int getSubtotalCount()
    {
        // Rebuilds the flag array and counts the true entries; for example, sum and max set gives
        // 2.
        int count = 0;
        for (boolean b : customSubtotals())
        {
            if (b)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Same value as countItems and getCount; it includes totals and calculated items as well as
     * the data items.
     */
    public int getItemCount()
    {
        return items.size();
    }

    public int countItems()
    {
        return items.size();
    }

    @Override
    public PivotItem getItem(int index)
    {
        // An index outside the list throws the list's IndexOutOfBoundsException.
        return items.get(index);
    }

    @Override
    protected int getCount()
    {
        return items.size();
    }

    /** The field's position among the cache fields, which the pivot table part writes as its index. */
    @Override
    protected int getFieldIndex()
    {
        return getIndex();
    }

    /**
     * Adds an item of the given type; data items (type 0) show the cache item at cacheIndex.
     */
    public PivotItem createItem(short type, int cacheIndex)
    {
        // A cache item is attached only for a DATA item whose cacheIndex lies inside the cache
        // field's items; for example, cacheIndex 5 with 3 field items gives an item with no cache
        // item.
        Value cacheItem = type == PivotItem.DATA && cacheField != null && cacheIndex >= 0
            && cacheIndex < cacheField.getFieldItemCount() ? cacheField.getFieldItem(cacheIndex) : null;
        // The new item's index is the current list size, so items are numbered in the order they
        // are added.
        PivotItem item = new PivotItem(this, type, items.size(), cacheItem);
        items.add(item);
        return item;
    }

    @Override
    protected int findIndex(DrawableItem item)
    {
        // Matches by identity against each item's cache item, and returns the first match or -1
        // when there is none.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getCacheItem() == item)
            {
                return i;
            }
        }
        return -1;
    }

    /** Binds the field to its cache field in the table's cache. */
    @Override
    protected void attach(SheetRecord table)
    {
        // Replaces any cache field set earlier; the table must already have a cache.
        cacheField = table.getCache().getCell(position);
    }

    /**
     * Makes one data item for each shared item of the cache field that has none yet, keeping the
     * flags of the existing items.
     */
    @Override
    protected void refresh()
    {
        // Without a cache field there is nothing to rebuild from, and the current items are left
        // as they are.
        if (cacheField == null)
        {
            return;
        }
        // nothing to do while the items still show the field's items, in order
        int data = 0;
        // Walks only the items that have a cache item and checks that the n-th such item shows the
        // cache field's n-th item. For example, items [A, B, total] against field items [A, B]
        // pass, and the method returns; if the field now has [A, B, C], data ends at 2, not 3, and
        // the list is rebuilt.
        boolean same = true;
        for (PivotItem item : items)
        {
            if (item.getCacheItem() != null)
            {
                same &= data < cacheField.getFieldItemCount() && cacheField.getFieldItem(data) == item.getCacheItem();
                data++;
            }
        }
        if (same && data == cacheField.getFieldItemCount())
        {
            return;
        }
        // A copy is taken before clearing, because createItem appends to the same list that the
        // old settings are read from.
        java.util.List<PivotItem> old = new java.util.ArrayList<PivotItem>(items);
        items.clear();
        for (int i = 0; i < cacheField.getFieldItemCount(); i++)
        {
            Value value = cacheField.getFieldItem(i);
            PivotItem item = createItem(PivotItem.DATA, i);
            // an item of the same value keeps the user's settings across a refresh
            for (PivotItem previous : old)
            {
                Value before = previous.getCacheItem();
                // An old item matches when it holds the same value object, or a value of the same
                // class that compares equal. The first match wins, and it passes on its name,
                // hidden state and showDetail.
                if (before == value || (before != null && before.getClass() == value.getClass() && before.compare(value) == 0))
                {
                    item.setName(previous.getName());
                    item.setHidden(previous.isHidden());
                    item.setShowDetail(previous.isShowDetail());
                    break;
                }
            }
        }
        // totals and calculated items follow the data items
        for (PivotItem previous : old)
        {
            // Old items without a cache item are recreated after all data items, in their old
            // order. They keep only their name and hidden state, and cacheIndex -1 gives them no
            // cache item.
            if (previous.getCacheItem() == null)
            {
                PivotItem item = createItem(previous.getItemType(), -1);
                item.setName(previous.getName());
                item.setHidden(previous.isHidden());
            }
        }
    }

    @Override
    void prepare()
    {
        // The table's preparation step only brings the item list in line with the cache field.
        refresh();
    }

    @Override
    void apply()
    {
        // Leaves re-laying out the table to the owner.
        getOwner().invalidate();
    }

    /** Complete when every shared item of the cache field has an item. */
    @Override
    boolean isComplete()
    {
        // Counts only items that have a cache item, so totals and calculated items do not affect
        // the result.
        int data = 0;
        for (PivotItem item : items)
        {
            if (item.getCacheItem() != null)
            {
                data++;
            }
        }
        return cacheField == null || data == cacheField.getFieldItemCount();
    }

    @Override
    public boolean isCalculated()
    {
        // A field with no bound cache field is never reported as calculated.
        return cacheField != null && cacheField.hasFormula();
    }

    @Override
    protected boolean isNumeric()
    {
        return cacheField != null && cacheField.isNumberField();
    }

    @Override
    protected boolean isText()
    {
        // Text means neither numeric nor date, and it is false when no cache field is bound.
        return cacheField != null && !cacheField.isNumberField() && !cacheField.isDateField();
    }

    @Override
    protected boolean isDate()
    {
        return cacheField != null && cacheField.isDateField();
    }

    @Override
    protected boolean isBlank()
    {
        // Uses the shared-item count, not the field-item count used by refresh and isComplete; an
        // unbound field counts as blank.
        return cacheField == null || cacheField.getSharedItemCount() == 0;
    }
}
