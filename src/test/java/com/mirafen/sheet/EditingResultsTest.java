package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.newBook;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * What editing gives on the workbook below the view: volatile functions, whole-row references,
 * deleted names, copied and moved cells, range texts and array formulas.
 */
public class EditingResultsTest {

	private final Workbook book = newBook();
	private final Cell sheet = book.getSheet(0);

	/** RAND, NOW, TODAY and RANDBETWEEN give fresh values on every calculation. */
	@Test
	public void volatileFunctionsGiveFreshValues() {
		sheet.setFormula(0, 0, "RAND()");
		sheet.setFormula(1, 0, "NOW()");
		sheet.setFormula(2, 0, "TODAY()");
		for (int r = 0; r < 5; r++)
			sheet.setFormula(r, 1, "RANDBETWEEN(1,1000)");
		sheet.setFormula(0, 2, "A1*2");
		sheet.setFormula(0, 3, "E1*3");
		sheet.setFormula(0, 4, "RAND()");
		book.recalc();
		double rand = sheet.getNumber(0, 0);
		sheet.setNumber(5, 5, 1);
		book.recalc();
		assertTrue(rand > 0 && rand < 1);
		assertNotEquals(rand, sheet.getNumber(0, 0), 0);
		assertEquals(sheet.getNumber(0, 0) * 2, sheet.getNumber(0, 2), 1e-12);
		assertEquals(sheet.getNumber(0, 4) * 3, sheet.getNumber(0, 3), 1e-12);
		// serial days since 30 December 1899, in local time
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		double today = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1899, 12, 30), now.toLocalDate());
		assertEquals(today, sheet.getNumber(2, 0), 0);
		assertEquals(today + now.toLocalTime().toSecondOfDay() / 86400.0, sheet.getNumber(1, 0), 0.01);
		double lowest = 1000, highest = 1;
		for (int r = 0; r < 5; r++) {
			double n = sheet.getNumber(r, 1);
			assertEquals(Math.rint(n), n, 0);
			lowest = Math.min(lowest, n);
			highest = Math.max(highest, n);
		}
		assertTrue(lowest >= 1 && highest <= 1000 && highest > lowest);
	}

	/** $1:$1 is a whole absolute row, as 1:1 is. */
	@Test
	public void absoluteWholeRowsCompile() throws Exception {
		sheet.setNumber(0, 0, 2);
		sheet.setNumber(0, 5, 5);
		sheet.setNumber(1, 0, 7);
		sheet.setFormula(3, 0, "SUM($1:$1)+SUM($2:2)");
		book.recalc();
		assertEquals("SUM($1:$1)+SUM($2:2)", sheet.getFormula(3, 0));
		assertEquals(14.0, sheet.getNumber(3, 0), 0);
	}

	/** A formula that uses a deleted name shows #NAME? instead of the old value. */
	@Test
	public void deletedNameGivesNameError() throws Exception {
		book.setName("Rate", "0.21", null);
		sheet.setNumber(0, 0, 20);
		sheet.setFormula(0, 1, "A1*Rate");
		book.recalc();
		assertEquals(4.2, sheet.getNumber(0, 1), 1e-12);
		book.deleteName(book.getGlobalName("Rate"));
		book.recalc();
		assertEquals("A1*Rate", sheet.getFormula(0, 1));
		assertTrue(sheet.getCellData(0, 1).hasError());
		assertEquals(5, sheet.getCellData(0, 1).getErrorCode());
	}

	/** A format that marks cells, registered with the book. */
	private ShapeRecord highlight() {
		ShapeRecord f = (ShapeRecord) book.getDefaultFormat().clone(null);
		f.highlighted = true;
		return book.register(f);
	}

	/** The clipboard text keeps formulas when asked to; pasting formats alone leaves the values. */
	@Test
	public void copiesFormulasAsTextAndFormatsAlone() {
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 0, 2);
		sheet.setFormula(1, 1, "A2*10");
		book.recalc();
		assertEquals("1\t\n2\t=A2*10\n", sheet.copyRange(0, 0, 1, 1, true));
		assertEquals("1\t\n2\t20\n", sheet.copyRange(0, 0, 1, 1, false));

		sheet.getOrCreateCell(0, 0, false, false, true).format = highlight();
		sheet.setNumber(0, 3, 99);
		sheet.setNumber(1, 3, 98);
		sheet.copyRange(new CellRange(0, 0, 1, 0), sheet, new CellRange(0, 3, 0, 3), null, (short) 0, false, (short) 4, true);
		assertEquals(99.0, sheet.getNumber(0, 3), 0);
		assertEquals(98.0, sheet.getNumber(1, 3), 0);
		assertTrue(sheet.getCellData(0, 3).format.highlighted);
	}

	/** A block copied on its own sheet one row down and one column right, over part of itself, arrives whole. */
	@Test
	public void blockCopiedOverItselfArrivesWhole() {
		for (int r = 0; r < 3; r++) {
			sheet.setNumber(r, 0, r + 1);
			sheet.setNumber(r, 1, 10 * (r + 1));
		}
		sheet.copyRange(new CellRange(0, 0, 2, 1), sheet, new CellRange(1, 1, 1, 1), null, (short) 0, false, (short) 3, true);
		assertEquals("1\t10\n2\t20\n3\t30\n", sheet.copyRange(1, 1, 3, 2, false));
	}

	/**
	 * Moving a block moves its cells as they are (text stays text, formats go along) and formulas
	 * that name the block, inside or outside it, follow it; what was at the new place is replaced.
	 */
	@Test
	public void movedCellsKeepTheirDataAndReferencesFollow() throws Exception {
		sheet.setText(0, 0, "007");
		sheet.setText(1, 0, "=not a formula");
		sheet.setNumber(2, 0, 4);
		sheet.setFormula(3, 0, "A3+C9");
		sheet.setNumber(8, 2, 1);
		sheet.setFormula(0, 4, "A3*2");
		sheet.setNumber(3, 1, 55);
		sheet.getOrCreateCell(2, 0, false, false, true).format = highlight();

		sheet.moveCells(0, 0, 3, 0, 0, 1);
		book.recalc();
		assertNull(sheet.getCellData(0, 0));
		assertTrue(sheet.getCellData(0, 1).isText());
		assertEquals("007", sheet.getText(0, 1));
		assertEquals("=not a formula", sheet.getText(1, 1));
		assertTrue(sheet.getCellData(2, 1).format.highlighted);
		assertEquals("B3*2", sheet.getFormula(0, 4));
		assertEquals(8.0, sheet.getNumber(0, 4), 0);
		assertEquals("B3+C9", sheet.getFormula(3, 1));
		assertEquals(5.0, sheet.getNumber(3, 1), 0);
	}

	/** Rows moved past others with their formulas: references follow the moved row and the rows that move the other way. */
	@Test
	public void movedRowsTakeTheReferencesToThemAndToTheRowsTheyPass() {
		for (int r = 0; r < 3; r++)
			sheet.setNumber(r, 0, r + 1);
		sheet.setFormula(1, 1, "A2*2");
		sheet.setFormula(4, 0, "A1+A2*10+A3*100");
		sheet.moveRows(0, 0, 2, true);
		book.recalc();
		assertEquals("A3+A1*10+A2*100", sheet.getFormula(4, 0));
		assertEquals(321.0, sheet.getNumber(4, 0), 0);
		assertEquals("A1*2", sheet.getFormula(0, 1));
		assertEquals(4.0, sheet.getNumber(0, 1), 0);
	}

	/** Selection and reference texts: cells, blocks, whole columns and rows, with a sheet prefix. */
	@Test
	public void readsRangeTexts() throws Exception {
		assertEquals("RangeRef[1,0:2,2]", BookModel.parseRange("Sheet1!$A$2:C3").toString());
		assertEquals("RangeRef[0,1:" + (Cell.MAX_ROWS - 1) + ",2]", BookModel.parseRange("$C:B").toString());
		assertEquals("RangeRef[0,0:2," + (Cell.MAX_COLUMNS - 1) + "]", BookModel.parseRange("$1:3").toString());
		try {
			BookModel.parseRange("A:3");
			fail();
		} catch (com.mirafen.CellException expected) {
		}
	}

	/**
	 * An array formula fills its block: each cell takes its element of the result, references
	 * read from the first cell, operators work element by element and a one-row operand repeats.
	 */
	@Test
	public void arrayFormulasFillTheirBlock() throws Exception {
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(0, 1, 2);
		sheet.setNumber(0, 2, 3);
		BookModel.enterArrayFormula(sheet, 1, 0, 2, 2, "A1:C1*10");
		BookModel.enterArrayFormula(sheet, 3, 0, 3, 0, "SUM(A1:C1*A1:C1)");
		BookModel.enterArrayFormula(sheet, 4, 0, 4, 3, "A1:C1+{1,1,1}");
		book.recalc();
		for (int r = 1; r <= 2; r++)
			for (int c = 0; c <= 2; c++) {
				assertEquals("A1:C1*10", sheet.getFormula(r, c));
				assertEquals((c + 1) * 10.0, sheet.getNumber(r, c), 0);
			}
		assertEquals(14.0, sheet.getNumber(3, 0), 0);
		assertEquals(4.0, sheet.getNumber(4, 2), 0);
		assertEquals(7, sheet.getCellData(4, 3).getErrorCode());
	}

	/** A1:A6 = 3, 1, 4, 1, 5, 9 and B1:B6 = 2, 7, 1, 8, 2, 8. */
	private void fillColumns() {
		double[] a = {3, 1, 4, 1, 5, 9}, b = {2, 7, 1, 8, 2, 8};
		for (int r = 0; r < 6; r++) {
			sheet.setNumber(r, 0, a[r]);
			sheet.setNumber(r, 1, b[r]);
		}
	}

	/**
	 * In an array formula a unary operator and a function of one value work on each element, and
	 * an aggregate takes an operator's array.
	 */
	@Test
	public void arrayFormulaOperatorsAndFunctionsWorkOnElements() throws Exception {
		fillColumns();
		BookModel.enterArrayFormula(sheet, 0, 2, 0, 2, "SUM(-A1:A3)");
		BookModel.enterArrayFormula(sheet, 1, 2, 1, 2, "SUM(LEN(A1:A6))");
		BookModel.enterArrayFormula(sheet, 2, 2, 2, 2, "MAX(A1:A6*B1:B6)");
		BookModel.enterArrayFormula(sheet, 3, 2, 3, 2, "OR(A1:A6>8)*1");
		book.recalc();
		assertEquals(-8.0, sheet.getNumber(0, 2), 0);
		assertEquals(6.0, sheet.getNumber(1, 2), 0);
		assertEquals(72.0, sheet.getNumber(2, 2), 0);
		assertEquals(1.0, sheet.getNumber(3, 2), 0);
	}

	/** IF in an array formula chooses element by element; the formula reads back as typed. */
	@Test
	public void arrayFormulaIfChoosesEachElement() throws Exception {
		fillColumns();
		BookModel.enterArrayFormula(sheet, 0, 2, 0, 2, "SUM(IF(A1:A6>2,A1:A6,0))");
		BookModel.enterArrayFormula(sheet, 1, 2, 1, 2, "SUM(IF(A1:A6>2,A1:A6))");
		BookModel.enterArrayFormula(sheet, 2, 2, 2, 2, "(A1+A2)/A3");
		BookModel.enterArrayFormula(sheet, 3, 2, 5, 2, "IF(A1:A3>2,A1:A3*10,-1)");
		book.recalc();
		assertEquals(21.0, sheet.getNumber(0, 2), 0);
		assertEquals(21.0, sheet.getNumber(1, 2), 0);
		assertEquals("(A1+A2)/A3", sheet.getFormula(2, 2));
		assertEquals(1.0, sheet.getNumber(2, 2), 0);
		assertEquals(-1.0, sheet.getNumber(4, 2), 0);
		assertEquals(40.0, sheet.getNumber(5, 2), 0);
	}

	/**
	 * Cells of array formulas among plain formulas: a formula calculated after an array cell reads
	 * that cell's value and goes on with its operator, and an array constant gives each cell of its
	 * block its own element, whatever was calculated before it.
	 */
	@Test
	public void arrayCellsAmongPlainFormulas() throws Exception {
		sheet.setNumber(0, 2, 3);
		sheet.setNumber(1, 2, 4);
		BookModel.enterArrayFormula(sheet, 0, 0, 1, 0, "C1:C2*2");
		sheet.setFormula(0, 1, "A1*10");
		BookModel.enterArrayFormula(sheet, 0, 3, 1, 3, "{7;8}");
		book.recalc();
		assertEquals(6.0, sheet.getNumber(0, 0), 0);
		assertEquals(60.0, sheet.getNumber(0, 1), 0);
		assertEquals(7.0, sheet.getNumber(0, 3), 0);
		assertEquals(8.0, sheet.getNumber(1, 3), 0);
	}

	/**
	 * Inside an array formula a function that takes a range or array whole gives one value, as in
	 * a plain cell, while an argument that it takes as a value still runs over its elements.
	 */
	@Test
	public void arrayFormulaFunctionsOfWholeRangesGiveOneValue() throws Exception {
		fillColumns();
		// the database E1:F3 (k, v / 1, 10 / 2, 20) and its criteria G1:G2 (k / 1)
		sheet.setText(0, 4, "k");
		sheet.setText(0, 5, "v");
		sheet.setText(0, 6, "k");
		for (int r = 1; r <= 2; r++) {
			sheet.setNumber(r, 4, r);
			sheet.setNumber(r, 5, r * 10);
		}
		sheet.setNumber(1, 6, 1);
		String[] formulas = {"SUM(AVERAGE(A1:A6))", "SUM(MEDIAN(A1:A6),1)", "SUM(SUBTOTAL(9,A1:A6))",
			"SUM(DSUM(E1:F3,2,G1:G2))", "SUM(CHITEST({10,20},{15,15}))", "SUM(MAXIFS(A1:A6,B1:B6,\">5\"))",
			"SUM(XMATCH(5,A1:A6))", "SUM(COUNTIFS(A1:A6,\">1\",B1:B6,\">1\"))",
			"SUM(VLOOKUP(A1:A3,A1:B6,2,FALSE))", "SUM(RANK(A1:A3,A1:A6))", "SUM(RANK.AVG(A1:A3,A1:A6))"};
		assertOneCellArrayFormulas(formulas, 23.0 / 6, 4.5, 23, 10, 0.06788915486182903, 9, 5, 3, 10, 12, 12.5);
	}

	/** Enters each formula as a one-cell array formula in column A from row 11 and checks its value. */
	private void assertOneCellArrayFormulas(String[] formulas, double... values) throws Exception {
		for (int i = 0; i < formulas.length; i++)
			BookModel.enterArrayFormula(sheet, 10 + i, 0, 10 + i, 0, formulas[i]);
		book.recalc();
		for (int i = 0; i < values.length; i++)
			assertEquals(formulas[i], values[i], sheet.getNumber(10 + i, 0), 1e-9);
	}

	/**
	 * In an array formula a range runs over its elements in every function around it: in a
	 * function of two arguments inside IF's condition, and where IF, INDEX, MATCH or ROW gives the
	 * range or array as the formula runs; INDEX's row 0 still gives its whole column.
	 */
	@Test
	public void arrayFormulaRangesRunOverTheirElementsInsideOtherFunctions() throws Exception {
		fillColumns();
		String[] formulas = {"SUM(IF(MOD(A1:A6,2)=1,1,0))", "SUM(IFERROR(IF(1<2,A1:A3,2),0))",
			"SUM(IF(ISNUMBER(INDEX(A1:B3,0,1)),1,0))", "COUNT(INDEX(B1:B6,MATCH(A1:A3,A1:A6,0)))",
			"SUM(LARGE(A1:A6,ROW(1:3)))", "SUM(IF(IF(1<2,A1:A3,2)>2,1,0))"};
		assertOneCellArrayFormulas(formulas, 5, 8, 3, 3, 18, 2);
	}

	/**
	 * Functions of several arguments work on each element of an array formula, and a function
	 * that takes a whole array (TRANSPOSE) takes the array of the operator in it.
	 */
	@Test
	public void arrayFormulaFunctionsOfSeveralArguments() throws Exception {
		fillColumns();
		BookModel.enterArrayFormula(sheet, 0, 2, 2, 2, "ROUND(A1:A3/7,2)");
		BookModel.enterArrayFormula(sheet, 3, 2, 3, 2, "SUM(MOD({5,6,7},2))");
		BookModel.enterArrayFormula(sheet, 0, 3, 0, 5, "TRANSPOSE(B1:B3*2)");
		book.recalc();
		assertEquals(0.14, sheet.getNumber(1, 2), 0);
		assertEquals(0.57, sheet.getNumber(2, 2), 0);
		assertEquals("ROUND(A1:A3/7,2)", sheet.getFormula(1, 2));
		assertEquals(2.0, sheet.getNumber(3, 2), 0);
		assertEquals(14.0, sheet.getNumber(0, 4), 0);
		assertEquals(2.0, sheet.getNumber(0, 5), 0);
	}

	/**
	 * The range or array that a function takes whole (the first argument of INDEX and LARGE)
	 * is not worked out element by element; INDEX's row 0 then gives the whole column.
	 */
	@Test
	public void arrayFormulaTakesARangeArgumentWhole() throws Exception {
		fillColumns();
		BookModel.enterArrayFormula(sheet, 0, 2, 0, 2, "SUM(INDEX(A1:B6,{1;2;3},2))");
		BookModel.enterArrayFormula(sheet, 2, 2, 2, 2, "SUM(LARGE(A1:A6,{1,2}))");
		BookModel.enterArrayFormula(sheet, 3, 2, 3, 2, "SUM(INDEX(A1:A6,0,1))");
		book.recalc();
		assertEquals(10.0, sheet.getNumber(0, 2), 0);
		assertEquals(14.0, sheet.getNumber(2, 2), 0);
		assertEquals("SUM(LARGE(A1:A6,{1,2}))", sheet.getFormula(2, 2));
		assertEquals(23.0, sheet.getNumber(3, 2), 0);
	}
}
