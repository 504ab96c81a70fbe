package com.mirafen.n.biffwriter;

/**
 * A line of a pivot axis as the border calculation reads it: its type, the levels whose labels
 * it shows (from start, after the repeated ones, to end), and whether it is a total, blank,
 * collapsed or merged line.
 */
public class RowInfo
{
    /** How a matcher walks the lines: each line on its own, or a whole block of lines. */
    public enum Mode
    {
        LINE, BLOCK
    }

    private final CellRangeRecord line;
    private final boolean merged;
    private final boolean collapsed;

    RowInfo(CellRangeRecord line, boolean merged, boolean collapsed)
    {
        this.line = line;
        this.merged = merged;
        this.collapsed = collapsed;
    }

    public short getType()
    {
        return line.getItemType();
    }

    public boolean isTotalRow()
    {
        return line.isSubtotal() || line.isGrandTotal() || line.isBlockTotal();
    }

    public boolean isBlankRow()
    {
        return line.isBlank();
    }

    public boolean isCollapsed()
    {
        return collapsed;
    }

    public boolean isMerged()
    {
        return merged;
    }

    /** First level whose label the line shows. */
    public int getStart()
    {
        return line.getRepeatCount();
    }

    /** One past the last level of the line. */
    public int getEnd()
    {
        return line.getLevelCount();
    }

    /** Number of label cells the line spans: a total line spans all its levels. */
    public int getExtent()
    {
        return isTotalRow() ? Math.max(1, line.getLevelCount()) : line.getLevelCount() - line.getRepeatCount();
    }

    /** The cache item shown on a level, or an empty placeholder. */
    public DrawableItem getItem(int level)
    {
        if (level >= 0 && level < line.getItemCount() && line.getItem(level) instanceof PivotItem)
        {
            Value value = ((PivotItem) line.getItem(level)).getCacheItem();
            if (value != null)
            {
                return value;
            }
        }
        return new StubSink();
    }
}
