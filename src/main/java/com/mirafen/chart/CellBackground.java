/*
 * Holds a cell background (shade, mode, level, colour and an active flag) and records through
 * flags which of these were set, so it can move them to and from a CellAlignment. loadFrom reads
 * an alignment and marks every property set. applyTo writes back only the flagged properties, and
 * only when isModified reports true. Setting a shade, level or colour switches the mode to
 * selected. setSavedColor stores a colour and level, and applySaved puts them in place, which
 * setSavedColor does itself while the mode is normal or disabled. Copying through newInstance or
 * copy throws UnsupportedOperationException.
 */
package com.mirafen.chart;

import com.mirafen.border.CellBase;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.core.TypeTag;
import com.mirafen.core.CellSink;

/**
 * Background attributes that are transferred to and from a
 * {@link CellAlignment}.
 */
public class CellBackground extends CellBase {

	/**
	 * Flags marking which properties of a CellBackground are set.
	 */
	public static final class IdSource
			extends Flagged.Flag {

		/**
		 * The counter is static and shared by every IdSource, so each getBitIndex call, on any
		 * instance, returns the current value and then increments it. Three calls in a row give 0,
		 * 1 and 2.
		 */
		private static int counter = 0;

		@Override
		public int getBitIndex() {
			return counter++;
		}
	}

	public static final class ShadeKind
			extends  TypeTag {
		public ShadeKind(short code) {
			super(code);

		}
	}

	public static final class ModeKind extends TypeTag {
	}

	public static final class LevelKind
			extends  TypeTag {
		public LevelKind(int code) {
			super((short) code);
		}
	}

	public static final CellBackground.IdSource flagColor = new CellBackground.IdSource();
	public static final CellBackground.IdSource flagShade = new CellBackground.IdSource();
	public static final CellBackground.IdSource flagActive = new CellBackground.IdSource();
	public static final CellBackground.IdSource flagMode = new CellBackground.IdSource();
	public static final CellBackground.IdSource flagLevel = new CellBackground.IdSource();

	public static final ShadeKind shadeNone = new ShadeKind(
			(short) 1);

	public static final ShadeKind
	shadeLight = new ShadeKind((short) 6),
			shadeMedium = new ShadeKind((short) 3),
			shadeDark = new ShadeKind((short) 7),
			shadeDarkest = new ShadeKind((short) 8);

	public static final CellBackground.ModeKind
	modeNormal = new ModeKind(), modeSelected = new ModeKind(),
			modeDisabled = new ModeKind();

	public static final CellBackground.LevelKind levelZero = new LevelKind(
			0),
			levelLow = new LevelKind(15), levelMid = new LevelKind(
					30),
			levelHigh = new LevelKind(45);

	private ShadeKind shade;
	private ModeKind mode;
	private LevelKind level;
	/**
	 * The object is replaced by initialize, setColor, setColorSilently, applySaved and loadFrom.
	 */
	private PaletteColor color = new PaletteColor(0);

	private boolean active;

	// values restored by applySaved()
	private PaletteColor savedColor = new PaletteColor(0);
	/**
	 * Stays null until initialize or setSavedColor assigns it.
	 */
	private LevelKind savedLevel;

	public CellBackground(ChartModel host) {
		super(host);
	}

