package com.mirafen.chart;

/**
 * The measured extent of one part of a DrawTarget, in pixels.
 */
class SpanInfo {

	int height;
}
