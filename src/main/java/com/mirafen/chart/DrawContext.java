package com.mirafen.chart;

public class DrawContext {
}
