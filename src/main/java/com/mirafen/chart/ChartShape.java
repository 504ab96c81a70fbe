package com.mirafen.chart;

public class ChartShape {
}
