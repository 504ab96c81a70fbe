package com.mirafen.chart;

public class PrinterChild {
}
