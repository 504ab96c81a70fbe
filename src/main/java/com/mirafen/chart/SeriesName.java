package com.mirafen.chart;

public class SeriesName {
}
