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
		record.setFormula2("B1");
		sheet.addValidation(new ValidationRule(new CellArea(0, 0, 0, 0), record));

		ValidationRule rule = sheet.getValidation(0);
		assertTrue(rule.accepts(sheet, 0, 0, "5"));
		assertFalse(rule.accepts(sheet, 0, 0, "50"));
	}
}
