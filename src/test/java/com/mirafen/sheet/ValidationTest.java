/*
 * Checks ValidationRule.accepts for three kinds of record: a whole-number range whose upper bound
 * is a cell reference, lists given either as quoted comma-separated text or as a cell range, and a
 * date range compared with a typed entry. Each test builds a DataValidationRecord, wraps it with
 * the area it covers, and asks whether typed texts are accepted.
 */
package com.mirafen.sheet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;

import java.util.Locale;

import org.junit.Test;

public class ValidationTest {

	@Test
	public void wholeNumberBetweenAcceptsInsideAndRefusesOutside() throws Exception {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 1, 10);
		DataValidationRecord record = new DataValidationRecord();
		record.setDataType(1); // eInteger
		record.setOperator(0); // eBetween
		record.setFormula1("1");
		// Formula2 reads B1, which holds 10, so the range is 1 to 10: "5" passes and "50" fails.
		record.setFormula2("B1");
		sheet.addValidation(new ValidationRule(new CellArea(0, 0, 0, 0), record));

		ValidationRule rule = sheet.getValidation(0);
		assertTrue(rule.accepts(sheet, 0, 0, "5"));
		assertFalse(rule.accepts(sheet, 0, 0, "50"));
	}

	@Test
	public void listAcceptsItsItemsAndRefusesOthers() throws Exception {
		Workbook book = TestBooks.newBook();
		Cell sheet = book.getSheet(0);
		sheet.setText(0, 2, "North");
		sheet.setNumber(1, 2, 5);
		DataValidationRecord quoted = new DataValidationRecord();
		quoted.setDataType(3); // list
		quoted.setFormula1("\"Red,Green,Blue\"");
		DataValidationRecord cells = new DataValidationRecord();
		cells.setDataType(3);
		cells.setFormula1("$C$1:$C$2");
		ValidationRule colours = new ValidationRule(new CellArea(0, 0, 0, 0), quoted);
		ValidationRule places = new ValidationRule(new CellArea(0, 1, 0, 1), cells);

		assertTrue(colours.accepts(sheet, 0, 0, "Green"));
		assertFalse(colours.accepts(sheet, 0, 0, "Pink"));
		assertTrue(places.accepts(sheet, 0, 1, "North"));
		// C1:C2 holds the text "North" and the number 5, so the typed "5" matches the numeric
		// item.
		assertTrue(places.accepts(sheet, 0, 1, "5"));
		assertFalse(places.accepts(sheet, 0, 1, "South"));
	}

	@Test
	public void dateBetweenAcceptsATypedDateInside() throws Exception {
		Workbook book = TestBooks.newBook();
		Cell sheet = book.getSheet(0);
		DataValidationRecord year = new DataValidationRecord();
		year.setDataType(4); // eDate
		year.setOperator(0); // eBetween
		year.setFormula1("45292"); // 1/1/2024
		year.setFormula2("45657"); // 12/31/2024
		ValidationRule rule = new ValidationRule(new CellArea(0, 0, 0, 0), year);

		// The entry is read as a date serial before the comparison, so the same day a year later
		// falls past the upper bound.
		assertTrue(rule.accepts(sheet, 0, 0, "3/15/2024"));
		assertFalse(rule.accepts(sheet, 0, 0, "3/15/2025"));
	}
}
