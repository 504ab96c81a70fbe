package com.mirafen.n.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.Workbook;

/** Prepared for when sheet.Cell/Workbook compile (C2): not yet in src/test. */
public class AutoFilterTest {

	/** Unchecking "West" in the first column's list hides the West rows only. */
	@Test
	public void uncheckedValuesHideTheirRows() throws Exception {
		Workbook book = new Workbook(new CellContext());
		com.mirafen.sheet.Cell sheet = new com.mirafen.sheet.Cell(book, 0, "Data");
		sheet.setText(0, 0, "Region");
		String[] region = { "East", "West", "East", "North" };
		for (int r = 0; r < region.length; r++)
			sheet.setText(r + 1, 0, region[r]);
		PivotTable filter = new PivotTable(sheet);
		filter.setRange(new CellRange(0, 0, 4, 0));
		FilterItem item = filter.getItem(0);
		// values are listed sorted: East, North, West; keep East and North
		item.getFilter().applyShownItems(new int[] { 0, 1 });
		assertFalse(sheet.isHidden(1));
		assertTrue(sheet.isHidden(2));
		assertFalse(sheet.isHidden(4));
		item.showAll();
		assertFalse(sheet.isHidden(2));
	}

	/** Filtering one column narrows another column's list to the values of the rows still shown. */
	@Test
	public void otherColumnsListOnlyTheShownRowsValues() throws Exception {
		Workbook book = new Workbook(new CellContext());
		com.mirafen.sheet.Cell sheet = new com.mirafen.sheet.Cell(book, 0, "Data");
		String[][] rows = { { "Region", "Product" }, { "East", "Pen" }, { "West", "Ink" }, { "East", "Cup" } };
		for (int r = 0; r < rows.length; r++) {
			sheet.setText(r, 0, rows[r][0]);
			sheet.setText(r, 1, rows[r][1]);
		}
		PivotTable filter = new PivotTable(sheet);
		filter.setRange(new CellRange(0, 0, 3, 1));
		assertEquals(3, filter.getItem(1).getValueCount());
		// East and West: keep East
		filter.getItem(0).getFilter().applyShownItems(new int[] { 0 });
		assertEquals(2, filter.getItem(1).getValueCount());
	}
}
