/*
 * Holds one border and marker setting: a width, a style code, two palette colours and a custom
 * flag. While custom is true, drawing and matching ignore the stored fields and use the
 * BorderDefaults values for a series index instead. setFromIndex and getMarker set custom, and
 * each single-field setter clears it. BorderHolder exposes the two colours through Cell and
 * Caption adapters, and Marker exposes style and width as a symbol and size. writeTo and readFrom
 * move the setting into and out of the chart model's axis format.
 */
package com.mirafen.chart;

import com.mirafen.drawing.FillInfo;
import com.mirafen.drawing.FillStyle;
import com.mirafen.graphics.Caption;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Cell;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.FormatException;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

import java.util.HashMap;

public class CellBorder extends Composite {
	/**
	 * A view of the enclosing border tied to one series index. Its Cell and Caption adapters read
	 * and write the border's two colours directly. The index is used only to compare those colours
	 * with the BorderDefaults values for that series.
	 */
	public final class BorderHolder implements ChartHost {
		private final int index;

		/**
		 * Cell adapter over colorH: setInput and setRange replace colorH with the given object,
		 * and getInput returns it.
		 */
		private class CellArray implements Cell {
			public void setRange(int i, PaletteColor MyPaletteColor, PaletteColor MyPaletteColor2) {
				// Only the first colour is kept; the index and the second colour are dropped.
				setInput(MyPaletteColor);
			}

			public void setStyle(FillStyle fillStyle) {
			}

			public void setName(String s) {
			}

			public void setInput(PaletteColor MyPaletteColor) {
				CellBorder.this.colorH = MyPaletteColor;
			}

			public PaletteColor getOutput() {
				return new PaletteColor(0);
			}

			public PaletteColor getInput() {
				return CellBorder.this.colorH;
			}

			public String getName() {
				return null;
			}

			public boolean isLocked() {
				return true;
			}

			public boolean isHidden() {
				return false;
			}

			public boolean isVisible() {
				return false;
			}

			public boolean isSelected() {
				// True while colorH still holds the default symbol rotation for this holder's
				// series index.
				return CellBorder.this.colorH.getIndex() == BorderDefaults.getSymbolRotation(index);
			}

			public boolean isDirty() {
				return false;
			}

			public int getIndex() {
				return 0;
			}

			public void refresh() {
			}

			public double getScale() {
				return 0;
			}

			public FillStyle getStyle() {
				return null;
			}

			public FillInfo getType() {
				return null;
			}

			public boolean isEnabled() {
				return false;
			}

			public void setScale(double d) {
			}
		}

		public void setWidthPoints(double n) {
			// Points become twentieths: 2.5 points gives 2.5 * 20 + 0.05 = 50.05, which truncates
			// to 50. The small addend stops a value just under a whole number, such as 49.999,
			// from dropping one. Going through setWidth also clears custom.
			CellBorder.this.setWidth((int) (n * 20 + 0.05));
		}

		public double getWidthPoints() {
			// Inverse of setWidthPoints: 50 becomes 2.5.
			return CellBorder.this.width / 20.0;
		}

		public void setStyle(short style) {
			// Delegates to the border's own setter, so custom is cleared as well.
			CellBorder.this.setStyle(style);
		}

		public short getStyle() {
			return CellBorder.this.style;
		}

		public boolean isCustom() {
			return CellBorder.this.custom;
		}

		public boolean isSupported() {
			return true;
		}

		public boolean isEditable() {
			return true;
		}

		public String getLabel() {
			return null;
		}

		public void setLabel(String label) {
		}

		/**
		 * Caption adapter over colorV and captionSet. setSource replaces colorV, getTarget returns
		 * a new PaletteColor built from it, and refresh sets the flag that isVisible reports.
		 */
		private class CaptionHolder implements Caption {

			public void setX(int i) {
			}

			public void setTarget(PaletteColor MyPaletteColor) {
			}

			public void setSource(PaletteColor MyPaletteColor) {
				CellBorder.this.colorV = MyPaletteColor;
			}

			public void setPinned(boolean pinned) {
			}

