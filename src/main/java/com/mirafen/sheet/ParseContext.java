package com.mirafen.sheet;

/**
 * Hooks for a caller that parses formula text: it is told about every reference the parser reads,
 * and can refuse names the book does not define.
 */
public interface ParseContext {
    /** A reference to rows row1..row2 and columns col1..col2 of sheet (null: the formula's sheet). */
    void onReference(Cell sheet, int row1, int col1, int row2, int col2);

    /** Whether an undefined name may be used (it is then created as an empty name). */
    boolean allowsUndefinedNames();
}
