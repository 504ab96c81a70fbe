package com.mirafen.chart;

public class LineSegmentShape {
}
