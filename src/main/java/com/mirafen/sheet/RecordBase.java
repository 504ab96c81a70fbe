/*
 * Holds the format settings of one record: each attribute's value sits in its own field, while the
 * bit saying the record sets it lives in the flags word beside on/off settings such as wrapping,
 * shrink-to-fit, date, plain, the border kinds, horizontal and applied. Value setters and
 * used-flag setters are independent, so a caller sets both for an attribute to count. isEnabled
 * tests only some of the bits, copy takes over another record's whole state, and createWriter
 * binds a RecordWriter to the record's workbook.
 */
package com.mirafen.sheet;

import com.mirafen.border.CellBorders;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;

/**
 * The format settings of a record of a workbook (a pivot area format): each attribute comes with
 * a "used" flag telling whether the record sets it. Flags are kept as bits of one word.
 */
public class RecordBase extends Composite {

	/**
	 * Twenty-five distinct single bits, 0x1 up to 0x1000000 (bit 24), so all fit in one int with
	 * room to spare; a new setting needs the next free bit, 0x2000000.
	 */
	private static final int FONT = 0x1, FONT_SIZE = 0x2, FONT_STYLE = 0x4, COLOR = 0x8,
			PATTERN = 0x10, PATTERN_COLOR = 0x20, ALIGNMENT = 0x40, HORIZONTAL_ALIGNMENT = 0x80,
			ROTATION = 0x100, BORDER = 0x200, TOP = 0x400, BOTTOM = 0x800, LEFT = 0x1000,
			RIGHT = 0x2000, OUTLINE = 0x4000, INSIDE = 0x8000, WRAPPED = 0x10000,
			SHRINK = 0x20000, DATE = 0x40000, PLAIN = 0x80000, OUTER_BORDER = 0x100000,
			INNER_BORDER = 0x200000, HEADER_BORDER = 0x400000, HORIZONTAL = 0x800000,
			APPLIED = 0x1000000;

	/**
	 * Final and left alone by copy, so a record copied from another stays bound to its own
	 * workbook.
	 */
	private final Workbook workbook;
	/**
	 * Holds both "used" bits and plain boolean settings; set and is are the only code that changes
	 * or reads it apart from the constructor, isEnabled and copy.
	 */
	private int flags;
	private double fontSize;
	private PaletteColor color;
	private byte pattern;
	private PaletteColor patternColor;
	private int horizontalAlignment;
	private int rotation;
	private int borderWeight;
	private byte outlineStyle, outlineColor, insideStyle, insideColor;
	/**
	 * Final: copy fills this object through copyFrom instead of replacing it, so a CellBorders
	 * obtained from getBorders keeps reflecting this record after a copy.
	 */
	private final CellBorders borders = new CellBorders();
	private Criteria criteria;

	public RecordBase(Workbook workbook) {
		this.workbook = workbook;
		// A fresh record has flags 0x800000 (HORIZONTAL only), which isEnabled does not test, so
		// it starts out not enabled.
		flags = HORIZONTAL;
	}

	public Workbook getWorkbook() {
		return workbook;
	}

	private void set(int bit, boolean on) {
		// Example: flags 0x800008 with set(COLOR, false) gives 0x800008 & ~0x8 = 0x800000;
		// set(COLOR, true) ORs the bit back in, and setting an already set bit changes nothing.
		flags = on ? flags | bit : flags & ~bit;
	}

	private boolean is(int bit) {
		return (flags & bit) != 0;
	}

	/**
	 * A record is enabled when it sets anything: any of its used flags, or the plain flag that
	 * clears the format.
	 */
	public boolean isEnabled() {
		// Only these bits and the outer and inner border bits count: a record whose flags are
		// HORIZONTAL | FONT_SIZE (0x800002) masks to 0 here and is not enabled, although it has a
		// font size marked used.
		return (flags & (FONT | COLOR | PATTERN | ALIGNMENT | BORDER | OUTLINE | INSIDE | PLAIN | DATE)) != 0
				|| is(OUTER_BORDER) || is(INNER_BORDER);
	}

	public boolean isApplied() { return is(APPLIED); }
	public void setApplied(boolean applied) { set(APPLIED, applied); }

