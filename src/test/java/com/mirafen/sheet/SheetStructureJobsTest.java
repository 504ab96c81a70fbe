package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.builtin;
import static com.mirafen.sheet.TestBooks.newBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sheets and their lines changed through the view, at the workbook below the trial check: renamed
 * sheets, inserted and deleted rows and columns and what moves with them (print area and titles too).
 */
public class SheetStructureJobsTest {

	private final Workbook book = newBook();
	private final Cell sheet = book.getSheet(0);

	/** A renamed sheet keeps the formulas that refer to it: they show and save the new name. */
	@Test
	public void renamedSheetKeepsItsReferences() throws Exception {
		book.insertSheets(1, 1);
		book.getSheet(1).setNumber(0, 0, 4);
		book.getSheet(0).setFormula(0, 0, "Sheet2!A1+1");
		book.recalc();
		book.getSheet(1).setName("Other");
		book.flush(false, false);
		assertEquals("Other!A1+1", book.getSheet(0).getFormula(0, 0));
		Workbook read = TestBooks.reopen(book, false);
		assertEquals("Other!A1+1", read.getSheet(0).getFormula(0, 0));
		assertEquals(5, read.getSheet(0).getNumber(0, 0), 0);
	}

	/** Rows inserted above a sheet-qualified reference and a name move them down. */
	@Test
	public void insertedRowsMoveSheetQualifiedReferences() throws Exception {
		sheet.setNumber(0, 0, 5);
		book.setName("Five", "Sheet1!$A$1", null);
		sheet.setFormula(0, 1, "Sheet1!A1*2+Five");
		sheet.insertRows(0, 1);
		book.recalc();
		assertEquals("Sheet1!A2*2+Five", sheet.getFormula(1, 1));
		assertEquals(15.0, sheet.getNumber(1, 1), 0);
	}

	/**
	 * Inserted and deleted rows and columns move the validations, conditional formats (whose
	 * relative formulas stay with their area), hyperlinks, tables and outline levels below or right
	 * of them.
	 */
	@Test
	public void insertedAndDeletedLinesMoveWhatTheSheetKeepsBesideItsCells() throws Exception {
		DataValidationRecord whole = new DataValidationRecord();
		whole.setDataType(1);
		whole.setOperator(0);
		whole.setFormula1("1");
		whole.setFormula2("5");
		sheet.addValidation(new ValidationRule(new CellArea(10, 0, 11, 0), whole));
		HyperlinkRecord link = new HyperlinkRecord(20, 1, 20, 2);
		sheet.addHyperlink(link);
		sheet.setOutlineLevel(true, 30, 2);
		sheet.setOutlineLevel(false, 3, 1);
		FormatRule rule = TestBooks.conditionalFormat(sheet, new CellArea(40, 1, 41, 1), 2, 0, "A41>3", book.getDefaultFormat());
		sheet.setNumber(40, 0, 1);
		sheet.setNumber(41, 0, 9);
		sheet.setText(50, 0, "Qty");
		Table table = sheet.getTableRegistry().addTable("Sales", new com.mirafen.RangeRef(new CellRange(50, 0, 53, 0), sheet));

		sheet.insertRows(5, 2);
		assertTrue(sheet.getValidation(0).appliesTo(13, 0));
		assertFalse(sheet.getValidation(0).appliesTo(11, 0));
		assertEquals(22, link.row1);
		assertEquals(2, sheet.getOutlineLevel(true, 32));
		assertEquals(0, sheet.getOutlineLevel(true, 30));
		assertTrue(sheet.getFormatGroup(0).appliesTo(43, 1));
		assertFalse(rule.matches(sheet, 42, 1));
		assertTrue(rule.matches(sheet, 43, 1));
		assertEquals(52, table.getRange().getFirstRow());
		assertEquals(55, table.getRange().getLastRow());

		sheet.insertColumns(0, 1);
		assertEquals(2, link.col1);
		assertEquals(1, sheet.getOutlineLevel(false, 4));
		assertTrue(rule.matches(sheet, 43, 2));
		assertEquals(1, table.getRange().getFirstCol());

		sheet.deleteRows(12, 1);
		assertTrue(sheet.getValidation(0).appliesTo(12, 1));
		assertFalse(sheet.getValidation(0).appliesTo(13, 1));
		sheet.deleteRows(12, 1);
		assertEquals(0, sheet.getValidationCount());
	}

	/** A sheet's print area and print titles move with inserted and deleted rows and columns of their own sheet alone. */
	@Test
	public void printAreaAndTitlesMoveWithTheirSheet() {
		book.insertSheets(1, 1);
		Cell first = sheet;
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

	/** A chart's series name, values and categories follow inserted rows and columns, and it reads the moved data. */
	@Test
	public void chartRangesFollowInsertedLines() throws Exception {
		sheet.setText(0, 2, "Item");
		sheet.setText(0, 3, "Cost");
		for (int i = 1; i < 4; i++) {
			sheet.setText(i, 2, "I" + i);
			sheet.setNumber(i, 3, 10 * i);
		}
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		BookContext chart = layer.createChart(layer.createPlacement(5, 1, 10, 12));
		BookModel.addSelectedSeries(chart, sheet, new com.mirafen.RangeRef(0, 2, 3, 3));
		sheet.insertRows(2, 1);
		sheet.insertColumns(0, 1);
		Worksheet.CellRecord series = chart.getWorksheet().rowAtRaw(0);
		assertEquals("Sheet1!$E$1 Sheet1!$E$2:$E$5 Sheet1!$D$2:$D$5",
				series.slotAt(0).textOf(true) + " " + series.slotAt(1).textOf(true) + " " + series.slotAt(2).textOf(true));
		assertEquals(30, chart.getOptions().getSeriesAt(0).getValue(3), 0);
	}

	/** Drawing objects and comments move with inserted rows and columns; one over the inserted rows grows. */
	@Test
	public void drawingObjectsAndCommentsMoveWithInsertedLines() throws Exception {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		com.mirafen.core2.CellModel below = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 20, 3, 22));
		com.mirafen.core2.CellModel over = layer.createShape(DrawingLayer.OVAL, layer.createPlacement(1, 2, 3, 8));
		com.mirafen.drawing.CommentModel note = (com.mirafen.drawing.CommentModel) layer.createShape(DrawingLayer.COMMENT,
				layer.createPlacement(2.5, 10.5, 5, 14));
		note.setRow((short) 10);
		note.setCol((short) 1);
		ObjectAnchor before = (ObjectAnchor) ((ObjectAnchor) over.getContentRef()).clone(null);

		sheet.insertRows(5, 2);
		sheet.insertColumns(0, 1);
		ObjectAnchor moved = (ObjectAnchor) below.getContentRef(), grown = (ObjectAnchor) over.getContentRef();
		assertEquals(22, moved.getFirstRow());
		assertEquals(2, moved.getFirstColumn());
		assertEquals(before.getFirstRow(), grown.getFirstRow());
		assertEquals(before.getLastRow() + 2, grown.getLastRow());
		assertEquals(12, note.getRow());
		assertEquals(2, note.getCol());
	}

	/** A shape's note stays attached to it when the sheet's controller updates the shape. */
	@Test
	public void updatedShapeKeepsItsNoteAttached() throws Exception {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		com.mirafen.core2.CellModel shape = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 2, 3, 4));
		shape.ensureNote();
		SheetController controller = new SheetController(sheet, null);
		controller.attach(shape);
		controller.update(shape);
		assertSame(shape, shape.note.getOwner());
	}
}
