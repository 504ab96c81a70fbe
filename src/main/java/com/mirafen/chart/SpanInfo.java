package com.mirafen.chart;

public class SpanInfo {
}
