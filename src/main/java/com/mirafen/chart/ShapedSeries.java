package com.mirafen.chart;

public class ShapedSeries {
}
