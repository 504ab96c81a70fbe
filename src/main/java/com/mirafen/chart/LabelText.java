package com.mirafen.chart;

import com.mirafen.border.CellFormat2;
import com.mirafen.border.FontRuns;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.border.ViewSettings;
import com.mirafen.core.EvalContext;

/**
 * The text of a chart element (title, label, legend): literal text or a formula reference, rich
 * text runs, and the element's font settings, kept on the element's DrawingObject. Without text
 * of its own the element shows its automatic text.
 */
public class LabelText implements FormatHandle, CellTextSource {

    final DrawingObject owner;
    private String customText;
    private String formulaText;
    private final FontRuns formatting = new FontRuns();
    private boolean visible = true;

    public LabelText(DrawingObject owner) {
        this.owner = owner;
    }

    public DrawingObject getOwner() {
        return owner;
    }

    // ----- text -----

    public String getCustomText() {
        return customText;
    }

    /** The rich text runs of the custom text. */
    public FontRuns getFormatting() {
        return formatting;
    }

    /** Takes over another element's text: the text, its formula, its runs and whether it is shown. */
    void copyFrom(LabelText source, EvalContext context) {
        setText(source.getCustomText());
        setFormulaText(source.getFormulaText());
        formatting.copy(source.getFormatting(), context);
        setVisible(source.isVisible());
    }

    @Override
    public void setText(String text) {
        this.customText = text;
    }

    /**
     * Sets the text, as a formula reference with formula true.
     */
    public void setText(String text, boolean formula) {
        if (formula) {
            setFormulaText(text);
        } else {
            setText(text);
        }
    }

    @Override
    public String getText() {
        return customText;
    }

    @Override
    public void setLabel(String label) {
        this.formulaText = label;
    }

    @Override
    public void setFormulaText(String text) {
        this.formulaText = text;
    }

    @Override
    public void updateFormulaText(String text) {
        if (formulaText != null) {
            this.formulaText = text;
        }
    }

    @Override
    public String getFormulaText() {
        return formulaText;
    }

    /** Back to the automatic text. */
    @Override
    public void reset() {
        customText = null;
        formulaText = null;
        formatting.clear();
    }

    @Override
    public StringBuffer toStringBuffer() {
        return new StringBuffer(customText != null ? customText : "");
    }

    @Override
    public boolean isBlank() {
        return customText == null || customText.trim().length() == 0;
    }

    @Override
    public CellFormat2 getStyle() {
        return owner.layoutProps;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isLabelShown() {
        return visible;
    }

    // ----- format -----

    @Override
    public void update() {
        formatting.clear();
    }

    @Override
    public ViewSettings createSettings() {
        return owner.copyCell(owner.getCell()).wrap((CellAnchor) null);
    }

    @Override
    public void applyTo(ViewSettings settings) {
        TextStyle cell = TextStyle.unwrap(settings);
        owner.setCell(owner.prepareCell(cell));
    }

    @Override
    public ViewSettings createDefaultSettings() {
        return owner.getCell().wrap((CellAnchor) null);
    }

    @Override
    public ViewSettings createViewSettings() {
        return owner.getCell().wrap((CellAnchor) null);
    }

    @Override
    public PaletteColor currentColor() {
        return new PaletteColor(owner.getCellIndex());
    }

    @Override
    public CellFormat2 getFormat() {
        return owner.layoutProps;
    }

    /** Default: automatic text and the inherited font. */
    @Override
    public boolean isDefault() {
        return customText == null && formulaText == null && !owner.hasCell();
    }

    @Override
    public boolean isIndexCurrent() {
        return owner.isCellIndexCurrent();
    }
}
