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

	/** A fill-down as other programs save it: E1 and E2 point (PtgExp) at a SHRFMLA of =A1*2 whose A1 is relative (PtgRefN). */
	@Test
	public void eachCellOfASharedFormulaGetsItMovedToItself() throws Exception {
		String bof = "090808000006050000000000", eof = "0a000000";
		String formula = "04000000" + "0".repeat(28) + "05000100000400"; // column E, XF 0, value 0, tokens PtgExp E1
		byte[] stream = java.util.HexFormat.of().parseHex(bof + "850009001d0000000000010053" + eof // sheet S at byte 29
				+ bof + "06001b000000" + formula // E1
				+ "bc041300000001000404000209002c0000fcc01e020005" // E1:E2 share A1*2, A1 four columns to the left
				+ "06001b000100" + formula + eof); // E2
		Workbook book = TestBooks.newBook();
		new BookReader(book, stream, null, null).read();
		assertEquals("A1*2", book.getSheet(0).getFormula(0, 4));
		assertEquals("A2*2", book.getSheet(0).getFormula(1, 4));
	}
}