	@Override
	public Copyable newInstance(EvalContext copyinfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(CellSink source, EvalContext c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void initialize() {
		super.initialize();

		// Current and saved values are reset together, so a later applySaved restores level zero
		// and colour 0.
		level = savedLevel = levelZero;
		shade = shadeNone;
		mode = modeNormal;
		// Both fields refer to the same new PaletteColor here.
		color = savedColor = new PaletteColor(0);
		active = false;
	}

	public PaletteColor getColor() {
		// resolveColor runs on the stored object before it is returned, so the caller receives the
		// field itself and not a separate value.
		resolveColor(color);
		return color;
	}

	public ShadeKind getShade() {
		return shade;
	}

	public ModeKind getMode() {
		return mode;
	}

	public LevelKind getLevel() {
		return level;
	}

	public boolean isNormal() {
		return mode == modeNormal;
	}

	public boolean isDisabled() {
		return mode == modeDisabled;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * setMode also sets flagMode. applySaved then brings back the saved colour and level and
	 * clears the shade.
	 */
	public void resetMode() {
		setMode(modeNormal);
		applySaved();
	}

	public void setColor(PaletteColor newValue) {
		color = newValue;
		// ORs the top byte to all ones in the object just passed in, for example 0x00336699
		// becomes 0xff336699.
		this.color.setRgb(this.color.getRgb() | 0xff000000);
		setSelectedMode();

		setFlag(flagColor, true);
	}

	/**
	 * Same as setColor except that the RGB value is left as given.
	 */
	public void setColorSilently(PaletteColor value) {
		this.color = value;
		setSelectedMode();

		setFlag(flagColor, true);
	}

	public void setSelectedMode() {
		setMode(modeSelected);
	}

	public void setDisabledMode() {
		setMode(modeDisabled);
	}

	/**
	 * flagActive is set even when the value does not change.
	 */
	public void setActive(boolean depressed) {
		active = depressed;
		setFlag(flagActive, true);
	}

	public void setShade(ShadeKind shade) {
		this.shade = shade;
		this.setSelectedMode();

		setFlag(flagShade, true);
	}

	public void setLevel(LevelKind level) {
		this.level = level;
		setSelectedMode();

		setFlag(flagLevel, true);
	}

	/**
	 * Each setter for shade, level and colour calls this through setSelectedMode, so setting any
	 * of them also marks flagMode.
	 */
	public void setMode(ModeKind mode) {
		this.mode = mode;
		setFlag(flagMode, true);
	}

	@Override
	public void validateFlag(Flagged.Flag flag)
			throws FormatException {
		// Flags of any other Flag subclass are rejected with FormatException.
		if (!(flag instanceof IdSource))
			throw new FormatException();
	}

	/**
	 * Code 255 selects disabled mode and leaves the shade unchanged. Any other code goes through
	 * shadeFromCode and switches the mode to selected.
	 */
	void setShadeCode(short s) {
		if (s == 255)
			setDisabledMode();
		else
			setShade(shadeFromCode(s));
	}

	void setSavedColor(PaletteColor color, int colorIndex) {
		savedColor = color;
		savedLevel = levelFor(colorIndex);

		// In selected mode the saved values are only stored; resetMode applies them later. For
		// example, setSavedColor(c, 20) stores levelLow.
		if (isNormal() || isDisabled()) {
			applySaved();
		}
	}

	void applySaved() {
		color = savedColor;
		level = savedLevel;
		// The shade is always cleared to shadeNone, and no flag is changed.
		shade = shadeNone;
	}

	/**
	 * Returns the shade corresponding to the specified code.
	 */
	public static ShadeKind shadeFromCode(short code) {
		ShadeKind s = null;

		// Codes 2 and 3 give medium, 4 and 6 give light, 5 and 7 give dark, and 8 and 9 give
		// darkest. Every other code, including 1, gives shadeNone.
		switch (code) {

		case 2:
		case 3:
			s = shadeMedium;
			break;

		case 4:
		case 6:
			s = shadeLight;
			break;

		case 5:
		case 7:
			s = shadeDark;
			break;

		case 8:
		case 9:
			s = shadeDarkest;
			break;

		default:
			s = shadeNone;
		}

		return s;
	}

	/**
	 * Returns the level step (0, 15, 30 or 45) that <code>i</code> falls in.
	 */
	public static LevelKind levelFor(int i) {
		LevelKind level;

		// For example, 29 gives levelLow, 30 gives levelMid, negative input gives levelZero and
		// 100 gives levelHigh.
		if (i < 15)
			level = levelZero;
		else if (i < 30)
			level = levelLow;
		else if (i < 45)
			level = levelMid;
		else
			level = levelHigh;

		return level;
	}

	void applyTo(CellAlignment target) {
		// Shade, colour and level are written only in selected mode and only when their own flag
		// is set. Normal and disabled mode map to setAutomatic and setHidden instead.
		if (isModified()) {
			if (isSet(flagMode)) {
				if (isNormal())
					target.setAutomatic();
				else if (isDisabled())
					target.setHidden();
				else {

					target.setAutomatic(false);

					if(isSet(flagShade))
						target.setShadeCode(shade.getCode());
					if (isSet(flagColor)) {
						resolveColor(color);
						target.setColor(color);
					}
					if (isSet(flagLevel))
						target.setLevel(level.getCode());
				}
			}

			// The raised state is written whenever flagActive is set, whatever the mode.
			if (isSet(flagActive))
				target.setRaised(active);
		}
	}

	void loadFrom(CellAlignment source) {
		// Every flag is marked before reading, so a following applyTo writes all properties back.
		setFlag(flagMode, true);
		setFlag(flagShade, true);
		setFlag(flagColor, true);
		setFlag(flagLevel, true);
		setFlag(flagActive, true);

		// For an automatic or disabled source, colour, level and shade keep their previous values.
		if (source.isAutomatic())
			mode = modeNormal;
		else if (source.isDisabled())
			mode = modeDisabled;
		else {
			mode = modeSelected;

			final PaletteColor n = source.getColor();
			// A new PaletteColor built from the source colour is stored, not the object getColor
			// returned.
			color = new PaletteColor(n);

			resolveColor(color);
			level = levelFor(source.getLevel());

			shade = shadeFromCode(source.getShadeCode());
		}

		active = source.isRaised();
	}

	/** Marks every property as inherited from the owner, or none. */
	public void setInherited(boolean inherited) {
		setAllEnabled(inherited);
	}

	/** Marks every property set (automatic values count as set) or none. */
	public void setAutomatic(boolean automatic) {
		setAllSet(automatic);
	}

}
