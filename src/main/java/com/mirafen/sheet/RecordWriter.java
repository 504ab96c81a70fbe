package com.mirafen.sheet;

import com.mirafen.core.TextBuffer;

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
	public void applyTo(Spreadsheet sheet) throws Exception {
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
}
