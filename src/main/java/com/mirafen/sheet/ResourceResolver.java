package com.mirafen.sheet;

/**
 * Resolves what the drawing and chart parts of a package refer to outside themselves.
 */
public interface ResourceResolver {

    /**
     * Returns a chart formula with its workbook references ("[n]") resolved.
     */
    String resolveFormula(String formula);
}
