package com.mirafen.sheet;

import com.mirafen.core.TextBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes BIFF8 records: each record is a header (type and body length, two bytes each, little
 * endian) followed by its body. beginRecord/endRecord bracket a body; the length is filled in by
 * endRecord. Earlier bytes can be patched by moving the stream position back and forth.
 * A writer also carries the field set of the record it was made for ({@link #getFields}).
 */
public class RecordWriter {

	/** Highest row and column index a BIFF8 sheet can address. */
	public static final int ROW_LIMIT = 65535;
	public static final int COLUMN_LIMIT = 255;

	private final Workbook workbook;
	private final RecordFields fields = new RecordFields();
	private byte[] buffer = new byte[256];
	/** Bytes written to the stream. */
	private int size;
	/** Where the next byte goes; below size while patching. */
	private int position;
	/** Start of the open record's header, or -1. */
	private int recordStart = -1;
	private int skippedTables;
	/** The string given to prepareString, for writeStringFlags and writeStringChars. */
	private String pending = "";

	public RecordWriter(Workbook workbook) {
		this.workbook = workbook;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	/** Told about the pivot cache sources written; none for a plain writer. */
	public SheetListener getListener() {
		return null;
	}

	public RecordFields getFields() {
		return fields;
	}

	/** Forgets the fields and everything written. */
	public void clear() {
		fields.clear();
		size = 0;
		position = 0;
		recordStart = -1;
		pending = "";
	}

	/**
	 * Applies the set fields to every range of the sheet: a flag bit for each set field (0x1 for
	 * TYPE, 0x2 for STATE).
	 */
	public void applyTo(Spreadsheet sheet) throws com.mirafen.CellException {
		int flags = 0;
		if (fields.isSet(FieldKey.TYPE))
			flags |= 0x1;
		if (fields.isSet(FieldKey.STATE))
			flags |= 0x2;
		if (flags != 0)
			sheet.setFlagsAll((short) flags);
	}

	public int getRowLimit() {
		return ROW_LIMIT;
	}

	public int getColumnLimit() {
		return COLUMN_LIMIT;
	}

	/** Notes a table left out because it lies beyond the limits. */
	public void skipTable() {
		skippedTables++;
	}

	public int getSkippedTables() {
		return skippedTables;
	}

	public void beginRecord(int type) {
		if (recordStart >= 0)
			throw new IllegalStateException("record " + type + " begun inside another record");
		position = size;
		recordStart = position;
		writeWord(type);
		writeWord(0);
	}

	public void endRecord() {
		if (recordStart < 0)
			throw new IllegalStateException("no record to end");
		int length = size - recordStart - 4;
		if (length > 8224)
			throw new IllegalStateException("record body of " + length + " bytes exceeds 8224");
		buffer[recordStart + 2] = (byte) length;
		buffer[recordStart + 3] = (byte) (length >> 8);
		recordStart = -1;
		position = size;
	}

	/** Bytes written to the body of the open record so far. */
	public int getRecordLength() {
		return recordStart < 0 ? 0 : size - recordStart - 4;
	}

	public int getStreamPosition() {
		return position;
	}

	/** Moves the write position to an earlier byte to patch it, or back to the end. */
	public void setStreamPosition(int newPosition) {
		if (newPosition < 0 || newPosition > size)
			throw new IndexOutOfBoundsException("stream position " + newPosition + " outside 0.." + size);
		position = newPosition;
	}

	/** Ends a patch: the bytes written since setStreamPosition must lie inside the stream. */
	public void commitPatch() {
		if (position > size)
			throw new IllegalStateException("patch ran past the end of the stream");
	}

	private void put(int value) {
		if (position == buffer.length) {
			byte[] grown = new byte[buffer.length * 2];
			System.arraycopy(buffer, 0, grown, 0, size);
			buffer = grown;
		}
		buffer[position++] = (byte) value;
		if (position > size)
			size = position;
	}

	public void writeByte(byte value) {
		put(value);
	}

	public void writeSignedByte(byte value) {
		put(value);
	}

	public void writeShort(short value) {
		put(value);
		put(value >> 8);
	}

	/** The low 16 bits of value. */
	public void writeWord(int value) {
		put(value);
		put(value >> 8);
	}

	public void writeInt(int value) {
		put(value);
		put(value >> 8);
		put(value >> 16);
		put(value >> 24);
	}

	public void writeDouble(double value) {
		long bits = Double.doubleToLongBits(value);
		writeInt((int) bits);
		writeInt((int) (bits >>> 32));
	}

	public void write(byte[] bytes) {
		for (byte b : bytes)
			put(b);
	}

	public void writeRowNumber(int row) {
		writeWord(row);
	}

	public void writeColumnNumber(int column) {
		writeWord(column);
	}

	/** An index into a list (item, field or cache index), two bytes. */
	public void writeIndex(int index) {
		writeWord(index);
	}

	/**
	 * Takes the string that writeStringFlags and writeStringChars write next; a null string is
	 * written as empty. Returns its length in characters.
	 */
	public int prepareString(java.lang.Object text) {
		pending = text == null ? "" : text.toString();
		return pending.length();
	}

	private boolean isWide() {
		for (int i = 0; i < pending.length(); i++) {
			if (pending.charAt(i) > 0xff)
				return true;
		}
		return false;
	}

	/** The option byte of the prepared string: 1 when it needs 16-bit characters, else 0. */
	public void writeStringFlags() {
		put(isWide() ? 1 : 0);
	}

	/** The characters of the prepared string, one byte each unless it needs 16 bits. */
	public void writeStringChars() {
		boolean wide = isWide();
		for (int i = 0; i < pending.length(); i++) {
			char c = pending.charAt(i);
			put(c);
			if (wide)
				put(c >> 8);
		}
	}

	/** A string with a two-byte length, its option byte and its characters. */
	public void writeString(String text) {
		writeWord(prepareString(text));
		writeStringFlags();
		writeStringChars();
	}

	/** Like writeString; a null text is written as length 0xFFFF with no characters. */
	public void writeText(java.lang.Object text) {
		if (text == null) {
			writeWord(0xffff);
			return;
		}
		writeString(text instanceof TextBuffer ? text.toString() : String.valueOf(text));
	}

	/** The bytes written so far. */
	public byte[] toByteArray() {
		byte[] bytes = new byte[size];
		System.arraycopy(buffer, 0, bytes, 0, size);
		return bytes;
	}

	// ---------------------------------------------------------------- a workbook as a BIFF8 (xls) file

	/** The BIFF8 standard palette, colour indexes 8 to 63. */
	static final int[] DEFAULT_PALETTE = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF,
			0x00FFFF, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080, 0x9999FF,
			0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF, 0x000080, 0xFF00FF, 0xFFFF00,
			0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF, 0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF,
			0xFF99CC, 0xCC99FF, 0xFFCC99, 0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699,
			0x969696, 0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333};

	/** The tables of the globals as they are written: fonts, formats, palette, strings, names and add-in function names. */
	private static final class BookTables {
		final ArrayList<com.mirafen.border.TextStyle> fonts = new ArrayList<com.mirafen.border.TextStyle>();
		final ArrayList<ShapeRecord> xfs = new ArrayList<ShapeRecord>();
		final java.util.LinkedHashMap<String, Integer> formats = new java.util.LinkedHashMap<String, Integer>();
		final int[] palette = DEFAULT_PALETTE.clone();
		int nextColor = 63;
		final ArrayList<String> strings = new ArrayList<String>();
		final HashMap<String, Integer> stringIndex = new HashMap<String, Integer>();
		final ArrayList<DefinedName> names = new ArrayList<DefinedName>();
		final ArrayList<String> addIns = new ArrayList<String>();
	}

	/**
	 * Writes the book as an Excel 97 file: a Workbook stream of BIFF8 records (globals, then a
	 * substream for each sheet) in an OLE2 compound file. Formulas go in as parsed tokens when they
	 * use what the token writer knows (references, names, operators and the listed functions);
	 * any other formula keeps its last value only.
	 */
	public static byte[] writeWorkbook(Workbook book) throws java.io.IOException {
		return writeWorkbook(book, null);
	}

	/** As writeWorkbook(book); with a password, the records are RC4-encrypted (a FILEPASS record follows the first BOF). */
	public static byte[] writeWorkbook(Workbook book, String password) throws java.io.IOException {
		return writeWorkbook(book, password, null);
	}

	/** As writeWorkbook(book, password), with the grid lines, zoom and frozen panes of the view's options (or null) for the active sheet. */
	public static byte[] writeWorkbook(Workbook book, String password, ViewOptions view) throws java.io.IOException {
		BookTables t = new BookTables();
		collectFormats(book, t);
		for (int i = 0; i < book.getNameCount(); i++) {
			DefinedName n = book.getDefinedNameRecord(i);
			if ((n.getFlags() & DefinedName.BUILTIN) == 0 && n.formula != null)
				t.names.add(n);
		}
		// the sheets first, so the strings table holds all their strings
		ArrayList<byte[]> sheets = new ArrayList<byte[]>();
		for (int i = 0; i < book.getSheetCount(); i++)
			sheets.add(writeSheet(book, book.getSheet(i), t, book.getSheet(i) == book.getActiveSheet() ? view : null));
		// the compound file holds the Workbook stream and the pivot caches' streams
		com.mirafen.h.ChunkedBuffer file = new com.mirafen.h.ChunkedBuffer();
		com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.create(file, 0x12);
		RecordWriter w = new MergeContext(book, root);
		w.beginRecord(0x0809);
		w.writeWord(0x0600);
		w.writeWord(0x0005);
		w.writeWord(0x0DBB);
		w.writeWord(0x07CC);
		w.writeInt(0x41);
		w.writeInt(0x06);
		w.endRecord();
		byte[] keyBase = null;
		int encryptFrom = 0;
		if (password != null && password.length() > 0) {
			byte[] salt = new byte[16], verifier = new byte[16];
			java.security.SecureRandom random = new java.security.SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(verifier);
			keyBase = rc4KeyBase(password, salt);
			byte[] check = new byte[32];
			System.arraycopy(verifier, 0, check, 0, 16);
			System.arraycopy(md5(verifier), 0, check, 16, 16);
			Rc4Stream rc4 = new Rc4Stream(keyBase);
			rc4.apply(check, 0, 32, true);
			w.beginRecord(0x002F);
			w.writeWord(1);
			w.writeWord(1);
			w.writeWord(1);
			w.write(salt);
			w.write(check);
			w.endRecord();
			encryptFrom = w.getStreamPosition();
		}
		w.record(0x0042, 1200);
		w.beginRecord(0x003D);
		for (int v : new int[] {0, 0, 0x3000, 0x2000, 0x38})
			w.writeWord(v);
		w.writeWord(Math.max(0, book.getActiveSheetIndex()));
		w.writeWord(0);
		w.writeWord(1);
		w.writeWord(0x258);
		w.endRecord();
		w.record(0x0022, 0);
		for (int i = 0; i < t.fonts.size(); i++)
			w.writeFont(t.fonts.get(i), t);
		for (java.util.Map.Entry<String, Integer> f : t.formats.entrySet()) {
			w.beginRecord(0x041E);
			w.writeWord(f.getValue());
			w.writeString(f.getKey());
			w.endRecord();
		}
		for (int i = 0; i < 15; i++) {
			w.beginRecord(0x00E0);
			w.writeWord(0);
			w.writeWord(0);
			w.writeWord(0xFFF5);
			w.writeWord(0x20);
			w.writeWord(i == 0 ? 0 : 0xF400);
			w.writeInt(0);
			w.writeInt(0);
			w.writeWord(0x20C0);
			w.endRecord();
		}
		for (ShapeRecord f : t.xfs)
			w.writeXf(f, t);
		w.beginRecord(0x0293);
		w.writeWord(0x8000);
		w.writeByte((byte) 0);
		w.writeByte((byte) 0xFF);
		w.endRecord();
		w.beginRecord(0x0092);
		w.writeWord(56);
		for (int rgb : t.palette) {
			w.writeByte((byte) (rgb >> 16));
			w.writeByte((byte) (rgb >> 8));
			w.writeByte((byte) rgb);
			w.writeByte((byte) 0);
		}
		w.endRecord();
		// the pivot caches: a stream id and source record each, their records in _SX_DB_CUR
		try {
			new com.mirafen.n.biffwriter.SheetWriter((MergeContext) w).writeRecords();
		} catch (java.io.IOException e) {
			throw e;
		} catch (Exception e) {
			throw new java.io.IOException(e);
		}
		int[] sheetOffsets = new int[sheets.size()];
		for (int i = 0; i < sheets.size(); i++) {
			w.beginRecord(0x0085);
			sheetOffsets[i] = w.getStreamPosition();
			w.writeInt(0);
			w.writeWord(book.getSheet(i).getHiddenState());
			w.writeByte((byte) w.prepareString(book.getSheet(i).getName()));
			w.writeStringFlags();
			w.writeStringChars();
			w.endRecord();
		}
		// the names' formulas are compiled before it too: the table holds the external names they use
		ArrayList<FormulaTokens> compilers = new ArrayList<FormulaTokens>();
		ArrayList<byte[]> nameTokens = new ArrayList<byte[]>();
		for (DefinedName n : t.names) {
			Cell at = n.scope != null ? n.scope : book.getSheet(0);
			com.mirafen.core.TextBuffer text = book.getFormulaManager().evaluateRef(n.formula, book, at, 0, 0, book.getSettings());
			compilers.add(new FormulaTokens(book, t, at));
			nameTokens.add(text == null ? null : compilers.get(compilers.size() - 1).compile(text.toString(), true));
		}
		// the internal reference table: one XTI a sheet, then one for the add-in functions' external names
		w.beginRecord(0x01AE);
		w.writeWord(book.getSheetCount());
		w.writeWord(0x0401);
		w.endRecord();
		if (!t.addIns.isEmpty()) {
			w.beginRecord(0x01AE);
			w.writeWord(1);
			w.writeWord(0x3A01);
			w.endRecord();
		}
		for (String name : t.addIns) {
			w.beginRecord(0x0023);
			w.writeWord(0);
			w.writeInt(0);
			w.writeByte((byte) w.prepareString(name));
			w.writeStringFlags();
			w.writeStringChars();
			w.writeWord(2);
			w.writeByte((byte) 0x1C);
			w.writeByte((byte) 0x17);
			w.endRecord();
		}
		w.beginRecord(0x0017);
		w.writeWord(book.getSheetCount() + (t.addIns.isEmpty() ? 0 : 1));
		for (int i = 0; i < book.getSheetCount(); i++) {
			w.writeWord(0);
			w.writeWord(i);
			w.writeWord(i);
		}
		if (!t.addIns.isEmpty()) {
			w.writeWord(1);
			w.writeWord(0xFFFE);
			w.writeWord(0xFFFE);
		}
		w.endRecord();
		for (int i = 0; i < t.names.size(); i++) {
			DefinedName n = t.names.get(i);
			byte[] tokens = nameTokens.get(i);
			w.beginRecord(0x0018);
			w.writeWord(n.isHidden() ? 1 : 0);
			w.writeByte((byte) 0);
			w.writeByte((byte) w.prepareString(n.getName()));
			w.writeWord(compilers.get(i).size);
			w.writeWord(0);
			w.writeWord(n.scope != null ? n.scope.getIndex() + 1 : 0);
			w.writeInt(0);
			w.writeStringFlags();
			w.writeStringChars();
			if (tokens != null)
				w.write(tokens);
			w.endRecord();
		}
		// a sheet's built-in names (print area, print titles...): a one-character name, the id
		for (int i = 0; i < book.getNameCount(); i++) {
			DefinedName n = book.getDefinedNameRecord(i);
			int id = PackageContext.builtinId(n.getName());
			if ((n.getFlags() & DefinedName.BUILTIN) == 0 || id < 0 || n.scope == null || n.formula == null)
				continue;
			com.mirafen.core.TextBuffer text = book.getFormulaManager().evaluateRef(n.formula, book, n.scope, 0, 0, book.getSettings());
			FormulaTokens compiler = new FormulaTokens(book, t, n.scope);
			byte[] tokens = text == null ? null : compiler.compile(biffArea(text.toString()), true);
			if (tokens == null)
				continue;
			w.beginRecord(0x0018);
			w.writeWord(0x20 | (id == 13 && n.isHidden() ? 1 : 0));
			w.writeByte((byte) 0);
			w.writeByte((byte) 1);
			w.writeWord(compiler.size);
			w.writeWord(0);
			w.writeWord(n.scope.getIndex() + 1);
			w.writeInt(0);
			w.writeByte((byte) 0);
			w.writeByte((byte) id);
			w.write(tokens);
			w.endRecord();
		}
		w.writeStrings(t.strings);
		w.record(0x000A, -1);
		for (int i = 0; i < sheets.size(); i++) {
			int start = w.getStreamPosition();
			w.setStreamPosition(sheetOffsets[i]);
			w.writeInt(start);
			w.setStreamPosition(start);
			w.commitPatch();
			w.write(sheets.get(i));
		}
		com.mirafen.h.ReadWriteStream stream = root.openOutput("Workbook", 0x12);
		byte[] bytes = w.toByteArray();
		if (keyBase != null)
			cryptRecords(bytes, encryptFrom, keyBase);
		stream.write(bytes, 0, bytes.length);
		stream.release();
		root.release();
		return file.toByteArray();
	}

	/** A record with no body (value -1) or a two-byte one. */
	private void record(int type, int value) {
		beginRecord(type);
		if (value >= 0)
			writeWord(value);
		endRecord();
	}

	/** A built-in name's reference in BIFF8's bounds: whole rows end at column IV, whole columns at row 65536. */
	static String biffArea(String text) {
		return PackageContext.unqualify(text).replace("$XFD$", "$IV$").replaceAll("\\$" + Cell.MAX_ROWS + "(?![0-9])", "\\$" + (ROW_LIMIT + 1));
	}

	/** A page breaks record: the rows (columns) a new page starts at, each across the whole sheet. */
	private void writeBreaks(int type, java.util.TreeSet<Integer> breaks, int limit, int across) {
		java.util.SortedSet<Integer> written = breaks.headSet(limit, true);
		if (written.isEmpty())
			return;
		beginRecord(type);
		writeWord(written.size());
		for (int at : written) {
			writeWord(at);
			writeWord(0);
			writeWord(across);
		}
		endRecord();
	}

	/** Gathers the formats of the cells (the default first) and their fonts and number formats. */
	private static void collectFormats(Workbook book, BookTables t) {
		t.fonts.add(book.getDefaultFont());
		t.xfs.add(book.getDefaultFormat());
		for (int s = 0; s < book.getSheetCount(); s++) {
			Cell sheet = book.getSheet(s);
			for (int r = 0; r <= Math.min(sheet.getLastRow(), ROW_LIMIT); r++) {
				SheetRow row = sheet.existingRow(r);
				for (int c = 0; row != null && c < Math.min(row.size, COLUMN_LIMIT + 1); c++) {
					CellData d = sheet.getCell(r, c);
					if (d != null && d.format != null)
						xfIndex(book, t, d.format);
				}
			}
		}
	}

	/** The XF index of a cell format (cell XFs follow the 15 style XFs). */
	private static int xfIndex(Workbook book, BookTables t, ShapeRecord f) {
		if (f == null)
			return 15;
		for (int i = 0; i < t.xfs.size(); i++) {
			if (t.xfs.get(i) == f || t.xfs.get(i).sameAs(f))
				return 15 + i;
		}
		com.mirafen.border.TextStyle font = f.font != null ? f.font : book.getDefaultFont();
		if (t.fonts.indexOf(font) < 0)
			t.fonts.add(font);
		if (f.criteria != null && !f.criteria.isDefault()) {
			com.mirafen.core.TextBuffer code = new com.mirafen.core.TextBuffer();
			f.criteria.format(book.getContext(), book.getSettings(), code);
			if (!t.formats.containsKey(code.toString()))
				t.formats.put(code.toString(), 164 + t.formats.size());
		}
		t.xfs.add(f);
		return 15 + t.xfs.size() - 1;
	}

	/** The palette index of a colour; an rgb colour takes a palette slot of its own. */
	private static int colorIndex(com.mirafen.border.PaletteColor color, BookTables t, int auto) {
		if (color == null || color.isAuto())
			return auto;
		if (color.isIndexOnly())
			return color.value() & 0x7F;
		int rgb = color.getRgb() & 0xFFFFFF;
		for (int i = 63; i > t.nextColor; i--) {
			if (t.palette[i - 8] == rgb)
				return i;
		}
		if (t.nextColor < 8)
			return auto;
		t.palette[t.nextColor - 8] = rgb;
		return t.nextColor--;
	}

	private void writeFont(com.mirafen.border.TextStyle font, BookTables t) {
		beginRecord(0x0031);
		writeWord(font.fontSize > 0 ? font.fontSize : 200);
		writeWord((font.bold ? 1 : 0) | (font.italic ? 2 : 0) | (font.strikethrough ? 8 : 0) | (font.outline ? 0x10 : 0) | (font.shadow ? 0x20 : 0));
		writeWord(colorIndex(font.getShadowColorValue(), t, 0x7FFF));
		writeWord(font.bold ? 700 : 400);
		writeWord(font.superscript ? 1 : font.subscript ? 2 : 0);
		writeByte((byte) (font.isUnderline() ? 1 : 0));
		writeByte((byte) 0);
		writeByte((byte) font.charset);
		writeByte((byte) 0);
		writeByte((byte) prepareString(font.fontName == null ? "Arial" : font.fontName));
		writeStringFlags();
		writeStringChars();
		endRecord();
	}

	private void writeXf(ShapeRecord f, BookTables t) {
		Workbook book = getWorkbook();
		int font = t.fonts.indexOf(f.font != null ? f.font : book.getDefaultFont());
		int format = 0;
		if (f.criteria != null && !f.criteria.isDefault()) {
			com.mirafen.core.TextBuffer code = new com.mirafen.core.TextBuffer();
			f.criteria.format(book.getContext(), book.getSettings(), code);
			format = t.formats.get(code.toString());
		}
		com.mirafen.border.CellBorders b = f.border;
		beginRecord(0x00E0);
		writeWord(font >= 4 ? font + 1 : font);
		writeWord(format);
		writeWord((f.isLocked() ? 1 : 0) | (f.hiddenFormula ? 2 : 0));
		com.mirafen.border.TextStyle style = f.font != null ? f.font : book.getDefaultFont();
		writeByte((byte) (f.getPrefixIndex() & 7 | (style.wrapped ? 8 : 0) | (style.verticalAlignment & 7) << 4));
		writeByte((byte) 0);
		writeByte((byte) 0);
		writeByte((byte) 0xF8);
		writeInt((b.leftStyle & 0xF) | (b.rightStyle & 0xF) << 4 | (b.topStyle & 0xF) << 8 | (b.bottomStyle & 0xF) << 12
				| colorIndex(b.leftEdge, t, 64) << 16 | colorIndex(b.rightEdge, t, 64) << 23);
		writeInt(colorIndex(b.topEdge, t, 64) | colorIndex(b.bottomEdge, t, 64) << 7 | colorIndex(b.diagonalEdge, t, 64) << 14
				| (b.diagonalStyle & 0xF) << 21 | (f.fillPattern & 0x3F) << 26);
		writeWord(colorIndex(f.fillColor, t, 64) | colorIndex(f.patternColor, t, 65) << 7);
		endRecord();
	}

	/** The shared strings table, continued in CONTINUE records as it grows past a record. */
	private void writeStrings(ArrayList<String> strings) {
		beginRecord(0x00FC);
		writeInt(strings.size());
		writeInt(strings.size());
		for (String s : strings) {
			boolean wide = prepareString(s) > 0 && isWide();
			if (getRecordLength() + 4 > 8224) {
				endRecord();
				beginRecord(0x003C);
			}
			writeWord(s.length());
			writeStringFlags();
			for (int i = 0; i < s.length(); i++) {
				if (getRecordLength() + (wide ? 2 : 1) > 8224) {
					endRecord();
					beginRecord(0x003C);
					writeByte((byte) (wide ? 1 : 0));
				}
				char c = s.charAt(i);
				writeByte((byte) c);
				if (wide)
					writeByte((byte) (c >> 8));
			}
		}
		endRecord();
	}

	private static byte[] writeSheet(Workbook book, Cell sheet, BookTables t, ViewOptions view) throws java.io.IOException {
		// the hyperlink writer writes to the merge context of a saved stream
		MergeContext context = new MergeContext(book, null);
		RecordWriter w = context;
		w.beginRecord(0x0809);
		w.writeWord(0x0600);
		w.writeWord(0x0010);
		w.writeWord(0x0DBB);
		w.writeWord(0x07CC);
		w.writeInt(0x41);
		w.writeInt(0x06);
		w.endRecord();
		int lastRow = Math.min(sheet.getLastRow(), ROW_LIMIT);
		int lastCol = Math.min(sheet.getLastColumn(), COLUMN_LIMIT);
		if (sheet.rowAxis.getDefaultSize() != Cell.DEFAULT_ROW_HEIGHT) {
			w.beginRecord(0x0225);
			w.writeWord(1);
			w.writeWord(sheet.rowAxis.getDefaultSize());
			w.endRecord();
		}
		// the page setup: WSBOOL (fit to pages), PRINTHEADERS (row and column headings, one flag), PRINTGRIDLINES,
		// page breaks, header, footer, margins and SETUP
		SheetPageSetup setup = sheet.getPageSetup();
		w.record(0x0081, 0x04C1 | (setup.fitToPage ? 0x100 : 0));
		w.record(0x002A, setup.isPrintHeadings() ? 1 : 0);
		w.record(0x002B, setup.isPrintGridlines() ? 1 : 0);
		w.writeBreaks(0x001B, setup.rowBreaks, ROW_LIMIT, COLUMN_LIMIT);
		w.writeBreaks(0x001A, setup.colBreaks, COLUMN_LIMIT, ROW_LIMIT);
		String[] headerFooter = {setup.header, setup.footer};
		for (int i = 0; i < 2; i++) {
			String text = headerFooter[i];
			w.beginRecord(0x0014 + i);
			if (text.length() > 0)
				w.writeString(text.length() > 255 ? text.substring(0, 255) : text);
			w.endRecord();
		}
		double[] margins = {setup.getLeftMargin(), setup.getRightMargin(), setup.getTopMargin(), setup.getBottomMargin()};
		for (int i = 0; i < 4; i++) {
			w.beginRecord(0x0026 + i);
			w.writeDouble(margins[i]);
			w.endRecord();
		}
		w.beginRecord(0x00A1);
		w.writeWord(setup.getPaperSize());
		w.writeWord(setup.getScalePercent());
		w.writeWord(setup.getFirstPageNumber());
		w.writeWord(setup.getHorizontalPages());
		w.writeWord(setup.getVerticalPages());
		w.writeWord((setup.leftToRight ? 1 : 0) | (setup.isLandscape() ? 0 : 2) | (setup.isBlackAndWhite() ? 8 : 0) | (setup.isAutoFirstPageNumber() ? 0 : 0x80));
		w.writeWord(setup.horizontalDpi);
		w.writeWord(setup.verticalDpi);
		w.writeDouble(setup.getHeaderMargin());
		w.writeDouble(setup.getFooterMargin());
		w.writeWord(setup.getCopies());
		w.endRecord();
		if (sheet.isProtected()) {
			w.record(0x0012, 1);
			if (sheet.passwordHash() != 0)
				w.record(0x0013, sheet.passwordHash());
		}
		if (sheet.columnAxis.getDefaultSize() != Cell.DEFAULT_COLUMN_WIDTH)
			w.record(0x0099, Math.min(sheet.columnAxis.getDefaultSize(), 0xFFFF));
		Cell.Axis cols = sheet.columnAxis;
		for (int c = 0; c < Math.min(Math.max(Math.max(cols.sizes.length, cols.hidden.length), sheet.getLastOutlined(false) + 1), COLUMN_LIMIT + 1); c++) {
			boolean sized = c < cols.sizes.length && cols.sizes[c] > 0;
			int level = sheet.getOutlineLevel(false, c);
			if (sized || cols.isHidden(c) || level > 0) {
				w.beginRecord(0x007D);
				w.writeWord(c);
				w.writeWord(c);
				w.writeWord(Math.min(cols.getSize(c), 0xFFFF));
				w.writeWord(15);
				w.writeWord((cols.isHidden(c) ? 1 : 0) | (sized ? 2 : 0) | Math.min(level, 7) << 8);
				w.writeWord(0);
				w.endRecord();
			}
		}
		CellRange filter = sheet.getPivotTable().getRange();
		if (filter != null) {
			// AUTOFILTERINFO: the filter's buttons over its columns (its range is the _FilterDatabase name)
			w.beginRecord(0x009D);
			w.writeWord(filter.getLastCol() - filter.getFirstCol() + 1);
			w.endRecord();
		}
		w.beginRecord(0x0200);
		w.writeInt(0);
		w.writeInt(lastRow + 1);
		w.writeWord(0);
		w.writeWord(lastCol + 1);
		w.writeWord(0);
		w.endRecord();
		Cell.Axis rows = sheet.rowAxis;
		int sizedRows = Math.min(Math.max(Math.max(rows.sizes.length, rows.hidden.length) - 1, sheet.getLastOutlined(true)), ROW_LIMIT);
		for (int r = 0; r <= Math.max(lastRow, sizedRows); r++) {
			boolean sized = r < rows.sizes.length && rows.sizes[r] > 0;
			SheetRow row = sheet.existingRow(r);
			int level = sheet.getOutlineLevel(true, r);
			if (row == null && !sized && !rows.isHidden(r) && level == 0)
				continue;
			w.beginRecord(0x0208);
			w.writeWord(r);
			w.writeWord(0);
			w.writeWord(row == null ? 0 : Math.min(row.size, COLUMN_LIMIT + 1));
			w.writeWord(rows.getSize(r) & 0x7FFF);
			w.writeInt(0);
			w.writeWord(0x100 | (sized ? 0x40 : 0) | (rows.isHidden(r) ? 0x20 : 0) | Math.min(level, 7));
			w.writeWord(15);
			w.endRecord();
		}
		for (int r = 0; r <= lastRow; r++) {
			SheetRow row = sheet.existingRow(r);
			for (int c = 0; row != null && c < Math.min(row.size, COLUMN_LIMIT + 1); c++) {
				CellData d = sheet.getCell(r, c);
				if (d != null)
					w.writeCell(book, sheet, d, r, c, t);
			}
		}
		// WINDOW2 (grid lines 2, frozen 0x108) and SCL (the zoom) of the view's sheet, PANE (the sheet's frozen rows and columns)
		int frozenRows = sheet.getFrozenRows(), frozenCols = sheet.getFrozenCols();
		w.beginRecord(0x023E);
		w.writeWord(0x00B6 & (view == null || view.isShowGridLines() ? -1 : ~2) | (frozenRows + frozenCols > 0 ? 0x108 : 0)
				| (sheet.getIndex() == book.getActiveSheetIndex() ? 0x600 : 0));
		w.writeWord(0);
		w.writeWord(0);
		w.writeInt(64);
		w.writeWord(0);
		w.writeWord(0);
		w.writeInt(0);
		w.endRecord();
		if (view != null && view.getZoom() != 100) {
			w.beginRecord(0x00A0);
			w.writeWord(view.getZoom());
			w.writeWord(100);
			w.endRecord();
		}
		if (frozenRows + frozenCols > 0) {
			w.beginRecord(0x0041);
			w.writeWord(frozenCols);
			w.writeWord(frozenRows);
			w.writeWord(frozenRows);
			w.writeWord(frozenCols);
			w.writeWord(frozenRows == 0 ? 1 : frozenCols == 0 ? 2 : 0);
			w.endRecord();
		}
		ArrayList<MergeInfo> merges = new ArrayList<MergeInfo>();
		for (int i = 0; i < sheet.getMergeCount(); i++) {
			MergeInfo m = sheet.getMerge(i);
			if (m.getEndRow() <= ROW_LIMIT && m.getEndCol() <= COLUMN_LIMIT)
				merges.add(m);
		}
		for (int i = 0; i < merges.size(); i += 1026) {
			w.beginRecord(0x00E5);
			w.writeWord(Math.min(1026, merges.size() - i));
			for (MergeInfo m : merges.subList(i, Math.min(i + 1026, merges.size()))) {
				w.writeWord(m.getRow());
				w.writeWord(m.getEndRow());
				w.writeWord(m.getCol());
				w.writeWord(m.getEndCol());
			}
			w.endRecord();
		}
		com.mirafen.n.hyperlink.HyperlinkWriter links = new com.mirafen.n.hyperlink.HyperlinkWriter(context);
		for (HyperlinkRecord link : sheet.getHyperlinks(0, 0, ROW_LIMIT, COLUMN_LIMIT)) {
			if (link.row2 > ROW_LIMIT || link.col2 > COLUMN_LIMIT)
				continue;
			try {
				links.write(asBiffLink(sheet, link));
			} catch (java.io.IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new java.io.IOException("hyperlink at " + PackageContext.ref(link.row1, link.col1) + ": " + e.getMessage(), e);
			}
		}
		if (sheet.isProtected()) {
			// what the protection allows, in a FEATHEADR record of the protection feature
			w.beginRecord(0x0867);
			w.writeWord(0x0867);
			w.write(new byte[10]);
			w.writeWord(2);
			w.writeByte((byte) 1);
			w.writeInt(-1);
			w.writeInt(sheet.allowedOperations & 0x7FFF);
			w.endRecord();
		}
		w.record(0x000A, -1);
		return w.toByteArray();
	}

	/**
	 * A link as the BIFF hyperlink writer takes it: a location in the book is type 0, an address
	 * with a scheme an absolute URL (1), any other address a file path (3 rooted, 4 relative;
	 * Hyperlink.isAbsolutePath is true for a path that is not rooted).
	 */
	private static com.mirafen.n.hyperlink.Hyperlink asBiffLink(Cell sheet, HyperlinkRecord link) {
		if (link instanceof com.mirafen.n.hyperlink.Hyperlink && ((com.mirafen.n.hyperlink.Hyperlink) link).getTarget() != null)
			return (com.mirafen.n.hyperlink.Hyperlink) link;
		com.mirafen.n.hyperlink.Hyperlink h = new com.mirafen.n.hyperlink.Hyperlink(sheet);
		h.setBounds(link.row1, link.col1, link.row2, link.col2);
		String address = link.getAddress();
		if (address == null || address.isEmpty()) {
			h.setTarget(link.getLocation() == null ? "" : link.getLocation());
			h.setType(0);
		} else {
			h.setTarget(address);
			h.setType(address.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") && !address.matches("[A-Za-z]:[\\\\/].*") ? 1
					: com.mirafen.n.hyperlink.Hyperlink.isAbsolutePath(null, address) ? 4 : 3);
		}
		h.setToolTip(link.getToolTip());
		h.setText(link.getText());
		return h;
	}

	private void writeCell(Workbook book, Cell sheet, CellData d, int r, int c, BookTables t) {
		int xf = xfIndex(book, t, d.format);
		byte[] tokens = null;
		FormulaTokens compiler = d.formula == null ? null : new FormulaTokens(book, t, sheet);
		if (d.formula != null) {
			String text = sheet.getFormula(r, c);
			tokens = text == null ? null : compiler.compile(text, false);
		}
		if (tokens != null) {
			beginRecord(0x0006);
			writeWord(r);
			writeWord(c);
			writeWord(xf);
			if (d.isNumber()) {
				writeDouble(d.number);
			} else {
				writeByte((byte) (d.isText() ? 0 : d.isBool() ? 1 : d.isError() ? 2 : 3));
				writeByte((byte) 0);
				writeByte((byte) (d.isBool() ? (int) d.number : d.isError() ? com.mirafen.core.CellValue.codeOf(d.errorCode()) : 0));
				writeByte((byte) 0);
				writeInt(0xFFFF0000);
			}
			writeWord(2);
			writeInt(0);
			writeWord(compiler.size);
			write(tokens);
			endRecord();
			if (d.isText()) {
				beginRecord(0x0207);
				writeString(d.text == null ? "" : d.text.toString());
				endRecord();
			}
			return;
		}
		if (d.isText()) {
			String s = d.text == null ? "" : d.text.toString();
			Integer index = t.stringIndex.get(s);
			if (index == null) {
				index = t.strings.size();
				t.strings.add(s);
				t.stringIndex.put(s, index);
			}
			beginRecord(0x00FD);
			writeWord(r);
			writeWord(c);
			writeWord(xf);
			writeInt(index);
		} else if (d.isNumber()) {
			beginRecord(0x0203);
			writeWord(r);
			writeWord(c);
			writeWord(xf);
			writeDouble(d.number);
		} else if (d.isBool() || d.isError()) {
			beginRecord(0x0205);
			writeWord(r);
			writeWord(c);
			writeWord(xf);
			writeByte((byte) (d.isBool() ? (int) d.number : com.mirafen.core.CellValue.codeOf(d.errorCode())));
			writeByte((byte) (d.isBool() ? 0 : 1));
		} else if (xf != 15) {
			beginRecord(0x0201);
			writeWord(r);
			writeWord(c);
			writeWord(xf);
		} else {
			return;
		}
		endRecord();
	}

	/**
	 * Compiles formula text (without '=') into BIFF8 parsed tokens: numbers, strings, booleans,
	 * errors, array constants, cell and area references (with a sheet: through the XTI of that sheet),
	 * names, the operators, parentheses and the functions of the engine's function table (add-in and
	 * newer functions as function 255 with the external name of the function first).
	 */
	static final class FormulaTokens {
		private final Workbook book;
		private final ArrayList<DefinedName> names;
		private final ArrayList<String> addIns;
		private final Cell sheet;
		private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		/** The values of the array constants, written after the tokens. */
		private final java.io.ByteArrayOutputStream arrays = new java.io.ByteArrayOutputStream();
		/** The length of the tokens that compile gave, without the array values after them. */
		int size;
		private String text;
		private int pos;
		/** In a defined name every reference is written with its sheet. */
		private boolean named;
		/** The list separator joins references (union) here: not between the arguments of a call. */
		private boolean union;

		FormulaTokens(Workbook book, BookTables t, Cell sheet) {
			this.book = book;
			this.names = t.names;
			this.addIns = t.addIns;
			this.sheet = sheet;
		}

		/** The tokens, or null when the formula uses what the writer does not know. */
		byte[] compile(String formula, boolean inName) {
			text = formula;
			pos = 0;
			named = inName;
			union = true;
			try {
				comparison();
				skipSpace();
				if (pos != text.length())
					return null;
				size = out.size();
				out.write(arrays.toByteArray(), 0, arrays.size());
				return out.toByteArray();
			} catch (RuntimeException unknown) {
				return null;
			}
		}

		private void skipSpace() {
			while (pos < text.length() && text.charAt(pos) == ' ')
				pos++;
		}

		private boolean take(String op) {
			skipSpace();
			if (text.startsWith(op, pos)) {
				pos += op.length();
				return true;
			}
			return false;
		}

		private void comparison() {
			concat();
			for (;;) {
				int op = take("<=") ? 0x0A : take(">=") ? 0x0C : take("<>") ? 0x0E : take("<") ? 0x09 : take(">") ? 0x0D
						: take("=") ? 0x0B : 0;
				if (op == 0)
					return;
				concat();
				out.write(op);
			}
		}

		private void concat() {
			additive();
			while (take("&")) {
				additive();
				out.write(0x08);
			}
		}

		private void additive() {
			multiplicative();
			for (;;) {
				int op = take("+") ? 0x03 : take("-") ? 0x04 : 0;
				if (op == 0)
					return;
				multiplicative();
				out.write(op);
			}
		}

		private void multiplicative() {
			power();
			for (;;) {
				int op = take("*") ? 0x05 : take("/") ? 0x06 : 0;
				if (op == 0)
					return;
				power();
				out.write(op);
			}
		}

		private void power() {
			unary();
			while (take("^")) {
				unary();
				out.write(0x07);
			}
		}

		private void unary() {
			if (take("-")) {
				unary();
				out.write(0x13);
			} else if (take("+")) {
				unary();
				out.write(0x12);
			} else {
				union();
				while (take("%"))
					out.write(0x14);
			}
		}

		/** References joined by the list separator (ptgUnion) where no argument list owns it. */
		private void union() {
			intersection();
			while (union && (take(",") || take(";"))) {
				intersection();
				out.write(0x10);
			}
		}

		/** References joined by a space (ptgIsect). */
		private void intersection() {
			primary();
			for (skipSpace(); text.charAt(pos - 1) == ' ' && pos < text.length()
					&& (Character.isLetterOrDigit(text.charAt(pos)) || "$'(".indexOf(text.charAt(pos)) >= 0); skipSpace()) {
				primary();
				out.write(0x0F);
			}
		}

		private void primary() {
			skipSpace();
			if (pos >= text.length())
				throw new IllegalArgumentException("formula ends early");
			char c = text.charAt(pos);
			if (c == '(') {
				pos++;
				boolean outer = union;
				union = true;
				comparison();
				union = outer;
				expect(")");
				out.write(0x15);
			} else if (c == '"') {
				String s = quoted();
				out.write(0x17);
				out.write(s.length());
				boolean wide = false;
				for (int i = 0; i < s.length(); i++)
					wide |= s.charAt(i) > 0xFF;
				out.write(wide ? 1 : 0);
				for (int i = 0; i < s.length(); i++) {
					out.write(s.charAt(i));
					if (wide)
						out.write(s.charAt(i) >> 8);
				}
			} else if (c == '#') {
				for (int code = 1; code < PackageContext.ERROR_TEXTS.length; code++) {
					String error = PackageContext.ERROR_TEXTS[code];
					if (text.regionMatches(true, pos, error, 0, error.length())) {
						pos += error.length();
						out.write(0x1C);
						out.write(com.mirafen.core.CellValue.codeOf((short) code));
						return;
					}
				}
				throw new IllegalArgumentException("unknown error " + text.substring(pos));
			} else if (Character.isDigit(c) || c == '.') {
				int start = pos;
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
					pos++;
				if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
					pos++;
					if (text.charAt(pos) == '+' || text.charAt(pos) == '-')
						pos++;
					while (pos < text.length() && Character.isDigit(text.charAt(pos)))
						pos++;
				}
				double v = Double.parseDouble(text.substring(start, pos));
				if (v == Math.rint(v) && v >= 0 && v <= 0xFFFF) {
					out.write(0x1E);
					writeWord((int) v);
				} else {
					out.write(0x1F);
					long bits = Double.doubleToLongBits(v);
					for (int i = 0; i < 8; i++)
						out.write((int) (bits >>> (8 * i)));
				}
			} else if (c == '{') {
				array();
			} else {
				reference();
			}
		}

		/** A string in double quotes at pos (a doubled quote stands for one), without its quotes. */
		private String quoted() {
			StringBuilder s = new StringBuilder();
			for (pos++;; pos++) {
				if (text.charAt(pos) == '"') {
					if (pos + 1 < text.length() && text.charAt(pos + 1) == '"') {
						s.append('"');
						pos++;
					} else {
						pos++;
						return s.toString();
					}
				} else {
					s.append(text.charAt(pos));
				}
			}
		}

		/** An array constant (columns apart by ',', rows by ';'): ptgArray here, its values after the tokens. */
		private void array() {
			pos++;
			out.write(0x40);
			out.write(new byte[7], 0, 7);
			java.io.ByteArrayOutputStream values = new java.io.ByteArrayOutputStream();
			int count = 0, columns = 0;
			for (char separator = ','; separator != '}'; count++) {
				skipSpace();
				boolean yes = take("TRUE");
				if (text.charAt(pos) == '"') {
					String s = quoted();
					values.write(2);
					values.write(s.length());
					values.write(s.length() >> 8);
					values.write(1);
					for (int i = 0; i < s.length(); i++) {
						values.write(s.charAt(i));
						values.write(s.charAt(i) >> 8);
					}
				} else if (yes || take("FALSE")) {
					values.write(4);
					values.write(yes ? 1 : 0);
					values.write(new byte[7], 0, 7);
				} else {
					int start = pos;
					while ("0123456789.+-Ee".indexOf(text.charAt(pos)) >= 0)
						pos++;
					long bits = Double.doubleToLongBits(Double.parseDouble(text.substring(start, pos)));
					values.write(1);
					for (int i = 0; i < 8; i++)
						values.write((int) (bits >>> (8 * i)));
				}
				skipSpace();
				separator = text.charAt(pos++);
				if (separator == ';' && columns == 0)
					columns = count + 1;
				else if (separator != ',' && separator != ';' && separator != '}')
					throw new IllegalArgumentException("unexpected " + separator);
			}
			columns = columns == 0 ? count : columns;
			arrays.write(columns - 1);
			arrays.write(count / columns - 1);
			arrays.write((count / columns - 1) >> 8);
			arrays.write(values.toByteArray(), 0, values.size());
		}

		private void expect(String s) {
			if (!take(s))
				throw new IllegalArgumentException("expected " + s);
		}

		/** A reference, perhaps with a sheet, a name, a function call or TRUE/FALSE. */
		private void reference() {
			Cell target = null;
			int start = pos;
			if (text.charAt(pos) == '\'') {
				int end = text.indexOf("'!", pos + 1);
				target = book.sheetByName(text.substring(pos + 1, end).replace("''", "'"));
				pos = end + 2;
			} else {
				int bang = pos;
				while (bang < text.length() && (Character.isLetterOrDigit(text.charAt(bang)) || text.charAt(bang) == '_'
						|| text.charAt(bang) == '.'))
					bang++;
				if (bang < text.length() && text.charAt(bang) == '!') {
					target = book.sheetByName(text.substring(pos, bang));
					pos = bang + 1;
				}
			}
			if (pos > start && target == null)
				throw new IllegalArgumentException("unknown sheet");
			int[] first = cell();
			if (first != null) {
				int[] second = null;
				int mark = pos;
				if (take(":")) {
					second = cell();
					if (second == null)
						pos = mark;
				}
				if (target == null && named)
					target = sheet;
				int type = second == null ? (target != null ? 0x3A : 0x24) : (target != null ? 0x3B : 0x25);
				out.write(type);
				if (target != null)
					writeWord(target.getIndex());
				writeWord(first[0]);
				if (second != null)
					writeWord(second[0]);
				writeWord(first[1] | first[2]);
				if (second != null)
					writeWord(second[1] | second[2]);
				return;
			}
			if (target != null)
				throw new IllegalArgumentException("not a reference");
			int end = pos;
			while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'
					|| text.charAt(end) == '.' || text.charAt(end) == '\\'))
				end++;
			String word = text.substring(pos, end);
			if (word.isEmpty())
				throw new IllegalArgumentException("unexpected " + text.charAt(pos));
			pos = end;
			if (take("(")) {
				com.mirafen.formula.BaseFunction f = com.mirafen.formula.BaseFunction.findInTable(null, word, null);
				if (f == null)
					throw new IllegalArgumentException("unknown function " + word);
				// an add-in or newer function: number 255 with its external name first (newer ones named "_xlfn.")
				boolean addIn = f.isExtra();
				if (addIn)
					externalName((f.addIn ? "" : "_xlfn.") + f.name.toUpperCase(java.util.Locale.ROOT));
				int argc = addIn ? 1 : 0;
				boolean outer = union;
				union = false;
				if (!take(")")) {
					do {
						comparison();
						argc++;
					} while (take(",") || take(";"));
					expect(")");
				}
				union = outer;
				// a fixed argument count goes without its count (ptgFunc), any other with it (ptgFuncVar)
				out.write(!addIn && f.minArgs == f.maxArgs ? 0x21 : 0x22);
				if (addIn || f.minArgs != f.maxArgs)
					out.write(argc);
				writeWord(addIn ? 255 : f.typeCode);
			} else if (word.equalsIgnoreCase("TRUE") || word.equalsIgnoreCase("FALSE")) {
				out.write(0x1D);
				out.write(word.equalsIgnoreCase("TRUE") ? 1 : 0);
			} else {
				for (int i = 0; i < names.size(); i++) {
					DefinedName n = names.get(i);
					if (n.getName().equalsIgnoreCase(word) && (n.scope == null || n.scope == sheet)) {
						out.write(0x23);
						writeWord(i + 1);
						writeWord(0);
						return;
					}
				}
				// a name the book does not define (as LET's names) goes as an external name too
				externalName(word);
			}
		}

		/** ptgNameX of an external name of the add-in SUPBOOK, whose XTI follows the sheets'. */
		private void externalName(String name) {
			if (!addIns.contains(name))
				addIns.add(name);
			out.write(0x39);
			writeWord(book.getSheetCount());
			writeWord(addIns.indexOf(name) + 1);
			writeWord(0);
		}

		/** {row, col, relative flags} of a cell address at pos, or null (pos unchanged). */
		private int[] cell() {
			int p = pos;
			int flags = 0xC000;
			if (p < text.length() && text.charAt(p) == '$') {
				flags &= ~0x4000;
				p++;
			}
			int col = 0, letters = 0;
			while (p < text.length() && Character.isLetter(text.charAt(p)) && letters < 3) {
				col = col * 26 + Character.toUpperCase(text.charAt(p)) - 'A' + 1;
				p++;
				letters++;
			}
			if (letters == 0)
				return null;
			if (p < text.length() && text.charAt(p) == '$') {
				flags &= ~0x8000;
				p++;
			}
			int row = 0, digits = 0;
			while (p < text.length() && Character.isDigit(text.charAt(p))) {
				row = row * 10 + text.charAt(p) - '0';
				p++;
				digits++;
			}
			if (digits == 0 || row == 0 || col > COLUMN_LIMIT + 1 || row > ROW_LIMIT + 1
					|| p < text.length() && (Character.isLetterOrDigit(text.charAt(p)) || text.charAt(p) == '(' || text.charAt(p) == '_'))
				return null;
			pos = p;
			return new int[] {row - 1, col - 1, flags};
		}

		private void writeWord(int v) {
			out.write(v);
			out.write(v >> 8);
		}
	}

	// ---------------------------------------------------------------- RC4 encryption of BIFF8 records

	static byte[] md5(byte[]... parts) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			for (byte[] part : parts)
				md.update(part);
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The 40-bit base of the block keys: from the MD5 of the UTF-16 password and the salt. */
	static byte[] rc4KeyBase(String password, byte[] salt) {
		byte[] hash = md5(password.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
		byte[] buffer = new byte[16 * 21];
		for (int i = 0; i < 16; i++) {
			System.arraycopy(hash, 0, buffer, i * 21, 5);
			System.arraycopy(salt, 0, buffer, i * 21 + 5, 16);
		}
		return java.util.Arrays.copyOf(md5(buffer), 5);
	}

	/** The RC4 key stream of a Workbook stream: keyed anew for every block of 1024 bytes. */
	static final class Rc4Stream {
		private final byte[] keyBase;
		private final com.mirafen.encryption.RC4Cipher rc4 = new com.mirafen.encryption.RC4Cipher();
		private int position;

		Rc4Stream(byte[] keyBase) {
			this.keyBase = keyBase;
			rekey(0);
		}

		private void rekey(int block) {
			rc4.setKey(md5(keyBase, new byte[] {(byte) block, (byte) (block >> 8), (byte) (block >> 16), (byte) (block >> 24)}), 16);
		}

		/** Moves on to a stream position (not back). */
		void seek(int to) {
			apply(null, 0, to - position, false);
		}

		/** Encrypts (or decrypts) count bytes at offset, or with change false only moves the key stream on. */
		void apply(byte[] data, int offset, int count, boolean change) {
			for (int i = 0; i < count; i++, position++) {
				if (position > 0 && position % 1024 == 0)
					rekey(position / 1024);
				if (change)
					rc4.encrypt(data, offset + i, offset + i + 1);
				else
					rc4.skip(1);
			}
		}
	}

	/**
	 * Encrypts (or decrypts: RC4 is its own inverse) the record bodies of a Workbook stream from
	 * offset from on. Headers, BOF records and the stream offset of each BOUNDSHEET stay plain; the
	 * key stream runs on over them.
	 */
	static void cryptRecords(byte[] stream, int from, byte[] keyBase) {
		Rc4Stream rc4 = new Rc4Stream(keyBase);
		rc4.seek(from);
		for (int pos = from; pos + 4 <= stream.length;) {
			int type = (stream[pos] & 0xFF) | (stream[pos + 1] & 0xFF) << 8;
			int length = Math.min((stream[pos + 2] & 0xFF) | (stream[pos + 3] & 0xFF) << 8, stream.length - pos - 4);
			rc4.apply(stream, pos, 4, false);
			boolean plain = type == 0x0809 || type == 0x002F || type == 0x00E1 || type == 0x0194 || type == 0x0195
					|| type == 0x0196 || type == 0x0138;
			int skipped = plain ? length : type == 0x0085 ? Math.min(4, length) : 0;
			rc4.apply(stream, pos + 4, skipped, false);
			rc4.apply(stream, pos + 4 + skipped, length - skipped, true);
			pos += 4 + length;
		}
	}
}
