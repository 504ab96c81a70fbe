package com.mirafen.chart.outline.geom;

public class ShapeStyle {
}
