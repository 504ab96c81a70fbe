package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

/**
 * Parts drawn around a printer's area. Once prepared on a canvas, span 0 is the extent taken off
 * the area's height and spans 1 and 2 the extents it grows by on every side.
 */
interface DrawTarget {

	void prepare(AbstractCanvas canvas);

	SpanInfo getSpan(int index);
}
