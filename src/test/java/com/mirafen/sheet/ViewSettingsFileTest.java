package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The view's grid lines, zoom and frozen panes through the files written (xlsx and xls), for the active sheet. */
public class ViewSettingsFileTest {

	private static Workbook book() {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 2);
		book.setActiveSheet(1);
		return book;
	}

	/** Writes the book with the view options given and reads it back into the other options (xlsx or xls). */
	private static Workbook reopen(Workbook from, ViewOptions written, ViewOptions read, boolean xlsx) throws Exception {
		Workbook book = new Workbook(new CellContext());
		if (!xlsx) {
			BookReader.readWorkbook(book, RecordWriter.writeWorkbook(from, null, written), null, read);
			return book;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext(written).writeWorkbook(from, out);
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(out.toByteArray()));
		new PackageContext(read).readWorkbook(book, pkg);
		pkg.close();
		return book;
	}

	@Test
	public void gridLinesZoomAndFrozenRowsOfTheViewAreKept() throws Exception {
		for (boolean xlsx : new boolean[] {true, false}) {
			ViewOptions view = new ViewOptions();
			view.setShowGridLines(false);
			view.setZoom(150);
			view.setFrozen(2, 0);
			ViewOptions read = new ViewOptions();
			read.setFrozen(0, 3);
			assertEquals(1, reopen(book(), view, read, xlsx).getActiveSheetIndex());
			assertFalse(read.isShowGridLines());
			assertEquals(150, read.getZoom());
			assertEquals(2, read.getFrozenRows());
			assertEquals(0, read.getFrozenCols());

			// a book written from a view as it starts gives the view its grid lines, 100% and no frozen panes
			reopen(book(), new ViewOptions(), read, xlsx);
			assertTrue(read.isShowGridLines());
			assertEquals(100, read.getZoom());
			assertEquals(0, read.getFrozenRows());
		}
	}
}
