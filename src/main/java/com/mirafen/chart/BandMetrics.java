package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.FormatBuffer;

/**
 * Scale metrics of an axis band: the cell count and size along the band, the zoom scale, the
 * value range (minimum, maximum, major unit) with their automatic flags, where the crossing axis
 * crosses, and the display flags the chart API reads and sets through WorkbookFacade.
 */
public abstract class BandMetrics {

    public static final int FLAG_LOCKED = 1;
    public static final int FLAG_VISIBLE = 2;
    public static final int FLAG_ENABLED = 4;
    public static final int FLAG_SET = 8;
    public static final int FLAG_PRINTED = 16;
    public static final int FLAG_DIRTY = 32;
    public static final int FLAG_MARKED = 64;
    public static final int FLAG_SHOWN = 128;
    public static final int FLAG_SELECTED = 256;
    public static final int FLAG_USER = 512;

    /** The crossing axis crosses at zero (c:crosses autoZero). */
    public boolean autoZero = true;
    /** The crossing axis crosses at the minimum. */
    public boolean crossesAtMin;
    private boolean crossesAtMax;
    private double crossValue;

    private int flags = FLAG_VISIBLE | FLAG_ENABLED | FLAG_PRINTED;
    private int count;
    private int size = 1;
    private int base = 1;
    private int scale = 1;
    private boolean ready;
    private boolean valid;
    private boolean reversed;
    private short axisType;
    private int kind;
    private int direction;

    protected double minimum;
    protected double maximum = 1;
    protected boolean minAuto = true;
    protected boolean maxAuto = true;
    private double amount;
    private boolean amountAuto = true;
    private final int[] metrics = new int[8];

    /**
     * The cell type of the axis this metric belongs to: 0 category, 1 value, 2 date, 3 series.
     */
    public abstract short getCellType();

    /**
     * Resets the metrics to the defaults of the subclass's axis type.
     */
    public void init() {
        this.axisType = getCellType();
        this.flags = FLAG_VISIBLE | FLAG_ENABLED | FLAG_PRINTED;
        this.autoZero = true;
        this.crossesAtMin = false;
        this.crossesAtMax = false;
        this.minAuto = true;
        this.maxAuto = true;
        this.amountAuto = true;
        this.scale = 1;
        this.ready = false;
        this.valid = false;
    }

    public short getType() {
        return getCellType();
    }

    public short getAxisType() {
        return axisType;
    }

    public void setAxisType(short type) {
        this.axisType = type;
        setValid(false);
    }

    public int getKind() {
        return kind;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
        setValid(false);
    }

    // ----- band layout -----

