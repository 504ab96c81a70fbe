/*
 * Loads a BIFF8 workbook into a Workbook model. It first copies the "Workbook" (or "Book") stream
 * out of the compound file, then walks the global records to collect fonts, number formats, XF
 * records, palette, sheet entries, shared strings, external references and names. Only after that
 * does it turn the XFs into model formats and replace the book's sheets. Each sheet's substream is
 * read at the offset its sheet record gave. Names are resolved last, once every sheet exists. The
 * fields arrays, sharedFormulas, baseRow/baseCol and lastFormula are set while records are read
 * and then consumed by formula().
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.TextBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads an Excel 97 workbook (BIFF8 records in an OLE2 compound file) into a Workbook: the
 * globals (fonts, formats, XFs, palette, sheets, shared strings, names), then each sheet's
 * substream. Record bodies are read with RecordReader; RecordWriter writes what this reads.
 */
final class BookReader {

	/**
	 * Reads an Excel 97 file (an OLE2 compound file with a Workbook stream of BIFF8 records) into
	 * the book: its sheets, cells, formats, merged areas, column widths, row heights and names.
	 */
	public static void readWorkbook(Workbook book, byte[] file) throws java.io.IOException, CellException {
		// A null password is passed on, and decrypt() then derives the key from its built-in
		// default text.
		readWorkbook(book, file, null);
	}

	/** As readWorkbook(book, file), for a file whose records may be RC4-encrypted with the password. */
	public static void readWorkbook(Workbook book, byte[] file, String password) throws java.io.IOException, CellException {
		readWorkbook(book, file, password, null);
	}

	/** As readWorkbook(book, file, password); the view's options (or null) take the active sheet's grid lines and zoom. */
	public static void readWorkbook(Workbook book, byte[] file, String password, ViewOptions view) throws java.io.IOException, CellException {
		// Parsing uses only the in-memory copy of the stream, because both handles are released
		// before the BookReader is built.
		com.mirafen.h.StorageFolder root = com.mirafen.io.compound.CompoundFile.open(new com.mirafen.h.ChunkedBuffer(file), 0x10);
		byte[] stream;
		try {
			java.util.List<String> entries = java.util.Arrays.asList(root.list());
			// "Workbook" is preferred when the file has both names; any other file is refused.
			String name = entries.contains("Workbook") ? "Workbook" : entries.contains("Book") ? "Book" : null;
			if (name == null)
				throw new java.io.IOException("not an Excel file: it has no Workbook stream");
			com.mirafen.h.ReadWriteStream in = root.createOutput(name, 0x10);
			try {
				// The whole stream is held in one array, so its length must fit an int.
				stream = new byte[(int) in.length()];
				// A read may return fewer bytes than asked, so the loop advances by k until the
				// array is full. A read of zero or fewer bytes means the stream is shorter than it
				// claimed.
				for (int n = 0, k; n < stream.length; n += k) {
					k = in.read(stream, n, stream.length - n);
					if (k <= 0)
						throw new java.io.IOException("the Workbook stream ends early");
				}
			} finally {
				// The inner stream is released before the root folder's finally block runs, so
				// handles close in the reverse order they were opened.
				in.release();
			}
		} finally {
			root.release();
		}
		new BookReader(book, stream, password, view).read();
	}

	private final Workbook book;
	private final byte[] data;
	/**
	 * Each entry is {height, option bits, color index, weight, escapement, underline, 0, charset},
	 * taken in record order and matching fontNames by index.
	 */
	private final ArrayList<int[]> fontRecords = new ArrayList<int[]>();
	private final ArrayList<String> fontNames = new ArrayList<String>();
	/**
	 * The first 20 bytes of each XF body, zero-filled when the record is shorter.
	 */
	private final ArrayList<byte[]> xfRecords = new ArrayList<byte[]>();
	/**
	 * Format codes from FORMAT records, keyed by format index; any index not found here falls back
	 * to PackageContext.builtinFormat.
	 */
	private final HashMap<Integer, String> formats = new HashMap<Integer, String>();
	/**
	 * Starts as the 56 default colors; a PALETTE record overwrites entries from the front.
	 */
	private final int[] palette = RecordWriter.DEFAULT_PALETTE.clone();
	/**
	 * Each sheet's BOF offset within the stream, in the same order as sheetNames and sheetStates.
	 */
	private final ArrayList<Integer> sheetOffsets = new ArrayList<Integer>();
	private final ArrayList<String> sheetNames = new ArrayList<String>();
	private final ArrayList<Integer> sheetStates = new ArrayList<Integer>();
	private final ArrayList<String> strings = new ArrayList<String>();
	/**
	 * One {supbook, first tab, last tab} triple per EXTERNSHEET entry, indexed by the ixti of 3-D
	 * and NameX tokens.
	 */
	private final ArrayList<int[]> xti = new ArrayList<int[]>();
	/** The external names of each SUPBOOK, in the order of the SUPBOOK records. */
	private final ArrayList<ArrayList<String>> externNames = new ArrayList<ArrayList<String>>();
	/** The values of the array constants after the tokens that formula reads. */
	private RecordReader arrays;
	/** The tokens of each shared formula (SHRFMLA) of the sheet read, by its range's first cell (row << 16 | column). */
	private final HashMap<Integer, byte[]> sharedFormulas = new HashMap<Integer, byte[]>();
	/** The cell a shared formula's relative references (PtgRefN, PtgAreaN) are read for. */
	private int baseRow, baseCol;
	/** The row, column, XF, tokens and value of the last FORMULA record read. */
	private Object[] lastFormula;
	/**
	 * Each entry is {name, itab, hidden, tokens, the reader positioned just after the tokens};
	 * PtgName indexes it from 1.
	 */
	private final ArrayList<Object[]> names = new ArrayList<Object[]>();
	/**
	 * The model format for each XF index. An entry is null for a style XF or for one equal to the
	 * book's default.
	 */
	private ShapeRecord[] xfs = new ShapeRecord[0];
	private int activeSheet;

	private final String password;
	private final ViewOptions view;

	/**
	 * Construction does no work; read() does it. decrypt() may rewrite data in place.
	 */
	BookReader(Workbook book, byte[] data, String password, ViewOptions view) {
		this.book = book;
		this.data = data;
		this.password = password;
		this.view = view;
	}

	/**
	 * The record type is the first little-endian 16-bit word of the 4-byte header at pos.
	 */
	private int type(int pos) {
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
	}

