package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.builtin;
import static com.mirafen.sheet.TestBooks.newBook;
import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

/**
 * Unions (the list separator) and intersections (a space) of references in formulas, names and
 * print areas; formulas copied into another book read the sheets and names of the same names there.
 */
public class ReferenceListAndBookCopyTest {

	/** A union in parentheses is one argument; a space between references is their overlap. */
	@Test
	public void unionAndIntersectionInFormulas() {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				sheet.setNumber(r, c, 1 + r * 4 + c);
		sheet.setFormula(5, 0, "SUM((A1:A2,C1:C2))");
		sheet.setFormula(5, 1, "SUM((A1:A2,C1:C2),1)");
		sheet.setFormula(5, 2, "SUM(A1:C3 B2:D4)");
		sheet.setFormula(5, 3, "A1:A3 A2:C2+1");
		book.recalc();
		assertEquals("SUM((A1:A2,C1:C2))", sheet.getFormula(5, 0));
		assertEquals(1 + 5 + 3 + 7, sheet.getNumber(5, 0), 0);
		assertEquals(17, sheet.getNumber(5, 1), 0);
		assertEquals("SUM(A1:C3 B2:D4)", sheet.getFormula(5, 2));
		assertEquals(6 + 7 + 10 + 11, sheet.getNumber(5, 2), 0);
		// one cell in common: the cell A2 itself
		assertEquals(6, sheet.getNumber(5, 3), 0);
	}