    public int count() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        setValid(false);
    }

    /** The number of label levels along the band: one unless the axis has levels of its own. */
    public int getLevelCount() {
        return 1;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = Math.max(1, size);
        setValid(false);
    }

    /**
     * The number of cells that can be shown: none without a direction.
     */
    public int maxCells() {
        return direction == 0 ? 0 : count;
    }

    /**
     * The extent of the band on the primary (leading) or secondary (trailing) side, in cells of
     * the current scale. The secondary side holds what does not fit on the primary one.
     */
    public int sizeOf(boolean primary) {
        int perCell = Math.max(1, scale);
        int cells = (count + perCell - 1) / perCell;
        int half = (cells + 1) / 2;
        return primary ? half : cells - half;
    }

    /**
     * The position of cell index on one side of the band.
     */
    public int positionOf(int index, boolean primary) {
        int position = getPosition(index);
        return primary ? position : sizeOf(true) * size + position;
    }

    /** The position of the cell at index; with a scale above 1 only every scale-th one has a label. */
    public int getPosition(int index) {
        int position = index * size;
        return reversed ? Math.max(0, count * size - position - size) : position;
    }

    public boolean hasScroll() {
        return count > maxCells();
    }

    public boolean hasGap() {
        return scale > 1;
    }

    /**
     * Writes the label of the cell at position into format: the axis value at that cell, for
     * every scale-th cell.
     */
    public void fillFormat(int position, int index, FormatBuffer format) {
        if (index < 0 || index >= count || index % Math.max(1, scale) != 0) {
            return;
        }
        // a tick's value to 12 digits, so that 3 x 0.2 shows as 0.6
        double value = getEntry(index);
        format.appendString(formatValue(new java.math.BigDecimal(value).round(new java.math.MathContext(12)).doubleValue()));
    }

    protected String formatValue(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
    }

    private double stepOf() {
        return count > 1 ? (maximum - minimum) / (count - 1) : 1;
    }

    public boolean isReady() {
        return ready && valid;
    }

    public void prepare() {
        update();
        this.ready = true;
    }

    public void update() {
        if (minimum > maximum) {
            double t = minimum;
            minimum = maximum;
            maximum = t;
        }
        this.valid = true;
    }

    public void refresh() {
        this.valid = false;
        update();
    }

    public void setValid(boolean valid) {
        this.valid = valid;
        if (!valid) {
            this.ready = false;
        }
    }

    // ----- scale -----

    public boolean isScaled() {
        return scale > 1;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = Math.max(1, scale);
        setValid(false);
    }

    public void setScale(double scale) {
        setScale((int) Math.round(scale));
    }

    public int getBase() {
        return base;
    }

    public void setBase(int base) {
        this.base = Math.max(1, base);
    }

    // ----- values -----

    public void setMetric(short which, int value) {
        if (which < 0 || which >= metrics.length) {
            throw new IllegalArgumentException("metric " + which);
        }
        metrics[which] = value;
        setValid(false);
    }

    public int getMetric(short which) {
        return metrics[which];
    }

    /**
     * Sets the crossing value (which 0) or the minimum (1) / maximum (2) of the range.
     */
    public void setValue(short which, int value) {
        switch (which) {
        case 1:
            setRange(value, maximum);
            break;
        case 2:
            setRange(minimum, value);
            break;
        default:
            setCrossValue(value);
        }
    }

    public double getValue() {
        return crossValue;
    }

    /**
     * The value at the head of the band, where the crossing axis crosses it: zero, the minimum,
     * the maximum or the cross value.
     */
    public double getHeader() {
        if (crossesAtMin) {
            return minimum;
        }
        if (crossesAtMax) {
            return maximum;
        }
        return autoZero ? 0 : crossValue;
    }

    /**
     * The value of the cell at index, as fillFormat labels it.
     */
    public double getEntry(int index) {
        return minimum + index * stepOf();
    }

    public double getCrossValue() {
        return crossValue;
    }

    public void setCrossValue(double value) {
        this.crossValue = value;
        this.autoZero = false;
        this.crossesAtMin = false;
        this.crossesAtMax = false;
    }

    public boolean crossesAtMax() {
        return crossesAtMax;
    }

    public void setCrossesAtMax(boolean max) {
        this.crossesAtMax = max;
        if (max) {
            this.autoZero = false;
            this.crossesAtMin = false;
        }
    }

    public double getAmount() {
        return amount;
    }

    /**
     * Sets the major unit; auto marks it automatic again (the value is kept for display).
     */
    public void setAmount(double amount, boolean auto) {
        if (amount <= 0 && !auto) {
            throw new IllegalArgumentException("unit " + amount);
        }
        this.amount = amount;
        this.amountAuto = auto;
        setValid(false);
    }

    public void setAmountRaw(double amount) {
        this.amount = amount;
    }

    public boolean isAmountAuto() {
        return amountAuto;
    }

    /**
     * Fixes the minimum and maximum; the minimum must be below the maximum.
     */
    public void setRange(double min, double max) {
        if (!(min < max)) {
            throw new IllegalArgumentException("range " + min + ".." + max);
        }
        this.minimum = min;
        this.maximum = max;
        this.minAuto = false;
        this.maxAuto = false;
        setValid(false);
    }

    public void setAutoMaximum(boolean auto) {
        this.maxAuto = auto;
    }

    public void setAutoMinimum(boolean auto) {
        this.minAuto = auto;
    }

    public void setMaximum(double max) {
        this.maximum = max;
        this.maxAuto = false;
    }

    public void setMinimum(double min) {
        this.minimum = min;
        this.minAuto = false;
    }

    public boolean isMaxAuto() {
        return maxAuto;
    }

    public boolean isMinAuto() {
        return minAuto;
    }

    /**
     * The fixed maximum; an automatic maximum has no stored value.
     */
    public double getMax() throws CellException {
        if (maxAuto) {
            throw new CellException((short) 2);
        }
        return maximum;
    }

    public double getMin() throws CellException {
        if (minAuto) {
            throw new CellException((short) 2);
        }
        return minimum;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        setValid(false);
    }

    // ----- flags -----

    private boolean has(int flag) {
        return (flags & flag) != 0;
    }

    private void set(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public boolean isFlag() {
        return has(FLAG_USER);
    }

    public void setFlag(boolean on) {
        set(FLAG_USER, on);
    }

    public boolean isLocked() {
        return has(FLAG_LOCKED);
    }

    public void setLocked(boolean on) {
        set(FLAG_LOCKED, on);
    }

    public boolean isVisible() {
        return has(FLAG_VISIBLE);
    }

    public void setVisible(boolean on) {
        set(FLAG_VISIBLE, on);
        set(FLAG_DIRTY, true);
    }

    public boolean isEnabled() {
        return has(FLAG_ENABLED);
    }

    public void setEnabled(boolean on) {
        set(FLAG_ENABLED, on);
        set(FLAG_DIRTY, true);
    }

    public boolean isSet() {
        return has(FLAG_SET);
    }

    public boolean isPrinted() {
        return has(FLAG_PRINTED);
    }

    public void setPrinted(boolean on) {
        set(FLAG_PRINTED, on);
    }

    public boolean isDirty() {
        return has(FLAG_DIRTY);
    }

    public void setMarked(boolean on) {
        set(FLAG_MARKED, on);
        set(FLAG_SET, true);
    }

    public void setShown(boolean on) {
        set(FLAG_SHOWN, on);
        set(FLAG_SET, true);
    }

    public void setSelected(boolean on) {
        set(FLAG_SELECTED, on);
    }

    public boolean isSelected() {
        return has(FLAG_SELECTED);
    }
}
