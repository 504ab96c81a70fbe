package com.mirafen.chart;

public class PrintContext {
}
