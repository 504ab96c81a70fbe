/*
 * Holds the whole definition of one pivot table and writes it into its sheet. The constructor
 * makes one field per cache field plus the row, column, page, data and hidden areas; addField
 * moves fields into areas, and addField and setRowOrder mark the layout stale. prepare refreshes
 * every field and, while stale, runs PivotLayout; getValue, lookupFiltered, refresh and commit
 * call it first. refresh may refill the cache from its source range, then show clears the table's
 * old extent and writes labels and values back, moving the location's far edges to where the table
 * now ends. rank orders fields and items for selections made in the table.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.DataSource;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.Workbook;

/**
 * The definition of a pivot table: where it lies on its sheet, the pivot cache it shows, its
 * fields and the areas they are placed in (rows, columns, page, data), its captions, styles and
 * layout options, and its format records. It ranks the fields and items of its areas for the
 * selections made in it.
 */
public class SheetRecord extends SharedObject implements Ranker
{
    /** The autoformat of the table. */
    public static class StyleInfo
    {
        /**
         * -1 until an autoformat id is set.
         */
        private int autoFormatId = -1;

        public int getAutoFormatId()
        {
            return autoFormatId;
        }

        public void setAutoFormatId(int id)
        {
            autoFormatId = id;
        }
    }

    /** The pivot cache the table shows, by its id in the workbook. */
    public static class CacheDefinition
    {
        /**
         * Null until a cache id is assigned.
         */
        public Integer cacheId;
    }

    /** Area roles. */
    public static final short ROWS = 1, COLUMNS = 2, PAGE = 4, DATA = 8;

    private final Workbook book;
    /**
     * The sheet the table is written to; show writes nothing when it is null.
     */
    private final com.mirafen.sheet.Cell cells;
    /**
     * The pivot cache; field i of the table is bound to cache field i, so the field list must keep
     * the cache's order.
     */
    private final Worksheet cache;
    private final SourceTable source;
    private TextBuffer name;
    private TextBuffer styleName;
    /**
     * The table's own range object; the constructor assigns the given location into it and show
     * moves its far edges. Throughout this class getLeft gives the first row, getTop the first
     * column, getRight the last row and getBottom the last column.
     */
    private final CellRange location = new CellRange();
    /**
     * One field per cache field, indexed as in the cache; rank uses the list position as a field's
     * rank.
     */
    private final java.util.List<PivotField> fields = new java.util.ArrayList<PivotField>();
    private final Axis rowAxis;
    private final Axis columnAxis;
    private final ItemCollection pageAxis;
    private final CellGroups dataAxis;
    private final AreaManager hiddenAxis;
    /**
     * Field lists over the row and column areas, made once; the page and data lists are made anew
     * on each call.
     */
    private final FieldList rowFields;
    private final FieldList colFields;
    /**
     * The sheet's named ranges, added to through addRange.
     */
    private final FormulaRenderer ranges;
    private final RuleSettings ruleSettings;
    private final StyleInfo styleInfo = new StyleInfo();
    private final CacheDefinition cacheDefinition = new CacheDefinition();
    /**
     * Pivot area formats in the order they were added.
     */
    private final java.util.List<Selection> formats = new java.util.ArrayList<Selection>();
    private final java.util.List<CellNode> cellList = new java.util.ArrayList<CellNode>();
    /**
     * Offsets from the location's first row and column; both data offsets default to 1, one row
     * below and one column right of the corner.
     */
    private int firstHeaderRow = 1;
    private int firstDataRow = 1;
    private int firstDataColumn = 1;
    private short sourceType;
    private DataSource dataSource;
    /**
     * Starts true so the first prepare lays the table out.
     */
    private boolean stale = true;
    private boolean formatTable = true;
    private boolean layout;
    private boolean refreshEnabled = true;
    /**
     * Empty until a sort order is set; holds a private copy.
     */
    private int[] rowOrder = new int[0];