	public void setFontUsed(boolean used) { set(FONT, used); }
	public boolean isFontUsed() { return is(FONT); }
	public void setFontSizeUsed(boolean used) { set(FONT_SIZE, used); }
	public boolean isFontSizeUsed() { return is(FONT_SIZE); }
	/**
	 * Stores the size only; isFontSizeUsed stays as it was until setFontSizeUsed is called.
	 */
	public void setFontSize(double size) { fontSize = size; }
	public double getFontSize() { return fontSize; }
	public void setFontStyleUsed(boolean used) { set(FONT_STYLE, used); }
	public boolean isFontStyleUsed() { return is(FONT_STYLE); }
	public void setWrapped(boolean wrapped) { set(WRAPPED, wrapped); }
	public boolean isWrapped() { return is(WRAPPED); }
	public void setShrinkToFit(boolean shrink) { set(SHRINK, shrink); }
	public boolean isShrinkToFit() { return is(SHRINK); }
	public void setColorUsed(boolean used) { set(COLOR, used); }
	public boolean isColorUsed() { return is(COLOR); }
	public void setColor(PaletteColor color) { this.color = color; }
	public PaletteColor getColor() { return color; }
	public void setPatternUsed(boolean used) { set(PATTERN, used); }
	public boolean isPatternUsed() { return is(PATTERN); }
	public void setPattern(byte pattern) { this.pattern = pattern; }
	public byte getPattern() { return pattern; }
	public void setPatternColorUsed(boolean used) { set(PATTERN_COLOR, used); }
	public boolean isPatternColorUsed() { return is(PATTERN_COLOR); }
	public void setPatternColor(PaletteColor color) { patternColor = color; }
	public PaletteColor getPatternColor() { return patternColor; }
	public void setAlignmentUsed(boolean used) { set(ALIGNMENT, used); }
	public boolean isAlignmentUsed() { return is(ALIGNMENT); }
	public void setHorizontalAlignmentUsed(boolean used) { set(HORIZONTAL_ALIGNMENT, used); }
	public boolean isHorizontalAlignmentUsed() { return is(HORIZONTAL_ALIGNMENT); }
	public void setHorizontalAlignment(int alignment) { horizontalAlignment = alignment; }
	public int getHorizontalAlignment() { return horizontalAlignment; }
	public void setRotationUsed(boolean used) { set(ROTATION, used); }
	public boolean isRotationUsed() { return is(ROTATION); }
	public void setRotation(int rotation) { this.rotation = rotation; }
	public int getRotation() { return rotation; }
	public void setBorderUsed(boolean used) { set(BORDER, used); }
	public boolean isBorderUsed() { return is(BORDER); }
	public void setTopBorderUsed(boolean used) { set(TOP, used); }
	public boolean isTopBorderUsed() { return is(TOP); }
	public void setBottomBorderUsed(boolean used) { set(BOTTOM, used); }
	public boolean isBottomBorderUsed() { return is(BOTTOM); }
	public void setLeftBorderUsed(boolean used) { set(LEFT, used); }
	public boolean isLeftBorderUsed() { return is(LEFT); }
	public void setRightBorderUsed(boolean used) { set(RIGHT, used); }
	public boolean isRightBorderUsed() { return is(RIGHT); }
	public CellBorders getBorders() { return borders; }
	public void setOutlineUsed(boolean used) { set(OUTLINE, used); }
	public boolean isOutlineUsed() { return is(OUTLINE); }
	public void setOutlineStyle(byte style) { outlineStyle = style; }
	public byte getOutlineStyle() { return outlineStyle; }
	public void setOutlineColor(byte color) { outlineColor = color; }
	public byte getOutlineColor() { return outlineColor; }
	public void setInsideUsed(boolean used) { set(INSIDE, used); }
	public boolean isInsideUsed() { return is(INSIDE); }
	public void setInsideStyle(byte style) { insideStyle = style; }
	public byte getInsideStyle() { return insideStyle; }
	public void setInsideColor(byte color) { insideColor = color; }
	public byte getInsideColor() { return insideColor; }
	public void setDate(boolean date) { set(DATE, date); }
	public boolean isDate() { return is(DATE); }
	public void setPlain(boolean plain) { set(PLAIN, plain); }
	public boolean isPlain() { return is(PLAIN); }
	public void setOuterBorder(boolean on) { set(OUTER_BORDER, on); }
	public boolean hasOuterBorder() { return is(OUTER_BORDER); }
	public void setInnerBorder(boolean on) { set(INNER_BORDER, on); }
	public boolean hasInnerBorder() { return is(INNER_BORDER); }
	public void setHeaderBorder(boolean on) { set(HEADER_BORDER, on); }
	public boolean hasHeaderBorder() { return is(HEADER_BORDER); }
	public void setHorizontal(boolean on) { set(HORIZONTAL, on); }
	public boolean isHorizontal() { return is(HORIZONTAL); }
	public void setBorderWeight(int weight) { borderWeight = weight; }
	public int getBorderWeight() { return borderWeight; }

	public boolean hasCriteria() {
		return criteria != null;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	/** A writer for this record's fields, bound to the record's workbook. */
	public RecordWriter createWriter() {
		// Each call builds a separate writer with its own buffer and field set, so two calls share
		// nothing but the workbook.
		return new RecordWriter(workbook);
	}

	@Override
	public void copy(CellSink source, EvalContext context) {
		// The cast throws ClassCastException when the source is not a RecordBase, before any field
		// is changed.
		RecordBase other = (RecordBase) source;
		// The whole word is taken over, APPLIED and HORIZONTAL included, so every used flag and
		// switch matches the source.
		flags = other.flags;
		fontSize = other.fontSize;
		// A new PaletteColor built from the source's, so the two records do not hold the same
		// colour object; null stays null.
		color = other.color != null ? new PaletteColor(other.color) : null;
		pattern = other.pattern;
		patternColor = other.patternColor != null ? new PaletteColor(other.patternColor) : null;
		horizontalAlignment = other.horizontalAlignment;
		rotation = other.rotation;
		borderWeight = other.borderWeight;
		outlineStyle = other.outlineStyle;
		outlineColor = other.outlineColor;
		insideStyle = other.insideStyle;
		insideColor = other.insideColor;
		borders.copyFrom(other.borders);
		// The Criteria object itself is shared, not copied: both records then refer to the same
		// instance.
		criteria = other.criteria;
		// The superclass copy runs only after this record's own fields are in place.
		super.copy(source, context);
	}
}
