package com.mirafen.chart;

public class BandPainter {
}
