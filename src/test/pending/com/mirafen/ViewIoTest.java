package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.Workbook;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewIoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Two sheets, numbers, text, a formula, a bold red cell, a merged range, a wide column and a name. */
	private static View sample() throws Exception {
		View view = new View();
		view.setNumSheets(2);
		view.setSheetName(0, "Data");
		view.setSheetName(1, "More");
		view.setNumber(0, 0, 0, 1.5);
		view.setNumber(0, 1, 0, 2);
		view.setText(0, 0, 1, "total");
		view.setFormula(0, 2, 0, "SUM(A1:A2)*2");
		view.setText(1, 3, 2, "other sheet");
		view.setColWidth(1, 5000);
		view.setDefinedName("Inputs", "Data!$A$1:$A$2");
		Workbook book = view.getModelBook();
		ShapeRecord bold = new ShapeRecord();
		bold.font = new TextStyle("Arial", 200, true, false);
		bold.font.setShadowColor(new PaletteColor(0xFF0000, false));
		book.getSheet(0).getOrCreateCell(0, 1, false, false, true).format = book.register(bold);
		book.getSheet(0).merge(4, 0, 5, 2);
		return view;
	}

	private static void assertSample(View view) throws Exception {
		assertEquals(2, view.getNumSheets());
		assertEquals("Data", view.getSheetName(0));
		assertEquals("More", view.getSheetName(1));
		assertEquals(1.5, view.getNumber(0, 0, 0), 0);
		assertEquals("total", view.getText(0, 0, 1));
		assertEquals("other sheet", view.getText(1, 3, 2));
		assertEquals("=SUM(A1:A2)*2", view.getFormula(0, 2, 0));
		assertEquals(7, view.getNumber(0, 2, 0), 0);
		Workbook book = view.getModelBook();
		Cell data = book.getSheet(0);
		CellData bold = data.getCell(0, 1);
		assertTrue(bold.format.font.bold);
		assertEquals(0xFF0000, bold.format.font.getShadowColorValue().getRgb() & 0xFFFFFF);
		assertEquals(1, data.getMergeCount());
		assertEquals(4, data.getMerge(0).getRow());
		assertEquals(2, data.getMerge(0).getEndCol());
		assertEquals(5000, data.getColumnWidth(1));
		assertEquals("Data!$A$1:$A$2", view.getDefinedName("Inputs"));
	}

	@Test
	public void xlsxKeepsTheWorkbook() throws Exception {
		String path = new File(folder.getRoot(), "book.xlsx").getPath();
		sample().write(path, View.FileXLSX);
		View read = new View();
		assertEquals(View.FileXLSX, read.read(path));
		assertSample(read);
	}

	@Test
	public void xlsKeepsTheWorkbook() throws Exception {
		String path = new File(folder.getRoot(), "book.xls").getPath();
		sample().write(path, View.FileExcel97);
		View read = new View();
		assertEquals(View.FileExcel97, read.read(path));
		assertSample(read);
	}

	@Test
	public void passwordXlsxOpensOnlyWithItsPassword() throws Exception {
		String path = new File(folder.getRoot(), "secret.xlsx").getPath();
		sample().writeXLSX(path, "s3cret");
		View read = new View();
		read.read(path, "s3cret");
		assertSample(read);
		try {
			new View().read(path, "wrong");
			fail("a wrong password was taken");
		} catch (IOException expected) {
		}
	}

	@Test
	public void tabTextHoldsTheValues() throws Exception {
		View view = sample();
		view.setCSVSeparator('\t');
		String text = view.toCSV();
		assertTrue(text, text.startsWith("1.5\ttotal\n2\t\n7\t\n"));
		assertFalse(text.contains("other sheet"));
	}
}
