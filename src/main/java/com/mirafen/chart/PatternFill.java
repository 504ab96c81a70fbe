/*
 * Editable fill and marker state that mirrors a CellBorder. loadFrom copies a border in, and each
 * value setter marks a per-field flag and the DIRTY state. saveTo writes back only the flagged
 * fields. Three states drive the mapping: CLEAR matches a custom border, SET matches style 0, and
 * DIRTY carries explicit style, colours and width. A pending colour and style from setPending
 * replace the current values when the fill is cleared, or at once if it is already CLEAR or SET.
 */
package com.mirafen.chart;

import com.mirafen.border.CellBase;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Copyable;
import com.mirafen.core.FlagSet;
import com.mirafen.core.FormatException;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TypeTag;
import com.mirafen.core.CellSink;

public class PatternFill extends CellBase {
	/**
	 * Flag type for this fill; setHorizontal accepts no other.
	 */
	public static final class FlagId extends FlagSet.Flag {
		private static int nextIndex = 0;

		@Override
		public int getBitIndex() {
			return nextIndex++;
		}
	}

	/**
	 * Wraps one style code. styleFromCode returns the shared constant for codes 1 to 11, the same
	 * codes CellDrawer draws.
	 */
	public static final class ShortTag extends TypeTag {
		public ShortTag(short code) {
			super(code);
		}
	}

	public static final class EmptyTag extends TypeTag {
	}

	public static final FlagId FLAG_STYLE = new FlagId();
	public static final FlagId FLAG_BACKGROUND = new FlagId();
	public static final FlagId FLAG_FOREGROUND = new FlagId();
	public static final FlagId FLAG_INDEX = new FlagId();

	public static final FlagId FLAG_MODE = new FlagId();

	public static final ShortTag STYLE_1 = new ShortTag((short) 1);
	public static final ShortTag STYLE_2 = new ShortTag((short) 2);
	public static final ShortTag STYLE_3 = new ShortTag((short) 3);
	public static final ShortTag STYLE_4 = new ShortTag((short) 4);
	public static final ShortTag STYLE_5 = new ShortTag((short) 5);
	public static final ShortTag STYLE_6 = new ShortTag((short) 6);
	public static final ShortTag STYLE_7 = new ShortTag((short) 7);
	public static final ShortTag STYLE_8 = new ShortTag((short) 8);
	public static final ShortTag STYLE_9 = new ShortTag((short) 9);
	public static final ShortTag STYLE_10 = new ShortTag((short) 10);
	public static final ShortTag STYLE_11 = new ShortTag((short) 11);

	/**
	 * The three fill states, compared by identity.
	 */
	public static final EmptyTag STATE_CLEAR = new EmptyTag();
	public static final EmptyTag STATE_DIRTY = new EmptyTag();
	public static final EmptyTag STATE_SET = new EmptyTag();

	private ShortTag style;
	private EmptyTag state;
	private PaletteColor foreground = new PaletteColor(0);
	private PaletteColor background = new PaletteColor(0);
	private int patternIndex;

	/**
	 * Values that applyPending copies in; reset points foreground and pendingColor at the same
	 * object.
	 */
	private PaletteColor pendingColor = new PaletteColor(0);
	private ShortTag pendingStyle;

	public PatternFill(ChartModel chartModel) {
		super(chartModel);
	}

	@Override
	public Copyable newInstance(EvalContext mergeContext) {
		// This fill cannot be duplicated through Copyable, so both copy calls throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(CellSink value, EvalContext mergeContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		super.reset();
		// After reset the fill is CLEAR with style 1, the default width, foreground colour 1
		// shared with pendingColor, and background 0.
		state = STATE_CLEAR;
		style = pendingStyle = STYLE_1;
		patternIndex = BorderDefaults.getMaxPercent();
		foreground = pendingColor = new PaletteColor(1);
		background = new PaletteColor(0);
	}

	public PaletteColor getForeground() {
		// The colour is resolved in place before the none check, and an index of -1 is reported as
		// a new PaletteColor(-1).
		resolveColor(this.foreground);
		return this.isForegroundNone() ? new PaletteColor(-1) : this.foreground;
	}

	public PaletteColor getBackground() {
		resolveColor(this.background);
		return this.isBackgroundNone() ? new PaletteColor(-1) : this.background;
	}

	public int getPatternIndex() {
		return this.patternIndex;
	}

	public EmptyTag getState() {
		return state;
	}

	public boolean isClear() {
		return state == STATE_CLEAR;
	}

	public boolean isSet() {
		return state == STATE_SET;
	}

	public boolean isForegroundNone() {
		return this.foreground.getIndex() == -1;
	}

	public boolean isBackgroundNone() {
		return background.getIndex() == -1;
	}

	public void clearFill() {
		setState(STATE_CLEAR);
		// Clearing also takes over the pending colour and style.
		applyPending();
	}

	public void setForeground(PaletteColor x) {
		foreground = x;
		// ORing with -16777216 (0xFF000000) sets the top eight bits of the RGB value; the NoAlpha
		// variant keeps the value as given. The object passed in is stored and changed itself.
		this.foreground.setRgb(this.foreground.getRgb() | -16777216);
		markDirty();
		applyFlag(FLAG_FOREGROUND, true);
	}

	public void setForegroundNoAlpha(PaletteColor x) {
		this.foreground = x;
		markDirty();
		applyFlag(FLAG_FOREGROUND, true);
	}

