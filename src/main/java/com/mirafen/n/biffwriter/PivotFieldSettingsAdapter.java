package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellRange;

/**
 * Receives the settings of a pivot field range as it is read and turns the ones a range
 * builder acts on into its hooks: each subtotal index adds a cell, the level sets the depth,
 * the sort order must be the first row, and items open cells. The layout flags are only kept.
 */
public abstract class PivotFieldSettingsAdapter implements PivotFieldSettings
{
    private boolean compact;
    private boolean outline;
    private boolean showHeaders;
    private boolean showTotals;
    private boolean repeatLabels;
    private int count;
    private CellRange sortOption;

    /** A cell (by index) joins the range. */
    public abstract void onCellAdded(int index);

    public abstract void onEnabledChanged(boolean newValue);

    public abstract void onEditChanged(boolean newValue);

    /** The range spans the given number of levels. */
    public abstract void onRowRemoved(int span);

    /** The sort order given; only the first row is accepted. */
    public abstract void checkRowZero(int index);

    public abstract int getRangeSize();

    public abstract IndexListener openCellAt(int row, boolean wrap);

    public void setSortOrder(int order) { checkRowZero(order); }
    public void setEnabled(boolean enabled) { onEnabledChanged(enabled); }
    public void setHidden(boolean hidden) { onEditChanged(hidden); }
    public void setSubtotalIndex(int subtotalIndex) { onCellAdded(subtotalIndex); }
    public void setLevel(int level) { onRowRemoved(level); }
    public int getFieldCount() { return getRangeSize(); }
    public IndexListener getItem(int item, boolean visible) { return openCellAt(item, visible); }

    public void setCompact(boolean compact) { this.compact = compact; }
    public void setOutline(boolean outline) { this.outline = outline; }
    public void setShowHeaders(boolean showHeaders) { this.showHeaders = showHeaders; }
    public void setShowTotals(boolean showTotals) { this.showTotals = showTotals; }
    public void setRepeatLabels(boolean repeatLabels) { this.repeatLabels = repeatLabels; }
    public void setSortOption(CellRange sortOption) { this.sortOption = sortOption; }
    public void setCount(int count) { this.count = count; }

    public boolean isCompact() { return compact; }
    public boolean isOutline() { return outline; }
    public boolean isShowHeaders() { return showHeaders; }
    public boolean isShowTotals() { return showTotals; }
    public boolean isRepeatLabels() { return repeatLabels; }
    public int getCount() { return count; }
    public CellRange getSortOption() { return sortOption; }
}
