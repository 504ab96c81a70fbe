package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;

import com.mirafen.core.CellContext;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs a host program calls through the view, tried at the workbook below the trial check. */
public class HostJobsPassBTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static Workbook newBook() {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		return book;
	}

	/** Rows inserted above a sheet-qualified reference and a name move them down. */
	@Test
	public void insertedRowsMoveSheetQualifiedReferences() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 5);
		book.setName("Five", "Sheet1!$A$1", null);
		sheet.setFormula(0, 1, "Sheet1!A1*2+Five");
		sheet.insertRows(0, 1);
		book.recalc();
		assertEquals("Sheet1!A2*2+Five", sheet.getFormula(1, 1));
		assertEquals(15.0, sheet.getNumber(1, 1), 0);
	}
}
