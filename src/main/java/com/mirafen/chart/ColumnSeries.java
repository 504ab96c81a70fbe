package com.mirafen.chart;

public class ColumnSeries {
}