			public void setY(int i) {
			}

			public void setCaption(String s) {
			}

			public String getCaption() {
				return null;
			}

			public PaletteColor getTarget() {
				return new PaletteColor(CellBorder.this.colorV);
			}

			public boolean isVisible() {
				return CellBorder.this.captionSet;
			}

			public boolean isPinned() {
				// True while colorV still holds the default rotation for this holder's series
				// index.
				return CellBorder.this.colorV.getIndex() == BorderDefaults.getRotation(index);
			}

			public void refresh() {
				CellBorder.this.captionSet = true;
			}

			public int getX() {
				return 1;
			}

			public boolean isLocked() {
				return false;
			}

			public boolean isSelected() {
				return false;
			}

			public int getY() {
				return 9525;
			}

			public HashMap<String, String> getProperties() {
				return new HashMap<>();
			}
		}

		public boolean isDefaultSelected() {
			// Both colours must equal the defaults for the series; width and style are not
			// compared.
			return CellBorder.this.colorH.getIndex() == BorderDefaults.getSymbolRotation(index) && CellBorder.this.colorV.getIndex() == BorderDefaults.getRotation(index);
		}

		public void refresh() {
		}

		public void commit() {
		}

		public Cell createCell() {
			return new CellArray();
		}

		public Caption createCaption() {
			return new CaptionHolder();
		}

		public boolean isHidden() {
			return CellBorder.this.hidden;
		}

		public void setHidden(boolean h) {
			CellBorder.this.hidden = h;
		}

		/**
		 * Instances come from holderFor.
		 */
		private BorderHolder(int index) {
			this.index = index;
		}
	}

	/**
	 * The border's two colours; colorH backs the Cell adapter and colorV the Caption adapter. The
	 * setters replace these objects rather than changing them.
	 */
	public PaletteColor colorH = new PaletteColor(0);
	public PaletteColor colorV = new PaletteColor(0);
	public int width;
	public short style;
	CellRows owner;
	private boolean hidden = false;
	/**
	 * Set by the Caption adapter's refresh and carried over by copy.
	 */
	boolean captionSet = false;

	public CellBorder() {
	}

	/**
	 * Style 0 means no style; PatternFill.loadFrom maps such a border to its SET state.
	 */
	public boolean isDefault() {
		return style == 0;
	}

	/**
	 * Loads every value from the BorderDefaults for series n and marks the border custom. The
	 * drawing code then again takes the defaults of whatever series it is drawn for.
	 */
	void setFromIndex(final int n) {
		width = BorderDefaults.getMaxPercent();
		style = BorderDefaults.getSymbolOrder(n);
		colorV = new PaletteColor(BorderDefaults.getRotation(n));
		colorH = new PaletteColor(BorderDefaults.getSymbolRotation(n));
		custom = true;
	}

	public void copyFrom(CellBorder cellBorder) {
		// Goes through copy with no merge context, so every field except owner and marker is taken
		// from the other border.
		copy(cellBorder, null);
	}

	public boolean matches(CellBorder cellBorder) {
		// Two custom borders always match whatever their stored values, since both are drawn from
		// the series defaults.
		if (custom && cellBorder.custom) {
			return true;
		}
		return width == cellBorder.width && style == cellBorder.style && colorH == cellBorder.colorH && colorV == cellBorder.colorV && custom == cellBorder.custom;
	}

	/**
	 * True when the border follows the series defaults instead of its own fields. Each
	 * single-field setter clears it; markCustom and setFromIndex set it, and setAll takes it as
	 * given.
	 */
	public boolean custom;

	public void markCustom() {
		custom = true;
	}

	public void clearStyle() {
		// Leaves style 0 with custom cleared, which isDefault then reports.
		setStyle((short) 0);
	}

	public void setStyle(short style) {
		this.style = style;
		custom = false;
	}

	public void setWidth(int w) {
		width = w;
		custom = false;
	}

	public void setColorH(final PaletteColor x) {
		colorH = new PaletteColor(x);
		custom = false;
	}

