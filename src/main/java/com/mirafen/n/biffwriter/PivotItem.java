package com.mirafen.n.biffwriter;

import com.mirafen.core.CellValue;

/**
 * An item of a pivot field: one value of the field's cache items (or a subtotal, grand total or
 * calculated item, by its type), with its caption and display flags.
 */
public class PivotItem extends com.mirafen.core.SharedObject implements ReferenceObject, RectangularItem
{
    /** Item types: 0 data, 1 default subtotal, 2 sum ... 12 varp, 13 blank, 14 grand total. */
    public static final short DATA = 0;

    private final PivotField field;
    private final short type;
    private final int position;
    private Value cacheItem;
    private String name;
    private boolean hidden;
    private boolean selected;
    private boolean showDetail = true;
    private boolean formula;
    private boolean missing;
    private boolean calculated;
    private boolean drilled;
    private boolean enabled = true;

    PivotItem(PivotField field, short type, int position, Value cacheItem)
    {
        this.field = field;
        this.type = type;
        this.position = position;
        this.cacheItem = cacheItem;
    }

    public PivotField getField()
    {
        return field;
    }

    /** Position of the item in its field's item list. */
    @Override
    public int getIndex()
    {
        return position;
    }

    public boolean isDefault()
    {
        return false;
    }

    public int getType()
    {
        return type;
    }

    public short getItemType()
    {
        return type;
    }

    /** The cache item shown, or null for totals and calculated items. */
    public Value getCacheItem()
    {
        return cacheItem;
    }

    /** Copies the value of the cache item; without one the value is cleared. */
    public void copyValue(CellValue value)
    {
        if (cacheItem != null)
        {
            cacheItem.writeTo(value);
        }
        else
        {
            value.clear();
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The caption the user gave the item, or null to show its value. */
    public String getCaption()
    {
        return name;
    }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isShowDetail() { return showDetail; }
    public void setShowDetail(boolean showDetail) { this.showDetail = showDetail; }
    public boolean isDetailHidden() { return !showDetail; }
    public boolean isFormula() { return formula; }
    public void setFormula(boolean formula) { this.formula = formula; }
    public boolean isMissing() { return missing; }
    public void setMissing(boolean missing) { this.missing = missing; }
    public boolean isCalculated() { return calculated; }
    public void setCalculated(boolean calculated) { this.calculated = calculated; }
    public boolean isDrilled() { return drilled; }
    public void setDrilled(boolean drilled) { this.drilled = drilled; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Calculated and formula items stay shown even when hidden by a filter of values. */
    public boolean isPinned()
    {
        return calculated || formula;
    }

    /** An item counts while it is shown. */
    public boolean isSatisfied()
    {
        return !hidden;
    }
}
