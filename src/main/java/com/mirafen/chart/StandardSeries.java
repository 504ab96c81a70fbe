package com.mirafen.chart;

public class StandardSeries {
}
