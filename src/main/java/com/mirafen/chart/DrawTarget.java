package com.mirafen.chart;

public class DrawTarget {
}