    /**
     * The options below only store their value; none of their setters marks the layout stale, so a
     * change takes effect only after something else calls invalidate or refresh.
     */
    private boolean preserveFormatting = true;
    public boolean isPreserveFormatting() { return preserveFormatting; }
    public void setPreserveFormatting(boolean preserveFormatting) { this.preserveFormatting = preserveFormatting; }
    private boolean subtotalHiddenItems = false;
    public boolean isSubtotalHiddenItems() { return subtotalHiddenItems; }
    public void setSubtotalHiddenItems(boolean subtotalHiddenItems) { this.subtotalHiddenItems = subtotalHiddenItems; }
    private boolean dataOnRows = false;
    public boolean isDataOnRows() { return dataOnRows; }
    public void setDataOnRows(boolean dataOnRows) { this.dataOnRows = dataOnRows; }
    private boolean applyNumberFormats = false;
    public boolean isApplyNumberFormats() { return applyNumberFormats; }
    public void setApplyNumberFormats(boolean applyNumberFormats) { this.applyNumberFormats = applyNumberFormats; }
    private boolean applyBorderFormats = false;
    public boolean isApplyBorderFormats() { return applyBorderFormats; }
    public void setApplyBorderFormats(boolean applyBorderFormats) { this.applyBorderFormats = applyBorderFormats; }
    private boolean applyFontFormats = false;
    public boolean isApplyFontFormats() { return applyFontFormats; }
    public void setApplyFontFormats(boolean applyFontFormats) { this.applyFontFormats = applyFontFormats; }
    private boolean applyPatternFormats = false;
    public boolean isApplyPatternFormats() { return applyPatternFormats; }
    public void setApplyPatternFormats(boolean applyPatternFormats) { this.applyPatternFormats = applyPatternFormats; }
    private boolean applyAlignmentFormats = false;
    public boolean isApplyAlignmentFormats() { return applyAlignmentFormats; }
    public void setApplyAlignmentFormats(boolean applyAlignmentFormats) { this.applyAlignmentFormats = applyAlignmentFormats; }
    private boolean applyWidthHeightFormats = true;
    public boolean isApplyWidthHeightFormats() { return applyWidthHeightFormats; }
    public void setApplyWidthHeightFormats(boolean applyWidthHeightFormats) { this.applyWidthHeightFormats = applyWidthHeightFormats; }
    private boolean showError = false;
    public boolean isShowError() { return showError; }
    public void setShowError(boolean showError) { this.showError = showError; }
    private boolean showMissing = true;
    public boolean isShowMissing() { return showMissing; }
    public void setShowMissing(boolean showMissing) { this.showMissing = showMissing; }
    private boolean showItems = true;
    public boolean isShowItems() { return showItems; }
    public void setShowItems(boolean showItems) { this.showItems = showItems; }
    private boolean showMultipleLabel = true;
    public boolean isShowMultipleLabel() { return showMultipleLabel; }
    public void setShowMultipleLabel(boolean showMultipleLabel) { this.showMultipleLabel = showMultipleLabel; }
    private boolean showDataDropDown = true;
    public boolean isShowDataDropDown() { return showDataDropDown; }
    public void setShowDataDropDown(boolean showDataDropDown) { this.showDataDropDown = showDataDropDown; }
    private boolean showDrill = true;
    public boolean isShowDrill() { return showDrill; }
    public void setShowDrill(boolean showDrill) { this.showDrill = showDrill; }
    private boolean printDrill = false;
    public boolean isPrintDrill() { return printDrill; }
    public void setPrintDrill(boolean printDrill) { this.printDrill = printDrill; }
    private boolean showMemberPropertyTips = true;
    public boolean isShowMemberPropertyTips() { return showMemberPropertyTips; }
    public void setShowMemberPropertyTips(boolean showMemberPropertyTips) { this.showMemberPropertyTips = showMemberPropertyTips; }
    private boolean showDataTips = true;
    public boolean isShowDataTips() { return showDataTips; }
    public void setShowDataTips(boolean showDataTips) { this.showDataTips = showDataTips; }
    private boolean enableWizard = true;
    public boolean isEnableWizard() { return enableWizard; }
    public void setEnableWizard(boolean enableWizard) { this.enableWizard = enableWizard; }
    private boolean enableDrill = true;
    public boolean isEnableDrill() { return enableDrill; }
    public void setEnableDrill(boolean enableDrill) { this.enableDrill = enableDrill; }
    private boolean enableFieldProperties = true;
    public boolean isEnableFieldProperties() { return enableFieldProperties; }
    public void setEnableFieldProperties(boolean enableFieldProperties) { this.enableFieldProperties = enableFieldProperties; }
    private boolean useAutoFormatting = false;
    public boolean isUseAutoFormatting() { return useAutoFormatting; }
    public void setUseAutoFormatting(boolean useAutoFormatting) { this.useAutoFormatting = useAutoFormatting; }
    private boolean pageOverThenDown = false;
    public boolean isPageOverThenDown() { return pageOverThenDown; }
    public void setPageOverThenDown(boolean pageOverThenDown) { this.pageOverThenDown = pageOverThenDown; }
    private boolean rowGrandTotals = true;
    public boolean isRowGrandTotals() { return rowGrandTotals; }
    public void setRowGrandTotals(boolean rowGrandTotals) { this.rowGrandTotals = rowGrandTotals; }
    private boolean colGrandTotals = true;
    public boolean isColGrandTotals() { return colGrandTotals; }
    public void setColGrandTotals(boolean colGrandTotals) { this.colGrandTotals = colGrandTotals; }
    private boolean fieldPrintTitles = false;
    public boolean isFieldPrintTitles() { return fieldPrintTitles; }
    public void setFieldPrintTitles(boolean fieldPrintTitles) { this.fieldPrintTitles = fieldPrintTitles; }
    private boolean itemPrintTitles = false;
    public boolean isItemPrintTitles() { return itemPrintTitles; }
    public void setItemPrintTitles(boolean itemPrintTitles) { this.itemPrintTitles = itemPrintTitles; }
    private boolean mergeItem = false;
    public boolean isMergeItem() { return mergeItem; }
    public void setMergeItem(boolean mergeItem) { this.mergeItem = mergeItem; }
    private boolean showDropZones = true;
    public boolean isShowDropZones() { return showDropZones; }
    public void setShowDropZones(boolean showDropZones) { this.showDropZones = showDropZones; }
    private boolean showEmptyRow = false;
    public boolean isShowEmptyRow() { return showEmptyRow; }
    public void setShowEmptyRow(boolean showEmptyRow) { this.showEmptyRow = showEmptyRow; }
    private boolean showEmptyCol = false;
    public boolean isShowEmptyCol() { return showEmptyCol; }
    public void setShowEmptyCol(boolean showEmptyCol) { this.showEmptyCol = showEmptyCol; }
    private boolean showHeaders = true;
    public boolean isShowHeaders() { return showHeaders; }
    public void setShowHeaders(boolean showHeaders) { this.showHeaders = showHeaders; }
    private boolean compact = true;
    public boolean isCompact() { return compact; }
    public void setCompact(boolean compact) { this.compact = compact; }
    private boolean outline = false;
    public boolean isOutline() { return outline; }
    public void setOutline(boolean outline) { this.outline = outline; }
    private boolean outlineData = false;
    public boolean isOutlineData() { return outlineData; }
    public void setOutlineData(boolean outlineData) { this.outlineData = outlineData; }
    private boolean compactData = true;
    public boolean isCompactData() { return compactData; }
    public void setCompactData(boolean compactData) { this.compactData = compactData; }
    private boolean published = false;
    public boolean isPublished() { return published; }
    public void setPublished(boolean published) { this.published = published; }
    private boolean gridDropZones = false;
    public boolean isGridDropZones() { return gridDropZones; }
    public void setGridDropZones(boolean gridDropZones) { this.gridDropZones = gridDropZones; }
    private boolean immersive = true;
    public boolean isImmersive() { return immersive; }
    public void setImmersive(boolean immersive) { this.immersive = immersive; }
    private boolean multipleFieldFilters = true;
    public boolean isMultipleFieldFilters() { return multipleFieldFilters; }
    public void setMultipleFieldFilters(boolean multipleFieldFilters) { this.multipleFieldFilters = multipleFieldFilters; }
    private boolean fieldListSortAscending = false;
    public boolean isFieldListSortAscending() { return fieldListSortAscending; }
    public void setFieldListSortAscending(boolean fieldListSortAscending) { this.fieldListSortAscending = fieldListSortAscending; }
    private boolean customListSort = true;
    public boolean isCustomListSort() { return customListSort; }
    public void setCustomListSort(boolean customListSort) { this.customListSort = customListSort; }
    private boolean active = true;
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    private boolean locked = false;
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    /**
     * -1 until a position for the data field is set.
     */
    private int dataPosition = -1;
    public int getDataPosition() { return dataPosition; }
    public void setDataPosition(int dataPosition) { this.dataPosition = dataPosition; }
    private int updatedVersion = 3;
    public int getUpdatedVersion() { return updatedVersion; }
    public void setUpdatedVersion(int updatedVersion) { this.updatedVersion = updatedVersion; }
    private int minRefreshableVersion = 3;
    public int getMinRefreshableVersion() { return minRefreshableVersion; }
    public void setMinRefreshableVersion(int minRefreshableVersion) { this.minRefreshableVersion = minRefreshableVersion; }
    private int createdVersion = 3;
    public int getCreatedVersion() { return createdVersion; }
    public void setCreatedVersion(int createdVersion) { this.createdVersion = createdVersion; }
    private int indent = 1;
    public int getIndent() { return indent; }
    public void setIndent(int indent) { this.indent = indent; }
    private int pageWrap = 0;
    public int getPageWrap() { return pageWrap; }
    public void setPageWrap(int pageWrap) { this.pageWrap = pageWrap; }
    private int chartFormat = 0;
    public int getChartFormat() { return chartFormat; }
    public void setChartFormat(int chartFormat) { this.chartFormat = chartFormat; }
    private int rowPageCount = 0;
    public int getRowPageCount() { return rowPageCount; }
    public void setRowPageCount(int rowPageCount) { this.rowPageCount = rowPageCount; }
    private int colPageCount = 0;
    public int getColPageCount() { return colPageCount; }
    public void setColPageCount(int colPageCount) { this.colPageCount = colPageCount; }
    private String dataCaption;
    public String getDataCaption() { return dataCaption; }
    public void setDataCaption(String dataCaption) { this.dataCaption = dataCaption; }
    /**
     * When null, show takes the grand total label from the cell at the location's last row and
     * first column instead.
     */
    private String grandTotalCaption;
    public String getGrandTotalCaption() { return grandTotalCaption; }
    public void setGrandTotalCaption(String grandTotalCaption) { this.grandTotalCaption = grandTotalCaption; }
    /**
     * Read back through getErrorString and getNullString.
     */
    private String errorCaption;
    public String getErrorCaption() { return errorCaption; }
    public void setErrorCaption(String errorCaption) { this.errorCaption = errorCaption; }
    private String missingCaption;
    public String getMissingCaption() { return missingCaption; }
    public void setMissingCaption(String missingCaption) { this.missingCaption = missingCaption; }
    private String pageStyle;
    public String getPageStyle() { return pageStyle; }
    public void setPageStyle(String pageStyle) { this.pageStyle = pageStyle; }
    private String pivotTableStyle;
    public String getPivotTableStyle() { return pivotTableStyle; }
    public void setPivotTableStyle(String pivotTableStyle) { this.pivotTableStyle = pivotTableStyle; }
    private String vacatedStyle;
    public String getVacatedStyle() { return vacatedStyle; }
    public void setVacatedStyle(String vacatedStyle) { this.vacatedStyle = vacatedStyle; }
    private String rowHeaderCaption;
    public String getRowHeaderCaption() { return rowHeaderCaption; }
    public void setRowHeaderCaption(String rowHeaderCaption) { this.rowHeaderCaption = rowHeaderCaption; }
    private String colHeaderCaption;
    public String getColHeaderCaption() { return colHeaderCaption; }
    public void setColHeaderCaption(String colHeaderCaption) { this.colHeaderCaption = colHeaderCaption; }
    private String tag;
    public String getTag() { return tag; }
    public void setTag(String tag) { this.tag = tag; }