	/** A sheet name takes whole rows as it takes whole columns, in a formula and in the print titles. */
	@Test
	public void wholeRowsOfANamedSheet() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(0, 1, 2);
		sheet.setFormula(3, 3, "SUM(Sheet1!$1:$1)+SUM('Sheet1'!1:1)");
		book.recalc();
		assertEquals(6, sheet.getNumber(3, 3), 0);
		sheet.setDefinedName(7, "Sheet1!$1:$1");
		assertEquals("Sheet1!$1:$1", builtin(book, sheet, 7));
	}

	/** Sheet1 with 1 in A1, 2 in B2 and 4 in D1, the name U of A1:B2 and D1, and the print area A1:B2,D1:E2. */
	private static Workbook unions() {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 1, 2);
		sheet.setNumber(0, 3, 4);
		book.setName("U", "Sheet1!$A$1:$B$2,Sheet1!$D$1", null);
		sheet.setDefinedName(6, "A1:B2,D1:E2");
		return book;
	}

	/** A name and a print area may list several ranges; the print area reads back as its parts; in German ';' lists them. */
	@Test
	public void namesAndPrintAreasHoldUnions() throws Exception {
		Workbook book = unions();
		Cell sheet = book.getSheet(0);
		sheet.setFormula(4, 0, "SUM(U)");
		book.recalc();
		assertEquals(7, sheet.getNumber(4, 0), 0);
		String text = builtin(book, sheet, 6);
		assertEquals("A1:B2,D1:E2", text);
		// the parts the printer prints, each on its own pages
		assertEquals("RangeRef[0,3:1,4]", BookModel.parseRange(text.split(",")[1]).toString());

		// in German the list separator ';' joins them, as setPrintAreaLocal reads it
		Workbook german = newBook(Locale.GERMANY);
		FormulaManager engine = german.getFormulaManager();
		FormulaHandle local = engine.parse("A1:B2;D1:E2", german, german.getSheet(0), 0, 0,
				com.mirafen.formula.ExprCompiler.LOCAL, null, german.getSettings());
		assertEquals("A1:B2,D1:E2", engine.evaluateRef(local, german, german.getSheet(0), 0, 0, german.getSettings()).toString());
	}

	/** The xls writer and reader keep unions and intersections, in cells, names and print areas. */
	@Test
	public void unionsAndIntersectionsSurviveXls() throws Exception {
		Workbook book = unions();
		Cell sheet = book.getSheet(0);
		sheet.setFormula(5, 0, "SUM(U)+SUM((A1:A2,D1),1)+SUM(A1:D4 B2)");
		book.recalc();
		Workbook read = TestBooks.reopen(book, false);
		Cell again = read.getSheet(0);
		assertEquals("SUM(U)+SUM((A1:A2,D1),1)+SUM(A1:D4 B2)", again.getFormula(5, 0));
		assertEquals("Sheet1!$A$1:$B$2,Sheet1!$D$1", read.getFormulaManager().evaluateRef(read.getGlobalName("U").getDefinition(),
				read, again, 0, 0, read.getSettings()).toString());
		assertEquals("A1:B2,D1:E2", builtin(read, again, 6));
		read.recalc();
		assertEquals(7 + 6 + 2, again.getNumber(5, 0), 0);
	}

	/** A book of the sheets Data, Calc and Rates: Rates!B2 is 5, Data!A1 adds 1 to it, Data!A2 sums Calc:Rates!B2. */
	private static Workbook sourceBook() {
		Workbook book = newBook();
		book.insertSheets(1, 2);
		book.getSheet(0).setName("Data");
		book.getSheet(1).setName("Calc");
		book.getSheet(2).setName("Rates");
		book.getSheet(2).setNumber(1, 1, 5);
		book.getSheet(0).setFormula(0, 0, "Rates!B2+1");
		book.getSheet(0).setFormula(1, 0, "SUM(Calc:Rates!B2)");
		book.recalc();
		return book;
	}

	/**
	 * A sheet copied into another book (as CopySheetFromBook, copyAll of another book's view and
	 * copyAllToBook copy each sheet) reads the sheets of the same names in its own book.
	 */
	@Test
	public void sheetCopiedIntoAnotherBookReadsItsOwnSheets() {
		Workbook source = sourceBook();
		Workbook copy = newBook();
		copy.insertSheets(1, 2);
		copy.getSheet(1).setName("Calc");
		copy.getSheet(2).setName("Rates");
		copy.getSheet(2).setNumber(1, 1, 5);
		copy.getSheet(0).copy(source.getSheet(0), new CopyContext(copy, source));
		copy.recalc();
		Cell data = copy.getSheet(0);
		assertEquals("Rates!B2+1", data.getFormula(0, 0));
		assertEquals(6, data.getNumber(0, 0), 0);
		copy.getSheet(2).setNumber(1, 1, 10);
		source.getSheet(2).setNumber(1, 1, 100);
		source.recalc();
		copy.recalc();
		assertEquals(11, data.getNumber(0, 0), 0);
		assertEquals(10, data.getNumber(1, 0), 0);
		assertEquals(101, source.getSheet(0).getNumber(0, 0), 0);
	}

	/** Names in formulas copied into another book are that book's names; a name it lacks stays the source book's. */
	@Test
	public void copiedFormulasUseTheTargetBooksNames() throws Exception {
		Workbook source = newBook();
		source.insertSheets(1, 1);
		source.getSheet(0).setName("Data");
		source.getSheet(1).setName("Rates");
		source.getSheet(1).setNumber(1, 1, 5);
		source.getSheet(1).setNumber(2, 1, 7);
		source.setName("Rate", "Rates!$B$2", null);
		source.setName("Extra", "Rates!$B$3", null);
		source.getSheet(0).setFormula(0, 0, "Rate*2");
		source.getSheet(0).setFormula(1, 0, "Extra+1");
		source.recalc();

		Workbook copy = newBook();
		copy.insertSheets(1, 1);
		copy.getSheet(0).setName("Data");
		copy.getSheet(1).setName("Rates");
		copy.getSheet(1).setNumber(1, 1, 3);
		copy.setName("Rate", "Rates!$B$2", null);
		copy.getSheet(0).copy(source.getSheet(0), new CopyContext(copy, source));
		copy.recalc();
		Cell data = copy.getSheet(0);
		assertEquals("Rate*2", data.getFormula(0, 0));
		assertEquals(6, data.getNumber(0, 0), 0);
		copy.getSheet(1).setNumber(1, 1, 10);
		copy.recalc();
		assertEquals(20, data.getNumber(0, 0), 0);
		// a name the target book lacks stays the source book's
		assertEquals("Extra+1", data.getFormula(1, 0));
		assertEquals(8, data.getNumber(1, 0), 0);
		assertEquals(10, source.getSheet(0).getNumber(0, 0), 0);
	}
}
