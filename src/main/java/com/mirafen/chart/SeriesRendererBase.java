package com.mirafen.chart;

public class SeriesRendererBase {
}
