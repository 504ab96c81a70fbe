package com.mirafen.chart;

public class ZoomBase {
}
