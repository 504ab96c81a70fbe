package com.mirafen;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.core.CellContext;
import com.mirafen.core2.CellModel;
import com.mirafen.formula.Formula;
import com.mirafen.formula.SheetAreaRef;
import com.mirafen.formula.TableRefOp;
import com.mirafen.opc.OpcPackage;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.DrawingLayer;
import com.mirafen.sheet.HyperlinkRecord;
import com.mirafen.sheet.PackageContext;
import com.mirafen.sheet.Table;
import com.mirafen.sheet.TableColumn;
import com.mirafen.sheet.Workbook;

/**
 * Hyperlinks, drawing objects, charts and tables. A new View stops at the expired trial (see
 * ViewTest), so these jobs are done on the workbook below the view, as View's book model does
 * them.
 */
public class ObjectJobsTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static Workbook newBook(int sheets) {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, sheets);
		return book;
	}

	/** J21: a link to a place in the book keeps its target and tool tip in the file; a removed one is gone. */
	@Test
	public void hyperlinksAreKeptAndRemoved() throws Exception {
		Workbook book = newBook(2);
		Cell sheet = book.getSheet(0);
		// as View.addHyperlink(2, 1, 3, 2, "Sheet2!B5", 0, "Go")
		HyperlinkRecord inBook = new HyperlinkRecord(2, 1, 3, 2);
		inBook.setLocation("Sheet2!B5");
		inBook.setToolTip("Go");
		sheet.addHyperlink(inBook);
		HyperlinkRecord web = new HyperlinkRecord(5, 0, 5, 0);
		web.setAddress("http://example.com/");
		web.setType(1);
		sheet.addHyperlink(web);
		sheet.removeHyperlink(web);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		Workbook read = new Workbook(new CellContext());
		OpcPackage pkg = OpcPackage.open(new ByteArrayInputStream(out.toByteArray()));
		new PackageContext().readWorkbook(read, pkg);
		pkg.close();

		assertEquals(1, read.getSheet(0).getHyperlinks(0, 0, 100, 100).size());
		HyperlinkRecord link = read.getSheet(0).getHyperlinks(3, 2, 3, 2).get(0);
		assertEquals(2, link.getRow1());
		assertEquals(1, link.getCol1());
		assertEquals("Sheet2!B5", link.getLocation());
		assertEquals("Go", link.getToolTip());
	}

	/** J24: shapes are walked back to front as View.getFirstObject hands them out; a removed one is skipped. */
	@Test
	public void shapesAreWalkedInZOrderAndRemoved() throws Exception {
		Workbook book = newBook(1);
		DrawingLayer layer = new DrawingLayer(book.getSheet(0).getObjects());
		CellModel back = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 1, 3, 3));
		CellModel middle = layer.createShape(DrawingLayer.OVAL, layer.createPlacement(2, 2, 4, 4));
		CellModel front = layer.createShape(DrawingLayer.LINE, layer.createPlacement(3, 3, 5, 5));

		GRObject first = GRObject.of(back);
		assertEquals(GRObject.of(middle), first.getNextObject());
		assertEquals(GRObject.of(front), first.getNextObject().getNextObject());
		assertNull(GRObject.of(front).getNextObject());
		assertEquals(3.0, first.getPos().getX2(), 0);

		layer.remove(middle);
		assertEquals(GRObject.of(front), first.getNextObject());
	}

	/** J25: a chart on a sheet is a GRChart among the objects, as View.getChartCount counts them, until removed. */
	@Test
	public void chartsAreCountedAmongTheObjectsAndRemoved() throws Exception {
		Workbook book = newBook(1);
		DrawingLayer layer = new DrawingLayer(book.getSheet(0).getObjects());
		CellModel shape = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(0, 0, 1, 1));
		BookContext chart = layer.createChart(layer.createPlacement(1, 1, 5, 10));

		GRObject next = GRObject.of(shape).getNextObject();
		assertTrue(next instanceof GRChart);
		assertSame(chart, ((GRChart) next).getFcChart());
		assertSame(chart, new ChartShape(chart).getChartModel());

		layer.remove(chart);
		assertNull(GRObject.of(shape).getNextObject());
	}

	/** J32: a table's column summed through a structured reference, rendered with the table's names. */
	@Test
	public void sumsATableColumnThroughAStructuredReference() throws Exception {
		Workbook book = newBook(1);
		Cell sheet = book.getSheet(0);
		sheet.setText(0, 0, "Item");
		sheet.setText(0, 1, "Qty");
		sheet.setText(1, 0, "Pears");
		sheet.setNumber(1, 1, 2);
		sheet.setText(2, 0, "Plums");
		sheet.setNumber(2, 1, 5);
		Table table = sheet.getTableRegistry().addTable("Sales", new RangeRef(new CellRange(0, 0, 2, 1), sheet));
		assertEquals(2, table.getColumns().size());
		assertEquals("Qty", ((TableColumn) table.getColumns().get(1)).getName());

		// A structured reference as a file brings it: the data of column Qty, over B2:B3.
		sheet.setFormula(3, 1, "SUM(" + sheet.getName() + "!B2:B3)");
		SheetAreaRef area = (SheetAreaRef) sheet.getCell(3, 1).formula.head;
		TableRefOp ref = new TableRefOp(area.sheetRef, 0, 1, 4, 1, 1, area.row1, area.col1, area.row2, area.col2,
				area.isRow1Relative(), area.isCol1Relative(), area.isRow2Relative(), area.isCol2Relative(),
				area.getType(), area.getAux());
		ref.next = area.next;
		Formula formula = new Formula();
		formula.head = ref;
		formula.finish();
		sheet.setFormula(3, 1, formula);
		book.recalc();

		assertEquals("SUM(Sales[[Qty]])", sheet.getFormula(3, 1));
		assertEquals(7, sheet.getNumber(3, 1), 0);
	}
}
