package com.mirafen.chart;

public class BandHandle {
}
