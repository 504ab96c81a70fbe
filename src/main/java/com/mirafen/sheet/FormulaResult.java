package com.mirafen.sheet;

/** A formula compiled for a range of a sheet, with the range it covers. */
public class FormulaResult {
    private final FormulaHandle formula;
    private final CellRange range;
    private final Cell sheet;

    public FormulaResult(FormulaHandle formula, Cell sheet, CellRange range) {
        this.formula = formula;
        this.sheet = sheet;
        this.range = range;
    }

    public FormulaHandle getFormula() {
        return formula;
    }

    public CellRange getRange() {
        return range;
    }

    public Cell getSheet() {
        return sheet;
    }
}
