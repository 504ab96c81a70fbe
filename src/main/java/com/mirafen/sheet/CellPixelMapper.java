package com.mirafen.sheet;

import com.mirafen.tool.Tool;

/**
 * Maps the cell of a tool to pixel positions; results are cached per cell.
 */
public class CellPixelMapper {

    Tool tool;
    protected ToolHost sheet;

    private double pixelX;
    private double pixelY;

    /**
     * -1 means nothing is cached yet, so the first call always computes.
     */
    private int lastRow = -1;
    private int lastColumn = -1;

    protected CellPixelMapper(Tool owner, ToolHost sheet) {

        this.tool = owner;
        this.sheet = sheet;
    }//end of CellPixelMapper()

    private void updateCache() {

        int row = tool.getRow();
        int column = tool.getColumn();

        // Values are recomputed only when the tool's cell changes. A pane change while the cell
        // stays the same keeps the old values.
        if (row != lastRow || column != lastColumn) {

            // The cell is recorded before the pane check, so a cell in no pane stays cached at -1.
            lastRow = row;

            lastColumn = column;

            SheetHost q = getSheetData();
            int cellIndex = this.getCellIndex();

            if (cellIndex < 0) {
                pixelX = pixelY = -1;
                return;
            }//end of cellIndex < 0

            Pane mq = q.getPane(cellIndex, 127);

            //** cells inside the frozen area have no pixel position (-1)
            if (row >= mq.frozenArea.firstRow && row <= mq.rowAxis.frozenEnd) {
                pixelY = -1;
            } else {
                mq.rowAxis.seek((long) row, (short) 63);
                // The fraction is in 1/64 pixel, so pixel 100 with fraction 16 gives 100.25.
                pixelY = mq.rowAxis.getPixel() + mq.rowAxis.getFraction() / 64.0;
            }//end of else()
            if (column >= mq.frozenArea.firstColumn && column <= mq.columnAxis.frozenEnd) {
                pixelX = -1;
            } else {
                mq.columnAxis.seek((long) column, (short) 63);
                pixelX = mq.columnAxis.getPixel() + mq.columnAxis.getFraction() / 64.0;
            }//end of else()
        }//end of if()
    }//end of updateCache()


    public SheetHost getSheetData() {
        return (SheetHost) sheet.getModel();
    }

    public int getCellIndex() {
        return getSheetData().findPane(tool.getRow(), tool.getColumn());
    }

    public int getPixelX() {
        updateCache();
        // The cast drops the fraction, and -1 for no position stays -1.
        return (int) pixelX;
    }//end of getPixelX()


    public int getPixelY() {
        updateCache();
        return (int) pixelY;
    }//end of getPixelY()


    /**
     * The exact variants keep the fractional pixel.
     */
    public double getPixelXExact() {
        updateCache();
        return pixelX;
    }//end of getPixelXExact()


    public double getPixelYExact() {
        updateCache();
        return pixelY;
    }//end of getPixelYExact()

}//end of CellPixelMapper
