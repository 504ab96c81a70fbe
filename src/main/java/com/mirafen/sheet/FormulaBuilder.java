package com.mirafen.sheet;

/** Builds the formulas that refer to ranges of a book (for example the source of a pivot table). */
public class FormulaBuilder {
    private final Workbook book;

    public FormulaBuilder(Workbook book) {
        this.book = book;
    }

    /**
     * A formula for the range of sheet, compiled for book; an empty range stands for the sheet's
     * used range.
     */
    public FormulaResult resolveRange(Cell sheet, Workbook target, CellRange range) {
        CellRange area = new CellRange(range);
        if (area.getBottom() < area.getTop() || area.getRight() < area.getLeft() || area.isInvalid()) {
            sheet.getUsedRange(area);
        }
        Workbook owner = target != null ? target : book;
        FormulaHandle formula = owner.getFormulaManager().compile(sheet, owner, area);
        return new FormulaResult(formula, sheet, area);
    }
    /**
     * The source of a pivot cache built on the compiled range: its reference is the text of the
     * formula as the book writes it.
     */
    public DataSource createSource(final Cell sheet, final FormulaResult formula, boolean external, boolean absolute) {
        return new DataSource() {
            @Override
            public String getReference() {
                com.mirafen.core.TextBuffer text = book.getFormulaManager().evaluateRef(formula.getFormula(), book,
                        sheet, 0, 0, book.getSettings());
                return text == null ? null : text.toString();
            }
        };
    }
}