	public void setColorV(final PaletteColor colorV) {
		this.colorV = new PaletteColor(colorV);
		custom = false;
	}

	/**
	 * n becomes the colorV index and n2 the colorH index. custom is taken as given rather than
	 * cleared.
	 */
	public void setAll(int n, int n2, int width, short style, boolean custom) {
		colorV = new PaletteColor(n);
		colorH = new PaletteColor(n2);
		this.width = width;
		this.style = style;
		this.custom = custom;
	}

	protected CellBorder(CellBorder q, EvalContext mergeContext) {
		super(q, mergeContext);
	}

	@Override
	public Copyable newInstance(EvalContext mergeContext) {
		return new CellBorder(this, mergeContext);
	}

	CellBorder(CellRows owner) {
		this.owner = owner;
	}

	@Override
	public void copy(CellSink value, EvalContext mergeContext) {
		// The colour objects are assigned as they are, so both borders refer to the same
		// PaletteColor instances until a setter replaces them.
		CellBorder c = (CellBorder) value;
		width = c.width;
		style = c.style;
		colorH = c.colorH;
		colorV = c.colorV;
		custom = c.custom;
		hidden = c.hidden;
		captionSet = c.captionSet;
	}

	void writeTo(final ChartModel MyModel, final int n) throws FormatException {
		// Order matters: loadFrom first copies this border into the axis format. setPending then
		// hands it the default background colour and style for series n.
		MyModel.axisFormat.loadFrom(this);
		MyModel.axisFormat.setPending(new PaletteColor(BorderDefaults.getRotation(n)), BorderDefaults.getSymbolOrder(n));
	}

	void readFrom(final ChartModel MyModel) {
		// Reverse of writeTo: the axis format writes its state back into this border.
		MyModel.axisFormat.saveTo(this);
	}

	public BorderHolder holderFor(int n) {
		return new BorderHolder(n);
	}

	public boolean matchesIndex(final int n) {
		// A custom border always matches. Otherwise width, style and both colour indexes must all
		// equal the defaults for series n.
		if (custom) {
			return true;
		}
		return width == BorderDefaults.getMaxPercent() && style == BorderDefaults.getSymbolOrder(n) && colorV.getIndex() == BorderDefaults.getRotation(n) && colorH.getIndex() == BorderDefaults.getSymbolRotation(n);
	}

	/**
	 * The marker drawn with this border (c:marker): its symbol and size are the border's style
	 * and width, its fill and line its own. It is automatic while the border follows the defaults.
	 */
	public static class Marker extends ChartDataPoint {
		/**
		 * The border whose style and width give the marker's symbol and size.
		 */
		final CellBorder border;

		Marker(CellBorder border, CellEnvironment environment) {
			super(environment);
			this.border = border;
			// Registers this marker on the border; getMarker relies on this side effect instead of
			// assigning the result.
			border.marker = this;
		}

		public boolean isAutomatic() {
			return border.custom;
		}

		public short getSymbol() {
			return border.style;
		}

		public int getSize() {
			return border.width;
		}

		/**
		 * Draws the marker centred on (x, y); a marker that follows the defaults takes those of
		 * series n.
		 */
		public void draw(AbstractCanvas canvas, int x, int y, int n) {
			Box box = new Box();
			// drawBorderEx sizes the box first, centred on (x, y), and -1 means no size limit.
			// drawBorder then draws the symbol into that box.
			CellDrawer.drawBorderEx(canvas, border, box, n, x, y, -1);
			new CellDrawer().drawBorder(canvas, border, box, n);
		}
	}

	/**
	 * Created on first use by getMarker and kept for later calls.
	 */
	private Marker marker;

	/**
	 * The marker for series index n; a border that follows the defaults takes those of n first.
	 */
	public Marker getMarker(int n) {
		if (marker == null) {
			// The Marker constructor stores itself in marker, which is why the result is not
			// assigned; the environment passed is null.
			new Marker(this, null);
		}
		if (custom) {
			// While the border stays custom, each call reloads its values with the defaults for n.
			setFromIndex(n);
		}
		return marker;
	}
}
