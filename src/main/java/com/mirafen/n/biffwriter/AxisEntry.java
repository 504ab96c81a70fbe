package com.mirafen.n.biffwriter;

/**
 * One line of an axis as a selection tests it: for each level, the node of the item shown.
 */
public class AxisEntry
{
    /** How a selection item is bound to the axis it is tested on. */
    public static class Binding
    {
        private final int level;

        public Binding(int level)
        {
            this.level = level;
        }

        public int getLevel()
        {
            return level;
        }
    }

    private final Axis axis;
    private final CellRangeRecord line;

    AxisEntry(Axis axis, CellRangeRecord line)
    {
        this.axis = axis;
        this.line = line;
    }

    public CellRangeRecord getLine()
    {
        return line;
    }

    /**
     * The node of the level: its owner is a selection of the field on that level of the axis
     * (for a grand total line, of no field).
     */
    public Object getCell(int level)
    {
        AbstractPivotItem field = level >= 0 && level < axis.getRowCount() && !line.isGrandTotal()
                ? axis.rowAt(level) : null;
        CellNode node = new CellNode();
        node.setOwner(field != null ? Selection.createWithTarget(axis.getSheet(), field)
                : Selection.createDefault(axis.getSheet()));
        return node;
    }
}
