package com.mirafen.sheet;

/**
 * Follows a drag that resizes something on the sheet: its start, each move by dx, dy pixels from
 * where it started, and its end.
 */
public interface ResizeListener {

	void onBegin();

	void onDrag(int dx, int dy);

	void onFinish();
}
