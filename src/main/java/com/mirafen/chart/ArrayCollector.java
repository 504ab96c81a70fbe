package com.mirafen.chart;

public class ArrayCollector {
}
