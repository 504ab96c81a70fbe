package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirafen.RangeRef;
import com.mirafen.TableStyle;
import com.mirafen.core.CellContext;


import org.junit.Test;

/** Structured references to tables in formulas, and tables in xlsx files. */
public class TableReferenceTest {

	/** Sales on A1:C5: headers Region, Qty, Price; three rows; a totals row. */
	private static Workbook sales() {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 2);
		Cell s = book.getSheet(0);
		s.setText(0, 0, "Region");
		s.setText(0, 1, "Qty");
		s.setText(0, 2, "Price");
		String[] region = { "East", "West", "East" };
		for (int r = 0; r < 3; r++) {
			s.setText(r + 1, 0, region[r]);
			s.setNumber(r + 1, 1, r + 3);
			s.setNumber(r + 1, 2, 10 * (r + 1));
		}
		s.setText(4, 0, "Total");
		s.setNumber(4, 1, 99);
		Table table = s.getTableRegistry().addTable("Sales", new RangeRef(new CellRange(0, 0, 4, 2), s));
		table.setEndRow(1);
		table.setPrintSettings(TableStyle.TableStyleMedium9);
		return book;
	}

	private static double value(Workbook book, Cell sheet, int row, int col, String formula) {
		sheet.setFormula(row, col, formula);
		book.recalc();
		return sheet.getNumber(row, col);
	}

	/** A column, the data, a column range, the totals, the headers, all, and this row's cell. */
	@Test
	public void sectionsAndColumnsOfATableCompute() {
		Workbook book = sales();
		Cell s = book.getSheet(0);
		Cell other = book.getSheet(1);
		assertEquals(12, value(book, other, 0, 0, "SUM(Sales[Qty])"), 0);
		assertEquals("SUM(Sales[[Qty]])", other.getFormula(0, 0));
		assertEquals(72, value(book, other, 0, 0, "SUM(Sales[])"), 0);
		assertEquals(72, value(book, other, 0, 0, "SUM(sales[[Qty]:[Price]])"), 0);
		assertEquals(99, value(book, other, 0, 0, "SUM(Sales[[#Totals],[Qty]])"), 0);
		assertEquals("SUM(Sales[[#Totals],[Qty]])", other.getFormula(0, 0));
		assertEquals(3, value(book, other, 0, 0, "COUNTA(Sales[#Headers])"), 0);
		assertEquals(5, value(book, other, 0, 0, "COUNTA(Sales[[#All],[Region]])"), 0);
		assertEquals(8, value(book, s, 2, 4, "Sales[@Qty]*2"), 0);
		value(book, other, 0, 0, "SUM(Sales[Qty])");
		s.setNumber(1, 1, 30);
		book.recalc();
		assertEquals(39, other.getNumber(0, 0), 0);
	}

	/** An unknown column or section, an unclosed reference, and the totals of a table without them are refused. */
	@Test
	public void referencesTheTableCannotGiveAreRefused() {
		Workbook book = sales();
		Cell other = book.getSheet(1);
		for (String text : new String[] { "SUM(Sales[Amount])", "SUM(Sales[#Sums])", "SUM(Sales[Qty]" }) {
			try {
				other.setFormula(0, 0, text);
				fail(text);
			} catch (RuntimeException expected) {
				// refused
			}
		}
		book.getSheet(0).getTableRegistry().getTable(0).setEndRow(0);
		try {
			other.setFormula(0, 0, "SUM(Sales[#Totals])");
			fail();
		} catch (RuntimeException expected) {
			// no totals row
		}
	}

	/** The table and its style come back from xlsx, and so does a formula on another sheet that names it. */
	@Test
	public void tableAndItsFormulasSurviveAnXlsxRoundTrip() throws Exception {
		Workbook book = sales();
		book.getSheet(1).setFormula(0, 0, "SUM(Sales[Qty])");
		book.recalc();
		Workbook back = TestBooks.reopen(book, true);
		Table table = back.getSheet(0).getTableRegistry().getTable(0);
		assertEquals("Sales", table.getName());
		assertEquals(TableStyle.TableStyleMedium9, table.getPrintSettings());
		assertEquals(1, table.getEndRow());
		assertEquals(4, table.getRange().getRight());
		assertEquals("SUM(Sales[[Qty]])", back.getSheet(1).getFormula(0, 0));
		back.getSheet(0).setNumber(1, 1, 30);
		back.recalc();
		assertEquals(39, back.getSheet(1).getNumber(0, 0), 0);
	}
}
