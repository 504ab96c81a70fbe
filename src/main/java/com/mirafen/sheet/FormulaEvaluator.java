package com.mirafen.sheet;

import com.mirafen.core.FormulaException;
import com.mirafen.CellException;
import com.mirafen.border.FontRuns;
import com.mirafen.core.Owner;
import com.mirafen.core.TextBuffer;

/**
 * 
 * FormulaEvaluator interface provides the basic method for parsing a formula
 * string.
 */
public interface FormulaEvaluator extends Evaluable, Owner {

    /** Evaluates formula text, as evaluate(TextBuffer). */
    public int evaluate(String formula) throws CellException;

    /**
     * Returns flag bits; callers combine results from several evaluators with bitwise OR.
     */
    public int evaluate(TextBuffer buffer) throws FormulaException,
            CellException;

    public int evaluateWithParams(TextBuffer buffer, FontRuns runs)
            throws FormulaException, CellException;

}
