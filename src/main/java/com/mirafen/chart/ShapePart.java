package com.mirafen.chart;

public class ShapePart {
}