    /**
     * A table named name, on the given sheet at location, showing the cache; one field is made
     * for each field of the cache.
     */
    public SheetRecord(Workbook book, com.mirafen.sheet.Cell cells, Worksheet cache, TextBuffer name, CellRange location)
    {
        this.book = book;
        this.cells = cells;
        this.cache = cache;
        this.name = name;
        // Assigned into the table's own range object, so later edits through getLocation act on
        // that object and not on the caller's.
        this.location.assign(location);
        this.source = new SourceTable(this);
        rowAxis = new Axis(this, 1073741825, ROWS);
        columnAxis = new Axis(this, 1073741826, COLUMNS);
        pageAxis = new ItemCollection(this, 1073741827);
        dataAxis = new CellGroups(this, 1073741828);
        hiddenAxis = new AreaManager(this, 1073741829, (short) 0);
        // These lists wrap the two axes made just above, so they must come after them.
        rowFields = new FieldList(rowAxis);
        colFields = new FieldList(columnAxis);
        ranges = new FormulaRenderer(cells);
        ruleSettings = new RuleSettings(this);
        // A null cache yields a table with no fields; otherwise field i is bound to cache field i.
        for (int i = 0; cache != null && i < cache.getCellCount(); i++)
        {
            PivotField field = new PivotField(this, i);
            field.setCacheField(cache.getCell(i));
            fields.add(field);
        }
    }

