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
}
