package com.mirafen.chart;

public class LayeredSeries {
}
