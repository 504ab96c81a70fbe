package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.newBook;
import static org.junit.Assert.assertEquals;

import com.mirafen.RangeRef;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;
import com.mirafen.formula.ExprCompiler;

import java.util.Locale;

import org.junit.Test;

/** Tab text as the book separates it, and formulas and typed numbers in a locale's separators. */
public class TabTextAndLocalFormulaTest {

	/** Pasted tab text is split at the book's separator alone: a comma inside a cell stays. */
	@Test
	public void textSplitAtTheBookSeparatorKeepsCommasInTheCells() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.pasteText("12.5" + book.csvSeparator + "hello, world\n", new RangeRef(0, 0, 0, 0), true, false, book.csvSeparator);
		assertEquals(12.5, sheet.getNumber(0, 0), 0);
		assertEquals("hello, world", sheet.getText(0, 1));
	}

	/** CSV text (setCSVString, a text file) splits at the book's CSV separator, numbers read as numbers; tabbed text still at tabs. */
	@Test
	public void csvTextSplitsAtTheBookSeparatorAndTabbedTextAtTabs() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		book.csvSeparator = ',';
		BookModel.enterCSV(sheet, 0, 0, "1,2\nx,5\n");
		BookModel.enterCSV(sheet, 2, 0, "a\tb\n");
		assertEquals(1.0, sheet.getNumber(0, 0), 0);
		assertEquals(2.0, sheet.getNumber(0, 1), 0);
		assertEquals("x", sheet.getText(1, 0));
		assertEquals(5.0, sheet.getNumber(1, 1), 0);
		assertEquals("a", sheet.getText(2, 0));
		assertEquals("b", sheet.getText(2, 1));
	}

	/** Formatted tab text (getTabbedText) gives the texts shown, formula cells their values; unformatted, the values. */
	@Test
	public void formattedTabTextGivesTheShownTexts() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.enterValue(0, 0, "$1,234.50");
		sheet.setFormula(0, 1, "A1*2");
		book.recalc();
		// the currency format's "_)" leaves room for a bracket after the number
		assertEquals("$1,234.50 \t2469\n", sheet.copyRange(0, 0, 0, 1, false, true));
		assertEquals("1234.5\t2469\n", sheet.copyRange(0, 0, 0, 1, false, false));
	}

	/** The formula text for the locale: the book's settings under the locale's name, as getFormulaLocal makes them. */
	private static String local(Workbook book, Cell sheet, int row, int col, Locale locale) {
		NumberFormatSpec spec = book.getContext().settingsFor(book.getContext().getLocaleId(), book.getContext().getLanguageId());
		spec.localeName = locale.toString();
		return book.getFormulaManager().evaluateRef(sheet.getCell(row, col).formula, book, sheet, row, col, spec).toString();
	}

	/** A formula typed in German separators is kept in the book's own and shown again in German (and in US English unchanged). */
	@Test
	public void localFormulaComesBackInTheLocaleSeparatorsAndReadsAgain() throws Exception {
		Workbook book = newBook(Locale.GERMANY);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(0, 1, 2);
		FormulaManager engine = book.getFormulaManager();
		sheet.setFormula(1, 0, engine.parse("=SUM(A1;B1)+2,5", book, sheet, 1, 0, ExprCompiler.LOCAL, null, book.getSettings()));
		assertEquals("SUM(A1,B1)+2.5", sheet.getFormula(1, 0));
		String text = local(book, sheet, 1, 0, Locale.GERMANY);
		assertEquals("SUM(A1;B1)+2,5", text);
		sheet.setFormula(1, 1, engine.parse(text, book, sheet, 1, 1, ExprCompiler.LOCAL, null, book.getSettings()));
		book.recalc();
		assertEquals(5.5, sheet.getNumber(1, 1), 0);

		Workbook us = newBook();
		us.getSheet(0).setFormula(0, 0, "SUM(B1,C1)+2.5");
		assertEquals("SUM(B1,C1)+2.5", local(us, us.getSheet(0), 0, 0, Locale.US));
	}

	/** A number typed in German takes the comma as its decimal separator; in US English "2,5" stays a text. */
	@Test
	public void typedNumbersUseTheLocaleDecimalSeparator() throws Exception {
		Workbook book = newBook(Locale.GERMANY);
		Cell sheet = book.getSheet(0);
		sheet.applyEntry(null, book.getSettings(), 0, 0, new TextBuffer().setString("2,5"));
		sheet.applyEntry(null, book.getSettings(), 0, 1, new TextBuffer().setString("-0,5%"));
		sheet.applyEntry(null, book.getSettings(), 0, 2, new TextBuffer().setString(Double.toString(1.25)));
		assertEquals(2.5, sheet.getNumber(0, 0), 0);
		assertEquals(-0.005, sheet.getNumber(0, 1), 1e-12);
		assertEquals(1.25, sheet.getNumber(0, 2), 0);

		Workbook us = newBook();
		us.getSheet(0).applyEntry(null, us.getSettings(), 0, 0, new TextBuffer().setString("2,5"));
		assertEquals("2,5", us.getSheet(0).getText(0, 0));
	}
}