    /** The table a source table belongs to. */
    public static SheetRecord forSource(SourceTable source)
    {
        // forSource and of both give the table that the source table reports as its owner.
        return source.getRecord();
    }

    public static SheetRecord of(SourceTable source)
    {
        return forSource(source);
    }

    /**
     * The source table made for this table in the constructor.
     */
    public SourceTable getSource() { return source; }
    public Worksheet getCache() { return cache; }
    public com.mirafen.sheet.Cell getCells() { return cells; }
    /** The sheet the table lies on. */
    public com.mirafen.sheet.Cell getSheet() { return cells; }
    public Workbook getBook() { return book; }
    public Workbook getWorkbook() { return book; }
    public Workbook getOwner() { return book; }
    /**
     * Null when the table has no workbook.
     */
    public CellContext getContext() { return book != null ? book.context : null; }
    public CellContext getLocale() { return getContext(); }
    public Ranker getRanker() { return this; }
    /**
     * Derived from object identity, not content, so a copy of the table gets a key of its own in
     * general.
     */
    public int getKey() { return System.identityHashCode(this); }

    public TextBuffer getName() { return name; }
    public void setName(TextBuffer name) { this.name = name; }
    public TextBuffer getStyleName() { return styleName; }
    public void setStyleName(TextBuffer styleName) { this.styleName = styleName; }
    public String getErrorString() { return getErrorCaption(); }
    public String getNullString() { return getMissingCaption(); }
    public String getPageFieldStyle() { return getPageStyle(); }
    public String getTableStyle() { return getPivotTableStyle(); }
    public String getVacateStyle() { return getVacatedStyle(); }

    public StyleInfo getStyleInfo() { return styleInfo; }
    public CacheDefinition getCacheDefinition() { return cacheDefinition; }
    public RuleSettings getRuleSettings() { return ruleSettings; }
    public RuleSettings getViewSettings() { return ruleSettings; }
    public boolean getFormatTable() { return formatTable; }
    public boolean getLayout() { return layout; }
    public short getSourceType() { return sourceType; }
    public void setSourceType(short sourceType) { this.sourceType = sourceType; }
    public DataSource getDataSource() { return dataSource; }
    public void setDataSource(DataSource dataSource) { this.dataSource = dataSource; }
    public boolean isRefreshEnabled() { return refreshEnabled; }

    // --- location -----------------------------------------------------------------------------

    public CellRange getLocation() { return location; }
    /**
     * getRange, getBounds and getLocationRef return the same live range object as getLocation, so
     * a change through any of them moves the table.
     */
    public CellRange getRange() { return location; }
    public CellRange getBounds() { return location; }
    public CellRange getLocationRef() { return location; }

