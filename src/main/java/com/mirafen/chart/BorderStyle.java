package com.mirafen.chart;

public class BorderStyle {
}
