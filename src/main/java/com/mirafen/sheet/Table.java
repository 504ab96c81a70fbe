/*
 * Models a named table over a cell range of a sheet: a list of column markers read from the header
 * cells, and a set of TableRegion overlays that place the range on the sheet. The range
 * constructor builds the columns, then defines and attaches one region. The regions route copy and
 * move operations back to new Table objects registered in the target sheet's TableRegistry. When a
 * region is detached it leaves the set, and a table left with no regions is removed from its
 * registry. getRange reads the range back from the first region and notes whether it changed.
 */
package com.mirafen.sheet;

import com.mirafen.Marker;
import com.mirafen.RangeRef;
import com.mirafen.TableStyle;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.EvalContext;

import java.util.ArrayList;

public class Table extends Composite {

    public String title;

    private boolean hidden;

    private boolean visible = true;

    private boolean enabled = true;

    private boolean dirty = false;

    private TableStyle printSettings;

    /**
     * Holds TableColumn instances; copy() replaces them with copies of the source's columns.
     */
    private ArrayList<Marker> columns;

    /**
     * The range constructor receives this value from the caller; TableRegistry.addTable passes 2
     * plus the number of tables it already holds.
     */
    private int startRow;

    private int endRow;

    //** set by getRange() when the region range differs from the last known range
    public boolean modified;

    private Cell sheet;

    private RegionSet regions = new RegionSet();

    /**
     * Scratch range reused by findParent and copyOverlayAt so those calls need not allocate one;
     * its contents only matter during the call that filled it.
     */
    private final transient CellRange scratchRange = new CellRange();

	/**
	 * The range last returned by getRange or given to setRange; getRange compares the first region
	 * against it to set modified.
	 */
	private CellRange range;

    /**
     * Starts equal to name; setName later changes only name.
     */
    private String rawName;

    private String name;

    private int sortOrder = 0;

    private String label = "worksheet";

    /**
     * Example for the column loop: with getTop() 2 and getBottom() 4 it reads three captions from
     * row getRow1() and creates markers with ids 1, 2 and 3 and indices 3, 4 and 5.
     */
    public Table(String name, RangeRef ref, int startRow) {

        this.sheet = ref.getSheet1();

        this.name = name;

        this.rawName = name;

        this.range = new CellRange(ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2());

        this.startRow = startRow;

        int rowNo = ref.getRow1();

        columns = new ArrayList<>();

        int columnIndex = range.getTop();
        int columnIndexEnd = range.getBottom();

        //** one column per header cell of the first row; column numbers are 1-based
        while (columnIndex <= columnIndexEnd) {
            String caption = sheet.getText(rowNo, columnIndex);

            columns.add(new TableColumn(caption, columns.size() + 1, this, columnIndex + 1));

            columnIndex++;
        }

        // The sync argument is not read by updateRegion; the region is always defined with the ADD
        // policy and attached.
        updateRegion(ref.getRow1(), ref.getCol1(), ref.getRow2(), ref.getCol2(), true);

    }

    /**
     * Starts with no columns, no range and no regions; copyOwner and copyOverlay create one this
     * way and then fill it with copy().
     */
    public Table(Cell sheet) {
        this.sheet = sheet;
        columns = new ArrayList<>();
    }//end of Table()

    public Cell getSheet() {
        return sheet;
    }//end of getSheet()

    private TableRegion createRegion(int left, int top, int right, int bottom) {
        return new TableRegion(getSheet(), left, top, right, bottom);
    }

    private TableRegion createDefaultRegion() {
        return createRegion(0, 0, 0, 0);
    }

    /**
     * finds the first region whose range contains the given range.
     */
    private TableRegion findRegionContaining(CellRange data) {

        // Scans regions in set order and returns the first whose bounds contain the given range,
        // or null when none does.
        int index = 0;
        int ct = this.regions.size();

        while (index < ct) {
            TableRegion region = (TableRegion) regions.get(index);

            if (region.getBounds().containsRange(data)) {
                return region;
            }
            index++;
        }
        return null;
    }//end of findRegionContaining()

    /**
     * Despite the name, this matches only a region whose bounds equal the given range exactly,
     * through isEqualTo; it returns the first such region in set order, or null.
     */
    private TableRegion findRegionOverlapping(CellRange data) {

        int index = 0;
        int ct = this.regions.size();

        while (index < ct) {
            TableRegion region = (TableRegion) regions.get(index);

            if (region.getBounds().isEqualTo(data)) {
                return region;
            }
            index++;
        }
        return null;
    }//end of findRegionOverlapping()

    @Override
    public boolean isEmpty() {
        return this.regions.size() == 0;
    }//end of isEmpty()