    /** The page fields lie above the table, one row each, from its first column. */
    public CellRange getPageRange()
    {
        // Example: with the location's first row at 10 and two page fields, the range runs from
        // row 7 to row 8, leaving row 9 free above the table, over the first column and the one
        // after it. With no page fields the first row comes out one past the last.
        int count = pageAxis.getRowCount();
        return new CellRange(location.getLeft() - count - 1, location.getTop(), location.getLeft() - 2, location.getTop() + 1);
    }

    /** Offsets of the header row and of the first data row and column within the location. */
    public void setFirstRows(int headerRow, int dataRow, int dataColumn)
    {
        // Offsets, not sheet rows; getDataFirstRow and getDataFirstColumn add them to the
        // location's first row and column.
        firstHeaderRow = headerRow;
        firstDataRow = dataRow;
        firstDataColumn = dataColumn;
    }
    public int getFirstHeaderRow() { return firstHeaderRow; }
    public int getFirstDataRow() { return firstDataRow; }
    public int getFirstDataColumn() { return firstDataColumn; }
    public int getFirstDataCol() { return firstDataColumn; }
    /**
     * Example: a location starting at row 4 with firstDataRow 2 puts the first data row at 6.
     */
    public int getDataFirstRow() { return location.getLeft() + firstDataRow; }
    public int getDataFirstColumn() { return location.getTop() + firstDataColumn; }

    /** The area a cell of the table belongs to: column labels, row labels or data. */
    public RowManager getAreaAt(int row, int col)
    {
        // Cells above the first data row split into the corner (hidden area) and column labels;
        // cells from it down split into row labels and data. Example: with data from row 6, column
        // 3, cell (5, 1) falls in the hidden area and (7, 4) in the data area.
        if (row < getDataFirstRow())
        {
            return col < getDataFirstColumn() ? hiddenAxis : columnAxis;
        }
        return col < getDataFirstColumn() ? rowAxis : dataAxis;
    }

    // --- areas and fields ---------------------------------------------------------------------

    public Axis getRowAxis() { return rowAxis; }
    public Axis getColumnAxis() { return columnAxis; }
    public ItemCollection getPageAxis() { return pageAxis; }
    public CellGroups getDataAxis() { return dataAxis; }
    /**
     * The hidden area is also what getAreaAt returns for the corner and getRegion for unknown
     * roles.
     */
    public RowManager getHiddenAxis() { return hiddenAxis; }

    /** The label texts of the row, column and page areas. */
    public TextBuffer getRowField() { return rowAxis.getLabelRange(); }
    public TextBuffer getColumnField() { return columnAxis.getLabelRange(); }
    public TextBuffer getPageField() { return pageAxis.getLabelRange(); }

    /** The area with the given role (1 rows, 2 columns, 4 page, 8 data); others give the hidden area. */
    public RowManager getRegion(short role)
    {
        // Role 0 and any value other than the four constants fall to the hidden area.
        switch (role)
        {
            case ROWS: return rowAxis;
            case COLUMNS: return columnAxis;
            case PAGE: return pageAxis;
            case DATA: return dataAxis;
            default: return hiddenAxis;
        }
    }

    public RowManager getRowManager(short role) { return getRegion(role); }
    public RowManager getFieldRows(short role) { return getRegion(role); }
    public RowManager findRowManager(short role) { return getRegion(role); }

    /** The area holding the data field ("Values"): rows when data is on rows, else columns. */
    public RowManager getDataFieldAxis() { return isDataOnRows() ? rowAxis : columnAxis; }
    public int getDataFieldPosition() { return getDataPosition(); }

    public int getFieldCount() { return fields.size(); }
    public int getPivotFieldCount() { return fields.size(); }
    public PivotField getField(int index) { return fields.get(index); }
    public PivotField getPivotField(int index) { return fields.get(index); }
    public int getRowCount() { return fields.size(); }

    public FieldList getRowFields() { return rowFields; }
    public FieldList getColFields() { return colFields; }
    /**
     * Unlike rowFields and colFields these are fresh wrapper objects on every call.
     */
    public FieldList getPageFields() { return new FieldList(pageAxis); }
    public DataFieldList getDataFields() { return new DataFieldList(dataAxis); }
    public CellGroups getFieldList() { return dataAxis; }
    public CellGroups getFieldSet() { return dataAxis; }
    public java.util.List<CellNode> getCellList() { return cellList; }

    /** The field of the row area's selection, or null. */
    public AbstractPivotItem getActiveItem()
    {
        // Null when the row area holds no field; otherwise its first field.
        return rowAxis.getRowCount() > 0 ? rowAxis.rowAt(0) : null;
    }

