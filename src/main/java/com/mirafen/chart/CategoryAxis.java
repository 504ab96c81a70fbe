package com.mirafen.chart;

/**
 * Category (and series) axis scale as read from c:catAx / c:serAx.
 */
public class CategoryAxis extends CategoryScale {
}
