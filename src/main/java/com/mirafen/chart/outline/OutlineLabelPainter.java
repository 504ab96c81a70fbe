package com.mirafen.chart.outline;

public class OutlineLabelPainter {
}