    /**
     * Source must be a Table, since it is cast without a check. The title is copied only when the
     * source has one, so an existing title is kept otherwise, while the column list is always
     * cleared and rebuilt from the source's columns.
     */
    @Override
    public void copy(CellSink Source, EvalContext copyinfo) {

        super.copy(Source, copyinfo);

        Table that = (Table) Source;

        CopyContext target = (CopyContext) copyinfo;

        this.regions.copy(that.regions, copyinfo);

        if (that.title != null) {
            this.title = that.title;
        }

        this.columns.clear();

        for (Marker m : that.getColumns()) {

            TableColumn c = new TableColumn((TableColumn) m);

            this.columns.add(c);

        }//end of for()

    }//end of copy()

    private void updateRegion(int row, int col, int row2, int col2, boolean sync) {

        TableRegion dr = (TableRegion) regions.define(row, col, row2, col2, FormulaRenderer.Policy.ADD);

        dr.attach(this.sheet, true);

    }

    /**
     * Defines a region with the ADD policy and returns it without attaching it; findSubRanges uses
     * it to rebuild the leftover pieces of a split region.
     */
    private CellRange createRange(int row, int col, int row2, int col2) {
        return regions.define(row, col, row2, col2, FormulaRenderer.Policy.ADD);
    }//end of createRange()

    /**
     * The overlay that places a table's range on the sheet; copy and split operations on it act on
     * the owning Table through owner().
     */
    private class TableRegion extends BasicOverlay {

        private TableRegion(Cell sheet, int left, int top, int right, int bottom) {

            super(sheet, left, top, right, bottom, linkedFlags, 272);
        }//end of TableRegion()

        private Table owner() {
            return Table.this;
        }

        @Override
        public void moveBy(int dc, int dr) {

            super.moveBy(dc, dr);
        }//end of moveBy()

        /**
         * @return the copied table, or null if the target is another sheet
         */
        public CellSink copyOwner(EvalContext mergeCtx) {

            CopyContext copy = (CopyContext) mergeCtx;

            // The target sheet comes from the copy context when it names one, and otherwise it is
            // the table's own sheet.
            Cell owner = (copy.hasTargetSheet()) ? copy.getTargetSheet() : owner().getSheet();

            // A copy is made only when that sheet is the table's own sheet; the new table is
            // filled from this table and then registered.
            if (owner == owner().getSheet()) {

                Table newTable = new Table(owner);

                newTable.copy(owner(), mergeCtx);

                owner.getTableRegistry().addTable(newTable);

                return newTable;
            }//end of if()

            return null;
        }//end of copyOwner()

        /**
         * Any exception in either branch is printed and turned into a null result, so callers must
         * handle null.
         */
        @Override
        public Overlay copyOverlayAt(EvalContext mergeCtx, int dc, int dr) {

            try {

                CopyContext copy = (CopyContext) mergeCtx;

                Cell owner = (copy.hasTargetSheet()) ? copy.getTargetSheet() : owner().getSheet();

                CellRange range = getBounds();

                if (owner == owner().getSheet()) {

                    // On the same sheet the region is copied as copyOverlay copies it, and the
                    // copy is shifted and returned as the overlay.
                    Overlay copied = copyOverlay(mergeCtx);

                    if (copied != null) {
                        copied.moveBy(dc, dr);
                    }

                    return copied;
                }//end of if()
                else {
                    //** on another sheet a new table is created for the moved range

                    scratchRange.assign(range);

                    scratchRange.move(dc, dr);

                    CellRange[] areas = new CellRange[1];

                    areas[0] = scratchRange;

                    // addTable with a name gives the new table a startRow of 2 plus the target
                    // registry's table count, and sets its range to the moved rectangle.
                    Table clone = owner.getTableRegistry().addTable(owner().getName(), new RangeRef(scratchRange, owner));

                    clone.copy(owner(), mergeCtx);

                    // Looks up the clone's region whose bounds equal this region's unmoved bounds;
                    // when the clone has none, the result is null.
                    return clone.findRegionOverlapping(range);

                }//end of else()

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }//end of catch()

        }//end of copyOverlayAt()

        /**
         * Returns the region of the new table whose bounds equal this region's bounds, or null
         * when the target is a different sheet or no bounds match.
         */
        @Override
        public Overlay copyOverlay(EvalContext mergeCtx) {

            CopyContext copy = (CopyContext) mergeCtx;

            CellRange range = getBounds();

            Cell owner = (copy.hasTargetSheet()) ? copy.getTargetSheet() : owner().getSheet();

            if (owner == owner().getSheet()) {
                Table newTable = new Table(owner);

                newTable.copy(owner(), mergeCtx);

                owner.getTableRegistry().addTable(newTable);

                return newTable.findRegionOverlapping(range);
            }//end of if()

            return null;
        }//end of copyOverlay()