	private int length(int pos) {
		return (data[pos + 2] & 0xFF) | (data[pos + 3] & 0xFF) << 8;
	}

	/**
	 * The stream must begin with a BOF record whose version word is 0x0600; anything else is
	 * refused before any state changes.
	 */
	void read() throws java.io.IOException, CellException {
		int pos = 0;
		if (data.length < 8 || type(0) != 0x0809 || new RecordReader(data, 4, 2).readShort() != 0x0600)
			throw new java.io.IOException("not a BIFF8 workbook stream");
		// Records are walked by header. Each step skips the 4-byte header plus the declared body
		// length.
		for (; pos + 4 <= data.length; pos += 4 + length(pos)) {
			int type = type(pos);
			// The body is clipped to the end of data, so a truncated last record gives a short
			// reader rather than an out-of-range one.
			RecordReader r = new RecordReader(data, pos + 4, Math.min(length(pos), data.length - pos - 4));
			// The EOF record ends the globals substream. Sheet substreams are reached later
			// through sheetOffsets.
			if (type == 0x000A)
				break;
			switch (type) {
			case 0x002F:
				// Decryption starts at the end of the FILEPASS body, so every record after it is
				// plain by the time the loop reaches it.
				decrypt(r, pos + 4 + length(pos));
				break;
			case 0x0031:
				// Java evaluates array initializers left to right, so the reads follow the record
				// layout. skipByte consumes one byte and stores 0 in its place.
				fontRecords.add(new int[] {r.readShort() & 0xFFFF, r.readShort(), r.readShort() & 0xFFFF, r.readShort(),
						r.readShort(), r.readByte(), skipByte(r), r.readByte() & 0xFF});
				// Skips the byte between the charset and the name length.
				r.readByte();
				fontNames.add(r.readChars(r.readByte() & 0xFF));
				break;
			case 0x041E:
				formats.put(r.readShort() & 0xFFFF, r.readString());
				break;
			case 0x00E0:
				byte[] xf = new byte[20];
				System.arraycopy(data, pos + 4, xf, 0, Math.min(20, length(pos)));
				xfRecords.add(xf);
				break;
			case 0x0092:
				int count = r.readShort();
				// Only the first 56 entries are taken. Each 4-byte entry gives red, green and
				// blue, so bytes FF 00 80 become 0xFF0080; the fourth byte is dropped.
				for (int i = 0; i < count && i < 56; i++) {
					palette[i] = (r.readByte() & 0xFF) << 16 | (r.readByte() & 0xFF) << 8 | r.readByte() & 0xFF;
					r.readByte();
				}
				break;
			case 0x0085:
				sheetOffsets.add(r.readInt());
				sheetStates.add(r.readShort() & 3);
				sheetNames.add(r.readChars(r.readByte() & 0xFF));
				break;
			case 0x00FC:
				// readStrings returns the offset of the last CONTINUE it used. `continue` then
				// runs the loop step from there, which lands on the first record after the
				// strings.
				pos = readStrings(pos);
				continue;
			case 0x01AE:
				// Every EXTERNNAME that follows is filed under this newest SUPBOOK.
				externNames.add(new ArrayList<String>());
				break;
			case 0x0023:
				// Skips the 6 bytes before the name's length.
				r.skip(6);
				externNames.get(externNames.size() - 1).add(r.readChars(r.readByte() & 0xFF));
				break;
			case 0x0017:
				int refs = r.readShort() & 0xFFFF;
				for (int i = 0; i < refs; i++)
					xti.add(new int[] {r.readShort(), r.readShort(), r.readShort()});
				break;
			case 0x0018:
				// Bit 0x20 marks a built-in name and bit 1 a hidden one. The unnamed reads skip
				// the shortcut byte, a sheet index word and four text-length bytes.
				int grbit = r.readShort();
				r.readByte();
				int cch = r.readByte() & 0xFF;
				int cce = r.readShort() & 0xFFFF;
				r.readShort();
				int itab = r.readShort() & 0xFFFF;
				r.readInt();
				// a built-in name is its id, one character: "_xlnm." and the id here
				String name = (grbit & 0x20) != 0 ? "_xlnm." + (int) r.readChars(cch).charAt(0) : r.readChars(cch);
				// The tokens are clipped to what the record holds. The reader stays positioned
				// after them, where any array constants of the name begin.
				byte[] rgce = new byte[Math.min(cce, r.available())];
				for (int i = 0; i < rgce.length; i++)
					rgce[i] = r.readByte();
				names.add(new Object[] {name, itab, (grbit & 1) != 0, rgce, r});
				break;
			case 0x003D:
				// Skips the 10 bytes before the selected sheet index.
				r.skip(10);
				activeSheet = r.readShort() & 0xFFFF;
				break;
			default:
			}
		}
		if (sheetNames.isEmpty())
			throw new java.io.IOException("the workbook has no sheets");
		// Must run before readSheet, because xf() reads the xfs array that it fills.
		makeFormats();
		// new sheets in front of the last book's, which go: nothing of theirs stays
		int have = book.getSheetCount();
		// The new sheets go in front and the old ones are then deleted from behind them. A book of
		// 2 sheets loading a file of 3 grows to 5 sheets, then loses the 2 sheets starting at
		// index 3.
		book.insertSheets(0, sheetNames.size());
		if (have > 0)
			book.deleteSheets(sheetNames.size(), have);
		// Every old name is deleted, counting down so the remaining indexes stay valid.
		for (int i = book.getNameCount(); i-- > 0;)
			book.deleteName(book.getDefinedNameRecord(i));
		for (int i = 0; i < sheetNames.size(); i++) {
			book.getSheet(i).setName(sheetNames.get(i));
			book.getSheet(i).setHiddenState(sheetStates.get(i).shortValue());
		}
		for (int i = 0; i < sheetNames.size(); i++)
			readSheet(book.getSheet(i), sheetOffsets.get(i));
		// Names are resolved only now, after every sheet and every NAME record is known, so their
		// formulas can refer to sheets and to other names.
		for (Object[] n : names) {
			int itab = (Integer) n[1];
			// itab counts sheets from 1; 0, or any index past the last sheet, gives a book-wide
			// name.
			Cell scope = itab > 0 && itab <= book.getSheetCount() ? book.getSheet(itab - 1) : null;
			try {
				// Array constants in this name's tokens are read from the bytes after them in its
				// own NAME record.
				arrays = (RecordReader) n[4];
				String text = formula((byte[]) n[3], scope != null ? scope : book.getSheet(0));
				int id = PackageContext.builtinId((String) n[0]);
				if (id >= 0) {
					// a sheet's built-in name; whole rows (columns) reach column XFD (row 1048576) in the model
					if (scope != null)
						scope.setDefinedName(id, PackageContext.unqualify(text.replaceAll("\\$A\\$([0-9]+):\\$IV\\$([0-9]+)", "\\$$1:\\$$2")
								.replaceAll("\\$([A-Z]+)\\$1:\\$([A-Z]+)\\$65536", "\\$$1:\\$$2")));
					if (scope != null && id == 13) {
						// the AutoFilter's range (_FilterDatabase) sets the sheet's filter, as the xlsx autoFilter does
						com.mirafen.RangeRef area = BookModel.parseRange(PackageContext.unqualify(text));
						scope.getPivotTable().setRange(new CellRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()));
					}
					continue;
				}
				book.addName(scope, text, 0, 0, (String) n[0], null, (Boolean) n[2] ? DefinedName.HIDDEN : 0, true);
			} catch (RuntimeException e) {
				// a name whose formula cannot be read is left out
			}
		}
		// The WINDOW1 index is capped at the last sheet, so an index beyond the file's sheets
		// selects the last one.
		book.setActiveSheet(Math.min(activeSheet, book.getSheetCount() - 1));
	}

	/** Checks the password against a FILEPASS record (RC4) and decrypts the records after it. */
	private void decrypt(RecordReader r, int from) throws java.io.IOException {
		// The record must start with the two version words 1 and 1; any other FILEPASS form is
		// refused.
		if (r.readShort() != 1 || r.readShort() != 1)
			throw new java.io.IOException("the workbook's encryption is not supported");
		// Skips one more word before the 16-byte salt.
		r.readShort();
		byte[] salt = new byte[16], check = new byte[32];
		for (int i = 0; i < 16; i++)
			salt[i] = r.readByte();
		for (int i = 0; i < 32; i++)
			check[i] = r.readByte();
		byte[] keyBase = RecordWriter.rc4KeyBase(password == null ? "VelvetSweatshop" : password, salt);
		// The verifier and its hash are decrypted as one 32-byte run, which is why the key stream
		// covers both halves.
		new RecordWriter.Rc4Stream(keyBase).apply(check, 0, 32, true);
		byte[] verifier = java.util.Arrays.copyOf(check, 16);
		// The password is correct only when the MD5 of the decrypted verifier equals the decrypted
		// second half.
		if (!java.util.Arrays.equals(RecordWriter.md5(verifier), java.util.Arrays.copyOfRange(check, 16, 32)))
			throw new java.io.IOException("Incorrect password.");
		// Every record body from `from` onward is decrypted in place inside data, so later parsing
		// reads plain bytes.
		RecordWriter.cryptRecords(data, from, keyBase);
	}

	/**
	 * Lets an array initializer consume a field it does not keep.
	 */
	private static int skipByte(RecordReader r) {
		r.readByte();
		return 0;
	}

	/** The shared strings, over the SST record and its CONTINUE records; returns the last of these records. */
	private int readStrings(int pos) {
		// Each segment is {body start, body length}: first the SST body, then each CONTINUE record
		// that directly follows it.
		ArrayList<int[]> segments = new ArrayList<int[]>();
		segments.add(new int[] {pos + 4, length(pos)});
		int next = pos + 4 + length(pos);
		int last = pos;
		while (next + 4 <= data.length && type(next) == 0x003C) {
			segments.add(new int[] {next + 4, length(next)});
			last = next;
			next += 4 + length(next);
		}
		SegmentReader in = new SegmentReader(segments);
		// Skips the total count; only the count of unique strings is used.
		in.u32();
		int unique = in.u32();
		// Stops at the unique count or when the bytes run out, whichever comes first.
		for (int i = 0; i < unique && in.more(); i++) {
			int cch = in.u16();
			int flags = in.u8();
			// Flag 8 adds a run count and flag 4 adds an extension size. Both are read here so
			// their bytes can be skipped after the characters.
			int runs = (flags & 8) != 0 ? in.u16() : 0;
			int ext = (flags & 4) != 0 ? in.u32() : 0;
			StringBuilder s = new StringBuilder(cch);
			boolean wide = (flags & 1) != 0;
			for (int k = 0; k < cch; k++) {
				// When a string's characters run into a new CONTINUE record, that record starts
				// with its own option byte, and its bit 0 sets the character width from there on.
				if (in.atSegmentEnd())
					wide = (in.u8() & 1) != 0;
				s.append((char) (wide ? in.u16() : in.u8()));
			}
			// Each formatting run takes 4 bytes. These bytes and the extension data are skipped,
			// so only the plain text is kept.
			in.skip(runs * 4 + ext);
			strings.add(s.toString());
		}
		return last;
	}

	/** Reads bytes across record bodies. */
	private final class SegmentReader {
		/**
		 * Each entry is {start offset in data, length}, in stream order.
		 */
		private final ArrayList<int[]> segments;
		private int segment, offset;

		SegmentReader(ArrayList<int[]> segments) {
			this.segments = segments;
		}

		/**
		 * Moves past segments whose bytes are used up and reports whether any bytes remain.
		 */
		boolean more() {
			while (segment < segments.size() && offset >= segments.get(segment)[1]) {
				segment++;
				offset = 0;
			}
			return segment < segments.size();
		}

		/** At the start of a CONTINUE record (where a string's characters carry a new option byte). */
		boolean atSegmentEnd() {
			// True between the last byte of one segment and the first byte of the next. u8 moves
			// to the next segment only when it reads, so the flag can be checked before that read.
			return segment < segments.size() && offset >= segments.get(segment)[1] && segment + 1 < segments.size();
		}

		int u8() {
			if (!more())
				throw new IndexOutOfBoundsException("the strings table ends early");
			// Throws when the strings run out; skip() instead stops quietly at the end.
			return data[segments.get(segment)[0] + offset++] & 0xFF;
		}

		int u16() {
			return u8() | u8() << 8;
		}

		int u32() {
			return u16() | u16() << 16;
		}

		void skip(int count) {
			for (int i = 0; i < count && more(); i++)
				u8();
		}
	}

	private com.mirafen.border.PaletteColor color(int icv) {
		if (icv == 0x7FFF)
			return new com.mirafen.border.PaletteColor(true);
		// An index from 8 to 63 becomes an explicit RGB color only when the file's palette changed
		// that entry. For example, icv 10 uses palette[2]. Any other index stays an index color.
		if (icv >= 8 && icv < 64 && palette[icv - 8] != RecordWriter.DEFAULT_PALETTE[icv - 8])
			return new com.mirafen.border.PaletteColor(palette[icv - 8], false);
		return new com.mirafen.border.PaletteColor(icv);
	}

	/** The formats of the XF records, with their fonts and number formats. */
	private void makeFormats() {
		ArrayList<com.mirafen.border.TextStyle> fonts = new ArrayList<com.mirafen.border.TextStyle>();
		for (int i = 0; i < fontRecords.size(); i++) {
			int[] f = fontRecords.get(i);
			// A weight of 700 or more counts as bold, and option bit 2 as italic.
			com.mirafen.border.TextStyle font = new com.mirafen.border.TextStyle(fontNames.get(i), f[0], f[3] >= 700,
					(f[1] & 2) != 0);
			font.strikethrough = (f[1] & 8) != 0;
			font.outline = (f[1] & 0x10) != 0;
			font.shadow = (f[1] & 0x20) != 0;
			font.superscript = f[4] == 1;
			font.subscript = f[4] == 2;
			font.setUnderline(f[5] != 0);
			font.charset = f[7];
			font.setShadowColor(color(f[2]));
			// The first font record becomes the book's default font; the others are interned, so
			// equal fonts share one object.
			fonts.add(i == 0 ? book.getDefaultFont() : book.internFont(font));
		}
		HashMap<Integer, com.mirafen.core.Criteria> criteria = new HashMap<Integer, com.mirafen.core.Criteria>();
		xfs = new ShapeRecord[xfRecords.size()];
		for (int i = 0; i < xfs.length; i++) {
			RecordReader r = new RecordReader(xfRecords.get(i));
			int font = r.readShort() & 0xFFFF;
			int format = r.readShort() & 0xFFFF;
			int protection = r.readShort();
			// Protection bit 4 marks a style XF. Such XFs are skipped, leaving their xfs entry
			// null.
			if ((protection & 4) != 0)
				continue;
			int align = r.readByte();
			r.skip(3);
			int border1 = r.readInt();
			int border2 = r.readInt();
			int fill = r.readShort();
			ShapeRecord rec = new ShapeRecord();
			// XF font indexes skip the value 4, so index 5 and above refer to the record before.
			// For example, XF font 5 maps to fontRecords[4]. Index 0 gives a null font, meaning
			// the default.
			int fontRecord = font >= 5 ? font - 1 : font;
			rec.font = fontRecord > 0 && fontRecord < fonts.size() ? fonts.get(fontRecord) : null;
			rec.setLocked((protection & 1) != 0);
			rec.hiddenFormula = (protection & 2) != 0;
			// Only horizontal alignment values 0 to 4 are kept; larger values fall back to 0.
			rec.setAlignment((align & 7) <= 4 ? align & 7 : 0);
			PackageContext.setTextLayout(book, rec, (align & 8) != 0, align >> 4 & 7);
			com.mirafen.border.CellBorders b = rec.border;
			b.leftStyle = (byte) (border1 & 0xF);
			b.rightStyle = (byte) (border1 >> 4 & 0xF);
			b.topStyle = (byte) (border1 >> 8 & 0xF);
			b.bottomStyle = (byte) (border1 >> 12 & 0xF);
			b.leftEdge = color(border1 >> 16 & 0x7F);
			b.rightEdge = color(border1 >> 23 & 0x7F);
			b.topEdge = color(border2 & 0x7F);
			b.bottomEdge = color(border2 >> 7 & 0x7F);
			b.diagonalEdge = color(border2 >> 14 & 0x7F);
			b.diagonalStyle = (byte) (border2 >> 21 & 0xF);
			// The top 6 bits of the second border word hold the fill pattern.
			rec.fillPattern = border2 >>> 26 & 0x3F;
			rec.fillColor = color(fill & 0x7F);
			rec.patternColor = color(fill >> 7 & 0x7F);
			String code = formats.containsKey(format) ? formats.get(format) : PackageContext.builtinFormat(format);
			if (format != 0 && code != null) {
				// Criteria that parse successfully are stored per format index, so XFs with the
				// same number format share one Criteria.
				com.mirafen.core.Criteria c = criteria.get(format);
				if (c == null) {
					c = new com.mirafen.core.Criteria();
					TextBuffer text = new TextBuffer();
					text.appendString(code);
					if (!c.parse(book.getContext(), text, null, book.getSettings()))
						c = null;
					criteria.put(format, c);
				}
				rec.criteria = c;
			}
			// An XF equal to the default format stays null, so cells that use it keep the default
			// and no duplicate format is registered.
			xfs[i] = rec.sameAs(book.getDefaultFormat()) ? null : book.register(rec);
		}
	}

	private ShapeRecord xf(int index) {
		return index >= 0 && index < xfs.length ? xfs[index] : null;
	}

	private void readSheet(Cell sheet, int offset) {
		// A string-result FORMULA sets pendingRow. The STRING record that follows then fills that
		// cell's text.
		int pendingRow = -1, pendingCol = -1;
		SheetPageSetup setup = sheet.getPageSetup();
		// Page setup, protection, shared formulas, frozen panes and zoom are reset first, because
		// the sheet's records may not set them.
		setup.header = setup.footer = "";
		setup.rowBreaks.clear();
		setup.colBreaks.clear();
		sheet.setProtected(false, 0);
		sharedFormulas.clear();
		// the view takes the grid lines and zoom of the active sheet
		ViewOptions view = sheet.getIndex() == activeSheet ? this.view : null;
		int window = 0;
		sheet.setFrozen(0, 0);
		if (view != null)
			view.setZoom(100);
		// Starts at the sheet's own BOF and walks records the same way read() does.
		for (int pos = offset; pos + 4 <= data.length; pos += 4 + length(pos)) {
			int type = type(pos);
			RecordReader r = new RecordReader(data, pos + 4, Math.min(length(pos), data.length - pos - 4));
			if (type == 0x000A)
				return;
			// The walk moves to the nested EOF, and `continue` then steps past it, so reading goes
			// on in the outer sheet.
			if (type == 0x0809 && pos != offset) {
				// an embedded substream (a chart) is not read: on to its EOF
				while (pos + 4 <= data.length && type(pos) != 0x000A)
					pos += 4 + length(pos);
				continue;
			}
			switch (type) {
			case 0x007D: {
				// The last column is capped at RecordWriter.COLUMN_LIMIT.
				int first = r.readShort() & 0xFFFF, last = Math.min(r.readShort() & 0xFFFF, RecordWriter.COLUMN_LIMIT);
				int width = r.readShort() & 0xFFFF;
				r.readShort();
				int grbit = r.readShort();
				// Bit 2 marks a width set by the user. A width is also applied when it differs
				// from the default size known at this point.
				if ((grbit & 2) != 0 || width != sheet.columnAxis.getDefaultSize())
					sheet.setColumnWidth(first, last, width);
				if ((grbit & 1) != 0)
					sheet.setColumnHidden(first, last, true);
				// Bits 8 to 10 carry the outline level; the loop runs only when that level is not
				// 0.
				for (int c = first; c <= last && (grbit & 0x700) != 0; c++)
					sheet.setOutlineLevel(false, c, (grbit >> 8) & 7);
				break;
			}
			case 0x0208: {
				int row = r.readShort() & 0xFFFF;
				r.skip(4);
				// The top bit of the height word is dropped.
				int height = r.readShort() & 0x7FFF;
				r.skip(4);
				int grbit = r.readShort();
				// Bit 0x40 means a custom height, bit 0x20 a hidden row, and bits 0 to 2 the
				// outline level.
				if ((grbit & 0x40) != 0)
					sheet.setRowHeight(row, row, height);
				if ((grbit & 0x20) != 0)
					sheet.setHidden(row, row, true);
				if ((grbit & 7) != 0)
					sheet.setOutlineLevel(true, row, grbit & 7);
				break;
			}
			case 0x0203:
				setValue(sheet, r.readShort() & 0xFFFF, r.readShort() & 0xFFFF, r.readShort() & 0xFFFF, number(r.readDouble()));
				break;
			case 0x027E:
				setValue(sheet, r.readShort() & 0xFFFF, r.readShort() & 0xFFFF, r.readShort() & 0xFFFF, number(rk(r.readInt())));
				break;
			case 0x00BD: {
				int row = r.readShort() & 0xFFFF, col = r.readShort() & 0xFFFF;
				// Each 6-byte entry is an XF and an RK value. The last 2 bytes hold the last
				// column, hence the test for 8. A 24-byte body yields 3 cells.
				while (r.available() >= 8)
					setValue(sheet, row, col++, r.readShort() & 0xFFFF, number(rk(r.readInt())));
				break;
			}
			case 0x00FD: {
				int row = r.readShort() & 0xFFFF, col = r.readShort() & 0xFFFF, xf = r.readShort() & 0xFFFF;
				int index = r.readInt();
				com.mirafen.core.CellValue v = new com.mirafen.core.CellValue();
				// A string index outside the table gives an empty string.
				v.setString(index >= 0 && index < strings.size() ? strings.get(index) : "");
				setValue(sheet, row, col, xf, v);
				break;
			}
			case 0x0204: {
				int row = r.readShort() & 0xFFFF, col = r.readShort() & 0xFFFF, xf = r.readShort() & 0xFFFF;
				com.mirafen.core.CellValue v = new com.mirafen.core.CellValue();
				v.setString(r.readString());
				setValue(sheet, row, col, xf, v);
				break;
			}
			case 0x0205: {
				int row = r.readShort() & 0xFFFF, col = r.readShort() & 0xFFFF, xf = r.readShort() & 0xFFFF;
				int value = r.readByte() & 0xFF;
				com.mirafen.core.CellValue v = new com.mirafen.core.CellValue();
				// A nonzero second byte means the first byte is an error code rather than a
				// Boolean.
				if (r.readByte() != 0)
					v.setError(com.mirafen.core.CellValue.typeForCode(value));
				else
					v.setBool(value != 0);
				setValue(sheet, row, col, xf, v);
				break;
			}
			case 0x0201:
				// A blank cell carries no value, so only its format is applied.
				setValue(sheet, r.readShort() & 0xFFFF, r.readShort() & 0xFFFF, r.readShort() & 0xFFFF, null);
				break;
			case 0x00BE: {
				int row = r.readShort() & 0xFFFF, col = r.readShort() & 0xFFFF;
				// Each 2-byte entry is one XF; the last 2 bytes hold the last column, so the loop
				// needs at least 4 bytes.
				while (r.available() >= 4)
					setValue(sheet, row, col++, r.readShort() & 0xFFFF, null);
				break;
			}
			case 0x0006: {
				int row = r.readShort() & 0xFFFF, col = r.readShort() & 0xFFFF, xf = r.readShort() & 0xFFFF;
				byte[] result = new byte[8];
				for (int i = 0; i < 8; i++)
					result[i] = r.readByte();
				// Skips the option word and the 4 bytes after it, up to the token length.
				r.skip(6);
				byte[] rgce = new byte[Math.min(r.readShort() & 0xFFFF, r.available())];
				for (int i = 0; i < rgce.length; i++)
					rgce[i] = r.readByte();
				com.mirafen.core.CellValue v = new com.mirafen.core.CellValue();
				boolean stringResult = false;
				// When the last two result bytes are 0xFF, byte 0 gives the type: 0 for a string
				// held in the next STRING record, 1 for a Boolean, 2 for an error. Other types
				// leave the value empty. Any other pattern is a double.
				if ((result[6] & 0xFF) == 0xFF && (result[7] & 0xFF) == 0xFF) {
					if (result[0] == 0)
						stringResult = true;
					else if (result[0] == 1)
						v.setBool(result[2] != 0);
					else if (result[0] == 2)
						v.setError(com.mirafen.core.CellValue.typeForCode(result[2] & 0xFF));
				} else {
					v.setNumber(new RecordReader(result).readDouble());
				}
				// Array constants are read from the bytes after this formula's tokens, and
				// lastFormula keeps the cell so a following SHRFMLA can set it again.
				arrays = r;
				lastFormula = new Object[] {row, col, xf, rgce, v};
				setFormula(sheet, row, col, xf, rgce, v);
				pendingRow = stringResult ? row : -1;
				// pendingCol is set every time, but it is used only while pendingRow is not -1.
				pendingCol = col;
				break;
			}
			case 0x04BC: {
				// SHRFMLA follows the FORMULA of its range's first cell, which is read again with it
				int row1 = r.readShort() & 0xFFFF;
				// Skips the last row; later the last column and the 2 bytes after it are skipped.
				r.skip(2);
				int col1 = r.readByte() & 0xFF;
				r.skip(3);
				byte[] rgce = new byte[Math.min(r.readShort() & 0xFFFF, r.available())];
				for (int i = 0; i < rgce.length; i++)
					rgce[i] = r.readByte();
				// The key matches the one PtgExp builds. For example, row 4, column 2 gives
				// 0x40002.
				sharedFormulas.put(row1 << 16 | col1, rgce);
				arrays = r;
				Object[] f = lastFormula;
				// The previous FORMULA's PtgExp pointed to this record before it had been stored,
				// so setFormula failed and fell back to the value. Setting it again now gives the
				// cell its formula.
				if (f != null)
					setFormula(sheet, (Integer) f[0], (Integer) f[1], (Integer) f[2], (byte[]) f[3], (com.mirafen.core.CellValue) f[4]);
				break;
			}
			case 0x0207:
				if (pendingRow >= 0) {
					CellData d = sheet.getCell(pendingRow, pendingCol);
					if (d != null)
						d.setString(r.readString());
					pendingRow = -1;
				}
				break;
			case 0x0225:
				r.readShort();
				// Skips the option word; the height's top bit is dropped.
				sheet.rowAxis.setDefaultSize(r.readShort() & 0x7FFF);
				break;
			case 0x0099:
				sheet.columnAxis.setDefaultSize(r.readShort() & 0xFFFF);
				break;
			case 0x0012:
				// protected: objects, scenarios and selecting cells allowed unless a FEATHEADR says otherwise
				sheet.setProtected(r.readShort() != 0, 0x4403);
				break;
			case 0x0013:
				sheet.setPasswordHash(r.readShort() & 0xFFFF);
				break;
			case 0x0867:
				r.skip(12);
				// Skips the 12-byte header. The allowances are used only when the header type is 2
				// and a PROTECT record has already turned protection on. After skipping 5 more
				// bytes, the next 15 bits give the allowances.
				if (r.readShort() == 2 && sheet.isProtected()) {
					r.skip(5);
					sheet.setProtected(true, r.readInt() & 0x7FFF);
				}
				break;
			case 0x023E:
				// WINDOW2's flags are kept in window, because bit 8 decides whether a later PANE
				// is read as frozen.
				window = r.readShort();
				if (view != null)
					view.setShowGridLines((window & 2) != 0);
				break;
			case 0x00A0:
				if (view != null)
					view.setZoom((r.readShort() & 0xFFFF) * 100 / Math.max(r.readShort() & 0xFFFF, 1));
				break;
			case 0x0041:
				if ((window & 8) != 0) {
					// PANE stores the column split first, but setFrozen takes rows first.
					int cols = r.readShort() & 0xFFFF;
					sheet.setFrozen(r.readShort() & 0xFFFF, cols);
				}
				break;
			case 0x002A:
				setup.setPrintHeadings(r.readShort() != 0);
				break;
			case 0x002B:
				setup.setPrintGridlines(r.readShort() != 0);
				break;
			case 0x0081:
				setup.fitToPage = (r.readShort() & 0x100) != 0;
				break;
			case 0x001B:
			case 0x001A: {
				int count = r.readShort() & 0xFFFF;
				for (int i = 0; i < count && r.available() >= 6; i++) {
					(type == 0x001B ? setup.rowBreaks : setup.colBreaks).add(r.readShort() & 0xFFFF);
					r.skip(4);
				}
				break;
			}
			case 0x0014:
				// An empty body means no header text.
				setup.header = r.available() > 0 ? r.readString() : "";
				break;
			case 0x0015:
				setup.footer = r.available() > 0 ? r.readString() : "";
				break;
			case 0x0026:
				setup.setLeftMargin(r.readDouble());
				break;
			case 0x0027:
				setup.setRightMargin(r.readDouble());
				break;
			case 0x0028:
				setup.setTopMargin(r.readDouble());
				break;
			case 0x0029:
				setup.setBottomMargin(r.readDouble());
				break;
			case 0x00A1: {
				int paper = r.readShort(), scale = r.readShort(), first = r.readShort();
				int width = r.readShort() & 0xFFFF, height = r.readShort() & 0xFFFF, grbit = r.readShort();
				setup.setHorizontalPages(width);
				setup.setVerticalPages(height);
				setup.leftToRight = (grbit & 1) != 0;
				setup.setBlackAndWhite((grbit & 8) != 0);
				setup.setUseFirstPageNumber((grbit & 0x80) != 0);
				if ((grbit & 0x80) != 0)
					setup.setFirstPageNumber(first);
				// When bit 4 is set, the printer fields are not valid. Their resolution words are
				// then skipped so the margins are still read at the right offset.
				if ((grbit & 4) == 0) {
					// paper, scale, orientation, resolution and copies are set
					try {
						setup.setPaperSize((short) paper);
					} catch (CellException unknown) {
						// a paper the model does not know keeps the default
					}
					setup.setScalePercent(scale);
					// Landscape is set when bit 2 is clear.
					setup.setLandscape((grbit & 2) == 0);
					setup.horizontalDpi = r.readShort();
					setup.verticalDpi = r.readShort();
				} else {
					r.skip(4);
				}
				setup.setHeaderMargin(r.readDouble());
				setup.setFooterMargin(r.readDouble());
				// Copies are read only when the printer fields are valid and 2 bytes remain.
				if ((grbit & 4) == 0 && r.available() >= 2)
					setup.setCopies(r.readShort());
				break;
			}
			case 0x01B8:
			case 0x0800:
				try {
					// Hyperlink and tooltip records go to HyperlinkReader; any exception drops
					// that one link and reading goes on.
					new com.mirafen.n.hyperlink.HyperlinkReader(book, r).handle(type, sheet);
				} catch (Exception unreadable) {
					// a link the reader cannot take is left out
				}
				break;
			case 0x00E5: {
				int count = r.readShort() & 0xFFFF;
				// Each 8-byte entry is first row, last row, first column, last column; the entries
				// are read in that order.
				for (int i = 0; i < count && r.available() >= 8; i++) {
					int r1 = r.readShort() & 0xFFFF, r2 = r.readShort() & 0xFFFF;
					int c1 = r.readShort() & 0xFFFF, c2 = r.readShort() & 0xFFFF;
					try {
						sheet.merge(r1, c1, r2, c2);
					} catch (IllegalArgumentException overlapping) {
						// an area overlapping one read before is left out
					}
				}
				break;
			}
			default:
			}
		}
	}

	private static com.mirafen.core.CellValue number(double value) {
		com.mirafen.core.CellValue v = new com.mirafen.core.CellValue();
		v.setNumber(value);
		return v;
	}

	private static double rk(int rk) {
		// When bit 1 is set, the upper 30 bits hold a signed integer. Otherwise they become the
		// high bits of a double whose low word is zero. Bit 0 divides the result by 100. For
		// example, 0x192 gives 100, and 0x193 gives 1.0.
		double v = (rk & 2) != 0 ? rk >> 2 : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
		return (rk & 1) != 0 ? v / 100 : v;
	}

	private void setValue(Cell sheet, int row, int col, int xf, com.mirafen.core.CellValue value) {
		// A null value leaves the cell's content as it is. A cell is created only when the XF has
		// a format to apply.
		if (value != null)
			sheet.setValue(row, col, value);
		ShapeRecord format = xf(xf);
		if (format != null) {
			CellData d = sheet.getCell(row, col);
			if (d == null)
				d = sheet.getOrCreateCell(row, col, false, false, false);
			d.format = format;
		}
	}

	private void setFormula(Cell sheet, int row, int col, int xf, byte[] rgce, com.mirafen.core.CellValue value) {
		boolean set = false;
		// cellN reads the relative references of shared formulas from this base cell.
		baseRow = row;
		baseCol = col;
		try {
			sheet.setFormula(row, col, formula(rgce, sheet));
			set = true;
		} catch (RuntimeException e) {
			// a formula that cannot be read keeps its last value
		}
		if (set) {
			CellData d = sheet.getCell(row, col);
			// An empty cached value is not assigned, so a string result waits for its STRING
			// record.
			if (!value.isEmpty())
				d.assign(value);
			ShapeRecord format = xf(xf);
			if (format != null)
				d.format = format;
		} else {
			// If the tokens cannot be turned into text, the cell keeps the cached result as a
			// plain value.
			setValue(sheet, row, col, xf, value);
		}
	}

	/** The text (without '=') of parsed formula tokens. */
	String formula(byte[] rgce, Cell sheet) {
		// Tokens are in reverse Polish order and each one pushes text onto the stack. For example,
		// the tokens for 1, 2 and + give "1+2".
		RecordReader r = new RecordReader(rgce);
		java.util.ArrayDeque<String> stack = new java.util.ArrayDeque<String>();
		String[] ops = {null, null, null, "+", "-", "*", "/", "^", "&", "<", "<=", "=", ">=", ">", "<>", " ", ",", ":"};
		while (r.available() > 0) {
			int ptg = r.readByte() & 0xFF;
			// Binary operators pop the right operand first; ops is indexed by the token value.
			if (ptg >= 0x03 && ptg <= 0x11) {
				String b = stack.pop();
				stack.push(stack.pop() + ops[ptg] + b);
				continue;
			}
			switch (ptg) {
			case 0x01: {
				// a cell of a shared formula: the tokens of the SHRFMLA at the range's first cell
				byte[] tokens = sharedFormulas.get((r.readShort() & 0xFFFF) << 16 | (r.readShort() & 0xFF));
				if (tokens == null)
					throw new IllegalArgumentException("no shared formula");
				stack.push(formula(tokens, sheet));
				continue;
			}
			case 0x12:
				stack.push("+" + stack.pop());
				continue;
			case 0x13:
				stack.push("-" + stack.pop());
				continue;
			case 0x14:
				stack.push(stack.pop() + "%");
				continue;
			case 0x15:
				// The operators carry no precedence, so this token's parentheses are the only
				// grouping in the text.
				stack.push("(" + stack.pop() + ")");
				continue;
			case 0x16:
				stack.push("");
				continue;
			case 0x17: {
				String s = r.readChars(r.readByte() & 0xFF);
				stack.push('"' + s.replace("\"", "\"\"") + '"');
				continue;
			}
			case 0x19: {
				// Only two attribute kinds change the output: 0x04 skips the jump table of (arg +
				// 1) words, and 0x10 wraps the single operand in SUM. All other kinds only consume
				// their 3 bytes.
				int grbit = r.readByte() & 0xFF;
				int arg = r.readShort() & 0xFFFF;
				if ((grbit & 0x04) != 0)
					r.skip((arg + 1) * 2);
				if ((grbit & 0x10) != 0)
					stack.push("SUM(" + stack.pop() + ")");
				continue;
			}
			case 0x1C:
				stack.push(PackageContext.ERROR_TEXTS[com.mirafen.core.CellValue.typeForCode(r.readByte() & 0xFF)]);
				continue;
			case 0x1D:
				stack.push(r.readByte() != 0 ? "TRUE" : "FALSE");
				continue;
			case 0x1E:
				stack.push(Integer.toString(r.readShort() & 0xFFFF));
				continue;
			case 0x1F:
				stack.push(numberText(r.readDouble()));
				continue;
			default:
			}
			// The class bits are folded into one base value, so 0x44 and 0x64 both become 0x24 and
			// 0x42 becomes 0x22.
			int base = ptg >= 0x20 ? (ptg & 0x1F) | 0x20 : ptg;
			switch (base) {
			case 0x20: {
				r.skip(7);
				// Columns and rows are stored minus one. Values are separated by "," within a row
				// and by ";" between rows, so 2 columns and 4 values give {1,2;3,4}.
				int columns = (arrays.readByte() & 0xFF) + 1, count = columns * ((arrays.readShort() & 0xFFFF) + 1);
				StringBuilder a = new StringBuilder("{");
				for (int i = 0; i < count; i++) {
					int type = arrays.readByte();
					a.append(i == 0 ? "" : i % columns == 0 ? ";" : ",");
					if (type == 1)
						a.append(numberText(arrays.readDouble()));
					else if (type == 2)
						a.append('"').append(arrays.readString().replace("\"", "\"\"")).append('"');
					else if (type == 4 || type == 16)
						a.append(type == 4 ? (arrays.readByte() != 0 ? "TRUE" : "FALSE")
								: PackageContext.ERROR_TEXTS[com.mirafen.core.CellValue.typeForCode(arrays.readByte() & 0xFF)]);
					// A Boolean or an error leaves 7 padding bytes and an empty entry leaves 8.
					// Numbers and strings have already been read in full.
					arrays.skip(type == 1 || type == 2 ? 0 : type == 0 ? 8 : 7);
				}
				stack.push(a.append('}').toString());
				break;
			}
			case 0x21:
			case 0x22: {
				// a function of the engine's table by its number (typeCode); number 255 is named by its first operand
				int argc = base == 0x22 ? r.readByte() & 0x7F : -1;
				int index = r.readShort() & 0x7FFF;
				com.mirafen.formula.BaseFunction f = com.mirafen.formula.BaseFunction.forCode(index);
				if (f != null && f.isExtra())
					f = null; // the engine's own numbers of newer and add-in functions are no file's
				if (argc < 0 && f != null)
					argc = f.minArgs;
				if (argc < 0 || f == null && index != 255)
					throw new IllegalArgumentException("unknown function " + index);
				String[] args = new String[argc];
				// Arguments are popped from last to first so they keep their written order.
				for (int i = argc; i-- > 0;)
					args[i] = stack.pop();
				// For number 255, the first operand is the function's name and the rest are its
				// arguments.
				stack.push(index == 255 ? args[0] + "(" + String.join(",", java.util.Arrays.asList(args).subList(1, argc)) + ")"
						: f.name + "(" + String.join(",", args) + ")");
				break;
			}
			case 0x23: {
				int index = r.readShort() & 0xFFFF;
				r.readShort();
				// Name indexes start at 1 and refer to the NAME records in file order.
				if (index < 1 || index > names.size())
					throw new IllegalArgumentException("unknown name " + index);
				stack.push((String) names.get(index - 1)[0]);
				break;
			}
			case 0x24:
				stack.push(cell(r.readShort() & 0xFFFF, r.readShort() & 0xFFFF));
				break;
			case 0x25: {
				int r1 = r.readShort() & 0xFFFF, r2 = r.readShort() & 0xFFFF;
				stack.push(cell(r1, r.readShort() & 0xFFFF) + ":" + cell(r2, r.readShort() & 0xFFFF));
				break;
			}
			case 0x2C:
				// These tokens are relative to baseRow and baseCol.
				stack.push(cellN(r.readShort() & 0xFFFF, r.readShort() & 0xFFFF));
				break;
			case 0x2D: {
				int r1 = r.readShort() & 0xFFFF, r2 = r.readShort() & 0xFFFF;
				stack.push(cellN(r1, r.readShort() & 0xFFFF) + ":" + cellN(r2, r.readShort() & 0xFFFF));
				break;
			}
			case 0x26:
			case 0x27:
				// These tokens push no text; the tokens of the subexpression that follow them do.
				r.skip(6);
				break;
			case 0x29:
				r.skip(2);
				break;
			case 0x2A:
				r.skip(4);
				stack.push("#REF!");
				break;
			case 0x2B:
				r.skip(8);
				stack.push("#REF!");
				break;
			case 0x39: {
				// The XTI gives the SUPBOOK, and the name index inside it starts at 1.
				int supbook = xti.get(r.readShort() & 0xFFFF)[0];
				stack.push(externNames.get(supbook).get((r.readShort() & 0xFFFF) - 1));
				r.skip(2);
				break;
			}
			case 0x3A: {
				String at = sheetPrefix(r.readShort() & 0xFFFF);
				stack.push(at + cell(r.readShort() & 0xFFFF, r.readShort() & 0xFFFF));
				break;
			}
			case 0x3B: {
				String at = sheetPrefix(r.readShort() & 0xFFFF);
				int r1 = r.readShort() & 0xFFFF, r2 = r.readShort() & 0xFFFF;
				stack.push(at + cell(r1, r.readShort() & 0xFFFF) + ":" + cell(r2, r.readShort() & 0xFFFF));
				break;
			}
			case 0x3C:
				r.skip(6);
				stack.push("#REF!");
				break;
			case 0x3D:
				r.skip(10);
				stack.push("#REF!");
				break;
			default:
				throw new IllegalArgumentException("unsupported token " + ptg);
			}
		}
		// Anything other than exactly one value left on the stack means the tokens are malformed.
		if (stack.size() != 1)
			throw new IllegalArgumentException("formula tokens do not make one value");
		return stack.pop();
	}

	/** A number as formula text: whole numbers without a fraction. */
	private static String numberText(double v) {
		// Whole numbers below 1e15 drop the fraction, so 3.0 gives "3", while 2.5 stays "2.5".
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
	}

	private String sheetPrefix(int ixti) {
		// The XTI's first tab must be a sheet of this book; any other value throws.
		int tab = ixti < xti.size() ? xti.get(ixti)[1] : -1;
		if (tab < 0 || tab >= sheetNames.size())
			throw new IllegalArgumentException("reference to another workbook");
		String name = sheetNames.get(tab);
		// A name is left bare only when it starts with a letter and holds just letters, digits and
		// '_'. Otherwise it is quoted with doubled apostrophes, so Q1 Sales becomes 'Q1 Sales'!.
		boolean plain = !name.isEmpty() && Character.isLetter(name.charAt(0));
		for (int i = 0; i < name.length() && plain; i++)
			plain = Character.isLetterOrDigit(name.charAt(i)) || name.charAt(i) == '_';
		return (plain ? name : "'" + name.replace("'", "''") + "'") + "!";
	}

	/** A reference of a shared formula: its relative row and column are offsets from the cell read. */
	private String cellN(int row, int col) {
		// Bit 0x8000 makes the row an offset from baseRow, read as a signed 16-bit value: baseRow
		// 5 with 0xFFFF gives 4. Bit 0x4000 adds the signed low byte to baseCol and keeps the flag
		// bits, so cell() still sees the reference as relative.
		return cell((col & 0x8000) != 0 ? baseRow + (short) row & 0xFFFF : row,
				(col & 0x4000) != 0 ? col & 0xC000 | baseCol + (byte) col & 0xFF : col);
	}

	private static String cell(int row, int col) {
		// ref gives letters followed by digits, and the split lands at the first digit. With both
		// relative flags clear, "C5" becomes "$C$5".
		String ref = PackageContext.ref(row, col & 0xFF);
		int digits = 0;
		while (!Character.isDigit(ref.charAt(digits)))
			digits++;
		return ((col & 0x4000) == 0 ? "$" : "") + ref.substring(0, digits) + ((col & 0x8000) == 0 ? "$" : "")
				+ ref.substring(digits);
	}

}
