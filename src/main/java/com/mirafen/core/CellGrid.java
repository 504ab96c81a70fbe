package com.mirafen.core;

/**
 *  Class <code>CellGrid</code> represents a block of cells.
 */
public class CellGrid {

    /**
     * 	The 2-D array that holds the rows of cells.
     * 
     */
    public CellValue[][] cells;
    /**
     * Logical size. The array may hold more rows than this, and its rows may be wider than cols
     * after a shrink.
     */
    int rows;
    int cols;

    public void reset() {
        cells = null;
        cols = rows = 0;
    }

    /**
     *	Copy the contents of another block into this one.
     */
    /** Same as copyFrom. */
    public void assign(CellGrid other) {
        copyFrom(other);
    }

    public void copyFrom(CellGrid other) {
        // Resizing first makes every target cell exist. Values are copied with assign, so the two
        // grids share no CellValue objects.
        int height = other.rows;
        int width = other.cols;
        resize(height, width);
        for (int i = 0; i < height; i++) {
            CellValue[] source = other.getRow(i);
            CellValue[] target = getRow(i);
            for (int j = 0; j < width; j++) {
                target[j].assign(source[j]);
            }
        }
    }

    /**
     * Return true if both cell grids are the same.
     */
    public boolean sameAs(CellGrid other) {
        // Only the logical area is compared, using exact equality with no coercion.
        if (other.rows != rows || other.cols != cols) {
            return false;
        }

        for (int i = rows; --i >= 0;) {
            for (int j = cols; --j >= 0;) {
                if (!getCell(i, j).equalsValue(other.getCell(i, j))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set the size of the cell grid; the storage array grows when needed and never shrinks.
     */
    public void setSize(int height, int width) {
        if (height > 0) {
            resize(height, width);
        }
        rows = height;
        cols = width;
    }

    /**
     * Return the physical row width at the specified row.
     */
    public int getRowWidth(int rowIndex) {
        // The result can exceed getWidth after the grid has been narrowed.
        return (rowIndex < rows) ? cells[rowIndex].length : 0;
    }

    /**
     * Return the width of this array
     */
    public int getWidth() {
        return cols;
    }

    /**
     * Return the row at the given index.
     */
    public CellValue[] getRow(int index) {
        return cells[index];
    }

    /**
     * Return the height of this array
     */
    public int getHeight() {
        return rows;
    }

    /**
     * Return the value at the cell position.
     */
    public CellValue getCell(int row, int col) {
        return cells[row][col];
    }

    public boolean isMultiCell() {
        // A single row or a single column is not multi-cell.
        return (getHeight() > 1 && getWidth() > 1);
    }

    /**
     * Resize this cell grid to the given dimensions.
     */
    public void resize(int destRows, int destCols) {
        // Storage only grows. A smaller size changes only rows and cols and leaves the extra cells
        // allocated.
        int currentRows = (cells == null) ? 0 : cells.length;
        int iRow = destRows;

        if (currentRows < destRows) {
            //the cellgrid will increase in rows
            CellValue[][] newset = new CellValue[destRows][];

            // New rows are filled in from the bottom, and the loop ends just below currentRows.
            while (iRow-- > currentRows) { // Create all new inner arrays.
                CellValue[] row = new CellValue[destCols]; // Create a new row.
                newset[iRow] = row;
                for (int iCol = 0; iCol < destCols; iCol++) {
                	//create new cells
                    row[iCol] = new CellValue();
                }
            }

            //copy rest of old grid
            if (cells != null) { // If cells have been allocated...
                System.arraycopy(cells, 0, newset, 0, currentRows); // Copy all original inner arrays.
                // Check the existing inner arrays which were too small.
                iRow += 1;
            
                // Old rows are scanned upward from the last one, stopping at the first that is
                // wide enough. This relies on row width never increasing with row index, which
                // this method maintains.
                while (iRow-- > 0) {
                    CellValue[] row = cells[iRow]; // Get a single row.
	                int rowLength = row.length; // Values in this row.
	                if (rowLength >= destCols) {
	                    break; // If the row was not too small...
	                } // Recreate the too-small row.
                    CellValue[] newrow = new CellValue[destCols];
                    newset[iRow] = newrow; // Store the new row.
                    System.arraycopy(row, 0, newrow, 0, rowLength);

                    for (int j = rowLength; j < destCols; j++) {
                        newrow[j] = new CellValue();
                    }
                }
            }
        
            cells = newset;
        } else if (destRows > 0) {
            // Scan back to the last row that is already wide enough.
            do {
	            // Finds the last row among the first destRows that is already wide enough. By the
	            // same width ordering every row above it is wide enough too, so only the rows
	            // after it are widened.
	            if (cells[--iRow].length >= destCols) {
	                break; // This row is already wide enough.
	            }
	        } while (iRow > 0);
	        
            for (; iRow < destRows; iRow++) { // restore rows to the correct width
                CellValue[] row = cells[iRow]; // Get a single row.
                int rowLength = row.length; // Values in this row.
                if (rowLength >= destCols) {
                    continue; // If the row was not too small...
                } // Recreate the too-small row.
                CellValue[] newRow = new CellValue[destCols];
                System.arraycopy(row, 0, newRow, 0, rowLength);
                for (int j = rowLength; j < destCols; j++) {
                	//create new cells
                    newRow[j] = new CellValue();
                }
                cells[iRow] = newRow; // Store the new row.
            }
        }
        rows = destRows;
        cols = destCols;
    }
	public String toString(){
	    return super.toString();
	}

    // Short forms used by the formula engine.
    public int rowCount() { return rows; }
    public int getRowCount() { return rows; }
    public int colCount() { return cols; }
    public int columnCount() { return cols; }
    public int getColCount() { return cols; }
    public int getColumnCount() { return cols; }
    public CellValue[] row(int index) { return cells[index]; }
    public CellValue get(int row, int col) { return cells[row][col]; }
    public void setFrom(CellGrid other) { copyFrom(other); }
}
