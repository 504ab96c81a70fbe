package com.mirafen.sheet;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.NodeArray;
import com.mirafen.core.TextBuffer;

/**
 * The result of evaluating a formula as the sheet side sees it: a value, or a reference (cell,
 * area, list of areas) or an array. Implemented by formula.Cell.
 */
public interface CellFormat2 {
    boolean isCellRef();
    boolean isAreaRef();
    boolean isUnion();
    boolean isArray();
    boolean isEmpty();
    boolean isCleared();
    boolean isFlagSet(int mask);
    boolean isMultiple(boolean multiLevel);
    Cell getCell();
    int getLeft();
    int getTop();
    int getWidth();
    int getHeight();
    void getBounds(CellRange range);
    FormulaRenderer getRangeList();
    CellGrid getGrid();
    CellGrid getArray();
    void clear();
    boolean collectRanges(FormulaRenderer list);
    boolean resolve(FormulaRenderer list);
    int valueCount(boolean multiLevel, boolean byColumns);
    CellValue valueAt(int point, boolean multiLevel, boolean byColumns);
    void fillSeries(NodeArray target, int points, boolean increases, boolean multiLevel);
    void setText(TextBuffer text);
    void setText(String text);
    void copyFrom(CellFormat2 other);
    void writeText(TextBuffer out);
}
