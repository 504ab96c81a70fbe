package com.mirafen.chart;

public class BarView {
}
