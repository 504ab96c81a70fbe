package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

import com.mirafen.core.CellContext;

/** Host jobs J1 to J17 that came out wrong, on the workbook below the view. */
public class HostJobsPassATest {

	/** A renamed sheet keeps the formulas that refer to it: they show and save the new name. */
	@Test
	public void renamedSheetKeepsItsReferences() throws Exception {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.insertSheets(0, 2);
		book.getSheet(1).setNumber(0, 0, 4);
		book.getSheet(0).setFormula(0, 0, "Sheet2!A1+1");
		book.recalc();
		book.getSheet(1).setName("Other");
		book.flush(false, false);
		assertEquals("Other!A1+1", book.getSheet(0).getFormula(0, 0));
		Workbook read = new Workbook(new CellContext(Locale.US, Locale.US));
		BookReader.readWorkbook(read, RecordWriter.writeWorkbook(book, null), null);
		assertEquals("Other!A1+1", read.getSheet(0).getFormula(0, 0));
		assertEquals(5, read.getSheet(0).getNumber(0, 0), 0);
	}

	/** Inserting rows moves the references that name their sheet, in formulas and in defined names. */
	@Test
	public void insertedRowsMoveSheetReferences() throws Exception {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(2, 0, 4);
		sheet.setFormula(0, 1, "Sheet1!A3*2");
		book.setName("Third", "Sheet1!$A$3", null);
		sheet.setFormula(1, 1, "Third+1");
		book.recalc();
		sheet.insertRows(1, 1);
		book.recalc();
		assertEquals("Sheet1!A4*2", sheet.getFormula(0, 1));
		assertEquals(8, sheet.getNumber(0, 1), 0);
		assertEquals(5, sheet.getNumber(2, 1), 0);
	}
}
