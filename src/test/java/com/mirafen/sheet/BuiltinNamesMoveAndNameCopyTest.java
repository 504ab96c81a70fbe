package com.mirafen.sheet;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.core.CellContext;

/**
 * A sheet's print area and print titles (its built-in names) move with inserted and deleted rows
 * and columns of their own sheet; names used in formulas copied into another book are that book's names.
 */
public class BuiltinNamesMoveAndNameCopyTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static Workbook newBook() {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		return book;
	}

	/** The text of a sheet's built-in name, as getPrintArea and getPrintTitles give it. */
	private static String builtin(Workbook book, Cell sheet, int id) {
		DefinedName n = book.findName("_xlnm." + id, sheet);
		return book.getFormulaManager().evaluateRef(n.getDefinition(), book, sheet, 0, 0, book.getSettings()).toString();
	}

	@Test
	public void printAreaAndTitlesMoveWithTheirSheet() {
		Workbook book = newBook();
		book.insertSheets(1, 1);
		Cell first = book.getSheet(0);
		Cell second = book.getSheet(1);
		// formula cells on both sheets: the names are not rewritten as of the sheet last walked
		first.setFormula(0, 5, "1+1");
		second.setFormula(0, 5, "1+1");
		first.setDefinedName(6, "A1:B5");
		first.setDefinedName(7, "$3:$4");
		second.setDefinedName(6, "A1:B5");

		first.insertRows(2, 1);
		assertEquals("A1:B6", builtin(book, first, 6));
		assertEquals("$4:$5", builtin(book, first, 7));
		assertEquals("A1:B5", builtin(book, second, 6));

		first.deleteRows(0, 1);
		assertEquals("A1:B5", builtin(book, first, 6));
		assertEquals("$3:$4", builtin(book, first, 7));

		first.insertColumns(1, 2);
		assertEquals("A1:D5", builtin(book, first, 6));
		second.deleteColumns(0, 1);
		assertEquals("A1:D5", builtin(book, first, 6));
		assertEquals("A1:A5", builtin(book, second, 6));
	}

	/** Data!A1 is Rate*2 and Data!A2 Extra+1, with the names Rate (Rates!B2) and Extra (Rates!B3). */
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
