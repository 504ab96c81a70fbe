/*
 * Builds a small xlsx package in memory from literal XML parts and reads it through
 * TestBooks.readXlsx into a book whose sheet Pivot carries a pivot table over Data!A1:B4. The
 * tests then edit source cells, call refresh on the book's shape list, and write the book with
 * PackageContext or RecordWriter before reading it back. assertTotals checks the table's own
 * values and GETPIVOTDATA against them. Malformed variants come from one text replacement applied
 * to every part, so each differs from the base file in a single spot.
 */
package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.readXlsx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Pivot tables in xlsx files: read, asked with GETPIVOTDATA, refreshed from their source, written back. */
public class PivotFileTest {

	private static final String M = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	private static final String P = "http://schemas.openxmlformats.org/package/2006/relationships";

	/**
	 * Arguments come in triples of id, type suffix and target; the suffix is appended to R, so
	 * "/worksheet" becomes the full relationship type.
	 */
	private static String rels(String... idTypeTarget) {
		StringBuilder x = new StringBuilder("<Relationships xmlns=\"" + P + "\">");
		for (int i = 0; i < idTypeTarget.length; i += 3) {
			x.append("<Relationship Id=\"").append(idTypeTarget[i]).append("\" Type=\"").append(R).append(idTypeTarget[i + 1])
					.append("\" Target=\"").append(idTypeTarget[i + 2]).append("\"/>");
		}
		return x.append("</Relationships>").toString();
	}

	/**
	 * Column A is always an inline string; column B is a numeric <v> cell only when b is all
	 * digits. So row(2, "East", "10") stores the number 10, while "Amount" stays text.
	 */
	private static String row(int r, String a, String b) {
		return "<row r=\"" + r + "\"><c r=\"A" + r + "\" t=\"inlineStr\"><is><t>" + a + "</t></is></c><c r=\"B" + r + "\""
				+ (b.matches("[0-9]+") ? "><v>" + b + "</v>" : " t=\"inlineStr\"><is><t>" + b + "</t></is>") + "</c></row>";
	}

	/**
	 * The pivot parts as LibreOffice writes them: Data!A1:B4 holds Region and Amount (East 10, West 20,
	 * East 5); sheet Pivot shows the sum of Amount by Region on A1:B4.
	 */
	private static byte[] libreOfficeFile() throws Exception {
		return libreOfficeFile("", "");
	}

