package com.mirafen.n.biffwriter;

/**
 * A value of a series or pivot cache as a cell shows it: a number, text, date, boolean, error
 * or blank ({@link Value} and its kinds).
 */
public interface CellValue
{
}
