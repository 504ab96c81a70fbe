package com.mirafen.chart;

public class ChartLayer {
}
