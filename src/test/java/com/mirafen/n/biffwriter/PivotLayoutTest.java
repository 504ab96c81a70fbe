package com.mirafen.n.biffwriter;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.RecordReader;
import com.mirafen.sheet.Workbook;

/**
 * Prepared for when sheet.Cell/Workbook compile (C2): not yet in src/test.
 * Source A1:C5: Region, Date, Sales; rows East 2024-01-02 10, West 2024-04-01 20,
 * East 2024-07-01 30, East 2024-01-20 5.
 */
public class PivotLayoutTest {

	private Workbook book;
	private com.mirafen.sheet.Cell sheet;
	private Worksheet cache;
	private SheetRecord table;

	private int index(String name) {
		return cache.rank(cache.findCell(new TextBuffer(name)));
	}

	private void build() throws Exception {
		book = new Workbook(new CellContext());
		sheet = new com.mirafen.sheet.Cell(book, 0, "Data");
		sheet.setText(0, 0, "Region");
		sheet.setText(0, 1, "Date");
		sheet.setText(0, 2, "Sales");
		String[] region = { "East", "West", "East", "East" };
		double[] date = { 45293, 45383, 45474, 45311 };
		double[] sales = { 10, 20, 30, 5 };
		for (int r = 0; r < 4; r++) {
			sheet.setText(r + 1, 0, region[r]);
			sheet.setNumber(r + 1, 1, date[r]);
			sheet.setNumber(r + 1, 2, sales[r]);
		}
		cache = new Worksheet(book);
		RangeSource source = new RangeSource(sheet, new CellRange(0, 0, 4, 2));
		source.markDateColumn(1);
		cache.setContent(source);
		source.fill(cache);
		Cell quarters = cache.newCell(false);
		quarters.setText(new TextBuffer("Quarters"));
		quarters.groupByDate(index("Date"), 6, new GregorianCalendar(2024, Calendar.JANUARY, 1),
				new GregorianCalendar(2024, Calendar.DECEMBER, 31), 1);
		table = new SheetRecord(book, sheet, cache, new TextBuffer("PivotTable1"), new CellRange(7, 0, 11, 4));
		table.addField(index("Region"), SheetRecord.ROWS, (short) 0);
		table.addField(index("Quarters"), SheetRecord.COLUMNS, (short) 0);
		table.addField(index("Sales"), SheetRecord.DATA, (short) 0);
		table.prepare();
	}

	/** Rows East, West, total; columns Q1, Q2, Q3, total; sums per cell; refresh reads the source again. */
	@Test
	public void sumsByRegionAndQuarterAndRefresh() throws Exception {
		build();
		assertEquals(3, table.getRowAxis().getLineCount());
		assertEquals(4, table.getColumnAxis().getLineCount());
		assertEquals(15, table.getValue(0, 0, 0), 0);   // East, Q1
		assertEquals(20, table.getValue(1, 1, 0), 0);   // West, Q2
		assertEquals(30, table.getValue(0, 2, 0), 0);   // East, Q3
		assertEquals(65, table.getValue(2, 3, 0), 0);   // grand total
		sheet.setNumber(1, 2, 100);
		table.refresh();
		assertEquals(105, table.getValue(0, 0, 0), 0);
	}

	/** The cache stream holds the counts, the field names and one index list per source row. */
	@Test
	public void cacheStreamIsWrittenAndReadBack() throws Exception {
		build();
		byte[] stream = SourceWriter.toBytes(cache, book);
		RecordReader reader = new RecordReader(stream);
		assertEquals(SourceWriter.SXDB, reader.readShort());
		int length = reader.readShort();
		assertEquals(4, reader.readInt());               // records
		reader.skip(length - 4);
		int indexLists = 0;
		while (reader.available() > 0) {
			int type = reader.readShort();
			int size = reader.readShort();
			if (type == SourceWriter.SXINDEXLIST)
				indexLists++;
			reader.skip(size);
		}
		assertEquals(4, indexLists);
	}

	/** Rebuilding a selection over the table's range passes over an empty pivot slot of the sheet. */
	@Test
	public void rebuildPassesOverAnEmptyPivotSlot() throws Exception {
		build();
		sheet.addRecord(null);
		com.mirafen.sheet.Spreadsheet selected = new com.mirafen.sheet.Spreadsheet(sheet);
		selected.setRange(new CellRange(7, 0, 11, 4));
		PivotTable pivot = new PivotTable(selected);
		pivot.rebuild();
		assertEquals(0, pivot.getItemCount());
	}
}