        @Override
        public boolean canRotate(short method) {
            // The superclass must allow the mode and bit 4 must be set, the same rule
            // SimpleTableRegion uses.
            return super.canRotate(method) && ((method & 4) != 0);
        }//end of canRotate()

        @Override
        public boolean canFlip(short flipMode) {
            // The superclass must allow the mode and bit 1 must be set.
            return super.canFlip(flipMode) && ((flipMode & 1) != 0);
        }//end of canFlip()

        @Override
        protected void afterAttach() {

        }//end of onAdded()

        /**
         * Removing this region before checking isEmpty matters: otherwise the last region would
         * still be counted and the table would never leave the registry.
         */
        @Override
        protected void afterDetach() {

            // The membership check is needed because detach can be reached from RegionSet.remove,
            // which has already called super.remove.
            if (regions.contains(this)) {
                regions.remove(this);
            }//end of if()

            //** a table without regions is removed from its sheet
            if (owner().isEmpty()) {
                owner().getSheet().getTableRegistry().removeTable(owner());
            }//end of if()
        }//end of onRemoved()

        /**
         * Works out the parts of this region lying outside the given rectangle, drops this
         * region's range from the set, and defines each leftover part as a new region with the ADD
         * policy. The list returned holds those new regions; when nothing is left over it is
         * empty.
         */
        @Override
        protected CellRange.CellRangeArray findSubRanges(int firstColumn, int firstRow, int lastColumn, int lastRow) {

            CellRange range = getBounds();

            CellRange.CellRangeArray remainder = range.excluding(firstColumn, firstRow, lastColumn, lastRow);

            regions.discard(range);

            Table t = owner();

            int ct = remainder.size();

            CellRange.CellRangeArray clip = new CellRange.CellRangeArray();

            int ctr = 0;

            while (ctr < ct) {

                CellRange pc = remainder.rangeAt(ctr);

                clip.add((Object) t.createRange(pc.getLeft(), pc.getTop(), pc.getRight(), pc.getBottom()));

                ctr++;
            }//end of while()

            return clip;
        }//end of split()

        /**
         * Clears the set's cache before searching, then returns the first region whose bounds
         * contain this region's bounds, or null if none does.
         */
        @Override
        protected Overlay findParent() {

            CellRange range = getBounds();

            scratchRange.assign(range);

            regions.clearCache();

            TableRegion z = findRegionContaining(scratchRange);

            return z;
        }//end of findContainer()

    }//end of TableRegion

    /**
     * The region set of one table: its empty regions are TableRegions, and removing a region also
     * detaches it from the table's sheet.
     */
    private class RegionSet extends FormulaRenderer {

        @Override
        protected CellRange newRegion() {
            // A blank TableRegion at 0, 0, 0, 0 on the table's sheet, for the set to use when it
            // needs a new region.
            return createDefaultRegion();
        }//end of newRegion()

        @Override
        protected void remove(CellRange r) {

            super.remove(r);

            TableRegion tr = (TableRegion) r;

            // Only an attached region is detached, and with false as the flag, which updateRegion
            // passes as true when attaching.
            if (tr.isAttached()) {
                tr.detach(Table.this.getSheet(), false);
            }//end of if()

        }//end of remove()

    }//end of RegionSet

    public TableStyle getPrintSettings() {
        return printSettings;
    }

    public void setPrintSettings(TableStyle printSettings) {
        this.printSettings = printSettings;
    }

    public ArrayList<Marker> getColumns() {
        return columns;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRawName() {
        return rawName;
    }

    public void setRawName(String rawName) {
        this.rawName = rawName;
    }

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    /**
     * On a first call, when range is still null, modified stays false. Otherwise it becomes true
     * when the first region differs from the stored range, and the stored range is then replaced
     * by that region.
     */
    public CellRange getRange() {

        //** check whether the range has changed since the last call
        modified = false;
        CellRange cr = this.regions.get(0);
        if (!modified && cr != null && range != null) {
            if (!cr.isEqualTo(range)) {
                modified = true;
            }

        }//end of if()
        range = cr;

        return cr;
    }

    public void setRange(RangeRef value) {

        // The new range replaces any region already in the set, because define is called with the
        // REPLACE policy, and the title is cleared.
        range = new CellRange(value.getRow1(), value.getCol1(), value.getRow2(), value.getCol2());

        if (regions != null) {

            regions.define(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), FormulaRenderer.Policy.REPLACE);
        }

        this.title = null;

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isVisible() {
        return visible;
    }

}//end of Table
