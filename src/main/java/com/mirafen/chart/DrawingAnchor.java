package com.mirafen.chart;

public class DrawingAnchor {
}
