package com.mirafen.sheet;

/**
 * A compiled formula as the sheet keeps it (formula.Formula). The sheet only stores it and hands
 * it back to the FormulaManager.
 */
public interface FormulaHandle {
    boolean isArray();
    boolean isVolatile();
}
