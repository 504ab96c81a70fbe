package com.mirafen.sheet;

/**
 * What a range needs of the view that shows a sheet: the book it shows and the sheet that is
 * active in it.
 */
public interface SheetHostBase {

	Workbook getWorkbook();

	Cell getCell();
}
