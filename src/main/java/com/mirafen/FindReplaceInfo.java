package com.mirafen;

import com.mirafen.border.Rect;
import com.mirafen.border.Region;
import com.mirafen.core.CharTable;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.Command;
import com.mirafen.sheet.MergeInfo;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.Workbook;

/**
 * A FindReplaceInfo instance carries information about a set of search criteria
 * and controls the searching process. The class provides ways to start the
 * search at a specific row/column or at the current selection.
 * The search order allows to search either by rows, by columns with or without
 * matching of the entire cell content. The FindReplaceInfo class also allows
 * you to replace the found text with some other text.
 */
public class FindReplaceInfo extends Region {

    /**
     * All the searches in the sheet are done by rows
     */
    public final static int kByRows = 0;

    /**
     * All the searches in the sheet are done by columns
     */
    public final static int kByColumns = 4;

    /**
     * Search in cells' value and cells' text as well.
     */
    public final static int kInValues = 0;

    /**
     * Search in cells' formula and cells' text as well.
     */
    public final static int kInFormulas = 8;

    /**
     * Respect the case when comparing the search pattern to cells content
     */
    public final static int kMatchCase = 1;

    /**
     * Find only cells which contain only the search pattern
     */
    public final static int kMatchEntireCells = 2;

    /**
     * respect fullwidth semi width when matching strings
     */
    public final static int kMatchWidth = 32;

    /**
     * Replace all occurrences of the found string
     */
    public final static int kReplaceAll = 16;

    Workbook book;

    Cell sheet;

    CellData cell;

    MergeInfo cellData;

    boolean inMergedCell;

    int rectIndex;
    /**
     * Index into sheets, not a workbook sheet number. currentSheet holds the workbook index of
     * sheets[sheetIndex].
     */
    int sheetIndex;
    int currentSheet;
    int row;
    int col;

    /**
     * Bit set of the k* constants. kByRows and kInValues are 0, so they only mean that kByColumns
     * or kInFormulas is absent.
     */
    int flags;
    /**
     * Inclusive last row and column of the current sheet's used area, reloaded by setRectCount.
     * Cells past them are never visited.
     */
    int maxRow;
    int maxCol;

    CellRange sheetBounds = new CellRange();

    /**
     * Where the search began. Reaching this cell again on startSheet, after wrapped is set, ends
     * the search.
     */
    int startSheet;
    int startRow;
    int startCol;

    /**
     * Set by loadCurrentCell whenever it stands on the start cell, even an empty one. This way the
     * start cell is examined once, either first or last.
     */
    boolean wrapped;

    Cell[] sheets;

    long foundCount;
    long replacedCount;

    int matchPos;
    /**
     * One-element array used as an out parameter: matchAt writes the match end here.
     */
    int[] matchEnd = new int[1];
    FormatBuffer matchBuffer = new FormatBuffer();

    TextBuffer findText = new TextBuffer();
    TextBuffer replaceText = new TextBuffer();

    Rect regionBox = new Rect();

    /**
     * Searches for the given text according to the option flags.
     * 
     * @param what
     *            the text to search for.
     * @param flags
     *            the search options.
     * @param lookFromCurrentRect
     *            restart the search from the first search range.
     * @param bShouldFound
     *            if false, the current cell is checked before moving on.
     * @return this object if a match was found, otherwise null.
     */
    public FindReplaceInfo find(String what, int flags, boolean lookFromCurrentRect, boolean bShouldFound) {

        findText.setString(what);
        this.flags = flags;

        if (lookFromCurrentRect) {
            rectIndex = 0;
            Rect rect = getRect(0);
            // When searching by columns, begin with a rect whose left edge is the region's
            // leftmost column.
            if ((flags & kByColumns) != 0) {
                while (rect.left > regionBox.left) {
                    rect = getRect(++rectIndex);
                }
            }
            startRow = row = rect.top;
            startCol = col = rect.left;
            // This must run before startSheet is assigned, so that startSheet takes the workbook
            // index of sheets[0].
            setRectCount(0);
            startSheet = currentSheet;
            wrapped = false;
        }

        // With bShouldFound false the start cell is tested first. Otherwise the search moves off
        // it and reaches it again only at the end of the sweep. Returns null when a full wrap
        // finds nothing.
        return ((!bShouldFound && loadCurrentCell()) || advancePosition()) ? findNext() : null;

    }

    /**
     * Use this constructor to assign an SSView to the object. The search will
     * be performed in the specified view.
     * 
     * @param view
     *            the SSView this object is associated with.
     */
    public FindReplaceInfo(View view) {

        this(view.getSSView().getSelection());

    }

