package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The functions of formulas in an Excel 97 file: by their number in the function table, or as add-in functions by their external name. */
public class XlsFunctionRecordsTest {

	@Test
	public void classicAddInAndNewerFunctionsComeBackFromAnXlsFile() throws Exception {
		// fixed and varying argument counts, an Analysis add-in function, newer ones, LET's names and an array constant
		String[] formulas = {"SINH(A1)+LARGE(A1:A2,1)", "ROMAN(A1)", "EDATE(A1,1)", "IFERROR(1/0,COT(A1))",
				"LET(x,2,x*A2)", "MDETERM({1,2;3,4})+COUNTA({\"a\",\"b\"})"};
		Workbook book = TestBooks.newBook();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 0, 2);
		for (int i = 0; i < formulas.length; i++)
			sheet.setFormula(i, 2, formulas[i]);
		// the add-in's function keeps its plain name, newer ones carry "_xlfn." as other programs read them
		String file = new String(RecordWriter.writeWorkbook(book), java.nio.charset.StandardCharsets.ISO_8859_1);
		assertTrue(file.contains("EDATE") && !file.contains("_xlfn.EDATE") && file.contains("_xlfn.IFERROR") && file.contains("_xlfn.COT"));
		Cell read = TestBooks.reopen(book, false).getSheet(0);
		for (int i = 0; i < formulas.length; i++)
			assertEquals(formulas[i], read.getFormula(i, 2));
	}
}
