package com.mirafen.format;

import com.mirafen.CellException;
import com.mirafen.border.FormatSource;
import com.mirafen.border.Palette;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.CellContext;
import com.mirafen.core.FormulaCell;

/**
 * The owner of a chart's format parts (fill, line, text, axis and marker formats). The parts
 * resolve colors through it and report their fill and marker settings to it.
 */
public interface FormatOwner extends FormatSource {
    FormatContext getFormatContext();

    Palette getPalette();

    /**
     * The parts resolve their colors with the owner's palette (CellBase.resolveColor).
     */
    @Override
    default Palette getSheet() {
        return getPalette();
    }

    CellContext getCellContext();

    /**
     * The parts' root is the cell context of the owner.
     */
    @Override
    default CellContext getRoot() {
        return getCellContext();
    }

    FormulaCell getFormulaCell();

    /**
     * The fill pattern code of the owner's area.
     */
    short getFillCode();

    boolean isFillVisible();

    void setFillVisible(boolean visible);

    void setMarkerAutomatic(boolean automatic);

    void setMarkerColor(PaletteColor color);

    void setMarkerPattern(short pattern) throws CellException;

    void applyInherited(boolean inherited);

    void applyAutomatic(boolean automatic);

    /**
     * Puts every part back to its defaults.
     */
    void reset();

    /**
     * Brings values that depend on the sheet up to date.
     */
    void update();
}
