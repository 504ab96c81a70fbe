package com.mirafen.chart;

public class ScrollBounds {
}