    /**
     * Places a field in an area (1 rows, 2 columns, 4 page) at the end; a field placed in the
     * data area gets a data field summarizing it with the given function.
     */
    public void addField(int fieldIndex, short role, short function) throws Exception
    {
        // getField throws for an index outside the field list before anything is changed.
        PivotField field = getField(fieldIndex);
        if (role == DATA)
        {
            // The data area gets a new data field wrapping the field and function; the field's own
            // placement is not touched.
            field.setDataField(true);
            ChartObject data = new ChartObject(field, function);
            dataAxis.addDataField(data);
        }
        else
        {
            // moveRow reads the field's current parent item before setParentItem below replaces
            // it, so the two calls must stay in this order; passing the region's current row count
            // appends the field.
            getRegion(role).moveRow(field.getParentItem(), field, getRegion(role).getRowCount(), false);
            field.setParentItem(getRegion(role));
            // Axis code 1 for rows, 2 for columns and 3 for any other role reaching this branch.
            field.setAxis(role == ROWS ? (short) 1 : role == COLUMNS ? (short) 2 : (short) 3);
        }
        // Every placement marks the layout stale; nothing is laid out until prepare runs.
        invalidate();
    }

    /** Rank of a field (its index) or item (its index in its field) among this table's. */
    public int rank(Checkable instance)
    {
        if (instance instanceof PivotField)
        {
            // -1 for a field that is not one of this table's.
            return fields.indexOf(instance);
        }
        if (instance instanceof PivotItem)
        {
            // An item ranks by its own index, whichever table it belongs to.
            return ((PivotItem) instance).getIndex();
        }
        // Anything else has no rank here.
        return -1;
    }

    // --- ranges and formats -------------------------------------------------------------------

    public FormulaRenderer getRanges() { return ranges; }

