package com.mirafen.chart;

public class ChartObject {
}