    /**
     * Constructor which is used internally to find information about
     * search coordinates and parameters. The class specifies the next cell to
     * be searched accordingly.
     * 
     * @param command
     *            current command object.
     */
    public FindReplaceInfo(Command command) {

        sheet = command.getActiveCell();
        book = sheet.workbook;
        sheets = new Cell[1];
        sheets[0] = sheet;
        startSheet = sheet.getSheetIndex();

        row = command.getRow();
        col = command.getCol();
        startRow = row;
        startCol = col;

        int rangeCount = command.getRangeCount();
        if (rangeCount == 0 || command.isWholeSheet()) {
            // With no selection, or the whole sheet selected, one rect of 16384 by 1048576 covers
            // the full grid.
            add(0, 0, 1024 * 16, 1024 * 1024);
        } else {
            for (int i = 0; i < rangeCount; i++) {
                RangeBase range = command.getRange(i);
                // Range bounds are inclusive and rect bounds exclusive, hence the + 1 on bottom
                // and right.
                add(range.getTop(), range.getLeft(), range.getBottom() + 1, range
                        .getRight() + 1);
            }
        }

        // Loads sheets[0], the active sheet, together with its used bounds before the rect search.
        setRectCount(0);
        Rect rect = getRect(rectIndex);
        // rectIndex ends on the first range holding the active cell, so advancing continues inside
        // that range.
        while (rect.containsPoint(col, row) == false) {
            rect = getRect(++rectIndex);
        }

        // The bounding box is kept for find, which uses its left edge when searching by columns.
        getRgnBox(regionBox);
    }

    /**
     * Use this constructor to assign the search to an area of spreadsheets,
     * from one starting row, column and sheet to the last row, column and
     * sheet.
     * 
     * @param workbook
     *            the workbook this object is associated with.
     * @param sheet1
     *            the first sheet where search begins.
     * @param beginRow
     *            begining row of the search.
     * @param beginCol
     *            beginning column of the search.
     * @param sheet2
     *            the last sheet whre search ends.
     * @param endRow
     *            the last row at which the search ends.
     * @param endCol
     *            the last coumn where search ends.
     */
    public FindReplaceInfo(Workbook workbook, int sheet1, int beginRow,
            int beginCol, int sheet2, int endRow, int endCol) {

        book = workbook;
        // One entry per sheet from sheet1 to sheet2 inclusive. sheet2 equal to sheet1 gives one
        // sheet; any smaller sheet2 leaves no sheet and the constructor throws.
        sheets = new Cell[sheet2 - sheet1 + 1];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = workbook.getSheet(sheet1 + i);
        }

        startSheet = sheet1;

        row = beginRow;
        startRow = beginRow;
        col = beginCol;
        startCol = beginCol;

        // find only in one range

        add(beginCol, beginRow, endCol + 1, endRow + 1);