    public void addRange(RangeBase range)
    {
        // Defines the range's corners on the sheet's renderer with the first policy the renderer
        // declares.
        ranges.define(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), FormulaRenderer.Policy.values()[0]);
    }

    public int getFormatCount() { return formats.size(); }
    /** The pivot area formats: selections carrying their format records. */
    public Selection getFormatEntry(int index) { return formats.get(index); }
    /**
     * Appended as given; nothing checks for duplicates.
     */
    public void addFormat(Selection format) { formats.add(format); }

    /** Adds to the view the selections of every area that the range covers. */
    public void selectItems(PivotTable view, RangeBase range)
    {
        // Each area adds its own selections for the part of the range it covers, in the order row,
        // column, page, data.
        rowAxis.drawCells(view, range);
        columnAxis.drawCells(view, range);
        pageAxis.drawCells(view, range);
        dataAxis.drawCells(view, range);
    }

    // --- state --------------------------------------------------------------------------------

    public boolean isRowGrandTotal() { return isRowGrandTotals(); }
    /**
     * This and the following methods only forward to the option getters above, adding no logic.
     */
    public boolean isColumnGrandTotal() { return isColGrandTotals(); }
    public boolean isAutoFormat() { return isUseAutoFormatting(); }
    public boolean isApplyNumberFormat() { return isApplyNumberFormats(); }
    public boolean isApplyFont() { return isApplyFontFormats(); }
    public boolean isApplyAlignment() { return isApplyAlignmentFormats(); }
    public boolean isApplyBorder() { return isApplyBorderFormats(); }
    public boolean isApplyPattern() { return isApplyPatternFormats(); }
    public boolean isApplyWidthHeight() { return isApplyWidthHeightFormats(); }
    public int getPageRowCount() { return getRowPageCount(); }
    public int getPageColumnCount() { return getColPageCount(); }
    public boolean isAcrossPageLayout() { return isPageOverThenDown(); }
    public boolean isWizardEnabled() { return isEnableWizard(); }
    public boolean isDrilldownEnabled() { return isEnableDrill(); }
    public int getPageWrapCount() { return getPageWrap(); }
    public boolean isMergeLabels() { return isMergeItem(); }
    public boolean isDisplayErrorString() { return isShowError(); }
    public boolean isDisplayNullString() { return isShowMissing(); }
    public boolean isFieldDialogEnabled() { return isEnableFieldProperties(); }
    public boolean isPropertiesEnabled() { return isShowMemberPropertyTips(); }
    public boolean isOutlineLayout() { return isOutline(); }

    public boolean isSortRequired()
    {
        // True as soon as one field has a sort type other than 0.
        for (PivotField field : fields)
        {
            if (field.getSortType() != 0)
            {
                return true;
            }
        }
        return false;
    }

    /** The order of the data rows after a sort: entry i is the row shown at position i. */
    public void setRowOrder(int[] order) { rowOrder = order.clone(); invalidate(); }
    /**
     * Returns a copy, so callers cannot change the stored order without setRowOrder, which also
     * marks the layout stale.
     */
    public int[] getRowOrder() { return rowOrder.clone(); }

    /** Marks the layout out of date; prepare lays the table out again. */
    public void invalidate() { stale = true; }
    /**
     * Same as invalidate.
     */
    public void invalidateOwner() { invalidate(); }
    public boolean isStale() { return stale; }

    /** Binds every field to its cache field again. */
    public void updateIndexes()
    {
        // Fields past the cache's field count, or every field when there is no cache, are bound to
        // null.
        for (int i = 0; i < fields.size(); i++)
        {
            fields.get(i).setCacheField(cache != null && i < cache.getCellCount() ? cache.getCell(i) : null);
        }
    }

    /** Refreshes the fields' items from the cache and lays the table out when out of date. */
    public void prepare()
    {
        // Every field refreshes on every call, stale or not; only the layout is skipped while
        // current.
        for (PivotField field : fields)
        {
            field.refresh();
        }
        if (stale)
        {
            // stale is cleared only after layout returns, so a layout that throws leaves the table
            // stale and the next prepare tries again.
            PivotLayout.layout(this);
            stale = false;
        }
    }

    /**
     * The value of data field dataIndex where row line and column line cross (a negative index
     * stands for the whole axis); the table is laid out first when out of date.
     */
    public double getValue(int rowLine, int columnLine, int dataIndex)
    {
        prepare();
        return PivotLayout.valueAt(this, rowLine >= 0 ? rowAxis.getLine(rowLine) : null,
            columnLine >= 0 ? columnAxis.getLine(columnLine) : null, dataIndex);
    }

    /** Index of the data field named name (its caption, or the name of the field it sums), or -1. */
    private int findDataField(String name)
    {
        // Data fields are tried in order and the first match wins; both comparisons ignore case,
        // and a data field without a caption can still match by its field's caption.
        for (int i = 0; i < dataAxis.getCount(); i++)
        {
            ChartObject data = dataAxis.getDataField(i);
            String caption = data.getName() != null ? data.getName().toString() : null;
            TextBuffer field = data.getField().getCaption();
            if (name.equalsIgnoreCase(caption) || (field != null && name.equalsIgnoreCase(field.toString())))
            {
                return i;
            }
        }
        return -1;
    }

    /** The field whose caption is name, or null. */
    private PivotField findField(String name)
    {
        // First field whose caption equals name ignoring case; fields without a caption never
        // match.
        for (PivotField field : fields)
        {
            TextBuffer caption = field.getCaption();
            if (caption != null && name.equalsIgnoreCase(caption.toString()))
            {
                return field;
            }
        }
        return null;
    }

    /** True when the cache item shows the value: equal text (ignoring case) or equal number. */
    private static boolean itemMatches(Value item, com.mirafen.core.CellValue value)
    {
        // A text item against a text value compares ignoring case.
        if (item instanceof TextValue && value.isText())
        {
            return item.getTextValue().equalsIgnoreCase(value.text.toString());
        }
        // A number item matches a number value only on exact equality; a number item never matches
        // a text value.
        if (item instanceof DoubleValue && value.isNumber())
        {
            return item.getNumberValue() == value.number;
        }
        // A number value is turned into text to match a text item: a whole value such as 3.0
        // becomes "3", others keep their decimal form, such as "2.5".
        if (item instanceof TextValue && value.isNumber())
        {
            return item.getTextValue().equals(value.number == (long) value.number
                ? String.valueOf((long) value.number) : String.valueOf(value.number));
        }
        return false;
    }

    /** The grand total of the data field named dataName (GETPIVOTDATA with no pairs), or null. */
    public com.mirafen.core.CellValue lookup(TextBuffer dataName, com.mirafen.core.CellValue reference)
    {
        // The reference is not used; with a count of 0 no pairs are read, so null arrays are
        // accepted.
        return lookupFiltered(0, dataName, null, null);
    }

    /**
     * The value of the data field named dataName over the source rows in which, for each of the
     * count pairs, the field named names[i] shows the item values[i] (GETPIVOTDATA). Null when the
     * data field, a field or an item is not in the table.
     */
    public com.mirafen.core.CellValue lookupFiltered(int count, TextBuffer dataName, TextBuffer[] names,
        com.mirafen.core.CellValue[] values)
    {
        // Lays out first so the data fields and item lists searched below are current.
        prepare();
        // An unnamed or unknown data field ends the lookup with null.
        int dataIndex = dataName != null ? findDataField(dataName.toString()) : -1;
        if (dataIndex < 0)
        {
            return null;
        }
        // Final so the row test below can read them; names and values must hold at least count
        // entries.
        final PivotField[] filterFields = new PivotField[count];
        final Value[] filterItems = new Value[count];
        for (int i = 0; i < count; i++)
        {
            filterFields[i] = names[i] != null ? findField(names[i].toString()) : null;
            if (filterFields[i] == null)
            {
                return null;
            }
            // Takes the first item of the field whose cache item matches the value; the loop stops
            // once one is found.
            for (int j = 0; j < filterFields[i].getItemCount() && filterItems[i] == null; j++)
            {
                Value item = filterFields[i].getItem(j).getCacheItem();
                if (item != null && itemMatches(item, values[i]))
                {
                    filterItems[i] = item;
                }
            }
            if (filterItems[i] == null)
            {
                return null;
            }
        }
        double result = PivotLayout.aggregate(this, dataIndex, new PivotLayout.RowTest()
        {
            public boolean accepts(int row)
            {
                for (int i = 0; i < filterFields.length; i++)
                {
                    // The row's item is compared by reference with the cache item found above, so
                    // a row passes only when, for every pair, it maps to that very item object.
                    if (filterFields[i].getCacheField().itemOf(row) != filterItems[i])
                    {
                        return false;
                    }
                }
                return true;
            }
        });
        com.mirafen.core.CellValue value = new com.mirafen.core.CellValue();
        // A NaN aggregate yields a value with no number set rather than null.
        if (!Double.isNaN(result))
        {
            value.setNumber(result);
        }
        return value;
    }

    /**
     * Reads the source again when the cache takes its content from a range, then lays out again
     * and shows the table on its sheet.
     */
    public void refresh()
    {
        // Only a cache whose content is a range source is read again; other caches keep their
        // items.
        if (cache != null && cache.getContent() instanceof RangeSource)
        {
            ((RangeSource) cache.getContent()).fill(cache);
            // Rebinds each field to the cache field at its index after the refill.
            updateIndexes();
        }
        // Forces a new layout even when nothing marked the table stale.
        invalidate();
        prepare();
        show();
    }

    /**
     * Writes the laid out table into its sheet from the first data row and column: the items of
     * each line (the grand total line with the caption the table's last row showed), and the
     * values, each column line with every data field. The location then ends where the table
     * does; the cells it no longer covers are cleared.
     */
    private void show()
    {
        // Nothing is written without a sheet or without any data field.
        if (cells == null || dataAxis.getCount() == 0)
        {
            return;
        }
        int left = location.getTop();
        int firstRow = location.getLeft() + firstDataRow;
        int firstCol = left + firstDataColumn;
        // The fallback caption is read from the old last row's first cell before the clearing
        // below erases it; reading it after the clearing would lose it.
        String total = grandTotalCaption != null ? grandTotalCaption : cells.getText(location.getRight(), left);
        // At least one line each: an empty axis still yields one row or column of values, fetched
        // with index -1 for the whole axis.
        int rowLines = Math.max(1, rowAxis.getLineCount());
        int colLines = Math.max(1, columnAxis.getLineCount());
        int dataCount = dataAxis.getCount();
        // Clears from the first data row through the old last row over all old columns; the row
        // above, where column labels go, is not cleared.
        for (int r = firstRow; r <= location.getRight(); r++)
        {
            for (int c = left; c <= location.getBottom(); c++)
            {
                cells.clearCell(r, c);
            }
        }
        for (int j = 0; j < columnAxis.getLineCount(); j++)
        {
            showLine(columnAxis.getLine(j), firstRow - 1, firstCol + j * dataCount, total, 0);
        }
        for (int i = 0; i < rowLines; i++)
        {
            if (rowAxis.getLineCount() > 0)
            {
                // Row labels start at the location's first column; lastLevel firstDataColumn - 1
                // spreads the levels over the label columns.
                showLine(rowAxis.getLine(i), firstRow + i, left, total, firstDataColumn - 1);
            }
            for (int j = 0; j < colLines; j++)
            {
                for (int d = 0; d < dataCount; d++)
                {
                    // Each getValue runs prepare, which refreshes every field again for every cell
                    // written.
                    double value = getValue(rowAxis.getLineCount() > 0 ? i : -1, columnAxis.getLineCount() > 0 ? j : -1, d);
                    // A NaN value leaves the cell empty, as cleared above.
                    if (!Double.isNaN(value))
                    {
                        cells.setNumber(firstRow + i, firstCol + j * dataCount + d, value);
                    }
                }
            }
        }
        // Example: data from row 5 with four row lines ends the location at row 8; the last column
        // follows the same way from firstCol, colLines and dataCount.
        location.storeRight(firstRow + rowLines - 1);
        location.storeBottom(firstCol + colLines * dataCount - 1);
    }

    /** The items of a line from row, col on, a level a column up to the last label column. */
    private void showLine(CellRangeRecord line, int row, int col, String total, int lastLevel)
    {
        // The caption is written first, so a level-0 item of the same line, which goes into the
        // same cell, replaces it.
        if (line.isGrandTotal())
        {
            cells.setText(row, col, total);
        }
        for (int l = 0; l < line.getItemCount(); l++)
        {
            // Only pivot items with a cache item are shown; other levels leave their cell as it
            // is.
            Value item = line.getItem(l) instanceof PivotItem ? ((PivotItem) line.getItem(l)).getCacheItem() : null;
            // Example: with lastLevel 2, levels 0 to 3 go to col, col+1, col+2 and col+2, so
            // levels past lastLevel share the last label column and the later one wins.
            int at = lastLevel > 0 ? col + Math.min(l, lastLevel) : col;
            // Number items are written as numbers and text items as text; other values are
            // skipped.
            if (item instanceof DoubleValue)
            {
                cells.setNumber(row, at, item.getNumberValue());
            }
            else if (item != null && item.isText())
            {
                cells.setText(row, at, item.getTextValue());
            }
        }
    }

    public void commit()
    {
        // Committing only brings the layout up to date.
        prepare();
    }

    public Object getCopy(EvalContext context)
    {
        // Copies the table through CopyUtil with the given context; duplicate returns the same
        // result.
        return CopyUtil.copy(this, context);
    }

    public Object duplicate(EvalContext context)
    {
        return getCopy(context);
    }
}
