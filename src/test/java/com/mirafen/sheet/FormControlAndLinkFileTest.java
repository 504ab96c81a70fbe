package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;
import com.mirafen.core2.CellModel;

import org.junit.Test;

/** Form controls through an xlsx round trip, links to a place in the book through an xls one, and an xls link's text. */
public class FormControlAndLinkFileTest {

	private static Workbook book() {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 2);
		return book;
	}

	@Test
	public void formControlsWithoutImagesAreWrittenAndReadBack() throws Exception {
		Workbook book = book();
		Cell sheet = book.getSheet(0);
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		short[] kinds = {11, 18, 20};
		for (int i = 0; i < kinds.length; i++) {
			// as BookModel.addObject makes a check box, list box and combo box
			ShapeDrawing shape = new ShapeDrawing(sheet, (ObjectAnchor) sheet.getObjects().contentOf(layer.createPlacement(1, 1 + 3 * i, 3, 3 + 3 * i)));
			shape.initialize();
			shape.kind = kinds[i];
			shape.shapeType = kinds[i];
			sheet.getObjects().addShape(shape);
		}
		sheet.setNumber(0, 0, 1);

		// twice: a control read from the file is written again
		Cell back = TestBooks.reopen(TestBooks.reopen(book, true), true).getSheet(0);
		int found = 0;
		for (int i = 0; i < back.getObjects().size(); i++) {
			CellModel object = back.getObjects().get(i);
			if (object instanceof ShapeDrawing)
				assertEquals(kinds[found++], ((ShapeDrawing) object).kind);
		}
		assertEquals(3, found);
	}

	@Test
	public void xlsLinkToAPlaceInTheBookKeepsItAsItsLocation() throws Exception {
		Workbook book = book();
		HyperlinkRecord place = new HyperlinkRecord(0, 0, 0, 0);
		place.setLocation("Sheet2!B3");
		book.getSheet(0).addHyperlink(place);
		HyperlinkRecord web = new HyperlinkRecord(1, 0, 1, 0);
		web.setAddress("http://example.com/");
		book.getSheet(0).addHyperlink(web);

		Workbook back = TestBooks.reopen(book, false);
		HyperlinkRecord link = back.getSheet(0).getHyperlinks(0, 0, 0, 0).get(0);
		assertEquals(0, link.getType());
		assertEquals("Sheet2!B3", link.getLocation());
		assertNull(link.getAddress());
		link = back.getSheet(0).getHyperlinks(1, 0, 1, 0).get(0);
		assertEquals("http://example.com/", link.getAddress());
		assertNull(link.getLocation());

		// and an xlsx file keeps it as the location too
		HyperlinkRecord again = TestBooks.reopen(back, true).getSheet(0).getHyperlinks(0, 0, 0, 0).get(0);
		assertEquals("Sheet2!B3", again.getLocation());
		assertTrue(again.getAddress() == null || again.getAddress().isEmpty());
	}

	/** An Excel 97 link's description is its text, as an xlsx link's display is. */
	@Test
	public void xlsLinkDescriptionIsItsText() throws Exception {
		Workbook book = book();
		// HLINK on A1: no moniker, a description "Go" (0x10) and a location "B3" (0x08)
		byte[] hlink = java.util.HexFormat.of().parseHex("00".repeat(28) + "18000000" + "0300000047006f000000" + "030000004200330000" + "00");
		new com.mirafen.n.hyperlink.HyperlinkReader(book, new RecordReader(hlink)).handle(0x01B8, book.getSheet(0));
		assertEquals("Go", book.getSheet(0).getHyperlinks(0, 0, 0, 0).get(0).getText());
	}

	/** An xls link's tool tip record for cells that hold no link (one of a kind not read) is passed over. */
	@Test
	public void xlsToolTipWithoutItsLinkIsPassedOver() throws Exception {
		Workbook book = book();
		// HLINKTOOLTIP on A1: the record type, the cells and "Hi"
		byte[] tip = java.util.HexFormat.of().parseHex("0008" + "00".repeat(8) + "480069000000");
		new com.mirafen.n.hyperlink.HyperlinkReader(book, new RecordReader(tip)).handle(0x0800, book.getSheet(0));
		assertTrue(book.getSheet(0).getHyperlinks(0, 0, 0, 0).isEmpty());
	}
}
