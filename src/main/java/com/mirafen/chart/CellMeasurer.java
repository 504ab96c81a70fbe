package com.mirafen.chart;

public class CellMeasurer {
}