        getRgnBox(regionBox);
        setRectCount(0);

    }

    /**
     * Returns current column ref to where the search last found a match.
     * 
     * @return column reference.
     */
    public int getCol() {

        return col;

    }

    /**
     * Returns the cound of matching cells found in the search area
     * 
     * @return the number of cells.
     */
    public long getFoundCount() {

        return foundCount;

    }

    /**
     * Returns the number of matching items found and replaced in the search
     * area
     * 
     * @return the number of cells.
     */
    public long getReplacedCount() {

        return replacedCount;

    }

    /**
     * Returns current row ref to where the search last found a match.
     * 
     * @return row reference.
     */
    public int getRow() {

        return row;

    }

    /**
     * Returns the current sheet in which a match was last found.
     * 
     * @return sheet number.
     */
    public int getSheet() {

        return currentSheet;

    }

    /**
     * Sets all the searching criterias in given seach expr. The search and
     * replaces the given searched text with replacement text, according to the
     * option flags.
     * 
     * @param what
     *            the text to search for.
     * @param replaceTo
     *            the replacement text.
     * @param options
     *            the search options.
     * @return true on success.
     */
    public boolean replace000(String what, String replaceTo, int options) throws CellException {
        

        findText.setString(what);
        replaceText.setString(replaceTo);
        // Replace-all always sweeps by rows, whatever order was requested.
        if ((options & kReplaceAll) != 0) {
            options &= ~kByColumns;
        }

        // The compound assignment also updates options, so the find call below searches formulas
        // too.
        flags = options |= kInFormulas;

        // Tests whether the cell the search stands on now matches, before any movement.
        boolean found = loadCurrentCell() && removeRect(0);

        // make sure we get everything

        if ((options & kReplaceAll) != 0) {

            // Restarts from the first range and, because bShouldFound is false, tests that start
            // cell too.
            if (find(what, options, true, false) == null) {
                return false;
            }

            // Offsets the sweep's count of a current cell that already matched, so that cell is
            // not counted twice.
            if (found) {
                --foundCount;
            }
            // Each matching cell is rewritten, then the search advances to the next match. The
            // loop stops after a full wrap.
            do {
                replace();
            } while (advancePosition() && findNext() != null);
            return true;

        }

        // Without replace-all, only a match at the current position is replaced, and the position
        // does not move.
        if (!found) {
            return false;
        }

        replace();

        return true;

    }

    /**
     * sets all the searching criterias in given seach expr. The search and
     * replaces the given searched text with replacement text, according to the
     * option flags.
     * 
     * @param what
     *            the text to search for.
     * @param replaceTo
     *            the replacement text.
     * @param options
     *            the search options.
     * 
     * @return true on success.
     */
    public boolean replace(String what, String replaceTo, int options) throws CellException {
        

        findText.setString(what);
        replaceText.setString(replaceTo);
        if ((options & kReplaceAll) != 0) {
            options &= ~kByColumns;
        }

        // Unlike replace000, kInFormulas is not forced here; the caller's options decide.
        flags = options;

        boolean found = loadCurrentCell() && removeRect(0);

        // make sure we get everything

        if ((options & kReplaceAll) != 0) {

            if (find(what, options, true, false) == null) {
                return false;
            }

            if (found) {
                --foundCount;
            }
            do {
                replace();
            } while (advancePosition() && findNext() != null);
            return true;

        }

        if (!found) {
            return false;
        }

        replace();

        return true;

    }

    boolean loadCurrentCell() {
        
        // The wrap marker is set before the emptiness check, so an empty start cell still counts
        // as visited.
        if (row == startRow && col == startCol) {

            if (currentSheet == startSheet) {
                wrapped = true;
            }

        }

        cell = sheet.getCellData(row, col);
        cellData = null;
        inMergedCell = false;
        boolean inFormulas = (flags & kInFormulas) == kInFormulas;

        // Missing cells are skipped. Empty cells are skipped as well, unless formulas are searched
        // and the cell has merge info; then an empty merged area can still match an empty pattern.
        if (cell == null || (cell.isEmpty() == true && (inFormulas == false || cell.getMergeInfo() == null))) {
            return false;
        }

        cellData = cell.getMergeInfo();

        if (inFormulas == true) {

            if (cellData != null) {
                // inMergedCell is only set when formulas are searched. replace() relies on it to
                // write the whole merged area.
                inMergedCell = cellData.isMerged();
            }

            // The cast selects the readCell overload taking a TextBuffer; the last branch uses the
            // FormatBuffer overload.
            sheet.readCell(row, col, false, (TextBuffer) matchBuffer);

        } else if (cellData != null) {

            sheet.readCell(row, col, false, (TextBuffer) matchBuffer);

        } else {

            sheet.readCell(row, col, false, matchBuffer);

        }

        return true;
    }

    /**
     * Replaces the matching part of the text at position
     * <code>Row, Col</code> in the sheet.
     */
    public void replace() throws CellException {
        

        // Replaces every occurrence in the cell. Each new search starts after the inserted text,
        // so that text is never matched again. Example: "abab" with "ab" replaced by "x" gives
        // "xab", then "xx".
        for (;;) {

            matchBuffer.copyRangeTo(matchPos, matchEnd[0], replaceText);

            // An empty pattern replaces once and stops, so an empty replacement in an empty cell
            // cannot loop.
            if (findText.getSize() == 0
                    || removeRect(matchPos + replaceText.getSize()) == false) {
                break;
            }

        }

        if (inMergedCell) {

            int beginRow = cellData.getRow();
            int beginCol = cellData.getCol();

            // Only the merged area's top-left cell writes; other cells inside the area change
            // nothing.
            if (row == beginRow && col == beginCol) {

                sheet.replaceRange(null, beginRow, beginCol, cellData
                        .getEndRow(), cellData.getEndCol(), matchBuffer);

            }

        } else {

            // replace the cell

            sheet.replaceCell(null, book.getActiveSheetIndex(), row, col,
                    matchBuffer);

        }

        // Counts cells, not occurrences: one cell with two replacements adds one.
        ++replacedCount;

    }

    /**
     * Makes sheets[index] the current sheet and reloads its used bounds. Negative bounds, as on an
     * empty sheet, clamp to 0.
     */
    void setRectCount(int index) {
        
        Cell[] sheets = this.sheets;
        this.sheetIndex = index;
        currentSheet = (sheet = sheets[index]).getSheetIndex();

        // note that maxRow and maxCol are inclusive bounds

        sheet.loadBounds(sheetBounds);

        if (0 > (maxRow = sheetBounds.getRight())) {
            maxRow = 0;
        }

        if (0 > (maxCol = sheetBounds.getBottom())) {
            maxCol = 0;
        }

        // fix row/col values for current sheet if necessary

        if (currentSheet == startSheet && (startRow > maxRow || startCol > maxCol)) {

            // advancePosition skips cells past maxRow and maxCol, so a start cell outside the used
            // area would never be reached and the sweep would not end. The start is pulled into
            // the used area and into its own rect.
            int idx = 0;

            for (;;) {

                if (idx == getNrRects()) {
                    Rect rect = getRect(idx);
                    startRow = rect.top;
                    startCol = rect.left;
                    break;
                }

                Rect rect = getRect(idx);

                if (rect.containsPoint(startCol, startRow)) {

                    if (startRow > maxRow) {
                        startRow = maxRow;
                    }

                    if (startCol > maxCol) {
                        startCol = maxCol;
                    }

                    if (startRow < rect.top) {
                        startRow = rect.top;
                    }

                    if (startCol < rect.left) {
                        startCol = rect.left;
                    }

                    break;
                }

                ++idx;

            }

        }

    }

    boolean advancePosition() {
        
        int flags = this.flags;

        int maxRectCount = getNrRects();

        if ((flags & kByColumns) == 0) // search by rows
        {

            do {

                Rect rect = getRect(rectIndex);

                // When col passes rect.right (exclusive) or maxCol (inclusive), move to the first
                // column of the next row.
                if ((++col >= rect.right) || (col > maxCol)) {
                    col = rect.left;
                    if ((++row >= rect.bottom) || (row > maxRow)) {
                        // After the last rect, move to the next sheet, wrapping to the first, and
                        // reload its bounds. The same rects are searched on every sheet.
                        if (++rectIndex == maxRectCount) {
                            rectIndex = 0;
                            if (++sheetIndex == sheets.length) {
                                sheetIndex = 0;
                            }
                            setRectCount(sheetIndex);
                        }
                        Rect otherRect = getRect(rectIndex);
                        row = otherRect.top;
                        col = otherRect.left;
                    }
                }

                // Back at the start cell on the start sheet with the wrap marker set: the sweep is
                // complete.
                if (row == startRow && col == startCol) {
                    if (currentSheet == startSheet) {
                        if (wrapped == true) {
                            return false;
                        }
                    }

                }

            } while (loadCurrentCell() == false);

        } else {

            do {

                Rect rect = getRect(rectIndex);

                // The same walk with rows and columns swapped, going down each column first.
                if ((++row >= rect.bottom) || (row > maxRow)) {

                    row = rect.top;

                    if ((++col >= rect.right) || (col > maxCol)) {
                        if (++rectIndex == maxRectCount) {
                            rectIndex = 0;
                            if (++sheetIndex == sheets.length) {
                                sheetIndex = 0;
                            }
                            setRectCount(sheetIndex);
                        }
                        Rect otherRect = getRect(rectIndex);
                        row = otherRect.top;
                        col = otherRect.left;
                    }

                }

                if (row == startRow && col == startCol) {

                    if (currentSheet == startSheet) {

                        if (wrapped == true) {
                            return false;
                        }

                    }

                }

            } while (loadCurrentCell() == false);

        }

        return true;

    }

    boolean removeRect(int pos) {
        

        // An empty pattern matches only an empty buffer, as a zero-length match at 0.
        if (findText.getSize() == 0) {

            if (matchBuffer.getSize() == 0) {
                matchEnd[0] = 0;
                matchPos = 0;
                return true;
            }

        } else {

            // Each boolean is true when kMatchCase or kMatchWidth, respectively, is clear.
            matchPos = matchBuffer.matchAt(CharTable.getInstance(book.getContext()), pos, findText, 0,
                    ((flags & kMatchCase) == 0), ((flags & kMatchWidth) == 0),
                    matchEnd);

            // With kMatchEntireCells the match must span the whole buffer. For example, "ab" in
            // "abc" ends at 2, not 3, and fails.
            if (matchPos >= 0
                    && ((flags & kMatchEntireCells) == 0 || (matchPos == 0 && matchEnd[0] == matchBuffer
                            .getSize()))) {
                return true;
            }

        }

        return false;
    }

    FindReplaceInfo findNext() {

        for (;;) {

            // The current cell is tested before moving, and foundCount rises once per matching
            // cell.
            if (removeRect(0) == true) {
                ++foundCount;
                return this;
            }

            if (advancePosition() == false) {
                break;
            }

        }

        return null;
    }

};
