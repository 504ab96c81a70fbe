package com.mirafen.sheet;

import com.mirafen.border.PaletteColor;
import com.mirafen.h.StorageFolder;
import com.mirafen.n.biffwriter.FormatRecord;

/**
 * The record writer of a workbook stream being saved: besides the records it gives the writers
 * of pivot caches and hyperlinks the storage of the compound file (for the cache streams) and
 * writes the format part of pivot area formats.
 */
public class MergeContext extends RecordWriter {

	private final StorageFolder storage;
	private SheetListener listener;

	public MergeContext(Workbook workbook, StorageFolder storage) {
		super(workbook);
		this.storage = storage;
	}

	public StorageFolder getStorage() {
		return storage;
	}

	public void setListener(SheetListener listener) {
		this.listener = listener;
	}

	@Override
	public SheetListener getListener() {
		return listener;
	}

	private static int colorIndex(PaletteColor color) {
		return color != null ? color.value() : 0x7fff;
	}

	/**
	 * Writes the differential format of a pivot area format: a word of used flags, then, for each
	 * used group, its values (font size in twips and colour; pattern and its colour; alignment
	 * and rotation; the four border edges).
	 */
	public void writeFormat(FormatRecord record) {
		int used = 0;
		if (record.isFontUsed()) used |= 0x1;
		if (record.isPatternUsed()) used |= 0x2;
		if (record.isAlignmentUsed()) used |= 0x4;
		if (record.isBorderUsed()) used |= 0x8;
		if (record.isWrapped()) used |= 0x10;
		if (record.isShrinkToFit()) used |= 0x20;
		if (record.isDate()) used |= 0x40;
		if (record.isPlain()) used |= 0x80;
		writeWord(used);
		if (record.isFontUsed()) {
			writeWord(record.isFontSizeUsed() ? (int) Math.round(record.getFontSize() * 20) : 0xffff);
			writeWord(record.isColorUsed() ? colorIndex(record.getColor()) : 0x7fff);
		}
		if (record.isPatternUsed()) {
			writeByte(record.getPattern());
			writeWord(record.isPatternColorUsed() ? colorIndex(record.getPatternColor()) : 0x7fff);
		}
		if (record.isAlignmentUsed()) {
			writeByte((byte) (record.isHorizontalAlignmentUsed() ? record.getHorizontalAlignment() : 0xff));
			writeWord(record.isRotationUsed() ? record.getRotation() : 0xffff);
		}
		if (record.isBorderUsed()) {
			com.mirafen.border.CellBorders b = record.getBorders();
			writeByte(record.isTopBorderUsed() ? b.topStyle : (byte) 0);
			writeWord(record.isTopBorderUsed() ? colorIndex(b.topEdge) : 0x7fff);
			writeByte(record.isBottomBorderUsed() ? b.bottomStyle : (byte) 0);
			writeWord(record.isBottomBorderUsed() ? colorIndex(b.bottomEdge) : 0x7fff);
			writeByte(record.isLeftBorderUsed() ? b.leftStyle : (byte) 0);
			writeWord(record.isLeftBorderUsed() ? colorIndex(b.leftEdge) : 0x7fff);
			writeByte(record.isRightBorderUsed() ? b.rightStyle : (byte) 0);
			writeWord(record.isRightBorderUsed() ? colorIndex(b.rightEdge) : 0x7fff);
		}
	}
}
