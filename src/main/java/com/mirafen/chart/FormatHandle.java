package com.mirafen.chart;

import com.mirafen.border.CellFormat2;
import com.mirafen.border.FontRuns;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.ViewSettings;

/**
 * Edit handle of a chart element's text format: settings are taken as a ViewSettings snapshot
 * (createSettings), edited, and written back with applyTo. A handle is also the element's label
 * (CellLabelled), whose methods map onto the handle's.
 */
public interface FormatHandle extends CellLabelled {

    void update();

    ViewSettings createSettings();

    void applyTo(ViewSettings settings);

    ViewSettings createDefaultSettings();

    ViewSettings createViewSettings();

    PaletteColor currentColor();

    void setText(String text);

    void setLabel(String label);

    String getText();

    CellFormat2 getFormat();

    boolean isDefault();

    boolean isIndexCurrent();

    /**
     * Resyncs state the handle caches from its element; handles that cache nothing have nothing
     * to resync.
     */
    default void refreshState() {
        update();
    }

    /** A handle brings its label up to date by resyncing from its element. */
    @Override
    default void validate() {
        refreshState();
    }

    @Override
    default void setFormulaText(String formulaText) {
        setText(formulaText);
    }

    @Override
    default void updateFormulaText(String newFormulaText) {
        setText(newFormulaText);
    }

    @Override
    default String getFormulaText() {
        return getText();
    }

    @Override
    default ViewSettings getSettings() {
        return createSettings();
    }

    @Override
    default void setSettings(ViewSettings settings) {
        applyTo(settings);
    }

    @Override
    default ViewSettings getBaseSettings() {
        return createDefaultSettings();
    }

    @Override
    default PaletteColor getColor() {
        return currentColor();
    }

    @Override
    default boolean isLabelShown() {
        return getFormat() != null;
    }

    @Override
    default boolean isLabelAuto() {
        return isDefault();
    }

    @Override
    default String getCustomText() {
        return getText();
    }

    /**
     * Rich text runs of the label; a handle without rich text has none.
     */
    @Override
    default FontRuns getFormatting() {
        return new FontRuns();
    }

    @Override
    default ViewSettings getResolvedSettings() {
        return createViewSettings();
    }
}