	public void setBackground(PaletteColor y) {
		background = y;
		this.background.setRgb(this.background.getRgb() | -16777216);
		markDirty();
		applyFlag(FLAG_BACKGROUND, true);
	}

	public void setBackgroundNoAlpha(PaletteColor y) {
		background = y;
		markDirty();
		applyFlag(FLAG_BACKGROUND, true);
	}

	public void markSet() {
		setState(STATE_SET);
	}

	public void setPatternIndex(int z) throws FormatException {
		// Values rejected by BorderDefaults.isValidMinutes throw before anything changes.
		if (!BorderDefaults.isValidMinutes(z)) {
			throw new FormatException();
		}
		this.patternIndex = z;
		markDirty();
		applyFlag(FLAG_INDEX, true);
	}

	public void setStyle(ShortTag v) {
		style = v;
		markDirty();
		applyFlag(FLAG_STYLE, true);
	}

	public void markDirty() {
		// Every value setter passes through here, so any edit moves the fill to DIRTY.
		setState(STATE_DIRTY);
	}

	public void setState(EmptyTag w) {
		state = w;
		// FLAG_MODE is what saveTo checks before writing anything back.
		applyFlag(FLAG_MODE, true);
	}

	@Override
	public void setHorizontal(FlagSet.Flag a) throws FormatException {
		// Any flag other than a FlagId is a FormatException; an accepted flag changes nothing.
		if (!(a instanceof FlagId)) {
			throw new FormatException();
		}
	}

	public ShortTag styleFromCode(short v) throws FormatException {
		switch (v) {
			case 1:
				return STYLE_1;
			case 2:
				return STYLE_2;
			case 3:
				return STYLE_3;
			case 4:
				return STYLE_4;
			case 5:
				return STYLE_5;
			case 6:
				return STYLE_6;
			case 7:
				return STYLE_7;
			case 8:
				return STYLE_8;
			case 9:
				return STYLE_9;
			case 10:
				return STYLE_10;
			case 11:
				return STYLE_11;
		}
		// Codes outside 1 to 11, including 0, are rejected.
		throw new FormatException();
	}

	void setPending(final PaletteColor x, final short n) throws FormatException {
		pendingColor = x;
		pendingStyle = styleFromCode(n);
		// In the DIRTY state the explicit values are kept, and the pending ones wait for
		// clearFill.
		if (isClear() || isSet()) {
			applyPending();
		}
	}

	void applyPending() {
		// Styles 4, 5 and 9 get no foreground (-1), and the others take the pending colour. The
		// background always takes the pending colour, so both may end up sharing one object.
		if (this.pendingStyle != STYLE_4 && this.pendingStyle != STYLE_5 && this.pendingStyle != STYLE_9) {
			this.foreground = this.pendingColor;
		} else {
			this.foreground = new PaletteColor(-1);
		}
		background = this.pendingColor;
		patternIndex = BorderDefaults.getMaxPercent();
		style = this.pendingStyle;
	}

	short getStyleCode() {
		// SET maps to style code 0, which setStyleCode turns back into SET.
		if (isSet()) {
			return 0;
		}
		return style.getCode();
	}

	void setStyleCode(final short n) throws FormatException {
		if (n == 0) {
			markSet();
		} else {
			setStyle(styleFromCode(n));
		}
	}

	/** True when any flag changed since the flags were last cleared. */
	boolean hasChanges() {
		return anyDirty();
	}

	void saveTo(CellBorder c) {
		// Nothing is written unless the mode flag changed. CLEAR marks the border custom, and SET
		// gives it style 0. DIRTY clears custom and copies only the flagged fields: foreground to
		// colorH, background to colorV, with a -1 colour passed as a new PaletteColor(-1).
		if (hasChanges() && isDirtyMask(FLAG_MODE)) {
			if (this.isClear()) {
				c.markCustom();
			} else if (this.isSet()) {
				c.clearStyle();
			} else {
				c.custom = false;
				if (isDirtyMask(FLAG_STYLE)) {
					c.setStyle(style.getCode());
				}
				if (isDirtyMask(FLAG_FOREGROUND)) {
					resolveColor(foreground);
					c.setColorH(this.isForegroundNone() ? new PaletteColor(-1) : foreground);
				}
				if (isDirtyMask(FLAG_BACKGROUND)) {
					resolveColor(background);
					c.setColorV(isBackgroundNone() ? new PaletteColor(-1) : background);
				}
				if (isDirtyMask(FLAG_INDEX)) {
					c.setWidth(patternIndex);
				}
			}
		}
	}

	void loadFrom(final CellBorder c) throws FormatException {
		// All five flags are marked first, so a following saveTo treats every field as changed.
		applyFlag(FLAG_MODE, true);
		applyFlag(FLAG_STYLE, true);
		applyFlag(FLAG_FOREGROUND, true);
		applyFlag(FLAG_BACKGROUND, true);
		applyFlag(FLAG_INDEX, true);
		// A custom border becomes CLEAR and a style-0 border SET, both leaving the fill's fields
		// untouched. Any other border becomes DIRTY with copies of colorH as foreground and colorV
		// as background, plus its width and style. A style outside 1 to 11 throws FormatException
		// after the state is already set.
		if (c.custom) {
			state = STATE_CLEAR;
		} else if (c.isDefault()) {
			state = STATE_SET;
		} else {
			state = STATE_DIRTY;
			foreground = new PaletteColor(c.colorH);
			background = new PaletteColor(c.colorV);
			patternIndex = c.width;
			style = styleFromCode(c.style);
		}
	}

}
