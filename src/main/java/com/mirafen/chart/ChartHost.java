package com.mirafen.chart;

public interface ChartHost {
}
