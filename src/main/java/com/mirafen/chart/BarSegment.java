package com.mirafen.chart;

public class BarSegment {
}