	/** The same file with the text from replaced by to in every part. */
	private static byte[] libreOfficeFile(String from, String to) throws Exception {
		// Paths and contents alternate. Each cache record's x values index the shared items: (0,1)
		// is East and 10, (1,2) is West and 20, and (0,0) is East and 5. That gives East 15, West
		// 20 and a total of 35, the values sheet2 holds as cached cells.
		String[] parts = {
			"_rels/.rels", rels("rId1", "/officeDocument", "xl/workbook.xml"),
			"xl/workbook.xml", "<workbook xmlns=\"" + M + "\" xmlns:r=\"" + R + "\"><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId2\"/>"
					+ "<sheet name=\"Pivot\" sheetId=\"2\" r:id=\"rId3\"/></sheets><pivotCaches><pivotCache cacheId=\"1\" r:id=\"rId5\"/></pivotCaches></workbook>",
			"xl/_rels/workbook.xml.rels", rels("rId2", "/worksheet", "worksheets/sheet1.xml", "rId3", "/worksheet", "worksheets/sheet2.xml",
					"rId5", "/pivotCacheDefinition", "pivotCache/pivotCacheDefinition1.xml"),
			"xl/worksheets/sheet1.xml", "<worksheet xmlns=\"" + M + "\"><sheetData>" + row(1, "Region", "Amount") + row(2, "East", "10")
					+ row(3, "West", "20") + row(4, "East", "5") + "</sheetData></worksheet>",
			"xl/worksheets/sheet2.xml", "<worksheet xmlns=\"" + M + "\"><sheetData>" + row(1, "Region", "Sum of Amount") + row(2, "East", "15")
					+ row(3, "West", "20") + row(4, "Total Result", "35") + "</sheetData></worksheet>",
			"xl/worksheets/_rels/sheet2.xml.rels", rels("rId1", "/pivotTable", "../pivotTables/pivotTable1.xml"),
			"xl/pivotCache/pivotCacheDefinition1.xml", "<pivotCacheDefinition xmlns=\"" + M + "\" xmlns:r=\"" + R + "\" r:id=\"rId1\" recordCount=\"3\""
					+ " createdVersion=\"3\"><cacheSource type=\"worksheet\"><worksheetSource ref=\"A1:B4\" sheet=\"Data\"/></cacheSource>"
					+ "<cacheFields count=\"2\"><cacheField name=\"Region\" numFmtId=\"0\"><sharedItems count=\"2\"><s v=\"East\"/><s v=\"West\"/>"
					+ "</sharedItems></cacheField><cacheField name=\"Amount\" numFmtId=\"0\"><sharedItems containsSemiMixedTypes=\"0\""
					+ " containsString=\"0\" containsNumber=\"1\" containsInteger=\"1\" minValue=\"5\" maxValue=\"20\" count=\"3\"><n v=\"5\"/>"
					+ "<n v=\"10\"/><n v=\"20\"/></sharedItems></cacheField></cacheFields></pivotCacheDefinition>",
			"xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels", rels("rId1", "/pivotCacheRecords", "pivotCacheRecords1.xml"),
			"xl/pivotCache/pivotCacheRecords1.xml", "<pivotCacheRecords xmlns=\"" + M + "\" count=\"3\"><r><x v=\"0\"/><x v=\"1\"/></r>"
					+ "<r><x v=\"1\"/><x v=\"2\"/></r><r><x v=\"0\"/><x v=\"0\"/></r></pivotCacheRecords>",
			"xl/pivotTables/pivotTable1.xml", "<pivotTableDefinition xmlns=\"" + M + "\" name=\"PivotTable1\" cacheId=\"1\" applyNumberFormats=\"0\""
					+ " dataCaption=\"Values\" outline=\"1\" compact=\"0\"><location ref=\"A1:B4\" firstHeaderRow=\"1\" firstDataRow=\"1\""
					+ " firstDataCol=\"1\"/><pivotFields count=\"2\"><pivotField axis=\"axisRow\" compact=\"0\" showAll=\"0\"><items count=\"3\">"
					+ "<item x=\"0\"/><item x=\"1\"/><item t=\"default\"/></items></pivotField><pivotField dataField=\"1\" compact=\"0\""
					+ " showAll=\"0\"/></pivotFields><rowFields count=\"1\"><field x=\"0\"/></rowFields><dataFields count=\"1\"><dataField"
					+ " name=\"Sum of Amount\" fld=\"1\" subtotal=\"sum\" numFmtId=\"164\"/></dataFields><pivotTableStyleInfo"
					+ " name=\"PivotStyleLight16\" showRowHeaders=\"1\" showColHeaders=\"1\"/></pivotTableDefinition>",
			"xl/pivotTables/_rels/pivotTable1.xml.rels", rels("rId1", "/pivotCacheDefinition", "../pivotCache/pivotCacheDefinition1.xml") };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		// The replacement touches only part contents, never entry names; every part gets the XML
		// declaration and UTF-8 bytes.
		for (int i = 0; i < parts.length; i += 2) {
			zip.putNextEntry(new ZipEntry(parts[i]));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + parts[i + 1].replace(from, to)).getBytes("UTF-8"));
		}
		// Closing the zip writes its central directory, without which the bytes would not open as
		// a package.
		zip.close();
		return out.toByteArray();
	}

	/**
	 * Writes to memory so a test can reopen the result or read it back as a book.
	 */
	private static byte[] write(Workbook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		return out.toByteArray();
	}

	/** East, West and the grand total, as the table computes them and as GETPIVOTDATA finds them. */
	private static void assertTotals(Workbook book, double east, double west) {
		Cell pivot = book.getSheet(1);
		// Exactly one record means the table was attached to the sheet, rather than left as plain
		// cells.
		assertEquals(1, pivot.getRecordCount());
		com.mirafen.n.biffwriter.SheetRecord table = pivot.getRecord(0);
		assertEquals("PivotTable1", table.getName().toString());
		assertEquals(3, table.getRowAxis().getLineCount());
		// The first argument walks the three row-axis lines in order: East, West, then the grand
		// total.
		assertEquals(east, table.getValue(0, -1, 0), 0);
		assertEquals(west, table.getValue(1, -1, 0), 0);
		assertEquals(east + west, table.getValue(2, -1, 0), 0);
		// The formulas go in A7:A9, below the table's A1:B4, so they do not overwrite it. The
		// second formula names the source field, not the data field, and points at a cell inside
		// the table; it yields the grand total.
		pivot.setFormula(6, 0, "GETPIVOTDATA(\"Sum of Amount\",Pivot!A1,\"Region\",\"West\")");
		pivot.setFormula(7, 0, "GETPIVOTDATA(\"Amount\",$A$3)");
		// North is no item of Region, so GETPIVOTDATA fails and ISERROR gives true, read back as a
		// nonzero number.
		pivot.setFormula(8, 0, "ISERROR(GETPIVOTDATA(\"Sum of Amount\",A1,\"Region\",\"North\"))");
		book.recalc();
		assertEquals(west, pivot.getNumber(6, 0), 0);
		assertEquals(east + west, pivot.getNumber(7, 0), 0);
		assertTrue(pivot.getCell(8, 0).isBool() && pivot.getNumber(8, 0) != 0);
	}

	@Test
	public void pivotTableIsReadOntoItsSheetWithItsCache() throws Exception {
		Workbook book = readXlsx(libreOfficeFile(), null);
		assertTotals(book, 15, 20);
		// The book-level list holds one entry, matching the file's single cache and table.
		assertEquals(1, book.getShapeList().size());
		// A4 and B4 are the cell values stored in the file, read alongside the table.
		assertEquals("Total Result", book.getSheet(1).getText(3, 0));
		assertEquals(35, book.getSheet(1).getNumber(3, 1), 0);
	}

	/** A refresh reads the source range again and shows the new totals on the sheet. */
	@Test
	public void refreshRecomputesFromTheSourceRange() throws Exception {
		Workbook book = readXlsx(libreOfficeFile(), null);
		// B2 goes from 10 to 100 and A3 from West to North. After the refresh, East is 100 + 5 =
		// 105, North is 20 and the total is 125, with the rows in the order checked below.
		book.getSheet(0).setNumber(1, 1, 100);
		book.getSheet(0).setText(2, 0, "North");
		book.getShapeList().refresh();
		Cell pivot = book.getSheet(1);
		assertEquals("East", pivot.getText(1, 0));
		assertEquals(105, pivot.getNumber(1, 1), 0);
		assertEquals("North", pivot.getText(2, 0));
		assertEquals(20, pivot.getNumber(2, 1), 0);
		assertEquals("Total Result", pivot.getText(3, 0));
		assertEquals(125, pivot.getNumber(3, 1), 0);
	}

	/** The written file has the pivot parts and reads back with the same table, cache and records. */
	@Test
	public void pivotTableIsWrittenBackAndReadsAgain() throws Exception {
		Workbook book = readXlsx(libreOfficeFile(), null);
		// B3, West's amount, goes from 20 to 30, so the written file must give totals of 15 and
		// 30.
		book.getSheet(0).setNumber(2, 1, 30);
		book.getShapeList().refresh();
		byte[] data = write(book);
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(data));
		// The records part must exist in the written package, not just the cache definition.
		assertNotNull(pkg.getInputStream("xl/pivotCache/pivotCacheRecords1.xml"));
		pkg.close();
		Workbook back = readXlsx(data, null);
		assertTotals(back, 15, 30);
		// B4, the second East row, goes from 5 to 1, so East becomes 10 + 1 = 11 after the
		// refresh.
		back.getSheet(0).setNumber(3, 1, 1);
		back.getShapeList().refresh();
		assertEquals(11, back.getSheet(1).getNumber(1, 1), 0);
	}

	/** A field name with an ampersand is written escaped and reads back, in the cache and in the data field's name. */
	@Test
	public void fieldNameWithAmpersandIsWrittenBackAndReadsAgain() throws Exception {
		// The pattern Amount" matches the cache field's name and the data field's name "Sum of
		// Amount", but not the sheet cells, whose text ends before "</t>". The entity decodes to
		// R&D on reading, so the writer must escape it again for the second read to work.
		Workbook back = readXlsx(write(readXlsx(libreOfficeFile("Amount\"", "R&amp;D\""), null)), null);
		assertEquals(1, back.getSheet(1).getRecordCount());
		com.mirafen.n.biffwriter.SheetRecord table = back.getSheet(1).getRecord(0);
		assertEquals("R&D", table.getField(1).getCacheField().getName().toString());
		assertEquals(35, table.getValue(2, -1, 0), 0);
	}

	/** An items count that differs from the item children leaves the table's cells as values and the rest of the file read. */
	@Test
	public void pivotFieldWithWrongItemCountKeepsItsCells() throws Exception {
		Workbook book = readXlsx(libreOfficeFile("<items count=\"3\">", "<items count=\"4\">"), null);
		// The table is dropped, with no record on the sheet, yet the cached cell B4 still reads
		// 35.
		assertEquals(0, book.getSheet(1).getRecordCount());
		assertEquals(35, book.getSheet(1).getNumber(3, 1), 0);
	}

	/** A cache read from a defined name, not a range, is written with the book. */
	@Test
	public void cacheWithANamedSourceIsWrittenBack() throws Exception {
		// The worksheetSource loses its ref and sheet and gets only a name attribute. The test
		// checks that writing still succeeds and that the re-read book keeps its one entry.
		byte[] data = write(readXlsx(libreOfficeFile("ref=\"A1:B4\" sheet=\"Data\"", "name=\"Sales\""), null));
		assertEquals(1, readXlsx(data, null).getShapeList().size());
	}

	/** The xls file holds the pivot cache's stream beside the Workbook stream. */
	@Test
	public void pivotCacheIsWrittenToXls() throws Exception {
		byte[] data = RecordWriter.writeWorkbook(readXlsx(libreOfficeFile(), null));
		// The written bytes are opened as a compound file so the root storage's entries can be
		// listed.
		com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.open(new com.mirafen.h.ChunkedBuffer(data), 0x10);
		try {
			assertTrue(java.util.Arrays.asList(root.list()).contains("_SX_DB_CUR"));
		} finally {
			root.release();
		}
		Workbook back = new Workbook(new CellContext());
		// The xls bytes are read into a fresh book; B4 on the second sheet must still hold 35.
		BookReader.readWorkbook(back, data, null);
		assertEquals(35, back.getSheet(1).getNumber(3, 1), 0);
	}

	/** A #N/A in the source range goes into the xls cache as an SXERR record with #N/A's file code, 0x2A. */
	@Test
	public void errorInTheSourceIsWrittenToXlsWithItsCode() throws Exception {
		Workbook book = readXlsx(libreOfficeFile(), null);
		// B3 becomes #N/A. The recalc gives the cell its error value before the refresh copies the
		// source into the cache.
		book.getSheet(0).setFormula(2, 1, "NA()");
		book.recalc();
		book.getShapeList().refresh();
		com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.open(new com.mirafen.h.ChunkedBuffer(RecordWriter.writeWorkbook(book)), 0x10);
		com.mirafen.h.StorageFolder caches = root.createFolder("_SX_DB_CUR", 0x10);
		// The first entry of the cache storage is opened and read whole into records.
		com.mirafen.h.ReadWriteStream stream = caches.createOutput(caches.list()[0], 0x10);
		byte[] records = new byte[(int) stream.length()];
		stream.read(records, 0, records.length);
		stream.release();
		caches.release();
		root.release();
		java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(records).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		int code = -1;
		// Each record starts with two little-endian 16-bit fields, type and length; fewer than
		// four remaining bytes ends the scan.
		while (in.remaining() >= 4) {
			int type = in.getShort() & 0xFFFF, length = in.getShort() & 0xFFFF;
			// The code is peeked at the body start without moving the position, so the skip below
			// still lands on the next header. If several such records appear, the last one wins;
			// if none does, code stays -1 and the assertion fails.
			if (type == 0x00CB)
				code = in.getShort(in.position());
			in.position(in.position() + length);
		}
		assertEquals(0x2A, code);
	}
}
