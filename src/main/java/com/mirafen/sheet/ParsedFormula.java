package com.mirafen.sheet;

/** A formula parsed from text, as a range source keeps it. */
public interface ParsedFormula extends FormulaHandle {
}
