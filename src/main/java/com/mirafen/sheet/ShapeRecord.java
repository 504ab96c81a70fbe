package com.mirafen.sheet;

import com.mirafen.border.CellBorders;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormat2;

/**
 * A cell format record of the book's format table: font and fill (Shape), borders, number
 * format, format criteria, protection and the label prefix used by CELL("prefix").
 */
public class ShapeRecord extends Shape implements Cloneable {

	public CellBorders border = new CellBorders();
	public Criteria borderStyle;
	public NumberFormat2 numberFormat;
	public Criteria criteria;
	public boolean changed;
	public boolean highlighted;
	boolean locked = true;
	boolean hiddenFormula;
	/** 0 general, 1 left, 2 centre, 3 right, 4 fill: the alignment that picks the label prefix. */
	int alignment;

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/** Sets the fill pattern (0 none, 1 solid, 2 and up the patterns). */
	public void setPattern(short pattern) {
		fillPattern = pattern;
		changed = true;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/** Index into the label prefixes: 0 none, 1 ' (left), 2 ^ (centre), 3 " (right), 4 \ (fill). */
	public int getPrefixIndex() {
		return alignment >= 1 && alignment <= 4 ? alignment : 0;
	}

	/** A copy of this record (the copy context is not needed for a plain record). */
	public Object clone(EvalContext info) {
		ShapeRecord copy = new ShapeRecord();
		copy.font = font;
		copy.fillPattern = fillPattern;
		copy.fillColor = new PaletteColor(fillColor);
		copy.patternColor = new PaletteColor(patternColor);
		copy.border = new CellBorders();
		copy.border.copyFrom(border);
		copy.borderStyle = borderStyle;
		copy.numberFormat = numberFormat;
		copy.criteria = criteria;
		copy.highlighted = highlighted;
		copy.locked = locked;
		copy.hiddenFormula = hiddenFormula;
		copy.alignment = alignment;
		return copy;
	}

	/** Same format: the book keeps one record per distinct format. */
	public boolean sameAs(ShapeRecord other) {
		return other != null && font == other.font && fillPattern == other.fillPattern
				&& fillColor.getRgb() == other.fillColor.getRgb()
				&& patternColor.getRgb() == other.patternColor.getRgb() && border.sameAs(other.border)
				&& borderStyle == other.borderStyle && numberFormat == other.numberFormat
				&& criteria == other.criteria && highlighted == other.highlighted && locked == other.locked
				&& hiddenFormula == other.hiddenFormula && alignment == other.alignment;
	}
}
