package com.mirafen.sheet;

/**
 * A compiled reference formula as a FormulaRef keeps it (the parser's result for a reference
 * text); copying it into another book or place goes through a CopyContext.
 */
public interface Reference extends FormulaHandle {

	Reference duplicate(CopyContext context);
}
