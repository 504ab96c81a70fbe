package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Flagged;

/**
 * The marker part of a chart model: fill colour (minimum), border colour (crossing), the two
 * colours of the next series (step, minor step), size (units, 2 to 72) and symbol (number format),
 * in normal (automatic), selected (custom) or disabled (no marker) mode. loadFrom/saveTo move it
 * to and from a series' CellBorder.
 */
public class AxisFormat extends ChartFormatPart {

    /** Flags marking which properties are set. */
    public static final class Key extends Flagged.Flag {
        private static int counter = 0;

        @Override
        public int getBitIndex() {
            return counter++;
        }
    }

    public static final Key MINIMUM_FLAG = new Key();
    public static final Key CROSSING_FLAG = new Key();
    public static final Key STEP_FLAG = new Key();
    public static final Key MINOR_STEP_FLAG = new Key();
    public static final Key UNITS_FLAG = new Key();
    public static final Key FORMAT_FLAG = new Key();
    public static final Key MODE_FLAG = new Key();

    private static final int NORMAL = 0;
    private static final int SELECTED = 1;
    private static final int DISABLED = 2;

    /**
     * The values that setCrossing, setMinorStep and setUnits may change, so that a caller can put
     * them back.
     */
    public static final class Snapshot {
        private final int mode;
        private final PaletteColor crossing;
        private final PaletteColor minorStep;
        private final int units;

        Snapshot(int mode, PaletteColor crossing, PaletteColor minorStep, int units) {
            this.mode = mode;
            this.crossing = crossing;
            this.minorStep = minorStep;
            this.units = units;
        }
    }

    private int mode;
    private PaletteColor minimum = new PaletteColor(0);
    private PaletteColor crossing = new PaletteColor(0);
    private PaletteColor step = new PaletteColor(0);
    private PaletteColor minorStep = new PaletteColor(0);
    private int units = BorderDefaults.DEFAULT_SIZE;
    private short numberFormat;
    private PaletteColor pendingColor;
    private int pendingSymbol = -1;

    public AxisFormat(ChartModel host) {
        super(host, Key.class);
    }

    /** Back to the defaults with no property set. */
    public void setDefaults() {
        reset();
        setAllFlags(false);
        mode = NORMAL;
        minimum = new PaletteColor(0);
        crossing = new PaletteColor(0);
        step = new PaletteColor(0);
        minorStep = new PaletteColor(0);
        units = BorderDefaults.DEFAULT_SIZE;
        numberFormat = 0;
        pendingColor = null;
        pendingSymbol = -1;
    }

    // ----- mode -----

    public boolean isHidden() {
        return mode == DISABLED;
    }

    public boolean isDisabled() {
        return mode == DISABLED;
    }

    /** Back to automatic; the pending defaults of the series take effect. */
    public void resetMode() {
        setMode(NORMAL);
        if (pendingColor != null) {
            minimum = pendingColor;
            crossing = pendingColor;
        }
        if (pendingSymbol >= 0) {
            numberFormat = (short) pendingSymbol;
        }
    }

    public void setSelectedMode() {
        setMode(SELECTED);
    }

    private void setMode(int mode) {
        this.mode = mode;
        applyFlag(MODE_FLAG, true);
    }

    /**
     * The defaults of the series (colour and symbol) that apply while the marker is automatic.
     */
    public void setPending(PaletteColor color, int symbol) {
        this.pendingColor = color;
        this.pendingSymbol = symbol;
        if (mode == NORMAL) {
            minimum = color;
            crossing = color;
            numberFormat = (short) symbol;
        }
    }

    public Snapshot getSnapshot() {
        return new Snapshot(mode, crossing, minorStep, units);
    }

    /**
     * Puts back the mode saved in the snapshot, keeping the new values.
     */
    public void restore(Snapshot snapshot) {
        this.mode = snapshot.mode;
    }

    // ----- values -----

    public PaletteColor getMinimum() {
        return minimum;
    }

    public void setMinimum(PaletteColor color) {
        this.minimum = color;
        setSelectedMode();
        applyFlag(MINIMUM_FLAG, true);
    }

    public PaletteColor getCrossing() {
        return crossing;
    }

    public void setCrossing(PaletteColor color) {
        this.crossing = color;
        setSelectedMode();
        applyFlag(CROSSING_FLAG, true);
    }

    public void setStep(PaletteColor color) {
        this.step = color;
        setSelectedMode();
        applyFlag(STEP_FLAG, true);
    }

    public PaletteColor getStep() {
        return step;
    }

    public void setMinorStep(PaletteColor color) {
        this.minorStep = color;
        setSelectedMode();
        applyFlag(MINOR_STEP_FLAG, true);
    }

    public PaletteColor getMinorStep() {
        return minorStep;
    }

    public int getUnits() {
        return units;
    }

    public void setUnits(int size) throws CellException {
        if (!BorderDefaults.isValidMinutes(size)) {
            throw new CellException((short) 2);
        }
        this.units = size;
        setSelectedMode();
        applyFlag(UNITS_FLAG, true);
    }

    public short getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(short symbol) throws CellException {
        if (symbol < 0 || symbol > 9) {
            throw new CellException((short) 2);
        }
        this.numberFormat = symbol;
        setSelectedMode();
        applyFlag(FORMAT_FLAG, true);
    }

    // ----- series marker -----

    /**
     * Loads the marker of a series; a custom (default-following) marker is automatic.
     */
    void loadFrom(CellBorder border) {
        applyFlag(MINIMUM_FLAG, true);
        applyFlag(CROSSING_FLAG, true);
        applyFlag(UNITS_FLAG, true);
        applyFlag(FORMAT_FLAG, true);
        applyFlag(MODE_FLAG, true);
        if (border.custom) {
            mode = NORMAL;
        } else if (border.isDefault()) {
            mode = DISABLED;
        } else {
            mode = SELECTED;
        }
        minimum = new PaletteColor(border.colorH);
        crossing = new PaletteColor(border.colorV);
        units = border.width;
        numberFormat = border.style;
    }

    /**
     * Writes the set properties back to a series marker.
     */
    void saveTo(CellBorder border) {
        if (!isModified()) {
            return;
        }
        if (isSetMask(MODE_FLAG)) {
            border.custom = mode == NORMAL;
            if (mode == DISABLED) {
                border.style = 0;
            }
        }
        if (mode == SELECTED) {
            if (isSetMask(MINIMUM_FLAG)) {
                border.colorH = minimum;
            }
            if (isSetMask(CROSSING_FLAG)) {
                border.colorV = crossing;
            }
            if (isSetMask(UNITS_FLAG)) {
                border.width = units;
            }
            if (isSetMask(FORMAT_FLAG)) {
                border.style = numberFormat;
            }
        }
    }
}
