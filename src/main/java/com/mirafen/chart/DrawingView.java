package com.mirafen.chart;

public class DrawingView {
}
