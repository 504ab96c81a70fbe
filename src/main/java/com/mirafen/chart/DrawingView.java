package com.mirafen.chart;

import com.mirafen.border.CellFormat2;
import com.mirafen.core.EvalContext;

/**
 * A drawing object that keeps a cached size: invalidateCache drops it and updateCache computes it
 * again. Its listeners are text sources bound to the view's format.
 */
public abstract class DrawingView extends DrawingObject {

	/**
	 * Computes a size as type and state, in the order getSizeInto reports them.
	 */
	static class SizeCalculator {

		int[] compute(short type, int state) {
			return new int[] { type, state };
		}
	}

	private static final SizeCalculator SIZE_CALCULATOR = new SizeCalculator();

	/** The size updateCache last computed. */
	int[] cachedSize;

	DrawingView(CellEnvironment environment) {
		super(environment);
	}

	protected DrawingView(DrawingView source, EvalContext context) {
		super(source, context);
	}

	SizeCalculator getSizeCalculator() {
		return SIZE_CALCULATOR;
	}

	abstract void invalidateCache();

	abstract void updateCache();

	public abstract CellTextSource createListener(CellAnchor anchor);

	/**
	 * Text source bound to the format of the view; its settings are rebuilt with the size
	 * getDefaultSize gives.
	 */
	protected abstract class TextSource extends DrawingObject.DrawingObjectProxy implements CellTextSource {

		protected TextSource(CellAnchor source) {
			super(DrawingView.this, source);
		}

		protected abstract int getDefaultSize();

		@Override
		protected int defaultSize() {
			return getDefaultSize();
		}

		/** Back to the default size. */
		@Override
		public void reset() {
			refresh();
		}

		@Override
		public CellFormat2 getStyle() {
			return getFormat();
		}

		/** The view has no text of its own. */
		@Override
		public StringBuffer toStringBuffer() {
			return new StringBuffer();
		}

		@Override
		public boolean isBlank() {
			return true;
		}
	}
}
